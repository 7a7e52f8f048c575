import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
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
    static final Path OUT = Paths.get("src/main/resources/r");
    static final Path STRINGS = Paths.get("tools/strings");
    static final int W = 240, H = 320;

    public static void main(String[] args) throws IOException {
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
        Files.write(OUT.resolve(Integer.toString(id)), data);
    }

    static byte[] png(BufferedImage img) throws IOException {
        int w = img.getWidth(), h = img.getHeight();
        int[] px = img.getRGB(0, 0, w, h, null, 0, w);
        Map<Integer, Integer> colours = new LinkedHashMap<>();
        for (int i = 0; i < px.length; i++) {
            if ((px[i] >>> 24) == 0) {
                px[i] = 0;
            }
            if (!colours.containsKey(px[i]) && colours.size() <= 256) {
                colours.put(px[i], colours.size());
            }
        }
        BufferedImage outImg = img;
        if (colours.size() <= 256) {
            int n = colours.size();
            byte[] r = new byte[n], g = new byte[n], b = new byte[n], a = new byte[n];
            for (Map.Entry<Integer, Integer> e : colours.entrySet()) {
                int c = e.getKey(), k = e.getValue();
                a[k] = (byte) (c >>> 24);
                r[k] = (byte) (c >> 16);
                g[k] = (byte) (c >> 8);
                b[k] = (byte) c;
            }
            int bits = n <= 2 ? 1 : n <= 4 ? 2 : n <= 16 ? 4 : 8;
            IndexColorModel cm = new IndexColorModel(bits, n, r, g, b, a);
            outImg = bits == 8 ? new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, cm)
                    : new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY, cm);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    outImg.getRaster().setSample(x, y, 0, colours.get(px[y * w + x]));
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(outImg, "png", out);
        return out.toByteArray();
    }

    static BufferedImage image(int w, int h, Consumer<Graphics2D> painter) {
        BufferedImage img = new BufferedImage(Math.max(w, 1), Math.max(h, 1), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        painter.accept(g);
        g.dispose();
        return img;
    }

    static BufferedImage box(int w, int h, int rgb) {
        return image(w, h, g -> {
            g.setColor(new Color(rgb, true));
            g.fillRect(0, 0, w, h);
        });
    }

    static Color c(int argb) {
        return new Color(argb | ((argb >>> 24) == 0 ? 0xFF000000 : 0), true);
    }

    static void text(Graphics2D g, String s, int size, int bold, int rgb, int cx, int baseline) {
        g.setFont(new Font(Font.SANS_SERIF, bold == 1 ? Font.BOLD : Font.PLAIN, size));
        FontMetrics fm = g.getFontMetrics();
        int x = cx - fm.stringWidth(s) / 2;
        g.setColor(Color.BLACK);
        g.drawString(s, x + 1, baseline + 1);
        g.setColor(c(rgb));
        g.drawString(s, x, baseline);
    }

    // ------------------------------------------------------------------ glyph sets

    static final class Part {
        BufferedImage img;
        int frameX, frameY, w, h, anchorX, anchorY, code, imageX, imageY;
    }

    static final class Atlas {
        final List<Part> parts = new ArrayList<>();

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
            return add(img, -img.getWidth() / 2, -img.getHeight() / 2);
        }

        /** A part standing on its anchor, centred horizontally. */
        int standing(BufferedImage img) {
            return add(img, -img.getWidth() / 2, -img.getHeight());
        }

        Part get(int i) {
            return parts.get(i);
        }

        byte[] encode() throws IOException {
            // shelf packing; identical images share one place in the atlas
            int width = 128;
            for (Part p : parts) {
                width = Math.max(width, p.w);
            }
            List<Part> placed = new ArrayList<>();
            int x = 0, y = 0, rowH = 0;
            for (Part p : parts) {
                if (p.w == 0 || p.h == 0) {
                    continue;
                }
                Part same = null;
                for (Part q : placed) {
                    if (q.w == p.w && q.h == p.h && Arrays.equals(pixels(q.img), pixels(p.img))) {
                        same = q;
                        break;
                    }
                }
                if (same != null) {
                    p.imageX = same.imageX;
                    p.imageY = same.imageY;
                    continue;
                }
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
            int height = Math.max(1, y + rowH);
            BufferedImage atlas = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = atlas.createGraphics();
            for (Part p : placed) {
                g.drawImage(p.img, p.imageX, p.imageY, null);
            }
            g.dispose();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(parts.size());
            for (Part p : parts) {
                int[] rec = {p.frameX, p.frameY, p.imageX, p.imageY, p.w, p.h, p.anchorX, p.anchorY, p.code & 0x7fff, 0};
                for (int v : rec) {
                    out.writeShort(v);
                }
            }
            out.write(png(atlas));
            return bytes.toByteArray();
        }

        static int[] pixels(BufferedImage img) {
            return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
        }
    }

    // ------------------------------------------------------------------ sprite models

    static final class Frame {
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
            out.writeShort(frames.size());
            for (int i = 0; i < frames.size(); i++) {
                Frame f = frames.get(i);
                if (f == null) {
                    throw new IllegalStateException("frame " + i + " missing");
                }
                for (int v : box(i)) {
                    out.writeShort(v);
                }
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
            List<Integer> durations = new ArrayList<>();
            List<int[]> steps = new ArrayList<>();
            out.writeShort(anims.size());
            for (int a = 0; a < anims.size(); a++) {
                int[][] s = anims.get(a);
                if (s == null) {
                    throw new IllegalStateException("animation " + a + " missing");
                }
                out.writeInt(s.length | (loops.get(a) & 0x3f) << 10 | steps.size() << 16);
                for (int[] step : s) {
                    if (!durations.contains(step[1])) {
                        durations.add(step[1]);
                    }
                    if (step[0] >= frames.size()) {
                        throw new IllegalStateException("animation " + a + " uses frame " + step[0]);
                    }
                    steps.add(new int[] {step[0] << 22, durations.indexOf(step[1])});
                }
            }
            out.writeShort(steps.size());
            for (int[] s : steps) {
                out.writeInt(s[0]);
                out.writeByte(s[1]);
            }
            out.writeByte(durations.size());
            for (int d : durations) {
                out.writeShort(d);
            }
            return bytes.toByteArray();
        }
    }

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

    static int[] centre(int[] r, int size) {
        return new int[] {r[0] + r[2] / 2 - size / 2, r[1] + r[3] / 2 - size / 2, size, size};
    }

    // ------------------------------------------------------------------ strings

    static final String[] LANGS = {"en", "fr", "de", "it", "pt", "ptbr", "es"};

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
                if (tab <= 0 || !line.substring(0, tab).trim().matches("\\d+")) {
                    continue;
                }
                int id = Integer.parseInt(line.substring(0, tab).trim());
                texts.put(id, line.substring(tab + 1).replace("\\n", "\n"));
                max = Math.max(max, id);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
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
        int ascent = fm.getAscent(), lineHeight = ascent + fm.getDescent() + 1;
        Atlas atlas = new Atlas();
        String chars = charset();
        for (int i = 0; i < chars.length(); i++) {
            char ch = chars.charAt(i);
            if (!font.canDisplay(ch)) {
                continue;
            }
            int advance = fm.charWidth(ch) + 1, pad = size;
            BufferedImage big = image(advance + 2 * pad, lineHeight + 2 * pad, g -> {
                g.setFont(font);
                g.setColor(new Color(0x101010));
                g.drawString(String.valueOf(ch), pad + 1, pad + ascent + 1);
                g.setColor(c(rgb));
                g.drawString(String.valueOf(ch), pad, pad + ascent);
            });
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

    // ------------------------------------------------------------------ full-screen pictures

    static final int GROUND = H * 70 / 100;   // top of the ground zones (MathUtil.initLayout)

    static BufferedImage landscape(int sky, int skyLow, int ground, boolean bunker) {
        return image(W, H, g -> {
            for (int band = 0; band < 5; band++) {
                g.setColor(mix(sky, skyLow, band / 4.0));
                g.fillRect(0, band * GROUND / 5, W, GROUND / 5 + 1);
            }
            g.setColor(c(mix(skyLow, ground, 0.6).getRGB()));
            g.fillPolygon(new int[] {0, 40, 90, 130, 180, 215, 240, 240, 0},
                    new int[] {GROUND - 20, GROUND - 45, GROUND - 25, GROUND - 55, GROUND - 30, GROUND - 42, GROUND - 28, GROUND, GROUND}, 9);
            g.setColor(c(ground));
            g.fillRect(0, GROUND, W, H - GROUND);
            g.setColor(mix(ground, 0x000000, 0.25));
            for (int y = GROUND + 12; y < H; y += 16) {
                g.fillRect(0, y, W, 2);
            }
            if (bunker) {
                g.drawImage(gunBase(), 0, H - 30, null);   // the gun's base, also frame 7 of the gun model
            }
        });
    }

    static Color mix(int a, int b, double t) {
        int r = (int) (((a >> 16) & 255) * (1 - t) + ((b >> 16) & 255) * t);
        int g = (int) (((a >> 8) & 255) * (1 - t) + ((b >> 8) & 255) * t);
        int bl = (int) ((a & 255) * (1 - t) + (b & 255) * t);
        return new Color(r, g, bl);
    }

    static void screens() throws IOException {
        write(18432, png(landscape(0x3C78C8, 0xA8D0F0, 0x6B7A3A, true)));   // day
        write(18433, png(landscape(0x3A2A5A, 0xE89850, 0x5A5230, true)));   // dusk
        write(18434, png(landscape(0x0A1030, 0x28406A, 0x2E3A28, true)));   // night
        write(9218, png(landscape(0x101838, 0x7A4A3A, 0x3A3020, false)));   // title picture
        write(19456, png(image(W, H, g -> {                                  // menu background
            g.setColor(new Color(0x1C2616));
            g.fillRect(0, 0, W, H);
            g.setColor(new Color(0x26331D));
            for (int i = 0; i < 14; i++) {
                g.fillOval((i * 67) % W - 20, (i * 97) % H - 10, 70, 40);
            }
        })));
        write(31744, png(image(128, 64, g -> {                               // splash logo, on white
            g.setColor(new Color(0xE05A00));
            g.fillRoundRect(0, 0, 128, 64, 16, 16);
            text(g, "ZAPAK", 26, 1, 0xFFFFFF, 64, 42);
        })));
    }

    // ------------------------------------------------------------------ UI tiles 7168/7169

    static BufferedImage arrow(int w, int h, boolean up, int rgb) {
        return image(w, h, g -> {
            g.setColor(c(rgb));
            if (up) {
                g.fillPolygon(new int[] {0, w / 2, w}, new int[] {h, 0, h}, 3);
            } else {
                g.fillPolygon(new int[] {0, w, w / 2}, new int[] {0, 0, h}, 3);
            }
        });
    }

    static void ui() throws IOException {
        final int t = 8, edge = 0xFFB08A3A, dark = 0xFF5A4418, fill = 0xD0182418;
        Atlas a = new Atlas();
        a.add(arrow(14, 9, false, 0xFFFFD040), -15, -9);            // 0 scroll down, left of its anchor
        a.add(arrow(14, 9, true, 0xFFFFD040), 1, -9);               // 1 scroll up, right of its anchor
        for (int i = 2; i <= 6; i++) {
            a.add(box(t, t, edge), 0, 0);                           // 2-6 spare
        }
        a.add(image(t, t, g -> { g.setColor(c(edge)); g.fillRect(0, 0, t, t); g.setColor(c(dark)); g.fillRect(3, 3, 5, 5); }), 0, 0); // 7 top-left
        a.add(image(t, t, g -> { g.setColor(c(edge)); g.fillRect(0, 0, t, t); g.setColor(c(dark)); g.fillRect(0, 3, t, 2); }), 0, 0);  // 8 top
        a.add(image(t, t, g -> { g.setColor(c(edge)); g.fillRect(0, 0, t, t); g.setColor(c(dark)); g.fillRect(0, 3, 5, 5); }), -t, 0); // 9 top-right
        a.add(image(t, t, g -> { g.setColor(c(edge)); g.fillRect(0, 0, t, t); g.setColor(c(dark)); g.fillRect(3, 0, 2, t); }), 0, 0);  // 10 left
        a.add(image(t, t, g -> { g.setColor(c(edge)); g.fillRect(0, 0, t, t); g.setColor(c(dark)); g.fillRect(3, 0, 2, t); }), -t, 0); // 11 right
        a.add(image(t, t, g -> { g.setColor(c(edge)); g.fillRect(0, 0, t, t); g.setColor(c(dark)); g.fillRect(3, 0, 5, 5); }), 0, -t); // 12 bottom-left
        a.add(image(t, t, g -> { g.setColor(c(edge)); g.fillRect(0, 0, t, t); g.setColor(c(dark)); g.fillRect(0, 3, t, 2); }), 0, -t); // 13 bottom
        a.add(image(t, t, g -> { g.setColor(c(edge)); g.fillRect(0, 0, t, t); g.setColor(c(dark)); g.fillRect(0, 0, 5, 5); }), -t, -t); // 14 bottom-right
        a.add(box(t, t, edge), 0, 0);                               // 15 spare
        a.add(box(W, H, fill), 0, 0);                               // 16 panel fill, clipped to the panel
        a.add(box(t, t, edge), 0, 0);                               // 17 spare
        a.add(box(t, t, edge), 0, 0);                               // 18 spare
        a.add(box(4, 4, 0xFFB08A3A), -2, -2);                       // 19 left rivet above the panel
        a.add(box(4, 4, 0xFFB08A3A), -2, -2);                       // 20 right rivet
        writeModel(7168, 7169, tiles(a));
    }

    // ------------------------------------------------------------------ soft-key icons 15360/15361

    static BufferedImage icon(int kind) {
        final int w = 24, h = 16;
        return image(w, h, g -> {
            g.setColor(new Color(0x202820));
            g.fillRoundRect(0, 0, w, h, 6, 6);
            g.setColor(new Color(0xB08A3A));
            g.drawRoundRect(0, 0, w - 1, h - 1, 6, 6);
            g.setStroke(new BasicStroke(2));
            switch (kind) {
                case 0: case 7:                                         // exit / no
                    g.setColor(new Color(0xFF4040));
                    g.drawLine(8, 4, 15, 11);
                    g.drawLine(15, 4, 8, 11);
                    break;
                case 1: case 2:                                         // back
                    g.setColor(new Color(0xFFD040));
                    g.fillPolygon(new int[] {6, 12, 12}, new int[] {8, 3, 13}, 3);
                    g.fillRect(12, 6, 6, 4);
                    if (kind == 1) {
                        g.fillRect(18, 3, 2, 10);
                    }
                    break;
                case 3:                                                 // pause
                    g.setColor(new Color(0xFFFFFF));
                    g.fillRect(8, 4, 3, 8);
                    g.fillRect(13, 4, 3, 8);
                    break;
                case 4:                                                 // ok
                    g.setColor(new Color(0x50E050));
                    g.drawLine(7, 8, 10, 11);
                    g.drawLine(10, 11, 17, 4);
                    break;
                case 5:                                                 // next
                    g.setColor(new Color(0xFFD040));
                    g.fillPolygon(new int[] {9, 16, 9}, new int[] {3, 8, 13}, 3);
                    break;
                default:                                                // more
                    g.setColor(new Color(0xFFFFFF));
                    g.fillRect(6, 7, 3, 3);
                    g.fillRect(11, 7, 3, 3);
                    g.fillRect(16, 7, 3, 3);
            }
        });
    }

    static void softKeys() throws IOException {
        Atlas a = new Atlas();
        for (int i = 0; i < 16; i++) {
            BufferedImage img = icon(i & 7);
            // icon 4 is the left soft key, the others the right one; the +8 set sits on the other side
            boolean left = ((i & 7) == 4) != (i >= 8);
            a.add(img, left ? 1 : -img.getWidth() - 1, -img.getHeight() - 1);
        }
        writeModel(15360, 15361, tiles(a));
    }

    // ------------------------------------------------------------------ loading slide 6144/6145

    static BufferedImage tank(int body, int tread, int phase, boolean flash) {
        return image(52, 22, g -> {
            g.setColor(c(tread));
            g.fillRoundRect(0, 14, 40, 8, 8, 8);
            g.setColor(c(0xFF202020));
            for (int x = 3 + phase * 2; x < 38; x += 6) {
                g.fillRect(x, 16, 2, 4);
            }
            g.setColor(c(body));
            g.fillRect(3, 8, 34, 7);
            g.fillRect(12, 2, 16, 7);
            g.fillRect(28, 4, 14, 3);
            if (flash) {
                g.setColor(c(0xFFFFE040));
                g.fillPolygon(new int[] {42, 52, 46, 52, 42}, new int[] {1, 2, 5, 9, 10}, 5);
            }
        });
    }

    static void loadingSlide() throws IOException {
        Atlas a = new Atlas();
        int move0 = a.add(tank(0xFF6B7A3A, 0xFF404040, 0, false), 0, -22);
        int move1 = a.add(tank(0xFF6B7A3A, 0xFF404040, 1, false), 0, -22);
        int fire = a.add(tank(0xFF6B7A3A, 0xFF404040, 0, true), 0, -22);
        int shell = a.centred(box(6, 4, 0xFFFFD040));
        Model m = new Model(a);
        int[] barrel = {40, -19, 3, 3};                   // muzzle of the gun, rect 0 of frame 8
        for (int i = 0; i < 8; i++) {
            m.frame(i).part(i % 2 == 0 ? move0 : move1).rect(barrel);
        }
        m.frame(8).part(move0).rect(barrel);
        m.frame(9).part(fire).rect(barrel);
        m.frame(10).part(shell).rect(-3, -2, 6, 4);
        m.anim(0, -1, new int[] {0, 120}, new int[] {1, 120});                 // driving in
        m.anim(1, 1, new int[] {8, 120}, new int[] {9, 120}, new int[] {8, 120}); // firing once
        m.anim(2, 0, new int[] {8, 120});                                      // standing
        writeModel(6144, 6145, m);
    }

    // ------------------------------------------------------------------ title 9216/9217

    static void title() throws IOException {
        Atlas a = new Atlas();
        int logo = a.add(image(200, 38, g -> {
            g.setColor(new Color(0x2A3320));
            g.fillRoundRect(0, 0, 200, 38, 10, 10);
            g.setColor(new Color(0xB08A3A));
            g.drawRoundRect(0, 0, 199, 37, 10, 10);
            text(g, "BORDERWAR", 19, 1, 0xFFD040, 100, 20);
            text(g, "DEFENCE PATROL", 11, 1, 0xFFFFFF, 100, 33);
        }), -100, 0);
        Model m = new Model(a);
        // the box runs 10 pixels below the picture: screen headings are drawn there, at screenHeight / 8
        m.frame(0).part(logo).rect(-100, 0, 200, 48).box = new int[] {-100, 0, 200, 48};
        m.anim(0, 0, new int[] {0, 200});
        writeModel(9216, 9217, m);
    }

    // ------------------------------------------------------------------ gun 1025/1027

    static final int PIVOT_X = 20, PIVOT_Y = -22, BARREL = 24;

    static BufferedImage gunBase() {
        return image(48, 30, g -> {
            g.setColor(new Color(0x4A5A34));
            g.fillPolygon(new int[] {0, 10, 38, 48, 0}, new int[] {8, 0, 0, 30, 30}, 5);
            g.setColor(new Color(0x2E3A20));
            g.fillRect(6, 14, 30, 4);
        });
    }

    static BufferedImage barrel(int degrees, int rgb) {
        double r = Math.toRadians(degrees);
        int ex = (int) Math.round(BARREL * Math.cos(r)), ey = (int) Math.round(-BARREL * Math.sin(r));
        return image(34, 34, g -> {
            g.setColor(c(rgb));
            g.setStroke(new BasicStroke(5, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
            g.drawLine(5, 28, 5 + ex, 28 + ey);
            g.fillOval(0, 23, 11, 11);
        });
    }

    static BufferedImage burst(int size, int outer, int inner) {
        return image(size, size, g -> {
            g.setColor(c(outer));
            g.fillOval(0, 0, size, size);
            g.setColor(c(inner));
            g.fillOval(size / 4, size / 4, size / 2, size / 2);
        });
    }

    static void gun() throws IOException {
        Atlas a = new Atlas();
        int shell = a.centred(burst(5, 0xFFFFE060, 0xFFFFFFFF));
        int[] bursts = {a.centred(burst(8, 0xFFFF9020, 0xFFFFE060)),
            a.centred(burst(12, 0xFFFF7010, 0xFFFFE060)), a.centred(burst(16, 0xFFE04010, 0xFFFFC040))};
        int[] blasts = {a.centred(burst(24, 0xFFFF7010, 0xFFFFE060)),
            a.centred(burst(34, 0xFFE04010, 0xFFFFC040)), a.centred(burst(44, 0xFF903018, 0xFFE06020))};
        int base = a.add(gunBase(), 0, -30);
        int dome = a.add(image(60, 56, g -> {
            g.setColor(new Color(0x6060E0FF, true));
            g.fillOval(-60, 0, 120, 112);
            g.setColor(new Color(0xC0A0F0FF, true));
            g.drawOval(-60, 0, 119, 111);
        }), 0, -56);
        int flash = a.centred(image(12, 12, g -> {
            g.setColor(new Color(0xFFE040));
            g.fillPolygon(new int[] {6, 8, 12, 8, 6, 4, 0, 4}, new int[] {0, 4, 6, 8, 12, 8, 6, 4}, 8);
        }));
        int[] smoke = new int[4];
        for (int i = 0; i < 4; i++) {
            smoke[i] = a.centred(image(12, 9, g -> {
                g.setColor(new Color(0x282828));
                g.fillOval(0, 0, 12, 9);
                g.setColor(new Color(0xE06020));
                g.fillRect(5, 3, 3, 3);
            }));
        }
        int[] turret = new int[19], shielded = new int[19];
        for (int k = 0; k <= 18; k++) {
            turret[k] = a.add(barrel(k * 5, 0xFF6E7E4A), -5, -28);
            shielded[k] = a.add(barrel(k * 5, 0xFF70B8E8), -5, -28);
        }

        int[] pivot = {PIVOT_X - 2, PIVOT_Y - 2, 4, 4};
        int[] body = {0, -30, 48, 30};
        int[] aim = {14, -20, 12, 12};
        Model m = new Model(a);
        m.frame(0).part(shell).rect(-2, -2, 5, 5).rect(-2, -2, 5, 5).rect(-2, -2, 5, 5).rect(-2, -2, 5, 5);
        for (int i = 0; i < 3; i++) {                         // 1-3 gun destroyed, 4-6 shell burst
            m.frame(1 + i).part(blasts[i], 24, -16).rect(m.box(1 + i));
            m.frame(4 + i).part(bursts[i]).rect(m.box(4 + i));
        }
        m.frame(7).part(base).rect(pivot).rect(body).rect(body).rect(aim);
        m.frame(27).part(base).part(dome).rect(pivot).rect(body).rect(body).rect(aim);
        for (int f = 8; f <= 26; f++) {                       // turret, 26 - angle/5
            m.frame(f).part(turret[26 - f]).rect(muzzle(26 - f));
        }
        for (int f = 28; f <= 46; f++) {                      // shielded turret, 46 - angle/5
            m.frame(f).part(shielded[46 - f]).rect(muzzle(46 - f));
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
        int[][] smokeAt = {{10, -22}, {34, -12}, {20, -8}, {40, -24}};
        for (int i = 0; i < 4; i++) {                         // 75-78 damage, drawn at the corner
            m.frame(75 + i).part(smoke[i], smokeAt[i][0], smokeAt[i][1]).rect(m.box(75 + i));
        }
        m.anim(0, -1, new int[] {7, 200});
        m.anim(1, 1, new int[] {27, 100}, new int[] {7, 100}, new int[] {27, 100}, new int[] {7, 100}); // shield off
        m.anim(2, -1, new int[] {27, 300}, new int[] {47, 300});                                      // shield on
        m.anim(3, -1, new int[] {27, 150}, new int[] {7, 150});                                       // shield ending
        m.anim(4, 1, new int[] {4, 70}, new int[] {5, 70}, new int[] {6, 70});                        // shell burst
        m.anim(5, 1, new int[] {1, 150}, new int[] {2, 150}, new int[] {3, 200}, new int[] {2, 150}); // gun destroyed
        writeModel(1025, 1027, m);
    }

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

    static BufferedImage plane(int w, int h, int rgb, boolean prop) {
        return image(w, h, g -> {
            g.setColor(c(rgb));
            g.fillRoundRect(0, h / 3, w, h / 3 + 1, h / 3, h / 3);         // fuselage, nose on the left
            g.fillPolygon(new int[] {w - 8, w, w}, new int[] {h / 3, 0, h / 3}, 3); // tail fin
            g.fillRect(w / 3, h / 2 - 1, w / 4, h / 2);                    // wing
            g.setColor(c(0xFF202020));
            g.fillRect(2, h / 3 + 1, 3, 2);                                // cockpit
            if (prop) {
                g.setColor(c(0xFFE0E0E0));
                g.fillRect(0, h / 3 - 2, 1, h / 3 + 5);
            }
        });
    }

    static BufferedImage soldier(int rgb, boolean stride, boolean chute) {
        int w = 16, h = chute ? 32 : 14;
        return image(w, h, g -> {
            int top = h - 14;
            if (chute) {
                g.setColor(new Color(0xE8E8E0));
                g.fillArc(0, 0, 16, 14, 0, 180);
                g.setColor(new Color(0x909090));
                g.drawLine(1, 7, 7, top + 3);
                g.drawLine(14, 7, 8, top + 3);
            }
            g.setColor(c(rgb));
            g.fillRect(6, top, 4, 4);                                      // head
            g.fillRect(5, top + 4, 6, 5);                                  // body
            g.setColor(c(0xFF303030));
            g.fillRect(1, top + 5, 5, 2);                                  // rifle to the left
            g.setColor(c(rgb));
            if (stride) {
                g.fillRect(4, top + 9, 2, 5);
                g.fillRect(10, top + 9, 2, 5);
            } else {
                g.fillRect(6, top + 9, 2, 5);
                g.fillRect(8, top + 9, 2, 5);
            }
        });
    }

    static BufferedImage vehicle(int w, int h, int rgb, int gunLen, int phase) {
        return image(w, h, g -> {
            g.setColor(c(0xFF303030));
            for (int x = 3 + phase * 2; x < w - 3; x += 8) {
                g.fillOval(x, h - 6, 6, 6);
            }
            g.setColor(c(rgb));
            g.fillRect(2, h / 2 - 1, w - 4, h / 2 - 2);
            g.fillRect(w / 3, h / 4, w / 3, h / 4);
            g.fillRect(0, h / 4 + 1, gunLen, 3);                           // gun points left
        });
    }

    static void units() throws IOException {
        for (int t = 0; t < UNITS.length; t++) {
            int rgb = UNITS[t][2];
            Atlas a = new Atlas();
            Model m = new Model(a);
            boolean air = t == 0 || t == 4 || t == 5;
            int body, alt, walk, fire, chute, shot;
            int flash = a.centred(image(6, 6, g -> {
                g.setColor(new Color(0xFFE040));
                g.fillPolygon(new int[] {3, 6, 3, 0}, new int[] {0, 3, 6, 3}, 4);
            }));
            int[] muzzle, hit = null;
            switch (t) {
                case 0: case 4: case 5: {
                    int w = t == 0 ? 40 : t == 4 ? 44 : 36, h = t == 5 ? 12 : 16;
                    body = a.centred(plane(w, h, rgb, false));
                    alt = a.centred(plane(w, h, rgb, true));
                    walk = alt;
                    fire = body;
                    chute = body;
                    muzzle = new int[] {-w / 6, h / 2 - 2, w / 3, 4};           // drop zone under the belly
                    break;
                }
                case 1:
                    body = a.standing(soldier(rgb, false, false));
                    alt = a.standing(soldier(rgb, true, false));
                    walk = alt;
                    fire = body;
                    chute = a.standing(soldier(rgb, false, true));
                    muzzle = new int[] {-8, -10, 3, 3};
                    break;
                default: {
                    int w = t == 2 ? 26 : t == 3 ? 28 : 34, h = t == 6 ? 18 : 16, gun = t == 3 ? 12 : 8;
                    body = a.standing(vehicle(w, h, rgb, gun, 0));
                    alt = a.standing(vehicle(w, h, rgb, gun, 1));
                    walk = alt;
                    fire = body;
                    chute = body;
                    muzzle = new int[] {-w / 2 - 2, -h + h / 4, 3, 3};
                    if (t == 6) {
                        hit = new int[] {-w / 2 + 2, -h + 2, w - 4, h - 2};
                    }
                }
            }
            int[][] shots = {{4, 4}, {4, 2}, {4, 3}, {5, 5}, {5, 8}, {4, 7}, {6, 4}};
            shot = a.centred(box(shots[t][0], shots[t][1], t == 1 || t == 2 ? 0xFFFFFF60 : 0xFF202020));

            int[][] bodies = {{body}, {shot}, {fire, flash}, {chute}, {walk}, {alt}};
            for (int f = 0; f < bodies.length; f++) {
                Frame fr = m.frame(f);
                fr.part(bodies[f][0]);
                if (bodies[f].length > 1 && !air) {
                    fr.part(bodies[f][1], muzzle[0] + 1, muzzle[1] + 1);
                }
                int[] box = f == 2 ? m.box(0) : m.box(f);
                int[] r2 = f == 1 ? box : muzzle;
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
            writeModel(UNITS[t][1], UNITS[t][0], m);
        }
    }

    // ------------------------------------------------------------------ pickup 8193/8197

    static void pickup() throws IOException {
        Atlas a = new Atlas();
        int plane = a.centred(plane(32, 12, 0xFFE8E8F0, false));
        int plane2 = a.centred(plane(32, 12, 0xFFE8E8F0, true));
        BufferedImage crateImg = image(10, 10, g -> {
            g.setColor(new Color(0xE8C020));
            g.fillRect(0, 0, 10, 10);
            g.setColor(new Color(0xD02020));
            g.fillRect(4, 1, 2, 8);
            g.fillRect(1, 4, 8, 2);
        });
        int crate = a.centred(crateImg);
        int chute = a.add(image(16, 14, g -> {
            g.setColor(new Color(0xE8E8E0));
            g.fillArc(0, 0, 16, 12, 0, 180);
            g.setColor(new Color(0x909090));
            g.drawLine(1, 6, 6, 13);
            g.drawLine(14, 6, 9, 13);
        }), -8, -19);
        Model m = new Model(a);
        int[] drop = {-2, 4, 4, 4};
        int[] crateBox = {-5, -5, 10, 10};
        m.frame(0).part(plane).rect(m.box(0)).rect(m.box(0)).rect(drop).rect(m.box(0));
        m.frame(1).part(chute).part(crate).rect(crateBox).rect(crateBox).rect(crateBox).rect(crateBox);
        m.frame(2).part(crate).rect(crateBox).rect(crateBox).rect(crateBox).rect(crateBox);
        m.frame(3).part(plane2).rect(m.box(3)).rect(m.box(3)).rect(drop).rect(m.box(3));
        m.anim(0, -1, new int[] {0, 150}, new int[] {3, 150});   // plane flying
        m.anim(1, -1, new int[] {1, 200});                       // crate under its chute
        m.anim(2, -1, new int[] {2, 200});                       // crate near the ground
        writeModel(8193, 8197, m);
    }

    // ------------------------------------------------------------------ explosions 13312/13313

    static void explosions() throws IOException {
        Atlas a = new Atlas();
        int[] sizes = {10, 16, 24, 30};
        int[] fire = new int[sizes.length], smoke = new int[sizes.length];
        for (int i = 0; i < sizes.length; i++) {
            fire[i] = a.centred(burst(sizes[i], 0xFFFF7010, 0xFFFFE060));
            smoke[i] = a.centred(burst(sizes[i], 0xFF606060, 0xFF909090));
        }
        Model m = new Model(a);
        // 0-3 air blast, 4-5 small burst, 6-7 puff, 8-10 big ground blast, 11-13 ground blast
        int[][] frames = {{fire[0], 0}, {fire[2], 0}, {fire[3], 0}, {smoke[2], 0},
            {fire[0], 0}, {fire[1], 0}, {smoke[0], -8}, {smoke[1], -8},
            {fire[1], -10}, {fire[3], -12}, {smoke[3], -12}, {fire[0], -7}, {fire[2], -10}, {smoke[1], -8}};
        for (int f = 0; f < frames.length; f++) {
            m.frame(f).part(frames[f][0], 0, frames[f][1]);
            m.frame(f).rect(m.box(f));
        }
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
        for (String name : new String[] {"NULL", "ADMIN", "ZAPAK", "FUCK", "SHIT", "CUNT"}) {
            s.append(name).append("\r\n");
        }
        write(17408, s.toString().getBytes(StandardCharsets.US_ASCII));
    }

    /** Format 0 MIDI file: one track, 96 ticks a quarter note; notes {pitch, ticks}. */
    static byte[] midi(int program, int tempo, int[][] notes) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        track.write(new byte[] {0, (byte) 0xFF, 0x51, 3, (byte) (tempo >> 16), (byte) (tempo >> 8), (byte) tempo});
        track.write(new byte[] {0, (byte) 0xC0, (byte) program});
        for (int[] n : notes) {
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

    static void vlq(ByteArrayOutputStream out, int v) {
        if (v >= 128) {
            vlq128(out, v >> 7);
        }
        out.write(v & 0x7F);
    }

    static void vlq128(ByteArrayOutputStream out, int v) {
        if (v >= 128) {
            vlq128(out, v >> 7);
        }
        out.write(0x80 | (v & 0x7F));
    }

    static void sounds() throws IOException {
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
