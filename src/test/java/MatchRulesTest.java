import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules a kick's outcome and the match's drawing rest on: goal cells, keeper saves and dives on
 * a live (paused) match; sprite sheets and named animations read from the shipped files; palette
 * recolouring of the kit sheet.
 */
public class MatchRulesTest {
	private static final int DOWN = -2, FIRE = -5, SOFT2 = -7;
	private static PenaltyShootout match;
	private static int left, width, centre, line, screenH;

	@BeforeClass
	public static void pausedMatch() throws Exception {
		EmulatorHarness.toGameMenu();
		EmulatorHarness.tap(DOWN);
		EmulatorHarness.tap(DOWN);
		EmulatorHarness.tap(FIRE); // training
		match = EmulatorHarness.awaitMatch();
		EmulatorHarness.tap(SOFT2); // paused, so play leaves the keeper alone
		assertTrue(((Boolean) EmulatorHarness.get(match, "pauseMenuOpen")).booleanValue());
		left = GameCore.goalLeft;
		width = GameCore.goalWidth;
		centre = left + width / 2;
		line = GameCore.goalY;
		screenH = GameCore.screenH;
		assertEquals(20, GameCore.goalHeight);
	}

	/** A ball's y as the match keeps it: the screen y less the screen height. */
	private static int y(int screenY) {
		return screenY - screenH;
	}

	private static Object call(String name, Object[] args) throws Exception {
		Class[] types = new Class[args.length];
		for (int i = 0; i < args.length; i++) {
			types[i] = args[i] instanceof Integer ? int.class : args[i].getClass();
		}
		Method m = PenaltyShootout.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(match, args);
	}

	private static int zone(int x, int screenY, int height) throws Exception {
		return ((Integer) call("ballZoneCode", new Object[] { x, y(screenY), height })).intValue();
	}

	/** isAiKeeperSave: the keeper, covering saveZone, stops the user's shot at x, screenY, height. */
	private static boolean userShotSaved(int saveZone, int x, int screenY, int height) throws Exception {
		EmulatorHarness.set(match, "saveZone", saveZone);
		return ((Boolean) call("isAiKeeperSave", new Object[] { x, y(screenY), height })).booleanValue();
	}

	/** isKeeperSave: the user's keeper, covering saveZone, stops the opponent's shot. */
	private static boolean userKeeperSaves(int saveZone, int x, int screenY, int height) throws Exception {
		EmulatorHarness.set(match, "saveZone", saveZone);
		return ((Boolean) call("isKeeperSave", new Object[] { x, y(screenY), height })).booleanValue();
	}

	@Test
	public void goalCellsSavesAndDives() throws Exception {
		int l = left + 10, c = centre, r = left + width - 10;
		// ballZoneCode: behind the line and inside the frame the cell is a goal (negative), rows
		// by thirds of the height, columns by thirds of the width.
		assertEquals(0, zone(c, line + 5, 2));
		assertEquals(-7, zone(l, line - 3, 2));
		assertEquals(-8, zone(c, line - 3, 2));
		assertEquals(-9, zone(r, line - 3, 2));
		assertEquals(-4, zone(l, line - 3, 8));
		assertEquals(-5, zone(c, line - 3, 8));
		assertEquals(-3, zone(r, line - 3, 15));
		assertEquals(-1, zone(l, line - 3, 15));
		// The frame (positive: the ball bounces), wide and over the bar (0), and behind the net.
		assertEquals(2, zone(left, line - 3, 5));
		assertEquals(1, zone(left - 1, line - 3, 5));
		assertEquals(5, zone(left + width, line - 3, 5));
		assertEquals(8, zone(c, line - 3, 20));
		assertEquals(0, zone(c, line - 3, 25));
		assertEquals(0, zone(left - 20, line - 3, 5));
		assertEquals(0, zone(c, line - 30, 2));

		// isAiKeeperSave: the keeper stops the user's shot only in the cells its dive covers.
		assertTrue(userShotSaved(7, l, line + 6, 2));
		assertFalse("a low ball passes under the middle-row dive", userShotSaved(4, l, line + 6, 2));
		assertTrue(userShotSaved(8, c, line + 6, 2));
		assertTrue(userShotSaved(5, c, line + 6, 2));
		assertFalse(userShotSaved(2, c, line + 6, 2));
		assertTrue(userShotSaved(4, l, line + 12, 8));
		assertFalse(userShotSaved(1, l, line + 12, 8));
		assertTrue(userShotSaved(3, r, line + 18, 15));
		assertFalse(userShotSaved(9, r, line + 18, 15));
		assertFalse("too far out to reach", userShotSaved(7, l, line + 20, 2));
		assertFalse("already over the line", userShotSaved(7, l, line - 2, 0));
		assertFalse("outside the post", userShotSaved(7, left + 1, line + 6, 2));

		// isKeeperSave: the user's keeper covers a whole column of low balls, high ones only in
		// the middle.
		assertTrue(userKeeperSaves(1, l, line + 6, 2));
		assertTrue(userKeeperSaves(7, l, line + 6, 10));
		assertFalse(userKeeperSaves(8, l, line + 6, 2));
		assertTrue(userKeeperSaves(2, c, line + 6, 2));
		assertFalse(userKeeperSaves(9, c, line + 6, 2));
		assertTrue(userKeeperSaves(6, r, line + 6, 2));
		assertFalse(userKeeperSaves(4, r, line + 6, 2));
		assertTrue(userKeeperSaves(2, c, line + 6, 16));
		assertFalse(userKeeperSaves(1, l, line + 6, 16));
		assertFalse("too far out", userKeeperSaves(8, c, line + 20, 2));

		// keeperPicksDive: commits once the ball (3 px a frame) is within 12 frames and its height
		// of the line, keeping the cell and playing its dive.
		int speed = -3 << 16;
		EmulatorHarness.set(match, "saveZone", 8);
		assertFalse(dive(4, line + 42, speed, 5));
		assertEquals("not yet committed", 8, ((Integer) EmulatorHarness.get(match, "saveZone")).intValue());
		assertTrue(dive(4, line + 30, speed, 5));
		assertEquals(4, ((Integer) EmulatorHarness.get(match, "saveZone")).intValue());
		assertPlays("left_lower_save");
		assertTrue(dive(4, line + 30, speed, 12));
		assertPlays("left_central_save");
		assertTrue(dive(2, line + 30, speed, 5));
		assertPlays("jump_centre");
		assertTrue(dive(6, line + 30, speed, 12));
		assertPlays("right_central_save");
		assertTrue(dive(9, line + 30, speed, 5));
		assertPlays("right_lower_save");
		EmulatorHarness.set(match, "leftSaveShort", Boolean.TRUE);
		assertTrue(dive(8, line + 30, speed, 5));
		assertPlays("ready_01");
		assertFalse(((Boolean) EmulatorHarness.get(match, "leftSaveShort")).booleanValue());
		assertFalse("no cell, no dive", dive(0, line + 30, speed, 5));
	}

	private static boolean dive(int zone, int screenY, int speedY, int height) throws Exception {
		return ((Boolean) call("keeperPicksDive", new Object[] { zone, y(screenY), speedY, height })).booleanValue();
	}

	private static void assertPlays(String name) {
		short[][] frames = GameCore.enemyAnimation.getFramesByName(name);
		assertNotNull(name, frames);
		assertSame(name, frames, EmulatorHarness.get(GameCore.goalieAnim, "frames"));
	}

	@Test
	public void sheetsAndNamedAnimationsReadFromTheShippedFiles() throws Exception {
		// The sheet the match loaded comes from the cache; its rectangles are the file's, in order.
		SubImageSheet osd = SubImageSheet.getSheet("/shootout_osd_spriteshee.csp");
		assertSame(GameCore.osdSheet, osd);
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/shootout_osd_spriteshee.csp"));
		in.readInt();
		assertEquals("shootout_osd.png", in.readUTF());
		int count = in.readInt();
		assertEquals(count, osd.subImages.length);
		Image image = osd.getSubImage(0).image;
		assertEquals(176, image.getWidth());
		for (int i = 0; i < count; i++) {
			SubImage s = osd.getSubImage(i);
			int[] rect = { in.readInt(), in.readInt(), in.readInt(), in.readInt() };
			assertEquals("x of " + i, rect[0], s.x);
			assertEquals("y of " + i, rect[1], s.y);
			assertEquals("width of " + i, rect[2], s.width);
			assertEquals("height of " + i, rect[3], s.height);
			assertSame(image, s.image);
			assertTrue("inside the image: " + i, s.width > 0 && s.height > 0 && s.x + s.width <= image.getWidth() && s.y + s.height <= image.getHeight());
		}
		in.close();
		// A missing sheet gives null and is not cached, so it is looked for again.
		Vector cache = (Vector) EmulatorHarness.get(SubImageSheet.class, "sheetCache");
		int cached = cache.size();
		assertNull(SubImageSheet.getSheet("/no_such_sheet.csp"));
		assertNull(SubImageSheet.getSheet("/no_such_sheet.csp"));
		assertEquals(cached, cache.size());
		// Read without its image, a sheet takes one later for every sub-image.
		SubImageSheet bare = SubImageSheet.getCachedSheet("/celebration.csp", false);
		assertNull(bare.getSubImage(0).image);
		bare.setSourceImage(image);
		assertSame(image, bare.getSubImage(bare.subImages.length - 1).image);

		// Every animation the match plays is found by its exact name in the file it was read from,
		// and each frame's parts index the sheet; other names give null.
		SpriteAnimation goalie = new SpriteAnimation();
		goalie.loadAnimation("/goalie_ani.csa");
		assertSame(GameCore.enemyAnimation.sheet, goalie.sheet);
		assertNamed(goalie, new String[] { "static_standing", "ready_01", "left_lower_save", "left_central_save",
				"jump_centre", "right_lower_save", "right_central_save", "left_save_short", "right_save_short",
				"goalie_save_straight_on", "jump_up_left_save", "jump_up_right_save", "stand_up_left", "stand_up_right",
				"jump_up_left_goal", "jump_up_right_goal", "happy_goalie_bounce", "unhappy_goalie" });
		assertReadAsFiled("/characters_01.csa");
		assertNull(goalie.getFramesByName("READY_01"));
		assertNull(goalie.getFramesByName("no_such_animation"));
		assertNamed(GameCore.playerFigure, new String[] { "ready_facing_backwards", "static_facing_away",
				"static_facing_right", "static_facing_left", "static_facing_towards", "run_facing_backwards",
				"run_facing_towards", "run_facing_left", "run_facing_right", "kick_ball_straight_on_prt01",
				"kick_ball_left_prt01", "free_kick_kick_02", "scissor_kick_left", "scissor_kick_right",
				"overhead_kick", "jumping_header_from_left", "jumping_header_from_right", "jumping_header_from_centre",
				"diving_header_from_left", "diving_header_from_right", "diving_header_from_centre", "shirt_off",
				"shirt_over_head", "knee_slide", "shirt_dance", "running_circles", "pong_kick_left", "pong_head_left",
				"pong_kick_right", "pong_head_right", "ready_facing_towards", "jump_01_facing_towards" });
		assertNamed(GameCore.goalAnim, new String[] { "static", "left_hit", "centre_hit", "right_hit" });
		assertNamed(GameCore.characterAnim, new String[] { "referee_static", "referee_red_card", "manager_standing",
				"manager_happy_jump", "manager_angry_jump", "tv_camera_man_01", "photographer_static",
				"photographer_take_photo", "exercising" });
		assertNamed(GameCore.crowdAnims, new String[] { "crowd_sitting", "stand up_left2right", "up and down_02",
				"static_flag", "flag" });
		assertNamed(GameCore.popupSheet, new String[] { "foul", "goal" });
		// A missing name plays nothing.
		AnimationPlayer player = new AnimationPlayer();
		player.setAnimation(goalie);
		player.play("no_such_animation");
		assertTrue(player.isFinished());
		assertNull(EmulatorHarness.get(player, "frames"));
		// A named one shows its first frame, then its second for that frame's ticks, and ends.
		short[][] jump = GameCore.characterAnim.getFramesByName("manager_happy_jump");
		player.setAnimation(GameCore.characterAnim);
		player.play("manager_happy_jump");
		int ticks = 0;
		while (!player.isFinished() && ticks < 100) {
			player.update();
			ticks++;
		}
		assertEquals("the second frame is shown once", jump[1][0], ticks);
	}

	/** Each frame keeps the file's duration, and per part its x, y, sheet index (tag) and depth flags. */
	private static void assertReadAsFiled(String path) throws Exception {
		SpriteAnimation read = new SpriteAnimation();
		read.loadAnimation(path);
		DataInputStream in = new DataInputStream(MatchRulesTest.class.getResourceAsStream(path));
		in.readByte();
		assertSame(SubImageSheet.getSheet("/" + in.readUTF()), read.sheet);
		int slots = in.readInt(), count = in.readInt();
		assertEquals(slots, read.getPartCount());
		for (int a = 0; a < count; a++) {
			short[][] frames = read.getFramesByName(in.readUTF());
			assertEquals(in.readInt(), frames.length);
			for (int f = 0; f < frames.length; f++) {
				assertEquals(in.readByte(), frames[f][0]);
				for (int s = 0; s < slots; s++) {
					short[] row = frames[f];
					assertEquals(in.readShort(), row[3 * s + 1]);
					assertEquals(in.readShort(), row[3 * s + 2]);
					assertEquals(in.readByte() & 255, row[3 * s + 3] >> 8 & 255);
					int depth = in.readByte();
					in.readByte();
					assertEquals((depth << 1 | (in.readBoolean() ? 1 : 0)) & 255, row[3 * s + 3] & 255);
				}
			}
		}
		in.close();
	}

	private static void assertNamed(SpriteAnimation animation, String[] names) {
		int slots = animation.getPartCount();
		for (int n = 0; n < names.length; n++) {
			short[][] frames = animation.getFramesByName(names[n]);
			assertNotNull(names[n], frames);
			assertTrue(names[n], frames.length > 0);
			for (int f = 0; f < frames.length; f++) {
				assertEquals(names[n], slots * 3 + 1, frames[f].length);
				for (int s = 0; s < slots; s++) {
					int part = frames[f][3 * s + 3] >> 8 & 255;
					assertTrue(names[n] + " part " + part, part < animation.sheet.subImages.length);
				}
			}
		}
	}

	@Test
	public void recolouredPaletteShowsTheWrittenColours() throws Exception {
		SpriteSheet sheet = new SpriteSheet("sprite_sheet_01.png");
		int[] shipped = pixels(sheet.createImage());
		int[] first = new int[256], second = new int[256];
		for (int i = 0; i < 256; i++) {
			first[i] = i << 16 | 0xAB; // red carries the palette index
			second[i] = i << 8 | 0x330000; // green carries it
		}
		sheet.recolor(first);
		assertPaletteCrc(sheet);
		Image a = sheet.createImage();
		sheet.recolor(second);
		assertPaletteCrc(sheet);
		Image b = sheet.createImage();
		int[] pa = pixels(a), pb = pixels(b), paAgain = pixels(a);
		int opaque = 0, changed = 0;
		for (int p = 0; p < pa.length; p++) {
			assertEquals("an image keeps its colours", pa[p], paAgain[p]);
			if ((pa[p] >>> 24) == 0) {
				continue;
			}
			opaque++;
			assertEquals("written colour " + Integer.toHexString(pa[p]), 0xAB, pa[p] & 0xFFFF);
			assertEquals("second colours overwrite the first", 0x33, pb[p] >> 16 & 0xFF);
			assertEquals("same palette index", pa[p] >> 16 & 0xFF, pb[p] >> 8 & 0xFF);
			assertEquals(0, pb[p] & 0xFF);
			if (shipped[p] != pa[p]) {
				changed++;
			}
		}
		assertTrue(opaque > 0);
		assertEquals("every opaque pixel takes the new colour", opaque, changed);
	}

	private static int[] pixels(Image image) {
		int[] rgb = new int[image.getWidth() * image.getHeight()];
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return rgb;
	}

	/** The PLTE chunk's CRC is right for its new bytes, so strict PNG decoders accept it. */
	private static void assertPaletteCrc(SpriteSheet sheet) {
		byte[] data = (byte[]) EmulatorHarness.get(sheet, "data");
		int at = ((Integer) EmulatorHarness.get(sheet, "paletteChunk")).intValue();
		int length = (data[at] & 255) << 24 | (data[at + 1] & 255) << 16 | (data[at + 2] & 255) << 8 | data[at + 3] & 255;
		CRC32 crc = new CRC32();
		crc.update(data, at + 4, length + 4);
		int end = at + 8 + length;
		long stored = ((long) (data[end] & 255) << 24) | (data[end + 1] & 255) << 16 | (data[end + 2] & 255) << 8 | data[end + 3] & 255;
		assertEquals(crc.getValue(), stored);
	}
}
