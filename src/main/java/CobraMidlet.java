import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts; it builds the game once and ends it on request.
 */
public class CobraMidlet extends MIDlet {
	private boolean started;

	public void startApp() {
		// A resume after pauseApp finds the game already built.
		if (started) {
			return;
		}
		started = true;
		try {
			GameCore.initGame(this);
		} catch (Exception e) {
			e.printStackTrace();
			quit();
		}
	}

	public void pauseApp() {
		GameLoader.setPaused(true);
	}

	/**
	 * Stops the frame loop and all sound.
	 */
	public void destroyApp(boolean unconditional) {
		if (GameCore.loader != null) {
			GameCore.loader.stopGame();
		}
		if (GameCore.sound != null) {
			GameCore.sound.stopSounds(true);
		}
	}

	/**
	 * Ends the MIDlet: asked for by a fatal error and by the exit prompt.
	 */
	public void quit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
