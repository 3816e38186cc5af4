/*
 * Models a placed map sprite: its pixel and tile position, movement and facing fields, animation
 * sequence, stats and carried items. The constructor builds one or three party members, turns tile
 * coordinates into pixels and then sets frame, layer, controller and command list in that order.
 * Each tick, release asks the controller to step the unit and advances the animation. updateItems
 * adds copies of item templates from ImageCache or removes items by id, keeping the equipped
 * indexes pointing at the right items. setEquipped adds or subtracts an item's points in the first
 * member's stats.
 */
package unnamed;

import java.util.Vector;

/**
 * Placed sprite whose stats live in parts[0].entries and whose equipped items are tracked by
 * kind in equipped. collisionMap is static, so every unit reads and fades the buffer passed to the
 * most recent setOrigin call.
 */
public final class Unit {
    /**
     * When false, UnitController.onIdle stops before reading any direction key.
     */
    public boolean enabled = true;
    
    /**
     * Pixel position; setController derives gridCol and gridRow from it.
     */
    public int pixelX;
    
    public int pixelY;
    
    /**
     * mapWidth is the row stride that fadePixel uses into collisionMap; setOrigin sets both sizes.
     */
    public int mapWidth;
    
    public int mapHeight;
    
    /**
     * Shared by all units. setOrigin replaces it for every instance, and fadePixel indexes it with
     * mapWidth as the row stride.
     */
    public static byte[] collisionMap;
    
    public Object[] userData;
    
    public int id;
    
    public String label;
    
    /**
     * Taken from StepSizes.pixels by speed id in the constructor.
     */
    public byte stepSize;
    
    /**
     * While true, fadePixel leaves collisionMap untouched.
     */
    public boolean frozen = false;
    
    public Mover controller;
    
    public CommandQueue commandList;
    
    public boolean dead;
    
    public boolean visible = true;
    
    /**
     * UnitController.onIdle reverses the facing once and clears this flag.
     */
    public boolean turning;
    
    public short gridCol;
    
    public short gridRow;
    
    public short occupiedX;
    
    public short occupiedY;
    
    public short prevX;
    
    public short prevY;
    
    public short facedX;
    
    public short facedY;
    
    /**
     * Tile coordinates read by fadePixel and passed to enterTile by UnitController.onFinish.
     */
    public short targetX;
    
    public short targetY;
    
    public short stepX;
    
    public short stepY;
    
    public boolean moving;
    
    public short ticks;
    
    public byte steps;
    
    /**
     * Directions 0..3; UnitController takes (facing + 2) % 4 as the opposite direction.
     */
    public byte facing;
    
    /**
     * Set by setDirection; while true, UnitController.onIdle returns at once and reads no input.
     */
    public boolean finished;
    
    public byte nextFacing;
    
    public byte prevFacing;
    
    /**
     * UnitController sets this when resetting, blocked or entering a tile and clears it at the end
     * of onIdle.
     */
    public boolean busy;
    
    public boolean moved;
    
    /**
     * When false, release advances only the animation and skips controller.step.
     */
    public boolean autoRelease = true;
    
    public SpriteAnimation animator;
    
    /**
     * frame and layer cache the last sequence ids so setFrame and setLayer skip the animator when
     * nothing changed.
     */
    public byte frame;
    
    private byte layer;
    
    public byte bodyIndex = (byte) (-1);
    
    public byte weaponIndex = (byte) (-1);
    
    public byte shieldIndex = (byte) (-1);
    
    public String animPath = null;
    
    public PartyMember[] parts;
    
    /**
     * Copied from stat 11, column 0 in the constructor and not updated by setStat afterwards.
     */
    public int money = 0;
    
    // index of the equipped effect per kind, -1 when empty
    short[] equipped = new short[3];
    
    /**
     * Holds Item objects whose positions equipped refers to; updateItems keeps the list at 99 or
     * fewer.
     */
    Vector items = new Vector();
    
    /**
     * frame and layer start at 0, so a dir or layerId of 0 skips the animator call. With a null
     * path the animator stays null, so a non-zero dir or layerId throws; the catch logs it and the
     * later assignments are skipped.
     */
    public Unit(int id, String name, int col, int row, byte dir, byte layerId, byte speedId, byte partId, String path, Mover mover, CommandQueue stack, byte reserved, Object[] data) {
        try {
            this.animPath = null;
            this.moved = (false);
            // Every slot starts at -1, since 0 would already point at item 0.
            for (int i = (int) (0); (i < 3); i++) {
                this.equipped[i] = -1;
            }
            if ((path != null)) {
                this.animator = (new SpriteAnimation(path));
            }
            // Part id 1 builds three members with ids 1, 2 and 3. Any other id builds one member.
            // Stat reads and writes only ever touch parts[0].
            if ((partId == (byte) (1))) {
                this.parts = new PartyMember[3];
                this.parts[0] = new PartyMember(partId);
                this.parts[1] = new PartyMember(partId + 1);
                this.parts[2] = new PartyMember(partId + 2);
            } else {
                this.parts = new PartyMember[1];
                this.parts[0] = new PartyMember(partId);
            }
            this.id = id;
            if ((name == null)) {
                // A null name falls back to the name of the first member.
                this.label = this.parts[(int) (0)].name;
            } else {
                this.label = name;
            }
            this.money = this.getStat(11, 0);
            // Tile to pixel: if tileSize were 16, col 3 would give pixelX 48.
            this.pixelX = col * GameConfig.tileSize;
            this.pixelY = row * GameConfig.tileSize;
            this.facing = (dir);
            this.bodyIndex = ((byte) (-1));
            // speedId must be a valid index into StepSizes.pixels.
            this.stepSize = StepSizes.pixels[speedId];
            this.setFrame(dir);
            this.setLayer(layerId);
            // setController computes the grid cell from the pixelX and pixelY set above, so these
            // assignments have to come first.
            this.setController(mover);
            this.setCommandList(stack);
            this.userData = (data);
            this.controller = mover;
            this.weaponIndex = ((byte) (-1));
        } catch (Exception ex) {
            GameCanvas.logError(ex);
        }
    }
    
    /**
     * Reads only the first member. id and index must be in range for its entries table.
     */
    public final short getStat(int id, int index) {
        return this.parts[(int) (0)].entries[id][index];
    }
    
    /**
     * value is cast to short before storing, so it wraps outside -32768..32767. Column 2 of stats
     * 6 and 7 is then capped at column 0 plus column 1: with 100 and 20 there, storing 150 leaves
     * 120.
     */
    public final void setStat(int id, int index, int value) {
        this.parts[(int) (0)].entries[id][index] = (short) (value);
        if (((id == ((int) (6))) && (index == ((int) (2))))) {
            if ((this.parts[(int) (0)].entries[id][index] > (this.parts[(int) (0)].entries[((int) (6))][(int) (0)] + this.parts[(int) (0)].entries[((int) (6))][(int) (1)]))) {
                this.parts[(int) (0)].entries[id][index] = (short) ((this.parts[(int) (0)].entries[((int) (6))][(int) (0)] + this.parts[(int) (0)].entries[((int) (6))][(int) (1)]));
            }
        } else if (((id == ((int) (7))) && (index == ((int) (2))))) {
            if ((this.parts[(int) (0)].entries[id][index] > (this.parts[(int) (0)].entries[((int) (7))][(int) (0)] + this.parts[(int) (0)].entries[((int) (7))][(int) (1)]))) {
                this.parts[(int) (0)].entries[id][index] = (short) ((this.parts[(int) (0)].entries[((int) (7))][(int) (0)] + this.parts[(int) (0)].entries[((int) (7))][(int) (1)]));
            }
        }
    }
    
    // Adds (enable) or removes the stat bonuses of the effect at index i
    public final void setEquipped(int i, boolean enable) {
        // i must be a valid index into items; the item's kind picks which slot changes.
        Item byteBuffer = (Item) this.items.elementAt(i);
        // Kind picks the slot. Points 3..13 map onto column 1 of stats 0..10. A kind outside 0..2
        // changes nothing. Enabling overwrites equipped[kind] without undoing an effect already
        // there, and enabling the same index twice adds its points twice. Enable and disable calls
        // must therefore be paired.
        if (enable) {
            switch (byteBuffer.kind) {
            case 0: {
                this.equipped[0] = (short) i;
                this.parts[(int) (0)].entries[(int) (0)][(int) (1)] += (byteBuffer.points[(int) (3)]);
                this.parts[(int) (0)].entries[(int) (1)][(int) (1)] += (byteBuffer.points[(int) (4)]);
                this.parts[(int) (0)].entries[(int) (2)][(int) (1)] += (byteBuffer.points[(int) (5)]);
                this.parts[(int) (0)].entries[(int) (3)][(int) (1)] += (byteBuffer.points[(int) (6)]);
                this.parts[(int) (0)].entries[(int) (4)][(int) (1)] += (byteBuffer.points[(int) (7)]);
                this.parts[(int) (0)].entries[(int) (5)][(int) (1)] += (byteBuffer.points[(int) (8)]);
                this.parts[(int) (0)].entries[(int) (6)][(int) (1)] += (byteBuffer.points[(int) (9)]);
                this.parts[(int) (0)].entries[(int) (7)][(int) (1)] += (byteBuffer.points[(int) (10)]);
                this.parts[(int) (0)].entries[(int) (8)][(int) (1)] += (byteBuffer.points[(int) (11)]);
                this.parts[(int) (0)].entries[((int) (9))][(int) (1)] += (byteBuffer.points[(int) (12)]);
                this.parts[(int) (0)].entries[((int) (10))][(int) (1)] += (byteBuffer.points[(int) (13)]);
            } break;
            case 1: {
                this.equipped[1] = (short) i;
                this.parts[(int) (0)].entries[(int) (0)][(int) (1)] += (byteBuffer.points[(int) (3)]);
                this.parts[(int) (0)].entries[(int) (1)][(int) (1)] += (byteBuffer.points[(int) (4)]);
                this.parts[(int) (0)].entries[(int) (2)][(int) (1)] += (byteBuffer.points[(int) (5)]);
                this.parts[(int) (0)].entries[(int) (3)][(int) (1)] += (byteBuffer.points[(int) (6)]);
                this.parts[(int) (0)].entries[(int) (4)][(int) (1)] += (byteBuffer.points[(int) (7)]);
                this.parts[(int) (0)].entries[(int) (5)][(int) (1)] += (byteBuffer.points[(int) (8)]);
                this.parts[(int) (0)].entries[(int) (6)][(int) (1)] += (byteBuffer.points[(int) (9)]);
                this.parts[(int) (0)].entries[(int) (7)][(int) (1)] += (byteBuffer.points[(int) (10)]);
                this.parts[(int) (0)].entries[(int) (8)][(int) (1)] += (byteBuffer.points[(int) (11)]);
                this.parts[(int) (0)].entries[((int) (9))][(int) (1)] += (byteBuffer.points[(int) (12)]);
                this.parts[(int) (0)].entries[((int) (10))][(int) (1)] += (byteBuffer.points[(int) (13)]);
            } break;
            case 2: {
                this.equipped[2] = (short) i;
                this.parts[(int) (0)].entries[(int) (0)][(int) (1)] += (byteBuffer.points[(int) (3)]);
                this.parts[(int) (0)].entries[(int) (1)][(int) (1)] += (byteBuffer.points[(int) (4)]);
                this.parts[(int) (0)].entries[(int) (2)][(int) (1)] += (byteBuffer.points[(int) (5)]);
                this.parts[(int) (0)].entries[(int) (3)][(int) (1)] += (byteBuffer.points[(int) (6)]);
                this.parts[(int) (0)].entries[(int) (4)][(int) (1)] += (byteBuffer.points[(int) (7)]);
                this.parts[(int) (0)].entries[(int) (5)][(int) (1)] += (byteBuffer.points[(int) (8)]);
                this.parts[(int) (0)].entries[(int) (6)][(int) (1)] += (byteBuffer.points[(int) (9)]);
                this.parts[(int) (0)].entries[(int) (7)][(int) (1)] += (byteBuffer.points[(int) (10)]);
                this.parts[(int) (0)].entries[(int) (8)][(int) (1)] += (byteBuffer.points[(int) (11)]);
                this.parts[(int) (0)].entries[((int) (9))][(int) (1)] += (byteBuffer.points[(int) (12)]);
                this.parts[(int) (0)].entries[((int) (10))][(int) (1)] += (byteBuffer.points[(int) (13)]);
            } break;
            }
        } else {
            // Disabling sets the kind's slot to -1 even when it held a different index.
            switch (byteBuffer.kind) {
            case 0: {
                this.equipped[0] = -1;
                this.parts[(int) (0)].entries[(int) (0)][(int) (1)] -= (byteBuffer.points[(int) (3)]);
                this.parts[(int) (0)].entries[(int) (1)][(int) (1)] -= (byteBuffer.points[(int) (4)]);
                this.parts[(int) (0)].entries[(int) (2)][(int) (1)] -= (byteBuffer.points[(int) (5)]);
                this.parts[(int) (0)].entries[(int) (3)][(int) (1)] -= (byteBuffer.points[(int) (6)]);
                this.parts[(int) (0)].entries[(int) (4)][(int) (1)] -= (byteBuffer.points[(int) (7)]);
                this.parts[(int) (0)].entries[(int) (5)][(int) (1)] -= (byteBuffer.points[(int) (8)]);
                this.parts[(int) (0)].entries[(int) (6)][(int) (1)] -= (byteBuffer.points[(int) (9)]);
                this.parts[(int) (0)].entries[(int) (7)][(int) (1)] -= (byteBuffer.points[(int) (10)]);
                this.parts[(int) (0)].entries[(int) (8)][(int) (1)] -= (byteBuffer.points[(int) (11)]);
                this.parts[(int) (0)].entries[((int) (9))][(int) (1)] -= (byteBuffer.points[(int) (12)]);
                this.parts[(int) (0)].entries[((int) (10))][(int) (1)] -= (byteBuffer.points[(int) (13)]);
            } break;
            case 1: {
                this.equipped[1] = -1;
                this.parts[(int) (0)].entries[(int) (0)][(int) (1)] -= (byteBuffer.points[(int) (3)]);
                this.parts[(int) (0)].entries[(int) (1)][(int) (1)] -= (byteBuffer.points[(int) (4)]);
                this.parts[(int) (0)].entries[(int) (2)][(int) (1)] -= (byteBuffer.points[(int) (5)]);
                this.parts[(int) (0)].entries[(int) (3)][(int) (1)] -= (byteBuffer.points[(int) (6)]);
                this.parts[(int) (0)].entries[(int) (4)][(int) (1)] -= (byteBuffer.points[(int) (7)]);
                this.parts[(int) (0)].entries[(int) (5)][(int) (1)] -= (byteBuffer.points[(int) (8)]);
                this.parts[(int) (0)].entries[(int) (6)][(int) (1)] -= (byteBuffer.points[(int) (9)]);
                this.parts[(int) (0)].entries[(int) (7)][(int) (1)] -= (byteBuffer.points[(int) (10)]);
                this.parts[(int) (0)].entries[(int) (8)][(int) (1)] -= (byteBuffer.points[(int) (11)]);
                this.parts[(int) (0)].entries[((int) (9))][(int) (1)] -= (byteBuffer.points[(int) (12)]);
                this.parts[(int) (0)].entries[((int) (10))][(int) (1)] -= (byteBuffer.points[(int) (13)]);
            } break;
            case 2: {
                this.equipped[2] = -1;
                this.parts[(int) (0)].entries[(int) (0)][(int) (1)] -= (byteBuffer.points[(int) (3)]);
                this.parts[(int) (0)].entries[(int) (1)][(int) (1)] -= (byteBuffer.points[(int) (4)]);
                this.parts[(int) (0)].entries[(int) (2)][(int) (1)] -= (byteBuffer.points[(int) (5)]);
                this.parts[(int) (0)].entries[(int) (3)][(int) (1)] -= (byteBuffer.points[(int) (6)]);
                this.parts[(int) (0)].entries[(int) (4)][(int) (1)] -= (byteBuffer.points[(int) (7)]);
                this.parts[(int) (0)].entries[(int) (5)][(int) (1)] -= (byteBuffer.points[(int) (8)]);
                this.parts[(int) (0)].entries[(int) (6)][(int) (1)] -= (byteBuffer.points[(int) (9)]);
                this.parts[(int) (0)].entries[(int) (7)][(int) (1)] -= (byteBuffer.points[(int) (10)]);
                this.parts[(int) (0)].entries[(int) (8)][(int) (1)] -= (byteBuffer.points[(int) (11)]);
                this.parts[(int) (0)].entries[((int) (9))][(int) (1)] -= (byteBuffer.points[(int) (12)]);
                this.parts[(int) (0)].entries[((int) (10))][(int) (1)] -= (byteBuffer.points[(int) (13)]);
            } break;
            }
        }

    }
    
    // Negative count removes that many effects with the given id, positive count adds copies of it
    public final boolean updateItems(int i, int count, boolean flag) {
        // Byte indexes are enough because updateItems keeps items at 99 or fewer.
        byte indexIterator;
        byte slotIndex1;
        if ((count < ((int) (0)))) {
            for (indexIterator = 0; indexIterator < this.items.size(); indexIterator++) {
                // Each match is removed. Any equipped slot pointing past it is shifted down one,
                // and a slot pointing at it is unequipped first, while setEquipped can still read
                // that item.
                if (i == ((Item) this.items.elementAt(indexIterator)).id) {
                    for (slotIndex1 = 0; slotIndex1 < this.equipped.length; slotIndex1++) {
                        if (this.equipped[slotIndex1] != -1) {
                            if (this.equipped[slotIndex1] > indexIterator) {
                                this.equipped[slotIndex1]--;
                            } else if (this.equipped[slotIndex1] == indexIterator) {
                                this.setEquipped(indexIterator, false);
                            }
                        }
                    }
                    this.items.removeElementAt(indexIterator);
                    // Stepping back keeps the element that slid into this index from being
                    // skipped.
                    indexIterator--;
                    ++count;
                    // Removal stops once count reaches zero. With ids [5, 7, 5], count -1 and i 5,
                    // only index 0 goes, and an equipped 2 becomes 1. If fewer matches exist than
                    // requested, count stays negative and the method still returns true.
                    if ((count >= ((int) (0)))) {
                        break;
                    }

                }

            }

        }
        if ((count > ((int) (0)))) {
            for (slotIndex1 = (byte) ((0)); (slotIndex1 < count); slotIndex1++) {
                // Copies are added until the list holds 99: from 97 items, asking for 5 adds 2 and
                // then returns false, keeping the 2 already added.
                if (this.items.size() >= 99) {
                    return false;
                }
                // points, weights and costs are copied element by element, so later changes to
                // this item do not touch the ImageCache template.
                short[] points = (new short[ImageCache.getItemInfo(i).points.length]);
                for (short s = (short) ((0)); (s < points.length); s++) {
                    points[(int) (s)] = (ImageCache.getItemInfo(i).points[(int) (s)]);
                }
                short[] weights = (null);
                if ((ImageCache.getItemInfo(i).weights != null)) {
                    weights = (new short[ImageCache.getItemInfo(i).weights.length]);
                    for (short s = (short) ((0)); (s < weights.length); s++) {
                        weights[(int) (s)] = (ImageCache.getItemInfo(i).weights[(int) (s)]);
                    }
                }
                short[] costs = (null);
                if ((ImageCache.getItemInfo(i).costs != null)) {
                    costs = (new short[ImageCache.getItemInfo(i).costs.length]);
                    for (short s = (short) ((0)); (s < costs.length); s++) {
                        costs[(int) (s)] = (ImageCache.getItemInfo(i).costs[(int) (s)]);
                    }
                }
                Item item = new Item(ImageCache.getItemInfo(i).id, ImageCache.getItemInfo(i).kind, ImageCache.getItemInfo(i).name, ImageCache.getItemInfo(i).title, points, weights, costs);
                this.items.addElement(item);
            }

        }
        return true;
    }
    
    /**
     * controller must be set, since resetPosition is called on it, and the shared collisionMap
     * changes for every unit.
     */
    public final void setOrigin(int x, int y, byte[] data) {
        this.mapWidth = x;
        this.mapHeight = y;
        Unit.collisionMap = data;
        this.controller.resetPosition(this);
    }
    
    public final void setController(Mover controller) {
        this.controller = (controller);
        // Grid cell from pixels: pixelX 48 with tileSize 16 gives gridCol 3.
        this.gridCol = (short) (this.pixelX / GameConfig.tileSize);
        this.gridRow = (short) (this.pixelY / GameConfig.tileSize);
        this.steps = 0;
    }
    
    public final void setCommandList(CommandQueue list) {
        // Resets dead, moving and ticks along with the new queue.
        this.commandList = list;
        this.dead = (false);
        this.moving = false;
        this.ticks = (short) ((0));
    }
    
    public final void setDirection(int dir_facing) {
        // Sets finished, so UnitController.onIdle stops taking input for this unit; prevFacing
        // keeps the facing in place before the change.
        this.finished = true;
        this.nextFacing = (byte) (dir_facing);
        this.prevFacing = (this.facing);
    }
    
    public final void fadePixel() {
        if (this.frozen) {
            return;
        }
        // Index is targetY * mapWidth + targetX: with mapWidth 20, targetY 3 and targetX 5 it is 65. The
        // byte there drops by id + 7 and wraps below -128.
        Unit.collisionMap[this.targetY * this.mapWidth + this.targetX] -= (byte) (this.id + 7);
    }
    
    public final void setFrame(byte animId) {
        if ((animId == this.frame)) {
            return;
        }
        this.frame = (byte) (animId);
        this.animator.setVariantSeq(this.frame);
    }
    
    public final void setLayer(byte animId) {
        if ((this.layer == animId)) {
            return;
        }
        this.layer = (byte) (animId);
        this.animator.setBaseSeq(this.layer);
    }
    
    /**
     * Runs once per tick: the controller moves the unit first, then the animation advances one
     * frame.
     */
    public final void release() {
        if ((this.autoRelease && (this.controller != null))) {
            this.controller.step(this);
        }
        if ((this.animator != null)) {
            this.animator.nextFrame();
        }
    }
    
}
