/*
 * Creates the canvas on the first startApp only, shows it and runs its loop on a new thread;
 * destroyApp ends that loop and stops the sound.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏入口 - 创建游戏画布, 全屏显示并启动主循环
 */
public class GameMidlet extends MIDlet {

	GameCanvas canvas;

	protected void startApp() {
		if (canvas == null) {
			canvas = new GameCanvas(this);
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
		}
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		if (canvas != null) {
			canvas.running = false;
			canvas.soundPlayer.stopSound();
		}
	}
}
