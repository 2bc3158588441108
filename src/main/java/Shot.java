/*
 * A bullet that flies at a speed from its stat table, may home, and plays a blowup animation once
 * hit is set. Flipped shots home on the nearest spawned enemy, and others home on
 * GameCanvas.player. Each tick, update moves the shot, steers it, picks a sprite sequence from its
 * angle and kills it when it leaves bounds. draw shows either the flight or the blowup sprite.
 */
import javax.microedition.lcdui.Graphics;

public final class Shot extends GameObject {

   private SpriteSheet blowupSprite;
   int damage;
   private int shotTimer;

   public Shot(int shotId, boolean isFlipped) {
      typeId = shotId;
      flipped = isFlipped;
      active = true;
      
      damage           = GameCanvas.getBulletStat(shotId, 1);
      speed              = GameCanvas.getBulletStat(shotId, 3);
      // setAngle uses the speed just assigned, so speed must be set first or the initial velocity
      // would be zero.
      setAngle(GameCanvas.getBulletStat(shotId, 4));
      turnSpeed = GameCanvas.getBulletStat(shotId, 8);
      // Bullet stat 9 bounds how long non-flipped homing shots keep steering; it is decremented
      // twice per tick below.
      shotTimer = GameCanvas.getBulletStat(shotId, 9);

      blowupSprite = new SpriteSheet(GameCanvas.getSprite(blowupPath + GameCanvas.getBulletString(shotId, 0), blowupPath + GameCanvas.getBulletString(shotId, 0)));
      
      if (GameCanvas.bulletNames[shotId].length > 1) {
         sprite = new SpriteSheet(GameCanvas.getSprite(bulletPath + GameCanvas.bulletNames[shotId][0], bulletPath + GameCanvas.bulletNames[shotId][1]));
      } else {
         sprite = new SpriteSheet(GameCanvas.getSprite(bulletPath + GameCanvas.bulletNames[shotId][0], bulletPath + GameCanvas.bulletNames[shotId][0]));
      }
   }

   public final void update() {
      if (hit || dead) return;

      move();
      switch (GameCanvas.getBulletStat(typeId, 2)) {
      case 1:
         // Homing shot.
         if (flipped) {
            // targetIndex stores the enemy's list index plus one, so 0 means no current target.
            if (targetIndex == 0) {
               // Pick the nearest spawned enemy as the new target.
               int closestIndex;
               if (GameCanvas.enemies.size() > 0) {
                  int[] order = new int[GameCanvas.enemies.size()];
                  for (int i = 0; i < order.length; i++) {
                     order[i] = i;
                  }
                  // Pairwise swaps move the closest spawned enemy into order[0]; ties also swap,
                  // and unspawned enemies are never swapped forward.
                  for (int i = 0; i < GameCanvas.enemies.size(); i++) {
                     for (int j = i + 1; j < GameCanvas.enemies.size(); j++) {
                        Enemy first = (Enemy)GameCanvas.enemies.elementAt(order[i]);
                        int firstDistance = Math.abs(posX - first.posX) + Math.abs(posY - first.posY);
                        Enemy second = (Enemy)GameCanvas.enemies.elementAt(order[j]);
                        if (firstDistance >= Math.abs(posX - second.posX) + Math.abs(posY - second.posY) && second.spawned) {
                           int swap = order[i];
                           order[i] = order[j];
                           order[j] = swap;
                        }
                     }
                  }
                  Enemy nearest = (Enemy)GameCanvas.enemies.elementAt(order[0]);
                  // If that enemy is not yet active or is already hit or dead, the shot stays
                  // untargeted and searches again next tick.
                  if (nearest.active && !nearest.hit && !nearest.dead) {
                     closestIndex = order[0] + 1;
                  } else {
                     closestIndex = 0;
                  }
               } else {
                  closestIndex = 0;
               }
               targetIndex = closestIndex;
            } else {
               Enemy target = (Enemy)GameCanvas.enemies.elementAt(targetIndex - 1);
               if (target.dead || target.hit) {
                  targetIndex = 0;
                  // Returning here skips the sprite update and bounds check for this tick.
                  return;
               }
               steerToward(target);
            }
            
         } else {
            if (shotTimer > 0) {
               steerToward(GameCanvas.player);
            }
            shotTimer--;
         }
         

         
         int curSequence = sprite.getSequence();
         // Angles 339 to 10 use sequence 0; others map to 30-degree sequences, e.g. angle 90 gives
         // (90 + 11) / 30 = 3 and angle 338 gives 11.
         if (angle > 338 || angle < 11) {
            if (curSequence != 0) {
               sprite.play(0);
            }
            break;
         }
         if (curSequence != (angle + 11) / 30) {
            sprite.play((angle + 11) / 30);
         }
         break;
      default:
         break;
      }
      
      // Flipped shots pin the timer at 1; others lose one more here, so a homing enemy shot with
      // stat 9 = 20 steers on its first ten ticks.
      if (flipped) {
         shotTimer = 1;
      } else {
         shotTimer--;
      }

      if (!isInBounds(posX + GameCanvas.stage.offsetX, posY)) {
         dead = true;
      }
   }

   public final void draw(Graphics g) {
      if (hit) {
         blowupSprite.nextFrame();
         blowupSprite.setOffset(posX + GameCanvas.stage.offsetX, posY);
         blowupSprite.draw(g);
         if (blowupSprite.finished) {
            dead = true;
         }
      } else {
         sprite.nextFrame();
         sprite.setOffset(posX + GameCanvas.stage.offsetX, posY);
         sprite.draw(g);
      }
   }

   private String bulletPath      = "/bullet/";
   private String blowupPath      = "/blowup/";
}
