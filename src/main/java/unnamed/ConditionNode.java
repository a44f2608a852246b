/*
 * Gates a run of child nodes on a comparison between the game's menu cursor and a constant:
 * segment 1 gives the operator code and segment 2 the value. A failed test ends the node at once.
 * A passing one runs the children in order and keeps childIndex across calls, so the next call
 * resumes at the first child that has not yet finished. reset rewinds that index and resets every
 * child.
 */
package unnamed;

public final class ConditionNode extends Node {

    private int childIndex;
    public GrowableList children;

    public final boolean update(DeployAction action, ObjectMap context) {
        String unusedSegment = this.getSegment(0);
        int compareOp = Integer.parseInt(this.getSegment(1));
        int compareValue = Integer.parseInt(this.getSegment(2));
        int cursor = action.world.game.menuCursor;
        boolean matched = false;
        // Operator codes outside 0 to 5 leave matched false, so the node ends without running any
        // child.
        switch (compareOp) {
            case 0:
                matched = cursor > compareValue;
                break;
            case 1:
                matched = cursor < compareValue;
                break;
            case 2:
                matched = cursor >= compareValue;
                break;
            case 3:
                matched = cursor <= compareValue;
                break;
            case 4:
                matched = cursor == compareValue;
                break;
            case 5:
                matched = cursor != compareValue;
                break;
        }
        if (!matched) {
            return true;
        }
        int count = this.children.size();
        int i = this.childIndex;
        while (i < count && ((Node) this.children.get(i)).update(action, context)) {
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
