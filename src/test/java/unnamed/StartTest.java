package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import Engine.Midlet;
import java.lang.reflect.Field;
import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;

/** The start: logos, loading, the main menu and its news row. */
public class StartTest {
	@Before
	public void start() {
		EmulatorRunner.start(() -> Midlet.game != null && Midlet.game.script.activeSceneId == 0);
	}

	static Object field(Object owner, String name) throws Exception {
		Field field = NewsScreen.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	static void press(int action) {
		EmulatorRunner.press(Midlet.game.getKeyCode(action));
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
	public void menuSelectionWraps() throws Exception {
		press(Canvas.UP);
		EmulatorRunner.waitFor(() -> selected() == 7, 3000);
		press(Canvas.DOWN);
		EmulatorRunner.waitFor(() -> selected() == 0, 3000);
	}

	static int selected() {
		try {
			return ((Integer) field(null, "selectedIndex")).intValue();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void newsRowShowsOneItem() throws Exception {
		NewsScreen news = Midlet.game.newsScreen;
		press(Canvas.UP);
		press(Canvas.FIRE);
		EmulatorRunner.waitFor(() -> {
			try {
				return ((Integer) field(news, "state")).intValue() == 6;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}, 3000);
		// The shipped news: the first item has a link and a picture, the second neither.
		String url = (String) field(news, "url");
		assertEquals(url.length() > 0 ? "http://localhost/news" : "", url);
		assertEquals(url.length() > 0, field(news, "newsImage") != null);
		assertNotNull(field(news, "panel"));
		Midlet.game.script.switchScene(0);
	}
}
