import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The canvas: its loop, keys, text drawing, saved settings and the state machine (1 front menu,
 * 2 menu shown, 3 play, 6 exit). The menu is drawn by MenuScreen into an offscreen image of the
 * 128 by 127 screen.
 *
 * The level play here is a plain stand-in for the game, which is not part of this code: a level
 * is a row of 16 cells (itemTable, loaded per world from /levels.bin) that the player walks with
 * LEFT and RIGHT; a friend's cell lets the player on but not past until that friend has helped,
 * and stepping right from cell 15 ends the level.
 */
class MainCanvas extends Canvas implements Runnable, CommandListener {
  static MenuScreen currentMenu;
  static Command[] softCommands = new Command[2];
  static int[] layoutValues = new int[318];
  static final Object frameLock = new Object();
  private static boolean stopped;
  private Madagascar midlet;
  private Thread loop;
  boolean paused;
  private Font textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  private Image screen = Image.createImage(128, 127);
  int keyBits;
  int state;
  private int requestedState;
  private Random random = new Random();
  private Player player;
  int soundPlaying;
  int settingValue;
  boolean gameStarted;
  int currentWorld;
  int currentLevel;
  int gameMode;
  int exitMode;
  int[] itemTable = new int[48];
  int itemRow;
  int itemSlot;
  boolean friendCalled;
  byte[] worldLabel = new byte[16];
  byte[] levelLabel = new byte[16];
  byte[] pauseLabel = new byte[16];
  byte[] friendsLabel = new byte[16];
  byte[] friendCellLabel = new byte[16];
  byte[] wayOutLabel = new byte[16];

  MainCanvas(Madagascar midlet) {
    this.midlet = midlet;
    stopped = false;
    layoutValues[317] = textFont.getHeight();
    for (int i = 0; i < 2; i++) {
      softCommands[i] = new Command("  ", Command.SCREEN, i);
      addCommand(softCommands[i]);
    }
    setCommandListener(this);
    currentMenu = new MenuScreen(this);
    setState(1);
  }

  void start() {
    synchronized (frameLock) {
      paused = false;
      if (loop == null) {
        loop = new Thread(this);
        loop.start();
      }
    }
  }

  static void shutdown() {
    synchronized (frameLock) {
      stopped = true;
      if (currentMenu != null) {
        MenuScreen.releaseResources();
        currentMenu = null;
      }
    }
  }

  public void run() {
    for (;;) {
      synchronized (frameLock) {
        if (paused || stopped || state == 6) {
          loop = null;
          break;
        }
        frame();
      }
      repaint();
      serviceRepaints();
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
      }
    }
    if (state == 6) {
      midlet.destroyApp(true);
      midlet.notifyDestroyed();
    }
  }

  private void frame() {
    if (requestedState != 0) {
      state = requestedState;
      requestedState = 0;
      if (state == 1) {
        // the commands on the canvas are always softCommands: showScreen removes them
        MenuScreen.commandsAdded = true;
        MenuScreen.loadResources();
        state = 2;
      }
      // the friend called on the friends screen has helped: the way on is open
      if (state == 3 && friendCalled) {
        itemTable[itemRow * 16 + itemSlot] = 0;
        friendCalled = false;
      }
    }
    int bits;
    synchronized (this) {
      bits = keyBits;
      keyBits = 0;
    }
    if (state == 2)
      MenuScreen.render(screen.getGraphics(), bits);
    if (state == 3)
      play(screen.getGraphics(), bits);
  }

  private void play(Graphics g, int bits) {
    if ((bits & 0x30) != 0) {
      openScreen((bits & 0x10) != 0 ? 10 : 14);
      return;
    }
    if (gameMode == 5) {
      if ((bits & 0x1) != 0 && itemSlot > 0)
        itemSlot--;
      if ((bits & 0x2) != 0 && itemTable[itemRow * 16 + itemSlot] == 0) {
        if (itemSlot < 15)
          itemSlot++;
        else
          endLevel();
      }
    }
    if (state != 3)
      return;
    g.setColor(15658700);
    g.fillRect(0, 0, 128, 127);
    g.setFont(textFont);
    g.setColor(0x333300);
    worldLabel[worldLabel[0]] = (byte)('1' + currentWorld);
    levelLabel[levelLabel[0]] = (byte)('1' + currentLevel);
    drawLabel(g, worldLabel, 4, 4, Graphics.TOP | Graphics.LEFT);
    drawLabel(g, levelLabel, 124, 4, Graphics.TOP | Graphics.RIGHT);
    // MicroEmulator shows the first soft command on the right soft key and the second on the left
    drawLabel(g, pauseLabel, 124, 112, Graphics.TOP | Graphics.RIGHT);
    drawLabel(g, friendsLabel, 4, 112, Graphics.TOP | Graphics.LEFT);
    int cell = itemTable[itemRow * 16 + itemSlot];
    if (itemSlot > 0 && cell != 0)
      drawLabel(g, friendCellLabel, 64, 80, Graphics.TOP | Graphics.HCENTER);
    if (itemSlot == 15)
      drawLabel(g, wayOutLabel, 64, 80, Graphics.TOP | Graphics.HCENTER);
    for (int i = 0; i < 16; i++) {
      cell = itemTable[itemRow * 16 + i];
      g.setColor(cell == 32768 ? 0xFFCC00 : cell == 16384 ? 0x333333 : cell != 0 ? 0x9966CC : i == 15 ? 0x33CC33 : 0xFFFFFF);
      g.fillRect(i * 8, 56, 7, 12);
    }
    g.setColor(0xCC0000);
    g.fillRect(itemSlot * 8 + 1, 44, 5, 10);
  }

  private void drawLabel(Graphics g, byte[] label, int x, int y, int anchor) {
    drawChars(g, label, 1, label[0] & 0xFF, x, y, anchor);
  }

  /** Opens a menu screen from play; showScreen takes the blank play commands off the canvas. */
  private void openScreen(int n) {
    MenuScreen.commandsAdded = true;
    MenuScreen.showScreen(n, 10);
    state = 2;
  }

  /** The next level, the next world after the third, and after the last the closing dialog. */
  private void endLevel() {
    if (currentLevel < 2) {
      startLevel(currentWorld, currentLevel + 1);
    } else if (currentWorld < 3) {
      loadWorld(currentWorld + 1);
      startLevel(currentWorld + 1, 0);
    } else {
      MenuScreen.inClosingDialog = true;
      MenuScreen.closingLine = 0;
      openScreen(16);
    }
  }

  void setState(int n) {
    requestedState = n;
  }

  protected void paint(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, getWidth(), getHeight());
    g.drawImage(screen, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
  }

  protected void keyPressed(int keyCode) {
    int action = getGameAction(keyCode);
    int bit = action == LEFT ? 0x1 : action == RIGHT ? 0x2 : action == UP ? 0x4 : action == DOWN ? 0x8 : action == FIRE ? 0x40 : 0;
    synchronized (this) {
      keyBits |= bit;
    }
  }

  public void commandAction(Command c, Displayable d) {
    synchronized (this) {
      keyBits |= c == softCommands[0] ? 0x10 : c == softCommands[1] ? 0x20 : 0;
    }
  }

  private static char[] toChars(byte[] text, int off, int len) {
    char[] chars = new char[len];
    for (int i = 0; i < len; i++)
      chars[i] = (char)(text[off + i] & 0xFF);
    return chars;
  }

  void drawChars(Graphics g, byte[] text, int off, int len, int x, int y, int anchor) {
    g.drawChars(toChars(text, off, len), 0, len, x, y, anchor);
  }

  int charsWidth(byte[] text, int off, int len) {
    return textFont.charsWidth(toChars(text, off, len), 0, len);
  }

  byte[] loadBinary(String name, int size) throws IOException {
    InputStream in = getClass().getResourceAsStream(name);
    byte[] data = new byte[size];
    for (int n = 0, r; n < size && (r = in.read(data, n, size - n)) > 0; n += r);
    in.close();
    return data;
  }

  int nextRandom() {
    return random.nextInt();
  }

  /** Reads what saveSettings wrote; with nothing saved the fields keep their defaults. */
  void initMenuState() {
    try {
      RecordStore store = RecordStore.openRecordStore("settings", true);
      if (store.getNumRecords() > 0) {
        byte[] data = store.getRecord(1);
        settingValue = MenuScreen.readBigEndianInt(data, 0);
        gameStarted = MenuScreen.readBigEndianInt(data, 4) != 0;
        currentWorld = MenuScreen.readBigEndianInt(data, 8);
        currentLevel = MenuScreen.readBigEndianInt(data, 12);
      }
      store.closeRecordStore();
    } catch (Exception e) {
    }
  }

  void saveSettings() {
    byte[] data = new byte[16];
    MenuScreen.writeBigEndianInt(data, 0, settingValue);
    MenuScreen.writeBigEndianInt(data, 4, gameStarted ? 1 : 0);
    MenuScreen.writeBigEndianInt(data, 8, currentWorld);
    MenuScreen.writeBigEndianInt(data, 12, currentLevel);
    try {
      RecordStore store = RecordStore.openRecordStore("settings", true);
      if (store.getNumRecords() > 0)
        store.setRecord(1, data, 0, 16);
      else
        store.addRecord(data, 0, 16);
      store.closeRecordStore();
    } catch (Exception e) {
    }
  }

  /** Plays sound n (the resource /sound<n>.wav) while the sound setting is on. */
  void playSound(int sound, boolean loop) {
    if (settingValue != 1)
      return;
    soundPlaying = sound;
    try {
      if (player != null)
        player.close();
      player = Manager.createPlayer(getClass().getResourceAsStream("/sound" + sound + ".wav"), "audio/x-wav");
      player.setLoopCount(loop ? -1 : 1);
      player.start();
    } catch (Exception e) {
    }
  }

  void startNewGame() {
    loadWorld(0);
    startLevel(0, 0);
    gameMode = 5;
  }

  /** World w's three levels of 16 cells from /levels.bin, big-endian ints. */
  void loadWorld(int world) {
    try {
      byte[] data = loadBinary("/levels.bin", 768);
      for (int i = 0; i < 48; i++)
        itemTable[i] = MenuScreen.readBigEndianInt(data, world * 192 + i * 4);
    } catch (IOException e) {
    }
  }

  void startLevel(int world, int level) {
    currentWorld = world;
    currentLevel = level;
    itemRow = level;
    itemSlot = 0;
    gameStarted = true;
  }

  /** With true, ends the running game and returns to the front menu; the progress stays. */
  void endGame(boolean end) {
    if (end) {
      gameMode = 2;
      setState(1);
    }
  }
}
