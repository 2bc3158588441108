/*
 * Tests Player directly on an idle game. hero() builds a fresh hero for each case and replaces the
 * static Player.stats and GameCanvas.player, which the game shares. It covers upgrade costs and
 * caps, HGH healing and its cap, damage, death and its save, movement limits and weapon stages.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The hero's rules: upgrades, healing, HGH, damage and death, movement and weapon stages. */
public class PlayerRulesTest {

   @BeforeClass
   public static void boot() {
      Phone.bootIdle();
   }

   private static Player hero(int... stats) {
      // Player.stats is static, so every case passes all five values it depends on.
      Player.stats = stats;
      return GameCanvas.player = new Player(0);
   }

   @Test
   public void upgradesCostLevelPlusOneTimesTwoChangeTheirStatAndStopAtTheirCaps() {
      Player p = hero(0, 0, 0, 0, 0);
      p.charge = 99;
      int maxHealth = p.maxHealth, speed = p.speed, bombs = GameCanvas.bombs;
      // Each upgrade costs (level + 1) * 2 HGH, so at level 0 each costs 2 and five upgrades take
      // 10 of the 99.
      p.upgradeHealth();
      p.upgradeStage();
      p.upgradeSpeed();
      p.upgradeBombs();
      p.upgradeGauge();
      assertArrayEquals(new int[] { 1, 1, 1, 1, 1 }, Player.stats);
      assertEquals(99 - 5 * 2, p.charge);
      assertEquals(maxHealth + 1, p.maxHealth);
      assertEquals(speed + 1, p.speed);
      assertEquals(bombs + 1, GameCanvas.bombs);
      assertEquals(1, p.getStage());

      Player.stats[0] = Player.maxStats[0];
      p.health = 1;
      // At the health cap the stat stays and the charge stays at 89, but health is still refilled
      // to maxHealth.
      p.upgradeHealth();
      assertEquals(Player.maxStats[0], Player.stats[0]);
      assertEquals(89, p.charge);
      assertEquals(p.maxHealth, p.health);

      Player.stats[2] = 5;
      p.charge = 11;
      // At speed level 5 the cost is (5 + 1) * 2 = 12, more than the 11 in hand, so the upgrade is
      // refused and nothing changes.
      p.upgradeSpeed();
      assertEquals(12, Player.costOf(2));
      assertEquals(5, Player.stats[2]);
      assertEquals(11, p.charge);
   }

   @Test
   public void healingSpendsHghOnlyOnMissingHp() {
      Player p = hero(0, 0, 0, 0, 0);
      p.health = p.maxHealth - 10;
      p.charge = 4;
      // Healing costs one HGH per HP. Four HGH heal 4 of the 10 missing HP; 30 HGH then heal the
      // last 6, leaving 24. At full HP nothing is spent.
      p.regenerate();
      assertEquals(p.maxHealth - 6, p.health);
      assertEquals(0, p.charge);
      p.charge = 30;
      p.regenerate();
      assertEquals(p.maxHealth, p.health);
      assertEquals(24, p.charge);
      p.regenerate();
      assertEquals(24, p.charge);
   }

   @Test
   public void hghStopsAtTheRoleCap() {
      Player p = hero(0, 0, 0, 0, 0);
      p.addHgh(98);
      // 98 + 5 would be 103, but the count stops at 99.
      p.addHgh(5);
      assertEquals(99, p.getHghCount());
   }

   @Test
   public void damageBlinksAndFillsTheGaugeAndDeathExplodesAndSaves() throws Exception {
      Player p = hero(2, 3, 0, 1, 4);
      GameCanvas.barOffset = 0;
      // A hit sets the blink timer to 20 and adds 20 to the gauge, which starts at 0 here. Each
      // update then takes 1 off the timer.
      p.takeDamage(3);
      assertEquals(p.maxHealth - 3, p.health);
      assertEquals(20, p.getHitTimer());
      assertEquals(20, GameCanvas.barOffset);
      p.update();
      assertEquals(19, p.getHitTimer());

      // Lethal damage clamps HP to 0, starts the explosion and saves the stats to ssrole in order.
      // Ten updates are enough for dead to be set.
      p.takeDamage(1000);
      assertEquals(0, p.health);
      assertTrue(p.exploding);
      DataInputStream saved = Phone.record("ssrole");
      for (int stat : new int[] { 2, 3, 0, 1, 4 }) assertEquals(stat, saved.readInt());
      for (int i = 0; i < 10 && !p.dead; i++) p.update();
      assertTrue(p.dead);
   }

   @Test
   public void heroMovesOnlyWhileItsBodyStaysOnTheScreen() {
      Player p = hero(0, 0, 0, 0, 0);
      p.setPosition(12, 270);
      // At x 12, direction 1 is refused and the position stays, while direction 3 adds one speed
      // step.
      p.setMove(1);
      p.update();
      assertEquals(12, p.posX);
      p.setMove(3);
      p.update();
      assertEquals(12 + p.speed, p.posX);
      // Direction 2 sets only velY, to -speed. Direction 4 zeroes both velocities, as a key
      // release does in play.
      p.setMove(2);
      assertEquals(-p.speed, p.velY);
      p.setMove(4);
      assertEquals(0, p.velX);
      assertEquals(0, p.velY);
   }

   @Test
   public void volleyTimersFollowTheWeaponUpgradesRow() {
      // With the weapon stat at 16, getStage reports 0. initShotTimers then makes two timers, and
      // the two volleys have different attacks.
      Player p = hero(0, 16, 0, 0, 0);
      assertEquals(0, p.getStage());
      GameCanvas.initShotTimers();
      int[] timers = (int[]) Phone.field("shotTimers");
      assertEquals(2, timers.length);
      assertEquals(GameCanvas.getBulletStat(6, 7), timers[1]);
      assertFalse(p.getAttack(1) == p.getAttack(0));
   }
}
