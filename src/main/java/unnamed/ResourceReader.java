package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * Little-endian resource reader.
 *
 * <p>All fields and methods are static. Provides little-endian
 * byte / short / int reads plus indexed-resource unpacking.</p>
 *
 * <p>Archive format:
 * <pre>
 * [0]  u32 LE  entry count N
 * [4...] N × u32 LE offsets, one per entry, counted from the end
 *      of this directory; an entry ends where the next one starts,
 *      the last one at the end of the file
 * rest of file: concatenated resource bytes
 * </pre></p>
 */
public final class ResourceReader {

    /* -------------------------------------------------------------- */
    /*  Fields                                                        */
    /* -------------------------------------------------------------- */
    private static byte[] byteBuf = new byte[1];
    private static byte[] shortBuf = new byte[2];
    private static byte[] intBuf = new byte[4];
    private static Random random = new Random();

    static {
        // Seeded with the current time, so sequences differ between runs.
        random.setSeed(System.currentTimeMillis());
    }

    /* -------------------------------------------------------------- */
    /*  byte / short / int readers                                    */
    /* -------------------------------------------------------------- */
    public static byte readByte(InputStream stream) throws IOException {
        // The buffers are shared static fields, so each result must be taken before the next call.
        stream.read(byteBuf);
        return byteBuf[0];
    }

    // ── readShort(InputStream) → short (little-endian) ──────────────
    public static short readShort(InputStream stream) throws IOException {
        stream.read(shortBuf);
        // The high byte keeps its sign and the low byte is masked: {0xFE, 0xFF} gives -2.
        return (short) (((shortBuf[1] << 8)) | (shortBuf[0] & 0xff));
    }

    // ── readInt(byte[], int, int) → int (little-endian, up to 32 bits)
    public static int readInt(byte[] data, int offset, int width) {
        // Width 2 over {0x34, 0x12} gives 0x1234. A top byte of 0x80 or more makes the result
        // negative, because that byte is not masked.
        int result = 0;
        for (int i = width - 1; i >= 0; i--) {
            result <<= 8;
            if (i == width - 1) {
                result |= data[i + offset];
            } else {
                result |= (data[i + offset] & 0xff);
            }
        }
        return result;
    }

    /* -------------------------------------------------------------- */
    /*  Image / string readers                                        */
    /* -------------------------------------------------------------- */
    public static Image loadImage(String resName, int idx) {
        byte[] data = readResource(resName, idx);
        Image img = Image.createImage(data, 0, data.length);
        System.gc();
        return img;
    }

    // ── readString(String, int, int[]) → String ─────────────────────
    public static String readString(String resName, int idx, int[] header) {
        byte[] data = readResource(resName, idx);
        String result = null;
        if (data != null) {
            // header needs at least 5 slots: one 2-byte field, then four signed 1-byte fields; the
            // byte length follows at offset 6 and the text at offset 8.
            header[0] = readInt(data, 0, 2);
            header[1] = readInt(data, 2, 1);
            header[2] = readInt(data, 3, 1);
            header[3] = readInt(data, 4, 1);
            header[4] = readInt(data, 5, 1);
            int len = readInt(data, 6, 2);       // length in bytes
            // Two bytes per char, so an odd length drops the last byte.
            char[] chars = new char[len / 2];
            for (int i = 0; i < chars.length; i++) {
                // The (char) cast keeps the low 16 bits, so a sign-extended high byte still yields
                // the right UTF-16 unit.
                chars[i] = (char) readInt(data, (i << 1) + 8, 2);
            }
            result = new String(chars);
            System.gc();
            return result;
        }
        return result;
    }

    /* -------------------------------------------------------------- */
    /*  Indexed archive access                                        */
    /* -------------------------------------------------------------- */
    public static InputStream openResource(String path, int index) {
        try {
            InputStream is = path.getClass().getResourceAsStream(path);
            is.read(intBuf);                  // archive → entry count
            int count = readInt(intBuf, 0, 4);

            int offset = 0;
            // Every offset is read so the stream sits at the start of the data area before the
            // skip.
            for (int i = 0; i < count; i++) {
                is.read(intBuf);
                if (i == index) {
                    offset = readInt(intBuf, 0, 4);
                }
            }
            // The stream is returned positioned at the entry's first byte and left open; the
            // caller closes it.
            skipFully(is, offset);
            return is;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static byte[] readResource(String path, int index) {
        try {
            InputStream is = path.getClass().getResourceAsStream(path);
            is.read(intBuf);                  // entry count
            int count = readInt(intBuf, 0, 4);

            int offset = 0;
            int size = 0;
            for (int i = 0; i < count; i++) {
                is.read(intBuf);
                if (i == index) {
                    offset = readInt(intBuf, 0, 4);
                } else if (i == index + 1) {
                    // Offsets 40 and 90 give a 50-byte entry.
                    size = readInt(intBuf, 0, 4) - offset;
                }
            }
            skipFully(is, offset);
            // The last entry has no following offset, so it runs to the end of the archive.
            byte[] result = index == count - 1 ? readToEnd(is) : readFully(is, new byte[size], 0, size);
            is.close();
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /** A jar stream may skip fewer bytes than asked, so this goes on until done or the end. */
    static void skipFully(InputStream is, long n) throws IOException {
        long skipped;
        while (n > 0 && (skipped = is.skip(n)) > 0) {
            n -= skipped;
        }
    }

    /** Fills len bytes from off, over as many reads as the stream needs; throws at the end. */
    static byte[] readFully(InputStream is, byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            int n = is.read(b, off, len);
            if (n < 0) {
                throw new EOFException();
            }
            off += n;
            len -= n;
        }
        return b;
    }

    static byte[] readToEnd(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        while ((b = is.read()) >= 0) {
            out.write(b);
        }
        return out.toByteArray();
    }

    private ResourceReader() {
        // utility class — do not instantiate
    }
}
