import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void theGameThreadStartsAndReadsItsSettings() throws Exception {
        Emu.start();
        for (int i = 0; i < 100 && cGame._state == 0; i++) {
            Thread.sleep(50);
        }
        assertNotEquals(0, cGame._state);
        // an empty record store gives the defaults: no money, two cars and two tracks
        assertEquals(0, cGame._money_total);
        assertEquals(2, cMIDlet.canvas._limitCar);
    }
}
