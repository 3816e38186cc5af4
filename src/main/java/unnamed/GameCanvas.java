package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's Canvas and its loop: the current screen (the runner) is updated and painted about
 * sixteen times a second and gets the keys. Also holds the sound player and the static helpers for
 * exceptions and images.
 */
public abstract class GameCanvas extends Canvas implements Runnable {
	public static Font font = Font.getDefaultFont();

	public SoundPlayer soundPlayer = new SoundPlayer();

	/* the loop runs while this is set */
	public boolean running;

	private GameScreen runner;
	private boolean busy;

	public static void logError(Exception error) {
		System.out.println("error: " + error);
	}

	/** The image at path, or null when it is missing. */
	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception error) {
			return null;
		}
	}

	/** Resets the old screen, initialises the new one and runs it from now on. */
	public final void setRunner(GameScreen screen) {
		if (runner != null) {
			runner.reset();
		}
		screen.display = this;
		screen.init();
		runner = screen;
	}

	/** While busy, paint shows the runner's loading picture where it has one. */
	public final void setBusy(boolean busy) {
		this.busy = busy;
	}

	public void run() {
		while (running) {
			long start = System.currentTimeMillis();
			runner.update();
			repaint();
			serviceRepaints();
			long rest = 60 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(rest > 5 ? rest : 5);
			} catch (InterruptedException error) {
			}
		}
	}

	protected void paint(Graphics g) {
		if (runner != null && !(busy && runner.shouldPaint(g))) {
			runner.paint(g);
		}
	}

	protected void keyPressed(int keyCode) {
		runner.keyPressed(keyCode);
	}

	protected void keyReleased(int keyCode) {
		runner.keyReleased(keyCode);
	}

	protected void hideNotify() {
		soundPlayer.release();
		runner.onPause();
	}

	protected void showNotify() {
		runner.onResume();
		soundPlayer.resume();
	}

	/** The soft keys give -6 (left) and -7 (right); other keys their Canvas game action. */
	public int getGameAction(int keyCode) {
		if (keyCode == -6 || keyCode == -7) {
			return keyCode;
		}
		try {
			return super.getGameAction(keyCode);
		} catch (IllegalArgumentException error) {
			return 0;
		}
	}

	/** Sound on resumes the looping music; off mutes it. */
	public final void setSoundEnabled(boolean on) {
		soundPlayer.setMuted(!on);
		if (on) {
			soundPlayer.resume();
		}
	}

	/**
	 * Starts a new game (event 0) or continues the saved one, as the main menu's first rows do. A
	 * new game goes back to the map first: the transition queued ahead of its scene runs there.
	 */
	public final void begin(boolean newGame) {
		PointExchange.syncScore(false);
		((GameHost) this).script.pushCommands(newGame ? new Object[] {new String[] {"stage", "3", "0"}, new String[] {"trigger", "0"}}
				: new Object[] {new String[] {"load", "1"}}, false);
	}
}
