/*
 * Draws and measures text using glyph sprites that each carry their character. create puts
 * characters below 256 in a 256-entry table that stores the glyph index plus one, so 0 means
 * absent. Other characters go in parallel arrays that are searched one by one. The line height is
 * the tallest glyph's anchorY. Widths, alignment and drawing all go through glyphFor, so a missing
 * character takes the '?' glyph's width and image, and a control character takes no space.
 */
import javax.microedition.lcdui.Graphics;

// Bitmap font: each glyph Sprite carries its character in duration, its advance in anchorX
// and the font's line height in anchorY; frameX/frameY place it from the pen's top-left.
public final class BitmapFont {
    public Sprite[] glyphs;
    private short[] latin;
    private char[] otherChars;
    private short[] otherGlyphs;
    private int lineHeight;
    private int fallback;

    public static BitmapFont create(Sprite[] glyphs) {
        BitmapFont font = new BitmapFont();
        font.glyphs = glyphs;
        font.latin = new short[256];
        int others = 0;
        for (int i = 0; i < glyphs.length; i++) {
            // The first pass only counts characters at 256 or above, to size the two arrays.
            if (glyphs[i].duration >= 256) {
                others++;
            }
        }
        font.otherChars = new char[others];
        font.otherGlyphs = new short[others];
        others = 0;
        for (int i = 0; i < glyphs.length; i++) {
            int c = glyphs[i].duration;
            if (c < 256) {
                // A glyph at index 0 for 'A' is stored as 1, so an empty table slot (0) cannot be
                // confused with it.
                font.latin[c] = (short) (i + 1);
            } else {
                font.otherChars[others] = (char) c;
                font.otherGlyphs[others++] = (short) i;
            }
            if (glyphs[i].anchorY > font.lineHeight) {
                font.lineHeight = glyphs[i].anchorY;
            }
        }
        // Without a '?' glyph, latin['?'] is 0 and fallback becomes -1, so unknown characters are
        // skipped like control characters.
        font.fallback = font.latin['?'] - 1;
        return font;
    }

    // Glyph index for c, the '?' glyph for a character the font lacks, -1 for control characters.
    private int glyphFor(char c) {
        // '\n' and the other codes below space give -1: zero width and nothing drawn, so drawRange
        // keeps everything on one line.
        if (c < ' ') {
            return -1;
        }
        if (c < 256) {
            return latin[c] > 0 ? latin[c] - 1 : fallback;
        }
        for (int i = 0; i < otherChars.length; i++) {
            if (otherChars[i] == c) {
                return otherGlyphs[i];
            }
        }
        return fallback;
    }

    public int getHeight() {
        return lineHeight;
    }

    public int charWidth(char c) {
        int k = glyphFor(c);
        return k < 0 ? 0 : glyphs[k].anchorX;
    }

    public int stringWidth(String s) {
        return rangeWidth(s, 0, s.length());
    }

    private int rangeWidth(String s, int start, int len) {
        int width = 0;
        for (int i = start; i < start + len; i++) {
            width += charWidth(s.charAt(i));
        }
        return width;
    }

    public int stringHeight(String s) {
        int lines = 1;
        // Counts each '\n': "a\nb\n" gives 3 lines.
        for (int i = s.indexOf('\n'); i >= 0; i = s.indexOf('\n', i + 1)) {
            lines++;
        }
        return lines * lineHeight;
    }

    private int alignX(int x, int width, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            // With HCENTER, a 30 px wide string at x 100 starts at 85.
            return x - (width >> 1);
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            return x - width;
        }
        return x;
    }

    private int alignY(int y, int anchor) {
        // BOTTOM moves the text up by one line height, whatever the string's real height; any
        // other vertical anchor draws from the top.
        return (anchor & Graphics.BOTTOM) != 0 ? y - lineHeight : y;
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawRange(g, s, 0, s.length(), x, y, anchor);
    }

    public void drawRange(Graphics g, String s, int start, int len, int x, int y, int anchor) {
        // The width is measured over the same range that is drawn, so centring and right alignment
        // use the exact advance.
        x = alignX(x, rangeWidth(s, start, len), anchor);
        y = alignY(y, anchor);
        for (int i = start; i < start + len; i++) {
            int k = glyphFor(s.charAt(i));
            if (k >= 0) {
                glyphs[k].drawFrame(g, x, y, 0);
                x += glyphs[k].anchorX;
            }
        }
    }

    public void drawChar(Graphics g, char c, int x, int y, int anchor) {
        int k = glyphFor(c);
        if (k >= 0) {
            glyphs[k].drawFrame(g, alignX(x, glyphs[k].anchorX, anchor), alignY(y, anchor), 0);
        }
    }

    public boolean hasGlyphs() {
        return glyphs != null && glyphs.length > 0;
    }

    // Restores full opacity on glyphs that were turned into TransformableImage.
    public void prepare() {
        for (int i = 0; i < glyphs.length; i++) {
            glyphs[i].setAlpha(255);
        }
    }
}
