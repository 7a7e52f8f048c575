public final class ScreenController {
  public BaseScreen game;
  public SoundPlayer screen;

  public ScreenController(BaseScreen game) {
    this.game=game;
  }

  public final void createScreen(int level) {
    screen=new SoundPlayer(game, level);
  }

  public final void switchScreen(int level) {
    screen.unload(level);
  }

  public final void updateScreen(int param1, int param2, int param3) {
    screen.load(param1, param2, param3, 0);
  }

  public final void sendKey(int key) {
    screen.play(key);
  }

  public final void refresh() {
    screen.stopAll();
  }
}
