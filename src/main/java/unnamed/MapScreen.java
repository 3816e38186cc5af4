/*
 * Draws and scrolls a tile map with animated tiles, depth-sorted units and full-screen effects.
 * load reads the layers and animation sequences from a stream. update advances animation frames,
 * calls release on each unit, and either steps a scripted scroll towards focusX/focusY or keeps
 * the focus unit centred through scrollBy, which clamps the offset to the map. paint keeps the
 * static base layer in two alternating off-screen buffers and reuses the previous frame shifted by
 * the scroll. It then draws animated tiles, units, the overlay layer, weapon icons and the effects
 * straight to the screen. init must run before paint so that the buffers exist.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScreen extends GameScreen
{
    /**
     * Frame source for map cells: a cell value v above 0 draws frame v, and 0 leaves the cell
     * unpainted.
     */
    ResourceSlot tileSet;

    public int sceneIndex;
    public String tileSetName = null;

    /**
     * Effect switches read by paint. letterbox adds black bars at the top and bottom, showOverlay
     * applies the fade colour, and showHighlight blacks out everything except a window around the
     * focus unit.
     */
    public boolean letterbox = false;
    public boolean showOverlay = false;
    public boolean showHighlight = false;
    public int highlightRadius = 2;
    public ResourceSlot highlightSprite;

    public int width, height;
    private int layerCount;

    /**
     * Each layer holds width*height bytes in row-major order, with the cell at row*width+col.
     * overlayTiles exists only when the stream's layer count exceeds 2 and is drawn above the
     * units. tiles is the base layer kept in the buffers.
     */
    public byte[] overlayTiles;
    public byte[] upperTiles;
    public byte[] tiles;

    /**
     * In each sequence, element 0 is the ticks per frame and the remaining elements are frame
     * numbers. animTable slot k+1 holds animation k's current frame, so a cell -n shows slot n and
     * slot 0 goes unused.
     */
    CommandQueue animations = new CommandQueue();
    private byte[] animTable;

    public Vector triggers;

    public short[] unitTiles;

    public Object[] sceneCommands;

    public Vector objects = new Vector();

    /**
     * Screen position of the map's top-left pixel. scrollBy keeps it between (screen size - map
     * size) and 0 for large maps, or at the centring offset for small ones.
     */
    public int offsetX, offsetY;

    /**
     * focus is followed on every update unless scrolling is set. A scripted scroll instead moves
     * towards focusX/focusY by up to scrollSpeed px per update, or in one jump when scrollSpeed is
     * not positive.
     */
    Unit focus;
    boolean scrolling;
    int scrollSpeed;

    private int WIDTH = 240;
    private int HEIGHT = 320;
    private Vector visibleSorted = new Vector();

    private int animTick;

    int focusX, focusY;

    public final void init()
    {
        // The buffers are built only once. Later calls rebuild only a missing second image or its
        // Graphics, and a rebuilt Graphics sets needsRedraw so the next paint draws the base layer
        // in full instead of shifting old contents.
        try
        {
            if (buffers == null)
            {
                buffers = new Image[2];
                buffers[0] = Image.createImage(WIDTH, HEIGHT);
                buffers[1] = Image.createImage(WIDTH, HEIGHT);
                bufferGraphics = new Graphics[2];
                bufferGraphics[0] = buffers[0].getGraphics();
                bufferGraphics[0].setClip(0, 0, WIDTH, HEIGHT);
                bufferGraphics[1] = buffers[1].getGraphics();
                bufferGraphics[1].setClip(0, 0, WIDTH, HEIGHT);
            }

            if (buffers[1] == null)
            {
                buffers[1] = Image.createImage(WIDTH, HEIGHT);
            }

            if (bufferGraphics[1] == null)
            {
                bufferGraphics[1] = buffers[1].getGraphics();
                bufferGraphics[1].setClip(0, 0, WIDTH, HEIGHT);
                needsRedraw = true;
            }
        }
        catch (Exception e)
        {
            GameCanvas.logError(e);
        }
    }

    public final void reset() {}

    /**
     * Reads, in order: width and height as ints, a layer-count byte, the base layer, the overlay
     * layer only when the count exceeds 2, the upper layer, then an animation count byte and the
     * animations. Any read error is swallowed and leaves the fields as far as they got.
     */
    final void load(DataInputStream stream)
    {
        try
        {
            width = stream.readInt();
            height = stream.readInt();

            layerCount = stream.readByte();

            int size = width * height;
            tiles = new byte[size];
            stream.readFully(tiles, 0, width * height);

            if (layerCount > 2)
            {
                overlayTiles = new byte[size];
                stream.readFully(overlayTiles, 0, width * height);
            }

            upperTiles = new byte[size];
            stream.readFully(upperTiles, 0, width * height);

            byte animCount;
            // With a count of zero or less, the animation queue and animTable keep whatever they
            // held before.
            if ((animCount = stream.readByte()) > 0)
            {
                // Load animations
                animations.clear();

                // The extra slot exists because animated cells are stored as -n and index slot n.
                animTable = new byte[animCount + 1];
                for (int i = 0; i < animCount; i++)
                {
                    // The length byte itself is not stored. For example, a length byte of 3 reads
                    // 4 bytes: a ticks-per-frame value and three frames.
                    byte[] animation = new byte[stream.readByte() + 1];
                    for (int j = 0; j < animation.length; j++)
                    {
                        animation[j] = stream.readByte();
                    }
                    animations.push(animation);
                }
            }

            stream.close();
            System.gc();
        }
        catch (Exception e) {}
    }

    /**
     * The animator is rebuilt only when path is a different String object, since != compares
     * references.
     */
    public final void setPlayerAnimation(String path)
    {
        Unit player = ((GameHost) display).player;
        if (player.animPath != path)
        {
            player.animPath = path;
            player.animator = null;
            player.animator = new SpriteAnimation(path);
        }
    }

    /**
     * Returns the first object with the given id, or null when none matches or objects is null.
     */
    public final Unit findObject(int id)
    {
        if (objects == null)
        {
            return null;
        }

        for (int i = 0; i < objects.size(); i++)
        {
            Unit object;
            if ((object = (Unit) objects.elementAt(i)).id == id)
            {
                return object;
            }
        }

        return null;
    }

    public final void setObjectsEnabled(boolean enabled)
    {
        for (int i = 0; i < objects.size(); i++)
        {
            ((Unit) objects.elementAt(i)).enabled = enabled;
        }
    }

    /**
     * Adds the delta on each axis and clamps the result so the map keeps covering the screen. An
     * axis on which the map fits ignores the delta and centres the map instead. With tileSize 16,
     * a 20-column map is 320 px wide, so offsetX stays in -80..0; a 10-column map is 160 px wide
     * and gets offsetX 40. The previous offset is saved for paint's shift.
     */
    private void scrollBy(int offsetX, int offsetY)
    {
        int tileSize = GameConfig.tileSize;

        prevOffsetX = this.offsetX;
        prevOffsetY = this.offsetY;

        int mapPixelWidth;
        if ((mapPixelWidth = tileSize * width) <= WIDTH)
        {
            this.offsetX = (WIDTH - mapPixelWidth) / 2;
        }
        else
        {
            this.offsetX += offsetX;

            if (this.offsetX > 0)
            {
                this.offsetX = 0;
            }

            if (this.offsetX + mapPixelWidth < WIDTH)
            {
                this.offsetX = WIDTH - mapPixelWidth;
            }
        }

        int mapPixelHeight;
        if ((mapPixelHeight = tileSize * height) <= HEIGHT)
        {
            this.offsetY = (HEIGHT - mapPixelHeight) / 2;
        }
        else
        {
            this.offsetY += offsetY;

            if (this.offsetY > 0)
            {
                this.offsetY = 0;
            }

            if (this.offsetY + mapPixelHeight < HEIGHT)
            {
                this.offsetY = HEIGHT - mapPixelHeight;
            }
        }
    }

    /**
     * pixelX and pixelY act as the focus unit's map pixel position. The offset ends so the
     * focus tile's centre sits mid-screen. Example: tile 16 puts the unit at screen x 112, its
     * tile spanning 112..128 around centre 120.
     */
    final void centerOnFocus()
    {
        // The arguments are the desired offset minus the current one, because scrollBy adds rather
        // than sets. Its clamping means the focus is not centred near a map edge.
        scrollBy(WIDTH / 2 - offsetX - focus.pixelX - GameConfig.tileSize / 2,
            HEIGHT / 2 - offsetY - focus.pixelY - GameConfig.tileSize / 2);
    }

    /**
     * Redraws one base-layer row (horizontal, with perpAxis as the row and i as the column) or one
     * column (perpAxis as the column, i as the row). paint uses it to fill the edge exposed by a
     * scroll. Cells that toUnsigned leaves at 0 or below are skipped here.
     */
    private void drawTileRange(Graphics g, ResourceSlot tileSet, boolean horizontal, int start, int end, int perpAxis)
    {
        int primaryPos = perpAxis * GameConfig.tileSize;
        for (int i = start; i < end; i++)
        {
            int tileIndex;
            if (horizontal)
            {
                if ((tileIndex = toUnsigned(tiles[perpAxis * width + i])) > 0)
                {
                    tileSet.drawFrame(g, tileIndex, offsetX + i * GameConfig.tileSize, offsetY + primaryPos);
                }
            }
            else
            {
                if ((tileIndex = toUnsigned(tiles[i * width + perpAxis])) > 0)
                {
                    tileSet.drawFrame(g, tileIndex, offsetX + primaryPos, offsetY + i * GameConfig.tileSize);
                }
            }
        }
    }

    /**
     * Draws within the range firstRow..endRow and firstCol..endCol that paint computes earlier in
     * the same frame. A negative cell, which is possible only when animTable exists, draws the
     * current animation frame; for example, cell -2 draws animTable[2].
     */
    private void drawLayer(Graphics g, ResourceSlot tileSet, byte[] layer, int isOverlay)
    {
        int tile;
        int drawX = 0, drawY = 0;
        int gridStartX = firstCol * GameConfig.tileSize;
        int gridX = gridStartX;
        int gridY = offsetY + firstRow * GameConfig.tileSize;

        for (int row = firstRow; row < endRow; row++)
        {
            drawX = offsetX + gridX;
            int rowTileOffset = row * width;

            for (int col = firstCol; col < endCol; col++)
            {
                tile = toUnsigned(layer[rowTileOffset + col]);

                if (tile > 0)
                {
                    tileSet.drawFrame(g, tile, drawX, gridY);
                }

                if (isOverlay == 0 && tile > 0)
                {
                    tileSet.drawFrame(g, tile, drawX, gridY);
                }
                else if (tile < 0 && animTable != null)
                {
                    tileSet.drawFrame(g, animTable[-tile], drawX, gridY);
                }

                drawX += GameConfig.tileSize;
            }

            gridY += GameConfig.tileSize;
        }
    }

    private int lastDx, lastDy;

    public final void update()
    {
        try
        {
            // Animation k uses element tick / delay % frames + 1. With a delay of 4 and 3 frames,
            // ticks 0-3 show element 1, ticks 4-7 element 2, ticks 8-11 element 3, and tick 12
            // wraps back to element 1.
            if (animTable != null)
            {
                byte[] animation;

                for (int i = 0; i < animations.commands.size; i++)
                {
                    animation = (byte[]) animations.commands.items[i % animations.commands.size];
                    animTable[i + 1] = animation[animTick / animation[0] % (animation.length - 1) + 1];
                }

                animTick++;
            }

            if (objects != null)
            {
                for (int i = 0; i < objects.size(); i++)
                {
                    ((Unit) objects.elementAt(i)).release();
                }
            }

            if (scrolling)
            {
                // dx and dy are the offset change that would place focusX/focusY at the screen
                // centre.
                int dx = WIDTH / 2 - offsetX - focusX;
                int dy = HEIGHT / 2 - offsetY - focusY;

                boolean done = false;
                if (scrollSpeed > 0)
                {
                    // An unchanged delta since the last step means scrollBy's clamp stopped
                    // progress at a map edge, so the scroll ends there just as it does on arrival.
                    if ((lastDx == dx && lastDy == dy) || (dx == 0 && dy == 0))
                    {
                        done = true;
                    }
                    else
                    {
                        int scrollAmtX, scrollAmtY;
                        // Moves up to scrollSpeed along the longer axis and scales the other axis
                        // with integer division. For example, dx -40, dy -10 and speed 4 give
                        // steps of -4 and -1. A zero dx here would require a zero dy, which is
                        // already handled, so neither division divides by zero.
                        if (Math.abs(dx) >= Math.abs(dy))
                        {
                            scrollAmtX = Math.abs(dx) > scrollSpeed ? GameConfig.sign(dx) * scrollSpeed : dx;
                            scrollAmtY = scrollAmtX * dy / dx;
                        }
                        else
                        {
                            scrollAmtY = Math.abs(dy) > scrollSpeed ? GameConfig.sign(dy) * scrollSpeed : dy;
                            scrollAmtX = scrollAmtY * dx / dy;
                        }

                        scrollBy(scrollAmtX, scrollAmtY);
                        lastDx = dx;
                        lastDy = dy;
                    }
                }
                else
                {
                    scrollBy(dx, dy);
                    done = true;
                }

                if (done)
                {
                    // Each finished scroll decrements the host script's busyCount by exactly one.
                    scrolling = false;
                    ((GameHost) display).script.busyCount--;
                }
            }
            else if (focus != null)
            {
                centerOnFocus();
            }
        }
        catch (Exception e)
        {
            GameConfig.log("S_Main err:" + e);
        }
    }

    /**
     * Both images hold only the static base layer. Anything drawn into them would be carried into
     * later frames by the shifted copy.
     */
    private Image[] buffers = null;

    public Graphics[] bufferGraphics = null;

    /**
     * Forces paint to redraw the whole base layer instead of shifting the previous buffer, and is
     * cleared once that redraw is done.
     */
    public boolean needsRedraw = true;

    /**
     * The buffer drawn in this frame; the other buffer holds the previous frame's base layer.
     */
    int bufferIndex = 0;

    /**
     * Visible cell range with exclusive end values, recomputed by paint each frame and read by
     * drawLayer.
     */
    private int firstCol, endCol, firstRow, endRow;

    public final void paint(Graphics g)
    {
        try
        {
            int nextBuffer = (bufferIndex + 1) % bufferGraphics.length;

            Graphics bg = bufferGraphics[bufferIndex];
            bg.setClip(0, 0, WIDTH, HEIGHT);
            bg.setColor(0, 0, 0);
            bg.fillRect(0, 0, WIDTH, HEIGHT);

            if (tileSet != null)
            {
                // With tileSize 16, width 20 and offsetX -40: firstCol = 40/16 = 2 and endCol = 20
                // - (18*16 - 240)/16 + 1 = 18, so columns 2..17 cover screen x -8..248. Division
                // truncates towards zero, so a positive centring offset gives a start below 0,
                // which is clamped.
                firstCol = (0 - offsetX) / GameConfig.tileSize;
                if (firstCol < 0)
                {
                    firstCol = 0;
                }

                endCol = width - ((width - firstCol) * GameConfig.tileSize - WIDTH) / GameConfig.tileSize + 1;
                if (endCol > width)
                {
                    endCol = width;
                }

                firstRow = (0 - offsetY) / GameConfig.tileSize;
                if (firstRow < 0)
                {
                    firstRow = 0;
                }

                endRow = height - ((height - firstRow) * GameConfig.tileSize - HEIGHT) / GameConfig.tileSize + 1;
                if (endRow > height)
                {
                    endRow = height;
                }

                // Repainting two edge strips cannot cover a jump of more than one tile, so the
                // whole base layer is redrawn instead.
                if (Math.abs(prevOffsetX - offsetX) > GameConfig.tileSize || Math.abs(prevOffsetY - offsetY) > GameConfig.tileSize)
                {
                    needsRedraw = true;
                }

                if (needsRedraw)
                {
                    drawLayer(bg, tileSet, tiles, 0);
                    needsRedraw = false;
                }
                else
                {
                    // Copies the previous buffer shifted by the scroll, then repaints the two rows
                    // or columns on the exposed side. A shift of up to one tile can expose a strip
                    // that spans two cells.
                    int deltaX = offsetX - prevOffsetX, deltaY = offsetY - prevOffsetY;
                    bg.drawImage(buffers[nextBuffer], deltaX, deltaY, 20);

                    if (deltaX < 0)
                    {
                        drawTileRange(bg, tileSet, false, firstRow, endRow, endCol - 1);
                        drawTileRange(bg, tileSet, false, firstRow, endRow, endCol - 2);
                    }

                    if (deltaX > 0)
                    {
                        drawTileRange(bg, tileSet, false, firstRow, endRow, firstCol);
                        drawTileRange(bg, tileSet, false, firstRow, endRow, firstCol + 1);
                    }

                    if (deltaY < 0)
                    {
                        drawTileRange(bg, tileSet, true, firstCol, endCol, endRow - 1);
                        drawTileRange(bg, tileSet, true, firstCol, endCol, endRow - 2);
                    }

                    if (deltaY > 0)
                    {
                        drawTileRange(bg, tileSet, true, firstCol, endCol, firstRow);
                        drawTileRange(bg, tileSet, true, firstCol, endCol, firstRow + 1);
                    }
                }

                // Recorded after drawing so that the next frame's shift is measured from what this
                // buffer shows.
                prevOffsetX = offsetX;
                prevOffsetY = offsetY;
            }

            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            g.drawImage(buffers[bufferIndex], 0, 0, 20);

            // Animated cells are drawn straight to the screen on every frame because their frame
            // changes with animTick. Raw bytes are used here, so nothing is drawn in this pass
            // without animTable.
            if (tileSet != null)
            {
                int tile;
                int drawX;
                int gridX = firstCol * GameConfig.tileSize;
                int gridY = offsetY + firstRow * GameConfig.tileSize;

                for (int row = firstRow; row < endRow; row++)
                {
                    drawX = offsetX + gridX;
                    int rowTileOffset = row * width;

                    for (int col = firstCol; col < endCol; col++)
                    {
                        if ((tile = tiles[rowTileOffset + col]) < 0 && animTable != null)
                        {
                            tileSet.drawFrame(g, animTable[-tile], drawX, gridY);
                        }

                        drawX += GameConfig.tileSize;
                    }

                    gridY += GameConfig.tileSize;
                }
            }

            int rightEdge, bottomEdge;

            visibleSorted.removeAllElements();

            // Keeps units whose screen position is above -48 and below the right and bottom edges,
            // so sprites partly off the top or left still draw.
            for (int i = 0; i < objects.size(); i++)
            {
                Unit object = (Unit) objects.elementAt(i);

                rightEdge = offsetX + object.pixelX;
                bottomEdge = offsetY + object.pixelY;

                if (rightEdge > -48 && rightEdge < WIDTH && bottomEdge > -48 && bottomEdge < HEIGHT)
                {
                    // Keep the visible objects ordered by their vertical position
                    int idx;
                    // Inserts after every unit with an equal or smaller pixelY. Lower units
                    // therefore draw later and overlap higher ones, and units with equal pixelY
                    // keep their list order.
                    for (idx = 0; idx < visibleSorted.size() &&
                         ((Unit) visibleSorted.elementAt(idx)).pixelY <= object.pixelY; idx++)
                    {
                    }

                    visibleSorted.insertElementAt(object, idx);
                }
            }

            for (int i = 0; i < visibleSorted.size(); i++)
            {
                Unit sprite = (Unit) visibleSorted.elementAt(i);

                if (sprite.visible && sprite.animator != null)
                {
                    sprite.animator.draw(g, offsetX + sprite.pixelX, offsetY + sprite.pixelY);
                }
            }

            // Drawn after the units so that this layer covers them.
            if (tileSet != null && overlayTiles != null)
            {
                drawLayer(g, tileSet, overlayTiles, 1);
            }

            int weaponWidth, weaponHeight;

            if (GameConfig.iconSheet != null)
            {
                weaponHeight = GameConfig.iconSheet.getFrameHeight();
                weaponWidth = GameConfig.iconSheet.getFrameWidth();

                int objCount = visibleSorted.size();

                for (int i = 0; i < objCount; i++)
                {
                    Unit weaponObj;

                    // Draws an icon for units whose weaponIndex is not -1 and whose shieldIndex is
                    // 0 or below, whether visible or not. The icon is centred on the unit's tile
                    // and bottom-aligned; for example, tileSize 16 with an 8x8 icon places it 4 px
                    // in and 8 px down.
                    if ((weaponObj = (Unit) visibleSorted.elementAt(i)).weaponIndex != -1 &&
                        GameConfig.iconSheet != null && weaponObj.shieldIndex <= 0)
                    {
                        GameConfig.iconSheet.drawFrame(g,
                                         weaponObj.weaponIndex,
                                         offsetX + weaponObj.pixelX + (GameConfig.tileSize - weaponWidth) / 2,
                                         offsetY + weaponObj.pixelY + GameConfig.tileSize - weaponHeight);
                    }
                }
            }

            g.setClip(0, 0, WIDTH, HEIGHT);

            if (letterbox)
            {
                g.setColor(0);

                // rightEdge is reused here as a tile count. With tileSize 16, 320/16/2 - 1 = 9, so
                // each bar is 9/2 = 4 tiles (64 px) tall. A count of 1 or less becomes 2, which
                // gives one-tile bars.
                if ((rightEdge = HEIGHT / GameConfig.tileSize / 2 - 1) <= 1)
                {
                    rightEdge = 2;
                }

                g.fillRect(0, 0, WIDTH, rightEdge / 2 * GameConfig.tileSize);
                g.fillRect(0, HEIGHT - rightEdge / 2 * GameConfig.tileSize, WIDTH, rightEdge / 2 * GameConfig.tileSize);
            }

            if (showOverlay)
            {
                g.setColor(GameConfig.fadeColor[0], GameConfig.fadeColor[1], GameConfig.fadeColor[2]);
                Drawing.fade(g, 0, GameConfig.fadeLevel);
            }

            // Leaves a square window reaching highlightRadius tiles beyond the focus tile on each
            // side; radius 2 with tileSize 16 gives an 80x80 px window. highlightSprite is drawn
            // at each corner with a different transform. focus and highlightSprite must be set;
            // otherwise the exception ends paint without advancing bufferIndex.
            if (showHighlight)
            {
                g.setClip(0, 0, WIDTH, HEIGHT);
                g.setColor(0);

                int x = 0, y = 0;

                y = focus.pixelY + offsetY - GameConfig.tileSize * highlightRadius;
                g.fillRect(x, 0, WIDTH, y);

                x = focus.pixelX + offsetX - GameConfig.tileSize * highlightRadius;
                int leftX = x;
                g.fillRect(0, y, x, HEIGHT);
                Drawing.drawTransformed(g, highlightSprite.image, x, y, 0);

                x = focus.pixelX + offsetX + GameConfig.tileSize + GameConfig.tileSize * highlightRadius;
                g.fillRect(x, y, WIDTH - x, HEIGHT);
                Drawing.drawTransformed(g, highlightSprite.image, x - highlightSprite.getFrameWidth(), y, 1 << 13);

                y = focus.pixelY + offsetY + GameConfig.tileSize + GameConfig.tileSize * highlightRadius;
                g.fillRect(0, y, WIDTH, HEIGHT - y);
                Drawing.drawTransformed(g, highlightSprite.image, x - highlightSprite.getFrameWidth(), y - highlightSprite.getFrameHeight(), 3 << 13);

                Drawing.drawTransformed(g, highlightSprite.image, leftX, y - highlightSprite.getFrameHeight(), 2 << 13);
            }

            // Swaps the buffers so the one just filled becomes the source for the next frame's
            // shifted copy.
            bufferIndex = nextBuffer;
        }
        catch (Exception e) {}
    }

    /**
     * Paints only while script.activeSceneId is 1 or 2.
     */
    public final boolean shouldPaint(Graphics g)
    {
        return ((GameHost) display).script.activeSceneId == 1 ||
            ((GameHost) display).script.activeSceneId == 2;
    }

    /**
     * The offset that the current buffer contents correspond to. scrollBy sets it before each move
     * and paint sets it after each draw.
     */
    private int prevOffsetX, prevOffsetY;

    /**
     * Without an animation table, negative bytes are read as unsigned, so -1 becomes 255 and tile
     * numbers can reach 255. With a table, negative values stay negative to mark animated cells.
     */
    private int toUnsigned(int value)
    {
        if (value >= 0 || animTable != null)
        {
            return value;
        }

        if (value + 256 < 256)
        {
            return value + 256;
        }

        return value;
    }
}
