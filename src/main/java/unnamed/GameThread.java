/*
 * Runs the game's single worker thread, which loops at no more than 20 frames per second (50 ms
 * per frame). Each frame it acts on a numeric game state: it shows the text menu, loads a level,
 * moves the actors or plays the light-beam transition, and then forces a repaint that waits until
 * paint has drawn from the same static fields. A level is held in two parallel per-cell arrays:
 * tileTypes for terrain, and cellData, whose four bytes point into the tables of objects,
 * specials, blocks, and timed objects or markers. Input sets a direction that moveActor uses up on
 * a later on-grid frame, and flying items, blocks and other objects are updated after the player.
 * Actor animation states live in a separate lookup table, even where their numbers match game
 * states.
 */
package unnamed;

import game.ICtulhuMidlet;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameThread extends Thread
{
	/*** Constant mapping from direction index to map cell delta (column and row). */
	public static final int[] stepX = { 1, 0, -1, 0 };
	/**
	 * Index 0 is right, 1 up, 2 left and 3 down. Rows grow downward, so up is -1 in stepY;
	 * elsewhere a dir of -1 means no move is pending.
	 */
	public static final int[] stepY = { 0, -1, 0, 1 };

	/**
	 * Seeded from the clock; in this class only randomBetween uses it, for the beam streaks.
	 */
	private static Random rand = new Random(System.currentTimeMillis());

	/**
	 * Set by startLevel and startIdleTimer; in state 8 the run loop waits until 1000 ms have
	 * passed since this time.
	 */
	private long stateStartTime;
	/*** View point coordinates. */
	public static int viewX;
	/**
	 * viewX and viewY are the camera centre in map pixels; toScreenX and toScreenY clamp the left
	 * or top edge derived from them so the map never scrolls past its borders.
	 */
	public static int viewY;
	
	/*** Map width and height in pixels. */
	private static int mapPixelWidth = 176;
	/**
	 * These starting values are replaced in loadLevel by the number of cells times the tile size.
	 */
	private static int mapPixelHeight = 208;
	
	private static int tileWidth = 21;
	private static int tileHeight = 21;
	
	/**
	 * Size of the level viewport in screen pixels, also used as the clip size in setViewClip.
	 */
	private static int viewWidth = 128;
	private static int viewHeight = 128;
	
	/**
	 * Screen position of the viewport's top-left corner; it is added in every map-to-screen
	 * conversion and used as the clip origin.
	 */
	private static int offsetX = 0;
	private static int offsetY = 0;
	
	/*** Game canvas. */
	public static GameCanvas display = null;
	
	/*** Currently playing level. */
	private static int level = 0;
	
	/*** Indicates if playing sounds is enabled. */
	public boolean soundOn = true;
	
	/*** Message box location. */
	private static int menuX;
	private static int menuY;
	private static int menuWidth;
	private static int menuHeight;
	
	private static boolean victory;
	
	/*** Thread listener. */
	private MenuController listener = null;
	
	/*** Midlet reference. */
	private ICtulhuMidlet midlet = null;
	
	/*** Current instance of this class. */
	private static GameThread instance = null;
	
	/*** Running state. */
	private boolean running = true;
	
	/*** Selects the result text shown after a level. */
	private static boolean levelLost;
	
	/*** Desired frame rate. */
	private int fps = 20;
	
	/*** Length of a frame at desired framerate. */
	private int frameDelay = 1000/fps;
	
	/*** Transition effect Y position. */
	private static int beamY;
	
	/*** Transition effect X position. */
	private static int beamX;
	
	/*** Transition effect current length. */
	private static int beamHalfWidth;

	/*** Map Size, in cells. */
	private static int mapColumns;
	/**
	 * loadLevel sets these from the level, but runMenu overwrites both with the screen size in
	 * tiles, so they describe the map only after a level load.
	 */
	private static int mapRows;

	/*** Index of target tile. */
	private int targetCell;
	
	/*** The tile type for every map cell. */
	private static byte[] tileTypes = new byte[422];
	
	/*** The objects on the map. Used to index the objects list. */
	private static int[] cellData = new int[422];

	/*** Standing objects. */
	private static Actor[] objects = new Actor[30];
	/**
	 * One past the highest slot used in objects. releaseCell and collectAt null slots without
	 * shrinking this count, except for a timed object in the last slot, so loops over objects must
	 * skip nulls.
	 */
	private static int objectCount = 0;
	
	/*** Pickups placed on the map. */
	private static Actor[] pickups = new Actor[5];
	private static int pickupCount = 0;
	
	/*** Player actor. */
	private static Actor player = Actor.obtain();
	
	/*** Blocks. */
	private static Actor[] blocks = new Actor[16];
	/**
	 * A block keeps its slot for the whole level because cellData byte 2 stores slot + 1; freed
	 * slots are nulled and this count never drops.
	 */
	private static int blockCount = 0;
	
	/*** Extra actors attached to special objects. */
	private static Actor[] extras = new Actor[8];
	private static int extraCount = 0;

	static
	{
		Actor.obtain();
	}

	/*** Flying items (projectiles). */
	private static Actor[] flyingItems = new Actor[5];
	/**
	 * flyingItems is kept dense: launchBonus appends, and removal copies the last item into the
	 * freed slot and decrements this count.
	 */
	private static int flyingCount = 0;
		
	/*** Marker sprites placed on cells. */
	private static Actor[] markerSprites = new Actor[30];
	private static int markerCount = 0;
	
	/*** Bonus kind and count. */
	private static int	pendingBonus = 0,
				bonusCount = 0;
	
	/**
	 * Raised when a projectile hits a flying actor; at level 26 runMenu compares it with pushes to
	 * choose the ending text.
	 */
	private static int collected = 0;
	
	/**
	 * Raised each time pushFromNeighbors beams away a flying actor next to the player.
	 */
	private static int pushes = 0;
	
	/*** Indicates if each pickup is visible. */
	private static boolean[] pickupDrawn = new boolean[5];
	
	/*** Level currently loaded into memory, if any. */
	private static int loadedLevel = -1;
	
	/*** Actors to track. */
	private static Actor[] trackedActors = new Actor[17];
	/**
	 * Parallel to trackedActors: the animation state of each tracked actor, kept apart from the
	 * game state.
	 */
	private static int[] trackedStates = new int[17];
	private static int trackedCount = 0;
	
	/*** Menu messages. */
	private static String[] lines;
	
	/*** Index of first line displayed. */
	private static int scrollTop;
	
	/*** Number of lines to display. */
	private static int visibleLines;
	
	/*** Total number of lines in the menu. */
	private static int lineTotal;
	
	/*** Indicates if content is scrollable up/down. */
	private static boolean canScrollUp, canScrollDown;
	
	/*** Indicates if hint should be shown. */
	private static boolean showHint;
	
	/*** Indicates if this is the first repaint event. */
	private static boolean firstPaint = true;
	
	/*** Game state. */
	private static int state = 0;

	/**
	 * Clip saved by setViewClip and put back by restoreClip.
	 */
	private static int savedClipHeight,
		savedClipWidth,
		savedClipX,
		savedClipY;
	
	/**
	 * The thread begins paused: running stays false until resumeGame sets it and, the first time,
	 * starts the thread.
	 */
	public GameThread(ICtulhuMidlet midlet, MenuController listener, GameCanvas display)
	{
		this.listener = listener;
		this.midlet = midlet;
		GameThread.display = display;
	
		this.running = false;
		GameThread.instance = this;
	}
	
	/**
	 * Loads a level and hands it to the beam-in animation: state 5 widens the beam at the start
	 * cell, and updateAnimation then shows the player and narrows the beam into play state 2.
	 */
	private void startLevel(int levelNumber)
	{
		stateStartTime = System.currentTimeMillis();
		EffectManager.getInstance().reset();
		loadLevel(levelNumber);
		int cellIndex = AssetCache.getInstance().startCell;
			
		// Initialises the player starting position from the map
		setView(columnToPixel(cellIndex % mapColumns), rowToPixel(cellIndex / mapColumns));
		// init takes the column first and then the row.
		player.init(cellIndex % mapColumns, cellIndex / mapColumns, 24, 0);
		stand(player);
		player.pending = false;
		// A low byte of 0xFF marks the player's cell; getObjectAt returns the player for it and
		// moveToCell carries it along.
		cellData[cellIndex] |= 0xFF;
		targetCell = AssetCache.getInstance().goalCell;

		display.clearAction();
		state = 5;
		// Hides the player until the beam peaks and places the beam over the start cell.
		centerOnPlayer(true);
	}
	
	/*** Always running main game thread loop. All time dependent actions
	 * happen here. */
	public final void run()
	{
		// The outer loop never ends by itself. When halt clears running, the inner loop stops and
		// the thread spins on yield until resumeGame sets running again. An exception that escapes
		// a frame prints and ends the thread.
		try
		{
			yield();

			while (true)
			{
				yield();
				long frameStart = System.currentTimeMillis();
				
				while (running)
				{
					frameStart = System.currentTimeMillis();

					if (!running)
						break;
					
					// States: 0 menu (it blocks), 1 load level, 2 play, 8 short pause after the
					// player is caught, 5, 6, 9 and 11 beam phases. States 3 and 4 only change
					// what paint draws.
					switch (state)
					{
						case 0:
							runMenu(level);
							break;
						case 1:
							startLevel(level);
							// continue skips the repaint and the sleep, so the next pass already
							// runs the beam state that startLevel set.
							continue;
						case 8:
							// State 8 lasts 1000 ms from startIdleTimer. Until then it falls
							// through into case 2, so the world keeps moving while updatePlayer
							// ignores input.
							if (System.currentTimeMillis() - stateStartTime > 1000L)
							{
								retryLevel();
								continue;
							}
						case 2:
							updatePlayer();
							break;
						case 5:
						case 6:
						case 9:
						case 11:
							updateAnimation();
							break;
						default:
							break;
					}
	
					repaintNow();
					// With fps 20 the frame budget is 50 ms: a frame that took 18 ms sleeps 32 ms,
					// and a slower frame starts the next one at once.
					long elapsed = System.currentTimeMillis() - frameStart;
					
					// If frame has finished before its expected length, sleeps for a while
					if (elapsed < frameDelay)
						try
						{
							Thread.sleep(frameDelay - elapsed);
						}
						catch (Exception ex)
						{
						}
	
					yield();
					// Checked after every frame; when the canvas is no longer shown, the midlet is
					// paused.
					if (!display.isShown())
					{
						// Game is in background
						midlet.pauseApp();
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return;
		}
	}
	
	/*** Given a minimum and maximum returns a pseudo random number in that range. */
	private static int randomBetween(int min, int max)
	{
		// Both ends are included: for 3..5 the modulus is 3, giving 3, 4 or 5.
		if (min == max) return min;
		return Math.abs(rand.nextInt()) % (max - min + 1) + min;
	}

	/**
	 * Places the beam over the start cell (start true, player hidden) or over the goal cell. The
	 * beam is centred in the tile (tileWidth / 2 = 10 px) with its foot on the cell's bottom edge;
	 * the method also snaps the camera there and resets the beam width to 0.
	 */
	private static void centerOnPlayer(boolean start)
	{
		int cellIndex;
		if (start)
		{
			cellIndex = AssetCache.getInstance().startCell;
			player.hidden = true;
		}
		else
		{
			cellIndex = AssetCache.getInstance().goalCell;		
		}
		
		int cellX = cellIndex % mapColumns;
		int cellY = cellIndex / mapColumns;
		beamX = columnToPixel(cellX) + tileWidth / 2;
		beamY = rowToPixel(cellY);
			
		setView(columnToPixel(cellX), rowToPixel(cellY));		
		beamHalfWidth = 0;
	}
	
	/**
	 * Plays a whole beam cycle on one actor in its own frame loop, so the run loop waits until it
	 * ends. State 5 widens the beam, 9 narrows it, and the method always leaves the game in state
	 * 2. The actor is shown at the start and hidden when the beam peaks.
	 */
	private void beamAway(Actor a, int row, int col)
	{
		beamX = columnToPixel(col) + tileWidth / 2;
		beamY = rowToPixel(row);
		beamHalfWidth = 0;
		
		a.hidden = false;
		state = 5;
		
		// The effect is implemented with a quickly expanding and
		// contracting beam of light.

		while (state != 2)
		{
			long frameStart = System.currentTimeMillis();
			
			if (state == 5)
			{
				// The beam grows 2 px per frame: from 0 it passes 10 after six frames (12 > 10),
				// so each half takes about 300 ms at 50 ms per frame.
				beamHalfWidth += 2;
				
				if (beamHalfWidth > tileWidth / 2)
				{
					state = 9;
					a.hidden = true;
				}
			}
			else if (state == 9 || state == 11)
			{
				beamHalfWidth -= 2;
	
				if (beamHalfWidth <= 0)
				{
					state = 2;
				}
			}
			
			repaintNow();
			
			long elapsed = System.currentTimeMillis() - frameStart;
			
			// If frame has finished before its expected length, sleeps for a while
			if (elapsed < frameDelay)
				try
				{
					Thread.sleep(frameDelay - elapsed);
				}
				catch (Exception ex)
				{
				}
		}
	}
	
	/**
	 * The run-loop version of the beam. States 5 (level start) and 6 (goal reached) widen it. At
	 * the peak, 5 shows the player and moves to 9, while 6 hides him and moves to 11. When 9 has
	 * narrowed the beam, play (state 2) begins; when 11 has, advanceLevel finishes the level.
	 */
	private void updateAnimation()
	{
		EffectManager.getInstance().tick();
		
		if (state == 5 || state == 6)
		{
			beamHalfWidth += 2;
			
			if (beamHalfWidth > tileWidth / 2)
			{
				if (state == 6)
				{
					state = 11;
					player.hidden = true;
					return;
				}
				else
				{
					state = 9;
					player.hidden = false;
					return;
				}
			}
		}
		else if (state == 9 || state == 11)
		{
			beamHalfWidth -= 2;

			if (beamHalfWidth <= 0)
			{
				if (state == 11)
				{
					advanceLevel();
					return;
				}
				else
				{
					state = 2;					
				}
			}
		}
	}
	
	/**
	 * Turns display.action into a move request. Directions 0..3 set player.dir and pending, which
	 * moveActor uses up; 4 fires the bonus, 8 pauses, 12 and 14 restart from the saved progress,
	 * 13 and 15 pause the midlet, and anything else is cleared. Input is ignored while the player
	 * is off the grid.
	 */
	private void handleInput()
	{
		// The pause action has the highest priority.
		if (display.action == 8)
		{
			// After halt the method goes on; action 8 reaches the default branch of the switch
			// below and is cleared there.
			halt();
		}
		else
		{
			// If not on grid, we cannot act
			if (player.onGrid == false)
				return;
		}
		
		// Fires the collected bonus item in the direction the player faces.
		if (display.action == 4)
		{
			int action = getActorState(player);
			int extra;
			int dir;
			
			// Firing needs a sideways facing: actor states 1 and 9 face left (dir 2), and states 3
			// and 10 face right (dir 0).
			if (action == 1 || action == 9)
			{
				extra = 9;
				dir = 2;
			}
			else if (action == 3 || action == 10)
			{
				extra = 10;
				dir = 0;
			}
			else
			{
				display.clearAction();
				return;
			}
			
			// Spawns the item
			launchBonus(extra, player.row, player.col, dir);
		}
		
		// If we press left or right we need to interrupt a previous standing
		// animation and return to normal walking
		int action;
		// After a shot, action 4 reaches the default branch and is cleared. Pressing against the
		// current facing while standing (state 10 with left, 9 with right) only turns the player
		// this frame and does not move him.
		switch (action = display.action)
		{
			case 2:
				if (getActorState(player) == 10)
				{
					setActorState(player, 2);
					return;
				}
			case 0:
				if (action == 0 && getActorState(player) == 9)
				{
					setActorState(player, 0);
					return;
				}
				break;
			case 1:
			case 3:
				break;
	
			case 12:
			case 14:
				listener.restoreProgress();
				state = 1;
				return;
			case 13:
			case 15:
				midlet.pauseApp();
				return;
	
			default:
				display.clearAction();
				return;
		}

		// Action values 0..3 double as direction indices into stepX and stepY.
		player.dir = action;
		player.pending = true;
	}

	/*** Changes the camera's view point. */
	private static void setView(int xx, int yy)
	{
		GameThread.viewX = xx;
		GameThread.viewY = yy;
	}

	/**
	 * Eases the camera toward a point in front of the player. The local state hides the game state
	 * field and holds the player's actor state. When the player is off the grid, his row and col
	 * are already pixels.
	 */
	private void steerCamera()
	{
		int state = getActorState(player);
		
		int posX, posY;
		if (player.onGrid == false)
		{
			posX = player.col;
			posY = player.row;
		}
		else
		{
			posX = columnToPixel(player.col);
			posY = rowToPixel(player.row);
		}
		
		int destX = posX + tileWidth / 2;
		int destY = posY;
		
		// We compensate for the direction the player walks/looks to, so
		// he will be more visible.
		if (state == 9 || state == 1
			|| state == 2 || state == 11)
		{
			// tileWidth * 3 / 2 is 31 px, so a left-facing player at x 100 aims the camera at 100
			// + 10 - 31 = 79.
			destX -= tileWidth * 3 / 2;
		}
		else if (state == 10 || state == 3
			|| state == 4 || state == 12)
		{
			destX += tileWidth * 3 / 2;
		}
		
		// Clamping keeps the target at least half a view (64 px) from each map edge, so the camera
		// stops at the borders.
		if (destX < viewWidth / 2)
			destX = viewWidth / 2;
		else if (destX > mapPixelWidth - viewWidth / 2)
			destX = mapPixelWidth - viewWidth / 2;
		
		if (destY < viewHeight / 2)
			destY = viewHeight / 2;
		else if (destY > mapPixelHeight - viewHeight / 2)
			destY = mapPixelHeight - viewHeight / 2;

		// The camera moves at most 12 pixels per frame towards the destination.
		
		if (Math.abs(destX - viewX) > 12)
		{
			if (destX - viewX < 0)
				viewX -= 12;
			else
				viewX += 12;
		}
		else
			viewX = destX;
		
		if (Math.abs(destY - viewY) > 12)
		{
			if (destY - viewY < 0)
			{
				viewY -= 12;
			}
			else
			{
				viewY += 12;
			}
		}
		else
			viewY = destY;
	}

	// Coordinate conversion methods. Level map is wider/narrower than the screen/view
	// region on both axes, and offsets are applied when drawing/converting coordinates.
	
	public static int rowToScreenY(int cellY)
	{
		// Returns the row's bottom edge on screen, matching the bottom-left anchors used to draw
		// tiles and actors.
		return toScreenY(cellY * tileHeight + tileHeight);
	}
	
	public static int columnToScreenX(int cellX)
	{
		return toScreenX(cellX * tileWidth);
	}
	
	public static int toScreenX(int x)
	{
		// wx is the map x at the view's left edge, clamped to 0..mapPixelWidth - viewWidth.
		// Example: viewX 200 on a 420 px map gives wx 136, so map x 150 lands at 14 + offsetX.
		int wx = viewX - viewWidth / 2;
		
		// A map narrower than the view is centred instead: 5 columns are 105 px, so map x 0 lands
		// at 64 - 52 = 12.
		if (viewWidth > mapPixelWidth)
		{
			// Fit in the Screen
			return viewWidth / 2 - mapPixelWidth / 2 + x + offsetX;
		}
		else
		{
			if (wx < 0)
				wx = 0;
			else if (wx > mapPixelWidth - viewWidth)
				wx = mapPixelWidth - viewWidth;
		}
		
		return x - wx + offsetX;
	}
	
	public static int toScreenY(int y)
	{
		int wy = viewY - viewHeight / 2;
		
		if (viewHeight > mapPixelHeight)
		{
			// Fit in the Screen
			return viewHeight / 2 - mapPixelHeight / 2 + y + offsetY;
		}
		else
		{
			if (wy < 0)
				wy = 0;
			else if (wy > mapPixelHeight - viewHeight)
				wy = mapPixelHeight - viewHeight;
		}
		
		return y - wy + offsetY;
	}
	
	private static int pixelToColumn(int a)
	{
		return a / tileWidth;
	}

	private static int pixelToRow(int a)
	{
		return a / tileHeight;
	}

	public static int columnToPixel(int i)
	{
		return i * tileWidth;
	}
	
	public static int rowToPixel(int i)
	{
		// Gives the row's bottom edge in map pixels: row 0 maps to 21, row 2 to 63.
		return i * tileHeight + tileHeight;
	}

	/*** Indicates if a given cell is a cell that is actually on screen. This
	 * is true even if the cell is just partially on-screen. */
	private static boolean isCellVisible(int row, int col)
	{
		return isInView(columnToScreenX(col), rowToScreenY(row));
	}
	
	private static boolean isInView(int screenX, int screenY)
	{
		// Screen coordinates, where top-left corner is 0,0
		screenY -= offsetY;
		screenX -= offsetX;

		// The test allows one tile of slack before the left and top edges and two tiles past the
		// right and bottom. Callers pass a cell's bottom-left corner.
		if (screenX < -tileWidth || screenY < -tileHeight
			|| screenX > viewWidth + 2 * tileWidth
			|| screenY > viewHeight + 2 * tileHeight)
		{
			return false;
		}
		
		return true;
	}
	
	/*** Indicates whether the given cell is outside the map. */
	private static boolean isOutOfBounds(int row, int column)
	{
		// Only the flat index is checked, so a column of -1 or mapColumns is accepted when it
		// lands in a neighbouring row: with 10 columns, row 2 col 10 gives index 30, which is
		// inside any map of four or more rows.
		int pos = row * mapColumns + column;

		if (pos >= mapColumns * mapRows || pos < 0)
			return true;
		
		return false;
	}
	
	/*** Loads the whole level data into current level structures. */
	private void loadLevel(int levelToLoad)
	{
		// New tiles and actors are read.
		byte[] map = AssetCache.getInstance().getLevelMap(levelToLoad);

		// The sizes must be set before the loop below, which derives each cell's column and row
		// from the flat index i.
		mapColumns = AssetCache.getInstance().levelWidth;
		mapRows = AssetCache.getInstance().levelHeight;
		
		int i = 0;
		int length = map.length;
		// clearLevel also empties the actor-state table, so the player starts again from actor
		// state 0.
		clearLevel();
		
		for (int k = 0; k < cellData.length; k++)
			cellData[k] = 0;
		
		// The map must fit the fixed tables written below: at most 422 cells, 30 objects, 5
		// pickups, 16 blocks and 8 extras.
		for (int v; i < length; i++)
		{
			// The remapping is a single if/else chain, so each raw code changes at most once: raw
			// 9 becomes 12, and the switch then turns that into pickup 80, just as it does raw 12.
			v = map[i];
			
			// Some map codes are remapped to their in-game types
			if (v == 4)
				v = 83;
			else if (v == 10)
				v = 20;
			else if (v == 9)
				v = 12;
			else if (v == 5)
				v = 99;
			else if (v == 12)
				v = 80;
			else if (v == 13)
				v = 19;
			else if (v == 14)
				v = 22;
			else if (v == 17)
				v = 79;
					
			switch (v)
			{
				case 0:
					break;

				// Type 16 adds an extra actor and then falls through, so the cell is also stored
				// as terrain tile 16.
				case 16:
					extras[extraCount] = Actor.obtain();
					extras[extraCount++].init(i % mapColumns, i / mapColumns, 16, 0);
					v = 16;

				case 1:
				case 2:
				case 7:
					// Tiles for the map
					tileTypes[i] = (byte)v;
					break;
				
				// Code 3 is stored as tile 113, which blocks moves as tiles 1 and 2 do and is
				// drawn as image 2 with its own image on top.
				case 3:
					tileTypes[i] = 113;
					break;

				case 12:
				case 19:
				case 20:
				case 22:
				case 79:
				case 80:
				case 83:
					// Pickups
					if (v == 12)
						v = 80;
					else if (v == 19)
						v = 22;
					
					// Pickups are not entered in cellData; activatePickups finds them by comparing
					// positions.
					pickups[pickupCount] = Actor.obtain();
					pickups[pickupCount++].init(i % mapColumns, i / mapColumns, v, 0);
					if (v == 21)
						pickups[pickupCount - 1].setType(83);
					break;
					
				case 15:
					blocks[blockCount] = Actor.obtain();
					// Blocks use cellData byte 2 and hold slot + 1, so 0 means no block.
					cellData[i] = (blockCount + 1) << 16;
					blocks[blockCount++].init(i % mapColumns, i / mapColumns, v, 0);
					break;
					
				default:
					
					// Actors read from map
					objects[objectCount] = Actor.obtain();
					// Other actors go in byte 0 as slot + 1; the value 255 is kept for the player.
					cellData[i] = objectCount + 1;
					objects[objectCount++].init(i % mapColumns, i / mapColumns, v, 0);
					
					if (v == 11)
					{
						objects[objectCount - 1].setFrame(4);
						extras[extraCount] = Actor.obtain();
						extras[extraCount++].init(i % mapColumns, i / mapColumns, 11, 0);
					}
					
					// Types 8 and 11 are moved into byte 1 by the shift below; type 99 gets its
					// effect at once.
					if (v != 8 && v != 11)
					{
						if (v == 99)
						{
							EffectManager.getInstance().addEffect(objects[objectCount - 1], 100, 1);
						}
						break;
					}

					// These actors are indexed from the second byte of the cell
					cellData[i] <<= 8;
					objects[objectCount - 1].dir = 0;
					break;
			}
		}
		
		// The map's pixel size drives camera clamping and screen conversion.
		mapPixelWidth = mapColumns * tileWidth;
		mapPixelHeight = mapRows * tileHeight;
	
		// Manages the Pick Ups in memory
		if (loadedLevel != levelToLoad)
		{
			// New level
			loadedLevel = levelToLoad;
			for (int k = 0; k < pickupCount; k++)
				pickupDrawn[k] = true;
		}
		else
		{
			// Same as before level
			for (int k = 0; k < pickupCount; k++)
				pickups[k].onGrid = pickupDrawn[k];
		}
	}

	/**
	 * Hands every level actor to recycle and resets all counts and the terrain. cellData is
	 * cleared by loadLevel instead, and the player is in none of these tables.
	 */
	private void clearLevel()
	{
		destroyAll(pickups, pickupCount);
		destroyAll(objects, objectCount);
		destroyAll(blocks, blockCount);
		destroyAll(extras, extraCount);
		destroyAll(flyingItems, flyingCount);
		destroyAll(markerSprites, markerCount);
		markerCount = 0;
		
		extraCount = 0;
		pickupCount = 0;
		objectCount = 0;
		blockCount = 0;
		trackedCount = 0;
		flyingCount = 0;
		for (int k = 0; k < tileTypes.length; k++)
			tileTypes[k] = 0;
	}
	
	private static void destroyAll(Actor[] s, int l)
	{
		for (int k = 0; k < l; k++)
		{
			if (s[k] != null)
			{
				s[k].recycle();
				s[k] = null;
			}
		}
	}
	
	private void updateObjects()
	{		
		for (int k = 0; k < objectCount; k++)
			updateObject(objects[k]);
	}
	
	/**
	 * One play frame. It ticks the effects and reads input (not during the state 8 pause), then
	 * runs at most one player branch: a stopped player being timed, a push animation ending in a
	 * standing pose, camera follow while off the grid, or an on-grid move. Flying items, blocks
	 * and other objects are updated afterwards, in that order.
	 */
	private void updatePlayer()
	{
		EffectManager.getInstance().tick();

		if (state != 8)
			handleInput();
		
		// handleInput may have asked for a restart (state 1); the run loop loads the level on the
		// next pass.
		if (state == 1)
			return;
		
		if (player.stopped)
		{
			handleTimedActor(player);
		}
		else if (getActorState(player) == 11
			&& EffectManager.getInstance().containsEffect(player) == false)
		{
			setActorState(player, 2);
		}
		else if (getActorState(player) == 12
			&& EffectManager.getInstance().containsEffect(player) == false)
		{
			setActorState(player, 0);
		}
		else if (player.onGrid == false)
		{
			// Positioning
			steerCamera();
		}
		else if (state != 8)
		{
			// Time to move the player
			if (isOutOfBounds(player.row, player.col))
			{
				// A player cell outside the map shows one last frame and restarts the level.
				repaintNow();
				retryLevel();
				return;
			}
			
			if (player.pending)
			{
				steerCamera();
				// The goal is checked before the player moves in this frame; on a win the beam is
				// placed over the goal and state 6 starts the beam-out.
				if (targetCell == player.row * mapColumns + player.col)
				{
					// Player wins!
					if (soundOn)
						AssetCache.getInstance().playSound(2);
					setActorState(player, 0);
					centerOnPlayer(false);
					state = 6;
					return;
				}

				pushPlayer();
			}
		}
		
		updateFlyingItems();
		updateBlocks();
		updateObjects();
	}

	/*** Updates the set of blocks. */
	private void updateBlocks()
	{
		// Player position in cells; off the grid his row and col hold pixels and are converted.
		int pr = player.row;
		int pc = player.col;

		if (player.onGrid == false)
		{
			pr = pixelToRow(pr);
			pc = pixelToColumn(pc);
		}

		// Released blocks leave null slots in blocks, hence the null check.
		for (int k = 0; k < blockCount; k++)
		{
			Actor b = blocks[k];

			if (b != null)
			{
				if (b.stopped)
				{
					handleTimedActor(blocks[k]);
				}
				else if (b != null && b.onGrid && b.triggered == false)
				{
					// Checks if the block has to be activated
					if (getObjectAt(b.row - 1, b.col) == null
						&& b.row == pr && Math.abs(pc - b.col) <= 3
						&& player.isSolid())
					{
						// For blocks, hidden works as a lasting activation flag, and drawLevel
						// draws blocks whatever its value. A block wakes when nothing sits on it,
						// it shares the player's row within 3 columns, and the player is solid;
						// from then on it plans a new path every frame.
						b.hidden = true;
					}
					
					if (b.hidden)
					{
						b.pending = true;
						planBlockPath(b);
					}
					
					if (b.pending)
						moveActor(b, false);
				}
			}
		}
	}
	
	/*** Checks the direction a given block should go. */
	private void planBlockPath(Actor block)
	{		
		int pr = player.row;
		int pc = player.col;
		int br = block.row;
		int bc = block.col;
		
		if (player.onGrid == false)
		{
			pr = pixelToRow(pr);
			pc = pixelToColumn(pc);
		}
		
		// Starting from the current distance + 1 allows a step that keeps the distance. Ties with
		// the best so far go to vertical steps, and dir becomes -1 when every direction is
		// rejected. Example with nothing in the way: player (2,5), block (2,8) gives 9 now, so the
		// limit is 10. Right gives 16; up ties at 10 and is taken; left gives 4 and wins; down
		// gives 10 and loses. The result is 2 (left).
		int bestDist = distanceSq(pr, pc, br, bc) + 1;
		int best = -1;
		
		// Computes all the possible directions to take. If a direction is
		// not available, it is discarded, otherwise it is checked if it leads
		// closer to the player.
		for (int k = 0; k < 4; k++)
		{
			int under = getTileAt(br, bc);

			// Horizontal moves on tiles 7 and 16 need solid ground below
			if ((k == 0 || k == 2) && (under == 7 || under == 16)
				&& Actor.isSolidTile(getTileAt(br + 1, bc)) == false)
			{
				continue;
			}

			// A sideways step is refused when an object stands diagonally above the destination.
			if ((k == 0 || k == 2)
				&& getObjectAt(br - 1, bc + stepX[k]) != null)			
			{
				continue;
			}
				
			int dist = distanceSq(pr, pc, br + stepY[k], bc + stepX[k]);
	
			// Vertical moves need tile 7 or 16 ahead
			if (k == 1 || k == 3)
			{
				int next = getTileAt(br + stepY[k], bc + stepX[k]);
				Actor beyond;
	
				// Vertical moves need tile 7 or 16 in the next cell and no solid or moving actor two
				// cells away in that direction.
				if ((next != 7 && next != 16) ||
					((beyond = getObjectAt(br + stepY[k] * 2, bc + stepX[k]))
					!= null && beyond.isSolidOrMoving()))
				{
					continue;
				}
			}
				
			if (dist < bestDist || dist == bestDist && (k == 1
				|| k == 3))
			{
				best = k;
				bestDist = dist;
			}
		}
		
		block.dir = best;
	}
	
	/*** Computes the square distance between two points. */
	private static int distanceSq(int x1, int y1, int x2, int y2)
	{
		// The distance is squared, so no root is needed for comparisons; (2,5) to (2,7) gives 4.
		return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
	}
	
	/*** Launches the current bonus item as a flying item. */
	private void launchBonus(int item, int row, int col, int dir)
	{
		// Nothing is fired when all five flight slots are busy or no shots are left.
		if (flyingCount >= flyingItems.length)
			return;
		if (bonusCount <= 0)
			return;
		
		Actor ac = Actor.obtain();
		ac.setVelocity(0, 0);
		int type;
			
		// The bonus kind picks the projectile, and its type decides what applyTileEffect does on
		// contact. Kinds 12 and 80 (types 9 and 88) call collectAt; 19 and 22 (72 and 101) place a
		// timed object; 20 (26) removes a moving actor; 79 (98) triggers an object. Type 101 also
		// gets a downward speed of 4.
		switch (pendingBonus)
		{
			case 12:
				type = 9;
				break;
			case 19:
				type = 72;
				break;
			case 20:
				type = 26;
				break;
			case 22:
				type = 101;
				EffectManager.getInstance().addEffect(ac, 100, 1);
				ac.setVelocity(0, 4);
				break;
			case 79:
				type = 98;
				break;
			case 80:
				type = 88;
				break;
			default:
				return;
		}
		
		// The projectile starts 5 px left of the cell's left edge or 15 px right of it, 19 px
		// above the bottom, and moves 10 px per frame sideways. Example: col 3, row 2, facing
		// right gives x 63 + 15 = 78 and y 63 - 19 = 44.
		int xoff = dir == 2 ? -5 : 15;
		AssetCache.getInstance().getImage(type, 0).getWidth();
		AssetCache.getInstance().getImage(type, 0).getHeight();
	
		ac.init(columnToPixel(col) + xoff, rowToPixel(row) - 19, type, 0);
		ac.onGrid = false;
		ac.setVelocity(stepX[dir] * 10, ac.velocityY);
		flyingItems[flyingCount++] = ac;
		
		if (soundOn)
			AssetCache.getInstance().playSound(0);
		
		// The last shot clears the bonus kind, which also hides the icon in drawBonus.
		bonusCount--;
		if (bonusCount == 0)
			pendingBonus = 0;
	}
	
	/*** Updates the objects that are flying. */
	private void updateFlyingItems()
	{
		if (flyingCount == 0)
			return;
		
		int ki;
		
		// Runs backwards, so removing item k by copying the last item into its slot only moves an
		// item already handled this frame. Each item looks for a non-solid actor in its cell both
		// before and after moving, so one 10 px step cannot skip it. A solid tile or leaving the
		// view also ends the item.
		for (int k = flyingCount - 1; k >= 0; k--)
		{
			Actor item = flyingItems[k];
			// Flying items are off the grid, so their row and col are pixels and are converted to
			// a cell.
			Actor potential = getObjectAt(pixelToRow(item.row), pixelToColumn(item.col));
			
			if (potential != null && potential.isSolid() == false)
			{
				// If the item is over another, this will affect that
				applyTileEffect(potential, item);
				ki = flyingCount - 1;
				flyingItems[k].recycle();
				flyingItems[k] = flyingItems[ki];
				flyingCount--;
				continue;
			}

			item.applyVelocity();

			potential = getObjectAt(pixelToRow(item.row),
				pixelToColumn(item.col));

			if (potential != null && potential.isSolid() == false)
			{
				applyTileEffect(potential, item);
				ki = flyingCount - 1;
				flyingItems[k].recycle();
				flyingItems[k] = flyingItems[ki];
				flyingCount--;
				continue;
			}
			
			int tile = getTileAt(pixelToRow(item.row), pixelToColumn(item.col));
			
			if (Actor.isSolidTile(tile))
			{
				onItemDropped(pixelToRow(item.row),
					pixelToColumn(item.col), item);

				ki = flyingCount - 1;
				flyingItems[k].recycle();
				flyingItems[k] = flyingItems[ki];
				flyingCount--;
				continue;
			}
			
			if (!isInView(toScreenX(item.col), toScreenY(item.row)))
			{
				EffectManager.getInstance().removeEffect(item);
				ki = flyingCount - 1;
				flyingItems[k].recycle();
				flyingItems[k] = flyingItems[ki];
				flyingCount--;
			}
		}
	}
	
	private void onItemDropped(int row, int col, Actor item)
	{
		// Only type 101 reacts to landing: it places its timed object in the cell above the solid
		// tile it hit.
		if (item.type == 101)
		{
			EffectManager.getInstance().removeEffect(item);
			placeObject(row - 1, col);
		}
	}

	/*** Called when a flying item reaches a cell occupied by an actor. */
	private void applyTileEffect(Actor target, Actor item)
	{
		// Uses the projectile's cell, not the position stored in the target.
		int row = pixelToRow(item.row);
		int col = pixelToColumn(item.col);
		
		switch (item.type)
		{
			case 9:
			case 10:
				collectAt(target, row, col);
				break;
				
			case 13:
			case 26:
				if (target.isMoving())
				{
					releaseCell(target, row, col);
					showAlertMark(target);
				}
				break;
				
			// Type 101 removes its own effect and then falls through to place a timed object, as
			// 72 and 73 do.
			case 101:
				EffectManager.getInstance().removeEffect(item);
				
			case 72:
			case 73:
				placeObject(row, col);
				break;
				
			case 87:
			case 88:
				collectAt(target, row, col);
				break;
				
			case 97:
			case 98:
				
				// Triggering an object that is already triggered shows the blocked mark and
				// removes the object.
				if (target.triggered)
				{
					showBlockedMark(target);
					releaseCell(target, row, col);
					break;
				}
				
				target.triggered = true;
				
				// A special object passes the trigger to the extra actor in its cell; both end up
				// triggered.
				if (target.isSpecial())
				{
					// The extra actor placed on this object is affected instead
					target = extras[findExtraIndex(row, col)];
				}
				
				target.triggered = true;
				detachSprite(target);
				break;

			default:
				break;
		}
		
		// Hitting a flying actor raises collected, which the ending text at level 26 compares with
		// pushes.
		if (target.isFlying())
			collected++;
	}

	private static void showBlockedMark(Actor a)
	{
		// The mark sits 10 px right of and 30 px above the actor's bottom-left corner, after grid
		// positions are converted to pixels. Example: row 2, col 3 gives (73, 33).
		int target_col = a.col;
		int target_row = a.row;
		
		if (a.onGrid)
		{
			target_row = rowToPixel(target_row);
			target_col = columnToPixel(target_col);
		}
		
		EffectManager.getInstance().addBigSparkle(1003, target_col + 10,
			target_row - 30, 10, 1003);
	}

	private static void showAlertMark(Actor a)
	{
		// Same placement as showBlockedMark, with another mark image.
		int target_col = a.col;
		int target_row = a.row;
		
		if (a.onGrid)
		{
			target_row = rowToPixel(target_row);
			target_col = columnToPixel(target_col);
		}
		
		EffectManager.getInstance().addBigSparkle(1009, target_col + 10,
			target_row - 30, 10, 1009);
	}

	/*** Places a marker sprite on a cell. */
	private void markCell(int row, int col, Actor a)
	{
		// Top byte values of 100 or more are markers (markerSprites index + 100). Values 1..30
		// are timed objects (objects index + 1), so the two ranges never overlap.
		int curr = (cellData[row * mapColumns + col] & 0xFF000000) >> 24;

		if (curr != 0)
			// There's already a mark
			return;
		
		// Keeps the lower three bytes and writes the marker slot + 100 into the top byte.
		curr = cellData[(row * mapColumns + col)] & 0x00FFFFFF;
		int found = addMarker(a);

		// When addMarker returns -1 because the table is full, the cell is left unchanged and the
		// marker is not shown.
		if (found != -1)
			cellData[(row * mapColumns + col)] = curr | (((found
				+ 100) << 24) & 0xFF000000);
	}
	
	private static void removeMarker(int item)
	{
		// Only the slot is freed; placeObject then overwrites the cell's top byte itself.
		markerSprites[item].recycle();
		markerSprites[item] = null;
	}
	
	/*** Removes an actor from the cell it occupies. */
	private void resolveActor(Actor a)
	{
		// Works whether the actor is on or off the grid; off the grid its row and col are pixels.
		if (a.onGrid)
			releaseCell(a, a.row, a.col);
		else
			releaseCell(a, pixelToRow(a.row), pixelToColumn(a.col));
	}

	private void releaseCell(Actor a, int row, int col)
	{
		// The actor's kind picks the cellData byte: moving actors use byte 2 (blocks), specials
		// byte 1 plus their extra, timed objects byte 3, and all others byte 0. That byte must
		// hold a slot number for this cell, because index - 1 is used directly.
		if (a.isMoving())
		{
			// The block
			int index = (cellData[row * mapColumns + col] & 0x00FF0000) >> 16;
			blocks[index - 1] = null;
			cellData[row * mapColumns + col] &= 0xFF00FFFF;
			a.recycle();
		}
		else if (a.isSpecial())
		{
			int ec = findExtraIndex(row, col);
			extras[ec].recycle();
			extras[ec] = null;
			
			int index = (cellData[row * mapColumns + col] & 0x0000FF00) >> 8;
			cellData[row * mapColumns + col] &= 0xFFFF00FF;
			objects[index - 1] = null;
			
			a.recycle();
		}
		else if (a.isTimed())
		{
			int index = (cellData[row * mapColumns + col] & 0xFF000000) >> 24;
			a.recycle();
			objects[index - 1] = null;
			// Only a timed object in the last slot shrinks objectCount, so addObject can take that
			// slot again by appending.
			if (index == objectCount) objectCount--;
			cellData[row * mapColumns + col] &= 0x00FFFFFF;
		}
		else
		{
			// Any other object
			int index = cellData[row * mapColumns + col] & 0x000000FF;
			objects[index - 1] = null;
			cellData[row * mapColumns + col] &= 0xFFFFFF00;
			a.recycle();
		}
	}
	
	/*** Returns the index of the extra actor in the provided cell, or -1. */
	private static int findExtraIndex(int row, int col)
	{
		// Linear scan; returns -1 when no extra sits at (row, col).
		for (int k = 0; k < extraCount; k++)
		{
			Actor a = extras[k];
			if (a != null && a.col == col && a.row == row)
			{
				return k;
			}
		}
		
		return -1;
	}
	
	/*** Places a timed object on the map. */
	private void placeObject(int row, int col)
	{
		Actor o = null;
		// The top byte holds either a marker (100 and above) or a timed object (slot + 1), so a
		// new timed object first removes whichever is there.
		int i = (cellData[row * mapColumns + col] & 0xFF000000) >> 24;

		if (i >= 100)
		{
			// A marker sprite is in the way
			removeMarker(i - 100);
		}
		else if (i != 0)
		{
			// Replaces the previous timed object
			o = objects[i - 1];
			EffectManager.getInstance().removeEffectsAt(row, col);
			releaseCell(o, row, col);
		}
		
		o = Actor.obtain();
		// addObject takes the first free slot. The new object lives only in the top byte of
		// cellData, so getObjectAt never returns it.
		i = addObject(o);
		o.init(col, row, 1000, 0);
		
		EffectManager.getInstance().addFlash(row, col);
		int previous = cellData[row * mapColumns + col] & 0x00FFFFFF;
		cellData[row * mapColumns + col] = previous | (((i + 1) << 24) & 0xFF000000);
		o.resetTime();
		// The object lasts 4000 ms; updateTimedCell releases it once the clock passes its timer.
		// The call right after it catches an actor that is already in the cell.
		o.extendTimer(4000L);
		updateTimedCell(row, col);
	}
	
	/*** Updates a timed cell. */
	private void updateTimedCell(int row, int col)
	{
		int index = (cellData[row * mapColumns + col] & 0xFF000000);
		index = (index >> 24);
		
		if (index == 0)
			return;
		
		Actor timed = objects[index - 1];
		
		if (System.currentTimeMillis() >= timed.timer)
		{
			releaseCell(timed, row, col);
			return;
		}

		Actor o = getObjectAt(row, col);
			
		if (o == null)
			return;
			
		// An actor that is not already stopped and is solid, moving or flying gets trapped: it
		// stops, gets a puff, the timed object is used up, and handleTimedActor starts timing it.
		// A non-solid actor leaves the cell at once; a solid one (the player) is hidden.
		if (o.stopped == false && (o.isSolidOrMoving() || o.isFlying()))
		{
			detachSprite(o);
			o.pending = false;
			o.stopped = true;
			o.resetTime();
			EffectManager.getInstance().removeEffectsAt(row, col);
			EffectManager.getInstance().addPuff(row, col);
			releaseCell(timed, row, col);
			handleTimedActor(o);
				
			if (o.isSolid() == false)
			{
				releaseCell(o, row, col);
				return;
			}

			o.hidden = true;
		}
	}
	
	private void handleTimedActor(Actor a)
	{
		// More than 610 ms after the actor's timer, a solid actor restarts the level and a moving
		// or flying one is removed from its cell. Before that nothing happens, so callers run it
		// every frame.
		if (System.currentTimeMillis() - a.timer > 610)
		{
			if (a.isSolid())
			{
				retryLevel();
				return;
			}

			if (a.isMoving() || a.isFlying())
			{
				resolveActor(a);
			}
		}
	}
	
	/*** Moves an actor one cell in its current direction. */
	private void moveActor(Actor a, boolean foundState)
	{
		// Used by the player (foundState true) and by blocks (false). It first lets the actor
		// fall, then settles an actor with no move left, rejects blocked vertical or walled steps,
		// deals with whatever stands in the target cell, and finally moves the cell data and wakes
		// what stood above and in the old cell. update records that a push pose was already
		// chosen.
		boolean update = false;
			
		if (tryFall(a))
		{
			a.stop();
			return;
		}
		
		int row = a.row;
		int col = a.col;
		
		// Only the player collects pickups.
		if (foundState)
		{
			activatePickups(row, col);
		}
		
		// With no move left the actor settles. Something on top retires it; open space below with
		// a walkable tile here sets its state to 0 and drops its effect; otherwise it stands.
		if (a.dir == -1)
		{			
			if (getObjectAt(row - 1, col) != null)
			{
				retireObject(a);
				return;
			}

			if (Actor.isSolidTile(getTileAt(row + 1, col)) == false
				&& getObjectAt(row + 1, col) == null)
			{
				if (Actor.isWalkableTile(getTileAt(row, col)))
				{
					removeActor(a);
					return;
				}

				stand(a);
				return;
			}

			stand(a);
			return;
		}

		// Moving up needs the two cells above free of objects and walkable tiles both here and
		// above.
		if (a.dir == 1 && (getObjectAt(row - 1, col) != null
			|| getObjectAt(row - 2, col) != null))
		{
			detachSprite(a);
			a.stop();
			return;
		}

		Actor twoBelow = getObjectAt(row + 2, col);

		if (a.dir == 3 && twoBelow != null && twoBelow.isSolidOrMoving())
		{
			detachSprite(a);
			a.stop();
			return;
		}
		
		int above = getTileAt(row - 1, col);

		if (a.dir == 1 && (Actor.isWalkableTile(above) == false
			|| Actor.isWalkableTile(getTileAt(row, col)) == false))
		{
			detachSprite(a);
			a.stop();
			return;
		}
		
		int below = getTileAt(row + 1, col);

		// Going down stops when the tile below is not walkable but the one above is.
		if (a.dir == 3 && Actor.isWalkableTile(below) == false
			&& Actor.isWalkableTile(getTileAt(row - 1, col)))
		{
			stand(a);
			a.stop();
			return;
		}
		
		// Calculates the next cell of the actor
		int nextRow = row + stepY[a.dir];
		int nextCol = col + stepX[a.dir];
		int tile = getTileAt(nextRow, nextCol);
		
		// Tiles 1, 2 and 113 are walls for every actor.
		if (tile == 1 || tile == 2 || tile == 113)
		{
			// Blocked by the map
			detachSprite(a);
			a.stop();
			return;
		}
		
		Actor inFront = getObjectAt(nextRow, nextCol);

		// A block that meets the player sideways catches him, is itself thrown off the grid, and
		// starts the 1000 ms pause that ends in a retry. Actor state 20 means the player is
		// already caught, so a second block does nothing.
		if (!foundState && inFront != null && inFront.isSolid()
			&& (a.dir == 2 || a.dir == 0))
		{
			// The actor runs into the player
			inFront.stop();
			
			if (getActorState(player) == 20)
			{
				return;
			}
			
			catchPlayer();
			launchActor(a, a.dir);
			startIdleTimer();
			return;
		}

		if (foundState && inFront != null)
		{
			setWalkState(a, a.dir);
			update = true;
		}
		
		// The player pushes a flagged actor one cell the same way through advanceActor, which uses
		// the pushed actor's type as the limit in its rank test.
		if (foundState && inFront != null && inFront.isFlagged())
		{
			inFront.dir = a.dir;
			inFront.pending = true;
			advanceActor(inFront, true, inFront.type);
		}
		
		// Either stucks against a wall, or has managed to find another object
		// in its way which cannot be pushed aside
		if (inFront != null && getObjectAt(nextRow, nextCol) != null)
		{
			a.stop();
			return;
		}
		
		// Without a push, the pose depends on the current state: state 5 gives the push frames
		// (moving actors skip these), anything else the walking frames.
		if (update == false)
		{
			int state = getActorState(a);
			
			if (state == 5)
				setWalkState(a, a.dir);
			else
				setMoveState(a, a.dir);
		}
		
		// moveToCell moves only the cellData entry; a.row and a.col are left unchanged here.
		moveToCell(a, a.dir);
		
		// wakeAt targets the cell above the old position; this is skipped when moving up, because
		// that cell is the destination.
		if (a.dir != 1)
		{
			wakeAt((nextRow - stepY[a.dir] - 1),
				(nextCol - stepX[a.dir]));
		}
		
		wakeCell(nextRow - stepY[a.dir],
			nextCol - stepX[a.dir]);
		// Resetting dir to -1 makes each request move exactly one cell.
		a.dir = -1;
	}

	private void startIdleTimer()
	{
		state = 8;
		stateStartTime = System.currentTimeMillis();
	}

	private void pushPlayer()
	{
		moveActor(player, true);
	}

	private static void setBonusKind(int kind)
	{
		// A different kind discards the remaining shots, while the same kind adds to them.
		// Example: two kind 80 pickups give 3 + 3 = 6 shots, and a kind 19 pickup after that
		// resets the count to 0 and gives 5.
		if (pendingBonus != kind)
			bonusCount = 0;
		
		pendingBonus = kind;
		
		switch (kind)
		{
			case 12:
				bonusCount += 3;
				return;
			case 19:
				bonusCount += 5;
				return;
			case 20:
				bonusCount += 5;
				return;
			case 22:
				bonusCount += 5;
				return;
			case 79:
				bonusCount += 10;
				return;
			case 80:
				bonusCount += 3;
				return;
			default:
				return;
		}
	}

	private void activatePickups(int row, int col)
	{
		for (int k = 0; k < pickupCount; k++)
		{
			Actor a = pickups[k];
			
			if (a.onGrid && row == a.row && col == a.col)
			{
				// Taking a pickup moves it off the grid, which drawLevel and later scans treat as
				// gone.
				a.onGrid = false;
				detachSprite(a);
				
				if (a.type != 83)
				{
					setBonusKind(a.type);
				}
				else
				{
					// For type 83, the object in the same slot index k is moved, and the pickup is
					// recorded as taken so a retry keeps it hidden.
					moveActor(objects[k], true);
					pickupDrawn[k] = false;
				}
			}
		}
	}
	
	/*** Removes an actor touched by the player from a neighbouring cell. */
	private void pushFromNeighbors(Actor a)
	{
		int row = a.row;
		int col = a.col;
		
		// Checks the four neighbours in stepX order; a solid on-grid neighbour (the player) beams
		// the actor away, counts a push and frees its cell.
		for (int k = 0; k < stepX.length; k++)
		{
			Actor neighbor = getObjectAt(row + stepY[k], col +
				stepX[k]);
			
			if (neighbor != null && neighbor.isSolid() && neighbor.onGrid)
			{
				pushes++;
				beamAway(a, row, col);
				releaseCell(a, row, col);
			}
		}
	}
	
	private void settleActor(Actor a)
	{
		// Gravity step for flagged objects, with rank limit 6 and no push from the player.
		advanceActor(a, false, 6);
	}

	/*** Handles ordinary, gravity driven movement. */
	private void advanceActor(Actor a, boolean foundState, int type_limit)
	{
		if (tryFall(a))
			return;
		
		if (a.dir == -1)
		{
			if (type_limit == 68)
			{
				detachSprite(a);
			}
				
			a.stop();
			return;
		}
		
		if (getObjectAt(a.row + stepY[a.dir], a.col +
			stepX[a.dir]) != null ||
			Actor.isSolidTile(getTileAt(a.row + stepY[a.dir], a.col +
			stepX[a.dir])))
		{
			// Blocked
			if (type_limit == 68)
				detachSprite(a);
				
			a.stop();
			return;
		}

		int row = a.row;
		int col = a.col;
		int tile = getTileAt(row + 1, col);
		
		// The floor under the actor decides. A tile ranked above the limit stops it, and an equal
		// rank stops it unless the player pushes. An equal-rank pushed move uses up the direction,
		// so the actor goes one cell.
		if (AssetCache.rankOfCell(tile) > AssetCache.rankOf(type_limit)
			|| (AssetCache.rankOfCell(tile) == AssetCache.rankOf(type_limit)
			&& !foundState))
		{
			if (type_limit == 68)
				detachSprite(a);
			
			a.stop();
			return;
		}
		
		moveToCell(a, a.dir);
		
		// Only moves without a push press a switch in the cell left behind.
		if (!foundState)
			wakeCell(row, col);
		
		if (AssetCache.rankOfCell(tile) == AssetCache.rankOf(type_limit))
			a.dir = -1;
	}
	
	private void wakeCell(int row, int col)
	{
		// Activates the switch in this cell, if any
		int i = ((cellData[row * mapColumns + col] & 0x0000FF00) >> 8);
		Actor a;
		
		if (i > 0 && (a = objects[i - 1]).isSwitch())
		{
			a.pending = true;
			wakeActor(a);
		}
	}
	
	private void wakeActor(Actor a)
	{
		int row = a.row;
		int col = a.col;
		
		Actor in_front = getObjectAt(row, col);

		// A switch is pressed only when something occupies its cell or the player stands on it.
		if (in_front == null)
		{
			if (player.col != col)
				return;

			if (player.row != row)
				return;
		}

		pressSwitch(a, true);
	}
	
	private void pressSwitch(Actor a, boolean foundState)
	{
		int type = a.type;
			
		if (foundState)
		{
			if (a.dir == 1)
				return;
				
			// The switch type minus 8 is its group and also picks the pressed frame: type 9 gives
			// group 1 and frame 24. dir 1 marks the switch as pressed, so it fires only once.
			type -= 8;
			a.dir = 1;
			a.setFrame(type + 23);
			
			// Arms the special objects of the same group
			for (int k = 0; k < objectCount; k++)
			{
				Actor o = objects[k];
				
				if (o != null && o.isSpecial() && type ==
					o.getGroup())
				{
					armSpecial(o);
				}
			}
		}
	}
	
	private void armSpecial(Actor o)
	{
		// dir 1 or 2 means the special is already armed. Once armed, getObjectAt no longer reports
		// it, so the actor above sees free space and is updated at once.
		if (o.dir == 1 || o.dir == 2)
			return;
			
		o.dir = 1;
		o.setFrame(21);
		
		Actor closer = getObjectAt(o.row - 1, o.col);
		
		if (closer != null)
		{
			closer.pending = true;
			updateObject(closer);
		}
	}
	
	private void wakeAt(int row, int col)
	{
		Actor a = getObjectAt(row, col);
		
		if (a != null)
			a.pending = true;
		
		// updateObject accepts null, so an empty cell is a no-op.
		updateObject(a);
	}
	
	/**
	 * Updates a single object according to its kind.
	 */
	private boolean updateObject(Actor a)
	{
		if (a == null)
			return false;
		
		// A stopped flying actor is only timed. Otherwise a pending on-grid actor is sent on by
		// kind, and the first matching test wins; the result says whether anything ran.
		if (a.stopped && a.isFlying())
		{	
			handleTimedActor(a);
			return true;
		}
		
		if (a.pending && a.onGrid)
		{
			if (a.isFlagged())
			{
				settleActor(a);
			}
			else if (a.isSwitch())
			{
				wakeActor(a);
			}
			else if (a.isSolid())
			{
				pushPlayer();
			}
			else if (a.isMoving())
			{
				moveActor(a, false);
			}
			else if (a.isTimed())
			{
				updateTimedCell(a.row, a.col);
			}
			else if (a.isFlying())
			{
				pushFromNeighbors(a);
			}
				
			return true;
		}
		
		return false;
	}

	private void retireObject(Actor a)
	{
		// Actor states 5 and 6 are left alone. The frame is base + 15 for moving actors and base +
		// 3 for others, with base 27 for solid actors and 43 for the rest, so a solid actor that
		// is not moving gets frame 30.
		int state = getActorState(a);
		
		if (state == 5 || state == 6)
			return;

		int type = a.isSolid() ? 27 : 43;
		
		EffectManager.getInstance().removeEffect(a);
		
		if (a.isMoving())
			a.setFrame(type + 15);
		else
			a.setFrame(type + 3);
		setState(a, 5);
	}

	/*** Puts an actor into its standing state. */
	private void stand(Actor a)
	{
		// Picks the standing facing. Moving actors, and any actor in states 3, 4, 10 or any other
		// state, face right (0); non-moving actors in states 1, 2 or 9 face left. States 11 and 12
		// are left alone while their push pose runs.
		int state = getActorState(a);
		
		if (state == 1 || state == 2 || state == 9)
		{
			if (a.isMoving())
				setActorState(a, 0);
			else
				setActorState(a, 2);
		}
		else if (state == 3 || state == 4 || state == 10)
		{
			setActorState(a, 0);
		}
		else if (state != 11 && state != 12)
		{
			setActorState(a, 0);
		}
	}

	/*** Changes the current status of an actor to standing, and manages
	 * the switching between status bound sprites. */
	private void setActorState(Actor a, int dir)
	{
		int state = getActorState(a);
		// dir 2 picks standing-left state 9 and any other value standing-right state 10. The
		// frames are 24 and 25 for solid actors and 14 and 15 for others.
		int base = dir == 2 ? 9 : 10;
		int offset;

		if (state == base)
			return;
		
		offset = a.isSolid() ? 25 : 15;
		
		// Removes any special effect stuck to the actor
		detachSprite(a);
		
		if (dir == 2)
		{
			offset = a.isSolid() ? 24 : 14;
		}
		
		a.setFrame(offset);
		setState(a, base);
	}

	/*** Changes the current status of an actor pushing to the side. */
	private void setWalkState(Actor a, int dir)
	{
		// Push frames are 30 (left, state 2) and 36 (right, state 4); vertical directions only
		// drop the effect.
		if (a.isMoving())
			return;
		
		int state = getActorState(a);
		int base;
	
		if (dir == 2)
		{
			if (state == 2)
				return;

			a.setFrame(30);
			base = 2;
		}
		else if (dir == 0)
		{
			if (state == 4)
				return;

			a.setFrame(36);
			base = 4;
		}
		else
		{
			detachSprite(a);
			return;
		}
		
		setState(a, base);
		detachSprite(a);
		
		EffectManager.getInstance().addEffect(a, 100, 2);
	}
	
	private static void detachSprite(Actor a)
	{
		EffectManager.getInstance().removeEffect(a);
	}
	
	private void launchActor(Actor a, int dir)
	{
		// The block leaves the grid: its row and col become pixel positions, and a timed effect is
		// attached.
		if (dir == 2)
			a.setFrame(46);
		else
			a.setFrame(52);
			
		detachSprite(a);
		a.onGrid = false;		
		a.col = columnToPixel(a.col);
		a.row = rowToPixel(a.row);
		EffectManager.getInstance().addTimedEffect(a, 80, 2, -1L);
		
		if (soundOn)
			AssetCache.getInstance().playSound(1);
	}
	
	private void removeActor(Actor a)
	{
		EffectManager.getInstance().removeEffect(a);
		setState(a, 0);
	}
	
	/*** Changes the state and sprite for an actor moving in the world. */
	private void setMoveState(Actor a, int dir)
	{
		int state = getActorState(a);
		// Frame offsets from base 27 (solid) or 43 (others): +0 for left with state 1, +6 for
		// right with state 3, +12 for vertical with state 6. Example: a solid actor walking right
		// gets frame 33.
		int base = a.isSolid() ? 27 : 43;
		
		if (dir == 1 || dir == 3)
		{
			if (state == 6)
				return;
			
			a.setFrame(base + 12);
			base = 6;
		}
		else if (dir == 2)
		{
			if (state == 1)
				return;
			
			a.setFrame(base + 0);
			base = 1;
		}
		else
		{
			if (state == 3)
				return;

			a.setFrame(base + 6);
			base = 3;
		}
		
		detachSprite(a);
		setState(a, base);
		
		EffectManager.getInstance().addEffect(a, 100, 2);
	}

	/*** Removes an actor hit by a collecting item. */
	private void collectAt(Actor a, int row, int col)
	{
		int mark;
		
		// Looks the actor up among the blocks. A non-block only counts when it is the flying actor
		// in byte 0, which turns into a marker sprite (frame 104) in the cell's top byte.
		for (mark = 0; mark < blockCount; mark++)
		{
			if (a == blocks[mark])
				break;
		}
		
		// That particular object is not a regular block
		if (mark == blockCount)
		{
			int index = (cellData[row * mapColumns + col] & 0x000000FF);
			
			if (index > 0 && objects[index - 1].isFlying())
			{				
				objects[index - 1].setFrame(104);
				markCell(row, col, objects[index - 1]);
				EffectManager.getInstance().removeEffect(objects[index - 1]);
				objects[index - 1] = null;
				cellData[row * mapColumns + col] &= 0xFFFFFF00;
			}
			
			return;
		}
		
		// The block's slot is nulled and its byte 2 cleared, and a sparkle shows where it was.
		blocks[mark] = null;
		
		cellData[row * mapColumns + col] &= 0xFF00FFFF;
		int target_col = a.col;
		int target_row = a.row;
		
		if (a.onGrid)
		{
			target_row = rowToPixel(target_row);
			target_col = columnToPixel(target_col);
		}

		EffectManager.getInstance().addSparkle(a.sparkleKind(), target_col + 10,
			target_row - 30, 1);
			
		if (soundOn)
			AssetCache.getInstance().playSound(4);
	}

	/*** The player is caught: hides him behind a sparkle. */
	private void catchPlayer()
	{
		int target_col = player.col;
		int target_row = player.row;

		if (player.onGrid)
		{
			target_row = rowToPixel(target_row);
			target_col = columnToPixel(target_col);
		}
		
		// stand resets the facing before the player is hidden; actor state 20 then blocks a second
		// catch in moveActor.
		stand(player);
		player.hidden = true;
		
		EffectManager.getInstance().addSparkle(player.sparkleKind(),
			target_col + 10, target_row - 30, 1);
		
		setState(player, 20);
	}

	/*** Returns the current state for the given actor. */
	private int getActorState(Actor a)
	{
		// Actors that were never given a state read as 0; clearLevel empties the table.
		int i = trackedIndex(a);
		
		if (i == trackedCount)
			return 0;
		
		return trackedStates[i];
	}
	
	private void setState(Actor a, int state)
	{
		int i = trackedIndex(a);

		// New actors are added at the end of the 17-entry table.
		if (i == trackedCount)
		{
			trackedActors[i] = a;
			trackedCount++;
		}
		
		trackedStates[i] = state;
	}
	
	private static int trackedIndex(Actor a)
	{
		int k;
		// Returns trackedCount when the actor is absent, which both callers treat as not found.
		for (k = 0; k < trackedCount; k++)
			if (a == trackedActors[k])
				break;
		
		return k;
	}

	/*** Moves the cell data of an actor to the neighbouring cell in the given direction. */
	private void moveToCell(Actor a, int dir)
	{
		// Moves the actor's cellData entry one cell in dir and wakes a switch in the target cell.
		// An empty low byte at the source means the actor is a block, so byte 2 moves instead of
		// byte 0; the player's 255 moves like any object's slot.
		int row = a.row;
		int col = a.col;
		int newRow = row + stepY[dir];
		int newCol = col + stepX[dir];
		int keepMask = 0xFFFFFF00;
		boolean isBlock = false;

		// The try keeps a source index outside the array from stopping the move.
		try
		{
			if ((cellData[row * mapColumns + col] & 0xFF) == 0)
			{
				isBlock = true;
				keepMask = 0xFF00FFFF;
			}
		}
		catch (Exception ex)
		{
		}

		if (!isOutOfBounds(newRow, newCol))
		{
			if (isBlock)
			{
				cellData[newRow * mapColumns + newCol] &= 0xFF00FFFF;
				cellData[newRow * mapColumns + newCol] |= cellData[row * mapColumns + col] & 0x00FF0000;
			}
			else
			{
				cellData[newRow * mapColumns + newCol] &= 0xFFFFFF00;
				cellData[newRow * mapColumns + newCol] |= cellData[row * mapColumns + col] & 0x000000FF;
			}

			wakeCell(newRow, newCol);
		}
		else
		{
			// Leaving the map takes the actor off the grid and cancels its pending move.
			a.onGrid = false;
			a.pending = false;
		}

		// The source cell is cleared only after the copy; queueDelayedEffect gets the old cell and
		// the direction.
		cellData[row * mapColumns + col] &= keepMask;
		EffectManager.getInstance().queueDelayedEffect(a, row, col, dir);
	}

	/*** Lets an actor fall into an empty cell below. Returns true if the
	 * actor falls or has to wait for the actor below. */
	private boolean tryFall(Actor a)
	{
		// Returns true when the caller must not move the actor sideways this frame.
		int row = a.row;
		int col = a.col;
		int below = getTileAt(row + 1, col);
		Actor under = getObjectAt(row + 1, col);

		// An object underneath decides instead of the tile. A moving actor below is stopped and
		// retired, and a solid one is made pending. A non-special object with empty space under it
		// makes this actor wait (true).
		if (under != null)
		{
			if (under.isMoving())
			{
				under.stop();
				under.pending = true;
				under.hidden = false;
				retireObject(under);
			}
			else if (under.isSolid())
			{
				under.pending = true;
			}
			else if (!under.isSpecial() && getObjectAt(row + 2, col) == null
				&& getTileAt(row + 2, col) == 0)
			{
				return true;
			}

			return false;
		}

		// Falling needs tile 0 or 7 below, and solid or moving actors do not fall into tile 7.
		if (below != 0 && below != 7)
			return false;

		if (below == 7 && (a.isMoving() || a.isSolid()))
			return false;

		if (a.isMoving() || a.isSolid())
			stand(a);

		moveToCell(a, 3);

		// The object that stood above the old cell is updated at once, so a stack falls together.
		Actor above = getObjectAt(row - 1, col);

		if (above != null && above.onGrid)
			updateObject(above);

		return true;
	}

	private static int getTileAt(int row, int col)
	{
		// Cells outside the map read as 0, open space, so actors can fall or walk off the edge.
		if (isOutOfBounds(row, col))
			return 0;

		return tileTypes[row * mapColumns + col];
	}

	/*** Returns the actor occupying a cell, if any. */
	private static Actor getObjectAt(int row, int col)
	{
		if (isOutOfBounds(row, col))
			return null;

		// cellData packs four bytes per cell. Byte 0 is an objects slot + 1, or 255 for the
		// player; byte 1 a special or switch slot + 1; byte 2 a blocks slot + 1; byte 3 a
		// timed-object slot + 1 or a marker slot + 100. The lookup tries byte 0, then a special,
		// then a block, and never returns byte 3.
		int data = cellData[row * mapColumns + col];
		int index = data & 0xFF;

		if (index == 255)
			return player;

		if (index > 0)
			return objects[index - 1];

		int special = (data & 0xFF00) >> 8;

		if (special > 0 && objects[special - 1].isSpecial())
		{
			// Specials with dir 1 or 2 are armed and count as empty.
			if (objects[special - 1].dir != 1 && objects[special - 1].dir != 2)
				return objects[special - 1];

			return null;
		}

		int block = (data & 0xFF0000) >> 16;

		if (block > 0)
			return blocks[block - 1];

		return null;
	}

	private static int addObject(Actor a)
	{
		int k;
		// Takes the first null slot below objectCount, else appends; returns -1 when all 30 are
		// used. Example: with count 4 and slot 2 null it returns 2 and keeps the count.
		for (k = 0; k < objectCount && objects[k] != null; k++)
		{
		}

		if (k == objectCount && objectCount == objects.length)
			return -1;

		objects[k] = a;

		if (k == objectCount)
			objectCount++;

		return k;
	}

	private static int addMarker(Actor a)
	{
		int k;
		// Same slot reuse as addObject, for the 30 marker sprites.
		for (k = 0; k < markerCount && markerSprites[k] != null; k++)
		{
		}

		if (k == markerCount && markerCount == markerSprites.length)
			return -1;

		markerSprites[k] = a;

		if (k == markerCount)
			markerCount++;

		return k;
	}

	/*** Shows the text screen before a level and waits for the player. */
	private void runMenu(int levelNumber)
	{
		// Blocks the game thread on the text screen until action 4. At level 26 the ending text
		// depends on whether more flying actors were hit than beamed away.
		int textId = 28;

		if (levelNumber == 26)
		{
			if (collected > pushes)
				textId = 33;
			else
				textId = 32;
		}

		lines = TextRenderer.wrapText(AssetCache.getText(textId), 100, 101);
		String[] copy = new String[lines.length];

		for (int k = 0; k < lines.length; k++)
			copy[k] = lines[k];

		lines = copy;
		scrollTop = 0;
		visibleLines = 12;
		lineTotal = lines.length;
		canScrollUp = false;
		canScrollDown = false;
		showHint = false;
		GameCanvas.requestRedraw();
		// While the menu shows, the grid sizes hold the screen size in tiles; loadLevel sets them
		// again.
		mapRows = display.getHeight() / tileHeight;
		mapColumns = display.getWidth() / tileWidth;
		viewX = 0;
		viewY = 0;
		// Drawn once without the hint and then again with the hint and the scroll arrows.
		repaintNow();
		showHint = true;

		if (visibleLines < lineTotal)
			canScrollDown = true;
		else
			canScrollDown = false;

		repaintNow();
		display.clearAction();

		while (true)
		{
			switch (display.action)
			{
				// Scroll example: with 15 lines and 12 visible, three presses down give scrollTop
				// 3, where 3 + 12 = 15 stops further scrolling down.
				case 1:
					if (canScrollUp)
					{
						scrollTop--;

						if (scrollTop == 0)
							canScrollUp = false;

						if (scrollTop + visibleLines < lineTotal)
							canScrollDown = true;
					}

					display.clearAction();
					repaintNow();
					break;
				case 3:
					if (canScrollDown)
					{
						scrollTop++;

						if (scrollTop > 0)
							canScrollUp = true;

						if (scrollTop + visibleLines == lineTotal)
							canScrollDown = false;
					}

					display.clearAction();
					repaintNow();
					break;
				// Action 4 is not cleared here; startLevel clears it. Past the last level the
				// saved results are set to zero and the game is reset.
				case 4:
					if (level < 26)
					{
						state = 1;
						return;
					}

					listener.storeResults(0, 0, 0, 0, 0);
					running = false;
					listener.resetGame();
					return;
				default:
					break;
			}

			// Busy-waits with yield; actions not handled above stay set and are ignored.
			Thread.yield();
		}
	}

	private static void drawMenu(Graphics graphics)
	{
		display.fillBackground(graphics, 1644816);

		if (canScrollUp)
		{
			graphics.drawImage(AssetCache.getInstance().getImage(96, 0),
				display.getWidth() / 2 + 58, 15, Graphics.HCENTER | Graphics.VCENTER);
		}

		if (canScrollDown)
		{
			graphics.drawImage(AssetCache.getInstance().getImage(95, 0),
				display.getWidth() / 2 + 58, display.getHeight() - 25, Graphics.HCENTER | Graphics.VCENTER);
		}

		// Lines scrollTop through scrollTop + 11 are drawn centred, 8 px apart, starting at y 15.
		for (int k = scrollTop; k < scrollTop + visibleLines && k < lineTotal; k++)
		{
			TextRenderer.drawString(graphics, lines[k], display.getWidth() / 2,
				15 + (k - scrollTop) * 8, Graphics.HCENTER | Graphics.VCENTER);
		}

		if (showHint)
		{
			TextRenderer.drawString(graphics, AssetCache.getText(16),
				display.getWidth() / 2, display.getHeight() - 10, Graphics.HCENTER | Graphics.VCENTER, 101);
		}
	}

	public static void paint(Graphics graphics)
	{
		try
		{
			// firstPaint fills the whole screen once after each resumeGame, before the state's own
			// drawing.
			if (firstPaint)
			{
				display.fillBackground(graphics, 5316354);
				firstPaint = false;
			}

			// The game state picks what is drawn: the menu, the level, the level with the beam,
			// the result or a message box. Exceptions are printed and swallowed, so one bad frame
			// goes no further than this method.
			switch (state)
			{
				case 0:
					drawMenu(graphics);
					break;
				case 2:
				case 8:
					drawLevel(graphics);
					drawSoftKeys(graphics);
					break;
				case 3:
					drawResult(graphics);
					break;
				case 4:
					drawMessage(graphics);
					break;
				case 5:
				case 6:
				case 9:
				case 11:
					drawLevel(graphics);
					drawSoftKeys(graphics);
					drawBeam(graphics);
					break;
				default:
					break;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private static void drawSoftKeys(Graphics graphics)
	{
		// dy centres the icons in the bottom 16 px: a 10 px tall icon gets dy 3.
		int dy = 8 - AssetCache.getInstance().getImage(93, 0).getHeight() / 2;
		graphics.drawImage(AssetCache.getInstance().getImage(93, 0),
			display.getWidth() - 5, display.getHeight() - 16 + dy, Graphics.TOP | Graphics.RIGHT);
		graphics.drawImage(AssetCache.getInstance().getImage(94, 0),
			5, display.getHeight() - 16 + dy, Graphics.TOP | Graphics.LEFT);
	}

	private static void drawTile(Graphics graphics, int tile, int row, int col)
	{
		if (tile == 0)
			return;

		// Tile 16 uses tile 7's image; tile 113 draws image 2 first and then its own image on top.
		if (tile == 16)
		{
			tile = 7;
		}
		else if (tile == 113)
		{
			int x = columnToScreenX(col) + AssetCache.getOffsetX(2);
			int y = rowToScreenY(row) + AssetCache.getOffsetY(2);
			graphics.drawImage(AssetCache.getInstance().getImage(2, 0), x, y, Graphics.BOTTOM | Graphics.LEFT);
		}

		int x = columnToScreenX(col) + AssetCache.getOffsetX(tile);
		int y = rowToScreenY(row) + AssetCache.getOffsetY(tile);
		graphics.drawImage(AssetCache.getInstance().getImage(tile, 0), x, y, Graphics.BOTTOM | Graphics.LEFT);
	}

	/*** Draws the tiled background, scrolled with the view. */
	public static void drawBackground(Graphics graphics)
	{
		Image image = AssetCache.getInstance().getImage(1006, 0);
		int width = image.getWidth();
		int height = image.getHeight();
		// The background scrolls at a quarter of the camera's speed, and one extra column covers
		// the shift. Example: a 40 px image gives 1 + 167 / 40 = 5 columns, and viewX 200 gives
		// scroll 50 and shift 10.
		int scroll = viewX / 4;
		int shift = scroll % width;
		int columns = 1 + (viewWidth + width - 1) / width;
		int rows = display.getHeight() / height;

		if (display.getHeight() % height != 0)
			rows++;

		// Rows are drawn from the bottom of the screen upward; the row count rounds up so a
		// partial top row is covered too.
		int y = display.getHeight();

		do
		{
			for (int k = 0; k < columns; k++)
				graphics.drawImage(image, -shift + k * width, y, Graphics.BOTTOM | Graphics.LEFT);

			y -= height;
		}
		while (--rows > 0);
	}

	private static void drawLevel(Graphics graphics)
	{
		setViewClip(graphics);
		drawBackground(graphics);
		// Two cells of slack on each axis cover cells that are only partly visible.
		int rowsInView = viewHeight / tileHeight + 2;
		int columnsInView = viewWidth / tileWidth + 2;
		int top = pixelToRow(viewY);
		int left = pixelToColumn(viewX);

		if (top >= mapRows)
			top = mapRows - 1;

		if (left >= mapColumns)
			left = mapColumns - 1;

		// Starting at the camera's cell, walks up and then left while cells are still visible to
		// find the first visible row and column, then clamps both to the map.
		while (isCellVisible(top, left))
			top--;
		top++;

		while (isCellVisible(top, left))
			left--;
		left++;

		if (top < 0)
			top = 0;

		if (left < 0)
			left = 0;

		int bottom = top + rowsInView;
		int right = left + columnsInView;

		if (bottom >= mapRows)
			bottom = mapRows - 1;

		if (right > mapColumns)
			right = mapColumns;

		// Tiles and special objects
		for (int row = bottom; row >= top; row--)
		{
			for (int col = left; col < right; col++)
			{
				// Rows are drawn from the bottom up. Terrain and specials come in a first pass and
				// all actors in a second, so terrain never covers an actor.
				int cell = row * mapColumns + col;

				if (isCellVisible(row, col))
				{
					drawTile(graphics, tileTypes[cell], row, col);
					int special;

					if ((special = (cellData[cell] & 0xFF00) >> 8) > 0)
						objects[special - 1].draw(graphics);
				}
			}
		}

		// Actors, blocks and markers
		for (int row = bottom; row >= top; row--)
		{
			for (int col = left; col < right; col++)
			{
				int cell = row * mapColumns + col;
				int marker = (cellData[cell] & 0xFF000000) >> 24;
				int block = (cellData[cell] & 0xFF0000) >> 16;
				int index = cellData[cell] & 0xFF;

				// The player is drawn even when his cell fails the visibility test.
				if (isCellVisible(row, col) || index == 255)
				{
					if (index > 0)
					{
						if (index == 255)
						{
							if (!player.hidden)
								player.draw(graphics);
						}
						else if (!objects[index - 1].hidden)
						{
							objects[index - 1].draw(graphics);
						}
					}

					if (block > 0)
						blocks[block - 1].draw(graphics);

					if (marker >= 100)
						markerSprites[marker - 100].draw(graphics);
				}
			}
		}

		// Then come projectiles, pickups still on the grid, extras, effects and the bonus counter,
		// all inside the view clip.
		for (int k = flyingCount - 1; k >= 0; k--)
		{
			flyingItems[k].draw(graphics);
		}

		for (int k = 0; k < pickupCount; k++)
		{
			Actor p = pickups[k];

			if (p.onGrid && isCellVisible(p.row, p.col))
				pickups[k].draw(graphics);
		}

		for (int k = 0; k < extraCount; k++)
		{
			Actor e = extras[k];

			if (e != null && isCellVisible(e.row, e.col))
				e.draw(graphics);
		}

		EffectManager.getInstance().render(graphics);
		drawBonus(graphics);
		restoreClip(graphics);
	}

	private static void drawBonus(Graphics graphics)
	{
		// No icon or count is drawn when no bonus kind is held; the icon is the image of the bonus
		// kind itself.
		if (pendingBonus == 0)
			return;

		graphics.drawImage(AssetCache.getInstance().getImage(pendingBonus, 0), 7, 5, Graphics.TOP | Graphics.LEFT);
		TextRenderer.drawString(graphics, String.valueOf(bonusCount),
			display.getWidth() - 25, 7, Graphics.TOP | Graphics.LEFT);
	}

	private static void drawBeam(Graphics graphics)
	{
		graphics.setColor(16777215);
		// The beam runs from the top of the screen to the bottom edge of its cell, is 2 *
		// beamHalfWidth wide, and has two edge lines on each side. Example: col 3 gives beamX 73,
		// so a half width of 6 spans map x 67 to 79.
		graphics.fillRect(toScreenX(beamX - beamHalfWidth), 0, 2 * beamHalfWidth, toScreenY(beamY));
		graphics.setColor(6447871);
		graphics.drawLine(toScreenX(beamX - beamHalfWidth), 0,
			toScreenX(beamX - beamHalfWidth), toScreenY(beamY));
		graphics.drawLine(toScreenX(beamX - beamHalfWidth - 1), 0,
			toScreenX(beamX - beamHalfWidth - 1), toScreenY(beamY));
		graphics.drawLine(toScreenX(beamX + beamHalfWidth), 0,
			toScreenX(beamX + beamHalfWidth), toScreenY(beamY));
		graphics.drawLine(toScreenX(beamX + beamHalfWidth + 1), 0,
			toScreenX(beamX + beamHalfWidth + 1), toScreenY(beamY));
		int left = toScreenX(beamX - beamHalfWidth);
		int right = toScreenX(beamX + beamHalfWidth);
		int bottom = toScreenY(beamY) - 5;
		graphics.setColor(0);

		// Random streaks inside the beam
		for (int k = 0; k < 45; k++)
		{
			// 45 random 5 px streaks are drawn anew every frame.
			int x = randomBetween(left, right);
			int y = randomBetween(0, bottom - 5);
			graphics.drawLine(x, y, x, y + 5);
		}
	}

	private static void drawResult(Graphics graphics)
	{
		String text;

		// levelLost selects which of the two result strings is measured.
		if (levelLost)
			text = "\u041f\u0440\u043e\u0438\u0433\u0440\u0430\u043b";
		else
			text = "\u041f\u0440\u043e\u0448\u0435\u043b";

		TextRenderer.getStringWidth(text, 101);
		TextRenderer.getLineHeight(101);
		graphics.setColor(3884613);
	}

	private static void repaint(GameCanvas canvas)
	{
		// serviceRepaints makes this call wait until paint has run, so each frame is drawn before
		// the game thread changes state again.
		canvas.repaint();
		canvas.serviceRepaints();
	}

	/*** Shows a message box and waits for a key press. */
	private void showMessage(String text, boolean flag)
	{
		// Shows a modal message box in state 4 and restores the previous state afterwards. The
		// 1500 ms sleep ignores keys pressed just after the box appears; after it, the method
		// busy-waits until display.action is no longer -1.
		int previous = state;
		lines = TextRenderer.wrapText(text, 105, 101);
		victory = flag;
		menuX = 10;
		menuWidth = 110;
		// One spare line plus 5 px: with a 10 px line height, three lines give a 45 px box,
		// centred vertically.
		menuHeight = TextRenderer.getLineHeight(101) * (lines.length + 1) + 5;
		menuY = (display.getHeight() - menuHeight) / 2;
		state = 4;
		repaintNow();
		display.clearAction();

		try
		{
			Thread.sleep(1500L);
		}
		catch (Exception ex)
		{
		}

		while (display.action == -1)
		{
			Thread.yield();
		}

		display.clearAction();
		state = previous;
		repaintNow();
	}

	private static void drawFrame(Graphics graphics, int x, int y, int w, int h)
	{
		// The caller's clip is saved because the partial border piece changes it.
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipHeight = graphics.getClipHeight();
		int clipWidth = graphics.getClipWidth();
		int width = AssetCache.getInstance().getImage(74, 0).getWidth();
		int height = AssetCache.getInstance().getImage(74, 0).getHeight();
		graphics.setColor(7171437);
		graphics.fillRect(x, y, w, h);
		graphics.drawImage(AssetCache.getInstance().getImage(77, 0), x, y + h, Graphics.BOTTOM | Graphics.LEFT);
		graphics.drawImage(AssetCache.getInstance().getImage(78, 0), x + w, y + h / 2, Graphics.VCENTER | Graphics.RIGHT);
		graphics.drawImage(AssetCache.getInstance().getImage(76, 0), x - width, y, Graphics.BOTTOM | Graphics.LEFT);
		graphics.drawImage(AssetCache.getInstance().getImage(76, 0), x - width, y + h, Graphics.TOP | Graphics.LEFT);
		int k;

		// Border image 74 is repeated down both sides, and the remainder is drawn clipped.
		// Example: h 50 and a 16 px piece give three full pieces and a 2 px partial one.
		for (k = 0; k < h / height; k++)
		{
			graphics.drawImage(AssetCache.getInstance().getImage(74, 0), x - width, y + k * height, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(AssetCache.getInstance().getImage(74, 0), x + w, y + k * height, Graphics.TOP | Graphics.LEFT);
		}

		// Partial border piece at the bottom
		if (k * height != h)
		{
			graphics.setClip(x - width, y + k * height, width, h - k * height);
			graphics.drawImage(AssetCache.getInstance().getImage(74, 0), x - width, y + k * height, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(x + w, y + k * height, width, h - k * height);
			graphics.drawImage(AssetCache.getInstance().getImage(74, 0), x + w, y + k * height, Graphics.TOP | Graphics.LEFT);
		}

		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private static void drawMessage(Graphics graphics)
	{
		drawFrame(graphics, menuX, menuY, menuWidth, menuHeight);
		TextRenderer.drawLines(graphics, lines, menuX, menuY, Graphics.TOP | Graphics.LEFT, 101);
	}

	public static void repaintNow()
	{
		repaint(display);
	}

	private static void drawBar(Graphics graphics, int x, int y, int w, int h, int percent, boolean horizontal)
	{
		graphics.setColor(16777215);
		graphics.drawRect(x - w / 2, y, w, h);
		graphics.setColor(0);
		graphics.drawLine(x - w / 2 + 2, y + h + 1, x + w / 2 + 1, y + h + 1);
		graphics.drawLine(x + w / 2 + 1, y + h + 1, x + w / 2 + 1, y + 1);
		graphics.setColor(10197915);
		graphics.fillRect(x - w / 2 + 1, y + 1, w - 1, h - 1);
		graphics.setColor(12976128);

		if (horizontal)
		{
			// The fill is proportional to percent inside the 1 px border: w 72 at 75 % gives 70 *
			// 75 / 100 = 52 px. The vertical bar fills from the bottom up.
			int filled = (w - 2) * percent / 100;
			graphics.fillRect(x - w / 2 + 1, y + 1, filled, h - 1);
			return;
		}

		int filled = (h - 2) * percent / 100;
		graphics.fillRect(x - w / 2 + 1, y + h - filled, w - 1, filled);
	}

	public static void drawPopup(Graphics graphics, String[] ss)
	{
		// Lines are centred on x 64 and stacked around y 64, one line height plus 1 px apart.
		int lineHeight = TextRenderer.getLineHeight(101);
		drawFrame(graphics, display.getWidth() / 2 - 55, 10, 110, 115);

		for (int k = 0; k < ss.length; k++)
		{
			TextRenderer.drawString(graphics, ss[k], 64,
				64 - (ss.length / 2 + 1) * lineHeight + k * (lineHeight + 1), Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	public static void setViewClip(Graphics graphics)
	{
		// The saved clip lives in static fields, so each call must be paired with restoreClip and
		// not nested.
		savedClipHeight = graphics.getClipHeight();
		savedClipWidth = graphics.getClipWidth();
		savedClipX = graphics.getClipX();
		savedClipY = graphics.getClipY();
		graphics.setClip(offsetX, offsetY, viewWidth, viewHeight);
	}

	public static void restoreClip(Graphics graphics)
	{
		graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
	}

	public final void halt()
	{
		// Ends the inner frame loop; the thread then spins until resumeGame sets running again,
		// while the listener opens the pause menu.
		running = false;

		if (soundOn)
			AssetCache.getInstance().stopMusic();

		notifyStopped();
	}

	private void advanceLevel()
	{
		state = 3;

		if (soundOn && levelLost)
			AssetCache.getInstance().playSound(3);

		display.clearAction();
		// levelLost is cleared before the test below, so level is incremented on this path.
		levelLost = false;

		// Below level 25 the level goes up, progress is saved and the next level loads through
		// state 1. Finishing level 25 leads to level 26, whose menu shows the ending text.
		if (level < 25)
		{
			if (!levelLost)
				level++;

			listener.storeResults(level, pushes, collected, pendingBonus, bonusCount);
			state = 1;
			return;
		}

		state = 3;
		clearLevel();
		level++;
		state = 0;
		runMenu(level);
	}

	private void retryLevel()
	{
		if (soundOn)
			AssetCache.getInstance().playSound(3);

		// Restores the saved progress through the listener and reloads the same level; past the
		// last level the game is reset instead.
		if (level < 26)
		{
			listener.restoreProgress();
			startLevel(level);
			return;
		}

		listener.resetGame();
	}

	private void notifyStopped()
	{
		listener.openPauseMenu();
	}

	public static void setProgress(int levelNumber, int pushCount, int collectedCount, int bonusKind, int bonusLeft)
	{
		// Writes the same five values that advanceLevel passes to storeResults.
		pushes = pushCount;
		collected = collectedCount;
		level = levelNumber;
		pendingBonus = bonusKind;
		bonusCount = bonusLeft;
	}

	public static void drawProgress(Graphics graphics, int done, int total)
	{
		// total must not be 0; done 3 of total 4 gives 75 %.
		drawBar(graphics, display.getWidth() / 2, display.getHeight() - 120, 72, 6, done * 100 / total, true);
	}

	public final void resumeGame()
	{
		GameCanvas.setController(null);
		firstPaint = true;
		display.clearAction();
		running = true;

		// A Thread may be started only once. So the first resume starts it, in the menu at level 0
		// and with a level load otherwise, and later resumes only let the loop run again.
		if (!isAlive())
		{
			if (level == 0)
				state = 0;
			else
				state = 1;

			start();
			return;
		}

		// Centres the camera on the player again; his row and col are pixels while he is off the
		// grid.
		if (!player.onGrid)
		{
			setView(player.col, player.row);
			return;
		}

		setView(columnToPixel(player.col), rowToPixel(player.row));
	}
}
