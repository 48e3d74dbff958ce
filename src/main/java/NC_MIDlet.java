/*
 * Runs the game as a MIDlet: the first startApp shows a new GameCanvas and starts it on its own
 * thread, and destroyApp clears the display before reporting destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class NC_MIDlet extends MIDlet {
    static long seed = 0x12345678;
    Display display;
    GameCanvas canvas;

    static NC_MIDlet instance;

    protected final void destroyApp( boolean unconditional ) {
        display.setCurrent(null);
        super.notifyDestroyed();
    }

    protected final void pauseApp() {
    }

    protected final void startApp() {
        // Later startApp calls, such as after a pause, create no second canvas or thread.
        if (null == NC_MIDlet.instance) {
            NC_MIDlet.instance = this;

            canvas = new GameCanvas();

            display = Display.getDisplay(this);
            display.setCurrent(canvas);

            new Thread(canvas).start();
        }
    }
}
