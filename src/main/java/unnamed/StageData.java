package unnamed;

/**
 * Stage configuration built from the StageInfo of a stage.
 */
public final class StageData
{
    public short[][] entries;
    private short[][] pairs;
    public short[][] slots;
    public String name;

    public StageData(int stageId)
    {
        StageInfo stage = ImageCache.loadStage(stageId);

        name = stage.name;

        // Load entries
        entries = new short[stage.entries.length][5];
        // Each entry row has 5 columns. Only column 0 comes from the stage.
        for (int i = 0; i < entries.length; ++i)
            entries[i][0] = stage.entries[i];

        // Load value pairs
        if (stage.pairs != null)
        {
            // Pairs are stored flat. An odd trailing value is dropped, e.g. 7 values give 3 pairs.
            pairs = new short[stage.pairs.length / 2][2];
            for (int i = 0; i < pairs.length << 1; i += 2)
            {
                pairs[i / 2][0] = stage.pairs[i];
                pairs[i / 2][1] = stage.pairs[i + 1];
            }
        }

        // Three slot arrays; only the first is filled from the stage
        slots = new short[3][];
        for (int i = 0; i < 3; ++i)
        {
            slots[i] = new short[32];
        }

        if (stage.slots != null)
        {
            // Each slot array holds 32 values, so stage.slots must not be longer.
            for (int i = 0; i < stage.slots.length; ++i)
                slots[0][i] = stage.slots[i];
        }
    }
}
