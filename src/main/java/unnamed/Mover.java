package unnamed;

/**
 * Moves a unit one tile over several calls. occupiedX/Y is the tile marked occupied, prevX/Y
 * the tile left, facedX/Y the tile faced, targetX/Y the destination. Facing 0..3 steps up, right,
 * down, left.
 */
public class Mover {

    public ScriptRunner script;  
    private int pendingDir;  

    public Mover(ScriptRunner script) {
        this.script = script;
    }

    public boolean resetPosition(Unit unit) { 

        // Snaps the pixel position to its tile, and every tile field starts on that tile.
        unit.gridCol = (short)(unit.pixelX / GameConfig.tileSize);
        unit.gridRow = (short)(unit.pixelY / GameConfig.tileSize);
        unit.targetX = unit.gridCol;
        unit.targetY = unit.gridRow;
        unit.occupiedX = unit.gridCol;  
        unit.occupiedY = unit.gridRow;
        unit.prevX = unit.gridCol;  
        unit.prevY = unit.gridRow;
        unit.facedX = unit.gridCol;
        unit.facedY = unit.gridRow;
        unit.moving = false;
        unit.prevFacing = -1;

        // mark the occupied tile
        if (!unit.frozen)
            Unit.collisionMap[unit.targetY * unit.mapWidth + unit.targetX] += (byte)(unit.id + 7);
        return false;
    }

    public boolean step(Unit unit) { 

        // While a move runs, ticks counts down. At -1 the move ends and onFinish runs.
        if (unit.moving) {
            unit.ticks--;
            if (unit.ticks < 0) {
                unit.moving = false;
                onFinish(unit);
            }
        }

        if (!unit.moving) {
            // The unit briefly turns to nextFacing and fires its event. The old facing returns on
            // the next idle call.
            if (unit.finished) {
                unit.prevFacing = unit.facing;
                unit.setFrame(unit.nextFacing);
                script.pushCommands(unit.userData, false);
                unit.finished = false;
                return false;
            } else {
                if (unit.prevFacing != -1) {
                    unit.setFrame(unit.prevFacing);
                    unit.prevFacing = -1;
                }
                // stepY and stepX are this call's vertical and horizontal pixel deltas.
                // pendingDir stays -1 unless canMove meets another unit.
                unit.stepY = 0;  
                unit.stepX = 0;
                pendingDir = -1; 
                // onIdle may queue more steps by raising steps.
                if (unit.steps <= 0)
                    onIdle(unit);  
                if (unit.steps > 0) { 
                    unit.moving = true;  
                    // A move takes scale / stepSize calls of stepSize pixels each. With scale
                    // 16 and stepSize 4, ticks 3 gives four calls and 16 pixels.
                    unit.ticks = (short) (GameConfig.tileSize / unit.stepSize - 1);
                    switch (unit.facing) {

                    case 0:  
                        setTarget(unit.facing, unit);
                        if (canMove(unit, unit.targetX, unit.targetY - 1)) {
                            unit.prevY = unit.targetY;
                            unit.prevX = unit.targetX;
                            unit.targetY--;
                            unit.stepY = (short) -unit.stepSize;  
                        }
                        break;
                    case 1:  
                        setTarget(unit.facing, unit);
                        if (canMove(unit, unit.targetX + 1, unit.targetY)) {
                            unit.prevY = unit.targetY;
                            unit.prevX = unit.targetX;
                            unit.targetX++;
                            unit.stepX = (short) unit.stepSize;  
                        }
                        break;
                    case 2:  
                        setTarget(unit.facing, unit);
                        if (canMove(unit, unit.targetX, unit.targetY + 1)) {
                            unit.prevY = unit.targetY;
                            unit.prevX = unit.targetX;
                            unit.targetY++;
                            unit.stepY = (short) unit.stepSize;  
                        }
                        break;
                    case 3:  
                        setTarget(unit.facing, unit);
                        if (canMove(unit, unit.targetX - 1, unit.targetY)) {
                            unit.prevY = unit.targetY;
                            unit.prevX = unit.targetX;
                            unit.targetX--;
                            unit.stepX = (short) -unit.stepSize;  
                        }
                        break;
                    }
                    if (unit.stepX == 0 && unit.stepY == 0) {
                        // When onBlocked handles it, state is kept and the step is retried.
                        // Otherwise the step is dropped.
                        if (unit.facing < 4 && onBlocked(unit, pendingDir)) {
                            return false;
                        } else {
                            unit.steps--;  
                            return false;
                        }
                    } else {
                        // move the occupancy mark from the old tile to the new one
                        if (!unit.frozen) {
                            // occupiedX/Y still names the old tile here and is updated only
                            // afterwards.
                            Unit.collisionMap[unit.occupiedY * unit.mapWidth + unit.occupiedX] -= (byte) (unit.id + 7);
                            Unit.collisionMap[unit.targetY * unit.mapWidth + unit.targetX] += (byte) (unit.id + 7);
                        }
                        unit.steps--;
                        unit.occupiedX = unit.targetX; 
                        unit.occupiedY = unit.targetY;
                    }

                }
            }
        }
        if (unit.stepX != 0 || unit.stepY != 0) {
            unit.pixelX += unit.stepX;
            unit.pixelY += unit.stepY;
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

        if (col >= 0 && col < unit.mapWidth && row >= 0 && row < unit.mapHeight) {
            if (unit.frozen)
                return true;
            tile = row * unit.mapWidth + col;
            // Cells are bytes, so negatives are read back as 0..255. Id 200 stores 207 as -49,
            // which reads as 207 and gives pendingDir 200.
            if ((tile = Unit.collisionMap[tile]) < 0)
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
     * Stores the faced tile in facedX/facedY even when the move is then blocked.
     */
    private static void setTarget(int direction, Unit unit) {
        switch (direction) {

        case 0: 
            unit.facedX = unit.targetX;
            unit.facedY = (short) (unit.targetY - 1);
            break;
        case 1:  
            unit.facedX = (short) (unit.targetX + 1);  
            unit.facedY = unit.targetY;
            break;
        case 2: 
            unit.facedX = unit.targetX;
            unit.facedY = (short) (unit.targetY + 1);
            break;
        case 3:  
            unit.facedX = (short) (unit.targetX - 1);  
            unit.facedY = unit.targetY;
            break;
        }
    }
}
