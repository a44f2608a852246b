package unnamed;

import org.junit.Test;

public class EndingTest {
	@Test
	public void stageOnesRightEdgePlaysTheEndingWhichReturnsToTheTitle() {
		Phone.toPlay();
		Phone.toBossStage();
		Phone.until(() -> Phone.enemy() != null);
		Phone.beatEnemies();
		Phone.until(() -> Scene.stageClearActive);
		Phone.toWorldMap();
		Phone.toStageOne();
		Phone.until(() -> {
			Phone.hold(Phone.RIGHT, 300);
			return GameScreen.gameState == 51;
		});
		Phone.waitState(2);
	}
}
