/*
 * Builds the game's binary resource packs from code and from one text file, and writes each to the
 * output directory. Sprite sheets collect palettes, run-length pixel modules, frames and
 * animations in a Sheet. Its bytes method then turns them into one blob. Car, price, track, sound
 * and text tables are written directly into little-endian Buf buffers. Every pack wraps its
 * entries in the offset-indexed container built by pack. Entry indices come only from the order in
 * which entries are added. The colour arrays are shared: CAR_COLOURS feeds sprites, menu pictures
 * and the car table, and SKY_RGB feeds the hover palettes and the stage colours.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes the game's seven resource packs: placeholder art (plain boxes and a bitmap font), the
 * car and price tables, eight tracks, short MIDI sounds and the texts of TEXT_EN.txt.
 * Usage: java src/packs/Packs.java outDir [textFile]
 */
public class Packs {

    /**
     * args[0] is required; each pack is built fully in memory and then written in one call, so a
     * failing check stops the run before the remaining packs are written.
     */
    public static void main(String[] args) throws IOException {
        File out = new File(args[0]);
        // The result of mkdirs is ignored; if the directory cannot be made, the first write fails
        // with an IOException instead.
        out.mkdirs();
        String texts = args.length > 1 ? args[1] : "src/packs/TEXT_EN.txt";
        write(out, "SPRITE.pak", sprites());
        write(out, "MENU.pak", menu());
        write(out, "SKYLINE.pak", skylines());
        write(out, "VARIOUS.pak", various());
        // The text pack is a container with a single entry that holds all three tables.
        write(out, "TEXT_EN.pak", pack(List.of(texts(texts))));
        write(out, "SOUNDS.pak", sounds());
        write(out, "STAGE.pak", stages());
    }

    static void write(File dir, String name, byte[] data) throws IOException {
        // Files.write creates the file or truncates an existing one.
        Files.write(new File(dir, name).toPath(), data);
    }

    static void check(boolean ok, String what) {
        // Every format limit in this class goes through here, so any oversize value aborts the
        // whole run with the given message.
        if (!ok) throw new IllegalStateException(what);
    }

    /** Little-endian byte buffer. */
    static class Buf extends ByteArrayOutputStream {
        /**
         * ByteArrayOutputStream.write keeps only the low 8 bits, so u8(-14) stores 0xF2 and
         * u8(300) stores 0x2C; all wider writers rely on this.
         */
        Buf u8(int v) { write(v); return this; }
        /**
         * Low byte first: u16(0x1234) writes 0x34 0x12.
         */
        Buf u16(int v) { return u8(v).u8(v >> 8); }
        Buf u32(int v) { return u16(v).u16(v >> 16); }
        Buf put(byte[] b) { write(b, 0, b.length); return this; }
        /**
         * Big-endian variant for the MIDI headers: be16(96) writes 0x00 0x60.
         */
        Buf be16(int v) { return u8(v >> 8).u8(v); }
        Buf be32(int v) { return be16(v >> 16).be16(v); }
        /**
         * ISO-8859-1 gives exactly one byte per character.
         */
        Buf ascii(String s) { return put(s.getBytes(StandardCharsets.ISO_8859_1)); }
    }

    /** Pack container: entry count, offsets, data; one trailing offset gives the last size. */
    static byte[] pack(List<byte[]> entries) {
        Buf b = new Buf();
        // The count is one more than the entries, because entry i spans offset i to offset i+1.
        b.u16(entries.size() + 1);
        int offset = 0;
        // Offsets are relative to the start of the data block: entries of 3 and 5 bytes give count
        // 3, then offsets 0, 3, 8. An empty entry gives two equal offsets.
        b.u32(0);
        for (byte[] e : entries) b.u32(offset += e.length);
        for (byte[] e : entries) b.put(e);
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- colours

    static final int WHITE = 0xFFF, YELLOW = 0xFE2, GREY = 0xAAA, RED = 0xF43, GREEN = 0x5E5,
            ORANGE = 0xF80, BLUE = 0x46F, DARK = 0x222;

    /** A palette of 12-bit colours: entry 0 transparent, then the given RGB colours opaque. */
    static int[] pal(int... rgb) {
        // p[0] stays 0, so its alpha nibble is zero and colour index 0 draws nothing.
        int[] p = new int[rgb.length + 1];
        // For example pal(WHITE, ORANGE) is {0x0000, 0xFFFF, 0xFF80}.
        for (int i = 0; i < rgb.length; i++) p[i + 1] = 0xF000 | rgb[i];
        return p;
    }

    /** 12-bit RGB to 32-bit opaque ARGB. */
    static int argb(int rgb) {
        // Each 4-bit channel times 17 spans 0..255: 0xF43 becomes 0xFFFF4433.
        return 0xFF000000 | (rgb >> 8 & 15) * 17 << 16 | (rgb >> 4 & 15) * 17 << 8 | (rgb & 15) * 17;
    }

    // ---------------------------------------------------------------- sheets

    static final int FLIP_V = 0x40 << 8;  // module flag: vertical flip

    /** A sprite sheet in tiled mode: palettes, modules (RLE pixels), frames, animations. */
    static class Sheet {
        /**
         * All palettes must match the first one's length, and that length also bounds the colour
         * indices accepted by module.
         */
        final List<int[]> pals = new ArrayList<>();
        /**
         * Run-length pixel bytes of every module, back to back; each module records its start
         * offset here.
         */
        final Buf pix = new Buf();
        final List<int[]> mods = new ArrayList<>();     // w, h, pixel offset
        final List<int[]> frames = new ArrayList<>();   // module, x, y triples
        final List<int[]> anims = new ArrayList<>();    // frame, duration pairs
        /**
         * Cache keyed "char:ink", so a character repeated in several texts shares one module.
         */
        final Map<String, Integer> glyphs = new HashMap<>();

        Sheet(int[]... palettes) {
            for (int[] p : palettes) pals.add(p);
        }

        int module(int w, int h, int[] px) {
            // Width and height must be 1..127, and w*h + h + 160 at most 8500: 90x90 gives 8350
            // and passes, 90x92 gives 8532 and fails.
            check(w > 0 && h > 0 && w < 128 && h < 128 && w * h + h + 160 <= 8500, "module size " + w + "x" + h);
            // The offset is taken before any byte is written, so it points at the module's first
            // pixel byte.
            mods.add(new int[] {w, h, pix.size()});
            for (int i = 0; i < px.length; ) {
                // A run holds up to 16 equal pixels and may continue across the end of a row.
                int run = 1;
                while (i + run < px.length && px[i + run] == px[i] && run < 16) run++;
                check(px[i] < pals.get(0).length, "colour index " + px[i]);
                // Each byte is (run-1) in the high nibble and the colour in the low nibble; 20
                // pixels of colour 1 become 0xF1 then 0x31. Colours fit the nibble because bytes()
                // allows at most 16 palette entries.
                pix.u8(run == 1 ? px[i] : (run - 1) << 4 | px[i]);
                i += run;
            }
            // The returned index is what frames refer to.
            return mods.size() - 1;
        }

        int box(int w, int h, int colour) {
            // A solid block of one palette index; index 0 makes an invisible spacer.
            int[] px = new int[w * h];
            java.util.Arrays.fill(px, colour);
            return module(w, h, px);
        }

        /** Module of one font character drawn in colour ink, trimmed to its used columns. */
        int glyph(char c, int ink) {
            // Glyph modules are only made on first use, so module numbering depends on which
            // characters were used first.
            return glyphs.computeIfAbsent(c + ":" + ink, k -> {
                int[] rows = fontRows(c);
                int bits = 0;
                for (int r : rows) bits |= r;
                // A character with no set bits becomes a transparent 3x8 box, which still advances
                // text by 3.
                if (bits == 0) return box(3, 8, 0);
                int lo = 0, hi = 4;
                while ((bits >> (4 - lo) & 1) == 0) lo++;
                while ((bits >> (4 - hi) & 1) == 0) hi--;
                int w = hi - lo + 1;
                int[] px = new int[w * 8];
                for (int r = 0; r < 8; r++)
                    for (int i = 0; i < w; i++)
                        px[r * w + i] = (rows[r] >> (4 - lo - i) & 1) * ink;
                return module(w, 8, px);
            });
        }

        /** A frame from (module, x, y) triples; returns its index. */
        int frame(int... mxy) {
            // The array itself is kept, not copied, so callers must not reuse it.
            frames.add(mxy);
            return frames.size() - 1;
        }

        /** A frame spelling text in colour ink from (x, y), glyphs one pixel apart. */
        int text(String t, int ink, int x, int y) {
            return text(t, ink, x, y, 1);
        }

        /**
         * Each glyph is placed at the running x, which then moves on by the glyph's module width
         * plus gap. Glyphs 5 and 3 wide with gap 1 sit at x and x+6. The y value stays fixed.
         */
        int text(String t, int ink, int x, int y, int gap) {
            int[] mxy = new int[t.length() * 3];
            for (int i = 0; i < t.length(); i++) {
                int m = glyph(t.charAt(i), ink);
                mxy[i * 3] = m;
                mxy[i * 3 + 1] = x;
                mxy[i * 3 + 2] = y;
                x += mods.get(m)[0] + gap;
            }
            return frame(mxy);
        }

        /** An animation showing the given frames, each for duration (0 holds). */
        int anim(int duration, int... frameIds) {
            // Every step gets the same duration.
            int[] a = new int[frameIds.length * 2];
            for (int i = 0; i < frameIds.length; i++) {
                a[i * 2] = frameIds[i];
                a[i * 2 + 1] = duration;
            }
            anims.add(a);
            return anims.size() - 1;
        }

        byte[] bytes() {
            // Only the first palette is read here; the loop below then checks the others against
            // it.
            int nCol = pals.get(0).length;
            // At most 16 colours keeps every index within a nibble.
            check(nCol <= 16 && pix.size() < 32768, "palette or pixel size");
            Buf b = new Buf();
            // A fixed header word and version byte, then the pixel byte count, palette count and
            // colours per palette.
            b.u32(0x40000).u8(4).u16(pix.size()).u8(pals.size()).u8(nCol);
            for (int[] p : pals) {
                check(p.length == nCol, "palettes of unequal length");
                for (int c : p) b.u16(c);
            }
            b.put(pix.toByteArray());
            // The module count is written twice: once before the pixel offsets and once before the
            // width/height pairs.
            b.u16(mods.size());
            for (int[] m : mods) b.u16(m[2]);
            b.u16(mods.size());
            for (int[] m : mods) b.u8(m[0]).u8(m[1]);
            // The placement block counts module uses over all frames, not frames.
            int nfm = 0;
            for (int[] f : frames) nfm += f.length / 3;
            b.u16(nfm);
            for (int[] f : frames)
                for (int i = 0; i < f.length; i += 3) {
                    // The low 12 bits are the module index; anything above them (such as FLIP_V)
                    // is a flag.
                    int m = f[i] & 0xFFF;
                    check(m < mods.size() && f[i + 1] >= -128 && f[i + 1] < 128 && f[i + 2] >= -128 && f[i + 2] < 128, "frame module");
                    // The second byte joins module bits 8..11 with the flag bits: 0x4005 (module 5
                    // flipped) becomes 0x05 0x40. x and y are signed bytes.
                    b.u8(m).u8(m >> 8 | f[i] >> 8).u8(f[i + 1]).u8(f[i + 2]);
                }
            // A sheet needs at least one frame and one animation.
            check(!frames.isEmpty() && !anims.isEmpty(), "empty sheet");
            b.u16(frames.size());
            for (int[] f : frames) {
                check(f.length / 3 < 128, "frame size");
                // Each frame stores how many placements it uses, so a reader can walk the
                // placement block in order.
                b.u8(f.length / 3);
            }
            int naf = 0;
            for (int[] a : anims) naf += a.length / 2;
            b.u16(naf);
            for (int[] a : anims)
                for (int i = 0; i < a.length; i += 2) {
                    check(a[i] < frames.size() && a[i + 1] < 256, "animation frame");
                    // Five bytes per step: frame low, frame high, duration, then two zero bytes.
                    b.u8(a[i]).u8(a[i] >> 8).u8(a[i + 1]).u8(0).u8(0);
                }
            b.u16(anims.size());
            for (int[] a : anims) {
                // Every animation must have 1..127 steps.
                check(a.length / 2 > 0 && a.length / 2 < 128, "animation length");
                b.u8(a.length / 2);
            }
            return b.toByteArray();
        }
    }

    /** One box as frame 0 with offset (x, y), shown by n animations. */
    static Sheet boxSheet(int[] palette, int w, int h, int x, int y, int n) {
        Sheet s = new Sheet(palette);
        // The box uses colour 1 and is placed at (x, y); every animation shows frame 0 with
        // duration 0.
        int f = s.frame(s.box(w, h, 1), x, y);
        for (int i = 0; i < n; i++) s.anim(0, f);
        return s;
    }

    /** A car: a body box on a dark base, 11 animations of 5 steps (anim 6 step 4 is the menu view). */
    static byte[] car(int[]... palettes) {
        Sheet s = new Sheet(palettes);
        // The origin is the bottom centre: the base spans -12..12 at y -4..0 and the body sits
        // above it. Colour 2 (DARK in the callers' palettes) fills the base and colour 1 the body.
        int f = s.frame(s.box(24, 4, 2), -12, -4, s.box(22, 8, 1), -11, -12);
        // All 55 steps show the same frame.
        for (int i = 0; i < 11; i++) s.anim(0, f, f, f, f, f);
        return s.bytes();
    }

    // ---------------------------------------------------------------- font

    /** 5x8 characters 32..126, eight rows of five bits each (bit 4 is the left column). */
    static final String[] FONT = {
        "0000000000000000", "0404040404000400", "0A0A000000000000", "0A0A1F0A1F0A0A00",
        "040F140E051E0400", "1819020408130300", "0C12140815120D00", "0404000000000000",
        "0204080808040200", "0804020202040800", "0004150E15040000", "0004041F04040000",
        "0000000000040408", "0000001F00000000", "0000000000000400", "0101020408101000",
        "0E11131519110E00", "040C040404040E00", "0E11010204081F00", "1F02040201110E00",
        "02060A121F020200", "1F101E0101110E00", "0608101E11110E00", "1F01020408080800",
        "0E11110E11110E00", "0E11110F01020C00", "0000040000040000", "0000040000040408",
        "0204081008040200", "00001F001F000000", "0804020102040800", "0E11010204000400",
        "0E11171517100E00", "0E11111F11111100", "1E11111E11111E00", "0E11101010110E00",
        "1C12111111121C00", "1F10101E10101F00", "1F10101E10101000", "0E11101711110F00",
        "1111111F11111100", "0E04040404040E00", "0702020202120C00", "1112141814121100",
        "1010101010101F00", "111B151511111100", "1111191513111100", "0E11111111110E00",
        "1E11111E10101000", "0E11111115120D00", "1E11111E14121100", "0F10100E01011E00",
        "1F04040404040400", "1111111111110E00", "11111111110A0400", "1111111515150A00",
        "11110A040A111100", "11110A0404040400", "1F01020408101F00", "0E08080808080E00",
        "1010080402010100", "0E02020202020E00", "040A110000000000", "0000000000001F00",
        "0804000000000000", "00000E010F110F00", "1010161911111E00", "00000E1010110E00",
        "01010D1311110F00", "00000E111F100E00", "0609081C08080800", "00000F11110F010E",
        "1010161911111100", "04000C0404040E00", "020006020202120C", "1010121418141200",
        "0C04040404040E00", "00001A1515111100", "0000161911111100", "00000E1111110E00",
        "00001E11111E1010", "00000F11110F0101", "0000161910101000", "00000F100E011E00",
        "08081C0808090600", "0000111111130D00", "00001111110A0400", "0000111115150A00",
        "0000110A040A1100", "00001111110F010E", "00001F0204081F00", "0204040804040200",
        "0404040404040400", "0804040204040800", "0000081502000000",
    };

    static int[] fontRows(char c) {
        check(c >= 32 && c <= 126, "character " + (int) c);
        int[] rows = new int[8];
        // Two hex digits per row, eight rows per character, indexed from character 32.
        for (int r = 0; r < 8; r++) rows[r] = Integer.parseInt(FONT[c - 32].substring(r * 2, r * 2 + 2), 16);
        return rows;
    }

    /**
     * Font sheet: frame i is character 32+i; palettes for _font_color 0..4. The money font shows
     * 's' as a highlighted '$' (money blinks between "$ n $" and "s n s").
     */
    static byte[] font(boolean money) {
        // Ink 1 draws the first colour of each palette and ink 2 the second.
        Sheet s = new Sheet(pal(WHITE, ORANGE), pal(YELLOW, ORANGE), pal(GREY, ORANGE), pal(RED, YELLOW), pal(GREEN, YELLOW));
        // No frame exists before this loop, so frame c-32 is character c; in the money font only
        // the 's' slot holds the '$' glyph in ink 2.
        for (char c = 32; c <= 126; c++) s.frame(money && c == 's' ? s.glyph('$', 2) : s.glyph(c, 1), 0, 0);
        // One animation showing frame 0, so the sheet passes the empty-sheet check.
        s.anim(0, 0);
        return s.bytes();
    }

    /** Font table for VARIOUS entry 3: symbols, highest code, spacing, line height, space width. */
    static void fontTable(Buf b) {
        b.u16(95).u16(255).u16(1).u16(10).u16(3);
        // Each code is stored as itself, from 32 to 126.
        for (int c = 32; c <= 126; c++) b.u16(c);
    }

    // ---------------------------------------------------------------- SPRITE.pak

    static final int[][] CAR_COLOURS = {
        {0xD22, 0x26D, 0xEEE}, {0x2A4, 0xDD3, 0x333}, {0xE72, 0x2AD, 0xCCC},
        {0x36E, 0xE33, 0xEE4}, {0xDD2, 0x333, 0x2B6}, {0x939, 0xE73, 0x3CC},
        {0xEEE, 0xD22, 0x36D}, {0x4CD, 0xE4A, 0xEB3}, {0xE33, 0x222, 0xCCD},
    };

    static byte[] sprites() {
        // Forty slots; every one left null gets the filler sheet below.
        byte[][] s = new byte[40][];
        // Slots 14..19, 25..31 and 38 receive this 8x8 dark box.
        byte[] minimal = boxSheet(pal(DARK), 8, 8, 0, 0, 1).bytes();
        s[0] = boxSheet(pal(0x36C), 110, 28, 0, 0, 1).bytes();   // splash
        s[1] = font(false);                                       // font 0
        s[2] = font(true);                                        // font 1, money
        for (int c = 0; c < 9; c++) {
            int[][] p = new int[3][];
            // Each of the nine cars gets three palettes, one per colour in its CAR_COLOURS row,
            // each with DARK as colour 2.
            for (int k = 0; k < 3; k++) p[k] = pal(CAR_COLOURS[c][k], DARK);
            s[3 + c] = car(p);
        }
        // Sheets 12 and 13 are the two road looks; each stage picks 12 + t % 2.
        s[12] = road(new int[] {0xD22, 0x666, 0xEEE, 0xEEE, 0x555}, new int[] {0xA44, 0x777, 0xBBB, 0xBBB, 0x777});
        s[13] = road(new int[] {0x24C, 0x444, 0xEE3, 0xDDD, 0x333}, new int[] {0x557, 0x666, 0xBB6, 0xBBB, 0x666});
        s[20] = car(pal(0x8A8, DARK));
        s[21] = car(pal(0xA98, DARK));

        // patrol car: anim 0 still, anim 1 flashing
        Sheet cop = new Sheet(pal(WHITE, BLUE, RED, DARK));
        int body = cop.box(22, 10, 1), base = cop.box(24, 4, 4), lb = cop.box(6, 3, 2), lr = cop.box(6, 3, 3);
        // c0 and c1 differ only in which light box sits on which side, so alternating them swaps
        // the lights.
        int c0 = cop.frame(base, -12, -4, body, -11, -12, lb, -6, -15, lr, 0, -15);
        int c1 = cop.frame(base, -12, -4, body, -11, -12, lr, -6, -15, lb, 0, -15);
        cop.anim(0, c0);
        // Animation 1 swaps the lights every 4 time units.
        cop.anim(4, c0, c1);
        s[22] = cop.bytes();

        // hovering unit: one palette per track, two rotor frames
        int[][] hp = new int[8][];
        // XOR with 0x777 flips the low three bits of each channel: 0x6AE becomes 0x1D9.
        for (int t = 0; t < 8; t++) hp[t] = pal(SKY_RGB[t] ^ 0x777, DARK);
        Sheet h = new Sheet(hp);
        int hb = h.box(20, 8, 1), r1 = h.box(30, 2, 2), r2 = h.box(12, 2, 2);
        int h0 = h.frame(hb, -10, -8, r1, -15, -11), h1 = h.frame(hb, -10, -8, r2, -6, -11);
        h.anim(3, h0, h1);
        // The second animation runs the rotor frames in the opposite phase.
        h.anim(3, h1, h0);
        s[23] = h.bytes();

        // pickups, one animation per item kind: speed trap, damage, clear wanted, nitro, cash x2
        Sheet items = new Sheet(pal(GREY, RED, BLUE, ORANGE, GREEN));
        // Kind k uses colour k+1 and is anchored at its bottom centre.
        for (int k = 0; k < 5; k++) items.anim(0, items.frame(items.box(10, 10, k + 1), -5, -10));
        s[24] = items.bytes();

        s[32] = boxSheet(pal(WHITE), 100, 6, -50, -6, 5).bytes();   // finish line, anim 4

        // effects: smoke, dust, sparks, boost flame (anims 0..9, short loops)
        Sheet fx = new Sheet(pal(GREY, 0x963, YELLOW, ORANGE));
        // Entry a is the palette index for animation a, so anims 4..8 share one colour.
        int[] fxColour = {1, 1, 2, 2, 3, 3, 3, 3, 3, 4};
        for (int a = 0; a < 10; a++) {
            int m = fx.box(6, 4, fxColour[a]);
            // The second frame rises 4 and shifts 4 left for even a, 4 right for odd a: a=0 moves
            // to x -7 and a=1 to x 1.
            fx.anim(6, fx.frame(m, -3, -4), fx.frame(m, -3 + (a % 2 == 0 ? -4 : 4), -8));
        }
        s[33] = fx.bytes();

        Sheet debris = new Sheet(pal(GREY, 0x963, ORANGE));
        for (int a = 0; a < 3; a++) {
            int m = debris.box(4, 4, a + 1);
            // Each piece jumps 6 pixels up between its two frames.
            debris.anim(6, debris.frame(m, -2, -2), debris.frame(m, -2, -8));
        }
        s[34] = debris.bytes();

        // busted screen: five flashing light positions
        Sheet lights = new Sheet(pal(RED, BLUE));
        // Lights alternate red and blue at x -20, -12, -4, 4, 12.
        for (int a = 0; a < 5; a++) lights.anim(0, lights.frame(lights.box(8, 4, a % 2 + 1), -20 + a * 8, -24));
        s[35] = lights.bytes();

        s[36] = hud();
        s[37] = boxSheet(pal(0x111), 28, 3, -14, -2, 1).bytes();    // shadow
        s[39] = boxSheet(pal(0xE62), 40, 10, -20, -10, 1).bytes();  // roadblock
        List<byte[]> all = new ArrayList<>();
        // Replacing nulls keeps entry index equal to slot index across all 40 slots.
        for (byte[] b : s) all.add(b != null ? b : minimal);
        return pack(all);
    }

    /**
     * Road stripe sheet: frame and module k is one row, outer edge first, centre last (the game
     * mirrors it). Colours: kerb, asphalt, centre line, then kerb and asphalt of the second band.
     */
    static byte[] road(int[] near, int[] far) {
        // Both palettes have six entries, so the equal-length check in bytes() passes.
        Sheet s = new Sheet(pal(near), pal(far));
        int[] a = new int[ROAD_W], b = new int[ROAD_W];
        for (int i = 0; i < ROAD_W; i++) {
            // Row a is kerb for pixels 0..7, asphalt for 8..91 and centre line for 92..95, stored
            // as 0x71, five 0xF2, 0x32, 0x33.
            a[i] = i < 8 ? 1 : i < ROAD_W - 4 ? 2 : 3;
            b[i] = i < 8 ? 4 : 5;
        }
        // Animation 0 shows row a and animation 1 shows row b.
        s.anim(0, s.frame(s.module(ROAD_W, 1, a), 0, 0));
        s.anim(0, s.frame(s.module(ROAD_W, 1, b), 0, 0));
        return s.bytes();
    }

    /** HUD sheet 36: digits, positions, countdown, labels, stars, boost cells. */
    static byte[] hud() {
        // Palette indices: 1 white, 2 yellow, 3 grey, 4 orange, 5 green, 6 red.
        Sheet s = new Sheet(pal(WHITE, YELLOW, GREY, ORANGE, GREEN, RED));
        int[] place = new int[8], big = new int[8];
        // These must be the first ten frames, because animation 0 below names frames 0..9
        // directly.
        for (int d = 0; d < 10; d++) s.text("" + d, 1, 0, -10);               // frames 0..9
        for (int k = 0; k < 8; k++) place[k] = s.text("" + (k + 1), 2, 8, 4);
        // The same digits are built twice with different offsets: small positions at (8, 4) and
        // large ones at (-2, -8).
        for (int k = 0; k < 8; k++) big[k] = s.text("" + (k + 1), 2, -2, -8);
        int go = s.text("GO", 5, -5, -4), warn = s.text("!", 6, 0, -4), p = s.text("P", 2, 1, 4);
        int mark = s.frame(s.box(5, 4, 6), -2, -4);
        int cellOff = s.frame(s.box(9, 5, 3), 1, -5), cellOn = s.frame(s.box(9, 5, 4), 1, -5),
            cellBlink = s.frame(s.box(9, 5, 2), 1, -5);
        int starOn = s.frame(s.box(7, 6, 2), 0, 0), starOff = s.frame(s.box(7, 6, 3), 0, 0);
        // Animation numbers follow call order, so inserting an animation shifts every later
        // number.
        s.anim(0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9);                                // 0 digits
        s.anim(0, place);                                                       // 1 position
        s.anim(0, big);                                                         // 2 final position
        // The three countdown frames are created left to right as the arguments are evaluated,
        // each shown for 30.
        s.anim(30, s.text("3", 1, -2, -4), s.text("2", 1, -2, -4), s.text("1", 1, -2, -4)); // 3
        s.anim(15, go);                                                         // 4 start
        for (int a = 5; a <= 8; a++) s.anim(20, warn);                          // 5..8 warnings
        s.anim(0, big);                                                         // 9 opponent ahead
        s.anim(0, mark);                                                        // 10 opponents
        // Step order is off, on, blink.
        s.anim(0, cellOff, cellOn, cellBlink);                                  // 11 boost cells
        s.anim(0, s.text("LAP", 1, -22, 2));                                    // 12
        // Gap 0 packs the unit letters together.
        s.anim(0, s.text("KMH", 1, -16, -12, 0));                               // 13
        s.anim(0, s.text("MPH", 1, -16, -12, 0));                               // 14
        s.anim(0, p);                                                           // 15
        s.anim(0, starOn, starOff);                                             // 16 stars
        s.anim(0, s.text("/3", 1, -12, 15));                                    // 17 laps total
        s.anim(20, warn);                                                       // 18
        s.anim(20, warn);                                                       // 19
        s.anim(0, p);                                                           // 20
        return s.bytes();
    }

    // ---------------------------------------------------------------- MENU.pak

    static byte[] menu() {
        // Entry order fixes the pack indices: 0..3 sheets, 4..11 car pictures, 12 the car table.
        List<byte[]> e = new ArrayList<>();
        // 0 backgrounds: four bands of two boxes
        Sheet bg = new Sheet(pal(0x023, 0x034, 0x045, 0x034));
        for (int k = 0; k < 4; k++) {
            int m = bg.box(64, 28, k + 1);
            // Each frame puts one band twice side by side, 128 wide; only frame 0 is animated.
            bg.frame(m, 0, 0, m, 64, 0);
        }
        bg.anim(0, 0);
        e.add(bg.bytes());

        // 1 menu UI: frame and anim k alike, except the animated icons 1 and 3
        Sheet ui = new Sheet(pal(WHITE, YELLOW, GREY, ORANGE, RED, BLUE, GREEN));
        // Every case creates exactly one frame, so frame k is created for index k.
        for (int k = 0; k < 23; k++) {
            switch (k) {
                case 0: case 1: ui.frame(ui.box(12, 10, k == 0 ? 6 : 2), 0, 0); break;
                case 2: case 3: ui.frame(ui.box(12, 10, k == 2 ? 7 : 2), 0, 0); break;
                case 6: ui.frame(ui.box(8, 8, 3), 2, 2); break;
                case 7: ui.frame(ui.box(8, 8, 4), 2, 2); break;
                case 12: ui.text("<", 2, 0, 0); break;
                case 13: ui.text(">", 2, 0, 0); break;
                case 17: ui.text("^", 1, 0, 0); break;
                case 18: ui.text("<", 3, 0, 0); break;
                case 19: ui.text(">", 3, 0, 0); break;
                case 22: ui.frame(ui.box(9, 9, 5), -4, -4); break;
                default: ui.frame(ui.box(4, 4, 3), 0, 0);
            }
            // Animation k shows frame k at duration 6; animations 1 and 3 alternate between two
            // frames.
            ui.anim(6, k == 1 ? new int[] {1, 0} : k == 3 ? new int[] {3, 2} : new int[] {k});
        }
        // glyph returns the module cached by case 17, so frame 23 adds no pixels and has no
        // animation of its own.
        ui.frame(ui.glyph('^', 1) | FLIP_V, 0, 0);   // lets the down arrow (17 flipped) be drawn
        e.add(ui.bytes());

        // 2 info backgrounds: palette 0 results, palette 1 help and credits
        Sheet info = new Sheet(pal(0x300, 0x400, 0x300, 0x400), pal(0x003, 0x004, 0x003, 0x004));
        for (int k = 0; k < 4; k++) {
            // Palette 0 gives the red tones and palette 1 the blue.
            int m = info.box(64, 25, k + 1);
            info.frame(m, 0, 0, m, 64, 0);
        }
        info.anim(0, 0);
        e.add(info.bytes());

        // 3 logo: title, corner mark, menu bar mark
        Sheet logo = new Sheet(pal(ORANGE, GREY));
        // The title is centred on its origin; the two marks start at x 0.
        logo.frame(logo.box(96, 16, 1), -48, -8);
        logo.frame(logo.box(24, 8, 2), 0, -8);
        logo.frame(logo.box(48, 6, 1), 0, -3);
        logo.anim(0, 0);
        e.add(logo.bytes());

        // 4..11 car pictures
        for (int c = 0; c < 8; c++) e.add(boxSheet(pal(CAR_COLOURS[c][0]), 40, 16, -20, 0, 1).bytes());
        // The car table is entry 12.
        e.add(cars());
        return pack(e);
    }

    /** Car table: count, then 65 bytes a car (see PACKS.md section 3). */
    static byte[] cars() {
        Buf b = new Buf();
        // Count byte, then nine fixed 65-byte records.
        b.u8(9);
        for (int c = 0; c < 9; c++) {
            byte[] r = new byte[65];
            // top grows 6 per car: 96 for car 0, 144 for car 8.
            int top = 96 + 6 * c;
            // Three gears of five values, stored at bytes 5..19. For car 0 the middle values are
            // 38, 67 and 96; for car 8 they are 57, 100 and 144.
            int[] gears = {
                80 + 4 * c, top * 2 / 5, 60, 255, 16,
                60 + 3 * c, top * 7 / 10, 100, 255, 16,
                40 + 2 * c, top, 120, 255, 16};
            r[0] = (byte) (90 + 6 * c);     // name and details texts
            // This matches the SPRITE slot 3 + c filled by sprites().
            r[1] = (byte) (3 + c);          // SPRITE sheet
            // Car 8 wraps round and reuses MENU picture 4.
            r[3] = (byte) (4 + c % 8);      // MENU picture
            r[4] = 2;                       // last gear
            // The (byte) cast keeps the low 8 bits, so 255 is stored as 0xFF.
            for (int i = 0; i < gears.length; i++) r[5 + i] = (byte) gears[i];
            int[] rest = {64, 0, 14, 20, 20, 10, 5, 60, 32, 150 + 10 * c, 200, 2, 8};  // bytes 40..52
            // Byte 2 and bytes 20..39 are left zero.
            for (int i = 0; i < rest.length; i++) r[40 + i] = (byte) rest[i];
            for (int k = 0; k < 3; k++)
                for (int i = 0; i < 4; i++) r[53 + 4 * k + i] = (byte) (argb(CAR_COLOURS[c][k]) >> 8 * i);
            b.put(r);
        }
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- SKYLINE.pak

    static final int[] SKY_RGB = {0x6AE, 0xE85, 0x124, 0x9CF, 0xBCD, 0x89A, 0x7BD, 0xFA4};
    /**
     * These are indexed by track alongside SKY_RGB and SKYLINE_RGB.
     */
    static final int[] GROUND_RGB = {0x484, 0x674, 0x232, 0xCA6, 0xDEE, 0x566, 0x252, 0x864};
    static final int[] SKYLINE_RGB = {0x357, 0x634, 0x012, 0x968, 0x789, 0x456, 0x143, 0x732};

    static byte[] skylines() {
        List<byte[]> e = new ArrayList<>();
        for (int t = 0; t < 8; t++) {
            Sheet s = new Sheet(pal(SKYLINE_RGB[t]));
            int[] mxy = new int[12];
            for (int k = 0; k < 4; k++) {
                // Heights range from 8 to 20; track 0 gives 8, 15, 9 and 16.
                int h = 8 + (t * 5 + k * 7) % 13;
                mxy[k * 3] = s.box(32, h, 1);
                mxy[k * 3 + 1] = 32 * k;
                // Placing each block at -h lines all bottoms up on y 0.
                mxy[k * 3 + 2] = -h;
            }
            s.anim(0, s.frame(mxy));
            e.add(s.bytes());
        }
        return pack(e);
    }

    // ---------------------------------------------------------------- VARIOUS.pak

    static final int[] CAR_PRICES = {0, 0, 5000, 10000, 20000, 35000, 50000, 75000, 100000};
    /**
     * Prices are written as u32; the first two entries are zero.
     */
    static final int[] TRACK_PRICES = {0, 0, 5000, 12000, 25000, 40000, 60000, 90000};

    static byte[] various() {
        Buf a = new Buf();
        a.u16(256);
        // 16 * sqrt(i) capped at 255: i=100 gives 160, i=255 gives 255.
        for (int i = 0; i < 256; i++) a.u8(Math.min(255, (int) (16 * Math.sqrt(i))));
        a.u16(16);
        // Sixteen bytes as eight pairs, from 15/20 up to 22/20.
        for (int t = 0; t < 8; t++) a.u8(15 + t).u8(20);          // lighten, darken in %
        a.u16(1024);
        // A full cosine wave in 1024 steps scaled to 32767: k=0 gives 32767, k=256 gives 0, k=512
        // gives -32767 stored as 0x01 0x80.
        for (int k = 0; k < 1024; k++) a.u16((int) Math.round(32767 * Math.cos(2 * Math.PI * k / 1024)));
        // An empty table with count 0.
        a.u16(0);
        a.u16(CAR_PRICES.length);
        for (int p : CAR_PRICES) a.u32(p);
        a.u16(TRACK_PRICES.length);
        for (int p : TRACK_PRICES) a.u32(p);
        Buf f = new Buf();
        fontTable(f);
        fontTable(f);
        // Entries 1 and 2 are empty (equal offsets) and entry 3 holds the font table twice.
        return pack(List.of(a.toByteArray(), new byte[0], new byte[0], f.toByteArray()));
    }

    // ---------------------------------------------------------------- STAGE.pak

    static final int ROAD_W = 96;   // road half-width in track x units (and stripe row length)
    /**
     * Lane offsets are written as signed bytes, so -LANE becomes 0xF2.
     */
    static final int LANE = 14;     // lanes at -LANE, 0, LANE (x = 4 * lane)
    /**
     * Every segment after the first point has this length.
     */
    static final int SEG = 200;     // segment length in units of 8

    /**
     * One character a segment: s straight, l/r left/right curve, L/R sharp curve, u/d up/down.
     * Curves and hills balance so a car left alone drifts back and the road ends at its start height.
     */
    static final String[] TRACKS = {
        "ssssssllssssrrssssuussddssssss",
        "sssssrrsslllssrssuuddssrrssllsss",
        "ssssllssrrssllsssuuuddsdssrrsss",
        "sssLLssssRRsssuussddsslrsslrsssss",
        "ssssrrssllsuudsslllssrrrssuddsss",
        "sssLssRssrrsslluussddssLLssRRssss",
        "ssssllllssrrrrssuusdsdsslrlrssss",
        "sssRRssLLssrrsslluuuussddddssLRsss",
    };

    static byte[] stages() {
        List<byte[]> e = new ArrayList<>();
        // Pack entry t is track t.
        for (int t = 0; t < 8; t++) e.add(stage(t));
        return pack(e);
    }

    static byte[] stage(int t) {
        String plan = TRACKS[t];
        // n counts points, one more than segments. curve runs from 8 (track 0) to 22 (track 7),
        // and window from 150 down to 80.
        int n = plan.length() + 1, curve = 8 + 2 * t, window = 150 - 10 * t;
        Buf b = new Buf();
        b.u8(3).u8(-LANE).u8(0).u8(LANE);                   // lanes
        b.u8(3);                                            // lane patterns: traffic on the outer lanes
        for (int lane = 0; lane < 3; lane++)
            b.u8(lane).u8(lane == 1 ? -1 : 2).u8(20 + lane / 2).u8(2).u8(14).u8(16 + 4 * lane).u8(window).u8(0);

        int[] dy = new int[n], cv = new int[n];
        int height = 0;
        for (int k = 0; k < plan.length(); k++) {
            char c = plan.charAt(k);
            // dy is shifted so that point k+1 carries the rise of segment k, while cv[k] takes
            // segment k directly; dy[0] and cv[n-1] stay 0.
            dy[k + 1] = c == 'u' ? 3 : c == 'd' ? -3 : 0;
            // Sharp curves double the curve value: 44 on track 7, stored as one signed byte.
            cv[k] = c == 'l' ? -curve : c == 'r' ? curve : c == 'L' ? -2 * curve : c == 'R' ? 2 * curve : 0;
            height += dy[k + 1];
        }
        // Each 'u' adds 3 and each 'd' subtracts 3, so a plan needs equal numbers of each.
        check(height == 0, "track " + t + " does not end at its start height");
        b.u8(20).u16(n);                                    // heights
        // The first point has length 0 and every later one SEG.
        for (int k = 0; k < n; k++) b.u8(k == 0 ? 0 : SEG);
        for (int k = 0; k < n; k++) b.u8(dy[k]);
        b.u16(n);                                           // curves
        for (int k = 0; k < n; k++) b.u8(k == 0 ? 0 : SEG);
        for (int k = 0; k < n; k++) b.u8(cv[k]);
        b.u32(argb(0x333)).u32(argb(0x555)).u32(argb(0x444)).u16(0).u16(0);   // no tunnels

        b.u8(3);                                            // opponents: error, -, lane, min, max, palette
        // Only opponent 1 starts on lane index 2; the last byte gives each opponent its own
        // palette.
        for (int o = 0; o < 3; o++) b.u16(10000).u8(0).u8(o == 1 ? 2 : 0).u8(0).u8(2).u8(o);

        int[][] items = {{3, 0}, {4, 2 * LANE}, {0, 0}, {2, -2 * LANE}, {1, 2 * LANE}};  // kind, x/2
        b.u8(items.length);
        for (int i = 0; i < items.length; i++)
            b.u8(items[i][0]).u8(24).u8(items[i][0]).u8(items[i][1]).u8(6).u32((i + 1) * (n - 1) * SEG / 6);
        b.u16(0);                                           // no warnings

        // skyline, sky, ground, and the colour distant cars fade to (its alpha is the strength)
        b.u16(0).u8(t).u32(argb(SKY_RGB[t])).u32(argb(GROUND_RGB[t])).u32(argb(SKY_RGB[t]) & 0x60FFFFFF);
        // Even tracks use road sheet 12 and odd ones 13; 150 is stored for the time.
        b.u8(12 + t % 2).u8(ROAD_W).u8(150);                // road sheet, off-road limit, time / 100
        b.u8(-30).u8(0).u8(-18).u8(-18).u8(0);              // opponent speeds (22 is taken off 0, 2, 3)
        for (int err : new int[] {0, 64, 16, 512, 1024, 8, 0}) b.u16(err);
        b.u8(1).u32(0).u8(0).u8(1).u8(2);                   // one lane row: pattern k on lane k
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- SOUNDS.pak

    static final int[][] SOUNDS = {
        {60, 58}, {}, {40}, {}, {72, 79}, {84}, {76, 84}, {72}, {84}, {48, 45},
        {55, 55, 55}, {79, 74, 79, 74}, {72, 76, 79, 84}, {67, 63, 60}, {81}, {76, 83},
        {72, 79, 84}, {60, 64, 67, 72, 67, 64, 62, 59},
    };

    static byte[] sounds() {
        List<byte[]> e = new ArrayList<>();
        // Eighteen entries; the two empty note lists give files holding only the end-of-track
        // event.
        for (int[] notes : SOUNDS) e.add(midi(notes));
        return pack(e);
    }

    /** A Standard MIDI file (format 0) playing the notes one after another. */
    static byte[] midi(int... notes) {
        Buf t = new Buf();
        // Eight bytes per note: note-on at delta 0 with velocity 100, then note-off 40 ticks
        // later. Both deltas are below 128, so each fits one variable-length byte.
        for (int n : notes) t.u8(0).u8(0x90).u8(n).u8(100).u8(40).u8(0x80).u8(n).u8(0);
        // This is the end-of-track meta event.
        t.u8(0).u8(0xFF).u8(0x2F).u8(0);
        Buf m = new Buf();
        // Format 0, one track, 96 ticks per quarter note. With no tempo event, players use the
        // standard 120 bpm, so a note lasts about 208 ms.
        m.ascii("MThd").be32(6).be16(0).be16(1).be16(96);
        // The track length is 8 bytes per note plus 4.
        m.ascii("MTrk").be32(t.size()).put(t.toByteArray());
        return m.toByteArray();
    }

    // ---------------------------------------------------------------- TEXT_EN.pak

    /** Three text tables from the text file: [n] starts table n, ID=text lines, \n breaks a line. */
    static byte[] texts(String file) throws IOException {
        // Sorted maps give ids in order and let the count come from the highest key.
        List<TreeMap<Integer, String>> tables = List.of(new TreeMap<>(), new TreeMap<>(), new TreeMap<>());
        int table = -1, lineNo = 0;
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.ISO_8859_1)) {
            lineNo++;
            // Only a '#' in the first column marks a comment; lines of spaces are skipped too.
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            // A header may have surrounding spaces but must be exactly [0], [1] or [2].
            if (line.trim().matches("\\[[012]\\]")) {
                table = line.trim().charAt(1) - '0';
                continue;
            }
            int eq = line.indexOf('=');
            // A text line needs a table header above it and a non-empty key before '='.
            check(table >= 0 && eq > 0, file + ":" + lineNo + ": not a text line");
            // The key is trimmed; a key that is not an integer throws NumberFormatException.
            int id = Integer.parseInt(line.substring(0, eq).trim());
            // The value is everything after the first '=', untrimmed, with the two characters
            // backslash and n turned into a newline; a repeated id in the same table fails.
            check(tables.get(table).put(id, line.substring(eq + 1).replace("\\n", "\n")) == null,
                    file + ":" + lineNo + ": text " + id + " given twice");
        }
        Buf b = new Buf();
        for (TreeMap<Integer, String> texts : tables) {
            // The count is the highest id plus one, so ids 0 and 2 give count 3 and an empty
            // string for id 1.
            int count = texts.isEmpty() ? 0 : texts.lastKey() + 1;
            byte[][] bytes = new byte[count][];
            for (int i = 0; i < count; i++)
                bytes[i] = texts.getOrDefault(i, "").getBytes(StandardCharsets.ISO_8859_1);
            // Each table is its count, then every text's byte length as u16, then the texts back
            // to back.
            b.u16(count);
            for (byte[] s : bytes) b.u16(s.length);
            for (byte[] s : bytes) b.put(s);
        }
        return b.toByteArray();
    }
}
