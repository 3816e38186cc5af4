package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image cut into equal frames, numbered left to right, then top to bottom.
 */
public final class ResourceSlot {
	public Image image;
	private int cellWidth;
	private int cellHeight;

	public ResourceSlot(Image image, int frameWidth, int frameHeight) {
		this.image = image;
		this.cellWidth = frameWidth;
		this.cellHeight = frameHeight;
	}

	/* draws the frame with its top-left corner at x,y, then restores the full-screen clip */
	public final void drawFrame(Graphics g, int frame, int x, int y) {
		int columns = this.image.getWidth() / this.cellWidth;
		g.setClip(x, y, this.cellWidth, this.cellHeight);
		g.drawImage(this.image, x - frame % columns * this.cellWidth, y - frame / columns * this.cellHeight, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, 240, 320);
	}

	public final int getFrameWidth() {
		return this.cellWidth;
	}

	public final int getFrameHeight() {
		return this.cellHeight;
	}

	public final int width() {
		return this.image.getWidth();
	}

	public final int height() {
		return this.image.getHeight();
	}
}
