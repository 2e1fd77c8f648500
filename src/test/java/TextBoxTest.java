/*
 * Drives TextBox on a black 60 by 60 image set as GameCanvas.graphics, then counts bright pixels
 * to see what was drawn. Dialog markup with a speaker in square brackets, a pair in angle brackets
 * and a message in curly brackets is parsed into value arrays and wrapped messages. advance,
 * drawTyping and reset are stepped one call at a time, and typingRow, scrollOffset, currentPage
 * and active are checked between steps. Plain pages from configure are checked for wrapping by
 * character count, at a caret, and by pixel width.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class TextBoxTest {
    /**
     * Two messages: the first has the pair 1,5 and ten characters, the second has the pair 2,7 and
     * one character.
     */
    private static final String DIALOG = "[甲]<1,5>{abcdefghij}[乙]<2,7>{k}";
    private TextBox box = new TextBox();
    private Image screen;

    @Before
    public void setUp() throws Exception {
        Emulator.startWithoutPainting();
        screen = Image.createImage(60, 60);
        // TextBox draws through GameCanvas.graphics, so pointing it at this image lets
        // brightPixels read the result. The black fill means only drawn text counts as bright.
        GameCanvas.graphics = screen.getGraphics();
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(0, 0, 60, 60);
    }

    /**
     * Draws until the screen of the page is typed out, as the painting thread does.
     */
    private int typeScreen() {
        int calls = 0;
        // typingRow reaching 2 marks a fully typed screen of the two configured rows. The cap of
        // 20 calls makes a box that never finishes fail the assertion instead of looping forever.
        while (box.typingRow != 2 && calls < 20) {
            box.drawTyping();
            calls++;
        }
        return calls;
    }

    @Test
    public void theMarkupGivesSpeakersPairsAndMessages() {
        box.configureText(DIALOG, 0, 20, 2, 3, 0xFFFFFF, 0);
        assertArrayEquals(new String[] { "abcdefghij", "k" }, box.wrapped);
        assertArrayEquals(new byte[] { 1, 2 }, box.firstValues);
        assertArrayEquals(new byte[] { 5, 7 }, box.secondValues);
        assertEquals(1, box.currentKey());
        assertEquals(5, box.currentValue());
        // Before advance nothing has been typed, so pixel (5,5) stays black.
        box.drawCurrentLine(0, 0, 0xFFFFFF);
        assertEquals(0, Emulator.pixel(screen, 5, 5));
        box.advance();
        box.drawCurrentLine(0, 0, 0xFFFFFF);
        assertTrue(brightPixels(0, 0, 30, 15) > 0);
    }

    @Test
    public void messagesTypeRowByRowInScreensAndPagesWrapAfterTheLast() {
        box.configureText(DIALOG, 0, 0, 2, 3, 0xFFFFFF, 0);
        box.advance();
        assertTrue(box.active);
        // Three calls finish the first row and three more finish the second, matching three
        // characters a row at one call each.
        for (int i = 0; i < 3; i++) {
            box.drawTyping();
        }
        assertEquals(1, box.typingRow);
        assertEquals(3, typeScreen());
        // The first screen holds six of the ten characters; the rest follow on a second.
        box.advance();
        assertEquals(0, box.currentPage);
        assertEquals(1, box.scrollOffset);
        box.drawTyping();
        // A key while typing shows the whole screen at once.
        box.advance();
        assertEquals(2, box.typingRow);
        // advance past the last screen of a message moves to page 1, the second message, and
        // resets scrollOffset.
        box.advance();
        assertEquals(1, box.currentPage);
        assertEquals(0, box.scrollOffset);
        typeScreen();
        // advance after the last page wraps currentPage to 0 and clears active, which ends the
        // dialog.
        box.advance();
        assertEquals(0, box.currentPage);
        assertFalse(box.active);
    }

    @Test
    public void resetStartsTheNextDialogOnItsFirstScreen() {
        box.configureText(DIALOG, 0, 0, 2, 3, 0xFFFFFF, 0);
        box.advance();
        typeScreen();
        box.advance();
        assertEquals(1, box.scrollOffset);
        // After reset and a new configureText, the dialog opens on its first screen, although the
        // previous dialog was left at scrollOffset 1.
        box.reset();
        box.configureText(DIALOG, 0, 0, 2, 3, 0xFFFFFF, 0);
        box.advance();
        assertEquals(0, box.scrollOffset);
        typeScreen();
        assertTrue(brightPixels(0, 0, 40, 10) > 0);
    }

    @Test
    public void plainPagesWrapByCharactersOrPixelsAndDrawAPageAtATime() {
        // With the flag true, the text splits every three characters and at the caret, giving abc,
        // def and gh. At two rows a page that makes two pages, and pageCount reports 1.
        box.configure("abcdef^gh", 2, 0, 2, 3, 0xFFFFFF, true);
        assertArrayEquals(new String[] { "abc", "def", "gh" }, box.wrapped);
        assertEquals(1, box.pageCount());
        box.drawAt(0);
        int rowHeight = GameCanvas.lineHeight;
        assertTrue(brightPixels(0, 0, 60, rowHeight) > 0);
        assertTrue(brightPixels(0, rowHeight, 60, rowHeight) > 0);
        box.nextPage();
        assertEquals(1, box.currentPage);
        screen.getGraphics().fillRect(0, 0, 60, 60);
        // Page 1 holds only gh, so the second row must stay dark.
        box.drawItems(0, 0, 0);
        assertTrue(brightPixels(0, 0, 60, rowHeight) > 0);
        assertEquals(0, brightPixels(0, rowHeight, 60, rowHeight));
        box.nextPage();
        assertEquals(0, box.currentPage);

        String text = "一二三四五六七八九十";
        // With the flag false, wrapping goes by pixel width. Every piece must fit 40 pixels of
        // GameCanvas.font, and the pieces must rejoin to the unchanged text.
        box.configure(text, 0, 0, 2, 40, 0xFFFFFF, false);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < box.wrapped.length; i++) {
            assertTrue(GameCanvas.font.stringWidth(box.wrapped[i]) <= 40);
            joined.append(box.wrapped[i]);
        }
        assertTrue(box.wrapped.length > 1);
        assertEquals(text, joined.toString());
    }

    private int brightPixels(int x, int y, int width, int height) {
        int[] rgb = new int[width * height];
        screen.getRGB(rgb, 0, width, x, y, width, height);
        int count = 0;
        for (int i = 0; i < rgb.length; i++) {
            // Only the low, blue byte is tested: white text sets it and the black background does
            // not.
            if ((rgb[i] & 0xFF) > 0x80) {
                count++;
            }
        }
        return count;
    }
}
