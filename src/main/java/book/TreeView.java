/*
 * Shows a scrollable, collapsible table of contents on a full-screen canvas, built from a packed
 * char buffer of records. setTextStr must run first: it word-wraps each record into tv1Lines
 * entries holding offset, length, position, size, id and flags, appends a flag-0 sentinel, numbers
 * the visible lines and computes the bottom scroll limit. Key and command handlers move lineActive
 * with tvScroll and keep it on screen with makeActiveVisible. They then either toggle a tree
 * entry's children or hand a leaf's id to the Reader and return to it. paint walks the same array
 * from topOfScreenLine, and a MyResources flag switches wrapping and layout to right-to-left.
 */
package book;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class TreeView extends Canvas implements CommandListener {
	/**
	 * Drawing area origin and size; tvY is 0, so tvHeight is the whole canvas height.
	 */
	int tvX;
	int tvY;
	int tvWidth;
	int tvHeight;
	
	MyBmpFont font;
	Reader mainScreen;
	Display display;
	/**
	 * Cancel returns to the Reader without choosing anything; Select does the same as FIRE.
	 */
	private static final Command CMD_SELECT = new Command("Select", Command.SCREEN, 1);
	private static final Command CMD_BACK = new Command("Cancel", Command.SCREEN, 2);

	/**
	 * Array index in tv1Lines of the cursor; after tvScroll it normally points at the first
	 * wrapped line of an entry.
	 */
	public int lineActive;
	/**
	 * Index recorded by setActive; drawField keeps this entry highlighted in a second color while
	 * the cursor moves elsewhere.
	 */
	private int lineActiveFld;
	
	/**
	 * Offsets within one input record: id low byte, id high byte, flag byte, indent byte, then a
	 * zero-terminated string; the next record starts right after that zero, and a record whose
	 * flag char is 0 ends the buffer.
	 */
	private static final int	tv1Str_idLo		= 0;
	private static final int	tv1Str_idHi		= 1;
	private static final int	tv1Str_flag		= 2;
	private static final int	tv1Str_indent	= 3;
	private static final int	tv1Str_str		= 4;
	private static final int	tv1Str_sizeof	= 5;

	/**
	 * Bit in a line's flag marking it shown; it is the same bit as
	 * CUSTOM_FIELD_LINES_END_OF_PARAGRAPH, so setTextStr's paragraph count starts out equal to the
	 * number of visible lines.
	 */
	private static final int TREE_VIEW1_LINES_IS_VISIBLE	= 128;
	/**
	 * Set on a tree entry's lines while its children are expanded; drawBullet picks the icon from
	 * it.
	 */
	private static final int TREE_VIEW1_FLAG_TREE_IS_VISIBLE	= 64;
	private static final char CUSTOM_FIELD_FONT_LARGE				= 1;
	private static final char CUSTOM_FIELD_FONT_SMALL				= 0;
	
	private static final char CUSTOM_FIELD_LINES_FONT_REGULAR		= 1;
	private static final char CUSTOM_FIELD_LINES_FONT_SMALL			= 2;
	private static final char CUSTOM_FIELD_LINES_FONT_LARGE		= 4;
	private static final int CUSTOM_FIELD_LINES_FONT_TINY			= 2;
	private static final char CUSTOM_FIELD_LINES_FONT_ALL_SIZES	= 7;
	private static final char CUSTOM_FIELD_LINES_FONT_BOLD			= 8;
	private static final char CUSTOM_FIELD_LINES_FONT_HEBREW		= 16;
	private static final char CUSTOM_FIELD_LINES_FONT_MASK			= 31;
	
	private static final char CUSTOM_FIELD_LINES_ALIGN_LEFT			= 0;
	private static final char CUSTOM_FIELD_LINES_ALIGN_RIGHT		= 32;
	private static final char CUSTOM_FIELD_LINES_ALIGN_CENTER		= 64;
	private static final char CUSTOM_FIELD_LINES_ALIGN_JUSTIFY		= 96;
	private static final char CUSTOM_FIELD_LINES_ALIGN_MASK		= 96;
	
	private static final int CUSTOM_FIELD_LINES_END_OF_PARAGRAPH	= 128;
	
	private static final int CUSTOM_FLD_ERR_NO_HANDLE				= -1;
	private static final int CUSTOM_FLD_ERR_NO_MEMORY				= -2;

	private static final int CUSTOM_FLD_ERR_INVALID_MEMORY			= -4;
	private static final int CUSTOM_FLD_ERR_RECT_TOO_SMALL			= -5;
	private static final int CUSTOM_FLD_GOTO_HREF					= -6;
	private static final int CUSTOM_FLD_ERR_ALREADY_THERE			= 1;
	private static final int CUSTOM_FLD_OK_NO_HANDLE				= 2;
	private static final int CUSTOM_FLD_OK_ALREADY_THERE			= 3;
	private static final int CUSTOM_FIELD_SET_FONT_COLOR			= 256;
	private static final int CUSTOM_FIELD_SET_FONT_FORCE_BLUE		= 512;
	private static final int FLAG_NEED_HEBREW_SUPPORT				= 1;
	private static final int FLAG_NEED_ENGLISH_SUPPORT				= 2;
	private static final int FLAG_NEED_HEBREW_VOWELS				= 4;
	private static final int FLAG_TREE_VIEW_HEBREW_SUPPORT			= 8;
	
	private static final int FLAG_BOOKS_SIE_EXE__ALLOW_LI_FAKE_BEFORE_LI				= 16;
	private static final int FLAG_BOOKS_SIE_EXE__NEED_PALM_HREF							= 32;
	private static final int FLAG_ALLOW_COPY_TEXT							= 64;
	private static final int FLAG_NEED_PRINT_SUPPORT						= 128;
	private static final int FLAG_SIE_BOOK									= 65536;
	private static final int FLAG_HOLIDAY_GUIDE								= 131072;
	static final int FLAG_SPLIT_SCREEN								= 262144;
	static final int FLAG_BOOK_TYPE_MASK							= 0xff000000;
	/**
	 * Book types are small integers shifted into the top byte selected by FLAG_BOOK_TYPE_MASK; the
	 * Tanya variants add to the 4<<24 base, giving 5<<24 and 6<<24, both inside
	 * FLAG_BOOK_TANYA_MASK.
	 */
	static final int FLAG_BOOK_HAYOM									= (1<<24);
	static final int FLAG_BOOK_RAMBAM_1								= (2<<24);
	static final int FLAG_BOOK_RAMBAM_3								= (3<<24);
	private static final int FLAG_BOOK_TANYA_MASK							= (7<<24);
	static final int FLAG_BOOK_TANYA								= (4<<24);
	static final int FLAG_BOOK_TANYA_REGULAR							= (FLAG_BOOK_TANYA + (1<<24));
	static final int FLAG_BOOK_TANYA_LEAP							= (FLAG_BOOK_TANYA + (2<<24));
	private static final int FLAG_BOOK_TANYA_RESERVED						= (FLAG_BOOK_TANYA_MASK);
	static final int FLAG_BOOK_TEHILLIM							= (8<<24);
	static final int FLAG_BOOK_MOREH_SHIUR							= (9<<24);
	static final int FLAG_BOOK_SEFER_HAMITZVOS						= (10<<24);
	static final int FLAG_BOOK_DAILY_CHUMASH						= (11<<24);
	static final int FLAG_BOOK_WEEKLY_CHUMASH						= (12<<24);
	
	private static final int TREEVIEW_DEFAULT_NUMBER_OF_LINES = 128;    

	/**
	 * Slots in tv1Lines; setTextStr keeps at least one slot past the last wrapped line for the
	 * sentinel.
	 */
	private int linesAllocated;
	
	/**
	 * One entry per wrapped display line; all lines cut from one record share its id.
	 */
	tv1LineType tv1Lines[];
	private char buffer[];
	/**
	 * lineNumberOfBottom is the topOfScreenLine value that puts the last line at the screen
	 * bottom; linesCount is the number of visible lines, kept in step by makeVisible and
	 * expandContractTree; numberOfLineSt is the total of wrapped lines and the sentinel's index.
	 */
	public int lineNumberOfBottom;
	public int linesCount;
	public int numberOfLineSt;

	private static final int TV1ICONS_WIDTH =	9;
	private static final int TV1ICONS_HEIGHT = 9;
	private static final int TV1ICON_INDENT_WIDTH = 4;

	/**
	 * Id bits: 0x8000 marks an expandable tree entry; the low 14 bits are the id passed to
	 * Reader.selectRes and matched by makeIDVisible.
	 */
	private static final int TREE_VIEW1_ID_TREE =	0x8000;
	private static final int TREE_VIEW1_ID_NODE =	0x4000;
	private static final int TREE_VIEW1_ID_GUIDE_TREE =	0x2000;

	private static final int TREE_VIEW1_ID_PRIVATE_MASK = 0xc000;
	private static final int TREE_VIEW1_ID_MASK		  = 0x3FFF;


	/**
	 * linesVisible counts lines drawn by the last paint; topOfScreenLine counts visible lines
	 * scrolled above the screen, 0 showing the first; lastVisibleLine is the array index where the
	 * last paint stopped, minus one.
	 */
	public int linesVisible;
	public int	topOfScreenLine;
	public int	lastVisibleLine;
	
	
	
	/**
	 * Full-screen mode is set before reading the size, so tvWidth and tvHeight cover the whole
	 * display.
	 */
	public TreeView( String str,Reader mainScreen, Display display) {
		this.display = display;
	    this.mainScreen = mainScreen;
	    setFullScreenMode(true);
		tvX = 0;
		tvY =
			0;
		tvWidth = getWidth();
		tvHeight = getHeight() - tvY;

		addCommand(CMD_SELECT);
		addCommand(CMD_BACK);
		setCommandListener(this);
	}

	public void commandAction(Command c, Displayable s) {
		if (c == CMD_BACK) {
			display.setCurrent(mainScreen);
	    }
		else if (c == CMD_SELECT){
	    	select();
	    }
	}

	 /**
	  * Called from keyReleased and keyRepeated, so a key acts when let go and again for each
	  * repeat while held. Numeric keys are matched on the raw key code before getGameAction is
	  * consulted.
	  */
	 private void keyAction(int keyCode) 
	    { 
			int direction = 0;
							
					switch (keyCode) {
				    case KEY_STAR:
				    	display.setCurrent(mainScreen);
				    	return;
				    case KEY_NUM1:
				    case KEY_NUM3:
				    	topOfScreenLine = 0;
				    	lineActive = 0;
				    	lineActive = tvScroll(0);
				    	repaint();
				        return;
				    case KEY_NUM7:
				    case KEY_NUM9:
				    	// Jump to the end: show the last page, then put the cursor on the start of
				    	// the last entry, or on the nearest visible line above when the last line
				    	// is hidden.
				    	topOfScreenLine = lineNumberOfBottom;
				    	lineActive = numberOfLineSt - 1;
				    	lineActive = tvScroll(0);
				    	makeActiveVisible();
				    	repaint();
				    	return;
						default:
						switch (getGameAction(keyCode)) {
							case UP:
								direction = -1;
								break;
							case DOWN:
								direction = 1;
								break;
							case FIRE:
								select();
								return;
							default:
								return;
						}
					}
					// tvScroll returns -1 or numberOfLineSt when it runs off an end; the top is
					// clamped to 0, the bottom to the last entry re-aligned by tvScroll(0).
					int lineActiveNew = tvScroll(direction);
					if(lineActiveNew < 0){
						lineActiveNew = 0;
					}
					else if(lineActiveNew >= numberOfLineSt){
					                lineActive = numberOfLineSt -1;
					                lineActiveNew = tvScroll(0);
					}
					lineActive = lineActiveNew;
					makeActiveVisible();
					repaint();
	  }	
    
    protected void keyRepeated(int keyCode)
    {
    	keyAction(keyCode);
    }
    
    protected void keyReleased(int keyCode)
    {
    	keyAction(keyCode);
    }
 
/**
 * Tree entries toggle their children in place; any other entry sends its low 14 id bits to the
 * Reader and switches back to it.
 */
public void select(){
	int lineTreeView1ID = tv1Lines[lineActive].id;
	if ((lineTreeView1ID & TREE_VIEW1_ID_TREE) ==	TREE_VIEW1_ID_TREE)
	{
		expandContractTree(lineActive);
		repaint();
	}
	else
	{
		mainScreen.selectRes(
				(lineTreeView1ID & TREE_VIEW1_ID_MASK)
				);
		display.setCurrent(mainScreen);
	}
	
}

	/**
	 * lineVisibleID is 1-based while topOfScreenLine counts lines above the screen, so the first
	 * shown line has ID topOfScreenLine + 1; if no line carries that number lineActive is left as
	 * it was.
	 */
	public void makeTopOfScreenLineActive()
	{
		int i;
		int topOfScreenLineAbsolute = topOfScreenLine + 1;

		for (i = 0; i	< numberOfLineSt;	i++)
		{
			if (tv1Lines[i].lineVisibleID == topOfScreenLineAbsolute)
				break;
		}

		if (i	< numberOfLineSt)
			lineActive = i;
	}

	/**
	 * Scrolls one step so the cursor entry is on screen, using lastVisibleLine from the previous
	 * paint. Cursor above the screen: e.g. topOfScreenLine 10 and active ID 7 gives 6, making the
	 * active line the first one shown.
	 */
	public void makeActiveVisible()
	{
		int chkActiveID;

		chkActiveID = tv1Lines[lineActive].lineVisibleID;
		if (chkActiveID	<= topOfScreenLine)
			topOfScreenLine = chkActiveID - 1;
		else if (lineActive > 0 && lineActive >= lastVisibleLine)
		{
			// Example: the top entry ends at index 5 and the active entry has 2 lines, so line
			// becomes 7 and that line, or the next visible one, becomes the new top.
			int line = 0;
			int topOfScreenLineAbsolute = topOfScreenLine + 1;
			int nNumberOfSubLines = 1;

			// Counts the wrapped lines sharing the active id; a one-line entry gives 1.
			while (tv1Lines[lineActive].id == tv1Lines[lineActive +	nNumberOfSubLines].id)
				nNumberOfSubLines++;

			while (line < numberOfLineSt && tv1Lines[line].lineVisibleID != topOfScreenLineAbsolute)
				line++;

			// Moves to the last wrapped line of the top entry so the added sub-lines start after
			// it.
			while (line	< numberOfLineSt	- 1 && tv1Lines[line].id	== tv1Lines[line + 1].id)
				line++;

			if (line	< numberOfLineSt)
			{
				// scroll down by the number of sub-lines of the active entry
				while (line	< numberOfLineSt && nNumberOfSubLines-- > 0)	
					line++;

				// Hidden lines carry lineVisibleID 0 and cannot become the top.
				while (line	< numberOfLineSt && tv1Lines[line].lineVisibleID == 0)
					line++;

				if (line	< numberOfLineSt)
					topOfScreenLine = tv1Lines[line].lineVisibleID - 1;
			}
		}
	}
	
	/**
	 * Returns a new array index without changing lineActive. A nonzero direction first skips every
	 * line of the current entry, then any hidden lines, so one step moves one visible entry; zero
	 * only re-aligns. The result is -1 or numberOfLineSt when it runs off an end, which callers
	 * clamp.
	 */
	public int tvScroll(int direction){
		int nLinesToMove;

		int prevID =
			tv1Lines[lineActive].id;

		if(direction == 0  ){
			// With prevID 0 the skip loop only passes lines whose id is 0, so the current entry is
			// not left.
			prevID = 0x00;

			// a hidden active line moves to the nearest visible one
			if((tv1Lines[lineActive].flag & TREE_VIEW1_LINES_IS_VISIBLE) == 0){
				if(lineActive <= 0){
					nLinesToMove = 1 ;  
				}else {
					nLinesToMove = -1 ;    
				}
			}else {
				// Already visible: nLinesToMove stays 0, increment becomes -1, and only the final
				// loop runs, moving back to the first line of the current entry.
				nLinesToMove = 0 ;  
			}
		}else{
			nLinesToMove= direction  ;
		}

		int increment = nLinesToMove > 0 ? +1 : -1;

		int lineActiveNew = lineActive;

		while (lineActiveNew >= 0 && lineActiveNew < numberOfLineSt && tv1Lines[lineActiveNew].id == prevID)
		{
			lineActiveNew += increment;
		}

		while (nLinesToMove != 0 && lineActiveNew >= 0 && lineActiveNew < numberOfLineSt)
		{
			// One pass per requested step; the inner loop then steps past lines without the
			// visible bit.
			nLinesToMove -= increment;

			while (lineActiveNew >= 0 && lineActiveNew < numberOfLineSt && (tv1Lines[lineActiveNew].flag & TREE_VIEW1_LINES_IS_VISIBLE) == 0)
				lineActiveNew += increment;
		}

		// when moving up, land on the first line of the entry
		if (increment < 0)
		{
			while (lineActiveNew >	0 && tv1Lines[lineActiveNew].id == tv1Lines[lineActiveNew - 1].id)
				lineActiveNew--;
		}

		return lineActiveNew;
	}
	
    
    /**
     * White background and black default color, then drawField does the drawing.
     */
    protected void paint(Graphics g) {
    	g.setColor(0xFFFFFF);
		g.fillRect(0, 0, tvWidth, tvHeight);
		g.setColor(0x000000);
		drawField(g);
	}
    
    /**
     * Does nothing before setTextStr. Opens the entry with this id, falls back to the first
     * visible line when the id is 0 or not found, renumbers the lines makeIDVisible may have
     * shown, scrolls, and records the index in lineActiveFld for the second highlight.
     */
    public void setActive(int id) 
	{
		if (tv1Lines == null)
			return;

		lineActive = makeIDVisible(id, true);

		if (lineActive < 0)
			{
				lineActive = 0;
				lineActive = tvScroll(0);
			}

		markVisibleID();
		makeActiveVisible();
		lineActiveFld =
			lineActive;
	}
    
 /**
  * Chooses the font for a line flag; bit 4 picks the large bold variant. With g null only font is
  * set, which setTextStr uses for measuring. In left-to-right mode with g present, large text is
  * blue and other text black, and setting both SET_FONT bits forces blue; Hebrew mode leaves the
  * Graphics font and color alone.
  */
 private void setFont(Graphics g, int	flag)
	{
	 if (mainScreen == null)
			return;
	 if ((MyResources.book_info_flag & FLAG_TREE_VIEW_HEBREW_SUPPORT) == FLAG_TREE_VIEW_HEBREW_SUPPORT)
		{
		 	if ((flag & CUSTOM_FIELD_LINES_FONT_LARGE) != 0)
				font = mainScreen.fontHebLargeBold;
			else
				font = mainScreen.fontHebNormal;
		}
		else
		{
			int color = 0x000000;
			if ((flag & CUSTOM_FIELD_LINES_FONT_LARGE) != 0)
				{
				font = mainScreen.fontEngLargeBold;
				color = 0x0000ff;
					}
			else
				{
				font = mainScreen.fontEngNormal;
				}

			if (g != null)
				{
				if ((flag & (CUSTOM_FIELD_SET_FONT_COLOR | CUSTOM_FIELD_SET_FONT_FORCE_BLUE)) == (CUSTOM_FIELD_SET_FONT_COLOR | CUSTOM_FIELD_SET_FONT_FORCE_BLUE))
					color = 0x0000ff;
							if (font!= null && font.font != null)
								g.setFont(font.font);
				g.setColor(color);
					}
		}
		return;
	}
    
	/**
	 * Grows tv1Lines by TREEVIEW_DEFAULT_NUMBER_OF_LINES slots, keeps the existing entry objects
	 * at the same indices and fills only the new slots with fresh entries, so lines already
	 * written survive; returns 0 on success.
	 */
	private int reallocateLines(int currentNumberOfLines)
	{
		tv1LineType tv1LinesOld[] =	tv1Lines;
		int	i = 0;

		tv1Lines = new tv1LineType[linesAllocated + TREEVIEW_DEFAULT_NUMBER_OF_LINES];
		if (tv1Lines == null)
		{
			tv1Lines = tv1LinesOld;
			if (tv1LinesOld != null)
				tv1LinesOld[currentNumberOfLines].flag = 0;
			return CUSTOM_FLD_ERR_NO_MEMORY;
		}

		if (tv1LinesOld != null)
		{
			for (; i < linesAllocated; i++)
				tv1Lines[i] = tv1LinesOld[i];	
		}

		linesAllocated += TREEVIEW_DEFAULT_NUMBER_OF_LINES;

		for (; i < linesAllocated; i++)
			tv1Lines[i] = new tv1LineType();
		return 0;
	}
	
	/**
	 * Builds tv1Lines from a record buffer laid out as the tv1Str_ offsets describe; each line
	 * starts shown or hidden according to bit 128 of its record's flag byte. Returns
	 * CUSTOM_FLD_OK_NO_HANDLE for a null buffer, an error code if growing fails, otherwise 0.
	 */
	public int setTextStr(char fieldText[])
	{
		buffer = fieldText;

		int result;
		int line = 0;
		int strLen;
		int strStart = 0;
		int strLenOrig = 0;
		int	strLenAvail;
		int lineFlag = 1;
		int indent, len2,
		lineHeight;
		int newLines = 0;

		linesCount = 0;
		lineNumberOfBottom = 0;
		if (buffer == null)
			return CUSTOM_FLD_OK_NO_HANDLE;

		int c = 0;
		int index = 0;

		if (buffer[index + tv1Str_flag] == 0 || buffer[index + tv1Str_str] ==	0)
			result =	CUSTOM_FLD_ERR_INVALID_MEMORY;

		if ((tv1Lines == null || linesAllocated == 0) &&
				reallocateLines(0) != 0)
			return CUSTOM_FLD_ERR_NO_MEMORY;

		setFont(null, lineFlag);
		// Line height is the font height plus twice its ratio, recomputed below only when the font
		// bits change.
		lineHeight = font.height + 2 * font.ratio;

		while (buffer[index + tv1Str_flag] != 0)
		{
			strLen = index + tv1Str_str;
			c = 0;

			// Indent is stored in units of 13 pixels, e.g. a byte of 2 gives 26; an indent
			// reaching the full width is dropped to 0.
			indent = (buffer[index + tv1Str_indent] & 0xff) * 13;

			// c becomes the string length and then tracks the characters still to be placed as
			// lines are cut off.
			while(buffer[strLen + c] != 0)
				c++;

			if ((buffer[index + tv1Str_flag] & CUSTOM_FIELD_LINES_FONT_MASK) != (lineFlag & CUSTOM_FIELD_LINES_FONT_MASK))
			{
				setFont(null, buffer[index + tv1Str_flag] & 0xff);

				lineHeight = font.height + 2 * font.ratio;
			}

			lineFlag = (buffer[index + tv1Str_flag] & 0xff);

			if (indent >=
					tvWidth)
				indent = 0;

			char str[] = buffer;

			// Hebrew strings are wrapped on a reversed copy
			if ((MyResources.book_info_flag & FLAG_TREE_VIEW_HEBREW_SUPPORT) 
					== FLAG_TREE_VIEW_HEBREW_SUPPORT)
			{
				// Reversed copy: with c = 5, buffer chars at strStart..strStart+4 land in
				// str2[4]..str2[0] with a zero at str2[5]; strStart and strLenOrig keep the way
				// back to the original.
				int strOffset = strLen;
				strLenOrig = c;
				strStart = strLen;
				char str2[] = new char[c+1];
				if (str2 == null)
					return CUSTOM_FLD_ERR_NO_MEMORY;

				int strLen2 = c;
				str2[strLen2] = 0;
				strLen2--;

				while(buffer[strOffset] != 0)	{
					str2[strLen2] = buffer[strOffset];
					strOffset++;
					strLen2--;
				}

				str = str2;
				strLen = 0;
			}

			while (str[strLen]	!= 0)
			{
				// Leading spaces of each wrapped line are skipped and removed from c.
				while (str[strLen] == ' ')
				{
					strLen++;
					c--;
				}

				if (str[strLen]	== 0)
					break;

				// Grows before writing; newLines is the slot about to be filled.
				if (newLines >= linesAllocated)
				{
					int viewResult = reallocateLines(newLines);
					if (viewResult != 0)
						return viewResult;

					line	=	newLines;
				}

				// hebGetAdvance sets advanceLen to how many chars from strLen fit in the remaining
				// width and advanceWidth to their pixel width.
				font.hebGetAdvance(str, strLen, c, tvWidth-indent);
				strLenAvail = font.advanceWidth;
				len2 = font.advanceLen;

				// break the line at the last space that fits
				if (str[strLen +	len2] != 0 && str[strLen	+	len2] != ' ')
				{
					tv1Lines[line].len = len2;
					len2--;

					while (len2	> 0 && str[strLen + len2] != ' ')
						len2--;

					// No space found: the fitted length saved just above is used, cutting the
					// word.
					if (len2	<= 0)
						len2 =	tv1Lines[line].len;
					else
					{
						if (str[strLen	+	len2] != 0 && str[strLen + len2] != ' ')
							len2++;

						// Re-measures the shortened piece so pixelWidth matches it.
						font.hebGetAdvance(str, strLen, len2, strLenAvail);
						strLenAvail = font.advanceWidth;
						len2 = font.advanceLen;
					}
				}

				// offsets always refer to the original buffer
				if ((MyResources.book_info_flag & FLAG_TREE_VIEW_HEBREW_SUPPORT) 
						== FLAG_TREE_VIEW_HEBREW_SUPPORT){
					// Example: a 10-char string at strStart 100, first piece at strLen 0 with len2
					// 4, gives offset 106, the last four original chars.
					tv1Lines[line].offset =
						strStart + (strLenOrig - len2) - strLen;
				}
				else{
					tv1Lines[line].offset = strLen;
				}

				tv1Lines[line].len = len2;
				tv1Lines[line].pixelWidth = strLenAvail;
				tv1Lines[line].pixelHeight = lineHeight;
				// High byte times 256 plus low byte, e.g. 0x80 and 0x05 give 0x8005, a tree entry
				// with id 5.
				tv1Lines[line].id = (buffer[index + tv1Str_idHi] & 0xff)*256 + 
						(buffer[index + tv1Str_idLo] & 0xff);

				// Right-to-left lines are right-aligned inside the indent from the right edge;
				// others start at the indent from the left.
				if ((MyResources.book_info_flag & FLAG_TREE_VIEW_HEBREW_SUPPORT) == FLAG_TREE_VIEW_HEBREW_SUPPORT)
					tv1Lines[line].left = tvX + (tvWidth - indent) - strLenAvail;  
				else
					tv1Lines[line].left = tvX + indent;

				tv1Lines[line].flag = lineFlag;

				// Bit 128 is also the visibility bit, so this counts visible lines.
				if ((lineFlag	& CUSTOM_FIELD_LINES_END_OF_PARAGRAPH) == CUSTOM_FIELD_LINES_END_OF_PARAGRAPH)
					linesCount++;

				strLen	+= len2;
				c -= len2;
				line++;
				newLines++;
			}

			// In Hebrew mode strLen pointed into str2, so it is reset to the original string end
			// before stepping past the zero to the next record.
			if ((MyResources.book_info_flag & FLAG_TREE_VIEW_HEBREW_SUPPORT) 
					== FLAG_TREE_VIEW_HEBREW_SUPPORT)
				strLen = index + tv1Str_str + strLenOrig;
			strLen++;
			index = strLen;
		}

		// room for the terminating line
		if (newLines >= linesAllocated)
		{
			int viewResult = reallocateLines(newLines);
			if (viewResult != 0)
				return viewResult;
		}

		// Sentinel: flag 0 ends the loops in markVisibleID, makeIDVisible, expandContractTree and
		// drawField.
		tv1Lines[newLines].flag = 0;
		numberOfLineSt = newLines;
		markVisibleID();
		getBottomLine();  

		return 0;
	}
	
	/**
	 * Walks back from the last line, taking visible line heights from the screen height until the
	 * next line does not fit; nLines ends as the number of visible lines that fit. Example: height
	 * 100, 20-pixel lines and 12 visible lines give 5 fitting and a bottom of 7. Returns -1 when
	 * nothing is laid out or visible.
	 */
	private int getBottomLine()
	{
		if (tv1Lines == null ||
				linesCount == 0 ||
				numberOfLineSt == 0 )
			return -1;

		int dy = this.tvHeight;
		int nLines = 0;

		for (int	i	= numberOfLineSt - 1; i	>= 0; i--)
		{
			if (dy < tv1Lines[i].pixelHeight)
				break;

			if ((tv1Lines[i].flag	& TREE_VIEW1_LINES_IS_VISIBLE) == 0)
				nLines--;
			else
				dy -= tv1Lines[i].pixelHeight;

			nLines++;
		}

		if (dy < 0)
			nLines--;

		lineNumberOfBottom = linesCount - nLines;

		return lineNumberOfBottom;
	}
	
	/**
	 * Glyph 6 for an expanded tree entry, 5 for a collapsed one, 7 for any other, from
	 * fontHebNormal. The icon sits TV1ICON_INDENT_WIDTH pixels outside the text's leading edge, on
	 * the right in Hebrew mode, and is centred vertically when the line is taller than the icon.
	 */
	private void drawBullet(Graphics g, int line, int rectY){
		int idx =0;
		// icon glyphs of the font
		if ((tv1Lines[line].id & TREE_VIEW1_ID_TREE) == TREE_VIEW1_ID_TREE)
			{
				if ((tv1Lines[line].flag & TREE_VIEW1_FLAG_TREE_IS_VISIBLE) == TREE_VIEW1_FLAG_TREE_IS_VISIBLE)
						idx = 6;
				else 
					idx = 5;
			}
		else
			idx = 7;
		
		int x;

   if ((MyResources.book_info_flag & FLAG_TREE_VIEW_HEBREW_SUPPORT) == FLAG_TREE_VIEW_HEBREW_SUPPORT)
	   x = tv1Lines[line].left + tv1Lines[line].pixelWidth + TV1ICON_INDENT_WIDTH ;
		else					  x = tv1Lines[line].left - TV1ICONS_WIDTH - TV1ICON_INDENT_WIDTH;
		
		int distance = (tv1Lines[line].pixelHeight - TV1ICONS_HEIGHT)/2;
		
		if(distance > 0) rectY = rectY + distance;
		
		mainScreen.fontHebNormal.drawChar(g, x, rectY,  (char)idx);
}
	private void markVisibleID(){
		int iLineVisible = 0;

		for (int i = 0; tv1Lines[i].flag != 0; i++){

			if ((tv1Lines[i].flag & TREE_VIEW1_LINES_IS_VISIBLE) == TREE_VIEW1_LINES_IS_VISIBLE)
			{
				iLineVisible++;
				tv1Lines[i] .lineVisibleID = iLineVisible;
			}
			else{
				tv1Lines[i] .lineVisibleID = 0;
			}
		}
	}
	
/**
 * From index, walks by step (1 forward, -1 back) over lines sharing that index's id, stopping at
 * the sentinel or below 0, shows each hidden one and increments linesCount. A tree line it reveals
 * has its expanded bit cleared, so it is drawn as collapsed.
 */
private void makeVisible(int	index, int step){
	int id = tv1Lines[index].id;
	while (index >= 0 && tv1Lines[index].flag != 0 && id == tv1Lines[index].id)
	{
		if ((tv1Lines[index].flag & TREE_VIEW1_LINES_IS_VISIBLE)
				!= TREE_VIEW1_LINES_IS_VISIBLE)
		{
			tv1Lines[index].flag |= TREE_VIEW1_LINES_IS_VISIBLE;
			linesCount++;

			if ((tv1Lines[index].id & TREE_VIEW1_ID_TREE) == TREE_VIEW1_ID_TREE)
				tv1Lines[index].flag &= ~TREE_VIEW1_FLAG_TREE_IS_VISIBLE;
		}

		index += step;
	}

}
/**
 * Distance of the text from the leading edge, which is its indent in either direction. Hebrew
 * example: tvX 0, width 176, indent 26, text 50 wide gives left 100 and 176 - 150 = 26.
 */
private int LOGICAL_LEFT(int line)
{
		if ((MyResources.book_info_flag & FLAG_TREE_VIEW_HEBREW_SUPPORT)
				== FLAG_TREE_VIEW_HEBREW_SUPPORT)
			return	tvX + tvWidth	-	(tv1Lines[line].left + tv1Lines[line].pixelWidth);

		return	tv1Lines[line].left;
}
	
/**
 * Finds the first non-tree line whose masked id matches; an already visible match is returned at
 * once. Otherwise it shows that entry and the entry after it, then walks upward opening the
 * nearest earlier line at each smaller indent, so the parent levels appear. Returns the index, or
 * -1 for no match or id 0; callers renumber with markVisibleID.
 */
public int makeIDVisible(int id, boolean bMakeTopOfScreen)
{
	int i;

	if (buffer == null || tv1Lines == null ||
			id ==
			0)
		return -1;

	for (i = 0; tv1Lines[i].flag != 0; i++)
	{
		if ((tv1Lines[i].id & TREE_VIEW1_ID_MASK) == id &&
				(tv1Lines[i].id & TREE_VIEW1_ID_TREE) != TREE_VIEW1_ID_TREE)
		{
			if ((tv1Lines[i].flag & TREE_VIEW1_LINES_IS_VISIBLE) == TREE_VIEW1_LINES_IS_VISIBLE)
			{
				if (bMakeTopOfScreen)
					topOfScreenLine = i;
				return	i;
			}

			makeVisible(i, 1);

			int nNumberOfLines = 1;

			// Skips the entry's own wrapped lines to reach the following entry.
			while (tv1Lines[i].id == tv1Lines[i+nNumberOfLines].id)
				nNumberOfLines++;

			makeVisible(i + nNumberOfLines, 1);

			// open every parent level above the entry
			int level = LOGICAL_LEFT(i);

			int j;

			for (j = i; j	>= 0; j--)
			{
				if (LOGICAL_LEFT(j) < level){
					level = LOGICAL_LEFT(j);
					makeVisible(j, -1);
				}
			}
			return i;
		}
	}
	if (tv1Lines[i].flag == 0)
		i = -1;
	return i;

}

	
/**
 * Toggles the expanded bit of the tree entry at line and walks the following lines while they are
 * indented at least as deep as the first one after it. Collapsing hides all of them; expanding
 * shows only hidden lines at exactly that indent, so deeper levels stay hidden. Example: tree at
 * indent 13, children at 26, grandchildren at 39: the walk stops at the next line at 13. Returns
 * the negated masked id.
 */
private int expandContractTree(int line){

	int origID = tv1Lines[line].id & TREE_VIEW1_ID_MASK;

	int nextLine = line	+ 1;
	int iPrevIndent;

	boolean bOpen =	(tv1Lines[line].flag & TREE_VIEW1_FLAG_TREE_IS_VISIBLE) == TREE_VIEW1_FLAG_TREE_IS_VISIBLE;

	iPrevIndent	= LOGICAL_LEFT(nextLine);

	int nAbsLines	= this.linesCount;

	tv1Lines[line].flag ^= TREE_VIEW1_FLAG_TREE_IS_VISIBLE;

	while (tv1Lines[nextLine].flag != 0 && iPrevIndent <= LOGICAL_LEFT(nextLine)
			)
	{
		// a further line of the same entry stays shown: children follow at the next line's indent
		if (tv1Lines[nextLine].id == tv1Lines[line].id &&
				iPrevIndent == LOGICAL_LEFT(nextLine)
				)
		{
			iPrevIndent = LOGICAL_LEFT(nextLine + 1);
		}
		else if (bOpen)
		{
			// collapse: hide the whole subtree
			if ((tv1Lines[nextLine].flag & TREE_VIEW1_LINES_IS_VISIBLE) == TREE_VIEW1_LINES_IS_VISIBLE)
			{
				this.linesCount--;
				tv1Lines[nextLine].flag &= ~TREE_VIEW1_LINES_IS_VISIBLE;
			}
		}
		else if (iPrevIndent == LOGICAL_LEFT(nextLine) &&
				(tv1Lines[nextLine].flag & TREE_VIEW1_LINES_IS_VISIBLE) == 0)
		{
			// expand: show only the direct children
			tv1Lines[nextLine].flag |=
					TREE_VIEW1_LINES_IS_VISIBLE;
			this.linesCount++;
		}

		nextLine++;

	}

	if (nAbsLines != this.linesCount)
		getBottomLine();

	markVisibleID();

	return -origID;
}

	
/**
 * Skips array lines until topOfScreenLine visible ones are passed, then draws visible lines
 * top-down while the next one still fits in the remaining height; hidden lines take no space. A
 * topOfScreenLine past linesCount is first pulled back to lineNumberOfBottom. Returns
 * CUSTOM_FLD_ERR_NO_HANDLE before setTextStr.
 */
private int drawField(Graphics g)
{
    int	lastEntryID;
    int	linesAbove, yTop,	dy;
    int i;
    int	flag;

	if (buffer == null || tv1Lines == null)
        return	CUSTOM_FLD_ERR_NO_HANDLE;

    linesVisible = 0;

    dy =  tvHeight;

	if (
			topOfScreenLine > linesCount)
		topOfScreenLine = lineNumberOfBottom;

	i	= 0;
	linesAbove	= 0;

		while(tv1Lines[i].flag != 0 && linesAbove < topOfScreenLine)
	{
		if ((tv1Lines[i].flag & TREE_VIEW1_LINES_IS_VISIBLE) == TREE_VIEW1_LINES_IS_VISIBLE)
				linesAbove++;
		i++;
	}

	lastEntryID	= 0;

	if (linesAbove > topOfScreenLine){
		yTop = tvY + tv1Lines[i - 1].pixelHeight;
		dy -= tv1Lines[i - 1].pixelHeight;
	}
	else yTop =
			tvY;

	flag	= tv1Lines[i].flag;
	// The font is switched again only when the font bits under mask 31 differ between lines.
	setFont(g, flag |	CUSTOM_FIELD_SET_FONT_COLOR);


	while	(tv1Lines[i].flag != 0 && dy >= tv1Lines[i].pixelHeight)
	{
		if ((tv1Lines[i].flag & TREE_VIEW1_LINES_IS_VISIBLE) != 0)
		{

	if ((tv1Lines[i].flag & CUSTOM_FIELD_LINES_FONT_MASK) !=
							(flag & CUSTOM_FIELD_LINES_FONT_MASK))
				setFont(g, tv1Lines[i].flag |	CUSTOM_FIELD_SET_FONT_COLOR);

			flag = tv1Lines[i].flag;

			// the icon is drawn once per entry
			if (tv1Lines[i].id !=lastEntryID){
			    drawBullet(g, i, yTop);
			    lastEntryID	=	tv1Lines[i].id;
			}
			// Lines of the cursor entry get a yellow band, lines of the lineActiveFld entry a
			// 0x99cccc band, both 2 pixels wider on each side, with blue text; other text is
			// black.
			if ((lineActive >= 0 &&
				tv1Lines[i].id == tv1Lines[lineActive].id  ||
				(lineActiveFld >= 0 &&
				tv1Lines[i].id == tv1Lines[lineActiveFld].id )
				)
			)
				{
				g.setColor(lineActive >= 0 && tv1Lines[i].id == tv1Lines[lineActive].id ? 0xffff00
						: 0x99cccc);
				g.fillRect(  tv1Lines[i].left -2 , yTop, 
						tv1Lines[i].pixelWidth +4 , tv1Lines[i].pixelHeight);
				g.setColor(0x0000ff);
				}
			else {
				g.setColor(0x000000);
			}
			font.drawTextHeb
			(g, tv1Lines[i].left , yTop, buffer, tv1Lines[i].offset, tv1Lines[i].len);
			
			dy -= tv1Lines[i].pixelHeight;
			yTop += tv1Lines[i].pixelHeight;
			linesVisible++;
		}
		i++;
	}
	// Used by makeActiveVisible: lineActive at or past this index means the cursor is on or below
	// the last drawn line.
	lastVisibleLine	= i-1;
	return 0;
			
	}
}
