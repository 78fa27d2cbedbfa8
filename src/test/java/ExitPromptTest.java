/*
 * Drives the exit prompt from the main menu through the emulator harness. It first moves to yes,
 * then back to no, and confirms, expecting the main menu again. It then fakes playing music,
 * confirms yes, and checks that the MIDlet ended, the frame loop stopped advancing GameCore.now,
 * and the player was cleared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** SOFT2 on the main menu asks to quit: no returns to the menu, yes ends the MIDlet. */
public class ExitPromptTest {
	@Test
	public void noReturnsAndYesEndsTheMidlet() throws Exception {
		EmulatorHarness.toMainMenu();
		EmulatorHarness.tap(EmulatorHarness.SOFT2);
		EmulatorHarness.awaitState(19, 3000);
		EmulatorHarness.tap(EmulatorHarness.LEFT); // yes
		EmulatorHarness.tap(EmulatorHarness.RIGHT); // no again
		EmulatorHarness.tap(EmulatorHarness.FIRE);
		EmulatorHarness.awaitState(0, 3000);
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof CobraMidlet);

		EmulatorHarness.tap(EmulatorHarness.SOFT2);
		EmulatorHarness.awaitState(19, 3000);
		// The proxy answers getState with STARTED and every other call with null, so stopping the
		// sounds finds a player that seems to be playing.
		EmulatorHarness.set(GameCore.sound, "musicPlayer", Proxy.newProxyInstance(Player.class.getClassLoader(),
				new Class[] { Player.class },
				(p, m, a) -> m.getName().equals("getState") ? Integer.valueOf(Player.STARTED) : null));
		EmulatorHarness.set(GameCore.sound, "musicIndex", Integer.valueOf(0));
		long frame = GameCore.now;
		EmulatorHarness.tap(EmulatorHarness.LEFT);
		EmulatorHarness.tap(EmulatorHarness.FIRE);
		EmulatorHarness.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof CobraMidlet), 3000);
		assertFalse(((Boolean) EmulatorHarness.get(GameCore.loader, "running")).booleanValue());
		assertNull(EmulatorHarness.get(GameCore.sound, "musicPlayer")); // the music was stopped
		assertTrue(GameCore.now > frame);
		frame = GameCore.now;
		// Several frames' worth of waiting with now unchanged shows that the loop no longer runs.
		Thread.sleep(300);
		assertEquals(frame, GameCore.now); // no more frames
		assertEquals(19, EmulatorHarness.state());
	}
}
