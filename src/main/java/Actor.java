// An object of the village: kind 1 building, 2 creature, 3 animal, 4 decoration,
// 5 visitor, 6 snow thing, 7 the breeding building. Layers: 2 buildings, farms and
// animals; 3 decorations; 4 creatures; 6 snow things.
public class Actor
{
	/**
	 * Heads of the seven singly linked layer lists, indexed by layer; each list is chained through
	 * next, and updateVillage walks them in index order.
	 */
	public static Actor[] layerHeads = new Actor[7];
	/**
	 * Cursor shared by resetIter, iterDone and iterNextMatch, so only one walk over the layers can
	 * be in progress at a time.
	 */
	private static int iterLayer;
	private static Actor iterNode;

	public Actor next;
	public int typeId;
	public int template;
	public int kind;
	public int row;
	public int layer;
	public int spriteId;
	public int animFrame = -1;
	public int positionX;
	public int positionY;
	public int tileX;
	public int tileY;
	public int tileWidth = 1;
	public int tileHeight = 1;
	public int screenX;
	public int screenY;
	public int[] bounds = new int[4];
	public int state;
	public Sprite2 sprite;
	public Sprite2 anim;
	public Sprite2[] parts = new Sprite2[4];
	public int[] offsets = new int[16];
	public int palette;
	public int level = 1;
	public int task = -1;
	public long readyTime;
	private int flags;
	private int bonus;
	private boolean linked;

	public static Actor getLayerHead(int l) {
		return layerHeads[l];
	}

	/**
	 * Appends at the tail by walking the whole list, so the actors of a layer keep the order they
	 * were added in. next is cleared first so that a reused actor does not bring its old followers
	 * along.
	 */
	public static void addToLayer(Actor a, int l) {
		a.layer = l;
		a.next = null;
		if (layerHeads[l] == null) {
			layerHeads[l] = a;
			return;
		}
		Actor last = layerHeads[l];
		while (last.next != null) {
			last = last.next;
		}
		last.next = a;
	}

	/**
	 * Unlinks by the layer recorded in addToLayer; an actor that is not in that list is left as
	 * is. Its own next is kept, so a loop that already read it can go on to the following actor.
	 */
	public static void removeFromLayer(Actor a) {
		if (layerHeads[a.layer] == a) {
			layerHeads[a.layer] = a.next;
			return;
		}
		for (Actor p = layerHeads[a.layer]; p != null; p = p.next) {
			if (p.next == a) {
				p.next = a.next;
				return;
			}
		}
	}

	// 51 for an id of gridI, 5 for one of costTable, -1 else
	public static int categoryOf(int id) {
		if (GameState.indexOfRow(GameScreen.gridI, 0, id) >= 0) {
			return 51;
		}
		if (GameState.indexOfRow(GameScreen.costTable, 0, id) >= 0) {
			return 5;
		}
		return -1;
	}

	public static Actor findById(int id) {
		for (int l = 0; l < layerHeads.length; l++) {
			Actor a = findById(id, l);
			if (a != null) {
				return a;
			}
		}
		return null;
	}

	/**
	 * Returns the first match by typeId in list order, so with several actors of one type the
	 * earliest in the list wins, including one that placeAnimal prepended.
	 */
	public static Actor findById(int id, int layer) {
		for (Actor a = layerHeads[layer]; a != null; a = a.next) {
			if (a.typeId == id) {
				return a;
			}
		}
		return null;
	}

	public static void resetIter() {
		iterLayer = 0;
		iterNode = layerHeads[0];
	}

	/**
	 * Must be called before each iterNextMatch. It skips empty layers and the ends of lists, which
	 * iterNextMatch does not cross, and returns true once the last layer is used up.
	 */
	public static boolean iterDone() {
		while (iterNode == null && iterLayer < layerHeads.length - 1) {
			iterNode = layerHeads[++iterLayer];
		}
		return iterNode == null;
	}

	/**
	 * Always advances the cursor by one. A node whose typeId differs from id gives null rather
	 * than being skipped, so callers loop on iterDone and test each result; an id of -1 matches
	 * every actor.
	 */
	public static Actor iterNextMatch(int id) {
		Actor a = iterNode;
		if (a == null) {
			return null;
		}
		iterNode = a.next;
		return id == -1 || a.typeId == id ? a : null;
	}

	// a neighbour's visitor: a creature of the first kind that stands where it is set
	public static Actor createVisitor(boolean walks) {
		Creature c = Creature.create(GameScreen.gridI[0][0]);
		c.kind = 5;
		return c;
	}

	// a snow thing of the night: a snowball, or a snowman that stands
	public static Actor createSnowThing(boolean snowball) {
		Actor a = new Actor();
		a.kind = 6;
		a.typeId = snowball ? 1 : 0;
		a.setSprite(snowball ? 139 : 140, 0);
		addToLayer(a, 6);
		return a;
	}

	/**
	 * Draws nothing for a null sprite or for one with no animation set (anim below 0).
	 */
	public static void drawSprite(Sprite2 s, int x, int y) {
		if (s != null && s.anim >= 0) {
			s.sprite.drawAnimFrame(GameCanvas.graphics, s.anim, s.getFrame(), x, y, 0);
		}
	}

	/**
	 * anim and sprite are the same Sprite2 here, so later setAnimation calls change what render
	 * draws; bounds follow the new sprite's first frame.
	 */
	public final void setSprite(int id, int a) {
		spriteId = id;
		sprite = new Sprite2(GameScreen.sprites[id], 0, 0);
		anim = sprite;
		sprite.setAnim(a, -1);
		computeBounds();
	}

	/**
	 * The draw list is rebuilt every village frame from these calls, and an actor with flag 64 is
	 * advanced but not drawn. Flag 512 is dropped after the tick, so one set by a tap later in the
	 * same frame lasts until the next tick.
	 */
	public void tick() {
		advance(GameCanvas.frameDelta);
		if (!hasFlags(64)) {
			GameScreen.addActor(this);
		}
		clearFlags(512);
	}

	/**
	 * A building whose readyTime has passed gets a gold dot above the top of its frame. The
	 * selection box sits 2 pixels outside bounds on each side.
	 */
	public void render(boolean selected) {
		updateScreenPos();
		drawSprite(sprite, screenX, screenY);
		if (isBuilding() && GameScreen.currentTime() >= readyTime) {
			GameCanvas.graphics.setColor(0xffd700);
			GameCanvas.graphics.fillArc(screenX - 6, screenY + bounds[1] - 14, 12, 12, 0, 360);
		}
		if (selected) {
			GameCanvas.graphics.setColor(0xffffff);
			GameCanvas.graphics.drawRect(screenX + bounds[0] - 2, screenY + bounds[1] - 2,
					bounds[2] - bounds[0] + 3, bounds[3] - bounds[1] + 3);
		}
	}

	public final void advance(int ms) {
		if (sprite != null) {
			sprite.update(ms);
		}
	}

	public final void updateScreenPos() {
		screenX = positionX - GameScreen.offsetX;
		screenY = positionY - GameScreen.offsetY;
	}

	/**
	 * bounds gets frame 0's rect with zero offsets as [left, top, right, bottom]; render,
	 * getCenter and GameScreen.actorAt add positionX and positionY to it.
	 */
	public final void computeBounds() {
		GameScreen.sprites[spriteId].getFrameRect(bounds, 0, 0, 0, 0, 0);
	}

	public final boolean isFarm() {
		return kind == 3;
	}

	public final boolean isBuilding() {
		return kind == 1;
	}

	public final boolean isBreedingBuilding() {
		return kind == 7;
	}

	public final boolean isNeighbor() {
		return kind == 5;
	}

	public final boolean isCreature() {
		return kind == 2;
	}

	public final boolean isFree() {
		return !hasFlags(64);
	}

	public final boolean isSnowType() {
		return kind == 6;
	}

	public final boolean isSnowball() {
		return kind == 6 && typeId == 1;
	}

	/**
	 * True only when every bit of f is set, so hasFlags(3) needs both bit 1 and bit 2.
	 */
	public final boolean hasFlags(int f) {
		return (flags & f) == f;
	}

	public final void setFlags(int f) {
		flags |= f;
	}

	public final void clearFlags(int f) {
		flags &= ~f;
	}

	public final void clearFlag(int f) {
		clearFlags(f);
	}

	public final void setLinked(boolean on) {
		linked = on;
	}

	// in tiles
	public final boolean overlapsRect(int x, int y, int w, int h) {
		// Uses half-open tile ranges: an actor at tileX 2 with width 2 covers tiles 2 and 3, so a
		// rect starting at x 4 does not overlap it.
		return tileX < x + w && x < tileX + tileWidth && tileY < y + h && y < tileY + tileHeight;
	}

	public final void setTilePos(int x, int y) {
		tileX = x;
		tileY = y;
	}

	public final void snapToTile() {
		setPosition(GameScreen.tileToScreenX(tileX, tileY), GameScreen.tileToScreenY(tileX, tileY));
	}

	public final void setPosition(int x, int y) {
		positionX = x;
		positionY = y;
	}

	/**
	 * y is the middle of the frame's vertical extent: with bounds[1] at -40 and bounds[3] at 0,
	 * the centre is 20 pixels above positionY.
	 */
	public final void getCenter(int[] c) {
		c[0] = positionX;
		c[1] = positionY + ((bounds[1] + bounds[3]) >> 1);
	}

	// the decoration bonus a building or farm carries
	public final void resetBonus() {
		bonus = 0;
	}

	public final void addBonus(int d) {
		bonus += d;
	}

	public final int getBonus() {
		return bonus;
	}

	// the bonus a decoration gives the buildings within 3 tiles
	public final int getDecorBonus() {
		return GameScreen.decorTable[row][4];
	}

	// coins an animal gives a period at its kind's level, with the decoration bonus
	public final int getOutput() {
		// Multiplies before dividing so the percent is not lost: a base of 10 at level 2 with a
		// bonus of 25 gives 10 * 2 * 125 / 100 = 25.
		return GameScreen.animalTable[row][11] * GameState.getLevelOf(typeId) * (100 + bonus) / 100;
	}

	public final void setTask(int t) {
		task = t;
	}

	public final int getTypeId() {
		return typeId;
	}

	/**
	 * Also sets the four offset pairs in offsets[8..15]. Each x is 25 and the ys step by -6,
	 * giving (25,0), (25,-6), (25,-12) and (25,-18).
	 */
	public final void setAnimation(int a) {
		anim.setAnim(a, -1);
		for (int k = 0; k < 4; k++) {
			offsets[8 + (k << 1)] = 25;
			offsets[9 + (k << 1)] = -k * 6;
		}
	}

	public final void setNextAnimation(int a) {
		anim.setAnimDirect(a);
	}

	public final void setLevel(int l) {
		level = l;
	}

	// a hidden snowball comes back; false when it is already out
	public final boolean bringBack() {
		if (!hasFlags(64)) {
			return false;
		}
		clearFlags(64);
		placeOnFreeTile();
		return true;
	}

	// set down on a free tile
	public final void placeOnFreeTile() {
		// Tries up to 100 random tiles, each in 0..23 because randomRange is half-open. Mask 79
		// includes the water, locked-land and built-on bits. If all 100 tries are blocked, the
		// actor keeps its previous tile and position. The chosen cell is not marked as occupied
		// here.
		for (int i = 0; i < 100; i++) {
			int x = GameCanvas.randomRange(0, GameScreen.getMapWidth());
			int y = GameCanvas.randomRange(0, GameScreen.getMapHeight());
			if (!GameScreen.hasFlag(x, y, 79)) {
				setTilePos(x, y);
				snapToTile();
				return;
			}
		}
	}
}
