/*
 * Runs the player character: each tick onTick reads the key state and drives a state machine of
 * idle, walk (1), combo attacks (3 to 8), the charged special (9), a ranged shot (2) and hurt
 * states (10 to 13), while updatePhysics turns the accelerations it sets into movement and
 * collisions. Positions and speeds are fixed-point with 10 fractional bits, so 1024 units are one
 * pixel. equipWeapon derives weaponType and the attack, crit, proc and strike figures that strike,
 * takeDamage and the burst hits in onTick read back. saveState and loadState map the stats,
 * inventories and world flags onto one 3072-byte buffer. updateCombo and draw(Graphics) count and
 * show hit combos.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Fixed-point speeds follow the same scale as positions: an accelX of 8192 moves the actor 8 px
 * per physics update.
 */
public final class Player2 extends Actor {
    /**
     * Five optional parameter blocks, filled in order by addSlot.
     */
    public ParamBlock[] slots;
    /**
     * setState picks the state-2 shape from this: 1, 3 or 4 give shape 9, 5 to 7 give 21, 8 to 10
     * give 33, and any other value keeps 9.
     */
    public int powerLevel = 3;
    /**
     * Shared by every instance; resetForNewGame clears it.
     */
    public static boolean paused;
    /**
     * Charge-step tables, one per weaponType (A to E for 0 to 4), indexed by subState while
     * charging. Each value picks the state of one step. Each table's length equals the stepCount
     * onTick uses for that weapon type (11, 11, 13, 12, 11), so subState never indexes past the
     * end.
     */
    private int[] tableA = {-1, 0, 0, 1, 0, 1, 4, 4, 4, 4, 3};
    private int[] tableB = {-1, 0, 0, 1, 0, 1, 4, 4, 4, 4, 5};
    private int[] tableC = {-1, 0, 0, 1, 0, 1, 4, 4, 4, 4, 3, 3, 3};
    private int[] tableD = {-1, 0, 0, 0, 1, 0, 1, 4, 4, 4, 4, 4};
    private int[] tableE = {-1, 0, 0, 1, 1, 4, 4, 4, 5, 5, 5};
    /**
     * Static, so all instances share one cache of up to 10 burst targets; phase 0 of the burst
     * clears it and refills it.
     */
    private static Actor[] targetCache = new Actor[10];
    /**
     * Number of valid entries at the front of targetCache.
     */
    private int cacheCount;
    /**
     * Set through Sprite.player by the weapon-3 and weapon-4 procs in onTick; the burst runs over
     * the following ticks and clears it when done.
     */
    public boolean burstActive;
    /**
     * Burst phase: 0 gathers targets, 1 lands hits.
     */
    private int phase = 0;
    /**
     * Counts burst hits dealt; the burst ends when it reaches strikeCount.
     */
    private int frameCount = 0;
    /**
     * Next targetCache slot the burst hits; it wraps to 0 at cacheCount.
     */
    private int cursor = 0;
    /**
     * While true, onTick runs the charged-special steps instead of normal input handling.
     */
    public boolean charging;
    /**
     * In normal play, the step queued for when the current attack animation ends (-4 to 6, 0
     * meaning back to idle). While charging, the index of the next charge step.
     */
    private int subState;
    public int gold;
    public int threshold;
    /**
     * Counts chained state-8 steps; setState resets it when state 3 is entered.
     */
    public static int chainCount = 0;
    public boolean flip;
    public boolean levelUpPlaying;
    public boolean revivePlaying;
    /**
     * Bag capacities 10, 20 and 6 match the entry limits saveState and loadState use for each
     * inventory.
     */
    public ItemBag tools;
    public ItemBag weapons;
    public ItemBag charms;
    /**
     * baseAttack plus weaponAttack plus power, kept current by recalculateAttack.
     */
    private int attack;
    UnitDef equippedWeapon;
    /**
     * Attack family 0 to 4, set by equipWeapon; it selects the attack shapes, charge table, procs
     * and strike effects.
     */
    public int weaponType;
    public int selected;
    private int weaponAttack;
    private int critChance;
    /**
     * Taken from the weapon's getIcon value in equipWeapon.
     */
    public int weaponSpeed;
    /**
     * Percent that a 0 to 99 roll must stay below for a weapon proc.
     */
    private int procChance;
    /**
     * Bonus from the weapon's stat sum, added into attack.
     */
    private int power;
    /**
     * Set only for weapon types 1 and 4; other types leave the previous value in place.
     */
    public int projectileCount;
    public int holdFrames;
    /**
     * Burst length and cap on cached targets; set only for weapon types 3 and 4.
     */
    private int strikeCount;
    private int comboCount;
    private int freeIndex;
    private int hitIndex;
    /**
     * Ring of the last five hit stamps used by updateCombo.
     */
    private int[] hitTimes;
    /**
     * Counts down once per draw(Graphics) call; it is set to 26 on each combo hit.
     */
    private int flashTimer;
    /**
     * Tick counter advanced by onTick and zeroed when a combo chain breaks.
     */
    private int frameStamp;
    /**
     * Pop-in step (0 to 2) of the combo number, advanced by draw(Graphics).
     */
    private int flashStep;

    /**
     * Allocates the five slots, the five-entry hit ring and the three bags (10 tools, 20 weapons,
     * 6 charms).
     */
    public Player2(int id, Animation animation) {
        super(id, animation);
        this.slots = new ParamBlock[5];
        this.hitTimes = new int[5];
        this.tools = new ItemBag(10);
        this.weapons = new ItemBag(20);
        this.charms = new ItemBag(6);
    }

    public final boolean load(byte[] data) {
        return super.load(data);
    }

    /**
     * Returns the first empty slot after filling it and storing its index in it, or null when all
     * five are taken.
     */
    public final ParamBlock addSlot() {
        for (int index = 0; index < this.slots.length; index++) {
            if (this.slots[index] == null) {
                this.slots[index] = new ParamBlock();
                this.slots[index].slotIndex = index;
                return this.slots[index];
            }
        }
        return null;
    }

    /**
     * Launches the actor into the hurt arc in state 12. The horizontal direction comes from
     * Sprite.player's mirror bits, not this actor's own. With accelY -16384 and step 4096,
     * cooldown = 2 * -16384 / 4096 = -8, which the sign flip turns into 8 ticks before state 12
     * ends.
     */
    private void knockBack() {
        this.setState(12, this.facing, this.mirrorBit);
        this.accelX = Sprite.player.mirrorBit != 0 ? 4096 : -4096;
        this.accelY = -16384;
        this.accelStepY = 4096;
        this.airborne = true;
        this.cooldown = 2 * this.accelY / this.accelStepY;
        if (this.cooldown < 0) {
            this.cooldown = -this.cooldown;
        }
    }

    /**
     * Fields are written little-endian in fixed widths: level 1 byte, experience and gold 3 bytes,
     * hp and energy 2 bytes. Wider values lose their high bytes. Story flags start at 23 and must
     * end before offset 1000. The bags follow at 1000, 1080 and 1240, and the cell flags at 1288
     * must fit in the remaining 1784 bytes.
     */
    public final byte[] saveState() {
        byte[] data = new byte[3072];
        data[0] = (byte) this.level;
        for (int i = 0; i < 3; i++) {
            // Example: experience 70000 is 0x011170, stored as 0x70, 0x11, 0x01 in bytes 1 to 3.
            data[i + 1] = (byte) (this.experience >> (i << 3));
        }
        for (int i = 0; i < 3; i++) {
            data[i + 4] = (byte) (this.gold >> (i << 3));
        }
        for (int i = 0; i < 2; i++) {
            data[i + 7] = (byte) (this.hp >> (i << 3));
        }
        for (int i = 0; i < 2; i++) {
            data[i + 9] = (byte) (this.energy >> (i << 3));
        }
        // One byte, read back by loadState from data[11].
        data[11] = (byte) GameScreen.curLevel;
        for (int i = 0; i < 3; i++) {
            // Positions are stored without their 10 fractional bits. loadState reads them back
            // into Scene.startX and Scene.startY, not into posX and posY.
            data[i + 12] = (byte) (this.posX >> 10 >> (i << 3));
        }
        for (int i = 0; i < 3; i++) {
            data[i + 15] = (byte) (this.posY >> 10 >> (i << 3));
        }
        for (int i = 0; i < 3; i++) {
            // Play time keeps 24 bits, the same width as experience and gold.
            data[i + 18] = (byte) (GameData.playTime >> (i << 3));
        }
        for (int i = 0; i < 2; i++) {
            // Progress keeps 16 bits in bytes 21 and 22.
            data[i + 21] = (byte) (ResourceManager.getInstance().getProgress() >> (i << 3));
        }
        ResourceManager.getInstance();
        byte[] storyFlags = ResourceManager.slots;
        ResourceManager.getInstance();
        System.arraycopy(storyFlags, 0, data, 23, ResourceManager.slots.length);
        // inventories are stored as 8-byte entries from fixed offsets
        int offset = 1000;
        // Entries are copied until the first null or the bag limit. Unused 8-byte entries stay
        // zero, which is how loadState finds the end. For example, three tools fill 1000 to 1023
        // and byte 1024 stays 0.
        for (int index = 0; index < 10 && this.tools.getItem(index) != null; index++) {
            for (int b = 0; b < 8; b++) {
                data[offset++] = this.tools.getItem(index)[b];
            }
        }
        // Up to 20 weapons fill 1080 to 1239, ending just before the charm area.
        offset = 1080;
        for (int index = 0; index < 20 && this.weapons.getItem(index) != null; index++) {
            for (int b = 0; b < 8; b++) {
                data[offset++] = this.weapons.getItem(index)[b];
            }
        }
        // Up to 6 charms fill 1240 to 1287, ending just before the cell flags.
        offset = 1240;
        for (int index = 0; index < 6 && this.charms.getItem(index) != null; index++) {
            for (int b = 0; b < 8; b++) {
                data[offset++] = this.charms.getItem(index)[b];
            }
        }
        System.arraycopy(GameData.cellFlags, 0, data, 1288, GameData.cellFlags.length);
        // Stats are refreshed after the buffer is built; the saved bytes are not affected.
        this.loadStats();
        this.recalculateAttack(true);
        return data;
    }

    /**
     * Order matters here: level is set to 1 before loadStats so that maxHp and maxEnergy come from
     * the level-1 row, and hp and energy are filled from them afterwards. The first weapon added,
     * at index 0, is the one equipWeapon(0) equips.
     */
    public final void resetForNewGame() {
        ResourceManager.getInstance();
        ResourceManager.resetSlots();
        ResourceManager.getInstance().resetProgress();
        GameData.resetFlags();
        GameData.playTime = 0;
        this.level = 1;
        this.tools.items.removeAllElements();
        this.weapons.items.removeAllElements();
        this.charms.items.removeAllElements();
        this.loadStats();
        paused = false;
        this.hp = this.maxHp;
        this.energy = this.maxEnergy;
        this.experience = 0;
        // New games start with 200 gold.
        this.gold = 200;
        this.weapons.addNewItem(9);
        this.weapons.setSlotByte(0, 0, 11);
        this.weapons.setSlotByte(0, 1, 11);
        this.weapons.setSlotByte(0, 2, 11);
        this.weapons.addNewItem(0);
        this.equipWeapon(0);
        this.powerLevel = 3;
        this.recalculateAttack(true);
        this.setState(0, 0, 0);
    }

    /**
     * Keeps tools and charms and replaces the weapon list with a single new item, which is then
     * equipped.
     */
    public final void resetInventory() {
        this.weapons.items.removeAllElements();
        this.weapons.addNewItem(0);
        this.equipWeapon(0);
    }

    /**
     * Reads back the layout saveState writes. Each bag is read until an entry whose first byte is
     * 0, so any stored item must have a nonzero byte 0 to survive a reload.
     */
    public final void loadState(byte[] data) {
        ResourceManager.getInstance();
        ResourceManager.resetSlots();
        GameData.resetFlags();
        // One byte is enough, since addProgress stops levelling at 30.
        this.level = ResourceReader.readInt(data, 0, 1);
        this.experience = ResourceReader.readInt(data, 1, 3);
        this.gold = ResourceReader.readInt(data, 4, 3);
        // hp is restored as saved; it is not clamped to the maxHp that loadStats sets below.
        this.hp = ResourceReader.readInt(data, 7, 2);
        this.energy = ResourceReader.readInt(data, 9, 2);
        GameScreen.curLevel = data[11];
        // Saved positions are in whole pixels and go to the scene start point, not to this actor.
        Scene.startX = ResourceReader.readInt(data, 12, 3);
        Scene.startY = ResourceReader.readInt(data, 15, 3);
        GameData.playTime = ResourceReader.readInt(data, 18, 3);
        int progress = ResourceReader.readInt(data, 21, 2);
        ResourceManager.getInstance().setProgress(progress);
        ResourceManager.getInstance();
        byte[] storyFlags = ResourceManager.slots;
        ResourceManager.getInstance();
        System.arraycopy(data, 23, storyFlags, 0, ResourceManager.slots.length);
        int offset = 1000;
        // The bags are emptied first, so loading never merges with items already held.
        this.tools.items.removeAllElements();
        this.weapons.items.removeAllElements();
        this.charms.items.removeAllElements();
        for (int index = 0; index < 10 && data[offset] != 0; index++) {
            byte[] entry = new byte[8];
            System.arraycopy(data, offset, entry, 0, 8);
            offset += 8;
            this.tools.addItem(entry);
        }
        offset = 1080;
        for (int index = 0; index < 20 && data[offset] != 0; index++) {
            byte[] entry = new byte[8];
            System.arraycopy(data, offset, entry, 0, 8);
            offset += 8;
            this.weapons.addItem(entry);
            // byte 3 marks the equipped weapon
            if (entry[3] == 1) {
                // equipWeapon runs here before loadStats sets baseAttack for the saved level, so
                // the attack it computes is replaced by the recalculateAttack call at the end.
                this.equipWeapon(index);
            }
        }
        offset = 1240;
        for (int index = 0; index < 6 && data[offset] != 0; index++) {
            byte[] entry = new byte[8];
            System.arraycopy(data, offset, entry, 0, 8);
            offset += 8;
            this.charms.addItem(entry);
        }
        // Cell flags overwrite the ones cleared by GameData.resetFlags above.
        System.arraycopy(data, 1288, GameData.cellFlags, 0, GameData.cellFlags.length);
        // loadStats must come before recalculateAttack so that attack uses the loaded level's
        // baseAttack.
        this.loadStats();
        this.recalculateAttack(false);
        this.setState(0, 0, 0);
    }

    /**
     * Maps an attack state to a shape index. Below state 3 the result equals the state, since base
     * stays 3. From state 3, each weapon type has a run of six shapes for states 3 to 8: type 0
     * gives 6 to 11, type 1 gives 13 to 18, type 2 gives 20 to 25, type 3 gives 27 to 32 and type
     * 4 gives 35 to 40. For example, type 1 in state 5 gives 13 + 5 - 3 = 15. Unknown types give
     * the state itself.
     */
    public final int getAttackShape(int type, int state) {
        int base = 3;
        if (state >= 3) {
            switch (type) {
                case 0:
                    base = 6;
                    break;
                case 1:
                    base = 13;
                    break;
                case 2:
                    base = 20;
                    break;
                case 3:
                    base = 27;
                    break;
                case 4:
                    base = 35;
                    break;
                default:
                    break;
            }
        }
        return base + state - 3;
    }

    /**
     * Each tick runs the burst first and advances frameStamp, then stops unless getReady. After
     * that it handles a pending proc, then either the normal state machine and input, or the
     * charged-special steps when charging is true.
     */
    public final void onTick() {
        if (this.burstActive) {
            switch (this.phase) {
                case 0:
                    // Phase 0 runs once per burst and fills the shared static cache. It takes
                    // live, visible actors within 100 px (102400 fixed-point units) on both axes.
                    // Every entry in Scene.actors is cast to Actor here.
                    for (int index = 0; index < targetCache.length; index++) {
                        targetCache[index] = null;
                    }
                    this.cacheCount = 0;
                    for (int index = 0; index < Scene.actors.length; index++) {
                        if (Scene.actors[index] != null && Scene.actors[index].isGroundType() && !Scene.actors[index].stopped
                                && ((Actor) Scene.actors[index]).hp > 0) {
                            // strikeCount caps how many targets are cached, and targetCache holds 10. So
                            // strikeCount must stay at 10 or below.
                            if (this.cacheCount >= this.strikeCount) {
                                break;
                            }
                            Sprite actor = Scene.actors[index];
                            if (Math.abs(this.posX - actor.posX) < 102400 && Math.abs(this.posY - actor.posY) < 102400) {
                                targetCache[this.cacheCount++] = (Actor) Scene.actors[index];
                            }
                        }
                    }
                    // The next tick starts landing hits.
                    this.phase++;
                    break;
                case 1:
                    // Phase 1 lands one hit per tick for strikeCount ticks, cycling over the cached
                    // targets. With no targets, slot 0 is null and the tick passes without a hit.
                    // Each hit deals half of attack.
                    if (this.cursor >= this.cacheCount) {
                        this.cursor = 0;
                    }
                    Actor target;
                    // Dead or airborne targets are skipped too, but the tick still counts toward
                    // strikeCount.
                    if ((target = targetCache[this.cursor]) != null && target.hp > 0 && !target.airborne) {
                        target.spawnEffect(5, 13, target, 28);
                        Scene.setShake(3, 2);
                        target.takeDamage(this.attack / 2, this, 0, 2);
                    }
                    this.frameCount++;
                    this.cursor++;
                    if (this.frameCount >= this.strikeCount) {
                        this.frameCount = 0;
                        this.phase = 0;
                        this.burstActive = false;
                    }
                    break;
                default:
                    break;
            }
        }
        // frameStamp advances even when the actor is not ready, so combo timing in updateCombo is
        // measured in ticks.
        this.frameStamp++;
        if (!this.getReady()) {
            return;
        }
        // On the ground, movement stops every tick unless a key or attack step sets it again
        // below. In the air, the launch speeds are kept so the arc continues.
        if (!this.airborne) {
            this.accelX = 0;
            this.accelY = 0;
        }
        // engaged marks a landed hit that may trigger a weapon proc. One 0 to 99 roll is compared
        // with procChance. Type 1 fires attack 29 and type 3 starts the burst, both only in states
        // 4, 6, 7 or 8. Type 4 procs in any state and then picks 0, 1 or 2, so a third of its
        // procs do nothing, a third fire attack 29 and a third start the burst.
        if (this.engaged) {
            int roll = GfxUtil.randomBounded(100);
            switch (Sprite.player.weaponType) {
                case 1:
                    if (Sprite.player.state != 4 && Sprite.player.state != 7 && Sprite.player.state != 8 && Sprite.player.state != 6
                            || roll >= Sprite.player.procChance) {
                        break;
                    }
                    this.startAttack(29);
                    break;
                case 3:
                    if (Sprite.player.state != 4 && Sprite.player.state != 7 && Sprite.player.state != 8 && Sprite.player.state != 6
                            || roll >= Sprite.player.procChance) {
                        break;
                    }
                    Sprite.player.burstActive = true;
                    break;
                case 4: {
                    int choice;
                    if (roll < Sprite.player.procChance && (choice = GfxUtil.randomBounded(3)) != 0) {
                        if (choice == 1) {
                            this.startAttack(29);
                            break;
                        }
                        if (choice == 2) {
                            Sprite.player.burstActive = true;
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            this.engaged = false;
        }
        if (!this.charging) {
            // cooldown and delay tick down only outside the charged special.
            this.cooldown--;
            this.delay--;
            switch (this.state) {
                case 0:
                    // subState -1 queued while idle opens the combo with state 7 once the current
                    // animation ends.
                    if (this.isAnimationEnded() && this.subState == -1) {
                        this.subState = 0;
                        this.setState(7, this.facing, this.mirrorBit);
                    }
                    break;
                case 2:
                    // The ranged pose fires rangedAttackId when its animation ends and then
                    // returns to idle.
                    if (this.isAnimationEnded()) {
                        this.startAttack(this.rangedAttackId);
                        this.setState(0, this.facing, this.mirrorBit);
                    }
                    break;
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    // Each combo state applies its per-frame forward push, then follows the queued
                    // subState when its animation ends. -4 and -3 go to 8 and add to chainCount,
                    // -2 and 2 go to 5, -1 goes to 7, 1 and 5 go to 4, 3 and 6 go to 6, and 0 goes
                    // to idle. subState is cleared afterwards, so a step must be queued again for
                    // the combo to continue.
                    this.applyStateSpeed();
                    if (this.isAnimationEnded()) {
                        switch (this.subState) {
                            case -4:
                                chainCount++;
                                this.setState(8, this.facing, this.mirrorBit);
                                break;
                            case -3:
                                chainCount++;
                                this.setState(8, this.facing, this.mirrorBit);
                                break;
                            case -2:
                                this.setState(5, this.facing, this.mirrorBit);
                                break;
                            case -1:
                                this.setState(7, this.facing, this.mirrorBit);
                                break;
                            case 0:
                                this.setState(0, this.facing, this.mirrorBit);
                                break;
                            case 1:
                                this.setState(4, this.facing, this.mirrorBit);
                                break;
                            case 2:
                                this.setState(5, this.facing, this.mirrorBit);
                                break;
                            case 3:
                                this.setState(6, this.facing, this.mirrorBit);
                                break;
                            case 5:
                                this.setState(4, this.facing, this.mirrorBit);
                                break;
                            case 6:
                                this.setState(6, this.facing, this.mirrorBit);
                                break;
                            default:
                                this.subState = 0;
                                break;
                        }
                        this.subState = 0;
                    }
                    break;
                case 10:
                    // Stun lasts as long as cooldown; takeDamage sets it to 3.
                    if (this.cooldown <= 0) {
                        this.setState(0, this.facing, this.mirrorBit);
                    }
                    break;
                case 11:
                    // Once cooldown runs out, the held state ends with the same launch knockBack
                    // performs, into state 12.
                    if (this.cooldown <= 0 && !this.charging) {
                        this.setState(12, this.facing, this.mirrorBit);
                        this.accelX = Sprite.player.mirrorBit != 0 ? 4096 : -4096;
                        this.accelY = -16384;
                        this.accelStepY = 4096;
                        this.airborne = true;
                        this.cooldown = 2 * this.accelY / this.accelStepY;
                        if (this.cooldown < 0) {
                            this.cooldown = -this.cooldown;
                        }
                    }
                    break;
                case 12:
                    // When the arc's cooldown runs out, the actor goes to state 13 for 2 ticks
                    // with bounced set, so it hops once more.
                    if (this.cooldown <= 0) {
                        this.setState(13, this.facing, this.mirrorBit);
                        this.cooldown = 2;
                        this.accelY = 0;
                        this.accelX = 0;
                        this.bounced = true;
                    }
                    break;
                case 13:
                    if (this.cooldown <= 0) {
                        // First expiry: a smaller hop, with cooldown 2 * 6144 / 2048 = 6 ticks.
                        // Second expiry: either the purchase prompt when hp is 0 or below, or back
                        // to idle.
                        if (this.bounced) {
                            this.bounced = false;
                            this.accelY = -6144;
                            this.accelStepY = 2048;
                            this.airborne = true;
                            this.cooldown = 2 * this.accelY / this.accelStepY;
                            if (this.cooldown < 0) {
                                this.cooldown = -this.cooldown;
                            }
                            break;
                        }
                        if (this.hp <= 0) {
                            GameScreen.showPurchasePrompt();
                            break;
                        }
                        this.setState(0, this.facing, this.mirrorBit);
                    }
                    break;
                default:
                    break;
            }
            // Input is read only while hp is positive. Only one key code is handled per tick, and
            // every path below leaves onTick.
            if (this.isAlive()) {
                switch (this.world.getCanvas().getKeyState()) {
                    case 1:
                        // Keys 1, 2, 4 and 8 move by 8 px per tick along x or 4 px along y, and
                        // only from idle or walking. States 2 to 13 keep their current motion.
                        if (this.state >= 2 && this.state <= 13) {
                            break;
                        }
                        this.accelX = -8192;
                        // Already walking this way: setState is skipped so the walk animation is
                        // not restarted.
                        if (this.state == 1 && this.facing == Integer.MIN_VALUE) {
                            break;
                        }
                        this.setState(1, Integer.MIN_VALUE, Integer.MIN_VALUE);
                        return;
                    case 2:
                        if (this.state >= 2 && this.state <= 13) {
                            break;
                        }
                        this.accelX = 8192;
                        if (this.state == 1 && this.facing == 0) {
                            break;
                        }
                        this.setState(1, 0, 0);
                        return;
                    case 4:
                        if (this.state >= 2 && this.state <= 13) {
                            break;
                        }
                        this.accelY = -4096;
                        if (this.state == 1 && this.facing == 1) {
                            break;
                        }
                        this.setState(1, 1, this.mirrorBit);
                        return;
                    case 8:
                        if (this.state >= 2 && this.state <= 13) {
                            break;
                        }
                        this.accelY = 4096;
                        if (this.state == 1 && this.facing == 2) {
                            break;
                        }
                        this.setState(1, 2, this.mirrorBit);
                        return;
                    case 16:
                        // Key 16 is ignored during hurt states, the ranged pose, or while
                        // ResourceManager reports busy.
                        if (this.state >= 10 && this.state <= 13 || this.state == 2 || ResourceManager.getInstance().isBusy()) {
                            break;
                        }
                        // Inside the combo, key 16 queues the next step for when the animation
                        // ends: 3 leads to 4, 4 to 5 and 5 to 6, while 6 and 7 end at idle. From
                        // any other state it starts state 3 at once.
                        switch (this.state) {
                            case 3:
                                this.subState = 1;
                                break;
                            case 4:
                                this.subState = 2;
                                this.flip = false;
                                break;
                            case 5:
                                this.subState = 3;
                                break;
                            case 6:
                                this.subState = 0;
                                break;
                            case 7:
                                this.subState = 0;
                                break;
                            default:
                                this.setState(3, this.facing, this.mirrorBit);
                                return;
                        }
                        break;
                    case 32:
                    // These keys leave state and motion untouched for this tick.
                    case 64:
                    case 256:
                        return;
                    case 1024:
                        // Key 1024 queues the heavy branch of the combo: state 3 leads to 5, state
                        // 4 leads to 8 (or to 6 when the shape is 25) and state 5 leads to 4. Hurt
                        // states 10 to 13 ignore it.
                        if (this.state >= 10 && this.state <= 13 && this.state != 2) {
                            break;
                        }
                        switch (this.state) {
                            case 3:
                                this.subState = -2;
                                this.flip = true;
                                break;
                            case 4:
                                if (this.shapeIndex == 25) {
                                    this.subState = 6;
                                    break;
                                }
                                this.subState = -3;
                                break;
                            case 5:
                                this.subState = 5;
                                break;
                            // State 8 can chain back into itself while chainCount is at most 2.
                            // chainCount is reset on entering state 3, so at most three state-8
                            // steps follow. After that, state 7 is queued only once the animation
                            // has ended.
                            case 8:
                                if (chainCount <= 2) {
                                    this.subState = -4;
                                    break;
                                }
                                if (this.isAnimationEnded()) {
                                    this.subState = -1;
                                    break;
                                }
                                return;
                            default:
                                // From states not listed here, state 7 is queued only once the
                                // current animation has ended.
                                if (this.isAnimationEnded()) {
                                    this.subState = -1;
                                }
                                return;
                        }
                        break;
                    case 8192:
                        // The special needs a full 100 energy. Below that, label 62 is posted to
                        // the history instead.
                        if (this.energy < 100) {
                            this.world.addHistory(StringTable.labels[62], 7, 15883856, 15883856);
                            return;
                        }
                        // Charging starts at step 0 of the weapon's table on the next tick. This
                        // is blocked during the state-12 arc.
                        if (this.state != 12) {
                            this.charging = true;
                            this.subState = 0;
                            return;
                        }
                        break;
                    default:
                        // With no handled key, walking stops; the other states finish on their
                        // own.
                        if (this.state == 1) {
                            this.setState(0, this.facing, this.mirrorBit);
                        }
                        break;
                }
            }
            return;
        }
        if (this.charging) {
            // Energy drains 3 per tick from step 2 onward. Whatever is left is zeroed when the
            // sequence ends.
            if (this.subState > 1) {
                this.energy -= 3;
            }
            // stepCount matches the length of the weapon's table. Weapon types outside 0 to 4 keep
            // 0, which ends charging on the first tick.
            int stepCount = 0;
            switch (this.weaponType) {
                case 0:
                case 1:
                    stepCount = 11;
                    break;
                case 2:
                    stepCount = 13;
                    break;
                case 3:
                    stepCount = 12;
                    break;
                case 4:
                    stepCount = 11;
                    break;
                default:
                    break;
            }
            // After the last table step, charging ends and control returns to the normal state
            // machine on the next tick.
            if (this.subState >= stepCount) {
                this.energy = 0;
                this.charging = false;
                this.subState = 0;
                return;
            }
            int savedFlags = this.mirrorBit;
            this.applyStateSpeed();
            if (this.isAnimationEnded()) {
                // Table values map to steps: -1 is state 9 with shape 5, 0 is state 3, 1 is state
                // 4 with a 2 px extra push, 2 is state 5, 3 is state 6 with a 4 px push, 4 is
                // state 8 and 5 is state 7. For example, tableA runs through states 9, 3, 3, 4, 3,
                // 4, 8, 8, 8, 8, 7.
                int[] table;
                switch (this.weaponType) {
                    case 0:
                        table = this.tableA;
                        break;
                    case 1:
                        table = this.tableB;
                        break;
                    case 2:
                        table = this.tableC;
                        break;
                    case 3:
                        table = this.tableD;
                        break;
                    case 4:
                        table = this.tableE;
                        break;
                    default:
                        table = this.tableA;
                        break;
                }
                switch (table[this.subState]) {
                    case -1:
                        // Charge steps set state directly instead of calling setState. That keeps
                        // velocity, skips the chainCount reset and the state-7 shake, and keeps
                        // only the top four flag bits of the facing captured before the step.
                        this.state = 9;
                        this.setShape(5 | savedFlags & 0xf0000000);
                        this.subState++;
                        break;
                    case 0:
                        this.state = 3;
                        this.setShape(this.getAttackShape(this.weaponType, this.state) | savedFlags & 0xf0000000);
                        this.subState++;
                        break;
                    case 1:
                        // Nonzero top flag bits mean the actor faces negative x, so the push is
                        // subtracted; otherwise it is added.
                        if ((this.mirrorBit & 0xf0000000) != 0) {
                            this.accelX -= 2048;
                        } else {
                            this.accelX += 2048;
                        }
                        this.state = 4;
                        this.setShape(this.getAttackShape(this.weaponType, this.state) | savedFlags & 0xf0000000);
                        this.subState++;
                        break;
                    case 2:
                        this.state = 5;
                        this.setShape(this.getAttackShape(this.weaponType, this.state) | savedFlags & 0xf0000000);
                        this.subState++;
                        break;
                    case 3:
                        if ((this.mirrorBit & 0xf0000000) != 0) {
                            this.accelX -= 4096;
                        } else {
                            this.accelX += 4096;
                        }
                        this.state = 6;
                        this.setShape(this.getAttackShape(this.weaponType, this.state) | savedFlags & 0xf0000000);
                        this.subState++;
                        break;
                    case 4:
                        this.state = 8;
                        this.setShape(this.getAttackShape(this.weaponType, this.state) | savedFlags & 0xf0000000);
                        this.subState++;
                        break;
                    case 5:
                        this.state = 7;
                        this.setShape(this.getAttackShape(this.weaponType, this.state) | savedFlags & 0xf0000000);
                        this.subState++;
                        break;
                    default:
                        break;
                }
            }
            if (this.isAlive()) {
                // During the special, keys 1 and 2 only turn the actor around. A forward speed is
                // flipped to the new side so the attack keeps moving the way it faces.
                // Integer.MIN_VALUE sets only the top bit, which the step code reads as facing
                // negative x.
                switch (this.world.getCanvas().getKeyState()) {
                    case 1:
                        if (this.mirrorBit != Integer.MIN_VALUE) {
                            if (this.accelX > 0) {
                                this.accelX = -this.accelX;
                            }
                            this.mirrorBit = Integer.MIN_VALUE;
                            return;
                        }
                        break;
                    case 2:
                        if (this.mirrorBit != 0) {
                            if (this.accelX < 0) {
                                this.accelX = -this.accelX;
                            }
                            this.mirrorBit = 0;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Refills hp and plays shape 5 with the player's mirror bits; revivePlaying and
     * Settings.paused stay set until other code clears them.
     */
    public final void revive() {
        this.hp = this.maxHp;
        this.setShape(5 | Sprite.player.mirrorBit);
        this.revivePlaying = true;
        Settings.paused = true;
    }

    /**
     * Gravity is added before accel is copied into velocity. For example, knockBack's -16384 with
     * step 4096 moves -12, -8, -4, 0, +4, +8, +12 px on successive updates, so the seventh update
     * returns to the takeoff height and lands.
     */
    public final void updatePhysics() {
        if (!this.getReady()) {
            return;
        }
        this.advanceFrame();
        if (this.airborne) {
            this.accelY += this.accelStepY;
        }
        this.velX = this.accelX;
        this.velY = this.accelY;
        // On the ground, vertical movement checks ceiling and floor and horizontal movement checks
        // the side pushes. In the air, only walls are checked, and the right wall only when the
        // left one did not stop the move.
        if (!this.airborne) {
            if (this.velY != 0) {
                this.stopAtCeiling();
                this.stopAtFloor();
            } else {
                this.pushLeft();
                this.pushRight();
            }
        } else if (this.velX != 0 && !this.stopAtLeftWall()) {
            this.stopAtRightWall();
        }
        this.posX += this.velX;
        this.posY += this.velY;
        if (!this.airborne) {
            // prevPosY tracks the ground height while grounded and freezes at takeoff while
            // airborne, so it serves as the landing line. canAttack also compares it, so airborne
            // actors are matched at their takeoff height.
            this.prevPosY = this.posY;
        }
        // landing ends the jump
        if (this.airborne && this.posY >= this.prevPosY) {
            this.accelY = 0;
            this.accelX = 0;
            this.accelStepY = 0;
            this.accelStepX = 0;
            this.posY = this.prevPosY;
            this.airborne = false;
        }
    }

    /**
     * Adds a forward push on set frames: 16 px on frame 2 of state 6, 12 px on frame 1 of state 4,
     * and 6 px on every tick of state 8. On the ground, accelX is zeroed at the start of each
     * onTick, so these pushes do not pile up across ticks.
     */
    private void applyStateSpeed() {
        if (this.state == 6) {
            if (this.frameIndex == 2) {
                if ((this.mirrorBit & 0xf0000000) != 0) {
                    this.accelX -= 16384;
                    return;
                }
                this.accelX += 16384;
                return;
            }
        } else {
            if (this.state == 4 && this.frameIndex == 1) {
                if ((this.mirrorBit & 0xf0000000) != 0) {
                    this.accelX -= 12288;
                    return;
                }
                this.accelX += 12288;
                return;
            }
            if (this.state == 8) {
                if ((this.mirrorBit & 0xf0000000) != 0) {
                    this.accelX -= 6144;
                    return;
                }
                this.accelX += 6144;
            }
        }
    }

    /**
     * Sets the state and its shape, OR-ing in only the top four bits of flags as mirror bits. Only
     * states 0 and 9 also stop motion; the others keep the current accelerations. An unknown state
     * still stores state, facing and flags, but leaves the shape unchanged.
     */
    public final void setState(int state, int facing, int flags) {
        this.state = state;
        this.facing = facing;
        this.mirrorBit = flags;
        switch (state) {
            case 0:
                this.accelX = 0;
                this.accelY = 0;
                this.setShape(0 | flags & 0xf0000000);
                return;
            case 1:
                this.setShape(1 | flags & 0xf0000000);
                return;
            case 2: {
                int shape = 9;
                switch (this.powerLevel) {
                    case 1:
                    case 3:
                    case 4:
                        shape = 9;
                        break;
                    case 5:
                    case 6:
                    case 7:
                        shape = 21;
                        break;
                    case 8:
                    case 9:
                    case 10:
                        shape = 33;
                        break;
                    default:
                        break;
                }
                this.setShape(shape | flags & 0xf0000000);
                return;
            }
            case 3:
                // Entering state 3 starts a fresh chain, which limits the state-8 repeats in
                // onTick.
                if (chainCount > 0) {
                    chainCount = 0;
                }
                this.setShape(this.getAttackShape(this.weaponType, state) | flags & 0xf0000000);
                return;
            case 4:
                this.setShape(this.getAttackShape(this.weaponType, state) | flags & 0xf0000000);
                return;
            case 5:
                this.setShape(this.getAttackShape(this.weaponType, state) | flags & 0xf0000000);
                return;
            case 6:
                this.setShape(this.getAttackShape(this.weaponType, state) | flags & 0xf0000000);
                return;
            case 7:
                Scene.setShake(4, 2);
                this.setShape(this.getAttackShape(this.weaponType, state) | flags & 0xf0000000);
                return;
            case 8:
                this.setShape(this.getAttackShape(this.weaponType, state) | flags & 0xf0000000);
                return;
            case 9:
                this.accelX = 0;
                this.accelY = 0;
                // State 9 set through here uses shape 42; the charge steps in onTick use shape 5
                // for state 9 instead.
                this.setShape(42 | flags & 0xf0000000);
                break;
            case 10:
                this.setShape(3 | flags & 0xf0000000);
                return;
            case 11:
                this.setShape(34 | flags & 0xf0000000);
                return;
            case 12:
                this.setShape(2 | flags & 0xf0000000);
                return;
            case 13:
                this.setShape(4 | flags & 0xf0000000);
                return;
            default:
                break;
        }
    }

    /**
     * A hit needs a non-empty attack box, a non-empty target hitbox, takeoff heights within 20 px
     * (20480 units), the shape's hitting frame, and an overlap of the attack box, moved to pixel
     * coordinates, with the target. Shapes 7, 10, 14, 17 and so on are the state-4 and state-7
     * attacks, 8, 15, 22, 29 and 37 are state 5, and 9, 16, 23, 30 and 38 are state 6.
     */
    public final boolean canAttack(Sprite target) {
        if (this.attackLeft != this.attackRight && this.attackTop != this.attackBottom
                && target.hitLeft != target.hitRight && target.hitTop != target.hitBottom) {
            if (this.prevPosY - target.prevPosY <= 20480 && this.prevPosY - target.prevPosY >= -20480) {
                // only the hitting frame of each attack shape counts
                switch (this.shapeIndex) {
                    case 5:
                        if (this.frameIndex != 3) {
                            return false;
                        }
                        break;
                    case 6:
                    case 13:
                    case 20:
                    case 27:
                    case 35:
                        if (!this.airborne) {
                            if (this.frameIndex != 1) {
                                return false;
                            }
                            break;
                        }
                        if (this.frameIndex != 1) {
                            return false;
                        }
                        break;
                    case 7:
                    case 10:
                    case 14:
                    case 17:
                    case 21:
                    case 24:
                    case 28:
                    case 31:
                    case 36:
                    case 39:
                        if (this.frameIndex != 1) {
                            return false;
                        }
                        break;
                    case 8:
                    case 15:
                    case 22:
                    case 29:
                    case 37:
                        if (this.frameIndex != 0) {
                            return false;
                        }
                        break;
                    case 9:
                    case 16:
                    case 23:
                    case 30:
                    case 38:
                        if (this.frameIndex != 3) {
                            return false;
                        }
                        break;
                    default:
                        if (this.frameIndex != 1) {
                            return false;
                        }
                        break;
                }
                // A target of type 0 is cast to Player2, so type 0 must only be carried by Player2
                // objects. Such a target in state 15 cannot be hit.
                if (target.type == 0 && ((Player2) target).state == 15) {
                    return false;
                }
                return target.overlapsRect((this.posX >> 10) + this.attackLeft, (this.posY >> 10) + this.attackTop,
                        (this.posX >> 10) + this.attackRight, (this.posY >> 10) + this.attackBottom);
            }
            return false;
        }
        return false;
    }

    public final boolean strike(Actor target) {
        int effect = 0;
        int critical = 0;
        int damage;
        switch (this.state) {
            case 3: {
                // Damage is (attack - defense) scaled by a random percentage. For example, with
                // attack 50 and defense 10, state 5 with a roll of 5 gives 40 * 120 / 100 = 48.
                int percent = 95 + GfxUtil.randomBounded(11);
                damage = (this.attack - target.defense) * percent / 100;
                break;
            }
            case 4: {
                int percent = 95 + GfxUtil.randomBounded(11);
                damage = (this.attack - target.defense) * percent / 100;
                break;
            }
            case 5: {
                int percent = 115 + GfxUtil.randomBounded(11);
                damage = (this.attack - target.defense) * percent / 100;
                break;
            }
            case 6: {
                int percent = 145 + GfxUtil.randomBounded(11);
                damage = (this.attack - target.defense) * percent / 100;
                break;
            }
            // State 7 doubles only attack, so 2*50-10 = 90. In state 8 the shift binds after the
            // subtraction, so (50-10)*2 = 80.
            case 7:
                damage = (this.attack << 1) - target.defense;
                break;
            case 8:
                damage = this.attack - target.defense << 1;
                break;
            default:
                damage = this.attack - target.defense;
                break;
        }
        int roll;
        // Crit doubles the state-scaled damage, for example 48 becomes 96. The same roll is reused
        // for the proc checks below, so a low roll can give both: with crit 10 and proc 45, a roll
        // of 5 does both.
        if ((roll = GfxUtil.randomBounded(100)) < Sprite.player.critChance) {
            critical = 1;
            damage <<= 1;
        }
        // Weapon effects: type 1 always stuns (effect 4) in states 6 to 8, and type 3 always
        // knocks back (5) in those states. Type 2 holds (2) a grounded, unheld target in states 3
        // or 6 to 8 when the roll passes. Type 4 holds on a passed roll when its extra choice
        // comes up 1.
        switch (Sprite.player.weaponType) {
            case 1:
                if (Sprite.player.state != 7 && Sprite.player.state != 8 && Sprite.player.state != 6) {
                    break;
                }
                effect = 4;
                break;
            case 2:
                if (Sprite.player.state != 7 && Sprite.player.state != 3 && Sprite.player.state != 8 && Sprite.player.state != 6
                        || roll >= Sprite.player.procChance || target.airborne || target.held) {
                    break;
                }
                effect = 2;
                break;
            case 3:
                if (Sprite.player.state != 7 && Sprite.player.state != 8 && Sprite.player.state != 6) {
                    break;
                }
                effect = 5;
                break;
            case 4: {
                int choice;
                if (roll < Sprite.player.procChance && (choice = GfxUtil.randomBounded(3)) != 0 && choice == 1) {
                    effect = 2;
                }
                break;
            }
            default:
                break;
        }
        // Always reports a hit, whatever damage results.
        target.takeDamage(damage, this, effect, critical);
        return true;
    }

    public final void takeDamage(int amount, Sprite attacker, int effect, int critical) {
        int damage;
        // A negative amount happens when defense exceeds attack in strike. It still deals a small
        // chip of damage instead of healing.
        if (amount < 0) {
            damage = GfxUtil.randomBounded(2) + 1;
        } else {
            // Positive damage gets a small random bonus from GfxUtil.randomRemainder(3) on top of
            // the amount.
            damage = amount + GfxUtil.randomRemainder(3);
        }
        // Outside the special, each hit taken refunds a third of the damage as energy, capped by
        // addCharge. For example, 30 damage gives 10 energy.
        if (!this.charging) {
            this.addCharge(damage / 3);
        }
        this.hp -= damage;
        this.layer.addHitEffect(this.posX, this.posY, damage, 0, this.flagged ? 0 : 1);
        if (this.hp > 0) {
            Scene.damageTaken += damage;
            // A held actor still loses hp but gets no reaction until it is released.
            if (this.held) {
                return;
            }
            // Effects: 1 only shows a spark, 2 holds a grounded target in state 11, 3, 5, 6 and 7
            // knock back with different sparks, and 4 stuns in state 10 for 3 ticks. Effect 2 on
            // an airborne actor and the default case while airborne change nothing, so the current
            // arc continues.
            switch (effect) {
                case 1:
                    this.spawnEffect(1 | this.mirrorBit, 13, null, 29);
                    return;
                case 2:
                    if (!this.airborne) {
                        this.setState(11, this.facing, this.mirrorBit);
                        this.accelY = 0;
                        this.accelX = 0;
                        this.accelStepY = 0;
                        this.accelStepX = 0;
                        this.held = true;
                        this.airborne = false;
                        this.spawnEffect(2 | this.mirrorBit, 55, this, 27);
                        return;
                    }
                    break;
                case 3:
                    this.spawnEffect(5 | this.mirrorBit, 13, this, 28);
                    this.spawnEffect(0 | this.mirrorBit, 55, this, 26);
                    this.knockBack();
                    return;
                case 4:
                    this.spawnEffect(1 | this.mirrorBit, 55, this, 26);
                    this.setState(10, this.facing, this.mirrorBit);
                    this.cooldown = 3;
                    this.state = 10;
                    this.accelY = 0;
                    this.accelX = 0;
                    return;
                case 5:
                    this.spawnEffect(0 | this.mirrorBit, 55, this, 26);
                    this.knockBack();
                    return;
                case 6:
                    this.knockBack();
                    return;
                case 7:
                    this.spawnEffect(1 | this.mirrorBit, 55, this, 26);
                    // knockBack picks its direction from Sprite.player.mirrorBit, so this
                    // assignment must come before it.
                    if (attacker.type == 32) {
                        Sprite.player.mirrorBit = this.directionTo(attacker);
                    }
                    this.knockBack();
                    return;
                default:
                    // A plain grounded hit stuns for 3 ticks. If the actor is already held, it is
                    // re-put into state 11 instead.
                    if (!this.airborne) {
                        if (!this.held) {
                            this.setState(10, this.facing, this.mirrorBit);
                            this.cooldown = 3;
                            this.accelY = 0;
                            this.accelX = 0;
                            return;
                        }
                        this.setState(11, this.facing, this.mirrorBit);
                        this.accelY = 0;
                        this.accelX = 0;
                        this.accelStepY = 0;
                        this.accelStepX = 0;
                        this.airborne = false;
                        return;
                    }
                    break;
            }
        } else {
            // A fatal hit launches a longer arc away from this actor's own facing. The cooldown is
            // 2 * 16384 / 2048 = 16 ticks, and the fade lasts 16 + 3 = 19. State 13 later calls
            // the purchase prompt when hp is still 0 or below.
            this.setState(12, this.facing, this.mirrorBit);
            this.accelX = this.mirrorBit != 0 ? 8192 : -8192;
            this.accelY = -16384;
            this.accelStepY = 2048;
            this.airborne = true;
            this.cooldown = 2 * this.accelY / this.accelStepY;
            if (this.cooldown < 0) {
                this.cooldown = -this.cooldown;
            }
            Scene.startFade(this.cooldown + 3, 16711680);
        }
    }

    /**
     * Example: threshold 100, experience 90 and a reward of 30 give 120, so the actor reaches the
     * next level with 20 left over. With the doubled reward, 90 + 60 = 150 leaves 50.
     */
    public final void addProgress(Settings reward) {
        if (this.level >= 30) {
            return;
        }
        if (!PurchaseManager.isVipInactive()) {
            this.experience += reward.experience << 1;
        } else {
            this.experience += reward.experience;
        }
        // At most one level per reward: the surplus carries over, even if it already reaches the
        // next threshold. Levels stop at 30. Rewards count double unless
        // PurchaseManager.isVipInactive().
        if (this.experience >= this.threshold) {
            this.experience -= this.threshold;
            this.level++;
            // loadStats loads the new level's threshold, baseAttack, defense and maxHp before hp
            // is refilled and attack is recomputed.
            this.loadStats();
            this.hp = this.maxHp;
            this.recalculateAttack(true);
            // The level-up pose uses shape 5, like revive, and pauses Settings until
            // levelUpPlaying is handled elsewhere.
            this.setShape(5 | Sprite.player.mirrorBit);
            this.levelUpPlaying = true;
            Settings.paused = true;
        }
    }

    private void recalculateAttack(boolean full) {
        // attack is the figure used by strike and the burst hits. It must be recomputed
        // after the weapon, the level or the power changes.
        this.attack = this.baseAttack + this.weaponAttack + this.power;
    }

    public final void draw(Graphics graphics, int x, int y) {
        super.draw(graphics, x, y);
    }

    /**
     * Shape is set only when it differs, so an actor already idle with the same flags keeps its
     * running animation. flags is OR-ed in whole, not masked to the top bits, and the state field
     * is left as it is.
     */
    public final void standStill(int flags) {
        this.accelX = 0;
        this.accelY = 0;
        if (this.shapeIndex != 0 || this.mirrorBit != flags) {
            this.setShape(0 | flags);
        }
    }

    private boolean isAlive() {
        if (this.hp > 0) {
            return true;
        }
        return false;
    }

    public final int getOffsetX(int value) {
        return super.getOffsetX(value);
    }

    public final int getOffsetY(int value) {
        return super.getOffsetY(value);
    }

    public final int getGold() {
        return this.gold;
    }

    public final void addGold(int amount) {
        this.gold += amount;
    }

    public final void spendGold(int amount) {
        this.gold -= amount;
    }

    /**
     * Adds a percent of maxHp, capped at maxHp, with integer division. For example, maxHp 200, hp
     * 150 and 30 percent give 210, so hp becomes 200; maxHp 90 at 5 percent adds 4. A dead actor
     * or a non-positive percent is left unchanged.
     */
    public final void heal(int percent) {
        if (this.hp > 0 && percent > 0) {
            if (this.hp + this.maxHp * percent / 100 > this.maxHp) {
                this.hp = this.maxHp;
                return;
            }
            this.hp += this.maxHp * percent / 100;
            return;
        }
    }

    /**
     * index must name an existing weapon: the code after the flag swap reads the entry whatever
     * the range check found. Entry layout as used here: byte 3 is the equipped flag and bytes 5 to
     * 7 are gem ids indexing Scene.unitTypes. The derived weaponType feeds getAttackShape, the
     * charge tables, the procs and the strike effects.
     */
    public final void equipWeapon(int index) {
        ItemBag list = this.weapons;
        if (index >= 0 && index < list.items.size() && list.items.elementAt(index) != null) {
            // clear the flag on the previously equipped weapon
            int equippedIndex;
            int pos = 0;
            while (true) {
                if (pos >= list.items.size()) {
                    // Console message for the case where no weapon carries the equipped flag yet;
                    // only the new weapon's flag is then set.
                    System.out.println("\u6ca1\u6709\u6b66\u5668\u5df2\u88c5\u5907\u3002");
                    equippedIndex = -1;
                    break;
                }
                if (list.items.elementAt(pos) != null && list.getItemField(3, pos) == 1) {
                    equippedIndex = pos;
                    break;
                }
                pos++;
            }
            if (equippedIndex >= 0) {
                byte[] entry = (byte[]) list.items.elementAt(equippedIndex);
                entry[3] = 0;
                list.items.setElementAt(entry, equippedIndex);
            }
            byte[] entry = (byte[]) list.items.elementAt(index);
            entry[3] = 1;
            list.items.setElementAt(entry, index);
        }
        this.selected = index;
        this.equippedWeapon = (UnitDef) this.weapons.getItemObject(index);
        int attackType;
        // Weapon types 1 to 4 map to attack families 4, 1, 2 and 3. Other types take their family
        // from the category of the first nonzero gem: categories 2 to 5 give 1 to 4, and anything
        // else gives 0.
        switch (((UnitDef) this.weapons.getItemObject(index)).type) {
            case 1:
                attackType = 4;
                break;
            case 2:
                attackType = 1;
                break;
            case 3:
                attackType = 2;
                break;
            case 4:
                attackType = 3;
                break;
            default: {
                // derive the type from the first socketed gem
                byte[] entry = this.weapons.getItem(index);
                int element = 0;
                for (int slot = 0; slot < 3; slot++) {
                    if (entry[slot + 5] != 0) {
                        element = Scene.unitTypes[entry[slot + 5]].category;
                        break;
                    }
                }
                if (element == 2) {
                    attackType = 1;
                } else if (element == 3) {
                    attackType = 2;
                } else if (element == 4) {
                    attackType = 3;
                } else if (element == 5) {
                    attackType = 4;
                } else {
                    attackType = 0;
                }
                break;
            }
        }
        this.weaponType = attackType;
        this.weaponAttack = this.equippedWeapon.getAttack();
        this.critChance = this.equippedWeapon.getCritChance();
        this.weaponSpeed = this.equippedWeapon.getIcon();
        int chance;
        // Weapon types 2 to 4 have a fixed 45% proc chance. Others sum the quality of their
        // gems, so a weapon without gems never procs.
        switch (((UnitDef) this.weapons.getItemObject(index)).type) {
            case 2:
                chance = 45;
                break;
            case 3:
                chance = 45;
                break;
            case 4:
                chance = 45;
                break;
            default: {
                int total = 0;
                byte[] entry = this.weapons.getItem(index);
                for (int slot = 0; slot < 3; slot++) {
                    if (entry[slot + 5] != 0) {
                        total += Scene.unitTypes[entry[slot + 5]].quality;
                    }
                }
                chance = total;
                break;
            }
        }
        this.procChance = chance;
        // power is included in attack by the recalculateAttack call at the end.
        this.power = this.weapons.sumStatBonus(index);
        // Only the fields of the new family are set. The others keep the values of whatever weapon
        // was equipped before.
        switch (this.weaponType) {
            case 1:
                this.projectileCount = this.weapons.maxTier(index);
                break;
            case 2:
                // Ten hold frames per tier, for example tier 3 gives 30, the same value type 4
                // gets fixed.
                this.holdFrames = this.weapons.maxTier(index) * 10;
                break;
            case 3: {
                int total = 0;
                byte[] entry;
                int strikes;
                // An entry whose byte 0 is 12 always gets 9 strikes. Otherwise each gem adds its
                // strikeBonus plus one, so strikeCount is 0 without gems.
                if ((entry = this.weapons.getItem(index))[0] != 12) {
                    for (int slot = 0; slot < 3; slot++) {
                        if (entry[slot + 5] != 0) {
                            // Example: gems with bonuses 1 and 2 give (1 + 1) + (2 + 1) = 5
                            // strikes.
                            total += Scene.unitTypes[entry[slot + 5]].done + 1;
                        }
                    }
                    strikes = total;
                } else {
                    strikes = 9;
                }
                this.strikeCount = strikes;
                break;
            }
            case 4:
                this.projectileCount = 3;
                this.holdFrames = 30;
                this.strikeCount = 9;
                break;
            default:
                break;
        }
        this.recalculateAttack(true);
    }

    public final int getAttack() {
        return this.attack;
    }

    public final int getDefense() {
        return this.defense;
    }

    public final int getCritChance() {
        return this.critChance;
    }

    /**
     * Looks up the row whose first column equals level. Columns 1 to 4 are threshold, baseAttack,
     * defense and maxHp, and maxEnergy is always 100 here. With no matching row, all of these keep
     * their previous values.
     */
    private void loadStats() {
        for (int row = 0; row < Scene.spawnTable.length; row++) {
            if (this.level == Scene.spawnTable[row][0]) {
                this.threshold = Scene.spawnTable[row][1];
                this.baseAttack = Scene.spawnTable[row][2];
                this.defense = Scene.spawnTable[row][3];
                this.maxHp = Scene.spawnTable[row][4];
                this.maxEnergy = 100;
                return;
            }
        }
    }

    /**
     * hitTimes is a ring of 5 hit timestamps, taken from frameStamp, which onTick advances. A
     * combo starts when the third hit lands within 24 ticks of the first, and comboCount then
     * starts at 3. Each later hit must come less than 24 ticks after the one before, or the chain
     * ends.
     */
    public final void updateCombo() {
        if (this.hitIndex >= 5) {
            this.hitIndex = 0;
        }
        // freeIndex is moved off the slot about to be written, wrapping at 5.
        if (this.freeIndex == this.hitIndex) {
            this.freeIndex++;
            if (this.freeIndex >= 5) {
                this.freeIndex = 0;
            }
        }
        this.hitTimes[this.hitIndex] = this.frameStamp;
        if (this.hitIndex == 2 && this.comboCount == 0) {
            // The opening window allows exactly 24 ticks. For example, hits at stamps 0, 12 and 24
            // start a combo, but 0, 12 and 25 reset everything, and the third hit is then lost
            // too.
            if (this.hitTimes[2] - this.hitTimes[0] > 24) {
                this.freeIndex = 0;
                this.hitIndex = 0;
                this.comboCount = 0;
                this.frameStamp = 0;
                return;
            }
            // The combo count starts at 3, the three hits so far, and the display flash restarts.
            this.comboCount = this.hitIndex + 1;
            this.flashTimer = 26;
            this.flashStep = 0;
        } else if (this.comboCount >= 3) {
            int previous;
            // The previous hit sits one slot back in the ring, and slot 4 comes before slot 0.
            if (this.hitIndex >= 1) {
                previous = this.hitIndex - 1;
            } else {
                previous = 4;
            }
            if (this.hitTimes[this.hitIndex] - this.hitTimes[previous] >= 24) {
                // The best combo is recorded only when a chain breaks, not while it grows.
                if (Scene.maxCombo < this.comboCount) {
                    Scene.maxCombo = this.comboCount;
                }
                this.freeIndex = 0;
                this.hitIndex = 0;
                this.comboCount = 0;
                this.frameStamp = 0;
                return;
            }
            this.comboCount++;
            this.flashStep = 0;
            this.flashTimer = 26;
        }
        // hitIndex may reach 5 here; it wraps back to 0 at the start of the next call.
        this.hitIndex++;
    }

    /**
     * Shows the combo count right-aligned at x 240, y 54, with a label pose to its left.
     * flashTimer is post-decremented, so the draws at 26, 25 and 24 step the pop-in through
     * flashStep 0, 1 and 2. The next 23 draws show the settled pose 2, and nothing is drawn once
     * the timer reaches 0.
     */
    public final void draw(Graphics graphics) {
        if (this.comboCount >= 2 && this.flashTimer >= 1) {
            int digitWidth = Sprite2.getCached(45).getFrameWidth(0);
            if (this.flashTimer-- >= 24) {
                int width = this.measureNumber(Sprite2.getCached(45), 3, this.comboCount);
                this.drawComboNumber(graphics, Sprite2.getCached(45), this.flashStep, 240, 54, this.comboCount);
                // The label is placed from the base-size width. For example, if every glyph and
                // frame 0 were 10 px wide, a combo of 12 measures 22 and the label x is 240 - 22 -
                // 5 - 5 = 208.
                Animation.getAnimation(4).drawPose(graphics, 240 - width - digitWidth / 2 - 5, 54, 0, this.flashStep, 0);
                if (this.flashStep >= 2) {
                    this.flashStep = 2;
                    return;
                }
                this.flashStep++;
                return;
            }
            int width = this.measureNumber(Sprite2.getCached(45), 3, this.comboCount);
            this.drawComboNumber(graphics, Sprite2.getCached(45), this.flashStep, 240, 54, this.comboCount);
            Animation.getAnimation(4).drawPose(graphics, 240 - width - digitWidth / 2 - 5, 54, 0, 2, 0);
            return;
        }
    }

    /**
     * Each step uses its own run of ten digit glyphs, starting at 3, 13 or 23. The number is
     * centred on the width of the base run starting at 3, so the pop-in sizes share one centre. It
     * is raised by half of 28, 23 or 18 px for the three runs.
     */
    private int drawComboNumber(Graphics graphics, Sprite2 font, int step, int x, int y, int value) {
        int firstGlyph = 0;
        int fullWidth = this.measureNumber(font, 3, value);
        if (step == 0) {
            firstGlyph = 3;
        } else if (step == 1) {
            firstGlyph = 13;
        } else if (step == 2) {
            firstGlyph = 23;
        }
        int offset = (fullWidth - this.measureNumber(font, firstGlyph, value)) / 2;
        return GfxUtil.drawNumberRight(graphics, font, firstGlyph, 240 - offset,
                54 - (firstGlyph == 3 ? 28 : firstGlyph == 13 ? 23 : 18) / 2, value, false);
    }

    /**
     * Sums each digit's glyph width plus 1 px spacing, from the lowest digit up, at most 5 digits.
     * Negative values measure as 0, and 0 still counts as one digit. For example, 405 adds the
     * widths of glyphs for 5, 0 and 4, plus 3.
     */
    private int measureNumber(Sprite2 font, int firstGlyph, int value) {
        int width = 0;
        if (value < 0) {
            value = 0;
        }
        for (int digit = 0; digit < 5; digit++) {
            int remainder = value % 10;
            value /= 10;
            width += font.getFrameWidth(firstGlyph + remainder) + 1;
            if (value == 0) {
                break;
            }
        }
        return width;
    }

    /**
     * Caps energy at maxEnergy. There is no lower bound, so a negative amount can take energy
     * below zero.
     */
    public final void addCharge(int amount) {
        this.energy += amount;
        if (this.energy > this.maxEnergy) {
            this.energy = this.maxEnergy;
        }
    }
}
