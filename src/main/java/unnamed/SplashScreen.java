/*
 * Draws the start-up sequence one frame per paint() call, with frameCounter driving a small state
 * machine. The first call loads every image from one packed resource, and the tenth calls
 * Scene.loadBgm() and shows a sound prompt. A key choice at the prompt sets the sound flag and
 * shows three characters standing still. From a count of 65 the sequence table plays one row per
 * call, and the call after the last row sets finished and drops the images, which isFinished()
 * then reports.
 */
package unnamed;

import com.sinaflying.engine.GameMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen {

    private int state;
    private IntroScreen context;
    private int mode;
    private int screenWidth;
    private int screenHeight;
    private Image logo;
    private Image titleImage;
    private Image frameImage;
    private Image banner;
    private Image hintImage = null;
    private Image flashImage = null;
    private Image centerImage = null;
    private Image[] characterImages;
    private AudioPlayer audioPlayer;
    private boolean finished = false;
    private int frameCounter = 0;
    private static int frameDelay = 40;
    private int step = 0;
    /**
     * Centre x of each column, measured from the left edge of the 176-pixel-wide area that paint()
     * centres on screen.
     */
    private int[] columnX = new int[]{35, 88, 140};
    private int[] offsets = new int[]{16, 14, 5, 1, -3, -2, 2};
    /**
     * For kind 5 cells these values act as phase codes: 18 draws hintImage, 15 draws
     * characterImages[5] at y 100, -2 draws flashImage and 0 draws nothing.
     */
    private int[] rowOffsets = new int[]{18, 15, -2, 0};
    /**
     * Each row is one animation step holding a (kind, offset) pair per column. Kind -1 leaves the
     * column empty, and kind 5 selects a phase image listed at rowOffsets. Any other kind indexes
     * characterImages and is drawn at startY + 100 plus the offset. Kinds 3 and 4 are placed in
     * the left and right columns whatever column they sit in.
     */
    private int[][] sequence = {
        {2, offsets[2], 0, offsets[2], 1, offsets[2], frameDelay},
        {2, offsets[1], 0, offsets[1], 1, offsets[1], frameDelay},
        {2, offsets[0], 0, offsets[0], 1, offsets[0], frameDelay},
        {-1, rowOffsets[0], -1, rowOffsets[0], -1, rowOffsets[0], frameDelay},
        {-1, rowOffsets[0], 5, rowOffsets[0], -1, rowOffsets[0], frameDelay},
        {-1, rowOffsets[0], 5, rowOffsets[1], -1, rowOffsets[0], frameDelay},
        {-1, rowOffsets[0], 5, rowOffsets[2], -1, rowOffsets[0], frameDelay},
        {-1, rowOffsets[0], 5, rowOffsets[3], -1, rowOffsets[0], frameDelay},
        {-1, rowOffsets[0], 5, rowOffsets[0], -1, rowOffsets[0], frameDelay},
        {-1, rowOffsets[0], 5, rowOffsets[1], 5, rowOffsets[0], frameDelay},
        {-1, rowOffsets[0], 5, rowOffsets[2], 5, rowOffsets[1], frameDelay},
        {5, rowOffsets[0], 5, rowOffsets[3], 5, rowOffsets[2], frameDelay},
        {5, rowOffsets[1], 5, rowOffsets[0], 5, rowOffsets[3], frameDelay},
        {5, rowOffsets[2], 5, rowOffsets[1], 5, rowOffsets[0], frameDelay},
        {5, rowOffsets[3], 5, rowOffsets[2], 5, rowOffsets[1], frameDelay},
        {5, rowOffsets[0], 5, rowOffsets[3], 5, rowOffsets[2], frameDelay},
        {5, rowOffsets[1], 5, rowOffsets[0], 5, rowOffsets[3], frameDelay},
        {5, rowOffsets[2], 2, offsets[0], 5, rowOffsets[0], frameDelay},
        {5, rowOffsets[3], 2, offsets[1], 5, rowOffsets[1], frameDelay},
        {5, rowOffsets[0], 2, offsets[2], 5, rowOffsets[2], frameDelay},
        {5, rowOffsets[1], 2, offsets[3], 5, rowOffsets[3], frameDelay},
        {5, rowOffsets[2], 2, offsets[4], 5, rowOffsets[0], frameDelay},
        {5, rowOffsets[3], 2, offsets[5], 5, rowOffsets[1], frameDelay},
        {3, offsets[0], 2, offsets[6], 5, rowOffsets[2], frameDelay},
        {3, offsets[1], 2, offsets[6], 5, rowOffsets[3], frameDelay},
        {3, offsets[2], 2, offsets[6], 5, rowOffsets[0], frameDelay},
        {3, offsets[3], 2, offsets[6], 5, rowOffsets[1], frameDelay},
        {3, offsets[4], 2, offsets[6], 5, rowOffsets[2], frameDelay},
        {3, offsets[5], 2, offsets[6], 5, rowOffsets[3], frameDelay},
        {4, offsets[0], 2, offsets[6], 3, offsets[6], frameDelay},
        {4, offsets[1], 2, offsets[6], 3, offsets[6], frameDelay},
        {4, offsets[2], 2, offsets[6], 3, offsets[6], frameDelay},
        {4, offsets[6], 2, offsets[6], 3, offsets[6], 1000}
    };

    /**
     * Every call builds a mode-3 splash at the given size; a positive mode makes drawLogo() add
     * the title.
     */
    public static SplashScreen create(int mode, IntroScreen context, int keyState, int width, int height, GameMIDlet app) {
        return new SplashScreen(3, context, 1, width, height, app);
    }

    /**
     * The width argument is stored as screenWidth and height as screenHeight.
     */
    private SplashScreen(int mode, IntroScreen context, int keyState, int width, int height, GameMIDlet app) {
        this.mode = mode;
        this.context = context;
        state = 0;
        screenWidth = width;
        screenHeight = height;
    }

    public final boolean isFinished() {
        return finished;
    }

    /**
     * Fills with the dark backdrop and centres the logo a third of the way down, 10 pixels higher
     * on 320-wide screens.
     */
    private void drawLogo(Graphics graphics) {
        graphics.setColor(14, 18, 11);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int x = screenWidth >> 1;
        int titleY;
        int logoY = screenHeight / 3;
        if (screenWidth == 320) {
            logoY -= 10;
        }
        graphics.drawImage(logo, x, logoY, Graphics.HCENTER | Graphics.VCENTER);
        if (mode > 0) {
            int titleWidth = titleImage.getWidth();
            int titleHeight = titleImage.getHeight();
            int frameWidth = frameImage.getWidth();
            int frameHeight = frameImage.getHeight();
            // The title is centred like the logo; its y depends on width.
            if (screenWidth == 240) {
                titleY = 167;
            } else if (screenWidth == 320) {
                titleY = 122;
            } else {
                titleY = 108;
            }
            graphics.drawImage(titleImage, x, titleY, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Resets the clip to the whole screen before the fill, then top-aligns centerImage at y 55 on
     * 240-wide screens, 15 on 320-wide ones and 0 otherwise.
     */
    private void drawBackground(Graphics graphics) {
        int y = 0;
        int y2;
        if (screenWidth == 240) {
            y2 = 55;
        } else if (screenWidth == 320) {
            y2 = 15;
        } else {
            y2 = y;
        }
        y = y2;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(14, 18, 11);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(centerImage, screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Timing is counted in calls: each call adds one to frameCounter, and state changes fire at
     * exact counts.
     */
    public final void paint(Graphics graphics) {
        frameCounter += 1;
        if (frameCounter == 1) {
            titleImage = ResourceImageLoader.loadImage("/res/logoPng.bin", 0);
            banner = ResourceImageLoader.loadImage("/res/logoPng.bin", 1);
            centerImage = ResourceImageLoader.loadImage("/res/logoPng.bin", 2);
            ResourceImageLoader.loadImage("/res/logoPng.bin", 3);
            frameImage = ResourceImageLoader.loadImage("/res/logoPng.bin", 4);
            // Slots 0 to 5 come from entries 5 to 10, then slot 4 is reloaded from entry 8, the
            // same entry as slot 3.
            characterImages = new Image[6];
            for (int i = 0; i < 6; i++) {
                characterImages[i] = ResourceImageLoader.loadImage("/res/logoPng.bin", i + 5);
            }
            characterImages[4] = ResourceImageLoader.loadImage("/res/logoPng.bin", 8);
            hintImage = ResourceImageLoader.loadImage("/res/logoPng.bin", 11);
            flashImage = ResourceImageLoader.loadImage("/res/logoPng.bin", 12);
            logo = ResourceImageLoader.loadImage("/res/logoPng.bin", 13);
            state = 1;
        } else if (frameCounter == 10) {
            state = 2;
            Scene.loadBgm();
        }
        switch (state) {
            case 0:
                drawLogo(graphics);
                return;
            case 1:
                drawLogo(graphics);
                return;
            case 2:
                drawLogo(graphics);
                graphics.drawImage(banner, 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
                int event = GameCanvas.getInstance().getKeyState();
                // The two matched values choose sound on or off; any other value keeps the prompt
                // and rechecks on the next call.
                switch (event) {
                    case 65536:
                        GameScreen.soundEnabled = true;
                        GameScreen.enableSound();
                        state = 3;
                        // From 60 the count reaches 65 after five more calls, each drawing the
                        // three characters before state 4 takes over.
                        frameCounter = 60;
                        return;
                    case 131072:
                        GameScreen.soundEnabled = false;
                        state = 3;
                        frameCounter = 60;
                        return;
                    default:
                        return;
                }
            case 3:
                drawBackground(graphics);
                // The characters stand 52 pixels left of centre, at centre and 50 pixels right.
                graphics.drawImage(characterImages[2], (screenWidth / 2) - 52, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                graphics.drawImage(characterImages[0], screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                graphics.drawImage(characterImages[1], (screenWidth / 2) + 50, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                if (frameCounter == 65) {
                    state = 4;
                    return;
                }
                return;
            case 4:
                // step advances before drawing, so calls in this state draw rows 1 to 32 and the
                // next call ends the sequence.
                step += 1;
                if (step >= sequence.length) {
                    state = 5;
                    // From 100 the next call reaches 102, since paint() adds one on entry and
                    // state 5 adds another.
                    frameCounter = 100;
                    return;
                }
                drawBackground(graphics);
                // Centres a 176-pixel-wide area, e.g. a 240-wide screen gives startX 32, so column
                // 0 lands at x 67.
                int startX = (screenWidth - 176) >> 1;
                int startY = 0;
                if (screenWidth == 240) {
                    startY = 52;
                } else if (screenWidth == 320) {
                    startY = 12;
                }
                for (int column = 0; column < 3; column++) {
                    // column << 1 is the kind's index in the row and the next entry holds its
                    // offset, e.g. column 2 reads entries 4 and 5.
                    if (sequence[step][column << 1] != -1) {
                        int x = columnX[column];
                        if (sequence[step][column << 1] == 3) {
                            x = columnX[0];
                        } else if (sequence[step][column << 1] == 4) {
                            x = columnX[2];
                        }
                        if (sequence[step][column << 1] == 5) {
                            // Shifts the hint and flash images one pixel left in columns 1 and 2.
                            int[] smallOffsets = {0, -1, -1};
                            if (sequence[step][(column << 1) + 1] == rowOffsets[0]) {
                                graphics.drawImage(hintImage, startX + x + smallOffsets[column], startY + 73, Graphics.HCENTER | Graphics.TOP);
                            } else if (sequence[step][(column << 1) + 1] == rowOffsets[1]) {
                                graphics.drawImage(characterImages[sequence[step][column << 1]], startX + x, startY + 100, Graphics.HCENTER | Graphics.VCENTER);
                            } else if (sequence[step][(column << 1) + 1] == rowOffsets[2]) {
                                graphics.drawImage(flashImage, startX + x + smallOffsets[column], startY + 72, Graphics.HCENTER | Graphics.TOP);
                            }
                        } else {
                            // For example, row 1 column 0 is kind 2 with offset 14, so
                            // characterImages[2] is centred at startY + 114.
                            graphics.drawImage(characterImages[sequence[step][column << 1]], startX + x, startY + sequence[step][(column << 1) + 1] + 100, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }
                }
                return;
            case 5:
                frameCounter += 1;
                if (frameCounter == 102) {
                    // Drops all images and the audio reference; later calls stay in state 5, draw
                    // nothing and leave finished set.
                    finished = true;
                    audioPlayer = null;
                    logo = null;
                    titleImage = null;
                    frameImage = null;
                    banner = null;
                    hintImage = null;
                    flashImage = null;
                    centerImage = null;
                    characterImages = null;
                    return;
                }
                return;
            default:
                return;
        }
    }
}
