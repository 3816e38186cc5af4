/*
 * Tests the point exchange screens and the SMS purchase commands, starting from scene 0. Keys are
 * sent through the emulator, and reflection reads private state: the exchange page, the menu
 * state, the typed number buffer and the score. The stored score is checked in the "playpoint"
 * record store and purchases in the "sms" store. Purchase results follow the static QQSMS.paid
 * flag, which only the last test sets and which it clears in finally so other tests see it false.
 */
package unnamed;

import static unnamed.EmulatorRunner.field;
import static unnamed.EmulatorRunner.press;
import static org.junit.Assert.assertEquals;

import Engine.Midlet;
import com.qq.sms.QQSMS;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import org.junit.Before;
import org.junit.Test;

/** The point exchange (main menu row 6, in-game menu row 4), the stored score and SMS purchases, through the SMS stand-in. */
public class PointExchangeTest {
	/* keys of script commands: 55 purchase intro, 56 purchase, 68 mem[N]=expr, 77 choose the score slot */
	static final String INTRO = "hxftomk", BUY = "dtlfqhz", ASSIGN = "gk6pczfaw", SCORE_SLOT = "mvhghky";

	ScriptRunner script;

	@Before
	public void start() {
		EmulatorRunner.start(() -> Midlet.game != null && Midlet.game.script.activeSceneId == 0);
		script = Midlet.game.script;
	}

	static int page() {
		// state, selectedIndex, qqNumberBuffer and score are static, so the owner passed is null.
		return ((Byte) field(PointExchange.class, null, "state")).intValue();
	}

	static int menuState() {
		return ((Integer) field(NewsScreen.class, Midlet.game.newsScreen, "state")).intValue();
	}

	/* main menu row 6 */
	static void openExchange() {
		// UP moves the static selection one row at a time until row 6.
		while (((Integer) field(NewsScreen.class, null, "selectedIndex")).intValue() != 6) {
			press(Canvas.UP);
		}
		press(Canvas.FIRE);
		EmulatorRunner.waitFor(() -> menuState() == 7, 3000);
	}

	@Test
	public void pagesCycleAndTheQqNumberIsTyped() {
		openExchange();
		assertEquals(0, page());
		// RIGHT cycles through pages 0, 1, 4, 5 and back to 0, passing over pages 2 and 3.
		int[] right = {1, 4, 5, 0};
		for (int i = 0; i < right.length; i++) {
			press(Canvas.RIGHT);
			assertEquals(right[i], page());
		}
		press(Canvas.LEFT);
		assertEquals(5, page());
		// From 5, two LEFT presses go back to 4 and then 1. The left soft key (-6) then opens page
		// 2 for typing.
		press(Canvas.LEFT);
		press(Canvas.LEFT);
		press(-6);
		assertEquals(2, page());
		// This types 1 to 9, 0, then 1 to 4, 14 digits in all. The buffer keeps only the first 13,
		// and '*' deletes the last one.
		for (int i = 0; i < 14; i++) {
			press('0' + (i + 1) % 10);
		}
		assertEquals("1234567890123", field(PointExchange.class, null, "qqNumberBuffer").toString());
		press('*');
		assertEquals("123456789012", field(PointExchange.class, null, "qqNumberBuffer").toString());
		press(-7);
		assertEquals(1, page());
		// The right soft key (-7) returns to page 1 and refills the buffer with QQSMS.e().
		assertEquals(QQSMS.e(), field(PointExchange.class, null, "qqNumberBuffer").toString());
		press(-7);
		EmulatorRunner.waitFor(() -> menuState() == 0, 3000);
	}

	@Test
	public void uploadRefusedByTheStandInLeavesTheExchange() {
		openExchange();
		press(Canvas.RIGHT);
		press(-6);
		press('7');
		press(-6);
		EmulatorRunner.waitFor(() -> menuState() == 0, 3000);
		// After the refused upload the menu is back at state 0, and the exchange is left on page
		// 6.
		assertEquals(6, page());

		// the in-game menu's row 4 opens it on the score page, without arrows
		script.switchScene(1);
		MenuCanvas menu = Midlet.game.menuCanvas;
		for (int i = 0; i < 4; i++) {
			press(Canvas.DOWN);
		}
		press(Canvas.FIRE);
		// In scene 1, four DOWN presses reach row 4. sub 5 means the exchange is open there.
		EmulatorRunner.waitFor(() -> ((Byte) field(MenuCanvas.class, menu, "sub")).intValue() == 5, 3000);
		press(Canvas.RIGHT);
		assertEquals(1, page());
		press(-6);
		press(-6);
		EmulatorRunner.waitFor(() -> ((Byte) field(MenuCanvas.class, menu, "sub")).intValue() == 0, 3000);
		script.switchScene(0);
	}

	static int storedScore() {
		try {
			RecordStore store = RecordStore.openRecordStore("playpoint", false);
			byte[] record = store.getRecord(1);
			// Record 1 holds the score as a DataOutput int. An empty record reads as -1.
			return record == null || record.length == 0 ? -1 : new DataInputStream(new ByteArrayInputStream(record)).readInt();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void scoreSlotRaisesTheStoredScore() {
		openExchange();
		press(-7);
		press(-7);
		EmulatorRunner.waitFor(() -> menuState() == 0, 3000);
		// SCORE_SLOT binds the score to mem[12], so assigning 300 there writes it to the store.
		script.pushCommands(new Object[] {new String[] {SCORE_SLOT, "mem[12]"}, new String[] {ASSIGN, "mem[12]=300"}}, false);
		EmulatorRunner.waitFor(() -> storedScore() == 300, 3000);
		script.pushCommands(new String[] {ASSIGN, "mem[12]=7"}, false);
		EmulatorRunner.waitFor(() -> script.flags[12] == 7, 3000);
		// Lowering mem[12] to 7 leaves the stored 300, so the stored score only rises.
		assertEquals(300, storedScore());
		openExchange();
		assertEquals(300, ((Integer) field(PointExchange.class, null, "score")).intValue());
		press(-7);
		press(-7);
		EmulatorRunner.waitFor(() -> menuState() == 0, 3000);
	}

	Object queued() {
		// Only the key of the first queued command is returned, or null when the queue is empty.
		Object[] head = (Object[]) ((CommandQueue) field(ScriptRunner.class, script, "commandQueue")).peek();
		return head == null ? null : head[0];
	}

	String shown() {
		MessageBox box = (MessageBox) field(ScriptRunner.class, script, "messageBox");
		return box.active ? box.text : null;
	}

	@Test
	public void purchaseRefusedUnlessTheStandInSaysPaid() throws Exception {
		// row 2 (sound on): the keys that close the messages also reach the menu
		while (((Integer) field(NewsScreen.class, null, "selectedIndex")).intValue() != 2) {
			press(Canvas.DOWN);
		}
		NewsScreen news = Midlet.game.newsScreen;
		script.pushCommands(new Object[] {new String[] {INTRO, "1", "1"}, new String[] {BUY, "1", "0"}}, false);
		EmulatorRunner.waitFor(() -> Midlet.getProperty("SMS-Intro1").equals(shown()), 3000);
		press(Canvas.FIRE);
		// With paid false, the purchase result is 0, the failure message shows, and "reset" heads
		// the queue.
		EmulatorRunner.waitFor(() -> "reset".equals(queued()), 3000);
		assertEquals(0, script.lastResult);
		assertEquals(Midlet.getProperty("SMS-Faile"), shown());
		assertEquals(0, GameConfig.smsPaid[1]);
		press(Canvas.FIRE);
		// The last FIRE leads back to a new NewsScreen with an empty queue. It can take up to 10
		// s.
		EmulatorRunner.waitFor(() -> Midlet.game.newsScreen != news && queued() == null && menuState() == 0, 10000);

		QQSMS.paid = true;
		try {
			script.lastResult = -1;
			script.pushCommands(new String[] {BUY, "1", "0"}, false);
			EmulatorRunner.waitFor(() -> script.lastResult == 1, 3000);
			assertEquals(1, GameConfig.smsPaid[1]);
			// Byte 1 of record 1 in "sms" is the paid mark for item 1.
			assertEquals(1, RecordStore.openRecordStore("sms", false).getRecord(1)[1]);
			script.pushCommands(new String[] {BUY, "1", "0"}, false);
			// Buying the same item again gives result 3 instead of 1.
			EmulatorRunner.waitFor(() -> script.lastResult == 3, 3000);
		} finally {
			QQSMS.paid = false;
		}
	}
}
