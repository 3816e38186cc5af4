package unnamed;

/**
 * Step sizes in pixels that divide the tile size 16, picked by a unit's speed id.
 */
public final class StepSizes {
	public static byte[] pixels = {1, 2, 4, 8, 16};
}
