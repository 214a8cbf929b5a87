/*
 * Plays races through the emulator to check the quick race, the driving keys, the pause menu,
 * focus loss and the track, car and colour choices. Setup reaches the main menu once; tests start
 * races with quickRace or through choose, and @After leaves from the race or its pause menu back
 * to the top of the main menu. Because of that, each test must end in a race, in state 8 or 12.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class RaceTest {
    @BeforeClass
    public static void toTheMainMenu() throws Exception {
        Emu.start();
        Emu.toMainMenu("5");
    }

    /** Quick race from the main menu, through loading and the countdown. */
    static void quickRace() throws Exception {
        Emu.select(0);
        Emu.press("5");
        Emu.waitRace(40);
    }

    /** Pause, then "Menu" and yes, back through the title or the challenge menu to the main menu. */
    @After
    public void leaveTheRace() throws Exception {
        // State 8 is racing and 12 the pause menu; SOFT2 opens the pause menu only when it is not
        // open already.
        if (Emu.i("_state") == 8) {
            Emu.press("SOFT2");
            Emu.waitState(12, 5);
        }
        // Three presses of 8 reach "Menu", 5 brings up the yes/no question in state 4, and 5
        // answers yes.
        Emu.press("8");
        Emu.press("8");
        Emu.press("8");
        Emu.press("5");
        Emu.waitState(4, 5);
        Emu.press("5");
        // Polls for up to 400 × 50 ms, 20 seconds, until the main menu (state 3) or the title
        // (state 14) appears; from the title, 5 goes on to the menu.
        for (int n = 0; n < 400 && Emu.i("_state") != 3 && Emu.i("_state") != 14; n++) {
            Thread.sleep(50);
        }
        if (Emu.i("_state") == 14) {
            Emu.press("5");
        }
        Emu.waitState(3, 5);
        Thread.sleep(1500);
        // A race started from the challenge menu returns into a submenu, so SOFT1 is pressed until
        // depth 0.
        while (Emu.i("_menuDepth") > 0) {
            Emu.press("SOFT1");
            Thread.sleep(1500);
        }
    }

    @Test
    public void quickRaceTakesAnUnlockedCarAndTrackAndDrivesItself() throws Exception {
        quickRace();
        assertEquals(0, Emu.i("_raceMode"));
        assertTrue(Emu.i("_carID") < Emu.i("_limitCar"));
        assertTrue(Emu.i("_trackID") < Emu.i("_limitTrack"));
        assertTrue(Emu.i("_nbEnemyInRace") >= 1);
        // _z grows as the car moves forward, and with nothing held the speed must be above 0.
        int z = (Integer) Emu.car("_z");
        Thread.sleep(2000);
        assertTrue((Integer) Emu.car("_speed") > 0); // automatic throttle
        assertTrue((Integer) Emu.car("_z") > z);
    }

    @Test
    public void fourAndSixSteerEightBrakesAndFiveFiresNitro() throws Exception {
        quickRace();
        Thread.sleep(2000);
        int x = (Integer) Emu.car("_x");
        Emu.hold("6", true);
        Thread.sleep(700);
        Emu.hold("6", false);
        int right = (Integer) Emu.car("_x");
        Emu.hold("4", true);
        Thread.sleep(1400);
        Emu.hold("4", false);
        int left = (Integer) Emu.car("_x");
        // The product is negative only when the two moves go in opposite directions, so the check
        // does not rely on which sign of x is right.
        assertTrue(x + " " + right + " " + left, (right - x) * (left - right) < 0);

        Emu.press("5");
        // 5 spends one nitro charge, leaving 4 in _data[3].
        assertEquals(4, ((int[]) Emu.car("_data"))[3]); // nitro charges left of 5

        Thread.sleep(3000);
        int speed = (Integer) Emu.car("_speed");
        Emu.hold("8", true); // the brake takes hold progressively
        // Polls for up to 8 seconds, because the speed does not drop as soon as the brake is held.
        for (int n = 0; n < 80 && (Integer) Emu.car("_speed") >= speed; n++) {
            Thread.sleep(100);
        }
        Emu.hold("8", false);
        assertTrue((Integer) Emu.car("_speed") < speed);
    }

    @Test
    public void pauseResumesAndAsksBeforeRestarting() throws Exception {
        quickRace();
        Emu.press("SOFT2");
        Emu.waitState(12, 5);
        Emu.press("5"); // Resume
        Emu.waitState(8, 5);

        Emu.press("SOFT2");
        Emu.waitState(12, 5);
        Emu.press("8");
        Emu.press("8"); // volume
        int volume = Emu.i("_sound_volume");
        Emu.press("6");
        // The volume wraps through 0 to 3, so 3 goes to 0.
        assertEquals((volume + 1) % 4, Emu.i("_sound_volume"));
        // SOFT1 at the question returns to the pause menu; after 8 and 5 the question comes up
        // again, and yes reloads the race.
        Emu.press("2"); // restart
        Emu.press("5");
        Emu.waitState(4, 5);
        Emu.press("SOFT1"); // no
        Emu.waitState(12, 5);
        Emu.press("8");
        Emu.press("5");
        Emu.waitState(4, 5);
        Emu.press("5"); // yes
        Emu.waitRace(40);
    }

    @Test
    public void losingFocusPausesTheRace() throws Exception {
        quickRace();
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        Displayable game = display.getCurrent();
        // Showing another screen hides the game canvas; once the game is shown again it must be in
        // the pause menu, state 12.
        display.setCurrent(new Form("call"));
        Thread.sleep(500);
        display.setCurrent(game);
        Emu.waitState(12, 5);
        Emu.press("5");
        Emu.waitState(8, 5);
    }

    /** A key in the track and car choice, which takes a second to show the next item. */
    static void choose(String key) throws Exception {
        // Waits 1.2 seconds after each key because the choice screens take about a second to show
        // the next item.
        Emu.press(key);
        Thread.sleep(1200);
    }

    @Test
    public void singleRaceDrivesTheChosenTrackCarAndColour() throws Exception {
        Emu.select(1);
        choose("5"); // Challenge
        choose("5"); // Single race
        // Track 2 is beyond the two unlocked by default, so 5 leaves _menuDepth at 2; stepping
        // back to track 1 lets the choice go on.
        while (Emu.i("_trackID") != 2) {
            choose("6");
        }
        choose("5"); // locked: stays on the track choice
        assertEquals(2, Emu.i("_menuDepth"));
        choose("4");
        choose("5");
        assertEquals(3, Emu.i("_menuDepth")); // car choice
        while (Emu.i("_carID") != 2) {
            choose("6");
        }
        // Car 2 is locked too, so 5 keeps the menu in state 3; after stepping back to car 1, 8
        // picks palette 1.
        choose("5"); // car 2 is locked
        assertEquals(3, Emu.i("_state"));
        choose("4");
        choose("8"); // next colour
        Emu.press("5");
        Emu.waitRace(40);
        assertEquals(1, Emu.i("_trackID"));
        assertEquals(1, Emu.i("_carID"));
        assertEquals(1, ((Number) Emu.car("_palette")).intValue());
    }
}
