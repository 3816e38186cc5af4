package unnamed;

/**
 * Plain data holder. The constructor stores the given arrays as they are, so callers share them.
 * The no-argument form leaves every reference null.
 */
public final class LevelData
{
    public int id;
    public byte kind;
    public String name;
    public String title;
    public short[] points;
    public short[] weights;
    public short[] costs;

    public LevelData(int id1, byte kind,
                     String name, String title,
                     short[] shortArrayValue2, short[] weights,
                     short[] costs)
    {
        this.id = id1;
        this.kind = kind;
        this.name = name;
        this.title = title;
        this.points = shortArrayValue2;
        this.weights = weights;
        this.costs = costs;
    }

    public LevelData()
    {
        id = 0;
        kind = 0;
        name = null;
        title = null;
        points = null;
        weights = null;
        costs = null;
    }
}
