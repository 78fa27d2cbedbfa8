import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Left, Left, Right, Right, Up, Down, Left, Right on the quick-match menu shows its fourth row; "u2"=69 keeps it. */
public class BonusUnlockTest {
	@Test
	public void keySequenceUnlocksTheFourthRowAndStoredUnlockIsReadAtStart() throws Exception {
		final GameScreen gs = EmulatorHarness.toMainMenu();
		assertFalse(unlocked(gs));
		EmulatorHarness.tap(EmulatorHarness.FIRE);
		EmulatorHarness.awaitState(13, 3000);
		EmulatorHarness.tap(EmulatorHarness.DOWN);
		EmulatorHarness.tap(EmulatorHarness.FIRE);
		EmulatorHarness.awaitState(2, 3000);
		Thread.sleep(100);
		assertEquals(3, rows(gs));
		int[] keys = { EmulatorHarness.LEFT, EmulatorHarness.LEFT, EmulatorHarness.RIGHT, EmulatorHarness.RIGHT,
				EmulatorHarness.UP, EmulatorHarness.DOWN, EmulatorHarness.LEFT, EmulatorHarness.RIGHT };
		for (int i = 0; i < keys.length; i++) {
			assertFalse(unlocked(gs));
			EmulatorHarness.tap(keys[i]);
		}
		EmulatorHarness.waitFor(() -> rows(gs) == 4, 2000);
		assertTrue(unlocked(gs));
		EmulatorHarness.tap(EmulatorHarness.UP); // from the first row the cursor wraps to the fourth
		EmulatorHarness.waitFor(() -> ((Integer) EmulatorHarness.get(gs, "quickMenuCursor")).intValue() == 3, 2000);
		assertEquals(0, EmulatorHarness.storedInt("u2")); // unlocked for this session only

		GameCore.saveIntToStore(69, "u2"); // as finishing the final well stores it
		EmulatorHarness.set(GameCore.loader, "paused", Boolean.TRUE);
		Thread.sleep(400);
		try {
			EmulatorHarness.set(gs, "bonusUnlocked", Boolean.FALSE);
			gs.showMainMenu(); // what the next start runs
			assertTrue(unlocked(gs));
		} finally {
			EmulatorHarness.set(GameCore.loader, "paused", Boolean.FALSE);
		}
	}

	private static boolean unlocked(GameScreen gs) {
		return ((Boolean) EmulatorHarness.get(gs, "bonusUnlocked")).booleanValue();
	}

	private static int rows(GameScreen gs) {
		return ((Integer) EmulatorHarness.get(gs, "visibleRows")).intValue();
	}
}
