/**
 * Holds most of a game's shared runtime logic as static state and methods, while each instance is
 * only a small growable object list used for nearby buildings, floating texts and the social event
 * queue. Per-frame update methods for slot timers, stat counters, floating texts, social events,
 * snow, night spawns and neighbor alarms advance static fields that the matching draw methods read
 * afterwards. The placement helpers share one free-cell buffer: it is rebuilt from the map,
 * consumed by random picks and then released. Spending goes through changeStat on realStats, and
 * shownStats catches up step by step through syncStats. The init methods (initSlots, initStats,
 * initSocial, initFloatingTexts, initCounts) create the arrays that the update, draw and load code
 * index, so they must run before that code.
 */
public final class GameState implements Updatable, Drawable {
	/**
	 * Backing array of the instance list; only the first itemCount entries are live, and a live
	 * entry may be null once a caller clears it with setItemAt.
	 */
	private Object[] items;
	private int itemCount;

	/**
	 * Replaces any existing array with a fresh empty one of the given size. Besides first setup,
	 * this is how tickSocial shrinks the social queue back to 8 slots after it has grown.
	 */
	private void allocItems(int capacity) {
		items = new Object[capacity];
		itemCount = 0;
	}

	/**
	 * Allocates lazily on the first add. When the array is full it grows by capacity slots rather
	 * than doubling, copying only the live prefix. For example, with capacity 10 and all 10 slots
	 * used, the eleventh add moves the entries into a 20-slot array.
	 */
	private void addItem(Object o, int capacity) {
		if (items == null) {
			allocItems(capacity);
		} else if (itemCount >= items.length) {
			Object[] next = new Object[items.length + capacity];
			for (int i = 0; i < itemCount; i++) {
				next[i] = items[i];
			}
			items = next;
		}
		items[itemCount++] = o;
	}

	/**
	 * Writes only inside the live range. An index at or past itemCount is ignored without error,
	 * so this can overwrite or null out an entry but never lengthen the list.
	 */
	private void setItemAt(Object o, int index) {
		if (itemCount > index) {
			items[index] = o;
		}
	}

	/**
	 * Drops the array entirely; a later addItem reallocates it, but code that reads items directly
	 * must not run until then.
	 */
	private void clearItems() {
		items = null;
		itemCount = 0;
	}

	public final int getItemCount() {
		return itemCount;
	}

	/**
	 * Scratch arrays shared by every drawGauge call: gaugeRect receives the fill element's
	 * rectangle and savedClip holds the clip so it can be restored afterwards.
	 */
	private static int gaugeRect[] = new int[4];
	private static int savedClip[] = new int[4];

	/**
	 * A null array is accepted and left alone.
	 */
	public static void fillInts(int a[], int value) {
		if (a == null)
			return;
		for (int i = 0; i < a.length; i++) {
			a[i] = value;
		}
	}

	public static void fillBooleans(boolean a[], boolean value) {
		if (a == null)
			return;
		for (int i = 0; i < a.length; i++) {
			a[i] = value;
		}
	}

	/**
	 * The result is always 10 slots longer than a, with a's values copied to the front and the new
	 * tail left at zero. A null input gives a fresh 10-slot array.
	 */
	public static int[] growIntArray(int a[], int step) {
		if (a == null)
			return new int[10];
		int b[] = new int[a.length + 10];
		for (int i = 0; i < a.length; i++) {
			b[i] = a[i];
		}
		return b;
	}

	// Only the first column is compared against the key.
	public static int indexOfRow(int t[][], int col, int key) {
		// Rows that are null are skipped. The result is the index of the first row whose first
		// element matches, or -1 when t is null or no row matches.
		if (t != null) {
			for (int i = 0; i < t.length; i++) {
				if (t[i] != null && t[i][0] == key)
					return i;
			}
		}
		return -1;
	}

	public static int echoInt(int v) {
		return v;
	}

	public static int echoIntAlt(int v) {
		return v;
	}

	public static boolean soundEnabled;
	public static boolean musicEnabled;
	public static boolean promoLeft;

	/**
	 * Handles one action id per call. Id 0 does nothing and id 3 turns music off. Id 1 checks
	 * three pairs of keys in a fixed order; the first pressed pair sets promoLeft from the
	 * matching Device index and returns, and if no pair is pressed nothing changes.
	 */
	public static void applyAction(int id) {
		if (id == 0) {
			return;
		}

		if (id == 1) {
			if (GameCanvas.keyDown(3) || GameCanvas.keyDown(10)) {
				promoLeft = Device.isAvailable(23);
				return;
			}
			if (GameCanvas.keyDown(4) || GameCanvas.keyDown(12)) {
				promoLeft = Device.isAvailable(24);
				return;
			}
			if (GameCanvas.keyDown(5) || GameCanvas.keyDown(11)) {
				promoLeft = Device.isAvailable(25);
				return;
			}
		} else if (id == 2) {
			// Device state is applied to the canvas graphics before availability is checked. When
			// index 0 is available, the current screen is popped, music is refreshed and
			// GameScreen.initialized is cleared so that screen sets itself up again.
			Device.apply(GameCanvas.graphics);
			promoLeft = Device.isAvailable(0);
			if (promoLeft) {
				GameScreen.popState();
				GameScreen.refreshMusic();
				GameScreen.initialized = false;
			}
		} else if (id == 3) {
			musicEnabled = false;
		}
	}

	/**
	 * Clears Device panels only while Device is active, then resets promoLeft and both banner
	 * variants unconditionally.
	 */
	public static void resetPanels() {
		if (Device.isActive()) {
			Device.clearAll("", 0);
		}
		promoLeft = false;
		GameScreen.resetBanner();
		GameScreen.resetBanner(45);
	}

	/**
	 * Assigned once in the static initializer at the end of the class.
	 */
	public static final int MAX_LEVEL;

	/**
	 * shownStats is what the HUD displays and realStats is the actual balance. Spending checks and
	 * changes realStats, and shownStats moves towards it step by step.
	 */
	public static int shownStats[];
	public static int realStats[];
	/**
	 * Dirty rectangles are held as parallel arrays of corners (x1, y1 inclusive; x2, y2 one past
	 * the far edge). There are at most six per batch, and a slot whose valid flag is false has
	 * been merged into an earlier one.
	 */
	public static int dirtyCount;
	private static int dirtyX1[];
	private static int dirtyY1[];
	private static int dirtyX2[];
	private static int dirtyY2[];
	private static boolean dirtyValid[];

	/**
	 * Creates the six-slot corner arrays and empties the batch; recordDirtyRect calls this lazily
	 * when the arrays are missing.
	 */
	public static void initDirtyRects() {
		dirtyX1 = new int[6];
		dirtyY1 = new int[6];
		dirtyX2 = new int[6];
		dirtyY2 = new int[6];
		dirtyValid = new boolean[6];
		dirtyCount = 0;
	}

	/**
	 * Keeps the arrays and only forgets the recorded rectangles, so the next batch reuses the same
	 * storage.
	 */
	public static void resetDirtyRects() {
		dirtyCount = 0;
	}

	public static GameState nearbyList;

	public static void releaseDirtyRects() {
		dirtyX1 = null;
		dirtyY1 = null;
		dirtyX2 = null;
		dirtyY2 = null;
		dirtyValid = null;
		dirtyCount = 0;
	}

	/**
	 * Records the screen box of the actor's current animation frame. Nothing is recorded when the
	 * actor has no sprite or its frame is negative. The box is the frame offset plus the actor
	 * position; for example, offset -10, position 100 and width 20 give x1 90 and x2 110. Once six
	 * boxes are stored, further boxes in the batch are dropped.
	 */
	public static void recordDirtyRect(Actor actor) {
		Sprite sprite = GameScreen.sprites[actor.spriteId];
		if (sprite == null) {
			return;
		}
		int frame = actor.animFrame;
		if (frame == -1) {
			return;
		}
		if (sprite == null || frame < 0) {
			return;
		}
		int x1 = sprite.frameOffsetX(frame) + actor.positionX;
		int y1 = sprite.frameOffsetY(frame) + actor.positionY;
		int x2 = sprite.frameWidth(frame) + x1;
		int y2 = sprite.frameHeight(frame) + y1;
		// Arrays are allocated on first use, so callers do not have to run initDirtyRects first.
		if (dirtyValid == null) {
			initDirtyRects();
		}
		if (dirtyCount < 6) {
			dirtyX1[dirtyCount] = x1;
			dirtyY1[dirtyCount] = y1;
			dirtyX2[dirtyCount] = x2;
			dirtyY2[dirtyCount] = y2;
			dirtyValid[dirtyCount] = true;
			dirtyCount++;
		}
	}

	/**
	 * Unions overlapping boxes in one forward pass, then invalidates each remaining union on every
	 * layer. Box i absorbs each later valid box that overlaps the union built so far, and the
	 * absorbed box is marked invalid so it is not drawn twice. dirtyCount is not cleared here;
	 * resetDirtyRects starts the next batch. Any exception ends the flush quietly, leaving the
	 * remaining boxes unprocessed.
	 */
	public static void flushDirtyRects() {
		try {
			for (int i = 0; i < dirtyCount; i++) {
				if (!dirtyValid[i]) {
					continue;
				}
				int x1 = dirtyX1[i];
				int y1 = dirtyY1[i];
				int x2 = dirtyX2[i];
				int y2 = dirtyY2[i];
				for (int j = i + 1; j < dirtyCount; j++) {
					if (!dirtyValid[j]) {
						continue;
					}
					int ox1 = dirtyX1[j];
					int oy1 = dirtyY1[j];
					int ox2 = dirtyX2[j];
					int oy2 = dirtyY2[j];
					if (GameCanvas.rectsOverlap(x1, y1, x2, y2, ox1, oy1, ox2,
							oy2)) {
						// Grows the union to cover both boxes; for example, (0,0,10,10) and
						// (5,5,20,12) become (0,0,20,12).
						if (ox1 < x1)
							x1 = ox1;
						if (oy1 < y1)
							y1 = oy1;
						if (ox2 > x2)
							x2 = ox2;
						if (oy2 > y2)
							y2 = oy2;
						dirtyValid[j] = false;
					}
				}
				// A box with no width or no height gives nothing to invalidate.
				if (x2 <= x1 || y2 <= y1) {
					continue;
				}
				// Sprite2.invalidate takes an origin plus width and height, hence the corner
				// differences.
				for (int layer = 0; layer < GameScreen.layerCount; layer++) {
					Sprite2.invalidate(layer, x1, y1, x2 - x1, y2
							- y1);
				}
			}
		} catch (Exception e) {
			// swallow
		}
	}

	/**
	 * Formats a millisecond count as HH:MM:SS with each part padded to two digits. Hours do not
	 * wrap at 24. For example, 3723000 ms is 1 h 2 m 3 s and gives "01:02:03"; 100 hours gives
	 * "100:00:00".
	 */
	public static String formatDuration(long millis) {
		String text = "";
		int h = (int) ((millis / 1000L) / 60L / 60L);
		int m = (int) ((millis / 1000L) / 60L % 60L);
		int s = (int) ((millis / 1000L) % 60L);
		if (h < 10) {
			text = text + "0" + h + ":";
		} else {
			text = text + h + ":";
		}
		if (m < 10) {
			text = text + "0" + m + ":";
		} else {
			text = text + m + ":";
		}
		if (s < 10) {
			text = text + "0" + s;
		} else {
			text = text + s;
		}
		return text;
	}

	/**
	 * Rebuilds every decor bonus from scratch. It first zeroes the bonus of each building and farm
	 * on layer 2, then adds the bonus of each free decor on layer 3 that lacks flag 0x40000 to the
	 * buildings in its range. The reset has to come first, or bonuses already applied would be
	 * counted twice.
	 */
	public static void refreshBlockers() {
		Actor a = Actor.getLayerHead(2);
		while (a != null) {
			if (a.isFarm() || a.isBuilding()) {
				a.resetBonus();
			}
			a = a.next;
		}
		a = Actor.getLayerHead(3);
		while (a != null) {
			if (!a.hasFlags(0x40000) && a.isFree()) {
				applyToNearby(a, true);
			}
			a = a.next;
		}
	}

	/**
	 * Recomputes one building's bonus from all qualifying decor, ignoring actors that are neither
	 * buildings nor farms. The range is the decor footprint grown by 3 tiles on every side; a 2x2
	 * decor at tile (10,10) reaches the rectangle at (7,7) sized 8x8.
	 */
	public static void refreshNearby(Actor building) {
		if (building == null) {
			return;
		}
		if (!building.isBuilding() && !building.isFarm()) {
			return;
		}
		building.resetBonus();
		Actor a = Actor.getLayerHead(3);
		while (a != null) {
			if (!a.hasFlags(0x40000) && a.isFree()
					&& building.overlapsRect(a.tileX - 3, a.tileY - 3,
							a.tileWidth + 6, a.tileHeight + 6)) {
				building.addBonus(a.getDecorBonus());
			}
			a = a.next;
		}
	}

	/**
	 * Adds or removes one decor's bonus on every building and farm in its range, using the same
	 * 3-tile margin as refreshNearby. Calling it once with add true and once with add false
	 * therefore leaves the bonuses as they were.
	 */
	public static void applyToNearby(Actor spot, boolean add) {
		int delta = spot.getDecorBonus();
		if (!add) {
			delta = -delta;
		}
		int rx = spot.tileX - 3;
		int ry = spot.tileY - 3;
		int rw = spot.tileWidth + 6;
		int rh = spot.tileHeight + 6;
		Actor a = Actor.layerHeads[2];
		while (a != null) {
			if (a.isBuilding() || a.isFarm()) {
				if (a.overlapsRect(rx, ry, rw, rh)) {
					a.addBonus(delta);
				}
			}
			a = a.next;
		}
	}

	/**
	 * Creates the shared list with room for 10 entries; collectNearby calls this itself when the
	 * list is missing.
	 */
	public static void createNearbyList() {
		nearbyList = new GameState();
		nearbyList.allocItems(10);
	}

	public static void destroyNearbyList() {
		if (nearbyList != null) {
			nearbyList.clearItems();
			nearbyList = null;
		}
	}

	/**
	 * Refills nearbyList with the buildings and farms inside the spot's range, using the same
	 * 3-tile margin as the bonus code. Breeding buildings and neighbor-owned ones are left out.
	 * Setting itemCount to 0 empties the list while keeping its array, so old references beyond
	 * the count remain but are never read.
	 */
	public static void collectNearby(Actor spot) {
		int tx = spot.tileX - 3;
		int ty = spot.tileY - 3;
		int tw = spot.tileWidth + 6;
		int th = spot.tileHeight + 6;
		if (nearbyList == null) {
			createNearbyList();
		}
		nearbyList.itemCount = 0;
		Actor a = Actor.layerHeads[2];
		while (a != null) {
			if ((a.isBuilding() || a.isFarm())
					&& a.overlapsRect(tx, ty, tw, th)) {
				if (!a.isBreedingBuilding() && !a.isNeighbor()) {
					nearbyList.addItem(a, 10);
				}
			}
			a = a.next;
		}
	}

	/**
	 * Expects collectNearby to have filled nearbyList first. Each listed building has its bonus
	 * drawn at the top-left of its bounds in screen space, with the value put into the {%0}
	 * placeholder of text 3216.
	 */
	public static void drawNearbyNames() {
		int n = nearbyList.itemCount;
		for (int i = 0; i < n; i++) {
			Actor a = (Actor) nearbyList.items[i];
			if (a == null) {
				continue;
			}
			int remaining = a.getBonus();
			// The screen position is refreshed before use because bounds are relative to it and
			// the camera may have moved since the last update.
			a.updateScreenPos();
			int x = a.bounds[0] + a.screenX;
			int y = a.bounds[1] + a.screenY;
			String text = GameScreen.replaceText(
					GameScreen.getText(3216), "{%0}",
							GameScreen.formatNumber(remaining));
			GameScreen.drawTextOffset(GameCanvas.graphics, text,
					7, 0, x, y);
		}
	}

	// free map cells, each stored as x * 10000 + y
	private static int freeCells[];
	/**
	 * Number of live entries at the front of freeCells; entries past it are stale.
	 */
	private static int freeCount;
	/**
	 * Releases the free-cell buffer once a placement batch is done, so the next batch has to
	 * rebuild it.
	 */
	private static void resetFoundFlags() {
		freeCount = 0;
		freeCells = null;
	}

	/**
	 * Scans the map row by row and lists every cell without map flag 79. The array is sized for
	 * the whole map, so it cannot overflow. Because of the packing, y must stay below 10000; for
	 * example, cell (12,34) is stored as 120034.
	 */
	private static void rebuildFreeCells() {
		freeCells = new int[GameScreen.getMapWidth()
				* GameScreen.getMapHeight()];
		freeCount = 0;
		for (int y = 0; y < GameScreen.getMapHeight(); y++) {
			for (int x = 0; x < GameScreen.getMapWidth(); x++) {
				if (!GameScreen.hasFlag(x, y, 79)) {
					freeCells[freeCount++] = x * 10000
							+ y;
				}
			}
		}
	}

	/**
	 * Removes a cell by moving the last live cell into its place, which takes constant time but
	 * does not keep the order. freeCount must be above zero.
	 */
	private static void removeFreeCell(int index) {
		freeCells[index] = freeCells[freeCount - 1];
		freeCount--;
	}

	/**
	 * Spawns the level's creatures on random free cells. First, each of the 8 creature rows is
	 * spawned once if its column 4 requirement is negative or the mission has been met, and cells
	 * remain. Then the 2 bonus rows are spawned repeatedly while the level (stat 0) reaches their
	 * column 4 threshold, until the unvisited count is used up or cells run out. The loop stops
	 * when neither bonus row qualifies, which keeps it from spinning forever. If the first phase
	 * drives remaining to zero or below, the second phase does not run.
	 */
	public static void placeRandomItems() {
		rebuildFreeCells();
		int remaining = GameScreen.countUnvisited();

		for (int i = 0; i < 8; i++) {
			boolean unlocked = true;
			int missionId;

			if ((missionId = GameScreen.creatureTable[i][4]) >= 0) {
				unlocked = GameScreen.hasMission(missionId);
			}

			if (unlocked && freeCount > 0) {
				spawnAtCell(GameScreen.creatureTable[i][0], false);
				remaining--;
			}
		}

		int n = getStat(0);
		while (remaining > 0 && freeCount > 0) {
			boolean didSpawn = false;

			for (int i = 0; i < 2; i++) {
				if (freeCount > 0 && n >= GameScreen.bonusCreatureTable[i][4]) {
					spawnAtCell(GameScreen.bonusCreatureTable[i][0],
							false);
					remaining--;
					didSpawn = true;
				}
			}
			if (!didSpawn)
				break;
		}

		resetFoundFlags();
	}

	/**
	 * Picks a random live cell from randomRange(0, freeCount) and creates the creature there. In
	 * the tutorial, the first creature type is placed 3 tiles left of and 5 tiles below the object
	 * from row 75 of objectTable, but the randomly picked cell is still consumed. With reset true
	 * the call rebuilds and releases the buffer itself; with false it uses the buffer owned by its
	 * caller.
	 */
	private static Actor spawnAtCell(int typeId, boolean reset) {
		if (reset) {
			rebuildFreeCells();
		}
		int randomIndex = GameCanvas.randomRange(0, freeCount);
		int x = freeCells[randomIndex] / 10000;
		int y = freeCells[randomIndex] % 10000;
		Actor a = Creature.create(typeId);
		if (GameScreen.isTutorial()
				&& typeId == GameScreen.creatureTable[0][0]) {
			Actor base = Actor.findById(GameScreen.objectTable[75][0]);
			a.setTilePos(base.tileX - 3, base.tileY + 5);
		} else {
			a.setTilePos(x, y);
		}
		a.snapToTile();
		removeFreeCell(randomIndex);
		if (reset) {
			resetFoundFlags();
		}
		return a;
	}

	/**
	 * Spawns each creature row tied to this region whose creature is not already present, as found
	 * by findById with 4. Each spawn rebuilds the buffer, so cells taken by earlier spawns are
	 * seen as occupied.
	 */
	public static void spawnForRegion(int region) {
		for (int i = 0; i < 8; i++) {
			if (GameScreen.creatureTable[i][4] != region) {
				continue;
			}
			if (Actor.findById(GameScreen.creatureTable[i][0], 4) != null) {
				continue;
			}
			spawnAtCell(GameScreen.creatureTable[i][0], true);
		}
	}

	/**
	 * Moves the unit to a random free cell, snaps it and starts its idle behaviour; if no cell is
	 * free, the unit is left as it was. With reset false the cell is removed so later placements
	 * in the same batch cannot reuse it. With reset true the whole buffer is discarded afterwards,
	 * so removing the cell is not needed.
	 */
	public static void placeUnit(Creature unit, boolean reset) {
		if (reset) {
			rebuildFreeCells();
		}
		if (freeCount > 0) {
			int randomIndex = GameCanvas.randomRange(0, freeCount);
			unit.setTilePos(freeCells[randomIndex] / 10000,
					freeCells[randomIndex] % 10000);
			unit.snapToTile();
			unit.startIdle();
			if (!reset) {
				removeFreeCell(randomIndex);
			}
		}
		if (reset) {
			resetFoundFlags();
		}
	}

	/**
	 * Creates a visitor on a random free cell and points the camera focus at it. The visitor gets
	 * state 5 only when reset is false. No visitor is created when the map has no free cell.
	 */
	public static void placeNearest(boolean reset) {
		rebuildFreeCells();
		if (freeCount > 0) {
			Actor act = Actor.createVisitor(reset);
			int randomIndex = GameCanvas.randomRange(0, freeCount);
			act.setTilePos(freeCells[randomIndex] / 10000,
					freeCells[randomIndex] % 10000);
			act.snapToTile();
			act.computeBounds();
			if (!reset) {
				act.state = 5;
			}
			GameScreen.focusX = act.positionX;
			GameScreen.focusY = act.positionY;
			GameScreen.focusActor = act;
		}
		resetFoundFlags();
	}

	/**
	 * Moves every neighbor or creature overlapping the rectangle to a random free cell. It shares
	 * one buffer through placeUnit(false), so two units never land on the same cell, and releases
	 * the buffer at the end.
	 */
	public static void placeInRect(int rx, int ry, int rw, int rh) {
		rebuildFreeCells();
		Actor.resetIter();

		while (!Actor.iterDone()) {
			Actor unit;
			if ((unit = Actor.iterNextMatch(-1)) == null) {
				continue;
			}

			if (!unit.isNeighbor() && !unit.isCreature()) {
				continue;
			}

			if (!unit.overlapsRect(rx, ry, rw, rh)) {
				continue;
			}

			placeUnit((Creature) unit, false);
		}

		resetFoundFlags();
	}

	/**
	 * Three breeding slots. Column 0 is the state and column 1 the type id held, or -1.
	 * Transitions seen here: 0 to 1 by a paid confirm; 1 to 2 by startTimer; 2 to 3 when the
	 * breeding time runs out or by a paid skip; 3 to 4 when the nursery time runs out; 4 to 3 by a
	 * paid confirm; and release back to 1. slotTimers holds the start time of the current phase.
	 */
	public static int slotStates[][];
	public static long slotTimers[];
	public static int unitCounts[], kindLevels[];
	private static int readyCount, pendingCount;
	public static int selectedSlot;

	/**
	 * Only slot 0 starts in state 1; the other two keep the default state 0 and must be bought
	 * through the confirm dialog. Every slot starts without a type.
	 */
	public static void initSlots() {
		slotStates = new int[3][2];
		slotTimers = new long[3];

		slotStates[0][0] = 1;
		for (int i = 0; i < 3; i++) {
			slotStates[i][1] = -1;
		}
	}

	public static void resetSlot(int index) {
		slotStates[index][0] = 1;
		slotStates[index][1] = -1;
	}

	public static int getSlotState(int slot) {
		return slotStates[slot][0];
	}

	/**
	 * Entering state 1 always clears the held type, so a slot in state 1 never refers to an
	 * animal.
	 */
	private static void setSlotState(int slot, int state) {
		slotStates[slot][0] = state;
		if (state == 1) {
			slotStates[slot][1] = -1;
		}
	}

	public static int findSlotByValue(int value) {
		for (int i = 0; i < 3; i++) {
			if (slotStates[i][1] == value) {
				return i;
			}
		}
		return -1;
	}

	private static int findEmptySlot() {
		for (int i = 0; i < 3; i++) {
			if (slotStates[i][0] == 0) {
				return i;
			}
		}
		return -1;
	}

	public static int findFirstActive() {
		for (int i = 0; i < 3; i++) {
			if (slotStates[i][0] == 1) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * True when any slot holds this type in state 2, 3 or 4, meaning the animal is tied up in
	 * breeding or the nursery.
	 */
	public static boolean isBreeding(int typeId) {
		for (int i = 0; i < 3; i++) {
			if (slotStates[i][1] == typeId) {
				if (slotStates[i][0] == 2
						|| slotStates[i][0] == 3
						|| slotStates[i][0] == 4) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A negative slot is ignored, so the -1 from findFirstActive can be passed straight in. The
	 * phase clock starts at the current time.
	 */
	public static void startTimer(int slot, int value) {
		if (slot < 0) {
			return;
		}
		slotStates[slot][0] = 2;
		slotStates[slot][1] = value;
		slotTimers[slot] = GameScreen.currentTime();
	}

	private static void startNursery(int slot, int value) {
		if (slot < 0) {
			return;
		}
		slotStates[slot][0] = 3;
		slotStates[slot][1] = value;
		slotTimers[slot] = GameScreen.currentTime();
	}

	/**
	 * Remaining breeding time in ms is the phase start plus the duration minus now, clamped at 0,
	 * and -1 when the slot holds no type. In the tutorial the full duration is always reported, so
	 * the timer appears frozen.
	 */
	public static long getRemainingTime(int slot) {
		if (slotStates[slot][1] != -1) {
			long duration = breedingDuration(slotStates[slot][1]);
			long now = GameScreen.currentTime();
			long remaining = slotTimers[slot] + duration - now;
			if (GameScreen.isTutorial()) {
				remaining = duration;
			}
			if (remaining < 0L) {
				remaining = 0L;
			}
			return remaining;
		} else {
			return -1L;
		}
	}

	/**
	 * Same calculation as getRemainingTime, but with the nursery length from column 7 of the
	 * animal table.
	 */
	private static long getNurseryRemaining(int slot) {
		if (slotStates[slot][1] != -1) {
			int itemIdx = slotStates[slot][1];
			int rowIdx = GameScreen.itemIndexOf(itemIdx);
			long totalMs = GameScreen.animalTable[rowIdx][7];
			// Table values are in tenths of a minute; for example, 30 gives 30 * 60000 / 10 =
			// 180000 ms, which is three minutes.
			long duration = (totalMs * 60L * 1000L) / 10L;
			long now = GameScreen.currentTime();
			long remaining = (slotTimers[slot] + duration) - now;
			if (remaining < 0L) {
				remaining = 0L;
			}
			if (GameScreen.isTutorial()) {
				remaining = duration;
			}
			return remaining;
		} else {
			return -1L;
		}
	}

	/**
	 * Advances slot phases only while the home village is shown. A slot moves from breeding to
	 * nursery once more than the breeding time has passed; startNursery sets state 3 and restarts
	 * the phase clock at the current time. A nursery slot with no time left plays sound 64 and
	 * becomes ready (state 4).
	 */
	public static void updateTimers() {
		if (!GameScreen.isHomeVillage()) {
			return;
		}
		long now = GameScreen.currentTime();
		for (int i = 0; i < slotStates.length; i++) {
			int state;
			if ((state = slotStates[i][0]) == 2) {
				long duration = breedingDuration(slotStates[i][1]);
				if (now - slotTimers[i] > duration) {
					slotTimers[i] = (now - slotTimers[i]) - duration;
					slotStates[i][0] = 3;
					startNursery(i, slotStates[i][1]);
				}
			} else if (state == 3 && getNurseryRemaining(i) == 0L) {
				GameScreen.playSound(64);
				setSlotState(i, 4);
			}
		}
	}

	/**
	 * Both arrays are indexed by the animal table row from itemIndexOf. kindLevels starts at -1,
	 * which getLevelOf reads as "use the table default".
	 */
	public static void initCounts() {
		unitCounts = new int[76];
		kindLevels = new int[76];
		fillInts(kindLevels, -1);
	}

	/**
	 * Breeding length in ms from column 5, using the same tenths-of-a-minute scale as the nursery.
	 */
	private static long breedingDuration(int value) {
		int idx = GameScreen.itemIndexOf(value);
		long totalMs = GameScreen.animalTable[idx][5];
		return (totalMs * 60L * 1000L) / 10L;
	}

	public static void incrementCount(int value) {
		int idx = GameScreen.itemIndexOf(value);
		unitCounts[idx]++;
	}

	/**
	 * Sets the count for this kind to exactly 1 whatever it was before.
	 */
	public static void resetCount(int value, int slot) {
		int idx = GameScreen.itemIndexOf(value);
		unitCounts[idx] = 1;
	}

	public static int getCount(int value) {
		int idx = GameScreen.itemIndexOf(value);
		return unitCounts[idx];
	}

	/**
	 * An explicit upgrade level wins; otherwise the default level from column 14 of the animal
	 * table is returned.
	 */
	public static int getLevelOf(int value) {
		int idx = GameScreen.itemIndexOf(value);
		int lvl = kindLevels[idx];
		if (lvl < 0) {
			lvl = GameScreen.animalTable[idx][14];
		}
		return lvl;
	}

	/**
	 * Draws a percentage gauge. A negative progress draws nothing, and 0 draws only the empty
	 * frame. Otherwise the frame is drawn, a rectangle covering progress percent of the fill
	 * element's width is filled, and the fill element is drawn with the saved clip restored
	 * afterwards. For example, a 80-pixel fill at 25 percent gives a 20-pixel fill.
	 */
	public static void drawGauge(int screen, int element, int fillElement, int px, int py,
			int progress) {
		if (progress < 0) {
			return;
		}
		if (progress == 0) {
			GameScreen.drawElement(GameCanvas.graphics,
					screen, element, false, px, py);
			return;
		}
		int w = GameScreen.getElementRectWidth(gaugeRect, screen, fillElement);
		int fillW = (w * progress) / 100;

		GameScreen.drawElement(GameCanvas.graphics,
				screen, element, false, px, py);
		GameScreen.saveClip(GameCanvas.graphics, savedClip);

		int fx = gaugeRect[0] + px;
		int fy = gaugeRect[1] + py;
		// gaugeRect holds corners, so the height is bottom minus top.
		int fh = gaugeRect[3] - gaugeRect[1];
		GameCanvas.fillRectMasked(GameCanvas.graphics,
				fx, fy, fillW, fh, true);
		GameScreen.drawElement(
				GameCanvas.graphics, screen, fillElement, false, px, py);
		GameScreen.restoreClip(GameCanvas.graphics, savedClip);
	}

	/**
	 * infoPopup overrides everything else on the slot screen; confirmOpen with confirmMode selects
	 * which paid or release dialog is shown.
	 */
	private static boolean infoPopup;
	private static boolean confirmOpen;
	private static int confirmSelection;
	private static int confirmMode;

	/**
	 * Recounts the kinds available for breeding and closes any confirm dialog left over from an
	 * earlier visit.
	 */
	public static void initSlotScreen() {
		countSlotUnits();
		confirmOpen = false;
		confirmMode = -1;
	}

	public static void showSlotInfo() {
		infoPopup = true;
		GameScreen.setState(6);
	}

	public static void hideSlotInfo() {
		infoPopup = false;
	}

	/**
	 * True when any active order's first column equals the type; false when there are no orders.
	 */
	public static boolean isOrdered(int typeId) {
		if (GameScreen.activeOrders != null && GameScreen.activeOrders.length > 0) {
			for (int i = 0; i < GameScreen.activeOrders.length; i++) {
				if (GameScreen.activeOrders[i][0] == typeId) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * readyCount counts kinds with 4 or more units. pendingCount counts kinds with 2 or 3 units
	 * that are neither ordered nor in a breeding slot. A state-1 slot can open the breeding menu
	 * only when pendingCount is above zero.
	 */
	private static void countSlotUnits() {
		readyCount = 0;
		pendingCount = 0;
		for (int i = 0; i < unitCounts.length; i++) {
			if (unitCounts[i] >= 4) {
				readyCount++;
			} else if (unitCounts[i] >= 2
					&& !isOrdered(GameScreen.animalTable[i][0])
					&& !isBreeding(GameScreen.animalTable[i][0])) {
				pendingCount++;
			}
		}
	}

	/**
	 * Runs one frame of the breeding-slot screen in one of three modes: info popup, confirm dialog
	 * or slot list. It returns true when a list button is under the selection. The phase checks at
	 * the end run every call, whichever mode is active.
	 */
	public static boolean updateSlotScreen() {
		countSlotUnits();
		boolean hovered = false;
		if (infoPopup) {
			if (GameCanvas.keyPressed(0)) {
				infoPopup = false;
			}
		} else if (confirmOpen) {
			// All four confirm modes use options 2 to 4 of panel 56.
			switch (confirmMode) {
			case 0:
			case 1:
			case 2:
			case 3:
				GameScreen.selectedOption = GameScreen.selectOption(56, 2, 4);
				break;
			default:
				break;
			}
			confirmSelection = GameScreen.selectedOption;
			if (GameScreen.selectedOption != -1 && GameCanvas.keyPressed(0)) {
				switch (GameScreen.selectedOption) {
				// Option 2 confirms. Modes 0 to 2 charge stat 2 the cost from getConfirmCost; on a
				// shortfall setStat offers a way to get more and the failure sound 74 plays. Mode
				// 0 unlocks the slot, modes 1 and 2 start the nursery, and mode 3 frees the held
				// unit. The dialog closes in every case.
				case 2: {
					int sound = 72;
					if (confirmMode == 0) {
						int cost = getConfirmCost();
						if (!changeStat(2, -cost)) {
							setStat(2, 2, cost);
							sound = 74;
						} else {
							sound = 67;
							setSlotState(selectedSlot, 1);
						}
					} else if (confirmMode == 1) {
						int cost = getConfirmCost();
						if (!changeStat(2, -cost)) {
							setStat(2, 2, cost);
							sound = 74;
						} else {
							sound = 67;
							setSlotState(selectedSlot, 3);
							startNursery(selectedSlot, slotStates[selectedSlot][1]);
							GameScreen.requestSave(16);
							GameScreen.refreshHud();
						}
					} else if (confirmMode == 2) {
						int cost = getConfirmCost();
						if (!changeStat(2, -cost)) {
							setStat(2, 2, cost);
							sound = 74;
						} else {
							sound = 67;
							GameScreen.playSound(62);
							setSlotState(selectedSlot, 3);
							startNursery(selectedSlot, slotStates[selectedSlot][1]);
						}
					} else if (confirmMode == 3) {
						GameScreen.playSound(61);
						Actor unit = Actor.findById(slotStates[selectedSlot][1]);
						setSlotState(selectedSlot, 1);
						if (unit != null) {
							unit.clearFlag(64);
							unit.setTask(-1);
						}
					}
					confirmOpen = false;
					if (sound >= 0) {
						GameScreen.playSound(sound);
					}
					break;
				}
				// Option 4 cancels, but in the tutorial the dialog stays open. Cancelling mode 2
				// switches to mode 3, which asks whether to release the animal instead of closing
				// the dialog.
				case 4:
					GameScreen.playSound(65);
					if (!GameScreen.isTutorial()) {
						if (confirmMode == 2) {
							confirmMode = 3;
							break;
						}
						confirmOpen = false;
					}
					break;
				default:
					break;
				}
			}
		} else {
			// The back button (17) is tried first, then the slot button 11 of each slot, shifted
			// 140 pixels per slot. selectedSlot ends on the last slot tried, but selectedOption
			// stays -1 when nothing is selected, so the leftover index is never acted on.
			selectedSlot = -1;
			if ((GameScreen.selectedOption = GameScreen.selectOption(31, 17, 17)) == -1) {
				for (int i = 0; i < 3; i++) {
					selectedSlot = i;
					if ((GameScreen.selectedOption = GameScreen.selectOptionAt(31, 11, 11, i * 140, 0)) != -1) {
						break;
					}
				}
			}
			hovered = GameScreen.selectedOption != -1;
			if (GameScreen.selectedOption != -1 && GameCanvas.keyPressed(0)) {
				// In the tutorial only the slot button reacts; any other press ends the frame
				// early.
				if (GameScreen.isTutorial() && GameScreen.selectedOption != 11) {
					return false;
				}
				int sound = 83;
				switch (GameScreen.selectedOption) {
				case 11: {
					int state = slotStates[selectedSlot][0];
					if (GameScreen.isTutorial() && state == 0) {
						return false;
					}
					// The slot's state decides the action: 0 asks to buy the slot, 1 opens the
					// breeding menu tab (or a message when nothing can breed), 2 asks to pay to
					// skip breeding, 3 jumps to the animal if it is found on layer 2, and 4 asks
					// to pay for the next step.
					switch (state) {
					case 0:
						confirmMode = 0;
						confirmOpen = true;
						break;
					case 1:
						if (pendingCount <= 0) {
							sound = 65;
							showWithFlag(0, 3236, null, true);
							break;
						}
						GameScreen.openedFromSlots = true;
						GameScreen.setMenuTab(1);
						GameScreen.setState(2);
						break;
					case 2:
						confirmMode = 1;
						confirmOpen = true;
						break;
					case 3: {
						Actor unit;
						if ((unit = Actor.findById(slotStates[selectedSlot][1], 2)) != null) {
							GameScreen.selectedActor = unit;
							GameScreen.setState(7);
							break;
						}
						showWithFlag(8, 3436, null, true);
						break;
					}
					case 4:
						confirmMode = 2;
						confirmOpen = true;
						break;
					default:
						break;
					}
					break;
				}
				// Back returns to state 4 on tab 1 when the screen was opened from there;
				// otherwise it goes to state 0.
				case 17:
					sound = 65;
					if (GameScreen.previousState == 4 && GameScreen.previousTab == 1) {
						GameScreen.setState(GameScreen.previousState);
						break;
					}
					GameScreen.setState(0);
					break;
				default:
					break;
				}
				if (sound >= 0) {
					GameScreen.playSound(sound);
				}
				GameScreen.selectedOption = -1;
			}
		}
		// Moves slots to their next phase from the remaining-time helpers, so the screen changes
		// state even without any input.
		for (int i = 0; i < slotStates.length; i++) {
			int state;
			if ((state = slotStates[i][0]) == 2) {
				if (getRemainingTime(i) <= 0L) {
					GameScreen.playSound(64);
					setSlotState(i, 3);
					startNursery(i, slotStates[i][1]);
				}
			} else if (state == 3 && getNurseryRemaining(i) <= 0L) {
				GameScreen.playSound(64);
				setSlotState(i, 4);
			}
		}
		return hovered;
	}

	/**
	 * The first pass draws panel-wide elements outside indices 9 to 12. The second pass draws
	 * elements 9 to 14 once per slot, shifted 140 pixels per slot. Element state 3 means text, 2
	 * an image and 1 a button. Confirm and info overlays are drawn last so they sit on top.
	 */
	public static void drawSlotScreen() {
		for (int i = 0; i < 18; i++) {
			if (i < 9 || i > 12) {
				short st = GameScreen.elements[31][i][0];
				if (st == 3) {
					String msg = null;
					switch (i) {
					case 5:
						msg = GameScreen.replaceText(GameScreen.getElementText(31, i), "{%0}", readyCount);
						break;
					case 6:
						msg = GameScreen.replaceText(GameScreen.getElementText(31, i), "{%0}", pendingCount);
						break;
					default:
						break;
					}
					GameScreen.drawTextOffset(GameCanvas.graphics, msg, 31, i, 0, 0);
				} else if (st == 2) {
					GameScreen.drawElement(GameCanvas.graphics, 31, i, false, 0, 0);
				} else if (st == 1) {
					GameScreen.drawButton(GameCanvas.graphics, 31, i,
							GameScreen.selectedOption == i, false, 0, 0);
				}
			}
		}
		for (int slot = 0; slot < 3; slot++) {
			int state = slotStates[slot][0];
			int offX = slot * 140;
			for (int e = 9; e <= 14; e++) {
				short st = GameScreen.elements[31][e][0];
				if (st == 3) {
					String msg = null;
					switch (e) {
					case 12:
						if (state == 0) {
							msg = GameScreen.getText(3223);
							break;
						}
						if (state == 1) {
							msg = GameScreen.getText(3222);
							break;
						}
						if (state == 2) {
							msg = GameScreen.getText(3225);
							break;
						}
						if (state == 3) {
							msg = GameScreen.getText(3224);
							break;
						}
						if (state == 4) {
							msg = GameScreen.getText(3226);
						}
						break;
					case 13:
						// some languages put the label before the time
						if (state == 2) {
							// By default the time comes first and the label after it; the
							// languages listed below use label then time.
							String time = formatDuration(getRemainingTime(slot));
							if (GameScreen.language != 16 && GameScreen.language != 3
									&& GameScreen.language != 2 && GameScreen.language != 15
									&& GameScreen.language != 1) {
								msg = time + " " + GameScreen.getText(3233);
								break;
							}
							msg = GameScreen.getText(3233) + " " + time;
							break;
						}
						if (state == 3) {
							long remaining;
							// The ready sound can also be triggered here while drawing, when the
							// nursery time reaches exactly zero.
							if ((remaining = getNurseryRemaining(slot)) == 0L) {
								GameScreen.playSound(64);
							}
							String time = formatDuration(remaining);
							if (GameScreen.language != 16 && GameScreen.language != 3
									&& GameScreen.language != 2 && GameScreen.language != 15
									&& GameScreen.language != 1) {
								msg = time + " " + GameScreen.getText(3232);
								break;
							}
							msg = GameScreen.getText(3232) + " " + time;
							break;
						}
						// Slots that are not in state 2 or 3 skip the timer text completely.
						continue;
					case 14: {
						// The animal's name is shown only while the slot is tied to an animal; the
						// name text id comes from column 15 of the matching row.
						if (state != 2 && state != 3 && state != 4) {
							continue;
						}
						int typeId = slotStates[slot][1];
						for (int k = 0; k < GameScreen.animalTable.length; k++) {
							if (GameScreen.animalTable[k][0] == typeId) {
								msg = GameScreen.getText(GameScreen.animalTable[k][15]);
								break;
							}
						}
						break;
					}
					default:
						break;
					}
					GameScreen.drawTextOffset(GameCanvas.graphics, msg, 31, e, offX, 0);
				} else if (st == 2) {
					// Element 10 is given a different image (parameter 7) for each slot state
					// before it is drawn.
					if (e == 10) {
						if (state == 2) {
							GameScreen.setElementParam(31, e, 7, 37);
						} else if (state == 3) {
							GameScreen.setElementParam(31, e, 7, 36);
						} else if (state == 4) {
							GameScreen.setElementParam(31, e, 7, 35);
						} else {
							GameScreen.setElementParam(31, e, 7, 34);
						}
					} else if (e == 9 && state == 0) {
						GameScreen.drawElement(GameCanvas.graphics, 31, 15, false, offX, 0);
						continue;
					}
					GameScreen.drawElement(GameCanvas.graphics, 31, e, false, offX, 0);
				} else if (st == 1) {
					// The && binds tighter than ||, so option 16 highlights the button of every
					// slot, while option 11 highlights only the selected slot.
					boolean sel = selectedSlot == slot && GameScreen.selectedOption == 11
							|| GameScreen.selectedOption == 16;
					if (state == 0) {
						GameScreen.drawButton(GameCanvas.graphics, 31, 16, sel, false, offX, 0);
					} else {
						GameScreen.drawButton(GameCanvas.graphics, 31, 11, sel, false, offX, 0);
					}
				}
			}
		}
		// The confirm overlay dims the screen, draws panel 56 with the current option, and fills
		// text 1 with the mode's message and cost. In the tutorial, mode 1 also points at option
		// 2.
		if (confirmOpen) {
			drawBackground();
			GameScreen.drawPanel(GameCanvas.graphics, 56, 0, 5, confirmSelection, true);
			switch (confirmMode) {
			case 0: {
				String msg = GameScreen.replaceText(GameScreen.getText(3242), "{%0}",
						GameScreen.formatNumber(getConfirmCost()));
				GameScreen.drawTextAt(GameCanvas.graphics, msg, 56, 1);
				break;
			}
			case 1: {
				String msg = GameScreen.replaceText(GameScreen.getText(3240), "{%0}",
						GameScreen.formatNumber(getConfirmCost()));
				GameScreen.drawTextAt(GameCanvas.graphics, msg, 56, 1);
				if (GameScreen.isTutorial()) {
					GameScreen.getElementRect(GameScreen.tmpRect, 56, 2, false);
					GameScreen.drawPointer(GameScreen.tmpRect[2],
							(GameScreen.tmpRect[1] + GameScreen.tmpRect[3]) / 2, 2);
				}
				break;
			}
			case 2: {
				String msg = GameScreen.replaceText(GameScreen.getText(3239), "{%0}",
						GameScreen.formatNumber(getConfirmCost()));
				GameScreen.drawTextAt(GameCanvas.graphics, msg, 56, 1);
				break;
			}
			case 3: {
				String msg = GameScreen.getText(3229);
				GameScreen.drawTextAt(GameCanvas.graphics, msg, 56, 1);
				break;
			}
			default:
				break;
			}
		}
		if (GameScreen.isTutorial() && !confirmOpen) {
			GameScreen.getElementRect(GameScreen.tmpRect, 31, 11, false);
			GameScreen.drawPointer(GameScreen.tmpRect[2],
					(GameScreen.tmpRect[1] + GameScreen.tmpRect[3]) / 2, 2);
		}
		// The info message differs depending on whether any slot is still in state 0.
		if (infoPopup) {
			GameScreen.dimScreen(0x77000000);
			if (findEmptySlot() >= 0) {
				GameScreen.drawMessageBox(1, 3, 3227, 20, 50);
				return;
			}
			GameScreen.drawMessageBox(1, 3, 3228, 20, 50);
		}
	}

	/**
	 * Mode 0 costs 29 for slot 1 and 99 for the other slots. Modes 1 and 2 read columns 6 and 8 of
	 * the row for the slot's animal type. The result is -1 when the type has no row or for mode 3.
	 */
	private static int getConfirmCost() {
		int cost = -1;
		switch (confirmMode) {
		case 0:
			if (selectedSlot == 1) {
				cost = 29;
				break;
			}
			cost = 99;
			break;
		case 1: {
			int typeId = slotStates[selectedSlot][1];
			for (int k = 0; k < GameScreen.animalTable.length; k++) {
				if (GameScreen.animalTable[k][0] == typeId) {
					cost = GameScreen.animalTable[k][6];
					return cost;
				}
			}
			return cost;
		}
		case 2: {
			int typeId = slotStates[selectedSlot][1];
			for (int k = 0; k < GameScreen.animalTable.length; k++) {
				if (GameScreen.animalTable[k][0] == typeId) {
					cost = GameScreen.animalTable[k][8];
					return cost;
				}
			}
			return cost;
		}
		default:
			break;
		}
		return cost;
	}

	/**
	 * One row per level: column 1 is the experience needed to leave that level and column 3 a text
	 * id shown on the level-up panel.
	 */
	public static int[][] levelTable;
	public static int xpToNext;
	public static int xpFlashTimer;

	/**
	 * Both arrays start equal from INITIAL_STATS, so there is nothing to animate at first.
	 */
	public static void initStats() {
		shownStats = new int[6];
		realStats = new int[6];
		for (int i = 0; i < 6; i++) {
			setShownStat(i, Updatable.INITIAL_STATS[i]);
			realStats[i] = shownStats[i];
		}
	}

	public static int getStat(int index) {
		return shownStats[index];
	}

	public static int getLevel() {
		return getStat(0);
	}

	private static int getRealStat(int index) {
		return realStats[index];
	}

	public static void setShownStat(int index, int value) {
		shownStats[index] = value;
	}

	public static void setRealStat(int index, int value) {
		realStats[index] = value;
	}

	/**
	 * Changes realStats[index] by delta and reports whether it succeeded. Experience (index 1) is
	 * ignored once the level is 50. Gains are capped at 999999999 for index 3 and 9999999 for
	 * index 2; comparing delta with max minus real avoids overflow. For example, real 9999990 plus
	 * 20 on index 2 gives 9999999. A zero delta succeeds without change.
	 */
	public static boolean changeStat(int index, int delta) {
		if (index == 1 && getStat(0) == 50) {
			return true;
		}
		if (delta > 0) {
			int real = getRealStat(index);
			int max = Integer.MAX_VALUE;
			if (index == 3) {
				max = 999999999;
			} else if (index == 2) {
				max = 9999999;
			}
			if (delta < max - real) {
				setRealStat(index, delta + real);
			} else {
				setRealStat(index, max);
			}
			// Experience is stepped at once, so a level-up happens now rather than waiting for
			// syncStats, and the HUD flash starts at 3000.
			if (index == 1) {
				stepStat(index);
				xpFlashTimer = 3000;
			}
			if (index == 3) {
				GameScreen.reportStat(16, getStat(3));
				GameScreen.reportStat(24, delta);
			}
			if (index == 5) {
				GameScreen.reportStat(23, delta);
			}
			return true;
		}
		if (delta < 0) {
			int real = getRealStat(index);
			// A cost larger than the balance fails without changing anything; for example, real 50
			// with delta -60 gives -60 < -50 and returns false.
			if (delta < -real) {
				return false;
			}
			setRealStat(index, delta + real);
			return true;
		}
		return true;
	}

	/**
	 * Checks the real balance, not the displayed one.
	 */
	public static boolean hasStat(int index, int amount) {
		return getRealStat(index) >= amount;
	}

	/**
	 * Moves each displayed stat one step towards its real value per call. Level and experience are
	 * skipped because changeStat already applies them at once.
	 */
	public static void syncStats() {
		if (realStats != null && shownStats != null) {
			for (int i = 0; i < 6; i++) {
				if (i != 1 && i != 0 && realStats[i] != shownStats[i]) {
					stepStat(i);
				}
			}
		}
	}

	/**
	 * Skips the animation and copies every real value to the display at once.
	 */
	public static void snapStats() {
		for (int i = 0; i < 6; i++) {
			shownStats[i] = realStats[i];
		}
	}

	public static void snapStat(int index) {
		shownStats[index] = realStats[index];
	}

	// Moves the shown value one step towards the real one; experience may level up.
	private static void stepStat(int index) {
		int shown = getStat(index);
		int real = getRealStat(index);
		if (shown == real) {
			return;
		}
		int diff = Math.abs(real - shown);
		switch (index) {
		case 1: {
			int level;
			// At level 50 or above nothing changes, which matches changeStat ignoring experience
			// at that level.
			if ((level = getStat(0)) < 50) {
				xpToNext = getXpForLevel(level);
				int xp = real;
				boolean leveledUp = false;
				// Takes the requirement of each level from the experience until it no longer
				// reaches the next one. Each new level queues a level-up panel and asks for a
				// save. If levels 3 and 4 need 100 and 120, then 250 experience at level 3 becomes
				// 150 at level 4 and then 30 at level 5.
				while (xp >= xpToNext) {
					xp -= xpToNext;
					level++;
					leveledUp = true;
					queueSocial(new int[] { 0, level });
					GameScreen.requestSave(16);
					// At level 50 the experience is pinned to the previous level's requirement and
					// the loop ends, so the bar shows as full.
					if (level >= 50) {
						xpToNext = getXpForLevel(level - 1);
						setShownStat(1, xpToNext);
						setRealStat(1, xpToNext);
						break;
					}
					xpToNext = getXpForLevel(level);
				}
				if (leveledUp) {
					setShownStat(0, level);
					setRealStat(0, level);
					GameScreen.reportStat(22, level);
					long now = GameScreen.systemTime();
					// Elapsed time is counted from this launch when there was no earlier level-up
					// or it came before the launch, and otherwise from the previous level-up. Both
					// counters are then zeroed and the level-up time stored, so the next level-up
					// measures from now.
					if (GameScreen.lastLevelUpTime <= 0L) {
						GameScreen.log("s_game_launchTime level up 1====" + GameScreen.launchTime);
						GameScreen.playTime += now - GameScreen.launchTime;
						GameScreen.sessionTime += now - GameScreen.launchTime;
					} else if (GameScreen.lastLevelUpTime <= GameScreen.launchTime) {
						GameScreen.log("s_game_launchTime level up 2====" + GameScreen.launchTime);
						GameScreen.playTime += now - GameScreen.launchTime;
						GameScreen.sessionTime += now - GameScreen.launchTime;
					} else {
						GameScreen.playTime += now - GameScreen.lastLevelUpTime;
						GameScreen.sessionTime += now - GameScreen.lastLevelUpTime;
					}
					GameScreen.playTime = 0L;
					GameScreen.sessionTime = 0L;
					GameScreen.lastLevelUpTime = now;
				}
				setShownStat(1, xp);
				setRealStat(1, xp);
			}
			break;
		}
		case 2:
		case 3:
		case 4:
		case 5: {
			// The step is the largest power of ten below the difference, with 1 as the minimum. A
			// difference of 250 steps by 100, and 10 steps by 1, so large gaps close quickly and
			// the last digits tick one by one.
			int step = 1;
			for (int p = 10; diff > p; p *= 10) {
				step = p;
			}
			if (real < shown) {
				step = -step;
			}
			setShownStat(index, shown + step);
			return;
		}
		default:
			break;
		}
	}

	public static void resetXp() {
		xpFlashTimer = -1;
		xpToNext = getXpForLevel(getStat(0));
	}

	/**
	 * Levels 50 and above use row 49, the last row the table is indexed with here.
	 */
	public static int getXpForLevel(int level) {
		int row = level;
		if (level >= 50) {
			row = 49;
		}
		return levelTable[row][1];
	}

	public static void tickXpFlash(int delta) {
		xpFlashTimer -= delta;
	}

	private static void clearSocialDrawables() {
		unlockTypes = null;
		unlockRows = null;
		socialCount = 0;
		socialDrawables = null;
		effectParticles = null;
	}

	/**
	 * Stores up to 10 unlocked entries for the level-up panel and drops any more. The first call
	 * after a clear allocates the arrays and restarts the count.
	 */
	private static void addUnlocked(int type, int index) {
		if (unlockTypes == null) {
			unlockTypes = new int[10];
			unlockRows = new int[10];
			socialCount = 0;
		}
		if (socialCount < 10) {
			unlockTypes[socialCount] = type;
			unlockRows[socialCount] = index;
			socialCount++;
		}
	}

	/**
	 * Restarts an ambient sprite at a random position. x lies between a quarter and three quarters
	 * of the width, so a 240-pixel screen gives 60 to 180, and y lies between an eighth and three
	 * quarters of the height.
	 */
	private static void initDrawable(Sprite2 drawable) {
		drawable.setAnim(GameCanvas.randomRange(0, 6), 1);
		int x = GameCanvas.randomRange(GameCanvas.getWidth() >> 2,
				(GameCanvas.getWidth() >> 2) * 3);
		int y = GameCanvas.randomRange(GameCanvas.getHeight() >> 3,
				(GameCanvas.getHeight() >> 2) * 3);
		drawable.x = x;
		drawable.y = y;
	}

	/**
	 * List of int[7] entries; a slot set to null is free and addFloatingText fills it before
	 * growing the list.
	 */
	private static GameState floatingTexts;
	private static boolean floatingActive;

	public static void initFloatingTexts() {
		floatingTexts = new GameState();
		floatingTexts.allocItems(15);
		floatingActive = false;
	}

	public static void releaseFloatingTexts() {
		floatingTexts.clearItems();
		floatingTexts = null;
		floatingActive = false;
	}

	/**
	 * The kind selects the sprite and animation, and an unknown kind keeps sprite 11 with
	 * animation 0. Entries created here have entry[6] set to 0, so they are in world coordinates.
	 * A free null slot is reused; otherwise the list grows in steps of 15.
	 */
	public static void addFloatingText(int kind, int amount, int x, int y,
			boolean unused) {
		int freeIdx = -1;
		for (int i = 0; i < floatingTexts.itemCount; i++) {
			if (floatingTexts.items[i] == null) {
				freeIdx = i;
				break;
			}
		}
		// [age, sprite, anim, amount, x, y, screenSpace]
		int[] entry = new int[7];
		entry[0] = 0;
		entry[2] = 0;
		entry[1] = 11;
		switch (kind) {
		case 1:
			entry[1] = 11;
			entry[2] = 38;
			break;
		case 2:
			entry[1] = 11;
			entry[2] = 32;
			break;
		case 3:
			entry[1] = 11;
			entry[2] = 10;
			break;
		case 4:
			entry[1] = 168;
			entry[2] = 29;
			break;
		case 5:
			entry[1] = 11;
			entry[2] = 27;
			break;
		default:
			break;
		}
		entry[3] = amount;
		entry[4] = x;
		entry[5] = y;
		entry[6] = 0;
		if (freeIdx >= 0) {
			floatingTexts.setItemAt(entry, freeIdx);
		} else {
			floatingTexts.addItem(entry, 15);
		}
		floatingActive = true;
	}

	/**
	 * Each entry lives 30 ticks and rises one pixel on every odd age, so it moves up 15 pixels in
	 * all before its slot is set to null. floatingActive turns false only on the pass that finds
	 * every slot empty, one tick after the last entry is removed.
	 */
	public static void updateFloatingTexts() {
		if (floatingActive && floatingTexts != null) {
			int n = floatingTexts.itemCount;
			floatingActive = false;
			for (int i = 0; i < n; i++) {
				int[] entry;
				if ((entry = (int[]) floatingTexts.items[i]) != null) {
					floatingActive = true;
					if (entry != null && entry[0] < 30) {
						entry[0]++;
						if (entry[0] % 2 != 0) {
							entry[5]--;
						}
					}
					if (entry[0] >= 30) {
						floatingTexts.setItemAt(null, i);
					}
				}
			}
		}
	}

	/**
	 * Called once for each coordinate space; entry[6] decides which of the two calls draws an
	 * entry.
	 */
	public static void drawFloatingTexts(boolean screenSpace) {
		if (floatingActive && floatingTexts != null) {
			int n = floatingTexts.itemCount;
			for (int i = 0; i < n; i++) {
				int[] entry;
				if ((entry = (int[]) floatingTexts.items[i]) != null) {
					if (screenSpace && entry[6] == 1) {
						drawFloatingText(entry);
					} else if (!screenSpace && entry[6] != 1) {
						drawFloatingText(entry);
					}
				}
			}
		}
	}

	/**
	 * World entries are shifted by the camera offset. Positive amounts get a "+" prefix, while
	 * zero and negative amounts are shown as formatted.
	 */
	private static void drawFloatingText(int[] entry) {
		if (entry != null && entry[0] < 30) {
			int x = entry[4];
			int y = entry[5];
			if (entry[6] != 1) {
				x -= GameScreen.offsetX;
				y -= GameScreen.offsetY;
			}
			GameScreen.setElementParam(36, 0, 5, entry[1]);
			GameScreen.setElementParam(36, 0, 7, entry[2]);
			GameScreen.drawElement(GameCanvas.graphics, 36, 0, false, x, y);
			String text = GameScreen.formatNumber(entry[3]);
			if (entry[3] > 0) {
				text = GameScreen.concat("+", text);
			}
			GameScreen.drawTextOffset(GameCanvas.graphics, text, 36, 1, x, y);
		}
	}

	private static Actor inspectedActor;
	private static int inspectedType;
	private static int inspectSelection;
	private static int[] inspectOffsets;

	/**
	 * Centres element 8 horizontally and positions element 9 so its middle lies on the centre
	 * line.
	 */
	public static void initInspect() {
		GameScreen.setElementParam(37, 6, 14, 0);
		GameScreen.setElementParam(37, 7, 13, 0);
		int mid = GameCanvas.getWidth() >> 1;
		GameScreen.setElementParam(37, 8, 2, mid);
		GameScreen.setElementParam(37, 8, 7, 0);
		GameScreen.setElementParam(37, 8, 9, 1);
		GameScreen.setElementParam(37, 9, 2, mid - (GameScreen.getElementWidth(37, 9) >> 1));
	}

	public static void openInspect(Actor actor) {
		inspectedType = actor.getTypeId();
		inspectedActor = actor;
		// Offsets 8 to 15 are four x/y pairs, one per actor part, copied before the animation
		// change replaces them.
		inspectOffsets = new int[8];
		for (int i = 8; i <= 15; i++) {
			inspectOffsets[i - 8] = inspectedActor.offsets[i];
		}
		inspectedActor.setAnimation(0);
		// keep the offsets of the new pose and restore the actor's own ones
		for (int i = 8; i <= 15; i++) {
			int saved = inspectOffsets[i - 8];
			inspectOffsets[i - 8] = inspectedActor.offsets[i];
			inspectedActor.offsets[i] = saved;
		}
	}

	public static void closeInspect() {
		inspectedType = -1;
		inspectedActor = null;
		inspectOffsets = null;
	}

	/**
	 * Button 8 or an exit request closes the inspect view by going back to state 0, and an exit
	 * request is cleared afterwards.
	 */
	public static void updateInspect() {
		if ((inspectSelection = GameScreen.selectOptionAt(37, 0, 9, 0, 0)) != -1
				&& GameCanvas.keyPressed(0)) {
			int sound = 83;
			switch (inspectSelection) {
			case 8:
				sound = 72;
				GameScreen.setState(0);
				break;
			default:
				break;
			}
			GameScreen.playSound(sound);
		}
		if (GameScreen.exitRequested) {
			GameScreen.setState(0);
			GameScreen.clearExitRequest();
		}
	}

	/**
	 * Text 4 shows the output scaled by column 10 as a percentage, together with the period from
	 * column 9 in steps of 6000 ms (a tenth of a minute); for example, 5 becomes 30000 ms.
	 */
	public static void drawInspect() {
		int row = GameScreen.itemIndexOf(inspectedType);
		for (int i = 0; i < 10; i++) {
			short st = GameScreen.elements[37][i][0];
			if (st == 3) {
				String msg = null;
				switch (i) {
				case 3:
					msg = GameScreen.replaceText(GameScreen.getElementText(37, i), "{%0}",
							GameScreen.getText(GameScreen.animalTable[row][15]));
					break;
				case 4: {
					long period = GameScreen.animalTable[row][9];
					msg = GameScreen.replaceText(
							GameScreen.replaceText(GameScreen.getElementText(37, i), "{%0}",
									GameScreen.formatNumber(inspectedActor.getOutput()
											* GameScreen.animalTable[row][10] / 100)),
							"{%1}", GameScreen.formatTimeText(period * 6000L));
					break;
				}
				default:
					break;
				}
				GameScreen.drawTextOffset(GameCanvas.graphics, msg, 37, i, 0, 0);
			} else if (st == 2) {
				// Draws the actor preview at 75 percent scale. It is lowered 38 pixels for row 35;
				// otherwise it is lowered 25 pixels when the first part's frame is taller than 85,
				// plus another 25 for rows 28 and 31. Parts use the actor's palette and the pose
				// offsets saved in openInspect, and the old palette is put back after each part.
				if (i == 5) {
					if (inspectedActor != null) {
						short baseX = GameScreen.elementParams[37][5][2];
						int baseY = GameScreen.elementParams[37][5][3];
						int typeIdx;
						if ((typeIdx = GameScreen.itemIndexOf(inspectedActor.getTypeId())) == 35) {
							baseY += 38;
						} else {
							inspectedActor.parts[0].sprite.getFrameRect(GameScreen.elementRect, 2, 0, 0, 0, 0);
							if (GameScreen.elementRect[3] - GameScreen.elementRect[1] > 85) {
								baseY += 25;
							}
							if (typeIdx == 28 || typeIdx == 31) {
								baseY += 25;
							}
						}
						beginScale(75);
						GameScreen.sprites[inspectedActor.spriteId].drawAnimFrame(GameCanvas.graphics,
								0, 0, baseX, baseY, 0);
						int palette = inspectedActor.palette;
						for (int k = 0; k < 4; k++) {
							Sprite2 part;
							if ((part = inspectedActor.parts[k]) != null) {
								part.sprite.setPalette(palette);
								int oldPalette = part.sprite.getPalette();
								part.sprite.setPalette(palette);
								part.sprite.drawAnimFrame(GameCanvas.graphics, k < 2 ? 2 : 0, 0,
										baseX + inspectOffsets[k << 1] - 25,
										baseY + inspectOffsets[1 + (k << 1)] + 2, 0);
								part.sprite.setPalette(oldPalette);
							}
						}
						// Closes the scaling slot opened by beginScale above.
						GameCanvas.endSlot(18, false);
					}
				} else {
					GameScreen.drawElement(GameCanvas.graphics, 37, i, false, 0, 0);
				}
			} else if (st == 1) {
				boolean sel = inspectSelection == i;
				GameScreen.drawButton(GameCanvas.graphics, 37, i, sel, false, 0, 0);
			}
		}
	}

	public static void showMessage(int stateId, int textId) {
		showWithFlag(stateId, textId, null, true);
	}

	/**
	 * The given state is not used; the dialog opens in state 10, which reads its arg, sub id and
	 * alt id from params[0], params[1] and params[2], so params needs at least three values.
	 */
	public static void showTextId(int stateId, int[] params) {
		showWithFlag(10, -1, params, true);
	}

	public static void showWithParams(int stateId, int textId,
			int[] params) {
		showWithFlag(stateId, textId, params, true);
	}

	/**
	 * Every caller of this helper gets the dialog sound, because showDialog is always called with
	 * true and no alt texts.
	 */
	private static void showWithFlag(int stateId, int textId, int[] params,
			boolean ok) {
		showDialog(stateId, textId, params, -1, -1, true);
	}

	public static int screenState;
	public static boolean screenActive;
	public static boolean screenFlag;
	private static int[] screenParams;
	private static int screenArg;
	private static int screenPrev;
	private static int screenSubId;
	private static int screenAltId;
	private static int screenAltId2;
	private static String screenText;
	private static int buttonChoice;
	/**
	 * Opens a dialog screen. When leaving state 5, the icon flags and counters it used are cleared
	 * first. States 0, 1, 2, 5, 8, 9 and 12 keep subId for later text and button handling. State 6
	 * prepares text input and keeps the previous subId. State 10 takes its ids from params and
	 * overrides altId.
	 */
	public static void showDialog(int state, int subId, int[] params,
			int altId, int altId2, boolean ok) {
		if (ok) {
			GameScreen.playSound(57);
		}
		if (state != 5 && screenPrev == 5) {
			GameScreen.clearIconFlags = false;
			GameScreen.showIcons = false;
			GameScreen.iconX = 0;
			GameScreen.iconY = 0;
			GameScreen.iconOn = false;
			GameScreen.iconOn2 = false;
			GameScreen.iconCount = 0;
			GameScreen.iconCount2 = 0;
			GameScreen.iconCount3 = 0;
			GameScreen.iconCount4 = 0;
			GameScreen.iconCount5 = 0;
			GameScreen.iconCount6 = 0;
		}
		screenState = state;
		screenPrev = state;
		screenParams = params;
		screenAltId = altId;
		screenAltId2 = altId2;
		screenActive = true;
		screenFlag = false;
		buttonChoice = -1;
		switch (state) {
		case 0:
		case 1:
		case 2:
		case 5:
		case 8:
		case 9:
		case 12:
			screenSubId = subId;
			return;
		case 6:
			GameScreen.pendingText = "";
			GameScreen.busyFlag = true;
			GameScreen.autoAdvanceFlag = false;
			return;
		case 10:
			screenArg = params[0];
			screenSubId = params[1];
			screenAltId = params[2];
			break;
		default:
			break;
		}
	}

	/**
	 * screenArg 3462 is the value that handleButton and drawButtons check to extend the state-2
	 * range to element 16.
	 */
	public static void showDialogNoList(int state, int subId, int unused,
			int altId, int altId2) {
		showDialog(state, subId, null, altId, altId2, true);
		screenArg = 3462;
	}

	/**
	 * Clears every dialog field so that isActive reports false and no text or choice is carried
	 * into the next dialog.
	 */
	public static void resetScreen() {
		screenState = -1;
		screenActive = false;
		screenFlag = false;
		screenParams = null;
		screenAltId = -1;
		screenAltId2 = -1;
		screenText = null;
		buttonChoice = -1;
		screenArg = -1;
		GameScreen.resetFlags(56,
				15, 16);
		GameScreen.resetFlags(56,
				15, 14);
	}

	public static boolean isActive() {
		return screenActive;
	}

	private static int savedScreen;
	private static int savedSubId;
	private static int[] savedParams;
	private static boolean hasSavedScreen;
	private static boolean savedFlag;
	/**
	 * Saves one level only, so a second push overwrites the first. The screen is cleared whether
	 * or not anything was saved.
	 */
	public static void pushScreenState() {
		if (screenActive) {
			hasSavedScreen = true;
			savedScreen = screenState;
			savedSubId = screenSubId;
			savedParams = screenParams;
			savedFlag = screenFlag;
		}
		resetScreen();
	}

	/**
	 * Restores state, sub id, params and the flag only; the alt ids and screenArg keep the values
	 * set by resetScreen. The save is cleared either way.
	 */
	public static void popScreenState() {
		if (hasSavedScreen) {
			screenActive = true;
			screenState = savedScreen;
			screenSubId = savedSubId;
			screenParams = savedParams;
			screenFlag = savedFlag;
		}
		hasSavedScreen = false;
		savedScreen = 0;
		savedSubId = 0;
		savedParams = null;
		savedFlag = false;
	}

	private static void drawBackground() {
		GameCanvas.graphics.setColor(0);
		GameCanvas.fillColor(0x77000000);
		GameCanvas.fillRect(GameCanvas.graphics, 0, 0,
				GameCanvas.getWidth(), GameCanvas.getHeight());
	}

	/**
	 * Maps the dialog state to a range of panel 56 elements and reads the selection from it. On a
	 * press, it plays the confirm or cancel sound and runs the action for the dialog's sub id. It
	 * returns whether any option is selected. screenFlag is raised unless allowState was cleared:
	 * 3447 clears it when confirmed, and confirmed 15381 and 16425 leave the inner switch by a
	 * plain break, which reaches allowState = false.
	 */
	public static boolean handleButton() {
		boolean checkFlag = false;
		switch (screenState) {
		case 0:
		case 1:
		case 2:
		case 8:
		case 9:
		case 10:
		case 12: {
			boolean keyHandled = false;
			int minIdx = 0;
			int maxIdx = 5;
			if (screenState == 8) {
				minIdx = 6;
				maxIdx = 9;
			} else if (screenState == 2) {
				minIdx = 10;
				maxIdx = 15;
				if (screenArg == 3462) {
					maxIdx = 16;
				}
			} else if (screenState == 0) {
				minIdx = 23;
				maxIdx = 26;
			} else if (screenState == 9) {
				minIdx = 17;
				maxIdx = 22;
			} else if (screenState == 10) {
				minIdx = 44;
				maxIdx = 49;
			} else if (screenState == 12) {
				minIdx = 50;
				maxIdx = 53;
			}
			if ((buttonChoice = GameScreen.selectOption(
					56, minIdx, maxIdx)) != -1) {
				keyHandled = true;
				if (GameCanvas.keyPressed(0)) {
					// These indices are the confirm buttons of each state's range; every other
					// button counts as cancel.
					boolean confirmed = buttonChoice == 11 || buttonChoice == 2
							|| buttonChoice == 25 || buttonChoice == 8
							|| buttonChoice == 18 || buttonChoice == 46
							|| buttonChoice == 52;
					if (confirmed) {
						if (screenSubId != 3086) {
							GameScreen.playSound(72);
						}
					} else {
						GameScreen.playSound(65);
					}
					boolean allowState = true;
					// break dispatch leaves the whole state switch, so the allowState = false
					// after the inner switch runs only when that switch is left by a plain break.
					dispatch: switch (screenState) {
					case 0:
					case 8:
					case 12:
						switch (screenSubId) {
						case 3175:
							if (!GameScreen.tipShown) {
								GameScreen.tipShown = true;
							}
							break;
						case 3319:
						case 3376:
						case 3479:
						case 3480:
						case 3483:
						case 3484:
						case 3486:
						case 3487:
							GameScreen.clearStage();
							break;
						case 3412:
						case 3453:
						case 3478:
						case 3481:
						case 3482:
						case 3485:
							if (GameScreen.skipAdvance) {
								GameScreen.skipAdvance = false;
								break;
							}
							GameScreen.setTutorialStep(5);
							break;
						case 3429:
							allowState = true;
							break;
						case 4121:
							if (GameScreen.tutorialStage == 3
									&& !GameScreen.isNeighbourFree(8)) {
								GameScreen.setNextState(8, 0);
							}
							break;
						case 16398:
							GameScreen.exitRequested = true;
							break;
						case 16435:
							GameScreen.touchMissionTable(2);
							break;
						case 16436:
							if (GameScreen.currentState == 7) {
								GameScreen.setState(0);
								break;
							}
							GameScreen.touchMissionTable(2);
							break;
						case 16438:
							GameScreen.handleExit();
							break;
						default:
							break;
						}
						break;
					case 1:
					case 2:
					case 9:
					case 10:
						switch (screenSubId) {
						case 3086:
							if (confirmed) {
								GameScreen.playSound(84);
								GameScreen.confirmPurchase();
							}
							break dispatch;
						case 3087:
							if (confirmed) {
								GameScreen.openStore(false, true);
							}
							break dispatch;
						case 3088:
							if (confirmed) {
								GameScreen.openStore(true, true);
							}
							break dispatch;
						case 3344:
						case 3410:
							if (confirmed) {
								GameScreen.nextScreen = 8;
								GameScreen.nextScreenArg = 46;
								GameScreen.nextScreenExtra = -1;
								GameScreen.setState(0);
								GameScreen.openScreen(
										GameScreen.nextScreen,
										GameScreen.nextScreenArg,
										GameScreen.nextScreenExtra);
							}
							break dispatch;
						case 3345:
							if (confirmed) {
								GameScreen.touchMissionTable(1);
							}
							break dispatch;
						case 3346:
							if (confirmed) {
								GameScreen.setState(0);
								GameScreen.openScreen(8, 46, -1);
							}
							break dispatch;
						case 3358:
							if (confirmed) {
								if (GameScreen.upgradeTarget != null) {
									// params holds level, coins, cash and another amount. Only the
									// first positive currency, in the order stat 3, 2, 5, is
									// charged. The new level is stored per kind in kindLevels and
									// applied to the target before its visuals are rebuilt.
									int level = screenParams[0];
									int coins = screenParams[1];
									int cash = screenParams[2];
									int other = screenParams[3];
									if (coins > 0) {
										changeStat(3, -coins);
									} else if (cash > 0) {
										changeStat(2, -cash);
									} else if (other > 0) {
										changeStat(5, -other);
									}
									int typeId = GameScreen.upgradeTarget.getTypeId();
									kindLevels[GameScreen.itemIndexOf(typeId)] = level;
									GameScreen.upgradeTarget.setLevel(level);
									GameScreen.upgradeTarget.computeBounds();
									GameScreen.upgradeTarget
											.setAnimation(GameScreen.upgradeTarget.anim.anim);
									GameScreen.upgradeTarget
											.setNextAnimation(GameScreen.upgradeTarget.anim.anim);
									GameScreen.upgradeTarget
											.getCenter(GameScreen.effectPos);
									GameScreen.spawnEffect(200,
											GameScreen.effectPos[0],
											GameScreen.effectPos[1]);
									GameScreen.reportStat(29,
											GameScreen.upgradeTarget.level);
									GameScreen.requestSave(16);
								}
								GameScreen.setState(0);
							}
							break dispatch;
						case 3360:
							if (confirmed) {
								GameScreen.handleExit();
							}
							break dispatch;
						case 3364:
						case 3366:
						case 3367:
						case 3413:
						case 3475:
						case 3476:
						case 3477:
							if (confirmed) {
								GameScreen.purchase(GameScreen.offerIndex);
							}
							break dispatch;
						case 3368:
						case 3374:
							if (confirmed) {
								if (GameScreen.paymentPending) {
									GameScreen.openPayment(2);
								} else {
									GameScreen.openPaymentMenu();
								}
							}
							break dispatch;
						case 3369:
							if (confirmed) {
								GameScreen.purchase(GameScreen.offerIndex);
							}
							break dispatch;
						case 3371:
							if (confirmed) {
								GameScreen.setTutorialStep(10);
							}
							break dispatch;
						case 3411:
							if (confirmed) {
								GameScreen.purchaseStarted = true;
								GameCanvas.resetKeys();
								GameScreen.setTutorialStep(0);
								if (GameScreen.purchaseFlag
										|| GameScreen.purchaseCount > 0) {
									GameScreen.clearStage();
								}
							}
							break dispatch;
						case 3447:
							if (confirmed) {
								GameScreen.log("===========  Social_Gift_All  ==============");
								boolean sent = false;
								// Each neighbor whose last gift time (field 1) is at least 24
								// hours (86400000 ms) old gets a new timestamp and an alarm set
								// randomRange(2, 19) hours later. The records are written without
								// saving, and one save is requested afterwards if any gift was
								// sent.
								for (int i = 0; GameScreen.hasNeighbors()
										&& i < GameScreen.neighborTimers.length; i++) {
									long[] val = parseRecord(GameScreen.neighborTimers[i]);
									if (GameScreen.currentTime()
											- val[1] >= 86400000L) {
										val[1] = GameScreen.currentTime();
										int hours = GameCanvas.randomRange(2,
												19);
										GameScreen.neighborAlarms[i][1] = val[1]
												+ hours * 60 * 60 * 1000;
										saveRecord(val, i + GameScreen.neighborBase, false);
										sent = true;
									}
								}
								if (sent) {
									GameScreen.log("===========  fake npc  ==============");
									GameScreen.requestSave(16);
									showWithFlag(0, 3194, null, true);
								} else {
									showWithFlag(0, 16433, null, true);
								}
								allowState = false;
							}
							break dispatch;
						case 15381:
							if (confirmed) {
								showWithFlag(3, 0, null, true);
								break;
							}
							GameScreen.promoIcon = -1;
							break dispatch;
						case 16425:
							if (confirmed) {
								GameScreen.iconCount5 = 0;
								if (GameScreen.bonusCount != 0) {
									GameScreen.bonusCount = 0;
									GameScreen.refreshBonus();
									GameScreen.requestSave(16);
								}
								break;
							}
							break dispatch;
						case 17452:
							if (confirmed) {
								GameScreen.resetProgress(true);
							}
							break dispatch;
						default:
							break dispatch;
						}
						allowState = false;
						break;
					default:
						break;
					}
					if (allowState) {
						keyHandled = true;
						screenFlag = true;
					}
				}
			}
			checkFlag = keyHandled;
			break;
		}
		case 7: {
			if (GameScreen.updateExternalDialog()) {
				screenFlag = true;
			}
			break;
		}
		default:
			break;
		}
		return checkFlag;
	}

	/**
	 * Draws the dimmed backdrop and then the current dialog. The element ranges match
	 * handleButton, plus state 5, which uses 23 to 27 but skips 25 and 26. Text elements get the
	 * sub id's message with its placeholders filled, and alt texts appear only when their ids are
	 * set.
	 */
	public static void drawButtons() {
		drawBackground();
		switch (screenState) {
		case 0:
		case 1:
		case 2:
		case 5:
		case 8:
		case 9:
		case 10:
		case 12: {
			int minIdx = 0;
			int maxIdx = 5;

			if (screenState == 8) {
				minIdx = 6;
				maxIdx = 9;
			} else if (screenState == 2) {
				minIdx = 10;
				maxIdx = 15;
				if (screenArg == 3462) {
					maxIdx = 16;
				}
			} else if (screenState == 0) {
				minIdx = 23;
				maxIdx = 26;
			} else if (screenState == 5) {
				minIdx = 23;
				maxIdx = 27;
			} else if (screenState == 9) {
				minIdx = 17;
				maxIdx = 22;
			} else if (screenState == 10) {
				minIdx = 44;
				maxIdx = 49;
			} else if (screenState == 12) {
				minIdx = 50;
				maxIdx = 53;
			}

			for (int i = minIdx; i <= maxIdx; i++) {
				if (screenState == 5
						&& (i == 25 || i == 26)) {
					continue;
				}

				short st = GameScreen.elements[56][i][0];

				if (st == 3) {
					String msg = null;
					switch (i) {
					case 1:
					case 7:
					case 15:
					case 22:
					case 24:
					case 45:
					case 51:
						msg = GameScreen.getText(screenSubId);
						switch (screenSubId) {
						case 3086:
							msg = GameScreen.replaceText(msg, "{%0}", GameScreen.formatNumber(screenParams[0]));
							break;
						case 3087:
						case 3088:
						case 3346:
							msg = GameScreen.replaceText(msg, "{%0}", GameScreen.formatNumber(screenParams[0]));
							break;
						case 3364:
							msg = GameScreen.replaceText(msg, "{X}",
									GameScreen.getItemText(GameScreen.offerItems[GameScreen.offerIndex]));
							break;
						case 3366:
						case 3367:
						case 3413:
						case 3475:
						case 3476:
						case 3477:
							msg = GameScreen.replaceText(msg, "{%0}",
									GameScreen.getItemText(GameScreen.offerItems[GameScreen.offerIndex]));
							// Offer types 9 and 13 and type 12 each append a suffix text. Type 11
							// replaces {%1} with the price and "Coin" or "Cash".
							if (GameScreen.offerType == 9 || GameScreen.offerType == 13) {
								msg = msg + " " + GameScreen.getText(3370);
							} else if (GameScreen.offerType == 12) {
								msg = msg + " " + GameScreen.getText(3473);
							} else if (GameScreen.offerType == 11) {
								String b = String.valueOf(GameScreen.offerPrices[GameScreen.offerIndex]);
								String c2 = GameScreen.offerInCoins ? "Coin" : "Cash";
								msg = GameScreen.replaceText(msg, "{%1}", b + " " + c2);
							}
							break;
						case 3369:
							msg = GameScreen.replaceText(msg, "{%0}",
									GameScreen.getItemText(GameScreen.offerItems[GameScreen.offerIndex]));
							break;
						case 3420:
						case 3421:
							msg = GameScreen.offerMessage;
							break;
						case 3450:
						case 3451:
							msg = GameScreen.replaceText(msg, "{%0}",
								GameScreen.replaceText(
									GameScreen.getText(
									screenParams[0]), "{%0}", GameScreen.formatNumber(screenParams[1])));
							break;
						default:
							break;
						}
						// screenText is applied last and fills whatever {%0} is still left in the
						// message.
						if (screenText != null) {
							msg = GameScreen.replaceText(msg, "{%0}", screenText);
						}
						break;
					case 3:
					case 9:
					case 12:
					case 19:
					case 26:
					case 47:
					case 53:
						if (screenAltId != -1) {
							msg = GameScreen.getText(screenAltId);
						}
						break;
					case 5:
					case 14:
					case 21:
						if (screenAltId2 != -1) {
							msg = GameScreen.getText(screenAltId2);
						}
						break;
					case 16:
						if (screenArg != -1) {
							msg = GameScreen.getText(screenArg);
						}
						break;
					case 48:
						if (screenArg != -1) {
							msg = GameScreen.getText(screenArg);
						}
						break;
					default:
						break;
					}
					GameScreen.drawTextAt(GameCanvas.graphics, msg,
							56, i);
				} else if (st == 2) {
					GameScreen.drawElement(GameCanvas.graphics, 56,
							i, false, 0, 0);
				} else if (st == 1) {
					boolean sel = buttonChoice == i;
					GameScreen.drawButton(GameCanvas.graphics, 56,
							i, sel, false);
				}
			}

			// At tutorial step 9, once step 3 is done, confirm button 2 is highlighted.
			if (GameScreen.getTutorialStep() == 9
					&& GameScreen.isStepDone(3)) {
				GameScreen.highlightElement(56,
						2, 2);
			}
			return;
		}
		case 3:
			GameScreen.drawProgressDialog();
			return;
		case 4:
			GameScreen.drawNoticeDialog();
			return;
		case 6:
			GameScreen.drawTextInput();
			return;
		case 7:
			GameScreen.drawExternalDialog();
			break;
		default:
			break;
		}
	}

	public static GameState socialQueue;
	public static int socialDelay;
	public static int panelChoice;
	private static int socialSelected;
	private static int unlockTypes[];
	private static int unlockRows[];
	private static int socialCount;
	private static Sprite2 socialDrawables[];
	private static int effectParticles[][];
	private static int effectTimer;

	public static void initSocial() {
		socialQueue = new GameState();
		socialQueue.allocItems(8);
		socialDelay = 0;
	}

	/**
	 * FIFO queue of int arrays in which data[0] is the event type (0 level-up, 1 visit) and
	 * data[1] its argument.
	 */
	public static void queueSocial(int data[]) {
		socialQueue.addItem(data, 8);
	}

	public static boolean socialBusy;
	public static boolean socialActive;
	public static boolean socialWaiting;
	private static int tickEventType;
	private static int tickEventData[];

	/**
	 * Starts at most one queued event per call, and only while no dialog or event is active and
	 * the queue delay has run out. Type 0 sets up the level-up panel; type 1 switches to the visit
	 * screen at once and clears the guard. The head entry is removed even when it is null, and the
	 * next event waits two ticks.
	 */
	public static void tickSocial() {
		if (screenActive || socialActive) {
			return;
		}
		if (GameScreen.isInState(7)
				&& GameScreen.activeDialog != -1) {
			return;
		}
		if (socialDelay > 0) {
			socialDelay--;
			return;
		}
		if (socialQueue.itemCount <= 0) {
			// An empty queue that has grown beyond 8 slots is cut back to a fresh 8-slot array.
			if (socialQueue.items.length > 8) {
				socialQueue.allocItems(8);
			}
			return;
		}
		int data[];
		if ((data = (int[]) socialQueue.items[0]) != null) {
			int type = data[0];
			tickEventType = type;
			tickEventData = data;
			socialBusy = false;
			socialActive = true;
			socialWaiting = false;
			switch (type) {
			case 0: {
				GameScreen.playSound(78);
				int level = data[1];
				// The unlock list is rebuilt for this level: animal rows match on column 1,
				// building rows on column 3, and only the first decor row is checked.
				socialCount = 0;
				// collect everything unlocked at the new level
				int rows[][] = GameScreen.animalTable;
				for (int i = 0; i < rows.length; i++) {
					if (rows[i][1] == level) {
						addUnlocked(0, i);
					}
				}
				rows = GameScreen.buildingTable;
				for (int i = 0; i < rows.length; i++) {
					if (rows[i][3] == level) {
						addUnlocked(1, i);
					}
				}
				rows = GameScreen.decorTable;
				if (rows[0][3] == level) {
					addUnlocked(2, 0);
				}
				socialDrawables = new Sprite2[5];
				for (int i = 0; i < socialDrawables.length; i++) {
					socialDrawables[i] = new Sprite2(GameScreen.sprites[145],
							0, 0);
					initDrawable(socialDrawables[i]);
					socialDrawables[i].start();
				}
				effectParticles = new int[120][9];
				effectTimer = 0;
				GameScreen.setElementParam(38, 4, 14, 0);
				GameScreen.setElementParam(38, 5, 13, 0);
				int mid = GameCanvas.getWidth() >> 1;
				GameScreen.setElementParam(38, 2, 2, mid);
				GameScreen.setElementParam(38, 3, 2,
						mid - (GameScreen.getElementWidth(38, 3) >> 1));
				GameScreen.setElementParam(38, 2, 7, 0);
				GameScreen.setElementParam(38, 2, 9, 1);
				socialBusy = true;
				break;
			}
			case 1:
				GameScreen.playSound(81);
				GameScreen.setVisitTarget(data[1]);
				GameScreen.setState(12);
				clearSocialGuard();
				break;
			default:
				break;
			}
		}

		// Shifts every entry down by one so that index 0 is always the oldest event.
		for (int i = 0; i < socialQueue.itemCount - 1; i++) {
			socialQueue.items[i] = socialQueue.items[i + 1];
		}
		socialQueue.itemCount--;
		socialDelay = 2;
	}

	public static void clearSocialGuard() {
		tickEventType = -1;
		tickEventData = null;
		socialActive = false;
		socialWaiting = false;
	}

	/**
	 * Animates the level-up panel. Ambient sprites restart at a new random spot when they finish.
	 * Particles move and cycle their frames, and new ones appear after more than 80 ms have built
	 * up. Choosing option 2 or an exit request closes the panel and frees its visuals; option 2
	 * also shows the reward for the level.
	 */
	public static void tickSocialPanel() {
		switch (tickEventType) {
		case 0: {
			if (socialDrawables != null) {
				for (int i = 0; i < socialDrawables.length; i++) {
					if (socialDrawables[i] == null) {
						continue;
					}
					if (socialDrawables[i].anim < 0) {
						continue;
					}
					if (socialDrawables[i].isFinished()) {
						initDrawable(socialDrawables[i]);
					} else {
						socialDrawables[i].update(
								GameCanvas.frameDelta);
					}
				}
			}
			// particle: [active, frameTime, sprite, anim, frame, x, y, vx, vy]
			int count = 0;
			for (int i = 0; i < effectParticles.length; i++) {
				if (effectParticles[i] == null) {
					continue;
				}
				if (effectParticles[i][0] != 1) {
					continue;
				}
				int x = effectParticles[i][5];
				int y = effectParticles[i][6];
				// Particles start below the screen and rise, so only the top and side edges, with
				// a 70-pixel margin, retire them.
				if (y < -70
						|| x < -70
						|| x > GameCanvas.getWidth() + 70) {
					effectParticles[i][0] = 0;
					continue;
				}
				int vx = effectParticles[i][7];
				int vy = effectParticles[i][8];
				// Velocity is per second, applied over a fixed 20 ms tick with integer division;
				// for example, vx 150 moves 3 pixels, and a speed under 50 does not move at all.
				effectParticles[i][5] += vx * 20 / 1000;
				effectParticles[i][6] += vy * 20 / 1000;
				count++;
				int sprIdx = effectParticles[i][2];
				int seqIdx = effectParticles[i][3];
				int frameCount;
				if ((frameCount = GameScreen.sprites[sprIdx]
						.getFrameCount(seqIdx)) > 1) {
					effectParticles[i][1] += GameCanvas.frameDelta;
					int cycle = effectParticles[i][4];
					// Frame duration units are scaled by 40 into the ms of frameDelta, and the
					// surplus time carries over into the next frame.
					int dur = GameScreen.sprites[sprIdx]
							.getFrameDuration(seqIdx,
									cycle % frameCount)
							* 40;
					if (effectParticles[i][1] > dur) {
						effectParticles[i][4] = (cycle + 1)
								% frameCount;
						effectParticles[i][1] -= dur;
					}
				}
			}
			if (effectTimer > 80) {
				int spawnCount = GameCanvas.randomRange(1, 4);
				while (spawnCount-- > 0 && count < 120) {
					int idx = -1;
					// The scan does not stop at the first free slot, so the last free index is
					// used.
					for (int i = 0; i < effectParticles.length; i++) {
						if (effectParticles[i] == null
								|| effectParticles[i][0] == 0) {
							idx = i;
						}
					}
					if (idx >= 0) {
						int ep[];
						if ((ep = effectParticles[idx]) == null) {
							ep = new int[9];
						}
						int sprIdx = 166;
						int seqIdx = GameCanvas.randomRange(0, 3);
						int r = GameCanvas.randomRange(0, 100);
						if (r < 45) {
							sprIdx = 145;
							seqIdx = GameCanvas.randomRange(7, 14);
						} else if (r < 68) {
							seqIdx = GameCanvas.randomRange(3, 5);
						}
						// The launch angle of 68 to 86 degrees is mirrored for particles starting
						// on the right. Degrees become a 256-step index by (ang << 8) / 360, so 90
						// degrees gives 64.
						int ang = GameCanvas.randomRange(68, 86);
						boolean dir = GameCanvas.randomRange(0, 100) < 50;
						if (!dir) {
							ang = 180 - ang;
						}
						int vx = (200 * GameCanvas
								.sinTable((ang << 8)
										/ 360)) >> 8;
						int vy = ((-200 * GameCanvas
								.sinTable(GameCanvas.angleOffset
										- ((ang << 8) / 360))) >> 8)
								- GameCanvas.randomRange(0, 6);
						int x = GameCanvas.randomRange(10,
								GameCanvas.getWidth() >> 3);
						int y = GameCanvas.getHeight() + 10;
						if (!dir) {
							x = GameCanvas.getWidth() - x;
						}
						ep[0] = 1;
						ep[1] = 0;
						ep[2] = sprIdx;
						ep[3] = seqIdx;
						ep[4] = 0;
						ep[5] = x;
						ep[6] = y;
						ep[7] = vx;
						ep[8] = vy;
						effectParticles[idx] = ep;
						count++;
						effectTimer = 0;
					}
				}
			} else {
				effectTimer += GameCanvas.frameDelta;
			}

			// Hovering element 4 is treated as no selection.
			if ((socialSelected = GameScreen.selectOptionAt(38,
					0, 10, 0, 0)) == 4) {
				socialSelected = -1;
			}

			if (socialSelected != -1
					&& GameCanvas.keyPressed(0)) {
				int sound = 83;

				switch (socialSelected) {
				case 2:
					sound = 72;
					GameScreen.savedView = GameScreen.snapshotView();
					socialWaiting = true;
					clearSocialDrawables();
					GameScreen.closePopup();
					break;
				default:
					break;
				}
				if (socialSelected == 2
						|| socialSelected == 4) {
					panelChoice = tickEventData[1];
					GameScreen.showLevelReward();
				}
				if (sound >= 0) {
					GameScreen.playSound(sound);
				}
			}

			if (GameScreen.exitRequested) {
				GameScreen.savedView = GameScreen.snapshotView();
				socialWaiting = true;
				clearSocialDrawables();
				GameScreen.closePopup();
				GameScreen.clearExitRequest();
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Draws the level-up panel. The title comes from the previous level's row of levelTable, the
	 * unlock strip appears only when something was unlocked, and the ambient sprites and particles
	 * are drawn over it.
	 */
	public static void drawSocialPanel() {
		switch (tickEventType) {
		case 0:
			for (int i = 0; i < 11; i++) {
				short st = GameScreen.elements[38][i][0];

				if (st == 3) {
					String msg = null;
					switch (i) {
					case 6:
						msg = GameScreen.getText(levelTable[tickEventData[1] - 1][3]);
						break;
					case 7:
						if (socialCount > 0) {
							break;
						}
						continue;
					case 10:
						msg = GameScreen.replaceText(GameScreen.getElementText(38, i),
								"{%0}", tickEventData[1]);
						break;
					default:
						break;
					}
					GameScreen.drawTextOffset(GameCanvas.graphics, msg,
							38, i, 0, 0);
				} else if (st == 2) {
					switch (i) {
					case 8:
						if (socialCount > 0) {
							final int itemW = 72;
							final int itemPad = 20;
							// Items are 72 pixels wide with 20-pixel gaps, centred on 0; three
							// items give a total of 256, a start of -92 and offsets -92, 0 and 92.
							int totalW = (itemW * socialCount)
									+ (itemPad * (socialCount - 1));
							int startX = -(totalW >> 1) + (itemW >> 1);
							for (int k = 0; k < socialCount; k++) {
								int type = unlockTypes[k];
								int id = unlockRows[k];
								int dx = startX + k * (itemW + itemPad);
								int sprIdx = -1;
								int animIdx = 0;
								int restore = -1;
								if (type == 0) {
									sprIdx = GameScreen.animalTable[id][12];
									animIdx = GameScreen.animalTable[id][13];
									int palette = GameScreen.animalTable[id][17];
									// Animal icons borrow a shared sprite, so its palette is
									// swapped for the draw and put back afterwards.
									restore = GameScreen.sprites[sprIdx].getPalette();
									GameScreen.sprites[sprIdx].setPalette(palette);
								} else if (type == 1) {
									sprIdx = GameScreen.buildingTable[id][10];
									animIdx = GameScreen.buildingTable[id][11];
								} else if (type == 2) {
									sprIdx = GameScreen.decorTable[id][1];
									animIdx = GameScreen.decorTable[id][2];
								}
								if (sprIdx >= 0 && animIdx >= 0) {
									GameScreen.setElementParam(38, 9, 5, sprIdx);
									GameScreen.setElementParam(38, 9, 7, animIdx);
									GameScreen.drawElement(GameCanvas.graphics,
											38, 8, false, dx, 0);
									GameScreen.getElementRect(GameScreen.elementRect, 38, 9,
											false);
									int scale = calcScale(itemW, itemW, GameScreen.elementRect);
									drawScaledEntry(scale, 38, 9,
											dx, 0, true);
								}
								if (restore >= 0) {
									GameScreen.sprites[sprIdx].setPalette(restore);
								}
							}
						}
						break;
					case 9:
						break;
					default:
						GameScreen.drawElement(GameCanvas.graphics,
								38, i, false, 0, 0);
						break;
					}
				} else if (st == 1) {
					boolean sel = socialSelected == i;
					GameScreen.drawButton(GameCanvas.graphics,
							38, i, sel, false, 0, 0);
				}
			}

			if (socialDrawables != null) {
				for (int i = 0; i < socialDrawables.length; i++) {
					if (socialDrawables[i] == null) {
						continue;
					}
					if (socialDrawables[i].anim < 0) {
						continue;
					}
					socialDrawables[i].draw();
				}
			}

			if (effectParticles != null) {
				for (int i = 0; i < effectParticles.length; i++) {
					if (effectParticles[i] == null) {
						continue;
					}
					if (effectParticles[i][0] != 1) {
						continue;
					}
					int sprIdx;
					if ((sprIdx = effectParticles[i][2]) < 0) {
						continue;
					}
					GameScreen.sprites[sprIdx].drawAnimFrame(GameCanvas.graphics,
							effectParticles[i][3], effectParticles[i][4],
							effectParticles[i][5], effectParticles[i][6], 0);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Opens scaling slot 18 at the given percentage; endScale or endSlot must close it.
	 */
	public static void beginScale(int scale) {
		GameCanvas.beginSlot(18, false);
		GameCanvas.slotArgs[18][1] = scale;
	}

	public static void endScale() {
		GameCanvas.endSlot(18, false);
	}

	private static int scaleRect[];
	/**
	 * Takes width and height from the rectangle's corners; a short or null rectangle is only
	 * written to the log before it is read.
	 */
	public static int calcScale(int desW, int desH, int itemRect[]) {
		if (itemRect == null || itemRect.length < 4) {
			GameScreen
					.log("Error itemRect in Pfx_CalcGfxItemScale( int DesW, int DesH, int[] itemRect ) ");
		}
		return calcScale(desW, desH, itemRect[2] - itemRect[0],
				itemRect[3] - itemRect[1]);
	}

	/**
	 * Returns the percentage that fits the content inside the target box without enlarging it,
	 * never below 1. A size of zero or less gives 100. For example, 144x72 into 72x72 gives a
	 * width scale of 50, and the height already fits, so the result is 50.
	 */
	public static int calcScale(int desW, int desH, int cusW, int cusH) {
		if (cusW > 0 && cusH > 0) {
			int scale = 100;
			if (cusW > desW) {
				scale = (desW * 100) / cusW;
			}
			int heightScale;
			if (cusH > desH
					&& (heightScale = (desH * 100) / cusH) < scale) {
				scale = heightScale;
			}
			if (scale <= 0) {
				scale = 1;
			}
			return scale;
		} else {
			return 100;
		}
	}

	public static void drawScaled(int cx, int cy, int x, int y, int orient,
			int defaultScale, boolean sound) {
		// Fits element 1 of screen 13 into a 110-pixel box.
		GameScreen.setBoundsRect(scaleRect, 13, 1, 0, 0);
		int scale = calcScale(110, 110, scaleRect);
		drawScaledEntry(scale, 13, 1, 0, 0, false);
	}

	public static void showItemMenu(int scale, int arg, int element,
			boolean ok) {
		drawScaledEntry(scale, 15, element, 0, 0, true);
	}

	/**
	 * Scaling is applied only when scale is not 100. With autoLoad, the sprite named by parameter
	 * 5 is loaded first if it is not loaded yet.
	 */
	public static void drawScaledEntry(int scale, int screen, int element, int x,
			int y, boolean autoLoad) {
		if (scale != 100) {
			GameCanvas.beginSlot(18, false);
			GameCanvas.slotArgs[18][1] = scale;
		}
		short sprIdx;
		if (autoLoad && (sprIdx = GameScreen.elementParams[screen][element][5]) >= 0
				&& GameScreen.sprites[sprIdx] != null
				&& !GameScreen.sprites[sprIdx].isLoaded()) {
			GameScreen.sprites[sprIdx].load();
		}
		GameScreen.drawElement(GameCanvas.graphics, screen,
				element, false, x, y);
		if (scale != 100) {
			GameCanvas.endSlot(18, false);
		}
	}

	/**
	 * Stored in world coordinates; drawExpansionAnim shifts it by the camera offset only for the
	 * draw and then puts the stored position back.
	 */
	public static Sprite2 expansionAnim;
	public static void drawExpansionAnim() {
		if (expansionAnim != null) {
			int savedX = expansionAnim.x;
			int savedY = expansionAnim.y;
			expansionAnim.x = savedX - GameScreen.offsetX;
			expansionAnim.y = savedY - GameScreen.offsetY;
			expansionAnim.draw();
			expansionAnim.x = savedX;
			expansionAnim.y = savedY;
		}
	}

	public static int landState;
	public static int[][] landTable;
	private static int landSelection;
	public static int landsBought;
	private static boolean landSoundPending;
	/**
	 * landsBought is the number of unlocked expansions minus 2, floored at 0, and picks the
	 * landTable row used for prices; for example, 5 unlocked gives row 3.
	 */
	public static void initLandScreen() {
		landState = 0;
		landSelection = -1;
		int m = 0;
		for (int i = 0; i < GameScreen.expansionLocked.length; i++) {
			if (!GameScreen.expansionLocked[i]) {
				m++;
			}
		}
		landsBought = m - 2;
		if (landsBought < 0) {
			landsBought = 0;
		}
	}

	/**
	 * Button 2 cancels the expansion. Button 5 pays with stat 2 at column 2, and button 11 with
	 * stat 3 at column 1. Returns whether any button is selected.
	 */
	public static boolean updateLandButtons() {
		boolean ok = (landSelection = GameScreen.selectOptionAt(39, 0, 15, 0, 0)) != -1;

		if (GameCanvas.keyPressed(0) && landSelection != -1) {
			switch (landSelection) {
			case 2:
				GameScreen.playSound(65);
				GameScreen.cancelExpansion();
				GameScreen.setState(0);
				break;
			case 5:
				buyLand(2);
				break;
			case 11:
				buyLand(1);
				break;
			default:
				break;
			}
		}

		return ok;
	}

	/**
	 * A cost of zero or less makes the land free. On a shortfall the matching stat's offer is
	 * shown and the failure sound plays. On success the expansion is unlocked and the reveal
	 * animation is started at the expansion tile's position, with its sound held back until frame
	 * 5.
	 */
	private static void buyLand(int type) {
		boolean ok = false;
		int sound = 83;
		int cost;

		if ((cost = landTable[landsBought][type]) <= 0) {
			ok = true;
		} else if (type == 1) {
			if (!(ok = changeStat(3, -cost))) {
				setStat(2, 3, cost);
			} else {
				sound = 67;
			}
		} else if (type == 2) {
			if (!(ok = changeStat(2, -cost))) {
				setStat(2, 2, cost);
			} else {
				sound = 67;
			}
		}

		if (ok) {
			GameScreen.expansionLocked[GameScreen.selectedExpansion] = false;
			landState = 1;
			expansionAnim = new Sprite2(GameScreen.sprites[109], 0, 0);
			expansionAnim.setAnim(0, 1);
			int tx = GameScreen.expansionTileX(GameScreen.selectedExpansion);
			int ty = GameScreen.expansionTileY(GameScreen.selectedExpansion);
			int px = GameScreen.tileToScreenX(tx, ty);
			int py = GameScreen.tileToScreenY(tx, ty);
			expansionAnim.x = px;
			expansionAnim.y = py;
			landSoundPending = true;
		} else {
			sound = 74;
		}

		if (sound >= 0) {
			GameScreen.playSound(sound);
		}
	}

	/**
	 * State 0 handles the buttons. State 1 plays the reveal and, when it finishes, completes the
	 * expansion, rebuilds the decor bonuses for the new land, reports the price from column 0 and
	 * returns to state 0.
	 */
	public static void updateLandScreen() {
		if (landState == 0) {
			updateLandButtons();
			return;
		}
		if (landState == 1) {
			GameScreen.updateExpansion();
			if (expansionAnim != null) {
				expansionAnim.update(GameCanvas.frameDelta);
				if (landSoundPending
						&& expansionAnim.getFrame() >= 5) {
					GameScreen.playSound(51);
					landSoundPending = false;
				}
				if (expansionAnim.isFinished()) {
					expansionAnim = null;
					GameScreen.completeExpansion(GameScreen.selectedExpansion);
					refreshBlockers();
					GameScreen.expansionDone = true;
					GameScreen.setState(0);
					GameScreen.reportStat(2, landTable[landsBought][0]);
					GameScreen.selectedExpansion = -1;
				}
			}
		}
	}

	public static void drawLandScreen() {
		if (landState == 0) {
			for (int i = 0; i < 16; i++) {
				short st = GameScreen.elements[39][i][0];

				if (st == 3) {
					String msg = null;
					int r;
					if (i == 7) {
						// A price of zero or less leaves the text null, so no number is shown for
						// that currency.
						if ((r = landTable[landsBought][2]) > 0) {
							msg = GameScreen.formatNumber(r);
						}
					} else if (i == 13) {
						if ((r = landTable[landsBought][1]) > 0) {
							msg = GameScreen.formatNumber(r);
						}
					}
					GameScreen.drawTextOffset(GameCanvas.graphics, msg, 39, i, 0, 0);
				} else if (st == 2) {
					GameScreen.drawElement(GameCanvas.graphics, 39,
							i, false, 0, 0);
				} else if (st == 1) {
					boolean sel = landSelection == i;
					GameScreen.drawButton(GameCanvas.graphics, 39,
							i, sel, false, 0, 0);
				}
			}
			return;
		}
		if (landState == 1) {
			GameScreen.drawExpansion();
		}
	}

	/**
	 * Draws the marker only for a valid index whose expansion is still locked.
	 */
	public static void drawExpansionMarker(int index) {
		if (index >= 0 && index < GameScreen.expansionLocked.length
				&& GameScreen.expansionLocked[index]) {
			int tx = GameScreen.expansionTileX(index);
			int ty = GameScreen.expansionTileY(index);
			GameScreen.setMarkerPos(GameScreen.tileToScreenX(tx, ty),
					GameScreen.tileToScreenY(tx, ty));
			int x = GameScreen.markerX - GameScreen.offsetX;
			int y = GameScreen.markerY - GameScreen.offsetY;
			GameScreen.sprites[14].drawFrame(GameCanvas.graphics, 30, x, y, 0);
		}
	}

	/**
	 * Total of all frame durations of the given animation on sprite 145.
	 */
	public static int getAnimLength(int unused, int anim) {
		int total = 0;
		int frames = GameScreen.sprites[145].getFrameCount(anim);
		for (int i = 0; i < frames; i++) {
			total += GameScreen.sprites[145].getFrameDuration(anim, i);
		}
		return total;
	}

	/**
	 * Subtracts frame durations from the last frame backwards and returns the frame where time
	 * runs out. With durations 2, 3, 4 and time 5, frame 2 leaves 1 and frame 1 goes to -2, so the
	 * result is 1. When time outlasts every frame the last index is returned, which is -1 for an
	 * empty animation.
	 */
	public static int findFrameFromEnd(int time, int unused, int anim) {
		int frames = GameScreen.sprites[145].getFrameCount(anim);
		for (int i = frames - 1; i >= 0; i--) {
			if ((time -= GameScreen.sprites[145].getFrameDuration(anim, i)) <= 0) {
				return i;
			}
		}
		return frames - 1;
	}

	private static int snowTimer;
	private static boolean snowActive;
	private static int snowFlakes[][];
	private static int snowSpawnTimer;
	/**
	 * Called every frame while no snow falls. After more than 54000 ms the timer restarts and snow
	 * begins with a 30 percent chance, so each roll is about a minute apart.
	 */
	public static void startSnow() {
		if (snowActive) {
			return;
		}
		if (snowTimer > 54000) {
			snowTimer = 0;
			if (GameCanvas.randomRange(0, 100) < 30) {
				snowTimer = 0;
				snowSpawnTimer = 0;
				snowActive = true;
				snowFlakes = new int[60][];
				GameScreen
						.log("Weather Snow=======================");
			}
		} else {
			snowTimer += GameCanvas.frameDelta;
		}
	}

	public static void stopSnow() {
		snowSpawnTimer = 0;
		snowActive = false;
		snowFlakes = null;
		snowTimer = 0;
		GameScreen.log("End Snow=======================");
	}

	/**
	 * snowTimer then counts the length of the fall. After 35000 ms no new flakes spawn, and the
	 * weather stops once every flake has left. A flake retires below its own bottom line or 15
	 * pixels past the right edge.
	 */
	public static void tickSnow() {
		if (!snowActive) {
			return;
		}
		boolean ending = (snowTimer += GameCanvas.frameDelta) > 35000;
		// flake: [active, type, x, y, vx, vy, bottom]
		int count = 0;
		for (int i = 0; i < snowFlakes.length; i++) {
			if (snowFlakes[i] == null) {
				continue;
			}
			if (snowFlakes[i][0] != 1) {
				continue;
			}
			if (snowFlakes[i][3] > snowFlakes[i][6]
					|| snowFlakes[i][2] > GameCanvas
							.getWidth() + 15) {
				snowFlakes[i][0] = 0;
				continue;
			}

			// A random push of 0 to 3 is added to the sideways drift each tick, so flakes wander
			// as they fall.
			int vx = snowFlakes[i][4]
					+ GameCanvas.randomRange(0, 3);
			int vy = snowFlakes[i][5];
			snowFlakes[i][2] += vx * 20 / 1000;
			snowFlakes[i][3] += vy * 20 / 1000;
			count++;
		}

		if (!ending) {
			if (snowSpawnTimer > 80) {
				int spawnCount = GameCanvas.randomRange(1,
						4);
				while (spawnCount-- > 0 && count < 60) {
					int idx = -1;
					for (int i = 0; i < snowFlakes.length; i++) {
						if (snowFlakes[i] == null
								|| snowFlakes[i][0] == 0) {
							idx = i;
						}
					}
					if (idx >= 0) {
						int sp[];
						if ((sp = snowFlakes[idx]) == null) {
							sp = new int[7];
						}

						int type = 1;
						boolean fast = false;
						boolean slow = false;
						int r;
						// 25 percent of flakes are type 0 and fall faster, 30 percent are type 2
						// and fall slower, and the remaining 45 percent are type 1.
						if ((r = GameCanvas.randomRange(0, 100)) < 25) {
							type = 0;
							fast = true;
						} else if (r < 55) {
							type = 2;
							slow = true;
						}
						int ang = GameCanvas
								.randomRange(40, 80);
						int vx = 180 * GameCanvas
								.sinTable((ang << 8) / 360) >> 8;
						int vy = 180 * GameCanvas.sinTable(
								GameCanvas.angleOffset
										- ((ang << 8) / 360)) >> 8;
						int hh = GameCanvas.getHeight();
						int bottom = hh;
						if (slow) {
							vy += GameCanvas.randomRange(0,
									10);
						}
						if (fast) {
							vy -= GameCanvas.randomRange(0,
									10);
						}
						// Slow flakes fall to the bottom of the screen; the others stop at a
						// random line in the lowest quarter.
						if (!slow) {
							bottom = GameCanvas.randomRange(
									hh - (hh >> 2),
									hh);
						}
						// Flakes drift right, so they start up to 50 pixels left of the screen and
						// 5 pixels above it.
						int x = GameCanvas.randomRange(0,
								GameCanvas.getWidth()) - 50;
						sp[0] = 1;
						sp[1] = type;
						sp[2] = x;
						sp[3] = -5;
						sp[4] = vx;
						sp[5] = vy;
						sp[6] = bottom;
						snowFlakes[idx] = sp;
						count++;
						snowSpawnTimer = 0;
					}
				}
				return;
			}
			snowSpawnTimer += GameCanvas.frameDelta;
			return;
		}
		if (count <= 0) {
			stopSnow();
		}
	}

	public static void drawSnow() {
		if (!snowActive) {
			return;
		}
		// Snow keeps moving while effects are off; only its drawing is skipped.
		if (!GameScreen.effectsEnabled) {
			return;
		}
		if (snowFlakes != null) {
			for (int i = 0; i < snowFlakes.length; i++) {
				if (snowFlakes[i] == null) {
					continue;
				}
				if (snowFlakes[i][0] != 1) {
					continue;
				}
				GameScreen.sprites[138].drawFrame(GameCanvas.graphics,
					snowFlakes[i][1], snowFlakes[i][2], snowFlakes[i][3], 0);
			}
		}
	}

	private static int nightTimer;
	/**
	 * Every 24000 ms, with a 50 percent chance, tries to bring back a snowball on layer 6. If none
	 * comes back, a new snow object is created on a free tile. The timer restarts whether or not
	 * the roll succeeds.
	 */
	public static void tickNight() {
		if (nightTimer < 24000) {
			nightTimer += GameCanvas.frameDelta;
			return;
		}
		if (GameCanvas.randomRange(0, 100) < 50) {
			boolean found = false;
			for (Actor a = Actor.getLayerHead(6); a != null; a = a.next) {
				if (a.isSnowType()) {
					boolean ok = false;
					if (a.isSnowball()) {
						ok = a.bringBack();
					}
					if (ok) {
						found = true;
						break;
					}
				}
			}
			if (!found) {
				Actor.createSnowThing(true).placeOnFreeTile();
			}
		}
		nightTimer = 0;
	}

	public static void noop() {
	}

	/**
	 * Clears every alarm of every neighbor that is due. An alarm in column 3 adds a visitor only
	 * while the building type from buildingTable row 22 exists; otherwise it is cleared without
	 * counting. A save is requested when at least one alarm fired.
	 */
	public static void tickNeighborAlarms() {
		long ct = GameScreen.currentTime();
		int changed = 0;
		for (int i = 0; GameScreen.neighborAlarms != null
				&& i < GameScreen.neighborAlarms.length; i++) {
			for (int j = 0; j < 4; j++) {
				if (GameScreen.neighborAlarms[i][j] != 0L
						&& ct >= GameScreen.neighborAlarms[i][j]) {
					if (j == 3) {
						if (Actor.findById(GameScreen.buildingTable[22][0], 2) == null) {
							GameScreen.neighborAlarms[i][j] = 0L;
							continue;
						}
						GameScreen.visitorCount = ++GameScreen.visitorTotal;
						if (GameScreen.isHomeVillage()) {
							GameScreen.homeVisitorCount = GameScreen.visitorCount;
						}
					}
					changed++;
					GameScreen.neighborAlarms[i][j] = 0L;
				}
			}
		}

		if (changed > 0) {
			GameScreen.requestSave(16);
		}
	}

	/**
	 * Neighbor types above 4 map to neighborTimers index type - 5, so type 6 uses index 1. Callers
	 * with a type of 4 or below must pass val themselves. Once 24 hours have passed, the gift time
	 * is stamped, a new alarm set, the record saved and message 3159 shown, with the text id at
	 * index + 3280.
	 */
	public static long[] loadSocialRecord(int uid, long[] val) {
		int index = GameScreen.getNeighborType(uid);
		if (val == null && index > 4) {
			val = parseRecord(GameScreen.neighborTimers[index - 4 - 1]);
		}
		if (GameScreen.currentTime() - val[1] >= 86400000L
				&& index > 4) {
			val[1] = GameScreen.currentTime();
			GameScreen.neighborAlarms[index - 4 - 1][1] = val[1]
					+ GameCanvas.randomRange(2, 19) * 60 * 60 * 1000;
			saveRecord(val, uid, true);
			String text = GameScreen.getText(index + 3285
					- 4 - 1);
			screenText = text;
			showWithFlag(0, 3159, null, true);
		}
		return val;
	}

	public static boolean hasSocialTimer(int uid) {
		boolean ready = false;
		int index = GameScreen.getNeighborType(uid);
		if (index > 4) {
			if (GameScreen.currentTime() - parseRecord(GameScreen.neighborTimers[index - 4 - 1])[1] >= 86400000L) {
				ready = true;
			}
		}
		return ready;
	}

	public static boolean isLocked() {
		return false;
	}

	/**
	 * Writes four longs as "a,b,c,d," (the trailing comma is what parseRecord splits on). Type 4
	 * stores the player's own record, types above 4 a neighbor slot, and type 1 the friend entry
	 * keyed by playerKey.
	 */
	public static void saveRecord(long[] val, int uid, boolean save) {
		String record = "";
		String key = GameScreen.playerKey;

		for (int i = 0; i <= 3; i++) {
			record = record + val[i] + ",";
		}

		int rowIdx;
		if ((rowIdx = GameScreen.getNeighborType(uid)) == 4) {
			GameScreen.ownTimer = record;
			if (save) {
				GameScreen.requestSave(16);
			}
		} else if (rowIdx > 4) {
			GameScreen.neighborTimers[rowIdx - 4 - 1] = record;
			if (save) {
				GameScreen.requestSave(16);
			}
		} else if (rowIdx == 1) {
			storeFriend(key, record, save);
			GameScreen
					.log("==========    Seshat_PutData going to save    ============="
							+ record);
		}
	}

	/**
	 * Needs four comma-terminated fields; "5,10,0,7," gives 5, 10, 0 and 7. A null string gives
	 * four zeros. A missing comma makes indexOf return -1, and substring then throws.
	 */
	public static long[] parseRecord(String s) {
		long val[] = new long[4];
		int index = -1;

		for (int i = 0; s != null && i <= 3; i++) {
			int start = index + 1;
			index = s.indexOf(",", start);
			val[i] = Long.parseLong(s.substring(start, index));
		}
		return val;
	}

	/**
	 * friendTimers is a flat list of key and value pairs, and the index of the value is returned;
	 * for example, a key at index 2 gives 3.
	 */
	public static int findFriendIndex(String key) {
		if (key != null && GameScreen.friendTimers != null
				&& GameScreen.friendTimers.length > 1) {
			for (int i = 0; i < GameScreen.friendTimers.length; i += 2) {
				if (GameScreen.friendTimers[i] != null
						&& GameScreen.friendTimers[i].equals(key)) {
					return i + 1;
				}
			}
		}
		return -1;
	}

	private static void storeFriend(String key, String value, boolean save) {
		GameScreen
				.log("==========    Social_Save_Friends_Timer    =============");
		int idx;
		if ((idx = findFriendIndex(key)) != -1) {
			GameScreen.log("==========    Found index    =============" + idx);
			GameScreen.friendTimers[idx] = value;
		} else {
			GameScreen
					.log("==========    not find index    =============");

			// A new friend pair is put in front of the existing pairs.
			int size = GameScreen.friendTimers == null ? 2 : GameScreen.friendTimers.length + 2;
			String temp[] = new String[size];

			temp[0] = key;
			temp[1] = value;
			if (GameScreen.friendTimers != null) {
				System.arraycopy(
						GameScreen.friendTimers, 0, temp, 2, GameScreen.friendTimers.length);
			}
			GameScreen.friendTimers = temp;
		}
		// With save set, all pairs are joined as key|value| and the result is written to the log.
		if (save) {
			String all = "";
			for (int i = 0; i < GameScreen.friendTimers.length; i += 2) {
				all = all + GameScreen.friendTimers[i] + "|";
				all = all + GameScreen.friendTimers[i + 1] + "|";
			}
			GameScreen
					.log("==========    Seshat_PutData going to save    ============="
							+ all);
		}
	}

	public static int zeroValue() {
		return 0;
	}

	public static int currentTime() {
		return -1;
	}

	public static boolean isOnline() {
		return false;
	}

	/**
	 * Reads, in order: the header, the int at offset 8, unitCounts from offset 12, kindLevels, a
	 * 4-byte field, slotStates in rows of 2, and slotTimers. Each read returns the next offset.
	 * The arrays passed are the ones created by initCounts and initSlots.
	 */
	public static boolean loadSave(byte[] data) {
		if (!GameScreen.validateSave(data)) {
			return false;
		}
		GameScreen.readHeader(data);

		GameCanvas.readInt(data, 8);
		int start = GameScreen.readInts(unitCounts, 1,
				data, 12);
		start = GameScreen.readInts(kindLevels, 1,
				data, start);
		GameCanvas.readInt(data, start);
		start += 4;
		start = GameScreen.readIntTable(slotStates, 2,
				data, start);
		GameScreen.readLongs(slotTimers, 1, data, start);
		return true;
	}

	/**
	 * Handles a shortfall of stat type against amount. Nothing happens when the displayed value
	 * already covers it. Otherwise the missing part is offered: stats 2 and 3 open the store when
	 * it is available or show a message, and stat 5 shows a dialog in the given state. For
	 * example, 40 shown against 100 offers 60.
	 */
	public static void setStat(int state, int type, int amount) {
		if (getStat(type) >= amount) {
			return;
		}

		int needed = amount - getStat(type);
		int val[] = { needed };
		if (type == 2) {
			if (GameScreen.storeAvailable) {
				GameScreen.openStore(false, false, needed);
				return;
			}

			showWithFlag(0, 249, val, true);
			return;
		}
		if (type == 3) {
			if (GameScreen.storeAvailable) {
				GameScreen.openStore(true, false, needed);
				return;
			}

			showWithFlag(0, 248, val, true);
			return;
		}
		if (type == 5) {
			showWithFlag(state, 3346, val, true);
		}
	}

	static {
		// scaleRect is the scratch rectangle that drawScaled fills before computing a scale.
		MAX_LEVEL = 6;
		scaleRect = new int[4];
	}
}
