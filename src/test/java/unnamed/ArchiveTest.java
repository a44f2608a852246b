package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/**
 * The /res archive container, read back from the shipped archives: the readers open their data
 * through String.class, so a test cannot hand them archives of its own.
 */
public class ArchiveTest {
	private static final File RES = new File("src/main/resources/res");

	/** The file's bytes from the start of entry (slot) i to the end of the file. */
	private static byte[] from(byte[] file, int slot) {
		int n = le(file, 0);
		return Arrays.copyOfRange(file, 4 + 4 * n + le(file, 4 + 4 * slot), file.length);
	}

	private static int le(byte[] b, int at) {
		return (b[at] & 255) | (b[at + 1] & 255) << 8 | (b[at + 2] & 255) << 16 | b[at + 3] << 24;
	}

	@Test
	public void readIntAndReadShortAreLittleEndianWithASignedTopByte() throws Exception {
		byte[] b = {0x34, 0x12, (byte) 0xFE, (byte) 0xFF, 0x10, 0, 0, (byte) 0x80};
		assertEquals(0x1234, ResourceReader.readInt(b, 0, 2));
		assertEquals(-2, ResourceReader.readInt(b, 2, 2));
		assertEquals(0x80000010, ResourceReader.readInt(b, 4, 4));
		assertEquals(-2, ResourceReader.readShort(new ByteArrayInputStream(b, 2, 2)));
	}

	/** Both bounded readers: entry i spans off[i] to off[i+1]; the last real entry ends at the sentinel. */
	@Test
	public void boundedReadsCutEachEntryAtTheNextOffset() throws Exception {
		Method image = ResourceImageLoader.class.getDeclaredMethod("readResource", String.class, int.class);
		image.setAccessible(true);
		for (File f : RES.listFiles((d, name) -> name.endsWith(".bin"))) {
			byte[] file = Files.readAllBytes(f.toPath());
			String path = "/res/" + f.getName();
			int n = le(file, 0);
			for (int i = 0; i < n - 1; i++) {
				int size = le(file, 8 + 4 * i) - le(file, 4 + 4 * i);
				// Stream archives alias slots, so a size can be negative: the reader then gives null.
				byte[] want = size < 0 ? null : Arrays.copyOf(from(file, i), size);
				assertArrayEquals(path + " " + i, want, ResourceReader.readResource(path, i));
				assertArrayEquals(path + " " + i, want, (byte[]) image.invoke(null, path, i));
			}
			// The sentinel slot and anything past it have no end offset: the size stays 0.
			assertEquals(0, ResourceReader.readResource(path, n - 1).length);
			assertEquals(0, ResourceReader.readResource(path, n + 3).length);
			assertEquals(0, ((byte[]) image.invoke(null, path, n + 3)).length);
		}
	}

	/** The stream reader stops at off[i]; a slot past the directory leaves it at entry 0. */
	@Test
	public void openResourceStartsAtTheSlotsOffset() throws Exception {
		for (File f : RES.listFiles((d, name) -> name.endsWith(".bin"))) {
			byte[] file = Files.readAllBytes(f.toPath());
			String path = "/res/" + f.getName();
			int n = le(file, 0);
			for (int i = 0; i <= n; i++) {
				byte[] want = from(file, i < n ? i : 0);
				want = Arrays.copyOf(want, Math.min(want.length, 8));
				byte[] got = new byte[want.length];
				try (DataInputStream in = new DataInputStream(ResourceReader.openResource(path, i))) {
					in.readFully(got);
				}
				assertArrayEquals(path + " " + i, want, got);
			}
		}
	}

	@Test
	public void readStringDecodesTheTextPageAndThrowsPastTheEnd() throws Exception {
		byte[] page = ResourceReader.readResource("/res/string.bin", 0);
		int[] header = new int[5];
		String text = ResourceReader.readString("/res/string.bin", 0, header);
		assertEquals((page[0] & 255) | page[1] << 8, header[0]);
		assertEquals(page[5], header[4]);
		int len = (page[6] & 255) | page[7] << 8;
		char[] want = new char[len / 2];
		for (int i = 0; i < want.length; i++) {
			want[i] = (char) ((page[8 + 2 * i] & 255) | page[9 + 2 * i] << 8);
		}
		assertEquals(new String(want), text);
		int n = le(Files.readAllBytes(new File(RES, "string.bin").toPath()), 0);
		try {
			ResourceReader.readString("/res/string.bin", n - 1, header);
			fail("an empty entry has no header");
		} catch (ArrayIndexOutOfBoundsException expected) {
		}
	}
}
