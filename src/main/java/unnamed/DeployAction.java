package unnamed;

public final class DeployAction {

    public Scene world;
    public int direction;
    private int phase;
    private int placed;
    public Actor selected;
    public boolean busy = false;
    public int turnCount;
    public static boolean pauseFlag;
    public static boolean muteFlag;
    public static boolean debugFlag;

    public DeployAction(Scene world) {
        this.world = world;
    }

    /**
     * Called each frame until it returns true. Phase 0 spawns up to count units and returns false.
     * Later calls move every stopped Actor toward the chosen side; each one whose moveTo returns
     * true is counted, made ready and unstopped. Once placed equals count, the next call resets
     * bounds and returns true.
     */
    public final boolean deployUnits(int p1, int p2, int count, int p4, int p5) {
        int mapWidth = this.world.getViewWidth();
        int mapHeight = this.world.getViewHeight();
        // Addition binds tighter than the shift, so p1Side is (right + left) / 1024.
        int p2Side = this.world.game.inputHandler.limitLeft >> 10;
        int p1Side = this.world.game.inputHandler.limitLeft + this.world.game.inputHandler.limitWidth >> 10;
        if (this.phase == 0) {
            this.placed = 0;
            for (int i = 0; i < count; i++) {
                Sprite unit = this.world.spawnActor(p1, -1);
                if (unit == null) {
                    // The units that found no slot count as placed, so the step can still end.
                    this.placed = count - i;
                    break;
                }
                // Spreads units over count equal bands, one per band centre. For example,
                // mapHeight 200 and count 4 give offsets 25, 75, 125 and 175.
                int sy = mapWidth + (i * 2 + 1) * mapHeight / (count << 1);
                if (p2 == 0) {
                    unit.placeTimed(0, p1Side, sy, p4);
                } else if (p2 == 1) {
                    unit.placeTimed(0, p2Side, sy, p4);
                }
                unit.setReady(false);
                unit.setStopped(true);
            }
            this.phase = 1;
            return false;
        }
        int i = 0;
        if (this.placed == count) {
            reset();
            this.phase = 0;
            return true;
        }
        for (i = 0; i < Scene.actors.length; i++) {
            Sprite s = Scene.actors[i];
            if ((s != null) && (s.getStopped()) && (s instanceof Actor)) {
                boolean moving = false;
                if (p2 == 0) {
                    moving = ((Actor) s).moveTo(p1Side - 30, 0, 2);
                } else {
                    moving = ((Actor) s).moveTo(p2Side + 30, 0, 2);
                }
                if (moving) {
                    this.placed += 1;
                    s.setReady(true);
                    s.setStopped(false);
                }
                if (this.placed == count) {
                    break;
                }
            }
        }
        return false;
    }

    public final void reset() {
        this.world.game.inputHandler.clearKeyState();
        this.world.game.inputHandler.resetKeys();
    }
}
