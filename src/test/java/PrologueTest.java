/*
 * Follows a first run in name order on one booted game: the story pages, the prologue's key help
 * and guard talk, and then what play does with movement, healing, the bomb, the upgrade shop and
 * the in-game menu. Each test leaves the game where the next expects it, and the last ends on the
 * main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 3, 9 and 11 to 14 on a first run: the story, the prologue and what the keys do in play. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PrologueTest {

   @BeforeClass
   public static void boot() {
      Phone.boot();
   }

   @Test
   public void job03FirstRunTellsTheStoryThenPlaysThePrologueWithTheKeyHelpOnce() {
      Phone.toMenu();
      Phone.choose(0);
      Phone.waitForState(13);
      String[] page = (String[]) Phone.field("lines");
      // Centre turns to a new story page, and right soft jumps to page index 2.
      Phone.press(Phone.CENTRE);
      assertNotEquals(page[0], ((String[]) Phone.field("lines"))[0]);
      Phone.press(Phone.RIGHT_SOFT);
      assertEquals(2, Phone.field("textIndex"));
      // Left soft starts the prologue and shows its key help, in state 9.
      Phone.press(Phone.LEFT_SOFT);
      Phone.waitForState(9);
      assertEquals(0, Phone.field("level"));
      // Left soft closes the key help and play begins.
      Phone.press(Phone.LEFT_SOFT);
      assertEquals(2, Phone.state());
      assertFalse((Boolean) Phone.field("introPending"));
      // the guard talks once the level banner is over
      Phone.waitForState(17);
      while (Phone.state() == 17) Phone.press(Phone.CENTRE);
      assertEquals(2, Phone.state());
   }

   @Test
   public void job09HeroMovesInsideTheScreenWhileVolleysEnemiesAndTheMapGoOn() {
      Player hero = GameCanvas.player;
      int progress = GameCanvas.stage.progress;
      int x = hero.posX;
      // The key is held, not tapped, so the hero keeps moving until its left edge is less than one
      // step from 0. The next 20 frames of progress show that it then stays on screen.
      Mid.game.keyPressed(Phone.LEFT);
      Phone.waitUntil("the hero to reach the left edge", () -> hero.getAnim().getPartX(0) - hero.speed < 0);
      Phone.waitUntil("a few more frames", () -> GameCanvas.stage.progress > progress + 20);
      assertTrue(hero.posX < x);
      assertTrue(hero.getAnim().getPartX(0) >= 0);
      // Releasing the key sets move 4 and stops the horizontal velocity.
      Mid.game.keyReleased(Phone.LEFT);
      assertEquals(4, hero.getMove());
      assertEquals(0, hero.velX);
      // Volleys, enemies and enemy fire all appear without any input.
      Phone.waitUntil("volleys", () -> Phone.list("playerShots").size() > 0);
      Phone.waitUntil("enemies and their fire", () -> GameCanvas.enemies.size() > 0 && Phone.list("enemyShots").size() > 0);
   }

   @Test
   public void job11CentreKeySpendsHghOnMissingHp() {
      Player hero = GameCanvas.player;
      hero.charge = 90;
      hero.health = 5;
      Phone.press(Phone.CENTRE);
      // With 5 HP, centre spends one HGH per missing HP, maxHealth - 5 in all.
      assertEquals(90 - (hero.maxHealth - 5), hero.charge);
   }

   @Test
   public void job12BombHitsEveryVisibleEnemyAndTheGaugeRefillsIt() {
      // One enemy is active at 120,100; the other sits at y -200, above the screen. Key 48 uses
      // the single bomb.
      GameCanvas.bombs = 1;
      Enemy visible = new Enemy(3);
      visible.posX = 120;
      visible.posY = 100;
      visible.active = true;
      Enemy hidden = new Enemy(3);
      hidden.posY = -200;
      GameCanvas.enemies.addElement(visible);
      GameCanvas.enemies.addElement(hidden);
      Phone.press(48);
      assertTrue(visible.hit);
      assertFalse(hidden.hit);
      assertEquals(0, GameCanvas.bombs);
      // The hero stays invulnerable until the bomb effect has risen away.
      assertTrue(Player.invulnerable);
      Phone.waitUntil("the bomb effect to rise away", () -> !Player.invulnerable);
      // Setting barOffset to 73 lets the running game turn the gauge into one bomb.
      GameCanvas.barOffset = 73;
      Phone.waitUntil("the gauge to give a bomb", () -> GameCanvas.bombs == 1);
   }

   @Test
   public void job13UpgradesAreBoughtWithHgh() {
      Player hero = GameCanvas.player;
      // Right soft opens the shop (state 14). Two rights select entry 2, and buying it costs
      // (level + 1) * 2 and raises only that stat.
      Phone.press(Phone.RIGHT_SOFT);
      assertEquals(14, Phone.state());
      hero.charge = 99;
      int[] before = Player.stats.clone();
      Phone.press(Phone.RIGHT, Phone.RIGHT);
      assertEquals(2, Phone.field("menuIndex"));
      Phone.press(Phone.LEFT_SOFT);
      assertEquals(99 - (before[2] + 1) * 2, hero.charge);
      before[2]++;
      assertArrayEquals(before, Player.stats);
      // Three lefts from 2 stop at 0, so the shop index does not wrap.
      Phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT);
      assertEquals(0, Phone.field("menuIndex"));
      Phone.press(Phone.RIGHT_SOFT);
      assertEquals(2, Phone.state());
   }

   @Test
   public void job14InGameMenuResumesOpensSoundAndHelpAndGoesBackToTheMenu() {
      // In the in-game menu (state 8), up from 0 gives 3, so there are four entries. Two downs
      // wrap to 1, and centre opens sound (state 10).
      Phone.press(Phone.LEFT_SOFT);
      assertEquals(8, Phone.state());
      Phone.press(Phone.UP);
      assertEquals(3, Phone.field("cursor"));
      Phone.press(Phone.DOWN, Phone.DOWN);
      assertEquals(1, Phone.field("cursor"));
      Phone.press(Phone.CENTRE);
      assertEquals(10, Phone.state());
      // The music was off (the prompt was refused), and left turns it on. Left turned it off in
      // MenuTest, so left flips the setting instead of setting one value.
      Phone.press(Phone.LEFT);
      assertTrue((Boolean) Phone.field("soundOn"));
      Phone.press(Phone.LEFT, Phone.RIGHT_SOFT);
      assertEquals(8, Phone.state());
      // Entry 2 opens help in state 9, and left soft returns to the menu. Right soft resumes play,
      // then left soft, up (to entry 3) and left soft leave for the main menu.
      Phone.press(Phone.DOWN, Phone.LEFT_SOFT);
      assertEquals(9, Phone.state());
      Phone.press(Phone.LEFT_SOFT);
      assertEquals(8, Phone.state());
      Phone.press(Phone.RIGHT_SOFT);
      assertEquals(2, Phone.state());
      Phone.press(Phone.LEFT_SOFT, Phone.UP, Phone.LEFT_SOFT);
      Phone.waitForState(1);
   }
}
