/*
 * Runs the game canvas as its central controller. System event 0 builds every screen object and
 * reads the application properties, and later events pause, resume or close the countdowns and
 * audio. Each frame, update() turns at most one pointer event and the pressed keys into the shared
 * inputFlags array and the hitLeft, hitRight and tapped flags. render() then draws whichever
 * screen currentState selects. Before drawing, render() re-checks the canvas size, parking the
 * game on state 9 and later restoring savedState, and applies any pending pause. Helpers cover the
 * keypad grid, the scrollable dialog box, saved-game parsing, the countdown timers and the string
 * and background resources.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Fields are public and are read or written directly by the screen objects, each of which is
 * constructed with this instance, so renaming or re-ranging a field affects them too.
 */
public final class GameCore extends BaseScreen implements TextTables, LevelTable {
	/**
	 * Set by readMotoKeys; when true, isLeftActive and isRightActive read inputFlags 27 and 29 the
	 * other way round, except that isRightActive keeps 29 during active play.
	 */
	public boolean motoKeysEnabled = false;
	public RecordStoreAccess savedGames;
	public NetworkLoader network;
	/**
	 * Set by loadPreviousGame: true only when slot 1 holds a record whose level is below 12.
	 */
	public boolean hasSavedGame = false;
	public MenuScreen infoPanel;
	public FontLoader textRenderer;
	public IntroScreen titleScreen;
	public GameScreen gameView;
	public LogoView splashScreen;
	public BattleLevel playScreen;
	public HighScoreTable playerProgress;
	/**
	 * Stays null until a caller assigns it; parseMidn then replaces it with the text after its
	 * first colon.
	 */
	public String midn = null;
	public String defaultName = "casey";
	public boolean requestSent = false;
	public boolean hasMidn = false;
	public int selectedIndex = 0;
	public int replyTextId;
	public String appVersion = null;
	public String leaderboardUrl = null;
	public String midnUrl = null;
	public String gameId = null;
	/**
	 * Set only by readTimeLeft when countdown 0 reaches zero; nothing in this class clears it
	 * again.
	 */
	public boolean timeUp;
	public int lastKey = 0;
	public StringTable fontSet;
	/**
	 * Holds 42 latched input flags indexed by the key code given to isKeyPressed. checkKeyStates
	 * sets them, and so does the on-screen keypad for index 3 and indexes 16 to 25. They stay true
	 * until resetInput or one of the clearFlag methods clears them.
	 */
	public boolean[] inputFlags;
	/**
	 * Read only together with state 10. Value 2 is the sub-state where the cannon is aimed, where
	 * every pressed key is latched and where an interrupt forces the pause state 8.
	 */
	public int subState;
	public int screenTimer = 0;
	public TextBlock dialog;
	public SoundManager audioPlayer;
	/**
	 * Mirrors countdown 0 each time readTimeLeft runs.
	 */
	public int timeLeft = 0;
	/**
	 * Zero means not started: splashTimeout stamps it on its first call, so clearing it restarts
	 * the 2500 ms splash wait.
	 */
	public long startTime = 0L;
	public int musicTick = 0;
	public Image backgroundImage;
	/**
	 * Selects the painter in render, the handler in tickScreen and the icons in setSoftKeys; it
	 * starts at 6, the startup loading painter. Field initializers run in order, so initialState
	 * and savedState also start at 6.
	 */
	public int currentState = 6;
	public int initialState = currentState;
	/**
	 * Holds the state that syncScreenSize restores when the canvas returns to a usable size.
	 */
	public int savedState = currentState;
	public int screenWidth = 0;
	public int screenHeight = 0;
	/**
	 * Line offset that the up and down keys move inside drawScrollBar, kept between 0 and that
	 * call's line overflow; it is independent of the pixel offset scrollX.
	 */
	public int scrollIndex = 0;
	public int localeIndex = 0;
	/**
	 * Both are recomputed by every drawScrollBar call from its box position.
	 */
	public int textY = 0;
	public int textX = 0;
	public int panelWidth = 0;
	public int panelHeight = 0;
	public boolean askEnterName = false;
	public boolean showZapakLogo;
	public boolean hasStartNote;
	public String moreGameName;
	public String startNoteText;
	public String upsellUrl;
	public boolean cheatEnabled = false;
	/**
	 * Holds the stored level plus one after loadPreviousGame, or 0 when there is no save;
	 * loadLevelBackground and startLevelMusic read it.
	 */
	public int savedLevel = 0;
	/**
	 * Counter 0 feeds readTimeLeft and counter 1 feeds readShieldTime; every interrupt and every
	 * rotate-screen entry pauses it.
	 */
	public TimedCounters countdowns;
	/**
	 * True while syncScreenSize has parked the game on state 9, and cleared on the first size-sync
	 * after the canvas fits again.
	 */
	public boolean sizeChanged = false;
	/**
	 * Holds one entry per keypad button, with [i][0] as x and [i][1] as y, filled by layoutButtons
	 * and hit-tested by checkButtonHits.
	 */
	public int buttonPositions[][];
	public int buttonHeight;
	public int buttonWidth;
	/**
	 * buttonX and buttonTop keep the last position computed in layoutButtons, which is in the
	 * third row; drawMenuButtons relies on that for button 10.
	 */
	public int buttonX;
	public int buttonTop;
	public int fullWidth;
	public int halfHeight;
	public int marginX;
	public int gap;
	/**
	 * Eleven buttons are needed because the grid is 4 + 4 + 3 buttons.
	 */
	public int buttonCount = 11;
	/**
	 * Per-press pointer flags. resetInput clears them through clearFlags, and isLeftActive,
	 * isRightActive and the action checks read them before any key flag.
	 */
	public boolean hitLeft = false;
	public boolean hitRight = false;
	public boolean tapped = false;
	public boolean unusedFlag = false;
	public boolean pendingRepaint = false;
	/**
	 * Vertical movement since the previous event, positive when the pointer moves up; it is
	 * subtracted from scrollX so the text follows the finger.
	 */
	public int dragDelta = 0;
	public int swipeDx = 0;
	public int pointerX = 0;
	public int pointerY = 0;
	public int lastX = 0;
	public int lastY = 0;
	/**
	 * Pixel scroll of the dialog text. Every writer clamps it to the range from -maxScroll to 0,
	 * so it never moves the text below its start.
	 */
	public int scrollX = 0;
	/**
	 * Recomputed by each drawScrollBar call as the overflowing line count times the line height.
	 */
	public int maxScroll = 0;
	/**
	 * barTop, barWidth and barHeight are written while drawScrollBar paints the arrows and read by
	 * handlePointer, so arrow taps are tested against the last frame drawn.
	 */
	public int barTop;
	public int barWidth;
	public int barHeight;
	/**
	 * Pointer position relative to the cannon, with y flipped so that points above the cannon give
	 * a positive touchDy.
	 */
	public int touchDx = 0;
	public int touchDy = 0;
	public boolean counterRunning = false;
	/**
	 * Set by system event 1 and cleared only by event 5; checkPendingPause reads it on every
	 * render.
	 */
	public boolean interrupted = false;
	/**
	 * Zero means canRepeat has never fired.
	 */
	public long lastRepeatTime = 0L;

    public GameCore(MIDlet host) {
        super(host);
    }

    /**
     * Dispatches platform events: 0 initialises, 1 interrupts, 2 and 5 resume timing and audio, 3
     * exits and 4 only logs.
     */
    public final void handleSystemEvent(int eventCode) {
        if (eventCode == 0) {
            // The screen size must be read first because loadScaling, layoutButtons and several
            // constructors below derive their sizes from it.
            screenWidth = screenWidth();
            screenHeight = screenHeight();
            countdowns = new TimedCounters(70, 3);
            EventQueue.setEnabled(true);

            dialog = new TextBlock(this);
            loadScaling();
            inputFlags = new boolean[42];
            savedGames = new RecordStoreAccess(this);
            audioPlayer = new SoundManager(this);
            infoPanel = new MenuScreen(this);
            // FontLoader is given infoPanel, so infoPanel must already exist. Its resources must
            // also be loaded before layoutButtons runs, because layoutButtons reads font heights.
            textRenderer = new FontLoader(infoPanel);
            textRenderer.loadResources();
            playerProgress = new HighScoreTable(this);
            // A missing version property falls back to a fixed default string, so appVersion is
            // never null after setup.
            appVersion = super.midlet.getAppProperty("MIDlet-Version");
            if (appVersion == null) {
                appVersion = "0.0.1";
            }
            // The leaderboard URLs and game id are read only when this property equals true,
            // ignoring case; otherwise they stay null and leaderboardEnabled stays false.
            String s12 = super.midlet.getAppProperty("Leaderboard-Enabled");
            if (s12 != null) {
                s12 = s12.toLowerCase();
                if (s12.equals("true")) {
                    infoPanel.leaderboardEnabled = true;
                    leaderboardUrl = super.midlet.getAppProperty("Leaderboard-URL");
                    midnUrl = super.midlet.getAppProperty("MIDN-url");
                    gameId = super.midlet.getAppProperty("gameid");
                }
            }
            // Upsell needs three things: the property is true (any case), Wap-Type is exactly "2",
            // and the URL is non-blank after trimming. Only then are upsellEnabled and
            // moreGameName set.
            String s14 = super.midlet.getAppProperty("Upsell-Enabled");
            if (s14 != null) {
                s14 = s14.toLowerCase();
                if (s14.equals("true")) {
                    String s17 = super.midlet.getAppProperty("Wap-Type");
                    if (s17 != null && s17.equals("2")) {
                        upsellUrl = super.midlet.getAppProperty("Upsell-URL");
                        if (upsellUrl != null && !upsellUrl.trim().equals("")) {
                            infoPanel.upsellEnabled = true;
                            moreGameName = super.midlet.getAppProperty("More-Game-Name");
                        }
                    }
                }
            } else {
                s14 = super.midlet.getAppProperty("Upsell-Enabled");
                if (s14 != null) {
                    s14 = s14.toLowerCase();
                    if (s14.equals("true")) {
                        String s18 = super.midlet.getAppProperty("Wap-Type");
                        if (s18 != null && s18.equals("2")) {
                            upsellUrl = super.midlet.getAppProperty("Upsell-URL");
                            if (upsellUrl != null && !upsellUrl.trim().equals("")) {
                                infoPanel.upsellEnabled = true;
                                moreGameName = super.midlet.getAppProperty("More-Games-Name");
                            }
                        }
                    }
                }
            }
            // A non-blank name is stored upper-cased and marks hasMoreGameName; a null or blank
            // name clears that flag.
            if (moreGameName != null && !moreGameName.trim().equals("")) {
                infoPanel.hasMoreGameName = true;
                moreGameName = moreGameName.toUpperCase();
            } else {
                infoPanel.hasMoreGameName = false;
            }
            network = new NetworkLoader(this);
            gameView = new GameScreen(this);
            gameView.loadSoftKeyIcons();
            log("Loading Loading Gobs");
            gameView.loadLoadingScreen();
            titleScreen = new IntroScreen(this);
            splashScreen = new LogoView(this);
            // A missing property or the value false in any case makes the game ask for a name, and
            // any other value leaves askEnterName false.
            s12 = super.midlet.getAppProperty("Bypass-Enter-Name");
            if (s12 != null) {
                s12 = s12.toLowerCase();
                if (s12.equals("false")) {
                    askEnterName = true;
                }
            } else {
                askEnterName = true;
            }
            readMotoKeys();
            String s15 = super.midlet.getAppProperty("Locale");
            if (s15 == null)
                s15 = super.midlet.getAppProperty("Locale");
            // The value multi turns on multiLanguage and starts with index 0. Any other value is
            // compared in lower case with the languages table, and an unmatched value keeps the
            // default index 0.
            if (s15 != null && s15.toLowerCase().equals("multi")) {
                infoPanel.multiLanguage = true;
                localeIndex = 0;
            } else if (s15 != null) {
                for (int k = 0; k < languages.length; k++)
                    if (s15.toLowerCase().equals(languages[k])) {
                        localeIndex = k;
                        break;
                    }

            } else {
                localeIndex = 0;
            }
            // fontSet is only assigned here, so this call must come before anything reads strings.
            loadStrings(localeIndex);
            fontSet.getString(96);
            s12 = super.midlet.getAppProperty("Zapak-Logo-Enabled");
            if (s12 != null && s12.toLowerCase().equals("true"))
                showZapakLogo = true;
            // Unlike the other flags, this check is case-sensitive: only the exact text true
            // enables the note, and the note text must also be present.
            s12 = super.midlet.getAppProperty("Start-Note");
            if (s12 != null && s12.equals("true")) {
                startNoteText = super.midlet.getAppProperty("Start-Note-Text");
                if (startNoteText != null)
                    hasStartNote = true;
            }
            // This check is case-sensitive as well.
            s12 = super.midlet.getAppProperty("Cheat-Enabled");
            if (s12 != null && s12.equals("true"))
                cheatEnabled = true;
            // playScreen comes last but one, and layoutButtons runs after the font resources are
            // loaded.
            playScreen = new BattleLevel(this);
            layoutButtons();
        } else if (eventCode == 1) {
            // The interrupt path silences whatever the current state plays and freezes the
            // countdowns before setting interrupted.
            if (currentState == 2)
                gameView.stopSound();
            if (currentState == 10)
                audioPlayer.stopAll();
            countdowns.pause();
            log("System event Interrupt");
            interrupted = true;
            // During active play the game drops straight into pause state 8 with input cleared, so
            // no latched key survives into the pause menu.
            if (currentState == 10 && subState == 2) {
                audioPlayer.stopAll();
                currentState = 8;
                resetInput();
            }
        } else if (eventCode == 2) {
            log("System event RESUME");
            // Clearing startTime makes splashTimeout re-stamp on its next call, so time spent
            // interrupted is not counted against the splash.
            startTime = 0L;
            // Each timer's slot 0 is zeroed; the null check allows this event before the level
            // layout has timers.
            if (playScreen.layout.timers != null) {
                for (int i = 0; i < playScreen.layout.timers.length; i++)
                    playScreen.layout.timers[i][0] = 0L;

            }
        } else if (eventCode == 5) {
            interrupted = false;
            // Resetting musicTick makes startLevelMusic start the level music again on its second
            // call after this.
            if (subState == 2)
                musicTick = 0;
            log("System event Resume audio");
            // Only the title state (1) restarts menu music here.
            if (audioPlayer != null && audioPlayer.musicEnabled && currentState == 1) {
                audioPlayer.playMenuMusic(1);
            }
            if (currentState == 2) {
                gameView.stopSound();
            }
        } else if (eventCode == 3) {
            log("System event Exit");
            countdowns.close();
        } else if (eventCode == 4) {
            log("System event Canvas size changed");
        }
        // The superclass receives every event code, including unrecognised ones, after the local
        // handling.
        super.handleSystemEvent(eventCode);
    }

    // Any canvas that is neither 240 wide nor 320 high parks the game on the rotate screen.
    private void syncScreenSize() {
        int i = super.canvasWidth;
        int j = super.canvasHeight;
        // A 320x240 canvas matches neither number, so the game parks on state 9. A 240x300 canvas
        // matches the width, so it continues as 240x320.
        if (320 != j && 240 != i) {
            screenWidth = i;
            screenHeight = j;
            // The guard keeps savedState from being overwritten by 9 on later frames while the
            // canvas stays unusable.
            if (currentState != 9) {
                if (currentState == 2)
                    gameView.stopSound();
                countdowns.pause();
                sizeChanged = true;
                savedState = currentState;
                currentState = 9;
                musicTick = 0;
                scrollIndex = 0;
                gameView.showStateMessage();
                if (audioPlayer != null && audioPlayer.musicEnabled)
                    audioPlayer.stopAll();
            }
        } else {
            // Whenever the game is not parked, the logical size is forced to 240x320 whatever the
            // canvas reports.
            screenWidth = 240;
            screenHeight = 320;
            if (sizeChanged) {
                sizeChanged = false;
                currentState = savedState;
                // A restored active-play state resumes in pause state 8 instead of straight into
                // play.
                if (currentState == 10 && subState == 2)
                    currentState = 8;
                else if (currentState == 5 || currentState == 6) {
                    // States 5 and 6 re-place the loading slider at 90 percent of the height, 288
                    // on a 320 high screen. The marker is set to the vertical centre of the first
                    // rectangle of border frame 8 below that point.
                    gameView.slideY = screenHeight * 90 / 100;
                    gameView.cursor.setY(gameView.slideY);
                    Rect arect[] = Rect.ensureCapacity(null, 5);
                    gameView.backdrop.fillFrameRects(8, 0, arect, 0);
                    gameView.markerY = gameView.slideY + arect[0].y + (arect[0].height >> 1);
                }
                if (audioPlayer != null && audioPlayer.musicEnabled && currentState == 1)
                    audioPlayer.playMenuMusic(1);

                // The restored state may need different soft keys, so the icons are recomputed
                // before the message refresh.
                setSoftKeys();
                scrollIndex = 0;
                gameView.showStateMessage();
            }
        }
    }

    private void readMotoKeys() {
        // Any case of true enables the swapped left and right keys; a missing or different value
        // leaves them as they are.
        String s = super.midlet.getAppProperty("Moto-Keys");
        if (s != null && s.equalsIgnoreCase("true"))
            motoKeysEnabled = true;
    }

    /**
     * On 240x320 this gives a 208 x 249 panel, since the integer division truncates 24960/100 to
     * 249.
     */
    private void loadScaling() {
        panelWidth = screenWidth * 87 / 100;
        panelHeight = screenHeight * 78 / 100;
    }

    /**
     * Per-frame order: the pointer event is turned into flags first, then the frame begins,
     * pressed keys are latched, and finally the state's tick handler reads all of them.
     */
    public final void update() {
        setTickRate(70);
        // lastKey receives the superclass frameMillis value each frame.
        lastKey = super.frameMillis;
        handlePointer();
        super.beginFrame();
        checkKeyStates();
        tickScreen();
    }

    private void clearFlags() {
        hitLeft = false;
        hitRight = false;
        tapped = false;
    }

    private void handlePointer() {
        // One queued pointer event is handled per frame, and every path through this method ends
        // by clearing the queue.
        EventQueue.pollEvent();
        switch (EventQueue.getSlotKind()) {
            case 1:
                // Slot kind 1 is a press. Soft keys, menu rows and cannon aiming are resolved
                // first in handlePressStart, then the list arrows or the keypad for the current
                // state.
                pointerX = EventQueue.getSlotX();
                pointerY = EventQueue.getSlotY();
                handlePressStart();
                dragDelta = 0;
                swipeDx = 0;
                switch (currentState) {
                    case 3:
                    case 7:
                    case 11:
                    case 12:
                    case 17:
                    case 19:
                        // Arrow buttons under the scrolling list
                        if (MathUtil.inRect((screenWidth >> 1) - barWidth, barTop, barWidth, barHeight, pointerX, pointerY))
                            scrollX -= textRenderer.font.getHeight();
                        else if (MathUtil.inRect(screenWidth >> 1, barTop, barWidth, barHeight, pointerX, pointerY))
                            scrollX += textRenderer.font.getHeight();
                        // Clamping keeps scrollX between -maxScroll and 0. For example, one arrow
                        // step of 16 px from -90 with maxScroll 96 would give -106, which is
                        // clamped to -96.
                        if (scrollX > 0)
                            scrollX = 0;
                        if (scrollX < -maxScroll)
                            scrollX = -maxScroll;
                        // Setting lastY to pointerY here makes the drag step after this switch
                        // subtract zero for the press itself.
                        lastY = pointerY;
                        lastX = pointerX;
                        break;

                    case 10:
                        switch (subState) {
                            case 0:
                            case 1:
                            case 3:
                            case 4:
                                if (MathUtil.inRect((screenWidth >> 1) - barWidth, barTop, barWidth, barHeight, pointerX, pointerY))
                                    scrollX -= textRenderer.font.getHeight();
                                else if (MathUtil.inRect(screenWidth >> 1, barTop, barWidth, barHeight, pointerX, pointerY))
                                    scrollX += textRenderer.font.getHeight();
                                if (scrollX > 0)
                                    scrollX = 0;
                                if (scrollX < -maxScroll)
                                    scrollX = -maxScroll;
                                lastY = pointerY;
                                lastX = pointerX;
                                break;

                            default:
                                break;
                        }
                        break;

                    case 13:
                        // The keypad is only hit-tested in state 13.
                        checkButtonHits();
                        break;

                    default:
                        break;
                }
                break;

            // Slot kind 2 skips press handling and goes straight to the drag update below.
            case 2:
                break;

            case 3:
                // Slot kind 3 only re-anchors lastX and lastY, so the next drag starts from here;
                // nothing scrolls.
                pointerX = EventQueue.getSlotX();
                pointerY = EventQueue.getSlotY();
                lastX = pointerX;
                lastY = pointerY;
                dragDelta = 0;
                swipeDx = 0;
                EventQueue.clearQueue();
                return;

            default:
                // Any other slot kind is discarded.
                EventQueue.clearQueue();
                return;
        }
        pointerX = EventQueue.getSlotX();
        pointerY = EventQueue.getSlotY();
        switch (currentState) {
            case 3:
            case 7:
            case 11:
            case 12:
            case 17:
            case 19:
                // With lastY 200 and pointerY 180, dragDelta is 20 and scrollX drops by 20, so the
                // text moves up with the finger.
                dragDelta = lastY - pointerY;
                scrollX -= dragDelta;
                if (scrollX > 0)
                    scrollX = 0;
                if (scrollX < -maxScroll)
                    scrollX = -maxScroll;
                lastY = pointerY;
                lastX = pointerX;
                break;

            case 10:
                switch (subState) {
                    case 0:
                    case 1:
                    case 3:
                    case 4:
                        dragDelta = lastY - pointerY;
                        scrollX -= dragDelta;
                        if (scrollX > 0)
                            scrollX = 0;
                        if (scrollX < -maxScroll)
                            scrollX = -maxScroll;
                        lastY = pointerY;
                        lastX = pointerX;
                        EventQueue.clearQueue();
                        return;

                    case 2:
                        // Aiming by drag only counts right of baseW and above the bottom strip of
                        // height baseH, so movement over the fire base does not turn the cannon.
                        if (pointerX > playScreen.baseW && pointerY < screenHeight - playScreen.baseH) {
                            swipeDx = lastX - pointerX;
                            tapped = true;
                            touchDx = pointerX - playScreen.cannonX;
                            touchDy = playScreen.cannonY - pointerY;
                            // Cannon angle in whole degrees, kept between 0 and 90
                            int i = (int) (FastMath.atan2(touchDy, touchDx) * 57.295776F * 10000.0F);
                            // 57.295776 is 180/π, so the atan2 result is scaled to degrees.
                            // Multiplying by 10000 before the int cast and dividing after
                            // truncates to whole degrees: touchDx 50 and touchDy 50 give about
                            // 45.0, which becomes 45.
                            playScreen.cannonAngle = i / 10000;
                            // A point below the cannon gives a negative angle, which is mirrored,
                            // so -30 becomes 30.
                            if (playScreen.cannonAngle < 0)
                                playScreen.cannonAngle *= -1;
                            // After mirroring, anything past vertical is pinned: touchDx -10 and
                            // touchDy 10 give 135, which is pinned to 90.
                            if (playScreen.cannonAngle > 90 && playScreen.cannonAngle < 225)
                                playScreen.cannonAngle = 90;
                            else if (playScreen.cannonAngle < 360 && playScreen.cannonAngle > 225)
                                playScreen.cannonAngle = 0;
                        }
                        lastY = pointerY;
                        lastX = pointerX;
                        EventQueue.clearQueue();
                        return;

                    default:
                        lastY = pointerY;
                        lastX = pointerX;
                        EventQueue.clearQueue();
                        return;
                }

            default:
                break;
        }
        lastY = pointerY;
        lastX = pointerX;
        EventQueue.clearQueue();
    }

    /**
     * Every button under the pointer sets a flag. Buttons 0 to 8 set flags 17 to 25, button 9 sets
     * flag 16 and button 10 sets flag 3, so pressing button 4 sets flag 21.
     */
    private void checkButtonHits() {
        for (int i = 0; i < buttonPositions.length; i++) {
            if (MathUtil.inRect(buttonPositions[i][0], buttonPositions[i][1], buttonWidth, buttonHeight, pointerX, pointerY)) {
                if (i == 9)
                    inputFlags[16] = true;
                else if (i == 10)
                    inputFlags[3] = true;
                else
                    inputFlags[i + 17] = true;
            }
        }
    }

    private void handlePressStart() {
        // A soft-key hit sets hitLeft or hitRight in isSoftKeyHit and ends press handling, so it
        // takes priority over everything under it.
        if (isSoftKeyHit(pointerX, pointerY))
            return;
        switch (currentState) {
            case 1:
                // On the title state any tap counts as an action.
                tapped = true;
                return;

            case 2:
            case 8:
            case 15:
            case 16:
            case 21: {
                // Tapping a menu row selects it and also sets hitLeft, so isLeftActive confirms
                // that row on the same frame.
                int menuRow = hitMenuRow();
                if (menuRow != -99) {
                    infoPanel.selected = menuRow;
                    hitLeft = true;
                }
                break;
            }

            case 10: {
                // In play, a press is ignored outside sub-state 2 or inside the bottom-left area
                // up to one and a half base widths across and one base height high, unless it
                // falls inside the fire base rectangle checked next.
                if (pointerX <= playScreen.baseW + (playScreen.baseW >> 1) && pointerY >= screenHeight - playScreen.baseH || subState != 2)
                    break;
                // A tap on the fire base only sets tapped and leaves cannonAngle unchanged.
                if (MathUtil.inRect(playScreen.baseX, playScreen.baseY, playScreen.baseW, playScreen.baseH, pointerX, pointerY)) {
                    tapped = true;
                    return;
                }
                // Any other tap aims the cannon using the same truncation and clamping as the drag
                // path, then sets tapped as well.
                touchDx = pointerX - playScreen.cannonX;
                touchDy = playScreen.cannonY - pointerY;
                int i = (int) (FastMath.atan2(touchDy, touchDx) * 57.295776F * 10000.0F);
                playScreen.cannonAngle = i / 10000;
                if (playScreen.cannonAngle < 0)
                    playScreen.cannonAngle *= -1;
                if (playScreen.cannonAngle > 90 && playScreen.cannonAngle < 225)
                    playScreen.cannonAngle = 90;
                else if (playScreen.cannonAngle < 360 && playScreen.cannonAngle > 225)
                    playScreen.cannonAngle = 0;
                tapped = true;
                return;
            }

            default:
                break;
        }
    }


    /**
     * An icon index of -1 means that soft key is hidden and cannot be hit. In state 10, sub-states
     * 0, 1, 3 and 4 use the key positions kept by gameView, sub-state 2 falls through to the
     * corner test at the end, and any other sub-state never hits.
     */
    private boolean isSoftKeyHit(int x, int y) {  // soft key areas in the bottom corners
        switch (currentState) {
            default:
                if (gameView.leftKeyIcon != -1 && MathUtil.inRect(0, screenHeight - gameView.keyIconHeight, gameView.keyIconWidth, gameView.keyIconHeight, x, y)) {
                    hitLeft = true;
                    return hitLeft;
                }
                if (gameView.rightKeyIcon != -1 && MathUtil.inRect(screenWidth - gameView.keyIconWidth, screenHeight - gameView.keyIconHeight, gameView.keyIconWidth, gameView.keyIconHeight, x, y)) {
                    hitRight = true;
                    return hitRight;
                } else {
                    return false;
                }

            case 10:
                switch (subState) {
                    default:
                        return false;

                    case 0:
                    case 1:
                    case 3:
                    case 4:
                        if (gameView.leftKeyIcon != -1 && MathUtil.inRect(gameView.leftKeyX, gameView.leftKeyY - gameView.keyIconHeight, gameView.keyIconWidth, gameView.keyIconHeight, x, y)) {
                            hitLeft = true;
                            return hitLeft;
                        }
                        if (gameView.rightKeyIcon != -1 && MathUtil.inRect(gameView.rightKeyX - gameView.keyIconWidth, gameView.rightKeyY - gameView.keyIconHeight, gameView.keyIconWidth, gameView.keyIconHeight, x, y)) {
                            hitRight = true;
                            return hitRight;
                        } else {
                            return false;
                        }

                    case 2:
                        break;
                }
                break;
        }
        if (gameView.leftKeyIcon != -1 && MathUtil.inRect(0, screenHeight - gameView.keyIconHeight, gameView.keyIconWidth, gameView.keyIconHeight, x, y)) {
            hitLeft = true;
            return hitLeft;
        }
        if (gameView.rightKeyIcon != -1 && MathUtil.inRect(screenWidth - gameView.keyIconWidth, screenHeight - gameView.keyIconHeight, gameView.keyIconWidth, gameView.keyIconHeight, x, y)) {
            hitRight = true;
            return hitRight;
        } else {
            return false;
        }
    }

    // Returns the menu row under the pointer, or -99 when none is hit.
    private int hitMenuRow() {
        // The list is centred vertically between the title sprite plus 10 px and the border
        // frames, with room kept for a header icon one and a half frames high; rows are rowH + 6
        // px apart.
        int rowH = infoPanel.titleFont.getHeight();
        int rowW = screenWidth * 80 / 100;
        short titleY = titleScreen.animation.getFrameSprite(0).offsetY;
        short titleH = titleScreen.animation.getFrameSprite(0).height;
        int iconSpace = gameView.headerFrames[1].frameHeight + (gameView.headerFrames[1].frameHeight >> 1);
        int listHeight = screenHeight - titleY - titleH - 10 - iconSpace - gameView.borderLayer.getFrameSprite(9).height - gameView.borderLayer.getFrameSprite(14).height;
        int listTop = titleY + titleH + 10 + gameView.borderLayer.getFrameSprite(9).height + ((listHeight - (rowH + 6) * infoPanel.entryCount + (rowH >> 1)) >> 1) - 1;
        // Each call advances blinkTick, so every press in a menu state moves the blink animation
        // one step.
        infoPanel.blinkTick++;
        for (int row = 0; row < infoPanel.entryCount; row++) {
            int rowY = listTop + row * (rowH + 6) + ((rowH - infoPanel.titleFont.getHeight()) << 1);
            // Each hit box is 80 percent of the width and centred, starting 6 px above the row y.
            // On a 240 wide screen it is 192 px wide from x 24, and the first row hit is returned.
            if (MathUtil.inRect((screenWidth - rowW) >> 1, rowY - 6, rowW, rowH, pointerX, pointerY))
                return row;
        }
        return -99;
    }

    private void tickScreen() {
        // Only states 1, 11, 17, 18 and 19 have per-frame input handlers here; every other state
        // does nothing in this method.
        switch (currentState) {
            case 1:
                titleScreen.handleInput();
                return;

            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            default:
                return;

            case 17:
                gameView.handleOnlineScoresInput();
                return;

            case 18:
                gameView.handleConfirm();
                return;

            case 19:
                gameView.handleSavedScoresInput();
                return;

            case 11:
                gameView.handleGameComplete();
                return;
        }
    }

    public static void log(String s) {
        System.out.println(s);
    }

    public final void render(Graphics g) {
        // The size and pause checks run before drawing, so a rotate or a pending pause changes the
        // state painted this very frame.
        syncScreenSize();
        checkPendingPause();
        switch (currentState) {
            case 0:
                splashScreen.paint(g);
                // When the splash time is up, the splash is told the state changed, memory is
                // collected, and state 18 starts with its timer, scroll and start time cleared.
                if (splashTimeout()) {
                    splashScreen.onStateChanged(0);
                    System.gc();
                    currentState = 18;
                    screenTimer = 0;
                    scrollIndex = 0;
                    gameView.showStateMessage();
                    startTime = 0L;
                }
                break;

            case 1:
                titleScreen.paint(g);
                break;

            case 2:
                gameView.paintMainMenu(g);
                break;

            case 3:
                gameView.paintTextPage(g);
                break;

            case 5:
                gameView.paintLevelLoading(g);
                break;

            case 6:
                gameView.paintStartupLoading(g);
                break;

            case 7:
                gameView.paintInfoPage(g);
                break;

            case 8:
                gameView.paintPauseMenu(g);
                break;

            case 9:
                gameView.paintMessage(g);
                break;

            case 10:
                playScreen.render(g);
                break;

            case 11:
                gameView.paintGameComplete(g);
                break;

            case 12:
                gameView.paintResumePrompt(g);
                break;

            case 13:
                gameView.textEntry.paint(g);
                break;

            case 15:
                gameView.paintOptionsMenu(g);
                break;

            case 16:
                gameView.paintScoreMenu(g);
                break;

            case 17:
                gameView.paintScoreBoard(g);
                break;

            case 18:
                gameView.paintConfirm(g);
                break;

            case 19:
                gameView.paintScores(g);
                break;

            case 20:
                gameView.paintOnlineTransfer(g);
                break;

            case 21:
                gameView.paintLanguageMenu(g);
                break;

            case 22:
                gameView.paintOnlineResult(g);
                break;

            case 23:
                gameView.paintStartNote(g);
                break;

            default:
                break;
        }
        // Every state except 10 gets the soft-key icons drawn over its screen.
        if (currentState != 10)
            gameView.drawSoftKeys(g);
    }

    private boolean splashTimeout() {
        // Returns true once 2500 ms have passed since the first call after startTime was cleared;
        // for example, started at t and checked at t+2499 it is still false.
        long l = System.currentTimeMillis();
        if (startTime == 0L)
            startTime = l;
        if (l - startTime >= 2500L)
            return true;
        else
            return false;
    }

    /**
     * Icon indexes are chosen per state, and per sub-state in state 10. A value of -1 hides the
     * key, and isSoftKeyHit then ignores taps there. Any state not listed hides both keys.
     */
    public final void setSoftKeys() {
        switch (currentState) {
            case 2:
                gameView.leftKeyIcon = 4;
                gameView.rightKeyIcon = 0;
                return;

            case 3:
            case 19:
                gameView.leftKeyIcon = -1;
                gameView.rightKeyIcon = 2;
                return;

            case 7:
                gameView.leftKeyIcon = -1;
                gameView.rightKeyIcon = 2;
                return;

            case 8:
            case 12:
            case 21:
            case 22:
                gameView.leftKeyIcon = 4;
                gameView.rightKeyIcon = -1;
                return;

            case 10:
                switch (subState) {
                    case 0:
                        gameView.leftKeyIcon = -1;
                        gameView.rightKeyIcon = 5;
                        return;
                    case 1:
                        gameView.leftKeyIcon = -1;
                        gameView.rightKeyIcon = 5;
                        return;
                    case 2:
                        gameView.leftKeyIcon = -1;
                        gameView.rightKeyIcon = 3;
                        return;
                    case 3:
                        gameView.leftKeyIcon = -1;
                        gameView.rightKeyIcon = 5;
                        return;
                    case 4:
                        gameView.leftKeyIcon = 4;
                        gameView.rightKeyIcon = 7;
                        return;
                    default:
                        return;
                }

            case 11:
                gameView.leftKeyIcon = -1;
                gameView.rightKeyIcon = 5;
                return;

            case 13:
                gameView.leftKeyIcon = 4;
                gameView.rightKeyIcon = 1;
                return;

            case 15:
                gameView.leftKeyIcon = 4;
                gameView.rightKeyIcon = 2;
                return;

            case 16:
                gameView.leftKeyIcon = 4;
                gameView.rightKeyIcon = 2;
                return;

            case 17:
                gameView.leftKeyIcon = -1;
                gameView.rightKeyIcon = 1;
                return;

            case 18:
                gameView.leftKeyIcon = 4;
                gameView.rightKeyIcon = 7;
                return;

            case 20:
                gameView.leftKeyIcon = -1;
                gameView.rightKeyIcon = 7;
                return;

            case 23:
                gameView.leftKeyIcon = 4;
                gameView.rightKeyIcon = -1;
                return;

            default:
                gameView.leftKeyIcon = -1;
                gameView.rightKeyIcon = -1;
                return;
        }
    }


    public static int percentOf(int num, int percent) {
        // Integer arithmetic truncates: percentOf(240, 87) is 20880/100, which gives 208. num *
        // percent must fit in an int.
        return (num * percent) / 100;
    }

    public final void restartGame() {
        // With the logo flag set, the game goes back through splash state 0, which itself moves to
        // state 18 after its timeout; otherwise it enters state 18 directly with its counters
        // cleared.
        if (showZapakLogo) {
            currentState = 0;
            return;
        }
        currentState = 18;
        screenTimer = 0;
        scrollIndex = 0;
        gameView.showStateMessage();
    }

    public final void layoutButtons() {
        // Lays the 11 keypad buttons in the lower half of the screen as rows of 4, 4 and 3, below
        // one line of label text.
        int i = textRenderer.font.getHeight();
        int j = 0;
        fullWidth = screenWidth;
        halfHeight = screenHeight >> 1;
        marginX = (screenWidth * 8) / 100;
        gap = (screenWidth * 2) / 100;
        // On 240x320 with a 16 px font: marginX 19, gap 4, buttonWidth (240 - 50)/4 = 47, and
        // buttonHeight (160 - 36)/3 = 41.
        buttonWidth = (fullWidth - ((marginX << 1) + 3 * gap)) / 4;
        buttonHeight = (halfHeight - (i + 5 * gap)) / 3;
        buttonPositions = new int[buttonCount][2];
        for (int l = 0; l < 3; l++) {
            for (int i1 = 0; i1 < 4; i1++) {
                buttonX = marginX + (gap + buttonWidth) * i1;
                // Row 0 starts at halfHeight + 2*gap + font height, 184 in that example, and each
                // later row is gap + buttonHeight lower.
                buttonTop = halfHeight + (gap << 1) + i + (gap + buttonHeight) * l;
                // The third row is shifted right by half a button plus half a gap, 25 px in the
                // example, to centre its three buttons.
                if (l == 2)
                    buttonX += (buttonWidth >> 1) + (gap >> 1);
                // The break skips the fourth slot of the third row; buttonX and buttonTop have
                // already been computed for it and keep those values.
                if (l == 2 && i1 == 3)
                    break;
                buttonPositions[j][0] = buttonX;
                buttonPositions[j][1] = buttonTop;
                j++;
            }
        }
    }

    public final void drawMenuButtons(Graphics g) {
        int j = textRenderer.font.getHeight();
        // k splits the space left after two text lines into three equal gaps. With height 41 and
        // font 16 it is 3, so the lines start 3 and 22 px below the button top.
        int k = (buttonHeight - (j << 1)) / 3;
        textRenderer.font.drawString(g, fontSet.getString(105), fullWidth >> 1, halfHeight + gap, 17);
        for (int i1 = 0; i1 < buttonCount; i1++) {
            g.setColor(25600);
            g.fillRect(buttonPositions[i1][0], buttonPositions[i1][1], buttonWidth, buttonHeight);
            g.setColor(0xffffff);
            g.drawRect(buttonPositions[i1][0], buttonPositions[i1][1], buttonWidth, buttonHeight);
            int j1 = buttonPositions[i1][0] + (buttonWidth >> 1);
            int k1 = buttonPositions[i1][1] + k;
            // Buttons 0 to 9 show a character line and a letters line from keypadLetters. Button
            // 10 shows a single line centred on buttonTop, which still holds the third-row top set
            // by layoutButtons and is the row of button 10.
            if (i1 < 10) {
                textRenderer.font.drawString(g, new StringBuffer().append(keypadLetters[i1][0]).toString(), j1, k1, 17);
                textRenderer.font.drawString(g, keypadLetters[i1][1], j1, k1 + (k + j), 17);
            } else {
                int l1 = buttonTop + (buttonHeight >> 1) - (j >> 1);
                textRenderer.font.drawString(g, keypadLetters[i1][1], j1, l1, 17);
            }
        }
    }

    public final void parseMidn() {
        // midn must be non-null. Without a colon, or with the colon as the last character, hasMidn
        // becomes false and midn is left as it was; otherwise "id: 42" becomes "42".
        int i = midn.indexOf(':', 0);
        if (i == -1 || i == midn.length() - 1) {
            hasMidn = false;
            return;
        } else {
            midn = midn.substring(i + 1).trim();
            hasMidn = true;
            return;
        }
    }

    public static String stripFragment(String s) {
        // Returns the text before the first '#', so "a#b" gives "a". A null or empty input gives
        // the text NULL, which loadPreviousGame also treats as no data.
        if (s != null && s.length() > 0)
            return s.indexOf('#') < 0 ? s : s.substring(0, s.indexOf('#'));
        else
            return "NULL";
    }

    public final void readTimeLeft() {
        // When countdown 0 reads zero, the time-up flag is raised, counterRunning stops and the
        // counter is cleared, so the expiry is reported on that call.
        timeLeft = countdowns.getValue(0);
        if (timeLeft == 0) {
            timeUp = true;
            counterRunning = false;
            countdowns.clearValue(0);
        }
    }

    public final void readShieldTime() {
        // Copies countdown 1 into the level and marks the shield ended once it reads zero; the
        // counter itself is not cleared here.
        playScreen.shieldSeconds = countdowns.getValue(1);
        if (playScreen.shieldSeconds == 0)
            playScreen.shieldEnded = true;
    }

    private void checkPendingPause() {
        // An interrupt moves play to pause at once, but interrupted stays true until system event
        // 5. If active play is re-entered before then, this check on the next render pauses it
        // again.
        if (currentState == 10 && subState == 2 && interrupted) {
            musicTick = 0;
            countdowns.pause();
            currentState = 8;
        }
    }

    public final void resumeTimers() {
        // Unlike the RESUME event this has no null check, so playScreen.layout.timers must exist.
        // Each timer's slot 0 is zeroed and slot 2 is reloaded from slot 3.
        countdowns.resume();
        startTime = 0L;
        for (int i = 0; i < playScreen.layout.timers.length; i++) {
            playScreen.layout.timers[i][0] = 0L;
            playScreen.layout.timers[i][2] = playScreen.layout.timers[i][3];
        }
    }

    public static int ceilQuarter(int j) {
        // Returns the ceiling of j / 4 for non-negative j. For j = 9: 90 >> 2 is 22, the remainder
        // 2 rounds 2 up to 3; for j = 8: 20 gives exactly 2.
        int l = (j * 10 >> 1) >> 1;
        int i1 = l % 10;
        int j1 = l / 10;
        if (i1 > 0)
            j1++;
        return j1;
    }


    public final void startLevelMusic() {
        // musicTick counts 0, 1, 2 and then stays at 2, so the level track starts on the second
        // call after musicTick is reset to 0 and never again until the next reset.
        if (musicTick == 1)
            audioPlayer.playLevelMusic(1, savedLevel);
        if (musicTick <= 1) {
            musicTick++;
        }
    }

    public final boolean canRepeat() {
        // Returns true on the first call, then at most once every 400 ms; a call at 399 ms after
        // the last true returns false and does not move the timestamp.
        long l = System.currentTimeMillis();
        if (lastRepeatTime == 0L) {
            lastRepeatTime = l;
            return true;
        }
        if (l - lastRepeatTime >= 400L) {
            lastRepeatTime = l;
            return true;
        } else {
            return false;
        }
    }

    private void showDialog(String s, int i, BitmapFont k1) {
        // The text is wrapped to the given width with the given font, and the result replaces the
        // dialog contents that drawScrollBar paints.
        dialog.wrap(k1, s, i);
        dialog.extraSpacing = 3;
    }


    public final void loadLevelBackground() {
        // The remainder of the level by 3 picks one of three images, so levels 0, 3 and 6 share a
        // background; a negative level loads nothing.
        int i = savedLevel % 3;
        switch (i) {
            case 0:
                backgroundImage = ResourceLoader.loadImage(18432);
                return;

            case 1:
                backgroundImage = ResourceLoader.loadImage(18433);
                return;

            case 2:
                backgroundImage = ResourceLoader.loadImage(18434);
                break;

            default:
                break;
        }
    }

    public final void loadStrings(int i) {
        // The resource ids are not in index order, so each index keeps its own id. An index
        // outside 0 to 6 leaves fontSet unchanged, which is null on the first call.
        switch (i) {
            default:
                break;

            case 0:
                fontSet = ResourceLoader.openReader(16384);
                break;

            case 1:
                fontSet = ResourceLoader.openReader(16385);
                break;

            case 2:
                fontSet = ResourceLoader.openReader(16387);
                break;

            case 3:
                fontSet = ResourceLoader.openReader(16386);
                break;

            case 4:
                fontSet = ResourceLoader.openReader(16390);
                break;

            case 5:
                fontSet = ResourceLoader.openReader(16388);
                break;

            case 6:
                fontSet = ResourceLoader.openReader(16389);
                break;
        }
        // The loader cache is cleared after every call, whether or not a table was opened.
        ResourceLoader.clear();
    }

    public final void paintBackdrop(Graphics graphics) {
        // Fills the logical screen with RGB 0, which is black.
        fillScreen(graphics, 0);
    }


    public final void drawHint(Graphics g) {
        // Each menu state picks its heading string, and any other state uses string 0. The heading
        // is centred at one eighth of the height, y 40 on a 320 high screen.
        int i = 0;
        switch (currentState) {
            case 2:
                i = 24;
                break;

            case 15:
                i = 89;
                break;

            case 16:
                i = 88;
                break;

            case 21:
                i = 87;
                break;

            case 8:
                i = 26;
                break;

            default:
                break;

        }
        if (currentState != 21) {
            int y = screenHeight >> 3;
            infoPanel.titleFont.drawString(g, fontSet.getString(i), screenWidth >> 1, y, 17);
            return;
        }
        infoPanel.titleFont.drawString(g, fontSet.getString(i), screenWidth >> 1, screenHeight >> 3, 17);
    }

    public final void showMessage(String s, int i1, BitmapFont k) {
        // Sets the dialog text for the next drawScrollBar call.
        showDialog(s, i1, k);
        dialog.extraSpacing = 3;
    }

    // Draws the wrapped dialog text in a clipped, scrollable box with its scroll bar and arrow buttons.
    public final void drawScrollBar(Graphics g, int x, int y, int w, int h, int pad, boolean withTitle, String title, boolean withPanel) {
        int j = dialog.getLineCount();
        int k = dialog.getLineHeight();
        // Allows one line per 20 px of box height, so h 200 shows at most 10 lines. Fewer lines
        // shrink the box, and a title adds two line slots.
        int visibleLimit = (h * 5) / 100;
        int visibleCount = visibleLimit;
        if (j < visibleLimit)
            visibleCount = j;
        if (withTitle)
            visibleCount += 2;
        int shownCount = visibleCount;
        int visibleHeight = visibleCount * k;
        // The margin is one and a half lines above and below the text block, and the whole box is
        // centred in h.
        int margin = k + (k >> 1);
        int visibleLinesY = y + ((h >> 1) - (visibleHeight >> 1)) - margin;
        int scrollBarX = x + ((pad >> 1) >> 1);
        int j2 = w - (pad >> 1);
        int k2 = visibleHeight + (margin << 1);
        int padY = visibleLinesY + margin;
        int padH = k2 - (margin << 1);
        textY = y + ((h >> 1) - (visibleHeight >> 1)) + ((k >> 1) >> 1);
        if (withPanel)
            gameView.drawSelectionPanel(g);
        textX = x + (pad >> 1);
        // contentHeight starts as the number of lines that do not fit. A title adds 2 to it, and
        // overflow adds one more while giving up one line of clip height for the arrows.
        int contentHeight = j - shownCount;
        if (withTitle) {
            if (title != null)
                infoPanel.titleFont.drawString(g, title, x + (w >> 1), visibleLinesY + ((margin + (k << 1)) >> 1) - ((infoPanel.titleFont.getHeight() >> 1) >> 1), 17);
            textY += k << 1;
            padY += k << 1;
            padH -= k << 1;
            contentHeight += 2;
        }
        if (shownCount < j) {
            padH -= k;
            contentHeight++;
        }
        // Only the text area is clipped, then the full screen clip is restored for the bar and
        // arrows.
        g.setClip(textX, padY, w, padH);
        // Example: h 200, k 16, 15 lines, no title. Ten lines are shown, contentHeight becomes 6
        // and maxScroll becomes 96, which bounds the pointer scrolling in handlePointer.
        maxScroll = contentHeight * k;
        // The key offset scrollIndex in lines and the pointer offset scrollX in pixels are both
        // applied, so the two scroll independently.
        dialog.paint(g, textX, textY - scrollIndex * k + scrollX, 17);
        int scrollLimit = contentHeight;
        g.setClip(0, 0, screenWidth, screenHeight);
        // Flags 6, 31 and 24 scroll down and flags 1, 30 and 18 scroll up one line. resetInput
        // consumes the key, so each press moves exactly one line within 0 to contentHeight.
        if (isFlag6or31() || isFlag24()) {
            resetInput();
            if (scrollIndex < scrollLimit)
                scrollIndex++;
        } else if (isFlag1or30() || isFlag18()) {
            resetInput();
            if (scrollIndex > 0)
                scrollIndex--;
        }
        int handX = scrollBarX + j2 - 14;
        int totalHeight = j * k;
        // The dialog needs at least one line because totalHeight is a divisor. In the example,
        // padH 144 over 240 px gives a thumb 86 px tall, and scrollX -48 moves it 28 px down.
        int trackY = padY - scrollX * padH / totalHeight;
        int trackH = padH * padH / totalHeight;
        // The thumb shows whenever maxScroll is positive; with nothing to scroll and scrollX at 0
        // it is hidden.
        if (scrollX > -maxScroll || scrollX < 0) {
            g.setColor(16777215);
            g.fillRect(handX, trackY, 1, trackH);
        }
        FrameSprite arrow = gameView.borderLayer.getFrameSprite(0);
        barWidth = arrow.width;
        barHeight = arrow.height;
        // barTop is one arrow height above the y at which the arrows are drawn, and handlePointer
        // tests taps against that rectangle on either side of the screen centre.
        barTop = visibleLinesY + k2 - gameView.borderLayer.getFrameSprite(0).height - 2 - barHeight;
        // The first arrow frame shows while the text can still move up, and the second while it
        // has been scrolled away from the top.
        if (scrollX > -maxScroll)
            gameView.borderLayer.drawFrame(g, 0, screenWidth >> 1, visibleLinesY + k2 - gameView.borderLayer.getFrameSprite(0).height - 2, 0);
        if (scrollX < 0)
            gameView.borderLayer.drawFrame(g, 1, screenWidth >> 1, visibleLinesY + k2 - gameView.borderLayer.getFrameSprite(0).height - 2, 0);
    }


    public final void loadPreviousGame() {
        // Slot 1 holds "level,score,energy,lives,flag", and the text NULL means no record. Both no
        // record and a finished save reset to score 0, energy 200 and 2 lives.
        String profileStr = savedGames.readSlot(1);
        if (profileStr.equals("NULL")) {
            log("****************************************** No Previous Game");
            hasSavedGame = false;
            log("No record Present as saved game");
            savedLevel = 0;
            playerProgress.savedScore = 0;
            playerProgress.energy = 200;
            playerProgress.lives = 2;
            playerProgress.savedEnergy = playerProgress.energy;
            playerProgress.saved = false;
        } else {
            int k = 0;
            int i = profileStr.indexOf(',', k);
            // The stored level is 0-based: "3,1200,150,1,1" gives savedLevel 4, score 1200, energy
            // 150, lives 1 and saved true. The record needs all four commas for the substrings to
            // work.
            savedLevel = parseInt(profileStr.substring(k, i), 0) + 1;
            // A stored level of 11 or more gives 12 or above, which deletes the record and starts
            // fresh.
            if (savedLevel < 12) {
                hasSavedGame = true;
                log("************************* User has saved game please continue with that.");
                int j = i + 1;
                i = profileStr.indexOf(',', j);
                String s1 = profileStr.substring(j, i);
                playerProgress.savedScore = parseInt(s1, 0);
                j = i + 1;
                i = profileStr.indexOf(',', j);
                s1 = profileStr.substring(j, i);
                playerProgress.energy = parseInt(s1, 0);
                j = i + 1;
                i = profileStr.indexOf(',', j);
                s1 = profileStr.substring(j, i);
                playerProgress.lives = parseInt(s1, 0);
                s1 = profileStr.substring(i + 1, profileStr.length());
                int flag1 = parseInt(s1, 0);
                playerProgress.saved = flag1 == 1;
                playerProgress.savedEnergy = playerProgress.energy;
            } else {
                savedGames.deleteSlot(1);
                hasSavedGame = false;
                savedLevel = 0;
                playerProgress.savedScore = 0;
                playerProgress.energy = 200;
                playerProgress.lives = 2;
                playerProgress.saved = false;
                playerProgress.savedEnergy = playerProgress.energy;
            }
        }
        log("done checking prev game");
    }

    public final void fillScreen(Graphics graphics, int rgb) {
        graphics.setColor(rgb);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    private void checkKeyStates() {
        // Outside active play, scanning stops at the first pressed key, so at most one new flag is
        // latched per frame. In state 10 sub-state 2 every pressed key is latched.
        if (super.keysReady) {
            for (byte b = 0, k = 42; b < k; b++) {
                if (isKeyPressed(b)) {
                    inputFlags[b] = true;
                    if (currentState != 10 || subState != 2)
                        return;
                }
            }
        }
    }

    private void clearKeyStates() {
        for (byte b = 0, len = 42; b < len; b++) {
            inputFlags[b] = false;
        }
    }

    public final void resetInput() {
        // Ends the superclass frame and clears all 42 latched flags and the three pointer flags,
        // so an input already handled cannot fire again on the next frame.
        endFrame();
        clearKeyStates();
        clearFlags();
    }

    public final void clearFlagA() {
        // Pairs with isActionFlagged and isFlag21, clearing tapped and index 21.
        tapped = false;
        inputFlags[21] = false;
    }

    public final void clearFlagsB() {
        // Pairs with isAnyAction and isFireDown, clearing tapped and the three fire indexes.
        tapped = false;
        inputFlags[8] = false;
        inputFlags[28] = false;
        inputFlags[34] = false;
    }

    public final void clearFlag2() {
        inputFlags[2] = false;
    }

    public final void clearFlag20() {
        inputFlags[20] = false;
    }

    public final void clearFlag5() {
        inputFlags[5] = false;
    }


    public final void clearFlag22() {
        inputFlags[22] = false;
    }

    public final boolean isActionFlagged() {
        // Reads the live key state through isKeyDown instead of the latched inputFlags; a pointer
        // tap also counts.
        if (tapped)
            return true;
        if (isKeyDown((byte) 21))
            return true;

        return false;
    }

    public final boolean isFireDown() {
        // Live-state counterpart of isAnyAction: a tap or key 28, 8 or 34 currently down.
        if (tapped)
            return true;
        if (isKeyDown((byte) 28) || isKeyDown((byte) 8) || isKeyDown((byte) 34))
            return true;
        else
            return false;
    }

    public final boolean isFlag2() {
        if (isKeyDown((byte) 2))
            return true;
        else
            return false;
    }

    public final boolean isFlag5() {
        if (isKeyDown((byte) 5))
            return true;
        else
            return false;
    }

    public final boolean isFlag20() {
        if (isKeyDown((byte) 20))
            return true;
        else
            return false;
    }


    public final boolean isFlag22() {
        if (isKeyDown((byte) 22))
            return true;
        else
            return false;
    }

    public final boolean isFlag3() {
        return inputFlags[3];
    }

    public final boolean isFlag4() {
        return inputFlags[4];
    }

    public final boolean isLeftActive() {
        // A soft-key or menu-row tap wins; otherwise index 27 is read, or 29 when motoKeysEnabled
        // is set.
        if (hitLeft)
            return hitLeft;
        if (motoKeysEnabled)
            return inputFlags[29];
        else
            return inputFlags[27];
    }

    public final boolean isRightActive() {
        // A soft-key tap wins; otherwise index 29 is read, except that motoKeysEnabled switches it
        // to 27 outside active play.
        if (hitRight)
            return hitRight;
        if (motoKeysEnabled && (currentState != 10 || subState != 2))
            return inputFlags[27];
        else
            return inputFlags[29];
    }

    public final boolean isAnyAction() {
        // Latched counterpart of isFireDown, reading inputFlags instead of the live key state.
        if (tapped)
            return true;
        else
            return inputFlags[28] || inputFlags[8] || inputFlags[34];
    }

    public final boolean isFlag2or32() {
        return inputFlags[2] || inputFlags[32];
    }

    public final boolean isFlag5or33() {
        return inputFlags[5] || inputFlags[33];
    }

    /**
     * drawScrollBar treats this pair, or flag 18, as scroll up.
     */
    public final boolean isFlag1or30() {
        return inputFlags[1] || inputFlags[30];
    }

    /**
     * drawScrollBar treats this pair, or flag 24, as scroll down.
     */
    public final boolean isFlag6or31() {
        return inputFlags[6] || inputFlags[31];
    }

    public final boolean isFlag21() {
        return inputFlags[21];
    }

    public final boolean isFlag17() {
        return inputFlags[17];
    }

    public final boolean isFlag22b() {
        return inputFlags[22];
    }

    public final boolean isFlag20b() {
        return inputFlags[20];
    }

    public final boolean isFlag18() {
        return inputFlags[18];
    }

    public final boolean isFlag24() {
        return inputFlags[24];
    }

    public final int firstFlagIndex() {
        // Returns 1 to 10 for the lowest set flag from 16 to 25, so the keypad's button 9 gives 1
        // and button 4 gives 6. It returns -1 when none is set.
        for (int i = 16; i <= 25; i++) {
            if (inputFlags[i])
                return i - 15;
        }
        return -1;
    }


}
