/*
 * Lays out and draws a section's text as wrapped lines inside a rectangle. The text is a buffer of
 * packed records: id low byte, id high byte, flag, indent, the text's chars and a 0, with a record
 * whose flag is 0 at the end. setTextStr walks the records, picks each paragraph's font from its
 * flag, breaks the text at spaces to fit the width and fills the reusable lines array.
 * getBottomLine then finds the last scroll position. drawField paints from topOfScreenLine down
 * while lines fit, reading each line's chars from the kept buffer by offset, so the buffer must
 * stay as it was when wrapped.
 */
package book;

import javax.microedition.lcdui.Graphics;

//*****************************************************************************
//* the text field: shows a section's records, a record a paragraph, wrapped
//* to the field's width. A record whose id is not 0 links to that resource.
//*****************************************************************************
public class CustomField {

    /**
     * The rectangle in screen pixels: lines are aligned against fldX and fldWidth, and fldHeight
     * limits how many lines drawField paints.
     */
    public int fldX;
    public int fldY;
    public int fldWidth;
    public int fldHeight;

    public MyBmpFont font;
    /**
     * Index of the first line drawn; drawField treats a negative value as 0, and a value at or
     * past linesCount draws nothing.
     */
    public int topOfScreenLine;
    /**
     * Number of entries of lines filled by the last wrap; entries past it are spare objects that
     * the next wrap reuses.
     */
    public int linesCount;
    /**
     * The smallest topOfScreenLine that still shows the last line: with three 20-pixel lines and
     * fldHeight 50, two fit from the end, so it is 1.
     */
    public int lineNumberOfBottom;
    public int linesVisible;
    /**
     * Id of the link highlighted by the last drawField, or 0 when no link is on screen.
     */
    public int target_href_highlight;
    /**
     * While false, records with id HREF_BACK are skipped; it is read only while wrapping, so a
     * change shows after the next setTextStr.
     */
    public boolean href_allow_back;

    private Reader mainScreen;
    private int bookFlags;
    private char buffer[];
    /**
     * Grows in steps of 128 and never shrinks; its line objects are overwritten on each wrap.
     */
    private tv1LineType lines[];
    private int linesAllocated;

    /**
     * Offsets of a record's fields; the text starts at fldStr_str and runs to a 0 char.
     */
    private static final int fldStr_idLo = 0;
    private static final int fldStr_idHi = 1;
    private static final int fldStr_flag = 2;
    private static final int fldStr_indent = 3;
    private static final int fldStr_str = 4;

    /**
     * Bits of a record's flag byte: getFont reads size, weight and script, and setTextStr reads
     * alignment; the HEBREW bit also makes a line right aligned and wrapped on a reversed copy.
     */
    private static final int CUSTOM_FIELD_LINES_FONT_SMALL = 2;
    private static final int CUSTOM_FIELD_LINES_FONT_LARGE = 4;
    private static final int CUSTOM_FIELD_LINES_FONT_BOLD = 8;
    private static final int CUSTOM_FIELD_LINES_FONT_HEBREW = 16;
    private static final int CUSTOM_FIELD_LINES_ALIGN_RIGHT = 32;
    private static final int CUSTOM_FIELD_LINES_ALIGN_CENTER = 64;

    /**
     * Bits of bookFlags; only HEBREW without ENGLISH selects the Hebrew default font.
     */
    private static final int FLAG_NEED_HEBREW_SUPPORT = 1;
    private static final int FLAG_NEED_ENGLISH_SUPPORT = 2;

    private static final int CUSTOM_FIELD_INDENT_WIDTH = 13;
    private static final int CUSTOM_FIELD_DEFAULT_NUMBER_OF_LINES = 128;
    static final int HREF_BACK = 16383;

    // **************************************************************************
    // **************************************************************************
    public CustomField(Reader mainScreen, int x, int y, int width, int height, int bookFlags) {

        this.mainScreen = mainScreen;
        this.bookFlags = bookFlags;
        fldX = x;
        fldY = y;
        fldWidth = width;
        fldHeight = height;
        // Needs bookFlags and mainScreen, so it runs after they are set; lines stay null until the
        // first setTextStr.
        font = getProposedNewActiveFont();
    }

    // **************************************************************************
    // the default font of the book's language
    // **************************************************************************
    public MyBmpFont getProposedNewActiveFont() {

        // Masking both bits, then comparing with the Hebrew bit, gives a book flagged for both
        // languages, or for neither, the English font.
        if ((bookFlags & (FLAG_NEED_HEBREW_SUPPORT | FLAG_NEED_ENGLISH_SUPPORT)) == FLAG_NEED_HEBREW_SUPPORT) {
            return mainScreen.fontHebDefault;
        }
        return mainScreen.fontEngDefault;
    }

    // **************************************************************************
    // takes the proposed font and wraps the text again
    // **************************************************************************
    public void setActiveFont() {

        font = getProposedNewActiveFont();
        setTextStr(buffer);
    }

    // **************************************************************************
    // **************************************************************************
    public void sizeChanged(int x, int y, int width, int height) {

        fldX = x;
        fldY = y;
        fldWidth = width;
        fldHeight = height;
        // Each line's breaks and left edge depend on the rectangle, so the whole text is wrapped
        // again.
        setTextStr(buffer);
    }

    // **************************************************************************
    // the paragraph's font, by its flag
    // **************************************************************************
    private MyBmpFont getFont(int flag) {

        // LARGE is tested before SMALL, so a flag with both bits is large, and the small fonts
        // ignore BOLD; flag 28 (HEBREW, BOLD, LARGE) gives fontHebLargeBold.
        boolean bold = (flag & CUSTOM_FIELD_LINES_FONT_BOLD) != 0;
        if ((flag & CUSTOM_FIELD_LINES_FONT_HEBREW) != 0) {
            if ((flag & CUSTOM_FIELD_LINES_FONT_LARGE) != 0) {
                return bold ? mainScreen.fontHebLargeBold : mainScreen.fontHebLarge;
            } else if ((flag & CUSTOM_FIELD_LINES_FONT_SMALL) != 0) {
                return mainScreen.fontHebSmall;
            }
            return bold ? mainScreen.fontHebBold : mainScreen.fontHebDefault;
        }
        if ((flag & CUSTOM_FIELD_LINES_FONT_LARGE) != 0) {
            return bold ? mainScreen.fontEngLargeBold : mainScreen.fontEngLarge;
        } else if ((flag & CUSTOM_FIELD_LINES_FONT_SMALL) != 0) {
            return mainScreen.fontEngSmall;
        }
        return bold ? mainScreen.fontEngBold : mainScreen.fontEngDefault;
    }

    // **************************************************************************
    // **************************************************************************
    private void reallocateLines() {

        // On the first call lines is null and linesAllocated is 0, so the copy loop does nothing
        // and 128 fresh lines are made.
        tv1LineType linesOld[] = lines;
        lines = new tv1LineType[linesAllocated + CUSTOM_FIELD_DEFAULT_NUMBER_OF_LINES];
        int i = 0;
        for (; i < linesAllocated; i++) {
            lines[i] = linesOld[i];
        }
        linesAllocated += CUSTOM_FIELD_DEFAULT_NUMBER_OF_LINES;
        for (; i < linesAllocated; i++) {
            lines[i] = new tv1LineType();
        }
    }

    // **************************************************************************
    // wraps the records into lines; a null text leaves the field empty
    // **************************************************************************
    public void setTextStr(char fieldText[]) {

        buffer = fieldText;
        // Reset before the null check so a null text leaves an empty field; topOfScreenLine is
        // left to the caller.
        linesCount = 0;
        lineNumberOfBottom = 0;
        target_href_highlight = 0;
        if (buffer == null) {
            return;
        }

        int index = 0;
        while (buffer[index + fldStr_flag] != 0) {

            // Two chars, each masked to a byte, little-endian: idLo 0x34 and idHi 0x12 give
            // 0x1234.
            int id = (buffer[index + fldStr_idHi] & 0xff) * 256 + (buffer[index + fldStr_idLo] & 0xff);
            int flag = buffer[index + fldStr_flag] & 0xff;
            int indent = (buffer[index + fldStr_indent] & 0xff) * CUSTOM_FIELD_INDENT_WIDTH;
            int strStart = index + fldStr_str;
            int strLenOrig = 0;
            while (buffer[strStart + strLenOrig] != 0) {
                strLenOrig++;
            }
            // Moves past the text's 0 before the skip below, so a skipped back link still leads on
            // to the next record.
            index = strStart + strLenOrig + 1;

            // a back link shows only after a link was followed
            if (id == HREF_BACK && !href_allow_back) {
                continue;
            }

            MyBmpFont lineFont = getFont(flag);
            // An indent as wide as the field or wider falls back to 0, so the width left stays
            // positive.
            if (indent >= fldWidth) {
                indent = 0;
            }
            int width = fldWidth - indent;

            // The text being wrapped, the index of its next unused char and the count of chars
            // left; left-to-right text is wrapped in place in buffer, stopped by the record's 0.
            char str[] = buffer;
            int strLen = strStart;
            int c = strLenOrig;
            boolean hebrew = (flag & CUSTOM_FIELD_LINES_FONT_HEBREW) != 0;

            // Hebrew strings are wrapped on a reversed copy
            if (hebrew) {
                // The extra slot stays 0 and gives the reversed copy the same terminator.
                str = new char[c + 1];
                for (int i = 0; i < c; i++) {
                    str[c - 1 - i] = buffer[strStart + i];
                }
                strLen = 0;
            }

            while (true) {
                // Spaces at the start of each line are dropped, with c kept in step.
                while (str[strLen] == ' ') {
                    strLen++;
                    c--;
                }
                if (str[strLen] == 0) {
                    break;
                }

                lineFont.hebGetAdvance(str, strLen, c, width);
                int len = lineFont.advanceLen;
                if (len == 0) {
                    len = 1; // a glyph wider than the field
                }

                // break the line at the last space that fits
                if (str[strLen + len] != 0 && str[strLen + len] != ' ') {
                    int len2 = len - 1;
                    while (len2 > 0 && str[strLen + len2] != ' ') {
                        len2--;
                    }
                    if (len2 > 0) {
                        len = len2;
                    }
                }
                // Measures the chosen len again so advanceWidth is exactly that line's pixel
                // width.
                lineFont.hebGetAdvance(str, strLen, len, fldWidth);

                if (linesCount >= linesAllocated) {
                    reallocateLines();
                }
                tv1LineType line = lines[linesCount++];

                // offsets always refer to the original buffer
                if (hebrew) {
                    // Chars strLen to strLen+len-1 of the reversed copy are original chars ending
                    // just before strStart+strLenOrig-strLen, so the offset is that end minus len:
                    // with strStart 10, 6 chars and a first line of 4, the offset is 12.
                    line.offset = strStart + strLenOrig - strLen - len;
                } else {
                    line.offset = strLen;
                }
                line.len = len;
                line.pixelWidth = lineFont.advanceWidth;
                // Adds ratio pixels above and below the glyphs; drawField draws at yTop plus
                // ratio.
                line.pixelHeight = lineFont.height + 2 * lineFont.ratio;
                line.id = id;
                line.flag = flag;

                // width is fldWidth minus indent, so these lines end at fldX+fldWidth-indent and
                // the indent comes off the right side; centred lines are centred in the space
                // after the indent.
                if (hebrew || (flag & CUSTOM_FIELD_LINES_ALIGN_RIGHT) != 0) {
                    line.left = fldX + width - line.pixelWidth;
                } else if ((flag & CUSTOM_FIELD_LINES_ALIGN_CENTER) != 0) {
                    line.left = fldX + indent + (width - line.pixelWidth) / 2;
                } else {
                    line.left = fldX + indent;
                }

                strLen += len;
                c -= len;
            }
        }

        getBottomLine();
    }

    // **************************************************************************
    // the top line that puts the last line at the bottom of the field
    // **************************************************************************
    private void getBottomLine() {

        // Sums heights back from the last line while they fit; a last line taller than the field
        // gives lineNumberOfBottom = linesCount.
        int dy = fldHeight;
        int nLines = 0;
        for (int i = linesCount - 1; i >= 0 && dy >= lines[i].pixelHeight; i--) {
            dy -= lines[i].pixelHeight;
            nLines++;
        }
        lineNumberOfBottom = linesCount - nLines;
    }

    // **************************************************************************
    // draws the lines from topOfScreenLine that fit; the first link on the
    // screen is highlighted
    // **************************************************************************
    public void drawField(Graphics g) {

        linesVisible = 0;
        // Reset on each paint so it names only a link that is on screen now.
        target_href_highlight = 0;

        int yTop = fldY;
        int dy = fldHeight;
        boolean highlight = false;

        // Stops at the first line that does not fit whole in the height left.
        for (int i = (topOfScreenLine < 0 ? 0 : topOfScreenLine); i < linesCount && dy >= lines[i].pixelHeight; i++) {

            tv1LineType line = lines[i];
            // The first line with a nonzero id starts the highlight, which runs on only while the
            // next lines have the same id, so a wrapped link is lit whole but a later, separate
            // run of that id is not.
            if (line.id != 0 && target_href_highlight == 0) {
                target_href_highlight = line.id;
                highlight = true;
            } else {
                highlight = highlight && line.id == target_href_highlight;
            }

            if (highlight) {
                g.setColor(0xffff00);
                // A yellow box 2 pixels wider on each side, under blue text; other link lines are
                // blue and plain lines black.
                g.fillRect(line.left - 2, yTop, line.pixelWidth + 4, line.pixelHeight);
                g.setColor(0x0000ff);
            } else {
                g.setColor(line.id != 0 ? 0x0000ff : 0x000000);
            }

            MyBmpFont lineFont = getFont(line.flag);
            lineFont.drawTextHeb(g, line.left, yTop + lineFont.ratio, buffer, line.offset, line.len);

            dy -= line.pixelHeight;
            yTop += line.pixelHeight;
            linesVisible++;
        }
    }
}
