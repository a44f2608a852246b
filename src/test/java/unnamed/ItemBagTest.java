package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Entries are 8 bytes: count, id, type, usable, filled slots, three slot bytes. */
public class ItemBagTest {
	private static byte[] entry(int count, int id, int type) {
		return new byte[] {(byte) count, (byte) id, (byte) type, 0, 0, 0, 0, 0};
	}

	private static int[] counts(ItemBag bag) {
		int[] c = new int[bag.items.size()];
		for (int i = 0; i < c.length; i++) {
			c[i] = bag.getItemField(1, i);
		}
		return c;
	}

	@Test
	public void addNewItemStoresOneType2EntryAndStopsAtCapacity() {
		ItemBag bag = new ItemBag(2);
		bag.addNewItem(7);
		bag.addNewItem(-1);
		assertArrayEquals(new byte[] {1, 7, 2, 0, 0, 0, 0, 0}, bag.getItem(0));
		bag.addNewItem(8);
		bag.addNewItem(9);
		assertEquals(2, bag.items.size());
		assertEquals(8, bag.getItemField(0, 1));
	}

	/** Type-1 stacks are topped up to 99, the rest goes into new stacks, what finds no place is lost. */
	@Test
	public void addItemsFillsStacksOf99AndDropsTheOverflow() {
		ItemBag bag = new ItemBag(4);
		bag.addItems(5, 60);
		bag.addItems(5, 39);
		assertArrayEquals(new int[] {99}, counts(bag));
		bag.addItems(5, 229);
		assertArrayEquals(new int[] {99, 99, 99, 31}, counts(bag));
		bag.addItems(5, 200);
		assertArrayEquals(new int[] {99, 99, 99, 99}, counts(bag));
		assertEquals(396, bag.countItems(1, 5));
		assertEquals(0, bag.countItems(1, 6));
	}

	@Test
	public void hasRoomForType0TopsUpStacksThenCountsFreePlaces() {
		ItemBag bag = new ItemBag(3);
		bag.addItem(entry(90, 3, 0));
		assertTrue(bag.hasRoomForType0(3, 9));
		assertTrue(bag.hasRoomForType0(3, 207));
		assertFalse(bag.hasRoomForType0(3, 208));
		assertFalse(bag.hasRoomForType0(4, 199));
		bag.addItem(entry(1, 4, 0));
		bag.addItem(entry(1, 5, 0));
		assertFalse(bag.hasRoomForType0(6, 1));
		assertTrue(bag.hasRoomForType0(4, 98));
	}

	@Test
	public void hasRoomForType2TakesOnePerPlace() {
		ItemBag bag = new ItemBag(3);
		bag.addItem(entry(1, 3, 2));
		assertTrue(bag.hasRoomForType2(3, 2));
		assertFalse(bag.hasRoomForType2(3, 3));
		bag.addItem(entry(1, 4, 2));
		bag.addItem(entry(1, 5, 2));
		assertFalse(bag.hasRoomForType2(6, 1));
	}

	@Test
	public void findItemIndexMatchesTypeAndId() {
		ItemBag bag = new ItemBag(3);
		bag.addItem(entry(1, 4, 1));
		bag.addItem(entry(1, 4, 0));
		assertEquals(0, bag.findItemIndex(1, 4));
		assertEquals(1, bag.findItemIndex(0, 4));
		assertEquals(-1, bag.findItemIndex(2, 4));
	}

	@Test
	public void removeOneTakesOneOffThenRemovesTheEntry() {
		ItemBag bag = new ItemBag(3);
		bag.addItem(entry(2, 3, 1));
		bag.addItem(entry(1, 4, 1));
		bag.removeOne(0, 1);
		assertArrayEquals(new int[] {1, 1}, counts(bag));
		bag.removeOne(0, 1);
		assertEquals(4, bag.getItemField(0, 0));
		bag.removeOne(5, 1);
		assertEquals(1, bag.items.size());
	}
}
