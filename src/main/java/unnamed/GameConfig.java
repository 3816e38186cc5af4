package unnamed;

import Engine.Midlet;

import com.qq.sms.QQSMS;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Game settings and shared helpers: the values read from /set.PF, the one resource stream the
 * loaders read, number and command-list parsing, text and panel drawing, colours, random numbers,
 * logging and the paid SMS flags.
 *
 * Command lists in data are text: commands separated by '/', arguments by ','; separators inside
 * [ ] do not split, so "if,item[3,1]>0" stays one argument. An argument wholly inside one pair of
 * [ ] is a command list given as one argument: its brackets are dropped and its separators kept,
 * so "[say,-1,a/say,-1,b]" gives "say,-1,a/say,-1,b". Scene triggers are entries separated
 * by ';', each "x1,y1[,x2,y2...]:command list".
 */
public final class GameConfig {
	/* read from /set.PF by DataLoader */
	public static int mapWidth;
	public static int mapHeight;
	public static int tileSize = 16;
	public static int tileHeight;
	public static byte spawnX;
	public static byte spawnY;
	public static byte[] byteArrayA = new byte[32];
	public static byte[] byteArrayB = new byte[32];
	public static int valueA;
	public static int valueB;
	public static int valueC;
	public static int valueP;
	public static int valueH;
	public static int[] valueArray = new int[2];
	public static short[][] gridShort = new short[1][1];
	/* event[N] flags of the conditions; scenes set them too */
	public static byte[] flagBytes = new byte[64];

	/* the stream opened by loadFile */
	public static DataInputStream reader;

	public static boolean fastMode = false;

	/* message box layout */
	public static final int defaultTime = 40;
	public static final int defaultRows = 56;
	public static final int defaultCols = 3;
	public static final int defaultX = 2;
	public static final int defaultY = 2;
	public static final int noWidthLimit = -1;
	/* text x and y in a framed box, then the portrait's x and y from the box corner */
	public static final int[] offsets = {8, 0, 10, 0, 4, -52};
	public static boolean boldText;
	public static byte textStyle;

	/* colours: dark text that reads on the news strip (white); mid-tone panels and frames on which
	 * both it and white text (a news item with a picture, the text panel's soft keys) read */
	public static int textColor = 0x000000;
	public static int highlightColor = 0xFFFF00;
	public static int panelColor = 0x5878B8;
	public static final int textFrame = 0x5878A8;
	public static final int menuFrame = 0x6080C0;
	public static final int[] palette = {0xFFFFFF, 0xFF4040, 0x40FF40, 0x4080FF, 0xFFFF00, 0xFF80FF, 0x40FFFF, 0xFF8000, 0x808080, 0x000000};
	public static int[] fadeColor = new int[3];
	/* the level a colour fade ended on; a non-zero level keeps the map's overlay shown */
	public static int fadeLevel;

	/* top-left corner of the main menu's row strip */
	public static final int menuX = 70;
	public static final int menuY = 230;

	/* system sheets loaded by the script's "init" */
	public static final int loadingCount = 4;
	public static ResourceSlot loadingSheet;
	public static final int iconCount = 4;
	public static ResourceSlot iconSheet;
	public static ResourceSlot[] frames;
	public static Image boxImage;
	public static Image arrowImage;

	/* the unit whose money, items and stats a save record carries */
	public static Unit player;

	/* SMS purchases: paid flags by id, and the address and text of the purchase being sent */
	public static boolean smsEnabled = true;
	public static int[] smsPaid = new int[10];
	public static String smsToken;
	public static String smsKey;

	private static Random random = new Random();

	public static void log(String text) {
		System.out.println(text);
	}

	/** Opens a resource into reader; a name without a leading '/' is taken from this package. */
	public static void loadFile(String name) {
		reader = new DataInputStream(GameConfig.class.getResourceAsStream(name));
	}

	/** Opens the resource prefix + n into reader, as "scene" 2 opens the scene file scene2. */
	public static void loadFile(String prefix, int n) {
		loadFile(prefix + n);
	}

	/** A count byte, then that many (index, value) byte pairs for flagBytes. */
	public static void readFlags(DataInputStream in) throws IOException {
		int count = in.readByte();
		for (int i = 0; i < count; i++) {
			flagBytes[in.readByte()] = in.readByte();
		}
	}

	public static String readString(DataInputStream in) throws IOException {
		return in.readUTF();
	}

	/** A command list stored as one string; null when empty. */
	public static Object[] readObjects(DataInputStream in) throws IOException {
		return splitArray(in.readUTF(), '/', ',');
	}

	public static CommandQueue readCommands(DataInputStream in) throws IOException {
		Object[] list = readObjects(in);
		return list == null ? null : new CommandQueue(list);
	}

	/** Adds a ScriptTrigger to triggers for each "x1,y1[,x2,y2...]:command list" entry of text. */
	public static void fillVector(String text, Vector triggers) {
		String[] entries = split(text, ';');
		for (int i = 0; i < entries.length; i++) {
			int colon = entries[i].indexOf(':');
			String[] tiles = split(entries[i].substring(0, colon), ',');
			Object[] keys = new Object[tiles.length / 2];
			for (int k = 0; k < keys.length; k++) {
				keys[k] = new short[] {(short) parseInt(tiles[k * 2]), (short) parseInt(tiles[k * 2 + 1])};
			}
			triggers.addElement(new ScriptTrigger(keys, splitArray(entries[i].substring(colon + 1), '/', ',')));
		}
	}

	/** Splits a command list into String[] commands; null when text is empty. */
	public static Object[] splitArray(String text, char commandSeparator, char argumentSeparator) {
		String[] parts = split(text, commandSeparator);
		if (parts.length == 0) {
			return null;
		}
		Object[] list = new Object[parts.length];
		for (int i = 0; i < parts.length; i++) {
			String[] arguments = split(parts[i], argumentSeparator);
			for (int k = 0; k < arguments.length; k++) {
				arguments[k] = unwrap(arguments[k]);
			}
			list[i] = arguments;
		}
		return list;
	}

	/* the argument without its outer [ ] when the '[' it starts with closes at its end */
	private static String unwrap(String argument) {
		int depth = 0;
		for (int i = 0; i < argument.length(); i++) {
			depth += argument.charAt(i) == '[' ? 1 : argument.charAt(i) == ']' ? -1 : 0;
			if (depth == 0) {
				return i > 0 && i == argument.length() - 1 ? argument.substring(1, i) : argument;
			}
		}
		return argument;
	}

	/* splits at each separator outside [ ]; an empty text gives no parts */
	private static String[] split(String text, char separator) {
		Vector parts = new Vector();
		int depth = 0;
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '[') {
				depth++;
			} else if (c == ']') {
				depth--;
			} else if (c == separator && depth == 0) {
				parts.addElement(text.substring(start, i));
				start = i + 1;
			}
		}
		if (text.length() > 0) {
			parts.addElement(text.substring(start));
		}
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/** A number, or "mem[N]" for the script's flag N. */
	public static int parseInt(String text) {
		text = text.trim();
		if (text.startsWith("mem[")) {
			return ((GameHost) Midlet.game).script.flags[parseInt(text.substring(4, text.indexOf(']')))];
		}
		return Integer.parseInt(text);
	}

	/** The number written at pos, with an optional leading '-'; "" when there is none. */
	public static String readToken(String text, int pos) {
		int end = pos;
		while (end < text.length() && (Character.isDigit(text.charAt(end)) || (end == pos && text.charAt(end) == '-'))) {
			end++;
		}
		return text.substring(pos, end);
	}

	public static StringBuffer toBuffer(String text) {
		return new StringBuffer(text);
	}

	/** 0..n-1 */
	public static int random(int n) {
		return random.nextInt(n);
	}

	public static int sign(int value) {
		return value > 0 ? 1 : value < 0 ? -1 : 0;
	}

	public static int stringWidth(String text) {
		int width = 0;
		for (int i = 0; text != null && i < text.length(); i++) {
			width += GameScreen.charWidth(text.charAt(i));
		}
		return width;
	}

	/** Draws one character (twice, one pixel apart, for bold text) and returns its advance. */
	public static int drawChar(Graphics g, char c, int x, int y) {
		GameScreen.drawChar(g, c, x, y, Graphics.TOP | Graphics.LEFT);
		if (boldText) {
			GameScreen.drawChar(g, c, x + 1, y, Graphics.TOP | Graphics.LEFT);
		}
		return GameScreen.charWidth(c);
	}

	public static void drawText(Graphics g, String text, int x, int y) {
		for (int i = 0; text != null && i < text.length(); i++) {
			x += drawChar(g, text.charAt(i), x, y);
		}
	}

	/** A filled panel with a light border; styles 2 and 3 add an inner border. */
	public static void drawPanel(Graphics g, int x, int y, int w, int h, int colour, byte style) {
		g.setColor(colour);
		g.fillRect(x, y, w, h);
		g.setColor(0xC0C0C0);
		g.drawRect(x, y, w - 1, h - 1);
		if (style >= 2) {
			g.drawRect(x + 2, y + 2, w - 5, h - 5);
		}
	}

	/** The yes/no dialog's panels, as the in-game menu draws them, on a black screen. */
	public static void drawBackground(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		drawPanel(g, 32, 50, 176, 17, menuFrame, (byte) 1);
		drawPanel(g, 32, 67, 176, 174, panelColor, (byte) 2);
		drawPanel(g, 32, 241, 176, 17, menuFrame, (byte) 1);
		drawPanel(g, 34, 184, 172, 54, textFrame, (byte) 3);
	}

	/** Draws {sheet, frame, x, y} rows: frame of /system/(sheet+1).png at x, y from the panel corner (32, 50). */
	public static void drawEntries(Graphics g, short[][] entries) {
		for (int i = 0; i < entries.length; i++) {
			ResourceSlot sheet = ImageCache.load("system_" + (entries[i][0] + 1));
			if (sheet != null) {
				sheet.drawFrame(g, entries[i][1], 32 + entries[i][2], 50 + entries[i][3]);
			}
		}
	}

	/**
	 * Tile wipe: a grid of rows x cols cells, each filled in colour from its centre in proportion
	 * to step / steps (emptied instead when closing is false). True once step reaches steps.
	 */
	public static boolean drawAnimation(Graphics g, int width, int height, int rows, int cols, int colour, int step, int steps, boolean closing) {
		int cellWidth = (width + cols - 1) / cols;
		int cellHeight = (height + rows - 1) / rows;
		int part = closing ? step : steps - step;
		g.setColor(colour);
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				int w = cellWidth * part / steps;
				int h = cellHeight * part / steps;
				g.fillRect(c * cellWidth + (cellWidth - w) / 2, r * cellHeight + (cellHeight - h) / 2, w, h);
			}
		}
		return step >= steps;
	}

	/** Ends the sound dialog; with again the active scene is entered again, back to its first page. */
	public static void switchTo(boolean again, GameCanvas display, int choice) {
		if (again) {
			ScriptRunner script = ((GameHost) display).script;
			script.switchScene(script.activeSceneId);
		}
	}

	public static void setPlayer(Unit unit) {
		player = unit;
	}

	/** A billing code is "address#text": the purchase SMS is text sent to address. */
	public static void setSmsKey(String code) {
		smsToken = code.substring(0, code.indexOf('#'));
		smsKey = code.substring(code.indexOf('#') + 1);
	}

	/** Sends a purchase SMS; true when it was sent (paid). */
	public static boolean verifySms(String address, String text) {
		return QQSMS.send(address, text);
	}

	/** Sends the score upload message to the service number; true when it was sent. */
	public static boolean verify(String message, String address) {
		return QQSMS.send(address, message);
	}

	/** Closes a record store; one that is null or cannot be closed is left as it is. */
	public static void closeStore(RecordStore store) {
		try {
			store.closeRecordStore();
		} catch (Exception error) {
		}
	}

	/** Writes (true) or reads (false) the paid SMS flags, record 1 of the "sms" store. */
	public static void saveSms(boolean save) {
		try {
			RecordStore store = RecordStore.openRecordStore("sms", true);
			byte[] data = new byte[smsPaid.length];
			if (save) {
				for (int i = 0; i < data.length; i++) {
					data[i] = (byte) smsPaid[i];
				}
				if (store.getNumRecords() == 0) {
					store.addRecord(data, 0, data.length);
				} else {
					store.setRecord(1, data, 0, data.length);
				}
			} else if (store.getNumRecords() > 0) {
				data = store.getRecord(1);
				for (int i = 0; i < data.length && i < smsPaid.length; i++) {
					smsPaid[i] = data[i];
				}
			}
			store.closeRecordStore();
		} catch (Exception error) {
			GameCanvas.logError(error);
		}
	}
}
