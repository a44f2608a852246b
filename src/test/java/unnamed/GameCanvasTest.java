package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Camera and key queue of the live canvas. The game's loop is stopped first, so that no tick
 * moves the camera or polls the queue under the test.
 */
public class GameCanvasTest {
	private static GameCanvas canvas;
	private final Sprite sprite = new Sprite(99, null);

	@BeforeClass
	public static void startAndStopTheLoop() throws InterruptedException {
		Phone.start();
		canvas = Phone.canvas;
		Phone.stopLoop();
	}

	@Before
	public void freshCamera() {
		canvas.clearLimits();
		canvas.setCameraPosition(0, 0);
		canvas.resetKeys();
	}

	/** Puts the sprite so that the camera's target is x pixels. */
	private void aimAt(int x) {
		sprite.posX = 0;
		sprite.posX = (x << 10) - sprite.getOffsetX(240 << 10);
	}

	private int[] follow(int steps, int mapWidth) {
		int[] xs = new int[steps];
		for (int i = 0; i < steps; i++) {
			canvas.updateCamera(sprite, mapWidth, 1000);
			xs[i] = canvas.cameraX >> 10;
		}
		return xs;
	}

	@Test
	public void theCameraEasesAtMost10PixelsATick() {
		aimAt(25);
		assertArrayEquals(new int[] {10, 20, 25, 25}, follow(4, 1000));
		aimAt(3);
		assertArrayEquals(new int[] {15, 5, 3}, follow(3, 1000));
	}

	@Test
	public void theCameraStaysInsideTheMap() {
		aimAt(500);
		assertEquals(157, follow(60, 400)[59]);
		aimAt(-50);
		assertEquals(0, follow(30, 400)[29]);
		canvas.setCameraPosition(0, 500 << 10);
		canvas.updateCamera(sprite, 400, 330);
		assertEquals(7, canvas.cameraY >> 10);
	}

	@Test
	public void limitsHoldTheCameraInsideTheirWindow() {
		aimAt(500);
		canvas.setLimits(50 << 10, 0, 300 << 10, 0);
		assertEquals(110, follow(30, 1000)[29]);
		aimAt(0);
		assertEquals(50, follow(30, 1000)[29]);
		// While limits are on the camera cannot be placed directly.
		canvas.setCameraPosition(0, 0);
		assertEquals(50, canvas.cameraX >> 10);
	}

	@Test
	public void isCameraClampedComparesXWithTheClampedTarget() {
		aimAt(500);
		canvas.setTarget(40 << 10, 0);
		assertFalse(canvas.isCameraClamped(sprite, 1000, 1000));
		follow(10, 1000);
		assertTrue(canvas.isCameraClamped(sprite, 1000, 1000));
		canvas.setTarget(300 << 10, 0);
		assertFalse(canvas.isCameraClamped(sprite, 1000, 1000));
		// A target past the map's edge counts as reached at the edge.
		follow(30, 300);
		assertTrue(canvas.isCameraClamped(sprite, 300, 1000));
		canvas.clearLimits();
		assertFalse(canvas.isCameraClamped(sprite, 1000, 1000));
	}

	@Test
	public void theQueueKeepsTwoUnreadKeysAndDropsTheOldest() {
		canvas.keyPressed(Phone.LEFT);
		canvas.keyReleased(Phone.LEFT);
		assertEquals(0, canvas.getKeyState());
		canvas.keyPressed(Phone.RIGHT);
		assertEquals(2, canvas.getKeyState());
		assertEquals(1, canvas.pollKey());
		assertEquals(2, canvas.pollKey());
		assertEquals(0, canvas.pollKey());
		canvas.keyPressed(Phone.LEFT);
		canvas.keyPressed(Phone.RIGHT);
		canvas.keyPressed(Phone.UP);
		assertEquals(2, canvas.pollKey());
		assertEquals(4, canvas.pollKey());
		assertEquals(0, canvas.pollKey());
	}

	@Test
	public void resetKeysEmptiesTheQueue() {
		canvas.keyPressed(Phone.LEFT);
		canvas.keyPressed(Phone.RIGHT);
		canvas.resetKeys();
		assertEquals(0, canvas.pollKey());
	}
}
