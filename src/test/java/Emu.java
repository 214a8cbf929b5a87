import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/** Starts the real cMIDlet in MicroEmulator, headless, once per JVM, and presses its keys. */
class Emu {
    static void start() throws Exception {
        if (cMIDlet._theMIDlet == null) {
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "cMIDlet",
                    "--propertiesjad", "target/racer.jad"});
        }
    }

    /** Presses and releases a device button: UP, DOWN, LEFT, RIGHT, SELECT, SOFT1, SOFT2, 0..9. */
    static void press(String name) throws Exception {
        J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (Object o : DeviceFactory.getDevice().getButtons()) {
            J2SEButton b = (J2SEButton) o;
            if (b.getName().equals(name)) {
                im.buttonPressed(b, '\0');
                Thread.sleep(150);
                im.buttonReleased(b, '\0');
                Thread.sleep(250);
                return;
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Waits until the game is in the state, or fails after the given seconds. */
    static void waitState(int state, int seconds) throws Exception {
        for (int i = 0; i < seconds * 20 && cGame._state != state; i++) {
            Thread.sleep(50);
        }
        if (cGame._state != state) {
            throw new AssertionError("state " + cGame._state + ", expected " + state);
        }
    }
}
