/*
 * Runs the title menu's help, about and sound screens and the pause on interrupt through Phone key
 * presses. Each test waits for state 2 before it ends, so the next one starts on the title. launch
 * reaches the title once for the whole class.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The title menu's own items; each test starts and ends on the title. */
public class TitleTest {
	@BeforeClass
	public static void launch() {
		Phone.toTitle();
	}

	private static int page() {
		// The null instance reads pageIndex as a static field.
		return Phone.intField(GameScreen.class, null, "pageIndex");
	}

	@Test
	public void helpPagesForwardAndWrapsBackAndAboutOpens() {
		Phone.titleItem(4);
		Phone.waitState(10);
		assertEquals(1, page());
		Phone.press(Phone.RIGHT);
		Phone.until(() -> page() == 2);
		// Back from the first page wraps to the last one.
		Phone.press(Phone.LEFT, Phone.LEFT);
		// Two LEFTs from page 2 land on page 2 again, so the last page is 2.
		Phone.until(() -> page() == 2);
		Phone.press(Phone.RSK);
		Phone.waitState(2);
		Phone.titleItem(5);
		Phone.waitState(11);
		Phone.press(Phone.RSK);
		Phone.waitState(2);
	}

	@Test
	public void soundScreenTurnsSoundOnAndOff() {
		Phone.titleItem(2);
		Phone.waitState(14);
		Phone.press(Phone.LSK);
		Phone.waitState(2);
		assertTrue(GameScreen.soundEnabled);
		Phone.titleItem(2);
		Phone.waitState(14);
		Phone.press(Phone.RSK);
		Phone.waitState(2);
		assertFalse(GameScreen.soundEnabled);
	}

	@Test
	public void anInterruptPausesAndTheRightSoftKeyResumes() {
		Phone.canvas.hideNotify();
		// The state is checked right after the call without waiting, so hideNotify itself sets the
		// paused state.
		assertEquals(38, GameScreen.gameState);
		Phone.press(Phone.RSK);
		Phone.waitState(2);
	}
}
