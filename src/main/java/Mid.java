/*
 * MIDlet entry point: it creates the display and game canvas at construction, and startApp shows
 * the canvas each time it is called.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Mid extends MIDlet {
   public Mid() {
      display = Display.getDisplay(this);
      game = new GameCanvas(this);
   }
   public static Display display;
   protected void destroyApp(boolean unconditional) {
   }

   protected void pauseApp() {
   }

   protected void startApp() {
      display.setCurrent(game);
   }
   
   public static GameCanvas game;
   public static Mid instance;
}
