/*
 * Plays whole rounds against the shared canvas to check the high-score table. It covers the
 * defaults from an empty store, a 10000-point round that ranks first and takes a name typed with
 * the keys, and that table as written to the RLS store. A tie with the lowest score, which does
 * not rank, is checked last.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Runs in name order: the first test needs the empty store of a new JVM.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HighScoreTest {
    @Test
    public void defaultsStayWhenTheStoreIsEmpty() throws Exception {
        Emulator.start();
        assertArrayEquals(new int[] { 5000, 4000, 3000, 2000, 1000 }, GameCanvas.highScores);
        assertArrayEquals(new String[] { "ABC", "ABC", "ABC", "ABC", "ABC" }, GameCanvas.highScoreNames);
    }

    @Test
    public void rankingRoundTakesANameEnteredWithTheKeys() throws Exception {
        MainCanvas canvas = Emulator.newGame();
        // Four pages of 10 to 40 hundred points make 10000, which ranks above the default 5000 and
        // pushes 1000 off the table.
        for (int page = 0; page < 4; page++) {
            Emulator.leavePage();
        }
        assertEquals(22, GameCanvas.getState());
        assertTrue(canvas.newHighScore);
        assertEquals(0, canvas.rankIndex);
        assertArrayEquals(new int[] { 10000, 5000, 4000, 3000, 2000 }, GameCanvas.highScores);
        // The underline of the letter being entered sits just under its row's letters.
        Image screen = Image.createImage(176, 208);
        canvas.render(screen.getGraphics());
        int[] line = new int[176];
        // The red underline of the selected letter is looked for one pixel below the text of the
        // first row, which starts at y 40.
        screen.getRGB(line, 0, 176, 0, 40 + GameCanvas.font.getHeight() + 1, 176, 1);
        int red = 0;
        for (int x = 0; x < 176; x++) {
            red += (line[x] & 0xFFFFFF) == 0xFF0000 ? 1 : 0;
        }
        assertTrue(red > 0);
        // -1 steps A back to Z and -4 moves right. -2 steps that letter up, and 54 (KEY_NUM6)
        // moves right, then stays at the last column. -3 moves back, -2 steps again and -5 saves,
        // giving ZCA.
        int[] keys = { -1, -4, -2, 54, 54, -3, -2, -5 };
        for (int i = 0; i < keys.length; i++) {
            canvas.keyPressed(keys[i]);
        }
        assertEquals(1, GameCanvas.getState());
        assertFalse(canvas.newHighScore);

        RecordStore store = RecordStore.openRecordStore("RLS", false);
        // Record 1 holds the five scores as ints, followed by the first name as a UTF string.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        int[] scores = new int[5];
        for (int i = 0; i < 5; i++) {
            scores[i] = in.readInt();
        }
        assertEquals("ZCA", in.readUTF());
        assertArrayEquals(new int[] { 10000, 5000, 4000, 3000, 2000 }, scores);
    }

    @Test
    public void theMenuShowsTheTableAndATieDoesNotRank() throws Exception {
        MainCanvas canvas = Emulator.start();
        canvas.menuCursor.value = 3;
        canvas.keyPressed(53);
        assertEquals(22, GameCanvas.getState());
        assertFalse(canvas.newHighScore);
        canvas.keyPressed(-7);
        assertEquals(1, GameCanvas.getState());

        int[] table = (int[]) GameCanvas.highScores.clone();
        // A later score that ranks nowhere, after one that ranked.
        canvas.score = table[0] + 1;
        canvas.recordScore();
        assertTrue(canvas.newHighScore);
        // A score equal to the lowest entry does not rank: rankIndex is -1, and the table still
        // matches the copy taken before both calls.
        canvas.score = table[4];
        canvas.recordScore();
        assertEquals(22, GameCanvas.getState());
        assertFalse(canvas.newHighScore);
        assertEquals(-1, canvas.rankIndex);
        assertArrayEquals(table, GameCanvas.highScores);
    }
}
