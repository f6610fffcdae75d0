/*
 * Runs the game's menus from a binary menu file. That file holds screens, cell layouts, entries,
 * selectable rows and text. render paints the current screen when redrawFlag is positive, then
 * turns key bits into cursor moves, choice changes or activations, then starts play if an action
 * queued it. An activation either switches screens through showScreen or runs coded side effects
 * in onItemSelected that drive the main canvas state, dialogs and the friend portraits. All state
 * is static and shared: the constructor must run, then loadResources, before any render.
 * showScreen resets the per-screen selection, scrolling and row layout and queues the soft
 * commands to be rebuilt on the next paint.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Constructing an instance stores the canvas and builds the fonts. loadResources must then run
 * before render or showScreen touch menuData or the buffers.
 */
class MenuScreen {
  private static MainCanvas canvas;
  public static Image titleBackImage;
  public static Image[] titleImages;
  public static Image[] characterImages;
  public static Image scrollImage;
  public static Image pawIcon;
  public static byte[] menuData;
  /**
   * Shared scratch of 150 ints. wrapText stores line lengths here, and for a choice row (types 4
   * and 9) index row holds the chosen text index within the row's group. showScreen zeroes it.
   */
  private static int[] itemValues;
  private static byte[] smallBuffer;
  private static byte[] tinyBuffer;
  private static char[] charBuffer;
  private static byte[] textBuffer;
  private static Font[] fonts;
  private static int[] fontHeights;
  private static int screenId;
  private static int scrollOffset;
  private static int maxScroll;
  private static int backScreen;
  private static int topRow;
  /**
   * selectedIndex indexes the row table of the current screen; topRow is the first row drawn in
   * the focus cell.
   */
  private static int selectedIndex;
  private static int firstItem;
  /**
   * Nonzero makes paintScreen draw the scroll indicator. layoutRows and paintScreen set it; only
   * layoutRows clears it.
   */
  private static int overflow;
  private static int nextScreen;
  private static boolean wrapSelection;
  private static boolean selectorEnabled;
  private static boolean playPending;
  private static boolean keepBackScreen;
  private static int rowCount;
  private static int rowTableOffset;
  private static int focusCell;
  private static int focusCellOffset;
  private static int maxTextWidth;
  /**
   * Y of each row's top relative to the first row, with rowPositions[rowCount] holding the total
   * height, so row r spans rowPositions[r] up to rowPositions[r+1].
   */
  private static short[] rowPositions;
  private static int entryCount;
  private static int entryOffset;
  private static int firstLine;
  private static int lineCount;
  /**
   * Counts pending repaints; paintScreen draws only while it is positive and takes one off each
   * time.
   */
  public static int redrawFlag;
  public static boolean inOpeningDialog = false;
  public static boolean inClosingDialog = false;
  public static int openingLine;
  public static int closingLine;
  /**
   * Friend index checked for each opening dialog line, indexed by openingLine; closingSpeakers
   * works the same way with closingLine.
   */
  public static byte[] openingSpeakers = new byte[] { 0, 1, 1, 0, 1 };
  public static byte[] closingSpeakers = new byte[] { 2, 0, 2 };
  /**
   * Selected friend, 0 to 2, on screen 14; used for the portrait highlight, findHint and the
   * friend call check.
   */
  public static byte cursor;
  private static Command[] commands;
  private static String[] commandLabels;
  public static boolean commandsAdded;
  /**
   * Set by showScreen; the next paint builds fresh soft commands from the new screen's labels and
   * clears it.
   */
  private static boolean commandsPending;
  private static int titleScroll;
  private static int idleCounter;
  /**
   * Per friend, false covers the portrait with a dot grid and makes findHint return -1 while that
   * friend is selected.
   */
  public static boolean[] friendChecked = new boolean[] { true, false, false };
  public static boolean[] friendCanHelp = new boolean[] { false, false, false };

  /**
   * Fonts 0 and 1 are the same small plain font and 2 is bold medium. fontHeights[2] is replaced
   * by a canvas layout value plus 3 rather than the font's height, and paintScreen uses that same
   * layout value to centre the choice arrows.
   */
  public MenuScreen(MainCanvas mainCanvas) {
    canvas = mainCanvas;
    fonts = new Font[3];
    fontHeights = new int[3];
    fonts[0] = (fonts[1] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    fonts[2] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    for (int i = 0; i < 3; i++) fontHeights[i] = fonts[i].getHeight();
    fontHeights[2] = (MainCanvas.layoutValues[317] + 3);
    // commands refers to the array in MainCanvas.softCommands, the same static field startPlay
    // reads as canvas.softCommands, so both work on the same command slots.
    commands = MainCanvas.softCommands;
    commandLabels = new String[2];
    commandsAdded = false;
    commandsPending = false;
    commandsAdded = false;
    System.gc();
    canvas.initMenuState();
  }

  public static void loadResources()
  {
    // Any exception while loading is dropped, leaving the fields after the failing step
    // unassigned; the title screen is still entered below.
    try {
      System.gc();
      menuData = canvas.loadBinary("/menu.bin", 6072);
      titleBackImage = Image.createImage("/title_back.png");
      scrollImage = Image.createImage("/mys.png");
      pawIcon = Image.createImage("/paw_icon.png");
      titleImages = new Image[2];
      characterImages = new Image[3];
      titleImages[0] = Image.createImage("/title.png");
      characterImages[0] = Image.createImage("/gloria.png");
      characterImages[1] = Image.createImage("/melman.png");
      characterImages[2] = Image.createImage("/marty.png");
      // rowPositions needs one slot beyond the last row for the total height that layoutRows
      // stores there.
      rowPositions = new short[150];
      itemValues = new int[150];
      charBuffer = new char[128];
      textBuffer = new byte[128];
      smallBuffer = new byte[32];
      tinyBuffer = new byte[16];
    }
    catch (Exception e) {
    }
    idleCounter = 0;
    titleScroll = 0;
    // Entering screen 0 from screen 0 records 0 as its own back screen and resets all per-screen
    // state.
    showScreen(0, 0); System.gc();
  }

  /**
   * Drops every resource reference so the memory can be reclaimed. loadResources must run again
   * before the next render, since painting reads these fields without null checks.
   */
  public static void releaseResources()
  {
    menuData = null;
    titleBackImage = null;
    scrollImage = null;
    pawIcon = null;
    titleImages[0] = null;
    titleImages[1] = null;
    titleImages = null;
    characterImages[0] = null;
    characterImages[1] = null;
    characterImages[2] = null;
    characterImages = null;
    rowPositions = null;
    itemValues = null;
    charBuffer = null;
    textBuffer = null;
    smallBuffer = null;
    tinyBuffer = null;
    System.gc();
  }

  /**
   * Fills a canvas label buffer as byte 0 = length, bytes 1 onward = text, and every slot after
   * the text set to a space, so a caller can widen the length over the padding. The length is
   * stored in one byte, so it reads back correctly with & 0xFF only up to 255.
   */
  private static void readTextInto(int group, int index, byte[] buffer)
  {
    int offset = getChildOffset(group, index);
    // Stored text records begin with a two-byte little-endian length; bytes 0x05 0x01 give 5 + 256
    // = 261.
    int length = (menuData[(offset + 0)] & 0xFF) + ((menuData[(offset + 1)] & 0xFF) << 8);

    System.arraycopy(menuData, offset + 2, buffer, 1, length);
    buffer[0] = (byte)length;
    // Filling runs from the end down to length + 1; with a 16-byte buffer and length 5, indices 15
    // down to 6 become spaces.
    for (int k = buffer.length - 1; (k > length) && (k >= 0); k--)
      buffer[k] = 32;
  }

  // little-endian 32-bit value from the menu data
  private static int readInt(int offset)
  {
    return ((menuData[(offset + 0)] & 0xFF) << 0) + ((menuData[(offset + 1)] & 0xFF) << 8) + ((menuData[(offset + 2)] & 0xFF) << 16) + ((menuData[(offset + 3)] & 0xFF) << 24);
  }

  // the data starts with a count followed by (key, offset) pairs
  private static int lookupKey(int key)
  {
    int count = readInt(0);
    int offset = 4;

    for (int k = 0; k < count; k++) {
      if (readInt(offset) == key)
        return readInt(offset + 4);
      offset += 8;
    }
    return -1;
  }

  /**
   * Each key table holds a count followed by 4-byte offsets, so entry i sits at table + 4 + 4 * i;
   * an index at or past the count yields -1. Here key 0 holds text records, 1 text groups, 2
   * screen records and 4 layouts.
   */
  private static int getEntryOffset(int index, int key)
  {
    int table = lookupKey(key);
    if (index < readInt(table + 0))
      return readInt(table + (index << 2) + 4);
    return -1;
  }

  /**
   * Second level: text index of the given text group, from the key 1 table.
   */
  private static int getChildOffset(int group, int index)
  {
    // Same count-then-offsets shape as getEntryOffset, one level deeper: first the group's table
    // from key 1, then the text offset within it.
    int groupOffset = getEntryOffset(group, 1);
    if (index < readInt(groupOffset + 0))
      return readInt(groupOffset + (index << 2) + 4);
    return -1;
  }

  /**
   * Number of texts in a group, which handleKeys uses as the number of choices of a choice row.
   */
  private static int getGroupCount(int group)
  {
    return readInt(getEntryOffset(group, 1) + 0);
  }

  // returns the cell offset in the low 16 bits and the entry index in the high bits, or -1
  private static int findWrappedEntry(int screenOffset)
  {
    // Entries of all cells are numbered in one sequence from entryOffset, and the per-cell counts
    // at screen +6 map each entry to its cell. When several kind 1 entries exist the last one
    // wins; cell offset 0x1A4 with entry 2 returns 0x201A4.
    int found = -1; int entry = 0;

    for (int cell = 0; cell < 4; cell++) {
      int entries = menuData[(screenOffset + 6 + cell)] & 0xFF;

      for (int n = 0; n < entries; n++) {
        if ((menuData[(entryOffset + (entry << 2) + 1)] & 0xFF) == 1)
          found = getEntryOffset(menuData[(screenOffset + 2)] & 0xFF, 4) + 8 + (cell * 18) | entry << 16;
        entry++;
      }
    }
    return found;
  }

  /**
   * Screen records hold +0 entry count, +1 row count, +2 layout index, +3 focus cell, +4 back
   * screen, +5 saved selection, +6 onward entry counts per cell, +10 and +14 two soft-key action
   * records, and from +18 the entries and then the rows, 4 bytes each. The selection of the screen
   * being left is saved first, then the new screen's fields are loaded.
   */
  public static void showScreen(int screen, int fromScreen)
  {
    int offset = getEntryOffset(fromScreen, 2);
    menuData[(offset + 5)] = (byte)selectedIndex;

    offset = getEntryOffset(screen, 2);
    // When arriving by code 3, keepBackScreen keeps the target's stored back screen instead of
    // overwriting it with the screen being left, so repeated backs keep unwinding.
    if (!keepBackScreen)
      menuData[(offset + 4)] = (byte)fromScreen;
    backScreen = menuData[(offset + 4)];
    screenId = screen;
    topRow = (selectedIndex = 0);
    firstLine = 0;
    scrollOffset = (maxScroll = firstItem = 0);
    offset = getEntryOffset(screen, 2);
    entryCount = (menuData[(offset + 0)] & 0xFF);
    // Rows follow directly after the entries, so their table starts entryCount * 4 bytes later.
    entryOffset = (offset + 18);
    rowCount = (menuData[(offset + 1)] & 0xFF);
    rowTableOffset = (offset + 18 + entryCount * 4);
    focusCell = (menuData[(offset + 3)] & 0xFF);
    // offset now points at the layout's first 18-byte cell; the layout's flag byte sits 4 bytes
    // before it.
    offset = getEntryOffset(menuData[(offset + 2)] & 0xFF, 4) + 8;
    wrapSelection = true;
    selectorEnabled = true;
    if ((menuData[(offset - 4)] & 0x1) != 0)
      wrapSelection = false;
    if ((menuData[(offset - 4)] & 0x2) != 0)
      selectorEnabled = false;
    focusCellOffset = (offset + focusCell * 18);
    redrawFlag = 1;

    // The enter event below can write screen 14's text and run layoutRows, which fills itemValues,
    // so clearing must come first.
    for (int j = 0; j < 150; j++)
      itemValues[j] = 0;

    // For screens 14, 15 and 16 the enter event rewrites the first entry's text index, which
    // layoutRows then wraps and measures.
    handleAction(screen, 2);
    layoutRows();
    if (commandsAdded)
    {
      canvas.removeCommand(commands[0]);
      canvas.removeCommand(commands[1]);
      commandsAdded = false;
    }
    // The old soft commands are removed now; new ones are built on the next paint from this
    // screen's labels.
    commandsPending = true;
    keepBackScreen = false;

    // selectedIndex is 0 here, so the settings screen's first row shows the canvas setting value.
    if (screen == 5)
      itemValues[selectedIndex] = canvas.settingValue;
  }

  /**
   * Wraps the screen's kind 1 entry into line lengths in itemValues and stores the y of each focus
   * cell row in rowPositions. With a 12-pixel font and row types 0, 4, 0, the positions are 0, 13
   * and 38, and the total is 51, since a type 4 row takes a second line for its value.
   */
  private static void layoutRows()
  {
    overflow = 0;
    lineCount = 0;
    int found = findWrappedEntry(getEntryOffset(screenId, 2));
    firstLine = 0;

    if (found >= 0)
    {
      int entry = found >> 16;
      int cell = found & 0xFFFF;

      // The cell gives the font at +13 and the wrap width at +16; the entry's byte 0 names the
      // text in the key 0 table.
      wrapText(fonts[menuData[(cell + 13)]], getEntryOffset(menuData[(entryOffset + (entry << 2) + 0)] & 0xFF, 0), menuData[(cell + 16)] & 0xFF);

      // A line takes the font height plus one pixel, so a 40-pixel cell with a 12-pixel font shows
      // 40 / 13 = 3 lines.
      int visible = (menuData[(cell + 17)] & 0xFF) / (fontHeights[menuData[(cell + 13)]] + 1);
      if (lineCount > visible)
        overflow = 1;
    }
    int widest = 0; 
    int y = 0; 
    int font = menuData[(focusCellOffset + 13)];

    for (int row = 0; row < rowCount; row++) {
      int width = measureStoredText(null, getEntryOffset(menuData[(rowTableOffset + (row << 2) + 0)] & 0xFF, 0));
      if (width > widest)
        widest = width;
      rowPositions[row] = (short)y;

      if ((menuData[(rowTableOffset + (row << 2) + 1)] & 0xFF) == 4)
        y += fontHeights[font];
      y += fontHeights[font] + 1;
    }

    // Rows taller than the focus cell's height plus one turn on the scroll indicator.
    if (y > (menuData[(focusCellOffset + 17)] & 0xFF) + 1) {
      overflow = 1;
    }
    maxTextWidth = widest;

    // Sentinel that handleKeys reads to find the bottom of the last row.
    rowPositions[rowCount] = (short)y;
  }

  private static void drawText(Graphics g, byte[] text, int offset, int length, int x, int y, int anchor)
  {
    // Stops early at a zero byte. The length must not exceed 128, the size of textBuffer.
    for (int i = 0; i < length; i++) {
      if (text[offset] == 0) {
        length = i;
        break;
      }
      textBuffer[i] = text[offset];
      offset++;
    }

    if (length > 0)
      canvas.drawChars(g, textBuffer, 0, length, x, y, anchor);
  }

  /**
   * Draws the record numbered text in the key 0 table.
   */
  private static void drawEntryText(Graphics g, int text, int x, int y, int anchor)
  {
    drawStoredText(g, getEntryOffset(text, 0), x, y, anchor);
  }

  private static void drawStoredText(Graphics g, int offset, int x, int y, int anchor)
  {
    int length = (menuData[(offset + 0)] & 0xFF) + ((menuData[(offset + 1)] & 0xFF) << 8);
    drawText(g, menuData, offset + 2, length, x, y, anchor);
  }

  private static int measureText(Font font, byte[] text, int offset, int length)
  {
    return canvas.charsWidth(text, offset, length);
  }

  private static int measureStoredText(Font font, int offset)
  {
    int length = (menuData[(offset + 0)] & 0xFF) + ((menuData[(offset + 1)] & 0xFF) << 8);
    return measureText(font, menuData, offset + 2, length);
  }

  /**
   * Draws one-pixel columns shrinking by 2 and stepping sideways by step, making an arrow.
   * Height 7 gives columns 7, 5, 3 and 1.
   */
  public static void drawArrow(Graphics g, int x, int y, int height, int step) {
    for (; height > 0; height -= 2) {
      g.drawRect(x, y, 1, height);
      x += step;
      y++;
    }
  }

  // splits the stored text into lines; line lengths go to itemValues, bit 16 marks a newline
  private static void wrapText(Font font, int offset, int width)
  {
    // Two pixels of the cell width are kept free.
    width -= 2;
    int length = (menuData[(offset + 0)] & 0xFF) + ((menuData[(offset + 1)] & 0xFF) << 8);
    offset += 2;

    int lineStart = 0; 
    int breakAt = -1; int lines = 0; int lineDone = 0;

    for (int i = 0; i < length; i++) {
      byte c = menuData[(offset + i)];

      // At each space, newline or final character, the width of the line so far, excluding this
      // character, is checked. If it fits, this position becomes the latest break point; if not,
      // the line ends at the previous break point.
      if ((i == length - 1) || (c == 32) || (c == 10)) {
        int lineWidth = canvas.charsWidth(textBuffer, 0, i - lineStart);

        if (i == length - 1) {
          if (lineWidth >= width)
            lineDone = 1;
        }
        else if (lineWidth < width)
          breakAt = i;
        else {
          lineDone = 1;
        }
      }
      if (c == 10)
        lineDone = 1;
      // The character is copied after measuring, so textBuffer always holds the current line
      // starting at lineStart.
      textBuffer[(i - lineStart)] = c;
      if (lineDone != 0)
      {
        // With no break point that fits, the line is cut mid-word: i steps back until the first i
        // - lineStart + 1 characters fit.
        if (breakAt == -1) {
          while (canvas.charsWidth(textBuffer, 0, i - lineStart + 1) >= width)
            i--;
          breakAt = i;
        }
        // Line lengths include the character at the break, so the next line starts right after it.
        // The line "Hi" ending in a newline is stored as 3 | 65536 and painted as 2 characters.
        itemValues[lines] = (breakAt - lineStart + 1);
        if (c == 10)
          itemValues[lines] |= 65536;
        lineStart = breakAt + 1;
        // The loop's i++ resumes at the first character of the next line, which is then measured
        // from scratch.
        i = breakAt;
        lines++;

        breakAt = -1;
        lineDone = 0;
      }
    }

    // Any tail after the last break becomes a final line without the newline bit.
    if (length - lineStart > 0) {
      itemValues[lines] = (length - lineStart);
      lines++;
    }
    lineCount = lines;
  }

  /**
   * Cells are 18 bytes: +0 fill colour (negative means none), +4 text colour, +8 selected text
   * colour, +12 anchor, +13 font, +14 x, +15 y, +16 width, +17 height. Each cell is clipped and
   * filled, its entries drawn, and for the focus cell its rows. After that come the scroll
   * indicator and, after a showScreen, new soft commands.
   */
  private static void paintScreen(Graphics g) {
    if (redrawFlag > 0)
    {
      redrawFlag -= 1;

      int screenOffset = getEntryOffset(screenId, 2);

      drawTitle(g, screenId);
      int cellOffset = getEntryOffset(menuData[(screenOffset + 2)] & 0xFF, 4);

      int cellCount = readInt(cellOffset);
      cellOffset += 8;
      // Items in this cell are shifted left by scrollOffset and start at firstItem.
      int scrollCell = menuData[(cellOffset - 2)];
      // entry walks every entry of every cell in order, so it advances by 4 even for entries
      // skipped by scrolling.
      int entry = entryOffset;

      for (int cell = 0; cell < cellCount; cell++) {
        int anchor = menuData[(cellOffset + 12)] & 0xFF;
        int font = menuData[(cellOffset + 13)] & 0xFF;
        int cellX = menuData[(cellOffset + 14)] & 0xFF;
        int cellY = menuData[(cellOffset + 15)] & 0xFF;
        int cellWidth = menuData[(cellOffset + 16)] & 0xFF;
        int cellHeight = menuData[(cellOffset + 17)] & 0xFF;
        g.setClip(cellX, cellY, cellWidth, cellHeight);

        int fill = readInt(cellOffset + 0);
        if (fill >= 0) {
          g.setColor(fill);
          // In either dialog and on screen 14, a cell's fill covers the whole 128 by 127 area
          // rather than only the cell.
          if ((inOpeningDialog) || (inClosingDialog) || (screenId == 14))
          {
            g.setClip(0, 0, 128, 127);
            g.fillRect(0, 0, 128, 127);
          } else {
            g.fillRect(cellX, cellY, cellWidth, cellHeight);
          }
        }
        if (inOpeningDialog) {
          g.setClip(cellX, cellY, cellWidth, cellHeight);
        }
        g.setColor(readInt(cellOffset + 4));
        g.setFont(fonts[font]);
        int x = cellX;
        // Any other anchor is drawn one pixel in from the left edge.
        if (anchor == (Graphics.TOP | Graphics.HCENTER))
          x += (cellWidth >> 1);
        else if (anchor == (Graphics.TOP | Graphics.RIGHT))
          x += cellWidth;
        else
          x++;
        int y = cellY + 1;

        int entries = menuData[(screenOffset + 6 + cell)] & 0xFF;

        if (cell == scrollCell)
        {
          x -= scrollOffset;
        }

        for (int index = 0; index < entries; index++) {
          if (y > cellY + cellHeight) {
            overflow = 1;
          }
          if ((cell != scrollCell) || (index >= firstItem))
          {
            int kind = menuData[(entry + 1)] & 0xFF;
            int image = menuData[(entry + 2)] & 0xFF;
            int text = getEntryOffset(menuData[(entry + 0)] & 0xFF, 0);
            // Entries with code 11 draw the friend portraits instead and return 1, which skips the
            // kind's normal drawing.
            int drawn = drawFriendBoxes(g, screenId, menuData[(entry + 3)] & 0xFF, text, x, y, false);
            if (kind == 1)
            {
              if (drawn == 0)
              {
                // Adding the byte lengths of lines above firstLine keeps text two bytes before the
                // first shown character, matching the + 2 used when drawing.
                for (int line = 0; line < firstLine; line++) {
                  text += (itemValues[line] & 0xFFFF);
                }
                int visible = cellHeight / (fontHeights[font] + 1);

                for (int line = firstLine; (line < lineCount) && 
                  (visible != 0); line++, visible--) {
                  int length = itemValues[line];
                  // A line ending in a newline drops that last character before drawing.
                  if ((length & 65536) != 0) {
                    length = (length & 0xFFFF) - 1;
                  }
                  drawText(g, menuData, text + 2, length, x, y, anchor);

                  text += (itemValues[line] & 0xFFFF);
                  y += fontHeights[font] + 1;
                }
              }
            }
            else if (kind == 2)
            {
              if (drawn == 0)
                g.drawImage(titleImages[image], x, y, anchor);
            }
            else {
              if (drawn == 0) {
                g.setColor(readInt(cellOffset + 4));
                drawStoredText(g, text, x, y, anchor);
              }
              // Any other kind draws one stored text line and moves down one line.
              y += fontHeights[font] + 1;
            }
            g.setClip(cellX, cellY, cellWidth, cellHeight);
          }
          entry += 4;
        }

        if (cell == focusCell) {
          if (selectorEnabled) {
            // Rows are indented 16 pixels to leave room for the paw icon drawn at x - 16 on the
            // selected row.
            x += 16;
          }
          int rowOffset = rowTableOffset + (topRow << 2);

          for (int row = topRow; row < rowCount; rowOffset += 4)
          {
            int type = menuData[(rowOffset + 1)] & 0xFF;
            int text = menuData[(rowOffset + 0)] & 0xFF;
            int group = menuData[(rowOffset + 2)] & 0xFF;
            int drawn = drawFriendBoxes(g, screenId, menuData[(rowOffset + 3)] & 0xFF, text, x, y, row == selectedIndex);
            int color;
            // color is the cell offset of the text colour: +8 for the selected row while the
            // selector is on, +4 otherwise.
            if ((drawn == 0) && (row == selectedIndex) && (selectorEnabled)) {
              g.setColor(14483456);
              color = 8;
              g.drawImage(pawIcon, x - 16, y, Graphics.TOP | Graphics.LEFT);
            }
            else {
              color = 4;
            }
            // Types 9 and 10 draw no label, so a type 9 row shows only its value.
            if ((drawn == 0) && (type != 9) && (type != 10))
            {
              g.setColor(readInt(cellOffset + color));
              drawEntryText(g, text, x + 1, y + 1, anchor);
            }
            if ((drawn == 0) && ((type == 4) || (type == 9))) {
              if (type == 4)
                y += fontHeights[font];
              g.setColor(readInt(cellOffset + color));
              // The value is the row's current choice, itemValues[row], within the text group
              // named at row byte +2.
              int value = getChildOffset(group, itemValues[row]);
              // Adding the width of "x" leaves room between the text and the arrows. A 30-pixel
              // value with a 6-pixel "x" gives 36; left-anchored, valueX is x + 22 and the arrows
              // start at valueX - 19 and valueX + 19.
              int valueWidth = measureStoredText(fonts[font], value) + fonts[font].stringWidth("x");
              int valueX;
              if (anchor == (Graphics.TOP | Graphics.HCENTER))
                valueX = x;
              else {
                valueX = x + 4 + valueWidth / 2;
              }
              drawStoredText(g, value, valueX, y + 1, Graphics.TOP | Graphics.HCENTER);
              g.setClip(cellX, cellY, cellWidth, cellHeight);
              int leftArrowX = valueX - valueWidth / 2 - 1;
              // The left arrow steps -1 so it points left and the right one steps +1. Both are
              // centred vertically with the same layout value used for fontHeights[2].
              drawArrow(g, leftArrowX, y + (canvas.layoutValues[317] - 7) / 2, 7, -1);
              int rightArrowX = valueX + valueWidth / 2 + 1;
              drawArrow(g, rightArrowX, y + (canvas.layoutValues[317] - 7) / 2, 7, 1);
            }

            g.setClip(cellX, cellY, cellWidth, cellHeight);
            y += fontHeights[font] + 1;
            // Rows stop once y passes the cell bottom; handleKeys moves topRow so the selected row
            // stays above that point.
            if (y > cellY + cellHeight) {
              break;
            }
            row++;
          }

        }

        cellOffset += 18;
      }

      g.setClip(0, 0, 128, 127);
      // While maxScroll is 0, only a 9-pixel-wide strip of scrollImage at x 59 is visible.
      if (overflow != 0) {
        if (maxScroll == 0) {
          g.setClip(59, 0, 9, 127);
        }
        g.drawImage(scrollImage, 59, 127, Graphics.BOTTOM | Graphics.LEFT);
        g.setClip(0, 0, 128, 127);
      }
      // Runs once per showScreen, building the two soft commands from the action records at +10
      // and +14.
      if (commandsPending) {
        screenOffset = getEntryOffset(screenId, 2);
        for (int i = 0; i < 2; i++)
        {
          int length = 0;

          // Byte 0 of each action record is the label's text index; the signed byte -1 means no
          // label, which yields an empty command label.
          int label = menuData[(screenOffset + 10 + (i << 2))];
          if (label != -1) {
            label &= 255;
          }
          // On screen 14 the first label is blanked while the selected friend cannot help.
          if ((screenId == 14) && (i == 0) && (!friendCanHelp[cursor])) {
            label = -1;
          }
          if (label >= 0)
          {
            int offset = getEntryOffset(label, 0);
            length = (menuData[(offset + 0)] & 0xFF) + ((menuData[(offset + 1)] & 0xFF) << 8);

            offset += 2;

            // Text bytes map straight to chars, stopping at the first zero byte.
            for (int k = 0; k < length; k++) {
              if (menuData[offset] == 0) {
                length = k;
                break;
              }
              charBuffer[k] = (char)(menuData[offset] & 0xFF);
              offset++;
            }
          }
          commandLabels[i] = null;
          commandLabels[i] = new String(charBuffer, 0, length);
        }
        for (int i = 0; i < 2; i++) {
          commands[i] = null;
          // The index doubles as priority.
          commands[i] = new Command(commandLabels[i], Command.SCREEN, i);
          canvas.addCommand(commands[i]);
        }
        commandsAdded = true;
        commandsPending = false;
      }
    }
  }

  /**
   * Bits 0x1 and 0x2 step backward and forward: friend cursor, horizontal scroll and choice
   * values. Bits 0x4 and 0x8 step up and down through rows, lines or items. Bit 0x10 or 0x40
   * triggers the action record at +10 and bit 0x20 the one at +14.
   */
  private static void handleKeys(int keys)
  {
    if (screenId == 14) {
      if ((keys & 0x1) != 0) {
        // Stepping back from friend 0 wraps to 2, and forward from 2 wraps to 0.
        cursor = (byte)(cursor - 1);
        if (cursor < 0)
          cursor = 2;
        redrawFlag = 1;
        refreshFriendHint();
      }
      else if ((keys & 0x2) != 0) {
        cursor = (byte)(cursor + 1);
        if (cursor > 2)
          cursor = 0;
        redrawFlag = 1;
        refreshFriendHint();
      }
    }

    // The tick event runs every frame and drives the title screen's idle timer.
    handleAction(screenId, 5);

    int screenOffset = getEntryOffset(screenId, 2);

    if ((keys & 0x50) != 0)
      activateItem(screenId, screenOffset + 10);
    if ((keys & 0x20) != 0)
      activateItem(screenId, screenOffset + 14);
    if (maxScroll > 0) {
      if ((keys & 0x1) != 0) {
        // Horizontal scrolling moves in 64-pixel steps, clamped to 0 through maxScroll.
        scrollOffset -= 64;
        if (scrollOffset < 0)
          scrollOffset = 0;
        redrawFlag = 1;
      }
      if ((keys & 0x2) != 0) {
        scrollOffset += 64;
        if (scrollOffset > maxScroll)
          scrollOffset = maxScroll;
        redrawFlag = 1;
      }
    }
    // Screens without rows scroll instead. A wrapped text pages by whole screens of lines;
    // otherwise the layout's scroll cell moves firstItem by the layout's step byte at +5.
    if (rowCount == 0) {
      int found = findWrappedEntry(screenOffset);
      if (found >= 0) {
        int cell = found & 0xFFFF;

        int visible = (menuData[(cell + 17)] & 0xFF) / (fontHeights[menuData[(cell + 13)]] + 1);

        // firstLine moves in whole pages from 0, so it stays a multiple of visible. With 12 lines
        // and 5 visible it takes 0, 5 and 10.
        if (((keys & 0x4) != 0) && (firstLine > 0)) {
          firstLine -= visible;
          redrawFlag = 1;
        }
        if (((keys & 0x8) != 0) && (firstLine < lineCount - visible)) {
          firstLine += visible;
          redrawFlag = 1;
        }
      }
      else {
        int layout = getEntryOffset(menuData[(screenOffset + 2)] & 0xFF, 4);
        int step = menuData[(layout + 5)];
        int scrollCell = menuData[(layout + 6)];
        int cellOffset = layout + 8 + scrollCell * 18;
        int cellHeight = menuData[(cellOffset + 17)] & 0xFF;
        // maxFirst is the scroll cell's entry count minus the lines that fit, so with 9 entries
        // and 5 lines firstItem stays within 0 to 4.
        int maxFirst = (menuData[(screenOffset + 6 + scrollCell)] & 0xFF) - cellHeight / (fontHeights[(menuData[(cellOffset + 13)] & 0xFF)] + 1);

        if (maxFirst < 0) {
          maxFirst = 0;
        }
        if ((keys & 0x4) != 0) {
          firstItem -= step;
          redrawFlag = 1;
        }
        if ((keys & 0x8) != 0) {
          firstItem += step;
          redrawFlag = 1;
        }
        if (firstItem < 0)
          firstItem = 0;
        if (firstItem > maxFirst)
          firstItem = maxFirst;
      }
    }
    else {
      int rowOffset = rowTableOffset + (selectedIndex << 2);

      // Choice rows cycle through their group's texts: with 3 choices, stepping back from 0 gives
      // 2 and forward from 2 gives 0. The row's code goes to onItemSelected as event 1 or 4.
      if (((menuData[(rowOffset + 1)] & 0xFF) == 4) || ((menuData[(rowOffset + 1)] & 0xFF) == 9))
      {
        int choices = getGroupCount(menuData[(rowOffset + 2)] & 0xFF);
        int code = menuData[(rowOffset + 3)] & 0xFF;

        if ((keys & 0x1) != 0) {
          itemValues[selectedIndex] -= 1;
          if (itemValues[selectedIndex] < 0)
            itemValues[selectedIndex] = (choices - 1);
          onItemSelected(screenId, code, 1, itemValues[selectedIndex]);
          redrawFlag = 1;
        }

        if ((keys & 0x2) != 0) {
          itemValues[selectedIndex] += 1;
          if (itemValues[selectedIndex] >= choices)
            itemValues[selectedIndex] = 0;
          onItemSelected(screenId, code, 4, itemValues[selectedIndex]);
          redrawFlag = 1;
        }
      }

      int upFromFirst;
      int downFromLast;
      // With wrapSelection set, moving past either end wraps to the other end. Otherwise the
      // selection stops at the first or last row.
      if (wrapSelection) {
        upFromFirst = rowCount - 1;
        downFromLast = 0;
      } else {
        upFromFirst = 0;
        downFromLast = rowCount - 1;
      }

      // If both bits are set, 0x4 takes precedence.
      if ((keys & 0xC) != 0) {
        if ((keys & 0x4) != 0) {
          selectedIndex -= 1;
          if (selectedIndex < 0)
            selectedIndex = upFromFirst;
        } else {
          selectedIndex += 1;
          if (selectedIndex > rowCount - 1)
            selectedIndex = downFromLast;
        }
        // The selected row is kept inside the focus cell, either by scrolling up straight to it or
        // by advancing topRow until its bottom fits. With positions 0, 13 and 38, total 51 and
        // height 40, selecting row 2 moves topRow to 1, since 51 - 13 = 38 is within 41.
        if (selectedIndex < topRow) {
          topRow = selectedIndex;
        }
        while (rowPositions[(selectedIndex + 1)] - rowPositions[topRow] > (menuData[(focusCellOffset + 17)] & 0xFF) + 1) {
          topRow += 1;
        }
        redrawFlag = 1;
      }
    }
  }

  /**
   * action points at a 4-byte action record: text, type, target screen and code. A negative type
   * does nothing, type 8 uses the selected row's record instead, type 3 moves to the target
   * screen, and any other type only runs its code.
   */
  private static void activateItem(int screen, int action)
  {
    byte type = menuData[(action + 1)];
    if (type >= 0) {
      if (type == 8) {
        action = rowTableOffset + (selectedIndex << 2);
        type = menuData[(action + 1)];
      }

      int code = menuData[(action + 3)] & 0xFF;
      if (type == 3) {
        nextScreen = menuData[(action + 2)];

        onItemSelected(screen, code, 0, 0);
        // The leave event of the current screen runs before switching, so screen 5 saves its
        // settings on exit.
        handleAction(screen, 3);
        // nextScreen is read only after onItemSelected, which may replace it. Code 3 sets it to
        // the stored back screen and sets keepBackScreen. Code 1 on screen 1 before a game has
        // started redirects it to screen 8.
        showScreen(nextScreen, screen);
      }
      else {
        onItemSelected(screen, code, 0, 0);
        redrawFlag = 1;
      }
    }
  }

  /**
   * Event 2 is entering a screen, 3 is leaving it and 5 is the per-frame tick.
   */
  private static void handleAction(int screen, int event)
  {
    int offset;
    if ((event == 5) && 
      (screen == 0)) {
      // idleCounter is reset only by loadResources. Once it passes 10 on the title screen, each
      // tick raises the title one pixel until titleScroll reaches 36, and the next tick opens
      // screen 1.
      idleCounter += 1;
      if (idleCounter > 10) {
        if (titleScroll < 36) {
          titleScroll += 1;
          redrawFlag = 1;
        } else {
          showScreen(1, 0);
        }
      }
    }
    if (event == 2) {
      if (screen == 10) {
        // Screen 10 shows the title already fully raised.
        titleScroll = 36;
      }
      if (screen == 1) {
        readTextInto(0, 0, canvas.worldLabel);
        readTextInto(0, 1, canvas.levelLabel);
        readTextInto(0, 2, canvas.pauseLabel);
        readTextInto(0, 3, canvas.friendsLabel);
        readTextInto(0, 4, canvas.friendCellLabel);
        readTextInto(0, 5, canvas.wayOutLabel);
        // The world and level labels are widened by two of the padding spaces readTextInto left
        // after their text.
        canvas.worldLabel[0] = (byte)((canvas.worldLabel[0] & 0xFF) + 2);
        canvas.levelLabel[0] = (byte)((canvas.levelLabel[0] & 0xFF) + 2);
      }

      if (screen == 14) {
        refreshFriendHint();
      }
      if (screen == 15) {
        offset = getEntryOffset(15, 2);
        // Dialog screens show text 29 + openingLine or 34 + closingLine in their first entry.
        menuData[(offset + 18 + 0)] = (byte)(29 + openingLine);
      }
      if (screen == 16) {
        offset = getEntryOffset(16, 2);
        menuData[(offset + 18 + 0)] = (byte)(34 + closingLine);
      }
    }
    if (event == 3) {
      if (screen == 5)
        canvas.saveSettings();
      if (screen == 10) {
        cursor = 0;
      }
    }
  }

  /**
   * The frame is painted from the current state before keys are read, so key changes appear on the
   * next frame through redrawFlag. A queued play start runs last, after any screen change made
   * this frame.
   */
  public static void render(Graphics g, int keys)
  {
    paintScreen(g);
    handleKeys(keys);
    if (playPending)
      startPlay(true);
  }

  public static int readBigEndianInt(byte[] data, int offset)
  {
    // & binds looser than <<, so the last byte is masked after its zero shift; bytes 00 00 01 02
    // give 258.
    return (data[(offset + 0)] & 0xFF) << 24 | (data[(offset + 1)] & 0xFF) << 16 | (data[(offset + 2)] & 0xFF) << 8 | data[(offset + 3)] << 0 & 0xFF;
  }

  public static void writeBigEndianInt(byte[] data, int offset, int value)
  {
    // Writes the most significant byte first, the inverse of readBigEndianInt.
    data[(offset + 0)] = (byte)(value >> 24 & 0xFF);
    data[(offset + 1)] = (byte)(value >> 16 & 0xFF);
    data[(offset + 2)] = (byte)(value >> 8 & 0xFF);
    data[(offset + 3)] = (byte)(value >> 0 & 0xFF);
  }

  /**
   * Hands control to canvas state 3 with exitMode 4 and replaces both soft commands with blank
   * labels. commandsAdded is cleared, so showScreen does not remove these blank commands.
   */
  private static void startPlay(boolean unused)
  {
    canvas.exitMode = 4;
    canvas.setState(3);
    playPending = false;
    commandsAdded = (commandsPending = false);
    canvas.removeCommand(canvas.softCommands[0]);
    canvas.removeCommand(canvas.softCommands[1]);
    for (int i = 0; i < 2; i++) {
      commandLabels[i] = null;
      commandLabels[i] = "  ";
      canvas.softCommands[i] = null;
      canvas.softCommands[i] = new Command(commandLabels[i], Command.SCREEN, i);
      canvas.addCommand(canvas.softCommands[i]);
    }
  }

  // picks a random table index for the current world and level whose entry equals friend
  private static int findHint(int friend) {
    byte[] slotFriends = { 0, 0, 0, 0, -1, -1, -1, -1, 1, 1, 1, -1, -1, -1, -1, -1, 1, 1, 0, 0, -1, -1, -1, -1, 1, -1, -1, -1, -1, -1, -1, -1, 1, -1, -1, -1, -1, -1, -1, -1, 2, 2, -1, -1, -1, -1, -1, -1, 0, 1, 2, 2, -1, -1, -1, -1, 0, 1, 2, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 2, 0, 1, -1, -1, -1, -1, -1, 0, 1, 2, 2, -1, -1, -1, -1, 1, 2, 0, -1, -1, -1, -1, -1 };

    int tries = 0;

    // Addition binds before <<, so the block is (world * 3 + level) * 8; world 1, level 2 gives
    // slots 40 to 47. Each try picks one of the block's 8 slots, and after 100 misses the method
    // returns -1.
    int block = canvas.currentWorld * 3 + canvas.currentLevel << 3;
    int slot;

    do {
      slot = block + (canvas.nextRandom() & 0x7);
      if (++tries > 100)
        return -1;
    }while (friend != slotFriends[slot]);

    // Even a matching slot is discarded when the selected friend is unchecked.
    if (!friendChecked[cursor])
      return -1;
    return slot;
  }

  /**
   * Event 0 is activation. 1 and 4 are choice changes from the two step bits.
   */
  private static void onItemSelected(int screen, int code, int event, int value) {
    if (event == 0) {
      // Codes 4 to 6 set the first entry of screen 4 to text 22, 23 or 24.
      if ((code >= 4) && (code <= 6)) {
        int offset = getEntryOffset(4, 2);
        menuData[(offset + 18 + 0)] = (byte)(22 + (code - 4));
      }
      if (code == 10) {
        // Steps through the five openingSpeakers entries, then schedules startPlay via playPending.
        if (openingLine < openingSpeakers.length - 1) {
          openingLine += 1;
        } else {
          playPending = true;

          inOpeningDialog = false;
        }
      }
      if (code == 14) {
        // closingLine runs 0, 1 and 2 over the three closingSpeakers. Activating on the last line
        // closes both dialogs, resets closingLine to 0 and sets the canvas exit and game modes to
        // 2 with state 1.
        if (closingLine < 2) {
          closingLine += 1;
        } else {
          inClosingDialog = false;
          inOpeningDialog = false;

          closingLine = 0;
          canvas.exitMode = 2;
          canvas.gameMode = 2;
          canvas.setState(1);
        }
      }
      if (code == 2) {
        // Settings are saved before the canvas switches to state 6.
        canvas.saveSettings();
        canvas.setState(6);
      }
      if (code == 3) {
        nextScreen = backScreen;
        keepBackScreen = true;
      }
      if ((screen == 10) && (code == 8)) {
        startPlay(false);

        canvas.gameMode = 5;
        canvas.setState(3);
      }
      // On screen 7, code 1 loads and starts the current world and level and queues play. On
      // screens 8 and 9 it starts a new game and opens the opening dialog at its first line.
      if (code == 1) {
        if (!canvas.gameStarted) {
          if (screenId == 1) {
            nextScreen = 8;
          }
        }

        if (screen == 7) {
          canvas.loadWorld(canvas.currentWorld);
          canvas.startLevel(canvas.currentWorld, canvas.currentLevel);
          playPending = true;
          inOpeningDialog = false;

          canvas.gameMode = 5;
        }
        else if ((screen == 9) || (screen == 8)) {
          canvas.startNewGame();
          inOpeningDialog = true;
          openingLine = 0;
        }
      }
      if (code == 9) {
        canvas.endGame(true);
      }
      // On screen 14 every activation reaches this check regardless of code. The friend is called
      // only when the item at itemTable[itemRow * 16 + itemSlot] has the value tied to the cursor:
      // 8192 or 131072 for friend 0, 32768 for friend 1, 16384 for friend 2. An itemSlot of 0 or
      // less counts as no item.
      if (((code == 12) && (!inOpeningDialog) && (!inClosingDialog)) || (screen == 14)) {
        int cell;
        if (canvas.itemSlot > 0)
          cell = canvas.itemTable[(canvas.itemRow * 16 + canvas.itemSlot)];
        else {
          cell = -1;
        }
        switch (cursor) {
        case 0:
          if ((cell >= 0) && ((cell == 8192) || (cell == 131072))) {
            canvas.friendCalled = true;
            startPlay(false);

            canvas.gameMode = 5;
            canvas.setState(3);
          }
          break;
        case 1:
          if ((cell >= 0) && (cell == 32768)) {
            canvas.friendCalled = true;
            startPlay(false);

            canvas.gameMode = 5;
            canvas.setState(3);
          }
          break;
        case 2:
          if ((cell >= 0) && (cell == 16384)) {
            canvas.friendCalled = true;
            startPlay(false);

            canvas.gameMode = 5;
            canvas.setState(3);
          }
          break;
        }
      }
    }

    if (((event == 1) || (event == 4)) && 
      (code == 7)) {
      // Only the first row's choice is copied; on screen 5 showScreen seeds it from settingValue.
      // A value of 1 plays sound 1.
      canvas.settingValue = itemValues[0];
      if (canvas.settingValue == 1)
        canvas.playSound(1, false);
    }
  }

  /**
   * Recomputes which friends can help from the current item, using the same values as the call
   * check in onItemSelected. It then sets screen 14's first entry to text 134 + cursor when the
   * selected friend can help, else 38 + a hint slot, else 142, and rewraps it with layoutRows.
   */
  private static void refreshFriendHint()
  {
    // Flags and the screen 14 text stay unchanged while either dialog is open.
    if ((inOpeningDialog) || (inClosingDialog))
      return;
    // findHint runs before the flags are set, consuming canvas.nextRandom values even when its
    // hint ends up unused.
    int hint = findHint(cursor);
    int cell;
    if (canvas.itemSlot > 0)
      cell = canvas.itemTable[(canvas.itemRow * 16 + canvas.itemSlot)];
    else {
      cell = -1;
    }
    if ((cell >= 0) && ((cell == 8192) || (cell == 131072))) {
      friendCanHelp[0] = true;
    }
    else {
      friendCanHelp[0] = false;
    }

    if ((cell >= 0) && (cell == 32768)) {
      friendCanHelp[1] = true;
    }
    else {
      friendCanHelp[1] = false;
    }

    if ((cell >= 0) && (cell == 16384)) {
      friendCanHelp[2] = true;
    }
    else {
      friendCanHelp[2] = false;
    }

    if (friendCanHelp[cursor]) {
      int offset = getEntryOffset(14, 2);
      menuData[(offset + 18 + 0)] = (byte)(134 + cursor);
      layoutRows();
    }
    else if (hint >= 0) {
      int offset = getEntryOffset(14, 2);
      // findHint returns at most 95, so 38 + hint stays below the 134.. range.
      menuData[(offset + 18 + 0)] = (byte)(38 + hint);
      layoutRows();
    }
    else {
      int offset = getEntryOffset(14, 2);
      menuData[(offset + 18 + 0)] = (byte)142;
      layoutRows();
    }
  }

  /**
   * Covers the 128 by 127 area with a flat colour, then draws the back image shifted up by
   * titleScroll, so both images rise as titleScroll grows.
   */
  private static void drawTitle(Graphics g, int screen) {
    g.setColor(15658700);
    g.fillRect(0, 0, 128, 127);
    g.drawImage(titleBackImage, 0, -titleScroll, Graphics.TOP | Graphics.LEFT);
    // y is 41 minus titleScroll.
    g.drawImage(titleImages[0], 64, 36 - titleScroll + 5, Graphics.TOP | Graphics.HCENTER);
  }

  /**
   * Only code 11 draws anything: three 21-pixel portrait boxes at x 16, 53 and 90, y 6, with a
   * 25-pixel square behind the cursor's box outside dialogs. It returns 1 for code 11 and 0
   * otherwise, so callers can skip their own drawing. The clip is left on the last box, which is
   * why both callers reset it.
   */
  private static int drawFriendBoxes(Graphics g, int screen, int code, int text, int x, int y, boolean selected) {
    int drawn = 0;
    int margin;
    int friend;
    switch (code) {
    case 11:
      g.setClip(0, 0, 128, 127);
      margin = 17;
      g.setColor(16711680);
      if ((!inOpeningDialog) && (!inClosingDialog)) {
        // x is 17 + cursor * 37 - 3, two pixels left of the box, and y 4 is two pixels above it.
        g.fillRect(margin + cursor * (margin + 20) - 3, 4, 25, 25);
      }

      for (friend = 0; friend < 3; friend++) {
        g.setColor(3394815);
        // Clipping to the box trims the portrait image to 21 by 21.
        g.setClip(margin + friend * (margin + 20) - 1, 6, 21, 21);
        g.fillRect(margin + friend * (margin + 20) - 1, 6, 21, 21);
        g.drawImage(characterImages[friend], margin + friend * (margin + 20) - 1, 6, Graphics.TOP | Graphics.LEFT);

        // In either dialog exactly one box is checked, chosen from openingSpeakers or
        // closingSpeakers.
        if ((inOpeningDialog) || (inClosingDialog)) {
          friendChecked[0] = false;
          friendChecked[1] = false;
          friendChecked[2] = false;
          if (inOpeningDialog) {
            if (openingLine >= 0)
              friendChecked[openingSpeakers[openingLine]] = true;
          }
          else if (closingLine >= 0)
            friendChecked[closingSpeakers[closingLine]] = true;
        }
        // Unchecked friends are overlaid with a 6 by 6 grid of 3-pixel squares at a 4-pixel pitch,
        // with dx and dy taking 0, 4 and so on up to 20.
        if (!friendChecked[friend]) {
          g.setColor(0);
          int boxX = margin + friend * (margin + 20) - 1;
          int boxY = 6;
          for (int dx = 0; dx < 21; dx += 4) {
            for (int dy = 0; dy < 21; dy += 4) {
              g.fillRect(boxX + dx, boxY + dy, 3, 3);
            }
          }
        }
      }
      drawn = 1;
    }

    return drawn;
  }
}
