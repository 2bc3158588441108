/*
 * Runs in name order on one booted game, each test starting where the last one left the menu. It
 * covers the music prompt, the title sweep and menu slide, cursor wrapping, and the sound, help,
 * developers, about and exit entries. Statics and the MIDlet persist between tests, and job08
 * closes the MIDlet, so the order cannot change.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1, 2 and 4 to 8: the start, the main menu and its entries, in the order a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

   @BeforeClass
   public static void boot() {
      Phone.boot();
   }

   @Test
   public void job01StartShowsTheLogoThenAsksForMusicAndLeftSoftTurnsItOn() {
      // logo1.png was shown and logo2.png is missing, so the prompt came
      assertEquals(2, Phone.field("logoIndex"));
      // Left soft at the prompt turns the music on, creates the midi object and moves on to state
      // 1.
      Phone.press(Phone.LEFT_SOFT);
      Phone.waitForState(1);
      assertTrue((Boolean) Phone.field("soundOn"));
      assertNotNull(Phone.field("midi"));
   }

   @Test
   public void job02MenuSweepsSlidesAndWrapsOverSixEntries() {
      Image title = ((Image[]) Phone.field("menuImages"))[1];
      Phone.press(Phone.CENTRE);
      // The first centre press starts the sweep with sweepX at half the title image's width.
      assertEquals(title.getWidth() / 2, Phone.field("sweepX"));
      Phone.waitUntil("the title sweep", () -> (Boolean) Phone.field("slideDone"));
      // The slide has still not begun after the sweep finishes; it waits for a second centre
      // press.
      assertFalse((Boolean) Phone.field("slideStarted"));
      Phone.press(Phone.CENTRE);
      assertTrue((Boolean) Phone.field("slideStarted"));
      Phone.waitUntil("the menu slide", () -> (Integer) Phone.field("slideX") >= 240 - title.getWidth());
      assertEquals(0, Phone.field("cursor"));
      // The cursor wraps: up from 0 gives 5 and down from 5 gives 0, so there are six entries.
      Phone.press(Phone.UP);
      assertEquals(5, Phone.field("cursor"));
      Phone.press(Phone.DOWN);
      assertEquals(0, Phone.field("cursor"));
      // Two presses of key 56 take the cursor from 0 to 2, and two of key 50 bring it back, so
      // each press moves one entry.
      Phone.press(56, 56);
      assertEquals(2, Phone.field("cursor"));
      Phone.press(50, 50);
      assertEquals(0, Phone.field("cursor"));
   }

   @Test
   public void job04SoundEntryTogglesTheMusicAndReturnsToTheMenu() {
      Phone.choose(1);
      assertEquals(5, Phone.state());
      // Left turns the music off and drops the midi object; right brings both back.
      Phone.press(Phone.LEFT);
      assertFalse((Boolean) Phone.field("soundOn"));
      assertNull(Phone.field("midi"));
      Phone.press(Phone.RIGHT);
      assertTrue((Boolean) Phone.field("soundOn"));
      assertNotNull(Phone.field("midi"));
      Phone.press(Phone.RIGHT_SOFT);
      assertEquals(1, Phone.state());
   }

   @Test
   public void job05HelpScrollsUntilItsLastEightLinesShow() {
      Phone.choose(2);
      assertEquals(3, Phone.state());
      int lines = ((String[]) Phone.field("lines")).length;
      // Pressing down once per line overshoots on purpose: scrollY stops at lines - 8, which keeps
      // the last eight lines on show. One press up then gives lines - 9.
      for (int i = 0; i < lines; i++) Phone.press(Phone.DOWN);
      assertEquals(lines - 8, Phone.field("scrollY"));
      Phone.press(Phone.UP);
      assertEquals(lines - 9, Phone.field("scrollY"));
      Phone.press(Phone.LEFT_SOFT);
      assertEquals(1, Phone.state());
   }

   @Test
   public void job06DevelopersShowsTheDevelopersText() {
      Phone.choose(3);
      assertEquals(6, Phone.state());
      assertEquals("Program", ((String[]) Phone.field("lines"))[0]);
      assertTrue(String.join(" ", (String[]) Phone.field("lines")).contains("developers"));
      // Right soft returns to the menu, which the next test chooses from.
      Phone.press(Phone.RIGHT_SOFT);
   }

   @Test
   public void job07AboutShowsTheAboutText() {
      Phone.choose(4);
      assertEquals(7, Phone.state());
      assertTrue(String.join(" ", (String[]) Phone.field("lines")).contains("Version 1.0"));
      Phone.press(Phone.RIGHT_SOFT);
   }

   @Test
   public void job08ExitDestroysTheMidlet() {
      // Exit is tested last because it ends the MIDlet the other tests need.
      assertTrue(Phone.midletRunning());
      Phone.choose(5);
      Phone.waitUntil("the MIDlet to close", () -> !Phone.midletRunning());
   }
}
