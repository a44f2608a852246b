package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Base for sprites read from "/res/spt.bin", cached in 80 static slots. A lastUsed mark of 1 pins
 * a sprite against clearUnused and purge.
 */
public abstract class Sprite2 {

    protected short type;                        // sprite type
    protected int partCount, frameCount, stateCount; // total number of parts, frames, states

    // parts
    protected short[] partIds;                  // IDs of all parts
    protected short[] partDx;

    // states
    protected short[] frameIds;
    protected short[] frameTimes;

    // internal help variables
    protected static int flipXHigh, flipXLow, flipYHigh, flipYLow;
    
    protected Sprite2() {
    }

    public final int getFrameId(int frameIndex) {
        return frameIds[frameIndex];
    }

    public final int getFrameTime(int frameIndex) {
        return frameTimes[frameIndex];
    }

    public final int getPartCount() {
        return partCount;
    }

    // ==================================
    // draw
    // ==================================
    public final void drawFrame(Graphics g, int x, int y, int frameIndex) {
        // Draws with color and alpha both 0.
        paintFrame(g, x, y, frameIndex, 0, 0);
    }

    // draw part
    public final void drawPart(Graphics g, int x, int y, int partIndex, int color, int alpha, int trans, int scale) {
        paintPart(g, x, y, partIndex, 0, 0, color, alpha, trans, scale);
    }

    /**
     * The base version draws nothing. frameIndex may carry flip bits in its top bits, as
     * Animation.drawPose passes them.
     */
    public void paintFrame(Graphics g, int x, int y, int frameIndex, int color, int alpha) {
    }

    public void paintPart(Graphics g, int x, int y, int partIndex, int t, int col, int color, int alpha, int trans, int scale) {
    }

    public abstract void release();

    // ==================================
    // static 
    // ==================================
    private static Sprite2[] cache;
    private static int[] lastUsed;

    public static final Sprite2 getCached(int index) {
        return cache[index];
    }

    public static final void touch(int index, int useSign) {
        // A pinned mark (1) is never overwritten.
        if (lastUsed[index] != 1) {
            lastUsed[index] = useSign;
        }
    }

    public static final void clearUnused() {
        for (int i = 0; i < lastUsed.length; i++) {
            if (lastUsed[i] != 1) {
                lastUsed[i] = 0;
            }
        }
    }

    public static final void purge() {
        for (int i = 0; i < lastUsed.length; i++) {
            // release runs before the slot is cleared, and only for sprites marked 0.
            if (lastUsed[i] == 0 && cache[i] != null) {
                cache[i].release();
                cache[i] = null;
            }
        }
    }

    public static Sprite2 loadSprite(int index, int useSign) {
        if (cache[index] != null) {
            touch(index, useSign);

            return cache[index];
        }
        try {
            // read stream
            InputStream stream;
            byte flag;

            // When bit 4 of the header byte is set, no sprite is created. The slot stays null and
            // null is returned, yet the usage mark is still written.
            if ((((flag = ResourceReader.readByte(stream = ResourceReader.openResource("/res/spt.bin", index)))) & 4) == 0) {
                cache[index] = SpriteSheet.loadSprite(stream, index);
            } else {
                stream.close();
            }

            lastUsed[index] = useSign;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return cache[index];
    }

    public static Sprite2 loadSpriteWithFrame(int index, int useSign, int frameIndex) {
        if (cache[index] != null) {
            touch(index, useSign);

            // The cached sprite is assumed to be a SpriteSheet. If the requested variant was not
            // loaded with it, that variant is read from a fresh stream.
            if (((SpriteSheet) cache[index]).hasImage(frameIndex) == false) {
                try {
                    // read stream
                    InputStream stream;

                    // The header byte is skipped so the stream sits where reloadFrame expects it.
                    ResourceReader.readByte(stream = ResourceReader.openResource("/res/spt.bin", index));

                    ((SpriteSheet) cache[index]).reloadFrame(stream, index, frameIndex);

                    lastUsed[index] = useSign;
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
                return cache[index];
            } else {
                return cache[index];
            }
        } else {
            try {
                InputStream stream;
                byte flag;

                if ((((flag = ResourceReader.readByte(stream = ResourceReader.openResource("/res/spt.bin", index)))) & 4) == 0) {
                    // A frameIndex of -1 loads the whole sheet rather than a single variant.
                    if (frameIndex != -1) {
                        cache[index] = SpriteSheet.loadSpriteFrame(stream, index, frameIndex);
                    } else {
                        cache[index] = SpriteSheet.loadSprite(stream, index);
                    }
                } else {
                    stream.close();
                }

                lastUsed[index] = useSign;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            return cache[index];
        }
    }

    

    static {
        cache = new Sprite2[80];
        lastUsed = new int[80];
    }
}
