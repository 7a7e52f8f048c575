/*
 * Plays one animation from a SpriteSheet. setFrame decodes the animation's packed header, advance
 * walks its timed steps and moves the sprite by each step's change of offset, and paint draws the
 * highest-priority step reached since the last paint. Steps sit in the sheet's frameData from
 * baseIndex on, and frameFlags give each step's duration and priority. setFrame must run before
 * advance, paint or the size queries.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite extends SpriteBase {

    public SpriteSheet model;

    private FrameSprite frameSet;

    private short frameIndex;

    private char stepCount;

    private char baseIndex;
    private char elapsed;
    private short cursor;
    private short frameSlot;
    private short offsetX;
    private short offsetY;

    private byte loops;

    private byte priority;

    public byte transform;

    public short x;
    public short y;


    /**
     * -1 until setFrame picks an animation.
     */
    public AnimatedSprite() {
        frameIndex = -1;
    }

    public final int fillFrameRects(int transform, Rect rects[], int start) {
        int k = 0;
        if (stepCount > 0) {
            k = model.fillFrameRects(getCurrentFrame(), transform, rects, start);
        }
        return k;
    }

    public final void setFrame(int index) {
        frameIndex = (short) index;
        frameSet = null;
        // animationInfo packs the step count in the low 10 bits, the first step's frameData index
        // in the top 16 bits and a signed 6-bit loop count in bits 10 to 15; a negative count is
        // never decremented, so it repeats forever, while zero makes advance return false at once.
        int encoded = model.animationInfo[index];
        stepCount = (char) (encoded & 0x3ff);
        baseIndex = (char) (encoded >>> 16);
        loops = (byte) (encoded << 16 >> 26);
        initSequence(0);
        offsetX = 0;
        offsetY = 0;
    }

    private void initSequence(int offset) {
        int packed = model.frameData[baseIndex + offset];
        // Each frameData word packs the frame index in its top 10 bits and two signed 10-bit
        // offsets in bits 12 to 21 and 2 to 11; each shift pair sign-extends one offset.
        int s = packed << 10 >> 22;
        int t = packed << 20 >> 22;
        elapsed = 0;
        offsetX = (short) s;
        offsetY = (short) t;
        cursor = (short) offset;
        frameSlot = cursor;
        // Priority is bits 6 and 7 of the step's flags.
        priority = (byte) (model.frameFlags[baseIndex + frameSlot] >> 6 & 3);
    }

    public final boolean advance(int delta) {
        if (loops == 0) {
            return false;
        }
        if (stepCount == 0) {
            return false;
        }
        // Time left over from the last call is added, so short deltas still add up to a step's
        // duration.
        int remaining = delta + elapsed;

        short mark = cursor;
        int duration;
        // Whole step durations, found through the low 6 bits of frameFlags, are consumed until the
        // leftover is shorter than the current step's.
        while (remaining >= (duration = model.frameDurations[model.frameFlags[baseIndex + cursor] & 0x3f])) {
            remaining -= duration;
            if (++cursor == stepCount) {
                if (loops > 0) {
                    if (--loops == 0) {
                        // On the final loop the cursor stays on the last step with its time full,
                        // so the animation rests on its last frame and loops is 0.
                        cursor--;
                        remaining = duration;
                        break;
                    }
                }
                cursor = 0;
                // Subtracting the last step's offset on wrap lets the next cycle continue from
                // where the sprite ended instead of jumping back.
                int packed = model.frameData[baseIndex + (stepCount - 1)];
                offsetX -= packed << 10 >> 22;
                offsetY -= packed << 20 >> 22;
            }
            int pri = model.frameFlags[baseIndex + cursor] >> 6 & 3;
            // The shown step (mark) is the highest-priority step passed since the last paint; ties
            // go to the later step.
            if (priority <= pri) {
                priority = (byte) pri;
                mark = cursor;
                if (pri == 3) {
                    break;
                }
            }
        }

        int packed = model.frameData[baseIndex + cursor];
        int p = packed << 10 >> 22;
        int q = packed << 20 >> 22;
        int trans = packed & 3;
        // interpolate the offset toward the next step
        if (trans > 0 && loops != 0) {
            if (cursor + 1 != stepCount || loops != 1) {
                int nextX;
                int nextY;
                int nextIndex;
                // On the last step the target is step 0 shifted by the current offset, matching
                // the rebase done on wrap.
                if (cursor + 1 == stepCount) {
                    nextX = p;
                    nextY = q;
                    nextIndex = 0;
                } else {
                    nextX = 0;
                    nextY = 0;
                    nextIndex = cursor + 1;
                }

                int nextPacked = model.frameData[baseIndex + nextIndex];
                nextX += nextPacked << 10 >> 22;
                nextY += nextPacked << 20 >> 22;
                // a top priority step ends the loop early, with duration still the previous step's
                duration = model.frameDurations[model.frameFlags[baseIndex + cursor] & 0x3f];
                // num is the elapsed fraction of the step in 1/4096 units: remaining 50 of
                // duration 100 gives 2048, so p moves halfway toward nextX.
                int num = (Math.min(remaining, duration) << 12) / duration;
                p += ((nextX - p) * num) >> 12;
                q += ((nextY - q) * num) >> 12;
            }
        }

        // dx and dy are the change of offset since the previous call, applied to the position
        // below.
        int dx = p - offsetX;
        int dy = q - offsetY;

        elapsed = (char) remaining;
        offsetX = (short) p;
        offsetY = (short) q;
        frameSlot = (short) mark;
        // Transform bit 2 swaps the axes; bit 1 negates dx and bit 0 negates dy wherever they
        // land, e.g. transform 2 moves x by -dx.
        if (transform == 0) {
            x += dx;
            y += dy;
        } else if ((transform & 4) == 0) {
            x += (transform & 2) == 0 ? dx : -dx;
            y += (transform & 1) == 0 ? dy : -dy;
        } else {
            x += (transform & 1) == 0 ? dy : -dy;
            y += (transform & 2) == 0 ? dx : -dx;
        }
        return loops != 0;
    }

    public final void paint(Graphics g) {
        if (model == null || stepCount == 0) {
            return;
        }
        int fi = model.frameData[baseIndex + frameSlot] >>> 22;
        model.drawFrame(g, fi, x, y, transform);
        // Clearing priority lets the next advance choose its shown step afresh.
        priority = 0;
    }

    private FrameSprite getFrameSet() {
        if (frameSet == null) {
            // Cached until setFrame clears it.
            frameSet = model.getFrameSprite(frameIndex);
        }
        return frameSet;
    }

    public final int getWidth(int transform) {
        return getFrameSet().getWidth(transform);
    }

    public final int getHeight(int transform) {
        return getFrameSet().getHeight(transform);
    }

    public final int getCurrentFrame() {
        return model.frameData[baseIndex + frameSlot] >>> 22;
    }

    public final void setX(int value) {
        x = (short) value;
    }

    public final void setY(int value) {
        y = (short) value;
    }

    public final void setTransform(int value) {
        transform = (byte) value;
    }
}
