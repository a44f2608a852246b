package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class SaveLoadTest {
	@Test
	public void aSaveFromTheNpcMenuLoadsBackFromTheTitleIntoPlayAtTheSavedSpot() {
		Phone.toPlay();
		GameScreen game = Phone.talkToNpc();
		Phone.npcMenu(game, 11);
		Phone.press(Phone.FIRE);
		Phone.waitState(35);
		int x = Sprite.player.posX >> 10, y = Sprite.player.posY >> 10, gold = Sprite.player.getGold();
		// The first FIRE asks, the second writes slot A.
		Phone.press(Phone.FIRE, Phone.FIRE);
		Phone.until(() -> GameScreen.sceneRenderer.saveSlots[0].isRecordEmpty(1));
		Phone.press(Phone.RSK);
		Phone.waitState(5);
		// Leaves the save menu and the two after it.
		Phone.npcMenu(game, 2);
		Phone.press(Phone.RIGHT, Phone.FIRE);
		Phone.until(() -> !game.menuActive);
		Phone.hold(Phone.DOWN, 400);
		assertNotEquals(y, Sprite.player.posY >> 10);
		int charms = Sprite.player.charms.items.size();
		Sprite.player.charms.addItems(2, 1);
		toTitle();
		Phone.titleItem(1);
		Phone.waitState(36);
		Phone.press(Phone.FIRE, Phone.FIRE);
		Phone.waitState(5);
		assertEquals(60, GameScreen.curLevel);
		assertEquals(gold, Sprite.player.getGold());
		assertEquals(x, Sprite.player.posX >> 10);
		assertEquals(y, Sprite.player.posY >> 10);
		// The charms held in play before the load are not kept.
		assertEquals(charms, Sprite.player.charms.items.size());
		// Nor are they kept into a new game.
		Sprite.player.charms.addItems(2, 1);
		toTitle();
		// With a save in slot A, New game first offers to load it: RSK declines.
		Phone.titleItem(0);
		Phone.waitState(37);
		Phone.press(Phone.RSK);
		Phone.waitState(50);
		Phone.press(Phone.STAR);
		Phone.waitState(5);
		assertEquals(0, Sprite.player.charms.items.size());
	}

	/** Pause menu item 3 takes two FIREs back to the title. */
	private static void toTitle() {
		Phone.press(Phone.LSK, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE);
		Phone.waitState(2);
	}
}
