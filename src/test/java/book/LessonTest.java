/*
 * Checks the Hebrew calendar conversions, the weekly portion and Rambam day numbers, the day codes
 * that Reader computes for each book type, and the psalms that Tehillim composes from a day code.
 * The pure date checks build HebrewCalendar objects directly through small helpers. The reader
 * checks write a "main" file and section files, start the MIDlet through Phone, and compare the
 * screen with today's lesson and the date line. Clearing after each test removes the written files
 * and ends the MIDlet.
 */
package book;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.kosherjava.zmanim.hebrewcalendar.HebrewDateFormatter;
import com.kosherjava.zmanim.hebrewcalendar.JewishDate;
import java.time.LocalDate;
import javax.microedition.lcdui.Canvas;
import org.junit.After;
import org.junit.Test;

// the Hebrew calendar, today's lesson by book type, Tehillim and the date line
public class LessonTest {

    @After
    public void clearBook() {
        Phone.clear();
    }

    private static int abs(int yy, int mm, int dd) {
        HebrewCalendar date = new HebrewCalendar();
        date.yy = yy;
        date.mm = mm;
        date.dd = dd;
        return date.greg2abs();
    }

    /**
     * Returned as {day, month, year}; month 7 holds Rosh Hashanah and 13 is Adar II.
     */
    private static int[] hebrew(int abs) {
        HebrewCalendar date = new HebrewCalendar();
        date.abs2hebrew(abs);
        return new int[]{date.dd, date.mm, date.yy};
    }

    /**
     * The conversion comes first so that date.yy holds the Hebrew year that reset_sedra is given.
     */
    private static int portion(int abs) {
        HebrewCalendar date = new HebrewCalendar();
        date.abs2hebrew(abs);
        date.init();
        date.reset_sedra(date.yy);
        return date.chitas_chumash_num(abs);
    }

    /**
     * Tests that depend on the real clock compute today the same way, so their expectations follow
     * the run date.
     */
    private static int today() {
        HebrewCalendar date = new HebrewCalendar();
        date.setDate();
        return date.greg2abs();
    }

    private static String todaysDateLine() {
        return new HebrewDateFormatter().format(new JewishDate(LocalDate.now()));
    }

    @Test
    public void convertsDatesBothWays() {
        assertEquals(724395, abs(1984, 4, 29));
        assertArrayEquals(new int[]{1, 7, 5785}, hebrew(abs(2024, 10, 3))); // Rosh Hashanah
        assertArrayEquals(new int[]{14, 13, 5784}, hebrew(abs(2024, 3, 24))); // Purim, Adar II
        HebrewCalendar date = new HebrewCalendar();
        date.abs2hebrew(abs(2024, 4, 23)); // 15 Nisan
        assertEquals(abs(2024, 4, 23), date.hebrew2abs());
        // 31 Nisan counts on into Iyar: 15 Nisan is April 23, and 16 days later is May 9.
        date.dd = 31; // runs on past the month's 30 days
        assertEquals(abs(2024, 5, 9), date.hebrew2abs());
        assertEquals(0, abs(2024, 9, 29) % 7); // a Sunday
    }

    @Test
    public void weeklyPortion() {
        assertEquals(52, portion(abs(2024, 10, 5))); // Haazinu
        // A negative number marks the double portion.
        assertEquals(-50, portion(abs(2024, 9, 25))); // Nitzavim-Vayelech
        assertEquals(0, portion(abs(2024, 10, 12))); // Yom Kippur and Sukkos: Bereishis follows
        assertEquals(25, portion(abs(2025, 4, 19))); // Pesach: Shemini follows
        // On the same day, the second argument alone switches the result between 53 (with 5) and 0
        // (with 6).
        assertEquals(53, HebrewCalendar.chitas_chumash_bereishis_or_vzos_habracha(abs(2024, 10, 26), 5));
        assertEquals(0, HebrewCalendar.chitas_chumash_bereishis_or_vzos_habracha(abs(2024, 10, 26), 6));
    }

    @Test
    public void rambamCyclesEndTogether() {
        // The three-chapter cycle's last day is 339, and the one-chapter cycle's last day is 1017
        // = 3 × 339, so both restart at 1 on the next day.
        assertEquals(339, HebrewCalendar.get_rambam_number(3, abs(2017, 9, 26)));
        assertEquals(1017, HebrewCalendar.get_rambam_number(1, abs(2017, 9, 26)));
        assertEquals(1, HebrewCalendar.get_rambam_number(3, abs(2017, 9, 27)));
        assertEquals(1, HebrewCalendar.get_rambam_number(1, abs(2017, 9, 27)));
    }

    @Test
    public void readerLessonsByDay() throws Exception {
        // A single "main" file is enough to get a Reader whose lesson methods can be called for
        // any day.
        Phone.write("main", "0B020002 500"); // daily Chumash
        Reader reader = (Reader) Phone.start().current();
        // The expected value packs 60 and 4 as 60 × 7 + 4 = 424.
        assertEquals(60 * 7 + 4, reader.todays_lesson_parsha(abs(2024, 9, 25))); // Wednesday of a double portion
        assertEquals(53 * 7 + 5, reader.todays_lesson_parsha(abs(2024, 10, 24))); // Thursday before Simchas Torah
        // Tehillim day codes: 29 Elul is day 32, with the Elul bit
        assertEquals(0x100 | 0x200 | 32, reader.todays_lesson_tehillim(abs(2024, 10, 2)));
        // 10 Tishrei gives day 10 with bit 0x400 where Elul had 0x200.
        assertEquals(0x100 | 0x400 | 10, reader.todays_lesson_tehillim(abs(2024, 10, 12)));
        // Tanya: 29 Kislev of a 29-day Kislev is day 31; leap years (from 19 Kislev) get bit 0x1000
        MyResources.book_info_flag = 0x04020002;
        assertEquals(0x1000 | (9 << 8) | 31, reader.todays_lesson_tanya(abs(2023, 12, 12)));
        // 10 Kislev falls before 19 Kislev, so the leap bit stays off.
        assertEquals((9 << 8) | 10, reader.todays_lesson_tanya(abs(2023, 11, 23)));
        // 15 Nisan 5784 is month 1 and day 15, with the leap bit.
        assertEquals(0x1000 | (1 << 8) | 15, reader.todays_lesson_tanya(abs(2024, 4, 23)));
        MyResources.book_info_flag = 0x05020002; // regular years only
        assertEquals(0, reader.todays_lesson_tanya(abs(2024, 4, 23)));
    }

    @Test
    public void tanyaOfTheOtherKindOfYearShowsItsErrorBox() throws Exception {
        Phone.write("main", "05020002 2000");
        // Section files hold tab-separated fields, with the text last.
        Phone.write("1", "0\t1\t0\tSection one");
        Phone phone = Phone.start();
        ((Reader) phone.current()).todays_lesson_tanya(abs(2024, 4, 23)); // 5784 is a leap year
        assertEquals("This only contains\nTanya for a\n\"Regualr Year\",\nnot for a\n\"Leap Year\"!\n", phone.screen());
        phone.key(Canvas.RIGHT); // the next section replaces the box
        assertEquals("Section one\n", phone.screen());
    }

    @Test
    public void todaysLessonInARambamBookWithItsDateLine() throws Exception {
        // The section files are named by Rambam day number, and day % 339 + 1 wraps day 339 back
        // to 1.
        int day = HebrewCalendar.get_rambam_number(3, today());
        Phone.write("main", "03020002 339");
        Phone.write(Integer.toString(day), "0\t1\t0\tRambam day " + day);
        Phone.write(Integer.toString(day % 339 + 1), "0\t1\t0\tThe next day");
        Phone phone = Phone.start();
        // The lesson's text is followed by a line with today's Hebrew date, formatted as the
        // formatter does.
        assertEquals("Rambam day " + day + "\n" + todaysDateLine() + "\n", phone.screen());
        phone.command("Next"); // a day-driven section steps a day
        assertTrue(phone.screen().startsWith("The next day\n"));
        phone.command("Today's Lesson");
        assertEquals("Rambam day " + day + "\n" + todaysDateLine() + "\n", phone.screen());
    }

    /**
     * Each psalm file holds just its number, so composed text reads as a list of psalm numbers.
     */
    private static void writePsalms() throws Exception {
        for (int psalm = 1; psalm <= 150; psalm++) {
            Phone.write(Integer.toString(psalm), "0\t1\t0\t" + psalm);
        }
    }

    /**
     * Walks the composed chars: each psalm's text begins four chars past i and runs up to a zero
     * char, then i steps five chars on, and the walk ends where the char two past i is zero.
     */
    private static String psalms(int code) {
        char text[] = new Tehillim().UnCompressStrFromResourceWithAd(new UnCompress(), code);
        StringBuilder numbers = new StringBuilder();
        for (int i = 0; text[i + 2] != 0; i += 5) {
            while (text[i + 4] != 0) {
                numbers.append(text[4 + i++]);
            }
            numbers.append(' ');
        }
        return numbers.toString().trim();
    }

    @Test
    public void tehillimComposesTheDaysPsalms() throws Exception {
        writePsalms();
        // The Elul bit adds three more psalms after the day's own; for 5 Elul these are (5 − 1) ×
        // 3 + 1 = 13 through 15.
        assertEquals("29 30 31 32 33 34 13 14 15", psalms(0x100 | 0x200 | 5)); // 5 Elul
        assertEquals("140 141 142 143 144 145 146 147 148 149 150 85 86 87", psalms(0x100 | 0x200 | 32));
        // Without the Elul bit, a day code can stand for a single long psalm.
        assertEquals("119", psalms(0x100 | 26));
        assertEquals("1 2 3 4 5 6 7 8 9 88 89 90", psalms(0x100 | 0x400 | 1));
        assertTrue(psalms(0x100 | 0x400 | 10).startsWith("55 56 57 58 59 115 116 "));
        // Bit 0x400 adds 88 to 90 after day 1's psalms, but nothing after day 15's.
        assertEquals("77 78", psalms(0x100 | 0x400 | 15));
        // A code without 0x100 gives just that one psalm.
        assertEquals("42", psalms(42));
    }

    @Test
    public void todaysLessonInATehillimBookWithItsDateLine() throws Exception {
        writePsalms();
        Phone.write("main", "08020002 150");
        Phone phone = Phone.start();
        // Moving away first makes "Today's Lesson" do the work of returning.
        phone.command("Next");
        phone.command("Today's Lesson");
        String screen = phone.screen();
        int code = ((Reader) phone.current()).todays_lesson_tehillim(today());
        // Only the first psalm is checked, since the screen shows the start of the composed text.
        assertTrue(screen.startsWith(psalms(code).split(" ")[0] + "\n"));
        assertTrue(screen.endsWith("\n" + todaysDateLine() + "\n"));
    }
}
