/*
 * Tests in this class run in name order on one game, which is brought to a shop day once, and
 * savedMoney passes a value from the cleared stage to the continue test. The helpers read the
 * three front slots, row 0 of world.bubbles, move the cursor to a bubble's lane (customerIdx), and
 * hold fire through keyPressed/keyReleased, so the moment of release sets the served count. Going
 * by these assertions, bubble states 3–5 mean waiting, 6–8 filling, 9–10 paused, 11 paid and 12
 * failed. Each test leaves fire released and the day running for the next one.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Shop days as a player plays them: serving by holding fire on the ordered lane, a cleared stage
 * into the next story, a held item, a missed target into game over, and continue from the save.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest extends GameDriver {

	/**
	 * Recorded in b_ just before the save is written, and compared in e_ after continue, so it
	 * depends on b_ running first.
	 */
	static int savedMoney;

	@BeforeClass
	public static void startGame() throws Exception {
		start();
		toShopDay();
	}

	/** Index of a front bubble waiting for service with at least the given count, alone on its lane, or -1. */
	static int waiting(int minItems) {
		// A slot qualifies only when its lane holds exactly one live bubble (state 1–10), so
		// holding fire there serves that bubble alone; the first qualifying slot in order wins.
		for (int k = 0; k < 3; k++) {
			BattleScreen.Bubble b = canvas.world.bubbles[0][k];
			int sameLane = 0;
			for (int j = 0; j < 3; j++) {
				BattleScreen.Bubble other = canvas.world.bubbles[0][j];
				if (other.state > 0 && other.state < 11 && other.customerIdx == b.customerIdx) {
					sameLane++;
				}
			}
			if (b.state >= 3 && b.state <= 5 && b.item >= minItems && sameLane == 1) {
				return k;
			}
		}
		return -1;
	}

	/**
	 * Counts waiting front bubbles on any lane, shared lanes included.
	 */
	static int waitingCount() {
		int n = 0;
		for (int k = 0; k < 3; k++) {
			if (canvas.world.bubbles[0][k].state >= 3 && canvas.world.bubbles[0][k].state <= 5) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Fails the test if no such bubble appears within 400, then searches again because until
	 * reports only whether the condition held. It presses right until the cursor sits on the
	 * bubble's lane.
	 */
	static int waitFor(final int minItems) {
		assertTrue(until(new Condition() {
			public boolean holds() {
				return waiting(minItems) >= 0;
			}
		}, 400));
		int k = waiting(minItems);
		while (canvas.world.cursorIndex != canvas.world.bubbles[0][k].customerIdx) {
			press(Constants.KEY_RIGHT);
		}
		return k;
	}

	/** Holds fire until the bubble's served count reaches the given count. */
	static void holdUntil(final BattleScreen.Bubble b, final int count) {
		// Fire stays down across frames until the count is reached or the bubble leaves the
		// filling states 6–8 by being paid, failed or paused; the caller must release it, and the
		// wait is capped at 30.
		canvas.keyPressed(Constants.KEY_FIRE);
		until(new Condition() {
			public boolean holds() {
				return b.servedCount >= count || b.state < 6 || b.state > 8;
			}
		}, 30);
	}

	@Test
	public void a_servingPaysTheExactCountFailsEarlyOrLateAndPausesTheLargerOfTwo() {
		assertTrue(!canvas.world.introPanel && !canvas.world.frozen);
		BattleScreen.Bubble b = canvas.world.bubbles[0][waitFor(1)];
		PlayerStats lane = canvas.world.customers[canvas.world.cursorIndex];
		int price = canvas.recipes[lane.recipeType][lane.recipe].info.price;
		int money = canvas.stats.money;
		int stock = lane.stock;
		int count = b.item;
		holdUntil(b, count);
		canvas.keyReleased(Constants.KEY_FIRE);
		assertEquals(11, b.state);
		// An exact count pays price times count: a price of 5 and 2 items adds 10, and stock drops
		// by 2.
		assertEquals(money + price * count, canvas.stats.money);
		assertEquals(stock - count, lane.stock);

		// released short of its count with no other order on the lane: the order fails
		b = canvas.world.bubbles[0][waitFor(2)];
		holdUntil(b, 1);
		canvas.keyReleased(Constants.KEY_FIRE);
		assertEquals(12, b.state);

		// two orders on one lane filled together: the smaller is paid, the larger pauses, resumes
		// on the next press and fails when held past its limit
		assertTrue(until(new Condition() {
			public boolean holds() {
				return waitingCount() == 2;
			}
		}, 600));
		// The second waiting bubble is moved onto the first one's lane. Equal counts make the
		// first bubble "large"; with counts 2 then 3, large is the 3.
		BattleScreen.Bubble small = null;
		BattleScreen.Bubble large = null;
		for (int k = 0; k < 3; k++) {
			BattleScreen.Bubble w = canvas.world.bubbles[0][k];
			if (w.state >= 3 && w.state <= 5) {
				if (small != null) {
					w.customerIdx = small.customerIdx;
					large = w.item > small.item ? w : small;
					small = w.item > small.item ? small : w;
				} else {
					small = w;
				}
			}
		}
		while (canvas.world.cursorIndex != small.customerIdx) {
			press(Constants.KEY_RIGHT);
		}
		holdUntil(small, small.item);
		canvas.keyReleased(Constants.KEY_FIRE);
		assertEquals(11, small.state);
		assertEquals(9, large.state);
		// A new press resumes the paused larger order in state 7, and holding it past its limit
		// must reach failure (12).
		canvas.keyPressed(Constants.KEY_FIRE);
		assertEquals(7, large.state);
		final BattleScreen.Bubble held = large;
		assertTrue(until(new Condition() {
			public boolean holds() {
				return held.state == 12;
			}
		}, 20));
		canvas.keyReleased(Constants.KEY_FIRE);
	}

	@Test
	public void aa_aServedOrderRaisesTheGaugeAndAFullGaugeLevelsUpTheShop() {
		BattleScreen.Bubble b = canvas.world.bubbles[0][waitFor(1)];
		holdUntil(b, b.item);
		int gauge = canvas.world.dayProgress;
		canvas.keyReleased(Constants.KEY_FIRE);
		assertEquals(11, b.state);
		assertEquals(gauge + b.item, canvas.world.dayProgress);

		// an order that fills the gauge starts the level-up, which raises the shop level and takes 50 off
		int level = canvas.stats.level;
		b = canvas.world.bubbles[0][waitFor(1)];
		holdUntil(b, b.item);
		// Setting the gauge to 100 minus the count makes this release fill it to exactly 100,
		// which starts levelUpStep 1.
		canvas.world.dayProgress = 100 - b.item;
		canvas.keyReleased(Constants.KEY_FIRE);
		assertEquals(1, canvas.levelUpStep);
		int tick = canvas.world.tick;
		assertTrue(until(new Condition() {
			public boolean holds() {
				return canvas.levelUpStep == 0;
			}
		}, 20));
		assertEquals(level + 1, canvas.stats.level);
		// One point drains per multiple of 20 crossed by the tick. For example, from 37 to 61
		// gives 61/20 − 37/20 = 3 − 1 = 2, so the gauge reads 48.
		assertEquals(50 - (canvas.world.tick / 20 - tick / 20), canvas.world.dayProgress);
	}

	@Test
	public void ab_anEmptyLaneGoesOutOfStockAndComesBackRestocked() {
		// An emptied cursor lane must reach state 3 within 25 frames. A restock timer of 30 must
		// bring it back to state 0 at the area's maxStock, and 25 further frames must not empty it
		// again.
		final PlayerStats lane = canvas.world.customers[canvas.world.cursorIndex];
		lane.stock = 0;
		Condition outOfStock = new Condition() {
			public boolean holds() {
				return lane.state == 3;
			}
		};
		assertTrue(until(outOfStock, 25));
		lane.restockTimer = 30;
		assertTrue(until(new Condition() {
			public boolean holds() {
				return lane.state == 0;
			}
		}, 25));
		assertEquals(canvas.maxStock[canvas.area], lane.stock);
		frames(25);
		assertTrue(!outOfStock.holds());
	}

	@Test
	public void ac_theUnitKeysHitTheUnitOnTheirLane() {
		BattleScreen.Unit unit = canvas.world.units[0];
		int[] keys = {Constants.KEY_CHAR_R, Constants.KEY_CHAR_Y, Constants.KEY_CHAR_V, Constants.KEY_CHAR_N};
		for (int lane = 0; lane < 4; lane++) {
			// Unit 0 is placed on each lane in turn at hp 8; the key for that lane (R, Y, V, N for
			// lanes 0–3) must halve its hp to 4, and state 0 takes the unit out afterwards.
			unit.state = 2;
			unit.lane = (short) lane;
			unit.hp = 8;
			press(keys[lane]);
			assertEquals(4, unit.hp);
		}
		unit.state = 0;
	}

	/** Serves the smallest order on its lane, a paused one first, until the day's result opens. */
	static void serveUntilResult() {
		// A paused bubble wins outright because break ends the scan; otherwise the smallest
		// waiting count is taken. Right moves within a group of three lanes (same cursorIndex / 3)
		// and down moves between groups. With nothing to serve, one frame passes.
		while (!canvas.world.overlayOpen) {
			int k = -1;
			for (int j = 0; j < 3; j++) {
				BattleScreen.Bubble b = canvas.world.bubbles[0][j];
				if (b.state == 9 || b.state == 10) {
					k = j;
					break;
				}
				if (b.state >= 3 && b.state <= 5 && (k < 0 || b.item < canvas.world.bubbles[0][k].item)) {
					k = j;
				}
			}
			if (k < 0) {
				frames(1);
				continue;
			}
			while (canvas.world.cursorIndex != canvas.world.bubbles[0][k].customerIdx) {
				press(canvas.world.cursorIndex / 3 == canvas.world.bubbles[0][k].customerIdx / 3 ? Constants.KEY_RIGHT : Constants.KEY_DOWN);
			}
			holdUntil(canvas.world.bubbles[0][k], canvas.world.bubbles[0][k].item);
			canvas.keyReleased(Constants.KEY_FIRE);
		}
	}

	@Test
	public void b_clearedStageSavesAndEntersTheNextStory() {
		serveUntilResult();
		// resultState 0 is the cleared result. After 12 frames, fire saves, moves to level 1 and
		// opens its story (menuState 6, playState 0).
		assertEquals(0, canvas.world.resultState);
		frames(12);
		savedMoney = canvas.stats.money;
		press(Constants.KEY_FIRE);
		assertEquals(1, canvas.progress.level);
		assertEquals(6, canvas.menuState);
		assertEquals(0, canvas.playState);
		assertTrue(RecordUtil.hasRecord(Constants.SAVE_FILE_NAME));
	}

	@Test
	public void c_heldItemIsUsedWithM() {
		assertTrue(confirmUntil(IN_SHOP, 40));
		assertEquals(3, canvas.world.selectedCount);
		press(Constants.KEY_FIRE);
		// item 0, put first in case level 0 found another, pays every front order; each order
		// counts for its own lane's category, not the cursor's
		canvas.world.selectedItems[0] = 0;
		assertTrue(until(new Condition() {
			public boolean holds() {
				for (int k = 0; k < 3; k++) {
					BattleScreen.Bubble b = canvas.world.bubbles[0][k];
					if (b.state > 0 && b.state < 11 && b.customerIdx % 3 != canvas.world.cursorIndex % 3) {
						return true;
					}
				}
				return false;
			}
		}, 400));
		// The expected counts add one per bubble still flashing four frames after M, each under
		// its own lane's recipe category. M must also use up one of the three held items.
		int[] counts = canvas.world.orderCounts.clone();
		press(Constants.KEY_CHAR_M);
		frames(4);
		for (int k = 0; k < 3; k++) {
			if (canvas.world.bubbles[0][k].flashTimer > 0) {
				PlayerStats lane = canvas.world.customers[canvas.world.bubbles[0][k].customerIdx];
				counts[canvas.recipes[lane.recipeType][lane.recipe].info.category]++;
			}
		}
		frames(8);
		assertArrayEquals(counts, canvas.world.orderCounts);
		assertEquals(2, canvas.world.selectedCount);
		assertEquals(1, canvas.world.stageCounter);
	}

	@Test
	public void d_missedTargetEndsInGameOverThenTheMenu() {
		// With nothing served, the day must end with a nonzero result. Fire then shows menuState
		// 10, and a second fire reaches the main menu (3).
		assertTrue(until(new Condition() {
			public boolean holds() {
				return canvas.world.overlayOpen;
			}
		}, 700));
		assertTrue(canvas.world.resultState != 0);
		frames(6);
		press(Constants.KEY_FIRE);
		assertEquals(10, canvas.menuState);
		press(Constants.KEY_FIRE);
		assertEquals(3, canvas.menuState);
	}

	@Test
	public void e_continueReachesTheSavedLevelWithTheSavedMoney() {
		// Menu entry 1 continues from b_'s save at level 1 with the money recorded there.
		assertTrue(canvas.hasSave);
		chooseMenu(1);
		assertEquals(6, canvas.menuState);
		assertEquals(1, canvas.progress.level);
		assertEquals(savedMoney, canvas.stats.money);
		assertEquals(1, canvas.scene.level);
	}

	@Test
	public void f_aDayWithNoFailedOrderMeetsTheStreakGoal() {
		// Jumping to level 21 plays that day, shown as stage 22. Serving every order at its exact
		// count fails none, so bestCombo equals ordersDone, which must reach at least 10.
		canvas.progress.level = 21;
		canvas.changeState(6);
		assertTrue(confirmUntil(IN_SHOP, 60));
		assertEquals(22, canvas.progress.stage);
		press(Constants.KEY_FIRE);
		serveUntilResult();
		assertTrue(canvas.world.ordersDone >= 10);
		assertEquals(canvas.world.ordersDone, canvas.world.bestCombo);
		assertEquals(0, canvas.world.resultState);
	}
}
