/*
 * Holds shared static game state and helpers for the MIDlet. initGame sets up the canvas, display,
 * sound manager, ball and loader, and stores each in a static field that the helpers use.
 * updateKeys must run once per frame before isHeld, wasPressed and isKeyJustReleased, because
 * those compare the current poll with the one kept from the previous call. Localised text is read
 * from resource files marked with '@', '#' and '~' through findSectionText and readUntilDelimiter.
 * saveIntToStore, loadIntFromStore, saveGame and loadGame keep their data in RMS record stores as
 * one record that is rebuilt on each write.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class GameCore extends GameBase {
	public static SoundManager sound;
	public static CobraMidlet midlet;
	public static Display display;
	public static GameLoader loader;
	public static MainCanvas canvas;
	public static int keyStates;
	public static int previousKeyStates;
	public static BaseScreen screen;
	public static int frameTimer;
	public static int elapsedTicks;
	public static long now;
	public static int currentLevel;
	/**
	 * Seeded from the clock when the class loads, so randomInt gives a different sequence on each
	 * run.
	 */
	private static Random random = new Random(System.currentTimeMillis());
	public static String newline = "\n";
	public static int selectedItem;
	public static int selectedColumn;
	public static int selectedRow;
	public static int scrollOffset;
	public static int kickX;
	public static int kickY;
	public static int selectedTeam = 8;
	public static int opponentIndex = 3;
	public static int loadedOpponent = -1;
	public static int loadedTeam = -1;
	public static int stageIndex;
	public static int keyFire = 88;
	public static int keyPause = 114;
	public static int keyMenu = 100;
	public static int unlockedCount;
	public static int keyStart = 42;
	public static int score;
	public static int highScore;
	public static Ball ball;
	public static int goalY = 42;
	public static int goalLeft = 48;
	public static int goalWidth = 79;
	public static int goalHeight = 20;
	public static int coins;
	public static int lives;
	public static int stage;
	public static boolean inTournament;
	public static int matchGoalsA;
	public static int matchGoalsB = 0;
	public static int matchGoalsC;
	public static int matchGoalsD = 0;
	public static int matchGoalsE;
	public static int matchGoalsF = 0;
	public static int tournamentStage = 0;
	public static int[] teamSlots = new int[8];
	public static int[] roundWinners = new int[4];
	public static int[] finalWinners = new int[2];
	public static int roundScoreA;
	public static int roundScoreB;
	public static int roundScoreC;
	public static int stageScoreA;
	public static int stageScoreB;
	public static int stageScoreC;
	public static int totalScore;
	public static int placeA;
	public static int placeB;
	public static int placeC;
	public static final int[] placeOneScores = { 600, 1200, 1800 };
	public static final int[] placeTwoScores = { 1200, 2400, 3600 };
	public static final int[] placeThreeScores = { 1800, 3600, 7200 };
	public static boolean loading = false;
	public static int menuCursor;
	public static int menuPage;
	public static int menuFirst;
	public static int menuLast;
	public static int shakeTimer;
	public static int flashTimer;
	public static int fadeAlpha;
	public static int lastFrameTick;
	public int topMargin = 3;
	public int bottomMargin = 7;
	private int barWidth;
	private int barHeight;
	public static BitmapFont defaultFont = new BitmapFont("main9pt", 16777215);
	public static boolean isPaused;
	public static StringBuffer textBuffer = new StringBuffer();
	public static int languageIndex;
	public static final String[] languageNames = { "english", "french",
			"german", "italian", "spanish" };
	public static String sfxKeyLabel;
	public static String[] leftKeyLabels = new String[3];
	public static String[] rightKeyLabels = new String[2];
	public static String helpText;
	public static SpriteAnimation goalAnim;
	public static AnimationPlayer hitAnim;
	public static SpriteAnimation enemyAnimation;
	public static AnimationPlayer goalieAnim;
	public static SpriteAnimation playerFigure;
	public static AnimationPlayer playerAnim;
	public static SpriteAnimation playerAltAnim;
	public static AnimationPlayer refereeAnim;
	public static SpriteAnimation characterAnim;
	public static SpriteAnimation popupSheet;
	public static SubImageSheet osdSheet;
	public static SubImageSheet pauseSheet;
	public static SubImageSheet spriteSheet;
	public static SubImageSheet playerSheet;
	public static SubImageSheet playerAltSheet;
	public static Image backgroundImage;
	public static Image playerImage;
	public static Image kitImage;
	public static Image kitImageAlt;
	public static Image kitImageAltB;
	public static boolean playerAltKit = false;
	public static boolean opponentAltKit = true;
	/**
	 * teamNames and each per-team table below hold ten entries, so they share the index range 0 to
	 * 9.
	 */
	public static String[] teamNames = new String[10];
	public static byte[] kitAltByIndex = { 1, 1, 1, 1, 1, 1, 1, 0, 1, 1 };
	public static byte[] kitRowByIndex = { 2, 4, 1, 5, 5, 5, 1, 0, 3, 1 };
	public static byte[] kitFallback = { 5, 1, 5, 4, 4, 4, 5, 1, 3, 5 };
	public static boolean[] altFlags = { false, false, false, false, false,
			false, false, false, false, false };
	public static int[] ratingsA = { 8, 8, 3, 4, 8, 8, 3, 10, 6, 8 };
	public static int[] ratingsB = { 7, 6, 8, 5, 6, 7, 4, 9, 7, 8 };
	public static int[] teamPowerSteps = { 2, 3, 4, 3, 3, 2, 3, 2, 3, 2 };
	public static int[] ratingsC = { 8, 7, 4, 6, 6, 10, 6, 9, 6, 8 };
	public static int[] teamStrength = { 6, 5, 0, 2, 4, 7, 1, 9, 3, 8 };
	public static int[] teamRatings = { 2, 1, 0, 0, 1, 1, 0, 2, 1, 2 };
	public static int[] teamOffsets = { 1, 1, 2, 0, 1, 1, 0, 2, 1, 2 };
	public static AnimationPlayer crowdAnim, managerAnim, cameraSprite, photographerAnim, foulSprite;
	public static SpriteAnimation crowdAnims;
	public static Image videoScreenImage, videoScreenImageAlt;
	public static int screenW, screenH, figX, figY, areaX, areaY, areaWidth, areaHeight;
	public static int matchMode;
	public static int pendingMigration;
	public static int savedHome, savedAway, savedRoundsHome, savedRoundsAway, savedMode, savedTeamA, savedTeamB;
	public static int opponentGoalsA, opponentGoalsB;
	public static int originX, originY, backgroundWidth, backgroundHeight;

	
	public static void setScreen(BaseScreen screen) {
		GameCore.screen = screen;
	}

	public static void updateKeys() {
		// The old state is saved before polling, so previousKeyStates holds the last frame's keys.
		// Calling this twice in one frame makes both polls match, which hides every press and
		// release edge.
		previousKeyStates = keyStates;
		keyStates = 0;
		keyStates = canvas.getKeyStates();
		// The canvas flags add extra key bits to the polled states.
		if (canvas.leftSoftKeyHeld) {
			// Bits 16 and 17 (values 65536 and 131072) carry the two soft keys, so they can be
			// tested with the same helpers as the polled keys.
			keyStates |= 65536;
		}
		if (canvas.rightSoftKeyHeld) {
			keyStates |= 131072;
		}
	}

	
	
	/**
	 * Zeroing both states means no press or release edge is reported until updateKeys polls again.
	 */
	public static void clearKeys() {
		previousKeyStates = 0;
		keyStates = 0;
	}

	/**
	 * key is a bit mask; if it has several bits set, this returns true when any one of them is
	 * held.
	 */
	public static boolean isHeld(int key) {
		if ((keyStates & key) != 0) {
			return true;
		}
		return false;
	}
	
	
	public static boolean wasPressed(int key) {
		// True only on the first poll in which the key is down: it is held now and was not held in
		// the previous poll.
		if ((keyStates & key) != 0 && (previousKeyStates & key) == 0) {
			return true;
		}
		return false;
	}
	
	
	public static boolean isKeyJustReleased(int key) {
		// The reverse of wasPressed: true only on the first poll after the key goes up.
		if ((keyStates & key) == 0 && (previousKeyStates & key) != 0) {
			return true;
		}
		return false;
	}
	
	
	public static int getScreenWidth() {
		return canvas.getWidth();
	}
	
	
	public static int getScreenHeight() {
		return canvas.getHeight();
	}
	
	
	public static void clearScreen() {
		canvas.graphics.setColor(2245649);
		canvas.graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
	}
	
	
	public static int randomInt(int bound) {
		int value;
		// The remainder keeps the sign of nextInt, and Math.abs folds it into 0 to bound-1. For
		// example, nextInt -7 with bound 5 gives -2, then 2. A bound of 0 throws
		// ArithmeticException.
		return value = Math.abs(random.nextInt() % bound);
	}
	
	
	public static void handleError() {
		// Any error ends the game by quitting the MIDlet.
		midlet.quit();
	}

	/**
	 * Multiplies two 16.16 fixed-point values.
	 */
	public static int fixedMul(int a, int b) {
		// The product is formed as a long so it cannot overflow before the shift. For example, 1.5
		// (98304) times 2.0 (131072) gives 196608, which is 3.0.
		return (int) (((long) a * b) >> 16);
	}

	/**
	 * The canvas is initialised and made current before the sound manager, ball and loader are
	 * built.
	 */
	public static void initGame(CobraMidlet midlet) throws Exception {

		GameCore.midlet = midlet;
		canvas = new MainCanvas();
		canvas.init();
		display = Display.getDisplay(midlet);
		display.setCurrent(canvas);
		sound = new SoundManager();
		sound.loadSettings();
		sound.preloadSounds();
		ball = new Ball();
		loader = new GameLoader();
		// startGame runs last, so the canvas, display, sound manager and ball are already set when
		// it runs.
		loader.startGame();
	}

	
	
	public static void drawImageRegion(Graphics graphics, Image image, int x,
			int y, int width, int height, int dstX, int dstY, int anchor) {
		// The region is drawn with no transform, at its given width and height.
		graphics.drawRegion(image, x, y, width, height, 0, dstX, dstY, anchor);
	}

	
	
	public final String readResourceText(String path) {
		String text = "";
		try {
			InputStream resourceAsStream = null;
			resourceAsStream = getClass().getResourceAsStream(path);
			// Only the text before the first '~' is returned. A missing resource makes the read
			// throw inside the try, so the result stays empty. A text with no '~' yields null.
			text = readUntilDelimiter(resourceAsStream, (byte) '~');
			resourceAsStream.close();
		} catch (Exception e) {
		}
		return text;
	}
	
	
	public final String readSectionText(String file, String part) {
		String text;
		return text = findSectionText(file, part);
	}
	
	
	// Splits a section's text into count comma-separated values.
	public final String[] readSectionStrings(String file, String part, int count) {
		String text = findSectionText(file, part);
		StringBuffer buffer;
		(buffer = new StringBuffer()).setLength(0);
		buffer.append(text);
		String[] values = new String[count];
		int index = 0;
		// At least count values must be present. Each value ends at a comma or at the end of the
		// text, and reading past the end throws StringIndexOutOfBoundsException. Tracing "a,bc"
		// with count 2: 'a' is taken, the comma closes value 0, then 'b' and 'c' reach the end and
		// close value 1, giving {"a","bc"}. Spaces next to commas stay in the values.
		for (int i = 0; i < count; i++) {
			values[i] = "";
			int done = 0;
			while (done == 0) {
				if (buffer.charAt(index) == ',') {
					done = 1;
					index++;
					continue;
				}
				values[i] = new StringBuffer().append(values[i]).append(
						buffer.charAt(index)).toString();
				index++;
				if (index >= buffer.length()) {
					done = 1;
				}
			}
		}
		return values;
	}
	
	
	// Language blocks start with '@', sections with '#'; names and texts end with '~'.
	private String findSectionText(String file, String part) {
		// A missing file, language or section gives an empty string, since each throws
		// inside the try and the catch swallows it; a section with no closing '~' gives null.
		String result = "";
		InputStream resourceAsStream = null;
		try {
			resourceAsStream = getClass().getResourceAsStream(file);
			int found = 0;
			int read = resourceAsStream.read();
			// When file is "messages.loc", the scan first stops at the '@' block whose name
			// matches languageNames[languageIndex], and the section search then starts from there.
			// Other files are searched for '#' sections from their start.
			if (file == "messages.loc") {
				while (read != -1 && found == 0) {
					String header;
					if (read == '@'
							&& (header = readUntilDelimiter(resourceAsStream,
									(byte) '~').toLowerCase())
									.equals(languageNames[languageIndex])) {
						found = 1;
					}
					if (found == 0) {
						read = resourceAsStream.read();
					}
				}
				if (read == -1) {
					throw new Exception(new StringBuffer().append(
							"unknown language").append(languageNames[languageIndex]).append(" @ part=").append(part).toString());
				}
				// found is reset so the section loop runs. read still holds the '@' byte here,
				// which cannot match '#', so the loop moves on to the next byte.
				found = 0;
			}
			while (read != -1 && found == 0) {
				String header;
				// Section names are compared without regard to case.
				if (read == '#'
						&& (header = readUntilDelimiter(resourceAsStream,
								(byte) '~').toLowerCase()).equals(part
								.toLowerCase())) {
					found = 1;
				}
				if (found == 0) {
					read = resourceAsStream.read();
				}
			}
			if (read == -1) {
				throw new Exception(new StringBuffer()
						.append("unknown part of file").append(part).toString());
			}
			// The section text runs from just after its header's '~' up to the next '~'.
			result = readUntilDelimiter(resourceAsStream, (byte) '~');
		} catch (Exception e) {
		}
		try {
			// Closing has its own try, so a null stream from a missing file is ignored here as
			// well.
			resourceAsStream.close();
		} catch (Exception e) {
		}
		return result;
	}
	
	
	private static String readUntilDelimiter(InputStream stream, byte delimiter) {
		try {
			StringBuffer buffer = new StringBuffer();
			for (int read = stream.read(); read != -1; read = stream.read()) {
				if (read == delimiter) {
					return buffer.toString();
				}
				// Each byte becomes one char, so the text is read as single-byte characters with
				// no multi-byte decoding.
				buffer.append((char) read);
			}
			// Reaching the end of the stream before the delimiter, or a read error, gives null
			// rather than the partial text.
			return null;
		} catch (IOException e) {
			return null;
		}
	}
	
	
	public final void drawBorder(Graphics graphics, int x, int y,
			int barWidth, int barHeight) {
		this.barWidth = barWidth;
		this.barHeight = barHeight;
		// The frame is a strip topMargin tall along the top, two 2-pixel sides and a strip
		// bottomMargin tall along the bottom, followed by one-pixel lines in a second colour along
		// the inner edges.
		graphics.setColor(2802243);
		graphics.fillRect(x, y, this.barWidth, topMargin);
		graphics.fillRect(x, y, 2, this.barHeight);
		graphics.fillRect((x + this.barWidth) - 2, y, 2, this.barHeight);
		graphics.fillRect(x, ((y + this.barHeight) - bottomMargin),
				this.barWidth, bottomMargin);
		graphics.setColor(1719574);
		graphics.drawLine(x + 1, (y + topMargin) - 1, (x + this.barWidth) - 2,
				(y + topMargin) - 1);
		graphics.drawLine(x + 1, (y + topMargin) - 1, x + 1, (y + this.barHeight) - bottomMargin);
		graphics.drawLine(((x + this.barWidth) - 2), (y + topMargin) - 1,
				(x + this.barWidth) - 2, ((y + this.barHeight)
						- (bottomMargin + 1)));
		graphics.drawLine(x + 1, ((y + this.barHeight) - bottomMargin),
				((x + this.barWidth) - 2), (y + this.barHeight)
						- bottomMargin);
	}
	
	
	public final int pitchOffset() {
		// With the default margins 3 and 7 this gives (7 - 3 + 1) / 2 = 2, using integer division.
		return ((bottomMargin - topMargin) + 1) / 2;
	}

	/**
	 * Returns false if any step fails. The store holds one record: the value as the four
	 * big-endian bytes written by writeInt.
	 */
	public static boolean saveIntToStore(int value, String name) {
		RecordStore store = null;
		try {
			try {
				// Deleting first makes the reopened store new and empty, so setRecord(1) fails and
				// addRecord writes the value as record 1.
				RecordStore.deleteRecordStore(name);
			} catch (RecordStoreNotFoundException e) {
			}
			store = RecordStore.openRecordStore(name, true);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream dataOut;
			(dataOut = new DataOutputStream(bytes)).writeInt(value);
			dataOut.flush();
			byte[] data = bytes.toByteArray();
			try {
				store.setRecord(1, data, 0, data.length);
			} catch (InvalidRecordIDException e) {
				store.addRecord(data, 0, data.length);
			}
			dataOut.close();
			bytes.close();
		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}
		
		return true;
	}
	
	
	/**
	 * Any failure, including a store with no record 1, gives 0, so a stored 0 cannot be told apart
	 * from a missing value.
	 */
	public static int loadIntFromStore(String name) {
		RecordStore store = null;
		try {
			// Opening with create set to true leaves an empty store behind on a first call.
			store = RecordStore.openRecordStore(name, true);
			ByteArrayInputStream bytes = new ByteArrayInputStream(
					store.getRecord(1));
			DataInputStream dataIn;
			int value = (dataIn = new DataInputStream(bytes)).readInt();
			dataIn.close();
			bytes.close();
			return value;
		} catch (Exception e) {
			return 0;
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The fields are written in a fixed order that loadGame reads back one for one, so any change
	 * here must be matched there. Array lengths are not stored, so resizing teamSlots,
	 * roundWinners or finalWinners makes existing saves read out of step. Failures are ignored.
	 */
	public static void saveGame() {
		RecordStore store = null;
		try {
			try {
				// As in saveIntToStore, the store is deleted so the new record becomes record 1
				// and replaces the old save.
				RecordStore.deleteRecordStore("save_game");
			} catch (RecordStoreNotFoundException e) {
			}
			store = RecordStore.openRecordStore("save_game", true);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream dataOut;
			(dataOut = new DataOutputStream(bytes)).writeInt(matchGoalsA);
			dataOut.writeInt(matchGoalsC);
			dataOut.writeInt(matchGoalsE);
			dataOut.writeInt(matchGoalsB);
			dataOut.writeInt(matchGoalsD);
			dataOut.writeInt(matchGoalsF);
			dataOut.writeInt(totalScore);
			dataOut.writeInt(placeA);
			dataOut.writeInt(placeB);
			dataOut.writeInt(roundScoreA);
			dataOut.writeInt(roundScoreB);
			dataOut.writeInt(roundScoreC);
			dataOut.writeInt(stageScoreA);
			dataOut.writeInt(stageScoreB);
			dataOut.writeInt(stageIndex);
			for (int i = 0; i < teamSlots.length; i++) {
				dataOut.writeInt(teamSlots[i]);
			}
			for (int i = 0; i < roundWinners.length; i++) {
				dataOut.writeInt(roundWinners[i]);
			}
			for (int i = 0; i < finalWinners.length; i++) {
				dataOut.writeInt(finalWinners[i]);
			}
			dataOut.flush();
			byte[] data = bytes.toByteArray();
			try {
				store.setRecord(1, data, 0, data.length);
			} catch (InvalidRecordIDException e) {
				store.addRecord(data, 0, data.length);
			}
			dataOut.close();
			bytes.close();
		} catch (Exception e) {
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (RecordStoreNotOpenException e) {
			} catch (RecordStoreException e) {
			}
		}
	}

	/**
	 * Reads the fields in the order saveGame writes them. With no save, the first read fails and
	 * nothing changes. A record shorter than expected stops at the failing read, so the fields
	 * before it are updated and the rest keep their values.
	 */
	public static void loadGame() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("save_game", true);
			ByteArrayInputStream bytes = new ByteArrayInputStream(
					store.getRecord(1));
			DataInputStream dataIn;
			matchGoalsA = (dataIn = new DataInputStream(bytes)).readInt();
			matchGoalsC = dataIn.readInt();
			matchGoalsE = dataIn.readInt();
			matchGoalsB = dataIn.readInt();
			matchGoalsD = dataIn.readInt();
			matchGoalsF = dataIn.readInt();
			totalScore = dataIn.readInt();
			placeA = dataIn.readInt();
			placeB = dataIn.readInt();
			roundScoreA = dataIn.readInt();
			roundScoreB = dataIn.readInt();
			roundScoreC = dataIn.readInt();
			stageScoreA = dataIn.readInt();
			stageScoreB = dataIn.readInt();
			stageIndex = dataIn.readInt();
			for (int i = 0; i < teamSlots.length; i++) {
				teamSlots[i] = dataIn.readInt();
			}
			for (int i = 0; i < roundWinners.length; i++) {
				roundWinners[i] = dataIn.readInt();
			}
			for (int i = 0; i < finalWinners.length; i++) {
				finalWinners[i] = dataIn.readInt();
			}
			dataIn.close();
			bytes.close();
		} catch (Exception e) {
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (RecordStoreNotOpenException e) {
			} catch (RecordStoreException e) {
			}
		}
	}
}
