package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StageTest {
	@Test
	public void aClearedStageExitLoadsTheBossStageWhoseDefeatShowsTheResultAndOpensTheWorldMap() {
		Phone.toPlay();
		Phone.toBossStage();
		Phone.until(() -> Phone.enemy() != null);
		int gold = Sprite.player.getGold();
		Phone.beatEnemies();
		// The result screen counts the stage's rewards into the bag and purse.
		Phone.until(() -> Scene.stageClearActive);
		Phone.until(() -> Sprite.player.getGold() > gold);
		assertEquals(5, GameScreen.curLevel);
		// Opened from level 5, the world map unlocks stages 0 to 2.
		Phone.toWorldMap();
		assertEquals(2, StringTable.maxStage);
		Phone.toStageOne();
		// With stage 1 unlocked, the character menu's fourth row opens the records.
		Phone.press(Phone.RSK, Phone.UP, Phone.FIRE);
		Phone.waitState(34);
		assertEquals(3, StringTable.menuMode);
	}
}
