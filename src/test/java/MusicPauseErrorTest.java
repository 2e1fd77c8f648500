/*
 * Checks three things on the shared canvas: the music toggle in the menu, pausing and resuming,
 * and the error screen. The music row writes its flag to record 1 and starts or stops
 * GameCanvas.player. pauseApp moves to state 8 and any key returns; reportError moves to state 14,
 * where any key ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Runs in name order: the last test ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MusicPauseErrorTest {
    @Test
    public void musicSettingIsKeptInRecordOneAndStartsOrStopsThePlayer() throws Exception {
        MainCanvas canvas = Emulator.start();
        assertEquals(Player.STARTED, GameCanvas.player.getState());
        canvas.menuCursor.value = 2;
        // Row 2 turns the music off because it starts on, and the second select turns it back on.
        canvas.keyPressed(-5);
        assertEquals(0, canvas.musicEnabled);
        assertEquals(0, canvas.readRecord(1)[0]);
        assertNotEquals(Player.STARTED, GameCanvas.player.getState());
        canvas.keyPressed(-5);
        assertEquals(1, canvas.readRecord(1)[0]);
        assertEquals(Player.STARTED, GameCanvas.player.getState());
    }

    @Test
    public void pauseStopsTheMusicAndAKeyResumesThePausedScreen() throws Exception {
        MainCanvas canvas = Emulator.start();
        canvas.midlet.pauseApp();
        assertEquals(8, GameCanvas.getState());
        assertNotEquals(Player.STARTED, GameCanvas.player.getState());
        canvas.keyPressed(-5);
        assertEquals(1, GameCanvas.getState());
        assertEquals(Player.STARTED, GameCanvas.player.getState());
        assertEquals(1, canvas.musicEnabled);
    }

    @Test
    public void theErrorScreenDrawsTheMessageAndAKeyEndsTheMidlet() throws Exception {
        MainCanvas canvas = Emulator.startWithoutPainting();
        GameCanvas.reportError(new Exception("test"), "pl");
        assertEquals(14, GameCanvas.getState());
        Image screen = Image.createImage(176, 208);
        GameCanvas.graphics = screen.getGraphics();
        canvas.render(GameCanvas.graphics);
        int[] rgb = new int[176 * 30];
        // The message is looked for as white pixels in rows 10 to 39 of the black screen.
        screen.getRGB(rgb, 0, 176, 0, 10, 176, 30);
        int white = 0;
        for (int i = 0; i < rgb.length; i++) {
            white += (rgb[i] & 0xFFFFFF) == 0xFFFFFF ? 1 : 0;
        }
        assertTrue(white > 0);
        // Far below the message the screen stays black.
        assertEquals(0, Emulator.pixel(screen, 100, 200));
        MainMidlet midlet = canvas.midlet;
        canvas.keyPressed(-5);
        assertNull(midlet.canvas);
    }
}
