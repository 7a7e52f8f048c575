/*
 * Draws and drives the game's screens outside play: the two loading sequences, the menus, the text
 * and confirmation pages, the local and online score lists, and the online score transfer. Each
 * paint method is called once per frame for one value of game.currentState. It draws and then
 * calls a handle method, which reads the game's key flags, moves the menu selection or changes
 * currentState (often with subState, screenTimer or initialState), clears input with resetInput
 * and refreshes the soft keys. showStateMessage picks its text from currentState, subState and
 * screenTimer, so callers set those before calling it. Layout values worked out once (panelTop,
 * panelHeight and the score list geometry) are kept in fields and reused every frame.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen implements TextTables, LevelTable {
   /**
    * Glyph frames loaded by loadLoadingScreen and attached to backdrop, which draws the loading
    * slide, marker and frames from them.
    */
   public Sprite[] sprites;
   public SpriteSheet backdrop;
   /**
    * Sprite moved by the loading slide; its frame and x position follow slideState.
    */
   public AnimatedSprite cursor;
   /**
    * Tiles used by drawPanel (7 to 14 for corners and edges, 16 for the fill), by
    * drawSelectionPanel (19 and 20) and by the score layout (0, 11, 13, 14).
    */
   public Sprite[] borderTiles;
   public AnimatedSprite borderSprite;
   public SpriteSheet borderLayer;
   /**
    * Frame 1's height sets the key bar height as one and a half frames; frame 2 sets the soft key
    * icon size.
    */
   public Sprite[] headerFrames;
   public AnimatedSprite headerSprite;
   public SpriteSheet header;
   /**
    * Soft key icon size, which is header frame 2 plus 2 pixels; setupScores reserves twice this
    * height below the list.
    */
   public int keyIconHeight;
   public int keyIconWidth;
   /**
    * -1 means no icon for that key; any other value is a header frame, and drawing adds 8 to it
    * when keys are swapped.
    */
   public int leftKeyIcon = -1;
   public int rightKeyIcon = -1;
   /**
    * Frame counter shared by both loading sequences: each paint adds one and starts work at fixed
    * counts, and it goes back to 0 when the sequence hands over to the next state.
    */
   public int loadTick = 0;
   /**
    * 3 while the cursor slides right, 4 once it reaches slideTargetX and shows frame 1, 0 when
    * frame 1's animation has ended and frame 2 is shown.
    */
   public int slideState = 0;
   public int slideX = 0;
   public int slideY = 0;
   public int slideTargetX = 0;
   /**
    * Centre of the marker drawn from backdrop frame 10; markerX moves by markerStep pixels each
    * frame once the slide has stopped.
    */
   public int markerX = 0;
   public int markerY = 0;
   public int markerStep = 0;
   /**
    * Menu positions saved when a submenu opens, so that going back selects the same entry again.
    */
   public int optionsEntryIndex;
   public int languageEntryIndex;
   public int scoresEntryIndex;
   /**
    * State seen on the last paint of a menu that keeps its entries; a differing currentState makes
    * that menu rebuild its entries and reset nothing else.
    */
   public int lastState = 1;
   /**
    * Number of rows the score list is scrolled by, kept between 0 and names.length - visibleRows
    * by the two score input handlers.
    */
   public int listScroll;
   public int visibleRows;
   public int valueColumnX;
   public int nameColumnX;
   /**
    * Set by setupScores when a usable score string was loaded; without it the list shows the empty
    * text and ignores scroll keys.
    */
   public boolean hasScores;
   /**
    * Language menu entry last chosen, restored as the selection when the language menu is built.
    */
   public int languageSelection = 0;
   public GameCore game;
   public TextEntryScreen textEntry;
   /**
    * Top and height of the text page area, set by loadBorders and passed to drawScrollBar by the
    * text, confirm and online pages.
    */
   public int panelTop = 0;
   public int panelHeight = 0;
   /**
    * Positions last passed to drawSoftKeysAt, before any swapping.
    */
   public int leftKeyX = 0;
   public int leftKeyY = 0;
   public int rightKeyX = 0;
   public int rightKeyY = 0;
   /**
    * Score list rectangle, set by setupScores and read by layoutScores and drawScoreRows.
    */
   public int listX = 0;
   public int listTop = 0;
   public int listWidth = 0;
   public int listHeight = 0;
   /**
    * Set by setupScores when there are more names than visible rows; the scroll bar is drawn only
    * while it is set.
    */
   public boolean scrollable = false;
   public int dividerX = 0;
   public int headerY = 0;
   public int rowY = 0;
   public int overflowRows = 0;
   /**
    * True after stopSound or the play entry stopped all audio; paintMainMenu uses it to restart
    * menu music once.
    */
   public boolean soundStopped = false;
   /**
    * Main menu position of the scores entry, restored when the online score list is closed.
    */
   public int scoreBoardEntryIndex = 0;

   public GameScreen(GameCore game) {
      this.game = game;
      this.textEntry = new TextEntryScreen(game, this);
   }

   /**
    * Must run before the loading screen's first paint: it builds the slide sheet and cursor, then
    * places them with resetSlide.
    */
   public final void loadLoadingScreen() {
      this.sprites = ResourceLoader.loadGlyphSet(6145).frames;
      this.backdrop = ResourceLoader.loadSpriteSheet(6144);
      ResourceLoader.clear();
      this.backdrop.sprites = this.sprites;
      this.cursor = new AnimatedSprite();
      this.resetSlide();
   }

   /**
    * Puts the slide back at its start for a new loading sequence; with screen width 240 and height
    * 320 the cursor starts at (0, 288) and slides to x 48, which is the width minus the 80% bar.
    */
   public final void resetSlide() {
      cursor.model = backdrop;
      cursor.setFrame(0);
      int barWidth = this.game.screenWidth * 80 / 100;
      this.slideX = 0;
      this.slideY = this.game.screenHeight * 90 / 100;
      cursor.setX(slideX);
      cursor.setY(slideY);
      this.slideTargetX = this.game.screenWidth - barWidth;
      this.slideState = 3;
      // Rect frame 8's first rectangle gives the marker's start: the centre of that rectangle
      // measured from the cursor's final position, so with rect x 10 and width 20 and target 48
      // the marker starts at x 68.
      Rect[] rects = Rect.ensureCapacity(null, 5);
      backdrop.fillFrameRects(8, 0, rects, 0);
      this.markerX = this.slideTargetX + rects[0].x + (rects[0].width >> 1);
      this.markerY = this.slideY + rects[0].y + (rects[0].height >> 1);
   }

   /**
    * Needs loadSoftKeyIcons and the title screen resources first, because it reads headerFrames[1]
    * and the title animation's frame 0; paintStartupLoading keeps that order by calling it at tick
    * 21, after the title load at tick 20.
    */
   private void loadBorders() {
      borderTiles = ResourceLoader.loadGlyphs(7169);
      borderLayer = ResourceLoader.loadSpriteSheet(7168);
      ResourceLoader.clear();
      borderLayer.sprites = borderTiles;
      borderSprite = new AnimatedSprite();
      borderSprite.model = borderLayer;
      short top = this.game.titleScreen.animation.getFrameSprite(0).offsetY;
      short height = this.game.titleScreen.animation.getFrameSprite(0).height;
      int keyBarHeight = this.headerFrames[1].frameHeight + (this.headerFrames[1].frameHeight >> 1);
      // With title offset 5, title height 40 and frame 8 height 8, the panel starts at 5 + 40 + 10
      // + 8 = 63.
      this.panelTop = top + height + 10 + this.borderLayer.getFrameSprite(8).height;
      // Everything else is taken from the screen height: with height 320, a key bar of 18 and
      // frames 8 and 10 of 8 pixels each, the panel is 320 - 5 - 40 - 10 - 18 - 8 - 8 = 231 pixels
      // high.
      this.panelHeight = this.game.screenHeight - top - height - 10 - keyBarHeight - this.borderLayer.getFrameSprite(8).height - this.borderLayer.getFrameSprite(10).height;
   }

   /**
    * Loads the soft key icon sheet; drawSoftKeys, drawSoftKeysAt, loadBorders and the score layout
    * all depend on the fields set here.
    */
   public final void loadSoftKeyIcons() {
      this.headerFrames = ResourceLoader.loadGlyphs(15361);
      this.header = ResourceLoader.loadSpriteSheet(15360);
      ResourceLoader.clear();
      this.header.sprites = this.headerFrames;
      FrameSprite icon = this.header.getFrameSprite(2);
      this.keyIconWidth = icon.width + 2;
      this.keyIconHeight = icon.height + 2;
      this.headerSprite = new AnimatedSprite();
      this.headerSprite.model = this.header;
   }

   // Replaces the '#' placeholder of text 51 with the application version.
   private String versionText() {
      // Text 51 must contain '#', since indexOf returns -1 otherwise and substring(0, -1) throws
      // StringIndexOutOfBoundsException.
      String template = this.game.fontSet.getString(51);
      int placeholder = template.indexOf("#");
      String text = new StringBuffer(String.valueOf(template.substring(0, placeholder))).append(this.game.appVersion).append(template.substring(placeholder + 1, template.length())).toString();
      return text;
   }

   /**
    * Starts the message for the current state from its first line by zeroing scrollX and emptying
    * the level text buffer, then passes the chosen text and a wrap width to showMessage.
    */
   public final void showStateMessage() {
      this.game.scrollX = 0;
      this.game.playScreen.layout.textBuffer.setLength(0);
      switch(this.game.currentState) {
         case 3: {
            // States outside the level wrap to the screen width less the percentOf margin, while
            // state 10 uses the stage width less half of its margin, giving level messages wider
            // lines.
            int margin = GameCore.percentOf(this.game.screenWidth, 30);
            this.game.showMessage(this.game.fontSet.getString(19), this.game.screenWidth - margin, this.game.textRenderer.font);
            return;
         }
         case 7: {
            int margin = GameCore.percentOf(this.game.screenWidth, 30);
            this.game.showMessage(this.versionText(), this.game.screenWidth - margin, this.game.textRenderer.font);
            return;
         }
         case 9: {
            int margin = GameCore.percentOf(this.game.screenWidth, 15);
            this.game.showMessage(this.game.fontSet.getString(71), this.game.screenWidth - margin, this.game.textRenderer.font);
            return;
         }
         case 10:
            // Each level case copies its text into textBuffer and the dialog text into
            // labelBuffer, so the level layout can show them as well; subState 2 is the running
            // level and shows nothing.
            switch(this.game.subState) {
               case 0: {
                  this.game.playScreen.layout.textBuffer.insert(0, this.game.fontSet.getString(49));
                  int margin = GameCore.percentOf(this.game.playScreen.layout.stageWidth, 30);
                  this.game.showMessage(this.game.fontSet.getString(49), this.game.playScreen.layout.stageWidth - (margin >> 1), this.game.textRenderer.font);
                  this.game.playScreen.layout.labelBuffer.insert(0, this.game.dialog.text);
                  return;
               }
               case 1: {
                  // One text per level follows on from 35: level 0 uses text 35 and level 2 uses
                  // text 37.
                  this.game.playScreen.layout.textBuffer.insert(0, this.game.fontSet.getString(35 + this.game.savedLevel));
                  int margin = GameCore.percentOf(this.game.playScreen.layout.stageWidth, 30);
                  this.game.showMessage(this.game.fontSet.getString(35 + this.game.savedLevel), this.game.playScreen.layout.stageWidth - (margin >> 1), this.game.textRenderer.font);
                  this.game.playScreen.layout.labelBuffer.insert(0, this.game.dialog.text);
                  return;
               }
               case 2:
                  return;
               case 3: {
                  this.game.playScreen.layout.textBuffer.insert(0, this.game.fontSet.getString(66));
                  int margin = GameCore.percentOf(this.game.playScreen.layout.stageWidth, 30);
                  this.game.showMessage(this.game.fontSet.getString(66), this.game.playScreen.layout.stageWidth - (margin >> 1), this.game.textRenderer.font);
                  this.game.playScreen.layout.labelBuffer.insert(0, this.game.dialog.text);
                  return;
               }
               case 4: {
                  this.game.playScreen.layout.textBuffer.insert(0, this.game.fontSet.getString(30));
                  int margin = GameCore.percentOf(this.game.playScreen.layout.stageWidth, 30);
                  this.game.showMessage(this.game.fontSet.getString(30), this.game.playScreen.layout.stageWidth - (margin >> 1), this.game.textRenderer.font);
                  this.game.playScreen.layout.labelBuffer.insert(0, this.game.dialog.text);
                  break;
               }
               default:
                  break;
            }
            return;
         case 11: {
            int margin = GameCore.percentOf(this.game.screenWidth, 30);
            this.game.showMessage(this.game.fontSet.getString(33), this.game.screenWidth - margin, this.game.textRenderer.font);
            return;
         }
         case 18: {
            int margin = GameCore.percentOf(this.game.screenWidth, 30);
            // Confirmation pages share this state and pick text 53 + screenTimer, so screenTimer 6
            // shows text 59; the same value then selects the action in handleConfirm.
            this.game.showMessage(this.game.fontSet.getString(53 + this.game.screenTimer), this.game.screenWidth - margin, this.game.textRenderer.font);
            return;
         }
         case 20: {
            int margin = GameCore.percentOf(this.game.screenWidth, 30);
            // Text 93 is for the score submission prompt (selectedIndex 0), text 94 for the score
            // board prompt.
            this.game.showMessage(this.game.fontSet.getString(this.game.selectedIndex == 0 ? 93 : 94), this.game.screenWidth - margin, this.game.textRenderer.font);
            return;
         }
         case 22: {
            int margin = GameCore.percentOf(this.game.screenWidth, 30);
            // replyTextId is set by paintOnlineTransfer from the server's reply, or to 77 on
            // failure.
            this.game.showMessage(this.game.fontSet.getString(this.game.replyTextId), this.game.screenWidth - margin, this.game.textRenderer.font);
            return;
         }
         case 23: {
            int margin = GameCore.percentOf(this.game.screenWidth, 30);
            this.game.showMessage(this.game.startNoteText, this.game.screenWidth - margin, this.game.textRenderer.font);
            break;
         }
         default:
            break;
      }
   }

   /**
    * Draws the soft key icons at caller-given points; the points are stored first so the swap
    * below can read the unswapped values.
    */
   public final void drawSoftKeysAt(Graphics graphics, int leftX, int leftY, int rightX, int rightY) {
      int leftIcon = this.leftKeyIcon;
      int rightIcon = this.rightKeyIcon;
      this.leftKeyX = leftX;
      this.leftKeyY = leftY;
      this.rightKeyX = rightX;
      this.rightKeyY = rightY;
      if(this.game.motoKeysEnabled) {
         // Soft keys are swapped: draw each icon at the other key's position, using the alternate icons.
         rightX = this.leftKeyX;
         rightY = this.leftKeyY;
         leftX = this.rightKeyX;
         leftY = this.rightKeyY;
         if(this.leftKeyIcon != -1) {
            leftIcon += 8;
         }
         if(this.rightKeyIcon != -1) {
            rightIcon += 8;
         }
      }

      if(this.leftKeyIcon != -1) {
         this.header.drawFrame(graphics, leftIcon, leftX, leftY, 0);
      }

      if(this.rightKeyIcon != -1) {
         this.header.drawFrame(graphics, rightIcon, rightX, rightY, 0);
      }
   }

   /**
    * Draws the soft key icons at the bottom corners, left at (0, height) and right at (width,
    * height).
    */
   public final void drawSoftKeys(Graphics graphics) {
      int leftX = 0;
      int leftY = this.game.screenHeight;
      int rightX = this.game.screenWidth;
      int rightY = this.game.screenHeight;
      int leftIcon = this.leftKeyIcon;
      int rightIcon = this.rightKeyIcon;
      if(this.game.motoKeysEnabled) {
         // The running level (state 10, subState 2) keeps the normal positions, but still draws
         // the alternate icons from the check below.
         if(this.game.currentState != 10 || this.game.subState != 2) {
            rightX = 0;
            rightY = this.game.screenHeight;
            leftX = this.game.screenWidth;
            leftY = this.game.screenHeight;
         }

         if(this.leftKeyIcon != -1) {
            leftIcon += 8;
         }

         if(this.rightKeyIcon != -1) {
            rightIcon += 8;
         }
      }

      if(this.leftKeyIcon != -1) {
         this.header.drawFrame(graphics, leftIcon, leftX, leftY, 0);
      }

      if(this.rightKeyIcon != -1) {
         this.header.drawFrame(graphics, rightIcon, rightX, rightY, 0);
      }
   }

   /**
    * Called once per frame from drawSlide; in state 3 it moves the cursor 5 pixels right, so a
    * target of 48 is passed on the tenth frame, at x 50, and clamped back to 48.
    */
   private void animateSlide() {
      if(this.slideState == 3) {
         this.slideX += 5;
         this.cursor.setX(this.slideX);
         if(this.slideX > this.slideTargetX) {
            this.cursor.setFrame(1);
            this.slideX = this.slideTargetX;
            this.cursor.setX(this.slideX);
            this.slideState = 4;
            int span = this.game.screenWidth * 60 / 100;
            // Shift binds looser than minus, so this is half of (span - (markerX - (width -
            // span))) spread over the frames left until tick 21. With width 240, span 144 and
            // markerX 68 the half is (144 + 28) >> 1 = 86; reached at loadTick 9, that gives 86 /
            // 12 = 7 pixels a frame.
            this.markerStep = (span - (this.markerX - (this.game.screenWidth - span)) >> 1) / (21 - this.loadTick);
            return;
         }
      } else if(this.slideState == 4 || this.slideState == 0) {
         // Only states 4 and 0 move the marker; state 3 neither moves nor draws it.
         this.markerX += this.markerStep;
      }
   }

   /**
    * One frame of the slide: advance the cursor's animation, draw cursor and marker, draw the bar
    * line, then step the motion for the next frame.
    */
   private void drawSlide(Graphics graphics) {
      // advance returning false while in state 4 means frame 1's animation has ended, so the
      // cursor switches to frame 2 and state 0, and the marker keeps moving.
      boolean animating = this.cursor.advance(this.game.lastKey);
      if(!animating && this.slideState == 4) {
         this.cursor.setFrame(2);
         this.cursor.setX(this.slideX);
         this.slideState = 0;
      }

      this.cursor.paint(graphics);
      if(this.slideState != 3) {
         this.backdrop.drawFrame(graphics, 10, this.markerX, this.markerY, 0);
      }

      int barWidth = this.game.screenWidth * 80 / 100;
      graphics.setColor(16711680);
      // Shift binds looser than minus, so the line starts at (width - barWidth) / 2; with width
      // 240 it runs from x 24 to 216, centred, at 90% of the screen height.
      graphics.drawLine(this.game.screenWidth - barWidth >> 1, this.game.screenHeight * 90 / 100, (this.game.screenWidth - barWidth >> 1) + barWidth, this.game.screenHeight * 90 / 100);
      this.animateSlide();
   }

   /**
    * Level loading, one step per frame: audio and background at ticks 19 and 21, level images at
    * ticks 22 to 34, level set up at 37, layout and timers at 38, and from tick 41 the switch to
    * the level's opening message in state 10.
    */
   public final void paintLevelLoading(Graphics graphics) {
      this.game.fillScreen(graphics, 0);
      this.drawSlide(graphics);
      ++this.loadTick;
      // This check stands apart from the chain below, so the tick 19 audio calls run on their own
      // frame.
      if(this.loadTick == 19) {
         this.game.audioPlayer.playLevelMusic(2, this.game.savedLevel);
         this.game.audioPlayer.playWinTune(2);
         this.game.audioPlayer.playLoseTune(2);
      }

      if(this.loadTick == 21) {
         this.game.audioPlayer.playLevelMusic(0, this.game.savedLevel);
         this.game.audioPlayer.playWinTune(0);
         this.game.audioPlayer.playLoseTune(0);
         this.game.loadLevelBackground();
      } else if(this.loadTick >= 22 && this.loadTick <= 34) {
         // Passing the tick lets loadImages load a different part on each of its thirteen frames.
         this.game.playScreen.loadImages(this.loadTick);
      } else if(this.loadTick == 37) {
         this.game.playScreen.allocate();
         this.game.playScreen.startLevel();
         this.game.playScreen.resetLevel();
      } else if(this.loadTick == 38) {
         this.game.playScreen.layout.reset();
         this.game.resumeTimers();
      } else if(this.loadTick > 40) {
         // loadTick goes back to 0 before the state change, so the next loading sequence starts
         // its schedule from the beginning.
         this.loadTick = 0;
         this.game.currentState = 10;
         this.game.playScreen.layout.stageState = 0;
         this.game.scrollIndex = 0;
         this.game.playScreen.layout.levelEnded = false;
         this.showStateMessage();
         this.game.setSoftKeys();
      }

      // Runs every frame, so key presses during loading are thrown away and do not reach the first
      // screen after it.
      this.game.resetInput();
   }

   /**
    * Draws a framed box: fill tile, edge tiles repeated along each side, then corners, each drawn
    * inside its own clip, so tiles that run past the box are cut. It resets the clip to the full
    * screen at the end, so any clip the caller had set is lost.
    */
   public final void drawPanel(Graphics graphics, int x, int y, int width, int height) {
      // One extra tile covers the remainder, since a height of 100 with 16-pixel edge tiles needs
      // 6 + 1 = 7 tiles (112 pixels), and the clip trims the last one.
      int rows = height / this.borderTiles[10].frameHeight + 1;
      int columns = width / this.borderTiles[8].frameWidth + 1;
      // The fill is clipped to the inside of the edges, leaving the edge thickness clear on all
      // sides.
      graphics.setClip(x + this.borderTiles[10].frameWidth, y + this.borderTiles[8].frameHeight, width - (this.borderTiles[10].frameWidth << 1), height - (this.borderTiles[8].frameHeight << 1));
      this.borderLayer.getFrameSprite(16).draw(graphics, x, y, 0);
      graphics.setClip(x, y + this.borderTiles[7].frameHeight, width, height - (this.borderTiles[7].frameHeight << 1));
      for(int row = 0; row < rows; row++) {
         this.borderTiles[10].drawFrame(graphics, x, y + this.borderTiles[7].frameHeight + row * this.borderTiles[10].frameHeight, 0);
         this.borderTiles[11].drawFrame(graphics, x + width, y + this.borderTiles[9].frameHeight + row * this.borderTiles[11].frameHeight, 0);
      }

      graphics.setClip(x + this.borderTiles[7].frameWidth, y, width - (this.borderTiles[7].frameWidth << 1), height);
      for(int column = 0; column < columns; column++) {
         this.borderTiles[8].drawFrame(graphics, x + column * this.borderTiles[8].frameWidth + this.borderTiles[7].frameWidth, y, 0);
         this.borderTiles[13].drawFrame(graphics, x + this.borderTiles[9].frameWidth + column * this.borderTiles[13].frameWidth, y + height, 0);
      }

      graphics.setClip(x, y, width, height);
      this.borderTiles[7].drawFrame(graphics, x, y, 0);
      this.borderTiles[9].drawFrame(graphics, x + width, y, 0);
      this.borderTiles[12].drawFrame(graphics, x, y + height, 0);
      this.borderTiles[14].drawFrame(graphics, x + width, y + height, 0);
      graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
   }

   /**
    * Draws the screen header and an empty panel below it: the title frame centred at the top,
    * tiles 19 and 20 placed 20 pixels either side of the centre just under it, and a panel inset
    * by half the percentOf margin on each side.
    */
   public final void drawSelectionPanel(Graphics graphics) {
      short top = this.game.titleScreen.animation.getFrameSprite(0).offsetY;
      short height = this.game.titleScreen.animation.getFrameSprite(0).height;
      int keyBarHeight = this.headerFrames[1].frameHeight + (this.headerFrames[1].frameHeight >> 1);
      int margin = GameCore.percentOf(this.game.screenWidth, 20) >> 1;
      int panelWidth = this.game.screenWidth - (margin << 1);
      // The panel reaches down to the key bar, which is one and a half times header frame 1's
      // height.
      int panelBodyHeight = this.game.screenHeight - top - height - 10 - keyBarHeight;
      this.borderTiles[19].drawFrame(graphics, (this.game.screenWidth >> 1) - 20, top + height + 5, 0);
      this.borderTiles[20].drawFrame(graphics, (this.game.screenWidth >> 1) + 20, top + height + 5, 0);
      this.game.titleScreen.animation.drawFrame(graphics, 0, this.game.screenWidth >> 1, 0, 0);
      this.drawPanel(graphics, margin, top + height + 10, panelWidth, panelBodyHeight);
      graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
   }

   /**
    * Startup loading, one step per frame: info background at tick 15, title resources at 20,
    * borders at 21 (needing the title resources), audio reset and maybe the splash image at 22,
    * layout reset at 30, and from tick 41 the move to the first screen.
    */
   public final void paintStartupLoading(Graphics graphics) {
      this.game.fillScreen(graphics, 0);
      this.drawSlide(graphics);
      ++this.loadTick;
      if(this.loadTick == 22) {
         this.game.audioPlayer.reset();
         // The logo image loads only when the game's logo flag is set; otherwise tick 22 only
         // resets the audio.
         if(this.game.showZapakLogo) {
            this.game.splashScreen.loadImage();
            return;
         }
      } else {
         if(this.loadTick == 15) {
            this.game.infoPanel.loadBackground();
            return;
         }

         if(this.loadTick == 20) {
            this.game.titleScreen.loadResources();
            return;
         }

         if(this.loadTick == 21) {
            this.loadBorders();
            return;
         }

         if(this.loadTick == 30) {
            this.game.playScreen.layout.reset();
            return;
         }

         if(this.loadTick > 40) {
            this.loadTick = 0;
            // Storing the state left here in initialState lets handleLanguageMenu tell whether the
            // language menu was reached from startup.
            this.game.initialState = this.game.currentState;
            // Order of the first screen: the start note if there is one, else the language menu
            // when several languages exist, else restartGame.
            if(this.game.hasStartNote) {
               this.game.currentState = 23;
               this.showStateMessage();
            } else if(this.game.infoPanel.multiLanguage) {
               this.game.currentState = 21;
            } else {
               this.game.restartGame();
            }

            this.game.setSoftKeys();
         }
      }
   }

   /**
    * State 18 confirmation pages: the message chosen by screenTimer in the text area, then
    * handleConfirm.
    */
   public final void paintConfirm(Graphics graphics) {
      this.game.infoPanel.drawBackground(graphics);
      int margin = GameCore.percentOf(this.game.screenWidth, 30);
      this.game.drawScrollBar(graphics, 0, this.panelTop, this.game.screenWidth, this.panelHeight, margin, false, null, true);
      this.handleConfirm();
   }

   public final void paintMainMenu(Graphics graphics) {
      // Menu music restarts only once after it was stopped, and only while music is on;
      // soundStopped is cleared so later frames don't restart it again.
      if(this.soundStopped && this.game.audioPlayer.musicEnabled) {
         this.soundStopped = false;
         this.game.audioPlayer.playMenuMusic(1);
      }

      this.game.paintBackdrop(graphics);
      this.game.drawHint(graphics);
      // Entries are rebuilt only on entering the menu, so the selection moved by handleMainMenu
      // survives later frames.
      if(this.lastState != this.game.currentState) {
         this.game.infoPanel.buildEntries(2, 7);
         this.lastState = this.game.currentState;
      }

      this.game.infoPanel.paint(graphics);
      this.handleMainMenu();
   }

   public final void paintLanguageMenu(Graphics graphics) {
      this.game.paintBackdrop(graphics);
      this.game.drawHint(graphics);
      if(this.lastState != this.game.currentState) {
         this.game.infoPanel.buildEntries(80, 86);
         // The language picked last time is preselected each time the menu is entered.
         this.game.infoPanel.selected = this.languageSelection;
         this.lastState = this.game.currentState;
      }

      this.game.infoPanel.paint(graphics);
      this.handleLanguageMenu();
   }

   public final void paintOptionsMenu(Graphics graphics) {
      this.game.paintBackdrop(graphics);
      this.game.drawHint(graphics);
      // Unlike the menus above, this one rebuilds its entries every frame, so a change to
      // hasSavedData shows at once.
      this.lastState = this.game.currentState;
      this.game.infoPanel.buildEntries(9, 12);
      // Entry 11 leads to the erase data confirmation; with nothing saved, the selection moves off
      // it to the first entry and input is cleared.
      if(!this.game.infoPanel.hasSavedData && this.game.infoPanel.getEntryId(this.game.infoPanel.selected) == 11) {
         this.game.infoPanel.selected = 0;
         this.game.resetInput();
      }

      this.game.infoPanel.paint(graphics);
      this.handleOptionsMenu();
   }

   public final void paintScoreMenu(Graphics graphics) {
      this.game.paintBackdrop(graphics);
      this.game.drawHint(graphics);
      if(this.lastState != this.game.currentState) {
         this.game.infoPanel.buildEntries(62, 63);
         this.lastState = this.game.currentState;
      }

      this.game.infoPanel.paint(graphics);
      this.handleScoreMenu();
   }

   public final void paintPauseMenu(Graphics graphics) {
      this.game.paintBackdrop(graphics);
      this.game.drawHint(graphics);
      // Also rebuilt every frame, like the options menu.
      this.game.infoPanel.buildEntries(13, 18);
      this.lastState = this.game.currentState;
      this.game.infoPanel.paint(graphics);
      this.handlePauseMenu();
   }

   public final void paintResumePrompt(Graphics graphics) {
      this.game.infoPanel.drawBackground(graphics);
      int margin = GameCore.percentOf(this.game.screenWidth, 30);
      this.game.drawScrollBar(graphics, 0, this.panelTop, this.game.screenWidth, this.panelHeight, margin, true, this.game.fontSet.getString(52), true);
      this.handleResumePrompt();
   }

   public final void paintInfoPage(Graphics graphics) {
      this.game.infoPanel.drawBackground(graphics);
      int margin = GameCore.percentOf(this.game.screenWidth, 30);
      this.game.drawScrollBar(graphics, 0, this.panelTop, this.game.screenWidth, this.panelHeight, margin, true, this.game.fontSet.getString(50), true);
      this.handleInfoBack();
   }

   public final void paintTextPage(Graphics graphics) {
      this.game.infoPanel.drawBackground(graphics);
      int margin = GameCore.percentOf(this.game.screenWidth, 30);
      this.game.drawScrollBar(graphics, 0, this.panelTop, this.game.screenWidth, this.panelHeight, margin, true, this.game.fontSet.getString(52), true);
      this.handleTextBack();
   }

   /**
    * Used once the online score board reply has arrived; sets the list up exactly as for local
    * scores.
    */
   private void showScores(String scores) {
      this.setupScores(scores);
   }

   public final void paintScoreBoard(Graphics graphics) {
      this.paintScores(graphics);
   }

   /**
    * Input for the online score list: the right soft key goes back to the main menu on the scores
    * entry, and the scroll keys move listScroll within its range.
    */
   public final void handleOnlineScoresInput() {
      if(this.game.isRightActive()) {
         this.game.infoPanel.selected = this.scoreBoardEntryIndex;
         this.game.currentState = 2;
         this.game.setSoftKeys();
      } else {
         // With no scores the method returns before resetInput, so the scroll keys stay pending.
         if(!this.hasScores) {
            return;
         }

         if(this.game.isFlag1or30() || this.game.isFlag18()) {
            if(this.listScroll > 0) {
               --this.listScroll;
            }

            this.game.resetInput();
            return;
         }

         if(!this.game.isFlag6or31() && !this.game.isFlag24()) {
            return;
         }

         // listScroll stops at names.length - visibleRows: 10 names with 6 visible rows allow a
         // scroll of up to 4.
         if(this.listScroll < this.game.playerProgress.names.length - this.visibleRows) {
            ++this.listScroll;
         }
      }

      this.game.resetInput();
   }

   /**
    * Sets the list rectangle and loads the score string into playerProgress; call it before the
    * first paintScores of a list.
    */
   private void setupScores(String scores) {
      this.listWidth = this.game.screenWidth * 80 / 100;
      // Shift binds looser than minus, so the 80% list is centred: with width 240 it is 192 wide
      // starting at x 24.
      this.listX = this.game.screenWidth - this.listWidth >> 1;
      short height = this.game.titleScreen.animation.getFrameSprite(0).height;
      this.listTop = this.game.titleScreen.animation.getFrameSprite(0).offsetY + height + 10;
      // Leaves room for two soft key icon heights and the bottom edge tile below the list.
      this.listHeight = this.game.screenHeight - this.listTop - (this.keyIconHeight << 1) - this.borderTiles[13].frameHeight;
      // A first estimate at two font heights per row less 5: a 200 pixel list with a 12 pixel font
      // gives 200 / 24 - 5 = 3 rows; layoutScores works it out again on every paint.
      this.visibleRows = this.listHeight / (this.game.textRenderer.font.getHeight() + this.game.textRenderer.font.getHeight()) - 5;
      this.listScroll = 0;
      this.game.scrollX = 0;
      // An empty slot reads as "NULL", as the main menu's saved data check shows; that, null, and
      // strings of one character or less are all treated as no scores.
      if(scores != null && scores.length() > 1 && !scores.equals("NULL")) {
         this.game.playerProgress.loadScores(scores);
         this.hasScores = true;
      } else {
         this.hasScores = false;
      }

      if(this.game.playerProgress.names != null) {
         if(this.visibleRows < this.game.playerProgress.names.length) {
            this.scrollable = true;
            this.overflowRows = this.game.playerProgress.names.length - this.visibleRows;
         }

         // Each row is one and a half font heights, so 4 overflow rows with a 12 pixel font give a
         // maxScroll of 4 × 18 = 72.
         this.game.maxScroll = this.overflowRows * (this.game.textRenderer.font.getHeight() + (this.game.textRenderer.font.getHeight() >> 1));
      }
   }

   /**
    * Per frame layout: the backdrop and panel are drawn and the column centres and visible row
    * count worked out from the rectangle setupScores set.
    */
   private void layoutScores(Graphics graphics) {
      this.game.infoPanel.drawBackground(graphics);
      this.drawSelectionPanel(graphics);
      this.nameColumnX = this.listX + (this.listWidth >> 2);
      // The value column mirrors the name column, each a quarter of the list width in from its own
      // side.
      this.valueColumnX = this.game.screenWidth - (this.listX + (this.listWidth >> 2));
      this.headerY = this.listTop;
      this.dividerX = (this.game.screenWidth >> 1) - (this.listWidth >> 1) + this.borderTiles[11].frameWidth;
      // With a 200 pixel list and 12 pixel font this gives 200 / 12 - 5 = 11 rows; when the names
      // fill them, the height of two tile-0 frames is taken off in rows, such as 16 / 12 = 1,
      // giving 10.
      this.visibleRows = this.listHeight / this.game.textRenderer.font.getHeight() - 5;
      if(this.hasScores && this.visibleRows <= this.game.playerProgress.names.length) {
         this.visibleRows -= (this.borderTiles[0].frameHeight << 1) / this.game.textRenderer.font.getHeight();
      }
   }

   /**
    * Draws the column headings (texts 28 and 29), a divider two font heights under the list top,
    * then the rows or, with no scores, text 69 in the middle of the list; input then goes to the
    * handler for the state shown.
    */
   public final void paintScores(Graphics graphics) {
      this.layoutScores(graphics);
      this.game.textRenderer.font.drawString(graphics, this.game.fontSet.getString(28), this.nameColumnX, this.headerY + this.game.textRenderer.font.getHeight(), 17);
      this.game.textRenderer.font.drawString(graphics, this.game.fontSet.getString(29), this.valueColumnX, this.headerY + this.game.textRenderer.font.getHeight(), 17);
      // The divider is inset by 3% of the list width at each end.
      int inset = 3 * this.listWidth / 100;
      graphics.setColor(237, 231, 230);
      graphics.drawLine(this.dividerX + inset, this.headerY + (this.game.textRenderer.font.getHeight() << 1), this.game.screenWidth - this.dividerX - inset, this.headerY + (this.game.textRenderer.font.getHeight() << 1));
      this.rowY = this.headerY + (this.game.textRenderer.font.getHeight() << 1);
      if(this.hasScores) {
         this.drawScoreRows(graphics);
      } else {
         this.game.textRenderer.font.drawString(graphics, this.game.fontSet.getString(69), this.game.screenWidth >> 1, (this.listHeight >> 1) + this.listTop, 17);
      }

      // State 19 is the local list from saved slot 0; other states use the online handler.
      if(this.game.currentState == 19) {
         this.handleSavedScoresInput();
         return;
      }

      this.handleOnlineScoresInput();
   }

   /**
    * Input for the local score list: the right soft key returns to initialState, and the scroll
    * keys behave as in handleOnlineScoresInput.
    */
   public final void handleSavedScoresInput() {
      if(this.game.isRightActive()) {
         this.game.currentState = this.game.initialState;
         this.game.currentState = this.game.initialState;
         this.game.setSoftKeys();
      } else {
         if(!this.hasScores) {
            return;
         }

         if(this.game.isFlag1or30() || this.game.isFlag18()) {
            if(this.listScroll > 0) {
               --this.listScroll;
            }

            this.game.resetInput();
            return;
         }

         if(!this.game.isFlag6or31() && !this.game.isFlag24()) {
            return;
         }

         if(this.listScroll < this.game.playerProgress.names.length - this.visibleRows) {
            ++this.listScroll;
         }
      }

      this.game.resetInput();
   }

   /**
    * Rows are drawn from rowY down, each a font height lower before drawing and half a font height
    * after, so rows are 18 pixels apart with a 12 pixel font.
    */
   private void drawScoreRows(Graphics graphics) {
      if(this.hasScores) {
         int listStartY = this.rowY;
         // The clip starts half a font height under the divider, so rows scrolled upward disappear
         // under the headings.
         graphics.setClip(0, this.rowY + (this.game.textRenderer.font.getHeight() >> 1), this.game.screenWidth, this.listHeight - this.rowY + this.listTop);
         if(this.visibleRows < this.game.playerProgress.names.length) {
            // Only a list that overflows is moved: by the scroll amount in scrollX, and by
            // listScroll whole rows, so listScroll 2 with 18 pixel rows lifts the list 36 pixels.
            this.rowY += this.game.scrollX - this.listScroll * (this.game.textRenderer.font.getHeight() + (this.game.textRenderer.font.getHeight() >> 1));
         }

         for(int row = 0; row < this.game.playerProgress.names.length; row++) {
            this.rowY += this.game.textRenderer.font.getHeight();
            this.game.textRenderer.font.drawString(graphics, this.game.playerProgress.names[row], this.nameColumnX, this.rowY, 17);
            this.game.textRenderer.font.drawString(graphics, new StringBuffer().append(this.game.playerProgress.scores[row]).toString(), this.valueColumnX, this.rowY, 17);
            this.rowY += this.game.textRenderer.font.getHeight() >> 1;
         }

         graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
         int rowHeight = this.game.textRenderer.font.getHeight() + (this.game.textRenderer.font.getHeight() >> 1);
         // maxScroll is set again here from the visible row count worked out this frame.
         this.game.maxScroll = (this.game.playerProgress.names.length - this.visibleRows) * rowHeight;
         int visibleHeight = this.visibleRows * rowHeight;
         int barX = this.listX + this.listWidth - 2 - this.borderTiles[14].frameWidth;
         int totalHeight = this.game.playerProgress.names.length * rowHeight;
         // The scroll bar thumb moves over the visible height in proportion to the scrolled part of the list.
         int barY = listStartY + this.game.textRenderer.font.getHeight() - this.game.scrollX * visibleHeight / totalHeight;
         // Thumb length is the visible share of the list: 10 rows of 18 pixels with 6 visible
         // gives 108 × 108 / 180 = 64 pixels.
         int barHeight = visibleHeight * visibleHeight / totalHeight;
         if(this.scrollable && this.visibleRows < this.game.playerProgress.names.length) {
            graphics.setColor(16777215);
            graphics.fillRect(barX, barY, 1, barHeight);
         }
      }
   }

   /**
    * Full screen message with no key bar area; soft keys are refreshed every frame.
    */
   public final void paintMessage(Graphics graphics) {
      this.game.fillScreen(graphics, 0);
      int margin = GameCore.percentOf(this.game.screenWidth, 15);
      this.game.drawScrollBar(graphics, 0, 0, this.game.screenWidth, this.game.screenHeight, margin, false, null, false);
      this.game.setSoftKeys();
   }

   // Percent-encodes every character that could change the structure of a query string.
   private static String encodeParam(Object value) {
      // For example "Ann Lee!" becomes "Ann%20Lee%21": letters, digits and - _ . * are kept and
      // other characters below 128 become % and two upper case hex digits.
      String text = String.valueOf(value);
      StringBuffer encoded = new StringBuffer();
      for(int index = 0; index < text.length(); index++) {
         char ch = text.charAt(index);
         if((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || ch == '-' || ch == '_' || ch == '.' || ch == '*' || ch >= 128) {
            encoded.append(ch);
         } else {
            encoded.append('%');
            // A tab (9) becomes "%09"; without the padding zero it would be "%9" and a decoder
            // would read the next character as part of the code.
            if(ch < 16) {
               encoded.append('0');
            }
            encoded.append(Integer.toHexString(ch).toUpperCase());
         }
      }
      return encoded.toString();
   }

   /**
    * Polled every frame: game.requestSent tells whether a request is in flight and
    * network.complete whether its reply has come. Without a midn it first fetches one; once it has
    * one it sends either the score (selectedIndex 0) or the score board request (selectedIndex 1).
    * Any failure ends in state 22 with reply text 77.
    */
   public final void paintOnlineTransfer(Graphics graphics) {
      this.game.infoPanel.drawBackground(graphics);
      int margin = GameCore.percentOf(this.game.screenWidth, 30);
      this.game.drawScrollBar(graphics, 0, this.panelTop, this.game.screenWidth, this.panelHeight, margin, false, null, true);
      transfer: {
         if(this.game.midn != null && this.game.hasMidn) {
            if(!this.game.requestSent) {
               // Set before the transfer starts so the next frame waits for the reply instead of
               // sending again.
               this.game.requestSent = true;
               this.game.defaultName = this.game.playerProgress.playerName;
               String url = this.game.leaderboardUrl;
               // Any other selectedIndex sends the bare leaderboardUrl.
               if(this.game.selectedIndex == 0) {
                  url = new StringBuffer(String.valueOf(url)).append("?ac=SubmitScore&midn=").append(this.game.midn).append("&gameid=").append(this.game.gameId).append("&name=").append(encodeParam(this.game.defaultName)).append("&score=").append(this.game.playerProgress.currentScore).toString();
               } else if(this.game.selectedIndex == 1) {
                  url = new StringBuffer(String.valueOf(url)).append("?ac=ScoreBoard&midn=").append(this.game.midn).append("&gameid=").append(this.game.gameId).toString();
               }

               this.game.network.startTransfer(url, null, 0);
               break transfer;
            }

            if(!this.game.network.complete) {
               break transfer;
            }

            // Cleared so that a later visit to this screen sends a new request.
            this.game.requestSent = false;
            String response;
            if((response = this.game.network.text.trim()).length() > 0) {
               if(this.game.selectedIndex == 0) {
                  String reply;
                  // The reply, after stripFragment, is compared ignoring case: "YES" selects text
                  // 75, "NO" text 76, anything else text 77.
                  if((reply = GameCore.stripFragment(response)).equalsIgnoreCase("YES")) {
                     this.game.replyTextId = 75;
                  } else if(reply.equalsIgnoreCase("NO")) {
                     this.game.replyTextId = 76;
                  } else {
                     this.game.replyTextId = 77;
                  }

                  this.game.currentState = 22;
                  this.game.scrollIndex = 0;
                  this.showStateMessage();
                  this.game.setSoftKeys();
               } else if(this.game.selectedIndex == 1) {
                  // The score board reply is handed to setupScores and shown as a list in state
                  // 17.
                  this.showScores(response);
                  this.game.currentState = 17;
               }

               this.game.setSoftKeys();
               break transfer;
            }
         } else {
            if(!this.game.requestSent) {
               this.game.requestSent = true;
               // The midn is fetched from midnUrl and checked by parseMidn before any score
               // request.
               this.game.network.startTransfer(this.game.midnUrl, null, 0);
               break transfer;
            }

            if(!this.game.network.complete) {
               break transfer;
            }

            this.game.midn = this.game.network.text.trim();
            this.game.parseMidn();
            this.game.requestSent = false;
            // With a valid midn the method leaves with requestSent false, so the next frame sends
            // the score or board request.
            if(this.game.hasMidn) {
               break transfer;
            }
         }

         // Reached from an empty reply or a midn that parseMidn rejects.
         this.game.replyTextId = 77;
         this.game.currentState = 22;
         this.game.scrollIndex = 0;
         this.showStateMessage();
         this.game.setSoftKeys();
      }

      // Runs every frame, so the right soft key can leave the transfer at any time; it also clears
      // requestSent.
      this.handleOnlineBack();
   }

   /**
    * Shows the server's reply; the left soft key moves on: after a successful submission to the
    * score board prompt (when the leaderboard is on), otherwise to the main menu or back to the
    * score menu.
    */
   public final void paintOnlineResult(Graphics graphics) {
      this.game.infoPanel.drawBackground(graphics);
      int margin = GameCore.percentOf(this.game.screenWidth, 30);
      this.game.drawScrollBar(graphics, 0, this.panelTop, this.game.screenWidth, this.panelHeight, margin, false, null, true);
      if(this.game.isLeftActive()) {
         this.game.resetInput();
         if(this.game.selectedIndex == 0) {
            // Text 77 marks a failed submission, so no board prompt follows.
            if(this.game.replyTextId != 77) {
               if(this.game.infoPanel.leaderboardEnabled) {
                  this.game.selectedIndex = 1;
                  this.game.currentState = 20;
                  this.game.scrollIndex = 0;
                  this.showStateMessage();
               } else {
                  this.game.currentState = 2;
               }
            } else {
               this.game.currentState = 2;
            }
         } else if(this.game.selectedIndex == 1) {
            // initialState is 16 when the request was started from the score menu, in
            // handleScoreMenu.
            if(this.game.initialState == 16) {
               this.game.currentState = 16;
            } else {
               this.game.currentState = 2;
            }
         }

         this.game.setSoftKeys();
      }
   }

   public final void paintGameComplete(Graphics graphics) {
      // The win tune plays only on the first frame counted by musicTick, and only when music or
      // sound effects are on.
      ++this.game.musicTick;
      if(this.game.musicTick == 1 && (this.game.audioPlayer.musicEnabled || this.game.audioPlayer.sfxEnabled)) {
         this.game.audioPlayer.playWinTune(1);
      }

      this.game.fillScreen(graphics, 0);
      this.game.playScreen.drawLevelBackground(graphics);
      int margin = GameCore.percentOf(this.game.screenWidth, 30);
      this.game.drawScrollBar(graphics, 0, this.panelTop, this.game.screenWidth, this.panelHeight, margin, false, null, true);
      this.handleGameComplete();
   }

   /**
    * On any exit key: unload the level and its audio, delete saved slot 1 with hasSavedGame
    * cleared so the finished game can't be continued, then hand on to checkHighScore.
    */
   public final void handleGameComplete() {
      if(this.game.isRightActive() || this.game.isAnyAction() || this.game.isFlag21()) {
         this.game.playScreen.unload();
         this.game.audioPlayer.stopAll();
         this.game.resetInput();
         this.game.savedGames.deleteSlot(1);
         GameCore.log("Delete RMS_SLOT_GAME_INSTANCE::All level Completion");
         this.game.hasSavedGame = false;
         this.game.audioPlayer.playLevelMusic(2, this.game.savedLevel);
         this.game.audioPlayer.playWinTune(2);
         this.game.audioPlayer.playLoseTune(2);
         this.game.playerProgress.checkHighScore();
      }
   }

   private void handleOnlineBack() {
      if(this.game.isRightActive()) {
         this.game.resetInput();
         this.game.requestSent = false;
         if(this.game.initialState == 16) {
            this.game.currentState = 16;
            return;
         }

         this.game.currentState = 2;
      }
   }

   /**
    * Acts on the confirmation chosen by screenTimer. The left soft key, the action keys and
    * isFlag21 take the upper branch's actions and the right soft key the other's; with no key
    * pressed nothing changes.
    */
   public final void handleConfirm() {
      if(!this.game.isLeftActive() && !this.game.isFlag21() && !this.game.isAnyAction()) {
         if(this.game.isRightActive()) {
            this.game.resetInput();
            switch(this.game.screenTimer) {
               // Title page with music turned off; the other branch's case 0 turns music on and
               // starts menu music.
               case 0:
                  this.game.titleScreen.loadResources();
                  this.game.audioPlayer.musicEnabled = false;
                  this.game.currentState = 1;
                  break;
               case 1:
                  // Starts from scratch: level 0, score 0, energy 200 and 2 lives, with saved slot
                  // 1 deleted.
                  this.game.savedLevel = 0;
                  this.game.playerProgress.savedScore = 0;
                  this.game.playerProgress.saved = false;
                  this.game.playerProgress.energy = 200;
                  this.game.playerProgress.totalScore = 0;
                  this.game.playerProgress.lives = 2;
                  this.game.savedGames.deleteSlot(1);
                  GameCore.log("Delete RMS_SLOT_GAME_INSTANCE level continue confirmation");
                  // currentState is set to 10 only long enough for showStateMessage to pick the
                  // level 0 opening text; it then becomes 5, the level loading screen, with a
                  // fresh slide.
                  this.game.currentState = 10;
                  this.game.subState = 0;
                  this.game.playScreen.layout.stageState = 0;
                  this.game.scrollIndex = 0;
                  this.showStateMessage();
                  this.game.setSoftKeys();
                  this.game.currentState = 5;
                  this.resetSlide();
                  break;
               case 2:
                  this.game.currentState = 2;
                  break;
               case 4:
                  this.game.currentState = 8;
                  break;
               case 5:
                  this.game.currentState = 15;
                  break;
               case 6:
                  this.game.currentState = 2;
                  break;
               case 7:
                  this.game.currentState = 2;
                  break;
               case 8:
                  this.game.currentState = 8;
                  break;
               default:
                  break;
            }

            this.game.setSoftKeys();
         }
      } else {
         this.game.resetInput();
         switch(this.game.screenTimer) {
            // The title page again, here with music on and menu music started.
            case 0:
               this.game.titleScreen.loadResources();
               this.game.audioPlayer.musicEnabled = true;
               this.game.audioPlayer.playMenuMusic(1);
               this.game.currentState = 1;
               break;
            // Continues the saved level: subState 1 makes the message the level's own text, then
            // level loading starts.
            case 1:
               this.game.currentState = 10;
               this.game.subState = 1;
               this.game.playScreen.layout.stageState = 0;
               this.game.scrollIndex = 0;
               this.showStateMessage();
               this.game.setSoftKeys();
               this.game.currentState = 5;
               this.resetSlide();
               break;
            case 2:
               // Leads to the score submission prompt (selectedIndex 0, state 20).
               this.game.selectedIndex = 0;
               this.game.currentState = 20;
               this.game.scrollIndex = 0;
               this.showStateMessage();
               this.game.setSoftKeys();
               break;
            case 4:
               // Unloads the level and returns to the main menu with the first entry selected and
               // the countdown stopped and cleared.
               this.game.playScreen.unload();
               this.game.currentState = 2;
               this.game.infoPanel.selected = 0;
               this.game.counterRunning = false;
               this.game.countdowns.clearValue(0);
               break;
            case 5:
               // Deletes both saved slots; hasSavedData is cleared so the options menu stops
               // offering the erase entry.
               this.game.savedGames.deleteSlot(1);
               this.game.savedGames.deleteSlot(0);
               GameCore.log("Delete RMS_SLOT_GAME_INSTANCE::COnfirmation erase data");
               this.game.infoPanel.hasSavedData = false;
               this.game.currentState = 15;
               this.game.infoPanel.selected = 0;
               break;
            case 6:
               this.game.handleAction(3);
               this.game.setSoftKeys();
               break;
            case 7:
               this.game.openUrl(this.game.upsellUrl);
               this.game.currentState = 2;
               break;
            case 8:
               // Restarts the current level in place: the countdown is cleared, the level is set
               // up again, and energy goes back to savedEnergy.
               this.game.counterRunning = false;
               this.game.countdowns.clearValue(0);
               this.game.currentState = 10;
               this.game.subState = 1;
               this.game.playScreen.layout.stageState = 0;
               this.game.scrollIndex = 0;
               this.showStateMessage();
               this.game.setSoftKeys();
               this.game.playScreen.allocate();
               this.game.playScreen.startLevel();
               this.game.playScreen.resetLevel();
               this.game.playerProgress.energy = this.game.playerProgress.savedEnergy;
               break;
            default:
               break;
         }
      }

      this.game.setSoftKeys();
   }

   /**
    * Right soft key returns to the main menu; left soft key or an action key continues the level
    * with its subState 1 message.
    */
   private void handleResumePrompt() {
      if(this.game.isRightActive()) {
         this.game.resetInput();
         this.game.currentState = 2;
         this.game.setSoftKeys();
         return;
      }

      if(this.game.isLeftActive() || this.game.isAnyAction()) {
         this.game.resetInput();
         this.game.currentState = 10;
         this.game.subState = 1;
         this.game.playScreen.layout.stageState = 0;
         this.game.scrollIndex = 0;
         this.showStateMessage();
         this.game.setSoftKeys();
      }
   }

   /**
    * The keys tested by isFlag1or30 and isFlag18 move the selection back and those tested by
    * isFlag6or31 and isFlag24 move it on, both wrapping round; a selection loads the chosen
    * strings.
    */
   private void handleLanguageMenu() {
      if(!this.game.isFlag1or30() && !this.game.isFlag18()) {
         if(!this.game.isFlag6or31() && !this.game.isFlag24()) {
            if(!this.game.isLeftActive() && !this.game.isAnyAction() && !this.game.isFlag21()) {
               // The right soft key closes the menu only when a right key icon is shown.
               if(this.rightKeyIcon != -1 && this.game.isRightActive()) {
                  this.game.infoPanel.selected = this.languageEntryIndex;
                  this.game.currentState = 15;
                  this.game.setSoftKeys();
                  this.game.resetInput();
               }
            } else {
               this.languageSelection = this.game.infoPanel.selected;
               this.game.resetInput();
               this.game.loadStrings(this.game.infoPanel.selected);
               // With initialState 6 the game restarts with the new strings; otherwise the options
               // menu comes back on its language entry.
               if(this.game.initialState == 6) {
                  this.game.restartGame();
               } else {
                  this.game.currentState = 15;
                  this.game.infoPanel.selected = this.languageEntryIndex;
               }
            }
         } else {
            ++this.game.infoPanel.selected;
            // Wraps round: moving on from the last entry selects entry 0.
            if(this.game.infoPanel.selected > this.game.infoPanel.entryCount - 1) {
               this.game.infoPanel.selected = 0;
            }

            this.game.infoPanel.blinkTick = 0;
            this.game.resetInput();
         }
      } else {
         --this.game.infoPanel.selected;
         if(this.game.infoPanel.selected < 0) {
            this.game.infoPanel.selected = this.game.infoPanel.entryCount - 1;
         }

         this.game.infoPanel.blinkTick = 0;
         this.game.resetInput();
      }

      this.game.setSoftKeys();
   }

   /**
    * Main menu input, moving like the language menu but passing over entries of type 2; selecting
    * acts on the entry's id, and the right soft key opens confirmation 6.
    */
   private void handleMainMenu() {
      if(!this.game.isFlag1or30() && !this.game.isFlag18()) {
         if(!this.game.isFlag6or31() && !this.game.isFlag24()) {
            if(!this.game.isAnyAction() && !this.game.isFlag21() && !this.game.isLeftActive()) {
               if(this.game.isRightActive()) {
                  this.stopSound();
                  this.game.resetInput();
                  this.game.currentState = 18;
                  this.game.screenTimer = 6;
                  this.showStateMessage();
                  this.game.scrollIndex = 0;
               }
            } else {
               this.game.resetInput();
               switch(this.game.infoPanel.getEntryId(this.game.infoPanel.selected)) {
                  case 2:
                     // Stops all audio at most once before the game loads.
                     if(!this.soundStopped) {
                        this.game.audioPlayer.stopAll();
                        this.soundStopped = true;
                     }

                     // When loadPreviousGame finds a saved game, confirmation 1 asks whether to
                     // continue; otherwise a new game starts at once.
                     this.game.loadPreviousGame();
                     if(this.game.hasSavedGame) {
                        this.game.scrollIndex = 0;
                        this.game.currentState = 18;
                        this.game.screenTimer = 1;
                        this.showStateMessage();
                        break;
                     }

                     // As in handleConfirm, state 10 is set only so the opening message is chosen,
                     // then level loading (state 5) starts with loadTick reset.
                     this.game.currentState = 10;
                     this.game.subState = 0;
                     this.game.playScreen.layout.stageState = 0;
                     this.game.scrollIndex = 0;
                     this.showStateMessage();
                     this.loadTick = 0;
                     this.game.setSoftKeys();
                     this.game.currentState = 5;
                     this.resetSlide();
                     break;
                  case 3:
                     this.stopSound();
                     this.game.scrollIndex = 0;
                     this.game.currentState = 18;
                     this.game.screenTimer = 7;
                     this.showStateMessage();
                     break;
                  case 4:
                     // Saved so handleOnlineScoresInput can come back to this entry.
                     this.scoreBoardEntryIndex = this.game.infoPanel.selected;
                     this.stopSound();
                     // With the leaderboard on, the score menu (state 16) offers local or online
                     // scores; otherwise the local list from slot 0 opens directly.
                     if(this.game.infoPanel.leaderboardEnabled) {
                        this.scoresEntryIndex = this.game.infoPanel.selected;
                        this.game.currentState = 16;
                        this.game.infoPanel.selected = 0;
                        break;
                     }

                     this.game.initialState = this.game.currentState;
                     this.setupScores(this.game.savedGames.readSlot(0));
                     this.game.currentState = 19;
                     this.game.setSoftKeys();
                     break;
                  case 5:
                     this.stopSound();
                     this.optionsEntryIndex = this.game.infoPanel.selected;
                     this.game.infoPanel.selected = 0;
                     // Saved data counts as present when either slot holds something other than
                     // "NULL"; the options menu reads hasSavedData.
                     if(this.game.savedGames.readSlot(1).equals("NULL") && this.game.savedGames.readSlot(0).equals("NULL")) {
                        this.game.infoPanel.hasSavedData = false;
                     } else {
                        this.game.infoPanel.hasSavedData = true;
                     }

                     this.game.currentState = 15;
                     break;
                  case 6:
                     this.stopSound();
                     this.game.initialState = this.game.currentState;
                     // State 3 shows text 19, and handleTextBack returns to initialState, which is
                     // set here.
                     this.game.currentState = 3;
                     this.game.scrollIndex = 0;
                     this.showStateMessage();
                     break;
                  case 7:
                     this.stopSound();
                     this.game.initialState = this.game.currentState;
                     this.game.currentState = 7;
                     this.game.scrollIndex = 0;
                     this.showStateMessage();
                     break;
                  default:
                     break;
               }
            }
         } else {
            ++this.game.infoPanel.selected;
            if(this.game.infoPanel.selected > this.game.infoPanel.entryCount - 1) {
               this.game.infoPanel.selected = 0;
            }

            // Entries of type 2 cannot be selected and are skipped.
            if(this.game.infoPanel.getEntryType(this.game.infoPanel.selected) == 2) {
               ++this.game.infoPanel.selected;
               if(this.game.infoPanel.selected > this.game.infoPanel.entryCount - 1) {
                  this.game.infoPanel.selected = 0;
               }
            }

            this.game.infoPanel.blinkTick = 0;
            this.game.resetInput();
         }
      } else {
         // Moving back wraps to the last entry and then passes over a type 2 entry the same way as
         // moving on.
         --this.game.infoPanel.selected;
         if(this.game.infoPanel.selected < 0) {
            this.game.infoPanel.selected = this.game.infoPanel.entryCount - 1;
         }

         if(this.game.infoPanel.getEntryType(this.game.infoPanel.selected) == 2) {
            --this.game.infoPanel.selected;
            if(this.game.infoPanel.selected < 0) {
               this.game.infoPanel.selected = this.game.infoPanel.entryCount - 1;
            }
         }

         this.game.infoPanel.blinkTick = 0;
         this.game.resetInput();
      }

      this.game.setSoftKeys();
   }

   /**
    * Pause menu input, moving as in the main menu; the right soft key does nothing here, so
    * leaving is through entry 13.
    */
   private void handlePauseMenu() {
      if(!this.game.isFlag1or30() && !this.game.isFlag18()) {
         if(!this.game.isFlag6or31() && !this.game.isFlag24()) {
            if(this.game.isAnyAction() || this.game.isFlag21() || this.game.isLeftActive()) {
               this.game.resetInput();
               switch(this.game.infoPanel.getEntryId(this.game.infoPanel.selected)) {
                  case 13:
                     // Returns to the running level (subState 2) and restarts its timers.
                     this.game.currentState = 10;
                     this.game.subState = 2;
                     this.game.resumeTimers();
                     break;
                  case 14:
                     this.game.initialState = this.game.currentState;
                     this.game.scrollIndex = 0;
                     this.game.currentState = 18;
                     // Confirmation 8 restarts the level; confirmation 4 (entry 18) quits to the
                     // main menu.
                     this.game.screenTimer = 8;
                     this.game.scrollIndex = 0;
                     this.showStateMessage();
                     this.game.infoPanel.selected = 0;
                     break;
                  case 15:
                     // Turning music on also turns sound effects off and plays a jingle; turning
                     // it off leaves sound effects as they are.
                     if(!this.game.audioPlayer.musicEnabled) {
                        this.game.audioPlayer.musicEnabled = true;
                        this.game.audioPlayer.sfxEnabled = false;
                        this.game.audioPlayer.playJingle(1);
                        break;
                     }

                     this.game.audioPlayer.musicEnabled = false;
                     break;
                  case 17:
                     this.game.initialState = this.game.currentState;
                     this.game.currentState = 3;
                     this.showStateMessage();
                     this.game.scrollIndex = 0;
                     break;
                  case 18:
                     GameCore.log("PAGE LEVEL DATA CONFRMATION TEXT");
                     this.game.initialState = this.game.currentState;
                     this.game.scrollIndex = 0;
                     this.game.currentState = 18;
                     this.game.screenTimer = 4;
                     this.showStateMessage();
                     break;
                  default:
                     break;
               }
            }
         } else {
            // Wraps to 0 when moving on past the last entry, then passes over one type 2 entry.
            ++this.game.infoPanel.selected;
            if(this.game.infoPanel.selected >= this.game.infoPanel.entryCount) {
               this.game.infoPanel.selected = 0;
            }

            if(this.game.infoPanel.getEntryType(this.game.infoPanel.selected) == 2) {
               ++this.game.infoPanel.selected;
               if(this.game.infoPanel.selected >= this.game.infoPanel.entryCount) {
                  this.game.infoPanel.selected = 0;
               }
            }

            this.game.infoPanel.blinkTick = 0;
            this.game.resetInput();
         }
      } else {
         --this.game.infoPanel.selected;
         if(this.game.infoPanel.selected < 0) {
            this.game.infoPanel.selected = this.game.infoPanel.entryCount - 1;
         }

         if(this.game.infoPanel.getEntryType(this.game.infoPanel.selected) == 2) {
            --this.game.infoPanel.selected;
            if(this.game.infoPanel.selected < 0) {
               this.game.infoPanel.selected = this.game.infoPanel.entryCount - 1;
            }
         }

         this.game.infoPanel.blinkTick = 0;
         this.game.resetInput();
      }

      this.game.setSoftKeys();
   }

   /**
    * Options menu input, moving as in the main menu; the right soft key returns to the main menu
    * on the options entry.
    */
   private void handleOptionsMenu() {
      if(!this.game.isFlag1or30() && !this.game.isFlag18()) {
         if(!this.game.isFlag6or31() && !this.game.isFlag24()) {
            if(!this.game.isAnyAction() && !this.game.isFlag21() && !this.game.isLeftActive()) {
               if(this.game.isRightActive()) {
                  this.game.infoPanel.selected = this.optionsEntryIndex;
                  this.game.currentState = 2;
                  this.game.resetInput();
               }
            } else {
               this.game.resetInput();
               switch(this.game.infoPanel.getEntryId(this.game.infoPanel.selected)) {
                  case 9:
                     // Same music toggle as pause entry 15.
                     if(!this.game.audioPlayer.musicEnabled) {
                        this.game.audioPlayer.musicEnabled = true;
                        this.game.audioPlayer.sfxEnabled = false;
                        this.game.audioPlayer.playJingle(1);
                        break;
                     }

                     this.game.audioPlayer.musicEnabled = false;
                     break;
                  case 11:
                     this.game.initialState = this.game.currentState;
                     this.game.scrollIndex = 0;
                     this.game.currentState = 18;
                     // Confirmation 5 erases all saved data.
                     this.game.screenTimer = 5;
                     this.showStateMessage();
                     break;
                  case 12:
                     // Saved so handleLanguageMenu can reselect this entry when it returns to
                     // options.
                     this.languageEntryIndex = this.game.infoPanel.selected;
                     this.game.initialState = this.game.currentState;
                     this.game.currentState = 21;
                     this.game.infoPanel.selected = 0;
                     break;
                  default:
                     break;
               }
            }
         } else {
            ++this.game.infoPanel.selected;
            if(this.game.infoPanel.selected >= this.game.infoPanel.entryCount) {
               this.game.infoPanel.selected = 0;
            }

            if(this.game.infoPanel.getEntryType(this.game.infoPanel.selected) == 2) {
               ++this.game.infoPanel.selected;
               if(this.game.infoPanel.selected >= this.game.infoPanel.entryCount) {
                  this.game.infoPanel.selected = 0;
               }
            }

            this.game.infoPanel.blinkTick = 0;
            this.game.resetInput();
         }
      } else {
         --this.game.infoPanel.selected;
         if(this.game.infoPanel.selected < 0) {
            this.game.infoPanel.selected = this.game.infoPanel.entryCount - 1;
         }

         if(this.game.infoPanel.getEntryType(this.game.infoPanel.selected) == 2) {
            --this.game.infoPanel.selected;
            if(this.game.infoPanel.selected < 0) {
               this.game.infoPanel.selected = this.game.infoPanel.entryCount - 1;
            }
         }

         this.game.infoPanel.blinkTick = 0;
         this.game.resetInput();
      }

      this.game.setSoftKeys();
   }

   /**
    * Stops audio at most once until paintMainMenu clears soundStopped and restarts the menu music.
    */
   public final void stopSound() {
      if(!this.soundStopped) {
         this.soundStopped = true;
         this.game.audioPlayer.stopAll();
      }
   }

   /**
    * Score menu input, moving as in the main menu; the right soft key returns to the main menu on
    * the scores entry.
    */
   private void handleScoreMenu() {
      if(!this.game.isFlag1or30() && !this.game.isFlag18()) {
         if(!this.game.isFlag6or31() && !this.game.isFlag24()) {
            if(!this.game.isAnyAction() && !this.game.isFlag21() && !this.game.isLeftActive()) {
               if(this.game.isRightActive()) {
                  this.game.infoPanel.selected = this.scoresEntryIndex;
                  this.game.currentState = 2;
                  this.game.resetInput();
               }
            } else {
               this.game.resetInput();
               // Recorded as 16 before either choice, so closing the local list or the online
               // result returns here.
               this.game.initialState = this.game.currentState;
               switch(this.game.infoPanel.getEntryId(this.game.infoPanel.selected)) {
                  case 62:
                     this.setupScores(this.game.savedGames.readSlot(0));
                     this.game.currentState = 19;
                     this.game.setSoftKeys();
                     break;
                  case 63:
                     this.game.scrollIndex = 0;
                     // selectedIndex 1 makes the transfer request the score board rather than
                     // submit a score.
                     this.game.selectedIndex = 1;
                     this.game.currentState = 20;
                     this.showStateMessage();
                     this.game.setSoftKeys();
                     break;
                  default:
                     break;
               }
            }
         } else {
            ++this.game.infoPanel.selected;
            if(this.game.infoPanel.selected >= this.game.infoPanel.entryCount) {
               this.game.infoPanel.selected = 0;
            }

            if(this.game.infoPanel.getEntryType(this.game.infoPanel.selected) == 2) {
               ++this.game.infoPanel.selected;
               if(this.game.infoPanel.selected >= this.game.infoPanel.entryCount) {
                  this.game.infoPanel.selected = 0;
               }
            }

            this.game.infoPanel.blinkTick = 0;
            this.game.resetInput();
         }
      } else {
         --this.game.infoPanel.selected;
         if(this.game.infoPanel.selected < 0) {
            this.game.infoPanel.selected = this.game.infoPanel.entryCount - 1;
         }

         if(this.game.infoPanel.getEntryType(this.game.infoPanel.selected) == 2) {
            --this.game.infoPanel.selected;
            if(this.game.infoPanel.selected < 0) {
               this.game.infoPanel.selected = this.game.infoPanel.entryCount - 1;
            }
         }

         this.game.infoPanel.blinkTick = 0;
         this.game.resetInput();
      }

      this.game.setSoftKeys();
   }

   /**
    * Back from a text page to the state recorded in initialState before it opened.
    */
   private void handleTextBack() {
      if(this.game.isRightActive()) {
         this.game.currentState = this.game.initialState;
         this.game.setSoftKeys();
         this.game.resetInput();
      }
   }

   /**
    * Back from an info page, always to the main menu.
    */
   private void handleInfoBack() {
      if(this.game.isRightActive()) {
         this.game.currentState = 2;
         this.game.setSoftKeys();
         this.game.resetInput();
      }
   }

   /**
    * Full screen start note, drawn with an empty string where the other pages pass a label.
    */
   public final void paintStartNote(Graphics graphics) {
      this.game.fillScreen(graphics, 0);
      int margin = GameCore.percentOf(this.game.screenWidth, 30);
      this.game.drawScrollBar(graphics, 0, 0, this.game.screenWidth, this.game.screenHeight, margin, false, "", false);
      this.handleStartNote();
   }

   /**
    * After the start note, the language menu opens on the current locale when several languages
    * exist; otherwise the game restarts.
    */
   private void handleStartNote() {
      if(this.game.isLeftActive() || this.game.isAnyAction() || this.game.isFlag21()) {
         this.game.resetInput();
         if(this.game.infoPanel.multiLanguage) {
            this.game.infoPanel.selected = this.game.localeIndex;
            this.game.currentState = 21;
         } else {
            this.game.restartGame();
         }

         this.game.setSoftKeys();
      }
   }
}
