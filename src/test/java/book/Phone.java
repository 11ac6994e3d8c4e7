package book;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

// Test helper: starts book.mainApp in MicroEmulator, headless and in-process,
// presses its keys and commands on the emulator's event thread, and reads what
// its screen shows as text. A test's own book files are written into the test
// classes' /book/, ahead of the shipped book on the class path; clear() removes
// them and ends the MIDlet, as Exit does.
class Phone {

    /**
     * The root of the test classes; files written here come ahead of the shipped book on the class
     * path.
     */
    static final File BOOK = new File(Phone.class.getResource("/").getPath(), "book");

    MIDlet midlet;
    private static Phone last;
    private static final List<File> written = new ArrayList<File>();

    static Phone start() throws Exception {
        // The system class loader lets the MIDlet see the test's book files and share static state
        // such as MyResources.book_info_flag with the test.
        Headless.main(new String[]{"--usesystemclassloader", "book.mainApp"});
        return waitForStart(null);
    }

    // starts the MIDlet again in the same emulator, whose record stores stay
    Phone restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return waitForStart(midlet);
    }

    private static Phone waitForStart(MIDlet old) throws Exception {
        Phone phone = new Phone();
        // Polls for up to 100 × 50 ms = 5 s.
        for (int i = 0; i < 100; i++) {
            phone.midlet = MIDletBridge.getCurrentMIDlet();
            // A restart waits for a MIDlet other than the old one, and always for one that already
            // has a screen.
            if (phone.midlet != null && phone.midlet != old && phone.current() != null) {
                // Kept so clear() can end this MIDlet.
                return last = phone;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    // runs the action on the emulator's event thread, after the paints queued
    private void run(final Runnable action) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        final Throwable failure[] = new Throwable[1];
        // callSerially runs the action after the events already queued.
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    action.run();
                } catch (Throwable e) {
                    // The error is carried back to the test thread; otherwise it would be lost on
                    // the event thread.
                    failure[0] = e;
                }
                done.countDown();
            }
        });
        // Gives up after 10 s, so a blocked event thread fails the test instead of hanging it.
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("the event thread is stuck");
        }
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    // an action's screen change is done once the events it queued are
    private void settle() throws Exception {
        // The empty action returns only after everything the previous action queued has run.
        run(new Runnable() {
            public void run() {
            }
        });
    }

    // the screen's text, a line for each row of glyphs, top to bottom
    String screen() throws Exception {
        return paint().text();
    }

    TextGraphics paint() throws Exception {
        final TextGraphics g = new TextGraphics();
        final Canvas canvas = (Canvas) current();
        run(new Runnable() {
            public void run() {
                // Any Canvas other than Reader is cast to TreeView, and a wrong type fails through
                // run().
                if (canvas instanceof Reader) {
                    ((Reader) canvas).paint(g);
                } else {
                    ((TreeView) canvas).paint(g);
                }
            }
        });
        return g;
    }

    void key(int gameAction) throws Exception {
        // Maps the game action to this device's key code.
        keyCode(((Canvas) current()).getKeyCode(gameAction));
    }

    void keyChar(char key) throws Exception {
        // MIDP keypad codes equal their characters ('0' to '9', '*', '#'), so the char is used
        // directly.
        keyCode(key);
    }

    private void keyCode(final int code) throws Exception {
        final Canvas canvas = (Canvas) current();
        run(new Runnable() {
            public void run() {
                if (canvas instanceof Reader) {
                    ((Reader) canvas).keyReleased(code);
                } else {
                    ((TreeView) canvas).keyReleased(code);
                }
            }
        });
        settle();
    }

    // the command of that label on the current screen's menu
    void command(String label) throws Exception {
        // getCommands is not public, so it is reached by reflection.
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        final Displayable d = current();
        Vector commands = (Vector) getCommands.invoke(d);
        for (int i = 0; i < commands.size(); i++) {
            final Command command = (Command) commands.elementAt(i);
            if (command.getLabel().equals(label)) {
                run(new Runnable() {
                    public void run() {
                        ((CommandListener) d).commandAction(command, d);
                    }
                });
                // Exit ends the MIDlet, and then there is no display left to settle.
                if (MIDletBridge.getCurrentMIDlet() == midlet) {
                    settle();
                }
                // Only the first command with that label is run.
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    // writes a file of the test's book: its lines, a line each
    static void write(String name, String... lines) throws Exception {
        BOOK.mkdirs();
        File file = new File(BOOK, name);
        // Recorded before the file is opened, so clear() also deletes a file whose write failed.
        written.add(file);
        FileOutputStream out = new FileOutputStream(file);
        for (String line : lines) {
            // UTF-8, so Hebrew text is written as multi-byte characters.
            out.write((line + "\n").getBytes("UTF-8"));
        }
        out.close();
    }

    static void clear() {
        // Exits only while that MIDlet is still running; an Exit command already ended it
        // otherwise.
        if (last != null && MIDletBridge.getCurrentMIDlet() == last.midlet) {
            ((mainApp) last.midlet).exit();
        }
        last = null;
        for (File file : written) {
            file.delete();
        }
        written.clear();
    }

    // a Graphics that keeps the glyphs drawn, by row, and where they start
    static class TextGraphics extends Graphics {
        /**
         * A TreeMap keyed by y, so rows come out top to bottom, one row for each y.
         */
        private final Map<Integer, StringBuilder> rows = new TreeMap<Integer, StringBuilder>();
        final Map<Integer, Integer> lefts = new TreeMap<Integer, Integer>();
        private Font font = Font.getDefaultFont();
        private int color;
        int shaded; // fills in the inactive half's shade

        String text() {
            StringBuilder all = new StringBuilder();
            for (StringBuilder row : rows.values()) {
                all.append(row).append('\n');
            }
            return all.toString();
        }

        private StringBuilder row(int x, int y) {
            StringBuilder row = rows.get(y);
            if (row == null) {
                rows.put(y, row = new StringBuilder());
                // Keeps only the x of the first glyph on a row.
                lefts.put(y, x);
            }
            return row;
        }

        public void drawChar(char c, int x, int y, int anchor) {
            // x and anchor are not used for ordering: glyphs on a row join in the order they are
            // drawn.
            row(x, y).append(c);
        }

        public void drawString(String s, int x, int y, int anchor) {
            row(x, y).append(s);
        }

        public void fillRect(int x, int y, int w, int h) {
            // The colour is compared exactly; if the app's shade changes, this check must change
            // with it.
            if (color == 0x99CCCC) {
                shaded++;
            }
        }

        public void setColor(int rgb) {
            color = rgb;
        }

        public int getColor() {
            return color;
        }

        public void setFont(Font f) {
            font = f;
        }

        public Font getFont() {
            return font;
        }

        /**
         * Lines and outlines leave no text.
         */
        public void drawLine(int x1, int y1, int x2, int y2) {
        }

        public void drawRect(int x, int y, int w, int h) {
        }
    }
}
