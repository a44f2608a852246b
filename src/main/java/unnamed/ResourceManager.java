/*
 * Holds a single shared list of scripted entries, each a Unit loaded from /res/<id>.s2n, and
 * decides on each pass which of them may run. markReady() and markNotReady() set an entry's
 * triggered flag. processEntries() starts a triggered entry once it passes the progress check and
 * the id table in slots, raising ready or busy and resetting key state; it then drives the entry
 * until runNodes() reports it done. progress and slots are static, so resetSlots() and the
 * progress setters affect all callers. setEngine() must be called before an entry starts while a
 * player exists, because that path reaches the engine's canvas.
 */
package unnamed;

import java.util.Vector;

public final class ResourceManager {

    private static ResourceManager instance;
    private Scene engine;
    private Vector entries = new Vector(500);
    /**
     * Static, so every caller sees one progress value; any update reaching 70 or more sets
     * Player2.paused.
     */
    private static int progress;
    private boolean ready;
    private boolean busy;
    /**
     * Fifty two-byte id slots filled by processEntries(). A new array holds zeros, and a slot
     * counts as free only when both bytes are -1, so resetSlots() must run before any id can be
     * stored.
     */
    public static byte[] slots = new byte[100];
    private DeployAction loader;

    private ResourceManager() {
    }

    public static ResourceManager getInstance() {
        if (instance == null) {
            instance = new ResourceManager();
        }
        return instance;
    }

    /**
     * true clears ready, false clears busy, matching the entry's isCutscene() result.
     */
    public final void clearFlags(boolean flag) {
        if (flag) {
            ready = false;
        } else {
            busy = false;
        }
    }

    /**
     * Only ever raises the value, e.g. progress 50 with value 30 stays 50; the pause check still
     * runs on every call.
     */
    public final void raiseProgress(int value) {
        if (progress < value) {
            progress = value;
        }
        if (progress >= 70) {
            Player2.paused = true;
        }
    }

    /**
     * Can also lower the value; dropping below 70 leaves Player2.paused set.
     */
    public final void setProgress(int value) {
        progress = value;
        if (progress >= 70) {
            Player2.paused = true;
        }
    }

    public final int getProgress() {
        return progress;
    }

    public final void resetProgress() {
        progress = 0;
    }

    public final boolean isReady() {
        return ready;
    }

    public final boolean isBusy() {
        return busy;
    }

    public static void resetSlots() {
        for (int i = 0; i < slots.length; i++) {
            slots[i] = -1;
        }
        progress = 0;
    }

    public final void processEntries() {
        for (int i = 0; i < entries.size(); i++) {
            Unit entry = (Unit) entries.elementAt(i);
            int px = Sprite.player.posX >> 10;
            int py = Sprite.player.posY >> 10;
            if (!entry.finished) {
                if (!entry.running && entry.triggered) {
                    ResourceManager mgr = getInstance();
                    boolean allow = false;
                    // A false result keeps the entry triggered, so it is tested again on the next
                    // pass.
                    if (entry.compareWith(progress)) {
                        // For enabled entries the id table is a once-only guard: an id already
                        // stored blocks the start, while a new one is recorded and allowed.
                        if (entry.isEnabled()) {
                            int id = entry.resId;
                            boolean found = false;
                            for (int j = 0; j < slots.length / 2; j++) {
                                if (ResourceReader.readInt(slots, j * 2, 2) == id) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                id = entry.resId;
                                // store the id in the first free slot, if any
                                for (int k = 0; k < slots.length / 2; k++) {
                                    // A pair counts as free if both bytes are -1; when no pair is
                                    // free the id is not stored, but the entry is still allowed.
                                    if (slots[k * 2] == -1 && slots[k * 2 + 1] == -1) {
                                        // Stored low byte first, e.g. id 300 becomes bytes 44 then
                                        // 1; only the low 16 bits are kept.
                                        slots[k * 2] = (byte) id;
                                        slots[k * 2+1] = (byte) (id >> 8);
                                        break;
                                    }
                                }
                                allow = true;
                            } else {
                                allow = false;
                            }
                        } else {
                            allow = true;
                        }
                    } else {
                        allow = false;
                    }
                    if (allow) {
                        // Without a player the flags stay untouched, but the entry still starts
                        // running.
                        if (Sprite.player != null) {
                            mgr = getInstance();
                            if (entry.isCutscene()) {
                                mgr.ready = true;
                                Sprite.player.standStill(Sprite.player.mirrorBit);
                                mgr.engine.game.canvas.clearKeyState();
                            } else {
                                mgr.busy = true;
                            }
                            mgr.engine.game.canvas.resetKeys();
                        }
                        entry.running = true;
                    }
                }
                // When runNodes() reports a shown entry done, it is hidden and the flag it raised
                // is cleared.
                if (entry.running && entry.runNodes()) {
                    entry.running = false;
                    getInstance().clearFlags(entry.isCutscene());
                    // Flipped entries are skipped on every later pass; others are reset through
                    // reset() and can show again.
                    if (entry.isEnabled() || entry.isCutscene()) {
                        entry.finished = true;
                    } else {
                        entry.reset();
                    }
                }
            }
        }
    }

    /**
     * Matches every entry with this id, because addEntry() accepts duplicates.
     */
    public final void markReady(int id, int state) {
        for (int i = 0; i < entries.size(); i++) {
            Unit entry = (Unit) entries.elementAt(i);
            if (id == entry.resId) {
                entry.triggered = true;
                entry.state = state;
            }
        }
    }

    /**
     * Clears only triggered, so a running entry keeps going until runNodes() finishes it.
     */
    public final void markNotReady(int id) {
        for (int i = 0; i < entries.size(); i++) {
            Unit entry = (Unit) entries.elementAt(i);
            if (id == entry.resId) {
                entry.triggered = false;
            }
        }
    }

    /**
     * Also drops the loader, so the next addEntry() builds a new DeployAction from whatever engine
     * is set then; progress and slots are kept.
     */
    public final void clearAll() {
        entries.removeAllElements();
        loader = null;
        busy = false;
        ready = false;
    }

    /**
     * Stops matching entries at once and clears their flag without marking them finished, so they
     * can be triggered again.
     */
    public final void releaseEntry(int id) {
        for (int i = 0; i < entries.size(); i++) {
            Unit entry = (Unit) entries.elementAt(i);
            if (id == entry.resId) {
                entry.running = false;
                entry.triggered = false;
                getInstance().clearFlags(entry.isCutscene());
                entry.reset();
            }
        }
    }

    /**
     * One DeployAction serves all entries added until clearAll(). For example, resId 12 loads
     * /res/12.s2n, and resId is assigned only after load().
     */
    public final void addEntry(int resId) {
        if (loader == null) {
            loader = new DeployAction(engine);
        }
        StringBuffer sb = new StringBuffer();
        sb.append("/res/");
        sb.append(resId);
        sb.append(".s2n");
        Unit entry = new Unit(sb.toString(), -1, loader, null);
        entry.load();
        entry.resId = resId;
        entry.running = false;
        entries.addElement(entry);
    }

    public final void setEngine(Scene scene) {
        engine = scene;
    }
}
