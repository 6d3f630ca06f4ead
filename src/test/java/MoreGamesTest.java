import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** More games confirmed: the loop hands the portal address to the platform and quits. */
public class MoreGamesTest extends GameDriver {

	@Test
	public void confirmingVisitsThePortalAndQuits() throws Exception {
		start();
		toMenu();
		chooseMenu(3);
		assertEquals(5, canvas.menuState);
		press(Constants.KEY_SOFT_LEFT);
		// Polls for up to one second (50 × 20 ms) before asserting, so a quit that completes after
		// the key press returns still passes.
		for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet() instanceof GameMidlet; i++) {
			Thread.sleep(20);
		}
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
		assertFalse(canvas.running);
		// openWebAndExit resets the flag after the platform request
		assertTrue(canvas.intro.running);
	}
}
