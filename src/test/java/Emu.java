import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts the real cMIDlet in MicroEmulator, headless, once per JVM, presses the device's keys and
 * reads the game's fields. The emulator loads the MIDlet's classes through its own class loader,
 * as the window does, so the game's fields are read by name.
 */
class Emu {
    static ClassLoader loader;

    /** Starts the MIDlet; the first start in a JVM begins with an empty record store. */
    static void start() throws Exception {
        if (loader == null) {
            delete(new File(System.getProperty("user.home"), ".microemulator"));
        }
        org.microemu.app.Headless.main(new String[] {"--rms", "file", "cMIDlet", "--propertiesjad", "target/racer.jad"});
        while (MIDletBridge.getCurrentMIDlet() == null
                || MIDletBridge.getCurrentMIDlet().getClass().getClassLoader() == loader) {
            Thread.sleep(20);
        }
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    static void delete(File f) {
        File[] files = f.listFiles();
        for (int n = 0; files != null && n < files.length; n++) {
            delete(files[n]);
        }
        f.delete();
    }

    /** From the sound prompt (5: sound off, SOFT1: on) through the title to the main menu. */
    static void toMainMenu(String soundKey) throws Exception {
        waitState(29, 20);
        press(soundKey);
        waitState(14, 20);
        press("5");
        waitState(3, 5);
        Thread.sleep(1500);
    }

    /** Moves down the current menu to the row. */
    static void select(int row) throws Exception {
        while (((int[]) get("_menuSel"))[i("_menuDepth")] != row) {
            press("8");
        }
    }

    /** Calls a method of cGame, static or of the running canvas, by name and argument count. */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : loader.loadClass("cGame").getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(Modifier.isStatic(m.getModifiers()) ? null
                        : loader.loadClass("cMIDlet").getField("canvas").get(null), args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The saved record of record store "AUG". */
    static byte[] record() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("AUG", false);
        byte[] r = rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
        rs.closeRecordStore();
        return r;
    }

    static Field field(String name) throws Exception {
        Field f = loader.loadClass("cGame").getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object owner(Field f) throws Exception {
        return Modifier.isStatic(f.getModifiers()) ? null : loader.loadClass("cMIDlet").getField("canvas").get(null);
    }

    /** A field of cGame, static or of the running canvas. */
    static Object get(String name) throws Exception {
        Field f = field(name);
        return f.get(owner(f));
    }

    static int i(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        Field f = field(name);
        f.set(owner(f), value);
    }

    /** Presses and releases a device button: UP, DOWN, LEFT, RIGHT, SELECT, SOFT1, SOFT2, 0..9. */
    static void press(String name) throws Exception {
        hold(name, true);
        Thread.sleep(150);
        hold(name, false);
        Thread.sleep(250);
    }

    /**
     * Holds a device button down (true) or lets it go (false). The emulator hands a soft key's
     * command to the game on the caller's thread, so the button is worked on the display's event
     * thread, between frames, as a device serializes commands with painting.
     */
    static void hold(String name, boolean down) throws Exception {
        J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (Object o : DeviceFactory.getDevice().getButtons()) {
            J2SEButton b = (J2SEButton) o;
            if (b.getName().equals(name)) {
                MIDletContext context = MIDletBridge.getMIDletContext(MIDletBridge.getCurrentMIDlet());
                if (context == null) {
                    return; // the MIDlet has ended: nothing takes the button
                }
                context.getMIDletAccess().getDisplayAccess().getDisplay().callSerially(() -> {
                    if (down) {
                        im.buttonPressed(b, '\0');
                    } else {
                        im.buttonReleased(b, '\0');
                    }
                });
                return;
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** A field of the player's car (an Instance). */
    static Object car(String name) throws Exception {
        Object car = get("_cam_lock");
        Field f = car.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(car);
    }

    /** Waits until the game is in the state, or fails after the given seconds. */
    static void waitState(int state, int seconds) throws Exception {
        for (int n = 0; n < seconds * 20 && i("_state") != state; n++) {
            Thread.sleep(50);
        }
        if (i("_state") != state) {
            throw new AssertionError("state " + i("_state") + ", expected " + state);
        }
    }

    /** Waits for the race to run: the countdown's first frame is drawn in state 8 as well. */
    static void waitRace(int seconds) throws Exception {
        Field anim = loader.loadClass("Instance").getDeclaredField("_current_anim");
        anim.setAccessible(true);
        for (int n = 0; n < seconds * 20; n++) {
            Object countDown = get("_countDown");
            if (i("_state") == 8 && (countDown == null || anim.getInt(countDown) != 3)) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("state " + i("_state") + ", expected the race");
    }
}
