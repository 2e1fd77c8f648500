/*
 * Hosts the game's MainCanvas: the constructor shows it and starts its thread, and pauseApp
 * forwards to hideNotify. destroyApp, or exitApp through it, stops the thread before notifying the
 * platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {

    public MainCanvas canvas = new MainCanvas(this);

    public MainMidlet() {
        Display.getDisplay(this).setCurrent(canvas);
        canvas.startThread();
    }

    public void startApp()   {}

    public void pauseApp()   {
        canvas.hideNotify();
    }

    public void destroyApp(boolean unconditional) {
        canvas.stopThread(); canvas = null;
        notifyDestroyed();
    }

    public final void exitApp() {
        destroyApp(true);
    }
}
