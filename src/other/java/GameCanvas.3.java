/*
 * A full-screen MIDP canvas that drives the game: run repaints on a fixed frame period, and paint
 * turns the key bits gathered by the key callbacks into per-frame pressed and released masks
 * before calling renderFrame. It also draws bitmap-font text from static glyph tables, wraps and
 * measures that text, and maps speed to an rpm gauge value from a per-car byte table. It saves
 * settings and money in one 19-byte record-store record, and it counts destroyed actors for later
 * compaction. Nearly all state is static and shared by the callbacks, the loop and these helpers.
 * hideNotify renders a still image and sets paused; showNotify then has the next paint restore
 * that image, clear keys and restart music.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameCanvas
        extends Canvas
        implements Runnable {

    public static boolean helloSent = false;
    public static int rank = 0;
    public static int menuIndex = 0;
    public static int coins = 0;
    public static byte difficulty2 = 0;
    public static boolean loading = false;
    public static int index;
    public static int prevLevel;
    public static byte[] data;
    public static Actor effect = null;
    public static Random random;
    public static Graphics screenGraphics;
    public static InputStream resourceStream;
    public static int frameTick = 0;
    /**
     * Font n lives at slot 1 + n, so slot 0 is not a font; hideNotify draws glyph 0 of slot 0 on
     * the loading screen. resetState walks slots 0..43.
     */
    public static Font[] sprites;
    public static Actor[] actors;
    public static Actor[] effects;
    public static Actor[] actorOrder;
    public static Actor car;
    public static Actor boss;
    public static int actorCount;
    public static int effectCount;
    public static Level level;
    public static int gold = 0;
    public static boolean resumePending = false;
    public static Image pauseImage = null;
    public static int combo;
    public static boolean ended;
    /**
     * One 65-byte entry per car, selected by currentIndex; speedToRpm reads byte 4 as the last
     * gear index and 5-byte gear groups from byte 5.
     */
    public static byte[] entryTable;
    public static int fillTime = -1;
    public static int fillBlock = -1;
    public int hudMode = 0;
    public static boolean metricUnits = true;
    public static boolean bonusAllowed = true;
    public int entryChoiceCount = 2;
    public int levelChoiceCount = 2;
    public int bestTime = 3;
    public int credits = 259;
    public static Actor menuActor;
    /**
     * Actors marked by markDestroyed but not yet removed; removeDestroyed stops scanning as soon
     * as this reaches zero.
     */
    public static int destroyedCount = 0;
    public int currentLap = 0;
    public static int currentPosition = 0;
    public static int finalPosition = -1;
    public static boolean gameOver = false;
    public static boolean dirtyHud = false;
    public static boolean dirtyLabels = true;
    public static String message = null;
    public static int messageTimer;
    public Actor cursor;
    public static int lastEventId;
    public static int eventTimer;
    public static int pendingCount;
    public static int currentIndex = 0;
    /**
     * applyVolume only touches players 0..5.
     */
    public static Player[] players;
    public static boolean musicOn = true;
    public static int volumeLevel = 66;
    /**
     * -1 means no track is playing; after a resume, paint restarts any other value through
     * playMusic.
     */
    public static int currentMusic = -1;
    public int rpm;
    public static int gearIndex;
    public static short[][] glyphIndex;
    /**
     * Per font, the text routines read [0] as the glyph step before Font.glyphSpacing is added,
     * [1] as the line height and [2] as the width of a space.
     */
    public static short[][] glyphMetrics;
    public static int textColor;
    public static int fontIndex;
    public static byte[][] menuData;
    /**
     * Copy of keysHeld taken by the previous paint, the base for detecting presses and releases.
     */
    public static int frameKeys;
    public static int keysPressed;
    public static int keysReleased;
    /**
     * Key bits set by keyPressed and keyRepeated, cleared on release either at once or after the
     * next frame.
     */
    private static int keysHeld;
    private static int keysReleasedPending;
    /**
     * -1 ends the run loop; screen 10 runs at 30 frames per second and the others at 12.
     */
    public static int nextScreen;
    public static long lastFrameTime;
    public static boolean paused = false;
    /**
     * Created once when the class loads; hideNotify reuses it as pauseImage and prepares only its
     * top 240x270 area.
     */
    public static Image offscreen = Image.createImage(240, 300);
    public int saveSlot = 1;
    public static int tickCount = 0;
    public static int lastTick = 0;
    public static int frameCount = 0;

    /**
     * Kinds 5 and 10 also set bit 0x8000 in car.flags, so car must be non-null for them. Mark each
     * actor once: a second call counts it twice, and removeDestroyed removes it only once.
     */
    public static void markDestroyed(Actor actor) {
        if (actor.kind == 5 || actor.kind == 10) {
            car.flags |= 0x8000;
        }
        actor.destroyed = true;
        destroyedCount++;
    }

    /**
     * Removes each marked actor by moving the last live actor into its slot, so order is not kept.
     * Example: actors A,B,C with A marked: C moves to slot 0, actorCount drops to 2, and i--
     * rechecks slot 0 so a marked C is not skipped.
     */
    public void removeDestroyed() {
        for (int i = 0; i < actorCount; i++) {
            if (actors[i].destroyed) {
                actorCount--;
                actors[i] = actors[actorCount];
                actors[actorCount] = null;
                destroyedCount--;
                i--;
                if (destroyedCount == 0) {
                    return;
                }
            }
        }
    }

    /**
     * Saves when saving is true and loads otherwise, using the first record of the store. Returns
     * false on any failure, on a missing record or on a record shorter than 19 bytes.
     */
    public boolean persistSettings(boolean saving) {
        RecordStore store;
        try {
            store = RecordStore.openRecordStore("AsphaltUrbanGT", true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            if (saving) {
                byte[] record = new byte[19];
                // Every field below is cast to a byte. saveSlot, entryChoiceCount, levelChoiceCount
                // and difficulty2 must stay within -128..127 to survive the round trip.
                record[0] = (byte) this.saveSlot;
                // Bytes 1-4 start as the metric flag; lines below then replace bytes 2-4. The
                // final layout is: 0 slot, 1 metric, 2 bonus, 3 entry count, 4 level count, 5
                // metric, 6 difficulty, 7-10 gold, 11-14 bestTime, 15-18 credits.
                record[1] = (byte) (metricUnits ? 1 : 0);
                record[2] = (byte) (metricUnits ? 1 : 0);
                record[3] = (byte) (metricUnits ? 1 : 0);
                record[4] = (byte) (metricUnits ? 1 : 0);
                record[2] = (byte) (bonusAllowed ? 1 : 0);
                record[3] = (byte) this.entryChoiceCount;
                record[4] = (byte) this.levelChoiceCount;
                record[5] = (byte) (metricUnits ? 1 : 0);
                record[6] = difficulty2;
                // Ints are stored big-endian. Example: gold 300 is 0x0000012C and is stored as
                // bytes 0, 0, 1, 44.
                record[7] = (byte) (gold >>> 24);
                record[8] = (byte) (gold >>> 16);
                record[9] = (byte) (gold >>> 8);
                record[10] = (byte) (gold & 255);
                record[11] = (byte) (this.bestTime >>> 24);
                record[12] = (byte) (this.bestTime >>> 16);
                record[13] = (byte) (this.bestTime >>> 8);
                record[14] = (byte) (this.bestTime & 255);
                record[15] = (byte) (this.credits >>> 24);
                record[16] = (byte) (this.credits >>> 16);
                record[17] = (byte) (this.credits >>> 8);
                record[18] = (byte) (this.credits & 255);
                // An existing first record is overwritten in place; otherwise the record is added,
                // so the store keeps one settings record.
                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), record, 0, record.length);
                } else {
                    store.addRecord(record, 0, record.length);
                }
            } else {
                try {
                    // On an empty store nextRecordId throws InvalidRecordIDException, which is
                    // caught below. A first run therefore loads nothing and returns false.
                    byte[] record = store.getRecord(enumeration.nextRecordId());
                    // A short record is rejected before any field is changed, so the current
                    // settings stay as they were.
                    if (record.length < 19) {
                        return false;
                    }
                    // Single bytes come back signed, so a saveSlot or count saved as 200 would
                    // load as -56.
                    this.saveSlot = record[0];
                    // metricUnits is set here and then overwritten from byte 5 a few lines later,
                    // so byte 5 is the value that counts.
                    metricUnits = record[1] == 1;
                    bonusAllowed = record[2] != 0;
                    this.entryChoiceCount = record[3];
                    this.levelChoiceCount = record[4];
                    metricUnits = record[5] != 0;
                    difficulty2 = record[6];
                    // Masking with 255 stops sign extension; bytes 0, 0, 1, 44 rebuild 300,
                    // matching the save example.
                    gold = (record[7] & 255) << 24;
                    gold |= (record[8] & 255) << 16;
                    gold |= (record[9] & 255) << 8;
                    gold |= (record[10] & 255);
                    this.bestTime = (record[11] & 255) << 24;
                    this.bestTime |= (record[12] & 255) << 16;
                    this.bestTime |= (record[13] & 255) << 8;
                    this.bestTime |= (record[14] & 255);
                    this.credits = (record[15] & 255) << 24;
                    this.credits |= (record[16] & 255) << 16;
                    this.credits |= (record[17] & 255) << 8;
                    this.credits |= (record[18] & 255);
                } catch (InvalidRecordIDException ignore) {
                    enumeration.reset();
                    return false;
                }
            }
        } catch (Exception e) {
            // Any failure ends here, including failing to open the store, and nothing after the
            // failing step is applied.
            return false;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ignore) {
            }
        }
        // Reached only after a completed save or load, which is the only path that returns true.
        System.gc();
        return true;
    }

    /**
     * Sets the playing track's volume to volumeLevel (0..100 under VolumeControl). It only acts
     * when music is on and the track index is 0..5 with a loaded player; failures are ignored.
     */
    public static void applyVolume() {
        if (currentMusic != -1) {
            if (musicOn && currentMusic >= 0 && currentMusic < 6) {
                if (players != null && players[currentMusic] != null) {
                    try {
                        ((VolumeControl) players[currentMusic].getControl("VolumeControl")).setLevel(volumeLevel);
                    } catch (Exception ignore) {
                    }
                }
            }
        }
    }

    /**
     * Sets rpm and gearIndex from the speed, using the car's 65-byte entry chosen by currentIndex.
     * Byte 4 holds the last gear index, and the gears are 5-byte groups starting at byte 5, with
     * the gear's top speed at +1 and RPM bytes at +2 and +3. The speed is halved before the search.
     */
    public void speedToRpm(int speed) {
        int offset = currentIndex * 65;
        int speedMin = 0;
        int speedMax = 0;
        int halfSpeed = speed / 2;
        // prevLevel serves here as the last gear index and later as the upper RPM value; index is
        // also shared static scratch.
        prevLevel = entryTable[offset + 4] & 0xFF;
        gearIndex = 0;
        // Finds the first gear whose top speed is not below halfSpeed. speedMin is the previous
        // gear's top speed, or 0 before the first gear.
        while (gearIndex <= prevLevel) {
            speedMax = entryTable[offset + 5 + gearIndex * 5 + 1] & 0xFF;
            if (halfSpeed > speedMax) {
                speedMin = speedMax;
                gearIndex++;
                continue;
            }
            break;
        }
        // Past the last gear, rpm is pinned to 255.
        if (gearIndex == prevLevel + 1) {
            gearIndex--;
            rpm = 255;
        } else {
            // interpolate between the gear's two RPM values, scaled to 0..33
            if (gearIndex == 0) {
                speedMax = entryTable[offset + 5 + 5 + 1] & 0xFF;
                index = (entryTable[offset + 5 + 5 + 2] & 0xFF) * 33 / 255;
                prevLevel = 33;
            } else {
                index = (entryTable[offset + 5 + gearIndex * 5 + 2] & 0xFF) * 33 / 255;
                prevLevel = (entryTable[offset + 5 + gearIndex * 5 + 3] & 0xFF) * 33 / 255;
            }
            // Linear interpolation. For example, from index 0 to prevLevel 33 with speedMin 0,
            // speedMax 20 and halfSpeed 10, rpm is 0 + 10*33/20 = 16. If speedMax equals speedMin,
            // this divides by zero.
            rpm = index + (halfSpeed - speedMin) * (prevLevel - index) / (speedMax - speedMin);
        }
    }

    // bitwise integer square root
    public static final int integerSqrt(long n) {
        long root = 0L;
        long bit = 32768L;
        long shift = 15L;
        long candidate;
        do {
            candidate = (root << 1) + bit;
            long shifted = candidate << shift--;
            if (n >= shifted) {
                root += bit;
                n -= shifted;
            }
            bit >>= 1;
        } while (bit > 0L);
        // The result is at most 65535, so it is exact only for n below 2^32.
        return (int) root;
    }

    /**
     * Each char is cut to its low 8 bits, so only codes 0..255 reach the glyph tables.
     */
    public static void drawText(String str, int x, int y, int align) {
        byte[] bytes = new byte[str.length()];
        for (int i = 0; i < str.length(); i++) {
            bytes[i] = (byte) str.charAt(i);
        }
        drawTextBytes(bytes, x, y, align);
    }

    public static void drawTextBytes(byte[] text, int x, int y, int align) {
        // Fonts above 43 are clamped to 43, which matches the 44 sprite slots that resetState
        // walks.
        if (fontIndex >= 44) {
            fontIndex = 43;
        }
        Font dst = sprites[1 + fontIndex];
        short[] cid = glyphIndex[fontIndex];
        short[] dim = glyphMetrics[fontIndex];
        int textH = dim[1];
        int textW = 0;
        int startX = x;
        int startY = y;
        // Fonts 1 and 3 keep their current palette page. Every other font is switched to textColor
        // before drawing.
        if (fontIndex != 1 && fontIndex != 3) {
            if (dst.pages.length > 1) {
                dst.setPhase(textColor);
            } else {
                dst.selectPage(0, 1, textColor);
            }
        }
        // measure the first line and count the lines
        for (int i = 0; i < text.length; i++) {
            int ch = text[i] & 0xFF;
            // Codes at or beyond cid.length are neither drawn nor counted in the width.
            if (ch < cid.length) {
                if (ch == 10) {
                    textH += dim[1];
                } else if (textH == dim[1]) {
                    if (ch == 32) {
                        textW += dim[2];
                    } else {
                        dst.selectGlyph(cid[ch]);
                        textW += Font.glyphSpacing + dim[0];
                    }
                }
            }
        }
        // Example: a 30-pixel line at x=120 with HCENTER starts at 105; with RIGHT it starts at
        // 91, so its last pixel lands on x.
        if ((align & Graphics.RIGHT) != 0) {
            startX -= textW - 1;
        } else if ((align & Graphics.HCENTER) != 0) {
            startX -= textW >> 1;
        }
        if ((align & Graphics.BOTTOM) != 0) {
            startY -= textH;
        } else if ((align & Graphics.VCENTER) != 0) {
            startY -= textH >> 1;
        }
        int drawX = startX;
        int drawY = startY;
        for (int i = 0; i < text.length; i++) {
            int ch = text[i] & 0xFF;
            if (ch < cid.length) {
                if (ch == 32) {
                    drawX += dim[2];
                } else if (ch == 10) {
                    // Each later line restarts at x and is measured up to the next newline, so it
                    // gets the same horizontal alignment as the first.
                    drawX = x;
                    textW = 0;
                    int j = i + 1;
                    while (j < text.length && (text[j] & 0xFF) != 10) {
                        ch = text[j] & 0xFF;
                        if (ch == 32) {
                            textW += dim[2];
                        } else if (ch < cid.length) {
                            dst.selectGlyph(cid[ch]);
                            textW += Font.glyphSpacing + dim[0];
                        }
                        j++;
                    }
                    if ((align & Graphics.RIGHT) != 0) {
                        drawX -= textW - 1;
                    } else if ((align & Graphics.HCENTER) != 0) {
                        drawX -= textW >> 1;
                    }
                    drawY += dim[1];
                } else {
                    dst.drawGlyph(cid[ch], drawX, drawY, 0, 0);
                    drawX += Font.glyphSpacing + dim[0];
                }
            }
        }
    }

    /**
     * Greedy word wrap. Each pass takes the run of spaces at i and the word after it, and appends
     * them to the line buffer if they fit in width. When they don't fit, or at a newline or the
     * end, the buffer is copied out with a 10 between lines. Stops after maxHeight / dim[1] lines.
     */
    public static byte[] wrapText(byte[] text, int width, int maxHeight) {
        if (fontIndex >= 44) {
            fontIndex = 43;
        }
        Font dst = sprites[1 + fontIndex];
        short[] cid = glyphIndex[fontIndex];
        short[] dim = glyphMetrics[fontIndex];
        int lineW = 0;
        int lineH = 0;
        int maxLines = maxHeight / dim[1];
        byte[] line = new byte[256];
        // Room for the text plus one inserted newline per width / (dim[1] - 1) bytes of text.
        byte[] result = new byte[text.length + text.length / (width / (dim[1] - 1))];
        int resultIdx = 0;
        int wordW = 0;
        int spaceW = 0;
        int wordStart = 0;
        int lineLen = 0;
        for (int i = 0; i < text.length; i++) {
            int pos = i;
            // A run of spaces is priced at dim[2] each and kept with the following word.
            if (pos < text.length && text[pos] == 32) {
                spaceW = 0;
                while (pos < text.length && text[pos] == 32) {
                    spaceW += dim[2];
                    pos++;
                }
            }
            if (pos < text.length && text[pos] != 32 && text[pos] != 10) {
                wordW = 0;
                wordStart = pos;
                while (pos < text.length && text[pos] != 32 && text[pos] != 10) {
                    if ((text[pos] & 0xFF) < cid.length) {
                        dst.selectGlyph(cid[text[pos] & 0xFF]);
                        wordW += Font.glyphSpacing + dim[0];
                    }
                    pos++;
                }
            }
            // The spaces and word fit, so their bytes go to the line buffer and i jumps to the
            // last byte consumed.
            if (wordW + spaceW + lineW <= width) {
                lineW += wordW + spaceW;
                wordW = 0;
                spaceW = 0;
                int j = i;
                while (j < pos) {
                    line[lineLen++] = text[j];
                    j++;
                }
                if (pos < text.length) {
                    i = pos - 1;
                }
            }
            // Flush when the next word would overflow, at the end of the text, or at a newline.
            if (wordW + spaceW + lineW > width || pos == text.length || text[pos] == 10) {
                if (lineLen != 0) {
                    int p = 0;
                    // The buffer is copied up to its first zero byte and then zeroed in full,
                    // ready for the next line.
                    while (line[p] != 0) {
                        result[resultIdx++] = line[p];
                        p++;
                    }
                    p = 0;
                    while (p < 256) {
                        line[p] = 0;
                        p++;
                    }
                    // On overflow, wrapping restarts at the word itself, so the spaces before it
                    // are dropped at the line break.
                    if (wordW + spaceW + lineW > width) {
                        i = wordStart - 1;
                    } else {
                        i = pos;
                    }
                    wordW = 0;
                    spaceW = 0;
                    lineLen = 0;
                } else {
                    // With an empty buffer a word wider than width is never copied: i moves past
                    // it and the word is dropped.
                    i = pos;
                }
                if (i != text.length) {
                    result[resultIdx++] = 10;
                }
                lineW = 0;
                lineH++;
                // Example: maxHeight 40 with dim[1] 12 gives 3 lines; the third flush breaks out
                // and the remaining text is cut.
                if (lineH == maxLines) {
                    break;
                }
            }
        }
        byte[] trimmedResult = new byte[resultIdx];
        System.arraycopy(result, 0, trimmedResult, 0, resultIdx);
        return trimmedResult;
    }

    /**
     * Width of the first line only. Unlike drawTextBytes, a space whose code is below cid.length
     * counts as a full glyph step, not dim[2].
     */
    public static int measureText(byte[] text) {
        if (fontIndex >= 44) {
            fontIndex = 43;
        }
        Font dst = sprites[1 + fontIndex];
        short[] cid = glyphIndex[fontIndex];
        short[] dim = glyphMetrics[fontIndex];
        int width = 0;
        int i = 0;
        while (i < text.length && text[i] != 10) {
            if ((text[i] & 0xFF) < cid.length) {
                dst.selectGlyph(cid[text[i] & 0xFF]);
                width += Font.glyphSpacing + dim[0];
            }
            i++;
        }
        return width;
    }

    /**
     * Returns its results through statics: rank gets the total height (dim[1] per line) and
     * menuIndex the widest line. Example with a glyph step of 6: "AB\nC" gives line widths 12 and
     * 6, so menuIndex is 12 and rank is 2*dim[1].
     */
    private static void computeTextBounds(byte[] text) {
        if (fontIndex >= 44) {
            fontIndex = 43;
        }
        Font dst = sprites[1 + fontIndex];
        short[] cid = glyphIndex[fontIndex];
        short[] dim = glyphMetrics[fontIndex];
        rank = dim[1];
        menuIndex = 0;
        int lineW = 0;
        int i = 0;
        while (i < text.length) {
            int ch = text[i] & 0xFF;
            if (ch < cid.length) {
                if (ch == 10) {
                    rank += dim[1];
                    if (menuIndex < lineW) {
                        menuIndex = lineW;
                    }
                    lineW = 0;
                } else if (ch == 32) {
                    lineW += dim[2];
                } else {
                    dst.selectGlyph(cid[ch]);
                    lineW += Font.glyphSpacing + dim[0];
                }
            }
            i++;
        }
        if (menuIndex < lineW) {
            menuIndex = lineW;
        }
    }

    /**
     * Same as drawTextBytes except that lines are dim[1] + 2 apart. The height used for BOTTOM and
     * VCENTER still counts dim[1] per line.
     */
    public static void drawTextLines(byte[] text, int x, int y, int align) {
        if (fontIndex >= 44) {
            fontIndex = 43;
        }
        Font dst = sprites[1 + fontIndex];
        short[] cid = glyphIndex[fontIndex];
        short[] dim = glyphMetrics[fontIndex];
        int textH = dim[1];
        int textW = 0;
        int startX = x;
        int startY = y;
        if (fontIndex != 1 && fontIndex != 3) {
            if (dst.pages.length > 1) {
                dst.setPhase(textColor);
            } else {
                dst.selectPage(0, 1, textColor);
            }
        }
        for (int i = 0; i < text.length; i++) {
            int ch = text[i] & 0xFF;
            if (ch < cid.length) {
                if (ch == 10) {
                    textH += dim[1];
                } else if (textH == dim[1]) {
                    if (ch == 32) {
                        textW += dim[2];
                    } else {
                        dst.selectGlyph(cid[ch]);
                        textW += Font.glyphSpacing + dim[0];
                    }
                }
            }
        }
        if ((align & Graphics.RIGHT) != 0) {
            startX -= textW - 1;
        } else if ((align & Graphics.HCENTER) != 0) {
            startX -= textW >> 1;
        }
        if ((align & Graphics.BOTTOM) != 0) {
            startY -= textH;
        } else if ((align & Graphics.VCENTER) != 0) {
            startY -= textH >> 1;
        }
        int drawX = startX;
        int drawY = startY;
        for (int i = 0; i < text.length; i++) {
            int ch = text[i] & 0xFF;
            if (ch < cid.length) {
                if (ch == 32) {
                    drawX += dim[2];
                } else if (ch == 10) {
                    drawX = x;
                    textW = 0;
                    int j = i + 1;
                    while (j < text.length && (text[j] & 0xFF) != 10) {
                        ch = text[j] & 0xFF;
                        if (ch == 32) {
                            textW += dim[2];
                        } else if (ch < cid.length) {
                            dst.selectGlyph(cid[ch]);
                            textW += Font.glyphSpacing + dim[0];
                        }
                        j++;
                    }
                    if ((align & Graphics.RIGHT) != 0) {
                        drawX -= textW - 1;
                    } else if ((align & Graphics.HCENTER) != 0) {
                        drawX -= textW >> 1;
                    }
                    drawY += dim[1] + 2;
                } else {
                    dst.drawGlyph(cid[ch], drawX, drawY, 0, 0);
                    drawX += Font.glyphSpacing + dim[0];
                }
            }
        }
    }

    /**
     * Sets the key's bit in keysHeld; paint turns it into a keysPressed bit on the next frame.
     */
    public void keyPressed(int keyCode) {
        keysHeld |= this.mapKeyCode(keyCode);
        this.mapKeyCode(keyCode);
    }

    public void keyRepeated(int keyCode) {
        keysHeld |= this.mapKeyCode(keyCode);
    }

    /**
     * Example: a key pressed and released within one frame is not yet in frameKeys, so its bit is
     * deferred. The next paint still reports it as pressed, and it is cleared after that frame's
     * renderFrame.
     */
    public void keyReleased(int keyCode) {
        // a key seen by the last frame is cleared now, otherwise after the next frame
        if ((frameKeys & this.mapKeyCode(keyCode)) != 0) {
            keysHeld &= ~this.mapKeyCode(keyCode);
        } else {
            keysReleasedPending |= this.mapKeyCode(keyCode);
        }
    }

    /**
     * Maps a key code to a one-bit mask, or to 0 for unknown keys. The sign of the code is dropped
     * first. The digit, star and pound keys each get their own bit from 256 up to 524288.
     */
    private int mapKeyCode(int keyCode) {
        int key = Math.abs(keyCode);
        if (key == 1) {
            return 1;
        }
        if (key == 6) {
            return 2;
        }
        if (key == 2) {
            return 4;
        }
        if (key == 5) {
            return 8;
        }
        // Codes 8..12 and 20 all share bit 16.
        if (key >= 8 && key <= 12) {
            return 16;
        }
        if (key == 20) {
            return 16;
        }
        // Bits 2097152 (0x200000) and 4194304 (0x400000) are also ORed into keysPressed by
        // hideNotify to drive renderFrame without a real key.
        if (key == 21) {
            return 2097152;
        }
        if (key == 22) {
            return 4194304;
        }
        if (key == -10) {
            return 64;
        }
        if (key == -11) {
            return 128;
        }
        if (key == Canvas.KEY_NUM1) {
            return 256;
        }
        if (key == Canvas.KEY_NUM2) {
            return 512;
        }
        if (key == Canvas.KEY_NUM3) {
            return 1024;
        }
        if (key == Canvas.KEY_NUM4) {
            return 2048;
        }
        if (key == Canvas.KEY_NUM5) {
            return 4096;
        }
        if (key == Canvas.KEY_NUM6) {
            return 8192;
        }
        if (key == Canvas.KEY_NUM7) {
            return 16384;
        }
        if (key == Canvas.KEY_NUM8) {
            return 32768;
        }
        if (key == Canvas.KEY_NUM9) {
            return 65536;
        }
        if (key == Canvas.KEY_NUM0) {
            return 131072;
        }
        if (key == Canvas.KEY_STAR) {
            return 262144;
        }
        if (key == Canvas.KEY_POUND) {
            return 524288;
        }
        return 0;
    }

    /**
     * If hideNotify had paused the game, resumePending makes the next paint clear key state, show
     * the saved image and restart music.
     */
    public void showNotify() {
        if (paused) {
            paused = false;
            resumePending = true;
        }
        this.repaint();
    }

    /**
     * Renders a still frame into the shared offscreen image. paint later blits it once
     * resumePending is set. If the image cannot be prepared, the frames go to a null Graphics.
     */
    public void hideNotify() {
        Graphics graphics = null;
        try {
            try {
                if (pauseImage == null) {
                    pauseImage = offscreen;
                    graphics = pauseImage.getGraphics();
                    graphics.setClip(0, 0, 240, 270);
                    graphics.setColor(-16777216);
                    graphics.fillRect(0, 0, 240, 270);
                    drawFooter(graphics);
                    graphics.setClip(0, 0, 240, 270);
                }
            } catch (Exception ignore) {
                pauseImage = null;
                graphics = null;
                System.gc();
            }
            // The checks after the first renderFrame see whatever screen that call leaves in
            // nextScreen.
            if (nextScreen == 4) {
                keysPressed |= 0x200000;
                this.renderFrame(graphics);
                if (nextScreen == 12) {
                    int savedSpeed = car.speed;
                    // The car is stopped for one frame and the HUD mode cleared; both are restored
                    // before the later frames.
                    car.speed = 0;
                    keysPressed |= 0x400000;
                    int savedHud = this.hudMode;
                    this.hudMode = 0;
                    this.renderFrame(graphics);
                    car.speed = savedSpeed;
                    keysPressed |= 0x400000;
                    this.hudMode = savedHud;
                    this.renderFrame(graphics);
                    keysPressed |= 0x400000;
                    this.renderFrame(graphics);
                } else if (nextScreen == 3) {
                    keysPressed |= 0x200000;
                    this.renderFrame(graphics);
                }
            } else if (nextScreen == 32) {
                helloSent = true;
                coins = 0;
                loading = true;
                setSoftKeys(menuData[2], null);
            } else if (nextScreen == 3) {
                // Screen 3 only rewinds frameTick to -11 and draws nothing.
                frameTick = -11;
            } else if (nextScreen != 8 && nextScreen != 7) {
                if (nextScreen == 12) {
                    int savedSpeed = car.speed;
                    car.speed = 0;
                    dirtyHud = true;
                    // nextScreen is switched to 8 before rendering, so screen 12 leaves hideNotify
                    // as screen 8.
                    nextScreen = 8;
                    this.renderFrame(graphics);
                    car.speed = savedSpeed;
                    keysPressed |= 0x400000;
                    dirtyHud = true;
                    this.renderFrame(graphics);
                } else if (nextScreen == 1) {
                    // Screen 1 draws only when sprites are loaded and the image graphics exist.
                    if (sprites != null && graphics != null) {
                        Font.clear(graphics);
                        sprites[0].drawGlyph(0, 53, 119, 0, 0);
                    }
                } else {
                    // Any other screen resets frameTick and marks the HUD for redraw without
                    // rendering.
                    frameTick = 0;
                    dirtyHud = true;
                }
            } else {
                keysPressed |= 0x400000;
                dirtyHud = true;
                this.renderFrame(graphics);
            }
        } catch (Exception ignore) {
        }
        // While paused is true, paint returns early, so the snapshot stays on screen until
        // showNotify.
        paused = true;
    }

    public void onResume() {
    }

    /**
     * Main loop. Paints while not paused and runs at 30 fps on screen 10 and 12 fps otherwise. It
     * ends when nextScreen becomes -1.
     */
    public void run() {
        // Runs until nextScreen is -1, then destroys the app.
        this.setFullScreenMode(true);
        while (nextScreen != -1) {
            lastFrameTime = System.currentTimeMillis();
            if (!paused) {
                this.repaint();
                this.serviceRepaints();
            }
            try {
                // Busy-waits the rest of the frame period: 1000/30 = 33 ms on screen 10 and
                // 1000/12 = 83 ms otherwise. A frame slower than this starts the next one at once.
                while (System.currentTimeMillis() - lastFrameTime < 1000 / (nextScreen == 10 ? 30 : 12)) {
                    Thread.sleep(0L);
                }
            } catch (Exception ignore) {
            }
        }
        if (nextScreen == -1) {
            GloftASPH.app.destroyApp(true);
        }
    }

    public void paint(Graphics g) {
        // edge-detect keys against the previous frame
        keysPressed = ~frameKeys & keysHeld;
        keysReleased = frameKeys & ~keysHeld;
        frameKeys = keysHeld;
        // These counters advance on every paint call, including paused ones.
        tickCount++;
        lastTick++;
        frameCount++;
        if (paused) {
            return;
        }
        // The first frame after a resume clears all key state, so keys held across the pause are
        // not reported as pressed.
        if (resumePending) {
            frameKeys = 0;
            keysPressed = 0;
            keysReleased = 0;
            keysHeld = 0;
            resumePending = false;
            try {
                if (pauseImage != null) {
                    g.setClip(0, 0, 240, 320);
                    // pauseImage is dropped after one blit, so later frames do not draw it again.
                    g.drawImage(pauseImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                    pauseImage = null;
                    System.gc();
                }
                if (currentMusic != -1) {
                    playMusic(currentMusic, -1, 100);
                }
            } catch (Exception ignore) {
            }
        }
        this.renderFrame(g);
        // Deferred releases from keyReleased are applied only after renderFrame has seen the
        // press.
        keysHeld &= ~keysReleasedPending;
        keysReleasedPending = 0;
    }

    /**
     * Clears race state, Actor statics and actor arrays, then frees sprite images and data.
     * sprites must be non-null with at least 44 slots.
     */
    public void resetState() {
        menuActor = null;
        if (level != null) {
            level.release();
        }
        level = null;
        Actor.anchorX = 0;
        Actor.velocity = 0;
        Actor.momentum = 0;
        Actor.brakeForce = 0;
        Actor.boostLevel = 0;
        Actor.gearAccel = 0;
        Actor.maxSpeed = 0;
        currentLap = 0;
        currentPosition = 0;
        finalPosition = -1;
        gameOver = false;
        dirtyHud = false;
        dirtyLabels = true;
        message = null;
        messageTimer = 0;
        lastEventId = -1;
        eventTimer = 0;
        pendingCount = 0;
        fillTime = -1;
        fillBlock = -1;
        ended = false;
        combo = -1;
        level = null;
        car = null;
        boss = null;
        cursor = null;
        effect = null;
        if (actors != null) {
            // The loops index 50 actors and effects and 10 order slots, so those arrays must be at
            // least that long. The shared static index is the loop variable and ends at 44.
            for (index = 0; index < 50; index++) {
                if (actors[index] != null) {
                    actors[index] = null;
                }
            }
            actors = null;
        }
        if (effects != null) {
            for (index = 0; index < 50; index++) {
                if (effects[index] != null) {
                    effects[index] = null;
                }
            }
            effects = null;
        }
        if (actorOrder != null) {
            for (index = 0; index < 10; index++) {
                if (actorOrder[index] != null) {
                    actorOrder[index] = null;
                }
            }
            actorOrder = null;
        }
        finalPosition = -1;
        message = null;
        actorCount = 0;
        // Slots with an image are flushed and released; data is dropped for every non-null slot.
        for (index = 0; index < 44; index++) {
            if (sprites[index] != null) {
                if (sprites[index].image != null) {
                    sprites[index].flush();
                    sprites[index].release();
                }
                sprites[index].data = null;
            }
        }
        System.gc();
    }
}
