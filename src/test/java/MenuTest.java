import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Main menu to Help and About (wrapped text that scrolls while DOWN is held, up to its end) and the score table. */
public class MenuTest {
	@Test
	public void helpAboutAndTopScoresOpenAndGoBack() throws Exception {
		GameScreen gs = EmulatorHarness.toMainMenu();
		EmulatorHarness.tap(EmulatorHarness.DOWN, 3);
		EmulatorHarness.tap(EmulatorHarness.FIRE);
		EmulatorHarness.awaitState(14, 3000);
		Thread.sleep(100);
		int lineHeight = GameCore.defaultFont.lineHeight;
		int scrollMax = ((Integer) EmulatorHarness.get(gs, "helpScrollMax")).intValue();
		// scrollMax is the wrapped line count less the 85-pixel box; more lines than the text has breaks
		assertTrue(scrollMax + 85 / lineHeight > GameCore.helpText.split("\n").length);
		checkScrollsToTheEnd(gs, "helpScrollOffset", scrollMax * lineHeight);
		EmulatorHarness.tap(EmulatorHarness.SOFT2);
		EmulatorHarness.awaitState(0, 3000);

		EmulatorHarness.tap(EmulatorHarness.DOWN);
		EmulatorHarness.tap(EmulatorHarness.FIRE);
		EmulatorHarness.awaitState(18, 3000);
		Thread.sleep(100);
		checkScrollsToTheEnd(gs, "aboutScrollOffset",
				((Integer) EmulatorHarness.get(gs, "aboutScrollMax")).intValue() * lineHeight);
		EmulatorHarness.tap(EmulatorHarness.SOFT2);
		EmulatorHarness.awaitState(0, 3000);

		EmulatorHarness.tap(EmulatorHarness.UP, 2);
		EmulatorHarness.tap(EmulatorHarness.FIRE);
		EmulatorHarness.awaitState(15, 3000);
		EmulatorHarness.tap(EmulatorHarness.SOFT2);
		EmulatorHarness.awaitState(0, 3000);
	}

	private static void checkScrollsToTheEnd(GameScreen gs, String offsetField, int end) throws Exception {
		assertTrue(end > 0);
		EmulatorHarness.hold(EmulatorHarness.DOWN, 100);
		assertTrue(((Integer) EmulatorHarness.get(gs, offsetField)).intValue() > 0);
		EmulatorHarness.hold(EmulatorHarness.DOWN, 1000);
		int last = ((Integer) EmulatorHarness.get(gs, offsetField)).intValue();
		assertTrue(last >= end && last < end + 24);
		EmulatorHarness.hold(EmulatorHarness.DOWN, 300);
		assertEquals(last, ((Integer) EmulatorHarness.get(gs, offsetField)).intValue());
	}
}
