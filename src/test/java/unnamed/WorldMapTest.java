package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WorldMapTest {
	@Test
	public void theNpcsWorldMapOpensAndStageZeroLoads() {
		Phone.toPlay();
		GameScreen game = Scene.instance.game;
		Phone.until(() -> {
			Phone.hold(Phone.UP, 200);
			return game.textActive;
		});
		Phone.until(() -> {
			Phone.press(Phone.KEY0);
			return !game.textActive;
		});
		// Shop, socketing, save and return are left in turn; the world map comes last.
		Phone.until(() -> {
			Phone.until(() -> game.menuActive);
			if (Phone.intField(GameScreen.class, game, "menuKind") == 2) {
				return true;
			}
			Phone.press(Phone.RIGHT, Phone.FIRE);
			return false;
		});
		Phone.press(Phone.FIRE);
		Phone.waitState(21);
		Phone.press(Phone.FIRE);
		Phone.waitState(5);
		assertEquals(0, GameScreen.curLevel);
	}
}
