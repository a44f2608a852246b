package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseMenuTest {
	@Test
	public void theLeftSoftKeyPausesHelpOpensAndTheRightSoftKeyResumesPlay() {
		Phone.toPlay();
		GameScreen game = Scene.instance.game;
		Phone.press(Phone.LSK);
		assertTrue(game.pauseMenuOpen);
		assertTrue(Settings.paused);
		// Row 2 is help; its page goes back to play with the menu still open.
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitState(30);
		Phone.press(Phone.RSK);
		Phone.waitState(5);
		assertTrue(game.pauseMenuOpen);
		Phone.press(Phone.RSK);
		assertFalse(game.pauseMenuOpen);
		assertFalse(Settings.paused);
		int x = Sprite.player.posX;
		Phone.hold(Phone.RIGHT, 400);
		assertTrue(Sprite.player.posX > x);
	}
}
