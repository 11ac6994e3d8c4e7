/*
 * Shows a book's text sections on a full-screen MIDP canvas, chooses the compressed resource to
 * show from either a resource id or a calendar day, and handles key and menu input. A small int
 * array, store, holds the scroll position, the selected resource id, preference flags, the
 * inactive pane's position and the scroll mode; readPrefs fills it at construction and savePrefs
 * writes it back. Most navigation actions just change store[storeResID] and ask for a repaint.
 * paint then sees that the id differs from oldResID and calls adjustResource, which maps day
 * numbers to lesson ids according to the book type in MyResources.book_info_flag, decompresses the
 * text and passes it to the CustomField panes through setResource. A split book shows a top and a
 * bottom pane; one is active and the other is drawn shaded.
 */
package book;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

//*****************************************************************************
//*****************************************************************************
//*****************************************************************************
public class Reader extends Canvas implements CommandListener {

    /**
     * Canvas size, cached by the constructor and refreshed by sizeChanged; pane layout and
     * paintError use it.
     */
    private int thisWidth;
    private int thisHeight;

    private String title;
    private Display display;

    /**
     * Copies of the small fonts as first chosen by initGlyphWidthsAll. Large mode reassigns
     * fontHebSmall and fontEngSmall to the normal fonts, and setFontSize(true) restores them from
     * these copies.
     */
    private MyBmpFont myFontHebSmall;
    private MyBmpFont myFontEngSmall;
    public MyBmpFont fontActive;
    public MyBmpFont fontHebDefault;
    public MyBmpFont fontEngDefault;
    /**
     * Stays null unless a Hebrew or English small font is chosen for it in initGlyphWidthsAll;
     * ShowDate is built with it.
     */
    public MyBmpFont fontDate = null;
    public MyBmpFont fontHebNormal;
    public MyBmpFont fontHebLarge;
    public MyBmpFont fontHebSmall;
    public MyBmpFont fontHebBold;
    public MyBmpFont fontHebLargeBold;
    public MyBmpFont fontEngNormal;
    public MyBmpFont fontEngLarge;
    public MyBmpFont fontEngSmall;
    public MyBmpFont fontEngBold;
    public MyBmpFont fontEngLargeBold;
    /**
     * Set to true when adjustResource or a todays_lesson_* method turned a day number into a
     * lesson, and false for a plain id; setResource passes it to showDate.makeVisible.
     */
    private boolean showDateNew;

    private char resText[]; // the entire resource;
    private UnCompress unCompress;
    /**
     * Id of the text currently loaded. paint reloads whenever store[storeResID] differs from it,
     * and failed loads put store[storeResID] back to it. It starts at 0 so the first paint always
     * loads.
     */
    private int oldResID;
    /**
     * Where the FIRE key returns to after following a link; 0 means no back target, because the
     * FIRE handler requires backResID > 0.
     */
    private int backResID = 0;
    private int backPos = 0;
    /**
     * Line positions applied once by the next setResource and then reset to 0. They come from the
     * saved prefs or from the back target.
     */
    private int usePos = 0;
    private int usePosInactive = 0;
    /**
     * Set when a link is followed, copied into fldTop.href_allow_back by the next setResource,
     * then cleared, so only a page reached through a link gets the back option.
     */
    private boolean allowBack = false;

    private MyResources myResources;
    /**
     * fld is the pane that scrolling and links act on. fldInactive is the other pane and stays
     * null unless the book is split into fldTop and fldBottom.
     */
    private CustomField fld;
    private CustomField fldBottom;
    private CustomField fldTop;
    private CustomField fldInactive;
    private ShowDate showDate;

    /**
     * Persistent preference values, indexed by the constants below and saved as storeSize
     * little-endian 4-byte ints.
     */
    private int store[];
    private static final int storePos = 0;
    private static final int storeResID = 1;
    private static final int storeFlag = 2;
    private static final int storePosInactive = 3;
    private static final int storeScrollPage = 4;
    private static final int storeSize = 5; // increment this whenever you add
    // to the store array
    private static final int PREFS_FLAGS_SELECTED_DAY = 1;
    private static final int PREFS_FLAGS_FONT_LARGE = 2;
    private static final int PREFS_FLAGS_USE_BOTTOM = 4;

    /**
     * Maps a weekly lesson number to a resource id in todays_lesson_parsha; may be null, in which
     * case daily-chumash books compute the id instead.
     */
    private int WEEKLY_LESSONS_ID_LIST[] = null;

    /**
     * Lesson id table indexed by Hebrew [month - 1][day - 1], used by todays_lesson_mm_dd.
     */
    private int MM_DD_LESSONS_ID_LIST[][];

//*****************************************************************************
//* read and store the width of EVERY glyph from the MyBmpFont
//*****************************************************************************
    private void initGlyphWidthsAll() {

        // Fonts are chosen by number. A font whose height is 0 is treated as absent and replaced
        // by a fallback.
        fontHebNormal = new MyBmpFont(2);
        
        // book has separate small/large Hebrew fonts
        if ((MyResources.book_info_flag & 1) != 0) {
            fontHebSmall = new MyBmpFont(1);
            fontHebLarge = new MyBmpFont(3);
            fontHebBold = fontHebSmall;
            fontHebLargeBold = fontHebLarge;
            fontHebDefault = fontHebSmall;
            // If the normal Hebrew font failed to load, the small font stands in for it.
            if (fontHebNormal == null || fontHebNormal.height == 0) {
                fontHebNormal = fontHebSmall;
            }
            // The date line prefers the small Hebrew font; the English branch below fills fontDate
            // only when it is still null.
            fontDate = fontHebSmall;
        } else {
            if (fontHebNormal == null || fontHebNormal.height == 0) {
                fontHebNormal = new MyBmpFont(1);
            }
            fontHebSmall = fontHebNormal;
            fontHebLarge = fontHebNormal;
            fontHebBold = fontHebNormal;
            fontHebLargeBold = fontHebNormal;
            fontHebDefault = fontHebNormal;

        }

        // The fontHebSmall copy must be taken before any large-mode swap, because setFontSize
        // restores from it.
        fontEngNormal = new MyBmpFont(6);
        myFontHebSmall = fontHebSmall;
        // book has separate small/large/bold English fonts
        if ((MyResources.book_info_flag & 2) != 0) {
            fontEngSmall = new MyBmpFont(5);
            fontEngLarge = new MyBmpFont(7);
            fontEngBold = new MyBmpFont(14);
            fontEngLargeBold = new MyBmpFont(15);
            fontEngDefault = fontEngNormal;
            if (fontDate == null) {
                fontDate = fontEngSmall;
            }
        } else {
            fontEngSmall = fontEngNormal;
            fontEngLarge = fontEngNormal;
            fontEngBold = fontEngNormal;
            fontEngLargeBold = fontEngNormal;
            fontEngDefault = fontEngNormal;

        }
        myFontEngSmall = fontEngSmall;
        // Applies the saved large-font choice. This needs store already filled, so the constructor
        // calls readPrefs before this method.
        if ((store[storeFlag] & PREFS_FLAGS_FONT_LARGE) == PREFS_FLAGS_FONT_LARGE) {
            fontEngDefault = fontEngLarge;
            fontHebDefault = fontHebLarge;
        }
    }

    private static final Command CMD_EXIT = new Command("Exit", Command.EXIT, 13);

// Menu items
    private static Command CMD_TODAY;
    /**
     * Created by initMenu only when the book supports the feature, and otherwise left null.
     * commandAction rejects a null command before comparing, so a null field never matches.
     */
    private static Command CMD_TOGGLE_SECTION;
    private static Command CMD_TOC;

    /**
     * Priorities order the menu. The two scroll commands share priority 11 because only one of
     * them is on the menu at a time.
     */
    private static final Command CMD_PREV = new Command("Previous", Command.SCREEN, 5);
    private static final Command CMD_NEXT = new Command("Next", Command.SCREEN, 6);
    private static final Command CMD_TOP = new Command("Top", Command.SCREEN, 7);
    private static final Command CMD_BOTTOM = new Command("Bottom", Command.SCREEN, 8);
    private static final Command CMD_SMALL = new Command("Small", Command.SCREEN, 9);
    private static final Command CMD_LARGE = new Command("Large", Command.SCREEN, 10);
    private static final Command CMD_SCROLL_PAGE = new Command("Scroll: Page", Command.SCREEN, 11);
    private static final Command CMD_SCROLL_LINE = new Command("Scroll: Line", Command.SCREEN, 11);

    private mainApp midlet;

    private static final int ERROR_BORDER_WIDTH = 10;

    /**
     * Result of myResources.init(). A nonzero value means no book was loaded, and paint then skips
     * adjustResource.
     */
    private int err;

    // **************************************************************************
    // **************************************************************************
    private void initMenu(mainApp midlet) {

        // Kept so the Exit command can call midlet.exit().
        this.midlet = midlet;
        // the top byte of the book flags holds the book type; any type has daily lessons
        if ((MyResources.book_info_flag & TreeView.FLAG_BOOK_TYPE_MASK) != 0) {
            CMD_TODAY = new Command("Today's Lesson", Command.SCREEN, 2);
            addCommand(CMD_TODAY);
        }
        // Must run after the constructor has built the panes, because fldBottom is non-null only
        // for a split book; the constructor calls initMenu last for this reason.
        if (fldBottom != null) {
            CMD_TOGGLE_SECTION = new Command("Toggle Section", Command.SCREEN, 3);
            addCommand(CMD_TOGGLE_SECTION);
        }
        // book has an index
        if ((MyResources.book_info_flag & 0x20000) == 0x20000) {
            CMD_TOC = new Command("Index", Command.SCREEN, 4);
            addCommand(CMD_TOC);
        }

        addCommand(CMD_PREV);
        addCommand(CMD_NEXT);
        addCommand(CMD_TOP);
        addCommand(CMD_BOTTOM);
        addCommand(CMD_SMALL);
        addCommand(CMD_LARGE);
        // The menu offers the mode opposite to the current one; the scroll handlers in
        // commandAction swap the two commands.
        addCommand(scrollByPage ? CMD_SCROLL_LINE : CMD_SCROLL_PAGE);
        addCommand(CMD_EXIT);
        this.setCommandListener(this);

    }

    // **************************************************************************
    // **************************************************************************
    public void commandAction(Command command, Displayable displayable) {

        // Exit is checked before the null test; every other branch needs a non-null command.
        if (command == CMD_EXIT) {
            midlet.exit();
        } else if (command == null) {
            return;
        } else if (command == CMD_TODAY) {
            InitDay(0);
        } else if (command == CMD_TOGGLE_SECTION) {
            toggleFld();
        } else if (command == CMD_SCROLL_LINE) {
            // Switching scroll mode swaps which command is on the menu so the entry always names
            // the other mode, then falls through to repaint.
            scrollByPage = false;
            removeCommand(CMD_SCROLL_LINE);
            addCommand(CMD_SCROLL_PAGE);
        } else if (command == CMD_SCROLL_PAGE) {
            scrollByPage = true;
            removeCommand(CMD_SCROLL_PAGE);
            addCommand(CMD_SCROLL_LINE);

        } else {
            // repainting, if needed, is left to these actions
            if (command == CMD_TOC) {
                showTOC();
            } else if (command == CMD_PREV) {
                // -1 and -2 are step codes that setResID reads as previous and next.
                setResID(-1);
            } else if (command == CMD_NEXT) {
                setResID(-2);
            } else if (command == CMD_TOP) {
                setPos(0);
            } else if (command == CMD_BOTTOM) {
                // Jumps so the last page of the active pane is shown; paint clamps the value if
                // needed.
                setPos(fld.lineNumberOfBottom);
            } else if (command == CMD_LARGE) {
                // CMD_LARGE passes false and CMD_SMALL passes true, because the setFontSize
                // parameter means "small".
                setFontSize(false);
            } else if (command == CMD_SMALL) {
                setFontSize(true);
            }
            return;
        }

        repaint();

    }

    // **************************************************************************
    // **************************************************************************
    public Reader(String title, int weekly_lessons_id_list[], int multi_lessons_id_list[][], Display display, mainApp midlet) {

        this.display = display;

        setFullScreenMode(true); // by default, we want it to show full screen

        thisHeight = getHeight();
        thisWidth = getWidth();

        WEEKLY_LESSONS_ID_LIST = weekly_lessons_id_list;
        MM_DD_LESSONS_ID_LIST = multi_lessons_id_list;

        // Defaults are position 0 and resource 1. readPrefs may overwrite them from the record
        // store.
        store = new int[storeSize];
        store[storePos] = 0;
        store[storeResID] = 1;
        readPrefs();

        // 0 never equals a valid id, so the first paint always calls adjustResource.
        oldResID = 0;

        myResources = new MyResources();
        err = myResources.init();

        // On a failed init, the error text is shown and fallback font 1 is loaded. fld stays null,
        // so key handling and savePrefs do nothing.
        if (err != 0) {
            errMessage = noMainSection;
            fontHebDefault = new MyBmpFont(1);
            return;
        }

        // Must follow readPrefs, because it reads the FONT_LARGE flag from store.
        initGlyphWidthsAll();

        // Without an explicit saved choice, the reader opens at today's lesson. InitDay only sets
        // store values, so it can run before unCompress exists.
        if ((store[storeFlag] & PREFS_FLAGS_SELECTED_DAY) == 0) {
            InitDay(0);
        }

        unCompress = new UnCompress();

        resText = null;

        int top = 0;
        int toFill = thisHeight - top;

        // The date bar takes its height from the space left for text.
        if (myResources.isDateDriven) {
            showDate = new ShowDate(fontDate, thisWidth, thisHeight);
            toFill -= showDate.height;
        }

        // book is shown in two sections
        int bottomHt = 0;
        if ((MyResources.book_info_flag & TreeView.FLAG_SPLIT_SCREEN) == TreeView.FLAG_SPLIT_SCREEN) {
            // Example: toFill 300 gives bottomHt 150. The top pane covers y 0 to 149, the bottom
            // pane starts at y 151 with height 149, and the row at y 150 is left for the red
            // divider that paint draws at fldBottom.fldY - 1.
            bottomHt = toFill / 2;
        }

        fldTop = new CustomField(this, 0, top, thisWidth, toFill - bottomHt, MyResources.book_info_flag);
        fld = fldTop;
        if (bottomHt > 0) {
            fldBottom = new CustomField(this, 0, top + bottomHt + 1, thisWidth, bottomHt - 1, MyResources.book_info_flag);
            // Restores the pane that was active when prefs were last saved.
            if ((store[storeFlag] & PREFS_FLAGS_USE_BOTTOM) == PREFS_FLAGS_USE_BOTTOM) {
                fld = fldBottom;
                fldInactive = fldTop;
            } else {
                fldInactive = fldBottom;
            }
        }
        fontActive = fld.font;

        // Called last because the menu depends on fldBottom and on scrollByPage, which readPrefs
        // set.
        initMenu(midlet);

    }

    // **************************************************************************
    // **************************************************************************
    protected void sizeChanged(int w, int h) {

        // Re-reads the canvas size and repeats the constructor's layout: the date bar first, then
        // the split by half of the remaining height.
        thisHeight = getHeight();
        thisWidth = getWidth();

        int toFill = thisHeight;

        if (showDate != null) {
            showDate.sizeChanged(thisWidth, thisHeight);
            toFill -= showDate.height;
        }

        if (fldTop != null) {

            int bottomHt = 0;

            if ((MyResources.book_info_flag & TreeView.FLAG_SPLIT_SCREEN) == TreeView.FLAG_SPLIT_SCREEN) {
                bottomHt = toFill / 2;
            }

            fldTop.sizeChanged(0, 0, thisWidth, toFill - bottomHt);

            if (fldBottom != null) {
                // Same geometry as the constructor: the bottom pane starts one row below the top
                // pane's share, leaving the divider row.
                fldBottom.sizeChanged(0, bottomHt + 1, thisWidth, bottomHt - 1);
            }

        }

    }

    // **************************************************************************
    // draws the message lines centered in a framed box
    // **************************************************************************
    private void paintError(Graphics graphics, String message[], int colError, int colText) {

        // Measures and draws with whatever font the Graphics currently has.
        Font font = graphics.getFont();
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, thisWidth, thisHeight);

        final int ht = font.getHeight();
        int left = 0;
        int top = ERROR_BORDER_WIDTH;
        int boxWidth = 0;
        int boxHeight = 0;
        int space = 2;

        graphics.setColor(colError);
        // With no message, the whole screen is filled with the error colour.
        if (message == null) {
            graphics.fillRect(0, 0, thisWidth, thisHeight);
        } else {
            // Box height is one font line per message line plus a border above and below. Example:
            // 3 lines at height 12 give 36 + 20 = 56. Box width is the widest line plus 20.
            boxHeight = (ht * message.length) + (ERROR_BORDER_WIDTH * 2);
            for (int i = 0; i < message.length; i++) {
                int wid = font.stringWidth(message[i]);
                if (wid > boxWidth) {
                    boxWidth = wid;
                }
            }
            boxWidth += 2 * ERROR_BORDER_WIDTH;
            top = (thisHeight - boxHeight) / 2;
            left = (thisWidth - boxWidth) / 2;

            // The fill is inset 2 pixels inside a 1-pixel blue outline; the box is centred on the
            // screen.
            graphics.fillRect(left + space, top + space, boxWidth - (space * 2), boxHeight - (space * 2));
            graphics.setColor(0xFF);
            graphics.drawRect(left, top, boxWidth - 1, boxHeight - 1);
            // Text starts below the top border.
            top += ERROR_BORDER_WIDTH;
        }

        graphics.setColor(colText);
        if (message != null) {
            for (int i = 0; i < message.length; i++) {
                int wid = font.stringWidth(message[i]);
                int diff = thisWidth - wid;
                // Each line is centred on the full screen width. Because the box is centred too,
                // the lines sit centred inside it.
                int x = diff / 2;// center
                graphics.drawString(message[i], x, top, 0);
                top += ht;

            }
        }

    }

    /**
     * Set by the constructor when init fails and by todays_lesson_tanya when the book lacks the
     * current year type. adjustResource clears it at the start of each load.
     */
    private String errMessage[] = null;

    // **************************************************************************
    // **************************************************************************
    protected void paint(Graphics graphics) {

        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, thisWidth, thisHeight);

        // Loading is lazy: any change to store[storeResID] takes effect here, on the next paint.
        if (err == 0 && store[storeResID] != oldResID) {
            adjustResource();
        }

        if (errMessage != null) {
            paintError(graphics, errMessage, 0xFF0000, 0xFFFF00);
            return;
        }

        // Covers the case where no text has loaded yet, for example when the first load returned
        // null.
        if (resText == null || fld == null || fld.font == null) {
            paintError(graphics, errNoSection, 0xFF0000, 0xFFFF00);
            return;
        }

        // setPos and scroll do not bound the top line, so it is clamped here to 0 through
        // linesCount - 1 before drawing.
        if (fld.topOfScreenLine < 0) {
            fld.topOfScreenLine = 0;
        } else if (fld.topOfScreenLine >= fld.linesCount) {
            fld.topOfScreenLine = fld.linesCount - 1;
        }

        int inactiveShade = 0x99CCCC;

        fld.drawField(graphics);

        // fldInactive is non-null only for a split book. The red divider sits on the row just
        // above the bottom pane, and the inactive pane is shaded before its text is drawn.
        if (fldInactive != null) {

            graphics.setColor(0xFF0000); // red
            graphics.drawLine(0, fldBottom.fldY - 1, fldBottom.fldWidth, fldBottom.fldY - 1);
            graphics.setColor(inactiveShade);
            graphics.fillRect(fldInactive.fldX, fldInactive.fldY, fldInactive.fldWidth, fldInactive.fldHeight);

            fldInactive.drawField(graphics);

        }

        // The date bar is drawn last, over the fields.
        if (showDate != null) {
            showDate.paint(graphics);
        }

    }

    // **************************************************************************
    // **************************************************************************   
    private void toggleFld() {

        if (fldBottom == null) {
            return;
        }

        // Swaps the roles of the two panes and records the choice in store[storeFlag] so it
        // survives a restart. The caller is responsible for the repaint.
        if (fld == fldTop) {
            fld = fldBottom;
            fldInactive = fldTop;
            store[storeFlag] |= PREFS_FLAGS_USE_BOTTOM;
        } else {
            fld = fldTop;
            fldInactive = fldBottom;
            store[storeFlag] &= ~PREFS_FLAGS_USE_BOTTOM;
        }

    }

    // **************************************************************************
    // -1 steps to the previous resource, -2 to the next one
    // **************************************************************************
    private void setResID(int newResID) {

        if (newResID < 0) {

            // A split book shows the_res in the top pane and the_res + 1 in the bottom, so
            // stepping moves by 2. Example: with 5 and 6 on screen, next loads 7 and 8.
            int inc = (fldBottom == null ? 1 : 2);

            if (newResID == -1) {
                store[storeResID] -= inc;
            } else {
                store[storeResID] += inc;
            }
        } else {
            // Any non-negative id is stored as is. adjustResource reverts an id of 0 or below to
            // the previous one.
            store[storeResID] = newResID;
        }
        // Marks the choice as explicit, so the next startup reopens here instead of jumping to
        // today.
        store[storeFlag] |= PREFS_FLAGS_SELECTED_DAY;

        repaint();

    }

    // **************************************************************************
    // **************************************************************************
    private void setPos(int pos) {

        // No bounds check; paint clamps the value.
        fld.topOfScreenLine = pos;
        repaint();

    }

    // **************************************************************************
    // **************************************************************************
    private void scroll(boolean isDown, boolean isPage) {

        if (fld == null) {
            return;
        }

        int linesInc = 1;
        if (isPage) {
            // A page step is the pane's visible line count. Example: 10 visible lines move the top
            // line by 10, or by -10 going up.
            linesInc = fld.linesVisible;
        }
        if (!isDown) {
            linesInc = -linesInc;
        }
        fld.topOfScreenLine += linesInc;
        repaint();

    }

    // **************************************************************************
    // converts a tehillim day code to an abs day in the current
    // tehillim cycle
    // **************************************************************************
    private int translateToDayTehillim(int the_day) {

        // Today's Hebrew date supplies the month and year around the coded day.
        HebrewCalendar day = new HebrewCalendar();
        day.setDate();
        int today = day.greg2abs();
        HebrewCalendar hToday = new HebrewCalendar();

        hToday.abs2hebrew(today);

        // Strips the Tehillim flag bits, leaving the day of the month.
        hToday.dd = the_day & ~(Tehillim.DAY_CODE | Tehillim.DAY_CODE_ELUL | Tehillim.DAY_CODE_TISHREI);

        // A coded day 29 or 30 in a current month of 29 days moves to month 1. The DAY_29_OF_29
        // code becomes day 29 and moves to month 2 when the current month is longer than 29 days.
        if (hToday.dd == 29 || hToday.dd == 30) {
            if (HebrewCalendar.max_days_in_heb_month(hToday.mm, hToday.yy) == 29) {
                hToday.mm = 1;
            }
        } else if (hToday.dd == Tehillim.DAY_29_OF_29) {
            hToday.dd = 29;
            if (HebrewCalendar.max_days_in_heb_month(hToday.mm, hToday.yy) > 29) {
                hToday.mm = 2;
            }
        }

        return hToday.hebrew2abs();

    }

    // **************************************************************************
    // converts a tanya day code to an abs day in the current
    // tanya cycle
    // **************************************************************************
    private int translateToDayTanya(int the_day) {

        HebrewCalendar day = new HebrewCalendar();
        day.setDate();
        int today = day.greg2abs();
        HebrewCalendar hToday = new HebrewCalendar();

        hToday.abs2hebrew(today);

        // Decodes the layout built by todays_lesson_tanya: bit 12 is the leap flag, bits 8 to 11
        // the month and bits 0 to 4 the day. Example: 0x130F is leap, month 3, day 15.
        boolean isLeapYear = (the_day & 0x1000) != 0;
        hToday.mm = (the_day >> 8) & 0xF;
        hToday.dd = the_day & 0x1F;

        // Steps back a year at a time from the current year until the date's Tanya leap status
        // matches the code.
        while (IsTanyaLeapYear(hToday) != isLeapYear) {
            hToday.yy -= 1;
        }

        return hToday.hebrew2abs();

    }

    // **************************************************************************
    // selectRes takes a resource id or a day code, and properly translates it
    // to the sefer
    // **************************************************************************
    public void selectRes(int res) {

        // Converts a code or id from outside into store[storeResID]. Nothing is loaded here; the
        // change takes effect on the next paint.
        int flag = MyResources.book_info_flag & TreeView.FLAG_BOOK_TYPE_MASK;

        switch (flag) {

            case TreeView.FLAG_BOOK_TANYA:
            case TreeView.FLAG_BOOK_TANYA_REGULAR:
            case TreeView.FLAG_BOOK_TANYA_LEAP:
                res = translateToDayTanya(res);
                break;
            case TreeView.FLAG_BOOK_TEHILLIM:
                // For Tehillim, non-positive values are ignored and ids below number_of_resources
                // are kept. Larger values must carry DAY_CODE, or the call is ignored.
                if (res <= 0) {
                    return;
                }
                if (res < myResources.number_of_resources) {
                    break;
                }
                if ((res & Tehillim.DAY_CODE) == 0) {
                    return;	// bad
                }
                res = translateToDayTehillim(res);
                break;
            default:
                break;
        }
        store[storeResID] = res;
        store[storeFlag] |= PREFS_FLAGS_SELECTED_DAY;

    }

    // **************************************************************************
    // IsTanyaLeapYear
    // **************************************************************************
    private boolean IsTanyaLeapYear(HebrewCalendar aDate) {

        // Dates from month 7 through day 18 of month 9 use the leap status of the previous year
        // number. Example: month 9 day 18 checks yy - 1, while month 9 day 19 checks yy.
        if (aDate.mm <= 9 && aDate.mm >= 7 && (aDate.mm != 9 || aDate.dd <= 18)) {
            return HebrewCalendar.LEAP_YR_HEB(aDate.yy - 1);
        }
        return HebrewCalendar.LEAP_YR_HEB(aDate.yy);

    }

    // **************************************************************************
    // set the text for the canvas
    // **************************************************************************
    private void setResource(char text[], int the_res) {

        // Reverting the id makes store[storeResID] equal oldResID again, so paint does not retry
        // the failed load each frame.
        if (null == text) {
            store[storeResID] = oldResID;
            return;
        }

        resText = text;
        oldResID = store[storeResID];
        // Passes the back permission to the top pane for this page only; allowBack is cleared
        // right after.
        fldTop.href_allow_back = allowBack;
        fldTop.setTextStr(resText);
        allowBack = false;

        if (fldBottom != null) {
            // The bottom pane shows the resource after the_res. the_res is the translated id,
            // which may differ from store[storeResID] when a day was converted.
            char bottomLesson[] = unCompress.UnCompressStrFromResource(the_res + 1);
            fldBottom.setTextStr(bottomLesson);
            // Both panes reset to the top first. The inactive pane then gets its saved position,
            // and the active pane gets usePos last, so the active position wins when the two are
            // the same pane.
            fldBottom.topOfScreenLine = 0;
            fldTop.topOfScreenLine = 0;
            fldInactive.topOfScreenLine = usePosInactive;
        }

        fld.topOfScreenLine = usePos;
        // Saved positions are used once; later loads start at the top.
        usePos = 0;
        usePosInactive = 0;

        if (showDate != null) {
            // Receives the stored value, which may be a day number rather than a resource id.
            showDate.makeVisible(showDateNew, store[storeResID]);
        }

    }

    // **************************************************************************
    // converts an abs day to its lesson - by Hebrew MM DD
    // **************************************************************************
    private int todays_lesson_mm_dd(int abs_day) {

        HebrewCalendar my_date = new HebrewCalendar();
        my_date.abs2hebrew(abs_day);
        // The table is indexed from zero, so month and day are each reduced by 1.
        return (MM_DD_LESSONS_ID_LIST[my_date.mm - 1][my_date.dd - 1]);

    }

    // **************************************************************************
    // **************************************************************************
    private void adjustResource() {

        // Ids of 0 or below are invalid; restoring oldResID also stops paint from retrying.
        if (store[storeResID] <= 0) {
            store[storeResID] = oldResID;
        } else {

            char text[];
            int res = store[storeResID];
            int flag = MyResources.book_info_flag & TreeView.FLAG_BOOK_TYPE_MASK;
            int resources = myResources.number_of_resources;

            switch (flag) {

                case TreeView.FLAG_BOOK_RAMBAM_3:
                case TreeView.FLAG_BOOK_SEFER_HAMITZVOS:
                    // These books have a fixed lesson count, and stepping one past the last wraps
                    // to 1. Example: next from 339 gives 340, which becomes 1 in both res and
                    // store.
                    resources = 339;
                    if (res == resources + 1) {
                        res = store[storeResID] = 1;
                    }
                    break;
                case TreeView.FLAG_BOOK_RAMBAM_1:
                    resources = 1017;
                    if (res == resources + 1) {
                        res = store[storeResID] = 1;
                    }
                    break;
            }

            showDateNew = false;

            errMessage = null;

            // out of range ids are days - turn them into resources
            if (res <= 0 || res > resources) {
                switch (flag) {
                    case TreeView.FLAG_BOOK_HAYOM: {
                        showDateNew = true;
                        HebrewCalendar my_date = new HebrewCalendar();
                        my_date.abs2hebrew(res);
                        // Month 12 of a non-leap year maps to the bare day. Any other date maps to
                        // (mm << 8) | dd; example: month 3 day 5 gives 0x305, which is 773.
                        if (my_date.mm == 12 && !HebrewCalendar.LEAP_YR_HEB(my_date.yy)) {
                            res = my_date.dd;
                        } else {
                            res = (my_date.mm << 8) | my_date.dd;
                        }
                        break;
                    }
                    case TreeView.FLAG_BOOK_RAMBAM_1:
                    case TreeView.FLAG_BOOK_MOREH_SHIUR:
                        showDateNew = true;
                        res = HebrewCalendar.get_rambam_number(1, res);
                        break;
                    case TreeView.FLAG_BOOK_RAMBAM_3:
                    case TreeView.FLAG_BOOK_SEFER_HAMITZVOS:
                        showDateNew = true;
                        res = HebrewCalendar.get_rambam_number(3, res);
                        break;
                    case TreeView.FLAG_BOOK_TANYA:
                    case TreeView.FLAG_BOOK_TANYA_REGULAR:
                    case TreeView.FLAG_BOOK_TANYA_LEAP:
                        // A result of 0 means the book lacks the current year type. errMessage
                        // stays set from todays_lesson_tanya, so paint shows it while the old id
                        // is kept.
                        res = todays_lesson_tanya(res);
                        if (res == 0) {
                            store[storeResID] = oldResID;
                            return; // error
                        }
                        break;
                    case TreeView.FLAG_BOOK_TEHILLIM:
                        res = todays_lesson_tehillim(res);

                        if (res <= 0) {
                            store[storeResID] = oldResID;
                            return; // error
                        }
                        break;
                    // This book type looks up its lesson in the month/day table.
                    case 0x0D000000:
                        showDateNew = true;
                        res = todays_lesson_mm_dd(res);

                        break;
                    default:
                        break;
                }

            }

            // Tehillim text goes through the Tehillim helper, which is given the shared
            // decompressor.
            if (flag == TreeView.FLAG_BOOK_TEHILLIM) {
                Tehillim tehillim = new Tehillim();

                text = tehillim.UnCompressStrFromResourceWithAd(unCompress, res);
            } else {
                text = unCompress.UnCompressStrFromResource(res);
            }

            setResource(text, res);
        }

    }

    // **************************************************************************
    // converts an abs day to a tehillim day code
    // **************************************************************************
    int todays_lesson_tehillim(int abs_day) {

        // Only values with bits above the low 16 set are treated as absolute day numbers. Smaller
        // values are already ids or day codes and pass through unchanged.
        if ((abs_day & ~0xFFFF) != 0) {
            HebrewCalendar my_date = new HebrewCalendar();
            my_date.abs2hebrew(abs_day);

            // The 29th of a 29-day month gets its own code instead of 29.
            if (my_date.dd == 29 && HebrewCalendar.max_days_in_heb_month(my_date.mm, my_date.yy) == 29) {
                my_date.dd = Tehillim.DAY_29_OF_29;
            }

            // Days in months 6 and 7 are tagged with extra flag bits; DAY_CODE marks the result as
            // a day code for selectRes and translateToDayTehillim.
            int day = my_date.dd;
            if (my_date.mm == 6) {
                day |= Tehillim.DAY_CODE_ELUL;
            } else if (my_date.mm == 7) {
                day |= Tehillim.DAY_CODE_TISHREI;
            }
            showDateNew = true;
            return (day | Tehillim.DAY_CODE);
        } else {
            return abs_day;
        }

    }

    /**
     * Shown by paintError, one array element per line.
     */
    private static final String errMissingLeap[] = {"This only contains", "Tanya for a", "\"Regualr Year\",", "not for a", "\"Leap Year\"!"};
    private static final String errMissingRegular[] = {"This only contains", "Tanya for a", "\"Leap Year\",", "not for a", "\"Regualr Year\"!"};

    private static final String noMainSection[] = {"Could not", "read", "main section!"};
    private static final String errNoSection[] = {"Error", "", "No Book Section!"};

    /**
     * Index view, created on first use by showTOC and reused afterwards.
     */
    private TreeView tv;

// **************************************************************************
// converts an abs day to a tanya day code
// **************************************************************************
    int todays_lesson_tanya(int abs_day) {

        // Same rule as todays_lesson_tehillim: only values above 16 bits are day numbers.
        if ((abs_day & ~0xFFFF) != 0) {

            HebrewCalendar my_date = new HebrewCalendar();
            my_date.abs2hebrew(abs_day);
            boolean isLeapYear = IsTanyaLeapYear(my_date);

            int flag = MyResources.book_info_flag & TreeView.FLAG_BOOK_TYPE_MASK;
            // A book holding only one year type cannot serve the other. The method sets the
            // message and returns 0, which adjustResource treats as an error.
            if (flag == TreeView.FLAG_BOOK_TANYA_REGULAR && isLeapYear) {
                errMessage = errMissingLeap;
                return 0;
            }

            if (flag == TreeView.FLAG_BOOK_TANYA_LEAP && !isLeapYear) {
                errMessage = errMissingRegular;
                return 0;
            }

            int day;
            // The 29th of month 8 or 9, when that month has 29 days, is coded as day 31. Example:
            // month 9 day 29 gives (9 << 8) | 31 = 2335.
            if (my_date.dd == 29 && (my_date.mm == 9 || my_date.mm == 8) && HebrewCalendar.max_days_in_heb_month(my_date.mm, my_date.yy) == 29) {
                day = (my_date.mm << 8) | 31;
            } else {
                day = (my_date.mm << 8) | my_date.dd;
            }
            // Only the combined Tanya book marks leap years with bit 12, matching what
            // translateToDayTanya reads.
            if (isLeapYear && flag == TreeView.FLAG_BOOK_TANYA) { // leap
                day |= (1 << 12);
            }
            showDateNew = true;
            return day;
        } else {
            return abs_day;
        }
    }

// **************************************************************************
// converts an abs day to the lesson of the week's parsha
// **************************************************************************
    int todays_lesson_parsha(int abs_day) {

        HebrewCalendar hCheck = new HebrewCalendar();
        int today;
        int day[] = {21, 26, 28, 31, 38, 41, 50, 0}; // 0 ends the list
        final int sundayFirst = 54; // lesson index of the first entry in day[]

        int flag = MyResources.book_info_flag & TreeView.FLAG_BOOK_TYPE_MASK;
        if (flag == TreeView.FLAG_BOOK_DAILY_CHUMASH) {
            // Daily chumash uses a 1-to-7 offset from the day number modulo 7, while other books
            // use 0. Example: abs_day % 7 = 2 gives today = 3.
            today = (abs_day % 7);
            today += 1;
        } else {
            today = 0;
        }

        // Finds the weekday-6 date on or before abs_day + 6, which is the first such date on or
        // after abs_day; the parsha lookup runs on that date.
        int friday = HebrewCalendar.day_on_or_before(6, abs_day + 6);

        hCheck.abs2hebrew(friday);
        hCheck.init();
        // The calendar must be initialised and its sedra reset for that year before
        // chitas_chumash_num is asked.
        hCheck.reset_sedra(hCheck.yy);

        int lesson_id = hCheck.chitas_chumash_num(friday);
        // A non-negative result is a lesson number. It is mapped through the weekly table, or for
        // daily chumash computed as lesson * 7 + today. Example: lesson 3 with today 3 gives 24.
        if (lesson_id >= 0) {

            if (WEEKLY_LESSONS_ID_LIST != null) {
                return WEEKLY_LESSONS_ID_LIST[lesson_id];
            } else if (flag == TreeView.FLAG_BOOK_DAILY_CHUMASH) {
                if (lesson_id == 0) {
                    lesson_id = HebrewCalendar.chitas_chumash_bereishis_or_vzos_habracha(friday, today);
                }
                return (lesson_id * 7) + today;

            }

        } else {
            // A negative result is matched by magnitude against day[], and position i maps to
            // lesson sundayFirst + i. Example: -31 matches index 3, giving lesson 57.
            int idx = -lesson_id;
            int found_lesson = sundayFirst;
            for (int i = 0; day[i] != 0; i++) {
                if (idx == day[i]) {
                    if (WEEKLY_LESSONS_ID_LIST != null) {
                        return WEEKLY_LESSONS_ID_LIST[found_lesson];
                    } else if (flag == TreeView.FLAG_BOOK_DAILY_CHUMASH) {
                        return (found_lesson * 7) + today;
                    }
                }
                found_lesson++;
            }

        }

        // 0 means no lesson was found; InitDay replaces it with 1.
        return 0;
    }

    // **************************************************************************
    // start with right sefer - return false if the book has no daily lessons
    // **************************************************************************

    private boolean InitDay(int check) {

        int flag = MyResources.book_info_flag & TreeView.FLAG_BOOK_TYPE_MASK;
        switch (flag) {
            case TreeView.FLAG_BOOK_HAYOM:
            case TreeView.FLAG_BOOK_RAMBAM_1:
            case TreeView.FLAG_BOOK_RAMBAM_3:
            case TreeView.FLAG_BOOK_TANYA:
            case TreeView.FLAG_BOOK_TANYA_REGULAR:
            case TreeView.FLAG_BOOK_TANYA_LEAP:
            case TreeView.FLAG_BOOK_TEHILLIM:
            case TreeView.FLAG_BOOK_MOREH_SHIUR:
            case TreeView.FLAG_BOOK_SEFER_HAMITZVOS:
            case TreeView.FLAG_BOOK_DAILY_CHUMASH:
            case TreeView.FLAG_BOOK_WEEKLY_CHUMASH:
            case 0x0D000000:
                // A check of 0 means today. Other values are stored as given.
                if (check == 0) {
                    HebrewCalendar day = new HebrewCalendar();
                    day.setDate();
                    check = day.greg2abs();
                    // Chumash books store a lesson id from the parsha lookup rather than the raw
                    // day number.
                    if (flag == TreeView.FLAG_BOOK_DAILY_CHUMASH || flag == TreeView.FLAG_BOOK_WEEKLY_CHUMASH) {
                        check = todays_lesson_parsha(check);
                        if (check == 0) {
                            check = 1;
                        }
                    }

                }
                store[storeResID] = check;
                // Clearing the flag makes the next startup follow today's lesson again, and usePos
                // 0 opens it at the top.
                store[storeFlag] &= ~PREFS_FLAGS_SELECTED_DAY;
                usePos = 0;
                return true;
        }
        // Book types without daily lessons leave store unchanged. The FIRE handler then skips its
        // repaint.
        return false;
    }

//******************************************************************************
//******************************************************************************
    private void readPrefs() {

        final String preferenceStore = "Prefs";

        store[storeScrollPage] = 1; // always show scroll by page

        try {

            // With createIfNecessary false, a missing store throws a RecordStoreException
            // subclass, which is caught, so the defaults stand.
            RecordStore recordStore = RecordStore.openRecordStore(preferenceStore, false);

            if (recordStore != null) {
                if (recordStore.getNumRecords() > 0) {
                    byte buffer[] = recordStore.getRecord(1);

                    int length = buffer.length / 4; // each int is stored as 4 bytes
                    // A record shorter than store fills only the leading entries, and extra ints
                    // in a longer record are ignored.
                    if (length > store.length) {
                        length = store.length;
                    }
                    int pos = 0;

                    for (int i = 0; i < length; i++) {
                        int num1 = buffer[pos++] & 0xFF;
                        int num2 = buffer[pos++] & 0xFF;
                        int num3 = buffer[pos++] & 0xFF;
                        int num4 = buffer[pos++] & 0xFF;

                        // Little-endian decoding. Example: bytes 0x2C, 0x01, 0, 0 give 300.
                        store[i] = num1 + (num2 << 8) + (num3 << 16) + (num4 << 24);

                    }

                }
                recordStore.closeRecordStore();
            }
        } catch (RecordStoreException e) {
        }

        // The saved positions are handed to the first setResource, and the scroll mode must be set
        // before initMenu runs.
        usePos = store[storePos];
        usePosInactive = store[storePosInactive];
        scrollByPage = (store[storeScrollPage] != 0);
    }

    // **************************************************************************
    // save current position in record store
    // **************************************************************************
    public void savePrefs() {

        if (fld == null) {
            return; // couldn't get loaded - so do NOT save...
        }

        final String preferenceStore = "Prefs";
        try {
            RecordStore recordStore = RecordStore.openRecordStore(preferenceStore, true);
            if (recordStore != null) {
                final int id = 1; // as long as we use one - it's fine

                byte buffer[] = new byte[storeSize * 4];
                // Captures the live positions and scroll mode just before writing.
                store[storePos] = fld.topOfScreenLine;
                store[storeScrollPage] = scrollByPage ? 1 : 0;
                if (fldInactive != null) {
                    store[storePosInactive] = fldInactive.topOfScreenLine;
                }
                int pos = 0;
                for (int i = 0; i < store.length; i++) {
                    int data = store[i];
                    // Little-endian, the same layout readPrefs decodes.
                    buffer[pos++] = (byte) ((data >> 0) & 0x000000FF);
                    buffer[pos++] = (byte) ((data >> 8) & 0x000000FF);
                    buffer[pos++] = (byte) ((data >> 16) & 0x000000FF);
                    buffer[pos++] = (byte) ((data >> 24) & 0x000000FF);

                }
                // A store's first added record gets id 1, so after the first save the one record
                // is updated in place.
                if (recordStore.getNumRecords() > 0) {
                    recordStore.setRecord(id, buffer, 0, buffer.length);
                } else {
                    // it's empty - add one
                    recordStore.addRecord(buffer, 0, buffer.length);
                }
                recordStore.closeRecordStore();
            }
        } catch (RecordStoreException e) {
        }
    }

    private void showTOC() {

        if ((MyResources.book_info_flag & 0x20000) == 0) { // does not exist
            return;
        }

        // The index is built on first use from the resource with id 0xFFFF and kept for later
        // calls.
        if (tv == null) {
            tv = new TreeView(null, this, display);
            if (tv != null) {
                char list[] = unCompress.UnCompressStrFromResource(0xFFFF);
                if (list != null) {
                    tv.setTextStr(list);
                }
            }
        }

        if (tv != null) {
            // Marks the current section before the index is shown.
            tv.setActive(store[storeResID]);
            display.setCurrent(tv);
        }

    }

    // **************************************************************************
    // switches between the normal and the large font set
    // **************************************************************************
    private void setFontSize(boolean small) {

        // Small mode puts the normal fonts back as defaults and restores the saved small fonts.
        // Large mode makes the large fonts the defaults and uses the normal fonts as "small".
        if (small) {
            fontHebDefault = fontHebNormal;
            fontEngDefault = fontEngNormal;
            fontHebSmall = myFontHebSmall;
            fontEngSmall = myFontEngSmall;
            // The new active font is proposed only after the font fields have been swapped.
            fontActive = fld.getProposedNewActiveFont();
            store[storeFlag] &= ~PREFS_FLAGS_FONT_LARGE;
        } else {
            fontHebDefault = fontHebLarge;
            fontEngDefault = fontEngLarge;
            fontHebSmall = fontHebNormal; // new value
            fontEngSmall = fontEngNormal;
            fontActive = fld.getProposedNewActiveFont();
            store[storeFlag] |= PREFS_FLAGS_FONT_LARGE;
        }

        if (fld.font != fontActive) {

            fldTop.setActiveFont();
            fontActive = fldTop.font;

            fld.topOfScreenLine = 0;
            if (fldBottom != null) {
                fldBottom.setActiveFont();
            }
            repaint();
        }
    }
    /**
     * Current scroll mode for UP and DOWN. readPrefs sets it before initMenu chooses which scroll
     * command to show.
     */
    private boolean scrollByPage = true;

//*****************************************************************************
//*****************************************************************************
    private void keyAction(int key, String kType) {

        if (fld == null) {
            return; // book could not be loaded
        }

        // Game actions are handled first; keys without a game action fall through to their
        // character codes below.
        int gameKey = getGameAction(key);
        switch (gameKey) {
            case Canvas.UP:
                scroll(false, scrollByPage);
                return;
            case Canvas.DOWN:
                scroll(true, scrollByPage);
                return;
            case Canvas.FIRE:

                // FIRE tries, in order: return from a link, follow the highlighted link, toggle
                // panes, jump to today. A highlight above 0 is taken as a resource id.
                if (fld.target_href_highlight == CustomField.HREF_BACK && backResID > 0) {
                    store[storeResID] = backResID;
                    store[storeFlag] |= PREFS_FLAGS_SELECTED_DAY;
                    usePos = backPos;
                } else if (fld.target_href_highlight > 0) {
                    // Saves the current section and line so HREF_BACK can return to them.
                    backResID = store[storeResID];
                    backPos = fld.topOfScreenLine;
                    store[storeResID] = fld.target_href_highlight;
                    allowBack = true;
                } else if (fldBottom != null) {
                    toggleFld();
                } else if (!InitDay(0)) {
                    return;
                }

                repaint();

                return;
            case Canvas.LEFT:
                setResID(-1);
                return;
            case Canvas.RIGHT:
                setResID(-2);
                return;
        }
        //let it fall through to switch on original numbers
        switch (key) {

            // Keypad shortcuts repeat the menu commands for devices without game keys.
            case '#': // see TOC or Simple Res
                showTOC();
                return;
            case '1':
                setPos(0);
                return;
            case '3':
                setFontSize(false);
                return;
            case '4':
                setResID(-1);
                return;
            case '6':
                setResID(-2);
                return;
            case '7':
                setPos(fld.lineNumberOfBottom);
                return;
            case '9':
                setFontSize(true);
                return;

        }

    }

    // **************************************************************************
    // **************************************************************************
    protected void keyRepeated(int key) {

        // Input acts on release and on repeat, not on press, so a single press acts once and
        // holding a key keeps acting.
        keyAction(key, "@");

    }

    // **************************************************************************
    // **************************************************************************
    protected void keyReleased(int key) {

        keyAction(key, "k");
    }
}
//*****************************************************************************
//*****************************************************************************
//*****************************************************************************
