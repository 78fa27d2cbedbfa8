/*
 * Holds two tests of language text. The first starts at the first-run language list (state 20) and
 * picks German. It checks that the choice is stored under "lg" and that GameScreen's menus and
 * GameCore.helpText are reloaded from messages.loc and help.cmh. It then switches to Italian
 * through Options. The second sets GameCore.languageIndex to each language in turn and reads every
 * part in PARTS with its count from COUNTS. It collects every mismatch into one string, so a
 * single failure reports all of them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

/** The first-run language choice and the language item in Options; the text sections they read. */
public class LanguageTest {
	/**
	 * PARTS and COUNTS are parallel: the part at index p must have exactly COUNTS[p] items, for
	 * example "mainMenu" with 5.
	 */
	private static final String[] PARTS = { "misc", "screenNames", "mainMenu", "gameMenu", "quickMenu", "diffMenu",
			"newMenu", "selectMenu", "matchMenu", "endScreen", "endScreenUnlock", "longTeamName", "optionsMenu",
			"audioModes" };
	private static final int[] COUNTS = { 10, 24, 5, 3, 4, 3, 2, 4, 4, 2, 3, 10, 5, 4 };

	@Test
	public void chosenLanguageReloadsTheMenusAndIsKept() throws Exception {
		EmulatorHarness.start();
		EmulatorHarness.awaitState(20, 5000);
		GameScreen gs = (GameScreen) GameCore.screen;
		String[] english = (String[]) EmulatorHarness.get(gs, "mainMenuItems");
		String englishHelp = GameCore.helpText;
		EmulatorHarness.tap(EmulatorHarness.DOWN, 2); // english, français, deutsch
		// The cursor sets languageIndex as it moves, so two DOWNs from index 0 reach 2 before
		// FIRE.
		EmulatorHarness.waitFor(() -> GameCore.languageIndex == 2, 2000);
		EmulatorHarness.tap(EmulatorHarness.FIRE);
		EmulatorHarness.awaitState(16, 3000); // the sound prompt, now in German
		assertEquals(2, EmulatorHarness.storedInt("lg"));
		String[] german = (String[]) EmulatorHarness.get(gs, "mainMenuItems");
		// readSectionStrings reads in the current languageIndex, so after the choice it yields the
		// German items.
		assertArrayEquals(gs.readSectionStrings("messages.loc", "mainMenu", 5), german);
		assertArrayEquals(gs.readSectionStrings("messages.loc", "screenNames", 24),
				(String[]) EmulatorHarness.get(gs, "screenNames"));
		assertFalse(Arrays.equals(english, german));
		// readSectionText is given the section name itself, here the language's name.
		assertEquals(gs.readSectionText("/help.cmh", "german"), GameCore.helpText);
		assertFalse(englishHelp.equals(GameCore.helpText));

		EmulatorHarness.tap(EmulatorHarness.FIRE);
		EmulatorHarness.awaitState(0, 3000);
		EmulatorHarness.tap(EmulatorHarness.DOWN);
		EmulatorHarness.tap(EmulatorHarness.FIRE);
		EmulatorHarness.awaitState(4, 3000);
		EmulatorHarness.tap(EmulatorHarness.UP); // the cursor wraps to the language item
		EmulatorHarness.tap(EmulatorHarness.RIGHT); // italiano
		EmulatorHarness.waitFor(() -> GameCore.languageIndex == 3, 2000);
		assertEquals(2, EmulatorHarness.storedInt("lg")); // stored only on leaving Options
		EmulatorHarness.tap(EmulatorHarness.SOFT2);
		EmulatorHarness.awaitState(0, 3000);
		assertEquals(3, EmulatorHarness.storedInt("lg"));
		assertArrayEquals(gs.readSectionStrings("messages.loc", "mainMenu", 5),
				(String[]) EmulatorHarness.get(gs, "mainMenuItems"));
		// The literal "Gioca" guards against both sides having read the same wrong section.
		assertEquals("Gioca", ((String[]) EmulatorHarness.get(gs, "mainMenuItems"))[0]);
		assertEquals(gs.readSectionText("/help.cmh", "italian"), GameCore.helpText);
	}

	/** Every part GameScreen reads has exactly its item count, none empty, in all 5 languages. */
	@Test
	public void everyLanguageHasEachPartWithItsItemCount() throws Exception {
		EmulatorHarness.start();
		final GameScreen gs = (GameScreen) GameCore.screen;
		final StringBuffer faults = new StringBuffer();
		// The sweep runs inside betweenFrames and restores languageIndex in finally, so the
		// running game keeps the language it had.
		EmulatorHarness.betweenFrames(() -> {
				int kept = GameCore.languageIndex;
				try {
					for (int lang = 0; lang < GameCore.languageNames.length; lang++) {
						GameCore.languageIndex = lang;
						String where = GameCore.languageNames[lang];
						// The help section is looked up by the language's name; text that is blank
						// after trimming counts as a fault.
						if (gs.readSectionText("/help.cmh", where).trim().length() == 0) {
							faults.append(where).append(" help; ");
						}
						for (int p = 0; p < PARTS.length; p++) {
							String[] items;
							try {
								items = gs.readSectionStrings("messages.loc", PARTS[p], COUNTS[p]);
							} catch (StringIndexOutOfBoundsException shortPart) {
								faults.append(where).append(' ').append(PARTS[p]).append(" has fewer items; ");
								continue;
							}
							for (int i = 0; i < items.length; i++) {
								if (items[i].trim().length() == 0) {
									faults.append(where).append(' ').append(PARTS[p]).append(" empty item ").append(i).append("; ");
								}
							}
							try {
								// Asking for one item more, such as 6 for "mainMenu", must throw.
								// If it returns, the part holds extra items.
								gs.readSectionStrings("messages.loc", PARTS[p], COUNTS[p] + 1);
								faults.append(where).append(' ').append(PARTS[p]).append(" has more items; ");
							} catch (StringIndexOutOfBoundsException shortPart) {
								// a part with fewer items than asked for throws
							}
						}
					}
				} finally {
					GameCore.languageIndex = kept;
				}
		});
		// An empty string means no language or part failed; otherwise the message lists each one.
		assertEquals("", faults.toString());
		try {
			// An unknown part name also throws, since it reads as text with no items.
			gs.readSectionStrings("messages.loc", "noSuchPart", 1);
			fail("a missing part must throw");
		} catch (StringIndexOutOfBoundsException expected) {
			// a part that is not there reads as empty text, which has no item
		}
	}

}
