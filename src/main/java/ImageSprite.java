import javax.microedition.lcdui.Image;

/**
 * One picture taken from GameCanvas's reference-counted image cache; release hands the reference
 * back.
 */
public final class ImageSprite {

   private String path;
   private Image image;

   public ImageSprite(String imagePath) {
      path = imagePath;
      // Takes one reference from the cache; release gives it back.
      image = GameCanvas.getCachedImage(imagePath);
   }

   public final Image getImage() {
      return image;
   }

   public final int getWidth() {
      return image.getWidth();
   }

   public final int getHeight() {
      return image.getHeight();
   }

   public final String getPath() {
      return path;
   }

   // Safe to repeat; only the first call gives the reference back.
   public final void release() {
      if (image == null) return;

      GameCanvas.releaseImage(path);
      // Clearing image is what makes a second release do nothing; getWidth and getHeight throw
      // NullPointerException after release.
      image = null;
   }
}
