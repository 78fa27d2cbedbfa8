import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

/** The host starts CobraMidlet: two splash screens, then the language choice on a first run. */
public class StartTest {
	@Test
	public void startsOnTheLanguageChoice() throws Exception {
		EmulatorHarness.start();
		assertTrue(GameCore.canvas.isShown() || GameCore.display.getCurrent() == GameCore.canvas);
		EmulatorHarness.awaitState(20, 5000);
		Thread.sleep(300);
		BufferedImage shot = EmulatorHarness.screenshot();
		assertEquals(176, shot.getWidth());
		assertEquals(208, shot.getHeight());
	}
}
