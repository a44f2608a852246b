package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WorldMapTest {
	@Test
	public void theNpcsWorldMapOpensAndStageZeroLoads() {
		Phone.toPlay();
		// Shop, socketing, save and return are left in turn; the world map comes last.
		Phone.npcMenu(Phone.talkToNpc(), 2);
		Phone.press(Phone.FIRE);
		Phone.waitState(21);
		Phone.press(Phone.FIRE);
		Phone.waitState(5);
		assertEquals(0, GameScreen.curLevel);
	}
}
