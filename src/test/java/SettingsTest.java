/*
 * Checks the sound setting on screen 5, which each test opens from main-menu row 2. RIGHT toggles
 * settingValue; the setting survives Exit and a new start; a sound is asked for only when
 * switching it on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;

public class SettingsTest extends Phone {
  @Before
  public void openSettings() throws Exception {
    moveTo(2);
    press(Canvas.FIRE);
    assertEquals(5, screen());
  }

  @Test
  public void soundSavedByTheMenuComesBackAfterANewStart() throws Exception {
    assertEquals(0, canvas.settingValue);
    assertFalse(canvas.gameStarted);
    assertEquals(0, canvas.currentWorld + canvas.currentLevel);
    // Switches sound on. Leaving with soft command 1, then Exit and restart, must read back 1 from
    // the record store.
    press(Canvas.RIGHT);
    soft(1);
    assertEquals(1, screen());
    exit();
    restart();
    assertEquals(1, canvas.settingValue);
  }

  @Test
  public void switchingSoundOnAsksForTheSoundAndOffDoesNot() throws Exception {
    // playSound sets soundPlaying only while settingValue is 1. Switching on therefore records
    // sound 1, and after resetting to 0, switching off leaves it at 0.
    press(Canvas.RIGHT);
    assertEquals(1, canvas.settingValue);
    assertEquals(1, canvas.soundPlaying);
    canvas.soundPlaying = 0;
    press(Canvas.RIGHT);
    assertEquals(0, canvas.settingValue);
    assertEquals(0, canvas.soundPlaying);
  }
}
