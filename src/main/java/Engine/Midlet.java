package Engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameHost;
import unnamed.LogoSplash;
import unnamed.ScriptRunner;

/**
 * The MIDlet: creates the game's canvas once, starts loading the data and the logo splash, and runs
 * the game loop while the application is active.
 */
public final class Midlet extends MIDlet {
	public static Midlet instance;
	public static GameHost game;

	private Thread loop;

	protected void startApp() {
		if (game == null) {
			instance = this;
			game = new GameHost();
			ScriptRunner.startLoading();
			game.setRunner(new LogoSplash());
		} else {
			game.soundPlayer.resume();
		}
		Display.getDisplay(this).setCurrent(game);
		// A loop still ending after pauseApp just goes on, so only one loop ever runs.
		game.running = true;
		if (loop == null || !loop.isAlive()) {
			loop = new Thread(game);
			loop.start();
		}
	}

	protected void pauseApp() {
		game.running = false;
		game.soundPlayer.release();
	}

	protected void destroyApp(boolean unconditional) {
		game.running = false;
		game.soundPlayer.stop();
	}

	public static String getProperty(String name) {
		return instance.getAppProperty(name);
	}

	public static void exit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}
}
