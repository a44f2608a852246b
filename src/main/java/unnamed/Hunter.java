/*
 * Drives one enemy actor whose behaviour depends on its type. Type 2 only swaps between shapes 0
 * and 1 as the player comes near or leaves. Type 51 runs a tick-based plan in onTick and moves
 * itself in updatePhysics. For type 51 the inherited priority field is the plan step: 0
 * approaches, 1 waits out the cooldown, and 2 to 4 play one of three attacks. The accelX and
 * accelY set by onTick, chooseAttack or knockBack become the velocity in updatePhysics. setState
 * maps states to animation shapes, canAttack limits hits to chosen attack frames, and takeDamage
 * reacts by effect code.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Hunter extends Actor {
    /**
     * Set by chooseAttack to 0 or Integer.MIN_VALUE, and passed to setState as both the facing and
     * the mirror value.
     */
    private int turnDirection;

    public Hunter(int type, Animation anim) {
        super(type, anim);
    }

    /**
     * Starts with priority -1 and cooldown 3. onTick decrements first, so the -1 hold would end on
     * the third call. For type 51, the default branch of the plan resets priority to 0 on the
     * first call anyway.
     */
    public final boolean load(byte[] data) {
        super.load(data);

        priority = -1;
        cooldown = 3;

        return true;
    }

    public final void onTick() {
        cooldown--;
        if (priority == -1 && cooldown <= 0) {
            priority = 0;
        }

        switch (type) {
            case 2: {
                if (isNearPlayer()) {
                    if (shapeIndex == 1) {
                        setShape(0);
                        return;
                    }
                } else if (shapeIndex == 0) {
                    setShape(1);
                    return;
                }
                break;
            }
            case 51: {
                switch (priority) {
                    case 0: { // move
                        if (!inRange(Sprite.player)) {
                            int destX;
                            // The target lies 0x6400 (25 whole pixels after the >> 10 used for
                            // pixel positions) from the player, on the hunter's own side, so the
                            // hunter stops short of the player. The random term, shifted by 10,
                            // adds whole-pixel vertical jitter.
                            if (player.posX < posX) {
                                destX = player.posX + 0x6400;
                            } else {
                                destX = player.posX - 0x6400;
                            }

                            moveSpeed = 0x2800;
                            // The value from approachTarget becomes the wait count used by priority 1.
                            cooldown = approachTarget(destX, player.posY + (GfxUtil.randomRemainder(5) << 10));
                            priority = 1;

                        } else {
                            chooseAttack();
                        }
                        break;
                    }
                    case 1: { // wait
                        // When the wait ends the range is checked again. If the player is out of
                        // range, the hunter stops and returns to step 0 to plan a new approach.
                        if (cooldown <= 0) {
                            if (inRange(Sprite.player)) {
                                chooseAttack();
                            } else {
                                accelY = accelX = 0;
                                setState(0, facing, mirrorBit);
                                priority = 0;
                            }
                        } else {
                            return;
                        }
                        break;
                    }
                    // Priorities 2 to 4 come from chooseAttack and hold until the attack
                    // animation ends.
                    case 2: { // attack
                        if (isAnimationEnded()) {
                            if (!inRange(Sprite.player)) {
                                setState(0, facing, mirrorBit);
                                priority = 0;
                            } else {
                                chooseAttack();
                            }
                            break;
                        } else {
                            return;
                        }
                    }
                    case 3: { // attack
                        if (isAnimationEnded()) {
                            if (!inRange(Sprite.player)) {
                                priority = 0;
                                setState(0, facing, mirrorBit);
                            } else {
                                chooseAttack();
                            }
                            break;
                        }

                        // Shape 6, reached through priority 3 and state 4, lunges during its
                        // frames 5 and 6. Facing Integer.MIN_VALUE pushes left by 0x1800 per
                        // physics update, and facing 0 pushes right. accelX keeps this value until
                        // chooseAttack or another state clears it.
                        if (frameIndex == 5 || frameIndex == 6) {
                            if (facing == Integer.MIN_VALUE) {
                                accelX = -0x1800;
                                break;
                            }
                            if (facing == 0) {
                                accelX = 0x1800;
                            }
                            break;
                        }
                        break;
                    }
                    case 4: { // attack
                        if (isAnimationEnded()) {
                            if (!inRange(Sprite.player)) {
                                priority = 0;
                                setState(0, facing, mirrorBit);
                            } else {
                                chooseAttack();
                            }
                            break;
                        } else {
                            return;
                        }
                    }
                    // Any other value, including the initial -1, is forced back to 0.
                    default: {
                        priority = 0;
                        return;
                    }
                }
                break;
            }
        }
    }

    /**
     * Only type 51 moves here; other types just advance their animation. Gravity accelStepY is
     * added while airborne, and then the accelerations become this update's velocity.
     */
    public final void updatePhysics() {
        if (!getReady()) {
            return;
        }

        advanceFrame();

        if (type == 51) {

            if (airborne) {
                accelY += accelStepY;
            }

            velX = accelX;
            velY = accelY;

            // check collision
            if (!airborne) {
                // On the ground, vertical motion is tested against ceiling and floor, and
                // horizontal motion against the push tests. In the air only the walls are tested,
                // and the right wall only when the left wall does not stop the hunter.
                if (velY != 0) {
                    stopAtCeiling();

                    stopAtFloor();
                } else {
                    pushLeft();
                    pushRight();
                }
            } else if (!stopAtLeftWall()) {
                stopAtRightWall();
            }

            // check direction
            if (priority != 2 && priority != 3 && priority != 4) {
                if (velY != 0) { // on vertical plane
                    if (stopAtCeiling()) {
                        if (posY >= player.posY) {
                            if (posX >= player.posX) {
                                wander(2, 3, 4, Integer.MIN_VALUE);
                            } else {
                                wander(1, 4, 4, 0);
                            }
                        } else {
                            wander(3, 1, 4, 2);
                        }
                    } else if (stopAtFloor()) {
                        if (posY <= player.posY) {
                            if (posX >= player.posX) {
                                wander(2, 3, 4, Integer.MIN_VALUE);
                            } else {
                                wander(1, 4, 4, 0);
                            }
                        } else {
                            wander(4, 2, 4, 1);
                        }
                    }
                }
                if (velX != 0) { // on horizontal plane
                    if (pushLeft()) {
                        if (posX >= player.posX) {
                            if (posY <= player.posY) {
                                wander(3, 1, 4, 2);
                            } else {
                                wander(4, 2, 4, 1);
                            }
                        } else {
                            wander(1, 4, 4, 0);
                        }
                    } else if (pushRight()) {
                        if (posX < player.posX) {
                            if (posY <= player.posY) {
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

            // update position
            posX += velX;
            posY += velY;

            // While grounded, prevPosY follows posY, so it holds the ground height when knockBack
            // lifts the hunter. Larger y is lower, since knockBack's negative accelY makes the
            // hunter rise.
            if (!airborne) {
                prevPosY = posY;
            }

            // check landing
            if (airborne && posY >= prevPosY) {
                airborne = false;
                accelStepY = accelStepX = accelY = accelX = 0;
                posY = prevPosY;
            }
        }
    }

    /**
     * Scans for ground-type actors that overlap the ±50 pixel box around the hunter. If the hunter
     * is right of such an actor and the player is further right, it takes direction 0 and attacks;
     * the left case mirrors this. With overlaps but no attack, the last overlapping actor decides
     * the direction: 0 if that actor lay left of the hunter, Integer.MIN_VALUE otherwise. With no
     * overlap, turnDirection keeps its old value.
     */
    private void chooseAttack() {
        boolean groundOverlaps = false, leftOfGround = true;
        // set when the player is beyond this hunter as seen from an overlapping ground actor
        boolean attack = false;
        for (int i = 0; i < Scene.actors.length; i++) {
            Sprite actor;
            if ((actor = Scene.actors[i]) != null && actor.isGroundType() && actor.overlapsBox((posX >> 10) - 50, (posY >> 10) - 50, (posX >> 10) + 50, (posY >> 10) + 50)) {
                if (posX > actor.posX) { // to_the_right
                    if (posX < player.posX) {
                        turnDirection = 0;
                        attack = true;
                        break;
                    } else {
                        leftOfGround = false;
                    }
                } else { // to_the_left
                    if (posX > player.posX) {
                        turnDirection = Integer.MIN_VALUE;
                        attack = true;
                        break;
                    } else {
                        leftOfGround = true;
                    }
                }
                groundOverlaps = true;
            }
        }

        if (!attack && groundOverlaps) {
            turnDirection = leftOfGround ? Integer.MIN_VALUE : 0;
        }

        if (attack) {
            priority = 2;
            accelY = accelX = 0;

            int rand;
            // Weighted pick on randomBounded(10). Below 7 gives state 3 with shape 5, 7 or 8 gives
            // state 4 with shape 6, and anything higher gives state 6 with shape 7 plus
            // startAttack(7).
            if ((rand = GfxUtil.randomBounded(10)) < 7) {
                priority = 2;
                setState(3, turnDirection, turnDirection);
            } else if (rand < 9) {
                priority = 3;
                setState(4, turnDirection, turnDirection);
            } else {
                priority = 4;
                setState(6, turnDirection, turnDirection);
                startAttack(7);
            }
        } else {
            priority = 0;
            if (state != 0) {
                setState(0, facing, mirrorBit);
            }
            accelY = accelX = 0;
        }
    }

    private boolean inRange(Player2 target) {
        // Same ±50 px box around the hunter's pixel position as chooseAttack uses.
        return target.overlapsBox((posX >> 10) - 50, (posY >> 10) - 50, (posX >> 10) + 50, (posY >> 10) + 50);
    }

    /**
     * Stores the three fields, then sets the shape for the listed states only; other states keep
     * their shape. The top four bits of flip, which include the bits 31 and 30 that
     * Animation.drawPose treats as flips, are ORed onto the shape number. Shapes 5, 6 and 7 are
     * the ones canAttack gates by frame.
     */
    public final void setState(int newState, int direction, int flip) {
        state = newState;
        facing = direction;
        mirrorBit = flip;

        switch (state) {
            case 0: {
                accelY = accelX = 0;
                setShape(0 | flip & 0xf0000000);
                return;
            }
            case 1: {
                setShape(1 | flip & 0xf0000000);
                return;
            }
            case 3: {
                setShape(5 | flip & 0xf0000000);
                return;
            }
            case 4: {
                setShape(6 | flip & 0xf0000000);
                return;
            }
            case 6: {
                setShape(7 | flip & 0xf0000000);
                return;
            }
            case 10:
            case 12: {
                setShape(2 | flip & 0xf0000000);
                return;
            }
            case 11: {
                setShape(0 | flip & 0xf0000000);
                return;
            }
            case 13: {
                setShape(8 | flip & 0xf0000000);
                return;
            }
        }
    }

    public final void draw(Graphics g, int x, int y) {
        super.draw(g, x, y);

        int dx = (posX >> 10) - x;
        int dy = (posY >> 10) - y;

        // Near the player, pose 0 of animation 30 is drawn at the hunter, raised by getJumpPower
        // and looped by frameCounter modulo the pose length. Animation 30 must already be loaded,
        // since getAnimation does not load it.
        if (isNearPlayer()) {
            Animation anim = Animation.getAnimation(30);
            anim.drawPose(g, dx, dy - getJumpPower(), 0, GameScreen.frameCounter % anim.getPoseLength(0), 0);
        }
    }

    public final boolean canAttack(Sprite other) {
        // Fails for an empty attack box, an empty target hit box, or ground heights more than
        // 0x5000 (20 pixels) apart.
        if (attackLeft == attackRight || attackTop == attackBottom || other.hitLeft == other.hitRight || other.hitTop == other.hitBottom || Math.abs(prevPosY - other.prevPosY) > 0x5000) {
            return false;
        }

        // Each attack shape hits only on set frames: shape 5 on frame 4, shape 6 on frame 6, and
        // shape 7 on frames 1 and 7. Other shapes have no frame limit.
        switch (shapeIndex) {
            case 5: {
                if (frameIndex != 4) {
                    return false;
                }
                break;
            }
            case 6: {
                if (frameIndex != 6) {
                    return false;
                }
                break;

            }
            case 7: {
                if (frameIndex != 1 && frameIndex != 7) {
                    return false;
                }
                break;
            }
        }
        return other.overlapsRect((posX >> 10) + attackLeft, (posY >> 10) + attackTop, (posX >> 10) + attackRight, (posY >> 10) + attackBottom);
    }

    public final void takeDamage(int damage, Sprite source, int effect, int critical) {
        if (held) {
            return;
        }

        switch (effect) {
            case 1: {
                spawnEffect(1 | mirrorBit, 13, null, 29);
                return;
            }
            case 2: {
                // Effect 2 freezes a grounded hunter in state 11 and marks it held, so later hits
                // are ignored. An airborne hunter is left as it is.
                if (!airborne) {
                    setState(11, facing, mirrorBit);
                    accelY = accelX = accelStepY = accelStepX = 0;// stop moving
                    held = true;
                    airborne = false;
                    spawnEffect(2 | mirrorBit, 55, this, 27);
                    return;
                }
                break;
            }
            case 3: {
                spawnEffect(5 | mirrorBit, 13, this, 28);
                spawnEffect(0 | mirrorBit, 55, this, 26);
                knockBack();
                return;
            }
            case 4: {
                spawnEffect(1 | mirrorBit, 55, this, 26);
                // A hit from a type-24 source while not timed only staggers the hunter in state 10
                // with a cooldown of 3. A hit from any other source knocks it back.
                if (source.type == 24 && !timed) {
                    setState(10, facing, mirrorBit);
                    cooldown = 3;
                    state = 10;
                    accelY = accelX = 0;
                    return;
                }
                knockBack();
                return;
            }
            case 5: {
                spawnEffect(0 | mirrorBit, 55, this, 26);
                knockBack();
                return;
            }
            case 6: {
                knockBack();
                return;
            }
            default: {
                // Other codes stagger a grounded, unheld hunter in state 10 with a cooldown of 3,
                // and leave an airborne one alone.
                if (!airborne) {
                    if (!held) {
                        setState(10, facing, mirrorBit);
                        cooldown = 3;
                        accelY = accelX = 0;
                        return;
                    }
                    setState(11, facing, mirrorBit);
                    accelY = accelX = accelStepY = accelStepX = 0;// stop moving
                    airborne = false;
                }
                break;
            }
        }
    }

    /**
     * Pushes horizontally by 0x1000, positive when mirrorBit is set, and launches upward at
     * -0x4000 with gravity 0x1000. cooldown becomes the magnitude of twice the launch over the
     * gravity: (-0x8000) / 0x1000 = -8, so cooldown is 8.
     */
    private void knockBack() {

        setState(12, facing, mirrorBit);

        accelX = mirrorBit != 0 ? 0x1000 : -0x1000;
        accelY = -0x4000;
        accelStepY = 0x1000;
        airborne = true;

        cooldown = (accelY << 1) / accelStepY;
        if (cooldown < 0) {
            cooldown = -cooldown;
        }
    }
}
