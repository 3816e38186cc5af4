package unnamed;

/**
 * dy starts at 5 for every particle, whatever its type, so particles fall until they leave the
 * bottom of the screen.
 */
final class Particle
{
    int x;
    int y;
    int dy;
    int type;

    public Particle(int x, int y, int type)
    {
        this.x = x;
        this.dy = 5;
        this.y = y;
        this.type = type;
    }
}
