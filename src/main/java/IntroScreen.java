/*
 * Runs the start-up sequence and two confirmation screens. First a title screen waits for the left
 * or right soft key to choose sound on or off, then a timed logo animation plays. paintIntro is
 * called once per frame and uses stage to pick the phase. onSoftKey swaps the title images for the
 * intro images and sets stage to 40, so loadIntro has run before the first intro frame. The last
 * intro frame releases the images and music and calls finishIntro. The exit and network screens
 * need loadExit before painting; clearing running lets openWebAndExit act.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * 开场画面类 - 显示游戏启动画面和Logo动画
 */
public class IntroScreen {

	/**
	 * Owning canvas, which supplies the sound player state, image helper, view restore, menu state
	 * and MIDlet used here.
	 */
	GameCanvas game;

	public IntroScreen(GameCanvas g) {
		game = g;
	}

	// 标题背景图片
	Image title;

	//Screen dimensions
	int screenWidth = 320;
	int screenHeight = 240;

	// 动画状态 (stage < 40: 标题画面, >= 40: 开场动画)
	public int stage = 0;
	// 为 false 时打开网页并退出
	boolean running = true;
	// 标题画面等待选择声音开关
	boolean waitingForSoundChoice = true;

	// Screen center
	int centerX = 160;
	/**
	 * Equal to half of screenWidth and screenHeight; the logo frames and title parts are placed
	 * around this point.
	 */
	int centerY = 120;

	// Background image
	Image bg;

	// Logo动画帧
	Image[] logoFrames;
	/**
	 * Its length is the modulo that wraps the three blink indices.
	 */
	Image[] blinkFrames;

	// 标题图片
	Image[] titleParts = new Image[2];

	// 动画帧索引
	int frameA = 0;
	/**
	 * The indices start one apart (0, 1, 2), so the three slots show different frames at once;
	 * each advances by one per frame and wraps from 2 back to 0.
	 */
	int frameB = 1;
	int frameC = 2;

	/**
	 * The switches below use the literals 0 and 1, which match these two values.
	 */
	static final int STATE_ASK = 0;
	static final int STATE_CONFIRMED = 1;

	// Exit confirmation state
	int exitState;
	Image exitImage;
	// 确认界面按钮图片
	Image[] buttonImages;
	int tickCount = 0;

	int introCounter;
	public Player musicPlayer;


	/**
	 * 处理软键事件
	 */
	void onSoftKey(int key) {
		// Keys only count while the title screen waits; paintIntro clears the flag on the first
		// intro frame, so later soft keys do nothing here.
		if (waitingForSoundChoice) {
			if (key == Constants.KEY_SOFT_LEFT) {
				// 左软键 - 开启声音
				game.soundPlayer.pendingState = 1;
				unloadTitle();
				loadIntro();
				// The jump skips the rest of the title phase; the next paintIntro raises stage to
				// 41, the only frame on which music can start.
				stage = 40;
			} else if (key == Constants.KEY_SOFT_RIGHT) {
				// 右软键 - 静音
				game.soundPlayer.pendingState = 0;
				unloadTitle();
				loadIntro();
				stage = 40;
			}
		}
	}

	/**
	 * 绘制开场动画
	 */
	public void paintIntro(Graphics g) {
		// Nothing here raises stage below 40, so the title screen stays until a soft key is
		// pressed.
		if (stage < 40) {
			// 标题画面阶段
			paintBackground(g);
			paintTitle(g);
			return;
		}

		// 开场动画阶段
		waitingForSoundChoice = false;
		// stage grows by one per paint, so each phase lasts a fixed frame count: 41–49 static logo
		// (9 frames), 50–74 blink (25), 75–94 hold (20), then 95 ends the intro.
		stage++;
		g.drawImage(bg, centerX, centerY, Graphics.HCENTER|Graphics.VCENTER);
		// Checking only stage 41 means startMusic runs once per intro, and only when sound was
		// turned on.
		if ( stage == 41 && game.soundPlayer.pendingState != 0) {
			startMusic();
		}
		// Three frames sit left, middle and right of centre at y + 12; the side offsets use each
		// frame's own width, so the gaps stay fixed.
		if (stage < 50) {
			// 阶段1: 显示Logo
			g.drawImage(logoFrames[0], centerX - logoFrames[0].getWidth() - 2, centerY + 12, Graphics.HCENTER|Graphics.VCENTER);
			g.drawImage(logoFrames[1], centerX + 2, centerY + 12, Graphics.HCENTER|Graphics.VCENTER);
			g.drawImage(logoFrames[2], centerX + logoFrames[2].getWidth() + 6, centerY + 12, Graphics.HCENTER|Graphics.VCENTER);
		} else if (stage >= 50 && stage < 75) {
			// 阶段2: 动画闪烁
			g.drawImage(blinkFrames[frameA], centerX - blinkFrames[0].getWidth() - 2, centerY + 12, Graphics.HCENTER|Graphics.VCENTER);
			g.drawImage(blinkFrames[frameB], centerX + 2, centerY + 12, Graphics.HCENTER|Graphics.VCENTER);
			g.drawImage(blinkFrames[frameC], centerX + blinkFrames[0].getWidth() + 6, centerY + 12, Graphics.HCENTER|Graphics.VCENTER);
			// For example, frameC at 2 becomes (2 + 1) % 3 = 0.
			frameA = (frameA + 1) % blinkFrames.length;
			if (frameA == 0) {
				frameA = 0;
			}
			frameB = (frameB + 1) % blinkFrames.length;
			if (frameB == 0) {
				frameB = 0;
			}
			frameC = (frameC + 1) % blinkFrames.length;
			if (frameC == 0) {
				frameC = 0;
			}
		} else if (stage >= 75 && stage < 95) {
			// 阶段3: 停留显示
			g.drawImage(logoFrames[3], centerX - logoFrames[3].getWidth() - 4, centerY + 12, Graphics.HCENTER|Graphics.VCENTER);
			g.drawImage(logoFrames[0], centerX + 2, centerY + 12, Graphics.HCENTER|Graphics.VCENTER);
			g.drawImage(logoFrames[4], centerX + logoFrames[4].getWidth() + 7 + 0, centerY + 12, Graphics.HCENTER|Graphics.VCENTER);
		} else {
			// 阶段4: 结束过场
			g.setColor(0x00000000);
			// The last frame shows a wait message on black, then frees the intro images and music
			// before finishIntro hands control back.
			g.fillRect(0, 0, screenWidth, screenHeight);
			BitmapFont.getInstance().drawString(g, "请稍后...", centerX, centerY, Graphics.HCENTER|Graphics.BASELINE);
			unloadIntro();
			stopMusic();
			game.finishIntro();
		}
	}

	/**
	 * 绘制标题
	 * @param g Graphics对象
	 */
	public void paintTitle(Graphics g) {
		// Both parts are centred horizontally with left x = centerX minus half the width; at a
		// height of 240, part 0 is drawn at y 185 and part 1 at y 140.
		g.drawImage(titleParts[0], centerX - titleParts[0].getWidth() / 2, screenHeight - 55, Graphics.LEFT|Graphics.TOP);
		g.drawImage(titleParts[1], centerX - titleParts[1].getWidth() / 2, screenHeight - 100, Graphics.LEFT|Graphics.TOP);
	}

	/**
	 * 加载标题图片
	 */
	public void loadTitle() {
		try {
			// Each image loads only when its field is still null; any exception is swallowed and
			// leaves the field null.
			if (this.title == null) {
				this.title = Image.createImage("/res/img/title0.png");
			}

			if (titleParts[0] == null)
			{
				for (int i = 0; i < 2; i++) {
					// Loads s0 and s1 through loadImage, which returns null for a missing file
					// instead of throwing.
					titleParts[i] = loadImage("s" + i);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 卸载标题图片
	 */
	public void unloadTitle() {
		titleParts = null;
		title = null;
	}

	/**
	 * 加载Logo图片
	 * @param name 图片名
	 * @return Image对象
	 */
	public Image loadImage(String name) {
		Image temp;
		try {
			// Resources come from /img/logo/<name>.png; any failure is logged and gives null.
			temp = Image.createImage("/img/logo/" + name + ".png");
		} catch (Exception e) {
			temp = null;
			System.out.println("load_Image:" + name + " don't exist!");
		}
		return temp;
	}

	/**
	 * 绘制确认退出界面
	 * @param g Graphics对象
	 */
	public void paintExitConfirm(Graphics g) {
		g.setColor(0x00000000);
		// The fill reaches 5 px past each edge, so the whole screen is covered.
		g.fillRect(-5, -5, screenWidth + 10, screenHeight + 10);
		// State 0 shows the prompt text with buttons 0 and 1; state 1 shows exitImage with buttons
		// 3 and 2.
		switch (exitState) {
		case 0:
			g.setColor(0x00FFFFFF);
			BitmapFont.getInstance().drawString(g, "确认退出", screenWidth / 2, screenHeight / 2 - 10, Graphics.HCENTER|Graphics.TOP);
			g.drawImage(buttonImages[0], 0, screenHeight, Graphics.LEFT|Graphics.BOTTOM);
			g.drawImage(buttonImages[1], screenWidth, screenHeight, Graphics.RIGHT|Graphics.BOTTOM);
			break;
		case 1:
			g.drawImage(exitImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER|Graphics.VCENTER);
			g.drawImage(buttonImages[3], 0, screenHeight, Graphics.LEFT|Graphics.BOTTOM);
			g.drawImage(buttonImages[2], screenWidth, screenHeight, Graphics.RIGHT|Graphics.BOTTOM);
			break;
		}
	}

	/**
	 * 绘制联网确认界面
	 * @param g Graphics对象
	 */
	public void paintNetConfirm(Graphics g) {
		g.setColor(0x00000000);
		g.fillRect(-5, -5, screenWidth + 10, screenHeight + 10);
		g.setColor(0x00FFFFFF);
		BitmapFont.getInstance().drawString(g, "确认联网", screenWidth / 2, screenHeight / 2 - 10, Graphics.HCENTER|Graphics.TOP);
		g.drawImage(buttonImages[1], 0, screenHeight, Graphics.LEFT|Graphics.BOTTOM);
		g.drawImage(buttonImages[0], screenWidth, screenHeight, Graphics.RIGHT|Graphics.BOTTOM);
	}

	/**
	 * 处理退出确认界面按键
	 * @param key 按键代码
	 */
	public void onExitKey(int key) {
		// Right in state 0 moves to state 1, and right in state 1 calls confirmExit. Left in state
		// 0 returns to the saved view and sets menuState 6; left in state 1 clears running.
		switch (key) {
		case Constants.KEY_SOFT_RIGHT:
			switch (exitState) {
			case 0:
				exitState = 1;
				break;
			case 1:
				game.confirmExit();
				break;
			}
			break;
		case Constants.KEY_SOFT_LEFT:
			switch (exitState) {
			case 0:
				// 不退出，返回游戏
				game.restoreView(game.savedView);
				unloadExit();
				game.menuState = 6;
				break;
			case 1:
				// 退出应用
				running = false;
				break;
			}
			break;
		}
	}

	/**
	 * 处理联网确认界面按键
	 * @param key 按键代码
	 */
	public void onNetKey(int key) {
		// Right cancels: it restores the saved view, frees the images and sets menuState 3. Left
		// clears running for openWebAndExit.
		switch (key) {
		case Constants.KEY_SOFT_RIGHT:
			// 取消联网
			game.restoreView(game.savedView);
			unloadExit();
			game.menuState = 3;
			break;
		case Constants.KEY_SOFT_LEFT:
			// 确认联网
			running = false;
			break;
		}
	}

	/**
	 * 加载确认退出界面资源
	 */
	public void loadExit() {
		exitImage = loadImage("exit");
		// A new array is made on each call, so the null check always passes and images 00 to 03
		// reload.
		buttonImages = new Image[4];
		if (buttonImages[0] == null) {
			for (int i = 0; i < 4; i++) {
				buttonImages[i] = loadImage("0" + i);
			}
		}
	}

	/**
	 * 卸载确认退出界面资源
	 */
	public void unloadExit() {
		exitImage = null;
		buttonImages = null;
	}

	/**
	 * 加载开场动画图片
	 */
	public void loadIntro() {
		try {
			// Logo frames 0–4 load from files 0 to 4 and blink frames from files 5 to 7; a missing
			// file leaves a null entry.
			bg = loadImage("bg");
			logoFrames = new Image[5];
			for (int i = 0; i < logoFrames.length; i++) {
				logoFrames[i] = loadImage("" + i);
			}

			blinkFrames = new Image[3];
			for (int i = 0; i < blinkFrames.length; i++) {
				blinkFrames[i] = loadImage("" + (i + 5));
			}
		} catch (Exception e){
		}
		introCounter = 0;
	}

	/**
	 * 卸载开场动画图片
	 */
	public void unloadIntro() {
		bg = null;
		logoFrames = null;
		blinkFrames = null;
	}

	/**
	 * 绘制游戏背景
	 * @param g Graphics对象
	 */
	public void paintBackground(Graphics g) {
		g.setColor(0x00000000);
		// Clears to black before the canvas helper draws part of the title image.
		g.fillRect(0, 0, screenWidth, screenHeight);
		game.drawImagePart(72, 15, 176, 105, title, 0, 163, 0);
	}

	/**
	 * 打开网页并退出游戏
	 */
	public void openWebAndExit() {
		// Acts only once a confirmation screen has cleared running. A failed platform request is
		// ignored, so the MIDlet is still destroyed.
		if (!running) {
			try {
				game.midlet.platformRequest("http://portal.example/go/game");
			} catch (Exception e) {
			}
			running = true;
			game.midlet.destroyApp(true);
			game.midlet.notifyDestroyed();
		}
	}

	/**
	 * 开始播放开场音乐
	 */
	public void startMusic() {
		try {
			// The player is created and prefetched only when none exists; stopMusic nulls it, so
			// the next intro builds a fresh one.
			if (musicPlayer == null) {
				musicPlayer = Manager.createPlayer(
						getClass().getResourceAsStream("/img/logo/G+.mid"),"audio/midi");
				musicPlayer.prefetch();
			}
			musicPlayer.start();
		}
		catch (Exception e) {
			System.out.println("G+.mid");
		}
	}

	/**
	 * 停止播放开场音乐
	 */
	public void stopMusic() {
		try {
			// stop, deallocate and close run in that order to release the player; setting it to
			// null lets startMusic recreate it.
			if (musicPlayer != null) {
				musicPlayer.stop();
				musicPlayer.deallocate();
				musicPlayer.close();
				musicPlayer = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
