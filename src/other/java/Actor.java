/**
 * Represents one moving object of a pseudo-3D racing scene, such as the input-driven car, rival
 * cars, traffic, chasing enemies and short-lived effects, with `kind` choosing the behaviour. The
 * constructor configures the actor from an `info` array and optionally registers it with
 * GameCanvas. Each tick, updateState moves it according to its kind, advanceAnim steps its
 * animation, and updateRelativeTo projects it against a target actor and draws it. The
 * input-driven car's physics lives in static fields such as velocity, momentum, boostLevel and
 * health, so every instance reads the same values. The static deltaX/deltaY/deltaZ/distSq are
 * scratch values carried between methods, so spawnEffect reads and changes the screen position
 * that updateRelativeTo computed just before calling it.
 */
public final class Actor
{
	/**
	 * Sprite sheet that supplies the frame tables read by updateFrame and the drawSprite and
	 * selectPalette calls used when drawing.
	 */
	public Font sprites;

	public boolean destroyed = false;

	/**
	 * posX is the sideways position and is clamped to ±Level.trackLimit for the kind-1 car; posY
	 * is a height compared against Level.cameraX; worldX is the distance along the track, which
	 * grows by speed each tick.
	 */
	public int posX, posY, worldX;
	/**
	 * offsetY is added to the projected screen y, or replaces it for kind 10; levelIndex picks the
	 * palette; alpha is the last drawSprite argument and is derived from distance; bias skews the
	 * view-angle frame choice; screenOffsetX shifts the x of a sprite that is centred at 120.
	 */
	public int offsetX, offsetY, levelIndex, alpha, bias, screenOffsetX;
	public int radius;
	public int speed;
	/**
	 * fastCounter and leadCounter count consecutive kind-1 ticks in two speed bands. Each band
	 * pays a reward once its counter passes 25.
	 */
	public int fastCounter;
	public int leadCounter;

	/**
	 * Animation index into sprites.frameStarts and sprites.frameDurations, changed only through
	 * setFrame.
	 */
	public int frameIndex;

	/**
	 * frameAccum collects stepSize until it reaches the current frame's delay. frameTick is the
	 * step within the animation, frame is the resolved sprite index, and loopCount counts how
	 * often the animation wrapped.
	 */
	public int frameAccum;
	public int frameTick;
	public int frame;
	public int loopCount;
	public int width;
	public int height;

	/**
	 * Byte offset of the current 5-byte frame record, which is frame number times 5.
	 */
	public int frameBase;
	/**
	 * Top three bits of record byte 1. They are XOR-ed with the actor's own 0xc0 bits to get the
	 * draw flags.
	 */
	public int flipBits;
	/**
	 * Per-actor bit field. Bits 0x100 to 0x4000 are one-tick markers that spawnEffect clears after
	 * each draw, so updateState has to set them again every tick.
	 */
	public int flags;
	public int kind;
	/**
	 * Meaning depends on kind. stats[0] and stats[1] are sideways and forward pushes that decay.
	 * For kind 1, stats[1] is the target speed, stats[2] the boost timer, stats[3] the boost
	 * charges and stats[5] a tick counter. For kind 4, stats[2] is the lane, stats[3] the next
	 * lane-change point, stats[4] the entryTable row, stats[5] the acceleration, stats[6] the
	 * gear, stats[7] the top speed and stats[8] the catch-up bias.
	 */
	public int[] stats = new int[10];
	public int startType;
	public int state;
	public int stateTimer;
	/**
	 * Kind-1 car state shared through static fields. momentum is the steering input clamped to
	 * ±240, velocity is the sideways step derived from it, and boostLevel is the drift charge that
	 * sets the extra slide.
	 */
	public static int velocity;
	public static int momentum;
	public static int boostLevel;
	public static int gearAccel;
	public static int maxSpeed;
	public static int accelRate;
	public static int maxHealth;
	public static int health;
	/**
	 * heldMask holds the keys that can start a combo drift, and comboTimer is the number of ticks
	 * left in which pressing them still does so.
	 */
	public static int heldMask;
	public static int comboTimer;
	/**
	 * Braking strength. It rises by 4 up to 64 while braking and scales both the speed loss and
	 * the cut to the curve push.
	 */
	public static int brakeForce;
	/**
	 * Blink countdown after a respawn. While it runs, the car is drawn only on ticks where the
	 * decremented value is even.
	 */
	public static int stunTimer;
	public static int frameDelay;
	public static int drawFlags;
	public int typeId;
	public int hitCount;
	public int drift;
	public int spriteW;
	public int spriteH;

	/**
	 * spawned is a scratch reference for newly created effect actors. sharedActor is drawn under
	 * some actors and must be non-null before updateRelativeTo reaches that branch.
	 */
	public static Actor spawned = null;
	public static Actor sharedActor = null;
	/**
	 * Fixed world height used for the shared sprite's y while flag 0x20000 is set, in place of the
	 * actor's own projected y.
	 */
	public static int anchorX = 0;
	public static int deltaX = 0;
	public static int deltaY = 0;
	public static int deltaZ = 0;
	public static int distSq = 0;

	/**
	 * Sets up the frame before configure because kind 12 calls setFrame from configure. In
	 * difficulty mode 1, an actor whose stats[0] is 2 returns early: it is not registered, and the
	 * offsetY and state resets are skipped.
	 */
	public Actor(Font s, int type, int[] info, boolean add_it)
	{
		destroyed = false;
		sprites = s;
		stepSize = 3;
		updateFrame();

		if(type != -1) configure(type, info);

		if(GameCanvas.difficultyMode == 1
		&& stats[0] == 2) return;

		if(add_it)
		{
			// The slot returned for the kind-4 actor with typeId 0 is kept as
			// GameCanvas.baseIndex. Other actors discard their slot.
			if(type == 4 && typeId == 0) GameCanvas.baseIndex = GameCanvas.registerActor(this);
			else GameCanvas.registerActor(this);
		}

		if(type == 5 || type == 10)
		{
			state = 0;
			speed = 0;
			if(type == 10)
				levelIndex = Level.levelNumber;
		}
		offsetY = 0;

		state = 0;
	}

	/**
	 * Draws this actor, projected against target, or draws the input-driven car in screen space
	 * when target is null. Flag 0x20 hides the actor, and a state of 99 or more means it is being
	 * removed.
	 */
	public void updateRelativeTo(Actor target)
	{
		if((flags & 0x20) != 0) return;

		if(state >= 99) return;

		if(target != null)
		{
			deltaX = posX - target.posX;
			// Height and depth differences are divided by 256 before squaring so the distance sum
			// stays small. Sideways distance is not scaled.
			deltaY = (posY - target.posY) >> 8;
			deltaZ = (worldX - target.worldX) >> 8;

			distSq = (deltaX * deltaX)
			+ (deltaY * deltaY)
			+ (deltaZ * deltaZ);

			if(distSq <= 0) return;

			if(deltaZ == 0) deltaZ = 1;

			deltaZ = GameCanvas.integerSqrt(distSq);

			if(kind == 4)
			{
				// Brightness falls with distance: alpha = 150 (kind 4) or 192 times
				// Level.scaleFactor, divided by the distance. For example, scaleFactor 4 at
				// distance 6 gives 192·4/6 = 128 for kind 2.
				alpha = 150 * Level.scaleFactor / deltaZ;
			}
			else
				alpha = 192 * Level.scaleFactor / deltaZ;

			if(kind == 2 || kind == 4)
			{
				if((deltaZ >> 8) != 0)
					deltaX /= deltaZ >> 8;

				deltaX += bias;
				deltaX *= 2;
				if(Math.abs(deltaX) > 15) deltaX = 15 * (deltaX > 0 ? 1 : (deltaX < 0 ? -1 : 0));
				if(deltaY > 255) deltaY = 255;
				if(deltaY < 0) deltaY = 0;

				// Picks a view-angle frame: deltaX is clamped to ±15 and deltaY to 0..255, giving
				// column 2 - deltaX/15 (1..3) and row deltaY/127 (0..2). For example, deltaX 15
				// and deltaY 200 give 2 - 1 + 5 = 6. Flag 0x10000 moves to the set 15 frames
				// later.
				setFrame(2 - (deltaX / 15) + 5 * (deltaY / 127)
					+ ((flags & 0x10000) != 0 ? 15 : 0));
			}

			// Recomputes depth at a finer scale for the perspective divide. Replacing zero with 1
			// keeps the division below from failing.
			deltaZ = (worldX - target.worldX) >> 7;

			if(deltaZ == 0) deltaZ = 1;

			// Screen y is the target's bias offset plus 217, plus the height gap minus the frame's
			// blendTable height (shifted by 9), all divided by depth.
			deltaY = target.bias * 224 / 256 + 217
			+ (Level.cameraX - posY - ((sprites.blendTable[frame] & 0xff) << 9)) / deltaZ;

			projectedHeight = ((sprites.blendTable[frame] & 0xff) << 9) / deltaZ;

			// A negative result means this actor's worldX is below the target's, so it is not
			// drawn.
			if(projectedHeight < 0) return;

			if(kind == 6)
			{
				// A kind-6 actor with flag 1 turns into a randomly placed type-7 effect from
				// sprite sheet 29 while on animation 0, then removes itself. On animation 1 it
				// moves on to frame 2.
				if((flags & 1) != 0)
				{
					if(frameIndex == 0)
					{
						spawned = new Actor(GameCanvas.sprites[29], 7, null, false);

						spawned.setFrame(Math.abs(GameCanvas.random.nextInt() % 3));
						spawned.posX = 120 + screenOffsetX + GameCanvas.random.nextInt() % 15;
						spawned.posY = deltaY + GameCanvas.random.nextInt() % 15 - 23;
						spawned.worldX = -1;

						GameCanvas.addEffect(spawned);
						GameCanvas.markDestroyed(this);
						return;
					}
					else if(frameIndex == 1) setFrame(2);
				}
			}
		}
		else
		{
			if(stunTimer != 0)
			{
				stunTimer--;
				if((stunTimer & 1) != 0) return;
			}

			alpha = 255;

			// Takes the road slope from the path step: pathX change times 32, divided by the pathY
			// change, clamped to -1..1. Consecutive pathY entries must therefore differ.
			deltaY = Level.pathX[Level.pathIndex + 1] - Level.pathX[Level.pathIndex];
			deltaZ = Level.pathY[Level.pathIndex + 1] - Level.pathY[Level.pathIndex];
			deltaZ = deltaY * 32 / deltaZ;

			if(Math.abs(deltaZ) > 1)
				deltaZ = (deltaZ > 0 ? 1 : (deltaZ < 0 ? -1 : 0));

			// Lean column: with no drift flags, the lean is ±1 only when |momentum| > 80. Flag
			// 0x80000 gives ±2. A drift with flag 0x100000 alone gives 1 + 2·boostLevel/entry47,
			// capped at 2.
			if((flags & 0x180000) == 0)
			{
				if(Math.abs(momentum) > 80)
					deltaX = (momentum > 0 ? 1 : (momentum < 0 ? -1 : 0));
				else
					deltaX = 0;
			}
			else if((flags & 0x80000) != 0)
				deltaX = (momentum > 0 ? 1 : (momentum < 0 ? -1 : 0)) * 2;
			else
			{
				deltaX = (momentum > 0 ? 1 : (momentum < 0 ? -1 : 0))
				* (1 + ((boostLevel * 2) / (GameCanvas.entryTable[GameCanvas.currentIndex
				* 65 + 47] & 0xff)));

				if(Math.abs(deltaX) > 2)
					deltaX = (deltaX > 0 ? 1 : (deltaX < 0 ? -1 : 0)) * 2;
			}
			// The wrecked flag 0x4000000 forces frame 30. Otherwise the frame is 2 + lean + 5·(1 +
			// slope), from 0 to 14, plus 15 while braking. For example, momentum 100 on a flat
			// road gives 2 + 1 + 5 = 8.
			if((flags & 0x4000000) != 0) setFrame(30);
			else
				setFrame(2 + deltaX + 5 * (1 + deltaZ)
					+ ((flags & 0x10000) != 0 ? 15 : 0));

			// The car's baseline is screen y 260 shifted by its height against the camera. During
			// a boost it is raised by (100 - stats[2])·5/100: 4 pixels on the first tick and 3 by
			// tick 30.
			deltaY = 260 + ((Level.cameraX - posY) >> 8) - Level.screenOffset;

			if(stats[2] != 0)
				deltaY -= ((100 - stats[2]) * 5) / 100;
		}

		deltaX = 120 + screenOffsetX;

		// The shared under-sprite is drawn for the car, for kind 2 and for kind 4 without flag
		// 0x100, using frameIndex % 16 and this actor's alpha. For the car, spawnEffect runs
		// first, so its change to deltaY shifts both the shared sprite and the main sprite.
		if(target == null || kind == 2
		|| (kind == 4
		&& (flags & 0x100) == 0))
		{
			sharedActor.setFrame(frameIndex % 16);
			sharedActor.alpha = alpha;

			if(target == null)
			{
				// Shifts the car sideways by the sign of velocity times boostLevel, with a 1-pixel
				// jitter on odd boost ticks up to 6.
				deltaX += (velocity > 0 ? 1 : (velocity < 0 ? -1 : 0)) * boostLevel;
				if(stats[2] <= 6) deltaX += stats[2] & 1;
				spawnEffect();
				sharedActor.alpha = 255;
			}

			if((flags & 0x20000) != 0)
				sharedActor.posY = 260 + ((Level.cameraX - anchorX) >> 8) - Level.screenOffset - 23;
			else
				sharedActor.posY = deltaY - 23;

			sharedActor.posX = deltaX;
			sharedActor.draw();
		}

		// Because & binds tighter than ^, this is (flipBits & 0xc0) ^ (flags & 0xc0). The actor's
		// flags therefore toggle the frame's own mirror bits.
		drawFlags = flipBits & 0xc0 ^ flags & 0xc0;

		if(kind == 10)
		{
			// Kind 10 is placed relative to the car's screen x, offset by posX. Its y is offsetY
			// itself, not an offset from a projected position.
			deltaZ = 120 + GameCanvas.car.screenOffsetX;
			distSq = 260 + ((Level.cameraX - GameCanvas.car.posY) >> 8) - Level.screenOffset;

			deltaX = deltaZ;
			deltaX += ((velocity > 0 ? 1 : (velocity < 0 ? -1 : 0)) * boostLevel);
			deltaX += posX;

			deltaY = offsetY;

			// tether line to the player's car
			if(hitCount > 0)
			{
				Font.graphics.setColor(colour);
				Font.graphics.drawLine(deltaX, deltaY - 23, deltaZ, distSq - 23);
			}
		}
		else deltaY += offsetY;

		sprites.selectPalette(levelIndex);

		// Kind-2 actors never draw brighter than alpha 220.
		if(kind == 2 && alpha > 220) alpha = 220;

		if(kind != 4
		|| (flags & 0x100) == 0)
		{
			if(kind == 5 || kind == 10)
				Font.graphics.setClip(0, 38, 240, 209);

			// Kind 5 is drawn 10 pixels lower, inside a clip rectangle it shares with kind 10.
			if(kind == 5) deltaY += 10;

			sprites.drawSprite(frame, deltaX, deltaY - 23, drawFlags, alpha);
		}

		if(kind == 4
		&& (flags & 0x100) != 0)
		{
			// A kind-4 actor with flag 0x100 is drawn as a marker from sprite sheet 40 in place of
			// its car. The marker rises by alpha/4, so nearer rivals show it higher. The boss
			// marker's frame depends on GameCanvas.selectedSlot.
			if(this == GameCanvas.boss) deltaZ = GameCanvas.sprites[40]
				.frameFor(9, GameCanvas.selectedSlot - 1);
			else deltaZ = GameCanvas.sprites[40].frameFor(10, 0);

			GameCanvas.sprites[40].drawSprite(deltaZ, deltaX,
			deltaY - (alpha >> 2) - 23, 0, 0);
		}
	}

	/**
	 * Projected sprite height from the last updateRelativeTo call. Negative values mean the actor
	 * was skipped.
	 */
	public int projectedHeight = 0;

	/**
	 * Draws at posX/posY directly as screen coordinates, with no projection.
	 */
	public void draw()
	{
		if((flags & 0x20) != 0) return;

		drawFlags = flipBits & 0xc0 ^ flags & 0xc0;

		sprites.drawSprite(frame, posX, posY, drawFlags, alpha);
	}

	/**
	 * Plain array reads. readByteAt returns Java's signed byte, so callers mask with 0xff where
	 * values above 127 are possible; width and height are read unmasked.
	 */
	public final int readIntAt(int[] data, int pos)
	{
		return data[pos];
	}
	
	public final int readByteAt(byte[] data, int pos)
	{
		return data[pos];
	}
	
	/**
	 * Resolves frameIndex and frameTick to a sprite index. When frameTick reaches the animation's
	 * length it wraps to 0 and loopCount grows. For example, frameStarts 10 with frameTick 1 reads
	 * record 11 at byte 55. Its sprite index is byte 55 plus the low 5 bits of byte 56 shifted
	 * left by 8, which allows indices up to 8191.
	 */
	public void updateFrame()
	{
		if(sprites == null) return;
        if (sprites.bitmap == null) return;

		if(frameTick >= (sprites.frameDurations[frameIndex] & 0xff))
		{
			frameTick = 0;
			loopCount++;
		}

		frame = sprites.frameStarts[frameIndex] + frameTick;
		frameBase = frame * 5;

		// each frame record is 5 bytes: index low, index high + flip bits, duration, width, height
		frame = (readByteAt(sprites.frameData, frameBase + 0) & 0xff);
		
		frame |= ((readByteAt(sprites.frameData, frameBase + 1) & 0x1f) << 8);
		
		width = readByteAt(sprites.frameData, frameBase + 3);
		height = readByteAt(sprites.frameData, frameBase + 4);
		flipBits = (readByteAt(sprites.frameData, frameBase + 1) & 0xe0);

		// Sheet flag 0x200 takes per-frame sizes from the shade and blend tables; otherwise the
		// sheet-wide defaults are used.
		if((sprites.flagBits & 0x200L) != 0L)
		{
			spriteW = sprites.shadeTable[frame] & 0xff;
			spriteH = sprites.blendTable[frame] & 0xff;
		}
		else
		{
			spriteW = sprites.defaultTint;
			spriteH = sprites.defaultShade;
		}
	}

	/**
	 * An index past the table falls back to 0. Changing the animation restarts it, while setting
	 * the same index keeps its progress and only refreshes the frame.
	 */
	public void setFrame(int i)
	{
		if(sprites == null) return;

		if(i >= sprites.frameStarts.length) i = 0;
		if(i != frameIndex)
		{
			frameAccum = 0;
			frameTick = 0;
			loopCount = 0;
		}

		frameIndex = i;

		updateFrame();
	}

	/**
	 * Kind-4 wall-hit lockout: -1 means armed, and a hit sets it to 30, after which it counts down
	 * back to -1.
	 */
	public int cooldown = -1;
	/**
	 * Score-like distance, raised by boosts and cornering and clamped at 0 for the car.
	 */
	public int distance;
	public int power;

	public void advanceAnim()
	{
		if(sprites == null) return;

		// Reads the delay from byte 2 of the current record. A delay of 0 freezes the frame.
		frameDelay = sprites.frameData[frameBase + 2] & 0xff;

		if(frameDelay == 0) return;

		// Each call adds stepSize (3). With a delay of 9 the frame advances every third call, and
		// updateFrame handles the wrap at the end of the animation.
		frameAccum += stepSize;

		if(frameAccum < frameDelay) return;

		frameAccum = 0;

		frameTick++;

		updateFrame();
	}

	public int stepSize = 3;

	/**
	 * Updates the car's sideways motion from direction (-1, 0 or 1) and the current speed. It does
	 * nothing below speed 256 or while flag 0x20000 is set, which is why a respawn puts speed at
	 * exactly 256.
	 */
	public void steer(int direction, int speedRatio)
	{
		if(speed < 256 || (flags & 0x20000) != 0) return;

		if(direction == 0)
		{
			if(momentum == 0) return;

			if((flags & 0x100000) == 0)
			{
				// With no input, momentum eases toward zero by entry44 per tick, and a step that
				// would cross zero stops at 0. For example, momentum 30 with entry44 50 leaves
				// -20, whose sign differs, so momentum becomes 0. An active boosted drift
				// (0x100000) keeps its momentum.
				deltaX = (momentum > 0 ? 1 : (momentum < 0 ? -1 : 0));
				int rest = momentum
					- (deltaX * GameCanvas.entryTable[GameCanvas.currentIndex * 65 + 44]);

				if((rest > 0 ? 1 : (rest < 0 ? -1 : 0)) != deltaX) momentum = 0;
				else
					momentum -= deltaX * GameCanvas.entryTable[GameCanvas.currentIndex * 65 + 44];
			}
		}
		else if(velocity != 0 && direction
			!= (velocity > 0 ? 1 : (velocity < 0 ? -1 : 0)))
		{
			// Steering against the current slide while drifting burns boostLevel by entry45, or by
			// half of it without flag 0x100, and ends the drift once the charge reaches 0. When
			// not drifting, the input reduces momentum.
			if((flags & 0x180000) != 0)
			{
				if((flags & 0x100) != 0)
					boostLevel -= GameCanvas.entryTable[GameCanvas.currentIndex
					* 65 + 45];
				else
					boostLevel -= (GameCanvas.entryTable[GameCanvas.currentIndex
					* 65 + 45] >> 1);

				if(boostLevel <= 0)
				{
					boostLevel = 0;
					flags &= ~0x180000;
				}
			}
			else
				momentum += GameCanvas.entryTable[GameCanvas.currentIndex
				* 65 + 44] * direction;
		}
		else
		{
			// Steering into the slide during drift phase 0x80000 alone charges boostLevel by
			// entry45. Reaching entry47 caps the charge and sets 0x100000, the boosted phase.
			if((flags & 0x180000) == 0x80000)
			{
				boostLevel += GameCanvas.entryTable[GameCanvas.currentIndex
				* 65 + 45];

				if(boostLevel >= (GameCanvas.entryTable[GameCanvas.currentIndex
				* 65 + 47] & 0xff))
				{
					flags |= 0x100000;
					boostLevel = (GameCanvas.entryTable[GameCanvas.currentIndex
					* 65 + 47] & 0xff);
				}
			}
			momentum += GameCanvas.entryTable[GameCanvas.currentIndex
			* 65 + 43] * direction;

			if(Math.abs(momentum) > 240)
				momentum = direction * 240;
		}

		// Sideways step = momentum times the current gear's steering factor times speed/256,
		// shifted right by 14. For example, 240·16·100 >> 14 = 23.
		velocity = momentum * GameCanvas.entryTable[GameCanvas.currentIndex
		* 65 + 5 + GameCanvas.gearIndex * 5 + 4] * (speedRatio >> 8) >> 14;

		deltaX = posX;

		if((flags & 0x100000) != 0)
		{
			// In the boosted phase the step grows by velocity·boostLevel·entry48 / (entry47·64).
			posX += velocity
				+ velocity
					* boostLevel
					* (GameCanvas.entryTable[GameCanvas.currentIndex
					* 65 + 48] & 0xff)
					/ ((GameCanvas.entryTable[GameCanvas.currentIndex
					* 65 + 47] & 0xff) << 6);
		}
		else posX += velocity;

		// The boosted phase alone drains boostLevel by entry46 per tick, twice as fast with flag
		// 0x100, and drops 0x100000 when empty. With no drift bits set, any charge left over is
		// discarded.
		if((flags & 0x180000) == 0x100000)
		{
			if((flags & 0x100) != 0)
				boostLevel -= GameCanvas.entryTable[GameCanvas.currentIndex
				* 65 + 46] << 1;
			else
				boostLevel -= GameCanvas.entryTable[GameCanvas.currentIndex
				* 65 + 46];

			if(boostLevel <= 0)
			{
				boostLevel = 0;
				flags &= ~0x100000;
			}
		}
		else if((flags & 0x180000) == 0)
			if(boostLevel != 0)
				boostLevel = 0;
	}

	/**
	 * Spawns the car's particle effects for this tick and may move deltaX/deltaY. The flags
	 * checked first are skip tokens: only the highest one set is cleared, and no effect is spawned
	 * on that tick.
	 */
	public void spawnEffect()
	{
		if((flags & 0x8000) != 0)
			flags &= ~0x8000;
		else if((flags & 0x10) != 0)
			flags &= ~0x10;
		else if((flags & 0x8000000) != 0)
			flags &= 0xf7ffffff;
		else if((flags & 8) != 0)
			flags &= ~8;
		else if((flags & 4) != 0)
			flags &= ~4;
		else if((flags & 2) != 0)
			flags &= ~2;
		else if((flags & 1) != 0)
			flags &= ~1;
		else if((flags & 0x2000000) != 0)
		{
			deltaX += GameCanvas.random.nextInt() % 1;
			deltaY += GameCanvas.random.nextInt() % 1;

			// Flag 0x2000000 makes a type-7 effect every tick from sprite sheet 30, with a frame
			// that cycles with GameCanvas.frameTick % 5.
			spawned = new Actor(GameCanvas.sprites[30], 7, null, false);

			spawned.setFrame(0 + (GameCanvas.frameTick % 5));

			spawned.posX = deltaX;

			GameCanvas.sprites[30].setMode(0);
			spawned.posY = deltaY - 23;
			spawned.worldX = -1;

			GameCanvas.addEffect(spawned);
		}
		else if((flags & 0x200) != 0)
		{
			deltaX += GameCanvas.random.nextInt() % 1;
			deltaY += GameCanvas.random.nextInt() % 1;

			// During a boost (0x200), an effect with frame 9 appears on every even value of
			// stats[5], shifted by momentum/32.
			if((stats[5] & 1) == 0)
			{
				spawned = new Actor(GameCanvas.sprites[28], 7, null, false);

				spawned.setFrame(9);

				spawned.posX = deltaX + (momentum >> 5);
				spawned.posY = deltaY - 23;
				spawned.worldX = -1;

				GameCanvas.addEffect(spawned);
			}
		}
		else if((flags & 0x100) != 0)
		{
			// While the car is against the wall (0x100), the sprite shakes by 2 pixels on odd
			// ticks and a spark appears every 8th tick. The frame is 3 on the left side and 2 on
			// the right.
			deltaY += (stats[5] & 1) << 1;

			if((stats[5] & 7) == 0)
			{
				spawned = new Actor(GameCanvas.sprites[28], 7, null, false);

				if(posX < 0) spawned.setFrame(3);
				else spawned.setFrame(2);

				spawned.posX = deltaX;
				spawned.posY = deltaY - 23;
				spawned.worldX = -1;

				GameCanvas.addEffect(spawned);
			}
		}
		else if((flags & 0x1800) != 0)
		{
			// Bits 0x800 and 0x1000 each add their own effect, so both can appear in the same
			// tick. Bit 0x2000 picks between the two frame pairs.
			deltaX += (stats[5] & 1) << 1;
			if((flags & 0x800) != 0)
			{
				spawned = new Actor(GameCanvas.sprites[28], 7, null, false);

				if((flags & 0x2000) != 0)
					spawned.setFrame(5);
				else spawned.setFrame(6);

				spawned.posX = deltaX;
				spawned.posY = deltaY - 23;
				spawned.worldX = 1;

				GameCanvas.addEffect(spawned);
			}

			if((flags & 0x1000) != 0)
			{
				spawned = new Actor(GameCanvas.sprites[28], 7, null, false);

				if((flags & 0x2000) != 0)
					spawned.setFrame(7);
				else spawned.setFrame(8);

				spawned.posX = deltaX;
				spawned.posY = deltaY - 23;
				spawned.worldX = 1;

				GameCanvas.addEffect(spawned);
			}
		}
		else if((flags & 0x400) != 0)
		{
			if((flags & 0x80000) != 0)
			{
				spawned = new Actor(GameCanvas.sprites[28], 7, null, false);

				// Drift effects are spawned only during phase 0x80000, with a frame chosen by
				// whether the right key or bit 0x100 is held.
				if((GameCanvas.keysPressed & (GameCanvas.rightKey | 0x100)) != 0)
					spawned.setFrame(0);
				else spawned.setFrame(1);

				spawned.posX = deltaX;
				spawned.posY = deltaY - 23;
				spawned.worldX = -1;

				GameCanvas.addEffect(spawned);
			}
		}
		else if((flags & 0x4000) != 0)
		{
			spawned = new Actor(GameCanvas.sprites[28], 7, null, false);

			spawned.setFrame(15);

			spawned.posX = deltaX;
			spawned.posY = deltaY - 23;
			spawned.worldX = -1;

			GameCanvas.addEffect(spawned);
		}
		else
		{
			// bob the sprite; slower cars bob more often
			deltaZ = (maxSpeed - speed) / 8191;

			if(deltaZ < 2) deltaZ = 2;

			if(stats[5] % deltaZ == 0) deltaY++;
		}

		// stats[5] is the tick counter that the effect cadences above test.
		stats[5]++;

		// Clears the one-tick markers 0x100 through 0x4000 so they have to be set again on the
		// next tick.
		flags &= ~0x7f00;
	}

	/**
	 * Advances this actor by one tick according to its kind. ind is this actor's position in
	 * GameCanvas.effects, and kind 4 starts its look-ahead scan just after it.
	 */
	public void updateState(int ind)
	{
		switch(kind)
		{
		case 1:
			{
				// Control is skipped while the car is wrecked (0x4000000) or flag 0x20000 is set.
				if((flags & 0x4020000) == 0)
				{
					if((flags & 0x2000000) != 0)
					{
						// When the kind-10 grab flag is set, speed halves every tick. Once it
						// reaches 0, the game moves to screen 18 and all keys are cleared.
						if(speed > 0) speed /= 2;
						else
						{
							GameCanvas.nextScreen = 18;
							GameCanvas.frameKeys = GameCanvas.keysPressed
								= GameCanvas.keysReleased = 0;
						}
					}
					else
					{
						if(speed > (maxSpeed >> 4))
						{
							// Above 1/16 of top speed, any key in mask 0x14500 starts a drift
							// (0x80400) and cancels the boost.
							if((flags & 0x180000) == 0
							&& (GameCanvas.keysPressed & 0x14500) != 0)
							{
								stats[2] = 0;
								GameCanvas.dirtyCounters = true;
								flags |= 0x80400;
							}

							// A down or sideways press opens a 5-tick window. Pressing a key from
							// heldMask inside that window starts a drift that also carries
							// 0x800000.
							if(comboTimer > 0)
							{
								comboTimer--;
								if((flags & 0x180000) == 0
								&& (GameCanvas.keysPressed & heldMask) != 0)
								{
									stats[2] = 0;
									GameCanvas.dirtyCounters = true;
									flags |= 0x880400;
									comboTimer = 0;
								}
							}

							if((GameCanvas.keysPressed & GameCanvas.downKey) != 0)
							{
								comboTimer = 5;
								heldMask = GameCanvas.leftKey | GameCanvas.rightKey;
							}

							if((GameCanvas.keysPressed & (GameCanvas.leftKey
									| GameCanvas.rightKey)) != 0)
							{
								comboTimer = 5;
								heldMask = GameCanvas.keysPressed;
							}

							// The drift ends when any held or drift key is released.
							if((flags & 0x80000) != 0
							&& (GameCanvas.keysReleased & (heldMask
											| 0x100
											| 0x400
											| 0x4000
											| 0x10000)) != 0)
							{
								if((flags & 0x800000) != 0)
									flags &= ~0x800000;
								flags &= ~0x80000;
							}
						}

						if(GameCanvas.finalPosition != -1)
						{
							// brakeForce rises by 4 up to 64 and scales the braking; releasing the
							// key lowers it by 8 per tick, so it can go negative.
							if(brakeForce < 64)
							{
								brakeForce += 4;
							}
							flags |= 0x10000;
							stats[1] -= brakeForce
							* GameCanvas.entryTable[GameCanvas.currentIndex
							* 65 + 40];

							if(stats[1] < 0)
								stats[1] = 0;

							// Precedence gives speed -= (brakeForce·entry40)·2. For example,
							// brakeForce 64 with entry40 2 takes 128 off the target and 256 off
							// the speed each tick.
							speed -= brakeForce * GameCanvas.entryTable[GameCanvas.currentIndex
							* 65 + 40] << 1;

							if(speed < 0)
								speed = 0;
						}
						else
						{
							flags &= ~0x10000;
							// Per-tick acceleration of the current gear: its first table byte
							// shifted left by 5.
							gearAccel = (GameCanvas.entryTable[GameCanvas.currentIndex
							* 65 + 5 + GameCanvas.gearIndex * 5] & 0xff) << 5;

							// The up key starts a boost only when a charge is left and no boost is
							// running. stats[2] then counts from 1 to 31 and resets to 0, so a
							// boost lasts about 30 ticks.
							if((GameCanvas.keysPressed & (GameCanvas.upKey
							| GameCanvas.upKeyAlt)) != 0
							&& stats[3] != 0
							&& stats[2] == 0)
							{
								flags |= 0x10;
								if(stats[3] != 0)
									stats[3]--;
								stats[2]++;

								GameCanvas.dirtyCounters = true;
							}

							if(stats[2] != 0)
							{
								distance += 256;
								flags |= 0x200;

								stats[2]++;

								if(stats[2] > 30)
									stats[2] = 0;

								stats[1] += gearAccel * 2;
								speed += gearAccel;

								// During a boost the target speed may rise to 6/5 of maxSpeed
								// instead of maxSpeed, and speed also gets a direct push.
								if(stats[1] > maxSpeed * 6 / 5)
									stats[1] = maxSpeed * 6 / 5;

								GameCanvas.dirtyCounters = true;
							}
							else
							{
								stats[1] += gearAccel;
								if(stats[1] > maxSpeed)
									stats[1] = maxSpeed;
							}

							if((GameCanvas.frameKeys & (GameCanvas.downKey
							| GameCanvas.downRightKey
							| GameCanvas.downLeftKey)) != 0)
							{
								stats[2] = 0;

								GameCanvas.dirtyCounters = true;

								if(brakeForce < 64)
								{
									brakeForce += 4;
								}

								flags |= 0x10000;

								stats[1] -= brakeForce
								* GameCanvas.entryTable[GameCanvas.currentIndex
								* 65 + 40];

								if(stats[1] < 0)
									stats[1] = 0;
							}
							else
							{
								// brakeForce falls by 8 per tick once the brake is released.
								if(brakeForce > 0)
								{
									brakeForce -= 8;
								}
							}
							// Speed climbs by gearAccel toward the target and may overshoot by
							// less than one step. Above the target it falls by entry40·16 per
							// tick.
							if(speed < stats[1])
							{
								speed += gearAccel;
							}
						}
						if(speed > stats[1])
							speed -= GameCanvas.entryTable[GameCanvas.currentIndex
							* 65 + 40] << 4;

						if(speed < 0) speed = 0;
					}
				}

				// deltaX is a look-ahead point 2048 tiles ahead and deltaY is the track length. On
				// the tick the look-ahead crosses the end, a registered type-9 actor with frame 4
				// is placed at that point.
				deltaX = worldX + (Level.tileSize << 11);
				deltaY = Level.pathY[Level.pathY.length - 1] << 8;

				if(deltaX < deltaY && (deltaX + speed) > deltaY)
				{
					spawned = new Actor(GameCanvas.sprites[27], 9, null, true);

					spawned.setFrame(4);
					spawned.posX = 0;
					spawned.worldX = deltaX;
				}

				worldX += speed;

				// end of the track: wrap everything back to the start
				if(worldX > deltaY)
				{
					Level.progress = 0;
					GameCanvas.ended = true;
					deltaX = 0;
					while(deltaX < GameCanvas.actorCount)
					{
						// Wrapping subtracts the track length from every actor's worldX, so
						// distances between actors are kept. Rival lane-change points are reset so
						// they pick new lanes soon.
						GameCanvas.actors[deltaX].worldX -= deltaY;
						if(GameCanvas.actors[deltaX].kind == 4)
							GameCanvas.actors[deltaX].stats[3] = 0;
						deltaX++;
					}

					GameCanvas.level.boss = 0;
					Level.pathIndex = 0;
					Level.segment = 0;
					Level.deltaRef = 0;
					Level.progressCount = 0;

					deltaZ = 0;
					while(deltaZ < Level.laneFlags.length)
					{
						// Lane flags are cleared except for lanes whose type field is 2.
						if(Level.laneTypes[deltaZ * 5 + 0] != 2)
							Level.laneFlags[deltaZ] = false;

						deltaZ++;
					}
				}

				if(stats[0] != 0)
				{
					posX += stats[0];

					// An arithmetic shift never takes a negative value to 0 (-1 >> 1 is -1), so -1
					// is set to 0 by hand. Each decaying push below repeats this step.
					stats[0] >>= 1;

					if(stats[0] == -1)
						stats[0] = 0;
				}

				if((flags & 0x20000) == 0)
				{
					if((GameCanvas.frameKeys & (GameCanvas.rightKey
						| GameCanvas.rightKeyAlt | GameCanvas.downRightKey)) != 0)
						steer(1, speed);
					else if((GameCanvas.frameKeys & (GameCanvas.leftKey
					| GameCanvas.leftKeyAlt | GameCanvas.downLeftKey)) != 0)
						steer(-1, speed);
					else steer(0, speed);
				}

				deltaY = Level.curves[Level.segment];

				if(Math.abs(deltaY) > 256)
				{
					deltaY = 256 * (deltaY > 0 ? 1 : (deltaY < 0 ? -1 : 0));
				}

				// sideways push from the curve
				deltaZ = (speed >> 8)
				* GameCanvas.shortTables[2][deltaY - 256 & 0x3ff] / 32767 >> 2;

				// Braking cuts the push by brakeForce/128, so the full 64 halves it.
				if(brakeForce > 0)
					deltaZ -= deltaZ * brakeForce >> 7;

				deltaX = worldX;
				// The push also pulls worldX back in proportion to posX and speed, which costs
				// distance on the side the push drives toward.
				worldX -= deltaZ * posX * (speed >> 8) >> 9;
				posX += deltaZ;

				if((flags & 0x20000) == 0 && velocity != 0)
				{
					// On a curve, while the boss is more than 511 units ahead, steering earns
					// distance by how much it beats the push. Without steering, distance grows
					// with the curve's strength plus 10.
					deltaZ = Math.abs(velocity) - Math.abs(deltaZ);

					if(deltaY != 0 && GameCanvas.boss != null
					&& ((GameCanvas.boss.worldX - worldX) >> 8) > 511)
					{
						if(deltaZ > -10)
							distance += (deltaZ + 10) * speed >> 8;
						else if(Math.abs(momentum) <= 60)
							distance -= -10 * speed >> 7;
					}
				}
				else
				{
					distance += (Math.abs(Level.curves[Level.segment]) + 10) * speed >> 9;
				}

				// Within 96 of the wall, power rises by rates[2] only on the left side of a
				// negative curve. Anywhere else it falls by a quarter of that.
				if(Math.abs(posX) >= (Level.trackLimit - 96))
				{
					if(Level.curves[Level.segment] < 0 && posX < 0)
						power += Level.rates[2];
					else power -= Level.rates[2] / 4;
				}

				// At the wall the car scrapes (0x100 above speed 256), gains power, and loses 1/16
				// of its speed, with a floor of a quarter of the target speed. It takes 4 damage
				// unless already wrecked.
				if(Math.abs(posX) >= Level.trackLimit)
				{
					if(speed > 256)
						flags |= 0x100;
					flags &= ~0x800000;

					power += Level.rates[1];
					flags |= 0x200000;

					posX += (velocity >> 1);
					speed -= (speed >> 4);

					// While inCutscene is set by an active enemy, the 1/4-target speed floor does
					// not apply.
					if(!inCutscene && speed < (stats[1] / 4))
						speed = (stats[1] / 4);

					if((flags & 0x4000000) == 0)
						health -= 4;
				}

				if(speed < 0) speed = 0;

				final int limit = Level.trackLimit;
				if(Math.abs(posX) > limit)
					posX = limit * (posX > 0 ? 1 : (posX < 0 ? -1 : 0));

				Level.playerX = posX;
				Level.playerWorldX = worldX;

				if(power > 4096) power = 4096;

				// 0x200000 marks a wall touch for this tick only. Power decays by rates[5] only on
				// ticks without one.
				if((flags & 0x200000) == 0)
				{
					if(power > Level.rates[5])
						power -= Level.rates[5];
					else power = 0;
				}
				else flags &= ~0x200000;

				if(distance < 0) distance = 0;

				// Speed/512 in 201..299 builds fastCounter, and 300 or more builds leadCounter.
				// For example, speed 128000 gives 250, the first band. Every 26 consecutive ticks
				// in a band pays its reward, doubled when doublePoints is set.
				deltaX = speed >> 9;
				if(deltaX > 200)
				{
					if(deltaX < 300)
					{
						fastCounter++;
						leadCounter = 0;

						if(fastCounter > 25)
						{
							fastCounter = 0;

							GameCanvas.counters2[4] += (GameCanvas.doublePoints ? 2 : 1);
							GameCanvas.dropCount
							+= (GameCanvas.doublePoints ? 200 : 100);

							GameCanvas.crimePoints += 15;
							GameCanvas.dirtyScore = true;

							GameCanvas.showEvent(37, 12);
						}
					}
					else
					{
						fastCounter = 0;

						leadCounter++;
						if(leadCounter > 25)
						{
							leadCounter = 0;

							GameCanvas.counters2[5] += (GameCanvas.doublePoints ? 2 : 1);
							GameCanvas.dropCount += (GameCanvas.doublePoints ? 400 : 200);

							GameCanvas.crimePoints += 25;
							GameCanvas.dirtyScore = true;

							GameCanvas.showEvent(39, 12);
						}
					}
				}
				else
				{
					fastCounter = 0;
					leadCounter = 0;
				}

				if(health <= 0)
				{
					power += Level.rates[4];
					boostLevel = 0;
					GameCanvas.bonusItem = null;

					GameCanvas.message = new String(GameCanvas.menuData[28]);
					GameCanvas.message = "";
					GameCanvas.frameKeys = 0;
					GameCanvas.keysPressed = 0;
					GameCanvas.keysReleased = 0;

					// flags is cleared before setting 0x4000000, so drift, boost and grab bits are
					// all dropped at the wreck.
					flags = 0;
					GameCanvas.messageTimer = 20;
					flags |= 0x4000000;
				}

				// Health regenerates toward maxHealth, at a different
				// rate while wrecked, and the car respawns centered once it is full.
				if(health < maxHealth)
				{
					if((flags & 0x4000000) == 0)
						health += GameCanvas.entryTable[GameCanvas.currentIndex
						* 65 + 51];
					else health += GameCanvas.entryTable[GameCanvas.currentIndex
										* 65 + 52];
				}
				else if((flags & 0x4000000) != 0)
				{
					// Respawn puts speed at 256, the minimum at which steer works, and sets a
					// 20-tick blink.
					posX = 0;
					stunTimer = 20;
					flags &= 0xfbffffff;
					speed = 256;
				}
			}
			break;
		case 2:
			// Traffic moving the same way as the car advances by its own speed plus 2/3 of the
			// car's speed. It is removed once more than 256 behind the camera or more than 2048
			// tiles ahead.
			worldX += speed + (GameCanvas.car.speed * 2) / 3;

			if(stats[1] != 0)
			{
				worldX += stats[1];
                stats[1] >>= 1;

                if(stats[1] == -1)
                	stats[1] = 0;
			}

			if(stats[0] != 0)
			{
				posX += stats[0];
				stats[0] >>= 1;

				if(stats[0] == -1)
					stats[0] = 0;
			}

			if(worldX < GameCanvas.cameraActor.worldX - 256 || worldX > (GameCanvas.cameraActor.worldX
			+ (Level.tileSize << 11))) GameCanvas.markDestroyed(this);

			break;
		case 3:
			{
				// Oncoming traffic moves by its speed plus half the car's speed, clamped to at
				// most -1, so its worldX always falls by at least 1 per tick.
				deltaX = speed + GameCanvas.car.speed / 2;

				if(deltaX > -1)
					deltaX = -1;

				worldX += deltaX;

				if(stats[1] != 0)
				{
					worldX += stats[1];
					stats[1] >>= 1;
	
	                if(stats[1] == -1)
	                	stats[1] = 0;
				}
	
				if(stats[0] != 0)
				{
					posX += stats[0];
	                stats[0] >>= 1;
	
	                if(stats[0] == -1)
	                	stats[0] = 0;
				}
	
				if(worldX < GameCanvas.cameraActor.worldX - 256 || worldX > (GameCanvas.cameraActor.worldX
				+ (Level.tileSize << 11))) GameCanvas.markDestroyed(this);
				break;
			}
		case 4:
			// catch-up bias depending on how the player is doing
			if(GameCanvas.car.stats[2] != 0)
			{
				// Precedence makes each update (stats[8] + car.speed·accelTable[i]/256)/2, a
				// running average. The table index depends on whether the player is boosting, how
				// the player's power compares with this rival's, and whether the rival is behind.
				stats[8] = stats[8]
				+ (GameCanvas.car.speed * Level.accelTable[0] >> 8) >> 1;
			}
			else if(GameCanvas.car.power > (power >> 1) && GameCanvas.car.power < power)
			{
				stats[8] = stats[8]
				   + (GameCanvas.car.speed * Level.accelTable[2] >> 8) >> 1;
			}
			else if(GameCanvas.car.power <= power)
			{
				stats[8] = stats[8]
				   + (GameCanvas.car.speed * Level.accelTable[3] >> 8) >> 1;
			}
			else if(worldX < GameCanvas.car.worldX
			&& GameCanvas.car.power > power)
			{
				stats[8] = stats[8]
				+ (GameCanvas.car.speed * Level.accelTable[1] >> 8) >> 1;
			}
			else stats[8] >>= 1;

			if(GameCanvas.selectedSlot == 0 && stats[8] < 0)
				stats[8] >>= 1;

			// Without the boss, car flag 0x400000 makes rivals match the car's speed. A
			// non-boosting player within reach scales the bias by distance; otherwise speed is the
			// car's speed plus the bias.
			if((GameCanvas.car.flags & 0x400000) != 0
			&& GameCanvas.boss != this)
			{
				speed = GameCanvas.car.speed;
			}
			else if(GameCanvas.car.stats[2] == 0
			&& worldX - GameCanvas.car.worldX + 51200 < Level.tileSize << 8)
				speed = GameCanvas.car.speed + (stats[8] >> 8)
				* Math.abs(worldX - GameCanvas.car.worldX + 51200) / (Level.tileSize << 1);
			else this.speed = GameCanvas.car.speed + stats[8];

			// Below half the shared maxSpeed, a rival in gear 2 or higher snaps to that half. In a
			// lower gear it climbs through its gears: passing a gear's top (byte 1 shifted left by
			// 10) moves it up one gear and loads the new acceleration.
			if(speed < (maxSpeed >> 1))
			{
				if(stats[6] >= 2)
					speed = (maxSpeed >> 1);
				else
				{
					deltaX = stats[4] * 65 + 5;

					if(speed > ((GameCanvas.entryTable[deltaX + stats[6] * 5 + 1]
					& 0xff) << 10))
					{
						stats[6]++;
						stats[5] = ((GameCanvas.entryTable[deltaX + stats[6] * 5]
					 	& 0xff) << 5);
					}

				 	this.speed += stats[5];
				}
			}

			// Near the wall (within 16) outside the first part of the cooldown, the rival loses
			// 1/16 of its speed and pulls its next lane change closer.
			if(Math.abs(posX) >= (Level.trackLimit - 16) && cooldown < 20)
			{
				stats[3] -= speed;

				speed -= (speed) >> 4;
			}

			if(speed > stats[7])
			{
				speed = stats[7];
			}

			worldX += speed;

			if(stats[1] != 0)
			{
				// A forward push on a rival is added to distance, not to worldX.
				distance += stats[1];
				stats[1] >>= 1;

				if(stats[1] == -1)
					stats[1] = 0;
			}

			if(stats[0] != 0)
			{
				posX += stats[0];

				// The sideways push shrinks by 1 when below 4 in size, otherwise by a quarter.
				// Reaching 0 clears the knocked flag 0x40000.
				if(Math.abs(stats[0]) < 4)
					stats[0] -= (stats[0] > 0 ? 1 : (stats[0] < 0 ? -1 : 0));
				else
					stats[0] -= (stats[0] >> 2);

				if(stats[0] == -1)
					stats[0] = 0;

				if(stats[0] == 0)
					flags &= ~0x40000;
			}

			// lane switching: dodge effects ahead in the same lane
			deltaY = 4095;
			// deltaZ is the current lane's x in posX units, which are lane units times 4. Effects
			// up to 512000 ahead are scanned, and deltaY keeps the posX of the effect closest to
			// that lane.
			deltaZ = Level.laneTable[stats[2]][0] << 2;
			distSq = stats[2];
			deltaX = ind + 1;

			while(deltaX < GameCanvas.effectCount
			&& GameCanvas.effects[deltaX].worldX - worldX <= 512000)
			{
				if(GameCanvas.effects[deltaX].worldX - worldX > 0
				&& GameCanvas.effects[deltaX].posX == deltaZ)
				{
					deltaY >>= 2;

					deltaX = 0;
					while(deltaX < Level.laneCount)
					{
						// The rival moves one lane away from the lane matching that effect,
						// staying strictly inside the limits at laneLimits[typeId·7 + 4] and +5.
						if(Math.abs(Level.laneTable[deltaX][0] - deltaY) < 2)
						{
							if(stats[2] < deltaX)
							{
								stats[2]--;

								if(stats[2] < Level.laneLimits[typeId * 7 + 4])
									stats[2] = Level.laneLimits[typeId * 7 + 4] + 1;
							}
							else if(stats[2] >= deltaX)
							{
								stats[2]++;

								if(stats[2] > Level.laneLimits[typeId * 7 + 5])
									stats[2] = Level.laneLimits[typeId * 7 + 5] - 1;
							}
							break;
						}
						deltaX++;
					}

					if(deltaX == Level.laneCount)
					{
						// nextInt() % 2 gives -1, 0 or 1, and 0 is changed to 1, so the fallback
						// step is always ±1.
						deltaX = GameCanvas.random.nextInt() % 2;
						if(deltaX == 0){deltaX = 1;}

						stats[2] += deltaX;

						if(stats[2] < Level.laneLimits[typeId * 7 + 4])
							stats[2] = Level.laneLimits[typeId * 7 + 4] + 1;

						if(stats[2] > Level.laneLimits[typeId * 7 + 5])
							stats[2] = Level.laneLimits[typeId * 7 + 5] - 1;
					}
					break;
				}

				if(Math.abs(deltaY - deltaZ) > Math.abs(GameCanvas.effects[deltaX].posX - deltaZ))
					deltaY = GameCanvas.effects[deltaX].posX;

				deltaX++;
			}

			if(worldX > stats[3])
			{
				// The next change point lies ahead by four times the gap to the car plus a random
				// 0..65535. The lane step can be -1, 0 or 1.
				stats[3] = worldX + (Math.abs(worldX - GameCanvas.car.worldX) << 2)
				+ (GameCanvas.random.nextInt() & 0xffff);

				deltaX = GameCanvas.random.nextInt() % 2;

				stats[2] += deltaX;

				if(stats[2] < Level.laneLimits[typeId * 7 + 4])
					stats[2] = Level.laneLimits[typeId * 7 + 4] + 1;

				if(stats[2] > Level.laneLimits[typeId * 7 + 5])
					stats[2] = Level.laneLimits[typeId * 7 + 5] - 1;
			}

			// Eases toward the lane: (lane x - posX/4) divided by 2, or by 8 while knocked. For
			// example, lane 40 at posX 100 gives (40 - 25) >> 1 = 7.
			if((flags & 0x40000) != 0)
				posX += Level.laneTable[stats[2]][0] - (posX >> 2) >> 3;
			else posX += Level.laneTable[stats[2]][0] - (posX >> 2) >> 1;

			// rammed into the wall
			if(Math.abs(posX) >= (Level.trackLimit - 16) && cooldown == -1)
			{
				cooldown = 30;
				speed = 0;

				GameCanvas.counters2[1] += (GameCanvas.doublePoints ? 2 : 1);
				GameCanvas.dropCount += (GameCanvas.doublePoints ? 5000 : 2500);
				GameCanvas.crimePoints += 50;
				GameCanvas.dirtyScore = true;

				GameCanvas.showEvent(29, 12);

				GameCanvas.fillColor = 11527664;
				GameCanvas.fillTime = 1;
			}

			if(cooldown >= 0) cooldown--;
			break;
		case 5:
			{
				// After 120 ticks, any state below 98 is forced into the retreat.
				stateTimer++;
				if(state < 98 && stateTimer > 120){setFrame(1);state = 98;recoil = -1536;}

				switch(state)
				{
				case 0:
					setFrame(0);
					sprites.setMode(0);
					radius = (Font.baseSize / 4);
					// For kind 5, speed is the gap ahead of the car, kept between 17920 and 55040,
					// and worldX is the car's worldX plus 12800 plus that gap. Starting beside a
					// centred car keeps the two from overlapping.
					speed = 17920;

					if(Math.abs(GameCanvas.car.posX) < GameCanvas.car.radius)
					{
						posX = GameCanvas.car.posX + 2 * GameCanvas.car.radius;
					}
					else
					{
						posX = 0;
					}
					posY = 0;

					worldX = GameCanvas.car.worldX + 12800 + speed;

					offsetY = 0;
					stateTimer = 0;
					state = 1;
					break;
				case 1:
					posY = 0;
					offsetY = 0;

					worldX = GameCanvas.car.worldX + 12800 + speed;

					// A boosting player pushes the enemy back. A gap above 37376 ends the approach
					// and starts the chase, while a gap at the floor removes it.
					if(GameCanvas.car.stats[2] != 0) {recoil = -20; speed -= 1536;}

					if(speed > 37376)
					{
						flags &= ~0x40000;
						stats[0] = 0;

						state = 2;
					}
					else if(recoil == 0) recoil = 1;

					if(recoil > 0)
					{
						recoil--;

						speed += 1536;
					}
					else if(recoil < 0)
					{
						recoil++;

						speed -= 1536;
					}

					if(GameCanvas.car.stats[2] != 0) {recoil = -5; speed -= 1536;}

					if(speed > 55040){ speed = 55040;}
					else if(speed < 17920)
					{
						speed = 17920;

						state = 99;
					}
					break;
				case 2:
					// While set, the car's wall scrape has no speed floor. At the wall the car
					// also loses a quarter of its speed per tick, and at speed/512 of 20 or less
					// the catch screen 19 starts.
					inCutscene = true;

					if(Math.abs(GameCanvas.car.posX) >= Level.trackLimit)
					{
						GameCanvas.car.speed *= 6;
						GameCanvas.car.speed /= 8;
					}

					if((GameCanvas.car.speed / 512) <= 20)
					{
						setFrame(1);

						GameCanvas.nextScreen = 19;
						GameCanvas.frameKeys = GameCanvas.keysPressed = GameCanvas.keysReleased = 0;

						state = 98;
						recoil = -1536;
						break;
					}

					// The enemy drifts toward the car's x by 5 per tick, capped at ±25. When
					// knocked, it takes a third of the push as drift and lets it decay by 7/8
					// until it reaches 0.
					if((flags & 0x40000) == 0)
					{
						if(posX < GameCanvas.car.posX)
							drift += 5;
						else if (posX > GameCanvas.car.posX)
							drift -= 5;
					}
					else
					{
						if(stats[0] != 0)
						{
							drift = stats[0] / 3;
							stats[0] = 0;
						}
						else
						{
							drift *= 7;
							drift /= 8;

							if(drift == 0)
								flags &= ~0x40000;
						}
					}

					if(drift > 25) drift = 25;
					else if(drift < -25) drift = -25;

					posX += drift;

					if(Math.abs(posX) >= (Level.trackLimit - 25))
					{
						if(posX < 0)
							drift++;
						else
							drift -= 2;
					}

					posY = 0;
					offsetY = 0;

					// recoil is bounded to ±10 and moves the gap by 256 per step. Boosting pulls
					// it back, braking (car flag 0x10000) draws it forward, and a gap above 37376
					// pulls it back as well.
					if(GameCanvas.car.stats[2] != 0) {recoil = -5; speed -= 1536;}
					else if((GameCanvas.car.flags & 0x10000) != 0)
					{recoil = 0; speed += 1536;}

					if(speed > 37376){recoil--;}
					else recoil++;

					if(recoil > 10){recoil = 10;}
					else if(recoil < -10){recoil = -10;}

					if(recoil > 0)
					{
						recoil--;

						speed += 256;

						if(frameIndex != 0) setFrame(0);
					}
					else if(recoil < 0)
					{
						recoil++;

						speed -= 256;
					}
					if(speed > 55040)
					{
						speed = 55040;

						if(recoil > 0) recoil = 0;
					}
					else if(speed < 17920)
					{
						speed = 17920;

						state = 99;

						GameCanvas.counters2[0]++;
						GameCanvas.dropCount += 5000;
						GameCanvas.crimePoints += 70;
						GameCanvas.dirtyScore = true;

						GameCanvas.showEvent(35, 12);
					}

					worldX = GameCanvas.car.worldX + 12800 + speed;

					if(Math.abs(posX) >= (Level.trackLimit + 16))
					{
						state = 98;
						recoil = -1536;

						setFrame(1);

						GameCanvas.counters2[0]++;
						GameCanvas.dropCount += 5000;
						GameCanvas.crimePoints += 70;
						GameCanvas.dirtyScore = true;

						GameCanvas.showEvent(35, 12);
					}
					break;
				case 98:
					inCutscene = false;

					// During the retreat, posX eases toward 0 and the gap shrinks by 1536 per tick
					// until it reaches the floor.
					if(posX > 0) posX--;
					else if(posX < 0) posX++;

					worldX = GameCanvas.car.worldX + 12800 + speed;
					speed -= 1536;

					if(speed < 17920)
					{
						speed = 17920;

						state = 99;
					}
					break;
				case 99:
					GameCanvas.markDestroyed(this);
					GameCanvas.enemy = null;
					inCutscene = false;
					
					// This sets GameCanvas.health, a different field from the static health here.
					GameCanvas.health = 0;
					break;
				default:
					break;
				}

				break;
			}
		case 6:
		case 8:
			if(stats[1] != 0)
			{
				worldX += stats[1];
	        	// The push decays by 1/16, or by 1 once below 16 in size.
	        	stats[1] -= Math.abs(stats[1]) < 16 ? (stats[1] > 0 ? 1 : -1) : stats[1] >> 4;

				if(stats[1] == -1)
					stats[1] = 0;
			}

			if(stats[0] != 0)
			{
				posX += stats[0];
                stats[0] -= Math.abs(stats[0]) < 16 ? (stats[0] > 0 ? 1 : -1) : stats[0] >> 4;

				if(stats[0] == -1)
					stats[0] = 0;
			}

	    	if(worldX < GameCanvas.cameraActor.worldX - 256 || worldX > (GameCanvas.cameraActor.worldX
	    	+ (Level.tileSize << 11))) GameCanvas.markDestroyed(this);

			break;
		case 9:
			// Unlike other kinds, kind 9 is removed as soon as its worldX falls behind the camera,
			// with no 256 margin.
			if(worldX < GameCanvas.cameraActor.worldX || worldX > (GameCanvas.cameraActor.worldX
			+ (Level.tileSize << 11))) GameCanvas.markDestroyed(this);
			break;
		case 10:
			{
				stateTimer++;
				if(state < 98)
				{
					// After 300 ticks the actor leaves, drifting sideways by the direction of its
					// frame. While Level.inRange holds, targetDistances at (deltaRef - 1)·6 + 3
					// chooses state 50 (below 350) or state 51, so deltaRef must be at least 1
					// then.
					if(stateTimer > 300)
					{
						if(frameIndex == 0) drift = 2;
						else drift = -2;
						
						state = 98;
					}
					else if(Level.inRange)
					{
						if(Level.targetDistances[(Level.deltaRef - 1) * 6 + 3] < 350)
						{
							state = 50;
						}
						else state = 51;
					}
				}

				switch(state)
				{
				case 0:
					{
						setFrame(0);

						flags = 1;

						posX = 240;

						offsetY = 25;
						
						worldX = GameCanvas.car.worldX + 25600 + 300;
						speed = GameCanvas.car.speed;

						drift = 2;
						stateTimer = 0;

						hitCount = 0;
						state = 1;
						inCutscene = true;
						
						lastInput = 0;
						break;
					}
				case 1:
					worldX = GameCanvas.car.worldX + 25600 + 200;

					// follow the player's steering
					if(momentum < 0) posX += (velocity - lastInput) * 3 / 2;
					else if(momentum > 0) posX += (velocity - lastInput) * 3 / 2;
					lastInput = (lastInput + velocity) / 2;
					posX *= 13;
					posX /= 16;
					
					if(velocity > 0)
						setFrame(0);
					else if(velocity < 0)
						setFrame(1);
					
					deltaY = 260 + ((Level.cameraX - GameCanvas.car.posY) >> 8)
					- Level.screenOffset;

					// The actor descends 2 per tick until it is within 80 of the car's screen y,
					// then hovers (state 2). A boost or a negative car offsetX lifts it.
					if(deltaY - offsetY > 80)
						offsetY += 2;
					else
						state = 2;

					if(GameCanvas.car.offsetX < 0)
						offsetY--;

					if(GameCanvas.car.stats[2] != 0)
						offsetY -= 5;

					break;
				case 2:
					worldX = GameCanvas.car.worldX + 25600 + 200;
					
					if(momentum < 0) posX += (velocity - lastInput) / 2;
					else if(momentum > 0) posX += (velocity - lastInput) / 2;
					lastInput = (lastInput + velocity) / 2;
					posX *= 13;
					posX /= 16;

					if(velocity > 0)
						setFrame(0);
					else if(velocity < 0)
						setFrame(1);

					// recoil acts as vertical speed. It decays toward 0, is nudged by the path
					// slope/32 and is pulled toward 80 above the car. offsetY stays between 110
					// and 80 above, or 130 and 80 during a boost.
					if(recoil > 0) recoil--;
					else if(recoil < 0) recoil++;
					
					recoil += (Level.pathX[Level.pathIndex + 1] - Level.pathX[Level.pathIndex]) / 32;

					deltaY = 260 + ((Level.cameraX - GameCanvas.car.posY) >> 8)
					- Level.screenOffset;

					if(offsetY > deltaY - 80)
						recoil--;
					else if(offsetY < deltaY - 80)
						recoil += 2;

					if(GameCanvas.car.offsetX < 0)
						recoil--;

					if(GameCanvas.car.stats[2] != 0)
					{
						offsetY -= 10;
						recoil = 0;
						if(offsetY > deltaY - 80)
							offsetY = deltaY - 80;
						else if(offsetY < (deltaY - 130))
							offsetY = (deltaY - 130);
					}
					else
					{
						offsetY += recoil;

						if(offsetY > deltaY - 80)
						{
							offsetY = deltaY - 80;
							recoil = 0;
						}
						else if(offsetY < deltaY - 110)
						{
							offsetY = deltaY - 110;
							recoil = 0;
						}
					}

					// hovering low right above the car: count up and finally grab it
					if(offsetY > deltaY - 95 && Math.abs(posX) < 16)
					{
						hitCount++;
						if(hitCount > 21)
						{
							if((GameCanvas.car.flags & 0x2000000) == 0)
								GameCanvas.car.flags |= 0x2000000;

							state = 98;

							if(frameIndex == 0) drift = -2;
							else drift = 2;
						}
						else if(hitCount > 16) colour = 16777215;
						else if(hitCount > 12) colour = 16711680;
						else if(hitCount > 8) colour = 16744192;
						else if(hitCount > 4) colour = 16776960;
						else colour = 65280;
					}
					else hitCount = 0;
					break;
				case 50:
					hitCount = 0;

					if(momentum < 0) posX += velocity - lastInput;
					else if(momentum > 0) posX += velocity - lastInput;
					lastInput = (lastInput + velocity) / 2;
					posX *= 13;
					posX /= 16;

					if(velocity > 0)
						setFrame(0);
					else if(velocity < 0)
						setFrame(1);

					// In state 50 it climbs back to offsetY 25, and in state 51 it drops to 80
					// above the car. Leaving range returns it to approach or hover.
					if(offsetY > 25)
						offsetY -= 5;

					worldX = GameCanvas.car.worldX + 25600 + 200;

					if(!Level.inRange)
					{
						state = 1;
					}
					break;
				case 51:
					hitCount = 0;

					if(momentum < 0) posX += velocity - lastInput;
					else if(momentum > 0) posX += velocity - lastInput;
					lastInput = (lastInput + velocity) / 2;
					posX *= 13;
					posX /= 16;

					if(velocity > 0)
						setFrame(0);
					else if(velocity < 0)
						setFrame(1);

					offsetY += 5;

					deltaY = 260 + ((Level.cameraX - GameCanvas.car.posY) >> 8)
					- Level.screenOffset;

					if(offsetY > (deltaY - 80))
						offsetY = (deltaY - 80);

					worldX = GameCanvas.car.worldX + 25600 + 200;

					if(!Level.inRange)
					{
						state = 2;
					}
					break;
				case 98:
					inCutscene = false;
					hitCount = 0;
					worldX = GameCanvas.car.worldX + 25600 + 200;

					if(offsetY > 25)
					{
						// It rises 3 per tick while drifting sideways, and is removed once offsetY
						// reaches 25 or less.
						offsetY -= 3;
						posX += drift;
					}
					else
						state = 99;
					break;
				case 99:
					GameCanvas.markDestroyed(this);
					GameCanvas.enemy = null;
					inCutscene = false;
					GameCanvas.health = 0;
					break;
				default:
					break;
				}
			}
			break;
		case 11:
			// These kinds move at 80% of the camera actor's speed, so they fall behind. For
			// example, a camera speed of 10000 moves them 8000 per tick.
			worldX += GameCanvas.cameraActor.speed * 80 / 100;
			if(worldX < GameCanvas.cameraActor.worldX - 256) GameCanvas.markDestroyed(this);
			break;
		case 12:
			worldX += GameCanvas.cameraActor.speed * 80 / 100;
			if(worldX < GameCanvas.cameraActor.worldX) GameCanvas.markDestroyed(this);
			break;
		default:
			break;
		}
	}

	/**
	 * Sets kind and reads typeId, radius and speed from info[0..2]. Kind 4 needs at least six info
	 * entries and kind 12 at least five.
	 */
	public void configure(int type, int[] info)
	{
		kind = type;

		if(info != null)
		{
			typeId = readIntAt(info, 0);
			radius = readIntAt(info, 1);
			speed = readIntAt(info, 2);

			posY = -10;
		}

		if(type == 4)
		{
			power = readIntAt(info, 3);
			// Rival setup: power comes from info[3] and half of it is the first lane-change point.
			// The lane and entryTable row come from info[4] and info[5]; the acceleration uses
			// gear 0 and the top speed uses the gear index at row offset 4.
			stats[3] = (power >> 1);

			stats[2] = readIntAt(info, 4);
			stats[4] = readIntAt(info, 5);
			stats[5]
			= ((GameCanvas.entryTable[stats[4] * 65 + 5] & 0xff) << 5);
			stats[7]
			= ((GameCanvas.entryTable[stats[4] * 65
			+ 5
			+ GameCanvas.entryTable[stats[4] * 65 + 4] * 5 + 1]
			& 0xff) << 10);

			radius = GameCanvas.entryTable[stats[4] * 65 + 42];

			posX = (Level.laneTable[stats[2]][0] << 2);

			if(GameCanvas.difficultyMode == 1)
			{
				// The distance ahead of the car is shifted by 4 - typeId (or 9 - typeId), so typeId
				// must stay below 4 (or 9).
				worldX = GameCanvas.car.worldX + (12800 + 55040 + Level.tileSize << 4 - typeId);

				power /= 2;
			}
			else worldX = GameCanvas.car.worldX + (12800 + 55040 + Level.tileSize << 9 - typeId);
			startType = typeId;
			stats[6] = 1;
			stats[8] = 0;
			cooldown = -1;
		}
		else if(type == 1)
		{
			// The car starts with 5 boost charges. Its top speed comes from the last gear's byte
			// 1, and accelRate and maxHealth come from entry bytes 49 and 50.
			stats[3] = 5;

			maxSpeed
			= ((GameCanvas.entryTable[GameCanvas.currentIndex * 65 + 5
			+ GameCanvas.entryTable[GameCanvas.currentIndex * 65 + 4] * 5 + 1] & 0xff) << 10);

			accelRate = (GameCanvas.entryTable[GameCanvas.currentIndex
			* 65 + 49] & 0xff);

			maxHealth = (GameCanvas.entryTable[GameCanvas.currentIndex
			* 65 + 50] & 0xff);

			// Health starts full.
			health = maxHealth;
		}
		else if(type == 12)
		{
			stats[0] = info[0];
			posX = info[3];
			radius = info[4];
			setFrame(info[2]);
		}
		else if(kind == 11)
		{
			stats[0] = 11;
		}
		else if(kind == 5 || kind == 10)
		{
			stateTimer = 0;
			hitCount = 0;
			colour = 0;
			lastInput = 0;
		}
	}
	
	/**
	 * Set by kind 5 during its chase and by kind 10 on entry, and cleared when either retreats or
	 * is removed.
	 */
	public static boolean inCutscene = false;
	/**
	 * colour is the kind-10 tether colour. lastInput is kind 10's smoothed copy of velocity,
	 * halved toward it each tick.
	 */
	public int colour, lastInput;
	/**
	 * For kind 5, a counter of gap steps; for kind 10, its vertical speed.
	 */
	public int recoil;
}
