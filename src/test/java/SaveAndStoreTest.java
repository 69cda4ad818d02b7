/*
 * Checks that a save reads back, that SMS purchases end by timeout or by answer, that keys move
 * through the store, and that the options toggle sound and music. The save test edits state under
 * GameScreen.lock, writes it with autoSave and runs GameScreen.start inside the same lock to read
 * it back. buyCashPack brings up the store on its cash offers, buys the first one and expects a
 * payment to be waiting. PercentEncoder is checked with plain strings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class SaveAndStoreTest
{
	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	@Test
	public void aSavedGameIsReadBackOnTheNextStart() throws Exception {
		synchronized (GameScreen.lock) {
			GameState.changeStat(3, 1234);
			GameState.changeStat(2, 7);
			GameState.slotStates[1][0] = 3;
			GameState.slotStates[1][1] = GameScreen.animalTable[1][0];
			GameState.slotTimers[1] = 123456789L;
			GameState.unitCounts[1]++;
			GameScreen.expansionLocked[3] = false;
			GameScreen.neighborTimers[2] = "1,2,3,4,";
			int[] stats = new int[6];
			System.arraycopy(GameState.realStats, 0, stats, 0, 6);
			int sheep = GameState.unitCounts[1];
			GameScreen.autoSave();
			// Restarting reads the save back: the stats, slot 1, its timer, unitCounts[1],
			// expansion 3 and neighbour 2's record must come back as written.
			GameScreen.start();
			for (int i = 0; i < 6; i++) {
				assertEquals(stats[i], GameState.realStats[i]);
			}
			assertEquals(3, GameState.getSlotState(1));
			assertEquals(GameScreen.animalTable[1][0], GameState.slotStates[1][1]);
			assertEquals(123456789L, GameState.slotTimers[1]);
			assertEquals(sheep, GameState.unitCounts[1]);
			assertFalse(GameScreen.expansionLocked[3]);
			// An expansion left locked stays locked after the reload.
			assertTrue(GameScreen.expansionLocked[4]);
			assertFalse(GameScreen.hasFlag(GameScreen.expansionTileX(3), GameScreen.expansionTileY(3), 2));
			assertEquals("1,2,3,4,", GameScreen.neighborTimers[2]);
		}
	}

	private static void buyCashPack() throws Exception {
		// Opens the store unless it is already shown, then switches from the coin offers to the
		// cash ones.
		if (GameScreen.currentState != 8) {
			Phone.tap(58, 340);
		}
		if (GameScreen.offerInCoins) {
			Phone.tap(240, 300);
		}
		assertFalse(GameScreen.offerInCoins);
		Phone.tap(320, 85);
		Phone.tap(230, 238);
		assertTrue(GameScreen.paymentPending);
	}

	@Test
	public void anSmsPurchaseEndsUnpaidWhenItTimesOut() throws Exception {
		int cash = GameState.realStats[2];
		buyCashPack();
		Phone.frames(3);
		assertFalse(Billing.completed);
		// Runs the timeout task at once instead of waiting for it: the payment ends unpaid, with
		// dialog 3421 and no cash added.
		new PaySmsTimeoutTask().run();
		Phone.frames(3);
		assertTrue(Billing.timedOut);
		assertFalse(GameScreen.paymentPending);
		assertEquals(3421, ((Integer) Phone.state("screenSubId")).intValue());
		assertEquals(cash, GameState.realStats[2]);
		Phone.tap(320, 238);
		// Cancels the billing timer left by the first purchase before starting the second.
		Billing.timer.cancel();
		buyCashPack();
		// The pack size is read while the cash offers are shown; the tap after it switches to the
		// coin offers.
		int pack = GameScreen.offerItems[0];
		Phone.tap(240, 300);
		assertTrue(GameScreen.offerInCoins);
		// A positive answer credits the pack to cash.
		Billing.answer(true);
		Phone.frames(3);
		assertEquals(cash + pack, GameState.realStats[2]);
		Phone.tap(320, 238);
		int coins = GameState.realStats[3];
		cash = GameState.realStats[2];
		Phone.tap(320, 85);
		Phone.tap(230, 238);
		// Buying the first coin offer adds its coins and takes its price in cash.
		assertEquals(coins + GameScreen.offerItems[0], GameState.realStats[3]);
		assertEquals(cash - GameScreen.offerPrices[0], GameState.realStats[2]);
		Phone.tap(440, 300);
		assertEquals(0, GameScreen.currentState);
	}

	@Test
	public void theKeysReachEachRowAndTheButtonsOfTheStore() throws Exception {
		if (GameScreen.currentState != 8) {
			Phone.tap(58, 340);
		}
		if (!GameScreen.offerInCoins) {
			Phone.tap(240, 300);
		}
		// Two DOWN keys and FIRE select row 1 and open dialog 3086; the next FIRE closes it, and
		// DOWN then FIRE leaves the store.
		Phone.key(javax.microedition.lcdui.Canvas.DOWN);
		Phone.key(javax.microedition.lcdui.Canvas.DOWN);
		Phone.key(javax.microedition.lcdui.Canvas.FIRE);
		assertEquals(3086, ((Integer) Phone.state("screenSubId")).intValue());
		assertEquals(1, GameScreen.offerIndex);
		Phone.key(javax.microedition.lcdui.Canvas.FIRE);
		assertFalse(GameState.isActive());
		Phone.key(javax.microedition.lcdui.Canvas.DOWN);
		Phone.key(javax.microedition.lcdui.Canvas.FIRE);
		assertEquals(0, GameScreen.currentState);
	}

	@Test
	public void optionsSwitchSoundAndMusicAndMoreGamesReturns() throws Exception {
		Phone.tap(284, 340);
		assertEquals(40, GameScreen.currentState);
		boolean sound = GameState.soundEnabled;
		boolean music = GameState.musicEnabled;
		// These two points toggle sound and music; tapping them again restores both.
		Phone.tap(280, 95);
		Phone.tap(280, 135);
		assertEquals(!sound, GameState.soundEnabled);
		assertEquals(!music, GameState.musicEnabled);
		Phone.tap(280, 95);
		Phone.tap(280, 135);
		assertEquals(sound, GameState.soundEnabled);
		// Opens the more-games screen (state 10); tapping 320,200 returns to the options, and the
		// round trip is made twice.
		Phone.tap(320, 175);
		assertEquals(10, GameScreen.currentState);
		assertTrue(Device.isActive());
		Phone.tap(320, 200);
		Phone.frames(2);
		assertEquals(40, GameScreen.currentState);
		Phone.tap(320, 175);
		Phone.frames(2);
		assertEquals(10, GameScreen.currentState);
		Phone.tap(320, 200);
		Phone.frames(2);
		assertEquals(40, GameScreen.currentState);
		// Closes the options, back to state 0.
		Phone.tap(320, 284);
		assertEquals(0, GameScreen.currentState);
	}

	@Test
	public void percentEncoderEscapesEachReservedCharacter() {
		// Reserved characters become % and two lowercase hex digits, '-' included; letters, digits
		// and _.~%&? pass unchanged.
		assertEquals("a%20b%7bc%7d%3a%2a%2c%7c%22%2b%2d%2f%24%3d", PercentEncoder.encode("a b{c}:*,|\"+-/$="));
		assertEquals("Az09_.~%&?", PercentEncoder.encode("Az09_.~%&?"));
	}
}
