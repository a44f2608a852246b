/*
 * Loads the game's data tables from numbered sections of /res/string.bin into static arrays on
 * Scene, StringTable, GameScreen and this class, and keeps a 27-entry flag grid. loadAll reads
 * section 2 itself and then calls one loader for each remaining section, 3 to 12, in a fixed
 * order. Each section starts with a one-byte row count followed by fixed-layout rows read with
 * DataInputStream. Each loader catches its own exceptions, so a bad section leaves that table
 * short or unset while the following loaders still run.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

public final class GameData {

    /**
     * One row of 13 values per entry, filled by loadUnitStats; byte columns are sign-extended to
     * short.
     */
    public static short[][] unitStats;
    /**
     * A 3-wide grid indexed y * 3 + x, so x runs 0 to 2 and y runs 0 to 8. It starts all 0;
     * resetFlags sets it to -1, and only 1 counts as set.
     */
    public static byte[] cellFlags = new byte[27];
    public static int playTime;

    public static final void loadAll() {
        try {
            try {
                // Section 2 holds one UnitDef per row; each UnitDef reads its own row from the
                // shared reader and is given its index.
                InputStream stream = ResourceReader.openResource("/res/string.bin", 2);
                DataInputStream reader = new DataInputStream(stream);
                // readByte is signed, so this count and the other unmasked ones cover 0 to 127; a
                // byte of 128 or more gives a negative array size, which the catch swallows.
                int count = reader.readByte();
                Scene.itemTypes = new UnitDef[count];
                for (int i = 0; i < count; i++) {
                    Scene.itemTypes[i] = new UnitDef(reader, i);
                }
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception e) {}

            // Each loader below opens its own stream on the same file, so one failing does not
            // stop the next.
            loadRecords();
            loadSpawnTable();
            loadEnemyWaveTable();
            loadEnemyPathTable();
            loadRouteTable();
            loadLayoutTable();
            loadUnitStats();
            loadStrings();

        } catch (Exception e) {
        }
    }

    private static void loadRecords() {
        try {
            InputStream stream = ResourceReader.openResource("/res/string.bin", 3);
            DataInputStream reader = new DataInputStream(stream);
            int count = reader.readByte();
            Scene.unitTypes = new RecordInfo[count];
            for (int i = 0; i < count; i++) {
                Scene.unitTypes[i] = new RecordInfo(reader, i);
            }
            if (stream != null) {
                stream.close();
            }
        } catch (Exception e) {}
    }

    private static void loadSpawnTable() {
        try {
            InputStream stream = ResourceReader.openResource("/res/string.bin", 4);
            DataInputStream reader = new DataInputStream(stream);
            int count = reader.readByte();
            // Rows are 13 bytes: a byte, an int and four shorts, all sign-extended into int.
            Scene.spawnTable = new int[count][6];
            for (int i = 0; i < count; i++) {
                Scene.spawnTable[i][0] = reader.readByte();
                Scene.spawnTable[i][1] = reader.readInt();
                Scene.spawnTable[i][2] = reader.readShort();
                Scene.spawnTable[i][3] = reader.readShort();
                Scene.spawnTable[i][4] = reader.readShort();
                Scene.spawnTable[i][5] = reader.readShort();
            }
            if (stream != null) {
                stream.close();
            }
        } catch (Exception e) {
            // On failure the array stays assigned with the rows read so far, later rows stay 0,
            // and only the exception text is printed.
            System.out.println(e.toString());
        }
    }

    private static void loadEnemyWaveTable() {
        try {
            InputStream stream = ResourceReader.openResource("/res/string.bin", 5);
            DataInputStream reader = new DataInputStream(stream);
            int count = reader.readByte();
            // Rows are 14 bytes: two bytes then three ints.
            Scene.enemyWaveTable = new int[count][5];
            for (int i = 0; i < count; i++) {
                Scene.enemyWaveTable[i][0] = reader.readByte();
                Scene.enemyWaveTable[i][1] = reader.readByte();
                Scene.enemyWaveTable[i][2] = reader.readInt();
                Scene.enemyWaveTable[i][3] = reader.readInt();
                Scene.enemyWaveTable[i][4] = reader.readInt();
            }
            if (stream != null) {
                stream.close();
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    private static void loadEnemyPathTable() {
        try {
            InputStream stream = ResourceReader.openResource("/res/string.bin", 6);
            DataInputStream reader = new DataInputStream(stream);
            int count = reader.readByte();
            // Rows are two signed bytes.
            Scene.enemyPathTable = new int[count][2];
            for (int i = 0; i < count; i++) {
                Scene.enemyPathTable[i][0] = reader.readByte();
                Scene.enemyPathTable[i][1] = reader.readByte();
            }
            if (stream != null) {
                stream.close();
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    private static void loadRouteTable() {
        try {
            InputStream stream = ResourceReader.openResource("/res/string.bin", 7);
            DataInputStream reader = new DataInputStream(stream);
            int count = reader.readByte();
            // Rows are 3 bytes: a byte then a short.
            Scene.routeTable = new int[count][2];
            for (int i = 0; i < count; i++) {
                Scene.routeTable[i][0] = reader.readByte();
                Scene.routeTable[i][1] = reader.readShort();
            }
            if (stream != null) {
                stream.close();
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    private static void loadLayoutTable() {
        try {
            InputStream stream = ResourceReader.openResource("/res/string.bin", 8);
            DataInputStream reader = new DataInputStream(stream);
            int count = reader.readByte();
            // Rows are 8 bytes: two bytes, a short, then four bytes.
            Scene.layoutTable = new int[count][7];
            for (int i = 0; i < count; i++) {
                Scene.layoutTable[i][0] = reader.readByte();
                Scene.layoutTable[i][1] = reader.readByte();
                Scene.layoutTable[i][2] = reader.readShort();
                Scene.layoutTable[i][3] = reader.readByte();
                Scene.layoutTable[i][4] = reader.readByte();
                Scene.layoutTable[i][5] = reader.readByte();
                Scene.layoutTable[i][6] = reader.readByte();
            }
            if (stream != null) {
                stream.close();
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    /**
     * After this every entry is -1, which isFlagSet reads as unset, the same as the initial 0.
     */
    public static void resetFlags() {
        for (int i = 0; i < cellFlags.length; i++) {
            cellFlags[i] = (byte) -1;
        }
    }

    private static void loadUnitStats() {
        try {
            InputStream stream = ResourceReader.openResource("/res/string.bin", 9);
            DataInputStream reader = new DataInputStream(stream);
            // Masking with 255 reads the count as unsigned, so 0xFF gives 255 rows rather than -1.
            int count = reader.readByte() & 255;
            // Rows are 16 bytes: ten bytes and three shorts, with the shorts in columns 2, 6 and
            // 10.
            unitStats = new short[count][13];
            for (int i = 0; i < count; i++) {
                unitStats[i][0] = (short) reader.readByte();
                unitStats[i][1] = (short) reader.readByte();
                unitStats[i][2] = reader.readShort();
                unitStats[i][3] = (short) reader.readByte();
                unitStats[i][4] = (short) reader.readByte();
                unitStats[i][5] = (short) reader.readByte();
                unitStats[i][6] = reader.readShort();
                unitStats[i][7] = (short) reader.readByte();
                unitStats[i][8] = (short) reader.readByte();
                unitStats[i][9] = (short) reader.readByte();
                unitStats[i][10] = reader.readShort();
                unitStats[i][11] = (short) reader.readByte();
                unitStats[i][12] = (short) reader.readByte();
            }
            if (stream != null) {
                stream.close();
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    public static void setFlag(int x, int y) {
        // Worked index: x 2, y 4 gives 4 * 3 + 2 = 14. An index below 0 or past 26 throws
        // ArrayIndexOutOfBoundsException, and an x beyond 2 spills into the next row.
        cellFlags[(y * 3) + x] = (byte) 1;
    }

    public static boolean isFlagSet(int x, int y) {
        return cellFlags[(y * 3) + x] == (byte) 1;
    }

    private static void loadStrings() {
        try {
            InputStream stream = ResourceReader.openResource("/res/string.bin", 10);
            DataInputStream reader = new DataInputStream(stream);
            // Messages use an unsigned count of up to 255, while the label and text sections below
            // use signed counts of up to 127.
            int count = reader.readByte() & 255;
            StringTable.messages = new String[count];
            for (int i = 0; i < count; i++) {
                // readUTF reads a two-byte length followed by that many bytes of modified UTF-8.
                StringTable.messages[i] = reader.readUTF();
            }
            if (stream != null) {
                stream.close();
            }

            // All three sections share one try. A failure in the messages section therefore also
            // skips reading labels and messageTexts, and a failure in labels skips messageTexts.
            InputStream labelStream = ResourceReader.openResource("/res/string.bin", 11);
            DataInputStream labelReader = new DataInputStream(labelStream);
            int labelCount = labelReader.readByte();
            StringTable.labels = new String[labelCount];
            for (int i = 0; i < labelCount; i++) {
                StringTable.labels[i] = labelReader.readUTF();
            }
            if (labelStream != null) {
                labelStream.close();
            }

            InputStream textStream = ResourceReader.openResource("/res/string.bin", 12);
            DataInputStream textReader = new DataInputStream(textStream);
            int textCount = textReader.readByte();
            GameScreen.messageTexts = new String[textCount];
            for (int i = 0; i < textCount; i++) {
                GameScreen.messageTexts[i] = textReader.readUTF();
            }
            if (textStream != null) {
                textStream.close();
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }
}
