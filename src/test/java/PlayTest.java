/*
 * Drives rounds of the scripted scene through keyPressed. It covers continuing without a save, and
 * the points and hero sequences that each page brings until the round ends at the high-score
 * screen. It also checks the right soft key's save, which 继续游戏 later restores.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Runs in name order: the first test needs a record store with no saved game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @Test
    public void continueWithoutASavedGameStaysOnTheMenu() throws Exception {
        MainCanvas canvas = Emulator.start();
        // Down, then select, picks 继续游戏; with no record 2, nothing is loaded.
        canvas.keyPressed(-2);
        canvas.keyPressed(-5);
        assertTrue(canvas.initDone);
        assertEquals(1, GameCanvas.getState());
    }

    @Test
    public void pagesAddTheirPointsAndPlayTheirSequencesUntilTheRoundEnds() throws Exception {
        MainCanvas canvas = Emulator.newGame();
        assertEquals(0, canvas.score);
        assertTrue(canvas.textBox.active);
        assertEquals(0, canvas.hero.state[1]);
        // Each page's value in the script times 100; leaving a page starts the sequence of the
        // next one.
        int[] points = { 1000, 2000, 3000, 4000 };
        int[] sequences = { 1, 2, 3 };
        int score = 0;
        for (int page = 0; page < 3; page++) {
            Emulator.leavePage();
            score += points[page];
            assertEquals(page + 1, canvas.textBox.currentPage);
            assertEquals(score, canvas.score);
            assertEquals(sequences[page], canvas.hero.state[1]);
        }
        // The page's sequence plays once, then the hero idles again.
        for (int i = 0; i < 100 && canvas.hero.state[1] != 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(0, canvas.hero.state[1]);
        Emulator.leavePage();
        assertFalse(canvas.textBox.active);
        assertEquals(10000, canvas.score);
        assertEquals(22, GameCanvas.getState());
        canvas.keyPressed(-5);
        assertEquals(1, GameCanvas.getState());
    }

    @Test
    public void theRightSoftKeySavesScoreAndPageAndContinueRestoresThem() throws Exception {
        MainCanvas canvas = Emulator.newGame();
        Emulator.leavePage();
        Emulator.leavePage();
        canvas.keyPressed(-7);
        assertEquals(1, GameCanvas.getState());
        assertEquals("保存成功", canvas.statusText);
        assertTrue(canvas.showStatus);
        RecordStore store = RecordStore.openRecordStore("rs_name", false);
        byte[] saved = store.getRecord(2);
        store.closeRecordStore();
        // Score 3000 as four big-endian bytes, 11 * 256 + 184, followed by page 2.
        assertArrayEquals(new byte[] { 0, 0, 11, (byte) 184, 0, 0, 0, 2 }, saved);

        canvas.score = 0;
        // Any key clears the status line; down also moves to 继续游戏.
        canvas.keyPressed(-2);
        assertFalse(canvas.showStatus);
        canvas.keyPressed(-5);
        Emulator.waitFor(2);
        assertEquals(3000, canvas.score);
        assertEquals(2, canvas.textBox.currentPage);
        assertTrue(canvas.textBox.active);
        Emulator.leavePage();
        // Leaving page 2 adds its 30 hundred points to the restored 3000.
        assertEquals(6000, canvas.score);
    }
}
