import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tournament scoring (GameScreen.finishMatch) and advancement (startNewGame, advanceRound,
 * pickOpponent), run on the started game's menu screen with its frame loop held still.
 */
public class TournamentRulesTest {
	private static GameScreen menu;

	@BeforeClass
	public static void holdTheMenu() throws Exception {
		EmulatorHarness.start();
		EmulatorHarness.awaitState(20, 5000);
		menu = (GameScreen) GameCore.screen;
		EmulatorHarness.set(GameCore.loader, "paused", Boolean.TRUE);
		Thread.sleep(200);
		GameCore.inTournament = true;
	}

	@Test
	public void legPointsStageScoresPlacesAndTheEnd() throws Exception {
		// Stage 0 on normal (x2, stars at 1200/2400/3600): team 2 (rating 0) against 7 (rating 2).
		newStage(0, 3, 2, 7);
		leg(2, 3, 1); // won by 2: 200, no clean sheet
		assertEquals(200, GameCore.roundScoreB);
		assertEquals(3, GameCore.matchGoalsC);
		assertEquals(1, GameCore.matchGoalsD);
		assertEquals(8, state());
		assertEquals(0, intField("quickMenuCursor")); // first leg without a result
		leg(1, 2, 0); // clean sheet doubles: 400
		assertEquals(400, GameCore.roundScoreA);
		assertEquals(600, GameCore.totalScore);
		assertEquals(2, intField("quickMenuCursor"));
		leg(3, 1, 2); // lost: 0; one leg of three lost, the stage ends and the tournament goes on
		assertEquals(0, GameCore.roundScoreC);
		assertEquals(1, intField("doubledLegCount"));
		assertEquals(600 * 3 * 2, GameCore.stageScoreA); // raw x (rating gap + 1) x difficulty
		assertEquals(3600, GameCore.totalScore);
		assertEquals(3, GameCore.placeA); // exactly the 3-star mark
		assertEquals(12, state());
		assertTrue(bool("matchDone") && bool("stillInTournament"));

		// Stage 1 on hard (x4, stars at 1800/3600/7200): a weaker opponent still gives x1.
		newStage(1, 6, 7, 2);
		GameCore.stageScoreA = 1000;
		GameCore.totalScore = 1000;
		leg(1, 1, 0);
		leg(2, 0, 1);
		leg(3, 2, 1);
		assertEquals(300 * 1 * 4, GameCore.stageScoreB);
		assertEquals(1000 + 1200, GameCore.totalScore);
		assertEquals(0, GameCore.placeB); // below every mark: unchanged

		// Final on easy (x1, stars at 600/1200/1800): 1 star, no bonus; then 2 stars, the bonus.
		GameCore.saveIntToStore(0, "u2");
		newStage(2, 0, 2, 4); // ratings 0 and 1: x2
		GameCore.placeA = 2;
		GameCore.placeB = 3;
		GameCore.stageScoreA = 100;
		GameCore.stageScoreB = 200;
		GameCore.totalScore = 300;
		leg(1, 1, 0);
		leg(2, 1, 2);
		leg(3, 3, 2);
		assertEquals(300 * 2, GameCore.stageScoreC);
		assertEquals(300 + 600, GameCore.totalScore);
		assertEquals(1, GameCore.placeC);
		assertEquals(0, GameCore.loadIntFromStore("u2"));
		newStage(2, 0, 2, 4);
		GameCore.placeA = 2;
		GameCore.placeB = 3;
		leg(1, 3, 0);
		leg(2, 1, 2);
		leg(3, 2, 1);
		assertEquals(700 * 2, GameCore.stageScoreC);
		assertEquals(2, GameCore.placeC);
		assertEquals(69, GameCore.loadIntFromStore("u2"));
		assertTrue(bool("bonusUnlocked"));

		// Two legs lost end the tournament: "FT" cleared, the report says it is over.
		GameCore.saveIntToStore(69, "FT");
		newStage(1, 3, 2, 7);
		leg(1, 0, 1);
		leg(2, 2, 0);
		leg(3, 1, 3);
		assertEquals(0, GameCore.loadIntFromStore("FT"));
		assertEquals(12, state());
		assertFalse(bool("stillInTournament"));
	}

	@Test
	public void bracketDrawAndAdvancement() throws Exception {
		Object real = EmulatorHarness.get(GameCore.class, "random");
		try {
			// Every draw returns 9: clashes walk up from 9 and wrap to 0; team 7 is not drawn, so
			// it replaces slot 9 % 8 = 1.
			random(9);
			GameCore.selectedTeam = 7;
			GameCore.tournamentStage = 2;
			call("startNewGame");
			assertArrayEquals(new int[] { 9, 7, 1, 2, 3, 4, 5, 6 }, GameCore.teamSlots);
			assertEquals(0, GameCore.tournamentStage);
			assertArrayEquals(new int[] { -1, -1, -1, -1 }, GameCore.roundWinners);
			assertEquals(0, GameCore.loadIntFromStore("cR"));

			// Quarter-finals: the player's pair sends the player through; the others draw
			// randomInt(25 + strength of the second - strength of the first), below 16 the first.
			// Strengths: 2:0 7:9 (bound 34), 5:7 3:2 (bound 20), 9:8 4:4 (bound 21).
			GameCore.selectedTeam = 0;
			GameCore.teamSlots = new int[] { 1, 0, 2, 7, 5, 3, 9, 4 };
			assertEquals(1, pickOpponent());
			GameCore.matchGoalsA = 2;
			GameCore.roundScoreA = 400;
			random(55); // 55 % 34 = 21, 55 % 20 = 15, 55 % 21 = 13
			call("advanceRound");
			assertArrayEquals(new int[] { 0, 7, 5, 9 }, GameCore.roundWinners);
			assertEquals(1, GameCore.tournamentStage);
			assertEquals(1, GameCore.loadIntFromStore("cR"));
			assertEquals(0, GameCore.matchGoalsA + GameCore.roundScoreA);
			assertEquals(7, pickOpponent());

			// Semi-finals: the same draw against 13. 5:7 9:8, bound 26; 14 sends 9 through.
			random(14);
			call("advanceRound");
			assertArrayEquals(new int[] { 0, 9 }, GameCore.finalWinners);
			assertEquals(2, GameCore.tournamentStage);
			assertEquals(9, pickOpponent());
			GameCore.finalWinners = new int[] { 5, 0 };
			assertEquals(5, pickOpponent());
		} finally {
			EmulatorHarness.set(GameCore.class, "random", real);
		}
	}

	private static void newStage(int stage, int difficulty, int team, int opponent) {
		GameCore.tournamentStage = stage;
		GameCore.stageIndex = difficulty;
		GameCore.selectedTeam = team;
		GameCore.opponentIndex = opponent;
		GameCore.matchGoalsA = GameCore.matchGoalsB = GameCore.matchGoalsC = 0;
		GameCore.matchGoalsD = GameCore.matchGoalsE = GameCore.matchGoalsF = 0;
		GameCore.roundScoreA = GameCore.roundScoreB = GameCore.roundScoreC = 0;
		GameCore.placeA = GameCore.placeB = GameCore.placeC = 0;
		GameCore.totalScore = GameCore.stageScoreA = GameCore.stageScoreB = GameCore.stageScoreC = 0;
		EmulatorHarness.set(menu, "doubledLegCount", 0);
	}

	/** The hand-back of a finished leg as the match leaves it. */
	private static void leg(int mode, int home, int away) {
		GameCore.matchMode = mode;
		GameCore.opponentGoalsA = home;
		GameCore.opponentGoalsB = away;
		menu.finishMatch();
	}

	private static void random(final int value) {
		EmulatorHarness.set(GameCore.class, "random", new Random() {
			public int nextInt() {
				return value;
			}
		});
	}

	private static Object call(String name) throws Exception {
		Method m = GameScreen.class.getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(menu);
	}

	private static int pickOpponent() throws Exception {
		return ((Integer) call("pickOpponent")).intValue();
	}

	private static int state() {
		return intField("screenState");
	}

	private static int intField(String name) {
		return ((Integer) EmulatorHarness.get(menu, name)).intValue();
	}

	private static boolean bool(String name) {
		return ((Boolean) EmulatorHarness.get(menu, name)).booleanValue();
	}
}
