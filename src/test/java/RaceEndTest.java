/*
 * Runs one whole challenge single race on track 0 with the first car and checks that the finish
 * pays a prize and unlocks cars and tracks by money, both in the game's fields and in the saved
 * record. unlocked() is the counting rule that the game's values are compared against.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceEndTest {
    /** Prices in VARIOUS.pak that the money covers, counted from the first. */
    static int unlocked(int table, int money) throws Exception {
        // Counts from the first price and stops at the first one the money does not cover; with
        // car prices 0 0 5000 10000, money 5000 gives 3.
        int[] prices = ((int[][]) Emu.get("_arrays32"))[table];
        int n = 0;
        while (n < prices.length && money >= prices[n]) {
            n++;
        }
        return n;
    }

    @Test
    public void threeLapsEndTheRaceAndTheResultsPayAndUnlock() throws Exception {
        Emu.start();
        Emu.toMainMenu("5");
        Emu.select(1);
        RaceTest.choose("5"); // Challenge
        RaceTest.choose("5"); // Single race
        while (Emu.i("_trackID") != 0) {
            RaceTest.choose("4");
        }
        RaceTest.choose("5");
        Emu.press("5"); // the first car
        Emu.waitRace(40);
        // Polls for up to 1500 × 100 ms, 150 seconds, until _pos_final leaves -1, which it holds
        // until the race ends.
        for (int n = 0; n < 1500 && Emu.i("_pos_final") == -1; n++) {
            Thread.sleep(100);
        }
        assertEquals(3, Emu.i("_lap_current"));
        int place = Emu.i("_pos_final");
        assertTrue("place " + place, place >= 0 && place <= 2); // full throttle wins

        Emu.waitState(19, 30); // results
        int earned = Emu.i("_money_cnt");
        // The lowest prize for places 0, 1 and 2 is 5000, 3000 and 1500; earned money may be
        // higher.
        assertTrue(earned >= new int[] {5000, 3000, 1500}[place]);
        Thread.sleep(1000);
        Emu.press("5");
        assertEquals(1, Emu.i("_success_state"));
        Thread.sleep(1000);
        Emu.press("5");
        Emu.waitState(3, 10);
        int money = Emu.i("_money_total");
        assertEquals(earned, money);
        assertEquals(unlocked(0, money), Emu.i("_limitCar"));
        assertEquals(unlocked(1, money), Emu.i("_limitTrack"));
        // the record is written at the finish line, with the prize, and counts its own unlocks
        byte[] saved = Emu.record();
        // Bytes 5 to 8 hold the money in big-endian order, and bytes 2 and 3 hold the car and
        // track counts.
        int savedMoney = (saved[5] & 255) << 24 | (saved[6] & 255) << 16 | (saved[7] & 255) << 8 | saved[8] & 255;
        assertTrue(savedMoney >= new int[] {5000, 3000, 1500}[place]);
        assertEquals(unlocked(0, savedMoney), saved[2]);
        assertEquals(unlocked(1, savedMoney), saved[3]);
    }
}
