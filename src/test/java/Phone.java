import org.microemu.app.Headless;

// Starts GloftIAPM once in MicroEmulator headless, its classes the test's own, and taps it.
public final class Phone
{
	private static boolean started;

	public static void start() throws Exception {
		// Only the first call launches the emulator; later ones just wait.
		if (!started) {
			started = true;
			new Thread(new Runnable() {
				public void run() {
					// The 640x360 screen is what the tests' tap coordinates are written for.
					Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "640", "360", "GloftIAPM"});
				}
			}).start();
		}
		// Waits at most 400*50 ms = 20 s for the game, without failing, then five frames more.
		for (int i = 0; i < 400 && !GameScreen.initialized; i++) {
			Thread.sleep(50);
		}
		frames(5);
	}

	// a private static of GameState
	public static Object state(String name) throws Exception {
		java.lang.reflect.Field f = GameState.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	public static void frames(int n) throws Exception {
		// A frame is taken as 60 ms of wall time; the game runs on its own thread.
		Thread.sleep(n * 60L);
	}

	// taps the middle of an actor of the map
	public static void tapActor(Actor a) throws Exception {
		int x;
		int y;
		synchronized (GameScreen.lock) {
			x = a.positionX - GameScreen.offsetX;
			// Vertical middle of bounds[1]..bounds[3]; x is the position itself.
			y = a.positionY + ((a.bounds[1] + a.bounds[3]) >> 1) - GameScreen.offsetY;
		}
		tap(x, y);
	}

	// no other actor covers the middle of c
	private static boolean alone(Actor c) {
		int x = c.positionX;
		int y = c.positionY + ((c.bounds[1] + c.bounds[3]) >> 1);
		for (int l = 2; l < 7; l++) {
			for (Actor a = Actor.getLayerHead(l); a != null; a = a.next) {
				// Each other actor is widened by 4 pixels on every side.
				if (a != c && x >= a.positionX + a.bounds[0] - 4 && x < a.positionX + a.bounds[2] + 4
						&& y >= a.positionY + a.bounds[1] - 4 && y < a.positionY + a.bounds[3] + 4) {
					return false;
				}
			}
		}
		// Even uncovered, c counts as alone only on tile row 17.
		return c.tileY == 17;
	}

	// sets an animal or creature down where nothing covers it, and taps it
	public static void tapAlone(Actor a) throws Exception {
		synchronized (GameScreen.lock) {
			// Tries tiles 4 to 15 of row 17; if none is clear, the tap lands on the last one
			// tried.
			for (int tx = 4; tx < 16 && !alone(a); tx++) {
				a.setTilePos(tx, 17);
				a.snapToTile();
			}
		}
		tapActor(a);
	}

	// presses and lets go a key of a game action (Canvas.DOWN, Canvas.FIRE)
	public static void key(int action) throws Exception {
		int code = GameScreen.instance.getKeyCode(action);
		GameScreen.instance.keyPressed(code);
		frames(3);
		GameScreen.instance.keyReleased(code);
		frames(2);
	}

	public static void tap(int x, int y) throws Exception {
		GameScreen.instance.pointerPressed(x, y);
		frames(3);
		GameScreen.instance.pointerReleased(x, y);
		frames(2);
	}
}
