package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Loads PNG images out of an indexed resource archive.
 *
 * <p>The archive begins with a 4-byte little-endian entry count, followed
 * by one 4-byte little-endian offset per entry. An entry's size is the
 * difference to the next entry's offset, and the last entry runs to the end
 * of the file; offsets are skipped from the end of the directory.</p>
 */
public final class ResourceImageLoader {
    private static byte[] buffer = new byte[4];

    private ResourceImageLoader() { /* utility */ }

    /**
     * Little-endian. The last byte is the most significant and keeps its sign; the rest are
     * masked. Reading always starts at index 0: {0x10, 0, 0, 0} gives 16.
     */
    private static int readInt(byte[] bytes, int offset, int len) {
        int result = 0;
        for (int i = len - 1; i >= 0; i--) {
            result <<= 8;
            if (i == len - 1) {
                result |= bytes[i];
            } else {
                result |= (bytes[i] & 0xFF);
            }
        }
        return result;
    }

    /**
     * Load a single image entry by name (asset path) and index.
     * Calls GC afterwards to reclaim the archive buffer.
     */
    public static Image loadImage(String name, int idx) {
        // A null from readResource makes data.length throw NullPointerException.
        byte[] data = readResource(name, idx);
        Image img = Image.createImage(data, 0, data.length);
        System.gc();
        return img;
    }

    private static byte[] readResource(String resName, int targetIdx) {
        try {
            InputStream is = resName.getClass().getResourceAsStream(resName);
            is.read(buffer);
            int count = readInt(buffer, 0, 4);

            int dataStart = 0;
            int dataEnd = 0;
            // Every offset is read, even after the match, so the stream stops just past the
            // directory, which is where skip(dataStart) counts from.
            for (int i = 0; i < count; i++) {
                is.read(buffer);
                if (i == targetIdx) {
                    dataStart = readInt(buffer, 0, 4);
                } else if (i == targetIdx + 1) {
                    dataEnd = readInt(buffer, 0, 4);
                    dataEnd -= dataStart;
                }
            }

            ResourceReader.skipFully(is, dataStart);
            // The last entry has no following offset, so it runs to the end of the archive.
            byte[] result = targetIdx == count - 1 ? ResourceReader.readToEnd(is)
                    : ResourceReader.readFully(is, new byte[dataEnd], 0, dataEnd);
            is.close();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
