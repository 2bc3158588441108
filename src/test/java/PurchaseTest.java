/*
 * On a later run, saved upgrades are written before play, and level 1 starts with them. Then, with
 * no paid answer given, the purchase check closes the MIDlet.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 3 (a later run) and 19 (unpaid): level 1 with the saved upgrades, then the purchase check. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest {

   @BeforeClass
   public static void boot() {
      Phone.boot();
   }

   @Test
   public void job03LaterRunStartsLevelOneWithTheSavedUpgrades() {
      // With firstRun off, play skips the prologue and begins at level 1.
      Phone.setField("firstRun", false);
      Player.stats = new int[] { 1, 2, 3, 1, 2 };
      GameCanvas.saveRoleStats();
      // The stats are cleared so the assertion can only pass if play loads them from the store.
      Player.stats = new int[5];
      Phone.play();
      assertEquals(1, Phone.field("level"));
      assertArrayEquals(new int[] { 1, 2, 3, 1, 2 }, Player.stats);
   }

   @Test
   public void job19UnpaidPurchaseClosesTheMidlet() {
      Phone.waitUntil("the purchase check", () -> !Phone.midletRunning());
      assertFalse((Boolean) Phone.field("licensed"));
   }
}
