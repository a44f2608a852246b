package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StageTest {
	@Test
	public void aClearedStageExitLoadsTheBossStageWhoseDefeatShowsTheResult() {
		Phone.toPlay();
		Phone.toBossStage();
		Phone.until(() -> Phone.enemy() != null);
		int gold = Sprite.player.getGold();
		Phone.beatEnemies();
		// The result screen counts the stage's rewards into the bag and purse.
		Phone.until(() -> Scene.introActive);
		Phone.until(() -> Sprite.player.getGold() > gold);
		assertEquals(5, GameScreen.curLevel);
	}
}
