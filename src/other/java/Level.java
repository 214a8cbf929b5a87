/*
 * Loads a stage's road, curve, event and slot data from a pak resource, prepares pre-scaled road
 * row images, and each frame projects that road, places racers on it and paints the scene. The
 * constructor runs loadStage and then buildTextures. update advances the segment, curve and event
 * cursors and the camera once per tick. draw then calls buildRoad, which casts one view ray per
 * pair of screen rows against the height profile, and placeRacers, which projects each racer with
 * the same curve accumulation. Most state is static, and the short-named fields are scratch reused
 * by several methods with different meanings, so a value holds only until the next method writes
 * it. drawEvent reads the slice index and shake offsets that draw's paint loop leaves in those
 * fields, so it is called from inside that loop.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Level {

    // Scratch values shared by the road, event and loader code
    public static int rowHighEx;
    public static int rowHighExtX;
    public static int rowLowEx;
    public static int rowLowExtX;
    public static int eventCursor;
    /**
     * Raw bytes of the block being parsed by loadStage; it is dropped once the stage data is read.
     */
    public static byte[] readBuffer;
    /**
     * Read with indices masked by 0x3ff, so the table covers 1024 steps per cycle, and an index
     * 256 lower reads a quarter cycle earlier.
     */
    public static short[] sineTable;
    /**
     * Pixel buffer for buildTextures, Font.width * 4 ints, holding two identical image rows.
     */
    public static int[] rowPixels;
    public static int stageIndex;
    /**
     * Indexed by screen row counted up from the bottom of the road area; buildRoad fills only even
     * indices. A frame of -1 means the row's scale index was 96 or more, past the largest prepared
     * image.
     */
    public static int[] sliceFrames;
    /**
     * Left x of each slice image, centred on the 240-pixel screen and shifted by the curve offset.
     */
    public static int[] sliceScreenX;
    /**
     * Road distance hit by each slice's view ray; draw compares racer and event distances against
     * it to interleave painting.
     */
    public static int[] sliceDistances;
    /**
     * Added to every slice's x after scaling by horizonDepth / denom, so it shifts near rows more
     * than far ones.
     */
    public static int pivotOffset;
    /**
     * Camera distance with 8 fractional bits; methods use cameraPos >> 8.
     */
    public static int cameraPos;
    /**
     * Added to the start of the angle index in buildRoad and placeRacers; update sets it to -20
     * every tick.
     */
    public static int phaseOffset;
    /**
     * Heights are the stage base plus a running sum of signed byte deltas, times 8.
     */
    public static int[] segmentHeights;
    /**
     * Distances are running sums of unsigned byte deltas, times 8, so they never decrease. Indices
     * at or past the end wrap to the start with the last distance added.
     */
    public static int[] segmentDistances;
    /**
     * First segment of the current view; only update moves it, and it stays at least two below the
     * array length.
     */
    public static int segmentCursor;
    /**
     * Number of screen rows the road covers, written by buildRoad when its rays run out of range.
     */
    public static int visibleSlices;
    /**
     * One signed byte per curve, used as the curve's bend per unit of distance; zero is straight.
     */
    public static int[] curveValues;
    public static int[] curveDistances;
    public static int curveCursor;
    /**
     * Seven raw bytes per entry, stored as read.
     */
    public static byte[] obstacleData;
    public static int pendingCount;
    /**
     * Five values per sprite entry; entries 3 and 4 are stored doubled, and entry 3 is read as a
     * signed byte.
     */
    public static int[] spriteParams;
    /**
     * 32-bit values from the stage data shifted left by 11.
     */
    public static int[] spriteScales;
    public static boolean[] spriteFlags;
    public static Font skyline;
    public static int cameraY;
    public static int roadY;
    public static int scrollOffset;
    public static int variant;
    public static int timeScale;
    /**
     * Length of each view ray; buildRoad also stops once a ray is more than scaleFactor << 3
     * (6400) units past the cursor segment.
     */
    public static int scaleFactor = 800;
    /**
     * Numerator of the perspective divide by denom, used for scale indices, screen offsets and
     * racer placement.
     */
    public static int horizonDepth = 264;
    /**
     * Camera height above the ground, added to cameraY as cameraHeight << 8.
     */
    public static int cameraHeight = 110;
    /**
     * Output of intersectSegment; placeRacers and update also use it for the distance of the racer
     * being handled.
     */
    public static int hitDistance;
    public static int recordCount;
    /**
     * Eight bytes per record; slotDefs copies records from here by the index in defFlags.
     */
    public static byte[] slotRecords;
    public static byte[] slotKindMap;
    public static int[] defPositions;
    public static byte[] defFlags;
    public static int stageReady;
    public static int[] markerPositions;
    public static byte[] markerTypes;
    /**
     * Running sums of 16-bit deltas, not scaled by 8 like the segment distances.
     */
    public int[] slotPositions;
    public byte[] slotKinds;
    public int extraCount;
    public static byte[] animFrames;
    public static byte[] animLow;
    public static byte[] animHigh;
    public static short[] animOffsets;
    public static byte[] animModes;
    public static byte skylineIndex;
    public static int skyColor;
    public static int groundColor;
    public static int stageColor;
    public static byte roadTexture;
    public static byte slotCount;
    /**
     * One 8-byte definition per slot; byte 0 is remapped through slotKindMap, and byte 1 is -1
     * when the slot has no definition.
     */
    public static byte[][] slotDefs;
    /**
     * Three ints per slot; loadStage sets entries 1 and 2 to minus and plus (byte 6 << 8) of the
     * slot definition.
     */
    public static int[] slotRanges;
    public static byte[] stageFlags = new byte[5];
    public static int[] stageValues = new int[7];
    public static int defaultColour;
    /**
     * Event records alternate between colourEven and colourOdd by the parity of eventCursor while
     * loading.
     */
    public static int colourEven;
    public static int colourOdd;
    /**
     * Index of the last event inside the look-ahead window; draw starts from it and walks
     * backwards to nearer events.
     */
    public static int lastEvent;
    /**
     * Set by drawEvent when it draws an event with height that is nearer than scaleFactor << 3;
     * draw clears it each frame.
     */
    public static boolean drawFlag;
    /**
     * Six ints per event: outer half width, top, inner half width, bottom, colour and road
     * distance. A distance of 0 after the last record ends the look-ahead scan in update.
     */
    public static int[] eventTable;
    /**
     * Work values of intersectSegment: xi/yi is the ray direction, xj/yj the offset from the
     * segment start, and xk/yk the segment direction.
     */
    public int xi;
    public int yi;
    public int xj;
    public int yj;
    public int xk;
    public int yk;
    /**
     * Cross product in intersectSegment, then reused as the perspective depth of the current row
     * or racer.
     */
    public int denom;
    public int alpha;
    /**
     * Bend amount fed to the sine table; curveAlpha >> 9 is the table index.
     */
    public int curveAlpha;
    /**
     * Sideways offset summed over the curves from the camera up to the current distance; consumers
     * use it >> 4.
     */
    public int curveOffset;
    /**
     * Distance up to which curveOffset has already been summed.
     */
    public int lastCurveLow;
    /** Image buffer for frame textures */
    public Image[][] frameImages;
    /**
     * Frames 0 and 1 of frameImages, used for alternate 512-unit stripes; the road texture needs
     * at least two frames.
     */
    public Image[] evenImages;
    public Image[] oddImages;
    /**
     * Image set chosen for the slice being drawn, and the set being filled while buildTextures
     * runs.
     */
    public Image[] currentImages;
    public int imageCount;
    /**
     * Number of slotDefs entries to clear on the next load.
     */
    public int lastSlotCount = 0;

    /**
     * Intersects the view ray (x1, y1)->(x2, y2) with the road segment (x3, y3)->(x4, y4). The
     * first coordinate is height and the second is distance. On a hit, hitDistance holds the
     * distance coordinate of the crossing point.
     */
    public boolean intersectSegment(int x1, int y1, int x2, int y2,
                            int x3, int y3, int x4, int y4) {
        // Direction of the view ray and offsets to the road segment
        xi = x2 - x1;
        yi = y2 - y1;
        xj = x1 - x3;
        yj = y1 - y3;
        xk = x4 - x3;
        yk = y4 - y3;
        // A zero cross product means the ray and segment are parallel or one has no length, so
        // there is no single crossing.
        denom = yk * xi - xk * yi;
        if (denom == 0) {
            return false;
        }
        // Position along the segment, fixed point 8.8
        alpha = (xi * yj - yi * xj << 8) / denom;
        // The range 0 to 255 keeps the start point and excludes the end, so a ray through a shared
        // end point is caught by the next segment.
        if (alpha >= 0 && alpha < 256) {
            // Position along the view ray
            alpha = (xk * yj - yk * xj << 8) / denom;
            // Both parameters must lie on their lines' shown lengths; a crossing beyond the ray's
            // end misses.
            if (alpha >= 0 && alpha < 256) {
                // For example, with alpha 128 and yi 600 the hit lies 300 units past y1.
                hitDistance = y1 + (alpha * yi >> 8);
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Fills the slice arrays for even rows 0 to 268, near to far. Each row's ray starts at
     * (cameraY >> 8, roadY) with a direction taken from the sine table at angle index i. The
     * segments are walked forward until the ray hits one, the hit distance becomes a depth and a
     * scale index, and the curve offset is summed up to that distance. Rows keep going until a ray
     * lands more than scaleFactor << 3 past the cursor segment; visibleSlices is set only on that
     * exit.
     */
    public void buildRoad() {
        int sliceY = cameraY >> 8;
        int nextSeg_i = segmentCursor;
        int nextCurve_i = curveCursor;
        // The angle index grows by 2 per slice. With phaseOffset -20 it starts at 951, and its
        // masked value wraps at 1024.
        int i = 1024 + phaseOffset - 53;
        curveAlpha = 0;
        curveOffset = 0;
        // Curve offsets are measured from the camera, so summing starts at its distance.
        lastCurveLow = cameraPos >> 8;
        sineTable = GameCanvas.shortTables[2];
        for (int slice = 0; slice < 270; slice += 2) {
            // Near the end of the arrays the segment pair wraps. With 100 segments and a last
            // distance of 8000, index 100 reads height 0 and distance distances[0] + 8000, so
            // distances keep rising across the wrap.
            if (nextSeg_i + 1 >= segmentDistances.length) {
                if (nextSeg_i >= segmentDistances.length) {
                    rowHighEx = segmentHeights[nextSeg_i - segmentHeights.length];
                    rowHighExtX = segmentDistances[segmentDistances.length - 1] + segmentDistances[nextSeg_i - segmentDistances.length];
                } else {
                    rowHighEx = segmentHeights[nextSeg_i];
                    rowHighExtX = segmentDistances[nextSeg_i];
                }
                rowLowEx = segmentHeights[nextSeg_i + 1 - segmentHeights.length];
                rowLowExtX = segmentDistances[segmentDistances.length - 1] + segmentDistances[nextSeg_i + 1 - segmentDistances.length];
            } else {
                rowHighEx = segmentHeights[nextSeg_i];
                rowHighExtX = segmentDistances[nextSeg_i];
                rowLowEx = segmentHeights[nextSeg_i + 1];
                rowLowExtX = segmentDistances[nextSeg_i + 1];
            }
            // Walk along the road until the view ray of this slice hits a segment
            while (!intersectSegment(sliceY, roadY, sliceY + scaleFactor * sineTable[i - 256 & 0x3ff] / 4095, roadY + scaleFactor * sineTable[i & 0x3ff] / 4095, rowHighEx, rowHighExtX, rowLowEx, rowLowExtX)) {
                // Stop when the current segment starts more than 6400 units past the cursor
                // segment; the slices filled so far are the visible road.
                if (rowHighExtX - segmentDistances[segmentCursor] > scaleFactor << 3) {
                    visibleSlices = slice;
                    return;
                }
                // The segment index only grows, so later rows search from the segment the previous
                // row hit.
                nextSeg_i++;
                if (nextSeg_i + 1 >= segmentDistances.length) {
                    if (nextSeg_i >= segmentDistances.length) {
                        rowHighEx = segmentHeights[nextSeg_i - segmentHeights.length];
                        rowHighExtX = segmentDistances[segmentDistances.length - 1] + segmentDistances[nextSeg_i - segmentDistances.length];
                    } else {
                        rowHighEx = segmentHeights[nextSeg_i];
                        rowHighExtX = segmentDistances[nextSeg_i];
                    }
                    rowLowEx = segmentHeights[nextSeg_i + 1 - segmentHeights.length];
                    rowLowExtX = segmentDistances[segmentDistances.length - 1] + segmentDistances[nextSeg_i + 1 - segmentDistances.length];
                    continue;
                }
                rowHighEx = segmentHeights[nextSeg_i];
                rowHighExtX = segmentDistances[nextSeg_i];
                rowLowEx = segmentHeights[nextSeg_i + 1];
                rowLowExtX = segmentDistances[nextSeg_i + 1];
            }
            // The depth is the ray's run from roadY to the hit, rescaled by the ratio of the table
            // entries at i and 53 + i, with 32767 as full scale.
            denom = (hitDistance - roadY) * 32767 / sineTable[Math.abs(53 + i) & 0x3ff];
            denom = denom * sineTable[i & 0x3ff] / 32767;
            // Nearer rows have smaller depths and larger scale indices. With horizonDepth 264, a
            // depth of 528 gives index 48, and a depth of 264 gives 96, which is out of range and
            // yields frame -1.
            rowHighEx = 96 * horizonDepth / denom;
            // From here rowHighExtX holds the current curve's value and rowLowEx the distance
            // where the next curve starts.
            if (nextCurve_i + 1 >= curveDistances.length) {
                if (nextCurve_i >= curveDistances.length) {
                    rowHighExtX = curveValues[nextCurve_i - curveValues.length];
                } else {
                    rowHighExtX = curveValues[nextCurve_i];
                }
                rowLowEx = curveDistances[curveDistances.length - 1] + curveDistances[nextCurve_i + 1 - curveDistances.length];
            } else {
                rowHighExtX = curveValues[nextCurve_i];
                rowLowEx = curveDistances[nextCurve_i + 1];
            }
            // Accumulate the sideways offset of all curves up to the hit distance
            while (hitDistance > rowLowEx) {
                // Each finished curve adds its value times the distance covered since
                // lastCurveLow. A curve value of 0 makes curveAlpha 0, whose sign factor adds
                // nothing to curveOffset.
                curveAlpha = rowHighExtX * (rowLowEx - lastCurveLow);
                // Moving lastCurveLow forward counts each stretch of road once, across this and
                // later slices.
                lastCurveLow = rowLowEx;
                rowHighExtX = 32767 - sineTable[curveAlpha >> 9 & 0x3ff];
                rowLowEx = sineTable[(curveAlpha >> 9) - 256 & 0x3ff];
                curveOffset += 50 * (curveAlpha > 0 ? 1 : curveAlpha < 0 ? -1 : 0) * GameCanvas.sqrt((long) (rowHighExtX * rowHighExtX + rowLowEx * rowLowEx)) / 4095;
                if (++nextCurve_i + 1 >= curveDistances.length) {
                    if (nextCurve_i >= curveDistances.length) {
                        rowHighExtX = curveValues[nextCurve_i - curveValues.length];
                    } else {
                        rowHighExtX = curveValues[nextCurve_i];
                    }
                    rowLowEx = curveDistances[curveDistances.length - 1] + curveDistances[nextCurve_i + 1 - curveDistances.length];
                    continue;
                }
                rowHighExtX = curveValues[nextCurve_i];
                rowLowEx = curveDistances[nextCurve_i + 1];
            }
            // Adds the part of the current curve from its start, or from the previous row's hit,
            // up to this row's hit.
            curveAlpha = rowHighExtX * (hitDistance - lastCurveLow);
            lastCurveLow = hitDistance;
            rowHighExtX = 32767 - sineTable[curveAlpha >> 9 & 0x3ff];
            rowLowEx = sineTable[(curveAlpha >> 9) - 256 & 0x3ff];
            curveOffset += 50 * (curveAlpha > 0 ? 1 : curveAlpha < 0 ? -1 : 0) * GameCanvas.sqrt((long) (rowHighExtX * rowHighExtX + rowLowEx * rowLowEx)) / 4095;
            // Only odd image indices are filled, and those built for steps that are multiples of 4
            // up to 48 are null, so the scan steps down. Index 47 is null, 46 is null, and 45 is
            // used.
            if (rowHighEx < evenImages.length) {
                // Use the nearest prepared scale
                while (evenImages[rowHighEx] == null && rowHighEx > 0) {
                    rowHighEx--;
                }
                sliceFrames[slice] = rowHighEx;
                // Centres the image, shifts it by pivotOffset scaled by depth, and adds the curve
                // offset reduced by 16.
                sliceScreenX[slice] = (240 - evenImages[rowHighEx].getWidth() >> 1) + pivotOffset * horizonDepth / denom + (curveOffset >> 4);
                sliceDistances[slice] = hitDistance;
            } else {
                sliceFrames[slice] = -1;
            }
            i += 2;
        }
    }

    /**
     * Projects each racer in array order. It finds the segment under the racer, sets racer.y from
     * the interpolated height, computes the depth and sums the curve offset to the racer's
     * distance, then sets screenX and tilt. The segment and curve indices, curveOffset and
     * lastCurveLow carry over from one racer to the next and only move forward, so racers are
     * taken nearest first.
     */
    public void placeRacers(Racer[] racers, int count) {
        int nextSeg_i = segmentCursor;
        int nextCurve_i = curveCursor;
        // Unlike buildRoad, i is not advanced, so every racer uses the same two table entries for
        // its depth.
        int i = -1024 + phaseOffset;
        curveOffset = 0;
        lastCurveLow = cameraPos >> 8;
        sineTable = GameCanvas.shortTables[2];
        alpha = 0;
        while (alpha < count) {
            Racer racer = racers[alpha];
            hitDistance = racer.z >> 8;
            if (nextSeg_i + 1 >= segmentDistances.length) {
                rowLowExtX = segmentDistances[segmentDistances.length - 1] + segmentDistances[nextSeg_i + 1 - segmentDistances.length];
            } else {
                rowLowExtX = segmentDistances[nextSeg_i + 1];
            }
            // Advances to the segment whose end lies at or beyond the racer's distance, wrapping
            // like buildRoad.
            while (hitDistance > rowLowExtX) {
                nextSeg_i++;
                if (nextSeg_i + 1 >= segmentDistances.length) {
                    rowLowExtX = segmentDistances[segmentDistances.length - 1] + segmentDistances[nextSeg_i + 1 - segmentDistances.length];
                    continue;
                }
                rowLowExtX = segmentDistances[nextSeg_i + 1];
            }
            // Height in 8-bit fixed point, lowered by 10240 (40 units) and raised by the racer's
            // own height offset.
            rowHighEx = (interpolate(segmentDistances, segmentHeights, nextSeg_i, hitDistance) << 8) - 10240 + (racer.heightOffset << 8);
            racer.y = rowHighEx;
            denom = (hitDistance - roadY) * 32767 / sineTable[Math.abs(53 + i) & 0x3ff];
            denom = denom * sineTable[i & 0x3ff] / 32767;
            // A racer at roadY would give depth 0, and the divisions below would fail.
            if (denom == 0) {
                denom = 1;
            }
            rowHighEx = 96 * horizonDepth / denom;
            if (nextCurve_i + 1 >= curveDistances.length) {
                if (nextCurve_i >= curveDistances.length) {
                    rowHighExtX = curveValues[nextCurve_i - curveValues.length];
                } else {
                    rowHighExtX = curveValues[nextCurve_i];
                }
                rowLowEx = curveDistances[curveDistances.length - 1] + curveDistances[nextCurve_i + 1 - curveDistances.length];
            } else {
                rowHighExtX = curveValues[nextCurve_i];
                rowLowEx = curveDistances[nextCurve_i + 1];
            }
            while (hitDistance > rowLowEx) {
                curveAlpha = rowHighExtX * (rowLowEx - lastCurveLow);
                lastCurveLow = rowLowEx;
                // Split large angles into steps the table can handle
                while (Math.abs(curveAlpha >> 7) > 1024) {
                    // Each chunk is 131072, which is 256 table steps. For example, curveAlpha
                    // 300000 takes two chunks, leaving 37856, whose >> 7 value of 295 ends the
                    // loop.
                    rowLowExtX = curveAlpha - (curveAlpha > 0 ? 1 : curveAlpha < 0 ? -1 : 0) * 131072;
                    curveAlpha = (curveAlpha > 0 ? 1 : curveAlpha < 0 ? -1 : 0) * 131072;
                    rowHighExtX = 32767 - sineTable[curveAlpha >> 9 & 0x3ff];
                    rowLowEx = sineTable[(curveAlpha >> 9) - 256 & 0x3ff];
                    curveOffset += 50 * (curveAlpha > 0 ? 1 : curveAlpha < 0 ? -1 : 0) * GameCanvas.sqrt((long) (rowHighExtX * rowHighExtX + rowLowEx * rowLowEx)) / 4095;
                    curveAlpha = rowLowExtX;
                }
                rowHighExtX = 32767 - sineTable[curveAlpha >> 9 & 0x3ff];
                rowLowEx = sineTable[(curveAlpha >> 9) - 256 & 0x3ff];
                curveOffset += 50 * (curveAlpha > 0 ? 1 : curveAlpha < 0 ? -1 : 0) * GameCanvas.sqrt((long) (rowHighExtX * rowHighExtX + rowLowEx * rowLowEx)) / 4095;
                if (++nextCurve_i + 1 >= curveDistances.length) {
                    if (nextCurve_i >= curveDistances.length) {
                        rowHighExtX = curveValues[nextCurve_i - curveValues.length];
                    } else {
                        rowHighExtX = curveValues[nextCurve_i];
                    }
                    rowLowEx = curveDistances[curveDistances.length - 1] + curveDistances[nextCurve_i + 1 - curveDistances.length];
                    continue;
                }
                rowHighExtX = curveValues[nextCurve_i];
                rowLowEx = curveDistances[nextCurve_i + 1];
            }
            // Flag 0x10000 is cleared only on a straight curve while GameCanvas.activeEvent is -1.
            // rowHighExtX holds the curve value here, because each pass of the loop above reloads
            // it.
            if (rowHighExtX == 0 && GameCanvas.activeEvent == -1) {
                racer.flags &= ~0x10000;
            } else {
                racer.flags |= 0x10000;
            }
            // Same stepping for the stretch from the last curve boundary up to this racer.
            curveAlpha = rowHighExtX * (hitDistance - lastCurveLow);
            lastCurveLow = hitDistance;
            while (Math.abs(curveAlpha >> 7) > 1024) {
                rowLowExtX = curveAlpha - (curveAlpha > 0 ? 1 : curveAlpha < 0 ? -1 : 0) * 131072;
                curveAlpha = (curveAlpha > 0 ? 1 : curveAlpha < 0 ? -1 : 0) * 131072;
                rowHighExtX = 32767 - sineTable[curveAlpha >> 9 & 0x3ff];
                rowLowEx = sineTable[(curveAlpha >> 9) - 256 & 0x3ff];
                curveOffset += 50 * (curveAlpha > 0 ? 1 : curveAlpha < 0 ? -1 : 0) * GameCanvas.sqrt((long) (rowHighExtX * rowHighExtX + rowLowEx * rowLowEx)) / 4095;
                curveAlpha = rowLowExtX;
            }
            rowHighExtX = 32767 - sineTable[curveAlpha >> 9 & 0x3ff];
            rowLowEx = sineTable[(curveAlpha >> 9) - 256 & 0x3ff];
            curveOffset += 50 * (curveAlpha > 0 ? 1 : curveAlpha < 0 ? -1 : 0) * GameCanvas.sqrt((long) (rowHighExtX * rowHighExtX + rowLowEx * rowLowEx)) / 4095;
            // Curve shift, minus the racer's sideways distance from the player scaled by depth.
            racer.screenX = (curveOffset >> 4) - (racer.x - GameCanvas.player.x) * horizonDepth / denom;
            racer.tilt = curveOffset >> 2;
            // alpha doubles as the racer counter and is reset to 0 at the top of the method.
            alpha++;
        }
    }

    /**
     * Paints one frame. It builds the road and places racers, fills the ground band, and draws the
     * skyline twice. It then paints even slices far to near, and before each slice it draws the
     * farther events and racers, so nearer road covers them. Remaining racers follow, and racers
     * in state 4 are drawn again on top.
     */
    public void draw(Graphics graphics, Racer[] racers, int count) {
        buildRoad();
        placeRacers(racers, count);
        // placeRacers leaves lastCurveLow at the last racer's distance, or at the camera distance
        // when count is 0; the height there sets the skyline's vertical place.
        rowHighEx = interpolate(segmentDistances, segmentHeights, segmentCursor, lastCurveLow) >> 8;
        skyline.selectFrame(0);
        // Top of the ground band below the skyline, or 80 + height + Font.height. It is clamped so
        // it never starts below the top of the drawn road.
        rowHighExtX = 135 + rowHighEx - 33 - 23 + 24 + Font.height - 23;
        if (rowHighExtX > 270 - visibleSlices - 23) {
            rowHighExtX = 270 - visibleSlices - 23;
        }
        graphics.setColor(groundColor);
        // Fills the ground from the band top down to row 247, just above the bottom 23 rows.
        graphics.setClip(0, rowHighExtX, 240, 270 - rowHighExtX - 23);
        graphics.fillRect(0, rowHighExtX, 240, 270 - rowHighExtX - 23);
        // Confines the skyline to the space between row 38 and the top of the drawn road.
        graphics.setClip(0, 38, 240, 270 - visibleSlices - 61);
        // Drawn at offsets 240 apart so the two copies tile the screen width. The y is rowHighEx +
        // 169, one row higher while timers[2] is odd.
        skyline.draw(0, scrollOffset % 480, 135 + rowHighEx + 33 - 23 + 24 - (GameCanvas.player.timers[2] & 1), 0, 0);
        skyline.draw(0, scrollOffset % 480 - 240, 135 + rowHighEx + 33 - 23 + 24 - (GameCanvas.player.timers[2] & 1), 0, 0);
        graphics.setClip(0, 0, 240, 270);
        // Road area clip, rows 38 to 246.
        graphics.setClip(0, 38, 240, 209);
        rowHighExtX = count - 1;
        // Shake the road while the player is hit
        if (GameCanvas.player.timers[2] != 0 && (GameCanvas.player.flags & 0x100) != 0) {
            // nextInt() % 2 is -1, 0 or 1, so each shake offset is -2, 0 or 2 pixels.
            rowLowEx = GameCanvas.random.nextInt() % 2 << 1;
            rowLowExtX = GameCanvas.random.nextInt() % 2 << 1;
        } else {
            rowLowExtX = 0;
            rowLowEx = 0;
        }
        graphics.setColor(groundColor);
        // Fills from the top of the road strip down to row 270, so rows between drawn slices show
        // ground.
        graphics.fillRect(0, 270 + rowLowExtX - 23 - visibleSlices, 240, -rowLowExtX + 23 + visibleSlices);
        eventCursor = lastEvent;
        drawFlag = false;
        rowHighExtX = count - 1;
        // Starts at the farthest even slice; the loop stops at the first slice with frame -1.
        rowHighEx = visibleSlices - 2;
        // Paint from far to near, interleaving events and racers
        while (rowHighEx >= 0 && sliceFrames[rowHighEx] >= 0) {
            while (eventCursor >= 0 && eventTable[eventCursor * 6 + 5] > sliceDistances[rowHighEx]) {
                // drawEvent reads rowHighEx, rowLowEx and rowLowExtX as set here for the current
                // slice.
                drawEvent(graphics);
                eventCursor--;
            }
            // Racers are taken from the end of the array, farthest first, while they lie beyond
            // this slice.
            while (rowHighExtX >= 0 && racers[rowHighExtX].z >> 8 > sliceDistances[rowHighEx]) {
                racers[rowHighExtX--].draw(GameCanvas.player);
            }
            // Bit 9 of the distance switches texture sets every 512 units, giving alternating
            // stripes.
            if ((sliceDistances[rowHighEx] >> 9 & 1) == 0) {
                currentImages = evenImages;
            } else {
                currentImages = oddImages;
            }
            // Anchor 20 is Graphics.TOP | Graphics.LEFT. Slice n is drawn at y 246 - n plus the
            // shake.
            graphics.drawImage(currentImages[sliceFrames[rowHighEx]], sliceScreenX[rowHighEx] + rowLowEx, 270 - rowHighEx - 1 + rowLowExtX - 23, 20);
            rowHighEx -= 2;
        }
        graphics.setColor(groundColor);
        // Rows nearer than the last drawn slice, where frames were -1, get the ground colour.
        graphics.fillRect(0, 270 - rowHighEx - 1 + rowLowExtX - 23, 240, rowHighEx + 1 - rowLowExtX);
        // Racers nearer than the last drawn slice are painted after the road.
        while (rowHighExtX >= 0) {
            racers[rowHighExtX--].draw(GameCanvas.player);
        }
        rowHighExtX = count - 1;
        while (rowHighExtX >= 0) {
            if (racers[rowHighExtX].state == 4) {
                // Flag 0x100 is set only for this extra draw and cleared again, so it does not
                // stay on the racer.
                racers[rowHighExtX].flags |= 0x100;
                racers[rowHighExtX].draw(GameCanvas.player);
                racers[rowHighExtX].flags &= ~0x100;
            }
            rowHighExtX--;
        }
    }

    /**
     * Draws the event record at eventCursor over the current slice. Its sizes are scaled by 192 /
     * depth, where depth is the event's distance ahead of the player. For example, a top of 50 at
     * depth 96 becomes 100 pixels.
     */
    public void drawEvent(Graphics graphics) {
        int depth = eventTable[eventCursor * 6 + 5] - (GameCanvas.player.z >> 8);
        int outerHalf = eventTable[eventCursor * 6 + 0] * 192 / depth;
        int top = eventTable[eventCursor * 6 + 1] * 192 / depth;
        int innerHalf = eventTable[eventCursor * 6 + 2] * 192 / depth;
        int bottom = eventTable[eventCursor * 6 + 3] * 192 / depth;
        // Horizontal centre of the current slice image, including the shake offset.
        int centerX = sliceScreenX[rowHighEx] + rowLowEx + (evenImages[sliceFrames[rowHighEx]].getWidth() >> 1);
        // Events with no height, or ones beyond scaleFactor << 3 ahead, do not set drawFlag.
        if (top != bottom && depth < scaleFactor << 3) {
            drawFlag = true;
        }
        graphics.setColor(eventTable[eventCursor * 6 + 4]);
        int baseY = 270 - rowHighEx - 1 + rowLowExtX - 23;
        // The bar between the inner edges spans from top down to bottom, so its height is top -
        // bottom.
        graphics.fillRect(centerX - innerHalf, baseY - top, innerHalf << 1, top - bottom);
        // Other colours draw side posts 2 * top high around baseY. defaultColour draws posts only
        // above baseY and then a ground-coloured band of the same height below it.
        if (eventTable[eventCursor * 6 + 4] != defaultColour) {
            graphics.fillRect(centerX - outerHalf, baseY - top, outerHalf - innerHalf, top << 1);
            graphics.fillRect(centerX + innerHalf, baseY - top, outerHalf - innerHalf, top << 1);
        } else {
            graphics.fillRect(centerX - outerHalf, baseY - top, outerHalf - innerHalf, top);
            graphics.fillRect(centerX + innerHalf, baseY - top, outerHalf - innerHalf, top);
            graphics.setColor(groundColor);
            graphics.fillRect(centerX - outerHalf, baseY, outerHalf << 1, top);
        }
    }

    // Linear interpolation of values at a position; indices past the end wrap around the track
    public int interpolate(int[] distances, int[] values, int index, int position) {
        // Linear in position, so positions outside the segment extrapolate. For example, distances
        // 0 and 800 with values 10 and 20 give 15 at position 400. The caller's index must stay
        // within one wrap of the arrays, and the two distances must differ.
        int startValue;
        int startDistance;
        int endValue;
        int endDistance;
        // At the last index the end point wraps to entry 0, shifted by the last distance, as in
        // buildRoad.
        if (index + 1 >= distances.length) {
            if (index >= distances.length) {
                startValue = values[index - values.length];
                startDistance = distances[distances.length - 1] + distances[index - distances.length];
            } else {
                startValue = values[index];
                startDistance = distances[index];
            }
            endValue = values[index + 1 - values.length];
            endDistance = distances[distances.length - 1] + distances[index + 1 - distances.length];
        } else {
            startValue = values[index];
            startDistance = distances[index];
            endValue = values[index + 1];
            endDistance = distances[index + 1];
        }
        return startValue + (endValue - startValue) * (position - startDistance) / (endDistance - startDistance);
    }

    // Change of the value over the given distance along a segment
    public int slope(int[] distances, int[] values, int index, int distance) {
        // With heights 80 to 160 over 800 units, a distance of 100 gives 10. Wrapping works as in
        // interpolate.
        int startValue;
        int startDistance;
        int endValue;
        int endDistance;
        if (index + 1 >= distances.length) {
            if (index >= distances.length) {
                startValue = values[index - values.length];
                startDistance = distances[distances.length - 1] + distances[index - distances.length];
            } else {
                startValue = values[index];
                startDistance = distances[index];
            }
            endValue = values[index + 1 - values.length];
            endDistance = distances[distances.length - 1] + distances[index + 1 - distances.length];
        } else {
            startValue = values[index];
            startDistance = distances[index];
            endValue = values[index + 1];
            endDistance = distances[index + 1];
        }
        // Equal distances are widened by one so the division below is defined.
        if (endDistance == startDistance) {
            endDistance++;
        }
        return (endValue - startValue) * distance / (endDistance - startDistance);
    }

    // Prepares the scaled and colour-faded road rows for every texture frame
    public void buildTextures(int textureIndex) {
        // For each texture frame it builds 96 image slots. Even steps 0 to 94 fill slot 95 - step,
        // so only odd slots are used, and higher slots are wider and nearer. Each step decodes the
        // frame with a faded palette and scales half a row. It then mirrors the half row into a
        // two-row RGB image.
        Font texture = GameCanvas.sprites[textureIndex];
        int length = texture.frames.length;
        int[] nearColors = texture.palettes[0];
        int[] farColors = texture.palettes[1];
        // Drops the previous images before new ones are built.
        if (frameImages != null) {
            rowHighEx = 0;
            while (rowHighEx < imageCount) {
                frameImages[rowHighEx] = null;
                rowHighEx++;
            }
            frameImages = null;
        }
        imageCount = length;
        frameImages = new Image[length][];
        rowHighEx = 0;
        while (rowHighEx < length) {
            texture.selectFrame(rowHighEx);
            // Four row widths: two rows of up to twice the frame width.
            rowPixels = new int[Font.width * 2 * 2];
            frameImages[rowHighEx] = new Image[96];
            currentImages = frameImages[rowHighEx];
            // The blended palette is refilled at each step and applied to the texture before
            // decoding.
            int[] blended = new int[texture.palettes[0].length];
            rowHighExtX = 0;
            while (rowHighExtX < 96) {
                rowLowEx = Font.width * 2 - 1;
                while (rowLowEx >= 0) {
                    rowPixels[rowLowEx] = 0;
                    rowLowEx--;
                }
                build: {
                    if (rowHighExtX <= 48) {
                        // Steps that are multiples of 4 up to 48 keep a null slot, and buildRoad
                        // steps down past these.
                        if ((rowHighExtX & 3) == 0) {
                            currentImages[96 - rowHighExtX - 1] = null;
                            break build;
                        }
                        // Three fade bands: steps up to 48 run ground to palette 0, up to 76
                        // palette 0 to palette 1, and above that palette 1 to ground. For example,
                        // step 62 gives 100 * 14 / 28 = 50 percent.
                        int percent = 100 * rowHighExtX / 48;
                        if (percent > 100) {
                            percent = 100;
                        }
                        rowLowEx = 0;
                        while (rowLowEx < blended.length) {
                            blended[rowLowEx] = GameCanvas.blendColor(groundColor, nearColors[rowLowEx], percent);
                            rowLowEx++;
                        }
                    } else if (rowHighExtX <= 76) {
                        int percent = 100 * (rowHighExtX - 48) / 28;
                        if (percent > 100) {
                            percent = 100;
                        }
                        rowLowEx = 0;
                        while (rowLowEx < blended.length) {
                            blended[rowLowEx] = GameCanvas.blendColor(nearColors[rowLowEx], farColors[rowLowEx], percent);
                            rowLowEx++;
                        }
                    } else {
                        int percent = 100 * (rowHighExtX - 76) / 19;
                        if (percent > 100) {
                            percent = 100;
                        }
                        rowLowEx = 0;
                        while (rowLowEx < blended.length) {
                            blended[rowLowEx] = GameCanvas.blendColor(farColors[rowLowEx], groundColor, percent);
                            rowLowEx++;
                        }
                    }
                    // The palette must be set before decodeFrame, since decoding writes the
                    // palette colours into Font.pixels, which the mirror loop reads.
                    texture.setPalette(blended, (int[][]) null);
                    texture.decodeFrame(rowHighEx, Font.width * Font.height);
                    // Source step in 8.8 fixed point. The row narrows from the full width at step
                    // 0 to about 3 pixels at step 96. With width 64 at step 2 the divisor is 62,
                    // so the step is 264.
                    rowLowEx = (Font.width << 8) / ((Font.width * (96 - rowHighExtX) + 3 * rowHighExtX) / 96);
                    int offset = 0;
                    int source = Font.width - 1 << 8;
                    // With a step of 264 and width 64 the centre is 61, so the image is 122 pixels
                    // wide.
                    int center = (Font.width << 8) / rowLowEx - 1;
                    // Mirror the scaled half row around the center
                    while (source >= 0) {
                        // The frame's last column lands at the centre, and its column 0 lands at
                        // both edges.
                        rowPixels[center - offset] = Font.pixels[source >> 8];
                        rowPixels[center + offset] = Font.pixels[source >> 8];
                        source -= rowLowEx;
                        offset++;
                    }
                    // Copies the first row into the second, giving a 2-pixel-tall image because
                    // slices are drawn every second row.
                    System.arraycopy(rowPixels, 0, rowPixels, center << 1, center << 1);
                    currentImages[96 - rowHighExtX - 1] = Image.createRGBImage(rowPixels, center * 2, 2, false);
                }
                rowHighExtX += 2;
            }
            rowHighEx++;
        }
        // Only frames 0 and 1 are used for drawing, as the even and odd stripes.
        evenImages = frameImages[0];
        oddImages = frameImages[1];
    }

    /**
     * Reads the stage entry from STAGE.pak field by field in a fixed order, so any change to a
     * read shifts all later fields. Most multi-byte values are little-endian. It then loads the
     * skyline from SKYLINE.pak. Exceptions are swallowed, so a failed load returns normally with
     * the fields read so far set. stageReady is set to 1 only after the STAGE data has been
     * parsed.
     */
    public void loadStage(int stage) {
        stageIndex = stage;
        // The slice arrays are allocated once and kept across stages until release.
        if (sliceFrames == null) {
            sliceFrames = new int[270];
            sliceScreenX = new int[270];
            sliceDistances = new int[270];
        }
        try {
            GameCanvas.openPak("/STAGE.pak", stage);
            // The slot count is read as a signed byte.
            slotCount = (byte) GameCanvas.pakStream.read();
            slotKindMap = new byte[slotCount];
            rowHighEx = 0;
            while (rowHighEx < slotCount) {
                slotKindMap[rowHighEx] = (byte) GameCanvas.pakStream.read();
                rowHighEx++;
            }
            recordCount = GameCanvas.pakStream.read() & 0xff;
            slotRecords = new byte[recordCount * 8];
            GameCanvas.pakStream.read(slotRecords);
            // denom holds the stage's base height while the height deltas are summed.
            denom = GameCanvas.pakStream.read() & 0xff;
            // Road segments: delta-coded distances and heights
            rowHighEx = GameCanvas.pakStream.read() & 0xff | (GameCanvas.pakStream.read() & 0xff) << 8;
            segmentHeights = new int[rowHighEx];
            segmentDistances = new int[rowHighEx];
            readBuffer = new byte[rowHighEx];
            rowLowEx = 0;
            GameCanvas.pakStream.read(readBuffer);
            rowHighExtX = 0;
            while (rowHighExtX < rowHighEx) {
                // Unsigned deltas keep distances rising: deltas 10 and 5 give 80 and 120.
                rowLowEx += readBuffer[rowHighExtX] & 0xff;
                segmentDistances[rowHighExtX] = rowLowEx << 3;
                rowHighExtX++;
            }
            rowLowEx = 0;
            GameCanvas.pakStream.read(readBuffer);
            rowHighExtX = 0;
            while (rowHighExtX < rowHighEx) {
                // Signed deltas: with base 20 and deltas 3 and -1 the heights are 184 and 176,
                // since + binds before <<.
                rowLowEx += readBuffer[rowHighExtX];
                segmentHeights[rowHighExtX] = denom + rowLowEx << 3;
                rowHighExtX++;
            }
            // Curves: delta-coded distances and curve values
            rowHighEx = GameCanvas.pakStream.read() & 0xff | (GameCanvas.pakStream.read() & 0xff) << 8;
            curveDistances = new int[rowHighEx];
            curveValues = new int[rowHighEx];
            readBuffer = new byte[rowHighEx];
            rowLowEx = 0;
            GameCanvas.pakStream.read(readBuffer);
            rowHighExtX = 0;
            while (rowHighExtX < rowHighEx) {
                rowLowEx += readBuffer[rowHighExtX] & 0xff;
                curveDistances[rowHighExtX] = rowLowEx << 3;
                rowHighExtX++;
            }
            // Curve values are plain signed bytes, not running sums.
            GameCanvas.pakStream.read(readBuffer);
            rowHighExtX = 0;
            while (rowHighExtX < rowHighEx) {
                curveValues[rowHighExtX] = readBuffer[rowHighExtX];
                rowHighExtX++;
            }
            int[] blockParams = new int[5];
            int eventIndex = 0;
            defaultColour = GameCanvas.pakStream.read() & 0xff | (GameCanvas.pakStream.read() & 0xff) << 8
                    | ((GameCanvas.pakStream.read() & 0xff) << 16 | (GameCanvas.pakStream.read() & 0xff) << 24);
            colourEven = GameCanvas.pakStream.read() & 0xff | (GameCanvas.pakStream.read() & 0xff) << 8
                    | ((GameCanvas.pakStream.read() & 0xff) << 16 | (GameCanvas.pakStream.read() & 0xff) << 24);
            colourOdd = GameCanvas.pakStream.read() & 0xff | (GameCanvas.pakStream.read() & 0xff) << 8
                    | ((GameCanvas.pakStream.read() & 0xff) << 16 | (GameCanvas.pakStream.read() & 0xff) << 24);
            // Ten ints per stored count, enough for the six-int event records.
            rowHighEx = (GameCanvas.pakStream.read() & 0xff | (GameCanvas.pakStream.read() & 0xff) << 8) * 5 * 2;
            eventTable = new int[rowHighEx];
            // Number of source blocks to read, counting gap entries.
            rowHighEx = GameCanvas.pakStream.read() & 0xff | (GameCanvas.pakStream.read() & 0xff) << 8;
            rowLowEx = 0;
            rowHighExtX = 0;
            // Events: type 0 is a gap, others are repeated blocks
            events: while (rowHighExtX < rowHighEx) {
                rowLowExtX = GameCanvas.pakStream.read();
                if (rowLowExtX == 0) {
                    // Each type-0 entry adds a 32-bit length times 8 to the running position and
                    // uses up one block. Consecutive gaps are read here, and the outer loop ends
                    // if the blocks run out.
                    while (true) {
                        rowHighExtX++;
                        rowLowEx += (GameCanvas.pakStream.read() & 0xff | (GameCanvas.pakStream.read() & 0xff) << 8
                                | ((GameCanvas.pakStream.read() & 0xff) << 16 | (GameCanvas.pakStream.read() & 0xff) << 24)) << 3;
                        if (rowHighExtX < rowHighEx) {
                            rowLowExtX = GameCanvas.pakStream.read();
                            if (rowLowExtX == 0) {
                                continue;
                            }
                        }
                        if (rowHighExtX >= rowHighEx) {
                            break events;
                        }
                        break;
                    }
                }
                // Colours are written one record ahead, into the next slot, so a type-1 block's
                // first record has its colour replaced by defaultColour.
                if (rowLowExtX == 1) {
                    eventTable[eventIndex + 4] = defaultColour;
                }
                rowLowExtX = GameCanvas.pakStream.read() & 0xff | (GameCanvas.pakStream.read() & 0xff) << 8
                        | ((GameCanvas.pakStream.read() & 0xff) << 16 | (GameCanvas.pakStream.read() & 0xff) << 24);
                // blockParams[0] is the spacing; 1 to 4 become record fields 0 to 3.
                blockParams[0] = GameCanvas.pakStream.read() & 0xff | (GameCanvas.pakStream.read() & 0xff) << 8;
                blockParams[1] = GameCanvas.pakStream.read() & 0xff | (GameCanvas.pakStream.read() & 0xff) << 8;
                blockParams[2] = GameCanvas.pakStream.read() & 0xff | (GameCanvas.pakStream.read() & 0xff) << 8;
                blockParams[3] = GameCanvas.pakStream.read() & 0xff | (GameCanvas.pakStream.read() & 0xff) << 8;
                blockParams[4] = GameCanvas.pakStream.read() & 0xff | (GameCanvas.pakStream.read() & 0xff) << 8;
                while (true) {
                    eventTable[eventIndex + 5] = rowLowEx;
                    eventTable[eventIndex + 0] = blockParams[1];
                    eventTable[eventIndex + 1] = blockParams[2];
                    eventTable[eventIndex + 2] = blockParams[3];
                    eventTable[eventIndex + 3] = blockParams[4];
                    eventIndex += 6;
                    if ((eventCursor & 1) == 0) {
                        eventTable[eventIndex + 4] = colourEven;
                    } else {
                        eventTable[eventIndex + 4] = colourOdd;
                    }
                    eventCursor++;
                    // Splits a block of total length rowLowExtX into records blockParams[0] apart,
                    // and the last step and the remainder advance the position. With total 10 and
                    // step 4 there are two records, and the position moves by (4 + 4 + 2) * 8 =
                    // 80. blockParams[0] must be positive; with zero the loop cannot end.
                    rowLowExtX -= blockParams[0];
                    if (rowLowExtX < blockParams[0]) {
                        rowLowEx += (rowLowExtX + blockParams[0]) << 3;
                        rowHighExtX++;
                        break;
                    }
                    rowLowEx += blockParams[0] << 3;
                }
            }
            // Obstacle entries are seven bytes each.
            rowHighEx = GameCanvas.pakStream.read() & 0xff;
            rowHighEx *= 7;
            obstacleData = new byte[rowHighEx];
            GameCanvas.pakStream.read(obstacleData);
            rowHighEx = GameCanvas.pakStream.read() & 0xff;
            spriteParams = new int[rowHighEx * 5];
            spriteScales = new int[rowHighEx];
            spriteFlags = new boolean[rowHighEx];
            rowHighExtX = 0;
            while (rowHighExtX < rowHighEx) {
                spriteParams[rowHighExtX * 5 + 0] = GameCanvas.pakStream.read() & 0xff;
                spriteParams[rowHighExtX * 5 + 1] = GameCanvas.pakStream.read() & 0xff;
                spriteParams[rowHighExtX * 5 + 2] = GameCanvas.pakStream.read() & 0xff;
                spriteParams[rowHighExtX * 5 + 3] = (byte) GameCanvas.pakStream.read() << 1;
                spriteParams[rowHighExtX * 5 + 4] = (GameCanvas.pakStream.read() & 0xff) << 1;
                spriteScales[rowHighExtX] = (GameCanvas.pakStream.read() & 0xff | (GameCanvas.pakStream.read() & 0xff) << 8
                        | ((GameCanvas.pakStream.read() & 0xff) << 16 | (GameCanvas.pakStream.read() & 0xff) << 24)) << 11;
                rowHighExtX++;
            }
            rowHighEx = GameCanvas.pakStream.read() & 0xff | (GameCanvas.pakStream.read() & 0xff) << 8;
            markerPositions = new int[rowHighEx];
            markerTypes = new byte[rowHighEx];
            rowLowEx = 0;
            rowHighExtX = 0;
            // Each position is the previous one plus a 16-bit delta.
            while (rowHighExtX < rowHighEx) {
                rowLowEx += GameCanvas.pakStream.read() & 0xff | (GameCanvas.pakStream.read() & 0xff) << 8;
                markerPositions[rowHighExtX] = rowLowEx;
                rowHighExtX++;
            }
            GameCanvas.pakStream.read(markerTypes);
            rowHighEx = GameCanvas.pakStream.read() & 0xff | (GameCanvas.pakStream.read() & 0xff) << 8;
            slotPositions = new int[rowHighEx];
            slotKinds = new byte[rowHighEx];
            rowLowEx = 0;
            rowHighExtX = 0;
            while (rowHighExtX < rowHighEx) {
                rowLowEx += GameCanvas.pakStream.read() & 0xff | (GameCanvas.pakStream.read() & 0xff) << 8;
                slotPositions[rowHighExtX] = rowLowEx;
                rowHighExtX++;
            }
            GameCanvas.pakStream.read(slotKinds);
            extraCount = 0;
            rowHighEx = GameCanvas.pakStream.read() & 0xff | (GameCanvas.pakStream.read() & 0xff) << 8;
            // With a count of 0 the animation arrays are left as they were.
            if (rowHighEx > 0) {
                animFrames = new byte[rowHighEx];
                animLow = new byte[rowHighEx];
                animHigh = new byte[rowHighEx];
                animOffsets = new short[rowHighEx];
                animModes = new byte[rowHighEx];
                readBuffer = new byte[rowHighEx * 4];
                GameCanvas.pakStream.read(readBuffer);
                rowHighExtX = 0;
                // Unpack 4-byte records
                while (rowHighExtX < rowHighEx) {
                    // Byte 0 holds the frame in its low 6 bits and the mode in its top 2, byte 1
                    // holds two nibbles, and bytes 2 and 3 form a little-endian short.
                    animFrames[rowHighExtX] = (byte) (readBuffer[rowHighExtX * 4 + 0] & 0x3f);
                    animLow[rowHighExtX] = (byte) (readBuffer[rowHighExtX * 4 + 1] & 0xf);
                    animHigh[rowHighExtX] = (byte) ((readBuffer[rowHighExtX * 4 + 1] & 0xf0) >> 4);
                    animOffsets[rowHighExtX] = (short) ((readBuffer[rowHighExtX * 4 + 2] & 0xff) + ((readBuffer[rowHighExtX * 4 + 3] & 0xff) << 8));
                    animModes[rowHighExtX] = (byte) ((readBuffer[rowHighExtX * 4 + 0] & 0xc0) >> 6);
                    rowHighExtX++;
                }
            }
            skylineIndex = (byte) GameCanvas.pakStream.read();
            skyColor = GameCanvas.pakStream.read() & 0xff | (GameCanvas.pakStream.read() & 0xff) << 8
                    | ((GameCanvas.pakStream.read() & 0xff) << 16 | (GameCanvas.pakStream.read() & 0xff) << 24);
            groundColor = GameCanvas.pakStream.read() & 0xff | (GameCanvas.pakStream.read() & 0xff) << 8
                    | ((GameCanvas.pakStream.read() & 0xff) << 16 | (GameCanvas.pakStream.read() & 0xff) << 24);
            stageColor = GameCanvas.pakStream.read() & 0xff | (GameCanvas.pakStream.read() & 0xff) << 8
                    | ((GameCanvas.pakStream.read() & 0xff) << 16 | (GameCanvas.pakStream.read() & 0xff) << 24);
            roadTexture = (byte) GameCanvas.pakStream.read();
            variant = GameCanvas.pakStream.read() & 0xff;
            // The stored byte is scaled by 100.
            timeScale = (GameCanvas.pakStream.read() & 0xff) * 100;
            GameCanvas.pakStream.read(stageFlags);
            rowHighEx = 0;
            while (rowHighEx < 7) {
                stageValues[rowHighEx] = GameCanvas.pakStream.read() & 0xff | (GameCanvas.pakStream.read() & 0xff) << 8;
                rowHighEx++;
            }
            if (GameCanvas.gameMode == 1) {
                // Game mode 1 halves stageValues[5].
                stageValues[5] /= 2;
            }
            // Clears the previous stage's definitions, using the count saved at that load.
            if (slotDefs != null) {
                rowHighEx = 0;
                while (rowHighEx < lastSlotCount) {
                    slotDefs[rowHighEx] = null;
                    rowHighEx++;
                }
                slotDefs = null;
            }
            lastSlotCount = slotCount;
            slotDefs = new byte[slotCount][];
            rowHighEx = 0;
            while (rowHighEx < slotCount) {
                slotDefs[rowHighEx] = new byte[8];
                rowHighEx++;
            }
            slotRanges = new int[slotCount * 3];
            rowHighExtX = GameCanvas.pakStream.read();
            defPositions = new int[rowHighExtX];
            rowHighEx = 0;
            while (rowHighEx < rowHighExtX) {
                defPositions[rowHighEx] = GameCanvas.pakStream.read() & 0xff | (GameCanvas.pakStream.read() & 0xff) << 8
                        | ((GameCanvas.pakStream.read() & 0xff) << 16 | (GameCanvas.pakStream.read() & 0xff) << 24);
                rowHighEx++;
            }
            // One row of slotCount bytes per definition.
            defFlags = new byte[rowHighExtX * slotCount];
            GameCanvas.pakStream.read(defFlags);
            rowHighEx = 0;
            while (rowHighEx < rowHighExtX) {
                String line = new StringBuffer().append("Def at ").append(defPositions[rowHighEx]).append(" ").toString();
                rowLowEx = 0;
                while (rowLowEx < slotCount) {
                    line = new StringBuffer().append(line).append(defFlags[rowLowEx + rowHighEx * slotCount]).append(" ").toString();
                    rowLowEx++;
                }
                rowHighEx++;
            }
            rowHighEx = 0;
            // Only the first row of defFlags sets slotDefs; -1 marks an empty slot, and any other
            // value is an index into slotRecords.
            while (rowHighEx < slotCount) {
                if (defFlags[rowHighEx] != -1) {
                    System.arraycopy(slotRecords, (defFlags[rowHighEx] & 0xff) * 8, slotDefs[rowHighEx], 0, 8);
                    slotDefs[rowHighEx][0] = slotKindMap[slotDefs[rowHighEx][0]];
                } else {
                    slotDefs[rowHighEx][1] = -1;
                }
                rowHighEx++;
            }
            stageReady = 1;
            readBuffer = null;
            rowHighEx = 0;
            while (rowHighEx < slotCount) {
                // A byte 6 of 10 gives a range of -2560 to 2560.
                slotRanges[rowHighEx * 3 + 2] = (slotDefs[rowHighEx][6] & 0xff) << 8;
                slotRanges[rowHighEx * 3 + 1] = -(slotDefs[rowHighEx][6] & 0xff) << 8;
                rowHighEx++;
            }
            // Close errors are ignored and the stream is dropped, so the next openPak starts
            // fresh.
            try {
                GameCanvas.pakStream.close();
                GameCanvas.pakStream = null;
            } catch (Exception ignored) {}
            GameCanvas.openPak("/SKYLINE.pak", skylineIndex);
            skyline = new Font();
            skyline.load(GameCanvas.pakStream);
            try {
                GameCanvas.pakStream.close();
                GameCanvas.pakStream = null;
            } catch (Exception ignored) {}
            // prepare runs after the stream is closed, so load has already read everything it
            // needs.
            skyline.prepare();
            return;
        } catch (Exception ignored) {}
    }

    /**
     * Advances the cursors and moves the given racer and the camera by one tick. The view base
     * roadY sits 50 units behind the camera, and heights are taken at the racer and at roadY.
     * While grounded the racer follows the slope, it leaves the ground when that would lift it
     * above, and gravity pulls it back. Flags are 0x20000 for airborne, 0x40000 for near the
     * ground and 0x4000 for landing. The curve then scrolls the skyline.
     */
    public void update(Racer racer) {
        rowHighEx = (cameraPos >> 8) - 50;
        // Stops two before the end so the segment pair at the cursor never needs wrapping here.
        while (segmentCursor + 2 < segmentDistances.length && rowHighEx > segmentDistances[segmentCursor + 1]) {
            segmentCursor++;
        }
        roadY = rowHighEx;
        // Brings events up to 12800 units (scaleFactor << 4) ahead of the racer into view.
        while (eventTable[(lastEvent + 1) * 6 + 5] != 0 && eventTable[(lastEvent + 1) * 6 + 5] <= (racer.z >> 8) + (scaleFactor << 4)) {
            lastEvent++;
        }
        rowHighExtX = interpolate(segmentDistances, segmentHeights, segmentCursor, racer.z >> 8) << 8;
        rowLowEx = interpolate(segmentDistances, segmentHeights, segmentCursor, rowHighEx) << 8;
        Racer.groundY = rowHighExtX;
        if ((racer.flags & 0x20000) == 0) {
            if (segmentCursor - 1 >= 0) {
                // Takes the rise of the previous segment over half the speed as the vertical
                // speed.
                racer.verticalSpeed = slope(segmentDistances, segmentHeights, segmentCursor - 1, racer.speed >> 1);
            }
            // Leave the ground when the slope throws the racer above it
            if (racer.y + racer.verticalSpeed > rowHighExtX + 1920) {
                // 1920 is 7.5 height units in 8-bit fixed point; going airborne also clears the
                // near-ground flag.
                racer.flags |= 0x20000;
                racer.flags &= ~0x40000;
            } else {
                racer.y = rowHighExtX;
                cameraY = rowLowEx + (cameraHeight << 8);
            }
        }
        // Gravity grows with speed.
        racer.verticalSpeed -= 4 * (1 + racer.speed) * Racer.gravity / 100 >> 8;
        racer.y += racer.verticalSpeed;
        // The camera follows rises at three quarters of the speed, and falls at a rate scaled by
        // gravity.
        if (racer.verticalSpeed > 0) {
            cameraY += racer.verticalSpeed * 3 / 4;
        } else {
            cameraY += racer.verticalSpeed * 19 * Racer.gravity / 2000;
        }
        if ((racer.flags & 0x20000) != 0) {
            // An airborne racer moves 256 (one distance unit) per tick, and the camera never drops
            // below its grounded height.
            racer.z += 256;
            if (cameraY < rowLowEx + (cameraHeight << 8)) {
                cameraY = rowLowEx + (cameraHeight << 8);
            }
        }
        // Within 3840 (15 units) of the ground the racer counts as near the ground.
        if (racer.y - rowHighExtX < 3840) {
            racer.flags |= 0x40000;
            // Landing
            if (racer.y <= rowHighExtX) {
                cameraY = rowLowEx + (cameraHeight << 8);
                racer.y = rowHighExtX;
                racer.verticalSpeed = 0;
                if ((racer.flags & 0x20000) != 0) {
                    // 0x4000 is set only when the racer was airborne before this landing.
                    racer.flags |= 0x4000;
                }
                racer.flags &= ~0x20000;
            }
        }
        while (rowHighEx > curveDistances[curveCursor + 1]) {
            curveCursor++;
        }
        // Scroll the skyline with the current curve
        if (curveValues[curveCursor] > 0) {
            // For steerOffset within 240 either way, both branches move the skyline against the
            // curve, in proportion to the curve value and the speed, reduced by 2^20.
            scrollOffset += -curveValues[curveCursor] * ((240 + Racer.steerOffset) * (racer.speed >> 8)) >> 20;
        } else {
            scrollOffset += curveValues[curveCursor] * ((Racer.steerOffset - 240) * (racer.speed >> 8)) >> 20;
        }
        // Keeps scrollOffset in 0 to 239 when a tick moves it by less than 240.
        if (scrollOffset < 0) {
            scrollOffset += 240;
        }
        if (scrollOffset >= 240) {
            scrollOffset -= 240;
        }
        phaseOffset = -20;
        racer.tilt = phaseOffset;
    }

    /**
     * Drops the stage data and resets the shared cursors and counters, so the next loadStage or
     * new Level starts from zero. The fields are static, so this affects every Level instance.
     */
    public void release() {
        readBuffer = null;
        sineTable = null;
        rowPixels = null;
        frameImages = null;
        animFrames = null;
        animLow = null;
        animHigh = null;
        animOffsets = null;
        animModes = null;
        curveValues = null;
        curveDistances = null;
        eventTable = null;
        segmentDistances = null;
        segmentHeights = null;
        sliceFrames = null;
        sliceScreenX = null;
        sliceDistances = null;
        skyline = null;
        obstacleData = null;
        slotRecords = null;
        slotKindMap = null;
        defPositions = null;
        defFlags = null;
        slotPositions = null;
        slotKinds = null;
        slotDefs = null;
        slotRanges = null;
        spriteParams = null;
        spriteScales = null;
        spriteFlags = null;
        pendingCount = 0;
        pivotOffset = 0;
        cameraPos = 0;
        phaseOffset = 0;
        segmentCursor = 0;
        visibleSlices = 0;
        curveCursor = 0;
        cameraY = 0;
        roadY = 0;
        scrollOffset = 0;
        variant = 0;
        timeScale = 0;
        hitDistance = 0;
        recordCount = 0;
        stageReady = 0;
        extraCount = 0;
        lastEvent = 0;
    }

    /**
     * The stage must load first, because roadTexture and groundColor come from it.
     */
    public Level(int stage) {
        loadStage(stage);
        // roadTexture is the sprite index of the road texture, and buildTextures fades it toward
        // groundColor.
        buildTextures(roadTexture);
    }
}
