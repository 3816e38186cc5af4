package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Text wrapped into the lines of a box, 18 px per row, scrolled a row at a time with up and down.
 */
public final class TextPanel {
	private Vector lines;
	private int scroll;
	private int x;
	private int y;
	private int width;
	private int height;
	private int colour;
	private int anchor;

	/**
	 * Breaks the text into lines that fit w: at the last space when the line has one, else before
	 * the character that does not fit. The escape "\n" (a backslash then n) starts a new line.
	 */
	public final void show(String text, int x, int y, int w, int h, int colour, int anchor) {
		this.x = x;
		this.y = y;
		this.width = w;
		this.height = h;
		this.colour = colour;
		this.anchor = anchor;
		this.lines = new Vector();
		this.scroll = 0;

		StringBuffer line = new StringBuffer();
		int lineWidth = 0;
		// Length of the line up to and including its last space, or -1.
		int breakAt = -1;
		for (int i = 0; i < text.length(); ++i) {
			char ch = text.charAt(i);
			if (ch == '\\' && i + 1 < text.length() && text.charAt(i + 1) == 'n') {
				this.lines.addElement(line.toString());
				line.setLength(0);
				lineWidth = 0;
				breakAt = -1;
				++i;
				continue;
			}

			int charWidth = GameScreen.charWidth(ch);
			if (lineWidth + charWidth > w && line.length() > 0) {
				if (breakAt > 0 && ch != ' ') {
					// The unfinished word moves down to the next line.
					String word = line.toString().substring(breakAt);
					this.lines.addElement(line.toString().substring(0, breakAt));
					line.setLength(0);
					line.append(word);
					lineWidth = GameConfig.stringWidth(word);
				} else {
					this.lines.addElement(line.toString());
					line.setLength(0);
					lineWidth = 0;
				}

				breakAt = -1;
				// A space at a break is dropped.
				if (ch == ' ') {
					continue;
				}
			}

			line.append(ch);
			lineWidth += charWidth;
			if (ch == ' ') {
				breakAt = line.length();
			}
		}

		if (line.length() > 0) {
			this.lines.addElement(line.toString());
		}
	}

	/* draws the visible rows clipped to the box, then restores the full-screen clip */
	public final void paint(Graphics g) {
		g.setClip(this.x, this.y, this.width, this.height);
		g.setColor(this.colour);
		int rows = this.height / 18;
		for (int r = 0; r < rows && this.scroll + r < this.lines.size(); ++r) {
			String line = (String) this.lines.elementAt(this.scroll + r);
			int left = this.x;
			for (int i = 0; i < line.length(); ++i) {
				char ch = line.charAt(i);
				GameScreen.drawChar(g, ch, left, this.y + r * 18, this.anchor);
				left += GameScreen.charWidth(ch);
			}
		}

		g.setClip(0, 0, 240, 320);
	}

	/* UP (1) scrolls one row up and DOWN (6) one row down, within the text */
	public final void handleKey(int gameAction) {
		if (gameAction == 1 && this.scroll > 0) {
			--this.scroll;
		}

		if (gameAction == 6 && this.scroll < this.lines.size() - this.height / 18) {
			++this.scroll;
		}
	}
}
