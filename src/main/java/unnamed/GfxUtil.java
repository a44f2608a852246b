/*
 * Static drawing and data helpers for a 240x320 screen: random numbers, paged text, digit sprites,
 * outlined strings, screen clears and reading sectioned resources. The text routines return
 * whether all the text fit, so callers can page through it with skipLines. The digit routines
 * return the leftmost x they drew at, and clearScreen reuses one shared pixel buffer between
 * calls.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GfxUtil {
    private GfxUtil() {

    }
    private static Random random = new Random();
    public static int counter=0;
    private static int[] pixelBuffer;
    //生成小于n的随机数
    public static int randomBounded(int n) {
        // A negative draw is negated before the remainder is taken, so -17 with n = 6 gives 5
        // instead of -5.
        int i;
        if ((i = random.nextInt()) < 0) {
            i = -i;
        }
        return i % n;
    }

    public static int randomRemainder(int n) {
        // There is no sign fix here, so with n = 6 the result can be anything from -5 to 5.
        return random.nextInt() % n;
    }

    //按\r\n分行绘制，跳过前 skipLines 行，最多绘制 maxLines 行，全部画完返回true
    public static boolean drawLines(Graphics g, String text, int skipLines, int maxLines, int x, int y, int lineHeight, int anchor) {
        int i = 0;
        int k = 0;

        do {
            // Looks for a carriage return (13) and later jumps two characters, so each break is
            // taken to be CR LF. For "a\r\nb" the first pass draws "a" with k = 1, then i becomes
            // 3 and "b" is drawn with k = -1.
            k = text.indexOf(13, i);

            if (--skipLines < 0) {
                maxLines--;

                if (k == -1) {
                    g.drawString(text.substring(i), x, y, anchor);
                } else {
                    g.drawString(text.substring(i, k), x, y, anchor);
                }

                y += lineHeight;
            }
            i = k + 2;
        } while ((k >= 0) && (maxLines > 0));

        // True once the last segment has been reached; false means lines remain for another page.
        return (k < 0);
    }

    public static int drawNumberCentered(Graphics g, Sprite2 digits, int x, int y, int value, boolean hasTab, boolean hasUb) {
        int j = 0;
        if (value < 0) {
            value = 0;
        }

        // Digits are drawn right to left from x, lowest first, with digit d using frame 2 + d, and
        // only the low five digits appear. 305 draws frames 7, 2, 5 in that order, and zero still
        // draws one digit.
        for (int k = 0; k < 5; k++) {
            j = value % 10;

            value /= 10;
            x -= digits.getFrameWidth(2 + j);
            digits.drawFrame(g, x, y, 2 + j);
            if (value == 0) {

                break;
            }
        }

        return x;
    }

    public static int drawNumberRight(Graphics g, Sprite2 digits, int zeroFrame, int x, int y, int value, boolean prefix) {
        int j = 0;
        if (value < 0) {
            value = 0;
        }

        for (int k = 0; k < 5; k++) {
            j = value % 10;

            value /= 10;
            x -= digits.getFrameWidth(zeroFrame + j) + 1;
            digits.drawFrame(g, x, y, zeroFrame + j);
            if (value == 0) {
                // With prefix set, a one-digit value also gets a zero frame in front, so 7 shows
                // as 07. Each digit leaves a 1-pixel gap.
                if ((prefix) && (k < 1)) {
                    x -= digits.getFrameWidth(zeroFrame) + 1;
                    digits.drawFrame(g, x, y, zeroFrame);
                }
                break;
            }
        }

        return x;
    }

    public static void fillClipRect(Graphics g, int x, int y, int w, int h, int colour) {
        // The clip stays at this rectangle afterwards, so later drawing on g is confined to it.
        g.setClip(x, y, w, h);
        g.setColor(colour);
        g.fillRect(x, y, w, h);
    }
    /**
     * 绘制文字
     *
     * @param g      -画笔
     * @param str    -文字
     * @param x      -文字X坐标
     * @param y      -文字Y坐标
     * @param anchor -文字位置
     * @param outlineColor -文字边框颜色
     * @param textColor    -文字颜色
     */
    public static void drawOutlinedString(Graphics g, String str, int x, int y, int anchor, int outlineColor, int textColor) {
        // 边框
        g.setColor(outlineColor);
        g.drawString(str, x, y - 1, anchor);
        g.drawString(str, x - 1, y - 1, anchor);
        g.drawString(str, x - 1, y, anchor);
        g.drawString(str, x - 1, y + 1, anchor);
        g.drawString(str, x, y + 1, anchor);
        g.drawString(str, x + 1, y + 1, anchor);
        g.drawString(str, x + 1, y, anchor);
        g.drawString(str, x + 1, y - 1, anchor);

        // 文字
        g.setColor(textColor);
        g.drawString(str, x, y, anchor);
    }
    //文件头为段数和各段偏移，sectionIndex >= 0 时跳到该段
    public static DataInputStream openSection(String resName, int sectionIndex) throws IOException {
        // When a section is wanted, the count and every offset are read so the stream sits just
        // past the header, and then the chosen offset is skipped from there. An index past the
        // count skips nothing. A negative index returns the stream with nothing read.
        DataInputStream stream = new DataInputStream(resName.getClass().getResourceAsStream(resName));
        if (sectionIndex >= 0) {
            int sectionCount = stream.readInt();
            int offset = 0;

            for (int k = 0; k < sectionCount; k++) {
                int sectionOffset = stream.readInt();

                if (k == sectionIndex) {
                    offset = sectionOffset;
                }
            }
            ResourceReader.skipFully(stream, offset);
            return stream;
        } else {
            return stream;
        }
    }
    //低字节在前，高字节带符号
    public static int readLittleEndianShort(byte[] byteBuffer, int startIndex, int length) {
        int value = 0;

        // The high byte is taken first and kept signed, then shifted up and added to the low byte
        // masked to 0..255. Bytes {0x34, 0x12} give 4660, and {0x00, 0xFF} give -256.
        for (int i = 1; i >= 0; i--) {
            int factor = 1 << 8;
            value *= factor;
            value += i == 1 ? byteBuffer[startIndex + 1]:(255 & byteBuffer[startIndex + 0]);

        }

        return value;
    }

    //按190像素宽度自动换行，跳过前 skipLines 行，最多绘制 maxLines 行，全部画完返回true
    public static boolean drawWrappedText(Graphics g, String str, int skipLines, int maxLines, int x, int y, int lineWidth, int lineHeight, boolean outlined, int outlineColor, int textColor) {
        int i = 0;
        int j = 0;
        int k = 0;
        int lineCount = 0;
        k = str.length();
        for (i = 0; (i < k) && (maxLines > 0); ) {
            // Starting j at i + 1 puts at least one character on each line, so the outer loop
            // always advances.
            for (j = i + 1; j < k; j++) {
                // Grows the line one character at a time and stops before the character that
                // would take it to 190, the last one included.
                if (x + g.getFont().substringWidth(str, i, j + 1 - i) >= x + 190) {
                    break;
                }
            }
            // Skipped lines are still counted and measured, just not drawn.
            if (++lineCount > skipLines) {
                if (outlined) {
                    drawOutlinedString(g, str.substring(i, j), x, y, Graphics.TOP | Graphics.LEFT, outlineColor, textColor);
                } else {
                    g.setColor(textColor);
                    g.drawSubstring(str, i, j - i, x, y, Graphics.TOP | Graphics.LEFT);
                }

                y += lineHeight;
                maxLines--;
            }
            i = j;
        }
        return i >= k;
    }

    //以20行为一条，用纯色填满240x320的屏幕，参数中的区域不使用
    public static void clearScreen(Graphics g, int x, int y, int w, int h, int color) {
        if (pixelBuffer == null) {
            pixelBuffer = new int[4800];
        }
        for (int i = 0; i < pixelBuffer.length; i++) {
            pixelBuffer[i] = color;
        }
        int bandHeight = pixelBuffer.length / 240;
        g.setClip(0, 0, 240, 320);
        for (int canvasY = 0; canvasY < 320; canvasY+=bandHeight) {
            // Keeps the last band inside row 320; 20-row bands fill the screen exactly.
            if(canvasY + bandHeight > 320){
                bandHeight = 320 - canvasY;
            }
            // processAlpha is true, so the top byte of color is used as alpha.
            g.drawRGB(pixelBuffer, 0, 240, 0, canvasY, 240, bandHeight, true);
        }
    }
}
