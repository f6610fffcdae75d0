/*
 * Checks the menu the phone reaches after start: the soft-key label, wrapping of the main-menu
 * rows, the help and about screens, Exit, and pause and resume through the MIDlet's lifecycle
 * calls. Each test starts on a freshly started MIDlet and ends with stop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class MenuTest extends Phone {
  @Test
  public void titleScrollsIntoMainMenuWithSoftKeyLabelsFromTheTable() throws Exception {
    assertEquals(1, screen());
    assertEquals("Select", MainCanvas.softCommands[0].getLabel());
  }

  @Test
  public void mainMenuSelectionWrapsAndARowOpensItsScreenAndBackReturns() throws Exception {
    // UP on row 0 wraps to row 5, and DOWN on row 5 wraps back to row 0.
    press(Canvas.UP);
    assertEquals(5, menu("selectedIndex"));
    press(Canvas.DOWN);
    assertEquals(0, menu("selectedIndex"));
    moveTo(3);
    press(Canvas.FIRE);
    assertEquals(3, screen());
    soft(1);
    assertEquals(1, screen());
  }

  @Test
  public void helpTopicShowsItsOwnTextWrappedAndPagedWithDown() throws Exception {
    moveTo(3);
    press(Canvas.FIRE);
    // On screen 3, DOWN and FIRE open the second topic on screen 4.
    press(Canvas.DOWN);
    press(Canvas.FIRE);
    assertEquals(4, screen());
    assertEquals(23, firstEntryText(4));
    int lines = menu("lineCount");
    assertTrue(lines > 6);
    press(Canvas.DOWN);
    int page = menu("firstLine");
    assertTrue(page > 0 && page < lines);
    press(Canvas.UP);
    assertEquals(0, menu("firstLine"));
  }

  @Test
  public void aboutListPagesWithDown() throws Exception {
    moveTo(4);
    press(Canvas.FIRE);
    assertEquals(6, screen());
    press(Canvas.DOWN);
    assertEquals(3, menu("firstItem"));
    soft(1);
    assertEquals(1, screen());
  }

  @Test
  public void exitEndsTheMidlet() throws Exception {
    exit();
  }

  @Test
  public void pauseStopsTheLoopAndStartRunsItAgainAndRepaints() throws Exception {
    // Holding frameLock means the loop is not inside a frame. Its next check therefore sees paused
    // and ends the loop.
    synchronized (MainCanvas.frameLock) {
      midlet.pauseApp();
    }
    // Six 50 ms frames' worth of waiting, so the loop has time to stop.
    Thread.sleep(300);
    assertEquals(10, MenuScreen.redrawFlag);
    midlet.startApp();
    waitFor(() -> MenuScreen.redrawFlag == 0);
  }
}
