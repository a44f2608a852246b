package unnamed;

/**
 * Mutable holder with no constructor, so every field starts at 0 or null.
 */
public final class ParamBlock {
        public int kind;
        public int first;
        public String label;
        public int second;
        public int third;
    }
