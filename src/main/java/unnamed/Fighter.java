/*
 * Runs per-tick behaviour, movement limits and hit detection for short-lived actors that attach to
 * a target, fall to the ground, expire on timers or vanish on contact, all chosen by the integer
 * type, state and shapeIndex fields. updatePhysics pins or removes the actor by state before
 * Sprite's own update, and onTick drives shape changes, countdowns and the spawning of child
 * actors, with many state branches falling through to a final checkHits call. checkHits picks the
 * victims from the target field, and attack filters them by hitbox, vertical distance and frame
 * before computing damage and calling takeDamage. Positions are fixed point with 1024 units per
 * pixel, so >> 10 converts them to pixels.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Fighter extends Sprite
{
    /**
     * Actor this one acts for: checkHits chooses victims by comparing it with player, attack takes
     * base damage from it, several states follow its position, and spawned children copy it.
     * States 1, 2, 4, 26, 27 and 28 read it without a null check, so it must be set for them.
     */
    public Actor target = null;
    
    /**
     * Behaviour selector read by updatePhysics, onTick and attack; for type 26 onTick ignores it
     * and runs on shapeIndex, though updatePhysics and attack still use it.
     */
    public int state;
    
    /**
     * Hit effect handed to takeDamage by the states that use `effect = hitEffect`.
     */
    public int hitEffect;
    
    /**
     * Floor height in the same fixed point as posY; falling states stop or are removed once posY
     * reaches it, and some attack checks measure the victim's height against it instead of this
     * actor's.
     */
    public int groundY;
    
    public static final int[] TIMINGS = {30, 40, 50, 15};
    
    public static final int[][] TRAJECTORIES = {
                    { 0, -40, -40 },
                    { -30, -20, -20 },
                    { -50, 0, 0 },
                    { -30, 20, 20 },
                    { 0, 40, 40 },
                    { 30, 20, 60 },
                    { 50, 0, 80 },
                    { 30, -20, 100 }
            };
    
    /**
     * Two columns of four points, x at 20 or -20 and y from -60 to 60 in steps of 40.
     */
    public static final int[][] GRID_OFFSETS = {
        { 20, -60 }, { 20, -20 }, { 20, 20 }, { 20, 60 },
        {-20, -60 }, {-20, -20 }, {-20, 20 }, {-20, 60 }
    };

    /**
     * Three points: two at x 20 with y at -40 and 40, and one at x 40, y 0.
     */
    public static final int[][] TRIANGLE_OFFSETS = {
        { 20, -40 }, { 40, 0 }, { 20, 40 }
    };

    /**
     * Eight points evenly spaced around a circle of radius about 40, starting at (40, 0); 28 is 40
     * divided by the square root of two, rounded down.
     */
    public static final int[][] RADIAL_OFFSETS = {
        {  40,   0 }, {  28,  28 }, {  0,  40 }, { -28,  28 },
        { -40,   0 }, { -28, -28 }, {  0, -40 }, {  28, -28 }
    };
    
    /**
     * Set on the first tick a state-29 or state-31 actor in shape 0 is at or below groundY and
     * cleared on the second, so shape 1 only starts after two ground ticks.
     */
    private boolean toggled;
    
    public Fighter( int type, Animation graph )
    {
        super(type, graph);
    }
    
    public final void draw( Graphics g, int cameraX, int cameraY )
    {
        super.draw(g, cameraX, cameraY);
    }

    /**
     * Applies the state rules first, then the distance limit, then Sprite's own update last, so
     * any position set here is what the base update starts from.
     */
    public final void updatePhysics()
    {
        switch (state)
        {
            case 4:
            {
                // The offset is in pixels and is shifted into fixed point. A mirrored target puts
                // this sprite offset pixels to its right, which is the opposite side from states 1
                // and 2.
                int offset = getPushOffset();
                posX = target.posX + ((target.mirrorBit == Integer.MIN_VALUE) ? offset << 10 : -offset << 10);
                posY = target.posY;
                // attack compares prevPosY with the victim's for state 4 (unless type is 24), so
                // copying posY keeps that check on the target's current height.
                prevPosY = posY;
                drawLayer = 0;
                break;
            }
            case 1:
            case 2:
            {
                // 4096 is 4 pixels: with a mirrored target this sprite sits 4 pixels to its left,
                // otherwise 4 pixels to its right, at the same height. It uses draw layer 1, where
                // state 4 uses 0.
                posX = target.posX + ((target.mirrorBit == Integer.MIN_VALUE) ? -4096 : 4096);
                posY = target.posY;
                drawLayer = 1;
                break;
            }
            case 21:
            case 8:
            case 33:
            case 34:
            case 35:
            {
                // These states end on landing; posY is not clamped, so it may be past groundY on
                // the tick the actor is removed.
                if( posY >= groundY )
                {
                    removeFromScene();
                }
                break;
            }
        }
        
        // 399360 is 390 pixels; the listed states are removed once they are more than that from
        // startX or startY on either axis. Example: startX 0 and posX 400 px (409600) give
        // -409600, below -399360, so removal.
        if( startX - posX > 399360 || startX - posX < -399360 ||
            startY - posY > 399360 || startY - posY < -399360 )
        {
            switch (state)
            {
            case 8: 
            case 13: 
            case 14: 
            case 15: 
            case 18: 
            case 33: 
            case 34:
            case 35: 
            case 19: 
                removeFromScene();
                break;
            }
        }
        
        // Runs after the rules above, also for an actor removed earlier in this same call.
        super.updatePhysics();
    }

    /**
     * Type 26 runs only a two-shape loop and never reaches the state switch or the final
     * checkHits. For other types the state picks a branch; branches that return skip the final
     * checkHits, while those that break reach it unless Settings.paused is set.
     */
    public final void onTick()
    {
        switch( type )
        {
            case 26:
                switch( shapeIndex )
                {
                    case 0:
                    {
                        if( isAnimationEnded() )
                        {
                            setShape(1);
                        }
                        break;
                    }
                    case 1:
                    {
                        // Shape 1 tests hits only on frames 1 to 6 and not while paused; its
                        // animation end returns to shape 0, so the cycle repeats until something
                        // else removes the actor.
                        if( !Settings.paused && frameIndex >= 1 && frameIndex <= 6 )
                        {
                            checkHits();
                        }
                        if( isAnimationEnded() )
                        {
                            setShape(0);
                        }
                        break;
                    }
                }
                break;
            default:
            {
                switch( state )
                {
                    // These states play their animation once and are removed at its end; the
                    // return skips the hit test, so they never call checkHits.
                    case -1:
                    case 38:
                    case 1:
                    case 2:
                    case 3:
                    {
                        if( isAnimationEnded() )
                        {
                            // Pins frameIndex to the last frame before removal, a pattern most
                            // removing branches here repeat.
                            frameIndex = animLength - 1;
                            removeFromScene();
                        }
                        return;
                    }
                    case 4:
                    {
                        // Shape 3 lasts until the target's wait counter runs out. Shape 4 switches
                        // back to shape 3 whenever canAct() turns true again.
                        if( shapeIndex == 3 )
                        {
                            // A dead target ends this state at once.
                            if( target.hp <= 0 )
                            {
                                removeFromScene();
                                break;
                            }
                            // target must be a Settings instance here, or the cast throws
                            // ClassCastException.
                            if( !((Settings) target).canAct() )
                            {
                                setShape(4);
                            }
                            break;
                        }
                        if( shapeIndex == 4 && ((Settings) target).canAct() )
                        {
                            setShape(3);
                        }
                        break;
                    }
                    // Same as the one-shot states above: removed at animation end, and the return
                    // skips the hit test.
                    case 5:
                    {
                        if( isAnimationEnded() )
                        {
                            frameIndex = animLength - 1;
                            removeFromScene();
                        }
                        return;
                    }
                    case 26:
                    {
                        // Drains one hp from the target per tick while attached. It ends when
                        // isCooledDown() is true, or when the target is a ground type not in state
                        // 12; ending clears the target's effect4Active and effect5Active flags, so
                        // they last only as long as this actor.
                        cooldown--;
                        if( isCooledDown() || ( target.isGroundType() && target.state != 12 ) )
                        {
                            frameIndex = animLength - 1;
                            target.effect4Active = false;
                            target.effect5Active = false;
                            removeFromScene();
                        }
                        else
                        {
                            target.hp--;
                            posX = target.posX;
                            // Follows the target each tick, 1 pixel (1024) below its posY.
                            posY = target.posY + 1024;
                        }
                        break;
                    }
                    case 28:
                    {
                        posX = target.posX;
                        // 65536 is 64 pixels; y grows downward here (landing is posY >= groundY),
                        // so this actor rides 64 pixels above the target.
                        posY = target.posY - 65536;
                        if( isAnimationEnded() )
                        {
                            frameIndex = animLength - 1;
                            removeFromScene();
                        }
                        break;
                    }
                    case 6:
                    case 39:
                    {
                        // Shape 0 plays once, then shape 1 travels until it leaves the camera band
                        // below.
                        switch( shapeIndex )
                        {
                            case 0:
                            {
                                if( isAnimationEnded() )
                                { 
                                    setShape(1);
                                }
                                break; 
                            }
                            case 1:
                            {
                                // Keeps the actor while its pixel x relative to cameraX lies
                                // strictly between -20 and 260. Example: cameraX 100 px and posX
                                // 370 px give dx 270; 270 - 20 = 250 is not below 240, so it is
                                // removed.
                                int camX = world.getCanvas().cameraX >> 10;
                                int dx = ( posX >> 10 ) - camX;
                                if( ( dx + 20 > 0 && dx - 20 < 240 ) == false )
                                {
                                    removeFromScene();
                                    frameIndex = animLength - 1;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 25:
                    case 24:
                    case 23:
                    case 22:
                    case 21: 
                    case 20: 
                    case 19:
                    case 18:
                    case 17:
                    case 16:
                    case 15: 
                    case 14: 
                    case 13: 
                    case 12: 
                    case 7:
                    case 37:
                    case 36:
                    {
                        // Plain lifetime counter: removed once cooldown reaches zero or below, and
                        // it still reaches the final hit test on every tick, including the one it
                        // is removed on.
                        cooldown--;
                        if( cooldown <= 0 )
                        {
                            removeFromScene();
                        }
                        break;
                    }
                    case 8:
                    case 34:
                    {
                        // Shapes 10 and 12 are waiting shapes that vanish when isCooledDown()
                        // turns true; attack switches a waiting shape to the next one on contact
                        // (12 to 13 for state 8, 10 to 11 for state 34), and those are removed at
                        // their animation end.
                        switch( shapeIndex )
                        {
                            case 10:
                            {
                                cooldown--;
                                if( isCooledDown() )
                                {
                                    removeFromScene();
                                }
                                break;
                            }
                            case 11:
                            {
                                if( isAnimationEnded() )
                                {
                                    frameIndex = animLength - 1;
                                    removeFromScene();
                                }
                                break;
                            }
                            case 12:
                            {
                                cooldown--;
                                if( isCooledDown() )
                                {
                                    removeFromScene();
                                }
                                break;
                            }
                            case 13:
                            {
                                if( isAnimationEnded() )
                                {
                                    frameIndex = animLength - 1;
                                    removeFromScene();
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 11: 
                    case 10: 
                    case 9: 
                    {
                        // Shape 4 falls until groundY, then stops vertical acceleration and turns
                        // into shape 5, which tests hits on every unpaused tick until its
                        // animation ends. The return skips the final checkHits, so shape 4 never
                        // hits.
                        switch( shapeIndex )
                        {
                            case 4:
                            {
                                if( posY >= groundY )
                                {
                                    accelY = 0;
                                    setShape(5);
                                }
                                break;
                            }
                            case 5:
                            {
                                if( !Settings.paused )
                                {
                                    checkHits();
                                }
                                if( isAnimationEnded() )
                                {
                                    removeFromScene();
                                    frameIndex = animLength - 1;
                                }
                                break;
                            }
                        }
                        return;
                    }
                    // Unlike states 8 and 34, an expired waiting shape here moves on to its next
                    // shape (10 to 11, 12 to 13) instead of vanishing, so it goes off even without
                    // contact.
                    case 33:
                    {
                        switch( shapeIndex )
                        {
                            case 10:
                            {
                                cooldown--;
                                if( isCooledDown() )
                                {
                                    setShape(11);
                                }
                                break;
                            }
                            case 11:
                            {
                                if( isAnimationEnded() )
                                {
                                    frameIndex = animLength - 1;
                                    removeFromScene();
                                }
                                break;
                            }
                            case 12:
                            {
                                cooldown--;
                                if( isCooledDown() )
                                {
                                    setShape(13);
                                }
                                break;
                            }
                            case 13:
                            {
                                if( isAnimationEnded() )
                                {
                                    frameIndex = animLength - 1;
                                    removeFromScene();
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 27:
                    {
                        // cooldown counts down in every shape of this state, not only shape 2.
                        cooldown--;
                        switch( shapeIndex )
                        {
                            case 2:
                            {
                                // While the target is a player type and the player is charging,
                                // the counter is forced to zero each tick.
                                if( target.isPlayerType() && player.charging )
                                {
                                    cooldown = 0;
                                }
                                if( cooldown > 0 || target.hp > 0 )
                                {
                                }
                                else
                                {
                                    // Shape 3 takes the target's mirror bit, and target.held is
                                    // cleared at the same moment.
                                    setShape( target.mirrorBit | 3 );
                                    
                                    target.held = false;
                                }
                                break;
                            }
                            case 3:
                            {
                                if( isAnimationEnded() )
                                {
                                    frameIndex = animLength - 1;
                                    removeFromScene();
                                }
                                break;
                            }
                        }
                        // The return skips the final checkHits, so this state never tests hits.
                        return;
                    }
                    case 29:
                    case 31:
                    {
                        switch( shapeIndex )
                        {
                            case 0:
                            {
                                // On landing the actor is snapped to groundY and stopped; shape 1
                                // and Scene.setShake(3, 2) follow only on the second ground tick,
                                // as tracked by toggled.
                                if( posY >= groundY )
                                {
                                    posY = groundY;
                                    accelY = 0;
                                    accelX = 0;
                                    if( toggled )
                                    {
                                        setShape(1);
                                        Scene.setShake(3, 2);
                                        toggled = false;
                                    }
                                    else
                                    {
                                        toggled = true;
                                    }
                                }
                                break;
                            }
                            case 1:
                            {
                                // Because this state returns instead of breaking, shape 1 is the
                                // only place states 29 and 31 test hits, and attack further limits
                                // state 29 to frame 1.
                                if( !Settings.paused )
                                {
                                    checkHits();
                                }
                                if( isAnimationEnded() )
                                {
                                    removeFromScene();
                                    frameIndex = animLength - 1;
                                }
                                break;
                            }
                            case 4:
                            {
                                if( isAnimationEnded() )
                                {
                                    removeFromScene();
                                    frameIndex = animLength - 1;
                                }
                                break;
                            }
                            case 2:
                            {
                                // Here cooldown counts ticks up from zero. Tick 1 fires the near
                                // shot if level is above 1, and tick 3 fires the far shot if level
                                // is above 2.
                                if( cooldown != 0 )
                                {
                                    if( cooldown == 1 )
                                    {
                                        if( level > 1 )
                                        {
                                            spawnShot(0);
                                        }                                        
                                    }
                                    else if( cooldown == 2 )
                                    {
                                    }
                                    else if( cooldown == 3 )
                                    {
                                        if( level > 2 )
                                        {
                                            spawnShot(1);
                                        }
                                    }
                                }
                                // Incremented after the checks, so the first tick in shape 2 sees
                                // 0 and fires nothing.
                                cooldown++;
                                // At the animation end shape 3 takes over, keeping the mirror bit,
                                // with cooldown reset to 20; shape 3 then lasts 20 ticks (20 down
                                // to 0) before shape 4, which is removed at its own animation end.
                                if( isAnimationEnded() )
                                {
                                    if( mirrorBit == Integer.MIN_VALUE )
                                    {
                                        setShape( Integer.MIN_VALUE | 3 );
                                    }
                                    else
                                    {
                                        setShape( 3 );
                                    }
                                    cooldown = 20;
                                }
                                break;
                            }
                            case 3:
                            {
                                cooldown--;
                                if( cooldown <= 0 )
                                {
                                    if( mirrorBit == Integer.MIN_VALUE )
                                    {
                                        setShape( Integer.MIN_VALUE | 4 );
                                    }
                                    else
                                    {
                                        setShape( 4 );
                                    }
                                }
                                break;
                            }
                            case 5:
                            {
                                // Counts up from zero. spawnBurst(0) creates nothing, so tick 0
                                // spawns no actor. Ticks 1 to 4 each spawn one actor if level
                                // passes the threshold shown.
                                if( cooldown == 0 )
                                {
                                    if( level > 1 )
                                    {                                        
                                        spawnBurst(0);
                                    }
                                }
                                else if( cooldown == 1 )
                                {
                                    if( level > 2 )
                                    {
                                        spawnBurst(1);
                                    }
                                }
                                else if( cooldown == 2 )
                                {
                                    if( level > 1 )
                                    {
                                        spawnBurst(1);
                                    }
                                }
                                else if( cooldown == 3 )                                
                                {
                                    if( level > 2 )
                                    {
                                        spawnBurst(1);
                                    }
                                }
                                else if( cooldown == 4 )
                                {
                                    if( level > 1 )
                                    {
                                        spawnBurst(1);
                                    }
                                }
                                if( isAnimationEnded() )
                                {
                                    removeFromScene();
                                    frameIndex = animLength - 1;
                                }
                                // Counted after the checks and the removal test, so it also
                                // increments on the tick the actor is removed.
                                cooldown++;
                                break;
                            }                            
                        }
                        return;
                    }
                    // Unlike 29 and 31 this branch breaks, so the final checkHits runs every tick;
                    // attack only lets state 30 hit once frameIndex is past 9.
                    case 30:
                    {
                        switch( shapeIndex )
                        {
                            case 2:
                            {
                                // Same spawn schedule as shape 2 of states 29 and 31, but at the
                                // animation end it goes straight to shape 4 with its mirror bit
                                // and leaves cooldown unchanged.
                                if( cooldown != 0 )
                                {
                                    if( cooldown == 1 )
                                    {
                                        if( level > 1 )
                                        {
                                            spawnShot(0);
                                        }                                        
                                    }
                                    else if( cooldown == 2 )
                                    {
                                    }
                                    else if( cooldown == 3 )
                                    {
                                        if( level > 2 )
                                        {
                                            spawnShot(1);
                                        }
                                    }
                                }
                                if( isAnimationEnded() )
                                {
                                    setShape( 4 | mirrorBit );
                                    break;
                                }
                                cooldown++;
                                break;
                            }
                            case 4:
                            {
                                if( isAnimationEnded() )
                                {
                                    removeFromScene();
                                    frameIndex = animLength - 1;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 32:
                    {
                        // Counter values 0 to 5 each spawn a wave of up to three type-26 actors;
                        // the counter rises by one per tick, so the six waves land on six
                        // consecutive ticks unless the animation ends first.
                        if( cooldown == 0 )
                        {
                            spawnStoneWave(3);
                        }
                        else if( cooldown == 1 )
                        {
                            spawnStoneWave(3);
                        }
                        else if( cooldown == 2 )
                        {
                            spawnStoneWave(3);
                        }
                        else if( cooldown == 3 )
                        {
                            spawnStoneWave(3);
                        }
                        else if( cooldown == 4 )
                        {
                            spawnStoneWave(3);
                        }
                        else if( cooldown == 5 )
                        {
                            spawnStoneWave(3);
                        }
                        if( isAnimationEnded() )
                        {
                            removeFromScene();
                            frameIndex = animLength - 1;
                        }
                        cooldown++;
                        break;
                    }
                    case 35:
                    {
                        // Same shape flow as state 33: an expired waiting shape moves on to its
                        // next shape rather than vanishing.
                        switch( shapeIndex )
                        {
                            case 10:
                            {
                                cooldown--;
                                if( isCooledDown() )
                                {
                                    setShape(11);
                                }
                                break;
                            }
                            case 11:
                            {
                                if( isAnimationEnded() )
                                {
                                    frameIndex = animLength - 1;
                                    removeFromScene();
                                }
                                break;
                            }
                            case 12:
                            {
                                cooldown--;
                                if( isCooledDown() )
                                {
                                    setShape(13);
                                }
                                break;
                            }
                            case 13:
                            {
                                if( isAnimationEnded() )
                                {
                                    frameIndex = animLength - 1;
                                    removeFromScene();
                                }
                                break;
                            }
                        }
                        break;
                    }
                }
                // Reached by every default-path branch that breaks rather than returns, and by
                // states with no case of their own.
                if( !Settings.paused )
                {
                    checkHits();
                }
            }
        }
    }
    
    /**
     * Spawns up to three type-26 actors per call at random points relative to the camera in
     * pixels. They get state 32, cooldown 100 and this target, but as type 26 their onTick runs
     * only the shape 0 and 1 loop, so they do not spawn waves themselves.
     */
    private void spawnStoneWave( int group )
    {
        Fighter stone = null;
        GameCanvas canvas = world.getCanvas();
        
        int camX = canvas.cameraX >> 10;
        int camY = canvas.cameraY >> 10;
        
        for( int n = 0; n < 3; n++ )
        {
            stone = (Fighter) layer.spawnActor(26, -1);
            // spawnActor may return null; that stone is then skipped and the loop goes on.
            if( stone != null )
            {
                // Example: cameraX and cameraY at 0 px with rolls 3 and 2 give x 72 and y 170 + 36
                // = 206.
                int stoneX = camX + GfxUtil.randomBounded(10) * 24;
                int stoneY = camY + 170 + GfxUtil.randomBounded(8) * 18;
                stone.place(0, stoneX, stoneY);
                
                stone.accelY = 0;
                stone.accelX = 0;
                stone.cooldown = 100;
                stone.state = 32;
                stone.target = target;
            }
        }
    }
    
    /**
     * Places one type-13 actor in shape 2 at this actor's height, 40 * (count + 1) pixels to the
     * right, or to the left when mirrorBit is Integer.MIN_VALUE: count 0 gives 40 and count 1
     * gives 80. It gets the same mirror bit, state 30, cooldown 100 and this target.
     */
    private void spawnShot( int count )
    {
        Fighter shot = null;
        shot = (Fighter) layer.spawnActor(13, -1);
        if( shot != null )
        {
            int rollX = GfxUtil.randomBounded(10);
            int rollY = GfxUtil.randomBounded(8);
            
            int y = posY >> 10;
            
            if( mirrorBit == Integer.MIN_VALUE )
            {
                // Example: mirrored, posX 200 px and count 1 give x 200 - 80 = 120.
                shot.place( Integer.MIN_VALUE | 2, -40 * ( count + 1 ) +( posX >> 10 ), y );  
            }
            else
            {
                shot.place( 2, 40 * ( count + 1 ) + ( posX >> 10 ), y );
            }
            shot.mirrorBit = mirrorBit;                        
            shot.accelY = 0;
            shot.accelX = 0;
            shot.cooldown = 100;
            shot.state = 30;
            shot.target = target;
        }
    }
    
    /**
     * Spawns count type-13 actors in shape 5 with state 31, cooldown 100 and this target, each at
     * this actor's height and 2 * randomBounded(10) pixels to its right; count 0 spawns nothing.
     * Unlike spawnShot the shape carries no mirror bit.
     */
    private void spawnBurst( int count )
    {
        Fighter stone = null;
            
        for( int n = 0; n < count; n++ )
        {
            stone = (Fighter) layer.spawnActor(13, -1);
            if( stone != null )
            {
                int rollX = GfxUtil.randomBounded(10);
                int rollY = GfxUtil.randomBounded(8);
                
                int x = ( posX >> 10 ) + rollX * 2;
                int y = posY >> 10;
                stone.place( 5, x, y );                        
                stone.accelY = 0;
                stone.accelX = 0;
                stone.cooldown = 100;
                stone.state = 31;
                stone.target = target;
            }
        }
    }

    /**
     * When the target is the player or a type-51 actor, every non-null actor in Scene.actors that
     * is a ground type and ready is attacked; otherwise only the player is, and not while
     * player.charging is true.
     */
    private void checkHits()
    {
        if( target == player || ( target != null && target.type == 51 ) )
        {
            for( int n = 0; n < Scene.actors.length; n++ )
            {
                if( Scene.actors[n] != null && Scene.actors[n].isGroundType() && Scene.actors[n].ready )
                {
                    // Each entry is cast to Actor, so those slots must hold Actor instances.
                    attack( (Actor) Scene.actors[n] );
                }
            }
            return;
        }
        else if( !player.charging )
        {   
            attack( player );
        }
    }

    /**
     * Only victims in a state below 10 or exactly 11 can be hit. A hit needs a non-empty attack
     * box, the victim's prevPosY within 20 pixels (20480) of a reference height, and
     * victim.overlapsRect on the box; damage, effect and bounce are then worked out and passed to
     * victim.takeDamage.
     */
    private void attack( Actor victim )
    {
        if( victim.state < 10 || victim.state == 11 )
        {
            int left = 0;
            int top = 0;
            int right = 0;
            int bottom = 0;
            
            boolean hit = false;
            int boxLeft = attackLeft;
            int boxRight = attackRight;
            
            int boxTop = attackTop;
            int boxBottom = attackBottom;
            
            // attackLeft/attackRight give the box's x span and attackTop/attackBottom its y span, relative to this
            // sprite in pixels. An empty span on either axis means no hitbox, so no hit.
            if( boxLeft != boxRight && boxTop != boxBottom )
            {
                // Example: attackLeft -10, attackRight 10 and posX 100 px give a box from 90 to
                // 110 pixels.
                left = boxLeft + (posX >> 10);
                right = boxRight + (posX >> 10);

                top = boxTop + (posY >> 10);
                bottom = boxBottom + (posY >> 10);
                
                // states 29 and 30 only hit on certain frames
                if( state == 29 )
                {
                    if( frameIndex != 1 )
                    {
                        return;
                    }
                }
                else if( state == 30 )
                {
                    if( frameIndex <= 9 )
                    {
                        return;
                    }
                }
                
                // Type 24 measures against groundY, except in state 21, which skips the height
                // test and needs only the box overlap.
                if( type == 24 )
                {
                    if( state != 21 && ( groundY - victim.prevPosY > 20480 || groundY - victim.prevPosY < -20480 ) )
                    {
                        hit = false;
                    }
                    else
                    {
                        hit = victim.overlapsRect( left, top, right, bottom );
                    }
                }
                else if( state != 8 && state != 33 && state != 37 && state != 34 && state != 35 )
                {
                    // Most states compare their own prevPosY with the victim's. Example: 100 px
                    // (102400) against 125 px (128000) differ by -25600, past -20480, so no hit.
                    if( prevPosY - victim.prevPosY > 20480 || prevPosY - victim.prevPosY < -20480 )
                    {
                        hit = false;
                    }
                    else
                    {
                        hit = victim.overlapsRect( left, top, right, bottom );
                    }
                }
                else
                {
                    // States 8, 33, 34, 35 and 37 use groundY as the reference, so they hit only
                    // victims near the floor.
                    if( groundY - victim.prevPosY > 20480 || groundY - victim.prevPosY < -20480 )
                    {
                        hit = false;
                    }
                    else
                    {
                        hit = victim.overlapsRect( left, top, right, bottom );
                    }
                }
            }
            
            if(hit)
            {
                int damage = 0;
                int effect = 0;
                int bounce = 0;
                
                // Base damage comes from the target: the player's getAttack() or the target's
                // baseAttack, minus the victim's defense. With no target it starts at zero.
                if( target != null )
                {
                    // A type-0 target takes its attack from player.getAttack(), not its own
                    // fields. Nothing clamps the result: a defense above the attack leaves a
                    // negative value that reaches takeDamage unless a later case replaces it.
                    if( target.type == 0 )
                    {
                        damage = player.getAttack() - victim.defense;
                    }
                    else
                    {
                        damage = target.baseAttack - victim.defense;
                    }
                }
                // The type switch sets or overrides damage and effect first. The state switch below
                // then scales or replaces those values, so the order of the two switches matters.
                switch( type )
                {
                case 12:
                {
                    // Type 12 sets 1 damage in shape 2 and effect 6 in shape 0; its state case
                    // below may still change both.
                    if( shapeIndex == 2 )
                    {
                        damage = 1;
                    }
                    if( shapeIndex == 0 )
                    {
                        effect = 6;
                    }
                    break;
                }
                case 26:
                {
                    // Example with Scene.mode 3: 10 + 6 = 16. A state with no case then halves it
                    // in the default branch, so the state-32 actors from spawnStoneWave deal 8.
                    damage = 10 + 2 * Scene.mode;
                    effect = 6;
                    break;
                }
                case 32:
                {
                    damage = 30;
                    effect = 7;
                    break;
                }
                }
                switch( state )
                {
                case 39:
                case 6: 
                {
                    damage /= 2;
                    effect = 6;
                    break;
                }
                case 7: 
                {
                    damage = 1;
                    break;
                }
                case 8: 
                {
                    // Contact with the waiting shape only switches it to shape 13 and returns with
                    // no damage. Shape 13 deals damage only on frame 1, at two thirds (30 becomes
                    // 20), with hitEffect, and stops this actor's acceleration; any other shape
                    // passes damage unchanged.
                    if( shapeIndex == 12 )
                    {
                        setShape(13);
                        return;
                    }
                    else if( shapeIndex == 13 )
                    {
                        if( frameIndex != 1 )
                        {
                            return;
                        }
                        damage = damage * 2 / 3;
                        effect = hitEffect;
                        accelY = 0;
                        accelX = 0;
                    }
                    break;
                }
                case 33:
                {
                    // Same switch as state 8, but the shape-13 hit keeps full damage and sets
                    // bounce to 1.
                    if( shapeIndex == 12 )
                    {
                        setShape(13);
                        return;
                    }
                    else if( shapeIndex == 13 )
                    {
                        if( frameIndex != 1 )
                        {
                            return;
                        }
                        effect = hitEffect;
                        bounce = 1;
                        accelY = 0;
                        accelX = 0;
                    }
                    break;
                }
                case 34:
                {
                    // Same as state 8, using the shape pair 10 and 11.
                    if( shapeIndex == 10 )
                    {
                        setShape(11);
                        return;
                    }
                    else if( shapeIndex == 11 )
                    {
                        if( frameIndex != 1 )
                        {
                            return;
                        }
                        damage = damage * 2 / 3;
                        effect = hitEffect;
                        accelY = 0;
                        accelX = 0;
                    }
                    break;
                }
                case 35:
                {
                    // Same as state 33, using the shape pair 10 and 11.
                    if( shapeIndex == 10 )
                    {
                        setShape(11);
                        return;
                    }
                    else if( shapeIndex == 11 )
                    {
                        if( frameIndex != 1 )
                        {
                            return;
                        }
                        effect = hitEffect;
                        bounce = 1;
                        accelY = 0;
                        accelX = 0;
                    }
                    break;
                }
                case 37:
                {
                    // Example: 30 becomes 45.
                    damage = damage * 3 / 2;
                    effect = 6;
                    break;
                }
                case 9: 
                case 10: 
                case 11: 
                {
                    // Replaces the base damage entirely: Scene.mode 2 gives 15. effect stays as
                    // the type switch left it, 0 unless type 12, 26 or 32 set it.
                    damage = 5 + Scene.mode * 5;
                    break;
                }
                case 21: 
                {
                    // mode % 10 keeps the bonus at most 45: mode 12 gives 30 + 10 = 40. The actor
                    // removes itself, but takeDamage below still runs with this as the source.
                    damage = 30 + 5 * ( Scene.mode % 10 );
                    effect = hitEffect;
                    frameIndex = animLength - 1;
                    removeFromScene();
                    break;
                }
                case 15: 
                case 19:
                case 23: 
                {
                    // These states remove themselves on their first hit; damage stays the base or
                    // type value.
                    effect = 2;
                    frameIndex = animLength - 1;
                    removeFromScene();
                    break;
                }
                case 18: 
                {
                    effect = 7;
                    frameIndex = animLength - 1;
                    removeFromScene();
                    break;
                }
                case 12: 
                {
                    // Same formula as state 21, but the actor stays in the scene and can hit again
                    // on later ticks.
                    damage = 30 + 5 * ( Scene.mode % 10 );
                    effect = 6;
                    break;
                }
                case 13: 
                {
                    effect = hitEffect;
                    frameIndex = animLength - 1;
                    removeFromScene();
                    break;
                }
                case 14: 
                {
                    effect = 4;
                    frameIndex = animLength - 1;
                    removeFromScene();
                    break;
                }
                case 29:{
                    // Doubles the player's getAttack() for any victim whose type is not 0. A
                    // type-0 victim keeps the base damage.
                    if( victim.type != 0 )
                    {
                        damage = player.getAttack() << 1;
                    }
                    effect = 7;
                    break;
                }
                case 30:
                {
                    // Half damage with effect 6, like the default; integer division drops the
                    // remainder, so 15 becomes 7.
                    damage /= 2;
                    effect = 6;
                    break;
                }
                default:
                {
                    // States not listed deal half the base damage with effect 6.
                    damage /= 2;
                    effect = 6;
                    break;
                }
                }
                
                // bounce is 1 only for the shape-13 or shape-11 hits of states 33 and 35.
                victim.takeDamage(damage, this, effect, bounce);
            }
        }
    }
}
