/*
 * Plain holder of a lifetime, x and y, a label and a slot index.
 */
package unnamed;

public final class ParamBlock {
        public int lifetime;
        public int x;
        public String label;
        public int y;
        public int slotIndex;
    }
