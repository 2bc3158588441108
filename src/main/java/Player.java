/*
 * Holds the player's health, charge, upgrade levels, movement and drawing as a GameObject. The
 * constructor builds health, speed, the charge cap and the per-level attack table from GameCanvas
 * role data plus the shared stats levels, then stops the player. Each tick, update advances the
 * sprite or the explosion, moves within the 240×320 area and scrolls the stage. draw renders the
 * sprite, the explosion and the invulnerability effect. Charge collected through addHgh is spent
 * by regenerate and the upgrade methods, whose prices come from costOf and the same stats levels.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Upgrade levels live in the static stats array, so they carry over to every new Player.
 * Health and speed are rebuilt from them.
 */
public final class Player extends GameObject {

    /**
     * Prefix for the player sprite paths built in the constructor; being static, a change affects
     * only Players created afterwards.
     */
    public static String assetRoot = "/man/";

    public int health;
    public int maxHealth;
    /**
     * Earned through addHgh, capped at chargeCap there, and spent by regenerate and the upgrade
     * methods.
     */
    public int charge;
    /**
     * Bound for setStage, fixed to maxStats[1] rather than to the number of parsed levels.
     */
    public int stageCount;

    private int chargeCap;
    private int stage;
    private int cooldown;
    private int direction;
    /**
     * One row per comma-separated level from role string 0, each holding that level's
     * '&'-separated ints; rows are picked by stats[1], not by stage.
     */
    private int[][] stageIndices;
    boolean exploding;
    /**
     * Static, so one flag covers every Player; draw clears it once the rising effect ends.
     */
    static boolean invulnerable;

    /**
     * Upper bound per upgrade index: 0 health, 1 stage, 2 speed, 3 bombs, 4 bomb gauge speed.
     */
    public static final int[] maxStats = {
        10, 25, 10, 5, 5
    };
    public static int[] stats = {
        5, 14, 3, 2, 2
    };

    // --- visual effects ---
    private SpriteSheet explosionSprite;
    private SpriteSheet effectSprite;

    private static int effectX = 120; // effect start x
    /**
     * Static, so a partly played effect resumes where it stopped on the next Player; draw resets
     * it to 200 only when the effect ends.
     */
    private static int effectY = 200; // effect start y

    static int[] fogMask;

    /**
     * Ends with setMove(4), which zeroes both velocities. The player starts stationary and
     * speed is kept for later direction changes.
     */
    public Player(int col) {
        typeId = 0;
        flipped = true;

        // Max health is the role base plus stats[0]; a base of 10 and stats[0] = 5 give 15.
        health = maxHealth = GameCanvas.getRoleStat(0, 1);
        if (stats[0] != 0) {
            maxHealth += stats[0];
            health = maxHealth;
        }

        // Speed follows the same rule: a base of 4 plus stats[2] = 3 gives 7 for speed and both
        // velocities.
        speed = GameCanvas.getRoleStat(0, 2);
        velY = speed;
        velX = speed;

        if (stats[2] != 0) {
            speed = (velY += stats[2]);
            velX = speed;
        }

        chargeCap = GameCanvas.getRoleStat(0, 3);

        // Role string 0 such as "1&2,3" parses to {{1, 2}, {3}}; a non-numeric entry makes
        // Integer.parseInt throw NumberFormatException out of the constructor.
        String cfg = GameCanvas.getRoleString(0, 0);
        String[] levels = GameCanvas.splitString(cfg, ',');

        stageIndices = new int[levels.length][];
        stageCount = maxStats[1];

        for (int i = 0; i < levels.length; i++) {
            String[] parts = GameCanvas.splitString(levels[i], '&');
            stageIndices[i] = new int[parts.length];
            for (int j = 0; j < parts.length; j++) {
                stageIndices[i][j] = Integer.parseInt(parts[j]);
            }
        }

        // Explosion sprite
        explosionSprite = new SpriteSheet(GameCanvas.getSprite("/blowup/zjover", "/blowup/bz0"));

        // Effect sprite
        effectSprite = new SpriteSheet(GameCanvas.getSprite("/blowup/dabz0", "/blowup/dabz0"));

        // Role string 1 names both the frame data and the image under assetRoot.
        sprite = new SpriteSheet(GameCanvas.getSprite(assetRoot + GameCanvas.getRoleString(0, 1), assetRoot + GameCanvas.getRoleString(0, 1)));
        setMove(4);
    }

    /**
     * At zero or below, health is clamped to 0, the explosion starts and the game ends. Otherwise
     * a 20-tick cooldown starts, and draw blinks the sprite during it.
     */
    public final void takeDamage(int amount) {
        health -= amount;
        if (health <= 0) {
            health = 0;
            exploding = true;
            // Only fatal damage saves the role stats, and it does so before the explosion has
            // played.
            GameCanvas.saveRoleStats();
        } else {
            GameCanvas.barOffset += 20;
            cooldown = 20;
        }
    }

    /**
     * Moves charge into health up to the missing amount: with maxHealth 15, health 10 and charge
     * 8, 5 moves and charge ends at 3; with charge 3, health reaches 13 and charge becomes 0.
     */
    public final void regenerate() {
        if (health < maxHealth) {
            if (charge > (maxHealth - health)) {
                charge -= maxHealth - health;
                health = maxHealth;
            } else {
                health += charge;
                charge = 0;
            }
        }
    }

    /**
     * Costs costOf(0), e.g. 12 at level 5. Once that is affordable, health is refilled even when
     * the level is already capped, and then no charge is spent.
     */
    public final void upgradeHealth() {
        if (charge >= costOf(0)) {
            if (stats[0] < maxStats[0]) {
                charge -= costOf(0);
                stats[0]++;
                maxHealth++;
            }
            health = maxHealth;

            if (charge < 0) {
                charge = 0;
            }
        }
    }

    public final void upgradeStage() {
        if (charge >= costOf(1)) {
            if (stats[1] < maxStats[1]) {
                charge -= costOf(1);
                stats[1]++;
                // setStage rejects values at or above stageCount, so when stats[1] reaches 25 the
                // level rises but stage keeps its old value.
                setStage(stats[1]);
            }

            if (charge < 0) {
                charge = 0;
            }
        }
    }

    public final void upgradeSpeed() {
        if (charge >= costOf(2)) {
            if (stats[2] < maxStats[2]) {
                charge -= costOf(2);
                stats[2]++;
                // Only speed grows; the current velocities keep the old value until the next
                // setMove.
                speed++;
            }

            if (charge < 0) {
                charge = 0;
            }
        }
    }

    public final void upgradeBombs() {
        if (charge >= costOf(3)) {
            if (stats[3] < maxStats[3]) {
                charge -= costOf(3);
                stats[3]++;
                // Also grants one bomb at once through GameCanvas.bombs.
                GameCanvas.bombs++;
            }

            if (charge < 0) {
                charge = 0;
            }
        }
    }

    public final void upgradeGauge() {
        if (charge >= costOf(4)) {
            if (stats[4] < maxStats[4]) {
                charge -= costOf(4);
                stats[4]++;
            }

            if (charge < 0) {
                charge = 0;
            }
        }
    }

    public final int getHitTimer() {
        return cooldown;
    }

    public final int getHpPercent() {
        // Integer division rounds down, so 7 of 15 gives 46. A maxHealth of 0 throws
        // ArithmeticException.
        return health * 100 / maxHealth;
    }

    /**
     * Direction 0 sets a positive velY (down on screen), 2 up, 1 left, 3 right and 4 stops; any
     * other value is stored but leaves the velocities unchanged.
     */
    public final void setMove(int dir) {
        direction = dir;
        switch (dir) {
            case 0 -> {
                velX = 0;
                velY = speed;
            }
            case 3 -> {
                velX = speed;
                velY = 0;
            }
            case 2 -> {
                velX = 0;
                velY = -speed;
            }
            case 1 -> {
                velX = -speed;
                velY = 0;
            }
            case 4 -> {
                velX = 0;
                velY = 0;
            }
        }
    }

    public final int getMove() {
        return direction;
    }

    public final void update() {
        // While exploding, movement, scrolling and the hit cooldown are frozen; the object is
        // flagged dead once the explosion animation reports finished.
        if (exploding) {
            explosionSprite.nextFrame();
            if (explosionSprite.finished) {
                dead = true;
            }
            return;
        }

        sprite.nextFrame();

        // Tests the current frame's first collision box after the step against the 240×320 area;
        // if either axis would leave it, neither axis moves. For example, x 230 with width 20 and
        // velX 2 ends at 252 and blocks the move.
        boolean canMove = sprite.getPartX(0) + velX >= 0
                && sprite.getPartX(0) + sprite.getPartWidth(0) + velX <= 240
                && sprite.getPartY(0) + velY >= 0
                && sprite.getPartY(0) + sprite.getPartHeight(0) + velY <= 320;

        if (canMove) {
            move();
        }

        // Direction 1 scrolls by +scrollStep and 3 by -scrollStep on every tick, even when the
        // move itself was blocked.
        if (direction == 1) {
            GameCanvas.stage.scroll(GameCanvas.stage.scrollStep);
        } else if (direction == 3) {
            GameCanvas.stage.scroll(-GameCanvas.stage.scrollStep);
        }

        if (cooldown > 0) {
            cooldown--;
        }
    }

    public final void draw(Graphics g) {
        if (exploding) {
            explosionSprite.setOffset(sprite.offsetX, sprite.offsetY);
            explosionSprite.draw(g);
        } else if (cooldown % 2 == 0) {
            sprite.draw(g);
        }

        // Draw the rising effect while invulnerable
        if (invulnerable) {
            effectSprite.nextFrame();
            effectSprite.setOffset(effectX, effectY);
            effectSprite.draw(g);

            // The effect climbs 7 pixels per draw: starting at 200 it takes 29 draws to reach -3,
            // the first value at or below 0, and its animation must also have finished before it
            // resets.
            if (effectY >= -50) {
                effectY -= 7;
            }

            if (effectSprite.finished && effectY <= 0) {
                effectY = 200;
                invulnerable = false;
                effectSprite.finished = false;
            }
        }
    }

    public final int getStage() {
        return stage;
    }

    public final int getAttackCount() {
        // Uses stats[1] rather than stage, so it follows the upgrade level directly.
        return stageIndices[stats[1]].length;
    }

    public final int getAttack(int col) {
        return stageIndices[stats[1]][col];
    }

    public final void setStage(int s) {
        if (s >= 0 && s < stageCount) {
            stage = s;
            // Shot timers are reset on every accepted call, even when the value equals the current
            // stage.
            GameCanvas.initShotTimers();
        }
    }

    public static int costOf(int skill) {
        // Level 2 costs (2 + 1) × 2 = 6. Static, so it reads the shared levels.
        return (stats[skill] + 1) << 1;
    }

    public final void addHgh(int qty) {
        int oldStage = stage;
        charge += qty;

        // Only an upper cap applies; a negative qty can push charge below zero.
        if (charge > chargeCap) {
            charge = chargeCap;
        }

        // Stage is clamped into range and charge is cleared; this clamp is the only way stage
        // changes here, which the initShotTimers check detects.
        if (stage >= stageCount) {
            stage = stageCount - 1;
            charge = 0;
        }

        if (stage != oldStage) {
            GameCanvas.initShotTimers();
        }

        // The resulting charge is mirrored into GameCanvas.savedHgh after every call.
        GameCanvas.savedHgh = charge;
    }

    public final int getHghCount() {
        return charge;
    }
}
