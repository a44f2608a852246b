/*
 * Tests ScriptRunner by writing hand-built Step lists into its private nodes field by reflection,
 * then driving runNodes, reset and compareWith directly. Each Step counts its updates and resets,
 * so the assertions can show which nodes a pass reached and where the next pass resumed.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class ScriptRunnerTest {
	/** Finishes on its (waits + 1)th update; throws instead while boom is set. */
	static final class Step extends Node {
		final int waits;
		int updates, resets;
		boolean boom;

		Step(int waits) {
			this.waits = waits;
		}

		public boolean update(DeployAction action, ObjectMap map) {
			if (boom) {
				throw new IllegalStateException("boom");
			}
			// Returns false for the first waits calls. With waits 1, the first call makes updates
			// 1 (not above 1), and the second makes it 2 and finishes.
			return ++updates > waits;
		}

		public void reset() {
			resets++;
			// Zeroing updates makes a reset node wait its full count again.
			updates = 0;
		}
	}

	private final ObjectMap context = new ObjectMap(40);
	/**
	 * The runner holds this same map, so the reset test can see it emptied.
	 */
	private final ScriptRunner runner = new ScriptRunner("/res/none.s2n", 0, null, context);

	private void set(String name, Object value) throws Exception {
		Field f = ScriptRunner.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(runner, value);
	}

	private Step[] load(int... waits) throws Exception {
		GrowableList list = new GrowableList(waits.length, 10);
		Step[] steps = new Step[waits.length];
		for (int i = 0; i < waits.length; i++) {
			list.add(steps[i] = new Step(waits[i]));
		}
		set("nodes", list);
		return steps;
	}

	private static int[] updates(Step[] steps) {
		int[] u = new int[steps.length];
		for (int i = 0; i < u.length; i++) {
			u[i] = steps[i].updates;
		}
		return u;
	}

	@Test
	public void compareWithAppliesTheOperatorToTheValueAgainstTheScriptsValue() throws Exception {
		set("compareValue", 5);
		// Results for 4, 5 and 6 under ==, !=, >, <, >=, <= and an unknown operator.
		String[] want = {"FTF", "TFT", "FFT", "TFF", "FTT", "TTF", "TTT"};
		for (int op = 0; op < want.length; op++) {
			set("compareOp", op);
			String got = "";
			for (int v = 4; v <= 6; v++) {
				got += runner.compareWith(v) ? "T" : "F";
			}
			assertEquals("operator " + op, want[op], got);
		}
	}

	@Test
	public void runNodesStopsAtAnUnfinishedNodeAndResumesThere() throws Exception {
		Step[] steps = load(0, 1, 0);
		assertFalse(runner.runNodes());
		// First pass: node 0 finishes, node 1 (waits 1) does not, so node 2 is never reached.
		assertArrayEquals(new int[] {1, 1, 0}, updates(steps));
		assertTrue(runner.runNodes());
		// The second pass starts at node 1, not node 0, which is why node 0 stays at 1.
		assertArrayEquals(new int[] {1, 2, 1}, updates(steps));
		assertTrue(runner.runNodes());
		// Once every node has finished, a further pass updates none of them and still reports
		// true.
		assertArrayEquals(new int[] {1, 2, 1}, updates(steps));
	}

	@Test
	public void aThrowingNodeStopsThePassWithoutAdvancing() throws Exception {
		Step[] steps = load(0, 0);
		steps[1].boom = true;
		// The exception does not escape runNodes. The later pass updates only node 1, which shows
		// the runner stayed on the node that threw.
		assertFalse(runner.runNodes());
		steps[1].boom = false;
		assertTrue(runner.runNodes());
		assertArrayEquals(new int[] {1, 1}, updates(steps));
	}

	@Test
	public void resetRewindsClearsTheContextAndResetsEveryNode() throws Exception {
		Step[] steps = load(0, 0);
		assertTrue(runner.runNodes());
		context.put("k", "v");
		runner.reset();
		assertFalse(context.containsKey("k"));
		assertEquals(1, steps[0].resets);
		assertEquals(1, steps[1].resets);
		assertTrue(runner.runNodes());
		assertArrayEquals(new int[] {1, 1}, updates(steps));
	}

	/** A script node loads its runner on its first update; a reset before that finds none. */
	@Test
	public void resetPassesOverAScriptNodeThatNeverRan() throws Exception {
		GrowableList list = new GrowableList(1, 10);
		list.add(new ActionNode(0, "0/#/res/none.s2n"));
		set("nodes", list);
		// The test passes as long as reset does not throw.
		runner.reset();
	}
}
