/*
 * Tests in this class run in name order against one game, which is started once and brought to a
 * shop day, so each test begins where the previous one stopped. Soft left on the running day opens
 * the pause menu and sets exitRequested, and soft right opens the pause box; both hold the world
 * tick still. choosePause moves the pause cursor and confirms an entry. e_ quits the MIDlet, so it
 * has to run last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The shop's pause menu, pause box, shop options, sound switch and exit confirmation. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest extends GameDriver {

	@BeforeClass
	public static void startGame() throws Exception {
		start();
		toShopDay();
	}

	/**
	 * Presses down at most ten times while pauseIndex differs from the target, then fires whatever
	 * entry is selected by then.
	 */
	static void choosePause(int index) {
		for (int i = 0; i < 10 && canvas.pauseIndex != index; i++) {
			press(Constants.KEY_DOWN);
		}
		press(Constants.KEY_FIRE);
	}

	@Test
	public void a_pauseMenuFreezesTheDayAndResumeGoesOn() {
		press(Constants.KEY_SOFT_LEFT);
		assertTrue(canvas.world.exitRequested);
		int tick = canvas.world.tick;
		// Five frames with the menu open must leave the tick unchanged, which shows the day is
		// frozen.
		frames(5);
		assertEquals(tick, canvas.world.tick);
		// Entry 3 switches to menuState 4, soft right returns to 6 with the pause menu still open,
		// and entry 0 resumes the day.
		choosePause(3);
		assertEquals(4, canvas.menuState);
		press(Constants.KEY_SOFT_RIGHT);
		assertEquals(6, canvas.menuState);
		choosePause(0);
		assertFalse(canvas.world.exitRequested);
		assertFalse(canvas.world.frozen);
		frames(5);
		// Only a lower bound is checked: at least one tick per frame once resumed.
		assertTrue(canvas.world.tick >= tick + 5);
	}

	@Test
	public void b_pauseBoxHoldsTheDayUntilAKey() {
		press(Constants.KEY_SOFT_RIGHT);
		assertTrue(canvas.dialog.visible);
		int tick = canvas.world.tick;
		frames(5);
		assertEquals(tick, canvas.world.tick);
		// Any key closes the box; down is used here.
		press(Constants.KEY_DOWN);
		assertFalse(canvas.dialog.visible);
		frames(5);
		assertTrue(canvas.world.tick >= tick + 5);
	}

	@Test
	public void ba_pauseBoxHoldsTheLevelUpAndAFoundItemUntilItCloses() {
		int level = canvas.stats.level;
		int held = canvas.world.selectedCount;
		// A full gauge, level-up step 2 and select-panel mode 3 are forced while the box is open,
		// so a pending level-up and a found item are queued; neither may take effect until the box
		// closes.
		canvas.world.dayProgress = 100;
		press(Constants.KEY_SOFT_RIGHT);
		canvas.levelUpStep = 2;
		canvas.world.selectPanelMode = 3;
		frames(5);
		assertEquals(level, canvas.stats.level);
		assertEquals(held, canvas.world.selectedCount);
		press(Constants.KEY_DOWN);
		frames(8);
		assertEquals(level + 1, canvas.stats.level);
		assertEquals(held + 1, canvas.world.selectedCount);
	}

	@Test
	public void c_optionChosenIsKeptAndAnUnconfirmedOneIsReverted() {
		// With option 0 unlocked to 3, right moves settings[0] from 0 to 3 and fire stores it in
		// savedSettings. Left then moves it from 3 to 12. Soft right leaves the view and restores
		// the saved 3, which applyUpgrades turns into roundLength 10.
		canvas.unlockOption(0, 3);
		press(Constants.KEY_SOFT_LEFT);
		choosePause(1);
		assertEquals(1, canvas.pauseView);
		assertEquals(0, canvas.world.selectIndex);
		press(Constants.KEY_RIGHT);
		assertEquals(3, canvas.world.settings[0]);
		press(Constants.KEY_FIRE);
		assertEquals(3, canvas.world.savedSettings[0]);
		press(Constants.KEY_LEFT);
		assertEquals(12, canvas.world.settings[0]);
		press(Constants.KEY_SOFT_RIGHT);
		assertEquals(0, canvas.pauseView);
		assertEquals(3, canvas.world.settings[0]);
		canvas.world.applyUpgrades();
		assertEquals(10, canvas.world.roundLength);
	}

	@Test
	public void d_soundSwitchStopsTheMusic() {
		// Entry 2 toggles sound: the first choice sets volume 100 and requests track 0, the second
		// sets 0 and leaves player 0 absent or not started.
		choosePause(2);
		assertEquals(100, canvas.soundPlayer.volume);
		// the loop of bg1.mid was asked for (this machine has no audio line to play it on)
		assertEquals(0, canvas.soundPlayer.currentIndex);
		choosePause(2);
		assertEquals(0, canvas.soundPlayer.volume);
		Player music = canvas.soundPlayer.players[0];
		assertTrue(music == null || music.getState() != Player.STARTED);
	}

	@Test
	public void e_exitConfirmationGoesBackOrQuits() {
		// Entry 5 opens the exit confirmation in menuState 8. Soft left cancels back to the
		// still-open pause menu. Reopened, soft right moves intro.exitState to 1, and a second
		// soft right stops the loop and ends the MIDlet.
		choosePause(5);
		assertEquals(8, canvas.menuState);
		press(Constants.KEY_SOFT_LEFT);
		assertEquals(6, canvas.menuState);
		assertTrue(canvas.world.exitRequested);
		choosePause(5);
		press(Constants.KEY_SOFT_RIGHT);
		assertEquals(1, canvas.intro.exitState);
		press(Constants.KEY_SOFT_RIGHT);
		assertFalse(canvas.running);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
	}
}
