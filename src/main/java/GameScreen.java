/*
 * Runs the game on a full-screen canvas: onShow loads everything under lock, then starts the frame
 * loop thread and TickerTask. Each frame, update takes the lock, turns keys into presses, lets an
 * open dialog take the input, runs the current state's handler and, when asked, writes one save;
 * paint draws the same state under the same lock. The village is built from text resources into
 * static tables, a byte grid of cells and the Actor layer lists, and visiting a neighbour swaps
 * those lists out and back. setState runs each screen's setup on entry, and saves go to a
 * RecordStore record as a header, GameState's part and the rest.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// The game: a full-screen Canvas, its loop, the village map, the screens and the data.
public final class GameScreen extends Canvas implements Runnable
{
	/**
	 * The single lock for update, paint, start and GameCanvas.tick; everything that touches the
	 * village, the states or GameState runs inside it.
	 */
	public static final Object lock = new Object();
	public static GameScreen instance;
	private static MIDlet midlet;

	// map: 24x24 tiles of an isometric 2:1 grid, tile centres 32x16 pixels apart
	private static final int MAP_W = 24;
	private static final int MAP_H = 24;
	/**
	 * Tile (0, 0) sits at map pixel (16, 192). Since y rises 8 pixels per step of x, tile (23, 0)
	 * lands at y 8, so ORIGIN_Y keeps the whole grid at or below 0.
	 */
	private static final int ORIGIN_X = 16;
	private static final int ORIGIN_Y = 192;
	/**
	 * Indexed by an element's colour param [8], and by drawMessageBox.
	 */
	private static final int[] colors = {0x000000, 0xffffff, 0x204020, 0x406040, 0x303030, 0x806020,
			0x608060, 0x202040, 0xffd700, 0x3060a0, 0x802020, 0x505050};
	/**
	 * One byte per tile, row-major at y * MAP_W + x, holding the bits that hasFlag tests. regions
	 * holds each tile's expansion digit, or -1.
	 */
	private static byte[] cells;
	private static byte[] regions;
	/**
	 * The map pixel shown at the screen's top-left corner; every draw subtracts it.
	 */
	public static int offsetX;
	public static int offsetY;
	public static int focusX;
	public static int focusY;
	public static Actor focusActor;
	public static int markerX;
	public static int markerY;
	public static final int layerCount = 7;
	public static boolean effectsEnabled = true;
	public static Sprite[] sprites;
	/**
	 * Rebuilt on each village frame by Actor.tick in ascending positionY. Later entries are drawn
	 * on top, and actorAt searches the list from the end.
	 */
	private static Vector drawList = new Vector();
	private static Actor nearbySpot;
	/**
	 * Only one effect lives at a time; a new spawnEffect replaces the old one.
	 */
	private static Sprite2 effect;

	// data
	public static int[][] animalTable;
	public static int[][] buildingTable;
	public static int[][] decorTable;
	public static int[][] creatureTable;
	public static int[][] bonusCreatureTable;
	public static int[][] gridI;
	public static int[][] costTable;
	public static int[][] objectTable;
	public static int[][] spriteTable;
	private static int[][] villageTable;
	private static int[][] missionTable;
	private static int[][] storeTable;
	public static int[][] activeOrders = new int[0][];
	private static int[] missionProgress;
	private static Hashtable texts = new Hashtable();
	/**
	 * 60 screens of 60 elements with 17 params each, filled from layout.txt; elements is the same
	 * array under a second name.
	 */
	public static short[][][] elementParams = new short[60][60][17];
	public static short[][][] elements = elementParams;
	public static int[] elementRect = new int[4];
	public static int[] tmpRect = new int[4];
	public static int[] effectPos = new int[2];
	public static int language;

	// states
	public static int currentState;
	public static int previousState;
	public static int previousTab;
	private static int menuTab;
	public static boolean openedFromSlots;
	public static Actor selectedActor;
	public static int selectedOption = -1;
	public static int activeDialog = -1;
	public static int nextScreen;
	public static int nextScreenArg;
	public static int nextScreenExtra;
	public static boolean initialized;
	public static boolean exitRequested;
	public static boolean busyFlag;
	public static boolean autoAdvanceFlag;
	public static String pendingText = "";
	/**
	 * -1 means pointer mode. A value of 0 or more counts up/down presses, which selectRow and
	 * selectOptionAt map onto the screen's rows and buttons.
	 */
	private static int keyFocus = -1;
	/**
	 * Bits gathered by requestSave during a frame; update writes a single save at the end of the
	 * frame when any bit is set.
	 */
	private static int saveFlags;

	// tutorial and missions
	public static int tutorialStage;
	private static int tutorialStep;
	public static boolean skipAdvance;
	public static boolean tipShown;
	private static int missionList = -1;

	// store and money
	public static boolean storeAvailable = true;
	public static boolean paymentPending;
	public static boolean purchaseStarted;
	public static boolean purchaseFlag;
	public static int purchaseCount;
	public static int offerIndex;
	// the pack sent to SMS billing; the coin pack whose yes waits for its dialog to close
	private static int billedItem;
	private static int confirmedOffer = -1;
	public static int[] offerItems;
	public static int[] offerPrices;
	public static int offerType;
	public static boolean offerInCoins;
	public static String offerMessage;
	public static int promoIcon = -1;
	public static int bonusCount;
	public static int iconX;
	public static int iconY;
	public static boolean iconOn;
	public static boolean iconOn2;
	public static int iconCount;
	public static int iconCount2;
	public static int iconCount3;
	public static int iconCount4;
	public static int iconCount5;
	public static int iconCount6;
	public static boolean showIcons;
	public static boolean clearIconFlags;
	public static Actor upgradeTarget;
	private static int bannerId = -1;

	// land
	public static boolean[] expansionLocked;
	private static int[] expansionTiles;
	public static int selectedExpansion = -1;
	public static boolean expansionDone;

	// neighbours
	public static String[] neighborTimers;
	public static long[][] neighborAlarms;
	/**
	 * Neighbour uids are 1000 plus their index in neighborTimers, so 1002 is the third neighbour.
	 */
	public static final int neighborBase = 1000;
	public static String[] friendTimers;
	public static String ownTimer = "0,0,0,0,";
	public static String playerKey = "player";
	public static int visitorCount;
	public static int visitorTotal;
	public static int homeVisitorCount;
	private static int shownVisitors;
	private static int visitTarget = -1;
	/**
	 * Holds the home village's layer heads while a neighbour's village is shown; goHome copies
	 * them back.
	 */
	private static Actor[] homeLayers;

	// time and sound
	public static long launchTime;
	public static long lastLevelUpTime;
	public static long playTime;
	public static long sessionTime;
	public static int[] savedView;
	private static Hashtable players = new Hashtable();
	// from pauseApp to startApp: no music and no sound start
	private static boolean paused;

	public GameScreen(MIDlet m, Object unused) {
		midlet = m;
		instance = this;
		setFullScreenMode(true);
	}

	/**
	 * GameCanvas.running guards against a second start. start runs on the calling thread under
	 * lock before either thread exists, so the loop never sees a half-loaded game.
	 */
	public final void onShow() {
		if (!GameCanvas.running) {
			synchronized (lock) {
				start();
			}
			GameCanvas.running = true;
			new Thread(this).start();
			new Thread(new TickerTask()).start();
		}
	}

	public final void resume() {
		paused = false;
		refreshMusic();
	}

	/**
	 * Stops only the player kept under id 37, the one refreshMusic closes when music is off;
	 * paused blocks new sounds until resume.
	 */
	public final void pause() {
		paused = true;
		Player p = (Player) players.get(new Integer(37));
		if (p != null) {
			try {
				p.stop();
			} catch (Exception e) {
			}
		}
	}

	// loads the data, sets GameState up and reads the save or builds a new village
	public static void start() {
		launchTime = systemTime();
		loadTables();
		loadTexts();
		loadLayout();
		sprites = new Sprite[210];
		for (int i = 0; i < sprites.length; i++) {
			sprites[i] = new Sprite(i);
		}
		GameState.initDirtyRects();
		GameState.createNearbyList();
		GameState.initFloatingTexts();
		GameState.initSocial();
		GameState.initInspect();
		newGame();
		byte[] data = readSave();
		if (data != null && GameState.loadSave(data)) {
			readRest(data);
		}
		GameState.resetXp();
		buildVillage();
		setState(0);
		focusX = tileToScreenX(MAP_W / 2, MAP_H / 2);
		focusY = tileToScreenY(MAP_W / 2, MAP_H / 2);
		centerView();
		initialized = true;
	}

	private static void newGame() {
		GameState.initStats();
		GameState.initSlots();
		GameState.initCounts();
		// Rows of kind 3 in villageTable are starting herds: [1] is the animalTable row and [2]
		// the count. buildVillage skips these rows when placing objects.
		for (int i = 0; i < villageTable.length; i++) {
			if (villageTable[i][0] == 3) {
				GameState.unitCounts[villageTable[i][1]] = villageTable[i][2];
			}
		}
		// The first two pieces of land start open and the other three locked; readMap sizes
		// expansionTiles from this array's length.
		expansionLocked = new boolean[] {false, false, true, true, true};
		int n = 3;
		neighborTimers = new String[n];
		neighborAlarms = new long[n][4];
		for (int i = 0; i < n; i++) {
			neighborTimers[i] = "0,0,0,0,";
		}
		ownTimer = "0,0,0,0,";
		friendTimers = null;
		missionProgress = new int[missionTable.length];
		visitorTotal = visitorCount = homeVisitorCount = shownVisitors = 0;
		GameState.soundEnabled = true;
		GameState.musicEnabled = true;
	}

	// ---- data files ----

	private static String readResource(String name) {
		try {
			InputStream in = GameScreen.class.getResourceAsStream(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			return new String(out.toByteArray(), "UTF-8");
		} catch (Exception e) {
			log("missing data file " + name);
			return "";
		}
	}

	// the lines of a file that are not blank and not comments (';')
	private static Vector readLines(String name) {
		// Splits on '\n' only; trim drops a trailing '\r' and indentation, so "  ;x\r" counts as a
		// comment.
		String s = readResource(name);
		Vector lines = new Vector();
		int start = 0;
		while (start < s.length()) {
			int end = s.indexOf('\n', start);
			if (end < 0) {
				end = s.length();
			}
			String line = s.substring(start, end).trim();
			if (line.length() > 0 && line.charAt(0) != ';') {
				lines.addElement(line);
			}
			start = end + 1;
		}
		return lines;
	}

	/**
	 * Empty items are dropped, so "1,,2" gives {1, 2}. Items starting with "0x" are read as hex,
	 * so "0x10" gives 16. A non-number throws NumberFormatException to the caller.
	 */
	private static int[] parseInts(String line, char sep) {
		Vector v = new Vector();
		int start = 0;
		while (start <= line.length()) {
			int end = line.indexOf(sep, start);
			if (end < 0) {
				end = line.length();
			}
			String item = line.substring(start, end).trim();
			if (item.length() > 0) {
				v.addElement(item);
			}
			start = end + 1;
		}
		int[] row = new int[v.size()];
		for (int i = 0; i < row.length; i++) {
			String item = (String) v.elementAt(i);
			row[i] = item.startsWith("0x") ? Integer.parseInt(item.substring(2), 16) : Integer.parseInt(item);
		}
		return row;
	}

	// tables.txt: "#name" then a row of comma-separated ints a line
	private static void loadTables() {
		// A data line must come after some '#' line, since rows is null until the first one. A
		// repeated table name starts a fresh Vector that replaces the earlier one.
		Vector lines = readLines("/tables.txt");
		Hashtable tables = new Hashtable();
		Vector rows = null;
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			if (line.charAt(0) == '#') {
				rows = new Vector();
				tables.put(line.substring(1), rows);
			} else {
				rows.addElement(parseInts(line, ','));
			}
		}
		animalTable = table(tables, "animalTable");
		buildingTable = table(tables, "buildingTable");
		decorTable = table(tables, "decorTable");
		creatureTable = table(tables, "creatureTable");
		bonusCreatureTable = table(tables, "bonusCreatureTable");
		gridI = table(tables, "gridI");
		costTable = table(tables, "costTable");
		objectTable = table(tables, "objectTable");
		spriteTable = table(tables, "spriteTable");
		villageTable = table(tables, "villageTable");
		missionTable = table(tables, "missionTable");
		storeTable = table(tables, "storeTable");
		GameState.levelTable = table(tables, "levelTable");
		GameState.landTable = table(tables, "landTable");
	}

	/**
	 * A name missing from the file gives a table of zero rows rather than null. Each row keeps the
	 * length it was parsed with.
	 */
	private static int[][] table(Hashtable tables, String name) {
		Vector rows = (Vector) tables.get(name);
		int[][] t = new int[rows == null ? 0 : rows.size()][];
		for (int i = 0; i < t.length; i++) {
			t[i] = (int[]) rows.elementAt(i);
		}
		return t;
	}

	// texts.txt: "id English text"
	private static void loadTexts() {
		// Each line needs a space after its id, or substring throws. A later line with the same id
		// replaces the earlier text.
		Vector lines = readLines("/texts.txt");
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			int sp = line.indexOf(' ');
			texts.put(new Integer(Integer.parseInt(line.substring(0, sp))), line.substring(sp + 1));
		}
	}

	// layout.txt: "screen element kind text x y w h sprite anim anchor color"
	private static void loadLayout() {
		// Columns land in the params out of order: h goes to [6], sprite to [5], colour to [8] and
		// anchor to [9]. The line "8 2 1 3300 40 60 200 36 -1 0 1 2" makes element 2 of screen 8 a
		// button with text 3300, centred on x 40 at y 60, 200 by 36, in colour 2.
		Vector lines = readLines("/layout.txt");
		for (int i = 0; i < lines.size(); i++) {
			int[] v = parseInts((String) lines.elementAt(i), ' ');
			short[] p = elementParams[v[0]][v[1]];
			p[0] = (short) v[2];
			p[1] = (short) v[3];
			p[2] = (short) v[4];
			p[3] = (short) v[5];
			p[4] = (short) v[6];
			p[6] = (short) v[7];
			p[5] = (short) v[8];
			p[7] = (short) v[9];
			p[9] = (short) v[10];
			p[8] = (short) v[11];
		}
	}

	// map.txt: '.' grass, '~' water, a digit the land of that expansion
	private static void readMap() {
		// Needs 24 lines of at least 24 characters each, and every digit must be below
		// expansionLocked.length. cells is recreated, so the previous map's built-on bits are gone
		// and callers mark them again. For each region, expansionTiles collects the sum of x, the
		// sum of y and the tile count.
		Vector lines = readLines("/map.txt");
		cells = new byte[MAP_W * MAP_H];
		regions = new byte[MAP_W * MAP_H];
		expansionTiles = new int[expansionLocked.length * 3];
		for (int y = 0; y < MAP_H; y++) {
			String line = (String) lines.elementAt(y);
			for (int x = 0; x < MAP_W; x++) {
				char c = line.charAt(x);
				int i = y * MAP_W + x;
				regions[i] = -1;
				if (c == '~') {
					cells[i] = 1;
				} else if (c >= '0' && c <= '9') {
					int r = c - '0';
					regions[i] = (byte) r;
					if (expansionLocked[r]) {
						cells[i] = 2;
					}
					expansionTiles[r * 3] += x;
					expansionTiles[r * 3 + 1] += y;
					expansionTiles[r * 3 + 2]++;
				}
			}
		}
	}

	// ---- the map ----

	public static int getMapWidth() {
		return MAP_W;
	}

	public static int getMapHeight() {
		return MAP_H;
	}

	// true when the cell has one of the flags (1 water, 2 locked land, 4 built on), or is off the map
	public static boolean hasFlag(int x, int y, int mask) {
		// Off-map tiles count as blocked for every mask.
		if (x < 0 || y < 0 || x >= MAP_W || y >= MAP_H) {
			return true;
		}
		return (cells[y * MAP_W + x] & mask) != 0;
	}

	public static int tileToScreenX(int tx, int ty) {
		return ORIGIN_X + (tx + ty) * 16;
	}

	public static int tileToScreenY(int tx, int ty) {
		return ORIGIN_Y + (ty - tx) * 8;
	}

	/**
	 * Inverts tileToScreenX/Y, rounding to the nearest tile. The +16 is half of the 32 divisor,
	 * and +3200 then -100 keeps the dividend positive so that integer division floors for points
	 * up to 100 tiles off the grid. Pixel (32, 184), the centre of tile (1, 0), gives 16 + 16 + 16
	 * + 3200 = 3248, / 32 = 101, - 100 = 1.
	 */
	public static int toTileX(int px, int py) {
		return ((px - ORIGIN_X) - 2 * (py - ORIGIN_Y) + 16 + 3200) / 32 - 100;
	}

	public static int toTileY(int px, int py) {
		return ((px - ORIGIN_X) + 2 * (py - ORIGIN_Y) + 16 + 3200) / 32 - 100;
	}

	/**
	 * The region's centre, as the integer mean of its tile coordinates. A region digit that never
	 * appears in the map leaves a zero count, and the division throws.
	 */
	public static int expansionTileX(int i) {
		return expansionTiles[i * 3] / expansionTiles[i * 3 + 2];
	}

	public static int expansionTileY(int i) {
		return expansionTiles[i * 3 + 1] / expansionTiles[i * 3 + 2];
	}

	public static void setMarkerPos(int x, int y) {
		markerX = x;
		markerY = y;
	}

	// draw it this frame, in front of what stands higher on the map
	public static void addActor(Actor a) {
		int i = drawList.size();
		// Walks back past entries lower on screen (larger positionY), so equal y values keep
		// insertion order. An actor at y 200 goes after one at 190 and before one at 210.
		while (i > 0 && ((Actor) drawList.elementAt(i - 1)).positionY > a.positionY) {
			i--;
		}
		drawList.insertElementAt(a, i);
	}

	public static void removeActor(Actor a) {
		// Drops the actor from its layer, from this frame's draw list and from the selection.
		Actor.removeFromLayer(a);
		drawList.removeElement(a);
		if (selectedActor == a) {
			selectedActor = null;
		}
	}

	public static void spawnEffect(int id, int x, int y) {
		if (effectsEnabled) {
			// Starts with setAnim(0, 1) in map-pixel coordinates; updateVillage drops the effect
			// once isFinished reports true, and drawVillage shifts it by the view.
			effect = new Sprite2(sprites[id], x, y);
			effect.setAnim(0, 1);
		}
	}

	public static int[] snapshotView() {
		return new int[] {offsetX, offsetY};
	}

	public static boolean isActive() {
		return GameState.isActive();
	}

	private static void occupy(Actor a, int flag) {
		// There is no bounds check, so the actor's footprint must lie on the map.
		for (int y = a.tileY; y < a.tileY + a.tileHeight; y++) {
			for (int x = a.tileX; x < a.tileX + a.tileWidth; x++) {
				cells[y * MAP_W + x] |= flag;
			}
		}
	}

	// a building (kind 1 or 7, layer 2) or decoration (kind 4, layer 3) of the village table
	private static Actor placeObject(int kind, int row, int tx, int ty) {
		Actor a = new Actor();
		a.kind = kind;
		a.row = row;
		a.setTilePos(tx, ty);
		if (kind == 4) {
			a.typeId = decorTable[row][0];
			a.setSprite(decorTable[row][1], decorTable[row][2]);
			a.snapToTile();
			Actor.addToLayer(a, 3);
		} else {
			a.typeId = buildingTable[row][0];
			a.tileWidth = a.tileHeight = buildingTable[row][5];
			a.setSprite(buildingTable[row][10], buildingTable[row][11]);
			// Footprints are square with side [5]. The position goes to the footprint's lowest
			// tile on screen, (tx, ty + side - 1), so the building sorts in front of the tiles it
			// covers. Side 2 at (5, 5) gives (176 + 16, 192 + 8) = (192, 200), the centre of tile
			// (5, 6).
			int last = a.tileWidth - 1;
			a.setPosition(tileToScreenX(tx, ty) + last * 16, tileToScreenY(tx, ty) + last * 8);
			// The first collection comes [4] seconds after placement, and the timer restarts on
			// every build of the village.
			a.readyTime = currentTime() + buildingTable[row][4] * 1000L;
			Actor.addToLayer(a, 2);
		}
		occupy(a, 4);
		return a;
	}

	// an animal of animalTable's row, set down on a free tile
	private static Actor placeAnimal(int row, boolean hidden) {
		Actor a = new Actor();
		a.kind = 3;
		a.row = row;
		a.typeId = animalTable[row][0];
		a.palette = animalTable[row][17];
		a.setSprite(animalTable[row][12], animalTable[row][13]);
		a.parts[0] = new Sprite2(sprites[animalTable[row][12]], 0, 0);
		a.parts[0].setAnim(animalTable[row][13], -1);
		a.placeOnFreeTile();
		if (hidden) {
			// first in its layer, so that findById finds the young when its slot releases it
			a.setFlags(64);
			a.next = Actor.layerHeads[2];
			Actor.layerHeads[2] = a;
			a.layer = 2;
		} else {
			Actor.addToLayer(a, 2);
		}
		return a;
	}

	// the home village from the saved state, or a neighbour's from its uid
	private static void buildVillage() {
		for (int l = 0; l < layerCount; l++) {
			Actor.layerHeads[l] = null;
		}
		drawList.removeAllElements();
		selectedActor = null;
		nearbySpot = null;
		readMap();
		// For a neighbour, shift is its uid. It rotates the decoration rows and sets each herd to
		// 1 + (row + uid) % 3, so uid 1000 gives row 0 two animals.
		int shift = isHomeVillage() ? 0 : visitTarget;
		for (int i = 0; i < villageTable.length; i++) {
			int[] v = villageTable[i];
			if (v[0] == 4) {
				placeObject(4, (v[1] + shift) % decorTable.length, v[2], v[3]);
			} else if (v[0] != 3) {
				placeObject(v[0], v[1], v[2], v[3]);
			}
		}
		for (int i = 0; i < animalTable.length; i++) {
			int count = isHomeVillage() ? GameState.unitCounts[i] : 1 + (i + shift) % 3;
			int young = 0;
			// Counts the slots in state 2 or more that hold this type. That many of the type's
			// first animals are placed hidden, and placeAnimal prepends them. With 3 of a type and
			// one slot breeding it, one is hidden and two are shown.
			for (int s = 0; s < 3 && isHomeVillage(); s++) {
				int st = GameState.slotStates[s][0];
				if (st >= 2 && GameState.slotStates[s][1] == animalTable[i][0]) {
					young++;
				}
			}
			for (int k = 0; k < count; k++) {
				placeAnimal(i, k < young);
			}
		}
		if (isHomeVillage()) {
			GameState.placeRandomItems();
		}
		GameState.refreshBlockers();
	}

	private static Actor actorAt(int mx, int my) {
		// Searches from the end, so the frontmost actor under the point wins; bounds are half-open
		// around positionX/Y.
		for (int i = drawList.size() - 1; i >= 0; i--) {
			Actor a = (Actor) drawList.elementAt(i);
			if (mx >= a.positionX + a.bounds[0] && mx < a.positionX + a.bounds[2]
					&& my >= a.positionY + a.bounds[1] && my < a.positionY + a.bounds[3]) {
				return a;
			}
		}
		return null;
	}

	public static void completeExpansion(int i) {
		// Clears the locked bit on every tile of the region, counts action 2 toward missions,
		// spawns the region's things and asks for a save.
		expansionLocked[i] = false;
		for (int c = 0; c < cells.length; c++) {
			if (regions[c] == i) {
				cells[c] &= ~2;
			}
		}
		checkFinishCallback(2, i);
		GameState.spawnForRegion(i);
		requestSave(16);
	}

	public static void cancelExpansion() {
		selectedExpansion = -1;
	}

	// the view follows the land being opened
	public static void updateExpansion() {
		// Centres the view on the middle tile of the selected land, so selectedExpansion must be 0
		// or more. focusActor is cleared so updateVillage does not re-centre.
		int tx = expansionTileX(selectedExpansion);
		int ty = expansionTileY(selectedExpansion);
		focusX = tileToScreenX(tx, ty);
		focusY = tileToScreenY(tx, ty);
		focusActor = null;
		centerView();
	}

	public static void drawExpansion() {
		drawVillage(GameCanvas.graphics);
		GameState.drawExpansionAnim();
	}

	private static void centerView() {
		offsetX = focusX - (GameCanvas.width >> 1);
		offsetY = focusY - (GameCanvas.height >> 1);
		clampView();
	}

	private static void clampView() {
		// The right limit is the far tile's centre plus half a tile, less one screen: 752 + 16 -
		// 640 = 128 at 640 wide. Vertically the offset ranges from -28 to tile (0, 23)'s y plus
		// 40, less one screen: 376 + 40 - 360 = 56.
		int maxX = tileToScreenX(MAP_W - 1, MAP_H - 1) + 16 - GameCanvas.width;
		int maxY = tileToScreenY(0, MAP_H - 1) + 40 - GameCanvas.height;
		offsetX = Math.max(0, Math.min(offsetX, maxX));
		offsetY = Math.max(-28, Math.min(offsetY, maxY));
	}

	// ---- states ----

	public static void setState(int n) {
		// previousState is overwritten on each call, so calling popState twice goes back and forth
		// between two states.
		previousState = currentState;
		previousTab = menuTab;
		// Whenever the state being left is 7, the inspect view closes first, even when 7 is
		// entered again. storeAvailable is false only in state 8, and keyFocus resets so key
		// selection starts over.
		if (currentState == 7) {
			GameState.closeInspect();
		}
		currentState = n;
		storeAvailable = n != 8;
		keyFocus = -1;
		selectedOption = -1;
		switch (n) {
		case 6:
			GameState.initSlotScreen();
			break;
		case 7:
			GameState.openInspect(selectedActor);
			break;
		case 10:
			GameState.resetPanels();
			GameCanvas.resetKeys();
			break;
		case 12:
			// Visiting saves the home layer heads before buildVillage replaces them, so
			// visitTarget must already hold a uid of 1000 or more. When loadSocialRecord's second
			// field differs from the one parsed from the stored timer string, 100 coins are added.
			// The neighbour's alarm [3] is set one minute ahead.
			homeLayers = new Actor[layerCount];
			System.arraycopy(Actor.layerHeads, 0, homeLayers, 0, layerCount);
			buildVillage();
			long before = GameState.parseRecord(neighborTimers[visitTarget - neighborBase])[1];
			if (GameState.loadSocialRecord(visitTarget, null)[1] != before) {
				GameState.changeStat(3, 100);
			}
			neighborAlarms[visitTarget - neighborBase][3] = currentTime() + 60000L;
			break;
		case 39:
			GameState.initLandScreen();
			break;
		default:
			break;
		}
	}

	public static boolean isInState(int n) {
		return currentState == n;
	}

	public static void popState() {
		setState(previousState);
	}

	public static void setNextState(int n, int arg) {
		openScreen(n, arg, -1);
	}

	public static void setMenuTab(int t) {
		menuTab = t;
	}

	/**
	 * Screen 8 goes through openStore, which rebuilds the offers for the current offerInCoins and
	 * then sets the state; other screens set their state directly.
	 */
	public static void openScreen(int s, int arg, int extra) {
		nextScreen = s;
		nextScreenArg = arg;
		nextScreenExtra = extra;
		if (s == 8) {
			openStore(offerInCoins, true);
		} else {
			setState(s);
		}
	}

	public static void clearExitRequest() {
		exitRequested = false;
	}

	public static void setVisitTarget(int uid) {
		visitTarget = uid;
	}

	public static boolean isHomeVillage() {
		return visitTarget < 0;
	}

	private static void goHome() {
		visitTarget = -1;
		// cells is rebuilt from map.txt, so the built-on bit is put back for every layer 2 actor
		// except animals (kind 3) and for every decoration. Animals never mark cells.
		System.arraycopy(homeLayers, 0, Actor.layerHeads, 0, layerCount);
		drawList.removeAllElements();
		readMap();
		for (Actor a = Actor.layerHeads[2]; a != null; a = a.next) {
			if (!a.isFarm()) {
				occupy(a, 4);
			}
		}
		for (Actor a = Actor.layerHeads[3]; a != null; a = a.next) {
			occupy(a, 4);
		}
		setState(0);
	}

	// ---- the loop ----

	public final void run() {
		long last = System.currentTimeMillis();
		while (GameCanvas.running) {
			long now = System.currentTimeMillis();
			// frameDelta is capped at 200 ms so that a stall does not push animations and timers
			// far ahead.
			GameCanvas.frameDelta = (int) Math.min(now - last, 200L);
			last = now;
			update();
			if (GameCanvas.exitStatus == -1) {
				// destroyApp: TickerTask ends with the loop, before a paint that no display serves
				GameCanvas.running = false;
				break;
			}
			repaint();
			serviceRepaints();
			long spent = System.currentTimeMillis() - now;
			try {
				// Aims at a 40 ms frame: a frame that took 30 ms sleeps 10 ms, and one that took
				// 40 ms or more still sleeps 5 ms.
				Thread.sleep(Math.max(5L, 40L - spent));
			} catch (Exception e) {
			}
		}
	}

	public static void update() {
		// Runs outside lock, since only keyLock guards the key arrays.
		GameCanvas.beginFrame();
		synchronized (lock) {
			if (!initialized) {
				// the promotion panel had the display: the game's screen is set up again
				instance.setFullScreenMode(true);
				initialized = true;
			}
			// Up moves the focus back, stopping at 0. Down grows it without limit, and
			// selectOptionAt wraps it by the button count.
			if (GameCanvas.keyPressed(3)) {
				keyFocus = Math.max(0, keyFocus - 1);
			} else if (GameCanvas.keyPressed(4)) {
				keyFocus++;
			}
			// An open dialog takes the frame's input. The keys are then cleared so that the state
			// underneath does not act on the same press.
			if (GameState.isActive()) {
				GameState.handleButton();
				if (exitRequested || GameState.screenFlag) {
					GameState.resetScreen();
					GameState.popScreenState();
					clearExitRequest();
				}
				GameCanvas.resetKeys();
			}
			if (confirmedOffer >= 0) {
				purchase(confirmedOffer);
				confirmedOffer = -1;
			}
			GameState.syncStats();
			GameState.tickXpFlash(GameCanvas.frameDelta);
			checkBilling();
			switch (currentState) {
			case 0:
			case 12:
				updateVillage();
				break;
			case 2:
				updateMenu();
				break;
			case 6:
				GameState.updateSlotScreen();
				if (exitRequested) {
					clearExitRequest();
					setState(0);
				}
				break;
			case 7:
				GameState.updateInspect();
				break;
			case 8:
				updateStore();
				break;
			case 10:
				GameState.applyAction(1);
				break;
			case 39:
				GameState.updateLandScreen();
				if (exitRequested) {
					clearExitRequest();
					if (GameState.landState == 0) {
						cancelExpansion();
						setState(0);
					}
				}
				break;
			case 40:
				updateOptions();
				break;
			case 41:
				updateNeighbours();
				break;
			default:
				break;
			}
			if (saveFlags != 0) {
				saveFlags = 0;
				autoSave();
			}
		}
	}

	private static void updateVillage() {
		// Each actor's tick adds it back to the draw list, which is emptied first.
		drawList.removeAllElements();
		GameState.resetDirtyRects();
		for (int l = 0; l < layerCount; l++) {
			Actor n;
			for (Actor a = Actor.layerHeads[l]; a != null; a = n) {
				// next is read before the tick, so an actor that removes itself during its tick
				// does not end the walk. Layer 4 actors have their dirty rect recorded before they
				// tick.
				n = a.next;
				if (l == 4) {
					GameState.recordDirtyRect(a);
				}
				a.tick();
			}
		}
		GameState.flushDirtyRects();
		GameState.updateFloatingTexts();
		GameState.startSnow();
		GameState.tickSnow();
		GameState.tickNight();
		if (effect != null) {
			effect.update(GameCanvas.frameDelta);
			if (effect.isFinished()) {
				effect = null;
			}
		}
		if (isHomeVillage()) {
			GameState.tickSocial();
			if (homeVisitorCount != shownVisitors) {
				shownVisitors = homeVisitorCount;
				GameState.placeNearest(false);
			}
		}
		if (focusActor != null) {
			focusActor = null;
			centerView();
		}
		// While the social panel runs it owns the frame: no scrolling, taps or exit. When it is
		// waiting, the view returns to savedView.
		if (GameState.socialActive) {
			GameState.tickSocialPanel();
			if (GameState.socialWaiting) {
				offsetX = savedView[0];
				offsetY = savedView[1];
				GameState.clearSocialGuard();
			}
			return;
		}
		// Exit while visiting goes home; at home it only clears the selection, and the rest of the
		// frame runs.
		if (exitRequested) {
			clearExitRequest();
			selectedActor = null;
			nearbySpot = null;
			if (!isHomeVillage()) {
				goHome();
				return;
			}
		}
		// Arrow keys scroll 8 pixels a frame; left wins over right and up over down.
		offsetX += GameCanvas.keyDown(1) ? -8 : GameCanvas.keyDown(2) ? 8 : 0;
		offsetY += GameCanvas.keyDown(3) ? -8 : GameCanvas.keyDown(4) ? 8 : 0;
		clampView();
		if (!GameCanvas.keyPressed(0) || GameState.isActive()) {
			return;
		}
		// HUD buttons are checked first: elements 5..8 at home, and 11 when visiting. The selected
		// actor's two buttons, 9 and 10, are tried only when nothing else was hit.
		int b = isHomeVillage() ? selectOption(0, 5, 8) : selectOption(0, 11, 11);
		if (b == -1 && selectedActor != null) {
			b = selectOption(0, 9, 10);
		}
		switch (b) {
		case 5:
			openStore(true, false);
			return;
		case 6:
			setState(41);
			return;
		case 7:
			setState(40);
			return;
		case 8:
			GameState.showWithParams(1, 3360, null);
			return;
		case 9:
			setState(7);
			return;
		case 10:
			askUpgrade(selectedActor);
			return;
		case 11:
			goHome();
			return;
		default:
			break;
		}
		// A tap that hit no button clears the selection and looks at the map. The pointer is
		// converted to map pixels by adding the view, so pointer (100, 50) with offset (80, 12)
		// tests (180, 62).
		selectedActor = null;
		nearbySpot = null;
		int mx = GameCanvas.pointerX + offsetX;
		int my = GameCanvas.pointerY + offsetY;
		Actor a = actorAt(mx, my);
		if (a == null) {
			for (int i = 0; i < expansionLocked.length && isHomeVillage(); i++) {
				int x = tileToScreenX(expansionTileX(i), expansionTileY(i));
				int y = tileToScreenY(expansionTileX(i), expansionTileY(i));
				// A locked land's marker is hit within 16 pixels left or right of its centre tile,
				// and from 30 pixels above it to 4 below.
				if (expansionLocked[i] && Math.abs(mx - x) < 16 && my < y + 4 && my > y - 30) {
					selectedExpansion = i;
					setState(39);
					return;
				}
			}
			return;
		}
		// On a neighbour's map, actors are not acted on.
		if (!isHomeVillage()) {
			return;
		}
		switch (a.kind) {
		case 1:
			collect(a);
			break;
		case 2:
		case 5:
			a.setFlags(512);
			break;
		case 3:
			selectedActor = a;
			playSound(83);
			break;
		case 4:
			GameState.collectNearby(a);
			nearbySpot = a;
			break;
		case 6:
			a.setFlags(64);
			break;
		case 7:
			GameState.showSlotInfo();
			break;
		default:
			break;
		}
	}

	// a building whose timer ran out gives its coins and experience
	private static void collect(Actor a) {
		long now = currentTime();
		// Collecting too early only plays a sound. The timer restarts from the collection time,
		// not from when it ran out.
		if (now < a.readyTime) {
			playSound(65);
			return;
		}
		// The bonus is a percent: a base of 50 with a bonus of 20 gives 50 * 120 / 100 = 60 coins.
		int coins = buildingTable[a.row][1] * (100 + a.getBonus()) / 100;
		int xp = buildingTable[a.row][2];
		GameState.changeStat(3, coins);
		GameState.changeStat(1, xp);
		GameState.addFloatingText(1, coins, a.positionX, a.positionY + a.bounds[1], false);
		GameState.addFloatingText(2, xp, a.positionX + 24, a.positionY + a.bounds[1] + 12, false);
		a.readyTime = now + buildingTable[a.row][4] * 1000L;
		playSound(67);
		requestSave(16);
	}

	// Upgrade: dialog 3358 with {next level, coins, cash, other}, when the money is there
	private static void askUpgrade(Actor a) {
		int[] row = animalTable[a.row];
		// The upgrade is to the kind's next level, up to row[16]. The price is the first non-zero
		// of: coins ([2] times the levels already reached), cash ([3]) and the other currency
		// ([4]), paid from stat 3, 2 or 5 respectively. Going up from level 2 with [2] at 100
		// costs 200 coins. A shortfall goes to GameState.setStat(2, stat, price) instead of the
		// dialog.
		int level = GameState.getLevelOf(a.typeId) + 1;
		if (level > row[16]) {
			GameState.showMessage(0, 3018);
			return;
		}
		int coins = row[2] * (level - 1);
		int cash = row[3];
		int other = row[4];
		int stat = coins > 0 ? 3 : cash > 0 ? 2 : 5;
		int price = coins > 0 ? coins : cash > 0 ? cash : other;
		if (!GameState.hasStat(stat, price)) {
			GameState.setStat(2, stat, price);
			return;
		}
		upgradeTarget = a;
		GameState.showWithParams(1, 3358, new int[] {level, coins, cash, other});
	}

	// the row of a list (element e of screen s repeated 40 pixels apart) under the pointer, or the one
	// the keys moved to (the buttons after the rows), or -1
	private static int selectRow(int s, int e, int rows) {
		// In key mode, a focus past the rows gives -1, which lets the screen's buttons take it
		// through selectOption. With 2 rows and focus 3, this returns -1, and selectOption(2, 3,
		// 3) wraps 3 % 1 to element 3. Pointer mode tests the same element shifted down 40 pixels
		// per row.
		if (keyFocus >= 0) {
			return keyFocus < rows ? keyFocus : -1;
		}
		for (int i = 0; i < rows; i++) {
			if (selectOptionAt(s, e, e, 0, i * 40) != -1) {
				return i;
			}
		}
		return -1;
	}

	// countSlotUnits' rule: a pair, not a full herd, not ordered, not already breeding
	private static boolean canBreed(int i) {
		int type = animalTable[i][0];
		return GameState.unitCounts[i] >= 2 && GameState.unitCounts[i] < 4 && !GameState.isOrdered(type)
				&& !GameState.isBreeding(type);
	}

	// the pairs that can breed, as rows of animalTable
	private static int[] breedRows() {
		// Uses two passes: rows are gathered in a full-size array, then copied into one of the
		// exact count.
		int n = 0;
		int[] rows = new int[animalTable.length];
		for (int i = 0; i < animalTable.length; i++) {
			if (canBreed(i)) {
				rows[n++] = i;
			}
		}
		int[] r = new int[n];
		System.arraycopy(rows, 0, r, 0, n);
		return r;
	}

	// state 2, tab 1: choosing a pair adds its young, hidden, and starts a slot
	private static void updateMenu() {
		int[] rows = breedRows();
		int row = selectRow(2, 2, rows.length);
		selectedOption = row >= 0 ? 2 : selectOption(2, 3, 3);
		if (GameCanvas.keyPressed(0) && row >= 0) {
			int type = animalTable[rows[row]][0];
			GameState.incrementCount(type);
			GameState.refreshNearby(placeAnimal(rows[row], true));
			GameState.startTimer(GameState.findFirstActive(), type);
			playSound(67);
			requestSave(16);
			setState(6);
		} else if (GameCanvas.keyPressed(0) && selectedOption == 3 || exitRequested) {
			clearExitRequest();
			setState(openedFromSlots ? 6 : 0);
		}
	}

	public static void openStore(boolean coins, boolean fromDialog) {
		openStore(coins, fromDialog, 0);
	}

	// the coin packs (bought with cash) or the cash packs (bought by SMS); needed picks the first that covers it
	public static void openStore(boolean coins, boolean fromDialog, int needed) {
		offerInCoins = coins;
		int n = 0;
		for (int i = 0; i < storeTable.length; i++) {
			// A row with [0] equal to 1 is a coin pack; [1] is the amount, [2] the price and [3]
			// the type. offerType ends up as the type of the last matching row.
			if ((storeTable[i][0] == 1) == coins) {
				n++;
			}
		}
		offerItems = new int[n];
		offerPrices = new int[n];
		offerIndex = 0;
		n = 0;
		for (int i = 0; i < storeTable.length; i++) {
			if ((storeTable[i][0] == 1) == coins) {
				offerItems[n] = storeTable[i][1];
				offerPrices[n] = storeTable[i][2];
				offerType = storeTable[i][3];
				// offerIndex follows n while the pack it points at is below needed. It therefore
				// stops on the first pack that covers the need, or on the last pack. With packs of
				// 100, 500 and 2000 and needed 300, it stops on 500.
				if (needed > 0 && offerItems[offerIndex] < needed) {
					offerIndex = n;
				}
				n++;
			}
		}
		setState(8);
	}

	private static void updateStore() {
		int row = selectRow(8, 2, offerItems.length);
		selectedOption = row >= 0 ? 2 : selectOption(8, 3, 4);
		// Exit and button 3 return to the village; button 4 switches between coin and cash packs;
		// a row opens the confirm dialog, which is dialog 3086 with the price for coin packs.
		if (exitRequested || GameCanvas.keyPressed(0) && selectedOption == 3) {
			clearExitRequest();
			setState(0);
		} else if (GameCanvas.keyPressed(0) && selectedOption == 4) {
			openStore(!offerInCoins, false);
		} else if (GameCanvas.keyPressed(0) && row >= 0) {
			offerIndex = row;
			if (offerInCoins) {
				GameState.showWithParams(1, 3086, new int[] {offerPrices[row]});
			} else {
				GameState.showWithParams(1, 3374, null);
			}
		}
	}

	public static void confirmPurchase() {
		confirmedOffer = offerIndex;
	}

	// a coin pack is paid with cash (setStat when it is short); a cash pack goes to SMS billing
	public static void purchase(int i) {
		// When changeStat returns false, no coins are given and the shortfall goes to setStat.
		if (offerInCoins) {
			if (!GameState.changeStat(2, -offerPrices[i])) {
				GameState.setStat(2, 2, offerPrices[i]);
				return;
			}
			GameState.changeStat(3, offerItems[i]);
			purchaseCount++;
			requestSave(16);
			return;
		}
		// A cash pack waits for SMS billing; checkBilling credits billedItem once Billing reports
		// back.
		paymentPending = true;
		purchaseStarted = true;
		billedItem = offerItems[i];
		Billing.buy(getItemText(offerItems[i]), 10000L);
	}

	// the purchase still waiting for its SMS shows in the cash packs
	public static void openPayment(int n) {
		openStore(false, true);
	}

	// SMS is the one way to pay for cash
	public static void openPaymentMenu() {
		purchase(offerIndex);
	}

	// the answer of SMS billing, or its time-out
	private static void checkBilling() {
		// Waits until Billing reports completion or time-out. The pending flag is dropped first so
		// the answer is handled only once, and cash is credited only when the purchase completed
		// and was paid.
		if (!paymentPending || !Billing.completed && !Billing.timedOut) {
			return;
		}
		paymentPending = false;
		GameState.pushScreenState();
		if (Billing.completed && Billing.paid) {
			GameState.changeStat(2, billedItem);
			purchaseCount++;
			purchaseFlag = true;
			requestSave(16);
			offerMessage = getText(3423);
			GameState.showMessage(0, 3420);
		} else {
			offerMessage = getText(Billing.timedOut ? 3424 : 3425);
			GameState.showMessage(0, 3421);
		}
	}

	private static void updateOptions() {
		// Buttons: 2 toggles sound, 3 toggles music, 4 enters state 10, 5 opens dialog 17452, and
		// 6 goes back. A toggle takes effect at once and is saved.
		int b = selectOption(40, 2, 6);
		selectedOption = b;
		if (exitRequested) {
			clearExitRequest();
			setState(0);
		}
		if (b == -1 || !GameCanvas.keyPressed(0)) {
			return;
		}
		switch (b) {
		case 2:
			GameState.soundEnabled = !GameState.soundEnabled;
			requestSave(16);
			break;
		case 3:
			GameState.musicEnabled = !GameState.musicEnabled;
			refreshMusic();
			requestSave(16);
			break;
		case 4:
			setState(10);
			break;
		case 5:
			GameState.showWithParams(1, 17452, null);
			break;
		default:
			setState(0);
			break;
		}
	}

	// the neighbours: Visit queues {1, uid}; Gift all asks dialog 3447
	private static void updateNeighbours() {
		int row = selectRow(41, 3, neighborTimers.length);
		selectedOption = row >= 0 ? 3 : selectOption(41, 4, 5);
		if (exitRequested || GameCanvas.keyPressed(0) && selectedOption == 5) {
			clearExitRequest();
			setState(0);
		} else if (GameCanvas.keyPressed(0) && selectedOption == 4) {
			GameState.showWithParams(1, 3447, null);
		} else if (GameCanvas.keyPressed(0) && row >= 0) {
			// Row i visits uid 1000 + i through GameState's social queue.
			GameState.queueSocial(new int[] {1, neighborBase + row});
			setState(0);
		}
	}

	// the row of an animal type in animalTable
	public static int itemIndexOf(int type) {
		return GameState.indexOfRow(animalTable, 0, type);
	}

	public static int getNeighborType(int uid) {
		// Uid 0 gives 4, a neighbour gives 5 plus its index (1002 gives 7), and any other uid
		// gives 1.
		if (uid == 0) {
			return 4;
		}
		if (uid >= neighborBase && uid < neighborBase + neighborTimers.length) {
			return 5 + uid - neighborBase;
		}
		return 1;
	}

	public static boolean hasNeighbors() {
		return neighborTimers != null && neighborTimers.length > 0;
	}

	// neighbours whose gift of the day is still to come
	public static int countUnvisited() {
		int n = 0;
		for (int i = 0; i < neighborTimers.length; i++) {
			if (GameState.hasSocialTimer(neighborBase + i)) {
				n++;
			}
		}
		return n;
	}

	// ---- missions and tutorial ----

	// missionTable: [0] id, [1] action, [2] type (-1 any), [3] count
	public static boolean hasMission(int id) {
		int row = GameState.indexOfRow(missionTable, 0, id);
		// A mission is done once its progress reaches its count; an unknown id is never done.
		return row >= 0 && missionProgress[row] >= missionTable[row][3];
	}

	public static void checkFinishCallback(int action, int type) {
		for (int i = 0; i < missionTable.length; i++) {
			// Every matching row counts up, including ones already done, and -1 in [2] matches any
			// type.
			if (missionTable[i][1] == action && (missionTable[i][2] == -1 || missionTable[i][2] == type)) {
				missionProgress[i]++;
			}
		}
		requestSave(16);
	}

	public static void touchMissionTable(int n) {
		missionList = n;
	}

	public static boolean isTutorial() {
		return tutorialStage > 0;
	}

	public static int getTutorialStep() {
		return tutorialStep;
	}

	public static boolean isStepDone(int n) {
		return tutorialStep > n;
	}

	public static void setTutorialStep(int n) {
		tutorialStep = n;
	}

	public static void clearStage() {
		tutorialStage = 0;
		tutorialStep = 0;
	}

	public static boolean isNeighbourFree(int n) {
		return n >= neighborTimers.length || GameState.hasSocialTimer(neighborBase + n);
	}

	// ---- level up, store icons ----

	// the tap that closed the popup goes no further
	public static void closePopup() {
		activeDialog = -1;
		GameCanvas.resetKeys();
	}

	// the level's reward in coins
	public static void showLevelReward() {
		// panelChoice is a level counted from 1, so level 3 pays the [2] coins of levelTable row
		// 2.
		int coins = GameState.levelTable[GameState.panelChoice - 1][2];
		GameState.changeStat(3, coins);
		requestSave(16);
	}

	public static void refreshBonus() {
		showIcons = bonusCount > 0;
	}

	public static void refreshHud() {
		GameState.snapStats();
	}

	public static void resetBanner() {
		bannerId = -1;
	}

	public static void resetBanner(int n) {
		if (bannerId == n) {
			bannerId = -1;
		}
	}

	// ---- layout: screen s, element e, params [0] kind [1] text [2] x [3] y [4] w [5] sprite [6] h
	// [7] anim or frame [8] colour [9] anchor (1: x is the centre) [13] hidden [14] highlighted ----

	public static void getElementRect(int[] rect, int s, int e, boolean b) {
		short[] p = elementParams[s][e];
		// Sprite elements take the frame rect at their position. Other elements use x, y, w and h,
		// with anchor 1 centring on x: x 100 and w 60 span 70..130.
		if (p[0] == 2 && p[5] >= 0) {
			sprites[p[5]].getFrameRect(rect, p[7], 0, p[2], p[3], 0);
			return;
		}
		int x = p[9] == 1 ? p[2] - (p[4] >> 1) : p[2];
		rect[0] = x;
		rect[1] = p[3];
		rect[2] = x + p[4];
		rect[3] = p[3] + p[6];
	}

	public static void setBoundsRect(int[] rect, int s, int e, int x, int y) {
		getElementRect(rect, s, e, false);
		rect[0] += x;
		rect[1] += y;
		rect[2] += x;
		rect[3] += y;
	}

	public static int getElementRectWidth(int[] rect, int s, int e) {
		getElementRect(rect, s, e, false);
		return rect[2] - rect[0];
	}

	public static int getElementWidth(int s, int e) {
		return getElementRectWidth(elementRect, s, e);
	}

	public static String getElementText(int s, int e) {
		return getText(elementParams[s][e][1]);
	}

	public static void setElementParam(int s, int e, int p, int v) {
		elementParams[s][e][p] = (short) v;
	}

	public static void resetFlags(int s, int e, int p) {
		elementParams[s][e][p] = 0;
	}

	public static void highlightElement(int s, int e, int n) {
		elementParams[s][e][14] = (short) n;
	}

	public static void drawElement(Graphics g, int s, int e, boolean b, int x, int y) {
		short[] p = elementParams[s][e];
		// A hidden element ([13] non-zero) draws nothing. Kind 1 is a button, kind 3 is text, and
		// kind 2 is a sprite frame or, without a sprite, a box in its colour.
		if (p[13] != 0) {
			return;
		}
		if (p[0] == 1) {
			drawButton(g, s, e, false, b, x, y);
		} else if (p[0] == 3) {
			drawTextOffset(g, null, s, e, x, y);
		} else if (p[0] == 2 && p[5] >= 0) {
			sprites[p[5]].drawAnimFrame(g, p[7], 0, p[2] + x, p[3] + y, 0);
		} else if (p[0] == 2) {
			getElementRect(tmpRect, s, e, b);
			g.setColor(colors[p[8]]);
			g.fillRect(tmpRect[0] + x, tmpRect[1] + y, tmpRect[2] - tmpRect[0], tmpRect[3] - tmpRect[1]);
		}
	}

	public static void drawButton(Graphics g, int s, int e, boolean selected, boolean b) {
		drawButton(g, s, e, selected, b, 0, 0);
	}

	public static void drawButton(Graphics g, int s, int e, boolean selected, boolean b, int x, int y) {
		drawButton(g, s, e, selected, x, y, getElementText(s, e));
	}

	private static void drawButton(Graphics g, int s, int e, boolean selected, int x, int y, String label) {
		short[] p = elementParams[s][e];
		getElementRect(tmpRect, s, e, false);
		int w = tmpRect[2] - tmpRect[0];
		int h = tmpRect[3] - tmpRect[1];
		// The fill uses the colour param, or a fixed colour when selected, and the border turns
		// yellow when [14] is set. The label is centred vertically: in a 36-pixel button with a
		// 16-pixel font, the text starts 10 pixels down.
		g.setColor(selected ? 0xa0a060 : colors[p[8]]);
		g.fillRect(tmpRect[0] + x, tmpRect[1] + y, w, h);
		g.setColor(p[14] != 0 ? 0xffff00 : 0xffffff);
		g.drawRect(tmpRect[0] + x, tmpRect[1] + y, w - 1, h - 1);
		g.drawString(label, tmpRect[0] + x + (w >> 1), tmpRect[1] + y + ((h - g.getFont().getHeight()) >> 1),
				Graphics.TOP | Graphics.HCENTER);
	}

	// the text (or the element's own when null) at the element, wrapped to its width when it has one
	public static void drawTextOffset(Graphics g, String text, int s, int e, int x, int y) {
		short[] p = elementParams[s][e];
		if (text == null) {
			if (p[1] <= 0) {
				return;
			}
			text = getText(p[1]);
		}
		g.setColor(colors[p[8]]);
		Font f = g.getFont();
		int anchor = Graphics.TOP | (p[9] == 1 ? Graphics.HCENTER : Graphics.LEFT);
		int top = p[3] + y;
		while (text.length() > 0) {
			int cut = text.length();
			// Cuts at the last space before the part that is too wide, repeating until the line
			// fits or no earlier space is left, so a single long word overflows rather than
			// splitting. A width of 0 draws the whole text on one line. The remainder is trimmed
			// and drawn one font height lower.
			while (p[4] > 0 && f.stringWidth(text.substring(0, cut)) > p[4] && text.lastIndexOf(' ', cut - 1) > 0) {
				cut = text.lastIndexOf(' ', cut - 1);
			}
			g.drawString(text.substring(0, cut), p[2] + x, top, anchor);
			text = text.substring(cut).trim();
			top += f.getHeight();
		}
	}

	public static void drawTextAt(Graphics g, String text, int s, int e) {
		drawTextOffset(g, text, s, e, 0, 0);
	}

	public static void drawPanel(Graphics g, int s, int first, int last, int sel, boolean b) {
		for (int e = first; e <= last; e++) {
			if (elementParams[s][e][0] == 1) {
				drawButton(g, s, e, sel == e, b);
			} else {
				drawElement(g, s, e, b, 0, 0);
			}
		}
	}

	public static void drawMessageBox(int a, int b, int textId, int x, int y) {
		Graphics g = GameCanvas.graphics;
		int w = GameCanvas.width - 2 * x;
		g.setColor(colors[7]);
		g.fillRect(x, y, w, GameCanvas.height - 2 * y);
		g.setColor(0xffffff);
		g.drawRect(x, y, w, GameCanvas.height - 2 * y);
		// Element 13 of screen 0 serves as the text box; its width is set to the box's width less
		// 40 on each call.
		elementParams[0][13][4] = (short) (w - 40);
		drawTextOffset(g, getText(textId), 0, 13, x + 20, y + 20);
	}

	public static void dimScreen(int argb) {
		GameCanvas.fillColor(argb);
		GameCanvas.fillRect(GameCanvas.graphics, 0, 0, GameCanvas.width, GameCanvas.height);
	}

	// an arrow at x,y pointing left (dir 2) or down
	public static void drawPointer(int x, int y, int dir) {
		Graphics g = GameCanvas.graphics;
		g.setColor(0xffff00);
		if (dir == 2) {
			g.fillTriangle(x, y, x + 16, y - 8, x + 16, y + 8);
		} else {
			g.fillTriangle(x, y, x - 8, y - 16, x + 8, y - 16);
		}
	}

	public static int selectOption(int s, int min, int max) {
		return selectOptionAt(s, min, max, 0, 0);
	}

	// the button of [min, max] under the pointer, or the one the keys moved to, or -1
	public static int selectOptionAt(int s, int min, int max, int dx, int dy) {
		int count = 0;
		for (int e = min; e <= max; e++) {
			if (elementParams[s][e][0] != 1) {
				continue;
			}
			count++;
			getElementRect(tmpRect, s, e, false);
			int px = GameCanvas.pointerX - dx;
			int py = GameCanvas.pointerY - dy;
			// Pointer mode (keyFocus -1) hits the first button whose rect, moved by (dx, dy),
			// holds the pointer. Key mode works only without an offset; keyFocus then wraps over
			// the buttons, so with 3 buttons, focus 4 picks the second.
			if (keyFocus < 0 && px >= tmpRect[0] && px < tmpRect[2] && py >= tmpRect[1] && py < tmpRect[3]) {
				return e;
			}
		}
		if (keyFocus < 0 || count == 0 || dx != 0 || dy != 0) {
			return -1;
		}
		int k = keyFocus % count;
		for (int e = min; e <= max; e++) {
			if (elementParams[s][e][0] == 1 && k-- == 0) {
				return e;
			}
		}
		return -1;
	}

	public static void saveClip(Graphics g, int[] saved) {
		saved[0] = g.getClipX();
		saved[1] = g.getClipY();
		saved[2] = g.getClipWidth();
		saved[3] = g.getClipHeight();
	}

	public static void restoreClip(Graphics g, int[] saved) {
		g.setClip(saved[0], saved[1], saved[2], saved[3]);
	}

	private static void drawNotice(String text) {
		elementParams[0][13][4] = (short) (GameCanvas.width - 160);
		GameCanvas.graphics.setColor(colors[7]);
		GameCanvas.graphics.fillRect(60, 120, GameCanvas.width - 120, 100);
		drawTextOffset(GameCanvas.graphics, text, 0, 13, 80, 140);
	}

	public static void drawProgressDialog() {
		drawNotice(getText(3426));
	}

	public static void drawNoticeDialog() {
		drawNotice(offerMessage);
	}

	public static void drawTextInput() {
		drawNotice(pendingText + "_");
	}

	public static void drawExternalDialog() {
		drawNotice(getText(3426));
	}

	// the dialog another program shows closes with OK
	public static boolean updateExternalDialog() {
		return GameCanvas.keyPressed(0);
	}

	// ---- text ----

	public static String getText(int id) {
		String s = (String) texts.get(new Integer(id));
		// A missing id shows as "#id", and a missing negative id as empty text.
		return s != null ? s : id < 0 ? "" : "#" + id;
	}

	// an offer: its amount and what it is
	public static String getItemText(int amount) {
		return formatNumber(amount) + " " + getText(offerInCoins ? 3021 : 3022);
	}

	public static String replaceText(String s, String key, String value) {
		int i;
		while ((i = s.indexOf(key)) >= 0) {
			s = s.substring(0, i) + value + s.substring(i + key.length());
		}
		return s;
	}

	public static String replaceText(String s, String key, int value) {
		return replaceText(s, key, String.valueOf(value));
	}

	public static String formatNumber(int n) {
		String s = String.valueOf(Math.abs(n));
		// Inserts commas every three digits from the right: -1234567 gives "-1,234,567".
		for (int i = s.length() - 3; i > 0; i -= 3) {
			s = s.substring(0, i) + "," + s.substring(i);
		}
		return n < 0 ? "-" + s : s;
	}

	public static String formatTimeText(long ms) {
		// Counts whole seconds: 3725000 ms gives "1h 2m", and 125000 ms gives "2m 5s".
		long s = ms / 1000L;
		if (s >= 3600L) {
			return s / 3600L + "h " + s / 60L % 60L + "m";
		}
		if (s >= 60L) {
			return s / 60L + "m " + s % 60L + "s";
		}
		return s + "s";
	}

	public static String concat(String a, String b) {
		return a + b;
	}

	// ---- painting ----

	protected final void paint(Graphics g) {
		synchronized (lock) {
			GameCanvas.graphics = g;
			// The canvas size is read on every paint; centerView and clampView use these values.
			GameCanvas.width = getWidth();
			GameCanvas.height = getHeight();
			g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			// Until initialized is set, the screen is only cleared to black.
			if (!initialized) {
				g.setColor(0);
				g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
				return;
			}
			// These states draw the village dimmed under their panels.
			if (currentState == 2 || currentState == 7 || currentState == 8 || currentState == 40 || currentState == 41) {
				drawVillage(g);
				dimScreen(0x99000000);
			}
			switch (currentState) {
			case 2:
				drawPanel(g, 2, 0, 1, -1, false);
				drawPanel(g, 2, 3, 3, selectedOption, false);
				int[] rows = breedRows();
				// Only the row the pointer or keys rest on is highlighted, and only while the list
				// itself is selected.
				int under = selectedOption == 2 ? selectRow(2, 2, rows.length) : -1;
				for (int i = 0; i < rows.length; i++) {
					drawButton(g, 2, 2, under == i, 0, i * 40, getText(animalTable[rows[i]][15]));
				}
				break;
			case 6:
				GameState.drawSlotScreen();
				break;
			case 7:
				GameState.drawInspect();
				break;
			case 8:
				drawPanel(g, 8, 0, 1, -1, false);
				drawPanel(g, 8, 3, 4, selectedOption, false);
				drawTextAt(g, getText(offerInCoins ? 3291 : 3290), 8, 1);
				for (int i = 0; i < offerItems.length; i++) {
					String price = formatNumber(offerPrices[i]) + " " + getText(offerInCoins ? 3022 : 3292);
					drawButton(g, 8, 2, i == offerIndex, 0, i * 40, getItemText(offerItems[i]) + "  -  " + price);
				}
				if (paymentPending) {
					drawTextAt(g, getText(3422), 8, 5);
				}
				break;
			case 10:
				GameState.applyAction(2);
				break;
			case 39:
				if (GameState.landState == 0) {
					drawVillage(g);
				}
				GameState.drawLandScreen();
				break;
			case 40:
				drawPanel(g, 40, 0, 6, selectedOption, false);
				drawTextAt(g, getText(GameState.soundEnabled ? 3019 : 3020), 40, 7);
				drawTextAt(g, getText(GameState.musicEnabled ? 3019 : 3020), 40, 8);
				break;
			case 41:
				drawPanel(g, 41, 0, 1, -1, false);
				drawPanel(g, 41, 4, 5, selectedOption, false);
				int visit = selectedOption == 3 ? selectRow(41, 3, neighborTimers.length) : -1;
				for (int i = 0; i < neighborTimers.length; i++) {
					String name = getText(3285 + i);
					if (GameState.hasSocialTimer(neighborBase + i)) {
						name = name + "  " + getText(3293);
					}
					drawTextOffset(g, name, 41, 2, 0, i * 40);
					drawButton(g, 41, 3, visit == i, false, 0, i * 40);
				}
				break;
			default:
				drawVillage(g);
				break;
			}
			if (GameState.socialActive) {
				GameState.drawSocialPanel();
			}
			if (GameState.isActive()) {
				GameState.drawButtons();
			}
		}
	}

	private static void drawVillage(Graphics g) {
		g.setColor(0x102030);
		g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
		for (int ty = 0; ty < MAP_H; ty++) {
			for (int tx = 0; tx < MAP_W; tx++) {
				int x = tileToScreenX(tx, ty) - offsetX;
				int y = tileToScreenY(tx, ty) - offsetY;
				int c = cells[ty * MAP_W + tx];
				// Water comes first, then locked land, then grass in a checker pattern by tile
				// parity; each tile is a 32 by 16 diamond made of two triangles.
				g.setColor((c & 1) != 0 ? 0x3060c0 : (c & 2) != 0 ? 0x50503a : ((tx + ty) & 1) == 0 ? 0x4a9a3a : 0x52a442);
				g.fillTriangle(x - 16, y, x, y - 8, x + 16, y);
				g.fillTriangle(x - 16, y, x, y + 8, x + 16, y);
			}
		}
		for (int i = 0; i < expansionLocked.length && isHomeVillage(); i++) {
			GameState.drawExpansionMarker(i);
		}
		for (int i = 0; i < drawList.size(); i++) {
			Actor a = (Actor) drawList.elementAt(i);
			a.render(a == selectedActor || a == nearbySpot);
		}
		if (effect != null) {
			// The effect keeps map coordinates; they are shifted into screen space just for the
			// draw, then shifted back.
			effect.x -= offsetX;
			effect.y -= offsetY;
			effect.draw();
			effect.x += offsetX;
			effect.y += offsetY;
		}
		// Floating texts are drawn in two passes: false before the HUD and true after it.
		GameState.drawFloatingTexts(false);
		if (nearbySpot != null) {
			GameState.drawNearbyNames();
		}
		GameState.drawSnow();
		drawHud(g);
		GameState.drawFloatingTexts(true);
	}

	public static String hudText;

	// level with the experience gauge, coins, cash and the third currency, and the village's buttons
	private static void drawHud(Graphics g) {
		drawElement(g, 0, 0, false, 0, 0);
		drawTextAt(g, replaceText(getElementText(0, 1), "{%0}", GameState.getStat(0)), 0, 1);
		// Shows experience as a percent of xpToNext; Math.max prevents a division by zero.
		GameState.drawGauge(0, 2, 3, 0, 0, GameState.getStat(1) * 100 / Math.max(1, GameState.xpToNext));
		hudText = replaceText(replaceText(replaceText(getElementText(0, 4), "{%0}", formatNumber(GameState.getStat(3))),
				"{%1}", formatNumber(GameState.getStat(2))), "{%2}", formatNumber(GameState.getStat(5)));
		drawTextAt(g, hudText, 0, 4);
		if (isHomeVillage()) {
			drawPanel(g, 0, 5, 8, -1, false);
		} else {
			drawButton(g, 0, 11, false, false);
			drawTextAt(g, replaceText(getElementText(0, 12), "{%0}", getText(3285 + visitTarget - neighborBase)), 0, 12);
		}
		if (selectedActor != null && currentState == 0) {
			drawPanel(g, 0, 9, 10, -1, false);
		}
	}

	// ---- keys and pointer: 0 OK (fire, or a tap at the pointer), 1 left, 2 right, 3 up, 4 down,
	// 5 select (fire or tap), 10 up, 11 select, 12 down (keys 2, 5, 8) ----

	private int keyIndex(int keyCode) {
		// Digit keys 2, 5 and 8 are mapped before game actions, so they keep their own indexes
		// instead of becoming up, fire and down. getGameAction may throw for codes it does not
		// know, which gives -1.
		switch (keyCode) {
		case KEY_NUM2:
			return 10;
		case KEY_NUM5:
			return 11;
		case KEY_NUM8:
			return 12;
		default:
			break;
		}
		int action = 0;
		try {
			action = getGameAction(keyCode);
		} catch (Exception e) {
		}
		switch (action) {
		case LEFT:
			return 1;
		case RIGHT:
			return 2;
		case UP:
			return 3;
		case DOWN:
			return 4;
		case FIRE:
			return 5;
		default:
			return -1;
		}
	}

	protected final void keyPressed(int keyCode) {
		// These two key codes request exit instead of pressing a key.
		if (keyCode == -7 || keyCode == -8) {
			exitRequested = true;
			return;
		}
		int k = keyIndex(keyCode);
		// Fire and key 5 also press OK (0).
		if (k == 5 || k == 11) {
			GameCanvas.setKey(0, true);
		}
		if (k >= 0) {
			GameCanvas.setKey(k, true);
		}
	}

	protected final void keyReleased(int keyCode) {
		int k = keyIndex(keyCode);
		if (k >= 0) {
			GameCanvas.setKey(k, false);
		}
		// Any release lets go of OK, whichever key it was.
		GameCanvas.setKey(0, false);
	}

	protected final void pointerPressed(int x, int y) {
		GameCanvas.pointerX = x;
		GameCanvas.pointerY = y;
		// A tap returns to pointer mode and presses both OK and select.
		keyFocus = -1;
		GameCanvas.setKey(0, true);
		GameCanvas.setKey(5, true);
	}

	protected final void pointerReleased(int x, int y) {
		GameCanvas.setKey(0, false);
		GameCanvas.setKey(5, false);
	}

	// ---- time, sound, log ----

	public static long systemTime() {
		return System.currentTimeMillis();
	}

	public static long currentTime() {
		return systemTime();
	}

	public static void log(String s) {
		System.out.println(s);
	}

	public static void reportStat(int id, int value) {
		log("stat " + id + " = " + value);
	}

	public static void refreshMusic() {
		// With music on, the work goes to a Launcher run through the display's callSerially. With
		// music off, the player of id 37 is closed and forgotten.
		if (GameState.musicEnabled) {
			if (GameCanvas.display != null) {
				GameCanvas.display.callSerially(new Launcher());
			}
		} else {
			Player p = (Player) players.get(new Integer(37));
			if (p != null) {
				p.close();
				players.remove(new Integer(37));
			}
		}
	}

	public static void playSound(int id) {
		if (GameState.soundEnabled) {
			playSoundEffect(id, 1);
		}
	}

	// a placeholder tone a sound: 8 kHz 8-bit wave, its pitch from the id; track 37 lasts 4 s
	public static void playSoundEffect(int id, int loops) {
		if (paused) {
			return;
		}
		// Uses 32000 samples for id 37 (four seconds at 8000 a second), otherwise 1200. The four
		// chunk-tag words are written most significant byte first so their bytes keep their order,
		// and the numeric fields least significant byte first, as WAV stores them.
		int n = id == 37 ? 32000 : 1200;
		byte[] wav = new byte[44 + n];
		int[] header = {0x52494646, 36 + n, 0x57415645, 0x666d7420, 16, 0x00010001, 8000, 8000, 0x00080001, 0x64617461, n};
		for (int i = 0; i < header.length; i++) {
			int v = header[i];
			boolean tag = i == 0 || i == 2 || i == 3 || i == 9;
			for (int b = 0; b < 4; b++) {
				wav[i * 4 + b] = (byte) (tag ? v >> ((3 - b) * 8) : v >> (b * 8));
			}
		}
		// Builds a square wave whose sample flips every period samples. Id 67 gives 220 + 19 * 40
		// = 980 and a period of 8, so 500 Hz. Id 37 stretches its period 1, 2 and 3 times in turn,
		// every 4000 samples.
		int period = 8000 / (220 + (id % 24) * 40);
		for (int i = 0; i < n; i++) {
			wav[44 + i] = (byte) ((i / (id == 37 ? period * (1 + (i / 4000) % 3) : period)) % 2 == 0 ? 0xa0 : 0x60);
		}
		Player p = null;
		try {
			p = Manager.createPlayer(new ByteArrayInputStream(wav), "audio/x-wav");
			p.setLoopCount(loops);
			p.start();
			// A new player replaces any player kept under the same id, and the old one is closed;
			// if anything fails, the new one is closed instead.
			Player old = (Player) players.put(new Integer(id), p);
			if (old != null) {
				old.close();
			}
		} catch (Exception e) {
			if (p != null) {
				p.close();
			}
			log("sound " + id + ": " + e);
		}
	}

	public static boolean isSoundPlaying(int id) {
		Player p = (Player) players.get(new Integer(id));
		return p != null && p.getState() == Player.STARTED;
	}

	// ---- saves: [0] magic [4] version [8] offset of the rest, then what GameState.loadSave reads
	// (unit counts, kind levels, the slot count, slot states, slot timers), then the rest ----

	private static final int MAGIC = 0x4941504d;
	private static final String STORE = "GloftIAPM";
	private static int saveVersion;

	public static void requestSave(int flags) {
		saveFlags |= flags;
	}

	/**
	 * The rest offset at byte 8 is written as 0 and patched once its value, the size after the
	 * slot timers, is known. The first save adds the record, which RecordStore numbers 1; later
	 * saves overwrite record 1. Failures are only logged.
	 */
	public static void autoSave() {
		if (!initialized) {
			return;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(MAGIC);
			out.writeInt(1);
			out.writeInt(0);
			for (int i = 0; i < GameState.unitCounts.length; i++) {
				out.writeInt(GameState.unitCounts[i]);
			}
			for (int i = 0; i < GameState.kindLevels.length; i++) {
				out.writeInt(GameState.kindLevels[i]);
			}
			out.writeInt(GameState.slotStates.length);
			for (int i = 0; i < GameState.slotStates.length; i++) {
				out.writeInt(GameState.slotStates[i][0]);
				out.writeInt(GameState.slotStates[i][1]);
			}
			for (int i = 0; i < GameState.slotTimers.length; i++) {
				out.writeLong(GameState.slotTimers[i]);
			}
			int rest = out.size();
			for (int i = 0; i < 6; i++) {
				out.writeInt(GameState.realStats[i]);
			}
			for (int i = 0; i < expansionLocked.length; i++) {
				out.writeBoolean(expansionLocked[i]);
			}
			for (int i = 0; i < neighborTimers.length; i++) {
				out.writeUTF(neighborTimers[i]);
				for (int j = 0; j < 4; j++) {
					out.writeLong(neighborAlarms[i][j]);
				}
			}
			out.writeUTF(ownTimer);
			for (int i = 0; i < missionProgress.length; i++) {
				out.writeInt(missionProgress[i]);
			}
			out.writeInt(visitorTotal);
			out.writeBoolean(GameState.soundEnabled);
			out.writeBoolean(GameState.musicEnabled);
			byte[] data = bytes.toByteArray();
			data[8] = (byte) (rest >> 24);
			data[9] = (byte) (rest >> 16);
			data[10] = (byte) (rest >> 8);
			data[11] = (byte) rest;
			RecordStore rs = RecordStore.openRecordStore(STORE, true);
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			log("save: " + e);
		}
	}

	/**
	 * If there is no store or no record, this returns null, and start then keeps the new game.
	 */
	private static byte[] readSave() {
		try {
			RecordStore rs = RecordStore.openRecordStore(STORE, false);
			byte[] data = rs.getRecord(1);
			rs.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean validateSave(byte[] data) {
		// Needs the magic at offset 0 and a rest offset inside the data.
		return data != null && data.length > 12 && GameCanvas.readInt(data, 0) == MAGIC
				&& GameCanvas.readInt(data, 8) < data.length;
	}

	public static void readHeader(byte[] data) {
		// Only the version is kept; validateSave checks the rest of the header.
		saveVersion = GameCanvas.readInt(data, 4);
	}

	public static int readInts(int[] arr, int n, byte[] data, int off) {
		// Reads arr.length big-endian ints starting at off and returns the offset after them.
		for (int i = 0; i < arr.length; i++, off += 4) {
			arr[i] = GameCanvas.readInt(data, off);
		}
		return off;
	}

	public static int readIntTable(int[][] table, int n, byte[] data, int off) {
		// Reads n ints into each row, row by row, and returns the offset after them.
		for (int i = 0; i < table.length; i++) {
			for (int j = 0; j < n; j++, off += 4) {
				table[i][j] = GameCanvas.readInt(data, off);
			}
		}
		return off;
	}

	public static int readLongs(long[] arr, int n, byte[] data, int off) {
		for (int i = 0; i < arr.length; i++, off += 8) {
			// The low word is masked so its sign bit does not spread into the high word: words
			// 0x00000001 and 0xffffffff give 0x1ffffffff.
			arr[i] = ((long) GameCanvas.readInt(data, off) << 32) | (GameCanvas.readInt(data, off + 4) & 0xffffffffL);
		}
		return off;
	}

	// the rest: stats, land, neighbours, missions, options
	private static void readRest(byte[] data) {
		try {
			int rest = GameCanvas.readInt(data, 8);
			// Fields follow autoSave's order from the rest offset on. In a short record, reading
			// stops at the first failed read: values read before it are kept, and those after it
			// keep newGame's values.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, rest, data.length - rest));
			for (int i = 0; i < 6; i++) {
				GameState.setRealStat(i, in.readInt());
			}
			GameState.snapStats();
			for (int i = 0; i < expansionLocked.length; i++) {
				expansionLocked[i] = in.readBoolean();
			}
			for (int i = 0; i < neighborTimers.length; i++) {
				neighborTimers[i] = in.readUTF();
				for (int j = 0; j < 4; j++) {
					neighborAlarms[i][j] = in.readLong();
				}
			}
			ownTimer = in.readUTF();
			for (int i = 0; i < missionProgress.length; i++) {
				missionProgress[i] = in.readInt();
			}
			visitorTotal = in.readInt();
			GameState.soundEnabled = in.readBoolean();
			GameState.musicEnabled = in.readBoolean();
		} catch (Exception e) {
			log("load: " + e);
		}
	}

	// a new village: the save is dropped
	public static void resetProgress(boolean save) {
		try {
			// A missing store is ignored.
			RecordStore.deleteRecordStore(STORE);
		} catch (Exception e) {
		}
		newGame();
		GameState.initSocial();
		GameState.resetXp();
		// With visitTarget at -1, buildVillage builds a fresh home village from newGame's counts.
		visitTarget = -1;
		buildVillage();
		setState(0);
		if (save) {
			requestSave(16);
		}
	}

	// saves and leaves the MIDlet
	public static void handleExit() {
		// Saves before stopping the loop; the loop then sees running is false and ends.
		autoSave();
		GameCanvas.running = false;
		GameCanvas.exitStatus = -1;
		if (midlet != null) {
			midlet.notifyDestroyed();
		}
	}
}
