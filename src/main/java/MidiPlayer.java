/*
 * Wraps one MMAPI Player made from a jar resource: the constructor creates it and sets it to loop,
 * play starts it and stop closes it. If creation fails, the player stays null and play and stop do
 * nothing.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays one tune from the jar through MMAPI, looping until stopped.
 */
public final class MidiPlayer {

   private Player player;

   public MidiPlayer(String path, String type) {
      try {
         player = Manager.createPlayer(getClass().getResourceAsStream(path), type);
         // A loop count of -1 is MMAPI's value for repeating without end.
         player.setLoopCount(-1);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public final void play() {
      try {
         if (player != null) player.start();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public final void stop() {
      try {
         if (player != null) player.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
}
