// Animated track entity; its behaviour is chosen by type.
public final class Sprite {
    /**
     * Level whose tables updateFrame reads and whose drawTile paints this sprite; with no sheet
     * the animation methods do nothing.
     */
    public Level sheet;
    public int verticalSpeed;
    public int pathIndex;
    public int worldX;
    public int paletteA;
    public int paletteB;
    public int colorBits;
    public int frameIndex;
    public int cycleCount;
    public int subFrame;
    public int frameOffset;
    public int spriteSpan;
    public int tileId;
    public int frameFlags;
    public int posX;
    public int posY;
    public int drawYOffset;
    public int frameProgress;
    /**
     * Added to frameProgress on each advanceAnimation; the current record's delay byte is the
     * threshold for the next step.
     */
    public int stepRate = 3;
    public boolean cachedVisible = false;
    public int jumpVelocity;
    public int score;
    public int animTimer;
    public int alpha;
    public int type;
    public int kind;
    public int distY;
    public int tilt;
    /**
     * Ten per-type slots whose meaning depends on type, as setType and updateState show: for type
     * 1, slot 0 is a sideways impulse, 1 the target speed, 2 a burst timer and 3 the bursts left;
     * slot 5 counts spawnTrail calls.
     */
    public int[] stats = new int[10];
    public int prevInput;
    public int phaseTimer;
    public int phase;
    public int steer;
    public int hitStreak;
    public int offsetAdjust;
    public int flashColor;
    public int hitFrame;
    public int stateFlags;
    public int cooldown = -1;
    public int energy;
    public int fastTimer;
    public int topSpeedTimer;

    /**
     * Static scratch shared by every sprite: deltaX, deltaY, distSquared and loopIndex are reused
     * for unrelated values within drawRelativeTo, updateState and spawnTrail, and spawnedEffect
     * holds the last effect created.
     */
    public static Sprite spawnedEffect;
    public static int deltaY;
    public static int deltaX;
    public static boolean skidding;
    public static int bounceCount;
    /**
     * velocityX, inputDir and boostAmount are the steering state applyPush updates; being static
     * there is one set, which updateState changes only through type 1 and which drawRelativeTo and
     * type 10 read.
     */
    public static int velocityX;
    public static int dragLevel;
    public static int accelRate;
    public static int gravity;
    public static int fatigueLimit;
    public static int inputDir;
    public static int boostAmount;
    public static int curveDriftX;
    public static int distSquared;
    /**
     * maxSpeed and fatigueLimit come from setType for type 1; fatigue drains off the road and
     * refills toward fatigueLimit in updateState.
     */
    public static int maxSpeed;
    public static int fatigue;
    public static int frameDelay;
    /**
     * Ticks of flicker after recovering from exhaustion; drawRelativeTo skips drawing on odd
     * counts.
     */
    public static int stunFrames;
    public static int drawFlags;
    public static int loopIndex;
    public static boolean inCutscene;
    public static int spawnCounter = 0;
    /**
     * Second sprite that drawRelativeTo draws first, at the same spot, with frame frameIndex % 14.
     */
    public static Sprite focusSprite;
    public static int jumpMask;
    public static int hudScale;
    public static int anchorX;
    public static int tileIndex;

    /**
     * Reads the current animation-frame record: frameStarts[frameIndex] + subFrame picks a 5-byte
     * record in frameData whose bytes 0 and 1 give a 13-bit tile id plus three top bits kept in
     * colorBits, byte 2 the delay advanceAnimation reads, byte 3 spriteSpan and byte 4 frameFlags.
     * Palettes come from per-tile tables when bit 512 of flagBits is set, else from the sheet's
     * defaults.
     */
    public void updateFrame(){if(sheet==null||sheet.frameTable==null)return;
        // Past the animation's length the step wraps to 0 and cycleCount counts the loop: length 4
        // with subFrame 4 restarts at 0.
        if(subFrame>=(sheet.frameLengths[frameIndex]&0xFF)){subFrame=0;cycleCount++;}
        tileId=sheet.frameStarts[frameIndex]+subFrame;
        frameOffset=tileId*5;
        // Bytes 0x34 and 0x21 give tile 0x34 | 0x01 << 8 = 308, and colorBits 0x20.
        tileId=(readByteAt(sheet.frameData,frameOffset+0)&0xFF)|((readByteAt(sheet.frameData,frameOffset+1)&0x1F)<<8);
        spriteSpan=readByteAt(sheet.frameData,frameOffset+3);
        frameFlags=readByteAt(sheet.frameData,frameOffset+4);
        colorBits=readByteAt(sheet.frameData,frameOffset+1)&0xE0;
        if((sheet.flagBits&512)!=0L){
            paletteA=sheet.paletteTable[tileId]&0xFF;
            paletteB=sheet.tileWidths[tileId]&0xFF;
        }else{paletteA=sheet.defaultPaletteA;paletteB=sheet.defaultPaletteB;}
    }
    /**
     * An animation index past the table falls back to 0; progress resets only on a change, so
     * calling this each tick with the same index keeps the animation running.
     */
    public void setFrame(int i){if(sheet==null)return;if(i>=sheet.frameStarts.length)i=0;
        if(i!=frameIndex){frameProgress=0;subFrame=0;cycleCount=0;}
        frameIndex=i;updateFrame();
    }
    /**
     * Steps the animation when frameProgress reaches the record's delay: delay 9 with stepRate 3
     * steps every third call, and delay 0 holds the current step.
     */
    public void advanceAnimation(){if(sheet==null)return;
        frameDelay=sheet.frameData[frameOffset+2]&0xFF;if(frameDelay==0)return;
        frameProgress+=stepRate;if(frameProgress<frameDelay)return;
        frameProgress=0;subFrame++;updateFrame();
    }

    /**
     * Reads the first record before the type is set, then lets setType fill type fields from data;
     * addToList registers the sprite, and for a type 4 with kind 0 the value Game.registerSprite
     * returns is stored in Game.leadSprite.
     */
    public Sprite(Level lvl,int spriteType,int[] data,boolean addToList){
        pathIndex=0;cachedVisible=false;sheet=lvl;stepRate=3;updateFrame();
        if(spriteType!=-1)setType(spriteType,data);
        // Only a type 12 built with data[0] equal to 2 has stats[0] equal to 2 here, so in mode 1
        // it is neither registered nor reset below.
        if(Game.mode==1&&stats[0]==2)return;if(addToList){
            if(spriteType==4&&kind==0)Game.leadSprite=Game.registerSprite(this);
            else Game.registerSprite(this);
        }
        // Types 5 and 10 restart at phase 0; type 10 takes pathIndex from RoadRenderer.inputDir.
        if(spriteType==5||spriteType==10){phase=0;energy=0;
            if(spriteType==10){pathIndex=RoadRenderer.inputDir;}
        }
        drawYOffset=0;phase=0;
    }

    /**
     * Places and draws this sprite relative to other, or, with other null, from the shared
     * steering state, then draws focusSprite and any extra frame. Nothing is drawn when stateFlags
     * bit 32 is set or phase is 99 or more.
     */
    public void drawRelativeTo(Sprite other){
        if((stateFlags&32)!=0)return;
        if(phase>=99)return;
        int tmp;
        if(other!=null){
            deltaY=posY-other.posY;
            // posX and worldX differences are taken in 1/256 units by >> 8, posY differences as
            // they are.
            deltaX=posX-other.posX>>8;
            int dz=worldX-other.worldX>>8;
            // Squared 3D distance
            distSquared=deltaY*deltaY+deltaX*deltaX+dz*dz;
            // Positions that coincide draw nothing.
            if(distSquared<=0){return;}
            if(dz==0){dz=1;}int dist=Game.distanceScale(distSquared);
            // alpha falls in inverse proportion to dist, so doubling dist halves it; it is passed
            // to drawTile.
            alpha=RoadRenderer.projectionDistance*192/dist;
            if((type==2||type==4)){
                if((dist>>8)!=0)deltaY=deltaY/(dist>>8);
                deltaY+=tilt;deltaY*=2;
                if(Math.abs(deltaY)>15){deltaY=15*(deltaY>0?1:(deltaY<0?-1:0));}
                if(deltaX>255)deltaX=255;if(deltaX<0)deltaX=0;
                // Frame = a column from deltaY, clamped to -15..15, plus 5 times a row from
                // deltaX, clamped to 0..255, plus 15 when bit 65536 is set: deltaY 15 and deltaX
                // 130 give (2 - 1) + 5 * 1 = 6.
                setFrame((2-deltaY/15)+5*(deltaX/127)+((stateFlags&65536)!=0?15:0));
            }
            // tmp is the depth difference in 1/128 units, never 0, used as the divisor of the
            // perspective projection.
            tmp=worldX-other.worldX>>7;if(tmp==0){tmp=1;}
            switch(type){
                case 8:
                    // Second drawTile coordinate: 282 plus a term from other's tilt plus the
                    // lateral offset divided by depth; types 8 and 9 use fixed amounts where the
                    // default uses the tile's tileWidths entry << 9.
                    deltaX=(other.tilt*224/256+282)+((RoadRenderer.cameraLogicX-posX)*2-76800)/tmp;
                    break;
                case 9:
                    deltaX=(other.tilt*224/256+282)+((RoadRenderer.cameraLogicX-posX)*2-87040)/tmp;
                    break;
                default:
                    deltaX=(other.tilt*224/256+282)+((RoadRenderer.cameraLogicX-posX)*2-((sheet.tileWidths[tileId]&255)<<9))/tmp;
                    break;
            }
            // Type 6 with bit 1 set: at frame 0 it turns into a random effect sprite and removes
            // itself; at frame 1 it moves on to frame 2.
            if(type==6&&(stateFlags&1)!=0){
                if(frameIndex==0){
                    // nextInt() % 3 is -2 to 2, so Math.abs picks effect frame 0, 1 or 2.
                    spawnedEffect=new Sprite(Game.levels[27],7,null,false);
                    spawnedEffect.setFrame(0+Math.abs(Game.random.nextInt()%3));
                    spawnedEffect.posY=176+this.distY+Game.random.nextInt()%15;
                    spawnedEffect.posX=deltaX+Game.random.nextInt()%15-34;
                    spawnedEffect.worldX=-1;
                    Game.addSprite(spawnedEffect);Game.removeSprite(this);return;
                }
                if(frameIndex==1){
                    setFrame(2);
                }
            }
        }else{
            // Flicker while stunned
            if(stunFrames!=0){
                // Drawing is skipped on odd counts, so the sprite flickers while stunFrames counts
                // down.
                stunFrames--;if((stunFrames&1)!=0){return;}
            }
            alpha=255;
            // The track slope scaled by 32 and clamped to -1..1 chooses the frame row.
            deltaX=RoadRenderer.trackXs[RoadRenderer.trackIndex+1]-RoadRenderer.trackXs[RoadRenderer.trackIndex];
            int dy=RoadRenderer.trackYs[RoadRenderer.trackIndex+1]-RoadRenderer.trackYs[RoadRenderer.trackIndex];
            tmp=deltaX*32/dy;
            if(Math.abs(tmp)>1){tmp=tmp>0?1:(tmp<0?-1:0);}
            // Lean column deltaY: without bits 0x180000 it is the sign of velocityX once
            // |velocityX| exceeds 80, with bit 524288 twice the sign, otherwise it grows with
            // boostAmount up to 2. velocityX 100 on a straight (tmp 0) gives frame 3 + 5 = 8; bit
            // 67108864 shows frame 30 instead.
            if((stateFlags&1572864)==0){
                if(Math.abs(velocityX)>80){deltaY=velocityX>0?1:(velocityX<0?-1:0);}else{deltaY=0;}
            }else if((stateFlags&524288)!=0){deltaY=(velocityX>0?1:(velocityX<0?-1:0))*2;
            }else{
                deltaY=(velocityX>0?1:(velocityX<0?-1:0))*(1+boostAmount*2/(Game.physics[65*Game.trackId+47]&255));
                if(Math.abs(deltaY)>2){deltaY=(deltaY>0?1:(deltaY<0?-1:0))*2;}
            }if((stateFlags&67108864)!=0){setFrame(30);
            }else{setFrame((2+deltaY)+5*(1+tmp)+((stateFlags&65536)!=0?15:0));}
            deltaX=406+(RoadRenderer.cameraLogicX-posX>>8)-RoadRenderer.cameraHeight;
            // A nonzero stats[2] shifts the coordinate by (100 - stats[2]) * 5 / 100, which is 4
            // when stats[2] is 10.
            if(stats[2]!=0){deltaX=deltaX-(100-stats[2])*5/100;}
        }
        // First drawTile coordinate: 176 plus distY.
        deltaY=176+distY;
        // focusSprite is drawn for the null case, type 2 and type 4 without bit 256.
        if(other==null||type==2||(type==4&&(stateFlags&256)==0)){
            focusSprite.setFrame(frameIndex%14);focusSprite.alpha=alpha;
            if(other==null){
                // Shifts by boostAmount in the steering direction, plus the low bit of stats[2]
                // while it is 6 or less.
                deltaY+=(inputDir>0?1:(inputDir<0?-1:0))*boostAmount;
                if(stats[2]<=6){deltaY+=(stats[2]&1);}
                spawnTrail();focusSprite.alpha=255;
            }if((stateFlags&131072)!=0){
                // Bit 131072 pins focusSprite to anchorX instead of this sprite.
                focusSprite.posX=406+(RoadRenderer.cameraLogicX-anchorX>>8)-RoadRenderer.cameraHeight-34;
            }else focusSprite.posX=deltaX-34;
            focusSprite.posY=deltaY;focusSprite.draw();
        }drawFlags=(colorBits&192)^(stateFlags&192);
        // Type 10 is placed from the player's position, offset by posY and drawYOffset, and while
        // hitStreak is above 0 a line in flashColor joins it to the player.
        if(type==10){
            tmp=176+Game.player.distY;
            distSquared=406+(RoadRenderer.cameraLogicX-Game.player.posX>>8)-RoadRenderer.cameraHeight;
            deltaY=tmp;
            deltaY+=(inputDir>0?1:(inputDir<0?-1:0))*boostAmount;
            deltaY+=posY;
            deltaX=drawYOffset;
            if(hitStreak>0){Level.canvas.setColor(flashColor);Level.canvas.drawLine(deltaY,deltaX-34,tmp,distSquared-34);}
        }else{deltaX+=drawYOffset;}
        // The main tile is skipped for type 4 with bit 256 and for type 5 when its tileWidths term
        // over tmp is negative, and is drawn only when its second coordinate minus 34 exceeds 168,
        // except for type 10.
        if(!(((type==4)&&(stateFlags&256)!=0)||((type==5)&&((sheet.tileWidths[tileId]&255)<<9)/tmp<0))){if((deltaX-34>168||type==10)){
            sheet.drawTile(tileId,deltaY,deltaX-34,drawFlags,alpha);}}if(type==4&&(stateFlags&256)!=0){
            int frame;
            // A type 4 with bit 256 draws a frame from level 38 instead, pickFrame(9, hitFrame)
            // for the rival when ahead of the player, else pickFrame(10, 0), shifted by alpha >> 2
            // plus 44.
            if(this==Game.rival&&worldX>Game.player.worldX){frame=Game.levels[38].pickFrame(9,hitFrame);}
            else{frame=Game.levels[38].pickFrame(10,0);}Game.levels[38].drawTile(frame,deltaY,deltaX-(alpha>>2)-34-10,0,0);
    }}
    /**
     * Draws at posY, posX with no projection, under the same visibility rule as drawRelativeTo.
     */
    public void draw(){if((stateFlags&32)!=0)return;
        drawFlags=(colorBits&192)^(stateFlags&192);
        if(posX>168||type==10){
            sheet.drawTile(tileId,posY,posX,drawFlags,alpha);}
    }
    public final int readIntAt(int[]a,int i){return a[i];}
    public final int readByteAt(byte[]b,int i){return b[i];}

    /**
     * data, when given, holds kind, animTimer and energy in its first three ints; type 4 also
     * reads ints 3 to 5 and type 12 ints 2 to 4, so both need data that long.
     */
    public void setType(int t,int[]data){type=t;
        if(data!=null){kind=readIntAt(data,0);animTimer=readIntAt(data,1);energy=readIntAt(data,2);posX=-10;}
        if(type==4){
            // For type 4, stats[3] is a worldX threshold for the next lane change, starting at
            // half jumpVelocity; stats[2] is the lane index, stats[4] a row of Game.physics,
            // stats[5] the current acceleration, stats[6] the step reached, stats[7] the speed cap
            // and stats[8] the catch-up term.
            jumpVelocity=readIntAt(data,3);stats[3]=jumpVelocity>>1;
            stats[2]=readIntAt(data,4);stats[4]=readIntAt(data,5);
            // Rows of Game.physics are 65 bytes; byte 4 of a row is a step count and 5-byte step
            // entries start at byte 5, so stats[5] is the first entry's byte 0 << 5 and stats[7]
            // byte 1 of entry number count, << 10.
            stats[5]=(Game.physics[65*stats[4]+5]&255)<<5;
            stats[7]=(Game.physics[65*stats[4]+5+Game.physics[65*stats[4]+4]*5+1]&255)<<10;
            animTimer=Game.physics[65*stats[4]+42];
            // posY starts at the lane's segmentData value times 4, the same target the lane
            // steering uses.
            posY=RoadRenderer.segmentData[stats[2]][0]<<2;
            // Only the distance ahead is shifted: player.worldX + ((12800 + 55040 + trackScale)
            // << (4 - kind)).
            if(Game.mode==1){worldX=Game.player.worldX+(12800+55040+RoadRenderer.trackScale<<(4-kind));jumpVelocity/=2;
            }else{worldX=Game.player.worldX+(12800+55040+RoadRenderer.trackScale<<(9-kind));}
            // cooldown -1 means the edge hit in updateState can fire.
            hitFrame=kind;stats[6]=1;stats[8]=0;cooldown=-1;
        }else if(type==1){
            // Type 1 starts with 5 bursts.
            stats[3]=5;
            // maxSpeed, gravity and fatigueLimit are static, so the last type 1 built sets them
            // for all sprites.
            maxSpeed=(Game.physics[65*Game.trackId+5+Game.physics[65*Game.trackId+4]*5+1]&255)<<10;
            gravity=Game.physics[65*Game.trackId+49]&255;
            fatigueLimit=Game.physics[65*Game.trackId+50]&255;
            fatigue=fatigueLimit;
        }else if(type==12){stats[0]=data[0];
            // Type 12 reads posY, animTimer and its animation from data.
            posY=data[3];animTimer=data[4];setFrame(data[2]);
        }else if(this.type==11){stats[0]=11;
        }else if(this.type==5||this.type==10){phaseTimer=0;hitStreak=0;flashColor=0;prevInput=0;
    }}
    /**
     * Steers sideways: pushDir is +1, -1 or 0 and mappedSpeed scales the result; nothing happens
     * below energy 256 or with bit 131072 set.
     */
    public void applyPush(int pushDir,int mappedSpeed){if(energy<256)return;
        if((stateFlags&131072)!=0)return;
        // With no push, velocityX moves toward zero by Game.physics byte 44 without crossing it: 5
        // with a step of 8 becomes 0. Bit 1048576 suspends this friction.
        if(pushDir==0){if(velocityX==0)return;
            // Friction back towards zero
            if((stateFlags&1048576)==0){
                deltaY=velocityX>0?1:(velocityX<0?-1:0);
                if((velocityX-deltaY*Game.physics[65*Game.trackId+44]>0?1:(velocityX-deltaY*Game.physics[65*Game.trackId+44]<0?-1:0))==deltaY){
                    velocityX-=deltaY*Game.physics[65*Game.trackId+44];
                }else{velocityX=0;}
            }
        }else if(inputDir!=0&&pushDir!=(inputDir>0?1:(inputDir<0?-1:0))){
            // Pushing against the sign of inputDir: with either boost bit set it drains
            // boostAmount, at full rate with bit 256 and half rate without, clearing both bits at
            // zero; otherwise velocityX moves toward pushDir by the friction step.
            if((stateFlags&1572864)!=0){if((stateFlags&256)!=0){
                    boostAmount-=Game.physics[65*Game.trackId+45];}
                else{boostAmount-=Game.physics[65*Game.trackId+45]>>1;}
                if(boostAmount<=0){boostAmount=0;stateFlags&=-1572865;}
            }else{velocityX+=Game.physics[65*Game.trackId+44]*pushDir;
            }}else{
            // Pushing with the sign of inputDir: with only bit 524288 set, boostAmount builds to
            // byte 47 of the row, where bit 1048576 is set.
            if((stateFlags&1572864)==524288){
                boostAmount+=Game.physics[65*Game.trackId+45];
                if(boostAmount>=(Game.physics[65*Game.trackId+47]&255)){
                    stateFlags|=1048576;
                    boostAmount=Game.physics[65*Game.trackId+47]&255;
            }}
            // velocityX gains byte 43 per call, clamped to ±240.
            velocityX+=Game.physics[65*Game.trackId+43]*pushDir;
            if(Math.abs(velocityX)>240){velocityX=pushDir*240;}}
        // inputDir is the sideways move per tick: velocityX times the segment's factor times
        // mappedSpeed >> 8, over 16384; 240 with factor 16 and mappedSpeed 25600 gives 240 * 16 *
        // 100 >> 14 = 23.
        inputDir=(velocityX*Game.physics[65*Game.trackId+5+Game.segmentIndex*5+4])*(mappedSpeed>>8)>>14;
        deltaY=posY;
        // With bit 1048576 the move grows by inputDir * boostAmount * byte 48 / (byte 47 << 6),
        // and the boost then drains below, twice as fast with bit 256.
        if((stateFlags&1048576)!=0){posY=posY+inputDir+(inputDir*boostAmount*(Game.physics[65*Game.trackId+48]&255)/((Game.physics[65*Game.trackId+47]&255)<<6));
        }else posY+=inputDir;
        if((stateFlags&1572864)==1048576){if((stateFlags&256)!=0){
                boostAmount-=Game.physics[65*Game.trackId+46]<<1;
            }else{boostAmount-=Game.physics[65*Game.trackId+46];}
            if(boostAmount<=0){boostAmount=0;stateFlags&=-1048577;}
        }else if((stateFlags&1572864)==0){if(boostAmount!=0){boostAmount=0;}}
        }
    /**
     * Advances one tick by type; index is this sprite's position in Game.obstacleSprites, used by
     * type 4 to look ahead. Types 11 and 12 move at 80% of the lead's energy and are removed once
     * behind it, type 11 with 256 of slack.
     */
    public void updateState(int index){switch(type){
        case 1:
            skidding=false;
            // Speed logic runs only while bits 0x4000000 and 0x20000 are both clear; bit 33554432
            // then halves energy each tick and, once it is zero, sets Game.announceCode.
            if((stateFlags&67239936)==0){
                if((stateFlags&33554432)!=0){if(energy>0){energy/=2;}else{Game.announceCode=0x12;}}
                else{
                    // Above maxSpeed / 16 with no boost bit, keys 83200 set bits 525312, and
                    // during a bounceCount window jumpMask sets bits 8913920 and skidding.
                    if(energy>(maxSpeed>>4)){
                        if((stateFlags&1572864)==0&&(Game.buttons&83200)!=0){
                            stats[2]=0;Game.needsRedraw=true;stateFlags|=525312;}
                        if(bounceCount>0){bounceCount--;
                            if((stateFlags&1572864)==0&&(Game.buttons&jumpMask)!=0){
                                stats[2]=0;Game.needsRedraw=true;stateFlags|=8913920;
                                bounceCount=0;skidding=true;
                            }
                        }else if((stateFlags&524288)!=0){
                            // With bit 524288 set, any of these keys clears bit 8388608, then
                            // 524288.
                            if((Game.pressedKeys&(jumpMask|256|1024|16384|65536))!=0){
                                if((stateFlags&8388608)!=0){stateFlags&=-8388609;}
                            stateFlags&=-524289;}}}

                    // Without a lock target, accelRate comes from the current segment's entry, and
                    // a burst starts when a key in 4625 is down, bursts remain and none is
                    // running.
                    if(Game.lockTarget==-1){
                        stateFlags&=-65537;accelRate=(Game.physics[65*Game.trackId+5+Game.segmentIndex*5]&255)<<5;
                        if((Game.buttons&4625)!=0&&stats[3]!=0&&stats[2]==0){
                            if(stats[3]!=0){stats[3]--;}stats[2]+=1;
                            Game.needsRedraw=true;
                        }if(stats[2]!=0){score+=256;stateFlags|=512;
                            // During a burst the score rises by 256 and the target speed by two
                            // steps per tick, up to 6/5 of maxSpeed; stats[2] counts from 2 past
                            // 30, so an uninterrupted burst lasts 30 ticks.
                            stats[2]+=1;if(stats[2]>30){stats[2]=0;}
                            stats[1]+=accelRate*2;energy+=accelRate;
                            if(stats[1]>(maxSpeed*6)/5){stats[1]=(maxSpeed*6)/5;}
                            Game.needsRedraw=true;
                        }else{stats[1]+=accelRate;if(stats[1]>maxSpeed){stats[1]=maxSpeed;}}
                        // Brake keys raise dragLevel by 4 up to 64 and cut the target by dragLevel
                        // times byte 40; once released dragLevel falls by 8.
                        if((Game.heldKeys&114690)!=0){stats[2]=0;Game.needsRedraw=true;
                            if(dragLevel<64){dragLevel+=4;}stateFlags|=65536;
                            stats[1]-=dragLevel*Game.physics[65*Game.trackId+40];
                            if(stats[1]<0){stats[1]=0;}
                        }else if(dragLevel>0){dragLevel-=8;}
                        // energy climbs toward the target by one accelRate per tick.
                        if(energy<stats[1]){energy+=accelRate;}
                    }else{if(dragLevel<64){dragLevel+=4;}stateFlags|=65536;
                        // With a lock target the sprite always brakes, and energy drops by twice
                        // the drag.
                        stats[1]-=dragLevel*Game.physics[65*Game.trackId+40];
                        if(stats[1]<0){stats[1]=0;}energy-=((dragLevel*Game.physics[65*Game.trackId+40])<<1);
                    if(energy<0){energy=0;}}
                    // Above the target, energy decays by byte 40 << 4 per tick.
                    if(energy>stats[1]){energy-=(Game.physics[65*Game.trackId+40]<<4);}
                    if(energy<0){energy=0;}
                }}
            // deltaY is the point trackScale << 11 ahead, and deltaX, the last trackYs entry << 8,
            // serves as the track length.
            deltaY=worldX+(RoadRenderer.trackScale<<11);
            deltaX=RoadRenderer.trackYs[RoadRenderer.trackYs.length-1]<<8;
            // Crossing the end of the track
            if(deltaY<deltaX&&deltaY+energy>deltaX){
                // Four type 9 sprites from level 25 at frame 4 are placed across the road at posY
                // -74, 0, 74 and 148, at that point.
                spawnedEffect=new Sprite(Game.levels[25],9,null,true);spawnedEffect.setFrame(4);
                spawnedEffect.posY=-74;spawnedEffect.worldX=deltaY;
                spawnedEffect=new Sprite(Game.levels[25],9,null,true);spawnedEffect.setFrame(4);
                spawnedEffect.posY=0;spawnedEffect.worldX=deltaY;
                spawnedEffect=new Sprite(Game.levels[25],9,null,true);spawnedEffect.setFrame(4);
                spawnedEffect.posY=74;spawnedEffect.worldX=deltaY;
                spawnedEffect=new Sprite(Game.levels[25],9,null,true);spawnedEffect.setFrame(4);
                spawnedEffect.posY=148;spawnedEffect.worldX=deltaY;
            }worldX+=energy;
            // Wrap every sprite back to the track start
            if(worldX>deltaX){RoadRenderer.spritesLoaded=0;
                Game.wrapped=true;
                // Every registered sprite moves back by the track length, type 4 sprites get a
                // stats[3] threshold of 0, and obstacle flags are cleared except those whose field
                // 0 is 2.
                for(deltaY=0;deltaY<Game.spriteCount;deltaY++){
                    Game.spriteList[deltaY].worldX-=deltaX;
                    if(Game.spriteList[deltaY].type==4){
                        Game.spriteList[deltaY].stats[3]=0;
                    }
                }Game.roadRenderer.stationCount=0;
                RoadRenderer.trackIndex=0;RoadRenderer.curveIndex=0;
                RoadRenderer.obstacleHead=0;RoadRenderer.resetCounter=0;
                for(loopIndex=0;loopIndex<RoadRenderer.obstacleFlags.length;loopIndex++){
                    if(RoadRenderer.obstacleFields[loopIndex*5+0]!=2){
                        RoadRenderer.obstacleFlags[loopIndex]=false;
                    }
                }
            }if(stats[0]!=0){
                // The impulse halves each tick; -1 >> 1 stays -1, so that value is set to 0: 10
                // runs 5, 2, 1, 0 and -3 runs -2, -1, 0.
                posY+=stats[0];stats[0]=stats[0]>>1;
                if(stats[0]==-1){stats[0]=0;}
            }if((stateFlags&131072)==0){
                // Keys 18692 push +1, keys 74760 push -1, and neither lets friction act; energy is
                // the speed passed in.
                if((Game.heldKeys&18692)!=0){applyPush(1,energy);
                }else if((Game.heldKeys&74760)!=0){applyPush(-1,energy);
                }else{applyPush(0,energy);}
            }
            // The curve value, clamped to ±256, indexes waveTable[2] at (value - 256) & 1023, so
            // the index wraps into 0..1023.
            deltaX=RoadRenderer.curveValues[RoadRenderer.curveIndex];
            if(Math.abs(deltaX)>256){deltaX=256*(deltaX>0?1:(deltaX<0?-1:0));}
            // Sideways pull from the curve
            loopIndex=(((energy>>8)*Game.waveTable[2][(deltaX-256)&1023]/32767)>>2);
            // dragLevel removes its share out of 128 of the pull, half at the cap of 64.
            if(dragLevel>0){loopIndex-=((loopIndex*dragLevel)>>7);}
            // Moving sideways on a curve also costs forward distance in proportion to the pull,
            // posY and speed.
            deltaY=worldX;worldX=worldX-((loopIndex*posY*(energy>>8))>>9);
            posY+=loopIndex;
            // Steering on a curve with the rival more than 511 units ahead scores (margin + 10) *
            // energy >> 8 while the margin, |inputDir| minus |pull|, exceeds -10; without
            // steering, or with bit 131072, the score grows with the curve's strength plus 10.
            if((stateFlags&131072)==0&&inputDir!=0){
                loopIndex=Math.abs(inputDir)-Math.abs(loopIndex);
                if(deltaX!=0&&Game.rival!=null&&((Game.rival.worldX-worldX)>>8)>511){
                    if(loopIndex>-10){score+=(((loopIndex-(-10))*energy)>>8);
                    }else if(Math.abs(velocityX)<=60){score-=(((-10)*energy)>>7);}
                }
            }else{score+=(((Math.abs(RoadRenderer.curveValues[RoadRenderer.curveIndex])-(-10))*energy)>>9);}
            // Within 96 of the road edge jumpVelocity rises when curve and posY are both negative,
            // else falls by a quarter of that amount.
            if(Math.abs(posY)>=RoadRenderer.roadWidthScale-96){
                if((RoadRenderer.curveValues[RoadRenderer.curveIndex]<0&&posY<0)){jumpVelocity+=RoadRenderer.segmentParams[2];
                }else{jumpVelocity-=(RoadRenderer.segmentParams[2]/4);}
            }if(Math.abs(posY)>=RoadRenderer.roadWidthScale){
                // On or past the edge: bit 256 if moving, bit 2097152 for this tick, energy loses
                // a sixteenth, and fatigue drops by 4 unless exhausted.
                if(energy>256){stateFlags|=256;}stateFlags&=-8388609;
                jumpVelocity+=RoadRenderer.segmentParams[1];
                stateFlags|=2097152;
                posY+=inputDir>>1;
                energy-=(energy>>4);
                // The speed floor is a quarter of the target speed, except while inCutscene.
                if(!inCutscene&&energy<stats[1]/4){energy=stats[1]/4;}
                if((stateFlags&67108864)==0){fatigue-=4;}
            }if(Math.abs(posY)>RoadRenderer.roadWidthScale+50){posY=(RoadRenderer.roadWidthScale+50)*(posY>0?1:(posY<0?-1:0));}
            // The camera follows this sprite's lateral and forward position.
            RoadRenderer.cameraLateral=posY;
            RoadRenderer.cameraDistance=worldX;
            // jumpVelocity is capped at 4096 and decays by segmentParams[5] per tick, except on a
            // tick that set bit 2097152, which is then cleared.
            if(jumpVelocity>4096){jumpVelocity=4096;}
            if((stateFlags&2097152)==0){
                if(jumpVelocity>RoadRenderer.segmentParams[5]){jumpVelocity-=RoadRenderer.segmentParams[5];
                }else{jumpVelocity=0;}
            }else stateFlags&=-2097153;
            if(score<0){score=0;}
            // Bonus for holding high speed
            deltaY=energy>>9;
            if(deltaY>200){if(deltaY<300){
                    fastTimer++;topSpeedTimer=0;
                    if(fastTimer>25){
                        fastTimer=0;Game.counters[4]++;
                        Game.bonus+=Game.doublePoints?200:100;
                        Game.points+=15;Game.scoreChanged=true;Game.playEvent(40,12);
                    }}else{
                    fastTimer=0;topSpeedTimer++;
                    if(topSpeedTimer>25){
                        topSpeedTimer=0;Game.counters[5]++;
                        Game.bonus+=Game.doublePoints?400:200;
                        Game.points+=25;Game.scoreChanged=true;Game.playEvent(42,12);
                }}}else{fastTimer=0;topSpeedTimer=0;}
            // Exhausted: jumpVelocity rises, boost is lost, and on the first tick a message is
            // shown and bit 67108864 set.
            if(fatigue<=0){
                jumpVelocity+=RoadRenderer.segmentParams[4];
                boostAmount=0;
                if((stateFlags&67108864)==0){
                    Game.overlay=null;
                    Game.messageText=new String(Game.stringTable[31]);
                    Game.timer=20;
                }stateFlags|=67108864;
            }if(fatigue<fatigueLimit){
                // Fatigue refills by byte 51 normally or byte 52 while exhausted; once full again,
                // exhaustion ends with posY 0, 20 stun ticks, energy 30 << 10 = 30720 and the
                // boost bits cleared.
                if((stateFlags&67108864)==0){fatigue+=Game.physics[65*Game.trackId+51];
            }else fatigue+=Game.physics[65*Game.trackId+52];
            }else{
                if((stateFlags&67108864)!=0){
                    posY=0;stunFrames=20;
                    stateFlags&=-67108865;this.energy=30<<10;
                    inputDir=0;stats[0]=0;
                    stateFlags&=-1572865;
        }}break;case 2:
            worldX+=energy+(Game.player.energy*2)/3;
            // Type 2 travels at its own energy plus two thirds of the player's; both impulses
            // halve as in type 1, and it is removed outside lead.worldX - 256 to lead.worldX +
            // (trackScale << 11).
            if(stats[1]!=0){worldX+=stats[1];
                stats[1]=stats[1]>>1;if(stats[1]==-1){stats[1]=0;}
            }if(stats[0]!=0){posY+=stats[0];
                stats[0]=stats[0]>>1;if(stats[0]==-1){stats[0]=0;}
            }
            if(worldX<Game.lead.worldX-256||worldX>Game.lead.worldX+(RoadRenderer.trackScale<<11)){
                Game.removeSprite(this);
            }break;
        case 3:
            // Type 3 moves by its energy plus half the player's, capped at -1 so it always moves
            // backward: -5000 with the player at 4000 moves -3000. It leaves the same window as
            // type 2.
            deltaY=energy+Game.player.energy/2;if(deltaY>-1){deltaY=-1;}
            worldX+=deltaY;if(stats[1]!=0){worldX+=stats[1];
                stats[1]=stats[1]>>1;if(stats[1]==-1){stats[1]=0;}
            }if(stats[0]!=0){posY+=stats[0];
                stats[0]=stats[0]>>1;if(stats[0]==-1){stats[0]=0;}
            }if(worldX<Game.lead.worldX-256||worldX>Game.lead.worldX+(RoadRenderer.trackScale<<11)){
                Game.removeSprite(this);
            }break;
        case 4:{
                // Type 4 averages stats[8] with the player's energy times a catch-up factor chosen
                // by the player's burst and its jumpVelocity compared with this one's, and halves
                // it when none applies; with Game.turnState 0 a negative term is halved again.
                if(Game.player.stats[2]!=0){
                    stats[8]=(stats[8]+(Game.player.energy*RoadRenderer.catchUpFactors[0]>>8))>>1;
                }else if(Game.player.jumpVelocity>(jumpVelocity>>1)&&Game.player.jumpVelocity<jumpVelocity){
                    stats[8]=(stats[8]+(Game.player.energy*RoadRenderer.catchUpFactors[2]>>8))>>1;
                }else if(Game.player.jumpVelocity<=jumpVelocity){
                    stats[8]=(stats[8]+(Game.player.energy*RoadRenderer.catchUpFactors[3]>>8))>>1;
                }else if(worldX<Game.player.worldX&&Game.player.jumpVelocity>jumpVelocity){
                    stats[8]=(stats[8]+(Game.player.energy*RoadRenderer.catchUpFactors[1]>>8))>>1;
                }else{stats[8]>>=1;}
                if(Game.turnState==0&&stats[8]<0){stats[8]>>=1;}
                // A non-rival copies the player's speed when the player has bit 4194304; when the
                // player is not bursting and the gap plus 51200 is under trackScale << 8, stats[8]
                // >> 8 is scaled by that distance over trackScale << 1; otherwise stats[8] is
                // added whole.
                if((Game.player.stateFlags&4194304)!=0&&Game.rival!=this){
                    energy=Game.player.energy;
                }else if(Game.player.stats[2]==0&&worldX-Game.player.worldX+51200<RoadRenderer.trackScale<<8){
                    energy=Game.player.energy+((stats[8]>>8)*Math.abs(worldX-Game.player.worldX+51200)/(RoadRenderer.trackScale<<1));
                }else energy=Game.player.energy+stats[8];
                // Below half of maxSpeed, a sprite not yet at step 2 accelerates by stats[5],
                // moving to the next step when energy passes its threshold << 10; from step 2 on,
                // energy jumps to half maxSpeed.
                if(energy<(maxSpeed>>1)){if(stats[6]>=2){energy=(maxSpeed>>1);
                    }else{deltaY=65*stats[4]+5;
                        if(energy>(Game.physics[deltaY+stats[6]*5+1]&255)<<10){
                            stats[6]+=1;stats[5]=(Game.physics[deltaY+stats[6]*5]&255)<<5;
                        }energy+=stats[5];}}if(Math.abs(posY)>=RoadRenderer.roadWidthScale-16&&cooldown<20){
                    // Near the edge, while cooldown is below 20, stats[3] shrinks and energy loses
                    // a sixteenth; energy is then capped at stats[7].
                    stats[3]-=energy;energy-=(energy>>4);}if(energy>stats[7]){
                    energy=stats[7];}worldX+=energy;if(stats[1]!=0){score+=stats[1];
                    stats[1]=stats[1]>>1;if(stats[1]==-1){stats[1]=0;}
                }if(stats[0]!=0){
                    // The impulse decays by a quarter, or by 1 below 4: 20 runs 15, 12, 9, 7, 6,
                    // 5, 4, 3, 2, 1, 0, and at 0 bit 262144 clears.
                    posY+=stats[0];stats[0]=stats[0]-(Math.abs(stats[0])<4?(stats[0]>0?1:-1):stats[0]>>2);
                    if(stats[0]==-1){stats[0]=0;}if(stats[0]==0){stateFlags&=-262145;
            }}deltaX=4095;loopIndex=RoadRenderer.segmentData[stats[2]][0]<<2;
                // deltaX starts at 4095, farther than any lane, and will hold the lateral position
                // of the nearest other obstacle; loopIndex is this sprite's lane target.
                distSquared=stats[2];
                // Look ahead for an obstacle in this lane and change lane
                for(deltaY=index+1;deltaY<Game.obstacleCount&&(Game.obstacleSprites[deltaY].worldX-worldX)<=512000;deltaY++){
                    // An obstacle ahead in this exact lane makes the sprite step away from the
                    // lane whose segmentData differs from deltaX >> 2 by less than 2, or take a
                    // random step of ±1 if none does; the lane is pushed back inside the range
                    // given by obstacleData bytes 4 and 5 of kind.
                    if((Game.obstacleSprites[deltaY].worldX-worldX)>0&&Game.obstacleSprites[deltaY].posY==loopIndex){deltaX=deltaX>>2;
                        for(deltaY=0;deltaY<RoadRenderer.segmentCount;deltaY++){
                            if(Math.abs(RoadRenderer.segmentData[deltaY][0]-deltaX)>=2){continue;}
                            if(stats[2]<deltaY){stats[2]-=1;if(stats[2]<RoadRenderer.obstacleData[kind*7+4]){stats[2]=RoadRenderer.obstacleData[kind*7+4]+1;}
                            }else if(stats[2]>=deltaY){
                                stats[2]+=1;if(stats[2]>RoadRenderer.obstacleData[kind*7+5]){stats[2]=RoadRenderer.obstacleData[kind*7+5]-1;}}
                            break;
                        }
                        if(deltaY==RoadRenderer.segmentCount){
                            deltaY=Game.random.nextInt()%2;if(deltaY==0){deltaY=1;}
                            stats[2]+=deltaY;if(stats[2]<RoadRenderer.obstacleData[kind*7+4]){
                                stats[2]=RoadRenderer.obstacleData[kind*7+4]+1;}
                            if(stats[2]>RoadRenderer.obstacleData[kind*7+5]){stats[2]=RoadRenderer.obstacleData[kind*7+5]-1;}}break;
                    }
                    // Records the obstacle lateral position nearest to this lane.
                    if(Math.abs(deltaX-loopIndex)>Math.abs(Game.obstacleSprites[deltaY].posY-loopIndex)){
                        deltaX=Game.obstacleSprites[deltaY].posY;}
                }if(worldX>stats[3]){stats[3]=worldX+(Math.abs(worldX-Game.player.worldX)<<2)+(Game.random.nextInt()&65535);
                    // Past stats[3] a random step of -1, 0 or 1 is taken, and the next threshold
                    // is worldX plus four times the gap to the player plus 0 to 65535.
                    deltaY=Game.random.nextInt()%2;stats[2]+=deltaY;if(stats[2]<RoadRenderer.obstacleData[kind*7+4]){
                        stats[2]=RoadRenderer.obstacleData[kind*7+4]+1;}if(stats[2]>RoadRenderer.obstacleData[kind*7+5]){
                        // posY closes 1/8 of the gap to the lane target per tick with bit 262144,
                        // else half; target 100 from posY 0 moves by 50.
                        stats[2]=RoadRenderer.obstacleData[kind*7+5]-1;}}if((stateFlags&262144)!=0){posY+=(RoadRenderer.segmentData[stats[2]][0]-(posY>>2))>>3;
                }else posY+=(RoadRenderer.segmentData[stats[2]][0]-(posY>>2))>>1;
                // Touching the edge with cooldown -1 stops the sprite and pays a bonus; cooldown
                // then counts down to -1 before it can fire again.
                if(Math.abs(posY)>=RoadRenderer.roadWidthScale-16&&cooldown==-1){
                    cooldown=30;energy=0;Game.counters[1]++;
                    Game.bonus+=Game.doublePoints?5000:2500;
                    Game.points+=50;Game.scoreChanged=true;Game.playEvent(32,12);
                    Game.tint=11527664;Game.stopFlag=1;
                }
                if(cooldown>=0){cooldown--;}}break;
        case 5:
            // Type 5 runs phases: 0 sets up, 1 closes in, 2 contests the player's lane, 98 falls
            // back and 99 removes it. After 100 ticks any earlier phase jumps to 98.
            phaseTimer+=1;if(phase<98&&phaseTimer>100){setFrame(1);phase=98;offsetAdjust=-1536;
            }switch(phase){
                // Starts on the player's opposite side, 12800 + 17920 ahead.
                case 0:setFrame(0);
                    this.sheet.selectFrame(0);
                    animTimer=Level.stageLength/4;this.energy=17920;
                    if(Game.player.posY>0){posY=-20;}else{posY=20;}
                    posX=0;worldX=Game.player.worldX+12800+this.energy;
                    drawYOffset=0;phaseTimer=0;phase=1;break;
                case 1:posX=0;drawYOffset=0;
                    worldX=Game.player.worldX+12800+this.energy;
                    if(Game.player.stats[2]!=0){offsetAdjust=-20;this.energy-=1536;}
                    // energy is the distance ahead, kept between 17920 and 55040; beyond 37376 the
                    // sprite enters phase 2, and falling to 17920 ends it.
                    if(this.energy>37376){
                        stateFlags&=-262145;stats[0]=0;
                        phase=2;
                    }else if(offsetAdjust==0){offsetAdjust=1;}if(offsetAdjust>0){offsetAdjust-=1;this.energy+=1536;
                    }else if(offsetAdjust<0){offsetAdjust+=1;this.energy-=1536;}if(Game.player.stats[2]!=0){
                        offsetAdjust=-5;this.energy-=1536;}if(this.energy>55040){
                        this.energy=55040;break;}if(this.energy<17920){
                        this.energy=17920;phase=99;}break;
                case 2:inCutscene=true;
                    if(Math.abs(Game.player.posY)>=RoadRenderer.roadWidthScale){
                        // In phase 2 a player off the road keeps only 5/8 of its energy per tick,
                        // and a player at 20 or less of energy / 512 ends the contest with
                        // announceCode 19.
                        Game.player.energy*=5;Game.player.energy/=8;}if(Game.player.energy/512<=20){setFrame(1);Game.announceCode=19;phase=98;offsetAdjust=-1536;break;}if(((stateFlags&262144)==0)){
                        if(posY<Game.player.posY){steer+=5;
                        }else if(posY>Game.player.posY){steer-=5;}
                    }else if(stats[0]!=0){steer=stats[0]/3;stats[0]=0;
                    }else{steer*=7;steer/=8;if(steer==0){stateFlags&=-262145;}}
                    // steer follows the player's side by 5 per tick, clamped to ±25, and is nudged
                    // back by 2 near the edge.
                    if(steer>25){steer=25;}else if(steer<-25){steer=-25;}
                    posY+=steer;if(Math.abs(posY)>=RoadRenderer.roadWidthScale-25){
                        if(posY<0){steer+=2;}else{steer-=2;}}posX=0;drawYOffset=0;
                    if(Game.player.stats[2]!=0){
                        offsetAdjust=-5;
                        this.energy-=1536;}else if((Game.player.stateFlags&65536)!=0){
                        offsetAdjust=0;this.energy+=1536;}if(this.energy>37376){
                        offsetAdjust-=1;}else{offsetAdjust+=1;}
                    // offsetAdjust, clamped to ±10, changes energy by 256 per tick toward 37376.
                    if(offsetAdjust>10){offsetAdjust=10;
                    }else if(offsetAdjust<-10){offsetAdjust=-10;}
                    if(offsetAdjust>0){
                        offsetAdjust-=1;this.energy+=256;if(frameIndex!=0){
                            setFrame(0);
                        }}else if(offsetAdjust<0){offsetAdjust+=1;this.energy-=256;}if(this.energy>55040){
                        this.energy=55040;
                        if(offsetAdjust>0){offsetAdjust=0;}
                    }else if(this.energy<17920){
                        this.energy=17920;phase=99;
                        Game.counters[0]+=1;Game.bonus+=5000;
                        Game.points+=70;Game.scoreChanged=true;
                        Game.playEvent(38,12);}worldX=Game.player.worldX+12800+this.energy;
                    // Pushed past the road edge plus 50 the sprite falls back, and the bonus is
                    // paid as when it drops behind.
                    if(Math.abs(posY)>=RoadRenderer.roadWidthScale+50){
                        phase=98;offsetAdjust=-1536;
                        setFrame(1);
                        Game.counters[0]+=1;Game.bonus+=5000;
                        Game.points+=70;Game.scoreChanged=true;
                        Game.playEvent(38,12);}break;
                // Phase 98 drifts to the centre and drops back by 1536 per tick until it is
                // removed at 17920.
                case 98:inCutscene=false;
                    if(posY>0){posY-=1;
                    }else if(posY<0){posY+=1;}worldX=Game.player.worldX+12800+this.energy;
                    this.energy-=1536;if(this.energy<17920){
                        this.energy=17920;phase=99;}break;case 99:
                    Game.removeSprite(this);Game.pickedSprite=null;
                    inCutscene=false;Game.pendingCode=0;break;
                default:break;}break;case 6:case 8:{
                    if(stats[1]!=0){worldX+=stats[1];
                        // Types 6 and 8 let impulses decay by a sixteenth, or by 1 below 16: 100
                        // runs 94, 89, 84.
                        stats[1]=stats[1]-(Math.abs(stats[1])<16?(stats[1]>0?1:-1):stats[1]>>4);if(stats[1]==-1){stats[1]=0;}
                    }if(stats[0]!=0){posY+=stats[0];
                        stats[0]=stats[0]-(Math.abs(stats[0])<16?(stats[0]>0?1:-1):stats[0]>>4);if(stats[0]==-1){stats[0]=0;}
                    }if(worldX<Game.lead.worldX-256||worldX>Game.lead.worldX+(RoadRenderer.trackScale<<11)){Game.removeSprite(this);
                    }}break;case 9:if(worldX<Game.lead.worldX||worldX>Game.lead.worldX+(RoadRenderer.trackScale<<11)){Game.removeSprite(this);
                    }break;case 10:phaseTimer+=1;if(phase<98){
                        // After 300 updates type 10 leaves, drifting the way its frame faces. A
                        // tunnel ahead moves it to phase 50 or 51, depending on the last obstacle's
                        // field 3.
                        if(phaseTimer>300){if(frameIndex==0){steer=2;
                        }else{steer=-2;}phase=98;}else if(RoadRenderer.insideTunnel){
                            if(RoadRenderer.obstacles[((RoadRenderer.obstacleHead-1)*6)+3]<350){phase=50;
                            }else phase=51;
                    }}switch(phase){case 0:
                        setFrame(0);stateFlags=1;posY=352;
                        // Phase 0 starts at posY 352 and drawYOffset 25, 25600 + 300 ahead of the
                        // player.
                        drawYOffset=25;worldX=Game.player.worldX+25600+300;
                        this.energy=Game.player.energy;steer=2;phaseTimer=0;hitStreak=0;phase=1;
                        inCutscene=true;prevInput=0;break;
                    case 1:
                        worldX=Game.player.worldX+25600+200;
                        // While velocityX is nonzero the sprite mirrors the change in inputDir
                        // times 3/2, and posY shrinks to 13/16 each tick: 352 falls to 286, then
                        // 232.
                        if(velocityX<0){posY+=(inputDir-prevInput)*3/2;
                        }else if(velocityX>0){
                            posY+=(inputDir-prevInput)*3/2;}prevInput=(prevInput+inputDir)/2;posY=(posY*13)/16;
                        if(inputDir>0){setFrame(0);
                        }else if(inputDir<0){setFrame(1);
                        }deltaX=406+(RoadRenderer.cameraLogicX-Game.player.posX>>8)-RoadRenderer.cameraHeight;
                        // drawYOffset rises by 10 per tick until it is within 117 of deltaX, then
                        // phase 2 begins.
                        if(deltaX-drawYOffset>117){drawYOffset+=10;
                        }else{phase=2;
                    }if(Game.player.verticalSpeed<0){drawYOffset-=1;}if(Game.player.stats[2]!=0){drawYOffset-=5;
                    }
                    break;case 2:worldX=Game.player.worldX+25600+200;if(velocityX<0){
                    posY+=(inputDir-prevInput)/2;
                    }else if(velocityX>0){
                        posY+=(inputDir-prevInput)/2;}prevInput=(prevInput+inputDir)/2;posY=(posY*13)/16;
                    if(inputDir>0){
                        setFrame(0);
                    }else if(inputDir<0){setFrame(1);}if(offsetAdjust>0){offsetAdjust-=1;
                    }else if(offsetAdjust<0){offsetAdjust+=1;}
                    // offsetAdjust is a velocity for drawYOffset, nudged by the track slope and
                    // toward deltaX - 117.
                    offsetAdjust+=(RoadRenderer.trackXs[RoadRenderer.trackIndex+1]-RoadRenderer.trackXs[RoadRenderer.trackIndex])/16;
                    deltaX=406+(RoadRenderer.cameraLogicX-Game.player.posX>>8)-RoadRenderer.cameraHeight;
                    if(drawYOffset>deltaX-117){offsetAdjust-=1;
                    }else if(drawYOffset<deltaX-117){offsetAdjust+=2;}if(Game.player.verticalSpeed<0){offsetAdjust-=1;
                    }if(Game.player.stats[2]!=0){drawYOffset-=10;offsetAdjust=0;
                        // During the player's burst drawYOffset drops by 10 and stays within
                        // deltaX - 167 to deltaX - 101; otherwise the window is deltaX - 147 to
                        // deltaX - 101, and hitting a side zeroes offsetAdjust.
                        if(drawYOffset>deltaX-101){drawYOffset=deltaX-101;
                        }else if(drawYOffset<deltaX-167){drawYOffset=deltaX-167;}
                    }else{drawYOffset+=offsetAdjust;
                        if(drawYOffset>deltaX-101){drawYOffset=deltaX-101;
                            offsetAdjust=0;
                        }else if(drawYOffset<deltaX-147){drawYOffset=deltaX-147;
                            offsetAdjust=0;}
                        }if(drawYOffset>deltaX-132&&Math.abs(posY)<16){
                        // Held over the player long enough: flash colour ramps up, then hit
                        hitStreak+=1;
                        // hitStreak counts ticks in a row over the player: 1 to 4 green, 5 to 8
                        // yellow, 9 to 12 orange, 13 to 16 red, 17 to 21 white, and at 22 the
                        // player gets bit 33554432 and the sprite leaves, steering by its frame.
                        if(hitStreak>21){
                            if((Game.player.stateFlags&33554432)==0){Game.player.stateFlags|=33554432;}
                            phase=98;if(frameIndex==0){steer=-2;
                            break;}steer=2;break;}
                        if(hitStreak>16){
                        flashColor=0xFFFFFF;break;}
                        if(hitStreak>12){
                    flashColor=0xFF0000;
                    break;
                }if(hitStreak>8){
                flashColor=0xFF8000;
                break;
                }if(hitStreak>4){
                flashColor=0xFFFF00;break;
            }flashColor=0x00FF00;break;
            }
            // Leaving the zone resets the streak.
            hitStreak=0;break;
        // Phase 50 follows the steering at full rate and lowers drawYOffset by 5 to 25; after the
        // tunnel it returns to phase 1.
        case 50:hitStreak=0;if(velocityX<0){posY+=(inputDir-prevInput);
            }else if(velocityX>0){posY+=(inputDir-prevInput);}prevInput=(prevInput+inputDir)/2;posY=(posY*13)/16;if(inputDir>0){setFrame(0);
            }else if(inputDir<0){setFrame(1);
            }if(drawYOffset>25){drawYOffset-=5;}worldX=Game.player.worldX+25600+200;
            if(!RoadRenderer.insideTunnel){
                // Phase 51 raises drawYOffset by 5 up to deltaX - 85 and returns to phase 2 after
                // the tunnel.
                phase=1;}break;case 51:hitStreak=0;if(velocityX<0){posY+=(inputDir-prevInput);
            }else if(velocityX>0){posY+=(inputDir-prevInput);}prevInput=(prevInput+inputDir)/2;posY=(posY*13)/16;if(inputDir>0){setFrame(0);
            }else if(inputDir<0){setFrame(1);}drawYOffset+=5;deltaX=406+(RoadRenderer.cameraLogicX-Game.player.posX>>8)-RoadRenderer.cameraHeight;if(drawYOffset>deltaX-85){
                drawYOffset=deltaX-85;}
            worldX=Game.player.worldX+25600+200;
            if(!RoadRenderer.insideTunnel){
                // Phase 98 sinks drawYOffset by 3 per tick while drifting by steer, then phase 99
                // removes the sprite.
                phase=2;}break;case 98:inCutscene=false;hitStreak=0;
            worldX=Game.player.worldX+25600+200;
            if(drawYOffset>25){
                drawYOffset-=3;posY+=steer;break;}
            phase=99;break;
            case 99:
                Game.removeSprite(this);Game.pickedSprite=null;inCutscene=false;Game.pendingCode=0;
                break;
            default:break;
        }break;case 11:worldX+=(Game.lead.energy*80)/100;if(worldX<Game.lead.worldX-256){Game.removeSprite(this);
    }break;case 12:
    worldX+=(Game.lead.energy*80)/100;if(worldX<Game.lead.worldX){Game.removeSprite(this);
}break;default:break;
}}

    // Emits the effect sprites that trail the player for the current state flags
    public void spawnTrail(){
        // Only the first matching bit acts, in this order; bits 0x100 to 0x4000 are cleared at the
        // end, so each must be set again before the next call.
        if((stateFlags&33554432)!=0){
            deltaY+=Game.random.nextInt()%1;
            deltaX+=Game.random.nextInt()%1;
            spawnedEffect=new Sprite(Game.levels[28],7,null,false);
            // Frames cycle through 0 to 4 with Game.tick, on level 28.
            spawnedEffect.setFrame(0+Game.tick%5);
            spawnedEffect.posY=deltaY;
            Game.levels[28].selectFrame(0);
            spawnedEffect.posX=deltaX-34;
            spawnedEffect.worldX=-1;
            Game.addSprite(spawnedEffect);
        }else if((stateFlags&512)!=0){
            deltaY+=Game.random.nextInt()%1;
            deltaX+=Game.random.nextInt()%1;
            // Every other call, by the parity of stats[5], offset by velocityX >> 5.
            if((stats[5]&1)==0){
                spawnedEffect=new Sprite(Game.levels[26],7,null,false);
                spawnedEffect.setFrame(9);
                spawnedEffect.posY=deltaY+(velocityX>>5);
                spawnedEffect.posX=deltaX-34;
                spawnedEffect.worldX=-1;
                Game.addSprite(spawnedEffect);
            }
        }else if((stateFlags&256)!=0){
            deltaX+=(stats[5]&1)<<1;
            // Every eighth call; frame 3 for negative posY, 2 otherwise.
            if((stats[5]&7)==0){
                spawnedEffect=new Sprite(Game.levels[26],7,null,false);
                if(posY<0){spawnedEffect.setFrame(3);}else{spawnedEffect.setFrame(2);}
                spawnedEffect.posY=deltaY;
                spawnedEffect.posX=deltaX-34;
                spawnedEffect.worldX=-1;
                Game.addSprite(spawnedEffect);
            }
        }else if((stateFlags&6144)!=0){
            deltaY+=(stats[5]&1)<<1;
            // Bits 2048 and 4096 each add an effect, frame 5 or 7 with bit 8192 and 6 or 8
            // without.
            if((stateFlags&2048)!=0){
                spawnedEffect=new Sprite(Game.levels[26],7,null,false);
                if((stateFlags&8192)!=0){spawnedEffect.setFrame(5);}else{spawnedEffect.setFrame(6);}
                spawnedEffect.posY=deltaY;
                spawnedEffect.posX=deltaX-34;
                spawnedEffect.worldX=1;
                Game.addSprite(spawnedEffect);
            }
            if((stateFlags&4096)!=0){
                spawnedEffect=new Sprite(Game.levels[26],7,null,false);
                if((stateFlags&8192)!=0){spawnedEffect.setFrame(7);}else{spawnedEffect.setFrame(8);}
                spawnedEffect.posY=deltaY;
                spawnedEffect.posX=deltaX-34;
                spawnedEffect.worldX=1;
                Game.addSprite(spawnedEffect);
            }
        }else if((stateFlags&1024)!=0){
            if((stateFlags&524288)!=0){
                spawnedEffect=new Sprite(Game.levels[26],7,null,false);
                // Frame 0 while keys 83200 are down, else 1.
                if((Game.buttons&83200)!=0){spawnedEffect.setFrame(0);}else{spawnedEffect.setFrame(1);}
                spawnedEffect.posY=deltaY;
                spawnedEffect.posX=deltaX-34;
                spawnedEffect.worldX=-1;
                Game.addSprite(spawnedEffect);
            }
        }else if((stateFlags&16384)!=0){
            spawnedEffect=new Sprite(Game.levels[26],7,null,false);
            spawnedEffect.setFrame(15);
            spawnedEffect.posY=deltaY;
            spawnedEffect.posX=deltaX-34;
            spawnedEffect.worldX=-1;
            Game.addSprite(spawnedEffect);
        }else{
            // Engine shake, faster when further below top speed
            loopIndex=(maxSpeed-energy)/8191;
            // With maxSpeed 102400 and energy 61440 the divisor is 40960 / 8191 = 5, so deltaX
            // moves by 1 every fifth call; near top speed it is clamped to 2.
            if(loopIndex<2){loopIndex=2;}
            if(stats[5]%loopIndex==0){deltaX++;}
        }
        // stats[5] counts calls for the rhythms above.
        stats[5]++;
        // -32513 is ~0x7F00, clearing bits 256 through 16384.
        stateFlags&=-32513;
    }
}
