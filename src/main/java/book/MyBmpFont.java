package book;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

//*****************************************************************************
//* a font of the book; no bitmap font art ships, so each one is the device's
//* font of that size and style. Hebrew is stored in visual order: the glyphs
//* are drawn one after another, left to right, never reordered.
//*****************************************************************************
public class MyBmpFont {

    public Font font;
    public int height;
    public int ratio = 1; // pixels added above and below each line
    public int advanceLen;
    public int advanceWidth;

    // **************************************************************************
    // 1, 2, 3: Hebrew small, normal, large; 5, 6, 7: English small, normal,
    // large; 14, 15: English bold and large bold
    // **************************************************************************
    public MyBmpFont(int n) {

        int size = Font.SIZE_MEDIUM;
        int style = Font.STYLE_PLAIN;
        // Any other n, such as 2 or 6, gives the medium plain font. Hebrew and English numbers of
        // the same size give the same font.
        switch (n) {
            case 1:
            case 5:
                size = Font.SIZE_SMALL;
                break;
            case 3:
            case 7:
                size = Font.SIZE_LARGE;
                break;
            case 14:
                style = Font.STYLE_BOLD;
                break;
            case 15:
                size = Font.SIZE_LARGE;
                style = Font.STYLE_BOLD;
                break;
        }
        font = Font.getFont(Font.FACE_SYSTEM, style, size);
        height = font.getHeight();
    }

    // **************************************************************************
    // how many chars from start (at most len, up to a 0 char) fit in maxWidth
    // **************************************************************************
    public void hebGetAdvance(char s[], int start, int len, int maxWidth) {

        advanceLen = 0;
        advanceWidth = 0;
        // Stops at a 0 char, after len chars, or at the first char that would pass maxWidth.
        // advanceLen is 0 when the first char alone is too wide. advanceWidth is the width of the
        // chars counted.
        while (advanceLen < len && s[start + advanceLen] != 0) {
            int wid = font.charWidth(s[start + advanceLen]);
            if (advanceWidth + wid > maxWidth) {
                break;
            }
            advanceWidth += wid;
            advanceLen++;
        }
    }

    // **************************************************************************
    // draws the chars left to right, top-left at x,y
    // **************************************************************************
    public void drawTextHeb(Graphics g, int x, int y, char s[], int off, int len) {

        g.setFont(font);
        for (int i = off; i < off + len; i++) {
            g.drawChar(s[i], x, y, Graphics.TOP | Graphics.LEFT);
            // Each char is placed at its own advance, with no kerning and no reordering.
            x += font.charWidth(s[i]);
        }
    }

    // **************************************************************************
    // one glyph; the index's bullet glyphs (below a space) are blank
    // **************************************************************************
    public void drawChar(Graphics g, int x, int y, char c) {

        // A space is skipped as well.
        if (c > ' ') {
            g.setFont(font);
            g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
