import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet headless in this JVM and drives its canvas the way a player does: keys
 * into the canvas, frames painted by the emulator.
 */
public class GameDriver {

	static GameCanvas canvas;

	static GameCanvas start() throws Exception {
		// One MIDlet per JVM: later calls return the same canvas, so test classes share the game
		// state.
		if (canvas != null) {
			return canvas;
		}
		// The emulator runs on a daemon thread, so it never keeps the JVM alive after the tests.
		Thread host = new Thread() {
			public void run() {
				Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "320", "240", "GameMidlet"});
			}
		};
		host.setDaemon(true);
		host.start();
		// Polls every 50 ms for up to 600 tries, about 30 seconds, until the canvas is shown.
		for (int i = 0; i < 600 && canvas == null; i++) {
			Thread.sleep(50);
			MIDlet midlet = MIDletBridge.getCurrentMIDlet();
			if (midlet instanceof GameMidlet && ((GameMidlet) midlet).canvas != null && ((GameMidlet) midlet).canvas.isShown()) {
				canvas = ((GameMidlet) midlet).canvas;
			}
		}
		if (canvas == null) {
			throw new IllegalStateException("the MIDlet did not start");
		}
		return canvas;
	}

	/** One frame: the emulator paints the canvas, which runs a tick of the current screen. */
	static void frames(int count) {
		for (int i = 0; i < count; i++) {
			canvas.repaint();
			canvas.serviceRepaints();
		}
	}

	static void press(int key) {
		// A press is followed by its release, so shop keys that act on release also take effect.
		canvas.keyPressed(key);
		canvas.keyReleased(key);
	}

	interface Condition {
		boolean holds();
	}

	/** Paints frames until the condition holds; false when it still fails after max frames. */
	static boolean until(Condition condition, int max) {
		for (int i = 0; i < max; i++) {
			if (condition.holds()) {
				return true;
			}
			frames(1);
		}
		return condition.holds();
	}

	/** Title with sound off, the logo watched, then the main menu. */
	static void toMenu() {
		press(Constants.KEY_SOFT_RIGHT);
		until(new Condition() {
			public boolean holds() {
				return canvas.menuState == 3;
			}
		}, 200);
	}

	/** Confirms, a few frames apart, until the condition holds: how a player clicks through a story. */
	static boolean confirmUntil(Condition condition, int max) {
		for (int i = 0; i < max; i++) {
			if (condition.holds()) {
				return true;
			}
			press(Constants.KEY_FIRE);
			frames(3);
		}
		return condition.holds();
	}

	static final Condition IN_SHOP = new Condition() {
		public boolean holds() {
			return canvas.menuState == 6 && canvas.playState == 3;
		}
	};

	/** A new game from the title through level 0's story, with the shop day's mission confirmed. */
	static void toShopDay() {
		toMenu();
		chooseMenu(0);
		confirmUntil(IN_SHOP, 40);
		press(Constants.KEY_FIRE);
	}

	/** Main menu entry: moves the cursor down to it and confirms. */
	static void chooseMenu(int index) {
		// Without a save the menu steps over entry 1, so asking for it never ends.
		while (canvas.menuIndex != index) {
			press(Constants.KEY_DOWN);
		}
		press(Constants.KEY_FIRE);
	}
}
