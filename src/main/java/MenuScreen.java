/*
 * Builds and draws a vertical menu list. buildEntries fills entries with a string id and a display
 * type for each visible row, skipping some ids depending on flags. paint draws the background and
 * a panel, then each entry centred, the selected one in titleFont and the rest in textFont.
 * loadFonts and loadBackground must run before paint, since both fonts and the image are used
 * there. blinkTick advances once per paint and makes type 3 entries blink.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen implements TextTables, LevelTable {
  public boolean hasMoreGameName=false;
  /**
   * Row layout is [string id, type]: type 0 appends string 21, type 1 appends string 22, type 2 is
   * underlined in red, type 3 blinks, and type 4 is plain.
   */
  public int[][] entries;
  public int entryCount;
  public BitmapFont titleFont;
  public Sprite[] titleImages;
  public BitmapFont textFont;
  public Sprite[] textImages;
  public int selected=0;
  public boolean leaderboardEnabled=false;
  public boolean multiLanguage;
  public boolean hasSavedData=false;
  public boolean upsellEnabled;
  /**
   * Cycles 0 to 10 in drawEntries; with blinkPeriod 10, tick%10<5 shows a type 3 entry on 6 of
   * every 11 frames (ticks 0-4 and 10).
   */
  public int blinkTick=0;
  public int blinkPeriod=10;
  public Image background;
  public GameCore game;

  public MenuScreen(GameCore game) {
    this.game=game;
  }

  public final void loadFonts() {
    titleImages=ResourceLoader.loadGlyphs(14343);
    titleFont=BitmapFont.create(titleImages);
    textImages=ResourceLoader.loadGlyphs(14342);
    textFont=BitmapFont.create(textImages);
  }

  public final void loadBackground() {
    background=ResourceLoader.loadImage(76*256);
  }

  public final void drawBackground(Graphics g) {
    // Anchor 33 is HCENTER|BOTTOM, so the image is centred horizontally with its bottom on the
    // screen's bottom edge.
    BaseScreen.drawImage(g, background, game.screenWidth>>1, game.screenHeight, 33);
  }

  /**
   * Takes the space below the logo, subtracts a 10px gap, 1.5 header frame heights and two border
   * frame heights, then centres the list in what is left, with rows extraLine+6 pixels apart.
   */
  private void drawEntries(Graphics g) {
    this.drawBackground(g);
    
    int extraLine=this.titleFont.getHeight();
    FrameSprite menulogo=game.titleScreen.animation.getFrameSprite(0);
    int ny=menulogo.offsetY;
    int nh=menulogo.height;
    int height=game.screenHeight-ny-nh;
    int fh0=game.gameView.headerFrames[1].frameHeight+(game.gameView.headerFrames[1].frameHeight>>1);
    height-=10;
    height-=fh0;
    int fh1=game.gameView.borderLayer.getFrameSprite(9).height;
    height-=fh1;
    int fh2=game.gameView.borderLayer.getFrameSprite(14).height;
    height-=fh2;
    // Example: logo at y 20, 60 high, screen 320 gives height 240; a 20px header removes 30, the
    // gap 10, and 10px borders 20 more, leaving 180. With 4 rows of 16px font: (180-88+8)>>1=50,
    // so y=20+60+10+10+50-1=149.
    int y=ny+nh+10+fh1+((height-entryCount*(extraLine+6)+(extraLine>>1))>>1)-1;
    this.blinkTick++;
    
    if(this.blinkTick>10)
      this.blinkTick=0;

    game.gameView.drawSelectionPanel(g);

    for(int i=0;i<this.entryCount;i++) {
      // extraLine is the title font height, so the last term is zero and rows sit at y plus
      // i*(extraLine+6).
      int offset=y+i*(extraLine+6)+(extraLine-this.titleFont.getHeight()<<1);

      // Only the selected row switches to titleFont, except type 2, which uses textFont either
      // way.
      if(i==this.selected) {
        switch(this.getEntryType(i)) {
          case 0: {
            String itemName=game.fontSet.getString(this.getEntryId(i));
            String normalText=itemName+" "+game.fontSet.getString(21);
            this.titleFont.drawString(g, normalText, game.screenWidth>>1, offset, 17);
            break;
          }

          case 1: {
            String itemName=game.fontSet.getString(this.getEntryId(i));
            String newText=itemName+" "+game.fontSet.getString(22);
            this.titleFont.drawString(g, newText, game.screenWidth>>1, offset, 17);
            break;
          }

          case 2: {
            int stringHeight=this.textFont.stringHeight(game.fontSet.getString(this.getEntryId(i)));
            int stringWidth=this.textFont.stringWidth(game.fontSet.getString(this.getEntryId(i)));
            this.textFont.drawString(g, game.fontSet.getString(this.getEntryId(i)), game.screenWidth>>1, offset, 17);
            g.setColor(0xFF0000);
            int underlineY=offset+(stringHeight>>1);
            g.drawLine((game.screenWidth>>1)-(stringWidth>>1), underlineY, (game.screenWidth>>1)+(stringWidth>>1), underlineY);
            g.drawLine((game.screenWidth>>1)-(stringWidth>>1), underlineY+1, (game.screenWidth>>1)+(stringWidth>>1), underlineY+1);
            break;
          }

          case 3: {
            if(this.blinkTick%this.blinkPeriod<5) {
              if(this.hasMoreGameName)
                this.titleFont.drawString(g, game.moreGameName, game.screenWidth>>1, offset, 17);
              else
                this.titleFont.drawString(g, game.fontSet.getString(this.getEntryId(i)), game.screenWidth>>1, offset, 17);
            }

            break;
          }

          default:
            this.titleFont.drawString(g, game.fontSet.getString(this.getEntryId(i)), game.screenWidth>>1, offset, 17);
        }
      }
      else {
        switch(this.getEntryType(i)) {
          case 0: {
            String itemName=game.fontSet.getString(this.getEntryId(i));
            String normalText=itemName+" "+game.fontSet.getString(21);
            this.textFont.drawString(g, normalText, game.screenWidth>>1, offset, 17);
            break;
          }

          case 1: {
            String itemName=game.fontSet.getString(this.getEntryId(i));
            String newText=itemName+" "+game.fontSet.getString(22);
            this.textFont.drawString(g, newText, game.screenWidth>>1, offset, 17);
            break;
          }

          case 2: {
            int stringHeight=this.textFont.stringHeight(game.fontSet.getString(this.getEntryId(i)));
            int stringWidth=this.textFont.stringWidth(game.fontSet.getString(this.getEntryId(i)));
            this.textFont.drawString(g, game.fontSet.getString(this.getEntryId(i)), game.screenWidth>>1, offset, 17);
            g.setColor(0xFF0000);
            int underlineY=offset+(stringHeight>>1);
            g.drawLine((game.screenWidth>>1)-(stringWidth>>1), underlineY, (game.screenWidth>>1)+(stringWidth>>1), underlineY);
            g.drawLine((game.screenWidth>>1)-(stringWidth>>1), underlineY+1, (game.screenWidth>>1)+(stringWidth>>1), underlineY+1);
            break;
          }

          case 3: {
            if(this.blinkTick%this.blinkPeriod<5) {
              if(this.hasMoreGameName)
                this.textFont.drawString(g, game.moreGameName, game.screenWidth>>1, offset, 17);
              else
                this.textFont.drawString(g, game.fontSet.getString(this.getEntryId(i)), game.screenWidth>>1, offset, 17);
            }

            break;
          }

          default:
            this.textFont.drawString(g, game.fontSet.getString(this.getEntryId(i)), game.screenWidth>>1, offset, 17);
        }
      }
    }
  }

  public final void paint(Graphics g) {
    this.drawEntries(g);
  }

  /**
   * entryCount starts as the inclusive id range length-row+1. Skipping an id does row++ and i-- to
   * fill the same slot with the next id, and entryCount-- so the loop still ends at id length.
   * Example: row 9, length 12, multiLanguage false gives ids 9 and 11 and a count of 2; the array
   * keeps its 4 rows.
   */
  public final void buildEntries(int row, int length) {
    this.entryCount=length-row+1;
    this.entries=new int[this.entryCount][2];

    for(int i=0;i<this.entryCount;i++) {
      switch(i+row) {
        case 3:
          if(this.upsellEnabled) {
            this.entries[i][0]=i+row;
            this.entries[i][1]=3;
          } else {
            row++;
            i--;
            this.entryCount--;
          }
          break;

        case 5:
          this.entries[i][0]=i+row;
          this.entries[i][1]=4;
          break;

        case 9:
        case 15:
          this.entries[i][0]=i+row;

          // Shows music state: type 0 (with string 21) when on, type 1 (with string 22) when off.
          if(game.audioPlayer.musicEnabled)
            this.entries[i][1]=0;
          else
            this.entries[i][1]=1;
          break;

        case 10:
        case 16:
          row++;
          i--;
          this.entryCount--;
          break;

        case 11:
          // Underlined when there is no saved data, plain otherwise.
          if(!this.hasSavedData) {
            this.entries[i][0]=i+row;
            this.entries[i][1]=2;
          } else {
            this.entries[i][0]=i+row;
            this.entries[i][1]=4;
          }
          break;

        case 12:
          if(!this.multiLanguage) {
            row++;
            i--;
            this.entryCount--;
          } else {
            this.entries[i][0]=i+row;
            this.entries[i][1]=4;
          }
          break;

        case 63:
          if(!this.leaderboardEnabled) {
            row++;
            i--;
            this.entryCount--;
          } else {
            this.entries[i][0]=i+row;
            this.entries[i][1]=4;
          }
          break;

        default:
          this.entries[i][0]=i+row;
          this.entries[i][1]=4;
      }
    }
  }

  public final int getEntryId(int index) {
    return this.entries[index][0];
  }

  public final int getEntryType(int index) {
    return this.entries[index][1];
  }
}
