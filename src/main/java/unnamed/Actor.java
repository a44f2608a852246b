/*
 * Gives every on-screen combatant its hit points, energy and stats, its per-frame movement, its
 * state-to-shape choice, and the effect and projectile actors it spawns when it attacks. Positions
 * are kept in 1024ths of a pixel and turned into pixels with >> 10 wherever a sprite is placed or
 * a box is tested. mirrorBit is either 0 or Integer.MIN_VALUE, and it is OR-ed into shape ids as
 * the flip bit. Effects come from layer.spawnActor and are cast to Fighter, attached back to this
 * actor, and given a cooldown; attacks then store getAttackDelay in delay. moveTo must be called
 * again on each frame until it returns true, and Sprite.player is read throughout as shared state.
 */
package unnamed;

public abstract class Actor extends Sprite {

  /**
   * Selects a branch in setState. isInAttackRange treats any value of 12 or more, and 15 on a
   * type-0 actor, as out of reach.
   */
  public int state;
  public int experience;
  /**
   * Lowered by takeDamage with no lower bound. setState for state 13 picks a different shape once
   * this is zero or less.
   */
  public int hp;
  public int energy;
  public int maxHp;
  public int maxEnergy;
  public int defense;
  public int baseAttack;
  public boolean bouncePending;
  public int facing;
  /**
   * wander treats any value above zero as having a ranged attack, so the -1 set in the constructor
   * counts as none.
   */
  public int rangedAttackId;
  public boolean engaged;
  public boolean attackQueued;
  public int targetX;
  public int targetY;
  public boolean held;
  public boolean effect4Active;
  public boolean effect5Active;
  /**
   * Three rows of pixel offsets, x then y, used by effect 29 with the loop index as the row. They
   * are subtracted from the spawn point when unflipped and added to it when flipped.
   */
  private static int[][] spawnOffsets = {
    { 0, 0 }, { 80, 30 }, { 41, 60 },
  };
  /**
   * Pixel heights for effect 29, indexed like spawnOffsets, shifted into position units and added
   * to posY to give each effect's groundY.
   */
  private static int[] spawnHeights = { 0, 30, -30 };
  /**
   * True from the call to moveTo that sets up a move until the call that finishes it.
   */
  private boolean moving;
  /**
   * Read only by wander. A stuck actor gets the longer cooldown even when it has a ranged attack.
   */
  public boolean stuck;

  public Actor(int spriteId, Animation seq) {
    super(spriteId, seq);
    this.rangedAttackId = -1;
  }

  @Override
  public boolean load(byte[] buf) {
    return super.load(buf);
  }

  /**
   * velX/velY are rebuilt from accelX/accelY every frame, so nothing left in them from the
   * previous frame carries over. The right push runs only when the left one returns false, and the
   * floor check only when the ceiling check returns false. Position moves after both.
   */
  public void updatePhysics() {
    advanceFrame();

    this.velX = this.accelX;
    this.velY = this.accelY;

    if (!pushLeft()) {
      pushRight();
    }

    if (!stopAtCeiling()) {
      stopAtFloor();
    }

    // A vel of 1024 moves the actor one pixel per frame, because positions are in 1024ths of a
    // pixel.
    this.posX += this.velX;
    this.posY += this.velY;
  }

  /**
   * Returns false at once for an actor with an empty hit box, an actor in state 12 or above, or a
   * type-0 actor in state 15. Otherwise it asks the other actor whether its box overlaps a
   * rectangle centred on this actor's pixel position. The rectangle reaches 20 pixels above and
   * below and spacing pixels to each side.
   */
  public final boolean isInAttackRange(Actor actor) {
    if (actor.hitLeft == actor.hitRight || actor.hitTop == actor.hitBottom
      || actor.state >= 12) {
      return false;
    }
    if (actor.type == 0 && actor.state == 15) {
      return false;
    }

    // The horizontal reach depends on this actor's type, and any type not listed keeps 30.
    // Example: a type-5 actor at pixel x 100 tests x 40 to 160.
    int spacing = 30;
    switch (this.type) {
      case 5:
        spacing = 60;
        break;
      case 6:
      case 7:
      case 14:
      case 19:
      case 36:
      case 50:
      case 56:
      case 57:
      case 58:
      case 59:
        spacing = 40;
        break;
      case 9:
      case 37:
      case 39:
        spacing = 30;
        break;
      case 35:
      case 61:
      case 62:
        spacing = 50;
        break;
    }

    return actor.overlapsBox((this.posX >> 10) - spacing, (this.posY >> 10) - 20,
      (this.posX >> 10) + spacing, (this.posY >> 10) + 20);
  }

  /**
   * Only dmg changes hp here. A dmg of zero or less is replaced by randomBounded(4) + 2, so a hit
   * never leaves hp unchanged.
   */
  public void takeDamage(int dmg, Sprite source, int effect, int keepalive) {
    if (dmg <= 0) {
      dmg = GfxUtil.randomBounded(4) + 2;
    }
    this.hp -= dmg;
  }

  /**
   * Spawns an effect from layerId and places it at this actor's pixel position, 1 pixel lower, or
   * 64 pixels higher when animType is 28. It binds the effect to target and runs it with animType
   * as its state. If spawnActor returns null, nothing happens and target is left as it was.
   * Animation types 27 and 26 also give the target and the effect the same cooldown.
   */
  public final void spawnEffect(int spriteId, int layerId, Actor target,
    int animType) {
    Fighter fx = (Fighter)this.layer.spawnActor(layerId, -1);
    if (fx == null) {
      return;
    }

    int yOffset = 1;
    if (animType == 28) {
      yOffset = -64;
    }

    fx.place(spriteId,
      this.posX >> 10,
      (this.posY >> 10) + yOffset);
    fx.attached = true;
    fx.target = target;
    fx.state = animType;
    if (animType == 27) {
      fx.drawLayer = 0;
      // A type-0 target gets a fixed 20; any other target takes the player's holdFrames.
      if (target.type == 0) {
        target.cooldown = 20;
        fx.cooldown = 20;
      } else {
        fx.cooldown = Sprite.player.holdFrames;
        target.cooldown = Sprite.player.holdFrames;
      }
    } else if (animType == 26) {
      target.cooldown = 10;
      fx.cooldown = 10;
      fx.drawLayer = 1;
    }
  }

  /**
   * Stores state, facing and mirror bit first, then picks the shape for the new state from the
   * actor type. Only the top four bits of newMirrorBit are kept on the shape id, which carries the
   * flip with the shape; the low bits hold the shape number.
   */
  public void setState(int newState, int newFacing, int newMirrorBit) {
    this.state = newState;
    this.facing = newFacing;
    this.mirrorBit = newMirrorBit;

    int targetShape = 0;

    // States without a case here, 9 and 14 among them, keep the current shape, but state, facing
    // and mirrorBit are still replaced.
    switch (newState) {
      case 0:
        this.accelX = 0;
        this.accelY = 0;
        // Clearing accel here means the next updatePhysics moves nothing, since vel is rebuilt
        // from accel.
        this.setShape(0 | (newMirrorBit & 0xF0000000));
        break;
      case 1:
        targetShape = 1;
        this.setShape(targetShape | (newMirrorBit & 0xF0000000));
        break;
      case 2:
        if (this.type == 50) {
          this.setShape(0x7 | (newMirrorBit & 0xF0000000));
          this.cooldown = GfxUtil.randomBounded(10);
          break;
        }
        if (this.type == 0) {
          // Power levels 5 to 7 give shape 21 and 8 to 10 give 33. Any other level, including 0
          // and 2, keeps 9.
          targetShape = 9;
          if (Sprite.player.powerLevel == 1
            || Sprite.player.powerLevel == 3
            || Sprite.player.powerLevel == 4) {
            targetShape = 9;
          } else if (Sprite.player.powerLevel == 5
            || Sprite.player.powerLevel == 6
            || Sprite.player.powerLevel == 7) {
            targetShape = 21;
          } else if (Sprite.player.powerLevel == 8
            || Sprite.player.powerLevel == 9
            || Sprite.player.powerLevel == 10) {
            targetShape = 33;
          }
          this.setShape(targetShape | (newMirrorBit & 0xF0000000));
          break;
        }
        targetShape = 0xA;
        this.setShape(targetShape | (newMirrorBit & 0xF0000000));
        this.cooldown = GfxUtil.randomBounded(10);
        break;
      case 3:
        if (this.isPlayerType()) {
          // Entering state 3 on a player type always resets the shared chain counter.
          if (Player2.chainCount > 0) {
            Player2.chainCount = 0;
          }
          targetShape = Sprite.player.getAttackShape(Sprite.player.weaponType, 3);
          this.setShape(targetShape | (newMirrorBit & 0xF0000000));
        } else if (this.isGroundType()) {
          // Timed ground types use shape 0xA, or 0xB for types 10 and 42. Untimed ground types use
          // 5, or 6 for types 41 and 42.
          if (this.timed) {
            targetShape = 0xA;
            if (this.type == 10 || this.type == 42) {
              targetShape = 0xB;
            }
            this.setShape(targetShape | (newMirrorBit & 0xF0000000));
            break;
          }
          targetShape = 5;
          if (this.type == 41 || this.type == 42) {
            targetShape = 6;
          }
          this.setShape(targetShape | (newMirrorBit & 0xF0000000));
          break;
        } else {
          targetShape = 5;
          this.setShape(targetShape | (newMirrorBit & 0xF0000000));
        }
        break;
      case 4:
        targetShape = 6;
        if (this.type == 0) {
          targetShape = Sprite.player.getAttackShape(Sprite.player.weaponType, 4);
          this.setShape(targetShape | (newMirrorBit & 0xF0000000));
        } else {
          this.setShape(targetShape | (newMirrorBit & 0xF0000000));
        }
        break;
      case 5:
        targetShape = 6;
        if (this.type == 0) {
          targetShape = Sprite.player.getAttackShape(Sprite.player.weaponType, 5);
          this.setShape(targetShape | (newMirrorBit & 0xF0000000));
        } else {
          this.setShape(targetShape | (newMirrorBit & 0xF0000000));
        }
        break;
      case 6:
        targetShape = 7;
        if (this.type == 0) {
          targetShape = Sprite.player.getAttackShape(Sprite.player.weaponType, 6);
          this.setShape(targetShape | (newMirrorBit & 0xF0000000));
        } else {
          this.setShape(targetShape | (newMirrorBit & 0xF0000000));
        }
        break;
      case 7:
        // Every actor that enters state 7 shakes the scene, not only the player.
        Scene.setShake(4, 2);
        targetShape = 8;
        if (this.type == 0) {
          targetShape = Sprite.player.getAttackShape(Sprite.player.weaponType, 7);
          this.setShape(targetShape | (newMirrorBit & 0xF0000000));
        } else {
          this.setShape(targetShape | (newMirrorBit & 0xF0000000));
        }
        break;
      case 8:
        if (this.isPlayerType()) {
          targetShape = Sprite.player.getAttackShape(Sprite.player.weaponType, 8);
          this.setShape(targetShape | (newMirrorBit & 0xF0000000));
        } else {
          targetShape = 0xA;
          this.setShape(targetShape | (newMirrorBit & 0xF0000000));
        }
        break;
      case 10:
      case 12: {
        if (this.isPlayerType()) {
          // Player types show shape 2 for state 12 and shape 3 for state 10.
          if (newState == 12) {
            targetShape = 2;
          } else {
            targetShape = 3;
          }
          this.setShape(targetShape | (newMirrorBit & 0xF0000000));
          break;
        }
        if (this.isGroundType()) {
          // The reaction depends on the player's current attack state.
          switch (Sprite.player.state) {
            case 3:
              // state was already set to newState at the top, so this test is true whenever
              // newState is 12, whatever state the actor was in before.
              if (this.state == 12) {
                targetShape = 3;
                break;
              }
              if (this.type == 56 || this.type == 57 || this.type == 14
                || this.type == 5) {
                targetShape = 2;
                break;
              }
              targetShape = 7;
              break;
            case 4:
              targetShape = 2;
              break;
            case 5:
              targetShape = 3;
              break;
            case 6:
              targetShape = 2;
              break;
            case 7:
              targetShape = 3;
              break;
            case 8:
              targetShape = 3;
              break;
            default:
              // Any other player state falls here: shape 7 while the player's burst is active,
              // otherwise shape 2.
              if (Sprite.player.burstActive) {
                targetShape = 7;
              } else {
                targetShape = 2;
              }
              break;
          }
          this.setShape(targetShape | (newMirrorBit & 0xF0000000));
          break;
        }
        // An actor that is neither a player type nor a ground type always takes shape 2 for both
        // states.
        targetShape = 2;
        this.setShape(targetShape | (newMirrorBit & 0xF0000000));
        break;
      }
      case 11:
        if (this.isPlayerType()) {
          targetShape = 0x22;
        } else if (this.isGroundType()) {
          targetShape = 8;
        } else {
          targetShape = 0;
        }
        this.setShape(targetShape | (newMirrorBit & 0xF0000000));
        break;
      case 13:
        targetShape = 4;
        if (this.isPlayerType()) {
          this.setShape(targetShape | (newMirrorBit & 0xF0000000));
        } else {
          if (this.type == 50) {
            // Shape 4 while hp is above zero, otherwise a type-specific shape.
            if (this.hp > 0) {
              this.setShape(0x4 | (newMirrorBit & 0xF0000000));
            } else {
              this.setShape(0x8 | (newMirrorBit & 0xF0000000));
            }
          } else if (this.isGroundType()) {
            if (this.hp > 0) {
              this.setShape(0x4 | (newMirrorBit & 0xF0000000));
            } else {
              this.setShape(0x9 | (newMirrorBit & 0xF0000000));
            }
          } else {
            this.setShape(targetShape | (newMirrorBit & 0xF0000000));
          }
        }
        break;
      case 15:
        targetShape = 1;
        // Only ground types get a shape for state 15. Others print a message and keep their
        // current shape.
        if (!this.isGroundType()) {
          System.out.println("STATE_STORY　ＥＲＲＯＲ");
        } else {
          this.setShape(targetShape | (newMirrorBit & 0xF0000000));
        }
        break;
    }
  }

  /**
   * Aims this actor at (px, py), given in the same units as posX. It sets accel to a one-frame
   * step, switches the actor to state 1 and returns how many frames the longer axis needs. It
   * moves nothing itself; updatePhysics applies accel on each frame.
   */
  public final int approachTarget(int px, int py) {
    this.accelX = px - this.posX;
    this.accelY = py - this.posY;

    int absX = this.accelX;
    int absY = this.accelY;
    if (absX < 0) {
      absX = -absX;
    }
    if (absY < 0) {
      absY = -absY;
    }
    // A zero distance is raised to 1 so the divisions below cannot divide by zero. That axis still
    // gets 0 accel, because 0 / 1 is 0. On any other axis, accel / abs is exactly +1 or -1.
    if (absX == 0) {
      absX = 1;
    }
    if (absY == 0) {
      absY = 1;
    }

    // A moveSpeed of 0 would divide by zero below, so it is set to 2048, which is two pixels per
    // frame, and kept.
    if (this.moveSpeed == 0) {
      System.out.println("Speed error");
      this.moveSpeed = 2048;
    }

    int axisFlag;
    int frames;

    // The longer axis moves at full moveSpeed and the shorter one is spread over the same number
    // of frames. Example: dx = 20480, dy = -5120 and moveSpeed = 2048 give frames = 10, accelX =
    // 2048 and accelY = -512. Both divisions truncate, so frames times step can come out less than
    // the distance.
    if (absX > absY) {
      // Facing codes: 0 is right, Integer.MIN_VALUE left, 2 down and 1 up. wander uses the same
      // codes.
      axisFlag = this.accelX > 0 ? 0 : Integer.MIN_VALUE;
      frames = absX / this.moveSpeed;
      if (frames == 0) {
        frames = 1;
      }
      this.accelX = (this.accelX / absX) * this.moveSpeed;
      this.accelY = (this.accelY / absY) * (absY / frames);
    } else {
      axisFlag = this.accelY > 0 ? 2 : 1;
      frames = absY / this.moveSpeed;
      if (frames == 0) {
        frames = 1;
      }
      this.accelY = (this.accelY / absY) * this.moveSpeed;
      this.accelX = (this.accelX / absX) * (absX / frames);
    }

    // The facing, the mirror and state 1 are set again unless both accel parts are zero and the
    // actor already faces this way in state 1.
    if (this.accelX != 0 || this.accelY != 0 || axisFlag != this.facing
      || this.state != 1) {
      this.facing = axisFlag;
      if (Settings.paused) {
        this.mirrorBit = this.accelX > 0 ? 0 : Integer.MIN_VALUE;
      } else {
        // When not paused, the mirror depends on where the target point lies relative to the
        // player: 0 when it is to the player's left, Integer.MIN_VALUE when not.
        this.mirrorBit = (px < Sprite.player.posX) ? 0 : Integer.MIN_VALUE;
      }

      // Type 11 keeps its mirror value as its facing, so it never has an up or down facing.
      if (this.type == 11) {
        this.facing = this.mirrorBit;
      }
      this.setState(1, this.facing, this.mirrorBit);
    }

    return frames;
  }

  /**
   * Spawns one layer-24 wave that starts 2 pixels ahead of this actor and 33 pixels up, and moves
   * horizontally in the facing direction. Types 11, 41 and 42 choose its shape and state. A timed
   * 41 or 42 picks them from shapeIndex 12 or 13; any other shapeIndex leaves shape 0 and the
   * wave's state unchanged.
   */
  public final void spawnWave(int hitEffect) {
    int shape = 0;
    Fighter fx = (Fighter)this.layer.spawnActor(24, -1);
    if (fx == null) {
      return;
    }

    // 10 << 10 is 10 pixels per frame. The shapeIndex-13 variants triple it to 30.
    int waveSpeed = 10 << 10;
    switch (this.type) {
      case 11:
        shape = 0;
        fx.state = 13;
        break;
      case 41:
        if (this.timed) {
          if (this.shapeIndex == 12) {
            shape = 3;
            fx.state = 14;
          } else if (this.shapeIndex == 13) {
            shape = 23;
            fx.state = 18;
            waveSpeed = 30 << 10;
          }
        } else {
          shape = 3;
          fx.state = 14;
        }
        break;
      case 42:
        if (this.timed) {
          if (this.shapeIndex == 12) {
            shape = 6;
            fx.state = 15;
          } else if (this.shapeIndex == 13) {
            shape = 24;
            fx.state = 19;
            waveSpeed = 30 << 10;
          }
        } else {
          shape = 6;
          fx.state = 15;
        }
        break;
    }

    // Only the two mirror values place the wave. For Integer.MIN_VALUE the flip bit is set on the
    // shape and the speed is negated.
    switch (this.mirrorBit) {
      case 0:
        fx.place(shape, (this.posX >> 10) + 2,
          (this.posY >> 10) - 33);
        fx.accelX = waveSpeed;
        // The wave's groundY and this actor's own prevPosY both receive this actor's posY.
        fx.groundY = this.posY; this.prevPosY = fx.groundY;
        break;
      case Integer.MIN_VALUE:
        fx.place(shape | 0x80000000, (this.posX >> 10) - 2,
          (this.posY >> 10) - 33);
        fx.accelX = -waveSpeed;
        fx.groundY = this.posY; this.prevPosY = fx.groundY;
        break;
    }
    fx.cooldown = 30;
    fx.hitEffect = hitEffect;
    fx.attached = true;
    fx.target = this;
    // The delay comes from the wave's final state, so a wave whose state was left unset gives the
    // delay for that value.
    this.delay = getAttackDelay(fx.state);
  }

  /**
   * Spawns count effects of one kind, using the loop index i as the row in the offset tables, so
   * count must not exceed the rows of the table a kind reads. When a spawn fails, only that index
   * is skipped. After each successful spawn the effect is attached to this actor and given
   * effectType as its state. An effectType with no case leaves fx null, so nothing is spawned.
   */
  private void spawnEffects(int count, int effectType) {
    Fighter fx;
    for (int i = 0; i < count; i++) {
      fx = null;
      switch (effectType) {
        case 6:
          fx = (Fighter)this.layer.spawnActor(12, -1);
          if (fx == null) {
            continue;
          }

          fx.place(0, (this.posX >> 10) + Fighter.GRID_OFFSETS[i][0],
            (this.posY >> 10) + Fighter.GRID_OFFSETS[i][1]);
          fx.groundY = this.posY + (Fighter.TRAJECTORIES[i][1] << 10); fx.prevPosY = fx.groundY;
          // The first half of the effects move right and the rest move left, at 6826 units, about
          // 6.7 pixels, per frame. Example: with count 8, indexes 0 to 3 go right and 4 to 7 go
          // left.
          if (i < count / 2) {
            fx.accelX = 6826;
          } else {
            fx.accelX = -6826;
          }
          fx.accelY = 0;
          fx.cooldown = 30;
          break;
        case 7:
        case 36:
          fx = (Fighter)this.layer.spawnActor(12, -1);
          if (fx == null) {
            continue;
          }

          fx.place(2, (this.posX >> 10) + Fighter.RADIAL_OFFSETS[i][0],
            (this.posY >> 10) + Fighter.RADIAL_OFFSETS[i][1]);
          fx.accelY = 0;
          fx.accelX = 0;
          fx.cooldown = 10;
          break;
        case 9:
          fx = (Fighter)this.layer.spawnActor(12, -1);
          if (fx == null) {
            continue;
          }

          switch (this.mirrorBit) {
            case 0:
              // Each next effect starts 15 pixels further ahead and 20 pixels higher, from 120
              // pixels above the actor. Example: i = 2 gives x + 45 and y - 160.
              fx.place(4, (this.posX >> 10) + (i + 1) * 15,
                (this.posY >> 10) - (120 + i * 20));
              break;
            case Integer.MIN_VALUE:
              fx.place(4, (this.posX >> 10) - (i + 1) * 15,
                (this.posY >> 10) - (120 + i * 20));
              break;
          }
          fx.groundY = this.posY - (10 << 10); fx.prevPosY = fx.groundY;
          // Moves down 20 pixels per frame; groundY is set 10 pixels above this actor.
          fx.accelY = 20 << 10;
          fx.cooldown = 30;
          break;
        case 10:
          fx = (Fighter)this.layer.spawnActor(12, -1);
          if (fx == null) {
            continue;
          }

          // Both mirror values use the same placement. Any other mirrorBit skips place but still
          // sets the other fields.
          switch (this.mirrorBit) {
            case 0:
            case Integer.MIN_VALUE:
              fx.place(4, (this.posX >> 10) + Fighter.TRAJECTORIES[i][0],
                (this.posY >> 10) - (120 + i * 20 + Fighter.TRAJECTORIES[i][2]));
              break;
          }
          fx.groundY = this.posY + (Fighter.TRAJECTORIES[i][1] << 10); fx.prevPosY = fx.groundY;
          fx.accelY = 20 << 10;
          fx.cooldown = 30;
          break;
        case 11:
          fx = (Fighter)this.layer.spawnActor(12, -1);
          if (fx == null) {
            continue;
          }

          int rx = GfxUtil.randomRemainder(120);
          fx.groundY = this.posY + (GfxUtil.randomRemainder(160) << 10);
          fx.place(4, (this.posX >> 10) + rx,
            (this.posY >> 10) - i * 320 / 2);
          fx.accelY = 20 << 10;
          fx.cooldown = 30;
          break;
        case 29:
          fx = (Fighter)this.layer.spawnActor(13, -1);
          if (fx == null) {
            continue;
          }

          switch (this.mirrorBit) {
            case 0:
              // Unflipped, the effect starts 140 pixels behind and 200 above, then moves right at
              // 30 pixels per frame. Flipped, it starts 150 pixels ahead and 210 above, then moves
              // left. Both fall at 30 pixels per frame.
              fx.place(0,
                (this.posX >> 10) - 140 - Actor.spawnOffsets[i][0],
                (this.posY >> 10) - 200 - Actor.spawnOffsets[i][1]);
              fx.accelX = 30 << 10;
              fx.groundY = this.posY + (Actor.spawnHeights[i] << 10); fx.prevPosY = fx.groundY;
              break;
            case Integer.MIN_VALUE:
              fx.place(Integer.MIN_VALUE,
                (this.posX >> 10) + 150 + Actor.spawnOffsets[i][0],
                (this.posY >> 10) - 210 - Actor.spawnOffsets[i][1]);
              fx.accelX = -30 << 10;
              fx.groundY = this.posY + (Actor.spawnHeights[i] << 10); fx.prevPosY = fx.groundY;
              break;
          }
          fx.accelY = 30 << 10;
          fx.cooldown = 30;
          break;
        case 30:
          fx = (Fighter)this.layer.spawnActor(13, -1);
          if (fx == null) {
            continue;
          }

          switch (this.mirrorBit) {
            case 0:
              // This kind is placed on the player's position, not on this actor's. It also shakes
              // the scene and rolls a random level from randomBounded(3) + 1.
              fx.place(2, (Sprite.player.posX >> 10),
                (Sprite.player.posY >> 10));
              break;
            case Integer.MIN_VALUE:
              fx.place(0x80000002,
                (Sprite.player.posX >> 10),
                (Sprite.player.posY >> 10));
              break;
          }
          fx.mirrorBit = this.mirrorBit;
          fx.groundY = Sprite.player.posY - (10 << 10); fx.prevPosY = fx.groundY;
          fx.accelX = 0;
          fx.accelY = 0;
          Scene.setShake(3, 2);
          fx.cooldown = 0;
          fx.level = GfxUtil.randomBounded(3) + 1;
          break;
        case 31:
          fx = (Fighter)this.layer.spawnActor(13, -1);
          if (fx == null) {
            continue;
          }

          switch (this.mirrorBit) {
            case 0:
              fx.place(5, (this.posX >> 10) + 50,
                (this.posY >> 10) - (60 + i * 5));
              break;
            case Integer.MIN_VALUE:
              fx.place(5, (this.posX >> 10) - 50,
                (this.posY >> 10) - (60 + i * 5));
              break;
          }
          // Read after place, so it holds the effect's starting X.
          fx.startX = fx.posX;
          fx.cooldown = 0;
          Scene.setShake(3, 2);
          break;
        case 32:
          fx = (Fighter)this.layer.spawnActor(26, -1);
          if (fx == null) {
            continue;
          }

          // Placed at fixed pixel positions, not relative to this actor. The two terms use
          // different divisors: i = 0 gives (40, 200) and i = 6 gives (50, 250).
          fx.place(0, 40 + i / 5 * 10 + i % 3 * 40, 200 + i / 5 * 50);
          fx.accelY = 0;
          fx.accelX = 0;
          fx.cooldown = 0;
          break;
        case 39:
          fx = (Fighter)this.layer.spawnActor(12, -1);
          if (fx == null) {
            continue;
          }

          switch (this.mirrorBit) {
            case 0:
              // Only the x offset is mirrored with the flip; the y offset and groundY use the
              // table unchanged.
              fx.place(0, (this.posX >> 10) + Fighter.TRIANGLE_OFFSETS[i][0],
                (this.posY >> 10) + Fighter.TRIANGLE_OFFSETS[i][1]);
              fx.accelX = 10 << 10;
              break;
            case Integer.MIN_VALUE:
              fx.place(0, (this.posX >> 10) - Fighter.TRIANGLE_OFFSETS[i][0],
                (this.posY >> 10) + Fighter.TRIANGLE_OFFSETS[i][1]);
              fx.accelX = -10 << 10;
              break;
          }
          fx.groundY = this.posY + (Fighter.TRIANGLE_OFFSETS[i][1] << 10); fx.prevPosY = fx.groundY;
          fx.accelY = 0;
          fx.cooldown = 30;
          break;
      }
      if (fx == null) {
        continue;
      }

      fx.attached = true;
      fx.target = this;
      fx.state = effectType;
    }
  }

  /**
   * Starts the attack numbered attackType and stores its delay. Area attacks go through
   * spawnEffects, and most also start a white fade. Single-projectile attacks spawn one layer-12
   * effect here. An attackType with no case does nothing and leaves delay unchanged.
   */
  public final void startAttack(int attackType) {
    Fighter fx = null;

    switch (attackType) {
      case 6:
        this.spawnEffects(8, 6);
        this.delay = getAttackDelay(attackType);
        Scene.startFade(5, 0xFFFFFF);
        break;
      case 7:
        this.spawnEffects(8, 7);
        this.delay = getAttackDelay(attackType);
        Scene.startFade(5, 0xFFFFFF);
        break;
      case 9: {
        this.spawnEffects(6, 9);
        this.delay = getAttackDelay(attackType);
        Scene.startFade(5, 0xFFFFFF);
        break;
      }
      case 10:
        this.spawnEffects(4, 10);
        this.delay = getAttackDelay(attackType);
        Scene.startFade(5, 0xFFFFFF);
        break;
      case 11:
        this.spawnEffects(11, 11);
        this.delay = getAttackDelay(attackType);
        Scene.startFade(5, 0xFFFFFF);
        break;
      case 29:
        // The count comes from the player's projectileCount and must stay within the three rows of
        // spawnOffsets.
        this.spawnEffects(Sprite.player.projectileCount, 29);
        this.delay = getAttackDelay(attackType);
        break;
      case 30:
        this.spawnEffects(1, 30);
        this.delay = getAttackDelay(attackType);
        Scene.startFade(4, 0xFFFFFF);
        break;
      case 31:
        this.spawnEffects(3, 31);
        this.delay = getAttackDelay(attackType);
        break;
      case 32:
        this.spawnEffects(1, 32);
        this.delay = getAttackDelay(attackType);
        break;
      case 39:
        this.spawnEffects(3, 39);
        this.delay = getAttackDelay(attackType);
        Scene.startFade(5, 0xFFFFFF);
        break;
      default:
        break;
      case 33:
        // A single projectile 35 pixels ahead and 30 pixels up; speed, hit effect and cooldown differ
        // per attack type.
        fx = (Fighter)this.layer.spawnActor(12, -1);
        if (fx != null) {
          switch (this.mirrorBit) {
            case 0:
              fx.place(12, (this.posX >> 10) + 35, (this.posY >> 10) - 30);
              fx.accelX = 2 << 10;
              fx.groundY = this.posY; this.prevPosY = fx.groundY;
              break;
            case Integer.MIN_VALUE:
              fx.place(12 | 0x80000000, (this.posX >> 10) - 35, (this.posY >> 10) - 30);
              fx.accelX = -2 << 10;
              fx.groundY = this.posY; this.prevPosY = fx.groundY;
              break;
            // Any mirrorBit other than the two handled leaves the projectile unplaced, though it
            // is still attached and given a state.
            default:
          }
          fx.attached = true;
          fx.target = this;
          fx.hitEffect = 7;
          fx.state = attackType;
          fx.cooldown = 20;
        }
        // The delay is stored even when spawnActor returned null and no projectile exists.
        this.delay = getAttackDelay(attackType);
        break;
      // Speeds in pixels per frame: 33 moves 2, 34 and 8 move 10, 35 moves 4 and 37 moves 20. Hit
      // effects are 7, 2, 2, 4 and 6 for 33, 34, 35, 8 and 37.
      case 34:
        fx = (Fighter)this.layer.spawnActor(12, -1);
        if (fx != null) {
          switch (this.mirrorBit) {
            case 0:
              fx.place(10, (this.posX >> 10) + 35, (this.posY >> 10) - 30);
              fx.accelX = 10 << 10;
              fx.groundY = this.posY; this.prevPosY = fx.groundY;
              break;
            case Integer.MIN_VALUE:
              fx.place(10 | 0x80000000, (this.posX >> 10) - 35, (this.posY >> 10) - 30);
              fx.accelX = -10 << 10;
              fx.groundY = this.posY; this.prevPosY = fx.groundY;
              break;
          }
          fx.attached = true;
          fx.target = this;
          fx.hitEffect = 2;
          fx.state = attackType;
          fx.cooldown = 30;
        }
        this.delay = getAttackDelay(attackType);
        break;
      case 35:
        fx = (Fighter)this.layer.spawnActor(12, -1);
        if (fx != null) {
          switch (this.mirrorBit) {
            case 0:
              fx.place(10, (this.posX >> 10) + 35, (this.posY >> 10) - 30);
              fx.accelX = 4 << 10;
              fx.groundY = this.posY; this.prevPosY = fx.groundY;
              break;
            case Integer.MIN_VALUE:
              fx.place(10 | 0x80000000, (this.posX >> 10) - 35, (this.posY >> 10) - 30);
              fx.accelX = -4 << 10;
              fx.groundY = this.posY; this.prevPosY = fx.groundY;
              break;
          }
          fx.attached = true;
          fx.target = this;
          fx.hitEffect = 2;
          fx.state = attackType;
          fx.cooldown = 20;
        }
        this.delay = getAttackDelay(attackType);
        break;
      case 8:
        fx = (Fighter)this.layer.spawnActor(12, -1);
        if (fx != null) {
          switch (this.mirrorBit) {
            case 0:
              fx.place(12, (this.posX >> 10) + 35, (this.posY >> 10) - 30);
              fx.accelX = 10 << 10;
              fx.groundY = this.posY; this.prevPosY = fx.groundY;
              break;
            case Integer.MIN_VALUE:
              fx.place(12 | 0x80000000, (this.posX >> 10) - 35, (this.posY >> 10) - 30);
              fx.accelX = -10 << 10;
              fx.groundY = this.posY; this.prevPosY = fx.groundY;
              break;
          }
          fx.attached = true;
          fx.target = this;
          fx.hitEffect = 4;
          fx.state = attackType;
          fx.cooldown = 30;
        }
        this.delay = getAttackDelay(attackType);
        break;
      case 37:
        fx = (Fighter)this.layer.spawnActor(12, -1);
        if (fx != null) {
          switch (this.mirrorBit) {
            case 0:
              fx.place(14, (this.posX >> 10) + 35, (this.posY >> 10) - 30);
              fx.accelX = 20 << 10;
              fx.groundY = this.posY; this.prevPosY = fx.groundY;
              break;
            case Integer.MIN_VALUE:
              fx.place(14 | 0x80000000, (this.posX >> 10) - 35, (this.posY >> 10) - 30);
              fx.accelX = -20 << 10;
              fx.groundY = this.posY; this.prevPosY = fx.groundY;
              break;
          }
          fx.attached = true;
          fx.target = this;
          fx.hitEffect = 6;
          fx.state = attackType;
          fx.cooldown = 30;
        }
        this.delay = getAttackDelay(attackType);
        break;
    }
  }

  /**
   * Neither argument is read. The call spawns the same projectile as attack 37 in startAttack and
   * stores attack 37's delay.
   */
  public final void startSpecialAttack(int family, int finisherIndex) {
    Fighter fx = null;

    fx = (Fighter)this.layer.spawnActor(12, -1);
    if (fx != null) {
      switch (this.mirrorBit) {
        case 0:
          fx.place(14, (this.posX >> 10) + 35, (this.posY >> 10) - 30);
          fx.accelX = 20 << 10;
          fx.groundY = this.posY; this.prevPosY = fx.groundY;
          break;
        case Integer.MIN_VALUE:
          fx.place(14 | 0x80000000, (this.posX >> 10) - 35, (this.posY >> 10) - 30);
          fx.accelX = -20 << 10;
          fx.groundY = this.posY; this.prevPosY = fx.groundY;
          break;
      }
      fx.attached = true;
      fx.target = this;
      fx.hitEffect = 6;
      fx.state = 37;
      fx.cooldown = 30;
    }
    this.delay = getAttackDelay(37);
  }

  /**
   * Starts from TIMINGS[0], or 5 for a type-50 actor in shapeIndex 7. Attacks 8, 13, 34, 9, 10 and
   * 11 replace that base with their own TIMINGS entry, even for type 50. Player types get ten
   * times the base. Example: a player using attack 10 gets TIMINGS[1] * 10.
   */
  private int getAttackDelay(int attackType) {
    int baseDelay = Fighter.TIMINGS[0];
    if (this.type == 50 && this.shapeIndex == 7) {
      baseDelay = 5;
    }

    switch (attackType) {
      case 8:
      case 13:
      case 34:
        baseDelay = Fighter.TIMINGS[3];
        break;
      case 9:
        baseDelay = Fighter.TIMINGS[0];
        break;
      case 10:
        baseDelay = Fighter.TIMINGS[1];
        break;
      case 11:
        baseDelay = Fighter.TIMINGS[2];
        break;
    }
    if (this.isPlayerType()) {
      return baseDelay * 10;
    }
    return baseDelay;
  }

  /**
   * Has two phases. A call while not moving sets up the move and returns false. Each later call
   * moves one step and counts cooldown down, and the call that finds cooldown at zero or below
   * returns true. destTileX and destTileY are shifted by 10 into posX units, and mode 2 or 3 keeps
   * the current Y or X.
   */
  public final boolean moveTo(int destTileX, int destTileY, int mode) {
    if (!this.moving) {
      int destX = 0;
      int destY = destTileY << 10;
      destX = destTileX << 10;
      if (mode == 2) {
        destY = this.posY;
      } else if (mode == 3) {
        destX = this.posX;
      }

      this.accelX = destX - this.posX;
      this.accelY = destY - this.posY;

      // Four pixels per frame unless stopped, in which case moveSpeed. Example: 40 pixels to the
      // right is 40960 units, giving frames = 10 and accelX = 4096.
      int speed = 4096;
      if (this.stopped) {
        speed = this.moveSpeed;
      }

      int absX = this.accelX;
      int absY = this.accelY;
      if (absX < 0) {
        absX = -absX;
      }
      if (absY < 0) {
        absY = -absY;
      }
      if (absX == 0) {
        absX = 1;
      }
      if (absY == 0) {
        absY = 1;
      }

      int directionFlag;
      int frames;

      if (absX > absY) {
        directionFlag = this.accelX > 0 ? 0 : Integer.MIN_VALUE;
        frames = absX / speed;
        if (frames == 0) {
          frames = 1;
        }
        this.accelX = (this.accelX / absX) * speed;
        this.accelY = (this.accelY / absY) * (absY / frames);
      } else {
        directionFlag = this.accelY > 0 ? 2 : 1;
        frames = absY / speed;
        if (frames == 0) {
          frames = 1;
        }
        this.accelY = (this.accelY / absY) * speed;
        this.accelX = (this.accelX / absX) * (absX / frames);
      }

      if (this.accelX != 0 || this.accelY != 0 || directionFlag != this.facing
        || this.state != 1) {
        this.facing = directionFlag;
        if (Settings.paused) {
          this.mirrorBit = this.accelX > 0 ? 0 : Integer.MIN_VALUE;
        } else {
          this.mirrorBit = (destX < Sprite.player.posX) ? 0 : Integer.MIN_VALUE;
        }

        if (this.type == 11) {
          this.facing = this.mirrorBit;
        }
        // State 15 prints a message for non-ground types. Its shape is replaced at once by the
        // state-1 call below, while priority 17 remains.
        this.setState(15, this.facing, this.mirrorBit);
        this.priority = 17;
      }
      // Cooldown is the number of steps still to move. Because of this, other code must not change
      // cooldown while a move is running.
      this.cooldown = frames;
      this.setState(1, this.facing, this.mirrorBit);
      this.moving = true;
    } else {
      if (this.cooldown <= 0) {
        if (this.state == 1) {
          this.accelY = 0;
          this.accelX = 0;
          this.setState(0, this.facing, this.mirrorBit);
        }
        this.moving = false;
        // The destination recorded is the one passed to the finishing call, not the one from
        // setup, so callers must keep passing the same values.
        this.targetX = destTileX;
        this.targetY = destTileY;

        return true;
      }
      // Each step moves by accel directly, without the push, ceiling and floor checks that
      // updatePhysics runs.
      this.cooldown--;
      this.advanceFrame();
      this.velX = this.accelX;
      this.velY = this.accelY;
      this.posX += this.velX;
      this.posY += this.velY;
      this.prevPosY = this.posY;
    }
    return false;
  }

  /**
   * Picks a random action, sets accel for it and sets a random cooldown. Action 1 moves left, 2
   * right, 3 up, 4 down and 0 stands still, each at moveSpeed. Accel is cleared first, so only one
   * axis ever moves.
   */
  public final void wander(int avoidAction, int preferredAction, int flashingVal, int idleFacing) {
    int action = 0;

    // Four rolls in ten keep the given action; otherwise pick one that differs from avoidAction.
    int roll = GfxUtil.randomBounded(10);
    // With rolls 4 to 9, roll % 5 gives 4, 0, 1, 2, 3, 4, so action 4 comes up twice as often.
    // When the result equals avoidAction it moves to the next action, wrapping 4 to 0. Example:
    // avoidAction 2 and roll 7 give 3.
    if (roll >= 4) {
      action = roll % 5;
      // avoidAction is compared here with action numbers 0 to 4, not with facing codes.
      if (action == avoidAction) {
        action = (action + 1) % 5;
      }
    } else {
      // preferredAction is not checked against avoidAction. A value outside 0 to 4 matches no case
      // and leaves the actor still, with no state change.
      action = preferredAction;
    }
    this.accelX = 0;
    this.accelY = 0;

    switch (action) {
      case 1:
        if (this.state != 1) {
          setState(1, Integer.MIN_VALUE, Integer.MIN_VALUE);
        }
        this.accelX = -(this.moveSpeed);
        break;
      case 2:
        if (this.state != 1) {
          setState(1, 0, 0);
        }
        this.accelX = this.moveSpeed;
        break;
      case 3:
        if (this.state != 1) {
          setState(1, 1, this.mirrorBit);
        }
        this.accelY = -(this.moveSpeed);
        break;
      case 4:
        if (this.state != 1) {
          setState(1, 2, this.mirrorBit);
        }
        this.accelY = this.moveSpeed;
        break;
      case 0:
        if (this.state != 0) {
          setState(0, idleFacing, this.mirrorBit);
        }
        break;
    }

    // An actor that has a ranged attack and is not stuck decides again sooner: 2 +
    // randomBounded(4) frames against 5 + randomBounded(8).
    if (this.rangedAttackId > 0 && !this.stuck) {
      this.cooldown = 2 + GfxUtil.randomBounded(4);
    } else {
      this.cooldown = 5 + GfxUtil.randomBounded(8);
    }
  }
}
