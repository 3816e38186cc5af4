package unnamed;

import static unnamed.EmulatorRunner.field;
import static unnamed.EmulatorRunner.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Engine.Midlet;
import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Save and load, the in-game menu, sound, restart and quit; run in name order (quit last). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveMenuSoundTest {
	/* keys of script commands: 34 save, 11 items, 12 money, 68 mem[N]=expr, 40 play, 41 stop */
	static final String SAVE = "a6kv6ymsf", ITEM = "s8l2eduai", MONEY = "e6en6irje", ASSIGN = "gk6pczfaw";
	static final String PLAY = "rg5tb8tqb", STOP = "r06ifqdsx";

	GameHost game;
	ScriptRunner script;
	SoundPlayer sound;

	@Before
	public void start() {
		EmulatorRunner.start(() -> Midlet.game != null && Midlet.game.script.activeSceneId != -1);
		game = Midlet.game;
		script = game.script;
		sound = game.soundPlayer;
	}

	boolean muted() {
		return ((Boolean) field(SoundPlayer.class, sound, "muted")).booleanValue();
	}

	int row() {
		return ((Short) field(MenuCanvas.class, game.menuCanvas, "stage")).intValue();
	}

	void downAndFire(int rows) {
		for (int i = 0; i < rows; i++) {
			press(Canvas.DOWN);
		}
		press(Canvas.FIRE);
	}

	/* queues the commands (each "name,arg,...") while the script is held, then lets it run them */
	void run(String... commands) {
		Object[] list = new Object[commands.length];
		for (int i = 0; i < list.length; i++) {
			list[i] = commands[i].split(",");
		}
		script.lastResult = -1;
		script.busyCount++;
		script.pushCommands(list, false);
		script.busyCount--;
	}

	/* runs the commands and waits until one of them sets lastResult */
	void runAndWait(String... commands) {
		run(commands);
		EmulatorRunner.waitFor(() -> script.lastResult != -1, 5000);
	}

	/* waits for the scene, then lets its start and the commands queued with it finish before keys come */
	void waitScene(int id) {
		EmulatorRunner.waitFor(() -> script.activeSceneId == id, 5000);
		EmulatorRunner.pause(500);
	}

	void waitTile(int x, int y) {
		EmulatorRunner.waitFor(() -> game.player.targetX == x && game.player.targetY == y, 5000);
	}

	@Test
	public void a_saveThenLoadRestoresTheGame() {
		runAndWait(SAVE);
		assertEquals("nothing to save yet", 0, script.lastResult);
		runAndWait("load,1");
		assertEquals("no save yet: the menu stays", 0, script.lastResult);
		assertEquals(0, script.activeSceneId);
		press(Canvas.FIRE);
		waitScene(3);
		run("scene,0,14,7,0", ITEM + ",1,2", MONEY + ",50", ASSIGN + ",mem[5]=7", SAVE);
		EmulatorRunner.waitFor(() -> script.lastResult == 1, 5000);
		assertEquals("the new scene plays its own music", 1, sound.soundId);
		int money = game.player.money;
		run("scene,0,9,12,2", ITEM + ",1,-2", MONEY + ",1000", ASSIGN + ",mem[5]=0");
		EmulatorRunner.waitFor(() -> script.flags[5] == 0 && game.player.items.isEmpty(), 5000);
		waitTile(9, 12);

		runAndWait("load,1");
		assertEquals(1, script.lastResult);
		waitTile(14, 7);
		assertEquals(0, game.player.facing);
		assertEquals(7, script.flags[5]);
		assertEquals(money, game.player.money);
		assertEquals(2, game.player.items.size());
		assertEquals(1, ((Item) game.player.items.elementAt(1)).id);
		assertEquals(3, script.activeSceneId);
	}

	@Test
	public void b_saveIsRefusedOnAUnitsStartTile() {
		// the traveller (id 2) starts at (4,18)
		run("scene,0,4,18,2");
		waitTile(4, 18);
		runAndWait(SAVE);
		assertEquals(0, script.lastResult);
		runAndWait("load,1");
		waitTile(14, 7);
		// load with no record number loads record 1
		run("scene,0,9,12,2");
		waitTile(9, 12);
		runAndWait("load");
		assertEquals(1, script.lastResult);
		waitTile(14, 7);
	}

	@Test
	public void c_inGameMenuRowsWrapReturnAndOpenTheSoundDialog() {
		press(-6);
		waitScene(1);
		press(Canvas.UP);
		assertEquals(5, row());
		press(Canvas.DOWN);
		assertEquals(0, row());
		press(Canvas.FIRE);
		waitScene(3);

		press(-6);
		waitScene(1);
		downAndFire(3);
		assertEquals(4, ((Byte) field(MenuCanvas.class, game.menuCanvas, "sub")).intValue());
		press(Canvas.RIGHT);
		press(Canvas.FIRE);
		assertTrue(muted());
		assertEquals("back on the first page", 0, ((Byte) field(MenuCanvas.class, game.menuCanvas, "sub")).intValue());
		downAndFire(3);
		press(Canvas.FIRE);
		assertFalse(muted());
		press(-7);
		waitScene(3);
	}

	@Test
	public void cb_inGameMenuStartsANewGameThenContinuesTheSave() {
		// the saved game stands on (14,7); event 0 puts the new player on (9,12)
		press(-6);
		waitScene(1);
		downAndFire(1);
		waitTile(9, 12);
		EmulatorRunner.waitFor(() -> script.activeSceneId == 3 && script.busyCount == 0, 5000);
		EmulatorRunner.pause(500);
		press(-6);
		waitScene(1);
		downAndFire(2);
		waitTile(14, 7);
		assertEquals(3, script.activeSceneId);
	}

	@Test
	public void d_soundFollowsMenusCommandsAndThePausedMidlet() throws Exception {
		run("reset");
		// the main menu starts the title music
		EmulatorRunner.waitFor(() -> script.activeSceneId == 0 && sound.soundId == 0, 5000);
		assertEquals(-1, sound.loopCount);
		EmulatorRunner.pause(500);
		// row 3 off, row 4's dialog "yes" on (title music, back to row 0), row 3 off, row 2 on
		downAndFire(3);
		assertTrue(muted());
		downAndFire(1);
		press(Canvas.FIRE);
		assertFalse(muted());
		assertEquals(0, sound.soundId);
		downAndFire(3);
		assertTrue(muted());
		press(Canvas.UP);
		press(Canvas.FIRE);
		assertFalse(muted());

		run(PLAY + ",1,-1");
		EmulatorRunner.waitFor(() -> sound.soundId == 1, 5000);
		assertEquals(-1, sound.loopCount);
		game.hideNotify();
		game.showNotify();
		MIDletAccess access = MIDletBridge.getMIDletAccess(Midlet.instance);
		access.pauseApp();
		assertFalse(game.running);
		// the old loop ends before the MIDlet starts a new one
		EmulatorRunner.pause(200);
		access.startApp();
		assertTrue(game.running);
		assertEquals(1, sound.soundId);
		run(STOP);
		EmulatorRunner.waitFor(() -> sound.soundId == -1, 5000);
	}

	@Test
	public void z_lastInGameMenuRowQuits() {
		run("trigger,0");
		waitScene(3);
		press(-6);
		waitScene(1);
		press(Canvas.UP);
		press(Canvas.FIRE);
		EmulatorRunner.waitFor(() -> !game.running, 5000);
		assertEquals(-1, sound.soundId);
	}
}
