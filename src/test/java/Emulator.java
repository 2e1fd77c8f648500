/*
 * Gives the tests one shared MainCanvas. start launches the MIDlet under MicroEmulator's Headless
 * host the first time and afterwards only waits for the menu state. startWithoutPainting also
 * stops the canvas thread, while newGame and leavePage drive the game through keyPressed as a
 * device would.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once per test JVM under MicroEmulator's Headless host and waits on the
 * canvas's states.
 */
public class Emulator {
    private static MainCanvas canvas;

    public static MainCanvas start() throws Exception {
        if (canvas == null) {
            // Record stores are kept in memory and classes come from the test's own class path.
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "MainMidlet" });
            canvas = ((MainMidlet) MIDletBridge.getCurrentMIDlet()).canvas;
        }
        waitFor(1);
        return canvas;
    }

    /**
     * Waits, for 10 seconds at most, until loading is over and the canvas is in the given state.
     */
    public static void waitFor(int state) throws InterruptedException {
        for (int i = 0; i < 200 && !(canvas.initDone && GameCanvas.getState() == state); i++) {
            Thread.sleep(50);
        }
        // The check comes after the loop, so a timeout fails with the state actually reached.
        assertEquals(state, GameCanvas.getState());
    }

    /**
     * Ends the canvas thread, so that a test can draw through GameCanvas.graphics alone.
     */
    public static MainCanvas startWithoutPainting() throws Exception {
        if (canvas == null) {
            start();
        }
        Thread painter = GameCanvas.thread;
        if (painter != null) {
            canvas.stopThread();
            painter.join(5000);
        }
        return canvas;
    }

    /**
     * Takes 开始游戏 from the menu and waits for the scene.
     */
    public static MainCanvas newGame() throws Exception {
        start();
        canvas.menuCursor.value = 0;
        // -5 reaches the menu as code 5 once keyPressed drops the sign.
        canvas.keyPressed(-5);
        waitFor(2);
        return canvas;
    }

    /**
     * Presses select until the dialog leaves its page or hides itself.
     */
    public static void leavePage() {
        int page = canvas.textBox.currentPage;
        // The cap of 10 presses stops the loop if the dialog never moves.
        for (int i = 0; i < 10 && canvas.textBox.active && canvas.textBox.currentPage == page; i++) {
            canvas.keyPressed(-5);
        }
    }

    /**
     * The colour of one pixel, without its alpha.
     */
    public static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
