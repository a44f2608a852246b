package unnamed;

public final class Unit extends ScriptRunner {
    public int state;
    public int lives;
    public boolean visible;
    public boolean flipped;
    boolean hasTarget;
    
    
    
    /**
     * The lives and data arguments are not stored. The superclass receives -1 and null.
     */
    public Unit(String name, int lives, DeployAction onDeploy, ObjectMap data) {
        super(name,-1, onDeploy, null);
    }

    public final boolean isDead() {
        if (state == 5) {
            return true;
        }
        return false;
    }
}
