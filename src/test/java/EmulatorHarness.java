import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Starts CobraMidlet once per test JVM in MicroEmulator's headless mode, as the host starts it,
 * and drives it with key codes: -1 up, -2 down, -3 left, -4 right, -5 fire, -6/-7 soft keys.
 */
public final class EmulatorHarness {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

	/** A condition polled by waitFor. */
	public interface Condition {
		boolean holds() throws Exception;
	}

	private static boolean started;

	private EmulatorHarness() {
	}

	/** Starts the game (once per JVM) and waits until the front-end shows its first screen. */
	public static synchronized CobraMidlet start() throws Exception {
		if (!started) {
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
					"--device", "device176x208/device.xml", "CobraMidlet" });
			started = true;
			waitFor(new Condition() {
				public boolean holds() {
					return GameCore.screen instanceof GameScreen && state() != 0;
				}
			}, 20000);
		}
		return (CobraMidlet) MIDletBridge.getCurrentMIDlet();
	}

	/**
	 * Answers the first run's language choice (English) and sound prompt (on) with fire, and
	 * returns the front-end once its main menu shows.
	 */
	public static GameScreen toMainMenu() throws Exception {
		start();
		awaitState(20, 8000);
		tap(FIRE);
		awaitState(16, 3000);
		tap(FIRE);
		awaitState(0, 3000);
		return (GameScreen) GameCore.screen;
	}

	/** Waits for the match screen, and for the frame that started it to end. */
	public static PenaltyShootout awaitMatch() throws Exception {
		waitFor(() -> GameCore.screen instanceof PenaltyShootout, 10000);
		final long t = GameCore.now; // the frame that started it (and marked "FT") ends
		waitFor(() -> GameCore.now > t + 1, 3000);
		return (PenaltyShootout) GameCore.screen;
	}

	/** The first run's answers as in toMainMenu, then Play: the game menu. */
	public static void toGameMenu() throws Exception {
		toMainMenu();
		tap(FIRE);
		awaitState(13, 3000);
	}

	/** Runs r while the frame loop waits, as the loop's own thread would between frames. */
	public static void betweenFrames(Runnable r) throws InterruptedException {
		set(GameCore.loader, "paused", Boolean.TRUE);
		Thread.sleep(400);
		try {
			r.run();
		} finally {
			set(GameCore.loader, "paused", Boolean.FALSE);
		}
	}

	public static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	public static void press(int code) throws InterruptedException {
		display().keyPressed(code);
		Thread.sleep(120);
		twoFrames();
	}

	public static void release(int code) throws InterruptedException {
		display().keyReleased(code);
		Thread.sleep(120);
		twoFrames();
	}

	/**
	 * Waits (at most 2 s, as the loop may be loading or paused) until two frames have begun, so
	 * that one has polled the keys since the last press or release: on a slow machine a press and
	 * its release could otherwise fall within one frame and merge with the next press.
	 */
	private static void twoFrames() throws InterruptedException {
		long start = GameCore.now;
		long end = System.currentTimeMillis() + 2000;
		while (GameCore.now - start < 2 * GameLoader.frameStep && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
	}

	/** Presses and lets go of a key, a few frames each way, as a person would. */
	public static void tap(int code) throws InterruptedException {
		press(code);
		release(code);
	}

	public static void tap(int code, int times) throws InterruptedException {
		for (int i = 0; i < times; i++) {
			tap(code);
		}
	}

	public static void hold(int code, long ms) throws InterruptedException {
		display().keyPressed(code);
		Thread.sleep(ms);
		release(code);
	}

	public static void waitFor(Condition condition, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in " + ms + " ms");
			}
			Thread.sleep(20);
		}
	}

	/**
	 * In the current match's user kick: slows the frames so each one can be watched, and presses
	 * fire on the frame before the sweeping aim reaches the wanted angle.
	 */
	public static void aim(int wanted) throws Exception {
		GameLoader.frameDelayMs = 100;
		try {
			long end = System.currentTimeMillis() + 8000;
			int previous = matchInt("aimAngle");
			long tick = GameCore.now;
			while (true) {
				assertTrue("aim not reached", System.currentTimeMillis() < end);
				if (GameCore.now != tick) {
					tick = GameCore.now;
					Thread.sleep(15); // let the frame finish its update
					int angle = matchInt("aimAngle");
					int next = angle + (angle - previous);
					previous = angle;
					if (Math.abs(next - wanted) <= 4) {
						break;
					}
				}
				Thread.sleep(3);
			}
			tap(FIRE);
			// a frame must see fire let go before the next press counts
			waitFor(new Condition() {
				public boolean holds() {
					return GameCore.keyStates == 0;
				}
			}, 1000);
			assertEquals(3, matchInt("gameState"));
			assertTrue(Math.abs(matchInt("aimAngle") - wanted) <= 8);
		} finally {
			GameLoader.frameDelayMs = 30;
		}
	}

	/** Fire again on a falling low power: the keeper guesses early and never covers the middle. */
	public static void strike() throws Exception {
		waitFor(new Condition() {
			public boolean holds() {
				return matchInt("power") <= 58 && !matchFlag("powerRising");
			}
		}, 4000);
		tap(FIRE);
		assertEquals(4, matchInt("gameState"));
	}

	private static int matchInt(String name) {
		return ((Number) get(GameCore.screen, name)).intValue();
	}

	private static boolean matchFlag(String name) {
		return ((Boolean) get(GameCore.screen, name)).booleanValue();
	}

	/** The front-end's screen state, or -1 while another screen is current. */
	public static int state() {
		return GameCore.screen instanceof GameScreen ? ((Integer) get(GameCore.screen, "screenState")).intValue() : -1;
	}

	public static void awaitState(final int wanted, long ms) throws Exception {
		waitFor(new Condition() {
			public boolean holds() {
				return state() == wanted;
			}
		}, ms);
	}

	/** Reads a field, private ones too, of an object (or of a class, for a static field). */
	public static Object get(Object owner, String name) {
		try {
			Field f = field(owner instanceof Class ? (Class) owner : owner.getClass(), name);
			return f.get(owner instanceof Class ? null : owner);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void set(Object owner, String name, Object value) {
		try {
			Field f = field(owner instanceof Class ? (Class) owner : owner.getClass(), name);
			f.set(owner instanceof Class ? null : owner, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static Field field(Class type, String name) throws NoSuchFieldException {
		for (Class c = type; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the parent
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** The first int record of a record store, as GameCore writes them; 0 when missing. */
	public static int storedInt(String store) throws Exception {
		return GameCore.loadIntFromStore(store);
	}

	public static boolean storeExists(String store) {
		String[] names = RecordStore.listRecordStores();
		for (int i = 0; names != null && i < names.length; i++) {
			if (names[i].equals(store)) {
				return true;
			}
		}
		return false;
	}

	/** The canvas, taken between frames: the game draws straight on the buffer the host shows. */
	public static BufferedImage screenshot() throws InterruptedException {
		J2SEDeviceDisplay d = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
		final BufferedImage img = new BufferedImage(d.getFullWidth(), d.getFullHeight(), BufferedImage.TYPE_INT_RGB);
		betweenFrames(() -> {
			Graphics2D g = img.createGraphics();
			d.paintDisplayable(g, 0, 0, img.getWidth(), img.getHeight());
			g.dispose();
		});
		return img;
	}
}
