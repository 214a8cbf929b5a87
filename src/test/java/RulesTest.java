/*
 * Checks the game's packs, fonts, texts and saved record by calling its routines directly. Setup
 * waits for the sound prompt, state 29, so no menu or race runs and changes fields while a test
 * sets them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest {
    @BeforeClass
    public static void loaded() throws Exception {
        Emu.start();
        Emu.waitState(29, 20);
    }

    @Test
    public void aPackHeaderGivesTheSizeOfEveryEntryUpToTheLast() throws Exception {
        Emu.call("packInit", "/SOUNDS.pak", -1);
        // SOUNDS.pak gives 19 offsets for 18 entries, so each size must equal the next offset
        // minus its own and be above zero.
        assertEquals(19, Emu.i("_pack_data_size"));
        int[] offsets = (int[]) Emu.get("_pack_offset");
        int[] sizes = (int[]) Emu.get("_pack_sizes");
        assertEquals(0, offsets[0]);
        for (int n = 0; n < 18; n++) {
            assertEquals(offsets[n + 1] - offsets[n], sizes[n]);
            assertTrue(sizes[n] > 0);
        }
        // the trailing offset ends the last sound, a MIDI file of its own up to its end of track
        byte[] last = (byte[]) Emu.call("packRead", 17, null);
        // Entry 17 is checked as a whole MIDI file: it starts with "MThd" and ends with the
        // end-of-track event FF 2F 00.
        assertEquals("MThd", new String(last, 0, 4));
        assertArrayEquals(new byte[] {-1, 0x2F, 0}, java.util.Arrays.copyOfRange(last, last.length - 3, last.length));
    }

    @Test
    public void theLastEntryOfAPackRunsToTheEndOfTheData() throws Exception {
        // two entries at offsets 0 and 3, and no offset after the last one; beside the game's
        // packs, where the game finds resources, and gone before the jar is built
        Path pak = Paths.get("target/classes/LAST.pak");
        // Entry 1 begins at offset 3 of the seven data bytes and, with no offset after it, gets
        // the remaining four bytes, 4 to 7.
        Files.write(pak, new byte[] {2, 0, 0, 0, 0, 0, 3, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7});
        try {
            Emu.call("packInit", "/LAST.pak", -1);
            assertArrayEquals(new byte[] {4, 5, 6, 7}, (byte[]) Emu.call("packRead", 1, null));
        } finally {
            // Deleted in finally so that a failing read still removes the file from the classes
            // folder.
            Files.delete(pak);
        }
    }

    @Test
    public void aCharacterBeyondTheFontTableIsSkippedOnEveryLine() throws Exception {
        Emu.set("_paused", true); // the game draws nothing meanwhile
        Thread.sleep(300);
        Emu.set("_font_default", 0);
        Emu.loader.loadClass("Sprite").getMethod("setGraphics", Graphics.class)
                .invoke(null, Image.createImage(128, 128).getGraphics());
        short[][] tables = (short[][]) Emu.get("_font_table");
        short[] full = tables[0];
        // A table of 'b' (98) entries still covers 'a', so on "a\nab" only the second line's 'b'
        // is past the end; drawing and building the image must not throw.
        tables[0] = Arrays.copyOf(full, 'b'); // 'b' and later are beyond the table
        try {
            Method draw = Emu.loader.loadClass("cGame").getDeclaredMethod("drawString", byte[].class, int.class, int.class, int.class);
            draw.setAccessible(true);
            draw.invoke(null, "a\nab".getBytes(), 64, 0, Graphics.TOP | Graphics.HCENTER);
            assertTrue(Emu.call("createStaticStringImage", "a\nab") instanceof Image);
        } finally {
            // The full table and drawing come back in finally so later tests are not affected.
            tables[0] = full;
            Emu.set("_paused", false);
        }
        byte[][] text = new byte[1][];
        int[] width = new int[1];
        // MakeByteString puts the bytes in text[0] and the pixel width in width[0], which must
        // equal GetTextPixWidth for font 0.
        Emu.call("MakeByteString", "Go", text, width, 0);
        assertEquals("Go", new String(text[0]));
        assertEquals(Emu.call("GetTextPixWidth", text[0], 0), width[0]);
        assertTrue(width[0] > 0);
    }

    @Test
    public void theTextTablesHoldEveryTextWithItsLineBreaks() throws Exception {
        byte[][][] tables = (byte[][][]) Emu.get("_text_table2");
        assertEquals(3, tables.length);
        assertTrue(tables[0].length >= 214);
        assertTrue(tables[1].length >= 57);
        assertTrue(tables[2].length >= 65);
        // Row 14 of the first table is the main menu's "Quick race", and row 145 holds a text with
        // a line break inside.
        assertEquals("Quick race", new String(tables[0][14]));
        assertTrue(new String(tables[0][145]).indexOf('\n') > 0);
    }

    @Test
    public void theSavedRecordHoldsTheSettingsInOrderAndLoadsBack() throws Exception {
        Emu.set("_sound_volume", 1);
        Emu.set("_limitMode", true);
        Emu.set("_limitCar", 5);
        Emu.set("_limitTrack", 3);
        Emu.set("_speedKmh", false);
        Emu.set("_money_total", 0x01020304);
        assertTrue((Boolean) Emu.call("RMS", true));
        // The record holds volume, limit mode, car count, track count and the speed unit (0 for
        // mph), then money in four big-endian bytes.
        assertArrayEquals(new byte[] {1, 1, 5, 3, 0, 1, 2, 3, 4}, Emu.record());

        Emu.set("_money_total", 0);
        Emu.set("_limitCar", 9);
        Emu.set("_speedKmh", true);
        // RMS(false) loads the record back over the fields changed above, restoring money, car
        // count and the mph setting.
        assertTrue((Boolean) Emu.call("RMS", false));
        assertEquals(0x01020304, Emu.i("_money_total"));
        assertEquals(5, Emu.i("_limitCar"));
        assertFalse((Boolean) Emu.get("_speedKmh"));
    }
}
