import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
        assertEquals("MThd", new String(last, 0, 4));
        assertArrayEquals(new byte[] {-1, 0x2F, 0}, java.util.Arrays.copyOfRange(last, last.length - 3, last.length));
    }

    @Test
    public void theTextTablesHoldEveryTextWithItsLineBreaks() throws Exception {
        byte[][][] tables = (byte[][][]) Emu.get("_text_table2");
        assertEquals(3, tables.length);
        assertTrue(tables[0].length >= 214);
        assertTrue(tables[1].length >= 57);
        assertTrue(tables[2].length >= 65);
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
        assertArrayEquals(new byte[] {1, 1, 5, 3, 0, 1, 2, 3, 4}, Emu.record());

        Emu.set("_money_total", 0);
        Emu.set("_limitCar", 9);
        Emu.set("_speedKmh", true);
        assertTrue((Boolean) Emu.call("RMS", false));
        assertEquals(0x01020304, Emu.i("_money_total"));
        assertEquals(5, Emu.i("_limitCar"));
        assertFalse((Boolean) Emu.get("_speedKmh"));
    }
}
