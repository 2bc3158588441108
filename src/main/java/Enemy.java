/*
 * An enemy follows a path table of per-waypoint velocities, fires from several attack slots once
 * its spawn delay has passed, and leaves drops and an explosion when its health runs out. The
 * constructor reads its stats, and update advances path and firing each tick. takeDamage sets hit,
 * after which update stops and draw plays the death sprite until it finishes and sets dead.
 */
import javax.microedition.lcdui.Graphics;

public final class Enemy extends GameObject {

   private SpriteSheet deathSprite;
   private int       health;
   private int       waypoint;
   private int       delayTicks;
   boolean           spawned;
   /**
    * One entry per attack slot, sized by GameCanvas.enemyAttacks for this type; fireTimers counts
    * ticks between shots, waitTicks the pause before a burst and shotCounts the shots in the
    * current burst.
    */
   private int[]     fireTimers;
   private int[]     waitTicks;
   private int[]     shotCounts;
   private int       waypointTicks;

   boolean           boss;

   public Enemy(int enemyId) {
      typeId = enemyId;
      health       = GameCanvas.getEnemyStat(enemyId, 1);
      fireTimers   = new int[GameCanvas.enemyAttacks[enemyId].length];
      waitTicks    = new int[GameCanvas.enemyAttacks[enemyId].length];
      shotCounts   = new int[GameCanvas.enemyAttacks[enemyId].length];
      turnSpeed    = 5;
      // Enemy stat 2 picks the path; waypoint is still 0 here, so the enemy starts with the first
      // waypoint's velocity and delay.
      velX 	     = GameCanvas.pathX[GameCanvas.getEnemyStat(enemyId, 2)][waypoint];
      velY 	     = GameCanvas.pathY[GameCanvas.getEnemyStat(enemyId, 2)][waypoint];
      waypointTicks = GameCanvas.pathDelays[GameCanvas.getEnemyStat(enemyId, 2)][waypoint];
      
      // A second name, when present, is passed as getSprite's second argument; otherwise the first
      // name fills both.
      if (GameCanvas.enemyNames[enemyId].length > 1) {
         deathSprite = new SpriteSheet(GameCanvas.getSprite(explosionPath + GameCanvas.enemyNames[enemyId][0], explosionPath + GameCanvas.enemyNames[enemyId][1]));
      } else {
         deathSprite = new SpriteSheet(GameCanvas.getSprite(explosionPath + GameCanvas.enemyNames[enemyId][0], explosionPath + GameCanvas.enemyNames[enemyId][0]));
      }
      // The body sprite is named by getEnemyString column 5 under /man/.
      sprite = new SpriteSheet(GameCanvas.getSprite(manPath + GameCanvas.getEnemyString(enemyId, 5), manPath + GameCanvas.getEnemyString(enemyId, 5)));

      // Both counters start at their thresholds, so every slot fires on the first tick after
      // spawning instead of waiting first.
      for (int i = 0; i < waitTicks.length; i++) {
		waitTicks[i] 	= GameCanvas.enemyWaits[enemyId][i];
		fireTimers[i]   = GameCanvas.getBulletStat(GameCanvas.enemyAttacks[enemyId][i], 7);
      }
   }

   public final void takeDamage(int dmg) {
      health -= dmg;
      // Boss status is read from group stat 4 indexed by this enemy's type id, and is recomputed
      // on each hit.
      boss = (GameCanvas.getGroupStat(typeId, 4) != 0);
      if (health <= 0) {
         // Setting hit freezes update and switches draw to the death sprite; dead follows once
         // that animation finishes.
         hit = true;
         // The roll is 0 to 99, so values 0 to 50 give a drop: 51 chances in 100.
         if (Math.abs(GameCanvas.random.nextInt() % 100) <= 50) {
            GameCanvas.drops.addElement(new Drop(posX, posY));
         }
         // Bosses add eight more drops, four on each side, spaced 15 pixels apart out to 60.
         if (boss) {
            GameCanvas.drops.addElement(new Drop(posX - 15, posY));
            GameCanvas.drops.addElement(new Drop(posX - 30, posY));
            GameCanvas.drops.addElement(new Drop(posX - 45, posY));
            GameCanvas.drops.addElement(new Drop(posX - 60, posY));
            GameCanvas.drops.addElement(new Drop(posX + 15, posY));
            GameCanvas.drops.addElement(new Drop(posX + 30, posY));
            GameCanvas.drops.addElement(new Drop(posX + 45, posY));
            GameCanvas.drops.addElement(new Drop(posX + 60, posY));
         }
      }
   }

   public final void update() {
      if (dead || hit) return;

      // The spawn delay and firing run only while active; path movement below runs from the start
      // so the enemy can move into view.
      if (active) {
         if (!spawned) {
            delayTicks++;
            if (delayTicks >= GameCanvas.getEnemyStat(typeId, 3)) {
			spawned = true;
            }
         } else {
            for (int i = 0; i < waitTicks.length; i++) {
               // A slot waits until waitTicks reaches its enemyWaits entry, then fires every
               // (bullet stat 7 + 1) ticks. With stat 7 = 3 it fires on ticks 0, 4, 8 and so on.
               if (waitTicks[i] >= GameCanvas.enemyWaits[typeId][i]) {
				if (fireTimers[i] >= GameCanvas.getBulletStat(GameCanvas.enemyAttacks[typeId][i], 7)) {
					fireTimers[i] = 0;
					// Each slot's muzzle offset comes from enemyMuzzleX (x) and enemyMuzzleY (y).
					GameCanvas.spawnShots(GameCanvas.enemyAttacks[typeId][i], posX + GameCanvas.enemyMuzzleX[typeId][i], posY + GameCanvas.enemyMuzzleY[typeId][i]);
					shotCounts[i]++;

					// Bullet stat 10 is the burst length: with 3, the third shot resets the slot,
					// which then waits its enemyWaits ticks again before the next burst.
					if (shotCounts[i] >= GameCanvas.getBulletStat(GameCanvas.enemyAttacks[typeId][i], 10)) {
						shotCounts[i] = 0;
						waitTicks[i] = 0;
					}
				} else {
					fireTimers[i]++;
				}
               
               } else {
			    waitTicks[i]++;
               }
            }
         }
      }

      // A waypoint lasts its delay plus one tick: with delay 5 the counter drops to 0 over five
      // updates and the sixth moves on.
      if (waypointTicks <= 0) {
         // Advance to the next movement waypoint.
         waypoint++;

         // Path stat 2 is the waypoint to loop back to; it is used only when it lies inside the
         // path. Otherwise the enemy keeps its last waypoint.
         if (waypoint >= GameCanvas.pathX[GameCanvas.getEnemyStat(typeId, 2)].length) {
            int loopWaypoint = GameCanvas.getPathStat(GameCanvas.getEnemyStat(typeId, 2), 2);
            if (loopWaypoint >= 0 && loopWaypoint < GameCanvas.pathX[GameCanvas.getEnemyStat(typeId, 2)].length) {
               waypoint = loopWaypoint;
            } else {
               waypoint--;
            }
         }

         velX = GameCanvas.pathX[GameCanvas.getEnemyStat(typeId, 2)][waypoint];
         velY = GameCanvas.pathY[GameCanvas.getEnemyStat(typeId, 2)][waypoint];
         waypointTicks  = GameCanvas.pathDelays[GameCanvas.getEnemyStat(typeId, 2)][waypoint];
      } else {
         waypointTicks--;
      }

      move();

      // An enemy starts inactive and turns active on first entering bounds; once active, leaving
      // bounds kills it.
      if (!active) {
         if (isInBounds(posX, posY)) {
            active = true;
         }
      } else if (!isInBounds(posX, posY)) {
         dead = true;
      }
      
      // A sprite part top at or below screen y 320 also removes it, even inside the other bounds.
      if (sprite.getPartY(0) >= 320) {
         dead = true;
      }
   }

   public final void draw(Graphics g) {
      if (hit) {
         deathSprite.nextFrame();
		 deathSprite.setOffset(posX + GameCanvas.stage.offsetX, posY);
		 deathSprite.draw(g);
		 if (deathSprite.finished) {
		   dead = true;
		 }
      } else {
		 sprite.nextFrame();
		 sprite.setOffset(posX + GameCanvas.stage.offsetX, posY);
		 sprite.draw(g);
      }
   }

   /**
    * Instance field initializers run before the constructor body, so these paths are set when the
    * constructor builds sprites even though they are declared last.
    */
   private String manPath             = "/man/";
   private String explosionPath       = "/blowup/";
}
