/**
 * Passes sound calls to a SoundPlayer made by createPlayer, which must run before unload, load,
 * play or stopAll; load always passes 0 as the fourth argument.
 */
public final class SoundPlayerHolder {
  public BaseScreen app;
  public SoundPlayer player;

  public SoundPlayerHolder(BaseScreen app) {
    this.app=app;
  }

  public final void createPlayer(int channels) {
    player=new SoundPlayer(app, channels);
  }

  public final void unload(int index) {
    player.unload(index);
  }

  public final void load(int index, int resId, int loops) {
    player.load(index, resId, loops, 0);
  }

  public final void play(int index) {
    player.play(index);
  }

  public final void stopAll() {
    player.stopAll();
  }
}
