package unnamed;

/**
 * This game's canvas: the scenes the script switches between, the script runner and the player.
 */
public final class GameHost extends GameCanvas {
	public MenuCanvas menuCanvas;
	public GameScreen menuScene;
	public MapScreen mapScreen;
	public NewsScreen newsScreen;
	public GameScreen optionScene;
	public MenuPage menuPage;
	public GameScreen extraScreen;

	public ScriptRunner script = new ScriptRunner();
	public Unit player;

	public GameHost() {
		setFullScreenMode(true);
		script.display = this;
	}

	/** The script's "reset": stops the music and starts again from the main menu through "init". */
	public void restart() {
		soundPlayer.stop();
		setRunner(script);
	}
}
