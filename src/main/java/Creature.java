/**
 * A wandering map creature driven by a small state machine: 0 is new and goes idle on its first
 * tick, 1 is idle, 2 is walking and 3 is startled. createOfCategory builds it from a table row
 * that gives its step interval, sprite, base animation and ground frame, then gives it a random
 * facing. Each tick advances the actor, handles a tap (flag 512), steps the state machine and,
 * while walking, moves the creature by fixed screen offsets, checking tiles with isWalkable.
 * nextTile returns its result through the shared static nextX/nextY, so callers read them right
 * after the call. Facings 4 to 7 choose animations offset from firstAnim: walk +0..+3, startle +4,
 * idle +5..+8.
 */
public final class Creature extends Actor {

    /**
     * Scratch output of nextTile, overwritten on every call, so read these before calling nextTile
     * again.
     */
    private static int nextX;
    private static int nextY;

    /**
     * Time in frame-delta units that must build up before one movement step. createOfCategory
     * replaces it with 10000 / speed, so a speed of 125 gives 80 and a speed of 200 gives 50.
     */
    private int tickInterval = 80;

    /**
     * Frame delta gathered toward tickInterval; only the remainder is kept after each step.
     */
    private int tickAccum;

    /**
     * Facing, one of 4 to 7 as listed above nextTile.
     */
    private int dir;

    /**
     * Screen position of the tile the walk is heading for; -1 until the first startIdle or
     * aimAhead.
     */
    private int aimX;

    private int aimY;

    /**
     * Base animation index that every animation choice here is offset from.
     */
    private int firstAnim;

    /**
     * Random walk length of 8000 to 12000 time units, after which walking may stop.
     */
    private int walkTime;

    /**
     * Set when walking starts; state 3 compares it with idleSince to choose the state to return
     * to.
     */
    private long walkSince;

    /**
     * Reset by turn and on walk start; gates the 3000-unit direction change while walking.
     */
    private long lastTurn;

    private long idleSince;

    /**
     * Time of the last startle; a tap within 2000 units of it does not startle again.
     */
    private long startledAt;

    /**
     * Stored by setMode; -1 until set.
     */
    public int mode = -1;

    /**
     * Scratch lists filled by pickDirection. The current facing is skipped, so at most three
     * entries are used out of four.
     */
    private static int[] nearDirs;

    private static int[] farDirs;

    static {
        nearDirs = new int[4];
        farDirs = new int[4];
    }

    /**
     * Returns null when Actor.categoryOf gives a negative category.
     */
    public static final Creature create(int id) {
        int cat = Actor.categoryOf(id);
        if (cat >= 0) {
            return createOfCategory(cat, id);
        }
        return null;
    }

    /**
     * For category 51 the row comes from GameScreen.gridI, for category 5 from
     * GameScreen.costTable, matched on column 0 equal to id. Column 5 gives speed, column 1 the
     * sprite id, column 2 firstAnim and column 3 the ground frame. With no matching row or any
     * other category, those fields keep their initial values.
     */
    public static final Creature createOfCategory(int cat, int id) {
        Creature c = new Creature();
        c.template = cat;
        c.typeId = id;
        c.tileWidth = 1;
        c.tileHeight = 1;
        c.kind = 2;
        if (cat == 51) {
            int idx = GameState.indexOfRow(GameScreen.gridI, 0, id);
            if (idx >= 0) {
                int val = GameScreen.gridI[idx][5];
                // A speed of zero or less keeps the default interval and avoids dividing by zero.
                if (val > 0) {
                    c.tickInterval = 10000 / val;
                }
                c.spriteId = GameScreen.gridI[idx][1];
                c.firstAnim = GameScreen.gridI[idx][2];
                c.animFrame = GameScreen.gridI[idx][3];
            }
        } else if (cat == 5) {
            int idx2 = GameState.indexOfRow(GameScreen.costTable, 0, id);
            if (idx2 >= 0) {
                int val2 = GameScreen.costTable[idx2][5];
                if (val2 > 0) {
                    c.tickInterval = 10000 / val2;
                }
                c.spriteId = GameScreen.costTable[idx2][1];
                c.firstAnim = GameScreen.costTable[idx2][2];
                c.animFrame = GameScreen.costTable[idx2][3];
            }
        }
        // -1 marks that there is no target yet; state 0 sets a real one on the first tick.
        c.aimX = c.aimY = -1;
        c.state = 0;
        c.dir = randomDirection();
        int ds = c.idleAnim(c.dir);
        c.sprite = new Sprite2(GameScreen.sprites[c.spriteId], 0, 0);
        c.sprite.setAnim(ds, -1);
        c.setLinked(true);
        c.setFlags(4);
        c.computeBounds();
        Actor.addToLayer(c, 4);
        return c;
    }

    /**
     * Maps a random value to a facing: 0 to 4, 1 to 5, 2 to 6, anything else to 7.
     */
    private static int randomDirection() {
        int r = GameCanvas.randomRange(0, 4);
        switch (r) {
            case 0:
                return 4;

            case 1:
                return 5;

            case 2:
                return 6;

            default:
                return 7;
        }
    }

    /**
     * Idle animations, in reverse order of facing: with firstAnim 10, facing 5 gives 17 and facing
     * 7 gives 15.
     */
    private int idleAnim(int dir) {
        switch (dir) {
            case 4:
                return 8 + this.firstAnim;

            case 5:
                return 7 + this.firstAnim;

            case 6:
                return 6 + this.firstAnim;

            default:
                return 5 + this.firstAnim;
        }
    }

    /**
     * Walk animations follow the same reversed order with no offset: with firstAnim 10, facing 4
     * gives 13 and facing 7 gives 10.
     */
    private int walkAnim(int dir) {
        switch (dir) {
            case 4:
                return 3 + this.firstAnim;

            case 5:
                return 2 + this.firstAnim;

            case 6:
                return 1 + this.firstAnim;

            default:
                return this.firstAnim;
        }
    }

    // Directions: 4 = up, 5 = right, 6 = left, 7 = down (in tile coordinates)
    private static void nextTile(int x, int y, int dir) {
        // Any other facing leaves nextX/nextY as the previous call set them.
        switch (dir) {
            case 4:
                Creature.nextX = x;
                Creature.nextY = y - 1;
                break;

            case 5:
                Creature.nextX = x + 1;
                Creature.nextY = y;
                break;

            case 6:
                Creature.nextX = x - 1;
                Creature.nextY = y;
                break;

            case 7:
                Creature.nextX = x;
                Creature.nextY = y + 1;
                break;
        }
    }

    /**
     * Flags 64 and 65536 always change together; flag 64 also stops tick from re-adding the
     * creature to GameScreen.
     */
    public final void setMode(boolean on, int mode) {
        this.mode = mode;
        if (on) {
            this.setFlags(64);
            this.setFlags(65536);
        } else {
            this.clearFlags(64);
            this.clearFlags(65536);
        }
    }

    /**
     * Aims at the creature's own position, so there is no pending target while idle.
     */
    public final void startIdle() {
        this.dir = randomDirection();
        int ds = this.idleAnim(this.dir);
        this.sprite.setAnim(ds, -1);
        this.aimX = this.positionX;
        this.aimY = this.positionY;
        this.idleSince = GameScreen.currentTime();
        this.state = 1;
    }

    /**
     * Plays animation firstAnim + 4 with count 1; state 3 waits for it to finish. The idle and
     * walk timers stay as they were.
     */
    private void startle() {
        int ds = 4 + this.firstAnim;
        this.sprite.setAnim(ds, 1);
        this.startledAt = GameScreen.currentTime();
        this.state = 3;
    }

    /**
     * Besides changing facing, animation and target, this restarts the 3000-unit turn timer.
     */
    private void turn(int d) {
        this.dir = d;
        this.aimAhead(this.dir);
        int ds = this.walkAnim(this.dir);
        this.sprite.setAnim(ds, -1);
        this.lastTurn = GameScreen.currentTime();
    }

    /**
     * Converts the tile next to the current tile, in direction dir, into screen coordinates.
     */
    private void aimAhead(int dir) {
        Creature.nextTile(this.tileX, this.tileY, dir);
        this.aimX = GameScreen.tileToScreenX(Creature.nextX, Creature.nextY);
        this.aimY = GameScreen.tileToScreenY(Creature.nextX, Creature.nextY);
    }

    /**
     * A tile is walkable only if it lies inside the map and GameScreen.hasFlag(x, y, 79) is false.
     */
    private static boolean isWalkable(int x, int y) {
        if (x >= 0 && x < GameScreen.getMapWidth() && y >= 0 && y < GameScreen.getMapHeight() && !GameScreen.hasFlag(x, y, 79)) {
            return true;
        }
        return false;
    }

    // Picks a new direction, preferring ones with two free tiles ahead; returns -1 if none.
    private int pickDirection(boolean isIdle) {
        // Starts from the current facing, so when consider ends up false the current facing comes
        // back unchanged.
        int checkDir = this.dir;
        int myX = this.tileX;
        int myY = this.tileY;
        int nearCount = 0;
        int farCount = 0;
        boolean n2_can = false;
        boolean e2_can = false;
        boolean w2_can = false;
        boolean s2_can = false;
        // For each facing except the current one, an open next tile makes it a near option, and an
        // open tile two away also makes it a far option.
        if (this.dir != 4 && Creature.isWalkable(myX, myY - 1)) {
            Creature.nearDirs[nearCount++] = 4;
            if (Creature.isWalkable(myX, myY - 2)) {
                Creature.farDirs[farCount++] = 4;
                n2_can = true;
            }
        }
        if (this.dir != 5 && Creature.isWalkable(myX + 1, myY)) {
            Creature.nearDirs[nearCount++] = 5;
            if (Creature.isWalkable(myX + 2, myY)) {
                Creature.farDirs[farCount++] = 5;
                e2_can = true;
            }
        }
        if (this.dir != 6 && Creature.isWalkable(myX - 1, myY)) {
            Creature.nearDirs[nearCount++] = 6;
            if (Creature.isWalkable(myX - 2, myY)) {
                Creature.farDirs[farCount++] = 6;
                w2_can = true;
            }
        }
        if (this.dir != 7 && Creature.isWalkable(myX, myY + 1)) {
            Creature.nearDirs[nearCount++] = 7;
            if (Creature.isWalkable(myX, myY + 2)) {
                Creature.farDirs[farCount++] = 7;
                s2_can = true;
            }
        }
        boolean consider = true;
        // On the periodic check while walking, the creature keeps its facing unless at least two
        // far options exist, and even then only half the time.
        if (isIdle && this.dir != -1) {
            if (farCount > 1) {
                if (GameCanvas.randomRange(0, 1000) < 500) {
                    consider = false;
                }
            } else {
                consider = false;
            }
        }
        if (consider) {
            // It prefers a perpendicular direction with two open tiles, picking at random when
            // both qualify, then the reverse direction. For example, heading 4 with only east open
            // two tiles ahead gives 5. Anything else yields -1.
            switch (checkDir) {
                case 4:
                case 7:
                    if (w2_can && e2_can) {
                        checkDir = 6;
                        if (GameCanvas.randomRange(0, 100) < 50) {
                            checkDir = 5;
                        }
                    } else if (w2_can) {
                        checkDir = 6;
                    } else if (e2_can) {
                        checkDir = 5;
                    } else if (checkDir == 4 && s2_can) {
                        checkDir = 7;
                    } else if (checkDir == 7 && n2_can) {
                        checkDir = 4;
                    } else {
                        checkDir = -1;
                    }
                    break;

                case 5:
                case 6:
                    if (n2_can && s2_can) {
                        checkDir = 4;
                        if (GameCanvas.randomRange(0, 100) < 50) {
                            checkDir = 7;
                        }
                    } else if (n2_can) {
                        checkDir = 4;
                    } else if (s2_can) {
                        checkDir = 7;
                    } else if (checkDir == 5 && w2_can) {
                        checkDir = 6;
                    } else if (checkDir == 6 && e2_can) {
                        checkDir = 5;
                    } else {
                        checkDir = -1;
                    }
                    break;
            }
            // Fallback: a random far option, else a random near option. With neither, the result
            // stays -1.
            if (checkDir == -1) {
                if (farCount > 0) {
                    checkDir = Creature.farDirs[GameCanvas.randomRange(0, farCount)];
                } else if (nearCount > 0) {
                    checkDir = Creature.nearDirs[GameCanvas.randomRange(0, nearCount)];
                }
            }
        }
        return checkDir;
    }

    /**
     * The time check reads startledAt from before this tick, so a second tap within 2000 units
     * does not startle again. Any tap still removes the actor, fires finish callback 18 with
     * typeId and stops the re-add at the end.
     */
    public final void tick() {
        this.advance(GameCanvas.frameDelta);
        boolean tapped = this.hasFlags(512);
        boolean caught = false;
        if (tapped) {
            long ago = GameScreen.currentTime() - this.startledAt;
            if (ago < 2000L) {
                tapped = false;
            }
            caught = true;
            GameScreen.removeActor(this);
            GameScreen.checkFinishCallback(18, this.typeId);
        }
        switch (this.state) {
            case 0:
                this.startIdle();
                break;

            case 1:
                if (tapped) {
                    this.startle();
                    break;
                }
                // An idle creature whose typeId matches gridI[0][0] does nothing while
                // GameScreen.isActive.
                if (GameScreen.isActive() && this.typeId == GameScreen.gridI[0][0]) {
                    break;
                }
                // Once the current animation finishes, walking starts: aim one tile ahead, switch
                // to the walk animation, start both timers and draw a walk length.
                if (this.sprite.status >= 0) {
                    if (this.sprite.isFinished()) {
                        this.aimAhead(this.dir);
                        int ds = this.walkAnim(this.dir);
                        this.sprite.setAnim(ds, -1);
                        this.walkSince = GameScreen.currentTime();
                        this.lastTurn = GameScreen.currentTime();
                        this.walkTime = GameCanvas.randomRange(8000, 12000);
                        this.state = 2;
                    }
                } else if (this.sprite.status < 0) {
                    // After 3000 units idle this always happens, and between 1500 and 3000 with a
                    // 2-in-1000 chance per tick. The primary animation is set again with count 1
                    // instead of -1, and the secondary animation is kept, so the branch above,
                    // which only acts when status is non-negative, can pick it up.
                    boolean pickTurn = false;
                    long idleDur = GameScreen.currentTime() - this.idleSince;
                    if (idleDur >= 3000L) {
                        pickTurn = true;
                    } else if (idleDur >= 1500L) {
                        if (GameCanvas.randomRange(0, 1000) < 2) {
                            pickTurn = true;
                        }
                    }
                    if (pickTurn) {
                        int curLoop = this.sprite.primaryAnim;
                        int subDs = this.sprite.secondaryAnim;
                        this.sprite.setAnim(-1, 1);
                        this.sprite.setAnim(curLoop, 1);
                        this.sprite.setAnimDirect(subDs);
                    }
                }
                break;

            case 2:
                if (tapped) {
                    this.startle();
                    break;
                }
                // Movement is throttled. With interval 80 and an accumulated 95, one step runs and
                // 15 carries over.
                this.tickAccum += GameCanvas.frameDelta;
                if (this.tickAccum < this.tickInterval) {
                    break;
                }
                this.tickAccum %= this.tickInterval;
                int deltaX = this.aimX - this.positionX;
                int deltaY = this.aimY - this.positionY;
                // Counts as arrived when the squared distance to the aim is under 5: an offset of
                // (2,0) gives 4 and counts, (2,1) gives 5 and does not.
                boolean moveForward = deltaX * deltaX + deltaY * deltaY < 5;
                Creature.nextTile(this.tileX, this.tileY, this.dir);
                boolean canWalk = Creature.isWalkable(Creature.nextX, Creature.nextY);
                // When the next tile is blocked before arrival and the aim lies on a different
                // tile than the current one, the creature snaps to its tile and acts as if it had
                // arrived, so a new direction is chosen.
                if (!moveForward && !canWalk) {
                    int atX = GameScreen.toTileX(this.aimX, this.aimY);
                    int atY = GameScreen.toTileY(this.aimX, this.aimY);
                    if (atX != this.tileX || atY != this.tileY) {
                        this.snapToTile();
                        moveForward = true;
                    }
                }
                if (moveForward) {
                    if (!canWalk) {
                        // With no open neighbour at all, GameState.placeUnit is called and this
                        // tick ends.
                        int pick = this.pickDirection(false);
                        if (pick == -1) {
                            GameState.placeUnit(this, true);
                            break;
                        }
                        // Snapping happens only when the direction changes, so the creature leaves
                        // a turn from its tile position.
                        if (pick != this.dir) {
                            this.snapToTile();
                        }
                        this.turn(pick);
                    } else {
                        this.aimAhead(this.dir);
                    }
                }
                if (canWalk) {
                    // stateAge runs from the walk start and restAge from the last turn. Past
                    // walkTime, each step has a 50% chance to go idle.
                    long stateAge = GameScreen.currentTime() - this.walkSince;
                    long restAge = GameScreen.currentTime() - this.lastTurn;
                    if (stateAge > this.walkTime && GameCanvas.randomRange(0, 100) < 50) {
                        int ds = this.idleAnim(this.dir);
                        this.sprite.setAnim(ds, -1);
                        this.idleSince = GameScreen.currentTime();
                        this.state = 1;
                        break;
                    }
                    // On arrival, every 3000 units the facing may change; turn runs even when the
                    // pick is the same facing, which restarts restAge.
                    if (restAge >= 3000L && moveForward) {
                        int pick = this.pickDirection(true);
                        if (pick != this.dir) {
                            this.snapToTile();
                        }
                        this.turn(pick);
                    }
                }
                int nx = this.positionX;
                int ny = this.positionY;
                // Each step moves 2 units horizontally and 1 vertically: 4 up-left, 5 up-right, 6
                // down-left, 7 down-right.
                switch (this.dir) {
                    case 4:
                        nx -= 2;
                        ny--;
                        break;

                    case 5:
                        nx += 2;
                        ny--;
                        break;

                    case 6:
                        nx -= 2;
                        ny++;
                        break;

                    case 7:
                        nx += 2;
                        ny++;
                        break;
                }
                if (nx != this.positionX || ny != this.positionY) {
                    int tx = GameScreen.toTileX(nx, ny);
                    int ty = GameScreen.toTileY(nx, ny);
                    boolean allowed = true;
                    // Walkability is checked only when a step crosses into another tile; a blocked
                    // step is dropped and the position stays.
                    if (tx != this.tileX || ty != this.tileY) {
                        allowed = Creature.isWalkable(tx, ty);
                    }
                    if (allowed) {
                        this.setPosition(nx, ny);
                        if (tx != this.tileX || ty != this.tileY) {
                            this.tileX = tx;
                            this.tileY = ty;
                        }
                    }
                }
                break;

            case 3:
                // After the startle animation ends, the creature returns to idle if idling began
                // after the last walk start, otherwise to walking.
                if (this.sprite.isFinished()) {
                    if (this.idleSince > this.walkSince) {
                        int ds = this.idleAnim(this.dir);
                        this.sprite.setAnim(ds, -1);
                        this.state = 1;
                    } else {
                        int ds = this.walkAnim(this.dir);
                        this.sprite.setAnim(ds, -1);
                        this.state = 2;
                    }
                }
                break;
        }
        // Re-added to GameScreen each tick unless it was caught or flag 64 is set.
        if (!caught && !this.hasFlags(64)) {
            GameScreen.addActor(this);
        }
        // Clearing flags 512 and 256 every tick means a tap is handled on one tick only.
        this.clearFlags(512);
        this.clearFlags(256);
    }

    public final void render(boolean selected) {
        this.updateScreenPos();
        if (this.sprite != null) {
            // The ground frame from sprite sheet 147 moves up by one when facing 4 or 7, and a
            // negative frame is not drawn; the creature sprite is drawn after it.
            int effFrame = this.animFrame;
            if (this.dir == 7 || this.dir == 4) {
                effFrame++;
            }
            if (effFrame >= 0) {
                GameScreen.sprites[147].drawFrame(GameCanvas.graphics, effFrame, this.screenX, this.screenY, 0);
            }
            Actor.drawSprite(this.sprite, this.screenX, this.screenY);
        }
    }
}
