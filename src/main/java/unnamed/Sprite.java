package unnamed;

import javax.microedition.lcdui.Graphics;

// Sprite — active game object with position, draw, collision, movement
public class Sprite {
    private static int nextId = 0;

    // --- Position & velocity ---
    public int posX;                // world X (pixels << 10)
    public int posY;                // world Y (pixels << 10)
    public int prevPosY;            // copy of posY after the last move, used by the wall checks
    public int velX;                // horizontal velocity
    public int velY;                // vertical velocity
    public int accelX;              // horizontal acceleration
    public int accelY;              // vertical acceleration

    // --- Physics limits ---
    public int accelStepX;          // X acceleration increment per frame
    public int accelStepY;          // Y acceleration increment per frame
    public int maxAccelX;           // max horizontal acceleration
    public int moveSpeed;

    // --- Animation ---
    protected int shapeIndex;       // current pose index
    protected int frameIndex;       // current frame within pose
    protected short animLength;     // total frames in current pose
    private boolean looping;
    private boolean animationEnded;
    private int animGroup;          // animation group index
    private int blinkTimer;         // blink countdown; the sprite is drawn on odd ticks only
    public int highFlags;           // top nibble of the shape flags

    // --- Horizontal bounds of the current pose (mirrored with bit 31 of the flags) ---
    protected int attackLeft;
    protected int attackRight;

    // --- Vertical bounds of the current pose (mirrored with bit 30 of the flags) ---
    protected int attackTop;
    protected int attackBottom;

    // --- Hitbox offsets of the current pose ---
    protected int hitLeft;
    protected int hitTop;
    protected int hitRight;
    protected int hitBottom;

    // true when any top-nibble flag is set
    protected boolean flagged;

    // --- Basic info ---
    protected int type;
    public int flags;               // shape flags (pose index in the low 16 bits)
    public int priority;
    public boolean dead;
    public int layerIndex;          // index of this sprite in its scene
    public boolean attached;        // true once placed in a scene
    public boolean airborne;

    // --- State ---
    public boolean bounced;         // set after bouncing off a wall or range limit
    public int cooldown;            // cooldown timer
    public boolean grounded;
    public int delay;
    public int level;
    public int mirrorBit;           // 0x80000000 when mirrored
    public int maxFallSpeed = 276480;
    public boolean timed;           // set when placed with a positive timer
    public int drawLayer;

    // --- References ---
    protected Animation sheet;
    public GameScreen world;
    protected Scene layer;
    private TileMap tiles;
    public static Player2 player;

    public int startX;
    public int startY;

    private int serial;

    protected boolean ready;
    protected boolean stopped;

    public final void setReady(boolean v) { ready = v; }
    public final boolean getReady() { return ready; }
    public final void setStopped(boolean v) { stopped = v; }
    public final boolean getStopped() { return stopped; }

    private static boolean altView = true;

    // Constructor
    public Sprite(int type, Animation sheet) {
        this.type = type;
        this.sheet = sheet;
        this.attached = false;
        // serial starts at creation order times 1,000,000, and each setShape call adds one. nextId
        // is a plain int, so it passes Integer.MAX_VALUE after 2,148 sprites and later serials are
        // negative.
        this.serial = nextId;
        nextId += 1000000;
    }

    // Returns true for types that take part in tile collision
    public final boolean isSolid() {
        if (isGroundType() || isPlayerType() || isBulletType()) return true;
        switch (this.type) {
            case 1: case 2: case 8:
                return true;
        }
        switch (type) {
            case 3:
            case 15:
                return true;
        }
        return false;
    }

    // Factory: creates the appropriate Sprite subclass based on type
    public static final Sprite create(int type, Animation sheet) {
        switch (type) {
            case 0:  // the player is created once and shared
                // Type 0 always returns the one shared Player2. On later calls the sheet argument
                // is ignored.
                if (player == null) {
                    player = new Player2(type, sheet);
                }
                return player;

            case 1:
            case 2:
            case 8:
            case 51:
                return new Hunter(type, sheet);

            case 3:
            case 12:
            case 13:
            case 15:
            case 24:
            case 26:
            case 32:
            case 55:
                return new Fighter(type, sheet);

            case 5: case 6: case 7: case 9: case 10: case 11:
            case 14: case 19: case 35: case 36: case 37: case 38:
            case 39: case 40: case 41: case 42: case 50:
            case 52: case 53: case 54: case 56: case 57: case 58:
            case 59: case 60: case 61: case 62:
                return new Settings(type, sheet);

            case 16:
            case 17:
            case 18:
            case 20:
            case 23:
            case 28:
            case 31:
                return new NpcActor(type, sheet);

            default: return new Sprite(type, sheet);
        }
    }

    // Binary record loader:
    // [1-2] posX, [3-4] posY, [5] flags (bit 7 mirror, bit 6 vertical flip, bits 0-5 pose), [6] animation group
    public boolean load(byte[] data) {
        // The record holds whole pixels. << 10 turns them into fixed point, where 1 px = 1024.
        posX = ResourceReader.readInt(data, 1, 2) << 10;
        posY = ResourceReader.readInt(data, 3, 2) << 10;
        prevPosY = posY;

        // data[6] is a signed byte, so values above 127 arrive negative. initAnimGroup then
        // overrides the group for the types it lists, and other types keep the recorded value
        // without clamping.
        animGroup = data[6];
        initAnimGroup();

        // Only bits 0-5 form the pose, so a loaded pose is 0..63. Bit 7 becomes mirror bit 31 and
        // bit 6 becomes flip bit 30.
        int shapeFlags = data[5] & 0x3F;
        if ((data[5] & 0x80) != 0) {
            shapeFlags |= 0x80000000;
            mirrorBit = 0x80000000;
        } else {
            mirrorBit = 0;
        }
        if ((data[5] & 0x40) != 0) {
            shapeFlags |= 0x40000000;
        }

        setShape(shapeFlags);
        velY = 0;
        velX = 0;
        accelY = 0;
        accelX = 0;
        accelStepY = 0;
        accelStepX = 0;
        blinkTimer = 0;
        looping = true;
        ready = true;
        stopped = false;
        return true;
    }

    public final void reset() {
        posX = 0;
        posY = 0;
        velY = 0;
        velX = 0;
        accelY = 0;
        accelX = 0;
        accelStepY = 0;
        accelStepX = 0;
        blinkTimer = 0;
        looping = true;
        ready = true;
        stopped = false;
        initAnimGroup();
        setShape(0);
    }

    // Places the sprite at a pixel position with the given shape flags
    public boolean place(int flags, int worldX, int worldY) {
        // Unlike load and reset, place leaves accelStepX, accelStepY, blinkTimer and looping as
        // they were.
        initAnimGroup();
        setShape(flags);
        posX = worldX << 10;
        startX = posX;
        posY = worldY << 10;
        startY = posY;
        velY = 0;
        velX = 0;
        accelY = 0;
        accelX = 0;
        ready = true;
        stopped = false;
        return true;
    }

    // Timed placement — timer > 0 marks this as a temporary sprite
    public boolean placeTimed(int flags, int worldX, int worldY, int timer) {
        initAnimGroup();
        setShape(flags);
        posX = worldX << 10;
        startX = posX;
        posY = worldY << 10;
        startY = posY;
        // Only the sign of timer is kept. The timer value itself is not stored.
        timed = (timer > 0);
        velY = 0;
        velX = 0;
        accelY = 0;
        accelX = 0;
        ready = true;
        stopped = false;
        return true;
    }

    public final Sprite attachTo(Scene layer, int index) {
        this.layerIndex = index;
        this.attached = true;
        this.layer = layer;
        // world and tiles are cached here. Every tile check reads tiles and tileAt reads world, so
        // attachTo must run before them.
        this.world = layer.getGame();
        this.tiles = layer.getMap();
        return this;
    }

    public final void removeFromScene() {
        this.layer.removeActor(this.layerIndex);
    }

    public final void releaseFromScene() {
        this.layer.releaseActor(this.layerIndex);
    }

    // Set animation pose from shape flags (pose index in the low 16 bits)
    public final void setShape(int shapeValue) {
        // flags is stored before the range check. A pose out of range still changes flags, while
        // bounds, frame, highFlags and serial keep the values of the old pose.
        this.flags = shapeValue;
        int shapeIdx = shapeValue & 0xFFFF;
        if (shapeIdx < 0 || shapeIdx >= sheet.getPoseCount()) return;

        // Horizontal mirror swaps and negates the horizontal bounds
        if ((flags & 0x80000000) == 0) {
            hitLeft = sheet.hitLefts[shapeIdx];
            hitRight = sheet.hitRights[shapeIdx];
            clipLeft = sheet.clipLeft;
            clipRight = sheet.clipRight;
            attackLeft = sheet.attackLefts[shapeIdx];
            attackRight = sheet.attackRights[shapeIdx];
        } else {
            // Mirroring reflects the box about the sprite origin: the new left edge is minus the
            // old right edge. Example: -8..12 unmirrored becomes -12..8.
            hitLeft = -sheet.hitRights[shapeIdx];
            hitRight = -sheet.hitLefts[shapeIdx];
            clipLeft = -sheet.clipRight;
            clipRight = -sheet.clipLeft;
            attackLeft = -sheet.attackRights[shapeIdx];
            attackRight = -sheet.attackLefts[shapeIdx];
        }
        // Vertical flip swaps and negates the vertical bounds
        if ((flags & 0x40000000) == 0) {
            hitTop = sheet.hitTops[shapeIdx];
            hitBottom = sheet.hitBottoms[shapeIdx];
            clipTop = sheet.clipTop;
            clipBottom = sheet.clipBottom;
            attackTop = sheet.attackTops[shapeIdx];
            attackBottom = sheet.attackBottoms[shapeIdx];
        } else {
            // Same reflection on the vertical axis: the new top edge is minus the old bottom edge.
            hitTop = -sheet.hitBottoms[shapeIdx];
            hitBottom = -sheet.hitTops[shapeIdx];
            clipTop = -sheet.clipBottom;
            clipBottom = -sheet.clipTop;
            attackTop = -sheet.attackBottoms[shapeIdx];
            attackBottom = -sheet.attackTops[shapeIdx];
        }
        animLength = sheet.getPoseLength(shapeIdx);
        // Every call restarts at frame 0 and clears animationEnded, even when the same pose is set
        // again.
        frameIndex = 0;
        animationEnded = false;
        shapeIndex = shapeIdx;
        // Bits 28-31 of flags, which include the mirror bit 31 and the flip bit 30.
        highFlags = flags & 0xF0000000;
        flagged = (flags & 0xF0000000) != 0;
        serial++;
    }

    // Advance animation by one frame
    public final void advanceFrame() {
        frameIndex++;
        if (frameIndex >= animLength) {
            // A looping pose wraps to 0, and a one-shot pose stays on its last frame.
            // animationEnded is set at every end and is cleared only by setShape.
            if (looping) {
                frameIndex = 0;
            } else {
                frameIndex--;
            }
            animationEnded = true;
        }
    }

    public final boolean isAnimationEnded() {
        return animationEnded;
    }

    // Return true if cooldown has expired
    public final boolean isCooledDown() {
        return cooldown <= 0;
    }

    // Default update — one animation frame and one physics step
    public void updatePhysics() {
        advanceFrame();

        // velocity from acceleration, clamp, then displacement
        velX = accelX;
        velY = accelY;
        accelX += accelStepX;
        // The clamp applies only on the side the step pushes toward.
        if (accelStepX > 0 && accelX > maxAccelX) accelX = maxAccelX;
        if (accelStepX < 0 && accelX < -maxAccelX) accelX = -maxAccelX;
        accelY += accelStepY;
        // The vertical step only moves accelY toward zero and stops there. From -3072 with a step
        // of 1024 it goes -2048, -1024, 0, and then stays at 0.
        if (accelStepY > 0 && accelY > 0) accelY = 0;
        if (accelStepY < 0 && accelY < 0) accelY = 0;
        posX += velX;
        posY += velY;
        // prevPosY keeps the position after the move. stopAtRightWall and stopAtLeftWall scan
        // their rows from it.
        prevPosY = posY;
    }

    // Hook for subclasses; empty by default
    public void onTick() {}

    // Draw culling bounds relative to the sprite position
    private int clipRight;
    private int clipLeft;
    private int clipBottom;
    private int clipTop;

    // Draw the sprite at given camera position
    public void draw(Graphics g, int camX, int camY) {
        // A zero timer always draws. Otherwise the timer is decremented first and the frame is
        // drawn only if the result is positive and odd. From 4, the next draws give 3 (drawn), 2
        // (hidden), 1 (drawn), 0 (hidden), then steady drawing. The countdown runs before culling,
        // so off-screen sprites keep counting down.
        if (!(blinkTimer == 0 || (--blinkTimer > 0 && (blinkTimer & 1) != 0))) return;
        int sx = (this.posX >> 10) - camX;
        int sy = (this.posY >> 10) - camY;
        if (sx + clipRight < 0 || sx + clipLeft > 240) return;
        // Culled against a 240 x 320 px view using the pose's clip extents, so a sprite partly on
        // screen is still drawn.
        if (sy + clipBottom < 0 || sy + clipTop > 320) return;
        sheet.drawPose(g, sx, sy, flags, frameIndex, animGroup);
    }

    // Jump power by type and pose
    public final int getJumpPower() {
        switch (this.type) {
            case 2:
                switch (this.shapeIndex) {
                    case 0: return 70;
                    case 1: return 65;
                    case 2: return 85;
                    default: return 60;
                }
            case 14:
                return 60;
        }
        return 60;  // default jump power
    }

    // True when within 40px of the player in both axes (types 1 and 2 only)
    public final boolean isNearPlayer() {
        // No sprite counts as near while the resource manager reports ready.
        if (ResourceManager.getInstance().isReady()) return false;
        switch (type) {
            case 1:
                if (ResourceManager.getInstance().getProgress() > 40) return false;
                // Subtraction binds tighter than >>, so the fixed-point difference is shifted to
                // pixels before Math.abs. Reads the static player.
                if (Math.abs((this.posX - player.posX >> 10)) > 40) return false;
                if (Math.abs((this.posY - player.posY >> 10)) > 40) return false;
                return true;
            case 2:
                if (Math.abs((this.posX - player.posX >> 10)) > 40) return false;
                if (Math.abs((this.posY - player.posY >> 10)) > 40) return false;
                return true;
            default:
                return false;
        }
    }

    // Hitbox (extended 23px upward) vs a world rect
    public final boolean overlapsRect(int tL, int tT, int tR, int tB) {
        if ((hitLeft == hitRight) || (hitTop == hitBottom)) return false;
        if ((tL == tR) || (tT == tB)) return false;
        int l = hitLeft + (posX >> 10);
        int r = hitRight + (posX >> 10);
        // The top edge is raised 23 px, so this test reaches further up than overlapsBox. Edges
        // are inclusive, and a box with zero width or height never overlaps.
        int t = hitTop + (posY >> 10) - 23;
        int b = (posY >> 10) + hitBottom;
        return r >= tL && l <= tR && b >= tT && t <= tB;
    }

    // Box intersection test: this sprite's hitbox vs arbitrary world rect
    public final boolean overlapsBox(int bL, int bT, int bR, int bB) {
        if ((hitLeft == hitRight) || (hitTop == hitBottom)) return false;
        if ((bL == bR) || (bT == bB)) return false;
        int l = hitLeft + (posX >> 10);
        int r = hitRight + (posX >> 10);
        int t = hitTop + (posY >> 10);
        int b = hitBottom + (posY >> 10);
        if (r < bL || l > bR) return false;
        if (b < bT || t > bB) return false;
        return true;
    }

    // Sprite-to-sprite collision
    // Gets this sprite's world rect and delegates to the other's overlapsBox()
    protected final boolean collidesWith(Sprite other, int unused) {
        int bX1 = 0, bY1 = 0, bX2 = 0, bY2 = 0;
        int l1 = hitLeft, t1 = hitTop, r1 = hitRight, b1 = hitBottom;
        if (l1 == r1) return false;
        if (t1 == b1) return false;
        bX1 = hitLeft + (posX >> 10);
        bY1 = hitTop + (posY >> 10);
        bX2 = hitRight + (posX >> 10);
        bY2 = hitBottom + (posY >> 10);
        return other.overlapsBox(bX1, bY1, bX2, bY2);
    }

    // True when the layer index is at or past the scene's actor count
    public final boolean isRuntimeSpawned() {
        return this.layerIndex >= Scene.actorCount;
    }

    // View scroll X
    public int getOffsetX(int camX) {
        if (!altView) {
            return posX - camX / 3;
        }
        // Parallax: the scroll follows half of camX while altView is set and a third of it
        // otherwise.
        return posX - camX / 2;
    }

    // View scroll Y — default does not scroll
    public int getOffsetY(int camY) {
        return 0;
    }

    // Animation group, clamped to the number of groups in the sheet
    private void setAnimGroup(int group) {
        int groupCount = sheet.getSpriteCount();
        // A group at or past the count falls back to the last group. Negative values pass
        // unchanged, and a sheet with no groups gives -1.
        this.animGroup = group < groupCount ? group : groupCount - 1;
    }

    private void initAnimGroup() {
        switch (type) {
            case  6: setAnimGroup(2); break;
            case  7: setAnimGroup(0); break;
            case  8: setAnimGroup(0); break;
            case  9: setAnimGroup(0); break;
            case 10: setAnimGroup(1); break;
            case 11: setAnimGroup(1); break;
            case 14: setAnimGroup(2); break;
            case 19: setAnimGroup(3); break;
            case 35: setAnimGroup(0); break;
            case 36: setAnimGroup(1); break;
            case 37: setAnimGroup(1); break;
            case 38: setAnimGroup(0); break;
            case 39: setAnimGroup(2); break;
            case 40: setAnimGroup(2); break;
            case 41: setAnimGroup(0); break;
            case 42: setAnimGroup(2); break;
            case 52: setAnimGroup(0); break;
            case 53: setAnimGroup(1); break;
            case 54: setAnimGroup(2); break;
            case 56: setAnimGroup(0); break;
            case 57: setAnimGroup(1); break;
            case 58: setAnimGroup(1); break;
            case 59: setAnimGroup(3); break;
            case 60: setAnimGroup(2); break;
            case 61: setAnimGroup(1); break;
            case 62: setAnimGroup(1); break;
            // Unlisted types keep the current animGroup, which after load is the value from the
            // record.
            default: break;
        }
    }

    // Wall collision while moving right; bounces back on a hit
    protected final boolean stopAtRightWall() {
        // moving left = skip wall check
        if (this.velX < 0) return false;
        int hTile = tiles.sceneX;
        int vTile = tiles.sceneY;
        int pixRight = (this.posX >> 10) + hitRight;
        int tx1 = (pixRight / hTile) * hTile;
        // Columns run from the current right edge to the right edge after this frame's move, each
        // snapped down to a tile multiple.
        int tx2 = ((this.posX + this.velX >> 10) + hitRight) / hTile * hTile;

        // Rows run from 2 px below the hitbox top down to the row of prevPosY, each snapped to a
        // tile row.
        int py1 = ((this.prevPosY >> 10) + hitTop + 2) / vTile * vTile;
        int py2 = (this.prevPosY >> 10) / vTile * vTile;
        int[] scanResult = {0};
        for (int row = py1; row <= py2; row += vTile) {
            if (scanLine(tx1, row, tx2, row, hTile, 0, scanResult)) {
                int wallTile = scanResult[0];
                // Shift binds looser than minus, so this is (wallTile - 1) << 10, leaving the
                // right edge 1 px left of the wall tile. Example: tile at x 96 and right edge at
                // 90 px give velX = 5 << 10, and the edge lands on 95.
                this.velX = (wallTile - 1 << 10) - (this.posX + (hitRight << 10));
                // Parses as -((6 + r) << 10), where r is the randomBounded result. The next
                // updatePhysics copies accelX into velX, so this pushes the sprite back to the
                // left.
                this.accelX = -(6 + GfxUtil.randomBounded(5) << 10);
                // mirrorBit & 0xF0000000 keeps only the facing. The pose becomes 3.
                setShape((mirrorBit & 0xF0000000) | 0x3);
                this.bounced = true;
                return true;
            }
        }
        // Non-player sprites stay within a fixed range of the player
        if (this.type != 0) {
            // 117760 is 115 << 10, so non-player sprites may not move more than 115 px right of
            // the player. The 1024 subtracted below stops them 1 px inside that bound. This reads
            // the static player, so it must already exist.
            int rightBound = player.posX + 117760;
            if (this.posX + this.velX > rightBound) {
                this.velX = rightBound - this.posX - 1024;
                this.accelX = -(GfxUtil.randomBounded(15) << 10);
                setShape((mirrorBit & 0xF0000000) | 0x3);
                this.bounced = true;
                return true;
            }
        }
        return false;
    }

    // Wall collision while moving left; bounces back on a hit
    protected final boolean stopAtLeftWall() {
        // moving right = skip wall check
        if (this.velX > 0) return false;
        int hTile = tiles.sceneX;
        int vTile = tiles.sceneY;
        int pixLeft = (this.posX >> 10) + hitLeft;
        int tx1 = (pixLeft / hTile) * hTile;
        int tx2 = ((this.posX + this.velX >> 10) + hitLeft) / hTile * hTile;

        int py1 = ((this.prevPosY >> 10) + hitTop + 2) / vTile * vTile;
        int py2 = (this.prevPosY >> 10) / vTile * vTile;
        int[] scanResult = {0};
        for (int row = py1; row <= py2; row += vTile) {
            if (scanLine(tx1, row, tx2, row, -hTile, 0, scanResult)) {
                int wallTile = scanResult[0];
                // The tile x from scanLine is the tile's left edge. Adding hTile gives its right
                // edge, and the extra 1 leaves a 1 px gap. Example with 16 px tiles: tile at 32
                // and left edge at 60 give velX = (49 << 10) - (60 << 10), a move of 11 px left.
                this.velX = (wallTile + hTile + 1 << 10) - (this.posX + (hitLeft << 10));
                // Parses as (6 + r) << 10, the mirror of the rightward case.
                this.accelX = 6 + GfxUtil.randomBounded(5) << 10;
                setShape((mirrorBit & 0xF0000000) | 0x3);
                this.bounced = true;
                return true;
            }
        }
        // Non-player sprites stay within a fixed range of the player
        if (this.type != 0) {
            // Same 115 px limit on the left of the player, with a 1 px margin.
            int leftBound = player.posX - 117760;
            if (this.posX + this.velX < leftBound) {
                this.velX = leftBound - this.posX + 1024;
                this.accelX = GfxUtil.randomBounded(15) << 10;
                setShape((mirrorBit & 0xF0000000) | 0x3);
                this.bounced = true;
                return true;
            }
        }
        return false;
    }

    // Tile collision at the bottom edge while velY >= 0.
    // Slope tiles (2, 3) turn the vertical speed into horizontal speed.
    protected final boolean stopAtFloor() {
        if (this.velY < 0) return false;
        int hTile = tiles.sceneX;
        int vTile = tiles.sceneY;
        // Inset 4 px per side, so a column the box only grazes is not scanned. landOnFloor and
        // slideCeiling inset 2 px.
        int bLeft = ((posX + velX >> 10) + hitLeft + 4) / hTile * hTile;
        int bRight = ((posX + velX >> 10) + hitRight - 4) / hTile * hTile;
        int bTop = (posY >> 10) / vTile * vTile;
        int bBot = ((posY + velY) >> 10) / vTile * vTile;
        int[] scanResult = {0};
        for (int tx = bLeft; tx <= bRight; tx += hTile) {
            if (scanLine(tx, bTop, tx, bBot, 0, vTile, scanResult)) {
                // collisionFlag is the tile that ended the scan, because scanLine stores each tile
                // before testing it and returns on the first solid one. While falling, tile 3
                // turns the downward speed into rightward speed and tile 2 into leftward speed.
                if (this.collisionFlag == 3) {
                    this.velX = this.velY;
                    if (this.isPlayerType() || this.isBulletType()) {
                        pushRight();
                    }
                } else if (this.collisionFlag == 2) {
                    this.velX = -this.velY;
                    if (this.isPlayerType() || this.isBulletType()) {
                        pushLeft();
                    }
                } else {
                    // Flat tile
                    this.velY = (scanResult[0] + 1 << 10) - (this.posY + (hitBottom << 10));
                    int newFootPx = posY + velY >> 10;
                    boolean blocked = isBlockedAt(posX, newFootPx);
                    if (blocked && newFootPx < posY) {
                        stopAtCeiling();
                    }
                }
                return true;
            }
        }
        return false;
    }

    // Bottom-edge tile collision that also clears vertical acceleration
    protected final boolean landOnFloor() {
        if (this.velY < 0) return false;
        int hTile = tiles.sceneX;
        int vTile = tiles.sceneY;
        int bLeft = ((posX + velX >> 10) + hitLeft + 2) / hTile * hTile;
        int bRight = ((posX + velX >> 10) + hitRight - 2) / hTile * hTile;
        int bTop = (posY >> 10) / vTile * vTile;
        int bBot = ((posY + velY) >> 10) / vTile * vTile;
        int[] scanResult = {0};
        for (int tx = bLeft; tx <= bRight; tx += hTile) {
            if (scanLine(tx, bTop, tx, bBot, 0, vTile, scanResult)) {
                // Clearing accelStepY as well as accelY keeps vertical acceleration from building
                // up again. The bottom edge ends at the tile row plus 1 px.
                accelStepY = 0;
                accelY = 0;
                this.velY = (scanResult[0] + 1 << 10) - (posY + (hitBottom << 10));
                return true;
            }
        }
        return false;
    }

    // Like landOnFloor, but only where the scanned rows reach y = 230
    protected final boolean checkFloorLow() {
        if (this.velY < 0) return false;
        int hTile = tiles.sceneX;
        int vTile = tiles.sceneY;
        int bLeft = ((posX + velX >> 10) + hitLeft + 2) / hTile * hTile;
        int bRight = ((posX + velX >> 10) + hitRight - 2) / hTile * hTile;
        int bTop = (posY >> 10) / vTile * vTile;
        int bBot = ((posY + velY) >> 10) / vTile * vTile;
        // While velY >= 0, bBot is never above bTop, so the scan runs only once bBot reaches y
        // 230.
        if (bTop < 230 && bBot < 230) return false;
        int[] scanResult = {0};
        for (int tx = bLeft; tx <= bRight; tx += hTile) {
            if (scanLine(tx, bTop, tx, bBot, 0, vTile, scanResult)) {
                accelStepY = 0;
                accelY = 0;
                this.velY = (scanResult[0] + 1 << 10) - (posY + (hitBottom << 10));
                return true;
            }
        }
        return false;
    }

    // Top-edge tile collision while velY <= 0
    protected final boolean slideCeiling() {
        if (this.velY > 0) return false;
        int hTile = tiles.sceneX;
        int vTile = tiles.sceneY;
        int bLeft = ((posX + velX >> 10) + hitLeft + 2) / hTile * hTile;
        int bRight = ((posX + velX >> 10) + hitRight - 2) / hTile * hTile;
        int bTop = ((posY >> 10) + hitTop) / vTile * vTile;
        int bBot = (((posY + velY) >> 10) + hitTop) / vTile * vTile;
        int[] scanResult = {0};
        for (int tx = bLeft; tx <= bRight; tx += hTile) {
            if (scanLine(tx, bTop, tx, bBot, 0, -vTile, scanResult)) {
                accelY = 0;
                // The tile below the reported row ends vTile further down. The top edge is placed
                // 1 px past it. Only accelY is cleared, and accelStepY keeps acting.
                this.velY = (scanResult[0] + vTile + 1 << 10) - (posY + (hitTop << 10));
                return true;
            }
        }
        return false;
    }

    // Top-edge tile collision while velY <= 0.
    // Slope tiles (2, 3) turn the vertical speed into horizontal speed.
    protected final boolean stopAtCeiling() {
        if (this.velY > 0) return false;
        int hTile = tiles.sceneX;
        int vTile = tiles.sceneY;
        int bLeft = ((posX + velX >> 10) + hitLeft + 4) / hTile * hTile;
        int bRight = ((posX + velX >> 10) + hitRight - 4) / hTile * hTile;
        int bTop = ((posY >> 10) + hitTop) / vTile * vTile;
        int bBot = (((posY + velY) >> 10) + hitTop) / vTile * vTile;
        int[] scanResult = {0};
        for (int tx = bLeft; tx <= bRight; tx += hTile) {
            if (scanLine(tx, bTop, tx, bBot, 0, -vTile, scanResult)) {
                // velY <= 0 here, so tile 3 gives velX = -velY >= 0 and tile 2 gives velX = velY
                // <= 0. Those are the same directions stopAtFloor picks, so tile 3 always pushes
                // right and tile 2 always pushes left.
                if (this.collisionFlag == 3) {
                    this.velX = -this.velY;
                    if (this.isPlayerType() || this.isBulletType()) {
                        pushRight();
                    }
                } else if (this.collisionFlag == 2) {
                    this.velX = this.velY;
                    if (this.isPlayerType() || this.isBulletType()) {
                        pushLeft();
                    }
                } else {
                    // Flat tile
                    this.velY = (scanResult[0] + vTile + 1 << 10) - (posY + (hitTop << 10));
                    int newFootPx = ((posY + velY) >> 10) + hitTop;
                    boolean blocked = isBlockedAt(posX, newFootPx);
                    if (blocked && newFootPx > posY) {
                        stopAtFloor();
                    }
                }
                return true;
            }
        }
        return false;
    }

    // Horizontal tile collision while moving left; corrects velX
    protected final boolean pushLeft() {
        if (this.velX > 0) return false;
        int hTile = tiles.sceneX;
        int vTile = tiles.sceneY;
        int pixLeft = (this.posX >> 10) + hitLeft;
        int tx1 = (pixLeft / hTile) * hTile;
        int tx2 = ((this.posX + this.velX >> 10) + hitLeft) / hTile * hTile;
        // Rows come from the position after the vertical move, inset 4 px from the hitbox top and
        // from posY. stopAtLeftWall instead uses prevPosY and an inset of 2 px.
        int py1 = ((this.posY + this.velY >> 10) + hitTop + 4) / vTile * vTile;
        int py2 = ((this.posY + this.velY >> 10) - 4) / vTile * vTile;
        int[] scanResult = {0};
        for (int row = py1; row <= py2; row += vTile) {
            if (scanLine(tx1, row, tx2, row, -hTile, 0, scanResult)) {
                int wallTile = scanResult[0];
                // Same 1 px gap as stopAtLeftWall, but with no bounce, no pose change and no
                // player range.
                this.velX = (wallTile + hTile + 1 << 10) - (this.posX + (hitLeft << 10));
                int newLeftPx = (this.posX + this.velX >> 10) + hitLeft;
                boolean blocked = isBlockedAt(newLeftPx, this.posY);
                if (blocked && newLeftPx > this.posX) {
                    pushRight();
                }
                return true;
            }
        }
        return false;
    }

    // Horizontal tile collision while moving right; corrects velX
    protected final boolean pushRight() {
        if (this.velX < 0) return false;
        int hTile = tiles.sceneX;
        int vTile = tiles.sceneY;
        int pixRight = (this.posX >> 10) + hitRight;
        int tx1 = (pixRight / hTile) * hTile;
        int tx2 = ((this.posX + this.velX >> 10) + hitRight) / hTile * hTile;
        int py1 = ((this.posY + this.velY >> 10) + hitTop + 4) / vTile * vTile;
        int py2 = ((this.posY + this.velY >> 10) - 4) / vTile * vTile;
        int[] scanResult = {0};
        for (int row = py1; row <= py2; row += vTile) {
            if (scanLine(tx1, row, tx2, row, hTile, 0, scanResult)) {
                int wallTile = scanResult[0];
                this.velX = (wallTile - 1 << 10) - (this.posX + (hitRight << 10));
                int newRightPx = (this.posX + this.velX >> 10) + hitRight;
                boolean blocked = isBlockedAt(newRightPx, this.posY);
                if (blocked && newRightPx < this.posX) {
                    pushLeft();
                }
                return true;
            }
        }
        return false;
    }

    // Tile type last seen by scanLine
    private int collisionFlag;

    private boolean scanLine(int x1, int y1, int x2, int y2, int stepX, int stepY,
                             int[] outPos) {
        // A nonzero stepX selects a horizontal scan along y1, and stepY is then ignored. Otherwise
        // the scan is vertical along x1, and stepY must be nonzero or the loop never advances.
        // Bounds are inclusive. If the start already lies past the end, nothing is scanned and the
        // result is false.
        if (stepX != 0) {
            // Horizontal scan
            if (stepX < 0) {
                // Scanning leftward
                for (int x = x1; x >= x2; x += stepX) {
                    int tile = tileAt(x, y1);
                    // collisionFlag is written for every tile read. After a miss it holds the last
                    // tile checked, and after a hit the solid tile.
                    this.collisionFlag = tile;
                    if (isSolidTile(tile)) { outPos[0] = x; return true; }
                }
            } else {
                // Scanning rightward
                for (int x = x1; x <= x2; x += stepX) {
                    int tile = tileAt(x, y1);
                    this.collisionFlag = tile;
                    if (isSolidTile(tile)) { outPos[0] = x; return true; }
                }
            }
            return false;
        } else {
            // Vertical scan
            if (stepY < 0) {
                // Scanning upward
                for (int y = y1; y >= y2; y += stepY) {
                    int tile = tileAt(x1, y);
                    this.collisionFlag = tile;
                    if (isSolidTile(tile)) { outPos[0] = y; return true; }
                }
            } else {
                // Scanning downward
                for (int y = y1; y <= y2; y += stepY) {
                    int tile = tileAt(x1, y);
                    this.collisionFlag = tile;
                    if (isSolidTile(tile)) { outPos[0] = y; return true; }
                }
            }
            return false;
        }
    }

    // True when the point lies inside the hitbox snapped to 16px cells
    public final boolean isPointInside(int x, int y) {
        // (v / 16) << 4 snaps each edge to a 16 px cell, e.g. 37 to 32. Division truncates toward
        // zero, so negative edges snap toward zero as well.
        int left = ((this.posX >> 10) + hitLeft) / 16 << 4;
        int right = ((this.posX >> 10) + hitRight) / 16 << 4;
        int top = ((this.posY >> 10) + hitTop) / 16 << 4;
        int bottom = ((this.posY >> 10) + hitBottom) / 16 << 4;
        return x <= right && x >= left && y <= bottom && y >= top;
    }

    public final int directionTo(Sprite o) {
        // 0 is the unmirrored facing and Integer.MIN_VALUE equals the 0x80000000 mirror bit. An
        // equal x gives the mirrored value.
        return (o.posX - this.posX) > 0 ? 0 : Integer.MIN_VALUE;
    }

    // Tile type at a pixel; except for type 51, points inside the world's input handler area count as tile 1
    private int tileAt(int px, int py) {
        // containsPoint is given fixed-point coordinates, hence the << 10. Type 51 skips this area
        // and sees only the map.
        if (this.type != 51 && this.world.canvas.isOutsideLimits(px << 10, py << 10)) {
            return 1;
        }
        return tiles.getCollisionType(px, py);
    }

    private boolean isBlockedAt(int x, int y) {
        return isSolidTile(tileAt(x, y));
    }

    private boolean isSolidTile(int tile) {
        // Tiles 2 and 3 also block. The floor checks then read them from collisionFlag for slope
        // handling.
        return tile == 1 || tile == 10 || tile == 3 || tile == 2;
    }

    public final boolean isPlayerType() {
        switch (this.type) { case 0: return true; default: return false; }
    }

    public final boolean isBulletType() {
        switch (this.type) { case 51: return true; default: return false; }
    }

    private boolean isFloating() {
        switch (this.type) { case 11: case 41: case 42: return true; default: return false; }
    }

    public final boolean isPickupType() {
        switch (this.type) { case 52: case 53: case 54: return true; default: return false; }
    }

    public final boolean isGroundType() {
        switch (this.type) {
            case 5: case 6: case 7: case 9: case 10: case 11:
            case 14: case 19: case 35: case 36: case 37: case 38:
            case 39: case 40: case 41: case 42: case 50:
            case 52: case 53: case 54:
            case 56: case 57: case 58: case 59: case 60: case 61: case 62:
                return true;
            default: return false;
        }
    }

    public final boolean isWalkerType() {
        switch (this.type) {
            case 5: case 6: case 7: case 14: case 19: case 35: case 36:
            case 50: case 56: case 57: case 58: case 59: case 60: case 61: case 62:
                return true;
            default: return false;
        }
    }

    // Per type and pose flag
    public final boolean isAirborne() {
        switch (this.type) {
            case 2:
                return true;
            case 16:
                switch (this.shapeIndex) { case 2: case 5: case 7: case 11: return false; default: return true; }
            case 17:
                switch (this.shapeIndex) { case 2: return false; default: return true; }
            case 18:
                switch (this.shapeIndex) { case 2: case 3: case 4: case 7: return false; default: return true; }
            case 20: case 23: case 31: return true;
            default: return false;
        }
    }

    // Spawn a type-28 actor from this sprite
    public final void spawnProjectile(int actorSubtype, int flippedFlag, int targetIndex) {
        // A negative subtype spawns nothing. A null result from spawnActor is skipped.
        if (actorSubtype < 0) return;
        // The cast relies on type 28 being an NpcActor, as create builds it.
        NpcActor p = (NpcActor) this.layer.spawnActor(28, -1);
        if (p != null) {
            p.place(flippedFlag, this.posX >> 10, this.posY >> 10);
            p.dialogState = actorSubtype;
            p.targetIndex = targetIndex;
        }
    }

    // Moves this sprite to (x, y) and spawns its configured effect there, if any
    public final void spawnEffect(int x, int y) {
        byte spriteType = Scene.actorInit[this.layerIndex][7];
        // Returns before moving the sprite, so the position is unchanged when no effect is
        // configured.
        if (spriteType == -1) return;
        int mapShape = Scene.unitTypes[spriteType].mode;
        // x and y are stored without a shift, so callers pass fixed-point values. The effect goes
        // 15 px below the new position.
        this.posX = x;
        this.posY = y;
        NpcActor p = (NpcActor) this.layer.spawnActor(28, -1);
        if (p != null) {
            p.place(mapShape, this.posX >> 10, (this.posY >> 10) + 15);
            p.dialogState = 1;
            p.targetIndex = spriteType;
        }
    }


    // Spawn an effect sprite at this sprite's position with the given pattern and type
    public final void spawnEffectAt(int pat, int type, Actor parent) {
        // The type parameter shadows the type field here. parent is read only for type 3 with
        // pattern 5, so other calls may pass null.
        Fighter s = (Fighter) this.layer.spawnActor(type, -1);
        if (s != null) {
            if (type == 15) {
                s.place(pat, this.posX >> 10, (this.posY >> 10) + 1);
                s.state = -1;
            } else if (type == 3) {
                if (pat == 2) {
                    // Offset by facing and body size
                    s.place(pat, (this.posX >> 10) + getEffectOffsetX(), (this.posY >> 10) - getEffectOffsetY());
                    s.state = 3;
                } else if (pat == 5) {
                    // Shifted sideways when the parent is a type-50 sprite late in pose 17
                    if (parent.type == 50 && parent.shapeIndex == 17
                            && parent.frameIndex > 35) {
                        // 50 px toward the parent's facing: right when unmirrored, left when
                        // mirrored.
                        int offX = parent.mirrorBit == 0 ? 50 : -50;
                        s.place(pat, (this.posX >> 10) + offX,
                               (this.posY >> 10) - 30);
                    } else {
                        s.place(pat, this.posX >> 10, (this.posY >> 10) - 30);
                    }
                    s.state = 5;
                } else {
                    // Patterns other than 0, 1 and 3 leave state as it was on the spawned sprite.
                    if (pat == 3) s.state = 4;
                    else if (pat == 0) s.state = 1;
                    else if (pat == 1) s.state = 2;
                    s.place(pat, this.posX >> 10, (this.posY >> 10) + 1);
                }
            } else if (type == 12) {
                s.place(pat, (this.posX >> 10) + getEffectOffsetX(), (this.posY >> 10) - getEffectOffsetY());
                s.state = 3;
            } else {
                s.place(pat, this.posX >> 10, (this.posY >> 10) + 1);
            }
            s.attached = true;
            s.target = parent;
            s.drawLayer = 1;
        }
    }

    // Horizontal effect offset, mirrored with the facing
    private int getEffectOffsetX() {
        // Mirrored sprites get a positive offset and unmirrored sprites a negative one: 4 for
        // floating types, 0 for pickups, 25 otherwise.
        if (this.mirrorBit == 0x80000000) {
            return isFloating() ? 4 : (isPickupType() ? 0 : 25);
        }
        return isFloating() ? -4 : (isPickupType() ? 0 : -25);
    }

    // Vertical effect offset for spawnEffectAt
    private int getEffectOffsetY() {
        if (isFloating()) return 33;
        if (isPickupType()) return 20;
        return 40;
    }

    // 6 for types 9, 10 and 37-40, else 0
    public final int getPushOffset() {
        switch (this.type) {
            case 9: case 10: case 37: case 38: case 39: case 40: return 6;
            default: return 0;
        }
    }

}
