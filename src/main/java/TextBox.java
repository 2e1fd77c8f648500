/*
 * Shows text either as fixed pages or as typed-out dialogue. configure wraps plain text for
 * drawItems and nextPage. configureText instead parses markup into bracketed lines, <a,b> value
 * pairs and braced page texts, all indexed by currentPage. drawTyping reveals one more character
 * per call, and advance (reached through handleKey) completes the typing, scrolls or turns the
 * page, sharing typingRow, visibleChars, scrollOffset and maxPage with it.
 */
import javax.microedition.lcdui.Canvas;

public final class TextBox {
    public String[] wrapped;
    public byte[] secondValues;
    public byte[] firstValues;
    public byte kind;

    /*markup delimiters*/
    private char openBracket = '[';
    private char closeBracket = ']';
    private char openAngle = '<';
    private char closeAngle = '>';
    private char openBrace = '{';
    private char closeBrace = '}';
    private int rowCount = 3;
    private int colWidth = 8;
    private int color = 0xFFFFFF;
    public int originX;
    public int originY;
    public int currentPage;
    public boolean finished;
    public boolean active;
    private int maxPage;
    public int scrollOffset;
    public int visibleChars;
    public int typingRow;
    public byte mode;
    private String[] lines;

    public final void configure(String text, int x, int y, int lines, int col, int textColor, boolean byCharCount) {
        rowCount = lines;
        colWidth = col;
        originX = x;
        originY = y;
        color = textColor;
        wrapped = GameCanvas.wrapText(text, colWidth, byCharCount);
    }

    public final void drawAt(int anchor) {
        drawItems(originX, originY, anchor);
    }

    /**
     * Row i shows wrapped[i + currentPage * rowCount], so with 3 rows page 1 shows wrapped[3] to
     * wrapped[5]; rows past the end are left blank.
     */
    public final void drawItems(int x, int y, int anchor) {
        if (wrapped == null) {
            return;
        }
        int i = 0;
        while (i < rowCount) {
            GameCanvas.logLine(" i " + i);
            if (i + currentPage * rowCount < wrapped.length) {
                GameCanvas.drawColoredString(wrapped[i + currentPage * rowCount], x, y + i * GameCanvas.lineHeight, anchor, color);
            }
            i++;
        }
    }

    /**
     * With 7 wrapped lines and 3 rows the last page is (7 - 1) / 3 = 2, so pages run 0 to 2 before
     * wrapping to 0.
     */
    public final void nextPage() {
        currentPage++;
        if (currentPage > (wrapped.length - 1) / rowCount) {
            currentPage = 0;
        }
    }

    /**
     * Returns the last page index, which is one less than the number of pages.
     */
    public final int pageCount() {
        return (wrapped.length - 1) / rowCount;
    }

    /**
     * When bracketed lines exist, the arrays are sized by their number, and each <a,b> and each
     * {text} fills the next slot in text order; <3,7> stores 3 in firstValues and 7 in
     * secondValues. Without brackets only the braced pages are kept.
     */
    public final void configureText(String text, int x, int y, int lines, int col, int textColor, int widthUnit) {

        this.lines = GameCanvas.splitString(text, openBracket, closeBracket);
        if (this.lines.length > 0) {
            secondValues = new byte[this.lines.length];
            firstValues = new byte[this.lines.length];
            wrapped = new String[this.lines.length];
            int i = 0;
            int j = 0;
            int k = 0;
            int l = 0;

            int textLen = text.length();
            for (int idx = 0; idx < textLen; idx++) {
                char c = text.charAt(idx);
                if (c == openAngle) {
                    i = idx + 1;
                    continue;
                }
                if (c == closeAngle) {
                    String arg = text.substring(i, idx);
                    int index = arg.indexOf(",");
                    firstValues[k] = (byte) Integer.parseInt(arg.substring(0, index));
                    secondValues[k] = (byte) Integer.parseInt(arg.substring(index + 1, arg.length()));
                    k++;
                    continue;
                }
                if (c == openBrace) {
                    j = idx + 1;
                    continue;
                }
                if (c == closeBrace) {
                    wrapped[l++] = text.substring(j, idx);

                }
            }
        } else {

            wrapped = GameCanvas.splitString(text, openBrace, closeBrace);
        }

        // Both values are cast to byte, so values above 127 wrap.
        rowCount = (byte) lines;
        colWidth = (byte) col;
        originX = x;
        originY = y;
        color = textColor;



        // widthUnit 0 takes col as characters per row; otherwise col is pixels divided by a glyph
        // width, the font's 'A' for 2: 120 pixels at 12 gives 10.
        if (widthUnit != 0) {
            int glyphWidth = widthUnit == 2 ? GameCanvas.font.charWidth('A') : GameCanvas.hanCharWidth;
            colWidth = (byte) (col / glyphWidth);
        }

        resetTyping();
        GameCanvas.logLine("colV " + col);
    }

    /**
     * secondValues and firstValues are filled only by configureText's bracketed branch.
     */
    public final byte currentValue() {
        return secondValues[currentPage];
    }

    public final byte currentKey() {
        return firstValues[currentPage];
    }

    public final void drawCurrentLine(int x, int y, int color) {
        if (!active) {
            return;
        }
        if (lines != null) {
            GameCanvas.drawColoredString(lines[currentPage], x, y, 0, color);
        }
    }

    /**
     * Splits the page text into screens of rowCount * colWidth characters, picks one by
     * scrollOffset and stores the last screen index in maxPage. Rows before typingRow draw in
     * full, and row typingRow draws visibleChars characters, one more per call, moving on to the
     * next row when it fills. Two rows of 8 with 20 characters give screens 0 and 1, and screen 1
     * shows characters 16 to 20 on one row.
     */
    public final void drawTyping() {
        if (!active) {
            return;
        }
        String msg = wrapped[currentPage];
        maxPage = (msg.length() - 1) / (rowCount * colWidth);
        int full = rowCount * colWidth;
        for (int i = 0; i < rowCount; i++) {
            int start = (scrollOffset * full) + (i * colWidth);
            int end = (scrollOffset * full) + (i * colWidth + colWidth);
            if (start <= msg.length()) {
                if (end > msg.length()) {
                    end = msg.length();
                }
                if (typingRow == i) {
                    GameCanvas.drawColoredString(msg.substring(start, start + visibleChars), originX, originY + i * GameCanvas.lineHeight, 0, color);
                    if (start + visibleChars < msg.length()) {
                        visibleChars++;
                    } else {
                        // The text ended mid-row, so typing is marked complete.
                        typingRow = rowCount;
                    }
                    if (visibleChars >= colWidth) {
                        typingRow++;
                        visibleChars = 0;
                        if (typingRow == rowCount) {
                            typingRow = rowCount;
                            break;
                        }
                    }
                    break;
                }
                GameCanvas.drawColoredString(msg.substring(start, end), originX, originY + i * GameCanvas.lineHeight, 0, color);
            }
        }
    }

    private void resetTyping() {
        typingRow = 0;
        visibleChars = 0;
    }

    public final void handleKey(int k) {
        switch (k) {
            case 2:
            case 5:
            case Canvas.KEY_NUM5:
                advance();
                break;
        }
    }

    public final void reset() {
        maxPage = 0;
        currentPage = 0;
        scrollOffset = 0;

        wrapped = null;
        lines = null;
        firstValues = null;
        secondValues = null;
        finished = false;
        active = false;

        resetTyping();
    }

    /**
     * Each call does one step: it activates an inactive box, or else completes the typing, or else
     * moves to the next screen or, after maxPage, to the next page. Passing the last page rewinds
     * to page 0 and deactivates the box; a set finished flag blocks every step.
     */
    public final void advance() {
        if (finished) {
            return;
        }
        if (!active) {
            active = true;
            return;
        }
        if (typingRow != rowCount) {
            typingRow = rowCount;
            return;
        }
        if (scrollOffset >= maxPage) {
            currentPage++;
            scrollOffset = 0;
        } else {
            scrollOffset++;
        }
        resetTyping();
        if (currentPage >= wrapped.length) {
            currentPage = 0;
            active = false;
            resetTyping();
        }
    }
}
