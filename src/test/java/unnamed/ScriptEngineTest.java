package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Engine.Midlet;
import org.junit.Before;
import org.junit.Test;

/** The rules the script engine rests on: conditions, arithmetic, the command queue and if/end. */
public class ScriptEngineTest {
	/* key of the script command that assigns "mem[N]=expr" (command 68) */
	static final String ASSIGN = "gk6pczfaw";

	ScriptRunner script;

	@Before
	public void start() {
		EmulatorRunner.start(() -> Midlet.game != null && Midlet.game.script.activeSceneId == 0);
		script = Midlet.game.script;
	}

	static String[] assign(String expression) {
		return new String[] {ASSIGN, expression};
	}

	/* queues the commands while the script is held, then lets it run them */
	void run(Object[] commands) {
		script.busyCount++;
		script.pushCommands(commands, false);
		script.busyCount--;
	}

	@Test
	public void conditionsReadMemoryCompareAndCombine() {
		ExpressionEvaluator evaluator = new ExpressionEvaluator(Midlet.game);
		script.flags[7] = 3;
		assertTrue(evaluator.evaluate("mem[7]=3"));
		assertFalse(evaluator.evaluate("mem[7]>3"));
		assertTrue(evaluator.evaluate("(1>2)|(mem[7]<4)"));
		assertFalse(evaluator.evaluate("(2>1)&(1>2)"));
		assertTrue(evaluator.evaluate("!(1>2)"));
		assertFalse(evaluator.evaluate("(2>1"));
		assertTrue(evaluator.evaluate("mem[7]=3&1=1"));
		// a character that no operand starts with is a syntax error
		assertFalse(evaluator.evaluate("2 >1"));
	}

	@Test
	public void arithmeticKeepsPrecedence() {
		script.flags[1] = 4;
		assertEquals(14, ExpressionEvaluator.compute("2+3*4"));
		assertEquals(20, ExpressionEvaluator.compute("(2+3)*4"));
		assertEquals(3, ExpressionEvaluator.compute("7/2"));
		assertEquals(7, ExpressionEvaluator.compute("mem[1]*2-1"));
		new ExpressionEvaluator(Midlet.game).assignMemory("mem[3]=1+mem[1]%3*5");
		assertEquals(6, script.flags[3]);
	}

	/* queues two commands, then a third with or without preserveQueue, and gives the order they ran in */
	int order(boolean preserveQueue) {
		script.flags[1] = 0;
		script.busyCount++;
		script.pushCommands(new Object[] {assign("mem[1]=mem[1]*10+1"), assign("mem[1]=mem[1]*10+2")}, false);
		script.pushCommands(assign("mem[1]=mem[1]*10+3"), preserveQueue);
		script.busyCount--;
		EmulatorRunner.waitFor(() -> script.flags[1] > 100, 5000);
		return script.flags[1];
	}

	@Test
	public void preserveQueuePutsNewCommandsFirst() {
		assertEquals(312, order(true));
		assertEquals(123, order(false));
	}

	@Test
	public void failedIfSkipsToItsOwnEnd() {
		script.flags[4] = 0;
		script.flags[5] = 0;
		script.flags[6] = 0;
		run(new Object[] {
			new String[] {"if", "1>2"}, assign("mem[4]=1"), new String[] {"if", "2>1"}, assign("mem[4]=2"),
			new String[] {"end"}, assign("mem[4]=3"), new String[] {"end"},
			new String[] {"if", "2>1"}, new String[] {"if", "1>2"}, assign("mem[5]=1"), new String[] {"end"},
			assign("mem[5]=2"), new String[] {"end"}, assign("mem[6]=1")});
		EmulatorRunner.waitFor(() -> script.flags[6] == 1, 5000);
		assertEquals(0, script.flags[4]);
		assertEquals(2, script.flags[5]);
	}
}
