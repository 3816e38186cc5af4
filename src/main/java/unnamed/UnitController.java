/*
 * Drives a unit from key input. onIdle reads the keys once finished, input lock and pause allow
 * it, sets facing and a one-step move, or switches scene or pushes a trigger for unit 0, and then
 * clears busy. onBlocked triggers the sprite in the way, and onFinish enters the target tile once
 * per idle cycle.
 */
package unnamed;

/**
 * Mover designed for player-controlled sprite.
 *
 */

public final class UnitController extends Mover {
	
	public UnitController(ScriptRunner scriptRunner) {
		super(scriptRunner);
	}
	
	public final boolean resetPosition(Unit unit) {
		try {
			unit.turning = (false);
			unit.busy = (true);
		}
		catch (Exception _ex) {
			GameCanvas.logError(_ex);
		}
		return super.resetPosition(unit);
	}
	
	public final void onIdle(Unit unit) {
		if (unit.finished) {
			return;
		}
		if (this.script.inputLocked) return;
		if (this.script.pauseTicks != 0) return;
		// Turning reverses direction: facing 1 becomes 3, and the unit takes one step.
		if (unit.turning) {
			unit.steps = 1;
			unit.facing = (byte) ((unit.facing + 2) % 4);
			unit.turning = (false);
		} else {
			if (!unit.enabled) return;
			unit.steps = 1;
			// Keys 5 and 6 act only for the unit with id 0. Other units fall through to the
			// direction keys.
			if (KeyInput.isPressed(5, false) && unit.id == 0) {
				unit.steps = 0;
				KeyInput.consume();
				this.script.switchScene(1);
			}
			else if (KeyInput.isPressed(6, false) && unit.id == 0) {
				unit.steps = 0;
				KeyInput.consume();
				if ("".equals(this.script.savedText) || this.script.savedText == null) return;
				this.script
					.pushCommands((new String[] {
						"trigger", this.script.savedText
					}), false);
			}
			else if (KeyInput.isPressed(0, false)) {
				unit.facing = (0);
			}
			else if (KeyInput.isPressed(1, false)) {
				unit.facing = (1);
			}
			else if (KeyInput.isPressed(2, false)) {
				unit.facing = (2);
			}
			else if (KeyInput.isPressed(3, false)) {
				unit.facing = (3);
			} else {
				// With no key held the unit stays put, though it still updates its layer and frame
				// below.
				unit.steps = 0;
			}
		}

		unit.setLayer((byte) (4));
		unit.setFrame(unit.facing);
		unit.busy = (false);
	}
	
	public final boolean onBlocked(Unit unit, int target) {
		unit.busy = (true);
		unit.setLayer((byte) (0));
		if ((target >= ((int) (0)))) {
			// The triggered sprite is told the opposite of the unit's facing, which is the side it
			// was approached from.
			this.script.triggerSprite(target, (unit.facing + 2) % 4);
		}
		return false;
	}
	
	public final void onFinish(Unit unit) {
		// Enters one tile per idle cycle, since onIdle is what clears busy again.
		if (!unit.busy) {
			unit.busy = (true);
			if (this.script.enterTile(unit.targetX, unit.targetY)) KeyInput.consume();
		}
	}
	
}
