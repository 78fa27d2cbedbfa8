import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The full-screen canvas every screen draws on; it also records the two soft keys.
 */
public class MainCanvas extends GameCanvas {
	public Graphics graphics;
	public boolean leftSoftKeyHeld;
	public boolean rightSoftKeyHeld;

	public MainCanvas() {
		// Key events are kept, since the soft keys arrive only through keyPressed.
		super(false);
		setFullScreenMode(true);
	}

	/**
	 * Must run before anything draws through graphics.
	 */
	public void init() {
		graphics = getGraphics();
	}

	protected void keyPressed(int keyCode) {
		// Any key ends the loading box wait.
		GameCore.loading = false;
		if (keyCode == -6) {
			leftSoftKeyHeld = true;
		} else if (keyCode == -7) {
			rightSoftKeyHeld = true;
		}
	}

	protected void keyReleased(int keyCode) {
		if (keyCode == -6) {
			leftSoftKeyHeld = false;
		} else if (keyCode == -7) {
			rightSoftKeyHeld = false;
		}
	}

	protected void hideNotify() {
		// Before the loader exists there is no screen to pause.
		if (GameCore.loader != null) {
			GameLoader.setPaused(true);
		}
	}
}
