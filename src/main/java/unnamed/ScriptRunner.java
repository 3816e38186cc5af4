/*
 * Runs a queue-driven game script on top of a set of sub-screens. Commands are string arrays;
 * `pushCommands` queues them and `update` pops them each tick, looks up the name's hash in
 * `commands` and hands the handler id to `executeCommand`. Handlers change the map, its units, the
 * message box, transitions, effects and the save record, and their boolean result decides whether
 * more commands run in the same tick. `busyCount`, `pauseTicks`, `waiting` and `waitingChoice`
 * hold the queue back while something blocking is shown. `update`, `paint` and the key handlers
 * forward to the scene picked by `switchScene`, then draw transitions, the revealing message box,
 * the choice menu and the text panel over it.
 */
package unnamed;

import Engine.Midlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class ScriptRunner extends GameScreen {
	/**
	 * Frame counter for the loading animation in `shouldPaint`; it wraps back to 0 once it passes
	 * 127.
	 */
	private int loadFrame = 0;

	/**
	 * Set by command 77 from the number inside "mem[...]" and stored in, and restored from, the
	 * save record.
	 */
	public static int scoreSlot = 99;

	/**
	 * Text set by command 78; it is written last in the save record and read back by `loadGame`.
	 */
	public String savedText = "";

	/**
	 * Set by `startLoading` just before the `DataLoader` thread is started.
	 */
	public static boolean pendingStart = false;

	/* hash of the command name -> handler id used by executeCommand */
	private static final int[][] commands = {
		{113643, 0},
		{-1361218025, 1},
		{3237038, 2},
		{109860356, 3},
		{-1059891784, 4},
		{-1363789801, 5},
		{3194945, 6},
		{-677615004, 7},
		{1082600804, 10},
		{3242771, 11},
		{104079552, 12},
		{2121976803, 13},
		{107868, 14},
		{1057679383, 15},
		{-1922130905, 16},
		{1914661512, 17},
		{-747849531, 18},
		{1067838696, 19},
		{1955342377, 20},
		{951543133, 21},
		{1352940914, 22},
		{1081340913, 23},
		{1985579330, 24},
		{-1800520736, 25},
		{1865269317, 26},
		{861990307, 27},
		{1298716207, 28},
		{109757585, 29},
		{3237136, 30},
		{109757182, 31},
		{109254796, 32},
		{-1306084975, 33},
		{3522941, 34},
		{3327206, 35},
		{108404047, 36},
		{3529462, 37},
		{103655853, 38},
		{96757808, 39},
		{-1859183013, 40},
		{1648456269, 41},
		{1986030133, 42},
		{-909705013, 43},
		{585718215, 44},
		{1419108417, 45},
		{111187026, 46},
		{112201342, 47},
		{-679366008, 48},
		{-679560777, 49},
		{-679560776, 50},
		{-1378228891, 51},
		{-1313396661, 52},
		{97755795, 53},
		{1428457786, 54},
		{1344365487, 55},
		{1979927289, 56},
		{95467907, 57},
		{-840570887, 58},
		{3322014, 59},
		{336650525, 60},
		{2067300262, 61},
		{-603792937, 62},
		{-323968908, 63},
		{-934610812, 64},
		{1602992968, 65},
		{-1411191482, 66},
		{109356383, 67},
		{116519, 68},
		{1972590532, 69},
		{-120288704, 70},
		{550689101, 71},
		{3344108, 72},
		{1236617178, 73},
		{1910066442, 74},
		{106991005, 75},
		{1985623669, 76},
		{1431111278, 77},
		{2067212581, 78},
		{949392214, 79},
		{-868130630, 80},
	};

	/**
	 * Slots filled by commands 5 and 15 (a split array or a CommandQueue) and read back by index
	 * elsewhere; indices must stay below 32.
	 */
	public Object[] variables = new Object[32];
	/**
	 * The single pending-command queue. `skipConditional` scans forward from a popped "if" to its
	 * "end", and `pushCommands` restores pending commands after new ones, so `pop` must return
	 * commands in the order they were pushed.
	 */
	private CommandQueue commandQueue = new CommandQueue(5);

	/**
	 * Script flag values, one int each. The save record stores them with a length prefix, and
	 * `loadGame` and command 79 reallocate the array to a new length.
	 */
	public int[] flags = new int[100];
	/**
	 * Becomes true once `update` has dispatched a command and stays true; after that, an empty
	 * queue plus a finished message box clears the box's waiting state.
	 */
	private boolean stepping;

	/**
	 * Only read by the busy-indicator condition in `switchScene`.
	 */
	private int requestedSceneId = -1;
	/**
	 * Index into `scenes` of the shown screen, or -1 before any switch.
	 */
	public int activeSceneId = -1;
	/**
	 * Set by command 47. While true, `update` picks random shake offsets and `paint` shifts
	 * everything but scene 1 by them.
	 */
	private boolean shaking = false;

	/**
	 * True only while `switchScene` runs; `update`, `paint` and the key handlers skip the active
	 * scene meanwhile.
	 */
	private boolean switching = false;
	/**
	 * The first "scene" or "tomaze" command pushed gets no "effect" command queued before it;
	 * later ones do.
	 */
	private boolean firstScene = true;

	private MessageBox messageBox;
	private Transition transition;
	public ScreenEffects effectLayer;

	/**
	 * Evaluates the condition strings of "if" commands and the assignments of command 68.
	 */
	private ExpressionEvaluator conditionEvaluator;

	/**
	 * Filled in `init`, where the insertion order fixes the ids `switchScene` takes: 0 news, 1
	 * menu canvas, 2 menu scene, 3 map, 4 options, 5 menu page, 6 extra screen.
	 */
	private Vector scenes;
	private GameScreen activeScene = null;

	private static Image leftButtonImage;
	private static Image rightButtonImage;

	/**
	 * Set by `triggerSprite` to refuse a second trigger; cleared each time `update` finds queued
	 * commands.
	 */
	public boolean inputLocked;

	/**
	 * Recomputed from `busyCount` at the start of every `update` and set again by `showMessageAt`.
	 */
	private boolean dirty;
	/**
	 * Set by command 48. `update` then runs no commands until the message box is not silent or has
	 * finished.
	 */
	private boolean waiting = false;
	/**
	 * Set by command 63 together with `choiceResult`, the object id being waited for; `update`
	 * stops running commands until that unit is gone or dead.
	 */
	private boolean waitingChoice = false;
	private int choiceResult = 0;

	/**
	 * Count of blocking activities: open non-silent message boxes, the text panel, camera scrolls
	 * and transitions. `update` runs no commands while it is above zero.
	 */
	public int busyCount;
	/**
	 * Tick countdown set by command 57; commands run only once it reaches zero.
	 */
	public int pauseTicks;
	/**
	 * While above zero, map objects are disabled. Message boxes, command 63 and transitions add to
	 * it and remove their share when they end.
	 */
	public int activeCount;
	/**
	 * Remembers whether the objects are currently disabled, so `setObjectsEnabled` is called only
	 * when `activeCount` crosses zero.
	 */
	private boolean hidingMap;

	/**
	 * Full "/ani/<name>.act" path of the player animation, set by command 28 and kept in the save
	 * record.
	 */
	private String currentAnim;
	/**
	 * Speed byte given to every new player unit; stored in and restored from the save record.
	 */
	private byte playerSpeed = 2;
	/**
	 * Result slot for scripts. It gets the chosen row of a choice box, 1 or 0 from save, load and
	 * SMS commands, 3 for an SMS id already paid, and 0 or 1 when the text panel is closed.
	 */
	public int lastResult;

	/**
	 * One-element list reused by `pushCommands` to wrap a lone command so it can be handled like a
	 * list of commands.
	 */
	private Object[] argBuffer = new Object[1];
	/**
	 * Offsets of up to the range of `GameConfig.random(4)`, recomputed every tick while `shaking`
	 * is set.
	 */
	private int shakeX = 0;
	private int shakeY = 0;

	/**
	 * Non-null while command 75's panel is open. It then receives all key input, is painted over
	 * everything else, and holds one `busyCount` until it is closed.
	 */
	private TextPanel textPanel;

	public final void reset() {

	}

	/**
	 * Builds the helpers and the seven sub-screens, gives each the shared display, and queues
	 * "init" as the script's first command. The busy indicator is on while this runs.
	 */
	public final void init() {
		try {
			System.gc();
			Thread.yield();
			display.setBusy(true);

			this.conditionEvaluator = new ExpressionEvaluator(this.display);
			this.transition = new Transition(this.display);
			this.effectLayer = new ScreenEffects(this.display);
			this.messageBox = new MessageBox(this);
			this.scenes = new Vector();

			((GameHost) this.display).menuCanvas = new MenuCanvas();
			((GameHost) this.display).menuScene = new LogoPage();
			((GameHost) this.display).mapScreen = new MapScreen();
			((GameHost) this.display).newsScreen = new NewsScreen();
			((GameHost) this.display).optionScene = new MenuPage();
			((GameHost) this.display).menuPage = new MenuPage();
			((GameHost) this.display).extraScreen = new LogoPage();

			((GameHost) this.display).menuCanvas.display = this.display;
			((GameHost) this.display).menuScene.display = this.display;
			((GameHost) this.display).mapScreen.display = this.display;
			((GameHost) this.display).newsScreen.display = this.display;
			((GameHost) this.display).optionScene.display = this.display;
			((GameHost) this.display).menuPage.display = this.display;
			((GameHost) this.display).extraScreen.display = this.display;
			// The order of these `addElement` calls defines the scene ids used by `switchScene`
			// and by commands 3, 7, 30 and 31.
			this.scenes.addElement(((GameHost) this.display).newsScreen);

			this.scenes.addElement(((GameHost) this.display).menuCanvas);
			this.scenes.addElement(((GameHost) this.display).menuScene);
			this.scenes.addElement(((GameHost) this.display).mapScreen);
			this.scenes.addElement(((GameHost) this.display).optionScene);

			this.scenes.addElement(((GameHost) this.display).menuPage);
			this.scenes.addElement(((GameHost) this.display).extraScreen);
			this.activeScene = null;
			// Any leftover commands are dropped, so "init" is the only queued command when
			// `update` first runs the queue.
			this.commandQueue.clear();
			this.commandQueue.push(new String[]{"init"});

			// The two corner button images are drawn in `paint` whenever the map screen is active.
			leftButtonImage = Image.createImage("/system/20.png");
			rightButtonImage = Image.createImage("/system/21.png");
			display.setBusy(false);
		} catch (Exception error) {
			GameCanvas.logError(error);
		}
	}

	/**
	 * Stops sound playback before the MIDlet exits.
	 */
	public final void quit() {
		display.soundPlayer.stop();
		Midlet.exit();
	}

	public static void startLoading() {
		pendingStart = true;
		new DataLoader().start();
	}

	/**
	 * Queues either one command (a String[]) or a list of commands (an Object[] whose elements are
	 * String[]). Returns false and queues nothing for null or empty input. With `preserveQueue`
	 * the new commands run before the ones already pending; without it they run after them.
	 */
	public final boolean pushCommands(Object[] commands, boolean preserveQueue) {
		if (commands == null || commands.length < 1) {
			return false;
		}

		// A String[] is also an Object[], so a lone command is wrapped in `argBuffer`. For example
		// {"say","-1","hi"} becomes a one-element list instead of three separate strings.
		if (commands instanceof String[]) {
			argBuffer[0] = commands;
			commands = argBuffer;
		}

		Object[] backup = null;
		// Pending commands are popped into `backup`, the new ones are pushed, then `backup` is
		// pushed back in its original order. With [a,b] pending and [x] given, the queue ends as
		// [x,a,b].
		if (preserveQueue && this.commandQueue.commands.size > 0) {
			backup = new Object[this.commandQueue.commands.size];

			for (int i = 0; i < backup.length; i++) {
				backup[i] = this.commandQueue.pop();
			}
		}

		for (int i = 0; i < commands.length; i++) {
			String[] cmd = (String[]) commands[i];

			// Every scene-changing command except the first gets an "effect" command queued
			// directly before it, with argument 6 in `fastMode` and 0 otherwise.
			if (cmd[0].equals("scene") || cmd[0].equals("tomaze")) {
				if (firstScene) {
					firstScene = false;
				} else if (GameConfig.fastMode) {
					this.commandQueue.push(new String[]{"effect", String.valueOf(6)});
				} else {
					this.commandQueue.push(new String[]{"effect", String.valueOf(0)});
				}
			}

			this.commandQueue.push(cmd);
		}

		if (backup != null) {
			CommandQueue queue = this.commandQueue;

			for (int i = 0; i < backup.length; i++) {
				queue.push(backup[i]);
			}
		}

		return true;
	}

	/* skips the block up to the matching "end" when an "if" condition fails */
	private boolean skipConditional(String[] cmd, boolean alreadyOpened) {
		// Returns true when `cmd` was control flow and is used up: a false "if" or an "end". A
		// true "if" returns false and its block runs. On a false condition, commands are popped
		// until the matching "end". `alreadyOpened` starts depth at 0 because the caller only
		// peeked the "if", so the scan pops that same "if" first and reaches depth 1.
		if (cmd[0].equals("if")) {
			int depth = 1;
			if (alreadyOpened) {
				depth = 0;
			}

			if (!this.conditionEvaluator.evaluate(cmd[1])) {
				String[] next;
				while ((next = (String[]) this.commandQueue.pop()) != null) {
					if (next[0].equals("if")) {
						++depth;
					}

					if (next[0].equals("end")) {
						--depth;
					}

					// Nested blocks are counted, so the matching "end" is consumed and the command
					// after it stays queued. Example: with [say, if, say, end, end, x] queued,
					// depth runs 1→2→1→0 and stops before x.
					if (depth == 0) {
						break;
					}
				}

				return true;
			}
		}

		if (cmd[0].equals("end")) {
			return true;
		}

		return false;
	}

	/**
	 * Loads a map from GameConfig.reader, and the reads below must stay in the stream's
	 * order. The player position is in tiles and is turned into pixels (playerX 5 with tileSize 16
	 * gives 80). The tile left before it is stored as given.
	 */
	private void setScene(int sceneIndex, int playerX, int playerY, int playerPrevX, int playerPrevY, int facing) {
		try {
			// `busyCount` is raised for the whole load so `update` runs no commands until the
			// scene's own commands are queued.
			this.display.setBusy(true);
			++this.busyCount;
			GameConfig.loadFile("scene", sceneIndex);
			MapScreen map = ((GameHost) this.display).mapScreen;
			// Kept in a local because GameConfig.reader is set to null right after map.load, while the
			// reads after it still need the stream.
			DataInputStream stream = GameConfig.reader;

			try {
				((GameHost) map.display).script.effectLayer.removeEffect(-1);
				if (map.objects != null) {
					map.objects.removeAllElements();
				}

				if (map.animations != null) {
					map.animations.clear();
				}

				if (map.triggers != null) {
					map.triggers.removeAllElements();
					map.triggers = null;
					map.sceneCommands = null;
				}

				map.upperTiles = null;
				map.overlayTiles = null;
				map.tiles = null;
				System.gc();
				map.sceneIndex = sceneIndex;
				// Stream layout: tile-set picture id, map data file id, flags, a boolean, trigger
				// data, scene commands, then the unit count and one record per unit.
				int pictureId = stream.readUnsignedShort();
				map.tileSetName = new StringBuffer().append("mappic_").append(pictureId).toString();
				GameConfig.loadFile("/mapdata", stream.readUnsignedShort());
				map.load(GameConfig.reader);
				GameConfig.reader = null;
				GameConfig.readFlags(stream);
				// The boolean is read only to move the stream past it.
				stream.readBoolean();
				if (map.triggers != null) {
					map.triggers.removeAllElements();
					map.triggers = null;
				}

				map.triggers = new Vector();
				Vector triggers = map.triggers;
				String triggerData = GameConfig.readString(stream);
				GameConfig.fillVector(triggerData, triggers);
				map.sceneCommands = GameConfig.readObjects(stream);
				int count = stream.readInt();
				map.unitTiles = null;
				// Two shorts per unit, x at 2i and y at 2i+1: three units give six entries. The
				// array stays null when there are none. `saveGame` compares the player's tile
				// against these.
				if (count > 0) {
					map.unitTiles = new short[count << 1];
				}

				for (int i = 0; i < count; ++i) {
					byte id = stream.readByte();
					String name = GameConfig.readString(stream);
					short x = stream.readShort();
					map.unitTiles[i << 1] = x;
					short y = stream.readShort();
					map.unitTiles[(i << 1) + 1] = y;
					byte arg1 = stream.readByte();
					byte arg2 = stream.readByte();
					byte arg3 = stream.readByte();
					byte arg4 = stream.readByte();
					String anim = new StringBuffer().append("/ani/").append(GameConfig.readString(stream)).append(".act").toString();
					Mover mover = ImageCache.findMover(GameConfig.readString(stream));
					CommandQueue script = GameConfig.readCommands(stream);
					byte arg5 = stream.readByte();
					Object[] data = GameConfig.readObjects(stream);
					Unit unit;
					(unit = new Unit(id, name, x, y, arg1, arg2, arg3, arg4, anim, mover, script, arg5, data)).setOrigin(map.width, map.height, map.upperTiles);
					map.objects.addElement(unit);
				}

				((GameHost) map.display).player.pixelX = playerX * GameConfig.tileSize;
				((GameHost) map.display).player.pixelY = playerY * GameConfig.tileSize;
				((GameHost) map.display).player.facing = (byte) facing;
				Unit player = ((GameHost) map.display).player;
				player.setOrigin(map.width, map.height, map.upperTiles);
				player.prevX = (short) playerPrevX;
				player.prevY = (short) playerPrevY;

				map.objects.addElement(((GameHost) map.display).player);
				map.focus = ((GameHost) map.display).player;
				map.centerOnFocus();

				for (int i = 0; i < map.objects.size(); ++i) {
					((Unit) map.objects.elementAt(i)).release();
				}

				ImageCache.register(map.tileSetName, GameConfig.tileSize, GameConfig.tileSize);
				map.tileSet = ImageCache.load(map.tileSetName);
				ImageCache.release(map.tileSetName);
				map.needsRedraw = true;
			} catch (Exception error) {
				GameConfig.log(
					new StringBuffer().append("loadScene:").append(error).toString()
				);
			}

			if (((GameHost) display).mapScreen.sceneCommands != null) {
				// Scene commands are queued with preserveQueue so the commands already pending are
				// kept.
				this.pushCommands(((GameHost) display).mapScreen.sceneCommands, true);
			}

			// Balances the increment made at the start of the load.
			--this.busyCount;
			GameConfig.reader = null;
			// Drops key state recorded during the load so it does not act on the new scene.
			KeyInput.clear();
			System.gc();
			Thread.yield();
			this.display.setBusy(false);
		} catch (Exception error) {
			GameConfig.log(
				new StringBuffer().append("cmdSetScene:").append(error).toString()
			);
		}
	}

	public final void switchScene(int sceneId) {
		// `switching` hides the active scene from `update`, `paint` and the key handlers until the
		// `finally` block clears it, even when the switch fails.
		this.switching = true;
		KeyInput.clear();

		try {
			this.requestedSceneId = sceneId;
			// Taken together, the busy indicator and the 10 ms sleep are used only when the
			// requested id is not 1, 2 or 3 and the current id is not 3 or 4. Leaving the map (id
			// 3) never shows it.
			if (this.requestedSceneId != 2 &&
				this.activeSceneId != 3 &&
				this.requestedSceneId != 3 &&
				this.activeSceneId != 4 &&
				this.requestedSceneId != 1 &&
				this.activeSceneId != 3
			) {
				this.display.setBusy(true);
				Thread.sleep(10L);
			}

			// The outgoing scene is reset before it is replaced and the new scene is initialised.
			if (this.activeSceneId != -1 && this.activeScene != null) {
				this.activeScene.reset();
			}

			this.activeSceneId = sceneId;
			this.activeScene = (GameScreen) this.scenes.elementAt(sceneId);
			if (this.activeScene != null) {
				this.activeScene.init();
			}
		} catch (Exception error) {
		} finally {
			this.switching = false;
			KeyInput.clear();
			this.display.setBusy(false);
		}
	}

	/**
	 * Argument layout: 1 id, 2 name, 3–4 tile x and y, 5–8 bytes, 9 animation name, 10 mover name,
	 * 11 `variables` slot holding a CommandQueue or -1, 12 byte, 13 `variables` slot holding a
	 * data array or -1. Returns true when the unit has no script, and also when any step throws,
	 * so the caller keeps running commands. It returns false when the unit got a script.
	 */
	private boolean addUnit(String[] cmd) {
		try {
			int id = GameConfig.parseInt(cmd[1]);
			String name = cmd[2];
			int x = GameConfig.parseInt(cmd[3]);
			int y = GameConfig.parseInt(cmd[4]);
			byte arg1 = (byte) GameConfig.parseInt(cmd[5]);
			byte arg2 = (byte) GameConfig.parseInt(cmd[6]);
			byte arg3 = (byte) GameConfig.parseInt(cmd[7]);
			byte arg4 = (byte) GameConfig.parseInt(cmd[8]);
			String anim = new StringBuffer().append("/ani/").append(cmd[9]).append(".act").toString();
			Mover mover = ImageCache.findMover(cmd[10]);
			CommandQueue script;
			if (GameConfig.parseInt(cmd[11]) != -1 && this.variables[GameConfig.parseInt(cmd[11])] != null) {
				script = (CommandQueue) this.variables[GameConfig.parseInt(cmd[11])];
			} else {
				script = null;
			}

			byte arg5 = (byte) GameConfig.parseInt(cmd[12]);
			Object[] data;
			if (GameConfig.parseInt(cmd[13]) != -1 && this.variables[GameConfig.parseInt(cmd[13])] != null) {
				data = (Object[]) this.variables[GameConfig.parseInt(cmd[13])];
			} else {
				data = null;
			}

			Unit unit;
			(unit = new Unit(id, name, x, y, arg1, arg2, arg3, arg4, anim, mover, script, arg5, data))
				.setOrigin(((GameHost) this.display).mapScreen.width, ((GameHost) this.display).mapScreen.height,
					((GameHost) this.display).mapScreen.upperTiles);

			MapScreen map;
			// The new unit is added only when `indexOf` does not already find it among the map
			// objects.
			if ((map = ((GameHost) this.display).mapScreen).objects.indexOf(unit) < 0) {
				map.objects.addElement(unit);
			}

			return script == null;
		} catch (Exception error) {
			return true;
		}
	}

	private void showMessage(int speakerId, String text, String choices, boolean centered) {
		// Shows a message with `GameConfig.defaultTime` as its display time.
		this.showMessageAt(speakerId, text, choices, centered, GameConfig.defaultTime);
	}

	/**
	 * When the box is already active, the call only sets `dirty` and the new text is not shown.
	 * The speaker label is used only for `speakerId` >= 0 with an existing object. `hasSpeaker` is
	 * false only for -2, and that also stops the frame from being drawn.
	 */
	private void showMessageAt(int speakerId, String text, String choices, boolean centered, int duration) {
		Unit speakerUnit;
		String speaker = (speakerUnit = ((GameHost) this.display).mapScreen.findObject(speakerId)) != null && speakerId >= 0 ? speakerUnit.label : null;
		MessageBox box = this.messageBox;
		if (!box.active) {
			// A non-silent box holds a `busyCount` until it closes, which stops the command queue.
			// Every box holds an `activeCount`, which disables the map objects. `update` releases
			// both on close.
			if (!box.silent) {
				++box.script.busyCount;
			}

			++box.script.activeCount;
			box.hasSpeaker = speakerId != -2;
			box.speaker = speaker;
			box.text = text;
			box.choices = choices;
			box.centered = centered;
			box.lineCount = 1;

			/* replaces each "$$<id>" with an item name (id > 0) or an object label */
			int pos = 0;
			StringBuffer buffer = GameConfig.toBuffer(box.text);
			while (true) {
				box.text = buffer.toString();
				if ((pos = box.text.indexOf("$$", pos)) == -1) {
					break;
				}

				String token;
				// The token is read right after "$$". A positive id gives that item's name, and 0
				// or a negative id gives the label of object -id. For example, "$$5" becomes item
				// 5's name.
				if ((token = GameConfig.readToken(box.text, pos + 2)).length() > 0) {
					buffer.delete(pos, pos + (token.length() + 2));
					int id;
					String name;
					if ((id = GameConfig.parseInt(token)) > 0) {
						name = ImageCache.getItemInfo(id).name;
					} else {
						name = ((GameHost) box.script.display).mapScreen.findObject(-id).label;
					}

					buffer.insert(pos, name);
				}
			}

			// A centered box counts only the first two-character "\n" escape, so `lineCount` is at
			// most 2. `scrollOffset` keeps the narrower second line's width as a positive number,
			// or else the first line's width negated. Widths 100 and 60 give 60; widths 50 and 80
			// give -50.
			if (box.centered) {
				int i;
				for (i = 0; i < box.text.length(); ++i) {
					if (box.text.charAt(i) == '\\' && box.text.charAt(i + 1) == 'n') {
						++box.lineCount;
						break;
					}
				}

				if (box.lineCount > 1) {
					int secondWidth = GameConfig.stringWidth(box.text.substring(i + 2, box.text.length()));
					box.scrollOffset = GameConfig.stringWidth(box.text.substring(0, i));
					box.scrollOffset = secondWidth < box.scrollOffset ? secondWidth : -box.scrollOffset;
				} else {
					box.scrollOffset = GameConfig.stringWidth(box.text);
				}
			}

			// A duration of zero falls back to the default time.
			box.duration = duration == 0 ? GameConfig.defaultTime : duration;
			box.scrolling = true;
			box.active = true;
			box.elapsed = 0;
			box.revealed = 0;
			box.charCount = box.text.length();
			if (box.choices != null) {
				try {
					// The choice cursor image is loaded only once per box. A failed load is
					// ignored.
					if (box.cursorImage == null) {
						box.cursorImage = Image.createImage("/system/5.png");
					}
				} catch (Exception error) {
				}
			}

			// The centered box fits the text plus 8 pixels and 18 pixels per line, centered on the
			// 240×320 screen. A 100-pixel single line gives a 108×26 box at (66, 147).
			if (box.centered) {
				box.waiting = false;
				box.boxWidth = GameConfig.stringWidth(box.text) + 8;
				box.boxHeight = 18 * box.lineCount + 8;
				box.boxX = (240 - box.boxWidth) / 2;
				box.boxY = (320 - box.boxHeight) / 2;
				box.charCount = box.text.length();
			} else {
				MessageBox target;
				int boxY;
				// A framed box spans the full width at the bottom and waits for a key. A frameless
				// box uses the hints from commands 49–51 when they are positive and the defaults
				// otherwise; 3 rows give a height of 64.
				if (!box.noFrame) {
					box.boxWidth = 240;
					box.waiting = true;
					box.linesPerBox = 2;
					box.boxHeight = GameConfig.defaultRows;
					box.boxX = 0;
					target = box;
					boxY = 320 - box.boxHeight;
				} else {
					box.waiting = false;
					box.boxWidth = 236;
					box.linesPerBox = (byte) (box.rowsHint > 0 ? box.rowsHint : GameConfig.defaultCols);
					box.boxHeight = 18 * box.linesPerBox + 10;
					box.boxX = box.xHint > 0 ? box.xHint : GameConfig.defaultX;
					target = box;
					boxY = box.yHint > 0 ? box.yHint : GameConfig.defaultY;
				}

				target.boxY = boxY;
			}

			// Portrait position: the box corner plus the offsets in `GameConfig.offsets` at
			// indices 4 and 5.
			box.pos[0] = box.boxX + GameConfig.offsets[4];
			box.pos[1] = box.boxY + GameConfig.offsets[5];

			// Choices are separated by '|'. `choiceRows` counts the rows and `maxChoiceLen` is the
			// longest row in characters. Scanning stops once the count passes 6. "No|Yes" gives 2
			// rows and length 3: the last character adds one to `rowLength` before it is compared.
			if (box.choices != null) {
				box.choiceRows = 1;
				box.selectedRow = 0;
				int rowLength = 0;
				box.maxChoiceLen = 0;

				for (int i = 0; i < box.choices.length(); ++i) {
					if (i >= box.choices.length() - 1 && box.maxChoiceLen < rowLength + 1) {
						box.maxChoiceLen = rowLength + 1;
					}

					if (box.choices.charAt(i) == '|') {
						++box.choiceRows;
						if (box.maxChoiceLen < rowLength) {
							box.maxChoiceLen = rowLength;
						}

						rowLength = 0;
						if (box.choiceRows > 6) {
							break;
						}
					} else {
						++rowLength;
					}
				}

				System.out.println(box.maxChoiceLen);
			}
		}

		// Marks the screen for redraw even when the box was already active.
		this.dirty = true;
	}

	/**
	 * Returns false without writing when the player stands on one of the unit tiles in
	 * unitTiles. Otherwise it writes record 1 of "record", and the field order must match
	 * loadGame; false again when that write fails.
	 */
	private boolean saveGame(boolean manual) {
		Unit player = ((GameHost) this.display).mapScreen.findObject(0);
		if (((GameHost) this.display).mapScreen.unitTiles != null) {
			for (int i = 0; i < ((GameHost) this.display).mapScreen.unitTiles.length / 2; ++i) {
				if (player.targetX == ((GameHost) this.display).mapScreen.unitTiles[i << 1] &&
					player.targetY == ((GameHost) this.display).mapScreen.unitTiles[(i << 1) + 1]
				) {
					return false;
				}
			}
		}

		// Written in this order and read back in the same order by `loadGame`: the cache state,
		// animation, speed, scene, tile position, previous tile, facing, the flag count with the
		// flags, the highlight state, `scoreSlot` and `savedText`.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);

		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("record", true);
			ImageCache.saveState(out);
			out.writeUTF(this.currentAnim);
			out.writeByte(this.playerSpeed);
			out.writeInt(((GameHost) this.display).mapScreen.sceneIndex);
			out.writeInt(player.targetX);
			out.writeInt(player.targetY);
			out.writeInt(player.prevX);
			out.writeInt(player.prevY);
			out.writeInt(player.facing);
			out.writeInt(this.flags.length);

			for (int i = 0; i < this.flags.length; ++i) {
				out.writeInt(this.flags[i]);
			}

			out.writeBoolean(((GameHost) this.display).mapScreen.showHighlight);
			out.writeByte(((GameHost) this.display).mapScreen.highlightRadius);
			out.writeInt(scoreSlot);
			out.writeUTF(savedText);
			byte[] data = buffer.toByteArray();
			// A new store gets an empty record first. MIDP gives the first record id 1, so
			// `setRecord(1, ...)` always targets the single save slot.
			if (store.getNumRecords() == 0) {
				store.addRecord(null, 0, 0);
				store.setRecord(1, data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}

			buffer.close();
			store.closeRecordStore();
		} catch (Exception error) {
			// Nothing was written: the store is closed and the save reported as failed.
			GameConfig.closeStore(store);
			return false;
		}

		return true;
	}

	/**
	 * Opens the store without creating it, so a missing store throws, is caught, and returns
	 * false, just like an empty store. On success the map is rebuilt at the saved position and the
	 * map screen (id 3) is shown.
	 */
	private boolean loadGame(int recordId) {
		RecordStore store = null;
		try {
			if ((store = RecordStore.openRecordStore("record", false)) == null) {
				return false;
			}

			if (store.getNumRecords() == 0) {
				store.closeRecordStore();
				return false;
			}

			ByteArrayInputStream buffer = new ByteArrayInputStream(store.getRecord(recordId));
			DataInputStream in;
			ImageCache.readState(in = new DataInputStream(buffer));
			this.currentAnim = in.readUTF();
			this.playerSpeed = in.readByte();
			int sceneIndex = in.readInt();
			int playerX = in.readInt();
			int playerY = in.readInt();
			int playerPrevX = in.readInt();
			int playerPrevY = in.readInt();
			int facing = in.readInt();
			int flagCount = in.readInt();
			// The flag array is reallocated when the stored count differs from the current length,
			// so saves written with a different size still load.
			if (this.flags.length != flagCount) {
				this.flags = null;
				this.flags = new int[flagCount];
			}

			for (int i = 0; i < flagCount; ++i) {
				this.flags[i] = in.readInt();
			}

			// Restores the highlight mask and its radius; the argument order follows the save
			// order of these fields.
			this.setMask(in.readBoolean(), in.readByte());
			scoreSlot = in.readInt();
			savedText = in.readUTF();
			buffer.close();
			store.closeRecordStore();
			System.gc();

			// Creates the player the same way command 23 does, only when none exists yet, and
			// gives it the saved animation.
			if (((GameHost) this.display).player == null) {
				((GameHost) this.display).player = new Unit(
					0,
					null,
					0,
					0,
					(byte) 0,
					(byte) 0,
					((GameHost) this.display).script.playerSpeed,
					(byte) 1,
					null,
					ImageCache.findMover("manual"),
					null,
					(byte) 0,
					null
				);
				((GameHost) this.display).mapScreen.setPlayerAnimation(this.currentAnim);
			}

			// The money, items and stats read by readState go onto the player once it exists.
			ImageCache.restoreState(((GameHost) this.display).player);
			// The saved tile position is used for both the current and the previous position
			// arguments of `setScene`.
			this.setScene(sceneIndex, playerX, playerY, playerPrevX, playerPrevY, facing);
			System.gc();
			this.switchScene(3);
			return true;
		} catch (Exception error) {
			GameConfig.log(
				new StringBuffer().append("load game=").append(error).toString()
			);
			GameConfig.closeStore(store);
			return false;
		}
	}

	/**
	 * Locks input and turns a unit that has animation frames to `direction`, cast through byte so
	 * 258 becomes 2. The lock stays until `update` next finds queued commands; when no such unit
	 * exists it is released at once.
	 */
	public final void triggerSprite(int objectId, int direction) {
		if (!this.inputLocked) {
			this.inputLocked = true;
			Unit unit;
			if ((unit = ((GameHost) this.display).mapScreen.findObject(objectId)) !=
				null &&
				unit.animator != null &&
				unit.animator.frames.length > 0
			) {
				unit.setDirection((int) ((byte) direction));
				return;
			}

			this.inputLocked = false;
		}
	}

	/**
	 * Searches the map triggers in order and queues the actions of the first one with a key equal
	 * to (`tileX`, `tileY`), after the pending commands. Returns false when nothing matched, when
	 * the queue is empty, or when the command at the front is an "if" whose condition holds.
	 * Otherwise it returns true and clears the keys. A failing "if" at the front has its block
	 * removed first.
	 */
	public final boolean enterTile(int tileX, int tileY) {
		MapScreen map = ((GameHost) this.display).mapScreen;
		Object[] actions = null;
		if (map.triggers != null) {
			for (int i = 0; i < map.triggers.size(); ++i) {
				ScriptTrigger trigger = (ScriptTrigger) map.triggers.elementAt(i);
				Object[] found = null;
				for (int k = 0; k < trigger.keys.length; ++k) {
					short[] key = (short[]) trigger.keys[k];
					if (key[0] == tileX && key[1] == tileY) {
						found = trigger.actions;
						break;
					}
				}

				if (found != null) {
					actions = found;
					break;
				}
			}
		}

		if (actions != null) {
			this.pushCommands(actions, false);
			String[] next;
			if ((next = (String[]) this.commandQueue.peek()) != null) {
				if (next[0].equals("if") && !this.skipConditional(next, true)) {
					return false;
				}

				KeyInput.clear();
				return true;
			}
		}

		return false;
	}

	public final void update() {
		try {
			// `dirty` is recomputed each tick, so commands run only while no blocking activity is
			// counted and the pause from command 57 has run out.
			this.dirty = this.busyCount > 0;

			if (this.pauseTicks > 0) {
				--this.pauseTicks;
			}

			if (!this.dirty && this.pauseTicks == 0) {
				if (this.commandQueue.commands.size > 0 || this.waitingChoice) {
					// Any queued work or a pending wait releases the lock taken by
					// `triggerSprite`.
					this.inputLocked = false;
					try {
						if (this.waitingChoice) {
							// Command 63 waits until the unit has ended its command list or is gone.
							Unit awaited = ((GameHost) this.display).mapScreen.findObject(this.choiceResult);
							if (awaited == null || awaited.dead) {
								this.waitingChoice = false;
								--this.activeCount;
							}
						} else if (!this.waiting) {
							// Pops and dispatches commands until the queue is empty or a handler
							// returns false. So one tick can run many non-blocking commands, and
							// stops at the first command that shows something or waits.
							while (true) {
								if (this.commandQueue.commands.size < 1) {
									this.messageBox.waiting = false;
									break;
								}

								String[] cmd = (String[]) this.commandQueue.pop();
								if (!this.skipConditional(cmd, false)) {
									String[] next;
									// A waiting message box keeps its wait mode only while the
									// next command is another "say" or "info"; any other command
									// releases it.
									if (this.messageBox.waiting &&
										(next = (String[]) this.commandQueue.peek()) != null &&
										(!next[0].equals("say") && !next[0].equals("info"))
									) {
										this.messageBox.waiting = false;
									}

									this.stepping = true;
									int cmdCode = -1;
									// Linear search of the hash table. An unknown name leaves
									// `cmdCode` at -1, so the command is dropped and the loop goes
									// on.
									int hash = cmd[0].hashCode();

									for (int i = 0; i < commands.length; ++i) {
										if (hash == commands[i][0]) {
											cmdCode = commands[i][1];
											break;
										}
									}

									if (cmdCode != -1 && !this.executeCommand(cmdCode, cmd)) {
										break;
									}
								}
							}
						} else if (!this.messageBox.silent || this.messageBox.finished()) {
							this.waiting = false;
						}
					} catch (Exception error) {
					}
				}

				// After the queue has run dry and the message has finished showing, the box leaves
				// wait mode.
				if (this.stepping &&
					this.messageBox.waiting &&
					this.commandQueue.commands.size <= 0 &&
					this.messageBox.finished()
				) {
					this.messageBox.waiting = false;
				}
			}

			// Map objects are disabled when `activeCount` rises above zero and enabled again when
			// it returns to zero, with one call per change.
			if (this.activeCount > 0 && !this.hidingMap) {
				((GameHost) this.display).mapScreen.setObjectsEnabled(false);
				this.hidingMap = true;
			}

			if (this.activeCount == 0 && this.hidingMap) {
				((GameHost) this.display).mapScreen.setObjectsEnabled(true);
				this.hidingMap = false;
			}

			if (this.shaking) {
				this.shakeX = GameConfig.random(4);
				this.shakeY = GameConfig.random(4);
			}

			if (this.activeSceneId != -1 && !this.switching && this.activeScene != null) {
				this.activeScene.update();
			}

			// Effects and transitions advance only while the map screen is the active scene.
			if (this.activeScene == ((GameHost) this.display).mapScreen) {
				this.effectLayer.update();
				Transition fx;
				if ((fx = this.transition).active) {
					// Per-tick step of each transition type. Type 7 moves `midpoint` toward
					// `limit` by `elapsed` and clamps it there: midpoint 100, limit 40 and step 25
					// give 75, 50, 40. A later tick then finds it equal and sets `done`.
					switch (fx.type) {
						case 0:
							fx.elapsed -= 16;
							break;
						case 1:
							fx.elapsed += 16;
							break;
						case 2:
							fx.limit += 24;
							break;
						case 3:
							fx.midpoint += 24;
							break;
						case 5:
							if (fx.midpoint == 1) {
								if (fx.elapsed <= fx.limit) {
									fx.elapsed += 4;
								}
								break;
							}
							if (fx.elapsed >= 0) {
								fx.elapsed -= 4;
							}
							break;
						case 6:
							++fx.elapsed;
							break;
						case 7:
							if (fx.done != 1) {
								int state = fx.limit >= fx.midpoint && fx.reverse == 0
									? 1
									: fx.limit <= fx.midpoint && fx.reverse == 1
										? 2
										: 0;
								if (state == 1) {
									fx.done = 1;
								} else if (state == 2) {
									((GameHost) fx.host).mapScreen.showOverlay = true;
									fx.done = 1;
								}

								if (fx.done != 1) {
									if (fx.reverse == 0) {
										fx.midpoint -= fx.elapsed;
										if (fx.midpoint < fx.limit) {
											fx.midpoint = fx.limit;
										}
										break;
									}

									fx.midpoint += fx.elapsed;
									if (fx.midpoint > fx.limit) {
										fx.midpoint = fx.limit;
									}
								}
							}
							break;
						default:
							break;
					}

					// `ticks` counts up to the type's entry in `durations`; only then is the end
					// condition below tested. Type 4 plays a sound when it ends. Type 5 with
					// `midpoint` 1 ends once `elapsed` reaches `limit` and turns on the highlight;
					// with 0 it ends once `elapsed` is 0 or less.
					if (fx.type != -1 &&
						fx.type < fx.durations.length &&
						fx.ticks++ >= fx.durations[fx.type]
					) {
						switch (fx.type) {
							case 0:
								if (fx.elapsed >= 16) {
									break;
								}
								fx.active = false;
								break;
							case 4:
								fx.host.soundPlayer.play(fx.tileX, fx.tileY);
								fx.active = false;
								break;
							case 5:
								if (fx.elapsed < fx.limit && fx.midpoint == 1) {
									break;
								}

								if (fx.elapsed >= fx.limit && fx.midpoint == 1) {
									((GameHost) fx.host).mapScreen.showHighlight = true;
								}

								if (fx.elapsed > 0 && fx.midpoint == 0) {
									break;
								}
								fx.active = false;
								break;
							case 6:
								// `paint` sets `limit` to 1 when the type 6 animation reports that
								// it is complete, which ends the transition here.
								if (fx.limit == 0) {
									break;
								}
								fx.active = false;
								break;
							case 7:
								if (fx.done != 0) {
									// The final fade level is kept in GameConfig.fadeLevel.
									// Zero removes the overlay; any other value leaves it shown.
									if ((GameConfig.fadeLevel = fx.limit) == 0) {
										((GameHost) fx.host).mapScreen.showOverlay = false;
										fx.active = false;
										break;
									}

									((GameHost) fx.host).mapScreen.showOverlay = true;
									fx.active = false;
								}
								break;
							default:
								fx.active = false;
								break;
						}
					}
				}
			}

			MessageBox box;
			if ((box = this.messageBox).active) {
				// While the text is still revealing, `elapsed` stays at 0. Once a page is fully
				// shown, a centered box closes after `duration` ticks. Other boxes wait for key 4
				// or 5, which go on from the first character not yet drawn, or close the box when
				// all text has been shown.
				if (!box.scrolling) {
					boolean close = false;
					if (box.centered) {
						if (++box.elapsed > box.duration) {
							close = true;
						}
					} else {
						if (KeyInput.isPressed(4, false) ||
							KeyInput.isPressed(5, false)
						) {
							box.scrolling = true;
							box.revealed = box.charCount - 1;
							if (box.charCount >= box.text.length()) {
								close = true;
							}
						}

						// Keys 0 and 2 move the choice cursor with wraparound: moving up from row
						// 0 of 3 rows lands on row 2.
						if (box.choices != null) {
							if (KeyInput.isPressed(0, true) &&
								--box.selectedRow < 0
							) {
								box.selectedRow = box.choiceRows - 1;
							}

							if (KeyInput.isPressed(2, true) &&
								++box.selectedRow >= box.choiceRows
							) {
								box.selectedRow = 0;
							}
						}

						// Key state is cleared every tick while a non-centered page waits, so one
						// press acts only once.
						KeyInput.clear();
					}

					if (close) {
						// The chosen row goes to `lastResult` for later script checks. The
						// counters raised in `showMessageAt` are released.
						if (box.choices != null) {
							box.script.lastResult = box.selectedRow;
							box.cursorImage = null;
						}

						box.active = false;
						if (!box.silent) {
							--box.script.busyCount;
						}

						--box.script.activeCount;
					}
				} else {
					box.elapsed = 0;
				}

				++box.tick;
			}
		} catch (Exception error) {
		}
	}

	public final void keyPressed(int keyCode) {
		// While the text panel is open it takes every key. Actions -7 and -6 close it with
		// `lastResult` 0 and 1 and release the `busyCount` from command 75. Actions 1 and 6 go to
		// the panel, and any other key is ignored.
		if (textPanel != null) {
			int action;
			switch (action = getAction(keyCode)) {
				case -7:
					textPanel = null;
					lastResult = 0;
					((GameHost) display).mapScreen.needsRedraw = true;
					--busyCount;
					break;
				case -6:
					textPanel = null;
					lastResult = 1;
					((GameHost) display).mapScreen.needsRedraw = true;
					--busyCount;
					return;
				case 1:
				case 6:
					textPanel.handleKey(action);
					return;
				default:
					break;
			}
			return;
		}
		if (this.activeSceneId != -1 && !this.switching && this.activeScene != null
		) {
			// Key state is cleared before the new action is recorded, so only the latest key is
			// held; the raw code goes to the scene.
			KeyInput.clear();
			KeyInput.record(true, this.getAction(keyCode));
			this.activeScene.keyPressed(keyCode);
		}
	}

	public final void keyReleased(int keyCode) {
		if (this.activeSceneId != -1 && !this.switching && this.activeScene != null
		) {
			KeyInput.clear();
			KeyInput.record(false, this.getAction(keyCode));
			this.activeScene.keyReleased(keyCode);
		}
	}

	public final void onResume() {
		KeyInput.clear();
	}

	/**
	 * Forces the map to redraw fully after the pause.
	 */
	public final void onPause() {
		if (((GameHost) this.display).mapScreen != null) {
			((GameHost) this.display).mapScreen.needsRedraw = true;
		}

		KeyInput.clear();
	}

	public final void paint(Graphics g) {
		g.setClip(0, 0, 240, 320);

		// Scene 1 is never drawn shaken; the translation is cleared again before the overlays, so
		// transitions, buttons and text do not shake.
		if (this.shaking && this.activeSceneId != 1) {
			g.translate(this.shakeX, this.shakeY);
		}

		if (this.activeSceneId != -1 && !this.switching && this.activeScene != null
		) {
			// Other scenes are painted over the map, so the map is always drawn first.
			if (this.activeScene == ((GameHost) this.display).mapScreen) {
				this.activeScene.paint(g);
			} else {
				((GameHost) this.display).mapScreen.paint(g);
				this.activeScene.paint(g);
			}
		}

		if (this.shaking) {
			g.translate(-g.getTranslateX(), -g.getTranslateY());
		}

		if (this.activeScene == ((GameHost) this.display).mapScreen) {
			this.effectLayer.render(g);
			Transition fx = this.transition;
			if (fx.type != -1) {
				g.setColor(0);
				switch (fx.type) {
					case 0:
					case 1:
						// Types 0 and 1 fill the screen black except for a square hole of side
						// 2·`elapsed` centered at (`midpoint`, `limit`). Center (120, 160) with
						// `elapsed` 40 leaves x 80–160 and y 120–200 uncovered.
						g.fillRect(0, 0, fx.midpoint - fx.elapsed, 320);
						g.fillRect(fx.midpoint + fx.elapsed, 0, 240 - fx.midpoint - fx.elapsed, 320);
						g.fillRect(fx.midpoint - fx.elapsed, 0, fx.elapsed << 1, fx.limit - fx.elapsed);
						g.fillRect(fx.midpoint - fx.elapsed, fx.limit + fx.elapsed, fx.elapsed << 1, 320 - fx.limit - fx.elapsed);
						break;
					case 2:
					case 3:
						g.fillRect(0, fx.midpoint, 240, fx.limit - fx.midpoint);
						break;
					case 4:
						g.fillRect(0, 0, 240, 320);
						g.setColor(16777215);
						GameConfig.drawText(g, null, (240 - GameConfig.stringWidth(null)) / 2, 151);
						break;
					case 5:
						// Type 5 draws black bars of height `elapsed` at the top and bottom.
						g.fillRect(0, 0, 240, fx.elapsed);
						g.fillRect(0, 320 - fx.elapsed, 240, fx.elapsed);
						break;
					case 6:
						if (GameConfig.drawAnimation(g, 240, 320, 320 / (GameConfig.tileSize << 1) + 1, 240 / (GameConfig.tileSize << 1) + 1, 0, fx.elapsed, 25, fx.midpoint != 0)
						) {
							g.fillRect(0, 0, 240, 320);
							fx.limit = 1;
						}
						break;
					case 7:
						if (!((GameHost) fx.host).mapScreen.showOverlay) {
							g.setColor(GameConfig.fadeColor[0], GameConfig.fadeColor[1], GameConfig.fadeColor[2]);
							Drawing.fade(g, 0, fx.midpoint);
						}
						break;
					default:
						break;
				}

				// Once `update` has ended the transition, one paint releases its `busyCount` and
				// `activeCount` and sets `type` to -1, so this runs only once.
				if (!fx.active) {
					--((GameHost) fx.host).script.busyCount;
					--((GameHost) fx.host).script.activeCount;
					fx.type = -1;
				}
			}
		}
		if (this.activeScene == ((GameHost) this.display).mapScreen) {
			// Anchors 36 (BOTTOM|LEFT) and 40 (BOTTOM|RIGHT) pin the button images to the two
			// bottom corners.
			g.drawImage(leftButtonImage, 0, 320, 36);
			g.drawImage(rightButtonImage, 240, 320, 40);
		}

		MessageBox box = this.messageBox;
		if (box.active) {
			g.setClip(0, 0, 240, 320);
			if (box.hasSpeaker && !box.noFrame) {
				GameConfig.drawPanel(g, box.boxX, box.boxY, box.boxWidth, box.boxHeight, GameConfig.textFrame, (byte) 3);
			}

			g.setColor(GameConfig.textColor);
			int line = 0;
			int x;
			// For a two-line centered box with a negative `scrollOffset`, the first line is
			// centered by its width: box x 60, width 120 and offset -50 give x 95.
			if (box.lineCount > 1 && box.scrollOffset < 0) {
				x = box.boxX + (box.boxWidth - -box.scrollOffset) / 2;
			} else if (!box.centered && !box.noFrame) {
				x = box.boxX + GameConfig.offsets[0];
			} else if (box.centered) {
				x = box.boxX + 4 + 1;
			} else {
				x = box.boxX + 4;
			}

			int y;
			if (!box.centered && !box.noFrame) {
				y = box.boxY + GameConfig.offsets[2];
			} else {
				y = box.boxY + 3;
			}

			if (box.portrait != null) {
				g.setClip(box.pos[0], box.pos[1], box.portrait.getWidth(), box.portrait.getHeight());
				g.drawImage(box.portrait, box.pos[0], box.pos[1], 20);
				g.setClip(0, 0, 240, 320);
			}

			// The speaker name and a full-width colon are drawn only on the first page, before any
			// characters have been skipped.
			if (box.revealed == 0 && box.speaker != null) {
				g.setColor(GameConfig.highlightColor);
				GameConfig.drawText(g, box.speaker, x, y);
				x += GameConfig.stringWidth(box.speaker);
				GameConfig.drawChar(g, '：', x, y);
				x += GameScreen.charWidth('：');
				g.setColor(GameConfig.textColor);
			}

			// Draws characters up to `charCount`, skipping those before `revealed`, which belong
			// to earlier pages. A backslash escape with a digit picks a palette color, 'b' the
			// highlight color and 'c' the text color. 'n' pushes x 240 pixels right so the next
			// character wraps, and 'd' draws a 13-pixel icon.
			int i = 0;
			while (true) {
				if (i < box.charCount) {
					char ch;
					if ((ch = box.text.charAt(i)) == '\\') {
						char code;
						if ((code = box.text.charAt(i + 1)) >= '0' && code <= '9') {
							g.setColor(GameConfig.palette[code - 48]);
						} else if (code == 'b') {
							g.setColor(GameConfig.highlightColor);
						} else if (code == 'c') {
							g.setColor(GameConfig.textColor);
						}

						if (code == 'n' && i >= box.revealed) {
							x += 240;
						} else if (code == 'd' && i >= box.revealed) {
							ImageCache.load("system_12").drawFrame(g, 0, x, y + Math.abs(3));
							x += 13;
							++i;
							++i;
							continue;
						}

						// An escape at the end of the shown range extends `charCount` by one, so
						// the escape's second character does not use up a visible slot.
						if (i >= box.charCount - 1) {
							++box.charCount;
						}

						++i;
						if (code != '"') {
							++i;
							continue;
						}
					}

					if (i < box.revealed) {
						++i;
						continue;
					}

					int right = 0;
					// Right edge used for wrapping. A frameless box uses its width limit, else the
					// global one, and falls back to its width minus 13 when that is -1.
					if (box.centered) {
						right = box.boxWidth + box.boxX + 4;
					} else if (box.noFrame) {
						if ((right = box.widthLimit > 0 ? box.widthLimit : GameConfig.noWidthLimit) == -1) {
							right = box.boxWidth - 8 - 5;
						}
					} else if (!box.centered) {
						right = box.boxWidth;
					}

					if (x + 18 < right) {
						x += GameConfig.drawChar(g, ch, x, y);
						++i;
						continue;
					}

					++line;
					// Centered boxes wrap without a page limit. A full page in any other box ends
					// drawing: `charCount` becomes i+1, so the next key sets `revealed` to i and
					// the next page starts with the character that did not fit.
					if (line < box.linesPerBox || box.centered) {
						if (box.lineCount > 1 && box.scrollOffset > 0) {
							x = box.boxX + (box.boxWidth - box.scrollOffset) / 2;
						} else if (!box.centered && !box.noFrame) {
							x = box.boxX + GameConfig.offsets[0];
						} else {
							x = box.boxX + 4;
						}

						y += 18;
						x += GameConfig.drawChar(g, ch, x, y);
						++i;
						continue;
					}

					box.scrolling = false;
					box.charCount = i + 1;
				}

				// Text that fit completely widens `charCount` to the whole text and stops
				// scrolling on the next paint.
				if (box.scrolling) {
					if (box.charCount < box.text.length()) {
						box.charCount = box.text.length();
						break;
					}

					box.scrolling = false;
					break;
				}

				if (!box.scrolling && box.choices != null) {
					// The choice menu is centered on (120, 160) at 18 pixels per character and
					// row. "Yes|No" (3 characters wide, 2 rows) starts at (93, 142), and its panel
					// is 84×46 with its corner at (78, 137).
					int left = 120 - box.maxChoiceLen * 18 / 2;
					int top = 160 - box.choiceRows * 18 / 2;
					int panelWidth = box.maxChoiceLen * 18 + 10 + 20;
					int panelHeight = box.choiceRows * 18 + 10;
					if (box.hasSpeaker && !box.noFrame) {
						GameConfig.drawPanel(g, left - 10 - 5, top - 5, panelWidth, panelHeight, GameConfig.panelColor, (byte) 0);
					}

					int choiceY = top;
					int choiceX = left + 10;
					for (int c = 0; c < box.choices.length(); ++c) {
						char ch;
						if ((ch = box.choices.charAt(c)) != '|') {
							g.setColor(GameConfig.textColor);
							GameConfig.drawChar(g, ch, choiceX, choiceY);
						}

						if (ch == '|') {
							choiceY += 18;
							choiceX = left + 10;
						} else {
							choiceX += GameScreen.charWidth(ch);
						}
					}

					// The cursor image holds two frames side by side. Half its width is clipped at
					// the selected row and the frame alternates every third paint.
					++box.blinkTicks;
					g.setClip(left - 10, top + box.selectedRow * 18, box.cursorImage.getWidth() / 2, box.cursorImage.getHeight());
					g.drawImage(box.cursorImage, left - 10 - box.cursorPhase * box.cursorImage.getWidth() / 2, top + box.selectedRow * 18, 20);
					g.setClip(0, 0, 240, 320);
					if (box.blinkTicks % 3 == 0) {
						box.blinkTicks = 0;
						if (box.cursorPhase == 1) {
							box.cursorPhase = 0;
						} else {
							box.cursorPhase = 1;
						}
					}
				}

				break;
			}
		}

		// The text panel is painted last, over the whole screen, with labels for the two bottom
		// corners.
		if (textPanel != null) {
			GameConfig.drawPanel(g, 0, 0, 240, 320, GameConfig.menuFrame, (byte) 2);
			g.setColor(0xFFFFFF); // 白色文字
			g.drawString("发送", 5, 320 - 5, 0x24); // 左下角发送
			g.drawString("取消", 240 - 5, 320 - 5, 0x28); // 右下角取消
			// 绘制内容
			textPanel.paint(g);
		}
	}

	/**
	 * Returns true after drawing the loading screen, which happens only while a loading sheet
	 * exists and `loadingCount` is positive; the frame shown is `loadFrame` modulo that count.
	 */
	public final boolean shouldPaint(Graphics g) {
		g.setClip(0, 0, 240, 320);

		if (GameConfig.loadingCount > 0 && GameConfig.loadingSheet != null) {
			int textX = (240 - GameConfig.stringWidth("读取中")) / 2;
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, 240, 320);
			g.setColor(255, 255, 255);
			g.drawString(
				"读取中",
				textX + 4,
				155,
				20
			);
			GameConfig.loadingSheet.drawFrame(
				g,
				loadFrame % GameConfig.loadingCount,
				textX - GameConfig.loadingSheet.getFrameWidth(),
				164 - GameConfig.loadingSheet.getFrameHeight() / 2
			);
			++loadFrame;

			if (loadFrame > 127) {
				loadFrame = 0;
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Turns the map highlight on with its radius and sprite, or off while releasing the sprite.
	 */
	private void setMask(boolean enabled, int radius) {
		((GameHost) this.display).mapScreen.showHighlight = enabled;

		if (enabled) {
			((GameHost) this.display).mapScreen.highlightRadius = radius;
			ImageCache.load("system_28");
			((GameHost) this.display).mapScreen.highlightSprite = ImageCache.load("system_28");
			return;
		}

		ImageCache.release("system_28");
	}

	/**
	 * Runs one command. Returning true lets `update` run the next command in the same tick.
	 * Returning false, the result of every case that breaks, ends this tick's run, so anything
	 * that shows, moves, switches or waits must break. Unknown ids return true.
	 */
	private boolean executeCommand(int command, String[] args) {
		switch (command) {
			case 0:
				showMessage(GameConfig.parseInt(args[1]), args[2], null, false);
				break;
			case 1: {
				String text;
				// When a fifth argument exists and the Midlet property "GameInfo-Text<n>" is set,
				// its text replaces the message; the choices come from args[3].
				if (args.length >= 5 && (text = Midlet.getProperty(new StringBuffer().append("GameInfo-Text").append(GameConfig.parseInt(args[4])).toString())) != null) {
					args[2] = text;
				}

				showMessage(GameConfig.parseInt(args[1]), args[2], args[3], false);
				break;
			}
			case 2:
				// Centered message: with only the text, speaker -1 and the default time; with a
				// duration, speaker -2 and no frame; with a fourth argument of 1, speaker -1.
				if (args.length <= 2) {
					showMessage(-1, args[1], null, true);
					break;
				}
				if (args.length <= 3) {
					showMessageAt(-2, args[1], null, true, GameConfig.parseInt(args[2]));
					break;
				}
				if (args.length <= 4) {
					showMessageAt(GameConfig.parseInt(args[3]) == 1 ? -1 : -2,
						args[1], null, true, GameConfig.parseInt(args[2]));
				}
				break;
			case 3:
				this.switchScene(5);
				return true;
			case 4: {
				int scriptId;
				// A negative id runs the list in `variables` at its absolute value (-3 reads slot
				// 3); other ids come from `ImageCache.byIndex`. Either way it runs before the
				// pending commands.
				if ((scriptId = GameConfig.parseInt(args[1])) < 0) {
					this.pushCommands((Object[]) this.variables[Math.abs(scriptId)], true);
				} else {
					this.pushCommands(ImageCache.byIndex(scriptId), true);
				}
				return true;
			}
			case 5:
				this.variables[GameConfig.parseInt(args[1])] = GameConfig.splitArray(args[2], '/', ',');
				return true;
			case 6:
				// Clearing also drops the rest of the current script; the break ends the tick.
				commandQueue.clear();
				break;
			case 7:
				this.switchScene(6);
				return true;
			case 10:
				GameConfig.setPlayer(((GameHost) this.display).player);
				return true;
			case 11:
				((GameHost) this.display).player.updateItems(GameConfig.parseInt(args[1]), GameConfig.parseInt(args[2]), true);
				return true;
			case 12:
				((GameHost) this.display).player.money += GameConfig.parseInt(args[1]);
				return true;
			case 13:
				((GameHost) this.display).mapScreen.findObject(GameConfig.parseInt(args[1])).visible = true;
				break;
			case 14: {
				MapScreen map = ((GameHost) this.display).mapScreen;
				int layer = GameConfig.parseInt(args[1]);
				int column = GameConfig.parseInt(args[2]);
				int row = GameConfig.parseInt(args[3]);
				int value = GameConfig.parseInt(args[4]);
				byte[] tiles;
				// Layer 0 also draws the tile frame at once into the current back buffer, at
				// `offset` + (column+1)·`tileSize`: column 2 with `tileSize` 16 and `offsetX` 0
				// gives x 48. The byte goes to index row·width+column, so row 3, column 2 on a
				// 20-wide map gives 62.
				switch (layer) {
					case 0:
						tiles = map.tiles;
						if (value > 0) {
							int px = map.offsetX + (column + 1) * GameConfig.tileSize;
							int py = map.offsetY + (row + 1) * GameConfig.tileSize;
							ImageCache.load(map.tileSetName).drawFrame(map.bufferGraphics[map.bufferIndex], value, px, py);
						}
						break;
					case 1:
						tiles = map.overlayTiles;
						break;
					default:
						tiles = map.upperTiles;
						break;
				}

				tiles[row * map.width + column] = (byte) value;
				map.needsRedraw = true;
				return true;
			}
			case 15:
				this.variables[GameConfig.parseInt(args[1])] = new CommandQueue(GameConfig.splitArray(args[2], '/', ','));
				return true;
			case 16: {
				// Arguments come in (object id, `variables` slot) pairs from index 1. The loop
				// stops before the last index, so with five arguments it handles two pairs.
				int last = args.length - 1;
				for (int i = 1; i < last; i += 2) {
					((GameHost) this.display).mapScreen.findObject(GameConfig.parseInt(args[i]))
						.setCommandList((CommandQueue) this.variables[GameConfig.parseInt(args[i + 1])]);
				}
				break;
			}
			case 17:
				((GameHost) this.display).mapScreen.focus = ((GameHost) this.display).mapScreen.findObject(GameConfig.parseInt(args[1]));
				return true;
			case 18: {
				int objectId = 0;
				int tileX;
				int tileY;
				int speed;
				// With three values these are the target tile and speed. Otherwise args[1] names
				// an object whose target tile is used and args[2] is the speed.
				if (args.length == 4) {
					tileX = GameConfig.parseInt(args[1]);
					tileY = GameConfig.parseInt(args[2]);
					speed = GameConfig.parseInt(args[3]);
				} else {
					objectId = GameConfig.parseInt(args[1]);
					tileX = -1;
					tileY = -1;
					speed = GameConfig.parseInt(args[2]);
				}

				if (tileX == -1) {
					tileX = ((GameHost) this.display).mapScreen.findObject(objectId).targetX;
				}

				if (tileY == -1) {
					tileY = ((GameHost) this.display).mapScreen.findObject(objectId).targetY;
				}

				MapScreen map = ((GameHost) this.display).mapScreen;
				int targetX = tileX * GameConfig.tileSize;
				int targetY = tileY * GameConfig.tileSize;
				// A scroll already running is left alone. A new one drops the camera focus and
				// holds a `busyCount`, so the queue waits for it.
				if (!map.scrolling) {
					map.focusX = targetX;
					map.focusY = targetY;
					map.scrollSpeed = speed;
					map.focus = null;
					map.scrolling = true;
					++((GameHost) map.display).script.busyCount;
				}
				break;
			}
			case 19:
				if (this.addUnit(args)) {
					return true;
				}
				break;
			case 20: {
				int objectId = GameConfig.parseInt(args[1]);
				MapScreen map;
				Unit unit;
				// A missing object is skipped, and execution goes on either way.
				if ((unit = (map = ((GameHost) this.display).mapScreen).findObject(objectId)) != null) {
					unit.fadePixel();
					map.objects.removeElementAt(map.objects.indexOf(unit));
				}
				return true;
			}
			case 21:
				((GameHost) this.display).mapScreen.findObject(GameConfig.parseInt(args[1])).setController(ImageCache.findMover(args[2]));
				return true;
			case 22: {
				int objectId = GameConfig.parseInt(args[1]);
				int tileX = GameConfig.parseInt(args[2]);
				int tileY = GameConfig.parseInt(args[3]);
				byte direction = (byte) GameConfig.parseInt(args[4]);
				Unit unit = ((GameHost) this.display).mapScreen.findObject(objectId);
				// Moves the unit to the given tile in pixels, lets its controller reset to the new
				// position, and sets facing and frame to the direction byte.
				unit.fadePixel();
				unit.pixelX = tileX * GameConfig.tileSize;
				unit.pixelY = tileY * GameConfig.tileSize;
				unit.controller.resetPosition(unit);
				unit.facing = direction;
				unit.setFrame(direction);
				return true;
			}
			case 23:
				((GameHost) this.display).player = new Unit(
					0,
					null,
					0,
					0,
					(byte) 0,
					(byte) 0,
					((GameHost) this.display).script.playerSpeed,
					(byte) 1,
					null,
					ImageCache.findMover("manual"),
					null,
					(byte) 0,
					null
				);
				return true;
			case 24:
				messageBox.portrait = null;
				// The portrait is cleared first, so a failed image load leaves none.
				try {
					messageBox.portrait = Image.createImage(
						new StringBuffer().append("/system/17_").append(args[1]).append(".png").toString()
					);
				} catch (Exception error) {
				}
				return true;
			case 25:
				return true;
			case 26:
				return true;
			case 27:
				return true;
			case 28:
				// Kept in `currentAnim` so that a save stores the animation and a load restores
				// it.
				this.currentAnim = new StringBuffer().append("/ani/").append(args[1]).append(".act").toString();
				((GameHost) this.display).mapScreen.setPlayerAnimation(this.currentAnim);
				return true;
			case 29:
				return true;
			case 30:
				this.display.setBusy(true);
				// Loads the event index and registers the three named movers that other commands
				// and `loadGame` look up. It also loads the loading and icon sheets when their
				// counts are positive, caches the frame and box images, and shows scene 0. The
				// busy indicator is turned off again even after an error.
				try {
					GameConfig.loadFile("/event.bin");
					ImageCache.readIndex(GameConfig.reader);
					GameConfig.reader = null;
					System.gc();
					ImageCache.registerMover("still", new Mover(this));
					ImageCache.registerMover("manual", new UnitController(this));
					ImageCache.registerMover("serial", new SerialMover(this));
					if (GameConfig.loadingCount > 0) {
						ImageCache.registerSheet("system_18", GameConfig.loadingCount);
						GameConfig.loadingSheet = ImageCache.load("system_18");
					}

					if (GameConfig.iconCount > 0) {
						ImageCache.registerSheet("system_19", GameConfig.iconCount);
						GameConfig.iconSheet = ImageCache.load("system_19");
					}

					ImageCache.load("system_1");
					ImageCache.load("system_2");
					ImageCache.load("system_3");
					(GameConfig.frames = new ResourceSlot[3])[0] = ImageCache.load("system_1");
					GameConfig.frames[1] = ImageCache.load("system_2");
					GameConfig.frames[2] = ImageCache.load("system_3");
					GameConfig.boxImage = Image.createImage("/system/4.png");
					GameConfig.arrowImage = Image.createImage("/system/10.png");
					this.switchScene(0);
				} catch (Exception error) {
					GameConfig.log(new StringBuffer().append("cmdInitialize ").append(error).toString());
				}
				this.display.setBusy(false);
				break;
			case 31: {
				int sceneId = GameConfig.parseInt(args[1]);
				GameConfig.parseInt(args[2]);
				this.switchScene(sceneId);
				return true;
			}
			case 32:
				this.display.soundPlayer.stop();
				// Changes the map with the previous tile set equal to the new one.
				this.setScene(GameConfig.parseInt(args[1]), GameConfig.parseInt(args[2]), GameConfig.parseInt(args[3]),
					GameConfig.parseInt(args[2]), GameConfig.parseInt(args[3]), GameConfig.parseInt(args[4]));
				return true;
			case 33: {
				int type = GameConfig.parseInt(args[1]);
				// Types 0 and 1 start only when object 0 exists on the map, centered on its tile.
				// `tileSize` 16, `targetX` 4 and `offsetX` 0 give x 72; the other listed types use
				// fixed arguments.
				if (type == 0 || type == 1) {
					Unit hero = null;
					if (((GameHost) this.display).mapScreen != null) {
						hero = ((GameHost) this.display).mapScreen.findObject(0);
					}

					if (hero != null) {
						int size = GameConfig.tileSize;
						// Centers the transition on the hero's tile: tileSize 16, targetX 4 and
						// offsetX 0 give x 72.
						this.transition.start(type, ((GameHost) this.display).mapScreen.offsetX + hero.targetX * size + size / 2,
							((GameHost) this.display).mapScreen.offsetY + hero.targetY * size + size / 2);
					}
				}

				if (type == 2 || type == 3) {
					this.transition.start(type, 0, 0);
				}

				if (type == 4) {
					this.transition.start(type, 30, 0);
				}

				if (type == 6) {
					this.transition.start(type, 1, 0);
				}
				break;
			}
			case 34:
				if (args.length >= 2) {
					GameConfig.parseInt(args[1]);
				}

				// `lastResult` is 1 when the save was written and 0 when it was refused or failed.
				this.lastResult = this.saveGame(true) ? 1 : 0;
				return true;
			case 35: {
				int recordId = 1;
				// Record 1 unless an id is given; `lastResult` reports success as 1.
				if (args.length >= 2) {
					recordId = GameConfig.parseInt(args[1]);
				}

				this.lastResult = this.loadGame(recordId) ? 1 : 0;
				return true;
			}
			case 36:
				GameFlags.setRestart(true);
				((GameHost) this.display).restart();
				break;
			case 37:
			case 59:
			case 70:
			case 73:
			case 74:
			case 76:
			case 80:
				break;
			case 38:
				return true;
			case 39: {
				int slot = GameConfig.parseInt(args[1]);
				Unit player;
				if ((player = ((GameHost) this.display).player) != null) {
					((GameHost) this.display).player.updateItems(slot, 1, true);
					// Equips the last entry of the player's item list right after the item update.
					player.setEquipped(player.items.size() - 1, true);
				}
				return true;
			}
			case 40:
				this.display.soundPlayer.play(GameConfig.parseInt(args[1]), GameConfig.parseInt(args[2]));
				return true;
			case 41:
				this.display.soundPlayer.stop();
				return true;
			case 42:
				// Starts the bar transition (type 5) with the given value.
				if (args[1] != null) {
					this.transition.start(5, GameConfig.parseInt(args[1]), 0);
				}
				break;
			case 43: {
				// With color arguments, a type 7 fade starts in that RGB color, with direction
				// taken from args[5] or 1 by default. With only an amount, 0 hides the overlay and
				// other values do nothing.
				int reverse = 1;
				int amount = GameConfig.parseInt(args[1]);
				if (args.length >= 3) {
					GameConfig.fadeColor[0] = GameConfig.parseInt(args[2]);
					GameConfig.fadeColor[1] = GameConfig.parseInt(args[3]);
					GameConfig.fadeColor[2] = GameConfig.parseInt(args[4]);
					if (args.length >= 6) {
						reverse = GameConfig.parseInt(args[5]);
					}

					this.transition.start(7, amount, reverse);
					break;
				}

				if (amount == 0) {
					((GameHost) this.display).mapScreen.showOverlay = false;
				}
				break;
			}
			case 44: {
				MapScreen map = ((GameHost) this.display).mapScreen;
				int objectId = GameConfig.parseInt(args[1]);
				boolean enabled = GameConfig.parseInt(args[2]) != 0;
				map.findObject(objectId).enabled = enabled;
				return true;
			}
			case 45:
				// Packs the three components into 0xRRGGBB: 255, 128, 0 give 0xFF8000.
				GameConfig.panelColor = GameConfig.parseInt(args[2]) << 16 | GameConfig.parseInt(args[3]) << 8 | GameConfig.parseInt(args[4]);
				return true;
			case 46: {
				Unit unit;
				if ((unit = ((GameHost) this.display).mapScreen.findObject(GameConfig.parseInt(args[1]))) != null
				) {
					unit.weaponIndex = (byte) GameConfig.parseInt(args[2]);
					if (args.length >= 4) {
						unit.shieldIndex = (byte) GameConfig.parseInt(args[3]);
					}
				}
				return true;
			}
			case 47:
				this.shaking = GameConfig.parseInt(args[1]) != 0;
				return true;
			case 48:
				this.waiting = true;
				break;
			case 49:
				messageBox.xHint = GameConfig.parseInt(args[1]);
				return true;
			case 50:
				messageBox.yHint = GameConfig.parseInt(args[1]);
				return true;
			case 51:
				messageBox.rowsHint = GameConfig.parseInt(args[1]);
				return true;
			case 52:
				messageBox.widthLimit = GameConfig.parseInt(args[1]);
				return true;
			case 53:
				// Optional arguments set bold text and silent mode. A silent box switches the
				// player's controller to "still". With fewer than three arguments, both are reset
				// to false.
				messageBox.noFrame = GameConfig.parseInt(args[1]) != 0;
				if (args.length >= 3 && args[2] != null) {
					GameConfig.boldText = GameConfig.parseInt(args[2]) != 0;
				}

				if (args.length >= 4 && args[3] != null) {
					messageBox.silent = GameConfig.parseInt(args[3]) != 0;
					if (messageBox.silent) {
						((GameHost) display).mapScreen.findObject(0).setController(ImageCache.findMover("still"));
					}
				}

				if (args.length < 3) {
					GameConfig.boldText = false;
					messageBox.silent = false;
				}
				break;
			case 54:
				GameConfig.textStyle = (byte) GameConfig.parseInt(args[1]);
				return true;
			case 55: {
				// Does nothing while SMS is disabled, or when args[2] is 1 and the id is already
				// marked paid. Otherwise it queues a "say" of the "SMS-Intro<n>" property ahead of
				// the pending commands.
				if (!GameConfig.smsEnabled) {
					return true;
				}

				int smsId = GameConfig.parseInt(args[1]);
				if (args.length > 2 && GameConfig.parseInt(args[2]) == 1 && GameConfig.smsPaid[smsId] == 1) {
					return true;
				}

				String intro;
				if ((intro = Midlet.getProperty(new StringBuffer().append("SMS-Intro").append(smsId).toString())) != null) {
					this.pushCommands((Object[]) new String[]{"say", "-1", intro}, true);
				}
				return true;
			}
			case 56: {
				// `lastResult`: 0 when SMS is disabled; 3 when the id is already paid; 1 after the
				// billing code verifies; 0 when the property is missing or verification fails. The
				// id is marked paid and saved unless args[3] is given and is not 1.
				this.lastResult = 0;

				if (!GameConfig.smsEnabled) {
					return true;
				}
				this.lastResult = 3;

				int markPaid = 1;
				int smsId = GameConfig.parseInt(args[1]);

				if (GameConfig.smsPaid[smsId] == 0) {
					String topic;
					if ((topic = Midlet.getProperty(new StringBuffer().append("SMS-Billing-Code").append(smsId).toString())) != null) {
						GameConfig.setSmsKey(topic);
						GameConfig.smsKey = GameConfig.toBuffer(GameConfig.smsKey).toString();

						if (GameConfig.verifySms(GameConfig.smsToken = GameConfig.toBuffer(GameConfig.smsToken).toString(), GameConfig.smsKey)
						) {
							if (args.length >= 4) {
								if (GameConfig.parseInt(args[3]) == 1) {
									markPaid = 1;
								} else {
									markPaid = 0;
								}
							}

							if (markPaid != 0) {
								GameConfig.smsPaid[smsId] = 1;
								GameConfig.saveSms(true);
							}

							this.lastResult = 1;
						} else {
							this.lastResult = 0;
						}
					} else {
						this.lastResult = 0;
					}
				}
				// A failure with args[2] 0 queues "reset" and then a message, each ahead of the
				// pending commands. The message pushed second lands in front, so it is shown
				// before "reset" runs.
				if (this.lastResult == 0 && GameConfig.parseInt(args[2]) == 0) {
					this.pushCommands((Object[]) new String[]{"reset"}, true);
					String failText;
					if ((failText = Midlet.getProperty("SMS-Faile")) == null) {
						this.pushCommands((Object[]) new String[]{"say", "-1", "发送短信失败,无法继续游戏，游戏将退出。"}, true);
					} else {
						this.pushCommands((Object[]) new String[]{"say", "-1", failText}, true);
					}
				}
				return true;
			}
			case 57:
				// `update` runs no commands until this many ticks have passed.
				pauseTicks = GameConfig.parseInt(args[1]);
				break;
			case 58:
				messageBox.portrait = null;
				return true;
			case 60:
				ImageCache.registerImage(GameCanvas.loadImage(new StringBuffer().append("/s").append(GameConfig.parseInt(args[1])).append(".png").toString()),
					new StringBuffer().append("/s").append(GameConfig.parseInt(args[1])).append(".png").toString()
				);
				return true;
			case 61:
				// Two arguments remove the effect with id args[1]. Up to five add a kind 1 effect
				// and more add a kind 2 effect, with the position from args[2] and args[3] and the
				// id from args[1].
				if (args.length <= 2) {
					this.effectLayer.removeEffect(
						GameConfig.parseInt(args[1])
					);
					break;
				}
				if (args.length <= 5) {
					this.effectLayer.addEffect(
						1,
						GameConfig.parseInt(args[2]),
						GameConfig.parseInt(args[3]),
						GameConfig.parseInt(args[1]),
						args
					);
					break;
				}
				this.effectLayer.addEffect(
					2,
					GameConfig.parseInt(args[2]),
					GameConfig.parseInt(args[3]),
					GameConfig.parseInt(args[1]),
					args
				);
				break;
			case 62:
				ImageCache.release(
					new StringBuffer().append("/s").append(GameConfig.parseInt(args[1])).append(".png").toString()
				);
				return true;
			case 63:
				// The queue stops until object args[1] is gone or dead; `activeCount` disables the
				// map objects meanwhile.
				waitingChoice = true;
				choiceResult = GameConfig.parseInt(args[1]);
				++this.activeCount;
				break;
			case 64:
				return true;
			case 65:
				((GameHost) this.display).player.setStat(GameConfig.parseInt(args[1]), 0, GameConfig.parseInt(args[2]));
				return true;
			case 66: {
				int index = 0;
				// Layout: args[1] is the key count n, then n (x, y) tile pairs, then the action
				// list at args[2n+2]. With n 2, the keys are args[2..5] and the actions args[6].
				int count = GameConfig.parseInt(args[1]) << 1;
				Object[] keys = new Object[count / 2];
				for (int i = 0; i < count; i += 2) {
					short[] key = new short[2];
					key[0] = (short) GameConfig.parseInt(args[i + 2]);
					key[1] = (short) GameConfig.parseInt(args[i + 3]);
					keys[index++] = key;
				}

				Object[] actions = GameConfig.splitArray(args[count + 2], '/', ',');
				((GameHost) this.display).mapScreen.triggers.addElement(new ScriptTrigger(keys, actions));
				return true;
			}
			case 67: {
				Unit unit = ((GameHost) this.display).mapScreen.findObject(GameConfig.parseInt(args[1]));
				boolean blocking = GameConfig.parseInt(args[2]) != 0;
				// Changes only when the state differs. Freezing subtracts id+7 from the collision
				// cell under the unit and unfreezing adds it back, so the two always balance.
				if (unit.frozen != blocking) {
					unit.frozen = blocking;
					if (blocking) {
						Unit.collisionMap[unit.targetY * unit.mapWidth + unit.targetX] -= (byte) (unit.id + 7);
					} else {
						Unit.collisionMap[unit.targetY * unit.mapWidth + unit.targetX] += (byte) (unit.id + 7);
					}
				}
				return true;
			}
			case 68:
				conditionEvaluator.assignMemory(args[1]);
				return true;
			case 69:
				// Every sub-command ends the tick. Case 0 removes the effect for kind 1 or 2, case
				// 1 adds a kind 3 effect lasting 70 unless args[3] is given, and case 2 adds a
				// kind 4 effect.
				switch (GameConfig.parseInt(args[1])) {
					case 0: {
						int kind = GameConfig.parseInt(args[2]);
						int effectId;
						switch (kind) {
							case 1:
								effectId = 2147483646;
								break;
							case 2:
								// the falling particles keep id 0
								effectId = 0;
								break;
							default:
								effectId = -1;
								break;
						}

						if (effectId != -1) {
							effectLayer.removeEffect(effectId);
						}
						return false;
					}
					case 1: {
						int duration = 70;
						if (args.length >= 4) {
							duration = GameConfig.parseInt(args[3]);
						}
						this.effectLayer.addEffect(3, 2147483646, GameConfig.parseInt(args[2]), duration, null);
						return false;
					}
					case 2:
						effectLayer.addEffect(
							4, GameConfig.parseInt(args[2]),
							GameConfig.parseInt(args[3]), 0, null
						);
						return false;
					default:
						return false;
				}
			case 71:
				GameConfig.parseInt(args[1]);
				return true;
			case 72: {
				int radius = 0;
				// The radius stays 0 when none is given; the mask is on only for an argument of 1.
				if (args.length > 2) {
					radius = GameConfig.parseInt(args[2]);
				}
				setMask(GameConfig.parseInt(args[1]) == 1, radius);
				break;
			}
			case 75: {
				String text;
				// With args[1] 1 the text is the "SMS-Intro<n>" property, otherwise args[2]. The
				// panel leaves a 5-pixel margin and 26 pixels at the bottom for the corner labels,
				// and holds a `busyCount` until a closing key.
				if (GameConfig.parseInt(args[1]) == 1) {
					int smsId = GameConfig.parseInt(args[2]);
					text = Midlet.getProperty(new StringBuffer().append("SMS-Intro").append(smsId).toString());
				} else {
					text = args[2];
				}

				this.textPanel = new TextPanel();
				this.textPanel.show(text, 5, 5, 240 - 10, 320 - 26, GameConfig.textColor,
					Graphics.LEFT | Graphics.TOP);
				++busyCount;
				break;
			}
			case 77: {
				/* reads the number inside "mem[...]" */
				int end = 0;
				int start;
				// Reads at most five characters after "mem[" looking for ']': "mem[12]" sets
				// `scoreSlot` to 12.
				if ((start = args[1].indexOf("mem[")) != -1) {
					start += 4;
					for (int i = start; i < start + 5; i++) {
						if (args[1].charAt(i) == ']') {
							end = i;
							break;
						}
					}
					scoreSlot = Integer.parseInt(args[1].substring(start, end));
				}
				break;
			}
			case 78:
				savedText = args[1];
				return true;
			case 79: {
				int size;
				// Values of zero or less give a one-element array; all flags start again at zero.
				if ((size = GameConfig.parseInt(args[1])) <= 0) {
					size = 1;
				}
				this.flags = null;
				this.flags = new int[size];
				break;
			}
			default:
				return true;
		}

		return false;
	}
}
