package unnamed;

import static unnamed.EmulatorRunner.field;
import static unnamed.EmulatorRunner.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import Engine.Midlet;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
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
	public void newsRowShowsEachItemsTextOnWhatItIsDrawnOn() {
		NewsScreen news = Midlet.game.newsScreen;
		boolean[] seen = new boolean[2];
		for (int tries = 0; tries < 20 && !(seen[0] && seen[1]); tries++) {
			press(Canvas.UP);
			press(Canvas.FIRE);
			EmulatorRunner.waitFor(() -> ((Integer) field(NewsScreen.class, news, "state")).intValue() == 6, 3000);
			// The shipped news: the first item has a link and a picture, the second neither.
			String url = (String) field(NewsScreen.class, news, "url");
			assertEquals(url.length() > 0 ? "http://localhost/news" : "", url);
			assertEquals(url.length() > 0, field(NewsScreen.class, news, "newsImage") != null);
			seen[url.length() > 0 ? 0 : 1] = true;
			// the item's text and the soft-key labels differ from the panel or white strip under them
			Image shot = Image.createImage(240, 320);
			news.paint(shot.getGraphics());
			int top = ((Integer) field(NewsScreen.class, news, "panelY")).intValue();
			assertTrue(shows(shot, top, 76, rgb(shot, 3, top - 1)));
			assertTrue(shows(shot, 300, 16, rgb(shot, 120, 310)));
			Midlet.game.script.switchScene(0);
		}
		assertTrue(seen[0] && seen[1]);
	}

	static int rgb(Image image, int x, int y) {
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, x, y, 1, 1);
		return pixel[0] & 0xFFFFFF;
	}

	/* some pixel of the rows from y, inside the panel's text margins, is not the background */
	static boolean shows(Image image, int y, int height, int background) {
		int[] pixels = new int[230 * height];
		image.getRGB(pixels, 0, 230, 5, y, 230, height);
		for (int i = 0; i < pixels.length; i++) {
			if ((pixels[i] & 0xFFFFFF) != background) {
				return true;
			}
		}
		return false;
	}
}
