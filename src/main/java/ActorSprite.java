/*
 * Wraps an AnimationPlayer with a position kept both as whole pixels and as 16.16 fixed-point
 * values, plus flags for a simple kick check. setPosition writes both forms of the position.
 * syncSprite copies only the integer part of fixedX and fixedY onto the sprite and advances its
 * animation, so code that moves the actor through the fixed values must call syncSprite every tick
 * for the move to show.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ActorSprite extends GameCore {
    public AnimationPlayer sprite;
    public int positionX;
    public int positionY;
    public int swayX;
    public int swayY;
    public int fixedX;
    public int fixedY;
    public boolean chasing;
    public boolean swayingRight;
    public boolean swayingDown;
    private boolean charged;
    public boolean ready;

    public ActorSprite(SpriteAnimation animData, int pX, int pY) {
        this.charged = false;

        this.chasing = false;
        this.ready = true;
        this.swayingDown = false;
        this.sprite = new AnimationPlayer();
        this.sprite.setAnimation(animData);
        this.sprite.x = pX;
        this.sprite.y = pY;
        // New sprites start with kitImage as their recolor image.
        this.sprite.overlayImage = kitImage;
    }

    public final void clearSprite() {
        this.sprite = null;
    }

    public final void draw(Graphics graphics) {
        this.sprite.draw(graphics);
    }

    public final void syncSprite() {
        this.sprite.x = this.fixedX >> 16;
        this.sprite.y = this.fixedY >> 16;
        this.sprite.update();
    }

    public final void setImage(Image image) {
        this.charged = false;
        this.ready = true;
        this.chasing = false;
        this.sprite.overlayImage = image;
    }

    /**
     * Charging takes effect only while ready is true; setImage clears charged again.
     */
    public final void charge() {
        if (this.ready) {
            this.charged = true;
        }
    }

    public final void setPosition(int x, int y) {
        // Shifting by 16 stores x as the integer part of a 16.16 value; for x = 40, fixedX is
        // 2621440, and syncSprite's shift back by 16 gives 40.
        this.fixedX = x << 16;
        this.fixedY = y << 16;
        this.positionX = x;
        this.positionY = y;
        this.sprite.x = x;
        this.sprite.y = y;
    }

    /**
     * The target must lie strictly inside a box from 1 to 11 pixels above the sprite's y and
     * within 4 pixels either side of its x; with the sprite at (50, 100), a target at (52, 95)
     * passes. A charged actor then needs a height of 4 to 14 and plays the jump even when it
     * fails; an uncharged one accepts any height below 12.
     */
    public final boolean tryKick(int targetX, int targetY, int height) {
        int centerY = this.sprite.y;
        if (targetY < centerY && targetY > centerY - 12) {
            int centerX = this.sprite.x;
            if (targetX < centerX + 5 && targetX > centerX - 5) {
                if (this.charged) {
                    if (height < 15 && height > 3) {
                        this.sprite.play("jump_01_facing_towards");
                        // swayX and swayY are zeroed on every success.
                        this.swayX = 0;
                        this.swayY = 0;
                        return true;
                    }
                    this.sprite.play("jump_01_facing_towards");
                } else {
                    if (height < 12) {
                        this.swayX = 0;
                        this.swayY = 0;
                        return true;
                    }
                    return false;
                }
            }
            return false;
        }
        return false;
    }
}
