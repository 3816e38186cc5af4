package unnamed;

/**
 * Moves a unit one tile over several calls. offsetX/Y is the tile marked occupied, width/height
 * the tile left, speed/hp the tile faced, targetX/Y the destination. Facing 0..3 steps up, right,
 * down, left.
 */
public class Mover {

    public ScriptRunner state;  
    private int pendingDir;  

    public Mover(ScriptRunner sheet) {
        state = sheet;
    }

    public boolean resetPosition(Unit unit) { 

        // Snaps the pixel position to its tile, and every tile field starts on that tile.
        unit.gridCol = (short)(unit.widthPx / GameConfig.tileSize);
        unit.gridRow = (short)(unit.heightPx / GameConfig.tileSize);
        unit.targetX = unit.gridCol;
        unit.targetY = unit.gridRow;
        unit.offsetX = unit.gridCol;  
        unit.offsetY = unit.gridRow;
        unit.width = unit.gridCol;  
        unit.height = unit.gridRow;
        unit.speed = unit.gridCol;
        unit.hp = unit.gridRow;
        unit.attacking = false;
        unit.prevFacing = -1;

        // mark the occupied tile
        if (!unit.frozen)
            Unit.pixelData[unit.targetY * unit.posX + unit.targetX] += (byte)(unit.seed + 7);
        return false;
    }

    public boolean step(Unit unit) { 

        // While a move runs, ticks counts down. At -1 the move ends and onFinish runs.
        if (unit.attacking) {
            unit.ticks--;
            if (unit.ticks < 0) {
                unit.attacking = false;
                onFinish(unit);
            }
        }

        if (!unit.attacking) {
            // The unit briefly turns to nextFacing and fires its event. The old facing returns on
            // the next idle call.
            if (unit.finished) {
                unit.prevFacing = unit.facing;
                unit.setFrame(unit.nextFacing);
                state.pushCommands(unit.userData, false);
                unit.finished = false;
                return false;
            } else {
                if (unit.prevFacing != -1) {
                    unit.setFrame(unit.prevFacing);
                    unit.prevFacing = -1;
                }
                // damage and armor are this call's vertical and horizontal pixel deltas.
                // pendingDir stays -1 unless canMove meets another unit.
                unit.damage = 0;  
                unit.armor = 0;
                pendingDir = -1; 
                // onIdle may queue more steps by raising state.
                if (unit.state <= 0)
                    onIdle(unit);  
                if (unit.state > 0) { 
                    unit.attacking = true;  
                    // A move takes scale / colorIndex calls of colorIndex pixels each. With scale
                    // 16 and colorIndex 4, ticks 3 gives four calls and 16 pixels.
                    unit.ticks = (short)((GameConfig.tileSize / unit.colorIndex) - 1);
                    switch (unit.facing) {

                    case 0:  
                        setTarget(unit.facing, unit);
                        if (canMove(unit, unit.targetX, unit.targetY - 1)) {
                            unit.height = unit.targetY;
                            unit.width = unit.targetX;
                            unit.targetY--;
                            unit.damage = (short) -unit.colorIndex;  
                        }
                        break;
                    case 1:  
                        setTarget(unit.facing, unit);
                        if (canMove(unit, unit.targetX + 1, unit.targetY)) {
                            unit.height = unit.targetY;
                            unit.width = unit.targetX;
                            unit.targetX++;
                            unit.armor = (short) unit.colorIndex;  
                        }
                        break;
                    case 2:  
                        setTarget(unit.facing, unit);
                        if (canMove(unit, unit.targetX, unit.targetY + 1)) {
                            unit.height = unit.targetY;
                            unit.width = unit.targetX;
                            unit.targetY++;
                            unit.damage = (short) unit.colorIndex;  
                        }
                        break;
                    case 3:  
                        setTarget(unit.facing, unit);
                        if (canMove(unit, unit.targetX - 1, unit.targetY)) {
                            unit.height = unit.targetY;
                            unit.width = unit.targetX;
                            unit.targetX--;
                            unit.armor = (short) -unit.colorIndex;  
                        }
                        break;
                    }
                    if (unit.armor == 0 && unit.damage == 0) {
                        // When onBlocked handles it, state is kept and the step is retried.
                        // Otherwise the step is dropped.
                        if (unit.facing < 4 && onBlocked(unit, pendingDir)) {
                            return false;
                        } else {
                            unit.state--;  
                            return false;
                        }
                    } else {
                        // move the occupancy mark from the old tile to the new one
                        if (!unit.frozen) {
                            // offsetX/Y still names the old tile here and is updated only
                            // afterwards.
                            Unit.pixelData[unit.offsetY * unit.posX + unit.offsetX] -= (byte) (unit.seed + 7);
                            Unit.pixelData[unit.targetY * unit.posX + unit.targetX] += (byte) (unit.seed + 7);
                        }
                        unit.state--;
                        unit.offsetX = unit.targetX; 
                        unit.offsetY = unit.targetY;
                    }

                }
            }
        }
        if (unit.armor != 0 || unit.damage != 0) {
            unit.widthPx += unit.armor;
            unit.heightPx += unit.damage;
            return true;
        } else
            return false;
    }
    
    /**
     * Outside the grid is always blocked, even for frozen units. Inside it, frozen units ignore
     * occupancy.
     */
    private boolean canMove(Unit unit, int col, int row) {

        int tile;

        if ((col >= 0) && (col < unit.posX) && (row >= 0) && (row < unit.posY)) {
            if (unit.frozen)
                return true;
            tile = (row * unit.posX + col); 
            // Cells are bytes, so negatives are read back as 0..255. Seed 200 stores 207 as -49,
            // which reads as 207 and gives pendingDir 200.
            if ((tile = (int)Unit.pixelData[tile]) < 0)
                tile += 256;
            // values from 7 up mark a tile occupied by another unit
            if (tile >= 7) { 
                pendingDir = (int)(tile - 7);  
                return false;
            } else
                return true;
        } else
            return false;
    }

    /**
     * Hooks for subclasses. By default a blocked step is not handled.
     */
    public void onIdle(Unit unit) {  }   
    public boolean onBlocked(Unit unit, int direction) { return false; }
    public void onFinish(Unit unit) {   }  

    /**
     * Stores the faced tile in speed/hp even when the move is then blocked.
     */
    private static void setTarget(int direction, Unit unit) {
        switch (direction) {

        case 0: 
            unit.speed = (short) unit.targetX; 
            unit.hp = (short) (unit.targetY - 1);
            break;
        case 1:  
            unit.speed = (short) (unit.targetX + 1);  
            unit.hp = (short) unit.targetY;
            break;
        case 2: 
            unit.speed = (short) unit.targetX;
            unit.hp = (short) (unit.targetY + 1);
            break;
        case 3:  
            unit.speed = (short) (unit.targetX - 1);  
            unit.hp = (short) unit.targetY;
            break;
        }
    }
}
