package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
	@Test
	public void newGameLeadsToPlayWhereThePlayerWalksAndHitsAnEnemy() {
		Phone.toPlay();
		assertEquals(60, GameScreen.curLevel);
		int x = Sprite.player.posX;
		Phone.hold(Phone.RIGHT, 400);
		assertTrue(Sprite.player.posX > x);
		Settings enemy = Phone.enemy();
		int hp = enemy.hp;
		Phone.until(() -> {
			Phone.press(Phone.FIRE);
			return enemy.hp < hp;
		});
		// Turning round turns the facing that enemies and the scene read.
		Phone.until(() -> {
			Phone.hold(Phone.LEFT, 100);
			return Sprite.player.mirrorBit == Integer.MIN_VALUE;
		});
	}
}
