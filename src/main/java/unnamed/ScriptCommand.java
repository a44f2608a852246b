package unnamed;

/**
 * Leaf command of the scene scripts. Arguments are the "/#" segments built by
 * ScriptRunner.readNode; x, y, w and h are pixels and are shifted to fixed point for the camera
 * and the player. "wait" means update returns false until the condition holds.
 *
 * 3: s8 a, s16 side, s16 c -> Scene.checkMapClear, wait until true (map clear, exit armed)
 * 4: - -> Scene.stopScene (world map, state 21), done when isWorldMapOpen
 * 5: s16 type, side, count, timer, p5 -> DeployAction.deployUnits, wait until true
 * 6: s16 t, str title, str body -> GameScreen.showDialog, wait until closed
 * 7: s16 label, s8 kind, str body -> GameScreen.openMenu(label, labels[label], body, kind),
 *    wait until closed; menuCursor then holds the answer for type 15
 * 9: s16 stage, x, y, map, unused -> Scene.setSavedPosition (for menu kind 9)
 * 10: s8 kind, s16 i, j, l -> GameScreen.runScreenEffect, wait until true
 * 12: s16 x, j, unused x3 -> wait Scene.isPlayerBeyond(x, j)
 * 17: s8 b -> Scene.setBusy
 * 18: s8 t -> Scene.setFireClosesDialog (FIRE instead of 0 closes the next dialog)
 * 19: - -> StringTable.enterBattle (ending, state 51)
 * 20: s8 n -> wait Scene.countEnemiesAtMost(n)
 * 21: s16 x, y, w, h -> GameCanvas.setLimits, wait GameCanvas.isCameraClamped
 * 22: s8 seconds -> Scene.showMessage (countdown), wait Scene.checkMessageDone
 * 23: s8 v -> ResourceManager.raiseProgress
 * 0, 1, 2, 8, 11, 24, 26-29: no known target, done at once.
 */
public final class ScriptCommand extends Node {

    private boolean started;

    public ScriptCommand(int id, String path) {
        this.id = id;
        this.path = path;
    }

    public final boolean update(DeployAction action, ObjectMap context) {
        Scene world = action.world;
        GameScreen game = world.game;
        switch (this.id) {
            case 3:
                return world.checkMapClear(arg(0), arg(1), arg(2));
            case 4:
                world.stopScene();
                return world.isWorldMapOpen();
            case 5:
                return action.deployUnits(arg(0), arg(1), arg(2), arg(3), arg(4));
            case 6:
                // Entries are not run while a dialog or menu is open, so the next call sees it
                // closed.
                if (!this.started) {
                    this.started = true;
                    game.showDialog(arg(0), getSegment(1), getSegment(2));
                    return false;
                }
                return !game.textActive;
            case 7:
                if (!this.started) {
                    this.started = true;
                    game.openMenu(arg(0), StringTable.labels[arg(0)], getSegment(2), arg(1));
                    return false;
                }
                return !game.menuActive;
            case 9:
                Scene.setSavedPosition(arg(0), arg(1), arg(2), arg(3));
                return true;
            case 10:
                return game.runScreenEffect(arg(0), arg(1), arg(2), arg(3));
            case 12:
                return world.isPlayerBeyond(arg(0) << 10, arg(1));
            case 17:
                world.setBusy(arg(0));
                return true;
            case 18:
                world.setFireClosesDialog(arg(0));
                return true;
            case 19:
                GameScreen.sceneRenderer.enterBattle();
                return true;
            case 20:
                return world.countEnemiesAtMost(arg(0));
            case 21:
                game.canvas.setLimits(arg(0) << 10, arg(1) << 10, arg(2) << 10, arg(3) << 10);
                return game.canvas.isCameraClamped(Sprite.player, world.getMapWidth(),
                        world.getMapHeight());
            case 22:
                if (!this.started) {
                    this.started = true;
                    world.showMessage(arg(0));
                }
                return world.checkMessageDone();
            case 23:
                ResourceManager.getInstance().raiseProgress(arg(0));
                return true;
        }
        return true;
    }

    public final void reset() {
        this.started = false;
    }

    private int arg(int i) {
        return Integer.parseInt(getSegment(i));
    }
}
