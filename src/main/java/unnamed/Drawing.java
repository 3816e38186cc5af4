package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * MIDP 2 drawing helpers: a translucent fill, mirrored images and image regions.
 */
public final class Drawing {
	/* the last fade strip drawn, kept while its colour and level stay the same */
	private static Image strip;
	private static int stripColour;

	/* fills from y to the bottom of the 240x320 screen with the current colour at alpha level/16 */
	public static void fade(Graphics g, int y, int level) {
		int argb = (level * 255 / 16) << 24 | (g.getColor() & 0xFFFFFF);
		if (strip == null || argb != stripColour) {
			int[] pixels = new int[240 * 16];
			for (int i = 0; i < pixels.length; ++i) {
				pixels[i] = argb;
			}

			// Drawn as an image with alpha, which blends where drawRGB may not.
			strip = Image.createRGBImage(pixels, 240, 16, true);
			stripColour = argb;
		}

		for (int top = y; top < 320; top += 16) {
			g.drawImage(strip, 0, top, Graphics.TOP | Graphics.LEFT);
		}
	}

	/* flip is 0, 1 << 13 (horizontal mirror), 2 << 13 (vertical mirror) or 3 << 13 (both) */
	public static void drawTransformed(Graphics g, Image img, int x, int y, int flip) {
		int transform = Sprite.TRANS_NONE;
		switch (flip) {
			case 1 << 13:
				transform = Sprite.TRANS_MIRROR;
				break;
			case 2 << 13:
				transform = Sprite.TRANS_MIRROR_ROT180;
				break;
			case 3 << 13:
				transform = Sprite.TRANS_ROT180;
				break;
			default:
				break;
		}

		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/* draws the w x h region at srcX,srcY of img at x,y; the region is cut at the image's edges */
	public static void drawImage(Graphics g, Image img, int x, int y, int srcX, int srcY, int w, int h, int transform) {
		if (srcX + w > img.getWidth()) {
			w = img.getWidth() - srcX;
		}

		if (srcY + h > img.getHeight()) {
			h = img.getHeight() - srcY;
		}

		g.drawRegion(img, srcX, srcY, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
