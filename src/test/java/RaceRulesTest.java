/*
 * Starts one quick race and, while it runs, checks race rules by setting fields and calling game
 * methods directly: scoring and bets, the busted penalty, one stage step, the decay of a push on
 * an opponent, and the HUD speed units. scored() sets the result fields, calls UpdateScore and
 * decodes the record it writes. Tests that draw set _paused first and clear it afterwards, so the
 * game's own loop does not draw into the offscreen Graphics they swap in.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class RaceRulesTest {
    @BeforeClass
    public static void inAQuickRace() throws Exception {
        Emu.start();
        Emu.toMainMenu("5");
        Emu.select(0);
        Emu.press("5");
        Emu.waitRace(40);
    }

    /** The money, car and track counts that UpdateScore saves after a race. */
    static int[] scored(int mode, int place, int total, int earned, int bet) throws Exception {
        // Worked values from the tests: mode 0, place 0, total 3000, earned 1000 saves 9000 (3000
        // + 1000 + 5000); place 2 saves 5500 (3000 + 1000 + 1500); place 3 saves only the 3000
        // total.
        Emu.set("_raceMode", mode);
        Emu.set("_pos_final", place);
        Emu.set("_money_total", total);
        Emu.set("_money_cnt", earned);
        Emu.set("_money_bet", bet);
        Emu.call("UpdateScore");
        // UpdateScore writes its sums to the record only, so the game's _money_total keeps the
        // value that was set.
        assertEquals(total, Emu.i("_money_total")); // the running game keeps its values
        byte[] r = Emu.record();
        // Returns money from bytes 5 to 8 in big-endian order, then the car and track counts from
        // bytes 2 and 3.
        return new int[] {(r[5] & 255) << 24 | (r[6] & 255) << 16 | (r[7] & 255) << 8 | r[8] & 255, r[2], r[3]};
    }

    @Test
    public void theFirstThreePlacesWinAPrizeAndUnlockWhatTheMoneyCovers() throws Exception {
        // car prices 0 0 5000 10000 ..., track prices 0 0 5000 12000 ...
        assertArrayEquals(new int[] {9000, 3, 3}, scored(0, 0, 3000, 1000, 0));
        // 5500 covers car and track prices 0, 0 and 5000, so 3 of each; 3000 covers only the first
        // two.
        assertArrayEquals(new int[] {5500, 3, 3}, scored(0, 2, 3000, 1000, 0));
        assertArrayEquals(new int[] {3000, 2, 2}, scored(0, 3, 3000, 1000, 0));
    }

    @Test
    public void aBetIsWonOnlyInFirstPlaceAndALostOneNeverLeavesDebt() throws Exception {
        // In mode 1, first place with 4000 saves 10000, which covers the 10000 car but not the
        // 12000 track. Second place with 13000 and a 5000 bet saves 9000, and with 3000 it saves 0
        // rather than a negative sum.
        assertArrayEquals(new int[] {10000, 4, 3}, scored(1, 0, 4000, 1000, 5000));
        assertArrayEquals(new int[] {0, 2, 2}, scored(1, 1, 3000, 1000, 5000));
        assertArrayEquals(new int[] {9000, 3, 3}, scored(1, 1, 13000, 1000, 5000));
    }

    @Test
    public void beingBustedCostsHalfTheRaceMoneyInTens() throws Exception {
        // 12345 halved is 6172.5; rounding down to tens gives 6170 lost, leaving 12345 − 6170 =
        // 6175. The game goes from state 15 through 17 and back to racing in state 8.
        Emu.set("_pos_final", -1);
        Emu.set("_raceMode", 0);
        Emu.set("_nbBustedTime", 0);
        Emu.set("_money_cnt", 12345);
        Emu.set("_state", 15);
        Emu.waitState(17, 2);
        assertEquals(6170, Emu.i("_busted_money_lost"));
        assertEquals(6175, Emu.i("_money_cnt"));
        Emu.waitState(8, 10);
    }

    @Test
    public void aFrameOfTheRaceRunsOnATrackWithNoTunnels() throws Exception {
        Emu.set("_paused", true); // the game draws nothing meanwhile
        Thread.sleep(300);
        Graphics g = Image.createImage(128, 128).getGraphics();
        Emu.set("_g", g);
        // _g and Sprite's static Graphics both point at a 128 × 128 offscreen image, so the frame
        // draws there and not on screen.
        Emu.loader.loadClass("Sprite").getMethod("setGraphics", Graphics.class).invoke(null, g);
        Object stage = Emu.get("_stage");
        // move is private and takes an Instance, hence reflection; moving the camera's car one
        // step and drawing passes as long as neither call throws.
        Method move = stage.getClass().getDeclaredMethod("move", Emu.loader.loadClass("Instance"));
        move.setAccessible(true);
        try {
            move.invoke(stage, Emu.get("_cam_lock"));
            Emu.call("draw");
        } finally {
            Emu.set("_paused", false);
        }
    }

    @Test
    public void aSmallSidewaysPushOnAnOpponentDiesAway() throws Exception {
        Object opponent = null;
        Field type = Emu.loader.loadClass("Instance").getDeclaredField("_type");
        type.setAccessible(true);
        // Keeps the last instance whose _type is 4 and sets its _data[0] to 3; a second later the
        // game has brought it back to 0.
        for (Object o : (Object[]) Emu.get("_stack_instances")) {
            if (o != null && type.getInt(o) == 4) {
                opponent = o;
            }
        }
        Field data = type.getDeclaringClass().getDeclaredField("_data");
        data.setAccessible(true);
        ((int[]) data.get(opponent))[0] = 3;
        Thread.sleep(1000);
        assertEquals(0, ((int[]) data.get(opponent))[0]);
    }

    /** The speed digits the HUD draws for the car's speed, in km/h or mph. */
    static int[] speedShown(int speed, boolean kmh) throws Exception {
        Image image = Image.createImage(128, 128);
        Graphics g = image.getGraphics();
        Emu.set("_speedKmh", kmh);
        Emu.set("_g", g);
        Emu.loader.loadClass("Sprite").getMethod("setGraphics", Graphics.class).invoke(null, g);
        Object car = Emu.get("_cam_lock");
        Field f = car.getClass().getDeclaredField("_speed");
        f.setAccessible(true);
        f.set(car, speed);
        Emu.call("drawInterface");
        // Reads the 26 × 16 pixel block at (86, 112) where the HUD draws the speed digits.
        int[] digits = new int[26 * 16];
        image.getRGB(digits, 0, 26, 86, 112, 26, 16);
        return digits;
    }

    @Test
    public void theHudShowsKilometresOrMilesAnHour() throws Exception {
        Emu.set("_paused", true); // the game draws nothing meanwhile
        Thread.sleep(300);
        // 51200 shown in km/h must match 82400 shown in mph, while 82400 in km/h must draw
        // different digits.
        int[] hundredKmh = speedShown(51200, true);
        int[] hundredMph = speedShown(82400, false);
        int[] hundredSixtyKmh = speedShown(82400, true);
        Emu.set("_paused", false);
        assertArrayEquals(hundredKmh, hundredMph);
        assertFalse(java.util.Arrays.equals(hundredKmh, hundredSixtyKmh));
    }
}
