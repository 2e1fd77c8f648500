/*
 * Checks GameCanvas's helpers on the shared canvas: text drawn from a font strip, random numbers,
 * score sorting and ints as bytes, string splitting and wrapping, held-key timing, the slide
 * effect, icon and panel drawing, the loading bar and loose resource files. setUp stops the canvas
 * thread and points GameCanvas.graphics at a new 176x208 image, so every drawing lands there and
 * can be read back with Emulator.pixel.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class GameCanvasTest {
    private MainCanvas canvas;
    private Image screen;
    private Graphics g;

    @Before
    public void setUp() throws Exception {
        canvas = Emulator.startWithoutPainting();
        screen = Image.createImage(176, 208);
        g = screen.getGraphics();
        GameCanvas.graphics = g;
    }

    /**
     * A strip of cells in a row, cell i in the colour colour(i).
     */
    private static Image strip(int cells, int width, int height) {
        int[] rgb = new int[cells * width * height];
        for (int i = 0; i < rgb.length; i++) {
            // Pixel i sits at x i % (cells * width) in its row, and dividing by the cell width
            // gives the cell: with 37 cells 2 wide, pixel 75 is at x 1, in cell 0.
            rgb[i] = 0xFF000000 | colour(i % (cells * width) / width);
        }
        return Image.createRGBImage(rgb, cells * width, height, false);
    }

    private static int colour(int cell) {
        // Each cell gets its own colour, 5, 10, 15 and so on, so a single pixel tells which cell
        // was drawn.
        return (cell + 1) * 5;
    }

    private void assertCells(int x, int y, int[] cells) {
        for (int i = 0; i < cells.length; i++) {
            // Cells are 2 wide, so cell i is read at x + 2 * i on row y.
            assertEquals(colour(cells[i]), Emulator.pixel(screen, x + i * 2, y));
        }
    }

    @Test
    public void drawTextDrawsTheStripsCellsPaddedAlignedAndWithPunctuation() {
        Image font = strip(37, 2, 2);
        GameCanvas.drawText(font, "7", 10, 10, 0, 2, 2, 3);
        // Padding to 3 fills the front with cell 0, and x 16, past the three cells, stays white.
        assertCells(10, 10, new int[] { 0, 0, 7 });
        assertEquals(0xFFFFFF, Emulator.pixel(screen, 16, 10));
        // -1 adds no padding, and each character, letters and punctuation alike, takes one cell.
        GameCanvas.drawText(font, "a.Z:/", 10, 20, 0, 2, 2, -1);
        assertCells(10, 20, new int[] { 0, 36, 25, 10, 18 });
        GameCanvas.drawText(font, "12", 40, 30, Graphics.TOP | Graphics.RIGHT, 2, 2, 0);
        // Two 2-wide cells right-aligned on 40 start at 36.
        assertCells(36, 30, new int[] { 1, 2 });
        GameCanvas.drawText(font, "3", 40, 40, Graphics.BOTTOM | Graphics.RIGHT, 2, 2, 0);
        // BOTTOM lifts a 2-high cell from y 40 to y 38.
        assertCells(38, 38, new int[] { 3 });
        GameCanvas.drawText(font, "4", 50, 40, Graphics.BOTTOM | Graphics.LEFT, 2, 2, 0);
        assertCells(50, 38, new int[] { 4 });
        // Centred on x and y.
        GameCanvas.drawText(font, "56", 60, 50, Graphics.HCENTER | Graphics.VCENTER, 2, 2, 0);
        // A 4-wide, 2-high text centred on (60, 50) starts at (58, 49).
        assertCells(58, 49, new int[] { 5, 6 });
    }

    @Test
    public void randomIntKeepsToItsModesRangesAndSigns() {
        boolean[] seen = new boolean[6];
        boolean[][] signs = new boolean[4][2];
        for (int i = 0; i < 400; i++) {
            // Mode 0 gives min to max, here 2 to 5; mode 1 gives the same range negated; modes 2
            // and 3 give either sign. 400 tries are enough for every value and both signs to show
            // up.
            int value = canvas.randomInt(0, 2, 5);
            assertTrue(value >= 2 && value <= 5);
            seen[value] = true;
            value = canvas.randomInt(1, 2, 5);
            assertTrue(value >= -5 && value <= -2);
            for (int mode = 2; mode < 4; mode++) {
                value = canvas.randomInt(mode, 2, 5);
                assertTrue(Math.abs(value) >= 2 && Math.abs(value) <= 5);
                signs[mode][value < 0 ? 0 : 1] = true;
            }
        }
        assertArrayEquals(new boolean[] { false, false, true, true, true, true }, seen);
        assertArrayEquals(new boolean[] { true, true }, signs[2]);
        assertArrayEquals(new boolean[] { true, true }, signs[3]);
        // Mode 4, an empty range and a max below min all give 0.
        assertEquals(0, canvas.randomInt(4, 2, 5));
        assertEquals(0, canvas.randomInt(0, 0, 0));
        assertEquals(0, canvas.randomInt(1, 2, -3));
    }

    @Test
    public void scoresSortWithTheirNamesAndIntsRoundTripThroughBytes() {
        int[] scores = { 30, 10, 20 };
        byte[] names = { 3, 1, 2 };
        // The sort is ascending, and each name moves along with its score.
        GameCanvas.sortScores(scores, names);
        assertArrayEquals(new int[] { 10, 20, 30 }, scores);
        assertArrayEquals(new byte[] { 1, 2, 3 }, names);
        // The bytes are big-endian, since 258 is 0x0102; readInt at offset 1 skips the leading 9.
        assertArrayEquals(new byte[] { 0, 0, 1, 2 }, GameCanvas.intToBytes(258));
        assertEquals(258, GameCanvas.readInt(new byte[] { 9, 0, 0, 1, 2 }, 1));
        assertEquals(-2, GameCanvas.readInt(GameCanvas.intToBytes(-2), 0));
    }

    @Test
    public void splitStringAndWrapTextCutAtTheirMarks() {
        assertArrayEquals(new String[] { "a", "bc" }, GameCanvas.splitString("[a][bc]", '[', ']'));
        // A part with no opening mark is the text before the closing mark.
        assertArrayEquals(new String[] { "ab" }, GameCanvas.splitString("ab]", '[', ']'));
        // With true the limit counts characters and ^ forces a break; with false it is measured in
        // pixels of GameCanvas.font.
        assertArrayEquals(new String[] { "abcde", "fgh" }, GameCanvas.wrapText("abcdefgh", 5, true));
        assertArrayEquals(new String[] { "ab", "cd" }, GameCanvas.wrapText("ab^cd", 10, true));
        int half = GameCanvas.font.stringWidth("iiii");
        String[] lines = GameCanvas.wrapText("iiiiiiii", half + GameCanvas.font.charWidth('i'), false);
        assertArrayEquals(new String[] { "iiii", "iiii" }, lines);
    }

    @Test
    public void aHeldKeyArmsDisarmsAndTimesOut() {
        canvas.resetHold();
        canvas.handleHold(5);
        // The armed key lasts through four updateHold calls and is cleared on the fifth.
        for (int i = 0; i < 4; i++) {
            canvas.updateHold();
            assertEquals(5, canvas.holdKey);
        }
        canvas.updateHold();
        assertEquals(0, canvas.holdKey);
        canvas.handleHold(5);
        // The same key again disarms it but leaves it in holdLast; a different key arms itself,
        // and 7 clears both.
        canvas.handleHold(5);
        assertEquals(0, canvas.holdKey);
        assertEquals(5, canvas.holdLast);
        canvas.handleHold(6);
        assertEquals(6, canvas.holdKey);
        canvas.handleHold(7);
        assertEquals(0, canvas.holdKey);
        assertEquals(0, canvas.holdLast);
    }

    @Test
    public void theSlideClosesAndReopensOrHoldsAtAQuarter() {
        canvas.resetSlide();
        canvas.setSlideState(1);
        int calls = 0;
        // Closing takes 18 calls; at the end, rows 103 and 104, on either side of the middle of
        // the 208-pixel screen, are black.
        while (!canvas.isSlideFinished() && calls < 50) {
            canvas.drawSlide(g);
            calls++;
        }
        assertEquals(18, calls);
        assertTrue(canvas.isSlideActive());
        assertEquals(0, Emulator.pixel(screen, 88, 103));
        assertEquals(0, Emulator.pixel(screen, 88, 104));
        while (canvas.slideState != 0 && calls < 100) {
            canvas.drawSlide(g);
            calls++;
        }
        // One call after slideState reaches 0, the slide is inactive with its offset back at 0.
        canvas.drawSlide(g);
        assertFalse(canvas.isSlideActive());
        assertEquals(0, canvas.slideOffset);

        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 176, 208);
        canvas.setSlideState(2);
        for (int i = 0; i < 20; i++) {
            canvas.drawSlide(g);
        }
        // State 2 stops at offset 54: rows 0 to 53 and rows from 154 = 208 - 54 are black, while
        // the middle stays white.
        assertEquals(54, canvas.slideOffset);
        assertFalse(canvas.isSlideActive());
        assertEquals(0, Emulator.pixel(screen, 88, 53));
        assertEquals(0xFFFFFF, Emulator.pixel(screen, 88, 54));
        assertEquals(0, Emulator.pixel(screen, 88, 208 - 54));
        canvas.setSlideState(3);
        for (calls = 0; canvas.slideState != 0 && calls < 50; calls++) {
            canvas.drawSlide(g);
        }
        assertEquals(0, canvas.slideState);
        canvas.resetSlide();
        assertEquals(0, canvas.slideOffset);
    }

    @Test
    public void theIconAndACorneredPanelAreDrawnInPlace() {
        GameCanvas.spriteSheet = strip(5, 4, 8);
        canvas.drawIconAt(g, 10, 10, 0);
        // The 4x8 cell 0 of the icon covers x 10 to 13 and y 9 to 16; x 14 and y 17 stay white.
        assertEquals(colour(0), Emulator.pixel(screen, 10, 9));
        assertEquals(colour(0), Emulator.pixel(screen, 13, 16));
        assertEquals(0xFFFFFF, Emulator.pixel(screen, 10, 17));
        assertEquals(0xFFFFFF, Emulator.pixel(screen, 14, 9));

        Image corners = strip(4, 10, 10);
        GameCanvas.drawRoundedPanel(g, corners, new int[] { 0x000080, 0x808000 }, true, 50, 50, 60, 40);
        // The 10x10 corner cells sit in the four corners of the 60x40 panel, whose last column is
        // 109 and last row 89; the inside takes the second colour.
        assertEquals(colour(0), Emulator.pixel(screen, 50, 50));
        assertEquals(colour(1), Emulator.pixel(screen, 109, 50));
        assertEquals(colour(2), Emulator.pixel(screen, 50, 89));
        assertEquals(colour(3), Emulator.pixel(screen, 109, 89));
        assertEquals(0x808000, Emulator.pixel(screen, 80, 70));
    }

    @Test
    public void aLoadingStartedWithFalseDrawsTheBarOnTheBottomRowAndEnds() throws Exception {
        canvas.startLoading(1, false);
        boolean bar = false;
        for (int i = 0; i < 500 && !canvas.initDone; i++) {
            canvas.paint(g);
            int bottom = Emulator.pixel(screen, 0, 207);
            // The bar is looked for on the bottom row, in either of its two colours, while loading
            // runs between paints.
            bar |= bottom == 0x808080 | bottom == 0x002299;
            Thread.sleep(5);
        }
        assertTrue(bar);
        assertTrue(canvas.initDone);
        assertEquals(1, GameCanvas.getState());
    }

    @Test
    public void looseFilesLoadSplitAndParse() {
        assertEquals(4, GameCanvas.loadImage("seq0.png").getWidth());
        Image[] images = GameCanvas.loadImageSequence("seq", ".png", 2);
        assertEquals(4, images[0].getWidth());
        assertEquals(6, images[1].getWidth());
        assertEquals(0x0000FF, Emulator.pixel(images[1], 5, 1));
        // A missing file leaves a null entry instead of failing.
        assertNull(GameCanvas.loadImageSequence("seq", ".png", 3)[2]);

        // A 9-pixel-wide strip cut into 4-wide frames gives 2 frames; frame 1 starts at x 4,
        // inside cell 1, and its x 3 is x 7, in cell 2.
        Image[] frames = GameCanvas.splitImage(strip(3, 3, 2), 4, 2);
        assertEquals(2, frames.length);
        assertEquals(colour(1), Emulator.pixel(frames[1], 0, 0));
        assertEquals(colour(2), Emulator.pixel(frames[1], 3, 1));

        SpriteData data = GameCanvas.loadSpriteData("loose.bin", 0);
        assertArrayEquals(new short[] { 0, 0, 4, 4, 4, 0, 4, 4 }, data.regions);
        assertArrayEquals(new byte[] { 1, 1, 4, 0, 0, 0, 0, 4 }, data.frames[1]);
        assertArrayEquals(new byte[] { 2 }, data.counts);
        assertArrayEquals(new byte[] { 0, 2, 1, 3 }, data.sequences[0]);
        assertNull(GameCanvas.loadSpriteData("none.bin", 0));
    }
}
