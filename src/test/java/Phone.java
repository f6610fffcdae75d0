import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import org.microemu.MIDletBridge;
import org.junit.After;
import org.junit.Before;
import org.microemu.app.Headless;

/** Runs the MIDlet in MicroEmulator, headless and in-process, and works its keys. */
public class Phone {
  static Madagascar midlet;
  static MainCanvas canvas;

  @Before
  public void startPhone() throws Exception {
    start();
  }

  @After
  public void stopPhone() throws Exception {
    stop();
  }

  /** A fresh start, with an empty record store, until the title has scrolled into the main menu. */
  static void start() throws Exception {
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Madagascar"});
    midlet = (Madagascar) MIDletBridge.getCurrentMIDlet();
    waitForMainMenu();
  }

  /** A new start of the MIDlet after Exit, on the same record store. */
  static void restart() throws Exception {
    midlet = new Madagascar();
    midlet.startApp();
    waitForMainMenu();
  }

  static void waitForMainMenu() throws Exception {
    waitFor(() -> Display.getDisplay(midlet).getCurrent() instanceof MainCanvas && screen() == 0);
    canvas = (MainCanvas) Display.getDisplay(midlet).getCurrent();
    waitFor(() -> screen() == 1 && MenuScreen.redrawFlag == 0);
    nextFrame();
  }

  /** Ends the MIDlet as Exit does, so that no loop runs into the next test. */
  static void stop() throws Exception {
    canvas.setState(6);
    waitFor(() -> MainCanvas.currentMenu == null);
  }

  static void press(int gameAction) throws Exception {
    canvas.keyPressed(canvas.getKeyCode(gameAction));
    settle();
  }

  /** Soft command 0 (the menu's left action) or 1 (its right action). */
  static void soft(int i) throws Exception {
    canvas.commandAction(MainCanvas.softCommands[i], canvas);
    settle();
  }

  /** Waits for the frame that takes the keys and for the next one, which paints what they opened. */
  static void settle() throws Exception {
    nextFrame();
    canvas.keyBits = 0x80;
    nextFrame();
  }

  private static void nextFrame() throws Exception {
    waitFor(() -> canvas.keyBits == 0);
    synchronized (MainCanvas.frameLock) {
    }
  }

  /** Exit on the main menu or the pause screen; the loop ends, so no frame is waited for. */
  static void exit() throws Exception {
    moveTo(5);
    canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
    waitFor(() -> MainCanvas.currentMenu == null);
  }

  static void waitFor(Callable<Boolean> condition) throws Exception {
    for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20))
      if (System.currentTimeMillis() > end)
        throw new AssertionError("timed out");
  }

  static void moveTo(int row) throws Exception {
    while (menu("selectedIndex") != row)
      press(Canvas.DOWN);
  }

  /** The commands on the canvas. */
  static Vector commands() throws Exception {
    Method m = Displayable.class.getDeclaredMethod("getCommands");
    m.setAccessible(true);
    return (Vector) m.invoke(canvas);
  }

  /** A private static int of MenuScreen. */
  static int menu(String field) throws Exception {
    Field f = MenuScreen.class.getDeclaredField(field);
    f.setAccessible(true);
    return f.getInt(null);
  }

  static int screen() throws Exception {
    return menu("screenId");
  }

  /** The text number of entry 0 of a screen, which screens 4, 14, 15 and 16 rewrite. */
  static int firstEntryText(int screen) throws Exception {
    Method m = MenuScreen.class.getDeclaredMethod("getEntryOffset", int.class, int.class);
    m.setAccessible(true);
    return MenuScreen.menuData[(Integer) m.invoke(null, screen, 2) + 18] & 0xFF;
  }
}
