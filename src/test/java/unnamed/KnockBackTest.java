package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class KnockBackTest {
	@Test
	public void aKnockedBackPlayerFliesAndLandsWhereHeStood() {
		Phone.toPlay();
		int ground = Sprite.player.posY;
		// A felling hit (kind 7) from the enemy launches the player.
		Sprite.player.takeDamage(1, Phone.enemy(), 7, 0);
		Phone.until(() -> Sprite.player.airborne);
		Phone.until(() -> !Sprite.player.airborne);
		assertEquals(ground, Sprite.player.posY);
	}
}
