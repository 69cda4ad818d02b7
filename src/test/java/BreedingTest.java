/*
 * Drives the emulated game through Phone taps at fixed screen points and checks GameState and
 * GameScreen fields after each one. openSlots taps the building whose id is in buildingTable[1][0]
 * and expects state 6. animal picks a free farm actor of a given animalTable row from layer 2. The
 * game is started once and its state carries from test to test. The test's direct edits of game
 * fields, except the final setState, hold GameScreen.lock, the lock Phone also takes to read actor
 * positions.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class BreedingTest
{
	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	private static void openSlots() throws Exception {
		Phone.tapActor(Actor.findById(GameScreen.buildingTable[1][0], 2));
		assertEquals(6, GameScreen.currentState);
		Phone.tap(320, 200);
	}

	private static Actor animal(int row) {
		// Walks the linked list of layer 2 actors through next; returns null if no free farm actor
		// of that row exists.
		for (Actor a = Actor.getLayerHead(2); a != null; a = a.next) {
			if (a.isFarm() && a.row == row && a.isFree()) {
				return a;
			}
		}
		return null;
	}

	@Test
	public void aSlotIsBoughtFilledHurriedAndRunsToReady() throws Exception {
		openSlots();
		synchronized (GameScreen.lock) {
			// Adds 100 cash so buying the slot cannot fail; the confirm that follows spends 29 of
			// it.
			GameState.changeStat(2, 100);
		}
		int cash = GameState.realStats[2];
		Phone.tap(315, 241);
		Phone.tap(230, 238);
		assertEquals(1, GameState.getSlotState(1));
		assertEquals(cash - 29, GameState.realStats[2]);
		int cows = GameState.unitCounts[0];
		Phone.tap(175, 241);
		assertEquals(2, GameScreen.currentState);
		// The first layer 3 actor is moved to tile -10,-10 and grown to 100 by 100 tiles so its
		// area takes in the new animal, which must then get at least its bonus. The old tiles are
		// put back and GameState.refreshBlockers is run again afterwards.
		Actor decor = Actor.getLayerHead(3);
		int[] tiles = {decor.tileX, decor.tileY, decor.tileWidth, decor.tileHeight};
		synchronized (GameScreen.lock) {
			decor.setTilePos(-10, -10);
			decor.tileWidth = decor.tileHeight = 100;
		}
		Phone.tap(320, 96);
		assertTrue(decor.getDecorBonus() > 0);
		assertTrue(Actor.getLayerHead(2).getBonus() >= decor.getDecorBonus());
		synchronized (GameScreen.lock) {
			decor.setTilePos(tiles[0], tiles[1]);
			decor.tileWidth = tiles[2];
			decor.tileHeight = tiles[3];
			GameState.refreshBlockers();
		}
		assertEquals(6, GameScreen.currentState);
		assertEquals(2, GameState.getSlotState(0));
		assertEquals(GameScreen.animalTable[0][0], GameState.slotStates[0][1]);
		assertEquals(cows + 1, GameState.unitCounts[0]);
		assertTrue(Actor.getLayerHead(2).hasFlags(64));
		Phone.tap(175, 241);
		Phone.tap(230, 238);
		assertEquals(3, GameState.getSlotState(0));
		assertEquals(cash - 29 - GameScreen.animalTable[0][6], GameState.realStats[2]);
		synchronized (GameScreen.lock) {
			// Moves the timer back by column 7 times 6000 ms plus one second, so the wait has
			// passed by the next frames: a value of 5 would move it back 31 s.
			GameState.slotTimers[0] -= GameScreen.animalTable[0][7] * 6000L + 1000L;
		}
		Phone.frames(3);
		assertEquals(4, GameState.getSlotState(0));
		Phone.tap(315, 241);
		Phone.tap(320, 96);
		assertEquals(2, GameState.getSlotState(1));
		synchronized (GameScreen.lock) {
			GameState.slotTimers[1] -= GameScreen.animalTable[1][5] * 6000L + 1000L;
		}
		Phone.frames(3);
		assertEquals(3, GameState.getSlotState(1));
		// Closes the panel, back to state 0.
		Phone.tap(570, 316);
		assertEquals(0, GameScreen.currentState);
	}

	@Test
	public void theCardOfAnAnimalOpensFromInfoAndCloses() throws Exception {
		Actor a = animal(1);
		Phone.tapAlone(a);
		assertSame(a, GameScreen.selectedActor);
		Phone.tap(450, 302);
		assertEquals(7, GameScreen.currentState);
		assertSame(a, Phone.state("inspectedActor"));
		Phone.tap(320, 295);
		assertEquals(0, GameScreen.currentState);
		assertEquals(null, Phone.state("inspectedActor"));
	}

	@Test
	public void upgradingRaisesTheLevelOfItsKindForItsPrice() throws Exception {
		Actor a = animal(0);
		Phone.tapAlone(a);
		int coins = GameState.realStats[3];
		Phone.tap(568, 302);
		Phone.tap(230, 238);
		assertEquals(2, GameState.getLevelOf(GameScreen.animalTable[0][0]));
		assertEquals(2, a.level);
		Actor b = null;
		for (Actor c = Actor.getLayerHead(2); c != null; c = c.next) {
			if (c.isFarm() && c.row == 0 && c != a) {
				b = c;
			}
		}
		// Another animal of the same row now gives twice column 11, raised by its bonus percent:
		// 10 with a bonus of 20 gives 10*2*120/100 = 24.
		assertEquals(GameScreen.animalTable[0][11] * 2 * (100 + b.getBonus()) / 100, b.getOutput());
		assertEquals(coins - GameScreen.animalTable[0][2], GameState.realStats[3]);
		synchronized (GameScreen.lock) {
			// With no coins left, the second upgrade opens the store on its coin offers (state 8)
			// and leaves the level at 2.
			GameState.changeStat(3, -GameState.realStats[3]);
			GameState.snapStats();
		}
		Phone.tapAlone(a);
		Phone.tap(568, 302);
		assertFalse(GameState.isActive());
		assertEquals(8, GameScreen.currentState);
		assertTrue(GameScreen.offerInCoins);
		assertEquals(2, GameState.getLevelOf(GameScreen.animalTable[0][0]));
		assertEquals(0, GameState.realStats[3]);
		GameScreen.setState(0);
	}
}
