/*
 * Describes one frame of a sprite sheet by its offset and size, and reports those values as they
 * come out under a transform, while drawing and rectangle filling go back to the sheet by frame
 * index. Under the axis swap the X answers are built from the Y fields and the other way round,
 * and a mirror turns an offset into the negated far edge.
 */
import javax.microedition.lcdui.Graphics;

public final class FrameSprite extends SpriteBase {
    private final SpriteSheet sheet;
    private final short frameIndex;
    public final short offsetX;
    public final short offsetY;
    public final short width;
    public final short height;

    public FrameSprite(SpriteSheet sheet, int frame, int[] values) {
        this.sheet = sheet;
        this.frameIndex = (short) frame;
        this.offsetX = (short) values[0];
        this.offsetY = (short) values[1];
        this.width = (short) values[2];
        this.height = (short) values[3];
    }

    // Bit 4 swaps the axes, bits 1 and 2 mirror them.
    public final int getOffsetX(int transform) {
        // Example: offsetX 3, width 10 and transform 2 give -(3 + 10) = -13. Under the swap, bit 1
        // mirrors the Y values used here.
        if ((transform & 4) != 0) {
            if ((transform & 1) == 0) {
                return offsetY;
            }
            return -(offsetY + height);
        }
        if ((transform & 2) == 0) {
            return offsetX;
        }
        return -(offsetX + width);
    }

    public final int getOffsetY(int transform) {
        if ((transform & 4) != 0) {
            if ((transform & 2) == 0) {
                return offsetX;
            }
            return -(offsetX + width);
        }
        if ((transform & 1) == 0) {
            return offsetY;
        }
        return -(offsetY + height);
    }

    public final int getWidth(int transform) {
        if ((transform & 4) == 0) {
            return width;
        }
        return height;
    }

    public final int getHeight(int transform) {
        if ((transform & 4) == 0) {
            return height;
        }
        return width;
    }

    public final void draw(Graphics g, int x, int y, int anchor) {
        sheet.drawFrame(g, frameIndex, x, y, anchor);
    }

    public final int fillRects(int transform, Rect[] rects, int start) {
        return sheet.fillFrameRects(frameIndex, transform, rects, start);
    }

    public final int getFrameCount() {
        // A negative frame index has no rectangles, so the count is 0 without asking the sheet.
        if (frameIndex < 0) {
            return 0;
        }
        return sheet.getRectCount(frameIndex);
    }
}
