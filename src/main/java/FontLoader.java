/**
 * Loads four glyph sets by resource id and builds a bitmap font from each, keeping both the glyph
 * arrays and the fonts in public fields that stay null until loadResources runs; it first has the
 * menu load its own two fonts.
 */
public final class FontLoader implements TextTables, LevelTable {
  public BitmapFont smallFont;
  public Sprite[] smallImages;
  public BitmapFont largeFont;
  public Sprite[] largeImages;
  public BitmapFont titleFont;
  public Sprite[] titleImages;
  public Sprite[] extraImages;
  public BitmapFont font;
  public MenuScreen menu;

  public FontLoader(MenuScreen menu) {
    this.menu = menu;
  }

  public final void loadResources() {
    this.menu.loadFonts();
    this.smallImages = ResourceLoader.loadGlyphs(14336);
    this.smallFont = BitmapFont.create(this.smallImages);
    this.largeImages = ResourceLoader.loadGlyphs(14340);
    this.largeFont = BitmapFont.create(this.largeImages);
    this.titleImages = ResourceLoader.loadGlyphs(14338);
    this.titleFont = BitmapFont.create(this.titleImages);
    this.extraImages = ResourceLoader.loadGlyphs(14339);
    this.font = BitmapFont.create(this.extraImages);
  }
}
