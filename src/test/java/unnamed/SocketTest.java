package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SocketTest {
	private static int socket0() {
		return Sprite.player.weapons.getSlotByte(Sprite.player.selected, 0);
	}

	@Test
	public void theNpcSocketingScreenEmptiesASocketAndSetsABoughtGemInIt() {
		Phone.toPlay();
		GameScreen game = Phone.talkToNpc();
		// A gem from the gold shop first (its first row).
		Phone.press(Phone.FIRE);
		Phone.waitState(32);
		Phone.press(Phone.FIRE, Phone.LSK);
		Phone.until(() -> Sprite.player.tools.items.size() == 1);
		int gem = Sprite.player.tools.getItemField(0, 0);
		Phone.press(Phone.RSK);
		Phone.waitState(5);
		Phone.npcMenu(game, 7);
		Phone.press(Phone.FIRE);
		Phone.waitState(33);
		assertEquals(11, socket0());
		// Key 0 asks to empty the socket under the cursor; the left soft key confirms.
		Phone.press(Phone.KEY0);
		Phone.until(() -> StringTable.screenState == 9);
		Phone.press(Phone.LSK);
		Phone.until(() -> socket0() == 0);
		assertEquals(2, Sprite.player.weapons.getItemField(4, Sprite.player.selected));
		// FIRE on the empty socket lists the gems, FIRE picks one, the left soft key sets it.
		Phone.press(Phone.FIRE);
		Phone.until(() -> StringTable.screenState == 7);
		Phone.press(Phone.FIRE, Phone.LSK);
		Phone.until(() -> socket0() == gem);
		assertEquals(0, Sprite.player.tools.countItems(1, gem));
		Phone.press(Phone.RSK);
		Phone.waitState(5);
	}
}
