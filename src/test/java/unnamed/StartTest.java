package unnamed;

import static unnamed.EmulatorRunner.field;
import static unnamed.EmulatorRunner.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import Engine.Midlet;
import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;

/** The start: logos, loading, the main menu and its news row. */
public class StartTest {
	@Before
	public void start() {
		EmulatorRunner.start(() -> Midlet.game != null && Midlet.game.script.activeSceneId == 0);
	}

	@Test
	public void startLoadsTheDataAndReachesTheMainMenu() {
		assertFalse(ScriptRunner.pendingStart);
		assertEquals(16, GameConfig.tileSize);
		assertEquals(20, GameConfig.mapWidth);
		assertNotNull(ImageCache.findMover("manual"));
		assertNotNull(GameConfig.loadingSheet);
	}

	@Test
	public void menuSelectionWraps() {
		press(Canvas.UP);
		EmulatorRunner.waitFor(() -> selected() == 7, 3000);
		press(Canvas.DOWN);
		EmulatorRunner.waitFor(() -> selected() == 0, 3000);
	}

	static int selected() {
		return ((Integer) field(NewsScreen.class, null, "selectedIndex")).intValue();
	}

	@Test
	public void newsRowShowsOneItem() {
		NewsScreen news = Midlet.game.newsScreen;
		press(Canvas.UP);
		press(Canvas.FIRE);
		EmulatorRunner.waitFor(() -> ((Integer) field(NewsScreen.class, news, "state")).intValue() == 6, 3000);
		// The shipped news: the first item has a link and a picture, the second neither.
		String url = (String) field(NewsScreen.class, news, "url");
		assertEquals(url.length() > 0 ? "http://localhost/news" : "", url);
		assertEquals(url.length() > 0, field(NewsScreen.class, news, "newsImage") != null);
		assertNotNull(field(NewsScreen.class, news, "panel"));
		Midlet.game.script.switchScene(0);
	}
}
