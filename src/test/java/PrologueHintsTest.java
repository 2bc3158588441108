/*
 * Plays into the prologue and sets stage.progress to 50, 300 and 600 in turn, waiting each time
 * for that hint's timer to reach 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 17: the prologue's three hint banners, the last two giving 99 HGH up to the cap of 99. */
public class PrologueHintsTest {

   @BeforeClass
   public static void boot() {
      Phone.boot();
      Phone.play();
   }

   @Test
   public void job17HintsShowAtProgress50And300And600() {
      Player hero = GameCanvas.player;
      GameCanvas.stage.progress = 50;
      Phone.waitUntil("the first hint", () -> (Integer) Phone.field("hintTimer1") == 0);
      // The second timer still reads 60 after the first hint.
      assertEquals(60, Phone.field("hintTimer2"));
      hero.charge = 0;
      GameCanvas.stage.progress = 300;
      Phone.waitUntil("the second hint", () -> (Integer) Phone.field("hintTimer2") == 0);
      // From 0 and from 50 alike, the charge ends at 99, so the hint adds 99 and stops at the cap.
      assertEquals(99, hero.charge);
      hero.charge = 50;
      GameCanvas.stage.progress = 600;
      Phone.waitUntil("the third hint", () -> (Integer) Phone.field("hintTimer3") == 0);
      assertEquals(99, hero.charge);
   }
}
