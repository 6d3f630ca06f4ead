/*
 * Runs the game's frame loop on its own thread, where each repaint both advances and draws
 * whichever screen menuState selects, and routes key presses to that same screen. menuState picks
 * the top-level screen and playState the screen inside play; changeState and setState switch them
 * and do the setup each one needs, such as rebuilding the level on entering play or stocking the
 * shop lanes. newGame builds the starting money, recipes and option lists, which saveProgress
 * writes and loadProgress reads back in the same field order. The drawing helpers paint on the
 * Graphics stored at the start of paint, so they belong inside a paint.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;

/**
 * 游戏画布类 - 主循环, 画面切换, 游戏数据和各画面共用的绘图工具
 */
public class GameCanvas extends Canvas implements Runnable {

	GameMidlet midlet;
	IntroScreen intro;
	GameScene scene;
	BattleScreen world;
	SoundPlayer soundPlayer;
	BitmapFont font;

	// 正在绘制的画面的Graphics, 各画面的绘图工具都画在它上面
	Graphics graphics;
	Random random = new Random();
	/**
	 * Cleared by GameMidlet.destroyApp, which ends the loop in run after the current frame.
	 */
	boolean running = true;

	/**
	 * Screen size and centre are read once in the constructor, in full-screen mode, and are not
	 * refreshed later.
	 */
	int screenWidth;
	int screenHeight;
	int centerX;
	int centerY;
	int fontHeight;

	// 顶层画面: 0 开场, 3 主菜单, 4 帮助, 5 联网确认, 6 游戏中, 8 退出确认, 10 游戏结束
	int menuState = 0;
	// 确认画面或帮助盖住的画面, 返回时恢复
	int savedView;
	// 游戏中的画面: 0 剧情, 3 店铺, 11 结局
	int playState = 0;
	/**
	 * Main menu cursor; menuKey steps over index 1 (continue) while hasSave is false, and
	 * changeState(3) puts it back to 0.
	 */
	int menuIndex;
	boolean hasSave;
	/**
	 * Index of the first help line shown; kept between 0 and the last line of
	 * StoryText.introLines.
	 */
	int helpTop;
	/**
	 * Y of the first ending line; setState(11) sets it to screenHeight and each ending frame
	 * lowers it by 2 pixels.
	 */
	int endingTop;
	// 按下的键, 松开时只交给同一画面
	int heldKey;

	// 暂停菜单: pauseView 0 列表, 1 店铺设置
	int pauseIndex;
	int pauseView;

	// 调试开关, 不打开
	boolean cheatMode = false;
	boolean skipDayEnabled = false;
	boolean skipEnabled = false;

	// 暂停框
	int confirmFlag;
	int dialogType;
	Dialog dialog = new Dialog();

	/**
	 * progress.level is the level that changeState(6) hands to the scene, and it is the first
	 * value in the save record.
	 */
	Progress progress;
	Stats stats;
	Mission mission = new Mission();
	Store store = new Store();
	/**
	 * Indexed [type][number], 3 types of 11 recipes each; newGame fills it.
	 */
	Recipe[][] recipes;
	/**
	 * One list per settings tab, holding the item ids unlocked so far.
	 */
	OptionList[] options;
	// 每个区域货架的库存上限
	int[] maxStock = {30, 30, 30, 30};
	int area;
	int chapter;
	int levelUpStep;
	int sceneTimer;
	int eventFlag;
	/**
	 * Falling petals of the story screen, moved and drawn in paintPlay.
	 */
	Particle[] particles = new Particle[20];
	Effects effects = new Effects();

	// 共用图片
	Image spriteSheet;
	Image panelSheet;
	// 剧情角色, 花瓣效果和地图
	Image actorImage;
	Image effectImage;
	Image mapImage;

	String[] menuItems = {"新游戏", "继续游戏", "游戏帮助", "更多游戏", "退出游戏"};
	String[] pauseItems = {"继续游戏", "店铺设置", "声音", "游戏帮助", "主菜单", "退出游戏"};
	String[] tabNames = {"货架", "招牌", "香炉"};

	// 每关任务 {标题, 目标, 说明}; 目标与 BattleScreen.computeResultState 的计数一致
	String[][] missionTexts = {
		{"开张第一天", "完成订单", "为客人送上他们点的香水."},
		{"物品的用法", "使用物品", "按0键使用右上角的物品."},
		{"小城的客人", "无", "让小城的客人们满意."},
		{"忙碌的一天", "完成15个订单", "尽可能多地完成订单."},
		{"连击", "连击服务", "为点同种香水的客人连续服务."},
		{"新的店铺", "无", "在新的城市站稳脚跟."},
		{"热闹的街道", "无", "客人越来越多了."},
		{"花香的季节", "卖出花香型香水", "多卖一些花香型香水."},
		{"人气店铺", "完成订单", "完成20个订单."},
		{"传闻", "无", "照常营业,留意城里的传闻."},
		{"熟练的手艺", "连击服务", "完成5次连击服务."},
		{"拒绝", "无", "不为坏人调制香水."},
		{"名声", "保持名声", "保持店铺的名声."},
		{"皇城", "无", "在皇城开张."},
		{"危机", "无", "守住店铺."},
		{"皇城的花香", "卖出花香型香水", "卖出10瓶花香型香水."},
		{"水果的甜香", "卖出水果型香水", "卖出10瓶水果型香水."},
		{"连击高手", "连击服务", "完成7次连击服务."},
		{"香料之谜", "卖出香料型香水", "卖出12瓶香料型香水."},
		{"王宫区", "无", "在王宫区开张."},
		{"线索", "无", "照常营业,寻找线索."},
		{"清新的早晨", "卖出水果型香水", "卖出12瓶水果型香水."},
		{"连续成功", "连续成功服务", "连续成功服务10位客人."},
		{"准备", "无", "为唤醒国王做准备."},
		{"唤醒国王", "无", "调制唤醒国王的香水."},
		{"真相", "无", "让真相大白."},
		{"水果盛宴", "卖出水果型香水", "卖出15瓶水果型香水."},
		{"众望所归", "保持名声", "保持店铺的名声."},
		{"骑士团长", "卖出香料型香水", "卖出17瓶香料型香水."},
		{"香气之国", "连击服务", "完成10次连击服务."},
		{"传说", "无", "成为传说."}
	};
	// 每关营业天数: 目标难的关给足天数
	int[] missionDays = {2, 3, 2, 3, 3, 3, 2, 3, 3, 3, 4, 3, 2, 3, 2, 4, 3, 4, 4, 3, 2, 4, 2, 3, 2, 3, 3, 2, 4, 4, 3};

	/**
	 * The font is loaded before its spacing is read into fontHeight. newGame runs last, so world,
	 * scene and the game data exist before the first paint or key.
	 */
	public GameCanvas(GameMidlet m) {
		midlet = m;
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		centerX = screenWidth / 2;
		centerY = screenHeight / 2;
		font = BitmapFont.getInstance();
		font.load("res/font");
		fontHeight = font.getSpacing();
		for (int i = 0; i < particles.length; i++) {
			particles[i] = new Particle();
		}
		soundPlayer = new SoundPlayer(this);
		intro = new IntroScreen(this);
		intro.loadTitle();
		newGame();
	}

	/**
	 * 主循环: 每秒约10帧, 每帧的逻辑和绘制都在 paint 里
	 */
	public void run() {
		while (running) {
			long start = System.currentTimeMillis();
			repaint();
			serviceRepaints();
			// 联网确认后打开网页并退出
			intro.openWebAndExit();
			// Each frame has a 100 ms budget: a frame that took 30 ms sleeps 70 ms, and one that
			// took 95 ms still sleeps the 10 ms minimum, so the thread yields even on slow frames.
			long wait = 100 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 10 ? wait : 10);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * paint and both key handlers are synchronized on the canvas, so a key never changes state
	 * halfway through a frame's update and draw.
	 */
	protected synchronized void paint(Graphics g) {
		// Kept in a field so every drawing helper below draws on the Graphics of this paint.
		graphics = g;
		switch (menuState) {
		case 0:
			intro.paintIntro(g);
			break;
		case 3:
			clearScreen();
			// row counts only the drawn entries, so the hidden continue entry leaves no gap:
			// without a save, entries 0, 2, 3 and 4 take rows 0 to 3.
			for (int i = 0, row = 0; i < menuItems.length; i++) {
				if (i != 1 || hasSave) {
					drawString(centerX, centerY - 50 + row++ * 22, menuItems[i], i == menuIndex ? rgb(255, 204, 0) : rgb(255, 255, 255), 8, 0);
				}
			}
			break;
		case 4:
			paintHelp();
			break;
		case 5:
			intro.paintNetConfirm(g);
			break;
		case 6:
			paintPlay();
			break;
		case 8:
			intro.paintExitConfirm(g);
			break;
		case 10:
			clearScreen();
			drawString(centerX, centerY - 20, "游戏结束", rgb(255, 255, 255), 8, 0);
			drawString(centerX, centerY + 5, mission.title, rgb(255, 204, 0), 8, 0);
			break;
		}
	}

	void paintPlay() {
		switch (playState) {
		case 0:
			scene.updateScene();
			// updateScene may have left the story
			if (playState != 0) {
				return;
			}
			sceneTimer++;
			for (int i = 0; i < particles.length; i++) {
				Particle p = particles[i];
				// The +1 keeps a petal falling even at speed 0, as Effects.reset leaves it; speed
				// 6 gives 3 pixels per frame, and size is the sideways drift.
				p.y += p.speed / 3 + 1;
				p.x += p.size;
				if (p.y > screenHeight) {
					p.y = -10;
					// A petal that fell past the bottom restarts just above the top at an x from
					// -100 to 240.
					p.x = (short) (randomRange(0, 340) - 100);
				}
				// Animation frame runs 0 to 6, each an 8-pixel column of effectImage.
				if (++p.frame > 6) {
					p.frame = 0;
				}
				drawImage(p.x, p.y, 8, 8, effectImage, p.frame * 8, 0, 0);
			}
			drawActors();
			if (scene.inDialog) {
				drawPanel(centerX - 70, centerY - 40, 140, 70, 0, rgb(255, 255, 255), 2);
				drawString(centerX, centerY - 28, "跳过剧情?", rgb(144, 66, 42), 8, 0);
				drawString(centerX - 30, centerY, "是", scene.skipChoice == 0 ? rgb(236, 0, 140) : rgb(144, 66, 42), 8, 0);
				drawString(centerX + 30, centerY, "否", scene.skipChoice == 1 ? rgb(236, 0, 140) : rgb(144, 66, 42), 8, 0);
			}
			break;
		case 3:
			// The shop logic advances before it is drawn, and the pause panel is drawn over it.
			world.updateTick();
			world.render();
			if (dialog.visible) {
				drawPanel(centerX - 60, centerY - 20, 120, 40, 0, rgb(255, 255, 255), 2);
				drawString(centerX, centerY - 6, "游戏暂停", rgb(144, 66, 42), 8, 0);
			}
			break;
		case 11:
			clearScreen();
			for (int i = 0; i < StoryText.endingLines.length; i++) {
				drawString(centerX, endingTop + i * (fontHeight + 3), StoryText.endingLines[i], rgb(255, 255, 255), 8, 0);
			}
			// The ending scrolls up 2 pixels a frame and returns to the menu once its last line
			// has passed the top; with 10 lines of 15 pixels on a 240-pixel screen that takes 196
			// frames.
			endingTop -= 2;
			if (endingTop + StoryText.endingLines.length * (fontHeight + 3) < 0) {
				changeState(3);
			}
			break;
		}
	}

	/**
	 * 剧情角色: 偶数登场代码在左, 奇数在右; 退场和消失的不画, 等待中的画暗一些
	 */
	void drawActors() {
		// Slot types below 0 and types 2, 3, 6 and 7 are not drawn, nor any slot whose value is
		// negative.
		for (int i = 0; i < scene.slots.length; i++) {
			int type = scene.slots[i].type;
			int value = scene.slots[i].value;
			if (type < 0 || type == 2 || type == 3 || type == 6 || type == 7 || value < 0) {
				continue;
			}
			// On a 320-pixel screen the right-hand actor stands at x 200; value picks the 80-pixel
			// column of actorImage.
			int x = type % 2 == 0 ? 40 : screenWidth - 120;
			if (type >= 10) {
				// Types 10 and up keep 10/16 of their colour blended toward black.
				drawTinted(x, 60, 80, 125, actorImage, value * 80, 0, rgb(0, 0, 0), 10, 16);
			} else {
				drawImage(x, 60, 80, 125, actorImage, value * 80, 0, 0);
			}
		}
	}

	void paintHelp() {
		clearScreen();
		// Rows that fit the screen: at 240 pixels high and a font height of 12, that is 230 / 15 =
		// 15 rows; the loop also stops at the end of the text.
		int rows = (screenHeight - 10) / (fontHeight + 3);
		for (int i = 0; i < rows && helpTop + i < StoryText.introLines.length; i++) {
			drawString(20, 5 + i * (fontHeight + 3), StoryText.introLines[helpTop + i], rgb(255, 255, 255), 0, 0);
		}
	}

	protected synchronized void keyPressed(int key) {
		// Recorded so keyReleased acts only on the release of this same press.
		heldKey = key;
		switch (menuState) {
		case 0:
			intro.onSoftKey(key);
			break;
		case 3:
			menuKey(key);
			break;
		case 4:
			if (isUp(key) && helpTop > 0) {
				helpTop--;
			} else if (isDown(key) && helpTop < StoryText.introLines.length - 1) {
				helpTop++;
			} else if (key == Constants.KEY_SOFT_LEFT || key == Constants.KEY_SOFT_RIGHT) {
				// Either soft key leaves help for the screen that opened it.
				restoreView(savedView);
			}
			break;
		case 5:
			intro.onNetKey(key);
			break;
		case 6:
			playKey(key);
			break;
		case 8:
			intro.onExitKey(key);
			break;
		case 10:
			// Any key on the game-over screen returns to the main menu.
			changeState(3);
			break;
		}
	}

	protected synchronized void keyReleased(int key) {
		// A release reaches the shop only while playing the shop, with no pause panel up and no
		// screen change since the press, because changeState clears heldKey.
		if (menuState == 6 && playState == 3 && key == heldKey && !dialog.visible) {
			world.handleMenuKey(key);
		}
		heldKey = 0;
	}

	boolean isUp(int key) {
		return key == Constants.KEY_UP || key == Constants.KEY_CHAR_T;
	}

	boolean isDown(int key) {
		return key == Constants.KEY_DOWN || key == Constants.KEY_CHAR_B;
	}

	boolean isFire(int key) {
		return key == Constants.KEY_FIRE || key == Constants.KEY_CHAR_G;
	}

	void menuKey(int key) {
		if (isUp(key) || isDown(key)) {
			// Up adds length - 1, which is one step back modulo 5. The loop repeats while it lands
			// on continue without a save: down from 0 goes to 2, and up from 2 goes to 0.
			do {
				menuIndex = (menuIndex + (isUp(key) ? menuItems.length - 1 : 1)) % menuItems.length;
			} while (menuIndex == 1 && !hasSave);
		} else if (isFire(key)) {
			switch (menuIndex) {
			case 0:
				newGame();
				changeState(6);
				break;
			case 1:
				// Continue starts a fresh game, overwrites it from the save, then enters play.
				loadProgress();
				changeState(6);
				break;
			case 2:
				openHelp();
				break;
			case 3:
				// The menu is remembered so the more-games confirmation can return to it.
				savedView = menuState;
				intro.loadExit();
				menuState = 5;
				break;
			case 4:
				confirmExit();
				break;
			}
		}
	}

	void playKey(int key) {
		switch (playState) {
		case 0:
			// The first soft key opens the skip prompt; every other key, soft keys included while
			// the prompt is open, goes to the scene.
			if ((key == Constants.KEY_SOFT_LEFT || key == Constants.KEY_SOFT_RIGHT) && !scene.inDialog) {
				scene.inDialog = true;
			} else {
				scene.handleKey(key);
			}
			break;
		case 3:
			// While paused, any key only closes the panel and unfreezes the shop; the key is not
			// passed on.
			if (dialog.visible) {
				dialog.visible = false;
				world.frozen = false;
			} else {
				world.handleKey(key);
			}
			break;
		case 11:
			if (isFire(key)) {
				changeState(3);
			}
			break;
		}
	}

	void openHelp() {
		savedView = menuState;
		helpTop = 0;
		menuState = 4;
	}

	/**
	 * 切换顶层画面, 并清除按住的键
	 */
	void changeState(int state) {
		// Clearing heldKey makes the release of the key that caused this change do nothing. Sound
		// keeps playing only when entering play.
		resetInput();
		if (state != 6) {
			soundPlayer.stopSound();
		}
		menuState = state;
		if (state == 3) {
			// Continue is shown only if a save record exists at this moment.
			hasSave = RecordUtil.hasRecord(Constants.SAVE_FILE_NAME);
			menuIndex = 0;
		} else if (state == 6) {
			playState = 0;
			// Entering play restarts the story at the saved or current level.
			scene.level = progress.level;
			scene.initLevel();
		}
	}

	/**
	 * 切换游戏中的画面: 0 剧情, 3 店铺, 11 结局
	 */
	void setState(int state) {
		playState = state;
		if (state == 3) {
			scene.clearScene();
			loadSharedImages();
			// Each lane sells one recipe: its column gives the type, and the front row gets the
			// newest available recipe of that type.
			for (int i = 0; i < world.customers.length; i++) {
				world.customers[i].recipeType = (short) (i % 3);
				for (int j = 10, n = 0; j >= 0; j--) {
					if (recipes[i % 3][j].available && n++ == i / 3) {
						world.customers[i].recipe = (short) j;
						break;
					}
				}
			}
			world.resetStage();
			// Sound 0 loops for the whole shop day.
			soundPlayer.playSound(0, true);
		} else if (state == 11) {
			scene.clearScene();
			// The ending starts just below the bottom edge and scrolls up from there.
			endingTop = screenHeight;
		}
	}

	int getMode() {
		return playState;
	}

	void prepareScene() {
		loadSharedImages();
		actorImage = loadImage("actor.png");
		effectImage = loadImage("effect.png");
		setState(0);
	}

	void finishIntro() {
		// Sound is on at full volume only when the title choice left pendingState at 1; otherwise
		// it is muted.
		soundPlayer.setVolume(soundPlayer.pendingState == 1 ? 100 : 0);
		changeState(3);
	}

	void confirmExit() {
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}

	void restoreView(int view) {
		menuState = view;
	}

	void resetInput() {
		heldKey = 0;
	}

	void forwardKey(int key) {
		world.handleKey(key);
	}

	/**
	 * 新游戏的初始数据
	 */
	void newGame() {
		progress = new Progress();
		stats = new Stats();
		// Base shares 34, 33 and 33 add up to 100.
		stats.money = 500;
		stats.level = 1;
		stats.baseShares[0] = 34;
		stats.baseShares[1] = 33;
		stats.baseShares[2] = 33;
		// 3种香水各11款: 价格随编号上涨, 趋向就是种类; 开始时每种有前3款
		recipes = new Recipe[3][11];
		for (int t = 0; t < 3; t++) {
			for (int i = 0; i < 11; i++) {
				recipes[t][i] = new Recipe();
				recipes[t][i].available = i < 3;
				recipes[t][i].info.price = 8 + 3 * i + t;
				recipes[t][i].info.category = t;
				recipes[t][i].info.points = 1 + i / 4;
				for (int k = 0; k < 3; k++) {
					recipes[t][i].info.shares[k] = k == t ? 60 : 20;
				}
			}
		}
		// world must exist before the option loop, because unlockOption asks it for existing
		// items.
		world = new BattleScreen(this);
		scene = new GameScene(this);
		options = new OptionList[3];
		for (int i = 0; i < 3; i++) {
			options[i] = new OptionList();
			// Each list is cleared to -1 and given one default: tab 0 from defaultTypeA, tabs 1
			// and 2 from defaultTypeB.
			fillArray(options[i].items, -1, 15);
			options[i].count = 0;
			unlockOption(i, i == 0 ? world.defaultTypeA[0] : world.defaultTypeB[0]);
		}
		world.setArea(0);
		copySettings();
	}

	/**
	 * Copies the live settings into savedSettings, the confirmed values; optionKey's Fire updates
	 * just one tab of them.
	 */
	void copySettings() {
		for (int i = 0; i < 3; i++) {
			world.savedSettings[i] = world.settings[i];
		}
	}

	/**
	 * 存档: 关卡, 金钱, 店铺等级, 趋向, 持有物品, 店铺设置, 设置列表和解锁的香水
	 */
	void saveProgress() {
		// Record layout: level, money, shop level; then for each of the 3 tabs its share, points,
		// ratio, setting, saved setting, item count, that many items and 11 recipe flags; then 4
		// selected items and their count. The length varies with the item counts. On IOException
		// the trace is printed and nothing is saved.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeInt(progress.level);
			out.writeInt(stats.money);
			out.writeInt(stats.level);
			for (int i = 0; i < 3; i++) {
				out.writeInt(stats.baseShares[i]);
				out.writeInt(stats.categoryPoints[i]);
				out.writeInt(stats.ratios[i]);
				out.writeInt(world.settings[i]);
				out.writeInt(world.savedSettings[i]);
				out.writeInt(options[i].count);
				for (int j = 0; j < options[i].count; j++) {
					out.writeInt(options[i].items[j]);
				}
				for (int j = 0; j < 11; j++) {
					out.writeBoolean(recipes[i][j].available);
				}
			}
			for (int i = 0; i < 4; i++) {
				out.writeInt(world.selectedItems[i]);
			}
			out.writeInt(world.selectedCount);
			RecordUtil.saveRecord(Constants.SAVE_FILE_NAME, bytes.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读档, 顺序与 saveProgress 相同
	 */
	void loadProgress() {
		// newGame runs first, so fields outside the record keep their starting values and a
		// missing record leaves a fresh game. A short record stops at the failing read, keeping
		// the fields read before it.
		newGame();
		byte[] data = RecordUtil.loadRecord(Constants.SAVE_FILE_NAME);
		if (data == null) {
			return;
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		try {
			progress.level = in.readInt();
			stats.money = in.readInt();
			stats.level = in.readInt();
			for (int i = 0; i < 3; i++) {
				stats.baseShares[i] = in.readInt();
				stats.categoryPoints[i] = in.readInt();
				stats.ratios[i] = in.readInt();
				world.settings[i] = in.readInt();
				world.savedSettings[i] = in.readInt();
				options[i].count = in.readInt();
				// The count is read before its items, matching the order in which saveProgress
				// wrote them.
				for (int j = 0; j < options[i].count; j++) {
					options[i].items[j] = in.readInt();
				}
				for (int j = 0; j < 11; j++) {
					recipes[i][j].available = in.readBoolean();
				}
			}
			for (int i = 0; i < 4; i++) {
				world.selectedItems[i] = in.readInt();
			}
			world.selectedCount = in.readInt();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	void loadMission(int stage) {
		mission.title = missionTexts[stage][0];
		mission.goalText = missionTexts[stage][1];
		mission.description = missionTexts[stage][2];
		mission.days = missionDays[stage];
		// Target is days times a daily amount of 50 + 10 per stage, capped at 150. Stage 3 with 3
		// days needs 240; stage 10 and later use 150 a day, so stage 10's 4 days need 600.
		mission.targetMoney = mission.days * Math.min(50 + 10 * stage, 150);
	}

	void loadStage(int stage) {
		loadMission(stage);
	}

	void unlockOption(int tab, int item) {
		// Already unlocked items are skipped, so duplicates never grow the list; at most 15
		// distinct items fit.
		if (world.findOptionIndex(tab, item) < 0) {
			options[tab].items[options[tab].count++] = item;
		}
	}

	void unlockRecipe(int type, int index) {
		recipes[type][index].available = true;
	}

	void adjustGauge(int amount) {
		world.dayProgress -= amount;
	}

	// 三个设置页各自的外观: 货架框, 空货架和待补货货架; 第n项是图片中的第n格
	void applyFirstSetting(int item) {
		world.slotFrame = loadOptionLook("slotframe.png", item, 40, 30);
	}

	void applySecondSetting(int item) {
		world.emptyImage = loadOptionLook("empty.png", item, 40, 30);
	}

	void applyThirdSetting(int item) {
		world.pendingImage = loadOptionLook("pending.png", item, 40, 30);
	}

	Image loadOptionLook(String name, int item, int w, int h) {
		Image sheet = loadImage(name);
		// Item n is the n-th w x h cell from the left, so item 2 starts at x 80 for 40-pixel
		// cells; a missing sheet gives null.
		return sheet == null ? null : Image.createImage(sheet, item * w, 0, w, h, Sprite.TRANS_NONE);
	}

	// 队伍: 九个位置, 每行三个
	void initMember(int row, int id) {
		setMember(row, id, id, 0);
	}

	void joinMember(int row, int id) {
		setMember(row, id, id, 1);
	}

	void resetMember(int row, int id) {
		setMember(row, id, -1, 0);
	}

	void restoreMember(int row, int id) {
		setMember(row, id, id, 0);
	}

	void setMember(int row, int id, int memberId, int action) {
		// Slot is row * 3 + id % 3, so row 2 with id 4 uses slot 7. Each call restores hp to 40
		// and frame to 0.
		BattleScreen.Member member = world.members[row * 3 + id % 3];
		member.row = (short) row;
		member.memberId = (short) memberId;
		member.action = (short) action;
		member.hp = 40;
		member.frame = 0;
	}

	void loadMap(int map, int frame) {
		mapImage = loadImage("map" + map + ".png");
	}

	void releaseMapImages() {
		mapImage = null;
	}

	void releaseSprites() {
		actorImage = null;
	}

	void loadSharedImages() {
		// Both sheets load together, guarded by spriteSheet, so repeated calls load once until
		// releaseSharedImages clears them.
		if (spriteSheet == null) {
			spriteSheet = loadImage("sprite.png");
			panelSheet = loadImage("panel.png");
		}
	}

	void releaseSharedImages() {
		spriteSheet = null;
		panelSheet = null;
	}

	void releaseIconImages() {
		world.slotFrame = null;
		world.emptyImage = null;
		world.pendingImage = null;
	}

	void releaseEffectImages() {
		effectImage = null;
	}

	void releaseStage() {
		world.releaseImages();
		soundPlayer.stopSound();
	}

	void freeMemory() {
		System.gc();
	}

	void playSound(int id) {
		// A 150 ms tone at note 60 + id, played only when sound is on. Exceptions are swallowed so
		// a device without tones keeps running the frame.
		if (soundPlayer.volume > 0) {
			try {
				Manager.playTone(60 + id, 150, soundPlayer.volume);
			} catch (Exception e) {
			}
		}
	}

	// ---------------- 暂停菜单 ----------------

	void openPauseMenu() {
		pauseView = 0;
	}

	void setPauseIndex(int index) {
		pauseIndex = index;
	}

	void drawPauseMenu() {
		// The settings view shows the active tab's name and its option slots in place of the list.
		if (pauseView == 1) {
			drawPanel(centerX - 80, 40, 160, 120, 0, rgb(255, 255, 255), 2);
			drawString(centerX, 50, "店铺设置", rgb(144, 66, 42), 8, 0);
			drawString(centerX, 80, "< " + tabNames[world.activeTab] + " >", rgb(236, 0, 140), 8, 0);
			world.drawOptionSlots(world.activeTab, 3);
			return;
		}
		drawPanel(centerX - 70, 30, 140, 30 + pauseItems.length * 22, 0, rgb(255, 255, 255), 2);
		for (int i = 0; i < pauseItems.length; i++) {
			// The sound entry shows its on or off state after the label.
			String text = i == 2 ? pauseItems[i] + (soundPlayer.volume > 0 ? ": 开" : ": 关") : pauseItems[i];
			drawString(centerX, 45 + i * 22, text, i == pauseIndex ? rgb(236, 0, 140) : rgb(144, 66, 42), 8, 0);
		}
	}

	void handlePauseKey(int key) {
		if (pauseView == 1) {
			optionKey(key);
		} else if (isUp(key) || isDown(key)) {
			pauseIndex = (pauseIndex + (isUp(key) ? pauseItems.length - 1 : 1)) % pauseItems.length;
		} else if (key == Constants.KEY_SOFT_RIGHT || isFire(key) && pauseIndex == 0) {
			world.exitRequested = false;
			world.frozen = false;
		} else if (isFire(key)) {
			switch (pauseIndex) {
			case 1:
				// Settings open on tab 0, with the cursor on its current setting, or on 0 when the
				// setting is not found.
				pauseView = 1;
				world.activeTab = 0;
				copySettings();
				world.selectIndex = Math.max(0, world.findOptionIndex(0, world.settings[0]));
				break;
			case 2:
				// Toggles between mute and full volume and restarts the looping shop sound.
				soundPlayer.setVolume(soundPlayer.volume > 0 ? 0 : 100);
				soundPlayer.playSound(0, true);
				break;
			case 3:
				openHelp();
				break;
			case 4:
				// Stage images and sound are released before returning to the menu.
				releaseStage();
				changeState(3);
				break;
			case 5:
				// The exit confirmation returns to the screen that opened it.
				savedView = menuState;
				intro.exitState = 0;
				intro.loadExit();
				menuState = 8;
				break;
			}
		}
	}

	/**
	 * 店铺设置: 左右预览, 确认保留, 上下换页或返回时撤销未确认的
	 */
	void optionKey(int key) {
		int count = options[world.activeTab].count;
		if (key == Constants.KEY_LEFT || key == Constants.KEY_CHAR_F || key == Constants.KEY_RIGHT || key == Constants.KEY_CHAR_H) {
			// Left and right wrap within the tab's count: with 3 items, left from 0 goes to 2.
			// Each step previews the item at once.
			world.selectIndex = (world.selectIndex + (key == Constants.KEY_LEFT || key == Constants.KEY_CHAR_F ? count - 1 : 1)) % count;
			world.selectOption();
		} else if (isFire(key)) {
			world.selectOption();
			// Fire keeps the previewed item as this tab's confirmed setting.
			world.savedSettings[world.activeTab] = world.settings[world.activeTab];
		} else if (isUp(key) || isDown(key)) {
			world.resetOption();
			// Up adds 2, which is one tab back modulo 3. The unconfirmed preview is undone before
			// the tab changes.
			world.activeTab = (world.activeTab + (isUp(key) ? 2 : 1)) % 3;
			world.selectIndex = Math.max(0, world.findOptionIndex(world.activeTab, world.settings[world.activeTab]));
		} else if (key == Constants.KEY_SOFT_LEFT || key == Constants.KEY_SOFT_RIGHT) {
			world.resetOption();
			pauseView = 0;
		}
	}

	// ---------------- 绘图工具 ----------------

	int rgb(int r, int g, int b) {
		// rgb(255, 204, 0) gives 0xFFCC00; there is no alpha byte.
		return (r << 16) | (g << 8) | b;
	}

	int randomRange(int min, int max) {
		// Both ends are included: randomRange(0, 340) yields one of 341 values.
		return min + random.nextInt(max - min + 1);
	}

	void fillArray(int[] array, int value, int count) {
		for (int i = 0; i < count; i++) {
			array[i] = value;
		}
	}

	Image loadImage(String name) {
		try {
			return Image.createImage("/res/img/" + name);
		} catch (Exception e) {
			System.out.println("load_Image:" + name + " don't exist!");
			return null;
		}
	}

	void clearScreen() {
		fillRect(0, 0, screenWidth, screenHeight, 0);
	}

	void fillRect(int x, int y, int w, int h, int color) {
		graphics.setColor(color);
		graphics.fillRect(x, y, w, h);
	}

	void fillRoundRect(int x, int y, int w, int h, int color, int radius) {
		graphics.setColor(color);
		graphics.fillRoundRect(x, y, w, h, radius * 2, radius * 2);
	}

	/**
	 * 带边框的面板, style 3 为紫色边框, 其它为棕色边框
	 */
	void drawPanel(int x, int y, int w, int h, int style, int color, int radius) {
		fillRoundRect(x, y, w, h, style == 3 ? rgb(145, 85, 147) : rgb(161, 81, 57), radius + 2);
		fillRoundRect(x + 3, y + 3, w - 6, h - 6, color, radius);
	}

	void drawConfirmButton(int x, int y, int style, int radius) {
		fillRoundRect(x, y, 50, 17, rgb(255, 164, 83), radius);
		drawString(x + 25, y + 2, "确定", rgb(255, 255, 255), 8, style);
	}

	/**
	 * 文字: align 0 从x向右, 2 到x为止, 8 以x居中
	 */
	void drawString(int x, int y, String text, int color, int align, int style) {
		graphics.setColor(color);
		font.drawString(graphics, text, x, y, Graphics.TOP | (align == 8 ? Graphics.HCENTER : align == 2 ? Graphics.RIGHT : Graphics.LEFT));
	}

	/**
	 * 从start开始, 一行能放下width像素的文字到哪里为止
	 */
	int lineEnd(String text, int start, int width) {
		int end = start;
		int w = 0;
		// Characters are added while the line stays within width.
		while (end < text.length() && w + font.charWidth(text.charAt(end)) <= width) {
			w += font.charWidth(text.charAt(end++));
		}
		// At least one character is returned, so a character wider than the line still moves the
		// callers' loops forward.
		return end > start ? end : end + 1;
	}

	/**
	 * 面板里的多行文字: 每行不超过width, 也不超过right; 行距17 (面板的横线间距);
	 * 放不下的部分交给 rest[0]; 两个boolean参数这里不用
	 */
	void drawWrappedText(String text, int x, int y, int start, int color, boolean outline, int right, int maxLines, boolean clip, int width, String[] rest) {
		for (int line = 0; line < maxLines && start < text.length(); line++) {
			// The line width is the smaller of width and the space left up to right.
			int end = lineEnd(text, start, Math.min(width, right - x));
			drawString(x, y + line * 17, text.substring(start, end), color, 0, 0);
			start = end;
		}
		if (rest != null) {
			// rest[0] is null when the whole text fit in maxLines.
			rest[0] = start < text.length() ? text.substring(start) : null;
		}
	}

	/**
	 * 逐字显示: typed为已显示的字数 (-1 为还没开始), 每次多显示两个字, 返回新的字数;
	 * 超过maxLines的部分在这一页显示完后交给 rest[0], 并把字数算作全部显示
	 */
	int drawTypedText(String text, int x, int y, int lineHeight, int color, int width, int typed, int maxLines, String[] rest) {
		// -1 starts at 0 characters; each later call shows 2 more, up to the text length.
		typed = typed < 0 ? 0 : Math.min(typed + 2, text.length());
		int pos = 0;
		for (int line = 0; line < maxLines && pos < text.length(); line++) {
			int end = lineEnd(text, pos, width);
			// Each line is drawn only up to the typed count, so a line fills in character by
			// character.
			if (typed > pos) {
				drawString(x, y + line * lineHeight, text.substring(pos, Math.min(end, typed)), color, 0, 0);
			}
			pos = end;
		}
		// Once typing reaches the end of a full page, the remainder goes to rest[0] and the whole
		// text counts as shown. For a 60-character text whose page holds 40, once typed reaches 40
		// rest[0] gets the last 20 and 60 is returned.
		if (pos < text.length() && typed >= pos) {
			rest[0] = text.substring(pos);
			typed = text.length();
		}
		return typed;
	}

	/**
	 * 数字图: 每位数字是图中(sx + 数字 * digitW, sy)处的一格; align 1 居中, 2 到x为止, 0 从x开始
	 */
	void drawNumber(Image sheet, int value, int x, int y, int digitW, int digitH, int sx, int sy, int align, int spacing, int color, int style) {
		String digits = String.valueOf(value);
		// For 305 with 8-pixel digits and spacing 1, the width is 27, and centring moves x left by
		// 13.
		int width = digits.length() * (digitW + spacing);
		x -= align == 1 ? width / 2 : align == 2 ? width : 0;
		for (int i = 0; i < digits.length(); i++) {
			drawImage(x + i * (digitW + spacing), y, digitW, digitH, sheet, sx + (digits.charAt(i) - '0') * digitW, sy, 0);
		}
	}

	int transform(int flags) {
		switch (flags) {
		case 2048:
			return Sprite.TRANS_MIRROR;
		case 4096:
			return Sprite.TRANS_MIRROR_ROT180;
		case 8192:
			return Sprite.TRANS_ROT180;
		default:
			return Sprite.TRANS_NONE;
		}
	}

	/**
	 * 图片中(sx, sy)处w x h区域的像素; 超出图片的部分是透明的
	 */
	int[] region(Image img, int sx, int sy, int w, int h) {
		// The visible part is copied to its own place in the w x h buffer, and pixels outside the
		// image stay 0, which is fully transparent. With sx -5, each row's copy starts 5 entries
		// in.
		int[] pixels = new int[w * h];
		int x0 = Math.max(sx, 0);
		int y0 = Math.max(sy, 0);
		int x1 = Math.min(sx + w, img.getWidth());
		int y1 = Math.min(sy + h, img.getHeight());
		if (x1 > x0 && y1 > y0) {
			img.getRGB(pixels, (y0 - sy) * w + x0 - sx, w, x0, y0, x1 - x0, y1 - y0);
		}
		return pixels;
	}

	/**
	 * 把图片中(sx, sy)处w x h的区域画在(x, y); flags 2048 左右翻转, 4096 上下翻转, 8192 两者
	 */
	void drawImage(int x, int y, int w, int h, Image img, int sx, int sy, int flags) {
		if (w <= 0 || h <= 0) {
			return;
		}
		// drawRegion rejects source areas that leave the image, so such areas are copied first
		// through region, with the outside left transparent.
		if (sx < 0 || sy < 0 || sx + w > img.getWidth() || sy + h > img.getHeight()) {
			img = Image.createRGBImage(region(img, sx, sy, w, h), w, h, true);
			sx = 0;
			sy = 0;
		}
		graphics.drawRegion(img, sx, sy, w, h, transform(flags), x, y, Graphics.TOP | Graphics.LEFT);
	}

	void drawImagePart(int x, int y, int w, int h, Image img, int sx, int sy, int flags) {
		drawImage(x, y, w, h, img, sx, sy, flags);
	}

	void drawRegion(int x, int y, int w, int h, Image img, int sx, int sy, int flags) {
		drawImage(x, y, w, h, img, sx, sy, flags);
	}

	/**
	 * 把图片中sw x sh的区域拉伸成w x h画出
	 */
	void drawScaled(int x, int y, int w, int h, Image img, int sx, int sy, int sw, int sh) {
		int[] src = region(img, sx, sy, sw, sh);
		int[] dst = new int[w * h];
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				// Nearest-neighbour scaling: stretching 40 source columns to 80 uses each column
				// twice.
				dst[j * w + i] = src[(j * sh / h) * sw + i * sw / w];
			}
		}
		graphics.drawRGB(dst, 0, w, x, y, w, h, true);
	}

	/**
	 * 把区域向color混合, 保留图片的 keep/max; last 的低位是 max (16 或 32), 2048/4096/8192 位是翻转;
	 * 透明的像素保持透明
	 */
	void drawTinted(int x, int y, int w, int h, Image img, int sx, int sy, int color, int keep, int last) {
		// The low 11 bits of last give max and the rest give the flip, so 16 means max 16 with no
		// flip and 2064 means max 16 mirrored.
		int max = last & 2047;
		keep = Math.max(0, Math.min(keep, max));
		int[] pixels = region(img, sx, sy, w, h);
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			// Only pixels with nonzero alpha are blended.
			if ((p >>> 24) != 0) {
				// With keep 10 of max 16 toward black, red 200 becomes 200 * 10 / 16 = 125.
				int r = (((p >> 16) & 255) * keep + ((color >> 16) & 255) * (max - keep)) / max;
				int g = (((p >> 8) & 255) * keep + ((color >> 8) & 255) * (max - keep)) / max;
				int b = ((p & 255) * keep + (color & 255) * (max - keep)) / max;
				pixels[i] = (p & 0xFF000000) | (r << 16) | (g << 8) | b;
			}
		}
		drawImage(x, y, w, h, Image.createRGBImage(pixels, w, h, true), 0, 0, last - max);
	}

	/**
	 * 用color盖住一块区域, 保留下面的 keep/max (keep 0 完全盖住, keep >= max 不画)
	 */
	void fillTranslucent(int x, int y, int w, int h, int color, int keep, int max) {
		if (keep >= max) {
			return;
		}
		int[] pixels = new int[w * h];
		// Alpha is 255 * (max - keep) / max: keep 4 of 16 gives 191, and keep 0 gives fully opaque
		// 255.
		int argb = ((255 * (max - keep) / max) << 24) | (color & 0xFFFFFF);
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = argb;
		}
		graphics.drawRGB(pixels, 0, w, x, y, w, h, true);
	}

	// ---------------- 数据类 ----------------

	class Progress {
		int level;
		int stage;
		int tutorialStep;

		void setTutorialStep(int step) {
			tutorialStep = step;
		}

		void nextTutorial() {
			tutorialStep++;
		}
	}

	/**
	 * money, level, baseShares, categoryPoints and ratios go into the save; the other fields do
	 * not.
	 */
	class Stats {
		int money;
		int level;
		int topCategory;
		int moneyFlash;
		int lastMoney;
		int[] earnings = new int[3];
		int[] baseShares = new int[3];
		int[] shareDeltas = new int[3];
		int[] categoryPoints = new int[3];
		int[] ratios = new int[3];
		int[] prevRatios = new int[3];
	}

	class Mission {
		String title = "";
		String goalText = "";
		String description = "";
		int days;
		int targetMoney;
	}

	class Store {
		Image shopImage;
		Image fumeIconImage;
		int frameCounter;
		int runningTotal;
		int runningCount;
	}

	class Recipe {
		boolean available;
		RecipeInfo info = new RecipeInfo();
	}

	class RecipeInfo {
		int price;
		int category;
		int points;
		int[] shares = new int[3];
	}

	/**
	 * Slots beyond count hold -1 after newGame.
	 */
	class OptionList {
		int[] items = new int[15];
		int count;
	}

	class Particle {
		short x;
		short y;
		short speed;
		short size;
		short frame;
	}

	class Effects {
		// 花瓣停下, 直到下一关重新撒下
		void reset() {
			for (int i = 0; i < particles.length; i++) {
				particles[i].speed = 0;
				particles[i].size = 0;
			}
		}
	}

	class Dialog {
		boolean visible;

		// 暂停框: 盖在冻结的店铺上, 按任意键继续
		void show() {
			visible = true;
			world.frozen = true;
		}
	}
}
