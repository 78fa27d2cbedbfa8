/*
 * Checks that another Displayable taking the screen, first at the main menu and then during a
 * Training match, pauses the game. At the menu, a fake music Player stands in for playing music.
 * The test waits until awaitingResumeKey is set and the sound manager's musicPlayer is cleared. It
 * then checks that the first key only clears that flag. In the match, pauseMenuOpen must become
 * true and stay true after the canvas is shown again. showCanvasAgain puts GameCore.canvas back
 * and waits until the display reports it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

/** Another Displayable taking the screen, as a call would, pauses the front-end and a match. */
public class FocusLossTest {
	@Test
	public void losingTheScreenPausesMenuAndMatch() throws Exception {
		final GameScreen gs = EmulatorHarness.toMainMenu();
		assertFalse(gs.awaitingResumeKey);
		// The proxy answers getState with Player.STARTED and every other call with null, so the
		// sound manager sees playing music that it has to stop.
		EmulatorHarness.set(GameCore.sound, "musicPlayer", Proxy.newProxyInstance(Player.class.getClassLoader(),
				new Class[] { Player.class },
				(p, m, a) -> m.getName().equals("getState") ? Integer.valueOf(Player.STARTED) : null));
		// Music index 0 goes with the fake player, so the sound manager treats track 0 as the one
		// playing.
		EmulatorHarness.set(GameCore.sound, "musicIndex", Integer.valueOf(0));
		GameCore.display.setCurrent(new Form("call"));
		// the pause is marked, then the sound stopped, on the host's thread
		EmulatorHarness.waitFor(() -> gs.awaitingResumeKey && EmulatorHarness.get(GameCore.sound, "musicPlayer") == null,
				3000);
		showCanvasAgain();
		EmulatorHarness.tap(EmulatorHarness.DOWN); // only ends the pause
		EmulatorHarness.waitFor(() -> !gs.awaitingResumeKey, 2000);
		// Cursor 0 and state 0 show the DOWN was used up ending the pause rather than moving
		// through the menu.
		assertEquals(0, ((Integer) EmulatorHarness.get(gs, "mainMenuCursor")).intValue());
		assertEquals(0, EmulatorHarness.state());

		EmulatorHarness.tap(EmulatorHarness.FIRE);
		EmulatorHarness.awaitState(13, 3000);
		EmulatorHarness.tap(EmulatorHarness.UP); // Training
		EmulatorHarness.tap(EmulatorHarness.FIRE);
		final Object match = EmulatorHarness.awaitMatch();
		Thread.sleep(300);
		// The flag is checked closed before the second Form, so a later true can only come from
		// losing the screen.
		assertFalse(((Boolean) EmulatorHarness.get(match, "pauseMenuOpen")).booleanValue());
		GameCore.display.setCurrent(new Form("call"));
		EmulatorHarness.waitFor(() -> ((Boolean) EmulatorHarness.get(match, "pauseMenuOpen")).booleanValue(), 3000);
		showCanvasAgain();
		// The canvas is already current again, so this shows that getting the screen back does not
		// clear the flag.
		assertTrue(((Boolean) EmulatorHarness.get(match, "pauseMenuOpen")).booleanValue()); // until Resume
	}

	private static void showCanvasAgain() throws Exception {
		GameCore.display.setCurrent(GameCore.canvas);
		EmulatorHarness.waitFor(() -> GameCore.display.getCurrent() == GameCore.canvas, 2000);
		// The extra wait gives the display's thread time to deliver the show before the next key
		// or check.
		Thread.sleep(200);
	}
}
