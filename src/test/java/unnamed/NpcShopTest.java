package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NpcShopTest {
	@Test
	public void theNpcTalksThenItsMenuOpensTheGoldShopWhereGoldBuysAnItem() {
		Phone.toPlay();
		GameScreen game = Phone.talkToNpc();
		assertTrue(game.menuActive);
		Phone.press(Phone.FIRE);
		Phone.waitState(32);
		int gold = Sprite.player.getGold();
		int items = Sprite.player.tools.items.size();
		Phone.press(Phone.FIRE, Phone.LSK);
		Phone.until(() -> Sprite.player.getGold() < gold);
		assertEquals(items + 1, Sprite.player.tools.items.size());
		Phone.press(Phone.RSK);
		Phone.waitState(5);
	}
}
