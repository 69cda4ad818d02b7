/*
 * Holds, as statics, the state that the game's threads share: the Graphics and screen size that
 * paint sets, the frame's elapsed time, the key and pointer state, and small helpers for random
 * numbers, angles, bytes and filled rectangles. Key events from the event thread land in pending
 * under keyLock. beginFrame, at the start of each update, turns them into that frame's presses, so
 * a press shorter than a frame is still seen once. tick runs the timed checks under
 * GameScreen.lock, the same lock that update and paint hold.
 */
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas
{
	public static Display display;
	public static Graphics graphics;
	public static boolean running;
	public static int exitStatus;
	public static int frameDelta;
	public static final int angleOffset = 64;
	/**
	 * For each slot, [0] is 1 between beginSlot and endSlot and [1] holds the percent that scale
	 * reports.
	 */
	public static int[][] slotArgs = new int[20][2];
	public static int width = 640;
	public static int height = 360;
	public static int pointerX = -1;
	public static int pointerY = -1;

	private static final Object keyLock = new Object();
	private static boolean[] held = new boolean[16];
	private static boolean[] hit = new boolean[16];
	private static boolean[] pending = new boolean[16];
	private static Random random = new Random();
	private static int fillArgb;
	private static Hashtable fills = new Hashtable();

	// once a second from TickerTask: the time-based checks
	public static void tick() {
		// Holds GameScreen.lock so the timers never change in the middle of an update or a paint,
		// and does nothing until start has set initialized.
		synchronized (GameScreen.lock) {
			if (GameScreen.initialized) {
				GameState.updateTimers();
				GameState.tickNeighborAlarms();
				GameScreen.refreshMusic();
			}
		}
	}

	public static void setKey(int k, boolean down) {
		synchronized (keyLock) {
			held[k] = down;
			if (down) {
				pending[k] = true;
			}
		}
	}

	// the keys that went down since the last frame become this frame's presses
	public static void beginFrame() {
		synchronized (keyLock) {
			for (int i = 0; i < hit.length; i++) {
				hit[i] = pending[i];
				pending[i] = false;
			}
		}
	}

	public static boolean keyDown(int k) {
		return held[k] || hit[k];
	}

	public static boolean keyPressed(int k) {
		return hit[k];
	}

	/**
	 * pending is left alone, so a key that went down after this frame began still counts as a
	 * press in the next frame.
	 */
	public static void resetKeys() {
		synchronized (keyLock) {
			for (int i = 0; i < hit.length; i++) {
				hit[i] = false;
				held[i] = false;
			}
		}
	}

	/**
	 * Returns a value in the half-open range [a, b). Masking the sign bit keeps the remainder
	 * non-negative, so randomRange(0, 24) gives 0..23; when b <= a it returns a.
	 */
	public static int randomRange(int a, int b) {
		if (b <= a) {
			return a;
		}
		return a + (random.nextInt() & 0x7fffffff) % (b - a);
	}

	// 256 units a turn, result x256
	public static int sinTable(int a) {
		// sinTable(64) is 256 and sinTable(128) is about 0, so angleOffset's 64 units are a
		// quarter turn.
		return (int) (Math.sin(a * Math.PI / 128.0) * 256.0);
	}

	/**
	 * Big-endian, the same order DataOutputStream.writeInt uses when the save is written.
	 */
	public static int readInt(byte[] data, int off) {
		return ((data[off] & 0xff) << 24) | ((data[off + 1] & 0xff) << 16)
				| ((data[off + 2] & 0xff) << 8) | (data[off + 3] & 0xff);
	}

	public static boolean rectsOverlap(int x1, int y1, int x2, int y2, int ox1, int oy1, int ox2, int oy2) {
		return x1 < ox2 && ox1 < x2 && y1 < oy2 && oy1 < y2;
	}

	public static int getWidth() {
		return width;
	}

	public static int getHeight() {
		return height;
	}

	public static void fillColor(int argb) {
		fillArgb = argb;
	}

	// fills with the alpha of fillColor
	public static void fillRect(Graphics g, int x, int y, int w, int h) {
		if (w <= 0 || h <= 0) {
			return;
		}
		// One image is built and kept for each colour and size, so repeated dims of the whole
		// screen reuse the first one; every new size adds another entry.
		String key = fillArgb + "," + w + "," + h;
		ImageHolder fill = (ImageHolder) fills.get(key);
		if (fill == null) {
			int[] rgb = new int[w * h];
			GameState.fillInts(rgb, fillArgb);
			fill = ImageHolder.createRgbImage(rgb, w, h, true);
			fills.put(key, fill);
		}
		g.drawImage(fill.image, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void fillRectMasked(Graphics g, int x, int y, int w, int h, boolean clip) {
		if (clip) {
			g.clipRect(x, y, w, h);
		}
	}

	public static void beginSlot(int slot, boolean unused) {
		slotArgs[slot][0] = 1;
		slotArgs[slot][1] = 100;
	}

	public static void endSlot(int slot, boolean unused) {
		slotArgs[slot][0] = 0;
	}

	// the percent that drawing is scaled by between beginSlot(18) and endSlot(18)
	public static int scale() {
		return slotArgs[18][0] != 0 ? slotArgs[18][1] : 100;
	}
}
