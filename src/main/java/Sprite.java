/*
 * Manages game sprites kept in one static doubly linked list ordered by groundLevel, and moves,
 * culls, draws and hit-tests them each frame. Sprites are created from the ENTITY_DATA rows and
 * inserted with addToList, which also hands out serial numbers. updateAll then steps every live
 * sprite, and on the same pass it finds the nearest candidate in front of the player and turns it
 * into a small scroll nudge. drawAll paints the list head to tail, so sprites with higher
 * groundLevel are painted over lower ones. The splat and drop helpers search the list from tail to
 * head using the screen positions computed by the last update.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite {

    /**
     * Frame counter shared by every sprite, cycling 0 to 45. It advances only while the serial 46
     * sprite is drawn, and the serial 27 glyph animation reads it.
     */
    private static int animTick = 0;

    /**
     * worldX and worldY are 8.8 fixed point (pixel << 8), while screenX and screenY are whole
     * pixels. lane is the parallax factor derived from groundLevel in resetFields.
     */
    public int screenX, screenY, worldX, worldY, groundLevel, tint, lane;
    public int velX, velY, targetVelX, targetVelY;
    /**
     * offsetX and offsetY are subtracted from the screen position. The hit edges are pixel offsets
     * from screenX and screenY.
     */
    public short offsetX, offsetY, hitLeft, hitRight, hitTop, hitBottom;
    public short collideLeft, collideTop, collideRight, collideBottom;
    public short flags;
    public byte state;
    public short hotspotX, hotspotY, frameWidth, frameHeight;
    public int frameIndex;
    public boolean visible, collidable, dead, onScreen, waiting;
    /**
     * kind -1 means no script is run for the sprite in update.
     */
    public byte direction, kind, subState, subState2;
    /**
     * savedKind and the two saved sub-states hold the values tryDropItem replaced when it swapped
     * kind to targetKind.
     */
    public byte savedKind, savedSubState, savedSubState2, animStep, altKind, animSpeed;
    public byte targetKind, altBoxKind;

    /**
     * prev and next link the draw-ordered list. owner is the sprite this one follows while flag
     * 0x100 is set.
     */
    public Sprite prev, next, owner;
    /**
     * serial is the insertion order from addToList, so it stays unique until reset() sets the
     * counter back to 0.
     */
    public int type, serial;
    /**
     * splatX is an offset from screenX, splatY is the y value passed in, and splatTimer counts
     * down once per drawn frame.
     */
    private int splatX, splatY, splatTimer;
    /**
     * waitTicks is how many times tickWait refuses. pauseFrames is the number of skipped draws to
     * sit out before waiting is cleared.
     */
    private int waitTicks, waitCount, pauseFrames, pauseCounter;

    private static int screensX, screensY;
    public static Sprite nearest;
    /**
     * Results of the nearest-candidate search. updateAll resets nearestDistSq to Integer.MAX_VALUE
     * before each pass.
     */
    public static int nearestDistSq, nearestDx, nearestDy;
    public static int nextSerial;
    public static Sprite head, tail;
    public static int scrollX;
    public static int scrollY;
    /**
     * Scratch statics shared by every sprite, so update and draw must not run on two threads at
     * once.
     */
    private static int relX;
    private static int relY;
    private static int clipHeight;
    private static int clipY;
    private static int clipX;

    /**
     * lane is computed first because it depends on groundLevel, so callers must set groundLevel
     * before calling this. For groundLevel 183744, (183744 - 45056) / 868 gives 159. For 267263 it
     * gives 255.
     */
    private void resetFields() {
        this.lane = (this.groundLevel - 45056) / 868;
        this.offsetX = 0;
        this.offsetY = 0;
        this.dead = false;
        this.direction = 0;
        this.subState = 0;
        this.subState2 = 0;
        this.collidable = true;
        this.visible = true;
        this.animStep = 0;
        this.waiting = false;
        this.state = 0;
        this.targetVelY = 0;
        this.targetVelX = 0;
        this.velX = 0;
        this.velY = 0;
        this.splatX = -1;
        this.splatY = -1;
        this.splatTimer = 0;
        this.owner = null;
    }

    /**
     * Puts a sprite back at its table position, frame, kind and flags. kill uses this for
     * respawning types. The table flags replace the current ones, so bits such as 0x10 are
     * dropped.
     */
    private void reinitFromTable() {
        // Shift binds looser than minus, so this is (x - (groundLevel >> 9)) << 8, matching the
        // constructor when flag 32 is clear.
        this.worldX = ENTITY_DATA[this.type][2] - (ENTITY_DATA[this.type][4] >> 9) << 8;
        this.worldY = ENTITY_DATA[this.type][3] << 8;
        this.groundLevel = ENTITY_DATA[this.type][4];
        setFrame(ENTITY_DATA[this.type][0]);
        this.kind = (byte) (ENTITY_DATA[this.type][1] & 0xFF);
        this.flags = (short) (ENTITY_DATA[this.type][5] & 0xFFFF);
        resetFields();
    }

    public Sprite(int frame, int kind, int x, int y,
            int groundLevel, int flags, int type) {

        this.type = type;
        int actualX;
        // Types 23 to 28 ignore the given x and get a random horizontal position.
        if (this.type >= 23 && this.type <= 28) {
            actualX = RandomUtil.range(0, 1044);
        } else {
            actualX = x;
        }

        // Without flag 32 the x is shifted left by groundLevel >> 9. For x 100 and groundLevel
        // 183744 that is (100 - 358) << 8 = -66048.
        if ((flags & 32) == 0) {
            this.worldX = (actualX - (groundLevel >> 9)) << 8;
        } else {
            this.worldX = actualX << 8;
        }
        this.worldY = y << 8;

        this.groundLevel = groundLevel;
        this.tint = this.groundLevel;

        setFrame(frame);
        this.kind = (byte) (kind & 0xFF);
        this.flags = (short) (flags & 0xFFFF);
        // resetFields runs after groundLevel is set because lane is derived from it. It also sets
        // collidable, which flag 2048 overrides just below.
        resetFields();

        if ((flags & 2048) != 0) {
            this.collidable = false;
        }
    }

    public final void setSplat(int x, int y, int duration) {
        this.splatX = x;
        this.splatY = y;
        this.splatTimer = duration;
    }

    /**
     * Sets horizontal target velocity. Negates if bit 0 is set.
     */
    public final void setTargetVelX(int velX) {
        // Flag bit 0 marks a mirrored sprite. It is also what draw checks to pick the mirrored
        // frame, so speeds given here are in the sprite's facing direction.
        if ((this.flags & 1) == 1) {
            this.targetVelX = -velX;
        } else {
            this.targetVelX = velX;
        }
    }

    /**
     * Sets vertical target velocity. Vertical speed is not mirrored.
     */
    public final void setTargetVelY(int velY) {
        this.targetVelY = velY;
    }

    /**
     * Sets horizontal velocity. Negates if bit 0 is set.
     */
    public final void setVelX(int velX) {
        if ((this.flags & 1) == 1) {
            this.velX = -velX;
        } else {
            this.velX = velX;
        }
    }

    /**
     * Frame data is stored as 7 shorts per frame. The pre-increments read entries base+1 to base+4
     * and skip entry base. Index -1, used by table rows without a frame, falls back to frame 0.
     */
    public final void setFrame(int frameIdx) {
        if (frameIdx == -1) {
            frameIdx = 0;
        }
        this.frameIndex = frameIdx;
        int base = frameIdx * 7;
        this.hotspotX = GameAssets.m_framedata[++base];
        this.hotspotY = GameAssets.m_framedata[++base];
        this.frameWidth = GameAssets.m_framedata[++base];
        this.frameHeight = GameAssets.m_framedata[++base];
    }

    public final void update() {
        // Without flag 0x100, velocity eases toward the target by 128 per tick on x and 256 on y,
        // clamped so it never overshoots. For velX 300 with target 0 it goes 172, 44, then 0.
        if ((this.flags & 0x100) == 0) {
            if (this.velX > this.targetVelX) {
                this.velX -= 128;
                if (this.velX < this.targetVelX) {
                    this.velX = this.targetVelX;
                }
            } else if (this.velX < this.targetVelX) {
                this.velX += 128;
                if (this.velX > this.targetVelX) {
                    this.velX = this.targetVelX;
                }
            }

            if (this.velY > this.targetVelY) {
                this.velY -= 256;
                if (this.velY < this.targetVelY) {
                    this.velY = this.targetVelY;
                }
            } else if (this.velY < this.targetVelY) {
                this.velY += 256;
                if (this.velY > this.targetVelY) {
                    this.velY = this.targetVelY;
                }
            }

            this.worldX += this.velX;
            this.worldY += this.velY;
        } else {
            // Attached to the owner sprite: follow it with a fixed offset
            int offX = (this.frameWidth
                    / 5) << 8;
            int offY = (this.frameHeight
                    / 4) << 8;
            this.worldX = this.owner.worldX + offX;
            this.worldY = this.owner.worldY + offY;
            this.groundLevel = this.owner.groundLevel;
        }

        // Leaving the play area means falling below 49152 (192 << 8) while moving down, rising
        // fully above 0 while moving up, or passing 12800 (50 << 8) beyond half of groundLevel on
        // either side while moving outward.
        if ((this.worldY > 49152 && this.velY > 0)
                || (
                        this.worldY + (this.frameHeight << 8) < 0
                                && this.velY < 0)) {
            // Type 29 and above are never removed here. For types 17 to 22 with an owner, the
            // owner is marked dead before kill(), because kill clears the owner link. The turn
            // advances only when the owner has a table type.
            if (this.type < 29) {
                if (this.type < 17 || this.type > 22
                        || this.owner == null) {
                    kill();
                } else {
                    if (this.owner.type < 29) {
                        GameLoop.advanceTurn();
                    }
                    this.owner.dead = true;
                    kill();
                }
            }
            GameLoop.ready = true;
        } else if (this.velX < 0
                && this.worldX + 12800 < -(this.groundLevel >> 1)) {
            if (this.type < 29) {
                if (this.type < 17 || this.type > 22
                        || this.owner == null) {
                    kill();
                } else {
                    if (this.owner.type < 29) {
                        GameLoop.advanceTurn();
                    }
                    this.owner.dead = true;
                    kill();
                }
            }
            GameLoop.ready = true;
        } else if (this.velX > 0
                && this.worldX - 12800 > this.groundLevel >> 1) {
            if (this.type < 29) {
                if (this.type < 17 || this.type > 22
                        || this.owner == null) {
                    kill();
                } else {
                    if (this.owner.type < 29) {
                        GameLoop.advanceTurn();
                    }
                    this.owner.dead = true;
                    kill();
                }
            }
            GameLoop.ready = true;
        }

        if (this.kind != -1) {
            GameLoop.runScript(this);
        }

        // Diagnostic print that runs while the serial counter equals 3.
        if (nextSerial == 3) {
            System.out.println("m_xPos=" + this.worldX);
        }

        // The parallax term scales GameLoop.worldX by lane / 65536, so sprites with a lane near
        // 256 scroll almost fully with the view. The 88 centres the result on the 176 pixel wide
        // screen.
        this.screenX = (this.worldX >> 8)
                - ((this.lane
                        * GameLoop.worldX) >> 16)
                + 88
                - this.offsetX;
        this.screenY = (this.worldY >> 8) - this.offsetY;

        // Culling is done against a 176 by 192 screen. An off-screen sprite stops here, so it is
        // never a nearest candidate.
        if (this.screenX > 176
                || this.screenY > 192
                || this.screenX + this.frameWidth < 0
                || this.screenY + this.frameHeight < 0) {
            this.onScreen = false;
            GameLoop.ready = true;
            return;
        }

        this.onScreen = true;
        GameLoop.ready = true;
        // Only collidable sprites with flag 1024 are candidates. The hit-box centre must lie on
        // the side the player is moving toward on each axis. With zero velocity either side is
        // accepted, but not an exact zero offset.
        if ((this.flags & 1024) != 0
                && this.collidable) {
            relX = (this.screenX + this.offsetX
                    + ((this.hitLeft + this.hitRight) >> 1))
                    - GameLoop.playerX;
            if ((GameLoop.velX <= 0 && relX < 0)
                    || (GameLoop.velX >= 0 && relX > 0)) {
                relY = (this.screenY
                        + this.offsetY
                        + ((this.hitBottom + this.hitTop)
                                >> 1))
                        - GameLoop.playerY;
                if ((GameLoop.velY <= 0 && relY < 0)
                        || (
                                GameLoop.velY >= 0 && relY > 0)) {
                    // Keeps the smallest squared distance seen so far in this pass. A later sprite
                    // at an equal distance does not replace the earlier one.
                    if (relX * relX + relY * relY < nearestDistSq) {
                        nearest = this;
                        nearestDistSq = relX * relX
                                + relY * relY;
                        nearestDx = relX;
                        nearestDy = relY;
                    }
                }
            }
        }
    }

    /**
     * Flag 0x200 turns removal into a respawn at the table position, so the sprite stays in the
     * list. Otherwise it is only marked dead, and updateAll unlinks it on its next pass.
     */
    public final void kill() {
        clearTarget();
        if ((this.flags & 0x200) == 0) {
            this.dead = true;
        } else {
            reinitFromTable();
        }
    }

    /**
     * Called once per tick, it refuses waitTicks times and then keeps returning true. Each refusal
     * sets a blink period of four skipped draws per remaining tick. With waitTicks 2 that is 8,
     * then 4, then true.
     */
    public final boolean tickWait() {
        if (this.waitCount < this.waitTicks) {
            this.waiting = true;
            this.pauseFrames = (
                    this.waitTicks - this.waitCount)
                    * 4;
            this.pauseCounter = 0;
            this.waitCount++;
            return false;
        }
        this.waiting = false;
        return true;
    }

    public final void draw(Graphics g) {
        // A waiting sprite is drawn only on odd frameCounter values, so it blinks. The else branch
        // counts the skipped draws, including draws of an invisible sprite, and clears waiting
        // once pauseFrames have passed.
        if (this.visible && (!this.waiting
                || (
                        (
                                GameView.frameCounter
                                        & 1) != 0))) {
            if (this.collidable && this.onScreen) {
                // Flag 0x20 sprites are drawn as a number from animStep using drawDigits instead
                // of a frame.
                if ((this.flags & 0x20) != 0) {
                    GameLoop.drawDigits(g, this.animStep,
                            173,
                            this.screenX,
                            this.screenY, true);
                } else {
                    // The clip is trimmed to the 0 to 192 rows. clipX is used only to place the
                    // splat.
                    clipHeight = this.frameHeight;
                    clipX = this.screenX
                            - this.hotspotX;
                    clipY = this.screenY;
                    // Example: screenY -10 with height 40 gives clipY 0 and clipHeight 30. screenY
                    // 180 with height 40 gives clipHeight 12.
                    if (clipY < 0) {
                        clipHeight -= -this.screenY;
                        clipY = 0;
                    }
                    if (clipY > 192
                            - clipHeight) {
                        clipHeight = 192
                                - clipY;
                    }
                    g.setClip(this.screenX, clipY,
                            this.frameWidth, clipHeight);
                    // The base target always shows frame 185, whatever its script set.
                    if (this.type == 29) {
                        this.frameIndex = 185;
                    }
                    if ((this.flags & 1) == 0) {
                        GameAssets.drawFrame(g,
                                this.frameIndex,
                                this.screenX, clipY);
                    } else {
                        GameAssets.drawFrameMirrored(g,
                                this.frameIndex,
                                this.screenX, clipY);
                    }
                    if (this.splatTimer > 0) {
                        int splatBase;
                        if (this.serial < 47) {
                            splatBase = 148;
                        } else {
                            splatBase = 144;
                        }
                        // Frame index steps down as the timer runs. A 40-tick splat starts at base
                        // + 4 and ends at base. Serials from 47 up use the block at 144.
                        GameAssets
                                .drawFrame(
                                        g,
                                        splatBase
                                                + (
                                                        this.splatTimer
                                                                / 10),
                                        (clipX
                                                + this.splatX)
                                                - 10,
                                        this.splatY + 4);
                        this.splatTimer--;
                    }
                }
            }
            int backtileY;
            // The serial 27 sprite draws two rows of 7 glyphs, 12 pixels apart, at the serial 16
            // sprite's position, so that sprite must be in the list. A top glyph i scrambles until
            // animTick reaches 5*i. An even bottom glyph scrambles until animTick reaches
            // 7*(10-i), and an odd bottom glyph never scrambles.
            if (this.serial == 27) {
                int backtileX = findBySerial(
                        16).screenX;
                backtileY = findBySerial(
                        16).screenY;
                for (int shakeIdx = 0; shakeIdx < 7; shakeIdx++) {
                    int topGlyph;
                    if (animTick < 5 * shakeIdx) {
                        topGlyph = 124
                                + RandomUtil.range(0,
                                        10);
                    } else {
                        topGlyph = 124
                                + shakeIdx;
                    }
                    GameAssets.drawFrame(g,
                            topGlyph,
                            backtileX + 12 * shakeIdx,
                            backtileY + 72);
                    int bottomGlyph;
                    if (animTick < 7
                            * (10 - shakeIdx)
                            && shakeIdx % 2 == 0) {
                        bottomGlyph = 124
                                + RandomUtil.range(0,
                                        10);
                    } else {
                        bottomGlyph = 124
                                + shakeIdx;
                    }
                    GameAssets.drawFrame(g,
                            bottomGlyph,
                            backtileX + 12 * shakeIdx,
                            backtileY + 82);
                }
            }
            // The serial 46 sprite draws overlays at x offsets 9, 39 and 69, each during its own
            // animTick windows. This branch is also the only place animTick advances, so the
            // shared cycle runs at this sprite's draw rate.
            if (this.serial == 46) {
                screensX = findBySerial(46).screenX;
                screensY = findBySerial(46).screenY;
                if (animTick > 10 && animTick < 20) {
                    GameAssets.drawFrame(g, 186,
                            screensX + 9,
                            screensY + 27);
                }
                if (animTick > 40 && animTick < 45) {
                    GameAssets.drawFrame(g, 187,
                            screensX + 9,
                            screensY + 27);
                }
                if (animTick > 7 && animTick < 15) {
                    GameAssets.drawFrame(g, 188,
                            screensX + 39,
                            screensY + 27);
                }
                if (animTick > 32 && animTick < 40) {
                    GameAssets.drawFrame(g, 189,
                            screensX + 39,
                            screensY + 27);
                }
                if (animTick > 0 && animTick < 12) {
                    GameAssets.drawFrame(g, 190,
                            screensX + 69,
                            screensY + 27);
                }
                if (animTick > 13 && animTick < 22) {
                    GameAssets.drawFrame(g, 191,
                            screensX + 69,
                            screensY + 27);
                }
                if (animTick < 45) {
                    animTick++;
                } else {
                    animTick = 0;
                }
            }
        } else if (this.pauseCounter < this.pauseFrames) {
            this.pauseCounter++;
        } else {
            this.waiting = false;
        }
    }

    /**
     * Walks backward from the tail so the last-drawn sprite is tested first. tail must be
     * non-null, and only the first hit gets a splat.
     */
    public static final boolean trySplatWall(int tx, int ty) {
        Sprite s = tail;
        do {
            // Serials 16 to 30 use a fixed 48 by 96 pixel box from the screen position. Positions
            // come from the last update, so this must be called after updateAll.
            if (s.serial >= 16
                    && s.serial <= 30
                    && tx >= s.screenX
                    && tx <= s.screenX + 48
                    && ty >= s.screenY
                    && ty <= s.screenY + 96) {
                // Clamps the splat x so it stays inside the 48-pixel hit box.
                if (tx > s.screenX + 36) {
                    tx = s.screenX + 36;
                }
                s.setSplat(tx - s.screenX, ty, 40);
                GameAssets.playSound(7);
                return true;
            }
            s = s.prev;
        } while (s != null);
        return false;
    }

    /**
     * Each serial group has its own hit box. A hit shows a 40-tick splat and plays sound 7.
     */
    public static final boolean trySplatScenery(int tx, int ty) {
        Sprite s = tail;
        do {
            // Serials 48 to 50 use a narrow column 26 pixels wide that is the full 192 rows tall.
            // Serials 47 and 46 use boxes inset 20 pixels from the top.
            if (s.serial >= 48 && s.serial <= 50) {
                if (tx >= s.screenX + 16
                        && tx <= s.screenX + 42
                        && ty >= s.screenY
                        && ty <= s.screenY
                                + 192) {
                    s.setSplat(tx - s.screenX, ty, 40);
                    GameAssets.playSound(7);
                    return true;
                }
            } else if (s.serial == 47) {
                if (tx >= s.screenX + 14
                        && tx <= s.screenX + 110
                        && ty >= s.screenY + 20
                        && ty <= s.screenY + 120) {
                    s.setSplat(tx - s.screenX, ty, 40);
                    GameAssets.playSound(7);
                    return true;
                }
            } else if (s.serial == 46
                    && tx >= s.screenX + 12
                    && tx <= s.screenX + 78
                    && ty >= s.screenY + 20
                    && ty <= s.screenY + 86) {
                s.setSplat(tx - s.screenX, ty, 40);
                GameAssets.playSound(7);
                return true;
            }
            s = s.prev;
        } while (s != null);
        return false;
    }

    /**
     * Only types 17 to 22 count, and only while kind is one of the listed script labels.
     */
    public static final boolean isAttacker(Sprite s) {
        if (s.type > 16 && s.type < 23
                && (
                        s.kind == 3
                                || s.kind == 7
                                || s.kind == 11
                                || s.kind == 15
                                || s.kind == 16
                                || s.kind == 17
                                || s.kind == 18
                                || s.kind == 19
                                || s.kind == 20
                                || s.kind == 21
                                || s.kind == 22)) {
            return true;
        }
        return false;
    }

    /**
     * A type 29 sprite counts as the base target only while it follows no owner.
     */
    public static final boolean isBaseTarget(Sprite s) {
        if (s.type == 29 && s.owner == null) {
            return true;
        }
        return false;
    }

    /**
     * A hit swaps kind to targetKind, the hit label that opcode 228 sets, saves kind and the
     * sub-states so they can be restored, and sets flag 0x10. A hit on a sprite with targetKind -1
     * changes nothing and the search continues.
     * Hitting the base target costs 60 points.
     */
    public static final boolean tryDropItem(int tx, int ty, boolean isRight) {
        Sprite s = tail;
        do {
            // Only the first sprite, from the tail, that is both hit and has a targetKind is
            // changed. One base target hit ends the search even if a later sprite would also
            // match.
            if (isAttacker(s)) {
                if (tx >= s.screenX + s.hitLeft
                        && tx <= s.screenX + s.hitRight
                        && ty >= s.screenY + s.hitTop
                        && ty <= s.screenY + s.hitBottom) {
                    if (s.targetKind != -1) {
                        s.savedKind = s.kind;
                        s.savedSubState = s.subState;
                        s.savedSubState2 = s.subState2;
                        s.kind = s.targetKind;
                        s.subState = 0;
                        s.flags |= 0x10;
                        return true;
                    }
                }
            } else if (isBaseTarget(s)) {
                // The base target's hit box is fixed at 22 by 32 pixels from its screen position.
                if (tx >= s.screenX
                        && tx <= s.screenX + 22
                        && ty >= s.screenY
                        && ty <= s.screenY + 32) {
                    GameLoop.score -= 60;
                    return true;
                }
            }
            s = s.prev;
        } while (s != null);
        return false;
    }

    /**
     * Returns the first sprite in draw order of type 23 to 29 on the same groundLevel whose
     * horizontal span holds s's centre x, skipping s itself. Returns -1 when none match.
     */
    public static final int findOverlappingSerial(Sprite s) {
        for (Sprite cur = head; cur != null; cur = cur.next) {
            int centerX = s.screenX
                    + s.frameWidth / 2;
            if (cur.serial != s.serial
                    && cur.type >= 23
                    && cur.type <= 29
                    && cur.groundLevel
                            == s.groundLevel
                    && centerX >= cur.screenX
                    && centerX <= cur.screenX
                            + cur.frameWidth) {
                return cur.serial;
            }
        }
        return -1;
    }

    /**
     * Linear search from the head. It returns the first match, or null when no sprite has that
     * serial.
     */
    public static final Sprite findBySerial(int serial) {
        Sprite cur = head;
        while (cur != null) {
            if (cur.serial == serial) {
                return cur;
            }
            cur = cur.next;
        }
        return null;
    }

    /**
     * Clears this sprite's targeting state and its owner's link back to it.
     */
    private void clearTarget() {
        // Clearing mask 0xFEFF drops bit 0x100, so update stops following an owner. If the owner
        // itself follows someone, its own bit and owner link are cleared as well.
        this.flags = (short) (this.flags & 0xFEFF);
        if (this.owner != null) {
            if (this.owner.owner != null) {
                this.owner.flags = (short) (this.owner.flags & 0xFEFF);
                this.owner.owner = null;
            }
            this.owner = null;
        }
    }

    /**
     * Resets flags and tears down parent-child ownership for every sprite.
     */
    public static final void releaseAll() {
        // Every sprite loses bit 0x100 and its owner link, so no sprite follows another after
        // this.
        for (Sprite cur = head; cur != null; cur = cur.next) {
            cur.flags = (short) (cur.flags & 0xFEFF);
            if (cur.owner != null) {
                if (cur.owner.owner != null) {
                    cur.owner.owner = null;
                }
                cur.owner = null;
            }
        }
    }

    public static final void setTint(Sprite s, byte paletteIdx) {
        // paletteIdx must be 0 to 2. The three values are the groundLevels used by the table rows.
        s.tint = PALETTE[paletteIdx];
    }

    /**
     * Resets only the static list state and serial counter. Sprites still linked to one another
     * keep their links, and clearList is the method that unlinks them.
     */
    public static final void reset() {
        nextSerial = 0;
        head = null;
        tail = null;
        scrollX = 0;
        scrollY = 0;
    }

    /**
     * Frame, kind and flags come from the table row, while position and groundLevel come from the
     * caller.
     */
    public static final Sprite spawn(int typeIdx, short x, short y,
            int groundLevel) {
        Sprite s = new Sprite(ENTITY_DATA[typeIdx][0],
                ENTITY_DATA[typeIdx][1], x, y, groundLevel,
                ENTITY_DATA[typeIdx][5], typeIdx);
        return addToList(s);
    }

    public static final Sprite spawnFromTable(int typeIdx) {
        Sprite s = new Sprite(
                ENTITY_DATA[typeIdx][0],
                ENTITY_DATA[typeIdx][1],
                ENTITY_DATA[typeIdx][2],
                ENTITY_DATA[typeIdx][3],
                ENTITY_DATA[typeIdx][4],
                ENTITY_DATA[typeIdx][5], typeIdx);
        return addToList(s);
    }

    /**
     * The list stays sorted by ascending groundLevel. A new sprite goes after any with an equal
     * level, so among equals it is drawn last. Flag 32 sprites are always appended at the tail.
     */
    public static final Sprite addToList(Sprite s) {
        if (head == null) {
            head = s;
            tail = s;
        } else {
            Sprite prev = head;
            Sprite cur = head;
            if ((s.flags & 32) != 0) {
                while (cur != null) {
                    prev = cur;
                    cur = cur.next;
                }
            } else {
                // Example: with levels 162864, 183744 and 267263 in the list, a sprite at 200449
                // stops before 267263 and is linked after 183744.
                while (cur != null
                        && cur.groundLevel <= s.groundLevel) {
                    prev = cur;
                    cur = cur.next;
                }
            }
            // cur still equal to head means the new level is below the head's, so the sprite
            // becomes the new head and its prev stays null.
            if (cur != head) {
                prev.next = s;
                if (cur != null) {
                    cur.prev = s;
                } else {
                    tail = s;
                }
            } else {
                cur.prev = s;
                head = s;
            }
            s.next = cur;
            if (head != s) {
                s.prev = prev;
            }
        }
        s.serial = nextSerial;
        nextSerial++;
        return s;
    }

    /**
     * Unlinks every sprite from the head onward. Only nearest is reset besides head, so tail and
     * the serial counter are left for reset() to clear.
     */
    public static final void clearList() {
        Sprite cur = head;
        while (cur != null) {
            head = cur.next;
            cur.prev = null;
            cur.next = null;
            cur = head;
        }
        nearest = null;
    }

    public static final void drawAll(Graphics g, int ox, int oy) {
        // The translation shifts every sprite's drawing by (ox, oy) and is undone afterwards, so
        // the caller gets its Graphics origin back. Note that draw sets a clip without restoring
        // it.
        g.translate(ox, oy);
        Sprite cur = head;
        while (cur != null) {
            cur.draw(g);
            cur = cur.next;
        }
        g.translate(-ox, -oy);
    }

    public static final void setWaitForAll(int level) {
        int maxTicks;
        // Level 4 and levels above 10 use the default of 5. Only types 17 to 22 get a random wait
        // count.
        switch (level) {
            default: maxTicks = 5; break;
            case 0: case 1: maxTicks = 1; break;
            case 2: case 3: maxTicks = 2; break;
            case 5: case 6: case 7: maxTicks = 3; break;
            case 8: case 9: case 10: maxTicks = 4; break;
        }
        Sprite cur;
        cur = head;
        while (cur != null) {
            if (cur.type >= 17 && cur.type <= 22) {
                cur.waitTicks = RandomUtil.range(0, maxTicks);
                cur.waitCount = 0;
            }
            cur = cur.next;
        }
    }

    /**
     * head must be non-null, because the do-while reads head's fields before any check. Dead
     * sprites are skipped by relinking the previous sprite's next. Live sprites are updated in
     * list order, which fills in the nearest candidate.
     */
    public static final void updateAll() {
        nearest = null;
        nearestDistSq = Integer.MAX_VALUE;
        scrollX = 0;
        scrollY = 0;
        Sprite cur = head;
        Sprite prev = null;
        do {
            if (cur.dead) {
                if (prev == null) {
                    head = cur.next;
                } else {
                    prev.next = cur.next;
                }
                cur = cur.next;
            } else {
                cur.update();
                prev = cur;
                cur = cur.next;
            }
        } while (cur != null);
        // The nudge applies only when the nearest sprite is within 64 pixels on both axes. It aims
        // to bring the offset out to ±64, and the else branch also runs when the offset is
        // positive but the matching direction flag is set.
        if (nearest != null && nearestDx > -64
                && nearestDx < 64 && nearestDy > -64 && nearestDy < 64) {
            if (nearestDx > 0 && !GameLoop.goingLeft) {
                scrollX = 64 - nearestDx;
            } else if (!GameLoop.goingRight) {
                scrollX = -64 - nearestDx;
            }
            if (nearestDy > 0 && !GameLoop.goingUp) {
                scrollY = 64 - nearestDy;
            } else if (!GameLoop.goingDown) {
                scrollY = -64 - nearestDy;
            }
            // Shifting right by 5 divides by 32, rounding toward negative infinity. For dx 20 this
            // gives 44 >> 5 = 1. For dx -1 it gives -63 >> 5 = -2, which the clamp below limits to
            // -1.
            scrollX >>= 5;
            scrollY >>= 5;
            if (nearestDx > 0 && scrollX > nearestDx) {
                scrollX = nearestDx;
            }
            if (nearestDx < 0 && scrollX < nearestDx) {
                scrollX = nearestDx;
            }
            if (nearestDy > 0 && scrollY > nearestDy) {
                scrollY = nearestDy;
            }
            if (nearestDy < 0 && scrollY < nearestDy) {
                scrollY = nearestDy;
            }
        }
    }

    // Spawn table rows: frame, kind, x, y, groundLevel, flags
    static {
        // Rows 0 to 16 are frame-only sprites with no script. Rows 17 to 22 and 23 to 28 come in
        // left and right sets, and the right sets have flag bit 0 set so they face the other way.
        // Row 29 is the base target.
        int[][] gameData = new int[30][];
        gameData[0] = new int[] { 0, -1, 0, 0, 162864, 128 };
        gameData[1] = new int[] { 1, -1, 0, 0, 183744, 128 };
        gameData[2] = new int[] { 2, -1, 0, 0, 183744, 128 };
        gameData[3] = new int[] { 3, -1, 0, 0, 183744, 128 };
        gameData[4] = new int[] { 4, -1, 0, 0, 183744, 128 };
        gameData[5] = new int[] { 5, -1, 0, 0, 183744, 128 };
        gameData[6] = new int[] { 6, -1, 0, 0, 183744, 128 };
        gameData[7] = new int[] { 7, -1, 0, 0, 183744, 128 };
        gameData[8] = new int[] { 8, -1, 0, 0, 183744, 128 };
        gameData[9] = new int[] { 9, -1, 0, 0, 183744, 128 };
        gameData[10] = new int[] { 10, -1, 0, 0, 183744, 128 };
        gameData[11] = new int[] { 11, -1, 0, 0, 183744, 128 };
        gameData[12] = new int[] { 12, -1, 0, 0, 183744, 128 };
        gameData[13] = new int[] { 13, -1, 0, 0, 183744, 128 };
        gameData[14] = new int[] { 14, -1, 0, 0, 183744, 128 };
        gameData[15] = new int[] { 15, -1, 0, 0, 183744, 128 };
        gameData[16] = new int[] { 16, -1, 0, 0, 183744, 128 };
        gameData[17] = new int[] { -1, 3, -40, 12, 267263, 520 };
        gameData[18] = new int[] { -1, 7, -40, 18, 200449, 520 };
        gameData[19] = new int[] { -1, 11, -40, 24, 183745, 520 };
        gameData[20] = new int[] { -1, 3, 1083, 12, 267263, 521 };
        gameData[21] = new int[] { -1, 7, 823, 18, 200449, 521 };
        gameData[22] = new int[] { -1, 11, 757, 24, 183745, 521 };
        gameData[23] = new int[] { -1, 27, 40, 145, 267263, 512 };
        gameData[24] = new int[] { -1, 31, 20, 135, 200449, 512 };
        gameData[25] = new int[] { -1, 35, 10, 120, 183745, 512 };
        gameData[26] = new int[] { -1, 27, 1053, 145, 267263, 513 };
        gameData[27] = new int[] { -1, 31, 803, 135, 200449, 513 };
        gameData[28] = new int[] { -1, 35, 757, 120, 183745, 513 };
        gameData[29] = new int[] { 185, -1, 0, 145, 267263, 512 };
        ENTITY_DATA = gameData;
    }
    private static final int[][] ENTITY_DATA;

    public static final int[] PALETTE = new int[] { 267263, 200449, 183745 };
}
