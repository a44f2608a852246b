package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class LaunchTest {
	@Test
	public void launchReachesTheTitleWithItsDataLoaded() {
		Phone.toTitle();
		assertEquals(2, GameScreen.gameState);
		assertFalse(GameScreen.soundEnabled);
		// The preload read the tables of /res/string.bin.
		assertNotNull(Scene.itemTypes);
		assertNotNull(StringTable.labels);
	}
}
