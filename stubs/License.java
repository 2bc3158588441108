import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the SMS billing SDK that sells the full game. It sends nothing and always answers
 * unpaid; only a test's own call to answerPaid can make it answer paid.
 */
public final class License {

   private static boolean paid;

   public static boolean verify(MIDlet midlet, Canvas canvas, String message, String price, String productId,
         String channel, String version, int timeout) {
      return paid;
   }

   /** For tests only: nothing in the game calls this. */
   static void answerPaid(boolean answer) {
      paid = answer;
   }
}
