/*
 * Plays one session up to the hero's death. The first shot lowers HP, starts the blink timer and
 * fills the gauge. A second shot at 1 HP reaches the game-over state, which saves the role stats.
 * From there, left soft restarts at level 0 and right soft goes back to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 10: an enemy shot hurts the hero; at 0 HP the game is over and can be replayed or left. */
public class DeathTest {

   @BeforeClass
   public static void boot() {
      Phone.boot();
      Phone.play();
   }

   private static void shootTheHero() {
      Player hero = GameCanvas.player;
      // Each volley is fired only after the blink timer has run out, so every call starts from a
      // hero that is not blinking.
      Phone.waitUntil("the hero to stop blinking", () -> hero.getHitTimer() <= 0);
      // Bullet 26 is spawned at the hero's own position, so its shots land on him.
      GameCanvas.spawnShots(26, hero.posX, hero.posY);
   }

   @Test
   public void job10EnemyShotsHurtTheHeroAndDeathEndsTheGame() throws Exception {
      Player hero = GameCanvas.player;
      int hp = hero.health;
      GameCanvas.barOffset = 0;
      shootTheHero();
      Phone.waitUntil("the hit", () -> hero.health < hp);
      assertTrue(hero.getHitTimer() > 0);
      // The gauge was set to 0 just before, so one hit adds 20, give or take 1.
      assertEquals(20, GameCanvas.barOffset, 1);
      Player.stats[4] = 3;
      hero.health = 1;
      shootTheHero();
      Phone.waitForState(11);
      assertEquals(0, hero.health);
      DataInputStream saved = Phone.record("ssrole");
      // The saved record holds the five role stats as ints, in Player.stats order.
      for (int i = 0; i < 5; i++) assertEquals(Player.stats[i], saved.readInt());
      Phone.press(Phone.LEFT_SOFT);
      Phone.waitForState(2);
      assertEquals(0, Phone.field("level"));
      // A restart also gives the new hero full HP.
      assertEquals(GameCanvas.player.maxHealth, GameCanvas.player.health);
      GameCanvas.player.health = 1;
      shootTheHero();
      Phone.waitForState(11);
      Phone.press(Phone.RIGHT_SOFT);
      Phone.waitForState(1);
   }
}
