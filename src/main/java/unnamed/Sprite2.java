/*
 * Base for sprite sheets, holding per-region rectangles and the drawing hooks, plus a static cache
 * of 80 sheets read from the indexed resource /res/spt.bin. Usage marks work as in Animation:
 * touch never overwrites a mark of 1, clearUnused drops the rest to 0, and purge releases and
 * forgets sheets marked 0. When the resource's first byte has the bit of value 4 set, the
 * fresh-load paths close the stream and cache nothing, yet still record the mark.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public abstract class Sprite2 {

    protected short regionCount;                 // number of regions
    protected int imageCount, imageWidth, imageHeight; // number of images, size of the first loaded one

    // region positions in the image
    protected short[] regionLeft;
    protected short[] regionTop;

    // region sizes
    protected short[] regionWidth;
    protected short[] regionHeight;

    // internal help variables
    protected static int flipXHigh, flipXLow, flipYHigh, flipYLow;
    
    protected Sprite2() {
    }

    public final int getFrameWidth(int frameIndex) {
        return regionWidth[frameIndex];
    }

    public final int getFrameHeight(int frameIndex) {
        return regionHeight[frameIndex];
    }

    public final int getImageCount() {
        return imageCount;
    }

    // ==================================
    // draw
    // ==================================
    public final void drawFrame(Graphics g, int x, int y, int frameIndex) {
        // Draws with bufferIndex and alpha both 0.
        paintFrame(g, x, y, frameIndex, 0, 0);
    }

    // draw part
    public final void drawPart(Graphics g, int x, int y, int partIndex, int windowLeft, int windowTop, int windowWidth, int windowHeight) {
        paintPart(g, x, y, partIndex, 0, 0, windowLeft, windowTop, windowWidth, windowHeight);
    }

    /**
     * Does nothing here; subclasses draw. Animation.drawPose passes flip bits in bits 31 and 30 of
     * frameIndex, and its palette as bufferIndex.
     */
    public void paintFrame(Graphics g, int x, int y, int frameIndex, int bufferIndex, int alpha) {
    }

    public void paintPart(Graphics g, int x, int y, int partIndex, int bufferIndex, int mirror, int windowLeft, int windowTop, int windowWidth, int windowHeight) {
    }

    /**
     * Called by purge just before the cache slot is dropped.
     */
    public abstract void release();

    // ==================================
    // static 
    // ==================================
    private static Sprite2[] cache;
    private static int[] lastUsed;

    public static final Sprite2 getCached(int index) {
        return cache[index];
    }

    /**
     * A mark of 1 is kept, so a pinned sheet stays pinned.
     */
    public static final void touch(int index, int usageMark) {
        if (lastUsed[index] != 1) {
            lastUsed[index] = usageMark;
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
            if (lastUsed[i] == 0 && cache[i] != null) {
                cache[i].release();
                cache[i] = null;
            }
        }
    }

    /**
     * Returns the cached sheet after touching it. Otherwise it reads the resource and builds a
     * SpriteSheet from the rest of the stream. An exception is printed and gives null, and a set
     * bit 4 also gives null because nothing is cached.
     */
    public static Sprite2 loadSprite(int index, int usageMark) {
        if (cache[index] != null) {
            touch(index, usageMark);

            return cache[index];
        }
        try {
            // read stream
            InputStream stream;

            if ((ResourceReader.readByte(stream = ResourceReader.openResource("/res/spt.bin", index)) & 4) == 0) {
                cache[index] = SpriteSheet.loadSprite(stream, index);
            } else {
                stream.close();
            }

            lastUsed[index] = usageMark;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return cache[index];
    }

    /**
     * imageIndex picks one image variant of the sheet. If a cached sheet lacks that image, only
     * that image is reloaded from the resource, and on this path the first byte is skipped without
     * the bit test. An uncached sheet is built as in loadSprite's fresh-load path.
     */
    public static Sprite2 loadSpriteWithFrame(int index, int usageMark, int imageIndex) {
        if (cache[index] != null) {
            touch(index, usageMark);

            if (((SpriteSheet) cache[index]).hasImage(imageIndex) == false) {
                try {
                    // read stream
                    InputStream stream;

                    ResourceReader.readByte(stream = ResourceReader.openResource("/res/spt.bin", index));

                    ((SpriteSheet) cache[index]).reloadFrame(stream, index, imageIndex);

                    lastUsed[index] = usageMark;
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

                if ((ResourceReader.readByte(stream = ResourceReader.openResource("/res/spt.bin", index)) & 4) == 0) {
                    // An imageIndex of -1 loads the whole sheet rather than a single variant.
                    if (imageIndex != -1) {
                        cache[index] = SpriteSheet.loadSpriteFrame(stream, index, imageIndex);
                    } else {
                        cache[index] = SpriteSheet.loadSprite(stream, index);
                    }
                } else {
                    stream.close();
                }

                lastUsed[index] = usageMark;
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
