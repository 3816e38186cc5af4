package unnamed;

/**
 * One screen effect of ScreenEffects: its kind, id, per-kind values, image and frame counter.
 */
public final class EffectState {
	public int kind;
	public int id;
	public int[] values = new int[9];
	public ResourceSlot resource;
	public int counter;

	public EffectState(ScreenEffects owner) {
	}
}
