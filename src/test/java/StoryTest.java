/*
 * Tests in this class run in name order on one game left at the main menu. a_ starts a new game
 * and steps through level 0's typed script, and b_ carries that story on to the shop day. c_
 * returns to the menu to try the skip dialog on a fresh story, and d_ jumps to level 29's ending.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game through level 0's story into the shop day, the skip dialog and the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest extends GameDriver {

	@BeforeClass
	public static void startGame() throws Exception {
		start();
		toMenu();
	}

	@Test
	public void a_typedLineIsCompletedThenAdvancedAndItsOverflowContinues() {
		chooseMenu(0);
		assertEquals(6, canvas.menuState);
		assertEquals(0, canvas.scene.level);
		press(Constants.KEY_FIRE);
		press(Constants.KEY_FIRE);
		assertEquals(1, canvas.scene.scriptPos);
		frames(1);
		String line = canvas.scene.script.lines[1].text;
		assertTrue(canvas.scene.textLength < line.length());
		press(Constants.KEY_FIRE);
		assertEquals(line.length(), canvas.scene.textLength);
		frames(1);
		String rest = canvas.scene.pendingText[0];
		assertNotNull(rest);
		assertTrue(line.endsWith(rest));
		press(Constants.KEY_FIRE);
		assertEquals(1, canvas.scene.scriptPos);
		assertEquals(rest, canvas.scene.script.lines[1].text);
		assertNull(canvas.scene.pendingText[0]);
		frames(1);
		press(Constants.KEY_FIRE);
		press(Constants.KEY_FIRE);
		assertEquals(2, canvas.scene.scriptPos);
	}

	@Test
	public void b_newGameStoryShowsTheMissionAndEntersTheShopDay() {
		// Fire is pressed until the second-to-last script line, where the level-0 mission title is
		// set. The shop day must then open frozen behind its intro panel.
		assertTrue(confirmUntil(new Condition() {
			public boolean holds() {
				return canvas.scene.scriptPos == canvas.scene.script.count - 2;
			}
		}, 30));
		assertEquals("开张第一天", canvas.mission.title);
		assertTrue(confirmUntil(IN_SHOP, 10));
		assertEquals(0, canvas.progress.level);
		assertTrue(canvas.world.introPanel);
		assertTrue(canvas.world.frozen);
	}

	@Test
	public void c_skipDialogKeepsWatchingOrJumpsToTheMissionLine() {
		canvas.changeState(3);
		chooseMenu(0);
		press(Constants.KEY_SOFT_LEFT);
		assertTrue(canvas.scene.inDialog);
		press(Constants.KEY_RIGHT);
		assertEquals(1, canvas.scene.skipChoice);
		press(Constants.KEY_FIRE);
		assertFalse(canvas.scene.inDialog);
		assertEquals(0, canvas.scene.scriptPos);
		press(Constants.KEY_SOFT_RIGHT);
		press(Constants.KEY_LEFT);
		press(Constants.KEY_FIRE);
		assertFalse(canvas.scene.inDialog);
		assertEquals(canvas.scene.script.count - 2, canvas.scene.scriptPos);
		assertTrue(confirmUntil(IN_SHOP, 10));
	}

	@Test
	public void d_level29StoryEndsInTheEndingThenTheMenu() {
		// The level-29 story must reach playState 11; after ten frames, fire returns to the main
		// menu (3).
		canvas.progress.level = 29;
		canvas.changeState(6);
		assertTrue(confirmUntil(new Condition() {
			public boolean holds() {
				return canvas.playState == 11;
			}
		}, 30));
		frames(10);
		press(Constants.KEY_FIRE);
		assertEquals(3, canvas.menuState);
	}
}
