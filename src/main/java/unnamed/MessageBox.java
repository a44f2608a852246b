/*
 * Shows scrollable, wrapped text in the 240x320 box set by setBounds for an SmsPurchaseScreen, and
 * turns the owner's key codes into actions, with state choosing what draw does each frame. State 0
 * wraps message and moves to state 1, where the text scrolls. In state 1, key 1 calls onConfirmKey
 * and moves to state 4, and key 0 at the end calls owner.update and moves to state 2, which shows
 * bodyText alone. States 3 and 4 end on key 0 with onClose(true) or onClose(false). State 5 acts
 * like state 1 but draws no left label at the end.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MessageBox {

    private int state;
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    private int padX;
    private int padY;
    private String message;
    private String bodyText;
    private String prefixText;
    private String suffixText;
    private String confirmLabel;
    private String backLabel;
    private String continueLabel;
    private String leftLabel;
    private String resumeLabel;
    private String extraLabel;
    /**
     * Index of the first line shown; scrollDown and scrollUp keep it between 0 and lines.size() -
     * visibleLines.
     */
    private int scrollOffset;
    /**
     * Lines that fit in the box, capped at the number of wrapped lines.
     */
    private int visibleLines;
    private int lineHeight;
    private int labelColor;
    private int highlightColor;
    private int fillColor;
    private int scrollBarColor;
    private SmsPurchaseScreen owner;
    /**
     * Wrapped lines of the current text, rebuilt by each wrapText call.
     */
    private Vector lines = new Vector(30, 1);
    private Font font;
    private boolean initialized;

    public MessageBox(SmsPurchaseScreen owner, Font font) {
        this.owner = owner;
        this.font = font;
        this.state = 0;
        this.initialized = false;
        // wrapText later overwrites this with the font height plus 1.
        this.lineHeight = this.font.getHeight();
        this.labelColor = 13546266;
        this.highlightColor = 15073279;
        this.fillColor = 25269;
        this.scrollBarColor = 16776960;
        this.confirmLabel = "确定";
        this.backLabel = "返回";
        this.continueLabel = "继续";
        this.leftLabel = null;
        this.resumeLabel = "继续";
        this.extraLabel = null;
    }

    /**
     * Rewraps message from the top and returns to state 1, discarding any other text being shown.
     */
    public final void update() {
        showMessage();
    }

    public final void showWithPrefix(String suffix) {
        StringBuffer sb = new StringBuffer(this.prefixText);
        // A null or empty suffix leaves just prefixText.
        if ((suffix != null) && (suffix.length() > 0)) {
            sb.append(suffix);
        }
        wrapText(sb.toString());
        this.owner.releaseKeyState();
        this.state = 3;
    }

    public final void showWithSuffix(String suffix) {
        StringBuffer sb = new StringBuffer(this.suffixText);
        if ((suffix != null) && (suffix.length() > 0)) {
            sb.append(suffix);
        }
        wrapText(sb.toString());
        this.owner.releaseKeyState();
        this.state = 4;
    }

    // The arguments are ignored; the box always covers the full 240x320 screen.
    public final void setBounds(int x, int y, int w, int h, int padX, int padY) {
        this.clipX = 0;
        this.clipY = 0;
        this.clipWidth = 240;
        this.clipHeight = 320;
        this.padX = 5;
        this.padY = 5;
    }

    public final void setTexts(String message, String bodyText, String prefixText, String suffixText) {
        this.message = message;
        this.bodyText = bodyText;
        this.prefixText = prefixText;
        this.suffixText = suffixText;
        this.initialized = false;
    }

    public final void draw(Graphics g) {
        try {
            g.setFont(this.font);
            g.setColor(this.fillColor);
            g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
            g.fillRect(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
            switch (this.state) {
                case 0:
                    // Wraps the text but draws only the background this frame; the lines appear
                    // from the next call.
                    showMessage();
                    return;
                case 1:
                    drawLines(g);
                    // The confirm label appears only once the last line is visible; before that
                    // the left label is empty.
                    if (isAtEnd()) {
                        drawButtons(g, this.confirmLabel, this.backLabel);
                    } else {
                        drawButtons(g, "", this.backLabel);
                    }
                    int key = this.owner.readKeyCode();
                    switch (key) {
                        // Key 0 acts only at the end of the text; earlier it breaks out and does
                        // nothing.
                        case 0:
                            if (isAtEnd()) {
                                this.owner.update();
                                this.state = 2;
                                return;
                            }
                            break;
                        case 1:
                            this.owner.onConfirmKey();
                            this.state = 4;
                            this.owner.releaseKeyState();
                            return;
                        case 3:
                            scrollDown();
                            return;
                        case 2:
                            scrollUp();
                            return;
                    }
                    return;
                case 2:
                    g.setColor(this.highlightColor);
                    // HCENTER centres the text on x = clipX + clipWidth / 3, which is 80 on the
                    // 240-wide box, at y 160.
                    g.drawString(this.bodyText, this.clipX + (this.clipWidth / 3), this.clipY + (this.clipHeight / 2), Graphics.TOP | Graphics.HCENTER);
                    return;
                case 3:
                    drawLines(g);
                    drawButtons(g, this.continueLabel, null);
                    key = this.owner.readKeyCode();
                    switch (key) {
                        case 0:
                            this.owner.onClose(true);
                            return;
                        case 3:
                            scrollDown();
                            return;
                        case 2:
                            scrollUp();
                            return;
                    }
                    return;
                case 4:
                    drawLines(g);
                    drawButtons(g, this.resumeLabel, null);
                    key = this.owner.readKeyCode();
                    switch (key) {
                        case 0:
                            this.owner.onClose(false);
                            return;
                        case 3:
                            scrollDown();
                            return;
                        case 2:
                            scrollUp();
                            return;
                    }
                    return;
                case 5:
                    drawLines(g);
                    if (isAtEnd()) {
                        drawButtons(g, null, null);
                    } else {
                        drawButtons(g, "", null);
                    }
                    key = this.owner.readKeyCode();
                    switch (key) {
                        case 0:
                            if (isAtEnd()) {
                                this.owner.update();
                                this.state = 2;
                                return;
                            }
                            break;
                        case 1:
                            this.owner.onConfirmKey();
                            this.state = 4;
                            this.owner.releaseKeyState();
                            return;
                        case 3:
                            scrollDown();
                            return;
                        case 2:
                            scrollUp();
                            return;
                    }
                    return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showMessage() {
        wrapText(this.message);
        this.owner.releaseKeyState();
        this.state = 1;
    }

    private void wrapText(String text) {
        this.lines.removeAllElements();
        this.scrollOffset = 0;
        this.visibleLines = 0;
        this.lineHeight = (this.font.getHeight() + 1);
        // Example with the setBounds values and font height 14: contentW is 240 - 10 - 6 = 224 and
        // lineHeight is 15. contentH is 320 - 10 - 15 - 3 = 292, so 19 lines fit.
        int contentW = this.clipWidth - (this.padX << 1) - 6;
        int contentH = this.clipHeight - (this.padY << 1) - this.lineHeight - 3;
        this.visibleLines = (contentH / this.lineHeight);
        // The 7 spare pixels from 292 - 19 * 15 are halved into 3 more pixels of top padding,
        // centring the lines vertically.
        this.padY += (contentH % this.lineHeight / 2);
        int i = 1;
        int lineStart = 0;
        // Text is measured one character at a time from lineStart, so lines break at any character
        // rather than at spaces.
        for (; i < text.length(); i++) {
            // Once the run from lineStart to i is too wide, the line ends before character i-1, and
            // that character starts the next line.
            if (this.font.substringWidth(text, lineStart, i - lineStart) > contentW) {
                this.lines.addElement(text.substring(lineStart, i - 1));
                lineStart = i - 1;
            }
        }
        // Empty text still yields one empty line, since i starts at 1.
        if (i > lineStart) {
            this.lines.addElement(text.substring(lineStart));
        }
        // Capping keeps drawLines from reading past the last line when the text is short.
        if (this.visibleLines > this.lines.size()) {
            this.visibleLines = this.lines.size();
        }
    }

    private void scrollUp() {
        if (this.scrollOffset > 0) {
            this.scrollOffset -= 1;
        }
        this.owner.releaseKeyState();
    }

    private void scrollDown() {
        // Example: 25 lines with 19 visible let scrollOffset reach 6, the offset that shows the
        // last line.
        if (this.scrollOffset < this.lines.size() - this.visibleLines) {
            this.scrollOffset += 1;
        }
        this.owner.releaseKeyState();
    }

    private void drawLines(Graphics g) {
        g.setColor(this.highlightColor);
        for (int i = 0; i < this.visibleLines; i++) {
            String text = (String) this.lines.elementAt(this.scrollOffset + i);
            g.drawString(text, this.clipX + this.padX, this.clipY + this.padY + i * this.lineHeight, Graphics.TOP | Graphics.LEFT);
        }
        // The scroll bar is drawn only when some lines are hidden, which also keeps the divisor
        // below above 0.
        if (this.visibleLines < this.lines.size()) {
            g.setColor(this.scrollBarColor);
            g.drawLine(this.clipX + this.clipWidth - 3, this.clipY + 3, this.clipX + this.clipWidth - 3, this.clipY + this.clipHeight - this.lineHeight - 5);
            // The 2-pixel thumb moves along a span of clipHeight - lineHeight - 8. Example:
            // lineHeight 15 gives 297, and offset 3 of a maximum 6 puts the thumb at 3 + 3 * 297 /
            // 6 = 151.
            g.fillRect(this.clipX + this.clipWidth - 5, this.clipY + 3 + this.scrollOffset * (this.clipHeight - this.lineHeight - 8) / (this.lines.size() - this.visibleLines), 4, 2);
        }
    }

    private boolean isAtEnd() {
        // Also true when every line fits, so short texts accept key 0 at once.
        return this.scrollOffset + this.visibleLines >= this.lines.size();
    }

    /**
     * A null label is skipped, and an empty one draws nothing.
     */
    private void drawButtons(Graphics g, String left, String right) {
        g.setColor(this.labelColor);
        // Left labels are anchored to the bottom-left corner and right labels to the bottom-right,
        // one pixel in.
        if (left != null) {
            g.drawString(left, this.clipX + 1, this.clipY + this.clipHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (right != null) {
            g.drawString(right, this.clipX + this.clipWidth - 1, this.clipY + this.clipHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }
}
