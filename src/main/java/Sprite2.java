// One playing animation of a Sprite.
public final class Sprite2
{
	public Sprite sprite;
	public int x;
	public int y;
	public int anim = -1;
	public int status;
	public int primaryAnim = -1;
	public int secondaryAnim = -1;
	private int frame;
	private int elapsed;

	public Sprite2(Sprite sprite, int x, int y) {
		this.sprite = sprite;
		this.x = x;
		this.y = y;
	}

	// plays anim for loops times (-1 for ever); -1 stops
	public final void setAnim(int anim, int loops) {
		this.anim = anim;
		this.primaryAnim = anim;
		// status counts the loops left; -1 never reaches zero, and zero means finished.
		this.status = loops;
		start();
	}

	// the anim played after the current one
	public final void setAnimDirect(int anim) {
		this.secondaryAnim = anim;
	}

	public final void start() {
		frame = 0;
		elapsed = 0;
	}

	public final void update(int ms) {
		if (isFinished()) {
			return;
		}
		elapsed += ms;
		int count = sprite.getFrameCount(anim);
		int duration;
		// Each frame lasts getFrameDuration times 40 ms, 120 ms here, and leftover time carries
		// over: update(300) from a fresh start advances two frames and keeps 60 ms.
		while (elapsed >= (duration = sprite.getFrameDuration(anim, frame) * 40) && status != 0) {
			elapsed -= duration;
			if (++frame < count) {
				continue;
			}
			frame = 0;
			// When the last loop ends, a queued secondaryAnim takes over and plays for ever; with
			// none, the last frame stays shown and isFinished turns true.
			if (status > 0 && --status == 0) {
				if (secondaryAnim >= 0) {
					anim = secondaryAnim;
					secondaryAnim = -1;
					status = -1;
				} else {
					frame = count - 1;
				}
			}
		}
	}

	public final boolean isFinished() {
		return anim < 0 || status == 0;
	}

	public final int getFrame() {
		return frame;
	}

	public final void draw() {
		if (anim >= 0) {
			sprite.drawAnimFrame(GameCanvas.graphics, anim, frame, x, y, 0);
		}
	}

	// that region of the map must be painted again
	public static void invalidate(int layer, int x, int y, int w, int h) {
		if (GameScreen.instance != null) {
			// Subtracts the scroll offsets to turn map coordinates into screen ones.
			GameScreen.instance.repaint(x - GameScreen.offsetX, y - GameScreen.offsetY, w, h);
		}
	}
}
