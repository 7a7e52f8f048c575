/*
 * Creates and shows the game screen on first start; later starts call showNotify, pause calls
 * hideNotify and destroy calls quit(3).
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BorderWar_DefencePatrolMIDlet extends MIDlet {

    private BaseScreen game;

    public void startApp() {
        if (game == null) {
            game = new GameCore(this);
            Display.getDisplay(this).setCurrent(game);
        } else {
            game.showNotify();
        }
    }

    public void destroyApp(boolean unconditional) {
        game.quit(3);
    }

    public void pauseApp() {
        game.hideNotify();
    }
}
