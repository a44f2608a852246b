package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.media.MediaException;

import org.microemu.app.Headless;

/**
 * Starts the real GameMIDlet in headless MicroEmulator, with the game's own descriptor, and
 * presses keys on its canvas. Surefire gives each test class a JVM of its own.
 */
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;
	static final int KEY0 = 48, STAR = 42;
	static GameCanvas canvas;

	/** The first exception the game printed, other than the host's own refusals. */
	static volatile Throwable printed;

	static void start() {
		// printStackTrace hands the exception itself to println.
		System.setErr(new PrintStream(System.err, true) {
			@Override
			public void println(Object x) {
				// The host has no sms:// connection and this machine no sound line.
				if (x instanceof Throwable && printed == null && !(x instanceof ConnectionNotFoundException)
						&& !(x instanceof MediaException) && !x.getClass().getName().startsWith("javax.sound.")
						&& Arrays.stream(((Throwable) x).getStackTrace()).anyMatch(f -> f.getClassName().startsWith("unnamed."))) {
					printed = (Throwable) x;
				}
				super.println(x);
			}
		});
		new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320", "--appclassloader", "system",
				"--propertiesjad", "target/descriptor.txt", "com.sinaflying.engine.GameMIDlet"})).start();
		until(() -> GameCanvas.getInstance() != null && GameCanvas.getInstance().isShown());
		canvas = GameCanvas.getInstance();
	}

	/** Starts the game, answers the sound question "off" (right soft key) and waits for the title. */
	static void toTitle() {
		start();
		// The question reads the held key; the right soft key is a no-op everywhere up to the title.
		while (GameScreen.gameState != 2) {
			press(RSK);
		}
		canvas.resetKeys();
	}

	/** New game from launch: skips the opening with '*' and waits for play in scene 60. */
	static void toPlay() {
		toTitle();
		titleItem(0);
		waitState(50);
		press(STAR);
		waitState(5);
		// Scene 60's whole-map script starts at once and clears the held key as it does.
		until(() -> ResourceManager.getInstance().isReady());
	}

	/** In scene 60: walks up into the NPC zone and closes its story dialog with key 0. */
	static GameScreen talkToNpc() {
		return walkToDialog(UP, 200);
	}

	/** Walks with the key until a scene script opens a dialog, then closes it with key 0. */
	static GameScreen walkToDialog(int key, long ms) {
		GameScreen game = Scene.instance.game;
		until(() -> {
			hold(key, ms);
			return game.textActive;
		});
		until(() -> {
			press(KEY0);
			return !game.textActive;
		});
		return game;
	}

	/** Leaves the NPC's menus (RIGHT, then FIRE) until the one of the given kind is open. */
	static void npcMenu(GameScreen game, int kind) {
		until(() -> {
			until(() -> game.menuActive);
			if (intField(GameScreen.class, game, "menuKind") == kind) {
				return true;
			}
			press(RIGHT, FIRE);
			return false;
		});
	}

	/** In scene 60: beats the enemy, waits for its drop and walks out by the exit into scene 5. */
	static void toBossStage() {
		beatEnemies();
		until(() -> Arrays.stream(Scene.actors).noneMatch(actor -> actor instanceof Settings));
		// Walking right picks up the drop on the way to the exit at the right edge.
		until(() -> {
			hold(RIGHT, 300);
			return GameScreen.curLevel == 5;
		});
		waitState(5);
	}

	/** In scene 5, once the boss is beaten: after the result screen, walks right to the dialog whose key 0 opens the world map. */
	static void toWorldMap() {
		until(() -> !Scene.stageClearActive);
		walkToDialog(RIGHT, 300);
		waitState(21);
	}

	/** On the world map opened from scene 5 (cursor on stage 2): stage 1's briefing, then key 0 loads its level. */
	static void toStageOne() {
		press(UP, FIRE);
		assertEquals(1, intField(StringTable.class, GameScreen.sceneRenderer, "introPhase"));
		press(KEY0);
		waitState(5);
		assertEquals(1, GameScreen.curLevel);
	}

	/** The first living enemy on the map, or null. */
	static Settings enemy() {
		for (Sprite sprite : Scene.actors) {
			if (sprite instanceof Settings && ((Settings) sprite).hp > 0) {
				return (Settings) sprite;
			}
		}
		return null;
	}

	static void hold(int key, long ms) {
		canvas.keyPressed(key);
		sleep(ms);
		canvas.keyReleased(key);
		sleep(100);
	}

	/** Attacks until no enemy is left. */
	static void beatEnemies() {
		until(() -> {
			press(FIRE);
			return enemy() == null;
		});
	}

	/** From the title: moves the cursor to item i (0 New game … 6 Exit) and selects it. */
	static void titleItem(int item) {
		assertEquals(2, GameScreen.gameState);
		while (intField(GameScreen.class, null, "stepIndex") != item) {
			press(DOWN);
		}
		press(FIRE);
	}

	/** Stops the game loop, so that no tick moves the game under the test. */
	static void stopLoop() throws InterruptedException {
		boolean stopped = false;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement e : t.getStackTrace()) {
				if (e.getClassName().equals("com.sinaflying.engine.GameMIDlet") && e.getMethodName().equals("run")) {
					// The loop returns when its sleep is interrupted.
					while (t.isAlive()) {
						t.interrupt();
						t.join(100);
					}
					stopped = true;
				}
			}
		}
		assertTrue("the game loop was not found", stopped);
	}

	/** Reads a private int field of the game, static when target is null. */
	static int intField(Class<?> type, Object target, String name) {
		try {
			java.lang.reflect.Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.getInt(target);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void press(int... keys) {
		for (int key : keys) {
			canvas.keyPressed(key);
			sleep(120);
			canvas.keyReleased(key);
			sleep(120);
		}
	}

	static void waitState(int state) {
		until(() -> GameScreen.gameState == state);
	}

	/** Waits for the condition; fails on a time-out or as soon as the game prints an exception. */
	static void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (printed == null && !condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out; gameState " + GameScreen.gameState);
			}
			sleep(20);
		}
		if (printed != null) {
			throw new AssertionError("the game printed an exception", printed);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
