import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;

/**
 * Training (mode 3), entered from the game menu: the tutorial shows the texts of messages.loc's
 * "tutorialText" in order, each step passing only when the player does what it asks.
 */
public class PracticeTest {
	private static final int UP = -1, DOWN = -2, LEFT = -3, FIRE = -5;
	private static PenaltyShootout match;
	private static String[] texts;

	@Test
	public void tutorialTextsFollowThePlayersSteps() throws Exception {
		texts = englishTutorialTexts();
		assertEquals(17, texts.length);
		EmulatorHarness.toGameMenu();
		for (int i = 0; i < 3 && cursor() != 2; i++) {
			EmulatorHarness.tap(DOWN);
		}
		assertEquals(2, cursor());
		EmulatorHarness.tap(FIRE); // Training
		match = EmulatorHarness.awaitMatch();
		assertEquals(5, GameCore.matchMode);
		assertTrue(flag("inTraining"));
		assertTrue(flag("isCentreKick"));

		BufferedImage welcome = shows(0, texts[0] + "\n" + texts[1]);
		Thread.sleep(400);
		assertEquals("no step taken, no new text", 0, intField("textState"));
		EmulatorHarness.tap(UP); // sets the height
		BufferedImage aimText = shows(1, texts[2] + "\n" + texts[3]);
		assertFalse("the box shows the new text", sameBox(welcome, aimText));
		EmulatorHarness.tap(UP);
		Thread.sleep(200);
		assertEquals("only fire passes the aiming text", 1, intField("textState"));

		EmulatorHarness.aim(180);
		shows(2, texts[4] + "\n" + texts[5]);
		EmulatorHarness.strike();
		shows(3, texts[6]);
		// The goal passes the turn; the tutorial moves on to side kicks with the user in goal.
		GameLoader.frameDelayMs = 2;
		try {
			EmulatorHarness.waitFor(new EmulatorHarness.Condition() {
				public boolean holds() {
					return intField("textState") == 4;
				}
			}, 8000);
		} finally {
			GameLoader.frameDelayMs = 30;
		}
		assertEquals(1, intField("homeScore"));
		assertTrue(flag("isLeftKick"));
		assertTrue(flag("playerKicking"));
		shows(4, texts[7] + "\n" + texts[8]);
		EmulatorHarness.tap(FIRE);
		shows(5, texts[9] + "\n" + texts[10]);
		EmulatorHarness.tap(LEFT); // a dive
		shows(6, texts[11]);

		// Text 8 with a goal scored and the turn passed: the closing text is shown for its 66
		// ticks, and then the tutorial hands back to the front-end.
		EmulatorHarness.betweenFrames(new Runnable() {
			public void run() {
				assertTrue(flag("playerKicking"));
				EmulatorHarness.set(match, "homeScore", new Integer(1));
				EmulatorHarness.set(match, "textState", new Byte((byte) 8));
			}
		});
		shows(10, texts[16]);
		assertSame(match, GameCore.screen);
		EmulatorHarness.waitFor(new EmulatorHarness.Condition() {
			public boolean holds() {
				return GameCore.screen instanceof GameScreen;
			}
		}, 5000);
	}

	/** The tutorial step is shown: its text is what was drawn, in the yellow text box. */
	private static BufferedImage shows(final int step, String text) throws Exception {
		EmulatorHarness.waitFor(new EmulatorHarness.Condition() {
			public boolean holds() {
				return intField("textState") == step && (step == 10 || !flag("textDirty"));
			}
		}, 3000);
		Thread.sleep(100);
		assertEquals(text, EmulatorHarness.get(match, "textBuffer").toString());
		BufferedImage shot = EmulatorHarness.screenshot();
		int top = intField("messageTop"), yellow = 0;
		for (int y = top + 2; y < shot.getHeight(); y++) {
			for (int x = 0; x < shot.getWidth(); x++) {
				if ((shot.getRGB(x, y) & 0xFFFFFF) == 0xFFFF00) {
					yellow++;
				}
			}
		}
		assertTrue("text drawn in the box of step " + step, yellow > 20);
		return shot;
	}

	private static boolean sameBox(BufferedImage a, BufferedImage b) {
		for (int y = intField("messageTop") + 2; y < a.getHeight(); y++) {
			for (int x = 0; x < a.getWidth(); x++) {
				if (a.getRGB(x, y) != b.getRGB(x, y)) {
					return false;
				}
			}
		}
		return true;
	}

	/** The English "tutorialText" section of messages.loc, read from the file itself. */
	private static String[] englishTutorialTexts() throws Exception {
		InputStream in = PracticeTest.class.getResourceAsStream("/messages.loc");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int b = in.read(); b != -1; b = in.read()) {
			bytes.write(b);
		}
		String all = new String(bytes.toByteArray(), "ISO-8859-1");
		String english = all.substring(all.indexOf("@english~"), all.indexOf("@french~"));
		int start = english.indexOf("#tutorialText~") + "#tutorialText~".length();
		return english.substring(start, english.indexOf('~', start)).split(",");
	}


	private static int cursor() {
		return ((Integer) EmulatorHarness.get(GameCore.screen, "gameMenuCursor")).intValue();
	}

	private static int intField(String name) {
		return ((Number) EmulatorHarness.get(match, name)).intValue();
	}

	private static boolean flag(String name) {
		return ((Boolean) EmulatorHarness.get(match, name)).booleanValue();
	}
}
