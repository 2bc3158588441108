import javax.microedition.lcdui.Graphics;

public class Stage {

   /**
    * XORs each char with the key, cycling the key, and writes each result as four decimal digits,
    * e.g. 65 gives 0065.
    */
   public static String xorEncode(String source, String key) {
      int[] temp = new int[source.length()];  // XOR value of each character
      int i = 0;         // Index of the original string
      int d = 0;         // Index of the XOR values
      int j = 0;         // Index of the key string
      String result = "";
      String tempString = "";

      while (i < source.length()) {
         if (j == key.length()) { j = 0; }
         temp[i] = source.charAt(i) ^ key.charAt(j);
         i++;
         j++;
      }

      // Values below 1000 are zero-padded to four digits.
      while (d < source.length()) {
         if (temp[d] < 10) { tempString = "000" + temp[d]; }
         else if (temp[d] < 100) { tempString = "00" + temp[d]; }
         else if (temp[d] < 1000) { tempString = "0" + temp[d]; }
         result = result + tempString;
         d++;
      }
      
      return result;
   }

   public Stage(int index, boolean vertical) {
      pathPrefix = "/map/map";
      loadMap("" + index, vertical);
   }

   public Stage() {
   }

   // Load the map file.
   private void loadMap(String index, boolean isVertical) {
      // Disposes the previous map image before loading the new one.
      release();
      vertical = isVertical;
      mapImage = new ImageSprite(pathPrefix + index + ".png");

      if (isVertical) {
         // Determine how many map tiles we'll need to display.
         int tileCount;
         // Enough tiles to cover 640 px: width 200 gives 3 remainder 40, so 4 tiles. Images 640 or
         // wider use 2.
         if (640 > mapImage.getWidth()) {
            tileCount = 640 / mapImage.getWidth();
            if (640 % mapImage.getWidth() != 0) {
               tileCount++;
            }
         } else {
            tileCount = 2;
         }

         // Offset each tile for seamless scrolling.
         tileOffsets = new int[tileCount];
         for (int i = 0; i < tileOffsets.length; i++) {
            // Tiles run leftward from x = 320: width 200 gives 120, -80, -280, -480.
            tileOffsets[i] = 320 - mapImage.getWidth() * (i + 1);
         }
         
         // Determine how far we can freely scroll the map image.
         scrollRange = (mapImage.getHeight() - 240) / GameCanvas.player.speed * GameCanvas.player.speed;
         scrollStep  = scrollRange / (240 / GameCanvas.player.speed);
      } else {
         // Determine how many map tiles we'll need to display.
         int tileCount;
         if (480 > mapImage.getHeight()) {
            tileCount = 480 / mapImage.getHeight();
            if (480 % mapImage.getHeight() != 0) {
               tileCount++;
            }
         } else {
            tileCount = 2;
         }

         // Offset each tile for seamless scrolling.
         tileOffsets = new int[tileCount];
         for (int i = 0; i < tileOffsets.length; i++) {
            tileOffsets[i] = mapImage.getHeight() * i;
         }

         mapImage.getWidth();
      }
   }

   // Returns the range in which the map can freely scroll.
   public final int getScrollRange() {
      return scrollRange;
   }

   // Returns true if the map scrolls vertically.
   public final boolean isVertical() {
      return vertical;
   }

   // Scrolls the camera in a given direction.
   public final void scroll(int direction) {
      // offsetX pans between -scrollRange and 0; a positive direction moves toward 0.
      if (direction > 0) {
         if (offsetX < 0) {
            offsetX += direction;
         }
      } else if (offsetX > -scrollRange) {
         offsetX += direction;
      }
   }

   // Draw the map image.
   public final void draw(Graphics g) {
      // Vertical maps stack tiles along y, horizontal maps along x.
      for (int i = 0; i < tileOffsets.length; i++) {
         if (vertical) {
            GameCanvas.drawImage(g, mapImage, offsetX, offsetY + tileOffsets[i], 0);
         } else {
            GameCanvas.drawImage(g, mapImage, offsetX + tileOffsets[i], offsetY, 0);
         }
      }
   }

   // Move the map tiles in the given direction to scroll the map image.
   public final void moveTiles(int direction) {
      if (vertical) {
         for (int i = 0; i < tileOffsets.length; i++) {
			tileOffsets[i] += direction;
			// A tile pushed past 320 wraps to the far end of the strip, keeping the tiles
			// contiguous.
			if (tileOffsets[i] > 320) {
				tileOffsets[i] = 320 - tileOffsets.length * mapImage.getWidth() + direction;
			}
         }
         // progress accumulates only vertical tile movement.
         progress += direction;
      } else {
         for (int i = 0; i < tileOffsets.length; i++) {
			tileOffsets[i] -= direction;
			if (tileOffsets[i] < -mapImage.getHeight()) {
				// A tile fully off the top wraps below the last tile.
				tileOffsets[i] = (tileOffsets.length - 1) * mapImage.getHeight() - direction;
			}
         }
      }
   }

   // Free up resources for the next map image.
   public final void release() {
      // Safe to repeat; a second call returns early.
      if (mapImage == null) return;
      
      mapImage.release();
      mapImage     = null;
      tileOffsets = null;
      scrollRange  = 0;
   }

   /** Accumulated vertical tile movement. */
   int progress;

   /** Scroll rate for the map image. */
   int scrollStep;

   /** Map image's current horizontal position. */
   int offsetX;
   /** Map image's current vertical position. */
   int offsetY;

   /** Map image's path prefix. */
   private String pathPrefix;

   /** Range for freely panning the map image. */
   private int scrollRange;

   /** Map tile offsets for seamless scrolling. */
   private int[] tileOffsets;
   /** Map image. */
   private ImageSprite mapImage;

   /** true if the map scrolls vertically. */
   private boolean vertical;
}
