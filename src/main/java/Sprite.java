/*
 * Draws one sprite id as plain boxes. The constructor takes width, height and colour from columns
 * 1 to 3 of the spriteTable row that GameState.indexOfRow returns for the id, and keeps 16x16 grey
 * when it returns a negative row. Each palette gets its own opaque image, which load builds on
 * first draw and caches in boxes. Every frame of every anim has the same box, anchored so that the
 * drawing point is its bottom centre.
 */
import javax.microedition.lcdui.Graphics;

// The art of one id. The art files are missing: every frame is one plain box of the
// size and colour that GameScreen.spriteTable gives (16x16 grey when it names none).
public final class Sprite
{
	private static final int ANIMS = 40;
	private static final int FRAMES = 6;
	private int width = 16;
	private int height = 16;
	private int color = 0x808080;
	private int palette;
	private ImageHolder[] boxes = new ImageHolder[8];

	public Sprite(int id) {
		int row = GameState.indexOfRow(GameScreen.spriteTable, 0, id);
		if (row >= 0) {
			width = GameScreen.spriteTable[row][1];
			height = GameScreen.spriteTable[row][2];
			color = GameScreen.spriteTable[row][3];
		}
	}

	public final boolean isLoaded() {
		return boxes[palette] != null;
	}

	// builds the box of the current palette: the colour shifted a step per palette
	public final void load() {
		// Palette p XORs the colour with p times 0x203040, so palette 0 keeps the colour and
		// palette 2 XORs it with 0x406080.
		int c = color ^ (palette * 0x203040);
		int[] rgb = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				boolean edge = x == 0 || y == 0 || x == width - 1 || y == height - 1;
				// Border pixels take half of each channel, masked so no bit crosses into the next
				// channel: 0x808080 becomes 0x404040. Alpha is forced to 0xff.
				rgb[y * width + x] = 0xff000000 | (edge ? (c >> 1) & 0x7f7f7f : c);
			}
		}
		boxes[palette] = ImageHolder.createRgbImage(rgb, width, height, true);
	}

	public final void setPalette(int p) {
		// Negative palettes become 0 and others wrap to the eight cached slots, so 9 selects slot
		// 1.
		palette = p < 0 ? 0 : p % boxes.length;
	}

	public final int getPalette() {
		return palette;
	}

	public final int getFrameCount(int anim) {
		return FRAMES;
	}

	// units of 40 ms
	public final int getFrameDuration(int anim, int frame) {
		return 3;
	}

	public final int frameOffsetX(int frame) {
		// Half the width to the left, e.g. -8 for a 16-wide box; the y offset of -height puts the
		// point at the bottom.
		return -(width >> 1);
	}

	public final int frameOffsetY(int frame) {
		return -height;
	}

	public final int frameWidth(int frame) {
		return width;
	}

	public final int frameHeight(int frame) {
		return height;
	}

	public final void getFrameRect(int[] rect, int anim, int frame, int x, int y, int flags) {
		int s = GameCanvas.scale();
		// scale() is used as a percentage: at 150 an offset of -8 becomes -12.
		rect[0] = x + frameOffsetX(frame) * s / 100;
		rect[1] = y + frameOffsetY(frame) * s / 100;
		rect[2] = rect[0] + width * s / 100;
		rect[3] = rect[1] + height * s / 100;
	}

	public final void drawAnimFrame(Graphics g, int anim, int frame, int x, int y, int flags) {
		// Flattens anim and frame into one index, anim 2 frame 3 giving 15; the box drawn does not
		// depend on it.
		drawFrame(g, anim * FRAMES + frame, x, y, flags);
	}

	public final void drawFrame(Graphics g, int frame, int x, int y, int flags) {
		int s = GameCanvas.scale();
		// At any scale other than 100 no image is built; the box is filled in the palette colour
		// without the darker border.
		if (s != 100) {
			g.setColor(color ^ (palette * 0x203040));
			g.fillRect(x + frameOffsetX(frame) * s / 100, y + frameOffsetY(frame) * s / 100,
					width * s / 100, height * s / 100);
			return;
		}
		if (!isLoaded()) {
			load();
		}
		g.drawImage(boxes[palette].image, x + frameOffsetX(frame), y + frameOffsetY(frame), Graphics.TOP | Graphics.LEFT);
	}
}
