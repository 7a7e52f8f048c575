/*
 * Reads resources from the jar in one piece and builds images, glyph sprites, sprite sheets or
 * string tables from them. loadBytes keeps a one-entry cache keyed by id: asking again for the
 * same id returns the same array without reading, and any other id replaces it. A missing resource
 * or a read error becomes a RuntimeException. loadBytes and clear lock on the class, so the id and
 * its data change together.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

// Every resource is one file in the jar, "/r/<decimal id>", read whole; the last one read is kept until clear().
public final class ResourceLoader {
    /**
     * -1 means nothing is cached.
     */
    private static int cachedId = -1;
    private static byte[] cachedData;

    public static synchronized byte[] loadBytes(int id) {
        if (id == cachedId) {
            return cachedData;
        }
        InputStream in = ResourceLoader.class.getResourceAsStream("/r/" + id);
        if (in == null) {
            throw new RuntimeException("no resource " + id);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ChunkReader reader = new ChunkReader(in);
            // The loop reads until writeTo reports -1; a read of 0 bytes just goes round again.
            while (reader.writeTo(out) != -1) {
            }
            in.close();
            cachedData = out.toByteArray();
            cachedId = id;
            return cachedData;
        } catch (IOException e) {
            throw new RuntimeException("resource " + id + ": " + e);
        }
    }

    public static Image loadImage(int id) {
        return loadImageWith(id, loadBytes(id));
    }

    public static Image loadImageWith(int id, byte[] data) {
        return Image.createImage(data, 0, data.length);
    }

    // u2 count, count records of 10 s2 (Sprite.readFrame), then the PNG shared by all of them.
    public static Sprite[] loadGlyphs(int id) {
        byte[] b = loadBytes(id);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
        try {
            Sprite[] sprites = new Sprite[in.readUnsignedShort()];
            short[] record = new short[10];
            for (int i = 0; i < sprites.length; i++) {
                for (int k = 0; k < 10; k++) {
                    record[k] = in.readShort();
                }
                sprites[i] = new Sprite();
                sprites[i].readFrame(record);
            }
            // The header is 2 bytes of count plus 20 bytes per record (10 shorts); with 3 glyphs
            // the PNG starts at byte 62.
            int start = 2 + sprites.length * 20;
            byte[] png = new byte[b.length - start];
            System.arraycopy(b, start, png, 0, png.length);
            Sprite.loadImages(sprites, id, png);
            return sprites;
        } catch (IOException e) {
            throw new RuntimeException("resource " + id + ": " + e);
        }
    }

    public static SpriteSet loadGlyphSet(int id) {
        SpriteSet set = new SpriteSet();
        set.frames = loadGlyphs(id);
        return set;
    }

    public static SpriteSheet loadSpriteSheet(int id) {
        try {
            return new SpriteSheet(new DataInputStream(new ByteArrayInputStream(loadBytes(id))));
        } catch (IOException e) {
            throw new RuntimeException("resource " + id + ": " + e);
        }
    }

    public static StringTable openReader(int id) {
        byte[] b = loadBytes(id);
        return new StringTable(new DataInputStream(new ByteArrayInputStream(b)), b.length);
    }

    // Media type of a sound: 0 MIDI, 7 Nokia ringing tone, 8 tone sequence.
    public static byte getSoundFormat(int id) {
        byte[] b = loadBytes(id);
        // The type depends only on the first two bytes; anything else, including data shorter than
        // two bytes, counts as 0.
        if (b.length > 1 && b[0] == 2 && b[1] == 0x4A) {
            return 7;
        }
        if (b.length > 1 && b[0] == -2) {
            return 8;
        }
        return 0;
    }

    public static synchronized void clear() {
        // This makes the next loadBytes read from the jar again, even for the id that was cached.
        cachedId = -1;
        cachedData = null;
    }
}
