package com.sinaflying.engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * The start class. Each GameCanvas.paint is one game tick, so a thread repaints the canvas every
 * 100 ms, the tenth of a second the game counts its timers in; the game quits through
 * notifyDestroyed itself.
 */
public final class GameMIDlet extends MIDlet implements Runnable {
	private static GameMIDlet instance;
	private GameCanvas canvas;

	public static GameMIDlet getInstance() {
		return instance;
	}

	protected void startApp() {
		// On resume the canvas and its loop are already there.
		if (canvas == null) {
			// Set before the canvas, whose GameScreen reads the billing settings through it.
			instance = this;
			canvas = new GameCanvas(this);
			new Thread(this).start();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void run() {
		while (true) {
			long start = System.currentTimeMillis();
			canvas.repaint();
			canvas.serviceRepaints();
			long left = 100 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(left > 1 ? left : 1);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
