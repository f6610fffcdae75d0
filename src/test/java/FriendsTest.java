/*
 * Takes a new game into play and checks the friends screen, screen 14, which soft command 1 opens
 * from play. On a friend's cell the right friend is offered with Call, which opens the way;
 * another friend gets no Call; away from friend cells a hint or nothing is shown. newGame goes
 * from main-menu row 1 through the five-line opening dialog into state 3. friends(n) opens screen
 * 14 and presses RIGHT until MenuScreen.cursor is on friend n.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;

public class FriendsTest extends Phone {
  @Before
  public void newGame() throws Exception {
    moveTo(1);
    press(Canvas.FIRE);
    press(Canvas.FIRE);
    for (int i = 0; i < 5; i++)
      soft(0);
    waitFor(() -> canvas.state == 3);
  }

  /** The friends screen from play, with the cursor on friend n. */
  private void friends(int n) throws Exception {
    soft(1);
    assertEquals(14, screen());
    while (MenuScreen.cursor != n)
      press(Canvas.RIGHT);
  }

  @Test
  public void onAFriendsCellThatFriendIsOfferedAndCallOpensTheWay() throws Exception {
    // Cells 0 to 2 hold 0, so each RIGHT steps on; cell 3 is nonzero, so play would refuse a
    // fourth step.
    for (int i = 0; i < 3; i++)
      press(Canvas.RIGHT);
    assertEquals(8192, canvas.itemTable[3]);
    MenuScreen.cursor = 0;
    soft(1);
    assertEquals(134, firstEntryText(14));
    assertEquals("Call", MainCanvas.softCommands[0].getLabel());
    // After Call the canvas returns to state 3, and that frame sees friendCalled and zeroes
    // itemTable[0 * 16 + 3]; with the cell now 0, RIGHT reaches cell 4.
    soft(0);
    waitFor(() -> canvas.state == 3);
    assertEquals(0, canvas.itemTable[3]);
    assertFalse(canvas.friendCalled);
    press(Canvas.RIGHT);
    assertEquals(4, canvas.itemSlot);
  }

  @Test
  public void anotherFriendIsNotOfferedThereAndCallDoesNothing() throws Exception {
    for (int i = 0; i < 3; i++)
      press(Canvas.RIGHT);
    MenuScreen.cursor = 1;
    soft(1);
    assertEquals(142, firstEntryText(14));
    // With no label, soft command 0 does nothing here: the screen and the blocking cell both stay.
    assertEquals("", MainCanvas.softCommands[0].getLabel());
    soft(0);
    assertEquals(14, screen());
    assertEquals(8192, canvas.itemTable[3]);
  }

  @Test
  public void awayFromFriendsTheLevelsHintOrNoHintIsShown() throws Exception {
    // after the opening dialog only its last speaker, Melman, is checked, and only a checked
    // friend gives hints
    canvas.startLevel(0, 1);
    friends(1);
    // Only the range is asserted: the text number, less 38, must be 8, 9 or 10.
    int hint = firstEntryText(14) - 38;
    assertTrue(hint >= 8 && hint <= 10);
    press(Canvas.RIGHT);
    assertEquals(142, firstEntryText(14));
    press(Canvas.RIGHT);
    assertEquals(142, firstEntryText(14));
    // The right action on screen 14 goes to screen 10, the same screen soft command 0 opens from
    // play.
    soft(1);
    assertEquals(10, screen());
  }
}
