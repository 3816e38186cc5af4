package unnamed;

/**
 * One record of the property table (filled by ImageCache): a name, the stat column, flat value
 * pairs and slot values; StageData builds from it.
 */
public final class StageInfo {
	public String name;
	public short[] entries;
	public short[] pairs;
	public short[] slots;
}
