import static org.junit.Assert.assertEquals;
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
		assertEquals("Coins " + GameScreen.formatNumber(s[3]) + "   Cash " + s[2] + "   Stars " + s[5], GameScreen.hudText);
		assertEquals(s[0], GameState.getLevel());
	}
}
