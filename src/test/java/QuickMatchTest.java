import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A quick match of each kick type, entered through the front-end by keys, set up so that one kick
 * (or one rally point) decides it, played by keys, and handed back to the front-end.
 */
public class QuickMatchTest {
	private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	/** The match screen being played; kept after it hands back, for its final fields. */
	private static PenaltyShootout match;

	@Test
	public void eachKickTypeIsPlayedToItsResultAndBack() throws Exception {
		EmulatorHarness.toMainMenu();

		// Centre kicks (row 0, mode 0): 5th round, 4-3 up; a low shot at the middle beats the
		// keeper's guess (never the centre column) and wins 5-3.
		enter(0, 1);
		assertTrue(flag("isCentreKick"));
		awaitUserAim();
		setScore(4, 3, 5, 4);
		EmulatorHarness.aim(180);
		EmulatorHarness.strike();
		assertEquals("a low centre shot is a goal", 5, outcome());
		handBack(5, 3, 5);
		assertEquals(5, GameCore.matchGoalsA);
		assertEquals(3, GameCore.matchGoalsB);

		// Side kicks (row 1, mode 1): 5th round, 3-4 down; a shot aimed far wide cannot score, so
		// the opponent's lead stands.
		enter(1, 2);
		assertTrue(flag("isLeftKick"));
		awaitUserAim();
		setScore(3, 4, 5, 4);
		EmulatorHarness.aim(124);
		EmulatorHarness.strike();
		assertEquals("a wide shot is no goal", 6, outcome());
		handBack(3, 4, 0);
		assertEquals(3, GameCore.matchGoalsC);
		assertEquals(4, GameCore.matchGoalsD);

		// Free kicks (row 2, mode 2): the user fires at once to fix the spot far out; the cross
		// comes in, is struck straight at the keeper, and saved: 3-4 stands.
		enter(2, 3);
		assertTrue(flag("isFreeKick"));
		EmulatorHarness.waitFor(new EmulatorHarness.Condition() {
			public boolean holds() {
				return intField("gameState") == -2;
			}
		}, 5000);
		setScore(3, 4, 5, 4);
		EmulatorHarness.tap(FIRE);
		assertEquals(-1, intField("gameState")); // the cross starts
		assertEquals("the keeper saves a straight shot from afar", 6, outcome());
		handBack(3, 4, 0);
		assertEquals(3, GameCore.matchGoalsE);
		assertEquals(4, GameCore.matchGoalsF);

		// Bonus row (row 3 after the secret sequence, mode 4): first to 5 at 4-4; the user
		// serves by fire and the rally decides the point.
		enter(3, 6);
		assertTrue(flag("isPenaltyKick"));
		setScore(4, 4, 1, 0);
		assertEquals(-10, intField("gameState"));
		EmulatorHarness.tap(FIRE);
		assertEquals("fire serves", -11, intField("gameState"));
		fast(true);
		EmulatorHarness.waitFor(new EmulatorHarness.Condition() {
			public boolean holds() {
				return intField("gameState") == -12 || intField("gameState") == 9;
			}
		}, 10000);
		int home = intField("homeScore"), away = intField("awayScore");
		assertEquals("one point was scored", 9, home + away);
		handBack(home, away, home > away ? 5 : 0);
	}

	/** Main menu → Play → quick match → row → easy → first team → preview skipped by fire. */
	static PenaltyShootout enter(int row, int matchMode) throws Exception {
		fastUntil(0);
		EmulatorHarness.tap(FIRE);
		EmulatorHarness.awaitState(13, 3000);
		tapUntil("gameMenuCursor", 1, DOWN);
		EmulatorHarness.tap(FIRE);
		EmulatorHarness.awaitState(2, 3000);
		if (row == 3) {
			int[] secret = { LEFT, LEFT, RIGHT, RIGHT, UP, DOWN, LEFT, RIGHT };
			for (int i = 0; i < secret.length; i++) {
				EmulatorHarness.tap(secret[i]);
			}
		}
		tapUntil("quickMenuCursor", row, row == 3 ? UP : DOWN);
		EmulatorHarness.tap(FIRE);
		EmulatorHarness.awaitState(11, 3000);
		EmulatorHarness.tap(FIRE);
		EmulatorHarness.awaitState(3, 3000);
		EmulatorHarness.tap(FIRE);
		EmulatorHarness.awaitState(9, 3000);
		EmulatorHarness.tap(FIRE);
		match = EmulatorHarness.awaitMatch();
		assertEquals(matchMode, GameCore.matchMode);
		assertTrue(GameCore.selectedTeam != GameCore.opponentIndex);
		assertTrue(!GameCore.inTournament);
		return match;
	}

	private static void tapUntil(String cursor, int wanted, int key) throws Exception {
		for (int i = 0; i < 6 && ((Integer) EmulatorHarness.get(GameCore.screen, cursor)).intValue() != wanted; i++) {
			EmulatorHarness.tap(key);
		}
		assertEquals(cursor, wanted, ((Integer) EmulatorHarness.get(GameCore.screen, cursor)).intValue());
	}

	private static void awaitUserAim() throws Exception {
		EmulatorHarness.waitFor(new EmulatorHarness.Condition() {
			public boolean holds() {
				return intField("gameState") == 1 && !flag("playerKicking");
			}
		}, 5000);
	}

	private static void setScore(int home, int away, int roundsHome, int roundsAway) {
		EmulatorHarness.set(match, "homeScore", new Integer(home));
		EmulatorHarness.set(match, "awayScore", new Integer(away));
		EmulatorHarness.set(match, "roundsHome", new Integer(roundsHome));
		EmulatorHarness.set(match, "roundsAway", new Integer(roundsAway));
	}


	/** The state that ends the kick in flight: 5 goal, 6 no goal. */
	private static int outcome() throws Exception {
		fast(true);
		try {
			EmulatorHarness.waitFor(new EmulatorHarness.Condition() {
				public boolean holds() {
					int state = intField("gameState");
					return state != 4 && state != 0 && state != -1;
				}
			}, 8000);
			return intField("gameState");
		} finally {
			fast(false);
		}
	}

	/** The match ends, the front-end comes back with the score and shows wonState (5) or the menu (0). */
	private static void handBack(int home, int away, int wonState) throws Exception {
		fastUntil(wonState);
		assertTrue(GameCore.screen instanceof GameScreen);
		assertEquals(home, GameCore.opponentGoalsA);
		assertEquals(away, GameCore.opponentGoalsB);
	}

	/** Runs frames fast through the waits (result banners, end screen) until the front-end state. */
	private static void fastUntil(int state) throws Exception {
		fast(true);
		try {
			EmulatorHarness.awaitState(state, 15000);
		} finally {
			fast(false);
		}
	}

	private static void fast(boolean on) {
		GameLoader.frameDelayMs = on ? 2 : 30;
	}

	private static int intField(String name) {
		return ((Integer) EmulatorHarness.get(match, name)).intValue();
	}

	private static boolean flag(String name) {
		return ((Boolean) EmulatorHarness.get(match, name)).booleanValue();
	}
}
