package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GfxUtil {
    private GfxUtil() {

    }
    private static Random randomBounded = new Random();
    public static int counter=0;
    private static int[] pixelBuffer;
    //生成小于n的随机数
    public static int randomBounded(int n) {
        int i;
        if ((i = randomBounded.nextInt()) < 0) {
            i = -i;
        }
        int j;
        return (j = i % n);
    }

    /**
     * The remainder keeps the sign of the raw draw, so the range is (-n, n). For example, n = 10
     * gives -9 to 9.
     */
    public static int randomRemainder(int n) {
        int j;
        return (j = randomBounded.nextInt() % n);
    }

    //按\r\n分行绘制，跳过前 skipLines 行，最多绘制 maxLines 行，全部画完返回true
    public static boolean drawLines(Graphics g2, String text, int skipLines, int maxLines, int x, int y, int lineHeight, int anchor) {
        int i = 0;
        int k = 0;

        do {
            // Code 13 is '\r'. Each line must end in "\r\n", because the next start jumps two
            // characters past it.
            k = text.indexOf(13, i);

            // Skipped lines still advance the start index but do not move y.
            if (--skipLines < 0) {
                maxLines--;

                if (k == -1) {
                    g2.drawString(text.substring(i), x, y, anchor);
                } else {
                    g2.drawString(text.substring(i, k), x, y, anchor);
                }

                y += lineHeight;
            }
            // Example: in "ab\r\ncd", k = 2, so the next line starts at 4 ("cd").
            i = k + 2;
        } while ((k >= 0) && (maxLines > 0));

        // True only when the last segment, the one with no '\r' after it, was reached.
        return (k < 0);
    }

    public static int drawNumberCentered(Graphics g, Sprite2 digits, int x, int y, int value, boolean hasTab, boolean hasUb) {
        int i = 0;
        int j = 0;
        if (value < 0) {
            value = 0;
        }

        // Draws right to left, one digit per pass, at most 5 digits. 0 still draws a single "0"
        // because the loop body runs once.
        for (int k = 0; k < 5; k++) {
            j = value % 10;

            value /= 10;
            x -= digits.getFrameId(2 + j);
            digits.drawFrame(g, x, y, 2 + j);
            if (value == 0) {

                break;
            }
        }

        // Leftmost x reached, so a caller can place more content before the number.
        return x;
    }

    public static int drawNumberRight(Graphics g, Sprite2 digits, int frameTh, int x, int y, int value, boolean prefix) {
        int i = 0;
        int j = 0;
        if (value < 0) {
            value = 0;
        }

        for (int k = 0; k < 5; k++) {
            j = value % 10;

            value /= 10;
            x -= digits.getFrameId(frameTh + j) + 1;
            digits.drawFrame(g, x, y, frameTh + j);
            if (value == 0) {
                // k < 1 means the value had one digit, so a zero frame is added in front. For
                // example, 7 shows as "07".
                if ((prefix) && (k < 1)) {
                    x -= digits.getFrameId(frameTh) + 1;
                    digits.drawFrame(g, x, y, frameTh);
                }
                break;
            }
        }

        return x;
    }

    public static void fillClipRect(Graphics g2, int x, int y, int w, int h, int colour) {
        // The clip stays set to this rectangle afterwards.
        g2.setClip(x, y, w, h);
        g2.setColor(colour);
        g2.fillRect(x, y, w, h);
    }
    /**
     * 绘制文字
     *
     * @param gameCanvas  -画笔
     * @param str    -文字
     * @param x      -文字X坐标
     * @param y      -文字Y坐标
     * @param anchor -文字位置
     * @param ianchor -文字边框颜色
     * @param dd     -文字颜色
     */
    public static void drawOutlinedString(Graphics gameCanvas, String str, int x, int y, int anchor, int ianchor, int dd) {
        // 边框
        gameCanvas.setColor(ianchor);
        // Eight one-pixel offsets in the outline colour, then the text on top. That is nine
        // drawString calls per string.
        gameCanvas.drawString(str, x, y - 1, anchor);
        gameCanvas.drawString(str, x - 1, y - 1, anchor);
        gameCanvas.drawString(str, x - 1, y, anchor);
        gameCanvas.drawString(str, x - 1, y + 1, anchor);
        gameCanvas.drawString(str, x, y + 1, anchor);
        gameCanvas.drawString(str, x + 1, y + 1, anchor);
        gameCanvas.drawString(str, x + 1, y, anchor);
        gameCanvas.drawString(str, x + 1, y - 1, anchor);

        // 文字
        gameCanvas.setColor(dd);
        gameCanvas.drawString(str, x, y, anchor);
    }
    //文件头为段数和各段偏移，sectionIndex >= 0 时跳到该段
    public static DataInputStream openSection(String indexStream, int sectionIndex) throws IOException {
        Object buf = null;
        // Resolved through String's class, so the name should be an absolute path starting with
        // '/'.
        DataInputStream stream = new DataInputStream(indexStream.getClass().getResourceAsStream(indexStream));
        if (sectionIndex >= 0) {
            int retct = stream.readInt();
            int offset = 0;

            // Every offset is read so the stream ends up just past the header. Offsets count from
            // there. An index with no entry leaves the offset at 0.
            for (int k = 0; k < retct; k++) {
                int l = stream.readInt();

                if (k == sectionIndex) {
                    offset = l;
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

        for (int i = 1; i >= 0; i--) {
            int factor = 1 << 8;
            value *= factor;
            // Low byte masked to 0-255, high byte kept signed. {0x34, 0x12} gives 0x1234 = 4660,
            // and {0xFF, 0xFF} gives -1.
            value += i == 1 ? byteBuffer[startIndex + 1]:(255 & byteBuffer[startIndex + 0]);

        }

        return value;
    }

    //按190像素宽度自动换行，跳过前 skipLines 行，最多绘制 maxLines 行，全部画完返回true
    public static boolean drawWrappedText(Graphics g2, String str, int skipLines, int maxLines, int x, int y, int lineWidth, int lineHeight, boolean outlined, int outlineColor, int textColor) {
        int i = 0;
        int j = 0;
        int k = 0;
        int lineCount = 0;
        k = str.length();
        for (i = 0; (i < k) && (maxLines > 0); ) {
            for (j = i + 1; j < k; j++) {
                // Grows the line one character at a time and stops before the character that
                // would take it to 190, the last one included.
                if (x + g2.getFont().substringWidth(str, i, j + 1 - i) >= x + 190) {
                    break;
                }
            }
            if (++lineCount > skipLines) {
                // 20 is Graphics.TOP | Graphics.LEFT.
                if (outlined) {
                    drawOutlinedString(g2, str.substring(i, j), x, y, 20, outlineColor, textColor);
                } else {
                    g2.setColor(textColor);
                    g2.drawSubstring(str, i, j - i, x, y, 20);
                }

                y += lineHeight;
                maxLines--;
            }
            i = j;
        }
        return i >= k;
    }

    //以20行为一条，用纯色填满240x320的屏幕，参数中的区域不使用
    public static void clearScreen(Graphics g2, int x, int y, int w, int h, int color) {
        if (pixelBuffer == null) {
            // Buffer allocated once and reused. It is refilled on every call because the colour
            // may change.
            pixelBuffer = new int[4800];
        }
        for (int i = 0; i < pixelBuffer.length; i++) {
            pixelBuffer[i] = color;
        }
        // 4800 / 240 = 20 rows per band, so 320 rows take 16 drawRGB calls.
        int draw = pixelBuffer.length / 240;
        g2.setClip(0, 0, 240, 320);
        for (int canvasY = 0; canvasY < 320; canvasY+=draw) {
            if(canvasY + draw > 320){
                draw = 320 - canvasY;
            }
            g2.drawRGB(pixelBuffer, 0, 240, 0, canvasY, 240, draw, true);
        }
    }
}
