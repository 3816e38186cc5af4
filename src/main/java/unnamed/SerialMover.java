/*
 * Drives a unit from its own command list. onIdle reads one string command after another, matches
 * the hash of its first word against a table to get an opcode, and runs it through executeOpcode
 * until a command sets up movement. step passes the actual movement to Mover and, while the unit
 * leads another object, ends the pairing once Mover reports no further step. Opcode 2 takes over
 * map object 0, and opcode 17 hands back its saved controller.
 */
package unnamed;

public final class SerialMover extends Mover {

    /**
     * Map object 0 while opcode 2 has taken it over, and null otherwise.
     */
    private Unit target;
    /**
     * The controller target had before opcode 2; opcode 17 restores it.
     */
    private Mover savedController;
    /**
     * Set by the move opcodes 3 to 6, so that after its loop onIdle gives target the unit's step
     * count.
     */
    private boolean pendingStop;
    private boolean busyRaised;

    // String hash -> opcode mapping for command dispatch
    private static final int[][] opcodeTable = new int[][] {
        { 3641717, 1 },
        { -1268958287, 2 },
        { 114180169, 3 },
        { -1942003580, 4 },
        { 115103690, 5 },
        { -1054499899, 6 },
        { -1059891784, 7 },
        { -1351039548, 8 },
        { -1408297850, 9 },
        { 3571837, 10 },
        { 109757585, 11 },
        { 3005871, 12 },
        { 3151468, 13 },
        { 106440182, 14 },
        { -567202649, 15 },
        { -1422950858, 16 },
        { 3423444, 17 }
    };

    public SerialMover(ScriptRunner script) {
        super(script);
        try {
            target = null;
            savedController = null;
            pendingStop = false;
            busyRaised = false;
        } catch (Exception e) {
            GameCanvas.logError(e);
        }        
    }

    /**
     * Runs the unit's command list in a loop, wrapping at the end. It stops when a command returns
     * false (a move or facing command), when the unit has no command list, or when the unit is dead.
     */
    public final void onIdle(Unit unit) {
        while (unit.commandList != null && !unit.dead) {
            CommandQueue command = unit.commandList;
            Object commandData = command.commands.items[command.index];
            // The index wraps, so after the last command the list starts over; the check below
            // guards the same wrap a second time.
            command.index = (command.index + 1) % command.commands.size;
            if (command.index > command.commands.size - 1) {
                command.index = 0;
            }
            String[] parts = (String[])commandData;
            int hash = parts[0].hashCode();

            // Look up opcode from hash table
            int opcode = -1;
            // The loop finds the row index, and the opcode is the second column of that row. A
            // first word with no match is skipped, and the loop goes on to the next command.
            for (int i = 0; i < opcodeTable.length; i++) {
                if (hash == opcodeTable[i][0]) {
                    opcode = i;
                    break;
                }
            }

            if (opcode != -1 && !executeOpcode(opcodeTable[opcode][1], parts, unit)) {
                break;
            }
        }
        // The target takes layer 4 and the same step count as the unit for this turn.
        if (pendingStop && target != null) {
            pendingStop = false;
            target.setLayer((byte)4);
            target.steps = unit.steps;
        }
    }

    public final boolean step(Unit unit) {
        boolean result = super.step(unit);
        // When a leading unit has moved and super.step returns false, both units stop, any
        // busyCount raise is given back and opcode 17 ends the run.
        if (this.target != null && this.target != unit && unit.moved && !result) {
            unit.steps = 0;
            this.target.steps = 0;
            if (busyRaised) {
                super.script.busyCount--;
                busyRaised = false;
            }
            executeOpcode(17, null, unit);
        }
        return result;
    }

    /**
     * Returns false for opcodes 1 and 3 to 6, which set a step count, and for any code outside 1
     * to 17. onIdle stops on false, so the unit walks those steps before the next command.
     */
    private boolean executeOpcode(int opcode, String[] parts, Unit unit) {
        switch (opcode) {
            case 1:
                int speed = GameConfig.parseInt(parts[1]);
                unit.facing = 4;
                if (unit.visible) {
                    unit.setLayer((byte)0);
                }
                // The step count is cast to a byte.
                unit.steps = (byte)speed;
                break;

            case 2:
                target = ((GameHost)super.script.display).mapScreen.findObject(0);
                savedController = target.controller;
                target.setController(ImageCache.findMover("serial"));
                unit.moved = true;
                return true;

            case 3:
            case 4:
                pendingStop = true;
                int dx = GameConfig.parseInt(parts[1]);
                if (opcode == 4) {
                    // Opcode 4 takes an absolute column: with parts[1] = 5 and targetX = 8, dx =
                    // -3, so the unit faces 3 and takes 3 steps. Opcode 3 uses the value as a
                    // relative offset.
                    dx -= unit.targetX;
                }
                unit.facing = (byte)(dx > 0 ? 1 : 3);
                unit.setLayer((byte)4);
                if (unit.visible) {
                    unit.setFrame(unit.facing);
                }
                unit.steps = (byte)Math.abs(dx);
                break;

            case 5:
            case 6:
                pendingStop = true;
                int dy = GameConfig.parseInt(parts[1]);
                if (opcode == 6) {
                    dy -= unit.targetY;
                }
                // Facing is 2 for a positive dy and 0 otherwise, so a zero offset gives facing 0
                // and no steps.
                unit.facing = (byte)(dy > 0 ? 2 : 0);
                unit.setLayer((byte)4);
                if (unit.visible) {
                    unit.setFrame(unit.facing);
                }
                unit.steps = (byte)Math.abs(dy);
                break;

            case 7:
                int commandId = GameConfig.parseInt(parts[1]);
                // A negative id reads a command array from the script variables at its absolute
                // value, so -4 uses variables[4]; otherwise the command list comes from ImageCache
                // by index.
                if (commandId < 0) {
                    super.script.pushCommands((Object[])super.script.variables[Math.abs(commandId)], false);
                } else {
                    super.script.pushCommands(ImageCache.byIndex(GameConfig.parseInt(parts[1])), false);
                }
                return true;

            case 8:
                int speedId = GameConfig.parseInt(parts[1]);
                // parts[1] indexes the StepSizes.pixels table directly.
                unit.stepSize = StepSizes.pixels[speedId];
                return true;

            case 9:
                return true;

            case 10:
                unit.setFrame((byte)GameConfig.parseInt(parts[1]));
                return true;

            case 11:
                byte layer = (byte)GameConfig.parseInt(parts[1]);
                unit.setLayer(layer);
                return true;

            case 12:
                unit.visible = (byte)GameConfig.parseInt(parts[1]) == 1;
                return true;

            case 13:
                // Runs once: lowers the unit's map cell by its value plus 7, then sets the flag
                if (unit.frozen) {
                    return true;
                }
                // The cell index is row-major, targetY * mapWidth + targetX; for a unit with id 2
                // the cell drops by 9.
                Unit.collisionMap[unit.targetY * unit.mapWidth + unit.targetX] -= (byte)(unit.id + 7);
                int freezeMode = GameConfig.parseInt(parts[1]);
                unit.frozen = freezeMode != 0;
                return true;

            case 14:
                super.script.busyCount++;
                // `busyRaised` records the raise so it is undone only once, either here by opcode
                // 15 or in step.
                busyRaised = true;
                return true;

            case 15:
                super.script.busyCount--;
                busyRaised = false;
                return true;

            case 16:
                unit.setDirection(unit.facing);
                return true;

            case 17:
                if (target != null) {
                    target.setController(savedController);
                    target = null;
                    unit.moved = false;
                }
                if (unit.bodyIndex != -1) {
                    unit.bodyIndex = -1;
                }
                // Facing takes the current frame, and setting dead ends onIdle's loop for this
                // unit.
                unit.facing = unit.frame;
                unit.dead = true;
                return true;
        }
        return false;
    }

    public final boolean onBlocked(Unit unit, int terrain) {
        // Any positive terrain value blocks the unit; zero and negative values let it pass.
        return terrain > 0;
    }
}
