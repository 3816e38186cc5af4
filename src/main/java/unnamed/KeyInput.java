package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * The game keys that are down, numbered 0 UP, 1 RIGHT, 2 DOWN, 3 LEFT, 4 FIRE, 5 left soft key,
 * 6 right soft key. ScriptRunner records presses and releases; movers and the message box read.
 */
public final class KeyInput {
	private static boolean[] down = new boolean[7];

	/* maps a game action (or -6/-7 for the soft keys) to its key; other actions are ignored */
	public static void record(boolean pressed, int gameAction) {
		int key;
		switch (gameAction) {
			case Canvas.UP:
				key = 0;
				break;
			case Canvas.RIGHT:
				key = 1;
				break;
			case Canvas.DOWN:
				key = 2;
				break;
			case Canvas.LEFT:
				key = 3;
				break;
			case Canvas.FIRE:
				key = 4;
				break;
			case -6:
				key = 5;
				break;
			case -7:
				key = 6;
				break;
			default:
				return;
		}

		down[key] = pressed;
	}

	/* true while the key is down since the last clear; consume clears that key after reading */
	public static boolean isPressed(int key, boolean consume) {
		boolean pressed = down[key];
		if (consume) {
			down[key] = false;
		}

		return pressed;
	}

	public static void clear() {
		for (int i = 0; i < down.length; ++i) {
			down[i] = false;
		}
	}

	public static void consume() {
		clear();
	}
}
