import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu state is all static. Screens, cell layouts and texts live in menuData, which loadResources
 * must fill before any other call.
 */
class MenuScreen {
  private static MainCanvas canvas;
  public static Image titleBackImage;
  public static Image[] titleImages;
  public static Image[] characterImages;
  public static Image scrollImage;
  public static Image pawIcon;
  public static byte[] menuData;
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
  private static int savedValue;
  private static int topRow;
  private static int selectedIndex;
  private static int selectedItem;
  private static int overflow;
  private static int nextScreen;
  private static boolean forwardNav;
  private static boolean selectorEnabled;
  private static boolean resetPending;
  private static boolean restoreFlag;
  private static int rowCount;
  private static int rowTableOffset;
  private static int focusRow;
  private static int focusCellOffset;
  private static int maxTextWidth;
  private static short[] rowPositions;
  private static int entryCount;
  private static int entryOffset;
  private static int itemScroll;
  private static int lineCount;
  public static int redrawFlag;
  public static boolean busy = false;
  public static boolean dialogOpen = false;
  public static int optionIndex;
  public static int subOptionIndex;
  public static byte[] optionMap = new byte[] { 0, 1, 1, 0, 1 };
  public static byte[] subOptionMap = new byte[] { 2, 0, 2 };
  public static byte cursor;
  private static Command[] commands;
  private static String[] commandLabels;
  public static boolean commandsAdded;
  private static boolean commandsPending;
  private static int titleScroll;
  private static int idleCounter;
  public static boolean[] optionChecked = new boolean[] { true, false, false };
  public static boolean[] enabledFlags = new boolean[] { false, false, false };

  public MenuScreen(MainCanvas paramMainCanvas) {
    canvas = paramMainCanvas;
    fonts = new Font[3];
    fontHeights = new int[3];
    fonts[0] = (fonts[1] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    fonts[2] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    for (int i = 0; i < 3; i++) fontHeights[i] = fonts[i].getHeight();
    // The bold font's line height comes from the canvas layout table, not from the font.
    fontHeights[2] = (MainCanvas.layoutValues[317] + 3);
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
      rowPositions = new short[150];
      itemValues = new int[150];
      charBuffer = new char[128];
      textBuffer = new byte[128];
      smallBuffer = new byte[32];
      tinyBuffer = new byte[16];
    }
    catch (Exception localException) {
    }
    idleCounter = 0;
    titleScroll = 0;
    showScreen(0, 0); System.gc();
  }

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
   * Writes the length byte at index 0 and the text from index 1, then pads with spaces. A 5-byte
   * text in a 16-byte buffer fills 1..5 and spaces 6..15. Lengths above 255 wrap in byte 0.
   */
  private static void readTextInto(int paramInt1, int paramInt2, byte[] paramArrayOfByte)
  {
    int i = getChildOffset(paramInt1, paramInt2);
    int j = (menuData[(i + 0)] & 0xFF) + ((menuData[(i + 1)] & 0xFF) << 8);

    System.arraycopy(menuData, i + 2, paramArrayOfByte, 1, j);
    paramArrayOfByte[0] = (byte)j;
    for (int k = paramArrayOfByte.length - 1; (k > j) && (k >= 0); k--)
      paramArrayOfByte[k] = 32;
  }

  // little-endian 32-bit value from the menu data
  private static int readInt(int paramInt)
  {
    return ((menuData[(paramInt + 0)] & 0xFF) << 0) + ((menuData[(paramInt + 1)] & 0xFF) << 8) + ((menuData[(paramInt + 2)] & 0xFF) << 16) + ((menuData[(paramInt + 3)] & 0xFF) << 24);
  }

  // the data starts with a count followed by (key, offset) pairs
  private static int lookupKey(int paramInt)
  {
    int i = readInt(0);
    int j = 4;

    for (int k = 0; k < i; k++) {
      if (readInt(j) == paramInt)
        return readInt(j + 4);
      j += 8;
    }
    return -1;
  }

  /**
   * Tables: key 0 holds texts, 1 text groups, 2 screens, 4 layouts. Each is a count then 4-byte
   * offsets, and an index at or past the count gives -1.
   */
  private static int getEntryOffset(int paramInt1, int paramInt2)
  {
    int i = lookupKey(paramInt2);
    if (paramInt1 < readInt(i + 0))
      return readInt(i + (paramInt1 << 2) + 4);
    return -1;
  }

  /**
   * Second level: child paramInt2 of group paramInt1 from the key 1 table.
   */
  private static int getChildOffset(int paramInt1, int paramInt2)
  {
    int i = getEntryOffset(paramInt1, 1);
    if (paramInt2 < readInt(i + 0))
      return readInt(i + (paramInt2 << 2) + 4);
    return -1;
  }

  private static int getGroupCount(int paramInt)
  {
    return readInt(getEntryOffset(paramInt, 1) + 0);
  }

  // returns the cell offset in the low 16 bits and the entry index in the high bits, or -1
  private static int findSelectedCell(int paramInt)
  {
    int i = -1; int j = 0;

    for (int k = 0; k < 4; k++) {
      int m = menuData[(paramInt + 6 + k)] & 0xFF;

      for (int n = 0; n < m; n++) {
        if ((menuData[(entryOffset + (j << 2) + 1)] & 0xFF) == 1)
          i = getEntryOffset(menuData[(paramInt + 2)] & 0xFF, 4) + 8 + (k * 18) | j << 16;
        j++;
      }
    }
    return i;
  }

  /**
   * Screen record: byte 0 entry count, 1 row count, 2 layout index, 3 focus cell, 4 back screen, 5
   * saved selection, 6..9 entries per cell, 10 and 14 soft-key actions, then 4-byte entries from
   * 18 followed by 4-byte rows.
   */
  public static void showScreen(int paramInt1, int paramInt2)
  {
    // The selection of the screen being left is saved in byte 5 of its record.
    int i = getEntryOffset(paramInt2, 2);
    menuData[(i + 5)] = (byte)selectedIndex;

    i = getEntryOffset(paramInt1, 2);
    // When arriving by code 3, restoreFlag keeps the target's stored back screen instead of
    // overwriting it with the screen being left, so repeated backs keep unwinding.
    if (!restoreFlag)
      menuData[(i + 4)] = (byte)paramInt2;
    savedValue = menuData[(i + 4)];
    screenId = paramInt1;
    topRow = (selectedIndex = 0);
    itemScroll = 0;
    scrollOffset = (maxScroll = selectedItem = 0);
    i = getEntryOffset(paramInt1, 2);
    entryCount = (menuData[(i + 0)] & 0xFF);
    entryOffset = (i + 18);
    rowCount = (menuData[(i + 1)] & 0xFF);
    rowTableOffset = (i + 18 + entryCount * 4);
    focusRow = (menuData[(i + 3)] & 0xFF);
    // Layout record: an int cell count, flag byte at +4, scroll step at +5, scrolling cell at +6,
    // then 18-byte cells from +8. Each cell has fill color, text color, highlight color, anchor,
    // font index, x, y, width and height.
    i = getEntryOffset(menuData[(i + 2)] & 0xFF, 4) + 8;
    forwardNav = true;
    selectorEnabled = true;
    if ((menuData[(i - 4)] & 0x1) != 0)
      forwardNav = false;
    if ((menuData[(i - 4)] & 0x2) != 0)
      selectorEnabled = false;
    focusCellOffset = (i + focusRow * 18);
    redrawFlag = 1;

    // itemValues holds both wrapped-line lengths and per-row choice indices. It is cleared before
    // handleAction and layoutRows refill it. Screen 5 then writes its setting at index 0, where
    // onItemSelected code 7 reads it back.
    for (int j = 0; j < 150; j++)
      itemValues[j] = 0;

    // Entering a screen may rewrite its first entry's text index (screens 15 and 16) or fill
    // canvas label buffers, so this runs before layoutRows measures and wraps text.
    handleAction(paramInt1, 2);
    layoutRows();
    if (commandsAdded)
    {
      canvas.removeCommand(commands[0]);
      canvas.removeCommand(commands[1]);
      commandsAdded = false;
    }
    // Soft commands are rebuilt from the new record on the next paint, not here.
    commandsPending = true;
    restoreFlag = false;

    if (paramInt1 == 5)
      itemValues[selectedIndex] = canvas.settingValue;
  }

  /**
   * Row positions accumulate line height plus one, and type 4 rows take an extra line. With height
   * 10 and types 1, 4, 1 the positions are 0, 11, 32 and the end is 43. rowCount must stay below
   * 150.
   */
  private static void layoutRows()
  {
    overflow = 0;
    lineCount = 0;
    int i = findSelectedCell(getEntryOffset(screenId, 2));
    itemScroll = 0;

    if (i >= 0)
    {
      int j = i >> 16;
      int k = i & 0xFFFF;

      // Only the last entry of type 1 found is wrapped, to its cell's width, and its line count
      // decides overflow.
      wrapText(fonts[menuData[(k + 13)]], getEntryOffset(menuData[(entryOffset + (j << 2) + 0)] & 0xFF, 0), menuData[(k + 16)] & 0xFF);

      int m = (menuData[(k + 17)] & 0xFF) / (fontHeights[menuData[(k + 13)]] + 1);
      if (lineCount > m)
        overflow = 1;
    }
    int j = 0; 
    int k = 0; 
    int i1 = menuData[(focusCellOffset + 13)];

    for (int n = 0; n < rowCount; n++) {
      int m = measureStoredText(null, getEntryOffset(menuData[(rowTableOffset + (n << 2) + 0)] & 0xFF, 0));
      if (m > j)
        j = m;
      rowPositions[n] = (short)k;

      if ((menuData[(rowTableOffset + (n << 2) + 1)] & 0xFF) == 4)
        k += fontHeights[i1];
      k += fontHeights[i1] + 1;
    }

    if (k > (menuData[(focusCellOffset + 17)] & 0xFF) + 1) {
      overflow = 1;
    }
    maxTextWidth = j;

    rowPositions[rowCount] = (short)k;
  }

  private static void drawText(Graphics paramGraphics, byte[] paramArrayOfByte, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
  {
    // Stops early at a zero byte. paramInt2 must not exceed 128, the size of textBuffer.
    for (int i = 0; i < paramInt2; i++) {
      if (paramArrayOfByte[paramInt1] == 0) {
        paramInt2 = i;
        break;
      }
      textBuffer[i] = paramArrayOfByte[paramInt1];
      paramInt1++;
    }

    if (paramInt2 > 0)
      canvas.drawChars(paramGraphics, textBuffer, 0, paramInt2, paramInt3, paramInt4, paramInt5);
  }

  private static void drawEntryText(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    drawStoredText(paramGraphics, getEntryOffset(paramInt1, 0), paramInt2, paramInt3, paramInt4);
  }

  private static void drawStoredText(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    int i = (menuData[(paramInt1 + 0)] & 0xFF) + ((menuData[(paramInt1 + 1)] & 0xFF) << 8);
    drawText(paramGraphics, menuData, paramInt1 + 2, i, paramInt2, paramInt3, paramInt4);
  }

  private static int measureText(Font paramFont, byte[] paramArrayOfByte, int paramInt1, int paramInt2)
  {
    return canvas.charsWidth(paramArrayOfByte, paramInt1, paramInt2);
  }

  private static int measureStoredText(Font paramFont, int paramInt)
  {
    int i = (menuData[(paramInt + 0)] & 0xFF) + ((menuData[(paramInt + 1)] & 0xFF) << 8);
    return measureText(paramFont, menuData, paramInt + 2, i);
  }

  /**
   * Draws one-pixel columns shrinking by 2 and stepping sideways by paramInt4, making an arrow.
   * Height 7 gives columns 7, 5, 3 and 1.
   */
  public static void drawStripedBar(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
    for (; paramInt3 > 0; paramInt3 -= 2) {
      paramGraphics.drawRect(paramInt1, paramInt2, 1, paramInt3);
      paramInt1 += paramInt4;
      paramInt2++;
    }
  }

  // splits the stored text into lines; line lengths go to itemValues, bit 16 marks a newline
  private static void wrapText(Font paramFont, int paramInt1, int paramInt2)
  {
    // Two pixels of the width are kept as margin.
    paramInt2 -= 2;
    int i = (menuData[(paramInt1 + 0)] & 0xFF) + ((menuData[(paramInt1 + 1)] & 0xFF) << 8);
    paramInt1 += 2;

    int j = 0; 
    int k = -1; int m = 0; int n = 0;

    for (int i1 = 0; i1 < i; i1++) {
      byte by = menuData[(paramInt1 + i1)];

      // Width is measured only at spaces, newlines and the last character, using the line so far
      // without the current character.
      if ((i1 == i - 1) || (by == 32) || (by == 10)) {
        int i2 = canvas.charsWidth(textBuffer, 0, i1 - j);

        if (i1 == i - 1) {
          if (i2 >= paramInt2)
            n = 1;
        }
        else if (i2 < paramInt2)
          k = i1;
        else {
          n = 1;
        }
      }
      if (by == 10)
        n = 1;
      textBuffer[(i1 - j)] = by;
      if (n != 0)
      {
        // With no space to break at, characters are dropped from the end until the line fits.
        if (k == -1) {
          while (canvas.charsWidth(textBuffer, 0, i1 - j + 1) >= paramInt2)
            i1--;
          k = i1;
        }
        // Line length includes the breaking space or newline. If "ab c" is too wide, "ab cd" gives
        // lengths 3 and 2.
        itemValues[m] = (k - j + 1);
        if (by == 10)
          itemValues[m] |= 65536;
        j = k + 1;
        // Resumes right after the break. textBuffer is refilled from index 0 for the new line, so
        // a line must stay under 128 bytes.
        i1 = k;
        m++;

        k = -1;
        n = 0;
      }
    }

    if (i - j > 0) {
      itemValues[m] = (i - j);
      m++;
    }
    lineCount = m;
  }

  private static void paintScreen(Graphics paramGraphics) {
    if (redrawFlag > 0)
    {
      redrawFlag -= 1;

      int j = getEntryOffset(screenId, 2);

      drawTitle(paramGraphics, screenId);
      int k = getEntryOffset(menuData[(j + 2)] & 0xFF, 4);

      int m = readInt(k);
      k += 8;
      // Items in this cell are shifted left by scrollOffset and start at selectedItem.
      int n = menuData[(k - 2)];
      int i1 = entryOffset;

      for (int i2 = 0; i2 < m; i2++) {
        int i3 = menuData[(k + 12)] & 0xFF;
        int i4 = menuData[(k + 13)] & 0xFF;
        int i5 = menuData[(k + 14)] & 0xFF;
        int i6 = menuData[(k + 15)] & 0xFF;
        int i7 = menuData[(k + 16)] & 0xFF;
        int i8 = menuData[(k + 17)] & 0xFF;
        paramGraphics.setClip(i5, i6, i7, i8);

        int i9 = readInt(k + 0);
        if (i9 >= 0) {
          paramGraphics.setColor(i9);
          // In these modes the fill covers the whole 128 by 127 screen.
          if ((busy) || (dialogOpen) || (screenId == 14))
          {
            paramGraphics.setClip(0, 0, 128, 127);
            paramGraphics.fillRect(0, 0, 128, 127);
          } else {
            paramGraphics.fillRect(i5, i6, i7, i8);
          }
        }
        if (busy) {
          paramGraphics.setClip(i5, i6, i7, i8);
        }
        paramGraphics.setColor(readInt(k + 4));
        paramGraphics.setFont(fonts[i4]);
        int i10 = i5;
        // Any other anchor is drawn one pixel in from the left edge.
        if (i3 == (Graphics.TOP | Graphics.HCENTER))
          i10 += (i7 >> 1);
        else if (i3 == (Graphics.TOP | Graphics.RIGHT))
          i10 += i7;
        else
          i10++;
        int i11 = i6 + 1;

        int i12 = menuData[(j + 6 + i2)] & 0xFF;

        if (i2 == n)
        {
          i10 -= scrollOffset;
        }

        for (int i13 = 0; i13 < i12; i13++) {
          if (i11 > i6 + i8) {
            overflow = 1;
          }
          if ((i2 != n) || (i13 >= selectedItem))
          {
            int i14 = menuData[(i1 + 1)] & 0xFF;
            int i15 = menuData[(i1 + 2)] & 0xFF;
            int i16 = getEntryOffset(menuData[(i1 + 0)] & 0xFF, 0);
            // A nonzero result means custom content was drawn, so the entry's own text or image is
            // skipped.
            int i17 = drawOptionBoxes(paramGraphics, screenId, menuData[(i1 + 3)] & 0xFF, i16, i10, i11, false);
            if (i14 == 1)
            {
              if (i17 == 0)
              {
                for (int i18 = 0; i18 < itemScroll; i18++) {
                  i16 += (itemValues[i18] & 0xFFFF);
                }
                int i18 = i8 / (fontHeights[i4] + 1);

                for (int i19 = itemScroll; (i19 < lineCount) && 
                  (i18 != 0); i19++, i18--) {
                  int i20 = itemValues[i19];
                  // Bit 16 marks a line ending in a newline, which is not drawn.
                  if ((i20 & 65536) != 0) {
                    i20 = (i20 & 0xFFFF) - 1;
                  }
                  drawText(paramGraphics, menuData, i16 + 2, i20, i10, i11, i3);

                  i16 += (itemValues[i19] & 0xFFFF);
                  i11 += fontHeights[i4] + 1;
                }
              }
            }
            else if (i14 == 2)
            {
              if (i17 == 0)
                paramGraphics.drawImage(titleImages[i15], i10, i11, i3);
            }
            else {
              if (i17 == 0) {
                paramGraphics.setColor(readInt(k + 4));
                drawStoredText(paramGraphics, i16, i10, i11, i3);
              }
              i11 += fontHeights[i4] + 1;
            }
            paramGraphics.setClip(i5, i6, i7, i8);
          }
          i1 += 4;
        }

        if (i2 == focusRow) {
          if (selectorEnabled) {
            i10 += 16;
          }
          int i13 = rowTableOffset + (topRow << 2);

          for (int i18 = topRow; i18 < rowCount; i13 += 4)
          {
            int i19 = menuData[(i13 + 1)] & 0xFF;
            int i20 = menuData[(i13 + 0)] & 0xFF;
            int i21 = menuData[(i13 + 2)] & 0xFF;
            int i22 = drawOptionBoxes(paramGraphics, screenId, menuData[(i13 + 3)] & 0xFF, i20, i10, i11, i18 == selectedIndex);
            int i23;
            // Selected row uses the highlight color at cell offset 8 and shows the paw icon in the
            // 16-pixel indent.
            if ((i22 == 0) && (i18 == selectedIndex) && (selectorEnabled)) {
              paramGraphics.setColor(14483456);
              i23 = 8;
              paramGraphics.drawImage(pawIcon, i10 - 16, i11, Graphics.TOP | Graphics.LEFT);
            }
            else {
              i23 = 4;
            }
            if ((i22 == 0) && (i19 != 9) && (i19 != 10))
            {
              paramGraphics.setColor(readInt(k + i23));
              drawEntryText(paramGraphics, i20, i10 + 1, i11 + 1, i3);
            }
            if ((i22 == 0) && ((i19 == 4) || (i19 == 9))) {
              if (i19 == 4)
                i11 += fontHeights[i4];
              paramGraphics.setColor(readInt(k + i23));
              int i24 = getChildOffset(i21, itemValues[i18]);
              int i25 = measureStoredText(fonts[i4], i24) + fonts[i4].stringWidth("x");
              int i26;
              if (i3 == (Graphics.TOP | Graphics.HCENTER))
                i26 = i10;
              else {
                // Value is centered with arrows on both sides. Width 30 at x 20 centers at 39,
                // arrows start at 23 and 55.
                i26 = i10 + 4 + i25 / 2;
              }
              drawStoredText(paramGraphics, i24, i26, i11 + 1, Graphics.TOP | Graphics.HCENTER);
              paramGraphics.setClip(i5, i6, i7, i8);
              int i27 = i26 - i25 / 2 - 1;
              drawStripedBar(paramGraphics, i27, i11 + (canvas.layoutValues[317] - 7) / 2, 7, -1);
              int i28 = i26 + i25 / 2 + 1;
              drawStripedBar(paramGraphics, i28, i11 + (canvas.layoutValues[317] - 7) / 2, 7, 1);
            }

            paramGraphics.setClip(i5, i6, i7, i8);
            i11 += fontHeights[i4] + 1;
            if (i11 > i6 + i8) {
              break;
            }
            i18++;
          }

        }

        k += 18;
      }

      paramGraphics.setClip(0, 0, 128, 127);
      if (overflow != 0) {
        // With no horizontal scroll range only a 9-pixel strip of the indicator is shown.
        if (maxScroll == 0) {
          paramGraphics.setClip(59, 0, 9, 127);
        }
        paramGraphics.drawImage(scrollImage, 59, 127, Graphics.BOTTOM | Graphics.LEFT);
        paramGraphics.setClip(0, 0, 128, 127);
      }
      if (commandsPending) {
        j = getEntryOffset(screenId, 2);
        for (i1 = 0; i1 < 2; i1++)
        {
          int i2 = 0;

          // A byte of -1 means no command; other values are masked to 0..255 text indices.
          int i3 = menuData[(j + 10 + (i1 << 2))];
          if (i3 != -1) {
            i3 &= 255;
          }
          // On screen 14 the first command is blank while the cursor's character has no matching
          // item.
          if ((screenId == 14) && (i1 == 0) && (!enabledFlags[cursor])) {
            i3 = -1;
          }
          if (i3 >= 0)
          {
            int i4 = getEntryOffset(i3, 0);
            i2 = (menuData[(i4 + 0)] & 0xFF) + ((menuData[(i4 + 1)] & 0xFF) << 8);

            i4 += 2;

            for (int i5 = 0; i5 < i2; i5++) {
              if (menuData[i4] == 0) {
                i2 = i5;
                break;
              }
              charBuffer[i5] = (char)(menuData[i4] & 0xFF);
              i4++;
            }
          }
          commandLabels[i1] = null;
          commandLabels[i1] = new String(charBuffer, 0, i2);
        }
        for (i1 = 0; i1 < 2; i1++) {
          commands[i1] = null;
          // The index doubles as priority.
          commands[i1] = new Command(commandLabels[i1], Command.SCREEN, i1);
          canvas.addCommand(commands[i1]);
        }
        commandsAdded = true;
        commandsPending = false;
      }
    }
  }

  private static void handleKeys(int paramInt)
  {
    if (screenId == 14) {
      if ((paramInt & 0x1) != 0) {
        cursor = (byte)(cursor - 1);
        if (cursor < 0)
          cursor = 2;
        redrawFlag = 1;
        refreshSelection();
      }
      else if ((paramInt & 0x2) != 0) {
        cursor = (byte)(cursor + 1);
        if (cursor > 2)
          cursor = 0;
        redrawFlag = 1;
        refreshSelection();
      }
    }

    // Event 5 is the per-frame tick, sent on every input pass.
    handleAction(screenId, 5);

    int i = getEntryOffset(screenId, 2);

    // Bits 0x10 and 0x40 trigger the action at byte 10, bit 0x20 the one at byte 14.
    if ((paramInt & 0x50) != 0)
      activateItem(screenId, i + 10);
    if ((paramInt & 0x20) != 0)
      activateItem(screenId, i + 14);
    if (maxScroll > 0) {
      if ((paramInt & 0x1) != 0) {
        scrollOffset -= 64;
        if (scrollOffset < 0)
          scrollOffset = 0;
        redrawFlag = 1;
      }
      if ((paramInt & 0x2) != 0) {
        scrollOffset += 64;
        if (scrollOffset > maxScroll)
          scrollOffset = maxScroll;
        redrawFlag = 1;
      }
    }
    if (rowCount == 0) {
      int j = findSelectedCell(i);
      if (j >= 0) {
        int k = j & 0xFFFF;

        int m = (menuData[(k + 17)] & 0xFF) / (fontHeights[menuData[(k + 13)]] + 1);

        // itemScroll moves in whole pages from 0, so it stays a multiple of m. With 12 lines and 5
        // visible it takes 0, 5 and 10.
        if (((paramInt & 0x4) != 0) && (itemScroll > 0)) {
          itemScroll -= m;
          redrawFlag = 1;
        }
        if (((paramInt & 0x8) != 0) && (itemScroll < lineCount - m)) {
          itemScroll += m;
          redrawFlag = 1;
        }
      }
      else {
        // List paging: byte 5 of the layout is the step and byte 6 the scrolling cell. The first
        // item shown is capped at entries minus visible lines, for example 10 entries in a
        // 55-pixel cell with 10-pixel font give 5 visible and cap 5.
        int k = getEntryOffset(menuData[(i + 2)] & 0xFF, 4);
        int m = menuData[(k + 5)];
        int n = menuData[(k + 6)];
        int i1 = k + 8 + n * 18;
        int i2 = menuData[(i1 + 17)] & 0xFF;
        int i3 = (menuData[(i + 6 + n)] & 0xFF) - i2 / (fontHeights[(menuData[(i1 + 13)] & 0xFF)] + 1);

        if (i3 < 0) {
          i3 = 0;
        }
        if ((paramInt & 0x4) != 0) {
          selectedItem -= m;
          redrawFlag = 1;
        }
        if ((paramInt & 0x8) != 0) {
          selectedItem += m;
          redrawFlag = 1;
        }
        if (selectedItem < 0)
          selectedItem = 0;
        if (selectedItem > i3)
          selectedItem = i3;
      }
    }
    else {
      int j = rowTableOffset + (selectedIndex << 2);

      // Row types 4 and 9 are choice rows. Their value cycles through the children of the group in
      // byte 2, wrapping at both ends.
      if (((menuData[(j + 1)] & 0xFF) == 4) || ((menuData[(j + 1)] & 0xFF) == 9))
      {
        int k = getGroupCount(menuData[(j + 2)] & 0xFF);
        int m = menuData[(j + 3)] & 0xFF;

        if ((paramInt & 0x1) != 0) {
          itemValues[selectedIndex] -= 1;
          if (itemValues[selectedIndex] < 0)
            itemValues[selectedIndex] = (k - 1);
          onItemSelected(screenId, m, 1, itemValues[selectedIndex]);
          redrawFlag = 1;
        }

        if ((paramInt & 0x2) != 0) {
          itemValues[selectedIndex] += 1;
          if (itemValues[selectedIndex] >= k)
            itemValues[selectedIndex] = 0;
          onItemSelected(screenId, m, 4, itemValues[selectedIndex]);
          redrawFlag = 1;
        }
      }

      int k;
      int m;
      // With forwardNav set, moving past either end wraps to the other end. Otherwise the
      // selection stops at the first or last row.
      if (forwardNav) {
        k = rowCount - 1;
        m = 0;
      } else {
        k = 0;
        m = rowCount - 1;
      }

      if ((paramInt & 0xC) != 0) {
        if ((paramInt & 0x4) != 0) {
          selectedIndex -= 1;
          if (selectedIndex < 0)
            selectedIndex = k;
        } else {
          selectedIndex += 1;
          if (selectedIndex > rowCount - 1)
            selectedIndex = m;
        }
        if (selectedIndex < topRow) {
          topRow = selectedIndex;
        }
        // Moves topRow down until the selected row's bottom fits within the focus cell height plus
        // one. This depends on rowPositions[rowCount] having been set by layoutRows.
        while (rowPositions[(selectedIndex + 1)] - rowPositions[topRow] > (menuData[(focusCellOffset + 17)] & 0xFF) + 1) {
          topRow += 1;
        }
        redrawFlag = 1;
      }
    }
  }

  private static void activateItem(int paramInt1, int paramInt2)
  {
    byte b = menuData[(paramInt2 + 1)];
    if (b >= 0) {
      if (b == 8) {
        paramInt2 = rowTableOffset + (selectedIndex << 2);
        b = menuData[(paramInt2 + 1)];
      }

      int i = menuData[(paramInt2 + 3)] & 0xFF;
      if (b == 3) {
        nextScreen = menuData[(paramInt2 + 2)];

        onItemSelected(paramInt1, i, 0, 0);
        handleAction(paramInt1, 3);
        // nextScreen is read only after onItemSelected, which may replace it. Code 3 sets it to
        // the stored back screen and sets restoreFlag. Code 1 on screen 1 before a game has
        // started redirects it to screen 8.
        showScreen(nextScreen, paramInt1);
      }
      else {
        onItemSelected(paramInt1, i, 0, 0);
        redrawFlag = 1;
      }
    }
  }

  private static void handleAction(int paramInt1, int paramInt2)
  {
    int i;
    // Title screen: after 10 idle frames the title slides up a pixel per frame to 36, then screen
    // 1 opens.
    if ((paramInt2 == 5) && 
      (paramInt1 == 0)) {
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
    if (paramInt2 == 2) {
      if (paramInt1 == 10) {
        titleScroll = 36;
      }
      if (paramInt1 == 1) {
        readTextInto(0, 0, canvas.firstLabel);
        readTextInto(0, 1, canvas.secondLabel);
        readTextInto(0, 2, canvas.thirdLabel);
        readTextInto(0, 3, canvas.fourthLabel);
        readTextInto(0, 4, canvas.fifthLabel);
        readTextInto(0, 5, canvas.sixthLabel);
        // The first two labels get their length byte raised by 2.
        canvas.firstLabel[0] = (byte)((canvas.firstLabel[0] & 0xFF) + 2);
        canvas.secondLabel[0] = (byte)((canvas.secondLabel[0] & 0xFF) + 2);
      }

      if (paramInt1 == 14) {
        refreshSelection();
      }
      if (paramInt1 == 15) {
        i = getEntryOffset(15, 2);
        menuData[(i + 18 + 0)] = (byte)(29 + optionIndex);
      }
      if (paramInt1 == 16) {
        i = getEntryOffset(16, 2);
        menuData[(i + 18 + 0)] = (byte)(34 + subOptionIndex);
      }
    }
    if (paramInt2 == 3) {
      if (paramInt1 == 5)
        canvas.saveSettings();
      if (paramInt1 == 10) {
        cursor = 0;
      }
    }
  }

  public static void render(Graphics paramGraphics, int paramInt)
  {
    paintScreen(paramGraphics);
    handleKeys(paramInt);
    if (resetPending)
      resetCommands(true);
  }

  public static int readBigEndianInt(byte[] paramArrayOfByte, int paramInt)
  {
    return (paramArrayOfByte[(paramInt + 0)] & 0xFF) << 24 | (paramArrayOfByte[(paramInt + 1)] & 0xFF) << 16 | (paramArrayOfByte[(paramInt + 2)] & 0xFF) << 8 | paramArrayOfByte[(paramInt + 3)] << 0 & 0xFF;
  }

  public static void writeBigEndianInt(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
  {
    paramArrayOfByte[(paramInt1 + 0)] = (byte)(paramInt2 >> 24 & 0xFF);
    paramArrayOfByte[(paramInt1 + 1)] = (byte)(paramInt2 >> 16 & 0xFF);
    paramArrayOfByte[(paramInt1 + 2)] = (byte)(paramInt2 >> 8 & 0xFF);
    paramArrayOfByte[(paramInt1 + 3)] = (byte)(paramInt2 >> 0 & 0xFF);
  }

  /**
   * Replaces both soft commands with blank ones and moves the canvas to state 3.
   */
  private static void resetCommands(boolean paramBoolean)
  {
    canvas.exitMode = 4;
    canvas.setState(3);
    resetPending = false;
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

  // picks a random table index for the current world and level whose entry equals paramInt
  private static int findMatchingKey(int paramInt) {
    byte[] arrayOfByte = { 0, 0, 0, 0, -1, -1, -1, -1, 1, 1, 1, -1, -1, -1, -1, -1, 1, 1, 0, 0, -1, -1, -1, -1, 1, -1, -1, -1, -1, -1, -1, -1, 1, -1, -1, -1, -1, -1, -1, -1, 2, 2, -1, -1, -1, -1, -1, -1, 0, 1, 2, 2, -1, -1, -1, -1, 0, 1, 2, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 2, 0, 1, -1, -1, -1, -1, -1, 0, 1, 2, 2, -1, -1, -1, -1, 1, 2, 0, -1, -1, -1, -1, -1 };

    int k = 0;

    // + binds tighter than <<, so this is (world*3+level)*8. World 1, level 2 gives 40. The
    // 96-entry table allows blocks 0..11.
    int m = canvas.currentWorld * 3 + canvas.currentLevel << 3;
    int n;

    do {
      // Draws up to 100 random slots from the 8-slot block, and -1 means none matched.
      n = m + (canvas.nextRandom() & 0x7);
      if (++k > 100)
        return -1;
    }while (paramInt != arrayOfByte[n]);

    // Returns -1 whenever the cursor's character is unchecked, even after a match.
    if (!optionChecked[cursor])
      return -1;
    return n;
  }

  /**
   * paramInt3 0 is activation. 1 and 4 are choice changes from the two step bits.
   */
  private static void onItemSelected(int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
    if (paramInt3 == 0) {
      if ((paramInt2 >= 4) && (paramInt2 <= 6)) {
        int i = getEntryOffset(4, 2);
        menuData[(i + 18 + 0)] = (byte)(22 + (paramInt2 - 4));
      }
      if (paramInt2 == 10) {
        // Steps through the five optionMap entries, then schedules resetCommands via resetPending.
        if (optionIndex < optionMap.length - 1) {
          optionIndex += 1;
        } else {
          resetPending = true;

          busy = false;
        }
      }
      if (paramInt2 == 14) {
        if (subOptionIndex < 2) {
          subOptionIndex += 1;
        } else {
          dialogOpen = false;
          busy = false;

          subOptionIndex = 0;
          canvas.exitMode = 2;
          canvas.gameMode = 2;
          canvas.setState(1);
        }
      }
      if (paramInt2 == 2) {
        canvas.saveSettings();
        canvas.setState(6);
      }
      if (paramInt2 == 3) {
        nextScreen = savedValue;
        restoreFlag = true;
      }
      if ((paramInt1 == 10) && (paramInt2 == 8)) {
        resetCommands(false);

        canvas.gameMode = 5;
        canvas.setState(3);
      }
      if (paramInt2 == 1) {
        if (!canvas.gameStarted) {
          if (screenId == 1) {
            nextScreen = 8;
          }
        }

        if (paramInt1 == 7) {
          canvas.loadWorld(canvas.currentWorld);
          canvas.startLevel(canvas.currentWorld, canvas.currentLevel);
          resetPending = true;
          busy = false;

          canvas.gameMode = 5;
        }
        else if ((paramInt1 == 9) || (paramInt1 == 8)) {
          canvas.startNewGame();
          busy = true;
          optionIndex = 0;
        }
      }
      if (paramInt2 == 9) {
        canvas.toggleMode(true);
      }
      if (((paramInt2 == 12) && (!busy) && (!dialogOpen)) || (paramInt1 == 14)) {
        int i;
        // Slot 0 counts as empty. Cursors 0, 1 and 2 each accept their own item values.
        if (canvas.itemSlot > 0)
          i = canvas.itemTable[(canvas.itemRow * 16 + canvas.itemSlot)];
        else {
          i = -1;
        }
        switch (cursor) {
        case 0:
          if ((i >= 0) && ((i == 8192) || (i == 131072))) {
            canvas.resumeFlag = true;
            resetCommands(false);

            canvas.gameMode = 5;
            canvas.setState(3);
          }
          break;
        case 1:
          if ((i >= 0) && (i == 32768)) {
            canvas.resumeFlag = true;
            resetCommands(false);

            canvas.gameMode = 5;
            canvas.setState(3);
          }
          break;
        case 2:
          if ((i >= 0) && (i == 16384)) {
            canvas.resumeFlag = true;
            resetCommands(false);

            canvas.gameMode = 5;
            canvas.setState(3);
          }
          break;
        }
      }
    }

    if (((paramInt3 == 1) || (paramInt3 == 4)) && 
      (paramInt2 == 7)) {
      canvas.settingValue = itemValues[0];
      if (canvas.settingValue == 1)
        canvas.applySetting(1, false);
    }
  }

  private static void refreshSelection()
  {
    // Flags and the screen 14 text stay unchanged while busy or a dialog is open.
    if ((busy) || (dialogOpen))
      return;
    int i = findMatchingKey(cursor);
    int j;
    if (canvas.itemSlot > 0)
      j = canvas.itemTable[(canvas.itemRow * 16 + canvas.itemSlot)];
    else {
      j = -1;
    }
    if ((j >= 0) && ((j == 8192) || (j == 131072))) {
      enabledFlags[0] = true;
    }
    else {
      enabledFlags[0] = false;
    }

    if ((j >= 0) && (j == 32768)) {
      enabledFlags[1] = true;
    }
    else {
      enabledFlags[1] = false;
    }

    if ((j >= 0) && (j == 16384)) {
      enabledFlags[2] = true;
    }
    else {
      enabledFlags[2] = false;
    }

    if (enabledFlags[cursor]) {
      int m = getEntryOffset(14, 2);
      menuData[(m + 18 + 0)] = (byte)(134 + cursor);
      // Text changed, so lines are rewrapped.
      layoutRows();
    }
    else if (i >= 0) {
      int m = getEntryOffset(14, 2);
      // findMatchingKey returns at most 95, so 38 + i stays below the 134.. range.
      menuData[(m + 18 + 0)] = (byte)(38 + i);
      layoutRows();
    }
    else {
      int m = getEntryOffset(14, 2);
      menuData[(m + 18 + 0)] = (byte)142;
      layoutRows();
    }
  }

  private static void drawTitle(Graphics paramGraphics, int paramInt) {
    paramGraphics.setColor(15658700);
    paramGraphics.fillRect(0, 0, 128, 127);
    paramGraphics.drawImage(titleBackImage, 0, -titleScroll, Graphics.TOP | Graphics.LEFT);
    // y is 41 minus titleScroll.
    paramGraphics.drawImage(titleImages[0], 64, 36 - titleScroll + 5, Graphics.TOP | Graphics.HCENTER);
  }

  /**
   * Only code 11 draws anything, and it returns 1. It leaves the clip at full screen, so callers
   * reset it.
   */
  private static int drawOptionBoxes(Graphics paramGraphics, int paramInt, int paramInt2, int paramInt3, int paramInt4, int paramInt5, boolean paramBoolean) {
    int i = 0;
    int j;
    int k;
    switch (paramInt2) {
    case 11:
      paramGraphics.setClip(0, 0, 128, 127);
      j = 17;
      paramGraphics.setColor(16711680);
      if ((!busy) && (!dialogOpen)) {
        // Red frame behind the cursor box. Boxes sit at x 16, 53 and 90.
        paramGraphics.fillRect(j + cursor * (j + 20) - 3, 4, 25, 25);
      }

      for (k = 0; k < 3; k++) {
        paramGraphics.setColor(3394815);
        paramGraphics.setClip(j + k * (j + 20) - 1, 6, 21, 21);
        paramGraphics.fillRect(j + k * (j + 20) - 1, 6, 21, 21);
        paramGraphics.drawImage(characterImages[k], j + k * (j + 20) - 1, 6, Graphics.TOP | Graphics.LEFT);

        // In busy or dialog mode exactly one box is checked, chosen from optionMap or
        // subOptionMap.
        if ((busy) || (dialogOpen)) {
          optionChecked[0] = false;
          optionChecked[1] = false;
          optionChecked[2] = false;
          if (busy) {
            if (optionIndex >= 0)
              optionChecked[optionMap[optionIndex]] = true;
          }
          else if (subOptionIndex >= 0)
            optionChecked[subOptionMap[subOptionIndex]] = true;
        }
        if (!optionChecked[k]) {
          paramGraphics.setColor(0);
          int m = j + k * (j + 20) - 1;
          int n = 6;
          // Unchecked boxes get a 6 by 6 grid of 3-pixel dots.
          for (int i1 = 0; i1 < 21; i1 += 4) {
            for (int i2 = 0; i2 < 21; i2 += 4) {
              paramGraphics.fillRect(m + i1, n + i2, 3, 3);
            }
          }
        }
      }
      i = 1;
    }

    return i;
  }
}
