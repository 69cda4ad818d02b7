/*
 * Checks the level-up panel, the confirm dialog of the options menu, and what happens when a stat
 * change asks for more than the player has. It uses fixed tap points on the emulated screen and
 * reads private GameState fields through Phone.state. The yes branch of the confirm puts the
 * stats, the level, the land and the slots back to those of a new game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class DialogTest
{
	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	@Test
	public void experienceRaisesTheLevelAndThePanelListsWhatItUnlocks() throws Exception {
		synchronized (GameScreen.lock) {
			// Adding level 1's experience threshold plus 3 leaves 3 experience once the frames
			// raise the level to 2.
			GameState.changeStat(1, GameState.getXpForLevel(1) + 3);
		}
		Phone.frames(6);
		assertEquals(2, GameState.getLevel());
		assertEquals(3, GameState.getStat(1));
		assertTrue(GameState.socialActive);
		int[] types = (int[]) Phone.state("unlockTypes");
		int[] rows = (int[]) Phone.state("unlockRows");
		int n = ((Integer) Phone.state("socialCount")).intValue();
		// Four unlocks are expected in order: an animal of level 2 (type 0), two buildings of
		// level 2 (type 1) and one entry of type 2.
		assertEquals(4, n);
		assertEquals(0, types[0]);
		assertEquals(2, GameScreen.animalTable[rows[0]][1]);
		for (int i = 1; i < 3; i++) {
			assertEquals(1, types[i]);
			assertEquals(2, GameScreen.buildingTable[rows[i]][3]);
		}
		assertEquals(2, types[3]);
		int coins = GameState.realStats[3];
		Phone.tap(320, 295);
		assertFalse(GameState.socialActive);
		// Closing the panel pays the coin reward in column 2 of level 2's levelTable row.
		assertEquals(coins + GameState.levelTable[1][2], GameState.realStats[3]);
	}

	@Test
	public void aConfirmDialogTakesItsNoAndYesBranches() throws Exception {
		synchronized (GameScreen.lock) {
			GameState.changeStat(3, 777);
		}
		int coins = GameState.realStats[3];
		Phone.tap(280, 340);
		assertEquals(40, GameScreen.currentState);
		// In the options menu (state 40) this point opens the confirm; its no button closes it and
		// keeps the coins.
		Phone.tap(300, 215);
		assertTrue(GameState.isActive());
		Phone.tap(410, 238);
		assertFalse(GameState.isActive());
		assertEquals(coins, GameState.realStats[3]);
		Phone.tap(300, 215);
		// The yes button resets the game, which the checks below compare with a new game.
		Phone.tap(230, 238);
		assertFalse(GameState.isActive());
		assertEquals(0, GameScreen.currentState);
		assertEquals(Updatable.INITIAL_STATS[3], GameState.realStats[3]);
		assertEquals(1, GameState.getLevel());
		assertTrue(GameScreen.expansionLocked[2]);
		assertEquals(0, GameState.getSlotState(1));
	}

	@Test
	public void payingMoreThanOneHasOpensTheStoreOrItsDialog() throws Exception {
		synchronized (GameScreen.lock) {
			int cash = GameState.realStats[2];
			// With 0 as first argument, asking for 3 more cash than is held opens the store on its
			// cash offers (state 8) and leaves cash as it was. With coins, the store opens on an
			// offer of at least the missing amount.
			GameState.setStat(0, 2, cash + 3);
			assertEquals(8, GameScreen.currentState);
			assertEquals(cash, GameState.realStats[2]);
			assertFalse(GameScreen.offerInCoins);
			GameScreen.setState(0);
			int coins = GameState.realStats[3];
			GameState.setStat(0, 3, coins + 1500);
			assertTrue(GameScreen.offerInCoins);
			assertTrue(GameScreen.offerItems[GameScreen.offerIndex] >= 1500);
			GameScreen.storeAvailable = false;
			// Pairs of stat index and the screenSubId expected when the store is unavailable and
			// the first argument is 2; each dialog is cleared with resetScreen.
			int[] dialogs = {2, 249, 3, 248, 5, 3346};
			for (int i = 0; i < dialogs.length; i += 2) {
				int type = dialogs[i];
				GameState.setStat(2, type, GameState.realStats[type] + 1);
				assertTrue(GameState.isActive());
				assertEquals(dialogs[i + 1], ((Integer) Phone.state("screenSubId")).intValue());
				GameState.resetScreen();
			}
			assertEquals(coins, GameState.realStats[3]);
			// Empties cash and opens the store; buying the first offer then shows dialog 249 and
			// takes no cash.
			GameState.changeStat(2, -GameState.realStats[2]);
			GameScreen.openStore(true, false);
		}
		Phone.tap(320, 85);
		Phone.tap(230, 238);
		assertEquals(249, ((Integer) Phone.state("screenSubId")).intValue());
		assertTrue(GameState.isActive());
		assertEquals(8, GameScreen.currentState);
		assertEquals(0, GameState.realStats[2]);
		Phone.tap(320, 238);
		Phone.tap(440, 300);
		assertEquals(0, GameScreen.currentState);
	}
}
