/*
 * Application lifecycle entry point: on first start it creates one cGame canvas, makes it current,
 * runs it on its own thread, and passes pause and destroy on to it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet implements PlayerListener {
    public static long magicValue = 0x12345678L;
    public static cMIDlet _theMIDlet;
    public static cGame canvas;

    public cMIDlet() {
        _theMIDlet = this;
    }

    public void startApp() {
        // startApp runs again after each resume, so the null check keeps a single canvas and
        // thread.
        if (canvas == null) {
            cGame._game_Version = getAppProperty("MIDlet-Version");
            canvas = new cGame();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    public void pauseApp() {
        canvas.pause();
    }

    public void destroyApp(boolean unconditional) {
        canvas.destroy();
        notifyDestroyed();
    }

    public void playerUpdate(Player player, String event, Object eventData) {
    }
}
