package unnamed;

/**
 * Step sizes in pixels that divide the tile size 16, picked by a unit's colour id.
 */
public final class Palette {
	public static byte[] colors = {1, 2, 4, 8, 16};
}
