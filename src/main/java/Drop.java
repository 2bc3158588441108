/*
 * An item thrown from a defeated enemy's position (Enemy.takeDamage adds them to
 * GameCanvas.drops). It arcs upward and then falls under gravity until it drops off the bottom
 * edge.
 */
import javax.microedition.lcdui.Graphics;

public final class Drop extends GameObject {

   private int gravity;

   public Drop(int enemyX, int enemyY) {
      sprite = new SpriteSheet(GameCanvas.getSprite(Player.assetRoot + "baowu", Player.assetRoot + "baowu"));
      setPosition(enemyX, enemyY);

      // offsetX here is the screen x (enemyX plus the stage scroll) set by setPosition, so items
      // left of 120 drift right and the rest drift left, at 0 to 2 pixels per tick.
      if (sprite.offsetX <= 120) {
         velX = Math.abs(GameCanvas.random.nextInt() % 3);
      } else {
         velX = -Math.abs(GameCanvas.random.nextInt() % 3);
      }
      
      // Upward speed is 5 to 9; with -7, seven ticks rise before gravity brings velY to 0.
      velY = -Math.abs(GameCanvas.random.nextInt() % 5) - 5;
      gravity = 1;
   }

   // Move the item along depending on its starting direction and gravity.
   public final void update() {
      if (dead) return;

      move();

      velY += gravity;
      if (sprite.getPartY(0) >= 320) {
         dead = true;
      }
   }

   // Draw the item sprite.
   public final void draw(Graphics g) {
      if (dead) return;
      
      sprite.nextFrame();
      sprite.setOffset(posX + GameCanvas.stage.offsetX, posY);
      sprite.draw(g);
   }
}
