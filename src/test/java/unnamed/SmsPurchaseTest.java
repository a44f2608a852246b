package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SmsPurchaseTest {
	@Test
	public void anSmsPurchaseThatCannotBeSentLeavesGoldAndFlagsUnpaid() {
		Phone.toPlay();
		SmsPurchaseScreen sms = Scene.instance.game.introScreen;
		int gold = Sprite.player.getGold();
		// Nothing in the game starts the SMS shop, so the test opens it by hand.
		GameScreen.gameState = 56;
		// Item 1 sells 20000 gold.
		Phone.press(Phone.DOWN, Phone.FIRE);
		Phone.waitState(54);
		// The whole text is in view, so the left soft key sends at once.
		Phone.press(Phone.LSK);
		// MicroEmulator cannot open sms://, so the sender reports a failure.
		Phone.until(() -> sms.state == 0x69);
		Phone.sleep(300);
		assertEquals(0x69, sms.state);
		assertEquals(54, GameScreen.gameState);
		assertEquals(gold, Sprite.player.getGold());
		assertFalse(PurchaseManager.goldBought || PurchaseManager.weaponBought || PurchaseManager.vipActive);
		// Continue goes back to the prompt, whose back key returns to the shop and then to play.
		Phone.press(Phone.LSK);
		Phone.until(() -> sms.state == 0x6A);
		Phone.press(Phone.RSK);
		Phone.waitState(56);
		Phone.press(Phone.RSK);
		Phone.waitState(5);
		assertEquals(gold, Sprite.player.getGold());
	}
}
