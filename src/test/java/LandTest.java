/*
 * Checks buying land, visiting a neighbour and gifting all neighbours through taps on the emulated
 * screen. tapMarker turns an expansion's tile into screen coordinates, taps 10 pixels above that
 * point and expects state 39. dialog returns the active screenSubId, or -1 when no dialog is up.
 * Coins and visits from one test stay in place for the later ones.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class LandTest
{
	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	private static void tapMarker(int i) throws Exception {
		int tx = GameScreen.expansionTileX(i);
		int ty = GameScreen.expansionTileY(i);
		Phone.tap(GameScreen.tileToScreenX(tx, ty) - GameScreen.offsetX, GameScreen.tileToScreenY(tx, ty) - 10 - GameScreen.offsetY);
		assertEquals(39, GameScreen.currentState);
	}

	private static int dialog() throws Exception {
		return GameState.isActive() ? ((Integer) Phone.state("screenSubId")).intValue() : -1;
	}

	@Test
	public void landIsBoughtForItsPriceAndItsTilesOpen() throws Exception {
		synchronized (GameScreen.lock) {
			// Sets coins to exactly 900 by emptying them and adding 900, then calls snapStats.
			GameState.changeStat(3, -GameState.realStats[3]);
			GameState.changeStat(3, 900);
			GameState.snapStats();
		}
		tapMarker(2);
		// 900 is not enough: the store opens, the land stays locked and no coins are taken.
		Phone.tap(405, 187);
		assertEquals(8, GameScreen.currentState);
		assertTrue(GameScreen.expansionLocked[2]);
		assertEquals(900, GameState.realStats[3]);
		Phone.tap(440, 300);
		synchronized (GameScreen.lock) {
			// Brings coins to 2000 so the second try succeeds and landTable[0][1] is taken from
			// 2000.
			GameState.changeStat(3, 1100);
		}
		tapMarker(2);
		Phone.tap(405, 187);
		GameScreen.instance.keyPressed(-7);
		Phone.frames(20);
		assertEquals(0, GameScreen.currentState);
		assertFalse(GameScreen.expansionLocked[2]);
		assertEquals(2000 - GameState.landTable[0][1], GameState.realStats[3]);
		// Flag 2 is cleared on the bought expansion's tile and still set on expansion 3's.
		assertFalse(GameScreen.hasFlag(GameScreen.expansionTileX(2), GameScreen.expansionTileY(2), 2));
		assertTrue(GameScreen.hasFlag(GameScreen.expansionTileX(3), GameScreen.expansionTileY(3), 2));
	}

	@Test
	public void aVisitGivesTheDayGiftOnceAndTheNeighbourVisitsBack() throws Exception {
		int coins = GameState.realStats[3];
		Phone.tap(170, 340);
		Phone.tap(450, 135);
		assertEquals(12, GameScreen.currentState);
		assertFalse(GameScreen.isHomeVillage());
		assertEquals(3159, dialog());
		// The first visit of the day shows dialog 3159 and pays 100 coins; the second visit below
		// shows no dialog and pays nothing.
		assertEquals(coins + 100, GameState.realStats[3]);
		Phone.tap(320, 238);
		Phone.tap(58, 340);
		assertTrue(GameScreen.isHomeVillage());
		Phone.tap(170, 340);
		Phone.tap(450, 135);
		assertEquals(12, GameScreen.currentState);
		assertEquals(-1, dialog());
		assertEquals(coins + 100, GameState.realStats[3]);
		Phone.tap(58, 340);
		synchronized (GameScreen.lock) {
			// Sets neighbour 1's alarm field at index 3 to 1; after 30 frames a neighbour actor
			// must be on layer 4.
			GameScreen.neighborAlarms[1][3] = 1;
		}
		Phone.frames(30);
		boolean visitor = false;
		for (Actor a = Actor.getLayerHead(4); a != null; a = a.next) {
			visitor |= a.isNeighbor();
		}
		assertTrue(visitor);
	}

	@Test
	public void giftAllSetsEachNeighboursTimerAndAlarmOnceADay() throws Exception {
		Phone.tap(170, 340);
		long now = GameScreen.currentTime();
		String[] before = new String[GameScreen.neighborTimers.length];
		System.arraycopy(GameScreen.neighborTimers, 0, before, 0, before.length);
		Phone.tap(200, 284);
		Phone.tap(230, 238);
		assertEquals(3194, dialog());
		for (int i = 0; i < before.length; i++) {
			// Only neighbours whose record was older than a day (86400000 ms) are gifted. Their
			// time becomes now or later, and their alarm falls between 2 and 20 hours ahead. The
			// others keep their record.
			if (GameScreen.currentTime() - GameState.parseRecord(before[i])[1] < 86400000L) {
				assertEquals(before[i], GameScreen.neighborTimers[i]);
				continue;
			}
			assertTrue(GameState.parseRecord(GameScreen.neighborTimers[i])[1] >= now);
			long wait = GameScreen.neighborAlarms[i][1] - now;
			assertTrue(wait >= 2 * 3600000L && wait < 20 * 3600000L);
		}
		Phone.tap(320, 238);
		Phone.tap(200, 284);
		Phone.tap(230, 238);
		// Gifting again the same day shows dialog 16433 instead.
		assertEquals(16433, dialog());
		Phone.tap(320, 238);
		Phone.tap(450, 270);
		assertEquals(0, GameScreen.currentState);
	}
}
