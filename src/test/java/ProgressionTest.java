/*
 * One paid run, in name order. License is told to answer paid, the prologue's boss talk and
 * closing talk are read, levels 1 to 5 are each brought to their boss and beaten, and then the
 * saved records and the licence flag are checked. Each test starts where the previous one stopped.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 15, 16, 18 and 19 (paid) in one run: the prologue and every level played to its boss and
 * past it, with the billing stand-in told by this test to answer paid.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressionTest {

   @BeforeClass
   public static void boot() {
      // Set before boot so the whole run gets the paid answer.
      License.answerPaid(true);
      Phone.boot();
   }

   /** Brings the level's boss, reads its talk, destroys it and reads the closing talk if any. */
   private static void beatTheBoss() {
      // spawnBoss adds a type-4 spawner and returns the last enemy it produces.
      Enemy boss = Phone.spawnBoss();
      assertTrue(boss.boss);
      Phone.waitForState(15);
      while (Phone.state() == 15) Phone.press(Phone.CENTRE);
      // 100000 damage destroys the boss whatever its HP.
      boss.takeDamage(100000);
      // The wait ends once play is left or an ending is pending, since either can follow the boss.
      Phone.waitUntil("the boss to be gone", () -> Phone.state() != 2 || (Boolean) Phone.field("pendingEnd"));
      while (Phone.state() == 16) Phone.press(Phone.CENTRE);
   }

   @Test
   public void job15PrologueTalksGuardThenBossThenClosing() {
      Phone.play();
      Phone.spawnBoss();
      Phone.waitForState(15);
      String[][] bossLines = (String[][]) Phone.field("bossLines");
      // One centre press per line of the boss talk; the talk state holds until the last line.
      for (int i = 0; i < bossLines[0].length; i++) {
         assertEquals(15, Phone.state());
         Phone.press(Phone.CENTRE);
      }
      assertEquals(2, Phone.state());
      ((Enemy) GameCanvas.enemies.lastElement()).takeDamage(100000);
      Phone.waitForState(16);
      while (Phone.state() == 16) Phone.press(Phone.CENTRE);
      assertTrue((Boolean) Phone.field("pendingEnd"));
   }

   @Test
   public void job16LevelsFollowEachOtherToTheClosingText() {
      Phone.waitForState(18);
      // After the prologue, the stats are back to all zeros.
      assertArrayEquals(new int[5], Player.stats);
      for (int level = 1; level <= 5; level++) {
         int next = level;
         Phone.waitUntil("level " + next, () -> (Integer) Phone.field("level") == next && Phone.state() == 2 && Phone.ready());
         // The health stat is set to the level number each time, so the last saved value is 5,
         // which job18 reads.
         Player.stats[0] = level;
         beatTheBoss();
      }
      // After the fifth boss comes the closing text; centre leads back to the menu.
      Phone.waitForState(98);
      Phone.press(Phone.CENTRE);
      Phone.waitForState(1);
   }

   @Test
   public void job18UpgradesAndFlagsAreSaved() throws Exception {
      DataInputStream role = Phone.record("ssrole");
      // The first int is the health stat, 5 from the last loop.
      assertEquals(5, role.readInt());
      DataInputStream flags = Phone.record("ssdate");
      assertFalse(flags.readBoolean());
      assertTrue(flags.readBoolean());
   }

   @Test
   public void job19PaidPurchaseLetsPlayGoOn() {
      assertTrue((Boolean) Phone.field("licensed"));
      assertTrue(Phone.midletRunning());
   }
}
