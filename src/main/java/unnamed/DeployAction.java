/*
 * Drives a deployment step against the Scene that spans several calls. The first call to
 * deployUnits spawns the units along one edge of the canvas limits, and each later call walks
 * stopped actors toward rightEdge - 30 or leftEdge + 30. phase and placed carry progress between
 * calls, so the caller repeats deployUnits with the same arguments until it returns true. At that
 * point reset runs and phase returns to 0.
 */
package unnamed;

public final class DeployAction {

    public Scene world;
    public int direction;
    /**
     * 0 means the next call spawns; 1 means units are walking in.
     */
    private int phase;
    /**
     * Count of units treated as arrived; each deployment starts it at 0 unless a spawn fails.
     */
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

    public final boolean deployUnits(int type, int side, int count, int timer, int p5) {
        int areaTop = this.world.getGroundTop();
        int areaHeight = this.world.getGroundHeight();
        // Addition binds tighter than the shift, so rightEdge is (limitLeft + limitWidth) / 1024.
        int leftEdge = this.world.game.canvas.limitLeft >> 10;
        int rightEdge = this.world.game.canvas.limitLeft + this.world.game.canvas.limitWidth >> 10;
        if (this.phase == 0) {
            this.placed = 0;
            for (int i = 0; i < count; i++) {
                Sprite unit = this.world.spawnActor(type, -1);
                if (unit == null) {
                    // The units that found no slot count as placed, so the step can still end.
                    this.placed = count - i;
                    break;
                }
                // Spreads units over count equal bands, one per band centre. For example,
                // areaHeight 200 and count 4 give offsets 25, 75, 125 and 175.
                int unitY = areaTop + (i * 2 + 1) * areaHeight / (count << 1);
                if (side == 0) {
                    unit.placeTimed(0, rightEdge, unitY, timer);
                } else if (side == 1) {
                    unit.placeTimed(0, leftEdge, unitY, timer);
                }
                unit.setReady(false);
                unit.setStopped(true);
            }
            this.phase = 1;
            return false;
        }
        int i = 0;
        // Completion is seen one call after the last arrival. If spawnActor fails at i 1 of 4,
        // placed starts at 3, so a single arrival finishes the step; a failure at i 0 finishes on
        // the next call.
        if (this.placed == count) {
            reset();
            this.phase = 0;
            return true;
        }
        // Any stopped Actor in Scene.actors is moved, not only those spawned by this deployment.
        for (i = 0; i < Scene.actors.length; i++) {
            Sprite sprite = Scene.actors[i];
            if ((sprite != null) && (sprite.getStopped()) && (sprite instanceof Actor)) {
                boolean arrived = false;
                if (side == 0) {
                    arrived = ((Actor) sprite).moveTo(rightEdge - 30, 0, 2);
                } else {
                    arrived = ((Actor) sprite).moveTo(leftEdge + 30, 0, 2);
                }
                if (arrived) {
                    this.placed += 1;
                    sprite.setReady(true);
                    sprite.setStopped(false);
                }
                if (this.placed == count) {
                    break;
                }
            }
        }
        return false;
    }

    public final void reset() {
        this.world.game.canvas.clearKeyState();
        this.world.game.canvas.resetKeys();
    }
}
