import javax.microedition.lcdui.Graphics;

/**
 * Draws one digit out of an image strip holding the ten digits 0..9 side by side.
 */
public final class NumberSprite {

   ImageSprite image;
   int digitWidth;
   int digitHeight;
   /**
    * Expected 0..9; outside that range the cell lies off the strip and nothing shows.
    */
   int digit;
   private int posX;
   private int posY;

   public NumberSprite(String path, int width, int height) {
      image = new ImageSprite(path);
      digitWidth = width;
      digitHeight = height;
   }

   public final void setPosition(int x, int y) {
      posX = x;
      posY = y;
   }

   // The strip is clipped to the digit's cell, then shifted so that cell lands at the position.
   public final void draw(Graphics g) {
      int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
      g.clipRect(posX, posY, digitWidth, digitHeight);
      // Anchor 20 is TOP | LEFT. Example: digit 3 in 14-wide cells draws the strip at posX - 42,
      // so posX..posX+13 shows the fourth cell.
      g.drawImage(image.getImage(), posX - digit * digitWidth, posY, 20);
      // Restores the caller's clip, since clipRect only narrows it.
      g.setClip(clipX, clipY, clipW, clipH);
   }
}
