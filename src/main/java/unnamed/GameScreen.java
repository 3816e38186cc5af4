/*
 * Abstract base for GameCanvas screens: subclasses supply paint, init and reset, while update, the
 * key, pause and resume hooks default to doing nothing and shouldPaint defaults to false.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class GameScreen
{
    protected byte keyState = -1;

    public GameCanvas display;

    /**
     * Both space characters count as 8 px and any character above U+00FF as 18 px. Only the
     * remaining characters are measured with GameCanvas.font.
     */
    public static final int charWidth(char c)
    {
        if (c == ' ' || c == '\u3000')
        {
            return 8;
        }

        if (c > '\u00ff')
        {
            return 18;
        }

        return GameCanvas.font.charWidth(c);
    }

    public static final void drawChar(Graphics g, char c, int x, int y, int anchor)
    {
        if (c == ' ' || c == '\u3000')
        {
            return;
        }

        g.drawChar(c, x, y - 1, 20);
    }

    public final int getAction(int keyCode)
    {
        return display.getGameAction(keyCode);
    }

    public abstract void paint(Graphics g);

    public abstract void init();

    public abstract void reset();

    public void update() {}

    public void keyPressed(int keyCode) {}

    public void keyReleased(int keyCode) {}

    public void onPause() {}

    public void onResume() {}

    public boolean shouldPaint(Graphics g)
    {
        return false;
    }
}
