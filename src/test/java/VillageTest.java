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
					assertFalse(GameScreen.isClearAt(c.tileX, c.tileY, 79));
				}
			}
			Phone.frames(1);
		}
		Actor c = Actor.getLayerHead(4);
		int before = 0;
		for (Actor a = c; a != null; a = a.next) {
			before++;
		}
		Phone.tapAlone(c);
		Phone.frames(3);
		int after = 0;
		for (Actor a = Actor.getLayerHead(4); a != null; a = a.next) {
			assertTrue(a != c);
			after++;
		}
		assertEquals(before - 1, after);
	}

	@Test
	public void aDecorationGivesItsBonusToBuildingsWithinThreeTiles() throws Exception {
		int bonus = GameScreen.decorTable[0][4];
		assertEquals(bonus, building(0).getTimer());
		assertEquals(bonus, building(2).getTimer());
		assertEquals(0, building(22).getTimer());
		Phone.tapActor(Actor.getLayerHead(3));
		Field f = GameState.class.getDeclaredField("slots");
		f.setAccessible(true);
		java.util.List shown = java.util.Arrays.asList((Object[]) f.get(GameState.instance)).subList(0, GameState.instance.getSlotCount());
		assertTrue(shown.contains(building(0)));
		assertTrue(shown.contains(building(2)));
		assertFalse(shown.contains(building(22)));
	}

	@Test
	public void collectingAReadyBuildingGivesItsCoinsAndExperience() throws Exception {
		Actor house = building(0);
		int coins = GameState.maxStats[3];
		int xp = GameState.maxStats[1];
		Phone.tapActor(house);
		assertEquals(coins, GameState.maxStats[3]);
		house.readyTime = 0;
		Phone.tapActor(house);
		int gain = GameScreen.buildingTable[0][1] * (100 + house.getTimer()) / 100;
		assertEquals(coins + gain, GameState.maxStats[3]);
		assertEquals(xp + GameScreen.buildingTable[0][2], GameState.maxStats[1]);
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
			GameCanvas.frameDelta = 60000;
			for (int i = 0; i < 200 && !((Boolean) snow("snowActive")).booleanValue(); i++) {
				GameState.startSnow();
			}
			assertTrue(((Boolean) snow("snowActive")).booleanValue());
			GameCanvas.frameDelta = 100;
			GameState.tickSnow();
			GameState.tickSnow();
			int[] flake = null;
			for (int i = 0; flake == null || flake[0] != 1; i++) {
				flake = ((int[][]) snow("snowFlakes"))[i];
			}
			int x = flake[2];
			int y = flake[3];
			GameState.tickSnow();
			assertTrue(flake[2] > x && flake[3] >= y);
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
