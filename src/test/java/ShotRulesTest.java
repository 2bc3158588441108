/*
 * Tests shots, enemies and drops directly on an idle game. Before each case the enemy shot, enemy
 * and drop lists are emptied, so a case counts only what it creates. Volley angles, angle
 * wrapping, aimed and homing fire, burst timing, path looping and drops are each checked against
 * traced numbers.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Shots, enemies and drops: volleys, aimed and homing fire, bursts, paths and drops. */
public class ShotRulesTest {

   @BeforeClass
   public static void boot() {
      Phone.bootIdle();
   }

   @Before
   public void clear() {
      Phone.list("enemyShots").removeAllElements();
      GameCanvas.enemies.removeAllElements();
      GameCanvas.drops.removeAllElements();
   }

   private static int[] anglesOfVolley(int bullet) {
      // Spawns one volley at 120,100, reads each shot's angle in list order, then clears the list
      // for the next call.
      GameCanvas.spawnShots(bullet, 120, 100);
      Vector shots = Phone.list("enemyShots");
      int[] angles = new int[shots.size()];
      for (int i = 0; i < angles.length; i++) angles[i] = ((Shot) shots.elementAt(i)).angle;
      shots.removeAllElements();
      return angles;
   }

   @Test
   public void volleysSpreadAroundTheirAngleForOddAndEvenCounts() {
      // bullet 27: three shots 20 apart around 180; bullet 15: four shots 8 apart around 0
      assertArrayEquals(new int[] { 180, 160, 200 }, anglesOfVolley(27));
      // Odd counts put the centre shot first and then alternate either side. Even counts start
      // half a gap either side (356 and 4) and step out a full gap at a time (348 and 12).
      assertArrayEquals(new int[] { 356, 4, 348, 12 }, anglesOfVolley(15));
   }

   @Test
   public void anglesAbove359WrapAround() {
      Shot shot = new Shot(26, false);
      shot.setAngle(365);
      // 365 wraps to 5, just clockwise of 0, so velX is not negative and velY points up.
      assertEquals(5, shot.angle);
      assertTrue(shot.velX >= 0);
      assertTrue(shot.velY < 0);
   }

   @Test
   public void aimedShotSplitsItsSpeedTowardTheHero() {
      Player hero = GameCanvas.player;
      hero.setPosition(90, 110);
      GameCanvas.spawnShots(28, 120, 100);
      Shot shot = (Shot) Phone.list("enemyShots").lastElement();
      // 30 left and 10 down at speed 5
      assertEquals(-3, shot.velX);
      assertEquals(1, shot.velY);
   }

   private static Enemy enemyAt(int x, int y, boolean spawned) {
      Enemy enemy = new Enemy(0);
      enemy.setPosition(x, y);
      enemy.active = true;
      enemy.spawned = spawned;
      GameCanvas.enemies.addElement(enemy);
      return enemy;
   }

   @Test
   public void homingShotTargetsTheNearestSpawnedEnemyAndShowsItsSector() {
      enemyAt(120, 20, true);
      Enemy near = enemyAt(120, 150, false);
      Shot shot = new Shot(29, true);
      shot.setPosition(120, 200);
      shot.update();
      // targetIndex counts enemies from 1. The far enemy is chosen because the near one is not
      // spawned yet; once it is, and the index is reset to 0, update picks it as 2.
      assertEquals(1, shot.targetIndex);
      near.spawned = true;
      shot.targetIndex = 0;
      shot.update();
      assertEquals(2, shot.targetIndex);

      Shot enemyShot = new Shot(29, false);
      enemyShot.setPosition(20, 20);
      for (int angle : new int[] { 100, 200, 350 }) {
         enemyShot.setAngle(angle);
         enemyShot.update();
         // The animation sequence follows 30-degree sectors shifted by 11: 100 gives (100 + 11) /
         // 30 = 3, 200 gives 7, and 350 falls in sector 0.
         int sector = enemyShot.angle > 338 || enemyShot.angle < 11 ? 0 : (enemyShot.angle + 11) / 30;
         assertEquals(sector, enemyShot.getAnim().getSequence());
      }
   }

   @Test
   public void enemiesFireInBurstsThenWait() {
      Enemy enemy = enemyAt(120, 40, true);
      Vector shots = Phone.list("enemyShots");
      List<Integer> fired = new ArrayList<>();
      for (int tick = 0; tick < 60; tick++) {
         int before = shots.size();
         enemy.update();
         if (shots.size() > before) fired.add(tick);
      }
      // bullet 26 fires every 12 + 1 ticks in bursts of 3; the slot then waits 20 ticks
      assertEquals(List.of(0, 13, 26, 59), fired);
   }

   @Test
   public void pathsLoopBackToTheirLoopWaypoint() {
      Enemy boss = new Enemy(4);
      boss.setPosition(120, -30);
      // boss path: 0,1 down 61 ticks, -2,0 21 ticks, 2,0 41 ticks, -2,0 41 ticks, then back to waypoint 2
      for (int tick = 0; tick < 61 + 21 + 41 + 41; tick++) boss.update();
      // Past the fourth waypoint the boss is back on waypoint 2 (2,0) and still alive.
      assertEquals(2, boss.velX);
      assertEquals(0, boss.velY);
      assertFalse(boss.dead);
      // a loop waypoint outside the path keeps the last move: enemy 0's path 0 is 0,2 for 100 ticks
      byte[] paths = (byte[]) Phone.field("pathData");
      // pathData is shared game data, so the finally block puts back the original zeros for later
      // tests.
      paths[6] = paths[7] = -1;
      try {
         Enemy enemy = enemyAt(120, 40, true);
         for (int tick = 0; tick < 120; tick++) enemy.update();
         assertEquals(2, enemy.velY);
      } finally {
         paths[6] = paths[7] = 0;
      }
   }

   @Test
   public void destroyedEnemiesDropHghThatFallsAndIsCaught() {
      Enemy boss = new Enemy(4);
      boss.setPosition(120, 100);
      boss.takeDamage(100000);
      assertTrue(boss.hit);
      // A destroyed boss leaves at least eight drops.
      assertTrue(GameCanvas.drops.size() >= 8);

      Drop drop = new Drop(60, 200);
      // A new drop starts with a random push of 0 to 2 right and 5 to 9 upward.
      assertTrue(drop.velX >= 0 && drop.velX <= 2);
      assertTrue(drop.velY >= -9 && drop.velY <= -5);
      Player hero = GameCanvas.player;
      hero.setPosition(drop.posX, drop.posY);
      assertTrue(drop.collidesWith(hero));
      while (!drop.dead) drop.update();
      // The drop is caught while on the hero, then falls until it dies at or below y 320, when it
      // no longer collides.
      assertTrue(drop.getAnim().getPartY(0) >= 320);
      assertFalse(drop.collidesWith(hero));
   }
}
