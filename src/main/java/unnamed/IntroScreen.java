/*
 * Paints the startup splash on a white 240x320 field. The first call only creates a SplashScreen,
 * and later calls paint it until isFinished. drawIntro returns true from then on, so the caller
 * keeps calling it each frame until it does.
 */
package unnamed;

import com.sinaflying.engine.GameMIDlet;

import javax.microedition.lcdui.Graphics;

public final class IntroScreen {

    private int width = 240;
    private int height = 320;
    private int stage = 0;
    private GameMIDlet midlet;
    private SplashScreen screen;

    /**
     * width and height are ignored; the fields keep 240 and 320.
     */
    public IntroScreen(int width, int height, GameMIDlet midlet) {
        this.midlet = midlet;
    }

    public final boolean drawIntro(Graphics g) {
        g.setClip(0, 0, this.width, this.height);
        g.setColor(0xffffff);
        g.fillRect(0, 0, this.width, this.height);
        if (this.stage == 0) {
            this.screen = SplashScreen.create(3, this, 1, this.width, this.height, this.midlet);
            this.stage++;
        } else if (this.stage == 1) {
            this.screen.paint(g);
            if (this.screen.isFinished()) {
                this.screen = null;
                this.stage++;
            }
        }
        return this.stage >= 2;
    }
}
