/*
 * Runs a goal-kicking screen in four modes (a centre spot kick, a random-spot shot, a crossed free
 * kick and a heading rally), all driven through the integer gameState. setMode or startMatch picks
 * the mode and calls startKickSetup, whose per-mode setup ends in finishSetup; that toggles
 * playerKicking between the user's shot and the opponent's, resets per-kick state and calls
 * endRound once the score decides the match. update runs updateGame one to three times per frame,
 * reading keys only on the first pass, and paint draws the scene, HUD, pause menu and tutorial
 * text. The ball's screen y is (posY >> 16) + screenH. loadAssets must run first.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the whole match state in fields; ball, playerAnim, goalieAnim, goalY, goalLeft, goalWidth,
 * goalHeight, the area bounds, now and the key helpers come from BaseScreen or its supertypes.
 */
public final class PenaltyShootout extends BaseScreen {
   private SceneLoader loader;
   private BitmapFont font;
   /**
    * One buffer serves the result banner, the pause menu and the tutorial text; every writer
    * clears it with setLength(0) before appending, so no text carries over between draws.
    */
   private StringBuffer textBuffer = new StringBuffer(12);
   private AnimationPlayer leftFlag;
   private AnimationPlayer rightFlag;
   private Image crowdImage;
   /**
    * Static so that the static computePitchBounds can read it; its size sets the play area bounds,
    * and goalY is derived from its height.
    */
   private static Image pitchImage;
   /**
    * spotY is the screen y of the kick spot (goalY + 67 after setMode, screenH / 2 + 10 after
    * startMatch); startX and startY are where the free-kick ball waits before it is crossed to the
    * kick point; the two margins are set only by loadAssets.
    */
   private int spotY, startX, startY, pitchMarginX, pitchMarginY;
   private String[] pauseItemTexts = new String[5];
   private String[] tutorialTexts = new String[17];
   /**
    * Played on the manager whenever the user's side saves or scores; the other side's successes
    * loop manager_angry_jump instead.
    */
   private String managerJumpAnim = "manager_happy_jump";
   private int ballOffsetX;
   private int ballOffsetY;
   /**
    * Rally flags (states -10 to -13): userTouchedLast is true after the user serves or heads and
    * false after the keeper returns; scoreCounted stops a point from being counted on more than
    * one pass.
    */
   private boolean userTouchedLast;
   private boolean scoreCounted;
   /**
    * Which side serves the next rally point: true puts the ball a quarter width in from the left
    * edge, false a quarter width in from the right edge.
    */
   private boolean ballOnLeft = true;
   /**
    * Set when a rally point is won and consumed by setupFreeKickSide to choose the next server.
    */
   private boolean homeWonPoint = false;
   private boolean awayWonPoint = false;
   /**
    * Set when the ball is low in the right half but keeper.canBlock refuses it; any header clears
    * it again.
    */
   private boolean keeperBeaten = false;
   /**
    * Lets playKeeperAnim start the final bounce loop only once per kick.
    */
   private boolean goalieBounced = false;
   /**
    * Highlighted pause item, 0 to pauseItemTexts.length - 1, wrapping at both ends.
    */
   private int selectedItem;
   private int homeFlagIndex;
   private int awayFlagIndex;
   /**
    * Training mode: teams 7 and 6 are used, outcome sounds and celebrations are skipped at saves,
    * and updateText and drawMessage run each pass and frame.
    */
   private boolean inTraining;
   /**
    * Set when the user saves a random-spot shot in training; updateText step 6 consumes it to move
    * on to the free-kick lesson.
    */
   private boolean extraKickPending = false;
   /**
    * Once set, every update calls returnToMenu(true).
    */
   private boolean matchOver;
   /**
    * Gates drawing of foulSprite in drawHud; finishSetup clears it for every kick.
    */
   private boolean showSpeech;
   /**
    * pauseMenuOpen diverts update to updatePauseMenu; pauseJustOpened makes handleInput consume
    * the first fire press after pausing instead of advancing the kick, and finishSetup clears it.
    */
   private boolean pauseMenuOpen;
   private boolean pauseJustOpened;
   /**
    * True while the opponent shoots and the user keeps goal (kickTarget, state 8), false for the
    * user's own shot. finishSetup toggles it at the end of each setup, so setup code that runs
    * earlier still sees the previous kick's value.
    */
   private boolean playerKicking;
   /**
    * Set by resolveKick so the keeper logic stops running for the rest of that kick.
    */
   private boolean shotSaved;
   /**
    * ballKicked guards strikeBall against relaunching, kickStarted lets curveLeft and curveRight
    * act, and opponentKicked makes kickBall run once per opponent turn.
    */
   private boolean ballKicked;
   private boolean opponentKicked;
   private boolean kickStarted;
   /**
    * keeperIdle keeps the AI keeper tracking the ball through keeperReacts; keeperCanReact is
    * cleared once the AI commits to a dive; keeperDecided records that a guessed zone was chosen
    * for this kick.
    */
   private boolean keeperIdle;
   private boolean keeperCanReact;
   private boolean keeperDecided;
   /**
    * Set once the crossed free-kick ball has been sent from the start point toward the kick point.
    */
   private boolean ballLaunched;
   /**
    * Mode flags; initScene clears them and setMode or startMatch sets at most one. When none of
    * the first three is set, startKickSetup takes the rally setup, which sets isPenaltyKick.
    */
   private boolean isCentreKick;
   private boolean isLeftKick;
   private boolean isFreeKick;
   private boolean isPenaltyKick;
   /**
    * The pause menu shows the scrolling help text instead of its items.
    */
   private boolean showHelp;
   /**
    * 0 until a goal registers in this kick, then the hit zone 1..9; the goal branches test it so a
    * ball lingering in the mouth scores only once.
    */
   private int goalScored;
   /**
    * 0 before any curve, 1 after curveRight, 2 after curveLeft; once set, only that direction can
    * keep curving the ball.
    */
   private int shotDirection;
   /**
    * Counts curve calls; curving applies while the incremented count stays below 15, and
    * setupFreeKickLeft starts it at -100.
    */
   private int kickTicks;
   /**
    * Divisor for the curve speed, taken from teamPowerSteps[selectedTeam]; a larger value gives a
    * weaker sideways push.
    */
   private int powerStep = 4;
   /**
    * Zone the user tells the goalie to dive to while the opponent shoots; keys set 2, 9, 7 or 8,
    * and finishSetup resets it to 8.
    */
   private int kickTarget = 8;
   /**
    * Zone the AI goalie commits to on the user's shot. The goal is a 3x3 grid numbered 1-3 along
    * the top, 4-6 in the middle and 7-9 at the bottom, left to right, as in ballZoneCode.
    */
   private int shotZone = 8;
   /**
    * timerSeconds is the countdown drawn in state 1; savedTimer keeps its value from the moment
    * the pause menu opened and is shown while paused.
    */
   private long timerSeconds = 0L;
   private long savedTimer = 0L;
   /**
    * Timestamps in ticks of now. The aiming timer divides by 33 to count its seconds, so the 66,
    * 99 and 132 tick waits below last two, three and four timer seconds.
    */
   private long startTime;
   private long lastActionTime;
   private long kickTime;
   private long lastTurnTime;
   private long ballLaunchTime;
   private long lastBlinkTime;
   /**
    * Drive the blink of the shooting side's flag in drawHud; finishSetup restarts it for each
    * kick.
    */
   private int blinkCount;
   private boolean blinkState;
   /**
    * Ticks the free-kick ball waits at its start point before launch; setupFreeKickLeft sets it to
    * randomInt(66) + 66.
    */
   private int shotDelay = 99;
   private long resultTime;
   /**
    * pauseStartTime marks when the menu opened. pausedElapsed is added to each delay check so
    * paused time does not count; update resets it whenever gameState changes, and finishSetup
    * clears it.
    */
   private long pauseStartTime;
   private long pausedElapsed;
   /**
    * Kick phase: 1 aiming, 3 power (2 also leads there on fire), 4 ball in flight, 5 goal, 6 save
    * or miss, 7 time-out card, 8 user choosing a stance, 9 result banner; 0, -1, -2 and -6 belong
    * to the free-kick run-up and -10 to -13 to the rally.
    */
   public int gameState = 1;
   /**
    * Last frame's gameState, kept only to detect a change.
    */
   private int prevState = 1;
   /**
    * Direction the aim sweep or the aim wobble is moving in.
    */
   private boolean aimRight = true;
   /**
    * Degrees: 180 sends the ball straight up the screen, smaller values lean left and larger ones
    * right. aimBase keeps the angle fixed when the power phase starts; aimSpread is the current
    * half-width of the aimTier 2 wobble.
    */
   private int aimAngle;
   private int aimBase;
   private int aimSpread;
   /**
    * Direction of the power oscillation in state 3.
    */
   private boolean powerRising = false;
   /**
    * Oscillates between about 50 and 110 in state 3; in strikeBall a larger value gives a slower
    * ball, and in curveRight and curveLeft a weaker curve.
    */
   private int power;
   /**
    * Wobble on the fixed aim during the power phase: 0 none, 1 a steady sway of 10 degrees either
    * side, 2 a sway of random width; it also indexes aimSpreadTable.
    */
   private int aimTier = 2;
   /**
    * The user sets it between 10 and 70 with keys in state 1; strikeBall passes 13107 *
    * (kickStrength / 5) to ball.setPower, and the aim figure's shadow swings further with it.
    */
   private int kickStrength;
   /**
    * Goals or rally points for the user's side (home) and the opponent (away).
    */
   private int homeScore = 0;
   private int awayScore = 0;
   /**
    * Kicks started by each side, counted at the end of finishSetup so they include the kick just
    * set up; five each ends regulation.
    */
   private int roundsHome = 0;
   private int roundsAway = 0;
   /**
    * Set when scores are level after five kicks each; the match then ends the first time both
    * counts are equal and the scores differ.
    */
   private boolean suddenDeath = false;
   /**
    * stageIndex plus the opponent's rating (see updateDifficulty); it indexes the ten-entry tables
    * below, so it must stay within 0..9.
    */
   private int difficulty = 3;
   /**
    * Opponent power is powerFloors[d] + randomInt(powerRanges[d] - powerFloors[d]); for d = 3 that
    * is 60 + randomInt(25).
    */
   private int[] powerRanges = new int[]{115, 105, 95, 85, 75, 65, 55, 45, 35, 0};
   private int[] powerFloors = new int[]{90, 80, 70, 60, 50, 50, 40, 40, 30, 0};
   /**
    * Pixels added to goalWidth for the span in which the opponent picks its target x, so a target
    * can land up to that many pixels beyond the right post.
    */
   private int[] reachTable = new int[]{15, 15, 10, 10, 10, 10, 5, 5, 0, 0};
   /**
    * powerThresholds: the AI goalie only guesses a zone when the user's power is below this.
    * chanceTable: bound of the randomInt roll that must exceed 1 before the goalie acts.
    */
   private int[] powerThresholds = new int[]{70, 65, 60, 59, 57, 55, 55, 53, 52, 0};
   private int[] chanceTable = new int[]{6, 5, 5, 4, 4, 4, 3, 3, 3, 0};
   /**
    * Degrees per tick of the aim sweep and power units per tick of the power oscillation, both
    * indexed by difficulty.
    */
   private int[] aimStepTable = new int[]{7, 7, 7, 8, 8, 8, 8, 8, 8, 0};
   private int[] powerStepTable = new int[]{5, 6, 7, 6, 7, 8, 7, 8, 9, 0};
   /**
    * Wobble step in degrees per tick, indexed by aimTier.
    */
   private int[] aimSpreadTable = new int[]{0, 2, 3, 0};
   /**
    * Aiming time in timer seconds; staying longer in state 1 earns a red card and state 7.
    */
   private int maxSeconds = 8;
   /**
    * Copy of the full play area taken in setMode and startMatch, used to restore the clip and
    * border after drawMessage has shrunk areaHeight.
    */
   private int pitchX;
   private int pitchY;
   private int pitchWidth;
   private int pitchHeight;
   /**
    * wasPressed(256) sampled once at the start of each update and read by the later passes.
    */
   private boolean fireHeld = false;
   /**
    * maxScroll is the number of help lines beyond the window, computed while drawing; scrollOffset
    * is the help scroll in pixels, moved in 12 px steps.
    */
   private int maxScroll;
   private int scrollOffset = 0;
   /**
    * Triangles over playerShape points: 0, 1, 6 form the arrow head (tip at y 25, base at y 14),
    * and 2, 3, 5 with 5, 3, 4 form the shaft from y 0 to y 15.
    */
   private int[] triangleIndices = new int[]{0, 1, 6, 2, 3, 5, 5, 3, 4};
   /**
    * Shaft rectangle used as the power bar; entries 3 and 5, the y of the two points at y 0, are
    * overwritten each frame so the bar spans arrowLength to 15.
    */
   private int[] barShape = new int[]{4, 15, 4, 0, -4, 0, -4, 15};
   private int[] barIndices = new int[]{0, 1, 2, 0, 2, 3};
   /**
    * Arrow head whose base points, entries 2 to 5, are rewritten each frame from the power.
    */
   private int[] arrowShape = new int[]{0, 25, 10, 14, -10, 14};
   private int[] arrowIndices = new int[]{0, 1, 2};
   /**
    * 1.0 in 16.16 fixed point.
    */
   private int unitScale = 65536;
   /**
    * sin of whole degrees 0..449 in 16.16; the extra 90 entries let cosine read trigTable[angle +
    * 90] for any angle 0..359. Entry 90 holds 65536 and entry 270 holds -65536.
    */
   private static int[] trigTable = new int[450];
   static {
      for(int i = 0; i < 450; ++i) {
         trigTable[i] = (int)Math.floor(Math.sin(Math.toRadians(i)) * 65536.0 + 0.5);
      }
   }
   /**
    * Arrow outline in local units pointing along +y; points 7 and 8 mark where the head meets the
    * shaft.
    */
   private int[] playerShape = new int[]{0, 25, 10, 14, 4, 15, 4, 0, -4, 0, -4, 15, -10, 14, 4, 14, -4, 14};
   /**
    * Outline path for drawWireframe through points 0, 1, 7, 3, 4, 8, 6, closed back to point 0.
    */
   private int[] jerseyIndices = new int[]{0, 1, 7, 3, 4, 8, 6};
   /**
    * Scratch buffers for rotated copies, sized to playerShape so any of the three shapes fits.
    */
   private int[] rotatedShape = new int[playerShape.length];
   private int[] rotatedShapeAlt = new int[playerShape.length];
   /**
    * Built per mode from isPenaltyKick and released in unloadAssets; paint draws it only in the
    * random-spot, free-kick and rally modes.
    */
   private PongTeam keeper;
   /**
    * Stance index 0..4 picked in state 8 with keys 4 and 32, wrapping at both ends; passed to
    * keeper.setStance and keeper.setPose.
    */
   private int keeperAnimFrame = 4;
   /**
    * Celebration picked by startGoalCelebration; styles 0 and 1 also choose the loop played once
    * the first animation finishes.
    */
   private int shirtStyle = 0;
   /**
    * Last run direction, 0 up, 1 right, 2 down, 3 left; runPlayer uses it to pick the idle pose.
    */
   private int runDirection = 0;
   /**
    * Zone of the goalie's dive, 8 while it stands ready; read by the save tests and
    * playKeeperAnim.
    */
   private int saveZone = 8;
   /**
    * How the kick ended for the goalie: 2 undecided (resetGoalie), 1 saved (resolveKick), 0 beaten
    * (state 5); playKeeperAnim picks the follow-up animation from it.
    */
   private int goalieStance = 2;
   private boolean goalieReady = true;
   /**
    * Set by keeperReacts for a short dive to that side; playKeeperAnim uses them when saveZone is
    * a centre zone.
    */
   private boolean rightSaveShort = false;
   private boolean leftSaveShort = false;
   /**
    * Tutorial step 0..10, or -1 while waiting to switch to nextTextState after textDelay frames;
    * textDirty asks drawMessage to rebuild the text box.
    */
   private byte textState = 0;
   private byte nextTextState;
   private byte textDelay;
   private boolean textDirty = true;
   /**
    * Tick at which the closing tutorial step 10 began.
    */
   private int messageStart;
   /**
    * Top edge of the tutorial box; drawMessage recomputes it from the wrapped line count.
    */
   private int messageTop = areaY + areaHeight - 80;
   private int messageOffset = 0;

   /**
    * Loads the main9pt bitmap font, with the given colour, for the tutorial text.
    */
   public PenaltyShootout() {
      this.font = new BitmapFont("main9pt", 16776960);
   }

   /**
    * Forces training with the fixed team pair 7 and 6, the same pair setMode(3) uses.
    */
   public final void resetSelection() {
      this.inTraining = true;
      selectedTeam = 7;
      opponentIndex = 6;
   }

   /**
    * Loads the pitch, scene and sprite sheets and paints a preview of the screen while loading;
    * setMode and startMatch read pitchImage, so this must run before them.
    */
   public final void loadAssets() {
      try {
         pitchImage = Image.createImage("/pitch_02_176x208.png");
         System.gc();
      } catch (Exception e) {
      }

      // Sets the progress bar total; each advanceProgress below moves it on by one step.
      GameCore.loader.setProgressTotal(13);
      screenW = getScreenWidth();
      screenH = getScreenHeight();
      computePitchBounds();
      int spareHeight;
      // Margins apply only when the screen is taller than the pitch image.
      if ((spareHeight = getScreenHeight() - pitchImage.getHeight()) > 0) {
         pitchMarginX = 9;
         pitchMarginY = 3;
      }

      // Yields and collects garbage between heavy loads, then flushes so the loading screen shows
      // the progress.
      Thread.yield();
      System.gc();
      Runtime.getRuntime().gc();
      canvas.flushGraphics();
      GameCore.loader.advanceProgress();

      try {
         this.loader = new SceneLoader();
         // The third argument is true only while hitAnim is still null.
         this.loader.setupScene(selectedTeam, opponentIndex, hitAnim == null);
         // The loader is dropped right after setup; unloadAssets builds a fresh one to release the
         // assets.
         this.loader = null;
         Thread.yield();
         System.gc();
         Runtime.getRuntime().gc();
         // Sheets load only when absent; unloadAssets nulls them, so the next load fetches them
         // again.
         if (osdSheet == null) {
            osdSheet = SubImageSheet.getSheet("/shootout_osd_spriteshee.csp");
         }

         if (pauseSheet == null) {
            pauseSheet = SubImageSheet.getSheet("/pause.csp");
         }

         GameCore.loader.advanceProgress();
         GameCore.loader.advanceProgress();
      } catch (Exception e) {
      }

      GameCore.loader.advanceProgress();
      // Preview paint: border, crowd strip, HUD panels and the crowd at two heights.
      drawBorder(canvas.graphics, areaX, areaY, areaWidth, areaHeight);
      Thread.yield();
      System.gc();
      Runtime.getRuntime().gc();

      try {
         this.crowdImage = Image.createImage("/top_crowd.png");
      } catch (Exception e) {
      }

      // Tiles the crowd image six times at 40 px steps along the top, then drops it so it can be
      // collected.
      for(int i = 0; i < 6; ++i) {
         canvas.graphics.drawImage(this.crowdImage, 3 + i * 40, 3, 0);
      }

      this.crowdImage = null;
      drawBorder(canvas.graphics, areaX, areaY, areaWidth, areaHeight);
      osdSheet.getSubImage(39).draw(canvas.graphics, areaX, areaY + areaHeight - 43, 0);
      // The pause sheet holds three images per language at 3 * languageIndex + 0, 1 and 2: offset
      // 0 is drawn bottom right during play, offset 1 bottom left in the pause menu and offset 2
      // bottom right over the help text.
      pauseSheet.getSubImage(0 + 3 * languageIndex).draw(canvas.graphics, areaX + areaWidth - (5 + pauseSheet.getSubImage(0 + 3 * languageIndex).width), areaY + areaHeight - 9, 0);
      canvas.graphics.setClip(areaX + 3, areaY, areaWidth - 6, areaHeight);
      // The crowd is drawn twice, at y 91 and y 106, through drawLayers with crowdOnly set.
      crowdAnim.setPos(areaX + areaWidth / 2, 91);
      this.drawLayers(canvas.graphics, true);
      crowdAnim.setPos(areaX + areaWidth / 2, 106);
      this.drawLayers(canvas.graphics, true);
      canvas.flushGraphics();
   }

   /**
    * Starts a single mode. 0..2 and 4 pick a mode flag. 3 turns on inTraining with centre kicks
    * and teams 7 and 6. Scores start at 0 with home round 1.
    */
   public final void setMode(int mode) {
      // initScene clears every mode flag; a mode outside 0..4 leaves them all clear, and like mode
      // 4 it then reaches setupFreeKickSide through startKickSetup's last branch.
      this.initScene();
      if (mode == 0) {
         this.isCentreKick = true;
         this.inTraining = false;
      } else if (mode == 1) {
         this.isLeftKick = true;
         this.inTraining = false;
      } else if (mode == 2) {
         this.isFreeKick = true;
         this.inTraining = false;
      } else if (mode == 3) {
         this.extraKickPending = false;
         this.inTraining = true;
         crowdAnim.loop("crowd_sitting");
         photographerAnim.loop("exercising");
         this.isCentreKick = true;
         selectedTeam = 7;
         opponentIndex = 6;
      } else if (mode == 4) {
         this.isPenaltyKick = true;
         this.inTraining = false;
      }

      // The keeper is built before any setup, since the setup methods pose it.
      this.keeper = new PongTeam(this.isPenaltyKick);
      // This first setup places actors with the previous goalY; the second, after goalY, spotY and
      // the bounds are computed, repeats it. Together they toggle playerKicking an even number of
      // times, so it keeps its value, and the counters they change are reset just below.
      this.startKickSetup();
      // paint draws the pitch centred at screenH / 2 - pitchOffset + 20, so this goal line lies 37
      // px below the image's top edge (57 - 20).
      goalY = screenH / 2 - pitchImage.getHeight() / 2 + (57 - this.pitchOffset());
      // The spot sits 67 px below the goal line.
      spotY = goalY + 67;
      // Keep the full area so it can be restored after the tutorial box shrinks it.
      pitchX = areaX;
      pitchY = areaY;
      pitchHeight = areaHeight;
      pitchWidth = areaWidth;
      computePitchBounds();
      this.startKickSetup();
      this.roundsHome = 1;
      this.roundsAway = 0;
      this.homeScore = 0;
      this.awayScore = 0;
      this.suddenDeath = false;
      // Curve divisor for the user's team; difficulty and aimTier follow from the two teams'
      // ratings.
      this.powerStep = teamPowerSteps[selectedTeam];
      this.updateDifficulty();
      // Stops current sounds before prefetching them and starting music track 0.
      sound.stopSounds(false);
      sound.prefetchSounds();
      resumeMusic();
   }

   /**
    * difficulty is stageIndex plus the opponent's rating, with equal ratings counted as 1;
    * stageIndex 2 against a rating-1 side gives 3, an 8-degree aim step and a power step of 6.
    * aimTier is 0 except at stageIndex 6, where ratings 0, 1 and 2 give tiers 0, 1 and 2.
    */
   private void updateDifficulty() {
      int rating;
      if ((rating = teamRatings[opponentIndex]) == teamRatings[selectedTeam]) {
         rating = 1;
      }

      this.difficulty = stageIndex + rating;
      this.aimTier = 0;
      if (stageIndex == 6) {
         switch (rating) {
            case 0:
               this.aimTier = 0;
               return;
            case 1:
               this.aimTier = 1;
               return;
            case 2:
               this.aimTier = 2;
            default:
         }
      }

   }

   /**
    * Resumes a stored match: the mode comes from key cGT (1 centre spot, 2 random spot, 3 free
    * kick), and scores, kick counts and tournament stage are read back from the store.
    */
   public final void startMatch() {
      this.initScene();
      matchMode = 0;
      matchMode = loadIntFromStore("cGT");
      // Any other stored mode leaves every flag clear, so startKickSetup runs the rally setup.
      if (matchMode == 1) {
         this.isLeftKick = false;
         this.inTraining = false;
         this.isFreeKick = false;
         this.isPenaltyKick = false;
         this.isCentreKick = true;
      } else if (matchMode == 2) {
         this.isLeftKick = true;
         this.isCentreKick = false;
         this.isFreeKick = false;
         this.inTraining = false;
         this.isPenaltyKick = false;
      } else if (matchMode == 3) {
         this.isFreeKick = true;
         this.isLeftKick = false;
         this.isCentreKick = false;
         this.inTraining = false;
         this.isPenaltyKick = false;
      }

      this.keeper = new PongTeam(this.isPenaltyKick);
      this.startKickSetup();
      goalY = screenH / 2 - pitchImage.getHeight() / 2 + (57 - this.pitchOffset());
      // Unlike setMode, the spot here is fixed relative to the screen centre rather than the goal
      // line.
      spotY = screenH / 2 + 10;
      pitchX = areaX;
      pitchY = areaY;
      pitchHeight = areaHeight;
      pitchWidth = areaWidth;
      computePitchBounds();
      // Second setup after goalY and the bounds are set; the counters it changes are replaced by
      // the stored values below.
      this.startKickSetup();
      this.powerStep = teamPowerSteps[selectedTeam];
      this.updateDifficulty();
      sound.stopSounds(false);
      sound.prefetchSounds();
      resumeMusic();
      // saveRoundStats stores roundsHome before finishSetup counts the user's kick, so one is
      // added back for the kick now starting.
      this.roundsHome = loadIntFromStore("pTS") + 1;
      this.roundsAway = loadIntFromStore("eTS");
      this.homeScore = loadIntFromStore("pS");
      this.awayScore = loadIntFromStore("eS");
      tournamentStage = loadIntFromStore("cR");
      // A restored match with five kicks each taken goes on in sudden death.
      if (this.roundsHome >= 5 && this.roundsAway >= 5) {
         this.suddenDeath = true;
      } else {
         this.suddenDeath = false;
      }

      loadGame();
   }

   /**
    * Builds the two crowd flags 60 px either side of the centre, reads the localised pause and
    * tutorial strings, and clears the mode flags; both entry points call it first.
    */
   private void initScene() {
      clearKeys();
      this.leftFlag = new AnimationPlayer();
      this.leftFlag.setAnimation(crowdAnims);
      this.leftFlag.play("static_flag");
      this.leftFlag.setPos(getScreenWidth() / 2 - 60, 21);
      this.rightFlag = new AnimationPlayer();
      this.rightFlag.setAnimation(crowdAnims);
      this.rightFlag.play("static_flag");
      this.rightFlag.setPos(getScreenWidth() / 2 + 60, 21);
      this.pauseItemTexts = readSectionStrings("messages.loc", "pauseItems", this.pauseItemTexts.length);
      this.tutorialTexts = readSectionStrings("messages.loc", "tutorialText", this.tutorialTexts.length);
      this.isCentreKick = false;
      this.isLeftKick = false;
      this.isFreeKick = false;
      this.isPenaltyKick = false;
      this.inTraining = false;
   }

   /**
    * Centres the play area on the pitch image, 13 px below the screen's middle; a 176x208 image on
    * a 240x320 screen gives areaX 32 and areaY 69. It also restores the full areaHeight after
    * drawMessage has shrunk it.
    */
   private static void computePitchBounds() {
      int width = pitchImage.getWidth();
      int height = pitchImage.getHeight();
      areaX = screenW / 2 - width / 2;
      areaY = screenH / 2 - height / 2 + 13;
      areaWidth = width;
      areaHeight = height;
   }

   /**
    * Releases what loadAssets and the setups created; the sheets are nulled so the next loadAssets
    * reloads them. keeper, osdSheet and pauseSheet must exist when this runs.
    */
   public final void unloadAssets() {
      // Restore the full area first, since drawMessage may have shrunk areaHeight.
      computePitchBounds();
      this.keeper.release();
      this.keeper = null;
      this.leftFlag = null;
      this.rightFlag = null;
      this.loader = new SceneLoader();
      this.loader.releaseAssets();
      this.loader = null;
      osdSheet.release();
      osdSheet = null;
      pauseSheet.release();
      pauseSheet = null;
      System.gc();
   }

   private static void resumeMusic() {
      sound.playMusic(0);
   }

   /**
    * Sound id by outcome: a win in state 6 plays 1 and any other win 0; a loss in state 6 plays 0
    * and any other loss 3. Callers set gameState before calling when the kick ended as a save or
    * miss.
    */
   private void playOutcomeSound(boolean won) {
      if (won) {
         if (gameState == 6) {
            sound.playSound(1);
         } else {
            sound.playSound(0);
         }
      } else if (gameState == 6) {
         sound.playSound(0);
      } else {
         sound.playSound(3);
      }

   }

   private static void playBooSound() {
      sound.playSound(4);
   }

   /**
    * Ends the kick as a save: state 6, the save line at goalY + 5, and goalieStance 1 so the
    * goalie follows with a save animation. With inTraining set, a user save during left kicks sets
    * extraKickPending for the tutorial.
    */
   private void resolveKick() {
      gameState = 6;
      // lastActionTime starts the 99-tick wait after which updateGame sets up the next kick.
      lastActionTime = now;
      // playerKicking means the user was keeping goal, so this save belongs to the user's side.
      if (playerKicking) {
         if (!inTraining) {
            this.playOutcomeSound(true);
            this.celebrate();
         }

         if (inTraining && isLeftKick) {
            extraKickPending = true;
         }

         managerAnim.play(this.managerJumpAnim);
      } else {
         if (!inTraining) {
            this.playOutcomeSound(false);
         }

         managerAnim.loop("manager_angry_jump");
      }

      shotSaved = true;
      ball.setSaveLine(goalY + 5);
      goalieStance = 1;
   }

   /**
    * Per-frame entry: samples fire, routes to the pause menu or runs one to three updateGame
    * passes, and leaves for the menu once the match is over.
    */
   public final void update() {
      if (wasPressed(256)) {
         fireHeld = true;
      } else {
         fireHeld = false;
      }

      // Paused time counts only against the waits of the state in which the pause happened, so it
      // is dropped on any state change.
      if (prevState != gameState) {
         pausedElapsed = 0L;
      }

      prevState = gameState;
      if (pauseMenuOpen) {
         this.updatePauseMenu();
      } else {
         sound.playMusic(0);
         // The same key pauses in handleInput. Here it first closes the help text and resets
         // the selection.
         if (wasPressed(131072)) {
            showHelp = false;
            selectedItem = 0;
         }

         // Extra passes for frameStep 2 and 3 advance animations and physics without reading keys,
         // so a press acts only once per frame.
         this.updateGame(true);
         if (GameLoader.frameStep == 2) {
            this.updateGame(false);
         } else if (GameLoader.frameStep == 3) {
            this.updateGame(false);
            this.updateGame(false);
         }

         // The result banner (state 9) stays for 66 ticks before matchOver returns through
         // loader.returnToMenu(true).
         if (gameState == 9 && resultTime < now - 66L) {
            matchOver = true;
         }

         if (matchOver) {
            GameCore.loader.returnToMenu(true);
         }

      }
   }

   /**
    * One simulation step: updates animations, runs the logic of the current gameState, decides
    * when the next kick is set up, and reads input only when readInput is true.
    */
   private void updateGame(boolean readInput) {
      // Tutorial steps advance on every pass, before the kick logic.
      if (inTraining) {
         this.updateText();
      }

      goalieAnim.update();
      playerAnim.update();
      photographerAnim.update();
      // Ball, net hit, goalie follow-ups, crowd and flags move in states 4 and above and in the
      // missed-touch state -6; other states update the ball in their own branches.
      if (gameState >= 4 || gameState == -6) {
         ball.update();
         hitAnim.update();
         this.playKeeperAnim();
         if (inTraining) {
            crowdAnim.loop("crowd_sitting");
         }

         crowdAnim.update();
         leftFlag.update();
         rightFlag.update();
         managerAnim.update();
         foulSprite.update();
      }

      if (gameState == 7) {
         refereeAnim.update();
      }

      // State -1: the crossed free-kick ball flies in; once it is within 10 px of the player's x
      // the kick starts, at state 1 for the opponent with the ball raised to height 6 (393216 is 6
      // << 16), or at state 0 for the user.
      if (gameState == -1) {
         ball.update();
         if (ball.posX >> 16 < playerAnim.x + 10 && ball.posX >> 16 > playerAnim.x - 10) {
            if (playerKicking) {
               ball.posZ = 393216;
               gameState = 1;
            } else {
               gameState = 0;
            }
         }

         // After shotDelay ticks plus any pause the ball is launched toward the kick point with dx
         // = kickX - figX and dy = figY - kickY (the shift pairs cancel) and power 13107 * ((|dx|
         // + |dy|) / 25); dx -150 and dy -60 give power 13107 * 8 and velocity (-280800, 112320).
         if (!ballLaunched && ballLaunchTime + pausedElapsed + shotDelay < now) {
            pausedElapsed = 0L;
            int dx = (kickX - figX) * 65536 >> 16;
            int dy = -((kickY - figY) * 65536) >> 16;
            int distance = (Math.abs(dx) + Math.abs(dy)) / 5;
            ball.setPower(13107 * (distance / 5));
            ball.setVelocity(dx * 1872, -(dy * 1872));
            ballLaunched = true;
         }
      } else if (gameState == 0) {
         ball.update();
         if (ball.posX >> 16 < playerAnim.x + 15 && ball.posX >> 16 > playerAnim.x - 15 && (ball.posY >> 16) + screenH < playerAnim.y + 15 && (ball.posY >> 16) + screenH > playerAnim.y - 25 && ball.posZ >> 16 < 12) {
            kickTime = now;
            playKickAnim();
            gameState = 4;
            // Aim follows where the player met the ball: 225 + 5 * (kickX - 9 - player x), clamped
            // to 135..225. A player exactly on kickX gives 180, straight at goal; one 20 px to its
            // right gives 80, clamped to 135.
            this.aimAngle = (225 + (kickX - 9 - playerAnim.x) * 5) % 360;
            if (this.aimAngle < 135) {
               this.aimAngle = 135;
            }

            if (this.aimAngle > 225) {
               this.aimAngle = 225;
            }

            // Strength grows as the player stands lower than the kick point: 15 - 2 * (kickY -
            // player y), so 10 px below gives 35 and 5 px above gives 5.
            this.kickStrength = 15 - (kickY - playerAnim.y) * 2;
            this.power = 60;
            this.strikeBall();
            if (!inTraining) {
               playCrowdStandUp();
            }
         } else {
            if (fireHeld) {
               playKickAnim();
            }

            lastActionTime = now;
            gameState = -6;
         }
      } else if (gameState == 4 && !playerKicking) {
         // User's shot in flight. The keeper AI runs until resolveKick sets shotSaved. Positive
         // zone codes bounce off the frame and negative ones are goals, counted only once through
         // goalScored.
         int zone = ballZoneCode(ball.posX >> 16, ball.posY >> 16, ball.posZ >> 16);
         if (!shotSaved) {
            this.updateKeeperAi();
         }

         if (zone > 0) {
            lastActionTime = now;
            ball.bounce(zone);
         } else if (zone < 0 && goalScored == 0) {
            goalScored = -zone;
            lastActionTime = now;
            this.startGoalCelebration();
            if (!inTraining) {
               this.playOutcomeSound(true);
               this.celebrate();
            }

            managerAnim.play(this.managerJumpAnim);
            foulSprite.play("goal");
            showSpeech = true;
            gameState = 5;
            ++this.homeScore;
         }
      } else if (gameState == 4 && playerKicking) {
         // Opponent's shot: the goalie dives to the user's kickTarget once the ball is close
         // enough, and isKeeperSave ends the kick as a save.
         int zone = ballZoneCode(ball.posX >> 16, ball.posY >> 16, ball.posZ >> 16);
         if (!shotSaved) {
            this.keeperPicksDive(kickTarget, ball.posY >> 16, ball.getSpeedY(), ball.posZ >> 16);
            if (this.isKeeperSave(ball.posX >> 16, ball.posY >> 16, ball.posZ >> 16)) {
               this.resolveKick();
            }
         }

         // A frame hit ends this kick (state 6) with the losing sound, whereas on the user's shot
         // the ball only bounces on.
         if (zone > 0) {
            gameState = 6;
            lastActionTime = now;
            ball.bounce(zone);
            this.playOutcomeSound(false);
         } else if (zone < 0 && goalScored == 0) {
            goalScored = -zone;
            lastActionTime = now;
            this.startGoalCelebration();
            this.playOutcomeSound(false);
            managerAnim.loop("manager_angry_jump");
            gameState = 5;
            ++this.awayScore;
         }
      }

      // When the kick animation finishes, the non-free-kick modes stand the player behind the spot
      // again and the ball is struck; repeated passes do not relaunch it because strikeBall checks
      // ballKicked.
      if (gameState == 4 && playerAnim.isFinished()) {
         if (!isFreeKick) {
            playerAnim.play("static_facing_away");
            playerAnim.x = figX;
            playerAnim.y = figY - 6;
         }

         this.strikeBall();
      }

      // A ball rising past 10 px below the area top ends the kick as a miss.
      if (gameState == 4 && screenH + (ball.posY >> 16) < 10 + areaY) {
         gameState = 6;
         lastActionTime = now;
         foulSprite.play("foul");
      }

      // This branch holds the user's shooting turn and the rally logic; the else branch below
      // handles the opponent's shot.
      if (!playerKicking) {
         // Time-out: more than maxSeconds timer seconds in state 1 (33 ticks each, pauses
         // excluded) brings a red card; 300 ticks gives 9, above 8.
         if (gameState == 1 && !inTraining && (now - (startTime + pausedElapsed)) / 33L > maxSeconds) {
            showSpeech = true;
            foulSprite.play("foul");
            refereeAnim.play("referee_red_card");
            playBooSound();
            gameState = 7;
            lastActionTime = now;
         }

         if (gameState == 1) {
            // State 1 sweeps aimAngle between 120 and 240 by aimStepTable[difficulty] per tick;
            // from the setup value 136 with step 8 it turns back after 13 ticks, at 240.
            if (aimRight) {
               this.aimAngle = (this.aimAngle + aimStepTable[this.difficulty]) % 360;
               if (this.aimAngle >= 240) {
                  aimRight = false;
               }
            } else {
               this.aimAngle = (this.aimAngle - aimStepTable[this.difficulty]) % 360;
               if (this.aimAngle <= 120) {
                  aimRight = true;
               }
            }
         } else if (gameState == 3) {
            // State 3 swings power: it rises by the table step until above 110, then falls until
            // below 50; with step 6 from 50 it peaks at 116 and dips to 44.
            if (powerRising) {
               if (this.power > 110) {
                  powerRising = false;
               } else {
                  this.power += powerStepTable[this.difficulty];
               }
            } else if (this.power < 50) {
               powerRising = true;
            } else {
               this.power -= powerStepTable[this.difficulty];
            }

            // aimTier 1 sways the fixed aim 10 degrees either side of aimBase at 2 per tick; tier
            // 2 sways at 3 per tick out to randomInt(15) + 5 degrees, redrawn at each turn; tier 0
            // leaves it still.
            if (this.aimTier == 1) {
               if (aimRight) {
                  this.aimAngle = (this.aimAngle + aimSpreadTable[this.aimTier]) % 360;
                  if (this.aimAngle >= this.aimBase + 10) {
                     aimRight = false;
                  }
               } else {
                  this.aimAngle = (this.aimAngle - aimSpreadTable[this.aimTier]) % 360;
                  if (this.aimAngle <= this.aimBase - 10) {
                     aimRight = true;
                  }
               }
            } else if (this.aimTier == 2) {
               if (aimRight) {
                  this.aimAngle = (this.aimAngle + aimSpreadTable[this.aimTier]) % 360;
                  if (this.aimAngle >= this.aimBase + this.aimSpread) {
                     this.aimSpread = randomInt(15) + 5;
                     aimRight = false;
                  }
               } else {
                  this.aimAngle = (this.aimAngle - aimSpreadTable[this.aimTier]) % 360;
                  if (this.aimAngle <= this.aimBase - this.aimSpread) {
                     this.aimSpread = randomInt(15) + 5;
                     aimRight = true;
                  }
               }
            }
         }

         // Free-kick run-up: the user moves the player up to areaWidth - 10 across and between
         // goalY + 20 and goalY + 120.
         if (gameState <= 0 && isFreeKick) {
            this.runPlayer(areaWidth - 10, 20, 120);
         }

         // Rally in play: the user's player stays in the left half, up to areaWidth / 2 across,
         // between goalY + 5 and goalY + 100.
         if (gameState < -10) {
            ball.update();
            this.keeper.reset();
            this.runPlayer(areaWidth / 2, 5, 100);
         }

         // Serve: the user serves by pressing fire with the ball in reach; the keeper serves 66
         // ticks after the turn began.
         if (gameState == -10) {
            runDirection = 1;
            if (ballOnLeft) {
               if (fireHeld && ball.posX >> 16 < playerAnim.x + 15 && ball.posX >> 16 > playerAnim.x - 15 && (ball.posY >> 16) + screenH < playerAnim.y + 10 && (ball.posY >> 16) + screenH > playerAnim.y - 25) {
                  playerAnim.play("pong_kick_left");
                  this.setupHeader(false);
                  userTouchedLast = true;
                  gameState = -11;
               }
            } else if (lastTurnTime + pausedElapsed + 66L < now) {
               this.keeper.kickOff();
               this.setupHeader(true);
               userTouchedLast = false;
               gameState = -11;
            }
         } else if (gameState == -11) {
            // userTouchedLast marks the user's side as the last to touch. The keeper then follows the
            // point that the last header aimed at.
            if (userTouchedLast) {
               this.keeper.place(areaX + this.ballOffsetX, areaY + this.ballOffsetY + 5, stageIndex + teamOffsets[opponentIndex]);
            }

            // Inside the band from goalY to goalY + 100, a ball leaving the left edge is an away
            // point and one leaving the right edge a home point.
            if ((ball.posY >> 16) + screenH >= goalY && (ball.posY >> 16) + screenH <= goalY + 100) {
               if (ball.posX >> 16 < areaX) {
                  if (!scoreCounted) {
                     awayWonPoint = true;
                     ++this.awayScore;
                     scoreCounted = true;
                  }

                  gameState = -12;
                  lastActionTime = now;
               } else if (ball.posX >> 16 > areaX + areaWidth) {
                  if (!scoreCounted) {
                     homeWonPoint = true;
                     this.playOutcomeSound(true);
                     this.celebrate();
                     ++this.homeScore;
                     scoreCounted = true;
                  }

                  gameState = -12;
                  lastActionTime = now;
               }
            } else {
               // Ball outside the band: a user touch counts for home only if keeperBeaten was set
               // after it. A user touch alone counts for away. A keeper touch counts for home.
               if (!scoreCounted) {
                  if (userTouchedLast) {
                     if (keeperBeaten) {
                        homeWonPoint = true;
                        this.playOutcomeSound(true);
                        this.celebrate();
                        ++this.homeScore;
                     } else {
                        awayWonPoint = true;
                        ++this.awayScore;
                     }
                  } else {
                     homeWonPoint = true;
                     this.playOutcomeSound(true);
                     this.celebrate();
                     ++this.homeScore;
                  }

                  scoreCounted = true;
               }

               gameState = -12;
               lastActionTime = now;
            }

            // Left half: the user heads the ball when it is within 5 px across, 15 px above to 20
            // px below the player and under height 26. Right half: below height 20 the keeper
            // returns it if canBlock allows; otherwise keeperBeaten is set.
            if (ball.posX >> 16 < areaX + areaWidth / 2) {
               if (ball.posX >> 16 < playerAnim.x + 5 && ball.posX >> 16 > playerAnim.x - 5 && (ball.posY >> 16) + screenH < playerAnim.y + 20 && (ball.posY >> 16) + screenH > playerAnim.y - 15 && ball.posZ >> 16 < 26) {
                  playerAnim.play("pong_head_left");
                  userTouchedLast = true;
                  keeperBeaten = false;
                  this.setupHeader(false);
               }
            } else if (ball.posZ >> 16 < 20) {
               if (this.keeper.canBlock(ball.posX >> 16, (ball.posY >> 16) + screenH)) {
                  this.setupHeader(true);
                  if (userTouchedLast) {
                     this.keeper.drop();
                  }

                  userTouchedLast = false;
                  keeperBeaten = false;
               } else {
                  keeperBeaten = true;
               }
            }

            int zone;
            // A ball on the goal frame bounces; one into the mouth ends the point in state -13
            // until it reaches the net.
            if ((zone = ballZoneCode(ball.posX >> 16, ball.posY >> 16, ball.posZ >> 16)) > 0) {
               lastActionTime = now;
               ball.bounce(zone);
            } else if (zone < 0 && goalScored == 0) {
               goalScored = -zone;
               lastActionTime = now;
               gameState = -13;
            }
         }

         // State -13 waits for the ball to reach the net, sets its floor to goalY - 8 and ends the
         // point.
         if (gameState == -13 && playNetHit(ball.posX >> 16, ball.posY >> 16)) {
            ball.setFloor(goalY - 8);
            gameState = -12;
         }

         // In state 1 key 2 raises kickStrength by one per pass up to 70 and key 64 lowers it to
         // 10; keys 32 and 4 curve the ball, which curveRight and curveLeft allow only in flight.
         if (isHeld(2)) {
            if (gameState == 1 && this.kickStrength < 70) {
               ++this.kickStrength;
            }
         } else if (isHeld(64) && gameState == 1 && this.kickStrength > 10) {
            --this.kickStrength;
         }

         if (isHeld(32)) {
            this.curveRight();
         } else if (isHeld(4)) {
            this.curveLeft();
         }
      } else if (gameState != 8 && gameState != -1) {
         if (isHeld(2)) {
            kickTarget = 2;
         } else if (isHeld(32)) {
            kickTarget = 9;
         } else if (isHeld(4)) {
            kickTarget = 7;
         } else if (isHeld(64)) {
            kickTarget = 8;
         }

         if (!opponentKicked && lastTurnTime + pausedElapsed + 66L < now && !isFreeKick) {
            pausedElapsed = 0L;
            this.kickBall();
         } else if (!opponentKicked && isFreeKick) {
            this.kickBall();
         }
      }

      // The keeper figure is reset each pass; in free-kick mode on the user's shot it is then
      // moved toward the player and chases, while random-spot mode only resets it.
      if (isFreeKick) {
         this.applyKeeperPose(playerKicking, this.difficulty);
      } else if (isLeftKick) {
         this.applyKeeperPose(true, this.difficulty);
      }

      // On the opponent's turn the ball is curved back when posX plus 5 times getSpeedX() comes
      // within 5 px of a post or beyond it.
      if (gameState == 4 && (isLeftKick || isFreeKick)) {
         if (playerKicking) {
            if ((ball.posX >> 16) + ball.getSpeedX() * 5 < goalLeft + 5) {
               this.curveRight();
            } else if ((ball.posX >> 16) + ball.getSpeedX() * 5 > goalLeft - 5 + goalWidth) {
               this.curveLeft();
            }
         }

         // reachesBall ends the kick as a save for whichever side is keeping. Music is skipped
         // while inTraining is set.
         if (this.keeper.reachesBall(ball.posX >> 16, ball.posY >> 16, ball.posZ >> 16)) {
            if (playerKicking) {
               if (!inTraining) {
                  this.playOutcomeSound(true);
                  this.celebrate();
               }

               managerAnim.play(this.managerJumpAnim);
            } else {
               if (!inTraining) {
                  this.playOutcomeSound(false);
               }

               managerAnim.loop("manager_angry_jump");
            }

            gameState = 6;
            lastActionTime = now;
            ball.stop();
         }
      } else if (gameState == 5) {
         goalieStance = 0;
         if (playNetHit(ball.posX >> 16, ball.posY >> 16)) {
            ball.setFloor(goalY - 8);
         }

         if (lastActionTime + pausedElapsed + 99L < now) {
            this.startKickSetup();
         }

         if (playerAnim.isFinished()) {
            if (shirtStyle == 0) {
               playerAnim.loop("shirt_dance");
            } else if (shirtStyle == 1) {
               playerAnim.loop("running_circles");
            }
         }
      } else if ((gameState == 6 || gameState == 7 || gameState == -6 || gameState == -12) && lastActionTime + pausedElapsed + 99L < now) {
         this.startKickSetup();
      }

      // A ball still in flight after 132 ticks ends the kick whatever its outcome.
      if (gameState == 4 && kickTime + pausedElapsed + 132L < now) {
         this.startKickSetup();
      }

      if (readInput) {
         this.handleInput();
      }

   }

   /**
    * In state 8, steps the stance index down, wrapping from 0 to 4, and applies it.
    */
   private void moveKeeperLeft() {
      if (gameState == 8) {
         if (keeperAnimFrame > 0) {
            --keeperAnimFrame;
         } else if (keeperAnimFrame == 0) {
            keeperAnimFrame = 4;
         }

         this.keeper.setStance(keeperAnimFrame);
      }
   }

   /**
    * In state 8, steps the stance index up, wrapping from 4 to 0, and applies it.
    */
   private void moveKeeperRight() {
      if (gameState == 8) {
         if (keeperAnimFrame < 4) {
            ++keeperAnimFrame;
         } else if (keeperAnimFrame == 4) {
            keeperAnimFrame = 0;
         }

         this.keeper.setStance(keeperAnimFrame);
      }
   }

   /**
    * Curves the ball in flight once strikeBall has run, in one direction per kick. The sideways
    * velocity is 982 * ((110 - power) / powerStep): power 80 with powerStep 6 gives 982 * 5 =
    * 4910, and power 110 gives none. From kickTicks 0 only the first 14 calls act.
    */
   private void curveRight() {
      if (gameState == 4 && kickStarted && (shotDirection == 0 || shotDirection == 1)) {
         if (shotDirection == 0) {
            shotDirection = 1;
         }

         ++kickTicks;
         if (kickTicks < 15) {
            int spin;
            int step = (spin = 110 - this.power) / this.powerStep;
            ball.setVelocity(982 * step, 0);
         }
      }

   }

   /**
    * Mirror of curveRight with the sideways velocity negated.
    */
   private void curveLeft() {
      if (gameState == 4 && kickStarted && (shotDirection == 0 || shotDirection == 2)) {
         if (shotDirection == 0) {
            shotDirection = 2;
         }

         ++kickTicks;
         if (kickTicks < 15) {
            int spin;
            int step = (spin = 110 - this.power) / this.powerStep;
            ball.setVelocity(-(982 * step), 0);
         }
      }

   }

   /**
    * Draws the pitch, the actors in depth order around the goal line, then the player, the HUD and
    * the pause menu.
    */
   public final void paint(Graphics graphics) {
      // While inTraining is set, drawMessage may end the tutorial and return true; then nothing
      // else is drawn.
      if (inTraining && this.drawMessage(graphics)) {
         return;
      }

      // Clip to the play area, which drawMessage may have shrunk to end above the tutorial box.
      graphics.setClip(areaX, areaY, areaWidth, areaHeight);
      // Anchor 3 is HCENTER | VCENTER, so the image is centred on that point.
      graphics.drawImage(pitchImage, screenW / 2, screenH / 2 - this.pitchOffset() + 20, 3);
      // Marks the kick point while the crossed ball is on its way to the user.
      if (isFreeKick && (gameState == -1 || gameState == 0) && !playerKicking) {
         osdSheet.getSubImage(30).draw(graphics, kickX - 10, kickY - 10, 0);
      }

      if (isPenaltyKick) {
         graphics.setColor(16777215);
         graphics.fillRect(areaX + areaWidth / 2 - 1, goalY + 2, 2, 96);
         if (gameState != -10 && stageIndex == 0) {
            osdSheet.getSubImage(30).draw(graphics, areaX + this.ballOffsetX - 10, areaY + this.ballOffsetY - 10, 0);
         }
      }

      if (inTraining) {
         this.drawLayers(graphics, true);
         managerAnim.draw(graphics);
         photographerAnim.draw(graphics);
      } else {
         this.drawLayers(graphics, false);
         if (isCentreKick || isLeftKick) {
            refereeAnim.draw(graphics);
         }

         managerAnim.draw(graphics);
         photographerAnim.draw(graphics);
         cameraSprite.draw(graphics);
      }

      // Depth order by the ball's screen y: below the goal line the ball is drawn over the goalie;
      // up to 15 px above it the ball goes under the goalie; higher still it also goes under the
      // net hit.
      if (ball.posY >> 16 > -screenH + goalY - 15) {
         hitAnim.draw(graphics);
         if (ball.posY >> 16 > -screenH + goalY) {
            if (!isPenaltyKick) {
               goalieAnim.draw(graphics);
            }

            if (isLeftKick || isFreeKick || isPenaltyKick) {
               this.keeper.draw(graphics);
            }

            ball.draw(graphics);
            ball.drawOverlay(graphics);
         } else {
            ball.draw(graphics);
            ball.drawOverlay(graphics);
            if (!isPenaltyKick) {
               goalieAnim.draw(graphics);
            }

            if (isLeftKick || isFreeKick || isPenaltyKick) {
               this.keeper.draw(graphics);
            }
         }
      } else {
         ball.draw(graphics);
         ball.drawOverlay(graphics);
         hitAnim.draw(graphics);
         if (!isPenaltyKick) {
            goalieAnim.draw(graphics);
         }

         if (isLeftKick || isFreeKick || isPenaltyKick) {
            this.keeper.draw(graphics);
         }
      }

      playerAnim.draw(graphics);
      this.drawHud(graphics);
      if (pauseMenuOpen) {
         this.drawPauseMenu();
      }

   }

   /**
    * Draws the speech sprite, the score panel with badges, kits and scores, the blinking turn
    * flag, the aiming timer, the stance arrows, the aim figure and the result banner.
    */
   private void drawHud(Graphics graphics) {
      if (showSpeech) {
         foulSprite.draw(graphics);
      }

      if (!inTraining) {
         osdSheet.getSubImage(0).draw(graphics, areaX + areaWidth / 2 - 23, areaY + areaHeight - 29, 0);
         // Languages 3 and 4 draw pause-sheet image 15 on the panel, language 2 image 16, the
         // others nothing.
         if (languageIndex != 4 && languageIndex != 3) {
            if (languageIndex == 2) {
               pauseSheet.getSubImage(16).draw(graphics, areaX + areaWidth / 2 - 15, areaY + areaHeight - 26, 0);
            }
         } else {
            pauseSheet.getSubImage(15).draw(graphics, areaX + areaWidth / 2 - 15, areaY + areaHeight - 26, 0);
         }

         osdSheet.getSubImage(11).draw(graphics, areaX + areaWidth - 52, areaY + areaHeight - 26, 0);
         osdSheet.getSubImage(12).draw(graphics, areaX, areaY + areaHeight - 26, 0);
         // The side given flag image 13 is the one about to shoot, and only that flag blinks.
         if (playerKicking) {
            homeFlagIndex = 14;
            awayFlagIndex = 13;
         } else {
            homeFlagIndex = 13;
            awayFlagIndex = 14;
         }

         // Toggles every 10 ticks; after three toggles it only switches from false to true, so the
         // blink stops with the flag shown.
         if (lastBlinkTime < now - 10L && (blinkCount < 3 || !blinkState)) {
            lastBlinkTime = now;
            ++blinkCount;
            blinkState = !blinkState;
         }

         // The shooting side's flag is hidden while blinkState is false; the other flag is always
         // drawn.
         if (blinkState && homeFlagIndex == 13) {
            osdSheet.getSubImage(homeFlagIndex).draw(graphics, areaX + 2, areaY + areaHeight - 24, 0);
            osdSheet.getSubImage(awayFlagIndex).draw(graphics, areaX + areaWidth - 25, areaY + areaHeight - 24, 0);
         } else if (!blinkState && homeFlagIndex == 13) {
            osdSheet.getSubImage(awayFlagIndex).draw(graphics, areaX + areaWidth - 25, areaY + areaHeight - 24, 0);
         } else if (blinkState && awayFlagIndex == 13) {
            osdSheet.getSubImage(homeFlagIndex).draw(graphics, areaX + 2, areaY + areaHeight - 24, 0);
            osdSheet.getSubImage(awayFlagIndex).draw(graphics, areaX + areaWidth - 25, areaY + areaHeight - 24, 0);
         } else if (!blinkState && awayFlagIndex == 13) {
            osdSheet.getSubImage(homeFlagIndex).draw(graphics, areaX + 2, areaY + areaHeight - 24, 0);
         }

         osdSheet.getSubImage(15 + selectedTeam).draw(graphics, areaX + 30, areaY + areaHeight - 19, 0);
         osdSheet.getSubImage(15 + opponentIndex).draw(graphics, areaX + areaWidth - 45, areaY + areaHeight - 19, 0);
         SubImage rect = playerSheet.getSubImage(0);
         drawImageRegion(graphics, playerImage, rect.x, rect.y, rect.width, rect.height, areaX + 8, areaY + areaHeight - 22, 0);
         drawImageRegion(graphics, kitImage, rect.x, rect.y, rect.width, rect.height, areaX + areaWidth - 18, areaY + areaHeight - 22, 0);
         // Scores use digit images value + 1, two digits from 10 up; 12 draws images 2 and 3.
         if (this.homeScore < 10) {
            osdSheet.getSubImage(this.homeScore + 1).draw(graphics, areaX + areaWidth / 2 - 7, areaY + areaHeight - 12, 0);
         } else {
            int tens = this.homeScore / 10;
            int units = this.homeScore - tens * 10;
            osdSheet.getSubImage(tens + 1).draw(graphics, areaX + areaWidth / 2 - 15, areaY + areaHeight - 12, 0);
            osdSheet.getSubImage(units + 1).draw(graphics, areaX + areaWidth / 2 - 7, areaY + areaHeight - 12, 0);
         }

         if (this.awayScore < 10) {
            osdSheet.getSubImage(this.awayScore + 1).draw(graphics, areaX + areaWidth / 2 + 5, areaY + areaHeight - 12, 0);
         } else {
            int tens = this.awayScore / 10;
            int units = this.awayScore - tens * 10;
            osdSheet.getSubImage(tens + 1).draw(graphics, areaX + areaWidth / 2 + 5, areaY + areaHeight - 12, 0);
            osdSheet.getSubImage(units + 1).draw(graphics, areaX + areaWidth / 2 + 13, areaY + areaHeight - 12, 0);
         }

         // The countdown shows maxSeconds - elapsed + 1, 9 at the start and 1 in the last second;
         // while paused it shows the value saved by pause.
         long elapsed = (now - startTime - pausedElapsed) / 33L;
         this.timerSeconds = 0L;
         if (gameState == 1 && !pauseMenuOpen) {
            this.timerSeconds = maxSeconds - elapsed;
            this.timerSeconds += 1L;
         } else if (gameState == 1 && pauseMenuOpen) {
            this.timerSeconds = this.savedTimer;
         }

         if (gameState == 1 && !playerKicking) {
            osdSheet.getSubImage(35).draw(graphics, screenW / 2 + 70 - 8, goalY + 42 - 39, 0);
            osdSheet.getSubImage((int)this.timerSeconds + 1).draw(graphics, screenW / 2 + 70 - 1, goalY + 42 - 33, 0);
         }
      }

      // State 8 shows both stance arrows and highlights the one whose key is held.
      if (gameState == 8) {
         osdSheet.getSubImage(31).draw(graphics, areaX + 6, areaY + 75, 0);
         osdSheet.getSubImage(32).draw(graphics, areaX + areaWidth - 6 - 25, areaY + 75, 0);
         if (isHeld(4)) {
            osdSheet.getSubImage(33).draw(graphics, areaX + 6, areaY + 75, 0);
         } else if (isHeld(32)) {
            osdSheet.getSubImage(34).draw(graphics, areaX + areaWidth - 6 - 25, areaY + 75, 0);
         }
      }

      // The aim figure shows during the user's aiming and power phases, except in free-kick mode.
      if (!playerKicking && (gameState == 1 || gameState == 2 || gameState == 3) && !isFreeKick) {
         drawFigure(graphics, this.aimAngle, this.kickStrength, this.power, figX, figY);
      }

      if (gameState == 9) {
         defaultFont.setColor(defaultFont.accentColor);
         this.textBuffer.setLength(0);
         // A draw shows rightKeyLabels[0], the same as a home win.
         if (this.homeScore < this.awayScore) {
            this.textBuffer.append(rightKeyLabels[1]);
         } else {
            this.textBuffer.append(rightKeyLabels[0]);
         }

         // The banner sits above the taller of the two panel images, 14 px high and 7 px wider
         // than the text on each side.
         int textWidth = defaultFont.measureWidth(this.textBuffer);
         int baseY = areaY + areaHeight - (osdSheet.getSubImage(12).height > osdSheet.getSubImage(0).height ? osdSheet.getSubImage(12).height : osdSheet.getSubImage(0).height);
         graphics.setColor(2802243);
         graphics.fillRect(areaX + areaWidth / 2 - textWidth / 2 - 7, baseY - 16, textWidth + 14, 14);
         graphics.setColor(0);
         graphics.fillRect(areaX + areaWidth / 2 - textWidth / 2 - 6, baseY - 15, textWidth + 12, 12);
         defaultFont.drawText(canvas.graphics, this.textBuffer, areaX + areaWidth / 2, baseY - 15, 1);
         defaultFont.setColor(defaultFont.baseColor);
      }

   }

   private void drawFigure(Graphics graphics, int angle, int strength, int power, int originX, int originY) {
      this.drawRotatedFigure(graphics, angle, strength, power, originX, originY);
   }

   /**
    * Draws the aim figure at the ball: a stretched shadow arrow that swings further from straight
    * as strength grows, the aim arrow itself, a power head and bar, and an outline, all rotated by
    * angle.
    */
   private void drawRotatedFigure(Graphics graphics, int angle, int strength, int power, int originX, int originY) {
      graphics.translate(originX, originY - 5);
      // shadowScale runs from 65536 (1.0) at strength 0 to 98304 (1.5) at 70; fixedMul combines it
      // with the deviation from 180 before 180 is added back.
      int shadowScale = 65536 + strength * 32768 / 70;
      int shadowAngle;
      int rotated = fixedMul(shadowAngle = angle - 180, shadowScale);
      rotated += 180;
      // 111411 is about 1.7 in 16.16, so the shadow is stretched lengthwise.
      rotateShape(playerShape, this.rotatedShape, rotated % 360, 65536, 111411);
      graphics.setColor(26112);
      fillShape(graphics, this.rotatedShape, triangleIndices);
      // The aim arrow shortens as strength grows: strength 10 gives 107556 and strength 70 gives
      // 84426, about 1.29.
      int stretch = 111411 - strength * 65536 / 170;
      graphics.setColor(16711680);
      rotateShape(playerShape, this.rotatedShape, angle % 360, 65536, stretch);
      fillShape(graphics, this.rotatedShape, triangleIndices);
      int lowClamped;
      int clampedPower;
      int arrowLength;
      // the power arrow only shows once the power exceeds the minimum
      if ((arrowLength = 25 - ((clampedPower = Math.min(lowClamped = Math.max(power, 50), 110)) - 50) * 25 / 60) < 25) {
         graphics.setColor(7798784);
         // arrowLength maps power 50..110 to 25..0; power 80 gives 25 - 30 * 25 / 60 = 13. The
         // head base stops at y 14, where the half-width is 25 - 14 = 11 px.
         int arrowTip = Math.max(arrowLength, 14);
         int halfWidth = this.unitScale * (25 - arrowTip) >> 16;
         this.arrowShape[2] = halfWidth;
         this.arrowShape[3] = arrowTip;
         this.arrowShape[4] = -halfWidth;
         this.arrowShape[5] = arrowTip;
         rotateShape(this.arrowShape, this.rotatedShapeAlt, angle % 360, 65536, stretch);
         fillShape(graphics, this.rotatedShapeAlt, arrowIndices);
         // From arrowLength 15 down, a bar fills from arrowLength to y 15, so more power shows a
         // longer bar; power 80 gives a bar over 13..15.
         if (arrowLength <= 15) {
            this.barShape[3] = Math.min(arrowLength, 15);
            this.barShape[5] = Math.min(arrowLength, 15);
            rotateShape(this.barShape, this.rotatedShapeAlt, angle % 360, 65536, stretch);
            fillShape(graphics, this.rotatedShapeAlt, barIndices);
         }
      }

      // The outline uses rotatedShape as last filled, the stretched aim arrow.
      graphics.setColor(7798784);
      drawWireframe(graphics, this.rotatedShape, jerseyIndices);
      // Undo the translate so later drawing is unaffected.
      graphics.translate(-originX, -(originY - 5));
   }

   /**
    * Takes whole degrees 0..449 and returns the sine in 16.16.
    */
   private static int sine(int angle) {
      return trigTable[angle];
   }

   /**
    * Takes 0..359 and reads the table 90 entries on, since cos(a) = sin(a + 90).
    */
   private static int cosine(int angle) {
      return trigTable[angle + 90];
   }

   /**
    * Rotates interleaved x,y pairs by angle (0..359) into target, scaling x and y in 16.16 first;
    * the length is cast to byte, so arrays need fewer than 128 entries. Point (0, 25) at angle 90
    * becomes (-25, 0).
    */
   private static void rotateShape(int[] source, int[] target, int angle, int scaleX, int scaleY) {
      int cos = trigTable[angle + 90];
      int sin = trigTable[angle];
      byte length = (byte)source.length;
      // The unscaled path skips the two scaling multiplications per point.
      if (scaleX == 65536 && scaleY == 65536) {
         for(int i = 0; i < length; i += 2) {
            int px = source[i];
            int py = source[i + 1];
            target[i] = px * cos - py * sin >> 16;
            target[i + 1] = px * sin + py * cos >> 16;
         }

      } else {
         for(int i = 0; i < length; i += 2) {
            int px = source[i] * scaleX >> 16;
            int py = source[i + 1] * scaleY >> 16;
            target[i] = px * cos - py * sin >> 16;
            target[i + 1] = px * sin + py * cos >> 16;
         }

      }
   }

   /**
    * Draws a polyline through the indexed points and closes it back to points[0] and points[1];
    * jerseyIndices starts at point 0, so the outline closes on itself.
    */
   private static void drawWireframe(Graphics graphics, int[] points, int[] indices) {
      int previous = indices[0] << 1;
      byte length = (byte)indices.length;

      for(int i = 1; i < length; ++i) {
         int current = indices[i] << 1;
         graphics.drawLine(points[previous], points[previous + 1], points[current], points[current + 1]);
         previous = current;
      }

      graphics.drawLine(points[previous], points[previous + 1], points[0], points[1]);
   }

   /**
    * Fills one triangle per three indices, so indices.length must be a multiple of 3; each index
    * is doubled to address its x,y pair.
    */
   private static void fillShape(Graphics graphics, int[] points, int[] indices) {
      byte length = (byte)indices.length;
      int i = 0;

      while(i < length) {
         int first = indices[i++] << 1;
         int second = indices[i++] << 1;
         int third = indices[i++] << 1;
         graphics.fillTriangle(points[first], points[first + 1], points[second], points[second + 1], points[third], points[third + 1]);
      }

   }

   /**
    * Dispatches by mode: centre mode to the spot kick, random-spot mode to setupCentreKick,
    * free-kick mode to the crossed ball, and any other case, the rally, to setupFreeKickSide.
    */
   private void startKickSetup() {
      if (isCentreKick) {
         this.setupPenalty();
      } else if (isLeftKick) {
         this.setupCentreKick();
      } else if (isFreeKick) {
         this.setupFreeKickLeft();
      } else {
         this.setupFreeKickSide();
      }

   }

   /**
    * Sets up a rally serve in state -10. It toggles playerKicking here and finishSetup toggles it
    * back, so the rally keeps one value throughout while setupKeeper sees the opposite one.
    */
   private void setupFreeKickSide() {
      isPenaltyKick = true;
      playerKicking = !playerKicking;
      scoreCounted = false;
      keeperBeaten = false;
      // The side that lost the last rally point serves. A home point (homeWonPoint) puts the ball
      // on the right and an away point (awayWonPoint) on the left; with neither set, the side is
      // unchanged.
      if (homeWonPoint) {
         ballOnLeft = false;
         homeWonPoint = false;
      } else if (awayWonPoint) {
         awayWonPoint = false;
         ballOnLeft = true;
      }

      if (ballOnLeft) {
         figX = areaX + areaWidth / 4;
         figY = spotY;
      } else {
         // The keeper serves from the right 66 ticks after this time.
         lastTurnTime = now;
         figX = areaX + areaWidth - areaWidth / 4;
         figY = spotY;
      }

      // The goal is centred on screen, with goalLeft its left post.
      goalLeft = screenW / 2 - goalWidth / 2;
      ball.setPos(figX, figY);
      kickTicks = 0;
      gameState = -10;
      this.setupKeeper(playerKicking);
      this.finishSetup();
   }

   /**
    * Spot kick from the screen centre at spotY; state 1 starts either the user's aim or, on the
    * opponent's turn, the 66-tick wait before kickBall.
    */
   private void setupPenalty() {
      isCentreKick = true;
      figX = screenW / 2;
      figY = spotY;
      goalLeft = screenW / 2 - goalWidth / 2;
      ball.setPos(figX, figY);
      kickTicks = 0;
      placePlayerAt(ball.posX >> 16, ball.posY >> 16);
      gameState = 1;
      this.finishSetup();
   }

   /**
    * Random spot: x is goalLeft - 10 + randomInt(120), y is areaY + 145 + randomInt(10).
    * playerKicking still holds the previous turn here, so true leads to the user's aim (state 1)
    * and false to the user's stance choice (state 8) once finishSetup toggles it.
    */
   private void setupCentreKick() {
      isLeftKick = true;
      goalLeft = screenW / 2 - goalWidth / 2;
      figX = goalLeft - 50 + randomInt(120) + 40;
      figY = randomInt(10) + 145 + areaY;
      ball.setPos(figX, figY);
      kickTicks = 0;
      if (playerKicking) {
         gameState = 1;
      } else {
         gameState = 8;
      }

      this.placePlayer(playerKicking, ball.posX >> 16, ball.posY >> 16);
      this.finishSetup();
   }

   /**
    * Free kick: picks a kick point like setupCentreKick but at areaY + 110 + randomInt(30), then
    * moves the ball to a start point on the goal line from which it is crossed to the kick point
    * after shotDelay ticks.
    */
   private void setupFreeKickLeft() {
      isFreeKick = true;
      ballLaunched = false;
      goalLeft = screenW / 2 - goalWidth / 2;
      figX = goalLeft - 50 + randomInt(120) + 40;
      figY = randomInt(30) + 110 + areaY;
      kickX = figX;
      kickY = figY;
      // The ball comes from the side opposite the kick point: a kick point right of centre starts
      // it 100 px left of the goal.
      if (kickX > screenW / 2) {
         startX = goalLeft - 100;
      } else {
         startX = goalLeft + goalWidth + 100;
      }

      startY = goalY;
      ball.setPos(figX, figY);
      // Starting at -100 lets curveRight and curveLeft curve the ball for 114 steps instead of 14,
      // since they stop once kickTicks reaches 15.
      kickTicks = -100;
      // Poses the keeper and places the player using the previous turn's playerKicking.
      this.placeKeeper(playerKicking, areaY);
      figX = startX;
      figY = startY;
      ball.setPos(figX, figY);
      shotDelay = randomInt(66) + 66;
      ballLaunchTime = now;
      // A previous value of true means the user's turn follows, and state -2 lets the user move
      // first; otherwise the opponent's cross starts at once in state -1.
      if (playerKicking) {
         gameState = -2;
      } else {
         gameState = -1;
      }

      this.finishSetup();
   }

   /**
    * Common end of every setup: toggles the turn, clears per-kick flags and pause time, swaps
    * kits, re-poses the scenery around goalY, saves tournament progress, checks whether the match
    * is over and counts the kick now starting.
    */
   private void finishSetup() {
      playerKicking = !playerKicking;
      keeperIdle = true;
      keeperCanReact = true;
      keeperDecided = false;
      pauseJustOpened = false;
      pausedElapsed = 0L;
      goalieBounced = false;
      System.gc();
      Thread.yield();
      Runtime.getRuntime().gc();
      Thread.yield();
      // For the opponent's shot the kicker wears kitImage or, if opponentAltKit is set,
      // kitImageAltB half the time; for the user's shot playerImage or, with playerAltKit,
      // kitImageAlt half the time.
      if (playerKicking) {
         lastTurnTime = now;
         if (opponentAltKit) {
            if (randomInt(2) == 1) {
               playerFigure.sheet.setSourceImage(kitImageAltB);
               popupSheet.sheet.setSourceImage(videoScreenImageAlt);
            } else {
               playerFigure.sheet.setSourceImage(kitImage);
               popupSheet.sheet.setSourceImage(videoScreenImage);
            }
         } else {
            playerFigure.sheet.setSourceImage(kitImage);
            popupSheet.sheet.setSourceImage(videoScreenImage);
         }
      } else if (playerAltKit) {
         if (randomInt(2) == 1) {
            playerFigure.sheet.setSourceImage(kitImageAlt);
            popupSheet.sheet.setSourceImage(videoScreenImageAlt);
         } else {
            playerFigure.sheet.setSourceImage(playerImage);
            popupSheet.sheet.setSourceImage(videoScreenImage);
         }
      } else {
         playerFigure.sheet.setSourceImage(playerImage);
         popupSheet.sheet.setSourceImage(videoScreenImage);
      }

      kickTarget = 8;
      opponentKicked = false;
      ballKicked = false;
      kickStarted = false;
      goalScored = 0;
      shotSaved = false;
      this.resetGoalie();
      shotDirection = 0;
      // Every kick starts with aim 136 degrees, power 50 and strength 10.
      this.aimAngle = 136;
      this.power = 50;
      this.kickStrength = 10;
      hitAnim.x = screenW / 2;
      hitAnim.y = goalY;
      goalieAnim.x = screenW / 2;
      goalieAnim.y = goalY;
      refereeAnim.setPos(screenW / 2 + 70, goalY + 42);
      refereeAnim.play("referee_static");
      crowdAnim.setPos(screenW / 2, goalY - 4);
      if (!inTraining) {
         crowdAnim.loop("crowd_sitting");
      }

      this.leftFlag.y = goalY - 20;
      this.rightFlag.y = goalY - 20;
      if (!inTraining) {
         this.leftFlag.play("static_flag");
         this.rightFlag.play("static_flag");
      }

      managerAnim.setPos(screenW / 2 + 65, goalY - 2);
      managerAnim.loop("manager_standing");
      photographerAnim.setPos(screenW / 2 - 53, goalY - 2);
      cameraSprite.setPos(screenW / 2 - 70, goalY - 3);
      if (!inTraining) {
         photographerAnim.play("photographer_static");
      }

      ball.update();
      screenH = getScreenHeight();
      screenW = getScreenWidth();
      showSpeech = false;
      blinkCount = 0;
      lastBlinkTime = now;
      startTime = now;
      clearKeys();
      // Progress is stored only at the start of a user shooting turn, and only during a
      // tournament.
      if (!playerKicking && inTournament) {
         this.saveRoundStats();
      }

      // Rally mode ends when either side reaches five points; kicks are not counted there.
      if (isPenaltyKick) {
         if (this.homeScore >= 5 || this.awayScore >= 5) {
            this.endRound();
         }
      } else {
         // Sudden death ends when both counts are equal and the scores differ; after five kicks
         // each a winner ends the match and a tie starts sudden death; earlier it ends once a lead
         // exceeds what the other side can still score, e.g. home 3, away 0, roundsAway 3 gives 3
         // > 5 - 3 + 0.
         if (this.suddenDeath) {
            if (this.roundsHome == this.roundsAway) {
               if (this.homeScore < this.awayScore) {
                  this.endRound();
               } else if (this.homeScore > this.awayScore) {
                  this.endRound();
               }
            }
         } else if (this.roundsAway == 5 && this.roundsHome == 5) {
            if (this.homeScore > this.awayScore) {
               this.endRound();
            } else if (this.homeScore < this.awayScore) {
               this.endRound();
            } else if (this.homeScore == this.awayScore) {
               this.suddenDeath = true;
            }
         } else if (this.homeScore > 5 - this.roundsAway + this.awayScore) {
            this.endRound();
         } else if (this.awayScore > 5 - this.roundsHome + this.homeScore) {
            this.endRound();
         }

         // The kick now starting is counted after the checks, so the counters include it.
         if (playerKicking) {
            ++this.roundsAway;
         } else {
            ++this.roundsHome;
         }
      }
   }

   /**
    * Stores the final score in the slot for the current matchMode and shows the result banner;
    * update returns to the menu 66 ticks later.
    */
   private void endRound() {
      opponentGoalsA = this.homeScore;
      opponentGoalsB = this.awayScore;
      if (matchMode == 1) {
         matchGoalsA = this.homeScore;
         matchGoalsB = this.awayScore;
      } else if (matchMode == 2) {
         matchGoalsC = this.homeScore;
         matchGoalsD = this.awayScore;
      } else if (matchMode == 3) {
         matchGoalsE = this.homeScore;
         matchGoalsF = this.awayScore;
      }

      gameState = 9;
      resultTime = now;
   }

   /**
    * Copies scores, counts, mode and teams into the saved fields; finishSetup calls it at the
    * start of each user kick in a tournament, before that kick is counted.
    */
   private void saveRoundStats() {
      savedHome = this.homeScore;
      savedAway = this.awayScore;
      savedRoundsHome = this.roundsHome;
      savedRoundsAway = this.roundsAway;
      savedMode = matchMode;
      savedTeamA = selectedTeam;
      savedTeamB = opponentIndex;
   }

   /**
    * Sets FT only while it is still 0, then sets pendingMigration to 1.
    */
   private static void markTournamentInProgress() {
      int firstRun;
      if ((firstRun = loadIntFromStore("FT")) == 0) {
         saveIntToStore(69, "FT");
      }

      pendingMigration = 1;
   }

   /**
    * Starts the opponent's shot unless the match is over: power from the difficulty tables,
    * strength 25 + randomInt(30) on a random-spot kick or 10 + randomInt(40) otherwise, and the
    * kick animation. Only a free kick is struck at once; the others are struck when the animation
    * ends.
    */
   private void kickBall() {
      if (gameState != 9) {
         opponentKicked = true;
         this.power = randomInt(this.powerRanges[this.difficulty] - this.powerFloors[this.difficulty]) + this.powerFloors[this.difficulty];
         if (isLeftKick) {
            this.kickStrength = randomInt(30) + 25;
         } else {
            this.kickStrength = randomInt(40) + 10;
         }

         kickTime = now;
         gameState = 4;
         if (isCentreKick) {
            playerAnim.play("kick_ball_straight_on_prt01");
         } else if (isLeftKick) {
            playerAnim.play("kick_ball_left_prt01");
         } else if (isFreeKick) {
            playerAnim.play("free_kick_kick_02");
            this.strikeBall();
         }

      }
   }

   /**
    * AI goalie for the user's shot, run each pass until a save. With power below the threshold and
    * a roll above 1 it guesses a zone once and dives; in free-kick mode the guess depends on how
    * near the kick point is; otherwise, while idle, it tracks the ball through keeperReacts. Each
    * branch ends the kick through resolveKick when the save test passes.
    */
   private void updateKeeperAi() {
      int threshold = this.powerThresholds[this.difficulty];
      int chance = this.chanceTable[this.difficulty];
      if (this.power < threshold && randomInt(chance) > 1 && keeperCanReact && !isFreeKick) {
         keeperIdle = false;
         // Centre spot: cells 2 and 5 are shifted to 3 and 6, so the goalie never guesses either
         // of them.
         if (!keeperDecided && isCentreKick) {
            keeperDecided = true;
            this.shotZone = randomInt(6) + 1;
            if (this.shotZone == 2 || this.shotZone == 5) {
               ++this.shotZone;
            }
         } else if (!keeperDecided && isLeftKick) {
            keeperDecided = true;
            if (ball.posX >> 16 < screenW / 2) {
               this.shotZone = randomInt(3) + 1;
               if (this.shotZone == 2) {
                  this.shotZone = 4;
               } else if (this.shotZone == 3) {
                  this.shotZone = 7;
               }
            } else {
               this.shotZone = randomInt(3) + 1;
               if (this.shotZone == 1) {
                  this.shotZone = 3;
               } else if (this.shotZone == 2) {
                  this.shotZone = 6;
               } else if (this.shotZone == 3) {
                  this.shotZone = 9;
               }
            }
         }

         // A committed dive clears keeperCanReact, so this branch is not entered again for the
         // kick.
         if (this.keeperPicksDive(this.shotZone, ball.posY >> 16, ball.getSpeedY(), ball.posZ >> 16)) {
            keeperCanReact = false;
         }

         if (this.isAiKeeperSave(ball.posX >> 16, ball.posY >> 16, ball.posZ >> 16)) {
            this.resolveKick();
         }
      } else if (isFreeKick && randomInt(chance) > 1 && keeperCanReact) {
         keeperIdle = false;
         if (!keeperDecided) {
            // Free kick: within 20 px of the goal line it guesses the ball's side column, within
            // 45 px a cell with 2 and 5 shifted as above, within 70 px the same only when a second
            // roll equals 1; farther out it reacts to the flight once instead.
            if (kickY < goalY + 20) {
               keeperDecided = true;
               if (ball.posX >> 16 < screenW / 2) {
                  this.shotZone = randomInt(3) + 1;
                  if (this.shotZone == 2) {
                     this.shotZone = 4;
                  } else if (this.shotZone == 3) {
                     this.shotZone = 7;
                  }
               } else {
                  this.shotZone = randomInt(3) + 1;
                  if (this.shotZone == 1) {
                     this.shotZone = 3;
                  } else if (this.shotZone == 2) {
                     this.shotZone = 6;
                  } else if (this.shotZone == 3) {
                     this.shotZone = 9;
                  }
               }
            } else if (kickY < goalY + 45) {
               keeperDecided = true;
               this.shotZone = randomInt(6) + 1;
               if (this.shotZone == 2 || this.shotZone == 5) {
                  ++this.shotZone;
               }
            } else if (kickY < goalY + 70 && randomInt(this.chanceTable[this.difficulty]) == 1) {
               keeperDecided = true;
               this.shotZone = randomInt(6) + 1;
               if (this.shotZone == 2 || this.shotZone == 5) {
                  ++this.shotZone;
               }
            }
         }

         if (keeperDecided) {
            if (this.keeperPicksDive(this.shotZone, ball.posY >> 16, ball.getSpeedY(), ball.posZ >> 16)) {
               keeperCanReact = false;
            }

            if (this.isAiKeeperSave(ball.posX >> 16, ball.posY >> 16, ball.posZ >> 16)) {
               this.resolveKick();
            }
         } else {
            this.keeperReacts(ball.posX >> 16, ball.posY >> 16, ball.posZ >> 16, ball.getSpeedY(), ball.getSpeedX(), ball.getSpeedZ());
            keeperCanReact = false;
            keeperIdle = true;
            if (this.isAiKeeperSave(ball.posX >> 16, ball.posY >> 16, ball.posZ >> 16)) {
               this.resolveKick();
            }
         }
      } else if (keeperIdle) {
         this.keeperReacts(ball.posX >> 16, ball.posY >> 16, ball.posZ >> 16, ball.getSpeedY(), ball.getSpeedX(), ball.getSpeedZ());
         if (this.isAiKeeperSave(ball.posX >> 16, ball.posY >> 16, ball.posZ >> 16)) {
            this.resolveKick();
         }
      }

   }

   /**
    * Launches the ball. The speed factor is 65536 / (power / 4), so more power gives a slower
    * ball: 50 gives 5461 and 110 gives 2427. The user's shot takes its direction from aimAngle;
    * the opponent's aims at a random x over the goal plus reachTable.
    */
   private void strikeBall() {
      if (!ballKicked && !playerKicking) {
         if (isFreeKick || isPenaltyKick) {
            ball.prevPosX = ball.posX;
            ball.prevPosY = ball.posY;
            ball.prevPosZ = ball.posZ;
         }

         if (!inTraining) {
            photographerAnim.play("photographer_take_photo");
         }

         // In rally mode ballKicked stays clear so every header can strike again.
         if (!isPenaltyKick) {
            ballKicked = true;
         }

         kickStarted = true;
         if (this.power < 50) {
            this.power = 50;
         }

         ball.setPower(13107 * (kickStrength / 5));
         int angle;
         // dx and dy are negated 100 * sin and 100 * cos of the aim: 180 gives (0, 100), sent
         // straight up the screen, and 135 gives (-71, 70), up and to the left.
         int cos = cosine(angle = this.aimAngle);
         int dx = -(100 * sine(angle)) >> 16;
         int dy = -(100 * cos) >> 16;
         // Rally mode keeps five times the direction for setupHeader's aim point.
         if (isPenaltyKick) {
            this.ballOffsetX = dx * 5;
            this.ballOffsetY = dy * 5;
         }

         ball.setVelocity(dx * (65536 / (this.power / 4)), -(dy * (65536 / (this.power / 4))));
      } else if (!ballKicked && playerKicking) {
         if (isFreeKick) {
            ball.prevPosX = ball.posX;
            ball.prevPosY = ball.posY;
            ball.prevPosZ = ball.posZ;
         }

         if (!inTraining) {
            photographerAnim.play("photographer_take_photo");
         }

         ballKicked = true;
         kickStarted = true;
         if (this.power < 50) {
            this.power = 50;
         }

         ball.setPower(13107 * (kickStrength / 5));
         // The target x is goalLeft + randomInt(goalWidth + reachTable[difficulty]).
         int targetX = randomInt(goalWidth + reachTable[difficulty]) + goalLeft;
         // On a low random-spot shot, a target from 5 px left to 15 px right of the ball is moved
         // 10 px left.
         if (isLeftKick && kickStrength < 45 && targetX < (ball.posX >> 16) + 15 && targetX > (ball.posX >> 16) - 5) {
            targetX -= 10;
         }

         // A target within 10 px of the goal centre is pushed 6 px outward.
         if (targetX > screenW / 2 - 10 && targetX < screenW / 2) {
            targetX -= 6;
         } else if (targetX < screenW / 2 + 10 && targetX > screenW / 2) {
            targetX += 6;
         }

         int dx = (targetX - (ball.posX >> 16)) * 65536 >> 16;
         // Upward speed falls as the shot goes wider: dy = 100 - |dx| / 6, so dx 30 gives 95.
         int dy = 100 - Math.abs(dx) / 6;
         ball.setVelocity(dx * (65536 / (this.power / 4)), -(dy * (65536 / (this.power / 4))));
      }

   }

   /**
    * Strikes a rally header. A keeper return aims near 90 degrees, leftward, steered back toward
    * the middle of the band: a ball within 30 px of the goal line goes randomInt(35) + 10 degrees
    * downward, one more than 90 px below it as much upward; stage 0 quarters and stage 3 halves
    * this. A user header aims at 270, rightward, turned 3 degrees per pixel the ball is below the
    * player's y + 5; 10 px below gives 300.
    */
   private void setupHeader(boolean keeperReturns) {
      gameState = -11;
      runDirection = 1;
      if (keeperReturns) {
         int offset;
         if ((ball.posY >> 16) + screenH < goalY + 30) {
            offset = 0 - (randomInt(35) + 10);
         } else if ((ball.posY >> 16) + screenH > goalY + 90) {
            offset = 0 + (randomInt(35) + 10);
         } else {
            offset = 0 + (randomInt(30) - 15);
         }

         if (stageIndex == 0) {
            offset /= 4;
         } else if (stageIndex == 3) {
            offset /= 2;
         }

         this.aimAngle = 90 + offset;
      } else {
         this.aimAngle = 270;
         this.aimAngle += ((ball.posY >> 16) + screenH - (playerAnim.y + 5)) * 3;
         if (this.aimAngle > 359) {
            this.aimAngle = 359;
         } else if (this.aimAngle < 1) {
            this.aimAngle = 1;
         }
      }

      // Fixed header strength 60 and power 154, a speed factor of 65536 / 38 = 1724.
      this.kickStrength = 60;
      this.power = 154;
      this.strikeBall();
      // The aim point relative to the area is the ball's position plus (dx, -dy), moved 10 px up;
      // keeper.place and the stage-0 marker use it.
      this.ballOffsetX = (ball.posX >> 16) - areaX + this.ballOffsetX / 5;
      this.ballOffsetY = (ball.posY >> 16) + screenH - areaY - this.ballOffsetY / 5 - 10;
      if (!inTraining) {
         playCrowdStandUp();
      }

   }

   /**
    * Fire on the user's turn steps the kick: -2 fixes the kick point where the player stands and
    * crosses the ball in from the far side, 1 freezes the aim as aimBase and starts the power
    * phase, 3 shoots. On the opponent's turn it confirms the stance in state 8 and starts the
    * 66-tick wait before the shot.
    */
   private void advanceOnFire() {
      if (!playerKicking) {
         if (gameState == -2) {
            kickX = playerAnim.x;
            kickY = playerAnim.y;
            if (kickX > screenW / 2) {
               startX = goalLeft - 100;
            } else {
               startX = goalLeft + goalWidth + 100;
            }

            figX = startX;
            figY = startY;
            ball.setPos(figX, figY);
            gameState = -1;
            ballLaunchTime = now;
            return;
         }

         if (gameState == 1) {
            gameState = 3;
            this.aimBase = this.aimAngle;
            return;
         }

         if (gameState == 2) {
            gameState = 3;
            return;
         }

         if (gameState == 3) {
            kickTime = now;
            gameState = 4;
            if (!inTraining) {
               playCrowdStandUp();
            }

            if (isCentreKick) {
               playerAnim.play("kick_ball_straight_on_prt01");
               return;
            }

            if (isLeftKick) {
               playerAnim.play("kick_ball_left_prt01");
               return;
            }

            if (isFreeKick) {
               this.strikeBall();
               return;
            }
         }
      } else if (playerKicking && gameState == 8) {
         lastTurnTime = now;
         gameState = 1;
      }

   }

   /**
    * One-pixel rectangle outline; width and height are the offsets to the far edges.
    */
   private static void drawBox(int x, int y, int width, int height) {
      canvas.graphics.setColor(1719574);
      canvas.graphics.drawLine(x, y, x + width, y);
      canvas.graphics.drawLine(x, y, x, y + height);
      canvas.graphics.drawLine(x, y + height, x + width, y + height);
      canvas.graphics.drawLine(x + width, y, x + width, y + height);
   }

   /**
    * Draws the title row, one 18 px row per pause item with the highlighted one shaded at both
    * ends, the sound mode and volume bar, the help panel when showHelp is set, and then the border
    * and the key label.
    */
   private void drawPauseMenu() {
      // Restores the full area, including any height drawMessage had taken for the tutorial box.
      computePitchBounds();
      int left = (screenW - 100) / 2;
      int centreX = screenW / 2;
      // The box height is 18 px per item plus a title row, centred in the area. The help text
      // uses a fixed top.
      int top = areaY + (areaHeight / 2 - 18 * (this.pauseItemTexts.length + 1) / 2);
      if (showHelp) {
         top = areaY + (areaHeight / 2 - 54);
      }

      drawBox(left - 1, top - 1, 101, 18 * (this.pauseItemTexts.length + 1) + 1);
      canvas.graphics.setColor(2802243);
      canvas.graphics.fillRect(left, top, 100, 18);
      canvas.graphics.setColor(1719574);
      canvas.graphics.drawLine(left, top + 10 + 2 + 2 + 2, left + 100, top + 10 + 2 + 2 + 2);
      int titleY = top + 4;
      this.textBuffer.setLength(0);
      if (showHelp) {
         this.textBuffer.append(leftKeyLabels[2]);
      } else {
         this.textBuffer.append(leftKeyLabels[1]);
      }

      defaultFont.drawText(canvas.graphics, this.textBuffer, centreX, titleY - 2, 1);
      int rowY;
      int listTop = rowY = titleY + 14;

      for(int item = 0; item < this.pauseItemTexts.length; ++item) {
         canvas.graphics.setColor(2802243);
         canvas.graphics.fillRect(left, rowY, 100, 18);
         if (selectedItem == item) {
            canvas.graphics.setColor(36864);
            canvas.graphics.fillRect(left + 2, rowY + 2, 96, 14);

            // Three 2 px strips at each end of the highlight, the colour value stepping by 4096.
            for(int shade = 0; shade < 3; ++shade) {
               canvas.graphics.setColor(24576 + 4096 * shade);
               canvas.graphics.fillRect(left + 2 + 2 * shade, rowY + 2, 2, 14);
            }

            for(int shade = 0; shade < 3; ++shade) {
               canvas.graphics.setColor(24576 + 4096 * shade);
               canvas.graphics.fillRect(left + 100 - 2 * (shade + 2), rowY + 2, 2, 14);
            }
         }

         int textY = rowY + 4;
         if (item == 1) {
            this.textBuffer.setLength(0);
            this.textBuffer.append(this.pauseItemTexts[1] + ": ");
            this.textBuffer.append(sound.soundModeName());
            defaultFont.drawText(canvas.graphics, this.textBuffer, centreX, textY - 2, 1);
         } else if (item == 2) {
            canvas.graphics.setColor(16777215);
            this.textBuffer.setLength(0);
            this.textBuffer.append(this.pauseItemTexts[item]);
            defaultFont.drawText(canvas.graphics, this.textBuffer, centreX - defaultFont.measureWidth(this.textBuffer) / 2, textY - 2, 1);
            sound.drawVolumeBar(canvas.graphics, centreX + 4, textY - 2, 32, 10);
         } else {
            this.textBuffer.setLength(0);
            this.textBuffer.append(this.pauseItemTexts[item]);
            defaultFont.drawText(canvas.graphics, this.textBuffer, centreX, textY - 2, 1);
         }

         // Rows advance 18 px, with the text 4 px into each row.
         rowY = textY + 14;
      }

      // The help panel covers the item list; its text window is 98 px wide and 72 px high and
      // shows up to 6 lines from line scrollOffset / lineHeight.
      if (showHelp) {
         canvas.graphics.setColor(1719574);
         canvas.graphics.fillRect(left - 1, listTop - 1, 102, 92);
         canvas.graphics.setColor(2802243);
         canvas.graphics.fillRect(left, listTop + 4, 100, 81);
         canvas.graphics.setColor(16777215);
         if (this.scrollOffset != 0) {
            canvas.graphics.drawLine(left + 50, listTop - 1, left + 50 + 3, listTop + 2);
            canvas.graphics.drawLine(left + 50, listTop - 1, left + 50 - 3, listTop + 2);
         }

         // The arrows show when text lies above or below. maxScroll is computed only after
         // drawClippedText, so each frame tests the value from the previous frame.
         if (this.scrollOffset != this.maxScroll * defaultFont.lineHeight) {
            canvas.graphics.drawLine(left + 50, listTop + 89, left + 50 + 3, listTop + 89 - 3);
            canvas.graphics.drawLine(left + 50, listTop + 89, left + 50 - 3, listTop + 89 - 3);
         }

         canvas.graphics.setClip(left + 1, listTop + 6, 99, 72);
         this.textBuffer.setLength(0);
         this.textBuffer.append(helpText);
         defaultFont.drawClippedText(canvas.graphics, this.textBuffer, left + 1, listTop + 6 - this.scrollOffset, 98, this.scrollOffset / defaultFont.lineHeight, 6);
         // maxScroll is the number of lines beyond the 72 px window; 10 lines of 12 px give 10 - 6
         // = 4, so the offset can reach 48.
         this.maxScroll = defaultFont.lineCount - 72 / defaultFont.lineHeight;
         defaultFont.reset();
         canvas.graphics.setClip(areaX, areaY, areaWidth, areaHeight);
      }

      canvas.graphics.setClip(pitchX, pitchY, pitchWidth, pitchHeight);
      drawBorder(canvas.graphics, pitchX, pitchY, pitchWidth, pitchHeight);
      if (!showHelp) {
         pauseSheet.getSubImage(1 + 3 * languageIndex).draw(canvas.graphics, areaX + 4, pitchY + pitchHeight - 9, 0);
      } else {
         pauseSheet.getSubImage(2 + 3 * languageIndex).draw(canvas.graphics, areaX + areaWidth - (2 + pauseSheet.getSubImage(2 + 3 * languageIndex).width), pitchY + pitchHeight - 9, 0);
      }

   }

   /**
    * Item actions need neither key 2 nor 64 held; those keys move the selection or scroll the
    * help text. The sound item steps the sound mode by 1 and the volume item by 25.
    */
   private void updatePauseMenu() {
      boolean resume = false;
      // The pause key closes the help text first, without acting on the items.
      if (isHeld(131072) && showHelp) {
         showHelp = false;
      } else {
         if (!isHeld(2) && !isHeld(64)) {
            if (selectedItem == 1) {
               if (wasPressed(4)) {
                  sound.setSoundMode(sound.soundMode - 1);
                  resumeMusic();
               }

               // Key 4 steps the sound mode down; key 32, key 65536 or fire steps it up.
               if (wasPressed(32) || wasPressed(65536) || fireHeld) {
                  sound.setSoundMode(sound.soundMode + 1);
                  resumeMusic();
               }
            } else if (selectedItem == 2) {
               if (wasPressed(4)) {
                  sound.setVolume(sound.volume - 25);
                  resumeMusic();
               }

               if (wasPressed(32) || wasPressed(65536) || fireHeld) {
                  sound.setVolume(sound.volume + 25);
                  resumeMusic();
               }
            } else if (selectedItem == 3) {
               // Item 3 opens the help from the top.
               if (!showHelp && (fireHeld || wasPressed(65536))) {
                  this.scrollOffset = 0;
                  showHelp = true;
               }
            } else if (fireHeld || wasPressed(65536)) {
               // Item 0 resumes; item 4 stops sound, saves the settings, marks a running
               // tournament and returns to the menu.
               if (selectedItem == 0) {
                  resume = true;
               } else if (selectedItem == 4) {
                  sound.stopSounds(false);
                  sound.saveSettings();
                  if (inTournament) {
                     markTournamentInProgress();
                  }

                  GameCore.loader.returnToMenu(false);
               }
            }
         } else if (showHelp) {
            if (isHeld(2)) {
               // The help text scrolls 12 px per update while held, between 0 and maxScroll *
               // the line height.
               if (this.scrollOffset > 0) {
                  this.scrollOffset -= 12;
               }
            } else if (isHeld(64) && this.scrollOffset < this.maxScroll * defaultFont.lineHeight) {
               this.scrollOffset += 12;
            }
         } else if (wasPressed(2)) {
            // Selection wraps around at both ends.
            --selectedItem;
            if (selectedItem < 0) {
               selectedItem = this.pauseItemTexts.length - 1;
            }
         } else if (wasPressed(64)) {
            ++selectedItem;
            if (selectedItem >= this.pauseItemTexts.length) {
               selectedItem = 0;
            }
         }

         if (resume) {
            // The paused span is added to pausedElapsed so the game's waits and the aiming timer
            // exclude it.
            pausedElapsed += now - pauseStartTime;
            pauseMenuOpen = false;
            sound.saveSettings();
            canvas.graphics.setClip(pitchX, pitchY, pitchWidth, pitchHeight);
            drawBorder(canvas.graphics, pitchX, pitchY, pitchWidth, pitchHeight);
            pauseSheet.getSubImage(0 + 3 * languageIndex).draw(canvas.graphics, areaX + areaWidth - (2 + pauseSheet.getSubImage(0 + 3 * languageIndex).width), pitchY + pitchHeight - 9, 0);
            // drawPauseMenu's computePitchBounds restored the full areaHeight, so -1 makes
            // drawMessage rebuild the tutorial box; once a switch completes nextTextState equals
            // the current step, so the same text returns.
            if (inTraining) {
               this.textState = -1;
            }
         }

      }
   }

   /**
    * Opens the pause menu once: records the time and the shown timer, highlights the first item
    * and stops sounds; pauseJustOpened makes handleInput consume the next fire press.
    */
   public final void pause() {
      if (!pauseMenuOpen) {
         pauseStartTime = now;
         this.savedTimer = this.timerSeconds;
         pauseMenuOpen = true;
         pauseJustOpened = true;
         selectedItem = 0;
         sound.stopSounds(true);
      }
   }

   /**
    * Takes one action per pass in priority order: the pause key, then fire (consumed once after a
    * pause), then keys 4 and 32 for the stance.
    */
   private void handleInput() {
      boolean firePressed = wasPressed(256);
      if (wasPressed(131072)) {
         this.pause();
      } else if (firePressed) {
         if (pauseJustOpened) {
            pauseJustOpened = false;
         } else {
            this.advanceOnFire();
         }
      } else if (wasPressed(4)) {
         this.moveKeeperLeft();
      } else if (wasPressed(32)) {
         this.moveKeeperRight();
      }

   }

   /**
    * Draws the crowd alone, or the crowd with both flags.
    */
   private void drawLayers(Graphics graphics, boolean crowdOnly) {
      if (crowdOnly) {
         crowdAnim.draw(graphics);
      } else {
         crowdAnim.draw(graphics);
         this.leftFlag.draw(graphics);
         this.rightFlag.draw(graphics);
      }

   }

   private static void playCrowdStandUp() {
      crowdAnim.play("stand up_left2right");
   }

   /**
    * Crowd bounce and waving flags for a success of the user's side.
    */
   private void celebrate() {
      crowdAnim.loop("up and down_02");
      this.leftFlag.loop("flag");
      this.rightFlag.loop("flag");
   }

   /**
    * Poses the keeper, with randomInt(4) when kicking is true or the user's stance otherwise, and
    * stands the player 29 px left of and 21 px below the ball's screen point.
    */
   private void placePlayer(boolean kicking, int ballX, int ballY) {
      if (kicking) {
         this.keeper.setPose(kicking, randomInt(4));
      } else {
         this.keeper.setPose(kicking, keeperAnimFrame);
      }

      playerAnim.play("static_facing_away");
      playerAnim.x = ballX - 29;
      playerAnim.y = ballY + screenH + 21;
   }

   /**
    * Stands the player on the ball's x, 21 px below the ball's screen y.
    */
   private static void placePlayerAt(int ballX, int ballY) {
      playerAnim.play("static_facing_away");
      playerAnim.x = ballX;
      playerAnim.y = ballY + screenH + 21;
   }

   /**
    * Rally start: keeper pose -1 and the user's player facing right a quarter width in, 5 px above
    * the spot.
    */
   private void setupKeeper(boolean kicking) {
      this.keeper.setPose(kicking, -1);
      playerAnim.play("static_facing_right");
      playerAnim.x = areaX + areaWidth / 4 - 5;
      playerAnim.y = figY - 5;
   }

   /**
    * Free kick: the player waits on the centre line at top + 140 when kicking is true, otherwise
    * at the kick point.
    */
   private void placeKeeper(boolean kicking, int top) {
      this.keeper.setPose(kicking, 0);
      playerAnim.play("static_facing_away");
      if (kicking) {
         playerAnim.x = screenW / 2;
         playerAnim.y = 140 + top;
      } else {
         playerAnim.x = kickX;
         playerAnim.y = kickY;
      }

   }

   /**
    * Resets the keeper each pass and, when kicking is false, moves it toward the player with
    * stageIndex + teamOffsets[opponentIndex] and runs flagChaser with the given level.
    */
   private void applyKeeperPose(boolean kicking, int level) {
      this.keeper.reset();
      if (!kicking) {
         this.keeper.moveTo(playerAnim.x, playerAnim.y, stageIndex + teamOffsets[opponentIndex]);
         this.keeper.flagChaser(playerAnim.x, playerAnim.y, level);
      }

   }

   /**
    * Picks one of three goal celebrations with randomInt(3).
    */
   private void startGoalCelebration() {
      shirtStyle = randomInt(3);
      if (shirtStyle == 0) {
         playerAnim.play("shirt_off");
      } else if (shirtStyle == 1) {
         playerAnim.play("shirt_over_head");
      } else if (shirtStyle == 2) {
         playerAnim.play("knee_slide");
      }
   }

   /**
    * Picks the strike from where the player meets the kick point, with a 3 px dead zone: to either
    * side, at or above kickY + 3 a scissor kick, otherwise a jumping header when kickY is within
    * 40 px of the goal line or else a diving one; straight on, 3 px above gives an overhead kick
    * and level a plain kick.
    */
   private static void playKickAnim() {
      if (playerAnim.x <= kickX - 3) {
         if (playerAnim.y <= kickY + 3) {
            playerAnim.play("scissor_kick_left");
         } else if (kickY < goalY + 40) {
            playerAnim.play("jumping_header_from_left");
         } else {
            playerAnim.play("diving_header_from_left");
         }
      } else if (playerAnim.x >= kickX + 3) {
         if (playerAnim.y <= kickY + 3) {
            playerAnim.play("scissor_kick_right");
         } else if (kickY < goalY + 40) {
            playerAnim.play("jumping_header_from_right");
         } else {
            playerAnim.play("diving_header_from_right");
         }
      } else if (playerAnim.y <= kickY - 3) {
         playerAnim.play("overhead_kick");
      } else if (playerAnim.y <= kickY + 3) {
         playerAnim.play("free_kick_kick_02");
      } else if (kickY < goalY + 40) {
         playerAnim.play("jumping_header_from_centre");
      } else {
         playerAnim.play("diving_header_from_centre");
      }
   }

   /**
    * Moves the player 2 px per pass with the held keys, vertically within goalY + minY to goalY +
    * maxY and across from areaX + 10 to areaX + maxX; a run animation restarts when the previous
    * one ends, and with no horizontal key the finished animation gives way to the idle pose for
    * runDirection.
    */
   private void runPlayer(int maxX, int minY, int maxY) {
      if (isHeld(2)) {
         runDirection = 0;
         if (playerAnim.isFinished() || runDirection != 0) {
            playerAnim.play("run_facing_backwards");
         }

         if (playerAnim.y > goalY + minY) {
            playerAnim.y -= 2;
         }
      } else if (isHeld(64)) {
         runDirection = 2;
         if (playerAnim.isFinished() || runDirection != 2) {
            playerAnim.play("run_facing_towards");
         }

         if (playerAnim.y < goalY + maxY) {
            playerAnim.y += 2;
         }
      }

      if (isHeld(32)) {
         runDirection = 1;
         if (playerAnim.isFinished() || runDirection != 1) {
            playerAnim.play("run_facing_right");
         }

         if (playerAnim.x < areaX + maxX) {
            playerAnim.x += 2;
         }
      } else if (isHeld(4)) {
         runDirection = 3;
         if (playerAnim.isFinished() || runDirection != 3) {
            playerAnim.play("run_facing_left");
         }

         if (playerAnim.x > areaX + 10) {
            playerAnim.x -= 2;
         }
      } else if (playerAnim.isFinished()) {
         switch(runDirection) {
            case 0:
               playerAnim.play("static_facing_away");
               break;
            case 1:
               playerAnim.play("static_facing_right");
               break;
            case 2:
               playerAnim.play("static_facing_towards");
               break;
            case 3:
               playerAnim.play("static_facing_left");
            default:
         }
      }

   }

   /**
    * Back to the ready loop with saveZone 8 and no short-save side.
    */
   private void resetGoalie() {
      goalieReady = true;
      goalieStance = 2;
      rightSaveShort = false;
      leftSaveShort = false;
      goalieAnim.loop("ready_01");
      saveZone = 8;
   }

   /**
    * After the dive finishes, plays one follow-up chosen by goalieStance (1 saved, 2 undecided, 0
    * beaten) and the saveZone column: right-column zones move the goalie to the right post - 12,
    * left-column zones to the left post + 12, and centre zones 5 and 8 follow the short-save flag.
    * When that finishes, it loops happy_goalie_bounce after a save or unhappy_goalie otherwise,
    * once.
    */
   private void playKeeperAnim() {
      if (goalieReady) {
         if (goalieAnim.isFinished()) {
            if (goalieStance == 1) {
               if (this.saveZone != 8 && this.saveZone != 5) {
                  if (this.saveZone == 9 || this.saveZone == 6 || this.saveZone == 3) {
                     goalieAnim.x = screenW / 2 + goalWidth / 2 - 12;
                     goalieAnim.play("jump_up_right_save");
                     goalieReady = false;
                     return;
                  }

                  if (this.saveZone == 7 || this.saveZone == 4 || this.saveZone == 1) {
                     goalieAnim.x = screenW / 2 - goalWidth / 2 + 12;
                     goalieAnim.play("jump_up_left_save");
                     goalieReady = false;
                     return;
                  }
               } else {
                  if (rightSaveShort) {
                     goalieAnim.play("jump_up_right_save");
                     goalieReady = false;
                     return;
                  }

                  if (leftSaveShort) {
                     goalieAnim.play("jump_up_left_save");
                     goalieReady = false;
                     return;
                  }
               }
            } else if (goalieStance == 2) {
               if (this.saveZone != 8 && this.saveZone != 5) {
                  if (this.saveZone == 9 || this.saveZone == 6 || this.saveZone == 3) {
                     goalieAnim.x = screenW / 2 + goalWidth / 2 - 12;
                     goalieAnim.play("stand_up_right");
                     goalieReady = false;
                     return;
                  }

                  if (this.saveZone == 7 || this.saveZone == 4 || this.saveZone == 1) {
                     goalieAnim.x = screenW / 2 - goalWidth / 2 + 12;
                     goalieAnim.play("stand_up_left");
                     goalieReady = false;
                     return;
                  }
               } else {
                  if (rightSaveShort) {
                     goalieAnim.play("stand_up_right");
                     goalieReady = false;
                     return;
                  }

                  if (leftSaveShort) {
                     goalieAnim.play("stand_up_left");
                     goalieReady = false;
                     return;
                  }
               }
            } else if (this.saveZone != 8 && this.saveZone != 5) {
               if (this.saveZone == 9 || this.saveZone == 6 || this.saveZone == 3) {
                  goalieAnim.x = screenW / 2 + goalWidth / 2 - 12;
                  goalieAnim.play("jump_up_right_goal");
                  goalieReady = false;
                  return;
               }

               if (this.saveZone == 7 || this.saveZone == 4 || this.saveZone == 1) {
                  goalieAnim.x = screenW / 2 - goalWidth / 2 + 12;
                  goalieAnim.play("jump_up_left_goal");
                  goalieReady = false;
                  return;
               }
            } else {
               if (rightSaveShort) {
                  goalieAnim.play("jump_up_right_goal");
                  goalieReady = false;
                  return;
               }

               if (leftSaveShort) {
                  goalieAnim.play("jump_up_left_goal");
                  goalieReady = false;
                  return;
               }
            }
         }
      } else if (goalieAnim.isFinished() && !goalieBounced) {
         goalieBounced = true;
         if (goalieStance == 1) {
            goalieAnim.loop("happy_goalie_bounce");
         } else {
            goalieAnim.loop("unhappy_goalie");
         }
      }

   }

   /**
    * Commits the keeper to zone once the ball's screen y is above reachY. reachY is goalY plus 12
    * times the upward speed in whole pixels, plus the height; speedY -3 px at height 0 gives goalY + 36.
    * Returns false for any zone outside 1..9.
    */
   private boolean keeperPicksDive(int zone, int ballY, int speedY, int height) {
      int reachY = -(speedY >> 16) * 12 + goalY + height;
      // screenH - -ballY is the ball's screen y.
      if (screenH - -ballY < reachY) {
         this.saveZone = zone;
         // Zones 1 and 4 take the low or central left dive by height under 10; zones 7 and 9
         // always take the low dives.
         if (zone == 4 || zone == 1) {
            if (height < 10) {
               goalieAnim.play("left_lower_save");
            } else {
               goalieAnim.play("left_central_save");
            }

            return true;
         }

         if (zone == 2 || zone == 5) {
            goalieAnim.play("jump_centre");
            return true;
         }

         if (zone == 8) {
            goalieAnim.play("ready_01");
            this.rightSaveShort = false;
            this.leftSaveShort = false;
            return true;
         }

         if (zone == 3 || zone == 6) {
            if (height < 10) {
               goalieAnim.play("right_lower_save");
            } else {
               goalieAnim.play("right_central_save");
            }

            return true;
         }

         if (zone == 7) {
            goalieAnim.play("left_lower_save");
            return true;
         }

         if (zone == 9) {
            goalieAnim.play("right_lower_save");
            return true;
         }
      }

      return false;
   }

   /**
    * Predicts where the ball will pass: x shifts by 2 * speedX and height by 5 * speedZ in whole
    * pixels. Once the ball is as close as in keeperPicksDive, it dives by predicted column (goal
    * thirds) and height; a ball predicted above goalHeight only sets zone 5, and one left of the
    * left post is ignored. With goalLeft 60 and goalWidth 60, x 82 and height 10 give
    * left_save_short and zone 5.
    */
   private void keeperReacts(int ballX, int ballY, int height, int speedY, int direction, int spin) {
      int reachY = -(speedY >> 16) * 12 + goalY + height;
      int driftX = (direction >> 16) * 2;
      int driftZ = (spin >> 16) * 5;
      if (screenH - -ballY < reachY) {
         if (height + driftZ > goalHeight) {
            this.saveZone = 5;
         } else if (ballX + driftX < goalLeft) {
         } else if (ballX + driftX < goalLeft + goalWidth / 3) {
            if (height + driftZ > 6 && height + driftZ < goalHeight) {
               this.saveZone = 4;
               goalieAnim.play("left_central_save");
            } else if (height + driftZ < 7) {
               this.saveZone = 7;
               goalieAnim.play("left_lower_save");
            }
         } else if (ballX + driftX > goalLeft + goalWidth / 3 && ballX + driftX < goalLeft + goalWidth / 3 * 2) {
            if (height + driftZ > 16) {
               goalieAnim.play("jump_centre");
               this.saveZone = 2;
            } else if (height + driftZ > 7) {
               if (ballX + driftX > goalLeft + goalWidth / 2 + 6 && ballX + driftX < goalLeft + goalWidth / 3 * 2) {
                  goalieAnim.play("right_save_short");
                  this.rightSaveShort = true;
               } else if (ballX + driftX < goalLeft + goalWidth / 2 - 6 && ballX + driftX > goalLeft + goalWidth / 3) {
                  goalieAnim.play("left_save_short");
                  this.leftSaveShort = true;
               } else if (ballX + driftX > goalLeft + goalWidth / 2 - 6 && ballX + driftX < goalLeft + goalWidth / 2 + 6) {
                  goalieAnim.play("goalie_save_straight_on");
                  this.rightSaveShort = false;
                  this.leftSaveShort = false;
               }

               this.saveZone = 5;
            } else if (height + driftZ < 8) {
               if (ballX + driftX > goalLeft + goalWidth / 2 + 6 && ballX + driftX < goalLeft + goalWidth / 3 * 2) {
                  goalieAnim.play("right_save_short");
                  this.rightSaveShort = true;
               } else if (ballX + driftX < goalLeft + goalWidth / 2 - 6 && ballX + driftX > goalLeft + goalWidth / 3) {
                  goalieAnim.play("left_save_short");
                  this.leftSaveShort = true;
               } else if (ballX + driftX > goalLeft + goalWidth / 2 - 6 && ballX + driftX < goalLeft + goalWidth / 2 + 6) {
                  goalieAnim.play("goalie_save_straight_on");
                  this.rightSaveShort = false;
                  this.leftSaveShort = false;
               }

               this.saveZone = 8;
            }
         } else if (ballX + driftX > goalLeft + goalWidth / 3 * 2 && ballX + driftX < goalLeft + goalWidth) {
            if (height + driftZ > 6 && height + driftZ < goalHeight) {
               this.saveZone = 6;
               goalieAnim.play("right_central_save");
            } else if (height + driftZ < 7) {
               this.saveZone = 9;
               goalieAnim.play("right_lower_save");
            }
         }

      }
   }

   /**
    * Save test for the AI goalie: the ball's y minus its height must lie between the goal line and
    * 12 px in front of it, inside the posts and below the bar by 2 px. The dive zone must then
    * match the ball's third in rows of height under 6, 12, 20 and goalHeight, with neighbouring
    * rows sharing cells; height 8 in the left third saves on zone 7 or 4.
    */
   private boolean isAiKeeperSave(int ballX, int ballY, int height) {
      if (ballY - height < -screenH + goalY + 12 && ballY - height > -screenH + goalY && height < goalHeight - 2 && ballX > goalLeft + 2 && ballX < goalLeft - 2 + goalWidth) {
         if (height < 6) {
            if (ballX < goalLeft + goalWidth / 3) {
               if (this.saveZone == 7) {
                  return true;
               }
            } else if (ballX < goalLeft + (goalWidth / 3 + goalWidth / 3)) {
               if (this.saveZone == 8 || this.saveZone == 5) {
                  return true;
               }
            } else if (this.saveZone == 9) {
               return true;
            }
         } else if (height < 12) {
            if (ballX < goalLeft + goalWidth / 3) {
               if (this.saveZone == 7 || this.saveZone == 4) {
                  return true;
               }
            } else if (ballX < goalLeft + (goalWidth / 3 + goalWidth / 3)) {
               if (this.saveZone == 8 || this.saveZone == 5) {
                  return true;
               }
            } else if (this.saveZone == 6 || this.saveZone == 9) {
               return true;
            }
         } else if (height < 20) {
            if (ballX < goalLeft + goalWidth / 3) {
               if (this.saveZone == 4 || this.saveZone == 1) {
                  return true;
               }
            } else if (ballX < goalLeft + (goalWidth / 3 + goalWidth / 3)) {
               if (this.saveZone == 5 || this.saveZone == 2) {
                  return true;
               }
            } else if (this.saveZone == 6 || this.saveZone == 3) {
               return true;
            }
         } else if (height < goalHeight) {
            if (ballX < goalLeft + goalWidth / 3) {
               if (this.saveZone != 4 && this.saveZone == 1) {
               }
            } else if (ballX < goalLeft + (goalWidth / 3 + goalWidth / 3) && (this.saveZone == 5 || this.saveZone == 2)) {
               return true;
            }
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * Same crossing window as isAiKeeperSave, but the width splits 6 px either side of the centre.
    * Below height 16, any cell of the ball's column counts; higher, only the centre column's top
    * two cells count.
    */
   private boolean isKeeperSave(int ballX, int ballY, int height) {
      // Unlike isAiKeeperSave, the window tests ballY itself without subtracting the height.
      if (ballY < -screenH + goalY + 12 && ballY > -screenH + goalY && height < goalHeight - 2 && ballX > goalLeft + 2 && ballX < goalLeft - 2 + goalWidth) {
         if (height < 16) {
            if (ballX < goalLeft + goalWidth / 2 - 6) {
               if (this.saveZone != 7 && this.saveZone != 4) {
                  if (this.saveZone != 1) {
                     return false;
                  }

                  return true;
               }

               return true;
            }

            if (ballX < goalLeft + goalWidth / 2 + 6) {
               if (this.saveZone != 8 && this.saveZone != 5) {
                  if (this.saveZone != 2) {
                     return false;
                  }

                  return true;
               }

               return true;
            }

            if (ballX > goalLeft + goalWidth / 2 + 6) {
               if (this.saveZone != 9 && this.saveZone != 6) {
                  if (this.saveZone != 3) {
                     return false;
                  }

                  return true;
               }

               return true;
            }
         } else if (height < goalHeight - 3) {
            if (ballX >= goalLeft + goalWidth / 3 && ballX < goalLeft + (goalWidth / 3 + goalWidth / 3)) {
               if (this.saveZone != 5 && this.saveZone != 2) {
                  return false;
               }

               return true;
            }

            return false;
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * Once the ball's screen y is more than 8 px behind the goal line, plays the net hit for its
    * third of the goal and returns true; callers then set the ball's floor to goalY - 8.
    */
   private static boolean playNetHit(int ballX, int ballY) {
      if (ballY < -screenH + (goalY - 8)) {
         if (ballX < goalLeft + goalWidth / 3) {
            hitAnim.play("left_hit");
         } else if (ballX < goalLeft + (goalWidth / 3 + goalWidth / 3)) {
            hitAnim.play("centre_hit");
         } else {
            hitAnim.play("right_hit");
         }

         return true;
      } else {
         return false;
      }
   }

   // negative results are the goal zones 1..9 that were hit, positive ones are post and bar hits
   private static int ballZoneCode(int ballX, int ballY, int height) {
      // Only a ball past the goal line is tested. Within 25 px past it and inside the posts and
      // bar by 2 px, the height third and the x third give the cell: with goalHeight 30, height 12
      // is in the middle row, so a centre ball returns -5.
      if (ballY < -screenH + goalY) {
         if (ballY > -screenH + (goalY - 25) && height < goalHeight - 2 && ballX > goalLeft + 2 && ballX < goalLeft - 2 + goalWidth) {
            if (height < goalHeight / 3) {
               if (ballX < goalLeft + goalWidth / 3) {
                  return -7;
               } else {
                  return ballX < goalLeft + (goalWidth / 3 + goalWidth / 3) ? -8 : -9;
               }
            } else if (height < goalHeight / 3 + goalHeight / 3) {
               if (ballX < goalLeft + goalWidth / 3) {
                  return -4;
               } else {
                  return ballX < goalLeft + (goalWidth / 3 + goalWidth / 3) ? -5 : -6;
               }
            } else if (height < goalHeight) {
               if (ballX < goalLeft + goalWidth / 3) {
                  return -1;
               } else {
                  return ballX < goalLeft + (goalWidth / 3 + goalWidth / 3) ? -2 : -3;
               }
            } else {
               return 0;
            }
         } else if (height < goalHeight - 2) {
            if (ballX == goalLeft) {
               return 2;
            } else if (ballX >= goalLeft + 2 && ballX <= goalLeft + 6) {
               return 11;
            } else if (ballX <= goalLeft - 2 + goalWidth && ballX >= goalLeft - 8 + goalWidth) {
               return 13;
            } else if (ballX == goalLeft - 1) {
               return 1;
            } else if (ballX <= goalLeft - 2 && ballX >= goalLeft - 6) {
               return 10;
            } else if (ballX == goalLeft + 1) {
               return 3;
            } else if (ballX == goalLeft + goalWidth) {
               return 5;
            } else if (ballX == goalLeft - 1 + goalWidth) {
               return 4;
            } else if (ballX == goalLeft + 1 + goalWidth) {
               return 6;
            } else if (ballX >= goalLeft + 2 + goalWidth && ballX <= goalLeft + 6 + goalWidth) {
               return 12;
            } else {
               return 0;
            }
         } else if (height == goalHeight && ballX > goalLeft + 2 && ballX < goalLeft - 2 + goalWidth) {
            return 8;
         } else if (height == goalHeight + 1 && ballX > goalLeft + 2 && ballX < goalLeft - 2 + goalWidth) {
            return 9;
         } else if (height == goalHeight + 2 && ballX > goalLeft + 2 && ballX < goalLeft - 2 + goalWidth) {
            return 15;
         } else if (height == goalHeight - 1 && ballX > goalLeft + 2 && ballX < goalLeft - 2 + goalWidth) {
            return 7;
         } else {
            return height == goalHeight - 2 && ballX > goalLeft + 2 && ballX < goalLeft - 2 + goalWidth ? 14 : 0;
         }
      } else {
         return 0;
      }
   }

   /**
    * Schedules the next step: textDelay 0 makes drawMessage switch to it on its next call and
    * rebuild the box.
    */
   private void queueText() {
      this.nextTextState = (byte)(this.textState + 1);
      this.textDelay = 0;
      this.textState = -1;
      this.textDirty = true;
      this.messageOffset = 0;
   }

   /**
    * Tutorial script run every pass; each step waits for keys or a kick outcome and resets scores
    * and counts so only the lesson's result matters. Steps 0 to 2 wait for keys, 3 needs a goal
    * from the centre spot, 4 to 6 a save on a random-spot shot, 7 and 8 a free-kick goal, and step
    * 10 closes the tutorial.
    */
   private void updateText() {
      boolean left = wasPressed(4);
      boolean right = wasPressed(32);
      boolean up = wasPressed(2);
      boolean down = wasPressed(64);
      switch(this.textState) {
         case 0:
            this.homeScore = 0;
            this.awayScore = 0;
            this.roundsAway = 0;
            this.roundsHome = 0;
            // A setup here toggles playerKicking back, so the user keeps shooting while this step
            // waits.
            if (playerKicking) {
               this.startKickSetup();
            }

            if (up || down) {
               this.queueText();
               return;
            }
            break;
         case 1:
            if (fireHeld) {
               this.queueText();
               return;
            }
            break;
         case 2:
            if (fireHeld) {
               this.homeScore = 0;
               this.awayScore = 0;
               this.roundsHome = 0;
               this.roundsAway = 0;
               this.queueText();
               return;
            }
            break;
         case 3:
            // A goal with the turn now passed: switch to random-spot kicks and set up again, a
            // second time if needed so that playerKicking ends true and the user keeps goal next.
            if (this.homeScore > 0 && playerKicking) {
               isLeftKick = true;
               isCentreKick = false;
               this.startKickSetup();
               if (!playerKicking) {
                  this.startKickSetup();
               }

               this.queueText();
               return;
            }

            // The turn passed without a goal: back to step 0 with a fresh user kick.
            if (playerKicking) {
               this.nextTextState = 0;
               this.textDelay = 0;
               this.textState = -1;
               this.textDirty = true;
            }

            if (playerKicking) {
               this.startKickSetup();
               this.roundsHome = 0;
               this.roundsAway = 0;
               this.awayScore = 0;
               this.homeScore = 0;
               return;
            }
            break;
         case 4:
            if (fireHeld) {
               this.queueText();
               return;
            }
            break;
         case 5:
            if (up || left || right || !playerKicking) {
               this.queueText();
               return;
            }
            break;
         case 6:
            // A save recorded and the user's turn back: switch to free kicks, set up until
            // playerKicking is false so the user shoots, and go on.
            if (extraKickPending && !playerKicking) {
               extraKickPending = false;
               this.homeScore = 0;
               this.awayScore = 0;
               isFreeKick = true;
               isCentreKick = false;
               isLeftKick = false;
               this.startKickSetup();
               if (playerKicking) {
                  this.startKickSetup();
               }

               this.queueText();
               return;
            }

            // No save when the turn came back: return to step 4 and replay the opponent's shot.
            if (!playerKicking) {
               this.nextTextState = 4;
               this.textDelay = 0;
               this.textState = -1;
               this.textDirty = true;
            }

            this.awayScore = 0;
            this.roundsAway = 0;
            this.homeScore = 0;
            this.roundsHome = 0;
            if (!playerKicking) {
               this.startKickSetup();
               return;
            }
            break;
         case 7:
            if (fireHeld) {
               this.queueText();
               return;
            }
            break;
         case 8:
            // A free-kick goal with the turn passed jumps straight to step 10 and starts its
            // 66-tick timer.
            if (this.homeScore > 0 && playerKicking) {
               this.messageStart = (int)now;
               this.nextTextState = 10;
               this.textState = 10;
               this.textDirty = true;
            }

            this.awayScore = 0;
            this.roundsAway = 0;
            this.roundsHome = 0;
            // No goal when the turn passed: back to step 7; either way a new setup follows.
            if (playerKicking) {
               if (this.homeScore == 0) {
                  this.nextTextState = 7;
                  this.textDelay = 0;
                  this.textState = -1;
                  this.textDirty = true;
               }

               this.startKickSetup();
               return;
            }
            break;
         case 9:
            if (this.homeScore > 0 && playerKicking) {
               this.messageStart = (int)now;
               this.nextTextState = 10;
               this.textState = 10;
               this.textDirty = true;
            }

            this.awayScore = 0;
            this.roundsAway = 0;
            this.roundsHome = 0;
            if (playerKicking) {
               this.startKickSetup();
            }
      }

   }

   /**
    * Draws the tutorial box when the step is pending or changed, and shrinks areaHeight so the
    * rest of paint stays above it; returns true only when step 10 ends and the screen has returned
    * to the menu.
    */
   private boolean drawMessage(Graphics graphics) {
      if (this.textState == -1 || this.textDirty) {
         if (this.textState == -1) {
            // A pending switch happens when textDelay runs out; queueText sets it to 0, so the
            // switch comes on the next call.
            if (this.textDelay-- <= 0) {
               this.textState = this.nextTextState;
               this.textDirty = true;
               this.messageOffset = 0;
            } else if (this.textDirty) {
               this.textDirty = false;
            }
         }

         switch(this.textState) {
            case 0:
               this.textBuffer.setLength(0);
               this.textBuffer.append(this.tutorialTexts[0]);
               this.textBuffer.append(newline);
               this.textBuffer.append(this.tutorialTexts[1]);
               break;
            case 1:
               this.textBuffer.setLength(0);
               this.textBuffer.append(this.tutorialTexts[2]);
               this.textBuffer.append(newline);
               this.textBuffer.append(this.tutorialTexts[3]);
               break;
            case 2:
               this.textBuffer.setLength(0);
               this.textBuffer.append(this.tutorialTexts[4]);
               this.textBuffer.append(newline);
               this.textBuffer.append(this.tutorialTexts[5]);
               break;
            case 3:
               this.textBuffer.setLength(0);
               this.textBuffer.append(this.tutorialTexts[6]);
               break;
            case 4:
               this.textBuffer.setLength(0);
               this.textBuffer.append(this.tutorialTexts[7]);
               this.textBuffer.append(newline);
               this.textBuffer.append(this.tutorialTexts[8]);
               break;
            case 5:
               this.textBuffer.setLength(0);
               this.textBuffer.append(this.tutorialTexts[9]);
               this.textBuffer.append(newline);
               this.textBuffer.append(this.tutorialTexts[10]);
               break;
            case 6:
               this.textBuffer.setLength(0);
               this.textBuffer.append(this.tutorialTexts[11]);
               break;
            case 7:
               this.textBuffer.setLength(0);
               this.textBuffer.append(this.tutorialTexts[12]);
               this.textBuffer.append(newline);
               this.textBuffer.append(this.tutorialTexts[13]);
               break;
            case 8:
               this.textBuffer.setLength(0);
               this.textBuffer.append(this.tutorialTexts[14]);
               this.textBuffer.append(newline);
               this.textBuffer.append(this.tutorialTexts[15]);
               break;
            case 9:
               this.textBuffer.setLength(0);
               this.textBuffer.append(this.tutorialTexts[6]);
               break;
            case 10:
               this.textBuffer.setLength(0);
               this.textBuffer.append(this.tutorialTexts[16]);
               // Text 10 is shown for 66 ticks, or until playerKicking is set, and then leaves the
               // tutorial through returnToMenu(false) and stops drawing for this frame.
               if (this.messageStart < now - 66L || playerKicking) {
                  sound.stopSounds(false);
                  GameCore.loader.returnToMenu(false);
                  return true;
               }
         }

         // Start from the full area so the shrink below does not accumulate from frame to frame.
         computePitchBounds();
         graphics.setClip(areaX, areaY, areaWidth, areaHeight);
         // This call, passing false where the drawing call passes true, is used only for its
         // returned line count, which sizes the box.
         int lines = font.drawWrapped(graphics, this.textBuffer, areaX + areaWidth / 2, 0, areaWidth - 4, -2, false, true);
         graphics.setColor(0);
         // The box grows 10 px per line: 3 lines with areaY 13 and areaHeight 208 give messageTop
         // 185 and a 36 px fill; a single line always gets a 26 px fill.
         if (lines > 1) {
            this.messageTop = areaY + areaHeight + 2 - 8 - lines * 10;
            graphics.fillRect(areaX, this.messageTop + 2, areaWidth, 6 + lines * 10);
            font.drawWrapped(graphics, this.textBuffer, areaX + areaWidth / 2, this.messageTop + 3, areaWidth - 4, -2, true, true);
         } else {
            this.messageTop = areaY + areaHeight - 8 - 20;
            graphics.fillRect(areaX, this.messageTop + 2, areaWidth, 26);
            font.drawWrapped(graphics, this.textBuffer, areaX + areaWidth / 2, this.messageTop + 9, areaWidth - 4, -2, true, true);
         }

         graphics.setColor(2802243);
         graphics.fillRect(areaX, this.messageTop, areaWidth, 2);
         // Later paints clip to this shorter area until computePitchBounds restores it.
         areaHeight = this.messageTop - areaY;
         // Text 10 stays dirty, so that its end is checked on each frame.
         this.textDirty = this.textState == 10;
         return false;
      } else {
         if (areaHeight < this.messageOffset - 2) {
            graphics.setClip(areaX, areaY, areaWidth, areaHeight + 2);
            graphics.setColor(2802243);
            graphics.fillRect(areaX, areaY + areaHeight, areaWidth, 2);
            graphics.setClip(areaX, areaY, areaWidth, areaHeight);
         }

         return false;
      }
   }
}
