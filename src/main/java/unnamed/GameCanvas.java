/*
 * Drives the screen and input for the game. paint shows the intro until drawIntro reports
 * completion, then renders the game scene on each frame. Key events are mapped to bit values, kept
 * in keyState and pushed into a small static ring buffer that pollKey drains. The camera is kept
 * in fixed point (pixels times 1024) in cameraX and cameraY. updateCamera eases it toward a
 * sprite, optionally inside horizontal limits set by setTarget or setLimits, and clampCamera keeps
 * it inside the map. The constructor publishes the instance through a static field for
 * getInstance.
 */
package unnamed;

import com.sinaflying.engine.GameMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas {
	private boolean painting;
	private long currentTime;
	private long stageStartTime;
	private int phase;    //0: intro; 1: game scene
	private int initPhase;
	private int splashStage;
	/**
	 * Bit value of the last pressed key, cleared on release; keyPressed holds the mapping.
	 */
	private int keyState;
	private GameScreen gameScene;  
	private IntroScreen screen;
	private int cameraDeltaX;
	private int cameraVelocity;
	public  GameMIDlet midlet;
	public int cameraY;
	public int cameraX;
	private int anchorX;
	private int anchorY;
	/**
	 * When set, the camera takes its target from limitLeft, targetY and limitWidth instead of
	 * tracking the sprite freely.
	 */
	private boolean limitsEnabled; 
	public int limitWidth; 
	public int limitLeft; 
	private int targetY; 
	public  Font font;
	private static GameCanvas instance;
	public static int fontHeight;
	private static Image[] splashImages = new Image[4];
	/**
	 * Three slots shared by all instances. A write that reaches the read index pushes the read
	 * index on, so at most two unread keys are held.
	 */
	private static int[] keyQueue = new int[3]; 
	private static int queueWriteIndex = 0;
	private static int queueReadIndex = 0;
	private static int[] blockedKeys = null; 
  
  
  public static GameCanvas getInstance() {
    return instance;
  }
  
  public GameCanvas(GameMIDlet _midlet)
  {
    setFullScreenMode(true);
    instance = this;
    phase = initPhase = 0;
    screen = new IntroScreen(240, 320, _midlet);
    gameScene = new GameScreen(this);
    midlet = _midlet;
    painting = false;
    // Screen size in fixed point: 240 << 10 and 320 << 10.
    anchorX = 245760; 
    anchorY = 327680; 
  }
  
  /**
   * Works out where the camera should sit in pixels, using the limits when they are on and the
   * sprite otherwise. It clamps that to 0..bgWidth-243 and 0..bgHeight-323, then returns true when
   * the current pixel x already equals the clamped x. The y result does not affect the answer.
   */
  public final boolean isCameraClamped(Sprite spr, int bgWidthPixels, int bgHeightPixels) {
      int camLeftPixels = cameraX >> 10;
      
      int targetCamXRaw;
      int targetCamYRaw;
      
      if (limitsEnabled) {
          targetCamXRaw = limitLeft;  
          targetCamYRaw = targetY;    
      } else {
          targetCamXRaw = spr.getOffsetX(anchorX); 
          targetCamYRaw = spr.getOffsetY(anchorY);
      }
      
      int targetCamXPixels = targetCamXRaw >> 10;
      int targetCamYPixels = targetCamYRaw >> 10;
      
      targetCamXPixels = Math.min(targetCamXPixels, bgWidthPixels - 240 - 3);
      targetCamXPixels = Math.max(targetCamXPixels, 0);
      
      targetCamYPixels = Math.min(targetCamYPixels, bgHeightPixels - 320 - 3);
      targetCamYPixels = Math.max(targetCamYPixels, 0);
      
      if (camLeftPixels != targetCamXPixels) {
          return false;
      }
      return true;
  }
  
	public final void setTarget(int targetX, int limitY) {
		limitLeft = targetX;
		targetY = limitY;
		// The width becomes one screen width (anchorX), so the allowed range is exactly one screen
		// wide, starting at targetX.
		limitWidth = anchorX; 
		limitsEnabled = true;
	}
  
  public final void setLimits(int targetX, int limitY, int width, int height) {
    limitLeft = targetX;
    targetY = limitY;
    limitWidth = width;
    limitsEnabled = true;
  }
	
	public final void clearLimits() {
		limitsEnabled = false;
	}
	
	public final void paint(Graphics g) {
    // painting is true only inside this call, which isNotPainting reports. It is cleared after the
    // try, so a caught exception does not leave it set.
    painting = true;
    if (font == null) {
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }
    g.setFont(font);
    // Published statically so other drawing code can use the line height measured here.
    fontHeight = g.getFont().getHeight();
    try {
      switch (phase) {
      case 0:  
        // phase moves from 0 to 1 once drawIntro returns true; nothing here sets it back to 0
        // after the constructor.
        boolean introEnd = screen.drawIntro(g); 
		    if (introEnd) {
            phase = 1; 
		    }
        break;
      case 1:  
        gameScene.render(g);
        break;
      }
      
    } catch (Exception e) {
      e.printStackTrace();
    }
    painting = false;
  }

	public final void resetCamera(Sprite spr, int bgWidthPixels, int bgHeightPixels) {
		limitsEnabled = false;
		// Snaps without easing: x comes from the sprite, y is fixed at 80 pixels and the velocity
		// is cleared, then the result is clamped to the map.
		cameraX = spr.getOffsetX(anchorX); 
		cameraY = 81920; // 80 << 10
		cameraDeltaX = 0;
		cameraVelocity = 0;
		
		clampCamera(bgWidthPixels, bgHeightPixels);
	}
  
  public final void updateCamera(Sprite spr, int bgWidthPixels, int bgHeightPixels) {
      int targetCamXFixed = spr.getOffsetX(anchorX);
      
      if (limitsEnabled) {
          // The target is adjusted so the screen-wide window from target to target + anchorX stays
          // inside limitLeft to limitLeft + limitWidth.
          if (targetCamXFixed < limitLeft) {
              targetCamXFixed = limitLeft;
          } else if (targetCamXFixed + anchorX > limitLeft + limitWidth) {
              targetCamXFixed = limitLeft + limitWidth - anchorX;
          }
      }
      

      this.cameraVelocity = 0;
      this.cameraDeltaX = 0;
      
      // Moves at most 10 pixels (10240 fixed) per call and snaps once within that distance.
      // Example: going from 0 toward 35 px, the camera reaches 10, 20, 30 and then snaps to 35.
      if (this.cameraX < targetCamXFixed) {
          if (targetCamXFixed - this.cameraX > 10240) { // 10 << 10
              this.cameraVelocity = 10240;
          } else {
              this.cameraX = targetCamXFixed;
          }
      } else if (this.cameraX > targetCamXFixed) {
          if (this.cameraX - targetCamXFixed > 10240) {
              this.cameraVelocity = -10240;
          } else {
              this.cameraX = targetCamXFixed;
          }
      }
      
      this.cameraX += this.cameraVelocity;
      this.cameraY += 0;
      // Clamping also drops the 10 fractional bits, so cameraX ends on a whole pixel.
      clampCamera(bgWidthPixels, bgHeightPixels);
  }
 
    
  /**
   * True only while limits are on and x lies outside limitLeft to limitLeft + limitWidth. y is
   * not read.
   */
  public final boolean isOutsideLimits(int x, int y) {
    if (limitsEnabled && (x < limitLeft || x > limitLeft + limitWidth)) {
      return true;
    }
    return false;
  }
	
	/**
	 * Ignored while limits are on, so the limit-driven target keeps control of the camera.
	 */
	public final void setCameraPosition(int x, int y) {
		if (!limitsEnabled) {
			cameraX = x;
			cameraY = y;
		}
	}
	
	/**
	 * Converts to pixels, clamps x to 0..mapWidth-243 and y to 0..mapHeight-323, and writes the
	 * result back in fixed point. Example: a 480-pixel-wide map allows x up to 237. On a map
	 * narrower than 243 pixels, the max with 0 pins x at 0.
	 */
	private  final void clampCamera(int mapWidthPixels, int mapHeightPixels) {
		int camXPixels = cameraX >> 10; 
		int camYPixels = cameraY >> 10; 
		
		camXPixels = Math.min(camXPixels, mapWidthPixels - 240 - 1 - 2); 
		camXPixels = Math.max(camXPixels, 0);
		
		camYPixels = Math.min(camYPixels, mapHeightPixels - 320 - 1 - 2); 
		camYPixels = Math.max(camYPixels, 0);
		
        cameraX = camXPixels << 10;
        cameraY = camYPixels << 10;
	}

	/**
	 * Called repeatedly as splashStage advances from 0 to 4. Stage 0 loads four images. Stages 1
	 * to 3 each show their images for more than 1700 ms, then release them. Stage 4 calls
	 * gameScene.resetToSplash on every later call.
	 */
	public final void renderSplash(Graphics g) {
    g.setClip(0, 0, 240, 320);

    if (splashStage == 0) {
      for (int i = 0; i < 4; i++) {
        splashImages[i] = ResourceReader.loadImage("/res/logo.bin", i);
      }
      splashStage++;
      stageStartTime = System.currentTimeMillis();
      

    }
    else if (splashStage == 1) {
      g.setColor(16777215);
      g.fillRect(0, 0, 240, 320);
      // With the anchor at HCENTER, x 120 centres on the screen.
      g.drawImage(splashImages[0], 120, (320 - splashImages[0].getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
      
      currentTime = System.currentTimeMillis();
      if (currentTime - stageStartTime > 1700L) {
        splashStage++;
        stageStartTime = System.currentTimeMillis();
        // Dropping the shown image lets it be collected; this stage does not draw it again.
        splashImages[0] = null; 
      }
      
    }
    else if (splashStage == 2) {
      g.setColor(16777215);
      g.fillRect(0, 0, 240, 320);
      g.drawImage(splashImages[1], 6, 6, Graphics.TOP | Graphics.LEFT);
      g.drawImage(splashImages[2], 120, (320 - splashImages[2].getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
      g.setColor(155, 166, 173);

      // The caption is horizontally centred and sits 2 pixels below the centred image.
      g.drawString("示例无线代理发行", 120, (320 - splashImages[2].getHeight()) / 2 + splashImages[2].getHeight() + 2, Graphics.TOP | Graphics.HCENTER);
      
      currentTime = System.currentTimeMillis();
      if (currentTime - stageStartTime > 1700L) {
        splashStage++;
        stageStartTime = System.currentTimeMillis();
        splashImages[1] = null;
        splashImages[2] = null;
      }
      
    }
    else if (splashStage == 3) {
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      g.drawImage(splashImages[3], (240 - splashImages[3].getWidth()) / 2, (320 - splashImages[3].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
      
      currentTime = System.currentTimeMillis();
      if (currentTime - stageStartTime > 1700L) {
        splashStage++;
        splashImages[3] = null; 
        

        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
      }
      
    }
    else if (splashStage == 4) {
      gameScene.resetToSplash();
    }
  }


  /**
   * Soft keys give 65536 (-6) and 131072 (-7), and fire or 5 gives 16. Digits 4, 6, 2 and 8 give
   * 1, 2, 4 and 8, as do some negative and small positive codes. The remaining digits, star and
   * pound have their own bits, and anything else gives 0.
   */
  public final void keyPressed(int keyCode) {
      switch (keyCode) {
      case -7:     keyState = 131072; break;
      case -6:     keyState = 65536; break;
      case -5: case KEY_NUM5:keyState = 16; break;
      case 5: case KEY_NUM6: case -4:keyState = 2; break;
      case 2: case KEY_NUM4: case -3:keyState = 1; break;
      case -2: case KEY_NUM8: case 6:keyState = 8; break;
      case 1: case -1: case KEY_NUM2:keyState = 4; break;
      case KEY_POUND:        keyState = 64; break;
      case KEY_STAR:        keyState = 32; break;
      case KEY_NUM0:        keyState = 128; break;
      case KEY_NUM1:        keyState = 256; break;
      case KEY_NUM3:        keyState = 1024; break;
      case KEY_NUM7:        keyState = 8192; break;
      case KEY_NUM9:        keyState = 32768; break;
      default:        keyState = 0; break;
      }

      
      // While paused, keys listed in blockedKeys become 0 and a hint is shown, except when
      // StringTable.screenState is 8.
      if (DeployAction.pauseFlag) {
          boolean blocked = false;
          if (blockedKeys != null && StringTable.screenState != 8) {
              for (int k = 0; k < blockedKeys.length; k++) {
                  if (keyState == blockedKeys[k]) {
                      blocked = true;
                      break;
                  }
              }
          }
          if (blocked) {
              keyState = 0; 
              gameScene.showHint(); 
          }
      }
      
 
      // A 0 from an unmapped or blocked key is still queued, and pollKey returns it just as it
      // does for an empty queue.
      keyQueue[queueWriteIndex] = keyState;
      queueWriteIndex++;
      
      if (queueWriteIndex >= 3) {
          queueWriteIndex = 0;
      }
      // on overflow drop the oldest queued key
      if (queueWriteIndex == queueReadIndex) {
          queueReadIndex++;
          if (queueReadIndex >= 3) {
              queueReadIndex = 0;
          }
      }
      
      
      // Soft keys are acted on at once as well as being queued.
      if (keyState == 65536) {  //LSK
          gameScene.updateState();

      } else if (keyState == 131072) { //RSK
          gameScene.handleInput();
      }
  }
  
public static void setBlockedKeys(int keys[]) {
    blockedKeys = keys;
}
  
public final void keyReleased(int keyCode) {
    // Only keyState is cleared; queued presses stay for pollKey.
    keyState = 0;
}
  
public final void resetKeys() {
    queueReadIndex = 0;
    queueWriteIndex = 0;
}
  
/**
 * Returns 0 when the queue is empty; otherwise returns the oldest key and advances the read index
 * around the three slots.
 */
public final int pollKey() {
    if (queueWriteIndex == queueReadIndex) {
        return 0;
    }
    int key = keyQueue[queueReadIndex];
    queueReadIndex++;
    if (queueReadIndex == 3) {
        queueReadIndex = 0;
    }
    return key;
}
  
  public final int getKeyState() {
    return keyState;
  }
  
  public final void clearKeyState() {
    keyState = 0;
  }
  
  public final void hideNotify() {
    // The platform calls this when the canvas is hidden; the game scene then switches to its
    // return state.
    gameScene.enterReturnState();
  }
  
  public final boolean isNotPainting() {
    return painting ? false : true;
  }
}
