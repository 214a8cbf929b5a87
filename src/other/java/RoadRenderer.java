/*
 * Draws a pseudo-3D road that follows a looping track with hills and bends, plus a scrolling
 * skyline, obstacles and riders, all in integer fixed-point math on a 352 by 416 area. loadStage
 * parses one stage entry into static arrays: road heights by distance, curvature by distance,
 * obstacle records and other stage tables. buildSprites then pre-scales each texture row into 96
 * two-pixel-high images. Each frame, updateCamera moves the camera and the player along the height
 * profile. paint then runs projectRoad, which casts one ray per row pair against the profile, and
 * updateRiders, which places riders with the same projection, and draws everything from far to
 * near. Most state is static, and segLeft, segRight, segEnd and segEndX are scratch shared by
 * every method, so one call can overwrite values another left behind.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RoadRenderer {
   /**
    * Tests whether segment (x1,y1)-(x2,y2) crosses segment (x3,y3)-(x4,y4) by solving both line
    * equations over one shared denominator. It returns false for parallel or collinear segments
    * (denom 0) and when either parameter falls outside [0,256), so the end points x2,y2 and x4,y4
    * never count as hits. On a hit, hitX and hitY hold the crossing point. denom and tParam are
    * left changed either way.
    */
   public boolean intersectSegments(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
      edgeDX = x2 - x1;
      edgeDY = y2 - y1;
      edgeA = x1 - x3;
      edgeB = y1 - y3;
      edgeDX2 = x4 - x3;
      edgeDY2 = y4 - y3;
      denom = edgeDY2 * edgeDX - edgeDX2 * edgeDY;
      if (denom == 0) {
         return false;
      }
      // fixed-point parameters along both segments, 256 == 1.0
      tParam = (edgeDX * edgeB - edgeDY * edgeA << 8) / denom;
      if (tParam >= 0 && tParam < 256) {
         // The first value is the position along the second segment. Only after it passes is the
         // position along the first segment computed, and that value locates the hit.
         tParam = (edgeDX2 * edgeB - edgeDY2 * edgeA << 8) / denom;
         if (tParam >= 0 && tParam < 256) {
            // Example: segment 0,0 to 100,0 against 50,-10 to 50,10 gives denom 20*100 = 2000.
            // Both checks give 1000<<8/2000 = 128, so the hit is 0 + (128*100 >> 8) = 50, 0.
            hitX = x1 + (tParam * edgeDX >> 8);
            hitY = y1 + (tParam * edgeDY >> 8);
            return true;
         }
         return false;
      }
      return false;
   }

   /**
    * Fills spriteIndices, spriteX and spriteZ for row pairs 0, 2, ... 414, nearest first. It casts
    * one ray per pair through the vertical profile (trackXs heights against trackYs distances)
    * from the camera at height cameraX>>8 and distance cameraY. angle grows by 2 per pair and
    * indexes the 1024-entry sine table through & 0x3ff. The local cursors track and curve only
    * move forward, so each farther row resumes where the previous row stopped. steer and
    * distanceMark carry the bend accumulated so far from row to row.
    */
   public void projectRoad() {
      int originX = cameraX >> 8;
      int track = trackIndex;
      int curve = curveIndex;
      int angle = 1024 + pitch - 67;
      curveStep = 0;
      steer = 0;
      distanceMark = cameraDistance >> 8;
      sineTable = Game.sineTables[2];

      for (int row = 0; row < 416; row += 2) {
         // Indices at or past the end wrap to the start of the arrays, and the last distance key
         // (the loop length) is added to distances, so the track repeats. Heights get no offset.
         // An index may run at most one lap past the end.
         if (track + 1 >= trackYs.length) {
            if (track >= trackYs.length) {
               segLeft = trackXs[track - trackXs.length];
               segRight = trackYs[trackYs.length - 1] + trackYs[track - trackYs.length];
            } else {
               segLeft = trackXs[track];
               segRight = trackYs[track];
            }
            segEnd = trackXs[track + 1 - trackXs.length];
            segEndX = trackYs[trackYs.length - 1] + trackYs[track + 1 - trackYs.length];
         } else {
            segLeft = trackXs[track];
            segRight = trackYs[track];
            segEnd = trackXs[track + 1];
            segEndX = trackYs[track + 1];
         }

         // walk the track until the view ray for this row hits a segment
         while (!intersectSegments(originX, cameraY, originX + trackScale * sineTable[angle - 256 & 0x3ff] / 4095, cameraY + trackScale * sineTable[angle & 0x3ff] / 4095, segLeft, segRight, segEnd, segEndX)) {
            // When the segment start lies more than trackScale<<3 (6400 at the default 800) beyond
            // the camera's segment, this row and every farther one have no road. visibleRows
            // records the first empty row, and paint draws only rows below it.
            if (segRight - trackYs[trackIndex] > trackScale << 3) {
               visibleRows = row;
               return;
            }
            // No crossing with this segment, so the ray is tested against the next one. The loop
            // ends only on a hit or through the early return above.
            track++;
            if (track + 1 >= trackYs.length) {
               if (track >= trackYs.length) {
                  segLeft = trackXs[track - trackXs.length];
                  segRight = trackYs[trackYs.length - 1] + trackYs[track - trackYs.length];
               } else {
                  segLeft = trackXs[track];
                  segRight = trackYs[track];
               }
               segEnd = trackXs[track + 1 - trackXs.length];
               segEndX = trackYs[trackYs.length - 1] + trackYs[track + 1 - trackYs.length];
            } else {
               segLeft = trackXs[track];
               segRight = trackYs[track];
               segEnd = trackXs[track + 1];
               segEndX = trackYs[track + 1];
            }
         }

         // This is the perspective depth of the hit. segLeft becomes the scale index 96 *
         // projectionDistance / depth; for example, depth 264 with projectionDistance 264 gives 96.
         denom = (hitY - cameraY) * 32767 / sineTable[Math.abs(67 + angle) & 0x3ff];
         // The 32767 factors cancel. Scaling up before each division and down after it keeps
         // integer precision.
         denom = denom * sineTable[angle & 0x3ff] / 32767;
         segLeft = 96 * projectionDistance / denom;

         // segRight becomes the curvature of the bend section under curve, and segEnd the distance
         // where that section ends, with the same wrapping as the track.
         if (curve + 1 >= curveBounds.length) {
            if (curve >= curveBounds.length) {
               segRight = curveValues[curve - curveValues.length];
            } else {
               segRight = curveValues[curve];
            }
            segEnd = curveBounds[curveBounds.length - 1] + curveBounds[curve + 1 - curveBounds.length];
         } else {
            segRight = curveValues[curve];
            segEnd = curveBounds[curve + 1];
         }

         // Each bend section crossed between distanceMark and the hit adds its share to steer.
         // curveStep is curvature times the distance covered, and its >>9 indexes the sine table.
         // Game.distance of the two table values, times 50/4095, is then added with the sign of
         // curveStep. distanceMark moves to the section end, so no distance is counted twice
         // across rows.
         while (hitY > segEnd) {
            curveStep = segRight * (segEnd - distanceMark);
            distanceMark = segEnd;
            segRight = 32767 - sineTable[curveStep >> 9 & 0x3ff];
            segEnd = sineTable[(curveStep >> 9) - 256 & 0x3ff];
            steer += 50 * (curveStep > 0 ? 1 : curveStep < 0 ? -1 : 0) * Game.distance(segRight * segRight + segEnd * segEnd) / 4095;
            if (++curve + 1 >= curveBounds.length) {
               if (curve >= curveBounds.length) {
                  segRight = curveValues[curve - curveValues.length];
               } else {
                  segRight = curveValues[curve];
               }
               segEnd = curveBounds[curveBounds.length - 1] + curveBounds[curve + 1 - curveBounds.length];
               continue;
            }
            segRight = curveValues[curve];
            segEnd = curveBounds[curve + 1];
         }

         // The rest of the current section, up to the hit, is added the same way. segRight and
         // segEnd are left holding table values and are reloaded from the curve arrays on the next
         // row.
         curveStep = segRight * (hitY - distanceMark);
         distanceMark = hitY;
         segRight = 32767 - sineTable[curveStep >> 9 & 0x3ff];
         segEnd = sineTable[(curveStep >> 9) - 256 & 0x3ff];
         steer += 50 * (curveStep > 0 ? 1 : curveStep < 0 ? -1 : 0) * Game.distance(segRight * segRight + segEnd * segEnd) / 4095;
         // Scale slots of 96 or more store -1, which paint treats as the end of the drawable rows.
         // buildSprites fills only slots 93, 89, 85 down to 1, so the index is walked down to the
         // nearest built slot; for example, 91 becomes 89.
         if (segLeft < roadSprites.length) {
            while (roadSprites[segLeft] == null && segLeft > 0) {
               segLeft--;
            }
            spriteIndices[row] = segLeft;
            // The image is centered in the 352-wide area by its width, then shifted by
            // lateralOffset projected with projectionDistance over depth and by the accumulated
            // bend steer>>4.
            spriteX[row] = (352 - roadSprites[segLeft].getWidth() >> 1) + lateralOffset * 2 * projectionDistance / denom + (steer >> 4);
            spriteZ[row] = hitY;
         } else {
            spriteIndices[row] = -1;
         }
         angle += 2;
      }
   }

   /**
    * Projects count riders with the same geometry as projectRoad, but from each rider's known
    * distance (worldX>>8) instead of a cast ray. The track and curve cursors, steer and
    * distanceMark carry over from one rider to the next and only move forward, so riders must come
    * in order of nondecreasing worldX. paint relies on the same order when it draws them from last
    * to first. Each rider gets posX (road height under it, 8.8 fixed point), distY and tilt.
    */
   public void updateRiders(Sprite[] riders, int count) {
      int track = trackIndex;
      int curve = curveIndex;
      // -1024 is one full turn of the 1024-entry table after the 0x3ff mask, so this angle reads
      // the same entries as pitch alone.
      int angle = -1024 + pitch;
      steer = 0;
      distanceMark = cameraDistance >> 8;
      sineTable = Game.sineTables[2];
      // tParam is borrowed as the rider counter. intersectSegments is not called here, so nothing
      // else writes it during the loop.
      tParam = 0;

      while (tParam < count) {
         Sprite rider = riders[tParam];
         hitY = rider.worldX >> 8;
         if (track + 1 >= trackYs.length) {
            segEndX = trackYs[trackYs.length - 1] + trackYs[track + 1 - trackYs.length];
         } else {
            segEndX = trackYs[track + 1];
         }
         // Advances the track cursor until the rider's distance lies inside the segment. segEndX
         // holds that segment's end distance.
         while (hitY > segEndX) {
            track++;
            if (track + 1 >= trackYs.length) {
               segEndX = trackYs[trackYs.length - 1] + trackYs[track + 1 - trackYs.length];
               continue;
            }
            segEndX = trackYs[track + 1];
         }

         // segLeft first holds the rider's road height in 8.8 fixed point for posX, then is reused
         // below for the scale slot.
         segLeft = (interpolate(trackYs, trackXs, track, hitY) << 8) - 10240 + (rider.drawYOffset << 8);
         rider.posX = segLeft;
         denom = (hitY - cameraY) * 32767 / sineTable[Math.abs(67 + angle) & 0x3ff];
         denom = denom * sineTable[angle & 0x3ff] / 32767;
         // A rider at the camera's own depth would make denom 0. It is forced to 1 so the
         // divisions below cannot throw.
         if (denom == 0) {
            denom = 1;
         }
         segLeft = 96 * projectionDistance / denom;

         if (curve + 1 >= curveBounds.length) {
            if (curve >= curveBounds.length) {
               segRight = curveValues[curve - curveValues.length];
            } else {
               segRight = curveValues[curve];
            }
            segEnd = curveBounds[curveBounds.length - 1] + curveBounds[curve + 1 - curveBounds.length];
         } else {
            segRight = curveValues[curve];
            segEnd = curveBounds[curve + 1];
         }

         while (hitY > segEnd) {
            curveStep = segRight * (segEnd - distanceMark);
            distanceMark = segEnd;
            // large bends are accumulated in bounded steps
            while (Math.abs(curveStep >> 7) > 1024) {
               // Each pass takes a step of 131072 with curveStep's sign, which is 256 table
               // entries after >>9, a quarter of the table, and keeps the remainder in segEndX.
               // For example, 300000 splits into 131072, 131072 and a final 37856, because
               // 37856>>7 = 295 is no longer above 1024.
               segEndX = curveStep - (curveStep > 0 ? 1 : curveStep < 0 ? -1 : 0) * 131072;
               curveStep = (curveStep > 0 ? 1 : curveStep < 0 ? -1 : 0) * 131072;
               segRight = 32767 - sineTable[curveStep >> 9 & 0x3ff];
               segEnd = sineTable[(curveStep >> 9) - 256 & 0x3ff];
               steer += 50 * (curveStep > 0 ? 1 : curveStep < 0 ? -1 : 0) * Game.distance(segRight * segRight + segEnd * segEnd) / 4095;
               curveStep = segEndX;
            }
            segRight = 32767 - sineTable[curveStep >> 9 & 0x3ff];
            segEnd = sineTable[(curveStep >> 9) - 256 & 0x3ff];
            steer += 50 * (curveStep > 0 ? 1 : curveStep < 0 ? -1 : 0) * Game.distance(segRight * segRight + segEnd * segEnd) / 4095;
            if (++curve + 1 >= curveBounds.length) {
               if (curve >= curveBounds.length) {
                  segRight = curveValues[curve - curveValues.length];
               } else {
                  segRight = curveValues[curve];
               }
               segEnd = curveBounds[curveBounds.length - 1] + curveBounds[curve + 1 - curveBounds.length];
               continue;
            }
            segRight = curveValues[curve];
            segEnd = curveBounds[curve + 1];
         }

         // Flag 0x10000 is cleared only when the rider is on a straight section (curvature 0) and
         // Game.focusIndex is -1. Any bend, or a set focus, turns it on.
         if (segRight == 0 && Game.focusIndex == -1) {
            rider.stateFlags &= ~0x10000;
         } else {
            rider.stateFlags |= 0x10000;
         }

         // segEndX is overwritten as the remainder here. It is recomputed from trackYs at the top
         // of the next rider, so the track cursor is unaffected.
         curveStep = segRight * (hitY - distanceMark);
         distanceMark = hitY;
         while (Math.abs(curveStep >> 7) > 1024) {
            segEndX = curveStep - (curveStep > 0 ? 1 : curveStep < 0 ? -1 : 0) * 131072;
            curveStep = (curveStep > 0 ? 1 : curveStep < 0 ? -1 : 0) * 131072;
            segRight = 32767 - sineTable[curveStep >> 9 & 0x3ff];
            segEnd = sineTable[(curveStep >> 9) - 256 & 0x3ff];
            steer += 50 * (curveStep > 0 ? 1 : curveStep < 0 ? -1 : 0) * Game.distance(segRight * segRight + segEnd * segEnd) / 4095;
            curveStep = segEndX;
         }
         segRight = 32767 - sineTable[curveStep >> 9 & 0x3ff];
         segEnd = sineTable[(curveStep >> 9) - 256 & 0x3ff];
         steer += 50 * (curveStep > 0 ? 1 : curveStep < 0 ? -1 : 0) * Game.distance(segRight * segRight + segEnd * segEnd) / 4095;
         // distY combines the bend shift steer>>4 with the rider's posY offset from the player,
         // projected by projectionDistance over depth. tilt takes a finer share of the same steer.
         rider.distY = (steer >> 4) - (rider.posY - Game.player.posY) * 2 * projectionDistance / denom;
         rider.tilt = steer >> 2;
         tParam++;
      }
   }

   /**
    * The call order matters. projectRoad fills the row arrays and visibleRows. updateRiders
    * positions riders and leaves distanceMark at the last rider's distance, or cameraDistance>>8
    * when count is 0. Drawing then fills the ground, draws the wrapped skyline, and draws road
    * rows far to near, inserting the obstacles and riders that lie beyond each row; the remaining
    * near riders come last.
    */
   public void paint(Graphics graphics, Sprite[] riders, int count) {
      projectRoad();
      updateRiders(riders, count);
      // The road height at distanceMark, in whole units, offsets the horizon from row 208. It is
      // clamped so it never sits below the farthest drawn road row at 416 - visibleRows - 34.
      segLeft = interpolate(trackYs, trackXs, trackIndex, distanceMark) >> 8;
      segRight = 208 + segLeft - 20 - 34;
      if (segRight > 416 - visibleRows - 34) {
         segRight = 416 - visibleRows - 34;
      }

      graphics.setColor(roadColor);
      Game.fillBand(graphics, 0, segRight, 352, 416 - segRight - 34);
      graphics.fillRect(0, segRight, 352, 416 - segRight - 34);
      Game.fillBand(graphics, 0, 56, 352, 416 - visibleRows - 90);
      // The skyline is drawn in two pieces so it wraps. With scroll 100, source columns 0 to 251
      // land at x 100 to 351 and columns 252 to 351 land at x 0 to 99. Anchor 20 is Graphics.TOP |
      // Graphics.LEFT.
      int scroll = scrollOffset % 704;
      // Bit 0 of player.stats[2] moves the skyline up by one pixel.
      int skyY = 208 + segLeft - 20 - (Game.player.stats[2] & 1) - 78;
      graphics.drawRegion(skylineImage, 0, 0, 352 - scroll, skylineImage.getHeight(), 0, scroll, skyY, 20);
      graphics.drawRegion(skylineImage, 352 - scroll, 0, scroll, skylineImage.getHeight(), 0, 0, skyY, 20);
      Game.fillBand(graphics, 0, 56, 352, 326);
      segRight = count - 1;
      // screen shake offsets
      if (Game.player.stats[2] != 0 && (Game.player.stateFlags & 0x100) != 0) {
         // Random.nextInt() % 2 is -1, 0 or 1, so each offset is -2, 0 or 2 pixels. segEnd shifts
         // x, segEndX shifts y, and drawObstacle reads both.
         segEnd = Game.random.nextInt() % 2 << 1;
         segEndX = Game.random.nextInt() % 2 << 1;
      } else {
         segEndX = 0;
         segEnd = 0;
      }

      // obstacleCursor starts at obstacleHead, the farthest record updateCamera admitted, and
      // walks toward nearer records.
      obstacleCursor = obstacleHead;
      insideTunnel = false;
      segRight = count - 1;
      // segLeft starts at the farthest projected row pair. The loop stops at row 0 or at the first
      // row whose slot is -1.
      segLeft = visibleRows - 2;
      // draw back to front, interleaving obstacles and riders with road rows
      while (segLeft >= 0 && spriteIndices[segLeft] >= 0) {
         // Obstacles and riders beyond this row's distance are drawn before the row, so nearer
         // road covers them. drawObstacle reads segLeft, segEnd and segEndX directly, so it must
         // be called here while they hold the current row and shake offsets.
         while (obstacleCursor >= 0 && obstacles[obstacleCursor * 6 + 5] > spriteZ[segLeft]) {
            drawObstacle(graphics);
            obstacleCursor--;
         }

         while (segRight >= 0 && riders[segRight].worldX >> 8 > spriteZ[segLeft]) {
            riders[segRight--].drawRelativeTo(Game.player);
         }

         // Bit 9 of the row's distance switches between the two sprite sets every 512 distance
         // units.
         if ((spriteZ[segLeft] >> 9 & 1) == 0) {
            activeSprites = roadSprites;
         } else {
            activeSprites = altRoadSprites;
         }

         // Each row pair is drawn as two image lines.
         for (int line = 0; line < 2; line++) {
            graphics.drawImage(activeSprites[spriteIndices[segLeft]], spriteX[segLeft] + segEnd, 416 - 2 * (segLeft - line) - 1 + segEndX - 34 + 4, 20);
         }
         segLeft -= 2;
      }

      graphics.setColor(roadColor);
      // Everything below the last drawn row is filled with the road color, shifted by the vertical
      // shake.
      graphics.fillRect(0, 416 - 2 * segLeft - 1 + segEndX - 34 + 4, 352, 2 * segLeft + 1 - segEndX - 4);

      // Riders nearer than every drawn row are drawn last, on top.
      while (segRight >= 0) {
         riders[segRight--].drawRelativeTo(Game.player);
      }

      // Type 4 riders are drawn a second time with flag 0x100 set for that call only. The flag is
      // cleared straight after, so their state is unchanged.
      segRight = count - 1;
      while (segRight >= 0) {
         if (riders[segRight].type == 4) {
            riders[segRight].stateFlags |= 0x100;
            riders[segRight].drawRelativeTo(Game.player);
            riders[segRight].stateFlags &= ~0x100;
         }
         segRight--;
      }
   }

   /**
    * Draws the record at obstacleCursor as rectangles anchored to paint's current road row. Sizes
    * are scaled by 192 over the depth ahead of the player and then doubled. For example, an outer
    * width of 50 at depth 400 gives 50*192/400 = 24, doubled to 48, so the frame spans 48 pixels
    * each side of centerX.
    */
   public void drawObstacle(Graphics graphics) {
      int depth = obstacles[obstacleCursor * 6 + 5] - (Game.player.worldX >> 8);
      int outerWidth = obstacles[obstacleCursor * 6 + 0] * 192 / depth;
      int outerHeight = obstacles[obstacleCursor * 6 + 1] * 192 / depth;
      int innerWidth = obstacles[obstacleCursor * 6 + 2] * 192 / depth;
      int innerHeight = obstacles[obstacleCursor * 6 + 3] * 192 / depth;
      // centerX is the middle of this row's road image, including the horizontal shake.
      int centerX = spriteX[segLeft] + segEnd + (roadSprites[spriteIndices[segLeft]].getWidth() >> 1);
      outerWidth <<= 1;
      outerHeight <<= 1;
      innerWidth <<= 1;
      innerHeight <<= 1;
      // insideTunnel is set only by obstacles whose outer and inner heights differ and that lie
      // within trackScale<<3 of the player. paint clears it each frame.
      if (outerHeight != innerHeight && depth < trackScale << 3) {
         insideTunnel = true;
      }

      graphics.setColor(obstacles[obstacleCursor * 6 + 4]);
      int baseY = 416 - 2 * segLeft - 1 + segEndX - 34 + 4;
      // The top bar spans the inner width between the outer and inner heights. The two side
      // columns fill the gaps between the inner and outer widths.
      graphics.fillRect(centerX - innerWidth, baseY - outerHeight, innerWidth << 1, outerHeight - innerHeight);
      // A record whose color equals colorMarker gets side columns only outerHeight tall, and the
      // area below baseY is painted with the road color.
      if (obstacles[obstacleCursor * 6 + 4] != colorMarker) {
         graphics.fillRect(centerX - outerWidth, baseY - outerHeight, outerWidth - innerWidth, outerHeight << 1);
         graphics.fillRect(centerX + innerWidth, baseY - outerHeight, outerWidth - innerWidth, outerHeight << 1);
      } else {
         graphics.fillRect(centerX - outerWidth, baseY - outerHeight, outerWidth - innerWidth, outerHeight);
         graphics.fillRect(centerX + innerWidth, baseY - outerHeight, outerWidth - innerWidth, outerHeight);
         graphics.setColor(roadColor);
         graphics.fillRect(centerX - outerWidth, baseY, outerWidth << 1, outerHeight);
      }
   }

   /**
    * Linearly interpolates values between keys[index] and keys[index + 1]. With keys {0, 80, 160}
    * and values {10, 30, 20}, index 0 at position 40 gives 10 + 20*40/80 = 20. Index 3 at position
    * 200 uses keys 160 and 240 with values 10 and 30, which also gives 20. Consecutive keys must
    * differ, because their difference is the divisor. Positions outside the segment extrapolate.
    */
   public int interpolate(int[] keys, int[] values, int index, int position) {
      int startValue;
      int startKey;
      int endValue;
      int endKey;
      // indices past the end wrap around with the track length added
      if (index + 1 >= keys.length) {
         if (index >= keys.length) {
            startValue = values[index - values.length];
            startKey = keys[keys.length - 1] + keys[index - keys.length];
         } else {
            startValue = values[index];
            startKey = keys[index];
         }
         endValue = values[index + 1 - values.length];
         endKey = keys[keys.length - 1] + keys[index + 1 - keys.length];
      } else {
         startValue = values[index];
         startKey = keys[index];
         endValue = values[index + 1];
         endKey = keys[index + 1];
      }

      return startValue + (endValue - startValue) * (position - startKey) / (endKey - startKey);
   }

   /**
    * Uses the same segment lookup as interpolate, but returns the value change over amount key
    * units. A change of 20 over keys 0 to 80, with amount 40, gives 20*40/80 = 10. Equal keys are
    * widened by one to avoid a zero divisor.
    */
   public int slope(int[] keys, int[] values, int index, int amount) {
      int startValue;
      int startKey;
      int endValue;
      int endKey;
      if (index + 1 >= keys.length) {
         if (index >= keys.length) {
            startValue = values[index - values.length];
            startKey = keys[keys.length - 1] + keys[index - keys.length];
         } else {
            startValue = values[index];
            startKey = keys[index];
         }
         endValue = values[index + 1 - values.length];
         endKey = keys[keys.length - 1] + keys[index + 1 - keys.length];
      } else {
         startValue = values[index];
         startKey = keys[index];
         endValue = values[index + 1];
         endKey = keys[index + 1];
      }

      if (endKey == startKey) {
         ++endKey;
      }

      return (endValue - startValue) * amount / (endKey - startKey);
   }

   /**
    * For each plane row of the level, builds 96 scale slots of two-pixel-high road images from
    * that texture row, with colors faded by scale. Any earlier set is dropped first. Rows 0 and 1
    * become roadSprites and altRoadSprites, so the level needs at least two rows.
    */
   public void buildSprites(int levelIndex) {
      Level level = Game.levels[levelIndex];
      int rows = level.planeData.length;
      int[] nearPalette = level.palettes[0];
      int[] farPalette = level.palettes[1];
      if (sprites2D != null) {
         segLeft = 0;
         while (segLeft < spriteRows) {
            sprites2D[segLeft] = null;
            segLeft++;
         }
         sprites2D = null;
      }

      spriteRows = rows;
      sprites2D = new Image[rows][];
      segLeft = 0;
      while (segLeft < rows) {
         level.select(segLeft);
         rowPixels = new int[Level.tileWidth * 2 * 2 * 2];
         sprites2D[segLeft] = new Image[96];
         activeSprites = sprites2D[segLeft];
         int[] colors = new int[level.palettes[0].length];
         segRight = 0;
         // segRight steps 0, 2, ... 94 and fills slot 96 - segRight - 1, so near slots come from
         // small segRight. A segRight that is a multiple of 4 leaves its slot null.
         while (segRight < 96) {
            segEnd = Level.tileWidth * 2 * 2 / 2 - 1;
            while (segEnd >= 0) {
               rowPixels[segEnd] = 0;
               segEnd--;
            }
            build: {
               // fade from road color to near palette, then to far palette, then back
               if (segRight <= 48) {
                  if ((segRight & 3) == 0) {
                     activeSprites[96 - segRight - 1] = null;
                     break build;
                  }
                  // percent is 0 at segRight 0 and 100 at 48, so segRight 24 blends halfway. The
                  // next two ranges cover 48 to 76 and 76 onward the same way.
                  int percent = 100 * segRight / 48;
                  if (percent > 100) {
                     percent = 100;
                  }
                  segEnd = 0;
                  while (segEnd < colors.length) {
                     colors[segEnd] = Game.blendColor(roadColor, nearPalette[segEnd], percent);
                     segEnd++;
                  }
               } else if (segRight <= 76) {
                  int percent = 100 * (segRight - 48) / 28;
                  if (percent > 100) {
                     percent = 100;
                  }
                  segEnd = 0;
                  while (segEnd < colors.length) {
                     colors[segEnd] = Game.blendColor(nearPalette[segEnd], farPalette[segEnd], percent);
                     segEnd++;
                  }
               } else {
                  int percent = 100 * (segRight - 76) / 19;
                  if (percent > 100) {
                     percent = 100;
                  }
                  segEnd = 0;
                  while (segEnd < colors.length) {
                     colors[segEnd] = Game.blendColor(farPalette[segEnd], roadColor, percent);
                     segEnd++;
                  }
               }
               level.setColors(colors, (int[][]) null);
               level.setTile(segLeft, Level.tileWidth * Level.tileHeight);
               // segEnd is the 8.8 fixed-point step through source texels, chosen so the output
               // shrinks linearly with segRight. With tileWidth 64 and segRight 48, the divisor is
               // (64*48 + 48)/96 = 32, the step is 16384/32 = 512 (two texels per output), and
               // half = 16384/512 - 1 = 31.
               segEnd = (Level.tileWidth << 8) / ((Level.tileWidth * (96 - segRight) + 1 * segRight) / 96);
               int offset = 0;
               int source = Level.tileWidth - 1 << 8;
               int half = (Level.tileWidth << 8) / segEnd - 1;
               // Texels are read from the last one down and written outward from the center in
               // both directions, each two pixels wide, so the image mirrors about its middle. The
               // >= 0 check stops both sides at the left edge. The example above gives a width of
               // half*4 = 124.
               while (source >= 0) {
                  for (int pixel = 0; pixel < 2; pixel++) {
                     if ((half - offset) * 2 - pixel >= 0) {
                        rowPixels[(half - offset) * 2 - pixel] = Level.palette[source >> 8];
                        rowPixels[(half + offset) * 2 + pixel] = Level.palette[source >> 8];
                     }
                  }
                  source -= segEnd;
                  offset++;
               }
               // The finished line is copied into the second row, making an opaque image two
               // pixels high.
               System.arraycopy(rowPixels, 0, rowPixels, half * 2 << 1, half * 2 << 1);
               activeSprites[96 - segRight - 1] = Image.createRGBImage(rowPixels, half * 2 * 2, 2, false);
            }
            segRight += 2;
         }
         segLeft++;
      }
      roadSprites = sprites2D[0];
      altRoadSprites = sprites2D[1];
   }

   /**
    * Parses entry stage of /STAGE.pak from Game.stream in a fixed field order, so the reads must
    * stay in that order. Multi-byte values are little-endian: two reads for 16 bits, four for 32.
    * Many lists are delta coded, summed as they are read and scaled by 8 (<<3). Any exception ends
    * the load silently and leaves the fields read so far in place.
    */
   public void loadStage(int stage) {
      stageIndex = stage;
      // The row arrays are sized once for 416 rows and kept across stages.
      if (spriteIndices == null) {
         spriteIndices = new int[416];
         spriteX = new int[416];
         spriteZ = new int[416];
      }

      try {
         Game.openResource("/STAGE.pak", stage);
         segmentCount = (byte) Game.stream.read();
         colorTable = new byte[segmentCount];
         segLeft = 0;
         while (segLeft < segmentCount) {
            colorTable[segLeft] = (byte) Game.stream.read();
            segLeft++;
         }
         paletteCount = Game.stream.read() & 255;
         paletteData = new byte[paletteCount * 8];
         Game.stream.read(paletteData);
         denom = Game.stream.read() & 255;
         segLeft = Game.stream.read() & 255 | (Game.stream.read() & 255) << 8;
         trackXs = new int[segLeft];
         trackYs = new int[segLeft];
         rawBuffer = new byte[segLeft];
         segEnd = 0;
         Game.stream.read(rawBuffer);
         // Track distances are running sums of unsigned byte steps, so they never decrease. Steps
         // 10, 20, 5 give 80, 240, 280.
         segRight = 0;
         while (segRight < segLeft) {
            segEnd += rawBuffer[segRight] & 255;
            trackYs[segRight] = segEnd << 3;
            segRight++;
         }
         segEnd = 0;
         Game.stream.read(rawBuffer);
         segRight = 0;
         // Heights are running sums of signed steps added to the base held in denom. Base 100 with
         // steps 0, -4, 2 gives 800, 768, 784.
         while (segRight < segLeft) {
            segEnd += rawBuffer[segRight];
            trackXs[segRight] = denom + segEnd << 3;
            segRight++;
         }

         segLeft = Game.stream.read() & 255 | (Game.stream.read() & 255) << 8;
         curveBounds = new int[segLeft];
         curveValues = new int[segLeft];
         rawBuffer = new byte[segLeft];
         segEnd = 0;
         Game.stream.read(rawBuffer);
         segRight = 0;
         // Bend bounds are summed like track distances. curveValues holds one signed curvature
         // byte per section.
         while (segRight < segLeft) {
            segEnd += rawBuffer[segRight] & 255;
            curveBounds[segRight] = segEnd << 3;
            segRight++;
         }
         Game.stream.read(rawBuffer);
         segRight = 0;
         while (segRight < segLeft) {
            curveValues[segRight] = rawBuffer[segRight];
            segRight++;
         }

         int[] run = new int[5];
         int slot = 0;
         colorMarker = Game.stream.read() & 255 | (Game.stream.read() & 255) << 8
               | ((Game.stream.read() & 255) << 16 | (Game.stream.read() & 255) << 24);
         startColor = Game.stream.read() & 255 | (Game.stream.read() & 255) << 8
               | ((Game.stream.read() & 255) << 16 | (Game.stream.read() & 255) << 24);
         altColor = Game.stream.read() & 255 | (Game.stream.read() & 255) << 8
               | ((Game.stream.read() & 255) << 16 | (Game.stream.read() & 255) << 24);
         // Unused trailing slots stay 0, and updateCamera treats a zero distance as the end of the
         // records.
         segLeft = (Game.stream.read() & 255 | (Game.stream.read() & 255) << 8) * 5 * 2;
         obstacles = new int[segLeft];
         segLeft = Game.stream.read() & 255 | (Game.stream.read() & 255) << 8;
         segEnd = 0;
         segRight = 0;
         // segEnd is the running distance (units times 8) and slot the next free record. Each
         // entry starts with a type byte.
         entries:
         while (segRight < segLeft) {
            segEndX = Game.stream.read();
            // type 0 entries only advance the distance
            if (segEndX == 0) {
               while (true) {
                  segRight++;
                  segEnd += (Game.stream.read() & 255 | (Game.stream.read() & 255) << 8
                        | ((Game.stream.read() & 255) << 16 | (Game.stream.read() & 255) << 24)) << 3;
                  if (segRight < segLeft) {
                     segEndX = Game.stream.read();
                     if (segEndX == 0) {
                        continue;
                     }
                  }
                  if (segRight >= segLeft) {
                     break entries;
                  }
                  break;
               }
            }
            // Colors are written one record ahead: after each record, the next record's color slot
            // gets startColor or altColor by the parity of obstacleCursor. A type 1 entry
            // overwrites that pending color with colorMarker, so only its first record is marked.
            if (segEndX == 1) {
               obstacles[slot + 4] = colorMarker;
            }
            // The run length, then the spacing and the four size fields of the record.
            segEndX = Game.stream.read() & 255 | (Game.stream.read() & 255) << 8
                  | ((Game.stream.read() & 255) << 16 | (Game.stream.read() & 255) << 24);
            run[0] = Game.stream.read() & 255 | (Game.stream.read() & 255) << 8;
            run[1] = Game.stream.read() & 255 | (Game.stream.read() & 255) << 8;
            run[2] = Game.stream.read() & 255 | (Game.stream.read() & 255) << 8;
            run[3] = Game.stream.read() & 255 | (Game.stream.read() & 255) << 8;
            run[4] = Game.stream.read() & 255 | (Game.stream.read() & 255) << 8;
            // repeat the obstacle every run[0] units over the given length
            while (true) {
               obstacles[slot + 5] = segEnd;
               obstacles[slot + 0] = run[1];
               obstacles[slot + 1] = run[2];
               obstacles[slot + 2] = run[3];
               obstacles[slot + 3] = run[4];
               slot += 6;
               if ((obstacleCursor & 1) == 0) {
                  obstacles[slot + 4] = startColor;
               } else {
                  obstacles[slot + 4] = altColor;
               }
               obstacleCursor++;
               // The spacing is subtracted before the check. A length of 100 with spacing 30
               // places records at d, d+240 and d+480, and leaves the distance at d+800 (in units
               // times 8).
               segEndX -= run[0];
               if (segEndX < run[0]) {
                  segEnd += (segEndX + run[0]) << 3;
                  segRight++;
                  break;
               }
               segEnd += run[0] << 3;
            }
         }

         segLeft = Game.stream.read() & 255;
         segLeft *= 7;
         obstacleData = new byte[segLeft];
         Game.stream.read(obstacleData);
         segLeft = Game.stream.read() & 255;
         obstacleFields = new int[segLeft * 5];
         obstacleDepths = new int[segLeft];
         obstacleFlags = new boolean[segLeft];
         segRight = 0;
         while (segRight < segLeft) {
            obstacleFields[segRight * 5 + 0] = Game.stream.read() & 255;
            obstacleFields[segRight * 5 + 1] = Game.stream.read() & 255;
            obstacleFields[segRight * 5 + 2] = Game.stream.read() & 255;
            obstacleFields[segRight * 5 + 3] = (byte) Game.stream.read() << 1;
            obstacleFields[segRight * 5 + 4] = (Game.stream.read() & 255) << 1;
            obstacleDepths[segRight] = (Game.stream.read() & 255 | (Game.stream.read() & 255) << 8
                  | ((Game.stream.read() & 255) << 16 | (Game.stream.read() & 255) << 24)) << 11;
            segRight++;
         }

         segLeft = Game.stream.read() & 255 | (Game.stream.read() & 255) << 8;
         obstacleZ = new int[segLeft];
         obstacleWidths = new byte[segLeft];
         segEnd = 0;
         segRight = 0;
         while (segRight < segLeft) {
            segEnd += Game.stream.read() & 255 | (Game.stream.read() & 255) << 8;
            obstacleZ[segRight] = segEnd;
            segRight++;
         }
         Game.stream.read(obstacleWidths);
         obstacleCount = 0;

         segLeft = Game.stream.read() & 255 | (Game.stream.read() & 255) << 8;
         this.stationX = new int[segLeft];
         this.stationY = new byte[segLeft];
         segEnd = 0;
         segRight = 0;
         while (segRight < segLeft) {
            segEnd += Game.stream.read() & 255 | (Game.stream.read() & 255) << 8;
            this.stationX[segRight] = segEnd;
            segRight++;
         }
         Game.stream.read(this.stationY);
         this.stationCount = 0;

         segLeft = Game.stream.read() & 255 | (Game.stream.read() & 255) << 8;
         if (segLeft > 0) {
            spriteRaw = new byte[segLeft];
            spriteFrames = new byte[segLeft];
            spriteSpeeds = new byte[segLeft];
            spriteTimes = new short[segLeft];
            spriteFlags = new byte[segLeft];
            rawBuffer = new byte[segLeft * 4];
            Game.stream.read(rawBuffer);
            segRight = 0;
            // Each entry packs four bytes: the low 6 bits and top 2 bits of byte 0, the low and
            // high nibbles of byte 1, and a little-endian 16-bit value in bytes 2 and 3.
            while (segRight < segLeft) {
               spriteRaw[segRight] = (byte) (rawBuffer[segRight * 4 + 0] & 63);
               spriteFrames[segRight] = (byte) (rawBuffer[segRight * 4 + 1] & 15);
               spriteSpeeds[segRight] = (byte) ((rawBuffer[segRight * 4 + 1] & 240) >> 4);
               spriteTimes[segRight] = (short) ((rawBuffer[segRight * 4 + 2] & 255) + ((rawBuffer[segRight * 4 + 3] & 255) << 8));
               spriteFlags[segRight] = (byte) ((rawBuffer[segRight * 4 + 0] & 192) >> 6);
               segRight++;
            }
         }

         skyIndex = (byte) Game.stream.read();
         roadSpeedFactor = Game.stream.read() & 255 | (Game.stream.read() & 255) << 8
               | ((Game.stream.read() & 255) << 16 | (Game.stream.read() & 255) << 24);
         roadColor = Game.stream.read() & 255 | (Game.stream.read() & 255) << 8
               | ((Game.stream.read() & 255) << 16 | (Game.stream.read() & 255) << 24);
         trackSeed = Game.stream.read() & 255 | (Game.stream.read() & 255) << 8
               | ((Game.stream.read() & 255) << 16 | (Game.stream.read() & 255) << 24);
         roadTexture = (byte) Game.stream.read();
         roadWidthScale = Game.stream.read() & 255;
         timeAccum = (Game.stream.read() & 255) * 100;
         Game.stream.read(frameBytes);
         segLeft = 0;
         while (segLeft < 7) {
            segmentParams[segLeft] = Game.stream.read() & 255 | (Game.stream.read() & 255) << 8;
            segLeft++;
         }

         // On difficulty 1, the sixth parameter is halved by integer division.
         if (Game.difficulty == 1) {
            segmentParams[5] /= 2;
         }

         // Drops the previous stage's per-segment rows before new ones are sized from
         // segmentCount.
         if (segmentData != null) {
            segLeft = 0;
            while (segLeft < this.paletteRows) {
               segmentData[segLeft] = null;
               segLeft++;
            }
            segmentData = null;
         }

         this.paletteRows = segmentCount;
         segmentData = new byte[segmentCount][];
         segLeft = 0;
         while (segLeft < segmentCount) {
            segmentData[segLeft] = new byte[8];
            segLeft++;
         }

         segmentHeights = new int[segmentCount * 3];
         segRight = Game.stream.read();
         spriteOffsets = new int[segRight];
         segLeft = 0;
         while (segLeft < segRight) {
            spriteOffsets[segLeft] = Game.stream.read() & 255 | (Game.stream.read() & 255) << 8
                  | ((Game.stream.read() & 255) << 16 | (Game.stream.read() & 255) << 24);
            segLeft++;
         }

         spriteTable = new byte[segRight * segmentCount];
         Game.stream.read(spriteTable);
         segLeft = 0;
         while (segLeft < segRight) {
            String line = "Def at " + spriteOffsets[segLeft] + " ";
            segEnd = 0;
            while (segEnd < segmentCount) {
               line = line + spriteTable[segEnd + segLeft * segmentCount] + " ";
               segEnd++;
            }
            segLeft++;
         }

         // Each segment copies the 8-byte palette entry named by its byte in the first spriteTable
         // row, then remaps byte 0 through colorTable. A byte of -1 leaves the row zeroed except
         // byte 1, which is set to -1.
         segLeft = 0;
         while (segLeft < segmentCount) {
            if (spriteTable[segLeft] != -1) {
               System.arraycopy(paletteData, (spriteTable[segLeft] & 255) * 8, segmentData[segLeft], 0, 8);
               segmentData[segLeft][0] = colorTable[segmentData[segLeft][0]];
            } else {
               segmentData[segLeft][1] = -1;
            }
            segLeft++;
         }

         spritesLoaded = 1;
         rawBuffer = null;
         segLeft = 0;
         // Slots 1 and 2 hold minus and plus byte 6 in 8.8 fixed point. Slot 0 stays 0.
         while (segLeft < segmentCount) {
            segmentHeights[segLeft * 3 + 2] = (segmentData[segLeft][6] & 255) << 8;
            segmentHeights[segLeft * 3 + 1] = -(segmentData[segLeft][6] & 255) << 8;
            segLeft++;
         }

         try {
            Game.stream.close();
            Game.stream = null;
         } catch (Exception ignored) {
         }

         Game.openResource("/SKYLINE.pak", skyIndex);
         skyline = new Level();
         skyline.load(Game.stream);

         try {
            Game.stream.close();
            Game.stream = null;
         } catch (Exception ignored) {
         }

         skyline.select(0);
         int firstWidth = skyline.widths[0] & 255;
         int skyHeight = skyline.heights[0] & 255;
         skyline.select(1);
         // The offscreen image is as wide as both skyline planes side by side and as tall as the
         // first plane.
         skylineImage = Image.createImage(firstWidth + (skyline.widths[1] & 255), skyHeight);
         // render both skyline planes into the offscreen image
         Graphics savedGraphics = Level.targetGraphics;
         Level.targetGraphics = skylineImage.getGraphics();
         skyline.select(0);
         skyline.fillRegion(0, 0, skyHeight - 1, 0, 0);
         skyline.select(1);
         skyline.fillRegion(1, firstWidth, skyHeight - 1, 0, 0);
         // Level.targetGraphics is shared, so it is restored right after the two fills.
         Level.targetGraphics = savedGraphics;
         skyline.render();
         segLeft = 0;
         while (segLeft < skyline.planeCount) {
            skyline.drawPlane(segLeft, 0);
            segLeft++;
         }
         return;
      } catch (Exception ignored) {
      }
   }

   /**
    * Advances the camera and the player along the height profile for one frame. The camera sits 50
    * distance units behind cameraDistance>>8, and trackIndex, obstacleHead and curveIndex only
    * move forward. posX and cameraX are vertical positions in 8.8 fixed point. The player either
    * follows the road, or once launched moves with verticalSpeed under Sprite.gravity until it
    * lands.
    */
   public void updateCamera(Sprite player) {
      segLeft = (cameraDistance >> 8) - 50;
      // trackIndex stops two short of the end, so the camera's own lookups never need the wrapped
      // branch.
      while (trackIndex + 2 < trackYs.length && segLeft > trackYs[trackIndex + 1]) {
         trackIndex++;
      }

      cameraY = segLeft;

      // obstacleHead moves to the last record within trackScale<<4 (12800 at the default 800)
      // ahead of the player. A zero distance ends the list.
      while (obstacles[(obstacleHead + 1) * 6 + 5] != 0 && obstacles[(obstacleHead + 1) * 6 + 5] <= (player.worldX >> 8) + (trackScale << 4)) {
         obstacleHead++;
      }

      segRight = interpolate(trackYs, trackXs, trackIndex, player.worldX >> 8) << 8;
      segEnd = interpolate(trackYs, trackXs, trackIndex, segLeft) << 8;
      Sprite.anchorX = segRight;
      if ((player.stateFlags & 0x20000) == 0) {
         if (trackIndex - 1 >= 0) {
            // On the ground, vertical speed is the height change of segment trackIndex - 1 over
            // energy>>1 distance units.
            player.verticalSpeed = slope(trackYs, trackXs, trackIndex - 1, player.energy >> 1);
         }

         // If that speed would carry the player more than 1920 (7.5 units) above the road, the
         // player leaves the ground. Otherwise the player snaps to the road, and the camera to the
         // road height under the camera plus cameraHeight.
         if (player.posX + player.verticalSpeed > segRight + 1920) {
            player.stateFlags |= 0x20000;
            player.stateFlags &= ~0x40000;
         } else {
            player.posX = segRight;
            cameraX = segEnd + (cameraHeight << 8);
         }
      }

      // Gravity grows with energy. With energy 255 and a gravity of 1000, 4*256*1000/100 = 10240,
      // and >> 8 gives 40 per call.
      player.verticalSpeed -= 4 * (1 + player.energy) * Sprite.gravity / 100 >> 8;
      player.posX += player.verticalSpeed;
      // The camera follows three quarters of upward motion, and downward motion scaled by
      // 19*gravity/2000.
      if (player.verticalSpeed > 0) {
         cameraX += player.verticalSpeed * 3 / 4;
      } else {
         cameraX += player.verticalSpeed * 19 * Sprite.gravity / 2000;
      }

      // While airborne, the player moves 256 (one whole unit) further each call. The camera is
      // kept no lower than its grounded height.
      if ((player.stateFlags & 0x20000) != 0) {
         player.worldX += 256;
         if (cameraX < segEnd + (cameraHeight << 8)) {
            cameraX = segEnd + (cameraHeight << 8);
         }
      }

      // Within 3840 (15 units) of the road, 0x40000 is set. Touching or passing the road lands the
      // player, sets 0x4000 if it was airborne, and clears 0x20000.
      if (player.posX - segRight < 3840) {
         player.stateFlags |= 0x40000;
         if (player.posX <= segRight) {
            cameraX = segEnd + (cameraHeight << 8);
            player.posX = segRight;
            player.verticalSpeed = 0;
            if ((player.stateFlags & 0x20000) != 0) {
               player.stateFlags |= 0x4000;
            }
            player.stateFlags &= ~0x20000;
         }
      }

      // curveIndex follows the camera distance, not the player's.
      while (segLeft > curveBounds[curveIndex + 1]) {
         curveIndex++;
      }

      // Example: curvature 10, inputDir 0 and energy 25600 give -(10*240*100) >> 20 = -1.
      if (curveValues[curveIndex] > 0) {
         scrollOffset += -curveValues[curveIndex] * ((240 + Sprite.inputDir) * (player.energy >> 8)) >> 20;
      } else {
         scrollOffset += curveValues[curveIndex] * ((Sprite.inputDir - 240) * (player.energy >> 8)) >> 20;
      }

      // One correction each way keeps scrollOffset in 0 to 351 as long as a single call moves it
      // by less than 352. paint's % 704 then leaves it unchanged.
      if (scrollOffset < 0) {
         scrollOffset += 352;
      }

      if (scrollOffset >= 352) {
         scrollOffset -= 352;
      }

      // pitch is reset to -10 on every call, and the player's tilt copies it.
      pitch = -10;
      player.tilt = pitch;
   }

   /**
    * Drops references to stage data and images and zeroes the cursors and camera state, so the
    * next stage starts from its first segment. trackScale, projectionDistance and cameraHeight
    * keep their values.
    */
   public void release() {
      rawBuffer = null;
      sineTable = null;
      rowPixels = null;
      sprites2D = null;
      skylineImage = null;
      spriteRaw = null;
      spriteFrames = null;
      spriteSpeeds = null;
      spriteTimes = null;
      spriteFlags = null;
      curveValues = null;
      curveBounds = null;
      obstacles = null;
      trackYs = null;
      trackXs = null;
      spriteIndices = null;
      spriteX = null;
      spriteZ = null;
      skyline = null;
      obstacleData = null;
      paletteData = null;
      colorTable = null;
      spriteOffsets = null;
      spriteTable = null;
      stationX = null;
      stationY = null;
      segmentData = null;
      segmentHeights = null;
      obstacleFields = null;
      obstacleDepths = null;
      obstacleFlags = null;
      stageCounter = 0;
      lateralOffset = 0;
      cameraDistance = 0;
      pitch = 0;
      trackIndex = 0;
      visibleRows = 0;
      curveIndex = 0;
      fogLevel = 0;
      cameraX = 0;
      cameraY = 0;
      scrollOffset = 0;
      roadWidthScale = 0;
      timeAccum = 0;
      hitX = 0;
      hitY = 0;
      paletteCount = 0;
      spritesLoaded = 0;
      obstacleCount = 0;
      stationCount = 0;
      obstacleHead = 0;
   }

   /**
    * loadStage must run first, because buildSprites reads roadTexture from the stage file.
    */
   public RoadRenderer(int stage) {
      this.loadStage(stage);
      this.buildSprites(roadTexture);
   }

   /**
    * Scratch shared by every method for unrelated values. During paint, segLeft holds the current
    * row and segEnd and segEndX the shake offsets that drawObstacle reads.
    */
   public static int segLeft;
   public static int segRight;
   public static int segEnd;
   public static int segEndX;
   /**
    * Index of the obstacle record being drawn in paint. loadStage also counts records with it to
    * alternate colors.
    */
   public static int obstacleCursor;
   public static byte[] rawBuffer;
   /**
    * Game.sineTables[2], a 1024-entry table read with index & 0x3ff. It is set at the start of
    * projectRoad and updateRiders.
    */
   public static short[] sineTable;
   public static int[] rowPixels;
   public static int stageIndex;
   /**
    * Per row, from projectRoad: the scale slot or -1, the x of the road image, and the hit
    * distance.
    */
   public static int[] spriteIndices;
   public static int[] spriteX;
   public static int[] spriteZ;
   public static int lateralOffset;
   /**
    * Camera distance in 8.8 fixed point. >>8 gives whole units.
    */
   public static int cameraDistance;
   public static int pitch;
   /**
    * Track profile: heights (trackXs) and cumulative distances (trackYs) per point, both times 8.
    * The last distance is the loop length used when indices wrap.
    */
   public static int[] trackXs;
   public static int[] trackYs;
   public static int trackIndex;
   public static int visibleRows;
   /**
    * Bend sections: curveValues holds each section's signed curvature and curveBounds the
    * cumulative start distances.
    */
   public static int[] curveValues;
   public static int[] curveBounds;
   public static int curveIndex;
   public static byte[] obstacleData;
   public static int stageCounter;
   public static int[] obstacleFields;
   public static int[] obstacleDepths;
   public static boolean[] obstacleFlags;
   public static Level skyline;
   public static Image skylineImage = null;
   public static int fogLevel;
   /**
    * cameraX is the camera height in 8.8 fixed point, and cameraY its distance in whole units.
    */
   public static int cameraX;
   public static int cameraY;
   public static int scrollOffset;
   public static int roadWidthScale;
   public static int timeAccum;
   /**
    * Ray length in projectRoad, and the base for the distance limits there, in drawObstacle and in
    * updateCamera.
    */
   public static int trackScale = 800;
   /**
    * Projection constant: scale slot = 96 * projectionDistance / depth.
    */
   public static int projectionDistance = 264;
   /**
    * Camera height above the road in whole units. It is shifted by 8 when added to cameraX.
    */
   public static int cameraHeight = 152;
   /**
    * Crossing point written by intersectSegments.
    */
   public static int hitX;
   public static int hitY;
   public static int paletteCount;
   public static byte[] paletteData;
   public static byte[] colorTable;
   public static int[] spriteOffsets;
   public static byte[] spriteTable;
   public static int spritesLoaded;
   public static int[] obstacleZ;
   public static byte[] obstacleWidths;
   public static int obstacleCount;
   public int[] stationX;
   public byte[] stationY;
   public int stationCount;
   public static byte[] spriteRaw;
   public static byte[] spriteFrames;
   public static byte[] spriteSpeeds;
   public static short[] spriteTimes;
   public static byte[] spriteFlags;
   public static byte skyIndex;
   public static int roadSpeedFactor;
   public static int roadColor;
   public static int trackSeed;
   public static byte roadTexture;
   public static byte segmentCount;
   public static byte[][] segmentData;
   public static int[] segmentHeights;
   public static byte[] frameBytes = new byte[5];
   public static int[] segmentParams = new int[7];
   /**
    * A record whose color equals colorMarker draws with short side columns. startColor and
    * altColor alternate on repeated records.
    */
   public static int colorMarker;
   public static int startColor;
   public static int altColor;
   /**
    * Last obstacle record admitted by updateCamera. paint starts drawing from it.
    */
   public static int obstacleHead;
   public static boolean insideTunnel;
   /**
    * Six ints per record: outer width, outer height, inner width, inner height, color, distance.
    */
   public static int[] obstacles;
   /**
    * Scratch for intersectSegments. These are per instance, unlike most fields.
    */
   public int edgeDX;
   public int edgeDY;
   public int edgeA;
   public int edgeB;
   public int edgeDX2;
   public int edgeDY2;
   /**
    * Shared by intersectSegments and the depth computations in projectRoad and updateRiders.
    */
   public int denom;
   public int tParam;
   public int curveStep;
   /**
    * Accumulated horizontal bend. It is reset at the start of projectRoad and updateRiders and
    * shifted down before use.
    */
   public int steer;
   public int distanceMark;
   /**
    * Built images per texture row and scale slot. roadSprites and altRoadSprites alias rows 0 and
    * 1, and activeSprites points at whichever set is being filled or drawn.
    */
   public Image[][] sprites2D;
   public Image[] roadSprites;
   public Image[] altRoadSprites;
   public Image[] activeSprites;
   public int spriteRows;
   public int paletteRows = 0;
}
