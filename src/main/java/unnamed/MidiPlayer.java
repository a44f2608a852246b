/*
 * Plays one sound at a time, and each slot holds the Player built for that index. play() stops the
 * current sound and creates a player from the base-class stream. It then realizes and prefetches
 * the player, applies the stored volume and the loop count, starts it and records its slot. stop()
 * waits for that player to leave STARTED, then deallocates it, closes it and empties the slot.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class MidiPlayer extends AudioPlayer {

    /**
     * currentIndex starts at -1 so the new object counts as idle; every index passed to play()
     * must lie in 0..slotCount-1.
     */
    MidiPlayer(int slotCount) {
        capacity = slotCount;
        currentIndex = -1;
        players = new Player[slotCount];
    }

    /**
     * Always selects in-memory reading, so play() takes the audio/midi branch afterwards.
     */
    protected final boolean setSource(String file) {
        sourceName = file;
        inMemory = true;
        return true;
    }

    public final void play(int index, int loopCount) {
        // A volume of zero or less means muted: the current sound is neither stopped nor replaced.
        if (volume <= 0) {
            return;
        }
        if (currentIndex >= 0) {
            stop();
        }
        try {
            InputStream inStream = openStream(index);
            if (inMemory) {
                players[index] = Manager.createPlayer(inStream, "audio/midi");
            } else {
                String source = sourceName;
                // The extension may appear anywhere in the name and is tested in this order; if
                // none matches, this fallback type is kept.
                String mime = "audio/unknow";
                if (source.indexOf(".mid") >= 0) {
                    mime = "audio/midi";
                } else if (source.indexOf(".wav") >= 0) {
                    mime = "audio/x-wav";
                } else if (source.indexOf(".amr") >= 0) {
                    mime = "audio/amr";
                } else if (source.indexOf(".mp3") >= 0) {
                    mime = "audio/mpeg";
                }
                players[index] = Manager.createPlayer(inStream, mime);
            }
            inStream.close();
            players[index].realize();
            players[index].prefetch();
            VolumeControl vc = (VolumeControl) ((Controllable) players[index]).getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(volume);
            }
            players[index].setLoopCount(loopCount);
            players[index].start();
            currentIndex = index;
        } catch (Exception e) {
            e.printStackTrace();
            // A player that failed to start is released at once rather than left in its slot.
            currentIndex = index;
            stop();
        }
    }

    @Override
    public final void stop() {
        try {
            if (isPlaying()) {
                players[currentIndex].stop();
                // Spins, printing on each pass, until the state is no longer STARTED.
                while (true) {
                    if (players[currentIndex].getState() != Player.STARTED) {
                        break;
                    }
                    System.out.println("wait..");
                }
            }
            // Also releases a slot that holds a player which is not playing.
            if (currentIndex >= 0 && players[currentIndex] != null) {
                players[currentIndex].deallocate();
                players[currentIndex].close();
                players[currentIndex] = null;
            }
            currentIndex = -1;
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }
}
