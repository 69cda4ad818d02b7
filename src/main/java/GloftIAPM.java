/*
 * MIDlet entry point that gives one shared GameScreen the device display. startApp binds the
 * display, then shows and resumes the screen; pauseApp pauses it; destroyApp autosaves.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftIAPM extends MIDlet
{	
	private static	GameScreen	game = null;

	public GloftIAPM() {

		game = new GameScreen(this, null);
	}

	public final void startApp() {

		if (GameCanvas.display == null) {
			GameCanvas.display = Display.getDisplay(this);
		}

		if (game == null) {

			game = new GameScreen(this, null);
			GameCanvas.display = Display.getDisplay(this);
			GameCanvas.display.setCurrent(game);
			game.onShow();

		} else {
			GameCanvas.display.setCurrent(game);
			game.onShow();
		}
		game.resume();
	}

	protected final void pauseApp() {

		game.pause();
	}

	public final void destroyApp(boolean unconditional) {

		GameScreen.autoSave();
		if(game != null ) {
			// The exit status is set to -1 only if a screen exists.
			GameCanvas.exitStatus = -1;
		}
	}
}
