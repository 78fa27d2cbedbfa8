import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Continue from the game menu: of a tournament left at leg selection (the record read back from
 * "save_game", "cR", "pTN", "eTN") and of a leg quit from the pause menu (the snapshot written by
 * showMainMenu and read back by PenaltyShootout.startMatch). Then New asks before starting over.
 */
public class ContinueTest {
	private static final int FIRE = EmulatorHarness.FIRE;

	@Test
	public void continuesTheTournamentAndTheQuitMatch() throws Exception {
		EmulatorHarness.toGameMenu();
		EmulatorHarness.tap(FIRE);
		EmulatorHarness.awaitState(11, 3000);
		EmulatorHarness.tap(EmulatorHarness.UP);
		EmulatorHarness.tap(FIRE); // hard
		EmulatorHarness.awaitState(3, 3000);
		EmulatorHarness.tap(FIRE);
		EmulatorHarness.awaitState(6, 3000);
		EmulatorHarness.tap(FIRE);
		EmulatorHarness.awaitState(7, 3000);
		EmulatorHarness.tap(FIRE);
		EmulatorHarness.awaitState(8, 3000);
		final int team = GameCore.selectedTeam, opp = GameCore.opponentIndex;
		final int[] slots = GameCore.teamSlots.clone();
		EmulatorHarness.tap(EmulatorHarness.DOWN);
		TournamentTest.playLeg(2, 0); // leg 2 recorded, leg 1 still open
		assertEquals(8, EmulatorHarness.state());
		int points = GameCore.totalScore;
		assertEquals(400, points);

		// Back out of leg selection and forget everything the game holds in memory.
		EmulatorHarness.tap(EmulatorHarness.SOFT2);
		EmulatorHarness.awaitState(13, 3000);
		forget();
		EmulatorHarness.tap(FIRE);
		EmulatorHarness.awaitState(1, 3000);
		EmulatorHarness.tap(EmulatorHarness.DOWN);
		EmulatorHarness.tap(FIRE); // Continue
		EmulatorHarness.awaitState(8, 3000);
		assertEquals(team, GameCore.selectedTeam);
		assertEquals(opp, GameCore.opponentIndex);
		assertEquals(0, GameCore.tournamentStage);
		assertEquals(6, GameCore.stageIndex);
		assertArrayEquals(slots, GameCore.teamSlots);
		assertEquals(0, GameCore.matchGoalsA + GameCore.matchGoalsB);
		assertEquals(2, GameCore.matchGoalsC);
		assertEquals(0, GameCore.matchGoalsD);
		assertEquals(points, GameCore.totalScore);
		assertEquals(0, ((Integer) EmulatorHarness.get(GameCore.screen, "quickMenuCursor")).intValue());

		// Leg 1: 2-1 and 3 kicks each when the player's next turn is set up, then quit.
		EmulatorHarness.tap(FIRE);
		final PenaltyShootout m = EmulatorHarness.awaitMatch();
		EmulatorHarness.waitFor(() -> TournamentTest.gameState(m) == 1, 3000);
		EmulatorHarness.set(m, "homeScore", 2);
		EmulatorHarness.set(m, "awayScore", 1);
		EmulatorHarness.set(m, "roundsHome", 3);
		EmulatorHarness.set(m, "roundsAway", 2);
		EmulatorHarness.tap(FIRE);
		EmulatorHarness.waitFor(() -> TournamentTest.gameState(m) == 3, 2000);
		EmulatorHarness.tap(FIRE); // the player's kick; the opponent's follows by itself
		EmulatorHarness.waitFor(() -> GameCore.savedRoundsAway == 3, 20000);
		EmulatorHarness.tap(EmulatorHarness.SOFT2); // pause
		EmulatorHarness.waitFor(() -> TournamentTest.bool(m, "pauseMenuOpen"), 2000);
		int home = ((Integer) EmulatorHarness.get(m, "homeScore")).intValue();
		int away = ((Integer) EmulatorHarness.get(m, "awayScore")).intValue();
		assertTrue(home >= 2 && away >= 1);
		EmulatorHarness.tap(EmulatorHarness.UP); // wraps to the last item, quit
		// A quick click: a FIRE held past the hand-back would reach the main menu as a release.
		EmulatorHarness.display().keyPressed(FIRE);
		EmulatorHarness.display().keyReleased(FIRE);
		TournamentTest.backToMenu(5000);
		assertEquals(0, EmulatorHarness.state());
		assertEquals(0, GameCore.pendingMigration);
		assertEquals(1, EmulatorHarness.storedInt("gE"));
		assertEquals(69, EmulatorHarness.storedInt("FT"));
		assertEquals(home, EmulatorHarness.storedInt("pS"));
		assertEquals(away, EmulatorHarness.storedInt("eS"));
		assertEquals(3, EmulatorHarness.storedInt("pTS"));
		assertEquals(3, EmulatorHarness.storedInt("eTS"));
		assertEquals(1, EmulatorHarness.storedInt("cGT"));
		assertEquals(team, EmulatorHarness.storedInt("pTN"));
		assertEquals(opp, EmulatorHarness.storedInt("eTN"));

		// Continue resumes that match with its score and kicks.
		forget();
		EmulatorHarness.tap(FIRE);
		EmulatorHarness.awaitState(13, 3000);
		EmulatorHarness.tap(FIRE);
		EmulatorHarness.awaitState(1, 3000);
		EmulatorHarness.tap(EmulatorHarness.DOWN);
		EmulatorHarness.tap(FIRE);
		PenaltyShootout r = EmulatorHarness.awaitMatch();
		assertTrue(r != m);
		assertEquals(1, GameCore.matchMode);
		assertTrue(TournamentTest.bool(r, "isCentreKick"));
		assertEquals(home, ((Integer) EmulatorHarness.get(r, "homeScore")).intValue());
		assertEquals(away, ((Integer) EmulatorHarness.get(r, "awayScore")).intValue());
		assertEquals(4, ((Integer) EmulatorHarness.get(r, "roundsHome")).intValue());
		assertEquals(3, ((Integer) EmulatorHarness.get(r, "roundsAway")).intValue());
		assertEquals(team, GameCore.selectedTeam);
		assertEquals(opp, GameCore.opponentIndex);
		assertArrayEquals(slots, GameCore.teamSlots);
		assertEquals(2, GameCore.matchGoalsC);

		// The resumed match's result lands in leg 1.
		TournamentTest.endMatch(r, 4, 1);
		assertEquals(8, EmulatorHarness.state());
		assertEquals(4, GameCore.matchGoalsA);
		assertEquals(1, GameCore.matchGoalsB);
		assertEquals(2, GameCore.matchGoalsC);
		assertEquals(2, ((Integer) EmulatorHarness.get(GameCore.screen, "quickMenuCursor")).intValue());

		// New on the continue screen asks first; yes goes to difficulty.
		EmulatorHarness.tap(EmulatorHarness.SOFT2);
		EmulatorHarness.awaitState(13, 3000);
		EmulatorHarness.tap(FIRE);
		EmulatorHarness.awaitState(1, 3000);
		EmulatorHarness.tap(FIRE);
		EmulatorHarness.awaitState(21, 3000);
		EmulatorHarness.hold(EmulatorHarness.LEFT, 200);
		EmulatorHarness.tap(FIRE);
		EmulatorHarness.awaitState(11, 3000);
	}

	/** What a restart loses: the tournament statics back to their first values. */
	private static void forget() {
		GameCore.matchGoalsA = GameCore.matchGoalsB = GameCore.matchGoalsC = 0;
		GameCore.matchGoalsD = GameCore.matchGoalsE = GameCore.matchGoalsF = 0;
		GameCore.totalScore = GameCore.roundScoreA = GameCore.roundScoreB = GameCore.roundScoreC = 0;
		GameCore.stageIndex = GameCore.matchMode = 0;
		GameCore.tournamentStage = 2;
		GameCore.selectedTeam = 8;
		GameCore.opponentIndex = 3;
		Arrays.fill(GameCore.teamSlots, 0);
	}
}
