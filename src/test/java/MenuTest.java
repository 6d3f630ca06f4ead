/*
 * Drives the real game headless through the title, sound choice, logo, main menu, help and
 * more-games confirmation, checking screen states and cursor values. Tests run in name order and
 * share one running game, so each starts on the screen the one before it left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start, title, logo and the main menu's help and more-games entries. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameDriver {

	@BeforeClass
	public static void startGame() throws Exception {
		start();
	}

	@Test
	public void a_titleWaitsForTheSoundChoiceThenTheLogoEndsInTheMenu() {
		frames(30);
		assertEquals(0, canvas.menuState);
		assertTrue(canvas.intro.waitingForSoundChoice);
		assertTrue(canvas.intro.stage < 40);
		press(Constants.KEY_SOFT_LEFT);
		assertEquals(1, canvas.soundPlayer.pendingState);
		assertTrue(until(new Condition() {
			public boolean holds() {
				return canvas.menuState == 3;
			}
		}, 200));
		assertTrue(canvas.intro.stage >= 95);
		assertEquals(100, canvas.soundPlayer.volume);
	}

	@Test
	public void b_menuSkipsContinueWithoutASaveAndHelpScrolls() {
		assertFalse(canvas.hasSave);
		// Without a save, Down from the first entry skips continue at index 1 and lands on help.
		press(Constants.KEY_DOWN);
		assertEquals(2, canvas.menuIndex);
		press(Constants.KEY_UP);
		assertEquals(0, canvas.menuIndex);
		chooseMenu(2);
		assertEquals(4, canvas.menuState);
		press(Constants.KEY_DOWN);
		press(Constants.KEY_DOWN);
		assertEquals(2, canvas.helpTop);
		press(Constants.KEY_UP);
		assertEquals(1, canvas.helpTop);
		press(Constants.KEY_SOFT_RIGHT);
		assertEquals(3, canvas.menuState);
	}

	@Test
	public void c_moreGamesCancelledReturnsToTheMenu() {
		chooseMenu(3);
		assertEquals(5, canvas.menuState);
		// The right soft key cancels the more-games confirmation back to the menu, which opened
		// it.
		press(Constants.KEY_SOFT_RIGHT);
		assertEquals(3, canvas.menuState);
		assertTrue(canvas.intro.running);
	}
}
