/**
 * One actor on the road. It holds its own sprite animation state, a per-kind update in
 * update(), and projection to the screen. Static fields hold data shared by every actor: scratch
 * values, and the single set of steering, health and input state used by kind 1.
 */
public final class GameActor {

    /**
     * Length of one car record in GameCanvas.carTable. Offset 4 of a record is a gear index, and
     * five-byte gear entries start at offset 5.
     */
    public static final int CAR_DATA_WIDTH = 65;

    /**
     * Loads the current frame record into the sprite fields. With no stage or no tile
     * sizes, the previous values stay.
     */
    public final void updateFrame() {
        // Each early return keeps the sprite fields from the last load. This lets the constructors
        // preset spriteW and spriteH for kind 8 before calling this.
        if (stage == null) {
            return;
        }
        if (stage.tileSizes == null) {
            return;
        }
        // Row lengths are unsigned bytes. When frameIndex reaches the length it wraps to 0 and
        // loopCount counts one finished pass. A row of 4 frames plays 0, 1, 2, 3 and then restarts
        // with loopCount 1.
        if (frameIndex >= (stage.rowLengths[animIndex] & 0xFF)) {
            frameIndex = 0;
            loopCount++;
        }
        // For a moment spriteId holds the global frame record number: the row's first record plus
        // frameIndex. With rowStarts[2] = 10 and frameIndex 3 it is record 13, at byte offset 65.
        spriteId = stage.rowStarts[animIndex] + frameIndex;
        // Records are five bytes wide. frameOffset is kept in a field because advanceFrame later
        // reads the tick byte at frameOffset + 2 without reloading the record.
        frameOffset = spriteId * 5;
        // The sprite index has 13 bits: byte 0 gives the low eight and the low five bits of byte 1
        // give the high ones. Bytes 0x34 and 0x21 give 0x134, which is 308, and leave 0x20 for
        // mirrorBits.
        spriteId = (readByte(stage.pixelRecords,frameOffset + 0) & 0xFF)
                | ((readByte(stage.pixelRecords,frameOffset + 1) & 0x1F) << 8);
        spriteTag = readByte(stage.pixelRecords,frameOffset + 3);
        frameHint = readByte(stage.pixelRecords,frameOffset + 4);
        // Only the top three bits of byte 1 are kept, and drawing later uses just the 0xC0 part of
        // them.
        mirrorBits = readByte(stage.pixelRecords,(frameOffset + 1)) & 0xE0;
        // With stage flag 0x200, each sprite has its own width and height, looked up by the
        // decoded sprite index. Otherwise every frame shares the stage's base size.
        if ((stage.flags & 0x200L) != 0L) {
            spriteW = stage.widths[spriteId] & 0xFF;
            spriteH = stage.heights[spriteId] & 0xFF;
        } else {
            spriteW = stage.baseWidth;
            spriteH = stage.baseHeight;
        }
    }

    /**
     * Switches animation row. Re-selecting the current row keeps its frame and tick
     * progress. Only indices at or above the row count fall back to row 0.
     */
    public final void setAnimation(int idx) {
        if (stage == null) {
            return;
        }
        if (idx >= stage.rowStarts.length) {
            idx = 0;
        }
        if (idx != animIndex) {
            tickAcc = 0;
            frameIndex = 0;
            loopCount = 0;
        }
        animIndex = idx;
        // The reload runs even when the row is unchanged. The sprite fields are refreshed, and a
        // frameIndex past the end of the row wraps at once.
        updateFrame();
    }

    /**
     * Steps the animation clock by tickStep. A frame lasts until the accumulator reaches
     * its tick byte. For example, 9 ticks with the default step of 3 advance once every 3 calls.
     */
    public final void advanceFrame() {
        if (stage == null) {
            return;
        }
        // frameTicks is static scratch, overwritten by whichever actor advanced last, so it only
        // means something inside this call. A tick byte of 0 holds the frame forever.
        frameTicks = stage.pixelRecords[frameOffset + 2] & 0xFF;
        if (frameTicks == 0) {
            return;
        }
        tickAcc += tickStep;
        if (tickAcc < frameTicks) {
            return;
        }
        // The accumulator restarts at 0 instead of keeping the excess. A frame of 8 ticks at step
        // 3 therefore lasts three calls (3, 6, 9), just like a frame of 9.
        tickAcc = 0;
        frameIndex++;
        updateFrame();
    }

    /**
     * Passed to stage.selectLayer right before the sprite is drawn. Kind 10 gets
     * RoadScene.overlayLayer in the constructor.
     */
    public int layer;
    public SpriteSet stage;
    public int posX;
    public int posY;
    /**
     * Distance along the track. The kind 1 car adds speed to it each frame and compares it with
     * the last segmentDist shifted left by 8, so one unit here is 1/256 of a segment distance
     * unit.
     */
    public int worldPos;
    /**
     * stage.draw receives it as its last argument, and kind 8 scales its rectangle by alpha/64.
     * Projected actors get 73728 divided by the lookup scale, and the kind 1 car always gets 0xFF.
     */
    public int alpha;
    /**
     * Kinds 2 and 4 add it to their horizontal offset. The reference actor's facing shifts every
     * projected actor vertically by facing*224/256 pixels.
     */
    public int facing;
    /**
     * Horizontal screen offset from the centre column 64 used at draw time.
     */
    public int offsetX;
    public int halfWidth;
    public int speed;
    public int fastTimer;
    public int topSpeedTimer;
    /**
     * -1 means armed. Kind 4 sets 30 when it reaches the road edge and counts down to -1, so the
     * edge bonus can come again only about 30 frames later.
     */
    public int hitCooldown = -1;
    /**
     * Kind 1 adds to it while boosting and cornering, and it is clamped at 0 each frame. Kind 4
     * adds its forward impulse stats[1] to it.
     */
    public int pace;
    /**
     * For kind 1 it is a road-edge meter, capped at 4096, that decays on frames spent on the road.
     * For kind 4 it is the value from params, compared with the player's score to pick a pacing
     * factor.
     */
    public int score;
    public int spriteW;
    public int spriteH;
    public int spriteTag;
    public int frameHint;
    public int animIndex;
    public int frameIndex;
    /**
     * Byte offset of the current five-byte record in stage.pixelRecords.
     */
    public int frameOffset;
    public int tickAcc;
    /**
     * The three high bits of the frame record's second byte.
     */
    public int mirrorBits;
    public int spriteId;
    public int tickStep = 3;
    /**
     * Bit set that drives behaviour and drawing. Bit 32 hides the actor in both draw paths, and
     * bits 0x40 and 0x80 flip the frame's own mirror bits.
     */
    public int stateFlags;
    public static int frameTicks;
    /**
     * Counts completed passes through the current row and is cleared when the row changes.
     */
    public int loopCount;
    /**
     * Kind 4 uses it to pick its lane limits (seven entries per spawn index in
     * RoadScene.laneLimits) and its spawn distance.
     */
    public int spawnIndex;
    public int kind;
    // per-kind working values: lateral push, forward push, lane, counters, car data
    public int[] stats;
    public int startSpawnIndex;
    /**
     * Step of the kind 5 and kind 10 state machines. 98 is the exit phase, and 99 removes the
     * actor on its next update.
     */
    public int phase;
    /**
     * Frames since the kind 5 or kind 10 sequence began. Past 1000 (kind 5) or 300 (kind 10), the
     * actor is sent to its exit phase.
     */
    public int phaseTimer;
    public int hitCount;
    /**
     * Colour for the kind 10 line, chosen by how long the lock has lasted.
     */
    public int flashColor;
    /**
     * Running average of moveDir, halved toward the new value each frame. posX moves only by the
     * difference, so only changes in steering shift kind 10.
     */
    public int smoothedDir;
    public int accel;
    /**
     * Counter for kinds 5 and 10. For kind 5, each unit moves speed by 256 or 1536. For kind 10,
     * it is added to yOffset in phase 2.
     */
    public int jitter;
    public int yOffset;
    public int verticalSpeed;
    /**
     * True while a kind 5 chase is in phase 2 or kind 10 runs between its setup and exit. While it
     * is set, the kind 1 car has no speed floor off the road.
     */
    public static boolean inCutscene;
    /**
     * Static scratch for the draw flags, rebuilt before each draw call.
     */
    public static int drawFlags;
    public static int bonusCounter = 0;
    /**
     * Each projected actor other than kind 10 adds its yOffset here.
     */
    public static int totalOffset = 0;
    /**
     * Every spawn site in this class stores here the actor it just made or reused.
     */
    public static GameActor lastSpawned; 

    /**
     * Projects this actor to the screen and draws it, and may spawn effects. With another
     * actor it is placed by depth relative to that actor. With null it uses the kind 1 road-slope
     * and lean logic. Results pass through the shared static scratch fields, so nothing called in
     * between may depend on their old values.
     */
    public final void updateRelativeTo(GameActor other) {
        // Bit 32 hides the actor: no projection, no effects and no draw.
        if ((stateFlags & 32) != 0) {
            return;
        }

        // Phase 99 means the actor is removed on its next update, so it is no longer drawn.
        if (phase >= 99) {
            return;
        }

        if (other != null) {
            // Vertical and depth differences are shifted right by 8 before squaring. The
            // horizontal difference is used as it is.
            dxTemp = posX - other.posX;
            dyTemp = posY - other.posY >> 8;
            scaleTemp = worldPos - other.worldPos >> 8;
            distSq = dxTemp * dxTemp + dyTemp * dyTemp + scaleTemp * scaleTemp;
            // Coincident actors give 0 and are not drawn, since there is no distance to scale by.
            if (distSq <= 0) {
                return;
            }
            if (scaleTemp == 0) {
                scaleTemp = 1;
            }
            // lookupScale turns the squared distance into a divisor. alpha is 73728 over it, so a
            // divisor of 288 gives alpha 256 and 576 gives 128.
            scaleTemp = GameCanvas.lookupScale(distSq);
            alpha = 73728 / scaleTemp;
            if ((kind == 2) || (kind == 4)) {
                if ((scaleTemp >> 8) != 0) {
                    dxTemp /= (scaleTemp >> 8);
                }
                dxTemp += facing;
                dxTemp *= 2;
                if (Math.abs(dxTemp) > 0xF) {
                    dxTemp = 0xF * (dxTemp > 0 ? 1 : (dxTemp < 0 ? -1 : 0));
                }

                if (dyTemp > 0xFF) {
                    dyTemp = 0xFF;
                }

                if (dyTemp < 0) {
                    dyTemp = 0;
                }
                // Kinds 2 and 4 switch to row 2 whenever they are projected against another actor.
                // setAnimation keeps their progress if they are already on that row.
                setAnimation(2);
            }
            // The depth difference is recomputed with a shift of 7, twice the earlier value, and
            // used as the perspective divisor. A result of 0 becomes 1 so the division below
            // cannot divide by zero.
            scaleTemp = worldPos - other.worldPos >> 7;
            if (scaleTemp == 0) {
                scaleTemp = 1;
            }
            if (kind != 8) {
                // Screen row: base 0x58, plus the reference actor's facing term, plus the height
                // above the camera over depth. The sprite height shifted left by 9 raises the
                // base. With cameraY - posY = 40960, height 20, divisor 256 and facing 0, the last
                // term is 120 and the row is 208.
                dyTemp = ((other.facing * 224) / 256) + 0x58 + (RoadScene.cameraY - posY - ((stage.heights[spriteId] & 0xFF) << 9)) / scaleTemp;
            } else {
                // Kind 8 uses spriteH scaled by alpha/64 instead of the sprite table height,
                // matching the rectangle it is drawn as further down.
                dyTemp = ((other.facing * 224) / 256) + 0x58 + (RoadScene.cameraY - posY - ((spriteH * alpha) / 64 << 9)) / scaleTemp;
            }

            // A kind 6 actor with bit 1 set on row 0 turns into a kind 7 spark. The spark takes a
            // random row from 0 to 2 and a position jittered by up to 14 pixels each way, and
            // worldPos -1 marks it for screen-space drawing. This actor is removed without being
            // drawn.
            if (kind == 6 && (stateFlags & 1) != 0 && (animIndex == 0)) {
                GameActor spark = lastSpawned = new GameActor(GameCanvas.spriteSets[0][2], 7, null, false);
                spark.setAnimation(0 + Math.abs(GameCanvas.rng.nextInt() % 3));
                spark.posX = 64 + offsetX + GameCanvas.rng.nextInt() % 0xF;
                spark.posY = (dyTemp + GameCanvas.rng.nextInt() % 0xF) - 0xD;
                spark.worldPos = -1;
                GameCanvas.spawn(spark);
                GameCanvas.remove(this);
                return;
            }
        } else {
            // Player path. stunTimer is set to 20 on recovery from a crash. After each decrement,
            // odd counts skip the car, so it blinks every other frame: 19 hidden, 18 drawn, and so
            // on.
            if ((stunTimer != 0)) {
                stunTimer--;
                if ((stunTimer & 1) != 0) {
                    return;
                }
            }
            alpha = 0xff;
            // Road slope of the current segment: height change times 32 over distance change, cut
            // to -1, 0 or 1. A rise of 3 over 64 gives 96/64 = 1, and a rise of 1 over 64 gives 0.
            dyTemp = RoadScene.segmentZ[RoadScene.segIndex + 1] - RoadScene.segmentZ[RoadScene.segIndex];
            scaleTemp = RoadScene.segmentDist[RoadScene.segIndex + 1] - RoadScene.segmentDist[RoadScene.segIndex];
            if (scaleTemp == 0) {
                scaleTemp = 1;
            }
            scaleTemp = (dyTemp * 32) / scaleTemp;
            if (Math.abs(scaleTemp) > 1) {
                scaleTemp = (scaleTemp > 0 ? 1 : (scaleTemp < 0 ? -1 : 0));
            }

            // Lean, from -2 to 2. Without drift bits it is the sign of speedX once |speedX| passes
            // 80. With 0x80000 set it is twice the sign. With only 0x100000 set it grows with
            // weight against car byte 47: weight 30 with byte 47 of 40 gives 1 + 60/40 = 2, and
            // the result is capped at 2.
            if ((stateFlags & 0x180000) == 0) {
                if (Math.abs(speedX) > 80) {
                    dxTemp = (speedX > 0 ? 1 : (speedX < 0 ? -1 : 0));
                } else {
                    dxTemp = 0;
                }
            } else if ((stateFlags & 0x80000) != 0) {
                dxTemp = (speedX > 0 ? 1 : (speedX < 0 ? -1 : 0)) * 2;
            } else {
                dxTemp = (speedX > 0 ? 1 : (speedX < 0 ? -1 : 0)) * (1 + ((weight * 2) / (GameCanvas.carTable[(GameCanvas.carIndex * CAR_DATA_WIDTH) + 47] & 0xFF)));
                if (Math.abs(dxTemp) > 2) {
                    dxTemp = 2 * (dxTemp > 0 ? 1 : (dxTemp < 0 ? -1 : 0));
                }
            }

            if ((stateFlags & 0x4000000) != 0) {
                setAnimation(10);
            } else {
                // With 0x4000000 set (the crash state), the car uses row 10. Otherwise 2 + lean
                // selects rows 0 to 4, plus 5 while 0x10000 is set, which kind 1 sets while
                // braking. For example, lean +1 on a level road while braking gives (2 + 1 + 5) %
                // 5 + 5 = row 8.
                setAnimation((2 + dxTemp + 5 * (1 + scaleTemp)) % 5 + ((stateFlags & 0x10000) != 0 ? 5 : 0));
            }
            // Player screen row: 0x7B, plus the height above the camera shifted right by 8, minus
            // cameraHeight. Kind 10 uses the same expression, less 50, as its target row.
            dyTemp = 0x7b + (RoadScene.cameraY - posY >> 8) - RoadScene.cameraHeight;

            // During a boost, stats[2] runs from 1 to 30 and lifts the car a few pixels: (100 - 1)
            // * 5 / 100 = 4 at the start and 70 * 5 / 100 = 3 at the end.
            if (stats[2] != 0) {
                dyTemp -= ((100 - stats[2]) * 5) / 100;
            }
        }
        // The horizontal position on every path is rebuilt from offsetX here. The lean computed
        // above has already been used to pick the row.
        dxTemp = 64 + offsetX;
        try {
            if (((other == null) || ((kind == 2)) || ((kind == 4) && ((stateFlags & 0x100) == 0)))) {
                if (other == null) {
                    // The car is shifted by the drift weight toward its moveDir. In the first
                    // frames of a boost it shakes by one pixel on odd counts, and stats[2] of 0
                    // adds nothing since 0 & 1 is 0.
                    dxTemp += (moveDir > 0 ? 1 : (moveDir < 0 ? -1 : 0)) * weight;
                    if (stats[2] <= 6) {
                        dxTemp += stats[2] & 1;
                    }
                    // emitEffects reads dxTemp and dyTemp and may nudge them, and they then place
                    // the car sprite itself. Any exception thrown while spawning effects is
                    // caught, so the car is still drawn.
                    emitEffects();
                }
            }
        } catch (Exception e) {
        }

        // The frame's bits 0x40 and 0x80 are XORed with the same state bits, so a state bit flips
        // whatever the frame already sets. A frame with 0x40 and state 0x40 draws with neither
        // bit.
        drawFlags = (mirrorBits & 0xC0) ^ (stateFlags & 0xC0);
        // Kind 10 is placed relative to the player. scaleTemp and distSq are reused for the
        // player's screen x and for the player's row minus 13. Its x adds the player's drift shift
        // and its own posX, and its row is yOffset capped at 0x47.
        if (this.kind == 0xA) {
            scaleTemp = 64 + GameCanvas.player.offsetX;
            distSq = (0x7B + (RoadScene.cameraY - GameCanvas.player.posY >> 8) - RoadScene.cameraHeight) - 0xD;
            dxTemp = scaleTemp;
            dxTemp += (moveDir > 0 ? 1 : (moveDir < 0 ? -1 : 0)) * weight;

            dxTemp += posX;

            dyTemp = yOffset;

            if (dyTemp > 0x47) {
                dyTemp = 0x47;
            }

            // While a lock builds, a line in flashColor runs from this actor's drawn position to a
            // point above the player's screen position.
            if (hitCount > 0) {
                SpriteSet.canvas.setColor(flashColor);
                SpriteSet.canvas.drawLine(dxTemp, dyTemp - 0xD, scaleTemp, distSq - 0xD);
            }
        } else {
            // Other kinds add yOffset to the row.
            dyTemp += yOffset;
            totalOffset += yOffset;
        }
        // Kind 8 is a filled rectangle, drawn only when alpha is 64 or less. Its size is spriteW
        // by spriteH scaled by alpha/64, shifted one scaled width toward the side offsetX points
        // to. With the 4 by 16 preset and alpha 32, it is 2 by 8 pixels.
        if (kind == 8) {
            if (alpha > 64) {
                return;
            }
            SpriteSet.canvas.setColor(RoadScene.spriteRecords[4]);
            SpriteSet.canvas.fillRect(dxTemp + ((offsetX > 0 ? 1 : (offsetX < 0 ? -1 : 0)) * ((spriteW * alpha) / 64)),
                    dyTemp - 0xD - ((spriteH * alpha) / 64), ((spriteW * alpha) / 64),
                    ((spriteH * alpha) / 64));
            return;
        }
        stage.selectLayer(layer);
        // Kind 4 with bit 0x100 set is projected but not drawn.
        if ((kind != 4) || (stateFlags & 0x100) == 0) {
            stage.draw(spriteId, dxTemp, dyTemp - 0xD, drawFlags, alpha);
        }
    }

    /**
     * Draws at posX/posY as screen coordinates with no projection. This is used for
     * effects whose worldPos is set to ±1.
     */
    public final void draw() {
        if ((stateFlags & 32) != 0) {
            return;
        }
        // The mirror rule is the same as on the projected path, and posX and posY are used
        // directly as screen coordinates.
        drawFlags = (mirrorBits & 0xC0) ^ (stateFlags & 0xC0);
        stage.draw(spriteId, posX, posY, drawFlags, alpha);
    }

    /**
     * Builds an actor with the given kind and parameters and optionally links it into the
     * actor list. stats must exist before init runs. In game mode 1, an actor whose init sets
     * stats[0] to 2 is never registered and skips the remaining setup.
     */
    public GameActor(SpriteSet stage, int kind, int[] params, boolean register) {
        // stats is allocated first because init writes into it and the check below reads stats[0].
        this.stats = new int[10];
        // Kind 8 presets its size before updateFrame. updateFrame leaves these values in place
        // when the stage has no tile sizes.
        if (kind == 8) {
            this.spriteW = 4;
            this.spriteH = 16;
        }

        this.stage = stage;
        this.tickStep = 3;
        // Loads frame 0 of row 0 before init runs. Kind 12 then picks its own row inside init.
        this.updateFrame();

        // With kind -1 no init runs, and this.kind stays at its default of 0.
        if (kind != -1) {
            this.init(kind, params);
        }

        // In game mode 1, an init that leaves stats[0] at 2 returns here, for example kind 12 with
        // params[0] = 2. Such an actor is neither registered nor given the resets below.
        if (GameCanvas.gameMode == 1 && this.stats[0] == 2) {
            return;
        }
        if (register) {
            GameCanvas.addActor(this);
        }

        // This tests this.kind, the value init stored. Kinds 5 and 10 start with no speed, and
        // kind 10 draws on the overlay layer.
        if ((this.kind == 5) || (this.kind == 0xA)) {
            this.phase = 0;
            this.speed = 0;
            if (kind == 0xA) {
                this.layer = RoadScene.overlayLayer;
            }
        }
        // These resets come after registration, so a registered actor starts with no vertical
        // offset and in phase 0.
        this.yOffset = 0;
        this.phase = 0;
    }

    /**
     * Reinitialises a pooled actor for reuse. List links are cleared so it can be linked
     * again. The animation row is kept, but its progress restarts.
     */
    public GameActor reset(int[] params, boolean register) {
        // A pooled actor loses the fromSpawn mark on reuse.
        this.fromSpawn = false;
        // All links are cleared before addActor, so no link from the actor's previous use
        // survives.
        this.parentLink = null;
        this.nextInRange = null;
        this.nextActor = null;
        this.target = null;

        // init runs again with the stored kind. With null params, as emitEffects passes, the
        // fields that only params set (spawnIndex, halfWidth, speed, posY) keep their old values.
        if (this.kind != -1) {
            this.init(this.kind, params);
        }

        // In game mode 1, this early return also skips clearing the animation progress, yOffset
        // and phase.
        if (GameCanvas.gameMode == 1 && this.stats[0] == 2) {
            return this;
        }
        // The sprite fields are not reloaded here, so they show the old frame until the caller's
        // setAnimation. Each reset call in emitEffects is followed by one.
        this.tickAcc = 0;
        this.frameIndex = 0;
        this.loopCount = 0;
        if (register) {
            GameCanvas.addActor(this);
        }

        if ((this.kind == 5) || (this.kind == 10)) {
            this.speed = 0;
        }
        this.yOffset = 0;
        this.phase = 0;
        // Returning this lets callers reset a pool entry and use it in one expression.
        return this;
    }

    public boolean fromSpawn;
    /**
     * Creates an actor with a kind but no init. No parameters are read, nothing is
     * registered, and fromSpawn marks it as built this way.
     */
    public GameActor(SpriteSet stage, int kind) {
        this.stats = new int[10];
        // Marks actors built without init, and reset clears the mark.
        this.fromSpawn = true;
        if (kind == 8) {
            this.spriteW = 4;
            this.spriteH = 16;
        }

        this.stage = stage;
        this.tickStep = 3;
        this.updateFrame();
        // The kind is stored directly and init is skipped. No kind-specific fields such as
        // halfWidth, nor the kind 1 shared values, are set.
        this.kind = kind;

        if (GameCanvas.gameMode == 1 && this.stats[0] == 2) {
            return;
        }

        if ((this.kind == 5) || (this.kind == 10)) {
            this.speed = 0;
        }
        this.yOffset = 0;
        this.phase = 0;
    }

    /**
     * Spawns trail effects for the current state flags at the dxTemp/dyTemp screen
     * position, then advances the stats[5] frame counter. Flags 0x100..0x4000 are cleared at the
     * end, so they must be set again every frame to keep their effect.
     */
    public void emitEffects() {
        // Kind 10 sets 0x2000000 on the player once its lock completes. While it is set, a new
        // kind 7 actor is made every frame. It does not come from the pool, so poolCount does not
        // limit it, and its row cycles through 0 to 4 with animTick.
        if ((stateFlags & 0x2000000) != 0) {
            dxTemp += GameCanvas.rng.nextInt() % 1;

            dyTemp += GameCanvas.rng.nextInt() % 1;

            GameActor fx = lastSpawned = new GameActor(GameCanvas.spriteSets[0][0], 7, null, false);
            fx.setAnimation(0 + (GameCanvas.animTick % 5));
            fx.posX = dxTemp;
            GameCanvas.spriteSets[0][0].selectFrame(0);
            fx.posY = dyTemp - 0xD;
            fx.worldPos = -1;
            GameCanvas.spawn(fx);
        } else if ((stateFlags & 0x200) != 0) {
            // Bit 0x200 marks a boost frame. A pooled trail effect appears on even stats[5]
            // counts, so every other frame, and only while fewer than 10 pool entries are in use.
            dxTemp += GameCanvas.rng.nextInt() % 1;
            dyTemp += GameCanvas.rng.nextInt() % 1;
            if (((stats[5] & 1) == 0) && (GameCanvas.poolCount < 10)) {
                GameActor fx = lastSpawned = GameCanvas.effectPool[GameCanvas.poolCount++].reset(null, false);
                fx.setAnimation(4);
                fx.posX = dxTemp;
                fx.posY = dyTemp - 0xD;
                fx.worldPos = -1;
                GameCanvas.spawn(fx);
            }
        } else if ((stateFlags & 0x100) == 0) {
            // Bit 0x100, set when the car leaves the road at speed, suppresses every effect in
            // this branch. Bits 0x800 and 0x1000 each spawn one pooled effect.
            if ((stateFlags & 0x1800) != 0) {
                // On odd counts dxTemp moves 2 pixels. This shakes both the spawned effects and
                // the car sprite drawn afterwards at dxTemp.
                dxTemp += (stats[5] & 1) << 1;
                // These effects sit 4 pixels lower and get worldPos 1 rather than -1. Bit 0x2000
                // picks rows 0 and 2 instead of 1 and 3.
                if ((stateFlags & 0x800) != 0) {
                    if (GameCanvas.poolCount < 10) {
                        GameActor fx = lastSpawned = GameCanvas.effectPool[GameCanvas.poolCount++].reset(null, false);
                        if ((stateFlags & 0x2000) != 0) {
                            fx.setAnimation(0);
                        } else {
                            fx.setAnimation(1);
                        }
                        fx.posX = dxTemp;
                        fx.posY = dyTemp - 0xD + 4;
                        fx.worldPos = 1;
                        GameCanvas.spawn(fx);
                    }
                }
                if ((stateFlags & 0x1000) != 0) {
                    if (GameCanvas.poolCount < 10) {
                        GameActor fx = lastSpawned = GameCanvas.effectPool[GameCanvas.poolCount++].reset(null, false);
                        if ((stateFlags & 0x2000) != 0) {
                            fx.setAnimation(2);
                        } else {
                            fx.setAnimation(3);
                        }
                        fx.posX = dxTemp;
                        fx.posY = dyTemp - 0xD + 4;
                        fx.worldPos = 1;
                        GameCanvas.spawn(fx);
                    }
                }
            } else if ((stateFlags & 0x400) == 0) {
                // With 0x400 set, nothing is spawned. Otherwise 0x4000 gives one row 5 effect.
                if ((stateFlags & 0x4000) != 0) {
                    if (GameCanvas.poolCount < 10) {
                        GameActor fx = lastSpawned = GameCanvas.effectPool[GameCanvas.poolCount++].reset(null, false);
                        fx.setAnimation(5);
                        fx.posX = dxTemp;
                        fx.posY = dyTemp - 0xD;
                        fx.worldPos = -1;
                        GameCanvas.spawn(fx);
                    }
                } else {
                    // With no effect bits set, the car is drawn a pixel lower every period frames,
                    // and period shrinks as speed nears maxSpeed. maxSpeed 204800 and speed 122880
                    // give 81920 / 8191 = 10, so every tenth frame. Close to maxSpeed the minimum
                    // of 2 applies.
                    int period = (maxSpeed - this.speed) / 8191;
                    if (period < 2) {
                        period = 2;
                    }
                    if ((stats[5] % period) == 0) {
                        dyTemp++;
                    }
                }
            }
        }
        // stats[5] is the per-frame counter that the parity and period tests read. -32513 is
        // ~0x7F00.
        stats[5]++;
        stateFlags &= -32513;
    }

    /**
     * Runs one frame of behaviour for this kind. Returns false when the actor removed
     * itself, and true otherwise. Kind 1 also drives the shared track, camera and score state.
     */
    public boolean update() {
        switch (kind) {
            case 1:
                // Cleared every frame, and set only on the frame a combo completes.
                hitFlag = false;
                // No throttle, brake or trick input applies while 0x4000000 (the crash state) or
                // 0x20000 is set.
                if ((this.stateFlags & 0x4020000) == 0) {
                    if ((this.stateFlags & 0x2000000) != 0) {
                        // A car with 0x2000000 set loses half its speed each frame, so 25600
                        // reaches 0 after 15 frames. From then on, announce is set to 18 on every
                        // frame.
                        if (this.speed > 0) {
                            this.speed /= 2;
                        } else {
                            GameCanvas.announce = 18;
                        }
                    } else {
                        // Tricks need more than a sixteenth of maxSpeed.
                        if (this.speed > (GameActor.maxSpeed >> 4)) {
                            // Starting a trick with no drift bits set cancels any boost and sets
                            // 0x80400, which is 0x80000 and 0x400.
                            if (((this.stateFlags & 0x180000) == 0)
                                    && ((GameCanvas.keysPressed & 0x14500) != 0)) {
                                this.stats[2] = 0;
                                GameCanvas.dirtyHud = true;

                                this.stateFlags |= 0x80400;
                            }
                            // A five-frame window is opened below. Pressing a key of comboMask
                            // before it runs out sets 0x880400 (8913920), which adds 0x800000 to
                            // the trick bits. It also closes the window and raises hitFlag.
                            if (GameActor.comboTimer > 0) {
                                GameActor.comboTimer--;

                                if (((this.stateFlags & 0x180000) == 0)
                                        && ((GameCanvas.keysPressed & comboMask) != 0)) {
                                    this.stats[2] = 0;
                                    GameCanvas.dirtyHud = true;

                                    this.stateFlags |= 8913920;
                                    comboTimer = 0;
                                    hitFlag = true;
                                }

                            } else if ((GameCanvas.keysPressed & 32770) != 0) {
                                // A window opens only when none is running. Keys in 0x8002 open it
                                // waiting for keys in 0x280C. Keys in 0x280C open it waiting for
                                // the same pressed set again.
                                comboTimer = 5;
                                comboMask = 10252;
                            } else if ((GameCanvas.keysPressed & 10252) != 0) {
                                comboTimer = 5;
                                comboMask = GameCanvas.keysPressed;
                            } else {
                                // With no window open and no new key, a running 0x80000 trick
                                // ends, together with 0x800000, when keysPrev holds a key from
                                // comboMask or from 0x100, 0x400, 0x4000 or 0x10000. -524289 is
                                // ~0x80000.
                                if ((stateFlags & 0x80000) != 0) {
                                    if ((GameCanvas.keysPrev & (comboMask | 256 | 1024 | 16384 | 65536)) != 0) {
                                        if ((stateFlags & 0x800000) != 0) {
                                            stateFlags &= -8388609;
                                        }
                                        stateFlags &= -524289;
                                    }
                                }
                            }
                        }

                        if (GameCanvas.touchIndex != -1) {
                            // brakeForce rises in steps of 4 up to 64 while braking, and falls by 8
                            // per frame otherwise.
                            if (brakeForce < 64) {
                                brakeForce += 4;
                            }
                            // The draw path uses 0x10000 to select rows 5 to 9.
                            this.stateFlags |= 65536;

                            // Both the target and the actual speed drop by brakeForce times car
                            // byte 40, the actual speed twice as fast. Byte 40 of 3 at full
                            // brakeForce 64 takes 192 from stats[1] and 384 from speed.
                            stats[1] -= brakeForce * GameCanvas.carTable[(GameCanvas.carIndex * CAR_DATA_WIDTH) + 40];

                            if (stats[1] < 0) {
                                stats[1] = 0;
                            }

                            this.speed -= (brakeForce * GameCanvas.carTable[(GameCanvas.carIndex * CAR_DATA_WIDTH) + 40]) << 1;
                            if (this.speed < 0) {
                                this.speed = 0;
                            }
                        } else {
                            // -65537 is ~0x10000.
                            this.stateFlags &= -65537;

                            // Acceleration per frame is byte 0 of the current gear's five-byte
                            // entry shifted left by 5, so a byte of 10 gives 320.
                            gearAccel = (GameCanvas.carTable[(GameCanvas.carIndex * CAR_DATA_WIDTH)
                                    + 5
                                    + GameCanvas.gearIndex * 5] & 0xFF) << 5;

                            // Keys in 0x1211 start a boost only when charges remain in stats[3] (5
                            // at init) and no boost is running. Starting one uses a charge and
                            // sets stats[2] to 1.
                            if ((GameCanvas.keysPressed & 4625) != 0) {
                                if ((stats[3] != 0) && (stats[2] == 0)) {
                                    if (stats[3] != 0) {
                                        stats[3]--;
                                    }
                                    stats[2]++;
                                    GameCanvas.dirtyHud = true;

                                }
                            }

                            // stats[2] counts up to 30 and then returns to 0, giving a 30-frame
                            // boost. Each boost frame adds 256 to pace, sets 0x200 for the trail
                            // effect, and pushes speed directly. It also raises the target by
                            // twice gearAccel, up to 6/5 of maxSpeed: maxSpeed 204800 gives a cap
                            // of 245760.
                            if (stats[2] != 0) {
                                pace += 256;

                                this.stateFlags |= 512;
                                stats[2]++;
                                if (stats[2] > 30) {
                                    stats[2] = 0;
                                }
                                stats[1] += gearAccel << 1;
                                this.speed += gearAccel;

                                if (stats[1] > maxSpeed * 6 / 5) {
                                    stats[1] = maxSpeed * 6 / 5;
                                }
                                GameCanvas.dirtyHud = true;
                            } else {
                                // Without a boost, the target climbs by gearAccel toward maxSpeed.
                                stats[1] += gearAccel;
                                if (stats[1] > maxSpeed) {
                                    stats[1] = maxSpeed;
                                }
                            }

                            // Held keys in 0x1C002 brake by lowering only the target, and speed
                            // then follows through the drop-off below. Braking also cancels a
                            // boost.
                            if ((GameCanvas.keysHeld & 114690) != 0) {
                                stats[2] = 0;
                                GameCanvas.dirtyHud = true;

                                if (brakeForce < 64) {
                                    brakeForce += 4;
                                }
                                this.stateFlags |= 65536;

                                stats[1] -= brakeForce * GameCanvas.carTable[(GameCanvas.carIndex * CAR_DATA_WIDTH) + 40];

                                if (stats[1] < 0) {
                                    stats[1] = 0;
                                }
                            } else if (brakeForce > 0) {
                                // Once released, brakeForce falls by 8 and stops at 0 or below. A
                                // ramp that ended on 4, 12, 20 and so on therefore settles at -4,
                                // which the drift damping below ignores.
                                brakeForce -= 8;
                            }

                            // Speed climbs toward the target by gearAccel per frame.
                            if (this.speed < stats[1]) {
                                this.speed += gearAccel;
                            }
                        }
                        // Above the target, speed falls by byte 40 shifted left by 4 each frame,
                        // whether or not the car is braking.
                        if (this.speed > stats[1]) {
                            this.speed -= (GameCanvas.carTable[(GameCanvas.carIndex * CAR_DATA_WIDTH) + 40]) << 4;
                        }

                        if (this.speed < 0) {
                            this.speed = 0;
                        }
                    }
                }

                // Look-ahead point at camDepth << 11 past this car, compared with the track end
                // scaled by << 8.
                dxTemp = this.worldPos + (RoadScene.camDepth << 11);
                // dyTemp is the track end in worldPos units.
                dyTemp = RoadScene.segmentDist[RoadScene.segmentDist.length - 1] << 8;

                // worldPos advances by exactly speed below, so the look-ahead point crosses the
                // end on only one frame. A single kind 9 marker is registered there, and kind 9
                // removes itself once it is outside the lead car's range.
                if ((dxTemp < dyTemp) && ((dxTemp + this.speed) > dyTemp)) {
                    GameActor marker = lastSpawned = new GameActor(GameCanvas.spriteSets[0][3], 9, null, true);
                    marker.setAnimation(1);
                    marker.posX = 0;
                    marker.worldPos = dxTemp;
                }

                // Passing the end restarts the track. Every listed actor moves back by the track
                // length, so the distances between actors stay the same. Kind 4 cars get their
                // lane decision point set to 0, so their next lane choice comes as soon as their
                // worldPos is above 0.
                this.worldPos += this.speed;
                if (this.worldPos > dyTemp) {
                    RoadScene.loaded = 0;
                    GameCanvas.restartFlag = true;

                    for (GameActor a = GameCanvas.actorHead; a != null; a = a.nextActor) {
                        a.worldPos -= dyTemp; 

                        if (a.kind == 4) {
                            a.stats[3] = 0;
                        }
                    }
                    GameCanvas.scene.activeCount = 0;
                    RoadScene.segIndex = 0;
                    RoadScene.markerIndex = 0;
                    RoadScene.startSpriteIndex = 0;
                    RoadScene.stepCounter = 0;
                    scaleTemp = 0;
                    // scaleTemp is reused as the loop counter. Objects have five table entries
                    // each, and each one is re-armed unless its first entry is 2.
                    while (scaleTemp < RoadScene.objectFlags.length) {
                        if (RoadScene.objectTable[(scaleTemp * 5) + 0] != 2) {
                            RoadScene.objectFlags[scaleTemp] = false; 
                        }
                        scaleTemp++;
                    }
                }

                // The sideways push halves every frame. An arithmetic shift keeps -1 at -1, hence
                // the reset: 12 goes 6, 3, 1, 0, and -12 goes -6, -3, -2, -1, then 0.
                if (stats[0] != 0) {
                    posX += stats[0];
                    stats[0] = stats[0] >> 1;

                    if (stats[0] == -1) {
                        stats[0] = 0;
                    }
                }
                // Keys in 0x4904 steer +1 and keys in 0x12408 steer -1. With neither, steer lets
                // speedX decay.
                if ((stateFlags & 131072) == 0) {
                    if ((GameCanvas.keysHeld & 18692) != 0) {
                        steer(1, this.speed);
                    } else if ((GameCanvas.keysHeld & 74760) != 0) {
                        steer(-1, this.speed);
                    } else {
                        steer(0, this.speed);
                    }
                }
                // Curvature is taken at 82 percent and clamped to ±256. It then serves as an index
                // into a 1024-entry sinTable row through (dyTemp - 256) & 1023, so a scaled
                // curvature of 256 reads entry 0.
                dyTemp = RoadScene.curvature[RoadScene.markerIndex];

                dyTemp *= 82;
                dyTemp /= 100;

                if (Math.abs(dyTemp) > 256) {
                    dyTemp = 256 * (dyTemp > 0 ? 1 : (dyTemp < 0 ? -1 : 0));
                }

                // The curve's sideways drift grows with speed over 256. Speed 25600 gives 100
                // times the table ratio, divided by 4.
                scaleTemp = (this.speed >> 8) * (GameCanvas.sinTable[2][(dyTemp - 256) & 1023]) / 32767 >> 2;
                if (brakeForce > 0) {
                    // Braking reduces drift by brakeForce/128. At brakeForce 64 it is halved.
                    scaleTemp = scaleTemp - ((scaleTemp * brakeForce) >> 7);
                }

                dxTemp = this.worldPos;

                // Being off-centre on a curve costs forward progress. Drift 4, posX 100 and speed
                // 20480 (80 after the shift) take 4 * 100 * 80 >> 9 = 62 from worldPos, and the
                // sign follows drift times posX.
                this.worldPos -= ((scaleTemp * posX * (this.speed >> 8))) >> 9;

                // The curve then pushes the car sideways by the same drift.
                posX += scaleTemp;

                // While steering on a curve, pace changes only when the rival is more than 0x1FF
                // units ahead. It grows by how far |moveDir| beats the drift, with 10 of slack.
                // Oversteering past that slack with |speedX| at most 60 costs pace. Without
                // steering, pace grows with |curvature| + 10: curvature 50 at speed 25600 adds 60
                // * 25600 >> 9 = 3000.
                if (((stateFlags & 131072) == 0) && (moveDir != 0)) {
                    scaleTemp = (Math.abs(moveDir) - Math.abs(scaleTemp));
                    if ((dyTemp != 0) && (GameCanvas.rival != null)) {
                        if (((GameCanvas.rival.worldPos - this.worldPos) >> 8) > 0x1ff) {
                            if (scaleTemp > -10) {
                                pace += (((scaleTemp - -10) * this.speed)) >> 8;
                            } else if (Math.abs(speedX) <= 60) {
                                pace -= ((-10 * this.speed)) >> 7;
                            }
                        }
                    }
                } else {
                    pace += ((Math.abs(RoadScene.curvature[RoadScene.markerIndex]) - -10) * this.speed) >> 9;
                }

                // Within 96 of the edge, the meter rises by sectorTimes[2] on the negative side of
                // a negative curve. Otherwise it loses a quarter of that.
                if (Math.abs(posX) >= RoadScene.unitScale - 96) {
                    if ((RoadScene.curvature[RoadScene.markerIndex] < 0)
                            && (posX < 0)) {
                        score += RoadScene.sectorTimes[2];
                    } else {
                        score -= RoadScene.sectorTimes[2] / 4;
                    }
                }
                // Off the road: flag 0x100 is set at speed above 256, speed loses 1/16, and
                // 0x200000 marks this frame. Health drops by 4 unless already crashed.
                if (Math.abs(posX) >= RoadScene.unitScale) {
                    if (this.speed > 256) {
                        this.stateFlags |= 256;
                    }

                    // Leaving the road also ends the 0x800000 combo state. -8388609 is ~0x800000.
                    this.stateFlags &= -8388609;

                    score += RoadScene.sectorTimes[1];

                    this.stateFlags |= 2097152;

                    // Half of moveDir is added on top of the step steer already made.
                    posX += moveDir >> 1;

                    this.speed -= this.speed >> 4;

                    // The off-road floor is a quarter of the target, so a target of 204800 keeps
                    // at least 51200. The floor does not apply while inCutscene is set.
                    if (!GameActor.inCutscene && (this.speed < (stats[1] / 4))) {
                        this.speed = stats[1] / 4;
                    }

                    if ((this.stateFlags & 67108864) == 0) {
                        health -= 4;
                    }
                }
                if (this.speed < 0) {
                    this.speed = 0;
                }

                // Lateral position is held within 25 of the road edge on either side.
                if (Math.abs(posX) > RoadScene.unitScale + 25) {
                    posX = ((RoadScene.unitScale + 25)) * ((posX > 0 ? 1 : (posX < 0 ? -1 : 0)));
                }

                // The camera copies the car's final lateral and track position, so these lines
                // must stay after every posX and worldPos change of the frame.
                RoadScene.horizonOffset = posX;
                RoadScene.cameraPos = this.worldPos;

                if (this.score > 4096) {
                    this.score = 4096;
                }

                // The off-road mark 0x200000 skips one frame of decay and is cleared here
                // (-2097153 is ~0x200000), so it lasts only for the frame that set it.
                if ((this.stateFlags & 2097152) == 0) {
                    if (this.score > RoadScene.sectorTimes[5]) {
                        this.score -= RoadScene.sectorTimes[5];
                    } else {
                        this.score = 0;
                    }
                } else {
                    this.stateFlags &= -2097153;
                }

                if (this.pace < 0) {
                    this.pace = 0;
                }

                // speed >> 9 from 201 to 299 fills fastTimer, and 300 or more fills topSpeedTimer.
                // 26 consecutive frames in a band award its bonus and restart the count.
                dxTemp = this.speed >> 9;
                if (dxTemp > 200) {
                    if (dxTemp < 300) {
                        fastTimer++;
                        topSpeedTimer = 0;
                        if (fastTimer > 25) {
                            fastTimer = 0;
                            GameCanvas.medals[4]++;
                            // doubleScore doubles each award.
                            GameCanvas.totalScore += GameCanvas.doubleScore ? 200 : 100;
                            GameCanvas.bonusTotal += 15;
                            GameCanvas.scoreChanged = true;
                            GameCanvas.showText(37, 12);
                        }
                    } else {
                        fastTimer = 0;
                        topSpeedTimer++;
                        if (topSpeedTimer > 25) {
                            topSpeedTimer = 0;
                            GameCanvas.medals[5]++;
                            GameCanvas.totalScore += GameCanvas.doubleScore ? 400 : 200;
                            GameCanvas.bonusTotal += 25;
                            GameCanvas.scoreChanged = true;
                            GameCanvas.showText(39, 12);
                        }
                    }
                } else {
                    fastTimer = 0;
                    topSpeedTimer = 0;
                }

                // Health at or below 0 crashes the car. The crash setup, which clears input and all
                // state flags, runs only on entry because 0x4000000 is set straight after.
                if (health <= 0) {
                    // While health is 0 or less, the meter grows by sectorTimes[4] each frame and
                    // drift weight is dropped.
                    score += RoadScene.sectorTimes[4];
                    weight = 0;
                    if ((stateFlags & 0x4000000) == 0) {
                        GameCanvas.crashedCar = null;
                        GameCanvas.crashAnim = GameCanvas.animFrames[28];
                        GameCanvas.stateTimer = 30;
                        GameCanvas.keysHeld = 0;
                        GameCanvas.keysPressed = 0;
                        GameCanvas.keysPrev = 0;
                        stateFlags = 0;
                    }
                    stateFlags |= 0x4000000;
                }
                // Health regenerates at car byte 51, or byte 52 while crashed. Reaching maxHealth
                // while crashed recovers the car at the centre, slowly, with 20 blink frames.
                if (health < maxHealth) {
                    if ((stateFlags & 0x4000000) == 0) {
                        health += GameCanvas.carTable[(GameCanvas.carIndex * CAR_DATA_WIDTH) + 51];
                    } else {
                        health += GameCanvas.carTable[(GameCanvas.carIndex * CAR_DATA_WIDTH) + 52];
                    }
                } else if ((stateFlags & 0x4000000) != 0) {
                    // Recovery at maxHealth puts the car at the centre at speed 256, the lowest
                    // speed steer acts on. It also clears both drift bits (-1572865 is ~0x180000).
                    posX = 0;
                    stunTimer = 20;
                    stateFlags &= -67108865;
                    speed = 256;
                    moveDir = 0;
                    stats[0] = 0;
                    stateFlags &= -1572865;
                }
                break;

            case 9:
                // Kind 9 stays only while it is between the lead car and camDepth << 11 ahead of
                // it, with no slack behind. Otherwise it removes itself.
                if ((worldPos >= GameCanvas.leadCar.worldPos)
                        && (worldPos <= GameCanvas.leadCar.worldPos + (RoadScene.camDepth << 11))) {
                    break;
                }

                GameCanvas.remove(this);
                return false;

            case 2:
                // Traffic moves at its own speed plus two thirds of the player's, so a player
                // speed of 30000 adds 20000.
                worldPos += speed + ((GameCanvas.player.speed << 1) / 3);
                // Forward and sideways impulses halve each frame. -1 is reset to 0 because
                // arithmetic shifts never move past it.
                if (stats[1] != 0) {
                    worldPos += stats[1];
                    stats[1] = stats[1] >> 1;
                    if (stats[1] == -1) {
                        stats[1] = 0;
                    }
                }
                if (stats[0] != 0) {
                    posX += stats[0];
                    stats[0] = stats[0] >> 1;
                    if (stats[0] == -1) {
                        stats[0] = 0;
                    }
                }

                // Kept while no more than 256 behind the lead car and within camDepth << 11 ahead
                // of it, and removed otherwise.
                if ((worldPos >= GameCanvas.leadCar.worldPos - 256)
                        && (worldPos <= GameCanvas.leadCar.worldPos + (RoadScene.camDepth << 11))) {
                    return true;
                }

                GameCanvas.remove(this);
                return false;

            case 3:
                // The step is capped at -1, so kind 3 always moves backward. Speed -30000 with the
                // player at 20000 gives -20000, and speed 0 gives -1 however fast the player goes.
                dxTemp = speed + (GameCanvas.player.speed / 2);

                if (dxTemp > -1) {
                    dxTemp = -1;
                }

                worldPos += dxTemp;
                if (stats[1] != 0) {
                    worldPos += stats[1];
                    stats[1] = stats[1] >> 1;

                    if (stats[1] == -1) {
                        stats[1] = 0;
                    }

                }
                if (stats[0] != 0) {
                    posX += stats[0];
                    stats[0] = stats[0] >> 1;

                    if (stats[0] == -1) {
                        stats[0] = 0;
                    }
                }
                if ((worldPos >= GameCanvas.leadCar.worldPos - 256)
                        && (worldPos <= GameCanvas.leadCar.worldPos + (RoadScene.camDepth << 11))) {
                    break;
                }
                GameCanvas.remove(this);
                return false;

            case 4: {
                // pacing relative to the player
                if (GameCanvas.player.stats[2] != 0) {
                    // stats[8] is a running average. Each frame it moves halfway to the player's
                    // speed times the chosen factor over 256. The first matching rule wins, so a
                    // boosting player always selects factor 0.
                    stats[8] = (stats[8] + ((GameCanvas.player.speed * RoadScene.pacingFactors[0]) >> 8)) >> 1;
                } else if ((GameCanvas.player.score > (score >> 1)) && (GameCanvas.player.score < score)) {
                    stats[8] = (stats[8] + ((GameCanvas.player.speed * RoadScene.pacingFactors[2]) >> 8)) >> 1;
                } else if (GameCanvas.player.score <= score) {
                    stats[8] = (stats[8] + ((GameCanvas.player.speed * RoadScene.pacingFactors[3]) >> 8)) >> 1;
                } else if ((worldPos < GameCanvas.player.worldPos) && (GameCanvas.player.score > score)) {
                    stats[8] = (stats[8] + ((GameCanvas.player.speed * RoadScene.pacingFactors[1]) >> 8)) >> 1;
                } else {
                    stats[8] >>= 1;
                }
                // With catchUpMode 0, a negative offset is halved again.
                if ((GameCanvas.catchUpMode == 0) && (stats[8] < 0)) {
                    stats[8] >>= 1;
                }
                // Player bit 0x400000 makes every kind 4 car except the rival copy the player's
                // speed. Otherwise, when the player is not boosting and the window test passes,
                // the offset is scaled by the distance (plus 51200) over camDepth << 1.
                if (((GameCanvas.player.stateFlags & 0x400000) != 0) && (GameCanvas.rival != this)) {
                    speed = GameCanvas.player.speed;
                } else if ((GameCanvas.player.stats[2] == 0)
                        && ((worldPos - GameCanvas.player.worldPos + 51200) < (RoadScene.camDepth << 8))) {
                    speed = GameCanvas.player.speed + (stats[8] >> 8) * Math.abs(worldPos - GameCanvas.player.worldPos + 51200) / (RoadScene.camDepth << 1);
                } else {
                    speed = GameCanvas.player.speed + stats[8];
                }
                // Below half of the shared maxSpeed, the car climbs through its own gears,
                // starting at stats[6] = 1. Passing a gear's top byte shifted left by 10 moves it
                // up one gear and loads that gear's acceleration. From gear 2 on, it is simply
                // lifted to half maxSpeed.
                if (speed < (maxSpeed >> 1)) {
                    if (stats[6] >= 2) {
                        speed = maxSpeed >> 1;
                    } else {
                        // gear table of this car
                        dxTemp = (stats[4] * CAR_DATA_WIDTH) + 5;
                        if (speed > ((GameCanvas.carTable[dxTemp + stats[6] * 5 + 1] & 0xFF) << 10)) {
                            stats[6]++;
                            stats[5] = (GameCanvas.carTable[dxTemp + stats[6] * 5] & 0xFF) << 5;
                        }
                        speed += stats[5];
                    }
                }
                // At the edge, with the cooldown below 20 (including the armed -1), the car loses
                // 1/16 of its speed. Its next lane decision is also brought forward by speed.
                if ((Math.abs(posX) >= RoadScene.unitScale - 16) && (hitCooldown < 20)) {
                    stats[3] -= speed;
                    speed -= speed >> 4;
                }
                // stats[7] caps the car at its top gear's speed, set in init.
                if (speed > stats[7]) {
                    speed = stats[7];
                }
                // The car covers 24/25 of its speed, so a speed of 25000 moves it 24000.
                worldPos += 24 * speed / 25;
                // Unlike kinds 2, 3 and 6, this car's forward impulse goes into pace rather than
                // worldPos.
                if (stats[1] != 0) {
                    pace += stats[1];
                    stats[1] >>= 1;
                    if (stats[1] == -1) {
                        stats[1] = 0;
                    }
                }
                if (stats[0] != 0) {
                    posX += stats[0];
                    // This impulse shrinks by a quarter per frame, and by 1 below 4. Reaching 0
                    // ends the pushed state 0x40000.
                    stats[0] -= Math.abs(stats[0]) < 4 ? (stats[0] > 0 ? 1 : -1) : stats[0] >> 2;
                    if (stats[0] == -1) {
                        stats[0] = 0;
                    }
                    if (stats[0] == 0) {
                        stateFlags &= ~0x40000;
                    }
                }
                // dyTemp starts at 4095 and tracks the posX closest to the target lane x among the
                // cars scanned. scaleTemp is the target lane x: lane frames times 4, as in init.
                dyTemp = 4095;
                scaleTemp = RoadScene.sectionFrames[stats[2]][0] << 2;
                distSq = stats[2];
                // look for a blocking car ahead in the same lane and change lanes
                for (GameActor ahead = this.nextInRange; ahead != null && ahead.worldPos - worldPos <= 512000; ahead = ahead.nextInRange) {
                    // Only the first car ahead sitting exactly on the target lane counts. The
                    // closest posX is converted to lane units by >> 2, and the car moves one lane
                    // away from a lane within 2 of it. It is kept one lane inside the spawn's
                    // limits, at offsets 4 and 5.
                    if ((ahead.worldPos - worldPos > 0) && (ahead.posX == scaleTemp)) {
                        dyTemp >>= 2;
                        int lane = 0;
                        while (lane < RoadScene.laneCount) {
                            if (Math.abs(RoadScene.sectionFrames[lane][0] - dyTemp) >= 2) {
                                lane++;
                                continue;
                            }
                            if (stats[2] < lane) {
                                stats[2]--;
                                if (stats[2] < RoadScene.laneLimits[spawnIndex * 7 + 4]) {
                                    stats[2] = RoadScene.laneLimits[spawnIndex * 7 + 4] + 1;
                                }
                            } else if (stats[2] >= lane) {
                                stats[2]++;
                                if (stats[2] > RoadScene.laneLimits[spawnIndex * 7 + 5]) {
                                    stats[2] = RoadScene.laneLimits[spawnIndex * 7 + 5] - 1;
                                }
                            }
                            break;
                        }
                        // If no lane matched, for example when dyTemp was still 4095 and became
                        // 1023, the car steps one lane at random. nextInt() % 2 is -1, 0 or 1, and
                        // 0 becomes 1.
                        if (lane == RoadScene.laneCount) {
                            int step = GameCanvas.rng.nextInt() % 2;
                            if (step == 0) {
                                step = 1;
                            }
                            stats[2] += step;
                            if (stats[2] < RoadScene.laneLimits[spawnIndex * 7 + 4]) {
                                stats[2] = RoadScene.laneLimits[spawnIndex * 7 + 4] + 1;
                            }
                            if (stats[2] > RoadScene.laneLimits[spawnIndex * 7 + 5]) {
                                stats[2] = RoadScene.laneLimits[spawnIndex * 7 + 5] - 1;
                            }
                        }
                        break;
                    }
                    if (Math.abs(dyTemp - scaleTemp) > Math.abs(ahead.posX - scaleTemp)) {
                        dyTemp = ahead.posX;
                    }
                }
                // Past its decision point, the car sets the next one ahead by four times its
                // distance to the player plus up to 65535. It then moves -1, 0 or +1 lane within
                // the limits.
                if (worldPos > stats[3]) {
                    stats[3] = worldPos + (Math.abs(worldPos - GameCanvas.player.worldPos) << 2) + (GameCanvas.rng.nextInt() & 0xFFFF);
                    stats[2] += GameCanvas.rng.nextInt() % 2;
                    if (stats[2] < RoadScene.laneLimits[spawnIndex * 7 + 4]) {
                        stats[2] = RoadScene.laneLimits[spawnIndex * 7 + 4] + 1;
                    }
                    if (stats[2] > RoadScene.laneLimits[spawnIndex * 7 + 5]) {
                        stats[2] = RoadScene.laneLimits[spawnIndex * 7 + 5] - 1;
                    }
                }
                // posX closes on the lane x by an eighth of the gap per frame, or a thirty-second
                // while pushed. Lane frame 20 (x 80) with posX 40 moves by (20 - 10) >> 1 = 5.
                if ((stateFlags & 0x40000) != 0) {
                    posX += (RoadScene.sectionFrames[stats[2]][0] - (posX >> 2)) >> 3;
                } else {
                    posX += (RoadScene.sectionFrames[stats[2]][0] - (posX >> 2)) >> 1;
                }
                // Reaching the edge with the cooldown armed stops the car and pays the edge bonus
                // once: 2500 points, 5000 with doubleScore, plus 50 bonus.
                if ((Math.abs(posX) >= RoadScene.unitScale - 16) && (hitCooldown == -1)) {
                    hitCooldown = 30;
                    speed = 0;
                    GameCanvas.medals[1]++;
                    GameCanvas.totalScore += GameCanvas.doubleScore ? 5000 : 2500;
                    GameCanvas.bonusTotal += 50;
                    GameCanvas.scoreChanged = true;
                    GameCanvas.showText(29, 12);
                }
                if (hitCooldown >= 0) {
                    hitCooldown--;
                }
                break;
            }

            case 5:
                phaseTimer++;
                // Any chase longer than 1000 frames goes to the exit phase.
                if ((phase < 98) && (phaseTimer > 1000)) {
                    setAnimation(1);
                    phase = 98;
                    jitter = -1536;
                }
                switch (phase) {
                    // Setup places the chaser 12800 + 25600 + speed ahead of the player. It sits
                    // beside the player when the player is within its halfWidth of the centre, and
                    // at the centre otherwise.
                    case 0: {
                        setAnimation(0);
                        stage.selectFrame(0);
                        halfWidth = SpriteSet.screenWidth / 4;
                        speed = 17920;
                        jitter = 0;
                        posY = 0;
                        worldPos = GameCanvas.player.worldPos + 12800 + speed + 25600;
                        if (Math.abs(GameCanvas.player.posX) < GameCanvas.player.halfWidth) {
                            posX = GameCanvas.player.posX + 2 * GameCanvas.player.halfWidth;
                        } else {
                            posX = 0;
                        }
                        yOffset = 0;
                        phaseTimer = 0;
                        phase = 1;
                        break;
                    }
                    // Approach. Speed normally gains 1536 per frame, so from 17920 it passes 25600
                    // after six gains (27136), and the next frame starts phase 2. A boosting
                    // player pushes it back, and dropping below 17920 ends the chase with no
                    // award.
                    case 1:
                        if (Math.abs(GameCanvas.player.posX) < GameCanvas.player.halfWidth) {
                            posX = GameCanvas.player.posX + 2 * GameCanvas.player.halfWidth;
                        } else {
                            posX = 0;
                        }
                        posY = 0;
                        yOffset = 0;
                        worldPos = GameCanvas.player.worldPos + 12800 + speed + 25600;
                        if (GameCanvas.player.stats[2] != 0) {
                            jitter = -20;
                            speed -= 1536;
                        }
                        if (speed > 25600) {
                            stateFlags &= ~0x40000;
                            stats[0] = 0;
                            phase = 2;
                        } else if (jitter == 0) {
                            jitter = 1;
                        }
                        if (jitter > 0) {
                            jitter--;
                            speed += 1536;
                        } else if (jitter < 0) {
                            jitter++;
                            speed -= 1536;
                        }
                        if (GameCanvas.player.stats[2] != 0) {
                            jitter = -5;
                            speed -= 1536;
                        }
                        if (speed > 33280) {
                            speed = 33280;
                            break;
                        }
                        if (speed < 17920) {
                            speed = 17920;
                            phase = 99;
                        }
                        break;
                    case 2:
                        // Off the road during the chase, the player loses a quarter of its speed
                        // per frame.
                        inCutscene = true;
                        if (Math.abs(GameCanvas.player.posX) >= RoadScene.unitScale) {
                            GameCanvas.player.speed *= 6;
                            GameCanvas.player.speed /= 8;
                        }
                        // A player speed of 20 or less after dividing by 512, that is 10751 or
                        // below, ends the chase with announce 19 and no award.
                        if (GameCanvas.player.speed / 512 <= 20) {
                            setAnimation(1);
                            GameCanvas.announce = 19;
                            phase = 98;
                            jitter = -1536;
                            break;
                        }
                        // Sideways, the chaser accelerates by 2 toward the player's posX. A push
                        // (0x40000) turns stats[0] into one kick of a third, which then decays by
                        // 7/8 per frame. Integer division drives it to 0 (1 * 7 / 8 is 0), which
                        // ends the push.
                        if ((stateFlags & 0x40000) == 0) {
                            if (posX < GameCanvas.player.posX) {
                                accel += 2;
                            } else if (posX > GameCanvas.player.posX) {
                                accel -= 2;
                            }
                        } else if (stats[0] != 0) {
                            accel = stats[0] / 3;
                            stats[0] = 0;
                        } else {
                            accel *= 7;
                            accel /= 8;
                            if (accel == 0) {
                                stateFlags &= ~0x40000;
                            }
                        }
                        if (accel > 25) {
                            accel = 25;
                        } else if (accel < -25) {
                            accel = -25;
                        }
                        posX += accel;
                        // Near the edge, accel is nudged back toward the centre, by 1 on the
                        // negative side and by 2 on the positive side.
                        if (Math.abs(posX) >= RoadScene.unitScale - 25) {
                            if (posX < 0) {
                                accel++;
                            } else {
                                accel -= 2;
                            }
                        }
                        posY = 0;
                        yOffset = 0;
                        // A boosting player drives the chaser back, and braking (0x10000) lets it
                        // close in. Otherwise jitter leans toward holding speed near 25600,
                        // limited to ±10, and each unit spent moves speed by 256.
                        if (GameCanvas.player.stats[2] != 0) {
                            jitter = -5;
                            speed -= 1536;
                        } else if ((GameCanvas.player.stateFlags & 0x10000) != 0) {
                            jitter = 0;
                            speed += 1536;
                        }
                        if (speed > 25600) {
                            jitter--;
                        } else {
                            jitter++;
                        }
                        if (jitter > 10) {
                            jitter = 10;
                        } else if (jitter < -10) {
                            jitter = -10;
                        }
                        if (jitter > 0) {
                            jitter--;
                            speed += 256;
                            if (animIndex != 0) {
                                setAnimation(0);
                            }
                        } else if (jitter < 0) {
                            jitter++;
                            speed -= 256;
                        }
                        if (speed > 33280) {
                            speed = 33280;
                            if (jitter > 0) {
                                jitter = 0;
                            }
                        } else if (speed < 17920) {
                            // Falling below 17920 removes the chaser on its next update and pays
                            // medals[0], 5000 points and 70 bonus, with no doubleScore factor.
                            speed = 17920;
                            phase = 99;
                            GameCanvas.medals[0]++;
                            GameCanvas.totalScore += 5000;
                            GameCanvas.bonusTotal += 70;
                            GameCanvas.scoreChanged = true;
                            GameCanvas.showText(35, 12);
                        }
                        worldPos = GameCanvas.player.worldPos + 12800 + speed + 25600;
                        // Being pushed 16 past the road edge pays the same award and starts the
                        // exit phase.
                        if (Math.abs(posX) >= RoadScene.unitScale + 16) {
                            phase = 98;
                            jitter = -1536;
                            setAnimation(1);
                            GameCanvas.medals[0]++;
                            GameCanvas.totalScore += 5000;
                            GameCanvas.bonusTotal += 70;
                            GameCanvas.scoreChanged = true;
                            GameCanvas.showText(35, 12);
                        }
                        break;
                    case 98:
                        inCutscene = false;
                        // Exit: the chaser moves one unit per frame toward the centre and sheds
                        // 1536 speed per frame. From 33280 it reaches 17920 in ten frames and is
                        // then removed.
                        if (posX > 0) {
                            posX--;
                        } else if (posX < 0) {
                            posX++;
                        }
                        worldPos = GameCanvas.player.worldPos + 12800 + speed + 25600;
                        speed -= 1536;
                        if (speed < 17920) {
                            speed = 17920;
                            phase = 99;
                        }
                        break;
                    case 99:
                        // Removal also clears escortActor and escortState and drops inCutscene.
                        GameCanvas.remove(this);
                        GameCanvas.escortActor = null;
                        inCutscene = false;
                        GameCanvas.escortState = 0;
                        return false;
                    default:
                        break;
                }
                break;

            case 6:
                if (stats[1] != 0) {
                    worldPos += stats[1];
                    // Impulses shrink by a sixteenth per frame, or by 1 once below 16, so 64
                    // becomes 60 and 15 becomes 14.
                    stats[1] -= Math.abs(stats[1]) < 16 ? (stats[1] > 0 ? 1 : -1) : stats[1] >> 4;
                    if (stats[1] == -1) {
                        stats[1] = 0;
                    }
                }
                if (stats[0] != 0) {
                    posX += stats[0];
                    stats[0] -= Math.abs(stats[0]) < 16 ? (stats[0] > 0 ? 1 : -1) : stats[0] >> 4;
                    if (stats[0] == -1) {
                        stats[0] = 0;
                    }
                }
                if ((worldPos >= GameCanvas.leadCar.worldPos - 256)
                        && (worldPos <= GameCanvas.leadCar.worldPos + (RoadScene.camDepth << 11))) {
                    break;
                }
                GameCanvas.remove(this);
                return false;

            case 8:
                if ((worldPos >= GameCanvas.leadCar.worldPos - 256)
                        && (worldPos <= GameCanvas.leadCar.worldPos + (RoadScene.camDepth << 11))) {
                    break;
                }
                GameCanvas.remove(this);
                return false;

            case 10:
                phaseTimer++;
                // Before the exit phases, 300 frames send kind 10 away sideways by 2, with the
                // direction set by its row. An active obstacle overrides the phase every frame: 50
                // when the previous sprite record's fourth entry is below 350, otherwise 51.
                if (phase < 98) {
                    if (phaseTimer > 300) {
                        if (animIndex == 0) {
                            accel = 2;
                        } else {
                            accel = -2;
                        }
                        phase = 98;
                    } else if (RoadScene.obstacleActive && RoadScene.startSpriteIndex > 0) {
                        if (RoadScene.spriteRecords[(RoadScene.startSpriteIndex - 1) * 6 + 3] < 350) {
                            phase = 50;
                        } else {
                            phase = 51;
                        }
                    }
                }
                switch (phase) {
                    case 0:
                        // Setup places it at posX 128 and yOffset 40 with state bit 1 set, and
                        // raises inCutscene.
                        setAnimation(0);
                        stateFlags = 1;
                        posX = 128;
                        yOffset = 40;
                        worldPos = GameCanvas.player.worldPos + 25600 + 300;
                        speed = GameCanvas.player.speed;
                        accel = 2;
                        phaseTimer = 0;
                        hitCount = 0;
                        phase = 1;
                        inCutscene = true;
                        smoothedDir = 0;
                        break;
                    case 1:
                        // Descent. While speedX is not 0, posX follows changes in the player's
                        // steering by 3/2 of moveDir minus its average. It then shrinks by 13/16
                        // toward the player, so 128 becomes 104 and then 84.
                        worldPos = GameCanvas.player.worldPos + 25600 + 200;
                        if (speedX < 0) {
                            posX += (moveDir - smoothedDir) * 3 / 2;
                        } else if (speedX > 0) {
                            posX += (moveDir - smoothedDir) * 3 / 2;
                        }
                        smoothedDir = (smoothedDir + moveDir) / 2;
                        posX *= 13;
                        posX /= 16;
                        if (moveDir > 0) {
                            setAnimation(0);
                        } else if (moveDir < 0) {
                            setAnimation(1);
                        }
                        // dyTemp is the player's screen row less 50. yOffset grows by 2 per frame
                        // until it is within 5 of it, and then phase 2 begins. A negative player
                        // verticalSpeed or a boost pulls yOffset back.
                        dyTemp = 123 + (RoadScene.cameraY - GameCanvas.player.posY >> 8) - RoadScene.cameraHeight - 50;
                        if (dyTemp - yOffset > 5) {
                            yOffset += 2;
                        } else {
                            phase = 2;
                        }
                        if (GameCanvas.player.verticalSpeed < 0) {
                            yOffset--;
                        }
                        if (GameCanvas.player.stats[2] != 0) {
                            yOffset -= 5;
                        }
                        break;
                    case 2:
                        worldPos = GameCanvas.player.worldPos + 25600 + 200;
                        if (speedX < 0) {
                            posX += (moveDir - smoothedDir) / 2;
                        } else if (speedX > 0) {
                            posX += (moveDir - smoothedDir) / 2;
                        }
                        smoothedDir = (smoothedDir + moveDir) / 2;
                        posX *= 13;
                        posX /= 16;
                        if (moveDir > 0) {
                            setAnimation(0);
                        } else if (moveDir < 0) {
                            setAnimation(1);
                        }
                        // jitter acts as vertical velocity. It decays by 1, takes the road's
                        // height change over 32, and steers yOffset toward dyTemp - 5.
                        if (jitter > 0) {
                            jitter--;
                        } else if (jitter < 0) {
                            jitter++;
                        }
                        jitter += (RoadScene.segmentZ[RoadScene.segIndex + 1] - RoadScene.segmentZ[RoadScene.segIndex]) / 32;
                        dyTemp = 123 + (RoadScene.cameraY - GameCanvas.player.posY >> 8) - RoadScene.cameraHeight - 50;
                        if (yOffset > dyTemp - 5) {
                            jitter--;
                        } else if (yOffset < dyTemp - 5) {
                            jitter += 2;
                        }
                        if (GameCanvas.player.verticalSpeed < 0) {
                            jitter--;
                        }
                        // A boost takes 10 from yOffset and holds it between dyTemp - 10 and
                        // dyTemp + 1. Otherwise jitter moves it within dyTemp - 15 and dyTemp + 1,
                        // and jitter stops at either limit.
                        if (GameCanvas.player.stats[2] != 0) {
                            yOffset -= 10;
                            jitter = 0;
                            if (yOffset > dyTemp + 1) {
                                yOffset = dyTemp + 1;
                            } else if (yOffset < dyTemp - 10) {
                                yOffset = dyTemp - 10;
                            }
                        } else {
                            yOffset += jitter;
                            if (yOffset > dyTemp + 1) {
                                yOffset = dyTemp + 1;
                                jitter = 0;
                            } else if (yOffset < dyTemp - 15) {
                                yOffset = dyTemp - 15;
                                jitter = 0;
                            }
                        }
                        // lock-on beam colour ramps with the hold time
                        if (yOffset > dyTemp - 10 && Math.abs(posX) < 4) {
                            // hitCount counts consecutive frames near the target row and within 4
                            // of the player laterally, and any frame outside resets it. After 21
                            // such frames, the player gets 0x2000000 and the unit exits with accel
                            // -2 on row 0 and +2 otherwise.
                            hitCount++;
                            if (hitCount > 21) {
                                if ((GameCanvas.player.stateFlags & 0x2000000) == 0) {
                                    GameCanvas.player.stateFlags |= 0x2000000;
                                }
                                phase = 98;
                                if (animIndex == 0) {
                                    accel = -2;
                                    break;
                                }
                                accel = 2;
                                break;
                            }
                            // The colour climbs with hitCount: 0x00FF00 up to 4, 0xFFFF00 up to 8,
                            // 0xFF8000 up to 12, 0xFF0000 up to 16, then 0xFFFFFF.
                            if (hitCount > 16) {
                                flashColor = 16777215;
                                break;
                            }
                            if (hitCount > 12) {
                                flashColor = 16711680;
                                break;
                            }
                            if (hitCount > 8) {
                                flashColor = 16744192;
                                break;
                            }
                            if (hitCount > 4) {
                                flashColor = 16776960;
                                break;
                            }
                            flashColor = 65280;
                            break;
                        }
                        hitCount = 0;
                        break;
                    case 50:
                        // Case 50 keeps following steering with the full difference and brings
                        // yOffset back down to 40 by 5 per frame. It returns to phase 1 when the
                        // obstacle ends.
                        hitCount = 0;
                        if (speedX < 0) {
                            posX += moveDir - smoothedDir;
                        } else if (speedX > 0) {
                            posX += moveDir - smoothedDir;
                        }
                        smoothedDir = (smoothedDir + moveDir) / 2;
                        posX *= 13;
                        posX /= 16;
                        if (moveDir > 0) {
                            setAnimation(0);
                        } else if (moveDir < 0) {
                            setAnimation(1);
                        }
                        if (yOffset > 40) {
                            yOffset -= 5;
                        }
                        worldPos = GameCanvas.player.worldPos + 25600 + 200;
                        if (!RoadScene.obstacleActive) {
                            phase = 1;
                        }
                        break;
                    case 51:
                        hitCount = 0;
                        if (speedX < 0) {
                            posX += moveDir - smoothedDir;
                        } else if (speedX > 0) {
                            posX += moveDir - smoothedDir;
                        }
                        smoothedDir = (smoothedDir + moveDir) / 2;
                        posX *= 13;
                        posX /= 16;
                        if (moveDir > 0) {
                            setAnimation(0);
                        } else if (moveDir < 0) {
                            setAnimation(1);
                        }
                        // Case 51 instead adds 5 per frame, up to dyTemp + 7, and resumes phase 2
                        // afterwards.
                        yOffset += 5;
                        dyTemp = 123 + (RoadScene.cameraY - GameCanvas.player.posY >> 8) - RoadScene.cameraHeight - 50;
                        if (yOffset > dyTemp + 7) {
                            yOffset = dyTemp + 7;
                        }
                        worldPos = GameCanvas.player.worldPos + 25600 + 200;
                        if (!RoadScene.obstacleActive) {
                            phase = 2;
                        }
                        break;
                    case 98:
                        // Exit: yOffset falls by 3 per frame to 40 while posX slides by accel, and
                        // then the unit is removed.
                        inCutscene = false;
                        hitCount = 0;
                        worldPos = GameCanvas.player.worldPos + 25600 + 200;
                        if (yOffset > 40) {
                            yOffset -= 3;
                            posX += accel;
                            break;
                        }
                        phase = 99;
                        break;
                    case 99:
                        GameCanvas.remove(this);
                        GameCanvas.escortActor = null;
                        inCutscene = false;
                        GameCanvas.escortState = 0;
                        return false;
                    default:
                        break;
                }
                break;

            case 11:
                // Kinds 11 and 12 move at 80 percent of the lead car's speed. A lead speed of
                // 25000 leaves them 5000 further behind each frame until they drop out: kind 11 at
                // 256 behind, kind 12 once behind the lead car at all.
                worldPos += ((GameCanvas.leadCar.speed * 80) / 100);
                if (worldPos < GameCanvas.leadCar.worldPos - 256) {
                    GameCanvas.remove(this);
                    return false;
                }
                break;

            case 12:
                worldPos += ((GameCanvas.leadCar.speed * 80) / 100);
                if (worldPos < GameCanvas.leadCar.worldPos) {
                    GameCanvas.remove(this);
                    return false;
                }
                break;

            default:
                break;
        }

        return true;
    }

    /**
     * Sets kind-specific fields. params holds, in order: spawn index, half width, speed,
     * score, lane, car index. Kind 4 reads all six, and kind 12 reads indices 0, 2, 3 and 4. Both
     * therefore need params. Kind 1 resets the shared top speed, mass and health values.
     */
    public final void init(int kind, int[] params) {
        this.kind = kind;
        // posY -10 is set only when params are given.
        if (params != null) {
            spawnIndex = readInt(params, 0);
            halfWidth = readInt(params, 1);
            speed = readInt(params, 2);
            posY = -10;
        }

        if (kind == 4) {
            // Half of the score becomes the first lane decision point, which update compares
            // worldPos with.
            score = readInt(params, 3);
            stats[3] = score >> 1;
            stats[2] = readInt(params, 4);
            stats[4] = readInt(params, 5);
            // stats[5] is the first gear's acceleration. stats[7] is the top speed of the gear
            // named by record byte 4, using the same formula as kind 1's maxSpeed, so a byte of
            // 200 gives 204800.
            stats[5] = (GameCanvas.carTable[(stats[4] * CAR_DATA_WIDTH) + 5] & 255) << 5;
            stats[7] = ((GameCanvas.carTable[(stats[4] * CAR_DATA_WIDTH) + (5 + (GameCanvas.carTable[(stats[4] * CAR_DATA_WIDTH) + 4] * 5)) + 1]) & 255) << 10;
            halfWidth = 14;
            posX = RoadScene.sectionFrames[stats[2]][0] << 2;
            if ((GameCanvas.modeFlags[1] == 1) || (GameCanvas.gameMode == 1)) {
                // Only the distance ahead of the player is shifted. Java uses only the low five
                // bits of a shift count. spawnIndex must stay at or below 4 here, and at or below 9
                // below, or the shift wraps.
                worldPos = GameCanvas.player.worldPos + ((12800 + 89600 + RoadScene.camDepth) << (4 - spawnIndex));
                score = score >> 1;
            } else {
                // spawnIndex 9 spawns 102400 + camDepth ahead, and each lower index doubles that
                // distance.
                worldPos = GameCanvas.player.worldPos + ((12800 + 89600 + RoadScene.camDepth) << (9 - spawnIndex));
            }
            startSpawnIndex = spawnIndex;
            // Gear tracking starts at 1, with no pacing offset and the edge bonus armed.
            stats[6] = 1;
            stats[8] = 0;
            hitCooldown = -1;
        } else if (kind == 1) {
            // Kind 1 gets five boost charges. The shared top speed, mass and full health come from
            // its car record, with mass and health at bytes 49 and 50.
            stats[3] = 5;
            maxSpeed = ((GameCanvas.carTable[(GameCanvas.carIndex * CAR_DATA_WIDTH)
                    + 5
                    + (GameCanvas.carTable[(GameCanvas.carIndex * CAR_DATA_WIDTH) + 4] * 5)
                    + 1] & 255) << 10);
            mass = GameCanvas.carTable[(GameCanvas.carIndex * CAR_DATA_WIDTH) + 49] & 255;

            maxHealth = GameCanvas.carTable[(GameCanvas.carIndex * CAR_DATA_WIDTH) + 50] & 255;
            health = maxHealth;
        } else if (kind == 12) {
            // stats[0] from params[0] is the value the constructor's game mode 1 check reads.
            stats[0] = params[0];
            posX = params[3];
            halfWidth = params[4];

            setAnimation(params[2]);
        } else if (this.kind == 11) {
            // Kind 11 sets stats[0] to 11, so that check never skips it.
            halfWidth = 30;
            stats[0] = 11;
        } else if ((this.kind == 5) || (this.kind == 10)) {
            // Kinds 5 and 10 clear their sequence bookkeeping. The constructor and reset clear
            // phase itself.
            halfWidth = 16;
            this.phaseTimer = 0;
            this.hitCount = 0;
            this.flashColor = 0;
            this.smoothedDir = 0;
        }
    }

    /**
     * Updates the shared lateral speed, drift weight and moveDir for one frame, then
     * moves posX. direction is -1, 0 or +1. Nothing happens below speed 256 or while 0x20000 is
     * set. Callers pass the current speed.
     */
    public void steer(int direction, int speed) {
        // The threshold reads this.speed, while the speed argument only scales moveDir below.
        if (this.speed < 256) {
            return;
        }
        if ((stateFlags & 131072) != 0) {
            return;
        }
        // Without input, speedX decays toward 0 by car byte 44 unless 0x100000 is set. A step that
        // would reach or cross 0 gives 0: 50 with byte 44 of 20 goes 30, 10, then 0.
        if (direction == 0) {
            if (speedX == 0) {
                return;
            }

            if ((stateFlags & 0x100000) == 0) {
                dxTemp = (speedX > 0 ? 1 : (speedX < 0 ? -1 : 0));

                if (((speedX - (dxTemp * GameCanvas.carTable[(GameCanvas.carIndex * CAR_DATA_WIDTH) + 44])) > 0 ? 1 : (((speedX - (dxTemp * GameCanvas.carTable[(GameCanvas.carIndex * CAR_DATA_WIDTH) + 44])) < 0) ? -1 : 0)) != dxTemp) {
                    speedX = 0;
                } else {
                    speedX -= dxTemp * GameCanvas.carTable[(GameCanvas.carIndex * CAR_DATA_WIDTH) + 44];
                }
            }
        } else if ((moveDir != 0) && (direction != (moveDir > 0 ? 1 : (moveDir < 0 ? -1 : 0)))) {
            // Steering against the current motion. While drifting, weight drops by byte 45, or by
            // half of it unless 0x100 is set, and weight reaching 0 ends the drift. Without drift
            // bits, speedX gains byte 44 toward the new direction.
            if ((stateFlags & 0x180000) != 0) {
                if ((stateFlags & 256) != 0) {
                    weight -= GameCanvas.carTable[(GameCanvas.carIndex * CAR_DATA_WIDTH) + 45];
                } else {
                    weight -= GameCanvas.carTable[(GameCanvas.carIndex * CAR_DATA_WIDTH) + 45] >> 1;
                }

                if (weight <= 0) {
                    weight = 0;
                    this.stateFlags &= -1572865;
                }
            } else {
                speedX += GameCanvas.carTable[(GameCanvas.carIndex * CAR_DATA_WIDTH) + 44] * direction;
            }
        } else {
            // In the first trick stage (only 0x80000 set), steering the same way builds weight by
            // byte 45 up to byte 47. At that point 0x100000 is set and weight is held there.
            // speedX then gains byte 43 per frame, capped at 240.
            if ((stateFlags & 0x180000) == 524288) {
                weight += GameCanvas.carTable[(GameCanvas.carIndex * CAR_DATA_WIDTH) + 45];

                if (weight >= (GameCanvas.carTable[(GameCanvas.carIndex * CAR_DATA_WIDTH) + 47] & 255)) {
                    stateFlags |= 1048576;
                    weight = GameCanvas.carTable[(GameCanvas.carIndex * CAR_DATA_WIDTH) + 47] & 255;
                }
            }

            speedX += GameCanvas.carTable[(GameCanvas.carIndex * CAR_DATA_WIDTH) + 43] * direction;
            if (Math.abs(speedX) > 240) {
                speedX = direction * 240;
            }
        }
        // moveDir scales speedX by gear byte 4 and by speed over 256. speedX 240, gear byte 16 and
        // speed 25600 give 240 * 16 * 100 >> 14 = 23.
        moveDir = (speedX * (GameCanvas.carTable[(GameCanvas.carIndex * CAR_DATA_WIDTH) + 5 + GameCanvas.gearIndex * 5 + 4]) * (speed >> 8)) >> 14;
        dxTemp = this.posX;
        // With 0x100000 set, the step is enlarged by weight times byte 48 over byte 47 times 64.
        // moveDir 23, with weight at byte 47 and byte 48 of 64, moves 46.
        if ((stateFlags & 1048576) != 0) {
            posX += moveDir + ((moveDir * weight * (GameCanvas.carTable[(GameCanvas.carIndex * CAR_DATA_WIDTH) + 48] & 255)) / ((GameCanvas.carTable[(GameCanvas.carIndex * CAR_DATA_WIDTH) + 47] & 255) << 6));
        } else {
            posX += moveDir;
        }

        // With only 0x100000 set, weight drains by byte 46, doubled while 0x100 is set, and
        // reaching 0 ends the drift. With neither bit set, any leftover weight is dropped at once.
        // With both bits set, weight stays.
        if ((stateFlags & 0x180000) == 1048576) {
            if ((stateFlags & 256) != 0) {
                weight -= GameCanvas.carTable[(GameCanvas.carIndex * CAR_DATA_WIDTH) + 46] << 1;
            } else {
                weight -= GameCanvas.carTable[(GameCanvas.carIndex * CAR_DATA_WIDTH) + 46];
            }
            if (weight <= 0) {
                weight = 0;
                stateFlags &= -1048577;
            }
        } else if (((stateFlags & 0x180000) == 0)
                && (weight != 0)) {
            weight = 0;
        }
    }

    public final int readInt(int[] array, int idx) {
        return array[idx];
    }

    /**
     * Returns the signed byte widened to int. Callers mask with 0xFF or 0x1F where they need
     * unsigned bits.
     */
    public final int readByte(byte[] array, int idx) {
        return array[idx];
    }

    /**
     * Shared scratch for every actor. A value only means something between its assignment and the
     * next call that may reuse it.
     */
    public static int dxTemp, dyTemp, scaleTemp, distSq;
    /**
     * The kind 1 car's lateral step from steer. Drawing reads it, and so does kind 10, to follow
     * the steering.
     */
    public static int moveDir;
    /**
     * Frames left in the trick combo window, with comboMask holding the keys that complete it.
     */
    public static int comboTimer;
    public static int comboMask;
    public static int dirtTimer;
    public static int spareTimer;
    public static int spareState;
    /**
     * Steering and health state exist once for the whole game and belong to the kind 1 car.
     */
    public static int speedX;
    /**
     * Drift build-up, from 0 to car byte 47.
     */
    public static int weight;
    public static int gearAccel;
    /**
     * Top-gear speed of the kind 1 car. Kind 4 also uses half of it as its speed floor.
     */
    public static int maxSpeed;
    public static int mass;
    /**
     * Brake ramp, up to 64 while braking and scaled by car byte 40.
     */
    public static int brakeForce;
    /**
     * Current health of the kind 1 car. It regenerates every frame while below maxHealth.
     */
    public static int health;
    public static int maxHealth;
    /**
     * reset clears parentLink and target along with the list links.
     */
    public GameActor parentLink;
    public GameActor target;
    /**
     * Kind 4 scans this chain for cars ahead and stops beyond 512000.
     */
    public GameActor nextInRange;
    /**
     * Next actor in the list that starts at GameCanvas.actorHead. The lap wrap walks this list to
     * shift every actor.
     */
    public GameActor nextActor;
    /**
     * Blink countdown after a crash recovery, read on the kind 1 draw path.
     */
    public static int stunTimer;
    /**
     * Raised only on the frame in which a trick combo completes.
     */
    public static boolean hitFlag;
}
