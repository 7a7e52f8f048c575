public final class MenuLoader implements TextTables, LevelTable {
  public TextLayout smallFont;
  public Sprite[] smallImages;
  public TextLayout largeFont;
  public Sprite[] largeImages;
  public TextLayout titleFont;
  public Sprite[] titleImages;
  public Sprite[] extraImages;
  public TextLayout font;
  public MenuScreen menu;

  public MenuLoader(MenuScreen menu) {
    this.menu = menu;
  }

  public final void loadResources() {
    this.menu.loadFonts();
    this.smallImages = ResourceLoader.loadGlyphs(14336);
    this.smallFont = TextLayout.create(this.smallImages);
    this.largeImages = ResourceLoader.loadGlyphs(14340);
    this.largeFont = TextLayout.create(this.largeImages);
    this.titleImages = ResourceLoader.loadGlyphs(14338);
    this.titleFont = TextLayout.create(this.titleImages);
    this.extraImages = ResourceLoader.loadGlyphs(14339);
    this.font = TextLayout.create(this.extraImages);
  }
}
