/*
 * Word-wraps a string to a pixel width with a BitmapFont and paints the lines, drawing only those
 * inside the clip. wrap must run before paint: it stores each line as a start and length pair in
 * lineOffsets, which paint walks using the line height. Lines end at newlines, at the last space,
 * '@' or '-' that fits, or at the width.
 */
import javax.microedition.lcdui.Graphics;

public final class TextBlock {
    /**
     * Two shorts per line, start then length, so offsets beyond 32767 do not fit; a blank line has
     * length 0.
     */
    private short[] lineOffsets;
    private int fontHeight;
    private int maxWidth;
    private char[] separators;
    private BitmapFont font;
    public int extraSpacing;
    private int alpha = 255;
    public String text;
    private static final char[] BREAK_CHARS = {
        ' ', '@', '-'
    };

    public TextBlock(BaseScreen app) {
        reset();
    }

    public final void paint(Graphics g, int x, int y, int anchor) {
        if (text != null) {
            if (font.hasGlyphs() && alpha != 0xFF) {
                setAlpha(font.glyphs, alpha);
            }
            int lineY = y;
            int startX = x;
            // x is the left edge of a maxWidth box, and centre and right anchors move the drawing
            // point inside it.
            if ((anchor & Graphics.HCENTER) != 0) {
                startX += maxWidth >> 1;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                startX += maxWidth;
            }
            int clipY0 = g.getClipY();
            int clipH = g.getClipHeight();
            int lineHeight = getLineHeight();
            int clipY1 = clipY0 + clipH;
            int firstLine = 0;
            // Skips lines above the clip: y 10, clip top 50 and line height 12 give first line (50
            // - 10) / 12 = 3, drawn at y 46.
            if (y < clipY0) {
                firstLine = (clipY0 - y) / lineHeight;
                lineY = y + firstLine * lineHeight;
            }
            int i = firstLine << 1;
            int count = lineOffsets.length;
            // Stops once a line starts below the clip bottom; zero-length lines draw nothing but
            // still take up a line of height.
            while (i < count && lineY <= clipY1) {
                short lineStart = lineOffsets[i];
                short lineLen;
                if ((lineLen = lineOffsets[i + 1]) > 0) {
                    font.drawRange(g, text, lineStart, lineLen, startX, lineY, anchor);
                }
                lineY += lineHeight;
                i += 2;
            }
        }
    }

    // First pass counts the lines, second pass fills the offsets.
    public final int wrap(BitmapFont font, String text, int width) {
        this.text = text;
        maxWidth = width;
        int length = text.length();
        this.font = font;
        fontHeight = this.font.getHeight();
        short[] result = null;
        // Pass 0 only counts entries into pos; pass 1 writes them into an array of exactly that
        // size, so both passes must split identically.
        for (int pass = 0; pass < 2; pass++) {
            int pos = 0;
            int start = 0;
            while (start < length) {
                int end = start;
                boolean hardBreak = false;
                int breakLen = 1;
                int totalWidth;
                int charWidth;
                for (totalWidth = 0;
                        totalWidth <= width && end < length;
                        totalWidth += charWidth, end++) {
                    char ch = text.charAt(end);
                    // One leading space of each line is skipped.
                    if (start == end && ch == ' ') {
                        start++;
                        if (++end >= length) {
                            break;
                        }
                        ch = text.charAt(end);
                    }
                    if (ch == '\n' || ch == '\r') {
                        breakLen = 1;
                        // A \r\n pair counts as one break two characters long.
                        if (ch == '\r' && end + 1 < length
                                && text.charAt(end + 1) == '\n') {
                            breakLen = 2;
                        }
                        hardBreak = true;
                        break;
                    }
                    charWidth = font.charWidth(ch);
                    // The end > start test always takes the first character, so each line holds at
                    // least one character, even one wider than width, and the wrap always moves
                    // on.
                    if (totalWidth + charWidth > width && end > start) {
                        break;
                    }
                }
                if (!hardBreak && end < length) {
                    int bestSplit = -1;
                    int idx = 0;
                    while (idx < separators.length) {
                        char sep = separators[idx];
                        // The rightmost usable separator wins; a '-' followed by a digit is
                        // skipped, so "10-20" is not split there.
                        int found = StringUtil.lastIndexOf(text, sep, start + 1, end);
                        if (bestSplit < found && (sep != '-' || found + 1 >= length
                                || !Character.isDigit(text.charAt(found + 1)))) {
                            bestSplit = found;
                        }
                        idx++;
                    }
                    if (bestSplit != -1 && bestSplit > start && bestSplit < end) {
                        end = bestSplit;
                        // An '@' or '-' stays at the end of the line, while a space ends the line
                        // and is then skipped as a one-character break.
                        if (text.charAt(bestSplit) != ' ') {
                            end++;
                        } else {
                            hardBreak = true;
                        }
                    }
                }
                if (result != null) {
                    result[pos] = (short) start;
                    result[pos + 1] = (short) (end - start);
                }
                pos += 2;
                start = end;
                if (hardBreak) {
                    start += breakLen;
                }
            }
            if (result == null) {
                result = new short[pos];
            }
        }
        lineOffsets = result;
        return getLineCount();
    }

    public final int getLineCount() {
        return lineOffsets.length >> 1;
    }

    public final int getLineHeight() {
        return fontHeight + extraSpacing;
    }

    private void reset() {
        text = null;
        extraSpacing = 0;
        fontHeight = 0;
        maxWidth = 0;
        font = null;
        lineOffsets = new short[0];
        separators = BREAK_CHARS;
    }

    public final int getLineStart(int line) {
        // Returns the start offset of a zero-based line.
        return lineOffsets[line << 1];
    }

    private static void setAlpha(Sprite[] sprites, int alpha) {
        Sprite.makeTransformable(sprites);
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].setAlpha(alpha);
        }
    }
}
