/*
 * Shows one centred line of text along the bottom of an area, holding a Hebrew date or nothing.
 * makeVisible turns an absolute day number into a Hebrew date through HebrewCalendar.abs2hebrew
 * and zmanim's HebrewDateFormatter, or clears it; paint draws the text only when it is set. The
 * constructor fixes the line height from the font, and sizeChanged places the line for a new area.
 */
package book;

import com.kosherjava.zmanim.hebrewcalendar.HebrewDateFormatter;
import com.kosherjava.zmanim.hebrewcalendar.JewishDate;
import javax.microedition.lcdui.Graphics;

//*****************************************************************************
//* the date line under the text of a date-driven book: the Hebrew date of a
//* section that was reached by date
//*****************************************************************************
public class ShowDate {

    /**
     * The line's height: font height plus ratio pixels above and below.
     */
    public int height;

    private MyBmpFont font;
    private int width;
    private int top;
    private String text;

    // **************************************************************************
    // **************************************************************************
    public ShowDate(MyBmpFont fontDate, int width, int height) {

        // With no font given, font 6, the device's medium plain font, is used.
        font = (fontDate != null) ? fontDate : new MyBmpFont(6);
        this.height = font.height + 2 * font.ratio;
        sizeChanged(width, height);
    }

    // **************************************************************************
    // **************************************************************************
    public void sizeChanged(int width, int height) {

        this.width = width;
        // Puts the line's bottom at the area's bottom edge: an area 200 high and a 20-pixel line
        // give a top of 180.
        top = height - this.height;
    }

    // **************************************************************************
    // shows the Hebrew date of the absolute day abs, or nothing
    // **************************************************************************
    public void makeVisible(boolean show, int abs) {

        text = null;
        if (show) {
            HebrewCalendar date = new HebrewCalendar();
            date.abs2hebrew(abs);
            HebrewDateFormatter formatter = new HebrewDateFormatter();
            // Bit 1 of the book's flags chooses Hebrew lettering for the formatted date.
            formatter.setHebrewFormat((MyResources.book_info_flag & 1) != 0);
            text = formatter.format(new JewishDate(date.yy, date.mm, date.dd));
        }
    }

    // **************************************************************************
    // the host lays out the date's words in their own direction
    // **************************************************************************
    public void paint(Graphics g) {

        if (text != null) {
            g.setColor(0x000000);
            g.setFont(font.font);
            // Anchored at its horizontal centre, so the string's width does not change its
            // centring.
            g.drawString(text, width / 2, top + font.ratio, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
