/*
 * Plays keyframe animations from a SpriteAnimation, in which each frame is a short array with a
 * timing value at index 0 followed by one triple per part: x offset, y offset and an info short.
 * play or loop looks up a named frame list and shows its first frame at once. update, called once
 * per tick, counts ticks; when the next frame's wait is over, it copies that frame into
 * frameBuffer and depth-sorts its parts into sortedParts. draw renders sortedParts relative to x
 * and y, recoloring through overlayImage when it is set. setAnimation must run before any other
 * call, since it sizes both buffers.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimationPlayer extends GameBase {
    public int x;
    public int y;

    private short[][] frames;
    public SpriteAnimation animData;
    private short[] previousFrame;
    private short[] currentFrame;
    private short[] frameBuffer;

    public short[] sortedParts;
    private boolean playing;
    public static int stride = 3;

    private int frameDuration;
    private int frameTicks;
    private int elapsedTicks;
    private int frameIndex;
    private boolean looping;
    private int loopCount;
    private int maxLoops;

    public Image overlayImage;

    public final void setAnimation(SpriteAnimation actorData) {
        this.animData = actorData;
        this.frames = (short[][]) null;

        // The one extra slot holds the frame's timing value, which sortByDepth drops; sizing the
        // two arrays to match is what lets sortByDepth work instead of returning early.
        this.frameBuffer = new short[actorData.getPartCount() * 3 + 1];

        this.sortedParts = new short[actorData.getPartCount() * 3];

        // Both buffers are still zero-filled here, so until play is called, draw renders every
        // part from sub-image 0 at x, y.
        sortByDepth(this.frameBuffer, this.sortedParts);
    }

    public final void update() {
        if (this.playing) {
            ++this.elapsedTicks;
            // The timing value belongs to the frame being waited for: after play, frame 0 is on
            // screen, and frame 1 appears once frame 1's own value in ticks has passed.
            if (this.elapsedTicks >= this.frameTicks) {

                this.elapsedTicks = 0;
                System.arraycopy(this.currentFrame, 0, this.frameBuffer, 0, this.currentFrame.length);
                sortByDepth(this.frameBuffer, this.sortedParts);

                ++this.frameIndex;
                if (this.frameIndex >= this.frames.length) {
                    if (this.looping) {
                        ++this.loopCount;
                        // A negative maxLoops, as passed by loop, never stops.
                        if (this.loopCount >= this.maxLoops && this.maxLoops >= 0) {
                            this.playing = false;
                            return;
                        }
                        this.frameIndex = 0;
                        this.previousFrame = this.currentFrame;
                        this.currentFrame = this.frames[0];
                        this.frameTicks = (this.currentFrame[0] << 16) / this.frameDuration;
                        --this.loopCount;
                        return;
                    }

                    this.playing = false;
                    return;
                }

                this.previousFrame = this.currentFrame;
                this.currentFrame = this.frames[this.frameIndex];

                // With the rate of 65536 that play and loop pass, the shift and the divide cancel,
                // so a timing value of 4 means 4 update calls.
                this.frameTicks = (this.currentFrame[0] << 16) / this.frameDuration;
            }
        }
    }

    public final void play(String path) {
        this.playFrames(path, 65536);
    }

    private void playFrames(String path, int fps) {
        // Cleared first so that play ends any looping; playLoopedInternal sets it again after this
        // call returns.
        this.looping = false;
        this.frames = this.animData.getFramesByName(path);
        if (this.frames != null && this.frames.length > 0) {
            this.previousFrame = this.frames[0];

            System.arraycopy(this.previousFrame, 0, this.frameBuffer, 0, this.previousFrame.length);
            sortByDepth(this.frameBuffer, this.sortedParts);
            // A lone frame is shown, but the player stays stopped, so isFinished is true at once.
            if (this.frames.length == 1) {
                this.playing = false;
                return;
            }
            this.frameDuration = fps;
            this.elapsedTicks = 0;
            this.frameIndex = 1;
            this.currentFrame = this.frames[1];
            this.frameTicks = (this.currentFrame[0] << 16) / fps;

            this.playing = true;
            return;
        }

        // An unknown name or an empty list stops playback and leaves the previous frame's parts in
        // the buffers.
        this.playing = false;

    }

    public final void loop(String animKey) {
        this.playLoopedInternal(animKey, -1, 65536);
    }

    private void playLoopedInternal(String animKey, int loopCount, int fpf) {
        this.maxLoops = loopCount;
        this.loopCount = 0;
        this.playFrames(animKey, fpf);
        // Set after playFrames because that call resets looping to false.
        this.looping = true;
    }

    public final boolean isFinished() {
        return !this.playing;
    }

    public final void draw(Graphics g) {
        SubImageSheet dataTable = this.animData.sheet;

        if (this.overlayImage == null) {
            for (int i = 0; i < this.sortedParts.length; i += 3) {
                // Bits 8 to 15 of each info short index the sheet's sub-images. Offsets are relative
                // to x and y.
                dataTable.subImages[this.sortedParts[i + 2] >> 8 & 255].draw(g, this.x + this.sortedParts[i], this.y + this.sortedParts[i + 1], 0);
            }

        } else {
            for (int i = 0; i < this.sortedParts.length; i += 3) {
                dataTable.subImages[this.sortedParts[i + 2] >> 8 & 255].draw(g, this.overlayImage, this.x + this.sortedParts[i], this.y + this.sortedParts[i + 1], 0);
            }
        }

    }

    public final void setPos(int x, int y) {
        this.x = x;
        this.y = y;
    }

    // Copies the part triples after the frame header and bubble-sorts them by their depth bits
    private static void sortByDepth(short[] partData, short[] outSorted) {
        // When the lengths don't match, outSorted is left untouched.
        if (outSorted.length != partData.length - 1) {
            return;
        } else {
            for (int i = 0; i < partData.length - 1; ++i) {
                outSorted[i] = partData[i + 1];
            }

            int swapped = 1;

            // Full passes repeat until one makes no swap; each pass stops one triple short of the
            // end because it compares each triple with the next.
            while (swapped != 0) {
                swapped = 0;

                for (int j = 0; j < outSorted.length - stride; j += stride) {
                    // The mask keeps bits 1 to 7 of the info short as the depth. Shifting by 24
                    // moves bit 7 into the sign bit, so masked values 128 to 254 compare as
                    // negative and sort ahead of 0 to 126. Lower values come first and are drawn
                    // first, so later parts appear on top.
                    if ((outSorted[j + 2] & 254) << 24 > (outSorted[j + stride + 2] & 254) << 24) {
                        short partX = outSorted[j];
                        short partY = outSorted[j + 1];
                        int partInfo = outSorted[j + 2];
                        outSorted[j] = outSorted[j + stride];
                        outSorted[j + 1] = outSorted[j + stride + 1];
                        outSorted[j + 2] = outSorted[j + stride + 2];
                        outSorted[j + stride] = partX;
                        outSorted[j + stride + 1] = partY;
                        outSorted[j + stride + 2] = (short) partInfo;
                        swapped = 1;
                    }
                }
            }

        }
    }

}
