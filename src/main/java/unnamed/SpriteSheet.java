/*
 * Loads a sprite sheet and draws rectangular regions of it. The stream gives a region table and an
 * image count, while the PNG bytes come from a numbered section of a pack file. Every image after
 * the first is made by writing the next patch from the stream over the same byte range of that
 * buffer before decoding. paintPart picks a region, applies the flip bits carried in the frame
 * index and clips the draw; release drops the tables and images.
 */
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
    /**
     * One decoded image per variant. Entries stay null when only one image was loaded, which
     * hasImage reports.
     */
    private Image[] images;

    private SpriteSheet() {
    }

    public final void paintFrame(Graphics g, int x, int y, int frameIndex, int bufferIndex, int ymirror) {
        // Passes no window, so the clip is just the frame rectangle; flips still come from the
        // bits in frameIndex.
        this.paintPart(g, x, y, frameIndex, bufferIndex, 0, -1, -1, -1, -1);
    }

    public final void paintPart(Graphics g, int x, int y, int frameIndex, int bufferIndex, int mirror, int windowLeft, int windowTop, int windowWidth, int windowHeight) {
        int imageX, imageY;
        DirectGraphics g2;

        // frameIndex packs flip bits 31 and 15 (horizontal) and 30 and 14 (vertical) above a
        // 12-bit region index, so 0x8005 draws region 5 mirrored horizontally.
        int flipV = 0;
        int flipH = 0;
        // 高位与低位翻转标志异或后决定水平/垂直翻转
        Sprite2.flipXHigh = frameIndex >> 31 & 1;
        Sprite2.flipXLow = frameIndex >> 15 & 1;
        Sprite2.flipYHigh = frameIndex >> 30 & 1;
        Sprite2.flipYLow = frameIndex >> 14 & 1;


        // The region's left edge plus its width is checked against the image width. The width is
        // clamped permanently in the table, not just for this draw.
        if (this.regionLeft[frameIndex &= 4095] + this.regionWidth[frameIndex] > this.imageWidth) {
            // Because the table keeps the clamped size, the message prints only the first time a
            // region overflows.
            this.regionWidth[frameIndex] = (short) (this.imageWidth - this.regionLeft[frameIndex]);
            System.out.println("SptError_W");
        }

        // Same clamp vertically: regionTop plus regionHeight against imageHeight.
        if (this.regionTop[frameIndex] + this.regionHeight[frameIndex] > this.imageHeight) {
            this.regionHeight[frameIndex] = (short) (this.imageHeight - this.regionTop[frameIndex]);
            System.out.println("SptError_H");
        }

        // The whole image is mirrored, so the region's offset is measured from the opposite edge.
        // With width 100, left 10 and size 20, imageX is x - 70 instead of x - 10.
        if ((Sprite2.flipXHigh ^ Sprite2.flipXLow) != 0) {
            flipH = DirectGraphics.FLIP_HORIZONTAL;
            // With only the high bit set, imageX is measured from the mirrored edge and x moves
            // left by the region width, so the region ends at the given x. With width 100, left
            // 10, size 20 and x 200, imageX is 110 and the region covers 180 to 200.
            if (Sprite2.flipXHigh > 0) {
                imageX = x - (this.imageWidth - this.regionLeft[frameIndex]);
                x -= this.regionWidth[frameIndex];
            } else {
                imageX = x - (this.imageWidth - this.regionLeft[frameIndex] - this.regionWidth[frameIndex]);
            }
        } else {
            imageX = x - this.regionLeft[frameIndex];
            // When both bits are set they cancel the flip but still shift the region left by its
            // width, drawing it unmirrored with its right edge at x.
            if (Sprite2.flipXHigh > 0 && Sprite2.flipXLow > 0) {
                imageX -= this.regionWidth[frameIndex];
                x -= this.regionWidth[frameIndex];
            }
        }

        // The vertical pair follows the same three cases, using top, height and y.
        if ((Sprite2.flipYHigh ^ Sprite2.flipYLow) != 0) {
            flipV = DirectGraphics.FLIP_VERTICAL;
            if (Sprite2.flipYHigh > 0) {
                imageY = y - (this.imageHeight - this.regionTop[frameIndex]);
                y -= this.regionHeight[frameIndex];
            } else {
                imageY = y - (this.imageHeight - this.regionTop[frameIndex] - this.regionHeight[frameIndex]);
            }
        } else {
            imageY = y - this.regionTop[frameIndex];
            if (Sprite2.flipYHigh > 0 && Sprite2.flipYLow > 0) {
                imageY -= this.regionHeight[frameIndex];
                y -= this.regionHeight[frameIndex];
            }
        }

        g2 = DirectUtils.getDirectGraphics(g);

        // windowLeft, windowTop are the window's left and top, and windowWidth, windowHeight its
        // width and height. The clip is the frame rectangle intersected with that window.
        // windowLeft == -1 means no window.
        int clipLeft = x > windowLeft ? x : windowLeft;
        int clipTop = y > windowTop ? y : windowTop;
        int clipWidth = x + this.regionWidth[frameIndex] < windowLeft + windowWidth ? x + this.regionWidth[frameIndex] - clipLeft : windowLeft + windowWidth - clipLeft;
        int clipHeight = y + this.regionHeight[frameIndex] < windowTop + windowHeight ? y + this.regionHeight[frameIndex] - clipTop : windowTop + windowHeight - clipTop;
        // The window clip values are computed every time but used only when windowLeft is not -1.
        if (windowLeft != -1) {
            g.setClip(clipLeft, clipTop, clipWidth, clipHeight);
        } else {
            g.setClip(x, y, this.regionWidth[frameIndex], this.regionHeight[frameIndex]);
        }

        // The whole image is drawn with its top-left at (imageX, imageY), and the clip leaves only
        // the region visible.
        g2.drawImage(this.images[bufferIndex], imageX, imageY, 0, flipH | flipV);
        // The clip is reset to the full 240x320 screen rather than restored, so any clip the
        // caller had set is lost.
        g.setClip(0, 0, 240, 320);
    }

    public final void release() {
        // The sheet cannot be painted after this, since its tables and images are gone.
        this.regionLeft = null;
        this.regionTop = null;
        this.regionWidth = null;
        this.regionHeight = null;


        for (int i = 0; i < this.images.length; ++i) {
            this.images[i] = null;
        }

        this.images = null;
    }

    /**
     * Returns a sheet with every image decoded, or null on any error.
     */
    protected static Sprite2 loadSprite(InputStream stream, int spriteIndex) {
        byte[] pngData = null;
        SpriteSheet sheet = new SpriteSheet();

        try {

            ResourceReader.readByte(stream);
            sheet.regionCount = ResourceReader.readShort(stream);
            sheet.regionLeft = new short[sheet.regionCount];
            sheet.regionTop = new short[sheet.regionCount];
            sheet.regionWidth = new short[sheet.regionCount];
            sheet.regionHeight = new short[sheet.regionCount];

            for (int i = 0; i < sheet.regionCount; ++i) {
                sheet.regionLeft[i] = ResourceReader.readShort(stream);
                sheet.regionTop[i] = ResourceReader.readShort(stream);
                // Widths and heights are stored as one unsigned byte: a raw 0xC8 reads as -56 and
                // becomes 200, so sizes run from 0 to 255.
                sheet.regionWidth[i] = (short) ResourceReader.readByte(stream);
                if (sheet.regionWidth[i] < 0) {
                    sheet.regionWidth[i] += 256;
                }

                sheet.regionHeight[i] = (short) ResourceReader.readByte(stream);
                if (sheet.regionHeight[i] < 0) {
                    sheet.regionHeight[i] += 256;
                }
            }

            sheet.imageCount = ResourceReader.readByte(stream);
            short patchOffset = 0;
            short patchLength = 0;
            byte[] patch = null;
            sheet.images = new Image[sheet.imageCount];
            // Patch offset and length are present only when there is more than one image.
            if (sheet.imageCount > 1) {
                patchOffset = ResourceReader.readShort(stream);
                patchLength = ResourceReader.readShort(stream);
            }

            // Example: spriteIndex 23 reads section 3 of "/res/sptpng2.bin".
            pngData = ResourceReader.readResource("/res/sptpng" + (spriteIndex / 10) + ".bin", spriteIndex % 10);

            for (int i = 0; i < sheet.imageCount; ++i) {
                // Each later image overwrites the same range of pngData with the next patch, so
                // changes build on one another and image i carries patches 1 to i. Each image is
                // decoded from the buffer as it stands at that step.
                if (i > 0) {
                    if (patch == null) {
                        // The patch buffer is created once and reused for every patch.
                        patch = new byte[patchLength];
                    }

                    ResourceReader.readFully(stream, patch, 0, patchLength);
                    System.arraycopy(patch, 0, pngData, patchOffset, patchLength);
                }

                sheet.images[i] = Image.createImage(pngData, 0, pngData.length);
            }

            stream.close();
            // The size comes from the first image, and regions are clamped against it when
            // painted.
            sheet.imageWidth = sheet.images[0].getWidth();
            sheet.imageHeight = sheet.images[0].getHeight();
            return sheet;
        } catch (Exception e) {
            // On failure the message goes to Scene.spareText and null is returned; the stream is
            // closed only on success.
            Scene.spareText = e + "\n" + "SptLoad,Error:" + spriteIndex;
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Decodes only image imageIndex and leaves the others null. Patches up to that index are still
     * applied in order. An index at or past the image count ends in the catch, returning null.
     */
    protected static Sprite2 loadSpriteFrame(InputStream stream, int spriteIndex, int imageIndex) {
        byte[] pngData = null;
        SpriteSheet sheet = new SpriteSheet();

        try {
            ResourceReader.readByte(stream);
            sheet.regionCount = ResourceReader.readShort(stream);
            sheet.regionLeft = new short[sheet.regionCount];
            sheet.regionTop = new short[sheet.regionCount];
            sheet.regionWidth = new short[sheet.regionCount];
            sheet.regionHeight = new short[sheet.regionCount];

            for (int i = 0; i < sheet.regionCount; ++i) {
                sheet.regionLeft[i] = ResourceReader.readShort(stream);
                sheet.regionTop[i] = ResourceReader.readShort(stream);
                sheet.regionWidth[i] = (short) ResourceReader.readByte(stream);
                if (sheet.regionWidth[i] < 0) {
                    sheet.regionWidth[i] += 256;
                }

                sheet.regionHeight[i] = (short) ResourceReader.readByte(stream);
                if (sheet.regionHeight[i] < 0) {
                    sheet.regionHeight[i] += 256;
                }
            }
            sheet.imageCount = ResourceReader.readByte(stream);
            short patchOffset = 0;
            short patchLength = 0;
            byte[] patch = null;
            sheet.images = new Image[sheet.imageCount];
            if (sheet.imageCount > 1) {
                patchOffset = ResourceReader.readShort(stream);
                patchLength = ResourceReader.readShort(stream);
            }

            pngData = ResourceReader.readResource("/res/sptpng" + (spriteIndex / 10) + ".bin", spriteIndex % 10);

            for (int i = 0; i < sheet.imageCount; ++i) {
                if (i > 0) {
                    if (patch == null) {
                        patch = new byte[patchLength];
                    }

                    ResourceReader.readFully(stream, patch, 0, patchLength);
                    System.arraycopy(patch, 0, pngData, patchOffset, patchLength);
                }

                if (imageIndex == i) {
                    sheet.images[i] = Image.createImage(pngData, 0, pngData.length);
                    // Stopping here leaves the remaining patches unread when the stream is closed.
                    break;
                }
            }

            stream.close();

            // The size is taken from the one image that was decoded.
            sheet.imageWidth = sheet.images[imageIndex].getWidth();
            sheet.imageHeight = sheet.images[imageIndex].getHeight();

            return sheet;
        } catch (Exception e) {
            Scene.spareText = e + "\n" + "SptLoad,Error:" + spriteIndex;
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Skips the header using this.regionCount and this.imageCount, so the stream must match what
     * this sprite was loaded from. Errors are swallowed, and the old image stays.
     */
    public final void reloadFrame(InputStream stream, int spriteIndex, int imageIndex) {
        byte[] pngData = null;

        try {
            ResourceReader.readByte(stream);
            ResourceReader.readShort(stream);

            // Reads and discards the region table so the stream reaches the patch header.
            for (int i = 0; i < this.regionCount; ++i) {
                ResourceReader.readShort(stream);
                ResourceReader.readShort(stream);
                ResourceReader.readByte(stream);
                ResourceReader.readByte(stream);
            }

            ResourceReader.readByte(stream);
            short patchOffset = 0;
            short patchLength = 0;
            byte[] patch = null;
            if (this.imageCount > 1) {
                patchOffset = ResourceReader.readShort(stream);
                patchLength = ResourceReader.readShort(stream);
            }

            pngData = ResourceReader.readResource("/res/sptpng" + (spriteIndex / 10) + ".bin", spriteIndex % 10);

            for (int i = 0; i < this.imageCount; ++i) {
                if (i > 0) {
                    if (patch == null) {
                        patch = new byte[patchLength];
                    }

                    ResourceReader.readFully(stream, patch, 0, patchLength);
                    System.arraycopy(patch, 0, pngData, patchOffset, patchLength);
                }

                // Unlike loadSpriteFrame, the loop runs on after the match, reading every patch,
                // and replaces only images[imageIndex].
                if (imageIndex == i) {
                    this.images[i] = Image.createImage(pngData, 0, pngData.length);
                }
            }

            stream.close();
        } catch (Exception e) {
            Scene.spareText = e + "\n" + "SptreLoad,Error:" + spriteIndex;
            e.printStackTrace();
        }

    }

    public final boolean hasImage(int imageIndex) {
        // -1 means no image; any other index outside the array throws.
        return imageIndex != -1 && this.images[imageIndex] != null;
    }

}
