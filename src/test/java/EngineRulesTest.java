/*
 * Checks engine parts on an idle game booted to the music prompt, mostly by reaching GameCanvas's
 * private methods and fields through Phone's reflection helpers. It covers map tile offsets and
 * scrolling, sprite sheet parsing, geometry and collision, string splitting, table and text
 * reading, number layout, and the two record stores.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The parts under the play: map tiling, sprite sheets, tables and texts, numbers, record stores. */
public class EngineRulesTest {

   @BeforeClass
   public static void boot() {
      Phone.bootIdle();
   }

   @Test
   public void mapTilesAdvanceAndWrapAsOneStrip() throws Exception {
      Stage stage = new Stage(0, true);
      Field tiles = Stage.class.getDeclaredField("tileOffsets");
      tiles.setAccessible(true);
      // A new stage's three tiles start 240 apart, from 80 down to -400.
      assertArrayEquals(new int[] { 80, -160, -400 }, (int[]) tiles.get(stage));
      for (int i = 0; i < 241; i++) stage.moveTiles(1);
      int[] offsets = ((int[]) tiles.get(stage)).clone();
      Arrays.sort(offsets);
      // After 241 one-step moves, the other two tiles read -159 and 81. The tile that began at 80
      // would be at 321 and shows as -399 instead, 720 (three tiles of 240) higher, so the strip
      // has wrapped. Sorting is needed because the wrap changes which tile comes first.
      assertArrayEquals(new int[] { -399, -159, 81 }, offsets);
      assertEquals(241, stage.progress);
      stage.scroll(-5);
      // Scrolling by a negative step from 0 leaves offsetX at 0, so the offset does not go below
      // zero.
      assertEquals(0, stage.offsetX);
   }

   @Test
   public void spriteSheetWithABadHeaderStaysUnloadedAndHarmless() {
      Graphics g = Image.createImage(240, 320).getGraphics();
      // The first path is a map file and the second a sheet with a bad version. Neither loads, yet
      // draw still runs and nothing collides, even with a full-screen box.
      for (String path : new String[] { "/map/0.map", "/badversion.sprite" }) {
         SpriteSheet sheet = new SpriteSheet(path, "/man/e0.png");
         sheet.draw(g);
         assertFalse(sheet.intersects(0, 0, 240, 320));
      }
   }

   @Test
   public void spriteSheetPartsFramesAndFinished() {
      SpriteSheet sheet = new SpriteSheet("/blowup/bz1.sprite", "/blowup/bz1.png");
      sheet.setOffset(100, 50);
      // With the offset at 100,50, part 0 starts at 86 and is 28 wide, so it spans 14 on either
      // side of x 100. The sheet's right edge is 114 and its bottom 64, 14 below the offset.
      assertEquals(86, sheet.getPartX(0));
      assertEquals(36, sheet.getPartY(0));
      assertEquals(28, sheet.getPartWidth(0));
      assertEquals(64, sheet.getBottom());
      assertEquals(114, sheet.getRight());
      // The edges are inclusive: a box starting at 114,64 touches the sheet, but one starting at
      // 115 does not.
      assertTrue(sheet.intersects(114, 64, 5, 5));
      assertFalse(sheet.intersects(115, 64, 5, 5));
      sheet.nextFrame();
      sheet.nextFrame();
      assertFalse(sheet.finished);
      // finished becomes true only on the third nextFrame call.
      sheet.nextFrame();
      assertTrue(sheet.finished);
      // The copy keeps the offset and part geometry but starts unfinished.
      SpriteSheet copy = new SpriteSheet(sheet);
      assertFalse(copy.finished);
      assertEquals(86, copy.getPartX(0));
      sheet.play(0);
      assertFalse(sheet.finished);
      // play takes a sequence index, and this sheet has only one sequence, so index 1 must throw.
      try {
         sheet.play(1);
         throw new AssertionError("a sheet with one sequence played a second");
      } catch (IndexOutOfBoundsException expected) {
      }
   }

   @Test
   public void splitStringAndReadTable() {
      // These results fix the edge cases: "16&6" splits in two, ",1" comes back whole, and an
      // empty string gives one empty element.
      assertArrayEquals(new String[] { "16", "6" }, GameCanvas.splitString("16&6", '&'));
      assertArrayEquals(new String[] { ",1" }, GameCanvas.splitString(",1", ','));
      assertArrayEquals(new String[] { "" }, GameCanvas.splitString("", ','));
      // readTable is called with the path file and 4 and 3. Row 1 comes back as three comma pairs,
      // and row 3 also has three entries.
      String[][] paths = (String[][]) Phone.call("readTable", "/g.pats", 4, 3);
      assertArrayEquals(new String[] { "2,-2", "2,2", "20,20" }, paths[1]);
      assertEquals(3, paths[3].length);
      assertEquals(0, GameCanvas.getPathStat(3, 1)); // path 3 loops back to waypoint 2 (field 2)
   }

   @Test
   public void wrapTextBreaksAtNewlinesAndPastTheWidth() {
      // A newline always breaks the line, even when the text would fit in 220.
      assertArrayEquals(new String[] { "Program", "Version 1.0" }, (String[]) Phone.call("wrapText", "Program\nVersion 1.0", 220));
      String[] lines = (String[]) Phone.call("wrapText", "x".repeat(200), 220);
      assertTrue(lines.length > 1);
      // Two hundred characters at width 220 wrap onto several lines, with no character lost or
      // added.
      assertEquals(200, String.join("", lines).length());
   }

   @Test
   public void numbersAreLaidOutDigitByDigit() {
      NumberSprite small = new NumberSprite("/ui/smallnum.png", 14, 7);
      // digitCount gives a width in pixels: 14 for one digit ("0") and 42 for three ("100").
      assertEquals(14, Phone.call("digitCount", small, 0));
      assertEquals(42, Phone.call("digitCount", small, 100));
      Image screen = Image.createImage(240, 20);
      Graphics g = screen.getGraphics();
      g.setColor(0);
      g.fillRect(0, 0, 240, 20);
      // The number 472 has three digits, 42 pixels, drawn from x 10. On row 8 (inside the
      // 7-pixel-high digits placed at y 5), pixels 10 to 51 are lit and 9 and 52 stay black.
      Phone.call("drawNumber", g, small, 472, 10, 5);
      int[] row = new int[240];
      screen.getRGB(row, 0, 240, 0, 8, 240, 1);
      assertEquals(0, row[9] & 0xffffff);
      assertTrue((row[10] & 0xffffff) != 0);
      assertTrue((row[51] & 0xffffff) != 0);
      assertEquals(0, row[52] & 0xffffff);
   }

   @Test
   public void recordStoresRoundTrip() throws Exception {
      Player.stats = new int[] { 4, 9, 2, 5, 1 };
      // Saving, clearing the stats, then loading proves they come from the ssrole store.
      GameCanvas.saveRoleStats();
      Player.stats = new int[5];
      Phone.call("loadRoleStats");
      assertArrayEquals(new int[] { 4, 9, 2, 5, 1 }, Player.stats);
      Phone.setField("firstRun", false);
      Phone.setField("gameFinished", true);
      // The ssdate record holds firstRun, then gameFinished, as two booleans.
      Phone.call("saveLicenseState");
      DataInputStream flags = Phone.record("ssdate");
      assertFalse(flags.readBoolean());
      assertTrue(flags.readBoolean());
   }
}
