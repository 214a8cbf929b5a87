import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {
    public static long magicValue = 0x12345678L;
    public static cMIDlet instance;
    public static GameCanvas canvas;

    public cMIDlet() {
        instance = this;
    }

    public void startApp() {
        if (canvas == null) {
            // Created only on the first start; a later startApp after pauseApp reuses the existing
            // canvas and thread.
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    public void pauseApp() {
        canvas.pause();
    }

    public void destroyApp(boolean unconditional) {
        // Assumes startApp ran first; otherwise canvas is null here.
        canvas.stop();
        notifyDestroyed();
    }
}
