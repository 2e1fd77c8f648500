/*
 * Starts the MIDlet and checks the menu. Loading step 1 reaches state 1 with the 120x12 key.png
 * sheet, the cursor keys move and wrap over the five rows, and 退出 ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Runs in name order: the second test ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @Test
    public void startReachesTheMenuWithTheSoftKeysFromScriptBin() throws Exception {
        MainCanvas canvas = Emulator.start();
        assertEquals(1, GameCanvas.getState());
        // The start shows the progress bar, not the banner.
        assertFalse(canvas.loadFinished);
        assertNotNull(canvas.script);
        assertEquals(120, GameCanvas.spriteSheet.getWidth());
        assertEquals(12, GameCanvas.spriteSheet.getHeight());
    }

    @Test
    public void theMenuKeysMoveTheCursorWithWrapAndExitEndsTheMidlet() throws Exception {
        MainCanvas canvas = Emulator.start();
        MainMidlet midlet = canvas.midlet;
        assertEquals(0, canvas.menuCursor.value);
        // Up from row 0 wraps to row 4, and down from row 4 wraps back to 0; 56 and 50, the 8 and
        // 2 keys, move down and up.
        canvas.keyPressed(-1);
        assertEquals(4, canvas.menuCursor.value);
        canvas.keyPressed(-2);
        assertEquals(0, canvas.menuCursor.value);
        canvas.keyPressed(56);
        canvas.keyPressed(56);
        assertEquals(2, canvas.menuCursor.value);
        canvas.keyPressed(50);
        assertEquals(1, canvas.menuCursor.value);
        // Three downs from row 1 reach row 4, 退出.
        canvas.keyPressed(-2);
        canvas.keyPressed(-2);
        canvas.keyPressed(-2);
        // The left command acts as the left soft key: it takes 退出.
        canvas.commandAction(canvas.leftCommand, canvas);
        assertEquals(0, canvas.runState);
        assertNull(GameCanvas.thread);
        assertNull(midlet.canvas);
    }
}
