package unnamed;

/**
 * A party member's stats, spells and name, built from its MemberInfo row of the property table.
 */
public final class PartyMember
{
    public short[][] entries;
    private short[][] pairs;
    public short[][] slots;
    public String name;

    public PartyMember(int memberId)
    {
        MemberInfo info = ImageCache.getMemberInfo(memberId);

        name = info.name;

        // Load entries
        entries = new short[info.entries.length][5];
        // Each entry row has 5 columns. Only column 0 comes from the property table.
        for (int i = 0; i < entries.length; ++i)
            entries[i][0] = info.entries[i];

        // Load value pairs
        if (info.pairs != null)
        {
            // Pairs are stored flat. An odd trailing value is dropped, e.g. 7 values give 3 pairs.
            pairs = new short[info.pairs.length / 2][2];
            for (int i = 0; i < pairs.length << 1; i += 2)
            {
                pairs[i / 2][0] = info.pairs[i];
                pairs[i / 2][1] = info.pairs[i + 1];
            }
        }

        // Three slot arrays; only the first is filled from the property table
        slots = new short[3][];
        for (int i = 0; i < 3; ++i)
        {
            slots[i] = new short[32];
        }

        if (info.slots != null)
        {
            // Each slot array holds 32 values, so info.slots must not be longer.
            for (int i = 0; i < info.slots.length; ++i)
                slots[0][i] = info.slots[i];
        }
    }
}
