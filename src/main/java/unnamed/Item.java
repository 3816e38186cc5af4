/*
 * Plain data record for an item: an id, a kind byte, two strings and three short arrays. All
 * fields are public and are set by the full constructor or left at zero and null by the
 * no-argument one.
 */
package unnamed;

public final class Item
{
    public int id;
    public byte kind;
    public String name;
    public String title;
    public short[] points;
    public short[] weights;
    public short[] costs;

    public Item(int id, byte kind,
                String name, String title,
                short[] points, short[] weights,
                short[] costs)
    {
        this.id = id;
        this.kind = kind;
        this.name = name;
        this.title = title;
        this.points = points;
        this.weights = weights;
        this.costs = costs;
    }

    public Item()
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
