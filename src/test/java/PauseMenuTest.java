import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;

/**
 * The pause menu of a quick match (SOFT2): it freezes play, Resume continues without the pause
 * counting on the shot clock, Sound and Volume change the sound manager and are stored on leaving,
 * Help shows the help text, and Quit returns to the front-end.
 */
public class PauseMenuTest {
	private static final int DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT2 = -7;
	private static PenaltyShootout match;

	@Test
	public void pauseMenuResumesChangesSoundShowsHelpAndQuits() throws Exception {
		EmulatorHarness.toMainMenu(); // sound on: stores AM 1
		match = QuickMatchTest.enter(0, 1); // centre kicks
		EmulatorHarness.waitFor(() -> match.gameState == 1, 8000);
		assertFalse(flag("playerKicking"));

		// Pause: play stops (the aim no longer sweeps) and the menu is drawn on Resume.
		EmulatorHarness.tap(SOFT2);
		assertTrue(flag("pauseMenuOpen"));
		assertEquals(0, intField("selectedItem"));
		int aim = intField("aimAngle");
		// A long pause, run fast: more than the 8 s shot clock in ticks.
		GameLoader.frameDelayMs = 2;
		long start = GameCore.now;
		while (GameCore.now < start + 400) {
			Thread.sleep(20);
		}
		GameLoader.frameDelayMs = 30;
		assertEquals("paused play does not move", aim, intField("aimAngle"));
		int resumeRow = highlightRow();
		EmulatorHarness.tap(FIRE); // Resume
		assertFalse(flag("pauseMenuOpen"));
		Thread.sleep(300);
		assertEquals("the pause does not count on the shot clock", 1, match.gameState);
		assertTrue("play goes on", aim != intField("aimAngle"));

		EmulatorHarness.tap(SOFT2);
		assertTrue(flag("pauseMenuOpen"));
		assertEquals(1, GameCore.sound.soundMode);
		assertEquals(1, EmulatorHarness.storedInt("AM"));
		int volume = GameCore.sound.volume;
		assertEquals(volume, EmulatorHarness.storedInt("sV"));

		EmulatorHarness.tap(DOWN); // Sound
		assertEquals(1, intField("selectedItem"));
		assertEquals("the highlight moves down one row", resumeRow + 18, highlightRow());
		EmulatorHarness.tap(RIGHT);
		assertEquals(2, GameCore.sound.soundMode);
		EmulatorHarness.tap(LEFT);
		EmulatorHarness.tap(LEFT);
		assertEquals(0, GameCore.sound.soundMode);
		EmulatorHarness.tap(LEFT);
		assertEquals("wraps below 0", 2, GameCore.sound.soundMode);
		EmulatorHarness.tap(DOWN); // Volume
		EmulatorHarness.tap(RIGHT);
		assertEquals(volume + 25, GameCore.sound.volume);
		assertEquals("stored only on leaving", 1, EmulatorHarness.storedInt("AM"));
		assertEquals(volume, EmulatorHarness.storedInt("sV"));

		EmulatorHarness.tap(DOWN); // Help
		BufferedImage menu = shot();
		EmulatorHarness.tap(FIRE);
		assertTrue(flag("showHelp"));
		assertEquals(englishHelp(), GameCore.helpText);
		assertEquals("the help text is what is drawn", GameCore.helpText, EmulatorHarness.get(match, "textBuffer").toString());
		assertTrue("help text drawn over the menu", changedPixelsInBox(menu, shot()) > 300);
		EmulatorHarness.tap(SOFT2);
		assertFalse(flag("showHelp"));
		assertTrue(flag("pauseMenuOpen"));

		EmulatorHarness.tap(DOWN); // Quit
		assertEquals(4, intField("selectedItem"));
		// Quit acts on the press; the main menu shows while fire is still down.
		EmulatorHarness.press(FIRE);
		EmulatorHarness.awaitState(0, 5000);
		EmulatorHarness.release(FIRE);
		assertTrue(GameCore.screen instanceof GameScreen);
		assertEquals(2, EmulatorHarness.storedInt("AM"));
		assertEquals(volume + 25, EmulatorHarness.storedInt("sV"));
		SoundManager restarted = new SoundManager();
		restarted.loadSettings();
		assertEquals(2, restarted.soundMode);
		assertEquals(volume + 25, restarted.volume);
		assertEquals("a quick match leaves no tournament mark", 0, EmulatorHarness.storedInt("FT"));
		assertEquals(0, GameCore.pendingMigration);
	}

	/** Top row of the pause menu's green selection bar (0x009000). */
	private static int highlightRow() throws Exception {
		Thread.sleep(100);
		BufferedImage shot = EmulatorHarness.screenshot();
		for (int y = 0; y < shot.getHeight(); y++) {
			if ((shot.getRGB(shot.getWidth() / 2, y) & 0xFFFFFF) == 0x009000) {
				return y;
			}
		}
		throw new AssertionError("no selection bar drawn");
	}

	private static BufferedImage shot() throws Exception {
		Thread.sleep(100);
		return EmulatorHarness.screenshot();
	}

	private static int changedPixelsInBox(BufferedImage before, BufferedImage after) {
		int left = (before.getWidth() - 100) / 2, changed = 0;
		for (int y = 0; y < before.getHeight(); y++) {
			for (int x = left; x < left + 100; x++) {
				if (before.getRGB(x, y) != after.getRGB(x, y)) {
					changed++;
				}
			}
		}
		return changed;
	}

	/** The English part of help.cmh, read from the file itself. */
	private static String englishHelp() throws Exception {
		InputStream in = PauseMenuTest.class.getResourceAsStream("/help.cmh");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int b = in.read(); b != -1; b = in.read()) {
			bytes.write(b);
		}
		String all = new String(bytes.toByteArray(), "ISO-8859-1");
		int start = all.indexOf("#english~") + "#english~".length();
		return all.substring(start, all.indexOf('~', start));
	}

	private static int intField(String name) {
		return ((Integer) EmulatorHarness.get(match, name)).intValue();
	}

	private static boolean flag(String name) {
		return ((Boolean) EmulatorHarness.get(match, name)).booleanValue();
	}
}
