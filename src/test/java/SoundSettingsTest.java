/*
 * Checks sound settings in two tests that run in name order. a_ drives the Options screen by keys,
 * reads the labels it builds, and checks that volume and sound mode reach the "sV" and "AM" stores
 * only when Options is left. b_ calls SoundManager's setters directly to check how out-of-range
 * values wrap. It then runs GameLoader's screen switches between frames to see how each switch
 * rewrites soundMode from the stored "AM" value.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Volume and sound on/off in Options, kept in "sV"/"AM"; the sound-mode rules of SoundManager and GameLoader. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundSettingsTest {
	@Test
	public void a_optionsChangeVolumeAndSoundAndKeepThem() throws Exception {
		GameScreen gs = toMainMenu();
		// These defaults are expected once the first-run prompt has been answered by fire in
		// toMainMenu.
		assertEquals(50, GameCore.sound.volume);
		assertEquals(1, GameCore.sound.soundMode); // the prompt's yes
		EmulatorHarness.tap(EmulatorHarness.DOWN);
		EmulatorHarness.tap(EmulatorHarness.FIRE);
		EmulatorHarness.awaitState(4, 3000);
		EmulatorHarness.tap(EmulatorHarness.RIGHT, 3); // 75, 100, wraps to 0
		// The change is polled for up to two seconds instead of being read right after the taps.
		EmulatorHarness.waitFor(() -> GameCore.sound.volume == 0, 2000);
		String[] labels = (String[]) EmulatorHarness.get(gs, "optionLabels");
		String[] items = (String[]) EmulatorHarness.get(gs, "optionsMenuItems");
		// At volume 0 the label shows the same items[0] text as sound off, not "0%".
		assertEquals(items[2] + " : " + items[0], labels[0]);
		EmulatorHarness.tap(EmulatorHarness.LEFT, 2); // wraps to 100, then 75
		EmulatorHarness.waitFor(() -> GameCore.sound.volume == 75, 2000);
		assertEquals(items[2] + " : 75%", labels[0]);
		EmulatorHarness.tap(EmulatorHarness.DOWN);
		EmulatorHarness.tap(EmulatorHarness.RIGHT); // sound off
		EmulatorHarness.waitFor(() -> GameCore.sound.soundMode == 0, 2000);
		assertEquals(items[3] + " : " + items[0], labels[1]);
		assertEquals(50, EmulatorHarness.storedInt("sV")); // saved only on leaving
		EmulatorHarness.tap(EmulatorHarness.SOFT2);
		EmulatorHarness.awaitState(0, 3000);
		// Leaving Options by SOFT2 back to state 0 writes both stores.
		assertEquals(75, EmulatorHarness.storedInt("sV"));
		assertEquals(0, EmulatorHarness.storedInt("AM"));
		// A new SoundManager that loads the stores gets the saved values, not the defaults.
		SoundManager restarted = new SoundManager();
		restarted.loadSettings();
		assertEquals(75, restarted.volume);
		assertEquals(0, restarted.soundMode);
	}

	@Test
	public void b_soundModeRules() throws Exception {
		toMainMenu();
		SoundManager s = new SoundManager();
		// Out-of-range volumes wrap the same way the Options keys do: 125 becomes 0 and -25
		// becomes 100.
		s.setVolume(125);
		assertEquals(0, s.volume);
		s.setVolume(-25);
		assertEquals(100, s.volume);
		// The fake player reports it is playing, so the null field afterwards shows that
		// setVolume(0) dropped it.
		EmulatorHarness.set(s, "musicPlayer", fakePlayer());
		s.setVolume(0); // volume 0 stops the music outright
		assertNull(EmulatorHarness.get(s, "musicPlayer"));
		// Modes 3 and -1 wrap within 0 to 2, but 5 is kept as given.
		s.setSoundMode(3);
		assertEquals(0, s.soundMode);
		s.setSoundMode(-1);
		assertEquals(2, s.soundMode);
		s.setSoundMode(5);
		assertEquals(5, s.soundMode);

		final GameLoader loader = GameCore.loader;
		GameCore.saveIntToStore(2, "AM"); // effects only, as the pause menu stores it
		GameCore.sound.soundMode = 5;
		// With "AM" holding 2 and a live mode of 5, starting a match sets the mode from the stored
		// value.
		EmulatorHarness.betweenFrames(() -> loader.startFreshGame());
		assertTrue(GameCore.screen instanceof PenaltyShootout);
		assertEquals(2, GameCore.sound.soundMode); // 5 becomes 2
		EmulatorHarness.betweenFrames(() -> loader.returnToMenu(false));
		assertEquals(5, GameCore.sound.soundMode); // non-zero becomes 5 in the menu
		GameCore.saveIntToStore(1, "AM");
		// Here both "AM" and the live mode are 1, so this step checks that the mode stays 1 across
		// the switch, not which of the two wins.
		EmulatorHarness.betweenFrames(() -> loader.switchScreen(false, 0));
		assertEquals(1, GameCore.sound.soundMode); // a stored 1 wins
		GameCore.sound.soundMode = 0;
		EmulatorHarness.betweenFrames(() -> loader.returnToMenu(false));
		assertEquals(0, GameCore.sound.soundMode); // off stays off
		assertEquals(0, EmulatorHarness.state());
	}

	private static GameScreen toMainMenu() throws Exception {
		EmulatorHarness.start();
		// State 20 is the first-run language choice; fire passes it, and a second fire answers the
		// prompt in state 16.
		if (EmulatorHarness.state() == 20) {
			EmulatorHarness.tap(EmulatorHarness.FIRE);
			EmulatorHarness.awaitState(16, 3000);
			EmulatorHarness.tap(EmulatorHarness.FIRE);
		}
		EmulatorHarness.awaitState(0, 3000);
		return (GameScreen) GameCore.screen;
	}

	/** A music player that reports it is playing, so stopping it shows. */
	private static Object fakePlayer() {
		// Every method other than getState returns null from the proxy.
		return Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] { Player.class },
				(p, m, a) -> m.getName().equals("getState") ? Integer.valueOf(Player.STARTED) : null);
	}

}
