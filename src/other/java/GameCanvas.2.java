/*
 * Loads packed game resources and drives the loading screens, menu navigation, MIDI music and
 * depth ordering of actors, all through static state shared across the canvas. openResource reads
 * a pack header of entry offsets and leaves resourceStream positioned at one entry. The loaders
 * then read little-endian values from that stream and close it. The staged loaders (loadGameStep,
 * loadMenuStep, loadMenuSprite, loadSprite) are called with rising step numbers, return true at
 * their last step, and grow a one-pixel progress line on row 268 as they go. Music is assembled in
 * memory into a MIDI byte array from stored chunks, and playMusic keeps at most one Player open.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class GameCanvas extends Canvas implements Runnable
{
    public static boolean suspended = false;
    public static Image moreGamesImage = null;
    public static Image gradientImage = null;
    public static Image[] screenshots = null;
    public static byte recordState = 0;
    public static String[] urls = null;
    /**
     * Shared scratch counter reused as a loop index by most methods here, as temp is. A method
     * called inside another's loop resets it: loadLevel and loadTexts both overwrite loopIndex.
     */
    public static int loopIndex;
    public static int temp;
    public static int innerIndex;
    public static int objectIndex;
    /**
     * Scratch byte array that holds each text while loadTexts reads it and the assembled MIDI data
     * in createMusicPlayer, which sets it back to null afterwards.
     */
    public static byte[] buffer;
    public static short[] textLengths;
    /**
     * Argument block handed to Actor constructors; loadGameStep allocates five slots and loadLevel
     * ten, so its length depends on which method last ran.
     */
    public static int[] params;
    public static Actor enemy;
    public static String currentText;
    public static Actor menuActor = null;
    public static Random random;
    public static Graphics screenGraphics;
    public static InputStream resourceStream;
    public static int scroll = 0;
    public static Sprite[] sprites;
    public static Actor[] actorOrder;
    public static Actor[] actors;
    public static Actor player;
    public static Level level;
    public static int loadProgress = 0;
    public static double progressStep = 0.0;
    public static String statusText;
    public static int scoreCounter;
    public static int challengeBonus;
    public static int challengeTarget;
    public static int challengeCount;
    /**
     * One slot per tracked count, all reset to zero by step 1 of loadGameStep before each game.
     */
    public static int[] counters = {0, 0, 0, 0, 0, 0, 0, 0};
    public static byte entryCount;
    /**
     * Read by loadMenuSprite as entryCount records of 65 bytes each. Byte 1 of a record is used as
     * an index into sprites.
     */
    public static byte[] entryTable;
    public int ticks = 0;
    public boolean animating = true;
    public static boolean firstLaunch = true;
    public int entryChoiceCount = 2;
    public int levelChoiceCount = 2;
    public static int frameCounter;
    public int loadedCount;
    public static int baseIndex;
    /**
     * Set by loadLevel to baseIndex + loadedCount - 2, with tailEnd two higher; both stay -1 until
     * a level has loaded.
     */
    public int tailStart = -1;
    public int tailEnd = -1;
    public static int enemyCount = 0;
    public static String resourcePath;
    public static String[] languages = {"EN"};
    public static String[] localePaths = {"/TEXT_EN.pak"};
    /**
     * Filled by loadVariousTables. Slot 0 is copied to the front of every MIDI buffer, and the
     * length of slot 1 is added to that buffer's size.
     */
    public static byte[][] midiHeaders = new byte[2][];
    public static short[][] shortTables = new short[4][];
    public static int[][] intTables = new int[2][];
    public static byte[][] musicChunks;
    public static byte[][] musicTracks;
    /**
     * Two bytes per music chunk, so 60 bytes cover the 30 chunks; createMusicPlayer reads the pair
     * at the first chunk's index shifted left by one.
     */
    public static byte[] midiDivisions;
    public int textCount;
    public static int selectedEntry = 0;
    public static int selectedSkin = 0;
    public static int gameMode = 0;
    public static int difficulty = 0;
    public static int selectedLevel = 0;
    public Sprite[] menuSprites;
    public boolean fullRedraw;
    public Actor avatar;
    /**
     * Highlighted item per menu depth; selectMenuItem clears the slot of each depth it enters and
     * reads slot 2 as the difficulty.
     */
    public int[] menuSelections = {0, 0, 0, 0, 0};
    /**
     * Per depth, the row of menuItemTable shown at that depth; selectMenuItem writes slots 1 to 3.
     */
    public int[] menuScreens = {-1, 0, 0, 0, 0};
    public int menuDepth = 0;
    public int[] currentMenuItems;
    /**
     * Rows are menu screens, and the values are item numbers that selectMenuItem acts on, such as
     * 15 to 22.
     */
    public int[][] menuItemTable = {{15, 16, 17, 18, 20, 19}, {21, 22}, new int[0], new int[0], {172, 173, 174}, {25, 179, 182},
            {32, 32, 32, 32, 32}};
    /**
     * Pack file currently indexed by entryOffsets, entrySizes and headerSize, so a later
     * openResource call on the same string can reuse the index without reading it again.
     */
    public static String cachedName;
    public static int resourceCount;
    public static int[] entryOffsets;
    public static int headerSize;
    public static int[] entrySizes;
    public static int sortRight;
    public static int sortPivot;
    public static Actor swapTemp;
    /**
     * One Player slot per music track, created lazily by createMusicPlayer.
     */
    public static Player[] players;
    public static boolean musicOn = true;
    /**
     * Passed to VolumeControl.setLevel, whose scale runs from 0 to 100.
     */
    public static int volumeLevel = 66;
    /**
     * Track last started, or last requested while music was off; -1 before any.
     */
    public static int currentMusic = -1;
    /**
     * Per font table, maps a character code to a glyph number; filled by loadGlyphTables.
     */
    public static short[][] glyphIndex;
    public static short[][] glyphMetrics;
    public static int textStyle;
    public static byte[][] texts;
    public static int nextState;
    public static int postGameStep = 0;

    /**
     * The locale is cut to the two characters just before its last three, so "en-US" gives "EN". A
     * missing property, or one shorter than five characters, throws and falls back to "EN".
     */
    public void detectLocale() {
        try {
            final String sPlayerLocale = System.getProperty("microedition.locale");
            this.setLocale(sPlayerLocale.substring(sPlayerLocale.length() - 5, sPlayerLocale.length() - 3).toUpperCase());
        }
        catch (final Exception ex) {
            this.setLocale("EN");
        }
    }

    /**
     * Starts from the first locale path and swaps in the path of any matching language code; with
     * one language listed, only index 0 is checked.
     */
    public void setLocale(final String sPlayerLocale) {
        GameCanvas.resourcePath = GameCanvas.localePaths[0];
        for (GameCanvas.loopIndex = 0; GameCanvas.loopIndex < 1; ++GameCanvas.loopIndex) {
            if (sPlayerLocale.compareTo(GameCanvas.languages[GameCanvas.loopIndex]) == 0) {
                GameCanvas.resourcePath = GameCanvas.localePaths[GameCanvas.loopIndex];
            }
        }
    }

    /**
     * Step 0 loads text entries 0 and 1 and moves the bar to 5, then returns false so the caller
     * goes on to step 1. Step 1 loads the level, starts music and sets up the challenge; it and
     * any other step return true.
     */
    public boolean loadGameStep(int step) {
        params = new int[5];
        screenGraphics.setClip(0, 0, 240, 270);
        screenGraphics.setColor(-16777216);
        screenGraphics.fillRect(0, 0, 240, 270);
        textStyle = 0;
        switch (step) {
            case 0:
                {
                    loadTexts(0);
                    textStyle = 0;
                    drawText(texts[34], 236, 264, Graphics.BOTTOM | Graphics.RIGHT);
                    screenGraphics.setColor(-12124160);
                    screenGraphics.fillRect(0, 268, 240, 1);
                    loadProgress = 1;
                    drawProgressBar();
                    resetInput();
                    loadProgress++;
                    drawProgressBar();
                    loadTexts(1);
                    loadProgress += 3;
                    drawProgressBar();
                    return false;
                }
            case 1:
                {
                    loadProgress++;
                    drawProgressBar();
                    loopIndex = 0;
                    stopMusic();
                    // loadLevel returns true on every path, so this loop calls it once.
                    while (!loadLevel(selectedLevel, loopIndex++)) {}
                    int seed = (int) System.currentTimeMillis() >> 3;
                    if (seed < 0) {
                        seed = -seed;
                    }
                    // one of the first four tracks, picked from the clock
                    playMusic(0 + (seed & 3), 99, 100);
                    frameCounter = 0;
                    scoreCounter = 0;
                    // Mode 1 with difficulty 0, 1 or 2 gets a target, count and bonus. Any other
                    // mode zeroes the target and count but leaves challengeBonus unchanged; mode 1
                    // with another difficulty changes none of the three.
                    if (gameMode != 1) {
                        challengeTarget = 0;
                        challengeCount = 0;
                    } else if (difficulty == 0) {
                        challengeTarget = 400;
                        challengeCount = 2;
                        challengeBonus = 5000;
                    } else if (difficulty == 1) {
                        challengeTarget = 600;
                        challengeCount = 3;
                        challengeBonus = 10000;
                    } else if (difficulty == 2) {
                        challengeTarget = 1000;
                        challengeCount = 5;
                        challengeBonus = 25000;
                    }
                    loopIndex = 0;
                    while (loopIndex < 8) {
                        counters[loopIndex] = 0;
                        loopIndex++;
                    }
                    screenGraphics.setColor(-41472);
                    screenGraphics.fillRect(0, 268, 240, 1);
                    break;
                }
            default:
                break;
        }
        return true;
    }

    public void loadVariousTables() {
        // Entry 0 of the pack holds, in order, two length-prefixed byte blocks, four
        // length-prefixed tables of 16-bit values and two of 32-bit values. Each length and value
        // is low byte first, so bytes 0x34 then 0x12 read as 0x1234. Any read failure is swallowed
        // and leaves the later tables unset.
        openResource("/VARIOUS.pak", 0);
        try {
            loopIndex = 0;
            while (loopIndex < 2) {
                temp = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8;
                midiHeaders[loopIndex] = new byte[temp];
                resourceStream.read(midiHeaders[loopIndex]);
                loopIndex++;
            }
            loopIndex = 0;
            while (loopIndex < 4) {
                temp = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8;
                shortTables[loopIndex] = new short[temp];
                innerIndex = 0;
                while (innerIndex < temp) {
                    shortTables[loopIndex][innerIndex] = (short) (resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8);
                    innerIndex++;
                }
                loopIndex++;
            }
            loopIndex = 0;
            while (loopIndex < 2) {
                temp = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8;
                intTables[loopIndex] = new int[temp];
                innerIndex = 0;
                while (innerIndex < temp) {
                    intTables[loopIndex][innerIndex] = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8
                            | ((resourceStream.read() & 0xff) << 16 | (resourceStream.read() & 0xff) << 24);
                    innerIndex++;
                }
                loopIndex++;
            }
            try {
                resourceStream.close();
                resourceStream = null;
            } catch (Exception e1) {}
        } catch (Exception e1) {}
        System.gc();
    }

    /**
     * Builds the Level, the player and one actor per entity, then builds sprite images for every
     * sprite the level's objects use. It returns true on every path, including when the level has
     * no entity data.
     */
    public boolean loadLevel(int levelIndex, int step) {
        loadProgress += 2;
        drawProgressBar();
        level = new Level(levelIndex);
        params = new int[10];
        params[1] = 18;
        // The player's sprite index comes from byte 1 of the selected entry's 65-byte record.
        player = new Actor(sprites[entryTable[selectedEntry * 65 + 1]], 1, params, true);
        player.variant = selectedSkin;
        if (Level.entityData == null) {
            return true;
        }
        // shift the first five settings, keeping the second one as it was
        temp = Level.settings[1];
        loopIndex = 0;
        while (loopIndex < 5) {
            // Example: a stored value of 30 becomes 8. The cast to byte wraps values below -128.
            Level.settings[loopIndex] = (byte) (Level.settings[loopIndex] - 22);
            loopIndex++;
        }
        Level.settings[1] = (byte) temp;
        loadProgress += 2;
        drawProgressBar();
        loopIndex = 0;
        while (loopIndex < 44) {
            if (sprites[loopIndex] != null) {
                // Dropping frameImages before prepare() releases the previous level's images
                // before new ones are built.
                sprites[loopIndex].frameImages = null;
                sprites[loopIndex].prepare();
            }
            loopIndex++;
        }
        System.gc();
        if (gameMode == 1) {
            loopIndex = 1;
        } else {
            // In mode 1 only one entity is loaded; otherwise there is one per 7-byte record.
            loopIndex = Level.entityData.length / 7;
        }
        loadedCount = loopIndex;
        loadProgress += 3;
        drawProgressBar();
        // Spreads the rest of the bar over 12 units per entity (plus one more for the player) and
        // one unit per object. Example: at 20 with 3 entities and 32 objects, 80 / (48 + 32) =
        // 1.0, so each step adds one whole unit.
        progressStep = (double) (100 - loadProgress) / ((loopIndex + 1) * 12 + Level.objectCount);
        Actor.player.sprite.buildImages(12, 0, 255, Level.palette);
        float enemyProgress = 0.0F;
        temp = 0;
        while (temp < loopIndex) {
            // Below 1 per step, the fraction is summed. From the point the sum reaches 1, each
            // step adds one unit to the bar.
            if (progressStep < 1.0) {
                enemyProgress = (float) (enemyProgress + progressStep);
                if (enemyProgress >= 1.0F) {
                    loadProgress++;
                    drawProgressBar();
                }
            } else {
                loadProgress = (int) (loadProgress + progressStep);
                drawProgressBar();
            }
            // each entity takes 7 bytes in the level data
            params[0] = temp;
            // Bytes 0 and 1 of the record form a little-endian value: 0x10 then 0x02 gives 528.
            params[3] = Level.entityData[temp * 7 + 0] & 0xff | (Level.entityData[temp * 7 + 0 + 1] & 0xff) << 8;
            params[4] = Level.entityData[temp * 7 + 3];
            params[5] = selectedEntry;
            // params[5] is the selected entry, so every enemy uses the same sprite index as the
            // player.
            enemy = new Actor(sprites[entryTable[params[5] * 65 + 1]], 4, params, true);
            if (enemy.sprite.builtImages == null) {
                enemy.variant = player.variant;
                enemy.sprite.buildImages(12, 0, 255, Level.palette);
                enemy.sprite.buildAnimation(0);
                enemy.sprite.buildAnimation(4);
                enemy.sprite.buildAnimation(5);
                enemy.sprite.buildAnimation(9);
                enemy.sprite.buildAnimation(10);
                enemy.sprite.buildAnimation(14);
            } else {
                // When the sprite is already built, the 12 units this entity was weighted with in
                // progressStep are added at once.
                loadProgress += 12;
            }
            temp++;
        }
        enemyCount = loadedCount;
        tailStart = baseIndex + loadedCount - 2;
        tailEnd = baseIndex + loadedCount;
        float objectProgress = 0.0F;
        objectIndex = 0;
        while (objectIndex < Level.objectCount) {
            if (progressStep < 1.0) {
                objectProgress = (float) (objectProgress + progressStep);
                if (objectProgress >= 1.0F) {
                    loadProgress++;
                    drawProgressBar();
                }
            } else {
                loadProgress = (int) (loadProgress + progressStep);
                drawProgressBar();
            }
            // The builtImages check builds each shared sprite only once, however many objects use
            // it. Objects that use the player's sprite do not get selectVariant, so the player's
            // variant stays.
            if (sprites[Level.objects[objectIndex][2]] != null && sprites[Level.objects[objectIndex][2]].builtImages == null) {
                sprites[Level.objects[objectIndex][2]].buildImages(12, 0, 255, Level.palette);
                if (entryTable[selectedEntry * 65 + 1] != Level.objects[objectIndex][2]) {
                    sprites[Level.objects[objectIndex][2]].selectVariant(Level.objects[objectIndex][7]);
                }
            }
            objectIndex++;
        }
        // Sprites 27, 42 and 43 are built on every level, whether or not an object refers to them.
        sprites[27].buildImages(12, 0, 255, Level.palette);
        sprites[42].buildImages(12, 0, 255, Level.palette);
        sprites[43].buildImages(12, 0, 255, Level.palette);
        return true;
    }

    public void loadGlyphTables() {
        glyphIndex = new short[2][];
        glyphMetrics = new short[2][3];
        // Entry 3 holds two font tables. Each has a glyph count, the highest character code, three
        // metrics, then one character code per glyph.
        openResource("/VARIOUS.pak", 3);
        int table = 0;
        try {
            for (; table < 2; table++) {
                short glyphCount = (short) (resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8);
                // The array is sized to the highest code plus one, so that code itself is a valid
                // index. Codes with no glyph keep 0, the same value as glyph 0.
                glyphIndex[table] = new short[(resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8) + 1];
                for (short metric = 0; metric < 3; metric++) {
                    glyphMetrics[table][metric] = (short) (resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8);
                }
                // maps each character code to its glyph number
                for (short glyph = 0; glyph < glyphCount; glyph++) {
                    // Example: codes 65, 66 and 67 read in order set glyphIndex[65] = 0, [66] = 1
                    // and [67] = 2.
                    glyphIndex[table][resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8] = glyph;
                }
            }
        } catch (Exception e1) {}
        try {
            resourceStream.close();
            resourceStream = null;
        } catch (Exception e1) {}
        System.gc();
    }

    /**
     * Joins the track's chunks into a single Standard MIDI File in memory and realizes a Player
     * for it. loadVariousTables and loadMusic must have run first. Any failure leaves the slot as
     * it was.
     */
    public static void createMusicPlayer(int track) {
        if (track >= 0 && track <= 6) {
            if (players == null) {
                players = new Player[6];
            }
            try {
                temp = 0;
                loopIndex = 0;
                // Every chunk except the last loses its final 4 bytes. Example: chunks of 100, 50
                // and 30 bytes give 96 + 46 + 30 = 172 bytes of track data.
                while (loopIndex < musicTracks[track].length) {
                    temp += musicChunks[musicTracks[track][loopIndex]].length;
                    if (loopIndex != musicTracks[track].length - 1) {
                        temp -= 4;
                    }
                    loopIndex++;
                }
                // In a Standard MIDI File, the 14-byte MThd chunk and the 8-byte MTrk chunk header
                // take the first 22 bytes. Bytes 12–13 hold the division and bytes 18–21 the track
                // length.
                buffer = new byte[temp + 22 + midiHeaders[1].length];
                System.arraycopy(midiHeaders[0], 0, buffer, 0, midiHeaders[0].length);
                // time division of the MIDI header
                System.arraycopy(midiDivisions, musicTracks[track][0] << 1, buffer, 12, 2);
                // track length, big endian
                buffer[18] = (byte) (temp >>> 24);
                buffer[19] = (byte) (temp >>> 16);
                buffer[20] = (byte) (temp >>> 8);
                buffer[21] = (byte) (temp & 0xff);
                temp = 22;
                loopIndex = 0;
                // Chunks are appended from byte 22 on, using the same trimmed lengths as the size
                // pass, so the copies fill exactly the counted track length.
                while (loopIndex < musicTracks[track].length) {
                    int chunkLength;
                    if (loopIndex != musicTracks[track].length - 1) {
                        chunkLength = musicChunks[musicTracks[track][loopIndex]].length - 4;
                    } else {
                        chunkLength = musicChunks[musicTracks[track][loopIndex]].length;
                    }
                    System.arraycopy(musicChunks[musicTracks[track][loopIndex]], 0, buffer, temp, chunkLength);
                    temp += chunkLength;
                    loopIndex++;
                }
                players[track] = Manager.createPlayer(new ByteArrayInputStream(buffer), "audio/midi");
                players[track].realize();
            } catch (Exception e1) {}
            buffer = null;
            return;
        }
    }

    public void loadMusic() {
        // Entry 0 of the pack is 30 chunks read back to back, each sized from the offset
        // differences openResource computed. Then come one skipped byte, the 60-byte division
        // table and six tracks, each a length byte followed by that many chunk indices.
        openResource("/MUSIC.pak", 0);
        try {
            musicChunks = new byte[30][];
            for (int chunk = 0; chunk < 30; chunk++) {
                musicChunks[chunk] = new byte[entrySizes[chunk]];
                resourceStream.read(musicChunks[chunk]);
            }
            resourceStream.read();
            midiDivisions = new byte[60];
            resourceStream.read(midiDivisions);
            musicTracks = new byte[6][];
            for (int track = 0; track < 6; track++) {
                musicTracks[track] = new byte[resourceStream.read() & 0xff];
                resourceStream.read(musicTracks[track]);
            }
        } catch (Exception e1) {}
        try {
            resourceStream.close();
            resourceStream = null;
        } catch (Exception e1) {}
        System.gc();
    }

    /**
     * The call with 0 creates the array and opens the pack. Calls 1 to 43 read the next sprite
     * from the same open stream, so they must come in order with nothing else reading
     * resourceStream between them. Index 43 closes the stream and returns true.
     */
    public boolean loadSprite(int spriteIndex) {
        if (spriteIndex == 0) {
            if (sprites == null) {
                sprites = new Sprite[44];
            }
            openResource("/SPRITE.pak", 0);
        }
        sprites[spriteIndex] = new Sprite();
        sprites[spriteIndex].load(resourceStream);
        sprites[spriteIndex].prepare();
        if (spriteIndex == 43) {
            try {
                resourceStream.close();
                resourceStream = null;
            } catch (Exception e1) {}
            System.gc();
            return true;
        }
        return false;
    }

    public void loadTexts(int entry) {
        // An entry holds a 16-bit count, then one 16-bit length per text, then the text bytes back
        // to back. It replaces any previously loaded set.
        openResource(resourcePath, entry);
        try {
            loopIndex = (short) (resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8);
            if (texts != null) {
                temp = 0;
                while (temp < textCount) {
                    texts[temp] = null;
                    temp++;
                }
                texts = null;
            }
            textCount = loopIndex;
            texts = new byte[loopIndex][];
            textLengths = new short[loopIndex];
            temp = 0;
            while (temp < loopIndex) {
                textLengths[temp] = (short) (resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8);
                temp++;
            }
            temp = 0;
            while (temp < loopIndex) {
                buffer = new byte[textLengths[temp]];
                resourceStream.read(buffer);
                texts[temp] = buffer;
                temp++;
            }
        } catch (Exception e1) {}
        try {
            resourceStream.close();
            resourceStream = null;
        } catch (Exception e1) {}
        System.gc();
    }

    /**
     * Steps 0 to 4 each do one part of the menu setup and return false; step 5 sets the soft keys
     * and returns true. After steps 0 to 4 the bar is 240 * step / 4 wide, so step 1 draws 60
     * pixels and step 4 the full 240.
     */
    public boolean loadMenuStep(int step) {
        switch (step) {
            case 0:
                {
                    setSoftKeys(null, null);
                    screenGraphics.setColor(-16777216);
                    screenGraphics.fillRect(0, 0, 240, 270);
                    textStyle = 0;
                    drawText(texts[33], 236, 264, Graphics.BOTTOM | Graphics.RIGHT);
                    screenGraphics.setColor(-12124160);
                    screenGraphics.fillRect(0, 268, 240, 1);
                    break;
                }
            case 1:
                System.gc();
                gradientImage = Image.createImage(240, 270);
                if (gradientImage.isMutable()) {
                    Graphics graphics = gradientImage.getGraphics();
                    // Each pass paints a row and its mirror, and later passes overwrite earlier
                    // ones. Each row ends with the blue of the higher pass that hit it: row 0 ends
                    // at 0 (from pass 270), row 27 at 27 * 255 / 135 = 51, and row 135 at 255. The
                    // gradient is brightest in the middle.
                    for (int line = 0; line <= 270; line++) {
                        graphics.setColor(0, 0, (270 - line) * 255 / 135 & 0xff);
                        graphics.drawLine(0, line, 240, line);
                        graphics.drawLine(0, 270 - line, 240, 270 - line);
                    }
                }
                break;
            case 2:
                urls = new String[4];
                urls[0] = GloftASPH.instance.getAppProperty("URL-ASP2");
                urls[1] = GloftASPH.instance.getAppProperty("URL-PPTT");
                urls[2] = GloftASPH.instance.getAppProperty("URL-MDPL");
                urls[3] = GloftASPH.instance.getAppProperty("URL-OPERATOR");
                break;
            case 3:
                {
                    if (moreGamesImage == null) {
                        try {
                            moreGamesImage = Image.createImage("/more_games.png");
                        } catch (Exception e1) {}
                    }
                    screenshots = new Image[3];
                    int shot = 0;
                    try {
                        // Screenshots load until the first one fails; that slot and the later ones
                        // stay null.
                        for (; shot < 3; shot++) {
                            screenshots[shot] = Image.createImage(new StringBuffer().append("/Shot").append(shot).append(".png")
                                    .toString());
                        }
                        break;
                    } catch (Exception e1) {
                        break;
                    }
                }
            case 4:
                {
                    // Opens SPRITE.pak and reads sprite 0, leaving the stream positioned for
                    // loadSprite(1) onward.
                    loadSprite(0);
                    // recordState turns nonzero here, so loadRecord runs only on the first pass
                    // through this step.
                    if (recordState == 0) {
                        recordState = 1;
                        loadRecord(true);
                    }
                    break;
                }
            case 5:
                setSoftKeys(texts[206], null);
                return true;
            default:
                break;
        }
        screenGraphics.setColor(-41472);
        screenGraphics.fillRect(0, 268, 240 * step / 4, 1);
        return false;
    }

    /**
     * Index 0 clears the screen, reloads texts and opens MENU.pak. Indices 1 to 28 read menu
     * sprites in order from the same stream, and index 29 reads the entry table, closes the stream
     * and returns true. The bar grows as 240 * index / 29.
     */
    public boolean loadMenuSprite(int spriteIndex) {
        if (spriteIndex == 0) {
            resetInput();
            screenGraphics.setColor(-16777216);
            screenGraphics.fillRect(0, 0, 240, 270);
            loadTexts(0);
            textStyle = 0;
            drawText(texts[33], 236, 264, Graphics.BOTTOM | Graphics.RIGHT);
            screenGraphics.setColor(-12124160);
            screenGraphics.fillRect(0, 268, 240, 1);
            if (menuSprites == null) {
                menuSprites = new Sprite[30];
            }
            openResource("/MENU.pak", 0);
        }
        // the last entry of the menu pack holds the entry table, 65 bytes per entry
        if (spriteIndex == 29) {
            try {
                entryCount = (byte) resourceStream.read();
                entryTable = new byte[entryCount * 65];
                resourceStream.read(entryTable);
            } catch (Exception e1) {}
        } else {
            menuSprites[spriteIndex] = new Sprite();
            menuSprites[spriteIndex].load(resourceStream);
            menuSprites[spriteIndex].prepare();
        }
        if (spriteIndex == 29) {
            try {
                resourceStream.close();
                resourceStream = null;
            } catch (Exception e1) {}
            System.gc();
            return true;
        }
        screenGraphics.setColor(-41472);
        screenGraphics.fillRect(0, 268, 240 * spriteIndex / 29, 1);
        return false;
    }

    /**
     * Returns a vertical shift in 20-pixel steps. With fullRedraw, item 0 at scroll -3 gives -60.
     * Otherwise only items past the fifth move, so item 7 at scroll 0 gives 40. A negative step
     * count is clamped to 0.
     */
    public int itemOffset(int item) {
        if (fullRedraw) {
            int shift = -item - scroll;
            if (shift < 0) {
                shift = 0;
            }
            return -shift * 20;
        }
        int shift = item - 5 - scroll;
        if (shift < 0) {
            shift = 0;
        }
        return shift * 20;
    }

    /**
     * Items 15, 18, 19 and 20 set nextState without changing menu depth. Any other item goes one
     * level deeper and picks that level's screen, whose row of menuItemTable becomes
     * currentMenuItems. Example: item 16 after the first launch shows screen 1 (items 21 and 22).
     * Item 22 then sets mode 1 and shows screen 4.
     */
    public void selectMenuItem(int item) {
        if (item == 15) {
            selectedEntry = randomInt(0, entryChoiceCount);
            // If randomInt returns its upper bound, the result is pulled back to the last valid
            // index.
            if (selectedEntry == entryChoiceCount) {
                selectedEntry = entryChoiceCount - 1;
            }
            selectedLevel = randomInt(0, levelChoiceCount);
            if (selectedLevel == levelChoiceCount) {
                selectedLevel = levelChoiceCount - 1;
            }
            freeMenu();
            gameMode = 0;
            scroll = 0;
            nextState = 5;
        } else if (item == 18) {
            nextState = 31;
            stopMusic();
        } else if (item == 20) {
            nextState = 27;
            stopMusic();
        } else if (item == 19) {
            nextState = 9;
            postGameStep = 0;
            stopMusic();
        } else {
            menuDepth++;
            menuSelections[menuDepth] = 0;
            if (menuDepth == 1) {
                if (item == 16) {
                    if (firstLaunch) {
                        stopMusic();
                        gameMode = 0;
                        menuScreens[menuDepth] = 2;
                    } else {
                        menuScreens[menuDepth] = 1;
                    }
                } else if (item == 17) {
                    menuScreens[menuDepth] = 5;
                }
            } else if (menuDepth == 2) {
                if (item == 21) {
                    gameMode = 0;
                    menuScreens[menuDepth] = 2;
                    stopMusic();
                } else if (item == 22) {
                    gameMode = 1;
                    menuScreens[menuDepth] = 4;
                }
            } else if (menuDepth == 3 && menuScreens[2] == 4) {
                selectedLevel = randomInt(0, levelChoiceCount);
                if (selectedLevel == levelChoiceCount) {
                    selectedLevel = levelChoiceCount - 1;
                }
                difficulty = menuSelections[menuDepth - 1];
                menuScreens[menuDepth] = 3;
                stopMusic();
            }
            currentMenuItems = menuItemTable[menuScreens[menuDepth]];
        }
    }

    /**
     * menuSprites must already exist, because all 30 slots are cleared without a null check.
     */
    public void freeMenu() {
        loopIndex = 0;
        while (loopIndex < 30) {
            menuSprites[loopIndex] = null;
            loopIndex++;
        }
        avatar = null;
        menuActor = null;
        System.gc();
    }

    // opens a pack file and skips to the given entry; a negative entry only reads the header
    public static boolean openResource(String name, int entry) {
        // This is a reference comparison: the same string literal passed again matches because
        // Java interns literals, but an equal string built at run time takes the full header read
        // below. A match reopens the file and skips past the header plus the entry offset, since
        // offsets count from the end of the header.
        if (name == cachedName) {
            if (resourceStream != null) {
                try {
                    resourceStream.close();
                    resourceStream = null;
                } catch (Exception e1) {}
            }
            try {
                resourceStream = cachedName.getClass().getResourceAsStream(cachedName);
                resourceStream.skip(entryOffsets[entry] + headerSize);
                return true;
            } catch (Exception e1) {
                return true;
            }
        }
        cachedName = name;
        try {
            resourceStream = cachedName.getClass().getResourceAsStream(name);
            resourceCount = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8;
            // The header is a 2-byte count followed by one 4-byte offset per entry, so 30 entries
            // give 2 + 120 = 122 bytes.
            headerSize = 2 + (resourceCount << 2);
            entryOffsets = new int[resourceCount];
            entrySizes = new int[resourceCount];
            for (int offset = 0; offset < resourceCount; offset++) {
                entryOffsets[offset] = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8
                        | ((resourceStream.read() & 0xff) << 16 | (resourceStream.read() & 0xff) << 24);
                if (offset != 0) {
                    // Sizes are differences of neighbouring offsets, so the last entry's size
                    // stays 0.
                    entrySizes[offset - 1] = entryOffsets[offset] - entryOffsets[offset - 1];
                }
            }
            if (entry < 0) {
                try {
                    resourceStream.close();
                    resourceStream = null;
                } catch (Exception e1) {}
                System.gc();
            } else if (entry >= 0 || entry < resourceCount) {
                // The stream already sits at the end of the header here, so skipping the bare
                // offset lands on the entry.
                resourceStream.skip(entryOffsets[entry]);
            }
            return true;
        } catch (Exception e1) {
            return false;
        }
    }

    /**
     * With music off, only the requested track is remembered. With music on, a valid track is
     * started unless it is already current and its Player is STARTED or PREFETCHED. Example:
     * asking again for track 2 while it plays does nothing.
     */
    public static void playMusic(int track, int loopCount, int volumeHint) {
        if (!musicOn && currentMusic != track) {
            currentMusic = track;
        }
        if (musicOn && track >= 0 && track < 6 && (currentMusic != track || players == null || players[currentMusic] == null
                || players[currentMusic].getState() != Player.STARTED && players[currentMusic].getState() != Player.PREFETCHED)) {
            if (players == null || players[track] == null) {
                createMusicPlayer(track);
            }
            try {
                if (players != null) {
                    // Stops whatever is playing and closes every Player except the requested one,
                    // so at most one stays allocated.
                    for (int other = 0; other < 6; other++) {
                        if (players[other] != null) {
                            if (players[other].getState() == Player.STARTED) {
                                players[other].stop();
                            }
                            if (other != track) {
                                if (players[other].getState() == Player.PREFETCHED) {
                                    players[other].deallocate();
                                }
                                players[other].close();
                                players[other] = null;
                            }
                        }
                    }
                    System.gc();
                }
                ((VolumeControl) players[track].getControl("VolumeControl")).setLevel(volumeLevel);
                players[track].setLoopCount(loopCount);
                players[track].start();
                currentMusic = track;
            } catch (Exception e1) {}
            return;
        }
    }

    // quicksort of the actors by depth, the last element of the range as pivot
    public static void sortActors(int low, int high) {
        // Sorts actorOrder[low..high] in place by ascending depth, in Hoare style: scans from both
        // ends stop at values equal to the pivot, and the pivot is then swapped into its final
        // slot. Example: depths 3, 1, 2 swap to 1, 3, 2, then the pivot moves to give 1, 2, 3.
        // sortRight and sortPivot are static, but recursive calls change them only after this
        // call's partition loop is done with them.
        if (high <= low) {
            return;
        }
        int left = low - 1;
        sortRight = high;
        sortPivot = actorOrder[high].depth;
        while (true) {
            if (actorOrder[++left].depth < sortPivot) {
                continue;
            }
            // The sortRight != low check stops the right scan at the start of the range when every
            // depth there is above the pivot.
            while (sortPivot < actorOrder[--sortRight].depth && sortRight != low) {}
            if (left >= sortRight) {
                swapTemp = actorOrder[left];
                actorOrder[left] = actorOrder[high];
                actorOrder[high] = swapTemp;
                sortActors(low, left - 1);
                sortActors(left + 1, high);
                return;
            }
            swapTemp = actorOrder[left];
            actorOrder[left] = actorOrder[sortRight];
            actorOrder[sortRight] = swapTemp;
        }
    }
}
