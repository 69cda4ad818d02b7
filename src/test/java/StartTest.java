/*
 * Checks the first screen of a new game and that music waits while the midlet is paused. The
 * second test reads the private midlet field by reflection, routes System.out into a buffer and
 * restores it in finally. Whether tone 37 started can then be seen either from isSoundPlaying or
 * from a logged failure.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
	@Test
	public void theVillageIsPaintedWithTheStatsOfANewGame() throws Exception {
		Phone.start();
		assertTrue(GameCanvas.running);
		assertEquals(0, GameScreen.currentState);
		assertTrue(Actor.getLayerHead(2) != null);
		assertTrue(Actor.getLayerHead(4) != null);
		int[] s = Updatable.INITIAL_STATS;
		// The HUD shows formatted coins, then cash and stars from INITIAL_STATS, separated by
		// three spaces.
		assertEquals("Coins " + GameScreen.formatNumber(s[3]) + "   Cash " + s[2] + "   Stars " + s[5], GameScreen.hudText);
		assertEquals(s[0], GameState.getLevel());
	}

	// with no audio device the tone's start fails and is logged
	private static boolean musicStarted(java.io.ByteArrayOutputStream log) {
		return GameScreen.isSoundPlaying(37) || log.toString().indexOf("sound 37") >= 0;
	}

	@Test
	public void aPausedGameStartsNoMusicUntilItResumes() throws Exception {
		Phone.start();
		java.lang.reflect.Field f = GameScreen.class.getDeclaredField("midlet");
		f.setAccessible(true);
		GloftIAPM midlet = (GloftIAPM) f.get(null);
		GameState.musicEnabled = true;
		java.io.PrintStream out = System.out;
		java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();
		System.setOut(new java.io.PrintStream(log, true));
		try {
			midlet.pauseApp();
			Phone.frames(2);
			// Output from the pause itself is dropped, so only the 40 paused frames are checked.
			log.reset();
			Phone.frames(40);
			assertFalse(musicStarted(log));
			midlet.startApp();
			Phone.frames(10);
			assertTrue(musicStarted(log));
		} finally {
			System.setOut(out);
		}
	}
}
