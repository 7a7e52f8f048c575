/*
 * Builds each game resource as a file named by its decimal id: string tables read from text files,
 * bitmap fonts rendered with AWT, single-colour box pictures, glyph atlases with their sprite
 * models, a name list and short MIDI tunes. An Atlas collects parts, shelf-packs them into one PNG
 * and writes a record per part. A Model refers to those parts by index in its frames, adds rects
 * and animations, and encodes the layout SpriteSheet reads. writeModel writes an atlas and its
 * model under two ids. main sets headless AWT and creates the output directory before calling each
 * generator in turn.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import javax.imageio.ImageIO;

/**
 * Writes every resource the game loads to src/main/resources/r/<decimal id>.
 * Run from the project root: java tools/GenerateResources.java
 *
 * Glyph sets (loadGlyphs): u2 n, n records of 10 s2 (Sprite.readFrame order), then one PNG atlas.
 * Fonts are glyph sets: duration = character code, anchorX = advance, anchorY = line height.
 * Sprite models (getRecord): the layout read by the SpriteSheet constructor.
 * String tables: u2 count, then u2 length + UTF-8 per string, from tools/strings/<lang>.txt.
 */
public class GenerateResources {
    /**
     * Relative to the working directory, so the tool must run from the project root for files to
     * land among the resources.
     */
    static final Path OUT = Paths.get("src/main/resources/r");
    static final Path STRINGS = Paths.get("tools/strings");
    /**
     * Screen size, used for the full-screen pictures and the UI panel-fill part.
     */
    static final int W = 240, H = 320;

    public static void main(String[] args) throws IOException {
        // Set before any image or font is made, so AWT works without a display.
        System.setProperty("java.awt.headless", "true");
        Files.createDirectories(OUT);
        strings();
        fonts();
        screens();
        ui();
        softKeys();
        loadingSlide();
        title();
        gun();
        units();
        pickup();
        explosions();
        bannedNames();
        sounds();
    }

    // ------------------------------------------------------------------ output helpers

    static void write(int id, byte[] data) throws IOException {
        // Files.write replaces an existing file, so rerunning the tool regenerates every id it
        // writes.
        Files.write(OUT.resolve(Integer.toString(id)), data);
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static BufferedImage image(int w, int h, Consumer<Graphics2D> painter) {
        // BufferedImage rejects a zero width or height, so each side is raised to at least 1.
        BufferedImage img = new BufferedImage(Math.max(w, 1), Math.max(h, 1), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        // Antialiasing is off, so every pixel is either the paint colour or fully transparent;
        // font() trims glyphs by alpha, and box colours stay exact.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        painter.accept(g);
        g.dispose();
        return img;
    }

    static BufferedImage box(int w, int h, int rgb) {
        return image(w, h, g -> {
            // The true flag takes alpha from the top byte of rgb, so the 0xFF colours used here
            // are opaque.
            g.setColor(new Color(rgb, true));
            g.fillRect(0, 0, w, h);
        });
    }

    // ------------------------------------------------------------------ glyph sets

    static final class Part {
        /**
         * frameX and frameY place the image's top-left relative to the anchor. imageX and imageY
         * are its place in the atlas, set by encode. anchorX, anchorY and code are set only by
         * font().
         */
        BufferedImage img;
        int frameX, frameY, w, h, anchorX, anchorY, code, imageX, imageY;
    }

    static final class Atlas {
        final List<Part> parts = new ArrayList<>();

        /**
         * A null image makes a zero-size part that keeps its index but takes no atlas space. The
         * returned index is the sprite number that models use in their parts.
         */
        int add(BufferedImage img, int frameX, int frameY) {
            Part p = new Part();
            p.img = img;
            p.w = img == null ? 0 : img.getWidth();
            p.h = img == null ? 0 : img.getHeight();
            p.frameX = frameX;
            p.frameY = frameY;
            parts.add(p);
            return parts.size() - 1;
        }

        /** A part whose anchor is its centre. */
        int centred(BufferedImage img) {
            // Halves use integer division: a 6x4 image gets frame offset (-3, -2), and a 5x5 one
            // gets (-2, -2).
            return add(img, -img.getWidth() / 2, -img.getHeight() / 2);
        }

        /** A part standing on its anchor, centred horizontally. */
        int standing(BufferedImage img) {
            // A 16x14 image gets (-8, -14), so its bottom row sits just above the anchor row.
            return add(img, -img.getWidth() / 2, -img.getHeight());
        }

        Part get(int i) {
            return parts.get(i);
        }

        byte[] encode() throws IOException {
            // shelf packing
            int width = 128;
            for (Part p : parts) {
                width = Math.max(width, p.w);
            }
            List<Part> placed = new ArrayList<>();
            int x = 0, y = 0, rowH = 0;
            for (Part p : parts) {
                // Zero-size parts are not drawn and keep imageX and imageY at 0.
                if (p.w == 0 || p.h == 0) {
                    continue;
                }
                // Starts a new shelf when a part would overflow: at x = 120, a 12-wide part in a
                // 128-wide atlas moves to x = 0, one shelf height lower.
                if (x + p.w > width) {
                    x = 0;
                    y += rowH;
                    rowH = 0;
                }
                p.imageX = x;
                p.imageY = y;
                x += p.w;
                rowH = Math.max(rowH, p.h);
                placed.add(p);
            }
            // At least one row high, so an atlas holding only empty parts still yields a valid
            // PNG.
            int height = Math.max(1, y + rowH);
            BufferedImage atlas = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = atlas.createGraphics();
            for (Part p : placed) {
                g.drawImage(p.img, p.imageX, p.imageY, null);
            }
            g.dispose();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The count includes empty parts, so record i matches the index add() returned.
            out.writeShort(parts.size());
            for (Part p : parts) {
                // Ten shorts per part; code is cut to 15 bits, and the last field is always 0.
                int[] rec = {p.frameX, p.frameY, p.imageX, p.imageY, p.w, p.h, p.anchorX, p.anchorY, p.code & 0x7fff, 0};
                for (int v : rec) {
                    out.writeShort(v);
                }
            }
            // The PNG follows the records directly, with no length before it.
            out.write(png(atlas));
            return bytes.toByteArray();
        }
    }

    // ------------------------------------------------------------------ sprite models

    static final class Frame {
        /**
         * Each part is {sprite index, dx, dy} and each rect {x, y, w, h}; box, when set, replaces
         * the computed bounding box.
         */
        final List<int[]> parts = new ArrayList<>();
        final List<int[]> rects = new ArrayList<>();
        int[] box;

        Frame part(int sprite, int dx, int dy) {
            parts.add(new int[] {sprite, dx, dy});
            return this;
        }

        Frame part(int sprite) {
            return part(sprite, 0, 0);
        }

        Frame rect(int x, int y, int w, int h) {
            rects.add(new int[] {x, y, w, h});
            return this;
        }

        Frame rect(int[] r) {
            return rect(r[0], r[1], r[2], r[3]);
        }
    }

    static final class Model {
        final Atlas atlas;
        final List<Frame> frames = new ArrayList<>();
        final List<int[][]> anims = new ArrayList<>();
        final List<Integer> loops = new ArrayList<>();

        Model(Atlas atlas) {
            this.atlas = atlas;
        }

        Frame frame(int index) {
            // Pads the list with nulls so frames can be built in any order; any index left null
            // makes encode throw.
            while (frames.size() <= index) {
                frames.add(null);
            }
            if (frames.get(index) == null) {
                frames.set(index, new Frame());
            }
            return frames.get(index);
        }

        /** Bounding box of a frame: the union of its parts. */
        int[] box(int index) {
            // An explicit box is returned as is. Otherwise the union is taken in anchor
            // coordinates: gun frame 1 is a 24x24 centred part at (24, -16), so its box is {12,
            // -28, 24, 24}. A frame without parts gets an all-zero box.
            Frame f = frames.get(index);
            if (f.box != null) {
                return f.box;
            }
            int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE;
            for (int[] p : f.parts) {
                Part s = atlas.get(p[0]);
                x0 = Math.min(x0, p[1] + s.frameX);
                y0 = Math.min(y0, p[2] + s.frameY);
                x1 = Math.max(x1, p[1] + s.frameX + s.w);
                y1 = Math.max(y1, p[2] + s.frameY + s.h);
            }
            return f.parts.isEmpty() ? new int[4] : new int[] {x0, y0, x1 - x0, y1 - y0};
        }

        /** One animation: loops (<0 forever, n = n times) and steps {frame, milliseconds}. */
        void anim(int index, int loopCount, int[]... steps) {
            // Pads both lists together, so anims and loops keep the same indexes.
            while (anims.size() <= index) {
                anims.add(null);
                loops.add(0);
            }
            anims.set(index, steps);
            loops.set(index, loopCount);
        }

        byte[] encode() throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Frames are written in index order, so a frame's position in this list is its number
            // in SpriteSheet.
            out.writeShort(frames.size());
            for (int i = 0; i < frames.size(); i++) {
                Frame f = frames.get(i);
                if (f == null) {
                    throw new IllegalStateException("frame " + i + " missing");
                }
                for (int v : box(i)) {
                    out.writeShort(v);
                }
                // Part and rect counts go out as single bytes, which SpriteSheet reads back with
                // readUnsignedByte.
                out.writeByte(f.parts.size());
                for (int[] p : f.parts) {
                    out.writeShort(p[0]);
                    out.writeShort(p[1]);
                    out.writeShort(p[2]);
                }
                out.writeByte(f.rects.size());
                for (int[] r : f.rects) {
                    for (int v : r) {
                        out.writeShort(v);
                    }
                }
            }
            // Durations are shared: each distinct millisecond value is stored once, and steps
            // refer to it by index.
            List<Integer> durations = new ArrayList<>();
            List<int[]> steps = new ArrayList<>();
            out.writeShort(anims.size());
            for (int a = 0; a < anims.size(); a++) {
                int[][] s = anims.get(a);
                if (s == null) {
                    throw new IllegalStateException("animation " + a + " missing");
                }
                // Packs the step count, the loop count in six bits, and the index of the
                // animation's first step. Loading-slide animation 1 has 3 steps, loops 1 and
                // starts at step 2, giving 3 | 1 << 10 | 2 << 16 = 132099; a loop count of -1
                // becomes 63.
                out.writeInt(s.length | (loops.get(a) & 0x3f) << 10 | steps.size() << 16);
                for (int[] step : s) {
                    if (!durations.contains(step[1])) {
                        durations.add(step[1]);
                    }
                    // Rejects any step that names a frame beyond the model.
                    if (step[0] >= frames.size()) {
                        throw new IllegalStateException("animation " + a + " uses frame " + step[0]);
                    }
                    // The frame number sits in the top ten bits of the step int; the duration
                    // index is written as its flag byte.
                    steps.add(new int[] {step[0] << 22, durations.indexOf(step[1])});
                }
            }
            out.writeShort(steps.size());
            for (int[] s : steps) {
                out.writeInt(s[0]);
                out.writeByte(s[1]);
            }
            // The count is a single byte, matching readUnsignedByte in SpriteSheet.
            out.writeByte(durations.size());
            for (int d : durations) {
                out.writeShort(d);
            }
            return bytes.toByteArray();
        }
    }

    /**
     * The atlas goes under glyphId and the model under modelId; the model's part numbers index
     * that atlas.
     */
    static void writeModel(int modelId, int glyphId, Model m) throws IOException {
        write(glyphId, m.atlas.encode());
        write(modelId, m.encode());
    }

    /** Frame i is sprite i on its own, its box and one rect equal to the sprite. */
    static Model tiles(Atlas atlas) {
        Model m = new Model(atlas);
        for (int i = 0; i < atlas.parts.size(); i++) {
            m.frame(i).part(i);
            m.frame(i).rect(m.box(i));
        }
        return m;
    }

    // ------------------------------------------------------------------ strings

    static final String[] LANGS = {"en", "fr", "de", "it", "pt", "ptbr", "es"};

    /**
     * Each language's table goes to 16384 plus its position in LANGS, so fr becomes 16385. A
     * missing file is reported and skipped, leaving that id unwritten.
     */
    static void strings() throws IOException {
        for (int l = 0; l < LANGS.length; l++) {
            Path file = STRINGS.resolve(LANGS[l] + ".txt");
            if (!Files.exists(file)) {
                System.out.println("skipped strings " + LANGS[l] + ": " + file + " not found");
                continue;
            }
            Map<Integer, String> texts = new LinkedHashMap<>();
            int max = -1;
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                int tab = line.indexOf('\t');
                // Only lines of the form digits, tab, text are used; lines with no tab, a leading
                // tab or a non-numeric id are ignored.
                if (tab <= 0 || !line.substring(0, tab).trim().matches("\\d+")) {
                    continue;
                }
                int id = Integer.parseInt(line.substring(0, tab).trim());
                // A literal backslash-n becomes a line break, and a repeated id keeps the later
                // text.
                texts.put(id, line.substring(tab + 1).replace("\\n", "\n"));
                max = Math.max(max, id);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The table holds max + 1 entries, so string i sits at position i. Ids absent from the
            // file are written as empty strings, and a file without valid lines gives a count of
            // 0.
            out.writeShort(max + 1);
            for (int id = 0; id <= max; id++) {
                byte[] utf = texts.getOrDefault(id, "").getBytes(StandardCharsets.UTF_8);
                out.writeShort(utf.length);
                out.write(utf);
            }
            write(16384 + l, bytes.toByteArray());
        }
    }

    // ------------------------------------------------------------------ fonts

    static String charset() {
        // Printable ASCII from 32 to 126, then 0xA0 to 0xFF, then eleven further characters: 202
        // candidates in all.
        StringBuilder s = new StringBuilder();
        for (char ch = 32; ch < 127; ch++) {
            s.append(ch);
        }
        for (char ch = 0xA0; ch <= 0xFF; ch++) {
            s.append(ch);
        }
        s.append("\u0152\u0153\u0178\u2018\u2019\u201C\u201D\u2013\u2014\u2026\u20AC");
        return s.toString();
    }

    static byte[] font(int style, int size, int rgb) throws IOException {
        Font font = new Font(Font.SANS_SERIF, style, size);
        FontMetrics fm = image(1, 1, g -> { }).createGraphics().getFontMetrics(font);
        // Line height adds one pixel of spacing below the descent.
        int ascent = fm.getAscent(), lineHeight = ascent + fm.getDescent() + 1;
        Atlas atlas = new Atlas();
        String chars = charset();
        for (int i = 0; i < chars.length(); i++) {
            char ch = chars.charAt(i);
            // Characters the platform font can't show get no part, so the glyph count depends on
            // the fonts installed.
            if (!font.canDisplay(ch)) {
                continue;
            }
            // Each glyph is drawn into a canvas padded by the font size on every side, so
            // overhanging pixels aren't clipped before trimming.
            int advance = fm.charWidth(ch) + 1, pad = size;
            BufferedImage big = image(advance + 2 * pad, lineHeight + 2 * pad, g -> {
                g.setFont(font);
                g.setColor(new Color(rgb));
                g.drawString(String.valueOf(ch), pad, pad + ascent);
            });
            // Scans for the bounding box of non-transparent pixels; x1 stays -1 when nothing was
            // drawn.
            int x0 = big.getWidth(), y0 = big.getHeight(), x1 = -1, y1 = -1;
            for (int y = 0; y < big.getHeight(); y++) {
                for (int x = 0; x < big.getWidth(); x++) {
                    if ((big.getRGB(x, y) >>> 24) != 0) {
                        x0 = Math.min(x0, x);
                        y0 = Math.min(y0, y);
                        x1 = Math.max(x1, x);
                        y1 = Math.max(y1, y);
                    }
                }
            }
            // A blank glyph such as space becomes an empty part. Otherwise the trimmed image's
            // offset is measured from the top-left of the line cell: a first ink pixel at x = pad
            // + 1 gives frameX 1.
            int k = x1 < 0 ? atlas.add(null, 0, 0)
                    : atlas.add(big.getSubimage(x0, y0, x1 - x0 + 1, y1 - y0 + 1), x0 - pad, y0 - pad);
            Part p = atlas.get(k);
            p.code = ch;
            p.anchorX = advance;
            p.anchorY = lineHeight;
        }
        return atlas.encode();
    }

    static void fonts() throws IOException {
        write(14336, font(Font.PLAIN, 10, 0xFFFFFF));   // small
        write(14338, font(Font.BOLD, 16, 0xFFD040));    // title
        write(14339, font(Font.PLAIN, 12, 0xFFFFFF));   // main text (textRenderer.font)
        write(14340, font(Font.BOLD, 13, 0xFFFFFF));    // large
        write(14342, font(Font.BOLD, 12, 0xE0E0E0));    // menu entries
        write(14343, font(Font.BOLD, 14, 0xFFCC33));    // selected entry, headings
    }

    // ------------------------------------------------------------------ pictures: flat boxes of each picture's size

    static void screens() throws IOException {
        // Full-screen pictures are W x H boxes of one opaque colour; only the splash logo is
        // smaller.
        write(18432, png(box(W, H, 0xFF3C78C8)));   // day
        write(18433, png(box(W, H, 0xFF3A2A5A)));   // dusk
        write(18434, png(box(W, H, 0xFF0A1030)));   // night
        write(9218, png(box(W, H, 0xFF101838)));    // title picture
        write(19456, png(box(W, H, 0xFF1C2616)));   // menu background
        write(31744, png(box(128, 64, 0xFFE05A00))); // splash logo, on white
    }

    // ------------------------------------------------------------------ UI tiles 7168/7169

    static void ui() throws IOException {
        // Side of each border tile, in pixels.
        final int t = 8;
        // {frameX, frameY, w, h}: 0 scroll down, left of its anchor; 1 scroll up, right of it; 2-6 spare;
        // 7-14 border corners and edges; 15 spare; 16 panel fill, clipped to the panel; 17-18 spare; 19-20 rivets
        int[][] parts = {{-15, -9, 14, 9}, {1, -9, 14, 9}, {0, 0, t, t}, {0, 0, t, t}, {0, 0, t, t}, {0, 0, t, t},
            {0, 0, t, t}, {0, 0, t, t}, {0, 0, t, t}, {-t, 0, t, t}, {0, 0, t, t}, {-t, 0, t, t}, {0, -t, t, t},
            {0, -t, t, t}, {-t, -t, t, t}, {0, 0, t, t}, {0, 0, W, H}, {0, 0, t, t}, {0, 0, t, t}, {-2, -2, 4, 4},
            {-2, -2, 4, 4}};
        Atlas a = new Atlas();
        for (int[] p : parts) {
            // Each part is a box of its listed size at its listed offset: part 0 {-15, -9, 14, 9}
            // covers x -15 to -2 and y -9 to -1, up and to the left of the anchor with one blank
            // column.
            a.add(box(p[2], p[3], 0xFF5A4418), p[0], p[1]);
        }
        // tiles makes frame i show part i, so frame numbers equal the indexes in this table.
        writeModel(7168, 7169, tiles(a));
    }

    // ------------------------------------------------------------------ soft-key icons 15360/15361

    static void softKeys() throws IOException {
        Atlas a = new Atlas();
        for (int i = 0; i < 16; i++) {
            // icon 4 is the left soft key, the others the right one; the +8 set sits on the other side
            boolean left = ((i & 7) == 4) != (i >= 8);
            a.add(box(24, 16, 0xFF808890), left ? 1 : -25, -17);
        }
        writeModel(15360, 15361, tiles(a));
    }

    // ------------------------------------------------------------------ loading slide 6144/6145

    static void loadingSlide() throws IOException {
        Atlas a = new Atlas();
        // The tank stands to the right of its anchor: x 0 to 51, with its bottom row at y -1.
        int tank = a.add(box(52, 22, 0xFF6B7A3A), 0, -22);
        int shell = a.centred(box(6, 4, 0xFF6B7A3A));
        Model m = new Model(a);
        int[] barrel = {40, -19, 3, 3};                   // muzzle of the gun, rect 0 of frame 8
        for (int i = 0; i < 10; i++) {                    // 0-7 driving in, 8 standing, 9 firing
            // All ten frames show the same tank with the muzzle rect, so animations differ only in
            // frame numbers.
            m.frame(i).part(tank).rect(barrel);
        }
        m.frame(10).part(shell).rect(-3, -2, 6, 4);
        // A loop count of 1 plays once, and -1 repeats, which encode stores as 63.
        m.anim(0, -1, new int[] {0, 120}, new int[] {1, 120});                 // driving in
        m.anim(1, 1, new int[] {8, 120}, new int[] {9, 120}, new int[] {8, 120}); // firing once
        m.anim(2, 0, new int[] {8, 120});                                      // standing
        writeModel(6144, 6145, m);
    }

    // ------------------------------------------------------------------ title 9216/9217

    static void title() throws IOException {
        Atlas a = new Atlas();
        int logo = a.add(box(200, 38, 0xFF2A3320), -100, 0);
        Model m = new Model(a);
        // the box runs 10 pixels below the picture: screen headings are drawn there, at screenHeight / 8
        m.frame(0).part(logo).rect(-100, 0, 200, 48).box = new int[] {-100, 0, 200, 48};
        m.anim(0, 0, new int[] {0, 200});
        writeModel(9216, 9217, m);
    }

    // ------------------------------------------------------------------ gun 1025/1027

    static final int PIVOT_X = 20, PIVOT_Y = -22, BARREL = 24;

    static void gun() throws IOException {
        Atlas a = new Atlas();
        int colour = 0xFF6E7E4A;
        int shell = a.centred(box(5, 5, colour));
        int[] bursts = {a.centred(box(8, 8, colour)), a.centred(box(12, 12, colour)), a.centred(box(16, 16, colour))};
        int[] blasts = {a.centred(box(24, 24, colour)), a.centred(box(34, 34, colour)), a.centred(box(44, 44, colour))};
        int base = a.add(box(48, 30, colour), 0, -30);
        int dome = a.add(box(60, 56, colour), 0, -56);
        int flash = a.centred(box(12, 12, colour));
        int smoke = a.centred(box(12, 9, colour));
        int turret = a.add(box(34, 34, colour), -5, -28);

        // A 4x4 rect around the pivot (20, -22), covering x 18 to 21 and y -24 to -21.
        int[] pivot = {PIVOT_X - 2, PIVOT_Y - 2, 4, 4};
        int[] body = {0, -30, 48, 30};
        int[] aim = {14, -20, 12, 12};
        Model m = new Model(a);
        // Four identical rects, the same count the gun body frames below carry.
        m.frame(0).part(shell).rect(-2, -2, 5, 5).rect(-2, -2, 5, 5).rect(-2, -2, 5, 5).rect(-2, -2, 5, 5);
        for (int i = 0; i < 3; i++) {                         // 1-3 gun destroyed, 4-6 shell burst
            // Blast parts are centred at (24, -16) on the gun, while burst parts sit on the
            // anchor; each frame's single rect equals its box.
            m.frame(1 + i).part(blasts[i], 24, -16).rect(m.box(1 + i));
            m.frame(4 + i).part(bursts[i]).rect(m.box(4 + i));
        }
        m.frame(7).part(base).rect(pivot).rect(body).rect(body).rect(aim);
        m.frame(27).part(base).part(dome).rect(pivot).rect(body).rect(body).rect(aim);
        // Frame f aims at (26 - f) * 5 degrees: frame 8 at 90 and frame 26 at 0. Frames 28 to 46
        // repeat this with 46 - f.
        for (int f = 8; f <= 26; f++) {                       // turret, 26 - angle/5
            m.frame(f).part(turret).rect(muzzle(26 - f));
        }
        for (int f = 28; f <= 46; f++) {                      // shielded turret, 46 - angle/5
            m.frame(f).part(turret).rect(muzzle(46 - f));
        }
        for (int f = 47; f <= 48; f++) {
            m.frame(f).part(base).part(dome).rect(pivot).rect(body).rect(body).rect(aim);
        }
        for (int f = 49; f <= 67; f++) {                      // muzzle flash, 67 - angle/5
            m.frame(f).part(flash).rect(-6, -6, 12, 12);
        }
        for (int f = 68; f <= 74; f++) {
            m.frame(f).part(base).rect(pivot).rect(body).rect(body).rect(aim);
        }
        // Smoke offsets for frames 75 to 78; each of those frames uses its box as its rect.
        int[][] smokeAt = {{10, -22}, {34, -12}, {20, -8}, {40, -24}};
        for (int i = 0; i < 4; i++) {                         // 75-78 damage, drawn at the corner
            m.frame(75 + i).part(smoke, smokeAt[i][0], smokeAt[i][1]).rect(m.box(75 + i));
        }
        m.anim(0, -1, new int[] {7, 200});
        m.anim(1, 1, new int[] {27, 100}, new int[] {7, 100}, new int[] {27, 100}, new int[] {7, 100}); // shield off
        m.anim(2, -1, new int[] {27, 300}, new int[] {47, 300});                                      // shield on
        m.anim(3, -1, new int[] {27, 150}, new int[] {7, 150});                                       // shield ending
        m.anim(4, 1, new int[] {4, 70}, new int[] {5, 70}, new int[] {6, 70});                        // shell burst
        m.anim(5, 1, new int[] {1, 150}, new int[] {2, 150}, new int[] {3, 200}, new int[] {2, 150}); // gun destroyed
        writeModel(1025, 1027, m);
    }

    /**
     * Builds a 4x4 rect centred on the barrel tip, 26 pixels from the anchor at step * 5 degrees;
     * y is negated because screen y grows downward. Step 9 (45 degrees) puts the tip at (18, -18),
     * giving rect {16, -20, 4, 4}.
     */
    static int[] muzzle(int step) {
        double r = Math.toRadians(step * 5);
        int x = (int) Math.round((BARREL + 2) * Math.cos(r)), y = (int) Math.round(-(BARREL + 2) * Math.sin(r));
        return new int[] {x - 2, y - 2, 4, 4};
    }

    // ------------------------------------------------------------------ enemy units

    /** Glyphs id, model id, colour of each unit type 0..6 (TextTables.keyCodes pairs). */
    static final int[][] UNITS = {
        {8198, 8194, 0xFF8A98A8},   // 0 transport plane
        {4097, 4096, 0xFFC8B070},   // 1 paratrooper
        {5121, 5120, 0xFF9A6A3A},   // 2 jeep
        {8199, 8195, 0xFF3E6E3A},   // 3 artillery
        {3073, 3072, 0xFF585E66},   // 4 bomber
        {8196, 8192, 0xFF8A5AA8},   // 5 stick bomber
        {2049, 2048, 0xFFA84040},   // 6 heavy tank
    };

    static void units() throws IOException {
        for (int t = 0; t < UNITS.length; t++) {
            int rgb = UNITS[t][2];
            Atlas a = new Atlas();
            Model m = new Model(a);
            // Types 0, 4 and 5 fly: they have centred bodies, no separate chute and no
            // muzzle-flash part.
            boolean air = t == 0 || t == 4 || t == 5;
            int body, chute, shot;
            int flash = a.centred(box(6, 6, rgb));
            int[] muzzle, hit = null;
            switch (t) {
                case 0: case 4: case 5: {
                    int w = t == 0 ? 40 : t == 4 ? 44 : 36, h = t == 5 ? 12 : 16;
                    body = a.centred(box(w, h, rgb));
                    chute = body;
                    // Plane 0 (40x16) gets {-6, 6, 13, 4}, because -40 / 6 truncates toward zero.
                    muzzle = new int[] {-w / 6, h / 2 - 2, w / 3, 4};           // drop zone under the belly
                    break;
                }
                case 1:
                    body = a.standing(box(16, 14, rgb));
                    chute = a.standing(box(16, 32, rgb));
                    muzzle = new int[] {-8, -10, 3, 3};
                    break;
                default: {
                    int w = t == 2 ? 26 : t == 3 ? 28 : 34, h = t == 6 ? 18 : 16;
                    body = a.standing(box(w, h, rgb));
                    chute = body;
                    // The jeep (26x16) gets {-15, -12, 3, 3}, just ahead of the body's left edge.
                    muzzle = new int[] {-w / 2 - 2, -h + h / 4, 3, 3};
                    if (t == 6) {
                        // The heavy tank (34x18) gets hit rect {-15, -16, 30, 16}, inset from its
                        // box.
                        hit = new int[] {-w / 2 + 2, -h + 2, w - 4, h - 2};
                    }
                }
            }
            int[][] shots = {{4, 4}, {4, 2}, {4, 3}, {5, 5}, {5, 8}, {4, 7}, {6, 4}};
            // The shot size comes from the table above, indexed by type.
            shot = a.centred(box(shots[t][0], shots[t][1], rgb));

            // Frames 0 to 5 are body, shot, body with flash, chute, body, body; only the
            // paratrooper has a distinct chute image.
            int[][] bodies = {{body}, {shot}, {body, flash}, {chute}, {body}, {body}};
            for (int f = 0; f < bodies.length; f++) {
                Frame fr = m.frame(f);
                fr.part(bodies[f][0]);
                if (bodies[f].length > 1 && !air) {
                    // The flash is centred one pixel inside the muzzle rect's top-left corner, so
                    // for the jeep it sits at (-14, -11).
                    fr.part(bodies[f][1], muzzle[0] + 1, muzzle[1] + 1);
                }
                // Frame 2 reuses frame 0's box, so the flash does not change its rects.
                int[] box = f == 2 ? m.box(0) : m.box(f);
                int[] r2 = f == 1 ? box : muzzle;
                // Rect order per frame: box, box, muzzle (the shot frame uses its own box
                // instead), then the heavy tank's hit rect or the box again.
                fr.rect(box).rect(box).rect(r2).rect(hit != null && f != 1 ? hit : box);
            }
            // animations 0-5; each type uses some of them (BattleLevel.setSpriteForType, updateUnit)
            int[] move = {0, 150}, move2 = {5, 150};
            if (t == 1) {
                m.anim(0, 1, new int[] {2, 200}, new int[] {0, 200});             // fire
                m.anim(1, -1, new int[] {3, 200});                                  // descending
                m.anim(2, -1, new int[] {0, 200});                                  // in position
                m.anim(3, 1, new int[] {0, 150}, new int[] {3, 300});               // opening the chute
                m.anim(4, -1, new int[] {0, 150}, new int[] {4, 150});              // walking
                m.anim(5, -1, new int[] {0, 200});
            } else if (air) {
                for (int i = 0; i < 6; i++) {
                    // Flying types loop the same two-step animation in all six slots.
                    m.anim(i, -1, move, move2);
                }
            } else {
                m.anim(0, -1, move, move2);                                         // driving in
                m.anim(1, 1, new int[] {2, 120}, new int[] {0, 120}, new int[] {2, 120}, new int[] {0, 120}); // fire
                m.anim(2, -1, new int[] {0, 200});                                  // in position
                for (int i = 3; i < 6; i++) {
                    m.anim(i, -1, move, move2);
                }
            }
            // The model id comes first and the glyph id second, the reverse of the UNITS column
            // order.
            writeModel(UNITS[t][1], UNITS[t][0], m);
        }
    }

    // ------------------------------------------------------------------ pickup 8193/8197

    static void pickup() throws IOException {
        Atlas a = new Atlas();
        int colour = 0xFFE8C020;
        int plane = a.centred(box(32, 12, colour));
        int crate = a.centred(box(10, 10, colour));
        int chute = a.add(box(16, 14, colour), -8, -19);
        Model m = new Model(a);
        // Drop point: a 4x4 rect at x -2 to 1 and y 4 to 7, near the plane's lower edge.
        int[] drop = {-2, 4, 4, 4};
        int[] crateBox = {-5, -5, 10, 10};
        m.frame(0).part(plane).rect(m.box(0)).rect(m.box(0)).rect(drop).rect(m.box(0));
        // The chute (y -19 to -6) sits directly above the crate (y -5 to 4), so the crate's centre
        // stays on the anchor.
        m.frame(1).part(chute).part(crate).rect(crateBox).rect(crateBox).rect(crateBox).rect(crateBox);
        m.frame(2).part(crate).rect(crateBox).rect(crateBox).rect(crateBox).rect(crateBox);
        m.frame(3).part(plane).rect(m.box(3)).rect(m.box(3)).rect(drop).rect(m.box(3));
        m.anim(0, -1, new int[] {0, 150}, new int[] {3, 150});   // plane flying
        m.anim(1, -1, new int[] {1, 200});                       // crate under its chute
        m.anim(2, -1, new int[] {2, 200});                       // crate near the ground
        writeModel(8193, 8197, m);
    }

    // ------------------------------------------------------------------ explosions 13312/13313

    static void explosions() throws IOException {
        Atlas a = new Atlas();
        int[] sizes = {10, 16, 24, 30};
        int[] fire = new int[sizes.length];
        for (int i = 0; i < sizes.length; i++) {
            fire[i] = a.centred(box(sizes[i], sizes[i], 0xFFFF7010));
        }
        Model m = new Model(a);
        // 0-3 air blast, 4-5 small burst, 6-7 puff, 8-10 big ground blast, 11-13 ground blast
        int[][] frames = {{fire[0], 0}, {fire[2], 0}, {fire[3], 0}, {fire[2], 0},
            {fire[0], 0}, {fire[1], 0}, {fire[0], -8}, {fire[1], -8},
            {fire[1], -10}, {fire[3], -12}, {fire[3], -12}, {fire[0], -7}, {fire[2], -10}, {fire[1], -8}};
        for (int f = 0; f < frames.length; f++) {
            m.frame(f).part(frames[f][0], 0, frames[f][1]);
            m.frame(f).rect(m.box(f));
        }
        // Animations 0 and 1 are identical, and each plays once.
        m.anim(0, 1, new int[] {0, 80}, new int[] {1, 80}, new int[] {2, 100}, new int[] {3, 120});  // air unit
        m.anim(1, 1, new int[] {0, 80}, new int[] {1, 80}, new int[] {2, 100}, new int[] {3, 120});
        m.anim(2, 1, new int[] {4, 80}, new int[] {5, 100});                                         // projectile
        m.anim(3, 1, new int[] {6, 100}, new int[] {7, 150});                                        // paratrooper
        m.anim(4, 1, new int[] {8, 100}, new int[] {9, 120}, new int[] {10, 150});                   // heavy unit
        m.anim(5, 1, new int[] {11, 80}, new int[] {12, 100}, new int[] {13, 120});                  // ground unit
        writeModel(13312, 13313, m);
    }

    // ------------------------------------------------------------------ banned names, sounds

    static void bannedNames() throws IOException {
        StringBuilder s = new StringBuilder();
        // CRLF follows every name, including the last, and the text is encoded as ASCII.
        for (String name : new String[] {"NULL", "ADMIN", "ZAPAK", "FUCK", "SHIT", "CUNT"}) {
            s.append(name).append("\r\n");
        }
        write(17408, s.toString().getBytes(StandardCharsets.US_ASCII));
    }

    /** Format 0 MIDI file: one track, 96 ticks a quarter note; notes {pitch, ticks}. */
    static byte[] midi(int program, int tempo, int[][] notes) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        // Set-tempo meta event: microseconds per quarter note in three big-endian bytes, so 500000
        // is 120 beats a minute.
        track.write(new byte[] {0, (byte) 0xFF, 0x51, 3, (byte) (tempo >> 16), (byte) (tempo >> 8), (byte) tempo});
        // Program change on channel 0, at delta 0.
        track.write(new byte[] {0, (byte) 0xC0, (byte) program});
        for (int[] n : notes) {
            // Each note starts at delta 0 with velocity 100, and its note-off waits n[1] ticks, so
            // the notes play back to back.
            track.write(new byte[] {0, (byte) 0x90, (byte) n[0], 100});
            vlq(track, n[1]);
            track.write(new byte[] {(byte) 0x80, (byte) n[0], 0});
        }
        track.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        out.writeInt(track.size());
        out.write(track.toByteArray());
        return bytes.toByteArray();
    }

    /**
     * Writes a variable-length quantity: seven bits per byte, most significant group first, with
     * the continuation bit on every byte but the last. 192 (q * 2) becomes 0x81 0x40.
     */
    static void vlq(ByteArrayOutputStream out, int v) {
        if (v >= 128) {
            vlq128(out, v >> 7);
        }
        out.write(v & 0x7F);
    }

    /**
     * Writes the higher seven-bit groups, each with bit 7 set.
     */
    static void vlq128(ByteArrayOutputStream out, int v) {
        if (v >= 128) {
            vlq128(out, v >> 7);
        }
        out.write(0x80 | (v & 0x7F));
    }

    static void sounds() throws IOException {
        // q is a quarter note and e an eighth note, at 96 ticks per quarter.
        int q = 96, e = 48;
        write(41984, midi(56, 500000, new int[][] {{60, e}, {64, e}, {67, e}, {72, q}, {67, e}, {72, e}, {76, q * 2}}));  // menu
        write(41985, midi(80, 450000, new int[][] {{57, e}, {57, e}, {60, e}, {64, e}, {62, q}, {60, q}, {57, q * 2}}));   // level
        write(41986, midi(80, 420000, new int[][] {{55, e}, {59, e}, {62, e}, {59, e}, {64, q}, {62, q}, {55, q * 2}}));
        write(41987, midi(80, 400000, new int[][] {{52, e}, {55, e}, {59, e}, {64, e}, {62, e}, {59, e}, {52, q * 2}}));
        write(47104, midi(56, 400000, new int[][] {{67, e}, {72, e}, {76, e}, {79, q * 2}}));                            // jingle
        write(48128, midi(56, 400000, new int[][] {{72, e}, {76, e}, {79, e}, {84, q * 2}}));
        write(48129, midi(56, 500000, new int[][] {{67, q}, {63, q}, {60, q * 2}}));
    }
}
