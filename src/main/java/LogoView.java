/*
 * Shows an optional splash image centred (anchor 3, HCENTER|VCENTER) on a white screen; the image
 * is loaded only when the owner's logo flag is set.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LogoView implements TextTables, LevelTable {
    public GameCore owner;
    public Image image = null;

    public LogoView(GameCore owner) {
        this.owner = owner;
    }

    public final void loadImage() {
        if (owner.showZapakLogo) {
            image = ResourceLoader.loadImage(31744);
        }
    }

    public final void paint(Graphics g) {
        owner.fillScreen(g, 0xFFFFFF);
        BaseScreen.drawImage(g, image,
                owner.screenWidth >> 1,
                owner.screenHeight >> 1, 3);
    }

    public final void onStateChanged(int newState) {
        if (newState == 0) {
            // Entering state 0 drops the image so it can be collected.
            image = null;
        }
    }
}
