/*
 * Title screen: draws a logo in the bottom-right corner, frame 0 of an animation centred at the
 * top, and a blinking prompt. Any action plays a jingle and moves the owner to state 2.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IntroScreen implements TextTables, LevelTable {
    public GameCore owner;
    public int tick;
    public int blinkPeriod = 6;
    public Image logo;
    public SpriteSheet animation;
    public Sprite[] sprites;

    public IntroScreen(GameCore owner) {
        this.owner = owner;
    }

    public final void loadResources() {
        logo = ResourceLoader.loadImage(9218);
        sprites = ResourceLoader.loadGlyphs(9217);
        animation = ResourceLoader.loadSpriteSheet(9216);
        // The loaded glyph sprites are attached to the sheet before any frame is drawn.
        animation.sprites = sprites;
    }

    public final void paint(Graphics g) {
        BaseScreen.drawImage(g, logo,
                owner.screenWidth, owner.screenHeight,
                40);
        owner.textRenderer.font.prepare();
        // Y is minus the frame's top offset, so the frame's top edge sits at the top of the
        // screen.
        animation.drawFrame(g, 0,
                owner.screenWidth >> 1,
                0 - (animation.getFrameSprite(0)).offsetY,
                0);
        // With blinkPeriod 6, the prompt shows while tick % 6 is 0, 1 or 2, which is half of each
        // cycle.
        tick++;
        // Blink the prompt text.
        if (tick % blinkPeriod < blinkPeriod >> 1) {
            owner.textRenderer.font.drawString(g,
                    owner.fontSet.getString(1),
                    owner.screenWidth,
                    owner.screenHeight - 2,
                    40);
        }
    }

    public final void handleInput() {
        if (owner.isActionFlagged() || owner.isAnyAction()) {
            owner.resetInput();
            owner.audioPlayer.playJingle(0);
            owner.infoPanel.selected = 0;
            owner.currentState = 2;
            tick = 0;
            owner.setSoftKeys();
        }
    }
}
