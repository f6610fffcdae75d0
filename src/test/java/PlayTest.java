/*
 * Plays through starting, pausing, resuming, continuing after a restart and walking levels.
 * startThroughTheOpeningDialog steps the five lines of screen 15 with soft command 0 into state 3.
 * Other tests then set the world and slot directly with loadWorld, startLevel and itemSlot, and
 * drive play with RIGHT, LEFT and the two soft commands.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import org.junit.Test;

public class PlayTest extends Phone {
  /** Start on screen 8 or 9, then the opening dialog, each line with its speaker's box clear. */
  private void startThroughTheOpeningDialog() throws Exception {
    press(Canvas.FIRE);
    for (int i = 0; i < 5; i++) {
      assertEquals(15, screen());
      assertEquals(29 + i, firstEntryText(15));
      for (int k = 0; k < 3; k++)
        assertEquals(k == MenuScreen.openingSpeakers[i], MenuScreen.friendChecked[k]);
      soft(0);
    }
    waitFor(() -> canvas.state == 3);
    assertEquals(5, canvas.gameMode);
    // None of the three goes below 0, so a sum of 0 means world 0, level 0 and cell 0.
    assertEquals(0, canvas.currentWorld + canvas.currentLevel + canvas.itemSlot);
  }

  private void toPlay() throws Exception {
    // FIRE on row 0 of the main menu first opens screen 8 or 9.
    press(Canvas.FIRE);
    startThroughTheOpeningDialog();
  }

  @Test
  public void playBeforeAnyGameStartsOneThroughScreen8() throws Exception {
    press(Canvas.FIRE);
    assertEquals(8, screen());
    startThroughTheOpeningDialog();
  }

  @Test
  public void newGameStartsOneThroughScreen9() throws Exception {
    moveTo(1);
    press(Canvas.FIRE);
    assertEquals(9, screen());
    startThroughTheOpeningDialog();
  }

  @Test
  public void continueAfterANewStartPlaysTheSavedWorldAndLevel() throws Exception {
    toPlay();
    // Exit and restart keep the in-memory record store. After them, row 0 opens screen 7 and FIRE
    // resumes world 2, level 1. Cell 6 of row 1, at index 16 + 6, shows that world 2's data was
    // loaded again.
    canvas.loadWorld(2);
    canvas.startLevel(2, 1);
    soft(0);
    exit();
    restart();
    press(Canvas.FIRE);
    assertEquals(7, screen());
    press(Canvas.FIRE);
    waitFor(() -> canvas.state == 3);
    assertEquals(2, canvas.currentWorld);
    assertEquals(1, canvas.currentLevel);
    assertEquals(131072, canvas.itemTable[16 + 6]);
  }

  @Test
  public void pauseAndResumeGoBackToPlayWhereItWas() throws Exception {
    // Two steps put the player on cell 2. Pause and resume must keep the slot, and each screen
    // change must leave exactly the two commands on the canvas.
    toPlay();
    press(Canvas.RIGHT);
    press(Canvas.RIGHT);
    soft(0);
    assertEquals(10, screen());
    assertEquals(2, commands().size());
    assertEquals("Select", ((Command) commands().get(0)).getLabel());
    press(Canvas.FIRE);
    waitFor(() -> canvas.state == 3);
    assertEquals(2, canvas.itemSlot);
    assertEquals(2, commands().size());
    soft(1);
    assertEquals(14, screen());
    assertEquals(2, commands().size());
  }

  @Test
  public void mainMenuFromPauseEndsTheGameAndContinueIsStillOffered() throws Exception {
    // Row 4 of the pause screen ends the game, so gameMode becomes 2. gameStarted stays true, so
    // row 0 then opens screen 7.
    toPlay();
    soft(0);
    moveTo(4);
    press(Canvas.FIRE);
    waitForMainMenu();
    assertEquals(2, canvas.gameMode);
    press(Canvas.FIRE);
    assertEquals(7, screen());
  }

  @Test
  public void lastWayOutRunsTheClosingDialogIntoTheFrontMenu() throws Exception {
    // With world 3 and level 2, endLevel has no next level and opens screen 16. Its three lines,
    // texts 34 to 36, each step with soft command 0; after the last one the front menu returns.
    toPlay();
    canvas.loadWorld(3);
    canvas.startLevel(3, 2);
    canvas.itemSlot = 15;
    press(Canvas.RIGHT);
    for (int i = 0; i < 3; i++) {
      assertEquals(16, screen());
      assertEquals(34 + i, firstEntryText(16));
      soft(0);
    }
    waitForMainMenu();
    assertEquals(2, canvas.gameMode);
    assertFalse(MenuScreen.inClosingDialog);
  }

  @Test
  public void friendCellBlocksAndLevelsAndWorldsAdvance() throws Exception {
    // The fourth RIGHT is refused at cell 3. From cell 15 of level 0 the next level starts at row
    // 1, cell 0. From level 2, world 1 is loaded; its cell 4 holds 32768.
    toPlay();
    for (int i = 0; i < 4; i++)
      press(Canvas.RIGHT);
    assertEquals(3, canvas.itemSlot);
    assertEquals(8192, canvas.itemTable[3]);
    press(Canvas.LEFT);
    assertEquals(2, canvas.itemSlot);
    canvas.itemSlot = 15;
    press(Canvas.RIGHT);
    assertEquals(1, canvas.currentLevel);
    assertEquals(1, canvas.itemRow);
    assertEquals(0, canvas.itemSlot);
    canvas.startLevel(0, 2);
    canvas.itemSlot = 15;
    press(Canvas.RIGHT);
    assertEquals(1, canvas.currentWorld);
    assertEquals(0, canvas.currentLevel);
    assertEquals(32768, canvas.itemTable[4]);
  }
}
