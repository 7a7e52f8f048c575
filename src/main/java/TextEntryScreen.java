/*
 * Draws the name-entry screen and turns key presses into a name of at most six characters. Each
 * paint call lays out the prompt, the current score, a box with the text, a blinking cursor and,
 * for 50 frames, a rejection message. It then calls handleKeys, so input is read once per frame.
 * Letters come from keyChars by multi-tap, with blinkCounter as the timeout. On confirm an empty
 * or listed name is refused; otherwise game.playerProgress.recordScore stores the score and the
 * game moves to state 18 or 2.
 */
import javax.microedition.lcdui.Graphics;

public final class TextEntryScreen implements TextTables, LevelTable {
    public int blinkCounter;
    public int cursorPos;
    public int lastKeyIndex;
    public int letterIndex;
    public StringBuffer text;
    public int keyIndex;
    public int frameCount;
    public boolean showingInvalidName;
    public int invalidNameFrames;
    public int textWidth;
    public int textHeight;
    public int boxX;
    public int boxY;
    public GameCore game;
    public int blinkPeriod;

    // Checks the name against the rejected-names list in resource 17408; each line carries one extra character before '\n'.
    private static boolean isForbiddenName(String name) {
        // The resource is reloaded on each call, decoded with the platform default charset, and
        // matched ignoring case.
        byte[] b = ResourceLoader.loadBytes(17408);
        String content = new String(b);
        String line = "";
        for (int i = 0; i < content.length(); i++) {
            char ch;
            if ((ch = content.charAt(i)) != '\n') {
                line = new StringBuffer(String.valueOf(line)).append(ch).toString();
            } else {
                String entry = line.substring(0, line.length() - 1);
                if (entry.equalsIgnoreCase(name)) {
                    return true;
                }
                line = "";
            }
        }
        return false;
    }

    {
        // -1 in the key and letter indexes means no key has been pressed yet.
        blinkCounter = 0;
        cursorPos = 0;
        lastKeyIndex = -1;
        letterIndex = -1;
        keyIndex = -1;
        frameCount = 0;
        blinkPeriod = 6;
        showingInvalidName = false;
        invalidNameFrames = 0;
    }

    public TextEntryScreen(GameCore game, GameScreen view) {
        this.game = game;
    }

    public final void paint(Graphics g) {
        int fontHeight = game.textRenderer.font.getHeight();
        game.fillScreen(g, 0);
        // gap is a tenth of what remains of the upper half after five font lines. For example,
        // height 320 and font height 16 give 8, placing the three lines at y 24, 56 and 80 and the
        // box top at 104.
        int gap = ((game.screenHeight >> 1) - (fontHeight * 5)) / 10;
        int centerX = game.screenWidth >> 1;
        int y = gap * 3;
        game.textRenderer.font.drawString(g, game.fontSet.getString(31), centerX, y, 17);
        y += (gap << 1) + fontHeight;
        game.textRenderer.font.drawString(g, new StringBuffer().append(game.playerProgress.currentScore).toString(), centerX, y, 17);
        y += gap + fontHeight;
        game.textRenderer.font.drawString(g, game.fontSet.getString(67), centerX, y, 17);
        y += (gap << 1) + fontHeight;
        int textW = game.textRenderer.font.charWidth('W');
        // The box width fits six 'W' glyphs plus the cursor bar, matching the six-character limit.
        this.textWidth = textW * 6 + game.textRenderer.font.charWidth('|');
        this.boxX = (game.screenWidth >> 1) - (this.textWidth >> 1);
        this.boxY = y - gap;
        this.textHeight = game.textRenderer.font.getHeight() + gap;
        int textY = this.boxY + (this.textHeight >> 1) - (fontHeight >> 1);
        g.setColor(8421504);
        g.fillRect(this.boxX, this.boxY, this.textWidth, this.textHeight);
        // The buffer is created on the first paint, so text shows from the next frame on;
        // handleKeys needs it non-null.
        if (this.text != null) {
            game.textRenderer.font.drawString(g, new StringBuffer().append(this.text).toString(), game.screenWidth >> 1, textY, 17);
        } else {
            this.text = new StringBuffer("");
        }
        game.drawMenuButtons(g);
        int cursorX = cursorX();
        this.frameCount++;
        if (this.frameCount > 2000) {
            this.frameCount = 0;
        }
        // The cursor is hidden on frames that are a multiple of blinkPeriod, one frame in six by
        // default; frameCount wraps after 2000.
        if (this.frameCount % this.blinkPeriod != 0) {
            game.textRenderer.font.drawChar(g, '|', cursorX, textY, 17);
        }
        // blinkCounter stops at 30, and reaching it marks the multi-tap timeout for the current
        // key.
        if (this.blinkCounter < 30) {
            this.blinkCounter++;
        }
        if (this.showingInvalidName) {
            if (this.invalidNameFrames < 50) {
                game.dialog.wrap(game.textRenderer.font, game.fontSet.getString(65), game.screenWidth);
                game.dialog.paint(g, 0, textY + fontHeight + (gap << 1), 17);
                this.invalidNameFrames++;
            } else {
                this.showingInvalidName = false;
            }
        }
        handleKeys();
    }

    // Multi-tap entry: a new key inserts its first letter, pressing the same key again within 30 frames cycles the letter.
    private void handleKeys() {
        int flagIndex = game.firstFlagIndex() - 1;
        if ((flagIndex >= 0 && this.cursorPos < 6) || (this.lastKeyIndex == flagIndex && this.blinkCounter != 30)) {
            this.keyIndex = flagIndex;
            if (this.lastKeyIndex == flagIndex || this.text.length() >= 6 || this.blinkCounter > 30) {
                // The same key after the timeout starts a new character: its first letter is
                // inserted at the cursor if the text is shorter than six.
                if (this.blinkCounter >= 30) {
                    this.letterIndex = 0;
                    this.blinkCounter = 0;
                    if (this.keyIndex >= 0 && this.letterIndex >= 0 && this.keyIndex < TextTables.keyChars.length && this.letterIndex < TextTables.keyChars[this.keyIndex].length && this.text.length() < 6) {
                        this.text = this.text.insert(this.cursorPos, TextTables.keyChars[this.keyIndex][this.letterIndex]);
                        this.cursorPos++;
                    }
                } else {
                    // The same key within the timeout cycles its letters and replaces the
                    // character just before the cursor. For example, on a key with letters a, b,
                    // c, two presses give "b", and a third within 30 frames gives "c", wrapping
                    // back to "a".
                    this.letterIndex++;
                    if (this.letterIndex >= TextTables.keyChars[this.keyIndex].length) {
                        this.letterIndex = 0;
                    }
                    if (this.keyIndex >= 0 && this.letterIndex >= 0 && this.keyIndex < TextTables.keyChars.length && this.letterIndex < TextTables.keyChars[this.keyIndex].length) {
                        this.cursorPos--;
                        if (this.cursorPos >= 0) {
                            this.text = this.text.deleteCharAt(this.cursorPos);
                            this.text = this.text.insert(this.cursorPos, TextTables.keyChars[this.keyIndex][this.letterIndex]);
                        }
                        this.cursorPos++;
                        this.blinkCounter = 0;
                    }
                }
            } else {
                // A different key inserts its first letter and becomes lastKeyIndex, so pressing
                // it again cycles that letter.
                this.letterIndex = 0;
                this.blinkCounter = 0;
                this.lastKeyIndex = flagIndex;
                if (this.keyIndex >= 0 && this.letterIndex >= 0 && this.keyIndex < TextTables.keyChars.length && this.letterIndex < TextTables.keyChars[this.keyIndex].length) {
                    this.text = this.text.insert(this.cursorPos, TextTables.keyChars[this.keyIndex][this.letterIndex]);
                    this.cursorPos++;
                }
            }
            game.resetInput();
        }
        // isFlag2or32 and isFlag5or33 move the cursor one place back or forward, clamped to the
        // text. Setting blinkCounter to 30 ends any multi-tap, so the next press inserts a new
        // letter rather than changing a neighbour.
        if (game.isFlag2or32()) {
            game.resetInput();
            this.cursorPos--;
            this.blinkCounter = 30;
            if (this.cursorPos < 0) {
                this.cursorPos = 0;
            }
        } else if (game.isFlag5or33()) {
            game.resetInput();
            this.cursorPos++;
            this.blinkCounter = 30;
            if (this.cursorPos > this.text.length()) {
                this.cursorPos = this.text.length();
            }
        } else if (game.isFlag4() || game.isFlag3()) {
            game.resetInput();
            // Deletes the character before the cursor; at position 0 nothing is removed and
            // cursorPos is restored. lastKeyIndex -1 makes the next press count as a new key.
            this.cursorPos--;
            if (this.cursorPos >= 0 && this.cursorPos < this.text.length()) {
                this.text = this.text.deleteCharAt(this.cursorPos);
                this.lastKeyIndex = -1;
            } else {
                this.cursorPos++;
            }
        }
        // Confirming an empty name shows the rejection message and keeps state 13.
        if (game.isLeftActive() || game.isAnyAction()) {
            game.resetInput();
            if (this.text.length() == 0) {
                this.showingInvalidName = true;
                game.currentState = 13;
                this.invalidNameFrames = 0;
            } else {
                // A listed name shows the message and clears the text for another try; reset
                // leaves showingInvalidName set, so the message stays visible.
                if (isForbiddenName(this.text.toString())) {
                    this.showingInvalidName = true;
                    reset();
                    game.currentState = 13;
                    this.invalidNameFrames = 0;
                } else {
                    game.screenTimer = 2;
                    this.showingInvalidName = false;
                    // recordScore reads this.text, so it must run before reset clears the buffer.
                    game.playerProgress.recordScore();
                    reset();
                    game.initialState = 13;
                    if (game.infoPanel.leaderboardEnabled) {
                        game.currentState = 18;
                        game.screenTimer = 2;
                        game.scrollIndex = 0;
                        game.gameView.showStateMessage();
                    } else {
                        game.currentState = 2;
                    }
                }
                game.setSoftKeys();
            }
        } else if (game.isRightActive()) {
            // isRightActive discards the name without recording it and returns to state 2.
            game.resetInput();
            reset();
            game.currentState = 2;
            game.setSoftKeys();
        }
        // Caps the name at six characters, whichever path added to it.
        if (this.text.length() > 5) {
            this.text.setLength(6);
        }
    }

    /**
     * The text is drawn centred, so the cursor sits at the text's left edge plus the width of the
     * characters before it. For example, screen width 240, text width 40 and prefix width 20 give
     * 120.
     */
    private int cursorX() {
        int totalW = game.textRenderer.font.stringWidth(this.text.toString());
        int posW = game.textRenderer.font.stringWidth(this.text.toString().substring(0, this.cursorPos));
        return (game.screenWidth >> 1) - (totalW >> 1) + posW;
    }

    /**
     * Clears the text and multi-tap state but leaves showingInvalidName and invalidNameFrames
     * untouched.
     */
    public final void reset() {
        this.text = new StringBuffer();
        this.blinkCounter = 0;
        this.cursorPos = 0;
        this.lastKeyIndex = -1;
        this.letterIndex = -1;
        this.keyIndex = -1;
    }
}
