import javax.microedition.lcdui.Graphics;

// Integer geometry for the battle, and the level controller: spawning, damage, lives, HUD, message panel, outcomes.
public final class MathUtil implements TextTables, LevelTable {

	private static final FastRandom random = new FastRandom();
	private static Rect[] rects;
	private static final Rect[] results = {new Rect(), new Rect(), new Rect(), new Rect()};
	private static int nextResult = 0;

	public final GameCore game;
	public final BattleLevel battle;

	public long[][] timers;
	public int[] startY, killCounts = new int[7];
	public int[][] slotRects, hitPairs, order;
	public int fireMargin = 0, freeRows = 0;
	public long fireTime = 0;

	public StringBuffer textBuffer = new StringBuffer(), labelBuffer = new StringBuffer();
	public int stageWidth = 0, stageState = 0;
	public boolean levelEnded = false;

	public MathUtil(GameCore runtime, BattleLevel level) {
		game = runtime;
		battle = level;
	}

	public static boolean inRect(int x, int y, int w, int h, int px, int py)
	{
		return px >= x && px < x + w && py >= y && py < y + h;
	}

	public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
	{
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	// Length of the diagonal of a w x h box: the far screen corner is this far from the gun.
	public static int dimensionScale(int a, int b)
	{
		// For example, 3 and 4 give 5.
		return (int) Math.sqrt(a * a + b * b);
	}

	// Slope x10000 of the line through both points, 0 for a vertical line.
	public static int angleBetween(int x1, int y1, int x2, int y2)
	{
		// Truncating division: (0,0) to (2,1) gives 5000.
		return x1 == x2 ? 0 : ((y2 - y1) * 10000) / (x2 - x1);
	}

	// Intercept of the line with that slope through (x, y).
	public static int distanceAlong(int slope, int x, int y)
	{
		// For example, slope 5000 through (4, 10) gives 10 - 2 = 8.
		return y - (slope * x) / 10000;
	}

	private static int quadrantIndex(int deg)
	{
		// Folds 0..359 into a table index of 0..90. For example, 200 gives 20 and 300 gives 60.
		return deg > 270 ? 360 - deg : deg > 180 ? deg - 180 : deg > 90 ? 180 - deg : deg;
	}

	public static int sinScaled(int deg)
	{
		// Negative angles wrap: -30 becomes 330.
		deg = (deg % 360 + 360) % 360;
		// Negative only for 181..359; 180 reads index 0.
		return deg > 180 ? -sinTable[quadrantIndex(deg)] : sinTable[quadrantIndex(deg)];
	}

	public static int cosScaled(int deg)
	{
		deg = (deg % 360 + 360) % 360;
		// Negative for 91..270.
		return deg > 90 && deg <= 270 ? -cosTable[quadrantIndex(deg)] : cosTable[quadrantIndex(deg)];
	}

	public static int randomBelow(int n)
	{
		// Returns 0 instead of throwing for n <= 0.
		return n <= 0 ? 0 : random.nextInt(n);
	}

	// Every unit model draws the unit in frame 0; the pickup model too (plane).
	public static int spriteOffset(int type)
	{
		return 0;
	}

	// Projectile frame of a unit model (1), crate frame of the pickup model (2).
	public static int spriteFrame(int type)
	{
		return type == 8 ? 2 : 1;
	}

	// Rect k of a frame; each result is a copy, so a caller may hold a few at once.
	public static Rect frameRect(SpriteSheet sheet, int frame, int k)
	{
		// The buffer holds at least 8 rects. k must be below the frame's rect count.
		rects = Rect.ensureCapacity(rects, Math.max(8, sheet.getRectCount(frame)));
		sheet.fillFrameRects(frame, 0, rects, 0);
		return copyRect(k);
	}

	// Rect k of the sprite's current frame, mirrored with the sprite.
	public static Rect modelRect(AnimatedSprite sprite, int k)
	{
		rects = Rect.ensureCapacity(rects, Math.max(8, sprite.model.getRectCount(sprite.getCurrentFrame())));
		sprite.fillFrameRects(sprite.transform, rects, 0);
		return copyRect(k);
	}

	private static Rect copyRect(int k)
	{
		// A ring of four results, so the fifth call overwrites the rect returned by the first.
		Rect r = results[nextResult++ & 3];
		r.x = rects[k].x;
		r.y = rects[k].y;
		r.width = rects[k].width;
		r.height = rects[k].height;
		return r;
	}

	// HUD and message panel state, at start-up and before each level is shown.
	public final void reset()
	{
		textBuffer.setLength(0);
		labelBuffer.setLength(0);
		stageWidth = game.panelWidth;
		stageState = 0;
		levelEnded = false;
	}

	public final void resetLayout()
	{
		killCounts = new int[7];
		levelEnded = false;
		fireTime = 0;
	}

	// Flight lanes below the HUD, ground zones right of the gun: [0] types 1 and 2, [1] type 3, [2] type 6.
	public final void initLayout(int cannonRight, int borderH, int planeH)
	{
		// The ground starts at 70% of the height. With a span of 200, the zones start 40, 94 and
		// 148 past cannonRight, and each is 50 wide.
		int w = game.screenWidth, h = game.screenHeight, span = w - cannonRight, ground = (h * 70) / 100;

		startY[0] = game.textRenderer.font.getHeight() + 12 + borderH + planeH;
		startY[1] = startY[0] + planeH + (planeH >> 1);

		for (int zone = 0; zone < slotRects.length; zone++)
		{
			slotRects[zone][0] = cannonRight + (span * (20 + 27 * zone)) / 100;
			slotRects[zone][1] = ground;
			slotRects[zone][2] = (span * 25) / 100;
			slotRects[zone][3] = h - ground - 2;
		}

		fireMargin = span / 10;
	}

	// Frees every object and revives the gun.
	public final void resetSlots()
	{
		// Row 0 is the gun and is never freed here. State 7 marks a free row, and the gun alone is
		// set to 0.
		for (int i = 1; i < battle.objects.length; i++)
		{
			battle.objects[i][10] = 7;
			battle.objects[i][0] = -1;
			battle.objects[i][1] = -1;
		}

		for (int row = 0; row < battle.slots.length; row++) {
			for (int column = 0; column < battle.slots[row].length; column++) {
				battle.slots[row][column] = -1;
			}
		}

		battle.slotCount = 0;
		battle.objects[0][10] = 0;
	}

	// A life is lost: the next gun starts with full energy.
	public final void endRound()
	{
		game.playerProgress.lives--;
		game.playerProgress.energy = 200;
	}

	// Live ground units and the planes (type 0) bringing paratroopers.
	public final int countActive()
	{
		int count = 0;

		for (int i = 1; i < battle.objects.length; i++)
		{
			int[] unit = battle.objects[i];

			if (unit[0] == 2 && unit[10] < 5 && (unit[1] == 0 || airTypes[unit[1]] == 0)) {
				count++;
			}
		}

		return count;
	}

	// A random type of this level on that side (1 air, 0 ground); paratroopers arrive by plane (type 0).
	public final int pickSpawnType(int side)
	{
		int types = keyCodes[game.savedLevel].length / 2, count = 0, type;

		for (type = 0; type < types; type++) {
			if (airTypes[type] == side) {
				count++;
			}
		}

		count = randomBelow(count);

		// Stops at the (count + 1)th type on that side; count-- is only evaluated for matching
		// types.
		for (type = 0; airTypes[type] != side || count-- > 0; type++);

		return type == 1 ? 0 : type;
	}

	// Fire-rate timer of an object: true once its interval has run out, then re-armed.
	public final boolean readyToFire(int index)
	{
		long[] timer = timers[index];
		long now = System.currentTimeMillis();

		// timer holds {last call, period, remaining}. The first call loads the period from
		// levelTable for the object's type.
		if (timer[1] == 0) {
			timer[1] = timer[2] = levelTable[battle.objects[index][1]][2];
		}

		if (timer[0] != 0) {
			// No elapsed time is taken on the first call after a clear. For example, with a period
			// of 1000, a call 600 ms later leaves 400 and returns false. At 1100 ms the remainder
			// goes negative, the call returns true, and the overshoot is dropped.
			timer[2] -= now - timer[0];
		}

		timer[0] = now;

		if (timer[2] > 0) {
			return false;
		}

		timer[2] = timer[1];
		return true;
	}

	// An impact on the gun: armour takes the damage first, the rest comes off the energy.
	public final void damageGun(int type)
	{
		HighScoreTable progress = game.playerProgress;
		int damage = levelTable[type][1];

		if (progress.armour > 0)
		{
			progress.armour -= damage;
			// For example, armour 30 against damage 50 leaves armour 0, and 20 comes off the
			// energy.
			damage = progress.armour < 0 ? -progress.armour : 0;
			progress.armour = Math.max(0, progress.armour);
		}

		progress.energy = Math.max(0, progress.energy - damage);
	}

	// The rect reaches into the ring of that radius around the gun corner (0, screenHeight).
	public final boolean inBarrage(int x, int y, int w, int h, int radius)
	{
		// dx is the gap to the x = 0 column and dy the gap above the screen bottom. A rect
		// touching either line counts as 0 on that axis.
		int dx = x > 0 ? x : (x + w < 0 ? -(x + w) : 0);
		int dy = y + h < game.screenHeight ? game.screenHeight - (y + h) : 0;

		return dx * dx + dy * dy <= radius * radius;
	}

	// Rows {object, key} in draw order: ground units, aircraft, projectiles and crates, shells.
	public final int[][] drawOrder()
	{
		int[][] objects = battle.objects;
		int i, j;

		if (order == null || order.length != objects.length) {
			order = new int[objects.length][2];
		}

		for (i = 0; i < objects.length; i++)
		{
			int kind = objects[i][0];
			// The sort key is rank * 100000 + objects[i][3], so rows sort by [3] within a rank.
			// The insertion sort is stable, and it only permutes the row arrays, which are reused
			// every frame.
			int rank = kind == 2 ? airTypes[objects[i][1]] : kind == 4 ? 1 : kind == 1 ? 3 : 2;
			int[] row = order[i];

			row[0] = i;
			row[1] = rank * 100000 + objects[i][3];

			for (j = i; j > 0 && order[j - 1][1] > row[1]; j--) {
				order[j] = order[j - 1];
			}

			order[j] = row;
		}

		return order;
	}

	// End of a play frame: clear the hit count, count the rows free for the next frame.
	public final void clearCounts()
	{
		battle.hitCount = 0;
		freeRows = 0;

		for (int i = 0; i < battle.objects.length; i++) {
			if (battle.objects[i][10] == 7) {
				freeRows++;
			}
		}
	}

	// Timers of free rows are cleared; the others are kept as the snapshot a resume restores.
	public final void clearTimers()
	{
		for (int i = 0; i < timers.length; i++)
		{
			if (battle.objects[i][10] == 7) {
				timers[i][0] = timers[i][1] = timers[i][2] = 0;
			}

			// [3] keeps the remaining time of every row.
			timers[i][3] = timers[i][2];
		}
	}

	// HUD: score, time left, energy (armour below it), lives. In play it also runs the frame's input and outcome.
	public final void drawHud(Graphics graphics)
	{
		// play runs from the HUD draw, so input and outcomes are handled once per drawn frame in
		// sub-state 2.
		if (game.subState == 2 && !levelEnded) {
			play();
		}

		HighScoreTable progress = game.playerProgress;
		BitmapFont font = game.textRenderer.font;
		int w = game.screenWidth, y = font.getHeight() + 4, time = game.timeLeft;

		labelBuffer.setLength(0);
		// Shows the saved score while a briefing is up, and the running total in play.
		labelBuffer.append(game.fontSet.getString(29)).append(' ').append(game.subState < 2 ? progress.savedScore : progress.totalScore);
		font.drawString(graphics, labelBuffer.toString(), 4, 2, Graphics.LEFT | Graphics.TOP);

		labelBuffer.setLength(0);
		// For example, 125 seconds shows as "2:05".
		labelBuffer.append(time / 60).append(time % 60 < 10 ? ":0" : ":").append(time % 60);
		font.drawString(graphics, labelBuffer.toString(), w - 4, 2, Graphics.RIGHT | Graphics.TOP);

		graphics.setColor(0x404040);
		graphics.fillRect(4, y, w >> 1, 6);
		graphics.setColor(0x20c020);
		// The energy bar is full at 200, the same value endRound restores. The armour bar is full
		// at 100, and both span half the screen width.
		graphics.fillRect(4, y, ((w >> 1) * progress.energy) / 200, 6);
		graphics.setColor(0x4080ff);
		graphics.fillRect(4, y + 6, ((w >> 1) * progress.armour) / 100, 3);

		graphics.setColor(0xffffff);
		for (int life = 0; life < progress.lives; life++) {
			graphics.fillRect(w - 12 - life * 10, y, 8, 8);
		}
	}

	private void play()
	{
		game.readTimeLeft();
		game.readShieldTime();

		// The gun check comes first, so losing the gun as the time runs out gives game over.
		if (battle.objects[0][10] == 7) {
			finish(4);
		}
		else if (game.timeUp) {
			finish(3);
		}
		else if (game.isRightActive())
		{
			game.audioPlayer.stopAll();
			game.countdowns.pause();
			game.musicTick = 0;
			game.infoPanel.selected = 0;
			game.currentState = 8;
			game.setSoftKeys();
		}
		else if (battle.objects[0][10] == 0)
		{
			boolean left = game.isFlag2() || game.isFlag20(), right = game.isFlag5() || game.isFlag22();
			long now = System.currentTimeMillis();

			// Holding both directions or neither does not turn the gun.
			if (left != right)
			{
				// A new press turns at once, a held key every 400 ms
				if (game.inputFlags[2] || game.inputFlags[5] || game.inputFlags[20] || game.inputFlags[22]) {
					game.lastRepeatTime = 0;
				}

				if (game.canRepeat()) {
					// Left raises the angle; the result is kept within 0..90 in steps of 5.
					battle.cannonAngle = Math.max(0, Math.min(90, battle.cannonAngle + (left ? 5 : -5)));
				}
			}

			// Fires at most once per 250 ms, and only while a free row exists.
			if ((game.isActionFlagged() || game.isFireDown()) && freeRows > 0 && now - fireTime >= 250)
			{
				fireTime = now;
				battle.fireCannon(battle.spawnCount);
				battle.spawnCount++;
			}
		}

		game.resetInput();
	}

	// Level won (3): bonus, score and game saved. Game over (4): the clock stops.
	private void finish(int outcome)
	{
		HighScoreTable progress = game.playerProgress;

		// Keeps play from running again once an outcome is set.
		levelEnded = true;
		progress.addBonus();
		progress.applyPending();

		if (outcome == 3)
		{
			progress.saveGame();
			game.audioPlayer.playWinTune(1);
		}
		else
		{
			game.counterRunning = false;
			game.countdowns.clearValue(0);
			game.audioPlayer.playLoseTune(1);
		}

		show(outcome);
	}

	private void show(int subState)
	{
		game.subState = subState;
		stageState = 0;
		game.scrollIndex = 0;
		game.gameView.showStateMessage();
		game.setSoftKeys();
	}

	// Message panel of sub-states 0 (new game briefing), 1 (level briefing), 3 (level won), 4 (game over), with its soft keys.
	public final void drawMessagePanel(Graphics graphics)
	{
		int w = stageWidth, h = game.panelHeight, x = (game.screenWidth - w) >> 1, y = (game.screenHeight - h) >> 1;
		int wrapWidth = w - (GameCore.percentOf(w, 30) >> 1);

		// Text wrapped by GameScreen.showStateMessage, centred like the other text pages
		game.gameView.drawPanel(graphics, x, y, w, h);
		game.drawScrollBar(graphics, 0, y, game.screenWidth, h, game.screenWidth - wrapWidth, false, null, false);
		game.gameView.drawSoftKeysAt(graphics, x, y + h, x + w, y + h);

		// Fire still held from play does not skip the message
		if (stageState == 0)
		{
			if (!game.isActionFlagged() && !game.isFireDown()) {
				stageState = 1;
			}

			game.resetInput();
			return;
		}

		// Any of these inputs leaves the panel; without one it stays up.
		if (!game.isLeftActive() && !game.isRightActive() && !game.isAnyAction() && !game.isFlag21()) {
			return;
		}

		game.resetInput();

		switch (game.subState)
		{
			case 0:
			case 1:
				game.subState = 2;
				game.setSoftKeys();
				break;
			case 3:
				// After the last level the game moves to state 11; otherwise it shows the next
				// level's briefing.
				if (game.savedLevel >= levelSeconds.length - 1)
				{
					game.currentState = 11;
					game.musicTick = 0;
					game.scrollIndex = 0;
					game.gameView.showStateMessage();
				}
				else
				{
					game.savedLevel++;
					show(1);
					game.gameView.loadTick = 0;
					game.currentState = 5;
					game.gameView.resetSlide();
				}

				game.setSoftKeys();
				break;
			case 4:
				battle.unload();
				game.playerProgress.checkHighScore();
				break;
		}
	}
}
