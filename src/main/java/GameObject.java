/**
 * Base class for moving game objects: it holds position, per-tick velocity, angle and sprite, and
 * keeps the sprite offset in step with the stage's horizontal scroll. setAngle wraps the angle
 * once and scales speed by sinTable entries over 100000, choosing entry and sign by quadrant.
 * steerToward projects the current velocity forward until it meets the target or leaves bounds,
 * and on a miss turns by turnSpeed and recomputes velocity. Flipped objects are placed without the
 * scroll offset, so collision and steering add or subtract stage.offsetX to compare them with
 * others. isInBounds allows a 240 by 320 screen, widened horizontally by the scroll range.
 */
public class GameObject {

	protected int typeId;                // Controls the object's attributes.
    protected int posX;
    protected int posY;
    protected int speed; // Max x/y velocity.
    protected int velX;
    protected int velY;
    protected int angle;

    protected SpriteSheet sprite;
    private boolean hitTarget; // Used by steerToward().
    private SinTable sinTable;

    protected int targetIndex;
    protected int turnSpeed;

    protected boolean dead;
    protected boolean active;
    boolean hit;
    boolean flipped;
    static boolean soundOn;

    public GameObject() {
        sinTable = new SinTable();
    }
    
    public final SpriteSheet getAnim() {
		return sprite;
	}

    public final boolean collidesWith(GameObject anotherObject) {
        if (!sprite.hasBounds() || !anotherObject.sprite.hasBounds()) return false;

        if (flipped) {
            SpriteSheet otherSprite = anotherObject.sprite;
            return sprite.intersects(otherSprite.getPartX(0) + GameCanvas.stage.offsetX, otherSprite.getPartY(0), otherSprite.getPartWidth(0), otherSprite.getPartHeight(0));
        } else if (anotherObject.flipped) {
            SpriteSheet otherSprite = anotherObject.sprite;
            return sprite.intersects(otherSprite.getPartX(0) - GameCanvas.stage.offsetX, otherSprite.getPartY(0), otherSprite.getPartWidth(0), otherSprite.getPartHeight(0));
        }
        
        return sprite.collidesWith(anotherObject.sprite);
        
    }

    // Rotates the object to the given angle.
    public final void setAngle(int newAngle) {
        // One wrap only, so inputs must lie within -360..719.
        if (newAngle < 0) {
            newAngle += 360;
        }
        if (newAngle > 359) {
            newAngle -= 360;
        }

        angle   = newAngle;
        velX    = newAngle > 89 && newAngle < 180 ? speed * sinTable.values[90 - (newAngle - 90)] / 100000 :
            newAngle > 179 && newAngle < 270 ? -speed * sinTable.values[newAngle - 180] / 100000 :
            newAngle > 269 && newAngle < 360 ? -speed * sinTable.values[90 - (newAngle - 270)] / 100000 :
                speed * sinTable.values[newAngle] / 100000;
        
        velY = newAngle > 89 && newAngle < 180 ? speed * sinTable.values[newAngle - 90] / 100000 :
            newAngle > 179 && newAngle < 270 ? speed * sinTable.values[90 - (newAngle - 180)] / 100000 :
            newAngle > 269 && newAngle < 360 ? -speed * sinTable.values[newAngle - 270] / 100000 :
                -speed * sinTable.values[90 - newAngle] / 100000;
    }

    // Move the object to the given location.
    public final void setPosition(int newX, int newY) {
        if (dead) return;

        posX = newX;
        posY = newY;

        if (sprite != null) {
		sprite.setOffset(newX + GameCanvas.stage.offsetX, newY);
        }
    }

    // Apply x/y velocity.
    public final void move() {
        if (dead) return;

        posX += velX;
        posY += velY;

        if (sprite != null) {
            if (flipped) {
                sprite.setOffset(posX, posY);
            } else {
                sprite.setOffset(posX + GameCanvas.stage.offsetX, posY);
            }
        }
    }

    // Calculate an angle to steer toward the target object.
    public final int steerToward(GameObject targetObj) {
        if (sprite.getPartCount() <= 0) return -1;

        // Step along the current path until it hits the target or leaves the screen.
        int timeToTarget = 0;
        do {
            timeToTarget++;
            int testX = posX + velX * timeToTarget;
            int testY = posY + velY * timeToTarget;
            if (targetObj.flipped ? targetObj.sprite.intersects(testX + GameCanvas.stage.offsetX, testY, sprite.getPartWidth(0), sprite.getPartHeight(0)) :
                targetObj.sprite.intersects(testX, testY, sprite.getPartWidth(0), sprite.getPartHeight(0))) {
                hitTarget = true;
                break;
            } else if (!isInBounds(posX + velX * timeToTarget + GameCanvas.stage.offsetX, posY + velY * timeToTarget)) {
                hitTarget = false;
                break;
            }
        } while (true);

        // If we've run out of screen before hitting the target, move to another angle.
        if (!hitTarget) {
            if (posY > targetObj.posY) {
                if (posX < targetObj.posX) {
                    angle += turnSpeed;
                    if (angle >= 360) {
                        angle -= 360;
                    }
                } else {
                    angle -= turnSpeed;
                    if (angle < 0) {
                        angle += 360;
                    }
                }
            } else {
                if (posX < targetObj.posX) {
                    angle -= turnSpeed;
                    if (angle < 0) {
                        angle += 360;
                    }
                } else {
                    angle += turnSpeed;
                    if (angle >= 360) {
                        angle -= 360;
                    }
                }
            }                
            setAngle(angle);
        }

        // Return the new angle.
        return angle;
    }

    // Return true if the object is somewhere on-screen or just off-screen.
    public final boolean isInBounds(int eX, int eY) {
        return eX >= -(sprite.getPartWidth(0) + (sprite.getPartX(0) - sprite.offsetX)) - GameCanvas.stage.getScrollRange() && eX <= 240 - (sprite.getPartX(0) - sprite.offsetX) + GameCanvas.stage.getScrollRange() &&
        eY >= -(sprite.getPartHeight(0) + (sprite.getPartY(0) - sprite.offsetY)) && eY <= 320 - (sprite.getPartY(0) - sprite.offsetY);
    }
}
