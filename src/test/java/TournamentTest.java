import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * A tournament by keys: difficulty, team, the bracket drawn, a leg played and won and recorded,
 * the stage advancing after its three legs, then elimination.
 */
public class TournamentTest {
	private static final int FIRE = EmulatorHarness.FIRE;

	@Test
	public void tournamentIsPlayedRecordedAdvancedAndLost() throws Exception {
		EmulatorHarness.toGameMenu();
		EmulatorHarness.tap(FIRE); // Tournament; no tournament yet, so straight to difficulty
		EmulatorHarness.awaitState(11, 3000);
		assertTrue(GameCore.inTournament);
		EmulatorHarness.tap(EmulatorHarness.DOWN);
		EmulatorHarness.tap(FIRE); // normal
		EmulatorHarness.awaitState(3, 3000);
		assertEquals(3, GameCore.stageIndex);
		EmulatorHarness.tap(EmulatorHarness.RIGHT, 2);
		int team = ((Integer) EmulatorHarness.get(GameCore.screen, "selectedIndex")).intValue();
		assertEquals(2, team);
		EmulatorHarness.tap(FIRE);
		awaitSettled(6);

		// The bracket: 8 distinct teams with the player's, the opponent the other of its pair.
		int[] slots = GameCore.teamSlots.clone();
		int own = -1;
		for (int i = 0; i < 8; i++) {
			assertTrue(slots[i] >= 0 && slots[i] <= 9);
			for (int j = 0; j < i; j++) {
				assertTrue("duplicate team", slots[i] != slots[j]);
			}
			if (slots[i] == team) {
				own = i;
			}
		}
		assertEquals(team, GameCore.selectedTeam);
		assertTrue("player's team not drawn", own >= 0);
		assertEquals(slots[own ^ 1], GameCore.opponentIndex);
		assertEquals(team, EmulatorHarness.storedInt("pTN"));
		assertEquals(slots[own ^ 1], EmulatorHarness.storedInt("eTN"));
		assertEquals(0, EmulatorHarness.storedInt("cR"));
		assertEquals(0, EmulatorHarness.storedInt("FT"));

		EmulatorHarness.tap(FIRE);
		EmulatorHarness.awaitState(7, 3000);
		EmulatorHarness.tap(FIRE);
		EmulatorHarness.awaitState(8, 3000);

		// Leg 1, played: 3-0 up after 3 kicks each, the player's 4th kick ends it.
		EmulatorHarness.tap(FIRE);
		final PenaltyShootout m = EmulatorHarness.awaitMatch();
		assertEquals(1, GameCore.matchMode);
		assertEquals(69, EmulatorHarness.storedInt("FT"));
		EmulatorHarness.waitFor(() -> gameState(m) == 1 && !bool(m, "playerKicking"), 3000);
		EmulatorHarness.set(m, "homeScore", 3);
		EmulatorHarness.set(m, "awayScore", 0);
		EmulatorHarness.set(m, "roundsHome", 4);
		EmulatorHarness.set(m, "roundsAway", 3);
		EmulatorHarness.tap(FIRE); // aim
		EmulatorHarness.waitFor(() -> gameState(m) == 3, 2000);
		EmulatorHarness.tap(FIRE); // power: kick
		EmulatorHarness.waitFor(() -> gameState(m) == 9, 15000);
		int home = ((Integer) EmulatorHarness.get(m, "homeScore")).intValue();
		assertTrue(home == 3 || home == 4);
		backToMenu(6000);
		assertEquals(8, EmulatorHarness.state());
		assertEquals(home, GameCore.matchGoalsA);
		assertEquals(0, GameCore.matchGoalsB);
		assertEquals(200 * home, GameCore.roundScoreA); // margin x 100, doubled: clean sheet
		assertEquals(1, ((Integer) EmulatorHarness.get(GameCore.screen, "quickMenuCursor")).intValue());
		assertEquals(69, EmulatorHarness.storedInt("FT"));
		DataInputStream saved = savedGame();
		assertEquals(home, saved.readInt()); // matchGoalsA comes first

		// Legs 2 and 3 (2-1 won, 1-2 lost): two of three won, so the stage goes on.
		playLeg(2, 1);
		assertEquals(8, EmulatorHarness.state());
		assertEquals(2, GameCore.matchGoalsC);
		assertEquals(1, GameCore.matchGoalsD);
		playLeg(1, 2);
		assertEquals(12, EmulatorHarness.state());
		assertEquals(0, GameCore.tournamentStage);
		assertTrue(((Boolean) EmulatorHarness.get(GameCore.screen, "stillInTournament")).booleanValue());
		EmulatorHarness.tap(FIRE);
		awaitSettled(6);
		assertEquals(1, GameCore.tournamentStage);
		assertEquals(1, EmulatorHarness.storedInt("cR"));
		int[] winners = GameCore.roundWinners;
		for (int k = 0; k < 4; k++) {
			int w = winners[k];
			assertTrue(w == slots[2 * k] || w == slots[2 * k + 1]);
		}
		assertEquals(team, winners[own / 2]);
		assertEquals(winners[(own / 2) ^ 1], GameCore.opponentIndex);
		assertArrayEquals(new int[] { -1, -1 }, GameCore.finalWinners);
		assertEquals(0, GameCore.matchGoalsA + GameCore.matchGoalsB + GameCore.matchGoalsC
				+ GameCore.matchGoalsD + GameCore.matchGoalsE + GameCore.matchGoalsF);

		// Semi-final: two legs lost end the tournament.
		EmulatorHarness.tap(FIRE);
		EmulatorHarness.awaitState(7, 3000);
		EmulatorHarness.tap(FIRE);
		EmulatorHarness.awaitState(8, 3000);
		playLeg(0, 2);
		playLeg(1, 3);
		assertEquals(69, EmulatorHarness.storedInt("FT"));
		playLeg(2, 1);
		assertEquals(12, EmulatorHarness.state());
		assertEquals(0, EmulatorHarness.storedInt("FT"));
		assertFalse(((Boolean) EmulatorHarness.get(GameCore.screen, "stillInTournament")).booleanValue());
		EmulatorHarness.tap(FIRE); // no next round: the score table or initials entry
		EmulatorHarness.waitFor(() -> EmulatorHarness.state() == 15 || EmulatorHarness.state() == 17, 3000);
		assertEquals(1, GameCore.tournamentStage);
	}

	/** From the first run's language choice and sound prompt through the main menu's Play. */
	/**
	 * Starts the leg under the leg-select cursor and ends it home-away through the match's own
	 * endRound and result banner, which hand back to the menu.
	 */
	static void playLeg(int home, int away) throws Exception {
		EmulatorHarness.tap(FIRE);
		endMatch(EmulatorHarness.awaitMatch(), home, away);
	}

	static void endMatch(PenaltyShootout m, int home, int away) throws Exception {
		EmulatorHarness.set(m, "homeScore", home);
		EmulatorHarness.set(m, "awayScore", away);
		Method end = PenaltyShootout.class.getDeclaredMethod("endRound");
		end.setAccessible(true);
		end.invoke(m);
		EmulatorHarness.set(m, "resultTime", GameCore.now - 100);
		backToMenu(5000);
	}

	/** Waits for a screen state and the end of the frame that set it. */
	static void awaitSettled(int state) throws Exception {
		EmulatorHarness.awaitState(state, 3000);
		final long t = GameCore.now;
		EmulatorHarness.waitFor(() -> GameCore.now > t + 1, 3000);
	}

	/** Waits for the hand-back: the menu current and the frame that made it so finished. */
	static void backToMenu(long ms) throws Exception {
		EmulatorHarness.waitFor(() -> GameCore.screen instanceof GameScreen, ms);
		final long t = GameCore.now;
		EmulatorHarness.waitFor(() -> GameCore.now > t + 1, 3000);
	}

	static int gameState(PenaltyShootout m) {
		return ((Integer) EmulatorHarness.get(m, "gameState")).intValue();
	}

	static boolean bool(Object o, String f) {
		return ((Boolean) EmulatorHarness.get(o, f)).booleanValue();
	}

	static DataInputStream savedGame() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("save_game", false);
		byte[] data = rs.getRecord(1);
		rs.closeRecordStore();
		return new DataInputStream(new ByteArrayInputStream(data));
	}
}
