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
		// Enough for two of the first row's item.
		Sprite.player.addGold(200);
		int gold = Sprite.player.getGold();
		int items = Sprite.player.tools.items.size();
		// RIGHT on the confirm step raises the quantity to 2.
		Phone.press(Phone.FIRE, Phone.RIGHT, Phone.LSK);
		Phone.until(() -> Sprite.player.getGold() < gold);
		assertEquals(items + 1, Sprite.player.tools.items.size());
		assertEquals(2, Sprite.player.tools.getItemField(1, items));
		Phone.press(Phone.RSK);
		Phone.waitState(5);
	}
}
