package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameOverTest {
	@Test
	public void fallingOnTheBossStageOffersARevivalThatCosts3000GoldAndRestoresHp() {
		Phone.toPlay();
		// The beaten enemy drops 3000 gold, picked up on the way to the boss stage.
		Phone.toBossStage();
		int gold = Sprite.player.getGold();
		assertTrue(gold > 3000);
		// The boss stage's 15 s countdown runs out with the boss alive.
		Phone.waitState(19);
		assertTrue(Sprite.player.hp <= 0);
		Phone.press(Phone.FIRE);
		Phone.waitState(5);
		assertEquals(gold - 3000, Sprite.player.getGold());
		assertEquals(Sprite.player.maxHp, Sprite.player.hp);
	}
}
