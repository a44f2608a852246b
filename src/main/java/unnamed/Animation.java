/*
 * Loads animations from the indexed resource /res/ani.bin into a static cache of 80 slots, and
 * draws one pose step by painting each part of a frame through a Sprite2 sheet at that part's
 * offset. Each animation holds frames, poses and four clip values. A frame is a list of sheet part
 * ids with signed byte offsets. A pose is a sequence of frame numbers with its own hit and attack
 * boxes. A parallel states array keeps the usage mark passed to loadAnimation. clearUnused drops
 * every mark except 1 to 0, and purgeUnused then frees the slots still at 0, so a slot marked 1
 * survives both.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class Animation {

    private Sprite2 sprite;         // sprite sheet used for this animation
    /**
     * Index of the sheet in Sprite2's cache. It is read as a single byte and used again to touch
     * that sheet when a cached animation is requested.
     */
    private short spriteId;

    /**
     * Frame tables, all indexed by frame number. Frame f has partCounts[f] parts, and each part
     * has a sheet part id in partIds and offsets in partDx and partDy, read as signed bytes so
     * each offset lies in -128..127.
     */
    private short frameCount;
    private short[] partCounts;
    private short[][] partIds;
    private byte[][] partDx;
    private byte[][] partDy;

    /**
     * Pose tables: pose p runs poseLengths[p] steps, and step k shows frame poseParts[p][k], a
     * value from 0 to 255.
     */
    private short poseCount;
    private short[] poseLengths;
    private short[][] poseParts;

    /**
     * Per-pose box edges as signed bytes. The attack edges are all 0 for poses whose flag byte in
     * the file was not positive.
     */
    public byte[] hitLefts;
    public byte[] hitRights;
    public byte[] hitTops;
    public byte[] hitBottoms;
    public byte[] attackLefts;
    public byte[] attackRights;
    public byte[] attackTops;
    public byte[] attackBottoms;

    /**
     * Read from the stream in the order right, left, bottom, top, which is not the declaration
     * order.
     */
    public short clipRight;
    public short clipLeft;
    public short clipBottom;
    public short clipTop;

    private Animation() {
    }

    public final short getPoseCount() {
        return poseCount;
    }

    /**
     * Number of steps in pose i. Valid step indexes for drawPose run from 0 to one less than this.
     */
    public final short getPoseLength(int i) {
        return poseLengths[i];
    }

    public final int getSpriteCount() {
        return sprite.getImageCount();
    }

    /**
     * The pose and frame lookups sit before the try, so an out-of-range pose or step throws to the
     * caller; only failures while painting parts are caught and printed. palette is handed to
     * paintFrame as its bufferIndex argument.
     */
    public final void drawPose(Graphics g, int x, int y, int flags, int frameIndex, int palette) {
        // The flip bits stay at bit 31 and bit 30 so they can be ORed straight into the id passed
        // to paintFrame. The low 16 bits hold the pose index.
        int flipX = flags & 0x80000000;

        int flipY = flags & 0x40000000;

        int poseIndex = flags & 0xffff;

        // Example: flags 0x80000003 selects pose 3 mirrored horizontally, and step frameIndex of
        // that pose names the frame whose parts are drawn.
        int partId = poseParts[poseIndex][frameIndex] & 0xffff;
        int partCount = partCounts[partId];

        try {
            for (int i = 0; i < partCount; i++) {

                // The 24-bit mask clears the sign extension of a negative short. Without it, bits
                // 31 and 30 would be set and every such part would read as flipped.
                int id = partIds[partId][i] & 0xffffff;

                int dx = partDx[partId][i];
                // Mirroring negates the offset about the anchor, so a part at dx 5 is drawn at x -
                // 5 instead of x + 5.
                if (flipX != 0) {
                    dx = -dx;
                }

                int dy = partDy[partId][i];
                if (flipY != 0) {
                    dy = -dy;
                }

                sprite.paintFrame(g, x + dx, y + dy, id | flipX | flipY, palette, 0);
            }
        } // end try
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ==================================
    // static 
    // ==================================
    // clear animations in use
    public static void clearUnused() {
        // Nothing is freed here. Marks other than 1 only drop to 0 so that the next purgeUnused
        // frees them.
        for (int i = 0; i < Animation.states.length; i++) {
            if (Animation.states[i] != 1) {
                Animation.states[i] = 0;
            }
        }

        Sprite2.clearUnused();
    }

    // free animation not in use
    public static void purgeUnused() {
        // Frees only slots whose mark is 0, detaching each nested array before dropping the slot.
        // It then lets Sprite2 release sheets whose own mark is 0. A later loadAnimation for a
        // freed index reads the resource again.
        for (int i = 0; i < Animation.states.length; i++) {
            if (Animation.states[i] == 0 && cache[i] != null) {
                cache[i].hitLefts = null;
                cache[i].hitRights = null;
                cache[i].hitTops = null;
                cache[i].hitBottoms = null;
                cache[i].attackLefts = null;
                cache[i].attackRights = null;
                cache[i].attackTops = null;
                cache[i].attackBottoms = null;

                for (int j = 0; j < cache[i].poseParts.length; j++) {
                    cache[i].poseParts[j] = null;
                }
                cache[i].poseParts = null;

                for (int j = 0; j < cache[i].partIds.length; j++) {
                    cache[i].partIds[j] = null;
                    cache[i].partDx[j] = null;
                    cache[i].partDy[j] = null;
                }
                cache[i].partIds = null;
                cache[i].partDx = null;
                cache[i].partDy = null;
                cache[i].partCounts = null;
                cache[i].poseLengths = null;

                cache[i].sprite = null;
                cache[i] = null;
            }
        }

        Sprite2.purge();
    }
    /**
     * Both arrays have 80 slots, so every index passed to the static methods must be 0..79.
     */
    private static Animation[] cache;
    private static int[] states;

    public static boolean isLoaded(int index, int spriteType) {
        // True only for mark 1. A cached animation loaded with any other mark reports false.
        if (states[index] == 1) {
            return true;
        }
        return false;
    }

    /**
     * Returns null for an index that was never loaded or was freed by purgeUnused. It does not
     * load anything.
     */
    public static Animation getAnimation(int index) {
        return cache[index];
    }

    /**
     * Resource layout, read in this order: one byte that is skipped, the sheet index byte, the
     * frame count and frame tables, the pose count and pose records, then the four clip shorts.
     */
    public static Animation loadAnimation(int index, int spriteUsage) {
        System.gc();

        // A cached hit keeps a mark of 1 and otherwise takes the new mark. It also re-marks the
        // sheet through Sprite2.touch, so the sheet survives the next purge along with the
        // animation.
        if (cache[index] != null) {
            if (states[index] != 1) {
                states[index] = spriteUsage;
            }

            Sprite2.touch(cache[index].spriteId, spriteUsage);
            return cache[index];
        }

        Animation anim = new Animation();

        try {
            // read stream
            InputStream stream;
            ResourceReader.readByte(stream = ResourceReader.openResource("/res/ani.bin", index));

            anim.spriteId = ResourceReader.readByte(stream);


            anim.frameCount = ResourceReader.readShort(stream);
            anim.partCounts = new short[anim.frameCount];
            anim.partIds = new short[anim.frameCount][];
            anim.partDx = new byte[anim.frameCount][];
            anim.partDy = new byte[anim.frameCount][];

            for (int i = 0; i < anim.frameCount; i++) {
                anim.partCounts[i] = ResourceReader.readShort(stream);
                anim.partIds[i] = new short[anim.partCounts[i]];
                anim.partDx[i] = new byte[anim.partCounts[i]];
                anim.partDy[i] = new byte[anim.partCounts[i]];

                for (int j = 0; j < anim.partCounts[i]; j++) {
                    anim.partIds[i][j] = ResourceReader.readShort(stream);

                    anim.partDx[i][j] = ResourceReader.readByte(stream);
                    anim.partDy[i][j] = ResourceReader.readByte(stream);
                }
            }

            anim.poseCount = ResourceReader.readShort(stream);
            anim.hitLefts = new byte[anim.poseCount];
            anim.hitRights = new byte[anim.poseCount];
            anim.hitTops = new byte[anim.poseCount];
            anim.hitBottoms = new byte[anim.poseCount];
            anim.attackLefts = new byte[anim.poseCount];
            anim.attackRights = new byte[anim.poseCount];
            anim.attackTops = new byte[anim.poseCount];
            anim.attackBottoms = new byte[anim.poseCount];

            anim.poseLengths = new short[anim.poseCount];
            anim.poseParts = new short[anim.poseCount][];

            for (int i = 0; i < anim.poseCount; i++) {
                anim.hitLefts[i] = ResourceReader.readByte(stream);

                anim.hitRights[i] = ResourceReader.readByte(stream);

                anim.hitTops[i] = ResourceReader.readByte(stream);
                anim.hitBottoms[i] = ResourceReader.readByte(stream);

                // A positive flag byte means four attack edges follow in the stream. Otherwise no
                // edge bytes are read and the edges are set to 0.
                if (ResourceReader.readByte(stream) > 0) {
                    anim.attackLefts[i] = ResourceReader.readByte(stream);
                    anim.attackRights[i] = ResourceReader.readByte(stream);
                    anim.attackTops[i] = ResourceReader.readByte(stream);
                    anim.attackBottoms[i] = ResourceReader.readByte(stream);
                } else {
                    anim.attackLefts[i] = 0;
                    anim.attackRights[i] = 0;
                    anim.attackTops[i] = 0;
                    anim.attackBottoms[i] = 0;
                }


                // This value is the number of entries in the pose, not a frame id, and
                // getPoseLength returns it. Each entry is one byte made unsigned, so -1 becomes
                // 255.
                anim.poseLengths[i] = ResourceReader.readShort(stream);
                anim.poseParts[i] = new short[anim.poseLengths[i]];

                for (int j = 0; j < anim.poseLengths[i]; j++) {
                    anim.poseParts[i][j] = ResourceReader.readByte(stream);
                    if (anim.poseParts[i][j] < 0) {
                        anim.poseParts[i][j] += 256;
                    }
                }
            }

            anim.clipRight = ResourceReader.readShort(stream);
            anim.clipLeft = ResourceReader.readShort(stream);
            anim.clipBottom = ResourceReader.readShort(stream);
            anim.clipTop = ResourceReader.readShort(stream);

            // The slot is filled before the sprite loads. If the sprite load throws, the slot is
            // emptied again, the method returns null and the state is left unchanged.
            cache[index] = anim;
            stream.close();

            // load sprite
            switch (index) {
                // These indices load a single variant of the sheet via loadSpriteWithFrame. Any
                // other index loads the whole sheet. variantIndex is a shared static, so it is only
                // valid within this call.
                case 6:
                case 14:
                case 39:
                case 40:
                case 42:
                case 54:
                case 60:
                    variantIndex = 2;
                    break;
                case 7:
                case 8:
                case 9:
                case 35:
                case 38:
                case 41:
                case 52:
                case 56:
                    variantIndex = 0;
                    break;
                case 10:
                case 11:
                case 36:
                case 37:
                case 53:
                case 57:
                case 58:
                case 61:
                case 62:
                    variantIndex = 1;
                    break;
                case 19:
                case 59:
                    variantIndex = 3;
                    break;
                default:
                    variantIndex = -1;
            }
            if (variantIndex != -1) {
                anim.sprite = Sprite2.loadSpriteWithFrame(anim.spriteId, spriteUsage, variantIndex);
            } else {
                anim.sprite = Sprite2.loadSprite(anim.spriteId, spriteUsage);
            }
            states[index] = spriteUsage;
        } catch (Exception e) {
            e.printStackTrace();
            cache[index] = null;
            return null;
        }

        return anim;
    }
    private static int variantIndex;
    static {
        cache = new Animation[80];
        states = new int[80];
    }
}
