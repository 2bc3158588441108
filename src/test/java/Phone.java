import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: boots the real Mid in MicroEmulator's headless host (one per test JVM: the game
 * keeps its state in statics and its thread never ends) and drives it with the player's keys.
 */
final class Phone {

   /**
    * Soft keys, centre and arrows are negative codes; digit keys are passed as their character
    * codes.
    */
   static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, CENTRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

   static void boot() {
      // Loads the MIDlet with the test's class loader, so tests and game see the same statics.
      Headless.main(new String[] { "--usesystemclassloader", "Mid" });
      // State 12 is the music prompt.
      waitUntil("the music prompt", () -> Mid.game != null && state() == 12 && ready());
   }

   /** Boots to the music prompt, where the game loop leaves play objects alone, with a hero and a map. */
   static void bootIdle() {
      boot();
      // Replaces the hero and map so rule tests start from known objects.
      GameCanvas.player = new Player(0);
      GameCanvas.stage = new Stage(0, true);
      // The shot timers follow the hero's weapon stage, so they are set after the hero.
      GameCanvas.initShotTimers();
   }

   /** Calls one of GameCanvas's private methods. */
   static Object call(String name, Object... args) {
      for (Method m : GameCanvas.class.getDeclaredMethods()) {
         // Matches by name and argument count only; if overloads share a count, whichever
         // getDeclaredMethods lists first wins.
         if (m.getName().equals(name) && m.getParameterCount() == args.length) {
            try {
               m.setAccessible(true);
               // For a static method the Mid.game instance is ignored.
               return m.invoke(Mid.game, args);
            } catch (ReflectiveOperationException e) {
               // An exception thrown inside the method arrives here wrapped and fails the test.
               throw new AssertionError(e);
            }
         }
      }
      throw new AssertionError("no method " + name);
   }

   static Object field(String name) {
      try {
         Field f = GameCanvas.class.getDeclaredField(name);
         f.setAccessible(true);
         return f.get(Mid.game);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   static void setField(String name, Object value) {
      try {
         Field f = GameCanvas.class.getDeclaredField(name);
         f.setAccessible(true);
         f.set(Mid.game, value);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   static int state() {
      return (Integer) field("state");
   }

   static boolean ready() {
      return (Boolean) field("canDraw");
   }

   static boolean midletRunning() {
      return MIDletBridge.getCurrentMIDlet() instanceof Mid;
   }

   /** Waits for a condition of the running game; the game runs at about 20 frames a second. */
   static void waitUntil(String what, BooleanSupplier condition) {
      // A 60-second ceiling makes a stuck game fail with its state number instead of hanging.
      long end = System.currentTimeMillis() + 60000;
      while (!condition.getAsBoolean()) {
         if (System.currentTimeMillis() > end) fail("timed out waiting for " + what + " (state " + state() + ")");
         try {
            Thread.sleep(10);
         } catch (InterruptedException e) {
            throw new AssertionError(e);
         }
      }
   }

   static void waitForState(int state) {
      // Also waits for canDraw, the same check press makes before sending keys.
      waitUntil("state " + state, () -> state() == state && ready());
   }

   /** Presses and releases each key once the screen takes input, a frame apart. */
   static void press(int... keys) {
      for (int key : keys) {
         waitUntil("input", Phone::ready);
         Mid.game.keyPressed(key);
         Mid.game.keyReleased(key);
         try {
            // 60 ms is more than one 50 ms frame at about 20 frames a second, so the game sees
            // each key before the next.
            Thread.sleep(60);
         } catch (InterruptedException e) {
            throw new AssertionError(e);
         }
      }
   }

   /** From the music prompt (music off) or the menu's title sweep to a menu that takes choices. */
   static void toMenu() {
      // Right soft at the prompt answers no to music.
      if (state() == 12) press(RIGHT_SOFT);
      waitForState(1);
      press(CENTRE);
      waitUntil("the title sweep", () -> (Boolean) field("slideDone"));
      press(CENTRE);
      waitUntil("the menu slide", () -> (Integer) field("slideX") >= 240 - ((Image[]) field("menuImages"))[1].getWidth());
   }

   static void choose(int entry) {
      while ((Integer) field("cursor") != entry) press(DOWN);
      press(LEFT_SOFT);
   }

   /** Starts a game from the prompt or the menu, skipping the story, key help and guard talk. */
   static void play() {
      toMenu();
      choose(0);
      // State 13 is the story text.
      waitForState(13);
      press(LEFT_SOFT);
      // Level play (2) or key help (9) may come first, and introPending must be over either way.
      waitUntil("play", () -> (state() == 2 || state() == 9) && ready() && !(Boolean) field("introPending"));
      if (state() == 9) press(LEFT_SOFT);
      // Level 0, the prologue, has a guard talk (state 17) to page through.
      if ((Integer) field("level") == 0) {
         waitForState(17);
         while (state() == 17) press(CENTRE);
      }
      waitForState(2);
   }

   static Vector list(String name) {
      return (Vector) field(name);
   }

   static Enemy spawnBoss() {
      int before = GameCanvas.enemies.size();
      // Spawner 4 brings the boss; the game loop adds it to enemies.
      list("spawners").addElement(new Spawner(4, 0));
      waitUntil("the boss", () -> GameCanvas.enemies.size() > before);
      return (Enemy) GameCanvas.enemies.lastElement();
   }

   static DataInputStream record(String store) throws Exception {
      RecordStore rs = RecordStore.openRecordStore(store, true);
      try {
         // Opening with true creates the store if it is absent. Returns null when the store has no
         // record, and reads only record 1.
         return rs.getNumRecords() == 0 ? null : new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
      } finally {
         rs.closeRecordStore();
      }
   }
}
