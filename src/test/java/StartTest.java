import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void theGameThreadStartsAndReadsItsSettings() throws Exception {
        Emu.start();
        // state 0 reads the settings, 1 loads, 28 reads the texts, 29 asks for sound
        Emu.waitState(29, 20);
        // an empty record store gives the defaults: no money, two cars and two tracks
        assertEquals(0, Emu.i("_money_total"));
        assertEquals(2, Emu.i("_limitCar"));
    }
}
