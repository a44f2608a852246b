/*
 * Maps keys to values in two parallel arrays that are searched linearly, matching by identity or
 * equals. A null key marks a free slot, and full arrays grow by 10 slots.
 */
package unnamed;

public final class ObjectMap {
    public int capacity;
    public Object[] keys;
    public Object[] values;

    public ObjectMap(int size) {
        capacity = 40;
        keys = new Object[capacity];
        values = new Object[capacity];
    }

    /**
     * Updates an existing key in place, or else fills the first free slot, including slots freed
     * by remove. When no slot is free it grows both arrays and recurses, landing in the first new
     * slot.
     */
    public final boolean put(Object key, Object value) {
        int index = -1;
        for (int i = 0; i < capacity; i++) {
            if (keys[i] != null && (keys[i] == key || keys[i].equals(key))) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            keys[index] = key;
            values[index] = value;
            return true;
        }
        for (int i = 0; i < capacity; i++) {
            if (keys[i] == null) {
                keys[i] = key;
                values[i] = value;

                return true;
            }
        }

        Object[] grownKeys = new Object[keys.length + 10];
        Object[] grownValues = new Object[values.length + 10];

        System.arraycopy(keys, 0, grownKeys, 0, keys.length);
        System.arraycopy(values, 0, grownValues, 0, values.length);

        keys = null;
        values = null;

        keys = grownKeys;
        values = grownValues;
        capacity = keys.length;

        return put(key, value);
    }

    /**
     * Nulling both entries frees the slot, so put can reuse it.
     */
    public final boolean remove(Object key) {
        for (int i = 0; i < capacity; i++) {
            if (keys[i] != null && (keys[i] == key || keys[i].equals(key))) {
                keys[i] = null;
                values[i] = null;
                return true;
            }
        }
        return false;
    }

    public final boolean containsKey(Object key) {
        for (int i = 0; i < capacity; i++) {
            if (keys[i] != null && (keys[i] == key || keys[i].equals(key))) {
                return true;
            }
        }
        return false;
    }
}
