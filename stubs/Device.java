// Stand-in for the maker's in-game promotion ("more games") panel, an ad service: a plain panel with a close entry.
import javax.microedition.lcdui.Graphics;

public final class Device
{
	private static final String[] entries = {"More games are offered here.", "Close"};
	private static boolean active;
	private static boolean left;
	private static int selection = 1;

	// 0 = paint cycle, 23/24/25 = up/down/select; true once the panel is left
	public static boolean isAvailable(int action) {
		if (action == 23 && selection > 0) {
			selection--;
		} else if (action == 24 && selection < entries.length - 1) {
			selection++;
		} else if (action == 25 && selection == entries.length - 1) {
			left = true;
		}
		return left;
	}

	public static void apply(Graphics g) {
		if (!left) {
			active = true;
		}
		int w = GameCanvas.getWidth();
		int h = GameCanvas.getHeight();
		g.setColor(0x202040);
		g.fillRect(0, 0, w, h);
		for (int i = 0; i < entries.length; i++) {
			g.setColor(i == selection ? 0xffff00 : 0xffffff);
			g.drawString(entries[i], w >> 1, (h >> 1) - 20 + i * 30, Graphics.TOP | Graphics.HCENTER);
		}
	}

	public static boolean isActive() {
		return active;
	}

	public static void clearAll(String message, int code) {
		active = false;
		left = false;
		selection = entries.length - 1;
	}
}
