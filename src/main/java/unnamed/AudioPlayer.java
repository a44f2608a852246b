/*
 * Base for sound playback over an array of Player slots, where currentIndex names the slot whose
 * sound is current and -1 means none. A subclass builds a player in play() from the stream that
 * openStream() returns. That stream is either one entry of an in-memory resource or the whole
 * classpath resource named by sourceName. setVolume() and isPlaying() act only on the current
 * slot, and the stored volume carries over to players started later.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public abstract class AudioPlayer {

    protected boolean inMemory;
    protected int capacity;
    protected String sourceName;
    protected int volume = 80;
    protected int currentIndex;
    protected Player[] players;

    public static final AudioPlayer create(int type, String source, int capacity) {
        MidiPlayer player = new MidiPlayer(6);
        player.setSource(source);
        return player;
    }

    /**
     * Returns null when reading fails, because the exception is only printed.
     */
    protected final InputStream openStream(int index) {
        InputStream in = null;
        try {
            if (inMemory) {
                byte[] data = ResourceReader.readResource(sourceName, index);
                in = new ByteArrayInputStream(data);
            } else {
                StringBuffer sb = new StringBuffer(sourceName);
                in = getClass().getResourceAsStream(sb.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return in;
    }

    public abstract void play(int index, int loopCount);

    public final void setVolume(int level) {
        volume = level;
        if (isPlaying()) {
            VolumeControl vc = (VolumeControl) ((Controllable) players[currentIndex]).getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(volume);
            }
        }
    }

    public final boolean isPlaying() {
        if (currentIndex >= 0 && players[currentIndex] != null
                && players[currentIndex].getState() == Player.STARTED) {
            return true;
        }
        return false;
    }

    protected abstract boolean setSource(String url);

    public abstract void stop();

}
