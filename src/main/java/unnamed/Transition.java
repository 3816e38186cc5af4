package unnamed;

/**
 * A full-screen transition on the map: ScriptRunner.update steps it, paint draws it and lowers
 * the script's busy and active counts once it ends. type is -1 when none runs.
 * Types: 0 iris closing on (midpoint, limit), 1 iris opening, 2 curtain growing down, 3 curtain
 * leaving downward, 4 black screen then a sound, 5 letterbox, 6 tile wipe, 7 colour fade.
 */
public final class Transition {
	public GameCanvas host;
	public boolean active;
	public int type;
	public int elapsed;
	public int limit;
	public int midpoint;
	public int done;
	public int reverse;
	/* minimum ticks per type before its end test is made */
	public int[] durations;
	public int ticks;
	public int tileX;
	public int tileY;

	public Transition(GameCanvas host) {
		this.host = host;
		this.type = -1;
		this.durations = new int[]{25, 25, 14, 14, 30, 0, 0, 0};
	}

	/**
	 * a and b are, per type: 0/1 the centre x and y; 4 the ticks and the sound id; 5 the letterbox
	 * height (0 opens); 6 the wipe flag; 7 the target level 0..16 and the reverse flag.
	 */
	public final void start(int type, int a, int b) {
		if (this.type == -1) {
			++((GameHost) this.host).script.busyCount;
			++((GameHost) this.host).script.activeCount;
		}

		this.active = true;
		this.ticks = 0;
		this.type = type;
		switch (type) {
			case 0:
			case 1:
				this.midpoint = a;
				this.limit = b;
				// The closing iris starts with a half-size that covers the screen.
				this.elapsed = type == 0 ? 400 : 0;
				break;
			case 2:
				this.midpoint = 0;
				this.limit = 0;
				break;
			case 3:
				this.midpoint = 0;
				this.limit = 320;
				break;
			case 4:
				this.durations[4] = a;
				this.tileX = b;
				this.tileY = 1;
				break;
			case 5:
				// Opening keeps elapsed, the height the bars reached.
				if (a > 0) {
					this.midpoint = 1;
					this.limit = a;
					this.elapsed = 0;
				} else {
					this.midpoint = 0;
				}
				break;
			case 6:
				this.midpoint = a;
				this.elapsed = 0;
				this.limit = 0;
				break;
			case 7:
				this.limit = a;
				this.reverse = b;
				this.done = 0;
				this.midpoint = b == 1 ? 0 : 16;
				this.elapsed = 1;
				break;
			default:
				break;
		}
	}
}
