/*
 * Runs a menu screen as a small state machine kept in state. State 0 is a scrolling eight-row
 * menu. State 4 offers two choices that unmute or mute sound before switching on. State 5 requests
 * the WAPURL property. State 6 shows one random news item with its image and link. State 7 hands
 * painting, keys and per-tick work to PointExchange. keyPressed only sets flags, update acts on
 * them and then clears them, and paint draws whichever state is current. init must run first
 * because it loads the images, the entry table and the news list that the other methods read, and
 * reset releases most of them again.
 */
package unnamed;

import Engine.Midlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Main menu screen, also showing news items, sound settings
 * and the save slot selection.
 */
public final class NewsScreen extends GameScreen {
    /**
     * The menu image is drawn from this corner, and clipX and clipY copy it so the one-row clip
     * window starts at the same point.
     */
    private static final int originX = GameConfig.menuX;
    private static final int originY = GameConfig.menuY;
    private static final int clipX = NewsScreen.originX;
    private static final int clipY = NewsScreen.originY;
    /**
     * Static, but init sets it back to 0; it indexes the eight menu rows 0..7, and the up and down
     * handlers in update wrap it at both ends.
     */
    private static int selectedIndex = 0;
    private Image backImage = null;
    private Image menuImage = null;
    private Image heroImage = null;
    private TextPanel panel;
    /**
     * Loaded when a news item is opened; null when the item has no image path, and paint then
     * draws a plain box behind the text instead.
     */
    private Image newsImage = null;
    /**
     * The four panel fields are set together when a news item is opened and give the text area
     * handed to panel.show.
     */
    private int panelY = 0;
    private int panelHeight = 0;
    private int panelX = 0;
    private int panelWidth = 0;
    /**
     * heroFrameTick counts paints in state 4, heroFrame flips between 0 and 1 every third paint,
     * and heroIndex picks a row of heroPositions.
     */
    private short heroFrameTick;
    private byte heroIndex;
    private byte heroFrame;
    /**
     * Each row is an offset added to 32 and 50 in paint, so row 0 places the sprite at (58, 129)
     * and row 1 at (125, 129).
     */
    private short[][] heroPositions = {
            {
                    26, 79
            },
            {
                    93, 79
            }
    };
    /**
     * Values used by this class are 0, 3, 4, 5, 6 and 7; keyPressed ignores keys in 3 and 5.
     */
    private int state = 0;
    private int scrollOffset = 0;
    /**
     * Link of the open news item; an empty string hides the left label and makes the action key in
     * state 6 do nothing.
     */
    private String url = null;
    private short entries[][] = null;
    private Vector newsItems;
    /**
     * These flags are set only by keyPressed and cleared by clearKeys after each update; in state
     * 0 a key sets both its Pressed and Held flag, in state 4 only the Held one.
     */
    private boolean actionPressed = false;
    private boolean upPressed = false;
    private boolean downPressed = false;
    private boolean upHeld = false;
    private boolean downHeld = false;
    private boolean backPressed = false;

    public final void init() {
        // Any exception skips the remaining steps without a message, so a missing image or a short
        // news file leaves the later fields unset.
        try {
            // The table is passed unchanged to GameConfig.drawEntries when state 4 is painted.
            this.entries = (new short[][] {
                    {
                            1, 3, 19, 2
                    },
                    {
                            2, 2, 32, 2
                    },
                    {
                            0, 10, 12, 193
                    },
                    {
                            0, 11, 25, 193
                    },
                    {
                            0, 2, 141, 193
                    },
                    {
                            0, 3, 154, 193
                    },
                    {
                            2, 0, 64, 53
                    },
                    {
                            2, 1, 77, 53
                    },
                    {
                            3, 14, 90, 53
                    },
                    {
                            3, 15, 103, 53
                    },
                    {
                            3, 14, 49, 80
                    },
                    {
                            3, 15, 118, 80
                    }
            });
            this.heroImage = (Image.createImage("/system/5.png"));
            this.backImage = (Image.createImage("/logoback.png"));
            this.menuImage = (Image.createImage("/menu.png"));
            this.state = (0);
            NewsScreen.selectedIndex = (0);
            this.scrollOffset = (0);
            // The news file holds a count byte and then three UTF strings per item; loadFile
            // leaves the data in the shared GameConfig.reader.
            GameConfig.loadFile("/news");
            // The count is a signed byte, so a value above 127 reads as negative and the loop then
            // adds nothing.
            byte count = (GameConfig.reader.readByte());
            this.newsItems = (new Vector());
            // each news item is text, link and image path
            for (int i = (int) ((0)); (i < ((int) (count))); i++) {
                this.newsItems.addElement((GameConfig.reader.readUTF()));
                this.newsItems.addElement((GameConfig.reader.readUTF()));
                this.newsItems.addElement((GameConfig.reader.readUTF()));
            }
            // Drops the shared reader once all items are read.
            GameConfig.reader = (null);
            ((GameHost) this.display).script.effectLayer
                .addEffect(((int) (4)), ((int) (200)), (40), ((int) (0)), (null));
            GameConfig.switchTo(false, this.display, -1);
            this.display.soundPlayer.play(0, ((int) ((-1))));
            this.display.soundPlayer.restoreVolume();
        } catch (Exception _ex) {}
    }
    
    /**
     * After this, states 0 and 4 have no images to paint, so init has to run again before this
     * screen is shown.
     */
    public final void reset() {
        ((GameHost) this.display).script.effectLayer.removeEffect(-1);
        this.backImage = (null);
        this.menuImage = (null);
        this.heroImage = (null);
        this.state = ((int) (0));
        this.entries = (null);
        System.gc();
    }
    
    public final void paint(Graphics graphics) {
        switch (this.state) {
        case 0: {
            // A full-screen clip comes first because the previous frame may have left a narrower
            // one.
            graphics.setClip((0), ((int) (0)), ((int) (240)), ((int) (320)));
            graphics.drawImage(this.backImage, (0), ((int) (0)), (20));
            // The clip is one eighth of the menu image tall, so only one of its eight rows is
            // visible at a time.
            graphics.setClip((NewsScreen.clipX), (NewsScreen.clipY), this.menuImage
                .getWidth(), this.menuImage.getHeight() / 8);
            // scrollOffset shifts the image up so the selected row lands inside the clip window.
            graphics.drawImage(this.menuImage, (NewsScreen.originX), (NewsScreen.originY + this.scrollOffset), (20));
            ((GameHost) this.display).script.effectLayer.render(graphics);
            break;
        }
        case 6: {
            graphics.setClip((0), ((int) (0)), ((int) (240)), ((int) (320)));
            GameConfig.drawPanel(graphics, (0), (0), (240), (320), GameConfig.panelColor, (byte) (2));
            if ((this.newsImage != null)) {
                // The y value reduces to (panelY - height) / 2, centring the image above the
                // panel: with panelY 214 and an image 100 tall it is drawn at y 57.
                graphics.drawImage(this.newsImage, (240 - this.newsImage.getWidth()) / 2, (320 - (320 - this.panelY) - this.newsImage
                    .getHeight()) / 2, (20));
            } else {
                graphics.setColor((16777215));
                // Without an image, a white box is filled starting 2 pixels above the text panel.
                graphics.fillRect((0), this.panelY - 2, (239), this.panelHeight + 2);
                graphics.setColor((16777215));
                graphics.drawRect((0), this.panelY - 2, (239), this.panelHeight + 2);
            }
            this.panel.paint(graphics);
            graphics.setColor(GameConfig.textColor);
            // The left label appears only when there is a link, matching the action key in
            // keyPressed, which does nothing for an empty link.
            if ((this.url.length() != (0))) graphics.drawString("下载", (5), 315, (36));
            graphics.drawString("退出", (235), 315, (40));
            break;
        }
        case 4: {
            GameConfig.drawBackground(graphics);
            GameConfig.drawEntries(graphics, this.entries);
            short[][] positions = this.heroPositions;
            Graphics g = graphics;
            NewsScreen news = this;
            // The tick advances inside paint, so the animation speed follows the paint rate rather
            // than update.
            news.heroFrameTick++;
            // The clip is half the image wide, and the image is moved left by heroFrame halves:
            // with a width of 40, frame 1 draws 20 pixels to the left and shows the right half.
            g.setClip(32 + positions[heroIndex][0], 50 + positions[heroIndex][1], news.heroImage
                .getWidth() / 2, news.heroImage.getHeight());
            g
                .drawImage(news.heroImage, 32 + positions[heroIndex][0] - news.heroFrame * (news.heroImage
                    .getWidth() / 2), 50 + positions[heroIndex][1], (20));
            // Every third paint resets the tick and flips the frame.
            if ((news.heroFrameTick % 3 == ((int) (0)))) {
                news.heroFrameTick = (short) ((0));
                if (((news.heroFrame) == 1)) news.heroFrame = (byte) (0);
                else (news).heroFrame = (byte) (1);
            }

            // Restores the full-screen clip so later drawing is not confined to the sprite cell.
            g.setClip((0), ((int) (0)), ((int) (240)), ((int) (320)));
            break;
        }
        case 7: {
            PointExchange.paint(graphics);
            break;
        }
        }
    }
    
    public final void update() {
        // The first switch acts on key flags, then clearKeys runs, then a second switch does
        // per-state work. A state entered in the first switch, such as 5 or 7, therefore gets its
        // work in the same call.
        NewsScreen news = this;
        switch (news.state) {
        case 0: {
            // Rows 0 and 1 sync the score and then push a trigger or load command. Rows 2 and 3
            // turn sound on or off. Row 4 opens the choice screen, row 5 the WAP link, row 6 point
            // exchange and row 7 a news item.
            if (news.actionPressed) {
                switch (NewsScreen.selectedIndex) {
                case 0:
                    PointExchange.syncScore(false);
                    ((GameHost) news.display).script.pushCommands((new String[] {
                        "trigger", "0"
                    }), false);
                    break;
                case 1:
                    PointExchange.syncScore(false);
                    ((GameHost) news.display).script.pushCommands((new String[] {
                        "load", "1"
                    }), false);
                    break;
                case 2: {
                    news.display.setSoundEnabled((true));
                }
                    break;
                
                case 3: {
                    news.display.setSoundEnabled((false));
                }
                    break;
                case 4: {
                    news.state = (4);
                    news.heroIndex = (byte) (0);
                }
                    break;
                case 5: {
                    news.state = (5);
                    break;
                }
                case 6: {
                    PointExchange.syncScore(false);
                    PointExchange.init(true, news.display);
                    news.state = ((int) (7));
                    break;
                }
                case 7: {
                    int color = GameConfig.textColor;
                    news.panel = (new TextPanel());
                    news.panelWidth = ((int) (230));
                    news.panelHeight = ((int) (76));
                    news.panelX = ((int) (5));
                    // 320 - 76 - 2 - 18 - 10 gives 214, so the panel ends 30 pixels above the
                    // bottom, leaving room for the labels drawn at y 315.
                    news.panelY = ((int) (320 - news.panelHeight - 2 - 18 - 10));
                    // Items are stored flat in triples, so index 2 reads element 6 as text, 7 as
                    // link and 8 as image path.
                    int index = ((int) (GameConfig.random(news.newsItems.size() / 3)));
                    try {
                        String imagePath = (String) news.newsItems.elementAt(index * 3 + 2);
                        if ((imagePath.length() > ((int) ((0))))) {
                            news.newsImage = (Image.createImage(new StringBuffer()
                                .append("/").append(imagePath).toString()));
                            // Text is white over an image and uses the normal text colour
                            // otherwise; if loading throws, color stays at GameConfig.textColor
                            // and newsImage is not replaced.
                            color = (16777215);
                        } else {
                            news.newsImage = (null);
                            color = GameConfig.textColor;
                        }
                    } catch (Exception _ex) {}
                    news.url = ((String) news.newsItems.elementAt(index * 3 + 1));
                    String text = (String) news.newsItems.elementAt((int) (index * 3));
                    news.panel.show(text, news.panelX, news.panelY, news.panelWidth, news.panelHeight, color, 20);
                    news.state = (6);
                    break;
                }
                }
            } else if (news.upPressed) {
                // Moving up from row 0 wraps to row 7.
                if (NewsScreen.selectedIndex <= ((int) (0))) {
                    NewsScreen.selectedIndex = (7);
                } else NewsScreen.selectedIndex--;
                // The value is (-selectedIndex * height) / 8: with an image 160 tall and row 3
                // selected, it is -60.
                news.scrollOffset = (((int) ((-(NewsScreen.selectedIndex))) * news.menuImage
                    .getHeight() / 8));
            } else if (news.upHeld) {
                if (NewsScreen.selectedIndex <= ((int) (0))) {
                    NewsScreen.selectedIndex = (7);
                } else NewsScreen.selectedIndex--;
                news.scrollOffset = (((int) ((-(NewsScreen.selectedIndex))) * news.menuImage
                    .getHeight() / 8));
            } else if (news.downHeld) {
                // Moving down from row 7 wraps to row 0.
                if (NewsScreen.selectedIndex >= ((int) (7))) {
                    NewsScreen.selectedIndex = (0);
                } else NewsScreen.selectedIndex++;
                news.scrollOffset = (((int) ((-(NewsScreen.selectedIndex))) * news.menuImage
                    .getHeight() / 8));
            } else if (news.downPressed) {
                if (NewsScreen.selectedIndex >= ((int) (7))) {
                    NewsScreen.selectedIndex = (0);
                } else NewsScreen.selectedIndex++;
                news.scrollOffset = (((int) ((-(NewsScreen.selectedIndex))) * news.menuImage
                    .getHeight() / 8));
            }
            break;
        }
        case 4: {
            // Up and down cycle through the rows of heroPositions, wrapping at both ends.
            if (news.upHeld) {
                news.heroIndex--;
                if (news.heroIndex < ((byte) ((0)))) {
                    news.heroIndex = (byte) ((news.heroPositions.length - 1));
                }
            } else if (news.downHeld) {
                news.heroIndex++;
                if (news.heroIndex > ((byte) ((news.heroPositions.length - 1)))) {
                    news.heroIndex = (byte) (0);
                }
            } else if (news.actionPressed) {
                // Choice 0 unmutes, starts sound 0 and passes 1 to switchTo; choice 1 mutes and
                // passes 0.
                switch (news.heroIndex) {
                case 0: {
                    news.display.soundPlayer.setMuted(false);
                    news.display.soundPlayer.play(0, (-1));
                    news.display.soundPlayer.restoreVolume();
                    GameConfig.switchTo(true, news.display, 1);
                }
                    break;
                
                case 1: {
                    news.display.soundPlayer.setMuted(true);
                    GameConfig.switchTo(true, news.display, 0);
                }
                    break;
                
                }
            } else if (news.backPressed) {
                // The back key returns to the menu without choosing.
                news.state = (0);
            }
            break;
        }
        }
        
        // Because flags are cleared here, holding a key does not repeat it; keyPressed has to fire
        // again.
        news.clearKeys();
        switch (news.state) {
        case 0: {
            ((GameHost) news.display).script.effectLayer.update();
            break;
        }
        case 5: {
            // State 5 runs once: the link is requested, any exception from the request is ignored,
            // and the menu returns.
            String url = Midlet.getProperty("WAPURL");
            try {
                ((MIDlet) Midlet.instance).platformRequest(url);
            } catch (Exception _ex) {}
            (news).state = (0);
            return;
        }
        case 7: {
            // submit runs on every update in state 7; the screen leaves when
            // PointExchange.backRequested is set, and that flag is cleared here so the next visit
            // starts false.
            PointExchange.submit();
            if ((PointExchange.backRequested)) {
                PointExchange.releaseImages();
                news.state = (0);
                news.heroIndex = (byte) (0);
                PointExchange.backRequested = (false);
            }
            break;
        }
        }
    }
    
    /**
     * Key codes become flags for states 0 and 4, go straight to PointExchange in state 7, and act
     * immediately in state 6.
     */
    public final void keyPressed(int keyCode) {
        switch (this.state) {
        case 5: {
            return;
        }
        case 7: {
            PointExchange.handleKey(keyCode);
            return;
        }
        case 3: {
            return;
        }
        case 0: {
            switch (getAction(keyCode)) {
            // Codes 8 and -6 both select.
            case 8:
            case -6: {
                this.actionPressed = (true);
                break;
            }
            case 2:
            // Codes 1 and 2 both move up; codes 5 and 6 both move down.
            case 1: {
                this.upHeld = (true);
                this.upPressed = (true);
                break;
            }
            case 6:
            case 5: {
                this.downHeld = (true);
                this.downPressed = (true);
                break;
            }
            }
            break;
        }
            
        case 4: {
            switch (getAction(keyCode)) {
            case 8:
            case -6: {
                this.actionPressed = (true);
                break;
            }
            // State 4 takes only code 2 for up and code 5 for down, plus -7 for back.
            case 2: {
                this.upHeld = (true);
                break;
            }
            case 5: {
                this.downHeld = (true);
                break;
            }
            case -7: {
                this.backPressed = (true);
            }
                break;
            
            }
            break;
        }
        case 6: {
            switch (getAction(keyCode)) {
            case 6:
            case 1: {
                // Up and down are passed to the text panel as their action code.
                this.panel.handleKey(getAction(keyCode));
                break;
            }
            case 8:
            case -6: {
                // Both paths return, so the action key never falls through into the -7 case that
                // quits.
                try {
                    if ((this.url.length() != ((int) ((0))))) {
                        ((MIDlet) Midlet.instance).platformRequest(this.url);
                        ((GameHost) this.display).script.quit();
                    }
                    return;
                } catch (Exception _ex) {
                    return;
                }
            }
            // The -7 key quits from the news view.
            case -7: {
                ((GameHost) this.display).script.quit();
            }
            }
        }
        }
    }
    
    /**
     * Called after every update and on every key release, so a flag never outlives one update
     * call.
     */
    private void clearKeys() {
        this.actionPressed = false;
        this.upPressed = false;
        this.downPressed = false;
        this.upHeld = false;
        this.downHeld = false;
        this.backPressed = false;
    }
    
    /**
     * Clears all key flags.
     */
    public final void keyReleased(int keyCode) {
        clearKeys();
    }
    
}
