/*
 * Public fields only, with no logic apart from finished(); the owning script writes them directly
 * and tests finished() to see whether the box is still up.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The state of ScriptRunner's message box: text, speaker, choices, layout and reveal progress.
 * ScriptRunner sets, updates and paints it.
 */
public final class MessageBox {
	public ScriptRunner script;
	public boolean active;
	public boolean silent;
	public boolean hasSpeaker;
	public String speaker;
	public String text;
	public String choices;
	public boolean centered;
	public int lineCount;
	public int scrollOffset;
	public int duration;
	public boolean scrolling;
	public int elapsed;
	public int revealed;
	public int charCount;
	public Image cursorImage;
	public boolean waiting;
	public int boxWidth;
	public int boxHeight;
	public int boxX;
	public int boxY;
	public boolean noFrame;
	public byte linesPerBox;
	public int rowsHint;
	public int xHint;
	public int yHint;
	public int widthLimit;
	public int[] pos = new int[2];
	public int choiceRows;
	public int selectedRow;
	public int maxChoiceLen;
	public int tick;
	public Image portrait;
	public int blinkTicks;
	public int cursorPhase;

	/**
	 * Only the script reference is set here; every other field keeps its default (false, 0 or
	 * null) except pos, a two-element array.
	 */
	public MessageBox(ScriptRunner script) {
		this.script = script;
	}

	/**
	 * A box that was never activated also counts as finished.
	 */
	public final boolean finished() {
		return !this.active;
	}
}
