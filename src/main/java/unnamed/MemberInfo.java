package unnamed;

/**
 * One record of the property table (filled by ImageCache): a name, the stat column, flat value
 * pairs and slot values; PartyMember builds from it.
 */
public final class MemberInfo {
	public String name;
	public short[] entries;
	public short[] pairs;
	public short[] slots;
}
