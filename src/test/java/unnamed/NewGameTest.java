/*
 * Each test drives the running game through the emulator by pushing script command arrays straight
 * into ScriptRunner, then waits on the runner's counters or on unit, map and flag fields and
 * checks the effect. The emulator and game stay up for the whole JVM, so units, flags and the
 * player's place can carry from one test to the next. That is why tests clear the flags they read
 * and place the player before walking. Commands are String arrays whose first element is a command
 * key and whose other elements are decimal or text arguments.
 */
package unnamed;

import static unnamed.EmulatorRunner.field;
import static unnamed.EmulatorRunner.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import Engine.Midlet;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;

/** A new game: the map, walking, moving and talking characters, tile triggers, conditions, camera, units. */
public class NewGameTest {
	/* keys of script commands, by command id */
	static final String STORE = "ppic1k4by", SHOW = "qjlhqwtf0", SET_TILE = "tdmhc0oin", STORE_LIST = "cl7hw66ke";
	static final String LISTS = "si3ufmkid", FOCUS = "u3gfoghuj", SCROLL = "vywtb05lj", ADD = "dccfeey8i";
	static final String REMOVE = "x46eh21hu", MOVER = "cpa97s5hq", MOVE = "c59duv5mh", ENABLE = "nboiojgg0";
	static final String PAUSE = "me8101mow", TRIGGER_AT = "afgwu5keu", PASSABLE = "uoe1ludgq", ASSIGN = "gk6pczfaw";
	/* keys of the serial mover's opcodes 1 (wait), 3 (move along x) and 17 (end), and of command 63 (wait for a unit) */
	static final String WAIT = "c0cjbykbw", ALONG_X = "isnwv2zwu", END = "ghktzim", WAIT_FOR = "pra0dab";

	GameHost game;
	ScriptRunner script;
	MapScreen map;

	@Before
	public void newGame() {
		// The ready test needs a game and a scene id of zero or more. Only the first test launches
		// the emulator; later ones just wait again.
		EmulatorRunner.start(() -> Midlet.game != null && Midlet.game.script.activeSceneId >= 0);
		game = Midlet.game;
		script = game.script;
		// From scene 0, FIRE must reach scene 3 within 5 s. A later test finds scene 3 already
		// running and skips the press.
		if (script.activeSceneId == 0) {
			press(Canvas.FIRE);
			EmulatorRunner.waitFor(() -> script.activeSceneId == 3, 5000);
		}
		map = game.mapScreen;
	}

	void run(String[]... commands) {
		// busyCount is raised during pushCommands and lowered after it, so the wait below starts
		// only once the list is queued.
		script.busyCount++;
		script.pushCommands(commands, false);
		script.busyCount--;
		// All three counts at zero means every pushed command, including pauses and transitions,
		// has finished. The 300 ms after that lets the next frames settle. A list that never ends
		// fails after 5 s.
		EmulatorRunner.waitFor(() -> script.busyCount == 0 && script.activeCount == 0 && script.pauseTicks == 0, 5000);
		EmulatorRunner.pause(300);
	}

	void placePlayer(int x, int y, int facing) {
		// Unit id 0 is the player. Each number is sent as a string because command arguments are
		// strings.
		run(new String[] {MOVE, "0", "" + x, "" + y, "" + facing});
	}

	@Test
	public void newGameShowsTheMapAroundThePlayer() {
		Unit player = game.player;
		assertEquals(20, map.width);
		assertNotNull(map.tileSet);
		assertEquals("勇者", player.label);
		assertEquals(100, player.money);
		assertSame(player, map.focus);
		int screenX = map.offsetX + player.pixelX;
		// Horizontally the player sits between 80 and 160 px of the 240 px screen, unless the
		// camera is clamped at the left edge (offset 0) or the right edge (240 - 20 * 16 = -80).
		assertTrue(screenX > 80 && screenX < 160 || map.offsetX == 0 || map.offsetX == 240 - 20 * 16);
	}

	@Test
	public void aStepMovesOneTileAndAWallBlocks() {
		// Facing 3 is left and 1 is right, as SerialMover sets them from the sign of dx. LEFT from
		// x 1 is blocked, so targetX stays 1.
		placePlayer(1, 12, 3);
		press(Canvas.LEFT);
		EmulatorRunner.pause(500);
		assertEquals(1, game.player.targetX);
		press(Canvas.RIGHT);
		// pixelX reaching targetX * 16 means the 16 px step has finished, not just been started.
		EmulatorRunner.waitFor(() -> game.player.targetX >= 2 && game.player.pixelX == game.player.targetX * 16, 3000);
		assertEquals(12, game.player.targetY);
		assertEquals(1, game.player.facing);
	}

	@Test
	public void aSerialUnitRunsItsListOnItsOwn() {
		// List 1 is '/'-separated commands with ','-separated arguments: +2 along x, wait 3, -2,
		// wait 3. Starting at x 12, seeing 14 and then 12 again shows the list wraps, as onIdle's
		// index does modulo the list size.
		run(new String[] {STORE_LIST, "1", ALONG_X + ",2/" + WAIT + ",3/" + ALONG_X + ",-2/" + WAIT + ",3"},
			new String[] {ADD, "9", "行者", "12", "20", "2", "0", "2", "0", "npc", "serial", "1", "0", "-1"});
		Unit walker = map.findObject(9);
		EmulatorRunner.waitFor(() -> walker.targetX == 14, 5000);
		EmulatorRunner.waitFor(() -> walker.targetX == 12, 5000);

		// the script waits for a unit to end its list
		script.flags[15] = 0;
		// Unit 15 starts at x 10, moves 2 and then ends. WAIT_FOR holds the script until then, so
		// flag 15 becomes 1 only after the unit stands at 12.
		script.pushCommands(new Object[] {new String[] {STORE_LIST, "6", ALONG_X + ",2/" + END},
			new String[] {ADD, "15", "行者", "10", "14", "2", "0", "2", "0", "npc", "serial", "6", "0", "-1"},
			new String[] {WAIT_FOR, "15"}, new String[] {ASSIGN, "mem[15]=1"}}, false);
		EmulatorRunner.waitFor(() -> script.flags[15] == 1, 5000);
		assertEquals(12, map.findObject(15).targetX);
		assertEquals(0, script.activeCount);
	}

	@Test
	public void walkingIntoACharacterRunsItsTalkOnceWithAChoice() {
		// The last ADD argument names stored entry 2, the talk with a two-way choice, as entry 4
		// does in the bracketed test.
		run(new String[] {STORE, "2", "kb1wzub8e,10,去吗？,是|否"},
			new String[] {ADD, "10", "路人", "3", "14", "2", "0", "2", "0", "npc", "still", "-1", "0", "2"});
		placePlayer(4, 14, 3);
		// lastResult is cleared first, so a 1 can only come from this talk. DOWN moves to the
		// second option before FIRE.
		script.lastResult = -1;
		press(Canvas.LEFT);
		EmulatorRunner.waitFor(() -> script.activeCount > 0, 3000);
		press(Canvas.DOWN);
		press(Canvas.FIRE);
		EmulatorRunner.waitFor(() -> script.activeCount == 0, 3000);
		assertEquals(1, script.lastResult);
		EmulatorRunner.pause(500);
		assertEquals(0, script.activeCount);
		assertEquals(2, map.findObject(10).frame);
	}

	@Test
	public void steppingOnATriggerTileRunsItsActions() {
		// Trigger 1 sits on tile (6, 16), one step right of where the player is placed, and its
		// action sets flag 11 to 7.
		run(new String[] {TRIGGER_AT, "1", "6", "16", ASSIGN + ",mem[11]=7"});
		placePlayer(5, 16, 1);
		script.flags[11] = 0;
		press(Canvas.RIGHT);
		EmulatorRunner.waitFor(() -> script.flags[11] == 7, 3000);
	}

	@Test
	public void conditionsReadTheGameAndAPauseHoldsTheScript() {
		ExpressionEvaluator evaluator = new ExpressionEvaluator(game);
		assertTrue(evaluator.evaluate("(money=100)&(property[0,11]=100)&magic[0,1]&(event[1]=1)&(msg[0]=0)"));
		assertTrue(evaluator.evaluate("status[0,3]=" + game.player.targetX));
		// The constant on the left shows that a comparison reads either side.
		assertTrue(evaluator.evaluate("100=money"));
		script.flags[12] = 0;
		script.pushCommands(new Object[] {new String[] {PAUSE, "15"}, new String[] {ASSIGN, "mem[12]=1"}}, false);
		EmulatorRunner.pause(300);
		// At 300 ms the pause still holds the script, so the assignment has not yet run.
		assertEquals(0, script.flags[12]);
		EmulatorRunner.waitFor(() -> script.flags[12] == 1, 3000);
	}

	@Test
	public void theCameraScrollsToATileAndHoldsTheScript() {
		script.flags[13] = 0;
		script.pushCommands(new Object[] {new String[] {SCROLL, "2", "2", "8"}, new String[] {ASSIGN, "mem[13]=1"}}, false);
		EmulatorRunner.waitFor(() -> map.scrolling, 2000);
		// While the camera is scrolling, the assignment after SCROLL has not run.
		assertEquals(0, script.flags[13]);
		EmulatorRunner.waitFor(() -> script.flags[13] == 1, 5000);
		// Tile (2, 2) is near the top-left corner, so both offsets clamp to 0.
		assertEquals(0, map.offsetX);
		assertEquals(0, map.offsetY);
		run(new String[] {FOCUS, "0"});
		assertSame(game.player, map.focus);
	}

	@Test
	public void unitCommandsChangeUnitsAndTiles() {
		run(new String[] {ADD, "11", "石像", "2", "5", "2", "0", "2", "0", "npc", "still", "-1", "0", "-1"},
			new String[] {STORE_LIST, "3", WAIT + ",1"}, new String[] {SET_TILE, "0", "2", "2", "3"});
		Unit statue = map.findObject(11);
		statue.visible = false;
		run(new String[] {SHOW, "11"}, new String[] {ENABLE, "11", "0"}, new String[] {MOVER, "11", "serial"},
			new String[] {LISTS, "11", "3"}, new String[] {PASSABLE, "11", "1"});
		assertTrue(statue.visible);
		assertFalse(statue.enabled);
		assertSame(ImageCache.findMover("serial"), statue.controller);
		assertSame(script.variables[3], statue.commandList);
		// The map is 20 tiles wide, so tile (2, 2) is index 2 * 20 + 2 = 42.
		assertEquals(3, map.tiles[2 * 20 + 2]);
		// The statue's collision cell at column 2, row 5 is index 5 * 20 + 2.
		assertTrue(Unit.collisionMap[5 * 20 + 2] < 7);
		run(new String[] {REMOVE, "11"});
		assertNull(map.findObject(11));
	}

	@Test
	public void bracketedCommandListsFromTheDataTalkMoveAndTrigger() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Square brackets hold a nested list whose '/' separators belong to that entry, not to the
		// outer list.
		new DataOutputStream(bytes).writeUTF(STORE + ",4,[say,-1,你好/say,-1,再见]/" + ADD + ",12,路人,3,9,2,0,2,0,npc,still,-1,0,4/"
			+ STORE_LIST + ",5,[" + ALONG_X + ",2/" + WAIT + ",3]/" + ADD + ",13,行者,12,22,2,0,2,0,npc,serial,5,0,-1/"
			+ TRIGGER_AT + ",1,13,14,[" + ASSIGN + ",mem[14]=mem[14]+1/" + ASSIGN + ",mem[14]=mem[14]*5]");
		Object[] list = GameConfig.readObjects(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		// run takes varargs String arrays, so the Object[] from readObjects is copied into a
		// String[][].
		run(Arrays.copyOf(list, list.length, String[][].class));
		EmulatorRunner.waitFor(() -> map.findObject(13).targetX == 14, 5000);

		placePlayer(12, 14, 1);
		script.flags[14] = 0;
		press(Canvas.RIGHT);
		// The two actions run in order: 0 + 1 = 1, then 1 * 5 = 5. In the other order the result
		// would be 0 * 5 + 1 = 1.
		EmulatorRunner.waitFor(() -> script.flags[14] == 5, 3000);

		placePlayer(4, 9, 3);
		MessageBox box = (MessageBox) field(ScriptRunner.class, script, "messageBox");
		press(Canvas.LEFT);
		EmulatorRunner.waitFor(() -> box.active && "你好".equals(box.text), 3000);
		// The pause lets the box settle before FIRE advances it to the next line.
		EmulatorRunner.pause(300);
		press(Canvas.FIRE);
		EmulatorRunner.waitFor(() -> box.active && "再见".equals(box.text), 3000);
		EmulatorRunner.pause(300);
		press(Canvas.FIRE);
		EmulatorRunner.waitFor(() -> script.activeCount == 0, 3000);
	}
}
