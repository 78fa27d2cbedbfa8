/*
 * Manages a squad of four ActorSprite actors around a goal, or only the first actor when built in
 * single-actor mode. setPose must run first: it computes the goal-end x values homeX and awayX,
 * clears the charge flag and lays the actors out by mode through placePlayers. Each update, moveTo
 * or place steers the actors toward a target in 16.16 fixed point, and flagChaser may switch
 * teammate 2 or 3 from swaying to chasing. reset and draw then bring the sprites up to date and
 * paint them. reachesBall rolls charges once per pose and asks the actors in turn to kick.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PongTeam extends GameCore {

    /**
     * Always four entries, one per actor slot; placement modes give slots fixed roles, and
     * single-actor mode uses only slot 0 for movement, drawing and kicks.
     */
    private ActorSprite[] teammates = new ActorSprite[4];
    private boolean chargesRolled = false;
    /**
     * When true, only teammate 0 moves, is drawn and may kick, and moveTo does nothing.
     */
    private boolean singleActor = false;
    /**
     * homeX and awayX are set only by setPose, as goalLeft + 4 and goalLeft + goalWidth - 3;
     * before the first setPose they are still 0.
     */
    private int homeX;
    private int awayX;
    /**
     * Half-width in pixels of the contact box used by flagChaser, indexed 0 to 9; for example,
     * index 0 gives a box 18 pixels either side of a sprite.
     */
    private int[] hitRanges = new int[] {18, 19, 20, 22, 24, 26, 28, 30, 32, 34};
    // 16.16 fixed-point speeds
    private int[] chaseSpeeds = new int[] {72089, 78643, 85196, 91750, 98304, 104857, 111411, 117964, 124518, 124518};
    /**
     * In the same 16.16 format, 65536 is one pixel per update and 131072 is two, so the run speed
     * doubles from index 0 to index 9.
     */
    private int[] runSpeeds = new int[] {65536, 65536, 72089, 72089, 78643, 78643, 98304, 117964, 131072, 131072};

    /**
     * Builds all four actors even in single-actor mode, so every loop over four slots finds a
     * non-null entry.
     */
    public PongTeam(boolean singleActor) {
        this.singleActor = singleActor;
        for (int i = 0; i < 4; i++)
            teammates[i] = new ActorSprite(playerAltAnim, 50, 50);
    }

    /**
     * After this, every slot is null, so any later call that reads teammates throws a
     * NullPointerException; nothing may be called once release has run.
     */
    public final void release() {
        for (int i = 0; i < 4; i++) {
            teammates[i].clearSprite();
            teammates[i] = null;
        }
    }

    /**
     * Mode values 4 to 0 and -1 each place a different set of actors. Any other value leaves
     * positions and animations as they were.
     */
    private void placePlayers(int mode) {
        if (mode == 4) {
            int playerIndex = randomInt(4);
            for (int j = 0; j < 4; j++) {
                // The y term subtracts a negated step, so each later actor sits lower. For
                // example, with screenW 240 and figX 10, x is 84 + 7j and y is figY
                // - 65 + 11j.
                teammates[j].setPosition(screenW / 2 - (screenW / 2 - figX) / 3 + j * 7, figY - 65 - j * -((screenW / 2 - figX) / 10));
                teammates[j].sprite.play("static_facing_towards");
                teammates[j].ready = true;
                // The actor whose index matches the roll is the one turned away and marked not
                // ready. The other three face towards the viewer.
                if (j == playerIndex) {
                    teammates[j].sprite.play("static_facing_away");
                    teammates[j].ready = false;
                }
            }
        } else if (mode == 3) {
            int playerIndex = randomInt(3);
            for (int j = 0; j < 3; j++) {
                teammates[j].setPosition(screenW / 2 - (screenW / 2 - figX) / 3 + j * 7, figY - 65 - j * -((screenW / 2 - figX) / 10));
                teammates[j].sprite.play("static_facing_towards");
                teammates[j].ready = true;
                if (j == playerIndex) {
                    teammates[j].sprite.play("static_facing_away");
                    teammates[j].ready = false;
                }
            }
            // In mode 3, slot 3 is not part of the row and stands at the far goal end, 9 or more
            // pixels below goalY.
            teammates[3].setPosition(awayX, goalY + (randomInt(3) + 9));
        } else if (mode == 2) {
            for (int j = 0; j < 2; j++) {
                teammates[j].setPosition(screenW / 2 - (screenW / 2 - figX) / 3 + j * 7, figY - 65 - j * -((screenW / 2 - figX) / 10));
                teammates[j].sprite.play("static_facing_towards");
                teammates[j].ready = true;
            }
            teammates[2].setPosition(homeX, goalY + (randomInt(3) + 9));
            teammates[2].sprite.play("static_facing_towards");
            teammates[2].ready = true;
            teammates[3].setPosition(awayX, goalY + (randomInt(3) + 9));
            teammates[3].sprite.play("static_facing_towards");
            teammates[3].ready = true;
        } else if (mode == 1) {
            for (int j = 0; j < 1; j++)
                teammates[j].setPosition(screenW / 2 - (screenW / 2 - figX) / 3 + j * 7, figY - 65 - j * -((screenW / 2 - figX) / 10));
            // Teammate 3 is placed inside the goal span at randomInt(goalWidth) past homeX and
            // deeper below goalY than the two end actors.
            teammates[3].setPosition(homeX + randomInt(goalWidth), goalY + (randomInt(30) + 20));
            teammates[3].sprite.play("static_facing_towards");
            teammates[3].ready = true;
            teammates[1].setPosition(homeX, goalY + (randomInt(3) + 9));
            teammates[1].sprite.play("static_facing_towards");
            teammates[1].ready = true;
            teammates[2].setPosition(awayX, goalY + (randomInt(3) + 9));
            teammates[2].sprite.play("static_facing_towards");
            teammates[2].ready = true;
        } else if (mode == 0) {
            int halfWidth = goalWidth / 2;
            int leftOffset = randomInt(halfWidth);
            // Adding halfWidth to the second roll places teammate 3 further along the goal than
            // teammate 2 for the same roll. For example, goalWidth 40 gives halfWidth 20, so rolls
            // of 5 and 5 give offsets 5 and 25.
            int rightOffset = randomInt(halfWidth) + halfWidth;
            teammates[2].setPosition(homeX + leftOffset, goalY + (randomInt(20) + 20));
            // Here swayingRight is the starting horizontal sway direction that moveTo reads,
            // and swayX is the sway half-width in pixels.
            if (randomInt(2) == 1) teammates[2].swayingRight = true;
            teammates[2].swayX = randomInt(10) + 5;
            // Vertical sway happens only when this roll is 1. Otherwise swayY keeps its earlier
            // value.
            if (randomInt(3) == 1) teammates[2].swayY = randomInt(10) + 5;
            teammates[2].sprite.play("static_facing_towards");
            teammates[2].ready = true;
            teammates[3].setPosition(homeX + rightOffset, goalY + (randomInt(20) + 40));
            if (randomInt(2) == 1) teammates[3].swayingRight = true;
            teammates[3].swayX = randomInt(10) + 5;
            if (randomInt(3) == 1) teammates[3].swayY = randomInt(10) + 5;
            teammates[3].sprite.play("static_facing_towards");
            teammates[3].ready = true;
            teammates[1].setPosition(homeX, goalY + (randomInt(3) + 9));
            teammates[1].sprite.play("static_facing_towards");
            teammates[1].ready = true;
            teammates[0].setPosition(awayX, goalY + (randomInt(3) + 9));
            teammates[0].sprite.play("static_facing_towards");
            teammates[0].ready = true;
        } else if (mode == -1) {
            // Used by setStance in single-actor mode. With areaX 0 and areaWidth 200, x is 200 -
            // 50 + 7 = 157.
            teammates[0].sprite.play("static_facing_left");
            teammates[0].setPosition(areaX + areaWidth - areaWidth / 4 + 7, goalY + 70);
        }
    }

    public final void drop() {
        // Waits for the current animation to finish, so a kick already running is not cut short.
        if (teammates[0].sprite.isFinished())
            teammates[0].sprite.play("pong_head_right");
    }

    public final void kickOff() {
        teammates[0].sprite.play("pong_kick_right");
    }

    public final boolean canBlock(int x, int y) {
        // The box is lopsided: sprite x must lie strictly between x - 15 and x + 10. For example,
        // with x 100, sprite x 86 to 109 passes.
        return (teammates[0].sprite.x < x + 10 && teammates[0].sprite.x > x - 15 && teammates[0].sprite.y < y + 10 && teammates[0].sprite.y > y - 15);
    }

    public final void place(int x, int y, int speedIndex) {
        if (singleActor) {
            int speed = runSpeeds[speedIndex];
            // A 5-pixel dead zone either side of x stops the actor from jittering around the
            // target. A new run animation starts only after the current one finishes, so the
            // facing can lag a direction change.
            if (teammates[0].sprite.x < x - 5) {
                if (teammates[0].sprite.isFinished())
                    teammates[0].sprite.play("run_facing_right");
                teammates[0].fixedX += speed;
            } else if (teammates[0].sprite.x > x + 5) {
                if (teammates[0].sprite.isFinished())
                    teammates[0].sprite.play("run_facing_left");
                teammates[0].fixedX -= speed;
            }
            if (teammates[0].sprite.y < y - 1) {
                if (teammates[0].sprite.isFinished())
                    teammates[0].sprite.play("run_facing_towards");
                teammates[0].fixedY += speed;
            } else if (teammates[0].sprite.y > y + 1) {
                if (teammates[0].sprite.isFinished())
                    teammates[0].sprite.play("run_facing_backwards");
                teammates[0].fixedY -= speed;
            } else {
                if (teammates[0].sprite.isFinished())
                    teammates[0].sprite.play("static_facing_left");
            }
        }
    }

    public final void moveTo(int x, int y, int speedIndex) {
        if (singleActor) return;
        int speed = chaseSpeeds[speedIndex];
        // Only teammates 2 and 3 chase. They start once flagChaser has flagged them chasing, and
        // until then they sway in place.
        for (int j = 2; j < 4; j++) {
            if (teammates[j].chasing) {
                if (teammates[j].sprite.x < x - 5) {
                    if (teammates[j].sprite.isFinished())
                        teammates[j].sprite.play("run_facing_right");
                    teammates[j].fixedX += speed;
                } else if (teammates[j].sprite.x > x + 5) {
                    if (teammates[j].sprite.isFinished())
                        teammates[j].sprite.play("run_facing_left");
                    teammates[j].fixedX -= speed;
                }
                // The actor settles with its sprite y 10 or 11 pixels above the target. For y 100,
                // sprite y below 89 moves down, above 90 moves up, and 89 or 90 stands still.
                if (teammates[j].sprite.y < y - 11) {
                    if (teammates[j].sprite.isFinished())
                        teammates[j].sprite.play("run_facing_towards");
                    teammates[j].fixedY += speed;
                } else if (teammates[j].sprite.y > y - 10) {
                    if (teammates[j].sprite.isFinished())
                        teammates[j].sprite.play("run_facing_backwards");
                    teammates[j].fixedY -= speed;
                } else {
                    if (teammates[j].sprite.isFinished())
                        teammates[j].sprite.play("static_facing_towards");
                }
            } else {
                if (teammates[j].sprite.isFinished())
                    teammates[j].sprite.play("ready_facing_towards");
                // A swayX of zero or below turns off horizontal sway. The bounds are measured from
                // positionX, so the sway stays centred on where the actor was placed.
                if (teammates[j].swayX > 0) {
                    if (teammates[j].swayingRight) {
                        // 32768 is half a pixel in 16.16, so the sway runs at half a pixel per
                        // update between positionX - swayX and positionX + swayX.
                        teammates[j].fixedX += 32768;
                        if (teammates[j].sprite.x >= teammates[j].positionX + teammates[j].swayX)
                            teammates[j].swayingRight = false;
                    } else {
                        teammates[j].fixedX -= 32768;
                        if (teammates[j].sprite.x <= teammates[j].positionX - teammates[j].swayX)
                            teammates[j].swayingRight = true;
                    }
                }
                if (teammates[j].swayY > 0) {
                    // swayingDown, the vertical counterpart of swayingRight, holds the current sway
                    // direction.
                    if (teammates[j].swayingDown) {
                        teammates[j].fixedY += 32768;
                        if (teammates[j].sprite.y >= teammates[j].positionY + teammates[j].swayY)
                            teammates[j].swayingDown = false;
                    } else {
                        teammates[j].fixedY -= 32768;
                        if (teammates[j].sprite.y <= teammates[j].positionY - teammates[j].swayY)
                            teammates[j].swayingDown = true;
                    }
                }
            }
        }
    }

    /**
     * At most one chaser is flagged. Once teammate 2 or 3 is chasing, no further contact is
     * recorded, even for the second actor in the same pass.
     */
    public final void flagChaser(int x, int y, int rangeIndex) {
        // The test is strict on all four sides. With rangeIndex 0 and hitRange 18, a point 17
        // pixels from the sprite counts and one 18 pixels away does not.
        int hitRange = hitRanges[rangeIndex];
        for (int j = 2; j < 4; j++)
            if (x < teammates[j].sprite.x + hitRange && x > teammates[j].sprite.x - hitRange && y < teammates[j].sprite.y + hitRange && y > teammates[j].sprite.y - hitRange)
                if (!teammates[2].chasing && !teammates[3].chasing)
                    teammates[j].chasing = true;
    }

    /**
     * Each of the four actors is rolled independently and charged when its roll is 0, even in
     * single-actor mode. The caller sets chargesRolled, not this method.
     */
    private void rollCharges() {
        int roll;
        for (int j = 0; j < 4; j++)
            if ((roll = randomInt(2)) == 0)
                teammates[j].charge();
    }

    public final void reset() {
        // In single-actor mode only teammate 0 is synced, and it falls back to static_facing_left
        // once its current animation finishes.
        if (singleActor) {
            teammates[0].syncSprite();
            if (teammates[0].sprite.isFinished())
                teammates[0].sprite.play("static_facing_left");
        } else
            for (int j = 0; j < 4; j++)
                teammates[j].syncSprite();
    }

    public final void draw(Graphics g) {
        if (singleActor) {
            teammates[0].draw(g);
        } else
            for (int j = 0; j < 4; j++)
                teammates[j].draw(g);
    }

    public final boolean reachesBall(int x, int y, int tilt) {
        // Charging is rolled once per pose reset, and setPose clears chargesRolled.
        if (!chargesRolled) {
            rollCharges();
            chargesRolled = true;
        }
        // Stops at the first actor whose kick succeeds, so later actors are not tried. The y value
        // is shifted by screenH before testing.
        for (int j = 0; j < (singleActor ? 1 : 4); j++)
            if (teammates[j].tryKick(x, y + screenH, tilt))
                return true;
        // Reached only when no tried actor's tryKick returned true.
        return false;
    }

    public final void setPose(boolean hasBall, int mode) {
        // Both goal ends must be set before placePlayers, which reads homeX and awayX. For
        // example, goalLeft 100 and goalWidth 40 give awayX 137 and homeX 104.
        awayX = goalLeft + goalWidth - 3;
        homeX = goalLeft + 4;
        chargesRolled = false;
        placePlayers(mode);
        if (singleActor) {
            // The single actor always draws from the kitImage pair, picking kitImageAltB on a roll
            // of 1 only when opponentAltKit is set.
            teammates[0].setImage(opponentAltKit ? (randomInt(2) == 1 ? kitImageAltB : kitImage) : kitImage);
        } else
            for (int j = 0; j < 4; j++)
                teammates[j].setImage(hasBall ? (opponentAltKit ? (randomInt(2) == 1 ? kitImageAltB : kitImage) : kitImage) : playerAltKit ? (randomInt(2) == 1 ? kitImageAlt : playerImage) : playerImage);
    }

    /**
     * Unlike setPose, this changes only positions and animations, leaving kits, goal ends and
     * chargesRolled as they were. In single-actor mode the mode argument is ignored.
     */
    public final void setStance(int mode) {
        if (singleActor) {
            placePlayers(-1);
        } else
            placePlayers(mode);
    }
}
