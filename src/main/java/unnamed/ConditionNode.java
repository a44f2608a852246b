package unnamed;

public final class ConditionNode extends Node {

    private int childIndex;
    public GrowableList children;

    /**
     * Segment 1 picks the comparison of menuCursor against segment 2: 0 is >, 1 is <, 2 is >=, 3
     * is <=, 4 is == and 5 is !=. Any other code never matches. An unmatched condition returns
     * true, so it counts as finished without running its children.
     */
    public final boolean update(DeployAction mgr, ObjectMap map) {
        Node node = this;
        String op = node.getSegment(0);
        int rhs = Integer.parseInt(node.getSegment(1));
        int lhs = Integer.parseInt(node.getSegment(2));
        int value2 = mgr.world.game.menuCursor;
        boolean matched = false;
        switch (rhs) {
            case 0:
                matched = value2 > lhs;
                break;
            case 1:
                matched = value2 < lhs;
                break;
            case 2:
                matched = value2 >= lhs;
                break;
            case 3:
                matched = value2 <= lhs;
                break;
            case 4:
                matched = value2 == lhs;
                break;
            case 5:
                matched = value2 != lhs;
                break;
        }
        if (!matched) {
            return true;
        }
        int count = this.children.size();
        int i = this.childIndex;
        // childIndex persists between calls, so a child that returns false is resumed on the next
        // update instead of restarting. reset rewinds it and resets every child.
        while (i < count && ((Node) this.children.get(i)).update(mgr, map)) {
            i++;
            this.childIndex++;
        }
        return this.childIndex >= count;
    }

    public final void reset() {
        this.childIndex = 0;
        int count = this.children.size();
        Node child = null;
        for (int i = 0; i < count; i++) {
            child = (Node) this.children.get(i);
            child.reset();
        }
    }

    public ConditionNode(int id, String path) {
        super.id = id;
        this.path = path;
        this.children = new GrowableList(10, 10);
    }
}
