package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** A script's deploy step (ScriptCommand type 5), called tick by tick with the game loop stopped. */
public class DeployTest {
	@Test
	public void deployedUnitsWalkToTheirSideAndTheStepEndsWhenThePoolRunsShort() throws InterruptedException {
		Phone.toPlay();
		Phone.stopLoop();
		DeployAction deploy = new DeployAction(Scene.instance);
		// Scene 60's pool of type 37 has one sprite to spare, so the second unit finds no place.
		assertFalse(deploy.deployUnits(37, 0, 2, 1, 0));
		Settings unit = (Settings) Arrays.stream(Scene.actors).filter(s -> s != null && s.getStopped()).findFirst().get();
		// Its home is where the player stands.
		assertEquals(Sprite.player.posX, unit.targetX);
		int ticks = 0;
		while (!deploy.deployUnits(37, 0, 2, 1, 0)) {
			assertTrue("the step does not end", ++ticks < 100);
		}
		GameCanvas canvas = GameCanvas.getInstance();
		int goal = ((canvas.limitLeft + canvas.limitWidth >> 10) - 30) << 10;
		// Side 0 is 30 px left of the limits' right edge. Four pixels a tick: the unit stops less
		// than a step from its goal.
		assertTrue(unit.posX + " against " + goal, Math.abs(unit.posX - goal) < 4096);
	}
}
