/*
 * Loads one sprite model from a stream, then draws and measures its frames. The constructor fills
 * parallel tables: four box values per frame, per-frame parts as (sprite, dx, dy) triples and
 * rects as (x, y, w, h) quadruples, then the animation, step and duration tables. drawFrame draws
 * each part through the sprites array, which the constructor leaves unset, so it must be assigned
 * before any draw. getFrameSprite builds FrameSprite objects lazily and caches one per frame,
 * while fillFrameRects and getRectCount read the rect lists.
 */
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;

// Frames built from Sprite parts, with per-frame bounding boxes, rects and animations.
public final class SpriteSheet {
    /**
     * Each int, as GenerateResources packs it, holds the step count in bits 0-9, the loop count in
     * bits 10-15 and the index of the first step from bit 16.
     */
    public int[] animationInfo;
    /**
     * One int per animation step with the frame number shifted left by 22; the matching frameFlags
     * byte is an index into frameDurations.
     */
    public int[] frameData;
    public byte[] frameFlags;
    public short[] frameDurations;
    public Sprite[] sprites;
    public short[] boxes;
    public short[][] parts;
    public short[][] rects;
    private FrameSprite[] frameSprites;

    // Layout: u2 frames; per frame s2 x,y,w,h, u1 parts (u2 sprite, s2 dx, s2 dy), u1 rects (s2 x,y,w,h);
    // u2 animations (s4 each); u2 steps (s4 frameData, s1 frameFlags); u1 durations (u2 each).
    public SpriteSheet(DataInputStream in) throws IOException {
        int count = in.readUnsignedShort();
        // Four shorts per frame, so frame f's box starts at f << 2.
        boxes = new short[count << 2];
        parts = new short[count][];
        rects = new short[count][];
        for (int f = 0; f < count; f++) {
            boxes[f << 2] = in.readShort();
            boxes[(f << 2) + 1] = in.readShort();
            boxes[(f << 2) + 2] = in.readShort();
            boxes[(f << 2) + 3] = in.readShort();
            // The part count byte is multiplied by three shorts per part and the rect count byte
            // by four shorts per rect.
            parts[f] = readShorts(in, in.readUnsignedByte() * 3);
            rects[f] = readShorts(in, in.readUnsignedByte() << 2);
        }
        animationInfo = new int[in.readUnsignedShort()];
        for (int i = 0; i < animationInfo.length; i++) {
            animationInfo[i] = in.readInt();
        }
        int steps = in.readUnsignedShort();
        frameData = new int[steps];
        frameFlags = new byte[steps];
        for (int i = 0; i < steps; i++) {
            frameData[i] = in.readInt();
            frameFlags[i] = in.readByte();
        }
        frameDurations = readShorts(in, in.readUnsignedByte());
        // Cache slots for getFrameSprite, one per frame, all null until first requested.
        frameSprites = new FrameSprite[count];
    }

    private static short[] readShorts(DataInputStream in, int count) throws IOException {
        short[] values = new short[count];
        for (int i = 0; i < count; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    /**
     * Part offsets are transformed before drawing. Bit 4 swaps the axes, with bit 1 negating the
     * new x and bit 2 the new y; without bit 4, bit 2 negates x and bit 1 negates y. With
     * transform 2, a part at (5, 3) is drawn at (x - 5, y + 3).
     */
    public void drawFrame(Graphics g, int frame, int x, int y, int transform) {
        short[] p = parts[frame];
        for (int i = 0; i < p.length; i += 3) {
            int dx = p[i + 1];
            int dy = p[i + 2];
            if ((transform & 4) != 0) {
                int t = dx;
                dx = (transform & 1) == 0 ? dy : -dy;
                dy = (transform & 2) == 0 ? t : -t;
            } else {
                dx = (transform & 2) == 0 ? dx : -dx;
                dy = (transform & 1) == 0 ? dy : -dy;
            }
            sprites[p[i]].drawFrame(g, x + dx, y + dy, transform);
        }
    }

    /**
     * A negative frame gets a fresh FrameSprite with an all-zero box that is not cached; any other
     * frame reuses the one built on first request.
     */
    public FrameSprite getFrameSprite(int frame) {
        if (frame < 0) {
            return new FrameSprite(this, frame, new int[4]);
        }
        if (frameSprites[frame] == null) {
            int b = frame << 2;
            frameSprites[frame] = new FrameSprite(this, frame, new int[] {boxes[b], boxes[b + 1], boxes[b + 2], boxes[b + 3]});
        }
        return frameSprites[frame];
    }

    // Writes the frame's rects, transformed like FrameSprite.getOffsetX/getOffsetY, from rects[start].
    public int fillFrameRects(int frame, int transform, Rect[] out, int start) {
        // out must hold at least start + rect count Rect objects; the return value is that count,
        // so callers can advance start by it.
        short[] r = rects[frame];
        int count = r.length >> 2;
        for (int i = 0; i < count; i++) {
            int x = r[i << 2];
            int y = r[(i << 2) + 1];
            int w = r[(i << 2) + 2];
            int h = r[(i << 2) + 3];
            Rect d = out[start + i];
            if ((transform & 4) != 0) {
                d.x = (transform & 1) == 0 ? y : -(y + h);
                d.y = (transform & 2) == 0 ? x : -(x + w);
                d.width = h;
                d.height = w;
            } else {
                // A mirrored rect moves to the far side of the axis: x = 2, w = 6 under transform
                // 2 gives x = -8, covering -8 to -2.
                d.x = (transform & 2) == 0 ? x : -(x + w);
                d.y = (transform & 1) == 0 ? y : -(y + h);
                d.width = w;
                d.height = h;
            }
        }
        return count;
    }

    public int getRectCount(int frame) {
        return rects[frame].length >> 2;
    }
}
