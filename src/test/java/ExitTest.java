/*
 * Checks that exiting saves the settings and that a new start reads them back. It sets volume and
 * speed unit in Options, answers Yes to the exit prompt and waits for a new MIDlet instance to
 * replace the old one. Then it checks the saved record, starts again with the record store kept,
 * and reads the loaded volume and unit.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void yesEndsTheGameAfterSavingAndTheNextStartLoadsTheSettings() throws Exception {
        Emu.start();
        Object midlet = MIDletBridge.getCurrentMIDlet();
        Emu.toMainMenu("SOFT1");
        Emu.select(2);
        Emu.press("5"); // Options
        Thread.sleep(1500);
        Emu.press("6"); // volume 3
        Emu.press("8");
        Emu.press("6"); // mph
        Emu.press("SOFT1");
        Thread.sleep(1500);
        Emu.press("SOFT1");
        Emu.waitState(4, 5);
        Emu.press("5"); // Yes
        Emu.waitState(-1, 5);
        // Waits up to about 5 s, 100 polls of 50 ms, for the current MIDlet to become another
        // instance.
        for (int n = 0; n < 100 && MIDletBridge.getCurrentMIDlet() == midlet; n++) {
            Thread.sleep(50);
        }
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        // volume, limit mode, cars, tracks, km/h, money (big-endian)
        assertArrayEquals(new byte[] {3, 0, 2, 2, 0, 0, 0, 0, 0}, Emu.record());

        // A second start in the same JVM keeps the record store, because Emu.start clears it only
        // while no loader is set.
        Emu.start();
        Emu.waitState(29, 20);
        assertEquals(3, Emu.i("_sound_volume"));
        assertFalse((Boolean) Emu.get("_speedKmh"));
    }
}
