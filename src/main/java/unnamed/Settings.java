/*
 * Runs one kind of unit that fights the player: spawning, per-call decisions, motion, and trading
 * hits. load, place or placeTimed read spawn data and call applyUnitStats, which sets speed,
 * ranged attack id, and the table-driven level, attack and health, then holds the unit at priority
 * -1 for three calls. Each onTick fires frame-timed moves for the current shape, runs a priority
 * state machine chosen by type group (foot types share updateAi), then applies hits from the
 * player and the layer's talker. updatePhysics moves the unit, follows jump tables and turns a
 * landing into priority 10. priority, cooldown, engaged and attackQueued carry the plan between
 * calls; cooldown falls in onTick and is refilled from setState pose lengths and approachTarget
 * results.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The methods here coordinate only through inherited fields such as priority, cooldown, engaged,
 * state and accelX. A priority or state number tested in one switch is usually set in several
 * others, so renumbering one means changing every switch that reads it.
 */
public final class Settings extends Actor {
    /**
     * Copied from spawn byte 8 in load; place and placeTimed leave it as it was. It picks between
     * attack tables for types 7, 50, 57 and 62 and gates their low-health enrage rule in onTick.
     */
    private int mode;
    /**
     * Set to true when health drops below a type's threshold, in onTick, chooseAttack or
     * chooseAltAttack, and never set back to false in this class. While it is set, hits still cost
     * health but skip the knockback in onTick and every reaction in takeDamage. spawnIndicator
     * also treats it like timed.
     */
    private boolean alert;
    /**
     * applyUnitStats sets this to true for every loaded or placed unit. While it is true, each
     * player hit that lands in onTick records this unit as Scene.activeTarget.
     */
    private boolean hasTarget;
    /**
     * Pixel reach used by canTarget for units without longRange: 400 when spawn byte 13 is
     * positive or the unit came from placeTimed, and 120 otherwise.
     */
    private int range;
    /**
     * load replaces this with the unitNames entry chosen by spawn byte 14. That byte must be 0 to
     * 13, or the array lookup throws.
     */
    public String unitName = "汉兵";
    /**
     * Fourteen display names, indexed by spawn byte 14 in load.
     */
    private static String[] unitNames = {"汉兵", "周殷", "刘贾", "周勃", "英布", "樊哙", "彭越", "曹参", "侯婴", "韩信", "张良", "萧何", "刘邦", "季布"};
    public static boolean paused;
    /**
     * Start x, in fixed-point position units, of a slide with a stepping accelX. startMove records
     * it, and updatePhysics clears accelStepX and this field once the unit gets back to or past
     * it.
     */
    private int limitX;
    /**
     * Pixel offsets from the ground line prevPosY, one per updatePhysics call, for a launch. Row 0
     * has seven steps peaking 60 px up; row 1 has nine steps peaking 74 px up. Both rows end at 0,
     * which puts posY back on prevPosY so the priority 9 landing test fires on the final step.
     */
    private static int[][] jumpOffsets = {{-42, -57, -60, -49, -26, -11, 0}, {-42, -60, -74, -66, -55, -36, -16, -4, 0}};
    /**
     * A player state 5 hit in onTick sets jumping, and updatePhysics then takes posY from
     * jumpOffsets[jumpTableRow][jumpIndex] instead of from velocities. jumpIndex advances once per
     * call, and jumping clears after the row's last entry.
     */
    private boolean jumping;
    private int jumpIndex;
    private int jumpTableRow;
    /**
     * Set when the unit heads back to its home point, through moveTowardTarget or a lane machine's
     * out-of-range branch. Priority 0 then waits for cooldown, which holds approachTarget's travel
     * time, to run out before looking for the player again.
     */
    private boolean waiting;
    /**
     * applyUnitStats sets this for the ranged and heavy types; nothing here clears it. While it is
     * true, canTarget uses a fixed 200 px reach and ignores range.
     */
    private boolean longRange;

    /**
     * facing starts at 10 before any setState call. Most later setState calls pass the current
     * facing back unchanged. The attack picks and rushes are the exception: they pass the
     * direction to the player as both facing and mirror.
     */
    public Settings(int typeId, Animation anim) {
        super(typeId, anim);
        super.facing = 10;
    }

    /**
     * Builds a scene-placed unit from its spawn record. The home point targetX/targetY and the
     * ground line prevPosY start at the spawn position, so a unit that walks home returns here.
     * Bytes 7, 8, 10, 13 and 14 give timed, mode, rangedAttackId, range and name. applyUnitStats
     * sets rangedAttackId again on every path. Always returns true.
     */
    public final boolean load(byte[] data) {
        super.load(data);
        // targetX and targetY are where walks home end. prevPosY is the ground line read by lane
        // checks, canAttackTarget, landings and the jump table.
        super.targetX = super.posX;
        targetY = super.posY;
        prevPosY = super.posY;
        // Must be read before applyUnitStats, which picks moveSpeed from `timed` for several
        // types.
        timed = data[7] == 1;
        mode = data[8];
        rangedAttackId = data[10];
        // Example: byte 13 of 2 gives 400 px reach and byte 13 of 0 gives 120 px. canTarget uses
        // neither for longRange types.
        range = data[13] > 0 ? 400 : 120;
        unitName = unitNames[data[14]];
        applyUnitStats();
        // Runs after applyUnitStats and adds its marker only when timed (byte 7) or alert is set.
        spawnIndicator();
        return true;
    }

    /**
     * Places a runtime unit at a world point. Unlike load, its home x is the player's current x,
     * so a later walk home heads to where the player stood at placement. This method does not set
     * range, mode or timed itself, and it spawns no indicator.
     */
    public final boolean place(int flags, int worldX, int worldY) {
        super.place(flags, worldX, worldY);
        super.targetX = Sprite.player.posX;
        targetY = super.posY;
        prevPosY = super.posY;
        applyUnitStats();
        return true;
    }

    /**
     * Like place, but for a timer-driven spawn. Reach is forced to 400 px, and spawnIndicator runs
     * after the stats are set, adding a marker only if timed or alert is set at that point.
     */
    public final boolean placeTimed(int flags, int worldX, int worldY, int timer) {
        super.placeTimed(flags, worldX, worldY, timer);
        super.targetX = Sprite.player.posX;
        targetY = super.posY;
        prevPosY = super.posY;
        // Overrides any reach kept from an earlier load; canTarget still uses 200 px for longRange
        // types.
        range = 400;
        applyUnitStats();
        spawnIndicator();
        return true;
    }

    /**
     * Per-type stats followed by the shared spawn state. rangedAttackId is the attack id that priority
     * 3 and 16 fire via startAttack; -1 marks types whose ranged frame is not used.
     */
    private void applyUnitStats() {
        // Sets moveSpeed, longRange and rangedAttackId per type; types grouped under one case
        // share all three. The default case leaves moveSpeed as it was and only sets
        // rangedAttackId to -1.
        switch (type) {
            case 5:
                moveSpeed = 4096;
                longRange = true;
                rangedAttackId = 6;
                break;
            case 6:
            case 7:
            case 19:
                moveSpeed = 4096;
                longRange = true;
                // The roll is tested only against 1; any other result keeps ranged attack 9, so
                // two units of types 6, 7 or 19 can fire different projectiles.
                int roll = GfxUtil.randomBounded(2);
                rangedAttackId = 9;
                if (roll == 1) {
                    rangedAttackId = 10;
                }
                break;
            case 9:
            case 10:
            case 37:
            case 38:
            case 39:
            case 40:
            case 52:
            case 53:
            case 54:
                // Example: a timed type 9 gets moveSpeed 4096 and an untimed one gets 2048, half
                // as fast.
                if (timed) {
                    moveSpeed = 4096;
                } else {
                    moveSpeed = 2048;
                }
                // -1 marks these foot types, which have no ranged frame and fight only through
                // canAttackTarget.
                rangedAttackId = -1;
                break;
            case 11:
            case 41:
            case 42:
                if (timed) {
                    moveSpeed = 4096;
                } else {
                    moveSpeed = 2048;
                }
                rangedAttackId = -1;
                break;
            case 14:
            case 56:
                moveSpeed = 4096;
                longRange = true;
                // Types 14 and 56 use attack 8, the same id their shape 11 frames fire in onTick.
                rangedAttackId = 8;
                break;
            case 35:
            case 36:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
                moveSpeed = 4096;
                longRange = true;
                rangedAttackId = -1;
                break;
            case 50:
                moveSpeed = 4096;
                longRange = true;
                rangedAttackId = -1;
                break;
            case 57:
                moveSpeed = 4096;
                longRange = true;
                // Type 57 uses 34, the id its shape 11 and shape 14 frames fire in onTick.
                rangedAttackId = 34;
                break;
            default:
                rangedAttackId = -1;
                break;
        }
        // Shared spawn state. Priority -1 with cooldown 3 keeps the unit inert until onTick has
        // counted cooldown down to 0, then priority 0 starts the idle search.
        hasTarget = true;
        priority = -1;
        cooldown = 3;
        int stageId = Scene.stage;
        // Default level when the current stage has no row in routeTable.
        level = 1;
        // Rows are {stage, level}; the first matching row wins.
        for (int i = 0; i < Scene.routeTable.length; i++) {
            if (stageId == Scene.routeTable[i][0]) {
                level = Scene.routeTable[i][1];
                break;
            }
        }
        // If the type has no row in enemyPathTable, enemyPath stays -1, and only a wave row whose
        // path is -1 could match below.
        int enemyPath = -1;
        for (int i = 0; i < Scene.enemyPathTable.length; i++) {
            if (type == Scene.enemyPathTable[i][0]) {
                enemyPath = Scene.enemyPathTable[i][1];
                break;
            }
        }
        // Rows are {path, level, blinkTimer, baseAttack, health}. baseAttack is the attack value
        // that attackEnemy subtracts the target's defense from.
        for (int i = 0; i < Scene.enemyWaveTable.length; i++) {
            // Both path and level must match. If no row matches, experience, baseAttack, hp and
            // maxHp keep the values they already had. Example: a path 2 unit at level 3 takes the
            // first row that begins {2, 3, ...} and the loop returns there.
            if (enemyPath == Scene.enemyWaveTable[i][0] && level == Scene.enemyWaveTable[i][1]) {
                experience = Scene.enemyWaveTable[i][2];
                baseAttack = Scene.enemyWaveTable[i][3];
                // hp is the remaining health that takeDamage lowers; maxHp keeps the
                // starting value for the fraction checks in onTick and chooseAttack.
                hp = maxHp = Scene.enemyWaveTable[i][4];
                return;
            }
        }
    }

    /**
     * Runs one decision step in this order: the ready guard, the cooldown and delay countdown,
     * release from the -1 and 17 holds, the enrage latch, frame-timed moves while engaged, the
     * type group's priority machine, then hits from the player and the talker. The hit checks come
     * after the machine, so a unit that just entered an immune play (1 or 16) or is down (10) is
     * not struck on the same call.
     */
    public final void onTick() {
        // A unit that is not ready neither counts down nor reacts, so its cooldown pauses rather
        // than runs out.
        if (!getReady()) {
            return;
        }
        // Both counters fall by one per call. Most branches below act only once cooldown is 0 or
        // less. delay gates rushes, lane attacks and ranged picks; some branches need it negative,
        // others zero or below.
        cooldown--;
        delay--;
        // Priorities 17 and -1 are holds that release to the idle priority 0 once cooldown runs
        // out. With applyUnitStats' cooldown of 3, the third ready call after spawning makes that
        // change.
        if (priority == 17 && cooldown <= 0) {
            priority = 0;
        }
        if (priority == -1 && cooldown <= 0) {
            priority = 0;
        }
        // enrage is only a 0/1 result for this call; alert keeps it, because nothing in this class
        // clears alert.
        int enrage;
        switch (type) {
            case 5:
                // Enrage threshold example: with maxHp 300, type 5 latches alert below 150
                // health, and types 7 and 57 in mode 1 below 100.
                enrage = hp < maxHp / 2 ? 1 : 0;
                break;
            case 7:
            case 57:
                // Types 7 and 57 enrage only in mode 1 below a third of maxHp, type 50 only in
                // mode 1 below half, and type 62 only in mode 2 below half. Every other type skips
                // this latch, though chooseAttack has its own rules.
                enrage = mode == 1 && hp < maxHp / 3 ? 1 : 0;
                break;
            case 50:
                enrage = mode == 1 && hp < maxHp / 2 ? 1 : 0;
                break;
            case 62:
                enrage = mode == 2 && hp < maxHp / 2 ? 1 : 0;
                break;
            default:
                enrage = 0;
                break;
        }
        if (enrage != 0) {
            alert = true;
        }
        // These triggers run only while engaged, which chooseAttack, chooseAltAttack and the
        // rushes set. Each one tests shapeIndex and frameIndex, so a trigger fires on every call
        // that sees its frame; a frame seen on two calls fires twice.
        if (super.engaged) {
            switch (type) {
                // Type 5 starts attacks by id at fixed frames of its attack shapes. Shape 20 fires
                // id 37 on frames 28 and 32, then id 6 on frame 41.
                case 5:
                    if (shapeIndex == 10) {
                        if (frameIndex == 4) {
                            startAttack(6);
                        }
                    } else if (shapeIndex == 14) {
                        if (frameIndex == 5) {
                            startAttack(30);
                        }
                    } else if (shapeIndex == 15) {
                        if (frameIndex == 22) {
                            startAttack(39);
                        }
                    } else if (shapeIndex == 19) {
                        if (frameIndex == 2) {
                            startAttack(37);
                        }
                    } else if (shapeIndex == 20) {
                        if (frameIndex == 28 || frameIndex == 32) {
                            startAttack(37);
                        } else if (frameIndex == 41) {
                            startAttack(6);
                        }
                    }
                    break;
                case 6:
                case 36:
                case 58:
                    if (shapeIndex == 20 && frameIndex >= 14) {
                        // From frame 14 of shape 20, the unit slides 4 px per call in its facing
                        // direction. mirrorBit 0 means moving right, matching updateFacing, which
                        // uses 0 when the player is to the right.
                        accelX = mirrorBit == 0 ? 4096 : -4096;
                        accelY = 0;
                    }
                    break;
                case 7:
                    // Shape 21 warps the unit around the player. Each call it turns to face the
                    // player. On frames 2 to 8 it jumps to points 40 px diagonally from the
                    // player, on frame 10 to 40 px left with y offset +2 px, and on frame 12 to 20
                    // px off on both axes. Frame 14 places it 32 px beside the player on the side
                    // chosen by mirrorBit. Frames 29 to 33 drive it forward 4 px per call, and
                    // other nonzero frames hold it still.
                    if (shapeIndex == 21) {
                        mirrorBit = posX < Sprite.player.posX ? 0 : Integer.MIN_VALUE;
                        if (frameIndex != 0) {
                            if (frameIndex == 2) {
                                posX = Sprite.player.posX - 40960;
                                posY = Sprite.player.posY - 40960;
                            } else if (frameIndex == 4) {
                                posX = Sprite.player.posX + 40960;
                                posY = Sprite.player.posY + 40960;
                            } else if (frameIndex == 6) {
                                posX = Sprite.player.posX - 40960;
                                posY = Sprite.player.posY + 40960;
                            } else if (frameIndex == 8) {
                                posX = Sprite.player.posX + 40960;
                                posY = Sprite.player.posY - 40960;
                            } else if (frameIndex == 10) {
                                posX = Sprite.player.posX - 40960;
                                posY = Sprite.player.posY + 2048;
                            } else if (frameIndex == 12) {
                                posX = Sprite.player.posX - 20480;
                                posY = Sprite.player.posY - 20480;
                            } else if (frameIndex == 14) {
                                mirrorBit = facing;
                                int offset = mirrorBit == 0 ? -32768 : 32768;
                                posX = Sprite.player.posX + offset;
                                posY = Sprite.player.posY;
                            } else if (frameIndex >= 29 && frameIndex <= 33) {
                                accelX = mirrorBit == 0 ? 4096 : -4096;
                                accelY = 0;
                            } else {
                                accelX = 0;
                                accelY = 0;
                            }
                        }
                    }
                    break;
                // These foot types only add effect 8/12 on frame 12 of shape 12 here; their damage
                // comes from canAttackTarget in updateAi.
                case 9:
                case 10:
                case 37:
                case 38:
                case 39:
                case 40:
                    if (shapeIndex == 12 && frameIndex == 12) {
                        spawnEffectAt(8, 12, this);
                    }
                    break;
                case 11:
                case 41:
                case 42:
                    if (timed) {
                    }
                    break;
                case 14:
                case 56:
                    // Types 14 and 56 fire id 33 on frame 6 of shape 10, and id 8 on frames 5, 9
                    // and 13 of shape 11, the same frames canAttackTarget treats as active. A
                    // special attack starts on frame 21 of shape 12.
                    if (shapeIndex == 10) {
                        if (frameIndex == 6) {
                            startAttack(33);
                        }
                    } else if (shapeIndex == 11) {
                        if (frameIndex == 5 || frameIndex == 9 || frameIndex == 13) {
                            startAttack(8);
                        }
                    } else if (shapeIndex == 12) {
                        if (frameIndex == 21) {
                            startSpecialAttack(37, 7);
                        }
                    }
                    break;
                case 50:
                    // Type 50 moves by frame. Shape 12 creeps 4 px per call on frames 11 to 13,
                    // and shape 13 dashes 20 px per call on frames 6 to 9. Shape 9 steps 16 px
                    // forward on frames 6 and 10 and back at the same speed on 8 and 12, starts
                    // attack 7 on frame 15, and stops on all other frames. Shape 17 starts attack
                    // 7 on frame 8, lunges 8 px on frame 15, stops on 17, spawns an effect on 41,
                    // and pulls back 32 px on 49 and 50.
                    if (shapeIndex == 12) {
                        if (frameIndex >= 11 && frameIndex <= 13) {
                            accelX = mirrorBit == 0 ? 4096 : -4096;
                            accelY = 0;
                        }
                    } else if (shapeIndex == 13) {
                        if (frameIndex >= 6 && frameIndex <= 9) {
                            accelX = mirrorBit == 0 ? 20480 : -20480;
                            accelY = 0;
                        }
                    } else if (shapeIndex == 9) {
                        if (frameIndex == 6 || frameIndex == 10) {
                            accelX = mirrorBit == 0 ? 16384 : -16384;
                            accelY = 0;
                        } else if (frameIndex == 8 || frameIndex == 12) {
                            accelX = mirrorBit == 0 ? -16384 : 16384;
                            accelY = 0;
                        } else if (frameIndex == 15) {
                            startAttack(7);
                        } else {
                            accelX = 0;
                            accelY = 0;
                        }
                    } else if (shapeIndex == 17) {
                        if (frameIndex == 8) {
                            startAttack(7);
                        } else if (frameIndex == 15) {
                            accelX = mirrorBit == 0 ? 8192 : -8192;
                            accelY = 0;
                        } else if (frameIndex == 17) {
                            accelX = 0;
                            accelY = 0;
                        } else if (frameIndex == 41) {
                            spawnEffectAt(5, 3, this);
                        } else if (frameIndex == 49 || frameIndex == 50) {
                            accelX = mirrorBit == 0 ? -32768 : 32768;
                            accelY = 0;
                        } else if (frameIndex == 51) {
                            accelX = 0;
                            accelY = 0;
                        }
                    }
                    break;
                case 52:
                case 53:
                case 54:
                    if (shapeIndex == 12) {
                        if (frameIndex == 1) {
                            // Frame 1 adds an effect. Frame 19 stops the push started on frames 6
                            // to 18 and also clears accelStepX and accelY.
                            spawnEffectAt(8, 12, this);
                        } else if (frameIndex > 5 && frameIndex < 19) {
                            // Frames 6 to 18 push the unit 8 px per tick; a negative mirrorBit
                            // means moving left.
                            accelX = mirrorBit < 0 ? -8192 : 8192;
                        } else if (frameIndex == 19) {
                            accelX = 0;
                            accelStepX = 0;
                            accelY = 0;
                        }
                    }
                    break;
                case 57:
                    // Type 57 follows the type 14/56 pattern with its own ids 35, 34 and 37. Its
                    // extra shape 14 fires 34 on frames 15 and 17, then 37 on frames 24, 26 and
                    // 28.
                    if (shapeIndex == 10) {
                        if (frameIndex == 6) {
                            startAttack(35);
                        }
                    } else if (shapeIndex == 11) {
                        if (frameIndex == 5 || frameIndex == 9 || frameIndex == 13) {
                            startAttack(34);
                        }
                    } else if (shapeIndex == 12) {
                        if (frameIndex == 21) {
                            startAttack(37);
                        }
                    } else if (shapeIndex == 14) {
                        if (frameIndex == 15 || frameIndex == 17) {
                            startAttack(34);
                        }
                        if (frameIndex == 24 || frameIndex == 26 || frameIndex == 28) {
                            startAttack(37);
                        }
                    }
                    break;
                case 61:
                    // Types 61 and 62 advance 4 px per call for the whole of shape 11. Type 62
                    // also advances through frames 10 to 25 of shape 12 and stands still on that
                    // shape's other frames.
                    if (shapeIndex == 11) {
                        accelX = mirrorBit == 0 ? 4096 : -4096;
                        accelY = 0;
                    }
                    if (shapeIndex == 12 && frameIndex == 12) {
                    }
                    break;
                case 62:
                    if (shapeIndex == 11) {
                        accelX = mirrorBit == 0 ? 4096 : -4096;
                        accelY = 0;
                    }
                    if (shapeIndex == 12) {
                        if (frameIndex >= 10 && frameIndex <= 25) {
                            accelX = mirrorBit == 0 ? 4096 : -4096;
                            accelY = 0;
                        } else {
                            accelX = 0;
                            accelY = 0;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        // The label lets priority 10 leave the whole type switch at once after releaseFromScene.
        // Types fall into four groups: the heavy units below use an inline machine, the foot types
        // and any unlisted type use updateAi, 11/41/42 use a lane machine, and 14/56/57 use their
        // own.
        behavior:
        switch (type) {
            case 5:
            case 6:
            case 7:
            case 19:
            case 35:
            case 36:
            case 50:
            case 58:
            case 59:
            case 61:
            case 62: {
                // Priority 0 waits, 1 and 2 are attack plays, 3 and 16 are ranged plays, 4 is
                // held, 6 is staggered, 7 chooses, 10 is down after a landing, 11 walks, and 12 to
                // 15 are staged approaches. Most cases do nothing until cooldown, refilled by
                // setState pose lengths or approachTarget, reaches 0.
                switch (priority) {
                    case 0:
                        idleWait();
                        break;
                    case 1:
                        // engaged is not cleared during this play, so every frame canAttackTarget
                        // accepts can hit again, up to thirteen times in type 7's shape 21. A
                        // charging player below state 12 is spared. Once cooldown, the pose length
                        // from setState, runs out, the unit disengages and decides afresh.
                        if (cooldown > 0) {
                            if (engaged && canAttackTarget(Sprite.player) && (!Sprite.player.charging || Sprite.player.state >= 12)) {
                                attackEnemy(Sprite.player);
                                Sprite.player.spawnEffectAt(2 | mirrorBit, 15, this);
                            }
                        } else {
                            engaged = false;
                            decideAction();
                        }
                        break;
                    case 2:
                        // Priority 11 below calls chooseAttack, which starts one attack at
                        // priority 2, and also sets attackQueued. When that attack's cooldown
                        // ends, a second attack follows at once if the player is still within
                        // isInAttackRange; otherwise moveTowardTarget closes in.
                        if (attackQueued && cooldown <= 0) {
                            attackQueued = false;
                            tryAttackOrMove();
                        } else if (engaged) {
                            if (cooldown > 0) {
                                // Hits here also stay multi-frame, because engaged is kept until
                                // cooldown runs out.
                                if (canAttackTarget(Sprite.player) && isTargetWeak()) {
                                    attackEnemy(Sprite.player);
                                    Sprite.player.spawnEffectAt(2 | mirrorBit, 15, this);
                                }
                            } else {
                                engaged = false;
                                decideAction();
                            }
                        }
                        break;
                    case 3:
                        // Priority 3 is set only by startRangedAttack, and only mounted types 6, 7
                        // and 19 reach it; they take the default branch, which fires on frame 2
                        // and adds effect 8/12. When the animation ends, idleOrWander puts the
                        // unit back at priority 7.
                        switch (type) {
                            case 5:
                            case 56:
                            case 57:
                                if (frameIndex == 6) {
                                    startAttack(rangedAttackId);
                                }
                                break;
                            case 50:
                                if (frameIndex == 6) {
                                    startAttack(rangedAttackId);
                                }
                                break;
                            default:
                                if (frameIndex == 2) {
                                    startAttack(rangedAttackId);
                                    spawnEffectAt(8, 12, this);
                                }
                                break;
                        }
                        if (isAnimationEnded()) {
                            idleOrWander();
                        }
                        break;
                    case 4:
                        // A held unit at priority 4, set by takeDamage, is thrown once cooldown
                        // runs out. It moves 4 px per call in the direction the player faces and
                        // starts 16 px per call upward with gravity 4096, which startMove turns
                        // into an airborne fall at priority 9.
                        if (cooldown <= 0) {
                            accelX = Sprite.player.mirrorBit != 0 ? -4096 : 4096;
                            accelY = -16384;
                            accelStepY = 4096;
                            accelStepX = 0;
                            startMove();
                        }
                        break;
                    case 6:
                        if (cooldown <= 0) {
                            accelY = 0;
                            accelX = 0;
                            // Out of a stagger, a roll of five decides. A 0 with negative delay
                            // sends types 7 and 19 into the priority 16 ranged play and makes the
                            // others stand. A 1 attacks if the player is close, setting priority 1
                            // so takeDamage ignores hits until the play ends, or idles otherwise.
                            // Everything else circles the player, including a 0 when delay is not
                            // negative.
                            int roll = GfxUtil.randomBounded(5);
                            if (delay < 0 && roll == 0) {
                                if (type == 7 || type == 19) {
                                    mirrorBit = directionTo(Sprite.player);
                                    // State 2 is the ranged shape for these types. Priority 16
                                    // fires rangedAttackId on its trigger frame and makes
                                    // takeDamage ignore hits throughout.
                                    setState(2, facing, mirrorBit);
                                    accelY = 0;
                                    accelX = 0;
                                    priority = 16;
                                } else {
                                    setState(0, facing, mirrorBit);
                                    accelY = 0;
                                    accelX = 0;
                                }
                            } else if (roll == 1) {
                                if (isInAttackRange(Sprite.player)) {
                                    chooseAttack();
                                    priority = 1;
                                } else {
                                    idleOrWander();
                                }
                            } else {
                                moveAroundTarget();
                            }
                        }
                        break;
                    case 7:
                        if (cooldown <= 0) {
                            // Within isInRange, the unit attacks if the player is within
                            // isInAttackRange. Otherwise a roll of five picks circling (0 or 4), a
                            // type-specific move (1 or 2) or idling (3). Out of range, the unit
                            // circles in.
                            if (isInRange()) {
                                if (isInAttackRange(Sprite.player)) {
                                    chooseAttack();
                                } else {
                                    int choice;
                                    switch (choice = GfxUtil.randomBounded(5)) {
                                        case 0:
                                        case 4:
                                            moveAroundTarget();
                                            break;
                                        case 1:
                                        case 2:
                                            // Type 50 dashes with state 18, whose shape 13 frames
                                            // 6 to 9 push 20 px per call. Type 5 picks state 4 or
                                            // state 7 at even odds. Mounted types fire if delay is
                                            // negative, and the rest idle.
                                            if (type == 50) {
                                                int dir = directionTo(Sprite.player);
                                                engaged = true;
                                                priority = 2;
                                                setState(18, dir, dir);
                                                accelX = 0;
                                                accelY = 0;
                                            } else if (type == 5) {
                                                int dir = GfxUtil.randomBounded(2);
                                                if (dir == 0) {
                                                    dir = directionTo(Sprite.player);
                                                    engaged = true;
                                                    priority = 2;
                                                    setState(4, dir, dir);
                                                    accelX = 0;
                                                    accelY = 0;
                                                } else {
                                                    dir = directionTo(Sprite.player);
                                                    engaged = true;
                                                    priority = 2;
                                                    setState(7, dir, dir);
                                                    accelX = 0;
                                                    accelY = 0;
                                                }
                                            } else if (delay < 0 && isMountedType()) {
                                                startRangedAttack();
                                            } else {
                                                idleOrWander();
                                            }
                                            break;
                                        case 3:
                                            idleOrWander();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            } else {
                                moveAroundTarget();
                            }
                        }
                        break;
                    case 10:
                        // After a fall, a defeated unit is scored and removed. A living one
                        // attacks if the player is close, with priority 1 making that play immune,
                        // or idles otherwise.
                        if (cooldown <= 0) {
                            accelY = 0;
                            accelX = 0;
                            if (hp <= 0) {
                                Sprite.player.addProgress(this);
                                releaseFromScene();
                                // Leaves the behaviour switch. The hit reaction below also needs
                                // hp > 0, so a defeated unit is never struck again.
                                break behavior;
                            }
                            if (isInAttackRange(Sprite.player)) {
                                chooseAttack();
                                priority = 1;
                            } else {
                                idleOrWander();
                            }
                        }
                        break;
                    case 11:
                        if (cooldown <= 0) {
                            // In reach, chooseAttack sets priority 2 and attackQueued chains a
                            // second attack after it. Out of reach, the unit keeps circling.
                            if (isInAttackRange(Sprite.player)) {
                                chooseAttack();
                                attackQueued = true;
                            } else {
                                moveAroundTarget();
                            }
                        }
                        break;
                    // Staged approaches walk to points 35 px (12 and 13) or 60 px (14 and 15) on
                    // the +x or -x side of the player, then switch to priority 11.
                    // approachTarget's return becomes the cooldown, so the next decision waits for
                    // the walk.
                    case 12:
                        if (cooldown <= 0) {
                            priority = 11;
                            cooldown = approachTarget(Sprite.player.posX + 35840, Sprite.player.posY);
                        }
                        break;
                    case 13:
                        if (cooldown <= 0) {
                            priority = 11;
                            cooldown = approachTarget(Sprite.player.posX - 35840, Sprite.player.posY);
                        }
                        break;
                    case 14:
                        if (cooldown <= 0) {
                            priority = 11;
                            cooldown = approachTarget(Sprite.player.posX + 61440, Sprite.player.posY);
                        }
                        break;
                    case 15:
                        if (cooldown <= 0) {
                            priority = 11;
                            cooldown = approachTarget(Sprite.player.posX - 61440, Sprite.player.posY);
                        }
                        break;
                    case 16:
                        // Works like priority 3 but ends in decideAction instead of idleOrWander.
                        // Only types 7 and 19 enter it, from the stagger branch, and takeDamage
                        // ignores hits for its whole length.
                        switch (type) {
                            case 5:
                            case 14:
                            case 56:
                            case 57:
                                if (frameIndex == 6) {
                                    startAttack(rangedAttackId);
                                }
                                break;
                            case 50:
                                if (frameIndex == 6) {
                                    startAttack(rangedAttackId);
                                }
                                break;
                            default:
                                if (frameIndex == 2) {
                                    startAttack(rangedAttackId);
                                    spawnEffectAt(8, 12, this);
                                }
                                break;
                        }
                        if (isAnimationEnded()) {
                            decideAction();
                        }
                        break;
                    default:
                        break;
                }
                // Facing follows the player only while idle, choosing, walking or approaching.
                // During attacks and hit reactions, the direction fixed by setState is kept.
                if (priority == 11 || priority == 7 || priority == 14 || priority == 15 || priority == 12
                        || priority == 13 || priority == 0) {
                    updateFacing();
                }
                break;
            }
            case 9:
            case 10:
            case 37:
            case 38:
            case 39:
            case 40:
            case 52:
            case 53:
            case 54:
                // Foot soldiers share the generic machine in updateAi.
                updateAi();
                break;
            case 11:
            case 41:
            case 42: {
                // Units 11, 41 and 42 fight in lanes. They first line up with the player's row,
                // then start a wave attack only when the two ground lines are within 20 px.
                switch (priority) {
                    case 0:
                        if (waiting) {
                            if (cooldown <= 0) {
                                waiting = false;
                            }
                        } else if (canTarget(Sprite.player)) {
                            // The walk keeps the unit's own x and changes only y to the player's,
                            // so it lines up on the player's row; mirrorBit still turns it toward
                            // the player.
                            int startX = posX;
                            int dirDelta;
                            if ((dirDelta = Sprite.player.posX - posX) < 0) {
                                mirrorBit = Integer.MIN_VALUE;
                            } else {
                                mirrorBit = 0;
                            }
                            cooldown = approachTarget(startX, Sprite.player.posY);
                            priority = 7;
                        }
                        break;
                    case 1:
                        if (cooldown <= 0) {
                            engaged = false;
                            decideAction();
                        } else if (engaged && canAttackTarget(Sprite.player)) {
                            engaged = false;
                            if (isTargetWeak()) {
                                attackEnemy(Sprite.player);
                                Sprite.player.spawnEffectAt(2 | mirrorBit, 15, this);
                            }
                        }
                        break;
                    case 2:
                        // Timed units throw waves from shape 12 (spawnWave(0) on frames 10 and 14,
                        // spawnWave(6) on frame 18) or from shape 13 (spawnWave(6) on frame 5).
                        // Untimed units throw one spawnWave(0) on frame 7. Clearing engaged after
                        // the last wave stops further waves in the same play.
                        if (attackQueued && cooldown <= 0) {
                            chooseAttack();
                            attackQueued = false;
                        } else if (engaged) {
                            if (timed) {
                                if (shapeIndex == 12) {
                                    if (frameIndex == 10 || frameIndex == 14) {
                                        spawnWave(0);
                                    } else if (frameIndex == 18) {
                                        spawnWave(6);
                                        engaged = false;
                                    }
                                    if (isAnimationEnded()) {
                                        engaged = false;
                                    }
                                } else if (shapeIndex == 13) {
                                    if (frameIndex == 5) {
                                        spawnWave(6);
                                        engaged = false;
                                    }
                                    if (isAnimationEnded()) {
                                        engaged = false;
                                    }
                                }
                            } else if (frameIndex == 7) {
                                spawnWave(0);
                                engaged = false;
                            }
                        } else if (cooldown <= 0) {
                            engaged = false;
                            idleOrWander();
                        }
                        break;
                    case 4:
                        if (cooldown <= 0) {
                            accelX = Sprite.player.mirrorBit != 0 ? -4096 : 4096;
                            accelY = -16384;
                            accelStepY = 4096;
                            accelStepX = 0;
                            startMove();
                        }
                        break;
                    case 6:
                        // A stagger here always ends at priority 7 with motion stopped.
                        if (cooldown <= 0) {
                            priority = 7;
                            accelY = 0;
                            accelX = 0;
                        }
                        break;
                    case 7:
                        if (cooldown <= 0) {
                            if (isInRange()) {
                                int dist;
                                // A roll of seven: 0 or 1 idles, and 2 to 6 try the lane attack.
                                if ((dist = GfxUtil.randomBounded(7)) <= 1) {
                                    idleOrWander();
                                } else if (dist <= 6) {
                                    if (canTarget(Sprite.player)) {
                                        // Same lane means ground lines within 20 px (20480). A
                                        // ready unit, with delay not positive, faces the player,
                                        // stands, sets cooldown 1 and queues an attack. On the
                                        // next call, priority 2 sees attackQueued with cooldown 0
                                        // and runs chooseAttack.
                                        if (Math.abs(prevPosY - Sprite.player.prevPosY) < 20480) {
                                            int lane = GfxUtil.randomBounded(2);
                                            lane = 0;
                                            if (delay <= 0) {
                                                mirrorBit = Sprite.player.posX - posX < 0 ? Integer.MIN_VALUE : 0;
                                                setState(0, facing, mirrorBit);
                                                cooldown = 1;
                                                attackQueued = true;
                                                priority = 2;
                                            } else {
                                                idleOrWander();
                                            }
                                        } else {
                                            // On another lane, the unit walks to the player's row
                                            // while keeping 10 to 110 px of horizontal gap.
                                            // Example: a player 150 px to the right gives deltaX
                                            // 153600, and targetPos grows by 40960, 40 px, leaving
                                            // 110 px. A player 5 px away makes it back off 20 px
                                            // plus randomBounded(10) px. Gaps between 10 and 110
                                            // px keep x unchanged.
                                            int targetPos = posX;
                                            int deltaX;
                                            if ((deltaX = Sprite.player.posX - posX) < 0) {
                                                if (-deltaX > 112640) {
                                                    targetPos -= -deltaX - 112640;
                                                    mirrorBit = Integer.MIN_VALUE;
                                                } else if (-deltaX < 10240) {
                                                    targetPos += 20480 + (GfxUtil.randomBounded(10) << 10);
                                                    mirrorBit = 0;
                                                }
                                            } else if (deltaX > 112640) {
                                                targetPos += deltaX - 112640;
                                                mirrorBit = 0;
                                            } else if (deltaX < 10240) {
                                                targetPos -= 20480 + (GfxUtil.randomBounded(10) << 10);
                                                mirrorBit = Integer.MIN_VALUE;
                                            }
                                            cooldown = approachTarget(targetPos, Sprite.player.posY);
                                            priority = 7;
                                        }
                                    } else {
                                        priority = 0;
                                    }
                                }
                            } else {
                                // Out of range, the unit heads to its home point and waits there
                                // at priority 0 with waiting set.
                                cooldown = approachTarget(targetX, targetY);
                                waiting = true;
                                priority = 0;
                            }
                        }
                        break;
                    // A living unit goes straight back to deciding. A defeated one awards
                    // progress, may spawn a table pick if the scene placed it, then ends.
                    case 10:
                        if (cooldown <= 0) {
                            accelY = 0;
                            accelX = 0;
                            if (hp > 0) {
                                priority = 7;
                                break;
                            }
                            Sprite.player.addProgress(this);
                            // Drops are only rolled for units the scene placed, not for runtime spawns.
                            if (!isRuntimeSpawned()) {
                                pickActionFromTable();
                            }
                            releaseFromScene();
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 14:
            case 56:
            case 57: {
                // Units 14, 56 and 57 use the same lane rules as the group above, but they hit in
                // melee rather than with waves and use chooseAltAttack when close.
                switch (priority) {
                    case 0:
                        if (waiting) {
                            if (cooldown <= 0) {
                                waiting = false;
                            }
                        } else if (canTarget(Sprite.player)) {
                            // On seeing the player, the unit faces it and decides on the next
                            // call, through cooldown 1 and priority 7.
                            mirrorBit = directionTo(Sprite.player);
                            cooldown = 1;
                            priority = 7;
                        }
                        break;
                    case 1:
                        if (cooldown <= 0) {
                            engaged = false;
                            decideAction();
                        } else if (engaged) {
                            if (type == 14 || type == 56) {
                                if (shapeIndex == 13 || shapeIndex == 12) {
                                    if (canAttackTarget(Sprite.player)) {
                                        if (!Sprite.player.charging || Sprite.player.state >= 12) {
                                            attackEnemy(Sprite.player);
                                        }
                                    }
                                }
                                if (isAnimationEnded()) {
                                    engaged = false;
                                }
                            } else if (type == 57) {
                                if (shapeIndex == 13 || shapeIndex == 12 || shapeIndex == 14) {
                                    if (canAttackTarget(Sprite.player)) {
                                        if (!Sprite.player.charging || Sprite.player.state >= 12) {
                                            attackEnemy(Sprite.player);
                                        }
                                    }
                                }
                                if (isAnimationEnded()) {
                                    engaged = false;
                                }
                            }
                        }
                        break;
                    case 2:
                        if (attackQueued && cooldown <= 0) {
                            chooseAttack();
                            attackQueued = false;
                        } else if (engaged) {
                            // The hit rules match priority 1, except that type 57's shape 14 is
                            // not counted here. After disengaging and once cooldown runs out, the
                            // unit decides again through decideAction.
                            if (type == 14 || type == 56) {
                                if (shapeIndex == 13 || shapeIndex == 12) {
                                    if (canAttackTarget(Sprite.player)) {
                                        if (!Sprite.player.charging || Sprite.player.state >= 12) {
                                            attackEnemy(Sprite.player);
                                        }
                                    }
                                }
                                if (isAnimationEnded()) {
                                    engaged = false;
                                }
                            } else if (type == 57) {
                                if (shapeIndex == 13 || shapeIndex == 12) {
                                    if (canAttackTarget(Sprite.player)) {
                                        if (!Sprite.player.charging || Sprite.player.state >= 12) {
                                            attackEnemy(Sprite.player);
                                        }
                                    }
                                }
                                if (isAnimationEnded()) {
                                    engaged = false;
                                }
                            }
                        } else if (cooldown <= 0) {
                            priority = 7;
                            decideAction();
                        }
                        break;
                    case 4:
                        if (cooldown <= 0) {
                            accelX = Sprite.player.mirrorBit != 0 ? -4096 : 4096;
                            accelY = -16384;
                            accelStepY = 4096;
                            accelStepX = 0;
                            startMove();
                        }
                        break;
                    case 6:
                        if (cooldown <= 0) {
                            priority = 7;
                            accelY = 0;
                            accelX = 0;
                        }
                        break;
                    case 7:
                        if (cooldown <= 0) {
                            if (isInRange()) {
                                int dist;
                                // Rolls 0 and 1 idle, 2 to 4 try the lane attack with the 20 px
                                // lane and 10 to 110 px gap rules, and 5 or 6 circle.
                                if ((dist = GfxUtil.randomBounded(7)) <= 1) {
                                    idleOrWander();
                                } else if (dist <= 4) {
                                    if (canTarget(Sprite.player)) {
                                        if (Math.abs(prevPosY - Sprite.player.prevPosY) < 20480) {
                                            if (delay <= 0) {
                                                mirrorBit = directionTo(Sprite.player);
                                                setState(0, facing, mirrorBit);
                                                cooldown = 1;
                                                attackQueued = true;
                                                priority = 2;
                                            } else {
                                                idleOrWander();
                                            }
                                        } else {
                                            int targetPos = posX;
                                            int deltaX;
                                            if ((deltaX = Sprite.player.posX - posX) < 0) {
                                                if (-deltaX > 112640) {
                                                    targetPos -= -deltaX - 112640;
                                                    mirrorBit = Integer.MIN_VALUE;
                                                } else if (-deltaX < 10240) {
                                                    targetPos += 20480 + (GfxUtil.randomBounded(10) << 10);
                                                    mirrorBit = 0;
                                                }
                                            } else if (deltaX > 112640) {
                                                targetPos += deltaX - 112640;
                                                mirrorBit = 0;
                                            } else if (deltaX < 10240) {
                                                targetPos -= 20480 + (GfxUtil.randomBounded(10) << 10);
                                                mirrorBit = Integer.MIN_VALUE;
                                            }
                                            cooldown = approachTarget(targetPos, Sprite.player.posY);
                                            priority = 7;
                                        }
                                    } else {
                                        priority = 0;
                                    }
                                } else {
                                    moveAroundTarget();
                                }
                            } else {
                                moveAroundTarget();
                            }
                        }
                        break;
                    case 10:
                        if (cooldown <= 0) {
                            accelY = 0;
                            accelX = 0;
                            if (hp <= 0) {
                                Sprite.player.addProgress(this);
                                if (!isRuntimeSpawned()) {
                                    pickActionFromTable();
                                }
                                releaseFromScene();
                            } else {
                                // Back on its feet, a living unit uses chooseAltAttack when the
                                // player is within isInAttackRange and chooseAttack otherwise.
                                // Setting priority 1 after either makes the whole play immune in
                                // takeDamage.
                                if (isInAttackRange(Sprite.player)) {
                                    chooseAltAttack();
                                } else {
                                    chooseAttack();
                                }
                                priority = 1;
                            }
                        }
                        break;
                    case 11:
                        if (cooldown <= 0) {
                            // Close: alternate attack with a queued follow-up. Farther than 160
                            // px: circle in. In between: chooseAttack, whose shapes 10 and 11
                            // carry the startAttack frames listed in the engaged block above.
                            if (isInAttackRange(Sprite.player)) {
                                chooseAltAttack();
                                attackQueued = true;
                            } else if (Math.abs(Sprite.player.posX - posX) > 163840) {
                                moveAroundTarget();
                            } else {
                                chooseAttack();
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            default:
                // Any type not listed here also runs updateAi.
                updateAi();
                break;
        }
        // Incoming hits are checked only for a living unit that is not down (priority 10), not in
        // state 13, and not in an immune play (1 or 16).
        if (hp > 0 && priority != 10 && super.state != 13 && priority != 1 && priority != 16) {
            switch (Sprite.player.state) {
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    // Player attack states 3 to 9 land only when Sprite.player.canAttack(this)
                    // agrees. The spark index is a roll of randomBounded(3) combined with the
                    // player's mirror bit, and strike runs before the knockback below reads hp.
                    if (Sprite.player.canAttack(this)) {
                        Sprite.player.engaged = true;
                        int roll;
                        spawnEffectAt((roll = GfxUtil.randomBounded(3)) | Sprite.player.mirrorBit, 15, this);
                        Sprite.player.strike(this);
                        // Held or alerted units skip knockback. Otherwise: player state 3 pushes a
                        // grounded unit 6 px per call away or launches an airborne one; 4 shoves
                        // it 4 px with an opposing 2 px step so it slides back to its start; 5
                        // launches along a jump table; 6 throws it 30 px per call from 8 px up;
                        // and 7 or 8 launch it in the player's facing.
                        if (!held && !alert) {
                            switch (Sprite.player.state) {
                                case 3:
                                    // hp at or below 0 here means the unit is defeated, so it is
                                    // launched whether or not it is grounded.
                                    if (hp > 0) {
                                        if (!airborne && state != 11) {
                                            accelX = Sprite.player.posX - posX > 0 ? -6144 : 6144;
                                            accelStepX = 0;
                                            accelY = 0;
                                        } else {
                                            // Clearing jumping hands motion back to velocities if
                                            // an earlier state 5 hit was still driving posY from
                                            // the table.
                                            jumping = false;
                                            accelX = Sprite.player.mirrorBit != 0 ? -4096 : 4096;
                                            accelY = -16384;
                                            accelStepY = 4096;
                                            accelStepX = 0;
                                        }
                                    } else {
                                        accelX = Sprite.player.mirrorBit != 0 ? -4096 : 4096;
                                        accelY = -16384;
                                        accelStepY = 4096;
                                        accelStepX = 0;
                                    }
                                    // With accelY 0, startMove keeps the unit on the ground at
                                    // priority 6, with cooldown set from the pose matching the
                                    // player's attack. A launch sets both accelY and accelStepY,
                                    // so startMove takes its airborne branch instead.
                                    startMove();
                                    break;
                                case 4:
                                    if (hp > 0) {
                                        if (!airborne) {
                                            // accelStepX opposes accelX, so startMove records
                                            // limitX and sets cooldown to 2*4096/2048 = 4.
                                            // updatePhysics drops the step once the unit comes
                                            // back to limitX.
                                            accelX = posX > Sprite.player.posX ? 4096 : -4096;
                                            accelStepX = accelX > 0 ? -2048 : 2048;
                                        } else {
                                            accelX = Sprite.player.mirrorBit != 0 ? -4096 : 4096;
                                            accelY = -16384;
                                            accelStepY = 4096;
                                            accelStepX = 0;
                                        }
                                    } else {
                                        accelX = Sprite.player.mirrorBit != 0 ? -4096 : 4096;
                                        accelY = -16384;
                                        accelStepY = 4096;
                                        accelStepX = 0;
                                    }
                                    startMove();
                                    break;
                                case 5: {
                                    // launched: follow the jump offset table
                                    jumping = true;
                                    // posY comes from the table and x does not move while jumping,
                                    // so the accelerations are cleared.
                                    jumpIndex = 0;
                                    airborne = true;
                                    priority = 9;
                                    accelY = 0;
                                    accelX = 0;
                                    accelStepX = 0;
                                    // The player's flip flag picks the longer row 1, nine calls
                                    // with a 74 px peak, over row 0, seven calls with a 60 px
                                    // peak.
                                    if (Sprite.player.flip) {
                                        jumpTableRow = 1;
                                    } else {
                                        jumpTableRow = 0;
                                    }
                                    // State 12 with priority 9 and bouncePending lets
                                    // updatePhysics land the unit when the table ends, then bounce
                                    // it once.
                                    setState(12, facing, mirrorBit);
                                    bouncePending = true;
                                    break;
                                }
                                case 6:
                                    jumping = false;
                                    // The unit is lifted 8 px above its ground line with no
                                    // vertical speed. startMove treats player state 6 as a launch,
                                    // so the unit becomes airborne at priority 9.
                                    accelX = Sprite.player.mirrorBit != 0 ? -30720 : 30720;
                                    posY = prevPosY - 8192;
                                    accelStepY = 0;
                                    accelY = 0;
                                    startMove();
                                    break;
                                case 7: {
                                    accelX = Sprite.player.mirrorBit != 0 ? -4096 : 4096;
                                    accelY = -16384;
                                    accelStepY = 4096;
                                    accelStepX = 0;
                                    startMove();
                                    break;
                                }
                                case 8: {
                                    accelX = Sprite.player.mirrorBit != 0 ? -4096 : 4096;
                                    accelY = -16384;
                                    accelStepY = 4096;
                                    accelStepX = 0;
                                    startMove();
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        // hasTarget is true for every loaded or placed unit, so each landed player
                        // hit makes this the scene's active target.
                        if (hasTarget) {
                            Scene.activeTarget = this;
                        }
                    }
                    break;
                default:
                    break;
            }
            // A second attacker, the layer's talker, can also hit when it exists and
            // canAttack(this) agrees; held units are skipped.
            if (layer.hasTalker() && layer.getTalker().canAttack(this) && !held) {
                spawnEffectAt(2 | layer.getTalker().mirrorBit, 15, this);
                Actor talker = layer.getTalker();
                // Talker state 4 passes attackType 6, which makes this unit's takeDamage start a
                // retreat. Every other talker state passes 0, the plain stagger.
                int attackType = 0;
                switch (talker.state) {
                    case 4:
                        attackType = 6;
                        break;
                    default:
                        break;
                }
                // Uses the player's attack value, not the talker's, at one fifth. Example: player
                // baseAttack 50, this unit's defense 10, gives 8 damage before takeDamage's
                // random bonus.
                takeDamage((Sprite.player.baseAttack - defense) / 5, talker, attackType, 0);
                // Walker types skip this knockback. Talker state 3 repeats the player's state 3
                // push and returns from onTick at once; states 4 and 6 launch the unit through
                // startRetreatJump.
                if (!isWalkerType()) {
                    switch (layer.getTalker().state) {
                        case 3:
                            if (hp > 0) {
                                if (!airborne && state != 11) {
                                    accelX = Sprite.player.posX - posX > 0 ? -6144 : 6144;
                                    accelStepX = 0;
                                    accelY = 0;
                                } else {
                                    jumping = false;
                                    accelX = Sprite.player.mirrorBit != 0 ? -4096 : 4096;
                                    accelY = -16384;
                                    accelStepY = 4096;
                                    accelStepX = 0;
                                }
                            } else {
                                accelX = Sprite.player.mirrorBit != 0 ? -4096 : 4096;
                                accelY = -16384;
                                accelStepY = 4096;
                                accelStepX = 0;
                            }
                            startMove();
                            return;
                        case 4:
                        case 6:
                            startRetreatJump();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Adds a marker actor for timed or alerted units. A kind-3 actor from spawnActor, cast to
     * Fighter, is placed getPushOffset px to the right of this unit when mirrorBit is
     * Integer.MIN_VALUE and to the left otherwise; the shifts convert to pixel coordinates. It is
     * tied to this unit through target and attached, and drawn on layer 0. A null spawn adds
     * nothing.
     */
    private void spawnIndicator() {
        if (timed || alert) {
            int offset = getPushOffset();
            Fighter fighter;
            if ((fighter = (Fighter) layer.spawnActor(3, -1)) != null) {
                fighter.place(3, posX + (mirrorBit == Integer.MIN_VALUE ? offset << 10 : -offset << 10) >> 10, posY >> 10);
                fighter.state = 4;
                fighter.attached = true;
                fighter.target = this;
                fighter.prevPosY = posY;
                fighter.drawLayer = 0;
            }
        }
    }

    /**
     * Returns false while staggered (6), held (4), airborne after a launch (9) or down (10), and
     * true for every other priority.
     */
    public final boolean canAct() {
        if (priority == 6 || priority == 4 || priority == 9 || priority == 10) {
            return false;
        }
        return true;
    }

    public final void draw(Graphics graphics, int camX, int camY) {
        super.draw(graphics, camX, camY);
    }

    /**
     * Decides whether the player is close enough to notice. Both hit boxes must have size, the
     * player must be below state 12 and not a type 0 in state 15, and its box must overlap a
     * square reaching 200 px (longRange) or range px around this unit's pixel position. Example:
     * range 120 at x 500 px checks 380 to 620 px.
     */
    private boolean canTarget(Player2 player) {
        if (player == null) return false;
        if (hitLeft == hitRight || hitTop == hitBottom) return false;
        if (player.hitLeft == player.hitRight || player.hitTop == player.hitBottom) return false;
        if (player.state >= 12) return false;
        if (player.type == 0 && player.state == 15) return false;
        int reach = longRange ? 200 : range;
        return player.overlapsBox((posX >> 10) - reach, (posY >> 10) - reach, (posX >> 10) + reach, (posY >> 10) + reach);
    }

    /**
     * Moves the unit one step: advance the animation, add the steps to the accelerations (vertical
     * only in the air), copy them to velocities, run the dead/bounced latch, resolve walls and
     * floors, move by velocity or by the jump table, keep the ground line, end stepped slides, and
     * finally turn a priority 9 fall that reaches the ground line into priority 10.
     */
    public final void updatePhysics() {
        if (!getReady()) {
            return;
        }
        advanceFrame();
        accelX += accelStepX;
        // The gravity step applies only in the air, so a grounded unit keeps the vertical speed
        // its plan set.
        if (super.airborne) {
            accelY += accelStepY;
        }
        // Velocities are copied after the steps are added, so a step already affects this call's
        // move.
        velX = accelX;
        velY = accelY;
        // dead and bounced form a two-call latch: bounced turns into dead, and on the next call
        // dead resets motion with a 9216 vertical step and cooldown 3.
        if (dead) {
            dead = false;
            accelX = 0;
            accelStepX = 0;
            accelY = 0;
            accelStepY = 9216;
            cooldown = 3;
        } else if (bounced) {
            bounced = false;
            dead = true;
        }
        // State 15 skips all collision. Grounded units in hit states 10, 12 or 13 are only pushed
        // out of walls and ceilings. Other grounded units that meet a boundary while moving call
        // wander with one of five argument sets, chosen by where they stand relative to the
        // player.
        if (super.state != 15) {
            if (!super.airborne) {
                if (super.state == 10 || super.state == 12 || super.state == 13) {
                    // pushRight runs only when pushLeft reports no push, and landOnFloor only when
                    // slideCeiling reports none.
                    if (!pushLeft()) {
                        pushRight();
                    }
                    if (!slideCeiling()) {
                        landOnFloor();
                    }
                } else {
                    if (velY != 0) {
                        if (stopAtCeiling()) {
                            if (posY >= Sprite.player.posY) {
                                if (posX >= Sprite.player.posX) {
                                    wander(2, 3, 4, Integer.MIN_VALUE);
                                } else {
                                    wander(1, 4, 4, 0);
                                }
                            } else {
                                wander(3, 1, 4, 2);
                            }
                        } else if (stopAtFloor()) {
                            if (posY <= Sprite.player.posY) {
                                if (posX >= Sprite.player.posX) {
                                    wander(2, 3, 4, Integer.MIN_VALUE);
                                } else {
                                    wander(1, 4, 4, 0);
                                }
                            } else {
                                wander(4, 2, 4, 1);
                            }
                        }
                    }

                    if (velX != 0) {
                        if (pushLeft()) {
                            if (posX >= Sprite.player.posX) {
                                if (posY <= maxFallSpeed) {
                                    wander(3, 1, 4, 2);
                                } else {
                                    wander(4, 2, 4, 1);
                                }
                            } else {
                                wander(1, 4, 4, 0);
                            }
                        } else if (pushRight()) {
                            if (posX < Sprite.player.posX) {
                                if (posY <= maxFallSpeed) {
                                    wander(3, 1, 4, 2);
                                } else {
                                    wander(4, 2, 4, 1);
                                }
                            } else {
                                wander(2, 3, 4, Integer.MIN_VALUE);
                            }
                        }
                    }
                }
            } else {
                // Airborne units only stop at side walls; the floor is found by checkFloorLow
                // below or by the priority 9 landing test.
                if (velX < 0) {
                    stopAtLeftWall();
                } else if (velX > 0) {
                    stopAtRightWall();
                }
            }
        }
        // While the table runs, x stays put and posY is set from prevPosY, which stays fixed
        // because airborne is true. Example: row 0 at index 2 puts the unit 60 px above its ground
        // line.
        if (jumping) {
            posY = prevPosY + (jumpOffsets[jumpTableRow][jumpIndex] << 10);
            jumpIndex++;
            if (jumpIndex == jumpOffsets[jumpTableRow].length) {
                jumping = false;
            }
        } else {
            if (super.airborne && checkFloorLow()) {
                super.airborne = false;
            }
            posX += velX;
            posY += velY;
        }
        // prevPosY follows posY only on the ground, so lane checks and landings measure from where
        // a launch started.
        if (!super.airborne) {
            prevPosY = posY;
        }
        // A stepped slide ends when the unit gets back to limitX: with a negative step once posX
        // is at or left of it, with a positive step once at or right of it.
        if (accelStepX != 0) {
            if (accelStepX < 0) {
                if (posX <= limitX) {
                    accelStepX = 0;
                    limitX = 0;
                }
            } else if (posX >= limitX) {
                accelStepX = 0;
                limitX = 0;
            }
        }
        // A fall ends when posY reaches the ground line. The unit snaps to it, stops and moves to
        // priority 10. setState(13) runs unless the unit is already in 13 with hp above 0, and
        // types 6, 7, 58, 59 and 60 also shake the scene.
        if (priority == 9 && posY >= prevPosY) {
            posY = prevPosY;
            accelStepY = 0;
            accelStepX = 0;
            accelY = 0;
            accelX = 0;
            super.airborne = false;
            priority = 10;
            if (super.state != 13 || hp <= 0) {
                setState(13, super.facing, mirrorBit);
                if (type == 6 || type == 7 || type == 58 || type == 59 || type == 60) {
                    Scene.setShake(3, 2);
                }
            }
            // `bouncePending` grants one bounce. Velocities -4096, -2048, 0, 2048, ... lift the unit 6
            // px and bring it back about five ticks later, landing again with bouncePending cleared.
            if (bouncePending) {
                bouncePending = false;
                accelY = -6144;
                accelStepY = 2048;
                priority = 9;
                super.airborne = true;
                return;
            }
            // Down time before priority 10 acts is 10 calls for a living unit and 15 for a
            // defeated one, counted down in onTick.
            if (hp > 0) {
                cooldown = 10;
                return;
            }
            cooldown = 15;
        }
    }

    /**
     * A lighter launch than startRetreatJump, with gravity step 2048 instead of 4096; startMove
     * sees both vertical values set and makes the unit airborne. Example: the vertical speed runs
     * -14, -12 and so on in px per call, and the unit is back on its ground line after 15 calls.
     */
    private void startRetreat() {
        jumping = false;
        accelX = Sprite.player.mirrorBit != 0 ? -4096 : 4096;
        accelY = -16384;
        accelStepY = 2048;
        accelStepX = 0;
        startMove();
    }

    /**
     * Applies the motion just set. A launch (vertical speed and step both nonzero), player state 6
     * or a defeated unit goes airborne at priority 9 with one bounce pending. Otherwise a living
     * unit staggers in state 10 at priority 6. With no horizontal step, the stagger lasts a pose
     * length chosen by the player's attack state. With a step, limitX records the start and
     * cooldown is twice accelX over the step.
     */
    private void startMove() {
        if ((accelY != 0 && accelStepY != 0) || Sprite.player.state == 6 || hp <= 0) {
            super.airborne = true;
            // startX records where the launch began.
            startX = super.posX;
            setState(12, super.facing, mirrorBit);
            priority = 9;
            bouncePending = true;
            return;
        }
        if (hp > 0) {
            setState(10, super.facing, mirrorBit);
            priority = 6;
        }
        if (accelStepX == 0) {
            switch (Sprite.player.state) {
                case 3:
                    cooldown = sheet.getPoseLength(7);
                    cooldown = sheet.getPoseLength(2);
                    break;
                case 4:
                    cooldown = sheet.getPoseLength(2);
                    break;
                case 5:
                    cooldown = sheet.getPoseLength(3);
                    break;
                case 6:
                    cooldown = sheet.getPoseLength(2);
                    break;
                case 7:
                    // Player state 7 keeps the unit staggered for three lengths of pose 4.
                    cooldown = 3 * sheet.getPoseLength(4);
                    break;
                case 8:
                    cooldown = sheet.getPoseLength(3);
                    break;
                default:
                    cooldown = sheet.getPoseLength(3);
                    break;
            }
            return;
        }
        limitX = super.posX;
        // Example: accelX 4096 with accelStepX -2048 gives -4, made positive as 4 calls.
        cooldown = 2 * accelX / accelStepX;
        if (cooldown < 0) {
            cooldown = -cooldown;
        }
    }

    /**
     * Stores state, facing and mirror, then maps the state to a shape for the type group and
     * usually loads cooldown with that shape's pose length, which is how attack plays know when to
     * end. mirrorBit & 0xf0000000 keeps only the top bits, so Integer.MIN_VALUE adds the flip flag
     * to the shape number and 0 adds nothing. States the type's switch does not list change only
     * the three fields.
     */
    public final void setState(int state, int group, int mirror) {
        super.state = state;
        super.facing = group;
        this.mirrorBit = mirror;
        switch (type) {
            case 5:
                switch (super.state) {
                    // State 0 also stops the unit, so entering idle always halts motion.
                    case 0:
                        accelX = 0;
                        accelY = 0;
                        setShape(0 | mirrorBit & 0xf0000000);
                        break;
                    case 1:
                        setShape(1 | mirrorBit & 0xf0000000);
                        break;
                    case 2:
                        setShape(10 | mirrorBit & 0xf0000000);
                        cooldown = sheet.getPoseLength(10);
                        break;
                    case 3:
                        setShape(13 | mirrorBit & 0xf0000000);
                        cooldown = sheet.getPoseLength(13);
                        break;
                    case 4:
                        setShape(19 | mirrorBit & 0xf0000000);
                        // State 4 repeats shape 19 over several pose lengths. Example: pose length
                        // 12 and a roll of 2 give cooldown 12 × 3 = 36.
                        int repeat = GfxUtil.randomBounded(3) + 1;
                        cooldown = sheet.getPoseLength(19) * repeat;
                        break;
                    case 7:
                        setShape(14 | mirrorBit & 0xf0000000);
                        cooldown = sheet.getPoseLength(14);
                        break;
                    case 10:
                    case 12:
                        // States 10 and 12 leave the reaction shape to initAnimGroup2, which reads
                        // the attacking player's state.
                        initAnimGroup2();
                        break;
                    case 11:
                        setShape(8 | mirrorBit & 0xf0000000);
                        break;
                    case 13:
                        if (hp > 0) {
                            setShape(4 | mirrorBit & 0xf0000000);
                            break;
                        }
                        // Type 5 shows shape 8 when defeated, the same shape its held state 11
                        // uses; a living unit in state 13 shows shape 4.
                        setShape(8 | mirrorBit & 0xf0000000);
                        break;
                    case 14:
                        setShape(20 | mirrorBit & 0xf0000000);
                        cooldown = sheet.getPoseLength(20);
                        break;
                    case 15:
                        setShape(1 | mirrorBit & 0xf0000000);
                        break;
                    case 17:
                        setShape(15 | mirrorBit & 0xf0000000);
                        cooldown = sheet.getPoseLength(15);
                        break;
                    default:
                        break;
                }
                break;
            // Types 6, 7, 19, 36, 58 and 59 share one map. State 19 plays shape 20 and state 14
            // plays shape 21, the shapes whose frames onTick and canAttackTarget watch.
            case 6:
            case 7:
            case 19:
            case 36:
            case 58:
            case 59:
                switch (super.state) {
                    case 0:
                        accelX = 0;
                        accelY = 0;
                        setShape(0 | mirrorBit & 0xf0000000);
                        break;
                    case 1:
                        setShape(1 | mirrorBit & 0xf0000000);
                        break;
                    case 2:
                        setShape(10 | mirrorBit & 0xf0000000);
                        cooldown = sheet.getPoseLength(10);
                        break;
                    case 3:
                        setShape(17 | mirrorBit & 0xf0000000);
                        cooldown = sheet.getPoseLength(17);
                        break;
                    case 4:
                        setShape(14 | mirrorBit & 0xf0000000);
                        cooldown = sheet.getPoseLength(14);
                        break;
                    case 5:
                        setShape(19 | mirrorBit & 0xf0000000);
                        cooldown = sheet.getPoseLength(19);
                        break;
                    case 6:
                        setShape(16 | mirrorBit & 0xf0000000);
                        cooldown = sheet.getPoseLength(16);
                        break;
                    case 7:
                        setShape(15 | mirrorBit & 0xf0000000);
                        cooldown = sheet.getPoseLength(15);
                        break;
                    case 10:
                    case 12:
                        initAnimGroup2();
                        break;
                    case 11:
                        setShape(8 | mirrorBit & 0xf0000000);
                        break;
                    case 13:
                        if (hp > 0) {
                            setShape(4 | mirrorBit & 0xf0000000);
                            break;
                        }
                        setShape(9 | mirrorBit & 0xf0000000);
                        break;
                    case 14:
                        setShape(21 | mirrorBit & 0xf0000000);
                        cooldown = sheet.getPoseLength(21);
                        break;
                    case 15:
                        setShape(1 | mirrorBit & 0xf0000000);
                        break;
                    case 17:
                        setShape(22 | mirrorBit & 0xf0000000);
                        cooldown = sheet.getPoseLength(22);
                        break;
                    case 18:
                        setShape(23 | mirrorBit & 0xf0000000);
                        cooldown = sheet.getPoseLength(23);
                        break;
                    case 19:
                        setShape(20 | mirrorBit & 0xf0000000);
                        cooldown = sheet.getPoseLength(20);
                        break;
                    default:
                        break;
                }
                break;
            case 9:
            case 10:
            case 37:
            case 38:
            case 39:
            case 40:
            case 52:
            case 53:
            case 54:
                switch (super.state) {
                    case 0:
                        accelX = 0;
                        accelY = 0;
                        setShape(0 | mirrorBit & 0xf0000000);
                        break;
                    case 1:
                        setShape(1 | mirrorBit & 0xf0000000);
                        break;
                    case 3:
                        // Timed foot soldiers use shapes 11 and 12 for states 3 and 4; untimed
                        // ones use shapes 6 and 5.
                        if (timed) {
                            setShape(11 | mirrorBit & 0xf0000000);
                            cooldown = sheet.getPoseLength(11);
                            break;
                        }
                        setShape(6 | mirrorBit & 0xf0000000);
                        cooldown = sheet.getPoseLength(6);
                        break;
                    case 4:
                        if (timed) {
                            setShape(12 | mirrorBit & 0xf0000000);
                            cooldown = sheet.getPoseLength(12);
                            break;
                        }
                        setShape(5 | mirrorBit & 0xf0000000);
                        cooldown = sheet.getPoseLength(5);
                        break;
                    case 10:
                    case 12:
                        initAnimGroup2();
                        break;
                    case 11:
                        setShape(8 | mirrorBit & 0xf0000000);
                        break;
                    case 13:
                        if (hp > 0) {
                            setShape(4 | mirrorBit & 0xf0000000);
                            break;
                        }
                        setShape(9 | mirrorBit & 0xf0000000);
                        break;
                    case 15:
                        setShape(1 | mirrorBit & 0xf0000000);
                        break;
                    default:
                        break;
                }
                break;
            case 11:
            case 41:
            case 42:
                switch (super.state) {
                    case 0:
                        accelX = 0;
                        accelY = 0;
                        setShape(0 | mirrorBit & 0xf0000000);
                        break;
                    case 1:
                        setShape(1 | mirrorBit & 0xf0000000);
                        break;
                    // Timed 11/41/42 units use shapes 12 and 13, the wave shapes watched in onTick
                    // priority 2; untimed ones use shape 6 for both states.
                    case 3:
                        if (timed) {
                            setShape(12 | mirrorBit & 0xf0000000);
                            cooldown = sheet.getPoseLength(12);
                            break;
                        }
                        setShape(6 | mirrorBit & 0xf0000000);
                        cooldown = sheet.getPoseLength(6);
                        break;
                    case 4:
                        if (timed) {
                            setShape(13 | mirrorBit & 0xf0000000);
                            cooldown = sheet.getPoseLength(13);
                            break;
                        }
                        setShape(6 | mirrorBit & 0xf0000000);
                        cooldown = sheet.getPoseLength(6);
                        break;
                    case 10:
                    case 12:
                        initAnimGroup2();
                        break;
                    case 11:
                        setShape(8 | mirrorBit & 0xf0000000);
                        break;
                    case 13:
                        if (hp > 0) {
                            setShape(4 | mirrorBit & 0xf0000000);
                        } else {
                            setShape(9 | mirrorBit & 0xf0000000);
                        }
                        break;
                    case 15:
                        setShape(1 | mirrorBit & 0xf0000000);
                        break;
                    default:
                        break;
                }
                break;
            case 14:
            case 56:
            case 57:
                switch (super.state) {
                    case 0:
                        accelX = 0;
                        accelY = 0;
                        setShape(0 | mirrorBit & 0xf0000000);
                        break;
                    case 1:
                        setShape(1 | mirrorBit & 0xf0000000);
                        break;
                    case 3:
                        setShape(13 | mirrorBit & 0xf0000000);
                        cooldown = sheet.getPoseLength(13);
                        break;
                    case 4:
                        setShape(11 | mirrorBit & 0xf0000000);
                        cooldown = sheet.getPoseLength(11);
                        break;
                    case 10:
                    case 12:
                        initAnimGroup2();
                        break;
                    case 11:
                        setShape(8 | mirrorBit & 0xf0000000);
                        break;
                    case 13:
                        if (hp > 0) {
                            setShape(4 | mirrorBit & 0xf0000000);
                        } else {
                            setShape(9 | mirrorBit & 0xf0000000);
                        }
                        break;
                    case 14:
                        setShape(12 | mirrorBit & 0xf0000000);
                        cooldown = sheet.getPoseLength(12);
                        break;
                    case 15:
                        setShape(1 | mirrorBit & 0xf0000000);
                        break;
                    case 17:
                        setShape(10 | mirrorBit & 0xf0000000);
                        cooldown = sheet.getPoseLength(10);
                        break;
                    case 18:
                        setShape(14 | mirrorBit & 0xf0000000);
                        cooldown = sheet.getPoseLength(14);
                        break;
                    default:
                        break;
                }
                break;
            case 35:
            case 61:
            case 62:
                switch (super.state) {
                    case 0:
                        accelX = 0;
                        accelY = 0;
                        setShape(0 | mirrorBit & 0xf0000000);
                        break;
                    case 1:
                        setShape(1 | mirrorBit & 0xf0000000);
                        break;
                    case 3:
                        setShape(5 | mirrorBit & 0xf0000000);
                        cooldown = sheet.getPoseLength(5);
                        break;
                    case 4:
                        setShape(6 | mirrorBit & 0xf0000000);
                        cooldown = sheet.getPoseLength(6);
                        break;
                    // Types 35, 61 and 62 shake the scene as state 7 begins, and their state 17
                    // lasts three pose lengths.
                    case 7:
                        Scene.setShake(4, 2);
                        setShape(10 | mirrorBit & 0xf0000000);
                        cooldown = sheet.getPoseLength(10);
                        break;
                    case 10:
                    case 12:
                        initAnimGroup2();
                        break;
                    case 11:
                        setShape(8 | mirrorBit & 0xf0000000);
                        break;
                    case 13:
                        if (hp > 0) {
                            setShape(4 | mirrorBit & 0xf0000000);
                        } else {
                            setShape(9 | mirrorBit & 0xf0000000);
                        }
                        break;
                    case 14:
                        setShape(12 | mirrorBit & 0xf0000000);
                        cooldown = sheet.getPoseLength(12);
                        break;
                    case 15:
                        setShape(1 | mirrorBit & 0xf0000000);
                        break;
                    case 17:
                        setShape(11 | mirrorBit & 0xf0000000);
                        cooldown = sheet.getPoseLength(11) * 3;
                        break;
                    default:
                        break;
                }
                break;
            // Type 50 uses shape 2, not 8, for its held state 11. Its state 14 plays shape 9, the
            // shape whose frames drive its stepping and heaviest hit.
            case 50:
                switch (super.state) {
                    case 0:
                        accelX = 0;
                        accelY = 0;
                        setShape(0 | mirrorBit & 0xf0000000);
                        break;
                    case 1:
                        setShape(1 | mirrorBit & 0xf0000000);
                        break;
                    case 3:
                        setShape(10 | mirrorBit & 0xf0000000);
                        cooldown = sheet.getPoseLength(10);
                        break;
                    case 4:
                        setShape(15 | mirrorBit & 0xf0000000);
                        cooldown = sheet.getPoseLength(15);
                        break;
                    case 7:
                        setShape(6 | mirrorBit & 0xf0000000);
                        cooldown = sheet.getPoseLength(6);
                        break;
                    case 10:
                    case 12:
                        initAnimGroup2();
                        break;
                    case 11:
                        setShape(2 | mirrorBit & 0xf0000000);
                        break;
                    case 13:
                        if (hp > 0) {
                            setShape(4 | mirrorBit & 0xf0000000);
                        } else {
                            setShape(9 | mirrorBit & 0xf0000000);
                        }
                        break;
                    case 14:
                        setShape(9 | mirrorBit & 0xf0000000);
                        cooldown = sheet.getPoseLength(9);
                        break;
                    case 15:
                        setShape(1 | mirrorBit & 0xf0000000);
                        break;
                    case 17:
                        setShape(17 | mirrorBit & 0xf0000000);
                        cooldown = sheet.getPoseLength(17);
                        break;
                    case 18:
                        setShape(13 | mirrorBit & 0xf0000000);
                        cooldown = sheet.getPoseLength(13);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Picks the hit-reaction shape for states 10 and 12 from the attacking player's state. Player
     * state 3 gives shape 3 when launched (state 12) and 7 otherwise. States 4 and 6 give 2, and
     * 5, 7, 8 and 9 give 3. Any other state gives 7 while the player's burst is active and 2
     * otherwise.
     */
    private void initAnimGroup2() {
        switch (Sprite.player.state) {
            case 3:
                if (super.state == 12) {
                    setShape(3 | mirrorBit & 0xf0000000);
                    break;
                }
                setShape(7 | mirrorBit & 0xf0000000);
                break;
            case 4:
                setShape(2 | mirrorBit & 0xf0000000);
                break;
            case 5:
            case 9:
                setShape(3 | mirrorBit & 0xf0000000);
                break;
            case 6:
                setShape(2 | mirrorBit & 0xf0000000);
                break;
            case 7:
                setShape(3 | mirrorBit & 0xf0000000);
                break;
            case 8:
                setShape(3 | mirrorBit & 0xf0000000);
                break;
            default:
                if (Sprite.player.burstActive) {
                    setShape(7 | mirrorBit & 0xf0000000);
                    break;
                }
                setShape(2 | mirrorBit & 0xf0000000);
                break;
        }
    }

    /**
     * True only for a type 51 attacker, or a type 12 attacker showing shape 2. takeDamage uses it
     * to skip the damage number and, for walker types, the hit reaction.
     */
    private boolean isSpecialTarget(Sprite sprite) {
        if (sprite.type != 51) {
            if (!(sprite.type == 12 && sprite.shapeIndex == 2)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Melee test against one sprite. It fails if either box is empty, if the ground lines differ
     * by more than 20 px, or if the current frame is not active for this type's shape. Shapes a
     * type does not list count every frame as active, and unlisted types accept only frame 3.
     * Example for type 5 shape 15: frames 7 to 13 and 16, 18, 22 and 23 pass.
     */
    private boolean canAttackTarget(Sprite sprite) {
        if (attackTop == attackLeft) return false;
        if (attackBottom == attackRight) return false;
        if (sprite.hitLeft == sprite.hitRight) return false;
        if (sprite.hitTop == sprite.hitBottom) return false;

        // Comparing ground lines means an airborne unit or target is judged by the height it took
        // off from.
        if (Math.abs(prevPosY - sprite.prevPosY) > 20480) return false;

        switch (type) {
            case 5:
                if (shapeIndex == 13) {
                    if (frameIndex != 3 && frameIndex != 8 && frameIndex != 15) return false;
                } else if (shapeIndex == 15) {
                    if (frameIndex < 7 || frameIndex > 13 && frameIndex != 16 && frameIndex != 18 && frameIndex != 22 && frameIndex != 23)
                        return false;
                } else if (shapeIndex == 20) {
                    if (frameIndex != 7 && frameIndex != 10 && frameIndex != 13
                            && (frameIndex < 18 || frameIndex > 25) && frameIndex != 23) return false;
                }
                break;
            case 6:
                if (shapeIndex == 14) {
                    if (frameIndex != 4 && frameIndex != 7 && frameIndex != 10) return false;
                } else if (shapeIndex == 20) {
                    if (frameIndex != 7 && frameIndex != 10 && frameIndex != 14 && frameIndex != 16 && frameIndex != 20)
                        return false;
                }
                break;
            case 7:
                if (shapeIndex == 19) {
                    if (frameIndex != 4 && frameIndex != 7 && frameIndex != 11 && frameIndex != 15 && frameIndex != 18 && frameIndex != 22)
                        return false;
                } else if (shapeIndex == 22) {
                    if (frameIndex != 7 && frameIndex != 10 && frameIndex != 14 && frameIndex != 17 && frameIndex != 25)
                        return false;
                } else if (shapeIndex == 21) {
                    if (frameIndex != 22 && frameIndex != 25 && frameIndex != 29 && frameIndex != 32
                            && frameIndex != 36 && frameIndex != 42 && frameIndex != 45 && frameIndex != 49
                            && frameIndex != 54 && frameIndex != 57 && frameIndex != 59 && frameIndex != 63
                            && frameIndex != 72) return false;
                }
                break;
            case 9:
            case 10:
            case 37:
            case 38:
            case 39:
            case 40:
                if (shapeIndex == 5) {
                    if (frameIndex != 3) return false;
                } else if (shapeIndex == 6) {
                    if (frameIndex != 4) return false;
                } else if (shapeIndex == 11) {
                    if (frameIndex != 6 && frameIndex != 9 && frameIndex != 12) return false;
                } else if (shapeIndex == 12) {
                    if (frameIndex != 3 && frameIndex != 6 && frameIndex != 9 && frameIndex != 19) return false;
                }
                break;
            case 11:
            case 41:
            case 42:
                if (shapeIndex == 5 || shapeIndex == 6) {
                    if (frameIndex != 7) return false;
                } else if (shapeIndex == 12) {
                    if (frameIndex != 10 && frameIndex != 14 && frameIndex != 18) return false;
                } else if (shapeIndex == 13) {
                    if (frameIndex != 5) return false;
                }
                break;
            case 14:
            case 56:
            case 57:
                if (shapeIndex == 13) {
                    if (frameIndex != 4 && frameIndex != 6 && frameIndex != 8) return false;
                } else if (shapeIndex == 12) {
                    if (frameIndex != 8 && frameIndex != 10 && frameIndex != 12 && frameIndex != 14) return false;
                } else if (shapeIndex == 14) {
                    if (frameIndex < 8 || frameIndex > 13) return false;
                } else if (shapeIndex == 11) {
                    if (frameIndex != 5 && frameIndex != 9 && frameIndex != 13) return false;
                }
                break;
            case 19:
                if (shapeIndex == 17) {
                    if (frameIndex != 2 && frameIndex != 6 && frameIndex != 13) return false;
                } else if (shapeIndex == 23) {
                    if (frameIndex != 7 && frameIndex != 11 && frameIndex != 14 && frameIndex != 18 && frameIndex != 26)
                        return false;
                }
                break;
            case 35:
                if (shapeIndex == 6) {
                    if (frameIndex != 3 && frameIndex != 6 && frameIndex != 12) return false;
                } else if (shapeIndex == 10) {
                    if (frameIndex != 7) return false;
                }
                break;
            case 36:
                if (shapeIndex == 16) {
                    if (frameIndex != 4 && frameIndex != 8 && frameIndex != 14) return false;
                } else if (shapeIndex == 20) {
                    if (frameIndex != 7 && frameIndex != 10 && frameIndex != 14 && frameIndex != 16 && frameIndex != 20)
                        return false;
                }
                break;
            case 50:
                if (shapeIndex == 10) {
                    if (frameIndex != 4 && frameIndex != 7 && frameIndex != 10) return false;
                } else if (shapeIndex == 15) {
                    if (frameIndex != 3 && frameIndex != 7 && frameIndex != 12) return false;
                } else if (shapeIndex == 6) {
                    if (frameIndex != 6) return false;
                } else if (shapeIndex == 7) {
                    if (frameIndex != 1) return false;
                } else if (shapeIndex == 12) {
                    if (frameIndex != 13) return false;
                } else if (shapeIndex == 13) {
                    if (frameIndex < 7 || frameIndex > 10) return false;
                } else if (shapeIndex == 14) {
                    if (frameIndex != 7) return false;
                } else if (shapeIndex == 9) {
                    if (frameIndex != 6 && frameIndex != 8 && frameIndex != 10 && frameIndex != 12 && frameIndex != 15 && frameIndex != 25 && frameIndex != 28 && frameIndex != 39)
                        return false;
                } else if (shapeIndex == 17) {
                    if (frameIndex != 20 && frameIndex != 26 && frameIndex != 31 && frameIndex != 35
                            && frameIndex != 38 && frameIndex != 40 && frameIndex != 48 && frameIndex != 49
                            && frameIndex != 50) return false;
                }
                break;
            case 52:
            case 53:
            case 54:
                if (shapeIndex == 5) {
                    if (frameIndex != 3) return false;
                } else if (shapeIndex == 6) {
                    if (frameIndex != 4) return false;
                } else if (shapeIndex == 11) {
                    if (frameIndex != 8 && frameIndex != 11 && frameIndex != 14) return false;
                } else if (shapeIndex == 12) {
                    if (frameIndex != 14 && frameIndex != 15 && frameIndex != 16 && frameIndex != 17 && frameIndex != 18)
                        return false;
                }
                break;
            case 58:
                if (shapeIndex == 15) {
                    if (frameIndex != 4 && frameIndex != 7 && frameIndex != 10) return false;
                } else if (shapeIndex == 20) {
                    if (frameIndex != 7 && frameIndex != 10 && frameIndex != 14 && frameIndex != 16 && frameIndex != 20)
                        return false;
                }
                break;
            case 61:
                if (shapeIndex == 6) {
                    if (frameIndex != 3 && frameIndex != 6 && frameIndex != 12) return false;
                } else if (shapeIndex == 10) {
                    if (frameIndex != 7) return false;
                } else if (shapeIndex == 11) {
                    if (frameIndex != 2 && frameIndex != 4) return false;
                }
                break;
            case 62:
                if (shapeIndex == 5) {
                    if (frameIndex != 5) return false;
                } else if (shapeIndex == 6) {
                    if (frameIndex != 3 && frameIndex != 6 && frameIndex != 13) return false;
                } else if (shapeIndex == 10) {
                    if (frameIndex != 7) return false;
                } else if (shapeIndex == 11) {
                    if (frameIndex != 2 && frameIndex != 4) return false;
                } else if (shapeIndex == 12) {
                    if (frameIndex != 7 && frameIndex != 11 && frameIndex != 13 && frameIndex != 17 && frameIndex != 19
                            && frameIndex != 23 && frameIndex != 25 && frameIndex != 28 && frameIndex != 35)
                        return false;
                }
                break;
            default:
                if (frameIndex != 3) return false;
                break;
        }
        // The attack box is given relative to the unit's pixel position: attackTop..attackLeft
        // horizontally, attackBottom..attackRight vertically.
        return sprite.overlapsRect((posX >> 10) + attackTop, (posY >> 10) + attackBottom, (posX >> 10) + attackLeft, (posY >> 10) + attackRight);
    }

    /**
     * Applies one hit to `actor`. Base damage is this unit's baseAttack minus the target's
     * defense, then scaled per attack frame. Always returns true.
     */
    private boolean attackEnemy(Actor actor) {
        // dist holds the damage: this unit's baseAttack minus the target's defense, then scaled by
        // shape and frame below. Example: baseAttack 40 against defense 10 gives 30. A two-thirds
        // frame then gives (30 << 1) / 3 = 20, a halving frame 15, a doubling frame 60 and a
        // tripling frame 90.
        int dmg = 0;
        int attackType = 0;
        int flag = 0;
        int dist = super.baseAttack - actor.defense;
        // A type 0 target is turned to face this unit: mirror 0 when it stands to the unit's left,
        // Integer.MIN_VALUE otherwise.
        if (actor.type == 0) {
            actor.mirrorBit = actor.posX - posX < 0 ? 0 : Integer.MIN_VALUE;
        }
        // attackType and flag go to the target's takeDamage. 6, or 7 for some type 50 blows, marks
        // finishing frames, and flag 1 with a scene shake marks the heaviest.
        switch (type) {
            case 5:
                if (shapeIndex == 13) {
                    dist = (dist << 1) / 3;
                    if (frameIndex == 15) {
                        attackType = 6;
                    }
                } else if (shapeIndex == 15) {
                    if (frameIndex == 22 || frameIndex == 23) {
                        attackType = 6;
                        flag = 1;
                        Scene.setShake(3, 2);
                    } else {
                        dist /= 2;
                    }
                } else if (shapeIndex == 20) {
                    dist /= 2;
                }
                break;
            case 6:
                if (shapeIndex == 14) {
                    dist = (dist << 1) / 3;
                    if (frameIndex == 10) {
                        attackType = 6;
                    }
                } else if (shapeIndex == 20) {
                    if (frameIndex == 20) {
                        dist <<= 1;
                        attackType = 6;
                    } else {
                        dist /= 2;
                    }
                }
                break;
            case 7:
                if (shapeIndex == 19) {
                    dist /= 2;
                    if (frameIndex == 22) {
                        attackType = 6;
                    }
                } else if (shapeIndex == 21) {
                    if (frameIndex == 72) {
                        dist <<= 1;
                    } else {
                        dist = (dist << 1) / 3;
                    }
                    // Shape 21 deals two thirds on most active frames and double on frame 72, the
                    // last frame canAttackTarget accepts for it; frames 29 and 72 are finishers.
                    if (frameIndex == 29 || frameIndex == 72) {
                        attackType = 6;
                    }
                } else if (shapeIndex == 22) {
                    if (frameIndex == 25) {
                        attackType = 6;
                    } else {
                        dist /= 2;
                    }
                }
                break;
            case 14:
            case 56:
            case 57:
                if (shapeIndex == 13) {
                    if (frameIndex == 8) {
                        attackType = 6;
                    } else {
                        dist = (dist << 1) / 3;
                    }
                } else if (shapeIndex == 12) {
                    dist /= 2;
                } else if (shapeIndex == 14) {
                    dist /= 2;
                }
                break;
            case 19:
                if (shapeIndex == 17) {
                    dist = (dist << 1) / 3;
                    if (frameIndex == 13) {
                        attackType = 6;
                    }
                } else if (shapeIndex == 23) {
                    if (frameIndex == 26) {
                        dist <<= 1;
                        attackType = 6;
                    } else {
                        dist /= 2;
                    }
                }
                break;
            case 35:
                if (shapeIndex == 6) {
                    dist = (dist << 1) / 3;
                    if (frameIndex == 12) {
                        attackType = 6;
                    }
                } else if (shapeIndex == 10) {
                    if (frameIndex == 7) {
                        Scene.setShake(3, 2);
                        // Frame 7 of shape 10 triples the damage with flag 1 and a shake; types 61
                        // and 62 repeat this rule.
                        dist *= 3;
                        attackType = 6;
                        flag = 1;
                    }
                }
                break;
            case 36:
                if (shapeIndex == 16) {
                    dist = (dist << 1) / 3;
                    if (frameIndex == 14) {
                        attackType = 6;
                    }
                } else if (shapeIndex == 20) {
                    if (frameIndex == 20) {
                        dist <<= 1;
                        attackType = 6;
                    } else {
                        dist /= 2;
                    }
                }
                break;
            case 50:
                if (shapeIndex == 10) {
                    dist = (dist << 1) / 3;
                    if (frameIndex == 10) {
                        attackType = 6;
                    }
                } else if (shapeIndex == 15) {
                    dist = (dist << 1) / 3;
                    if (frameIndex == 12) {
                        attackType = 6;
                    }
                } else if (shapeIndex == 6) {
                    if (frameIndex == 6) {
                        attackType = 6;
                    }
                } else if (shapeIndex == 7) {
                    if (frameIndex == 1) {
                        attackType = 6;
                    }
                } else if (shapeIndex == 12) {
                    if (frameIndex == 13) {
                        attackType = 6;
                    }
                } else if (shapeIndex == 13) {
                    if (frameIndex == 10) {
                        attackType = 7;
                    }
                } else if (shapeIndex == 9) {
                    // Type 50's heaviest blows: frame 39 of shape 9 doubles the damage, and frames
                    // 48 to 50 of shape 17 hit at full damage with flag 1. Other shape 17 frames
                    // deal half.
                    if (frameIndex == 39) {
                        dist = dist << 1;
                        attackType = 7;
                        flag = 1;
                        Scene.setShake(3, 2);
                    }
                } else if (shapeIndex == 17) {
                    if (frameIndex == 48 || frameIndex == 49 || frameIndex == 50) {
                        attackType = 7;
                        flag = 1;
                        Scene.setShake(3, 2);
                    } else {
                        dist /= 2;
                    }
                }
                break;
            case 52:
            case 53:
            case 54:
                // Timed types 52 to 54 keep the base damage and only mark finishing frames;
                // untimed ones pass attackType 0.
                if (timed) {
                    if (shapeIndex == 11) {
                        if (frameIndex == 15) {
                            attackType = 6;
                        }
                    } else if (shapeIndex == 12 && frameIndex >= 14) {
                        attackType = 6;
                    }
                }
                break;
            case 58:
                if (shapeIndex == 15) {
                    dist = (dist << 1) / 3;
                    if (frameIndex == 10) {
                        attackType = 6;
                    }
                } else if (shapeIndex == 20) {
                    if (frameIndex == 20) {
                        dist <<= 1;
                        attackType = 6;
                    } else {
                        dist /= 2;
                    }
                }
                break;
            case 61:
                if (shapeIndex == 6) {
                    if (frameIndex == 12) {
                        dist = (dist << 1) / 3;
                        attackType = 6;
                    }
                } else if (shapeIndex == 10) {
                    if (frameIndex == 7) {
                        Scene.setShake(3, 2);
                        dist *= 3;
                        attackType = 6;
                        flag = 1;
                    }
                } else if (shapeIndex == 11) {
                    if (frameIndex == 2) {
                        dist /= 2;
                        attackType = 6;
                    }
                }
                break;
            case 62:
                if (shapeIndex == 6) {
                    dist = (dist << 1) / 3;
                    if (frameIndex == 13) {
                        attackType = 6;
                    }
                } else if (shapeIndex == 10) {
                    if (frameIndex == 7) {
                        Scene.setShake(3, 2);
                        dist *= 3;
                        attackType = 6;
                        flag = 1;
                    }
                } else if (shapeIndex == 11) {
                    dist /= 2;
                    if (frameIndex == 2) {
                        attackType = 6;
                    }
                } else if (shapeIndex == 12) {
                    // Type 62's long shape 12 ramps up: frames up to 25 deal half, 26 to 31 two
                    // thirds, and 35 double with a shake; any other frame deals full damage.
                    if (frameIndex <= 25) {
                        dist /= 2;
                    } else if (frameIndex <= 31) {
                        dist = (dist << 1) / 3;
                    } else if (frameIndex == 35) {
                        dist = dist << 1;
                        Scene.setShake(3, 2);
                        flag = 1;
                    }
                    if (frameIndex == 11 || frameIndex == 17 || frameIndex == 35) {
                        attackType = 6;
                    }
                }
                break;
            default:
                if (timed) {
                    if (shapeIndex == 11) {
                        if (frameIndex == 12) {
                            attackType = 6;
                        }
                    } else if (shapeIndex == 12 && frameIndex == 19) {
                        attackType = 6;
                    }
                }
                break;
        }

        // Always passes the result to the target's takeDamage.
        actor.takeDamage(dist, this, attackType, flag);
        return true;
    }

    /**
     * Receives a hit. Health drops by the damage plus a random bonus, and the reaction follows
     * attackType unless the unit is immune, held, alerted or defeated.
     */
    public final void takeDamage(int damage, Sprite attacker, int attackType, int flags) {
        // Attack plays at priorities 1 and 16 ignore every hit, including the health loss.
        if (priority == 1 || priority == 16) {
            return;
        }
        // A player hit not flagged 2 adds the player's weaponSpeed to its charge, unless the
        // player is already charging.
        if (attacker.isPlayerType() && !Sprite.player.charging && flags != 2) {
            Sprite.player.addCharge(Sprite.player.weaponSpeed);
        }
        // Every attacker except a type 12 in shape 2 adds randomRemainder(3) to the damage. hp can
        // end below 0.
        if (attacker.type != 12 || attacker.shapeIndex != 2) {
            damage += GfxUtil.randomRemainder(3);
        }
        hp -= damage;
        // The floating damage number uses style 1 for flag 1 hits or type 13 attackers and style 0
        // otherwise. The last argument is 0 when the unit is flagged.
        if (!isSpecialTarget(attacker)) {
            if (flags == 1 || attacker.type == 13) {
                layer.addHitEffect(posX, posY, damage, 1, super.flagged ? 0 : 1);
            } else {
                layer.addHitEffect(posX, posY, damage, 0, super.flagged ? 0 : 1);
            }
        }
        if (hp > 0) {
            // Special attackers never stagger walker types, though the health loss stands.
            if (isSpecialTarget(attacker) && isWalkerType()) {
                return;
            }
            // Only Player2 attackers extend the combo.
            if (attacker instanceof Player2) {
                Sprite.player.updateCombo();
            }
            // Checked after the combo update, so hits on held or alerted units still extend the
            // player's combo.
            if (held || alert) {
                return;
            }
            // Reactions by attackType: 1 only spawns an effect; 2 holds a grounded unit at
            // priority 4 until it is thrown; 3 spawns effects and retreats; 4 and 5 stagger; 6
            // retreats. Any other value pins an already held unit or staggers a grounded one. An
            // airborne unit hit with type 2 gets no reaction.
            switch (attackType) {
                case 1:
                    spawnEffect(1 | mirrorBit, 13, null, 29);
                    return;
                case 2:
                    if (!super.airborne) {
                        setState(11, super.facing, mirrorBit);
                        accelY = 0;
                        accelX = 0;
                        accelStepY = 0;
                        accelStepX = 0;
                        super.airborne = false;
                        held = true;
                        spawnEffect(2 | mirrorBit, 55, this, 27);
                        priority = 4;
                        return;
                    }
                    break;
                case 3:
                    spawnEffect(5 | mirrorBit, 13, this, 28);
                    spawnEffect(0 | mirrorBit, 55, this, 26);
                    startRetreat();
                    return;
                case 4:
                    // The effect spawns only while effect4Active is false; later type 4 hits just
                    // stagger. Type 5 works the same way with effect5Active.
                    if (!effect4Active) {
                        spawnEffect(1 | mirrorBit, 55, this, 26);
                        effect4Active = true;
                    }
                    // The stagger gives cooldown 3 at priority 6, so onTick's stagger branch
                    // decides again three calls later.
                    setState(10, super.facing, mirrorBit);
                    cooldown = 3;
                    priority = 6;
                    accelY = 0;
                    accelX = 0;
                    return;
                case 5:
                    if (!effect5Active) {
                        spawnEffect(0 | mirrorBit, 55, this, 26);
                        effect5Active = true;
                    }
                    setState(10, super.facing, mirrorBit);
                    cooldown = 3;
                    priority = 6;
                    accelY = 0;
                    accelX = 0;
                    return;
                case 6:
                    startRetreat();
                    return;
                default:
                    if (held) {
                        setState(11, super.facing, mirrorBit);
                        accelY = 0;
                        accelX = 0;
                        accelStepY = 0;
                        accelStepX = 0;
                        super.airborne = false;
                        priority = 4;
                    } else if (!super.airborne) {
                        setState(10, super.facing, mirrorBit);
                        cooldown = 3;
                        priority = 6;
                        accelY = 0;
                        accelX = 0;
                    }
                    return;
            }
        } else {
            // On defeat, walker types increment Scene.unitCount. When Scene.isAvailable accepts
            // the new count, the stage-clear flag is raised and the count restarts. An airborne
            // walker then stops here without a launch.
            if (isWalkerType()) {
                if (Scene.isAvailable(++Scene.unitCount)) {
                    Scene.stageClearActive = true;
                    Scene.unitCount = 0;
                }
                if (super.airborne) {
                    return;
                }
            }
            // Priority 9 with `bouncePending` set: one bounce, then down, where priority 10 processes
            // the defeat.
            startRetreatJump();
        }
    }

    /**
     * Turns toward the player only when leaving another state; setState(0) also stops motion. The
     * unit then waits 10 + randomBounded(5) calls at priority 7. Example: a roll of 3 gives 13.
     */
    private void idleOrWander() {
        if (super.state != 0) {
            mirrorBit = directionTo(Sprite.player);
            setState(0, super.facing, mirrorBit);
        }
        cooldown = 10 + GfxUtil.randomBounded(5);
        priority = 7;
    }

    /**
     * Priority 0 body for updateAi and the heavy group. A unit walking home waits out its travel
     * cooldown; otherwise it starts circling as soon as canTarget sees the player.
     */
    private void idleWait() {
        if (waiting) {
            if (cooldown <= 0) {
                waiting = false;
            }
        } else if (canTarget(Sprite.player)) {
            moveAroundTarget();
        }
    }

    /**
     * Generic priority machine for the foot types and any unlisted type, using the same numbering
     * as the inline machines in onTick. Decisions happen once cooldown is 0 or less, mostly by
     * randomBounded rolls.
     */
    private void updateAi() {
        switch (priority) {
            case 0:
                idleWait();
                break;
            case 1:
                if (cooldown <= 0) {
                    engaged = false;
                    decideAction();
                } else if (engaged && canAttackTarget(Sprite.player)) {
                    engaged = false;
                    if (Sprite.player.charging && Sprite.player.state < 12) {
                        break;
                    }
                    attackEnemy(Sprite.player);
                }
                break;
            case 2:
                if (attackQueued && cooldown <= 0) {
                    attackQueued = false;
                    tryAttackOrMove();
                } else if (engaged) {
                    // Timed units stay engaged after connecting, so every active frame of the play
                    // can hit; untimed ones hit at most once.
                    if (cooldown > 0) {
                        if (canAttackTarget(Sprite.player)) {
                            if (!timed) {
                                engaged = false;
                            }
                            if (isTargetWeak()) {
                                attackEnemy(Sprite.player);
                                Sprite.player.spawnEffectAt(2 | mirrorBit, 15, this);
                            }
                        }
                    } else {
                        engaged = false;
                    }
                } else if (cooldown <= 0) {
                    // Idle at priority 2 with cooldown spent, a roll of four picks: attack if
                    // close, a flank 35 px off the player's y, a closing move, or idling.
                    int choice;
                    if ((choice = GfxUtil.randomBounded(4)) == 0) {
                        if (isInAttackRange(Sprite.player)) {
                            chooseAttack();
                            engaged = true;
                        } else {
                            idleOrWander();
                        }
                    } else if (choice == 1) {
                        flankTarget(14, 15, 35840);
                    } else if (choice == 2) {
                        moveTowardTarget();
                    } else {
                        idleOrWander();
                    }
                }
                break;
            case 4:
                // Held units have motion zeroed on every call, so they stay pinned until cooldown
                // runs out and they are thrown.
                accelY = 0;
                accelX = 0;
                accelStepY = 0;
                accelStepX = 0;
                if (cooldown <= 0) {
                    accelX = Sprite.player.mirrorBit != 0 ? -4096 : 4096;
                    accelY = -16384;
                    accelStepY = 4096;
                    accelStepX = 0;
                    startMove();
                }
                break;
            case 6:
                if (cooldown <= 0) {
                    accelY = 0;
                    accelX = 0;
                    // Timed units get three outcomes: attack or idle, idle, or circle. Untimed
                    // ones always circle.
                    int roll = GfxUtil.randomBounded(3);
                    if (timed && roll == 0) {
                        if (isInAttackRange(Sprite.player)) {
                            chooseAttack();
                        } else {
                            idleOrWander();
                        }
                    } else if (timed && roll == 1) {
                        idleOrWander();
                    } else {
                        moveAroundTarget();
                    }
                }
                break;
            case 7:
                // In range and close, an even roll attacks or idles. In range but not close, a
                // roll of five gives: 0 idle; 1 rush in state 4 if delay is not positive, else
                // circle; 2 or 3 circle; 4 flank 45 px off the player's y. Out of range, the unit
                // circles in.
                if (cooldown <= 0) {
                    if (isInRange()) {
                        if (isInAttackRange(Sprite.player)) {
                            if (GfxUtil.randomBounded(2) == 0) {
                                chooseAttack();
                            } else {
                                idleOrWander();
                            }
                            break;
                        }
                        switch (GfxUtil.randomBounded(5)) {
                            case 0:
                                idleOrWander();
                                break;
                            case 1:
                                if (canRush()) {
                                    int dir = directionTo(Sprite.player);
                                    engaged = true;
                                    priority = 2;
                                    setState(4, dir, dir);
                                    accelX = 0;
                                    accelY = 0;
                                } else {
                                    moveAroundTarget();
                                }
                                break;
                            case 2:
                            case 3:
                                moveAroundTarget();
                                break;
                            case 4:
                                flankTarget(14, 15, 46080);
                                break;
                            default:
                                break;
                        }
                    } else {
                        moveAroundTarget();
                    }
                }
                break;
            case 10:
                // Down time over. A defeated unit is scored, may drop a table pick if the scene
                // placed it, and is removed. A living unit attacks (timed, roll 0, close), closes
                // in (timed, roll 0, far) or circles.
                if (cooldown <= 0) {
                    accelY = 0;
                    accelX = 0;
                    if (hp <= 0) {
                        Sprite.player.addProgress(this);
                        if (!isRuntimeSpawned()) {
                            pickActionFromTable();
                        }
                        releaseFromScene();
                        return;
                    }
                    int roll = GfxUtil.randomBounded(3);
                    if (timed && roll == 0) {
                        if (isInAttackRange(Sprite.player)) {
                            chooseAttack();
                        } else {
                            moveTowardTarget();
                        }
                    } else {
                        moveAroundTarget();
                    }
                }
                break;
            case 11:
                // An even roll picks between attacking with a queued follow-up, or circling if
                // far, and idling.
                if (cooldown <= 0) {
                    int roll = GfxUtil.randomBounded(2);
                    if (roll == 0) {
                        if (isInAttackRange(Sprite.player)) {
                            chooseAttack();
                            attackQueued = true;
                        } else {
                            moveAroundTarget();
                        }
                    } else {
                        idleOrWander();
                    }
                }
                break;
            case 12:
                if (cooldown <= 0) {
                    priority = 11;
                    cooldown = approachTarget(Sprite.player.posX + 35840, Sprite.player.posY);
                }
                break;
            case 13:
                if (cooldown <= 0) {
                    priority = 11;
                    cooldown = approachTarget(Sprite.player.posX - 35840, Sprite.player.posY);
                }
                break;
            case 14:
                if (cooldown <= 0) {
                    priority = 11;
                    cooldown = approachTarget(Sprite.player.posX + 61440, Sprite.player.posY);
                }
                break;
            case 15:
                if (cooldown <= 0) {
                    priority = 11;
                    cooldown = approachTarget(Sprite.player.posX - 61440, Sprite.player.posY);
                }
                break;
            default:
                break;
        }
        // Unlike the heavy group, priority 0 does not turn the unit here.
        if (priority == 11 || priority == 7 || priority == 14 || priority == 15 || priority == 12 || priority == 13) {
            updateFacing();
        }
    }

    /**
     * Turns to face the player by recomputing the mirror value and reapplying the current shape
     * index with it. Nothing changes when the mirror already matches.
     */
    private void updateFacing() {
        int newMirror;

        if ((newMirror = posX < Sprite.player.posX ? 0 : Integer.MIN_VALUE) != mirrorBit) {
            mirrorBit = newMirror;
            setShape(shapeIndex | mirrorBit & 0xf0000000);
        }
    }

    /**
     * Moves to the player's x at offsetY above or below the player's y, at even odds; the callers
     * here pass 35 or 45 px. Priority 14 is set when the unit is left of the player and 15
     * otherwise; those priorities then walk to 60 px on the +x or -x side. The cooldown is
     * approachTarget's return.
     */
    private void flankTarget(int leftPriority, int rightPriority, int offsetY) {
        int side;
        if (posX < Sprite.player.posX) {
            priority = 14;
            side = GfxUtil.randomBounded(2);
            if (side == 0) {
                cooldown = approachTarget(Sprite.player.posX, Sprite.player.posY + offsetY);
            } else {
                cooldown = approachTarget(Sprite.player.posX, Sprite.player.posY - offsetY);
            }
        } else {
            priority = 15;
            side = GfxUtil.randomBounded(2);
            if (side == 0) {
                cooldown = approachTarget(Sprite.player.posX, Sprite.player.posY + offsetY);
            } else {
                cooldown = approachTarget(Sprite.player.posX, Sprite.player.posY - offsetY);
            }
        }
    }

    /**
     * Within 120 px horizontally, walks to a point 60 px from the player on this unit's side and
     * chooses again at priority 7. Farther away, it walks back to the home point and waits.
     * Example: a player 100 px to the left sends the unit to player x + 60 px, 40 px closer.
     */
    private void moveTowardTarget() {
        int dist;

        if ((dist = Math.abs(Sprite.player.posX - posX)) <= 122880) {
            priority = 7;
            if (Sprite.player.posX < posX) {
                cooldown = approachTarget(Sprite.player.posX + 61440, Sprite.player.posY);
            } else {
                cooldown = approachTarget(Sprite.player.posX - 61440, Sprite.player.posY);
            }
        } else {
            cooldown = approachTarget(targetX, targetY);
            waiting = true;
            priority = 0;
        }
    }

    /**
     * Used when a queued attack comes due: attack if the player is within isInAttackRange, else
     * approach.
     */
    private void tryAttackOrMove() {
        if (isInAttackRange(Sprite.player)) {
            chooseAttack();
        } else {
            moveTowardTarget();
        }
    }

    /**
     * True when the player is neither charging nor in state 12 or above. Plays that check it deal
     * damage only then.
     */
    private boolean isTargetWeak() {
        if (!Sprite.player.charging && Sprite.player.state < 12) {
            return true;
        }
        return false;
    }

    /**
     * Faces the player and plays state 2. Priority 3 fires rangedAttackId on its trigger frame.
     */
    private void startRangedAttack() {
        mirrorBit = directionTo(Sprite.player);
        setState(2, super.facing, mirrorBit);
        accelY = 0;
        accelX = 0;
        priority = 3;
    }

    /**
     * Picks the next move after a play by a roll of four. 0 attacks if close or idles. 3 fires the
     * ranged play for mounted types when delay is negative. 1, 2 and the other 3 cases idle.
     */
    private void decideAction() {
        int roll;
        if ((roll = GfxUtil.randomBounded(4)) == 0) {
            if (isInAttackRange(Sprite.player)) {
                chooseAttack();
                return;
            }
            idleOrWander();
            return;
        }
        if (roll != 1 && roll != 2 && delay < 0 && isMountedType()) {
            startRangedAttack();
            return;
        }
        idleOrWander();
    }

    /**
     * True only for types 6, 7 and 19, the only types that decideAction and priority 7 let start a
     * ranged play.
     */
    private boolean isMountedType() {
        switch (type) {
            case 6:
            case 7:
            case 19:
                return true;
            default:
                return false;
        }
    }

    /**
     * Walks to a point 35 px from the player on this unit's side, with a random pixel offset on y
     * from randomRemainder(10); priority 11 holds until the walk's cooldown ends. Example: unit at
     * 300 px and player at 200 px give a target x of 235 px.
     */
    private void moveAroundTarget() {
        int dest = 0;
        if (Sprite.player.posX < posX) {
            dest = Sprite.player.posX + 35840;
        } else {
            dest = Sprite.player.posX - 35840;
        }
        cooldown = approachTarget(dest, Sprite.player.posY + (GfxUtil.randomRemainder(10) << 10));
        priority = 11;
    }

    /**
     * Launches the unit in the direction the player faces: 4 px per call sideways, 16 px per call
     * upward with gravity 4096, state 12 and priority 9 with one bounce pending. The vertical
     * speed runs -12, -8, -4 and so on, back on the ground line after seven calls.
     */
    private void startRetreatJump() {
        accelX = Sprite.player.mirrorBit != 0 ? -4096 : 4096;
        accelY = -16384;
        accelStepY = 4096;
        accelStepX = 0;
        super.airborne = true;
        startX = super.posX;
        setState(12, super.facing, mirrorBit);
        priority = 9;
        bouncePending = true;
    }

    /**
     * The same launch as startRetreatJump, but straight up, with sideways speed and step cleared.
     */
    public final void resetPhysics() {
        accelStepX = 0;
        accelX = 0;
        accelY = -16384;
        accelStepY = 4096;
        super.airborne = true;
        startX = super.posX;
        setState(12, super.facing, mirrorBit);
        priority = 9;
        bouncePending = true;
    }

    /**
     * Close-range attack pick for 14, 56 and 57: always engaged at priority 2 with motion stopped.
     * A roll of five gives state 3 for 0 or 1, 17 for 2, 4 for 3, and a special for 4. The special
     * flashes the scene, adds an effect and sets priority 1 so takeDamage ignores hits. It is
     * state 18 for a type 57 in a nonzero mode below a third of maxHp, which also latches alert,
     * and state 14 otherwise.
     */
    private void chooseAltAttack() {
        int dir = directionTo(Sprite.player);
        engaged = true;
        priority = 2;
        if (type == 57) {
            if (mode == 0) {
                int pick;
                if ((pick = GfxUtil.randomBounded(5)) <= 1) {
                    setState(3, dir, dir);
                } else if (pick == 2) {
                    setState(17, dir, dir);
                } else if (pick == 3) {
                    setState(4, dir, dir);
                } else if (pick == 4) {
                    setState(14, dir, dir);
                    spawnEffectAt(5, 3, this);
                    Scene.flashing = true;
                    priority = 1;
                }
            } else if (hp < maxHp / 3) {
                alert = true;
                int pick;
                if ((pick = GfxUtil.randomBounded(5)) <= 1) {
                    setState(3, dir, dir);
                } else if (pick == 2) {
                    setState(17, dir, dir);
                } else if (pick == 3) {
                    setState(4, dir, dir);
                } else if (pick == 4) {
                    setState(18, dir, dir);
                    spawnEffectAt(5, 3, this);
                    Scene.flashing = true;
                    priority = 1;
                }
            } else {
                int pick;
                if ((pick = GfxUtil.randomBounded(5)) <= 1) {
                    setState(3, dir, dir);
                } else if (pick == 2) {
                    setState(17, dir, dir);
                } else if (pick == 3) {
                    setState(4, dir, dir);
                } else if (pick == 4) {
                    setState(14, dir, dir);
                    spawnEffectAt(5, 3, this);
                    Scene.flashing = true;
                    priority = 1;
                }
            }
        } else {
            int pick;
            if ((pick = GfxUtil.randomBounded(5)) <= 1) {
                setState(3, dir, dir);
            } else if (pick == 2) {
                setState(17, dir, dir);
            } else if (pick == 3) {
                setState(4, dir, dir);
            } else if (pick == 4) {
                setState(14, dir, dir);
                spawnEffectAt(5, 3, this);
                Scene.flashing = true;
                priority = 1;
            }
        }
        accelX = 0;
        accelY = 0;
    }

    /**
     * Main attack pick. It faces the player, engages, sets priority 2 and picks a state by type,
     * mode and a random roll, then stops motion. Special moves add effect 5/3, set Scene.flashing
     * and set priority 1, which makes the play immune in takeDamage. Below a type's health
     * threshold, the pick latches alert and can use a stronger special.
     */
    private void chooseAttack() {
        int dir = directionTo(Sprite.player);
        engaged = true;
        priority = 2;
        int pick;
        switch (type) {
            case 5:
                // Example: with maxHp 300 and hp 149, alert latches and a roll of five gives state
                // 3 for 0 or 1, 2 for 2, 17 for 3 and special 14 for 4. At hp 150 or more, a roll
                // of four makes 17 the special.
                if (hp < maxHp / 2) {
                    alert = true;
                    if ((pick = GfxUtil.randomBounded(5)) <= 1) {
                        setState(3, dir, dir);
                    } else if (pick == 2) {
                        setState(2, dir, dir);
                    } else if (pick == 3) {
                        setState(17, dir, dir);
                    } else if (pick == 4) {
                        setState(14, dir, dir);
                        spawnEffectAt(5, 3, this);
                        Scene.flashing = true;
                        priority = 1;
                    }
                } else {
                    if ((pick = GfxUtil.randomBounded(4)) <= 1) {
                        setState(3, dir, dir);
                    } else if (pick == 2) {
                        setState(2, dir, dir);
                    } else if (pick == 3) {
                        setState(17, dir, dir);
                        spawnEffectAt(5, 3, this);
                        Scene.flashing = true;
                        priority = 1;
                    }
                }
                break;
            case 6:
                // Type 6 picks state 4 for rolls 0 to 2 and special 19 for 3.
                if ((pick = GfxUtil.randomBounded(4)) <= 2) {
                    setState(4, dir, dir);
                } else if (pick == 3) {
                    setState(19, dir, dir);
                    spawnEffectAt(5, 3, this);
                    Scene.flashing = true;
                    priority = 1;
                }
                break;
            case 7:
                // Type 7's mode 0 and healthy mode 1 share odds: state 5 for rolls 0 to 2, special
                // 17 for 3. Below a third of maxHp in mode 1, 17 becomes an ordinary pick and 14
                // the special.
                switch (mode) {
                    case 0:
                        if ((pick = GfxUtil.randomBounded(4)) <= 2) {
                            setState(5, dir, dir);
                        } else if (pick == 3) {
                            setState(17, dir, dir);
                            spawnEffectAt(5, 3, this);
                            Scene.flashing = true;
                            priority = 1;
                        }
                        break;
                    case 1:
                        if (hp < maxHp / 3) {
                            alert = true;
                            if ((pick = GfxUtil.randomBounded(5)) <= 1) {
                                setState(5, dir, dir);
                            } else if (pick <= 3) {
                                setState(17, dir, dir);
                            } else if (pick == 4) {
                                setState(14, dir, dir);
                                spawnEffectAt(5, 3, this);
                                Scene.flashing = true;
                                priority = 1;
                            }
                        } else if ((pick = GfxUtil.randomBounded(4)) <= 2) {
                            setState(5, dir, dir);
                        } else if (pick == 3) {
                            setState(17, dir, dir);
                            spawnEffectAt(5, 3, this);
                            Scene.flashing = true;
                            priority = 1;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 9:
            case 10:
            case 37:
            case 38:
            case 39:
            case 40:
                // Timed and untimed foot soldiers share even odds between states 3 and 4; setState
                // gives them different shapes.
                if (timed) {
                    if ((pick = GfxUtil.randomBounded(2)) == 0) {
                        setState(3, dir, dir);
                    } else {
                        setState(4, dir, dir);
                    }
                } else if ((pick = GfxUtil.randomBounded(2)) == 0) {
                    setState(3, dir, dir);
                } else {
                    setState(4, dir, dir);
                }
                break;
            case 11:
            case 41:
            case 42:
                // Timed 11/41/42 units pick state 3 or 4 at even odds and add effect 8/12 to state
                // 4; untimed ones always use state 3.
                if (timed) {
                    if ((pick = GfxUtil.randomBounded(2)) == 0) {
                        setState(3, dir, dir);
                    } else {
                        setState(4, dir, dir);
                        spawnEffectAt(8, 12, this);
                    }
                } else {
                    setState(3, dir, dir);
                }
                break;
            case 14:
            case 56:
            case 57:
                if ((pick = GfxUtil.randomBounded(2)) == 0) {
                    setState(17, dir, dir);
                } else if (pick == 1) {
                    setState(4, dir, dir);
                }
                break;
            case 19:
                // Type 19 picks state 3 for rolls 0 to 2 and special 18 for 3.
                if ((pick = GfxUtil.randomBounded(4)) <= 2) {
                    setState(3, dir, dir);
                } else if (pick == 3) {
                    setState(18, dir, dir);
                    spawnEffectAt(5, 3, this);
                    Scene.flashing = true;
                    priority = 1;
                }
                break;
            case 35:
                // Type 35 splits evenly between state 4 and special 7.
                if ((pick = GfxUtil.randomBounded(2)) == 0) {
                    setState(4, dir, dir);
                } else if (pick == 1) {
                    setState(7, dir, dir);
                    spawnEffectAt(5, 3, this);
                    Scene.flashing = true;
                    priority = 1;
                }
                break;
            case 36:
                if ((pick = GfxUtil.randomBounded(4)) <= 2) {
                    setState(6, dir, dir);
                } else if (pick == 3) {
                    setState(19, dir, dir);
                    spawnEffectAt(5, 3, this);
                    Scene.flashing = true;
                    priority = 1;
                }
                break;
            case 50:
                switch (mode) {
                    case 0:
                        // Type 50 in mode 0, and in mode 1 at half health or more, gives state 3,
                        // 4 or 7 (7 twice as often) and special 17 for roll 4. Below half health
                        // in mode 1, the special becomes 14 and alert latches.
                        if ((pick = GfxUtil.randomBounded(5)) == 0) {
                            setState(3, dir, dir);
                        } else if (pick == 1) {
                            setState(4, dir, dir);
                        } else if (pick == 2 || pick == 3) {
                            setState(7, dir, dir);
                        } else if (pick == 4) {
                            setState(17, dir, dir);
                            spawnEffectAt(5, 3, this);
                            Scene.flashing = true;
                            priority = 1;
                        }
                        break;
                    case 1:
                        if (hp < maxHp / 2) {
                            alert = true;
                            if ((pick = GfxUtil.randomBounded(5)) == 0) {
                                setState(3, dir, dir);
                            } else if (pick == 1) {
                                setState(4, dir, dir);
                            } else if (pick == 2 || pick == 3) {
                                setState(7, dir, dir);
                            } else if (pick == 4) {
                                setState(14, dir, dir);
                                spawnEffectAt(5, 3, this);
                                Scene.flashing = true;
                                priority = 1;
                            }
                        } else if ((pick = GfxUtil.randomBounded(5)) == 0) {
                            setState(3, dir, dir);
                        } else if (pick == 1) {
                            setState(4, dir, dir);
                        } else if (pick == 2 || pick == 3) {
                            setState(7, dir, dir);
                        } else if (pick == 4) {
                            setState(17, dir, dir);
                            spawnEffectAt(5, 3, this);
                            Scene.flashing = true;
                            priority = 1;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 52:
            case 53:
            case 54:
                if (timed) {
                    GfxUtil.randomBounded(2);
                    setState(3, dir, dir);
                } else if ((pick = GfxUtil.randomBounded(2)) == 0) {
                    setState(3, dir, dir);
                } else {
                    setState(4, dir, dir);
                }
                break;
            case 58:
                // Type 58 picks state 7 for rolls 0 to 2 and special 19 for 3.
                if ((pick = GfxUtil.randomBounded(4)) <= 2) {
                    setState(7, dir, dir);
                } else if (pick == 3) {
                    setState(19, dir, dir);
                    spawnEffectAt(5, 3, this);
                    Scene.flashing = true;
                    priority = 1;
                }
                break;
            case 61:
                // Type 61 gives state 4, special 7 or state 17 at one in three each.
                if ((pick = GfxUtil.randomBounded(3)) == 0) {
                    setState(4, dir, dir);
                } else if (pick == 1) {
                    setState(7, dir, dir);
                    spawnEffectAt(5, 3, this);
                    Scene.flashing = true;
                    priority = 1;
                } else if (pick == 2) {
                    setState(17, dir, dir);
                }
                break;
            case 62:
                // Type 62 modes 0 and 1 use a roll of four with special 7 on a 3. Mode 2 at half
                // health or more makes 7 the special at one in three. Below half, alert latches
                // and the special becomes 14.
                switch (mode) {
                    case 0:
                        if ((pick = GfxUtil.randomBounded(4)) <= 1) {
                            setState(3, dir, dir);
                        } else if (pick == 2) {
                            setState(4, dir, dir);
                        } else if (pick == 3) {
                            setState(7, dir, dir);
                            spawnEffectAt(5, 3, this);
                            Scene.flashing = true;
                            priority = 1;
                        }
                        break;
                    case 1:
                        if ((pick = GfxUtil.randomBounded(4)) <= 1) {
                            setState(4, dir, dir);
                        } else if (pick == 2) {
                            setState(17, dir, dir);
                        } else if (pick == 3) {
                            setState(7, dir, dir);
                            spawnEffectAt(5, 3, this);
                            Scene.flashing = true;
                            priority = 1;
                        }
                        break;
                    case 2:
                        if (hp < maxHp / 2) {
                            alert = true;
                            if ((pick = GfxUtil.randomBounded(5)) <= 1) {
                                setState(7, dir, dir);
                            } else if (pick <= 3) {
                                setState(17, dir, dir);
                            } else if (pick == 4) {
                                setState(14, dir, dir);
                                spawnEffectAt(5, 3, this);
                                Scene.flashing = true;
                                priority = 1;
                            }
                        } else if ((pick = GfxUtil.randomBounded(3)) == 0) {
                            setState(7, dir, dir);
                            spawnEffectAt(5, 3, this);
                            Scene.flashing = true;
                            priority = 1;
                        } else if (pick >= 1) {
                            setState(17, dir, dir);
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                // Unlisted types pick state 3 or 4 at even odds; setState maps those states to
                // shapes only for the types it lists.
                if ((pick = GfxUtil.randomBounded(2)) == 0) {
                    setState(3, dir, dir);
                } else {
                    setState(4, dir, dir);
                }
                break;
        }
        accelX = 0;
        accelY = 0;
    }

    /**
     * Drop pick for a defeated, scene-placed unit. A roll of randomBounded(100) is compared with
     * the stage's three weights from layoutTable columns 1, 3 and 5, added up band by band. The
     * first band uses column 2 as its parameter, with spawn type 2 below 400 and 9 otherwise. The
     * second and third bands walk the unit and item tables for the tiers in columns 4 and 6.
     */
    private void pickActionFromTable() {
        int roll = GfxUtil.randomBounded(100);
        int stageId = Scene.stage;
        int pick = -1;
        int spawnType = 0;
        int spawnParam = 0;
        // stageId indexes layoutTable directly, so every stage number needs a row there.
        int firstWeight = Scene.layoutTable[stageId][1];
        int secondWeight = Scene.layoutTable[stageId][3];
        int thirdWeight = Scene.layoutTable[stageId][5];
        // Bands are inclusive. Example: weights 30, 40 and 20 send roll 30 to the first band, 31
        // to 70 to the second, 71 to 90 to the third, and higher rolls past all three, leaving
        // pick -1 with type and parameter 0. A zero first weight still catches roll 0.
        if (roll <= firstWeight) {
            pick = 0;
            spawnParam = Scene.layoutTable[stageId][2];
            if (Scene.layoutTable[stageId][2] < 400) {
                spawnType = 2;
            } else {
                spawnType = 9;
            }
        } else if (roll <= firstWeight + secondWeight) {
            int tier = Scene.layoutTable[stageId][4];
            pick = 1;
            // rem is the roll's position inside the band. The counts of this tier's entries are
            // summed in table order until the sum reaches rem. Example: counts 10 and 15 with rem
            // 20 pick the second entry, since the sums are 10 then 25. If no entry matches, found
            // is -1.
            int rem = roll - firstWeight;
            int sum = 0;
            int idx = 0;
            int found;
            // weighted pick among the unit types of this tier
            while (true) {
                if (idx >= Scene.unitTypes.length) {
                    found = -1;
                    break;
                }
                if (Scene.unitTypes[idx].grade == tier && (sum += Scene.unitTypes[idx].count) >= rem) {
                    found = Scene.unitTypes[idx].level;
                    break;
                }
                idx++;
            }
            spawnParam = found;
            if (found != -1) {
                spawnType = Scene.unitTypes[spawnParam].mode;
            }
        } else if (roll <= firstWeight + secondWeight + thirdWeight) {
            int tier = Scene.layoutTable[stageId][6];
            pick = 2;
            // The third band walks itemTypes the same way, weighting each entry of the tier by its
            // price.
            int rem = roll - firstWeight - secondWeight;
            int idx = 0;
            int found;
            // As for the tools above, the price is the weight, summed over this tier's entries.
            int sum = 0;
            while (true) {
                if (idx >= Scene.itemTypes.length) {
                    found = -1;
                    break;
                }
                if (Scene.itemTypes[idx].tier == tier && (sum += Scene.itemTypes[idx].price) >= rem) {
                    found = Scene.itemTypes[idx].kind;
                    break;
                }
                idx++;
            }
            spawnParam = found;
            if (found != -1) {
                spawnType = Scene.itemTypes[spawnParam].range;
            }
        }
        // A -1 from a table walk or from column 2 skips the spawn. Any other value, including the
        // 0 left when no band matched, calls spawnProjectile with the band index in pick.
        if (spawnParam != -1) {
            spawnProjectile(pick, spawnType, spawnParam);
        }
    }

    /**
     * Rushes need delay to have run down to 0 or below; onTick lowers it by one per call.
     */
    private boolean canRush() {
        return delay <= 0;
    }

    /**
     * Horizontal-only reach by type group: 180 px for the heavy group, 140 px for 11/41/42, 160 px
     * for 14/56/57, and 105 px for the foot types and any other type. Vertical distance is left to
     * the lane rules.
     */
    private boolean isInRange() {
        int limit = 0;
        int maxDist;
        switch (type) {
            case 5:
            case 6:
            case 7:
            case 19:
            case 35:
            case 36:
            case 50:
            case 58:
            case 59:
            case 61:
            case 62:
                maxDist = 184320;
                break;
            case 9:
            case 10:
            case 37:
            case 38:
            case 39:
            case 40:
            case 52:
            case 53:
            case 54:
                maxDist = 107520;
                break;
            case 11:
            case 41:
            case 42:
                maxDist = 143360;
                break;
            case 14:
            case 56:
            case 57:
                maxDist = 163840;
                break;
            default:
                maxDist = 107520;
                break;
        }
        int dist;
        if ((dist = Math.abs(Sprite.player.posX - posX)) <= maxDist) {
            return true;
        }
        return false;
    }
}
