/*
 * Holds two tests of the score table kept by GameScreen. The first drives the menus into a
 * tournament's first leg and sets GameCore's goal counts to a lost run. It hands back to the menu
 * and types initials with the arrow keys. It then checks record 1 of the "score" RecordStore and
 * that a new GameScreen's loadScores reads the same table back. The second seeds a table directly
 * and calls the private recordScore through reflection. It checks sorted insertion, lastScoreRow
 * and rejection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** A lost tournament enters the score table: initials are chosen with the arrows and stored in "score". */
public class HighScoreTest {
	@Test
	public void lostTournamentScoreGetsInitialsAndIsStored() throws Exception {
		EmulatorHarness.toMainMenu();
		int[] path = { 13, 11, 3, 6, 7, 8 }; // Play, Tournament, Easy, first team, bracket, preview
		for (int i = 0; i < path.length; i++) {
			EmulatorHarness.tap(EmulatorHarness.FIRE);
			EmulatorHarness.awaitState(path[i], 3000);
		}
		EmulatorHarness.tap(EmulatorHarness.FIRE); // the first leg
		EmulatorHarness.waitFor(() -> GameCore.screen instanceof PenaltyShootout, 5000);
		// The leg ends 3-0 (600 points); legs 2 and 3 were lost: out of the tournament.
		GameCore.opponentGoalsA = 3;
		GameCore.opponentGoalsB = 0;
		GameCore.matchGoalsC = GameCore.matchGoalsE = 1;
		GameCore.matchGoalsD = GameCore.matchGoalsF = 2;
		// The loader is held paused for 400 ms around the direct returnToMenu call and released
		// right after, so the call does not overlap a running frame.
		EmulatorHarness.set(GameCore.loader, "paused", Boolean.TRUE);
		Thread.sleep(400);
		GameCore.loader.returnToMenu(true); // as the match hands back, between frames
		EmulatorHarness.set(GameCore.loader, "paused", Boolean.FALSE);
		assertEquals(12, EmulatorHarness.state());
		int score = GameCore.totalScore;
		// The check uses at least 600 rather than an exact total, since points from other parts of
		// the run may add to the leg's.
		assertTrue(score >= 600);
		EmulatorHarness.tap(EmulatorHarness.FIRE);
		EmulatorHarness.awaitState(17, 3000);
		// Initials start as A A A. Two DOWNs step the first letter to C. RIGHT moves to the second
		// slot, and UP steps A back to '@'. Two LEFTs go from slot 2 to slot 1 and wrap to slot 3,
		// where DOWN makes B.
		int[] keys = { EmulatorHarness.DOWN, EmulatorHarness.DOWN, EmulatorHarness.RIGHT, EmulatorHarness.UP,
				EmulatorHarness.LEFT, EmulatorHarness.LEFT, EmulatorHarness.DOWN }; // C, @, then the cursor wraps to B
		for (int i = 0; i < keys.length; i++) {
			EmulatorHarness.tap(keys[i]);
		}
		EmulatorHarness.tap(EmulatorHarness.FIRE);
		EmulatorHarness.awaitState(15, 3000);
		int[][] expected = { { 'C', '@', 'B', score }, { 'A', 'A', 'A', 0 }, { 'A', 'A', 'A', 0 },
				{ 'A', 'A', 'A', 0 }, { 'A', 'A', 'A', 0 } };
		RecordStore store = RecordStore.openRecordStore("score", false);
		// The record holds 5 rows of 4 big-endian ints: three initials as character codes, then
		// the score. They are read in row order below.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		for (int row = 0; row < 5; row++) {
			for (int col = 0; col < 4; col++) {
				assertEquals(expected[row][col], in.readInt());
			}
		}
		assertEquals(69, EmulatorHarness.storedInt("sF"));
		// A fresh GameScreen runs loadScores, proving the stored bytes round-trip into the same
		// int[5][4].
		GameScreen restarted = new GameScreen(); // the table is read back at the next start
		call(restarted, "loadScores");
		assertArrayEquals(expected, (int[][]) EmulatorHarness.get(restarted, "scores"));
		EmulatorHarness.tap(EmulatorHarness.SOFT2);
		EmulatorHarness.awaitState(0, 3000);
	}

	/** A score enters the sorted table at its place, above equal older ones; a lower one is not taken. */
	@Test
	public void recordScoreKeepsTheTableSorted() throws Exception {
		EmulatorHarness.start();
		GameScreen gs = new GameScreen();
		int[][] table = new int[5][];
		for (int i = 0; i < 5; i++) {
			// The seeded rows score 500, 400, 300, 200 and 100, each with initials XXX.
			table[i] = new int[] { 'X', 'X', 'X', 500 - 100 * i };
		}
		EmulatorHarness.set(gs, "scores", table);
		int kept = GameCore.totalScore;
		try {
			// 350 lands at row 2, below 400 and above 300; the lowest row (100) falls off. The new
			// row's first initial is ' '.
			assertTrue(record(gs, 350));
			assertArrayEquals(new int[] { 500, 400, 350, 300, 200 }, column(gs, 3));
			assertArrayEquals(new int[] { 'X', 'X', ' ', 'X', 'X' }, column(gs, 0));
			assertEquals(2, ((Integer) EmulatorHarness.get(gs, "lastScoreRow")).intValue());
			// Equal to the row-1 score, 400 is placed above it at row 1, pushing the older 400 to
			// row 2. 200 falls off.
			assertTrue(record(gs, 400));
			assertArrayEquals(new int[] { 500, 400, 400, 350, 300 }, column(gs, 3));
			assertArrayEquals(new int[] { 'X', ' ', 'X', ' ', 'X' }, column(gs, 0));
			assertEquals(1, ((Integer) EmulatorHarness.get(gs, "lastScoreRow")).intValue());
			// 299 is below the last row's 300, so recordScore returns false and leaves the table
			// as it was.
			assertFalse(record(gs, 299));
			assertArrayEquals(new int[] { 500, 400, 400, 350, 300 }, column(gs, 3));
		} finally {
			// record() overwrites the global totalScore, so the value the game had is put back
			// even if an assertion fails.
			GameCore.totalScore = kept;
		}
	}

	private static boolean record(GameScreen gs, int score) throws Exception {
		GameCore.totalScore = score;
		return ((Boolean) call(gs, "recordScore")).booleanValue();
	}

	private static int[] column(GameScreen gs, int col) {
		int[][] table = (int[][]) EmulatorHarness.get(gs, "scores");
		int[] values = new int[5];
		for (int i = 0; i < 5; i++) {
			values[i] = table[i][col];
		}
		return values;
	}

	private static Object call(Object owner, String name) throws Exception {
		// Only no-argument methods are found this way. setAccessible lets the private methods be
		// invoked, and a boolean result comes back boxed.
		Method m = GameScreen.class.getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(owner);
	}
}
