/*
 * Queues script commands on the running game's ScriptRunner and checks what they leave behind in
 * the player, the effect layer, the map screen, the message box and the text panel. Each command
 * string is split on '/' and ',' and queued with an assignment of mem[9]=1 after it, so mem[9]
 * turning 1 shows that every command before it has finished. newGame leaves the game in scene 3
 * with an idle script before each test. runHeld also checks that a command stops the queue, and
 * assertions read private fields through EmulatorRunner.field and conditions through
 * ExpressionEvaluator.
 */
package unnamed;

import static unnamed.EmulatorRunner.field;
import static unnamed.EmulatorRunner.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import Engine.Midlet;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;

/** The script jobs of a running game: items and stats, transitions, weather, pictures, mask, message settings, text panel. */
public class ScriptJobsTest {
	ScriptRunner script;
	Unit player;

	@Before
	public void newGame() {
		// Either the main menu (scene 0) or scene 3 counts as ready; from the menu FIRE starts the
		// game, and the wait also needs busyCount 0 so that the scene's own start commands are
		// done before a test queues its own.
		EmulatorRunner.start(() -> Midlet.game != null && (Midlet.game.script.activeSceneId == 0 || Midlet.game.script.activeSceneId == 3));
		script = Midlet.game.script;
		if (script.activeSceneId != 3) {
			press(Canvas.FIRE);
			EmulatorRunner.waitFor(() -> script.activeSceneId == 3 && script.busyCount == 0, 10000);
		}
		player = Midlet.game.player;
	}

	/* queues the commands ('/' between commands, ',' between arguments) and a marker, mem[9]=1, after them */
	void push(String commands) {
		// Reset first, or a 1 left by the previous call would end the wait at once.
		script.flags[9] = 0;
		// Raising busyCount while queuing keeps the script from starting the list before all of
		// it, marker included, is in place.
		script.busyCount++;
		script.pushCommands(GameConfig.splitArray(commands + "/gk6pczfaw,mem[9]=1", '/', ','), false);
		script.busyCount--;
	}

	void run(String commands) {
		push(commands);
		EmulatorRunner.waitFor(() -> script.flags[9] == 1, 5000);
	}

	/* the commands hold the script (the marker waits), then release it */
	void runHeld(String commands) {
		push(commands);
		// busyCount above 0 with mem[9] still 0 shows a command is holding the queue; the last
		// wait needs both the marker and a released script.
		EmulatorRunner.waitFor(() -> script.busyCount > 0, 3000);
		assertEquals(0, script.flags[9]);
		EmulatorRunner.waitFor(() -> script.flags[9] == 1 && script.busyCount == 0, 8000);
	}

	boolean holds(String condition) {
		return new ExpressionEvaluator(Midlet.game).evaluate(condition);
	}

	Vector effects() {
		return (Vector) field(ScreenEffects.class, script.effectLayer, "effects");
	}

	@Test
	public void itemsMoneyEquipmentAndStats() {
		// Cleared so the check below shows that one of the commands sets GameConfig.player back to
		// this unit.
		GameConfig.setPlayer(null);
		int money = player.money;
		short attack = player.getStat(0, 1);
		run("h25s0mvpc/bmjyypd,0,3/bpsbztg,1/aesxpctx,-30/wrisxav,6,150");
		assertTrue(GameConfig.player == player);
		assertTrue(holds("(item[0,0]=3)&(item[0,1]=1)&(money=" + (money - 30) + ")&(property[0,6]=150)"));
		// Holding three of item 0 raises stat (0,1) by 3, and taking them away again below
		// restores it.
		assertEquals(attack + 3, player.getStat(0, 1));
		run("bmjyypd,1,-1/bmjyypd,0,-3");
		assertTrue(holds("(item[0,1]=0)&(item[0,0]=0)"));
		assertEquals(attack, player.getStat(0, 1));

		// Only pushed: the message box holds the script, so FIRE is pressed until it closes; the
		// $$1 placeholder is replaced in the shown text.
		push("say,-1,得到$$1");
		MessageBox box = (MessageBox) field(ScriptRunner.class, script, "messageBox");
		EmulatorRunner.waitFor(() -> box.active, 3000);
		assertEquals("得到木剑", box.text);
		while (box.active) {
			press(Canvas.FIRE);
		}
	}

	@Test
	public void itemListStopsAt99() {
		// Asking for 120 answers false and stops the list at 99 entries; the negative count then
		// removes all of them.
		assertFalse(player.updateItems(0, 120, true));
		assertEquals(99, player.items.size());
		player.updateItems(0, -120, true);
		assertTrue(holds("item[0,0]=0"));
	}

	@Test
	public void currentHealthAndMagicAreCapped() {
		// Column 2 of stats 6 and 7 is capped at column 0 plus column 1, while stat 5 keeps the
		// full 30000.
		player.setStat(6, 2, 30000);
		assertEquals(player.getStat(6, 0) + player.getStat(6, 1), player.getStat(6, 2));
		player.setStat(7, 2, 30000);
		assertEquals(player.getStat(7, 0) + player.getStat(7, 1), player.getStat(7, 2));
		player.setStat(5, 2, 30000);
		assertEquals(30000, player.getStat(5, 2));
	}

	@Test
	public void transitionsHoldTheScriptUntilTheyEnd() {
		for (int type : new int[] {0, 1, 2, 3, 6}) {
			runHeld("effect," + type);
		}
		// Effect type 4 also leaves sound 0 playing.
		runHeld("effect,4");
		assertEquals(0, Midlet.game.soundPlayer.soundId);
		MapScreen map = Midlet.game.mapScreen;
		runHeld("dtrylxx,40");
		assertTrue(map.showHighlight);
		runHeld("dtrylxx,0");
		// the closed letterbox left the mask on
		map.showHighlight = false;
		runHeld("alnhvys,8,255,0,0");
		assertTrue(map.showOverlay);
		// Turning the overlay off goes through run, since only turning it on holds the script.
		run("alnhvys,0");
		assertFalse(map.showOverlay);
	}

	@Test
	public void weatherStartsAndStopsAndShakeToggles() {
		run("dtdhhxh,1,3");
		assertEquals(3, ((EffectState) effects().lastElement()).kind);
		// After one weather is stopped and another started, the list holds just that one, of kind
		// 4.
		run("dtdhhxh,0,1/dtdhhxh,2,300,30");
		assertEquals(4, ((EffectState) effects().lastElement()).kind);
		assertEquals(1, effects().size());
		run("dtdhhxh,0,2/qbfwdhd,1");
		assertEquals(0, effects().size());
		assertTrue((Boolean) field(ScriptRunner.class, script, "shaking"));
		run("qbfwdhd,0");
		assertFalse((Boolean) field(ScriptRunner.class, script, "shaking"));
	}

	@Test
	public void picturesShowScrollAndGo() {
		// A static cache, so the field is read with no instance.
		Hashtable sheets = (Hashtable) field(ImageCache.class, null, "sheets");
		run("bhxazrnd,1/dwmymbz,5,-1,-1,1");
		assertNotNull(sheets.get("/s1.png"));
		EffectState still = (EffectState) effects().lastElement();
		assertEquals(5, still.id);
		// With the -1 positions the x value works out to (240 - 100) / 2 = 70.
		assertEquals((240 - 100) / 2, still.values[0]);
		runHeld("dwmymbz,5/dwmymbz,6,-1,-1,2,0,120,100,1,100");
		EffectState scroll = (EffectState) effects().lastElement();
		assertEquals(6, scroll.id);
		// a finished scroll still draws down its image (direction 0) at the last offset
		assertEquals(0, scroll.values[2]);
		assertEquals(300, scroll.values[5]);
		run("dwmymbz,6/awdpjtc,1");
		assertEquals(0, effects().size());
		// a scroll removed before its end lets the script go on
		push("dwmymbz,7,-1,-1,2,0,120,100,20,1");
		EmulatorRunner.waitFor(() -> script.busyCount > 0, 3000);
		// Removing effect 7 by hand ends the hold; the wait also needs activeCount 0, and by then
		// the sheet is no longer cached.
		script.effectLayer.removeEffect(7);
		EmulatorRunner.waitFor(() -> script.flags[9] == 1 && script.busyCount == 0 && script.activeCount == 0, 3000);
		assertNull(sheets.get("/s1.png"));
	}

	@Test
	public void maskTurnsOnAroundTheFocusAndOff() {
		MapScreen map = Midlet.game.mapScreen;
		run("ghkrewf,1,2");
		assertTrue(map.showHighlight);
		// The mask keeps radius 2 and gets a sprite to draw.
		assertEquals(2, map.highlightRadius);
		assertNotNull(map.highlightSprite);
		run("ghkrewf,0");
		assertFalse(map.showHighlight);
	}

	@Test
	public void messageBoxSettings() {
		MessageBox box = (MessageBox) field(ScriptRunner.class, script, "messageBox");
		run("airmsnzs,20/airmsnzt,40/evcrtwh,3/jslmzyt,150/bptekdk,1,1/dadbhta,2/dtrjhuw,1/hzyrlss,0,255,128,0");
		assertEquals("20 40 3 150 2", box.xHint + " " + box.yHint + " " + box.rowsHint + " " + box.widthLimit + " " + GameConfig.textStyle);
		assertTrue(box.noFrame && GameConfig.boldText && box.portrait != null);
		// The arguments 255, 128, 0 pack as (255 << 16) | (128 << 8) | 0 = 0xFF8000.
		assertEquals(0xFF8000, GameConfig.panelColor);
		run("ailyhypc/bptekdk,0");
		assertFalse(box.noFrame || GameConfig.boldText || box.portrait != null);
	}

	@Test
	public void textPanelSoftKeysAnswerAndRelease() {
		for (int i = 0; i < 2; i++) {
			// Preset to 5 so that a changed answer is visible; pressing -6 on the first pass gives
			// 1 and -7 on the second gives 0, which is 1 - i, and the panel field is cleared
			// either way.
			script.lastResult = 5;
			push(i == 0 ? "qbacgnw,0,一\\n二" : "qbacgnw,1,1");
			EmulatorRunner.waitFor(() -> field(ScriptRunner.class, script, "textPanel") != null, 3000);
			press(-6 - i);
			EmulatorRunner.waitFor(() -> script.flags[9] == 1, 3000);
			assertEquals(1 - i, script.lastResult);
			assertNull(field(ScriptRunner.class, script, "textPanel"));
		}
	}
}
