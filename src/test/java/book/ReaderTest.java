/*
 * Drives the shipped book, and small books written per test, through key presses and menu
 * commands, and checks the screen text after each step. The tests cover error boxes, scrolling by
 * page and by line, moving top and bottom, moving between sections, font size, the index tree,
 * links and back links, the split screen, saving preferences across a restart, relayout on a size
 * change, and right-aligned Hebrew. Each test starts the MIDlet fresh through Phone, and the After
 * method ends it and deletes the written files.
 */
package book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

// what a user does with the shipped book, through mainApp as
// MicroEmulator starts it
public class ReaderTest {

    @After
    public void clearBook() {
        Phone.clear();
    }

    /**
     * Takes the first row; a screen with no newline would make substring throw.
     */
    private static String firstLine(String screen) {
        return screen.substring(0, screen.indexOf('\n'));
    }

    /**
     * split drops trailing empty strings, so this gives the last row that has text.
     */
    private static String lastLine(String screen) {
        String lines[] = screen.split("\n");
        return lines[lines.length - 1];
    }

    @Test
    public void startShowsTheFirstSection() throws Exception {
        Phone phone = Phone.start();
        assertTrue(phone.current() instanceof Reader);
        assertTrue(phone.screen().startsWith("The Lamp\nEvery evening"));
    }

    @Test
    public void unreadableMainSectionAndMissingSectionShowErrorBoxes() throws Exception {
        Phone.write("main", "not a book");
        assertEquals("Could not\nread\nmain section!\n", Phone.start().screen());

        Phone.write("main", "01000002 4"); // Hayom Yom: today's lesson is a resource the book lacks
        // Blank rows are removed before the box text is compared.
        assertEquals("Error\nNo Book Section!\n", Phone.start().screen().replace("\n\n", "\n"));
    }

    @Test
    public void scrollByPageAndByLine() throws Exception {
        Phone phone = Phone.start();
        String first = phone.screen();
        phone.key(Canvas.DOWN);
        String second = phone.screen();
        // A page down shows none of the first page's top row.
        assertFalse(second.contains(firstLine(first)));
        phone.command("Scroll: Line");
        phone.key(Canvas.UP);
        // One line up from the second page brings back the first page's last row as the top row.
        assertEquals(lastLine(first), firstLine(phone.screen()));
        phone.key(Canvas.DOWN);
        assertEquals(second, phone.screen());
        phone.command("Scroll: Page");
        phone.key(Canvas.UP);
        assertEquals(first, phone.screen());
    }

    @Test
    public void topAndBottom() throws Exception {
        Phone phone = Phone.start();
        String top = phone.screen();
        phone.command("Bottom");
        assertEquals("Read on in The River.", lastLine(phone.screen()));
        phone.command("Top");
        assertEquals(top, phone.screen());
        // Key 7 acts as Bottom and key 1 acts as Top.
        phone.keyChar('7');
        assertEquals("Read on in The River.", lastLine(phone.screen()));
        phone.keyChar('1');
        assertEquals(top, phone.screen());
    }

    @Test
    public void previousAndNextSection() throws Exception {
        Phone phone = Phone.start();
        phone.command("Previous"); // there is none before the first
        assertEquals("The Lamp", firstLine(phone.screen()));
        phone.command("Next");
        assertEquals("The Road", firstLine(phone.screen()));
        phone.key(Canvas.RIGHT);
        assertEquals("The River", firstLine(phone.screen()));
        // Key 6 and RIGHT go to the next section; key 4 and LEFT go to the previous one.
        phone.keyChar('6');
        assertEquals("The Return", firstLine(phone.screen()));
        phone.keyChar('6'); // there is none after the last
        assertEquals("The Return", firstLine(phone.screen()));
        phone.key(Canvas.LEFT);
        assertEquals("The River", firstLine(phone.screen()));
        phone.keyChar('4');
        assertEquals("The Road", firstLine(phone.screen()));
    }

    @Test
    public void largeFontWrapsInMoreLines() throws Exception {
        Phone phone = Phone.start();
        // Row two is compared because row one is the title.
        String small = phone.screen().split("\n")[1];
        phone.command("Large");
        String large = phone.screen().split("\n")[1];
        // The larger glyphs fit fewer words, so the large row is a shorter prefix of the small
        // row.
        assertTrue(small.startsWith(large) && large.length() < small.length());
        // Key 9 gives the small font and key 3 the large one.
        phone.keyChar('9');
        assertEquals(small, phone.screen().split("\n")[1]);
        phone.keyChar('3');
        assertEquals(large, phone.screen().split("\n")[1]);
        phone.command("Small");
        assertEquals(small, phone.screen().split("\n")[1]);
    }

    @Test
    public void indexOpensBranchesAndSections() throws Exception {
        Phone phone = Phone.start();
        phone.keyChar('#');
        assertTrue(phone.current() instanceof TreeView);
        // the current section's branch is open, its entry at the top
        assertEquals("The Lamp\nThe Road\nPart Two\n", phone.screen());
        phone.key(Canvas.DOWN);
        phone.key(Canvas.DOWN);
        // Two rows down is Part Two, and Select opens that branch.
        phone.command("Select");
        assertEquals("The Lamp\nThe Road\nPart Two\nThe River\nThe Return\n", phone.screen());
        phone.key(Canvas.FIRE);
        assertEquals("The Lamp\nThe Road\nPart Two\n", phone.screen());
        phone.key(Canvas.FIRE);
        phone.key(Canvas.DOWN);
        // FIRE reopens the branch, and on a section entry it opens that section in the reader.
        phone.key(Canvas.FIRE);
        assertTrue(phone.current() instanceof Reader);
        assertEquals("The River", firstLine(phone.screen()));

        phone.command("Index");
        // Key 7 in the index moves to the last entry.
        phone.keyChar('7');
        phone.command("Select");
        assertEquals("The Return", firstLine(phone.screen()));
        phone.keyChar('#');
        phone.command("Cancel");
        assertTrue(phone.current() instanceof Reader);
        phone.keyChar('#');
        // Star also leaves the index and keeps the section as it was.
        phone.keyChar('*');
        assertEquals("The Return", firstLine(phone.screen()));

        // a branch whose title wraps keeps all its lines, closed and opened again
        Phone.clear();
        // An index file of three entries whose middle branch title is long enough to wrap.
        Phone.write("65535", "1\t129\t0\tThe Lamp", "32769\t132\t0\tPart One: the long road home through the hills",
                "2\t1\t1\tThe Road");
        phone = Phone.start();
        phone.keyChar('#');
        String closed = phone.screen();
        // The Lamp plus the two rows of the wrapped title, with The Road hidden while the branch
        // is closed.
        assertEquals(3, closed.split("\n").length);
        phone.key(Canvas.DOWN);
        phone.key(Canvas.FIRE);
        assertEquals(closed + "The Road\n", phone.screen());
        phone.key(Canvas.FIRE);
        assertEquals(closed, phone.screen());
    }

    @Test
    public void linkOpensItsSectionAndBackLinkReturns() throws Exception {
        Phone phone = Phone.start();
        phone.command("Next");
        phone.command("Next");
        // Reaching a section by Next adds no back link.
        assertFalse(phone.screen().contains("Back to where you were"));
        phone.command("Top");
        phone.command("Previous");
        phone.command("Previous");
        phone.command("Bottom");
        String left = phone.screen();
        // FIRE at the bottom of The Lamp follows its link to The River.
        phone.key(Canvas.FIRE);
        String linked = phone.screen();
        assertEquals("The River", firstLine(linked));
        assertEquals("Back to where you were", lastLine(linked));
        // Following the back link restores the exact screen that was left.
        phone.key(Canvas.FIRE);
        assertEquals(left, phone.screen());
    }

    @Test
    public void splitScreenTogglesTheActiveHalf() throws Exception {
        Phone.write("main", "60002 4");
        Phone phone = Phone.start();
        String both = phone.screen();
        assertTrue(both.startsWith("The Lamp\n") && both.contains("\nThe Road\n"));
        // TextGraphics counts fills drawn in the shade color; one fill means one inactive half.
        assertEquals(1, phone.paint().shaded); // the inactive half
        phone.key(Canvas.DOWN); // scrolls the top half
        assertFalse(phone.screen().startsWith("The Lamp\n"));
        assertTrue(phone.screen().contains("\nThe Road\n"));
        // FIRE moves the focus to the other half, so the next DOWN scrolls the bottom half.
        phone.key(Canvas.FIRE);
        phone.key(Canvas.DOWN); // now the bottom half
        assertFalse(phone.screen().contains("\nThe Road\n"));
        phone.command("Toggle Section");
        // After the toggle, Next moves both halves on together.
        phone.command("Next"); // two at a time
        assertTrue(phone.screen().startsWith("The River\n"));
        assertTrue(phone.screen().contains("\nThe Return\n"));
    }

    @Test
    public void exitSavesPreferencesAndTheNextStartRestoresThem() throws Exception {
        Phone phone = Phone.start();
        phone.command("Large");
        phone.command("Scroll: Line");
        phone.key(Canvas.DOWN);
        String left = phone.screen();
        phone.command("Exit");
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof mainApp);

        // The restart keeps the emulator's record stores, which is where the saved preferences
        // survive.
        phone = phone.restart();
        assertEquals(left, phone.screen());
        phone.command("Scroll: Page"); // the menu kept line scrolling
    }

    @Test
    public void sizeChangeLaysTheTextOutAgain() throws Exception {
        Phone phone = Phone.start();
        Reader reader = (Reader) phone.current();
        String narrow = phone.screen();
        // The emulator's width is set through reflection, and sizeChanged is then called by hand
        // so that the reader lays its text out again.
        Field width = Displayable.class.getDeclaredField("width");
        width.setAccessible(true);
        width.setInt(reader, 400);
        reader.sizeChanged(400, reader.getHeight());
        String wide = phone.screen();
        assertNotEquals(narrow, wide);
        // The wider row keeps the narrow row's words and adds more after a space.
        assertTrue(wide.split("\n")[1].startsWith(narrow.split("\n")[1] + " "));
    }

    // rows of Hebrew stored in visual order: right-aligned at the edge less
    // indent, the first words read at the top, so the rows bottom up make the text
    private static void assertHebrew(Phone.TextGraphics g, String visual, MyBmpFont font, int right) {
        // Rows come back top to bottom, and joining them bottom up must give the stored string.
        String rows[] = g.text().split("\n");
        StringBuilder joined = new StringBuilder();
        // Both maps are sorted by y, so y indexes rows in the same order as lefts' keys.
        int y = 0;
        for (int i = rows.length - 1; i >= 0; i--) {
            joined.append(rows[i]).append(i > 0 ? " " : "");
        }
        assertTrue(rows.length > 1);
        assertEquals(visual, joined.toString());
        for (Integer row : g.lefts.keySet()) {
            String text = rows[y++];
            // advanceWidth is read after hebGetAdvance has measured the row.
            font.hebGetAdvance(text.toCharArray(), 0, text.length(), 1000);
            // Each row's left edge plus its width must land on the same right edge.
            assertEquals(right, g.lefts.get(row) + font.advanceWidth);
        }
    }

    @Test
    public void hebrewIsRightAlignedAndWrappedInStoredOrder() throws Exception {
        // The Hebrew words are reversed, so the string written to the files is in visual order.
        String visual = new StringBuilder("\u05e9\u05dc\u05d5\u05dd \u05e2\u05d5\u05dc\u05dd \u05d8\u05d5\u05d1 "
                + "\u05de\u05d0\u05d5\u05d3 \u05d1\u05d5\u05e7\u05e8 \u05e2\u05e8\u05d1 \u05dc\u05d9\u05dc\u05d4 "
                + "\u05e9\u05d1\u05ea \u05d7\u05d2 \u05e1\u05e4\u05e8 \u05d3\u05e3").reverse().toString();
        Phone.write("main", "2000B 1"); // Hebrew and English fonts, a Hebrew index
        Phone.write("1", "0\t16\t0\t" + visual);
        Phone.write("65535", "1\t129\t1\t" + visual);
        Phone phone = Phone.start();
        int width = phone.current().getWidth();
        assertHebrew(phone.paint(), visual, new MyBmpFont(1), width);
        phone.keyChar('#');
        // The index uses font 2, and its rows end 13 pixels short of the screen's edge.
        assertHebrew(phone.paint(), visual, new MyBmpFont(2), width - 13);
    }
}
