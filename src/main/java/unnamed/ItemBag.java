/*
 * Keeps a bounded list of item records, each an 8-byte array holding count, id, type, a usable
 * flag, a filled-slot count and three slot bytes. getItemField decodes a record by field number,
 * and the search, count and room checks all read records through it. Adding tops up matching
 * records first and opens new ones only while the list is below capacity; types 0 and 1 stack to
 * 99, type 2 holds one per record.
 */
package unnamed;

import java.util.Vector;

public final class ItemBag
{
	public Vector items; // Vector<byte[]>
	private int capacity = 0;

	public ItemBag(int capacity)
	{
		this.items = new Vector(capacity);
		this.capacity = capacity;
	}

	/**
	 * @param field
	 *            - 0: id, 1: count, 2: type, 3: usable, 4: filled slot count,
	 *            5-7: slots
	 */
	public final int getItemField(int field, int index)
	{
		// Field numbers are not all byte offsets: field 0 reads byte 1 and field 1 reads byte 0,
		// while fields 2 to 7 read bytes 2 to 7.
		byte[] item = (byte[]) this.items.elementAt(index);
		switch (field)
		{
		case 0:
			return ResourceReader.readInt(item, 1, 1);
		case 1:
			return ResourceReader.readInt(item, 0, 1);
		case 2:
			return ResourceReader.readInt(item, 2, 1);
		case 3:
			return ResourceReader.readInt(item, 3, 1);
		case 4:
			return ResourceReader.readInt(item, 4, 1);
		case 5:
			return ResourceReader.readInt(item, 5, 1);
		case 6:
			return ResourceReader.readInt(item, 6, 1);
		case 7:
			return ResourceReader.readInt(item, 7, 1);
		default:
			System.out.println("提取包裹信息参数不正确");
			return 0;
		}
	}

	public final byte[] getItem(int idx)
	{
		if (idx < 0 || idx >= this.items.size())
			return null;
		return (byte[]) this.items.elementAt(idx);
	}

	public final void addItem(byte[] item)
	{
		this.items.addElement(item);
	}

	public final boolean isEquipped(int idx, int id)
	{
		if (idx < 0 || idx >= this.items.size())
			return false;
		return (getItemField(3, idx) == 1);
	}

	public final int countItems(int type, int id)
	{
		// Sums counts over every matching record, so a stack split into records of 99 and 12
		// reports 111.
		int count = 0;
		for (int i = 0; i < this.items.size(); i++)
		{
			if (getItemField(2, i) == type && getItemField(0, i) == id)
				count += getItemField(1, i);
		}
		return count;
	}

	public final int findItemIndex(int type, int id)
	{
		for (int i = 0; i < this.items.size(); i++)
		{
			if (getItemField(2, i) == type && getItemField(0, i) == id)
				return i;
		}
		return -1;
	}

	public final boolean isSlotEmpty(int index, int slot)
	{
		byte[] item = getItem(index);
		// Slots 0 to 2 map to bytes 5 to 7, and zero means empty.
		return item[slot + 5] == 0;
	}

	public final byte getSlotByte(int index, int slot)
	{
		byte[] item = getItem(index);
		return item[slot + 5];
	}

	public final void setSlotByte(int index, int slot, int value)
	{
		byte[] item = getItem(index);
		// Byte 4 rises by one on every call, whatever the slot held before.
		item[4] += 1;
		item[slot + 5] = (byte) value;
		this.items.setElementAt(item, index);
	}

	public final int sumStatBonus(int index)
	{
		int bonus = 0;
		byte[] item = getItem(index);
		// Byte 0 at 10 or more, or a zero filled-slot count, makes the bonus 0.
		if (item[0] >= 10)
			return 0;
		if (item[4] == 0)
			return 0;
		// Slots 3, 0, 5 give unitTypes[3].value plus unitTypes[5].value; empty slots add nothing.
		for (int i = 0; i < 3; i++)
		{
			if (item[i + 5] != 0)
			{
				RecordInfo info = Scene.unitTypes[item[i + 5]];
				bonus += info.value;
			}
		}
		return bonus;
	}

	public final int maxTier(int index)
	{
		int maxTier = 0;
		int tier = 0;
		byte[] item = getItem(index);
		if (item[0] == 10 || item[0] == 11)
			return 3;
		for (int i = 0; i < 3; i++)
		{
			if (item[i + 5] != 0)
			{
				RecordInfo info = Scene.unitTypes[item[i + 5]];
				tier = info.done;
				if (maxTier < tier)
					maxTier = tier;
			}
		}
		// Highest done value among filled slots plus one, so no filled slots gives 1 and done
		// values 0 and 2 give 3.
		return maxTier + 1;
	}

	public final void addNewItem(int id)
	{
		if (id < 0)
			return;
		// A full list only prints a message; a new record starts with count 1 and type 2.
		if (this.items.size() >= this.capacity)
		{
			System.out.println("物品栏已满。");
		} else
		{
			byte[] item = new byte[8];
			item[0] = 1;
			item[1] = (byte) id;
			item[2] = 2;
			this.items.addElement(item);
		}
	}

	public final boolean hasRoomForType2(int id, int count)
	{
		// Matching type 2 records absorb up to one unit each, then each free position absorbs one
		// more. With no match, 2 free positions and count 3, count drops to 1 as positions run
		// out, so the result is false.
		if (countItems(2, id) != 0)
			for (int i = 0; i < this.items.size(); i++)
			{
				if (getItemField(2, i) == 2 && getItemField(0, i) == id)
				{
					if (getItemField(1, i) + count <= 1)
						return true;
					count -= 1 - getItemField(1, i);
				}
			}
		int size = this.items.size();
		while (size < this.capacity)
		{
			if (count <= 1)
				return true;
			count--;
			size++;
		}
		return false;
	}

	public final boolean hasRoomForType0(int id, int count)
	{
		// Same scheme with a limit of 99: a matching record at 90 and count 20 leave 11, which one
		// free position then takes, giving true.
		if (countItems(0, id) != 0)
			for (int i = 0; i < this.items.size(); i++)
			{
				if (getItemField(2, i) == 0 && getItemField(0, i) == id)
				{
					if (getItemField(1, i) + count <= 99)
						return true;
					count -= 99 - getItemField(1, i);
				}
			}
		int size = this.items.size();
		while (size < this.capacity)
		{
			if (count <= 99)
				return true;
			count -= 99;
			size++;
		}
		return false;
	}

	public final void addItems(int id, int count)
	{
		// Ids 0 and 1 are never stored. They apply an effect on the unit type once, whatever
		// the count.
		int storable = (id < 0 || id >= 2) ? 1 : 0;
		switch (storable)
		{
		case 0:
			Scene.unitTypes[id].applyEffect(1);
			break;
		default:
		{
			// The first matching record with room takes the remainder and ends the call; fuller
			// ones are raised to 99.
			if (countItems(1, id) != 0)
				for (int i = 0; i < this.items.size(); i++)
				{
					if (getItemField(2, i) == 1 && getItemField(0, i) == id)
					{
						byte[] item = (byte[]) this.items.elementAt(i);
						if (getItemField(1, i) + count <= 99)
						{
							item[0] = (byte) (item[0] + (byte) count);
							this.items.setElementAt(item, i);
							return;
						}
						count -= 99 - getItemField(1, i);
						item[0] = 99;
						this.items.setElementAt(item, i);
					}
				}
			int size = this.items.size();
			// With 2 free positions and count 250, two records of 99 are appended and the
			// remaining 52 are dropped after the full-list message.
			while (size < this.capacity)
			{
				byte[] item = new byte[8];
				if (count <= 99)
				{
					item[0] = (byte) count;
					item[1] = (byte) id;
					item[2] = 1;
					this.items.addElement(item);
					return;
				}
				count -= 99;
				item[0] = 99;
				item[1] = (byte) id;
				item[2] = 1;
				this.items.addElement(item);
				size++;
			}
			if (count != 0)
				System.out.println("物品栏已满。");
		}
		}
	}

	public final void removeOne(int index, int count)
	{
		// Only the entry at position index changes. A count of 1 or less removes it, otherwise one
		// is taken off. Out-of-range positions change nothing.
		for (int i = 0; i < this.items.size(); i++)
		{
			if (i != index)
				continue;
			byte[] item = (byte[]) this.items.elementAt(i);
			if (this.items.elementAt(i) == null)
				continue;
			if (getItemField(1, i) <= 1)
			{
				// Removal shifts later records down, but no later i equals index, so nothing else
				// changes.
				this.items.removeElementAt(i);
			} else
			{
				item[0]--;
				this.items.setElementAt(item, i);
			}
		}
	}

	public final Object getItemObject(int index)
	{
		if (index >= this.items.size())
			return null;
		if (this.items.elementAt(index) != null)
		{
			int type = getItemField(2, index);
			int id = getItemField(0, index);
			// Type 2 resolves through Scene.itemTypes; every other type through Scene.unitTypes.
			switch (type)
			{
			case 2:
				return Scene.itemTypes[id];
			default:
				return Scene.unitTypes[getItemField(0, index)];
			}
		} else
			return null;
	}
}
