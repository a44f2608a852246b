package unnamed;

public final class Unit extends ScriptRunner {
    public int state;
    public int resId;
    public boolean running;
    public boolean finished;
    boolean triggered;
    
    
    
    /**
     * The resId and data arguments are not stored. The superclass receives -1 and null.
     */
    public Unit(String name, int resId, DeployAction onDeploy, ObjectMap data) {
        super(name,-1, onDeploy, null);
    }

    public final boolean isCutscene() {
        if (state == 5) {
            return true;
        }
        return false;
    }
}
