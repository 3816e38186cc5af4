package unnamed;

/**
 * Game-wide flags: whether the game is being restarted from its main menu.
 */
public final class GameFlags {
	private static boolean restart;

	public static void setRestart(boolean on) {
		restart = on;
	}
}
