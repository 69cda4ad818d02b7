/*
 * Checks creatures, bonus creatures, decoration bonuses, collecting from buildings and snow
 * against the running game, reaching private fields of GameScreen and GameState by reflection.
 * building finds the layer 2 actor whose id is in a buildingTable row. The bonus and snow tests
 * change the cell array, the shown level and frameDelta under GameScreen.lock, and restore them
 * before leaving.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

public class VillageTest
{
	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	private static Actor building(int row) {
		return Actor.findById(GameScreen.buildingTable[row][0], 2);
	}

	@Test
	public void creaturesWalkOnWalkableTilesAndATappedOneIsCaught() throws Exception {
		for (int f = 0; f < 40; f++) {
			synchronized (GameScreen.lock) {
				for (Actor c = Actor.getLayerHead(4); c != null; c = c.next) {
					// For 40 frames no creature may stand on a tile with any bit of mask 79 set.
					assertFalse(GameScreen.hasFlag(c.tileX, c.tileY, 79));
				}
			}
			Phone.frames(1);
		}
		Actor c = Actor.getLayerHead(4);
		int before = creatures(-1);
		// Tapping a creature that nothing else covers catches it: it leaves layer 4 and the count
		// drops by one.
		Phone.tapAlone(c);
		Phone.frames(3);
		int after = 0;
		for (Actor a = Actor.getLayerHead(4); a != null; a = a.next) {
			assertTrue(a != c);
			after++;
		}
		assertEquals(before - 1, after);
	}

	private static int creatures(int type) {
		int n = 0;
		for (Actor a = Actor.getLayerHead(4); a != null; a = a.next) {
			if (type < 0 || a.typeId == type) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void bonusCreaturesWaitForTheirLevelAndStopWhenNoTileIsFree() throws Exception {
		Field f = GameScreen.class.getDeclaredField("cells");
		f.setAccessible(true);
		byte[] cells = (byte[]) f.get(null);
		byte[] saved = (byte[]) cells.clone();
		synchronized (GameScreen.lock) {
			int level = GameState.getLevel();
			// At shown level 1 one call adds exactly one creature of the first bonus kind; spawned
			// keeps how many creatures that call added in all.
			GameState.shownStats[0] = 1;
			int all = creatures(-1);
			int first = creatures(GameScreen.bonusCreatureTable[0][0]);
			GameState.placeRandomItems();
			assertEquals(first + 1, creatures(GameScreen.bonusCreatureTable[0][0]));
			int spawned = creatures(-1) - all;
			GameState.shownStats[0] = 3;
			int free = 0;
			for (int c = 0; c < cells.length; c++) {
				// Marks with bit 4 every free cell after the first spawned+1, so only spawned+1
				// free tiles remain for the call at level 3, which must add exactly that many.
				if ((cells[c] & 79) == 0 && ++free > spawned + 1) {
					cells[c] |= 4;
				}
			}
			all = creatures(-1);
			GameState.placeRandomItems();
			// The cells and the shown level are restored before asserting, so a failing assertion
			// does not leave the board blocked.
			System.arraycopy(saved, 0, cells, 0, cells.length);
			GameState.shownStats[0] = level;
			assertEquals(all + spawned + 1, creatures(-1));
		}
	}

	@Test
	public void aDecorationGivesItsBonusToBuildingsWithinThreeTiles() throws Exception {
		int bonus = GameScreen.decorTable[0][4];
		// Buildings 0 and 2 lie within reach of the decoration and get decorTable[0][4]; building
		// 22 gets nothing.
		assertEquals(bonus, building(0).getBonus());
		assertEquals(bonus, building(2).getBonus());
		assertEquals(0, building(22).getBonus());
		Phone.tapActor(Actor.getLayerHead(3));
		Field f = GameState.class.getDeclaredField("items");
		f.setAccessible(true);
		// Only the first getItemCount entries of nearbyList's private items array are the ones
		// shown.
		java.util.List shown = java.util.Arrays.asList((Object[]) f.get(GameState.nearbyList)).subList(0, GameState.nearbyList.getItemCount());
		assertTrue(shown.contains(building(0)));
		assertTrue(shown.contains(building(2)));
		assertFalse(shown.contains(building(22)));
	}

	@Test
	public void collectingAReadyBuildingGivesItsCoinsAndExperience() throws Exception {
		Actor house = building(0);
		int coins = GameState.realStats[3];
		int xp = GameState.realStats[1];
		Phone.tapActor(house);
		assertEquals(coins, GameState.realStats[3]);
		house.readyTime = 0;
		Phone.tapActor(house);
		// The gain is column 1 raised by the bonus percent: 50 with a bonus of 10 gives 55.
		// Experience rises by column 2, and readyTime moves into the future.
		int gain = GameScreen.buildingTable[0][1] * (100 + house.getBonus()) / 100;
		assertEquals(coins + gain, GameState.realStats[3]);
		assertEquals(xp + GameScreen.buildingTable[0][2], GameState.realStats[1]);
		assertTrue(house.readyTime > GameScreen.currentTime());
	}

	private static Object snow(String name) throws Exception {
		Field f = GameState.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	@Test
	public void snowStartsMovesAndStops() throws Exception {
		synchronized (GameScreen.lock) {
			// A 60000 ms frame step is used while startSnow is called up to 200 times until snow
			// is active.
			GameCanvas.frameDelta = 60000;
			for (int i = 0; i < 200 && !((Boolean) snow("snowActive")).booleanValue(); i++) {
				GameState.startSnow();
			}
			assertTrue(((Boolean) snow("snowActive")).booleanValue());
			GameCanvas.frameDelta = 100;
			GameState.tickSnow();
			GameState.tickSnow();
			int[] flake = null;
			// Finds the first flake whose field 0 is 1; one more tick must move it right and not
			// up.
			for (int i = 0; flake == null || flake[0] != 1; i++) {
				flake = ((int[][]) snow("snowFlakes"))[i];
			}
			int x = flake[2];
			int y = flake[3];
			GameState.tickSnow();
			assertTrue(flake[2] > x && flake[3] >= y);
			// A 40000 ms step runs the snow out: it must end with snowActive false and snowFlakes
			// null, and the step then goes back to 40.
			GameCanvas.frameDelta = 40000;
			for (int i = 0; i < 5000 && ((Boolean) snow("snowActive")).booleanValue(); i++) {
				GameState.tickSnow();
			}
			assertFalse(((Boolean) snow("snowActive")).booleanValue());
			assertNull(snow("snowFlakes"));
			GameCanvas.frameDelta = 40;
		}
	}
}
