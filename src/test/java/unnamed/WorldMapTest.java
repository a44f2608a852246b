package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class WorldMapTest {
	@Test
	public void theNpcsWorldMapOpensAndStageZeroLoads() {
		Phone.toPlay();
		// Shop, socketing, save and return are left in turn; the world map comes last.
		GameScreen game = Phone.talkToNpc();
		Phone.npcMenu(game, 2);
		Phone.press(Phone.FIRE);
		Phone.waitState(21);
		Phone.press(Phone.FIRE);
		Phone.waitState(5);
		assertEquals(0, GameScreen.curLevel);
		// The NPC's menu stayed behind with scene 60.
		assertFalse(game.menuActive);
	}
}
