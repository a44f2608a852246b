package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChestTest {
	@Test
	public void strikingTheChestPutsItsItemInTheBag() {
		Phone.toPlay();
		int before = Sprite.player.tools.items.size();
		// The chest stands 35 px left of the start.
		Phone.hold(Phone.LEFT, 200);
		Phone.until(() -> {
			Phone.press(Phone.FIRE);
			return Sprite.player.tools.items.size() > before;
		});
		assertEquals(2, Sprite.player.tools.getItemField(0, before));
	}
}
