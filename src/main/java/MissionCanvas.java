/*
 * Runs a small isometric game on a 128×128 full-screen canvas: a thread in run() repaints and
 * ticks loading, while paint() and keyPressed() dispatch on the static screenState and, during
 * play, on subState. loadScene only records a loadMode; tickLoading loads that mode's data, and
 * afterLoad picks the next screen once drawIntro has painted a finished load. Map arrays are
 * row-major, indexed row * mapColsCount + col, on a staggered grid whose odd rows sit half a tile
 * right. loadScript queues opcode strings with their argument arrays; processScript pops one
 * command, and updateTimer, run on each painted frame, waits for it to finish before popping the
 * next.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas is also the Runnable for its own game loop, so the fields below are read and written
 * both by run() and by the paint and key callbacks.
 */
public final class MissionCanvas extends FullCanvas implements Runnable {
	// maps the command byte read from a script file to its opcode
	public static final byte[] opcodes = { -108,-106,2,-93,-109,8,-4,-107,-103,-110,-98,-97,
			                                  -96,-104,-105,-95,-94,-92,-91,-90,-89 };	
	// argument kind per command: 0 = strings, 2 = byte records, -1 = none
	public static final byte[] argKinds = { 0,0,2,2,2,2,2,2,2,2,2,2,2,2,2,-1,-1,2,2,2,2 };
	private static final String[] menuItems = GameText.mainMenuItems;
	/**
	 * Shared by drawOptions and handleOptionKey; the cursor wraps over its length.
	 */
	private static final String[] optionItems = GameText.pauseMenuItems;
	
	public Sprite atlas;
	// byte length of each argument record per command
	public static byte[] argLengths = { 2,1,4,4,2,2,2,3,1,1,1,1,1,1,4,0,0,1,1,1,1 };
	
	/**
	 * Per-frame camera deltas for opcode -105: 4, -4 or 0. updateTimer adds them to camX/camY and
	 * subtracts them from moveCurX/moveCurY until these reach moveTargetX/moveTargetY.
	 */
	private byte stepX, stepY;
	
	/**
	 * Fade state shared by setFade and fadeRect. fadeIn picks darkening (alpha rising from 0x00)
	 * or lightening (alpha falling from 0xEE), and fadeColor carries the current alpha in its top
	 * byte over the RGB colour.
	 */
	public static boolean fadeIn;
	public static int fadeColor;
	public static boolean fadeActive;
	
	/**
	 * Indexed by level and passed to drawScene as difficulty, which indexes ellipseW, ellipseH,
	 * speedTable and speedTable2, so every value must stay within 0..3.
	 */
	private static final byte[] levelDifficulty = { 0,0,1,1,2,3,1,1,1,1,1 };
	
	/**
	 * Counts painted frames since processScript last ran a command; updateTimer increments it and
	 * processScript resets it to 0.
	 */
	private byte frameTimer;
	public byte[] cellTiles;
	/**
	 * Cycles 0, 1, 2, 3 in updateCamera, advancing once per board paint that is not scrolling.
	 */
	public static byte frameCycle;
	private boolean returnToMenu;
	private byte sheetCols;
	public short[][] tileImages;
	private byte sheetRows;
	/**
	 * Per-cell walkability built by loadMap from object footprints and tile flags; isBlocked and
	 * isFree read it.
	 */
	public boolean[] blocked;
	private byte[] tileStopsBox;
	private short[][] frameData;
	/**
	 * Per-frame offsets subtracted from the draw position in drawObject, so an object image sits
	 * relative to its cell.
	 */
	private byte[] anchorX, anchorY;
	private byte[][] frameMasks;
	public byte[] cellObjects;
	private short[] frameHeights;
	public byte[] frameFlags;
	/**
	 * Per-frame step counts that loadMap uses to walk from an object's cell to the corner its
	 * footprint mask starts at.
	 */
	private byte[] moveUp, moveDown;
	/**
	 * Footprint size per frame; frameMasks holds footWidths × footHeights bytes, where a 1 marks a
	 * covered cell.
	 */
	private byte[] footHeights, footWidths;
	private short[] frameWidths;
	
	/**
	 * viewX receives the view height from setView (its h argument), and drawBoard divides it by
	 * half a tile height to count rows. camX/camY are pixel offsets added to every tile position,
	 * so they grow more negative as the view centres on cells further right or down.
	 */
	public int viewX, viewWidth, camX, camY;
	
	private static boolean fadeDone;
	/**
	 * Top-level screen chosen in paint and keyPressed: 0 splash, 1 loading, 2 play, 3 main menu, 4
	 * briefing, 5 result, 6 prompt box over the board, 7 quit confirm, 8 text or controls page, 9
	 * delete-record confirm, 12 credits, 13 title, 14 fade into the level script, 15 banner.
	 */
	public static byte screenState;
	/**
	 * A size × size grid from buildGrid holding map cells {col,row} around the routed actor, null
	 * where unreachable. borderedRouteGrid is the same built two cells larger, so buildRoute can
	 * index one cell past every edge.
	 */
	public byte[][] routeGrid;
	
	/**
	 * Outer, middle and inner fill colours for drawBox's three nested rectangles.
	 */
	static int[] greenBoxColors = { 8442509, 6663815, 1070897 };
	static int[] redBoxColors = { 13795481, 11429477, 5968658 };
	static int[] blueBoxColors = { 9025239, 6195885, 1192539 };
	
	/**
	 * When false, mapKey rotates the direction keys a quarter turn. handleMenuKey stores it as "0"
	 * or "1" under ctrl/value, and tickLoading reads it back, where a missing value means true.
	 */
	public static boolean controlTypeOne = true;
	
	/**
	 * Opcode most recently taken by processScript. updateTimer switches on it to decide when the
	 * next command may run, and keyPressed checks it for -106 panels.
	 */
	private byte lastCommand;
	public Actor currentActor;
	/**
	 * Per-difficulty offsets that checkHit subtracts when placing the ring's reference point;
	 * speedTable2 does the same for the target.
	 */
	int[] speedTable;
	/**
	 * Frame countdown for script commands; actor-group commands set it to 20, and -104 sets it to
	 * its argument.
	 */
	private byte waitTimer;
	private int[] imageDelays;
	public static DirectGraphics directGraphics;
	
	/**
	 * Set by loadDialogue once a line's TextPager exists; handleDialogKey only pages text while it
	 * is true.
	 */
	boolean busy;
	private byte promptIndex;
	private boolean promptActive;
	private byte promptCount;
	byte turnLength;
	byte playerRole;
	TextPager textBox;
	String promptLabel;
	private byte nextScene;
	/**
	 * Each opcode string is followed by its argument array (String[] or byte[][]) when it takes
	 * one, and the queue always ends with "-111". processScript removes both parts, and
	 * finishDialog sets the field to null.
	 */
	private Vector scriptQueue;   // script command queue
	private String[] scriptLines;
	Actor leftActor;
	private boolean firstPaint;
	private boolean menuReady;
	/**
	 * Toggles between 0 and 1 in updateCamera on each non-scrolling board paint.
	 */
	public static byte tick;
	int[] speedTable2;
	/**
	 * pendingPick makes chooseStep remember its first choice of a buildRoute attempt in
	 * lastPickX/lastPickY. forcePath makes the next step onto that cell cost as much as a blocked
	 * one, once.
	 */
	private boolean pendingPick;
	private byte lastPickX, lastPickY;
	public boolean isDialogContinue;
	public static boolean menuOpen;
	public byte level;
	public static byte subState;
	public Vector actorList;
	/**
	 * Per-tile-type tables decoded in loadMapData: tileBlocked from bit 6, stairKinds from bits 2
	 * to 5, tileStopsBox from bit 1 and tilePads from bit 0.
	 */
	private boolean[] tileBlocked;
	private byte[] tileIndex;
	public byte tileCount;
	private byte[] stairKinds;
	/**
	 * Set to this in loadRoles and loadMapData; loadActors assigns currentActor through it, and
	 * drawBoard reads cursorImage from it.
	 */
	MissionCanvas owner;
	private boolean showPrompt;
	TextPager menuBox;
	String[] menuLines;
	Actor rightActor;
	public boolean paused;
	private byte[] tilePads;
	public Image[] images;
	public Hashtable imageCache;
	
	boolean attackUp, fightPhase, turnDone;
	/**
	 * True while a script drives the scene. drawBoard stops drawing the cursor highlight, subState
	 * 4 draws the bands and runs updateTimer, and handleDialogKey hands control back to
	 * processScript when a dialogue ends.
	 */
	public static boolean suppressInput;
	boolean ready;
	private boolean hasTitle;
	boolean leftDone;
	private boolean leftTurnDone;
	/**
	 * Set by setTarget; while it is true, updateCamera only moves the camera and does not update
	 * actors.
	 */
	public boolean scrolling;
	boolean hitLeft, hitRight;
	private boolean rightTurnDone;
	public boolean hidden;
	/**
	 * Set by drawBlackout; the next drawBoard skips the rows behind the black bands and then
	 * clears it.
	 */
	public boolean isDirty;
	public boolean loaded;
	private boolean exitFlag;
	boolean introRunning;
	/**
	 * True when the rms record reads "0". While it is false, the main menu skips its second item,
	 * and a new game starts without the delete confirmation.
	 */
	private boolean hasSave;
	public boolean tipShown;
	private boolean actorsStarted;
	byte difficulty;
	private boolean assetsLoaded;
	private boolean loadPending;
	/**
	 * drawIntro sets loadPending once loadProgress reaches loadTotal. loadScene sets them to 0 and
	 * 128, and tickLoading jumps progress straight to the total.
	 */
	public static int loadProgress, loadTotal;
	private boolean loadReady;
	/**
	 * Selects which load tickLoading performs and which screen afterLoad opens next: 0 and 5 the
	 * menu, 2 and 4 a level, 3 credits, 6 the title, 7 a round reload.
	 */
	private static byte loadMode;
	private Image[] splashImages;
	private byte splashIndex, splashPhase;
	public byte[] tileData;
	public byte mapRowsCount, mapColsCount;
	private byte menuKind;
	private byte menuCursor, optionCursor;
	private byte scrollStepX, scrollStepY;
	public Image cursorImage;
	private int targetX, targetY;
	private boolean blinkOn;
	private byte blinkCounter;
	/**
	 * Actors keyed by the decimal string of their id. findActor and drawActorById look them up by
	 * that key, while findActorByUid scans the values for a uid.
	 */
	public static Hashtable actorTable = new Hashtable();
	/**
	 * Cycles 0..4 in run() and offsets the menu arrows so they bounce.
	 */
	private byte scrollPhase = 0;
	private byte turnCount;
	/**
	 * Indexed by level in runScript: 0 loads the turn script and starts it, and any other value
	 * goes straight to the next level.
	 */
	private static final byte[] fightTable = { 1,1,1,1,1,0,0,0,0,1,0,0,0,0,0,0,0,0,0,0,0 };
	public byte[][] borderedRouteGrid;
	/**
	 * Ring and target diameters per difficulty, from 25 pixels at 0 down to 10 at 3.
	 */
	private byte[] ellipseH, ellipseW;
	private boolean resultShown;
	int introTicks;
	public String[] imageNames, imageKeys;
	/**
	 * Per cell, the id of the actor standing there, or Byte.MIN_VALUE when empty; isBlocked with
	 * its flag and cellBlocked treat a mark as occupied.
	 */
	public byte[] cellMarks;
	public byte[] roleSides, roleFlags;
	public short[] roleCosts;
	byte[] scriptActors;
	public Actor tipActor;
	private Actor physActor;
	public static String[] roleNames;
	public Actor selectedActor;
	public byte selectedX, selectedY;
	private boolean running;
	private String nextText;
	private String panelText;
	public String banner;
	private boolean forcePath;
	private static short lastX;
	private byte frameDelay;
	
	// camera movement
	private int moveCurX, moveCurY;
	/**
	 * Indexed by level. A 0 means the level runs from the /a<level>0b script, and subState 14
	 * enters it with enterFight. A 1 means it loads the /<level>r actor file and resumes the map.
	 */
	private static byte[] levelOnBoard = { 1,1,1,1,1,1,0,0,0,0,0,0 };
	private int moveTargetX, moveTargetY;
	
	public byte tileHeight, tileWidth;
	private int splashOffset;
	private boolean scriptBusy;
	public static byte centerChars;
	TextPager titleBox;
	/**
	 * run() calls beginTurn on each queued actor once the intro scroll ends in subState 1, then
	 * empties the vector. addActor clears actorsStarted so that a new batch gets started.
	 */
	public Vector pendingActors; // queue of actors waiting
	int waitFrames;
	private short titleX, titleY, scrollA, scrollB;

	/**
	 * turnLength ends as 40, so centerChars is 20, and text centred by (128 - centerChars * 6) / 2
	 * starts at x 4. The second splash slot stays null because paint draws text, not an image, for
	 * the last splash index. A failure to load the first image is only printed.
	 */
	public MissionCanvas() throws Exception {
		scriptLines = null;
		turnLength = 20;
		playerRole = 0;
		running = true;
		frameDelay = 35;
		assetsLoaded = false;
		speedTable = new int[] { 13,11,9,6 };
		speedTable2 = new int[] { 12,10,8,6 };
		ellipseW = new byte[] { 25,20,15,10 };
		ellipseH = new byte[] { 25,20,15,10 };
		
		turnLength = 40;
		centerChars = (byte) (turnLength / 2);
		splashIndex = 0;
		splashPhase = 0;
		pendingActors = new Vector(2);
								
		// load splash images
		try {
			splashImages = new Image[] { Image.createImage("/128x128.png"), null };
			imageDelays = new int[] { 110, 110 };

			screenState = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * subState 4 is the scripted-play state, in which drawPhase runs updateTimer.
	 */
	private void resetSubState() {
		subState = 4;
	}
	
	/**
	 * Queues an actor for run() to start during the intro; clearing actorsStarted lets run() start
	 * this batch.
	 */
	public final void addActor(Actor p) {
		actorsStarted = false;
		pendingActors.addElement(p);
	}	
	
	/**
	 * Darkening starts at alpha 0x00 over the colour, and lightening starts at 0xEE. fadeDone is
	 * cleared, so keyPressed waits for fadeRect or paint to set it again.
	 */
	private void setFade(boolean fade, int color) {
		fadeIn = fade;
		fadeColor = fade ? 0 | color : 0xEE000000 | color;
		fadeActive = true;
		fadeDone = false;
	}
	
	private void buildPaths(Actor player, byte x) {
		buildPathsFor(player, x);		
	}
	
	/**
	 * Both grids are rebuilt for the same actor. routeGrid, x cells a side, is used to find the
	 * target's index, and borderedRouteGrid, x + 2 a side, keeps buildRoute's +1 offsets inside
	 * it. With speed 5 these are a 5×5 and a 7×7 grid.
	 */
	private void buildPathsFor(Actor player, byte x) {
		routeGrid = null;
		routeGrid = buildGrid(player, x);
		
		borderedRouteGrid = null;
		borderedRouteGrid = buildGrid(player, (byte) (x + 2));
	}
	
	/**
	 * Negative cellObjects name actors by negated id (drawObject draws them that way), so they are
	 * cleared along with every mark, while non-negative map objects stay. physActor is looked up
	 * before actorTable is cleared, so loadActors can still hand the uid-6 actor to Actor.load.
	 */
	private void clearBoard() {
		for (int j = 0; j < cellMarks.length; j++) {
			cellMarks[j] = Byte.MIN_VALUE;
			
			if(cellObjects[j] < 0) 
				cellObjects[j] = Byte.MIN_VALUE;
		}
		
		actorList.removeAllElements();
		
		physActor = findActorByUid((byte) 6);
		
		actorTable.clear();
	}
	
	/**
	 * Opens the quit confirmation (screen 7). back decides whether cancelling returns to play or
	 * to the main menu, and exit decides whether confirming quits or goes to the main menu.
	 */
	private void setReturnFlags(boolean back, boolean exit) {
		exitFlag = exit;
		returnToMenu = back;
		screenState = 7;
	}		
	
	/**
	 * Returns the index of the first non-null entry whose column and row equal a and b, or -1 when
	 * the grid is null or holds no match. findRoute uses it to turn a target cell into a routeGrid
	 * index.
	 */
	private static int countMatches(byte[][] s, byte a, byte b) {
		if (s == null) {
			return -1;
		}
		
		int i = 0, length = s.length;
		
		do {			
			byte[] result;			
			if ((result = s[i]) != null && result[0] == a && result[1] == b) {
				return i;
			}
		} while (++i < length);
		
		return -1;
	}
	
	/**
	 * For the second control type, the four directions turn a quarter clockwise: UP becomes RIGHT,
	 * LEFT becomes UP, and so on. The controls page follows this: type one moves up-left on 2
	 * (UP), and type two on 4 (LEFT), which is mapped here to UP.
	 */
	private int mapKey(int key) {	
		int c = key;
		
		if(!controlTypeOne) {
			switch (key) {
			case Canvas.UP:
				c = Canvas.RIGHT;
				break;
			case Canvas.LEFT:
				c = Canvas.UP;
				break;
			case Canvas.RIGHT:
				c = Canvas.DOWN;
				break;
			case Canvas.DOWN:
				c = Canvas.LEFT;
				break;
			default:
				break;
			}
		}
		
		return c;
	}
	
	/**
	 * Manhattan distance from the candidate (x1,y1) to the goal (x2,y2), plus one when the current
	 * cell (a,b) already shares the goal's column or row and the candidate lies further from the
	 * goal along that line. Example with current (3,5) and goal (3,2): candidate (3,6) costs 0 + 4
	 * + 1 = 5, (2,5) costs 1 + 3 = 4, and (3,4) costs 2.
	 */
	private static int moveCost(byte x1, byte y1, byte x2, byte y2, byte a, byte b) {
		int cost = Math.abs(x2 - x1) + Math.abs(y2 - y1);
		
		if (a == x2) {
			if ( (b > y2) && (y1 > b)) {
				++cost;
			} else if ( (b < y2) && (y1 < b) ){
				++cost;
			}	
		} else if (b == y2) {
			if ( (a > x2) && (x1 > a)) {
				++cost;
			} else if ( (a < x2) && (x1 < a) ){
				++cost;
			}
		}
		
		return cost;
	}
	
	/**
	 * Each line is "<actor id>:<text>". For example, "7:Hello" selects the actor keyed "7", makes
	 * its uid the speaker shown by drawCaption, and leaves "Hello" in the array. The prefix is cut
	 * from the stored line itself, and any parse or lookup failure is swallowed.
	 */
	private void loadDialogue() {				
		try {
			final String line = scriptLines[promptIndex];
			final byte actorId = Byte.parseByte(line.substring(0, line.indexOf(":")));
			
			if(currentActor != null) {
				currentActor.highlighted = false;
			}
							
			currentActor = (Actor) actorTable.get("" + actorId);	
			playerRole = currentActor.uid;	
			
			currentActor.occupy(false);
			
			scriptLines[promptIndex] = scriptLines[promptIndex].substring(
					scriptLines[promptIndex].indexOf(":") + 1);
			
			promptLabel = scriptLines[promptIndex];										
			
			busy = true;
			
			textBox = new TextPager(promptLabel, 122, 12, 2, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			textBox.setStyle((byte) 0, 0xCCCCCC, -1, 0);								
		} catch (Exception e) {}		
	}	
	
	/**
	 * Drops the per-cell map arrays and lets each actor release its sprite. The actors themselves
	 * stay in actorTable until clearBoard runs, and a map must be loaded again before the board is
	 * drawn or cells are queried.
	 */
	private void releaseImages() {		
		cellMarks = null;		
		cellObjects = null;		
		tileData = null;
		cellTiles = null;
		blocked = null;
		
		final Enumeration keys = actorTable.keys();
		
		while (keys.hasMoreElements()) {
			final Object key = keys.nextElement();
			final Actor a = (Actor) actorTable.get(key);
			
			if (a.sprite != null) {
				a.sprite.release();
			}
		}
	}
	
	/**
	 * Drops the tile-type and object-frame tables; loadLevel calls it only just before loadMapData
	 * rebuilds them.
	 */
	private void releaseGraphics() {
		tileBlocked = null;
		tileIndex = null;
		moveUp = null;
		moveDown = null;
		anchorX = null;
		anchorY = null;
		frameMasks = null;
		footWidths = null;
		footHeights = null;
		frameFlags = null;
	}
	
	/*
	 * Draws the ground tiles of the visible area, then the objects,
	 * actors and cell marks one layer above.
	 */
	private void drawBoard(Graphics g, DirectGraphics dg) {
		// Clears to black first, because cells outside the map and hidden tiles are simply skipped
		// below.
		g.setColor(0);
		g.fillRect(0, 0, 128, 128);
						
		try {
			// total number of rows on screen
			int rowCount = viewX / (tileHeight / 2) + 2;
			// starting column index
			int col = (camX < 0 ? Math.abs(camX) / tileWidth : 0);
			// starting row index
			int row = (camY < 0 ? Math.abs(camY) / (tileHeight / 2) : 0);
			// whether first row is even
			final boolean evenRow = row % 2 == 0;
			boolean colShifted = false;			
			// starting x position
			int x = col * tileWidth + camX;
			// starting y position
			int y = row * (tileHeight / 2) + camY;
						
			// When the first row's top edge lies below -tileHeight / 2, the row above still shows,
			// so the scan starts one row earlier and draws one more row. With tileHeight 16 and
			// camY -20: row is 2 and y is -4, so row becomes 1 and y becomes -12.
			if (y > -(tileHeight / 2)) {
				--row;			
				++rowCount;
				y = row * (tileHeight / 2) + camY;
			}			
			
			// Likewise, steps one column left so that a tile half-visible at the left edge is
			// drawn: on even rows when the first tile starts right of -tileWidth / 2, and on odd
			// rows when the shifted tile starts right of 0. colShifted records this for the loop
			// below.
			if (evenRow && x > -(tileWidth / 2)) {
				--col;
				x = col * tileWidth + camX;
				colShifted = true;
			} else if (!evenRow && x + tileWidth / 2 > 0) {
				--col;
				x = col * tileWidth + camX;
				colShifted = true;
			}						
			
			g.setClip(0, 0, 128, 128);
			int tempY = y;
			
			// hidden suppresses the ground and object layers; actors and marks are still drawn in
			// the second pass.
			if(!hidden) {
				for (int i = row; i < row + rowCount; ++i) {
					// Odd rows start half a tile further right; this offset turns the row-major
					// array into a staggered diamond grid.
					int k = (i % 2 == 0 ? x : x + tileWidth / 2);
					
					// Six tiles are scanned per row, and the k bounds below skip any tile that
					// lies wholly off the 128-pixel width.
					for (int m = col; m < col + 6; ++m) {
						final int x2 = i * mapColsCount + m;
						if (i >= 0 && m >= 0 && i < mapRowsCount && m < mapColsCount && k < 128 && k > -tileWidth) {							
							if(colShifted && i % 2 == 0 && m == col) {
								k += tileWidth; continue;
							}
							
							// After a blackout frame (isDirty), the two top and two bottom scanned
							// rows are skipped, as drawBlackout paints black bands over the screen
							// edges in those frames.
							if(isDirty && (i<= row +1 || i >= row + (rowCount-2))) {
								k += tileWidth;
								continue;
							}
							
							// A non-zero cellTiles entry replaces the ground tile with the cursor
							// image, except while a script runs.
							if(cellTiles[x2]!= 0 && !suppressInput) {
								g.drawImage(owner.cursorImage, k, tempY, 0);
							}else{
								byte cell = tileData[x2];
								// Bit 6 of a tile byte hides the tile, and the low six bits give
								// its type, so types run 0..63.
								final int notDrawn = (cell >> 6) & 0x1;
																			
								if(notDrawn != 1)
									drawCellTile(dg, k, tempY, (byte)(cell & 63));
							}	
							
							k += tileWidth;
						} else {
							k += tileWidth;
						}
					}

					tempY += tileHeight / 2;
				}				
			}
			
			// The second pass scans wider: two more columns to the left, eight columns in all, one
			// row earlier, three more rows, and 8 pixels higher. This way objects and actors
			// anchored in cells just off-screen are still drawn where their images reach into
			// view; x moves 64 pixels left for the two extra columns.
			int objY = y;			
			col -= 2;	
			rowCount += 3;
			row--;
			x -= 64;
			objY -= 8;
			
			for (int i = row; i < row + rowCount; ++i) {				
				int k = (i % 2 == 0 ? x : x + tileWidth / 2);				
				for (int m = col; m < col + 8; ++m) {					
					
					if (i >= 0 && m >= 0 && i < mapRowsCount && m < mapColsCount) {
						final int n = i * mapColsCount + m;
						byte object = cellObjects[n];
						
						// Non-negative objects are map frames; negative ones name an actor by
						// negated id, which drawObject draws through actorTable.
						if(!hidden && object != Byte.MIN_VALUE) {
							if (object >= 0) {
								drawObject(g, dg, k, objY, object);
							} else {
								drawObject(g, dg, k, objY, object);
							}
						}
						
						int offsetY;
						
						if (object >= 0) {							
							offsetY = 0;
						} else {
							offsetY = 0;
						}						
												
						// Cells whose x lies left of -32 are only stepped over: their objects were
						// already drawn above, but their actors and marks are not.
						if (k < -32) {
							k += tileWidth;
						} else {
							// The selected actor is drawn at its selected cell before any mark
							// there, and a mark on that cell is then drawn with offsetY 4.
							if (selectedActor != null && selectedX == m && selectedY == i) {
								selectedActor.draw(g, 0, 0, (short) 0);							
								offsetY = 4;
							}
							
							// Because rows are scanned top to bottom, actors in lower rows are
							// drawn over those above them.
							final byte mark = cellMarks[n];
								
							if (mark != Byte.MIN_VALUE) {
								drawActorById(g, mark, (short) offsetY);
							}
							
							k += tileWidth;
						}
					} else {
						k += tileWidth;
					}
				}
				
				objY += tileHeight / 2;
			}

			isDirty = false;
			g.setClip(0, 0, 128, 128);			
		} catch (Exception e2) {}
					
		// setView and updateCamera run after every board paint, so camera scrolling and actor
		// updates advance once per painted board frame, not once per run() tick.
		setView(0, 0, 128, 128);
		updateCamera();
	}
	
	/**
	 * Draws one fade step over the rectangle per call with DirectGraphics and returns true once
	 * the fade has ended. Darkening adds 0x22 to the alpha per call, drawing at 0x00 through 0xCC
	 * over seven calls, then at 0xEE fills black and reports done. Lightening subtracts 0x22
	 * starting from 0xEE and reports done at 0x22 without drawing. The alpha stays at its end
	 * value, so every later call returns true until setFade starts another fade. Nothing is drawn
	 * while fadeActive is false.
	 */
	private static boolean fadeRect(Graphics g, int x, int y, int width, int height) {
		if (fadeActive) {						
			if (fadeIn) {
				if ((fadeColor & 0xFF000000) == 0xEE000000) {
					g.setColor(0);
					g.fillRect(x, y, width, height);
					fadeDone = true;
					
					return true;
				}
				
				directGraphics.fillPolygon(
						new int[] { x, x + width, x + width, x }, 
						0, 
						new int[] { y, y,y + height, y + height }, 
					    0, 
					    4, 
					    fadeColor);				
				fadeColor += 0x22000000;									
			} else {
				if ((fadeColor & 0xFF000000) == 0x22000000) {
					fadeDone = true;
					
					return true;
				}
				
				directGraphics.fillPolygon(
						new int[] { x, x + width, x + width, x }, 
						0, 
						new int[] { y, y,y + height, y + height }, 
					    0, 
					    4, 
					    fadeColor);				
				fadeColor -= 0x22000000;		
			}
		}
		
		return false;
	}
	
	/**
	 * Returns to aiming for the next exchange: ready makes drawScene move the ring again from x
	 * 10, and every per-strike flag is cleared.
	 */
	private void resetRound() {
		ready = true;
		fightPhase = false;
		attackUp = true;
		turnDone = false;
		hitLeft = false;
		hitRight = false;
		leftDone = false;
		rightTurnDone = false;
		leftTurnDone = false;
		BattleLayout.ringX = 10;
		waitFrames = 0;
	}
	
	/**
	 * Draws one frame of the duel and returns true only when, after a strike and a 30-frame pause,
	 * either side has 0 hp or less. The intro slides both actors in 4 pixels a frame and then
	 * holds; while ready, the ring swings between 15 and 98; after checkHit, fightPhase plays the
	 * strike. Difficulty 0 or 1 moves the ring 4 pixels a frame, and higher difficulties 5. At 4,
	 * ringX runs 10, 14, ..., 98, then falls back until it reaches 14.
	 */
	private boolean drawScene(Graphics g, byte value) {
		difficulty = value;
		if (value < 2) {
			BattleLayout.ringStep = 4;
		} else {
			BattleLayout.ringStep = 5;
		}
		
		g.setClip(0, 0, 128, 128);
		g.setColor(0);
		g.fillRect(0, 0, 128, 128);
		
		if (introRunning) {
			if (leftActor != null) {
				leftActor.drawStance(g, BattleLayout.leftX + BattleLayout.slideOffset, BattleLayout.leftY);
			}
			
			if (rightActor != null) {
				rightActor.drawStance(g, BattleLayout.rightX - BattleLayout.slideOffset, BattleLayout.rightY);
			}
			
			// A slideOffset of 100 from enterFightPair reaches 0 after 25 frames; introTicks then
			// counts 30 more before aiming starts.
			if (BattleLayout.slideOffset > 0) {
				BattleLayout.slideOffset -= 4;
			} else {
				if (introTicks < 30) {
					++introTicks;
				} else {
					introRunning = false;
					ready = true;
				}
			}
		} else if (ready) {
			drawHealthBars(g, BattleLayout.leftBarX, BattleLayout.leftBarY, leftActor);
			
			if (leftActor != null) {
				leftActor.drawStance(g, BattleLayout.leftX, BattleLayout.leftY);
			}
			if (rightActor != null) {
				rightActor.drawStance(g, BattleLayout.rightX, BattleLayout.rightY);
			}
			
			drawCursorRing(g);
			drawActorBars(g, BattleLayout.rightBarX, BattleLayout.rightBarY, rightActor);
			
			if (attackUp) {
				if (BattleLayout.ringX >= 98) {
					attackUp = false;
				} else {
					BattleLayout.ringX += BattleLayout.ringStep;
				}
			} else {
				if (BattleLayout.ringX <= 15) {
					attackUp = true;
				} else {
					BattleLayout.ringX -= BattleLayout.ringStep;
				}
			}
		} else if (fightPhase) {
			drawHealthBars(g, BattleLayout.leftBarX, BattleLayout.leftBarY, leftActor);
			
			// When checkHit set hitLeft, rightActor winds up and then strikes. On the frame
			// drawStrike reports done, leftActor loses rightActor.gun + 1 hp once, and turnDone
			// starts the 30-frame pause. Otherwise leftActor attacks rightActor the same way in
			// the branch below.
			if (hitLeft) {
				if (!turnDone) {
					if (!hitRight && rightActor != null) {
						if (rightTurnDone) {
							if (rightActor.drawStrike(g, BattleLayout.rightX, BattleLayout.rightY)) {
								hitRight = true;
								turnDone = true;
								leftActor.hp -= rightActor.gun + 1;
							}
							
							leftActor.drawHurt(g, BattleLayout.leftX, BattleLayout.leftY);
						} else if (rightActor.drawWindUp(g, BattleLayout.rightX, BattleLayout.rightY)) {
							rightTurnDone = true;
						} else {
							leftActor.drawStance(g, BattleLayout.leftX, BattleLayout.leftY);
						}	
					}
				} else if (waitFrames < 30) {
					if (leftActor != null) {
						leftActor.drawStance(g, BattleLayout.leftX, BattleLayout.leftY);
					}
					if (rightActor != null) {							
						rightActor.drawStance(g, BattleLayout.rightX, BattleLayout.rightY);
					}
					
					++waitFrames;
				} else {
					// The hp check runs only after the pause, so the last blow is seen before
					// drawPhase moves on; otherwise resetRound starts the next exchange.
					if(leftActor.hp <= 0 || rightActor.hp <= 0) {
						return true;
					}	
					
					if (leftActor != null) {
						leftActor.drawStance(g, BattleLayout.leftX, BattleLayout.leftY);
					}
					if (rightActor != null) {							
						rightActor.drawStance(g, BattleLayout.rightX, BattleLayout.rightY);
					}
					++waitFrames;
					resetRound();
				}
			} else if (!turnDone) {
				if (!leftDone && leftActor != null) {
					if (leftTurnDone) {
						if (leftActor.drawStrike(g, BattleLayout.leftX, BattleLayout.leftY)) {
							leftDone = true;
							turnDone = true;
							rightActor.hp -= leftActor.gun + 1;
						}
						
						rightActor.drawHurt(g, BattleLayout.rightX, BattleLayout.rightY);
					} else if (leftActor.drawWindUp(g, BattleLayout.leftX, BattleLayout.leftY)) {
						leftTurnDone = true;
					} else {
						rightActor.drawStance(g, BattleLayout.rightX, BattleLayout.rightY);
					}
				}
			} else if (waitFrames < 30) {
				if (leftActor != null) {
					leftActor.drawStance(g, BattleLayout.leftX, BattleLayout.leftY);
				}
				if (rightActor != null) {							
					rightActor.drawStance(g, BattleLayout.rightX, BattleLayout.rightY);
				}
				
				++waitFrames;
			} else {
				if(leftActor.hp <= 0 || rightActor.hp <= 0) {
					return true;
				}	
				
				if (leftActor != null) {
					leftActor.drawStance(g, BattleLayout.leftX, BattleLayout.leftY);
				}
				if (rightActor != null) {							
					rightActor.drawStance(g, BattleLayout.rightX, BattleLayout.rightY);
				}
				++waitFrames;
				resetRound();
			}
			
			drawActorBars(g, BattleLayout.rightBarX, BattleLayout.rightBarY, rightActor);
			g.setClip(0, 0, 128, 128);
						
			drawCursorRing(g);			
			g.setClip(0, 0, 128, 128);				
		}
						
		g.setClip(0, 0, 128, 128);		
		
		return false;
	}
	
	/**
	 * Called once per painted frame while a script runs (subState 4 with suppressInput). Each case
	 * is the completion test for lastCommand and calls processScript once the test holds. Cases
	 * that break out of the switch, rather than out of checkTimer, count waitTimer down instead.
	 */
	private void updateTimer(Graphics g) throws Exception {		
		checkTimer: {
			switch (lastCommand) {
			case -110:
			case -98:
			case -96:
				// These group commands decrement the countdown twice per frame, here and below.
				// With waitTimer 20, on the 11th frame every actor the command named has flashing,
				// needPath and dead cleared, and the next command starts in that same frame.
				if (waitTimer-- <= 0) {
					for (int i = 0; i < scriptActors.length; ++i) {				
						final Actor actor = findActor(scriptActors[i]);
						
						actor.flashing = false;
						actor.needPath = false;
						actor.dead = false;
					}
				}
				break;
			case -109:
			case -91:
			case -90:
			case -89:
				processScript();
				break checkTimer;
			case -107:
				if (!currentActor.hidden) {
					processScript();
				}
				break checkTimer;
			case -106:
				drawPanel(g, panelText);
				break checkTimer;
			case -105:			
				// Pans the camera 4 pixels a frame per axis until moveCurX/moveCurY equal their
				// targets. processScript set both as cell pixel positions, so each distance must
				// be a multiple of 4 for the pan to end.
				if (moveCurX != moveTargetX) {
					camX += stepX;
					moveCurX -= stepX;
				}
				
				if (moveCurY != moveTargetY) {
					camY += stepY;
					moveCurY -= stepY;
				}
				
				if ( (moveCurX == moveTargetX) && (moveCurY == moveTargetY) ) {					
					processScript();
				}
				break checkTimer;
			// -104 is a plain wait that falls through to the countdown, so a wait of n lasts n + 1
			// frames.
			case -104:
				break;
			case -103:
				if (currentActor.hidden) {
					processScript();
				}
				break checkTimer;
			case -97:
				if (!currentActor.flashing) {
					processScript();
				}
				break checkTimer;
			case -95:
			case -94:
				// Script fades cover only the area between the black bands, from y 15 to 113.
				if (fadeRect(g, 0, 15, 128, 98)) {
					processScript();
				}
				break checkTimer;
			case -93:
			case 2:
				// Routing commands wait on the actor processScript made current, not on every
				// routed actor.
				if (!currentActor.pathQueued) {					
					processScript();
				}
				break checkTimer;
			case -92:
				if (!currentActor.acting) {
					processScript();
				}
				break checkTimer;
			case -4:
				if (!currentActor.effectActive) {
					processScript();
				}
				
				// -4 also keeps the bands drawn while the effect runs, with a 40-pixel top band
				// instead of 15.
				drawBlackout(g, 40);			
				break checkTimer;
			case 8:
				if (!currentActor.effectActive) {
					processScript();
				}
				break checkTimer;
			case 16:
				if (frameTimer >= 15) {
					if (currentActor.hovered) {
						currentActor.remove(true);					
						processScript();
					}
					break checkTimer;
				}
				++frameTimer;
				break checkTimer;
			default:
				break checkTimer;
			}
			
			if (waitTimer-- <= 0) {
				processScript();
			}
		}
		
		// frameTimer advances on every frame, whether or not a command finished; processScript
		// resets it.
		++frameTimer;
	}
	
	/**
	 * Three fills, each inset one pixel further, leave a two-pixel stepped border around the
	 * colors[2] interior.
	 */
	private static void drawBox(Graphics g, int x, int y, int width, int height, int[] colors) {
		g.setColor(colors[0]);
		g.fillRect(x, y, width, height);				
		g.setColor(colors[1]);
		g.fillRect(x + 1, y + 1, width - 2, height - 2);											
		g.setColor(colors[2]);
		g.fillRect(x + 2, y + 2, width - 4, height - 4);
	}		
	
	/**
	 * The text is drawn in colour at all eight one-pixel offsets, then in type on top, which gives
	 * a one-pixel outline.
	 */
	private static void drawShadowText(Graphics g, String text, int x, int y, int type, int colour) {
		g.setColor(colour);
		g.drawString(text, x - 1, y - 1, 0);
		g.drawString(text, x, y - 1, 0);
		g.drawString(text, x + 1, y - 1, 0);
		
		g.drawString(text, x - 1, y, 0);
		g.drawString(text, x + 1, y, 0);		
		
		g.drawString(text, x - 1, y + 1, 0);
		g.drawString(text, x, y + 1, 0);
		g.drawString(text, x + 1, y + 1, 0);
		
		g.setColor(type);
		g.drawString(text, x, y, 0);			
	}				
	
	/**
	 * Non-negative values draw frame 2's ARGB 4444 pixels, shifted by that frame's anchor.
	 * Negative values draw the actor whose id is the absolute value, so -6 draws actor "6".
	 */
	private void drawObject(Graphics g, DirectGraphics dg, int x, int y, int typeIndex) {
		if (typeIndex >= 0) {
			dg.drawPixels(frameData[2], true, 0, frameWidths[2], 
					x - anchorX[2], y - anchorY[2], frameWidths[2], 
					frameHeights[2], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);			
			return;
		}
		
		drawActorById(g, (byte) Math.abs(typeIndex), (short) 0);
	}
	
	/**
	 * menuKind 1 (instructions) and 3 (links) page menuBox and show up and down arrows when
	 * earlier or later pages exist; kind 1 is inset 3 pixels. Kind 2 shows the control type and,
	 * while optionCursor is 0, the key for each diagonal under the current type.
	 */
	private void drawMenu(Graphics g) throws Exception {		
		clearScreen(g);
	
		switch (menuKind) {
		case 1:
		case 3: {
			if(menuBox.currentPage>0)
				drawArrow(g, 60,108, (byte) 0);	
			
			if(menuBox.currentPage<menuBox.pageCount-1)
				drawArrow(g, 60,118, (byte) 1);
			
			int x = 0;
			
			if(menuKind == 1)
				x += 3;			
			
			if (menuBox != null) {
				menuBox.draw(g, x, 5);
			}
			drawFooter(g,null,"");
								
			return;
		}
			
		case 2: {
			final TextPager label = new TextPager(
					GameText.directionControlLabel+" | "+(controlTypeOne?
							GameText.typeOneLabel:GameText.typeTwoLabel), 
					128, 12, 10, Font
					.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
							Font.SIZE_SMALL));			
			label.setStyle((byte) 3, 0xFFFFFF,
					0xFF999999, 0);	
			
			label.draw(g, 9, 10);
			
			if(optionCursor==0){						
				g.setColor(0xFFFFFF);
				g.drawString(GameText.upLeftLabel + ":" + (controlTypeOne?"2":"4"), 9, 37, 0);
				g.drawString(GameText.upRightLabel + ":" + (controlTypeOne?"6":"2"), 9, 49, 0);
				g.drawString(GameText.downLeftLabel + ":" + (controlTypeOne?"4":"8"), 9, 61, 0);
				g.drawString(GameText.downRightLabel + ":" + (controlTypeOne?"8":"6"), 9, 73, 0);	
			}
			
			drawFooter(g,"","");
			break;
		}
		
		default:
			break;
		}
	}
	
	/**
	 * A right label of "skip" draws a down arrow at the right that bounces with scrollPhase; any
	 * other non-null right draws a fixed up arrow.
	 */
	private void drawLabels(Graphics g, String left, String right) {
		if (left != null) {
			drawArrow(g, 5, 116 + scrollPhase, (byte) 1);
		}
		
		if (right != null && right.equals("skip")) {						
			drawArrow(g, 116, 116 + scrollPhase, (byte) 1);	
			return;
		}
				
		if (right != null) {						
			drawArrow(g, 111,116, (byte) 0);	
		}
	}
	
	/**
	 * The speaker name comes from roleNames[playerRole], which loadDialogue set to the speaking
	 * actor's uid.
	 */
	private void drawCaption(Graphics g) {
		drawShadowText(g, roleNames[playerRole] + ":", 5, 83, 0xFFCC00, 0x666666);			
		textBox.draw(g, 5, 98);	
		
		drawLabels(g,null,"skip");	
	}
	
	/**
	 * The red disc is the target and the white double circle is the moving ring. Both take their
	 * size from the difficulty, 25 pixels at 0 down to 10 at 3.
	 */
	private void drawCursorRing(Graphics g) {
		g.setColor(0xFF0000);
		g.fillArc(BattleLayout.targetX, BattleLayout.targetY,
				ellipseW[difficulty], ellipseH[difficulty],
				0, 360);
		g.setColor(0xFFFFFF);
		
		g.drawArc(BattleLayout.ringX, BattleLayout.ringY,
				ellipseW[difficulty], ellipseH[difficulty],
				0, 360);
		g.drawArc(BattleLayout.ringX + 1, BattleLayout.ringY + 1,
				ellipseW[difficulty] - 2, ellipseH[difficulty] - 2,
				0, 360);
	}
	
	/**
	 * Draws the play screen for the current subState; an open options menu takes precedence over
	 * all of them. Several cases also change state when their animation ends: 1 moves to free play
	 * once scrolling stops and isDialogContinue is set; 13, 14 and 18 act when fadeRect finishes;
	 * 15 acts when the duel ends; 17 acts when leftActor reports hovered.
	 */
	private void drawPhase(Graphics g) throws Exception {		
		if (menuOpen) {
			drawOptions(g);
			return;
		}		
		
		switch (subState) {
		case 1:
			drawBoard(g, directGraphics);
			drawBlackout(g, 15);
												
			if (!scrolling && isDialogContinue) {
				isDialogContinue = false;				
				subState = 2;
				return;
			}
			
			break;
			
		case 2:									
			drawBoard(g, directGraphics);
			drawHud(g);					
			return;
		
		case 3:
			drawBoard(g, directGraphics);							
			drawBlackout(g, 15);			
			drawCaption(g);
			return;
			
		// A paused board is not redrawn. While a script runs, updateTimer advances it from here,
		// once per paint.
		case 4:
			if (!paused) {
				drawBoard(g, directGraphics);
			}
			
			if (suppressInput) {
				drawBlackout(g, 15);
				updateTimer(g);
				return;
			}
			break;
			
		// Shows the current actor's name and description while key 0 is held: keyPressed enters
		// subState 6, and keyReleased leaves it.
		case 6: {		
			clearScreen(g);		
			
			final TextPager label2 = new TextPager(currentActor.description, 106, 12, 10,Font.
					getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			label2.setStyle((byte) 0, 0xFFFFFF,
					0xFF00CC00, 0);
			drawBox(g, 5, 59, 118, 12 * label2.lines.length + 10,
					blueBoxColors);
			label2.draw(g, 8, 63);
			
			drawBox(g, 5, 5, 118, 18, blueBoxColors);
			drawTextAt(g, currentActor.name, 8, 8, 0xFFFF00);
									
			updateCamera();
			break;
		}
			
		case 13:
			if(showPrompt)
				drawBlackout(g, 15);			
						
			if(fadeRect(g, 0, 15, 128, 98)) {
				advanceScene();
				return;
			}
			break;
			
		case 14:
			drawBoard(g, directGraphics);
			drawBlackout(g, 15);			
			if(fadeRect(g, 0, 15, 128, 98)) {
				// levelOnBoard decides how the level continues once the fade ends: either the
				// level script runs or control returns to the map.
				if(levelOnBoard[level] == 0) {
					enterFight();
				} else {
					resumeMap();
				}
				
				return;
			}
			break;
			
		// After the duel, if leftActor lost, level 3 continues with its /a31b script through
		// showText, and other levels play the death in subState 17. If leftActor won, the result
		// screen opens.
		case 15:
			if(drawScene(g, levelDifficulty[level])) {
				collectGarbage();
				
				if(leftActor.hp <= 0) {
					if(level == 3) {
						showText("/a"+level+"1b");
					} else {
						subState = 17;
						leftActor.startDying();
					}						
				} else {
					showResult();
				}
				
				return;
			}

			break;
			
		case 16: {
			drawBoard(g, directGraphics);
			
			final TextPager tip = new TextPager(tipActor.tip, 103, 12, 10,
					Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
							Font.SIZE_SMALL));
			tip.setStyle((byte) 0, 0xFFFFFF, -1, 0);
			final int boxHeight = tip.lines.length * 12 + 10;
			
			drawBox(g, 10 + BattleLayout.slideOffset, 53, 108 - BattleLayout.slideOffset * 2,
					boxHeight, tipActor.type == 13 ? greenBoxColors : redBoxColors);
			tip.draw(g, 14, 57);	
			g.setClip(0, 0, 128, 128);
			
			if (BattleLayout.slideOffset > 0) {
				BattleLayout.slideOffset -= 8;
			} else {
				tipShown = true;
				BattleLayout.slideOffset = 0;
			}				
			drawHud(g);			
			return;
		}
			
		case 17:
			drawBoard(g, directGraphics);
			drawHud(g);
			
			if(leftActor.hovered) {
				leftActor.clearTiles();
				
				resumeMap();
				return;
			}
			
			break;
			
		case 18:
			if (fadeRect(g, 0, 0, 128, 128)) {			
				loadScript(nextText, false);
				enterFight();				
				return;
			}
			break;	
			
		default:
			break;
		}
	}

	/**
	 * Types at or above tileCount are ignored. Image slots 1 to 3 were emptied by loadTiles, so
	 * tileIndex values 1..3 draw image 0 instead.
	 */
	private void drawCellTile(DirectGraphics dg, int x, int y, int type) {
		if (type >= tileCount) {
			return;
		}
		
		byte index = tileIndex[type];
		
		if (index >= 1 && index <= 3) {
			index = 0;
		}
		
		dg.drawPixels(tileImages[index], true, 0, tileWidth, x, y, tileWidth, tileHeight, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
	}
	
	private void drawActorBars(Graphics g, int x, int y, Actor actor) {
		drawHealthBars(g, x + 13, y + 4, actor);		
	}
	
	/**
	 * The right label is right-aligned assuming 6 pixels per character, so a 4-character label
	 * starts at x 104.
	 */
	private void drawFooter(Graphics g, String left, String right) {
		if (left != null) {			
			drawShadowText(g, GameText.okLabel, 1, 116, 0xFFFFFF, 0);	
		}
			
		if (right != null) {
			drawShadowText(g, GameText.backLabel, 128 - 6 * GameText.backLabel.length(), 116, 0xFFFFFF, 0);		
		}
	}
	
	/**
	 * Four lines of length 1, 3, 5 and 7, each centred by (7 - length) / 2, form a 7-pixel
	 * triangle. Direction 0 widens downward from y and points up; 1 widens upward from y + 3 and
	 * points down; 2 widens rightward from x and points left; 3 widens leftward from x + 3 and
	 * points right.
	 */
	private static void drawArrow(Graphics g, int x, int y, byte direction) {
		g.setColor(0xFFFFFF);		
		int length = 1;
		
		for (int i = 0; i < 4; ++i) {			
			final int indent = (7 - length) / 2;
			
			switch (direction) {
			case 0:
				g.drawLine(x + indent, y, x + 7 - indent, y);
				++y;
				break;
			case 1:
				g.drawLine(x + indent, y + 3, x + 7 - indent, y + 3);
				--y;
				break;
			case 2:
				g.drawLine(x, y + indent, x, y + 7 - indent);
				++x;
				break;
			case 3:
				g.drawLine(x + 3, y + indent, x + 3, y + 7 - indent);
				--x;
				break;
			default:
				break;
			}
			length += 2;
		}				
	}	
	
	/**
	 * Reports load completion to run(). loadPending becomes true once loadProgress has reached
	 * loadTotal, which tickLoading sets after loading, so afterLoad runs on the tick after a
	 * finished frame has been painted. loadReady lets run() start calling tickLoading only after
	 * this screen has painted once. Mode 7 sets both at once and does not clear the screen.
	 */
	private void drawIntro(Graphics g) {
		if(loadMode == 7) {
			drawText(g, GameText.loadingText, 0, 52, (byte) 2, new int[]{ 0xFFFFFF,0 });			
			loadPending = true;
			loadReady = true;
			return;
		}
				
		clearScreen(g);
		
		if(loadMode == 6) {
			drawText(g, GameText.gameTitle, 0, 40, (byte) 2, new int[]{ 0xFFFFFF,0 });
			drawText(g, "-2006-2008", 0, 58, (byte) 2, new int[]{ 0xFFFFFF,0 });
		}
				
		drawText(g, GameText.loadingText, 0, 111, (byte) 2, new int[]{ 0xFFFFFF,0 });
		loadPending = loadProgress >= loadTotal;
		loadReady = true;
	}

	private void drawTitleScroll(Graphics g) {
		clearScreen(g);		
		
		drawText(g,GameText.gameTitle,37,20, (byte) 2, new int[]{ 0xFFFFFF,0 });		
				
		g.drawLine(0,36,128,36);
		g.drawLine(0,38,128,38);
		
		// scrollA and scrollB count down by one per call and wrap from -128 to 128.
		scrollA--;
		scrollB--;
		
		if(scrollA <= -128) {
			scrollA = 128;
		}
		
		if(scrollB <= -128) {
			scrollB = 128;
		}
	}
	
	/**
	 * The arrows sit beside the centred item and move outward by scrollPhase (0..4). For a
	 * 5-character item wid is 30, so the left arrow starts at 44 - phase and the right one at 79 +
	 * phase.
	 */
	private void drawSelect(Graphics g) {
		drawTitleScroll(g);		
		
		drawText(g,menuItems[menuCursor],0,105, (byte) 2, new int[]{ 16740864,0xFFFFFF });		
		
		final int wid = 6*menuItems[menuCursor].length();
		int x = (128 - wid) / 2 - scrollPhase;		
		int x2 = (128 - wid) / 2 +wid+ scrollPhase;
		
		drawArrow(g, x-5,107, (byte) 2);
		drawArrow(g, x2,107, (byte) 3);
		
		drawFooter(g,"","");
	}
		
	/**
	 * Placement comes from the string, not from x. A leading "-" centres by the length including
	 * the dash, then strips the dash. A trailing "+" is stripped, the text centred, and its x kept
	 * in lastX. A trailing "-" is stripped, and the text starts at lastX, aligning it under the
	 * last "+" line. Example: "-AB" is centred as 3 characters at x 55 and draws "AB".
	 */
	private static int drawText(Graphics g, String s, int x, int y, byte align, int[] colors) {
		int xPos;
		int yPos = y;
		
		if (s.startsWith("-")) {
			xPos = (128 - s.length() * 6)/2;
			
			s = s.substring(1, s.length());
		} else if (s.endsWith("+")) {
			s = s.substring(0, s.length() - 1);
			
			xPos = (128 - s.length() * 6)/2;			
			lastX = (short) xPos;
		} else if (s.endsWith("-")) {
			s = s.substring(0, s.length() - 1);
			
			xPos = lastX;			
		} else {
			xPos = (128 - s.length() * 6) / 2;
		}
		
		final TextPager label = new TextPager(s, 128, 12, 100,
				Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
						Font.SIZE_SMALL));
		
		switch(align) {
		case 0:			
			label.setStyle((byte) 0, colors[0], -1, 0);
			label.draw(g, xPos, yPos);
			break;
		case 1:
			label.setStyle((byte) 3, colors[0], -1, 0);
			label.draw(g, xPos, yPos);
			break;
		case 2:
			label.setStyle((byte) 3, colors[0], -1, 0);
			label.draw(g, xPos, yPos);
			break;
		default:
			break;
		}
		
		return xPos;
	}
	
	/**
	 * Items are centred vertically, 12 pixels apart; six items start at y (128 - 72) / 2 = 28. The
	 * highlight follows menuCursor, which is shared with the main menu, so keyPressed resets it to
	 * 0 before opening this menu.
	 */
	private void drawOptions(Graphics g) throws Exception {		
		clearScreen(g);
		
		int y = (128 - 12 * optionItems.length) / 2;
				
		for (int i = 0; i < optionItems.length; ++i) {
			if (i == menuCursor) {
				drawText(g, optionItems[i], 39, y + 3, (byte) 2, new int[]{ 8908900,0 });
			} else {				
				drawText(g, optionItems[i], 39, y + 3, (byte) 2, new int[]{ 0xFFFFFF,0 });
			}
									
			y += 12;
		}			
		
		drawFooter(g,"","");
	}
	
	private void drawActorById(Graphics g, byte actorId, short offsetY) {				
		final Actor actor = (Actor) actorTable.get("" + actorId);
		
		if (actor != null) {
			actor.draw(g, 0, 0, offsetY);						
		}
	}	
	
	/**
	 * Draws one 10×4 box per point of maxHp, 12 pixels apart. Points below hp are filled red and
	 * the rest outlined white, so an actor with 3 of 3 hp at x 10 fills boxes at 10, 22 and 34.
	 */
	private static void drawHealthBars(Graphics g, int x, int y, Actor actor) {
		for(int i=0;i<actor.maxHp;i++) {
			if(i < actor.hp) {
				g.setColor(0xFF0000);
				g.fillRect(x, y, 10, 4);
			} else {
				g.setColor(0xFFFFFF);
				g.drawRect(x, y, 10, 4);
			}
			
			x+=12;
		}
	}
	
	/**
	 * The current actor's health boxes start at (23, 110) after drawActorBars' offset.
	 */
	private void drawHud(Graphics g) {
		drawActorBars(g, 10, 106, currentActor);				
	}
	
	private static void drawTextAt(Graphics g, String text, int x, int y, int clr) {		
		final TextPager label = new TextPager(
				text, 128-(x*2), 12, 10, Font
						.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
								Font.SIZE_SMALL));
		label.setStyle((byte) 0,
				clr, 0, 0);
		label.draw(g, x, y);
	}
	
	private static void drawTextBlock(Graphics g, String s, int x, int y, int color, boolean invert) {		
		final TextPager label = new TextPager(
				s, 128, 12, 100, Font
						.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
								Font.SIZE_SMALL));
		
		if (invert) {
			label.setStyle((byte) 3,
					color, 0, 0);
		} else {
			label.setStyle((byte) 3,
					color, -1, 0);
		}
		
		label.draw(g, x, y);
	}
	
	/**
	 * titleY is reset to 10 on every call, whatever setupTitle stored.
	 */
	private boolean drawDialogBg(Graphics g) {
		titleY = 10;
		titleBox.draw(g, titleX, titleY);
		
		return false;
	}		
	
	private static void clearScreen(Graphics g) {
		g.setColor(3754330);
		g.fillRect(0, 0, 128, 128);		
	}
	
	/**
	 * The text box is centred from centerChars and starts at (128 - 20 * 6) / 2 = 4.
	 */
	private void drawPanel(Graphics g, String text) {
		g.setColor(0xFFFF00);		
		
		drawColoredBox(g, 0, 63, 128, 60);
		
		drawTextAt(g, text, (128 - centerChars * 6) / 2, 74, 0xFFFF00);
		drawFooter(g,null,"");
	}
	
	/**
	 * Runs on the "-111" end marker. Input returns to the player, the prompt fade (subState 13)
	 * starts, and showPrompt makes that fade draw the black bands; advanceScene then acts on
	 * nextScene.
	 */
	private void finishDialog() {
		suppressInput = false;
		scriptQueue.removeAllElements();				
		
		showPrompt();		
		
		scriptQueue = null;		
		showPrompt = true;
	}
	
	/**
	 * Returns to the main menu: the map is released, and load mode 5 ends on screenState 3 with
	 * the cursor on the first item.
	 */
	private void restartLevel() throws Exception {
		releaseImages();
		
		menuCursor = 0;
		
		loadScene((byte) 5);		
	}			
	
	private static void drawColoredBox(Graphics g, int x, int y, int width, int height) {
		drawBox(g, x, y, width, height, greenBoxColors);
	}
	
	/**
	 * Starts a smooth scroll that centres a cell horizontally and at y 64. The cell centre is col
	 * * tileWidth + tileWidth / 2, plus half a tile on odd rows, and row * tileHeight / 2 +
	 * tileHeight / 2 down. With 32×16 tiles, cell (2,3) centres at (96, 32), which gives the
	 * target (-32, 32). The step is always 5 pixels; the division by 8 only decides its sign.
	 */
	public final void setTarget(short col, short row) {								
		int x = col * tileWidth + tileWidth / 2;
		
		if (row % 2 != 0) {
			x += tileWidth / 2;
		}
		
		final int y = row * (tileHeight / 2) + tileHeight / 2;
		
		targetX = -x + viewWidth / 2;
		targetY = -y + 64;
		scrolling = true;
		
		scrollStepX = (byte) ((targetX - camX)/8);
		scrollStepX = (byte) (scrollStepX >= 0 ? 5 : -5);		
		
		scrollStepY = (byte) ((targetY - camY)/8);
		scrollStepY = (byte) (scrollStepY >= 0 ? 5 : -5);		
	}
	
	/**
	 * Centres the cell at once with the same arithmetic as setTarget, without scrolling; camX and
	 * camY end at the target whatever flag1 is.
	 */
	public final void snapTo(byte col, byte row, boolean flag1) {				
		int x = col * tileWidth + tileWidth / 2;
		
		if (row % 2 != 0) {
			x += tileWidth / 2;
		}
		
		if (flag1) {
			camX = -x + viewWidth / 2;			
		}
		
		final int y = row * (tileHeight / 2) + tileHeight / 2;
		
		if (flag1) {
			camY = -y + 64;
		}
		
		targetX = -x + viewWidth / 2;		
		targetY = -y + 64;
		
		camX = targetX;
		camY = targetY;
	}
	
	public final void startGame() {
		subState = 1;			
	}
	
	/**
	 * Load mode 3 releases the map, and afterLoad then opens the credits. Clearing firstPaint
	 * makes paint skip one frame before fading, and clearing menuReady keeps keys ignored until
	 * the credits are shown.
	 */
	private void startLevel() throws Exception {
		loadScene((byte) 3);
							
		menuReady = false;		
		firstPaint = false;
	}
	
	/**
	 * Fades to black in subState 18; drawPhase then loads text as a script file and runs it.
	 */
	private void showText(String text) {
		subState = 18;
		nextText = text;
		setFade(true, 0);
	}
	
	private void showPrompt() {
		subState = 13;			
		setFade(true, 0);
	}
	
	/**
	 * nextScene is the last byte of the script file: 0 reloads the round (load mode 7), 1 moves to
	 * the next level, and 2 starts the credits.
	 */
	private void advanceScene() throws Exception {
		switch(nextScene) {
		case 0:
			loadScene((byte) 7);
			break;
		
		case 1:
			nextLevel();				
			break;
		
		case 2:					
			startLevel();
			break;
			
		default:
			break;
		}
		
		showPrompt = false;
	}
	
	private void showResult() {
		screenState = 5;
		setFade(true, 0xFFFFFF);					
	}		

	/**
	 * Opens the prompt box over the board. splashOffset 20 slides it in 9 pixels per paint (20,
	 * 11, 2, then 0), and a confirm key moves to screenState 14, which fades and then calls
	 * runScript.
	 */
	public final void beginPlay() {
		turnCount = 1;
		
		splashOffset = 20;
	
		setFade(true, 0);
		
		screenState = 6;
	}
	
	/**
	 * turnCount is 1 from beginPlay, so level 5 loads /a51b. Levels with a non-zero fightTable
	 * entry skip the script and advance.
	 */
	private void runScript() throws Exception {
		if(fightTable[level] == 0) {
			loadScript("/a"+level+""+turnCount+"b", false);			
			
			enterFight();	
			return;
		} 		
		
		nextLevel();
	}
	
	public final void setBanner(String text) {
		banner = text;
		screenState = 15;
	}
	
	/**
	 * Picks one greedy step on the bordered grid, from (x,y) toward grid cell (goalX,goalY). Each
	 * of the four grid neighbours costs moveCost, unless it is off the grid, already visited,
	 * null, blocked on the map, or the cell forcePath marks; each of these costs size + size. The
	 * cheapest wins, with ties going to the lower direction. The result is {map col, map row, grid
	 * x, grid y}, or null when the winner has no move or the neighbour lies outside the grid
	 * array.
	 */
	private byte[] chooseStep(byte x, byte y, byte goalX, byte goalY, byte size, Vector visited) {
		final int[] costs = new int[4];
		final byte[][] steps = new byte[4][];
		final byte[][] moves = new byte[4][];
		
		for (int dir = 0; dir < 4; dir++) {
			steps[dir] = stepAlong(x, y, (byte) dir, size);
			
			if (steps[dir] != null) {
				final byte sx = steps[dir][0];
				final byte sy = steps[dir][1];
				
				if (forcePath && sx == lastPickX && sy == lastPickY) {
					forcePath = false;
					costs[dir] = size + size;
				} else if (visited.contains(sx + "" + sy)) {
					costs[dir] = size + size;
				} else {
					byte[] cell;
					
					try {
						cell = borderedRouteGrid[sy * size + sx];
					} catch (Exception e) {
						return null;
					}
					
					if (cell != null && !isBlocked(cell[0], cell[1], false)) {
						moves[dir] = new byte[4];
						moves[dir][0] = cell[0];
						moves[dir][1] = cell[1];
						moves[dir][2] = sx;
						moves[dir][3] = sy;
						costs[dir] = moveCost(sx, sy, goalX, goalY, x, y);
					} else {
						costs[dir] = size + size;
					}
				}
			} else {
				costs[dir] = size + size;
			}
		}
		
		int best = costs[0];
		int bestDir = 0;
		
		for (int dir = 0; dir < 4; dir++) {
			if (costs[dir] < best) {
				bestDir = dir;
				best = costs[dir];
			}
		}
		
		// The first step of a route attempt is remembered here. If that attempt fails,
		// routeWithRetry sets forcePath, so the retry avoids this cell the first time it is
		// offered.
		if (pendingPick) {
			lastPickX = steps[bestDir][0];
			lastPickY = steps[bestDir][1];
			pendingPick = false;
		}
		
		return moves[bestDir];
	}
	
	/**
	 * Replaces the platform mapping with a fixed one: codes -1 to -5 and the number keys 2, 4, 5,
	 * 6 and 8 give the five game actions, and every other key returns 10000, which matches none of
	 * them.
	 */
	public final int getGameAction(int keyCode) {
        switch(keyCode) {      
        case -5:
        case Canvas.KEY_NUM5:
        	return Canvas.FIRE;
        case -4:
        case Canvas.KEY_NUM6:
        	return Canvas.RIGHT;
        case -3:
        case Canvas.KEY_NUM4:
        	return Canvas.LEFT; 
        case -2:
        case Canvas.KEY_NUM8:
        	return Canvas.DOWN;
        case -1:
        case Canvas.KEY_NUM2:
        	return Canvas.UP;
        default:
        	return 10000;
        }
	}
	
	/**
	 * Returns the stair kind of the cell's tile type, or 0 for an index past the map or a type
	 * outside 0..tileCount-1.
	 */
	private byte stairKindAt(int x, int y) {
		final int index = y * mapColsCount + x;
		
		if(index >= tileData.length)
			return 0;
		
		final byte typeIndex = tileData[y * mapColsCount + x];
		if(typeIndex < tileCount && typeIndex >= 0)
			return stairKinds[typeIndex];
		
		return 0;
	}
	
	/**
	 * Row-major index used by every per-cell array; (2,3) on a 10-column map is 32.
	 */
	public final int cellIndex(int x, int y) {
		return y * mapColsCount + x;		
	}
	
	/**
	 * Diagonal neighbours on the staggered grid: 0 up-left, 1 down-right, 2 down-left, 3 up-right.
	 * Because odd rows sit half a tile right, a left step keeps x only from an odd row, and a
	 * right step keeps x only from an even row. From (3,4), up-left is (2,3); from (3,5), it is
	 * (3,4). No bounds are checked.
	 */
	private static byte[] neighborAt(int x, int y, byte direction) {
		final byte[] result = new byte[2];
		final boolean even = y % 2 == 0;
		
		switch(direction) {
		case 0:
			result[0] = (byte) (even ? x - 1 : x);
			result[1] = (byte) (y - 1);
			break;
			
		case 1:
			result[0] = (byte) (even ? x : x + 1);
			result[1] = (byte) (y + 1);
			break;
			
		case 2:
			result[0] = (byte) (even ? x - 1 : x);
			result[1] = (byte) (y + 1);
			break; 
			
		case 3:
			result[0] = (byte) (even ? x : x + 1);
			result[1] = (byte) (y - 1);
			break;
			
		default:
			break;
		}
					
		return result;
	}
	
	/**
	 * Moves within a g × g route grid, not the map: 0 up, 1 down, 2 left, 3 right, or null at the
	 * grid's edge.
	 */
	private static byte[] stepAlong(byte x, byte y, byte direction, byte g) {						
		switch(direction) {
		case 0:
			if(y > 0) {
				return new byte[] { x, (byte) (y-1) };					
			} 			
			
			break;
			
		case 1:
			if(y < g - 1) {
				return new byte[] { x, (byte) (y+1) };					
			} 									
			
			break;
		case 2:
			if(x % g > 0) {
				return new byte[] { (byte) (x-1), y };					
			}			
			
			break;
		case 3:
			if(x % g < g-1) {
				return new byte[] { (byte) (x+1), y };					
			}												
			
			break;
			
		default:
			break;
		}
		
		return null;
	}	
	
	/**
	 * Takes one diagonal step with findPath. If it lands on a stair tile facing that direction, it
	 * jumps through scanFree to the first plain, unblocked cell, moving two rows at a time.
	 * result[2] counts those hops and is 0 for an ordinary step. Stair kinds 1 and 4 apply to
	 * direction 0, 1 and 3 to direction 1, 2 and 3 to direction 2, and 2 and 4 to direction 3.
	 */
	public final byte[] findRoute(int startX, int startY, byte direction, boolean flag) {
		final byte[] result = new byte[3];
		result[2] = (byte) 0;
		
        final byte[] resultB = findPath(startX, startY, direction);
        if(resultB == null)
        	return null;
        
        result[0] = resultB[0];
        result[1] = resultB[1];
        
        final byte typeIndex = stairKindAt(result[0], result[1]);        
        boolean onStairs = false;
        
        switch(direction) {
        case 0:
        	if(typeIndex == 1 || typeIndex == 4) 
        		onStairs = true;        		        	
        	break;
        case 1:
        	if(typeIndex == 1 || typeIndex == 3) 
        		onStairs = true;
        	break;
        case 2:
        	if(typeIndex == 2 || typeIndex == 3) 
        		onStairs = true;
        	break;
        case 3:
        	if(typeIndex == 2 || typeIndex == 4) 
        		onStairs = true;
        	break;
        default:
        	break;
        }
        
        if(onStairs)
        	return scanFree(result[0], result[1], direction, flag);        
        
        return result;
	}
	
	/**
	 * Uses the same neighbour rule as neighborAt but returns null instead of leaving the map. A
	 * column check is needed only where the stagger changes x; for example, up-left from an odd
	 * row keeps x, so only the row is tested.
	 */
	public final byte[] findPath(int x, int y, byte direction) {		
		final byte[] result = new byte[2];
		final boolean even = y % 2 == 0;
		
		switch(direction) {
		case 0:
			if(even) {
				if(x-1<0 || y-1<0)
					return null;
			} else {
				if(y-1<0)
					return null;				
			}
			
			result[0] = (byte) (even ? x - 1 : x);
			result[1] = (byte) (y - 1);
			break;
			
		case 1:
			if(!even) {
				if(x+1>=mapColsCount || y+1>=mapRowsCount)
					return null;
			} else {
				if(y+1>=mapRowsCount)
					return null;				
			}
			
			result[0] = (byte) (even ? x : x + 1);
			result[1] = (byte) (y + 1);
			break;
			
		case 2:
			if(even) {
				if(x-1<0 || y+1>=mapRowsCount)
					return null;
			} else {
				if(y+1>=mapRowsCount)
					return null;					
			}
			
			result[0] = (byte) (even ? x - 1 : x);
			result[1] = (byte) (y + 1);
			break; 
			
		case 3:
			if(!even) {
				if(x+1>=mapColsCount || y-1<0)
					return null;
			} else {
				if(y-1<0)
					return null;				
			}
			
			result[0] = (byte) (even ? x : x + 1);
			result[1] = (byte) (y - 1);					
			break;
			
		default:
			break;
		}
					
		return result;
	}
	
	/**
	 * Moving two rows lands in the same column on the staggered grid, so the scan moves two rows
	 * at a time: up for directions 0 and 3, down for 1 and 2. It returns {col, row, hops} at the
	 * first stair-free cell that is not blocked. With flag false it keeps going until the map's
	 * top or bottom; with flag true it tries only the first cell two rows away. Row 0 and the last
	 * row are never returned.
	 */
	private byte[] scanFree(int x, int y, byte direction, boolean flag) {		
		int oppY = y;
		byte distance = 0;
		
		switch(direction) {		
		case 0:
		case 3:
		    do {
		        oppY -= 2;
		        ++distance;
		        
				if(oppY <= 0) 
					return null;
				
				if(stairKindAt(x, oppY) == 0 && !isBlocked(x, oppY, false))  
					return new byte[] { (byte) x, (byte) oppY, distance };
		    } while(!flag); 
		    
		    return null;
		
		case 1:
		case 2:
		    do {
		        oppY += 2;
		        ++distance;
		        
				if(oppY >= mapRowsCount-1) 
					return null;
				
				if(stairKindAt(x, oppY) == 0 && !isBlocked(x, oppY, false))  
					return new byte[] { (byte) x, (byte) oppY, distance };
		    } while(!flag); 		    
		    
		    return null;
		    
		default:
			return null;
		}
	}
	
	/**
	 * Routes an actor to map cell (x,y) within its speed: it builds grids of speed cells a side,
	 * finds the target's routeGrid index, then walks greedily with one retry.
	 */
	private Vector findRoute(Actor player, byte x, byte y) {
		final byte sz = player.speed;
		buildPaths(player, sz);
		
		return routeWithRetry(countMatches(routeGrid, x, y), sz);
	}
	
	/**
	 * Builds a straight line of length entries centred on (x,y) at index length / 2, walking
	 * outward one findRoute step at a time. Vertical lines run up-right (toward higher indices)
	 * and down-left; horizontal lines run down-right and up-left. A side stops at the first step
	 * that fails or needs two or more stair hops, leaving its remaining entries null. With length
	 * 5, the centre is entry 2, forward fills 3 and 4, and backward fills 1 and 0.
	 */
	private byte[][] buildLine(byte x, byte y, int length, boolean vertical) {
		final byte[][] line = new byte[length][];
		final byte half = (byte) (length / 2);
		byte up = (byte) (length / 2);
		byte down = (byte) (length / 2);
		
		line[length / 2] = new byte[] { x, y };
		byte[] forward = { x, y };
		byte[] backward = { x, y };
		
		for (int i = 0; i < half; i++) {
			up++;
			down--;
			
			if (forward != null) {
				final byte[] next = findRoute(forward[0], forward[1], vertical ? (byte) 3 : (byte) 1, false);
				
				if (next != null && next[2] < 2) {
					line[up] = new byte[2];
					line[up][0] = next[0];
					line[up][1] = next[1];
					forward[0] = next[0];
					forward[1] = next[1];
				} else {
					forward = null;
				}
			}
			
			if (backward != null) {
				final byte[] next = findRoute(backward[0], backward[1], vertical ? (byte) 2 : (byte) 0, false);
				
				if (next != null && next[2] < 2) {
					line[down] = new byte[2];
					line[down][0] = next[0];
					line[down][1] = next[1];
					backward[0] = next[0];
					backward[1] = next[1];
				} else {
					backward = null;
				}
			}
		}
		
		return line;
	}
	
	// diamond shaped grid of reachable cells around the actor
	private byte[][] buildGrid(Actor actor, byte size) {
		final byte[][] grid = new byte[size * size][];
		final byte[][] middle = buildLine((byte) actor.col, (byte) actor.row, size, true);
		
		for (int i = 0; i < size; i++) {
			final int index = size / 2 * size + i;
			
			if (middle[i] != null) {
				grid[index] = new byte[2];
				grid[index][0] = middle[i][0];
				grid[index][1] = middle[i][1];
			}
		}
		
		// Columns are filled with lines crossing the middle one: 3 wide at column 1, growing by 2
		// up to the middle column, then shrinking. For size 5, column 0 holds only the middle row,
		// column 1 rows 1 to 3, column 2 rows 0 to 4, column 3 rows 1 to 3, and column 4 the
		// middle row, which forms a diamond of radius 2 around the actor at (2,2).
		int width = 3;
		
		for (int i = 1; i < size - 1; i++) {
			final int start = size / 2 - width / 2;
			final int center = size / 2 * size + i;
			
			// A column whose middle cell was cut off stays empty, so cells beyond an obstacle on
			// the middle line never enter the grid.
			if (grid[center] != null) {
				final byte[][] column = buildLine(grid[center][0], grid[center][1], width, false);
				
				for (int j = start; j < start + width; j++) {
					final int index = j * size + i;
					
					if (column[j - start] != null) {
						grid[index] = new byte[2];
						grid[index][0] = column[j - start][0];
						grid[index][1] = column[j - start][1];
					}
				}
			}
			
			if (i >= size / 2) {
				width -= 2;
			} else {
				width += 2;
			}
		}
		
		return grid;
	}
	
	/**
	 * Returns the stored string, or null when the store or key cannot be read, since every
	 * exception is swallowed.
	 */
	private static String readSetting(String name, String key) {
		String value = null;
		
		try {
			final RecordStorage os = new RecordStorage();
			os.open(name);
			value = os.getString(key);
			os.close();
		} catch (Exception e) {}
		
		return value;
	}
	
	public final Actor findActor(byte uid) {
		return (Actor) actorTable.get("" + uid);
	}
				
	/**
	 * Scans every actor for a uid, unlike findActor, which looks up the id key. uid 6 is the actor
	 * whose stats saveProgress stores and whose hp level 0 resets.
	 */
	private Actor findActorByUid(byte uid) {		
		for (final Enumeration e2 = actorTable.keys();e2.hasMoreElements();) {
			final Object e = e2.nextElement();
			
			final Actor a = (Actor) actorTable.get(e);
			
			if(a.uid == uid)
				return a;
		}
		
		return null;
	}
	
	/**
	 * Returns the opposite diagonal: 0 and 1 swap, as do 2 and 3; any other value gives 0.
	 */
	public static byte reverseDir(byte direction) {
		switch (direction) {
		case 0:
			return (byte) 1;
		case 1:
			return (byte) 0;
		case 2:
			return (byte) 3;
		case 3:
			return (byte) 2;
		default:
			return (byte) 0;
		}
	}
	
	/**
	 * Returns one of the two diagonals at right angles to direction, with flag choosing which: for
	 * 0 (up-left) it gives 2 or 3, for 1 (down-right) 3 or 2.
	 */
	public static byte neighborDir(boolean flag, byte direction) {
		switch (direction) {
		case 0:
			return flag ? (byte) 2 : (byte) 3;
		case 1:
			return flag ? (byte) 3 : (byte) 2;
		case 2:
			return flag ? (byte) 1 : (byte) 0;
		case 3:
			return flag ? (byte) 0 : (byte) 1;
		default:
			return (byte) 0;
		}
	}
	
	/**
	 * Picks the diagonal from the start toward (x,y): a lower row gives 1 or 2, and the same or an
	 * upper row gives 3 or 0. When going to an even row, the right-hand diagonal is chosen if x >
	 * startX; to an odd row, if x == startX, or if x >= startX when moving up two or more rows.
	 * From (3,4), (3,5) gives 1 and (2,5) gives 2, matching neighborAt.
	 */
	public static byte dirBetween(byte startX, byte startY, byte x, byte y) {
		if(y>startY) {
			if(y-startY<=1) {
				if(y%2==0) {
					if(x>startX)
						return (byte) 1;
					else
						return (byte) 2;
					}
				else {
					if(x == startX)
						return (byte) 1;
					else
						return (byte) 2;						
				}
				
			} else {
				if(y%2==0) {
					if(x>startX)
						return (byte) 1;
					else
						return (byte) 2;
					}
				else {
					if(x == startX)
						return (byte) 1;
					else
						return (byte) 2;						
				}				
			}
		} else {
			if(startY-y<=1) {
				if(y%2==0) {
					if(x>startX)
						return (byte) 3;
					else
						return (byte) 0;
					}
				else {
					if(x == startX)
						return (byte) 3;
					else
						return (byte) 0;						
				}
				
			} else {
				if(y%2==0) {
					if(x>startX)
						return (byte) 3;
					else
						return (byte) 0;
					}
				else {
					if(x >= startX)
						return (byte) 3;
					else
						return (byte) 0;						
				}				
			}			
		}
	}
	
	/**
	 * When the canvas is hidden during play, the options menu opens, so play resumes into that
	 * menu; other screens are left as they are.
	 */
	public final void hideNotify() {
		switch (screenState) {		
		case 2:
			pauseGame();
			break;
		case 11:
			return;
		case 12:
			return;
		default:
			break;
		}		
	}
		
	/**
	 * Starts at the first line, loads its speaker and text, and switches to subState 3, where
	 * keyPressed sends keys to handleDialogKey while promptActive is set.
	 */
	private void startDialogue(String[] lines) {		
		promptIndex = (byte) 0;
		scriptLines = lines;
		
		busy = false;
		promptCount = (byte) scriptLines.length;		
		promptActive = true;
		
		loadDialogue();				
		subState = 3;
	}
	
	/**
	 * With flag set, a cell holding an actor mark also counts as blocked; without it, only the
	 * static blocked map counts.
	 */
	public final boolean isBlocked(int x, int y, boolean flag) {		
		final int index = y * mapColsCount + x;
		
		if (blocked[index]) {				
			return true;
		}
				
		if (flag && cellMarks[index] != Byte.MIN_VALUE) {
			return true;
		}
							
		return false;
	}
	
	/**
	 * A stricter test: an actor mark, a non-negative map object, a tile type flagged in
	 * tileStopsBox, or a tile byte of -1 all block. The type uses only the low six bits, so the
	 * hide bit does not change the answer.
	 */
	public final boolean cellBlocked(int x, int y) {
		final int index = y * mapColsCount + x;

		byte cellValue = cellMarks[index];
		
		if (cellValue != Byte.MIN_VALUE) {
			return true;
		}											
		
		cellValue = cellObjects[index];
		
		if (cellValue != Byte.MIN_VALUE && cellValue >= 0) {
			return true;
		}			
		
		final byte typeIndex = tileData[index];		
		final byte type = (byte) (typeIndex & 63);
		
		if (typeIndex != -1 && type >= 0) {
			if (tileStopsBox[type] == 1) {				
				return true;
			} 
			return false;
		}
		
		if (typeIndex < 0) {
			return true;
		} 
		
		return false;
	}
	
	/**
	 * True only for a tile type flagged as a pad with no object on the cell; a -1 tile is never a
	 * pad.
	 */
	public final boolean isPad(int x, int y) {
		final int index = y * mapColsCount + x;
		
		final byte typeIndex = tileData[index];
		final byte cell = cellObjects[index];
		
		final byte type = (byte) (typeIndex & 63);	
		
		if (typeIndex != -1 && type >= 0 && cell == Byte.MIN_VALUE) {			
			if (tilePads[type] == 1) {				
				return true;
			} 
			return false;
		}
		
		return false;
	}	
	
	// returns true if there is no obstacle
	public final boolean isFree(byte[] value) {
		// Only the static blocked map is checked, so actors on the cell are ignored, and null
		// counts as not free.
		if (value != null) {
			final int index = cellIndex(value[0], value[1]);
			
			if (value != null && !blocked[index]) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Only the first FIRE while aiming counts. hitLeft is set when the ring's reference point,
	 * ringX + ringSize / 2 - speedTable[difficulty], lies within 5 pixels of the target's, targetX
	 * + targetSize / 2 - speedTable2[difficulty]. Hit or miss, aiming then ends and fightPhase
	 * plays the strike.
	 */
	private void checkHit(int gameAction) {
		if (gameAction == Canvas.FIRE && ready) {
			if (BattleLayout.ringX + (BattleLayout.ringSize / 2 - speedTable[difficulty]) >= BattleLayout.targetX + (BattleLayout.targetSize / 2 - speedTable2[difficulty]) - 5 &&
					BattleLayout.ringX + (BattleLayout.ringSize / 2 - speedTable[difficulty]) <= BattleLayout.targetX + (BattleLayout.targetSize / 2 - speedTable2[difficulty]) + 5) {
				hitLeft = true;
			}
				
			ready = false;
			fightPhase = true;
		}
	}
	
	/**
	 * -7 and -11 leave the page, returning to play when it was opened from the options menu and to
	 * the main menu otherwise. Text pages forward other keys to menuBox; on the controls page, a
	 * confirm key toggles the control type and stores it at once.
	 */
	private void handleMenuKey(int key, int gameAction) {
		if(key != -7 && key != -11) {
			switch(menuKind) {
			case 0:
			case 1:
			case 3:
				if(menuBox != null) {
					menuBox.handleKey(key, gameAction, (byte) 1);
					return;
				}			
				break;
				
			case 2:
				if (gameAction != Canvas.FIRE && key != -6) {
					break;
				}
				
				switch(optionCursor) {
				case 0:
					controlTypeOne = !controlTypeOne;
					
					writeSetting("ctrl","value",controlTypeOne?"0":"1");
					return;
				default:
					return;
				}
				
			default:
				break;
			}
			
			return;
		}
		
		screenState = returnToMenu ? (byte) 2 : (byte) 3;
	}
	
	/**
	 * A confirm key pages the current line. When textBox.handleKey reports the line finished, the
	 * next line loads; after the last line, control returns to the script if one is running and to
	 * free play otherwise.
	 */
	private void handleDialogKey(int keyCode, int gameAction) throws Exception {
		if (gameAction == Canvas.FIRE || keyCode == -7 || keyCode == -11) {		
			if (busy) {
				if (textBox.handleKey(keyCode, gameAction, (byte) 0)) {
					if (promptIndex < promptCount - 1) {
						++promptIndex;
						loadDialogue();
					} else  {
						promptActive = false;
													
						if(suppressInput) {
							processScript();
						} else {
							subState = 2;
						}
					}
				}
				return;
			}
			
			loadDialogue();
		}
	}
	
	/**
	 * UP and DOWN move the cursor with wrap-around, and confirm runs the chosen item: 0 resumes, 1
	 * to 3 open a page that returns to play, 4 asks to leave for the main menu, and 5 asks to
	 * quit. -7 and -11 close the menu.
	 */
	private void handleOptionKey(int key, int gameAction) {
		if(key != -7 && key != -11) {
			if (gameAction != Canvas.FIRE && key != -6) {
				switch(gameAction) {		
				case Canvas.UP:
					if (menuCursor > 0) {
						--menuCursor;
						return;
					}
					menuCursor = (byte) (optionItems.length - 1);						
					return;
				case Canvas.DOWN:
					if (menuCursor < optionItems.length - 1) {
						++menuCursor;
						return;
					}
					menuCursor = (byte) 0;		
					break;
				default:
					break;
				}
				return;
			}
			
			switch(menuCursor) {
			case 0:
				menuOpen = false;
				break;
			case 1:
				openMenu(true,(byte) 1);	
				break;
			case 2:
				openMenu(true,(byte) 2);	
				break;
			case 3:
				openMenu(true,(byte) 3);	
				break;
			case 4:
				setReturnFlags(true,false);	
				break;
			case 5:
				setReturnFlags(true,true);	
				break;
			default:
				break;
			}
			return;
		}
		
		menuOpen = false;
	}
	
	/**
	 * Routes each key by screenState and, during play, by subState. Exceptions are swallowed, so a
	 * failing action leaves the state as it was at the point of failure.
	 */
	protected final void keyPressed(int key) {		
		final int gameAction = getGameAction(key);				
		
		try {
			switch (screenState) {			
			case 0:
				++splashIndex;
				splashPhase = 0;
				return;
				
			case 2:
				// -6 during play opens the options menu with the cursor on its first item.
				if (!menuOpen && key == -6) {
					menuCursor = (byte) 0;
					pauseGame();
					return;
				}
				
				if(menuOpen) {
					handleOptionKey(key, gameAction);
					return;
				}
				
				if(key == Canvas.KEY_POUND) {
					return;
				}
				
				switch(subState) {
				case 2:
					if(key == Canvas.KEY_NUM0) {
						subState = 6;						
						return;
					}
					
					// Keys other than 0 go to the current actor, with their game action first
					// passed through mapKey for the chosen control type.
					final int mappedInput = mapKey(gameAction);					
					currentActor.handleKey(key, mappedInput);							
					return;
				
				case 3:
					if (promptActive) {
						handleDialogKey(key, gameAction);
					}
					return;		
				
				case 4:
					// A -106 panel is dismissed with confirm, -7 or -11, which runs the next
					// script command.
					if(lastCommand == -106 && (gameAction == Canvas.FIRE || key == -7 || key == -11)) {						
						processScript();
					}
					return;
					
				case 15:
					checkHit(gameAction);						
					return;					
				
				case 16:
					if(tipShown) {
						resumeMap();						
					}
					return;															
					
				default:
					return;
				}	
			
			case 3:				
				if(gameAction != Canvas.FIRE && key != -6) {
					if(key != -7 && key != -11) {
						switch (gameAction) {
						case Canvas.UP:
						case Canvas.LEFT:					
							// Without a save, the second menu item is skipped in both directions:
							// UP from item 2 goes to 0, and DOWN from 0 goes to 2.
							if (menuCursor > 0) {
								if(!hasSave && menuCursor == 2) {
									menuCursor = 0;
									return;
								}
								
								--menuCursor;
								return;
							}
							
							menuCursor = (byte) (menuItems.length - 1);						
							return;
						case Canvas.RIGHT:
						case Canvas.DOWN:
							if (menuCursor < menuItems.length - 1) {
								if(!hasSave && menuCursor == 0) {
									menuCursor = 2;
									return;
								}						
								
								++menuCursor;
								return;
							}
							
							menuCursor = (byte) 0;		
							return;
						default:
							return;
						}
					}
					
					// -7 or -11 on the main menu asks to quit.
					setReturnFlags(false,true);
					return;
				}
				
				switch(menuCursor) {
				case 0:
					// With a save present, a new game first asks for confirmation on screen 9.
					if(hasSave) {
						screenState = 9;
						return;
					}
					
					newGame();
					return;
					
				case 1:
					if(hasSave) 
						loadScene((byte) 4);
					return;
					
				case 2:
					openMenu(false, (byte) 1);
					return;
				
				case 3:
					openMenu(false, (byte) 2);
					return;	
					
				case 4:
					openMenu(false, (byte) 3);
					return;
					
				case 5:
					setReturnFlags(false,true);	
					return;
					
				default:
					return;
				}
			
			case 4:
				// The briefing closes only on -6 or FIRE, and only once titleBox reports its text
				// finished and the fade has ended.
				if (key != -6 && gameAction != Canvas.FIRE || (!titleBox.handleKey(key, gameAction, (byte) 2) || !fadeDone)) {
					return;
				}
				
				resumeFight();										
				return;
			
			case 5:
				// Once resultShown is set, keys are ignored until the fade ends; the key that sets
				// it is still handled. Confirm continues from the save (load mode 4), while -7 or
				// -11 returns to the main menu.
				if (!fadeDone && resultShown) {
					break;
				}		
				
				resultShown = true;
				
				if (key != -6 && gameAction != Canvas.FIRE) {
					if(key != -7 && key != -11) {
						return;
					}
					
					restartLevel();
					return;
				}
				
				loadScene((byte) 4);										
				return;
				
			case 6:				
				if(key != -6 && gameAction != Canvas.FIRE) {
					return;
				}
				
				screenState = 14;
				setFade(true, 0);
				return;
			
			case 7:
				if(key != -7 && key != -11) {					
					if(key != -6 && gameAction != Canvas.FIRE) {
						return;
					}
					
					// Confirming quits the application when exitFlag is set and otherwise returns
					// to the main menu.
					if(exitFlag) {				
						Main.instance.destroyApp(true);
						return;
					}
					
					restartLevel();
					return;
				}
				
				screenState = returnToMenu ? (byte) 2 : (byte) 3;
				return;					
			
			case 8:
				handleMenuKey(key, gameAction);
				return;
			
			case 9:
				if(key != -7 && key != -11) {
					if(key != -6 && gameAction != Canvas.FIRE) {
						return;
					}
					
					newGame();
					return;
				}
				
				screenState = 3;
				return;
												
			case 12:
				// The credits ignore keys until paint has finished fading them in.
				if(key != -6 && gameAction != Canvas.FIRE || !menuReady) {
					return;
				}
				
				restartLevel();
				return;
			
			case 13:
				if (gameAction != Canvas.FIRE && key != -6) {
					return;
				}				
				
				screenState = 3;
				return;
				
			case 15:		
				if (key != -6 && gameAction != Canvas.FIRE) {
					return;
				}
				
				screenState = 2;								
				return;
				
			default:
				return;
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Any key release wakes the current actor unless its moveMode is 1 or 3; releasing 0 ends the
	 * actor information screen.
	 */
	protected final void keyReleased(int key) {
		if(currentActor != null && currentActor.moveMode != 3 && currentActor.moveMode != 1) {
			currentActor.wakeUp();
		}
		
		try {
			switch (screenState) {
			case 2:
				switch(subState) {
				case 6:
					if(key == Canvas.KEY_NUM0) {
						subState = 2;						
					}
					return;
				default:
					return;
				}
				
			default:
				break;
			}
		} catch (Exception e) {}	
	}
	
	/**
	 * Performs the load for loadMode until loaded is set, then marks progress complete and
	 * repaints. afterLoad runs only after drawIntro has painted a finished frame, at least one
	 * tick later, except in mode 7, whose loading screen sets loadPending at once. Modes 3 and 7
	 * never set loaded, so they repeat on each tick until afterLoad changes the screen.
	 */
	private void tickLoading() throws Exception {
		if (!loaded) {
			switch (loadMode) {				
			case 0:
			case 6: {
				final String cache = readSetting("rms", "record");
				// A saved game exists when the rms record is "0", which saveProgress writes.
				hasSave = cache != null && cache.equals("0");					

				final String tip = readSetting("ctrl", "tip");
				if(tip != null) {
					tip.equals("1");
				}
					
				final String value = readSetting("ctrl", "value");
				// Only a stored "1" selects the second control type.
				controlTypeOne = value == null || !value.equals("1");
					
				readSetting("ctrl", "first");				
				writeSetting("ctrl","first", "0");				
				
				loadAtlas();

				resetScroll();
						
				loaded = true;								
				break;
			}

			case 2:
				// Level loading waits until paint has fetched directGraphics.
				if (directGraphics == null) {
					break;
				}

				loadLevel(false);
				
				System.gc();
				Thread.yield();
				
				// Every newly loaded level is saved as the point to continue from.
				saveProgress();
				
				loaded = true;
				break;

			case 3:
				releaseImages();
				
				resetScroll();
				break;

			case 4:				
				loadLevel(true);				
				
				loaded = true;				
				break;

			case 5:			
				resetScroll();

				loaded = true;
				break;

			case 7:
				if (level == 3) {
					// Level 3 replays the duel between the uid-6 and uid-9 actors instead of
					// reloading its round file.
					enterFightPair(findActorByUid((byte) 6), findActorByUid((byte) 9));
					break;
				} 
				
				reloadRound();				
				break;
			
			default:
				break;
			}
		}

		loadProgress = loadTotal;
		repaint(0, 0, 128, 128);

		if (loadPending) {
			afterLoad();
		}
	}
	
	/**
	 * Reads a script resource in order: the actor block (through loadActors), an int command
	 * count, then for each command a command byte, an argument count (-1 for none) and that many
	 * records of the command's kind, and finally the nextScene byte. Example: command byte 13 with
	 * count 1 queues "-104", followed by a byte[1][1] holding the wait.
	 */
	private void loadScript(String file, boolean fromSave) throws Exception {
		// The name without its leading path separator keys the GameText lookup, so "/a51b" gives
		// "a51b".
		final String pureName = file.substring(file.indexOf("/")+1);
		System.out.println(pureName);
		
		final GameText text = new GameText(pureName);
		
		System.out.println("dddddd");	
		
		// The queue is reused across scripts and recreated when finishDialog has set it to null.
		if (scriptQueue == null) {
			scriptQueue = new Vector();
		} else {
			scriptQueue.removeAllElements();
		}		
		
		final DataInputStream is = new DataInputStream(this.getClass().getResourceAsStream(file));										
		
		loadActors(is, fromSave, false);		

		final int numCommands = is.readInt();

		for (int commandIndex = 0; commandIndex < numCommands; ++commandIndex) {
			final byte cmdCode = is.readByte();
			final byte cmdOpcode = opcodes[cmdCode];

			scriptQueue.addElement("" + cmdOpcode);

			final byte argCount = is.readByte();

			if (argCount > -1) {
				final byte recordLength = argLengths[cmdCode];
				final byte kind = argKinds[cmdCode];

				switch (kind) {
				case 0: {
					final String[] strPayload = new String[argCount];					
										
					for (int a = 0; a < argCount; ++a) {										
						strPayload[a] = is.readUTF();						
					}					
					
					// the lines are taken from the localized text instead
					final String[] result = text.nextLine();
					
					scriptQueue.addElement(result);
					break;
				}
				case 2: {
					final byte[][] bytePayload = new byte[argCount][];					

					for (int a = 0; a < argCount; ++a) {						
						bytePayload[a] = readBytes(is, recordLength);						
					}

					scriptQueue.addElement(bytePayload);
					break;
				}
				default:
					break;
				}
			}			
		}
	
		// This end marker makes processScript call finishDialog once every command has run.
		scriptQueue.addElement("-111");			
		nextScene = is.readByte();		

		is.close();
		
		System.out.println("read ok..........");		
	}
	
	/**
	 * Starts the duel intro: both actors slide in from slideOffset 100 in drawScene, with every
	 * phase flag cleared. drawPhase draws the duel only while screenState is 2.
	 */
	public final void enterFightPair(Actor right, Actor left) {		
		try {			
			rightActor = right;
			leftActor = left;
			
			subState = 15;
		} catch (Exception e) {}
		
		introRunning = true;		
		ready = false;
		fightPhase = false;
		attackUp = true;
		turnDone = false;		
		hitLeft = false;		
		hitRight = false;
		leftDone = false;
		rightTurnDone = false;
		leftTurnDone = false;
		BattleLayout.ringX = 10;
		
		introTicks = 0;
		waitFrames = 0;
		
		BattleLayout.slideOffset = 100;
	}
	
	private void resetScroll() throws Exception {
		scrollA = 0;
		scrollB = 128;
	}
	
	/**
	 * Opens the screen that follows each load: the menu for modes 0 and 5, the briefing for 2 and
	 * 4, the credits with a fade for 3, the title for 6, and play for 7.
	 */
	private void afterLoad() {				
		switch (loadMode) {		
		case 0:		
		case 5:								
			screenState = 3;			
			break;
			
		case 2:
			showBriefing();
			return;
			
		case 3:		
			setFade(false, 0);
			screenState = 12;									
			return;
			
		case 4:
			showBriefing();				
			return;
			
		case 6:
			screenState = 13;						
			return;
			
		case 7:
			screenState = 2;							
			return;
			
		default:
			break;
		}				
	}
	
	/**
	 * Order matters here. Roles are read before loadMap, because loadMap fills the image cache
	 * from imageKeys. Map data (tile flags, frames, footprints) is also read before loadMap,
	 * because loadMap marks blocked cells from it. loadMap then sizes the cell arrays that
	 * loadActors clears and fills. The shared tables load once per run, while the level map,
	 * actors and script load every time.
	 */
	private void loadLevel(boolean fromSave) throws Exception {
		suppressInput = false;		
		scriptBusy = false;						
									
		if (!assetsLoaded) {
			assetsLoaded = true;
			
			releaseGraphics();
			
			loadRoles(this);
			loadMapData(this, "/0.mpd");
		}
		
		releaseImages();						
		
		textBox = null;		
		menuBox = null;
		titleBox = null;

		System.gc();
		Thread.yield();
									
		loadMap("/" + level + "b", 0);							
		setView(0, 0, 128, 128);		
		
		paused = false;		
		hidden = false;
		isDirty = false;												
		menuOpen = false;
		
		if(levelOnBoard[level] == 0) {
			loadScript("/a"+level+"0b", fromSave);			
		} else {
			loadLevelFile("/" + level + "r", fromSave);
		}		
		
		// The view starts centred on the actor that loadActors made current.
		snapTo((byte) currentActor.col, (byte) currentActor.row, true);		
		
		// Level 0 starts the uid-6 actor with 3 of 3 hp and gun 0, whatever Actor.load read.
		if (level == 0) {				
			final Actor player = findActorByUid((byte) 6);			
			
			player.hp = 3;
			player.maxHp = 3;
			
			player.gun = 0;
		}	
	}
	
	/**
	 * Reads the saved level from "plan", defaulting to 0 when absent; any failure keeps the
	 * current level.
	 */
	private void readPlan() {
		try {			
			final RecordStorage os = new RecordStorage();
			os.open("rms");
			
			level = (byte) os.getInt("plan", 0);
							
			os.close();
		} catch (Exception e) {}
	}
	
	private void loadAtlas() throws Exception {
		atlas = new Sprite("/atipd", "/atip");
		cursorImage = Image.createImage("/re");
	}
	
	private void newGame() throws Exception {		
		level = 0;										
		loadScene((byte) 2);
	}		
	
	/**
	 * level stops at 3, so finishing level 3 loads it again.
	 */
	private void nextLevel() throws Exception {
		if(level<3) {
			++level;
		}
		
		loadScene((byte) 2);
	}	
	
	public final void paint(Graphics g) {
		// directGraphics is refreshed from each Graphics passed in, so fadeRect and the drawPixels
		// calls use the current frame's context. Exceptions are logged, and the frame is left as
		// drawn.
		directGraphics = DirectUtils.getDirectGraphics(g);		
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		
		try {		
			switch (screenState) {										
			case 0: {
				// Each splash frame is shown for its imageDelays count of paints or until a key is
				// pressed; after the last one, the title load (mode 6) begins. The last slot draws
				// text on black instead of an image.
				if(splashIndex >= splashImages.length) {	
					splashImages[0] = null;
					splashImages = null;
					
					loadScene((byte) 6);
					return;
				}						
													
				g.setColor(splashIndex == splashImages.length-1?0:0xFFFFFF);
				g.fillRect(0, 0, 128, 128);
				
				final Image image = splashImages[splashIndex];
				
				if(splashIndex == splashImages.length-1) {		
					drawTextBlock(g, "Spy Mission", 15, 52, 0xFFFFFF, false);					
					drawTextBlock(g, "www.studio.example", 18, 64, 0xFFFFFF, false);
				} else {
					g.drawImage(image, (128 - image.getWidth()) / 2, (128 - image.getHeight()) / 2, 0);
				}
						
				if (splashPhase >= imageDelays[splashIndex]) {
					++splashIndex;
					splashPhase = 0;
					return;
				}
				
				++splashPhase;
				return;
			}
			
			case 1:
				drawIntro(g);				
				return;
			
			case 2:
				drawPhase(g);
				return;
				
			case 3:
				drawSelect(g);
				return;
				
			case 4:					
				if (!loaded) {
					screenState = 1;
					return;
				}
				
				// Only level 0 shows the briefing text (hasTitle); other levels go straight on to
				// the level fade.
				if(hasTitle) {
					clearScreen(g);
					drawDialogBg(g);				
					fadeDone = true;
					
					drawFooter(g,"",null);	
					return;
				}
				
				resumeFight();
				return;
				
			case 5:
				// The result box appears only after the fade started by showResult has finished,
				// and it is redrawn on each later paint.
				if (fadeRect(g, 0, 0, 128, 128)) {
					drawBox(g, 5+splashOffset, 47, 118, 34, redBoxColors);
					
					drawText(g, GameText.successText, 60, 51, (byte) 1, new int[]{ 0xFFFFFF,0 });
					drawText(g, GameText.failedText, 35, 63, (byte) 1, new int[]{ 0xFFFFFF,0 });			
					
					drawFooter(g,"","");
				}
				return;
				
			case 6:						
				drawBoard(g, directGraphics);					
				
				drawBox(g, 5+splashOffset, 53, 118, 22, greenBoxColors);			
				
				drawText(g, GameText.restartPrompt, 15-splashOffset, 57, (byte) 1, new int[]{ 0xFFFFFF,0xFFFFFF });					
			
				if(splashOffset>0)
					splashOffset -= 9;
				else
					splashOffset = 0;
					
				drawFooter(g,"",null);
				return;
			
			case 7:																				
				clearScreen(g);				
				drawText(g, GameText.quitPrompt, 40, 52, (byte) 2, new int[]{ 0xFFFFFF,0x666666 });	
					
				drawFooter(g,"","");	
				return;					
			
			case 8:
				drawMenu(g);
				return;
						
			case 9:				
				clearScreen(g);
				drawText(g, GameText.deleteRecordPrompt, 40, 40, (byte) 2, new int[]{ 0xFF0000,0xFFFFFF }); 
				drawText(g, GameText.continuePrompt, 40, 64, (byte) 2, new int[]{ 0xFF0000,0xFFFFFF }); 
						
				drawFooter(g,"","");
				return;
				
			case 12: {
				int y = 55;
								
				if(firstPaint) {
					g.setClip(0, 0, 128, 128);
				
					if(fadeRect(g, 0, 0, 128, 128)) {						
						final String[] items = GameText.creditsText;
						
						for(int i=0;i< items.length;i++) {
							drawText(g, items[i], -2, y, (byte) 2, new int[]{ 0xFFFFFF,0x666666 });
							
							y += 14;
						}
						
						drawFooter(g,"",null);													
							
						menuReady = true;
					}
					break;
				}
				
				firstPaint = true;
				return;
			}
				
			case 13:												
				drawTitleScroll(g);
				
				if (!blinkOn) {					
					drawText(g,GameText.startHint, 40, 94, (byte) 2, new int[]{ 0xFFFFFF,0 });						
				}							
								
				// The start hint toggles roughly every eight paints.
				if (blinkCounter >= 8) {
					blinkCounter = (byte) 0;
					blinkOn = !blinkOn;
				}
																										
				++blinkCounter;
				return;
				
			case 14:
				if(fadeRect(g, 0, 0, 128, 128))
					runScript();
				
				return;
				
			case 15: {
				drawBoard(g, directGraphics);					
										
				g.setColor(0);
				g.fillRect(0, 80, 128, 48);
				
				final int x = (128 - centerChars * 6) / 2;
				
				drawTextAt(g, banner, x, 80, 0xFFFF00);
				drawFooter(g,"",null);				
				return;
			}
			
			default:
				return;
			}
		} catch (Exception e) {
			Main.logError(e);				
		}
	}	
	
	private void pauseGame() {
		if(screenState == 2)
			menuOpen = true;	
	}

	/**
	 * readFully throws instead of returning a short read, so a truncated resource makes the whole
	 * load fail.
	 */
	public static final byte[] readBytes(DataInputStream is, int count) throws Exception {
		final byte[] data = new byte[count];
		
		is.readFully(data, 0, count);		
		
		return data;
	}		
	
	/**
	 * The map resource holds several maps. Each has a column count byte and a row count byte, one
	 * tile byte per cell, an int object count followed by that many frame, column and row bytes,
	 * and a short-prefixed list of image indices. Maps before the requested one are skipped using
	 * those sizes. For the requested map, the cell arrays are built, object footprints and tile
	 * flags fill blocked, and the listed images are loaded into images and imageCache. Any error
	 * ends the load silently.
	 */
	private void loadMap(String file, int data) {
		try {
			final DataInputStream is = new DataInputStream(this.getClass().getResourceAsStream(file));
			final byte levelCount = is.readByte();
			
			for (int i = 0; i < levelCount; ++i) {
				mapColsCount = is.readByte();
				mapRowsCount = is.readByte();
															
				if (i == data) {
					cellMarks = new byte[mapColsCount * mapRowsCount];										
					cellTiles = new byte[mapColsCount * mapRowsCount];
					tileData = new byte[mapColsCount * mapRowsCount];
					tileData = readBytes(is, tileData.length);
					
					cellObjects = new byte[mapColsCount * mapRowsCount];
					
					final int count = is.readInt();
					
					blocked = new boolean[mapColsCount * mapRowsCount];
					
					if (count > 0) {						
						final byte[] frames = readBytes(is, count);
						final byte[] cols = readBytes(is, count);
						final byte[] rows = readBytes(is, count);						
						
						for (int k = 0; k < cellObjects.length; ++k) {							
							cellObjects[k] = Byte.MIN_VALUE;						
						}						
						
						// Each object's frame is stored in its own cell. The walk below then moves
						// moveDown steps down-right and moveUp steps down-left from there, to the
						// footprint corner where the mask starts.
						for (int k = 0; k < count; ++k) {							
							cellObjects[rows[k] * mapColsCount + cols[k]] = frames[k];							
							byte row = rows[k];
							byte col = cols[k];															
							
							for (int j = 0; j < moveDown[frames[k]]; ++j) {																
								final byte[] result = neighborAt(col, row, (byte) 1);						
								
								if(result != null) {
									col = result[0];
									row = result[1];																
								}								
							}
							
							for (int j = 0; j < moveUp[frames[k]]; ++j) {																		
								final byte[] result = neighborAt(col, row, (byte) 2);														
								
								col = result[0];
								row = result[1];								
							}
							
							final byte w = footWidths[frames[k]];
							final byte t = footHeights[frames[k]];
														
							int startCol = col;														
							
							// mark the cells covered by the object's footprint as blocked
							for (int p = 0; p < t; ++p) {								
								// Mask row p starts p rows up, one column further left after each
								// even row, and each mask entry then moves one cell up-right: from
								// even (3,4) the next entry is (3,3), and from odd (3,3) it is
								// (4,2). Cells outside the map are ignored.
								final int lineRow = row - p;
								int y2 = lineRow;								
								int x2 = startCol;							
								
								for (int w2 = 0; w2 < w; ++w2) {																		
									if(frameMasks[frames[k]][p * w + w2] == 1 && x2 >= 0 && x2 < mapColsCount && y2 >= 0 && y2 < mapRowsCount) 
										blocked[y2 * mapColsCount + x2] = true;
																		
									if (y2 % 2 != 0) {
										++x2;
									}
									
									--y2;
								}
								
								if(lineRow % 2 == 0) 
									--startCol;
							}					
						}
					}

					// A -1 tile with no object is blocked. Other tiles take their type's blocked
					// flag, but never unblock a cell an object already blocked.
					for (int m = 0; m < mapColsCount * mapRowsCount; ++m) {						
						final byte tile = tileData[m];

						if(tile == -1 && !blocked[m] && cellObjects[m] == Byte.MIN_VALUE) {
							blocked[m] = true;
						} else if(tile >= 0 && tile < tileBlocked.length && !blocked[m]) {
							blocked[m] = tileBlocked[tile];	
						}
					}
					
					final short imgCount = is.readShort();

					for (int g = 0; g < imgCount; ++g) {
						final byte cacheFlag = is.readByte();

						// An image already cached by an earlier map keeps its slot. imageCache
						// maps the key to its index as a string, which loadActors parses.
						if (imageCache.get(imageKeys[cacheFlag]) == null) {
							try {
								images[cacheFlag] = Image.createImage("/" + imageKeys[cacheFlag]);

								imageCache.put(imageKeys[cacheFlag], "" + cacheFlag);
							} catch (Exception e) {}
						}
					}

					break;
				}
				
				// Skipping an unwanted map means passing its tile bytes, three bytes per object,
				// and its image list.
				is.skip(mapColsCount * mapRowsCount);			

				final int count = is.readInt();
				if (count > 0) {
					is.skip(count * 3);					
				}			

				is.skip(is.readShort());
			}
			
			is.close();																				
		} catch (Exception e) {}
	}		
	
	/**
	 * Reads /role.bin: a short count, then for each role a name (replaced by the localized
	 * GameText name), an image key, a sprite name, two bytes stored in roleSides and roleFlags,
	 * and an unsigned cost byte. Every per-role array is sized by that count, and failures are
	 * logged rather than thrown.
	 */
	private void loadRoles(MissionCanvas owner) throws Exception {
		this.owner = owner;
		actorList = new Vector(5);
						
		try {			
			imageCache = new Hashtable();						
			
			final DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/role.bin"));
						
			final short c = dis.readShort();
									
			images = new Image[c];			
			roleNames = new String[c];
			imageKeys = new String[c];
			imageNames = new String[c];
						
			roleSides = new byte[c];
			roleFlags = new byte[c];
			roleCosts = new short[c];
						
			for (int i = 0; i < c; ++i) {
				roleNames[i] = dis.readUTF();
				roleNames[i] = GameText.characterNames[i];
				
				imageKeys[i] = dis.readUTF();
				imageNames[i] = dis.readUTF();
								
				roleSides[i] = dis.readByte();
				roleFlags[i] = dis.readByte();
				roleCosts[i] = (short) dis.readUnsignedByte();				
			}						
			
			dis.close();
									
			imageKeys[25] = "gj";
			imageNames[25] = "gj";
			
			imageKeys[1] = "power";
			imageNames[1] = "power";
		} catch (Exception e) {
			Main.logError(e);
		}
	}
	
	/**
	 * Reads the shared map data: tile size and sheet size, the tile pixels, per-type image
	 * indices, a per-type byte array that is read past, the packed type flags, and then each
	 * object frame. Errors are swallowed, leaving whatever was read so far.
	 */
	private void loadMapData(MissionCanvas owner, String file) throws Exception {
		this.owner = owner;
		
		try {
			final DataInputStream is = new DataInputStream(this.getClass().getResourceAsStream(file));
			
			tileWidth = is.readByte();
			tileHeight = is.readByte();
			sheetCols = is.readByte();
			sheetRows = is.readByte();
			
			final int numImageCells = sheetRows * sheetCols;
			tileCount = (byte) (sheetRows * sheetCols);
						
			loadTiles(is, numImageCells);
			
			final byte typeCount = is.readByte();
			tileIndex = readBytes(is, typeCount);			
			readBytes(is, typeCount);
			
			tileBlocked = new boolean[typeCount];
			stairKinds = new byte[typeCount];
			tileStopsBox = new byte[typeCount];
			tilePads = new byte[typeCount];
			final byte[] flags = readBytes(is, typeCount);			
			
			// each flag byte holds one bit per tile property
			for (int z = 0; z < typeCount; ++z) {			
				// Bit 0 is the pad flag, bit 1 stops boxes, bits 2 to 5 are stair kinds 4 down to
				// 1, and bit 6 blocks. When several stair bits are set, the highest kind wins:
				// flags 0x0C give kind 4, and 0x41 gives a blocked pad.
				tilePads[z] = (byte) (flags[z] & 0x1);
				flags[z] >>= 1;
				tileStopsBox[z] = (byte) (flags[z] & 0x1);
				flags[z] >>= 1;
				final byte stair4 = (byte) (flags[z] & 0x1);
				flags[z] >>= 1;
				final byte stair3 = (byte) (flags[z] & 0x1);
				flags[z] >>= 1;
				final byte stair2 = (byte) (flags[z] & 0x1);
				flags[z] >>= 1;
				final byte stair1 = (byte) (flags[z] & 0x1);
				flags[z] >>= 1;
				tileBlocked[z] = (flags[z] & 0x1) == 1;
				
				if(stair4 == 1) {
					stairKinds[z] = 4;
				} else if(stair3 == 1) {
					stairKinds[z] = 3;
				} else if(stair2 == 1) {
					stairKinds[z] = 2;
				} else if(stair1 == 1) {
					stairKinds[z] = 1;
				}
			}						
			
			final byte frameCount = is.readByte();												
			moveUp = new byte[frameCount];	
			moveDown = new byte[frameCount];
			
			anchorX = new byte[frameCount];			
			anchorY = new byte[frameCount];			
			frameMasks = new byte[frameCount][];		
			
			footWidths = new byte[frameCount];
			footHeights = new byte[frameCount];
			frameFlags = new byte[frameCount];
			
			frameData = new short[frameCount][];
			frameWidths = new short[frameCount];
			frameHeights = new short[frameCount];
						
			for (int p = 0; p < frameCount; ++p) {				
				loadFrame(is, p);
			}			
						
			// Two trailing bytes end the resource and are read past before closing.
			is.readByte();
			is.readByte();
								
			is.close();									
		} catch (Exception e) {}			
	}
	
	/**
	 * Clears the board and reads the actor block shared by level and script files: a count byte,
	 * then count type, column and row bytes, then for each actor a kind byte followed by whatever
	 * Actor.load reads. Each actor's image must already be in imageCache from loadMap, because its
	 * index is parsed from there. The kind-0 actor becomes currentActor, and only level files pass
	 * GameText to Actor.load.
	 */
	private void loadActors(DataInputStream is, boolean fromSave, boolean withText) throws Exception {
		GameText text = new GameText(level);
		System.out.println("01");
		
		if (!withText) {
			text = null;
		}
		
		System.out.println("02");
		clearBoard();
		
		final byte count = is.readByte();
		// cellTiles highlights are cleared before any actor is placed.
		final int length = cellTiles.length;
		
		for (int i = 0; i < length; i++) {
			cellTiles[i] = 0;
		}
		
		System.out.println("03");
		System.out.println("04");
		
		if (count > 0) {
			final byte[] types = readBytes(is, count);
			final byte[] cols = readBytes(is, count);
			final byte[] rows = readBytes(is, count);
			
			for (int i = 0; i < count; i++) {
				System.out.println("01:" + i);
				
				final byte kind = is.readByte();
				final byte type = types[i];
				final String spriteFile = "/" + imageNames[types[i]] + "d";
				
				final Actor actor = new Actor(this, (byte) i, type);
				final byte imageIndex = Byte.parseByte((String) imageCache.get(imageKeys[type]));
				
				actor.sprite = new Sprite(spriteFile, images[imageIndex]);
				actor.col = (short) cols[i];
				actor.row = (short) rows[i];
				actor.cost = roleCosts[type];
				actor.placeCentered(true);
				actor.type = kind;
				
				Actor.load(actor, is, fromSave, physActor, text);
				
				if (actor.type == 0) {
					owner.currentActor = actor;
				}
				
				actorTable.put("" + actor.id, actor);
			}
		}
	}
	
	private void loadLevelFile(String file, boolean fromSave) throws Exception {		
		final DataInputStream is = new DataInputStream(
				this.getClass().getResourceAsStream(file));

		loadActors(is, fromSave, true);		

		is.close();
	}
	
	/**
	 * Each tile is tileWidth × tileHeight 16-bit pixels, drawn later as ARGB 4444. Slots 1 to 3
	 * are read and then dropped, and drawCellTile redirects them to slot 0.
	 */
	private void loadTiles(DataInputStream is, int numCells) throws Exception {		
		tileImages = new short[numCells][];
		tileCount = (byte) (this.sheetRows * this.sheetCols);
		
		for (int p = 0; p < numCells; ++p) {			
			tileImages[p] = new short[tileWidth * tileHeight];
			
			final int pixels = tileWidth * tileHeight;						
			
			for (int i = 0; i < pixels; ++i) {				
				tileImages[p][i] = is.readShort();				
			}
		}				
		
		for (int i = 1; i < 4; ++i) {			
			tileImages[i] = null;			
		}
	}
	
	/**
	 * Each frame holds width and height shorts, an int pixel count and that many shorts, then
	 * move, anchor, footprint and flag bytes, and finally a footprint mask of width × height
	 * bytes. Frames 0 and 1 must still be read in full to keep the stream aligned, even though
	 * their pixels are dropped.
	 */
	private void loadFrame(DataInputStream is, int index) throws Exception {
		frameWidths[index] = is.readShort();			
		frameHeights[index] = is.readShort();
						
		frameData[index] = new short[is.readInt()];		
						
		for (int r = 0, length = frameData[index].length; r < length; ++r) {			
			frameData[index][r] = is.readShort();			
		}
		
		if(index==0 || index==1)
			frameData[index] = null;
				
		moveUp[index] = is.readByte();			
		moveDown[index] = is.readByte();
				
		anchorX[index] = is.readByte();			
		anchorY[index] = is.readByte();	

		footWidths[index] = is.readByte();			
		footHeights[index] = is.readByte();
		
		frameFlags[index] = is.readByte();			
						
		frameMasks[index] = new byte[footWidths[index] * footHeights[index]];			
		frameMasks[index] = readBytes(is, frameMasks[index].length);										
	}
	
	private static void collectGarbage() {
		System.gc();
		Thread.yield();				
	}		
	
	/**
	 * Shows the actor's tip over the board. The box grows from slideOffset 20 by 8 pixels per
	 * paint (20, 12, 4, then 0), and only then can a key return to the map. Type 13 uses green
	 * boxes, and any other type red.
	 */
	public final void collectItem(Actor actor) {
		tipActor = actor;		
		subState = 16;					
		BattleLayout.slideOffset = 20;
		tipShown = false;
	}
	
	/**
	 * Paints a black band value pixels high at the top and a fixed 35-pixel band at the bottom;
	 * isDirty lets the next drawBoard skip the rows behind them.
	 */
	private boolean drawBlackout(Graphics g, int value) {
		isDirty = true;				
		
		final int h = value;		
		
		g.setColor(0);
		g.fillRect(0, 0, 128, h);		
		g.fillRect(0, 93, 128, 35);		
		
		return true;
	}
	
	/**
	 * Loops until running is cleared: repaint, then per-state work and a sleep of frameDelay (35
	 * ms as constructed), or 30 ms during the duel. In the intro (subState 1), the pending actors
	 * begin their turns once scrolling stops. scrollPhase then advances through 0 to 4 for the
	 * bouncing arrows. Exceptions are printed, and the loop goes on.
	 */
	public final void run() {						
		while (running) {			
			try {			
				repaint();				
			
				switch (screenState) {	
				case 1:
					// tickLoading waits until drawIntro has painted the loading screen once.
					if(!loadReady) {
						break;
					}
					
					tickLoading();										
					Thread.sleep(frameDelay);
					break;
					
				case 2:				
					if(subState == 15) {
						Thread.sleep(30L);						
						break;
					}
					
					if(subState == 1) {
						if (!scrolling && !actorsStarted) {
							actorsStarted = true;
							
							for (int k = 0; k < pendingActors.size(); ++k) {						
								final Actor p = (Actor) pendingActors.elementAt(k);
								
								p.beginTurn();
							}
									
							pendingActors.removeAllElements();
						}
						
						Thread.sleep(frameDelay);								
						break;
					}
					
					Thread.sleep(frameDelay);	
					break;
					
				default:
					Thread.sleep(frameDelay);	
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			++scrollPhase;															

			if (scrollPhase >= 5) {
				scrollPhase = 0;								
			}										
		}						
	}
	
	/**
	 * While scrolling, moves the camera by the scroll step on each axis and clamps it at the
	 * target; nothing else updates until both axes arrive. Otherwise every actor is updated once,
	 * tick toggles between 0 and 1, and frameCycle runs through 0..3.
	 */
	private void updateCamera() {
		if (scrolling) {
			boolean doneX = false, doneY = false;
									
			if (scrollStepX >= 0) {
				if ( (camX + scrollStepX) >= targetX) {
					doneX = true;
					camX = targetX;
				} else {
					camX += scrollStepX;
				}
			} else if ( (camX + scrollStepX) <= targetX) {
				doneX = true;
				camX = targetX;
			} else {
				camX += scrollStepX;
			}
			
			if (scrollStepY >= 0) {
				if ( (camY + scrollStepY) >= targetY) {
					doneY = true;
					camY = targetY;
				} else {
					camY += scrollStepY;
				}
			} else if ( (camY + scrollStepY) <= targetY) {
				doneY = true;
				camY = targetY;
			} else {
				camY += scrollStepY;
			}						
			
			if (doneX && doneY) {								
				scrolling = false;
			}
			
			return;
		}
		
		final Enumeration keys = actorTable.keys();
		while (keys.hasMoreElements()) {
			final Object key = keys.nextElement();
			
			final Actor actor = (Actor) actorTable.get(key);
			
			if (actor != null) {
				actor.update();
			}			
		}
			
		if (tick >= 1) {
			tick = (byte) 0;
		} else {
			++tick;
		}
		
		if (frameCycle >= 3) {
			frameCycle = (byte) 0;
			return;
		}
		
		++frameCycle;
	}
			
	/**
	 * Marks a save as present ("record" set to "0", read back in tickLoading), stores the level as
	 * "plan" for readPlan, then saves the uid-6 actor's stats. Failures are ignored.
	 */
	private void saveProgress() {
		try {
			final RecordStorage os = new RecordStorage();
			os.open("rms");
			
			os.put("record", "0");
			hasSave = true;

			os.put("plan", "" + level);								
			os.close();
										
			findActorByUid((byte) 6).saveStats();		
		} catch (Exception e) {}
	}
	
	private static void writeSetting(String name, String key, String value) {
		try {
			final RecordStorage os = new RecordStorage();
			os.open(name);
			
			os.put(key, value);									
			os.close();
		} catch (Exception e) {}
	}
	
	/**
	 * Walks the bordered grid from its centre, where the actor stands, to the cell that index
	 * names in routeGrid, shifted by one for the border. Visited grid cells are kept as x and y
	 * concatenated into strings. The loop ends when the chosen step's map cell equals the
	 * target's, and the start cell is then removed, so the vector holds only steps, each
	 * {col,row}. For speed 5: sz is 7, the start is (3,3), and index 7 (column 2, row 1) becomes
	 * grid cell (3,2).
	 */
	private Vector buildRoute(int index, byte size) {		
		final Vector routeV = new Vector();
		final Vector finalV = new Vector();
								
		final byte y4 = (byte) (size / 2 + 1);
		final byte y3 = (byte) (size / 2 + 1);
		
		final byte x3 = (byte) (index % size + 1);
		final byte y2 = (byte) (index / size + 1);
		
		final byte sz = (byte) (size + 2);
		finalV.addElement(borderedRouteGrid[y3 * sz + y4]);						
		
		routeV.addElement(y4 + "" + y3);		
		
		byte x2 = y4, y = y3;
		final byte[] s = borderedRouteGrid[y2 * sz + x3];

		byte[] v;
		
		do {
			v = chooseStep(x2, y, x3, y2, sz, routeV);
			
			if (v == null) {										
				// A dead end ends this attempt with null.
				return null;
			}
							
			finalV.addElement(new byte[] { v[0], v[1] });		
			
			routeV.addElement(v[2] + "" + v[3]);			
			x2 = v[2];
			y = v[3];												
		} while (v[0] != s[0] || v[1] != s[1]);					
							
		finalV.removeElementAt(0);
						
		return finalV;
	}
	
	/**
	 * Tries once. If the greedy walk dead-ends, it tries again with forcePath set, so the first
	 * step chosen last time is avoided once; the result is still null when both attempts fail.
	 */
	private Vector routeWithRetry(int index, byte size) {
		pendingPick = true;
		Vector route = buildRoute(index, size);
		
		if(route == null) {
			forcePath = true;
			route = buildRoute(index, size);
		}
		
		return route;
	}
	
	/**
	 * Only w and h are kept, with h stored in viewX.
	 */
	private void setView(int x, int y, int w, int h) {		
		this.viewWidth = w;		
		this.viewX = h;		
	}
	
	public final void setCellValue(byte[] grid, byte value, short x, short y) {
		grid[y * mapColsCount + x] = value;
	}	
	
	/**
	 * Switches to the page screen (8) for menu kind 1 (instructions), 2 (controls) or 3 (links),
	 * and back decides where -7 or -11 return to. The text kinds get a paging menuBox, narrower
	 * for kind 1 than for kind 3.
	 */
	private void openMenu(boolean back, byte type) {
		menuKind = type;
		screenState = 8;
		returnToMenu = back;
		
		optionCursor = (byte) 0;
		
		if (menuKind == 1) {
			menuLines = GameText.instructionsText;
		} else if (menuKind == 3) {
			menuLines = GameText.moreGamesLinks;
		}
		
		if (menuLines != null) {									
			if (menuKind == 1) {
				menuBox = new TextPager(menuLines, 116, 12, 8, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));				
				menuBox.setStyle((byte) 0, 0xFFFFFF, 0xFF999999, 0);								
				return;
			}
			
			if (menuKind == 3) {
				menuBox = new TextPager(menuLines, 128, 12, 8, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));				
				menuBox.setStyle((byte) 3, 0xFFFFFF, 0xFF999999, 0);
			}
		}
	}

	public final void showNotify() {
	}

	/**
	 * Starts a script: input is handed over to it (suppressInput), and its first command runs now,
	 * while updateTimer runs the rest from subState 4.
	 */
	private void enterFight() {		
		screenState = 2;
		subState = 4;

		suppressInput = true;		
				
		try {
			processScript();				
		} catch (Exception e) {}							
	}
	
	/**
	 * Opens screen 4 with the story text and a lightening fade; hasTitle is true only on level 0.
	 */
	private void showBriefing() {
		setupTitle((short) 5, (short) 10, GameText.storyIntro, (byte) 11);
		resultShown = false;
		screenState = 4;
		hasTitle = level == 0;
		fadeDone = false;
		setFade(false, 0);
	}
	
	/**
	 * subState 14 lightens the board, then calls enterFight or resumeMap, depending on
	 * levelOnBoard.
	 */
	private void resumeFight() {
		screenState = 2;
		subState = 14;
		setFade(false, 0);
	}
	
	/**
	 * Only records the request; run() performs it through tickLoading once the loading screen has
	 * painted. Mode 4 first reads the saved level.
	 */
	private void loadScene(byte mode) throws Exception {
		if (mode == 4) {
			readPlan();
		}
		
		screenState = 1;
		loadMode = mode;
		loadProgress = 0;
		loadTotal = 128;
		loadReady = false;
		loadPending = false;
		loaded = false;
	}
	
	/**
	 * Reloads the level's actor file fresh rather than from a save, then returns to the map.
	 */
	private void reloadRound() throws Exception {
		loadLevelFile("/" + level + "r", false);
		resumeMap();
	}
	
	/**
	 * Hands control back to the player in free play (subState 2).
	 */
	private void resumeMap() {
		suppressInput = false;
		screenState = 2;
		subState = 2;
		currentActor.occupy(false);
	}
	
	private void setupTitle(short left, short titleY, String text, byte lineCount) {
		// The box is centred with centerChars: x = (128 - 120) / 2 = 4, and the width is 120.
		final short x = (short) ((128 - centerChars * 6) / 2);
		titleX = x;
		this.titleY = titleY;
		titleBox = new TextPager(text, 128 - x * 2, 12, 8, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		titleBox.setStyle((byte) 0, 0xFFFFFF, 0x666666, 0);
	}
	
	/**
	 * Pops the next opcode and, where it takes one, its argument element, applies the command, and
	 * sets lastCommand so updateTimer knows what to wait for. scriptBusy makes a call that arrives
	 * while another is running return without popping, for example a key press during paint's
	 * updateTimer. The method does nothing on an empty queue.
	 */
	private void processScript() throws Exception {
		if (scriptQueue.size() <= 0) {
			return;
		}
		
		if (scriptBusy) {
			return;
		}
		
		scriptBusy = true;
		// subState 4 keeps the board in script mode; the -108 dialogue command moves on to
		// subState 3.
		subState = 4;
		
		final byte opcode = Byte.parseByte((String) scriptQueue.elementAt(0));
		lastCommand = opcode;
		scriptQueue.removeElementAt(0);
		
		if (currentActor != null) {
			currentActor.highlighted = false;
		}
		
		scriptActors = null;
		
		switch (opcode) {
		case -111:
			finishDialog();
			scriptBusy = false;
			return;
			
		case -110:
		case -107:
		case -103:
		case -98:
		case -97:
		case -96:
		case -92:
		case -91:
		case -90:
		case -89: {
			Actor actor = null;
			// Each record starts with an actor id, and -107 records carry two more bytes that are
			// passed to placeAt. The last actor named becomes currentActor, and waitTimer 20 paces
			// the commands whose completion is counted down.
			final byte[][] args = (byte[][]) scriptQueue.elementAt(0);
			scriptActors = new byte[args.length];
			
			for (int i = 0; i < args.length; i++) {
				actor = findActor(args[i][0]);
				scriptActors[i] = args[i][0];
				
				switch (opcode) {
				case -110:
					actor.appear();
					break;
				case -107:
					actor.placeAt(args[i][1], args[i][2]);
					break;
				case -103:
					actor.leave();
					break;
				case -97:
					actor.flashing = true;
					break;
				case -96:
					actor.dead = true;
					break;
				case -92:
					actor.act();
					break;
				case -91:
					actor.state = 13;
					break;
				case -90:
					actor.activate();
					break;
				case -89:
					actor.state = 15;
					break;
				default:
					break;
				}
			}
			
			currentActor = actor;
			currentActor.occupy(false);
			scriptQueue.removeElementAt(0);
			waitTimer = 20;
			break;
		}
		
		case -109: {
			final byte[][] args = (byte[][]) scriptQueue.elementAt(0);
			
			for (int i = 0; i < args.length; i++) {
				findActor(args[i][0]).setFacing(args[i][1]);
			}
			
			scriptQueue.removeElementAt(0);
			resetSubState();
			break;
		}
		
		case -108: {
			final String[] lines = (String[]) scriptQueue.elementAt(0);
			scriptQueue.removeElementAt(0);
			startDialogue(lines);
			break;
		}
		
		case -106:
			resetSubState();
			panelText = ((String[]) scriptQueue.elementAt(0))[0];
			scriptQueue.removeElementAt(0);
			break;
			
		case -105: {
			// Pans from cell (args[0],args[1]) to (args[2],args[3]). The camera snaps to the first
			// cell, and each axis then steps 4 pixels toward the second, or 0 when the two
			// coordinates are equal.
			final byte[] args = ((byte[][]) scriptQueue.elementAt(0))[0];
			snapTo(args[0], args[1], true);
			
			moveCurX = args[0] * tileWidth;
			if (args[1] % 2 != 0) {
				moveCurX += tileWidth / 2;
			}
			moveCurY = args[1] * tileHeight / 2;
			
			moveTargetX = args[2] * tileWidth;
			if (args[3] % 2 != 0) {
				moveTargetX += tileWidth / 2;
			}
			moveTargetY = args[3] * tileHeight / 2;
			
			stepX = (byte) (args[0] == args[2] ? 0 : args[0] > args[2] ? 4 : -4);
			stepY = (byte) (args[1] == args[3] ? 0 : args[1] > args[3] ? 4 : -4);
			
			scriptQueue.removeElementAt(0);
			break;
		}
		
		case -104:
			// The argument is the wait in frames, which updateTimer counts down.
			waitTimer = ((byte[][]) scriptQueue.elementAt(0))[0][0];
			scriptQueue.removeElementAt(0);
			break;
			
		// The fades take no argument element.
		case -95:
			setFade(true, 0);
			break;
			
		case -94:
			setFade(false, 0);
			break;
			
		case -93:
		case 2: {
			// Each record holds an actor id, target column, target row and a flag. A flag of 1
			// makes that actor current; otherwise the last actor named becomes current. -93 also
			// sets running on every routed actor.
			final byte[][] args = (byte[][]) scriptQueue.elementAt(0);
			boolean found = false;
			Actor actor = null;
			
			for (int i = 0; i < args.length; i++) {
				final byte[] arg = args[i];
				actor = findActor(arg[0]);
				
				if (arg[3] == 1) {
					if (currentActor != null) {
						currentActor.highlighted = false;
					}
					
					currentActor = actor;
					actor.occupy(false);
					found = true;
				}
				
				actor.setPath(findRoute(actor, arg[1], arg[2]));
				
				if (opcode == -93) {
					actor.running = true;
				}
			}
			
			if (!found) {
				currentActor = actor;
			}
			
			resetSubState();
			scriptQueue.removeElementAt(0);
			break;
		}
		
		case 8:
		case -4:
			// These commands may come without an argument; when the next element is already an
			// opcode string, it is left in place.
			if (!(scriptQueue.elementAt(0) instanceof String)) {
				scriptQueue.removeElementAt(0);
			}
			break;
			
		default:
			break;
		}
		
		scriptBusy = false;
		// frameTimer restarts so that updateTimer counts from this command.
		lastCommand = opcode;
		frameTimer = 0;
	}
}
