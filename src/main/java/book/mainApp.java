/*
 * Starts the book's reading screen as a MIDP application. The first startApp reads two optional
 * number lists from the book's resources, reshapes the mmdd list into a 13 by 30 table, builds the
 * Reader with them and shows it; later startApp calls, as after a pause, only show the same Reader
 * again. destroyApp saves the Reader's preferences, and exit runs it before telling the platform
 * the application has ended.
 */
package book;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

//*****************************************************************************
//* the MIDlet: starts the Reader on the book and saves its place on exit
//*****************************************************************************
public class mainApp extends MIDlet {

    /**
     * Created once in startApp and kept through pause and resume.
     */
    private Reader reader;

    /**
     * Shape of the mmdd table: 13 rows of 30 days, filled row by row.
     */
    private static final int HEBREW_MONTHS = 13;
    private static final int MONTH_DAYS = 30;

    // **************************************************************************
    // **************************************************************************
    protected void startApp() {

        if (reader == null) {
            int weekly[] = readNumbers("weekly");
            int table[] = readNumbers("mmdd");
            int mmdd[][] = null;
            if (table != null) {
                mmdd = new int[HEBREW_MONTHS][MONTH_DAYS];
                for (int i = 0; i < table.length && i < HEBREW_MONTHS * MONTH_DAYS; i++) {
                    // Number i goes to row i/30, column i%30, so i = 34 lands in row 1, column 4;
                    // numbers past 390 are ignored and missing ones stay 0.
                    mmdd[i / MONTH_DAYS][i % MONTH_DAYS] = table[i];
                }
            }
            // weekly or mmdd is passed on as null when its resource is absent.
            reader = new Reader("Book", weekly, mmdd, Display.getDisplay(this), this);
            // MicroEmulator gives the soft keys to the commands outside full-screen
            // mode only; the Reader lays itself out again when shown
            reader.setFullScreenMode(false);
        }
        // Runs on every start, so the Reader returns to the screen after a pause.
        Display.getDisplay(this).setCurrent(reader);
    }

    // **************************************************************************
    // the book's list of whitespace-separated decimal numbers, or null
    // **************************************************************************
    private static int[] readNumbers(String name) {

        String text = MyResources.readText(name);
        if (text == null) {
            return null;
        }
        // n numbers need at least 2n-1 chars, so length/2+1 slots always suffice: "1 2 3" has
        // length 5 and room for 3.
        int numbers[] = new int[text.length() / 2 + 1];
        int count = 0;
        int i = 0;
        while (i < text.length()) {
            // Any char at or below a space, such as tabs and line ends, separates numbers.
            if (text.charAt(i) <= ' ') {
                i++;
                continue;
            }
            int end = i;
            while (end < text.length() && text.charAt(end) > ' ') {
                end++;
            }
            // Each token must be a decimal integer; any other token makes parseInt throw.
            numbers[count++] = Integer.parseInt(text.substring(i, end));
            i = end;
        }
        // Trims to the count found; a text of only whitespace gives an empty array, not null.
        int result[] = new int[count];
        System.arraycopy(numbers, 0, result, 0, count);
        return result;
    }

    // **************************************************************************
    // **************************************************************************
    protected void pauseApp() {
    }

    // **************************************************************************
    // **************************************************************************
    protected void destroyApp(boolean unconditional) {

        // Covers a destroy that comes before startApp has made the Reader.
        if (reader != null) {
            reader.savePrefs();
        }
    }

    // **************************************************************************
    // Reader's Exit command
    // **************************************************************************
    public void exit() {

        // The platform does not call destroyApp after notifyDestroyed, so exit saves first itself.
        destroyApp(true);
        notifyDestroyed();
    }
}
