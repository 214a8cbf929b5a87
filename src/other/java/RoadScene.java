/*
 * Loads a stage's track description from a pak resource into mostly static tables, then projects
 * and draws that track every frame as a pseudo-3D road 128 pixels wide. The tables are cumulative
 * segment distances and heights, curvature markers, roadside sprite records, obstacles, tiles and
 * colors. The constructor runs loadStage and then buildPalette. Each frame, updateRacer moves
 * segmentIndex, markerIndex and the camera from a racer's track position, and render calls
 * projectRoad and projectActors to fill the per-line arrays before drawing sky, ground, stripes
 * and sprites from far to near. Track tables are read past their end as a second lap, with the
 * last cumulative distance added. The work registers count, index, sum and value are shared, so
 * each method overwrites the others' values.
 */
import javax.microedition.lcdui.Graphics;

public final class RoadScene {
    // Shared work registers, reused by the loader, the projection and the renderer
    public static int count;
    public static int index;
    public static int sum;
    public static int value;
    public static int spriteCursor;
    public static byte[] rawBytes;
    public static short[] trig;
    public static int[] spareTable;
    public static int spareValue;
    /**
     * One entry per screen line, 90 in all, matching the 90-line loop in projectRoad; holds the
     * depth row 0..63 used to index lineWidths and the color ramps, or -1 when the row falls
     * outside them.
     */
    public static int[] scanlineColor;
    /**
     * Left x of the road stripe on each line, set only for lines whose depth row is below 64.
     */
    public static int[] scanlineX;
    /**
     * Track distance of the ray hit on each line; bit 10 of it picks the stripe color in render
     * and it orders sprites against lines.
     */
    public static int[] scanlineDepth;
    public static int cameraOffsetX;
    /**
     * Track position in 8.8 fixed point; the whole part (cameraZ >> 8) is used as a distance on
     * the track.
     */
    public static int cameraZ;
    public static int pitch;
    /**
     * Road height at each segment boundary, already shifted left by 3 at load time.
     */
    public static int[] segmentZ;
    /**
     * Cumulative distance at the end of each segment, shifted left by 3; it must be non-decreasing
     * for the forward-only searches below.
     */
    public static int[] segmentDist;
    /**
     * Segment that holds cameraDistance, advanced only forward by updateRacer and used as the
     * starting point of every search.
     */
    public static int segmentIndex;
    /**
     * Set only when projectRoad gives up its search, so on other frames it keeps the previous
     * value; render draws lines below it.
     */
    public static int visibleLines;
    /**
     * Signed curvature per marker span, one byte each, multiplied by distance to give a turn
     * angle.
     */
    public static int[] curvature;
    /**
     * Cumulative distance at the end of each curvature span, shifted left by 3 like segmentDist.
     */
    public static int[] markerDist;
    public static int markerIndex;
    public static byte[] spriteData;
    public static int spareCount;
    public static int[] obstacleData;
    public static int[] obstacleOffsets;
    public static boolean[] obstacleActive;
    public static SpriteSet skyline;
    public static int spareState;
    public static int cameraY;
    /**
     * Ray origin on the track, set by updateRacer to 50 units behind the camera's whole-unit
     * position.
     */
    public static int cameraDistance;
    /**
     * Horizontal scroll of the skyline, kept in 0..127 by updateRacer.
     */
    public static int curveSway;
    public static int stageByte;
    /**
     * Stage byte times 100, so a stored 12 gives 1200.
     */
    public static int stageLimit;
    /**
     * Ray length in projectRoad; also sets the give-up distance (camDepth << 3) and the sprite
     * look-ahead in updateRacer (camDepth << 4, 8000 at 500).
     */
    public static int camDepth = 500;
    /**
     * Perspective scale: the depth row is 64 * projectionDistance / divisor, and camera and actor
     * side offsets are scaled by projectionDistance / divisor.
     */
    public static int projectionDistance = 264;
    /**
     * Camera height above the road in whole units; shifted left by 8 before being added to the 8.8
     * road height.
     */
    public static int eyeHeight = 85;

    // Result of the last successful intersect() call
    public static int hitHeight;
    /**
     * hitHeight is the first coordinate and hitDistance the second of the crossing point;
     * projectRoad passes heights as the first coordinate and track distances as the second.
     */
    public static int hitDistance;

    public static int rangeCount;
    public static byte[] paletteData;
    public static byte[] tileIds;
    public static int[] defOffsets;
    public static byte[] defTable;
    public static int loaded;
    /**
     * Cumulative sums of 16-bit deltas read from the stage, one flag byte per position in
     * markerFlags.
     */
    public static int[] markerPositions;
    public static byte[] markerFlags;
    public static int extraCount;
    /**
     * Per-instance counterparts of markerPositions and markerFlags, filled by the same delta
     * format.
     */
    public int[] rowOffsets;
    public byte[] rowFlags;
    public int activeCount;
    public static byte[] tileShape;
    public static byte[] tileColorA;
    public static byte[] tileColorB;
    public static short[] tileHeights;
    public static byte[] tileKind;
    public static byte stateFlag;
    public static int skyColor;
    public static int groundColor;
    public static int extraColor;
    public static byte paletteIndex;
    public static byte sectionCount;
    public static byte[][] sectionFrames;
    public static int[] sectionTimes;
    public static byte[] headerBytes = new byte[5];
    public static int[] sectorTimes = new int[7];
    public static int gateColor;
    public static int colorEven;
    public static int colorOdd;
    public static int spriteIndex;
    public static boolean insideTunnel;
    public static int[] spriteRecords;
    /**
     * Scratch registers of intersect; divisor is also reused by the projection methods for the
     * perspective divisor.
     */
    public int dx1;
    public int dy1;
    public int ox;
    public int oy;
    public int dx2;
    public int dy2;
    public int divisor;
    public int ratio;
    /**
     * Curvature times the distance covered since lastDistance; its value shifted right by 9
     * indexes the trig table.
     */
    public int turnAngle;
    /**
     * Sideways drift built up along the curve since the camera; it is added to screen x shifted
     * right by 4.
     */
    public int lateralOffset;
    /**
     * Track distance up to which curvature has already been summed into lateralOffset.
     */
    public int lastDistance;

    public static boolean optionOne = true;
    public static boolean optionTwo = false;
    public static boolean optionThree = true;
    public static boolean optionFour = false;

    // Six colors per palette: two for the even stripes, two for the odd stripes, two for the fog
    public static int[] roadPalette = {331279, 3443344, 1390652, 5675930, 7046193, 11384113, 3225913, 8676211, 3225913,
            11239316, 7564089, 16774447, 12593, 6193562, 12593, 7641246, 8486728, 16769420, 10660514, 3626031, 13424068,
            6452317, 14081742, 16777208, 14079669, 5857853, 16250836, 8490583, 16777207, 14728806, 16773595, 8089160,
            16250836, 10263157, 16777207, 14728806, 9154750, 13952491, 14280680, 14610423, 4224391, 15923966, 0,
            4613708, 8208, 5011797, 3760945, 16513812};
    /**
     * Filled by buildPalette with 64 entries each, indexed by the depth row stored in
     * scanlineColor; roadPalette holds 48 values, so palette indices 0 to 7 are in range.
     */
    public static int[] lineWidths;
    public static int[] evenColors;
    public static int[] oddColors;
    public static int[] fogColors;

    // Test if [xa;ya]->[xb;yb] intercepts [xc;yc]->[xd;yd]
    public final boolean intersect(int xa, int ya, int xb, int yb, int xc, int yc, int xd, int yd) {
        // Parametric segment test in 8-bit fixed point: divisor is the cross product of the two
        // directions and is zero when they are parallel or a segment has no length. Example:
        // A(0,0) to B(0,100) against C(-50,50) to D(50,50) gives divisor -10000 and both ratios
        // 128, so the hit is (0, 50).
        this.dx1 = xb - xa;
        this.dy1 = yb - ya;
        this.ox = xa - xc;
        this.oy = ya - yc;
        this.dx2 = xd - xc;
        this.dy2 = yd - yc;
        this.divisor = this.dy2 * this.dx1 - this.dx2 * this.dy1;
        if(this.divisor == 0) {
            return false;
        }

        // Position of the crossing along C->D, where 0..255 means the start up to just before the
        // end.
        this.ratio = (this.dx1 * this.oy - this.dy1 * this.ox << 8) / this.divisor;
        if(this.ratio >= 0 && this.ratio < 256) {
            // Position along A->B, which places the hit relative to A; both must lie in 0..255 for
            // a hit.
            this.ratio = (this.dx2 * this.oy - this.dy2 * this.ox << 8) / this.divisor;
            if(this.ratio >= 0 && this.ratio < 256) {
                hitHeight = xa + (this.ratio * this.dx1 >> 8);
                hitDistance = ya + (this.ratio * this.dy1 >> 8);
                return true;
            }

            return false;
        }

        return false;
    }

    // Casts one ray per scanline pair against the track and stores depth, position and distance of each line
    public final void projectRoad() {
        // Whole-unit eye height; rays are cast in the plane of height against track distance.
        int eye = cameraY >> 8;
        int segment = segmentIndex;
        int marker = markerIndex;
        // Ray angle of the first screen line; it grows by one per line, and every trig index is
        // masked to 0..1023.
        int angle = 1024 + pitch - 42;
        this.turnAngle = 0;
        this.lateralOffset = 0;
        this.lastDistance = cameraZ >> 8;
        trig = GameCanvas.trigTables[2];

        // Even lines cast a ray; odd lines copy the line below, which halves the ray work.
        for(int line = 0; line < 90; ++line) {
            if((line & 1) != 1) {
                // Wrapping segment lookup: past the end the index drops by the table length and
                // the last cumulative distance is added, so the track repeats as a second lap.
                // With 10 segments, segment 9 ends at segmentZ[0] and segmentDist[9] +
                // segmentDist[0]; indices must stay below twice the length.
                if(segment + 1 >= segmentDist.length) {
                    if(segment >= segmentDist.length) {
                        count = segmentZ[segment - segmentZ.length];
                        index = segmentDist[segmentDist.length - 1] + segmentDist[segment - segmentDist.length];
                    } else {
                        count = segmentZ[segment];
                        index = segmentDist[segment];
                    }

                    sum = segmentZ[segment + 1 - segmentZ.length];
                    value = segmentDist[segmentDist.length - 1] + segmentDist[segment + 1 - segmentDist.length];
                } else {
                    count = segmentZ[segment];
                    index = segmentDist[segment];
                    sum = segmentZ[segment + 1];
                    value = segmentDist[segment + 1];
                }

                // The segment and marker are not reset between lines, so each ray resumes from the
                // segment the previous ray hit; this relies on later lines hitting farther along
                // the track.
                while(!this.intersect(eye, cameraDistance, eye + camDepth * trig[angle - 256 & 1023] / 4095, cameraDistance + camDepth * trig[angle & 1023] / 4095, count, index, sum, value)) {
                    // The search gives up once the segment start is more than camDepth << 3 (4000
                    // at the default 500) beyond the camera segment. Lines from here on are left
                    // as they were, and visibleLines tells the renderer where to stop.
                    if(index - segmentDist[segmentIndex] > camDepth << 3) {
                        // Lines from this one up are not rewritten this frame.
                        visibleLines = line;
                        return;
                    }

                    ++segment;
                    if(segment + 1 >= segmentDist.length) {
                        if(segment >= segmentDist.length) {
                            count = segmentZ[segment - segmentZ.length];
                            index = segmentDist[segmentDist.length - 1] + segmentDist[segment - segmentDist.length];
                        } else {
                            count = segmentZ[segment];
                            index = segmentDist[segment];
                        }

                        sum = segmentZ[segment + 1 - segmentZ.length];
                        value = segmentDist[segmentDist.length - 1] + segmentDist[segment + 1 - segmentDist.length];
                    } else {
                        count = segmentZ[segment];
                        index = segmentDist[segment];
                        sum = segmentZ[segment + 1];
                        value = segmentDist[segment + 1];
                    }
                }

                // Depth of the hit point
                this.divisor = (hitDistance - cameraDistance) * 32767 / trig[Math.abs(42 + angle) & 1023];
                // The distance from the camera is divided by one table value and multiplied by
                // another, both at 32767 scale. The depth row follows: with projectionDistance
                // 264, a divisor of 528 gives 64 * 264 / 528 = 32.
                this.divisor = this.divisor * trig[angle & 1023] / 32767;
                count = 64 * projectionDistance / this.divisor;

                // Compute road curvature factor
                if(marker + 1 >= markerDist.length) {
                    // Same wrap as the segment lookup: index takes the span's curvature and sum
                    // the span's end distance.
                    if(marker >= markerDist.length) {
                        index = curvature[marker - curvature.length];
                    } else {
                        index = curvature[marker];
                    }

                    sum = markerDist[markerDist.length - 1] + markerDist[marker + 1 - markerDist.length];
                } else {
                    index = curvature[marker];
                    sum = markerDist[marker + 1];
                }

                // Sums curvature over each whole marker span between lastDistance and the hit. The
                // table values at turnAngle >> 9 give two components whose length, from
                // GameCanvas.sqrt, times 50 / 4095 with the sign of turnAngle, is added to
                // lateralOffset; index and sum are reused for the components and then reloaded.
                while(hitDistance > sum) {
                    this.turnAngle = index * (sum - this.lastDistance);
                    this.lastDistance = sum;
                    index = 32767 - trig[this.turnAngle >> 9 & 1023];
                    sum = trig[(this.turnAngle >> 9) - 256 & 1023];
                    this.lateralOffset += 50 * (this.turnAngle > 0?1:(this.turnAngle < 0?-1:0)) * GameCanvas.sqrt(index * index + sum * sum) / 4095;
                    ++marker;
                    if(marker + 1 >= markerDist.length) {
                        if(marker >= markerDist.length) {
                            index = curvature[marker - curvature.length];
                        } else {
                            index = curvature[marker];
                        }

                        sum = markerDist[markerDist.length - 1] + markerDist[marker + 1 - markerDist.length];
                    } else {
                        index = curvature[marker];
                        sum = markerDist[marker + 1];
                    }
                }

                // The partial span up to the hit is applied last; because lastDistance and
                // lateralOffset carry over, each line adds only the stretch beyond the previous
                // hit.
                this.turnAngle = index * (hitDistance - this.lastDistance);
                this.lastDistance = hitDistance;
                index = 32767 - trig[this.turnAngle >> 9 & 1023];
                sum = trig[(this.turnAngle >> 9) - 256 & 1023];
                this.lateralOffset += 50 * (this.turnAngle > 0?1:(this.turnAngle < 0?-1:0)) * GameCanvas.sqrt(index * index + sum * sum) / 4095;

                // Only rows inside the 64-entry width and color ramps are stored; any other row is
                // marked -1 and ends render's loop there.
                if(count < 64) {
                    scanlineColor[line] = count;
                    // Centers the stripe in 128 pixels, then shifts it by the camera offset in
                    // perspective and by the curve drift; a width of 100 starts at (128 - 100) >>
                    // 1 = 14 before the shifts.
                    scanlineX[line] = (128 - lineWidths[count] >> 1) + cameraOffsetX * projectionDistance / this.divisor + (this.lateralOffset >> 4);
                    scanlineDepth[line] = hitDistance;
                } else {
                    scanlineColor[line] = -1;
                }

                // The angle advances on both branches so that each screen line keeps its own angle
                // even though only even lines cast.
                ++angle;
            } else {
                // Odd lines reuse the results of the even line below them.
                scanlineColor[line] = scanlineColor[line - 1];
                if(scanlineColor[line] < 64) {
                    scanlineX[line] = scanlineX[line - 1];
                    scanlineDepth[line] = scanlineDepth[line - 1];
                }

                ++angle;
            }
        }
    }

    // Compute actors on-screen position, scale and rotation
    public final void projectActors() {
        // For each actor in the GameCanvas.firstInRange list, finds its segment and marker and
        // sets posY, offsetX and facing with the same math as projectRoad. The searches only move
        // forward, so each actor is matched from the previous actor's segment and marker onward.
        int segment = segmentIndex;
        int marker = markerIndex;
        // The angle stays fixed for every actor; -1024 masks to the same table index as 0.
        int angle = -1024 + pitch;
        this.lateralOffset = 0;
        this.lastDistance = cameraZ >> 8;
        trig = GameCanvas.trigTables[2];

        for(GameActor actor = GameCanvas.firstInRange; actor != null; actor = actor.nextInRange) {
            // Actor's whole-unit track position, stored in the shared hitDistance register.
            hitDistance = actor.worldPos >> 8;
            if(segment + 1 >= segmentDist.length) {
                value = segmentDist[segmentDist.length - 1] + segmentDist[segment + 1 - segmentDist.length];
            } else {
                value = segmentDist[segment + 1];
            }

            while(hitDistance > value) {
                ++segment;
                if(segment + 1 >= segmentDist.length) {
                    value = segmentDist[segmentDist.length - 1] + segmentDist[segment + 1 - segmentDist.length];
                } else {
                    value = segmentDist[segment + 1];
                }
            }

            // Road height at the actor in 8.8, lowered by 10240 (40 whole units) and raised by the
            // actor's yOffset.
            actor.posY = (this.interpolate(segmentDist, segmentZ, segment, hitDistance) << 8) - 10240 + (actor.yOffset << 8);
            this.divisor = (hitDistance - cameraDistance) * 32767 / trig[Math.abs(42 + angle) & 1023];
            this.divisor = this.divisor * trig[angle & 1023] / 32767;
            // Keeps the depth and side-offset divisions below from dividing by zero.
            if(this.divisor == 0) {
                this.divisor = 1;
            }

            count = 64 * projectionDistance / this.divisor;

            // Compute road curvature factor
            if(marker + 1 >= markerDist.length) {
                // Same wrapping marker lookup as in projectRoad.
                if(marker >= markerDist.length) {
                    index = curvature[marker - curvature.length];
                } else {
                    index = curvature[marker];
                }

                sum = markerDist[markerDist.length - 1] + markerDist[marker + 1 - markerDist.length];
            } else {
                index = curvature[marker];
                sum = markerDist[marker + 1];
            }

            // Same curvature sum as in projectRoad, except that turn angles too large for one
            // table lookup are split up.
            while(hitDistance > sum) {
                this.turnAngle = index * (sum - this.lastDistance);
                this.lastDistance = sum;

                // Large angles are applied in steps
                while(Math.abs(this.turnAngle >> 7) > 1024) {
                    // Applies the angle in steps of 131072 (table index 256). Example: 300000 is
                    // applied as 131072, then 131072, then the remaining 37856, since 37856 >> 7 =
                    // 295 is within the limit.
                    value = this.turnAngle - (this.turnAngle > 0?1:(this.turnAngle < 0?-1:0)) * 131072;
                    this.turnAngle = (this.turnAngle > 0?1:(this.turnAngle < 0?-1:0)) * 131072;
                    index = 32767 - trig[this.turnAngle >> 9 & 1023];
                    sum = trig[(this.turnAngle >> 9) - 256 & 1023];
                    this.lateralOffset += 50 * (this.turnAngle > 0?1:(this.turnAngle < 0?-1:0)) * GameCanvas.sqrt(index * index + sum * sum) / 4095;
                    this.turnAngle = value;
                }

                index = 32767 - trig[this.turnAngle >> 9 & 1023];
                sum = trig[(this.turnAngle >> 9) - 256 & 1023];
                this.lateralOffset += 50 * (this.turnAngle > 0?1:(this.turnAngle < 0?-1:0)) * GameCanvas.sqrt(index * index + sum * sum) / 4095;
                ++marker;
                if(marker + 1 >= markerDist.length) {
                    if(marker >= markerDist.length) {
                        index = curvature[marker - curvature.length];
                    } else {
                        index = curvature[marker];
                    }

                    sum = markerDist[markerDist.length - 1] + markerDist[marker + 1 - markerDist.length];
                } else {
                    index = curvature[marker];
                    sum = markerDist[marker + 1];
                }
            }

            // Bit 0x10000 is cleared only when the curvature at the actor is zero and
            // GameCanvas.turnInput is -1; in every other case it is set.
            if(index == 0 && GameCanvas.turnInput == -1) {
                actor.stateFlags &= -65537;
            } else {
                actor.stateFlags |= 65536;
            }

            // Partial span from the last marker boundary up to the actor.
            this.turnAngle = index * (hitDistance - this.lastDistance);
            this.lastDistance = hitDistance;

            while(Math.abs(this.turnAngle >> 7) > 1024) {
                value = this.turnAngle - (this.turnAngle > 0?1:(this.turnAngle < 0?-1:0)) * 131072;
                this.turnAngle = (this.turnAngle > 0?1:(this.turnAngle < 0?-1:0)) * 131072;
                index = 32767 - trig[this.turnAngle >> 9 & 1023];
                sum = trig[(this.turnAngle >> 9) - 256 & 1023];
                this.lateralOffset += 50 * (this.turnAngle > 0?1:(this.turnAngle < 0?-1:0)) * GameCanvas.sqrt(index * index + sum * sum) / 4095;
                this.turnAngle = value;
            }

            index = 32767 - trig[this.turnAngle >> 9 & 1023];
            sum = trig[(this.turnAngle >> 9) - 256 & 1023];
            this.lateralOffset += 50 * (this.turnAngle > 0?1:(this.turnAngle < 0?-1:0)) * GameCanvas.sqrt(index * index + sum * sum) / 4095;
            // Screen offset is the curve drift minus the actor's side distance from the player,
            // scaled by perspective; facing uses the same drift at a finer scale.
            actor.offsetX = (this.lateralOffset >> 4) - (actor.posX - GameCanvas.player.posX) * projectionDistance / this.divisor;
            actor.facing = this.lateralOffset >> 2;
        }
    }

    // Linear interpolation of a track table at the given distance; indices past the end continue on a second lap
    public final int interpolate(int[] distances, int[] values, int segment, int distance) {
        // Uses the same second-lap wrap as the projection lookups, so segment must be below twice
        // the table length.
        int startValue;
        int startDist;
        int endValue;
        int endDist;
        if(segment + 1 >= distances.length) {
            if(segment >= distances.length) {
                startValue = values[segment - values.length];
                startDist = distances[distances.length - 1] + distances[segment - distances.length];
            } else {
                startValue = values[segment];
                startDist = distances[segment];
            }

            endValue = values[segment + 1 - values.length];
            endDist = distances[distances.length - 1] + distances[segment + 1 - distances.length];
        } else {
            startValue = values[segment];
            startDist = distances[segment];
            endValue = values[segment + 1];
            endDist = distances[segment + 1];
        }

        // Integer division truncates. Example: start (80, 40), end (160, 56), distance 120 gives
        // 40 + 16 * 40 / 80 = 48.
        return startValue + (endValue - startValue) * (distance - startDist) / (endDist - startDist);
    }

    // Slope of a track segment, scaled by the given length
    public static final int slope(int[] distances, int[] values, int segment, int length) {
        // Uses the same second-lap wrap as interpolate.
        int startValue;
        int startDist;
        int endValue;
        int endDist;
        if(segment + 1 >= distances.length) {
            if(segment >= distances.length) {
                startValue = values[segment - values.length];
                startDist = distances[distances.length - 1] + distances[segment - distances.length];
            } else {
                startValue = values[segment];
                startDist = distances[segment];
            }

            endValue = values[segment + 1 - values.length];
            endDist = distances[distances.length - 1] + distances[segment + 1 - distances.length];
        } else {
            startValue = values[segment];
            startDist = distances[segment];
            endValue = values[segment + 1];
            endDist = distances[segment + 1];
        }

        // A zero-length segment is stretched to length 1 so that the division cannot fail.
        if(endDist == startDist) {
            ++endDist;
        }

        // Example: values 40 to 56 over distances 80 to 160 with length 100 give 16 * 100 / 80 =
        // 20.
        return (endValue - startValue) * length / (endDist - startDist);
    }

    /**
     * Drops the stage tables and resets the track counters, then asks for a garbage collection.
     * camDepth, projectionDistance, eyeHeight and the option flags keep their values, and a later
     * loadStage reallocates the scanline arrays because they are null.
     */
    public void release() {
        rawBytes = null;
        trig = null;
        spareTable = null;
        lineWidths = null;
        tileShape = null;
        tileColorA = null;
        tileColorB = null;
        tileHeights = null;
        tileKind = null;
        curvature = null;
        markerDist = null;
        spriteRecords = null;
        segmentDist = null;
        segmentZ = null;
        scanlineColor = null;
        scanlineX = null;
        scanlineDepth = null;
        skyline = null;
        spriteData = null;
        paletteData = null;
        tileIds = null;
        defOffsets = null;
        defTable = null;
        this.rowOffsets = null;
        this.rowFlags = null;
        sectionFrames = null;
        sectionTimes = null;
        lineWidths = null;
        evenColors = null;
        oddColors = null;
        fogColors = null;
        obstacleData = null;
        obstacleOffsets = null;
        obstacleActive = null;
        spareCount = 0;
        cameraOffsetX = 0;
        cameraZ = 0;
        pitch = 0;
        segmentIndex = 0;
        visibleLines = 0;
        markerIndex = 0;
        spareState = 0;
        cameraY = 0;
        cameraDistance = 0;
        curveSway = 0;
        stageByte = 0;
        stageLimit = 0;
        hitHeight = 0;
        hitDistance = 0;
        rangeCount = 0;
        loaded = 0;
        extraCount = 0;
        this.activeCount = 0;
        spriteIndex = 0;
        System.gc();
    }

    public RoadScene(int stage) {
        // loadStage must run first, since buildPalette reads the paletteIndex it stores.
        loadStage(stage);
        buildPalette(paletteIndex);
    }

    // Loading of a stage from /STAGE.pak
    public void loadStage(int stage) {
        // The 90-line scanline arrays are kept across stages once allocated.
        if(scanlineColor == null) {
            scanlineColor = new int[90];
            scanlineX = new int[90];
            scanlineDepth = new int[90];
        }

        // Any exception during parsing is caught and ignored, leaving the fields set up to that
        // point; loaded becomes 1 only if parsing reaches its end.
        try {
            int pos = 0;
            byte[] data = null;
            GameCanvas.openPak("/STAGE.pak", stage);
            data = GameCanvas.readPak(data, stage);
            sectionCount = data[pos++];
            tileIds = new byte[sectionCount];

            for(count = 0; count < sectionCount; ++count) {
                tileIds[count] = data[pos++];
            }

            rangeCount = data[pos++] & 255;
            paletteData = new byte[rangeCount * 8];
            System.arraycopy(data, pos, paletteData, 0, rangeCount * 8);
            pos += rangeCount * 8;

            // Road height
            this.divisor = data[pos++] & 255;
            // 16-bit little-endian segment count: bytes 0x2C, 0x01 give 300. The byte read just
            // before is the base height, held in divisor.
            count = data[pos] & 255 | (data[pos + 1] & 255) << 8;
            pos += 2;
            segmentZ = new int[count];
            segmentDist = new int[count];
            rawBytes = new byte[count];
            sum = 0;
            System.arraycopy(data, pos, rawBytes, 0, count);
            pos += count;

            // Segments Length
            for(index = 0; index < count; ++index) {
                // Lengths become cumulative distances shifted left by 3: lengths 10 and 20 give 80
                // and 240.
                sum += rawBytes[index] & 255;
                segmentDist[index] = sum << 3;
            }

            sum = 0;
            System.arraycopy(data, pos, rawBytes, 0, count);
            pos += count;

            // Segments Y Delta
            for(index = 0; index < count; ++index) {
                // Signed deltas are added to the base height before the shift, since + binds
                // tighter than <<. A base of 50 with deltas 2 and -1 gives 416 and 408.
                sum += rawBytes[index];
                segmentZ[index] = this.divisor + sum << 3;
            }

            // Road's segments curve & their length
            count = data[pos] & 255 | (data[pos + 1] & 255) << 8;
            // A second length table and a second byte table follow, in the same layout as the
            // segments.
            pos += 2;
            markerDist = new int[count];
            curvature = new int[count];
            rawBytes = new byte[count];
            sum = 0;
            System.arraycopy(data, pos, rawBytes, 0, count);
            pos += count;

            // markerDist is cumulative, just like distance
            for(index = 0; index < count; ++index) {
                // Unsigned span lengths, summed and shifted left by 3 as for segments.
                sum += rawBytes[index] & 255;
                markerDist[index] = sum << 3;
            }

            // curvature isn't cumulative
            System.arraycopy(data, pos, rawBytes, 0, count);
            // Each curvature is a signed byte, -128..127.
            pos += count;

            for(index = 0; index < count; ++index) {
                curvature[index] = rawBytes[index];
            }

            int[] dims = new int[5];
            int recordPos = 0;
            // Three 32-bit little-endian colors: one for gates and two that alternate between
            // roadside records.
            gateColor = data[pos] & 255 | (data[pos + 1] & 255) << 8 | ((data[pos + 2] & 255) << 16 | (data[pos + 3] & 255) << 24);
            pos += 4;
            colorEven = data[pos] & 255 | (data[pos + 1] & 255) << 8 | ((data[pos + 2] & 255) << 16 | (data[pos + 3] & 255) << 24);
            pos += 4;
            colorOdd = data[pos] & 255 | (data[pos + 1] & 255) << 8 | ((data[pos + 2] & 255) << 16 | (data[pos + 3] & 255) << 24);
            pos += 4;

            // Roadside sprite records, six ints each
            count = (data[pos] & 255 | (data[pos + 1] & 255) << 8) * 5 * 2;
            // The array is sized at ten ints per unit of the first 16-bit number, and records are
            // written six ints apart. The second 16-bit number counts the groups read by the loop
            // below, gaps included. Unused tail slots stay 0, and updateRacer stops at a record
            // distance of 0.
            pos += 2;
            spriteRecords = new int[count];
            count = data[pos] & 255 | (data[pos + 1] & 255) << 8;
            pos += 2;
            sum = 0;
            index = 0;

            // Each group starts with a type byte: 0 is a gap, any other value is a run of evenly
            // spaced records; 1 also marks a gate.
            records:
            while(index < count) {
                value = data[pos++];
                if(value == 0) {
                    // Gaps without sprites
                    while(true) {
                        // A gap only moves the track distance forward by its 32-bit length shifted
                        // left by 3; consecutive gaps are consumed here, and each one counts as a
                        // group.
                        ++index;
                        sum += (data[pos] & 255 | (data[pos + 1] & 255) << 8 | ((data[pos + 2] & 255) << 16 | (data[pos + 3] & 255) << 24)) << 3;
                        pos += 4;
                        if(index < count) {
                            value = data[pos++];
                            if(value == 0) {
                                continue;
                            }
                        }

                        if(index >= count) {
                            break records;
                        }

                        break;
                    }
                }

                if(value == 1) {
                    // A record's color slot is written before its other fields; the gate color
                    // here overwrites the alternating color that the previous record placed in
                    // this slot.
                    spriteRecords[recordPos + 4] = gateColor;
                }

                // Total run length, then spacing (dims[0]) and four sprite sizes, stored as record
                // fields 0..3 with the track distance in field 5.
                value = data[pos] & 255 | (data[pos + 1] & 255) << 8 | ((data[pos + 2] & 255) << 16 | (data[pos + 3] & 255) << 24);
                pos += 4;
                dims[0] = data[pos] & 255 | (data[pos + 1] & 255) << 8;
                pos += 2;
                dims[1] = data[pos] & 255 | (data[pos + 1] & 255) << 8;
                pos += 2;
                dims[2] = data[pos] & 255 | (data[pos + 1] & 255) << 8;
                pos += 2;
                dims[3] = data[pos] & 255 | (data[pos + 1] & 255) << 8;
                pos += 2;
                dims[4] = data[pos] & 255 | (data[pos + 1] & 255) << 8;
                pos += 2;

                // Emits one record every dims[0] units until less than one spacing is left, then
                // adds the leftover plus one spacing. A run of 100 with spacing 30 gives three
                // records, and sum grows by 240, 240 and 320, which is 100 << 3 in all.
                while(true) {
                    spriteRecords[recordPos + 5] = sum;
                    spriteRecords[recordPos + 0] = dims[1];
                    spriteRecords[recordPos + 1] = dims[2];
                    spriteRecords[recordPos + 2] = dims[3];
                    spriteRecords[recordPos + 3] = dims[4];
                    recordPos += 6;
                    // spriteCursor is not reset here, so the even and odd colors keep alternating
                    // from its previous value.
                    if((spriteCursor & 1) == 0) {
                        spriteRecords[recordPos + 4] = colorEven;
                    } else {
                        spriteRecords[recordPos + 4] = colorOdd;
                    }

                    ++spriteCursor;
                    value -= dims[0];
                    if(value < dims[0]) {
                        sum += (value + dims[0]) << 3;
                        ++index;
                        break;
                    }

                    sum += dims[0] << 3;
                }
            }

            // Seven bytes per entry.
            count = data[pos++] & 255;
            count *= 7;
            spriteData = new byte[count];
            System.arraycopy(data, pos, spriteData, 0, count);
            pos += count;

            // Road obstacles
            count = data[pos++] & 255;
            // Five fields each: three unsigned bytes, a signed byte doubled and an unsigned byte
            // doubled, plus a 32-bit offset shifted left by 11.
            obstacleData = new int[count * 5];
            obstacleOffsets = new int[count];
            obstacleActive = new boolean[count];

            for(index = 0; index < count; ++index) {
                obstacleData[index * 5 + 0] = data[pos++] & 255;
                obstacleData[index * 5 + 1] = data[pos++] & 255;
                obstacleData[index * 5 + 2] = data[pos++] & 255;
                obstacleData[index * 5 + 3] = data[pos++] << 1;
                obstacleData[index * 5 + 4] = (data[pos++] & 255) << 1;
                obstacleOffsets[index] = (data[pos] & 255 | (data[pos + 1] & 255) << 8 | ((data[pos + 2] & 255) << 16 | (data[pos + 3] & 255) << 24)) << 11;
                pos += 4;
            }

            // Cumulative 16-bit deltas followed by one flag byte each; the row table below uses
            // the same format.
            count = data[pos] & 255 | (data[pos + 1] & 255) << 8;
            pos += 2;
            markerPositions = new int[count];
            markerFlags = new byte[count];
            sum = 0;

            for(index = 0; index < count; ++index) {
                sum += data[pos] & 255 | (data[pos + 1] & 255) << 8;
                pos += 2;
                markerPositions[index] = sum;
            }

            System.arraycopy(data, pos, markerFlags, 0, count);
            pos += count;
            extraCount = 0;
            count = data[pos] & 255 | (data[pos + 1] & 255) << 8;
            pos += 2;
            this.rowOffsets = new int[count];
            this.rowFlags = new byte[count];
            sum = 0;

            for(index = 0; index < count; ++index) {
                sum += data[pos] & 255 | (data[pos + 1] & 255) << 8;
                pos += 2;
                this.rowOffsets[index] = sum;
            }

            System.arraycopy(data, pos, this.rowFlags, 0, count);
            pos += count;
            this.activeCount = 0;

            // Four bytes per tile: byte 0 holds the shape in its low 6 bits and the kind in its
            // top 2, byte 1 holds two 4-bit colors, and bytes 2-3 hold a little-endian height.
            // 0xC5 gives shape 5 and kind 3; 0x3A gives colors 10 and 3.
            count = data[pos] & 255 | (data[pos + 1] & 255) << 8;
            pos += 2;
            if(count > 0) {
                tileShape = new byte[count];
                tileColorA = new byte[count];
                tileColorB = new byte[count];
                tileHeights = new short[count];
                tileKind = new byte[count];
                rawBytes = new byte[count * 4];
                System.arraycopy(data, pos, rawBytes, 0, count * 4);
                pos += count * 4;

                for(index = 0; index < count; ++index) {
                    tileShape[index] = (byte)(rawBytes[index * 4 + 0] & 63);
                    tileColorA[index] = (byte)(rawBytes[index * 4 + 1] & 15);
                    tileColorB[index] = (byte)((rawBytes[index * 4 + 1] & 240) >> 4);
                    tileHeights[index] = (short)((rawBytes[index * 4 + 2] & 255) + ((rawBytes[index * 4 + 3] & 255) << 8));
                    tileKind[index] = (byte)((rawBytes[index * 4 + 0] & 192) >> 6);
                }
            }

            stateFlag = data[pos++];
            skyColor = data[pos] & 255 | (data[pos + 1] & 255) << 8 | ((data[pos + 2] & 255) << 16 | (data[pos + 3] & 255) << 24);
            pos += 4;
            groundColor = data[pos] & 255 | (data[pos + 1] & 255) << 8 | ((data[pos + 2] & 255) << 16 | (data[pos + 3] & 255) << 24);
            pos += 4;
            extraColor = data[pos] & 255 | (data[pos + 1] & 255) << 8 | ((data[pos + 2] & 255) << 16 | (data[pos + 3] & 255) << 24);
            pos += 4;
            // Signed byte that buildPalette multiplies by 6 to find its six roadPalette entries.
            paletteIndex = data[pos++];
            stageByte = data[pos++] & 255;
            stageLimit = (data[pos++] & 255) * 100;
            System.arraycopy(data, pos, headerBytes, 0, 5);
            pos += 5;

            for(count = 0; count < 7; ++count) {
                sectorTimes[count] = data[pos] & 255 | (data[pos + 1] & 255) << 8;
                pos += 2;
            }

            sectionFrames = new byte[sectionCount][];

            for(count = 0; count < sectionCount; ++count) {
                sectionFrames[count] = new byte[8];
            }

            sectionTimes = new int[sectionCount * 3];
            // Number of definition rows, read as a signed byte; defTable holds that many rows of
            // sectionCount bytes.
            index = data[pos++];
            defOffsets = new int[index];

            for(count = 0; count < index; ++count) {
                defOffsets[count] = data[pos] & 255 | (data[pos + 1] & 255) << 8 | ((data[pos + 2] & 255) << 16 | (data[pos + 3] & 255) << 24);
                pos += 4;
            }

            defTable = new byte[index * sectionCount];
            System.arraycopy(data, pos, defTable, 0, index * sectionCount);
            pos += index * sectionCount;

            for(count = 0; count < index; ++count) {
                String line = "Def at " + defOffsets[count] + " ";

                for(sum = 0; sum < sectionCount; ++sum) {
                    line = line + defTable[sum + count * sectionCount] + " ";
                }
            }

            // Only the first definition row is consulted: a section with an entry other than -1
            // copies that 8-byte range from paletteData and swaps its byte 0 for the tileIds entry
            // it names; otherwise byte 1 is set to -1.
            for(count = 0; count < sectionCount; ++count) {
                if(defTable[count] != -1) {
                    System.arraycopy(paletteData, (defTable[count] & 0xFF) * 8, sectionFrames[count], 0, 8);
                    sectionFrames[count][0] = tileIds[sectionFrames[count][0]];
                } else {
                    sectionFrames[count][1] = -1;
                }
            }

            loaded = 1;
            rawBytes = null;

            for(count = 0; count < sectionCount; ++count) {
                // Slot 2 gets byte 6 shifted left by 8 and slot 1 its negative; byte 6 = 3 gives
                // 768 and -768, and slot 0 stays 0.
                sectionTimes[count * 3 + 2] = (sectionFrames[count][6] & 255) << 8;
                sectionTimes[count * 3 + 1] = -(sectionFrames[count][6] & 255) << 8;
            }

            data = null;

            try {
                // Close errors are ignored.
                GameCanvas.pakStream.close();
                GameCanvas.pakStream = null;
            } catch(Exception closeError) {
            }

            System.gc();
        } catch(Exception loadError) {
        }

    }

    public void updateRacer(GameActor actor) {
        // Point on the track 50 units behind the camera
        count = (cameraZ >> 8) - 50;

        // Stops at length - 2, so segmentIndex + 1 always stays inside the table; this search does
        // not wrap.
        while(segmentIndex + 2 < segmentDist.length && count > segmentDist[segmentIndex + 1]) {
            ++segmentIndex;
        }

        cameraDistance = count;

        // Advance the list of sprites
        while(spriteRecords[(spriteIndex + 1) * 6 + 5] != 0 && spriteRecords[(spriteIndex + 1) * 6 + 5] <= (actor.worldPos >> 8) + (camDepth << 4)) {
            // Reads the distance of the next record six ints ahead, so the zero-filled tail of
            // spriteRecords acts as the end of the list.
            ++spriteIndex;
        }

        // Compute car altitude
        index = interpolate(segmentDist, segmentZ, segmentIndex, actor.worldPos >> 8) << 8;
        // index is the road height at the actor and sum the road height at cameraDistance, both in
        // 8.8.
        sum = interpolate(segmentDist, segmentZ, segmentIndex, count) << 8;
        // While bit 0x20000 is clear, vertical speed follows the slope of the previous segment at
        // half the actor's speed. If that would take posY more than 2560 (10 units) above the
        // road, the bit is set and 0x40000 cleared; otherwise the actor and camera are snapped to
        // the road.
        if((actor.stateFlags & 0x20000) == 0) {
            if(segmentIndex - 1 >= 0) {
                actor.verticalSpeed = slope(segmentDist, segmentZ, segmentIndex - 1, actor.speed >> 1);
            }

            if(actor.posY + actor.verticalSpeed > index + 2560) {
                actor.stateFlags |= 0x20000;
                actor.stateFlags &= ~0x40000;
            } else {
                actor.posY = index;
                cameraY = sum + (eyeHeight << 8);
            }
        }

        // Gravity for each call, shifted right by 8 after the division: with speed 255 and a mass
        // of 100 it is 5 * 256 * 100 / 100 >> 8 = 5.
        actor.verticalSpeed -= 5 * (1 + actor.speed) * GameActor.mass / 100 >> 8;
        actor.posY += actor.verticalSpeed;
        // The camera follows a rise at three quarters and a fall at 19 * mass / 2000, so a mass of
        // 100 follows at 0.95.
        if(actor.verticalSpeed > 0) {
            cameraY += actor.verticalSpeed * 3 / 4;
        } else {
            cameraY += actor.verticalSpeed * 19 * GameActor.mass / 2000;
        }

        // While bit 0x20000 is set, the actor moves one whole unit per call and the camera is held
        // at or above road plus eye height.
        if((actor.stateFlags & 0x20000) != 0) {
            actor.worldPos += 256;
            if(cameraY < sum + (eyeHeight << 8)) {
                cameraY = sum + (eyeHeight << 8);
            }

            if(actor.speed == 0) {
                actor.posY = index;
            }
        }

        // Within 5120 (20 units) of the road, bit 0x40000 is set. On touching, the actor is
        // snapped and stopped, and 0x4000 is raised if 0x20000 was set before it is cleared.
        if(actor.posY - index < 5120) {
            actor.stateFlags |= 0x40000;
            if(actor.posY <= index) {
                cameraY = sum + (eyeHeight << 8);
                actor.posY = index;
                actor.verticalSpeed = 0;
                if((actor.stateFlags & 0x20000) != 0) {
                    actor.stateFlags |= 0x4000;
                }

                actor.stateFlags &= ~0x20000;
            }
        }

        // No upper bound is checked here, unlike the segment search above.
        while(count > markerDist[markerIndex + 1]) {
            ++markerIndex;
        }

        // Scroll the background with the curve
        if(curvature[markerIndex] > 0) {
            // The scroll moves in proportion to curvature and speed; a single add or subtract of
            // 128 then brings it back into 0..127, so one call's change must stay within 128.
            curveSway += -curvature[markerIndex] * ((240 + GameActor.moveDir) * (actor.speed >> 8)) >> 20;
        } else {
            curveSway += curvature[markerIndex] * ((GameActor.moveDir - 240) * (actor.speed >> 8)) >> 20;
        }

        if(curveSway < 0) {
            curveSway += 128;
        }

        if(curveSway >= 128) {
            curveSway -= 128;
        }

        // Pitch and the actor's facing are reset to 0 on every update.
        pitch = 0;
        actor.facing = pitch;
    }

    public void render(Graphics graphics) {
        // Both projections must run first: drawing reads the scanline arrays and visibleLines they
        // leave behind.
        this.projectRoad();
        this.projectActors();
        count = this.interpolate(segmentDist, segmentZ, segmentIndex, this.lastDistance) >> 8;
        skyline.selectFrame(0);
        graphics.setColor(skyColor);
        // Horizon y; sky fills from y 38 down to it.
        index = 94 - SpriteSet.horizonShift;
        graphics.fillRect(0, 38, 128, index - 38);
        // Two skyline copies 128 pixels apart cover the screen for any scroll in 0..127.
        skyline.draw(0, curveSway % 256, index, 0, 0);
        skyline.draw(0, curveSway % 256 - 128, index, 0, 0);
        GameCanvas.clipRect(0, 38, 128, 77);

        GameActor actor = GameCanvas.actorList;

        // Screen shake
        if(GameCanvas.player.stats[2] != 0 && (GameCanvas.player.stateFlags & 0x100) != 0) {
            // With shake on, x and y each move by -1, 0 or 1, since nextInt() % 2 keeps the sign
            // of the random value.
            sum = GameCanvas.random.nextInt() % 2;
            value = GameCanvas.random.nextInt() % 2;
        } else {
            value = 0;
            sum = 0;
        }

        graphics.setColor(groundColor);
        if(index + 1 < 128 - visibleLines + value - 13) {
            graphics.fillRect(0, index + 1, 128, 128 - index + 1 - 13);
        } else {
            graphics.fillRect(0, 128 - visibleLines + value - 13, 128, visibleLines - value + 13);
        }

        // Sprites are drawn from the farthest loaded record back toward the camera.
        spriteCursor = spriteIndex;
        int step = 1;
        insideTunnel = false;

        // Walks lines from far to near and stops at the first line marked -1. Each drawn rectangle
        // is step lines tall and the loop skips the lines it covers.
        for(count = visibleLines - 1; count >= 0 && scanlineColor[count] >= 0; count -= step) {
            // Every sprite farther than this line is drawn before it, so nearer road covers
            // farther sprites.
            while(spriteCursor >= 0 && spriteRecords[spriteCursor * 6 + 5] > scanlineDepth[count]) {
                this.drawSprite(graphics);
                --spriteCursor;
            }

            // Far rows get thinner rectangles: row 15 gives 2 lines, row 30 gives 3 and row 40
            // gives 5.
            if(scanlineColor[count] <= 21) {
                step = 2;
            } else if(scanlineColor[count] <= 32) {
                step = 3;
            } else {
                step = 5;
            }

            if(scanlineColor[count] >= 0) {
                // Bit 10 of the track distance switches stripes every 1024 units. One stripe
                // paints a fixed full-width band; the other paints ground only while insideTunnel
                // is set.
                if((scanlineDepth[count] >> 10 & 1) == 0) {
                    graphics.setColor(5592405);
                    graphics.fillRect(0, 128 - count - 1 + value - 13, 128, step);
                } else if(insideTunnel) {
                    graphics.setColor(groundColor);
                    graphics.fillRect(0, 128 - count - 1 + value - 13, 128, step);
                }

                if((scanlineDepth[count] >> 10 & 1) == 0) {
                    graphics.setColor(evenColors[scanlineColor[count]]);
                } else {
                    graphics.setColor(oddColors[scanlineColor[count]]);
                }

                graphics.fillRect(scanlineX[count] + sum, 128 - count - 1 + value - 13, lineWidths[scanlineColor[count]], step);
            }
        }

        graphics.setColor(groundColor);
        // Fills the ground from the last drawn line down to the bottom.
        graphics.fillRect(0, 128 - count - 1 + value - 13, 128, count + 1 - value);

        // Follows parentLink from GameCanvas.actorList.
        for(; actor != null; actor = actor.parentLink) {
            actor.updateRelativeTo(GameCanvas.player);
        }

    }

    public void drawSprite(Graphics graphics) {
        // Takes the current line from count and the record from spriteCursor, both set by render's
        // loop.
        if(scanlineColor[count] < 0) {
            return;
        }

        int distance = spriteRecords[spriteCursor * 6 + 5] - (GameCanvas.player.worldPos >> 8);
        // Sizes scale by 384 / distance from the player: a size of 40 at distance 192 becomes 80.
        int outerWidth = spriteRecords[spriteCursor * 6 + 0] * 384 / distance;
        int height = spriteRecords[spriteCursor * 6 + 1] * 384 / distance;
        int innerWidth = spriteRecords[spriteCursor * 6 + 2] * 384 / distance;
        int innerHeight = spriteRecords[spriteCursor * 6 + 3] * 384 / distance;
        int centerX = scanlineX[count] + (lineWidths[scanlineColor[count]] >> 1);
        int baseY = 128 - count - 1 - 13;
        // Once set, render paints full-width ground on lines of the other stripe for the rest of
        // the frame.
        if(height != innerHeight && baseY < camDepth << 3) {
            insideTunnel = true;
        }

        graphics.setColor(spriteRecords[spriteCursor * 6 + 4]);
        // Top bar across the inner width, height - innerHeight tall.
        graphics.fillRect(centerX - innerWidth, baseY - height, innerWidth << 1, height - innerHeight);
        // Other records get two full side posts. The gate gets half-height posts and a
        // ground-colored band below baseY.
        if(spriteRecords[spriteCursor * 6 + 4] != gateColor) {
            graphics.fillRect(centerX - outerWidth, baseY - height, outerWidth - innerWidth, height << 1);
            graphics.fillRect(centerX + innerWidth, baseY - height, outerWidth - innerWidth, height << 1);
        } else {
            graphics.fillRect(centerX - outerWidth, baseY - height, outerWidth - innerWidth, height);
            graphics.fillRect(centerX + innerWidth, baseY - height, outerWidth - innerWidth, height);
            graphics.setColor(groundColor);
            graphics.fillRect(centerX - outerWidth, baseY, outerWidth << 1, height);
        }

    }

    // Scales every channel of a color by the given percentage
    public static int scaleColor(int color, int percent) {
        // Each of the four bytes is scaled with truncation, so 200 at 75% gives 150. For percent
        // up to 100, no channel carries into the next.
        return ((color >> 24 & 255) * percent / 100 << 24) + ((color >> 16 & 255) * percent / 100 << 16) + ((color >> 8 & 255) * percent / 100 << 8) + (color & 255) * percent / 100;
    }

    // Builds the per-depth line widths and stripe/fog color ramps for a palette
    public void buildPalette(int palette) {
        // Even stripes are dimmed to 75%, odd stripes kept at 100% and fog set to 90% before the
        // 64-step ramps are blended.
        int maxWidth = 255;
        int evenFrom = scaleColor(roadPalette[palette * 6 + 0], 75);
        int evenTo = scaleColor(roadPalette[palette * 6 + 1], 75);
        int oddFrom = scaleColor(roadPalette[palette * 6 + 2], 100);
        int oddTo = scaleColor(roadPalette[palette * 6 + 3], 100);
        int fogFrom = scaleColor(roadPalette[palette * 6 + 4], 90);
        int fogTo = scaleColor(roadPalette[palette * 6 + 5], 90);
        lineWidths = new int[64];
        evenColors = new int[64];
        oddColors = new int[64];
        fogColors = new int[64];

        for(int depth = 0; depth < 64; ++depth) {
            // Width falls linearly from 255 at depth 0 to 4 at depth 63. The double reciprocal in
            // 8-bit fixed point rounds it: 255 passes through 256 and comes back as 255.
            int width = (maxWidth << 8) / ((maxWidth << 8) / ((maxWidth * (64 - depth) + 1 * depth) / 64));
            // Widths are stored reversed, so row 63 is the widest: 255 + 255 * 255 * 200 / 65025 =
            // 455, while row 0 stays at 4.
            lineWidths[64 - depth - 1] = width + width * width * 200 / 65025;
            // Colors are indexed by depth directly, so row 0 takes the From color and row 63 is
            // blended 98% of the way to the To color.
            evenColors[depth] = GameCanvas.blendColor(evenFrom, evenTo, depth * 100 / 64);
            oddColors[depth] = GameCanvas.blendColor(oddFrom, oddTo, depth * 100 / 64);
            fogColors[depth] = GameCanvas.blendColor(fogFrom, fogTo, depth * 100 / 64);
        }

    }
}
