import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void theGameLoadsAsksForSoundAndOpensTheMainMenu() throws Exception {
        Emu.start();
        // state 0 reads the settings, 1 loads, 28 reads the texts, 29 asks for sound
        Emu.waitState(29, 20);
        // an empty record store gives the defaults: no money, two cars and two tracks
        assertEquals(0, Emu.i("_money_total"));
        assertEquals(2, Emu.i("_limitCar"));
        assertEquals(2, Emu.i("_limitTrack"));

        Emu.press("SOFT1"); // sound on
        assertEquals(2, Emu.i("_sound_volume"));
        assertTrue((Boolean) Emu.get("_sound_enable"));
        Emu.waitState(14, 20); // title
        Emu.press("5");
        Emu.waitState(3, 5);
        assertEquals(14, ((int[]) Emu.get("_menuText"))[0]);
    }
}
