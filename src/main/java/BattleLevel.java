/*
 * Runs one level of a cannon battle: a cannon anchored at the bottom-left corner fires shells
 * along its angle, while enemy units enter from the screen edges, take up positions or fly across,
 * and send shots, bombs and pickup drops toward the cannon. Every live thing is a row of the
 * shared objects table, with row 0 as the cannon, and has a sprite, a bounds row and a timer row
 * at the same index; new rows reuse the first row whose state is 7. allocate and loadImages must
 * run before resetLevel, which reads the sheets and the object rows. In active play, render runs
 * one frame in this order: spawning and firing, moving every row, drawing, then hit tests for
 * shells, the barrage and enemy shots, and finally the score.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Implementing the two table interfaces lets keyCodes, levelSeconds, pickupTimes, airTypes and
 * levelTable be read without qualification.
 */
public final class BattleLevel implements TextTables, LevelTable {

	public final GameCore game;
	/**
	 * Helper built with a back-reference to this level; it owns the slot rectangles, spawn lanes
	 * (startY), per-row timers, hit pairs and kill counts that the methods below read and write.
	 */
	public final MathUtil layout; 
	/**
	 * Sheet order: indices below baseSpriteCount hold the cannon sheet, then one sheet per enemy
	 * type (sheet 1 + type), then the pickup sheet, then the explosion sheet at baseSpriteCount +
	 * types + 1.
	 */
	public SpriteSheet[] images;
		
	/**
	 * Frame arrays loaded alongside each sheet and attached to it as its sprites.
	 */
	public Sprite[][] frames;
	public SpriteSet tempFrameSet;
	/**
	 * sprites has one animated sprite per objects row, at the same index; shieldSprites holds the
	 * single shield overlay drawn over the cannon.
	 */
	public AnimatedSprite[] sprites, shieldSprites;
	
	/**
	 * Columns of an objects row: 0 kind (0 cannon, 1 shell, 2 unit, 3 enemy shot, 4 pickup
	 * carrier, 5 pickup drop, -1 unused), 1 type, 2-3 position, 4-5 launch point, 6-7 previous
	 * position, 8-9 target, 10 state, 11 speed, 12 angle, 13 hit points, 14 direction, 15 flight
	 * time, 16 per-type counter, 17 arc end time, 18 line intercept, 19 line slope times 10000, 20
	 * spawn id. objectBounds holds the frame box x, y, width and height relative to the position;
	 * slots lists bomb droppers and their drops.
	 */
	public int[][] objects, objectBounds, slots;
	
	/**
	 * originX and originY anchor the cannon; resetLevel puts them at the left edge and the screen
	 * bottom. cannonWidth and cannonHeight come from cannon frame 7.
	 */
	public int originX = 0, originY = 0, cannonWidth = 0, cannonHeight = 0;
	/**
	 * cannonAngle is in degrees and selects the barrel frame; baseSpriteCount is the number of
	 * sheets loaded before the per-enemy-type sheets.
	 */
	public int cannonAngle = 0, baseSpriteCount = 1;
	
	/**
	 * shieldUsed and barrageUsed record which power-ups this level has already handed out;
	 * activatePowerUp reads them when the last pickup has been spawned.
	 */
	public boolean shieldActive = false, barrageActive = false, shieldUsed = false; 
	public boolean barrageUsed = false;
	/**
	 * Number of pickup carriers spawned so far this level; it indexes pickupTimes and never
	 * exceeds that row's length.
	 */
	public int pickupIndex = 0;
	/**
	 * barrageRow is the wave front row of the barrage, barrageTop its smallest radius and
	 * barrageStep the radius added per row; sideToggle picks which of the two startY lanes the
	 * next flyer uses.
	 */
	public int barrageRow = 0, barrageTop = 0, barrageStep = 0, sideToggle = 0; 
	public boolean shieldEnded;

	public int shieldSeconds = 0;
	/**
	 * fallSpeed is scratch space for updateMovement; lastSide is the side (0 or 1) of the previous
	 * spawn, used to alternate sides and to choose the post-barrage cooldown.
	 */
	public int fallSpeed = 0, lastSide = 0, spareCounter, levelTime;
	/**
	 * Spawn delays in frames; startLevel recomputes both from the screen width.
	 */
	public int minSpawnDelay = 30, maxSpawnDelay = 40; // frames
	/**
	 * direction and lastDirection alternate flyer headings; entryX, entryDir and entryY carry a
	 * drop point from a type 0 flyer to the type 1 unit it releases.
	 */
	public int direction, lastDirection = 0, entryX, entryDir, entryY;
	
	/**
	 * spawnCount and enemyCount are passed as the spawn ids stored in column 20; slotCount is the
	 * number of used rows in slots; hitCount is the number of entries in layout.hitPairs for the
	 * shell being tested.
	 */
	public int spawnCount = 0, enemyCount = 0, unusedCount = 0, spawnCooldown, slotCount = 0, hitCount = 0;
	public int groundTypeCount = 0, airTypeCount = 0;
	
	/**
	 * Distance a shell moves each frame along its angle.
	 */
	public int shotSpeed = 0;
	/**
	 * lastBarrageX is compared with -1 in computeSlotTarget; any other value makes type 6
	 * placement avoid it.
	 */
	public int lastBarrageX = -1, reserved = 0;
	/**
	 * Set by fireCannon and cleared by drawCannon after the flash frame has been drawn once.
	 */
	public boolean muzzleFlash = false;
	/**
	 * cannonX and cannonY are the barrel pivot, the centre of cannon frame 7; baseX to baseH are
	 * the cannon's hit box in screen space.
	 */
	public int cannonX = 0, cannonY = 0, baseX, baseY, baseW, baseH;
	
	/**
	 * The helper is built here with a reference to this level, so it can read and change the same
	 * fields.
	 */
	public BattleLevel(GameCore runtime) {
		game = runtime;
		layout = new MathUtil(game, this);
	}

	/**
	 * Resets the per-level timers, counters, power-up flags and layout from the tables indexed by
	 * game.savedLevel; the sheets and object rows must already exist.
	 */
	public final void startLevel() {
	    GameCore.log("Level::"+game.savedLevel);
	    
		// Shell speed is 4% of the scaled screen dimension, e.g. a scale of 320 gives 12 pixels
		// per frame.
		shotSpeed = (MathUtil.dimensionScale(game.screenWidth, game.screenHeight) * 4) / 100;
			
		log("turretFireElementSpeed::"+shotSpeed);
		
		layout.startY = new int[2]; 
				
		// Time allowed for the level, in seconds; spawnPickup measures elapsed time against this
		// value.
		game.timeLeft = levelSeconds[game.savedLevel][0];
		
		cannonAngle = 45;		
		game.playerProgress.armour = 0;
		// Level indices 4 and up start with 100 armour; drawCannon shows damage overlays only
		// while armour is at or below 0.
		if (game.savedLevel >= 4) {
			game.playerProgress.armour = 100;
		}
		
		airTypeCount = 0;
		groundTypeCount = 0;
		
		// keyCodes stores two resource ids per enemy type, so half its length is the type count;
		// each type is counted as air or ground from airTypes.
		for (int type = 0; type < keyCodes[game.savedLevel].length / 2; type++)
		{
			if (airTypes[type] == 1) {
				airTypeCount++;
			} else {
				groundTypeCount++;
			}
		}

		// One slot rectangle per ground type on level 0 and one fewer from level 1 on.
		int slotLimit = game.savedLevel < 1 ? groundTypeCount : groundTypeCount - 1;
		
		layout.slotRects = new int[slotLimit][4];
		slotCount = 0;
		game.startTime = 0;
		game.timeUp = false;
		enemyCount = 0;
		spawnCount = 0;
		// Delays scale with width: a 240-pixel screen gives 1042 * 240 / 10000 = 25 frames and
		// 1666 * 240 / 10000 = 39 frames.
		minSpawnDelay = (1042 * game.screenWidth) / 10000;
		maxSpawnDelay = (1666 * game.screenWidth) / 10000;
		game.musicTick = 0;
		game.playerProgress.totalScore = 0;
		
		shieldActive = false;
		barrageActive = false;
		shieldUsed = false;
		barrageUsed = false;		
		pickupIndex = 0;
		
		// The barrage starts with its front at row 9 so drawBarrage's nine rows begin at row 0.
		barrageRow = 9;
				
		// With a scale of 320 this gives a first radius of 54 and 9 pixels per row.
		barrageTop = (MathUtil.dimensionScale(game.screenHeight, game.screenWidth) * 17) / 100;
		
		barrageStep = (MathUtil.dimensionScale(game.screenHeight, game.screenWidth) * 3) / 100;
		
		// The timer call sets countdown slot 1 to 5 seconds and clears shieldEnded; shieldSeconds
		// is then zeroed, so only those two effects remain.
		startShieldTimer();

		shieldSeconds = 0;
		layout.resetLayout();
		// A short first cooldown; trySpawn sets the full delay itself when no enemy is active.
		spawnCooldown = 2;
	}
			
	/**
	 * Moves an enemy shot one frame along the straight line stored by aimAtGun, then frees it once
	 * it is below the screen or past the left edge.
	 */
	private void moveObject(int objectIndex)
	{
		// Keep the position from before this step.
		objects[objectIndex][6] = objects[objectIndex][2];
		objects[objectIndex][7] = objects[objectIndex][3];

		int slope = objects[objectIndex][19];
		int intercept = objects[objectIndex][18];
		
		// A nonzero slope means the shot follows the line y = slope * x / 10000 + intercept.
		if (slope != 0)
		{
			// Types 4 and 5 fall from above, so y is stepped and x solved from the line; the extra
			// -1 turns direction -1 into downward travel, e.g. speed 3 gives y += 3.
			if ((objects[objectIndex][1] == 5) || (objects[objectIndex][1] == 4))
			{
				objects[objectIndex][3] = objects[objectIndex][3] + (objects[objectIndex][11] * objects[objectIndex][14] * -1);				
				objects[objectIndex][2] = ((objects[objectIndex][3] - intercept) * 10000) / slope;
			}
			else
			{
				// Other types step x by speed * direction (leftward for direction -1) and read y
				// off the line.
				objects[objectIndex][2] = objects[objectIndex][2] + (objects[objectIndex][11] * objects[objectIndex][14]);
				objects[objectIndex][3] = (slope * objects[objectIndex][2]) / 10000 + intercept;				
			}
		}
		else
		{
			// With a zero slope the shot moves along one axis only.
			if ((objects[objectIndex][1] == 5) || (objects[objectIndex][1] == 4)) {
				objects[objectIndex][3] = objects[objectIndex][3] + (objects[objectIndex][11] * objects[objectIndex][14]);	
			}
			else {
				objects[objectIndex][2] = objects[objectIndex][2] + (objects[objectIndex][11] * objects[objectIndex][14]);
			}
		}
				
		// State 7 frees the row for reuse.
		if (objects[objectIndex][3] > game.screenHeight || objects[objectIndex][2] < 0) { 
			objects[objectIndex][10] = 7;
		}
	}
		
	/**
	 * Removes a dropper's row from slots and moves later rows up one place, so used rows stay
	 * packed at the front; a host with no row is ignored.
	 */
	private void removeSlot(int objectIndex)
	{
		int row = -1;
		
		for (int slot = 0; slot < 5; slot++)
		{
			if (slots[slot][0] == objectIndex)
			{
				row = slot;
				break;
			}			
		}
		
		if (row == -1) {
			return;
		}
		
		slots[row][1] = 0;
		
		// Clears the found row before any shift; when the row was the last used one, this is all
		// that empties it.
		for (int slot = 0; slot < 5; slot++) {
			slots[row][slot] = -1;
		}
		
		// Shift example: with slotCount 3 and row 0 removed, rows 1 and 2 move to rows 0 and 1,
		// row 2 is cleared and slotCount becomes 2.
		if (row < slotCount - 1)
		{
			for (int slot = row; slot < slotCount - 1; slot++)
			{
				for (int inner = 0; inner < 5; inner++) {
					slots[slot][inner] = slots[slot + 1][inner];
				}
			}
			
			for (int inner = 0; inner < 5; inner++) {
				slots[slotCount - 1][inner] = -1;
			}
		}
		
		slotCount--;
	}
	
	/**
	 * Releases bomb number count (1 to 3) from a type 5 dropper. The bomb takes the first free
	 * row, and the dropper's row in slots records each bomb so earlier ones can be re-aimed.
	 */
	private void dropBomb(int hostIndex, int parentIndex, int count)
	{
		int parentId = parentIndex;
		
		// Finds the first free row; if none is free, parentIndex stays at the passed id.
		for (int objectIndex = 1; objectIndex < objects.length; objectIndex++)
		{
			if (objects[objectIndex][10] == 7)
			{
				parentIndex = objectIndex;				
				break;
			}
		}

		Rect hitBBox = null, bbox;		
		objects[parentIndex][1] = objects[hostIndex][1];
		objects[parentIndex][0] = 3;
		// The passed id is kept as the spawn id, which resolveHit uses to pick among several hits.
		objects[parentIndex][20] = parentId;
		
		int spriteId = 1 + objects[hostIndex][1];
		bbox = MathUtil.frameRect(images[spriteId], MathUtil.spriteFrame(objects[hostIndex][1]), 0);			
		
		objectBounds[parentIndex][0] = bbox.x;
		objectBounds[parentIndex][1] = bbox.y;
		objectBounds[parentIndex][2] = bbox.width;
		objectBounds[parentIndex][3] = bbox.height;
		
		hitBBox = MathUtil.modelRect(sprites[hostIndex], 2);
		// The bomb starts at the centre of the dropper's hit box, lowered by half the bomb's own
		// height.
		objects[parentIndex][2] = objects[hostIndex][2] + hitBBox.x + (hitBBox.width >> 1);
		objects[parentIndex][3] = objects[hostIndex][3] + hitBBox.y + (hitBBox.height	>> 1) + (bbox.height >> 1);
		// Speed is table column 5 scaled by the screen dimension, e.g. 500 * 320 / 100000 = 1
		// pixel per frame.
		objects[parentIndex][11] = (LevelTable.levelTable[objects[hostIndex][1]][5] * MathUtil.dimensionScale(game.screenWidth, game.screenHeight)) / 100000;
		objects[parentIndex][10] = 4;
		objects[parentIndex][4] = objects[parentIndex][2];
		objects[parentIndex][5] = objects[parentIndex][3];
		objects[parentIndex][6] = objects[parentIndex][2];
		objects[parentIndex][7] = objects[parentIndex][3];
		objects[parentIndex][15] = 0;
		// Direction -1 makes moveObject move types 4 and 5 downward.
		objects[parentIndex][14] = -1;
		objects[parentIndex][16] = 1;
		
		aimAtGun(parentIndex);
		
		// The first bomb opens a new slot row; later bombs join the row already opened for the
		// same host.
		if (count != 1)
		{
			int slot = 0;

			for (slot = 0; slot < 5; slot++)
			{
				if (slots[slot][0] == hostIndex) {
					break;
				}				
			}
			
			slots[slot][1 + count] = parentIndex;
			slots[slot][1] = count;
		}
		else
		{
			slots[slotCount][0] = hostIndex;
			slots[slotCount][1] = count;
			slots[slotCount][1 + count] = parentIndex;
			slotCount++;
		}
		
		int slot = -1;
		
		// Each later drop re-aims the earlier bombs at the cannon centre and stacks them 20 pixels
		// apart below the newest. For count 3, bomb 1 is placed 40 and bomb 2 is placed 20 below
		// bomb 3, with x solved from the new line.
		if (count > 1)
		{
			for (int i = 0; i < 5; i++)
			{
				if (slots[i][0] == hostIndex)
				{
					slot = i;
					break;
				}				
			}
					
			// Cannon centre from frame 7's offset plus half the cannon size.
			FrameSprite cannonFrame = images[0].getFrameSprite(7);
			int hostX = cannonFrame.offsetX + originX + (cannonWidth >> 1);
			int hostY = cannonFrame.offsetY + originY + (cannonHeight >> 1);
			
			for (int childIndex = 1; childIndex < count; childIndex++)
			{
				int childId = slots[slot][1 + childIndex];
				int angle = MathUtil.angleBetween(objects[childId][4], objects[childId][5], hostX, hostY);
		
				int offset = MathUtil.distanceAlong(angle, hostX, hostY);
		
				objects[childId][19] = angle;
				objects[childId][18] = offset;
				
				// A zero slope would divide by zero when solving x, so such a bomb keeps its
				// place.
				if (angle != 0)
				{			
					objects[childId][3] = objects[parentIndex][3] + (20 * (count - childIndex));
					objects[childId][2] = ((objects[childId][3] - offset) * 10000) / angle;
					
					objects[childId][6] = objects[childId][2];
					objects[childId][7] = objects[childId][3];
					
					aimAtGun(childId);
				}
			}
			
			// After the third bomb the dropper has nothing more to track, so its slot row is
			// released.
			if (count == 3) 
			{	
				removeSlot(hostIndex);
			}
		}
	}
	
	/**
	 * Stores in columns 18 and 19 the line from the object's current position to the centre of the
	 * cannon's frame-7 box, which moveObject and the stacking in dropBomb then follow.
	 */
	private void aimAtGun(int objectIndex)
	{
		int startX = objects[objectIndex][2], startY = objects[objectIndex][3];		
		Rect bbox = MathUtil.frameRect(images[0], 7, 3);
		
		int targetX = originX + bbox.x + (bbox.width	>> 1);
		int targetY = originY + bbox.y + (bbox.height	>> 1);
		
		int angle = MathUtil.angleBetween(startX, startY, targetX, targetY);		
		int offset = MathUtil.distanceAlong(angle, targetX, targetY);
				
		objects[objectIndex][18] = offset;
		objects[objectIndex][19] = angle;
	}
		
	/**
	 * Launches an enemy shot from the host unit into the first free row, tagged with the passed
	 * spawn id. Its start point, speed, bounds and path depend on the host type, and unit hosts
	 * switch to their firing state.
	 */
	private void fireShot(int hostIndex, int parentIndex)
	{
		int parentId = parentIndex;
		
		for (int index = 1; index < objects.length; index++)
		{
			if (objects[index][10] == 7)
			{
				parentIndex = index;
				break;
			}
		}

		Rect hitBBox = null, bbox = null;		
		objects[parentIndex][1] = objects[hostIndex][1];
		objects[parentIndex][0] = 3;
		objects[parentIndex][20] = parentId;
				
		switch (objects[hostIndex][1])
		{
			// Type 3 throws an arc at a fixed 70 degrees rather than a straight line.
			case 3:
				int spriteId = 1 + objects[hostIndex][1];				
				bbox = MathUtil.frameRect(images[spriteId], sprites[hostIndex].getCurrentFrame(), 2);			
							
				objects[parentIndex][2] = objects[hostIndex][2] + bbox.x;
				objects[parentIndex][3] = objects[hostIndex][3] + bbox.y;
				objects[parentIndex][11] = (LevelTable.levelTable[objects[hostIndex][1]][5] * MathUtil.dimensionScale(game.screenWidth, game.screenHeight)) / 100000;
				objects[parentIndex][10] = 4;
				objects[parentIndex][4] = objects[parentIndex][2];
				objects[parentIndex][5] = objects[parentIndex][3];
				objects[parentIndex][6] = objects[parentIndex][2];
				objects[parentIndex][7] = objects[parentIndex][3];
				objects[parentIndex][12] = 70;
				objects[parentIndex][15] = 0;
								
				// bottomY is the cannon's mid-height, where the arc is meant to end.
				int startY = objects[parentIndex][3];
				int bottomY = originY + objectBounds[0][1] + (cannonHeight >> 1);
				int	i = 100, offset = 0, endY = 0;

				// Find the first flight time at which the arc reaches the cannon's height
				while (true)
				{
					// Height reached after time i (in hundredths), with gravity 980. With no
					// launch term, i = 100 gives -490 and endY = startY + 4, and i = 200 gives
					// endY = startY + 19. The first i whose endY reaches bottomY becomes the arc
					// end time.
					offset = (objects[parentIndex][11] * MathUtil.sinScaled(objects[parentIndex][12]) * i) / 10000;
					offset = - ((980 * i * i) / 2) / 10000 + offset;
					
					endY = startY - offset / 100;
					
					if (endY >= bottomY) {
						break;
					}
					
					i += 100;
				}
				
				// updateMovement uses this end time to scale the horizontal travel and the time
				// step.
				objects[parentIndex][17] = i;
				objects[parentIndex][14] = -1;
				
				bbox = MathUtil.frameRect(images[spriteId], MathUtil.spriteFrame(objects[hostIndex][1]), 0);			
				
				objectBounds[parentIndex][0] = bbox.x;
				objectBounds[parentIndex][1] = bbox.y;
				objectBounds[parentIndex][2] = bbox.width;
				objectBounds[parentIndex][3] = bbox.height;	

				// The host enters firing state 4; drawUnit returns it to idle when the firing
				// animation ends.
				objects[hostIndex][10] = 4;		
				setSpriteForType(hostIndex, objects[hostIndex][1], 4);
				
				return;			 
			// Types 1, 2 and 6 fire a straight shot from the centre of the host's firing box in
			// its current frame.
			case 1:
			case 2:
			case 6:
				spriteId = 1 + objects[hostIndex][1];
				bbox = MathUtil.frameRect(images[spriteId], sprites[hostIndex].getCurrentFrame(), 2);			
				
				objects[parentIndex][2] = objects[hostIndex][2] + bbox.x + (bbox.width >> 1);
				objects[parentIndex][3] = objects[hostIndex][3] + bbox.y + (bbox.height	>> 1);
				objects[parentIndex][11] = (LevelTable.levelTable[objects[hostIndex][1]][5] * MathUtil.dimensionScale(game.screenWidth, game.screenHeight)) / 100000;
				objects[parentIndex][10] = 4;
				objects[parentIndex][4] = objects[parentIndex][2];
				objects[parentIndex][5] = objects[parentIndex][3];
				objects[parentIndex][6] = objects[parentIndex][2];
				objects[parentIndex][7] = objects[parentIndex][3];
				objects[parentIndex][15] = 0;
				objects[parentIndex][14] = -1;
				
				bbox = MathUtil.frameRect(images[spriteId], MathUtil.spriteFrame(objects[hostIndex][1]), 0);
				
				objectBounds[parentIndex][0] = bbox.x;
				objectBounds[parentIndex][1] = bbox.y;
				objectBounds[parentIndex][2] = bbox.width;
				objectBounds[parentIndex][3] = bbox.height;
				
				sprites[hostIndex].setX(objects[hostIndex][2]);
				sprites[hostIndex].setY(objects[hostIndex][3]);	
				objects[hostIndex][10] = 4;		
				
				setSpriteForType(hostIndex, objects[hostIndex][1], 4);				

				// Firing frames are drawn unmirrored.
				sprites[hostIndex].setTransform(0);
							
				break;			 
			// Types 4, 5 and 8 release from the centre of their hit box, lowered by half the shot
			// height; type 8 uses the pickup sheet, which sits after the per-type sheets.
			case 4:
			case 5:
			case 8:
				spriteId = (objects[hostIndex][1] == 8) ? 1 + keyCodes[game.savedLevel].length / 2 : 1 + objects[hostIndex][1];
				bbox = MathUtil.frameRect(images[spriteId], MathUtil.spriteFrame(objects[hostIndex][1]), 0);			
				
				objectBounds[parentIndex][0] = bbox.x;
				objectBounds[parentIndex][1] = bbox.y;
				objectBounds[parentIndex][2] = bbox.width;
				objectBounds[parentIndex][3] = bbox.height;
				
				hitBBox = MathUtil.modelRect(sprites[hostIndex], 2);
				objects[parentIndex][2] = objects[hostIndex][2] + hitBBox.x + (hitBBox.width >> 1);
				objects[parentIndex][3] = objects[hostIndex][3] + hitBBox.y + (hitBBox.height	>> 1) + (bbox.height >> 1);
				
				// A type 8 carrier releases a pickup drop (kind 5) that falls at 1% of the screen
				// dimension per frame toward the cannon's mid-height, stored in column 9.
				if (objects[hostIndex][1] == 8)
				{
					objects[parentIndex][0] = 5;
					objects[parentIndex][11] = (100 * MathUtil.dimensionScale(game.screenWidth,	game.screenHeight)) / 10000;
					objects[parentIndex][9] = originY + objectBounds[0][1] + (cannonHeight >> 1);	
				}				
				else {
					objects[parentIndex][11] = (LevelTable.levelTable[objects[hostIndex][1]][5] * MathUtil.dimensionScale(game.screenWidth, game.screenHeight)) / 100000;
				}
				
				objects[parentIndex][10] = 4;
				objects[parentIndex][4] = objects[parentIndex][2];
				objects[parentIndex][5] = objects[parentIndex][3];
				objects[parentIndex][6] = objects[parentIndex][2];
				objects[parentIndex][7] = objects[parentIndex][3];
				objects[parentIndex][15] = 0;
				objects[parentIndex][14] = -1;
				
				// For a pickup drop, updateShot clears this flag the first time the drop comes
				// near the cannon height.
				objects[parentIndex][16] = 1;
								
				if (objects[hostIndex][1] == 8)
				{
					sprites[parentIndex].model = images[spriteId];
					sprites[parentIndex].setX(objects[parentIndex][2]);
					sprites[parentIndex].setY(objects[parentIndex][3]);
					sprites[parentIndex].setFrame(1);
				}
								
				break;
			// Other types return after setting only kind, type and id, so the claimed row keeps
			// its old state.
			default:
				return;
		}
		
		// Straight-line shots (types 1, 2, 4, 5, 6, 8) get their line to the cannon here; type 3
		// has already returned.
		aimAtGun(parentIndex);
	}

	/**
	 * Advances a type 3 arc shot by one time step. Vertical position follows the launch-speed and
	 * gravity formula. Horizontal travel is rescaled so the shot reaches the cannon centre x at
	 * the arc end time.
	 */
	private void updateMovement(int objectIndex)
	{
		int frame = 0;		
		int endX, endY, dxSign, dxMag;
		int distX = 0, signedX, signedY = 0;

		objects[objectIndex][6] = objects[objectIndex][2];
		objects[objectIndex][7] = objects[objectIndex][3];
					
		// Column 15 is the flight time so far, starting at 0.
		fallSpeed = objects[objectIndex][15];

		frame = objects[objectIndex][12];
		Rect bbox = MathUtil.frameRect(images[0], 7, 3);
		
		int targetX = originX + bbox.x + (bbox.width >> 1);
	
		dxSign = objects[objectIndex][4] - targetX; 
		// Horizontal speed from the launch angle; signedX is the horizontal distance covered by
		// the arc end time and signedY the distance covered so far.
		dxMag  = (objects[objectIndex][11] * MathUtil.cosScaled(frame)) / 10000;
		signedX = (dxMag * objects[objectIndex][17]) / 100;
		signedY = (dxMag * fallSpeed) / 100;

		// Rescales to the real gap: with start x 200, target x 20 (gap 180), signedX 90 and
		// signedY 45, the shot moves 180 * 45 / 90 = 90 left, to x 110, halfway at half time.
		if (signedX != 0) {
			signedY = (dxSign * signedY) / signedX;
		}

		endX = objects[objectIndex][4] - signedY;
		
		distX = (objects[objectIndex][11] * MathUtil.sinScaled(frame)) * fallSpeed / 10000;
		// Same height formula as in fireShot, measured from the launch point.
		endY = objects[objectIndex][5] - ((distX - ((980 * fallSpeed * fallSpeed) / 2) / 10000) / 100);
		
		// The time step is one thirtieth of the end time, e.g. 600 gives steps of 20, so the arc
		// reaches cannon height in about 30 frames.
		objects[objectIndex][15] = fallSpeed + (objects[objectIndex][17] / 30);
		
		// Once the shot is below the screen, the row is freed instead of moved.
		if (objects[objectIndex][3] < game.screenHeight)
		{
			objects[objectIndex][2] = endX;
			objects[objectIndex][3] = endY;
		}
		else
		{
			objects[objectIndex][10] = 7;
		}
	}
	
	/**
	 * Moves one enemy shot or pickup drop by type; exploding (5) and free (7) rows are left alone.
	 */
	private void updateShot(int objectIndex)
	{
		if ((objects[objectIndex][10] == 7) || (objects[objectIndex][10] == 5)){
			return;
		}
			
		switch (objects[objectIndex][1])
		{
			case 1:
			case 2:
			case 4:
			case 5:
			case 6:
				moveObject(objectIndex);
				break;
			case 3:
				updateMovement(objectIndex);
				break;
			// A pickup drop falls straight down by its speed each frame toward column 9.
			case 8:				
				int spriteId = 1 + (keyCodes[game.savedLevel].length / 2);
				FrameSprite frame = images[spriteId].getFrameSprite(2);

				objects[objectIndex][7] = objects[objectIndex][3];
				objects[objectIndex][3] += objects[objectIndex][11];												
				
				// Within 40 pixels of the target height, the drop switches once to frame 2 of the
				// pickup sheet; the cleared column 16 stops the switch from repeating.
				if (objects[objectIndex][3] >= objects[objectIndex][9] - 40)
				{
					if (objects[objectIndex][16] == 1)
					{
						sprites[objectIndex].model = images[1 + keyCodes[game.savedLevel].length / 2];
						sprites[objectIndex].setFrame(2);
						sprites[objectIndex].setX(objects[objectIndex][2]);
						sprites[objectIndex].setY(objects[objectIndex][3]);
						objects[objectIndex][16] = 0;
					}
					else
					{
						sprites[objectIndex].setY(objects[objectIndex][3]);
					}
				}
				
				if (objects[objectIndex][1] == 8)
				{
					sprites[objectIndex].setX(objects[objectIndex][2]);
					sprites[objectIndex].setY(objects[objectIndex][3]);
				}
				
				// The drop is freed once it passes the target height by the height of frame 2.
				if (objects[objectIndex][3] >= objects[objectIndex][9] + frame.height)
				{
					objects[objectIndex][10] = 7;
				}
				
				break;
		}
	}
	
	/**
	 * Draws an enemy shot or pickup drop: a static frame while it flies, its animated sprite for a
	 * pickup drop, and the explosion animation in state 5, freeing the row when that animation
	 * ends.
	 */
	private void drawObject(Graphics graphics, int objectIndex)
	{
		int frame = MathUtil.spriteFrame(objects[objectIndex][1]);
		// Type 8 draws from the pickup sheet after the per-type sheets; other types use sheet 1 +
		// type.
		int sprite = (objects[objectIndex][1] == 8) ? 1 + keyCodes[game.savedLevel].length / 2 : 1 + objects[objectIndex][1];
				
		if ((objects[objectIndex][0] != 5) && (objects[objectIndex][10] < 5)) {
			images[sprite].drawFrame(graphics, frame, objects[objectIndex][2], objects[objectIndex][3], 0);
		}
		else if (objects[objectIndex][10] != 5)
		{
			sprites[objectIndex].advance(game.lastKey);			
			sprites[objectIndex].paint(graphics);
		}
		
		if (objects[objectIndex][10] == 5) 
		{
			boolean valid = sprites[objectIndex].advance(game.lastKey);
					
			if (valid == false)
			{
				objects[objectIndex][10] = 7;
				
				// A pickup drop whose explosion finishes grants a power-up, so shooting the drop
				// is what activates it.
				if (objects[objectIndex][0] == 5) {
					activatePowerUp();
				}
			}
							
			sprites[objectIndex].paint(graphics);
		}
	}
	
	/**
	 * Animates a unit or pickup carrier and handles the end of its animation: firing units return
	 * to idle, and exploded units free their row.
	 */
	private void drawUnit(Graphics graphics, int objectIndex)
	{
		boolean valid = sprites[objectIndex].advance(game.lastKey);
		
		if (valid == false)
		{			
			// A finished firing animation puts unit types 1, 2, 3 and 6 back to idle state 0 with
			// their idle frame, so updateTurrets can fire them again.
			if (objects[objectIndex][10] == 4)
			{
				if (objects[objectIndex][0] == 2)
				{
					switch (objects[objectIndex][1])
					{
						case 1:
							objects[objectIndex][10] = 0;							
							setSpriteForType(objectIndex, objects[objectIndex][1], 0);
							// Type 1 idles unmirrored.
							sprites[objectIndex].setTransform(0);
							break;
						case 2:
						case 3:
						case 6:
							objects[objectIndex][10] = 0;							
							setSpriteForType(objectIndex, objects[objectIndex][1], 0);
							break;
					}
				}	
			}
			else if (objects[objectIndex][10] == 5)
			{
				objects[objectIndex][10] = 7;
				
				if (objects[objectIndex][1] == 5) {
					removeSlot(objectIndex);
				}				
			}
		}
					
		sprites[objectIndex].paint(graphics);
	}
	
	/**
	 * Moves a unit that is still entering (states 1 to 3) according to its type and refreshes its
	 * hit box; in idle or firing states only types 1 and 2 refresh their boxes.
	 */
	private void updateUnit(int objectIndex)
	{
		int offset = 0;		
		Rect bbox = null;

		// States 1..3: the unit is still moving
		if ((objects[objectIndex][10] > 0) && (objects[objectIndex][10] <= 3))
		{
			switch (objects[objectIndex][1])
			{
				// Type 0 flies across and releases up to three type 1 units, one each time it
				// passes its next drop x in column 8; column 16 counts the releases.
				case 0: 															
					int spriteId = 1 + objects[objectIndex][1];

					FrameSprite shipFrame = images[spriteId].getFrameSprite(0);
					
					objects[objectIndex][2] = objects[objectIndex][2] + (objects[objectIndex][11] * objects[objectIndex][14]);
					sprites[objectIndex].setX(objects[objectIndex][2]);
								
					if (objects[objectIndex][16] < 3 && ((objects[objectIndex][14] == 1 && objects[objectIndex][2] > objects[objectIndex][8]) ||
						(objects[objectIndex][14] == -1 && objects[objectIndex][2] < objects[objectIndex][8]))) 
					{ 	  
						FrameSprite hitFrame;  					
						Rect hitBBox; 
						
						hitBBox = MathUtil.modelRect(sprites[objectIndex], 2);
						
						// The release point, the centre of the flyer's hit box at the drop x, is
						// handed to initObject through the entry fields.
						entryX = objects[objectIndex][8] + hitBBox.x + (hitBBox.width >> 1);					
						entryDir = objects[objectIndex][14]; 
						entryY = objects[objectIndex][3];
						 					
						initObject(spawnCount, 1);
						objects[objectIndex][16] = objects[objectIndex][16] + 1;
						spawnCount += 1;
		
						hitFrame = images[1].getFrameSprite(MathUtil.spriteOffset(objects[objectIndex][1]));
		
						// Drops stay between the screen middle plus half a frame and the right
						// edge minus half a frame.
						int fxMin = (game.screenWidth >> 1) + (hitFrame.width >> 1);
						int fxMax = game.screenWidth - (hitFrame.width >> 1);
					
						int freeWidth = hitBBox.width;
						
						// The next drop x lies at least one hit-box width ahead, plus a random gap
						// up to the remaining room; e.g. drop x 150, width 20 and limit 230 allow
						// a gap up to 60, and reaching the limit stops further drops by setting
						// the count to 3.
						if (objects[objectIndex][14] == 1)
						{
							objects[objectIndex][8] = objects[objectIndex][8] + freeWidth + MathUtil.randomBelow(fxMax - objects[objectIndex][8] - freeWidth);					
							if (objects[objectIndex][8] >= fxMax) {
								objects[objectIndex][16] = 3;
							}
						}
						else
						{
							offset = MathUtil.randomBelow(objects[objectIndex][8] - fxMin - freeWidth);
							objects[objectIndex][8] = objects[objectIndex][8] - (freeWidth + offset);
							if (objects[objectIndex][8] <= fxMin) {
								objects[objectIndex][16] = 3;
							}
						}
					}
									
					// Freed once a full frame width past the edge it is heading for.
					if (((objects[objectIndex][14] == 1) && (objects[objectIndex][2] >= game.screenWidth		+ shipFrame.width))	||
						((objects[objectIndex][14] == -1) && (objects[objectIndex][2] <= -shipFrame.width)))
					{
						objects[objectIndex][10] = 7;					
					}
					
					return;
				// Type 1 is a dropped unit: state 1 plays its entry animation, state 2 descends to
				// column 9, and state 3 walks left to column 8, then it idles in state 0.
				case 1:
					bbox = MathUtil.frameRect(images[2], sprites[objectIndex].getCurrentFrame(), 0);
					objectBounds[objectIndex][0] = bbox.x;
					objectBounds[objectIndex][1] = bbox.y;
					objectBounds[objectIndex][2] = bbox.width;
					objectBounds[objectIndex][3] = bbox.height;
					
					// When the entry animation ends, the unit starts descending with frame 1.
					boolean valid = sprites[objectIndex].advance(game.lastKey);				
					if (valid == false)	{
						if (objects[objectIndex][10] == 1)
						{
							objects[objectIndex][3] = objects[objectIndex][3] + objects[objectIndex][11];
							objects[objectIndex][10] = 2;	
							sprites[objectIndex].setFrame(1);
						} 
					}				
										
					// Walking moves left by speed, whatever the direction column holds.
					if (objects[objectIndex][10] == 3)
					{
						objects[objectIndex][2] = objects[objectIndex][2] - objects[objectIndex][11];
						sprites[objectIndex].setX(objects[objectIndex][2]);
						if (objects[objectIndex][2] <= objects[objectIndex][8])
						{
							sprites[objectIndex].setFrame(2);
							sprites[objectIndex].setTransform(0);
							objects[objectIndex][10] = 0;
						}
					}
									
					if (objects[objectIndex][3] <= objects[objectIndex][9])
					{
						if (objects[objectIndex][10] == 2)
						{
							objects[objectIndex][3] = objects[objectIndex][3] + objects[objectIndex][11];
							sprites[objectIndex].setY(objects[objectIndex][3]);
						}
						
						// On landing inside slot rectangle 0 horizontally it idles there;
						// otherwise it walks to a random x inside that rectangle, kept half its
						// width from the edges.
						if (objects[objectIndex][3] >= objects[objectIndex][9])
						{					
							if ((objects[objectIndex][2] > layout.slotRects[0][0]) &&		    
								(objects[objectIndex][2] < layout.slotRects[0][0] + layout.slotRects[0][2]))
							{
								sprites[objectIndex].setFrame(2);
								sprites[objectIndex].setTransform(0);
								objects[objectIndex][10] = 0;
						 	}
							else
							{
								sprites[objectIndex].setFrame(4);
								sprites[objectIndex].setTransform(0);
								objects[objectIndex][10] = 3;
								objects[objectIndex][8] = layout.slotRects[0][0] + MathUtil.randomBelow(layout.slotRects[0][2] - objectBounds[objectIndex][2]) + (objectBounds[objectIndex][2] >> 1);
							}
						}
					}
									
					return; 
				// Types 2, 3 and 6 walk in from the right at speed * direction and turn idle once
				// past their target x.
				case 2:
				case 3:
				case 6:
					objects[objectIndex][2] = objects[objectIndex][2] + (objects[objectIndex][11] * objects[objectIndex][14]);
					sprites[objectIndex].setX(objects[objectIndex][2]);
					sprites[objectIndex].setY(objects[objectIndex][3]);
					
					if ((objects[objectIndex][2] < objects[objectIndex][8]) && (objects[objectIndex][10] != 0))
					{
						objects[objectIndex][10] = 0;
						setSpriteForType(objectIndex, objects[objectIndex][1], 0);
					}

					bbox = MathUtil.frameRect(images[1 + objects[objectIndex][1]], sprites[objectIndex].getCurrentFrame(), 0);
					objectBounds[objectIndex][0] = bbox.x;
					objectBounds[objectIndex][1] = bbox.y;
					objectBounds[objectIndex][2] = bbox.width;
					objectBounds[objectIndex][3] = bbox.height;
									
					return;
				// Types 4 and 8 fly across until they reach the target beyond the far edge, then
				// free the row.
				case 4: 			
				case 8:
					if (objects[objectIndex][10] == 3) 
					{
						objects[objectIndex][2] = objects[objectIndex][2] + (objects[objectIndex][11] * objects[objectIndex][14]);
						sprites[objectIndex].setX(objects[objectIndex][2]);
											
						if (((objects[objectIndex][14] == -1) && (objects[objectIndex][2] <= objects[objectIndex][8])) ||
							((objects[objectIndex][14] == 1) && (objects[objectIndex][2] >= objects[objectIndex][8]))) 
						{
							objects[objectIndex][10] = 7;						
						}					
					}				
							 					
					return;
				// Type 5 also releases its slot row when it leaves.
				case 5: 
					if (objects[objectIndex][10] == 3) 
					{
						objects[objectIndex][2] = objects[objectIndex][2] + (objects[objectIndex][11] * objects[objectIndex][14]);
						sprites[objectIndex].setX(objects[objectIndex][2]);
						
						if (((objects[objectIndex][14] == -1) && (objects[objectIndex][2] <= objects[objectIndex][8])) ||
							((objects[objectIndex][14] == 1) && (objects[objectIndex][2] >= objects[objectIndex][8]))) 
						{
							objects[objectIndex][10] = 7;
							removeSlot(objectIndex);
						}					
					}				
					
					return;
			}
			
			return;
		}
		
		// Only idle (0) and firing (4) rows go on to refresh their hit box.
		if ((objects[objectIndex][10] != 0) && (objects[objectIndex][10] != 4)) {
			return;
		}
				
		switch	(objects[objectIndex][1])
		{
			case 1:
				bbox = MathUtil.frameRect(images[2], sprites[objectIndex].getCurrentFrame(), 0);
				objectBounds[objectIndex][0] = bbox.x;
				objectBounds[objectIndex][1] = bbox.y;
				objectBounds[objectIndex][2] = bbox.width;
				objectBounds[objectIndex][3] = bbox.height;				
				break;
			case 2:
				bbox = MathUtil.frameRect(images[3], sprites[objectIndex].getCurrentFrame(), 0);
				objectBounds[objectIndex][0] = bbox.x;
				objectBounds[objectIndex][1] = bbox.y;
				objectBounds[objectIndex][2] = bbox.width;
				objectBounds[objectIndex][3] = bbox.height;
								
				break;
		} 		
	}
	  
	/**
	 * Puts a row's sprite on its type's sheet and picks the frame for state 3 (moving), 4 (firing)
	 * or 0 (idle); other states keep the current frame. Types 0, 5 and 8 use frame 0 in every
	 * state, type 4 frame 1, types 2, 3 and 6 frames 0, 1 and 2, and type 1 frames 1, 0 and 2.
	 */
	private void setSpriteForType(int index, int type, int state)
	{
		int offset = (type == 8) ? 1 + keyCodes[game.savedLevel].length / 2 : 1 + type;
		sprites[index].model = images[offset];
	
		switch (type)
		{
			case 0:
				switch (state) {
					case 3:
						sprites[index].setFrame(0);
						break;
					case 4:
						sprites[index].setFrame(0);
						break;
					case 0:
						sprites[index].setFrame(0);
						break;
				}
				break;
			case 1:
				switch (state) {
					case 3:
						sprites[index].setFrame(1);
						break;
					case 4:
						sprites[index].setFrame(0);
						break;
					case 0:
						sprites[index].setFrame(2);
						break;
				}
				break;
			case 2:
				switch (state) {
					case 3:
						sprites[index].setFrame(0);
						break;
					case 4:
						sprites[index].setFrame(1);
						break;
					case 0:
						sprites[index].setFrame(2);
						break;					
				}
				break;
			case 3:
				switch (state)
				{
					case 3:
						sprites[index].setFrame(0);
						break; 
					case 4:
						sprites[index].setFrame(1);
						break;
					case 0:
						sprites[index].setFrame(2);						
						break;
				}
				break;			
			case 4:
				switch (state) {
					case 0:
						sprites[index].setFrame(1);
						break;
					case 4:
						sprites[index].setFrame(1);
						break;
					case 3:
						sprites[index].setFrame(1);
						break;
					} 
				break;
			case 5:
				switch (state) {
					case 3:
						sprites[index].setFrame(0);
						break;
					case 4:
						sprites[index].setFrame(0);
						break;
					case 0:
						sprites[index].setFrame(0);
						break;
				}
				break;
			case 6:
				switch (state) {
					case 3:
						sprites[index].setFrame(0);
						break;
					case 4:
						sprites[index].setFrame(1);
						break;
					case 0:
						sprites[index].setFrame(2);
						break;					
				}
				
				break;
			case 8:
				switch (state)
				{
					case 3:
						sprites[index].setFrame(0);
						break;
					case 4:
						sprites[index].setFrame(0);
						break;
					case 0:
						sprites[index].setFrame(0);
						break;				
				}
				
				break;
		}
		
		// Transform 0 when facing left (direction -1), otherwise transform 2.
		sprites[index].setTransform((objects[index][14] == -1) ? 0 : 2);
		return;
	}
	
	/**
	 * Picks a random resting point inside the slot rectangle for the type: rectangle 0 for types 0
	 * to 2, 1 for type 3 and 2 for type 6. x is the sprite centre and y its bottom edge.
	 */
	private void computeSlotTarget(int index, int type, int width, int height)
	{
		int x = -1, y = -1;
		
		switch (type)
		{
			case 0:
			case 1:
			case 2:
				// E.g. rectangle left 100, object width 20 and a random offset of 30 give x = 100
				// + 30 + 10 = 140.
				x = layout.slotRects[0][0] + MathUtil.randomBelow(layout.slotRects[0][2] - width) + (width >> 1);
				y = layout.slotRects[0][1] + MathUtil.randomBelow(layout.slotRects[0][3] - height) + height;
				break;
			case 3:
				x = layout.slotRects[1][0] + MathUtil.randomBelow(layout.slotRects[1][2] - width) + (width >> 1);
				y = layout.slotRects[1][1] + MathUtil.randomBelow(layout.slotRects[1][3] - height) + height;
				break;
			case 6:
				x = layout.slotRects[2][0] + MathUtil.randomBelow(layout.slotRects[2][2] - width) + (width >> 1);
				y = layout.slotRects[2][1] + MathUtil.randomBelow(layout.slotRects[2][3] - height) + height;

				// When lastBarrageX is set and within half a height of the chosen y, y is pushed
				// half a height down and/or up where the bounds allow.
				if (lastBarrageX != -1)
				{
					int offset = lastBarrageX - y;
					offset = (offset < 0)? offset * -1 : offset;
					
					if (offset < (height >> 1))
					{
						if (y + (height >> 1) < layout.slotRects[2][1] + layout.slotRects[0][3] - height) {
							y += (height >> 1);
						}
						
						if (y - (height >> 1) > layout.slotRects[2][1] + height) {
							y -= (height >> 1);
						}
					}
				}
				
				break;
		}
		
		// Type 0 stores both coordinates as its target; type 1 keeps the drop x and targets only
		// y; walkers get their target x and have their current y placed directly, since they walk
		// in at that height.
		if (type == 0)
		{
			objects[index][8] = x; 
			objects[index][9] = y;						
		}
		else if (type == 1) 
		{
			objects[index][8] = entryX; 
			objects[index][9] = y;			
		}
		else
		{
			objects[index][8] = x;
			objects[index][3] = y;									
		}		
	}
	
	/**
	 * Places a new enemy of the given type in the first free row, tagged with the passed spawn id,
	 * with its start position, target, speed, hit points, sprite and bounds. If no row is free,
	 * the passed index itself is used as the row.
	 */
	private void initObject(int hostIndex, int type)
	{
		int hostId = hostIndex;

		for (int index = 1; index < objects.length; index++)
		{
			if (objects[index][10] == 7)
			{
				hostIndex = index;
				break;
			}
		}

		// The row's timers start at zero, so readyToFire measures from this spawn.
		layout.timers[hostIndex][0] = 0;
		layout.timers[hostIndex][1] = 0;
		layout.timers[hostIndex][2] = 0;
		layout.timers[hostIndex][3] = 0;
			
		objects[hostIndex][0] = 2;
		objects[hostIndex][20] = hostId;
		
		switch (type)
		{
			// Type 1 appears at the drop point recorded by a type 0 flyer, one frame-3 height
			// below it, facing the flyer's direction.
			case 1: 
				Rect frameBBox1 = null;
				FrameSprite ufoFrame1 = images[2].getFrameSprite(3);

				frameBBox1 = MathUtil.frameRect(images[1 + type], MathUtil.spriteOffset(type), 0);							
				
				objects[hostIndex][1] = 1;							
				objects[hostIndex][14] = entryDir; 
				objects[hostIndex][2] = entryX;
				objects[hostIndex][3] = ufoFrame1.height + entryY;
				objects[hostIndex][10] = 1;
				// Speed is table column 4 as a fraction of width over 10000, e.g. 500 on a
				// 240-pixel screen gives 12.
				objects[hostIndex][11] = (LevelTable.levelTable[type][4] * game.screenWidth) / 10000;

				computeSlotTarget(hostIndex, type, frameBBox1.width, frameBBox1.height);

				objects[hostIndex][13] = LevelTable.levelTable[1][0];

				sprites[hostIndex].model = images[2];
				sprites[hostIndex].setFrame(3);
				sprites[hostIndex].setX(objects[hostIndex][2]);
				sprites[hostIndex].setY(objects[hostIndex][3]);
				
				int dir = (objects[hostIndex][14] == 1) ? 2 : 0;
				sprites[hostIndex].setTransform(dir);

				objectBounds[hostIndex][0] = frameBBox1.x;
				objectBounds[hostIndex][1] = frameBBox1.y;
				objectBounds[hostIndex][2] = frameBBox1.width;
				objectBounds[hostIndex][3] = frameBBox1.height;

				break;			
			// Types 2, 3 and 6 start just beyond the right edge and walk left in state 3; type 6
			// takes its box from mode 3 and its timer 1 from table column 2.
			case 2:
			case 3:
			case 6:
				Rect alienBBox = null;
				
				if (type == 6)
				{ 
					alienBBox = MathUtil.frameRect(images[1 + type], MathUtil.spriteOffset(type), 3);					
				}
				else {
					alienBBox = MathUtil.frameRect(images[1 + type], MathUtil.spriteOffset(type), 0);					
				}

				computeSlotTarget(hostIndex, type, alienBBox.width, alienBBox.height);

				objects[hostIndex][1] = type;
				
				objects[hostIndex][2] = game.screenWidth + alienBBox.x + alienBBox.width;
								
				objects[hostIndex][11] = (LevelTable.levelTable[type][4] * game.screenWidth) / 10000;
								
				objects[hostIndex][10] = 3;
				objects[hostIndex][13] = LevelTable.levelTable[type][0];
				objects[hostIndex][14] = -1;

				setSpriteForType(hostIndex, type, 3);
				sprites[hostIndex].setX(objects[hostIndex][2]);
				sprites[hostIndex].setY(objects[hostIndex][3]);

				objectBounds[hostIndex][0] = alienBBox.x;
				objectBounds[hostIndex][1] = alienBBox.y;
				objectBounds[hostIndex][2] = alienBBox.width;
				objectBounds[hostIndex][3] = alienBBox.height;

				if (type == 6) {
					layout.timers[hostIndex][1] = LevelTable.levelTable[type][2];
				}

				break;
			// Flyers: types 0, 4 and 5, plus the type 8 pickup carrier (kind 4).
			case 0:
			case 4: 
			case 5: 
			case 8: 
				if (type == 8) {
					objects[hostIndex][0] = 4;
				}
								
				int spriteId = type == 8 ? 1 + keyCodes[game.savedLevel].length / 2 : 1 + type;
				Rect barrageBBox = null;
							
				barrageBBox = MathUtil.frameRect(images[spriteId], MathUtil.spriteOffset(type), 0);					
				
				// After the first flyer, direction always differs from the last one, so flyers
				// alternate sides: a random pick that matches lastDirection is flipped.
				direction = MathUtil.randomBelow(100) < 50 ? -1 : 1;

				if (direction == lastDirection) {
					direction = -direction;
				}

				lastDirection = direction;

				objects[hostIndex][14] = direction;		
				objects[hostIndex][1] = type;
								
				// Starts at the right edge when heading left and at x 0 when heading right.
				objects[hostIndex][2] = direction == -1 ? game.screenWidth : 0;
				
				if (type == 0) {
					computeSlotTarget(hostIndex, type, barrageBBox.width, barrageBBox.height); 
				}
				else {							
					// Types 4, 5 and 8 head for a point one frame width beyond the far edge; type
					// 0 gets a drop target inside slot 0.
					objects[hostIndex][8] = direction == -1 ? (-barrageBBox.width) : (game.screenWidth + barrageBBox.width);
				}
								
				// Vertical lane 0 or 1, chosen by sideToggle.
				objects[hostIndex][3] = layout.startY[sideToggle];
				objects[hostIndex][10] = 3;
								
				if (type == 8)
				{			
					// The carrier has a fixed speed of 2.5% of width and no hit points.
					objects[hostIndex][11] = (250 * game.screenWidth) / 10000;
				}
				else 
				{
					objects[hostIndex][11] = (LevelTable.levelTable[type][4] * game.screenWidth) / 10000;
					objects[hostIndex][13] = LevelTable.levelTable[type][0];
				}
				
				// Column 16 starts at 1 for types 4, 5 and 8 (shot count or ready flag) and at 0
				// for type 0's release count.
				if (type != 0) {
					objects[hostIndex][16] = 1;  
				}
				else {
					objects[hostIndex][16] = 0;  					
				}
				
				if (type == 4)
				{	  
					layout.timers[hostIndex][1] = LevelTable.levelTable[type][2];
				}
								
				sprites[hostIndex].model = images[spriteId];
				sprites[hostIndex].setX(objects[hostIndex][2]);
				sprites[hostIndex].setY(objects[hostIndex][3]);
				
				dir = objects[hostIndex][14] == -1 ? 0 : 2;
				sprites[hostIndex].setTransform(dir);

				setSpriteForType(hostIndex, type, 3);
												
				objectBounds[hostIndex][0] = barrageBBox.x;
				objectBounds[hostIndex][1] = barrageBBox.y;
				objectBounds[hostIndex][2] = barrageBBox.width;
				objectBounds[hostIndex][3] = barrageBBox.height;
				
				break;			
		}
	}
	
	/**
	 * Launches a shell from the barrel tip along cannonAngle into the first free row, tagged with
	 * the passed id, and sets the muzzle flash for the next cannon draw.
	 */
	public final void fireCannon(int hostIndex)
	{
		int hostId = hostIndex;

		for (int index = 1; index < objects.length; index++)
		{
			if (objects[index][10] == 7)
			{
				hostIndex = index;
				break;
			}
		}
		
		objects[hostIndex][20] = hostId;
				
		// Barrel frame for the angle, e.g. 45 degrees gives 26 - 9 = 17 and 350 degrees gives 26 +
		// 2 = 28.
		int cannonFrame = (cannonAngle <= 90) ? 26 - (cannonAngle / 5) : 26 + (360 - cannonAngle) / 5;
		
		Rect cannonFrameBBox = MathUtil.frameRect(images[0], cannonFrame, 0);
		Rect bbox = MathUtil.frameRect(images[0], 7, 0);		
		cannonX	= bbox.x + (bbox.width >> 1) + originX;
		cannonY	= bbox.y + (bbox.height	>> 1) + originY;
		
		objects[hostIndex][0]  = 1;
		objects[hostIndex][12] = cannonAngle;
		objects[hostIndex][10] = 4;						
		objects[hostIndex][2]  = cannonX + cannonFrameBBox.x + (cannonFrameBBox.width >> 1);
		objects[hostIndex][3]  = cannonY + cannonFrameBBox.y + (cannonFrameBBox.height >> 1);

		// Columns 6 and 7 hold one step ahead here, so the line below runs along the flight
		// direction.
		objects[hostIndex][6] = objects[hostIndex][2] + ((shotSpeed * MathUtil.cosScaled(objects[hostIndex][12])) / 10000);
		objects[hostIndex][7] = objects[hostIndex][3] - ((shotSpeed * MathUtil.sinScaled(objects[hostIndex][12])) / 10000);
		objects[hostIndex][8] = game.pointerX;
		objects[hostIndex][9] = game.pointerY;
		
		// A pointer left of or below the shell is mirrored to the right or above it, e.g. shell x
		// 50 and pointer x 30 give target x 70.
		if (game.pointerX < objects[hostIndex][2]) {
			objects[hostIndex][8] = objects[hostIndex][2] + (objects[hostIndex][2] - game.pointerX);
		}
		
		if (game.pointerY > objects[hostIndex][3]) {
			objects[hostIndex][9] = objects[hostIndex][3] - (game.pointerY - objects[hostIndex][3]);
		}

		// Both distances are multiplied by 1000 / 5, that is 200.
		objects[hostIndex][21] = ((objects[hostIndex][8] - objects[hostIndex][2]) * 1000) / 5;
		objects[hostIndex][22] = ((objects[hostIndex][3] - objects[hostIndex][9]) * 1000) / 5;						
		
		int angle = -1;
		int offset = -1;
		
		// The line is computed only when the shell moves horizontally; a vertical shot keeps -1 in
		// both columns.
		if (objects[hostIndex][2] != objects[hostIndex][6])
		{
			angle  = MathUtil.angleBetween(objects[hostIndex][2], objects[hostIndex][3], objects[hostIndex][6], objects[hostIndex][7]);
			offset = MathUtil.distanceAlong(angle, objects[hostIndex][2], objects[hostIndex][3]);			
		}
		
		objects[hostIndex][18] = offset;
		objects[hostIndex][19] = angle;
				
		Rect shellFrameBBox = MathUtil.frameRect(images[0], 0, 2);
		objectBounds[hostIndex][0] = shellFrameBBox.x;
		objectBounds[hostIndex][1] = shellFrameBBox.y;
		objectBounds[hostIndex][2] = shellFrameBBox.width;
		objectBounds[hostIndex][3] = shellFrameBBox.height;		
		
		muzzleFlash = true;		
	}
				
	/**
	 * Draws a flying shell as frame 0 of the cannon sheet, or its impact animation in state 5,
	 * freeing the row when that animation ends.
	 */
	private void drawShell(Graphics graphics, int index)
	{
		if (objects[index][10] != 5) 
		{
			images[0].drawFrame(graphics, 0, objects[index][2], objects[index][3], 0);
		}
		else
		{
			boolean valid = sprites[index].advance(game.lastKey);
			
			if (valid == false) {
				objects[index][10] = 7;
			}
			
			sprites[index].paint(graphics);
		}
	}
	
	/**
	 * Steps a shell by shotSpeed along its angle (y decreases for upward angles) after saving the
	 * old position, which checkCollisions sweeps from; off the right edge or top it is freed.
	 */
	private void updateShell(int shotIndex)
	{
		objects[shotIndex][6] = objects[shotIndex][2];
		objects[shotIndex][7] = objects[shotIndex][3];

		if (objects[shotIndex][10] != 7)
		{
			objects[shotIndex][2] = objects[shotIndex][2] + ((shotSpeed * MathUtil.cosScaled(objects[shotIndex][12])) / 10000);
			objects[shotIndex][3] = objects[shotIndex][3] - ((shotSpeed * MathUtil.sinScaled(objects[shotIndex][12])) / 10000);
		}
	
		if (objects[shotIndex][2] > game.screenWidth || objects[shotIndex][3] < 0) {
			objects[shotIndex][10] = 7;
		}
	}
		
	/**
	 * Starts a 5-second shield countdown in countdown slot 1.
	 */
	private void startShieldTimer() 
	{
		shieldSeconds = 5;
		game.countdowns.setValue(1, shieldSeconds);		
		shieldEnded = false;
	}
	
	/**
	 * Grants the shield or the barrage when a pickup drop is destroyed. While the shield is up,
	 * the barrage is given. Once the level's last pickup has spawned, each power-up not yet used
	 * this level comes first. Otherwise the choice is a coin flip.
	 */
	private void activatePowerUp ()
	{
		if (shieldActive)
		{
			barrageActive = true;
			barrageRow = 9;
			log("********************Activated sonic barrage");
			
			if (barrageUsed == false) {
				barrageUsed = true;
			}
			return; 
		}		
		
		boolean alreadySet = false;
		
		if (pickupIndex <= pickupTimes[game.savedLevel].length)
		{
			// pickupIndex equals the length only after the last pickup of the level has been
			// spawned.
			if (pickupIndex ==  pickupTimes[game.savedLevel].length) {
							
				if (shieldUsed == false) {
					shieldActive = true;
					startShieldTimer();
					// Shield frame 2 is placed on the cannon origin.
					shieldSprites[0].setFrame(2);
					shieldSprites[0].setX(originX);
					shieldSprites[0].setY(originY);
					shieldUsed = true;
					log("**Activated Force field");
					alreadySet = true;
				} 
				else if (barrageUsed == false)
				{
					barrageActive = true;
					barrageRow = 9;
					log("Activated sonic barrage");
					
					if (barrageUsed == false) {
						barrageUsed = true;
					}
					
					alreadySet = true;
				}
			}	
			
			// Nothing chosen yet: pick shield or barrage with equal chance, even if that power-up
			// was already used.
			if (alreadySet == false)
			{
				if (MathUtil.randomBelow(2) == 0) 
				{
					shieldActive = true;
					startShieldTimer();
					shieldSprites[0].setFrame(2);
					shieldSprites[0].setX(originX);
					shieldSprites[0].setY(originY);
					log("****Activated Force field");
					
					if (shieldUsed == false) {
						shieldUsed = true;
					}
				} 
				else
				{
					barrageActive = true;
					barrageRow = 9;
					log("Activated sonic barrage");
					
					if (barrageUsed == false) {
						barrageUsed = true;
					}
				}			
			}
		}
	}

	/**
	 * Checks whether a target already has a recorded hit from the current shell, so a shell that
	 * overlaps it at several sample points records it once.
	 */
	private boolean isTargeted(int objectIndex)
	{
		for (int pair = 0; pair < hitCount; pair++)
		{
			if (layout.hitPairs[pair][1] == objectIndex) {
				return true;
			}
		}
		
		return false;
	}	
	
	/**
	 * Sweeps each live shell over the path it covered this frame, one pixel at a time, and records
	 * the units, shots and pickup drops whose boxes it overlaps; the earliest-spawned of them
	 * takes the hit.
	 */
	private void checkCollisions ()
	{
		// Up to ten hits per shell are recorded.
		layout.hitPairs = new int[10][2]; 

		for (int shotIndex = 1; shotIndex < objects.length; shotIndex++)
		{
			if ((objects[shotIndex][0] == 1) && (objects[shotIndex][10] < 5))
			{
				int diff = objects[shotIndex][6] - objects[shotIndex][2];							
				int x = (diff < 0)? diff * -1 : diff;
				
				diff = objects[shotIndex][7] - objects[shotIndex][3];
				int y = (diff < 0)? diff * -1 : diff; 				
				// Number of samples is the x distance moved, or the y distance for a vertical
				// shot; e.g. a 12-pixel move gives 13 samples, 0 to 12.
				int steps = (x == 0) ? y : x;
								
				// These locals hold the shell's box width and height and hide the cannon origin
				// fields within this method.
				int originX = objectBounds[shotIndex][2];
				int originY = objectBounds[shotIndex][3];		
				
				hitCount = 0;
								
				for (int segment = 0; segment <= steps; segment++)
				{
					int fx = objects[shotIndex][6] + objectBounds[shotIndex][0] + segment;
					// Sample y is read off the shell's line at the sample x, then shifted by the
					// box y offset.
					int fy = objects[shotIndex][19] * (fx - objectBounds[shotIndex][0])	/ 10000 + objects[shotIndex][18] + objectBounds[shotIndex][1];

					// For a vertical shot, the box steps along y instead.
					if (x == 0)
					{
						fx = objects[shotIndex][6] + objectBounds[shotIndex][0];
						fy = objects[shotIndex][7]	+ objectBounds[shotIndex][1] + (segment * objects[shotIndex][14] * -1);
					}
						
					for (int targetIndex = 1; targetIndex < objects.length; targetIndex++)
					{
						// Only units, enemy shots and pickup drops that are not exploding or freed
						// can be hit.
						if (((objects[targetIndex][0] == 2) || (objects[targetIndex][0] == 3) || 
							(objects[targetIndex][0] == 5)) && (objects[targetIndex][10] < 5) && (!isTargeted(targetIndex)))
						{								
							boolean  hit = MathUtil.rectsOverlap(fx, fy, originX, originY,
								objects[targetIndex][2] + objectBounds[targetIndex][0],
								objects[targetIndex][3] + objectBounds[targetIndex][1],
								objectBounds[targetIndex][2],	objectBounds[targetIndex][3]);
							
							if (hit)
							{
								if (objects[targetIndex][0] == 2)
								{
									layout.hitPairs[hitCount][0] = shotIndex;
									layout.hitPairs[hitCount][1] = targetIndex;								
									hitCount += 1;							
								}
								
								if (objects[targetIndex][0] == 3)
								{
									// Shots from types 1 and 2 cannot be shot down.
									if (objects[targetIndex][1] == 2 || objects[targetIndex][1] == 1) 
									{
										continue;	
									}
									
									layout.hitPairs[hitCount][0] = shotIndex;
									layout.hitPairs[hitCount][1] = targetIndex;
									// A shot or drop that is hit is moved to the contact point, so
									// its explosion appears where the shell met it.
									objects[targetIndex][2] = fx - objectBounds[shotIndex][0];
									objects[targetIndex][3] = fy - objectBounds[shotIndex][1];
									hitCount += 1;
								} 
								
								if (objects[targetIndex][0] == 5)
								{
									layout.hitPairs[hitCount][0] = shotIndex;
									layout.hitPairs[hitCount][1] = targetIndex;
									objects[targetIndex][2] = fx - objectBounds[shotIndex][0];
									objects[targetIndex][3] = fy - objectBounds[shotIndex][1];
									hitCount += 1;
								}								
							}							
						}						
					}					
				}
				
				if (hitCount > 0) {
					resolveHit(hitCount);
				}
			}			
		}	
	} 
	
	/**
	 * Writes a debug line to standard output.
	 */
	private static void log(String msg){
		System.out.println(""+msg);
	}
	
	/**
	 * Chooses among a shell's hits the target with the smallest spawn id in column 20, e.g. ids 7,
	 * 3 and 5 give id 3; a tie keeps the first recorded. Only that target takes damage.
	 */
	private void resolveHit(int hits)
	{
		int highestIndex = 1000, lowestIndex = -99;
						
		for (int pair = 0; pair < hits; pair++)
		{
			if (highestIndex > objects[layout.hitPairs[pair][1]][20]) 
			{
				highestIndex = objects[layout.hitPairs[pair][1]][20];
				lowestIndex = pair;
			}				
		}

		damageObject(layout.hitPairs[lowestIndex][0], layout.hitPairs[lowestIndex][1]);
	}
	
	/**
	 * Applies one shell hit. A unit loses 5 hit points and explodes at 0; a shell that fails to
	 * destroy its unit shows an impact animation. A shot or pickup drop explodes at once and the
	 * shell is freed.
	 */
	private void damageObject(int shotIndex, int targetIndex)
	{
		if (objects[targetIndex][0] == 2)
		{
			// E.g. 15 hit points take three hits.
			objects[targetIndex][13] =  objects[targetIndex][13] - 5;
			
			if (objects[targetIndex][13] <= 0)
			{
				objects[targetIndex][13] = 0;
				// The earlier state picks the explosion frame for type 1 in explodeUnit.
				int previousState = objects[targetIndex][10];
				objects[targetIndex][10] = 5;			
				explodeUnit(targetIndex, previousState);
			}
			
			// The shell simply disappears when the unit is destroyed.
			if (objects[targetIndex][13] == 0)
			{			
				objects[shotIndex][10] = 7;
			}
			else 
			{	
				objects[shotIndex][10] = 5;				
				sprites[shotIndex].model = images[0];
				sprites[shotIndex].setFrame(4);
				
				// For type 6 the impact is drawn at the shell position; for others it is moved
				// half a sprite width right and half a height up.
				if (objects[targetIndex][1] == 6)
				{
					sprites[shotIndex].setX(objects[shotIndex][2]);
					sprites[shotIndex].setY(objects[shotIndex][3]);
				}
				else	
				{
					int halfW = sprites[shotIndex].getWidth(0) >> 1, halfH = sprites[shotIndex].getHeight(0) >> 1;
					sprites[shotIndex].setX(objects[shotIndex][2] + halfW);
					sprites[shotIndex].setY(objects[shotIndex][3] - halfH);					
				}
			}					
		}		
		else if ((objects[targetIndex][0] == 3) || (objects[targetIndex][0] == 5))
		{
			objects[shotIndex][10] = 7;
			objects[targetIndex][10] = 5;
			explodeShot(false, targetIndex);
		}
	}

	/**
	 * Tests each flying enemy shot against the cannon's hit box; a hit explodes the shot, and
	 * damages the cannon unless cheats or the shield are on or the cannon is already exploding.
	 */
	private void checkImpacts ()
	{
		for (int targetIndex = 1; targetIndex < objects.length; targetIndex++)
		{
			if ((objects[targetIndex][0] == 3) && (objects[targetIndex][10] < 5))
			{
				Rect cannonFrameBBox = MathUtil.frameRect(images[0], 7, 2);
				int x0 	= originX + cannonFrameBBox.x;
				int y0 	= originY + cannonFrameBBox.y;
				int x1  = cannonFrameBBox.width;
				int y1  = cannonFrameBBox.height;

				boolean hit = MathUtil.rectsOverlap(objects[targetIndex][2] + objectBounds[targetIndex][0], objects[targetIndex][3] + objectBounds[targetIndex][1], objectBounds[targetIndex][2],
									   objectBounds[targetIndex][3], x0, y0, x1, y1);
				
				if (hit)
				{
					int type = objects[targetIndex][1];
						
					if (!game.cheatEnabled && !shieldActive && objects[0][10] < 5)
					{
						layout.damageGun(type);
						
						// At zero energy the cannon explodes and the countdowns pause; drawCannon
						// resumes them when the explosion ends.
						if (game.playerProgress.energy == 0)	{
							objects[0][10] = 5;	
							game.countdowns.pause();
							updateCannonSprite();
						}
					}
					
					objects[targetIndex][10] = 5;
					explodeShot(true, targetIndex);
				}
			}			
		}								
	}
	
	/**
	 * While the barrage runs it replaces shell collisions; shot impacts on the cannon are checked
	 * in both cases.
	 */
	private void updateCollisions(Graphics graphics)
	{
		if (barrageActive == false)
		{
			checkCollisions();
		}	
		else
		{
			checkBarrage(); 										
		}
			
		checkImpacts();	
	}

	/**
	 * Destroys units and enemy shots reached by the barrage wave; layout.inBarrage tests each box
	 * against the wave radius.
	 */
	private void checkBarrage()
	{
		// The radius used is one row behind the drawn front, whose radius is barrageTop +
		// (barrageRow - 1) * barrageStep.
		int y0 = barrageTop + (barrageRow - 2) * barrageStep;
		
		for (int objectIndex = 0; objectIndex < objects.length; objectIndex++)
		{
			if (((objects[objectIndex][0] == 2) || (objects[objectIndex][0] == 3)) && (objects[objectIndex][10] < 5))
			{
				int x0 = objects[objectIndex][2] + objectBounds[objectIndex][0];
				int y 	= objects[objectIndex][3] + objectBounds[objectIndex][1];
				int x1 = objectBounds[objectIndex][2];
				int y1 = objectBounds[objectIndex][3];				

				if (layout.inBarrage(x0, y, x1, y1, y0)) 
				{	
					// Box left edge moved half a width against the direction of travel.
					int x = objects[objectIndex][2] + objectBounds[objectIndex][0] - (objectBounds[objectIndex][2] >> 1) * objects[objectIndex][14];
											
					if (objects[objectIndex][0] == 2) {
						// Units still on screen explode and count as kills; off-screen units are
						// freed without a kill.
						if ((x < game.screenWidth) && (x > 0))
						{
							int previousState = objects[objectIndex][10];
							objects[objectIndex][10] = 5;							
							explodeUnit(objectIndex, previousState);
						} else {
							objects[objectIndex][10] = 7;
						}
					}
					
					if (objects[objectIndex][0] == 3) { 
						objects[objectIndex][10] = 5;
						explodeShot(false, objectIndex);
					}				
				}				
			}			
		}		
	}
	
	/**
	 * Switches a unit in state 5 to its explosion frame on the explosion sheet, placed at its
	 * position, and counts the kill by type for score.
	 */
	private void explodeUnit(int objectIndex, int previousState)
	{
		if (objects[objectIndex][10] == 5)
		{
			switch (objects[objectIndex][1])
			{
				case 3: 
					sprites[objectIndex].model = images[baseSpriteCount + keyCodes[game.savedLevel].length / 2 + 1];
					sprites[objectIndex].setFrame(5);					
					break;
				case 2:
					sprites[objectIndex].model = images[baseSpriteCount + keyCodes[game.savedLevel].length / 2 + 1];
					sprites[objectIndex].setFrame(5);
					
					break;
				case 1:
					// A type 1 hit while still entering gets explosion frame 3, otherwise frame 5.
					if (previousState > 0 && previousState <= 3)
					{
						sprites[objectIndex].model = images[baseSpriteCount + keyCodes[game.savedLevel].length / 2 + 1];
						sprites[objectIndex].setFrame(3);						
					}
					else
					{
						sprites[objectIndex].model = images[baseSpriteCount + keyCodes[game.savedLevel].length / 2 + 1];
						sprites[objectIndex].setFrame(5);
					}
					break;
				case 4:
					sprites[objectIndex].model = images[baseSpriteCount + keyCodes[game.savedLevel].length / 2 + 1];
					sprites[objectIndex].setFrame(0);					
					break;
				case 5:
					sprites[objectIndex].model = images[baseSpriteCount + keyCodes[game.savedLevel].length / 2 + 1];
					sprites[objectIndex].setFrame(0);					
					break;
				case 0:
					sprites[objectIndex].model = images[baseSpriteCount + keyCodes[game.savedLevel].length / 2 + 1];
					sprites[objectIndex].setFrame(0);
					break;
				case 6:
					sprites[objectIndex].model = images[baseSpriteCount + keyCodes[game.savedLevel].length / 2 + 1];
					sprites[objectIndex].setFrame(4);
					break;
			}
			
			sprites[objectIndex].setX(objects[objectIndex][2]);
			sprites[objectIndex].setY(objects[objectIndex][3]);
			
			if (objects[objectIndex][0] == 2)
			{
				int type = objects[objectIndex][1];
				layout.killCounts[type] = layout.killCounts[type] + 1; 
			}
		}
	}	
	
	/**
	 * Switches an exploding shot to its explosion frame: the cannon sheet's frame 4, or frame 2 of
	 * the explosion sheet for types 4 and 5. At the gun it is shifted half a shell step left and
	 * down.
	 */
	private void explodeShot(boolean atGun, int objectIndex)
	{
		if (objects[objectIndex][10] == 5)
		{
			sprites[objectIndex].model = images[0];
			sprites[objectIndex].setFrame(4);
		
			if (objects[objectIndex][1] == 4 || objects[objectIndex][1] == 5) {				
				sprites[objectIndex].model = images[baseSpriteCount + keyCodes[game.savedLevel].length / 2 + 1];
				sprites[objectIndex].setFrame(2);				
			}
			
			if (!atGun)
			{
				sprites[objectIndex].setX(objects[objectIndex][2]);
				sprites[objectIndex].setY(objects[objectIndex][3]);
			}
			else
			{
				int	x = shotSpeed >> 1;
				int y = shotSpeed >> 1;
				sprites[objectIndex].setX(objects[objectIndex][2] - x);
				sprites[objectIndex].setY(objects[objectIndex][3] + y);
			}
		}		
	}
	
	/**
	 * Switches the cannon sprite to its explosion frame at the origin once the cannon enters state
	 * 5.
	 */
	private void updateCannonSprite()
	{
		if (objects[0][10] == 5)
		{
			sprites[0].model = images[0];
			sprites[0].setFrame(5);
			sprites[0].setX(originX);
			sprites[0].setY(originY);
		}
	}

	/**
	 * Spawns at most one enemy per frame, alternating sides when there is more than one air type
	 * and waiting a side-specific number of frames between spawns; nothing spawns while the
	 * barrage runs.
	 */
	private void trySpawn()
	{
		if (barrageActive == true) {
			return;
		}

		int countSpawned = layout.countActive();
		// Side 1 is used only when more than one air type exists; otherwise every spawn is side 0.
		boolean bothSides = airTypeCount > 1;
		int side = 0, spawn = 0;
		
		// With five or more active enemies, only side 1 may spawn, and only when both sides are in
		// use.
		if (countSpawned >= 5 && bothSides == false)
		{
			return;
		}

		if (bothSides)
		{
			if (countSpawned >= 5) {
				side = 1;
			}
			else
			{ 
				side = MathUtil.randomBelow(2);
				
				if (lastSide == side) {
					side = (side == 0) ? 1 : 0;
				}									
			}
		}
		
		// With no enemies active, spawning is immediate, and the cooldown is set to the full delay
		// for that side.
		if (countSpawned == 0) {
			spawnCooldown = side == 1? minSpawnDelay : maxSpawnDelay;
		}
		else 
		{
			// Side 1 waits minSpawnDelay frames and side 0 waits maxSpawnDelay frames, counting
			// one per call.
			if ((side == 1) && (spawnCooldown < minSpawnDelay)) {
				spawnCooldown = spawnCooldown + 1;
				return;
			}
			else if ((side == 0) && (spawnCooldown < maxSpawnDelay)) {
				spawnCooldown = spawnCooldown + 1;
				return;
			}
		}
					
		spawn = layout.pickSpawnType(side);	
				
		if (side == 1) {
			// Each side-1 spawn flips the lane between 0 and 1.
			sideToggle = ++sideToggle >= 2 ? 0 : sideToggle;
		}
		
		initObject(spawnCount, spawn);
		spawnCount += 1;

		lastSide = side;
		
		// From level index 3 on, a type 1 spawn is recorded as side 1, so the next pick favours
		// side 0.
		if (spawn == 1 && game.savedLevel > 2) {
			lastSide = 1;
		}
		else {
			lastSide = side;						
		}
		
		spawnCooldown = 0;
	}
		
	/**
	 * Lets enemies fire. Idle units fire when layout.readyToFire allows. Flyers fire only while
	 * over the playfield, between the cannon's right edge plus a margin and the right edge minus
	 * half a frame.
	 */
	private void updateTurrets()
	{
		for (int hostIndex = 1; hostIndex < objects.length; hostIndex++)
		{
			if (objects[hostIndex][0] == 2 || objects[hostIndex][0] == 4)
			{
				if (objects[hostIndex][10] == 0) // Ready to shoot
				{	
					if (layout.readyToFire(hostIndex))
					{						
						fireShot(hostIndex, enemyCount);
						enemyCount++;
					}
				}
				else if (objects[hostIndex][10] == 3)
				{			
					int spriteId = (objects[hostIndex][1] == 8) ? 1 + keyCodes[game.savedLevel].length / 2 : 1 + objects[hostIndex][1];										
					FrameSprite shipFrame = images[spriteId].getFrameSprite(MathUtil.spriteOffset(objects[hostIndex][1]));
					
					int fxMin = cannonWidth + objectBounds[0][0] + layout.fireMargin;
					int fxMax = game.screenWidth - (shipFrame.width >> 1);					
						
					switch (objects[hostIndex][1])
					{
						// Type 5 drops its three bombs on consecutive frames once in range, with
						// column 16 counting 1 to 3; dropBomb spaces them 20 pixels apart.
						case 5: 
							if ((objects[hostIndex][16] > 3) || objects[hostIndex][2] < fxMin + objects[hostIndex][16] || objects[hostIndex][2] > fxMax - objects[hostIndex][16]) {
								continue;
							}
	
							dropBomb(hostIndex, enemyCount, objects[hostIndex][16]);
							objects[hostIndex][16] = objects[hostIndex][16] + 1; 
							enemyCount++;						
							
							break;
						// Type 4 fires up to three shots, each gated by readyToFire.
						case 4: 
							if ((objects[hostIndex][16] > 3) || objects[hostIndex][2] < fxMin || objects[hostIndex][2] > fxMax) {
								continue;
							}
														
							if (layout.readyToFire(hostIndex)) 
							{
								fireShot(hostIndex, enemyCount);															
								objects[hostIndex][16] = objects[hostIndex][16] + 1; 
								enemyCount++;						
							}
							
							break;
						// The carrier drops its pickup once, on a frame when a random value
						// exceeds half the cannon width, then clears its flag.
						case 8:
							if (((objects[hostIndex][16] != 1) || objects[hostIndex][2] < fxMin || objects[hostIndex][2] > fxMax)
									|| (MathUtil.randomBelow(cannonWidth) <= (cannonWidth >> 1)))
							{
								continue;
							}
							
							fireShot(hostIndex, enemyCount);															
							enemyCount++;						
							objects[hostIndex][16] = 0;
							
							break;
					}
				}				
			}
		}
	}

	/**
	 * Spawns the next pickup carrier when the elapsed seconds equal its time in pickupTimes, e.g.
	 * a 90-second level and a pickup at 30 spawn when timeLeft is 60; raising pickupIndex keeps
	 * this to once per pickup.
	 */
	private void spawnPickup()
	{
		if (pickupIndex < pickupTimes[game.savedLevel].length)
		{
			if (game.timeLeft == levelSeconds[game.savedLevel][0] - pickupTimes[game.savedLevel][pickupIndex])
			{
				// Each pickup switches lanes.
				sideToggle = (sideToggle == 0) ? 1 : 0;
				initObject(spawnCount, 8);
				spawnCount += 1;
				pickupIndex += 1;

				log("PickupShipGenerated at time::" + game.timeLeft + "pickUpCountInCurrentLevel::" + pickupIndex);
			}
		}
	}

	/**
	 * Draws the barrage as nine rows of concentric quarter-ellipse arcs centred on the bottom-left
	 * corner, advancing the front two rows per frame. When it passes the screen, it ends and sets
	 * the spawn cooldown.
	 */
	private void drawBarrage(Graphics graphics)
	{
		int x0 = 0, x1 = 0, y = 0, y1 = 0, col = 0;
		int screenHeight = MathUtil.dimensionScale(game.screenWidth, game.screenHeight);
		// With a scale of 320, top 54 and step 9, this gives (320 - 54) / 9 + 1 = 30 rows.
		int maxRows = (screenHeight - barrageTop) / barrageStep + 1;	
		
		for (int row = barrageRow - 9; row < barrageRow; row++)
		{		  
			x0 = 0;
			// Arc size grows by two steps per row, starting at twice barrageTop, so row r has
			// radius barrageTop + r * barrageStep.
			y = row * (barrageStep << 1);
			x1 = barrageTop << 1;
			y1 = barrageTop << 1;
						
			x1 += y;
			y1 += y;
			
			// The three rows nearest the front get their own colours; older rows share the fourth
			// colour.
			switch (barrageRow - row-1)
			{
				case 0:
					graphics.setColor(240812);
					break;
				case 1:
					graphics.setColor(3656651);
					break;
				case 2:
					graphics.setColor(6809832);
					break;
				case 3:
					graphics.setColor(8846331);
					break;
				default:
					graphics.setColor(8846331);
					break;
			}
		
			// Line count per row falls from 6 at the front to 2 at the back; each extra line is
			// offset one pixel down and left to thicken the arc.
			col = 9 - (barrageRow - row);
			int bars = 9;
						
			switch (col)
			{
				case 6:
					bars = 4;
					break;
				case 4:					
				case 5:
				case 3:					
					bars = 3;
					break;
				case 1:					
				case 2:
				case 0:
					bars = 2;
					break;
				case 7:
					bars = 5;
					break;
				case 8:
					bars = 6;
					break;
			} 

			for (int i = 0; i < bars; i++) {			
				// Drawn from 0 to 90 degrees around the point (0, screenHeight), so only the
				// quarter rising into the screen shows.
				graphics.drawArc(x0 - (x1 >> 1) - i, game.screenHeight - (y1 >> 1) + i, x1, y1, 0, 90);				
			}
		}	
		
		// Starting at 9, the front reaches 31, above 30 rows, after 11 frames in the example
		// above.
		barrageRow = barrageRow + 2;
		
		if (barrageRow > maxRows)
		{
			barrageRow = 0;
			barrageActive = false;			
			
			// The cooldown is left two below one of the spawn delays, so spawning resumes shortly
			// after the barrage.
			if (lastSide == 1)
			{				
				spawnCooldown = maxSpawnDelay - 2;
			}
			else {
				spawnCooldown = minSpawnDelay - 2;				
			}
		}				
	}
	
	/**
	 * Spawning, enemy firing and pickup timing, run once per play frame before objects move.
	 */
	private void updateLogic()
	{
		trySpawn();	
		
		updateTurrets();
		
		spawnPickup();
	}
	
	/**
	 * Moves every row that is not exploding or freed, by kind: shells, units and carriers, or
	 * shots and drops.
	 */
	private void updateObjects()
	{
		for (int i = 0; i < objects.length; i++) 
		{		
			if (objects[i][10] < 5) 
			{			
				switch (objects[i][0]) 
				{				
					case 1:
						updateShell(i);
						break;
					case 4:
					case 2:
						updateUnit(i);
						break;
					case 3:
					case 5:
						updateShot(i);
						break;
				}
			}			
		}											
	}

	/**
	 * Draws rows in the order supplied by layout.drawOrder, skipping freed rows, then draws the
	 * barrage on top.
	 */
	private void drawObjects(Graphics graphics)
	{
		int sprites[][] = layout.drawOrder();
					
		for (int i = 0; i < sprites.length; i++)
		{		
			int objectIndex = sprites[i][0]; 
			
			if (objects[objectIndex][10] <= 6) 
			{			
				switch (objects[objectIndex][0]) 
				{
					case 1:
						drawShell(graphics, objectIndex);
						break;					
					case 4:
					case 2:
						drawUnit(graphics, objectIndex);
						break;
					case 3:
					case 5:
						drawObject(graphics, objectIndex);
						break;
				}
			}					
		}		
		
		if (barrageActive) {	
			drawBarrage(graphics);		
		}
	}
		
	/**
	 * Draws the idle cannon with its shield overlay, damage overlays, barrel and muzzle flash, and
	 * updates the shield frames. While the cannon explodes, it plays the explosion and ends the
	 * round when it finishes.
	 */
	private void drawCannon(Graphics graphics)
	{
		if (objects[0][10] == 0) 
		{
			int frame1 = 0, frame2 = 0;
			int frame3 = 0;
			shieldSprites[0].advance(game.lastKey);
			
			Rect bbox = MathUtil.frameRect(images[0], 7, 0);
						
			cannonX = bbox.x + (bbox.width >> 1) + originX;
			cannonY = bbox.y + (bbox.height	>> 1) + originY;
			
			// Barrel frames start at 26 without a shield and at 46 with it, e.g. 45 degrees gives
			// 17 or 37.
			if (shieldActive == false) 
			{
				frame1 = 26 - (cannonAngle / 5);
				
				if (cannonAngle > 90) {
					frame1 = 26 + ((360 - cannonAngle) / 5);
				}					
			}
			else 
			{
				frame1 = 46 - (cannonAngle / 5);
				
				if (cannonAngle > 90) {
					frame1 = 46 + ((360 - cannonAngle) / 5);
				}														
				
				// While the shield animation is below frame 27, the unshielded barrel frames are
				// used.
				frame3 = shieldSprites[0].getCurrentFrame();
				
				if (frame3 < 27) {
					frame1 = frame1 - 20;					
				}				
			}
			
			// Muzzle flash frames start at 67 and follow the same angle mapping.
			frame2 = 67 - (cannonAngle / 5);
			
			if (cannonAngle > 90) {
				frame2 = 67 + ((360 - cannonAngle) / 5); 
			}
							
			shieldSprites[0].paint(graphics);
			
			// One damage overlay is drawn for each 40 energy lost below 200, starting at frame 75.
			// E.g. energy 150 draws frame 75, energy 70 draws 75 to 77, and energy 0 draws 75 to
			// 78. No overlays are drawn while the shield is up.
			if ((game.playerProgress.energy < 160) && (game.playerProgress.armour <= 0))
			{				
				// One extra damage frame per 40 energy lost
				for (int energyRounds = 0; game.playerProgress.energy < 200 - 40 * (energyRounds + 1); energyRounds++) 
				{	
					if (shieldActive == false) {
						images[0].drawFrame(graphics, 75 + energyRounds, originX, originY, 0);
					}
				}
			}
		  	
			images[0].drawFrame(graphics, frame1, cannonX, cannonY, 0);
						
			// The flash is drawn once per shot, at the centre of the barrel frame.
			if (muzzleFlash) 
			{
				muzzleFlash = false;
				Rect bbox2 = MathUtil.frameRect(images[0], frame1, 0);
				images[0].drawFrame(graphics, frame2, cannonX + bbox2.x + (bbox2.width >> 1),
						cannonY + bbox2.y + (bbox2.height >> 1), 0);
			}
			
			// At 3 shield seconds the shield switches to frame 3.
			if (shieldSeconds == 3 && shieldActive)
			{
				shieldSprites[0].setFrame(3);
				shieldSprites[0].setX(originX);
				shieldSprites[0].setY(originY);
			}

			// When the shield timer reports its end, the shield drops and frame 1 is shown.
			if (shieldEnded && shieldActive == true)
			{
				shieldActive = false;
				shieldSprites[0].setFrame(1);
				shieldSprites[0].setX(originX);
				shieldSprites[0].setY(originY);	
			}
		}
		else if (objects[0][10] == 5)
		{
			boolean validFrame = sprites[0].advance(game.lastKey);
			
			if (validFrame == false)
			{
				// The cannon row is freed once the explosion ends; with lives left, the round ends
				// and the slots are reset, and the countdowns resume either way.
				objects[0][10] = 7;
				
				if (game.playerProgress.lives > 0) {
					layout.endRound();
					layout.resetSlots();
				}
				
				game.countdowns.resume();		
			}
			
			sprites[0].paint(graphics);
		}
	}
		
	/**
	 * Draws the background anchored at the bottom centre of the screen.
	 */
	public final void drawLevelBackground(Graphics graphics)
	{
		int screenHorizontal = game.screenWidth >> 1, screenVertical = game.screenHeight;
		BaseScreen.drawBackground(graphics, game.backgroundImage, screenHorizontal, screenVertical, Graphics.BOTTOM | Graphics.HCENTER); 
	}
	
	/**
	 * Loads one sheet per call, for step numbers starting at 22: step 22 creates the arrays, and
	 * step 22 + i loads sheet i. With one base sheet and three enemy types there are six sheets,
	 * steps 22 to 27; later steps do nothing.
	 */
	public final void loadImages(int level)
	{	
		int spriteIndex = 0, worldAction = 0;

		int totalV = keyCodes[game.savedLevel].length;
		int v = totalV / 2;
		// Base sheets, one per enemy type, the pickup sheet and the explosion sheet.
		int totalActions = baseSpriteCount + v + 1 + 1;
		
		if (level == 22)
		{
			frames = new Sprite[totalActions][];
			images = new SpriteSheet[totalActions];
		}			
		
		if (level - 22 < totalActions)
		{
			spriteIndex = level - 22;
			
			// Base and pickup/explosion sheets use fixed resource ids; per-type sheets read their
			// glyph-set and sheet ids as a pair from keyCodes.
			if (spriteIndex < baseSpriteCount)
			{
				tempFrameSet  = ResourceLoader.loadGlyphSet(1027);
				frames[spriteIndex] = tempFrameSet.frames;
				
				images[spriteIndex]	  = ResourceLoader.loadSpriteSheet(1025);
				
				// The loader is cleared after each load, before the frames are attached to the
				// sheet.
				ResourceLoader.clear();
							
				images[spriteIndex].sprites = frames[spriteIndex];
			} 
			else if (spriteIndex < baseSpriteCount + v)
			{
				// Assumes a single base sheet: sheet 1 is enemy type 0.
				worldAction = spriteIndex - 1;	
				
				tempFrameSet  = ResourceLoader.loadGlyphSet (TextTables.keyCodes[game.savedLevel][0 + 2 * worldAction]);
				
				frames[spriteIndex] = tempFrameSet.frames;
				
				images[spriteIndex]	  = ResourceLoader.loadSpriteSheet(TextTables.keyCodes[game.savedLevel][1 + 2 * worldAction]); 
				ResourceLoader.clear();
															
				images[spriteIndex].sprites = frames[spriteIndex];
			} 
			else if (spriteIndex < baseSpriteCount + v + 1)
			{
				tempFrameSet  = ResourceLoader.loadGlyphSet (8197); 
				frames[spriteIndex] = tempFrameSet.frames;
				
				images[spriteIndex]	  = ResourceLoader.loadSpriteSheet(8193); 
				ResourceLoader.clear();
				
				images[spriteIndex].sprites = frames[spriteIndex];					
			}
			else if (spriteIndex < baseSpriteCount + v + 1 + 1)
			{
				tempFrameSet  = ResourceLoader.loadGlyphSet (13313); 
				frames[spriteIndex] = tempFrameSet.frames;
				
				images[spriteIndex]	  = ResourceLoader.loadSpriteSheet(13312); 
				ResourceLoader.clear();
				
				images[spriteIndex].sprites = frames[spriteIndex];							
			}
		}
	}

	/**
	 * Drops the references to the background, sheets and sprites and asks the VM to collect them.
	 */
	public final void unload()
	{
		game.backgroundImage = null;
		frames = null;
		images = null;
		sprites = null;
		shieldSprites = null;
		System.gc();
	}

	/**
	 * Creates the object table and its parallel arrays, with a fixed capacity, all rows free and
	 * all slots empty.
	 */
	public final void allocate()
	{
		// With one base sheet this reserves 67 rows, including row 0 for the cannon.
		int spriteReserveCount = baseSpriteCount + 20 + 15 + 30 + 1;
		
		sprites = new AnimatedSprite[spriteReserveCount];
		// Column 10 is the state: 0 idle, 1 to 3 entering or moving, 4 firing or in flight, 5
		// exploding, 7 free for reuse.
		objects = new int[spriteReserveCount][23];
		objectBounds = new int[spriteReserveCount][4];
			
		layout.timers = new long[spriteReserveCount][4];
		slots = new int[5][5];

		clearObjects();
		
		for (int index = 0, time = 0; index < spriteReserveCount; index++) 
		{
			sprites[index] = new AnimatedSprite();
			
			for (time = 0; time < 4; time++) {
				layout.timers[index][time] = 0;
			}
		}
		
		shieldSprites = new AnimatedSprite[1];
		
		for (int x = 0; x < 1; x++) {		
			shieldSprites[0] = new AnimatedSprite();
		}
	
		// -1 marks an empty entry in the dropper table.
		for (int row = 0; row < 5; row++) {   
			for (int column = 0; column < 5; column++) {
				slots[row][column] = -1;				
			}			
		}			 
	}

	/**
	 * Score is each enemy type's kills (types 0 to 6) times its table column 3, plus the saved
	 * score from earlier levels.
	 */
	private void updateScore()
	{
		game.playerProgress.totalScore = 0;
					
		for (int index = 0; index < 7 ;index++)
		{												
			game.playerProgress.totalScore = game.playerProgress.totalScore + (game.playScreen.layout.killCounts[index] * LevelTable.levelTable[index][3]);			
		}
		
		game.playerProgress.totalScore = game.playerProgress.totalScore + game.playerProgress.savedScore;			
	}	
		
	/**
	 * Marks every row free with no kind or type.
	 */
	private void clearObjects()
	{
		for (int i = 0;  i < objects.length; ++i) 
		{
			objects[i][10] = 7;
			objects[i][1] = -1;
			objects[i][0] = -1;
		}
	}
	
	/**
	 * Places the cannon at the bottom-left, sizes it from cannon frame 7, and sets up the layout
	 * and the cannon's hit box; the sheets and object rows must already exist.
	 */
	public final void resetLevel()
	{		
		sprites[0].model = images[0];
			
		for (int index = 0; index < 1; index++) {
			shieldSprites[0].model = images[0];			
		}
				
		originX = 0;
		originY = game.screenHeight;
		
		FrameSprite cannonImage = images[0].getFrameSprite(7);	
		cannonWidth = cannonImage.width;
		cannonHeight = cannonImage.height;
								
		// Row 0 is always the cannon, kind 0.
		objects[0][0] = 0;
		objects[0][2] = originX;
		objects[0][3] = originY;				
		
		layout.resetSlots();

		objectBounds[0][0] = cannonImage.offsetX;
		objectBounds[0][1] = cannonImage.offsetY;
		objectBounds[0][2] = cannonWidth;
		objectBounds[0][3] = cannonHeight;		
		
		Rect bbox = MathUtil.frameRect(images[0], 7, 2);
		
		int spriteId = 1 + 0;
		int energyBarHeightSmall = images[spriteId].getFrameSprite(0).getHeight(0);
		
		FrameSprite troll = game.gameView.borderLayer.getFrameSprite(7);
		
		// The layout is sized from the cannon's right edge, the border frame height and the height
		// of enemy type 0's first frame.
		layout.initLayout(cannonImage.width + bbox.x, troll.height, energyBarHeightSmall);
		
		baseX = originX + bbox.x;
		baseY = originY + bbox.y;
		
		baseW = bbox.width;
		baseH = bbox.height;
	}
	
	/**
	 * Draws one frame. In substate 2 (active play) it also starts the countdown once, then runs
	 * logic, movement, drawing, collisions and score in that order; other listed substates draw
	 * only the HUD and message panel, so play is frozen.
	 */
	public final void render(Graphics graphics)
	{
		drawLevelBackground(graphics);
		drawCannon(graphics);				
		
		switch (game.subState)
		{
			case 0:
			case 1:
			case 3:
			case 4:
				layout.drawHud(graphics);
				layout.drawMessagePanel(graphics);
				break;
			case 2:								
				if (game.audioPlayer.musicEnabled)
				{
					game.startLevelMusic();
				}		

				game.gameView.drawSoftKeys(graphics);

				// The level countdown is loaded from timeLeft only on the first play frame.
				if (game.counterRunning == false)
				{
					game.counterRunning = true;
					game.countdowns.setValue(0, game.timeLeft);
				}

				updateLogic();
				updateObjects();
				
				drawObjects(graphics);
				// Collisions run after drawing, so explosion frames set here are first shown on
				// the next frame.
				updateCollisions(graphics);
				
				updateScore();
				layout.clearCounts();
 								
				layout.drawHud(graphics);				
				layout.clearTimers();				
				
				break;
		}		
	} 
}
