package unnamed;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.sinaflying.engine.GameMIDlet;

public class ExitTest {
	@Test
	public void exitAsksThenShowsTheMoreGamesPageAndQuits() {
		Phone.toTitle();
		Phone.titleItem(6);
		Phone.waitState(31);
		Phone.press(Phone.LSK);
		Phone.waitState(52);
		Phone.press(Phone.RSK);
		// notifyDestroyed: the host's launcher takes the game's place.
		Phone.until(() -> MIDletBridge.getCurrentMIDlet() != GameMIDlet.getInstance());
	}
}
