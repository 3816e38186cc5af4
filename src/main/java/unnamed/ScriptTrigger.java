package unnamed;

/**
 * A map trigger: the tiles that fire it (keys, each a short[] {x, y}) and the command list it
 * runs (actions, each a String[] command).
 */
public final class ScriptTrigger {
	public Object[] keys;
	public Object[] actions;

	public ScriptTrigger(Object[] keys, Object[] actions) {
		this.keys = keys;
		this.actions = actions;
	}
}
