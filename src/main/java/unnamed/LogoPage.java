/*
 * GameScreen subclass whose constructor, init, reset and paint all do nothing, so it draws
 * nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LogoPage extends GameScreen {

    public LogoPage() {
    }

    public final void init() {
    }

    public final void reset() {
    }

    public final void paint(Graphics g) {
    }
}
