/*
 * Draws a scrolling background image and a tile layer for the camera offset set through setOffset,
 * and answers collision queries in map pixels. Tile ids come from tileIndices, one byte per cell
 * in row order, and are cut from the static tileSet sheet, which is tilesPerRow tiles wide.
 * Collision types come from run-length rows in physMap, after a check against airborne actors in
 * Scene.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
  private int viewWidth = 240;
  private int viewHeight = 320;
  public int tileWidth;
  public int tileHeight;
  public int sceneX;
  public int sceneY;
  public int mapColumns;
  public int mapRows;
  public int tilesPerRow;
  /**
   * Row-major with mapColumns cells per row; the byte -1 marks an empty cell.
   */
  public byte[] tileIndices;
  /**
   * One row per tile row. A 0 at index 0 makes the whole row type 0; from index 2 on, the row
   * holds (type, length) pairs.
   */
  public byte[][] physMap;
  public static Image tileSet;
  public static Image background;
  public static int tileSetId;
  /**
   * Stage types 0, 3 and 4 scroll the background at full speed and follow the vertical offset;
   * other types scroll it at half speed at a fixed height.
   */
  public static int stageType; 
  public int offsetX;
  public int offsetY; 
  
  public TileMap(int widthPixels, int heightPixels) {}
  
  public final void setOffset(int x, int y) { offsetX = x; offsetY = y; }
 
  public final int getPixelWidth() {
    return tileWidth * mapColumns;
  }
  
  public final int getPixelHeight() {
    return tileHeight * mapRows;
  }
  
  public final void render(Graphics g) {
    int mapX = offsetX;
    int mapY = offsetY;
    int screenW = viewWidth;
    int offY = mapY;
    int offX = mapX;
    
    int parallaxX = offX;
    // Halving the horizontal offset gives the background a half-speed parallax.
    if (stageType != 0 && stageType != 3 && stageType != 4) {
      parallaxX /= 2; 
    }
    int imgW = background.getWidth();
    int imgH = background.getHeight();
    int repeatCount = 1;
    
    // A second copy is drawn when the screen's right edge passes the image's width. Example: with
    // imgW 400, parallaxX 300 and a 240-wide screen, the copies go at x -300 and 100.
    if (parallaxX + screenW > imgW) {
      repeatCount++;
    }
    // The image's bottom is placed at y 160. For stages 0, 3 and 4 it shifts up by offY; for the
    // rest it moves down 16 pixels.
    int posY = 160 - imgH;
    if (stageType == 0 || stageType == 3 || stageType == 4) {
      posY -= offY;
    } else {
      posY += 16;
    }
    
    for (int i = 0; i < repeatCount; i++) {
      int posX = i * imgW - parallaxX % imgW;
      g.drawRegion(background, 0, 0, imgW, imgH, 0, posX, posY, 0);
    }
    
    offX = offsetX;
    mapY = offsetY;
    int cw = viewWidth;
    int ch = viewHeight;

    
    int camXPixels = offX; // cameraX in pixels
    int camYPixels = mapY; // cameraY in pixels
    int camW = cw; // camera width in pixels
    int camH = ch; // camera height in pixels
    
    int mapWidth = getPixelWidth();
    int mapHeight = getPixelHeight();
    
    int tileW = tileWidth;
    int tileH = tileHeight;
    int mapCols = mapColumns;
    
    // The visible range is clipped to the map, then rounded down to tile edges so partly shown
    // tiles at the left and top are still drawn. Example: camera x 37 with 16-pixel tiles starts
    // at 32, which is drawn at screen x -5.
    int startX = Math.max(camXPixels, 0);
    int endX = Math.min(startX + camW, mapWidth);
    int startY = Math.max(camYPixels, 0);
    int endY = Math.min(startY + camH, mapHeight);
    
    startX -= startX % tileW;
    startY -= startY % tileH;
    
    for (int y = startY; y < endY; y += tileH) {
      for (int x = startX; x < endX; x += tileW) {
        int tileVal = tileIndices[y / tileH * mapCols + x / tileW];
        
        if (tileVal != -1) {
          // tile indices are stored as unsigned bytes
          if (tileVal < 0) {
            tileVal += 256; 
          }	
          
          int screenX = x - camXPixels;
          int screenY = y - camYPixels; 

          // Example: tile 19 on an 8-wide sheet is column 3, row 2, cut from (3*tileWidth,
          // 2*tileHeight).
          int sheetCol = tileVal % tilesPerRow;
          int sheetRow = tileVal / tilesPerRow;
          int srcX = sheetCol * tileWidth;
          int srcY = sheetRow * tileHeight;
          
          int w = tileWidth;
          int h = tileHeight;
          // A missing tile sheet is reported through Scene.statusText, and the draw still runs.
          if (tileSet == null) Scene.statusText = "bkTileSet==null"; 
          g.drawRegion(
                      tileSet, 
                      srcX, // source offset X
                      srcY, // source offset Y
                      w, // region width
                      h, // region height
                      0,
                      screenX, // destination x
                      screenY, // destination y
                      Graphics.TOP | Graphics.LEFT
          );
          
        }
      }
    }
    
  }
  





  /**
   * Returns 1 when the point lies in an attached airborne actor and 10 within 3 pixels of any map
   * edge. Returns 0 for rows past physMap or rows flagged 0 at index 0. Otherwise returns the type
   * of the run that covers the point's column.
   */
  public final int getCollisionType(int x, int y) {
    for (int i = 0; i < Scene.actorDrawOrder.length; i++) {
      if (Scene.actorDrawOrder[i] != null && 
        Scene.actorDrawOrder[i].attached && 
        Scene.actorDrawOrder[i].isAirborne() && 
        Scene.actorDrawOrder[i].isPointInside(x, y)) {
        return 1;
      }
    }
    

    if (x <= 3 || y <= 3 || x >= getPixelWidth() - 3 || y >= getPixelHeight() - 3) {
      return 10;
    }
    
    int mapX = x / tileWidth;
    int mapY = y / tileHeight;
    
    if (mapY >= physMap.length) {
      return 0;
    }
    if (physMap[mapY][0] == 0)
    {
      return 0;
    }
    try
    {
      // each row holds (type, unsigned run length) pairs starting at index 2
      int runOffset = 2;
      int currentCol = 0;
      
      // Adds unsigned run lengths until the total passes mapX, then returns the type paired with
      // the last run added. Example: for pairs (5,3),(7,10) and mapX 4, the totals are 3 then 13,
      // so the type is 7.
      while (currentCol < mapX + 1) {
        currentCol += physMap[mapY][runOffset + 1];
        if (physMap[mapY][runOffset + 1] < 0) {
          currentCol += 256;
        }
        runOffset += 2;
      }
      return physMap[mapY][runOffset - 2];
    } catch (Exception e) {
      System.out.println("Get Phy err at:(" + mapX + " " + mapY + ") " + e);
      e.printStackTrace();
    }
    return 1;
  }
}
