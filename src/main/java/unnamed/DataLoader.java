package unnamed;

/**
 * Background data loader that reads /set.PF, /property.bin and
 * /item.bin, then loads the saved game state.
 */
final class DataLoader extends Thread
{
    /**
     * Runs on its own thread. ScriptRunner.pendingStart is cleared only after every file and the saved
     * state have loaded. On any exception it keeps its value and the error is logged.
     */
    public final void run()
    {
        try
        {
            GameConfig.loadFile("/set.PF");

            // Each read must follow the set.PF layout exactly. The reads whose value is dropped
            // still keep the stream aligned.
            GameConfig.reader.readUnsignedByte();
            GameConfig.mapWidth = GameConfig.reader.readShort();
            GameConfig.mapHeight = GameConfig.reader.readShort();
            GameConfig.tileSize = GameConfig.reader.readShort();
            GameConfig.tileHeight = GameConfig.reader.readShort();
            // Read as shorts but cast to byte: 300 becomes 44.
            GameConfig.spawnX = (byte)GameConfig.reader.readShort();
            GameConfig.spawnY = (byte)GameConfig.reader.readShort();
            GameConfig.reader.readShort();

            // Read byte array A
            byte numA = GameConfig.reader.readByte();
            // The count comes from the file and must not exceed byteArrayA's length.
            for (int i = 0; i < numA; i++)
                GameConfig.byteArrayA[i] = GameConfig.reader.readByte();

            GameConfig.reader.readByte();

            // Read int values
            GameConfig.valueA = GameConfig.reader.readInt();
            GameConfig.valueB = GameConfig.reader.readInt();
            GameConfig.valueC = GameConfig.reader.readInt();
            GameConfig.valueP = GameConfig.reader.readInt();
            GameConfig.valueH = GameConfig.reader.readInt();

            for (int i = 0; i < 2; i++)
                GameConfig.valueArray[i] = GameConfig.reader.readInt();

            // After this byte, 3*50*11 = 1650 shorts (3300 bytes) are skipped.
            GameConfig.reader.readByte();

            // Skip 3 x 50 x 11 shorts
            for (int stage = 0; stage < 3; stage++)
                for (int wave = 0; wave < 50; wave++)
                    for (int j = 0; j < 11; j++)
                        GameConfig.reader.readShort();

            // Read byte array B
            byte numB = GameConfig.reader.readByte();
            for (int i = 0; i < numB; i++)
                GameConfig.byteArrayB[i] = GameConfig.reader.readByte();

            GameConfig.reader.readShort();
            // Next the gridShort-sized block is skipped. Only gridShort's dimensions are used, and
            // it needs at least one row.
            GameConfig.reader.readShort();

            // Skip the short grid data
            for (int i = 0; i < GameConfig.gridShort.length; i++)
                for (int j = 0; j < GameConfig.gridShort[0].length; j++)
                    GameConfig.reader.readShort();

            // Read flag bytes
            for (int i = 0; i < GameConfig.flagBytes.length; i++)
                GameConfig.flagBytes[i] = GameConfig.reader.readByte();

            // Dropped before each loadFile so the finished file's data can be collected.
            GameConfig.reader = null;

            GameConfig.loadFile("/property.bin");
            ImageCache.loadImages(GameConfig.reader);

            GameConfig.reader = null;
            System.gc();

            GameConfig.loadFile("/item.bin");
            ImageCache.loadItems(GameConfig.reader);

            GameConfig.reader = null;
            System.gc();

            GameConfig.saveSms(false);
            ScriptRunner.pendingStart = false;
        }
        catch (Exception ex)
        {
            GameConfig.log("SManager err:" + ex);
        }
    }
}
