package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Named images and frame sheets, the property table (/property.bin, as MemberInfo), the item table
 * (/item.bin, as Item), the command lists of /event.bin and the movers by name.
 *
 * A sheet name "dir_n" is the image /dir/n.png and a name starting with '/' is that path. Frames
 * are square cells of the image's height unless register or registerSheet gave their size.
 *
 * /property.bin: a count byte, then per record (its id is its position) a UTF name, then three
 * short lists (a count byte and that many shorts; count 0 is none): the stats' column 0, the
 * pairs and the slots. /item.bin: a count byte, then per item (id = position) a kind byte, UTF
 * name, UTF title and three short lists: points, weights and costs. /event.bin: a short count,
 * then per event (id = position) a UTF command list.
 */
public final class ImageCache {
	private static Hashtable sheets = new Hashtable();
	private static Hashtable frameSizes = new Hashtable();
	private static Hashtable movers = new Hashtable();
	private static MemberInfo[] members;
	private static Item[] items;
	private static Object[][] events;

	/* the player's state read from a save record, put back by restoreState */
	private static boolean stateRead;
	private static int money;
	private static short[][] stats;
	private static short[] itemIds;
	private static short[] equipped;

	/** The named sheet, loaded on first use; null when its image is missing. */
	public static ResourceSlot load(String name) {
		ResourceSlot sheet = (ResourceSlot) sheets.get(name);
		if (sheet == null) {
			try {
				String path = name.startsWith("/") ? name : "/" + name.replace('_', '/') + ".png";
				Image image = Image.createImage(path);
				int[] size = (int[]) frameSizes.get(name);
				if (size == null) {
					size = new int[] {image.getHeight(), image.getHeight()};
				} else if (size[1] == 0) {
					size = new int[] {image.getWidth() / size[0], image.getHeight()};
				}
				sheet = new ResourceSlot(image, size[0], size[1]);
				sheets.put(name, sheet);
			} catch (Exception error) {
				return null;
			}
		}
		return sheet;
	}

	public static void release(String name) {
		sheets.remove(name);
	}

	/** Frames of frameWidth x frameHeight. */
	public static void register(String name, int frameWidth, int frameHeight) {
		frameSizes.put(name, new int[] {frameWidth, frameHeight});
	}

	/** count frames side by side. */
	public static void registerSheet(String name, int count) {
		frameSizes.put(name, new int[] {count, 0});
	}

	public static void registerImage(Image image, String path) {
		if (image != null) {
			sheets.put(path, new ResourceSlot(image, image.getWidth(), image.getHeight()));
		}
	}

	public static void registerMover(String name, Mover mover) {
		movers.put(name, mover);
	}

	public static Mover findMover(String name) {
		return (Mover) movers.get(name);
	}

	/* a count byte and that many shorts; null for count 0 */
	private static short[] readShorts(DataInputStream in) throws IOException {
		int count = in.readUnsignedByte();
		if (count == 0) {
			return null;
		}
		short[] values = new short[count];
		for (int i = 0; i < count; i++) {
			values[i] = in.readShort();
		}
		return values;
	}

	public static void loadImages(DataInputStream in) throws IOException {
		members = new MemberInfo[in.readUnsignedByte()];
		for (int i = 0; i < members.length; i++) {
			members[i] = new MemberInfo();
			members[i].name = in.readUTF();
			members[i].entries = readShorts(in);
			members[i].pairs = readShorts(in);
			members[i].slots = readShorts(in);
		}
	}

	public static MemberInfo getMemberInfo(int id) {
		return members[id];
	}

	public static void loadItems(DataInputStream in) throws IOException {
		items = new Item[in.readUnsignedByte()];
		for (int i = 0; i < items.length; i++) {
			items[i] = new Item(i, in.readByte(), in.readUTF(), in.readUTF(), readShorts(in), readShorts(in), readShorts(in));
		}
	}

	public static Item getItemInfo(int id) {
		return items[id];
	}

	public static void readIndex(DataInputStream in) throws IOException {
		events = new Object[in.readShort()][];
		for (int i = 0; i < events.length; i++) {
			events[i] = GameConfig.splitArray(in.readUTF(), '/', ',');
		}
	}

	public static Object[] byIndex(int id) {
		return events[id];
	}

	/** Writes GameConfig.player's money, stats, items and equipped slots, or false when none. */
	public static void saveState(DataOutputStream out) throws IOException {
		Unit player = GameConfig.player;
		out.writeBoolean(player != null);
		if (player == null) {
			return;
		}
		out.writeInt(player.money);
		short[][] entries = player.parts[0].entries;
		out.writeByte(entries.length);
		for (int i = 0; i < entries.length; i++) {
			for (int k = 0; k < entries[i].length; k++) {
				out.writeShort(entries[i][k]);
			}
		}
		out.writeByte(player.items.size());
		for (int i = 0; i < player.items.size(); i++) {
			out.writeShort(((Item) player.items.elementAt(i)).id);
		}
		for (int i = 0; i < player.equipped.length; i++) {
			out.writeShort(player.equipped[i]);
		}
	}

	public static void readState(DataInputStream in) throws IOException {
		stateRead = in.readBoolean();
		if (!stateRead) {
			return;
		}
		money = in.readInt();
		stats = new short[in.readUnsignedByte()][5];
		for (int i = 0; i < stats.length; i++) {
			for (int k = 0; k < stats[i].length; k++) {
				stats[i][k] = in.readShort();
			}
		}
		itemIds = new short[in.readUnsignedByte()];
		for (int i = 0; i < itemIds.length; i++) {
			itemIds[i] = in.readShort();
		}
		equipped = new short[3];
		for (int i = 0; i < equipped.length; i++) {
			equipped[i] = in.readShort();
		}
	}

	/** Puts the state read by readState onto player, whose stats already hold the equipped points. */
	public static void restoreState(Unit player) {
		if (!stateRead) {
			return;
		}
		player.money = money;
		for (int i = 0; i < stats.length; i++) {
			System.arraycopy(stats[i], 0, player.parts[0].entries[i], 0, stats[i].length);
		}
		player.items.removeAllElements();
		for (int i = 0; i < itemIds.length; i++) {
			player.updateItems(itemIds[i], 1, true);
		}
		System.arraycopy(equipped, 0, player.equipped, 0, equipped.length);
		GameConfig.setPlayer(player);
		stateRead = false;
	}
}
