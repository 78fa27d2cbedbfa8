/*
 * Checks GameCore's record-store helpers through the emulator: single ints kept one per named
 * store, and the tournament fields written to and read from "save_game". Each test starts the
 * emulator first. setAll gives every saved field its own offset from a base value, so a field that
 * is restored into the wrong slot, or left stale, fails assertAll.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * GameCore's record-store values: one int per store, and the tournament record "save_game".
 */
public class RecordStoreTest {
	@Test
	public void intValuesMissingStoredAndOverwritten() throws Exception {
		EmulatorHarness.start();
		// A store that does not exist yet reads as 0 rather than failing.
		assertEquals(0, GameCore.loadIntFromStore("tNew"));
		assertEquals(0, GameCore.loadIntFromStore("tNew")); // the empty store left behind reads 0 too
		// -70000 is negative and needs more than two bytes, so the round trip shows the full int
		// is kept.
		assertTrue(GameCore.saveIntToStore(-70000, "tNew"));
		assertEquals(-70000, GameCore.loadIntFromStore("tNew"));
		assertTrue(GameCore.saveIntToStore(69, "tNew"));
		assertEquals(69, GameCore.loadIntFromStore("tNew"));
		// After two saves the store still holds one record, so a second save overwrites the first
		// instead of adding a record.
		RecordStore rs = RecordStore.openRecordStore("tNew", false);
		assertEquals(1, rs.getNumRecords());
		rs.closeRecordStore();
	}

	@Test
	public void savedGameReadsBackEveryField() throws Exception {
		EmulatorHarness.start();
		// No save yet: nothing changes.
		setAll(5);
		GameCore.loadGame();
		assertAll(5);
		setAll(1);
		GameCore.saveGame();
		setAll(100);
		GameCore.saveGame(); // a second save replaces the first
		setAll(200);
		GameCore.loadGame();
		// Expecting 100, not 1 or 200, shows that loadGame reads the later save and writes over
		// every field currently in memory.
		assertAll(100);
	}

	/** Every saved field a different value from base up. */
	private static void setAll(int v) {
		GameCore.matchGoalsA = v;
		GameCore.matchGoalsB = v + 1;
		GameCore.matchGoalsC = v + 2;
		GameCore.matchGoalsD = v + 3;
		GameCore.matchGoalsE = v + 4;
		GameCore.matchGoalsF = v + 5;
		GameCore.totalScore = v + 6;
		GameCore.placeA = v + 7;
		GameCore.placeB = v + 8;
		GameCore.roundScoreA = v + 9;
		GameCore.roundScoreB = v + 10;
		GameCore.roundScoreC = v + 11;
		GameCore.stageScoreA = v + 12;
		GameCore.stageScoreB = v + 13;
		GameCore.stageIndex = v + 14;
		// The array offsets start at 20, 30 and 40, past the scalar offsets 0 to 14, so no two
		// fields share a value for a given base.
		for (int i = 0; i < 8; i++) {
			GameCore.teamSlots[i] = v + 20 + i;
		}
		for (int i = 0; i < 4; i++) {
			GameCore.roundWinners[i] = v + 30 + i;
		}
		GameCore.finalWinners[0] = v + 40;
		GameCore.finalWinners[1] = v + 41;
	}

	private static void assertAll(int v) {
		assertArrayEquals(new int[] { v, v + 1, v + 2, v + 3, v + 4, v + 5, v + 6, v + 7, v + 8, v + 9, v + 10,
				v + 11, v + 12, v + 13, v + 14 },
				new int[] { GameCore.matchGoalsA, GameCore.matchGoalsB, GameCore.matchGoalsC, GameCore.matchGoalsD,
						GameCore.matchGoalsE, GameCore.matchGoalsF, GameCore.totalScore, GameCore.placeA,
						GameCore.placeB, GameCore.roundScoreA, GameCore.roundScoreB, GameCore.roundScoreC,
						GameCore.stageScoreA, GameCore.stageScoreB, GameCore.stageIndex });
		assertArrayEquals(new int[] { v + 20, v + 21, v + 22, v + 23, v + 24, v + 25, v + 26, v + 27 },
				GameCore.teamSlots);
		assertArrayEquals(new int[] { v + 30, v + 31, v + 32, v + 33 }, GameCore.roundWinners);
		assertArrayEquals(new int[] { v + 40, v + 41 }, GameCore.finalWinners);
	}
}
