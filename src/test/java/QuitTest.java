import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The main menu's exit quits the MIDlet: destroyApp stops the loop and notifyDestroyed ends it. */
public class QuitTest extends GameDriver {

	@Test
	public void exitFromTheMenuQuits() throws Exception {
		start();
		toMenu();
		// No polling here: both checks run right after the selection, so the quit must complete
		// within the key press.
		chooseMenu(4);
		assertFalse(canvas.running);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
	}
}
