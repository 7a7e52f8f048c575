/*
 * Describes one animation frame and draws it with Graphics.drawRegion. A frame has an offset from
 * the drawing origin, a source rectangle in a shared Image, an anchor, timing fields and a flag,
 * all filled from ten shorts by readFrame. transformX and transformY recompute the offset for a
 * MIDP transform code, in which bit 2 mirrors horizontally, bit 1 vertically and bit 4 swaps the
 * axes. Static helpers apply the same flips, and a clockwise rotation, to row-major pixel arrays
 * of ints or bytes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite extends SpriteBase {
    public short anchorX;
    public short anchorY;
    public Image image;
    public short duration;
    public short delay;
    public byte flags;
    public short frameX;
    public short frameY;
    public short imageX;
    public short imageY;
    public short frameWidth;
    public short frameHeight;

    public Sprite() {
    }

    /**
     * Keeps the low two bits and swaps 1 and 2, exchanging the horizontal and vertical mirror;
     * e.g. 6 gives 1, and 3 stays 3.
     */
    public static int swapRotation(int t) {
        int r = t & 3;
        if (r == 2) {
            r = 1;
        } else if (r == 1) {
            r = 2;
        }
        return r;
    }

    /**
     * Copies geometry, anchor, timing and flags, but not image, imageX or imageY.
     */
    public final void copyTo(Sprite target) {
        target.frameX = this.frameX;
        target.frameY = this.frameY;
        target.frameWidth = this.frameWidth;
        target.frameHeight = this.frameHeight;
        target.anchorX = this.anchorX;
        target.anchorY = this.anchorY;
        target.duration = this.duration;
        target.delay = this.delay;
        target.flags = this.flags;
    }

    public static boolean isTransposed(int t) {
        if ((t & 4) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns the frame's left edge after the transform. A mirrored axis becomes -(offset + size),
     * so the frame covers the same span on the other side; e.g. frameX -4, width 10 and t 2 give
     * -6. With bit 4 the vertical values are used instead.
     */
    public final int transformX(int t) {
        if ((t & 4) != 0) {
            if ((t & 1) == 0) {
                return this.frameY;
            }
            return -(this.frameY + this.frameHeight);
        }
        if ((t & 2) == 0) {
            return this.frameX;
        }
        return -(this.frameX + this.frameWidth);
    }

    public final int transformY(int t) {
        if ((t & 4) != 0) {
            if ((t & 2) == 0) {
                return this.frameX;
            }
            return -(this.frameX + this.frameWidth);
        }
        if ((t & 1) == 0) {
            return this.frameY;
        }
        return -(this.frameY + this.frameHeight);
    }

    public static void flipFrame(int[] array, int width, int height, int transform) {
        // Reversing the whole row-major array flips both axes at once, so transform 3 takes one
        // pass; bit 4 has no effect here.
        if (transform == 3) {
            reverseArray(array);
            return;
        }
        if ((transform & 2) != 0) {
            flipHorizontal(array, width, height);
        }
        if ((transform & 1) != 0) {
            flipVertical(array, width, height);
        }
    }

    public static void reverseArray(int[] array) {
        int j = array.length - 1;
        int i = 0;
        while (i < j) {
            int temp = array[i];
            array[i] = array[j];
            array[j] = temp;
            i++;
            j--;
        }
    }

    public static void flipHorizontal(int[] array, int width, int height) {
        int startIdx = 0;
        for (int i = 0; i < height; i++) {
            int left = startIdx;
            int right = (startIdx + width) - 1;
            // width/2 swaps per row; an odd width leaves the middle column in place.
            int j = width >>> 1;
            for (int k = 0; k < j; k++) {
                int temp = array[left];
                array[left] = array[right];
                array[right] = temp;
                left++;
                right--;
            }
            startIdx += width;
        }
    }

    public static void flipVertical(int[] array, int width, int height) {
        for (int col = 0; col < width; col++) {
            int top = col;
            // Starts at the same column in the last row and walks both ends toward the middle.
            int bottom = col + (width * (height - 1));
            int j = height >>> 1;
            for (int k = 0; k < j; k++) {
                int temp = array[top];
                array[top] = array[bottom];
                array[bottom] = temp;
                top += width;
                bottom -= width;
            }
        }
    }

    /**
     * Returns a new array that is height wide and width tall, with source row r, column c landing
     * at index c*height + (height-1-r). For example, width 2 and height 3 send the top-left pixel
     * to index 2, the end of the new first row.
     */
    public static int[] rotateClockwise(int[] array, int width, int height) {
        int[] result = new int[width * height];
        int srcIdx = 0;
        for (int row = 0; row < height; row++) {
            int destIdx = height - 1;
            for (int col = 0; col < width; col++) {
                result[destIdx - row] = array[srcIdx + col];
                destIdx += height;
            }
            srcIdx += width;
        }
        return result;
    }

    /**
     * Byte counterpart of flipFrame, following the same transform rules.
     */
    public static void flipFrameBytes(byte[] array, int width, int height, int transform) {
        if (transform == 3) {
            reverseBytes(array);
            return;
        }
        if ((transform & 2) != 0) {
            flipHorizontalBytes(array, width, height);
        }
        if ((transform & 1) != 0) {
            flipVerticalBytes(array, width, height);
        }
    }

    public static void reverseBytes(byte[] array) {
        int j = array.length - 1;
        int i = 0;
        while (i < j) {
            byte temp = array[i];
            array[i] = array[j];
            array[j] = temp;
            i++;
            j--;
        }
    }

    public static void flipHorizontalBytes(byte[] array, int width, int height) {
        int startIdx = 0;
        for (int i = 0; i < height; i++) {
            int left = startIdx;
            int right = (startIdx + width) - 1;
            int j = width >>> 1;
            for (int k = 0; k < j; k++) {
                byte temp = array[left];
                array[left] = array[right];
                array[right] = temp;
                left++;
                right--;
            }
            startIdx += width;
        }
    }

    public static void flipVerticalBytes(byte[] array, int width, int height) {
        for (int col = 0; col < width; col++) {
            int top = col;
            int bottom = col + (width * (height - 1));
            int j = height >>> 1;
            for (int k = 0; k < j; k++) {
                byte temp = array[top];
                array[top] = array[bottom];
                array[bottom] = temp;
                top += width;
                bottom -= width;
            }
        }
    }

    public void drawFrame(Graphics g, int x, int y, int transform) {
        int destX = x + transformX(transform);
        int destY = y + transformY(transform);
        int w = this.frameWidth;
        int h = this.frameHeight;
        int sx = this.imageX;
        int sy = this.imageY;
        // Frames with zero or negative width or height draw nothing.
        if (w > 0 && h > 0) {
            // Anchor 20 is TOP|LEFT, so destX and destY give the top-left corner.
            g.drawRegion(this.image, sx, sy, w, h, transform, destX, destY, 20);
        }
    }

    public static void loadImages(Sprite[] frames, int id, byte[] data) {
        Image img = ResourceLoader.loadImageWith(id, data);
        // Every frame in the array receives the same Image object.
        for (int i = 0; i < frames.length; i++) {
            frames[i].image = img;
        }
    }

    public final void readFrame(short[] data) {
        this.frameX = data[0];
        this.frameY = data[1];
        this.imageX = data[2];
        this.imageY = data[3];
        this.frameWidth = data[4];
        this.frameHeight = data[5];
        this.anchorX = data[6];
        this.anchorY = data[7];
        // data[8] packs the duration in its low 15 bits and the flag in its top bit. Because the
        // short is sign-extended before the shift, flags becomes -1 when that bit is set and 0
        // otherwise; e.g. (short)0x8005 gives duration 5 and flags -1.
        this.duration = (short) (data[8] & 0x7fff);
        this.delay = data[9];
        this.flags = (byte) (data[8] >>> 15);
    }

    public Sprite toTransformable() {
        return new TransformableImage(this);
    }

    /**
     * The base class answers false; makeTransformable skips an array whose first element answers
     * true.
     */
    public boolean isTransformable() {
        return false;
    }

    public void setAlpha(int alpha) {
    }

    public static void makeTransformable(Sprite[] sprites) {
        // Only the first element is checked, so an array is treated as either fully converted or
        // not; an empty array is left alone.
        if ((sprites.length <= 0 || sprites[0].isTransformable())) {
            return;
        }
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = sprites[i].toTransformable();
        }
    }

    static {
        short[] transformTable = new short[8];
        transformTable[1] = 16384;
        transformTable[2] = 8192;
        transformTable[3] = 24576;
        transformTable[4] = 16474;
        transformTable[5] = 270;
        transformTable[6] = 90;
        transformTable[7] = 16654;
    }
}
