package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CharacterMenuTest {
	@Test
	public void theStatusAndWeaponTabsOpenAndTheWeaponTabEquipsTheOtherWeapon() {
		Phone.toPlay();
		GameScreen game = Scene.instance.game;
		Phone.press(Phone.RSK);
		assertTrue(game.characterMenuOpen);
		Phone.press(Phone.FIRE);
		Phone.waitState(34);
		assertEquals(0, StringTable.menuMode);
		Phone.press(Phone.RSK);
		Phone.waitState(5);
		// A new game carries weapons 9 (equipped) and 0.
		assertEquals(0, Sprite.player.selected);
		Phone.press(Phone.DOWN, Phone.FIRE);
		Phone.waitState(34);
		assertEquals(1, StringTable.menuMode);
		Phone.press(Phone.DOWN, Phone.FIRE);
		Phone.until(() -> Sprite.player.selected == 1);
		assertEquals(Sprite.player.weapons.getItemObject(1), Sprite.player.equippedWeapon);
		Phone.press(Phone.RSK);
		Phone.waitState(5);
		Phone.press(Phone.RSK);
		assertFalse(game.characterMenuOpen);
		assertFalse(Settings.paused);
	}
}
