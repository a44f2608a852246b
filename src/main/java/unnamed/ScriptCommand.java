package unnamed;

public final class ScriptCommand extends Node {
    public ScriptCommand(int id, String path) {
        this.id = id;
        this.path = path;
    }

    public final boolean update(DeployAction action, ObjectMap context) {
        return true;
    }

    public final void reset() {
    }
}
