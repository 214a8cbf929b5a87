/*
 * Drives a bet race and checks that a lost bet costs the stake. From the main menu it picks a 5000
 * bet race with 20000 on hand, holds key 8 through the race and records each change of game state
 * until state 20. It then expects state 17 along the way and 15000 left after the race.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BetTest {
    @Test
    public void aSlowDriverIsBustedAndTheLostBetTakesTheStake() throws Exception {
        Emu.start();
        Emu.toMainMenu("5");
        Emu.set("_money_total", 20000);
        Emu.select(1);
        RaceTest.choose("5"); // Challenge
        RaceTest.choose("8");
        RaceTest.choose("5"); // Bet race
        // Taken from the 20000 set above, so losing should leave 15000.
        RaceTest.choose("5"); // stake 5000
        Emu.press("5"); // car
        Emu.waitRace(40);
        assertEquals(1, Emu.i("_raceMode"));
        assertEquals(1, Emu.i("_nbEnemyInRace"));
        assertEquals(5000, Emu.i("_money_bet"));
        assertEquals(2, Emu.i("_stars_cnt")); // the stake comes with the police

        Emu.hold("8", true);
        String states = "";
        // Polls every 100 ms for up to 1500 rounds, about 150 s, and stops once state 20 is
        // reached, so 20 itself is never recorded.
        for (int n = 0; n < 1500 && Emu.i("_state") != 20; n++) {
            // The leading space lets the check below match whole numbers, as in " 8 17 18" holding
            // " 17 ".
            String s = " " + Emu.i("_state");
            if (!states.endsWith(s)) {
                states += s;
            }
            Thread.sleep(100);
        }
        Emu.hold("8", false);
        assertTrue(states, states.contains(" 17 ")); // busted
        // Waits in state 20, then 500 ms more, before the money is read.
        Emu.waitState(20, 1);
        Thread.sleep(500);
        assertEquals(15000, Emu.i("_money_total"));
    }
}
