/*
 * Runs two kinds of scene actor each tick, chosen by type. Type 16 moves from shape 6 to shape 11
 * when the player, in states 3 to 8, can attack it, then removes itself once that animation ends.
 * Type 28, on contact with the player, grants gold, a consumable or a weapon, chosen by
 * dialogState, with targetIndex as the amount or the table index. Each successful grant spawns an
 * effect, reports through a bubble or the world history, and removes the actor.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class NpcActor extends Actor {

    public int dialogState;
    public int targetIndex;

    public NpcActor(int actorType, Animation animation) {
        super(actorType, animation);
    }

    /**
     * Velocity is replaced by accelX and accelY rather than added to, so the actor moves by
     * exactly those amounts each tick; prevPosY is set to the new Y.
     */
    public final void updatePhysics() {
        this.advanceFrame();
        this.velX = this.accelX;
        this.velY = this.accelY;
        int newX = this.posX + this.velX;
        this.posX = newX;
        int newY = this.posY + this.velY;
        this.posY = newY;
        this.prevPosY = newY;
    }

    public final void onTick() {
        switch (this.type) {
            case 16:
                // The low byte of flags holds the current shape.
                if ((this.flags & 255) == 6) {
                    switch (Sprite.player.state) {
                        default:
                            return;
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            if (Sprite.player.canAttack(this)) {
                                this.setShape(11);
                                return;
                            }
                            return;
                    }
                } else {
                    if ((this.flags & 255) == 11) {
                        // When the shape-11 animation ends, the actor is removed and its frame is
                        // pinned to the last one; frame 3 spawns an effect at its position.
                        if (this.isAnimationEnded()) {
                            this.removeFromScene();
                            this.frameIndex = this.animLength - 1;
                            return;
                        } else {
                            if (this.frameIndex == 3) {
                                this.spawnEffect(this.posX, this.posY);
                            }

                            return;
                        }
                    }
                }
                break;
            case 28:
                if (this.collidesWith(Sprite.player, 0)) {
                    switch (this.dialogState) {
                        case 0:
                            // In the gold case targetIndex is the amount, and it is shown after
                            // label 60.
                            Sprite.player.addGold(this.targetIndex);
                            this.spawnEffectAt(1, 3, this);
                            this.showBubble(StringTable.labels[60] + this.targetIndex);
                            this.removeFromScene();
                            return;
                        case 1:
                            RecordInfo record;
                            // Records flagged 9 or 10 take effect at once and show their value as
                            // a percentage; any other record goes into tools if there is room.
                            boolean usable = ((record = Scene.unitTypes[this.targetIndex]).flag == 9) || (record.flag == 10);
                            if (usable) {
                                Scene.unitTypes[this.targetIndex].applyEffect(1);
                                this.spawnEffectAt(1, 3, this);
                                this.showBubble(StringTable.labels[61] + Scene.unitTypes[this.targetIndex].value + "%");
                                this.removeFromScene();
                                return;
                            } else {
                                if (Sprite.player.tools.hasRoomForType0(this.targetIndex, 1)) {
                                    Sprite.player.tools.addItems(this.targetIndex, 1);
                                    this.spawnEffectAt(1, 3, this);
                                    this.world.addHistory(StringTable.labels[93] + Scene.unitTypes[this.targetIndex].title, 7, 15883856, 15883856);
                                    this.removeFromScene();
                                    return;
                                }

                                // removeFromScene is called only on success. Failure just shows text
                                // 37 again on each tick of contact.
                                this.world.addHistory(StringTable.labels[37], 7, 15883856, 15883856);
                                return;
                            }
                        case 2:
                            // The weapon case follows the tools branch, adding a new weapon of
                            // type targetIndex and naming it from itemTypes.
                            if (Sprite.player.weapons.hasRoomForType2(this.targetIndex, 1)) {
                                Sprite.player.weapons.addNewItem(this.targetIndex);
                                this.spawnEffectAt(1, 3, this);
                                this.world.addHistory(StringTable.labels[93] + Scene.itemTypes[this.targetIndex].name, 7, 15883856, 15883856);
                                this.removeFromScene();
                                return;
                            } else {
                                this.world.addHistory(StringTable.labels[37], 7, 15883856, 15883856);
                                return;
                            }
                        default:
                            return;
                    }
                }
                break;
            default:
                return;
        }

    }

    private void showBubble(String text) {
        ParamBlock block;
        if ((block = Sprite.player.addSlot()) != null) {
            GameCanvas camera;
            // Camera and player positions carry 10 fraction bits, so >> 10 gives pixels: posX
            // 51200 is pixel 50. The bubble sits 2 pixels right of and 5 above the player's screen
            // point and lasts 10. If addSlot returns null, nothing is shown.
            int camX = (camera = this.world.getCanvas()).cameraX >> 10;
            int camY = camera.cameraY >> 10;
            int x = (Sprite.player.posX >> 10) - camX + 2;
            int y = (Sprite.player.posY >> 10) - camY - 5;
            block.label = text;
            block.x = x;
            block.y = y;
            block.lifetime = 10;
        }

    }

    public final void draw(Graphics g, int camX, int camY) {
        super.draw(g, camX, camY);
    }

}
