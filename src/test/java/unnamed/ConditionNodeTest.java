package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A condition compares GameScreen.menuCursor (segment 1: operator, segment 2: value). */
public class ConditionNodeTest {
	private static final DeployAction ACTION = new DeployAction(Scene.instance);

	static {
		// A GameScreen without a canvas only prints the billing lookup's failure.
		Scene.instance.game = new GameScreen(null);
	}

	private static ConditionNode condition(int op, int value, ScriptRunnerTest.Step... children) {
		ConditionNode node = new ConditionNode(15, "name/#" + op + "/#" + value);
		for (ScriptRunnerTest.Step child : children) {
			node.children.add(child);
		}
		return node;
	}

	@Test
	public void theOperatorDecidesWhetherTheChildrenRun() {
		// Matches for a cursor of 4, 5 and 6 against 5 under >, <, >=, <=, ==, != and an unknown code.
		String[] want = {"FFT", "TFF", "FTT", "TTF", "FTF", "TFT", "FFF"};
		for (int op = 0; op < want.length; op++) {
			String got = "";
			for (int cursor = 4; cursor <= 6; cursor++) {
				Scene.instance.game.menuCursor = cursor;
				ScriptRunnerTest.Step child = new ScriptRunnerTest.Step(1);
				boolean done = condition(op, 5, child).update(ACTION, null);
				// An unmatched condition is finished at once and its children never run.
				assertEquals(child.updates == 0, done);
				got += done ? "F" : "T";
			}
			assertEquals("operator " + op, want[op], got);
		}
	}

	@Test
	public void aMatchedConditionResumesAtTheUnfinishedChild() {
		Scene.instance.game.menuCursor = 3;
		ScriptRunnerTest.Step a = new ScriptRunnerTest.Step(0), b = new ScriptRunnerTest.Step(1),
				c = new ScriptRunnerTest.Step(0);
		ConditionNode node = condition(4, 3, a, b, c);
		assertFalse(node.update(ACTION, null));
		assertTrue(node.update(ACTION, null));
		assertEquals(1, a.updates);
		assertEquals(2, b.updates);
		assertEquals(1, c.updates);
		node.reset();
		assertEquals(1, c.resets);
		assertFalse(node.update(ACTION, null));
		assertEquals(1, a.updates);
	}
}
