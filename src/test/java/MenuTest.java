/*
 * Drives the main menu through the emulator and checks key movement, the sound prompt's answer,
 * the exit question, the options rows and the paged text screens. The class setup starts the game
 * once, answers the sound prompt with 5 to reach the main menu, and keeps the volume at that
 * moment. Tests share one running game, so each must end on the top level of the main menu. The
 * @After method asserts this and puts the cursor back on row 0, so every test's select calls start
 * from the first row.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

public class MenuTest {
    /**
     * Captured in setup because later tests change the volume and JUnit does not fix the order of
     * tests.
     */
    static int volumeAfterPrompt;

    @BeforeClass
    public static void toTheMainMenu() throws Exception {
        Emu.start();
        Emu.toMainMenu("5");
        volumeAfterPrompt = Emu.i("_sound_volume");
    }

    @After
    public void backAtTheTopOfTheMainMenu() throws Exception {
        // State 3 with depth 0 is the top of the main menu; a test that ends anywhere else fails
        // here instead of leaving the next test in the wrong screen.
        assertEquals(3, Emu.i("_state"));
        assertEquals(0, Emu.i("_menuDepth"));
        Emu.select(0);
    }

    int selected() throws Exception {
        // _menuSel keeps one selected row per menu depth, so indexing it with _menuDepth gives the
        // current row, and that row indexes _menuText to give a text id, for example 14 ("Quick
        // race") on row 0.
        return ((int[]) Emu.get("_menuText"))[((int[]) Emu.get("_menuSel"))[Emu.i("_menuDepth")]];
    }

    @Test
    public void aTapIsHeldUntilThePointerIsLifted() throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
        display.pointerPressed(64, 64);
        Thread.sleep(300);
        // Bit 0x100000 of _keyCurrent stays set while the pointer is down; the 300 ms sleeps let
        // the game loop see the press and then the release.
        assertTrue((Emu.i("_keyCurrent") & 0x100000) != 0);
        display.pointerReleased(64, 64);
        Thread.sleep(300);
        assertEquals(0, Emu.i("_keyCurrent") & 0x100000);
    }

    @Test
    public void fiveAtTheSoundPromptTurnsSoundOff() throws Exception {
        assertEquals(0, volumeAfterPrompt);
    }

    @Test
    public void upAndDownMoveThroughTheMenuAndWrap() throws Exception {
        // Starting on row 0 (text 14), 8 moves down to 15; two presses of 2 go up past the top to
        // the last row, 17; 8 from there wraps back to 14.
        Emu.press("8");
        assertEquals(15, selected()); // Challenge
        Emu.press("2");
        Emu.press("2");
        assertEquals(17, selected()); // About, the last row
        Emu.press("8");
        assertEquals(14, selected()); // Quick race
    }

    @Test
    public void backAtTheTopAsksBeforeExitingAndNoStays() throws Exception {
        Emu.press("SOFT1");
        // State 4 is the yes/no question; SOFT1 answers no and returns to state 3, and the sleep
        // lets the menu transition finish before @After checks it.
        Emu.waitState(4, 5);
        Emu.press("SOFT1"); // No
        Emu.waitState(3, 5);
        Thread.sleep(1500);
    }

    @Test
    public void volumeIsSavedAtOnceAndWrapsBothWays() throws Exception {
        // Row 2 opens the options, whose first row is the volume: 6 raises 0 to 1, two presses of
        // 4 go 1, 0, 3, and 6 from 3 wraps to 0. The record's first byte follows each change.
        Emu.select(2);
        Emu.press("5"); // Options
        Thread.sleep(1500);
        Emu.press("6");
        assertEquals(1, Emu.i("_sound_volume"));
        assertEquals(1, Emu.record()[0]);
        assertTrue((Boolean) Emu.get("_sound_enable"));
        Emu.press("4");
        Emu.press("4");
        assertEquals(3, Emu.i("_sound_volume"));
        assertEquals(3, Emu.record()[0]);
        Emu.press("6");
        assertEquals(0, Emu.i("_sound_volume"));
        assertEquals(0, Emu.record()[0]);
        assertFalse((Boolean) Emu.get("_sound_enable")); // volume 0 silences

        // The next row toggles the speed unit with 6, from km/h to mph and back.
        Emu.press("8");
        Emu.press("6");
        assertFalse((Boolean) Emu.get("_speedKmh")); // mph
        Emu.press("6");
        assertTrue((Boolean) Emu.get("_speedKmh"));
        Emu.press("SOFT1");
        Thread.sleep(1500);
    }

    @Test
    public void theLegalNoticeHasNinePages() throws Exception {
        Emu.select(2);
        Emu.press("5");
        Thread.sleep(1500);
        Emu.select(2);
        Emu.press("5");
        Emu.waitState(22, 5);
        // The notice opens on page 0 and each 5 raises _subSelection by one up to page 8; the
        // ninth press leaves for state 3, and SOFT1 then backs out of the options.
        for (int page = 1; page <= 8; page++) {
            Emu.press("5");
            assertEquals(page, Emu.i("_subSelection"));
        }
        Emu.press("5");
        Emu.waitState(3, 5);
        Thread.sleep(1500);
        Emu.press("SOFT1");
        Thread.sleep(1500);
    }

    @Test
    public void helpPagesTurnWithFiveAndBackLeaves() throws Exception {
        Emu.select(3);
        Emu.press("5");
        Emu.waitState(25, 5);
        Emu.press("5");
        assertEquals(1, Emu.i("_subSelection"));
        Emu.press("SOFT1");
        Emu.waitState(3, 5);
        Thread.sleep(1500);
    }

    @Test
    public void aboutShowsTheVersionOnThirteenPages() throws Exception {
        Emu.select(4);
        Emu.press("5");
        Emu.waitState(10, 5);
        assertEquals("1.0.0", Emu.get("_game_Version"));
        // Twelve presses reach page 12, and the next press leaves to the menu in state 3.
        for (int page = 1; page <= 12; page++) {
            Emu.press("5");
        }
        assertEquals(12, Emu.i("_subSelection"));
        Emu.press("5");
        Emu.waitState(3, 5);
        // After the About pages close, _text_table must again hold the first table of
        // _text_table2.
        assertArrayEquals(((byte[][][]) Emu.get("_text_table2"))[0], (byte[][]) Emu.get("_text_table"));
        Thread.sleep(1500);
    }
}
