package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet extends Sprite2 {
    static {
        int[][] flipTable = {
                {0, 2, 1, 3},
                {5, 4, 7, 6},
                {3, 1, 2, 0},
                {6, 7, 4, 5}
        };
    }
    private Image[] images;

    private SpriteSheet() {
    }

    /**
     * Draws the whole frame, with no extra clip window and no mirror bits.
     */
    public final void paintFrame(Graphics g, int x, int y, int frameIndex, int bufferIndex, int ymirror) {
        this.paintPart(g, x, y, frameIndex, bufferIndex, 0, -1, -1, -1, -1);
    }

    public final void paintPart(Graphics g, int x, int y, int frameIndex, int bufferIndex, int mirror, int s1, int s4, int s2, int s3) {
        int v_x, v_y;
        DirectGraphics g2;

        int off_y = 0;
        int off_x = 0;
        // 高位与低位翻转标志异或后决定水平/垂直翻转
        Sprite2.flipXHigh = frameIndex >> 31 & 1;
        Sprite2.flipXLow = frameIndex >> 15 & 1;
        Sprite2.flipYHigh = frameIndex >> 30 & 1;
        Sprite2.flipYLow = frameIndex >> 14 & 1;


        // partIds/frameIds are the region's left edge and width, checked against the image width
        // (frameCount). The width is clamped permanently in the table, not just for this draw.
        if (this.partIds[frameIndex &= 4095] + this.frameIds[frameIndex] > this.frameCount) {
            this.frameIds[frameIndex] = (short) (this.frameCount - this.partIds[frameIndex]);
            System.out.println("SptError_W");
        }

        // Same clamp vertically: partDx/frameTimes against the image height (stateCount).
        if (this.partDx[frameIndex] + this.frameTimes[frameIndex] > this.stateCount) {
            this.frameTimes[frameIndex] = (short) (this.stateCount - this.partDx[frameIndex]);
            System.out.println("SptError_H");
        }

        // The whole image is mirrored, so the region's offset is measured from the opposite edge.
        // With width 100, left 10 and size 20, v_x is x - 70 instead of x - 10.
        if ((Sprite2.flipXHigh ^ Sprite2.flipXLow) != 0) {
            // 8192 and 16384 are DirectGraphics.FLIP_HORIZONTAL and FLIP_VERTICAL.
            off_x = 8192;
            // The high bit also moves the frame left by its width, so it ends at the given x. It
            // does this even when both bits cancel the flip.
            if (Sprite2.flipXHigh > 0) {
                v_x = x - (this.frameCount - this.partIds[frameIndex]);
                x -= this.frameIds[frameIndex];
            } else {
                v_x = x - (this.frameCount - this.partIds[frameIndex] - this.frameIds[frameIndex]);
            }
        } else {
            v_x = x - this.partIds[frameIndex];
            if (Sprite2.flipXHigh > 0 && Sprite2.flipXLow > 0) {
                v_x -= this.frameIds[frameIndex];
                x -= this.frameIds[frameIndex];
            }
        }

        if ((Sprite2.flipYHigh ^ Sprite2.flipYLow) != 0) {
            off_y = 16384;
            if (Sprite2.flipYHigh > 0) {
                v_y = y - (this.stateCount - this.partDx[frameIndex]);
                y -= this.frameTimes[frameIndex];
            } else {
                v_y = y - (this.stateCount - this.partDx[frameIndex] - this.frameTimes[frameIndex]);
            }
        } else {
            v_y = y - this.partDx[frameIndex];
            if (Sprite2.flipYHigh > 0 && Sprite2.flipYLow > 0) {
                v_y -= this.frameTimes[frameIndex];
                y -= this.frameTimes[frameIndex];
            }
        }

        g2 = DirectUtils.getDirectGraphics(g);

        // s1, s4 are the window's left and top, and s2, s3 its width and height. The clip is the
        // frame rectangle intersected with that window. s1 == -1 means no window.
        int v_drawWidth = x > s1 ? x : s1;
        int v_drawHeight = y > s4 ? y : s4;
        int v_drawX = x + this.frameIds[frameIndex] < s1 + s2 ? x + this.frameIds[frameIndex] - v_drawWidth : s1 + s2 - v_drawWidth;
        int v_drawY = y + this.frameTimes[frameIndex] < s4 + s3 ? y + this.frameTimes[frameIndex] - v_drawHeight : s4 + s3 - v_drawHeight;
        if (s1 != -1) {
            g.setClip(v_drawWidth, v_drawHeight, v_drawX, v_drawY);
        } else {
            g.setClip(x, y, this.frameIds[frameIndex], this.frameTimes[frameIndex]);
        }

        g2.drawImage(this.images[bufferIndex], v_x, v_y, 0, off_x | off_y);
        // Leaves the clip at the full 240x320 screen, whatever the caller had set.
        g.setClip(0, 0, 240, 320);
    }

    /**
     * After this the object cannot draw: paintPart and hasImage would dereference nulls.
     */
    public final void release() {
        this.partIds = null;
        this.partDx = null;
        this.frameIds = null;
        this.frameTimes = null;


        for (int i = 0; i < this.images.length; ++i) {
            this.images[i] = null;
        }

        this.images = null;
    }

    /**
     * Layout: one skipped byte, a short entry count, then per entry two shorts and two unsigned
     * bytes. Next come a byte image count and, for more than one image, a patch offset and a patch
     * length.
     */
    protected static Sprite2 loadSprite(InputStream stream, int typeIndex) {
        byte[] m_sbuf = null;
        SpriteSheet cls = new SpriteSheet();

        try {

            ResourceReader.readByte(stream);
            cls.type = ResourceReader.readShort(stream);
            cls.partIds = new short[cls.type];
            cls.partDx = new short[cls.type];
            cls.frameIds = new short[cls.type];
            cls.frameTimes = new short[cls.type];

            for (int i = 0; i < cls.type; ++i) {
                cls.partIds[i] = ResourceReader.readShort(stream);
                cls.partDx[i] = ResourceReader.readShort(stream);
                cls.frameIds[i] = (short) ResourceReader.readByte(stream);
                if (cls.frameIds[i] < 0) {
                    // Bytes are stored unsigned: -1 becomes 255.
                    cls.frameIds[i] += 256;
                }

                cls.frameTimes[i] = (short) ResourceReader.readByte(stream);
                if (cls.frameTimes[i] < 0) {
                    cls.frameTimes[i] += 256;
                }
            }

            cls.partCount = ResourceReader.readByte(stream);
            short m_xpos = 0;
            short m_ypos = 0;
            byte[] m_tbuf = null;
            cls.images = new Image[cls.partCount];
            if (cls.partCount > 1) {
                m_xpos = ResourceReader.readShort(stream);
                m_ypos = ResourceReader.readShort(stream);
            }

            // Example: typeIndex 23 reads section 3 of "/res/sptpng2.bin".
            m_sbuf = ResourceReader.readResource("/res/sptpng" + (typeIndex / 10) + ".bin", typeIndex % 10);

            for (int i = 0; i < cls.partCount; ++i) {
                if (i > 0) {
                    if (m_tbuf == null) {
                        m_tbuf = new byte[m_ypos];
                    }

                    // Each further image overwrites the same buffer with the next patch. Patches
                    // therefore accumulate: image 2 includes patches 1 and 2.
                    ResourceReader.readFully(stream, m_tbuf, 0, m_ypos);
                    System.arraycopy(m_tbuf, 0, m_sbuf, m_xpos, m_ypos);
                }

                cls.images[i] = Image.createImage(m_sbuf, 0, m_sbuf.length);
            }

            stream.close();
            // Width and height come from image 0 and are used as the bounds for all images.
            cls.frameCount = cls.images[0].getWidth();
            cls.stateCount = cls.images[0].getHeight();
            return cls;
        } catch (Exception e) {
            // On any failure the message goes to Scene.spareText and null is returned.
            Scene.spareText = e + "\n" + "SptLoad,Error:" + typeIndex;
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Decodes only image frameIndex and leaves the others null. Patches up to that index are still
     * applied in order. An index at or past the image count ends in the catch, returning null.
     */
    protected static Sprite2 loadSpriteFrame(InputStream stream, int typeIndex, int frameIndex) {
        byte[] m_sbuf = null;
        SpriteSheet cls = new SpriteSheet();

        try {
            ResourceReader.readByte(stream);
            cls.type = ResourceReader.readShort(stream);
            cls.partIds = new short[cls.type];
            cls.partDx = new short[cls.type];
            cls.frameIds = new short[cls.type];
            cls.frameTimes = new short[cls.type];

            for (int i = 0; i < cls.type; ++i) {
                cls.partIds[i] = ResourceReader.readShort(stream);
                cls.partDx[i] = ResourceReader.readShort(stream);
                cls.frameIds[i] = (short) ResourceReader.readByte(stream);
                if (cls.frameIds[i] < 0) {
                    cls.frameIds[i] += 256;
                }

                cls.frameTimes[i] = (short) ResourceReader.readByte(stream);
                if (cls.frameTimes[i] < 0) {
                    cls.frameTimes[i] += 256;
                }
            }
            cls.partCount = ResourceReader.readByte(stream);
            short m_xpos = 0;
            short m_ypos = 0;
            byte[] m_tbuf = null;
            cls.images = new Image[cls.partCount];
            if (cls.partCount > 1) {
                m_xpos = ResourceReader.readShort(stream);
                m_ypos = ResourceReader.readShort(stream);
            }

            m_sbuf = ResourceReader.readResource("/res/sptpng" + (typeIndex / 10) + ".bin", typeIndex % 10);

            for (int i = 0; i < cls.partCount; ++i) {
                if (i > 0) {
                    if (m_tbuf == null) {
                        m_tbuf = new byte[m_ypos];
                    }

                    ResourceReader.readFully(stream, m_tbuf, 0, m_ypos);
                    System.arraycopy(m_tbuf, 0, m_sbuf, m_xpos, m_ypos);
                }

                if (frameIndex == i) {
                    cls.images[i] = Image.createImage(m_sbuf, 0, m_sbuf.length);
                    break;
                }
            }

            stream.close();

            cls.frameCount = cls.images[frameIndex].getWidth();
            cls.stateCount = cls.images[frameIndex].getHeight();

            return cls;
        } catch (Exception e) {
            Scene.spareText = e + "\n" + "SptLoad,Error:" + typeIndex;
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Skips the header using this.type and this.partCount, so the stream must match what this
     * sprite was loaded from. Errors are swallowed, and the old image stays.
     */
    public final void reloadFrame(InputStream stream, int typeIndex, int frameIndex) {
        byte[] m_sbuf = null;

        try {
            ResourceReader.readByte(stream);
            ResourceReader.readShort(stream);

            for (int i = 0; i < this.type; ++i) {
                ResourceReader.readShort(stream);
                ResourceReader.readShort(stream);
                ResourceReader.readByte(stream);
                ResourceReader.readByte(stream);
            }

            ResourceReader.readByte(stream);
            short m_xpos = 0;
            short m_ypos = 0;
            byte[] m_tbuf = null;
            if (this.partCount > 1) {
                m_xpos = ResourceReader.readShort(stream);
                m_ypos = ResourceReader.readShort(stream);
            }

            m_sbuf = ResourceReader.readResource("/res/sptpng" + (typeIndex / 10) + ".bin", typeIndex % 10);

            for (int i = 0; i < this.partCount; ++i) {
                if (i > 0) {
                    if (m_tbuf == null) {
                        m_tbuf = new byte[m_ypos];
                    }

                    ResourceReader.readFully(stream, m_tbuf, 0, m_ypos);
                    System.arraycopy(m_tbuf, 0, m_sbuf, m_xpos, m_ypos);
                }

                if (frameIndex == i) {
                    this.images[i] = Image.createImage(m_sbuf, 0, m_sbuf.length);
                }
            }

            stream.close();
        } catch (Exception e) {
            Scene.spareText = e + "\n" + "SptreLoad,Error:" + typeIndex;
            e.printStackTrace();
        }

    }

    public final boolean hasImage(int checkIndex) {
        // -1 is the "no image" index.
        return checkIndex != -1 && this.images[checkIndex] != null;
    }

}
