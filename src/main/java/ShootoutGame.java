/*
 * Runs one screen of a shootout-style football minigame as a state machine keyed on the integer
 * gameState. updateGame advances it one to three times per frame through updateGameplay, and
 * render draws the pitch, actors, ball, HUD and pause menu from the same fields. resetPlay picks
 * one of four setups from the flags leftSideFree, rightSideFree and goalieDecided, falling back to
 * setupThrowIn. Every setup ends in endHalf, which flips playerAttacking, clears per-attempt state
 * and ends the match through beginPlay once the score decides it. Delays compare startTime with a
 * stored stamp plus pausedTime, so time spent in the pause menu is not counted, and when
 * introActive is set updateKeeperTiming and drawMessage step through the tutorialText phases over
 * the running play.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShootoutGame extends BaseScreen {

  /**
   * NAVY and GOLD frame every label box here: a NAVY rectangle is filled first and a GOLD one a
   * pixel smaller on top, leaving a one-pixel NAVY border; NAVY also draws the pause menu outline
   * and divider.
   */
  private static final int NAVY = 0x1A3D16;
  private static final int GOLD = 0x2AC243;

  private PlayerPalette loadingScreen;
  /**
   * Draws only the tutorialText boxes in drawMessage; all other text goes through defaultStyle.
   */
  private GameEngine messageFont = new GameEngine("main9pt", 0xffff00);
  /**
   * Shared scratch text for every draw call in this class; each user calls setLength(0) before
   * appending, so nothing in it survives from one draw to the next.
   */
  private StringBuffer messageBuffer = new StringBuffer(12);
  /**
   * The array lengths fix how many parts loadTexts reads: five pause rows, which drawPauseMenu
   * sizes its box by and handlePauseInput wraps the selection over, and seventeen tutorial lines,
   * indexed 0 to 16 by drawMessage.
   */
  private String[] pauseItems = new String[5];
  private String[] tutorialText = new String[17];
  /**
   * HUD slide offset in pixels: render sets it to 25 on every frame drawn outside the HUD states
   * and takes one off per HUD frame, and renderHud adds it to each HUD y, so the HUD rises into
   * place over 25 frames after play leaves the aiming states.
   */
  private int textPause = 0;
  /**
   * Target point relative to pitchX and pitchY: applyKick sets it to five times the kick direction
   * when goalieSaveLeft is set, playGoalieReaction then rewrites it from the ball position, and it
   * feeds goalkeeperSprite.moveToward in state -11 and the marker drawn by render.
   */
  private int kickOffsetX;
  private int kickOffsetY;
  /**
   * In state -11, true after actorEData kicked or headed the ball and false after goalkeeperSprite
   * touched it; with ballHeadBounce it decides which side scores when the ball leaves the play
   * band.
   */
  private boolean ballOnHead;
  /**
   * Set by the first scoring exit in the -11 play, so later ticks of the same play, which still
   * see the ball outside, add no second goal; setupThrowIn clears it.
   */
  private boolean scoredThisPlay;
  /**
   * Chooses where setupThrowIn places the ball: true puts it a quarter of the pitch width in from
   * the left and waits for the fire key, false puts it a quarter in from the right and lets
   * goalkeeperSprite serve after a delay.
   */
  private boolean rightSideGame = true;
  /**
   * Records which counter the last -11 play raised; setupThrowIn consumes one, so after a
   * homeGoals point the next ball starts on the right and after an awayGoals point on the left.
   */
  private boolean ballOutLeft = false;
  private boolean ballOutRight = false;
  private boolean ballHeadBounce = false;
  private boolean goalkeeperSuccess = false;
  /**
   * Selected pause row, 0 to pauseItems.length - 1, wrapping in both directions in
   * handlePauseInput.
   */
  private int pauseSelectIdx;
  /**
   * Frame numbers 13 and 14, assigned by renderHud from playerAttacking; the side given frame 13
   * is the one that blinks.
   */
  private int blinkFrameA;
  private int blinkFrameB;
  /**
   * Turns on the tutorial driver: updateGameplay calls updateKeeperTiming on each pass and render
   * lets drawMessage draw first. loadTexts clears it, so callers set it after loading.
   */
  private boolean introActive;
  /**
   * Set by endPlay when a save happens with introActive, rightSideFree and playerAttacking all
   * true; tutorial phase 6 consumes it to move on to goalieDecided play.
   */
  private boolean nextRoundQueued = false;
  private boolean exitRequested;
  private boolean pauseRequested;
  private boolean pauseJustOpened;
  /**
   * Flipped at the start of every endHalf, so attack and defence alternate with each setup; most
   * setups choose their starting gameState from the value before that flip.
   */
  private boolean playerAttacking;
  /**
   * Set by endPlay; while true, goalieMove and the keeper checks in state 4 are skipped, so one
   * shot is saved at most once. endHalf clears it.
   */
  private boolean shotSaved;
  /**
   * Guards applyKick so the ball gets its launch velocity once per attempt; the non-attacking
   * branch of applyKick does not set it while goalieSaveLeft is true, so in that mode every call
   * adds velocity again.
   */
  private boolean kickStarted;
  private boolean playerKicked;
  /**
   * Set by applyKick; the steer methods act only while it is true, so steering starts after
   * launch.
   */
  private boolean powerCharging;
  /**
   * endHalf restores trackBall and allowGoalieJump; goalieMove clears allowGoalieJump once a zone
   * is committed and clears trackBall while it relies on an early zone guess, which stops its
   * calls to decideKeeperDive.
   */
  private boolean trackBall;
  private boolean allowGoalieJump;
  private boolean goalieWaitingForBall;
  /**
   * Set once the cross in state -1 has been given its velocity; setupPenalty clears it.
   */
  private boolean ballLaunched;
  /**
   * These three select the setup in resetPlay; loadTexts clears all three, and each setup method
   * sets its own flag again so the mode carries over from play to play.
   */
  private boolean leftSideFree;
  private boolean rightSideFree;
  private boolean goalieDecided;
  /**
   * Passed to the ActorGoalie constructor and set by setupThrowIn; while true, render draws the
   * centre line and hides actorBData, and endHalf ends the match at five goals instead of counting
   * attempts.
   */
  private boolean goalieSaveLeft;
  /**
   * True while the pause menu shows the scrolling paragraph from textCache instead of its rows.
   */
  private boolean pauseMenuVisible;
  /**
   * Negated hitZone2 result of the first goal in the current attempt; while nonzero, later goal
   * zones in the same attempt are ignored. endHalf clears it.
   */
  private int hitCode;
  /**
   * Locks steering to one side per kick: 0 means not steered yet, 1 after steerBallLeft and 2
   * after steerBallRight, and each steer method refuses to act while the other side holds the
   * lock.
   */
  private int chargeCount;
  /**
   * Counts steer calls; velocity is added only while the count is still below 15 after
   * incrementing, so a start of 0 allows 14 pushes and setupPenalty's -100 allows 114.
   */
  private int steerCount;
  /**
   * Divisor of steer strength; startMode and startMatch2 replace it with levelSpeedC[maxLevel].
   */
  private int speedDamping = 4;
  /**
   * Zone handed to keeperCanReach while the opponent shoots; the held direction key chooses 2, 9,
   * 7 or 8, and endHalf resets it to 8, whose branch in keeperCanReach plays the ready clip
   * without diving.
   */
  private int cheatKeyCount = 8;
  /**
   * Zone guessed by goalieMove before the ball arrives, on the grid that hitZone2 and
   * goalkeeperDirection share: 7, 8, 9 are the low row, 4, 5, 6 the middle and 1, 2, 3 the high
   * row, each running left, centre, right.
   */
  private int homeWingSign = 8;
  /**
   * Digit shown in state 1; pausedCountdown holds the value seen at pauseGame so the digit does
   * not move while paused.
   */
  private long countdown = 0L;
  private long pausedCountdown = 0L;
  /**
   * Stamps in startTime units; each delay check adds pausedTime, and since pausedTime is zeroed
   * whenever gameState changes or endHalf runs, a stamp is only offset by pauses taken in the same
   * state.
   */
  private long roundStartTime;
  private long lastActionTime;
  private long kickTime;
  private long lastTouchTime;
  private long crossStartTime;
  private long blinkTime;
  private int blinkCount;
  private boolean blinkOn;
  /**
   * Delay in startTime units before the cross in state -1 is launched; setupPenalty draws it as
   * randomInt(66) + 66.
   */
  private int timeoutValue = 99;
  private long endTime;
  private long pauseStartTime;
  private long pausedTime;
  /**
   * Play state: 1 aiming, 2 and 3 charging power, 4 ball in flight, 5 goal, 6 miss or save, 7
   * time-out, 8 choosing a dive, 9 match over; -2 and -1 come before the cross, 0 is the contact
   * check, -6 a missed contact, and -10 to -13 belong to setupThrowIn play.
   */
  public int gameState = 1;
  /**
   * Lets updateGame notice a state change between frames and zero pausedTime.
   */
  private int prevGameState = 1;
  /**
   * Direction of the aim oscillation in states 1 and 3; swingBase is the aim at the moment state 3
   * begins, and timingMarker is the random half-width of each swing for kickStyle 2.
   */
  private boolean swingRight = true;
  private int swingDirection;
  private int swingBase;
  private int timingMarker;
  private boolean powerRising = false;
  /**
   * applyKick divides by kickPower / 4 and first raises values under 50 to 50; kickHeight sets the
   * vertical launch speed.
   */
  private int kickPower;
  /**
   * Index into swingStepByStyle; only 1 and 2 keep the aim swinging during state 3, and
   * setupDifficulty leaves it 0 unless bestScore is 6.
   */
  private int kickStyle = 2;
  private int kickHeight;
  /**
   * Scores and attempt counts tested by endHalf; consolationPhase means both sides finished five
   * attempts level, after which the match ends the first time attempts are equal and goals differ.
   */
  private int homeGoals = 0;
  private int awayGoals = 0;
  private int homeAttempts = 0;
  private int visitorAttempts = 0;
  private boolean consolationPhase = false;
  /**
   * Index into the ten-entry difficulty tables below, set by setupDifficulty as bestScore plus a
   * rating; it must stay within 0 to 9.
   */
  private int playerSkill = 3;
  /**
   * kickBall draws the opponent's power as randomInt(difficultyPower - difficultySpeed) +
   * difficultySpeed, so at skill 3 that is randomInt(25) + 60; goalieArmLength widens the
   * opponent's aim range, powerThreshold and decisionChance gate goalieMove's early guess, and
   * aimSpeed and powerFill are per-pass steps in states 1 and 3.
   */
  private int[] difficultyPower = new int[]{115, 105, 95, 85, 75, 65, 55, 45, 35, 0};
  private int[] difficultySpeed = new int[]{90, 80, 70, 60, 50, 50, 40, 40, 30, 0};
  private int[] goalieArmLength = new int[]{15, 15, 10, 10, 10, 10, 5, 5, 0, 0};
  private int [] powerThreshold = new int [] {70, 65, 60, 59, 57, 55, 55, 53, 52, 0};
  private int [] decisionChance = new int [] { 6, 5, 5, 4, 4, 4, 3, 3, 3, 0};
  private int [] aimSpeed = new int[] {7, 7, 7, 8, 8, 8, 8, 8, 8, 0};
  private int [] powerFill = new int[] {5, 6, 7, 6, 7, 8, 7, 8, 9, 0};
  /**
   * Per-pass swing step in state 3, indexed by kickStyle: 2 for style 1 and 3 for style 2.
   */
  private int [] swingStepByStyle = new int[] {0, 2, 3, 0};
  private int secondsLimit = 8;
  private boolean firePressed = false;
  private int pauseBoxY;
  private int pauseBoxPadding = 0;
  /**
   * Triangles for fillPolygons, three indices each into rotationPoints: (0, 1, 6) is the arrow
   * head, and (2, 3, 5) with (5, 3, 4) are the two halves of the shaft.
   */
  private int[] rotationIndices = new int[]{
      0, 1, 6, 2, 3, 5, 5, 3, 4
  };
  /**
   * Shaft rectangle template in (x, y) pairs; drawPowerMeter overwrites entries 3 and 5, the y of
   * its middle two points, so the filled part runs from y 15 down to the current level.
   */
  private int[] rotatedLine = new int[]{
      4, 15,
      4, 0,
      -4, 0,
      -4, 15
  };
  /**
   * Two triangles covering the four points of rotatedLine.
   */
  private int[] timeBarIndices = new int[]{
      0, 1, 2,
      0, 2, 3
  };
  /**
   * Arrow-head template whose base half-width and base y are rewritten on each draw; the tip stays
   * at (0, 25).
   */
  private int[] rotatedTriangle = new int[]{
      0, 25,
      10, 14,
      -10, 14
  };
  private int[] angleIndicatorIndices = new int[]{
      0, 1, 2
  };
  /**
   * 1.0 in the 16.16 fixed point used throughout the meter code.
   */
  private int rotationScale = 0x010000;
  /**
   * Arrow outline in (x, y) pairs with the tip at (0, 25); points 7 and 8 sit where head meets
   * shaft and are used only by rotationLineIndices.
   */
  private int[] rotationPoints = new int[]{
      0, 25,
      10, 14,
      4, 15,
      4, 0,
      -4, 0,
      -4, 15,
      -10, 14,
      4, 14,
      -4, 14
  };
  private int[] rotationLineIndices = new int[]{
      0, 1, 7, 3, 4, 8, 6
  };
  /**
   * Output buffers for rotatePoints, sized to rotationPoints so the shorter templates fit too;
   * drawPolyline reads rotationTargetPoints after the red arrow has been rotated into it.
   */
  private int[] rotationTargetPoints = new int[rotationPoints.length];
  private int[] rotationLineTargetPoints = new int[rotationPoints.length];
  private ActorGoalie goalkeeperSprite;
  /**
   * Choice made in state 8, cycled over 0 to 4 and passed to goalkeeperSprite.resetPositions and,
   * in the next setupFreeKickRun, to resetPose.
   */
  private int diveIndex = 4;
  private int celebrationType = 0;
  private int facingDir = 0;
  /**
   * Zone the keeper committed to, on the homeWingSign grid; canFinishShot and inSaveZone test the
   * ball against it, and resetGoalie sets the neutral 8.
   */
  private int goalkeeperDirection = 8;
  /**
   * Picks the follow-up clip family in updateGoalieAnimation: 1 after a save by endPlay, 0 after a
   * goal in state 5, 2 otherwise.
   */
  private int goalkeeperMode = 2;
  /**
   * True until a follow-up clip starts; after that updateGoalieAnimation only starts the final
   * looped reaction, once.
   */
  private boolean goalkeeperAnimating = true;
  /**
   * Which way a centre-zone dive went; the follow-up clip for zones 8 and 5 reads them to pick the
   * right or left version.
   */
  private boolean goalkeeperSaveRight = false;
  private boolean goalkeeperSaveLeft = false;
  /**
   * Tutorial phase machine: phase -1 is a transition during which drawMessage counts phaseWait
   * down and then switches to nextPhase, and phaseChanged makes drawMessage draw the box once
   * after each switch.
   */
  private byte phase = 0;
  private byte nextPhase;
  private byte phaseWait;
  private boolean phaseChanged = true;
  /**
   * Stamp taken on entering phase 10; drawMessage keeps the closing line up for 66 units, or until
   * playerAttacking turns true, and then leaves the screen.
   */
  private int phaseTime;
  /**
   * Top of the tutorial box, where a two-pixel GOLD rule is drawn; drawMessage also cuts pitchH to
   * end there.
   */
  private int messageTop = pitchY + pitchH - 38;
  /**
   * Height that updateKeeperTiming animates pitchH toward; 0 means no animation.
   */
  private int pendingInit = 0;
  /**
   * Stamp of the last phase switch; 90 units after it the pitch starts to grow back to full
   * height.
   */
  private long phaseStartTime = startTime;

  /**
   * Puts the screen into tutorial mode with level pair 7 and 6, the same pair startMode uses for
   * placingIndex 3.
   */
  public final void resetFlags() {
    introActive = true;
    maxLevel = 7;
    levelCount = 6;
  }

  /**
   * Loads the pitch image first, since startMode and computeLayout read its size, then builds team
   * sprites and the two overlay sheets, advancing menu's progress and flushing the canvas between
   * steps.
   */
  public final void loadAssets() {
    try {
      pitchImage = Image.createImage("/pitch_02_176x208.png");
      System.gc();
    } catch (Exception e) {
    }

    menu.setProgressTotal(13);

    getScreenWidth();
    pitchImage.getWidth();
    getScreenHeight();
    pitchImage.getHeight();

    drawStatusBar(canvas.graphics);

    // Yields and runs the collector before the sprite build that follows.
    Thread.yield();
    System.gc();
    Runtime.getRuntime().gc();
    canvas.flushGraphics();
    menu.advanceProgress();

    try {
      // The PlayerPalette instance is only needed for this call and is dropped right after; the
      // last argument tells it whether actorAData is still null.
      loadingScreen = new PlayerPalette();
      loadingScreen.buildTeamSprites(maxLevel, levelCount, actorAData == null);
      loadingScreen = null;

      // The two sheets below are loaded only when null, so entering the screen again reuses them
      // until unloadAssets releases and clears them.
      Thread.yield();
      System.gc();
      Runtime.getRuntime().gc();

      // Load shootout OSD sprite sheet if not already loaded
      if (effectA == null) {
        effectA = Effect.load("/shootout_osd_spriteshee.csp");
      }

      // Load pause OSD sprite sheet if not already loaded
      if (effectB == null) {
        effectB = Effect.load("/pause.csp");
      }

      menu.advanceProgress();
      menu.advanceProgress();
    } catch (Exception e) {
    }

    menu.advanceProgress();

    Thread.yield();
    System.gc();
    Runtime.getRuntime().gc();
    canvas.flushGraphics();
  }

  /**
   * Copies textBuffer into messageBuffer and draws it in the highlight palette, then restores the
   * default palette so later text is drawn normally.
   */
  private void drawStatusBar(Graphics g) {
    messageBuffer.setLength(0);
    messageBuffer.append(textBuffer);

    defaultStyle.setPalette(defaultStyle.highlightPalette);
    defaultStyle.drawString(g, messageBuffer, pitchX + 67, pitchY + 55, 1);
    defaultStyle.setPalette(defaultStyle.defaultPalette);
  }

  /**
   * Starts a fresh match in the mode chosen by placingIndex: 0 sets leftSideFree, 1 rightSideFree,
   * 2 goalieDecided, 3 leftSideFree with the tutorial and level pair 7 and 6, 4 goalieSaveLeft;
   * since loadTexts has just cleared the mode flags, any other value leaves them false and
   * resetPlay falls through to setupThrowIn.
   */
  public final void startMode(int placingIndex) {
    loadTexts();

    if (placingIndex == 0) {
      leftSideFree = true;
      introActive = false;
    } else if (placingIndex == 1) {
      rightSideFree = true;
      introActive = false;
    } else if (placingIndex == 2) {
      goalieDecided = true;
      introActive = false;
    } else if (placingIndex == 3) {
      nextRoundQueued = false;
      introActive = true;
      leftSideFree = true;
      maxLevel = 7;
      levelCount = 6;
    } else if (placingIndex == 4) {
      goalieSaveLeft = true;
      introActive = false;
    }

    // Built before resetPlay because most setups pose it.
    goalkeeperSprite = new ActorGoalie(goalieSaveLeft);

    // This first resetPlay runs before startY and the layout are final; the second one places
    // everything again with the computed values.
    resetPlay();

    // startY is the goal-line reference: keeper, referee, ball tests and the tutorial bands all
    // offset from it, and ballStartY is the row setupCornerKick and setupThrowIn put the ball on.
    startY = screenHeight / 2 - pitchImage.getHeight() / 2 + (30 - zero());
    ballStartY = startY + 67;

    computeLayout();
    resetPlay();

    // Counters are set after both resetPlay calls because each passes through endHalf, which bumps
    // an attempt count; homeAttempts starts at 1 for the attempt now under way.
    homeAttempts = 1;
    visitorAttempts = 0;
    homeGoals = 0;
    awayGoals = 0;
    consolationPhase = false;
    speedDamping = levelSpeedC[maxLevel];
    setupDifficulty();

    GameEngine.setEnabled(false);
    GameEngine.start();
    applySoundSettings();
  }

  /**
   * Derives playerSkill and kickStyle from bestScore and the two level indexes. Example: bestScore
   * 6 and a rating of 2 that differs from levelTypeA[maxLevel] give playerSkill 8 and kickStyle 2;
   * if the two ratings are equal the rating becomes 1, giving skill 7 and style 1.
   */
  private void setupDifficulty() {
    int rating = levelTypeA[levelCount];
    if (rating == levelTypeA[maxLevel]) {
      rating = 1;
    }

    playerSkill = bestScore + rating;
    kickStyle = 0;

    if (bestScore == 6) {
      if (rating == 0) {
        kickStyle = 0;
      } else if (rating == 1) {
        kickStyle = 1;
      } else if (rating == 2) {
        kickStyle = 2;
      }
    }
  }

  /**
   * Resumes a saved match: "cGT" selects the mode (1 leftSideFree, 2 rightSideFree, 3
   * goalieDecided, anything else leaves the cleared flags and so setupThrowIn), layout and setup
   * run as in startMode, and only then are the saved counters read, overwriting whatever the two
   * resetPlay calls counted.
   */
  public final void startMatch2() {
    loadTexts();

    matchSlot = 0;
    matchSlot = loadInt("cGT");

    if (matchSlot == 1) {
      rightSideFree = false;
      introActive = false;
      goalieDecided = false;
      goalieSaveLeft = false;
      leftSideFree = true;
    } else if (matchSlot == 2) {
      rightSideFree = true;
      leftSideFree = false;
      goalieDecided = false;
      introActive = false;
      goalieSaveLeft = false;
    } else if (matchSlot == 3) {
      goalieDecided = true;
      rightSideFree = false;
      leftSideFree = false;
      introActive = false;
      goalieSaveLeft = false;
    }

    goalkeeperSprite = new ActorGoalie(goalieSaveLeft);

    resetPlay();

    startY = screenHeight / 2 - pitchImage.getHeight() / 2 + (30 - zero());
    // ballStartY is taken from the screen centre here, not from startY as in startMode.
    ballStartY = screenHeight / 2 + 10;

    computeLayout();
    resetPlay();

    speedDamping = levelSpeedC[maxLevel];
    setupDifficulty();

    GameEngine.setEnabled(false);
    GameEngine.start();
    applySoundSettings();

    // The stored home attempt count gets one added for the attempt being resumed; once both stored
    // counts reach 5 the match resumes in consolationPhase.
    homeAttempts = loadInt("pTS") + 1;
    visitorAttempts = loadInt("eTS");
    homeGoals = loadInt("pS");
    awayGoals = loadInt("eS");
    matchSlotRound = loadInt("cR");

    if (homeAttempts >= 5 && visitorAttempts >= 5) {
      consolationPhase = true;
    } else {
      consolationPhase = false;
    }

    loadGame();
  }

  /**
   * Reads the localised pause rows and tutorial lines and clears the three mode flags and
   * introActive, so startMode and startMatch2 then set exactly the ones they need.
   */
  private void loadTexts() {
    clearKeys();
    pauseItems = readTextParts("messages.loc", "pauseItems", pauseItems.length);
    tutorialText = readTextParts("messages.loc", "tutorialText", tutorialText.length);
    leftSideFree = false;
    rightSideFree = false;
    goalieDecided = false;
    introActive = false;
  }

  /**
   * Centres the pitch image on the screen and sets pitchW and pitchH to its full size; the
   * tutorial shortens pitchH, and this call restores it.
   */
  private static void computeLayout() {
    int w = pitchImage.getWidth();
    int h = pitchImage.getHeight();
    pitchX = (screenWidth / 2) - (w / 2);
    pitchY = (screenHeight / 2) - (h / 2);
    pitchW = w;
    pitchH = h;
  }

  /**
   * computeLayout runs first so pitchH is back to the full image height; the effect sheets are set
   * to null so the next loadAssets loads them again.
   */
  public final void unloadAssets() {
    computeLayout();
    goalkeeperSprite.dispose();
    goalkeeperSprite = null;
    loadingScreen = new PlayerPalette();
    PlayerPalette.releaseSprites();
    loadingScreen = null;
    effectA.release();
    effectA = null;
    effectB.release();
    effectB = null;
    System.gc();
  }

  private static void applySoundSettings() {
    GameEngine.applySettings(0);
  }

  // The goalkeeper has stopped the shot.
  private void endPlay() {
    // State 6 with a fresh lastActionTime starts the 99-unit delay after which updateGameplay
    // calls resetPlay.
    gameState = 6;
    lastActionTime = startTime;
    if (playerAttacking && introActive && rightSideFree) {
      nextRoundQueued = true;
    }
    // shotSaved stops the keeper checks for the rest of this attempt, and goalkeeperMode 1 makes
    // updateGoalieAnimation follow the dive with a save clip.
    shotSaved = true;
    ballSprite.dropAt(startY + 5);
    goalkeeperMode = 1;
  }

  /**
   * Per-frame entry point: samples the key read as firePressed once so every pass in the frame
   * sees the same value, then either runs the pause menu alone or advances play and checks for the
   * end of the match.
   */
  public final void updateGame() {
    if (isKeyPressed(256)) {
      firePressed = true;
    } else {
      firePressed = false;
    }

    // Timers add pausedTime only for pauses within the current state, so it is zeroed on every
    // state change.
    if (prevGameState != gameState) {
      pausedTime = 0L;
    }
    prevGameState = gameState;

    // While paused nothing else updates; handlePauseInput adds the pause length to pausedTime on
    // resume so stamps do not age.
    if (pauseRequested) {
      handlePauseInput();
      return;
    }

    GameEngine.applySettings(0);
    // The same key opens the pause menu in handleSoftKeys, so the menu always opens on its first
    // row with the text view closed.
    if (isKeyPressed(131072)) {
      pauseMenuVisible = false;
      pauseSelectIdx = 0;
    }

    // Extra passes for tickStep 2 and 3 run without soft keys, so one press is not handled twice
    // in a frame; any other tickStep gives a single pass.
    updateGameplay(true);

    if (GameLoop.tickStep == 2) {
      updateGameplay(false);
    } else if (GameLoop.tickStep == 3) {
      updateGameplay(false);
      updateGameplay(false);
    }

    // beginPlay stamped endTime; 66 units later the screen asks menu to leave and keeps asking on
    // every frame after that.
    if (gameState == 9 && endTime < startTime - 66L) {
      exitRequested = true;
    }

    if (exitRequested) {
      menu.returnToScene(true);
    }
  }

  /**
   * One simulation step: tutorial driver, actor updates, the branch for the current gameState and
   * attacking side, then keeper logic, delayed resets and, on the first pass only, soft keys. Ball
   * y is kept offset by -screenHeight, so (posY >> 16) + screenHeight is the screen row and
   * -screenHeight + startY is the goal line in ball space.
   */
  private void updateGameplay(boolean allowSoftKeys) {
    if (introActive) {
      updateKeeperTiming();
    }

    // These two animate in every state; the ball, actorAData and the keeper follow-up clips only
    // from state 4 on or in -6.
    actorBData.update();
    actorEData.update();

    if (gameState >= 4 || gameState == -6) {
      ballSprite.update();
      actorAData.update();
      updateGoalieAnimation();
    }

    if (gameState == 7) {
      actorDData.update();
    }

    // Cross in progress: targetX and targetY hold the launch point off to one side and cursorX and
    // cursorY the landing spot. The state changes as soon as the ball's x comes within 10 pixels
    // of actorEData.x, to 1 when playerAttacking is true and to 0 otherwise.
    if (gameState == -1) {
      // The cross is waiting to be played in towards the player
      ballSprite.update();
      if (ballSprite.posX >> 16 < actorEData.x + 10 && ballSprite.posX >> 16 > actorEData.x - 10) {
        if (playerAttacking) {
          ballSprite.posZ = 6 << 16;
          gameState = 1;
        } else {
          gameState = 0;
        }
      }

      // Launch waits timeoutValue units plus any pause; the fixed-point scaling leaves dx and dy
      // as plain pixel offsets from launch point to landing spot, dy with its sign flipped.
      // Example: dx 100 and dy 0 give i = 20, a vertical boost of 13107 * 4 and a horizontal
      // velocity of 100 * 1872 in 16.16 units.
      if (!ballLaunched && crossStartTime + pausedTime + timeoutValue < startTime) {
        pausedTime = 0L;
        int dx = (cursorX - targetX) * 65536 >> 16;
        int dy = -((cursorY - targetY) * 65536) >> 16;
        int i = (Math.abs(dx) + Math.abs(dy)) / 5;
        ballSprite.addVelocityZ(13107 * (i / 5));
        ballSprite.addVelocity(dx * 1872, -(dy * 1872));
        ballLaunched = true;
      }

    } else if (gameState == 0) {
      ballSprite.update();
      // Contact test made on the single pass spent in state 0: the ball must be within 15 pixels
      // of actorEData sideways, between 25 above and 15 below it on screen and lower than 12;
      // contact fires the shot at once, and a miss leads to state -6 and a reset 99 units later.
      if (ballSprite.posX >> 16 < actorEData.x + 15
          && ballSprite.posX >> 16 > actorEData.x - 15
          && (ballSprite.posY >> 16) + screenHeight < actorEData.y + 15
          && (ballSprite.posY >> 16) + screenHeight > actorEData.y - 25
          && ballSprite.posZ >> 16 < 12) {
        kickTime = startTime;
        playDiveAnimation();
        gameState = 4;
        // Aim follows the cursor's offset from the actor at five degrees per pixel, clamped to
        // 135..225. Example: cursorX - 9 - x of -10 gives 175, 20 gives 325 which clamps to 225,
        // and a large negative offset leaves a negative remainder that clamps to 135.
        swingDirection = (225 + (cursorX - 9 - actorEData.x) * 5) % 360;
        if (swingDirection < 135) {
          swingDirection = 135;
        }

        if (swingDirection > 225) {
          swingDirection = 225;
        }

        // Each pixel the cursor sits below the actor lowers kickHeight by 2 from 15; kickPower is
        // fixed at 60 for this shot.
        kickHeight = 15 - (cursorY - actorEData.y) * 2;
        kickPower = 60;
        applyKick();
      } else {
        if (firePressed) {
          playDiveAnimation();
        }
        lastActionTime = startTime;
        gameState = -6;
      }

    } else if (gameState == 4 && !playerAttacking) {
      // The shot from the aiming states: the keeper reacts through goalieMove until a save, a post
      // or bar code (positive) only bounces the ball on, and the first goal zone of the attempt
      // scores for homeGoals.
      int i = hitZone2(ballSprite.posX >> 16, ballSprite.posY >> 16, ballSprite.posZ >> 16);
      if (!shotSaved) {
        goalieMove();
      }
      if (i > 0) {
        lastActionTime = startTime;
        ballSprite.handleAction(i);
      } else if (i < 0 && hitCode == 0) {
        hitCode = -i;
        lastActionTime = startTime;
        playShirtAnimation();
        gameState = 5;
        homeGoals++;
      }
    } else if (gameState == 4 && playerAttacking) {
      // The opponent's shot: the keeper dives to the zone in cheatKeyCount once the ball is near,
      // inSaveZone decides a save, a post or bar hit ends the attempt as a miss, and a goal zone
      // counts for awayGoals.
      int i = hitZone2(ballSprite.posX >> 16, ballSprite.posY >> 16, ballSprite.posZ >> 16);
      if (!shotSaved) {
        keeperCanReach(cheatKeyCount, ballSprite.posY >> 16, ballSprite.getDy(), ballSprite.posZ >> 16);
        if (inSaveZone(ballSprite.posX >> 16, ballSprite.posY >> 16, ballSprite.posZ >> 16)) {
          endPlay();
        }
      }

      if (i > 0) {
        gameState = 6;
        lastActionTime = startTime;
        ballSprite.handleAction(i);
      } else if (i < 0 && hitCode == 0) {
        hitCode = -i;
        lastActionTime = startTime;
        playShirtAnimation();
        gameState = 5;
        awayGoals++;
      }
    }

    // In leftSideFree and rightSideFree play, kickBall and handleFireRelease only start the run-up
    // clip; the launch velocity is applied here when that clip ends, with actorEData put back at
    // the ball's spot unless goalieDecided.
    if (gameState == 4 && actorEData.isFinished()) {
      if (!goalieDecided) {
        actorEData.play("static_facing_away");
        actorEData.x = targetX;
        actorEData.y = targetY - 6;
      }
      applyKick();
    }

    // A ball risen above pitchY + 10 on screen has left the pitch and counts as a miss.
    if (gameState == 4 && screenHeight + (ballSprite.posY >> 16) < 10 + pitchY) {
      gameState = 6;
      lastActionTime = startTime;
    }

    if (!playerAttacking) {
      if (gameState == 1 && !introActive) {
        // State 1 allows secondsLimit countdown steps of 33 units; with 8, the red card comes once
        // 9 * 33 = 297 units, not counting pauses, have passed since roundStartTime.
        long elapsedTicks = (startTime - (roundStartTime + pausedTime)) / 33L;
        if (elapsedTicks > secondsLimit) {
          actorDData.play("referee_red_card");
          gameState = 7;
          lastActionTime = startTime;
        }
      }

      // The aim sweeps between 120 and 240 degrees by aimSpeed per pass, 8 at skill 3, turning
      // once a bound is reached or passed.
      if (gameState == 1) {
        if (swingRight) {
          swingDirection = (swingDirection + aimSpeed[playerSkill]) % 360;
          if (swingDirection >= 240) {
            swingRight = false;
          }
        } else {
          swingDirection = (swingDirection - aimSpeed[playerSkill]) % 360;
          if (swingDirection <= 120) {
            swingRight = true;
          }
        }
      } else if (gameState == 3) {
        // Power climbs by powerFill per pass to just over 110, falls back to just under 50 and
        // repeats; its value when the key is pressed decides the shot.
        if (powerRising) {
          if (kickPower > 110) {
            powerRising = false;
          } else {
            kickPower += powerFill[playerSkill];
          }
        } else if (kickPower < 50) {
          powerRising = true;
        } else {
          kickPower -= powerFill[playerSkill];
        }

        // With kickStyle 1 the aim keeps rocking 10 degrees either side of swingBase; with style 2
        // each swing turns at a fresh distance drawn as randomInt(15) + 5; style 0 leaves the aim
        // fixed while power charges.
        if (kickStyle == 1) {
          if (swingRight) {
            swingDirection =
                (swingDirection + swingStepByStyle[kickStyle]) % 360;
            if (swingDirection >= swingBase + 10) {
              swingRight = false;
            }
          } else {
            swingDirection =
                (swingDirection - swingStepByStyle[kickStyle]) % 360;
            if (swingDirection <= swingBase - 10) {
              swingRight = true;
            }
          }
        } else if (kickStyle == 2) {
          if (swingRight) {
            swingDirection =
                (swingDirection + swingStepByStyle[kickStyle]) % 360;
            if (swingDirection >= swingBase + timingMarker) {
              timingMarker = randomInt(15) + 5;
              swingRight = false;
            }
          } else {
            swingDirection =
                (swingDirection - swingStepByStyle[kickStyle]) % 360;
            if (swingDirection <= swingBase - timingMarker) {
              timingMarker = randomInt(15) + 5;
              swingRight = true;
            }
          }
        }
      }

      // While a goalieDecided cross is still coming, the held keys move actorEData within pitchX +
      // 10 .. pitchX + pitchW - 10 sideways and startY + 20 .. startY + 120 vertically.
      if (gameState <= 0 && goalieDecided) {
        movePlayer(pitchW - 10, 20, 120);
      }

      // States -11 to -13: ball and goalkeeperSprite keep moving, and actorEData may roam up to
      // the halfway line between startY + 5 and startY + 100.
      if (gameState < -10) {
        ballSprite.update();
        goalkeeperSprite.update();
        movePlayer(pitchW / 2, 5, 100);
      }

      // Serve for setupThrowIn play: with rightSideGame the fire key must be pressed while the
      // ball is inside actorEData's reach box; otherwise goalkeeperSprite serves by itself 66
      // units after lastTouchTime.
      if (gameState == -10) {
        facingDir = 1;
        if (rightSideGame) {
          if (firePressed
              && ballSprite.posX >> 16 < actorEData.x + 15
              && ballSprite.posX >> 16 > actorEData.x - 15
              && (ballSprite.posY >> 16) + screenHeight < actorEData.y + 10
              && (ballSprite.posY >> 16) + screenHeight > actorEData.y - 25) {
            actorEData.play("pong_kick_left");
            playGoalieReaction(false);
            ballOnHead = true;
            gameState = -11;
          }
        } else if (lastTouchTime + pausedTime + 66L < startTime) {
          goalkeeperSprite.playKickAnimation();
          playGoalieReaction(true);
          ballOnHead = false;
          gameState = -11;
        }
      } else if (gameState == -11) {
        // After a touch by actorEData, goalkeeperSprite walks toward the stored kick target at
        // speed bestScore + teamSkill[levelCount].
        if (ballOnHead) {
          goalkeeperSprite.moveToward(
              pitchX + kickOffsetX,
              pitchY + kickOffsetY + 5,
              bestScore + teamSkill[levelCount]);
        }

        // Inside the band startY .. startY + 85 the ball scores only by passing the left edge
        // (awayGoals) or the right edge (homeGoals); outside it the point goes to homeGoals unless
        // actorEData touched last without ballHeadBounce, which gives awayGoals. Either way the
        // play moves to -12.
        if ((ballSprite.posY >> 16) + screenHeight >= startY
            && (ballSprite.posY >> 16) + screenHeight <= startY + 85) {
          if (ballSprite.posX >> 16 < pitchX) {
            if (!scoredThisPlay) {
              ballOutRight = true;
              awayGoals++;
              scoredThisPlay = true;
            }
            gameState = -12;
            lastActionTime = startTime;
          } else if (ballSprite.posX >> 16 > pitchX + pitchW) {
            if (!scoredThisPlay) {
              ballOutLeft = true;
              homeGoals++;
              scoredThisPlay = true;
            }
            gameState = -12;
            lastActionTime = startTime;
          }
        } else {
          if (!scoredThisPlay) {
            if (ballOnHead) {
              if (ballHeadBounce) {
                ballOutLeft = true;
                homeGoals++;
              } else {
                ballOutRight = true;
                awayGoals++;
              }
            } else {
              ballOutLeft = true;
              homeGoals++;
            }
            scoredThisPlay = true;
          }

          gameState = -12;
          lastActionTime = startTime;
        }

        // In the left half a ball inside actorEData's small box and lower than 26 is headed back;
        // in the right half a ball lower than 20 is returned if goalkeeperSprite is near,
        // otherwise ballHeadBounce records that it slipped past.
        if (ballSprite.posX >> 16 < pitchX + pitchW / 2) {
          if (ballSprite.posX >> 16 < actorEData.x + 5
              && ballSprite.posX >> 16 > actorEData.x - 5
              && (ballSprite.posY >> 16) + screenHeight < actorEData.y + 20
              && (ballSprite.posY >> 16) + screenHeight > actorEData.y - 15
              && ballSprite.posZ >> 16 < 26) {
            actorEData.play("pong_head_left");
            ballOnHead = true;
            ballHeadBounce = false;
            playGoalieReaction(false);
          }
        } else if (ballSprite.posZ >> 16 < 20) {
          if (goalkeeperSprite.isNearPoint(ballSprite.posX >> 16, (ballSprite.posY >> 16) + screenHeight)) {
            playGoalieReaction(true);
            if (ballOnHead) {
              goalkeeperSprite.playHeadAnimation();
            }
            ballOnHead = false;
            ballHeadBounce = false;
          } else {
            ballHeadBounce = true;
          }
        }

        // A post or bar code bounces the ball; a goal zone stops the play at -13 until
        // checkBallHit sees the ball in the net.
        int i = hitZone2(ballSprite.posX >> 16, ballSprite.posY >> 16, ballSprite.posZ >> 16);

        if (i > 0) {
          lastActionTime = startTime;
          ballSprite.handleAction(i);
        } else if (i < 0 && hitCode == 0) {
          hitCode = -i;
          lastActionTime = startTime;
          gameState = -13;
        }
      }

      // Once checkBallHit sees the ball 8 pixels past the goal line it plays the net clip, and the
      // play closes at -12.
      if (gameState == -13 && checkBallHit(ballSprite.posX >> 16, ballSprite.posY >> 16)) {
        ballSprite.launch(startY - 8);
        gameState = -12;
      }

      // While aiming, the two held keys raise or lower kickHeight one step per pass within 10 to
      // 70.
      if (isKeyHeld(2)) {
        if (gameState == 1 && kickHeight < 70) {
          kickHeight++;
        }
      } else if (isKeyHeld(64) && gameState == 1 && kickHeight > 10) {
        kickHeight--;
      }

      // The steer methods accept input only while a kick is flying, so these keys do nothing in
      // other states.
      if (isKeyHeld(32)) {
        steerBallLeft();
      } else if (isKeyHeld(4)) {
        steerBallRight();
      }
    } else if (gameState != 8 && gameState != -1) {
      // Opponent's turn: the held direction key sets the dive zone for keeperCanReach, and the
      // opponent shoots 66 units after lastTouchTime (132 in the tutorial), or at once in
      // goalieDecided play.
      if (isKeyHeld(2)) {
        cheatKeyCount = 2;
      } else if (isKeyHeld(32)) {
        cheatKeyCount = 9;
      } else if (isKeyHeld(4)) {
        cheatKeyCount = 7;
      } else if (isKeyHeld(64)) {
        cheatKeyCount = 8;
      }

      int i = 0;
      if (introActive) {
        i = 66;
      }

      if (!playerKicked && lastTouchTime + pausedTime + 66L + i < startTime && !goalieDecided) {
        pausedTime = 0L;
        kickBall();
      } else if (!playerKicked && goalieDecided) {
        kickBall();
      }
    }

    // The rightSideFree call always passes true, so goalkeeperSprite's teammate and contact
    // updates run only in goalieDecided play while playerAttacking is false.
    if (goalieDecided) {
      setGoalieMode(playerAttacking, playerSkill);
    } else if (rightSideFree) {
      setGoalieMode(true, playerSkill);
    }

    // While a shot flies in these modes, an opponent's ball that 5 steps of dx would carry past a
    // post is pushed back inward (steerBallLeft adds +x, steerBallRight -x), and a hit by
    // goalkeeperSprite turns the ball back and ends the attempt.
    if (gameState == 4 && (rightSideFree || goalieDecided)) {
      if (playerAttacking) {
        if ((ballSprite.posX >> 16) + ballSprite.getDx() * 5 < fieldLeft + 5) {
          steerBallLeft();
        } else if ((ballSprite.posX >> 16) + ballSprite.getDx() * 5 > fieldLeft - 5 + fieldWidth) {
          steerBallRight();
        }
      }

      if (goalkeeperSprite.tryHit(ballSprite.posX >> 16, ballSprite.posY >> 16, ballSprite.posZ >> 16)) {
        gameState = 6;
        lastActionTime = startTime;
        ballSprite.reverseVelocity();
      }
    } else if (gameState == 5) {
      // After a goal the next setup starts 99 units later; once the one-shot celebration ends,
      // types 0 and 1 continue as loops.
      goalkeeperMode = 0;
      if (checkBallHit(ballSprite.posX >> 16, ballSprite.posY >> 16)) {
        ballSprite.launch(startY - 8);
      }

      if (lastActionTime + pausedTime + 99L < startTime) {
        resetPlay();
      }

      if (actorEData.isFinished()) {
        if (celebrationType == 0) {
          actorEData.playLooped("shirt_dance");
        } else if (celebrationType == 1) {
          actorEData.playLooped("running_circles");
        }
      }
    } else if ((gameState == 6
        || gameState == 7
        || gameState == -6
        || gameState == -12) && lastActionTime + pausedTime + 99L < startTime) {
      resetPlay();
    }

    // States 6, 7, -6 and -12 reset 99 units after their stamp above; state 4 itself gives up 132
    // units after the kick.
    if (gameState == 4 && kickTime + pausedTime + 132L < startTime) {
      resetPlay();
    }
    if (allowSoftKeys) {
      handleSoftKeys();
    }
  }

  /**
   * Only active in state 8: steps diveIndex down, wrapping from 0 to 4, and moves goalkeeperSprite
   * to show the choice.
   */
  private void selectPrevDive() {
    if (gameState == 8) {
      if (diveIndex > 0) {
        diveIndex -= 1;
      } else if (diveIndex == 0) {
        diveIndex = 4;
      }
      goalkeeperSprite.resetPositions(diveIndex);
    }
  }

  /**
   * Same as selectPrevDive, stepping up and wrapping from 4 to 0.
   */
  private void selectNextDive() {
    if (gameState == 8) {
      if (diveIndex < 4) {
        diveIndex += 1;
      } else if (diveIndex == 4) {
        diveIndex = 0;
      }
      goalkeeperSprite.resetPositions(diveIndex);
    }
  }

  /**
   * Pushes the flying ball along +x with a strength that falls as kickPower rises: kickPower 70
   * and speedDamping 4 give (110 - 70) / 4 = 10, so each call adds 9820, and kickPower 110 adds
   * nothing. Only the first side steered stays allowed for the rest of the kick.
   */
  private void steerBallLeft() {
    if (gameState == 4
        && powerCharging
        && (chargeCount == 0 || chargeCount == 1)) {
      if (chargeCount == 0) {
        chargeCount = 1;
      }
      steerCount++;
      if (steerCount < 15) {
        int maxPow = 110 - kickPower;
        int pow = (maxPow / speedDamping);
        ballSprite.addVelocity(982 * pow, 0);
      }
    }
  }

  /**
   * Mirror of steerBallLeft, pushing along -x and locked by chargeCount 2.
   */
  private void steerBallRight() {
    if (gameState == 4
        && powerCharging
        && (chargeCount == 0 || chargeCount == 2)) {
      if (chargeCount == 0) {
        chargeCount = 2;
      }
      steerCount++;
      if (steerCount < 15) {
        int maxPow = 110 - kickPower;
        int pow = (maxPow / speedDamping);
        ballSprite.addVelocity(-(982 * pow), 0);
      }
    }
  }

  /**
   * Draws one frame; when drawMessage has just sent the screen back to menu nothing else is drawn.
   * Everything is clipped to the pitch rectangle, whose height the tutorial may have shortened.
   */
  public final void render(Graphics g) {
    if (introActive && drawMessage(g)) {
      return;
    }

    g.setClip(pitchX, pitchY, pitchW, pitchH);
    // Anchor 3 is HCENTER combined with VCENTER, so the image is centred on the screen.
    g.drawImage(pitchImage, screenWidth / 2, screenHeight / 2 - zero(), 3);

    if (goalieDecided
        && (gameState == -1 || gameState == 0)
        && !playerAttacking) {
      // The landing marker follows the cursor while a goalieDecided cross is awaited.
      effectA.getFrame(30).draw(g, cursorX - 10, cursorY - 10, 0);
    }
    if (goalieSaveLeft) {
      // Centre line
      g.setColor(0xFFFFFF);
      g.fillRect((pitchX + (pitchW / 2)) - 1, startY + 2, 2, 96);
      // The kick target marker shows only at bestScore 0 and outside the serve state.
      if (gameState != -10 && bestScore == 0) {
        effectA.getFrame(30).draw(g, pitchX + kickOffsetX - 10, pitchY + kickOffsetY - 10, 0);
      }
    }

    if (!introActive && (leftSideFree || rightSideFree)) {
      actorDData.draw(g);
    }

    // Draw order depends on whether the ball is in front of or behind the goal line.
    if (ballSprite.posY >> 16 > -screenHeight + startY - 15) {
      actorAData.draw(g);
      if (ballSprite.posY >> 16 > -screenHeight + startY) {
        if (!goalieSaveLeft) {
          actorBData.draw(g);
        }

        if (rightSideFree || goalieDecided || goalieSaveLeft) {
          goalkeeperSprite.draw(g);
        }

        ballSprite.drawShadow(g);
        ballSprite.paint2(g);
      } else {
        ballSprite.drawShadow(g);
        ballSprite.paint2(g);
        if (!goalieSaveLeft) {
          actorBData.draw(g);
        }

        if (rightSideFree || goalieDecided || goalieSaveLeft) {
          goalkeeperSprite.draw(g);
        }
      }
    } else {
      ballSprite.drawShadow(g);
      ballSprite.paint2(g);
      actorAData.draw(g);
      if (!goalieSaveLeft) {
        actorBData.draw(g);
      }

      if (rightSideFree || goalieDecided || goalieSaveLeft) {
        goalkeeperSprite.draw(g);
      }
    }

    actorEData.draw(g);
    // The listed states are aiming or waiting states and get the aim meter, countdown and soft-key
    // label; all others show the sliding HUD.
    if (gameState != -11
        && gameState != 8
        && gameState != 1
        && gameState != -2
        && gameState != -1
        && gameState != 0
        && gameState != 2
        && gameState != 3) {
      if (textPause != 0) {
        textPause--;
      }
      renderHud(g);
    } else {
      if (!playerAttacking
          && (gameState == 1 || gameState == 2 || gameState == 3)
          && !goalieDecided) {
        drawAimIndicator(g, swingDirection, kickHeight, kickPower, targetX, targetY);
      }

      if (gameState == 8) {
        effectA.getFrame(31).draw(g, pitchX + 2, pitchY + 75, 0);
        effectA.getFrame(32).draw(g, pitchX + pitchW - 2 - 18, pitchY + 75, 0);
        if (isKeyHeld(4)) {
          effectA.getFrame(33).draw(g, pitchX + 2, pitchY + 75, 0);
        } else if (isKeyHeld(32)) {
          effectA.getFrame(34).draw(g, pitchX + pitchW - 2 - 18, pitchY + 75, 0);
        }
      }

      // effectB holds three labels per language at 3 * languageIndex plus 0, 1 or 2; label 0 sits
      // bottom right outside the pause menu, and drawPauseMenu uses 1 and 2.
      if (!pauseRequested) {
        canvas.graphics.setColor(NAVY);
        canvas.graphics.fillRect(
            pitchX + pitchW - (3 + effectB.getFrame(0 + 3 * languageIndex).width),
            pitchY + pitchH - 10,
            3 + effectB.getFrame(0 + 3 * languageIndex).width,
            10);
        canvas.graphics.setColor(GOLD);
        canvas.graphics.fillRect(
            pitchX + pitchW - (2 + effectB.getFrame(0 + 3 * languageIndex).width),
            pitchY + pitchH - 9,
            2 + effectB.getFrame(0 + 3 * languageIndex).width,
            9);
        effectB.getFrame(0 + 3 * languageIndex).draw(canvas.graphics,
            pitchX + pitchW - (1 + effectB.getFrame(0 + 3 * languageIndex).width),
            pitchY + pitchH - 8, 0);
      }

      if (!introActive) {
        // t counts 33-unit steps since the round began, minus completed pauses; countdown =
        // secondsLimit - t + 1, so with 8 it shows 9 at first and 1 in the last step, drawn as
        // digit frame countdown + 1.
        long t = (startTime - roundStartTime - pausedTime) / 33L;

        countdown = 0L;

        if (gameState == 1 && !pauseRequested) {
          countdown = secondsLimit - t;
          countdown += 1L;
        } else if (gameState == 1 && pauseRequested) {
          countdown = pausedCountdown;
        }

        if (gameState == 1 && !playerAttacking) {
          effectA.getFrame(35).draw(g, screenWidth / 2 + 52 - 5, startY + 20 - 36, 0);
          effectA.getFrame((int) countdown + 1).draw(g, screenWidth / 2 + 52 - 1, startY + 20 - 33, 0);
        }
      }

      messageBuffer.setLength(0);
      messageBuffer.append(textParts);
      textPause = 25;

      // In goalieSaveLeft play the score stays visible here too. Scores up to 9 use one digit
      // frame (value + 1); from 10 the tens and units are drawn apart, so 12 draws frames 2 and 3.
      if (goalieSaveLeft) {
        effectA.getFrame(0).draw(g, pitchX + 42, pitchY + pitchH - 15, 0);
        if (homeGoals < 10) {
          effectA.getFrame((homeGoals + 1)).draw(g, (pitchX + pitchW / 2 - 7), pitchY + pitchH - 12, 0);
        } else {
          int u = homeGoals / 10;
          int v = homeGoals - (u * 10);
          effectA.getFrame(u + 1).draw(g, (pitchX + pitchW / 2 - 15), pitchY + pitchH - 12, 0);
          effectA.getFrame((v + 1)).draw(g, (pitchX + pitchW / 2 - 7), pitchY + pitchH - 12, 0);
        }

        if (awayGoals < 10) {
          effectA.getFrame((awayGoals + 1)).draw(g, (pitchX + pitchW / 2 + 5), pitchY + pitchH - 12, 0);
        } else {
          int u = awayGoals / 10;
          int v = awayGoals - (u * 10);
          effectA.getFrame(u + 1).draw(g, (pitchX + pitchW / 2 + 5), pitchY + pitchH - 12, 0);
          effectA.getFrame((v + 1)).draw(g, (pitchX + pitchW / 2 + 13), pitchY + pitchH - 12, 0);
        }
      }
    }

    if (pauseRequested) {
      drawPauseMenu();
    }
  }

  /**
   * Draws the bottom HUD offset by textPause; in goalieSaveLeft play the frame-0 panel and the
   * scores ignore the offset and stay put while the rest slides.
   */
  private void renderHud(Graphics g) {
    if (!introActive) {
      int saved = textPause;
      if (goalieSaveLeft) {
        textPause = 0;
      }
      effectA.getFrame(0).draw(g, pitchX + 42, pitchY + pitchH - 15 + textPause, 0);
      textPause = saved;
      effectA.getFrame(12).draw(g, pitchX + 90, pitchY + pitchH - 24 + textPause, 0);
      effectA.getFrame(11).draw(g, pitchX, pitchY + pitchH - 24 + textPause, 0);

      if (playerAttacking) {
        blinkFrameA = 14;
        blinkFrameB = 13;
      } else {
        blinkFrameA = 13;
        blinkFrameB = 14;
      }
      // Toggles blinkOn every 10 units; after three toggles it stops at the next 'on', so the
      // blink always ends lit: from off it goes on, off, on, and from on it goes off, on, off, on.
      if (blinkTime < startTime - 10L && (blinkCount < 3 || !blinkOn)) {
        blinkTime = startTime;
        blinkCount++;
        blinkOn = !blinkOn;
      }

      // Frame 13 is drawn only while blinkOn and frame 14 always, so whichever side holds frame 13
      // flashes: the right one when playerAttacking, the left otherwise.
      if (blinkOn && blinkFrameA == 13) {
        effectA.getFrame(blinkFrameA).draw(g, pitchX + 2, pitchY + pitchH - 22 + textPause, 0);
        effectA.getFrame(blinkFrameB).draw(g, pitchX + 113, pitchY + pitchH - 22 + textPause, 0);
      } else if (!blinkOn && blinkFrameA == 13) {
        effectA.getFrame(blinkFrameB).draw(g, pitchX + 113, pitchY + pitchH - 22 + textPause, 0);
      } else if (blinkOn && blinkFrameB == 13) {
        effectA.getFrame(blinkFrameA).draw(g, pitchX + 2, pitchY + pitchH - 22 + textPause, 0);
        effectA.getFrame(blinkFrameB).draw(g, pitchX + 113, pitchY + pitchH - 22 + textPause, 0);
      } else if (!blinkOn && blinkFrameB == 13) {
        effectA.getFrame(blinkFrameA).draw(g, pitchX + 2, pitchY + pitchH - 22 + textPause, 0);
      }

      // Team frames follow the digit frames, at 15 plus maxLevel and 15 plus levelCount.
      effectA.getFrame(15 + maxLevel).draw(g, pitchX + 18, pitchY + pitchH - 18 + textPause, 0);
      effectA.getFrame(15 + levelCount).draw(g, pitchX + 95, pitchY + pitchH - 18 + textPause, 0);

      // Both badges cut the same region, given by frame 0 of effectD, out of imageB and imageC.
      Frame fc = effectD.getFrame(0);
      drawImageRegion(g, imageB, fc.srcX, fc.srcY, fc.width, fc.height, pitchX + 4, pitchY + pitchH - 21 + textPause, 0);
      drawImageRegion(g, imageC, fc.srcX, fc.srcY, fc.width, fc.height, pitchX + 115, pitchY + pitchH - 21 + textPause, 0);

      if (goalieSaveLeft) {
        textPause = 0;
      }
      if (homeGoals < 10) {
        effectA.getFrame((homeGoals + 1)).draw(g, (pitchX + pitchW / 2 - 7), pitchY + pitchH - 12 + textPause, 0);
      } else {
        int u = homeGoals / 10;
        int v = homeGoals - (u * 10);
        effectA.getFrame(u + 1).draw(g, (pitchX + pitchW / 2 - 15), pitchY + pitchH - 12 + textPause, 0);
        effectA.getFrame((v + 1)).draw(g, (pitchX + pitchW / 2 - 7), pitchY + pitchH - 12 + textPause, 0);
      }

      if (awayGoals < 10) {
        effectA.getFrame((awayGoals + 1)).draw(g, (pitchX + pitchW / 2 + 5), pitchY + pitchH - 12 + textPause, 0);
      } else {
        int u = awayGoals / 10;
        int v = awayGoals - (u * 10);
        effectA.getFrame(u + 1).draw(g, (pitchX + pitchW / 2 + 5), pitchY + pitchH - 12 + textPause, 0);
        effectA.getFrame((v + 1)).draw(g, (pitchX + pitchW / 2 + 13), pitchY + pitchH - 12 + textPause, 0);
      }
      textPause = saved;

      // Same countdown as in render, with its marker frame 3 pixels further up and left.
      long t = (startTime - roundStartTime - pausedTime) / 33L;

      countdown = 0L;

      if (gameState == 1 && !pauseRequested) {
        countdown = secondsLimit - t;
        countdown += 1L;
      } else if (gameState == 1 && pauseRequested) {
        countdown = pausedCountdown;
      }

      if (gameState == 1 && !playerAttacking) {
        effectA.getFrame(35).draw(g, screenWidth / 2 + 52 - 8, startY + 20 - 39, 0);
        effectA.getFrame((int) countdown + 1).draw(g, screenWidth / 2 + 52 - 1, startY + 20 - 33, 0);
      }
    }

    if (!playerAttacking
        && (gameState == 1 || gameState == 2 || gameState == 3)
        && !goalieDecided) {
      drawAimIndicator(g, swingDirection, kickHeight, kickPower, targetX, targetY);
    }
    if (gameState == 8) {
      effectA.getFrame(31).draw(g, pitchX + 2, pitchY + 75, 0);
      effectA.getFrame(32).draw(g, pitchX + pitchW - 2 - 18, pitchY + 75, 0);
      if (isKeyHeld(4)) {
        effectA.getFrame(33).draw(g, pitchX + 2, pitchY + 75, 0);
      } else if (isKeyHeld(32)) {
        effectA.getFrame(34).draw(g, pitchX + pitchW - 2 - 18, pitchY + 75, 0);
      }
    }

    // Result box for state 9: textPairs[1] when homeGoals is lower and textPairs[0] otherwise,
    // draws included, framed in GOLD around a black fill and placed above the taller of frames 12
    // and 0.
    if (gameState == 9) {
      defaultStyle.setPalette(defaultStyle.highlightPalette);
      messageBuffer.setLength(0);

      if (homeGoals < awayGoals) {
        messageBuffer.append(textPairs[1]);
      } else {
        messageBuffer.append(textPairs[0]);
      }

      int w = defaultStyle.stringWidth(messageBuffer);
      int msgY = pitchY + pitchH
          - (effectA.getFrame(12).height > effectA.getFrame(0).height
              ? effectA.getFrame(12).height
              : effectA.getFrame(0).height);

      g.setColor(GOLD);
      g.fillRect(pitchX + pitchW / 2 - (w / 2) - 7, msgY - 16, w + 7 + 7, 14);
      g.setColor(0x000000);
      g.fillRect(pitchX + pitchW / 2 - (w / 2) - 6, msgY - 15, w + 6 + 6, 12);

      defaultStyle.drawString(canvas.graphics, messageBuffer, pitchX + pitchW / 2, msgY - 15, 1);
      defaultStyle.setPalette(defaultStyle.defaultPalette);
    }
  }

  private void drawAimIndicator(
      Graphics g, int swingDirection, int kickHeight, int kickPower, int targetX, int targetY) {
    drawPowerMeter(g, swingDirection, kickHeight, kickPower, targetX, targetY);
  }

  /**
   * Draws the aim arrow around the ball: the origin is moved to (targetX, targetY - 5) and back at
   * the end, a green arrow is drawn at the angle from the two-argument rotatePoints plus 180, a
   * red arrow at swingDirection, then a darker fill for kickPower and an outline.
   */
  private void drawPowerMeter(
      Graphics g, int swingDirection, int kickHeight, int kickPower, int targetX, int targetY) {
    g.translate(targetX, targetY - 5);
    // s grows from 0x10000 at kickHeight 0 to 0x18000 at 70, since 70 * 0x8000 / 70 = 0x8000.
    int s = 0x10000 + kickHeight * 0x08000 / 70;
    int j = rotatePoints(swingDirection - 180, s);
    j += 180;
    rotatePoints(rotationPoints, rotationTargetPoints, j % 360, 0x010000, 0x1b333);
    g.setColor(0x006600);
    fillPolygons(g, rotationTargetPoints, rotationIndices);
    // r shortens the red arrow as kickHeight rises; at 70 it loses 70 * 65536 / 170 = 26985 units.
    int r = 0x1b333 - kickHeight * 0x010000 / 170;
    g.setColor(0xff0000);
    rotatePoints(rotationPoints, rotationTargetPoints, swingDirection % 360, 0x010000, r);
    fillPolygons(g, rotationTargetPoints, rotationIndices);
    // The fill grows from the tip: kickPower clamped to 50..110 maps to h from 25 down to 0.
    // Example: kickPower 80 gives h = 25 - 30 * 25 / 60 = 13, so the head is filled with base y 14
    // and half-width 11 and the shaft bar covers y 13 to 15; at 50, h is 25 and nothing is filled.
    int k = Math.min(Math.max(kickPower, 50), 110);
    int h = 25 - (k - 50) * 25 / 60;
    if (h < 25) {
      g.setColor(0x770000);
      int tip = Math.max(h, 14);
      int i = rotationScale * (25 - tip) >> 16;
      rotatedTriangle[2] = i;
      rotatedTriangle[3] = tip;
      rotatedTriangle[4] = -i;
      rotatedTriangle[5] = tip;
      rotatePoints(rotatedTriangle, rotationLineTargetPoints, swingDirection % 360, 0x010000, r);
      fillPolygons(g, rotationLineTargetPoints, angleIndicatorIndices);
      if (h <= 15) {
        rotatedLine[3] = Math.min(h, 15);
        rotatedLine[5] = Math.min(h, 15);
        rotatePoints(rotatedLine, rotationLineTargetPoints, swingDirection % 360, 0x010000, r);
        fillPolygons(g, rotationLineTargetPoints, timeBarIndices);
      }
    }

    g.setColor(0x770000);
    // The outline uses rotationTargetPoints, which still holds the red arrow rotated just above.
    drawPolyline(g, rotationTargetPoints, rotationLineIndices);
    g.translate(-targetX, -(targetY - 5));
  }

  /**
   * Rotates (x, y) pairs from src into dst in 16.16 fixed point using two unitScale_cos entries 90
   * degrees apart, after scaling x by scale and y by radiusFP; the fast path skips that scaling
   * when both are 1.0. angle + 90 must be a valid table index, and since the length is read as a
   * byte, src must have at most 127 entries.
   */
  private static void rotatePoints(int[] src, int[] dst, int angle, int scale, int radiusFP) {
    int k = unitScale_cos[angle + 90];
    int j = unitScale_cos[angle];
    byte len = (byte) src.length;
    if (scale == 0x010000 && radiusFP == 0x010000) {
      for (int idx = 0; idx < len; idx += 2) {
        int x = src[idx], y = src[idx + 1];
        dst[idx] = x * k - y * j >> 16;
        dst[idx + 1] = x * j + y * k >> 16;
      }
      return;
    }
    for (int idx = 0; idx < len; idx += 2) {
      int x = src[idx] * scale >> 16;
      int y = src[idx + 1] * radiusFP >> 16;
      dst[idx] = x * k - y * j >> 16;
      dst[idx + 1] = x * j + y * k >> 16;
    }
  }

  /**
   * Draws a closed outline through pts in index order; the closing segment returns to the first
   * pair of pts, which is the start only when indices[0] is 0, as in rotationLineIndices.
   */
  private static void drawPolyline(Graphics g, int[] pts, int[] indices) {
    int x = indices[0] << 1;
    byte len = (byte) indices.length;
    for (int i = 1; i < len; i++) {
      int nx = indices[i] << 1;
      g.drawLine(pts[x], pts[x + 1], pts[nx], pts[nx + 1]);
      x = nx;
    }
    g.drawLine(pts[x], pts[x + 1], pts[0], pts[1]);
  }

  /**
   * Fills one triangle per three indices, so the index array length must be a multiple of 3.
   */
  private static void fillPolygons(Graphics g, int[] pts, int[] indices) {
    byte len = (byte) indices.length;
    int a = 0;
    while (a < len) {
      int v0 = indices[a++] << 1;
      int v1 = indices[a++] << 1;
      int v2 = indices[a++] << 1;
      g.fillTriangle(pts[v0], pts[v0 + 1], pts[v1], pts[v1 + 1], pts[v2], pts[v2 + 1]);
    }
  }

  /**
   * Picks the next setup by priority: leftSideFree, then rightSideFree, then goalieDecided, else
   * setupThrowIn; each ends in endHalf.
   */
  private void resetPlay() {
    if (leftSideFree) {
      setupCornerKick();
      return;
    }

    if (rightSideFree) {
      setupFreeKickRun();
      return;
    }

    if (goalieDecided) {
      setupPenalty();
      return;
    }

    setupThrowIn();
  }

  private void setupThrowIn() {
    // Once set here goalieSaveLeft stays set; only the mode branches of startMatch2 clear it.
    goalieSaveLeft = true;
    // The flip at the start of endHalf undoes this one, so over the whole call playerAttacking
    // keeps its value and only placeKeeperCentre sees the flipped one.
    playerAttacking = !playerAttacking;
    scoredThisPlay = false;
    ballHeadBounce = false;

    if (ballOutLeft) {
      rightSideGame = false;
      ballOutLeft = false;
    } else if (ballOutRight) {
      ballOutRight = false;
      rightSideGame = true;
    }

    // For pitchW 160 the ball starts 40 pixels in from the left or right edge; on the right,
    // lastTouchTime starts the delay before goalkeeperSprite serves.
    if (rightSideGame) {
      targetX = pitchX + pitchW / 4;
      targetY = ballStartY;
    } else {
      lastTouchTime = startTime;
      targetX = pitchX + pitchW - pitchW / 4;
      targetY = ballStartY;
    }

    // fieldLeft is the left post: the goal is fieldWidth wide and centred on the screen.
    fieldLeft = (screenWidth / 2) - (fieldWidth / 2);
    ballSprite.reset(targetX, targetY);
    steerCount = 0;
    gameState = -10;
    placeKeeperCentre(playerAttacking);
    endHalf();
  }

  /**
   * Places the ball at the screen centre on ballStartY with actorEData 21 pixels below it on
   * screen and goes straight to aiming in state 1.
   */
  private void setupCornerKick() {
    leftSideFree = true;
    targetX = screenWidth / 2;
    targetY = ballStartY;
    fieldLeft = (screenWidth / 2) - (fieldWidth / 2);
    ballSprite.reset(targetX, targetY);
    steerCount = 0;
    placeKeeperAt(ballSprite.posX >> 16, ballSprite.posY >> 16);
    gameState = 1;
    endHalf();
  }

  private void setupFreeKickRun() {
    rightSideFree = true;
    fieldLeft = (screenWidth / 2) - (fieldWidth / 2);
    // The ball lands at fieldLeft - 5 + randomInt(90) across and pitchY + 120 + randomInt(2) down.
    targetX = fieldLeft - 50 + randomInt(90) + 45;
    targetY = randomInt(2) + 120 + pitchY;
    ballSprite.reset(targetX, targetY);
    steerCount = 0;
    // Uses playerAttacking before endHalf flips it: state 1 (aiming) goes with playerAttacking
    // false after the flip, and state 8 (dive choice) with it true.
    if (playerAttacking) {
      gameState = 1;
    } else {
      gameState = 8;
    }

    placePlayer(playerAttacking, ballSprite.posX >> 16, ballSprite.posY >> 16);
    endHalf();
  }

  /**
   * Picks a random landing spot as the cursor, poses the actor there, then moves the ball to a
   * launch point 100 pixels beyond the goal on the side away from the spot, at startY.
   */
  private void setupPenalty() {
    goalieDecided = true;
    ballLaunched = false;

    fieldLeft = (screenWidth / 2) - (fieldWidth / 2);
    targetX = fieldLeft - 50 + randomInt(100) + 40;
    targetY = randomInt(30) + 100 + pitchY;

    cursorX = targetX;
    cursorY = targetY;
    // A spot right of the screen centre launches from the left, beyond fieldLeft, and the reverse.
    if (cursorX > screenWidth / 2) {
      resetX = fieldLeft - 100;
    } else {
      resetX = fieldLeft + fieldWidth + 100;
    }
    resetY = startY;

    ballSprite.reset(targetX, targetY);

    // -100 lets the steer methods push up to 114 times during this attempt.
    steerCount = -100;
    placeGoalkeeper(playerAttacking, pitchY);

    targetX = resetX;
    targetY = resetY;
    ballSprite.reset(targetX, targetY);

    timeoutValue = randomInt(66) + 66;

    crossStartTime = startTime;

    // As in setupFreeKickRun the state is chosen before the flip: -2 (playerAttacking false
    // afterwards) waits for the fire key to fix the spot at actorEData, while -1 starts the cross
    // straight away.
    if (playerAttacking) {
      gameState = -2;
    } else {
      gameState = -1;
    }
    endHalf();
  }

  // Swaps sides and prepares the next attempt; ends the match when it is decided.
  private void endHalf() {
    playerAttacking = !playerAttacking;

    trackBall = true;
    allowGoalieJump = true;
    goalieWaitingForBall = false;
    pauseJustOpened = false;
    pausedTime = 0L;
    goalkeeperSuccess = false;

    System.gc();
    Thread.yield();
    Runtime.getRuntime().gc();
    Thread.yield();

    // The kit image follows the new attacker: imageE or imageC, at random only when musicOn is
    // set, for one side; imageD or imageB, at random only when paused is set, for the other.
    if (playerAttacking) {
      lastTouchTime = startTime;
      if (musicOn) {
        if (randomInt(2) == 1) {
          kitDisplay.kitSprite.setImage(imageE);
        } else {
          kitDisplay.kitSprite.setImage(imageC);
        }
      } else {
        kitDisplay.kitSprite.setImage(imageC);
      }
    } else {
      if (paused) {
        if (randomInt(2) == 1) {
          kitDisplay.kitSprite.setImage(imageD);
        } else {
          kitDisplay.kitSprite.setImage(imageB);
        }
      } else {
        kitDisplay.kitSprite.setImage(imageB);
      }
    }

    // Per-attempt state goes back to its start: no kick or steering, aim 136 degrees, power 50,
    // height 10, keeper ready.
    cheatKeyCount = 8;
    playerKicked = false;
    kickStarted = false;
    powerCharging = false;
    hitCode = 0;
    shotSaved = false;
    resetGoalie();
    chargeCount = 0;
    swingDirection = 136;
    kickPower = 50;
    kickHeight = 10;

    actorAData.x = screenWidth / 2;
    actorAData.y = startY;
    actorBData.x = (screenWidth / 2);
    actorBData.y = startY;
    actorDData.setPosition(screenWidth / 2 + 52, startY + 20);
    actorDData.play("referee_static");
    ballSprite.update();

    // Screen size is read again each attempt, so later layout uses the current values.
    screenHeight = getScreenHeight();
    screenWidth = getScreenWidth();

    blinkCount = 0;
    blinkTime = startTime;
    roundStartTime = startTime;

    clearKeys();

    // The running score is copied to the saved fields each time an attempt starts with
    // playerAttacking false and tutorialSeen set.
    if (!playerAttacking && tutorialSeen) {
      saveStats();
    }

    // In goalieSaveLeft play the first side to 5 goals wins and attempts are not counted.
    if (goalieSaveLeft) {
      if (homeGoals >= 5 || awayGoals >= 5) {
        beginPlay();
      }
    } else {
      // Once both sides finished five level, the match ends the first time attempt counts are
      // equal and goals differ.
      if (consolationPhase) {
        if (homeAttempts == visitorAttempts) {
          if (homeGoals < awayGoals) {
            beginPlay();
          } else if (homeGoals > awayGoals) {
            beginPlay();
          }
        }
      } else if (visitorAttempts == 5 && homeAttempts == 5) {
        // Exactly five each: a winner ends the match, a tie starts consolationPhase.
        if (homeGoals > awayGoals) {
          beginPlay();
        } else if (homeGoals < awayGoals) {
          beginPlay();
        } else if (homeGoals == awayGoals) {
          consolationPhase = true;
        }
      } else if (homeGoals > (5 - visitorAttempts + awayGoals)) {
        // Early finish when the trailing side cannot draw level even by scoring with every attempt
        // left. Example: visitorAttempts 3, awayGoals 1 and homeGoals 4 give 4 > 5 - 3 + 1 = 3, so
        // the match ends.
        beginPlay();
      } else if (awayGoals > (5 - homeAttempts + homeGoals)) {
        beginPlay();
      }

      // The checks above see the counts before this increment, which credits the attempt now
      // starting to the side given by the new playerAttacking.
      if (playerAttacking) {
        visitorAttempts++;
      } else {
        homeAttempts++;
      }
    }
  }

  /**
   * Ends the match: copies the score into lastHomeGoals and lastAwayGoals and into the slot fields
   * picked by matchSlot (none for other values); state 9 and endTime start the 66-unit delay
   * before updateGame leaves.
   */
  private void beginPlay() {
    lastHomeGoals = homeGoals;
    lastAwayGoals = awayGoals;
    if (matchSlot == 1) {
      slot1Home = homeGoals;
      slot1Away = awayGoals;
    } else if (matchSlot == 2) {
      slot2Home = homeGoals;
      slot2Away = awayGoals;
    } else if (matchSlot == 3) {
      slot3Home = homeGoals;
      slot3Away = awayGoals;
    }

    gameState = 9;
    endTime = startTime;
  }

  /**
   * Snapshot of score, attempts, matchSlot and the level pair into the saved fields.
   */
  private void saveStats() {
    savedHome = homeGoals;
    savedAway = awayGoals;
    savedHomeAtt = homeAttempts;
    savedAwayAtt = visitorAttempts;
    savedMatch = matchSlot;
    savedMaxLevel = maxLevel;
    savedLevelCount = levelCount;
  }

  /**
   * Writes 69 under "FT" only when loadInt returns 0 for it, and sets fileWritten in every case.
   */
  private static void markTutorialSeen() {
    int i = loadInt("FT");
    if (i == 0) {
      saveInt(69, "FT");
    }
    fileWritten = 1;
  }

  /**
   * Opponent's shot: power and height come at random from the difficulty tables, kickTime is
   * stamped and state 4 begins. At skill 3, power is randomInt(25) + 60 and height randomInt(40) +
   * 10, or randomInt(30) + 25 with rightSideFree; run-up modes launch when the clip ends,
   * goalieDecided launches here.
   */
  private void kickBall() {
    if (gameState == 9) {
      return;
    }

    playerKicked = true;
    kickPower = randomInt(difficultyPower[playerSkill] - difficultySpeed[playerSkill]) + difficultySpeed[playerSkill];

    if (rightSideFree) {
      kickHeight = randomInt(30) + 25;
    } else {
      kickHeight = randomInt(40) + 10;
    }

    kickTime = startTime;
    gameState = 4;

    if (leftSideFree) {
      actorEData.play("kick_ball_straight_on_prt01");
      return;
    } else if (rightSideFree) {
      actorEData.play("kick_ball_left_prt01");
      return;
    } else if (goalieDecided) {
      actorEData.play("free_kick_kick_02");
      applyKick();
    }
  }

  /**
   * Keeper logic for the shot from the aiming states, three ways: a shot below powerThreshold may
   * trigger an early zone guess, in goalieDecided play a guess depends on how high the landing
   * spot is, and otherwise the keeper tracks the ball through decideKeeperDive. Each way calls
   * endPlay when canFinishShot finds the ball in the keeper's zone. At skill 3 the early guess
   * needs kickPower under 59 and randomInt(4) > 1.
   */
  private void goalieMove() {
    int threshold = powerThreshold[playerSkill];
    int chance = decisionChance[playerSkill];
    if (kickPower < threshold && randomInt(chance) > 1 && allowGoalieJump && !goalieDecided) {
      trackBall = false;

      if (!goalieWaitingForBall && leftSideFree) {
        goalieWaitingForBall = true;
        // Results 2 and 5, the centre column, are moved to 3 and 6.
        homeWingSign = randomInt(6) + 1;
        if (homeWingSign == 2 || homeWingSign == 5) {
          homeWingSign++;
        }
      } else if (!goalieWaitingForBall && rightSideFree) {
        goalieWaitingForBall = true;
        // The guess keeps to the column on the ball's side of the screen: 1, 4 or 7 on the left,
        // 3, 6 or 9 on the right.
        if (ballSprite.posX >> 16 < screenWidth / 2) {
          homeWingSign = randomInt(3) + 1;
          if (homeWingSign == 2) {
            homeWingSign = 4;
          } else if (homeWingSign == 3) {
            homeWingSign = 7;
          }
        } else {
          homeWingSign = randomInt(3) + 1;
          if (homeWingSign == 1) {
            homeWingSign = 3;
          } else if (homeWingSign == 2) {
            homeWingSign = 6;
          } else if (homeWingSign == 3) {
            homeWingSign = 9;
          }
        }
      }

      if (keeperCanReach(homeWingSign, ballSprite.posY >> 16, ballSprite.getDy(), ballSprite.posZ >> 16)) {
        allowGoalieJump = false;
      }

      if (canFinishShot(ballSprite.posX >> 16, ballSprite.posY >> 16, ballSprite.posZ >> 16)) {
        endPlay();
      }
    } else if (goalieDecided && randomInt(chance) > 1 && allowGoalieJump) {
      trackBall = false;

      // A spot above startY + 20 gets a column guess on the ball's side, one above startY + 45 any
      // non-centre zone, and one above startY + 70 a guess only with a further randomInt chance;
      // lower spots get none.
      if (!goalieWaitingForBall) {
        if (cursorY < startY + 20) {
          goalieWaitingForBall = true;

          if (ballSprite.posX >> 16 < (screenWidth / 2)) {
            homeWingSign = randomInt(3) + 1;
            if (homeWingSign == 2) {
              homeWingSign = 4;
            } else if (homeWingSign == 3) {
              homeWingSign = 7;
            }
          } else {
            homeWingSign = randomInt(3) + 1;
            if (homeWingSign == 1) {
              homeWingSign = 3;
            } else if (homeWingSign == 2) {
              homeWingSign = 6;
            } else if (homeWingSign == 3) {
              homeWingSign = 9;
            }
          }
        } else if (cursorY < startY + 45) {
          goalieWaitingForBall = true;
          homeWingSign = randomInt(6) + 1;
          if (homeWingSign == 2 || homeWingSign == 5) {
            homeWingSign += 1;
          }
        } else if (cursorY < startY + 70 && randomInt(decisionChance[playerSkill]) == 1) {
          goalieWaitingForBall = true;
          homeWingSign = randomInt(6) + 1;
          if (homeWingSign == 2 || homeWingSign == 5) {
            homeWingSign += 1;
          }
        }
      }
      if (goalieWaitingForBall) {
        if (keeperCanReach(homeWingSign, ballSprite.posY >> 16, ballSprite.getDy(), ballSprite.posZ >> 16)) {
          allowGoalieJump = false;
        }
        if (canFinishShot(ballSprite.posX >> 16, ballSprite.posY >> 16, ballSprite.posZ >> 16)) {
          endPlay();
        }
      } else {
        // Without a guess the keeper reacts once to the trajectory and then takes no further
        // jumps.
        decideKeeperDive(ballSprite.posX >> 16, ballSprite.posY >> 16, ballSprite.posZ >> 16, ballSprite.getDy(), ballSprite.getDx(), ballSprite.getDz());
        allowGoalieJump = false;
        trackBall = true;
        if (canFinishShot(ballSprite.posX >> 16, ballSprite.posY >> 16, ballSprite.posZ >> 16)) {
          endPlay();
        }
      }
    } else if (trackBall) {
      decideKeeperDive(ballSprite.posX >> 16, ballSprite.posY >> 16, ballSprite.posZ >> 16, ballSprite.getDy(), ballSprite.getDx(), ballSprite.getDz());
      if (canFinishShot(ballSprite.posX >> 16, ballSprite.posY >> 16, ballSprite.posZ >> 16)) {
        endPlay();
      }
    }
  }

  /**
   * Launches the ball. Vertical speed is 13107 per 5 units of kickHeight, so 48 gives 9 * 13107.
   * Sideways speed scales by 65536 / (kickPower / 4), so a higher kickPower gives a slower ball:
   * 50 gives 5461 per unit and 110 gives 2427; the clamp to 50 keeps that divisor at 12 or more.
   */
  private void applyKick() {
    if (!kickStarted && !playerAttacking) {
      if (goalieDecided || goalieSaveLeft) {
        ballSprite.prevPosX = ballSprite.posX;
        ballSprite.prevPosY = ballSprite.posY;
        ballSprite.prevPosZ = ballSprite.posZ;
      }

      if (!goalieSaveLeft) {
        kickStarted = true;
      }

      powerCharging = true;
      if (kickPower < 50) {
        kickPower = 50;
      }

      ballSprite.addVelocityZ(13107 * (kickHeight / 5));
      // Direction comes from the sine and cosine of swingDirection scaled to 100 units; in
      // goalieSaveLeft play five times that direction is also kept as the kick target.
      int angle = swingDirection;
      int cos = angleCos(angle);
      int j = -(100 * angleSin(angle)) >> 16; // dx
      int i = -(100 * cos) >> 16; // dy
      if (goalieSaveLeft) {
        kickOffsetX = j * 5;
        kickOffsetY = i * 5;
      }

      ballSprite.addVelocity(
          j * (65536 / (kickPower / 4)),
          -(i * (65536 / (kickPower / 4))));

    } else if (!kickStarted && playerAttacking) {
      // The opponent aims at a random x from fieldLeft over the goal width plus goalieArmLength,
      // moved 10 left when a low rightSideFree shot's target lies between 5 left and 15 right of
      // the ball, and pushed 6 pixels away from a centre it would land within 10 of; dy drops by
      // one per 6 pixels of sideways offset.
      if (goalieDecided) {
        ballSprite.prevPosX = ballSprite.posX;
        ballSprite.prevPosY = ballSprite.posY;
        ballSprite.prevPosZ = ballSprite.posZ;
      }

      kickStarted = true;
      powerCharging = true;
      if (kickPower < 50) {
        kickPower = 50;
      }
      ballSprite.addVelocityZ(13107 * (kickHeight / 5));

      int i = randomInt(fieldWidth + goalieArmLength[playerSkill]) + fieldLeft;

      if (rightSideFree && kickHeight < 45 && i < (ballSprite.posX >> 16) + 15 && i > (ballSprite.posX >> 16) - 5) {
        i -= 10;
      }

      if (i > ((screenWidth / 2) - 10) && i < screenWidth / 2) {
        i -= 6;
      } else if (i < ((screenWidth / 2) + 10) && i > screenWidth / 2) {
        i += 6;
      }

      int dx = (i - (ballSprite.posX >> 16)) * 65536 >> 16;
      int dy = 100 - Math.abs(dx) / 6;
      ballSprite.addVelocity(
          dx * (65536 / (kickPower / 4)),
          -(dy * (65536 / (kickPower / 4))));
    }
  }

  /**
   * Sets up a return in the -11 play. With jump (goalkeeperSprite touched it) the angle is 90 plus
   * a random spread shifted by the ball's height on screen, quartered at bestScore 0 and halved at
   * 3; otherwise the angle is 270 plus three degrees per pixel the ball sits below actorEData.y +
   * 5, clamped to 1..359. applyKick then launches with kickHeight 48 and kickPower 156.
   */
  private void playGoalieReaction(boolean jump) {
    gameState = -11;
    facingDir = 1;

    if (jump) {
      int i;
      if ((ballSprite.posY >> 16) + screenHeight < startY + 30) {
        i = 0 - (randomInt(35) + 10);
      } else if ((ballSprite.posY >> 16) + screenHeight > startY + 90) {
        i = 0 + (randomInt(35) + 10);
      } else {
        i = 0 + (randomInt(30) - 15);
      }

      if (bestScore == 0) {
        i /= 4;
      } else if (bestScore == 3) {
        i /= 2;
      }
      swingDirection = 90 + i;
    } else {
      swingDirection = 270;

      swingDirection +=
          ((ballSprite.posY >> 16) + screenHeight - (actorEData.y + 5)) * 3;

      if (swingDirection > 359) {
        swingDirection = 359;
      } else if (swingDirection < 1) {
        swingDirection = 1;
      }
    }

    kickHeight = 48;
    kickPower = 156;
    applyKick();
    // The kick target is stored relative to pitchX and pitchY for goalkeeperSprite.moveToward and
    // the marker drawn by render.
    kickOffsetX = (ballSprite.posX >> 16) - pitchX + kickOffsetX / 6 - 5;
    kickOffsetY = (ballSprite.posY >> 16) + screenWidth - pitchY / 4 - kickOffsetY / 6;
  }

  /**
   * Handles a press of the key read as firePressed: -2 starts the cross from actorEData's current
   * spot, 1 freezes swingBase and starts charging in 3, 2 goes to 3, 3 fires the shot (run-up
   * modes launch when the clip ends), and in state 8 the dive is confirmed and the opponent's
   * delay begins.
   */
  private void handleFireRelease() {
    if (!playerAttacking) {
      if (gameState == -2) {
        cursorX = actorEData.x;
        cursorY = actorEData.y;

        if (cursorX > screenWidth / 2) {
          resetX = fieldLeft - 100;
        } else {
          resetX = fieldLeft + fieldWidth + 100;
        }

        targetX = resetX;
        targetY = resetY;

        ballSprite.reset(targetX, targetY);

        gameState = -1;
        crossStartTime = startTime;
        return;
      } else if (gameState == 1) {
        gameState = 3;
        swingBase = swingDirection;
        return;
      } else if (gameState == 2) {
        gameState = 3;
        return;
      } else if (gameState == 3) {
        kickTime = startTime;
        gameState = 4;

        if (leftSideFree) {
          actorEData.play("kick_ball_straight_on_prt01");
          return;
        } else if (rightSideFree) {
          actorEData.play("kick_ball_left_prt01");
          return;
        } else if (goalieDecided) {
          applyKick();
        }
      }
    } else if (gameState == 8) {
      lastTouchTime = startTime;
      gameState = 1;
    }
  }

  /**
   * One-pixel NAVY outline w by h with its corner at (x, y).
   */
  private static void drawBox(int x, int y, int w, int h) {
    canvas.graphics.setColor(NAVY);
    canvas.graphics.drawLine(x, y, x + w, y);
    canvas.graphics.drawLine(x, y, x, y + h);
    canvas.graphics.drawLine(x, y + h, x + w, y + h);
    canvas.graphics.drawLine(x + w, y, x + w, y + h);
  }

  /**
   * Draws the pause box: a GOLD title row and one 18-pixel row per pauseItems entry, the selected
   * row filled green with shaded strips at both ends; row 1 appends GameEngine.getLabel and row 2
   * draws a GameEngine bar. With pauseMenuVisible the rows are covered by a scrolled paragraph
   * from textCache clipped to 72 pixels.
   */
  private void drawPauseMenu() {
    computeLayout();

    int bw = 100;
    int bx = (screenWidth - bw) / 2;
    int cx = screenWidth / 2;
    // For five items this is pitchH / 2 - 54 below pitchY, the same place the text view uses.
    int by = pitchY + (pitchH / 2 - 18 * (pauseItems.length + 1) / 2);
    if (pauseMenuVisible) {
      by = pitchY + (pitchH / 2 - 54);
    }
    by -= 7;

    drawBox(bx - 1, by - 1, bw + 1, 18 * (pauseItems.length + 1) + 1);

    // Title bar
    canvas.graphics.setColor(GOLD);
    canvas.graphics.fillRect(bx, by, bw, 18);
    canvas.graphics.setColor(NAVY);

    canvas.graphics.drawLine(bx, by + 10 + 2 + 2 + 2, bx + bw, by + 10 + 2 + 2 + 2);

    int oy = by + 4;

    messageBuffer.setLength(0);

    if (pauseMenuVisible) {
      messageBuffer.append(textParts[2]);
    } else {
      messageBuffer.append(textParts[1]);
    }
    defaultStyle.drawString(canvas.graphics, messageBuffer, cx, oy - 2, 1);

    oy += 14;
    int top = oy;
    for (int i = 0; i < pauseItems.length; i++) {
      canvas.graphics.setColor(GOLD);
      canvas.graphics.fillRect(bx, oy, bw, 18);

      if (pauseSelectIdx == i) {
        canvas.graphics.setColor(0x009000);
        canvas.graphics.fillRect(bx + 2, oy + 2, bw - 4, 14);
        for (int s = 0; s < 3; s++) {
          int shade = 0x006000 + s * 0x001000;
          canvas.graphics.setColor(shade);
          canvas.graphics.fillRect(bx + 2 + s * 2, oy + 2, 2, 14);
        }
        for (int s = 0; s < 3; s++) {
          int shade = 0x006000 + s * 0x001000;
          canvas.graphics.setColor(shade);
          canvas.graphics.fillRect(bx + bw - 2 * (s + 2), oy + 2, 2, 14);
        }
      }

      int ty = oy + 4;
      if (i == 1) {
        messageBuffer.setLength(0);
        messageBuffer.append(pauseItems[1] + ": ");
        messageBuffer.append(GameEngine.getLabel());
        defaultStyle.drawString(canvas.graphics, messageBuffer, cx, ty - 2, 1);
      } else if (i == 2) {
        canvas.graphics.setColor(0xffffff);
        messageBuffer.setLength(0);
        messageBuffer.append(pauseItems[i]);
        defaultStyle.drawString(canvas.graphics, messageBuffer, cx - defaultStyle.stringWidth(messageBuffer) / 2, ty - 2, 1);
        GameEngine.drawBar(
            canvas.graphics,
            cx + 4,
            ty - 2,
            32,
            10);
      } else {
        messageBuffer.setLength(0);
        messageBuffer.append(pauseItems[i]);
        defaultStyle.drawString(canvas.graphics, messageBuffer, cx, ty - 2, 1);
      }
      oy = ty + 14;
    }
    if (pauseMenuVisible) {
      canvas.graphics.setColor(NAVY);
      canvas.graphics.fillRect(bx - 1, top - 1, bw + 2, 18 + 2 + 72);
      canvas.graphics.setColor(GOLD);
      canvas.graphics.fillRect(bx, top + 4, bw, 18 + 72 - 9);
      canvas.graphics.setColor(0xffffff);

      // Scroll arrows
      if (pauseBoxPadding != 0) {
        canvas.graphics.drawLine(bx + 50, top - 1, bx + 50 + 3, top + 2);
        canvas.graphics.drawLine(bx + 50, top - 1, bx + 50 - 3, top + 2);
      }
      // pauseBoxY, set by the previous draw, is how many lines overflow the 72-pixel window; the
      // down arrow shows until the scroll reaches it and the up arrow whenever the scroll is above
      // zero.
      if (pauseBoxPadding != pauseBoxY * defaultStyle.lineHeight) {
        canvas.graphics.drawLine(bx + 50, top + 89, bx + 50 + 3, top + 89 - 3);
        canvas.graphics.drawLine(bx + 50, top + 89, bx + 50 - 3, top + 89 - 3);
      }

      canvas.graphics.setClip(bx + 1, top + 4 + 2, bw - 1, 72);

      messageBuffer.setLength(0);
      messageBuffer.append(textCache);
      // The paragraph is shifted up by pauseBoxPadding pixels and starts from the line that offset
      // skips.
      defaultStyle.drawParagraph(canvas.graphics, messageBuffer, bx + 1, top + 4 + 2 - pauseBoxPadding, bw - 2, pauseBoxPadding / defaultStyle.lineHeight, 6);
      // Computed after drawing because lineCount is known only then; handlePauseInput reads it to
      // stop scrolling.
      pauseBoxY = defaultStyle.lineCount - 72 / defaultStyle.lineHeight;
      defaultStyle.reset();

      canvas.graphics.setClip(pitchX, pitchY, pitchW, pitchH);
    }

    // Bottom labels: label 1 at the left while the rows show, label 2 at the right in the text
    // view.
    if (!pauseMenuVisible) {
      canvas.graphics.setColor(NAVY);
      canvas.graphics.fillRect(pitchX, pitchY + pitchH - 10, 3 + effectB.getFrame(1 + 3 * languageIndex).width, 10);
      canvas.graphics.setColor(GOLD);
      canvas.graphics.fillRect(pitchX, pitchY + pitchH - 9, 2 + effectB.getFrame(1 + 3 * languageIndex).width, 9);
      effectB.getFrame(1 + 3 * languageIndex).draw(canvas.graphics, pitchX + 1, pitchY + pitchH - 8, 0);
    } else {
      canvas.graphics.setColor(NAVY);
      canvas.graphics.fillRect(pitchX + pitchW - (3 + effectB.getFrame(2 + 3 * languageIndex).width),
          pitchY + pitchH - 10, 3 + effectB.getFrame(2 + 3 * languageIndex).width, 10);
      canvas.graphics.setColor(GOLD);
      canvas.graphics.fillRect(pitchX + pitchW - (2 + effectB.getFrame(2 + 3 * languageIndex).width),
          pitchY + pitchH - 9, 2 + effectB.getFrame(2 + 3 * languageIndex).width, 9);
      effectB.getFrame(2 + 3 * languageIndex).draw(canvas.graphics,
          pitchX + pitchW - (1 + effectB.getFrame(2 + 3 * languageIndex).width),
          pitchY + pitchH - 8, 0);
    }
  }

  /**
   * Pause menu input. The key that opens the menu closes the text view; without up or down held,
   * rows 1 and 2 step the volume by 1 and the mode by 25, row 3 opens the text view, row 0 resumes
   * and row 4 stops the engine and leaves; otherwise up and down scroll the text view by 24 pixels
   * or move the selection with wrap-around.
   */
  private void handlePauseInput() {
    int action = 0;

    if (isKeyHeld(131072) && pauseMenuVisible) {
      pauseMenuVisible = false;
    } else if (!isKeyHeld(2) && !isKeyHeld(64)) {
      if (pauseSelectIdx == 1) {
        if (isKeyPressed(4)) {
          GameEngine.setVolume(GameEngine.volume - 1);
          applySoundSettings();
        }
        if (isKeyPressed(32) || isKeyPressed(65536) || firePressed) {
          GameEngine.setVolume(GameEngine.volume + 1);
          applySoundSettings();
        }
      } else if (pauseSelectIdx == 2) {
        if (isKeyPressed(4)) {
          GameEngine.setMode(GameEngine.mode - 25);
          applySoundSettings();
        }
        if (isKeyPressed(32) || isKeyPressed(65536) || firePressed) {
          GameEngine.setMode(GameEngine.mode + 25);
          applySoundSettings();
        }
      } else if (pauseSelectIdx == 3) {
        if (!pauseMenuVisible && (firePressed || isKeyPressed(65536))) {
          pauseBoxPadding = 0;
          pauseMenuVisible = true;
        }
      } else if (firePressed || isKeyPressed(65536)) {
        if (pauseSelectIdx == 0) {
          action = 1;
        } else if (pauseSelectIdx == 4) {
          GameEngine.setEnabled(false);
          GameEngine.stop();

          // markTutorialSeen runs on quitting only when tutorialSeen is set.
          if (tutorialSeen) {
            markTutorialSeen();
          }

          menu.returnToScene(false);
        }
      }
    } else if (pauseMenuVisible) {
      if (isKeyHeld(2)) {
        if (pauseBoxPadding > 0) {
          pauseBoxPadding -= 24;
        }
      } else if (isKeyHeld(64) && pauseBoxPadding < pauseBoxY * defaultStyle.lineHeight) {
        pauseBoxPadding += 24;
      }
    } else if (isKeyPressed(2)) {
      pauseSelectIdx--;
      if (pauseSelectIdx < 0) {
        pauseSelectIdx = pauseItems.length - 1;
      }
    } else if (isKeyPressed(64)) {
      pauseSelectIdx++;
      if (pauseSelectIdx >= pauseItems.length) {
        pauseSelectIdx = 0;
      }
    }

    // Resuming adds the pause length to pausedTime so running timers skip it; in the tutorial,
    // phase -1 replays the current message because nextPhase still holds it.
    if (action != 0) {
      pausedTime += startTime - pauseStartTime;
      pauseRequested = false;
      GameEngine.stop();
      applySoundSettings();

      if (introActive) {
        phase = -1;
      }
    }
  }

  /**
   * Opens the pause menu; calls while already paused are ignored. The countdown is frozen at its
   * current value, and the first fire press handled by handleSoftKeys afterwards is swallowed
   * through pauseJustOpened.
   */
  public final void pauseGame() {
    if (pauseRequested) {
      return;
    }
    pauseStartTime = startTime;
    pausedCountdown = countdown;
    pauseRequested = true;
    pauseJustOpened = true;
    pauseSelectIdx = 0;
  }

  /**
   * Key handling on the first pass only: the pause key wins, then a fire press (skipped once after
   * pausing), then left and right step the dive choice.
   */
  private void handleSoftKeys() {
    boolean pressed = isKeyPressed(256);

    if (isKeyPressed(131072)) {
      GameEngine.setEnabled(true);
      pauseGame();
      return;
    }

    if (pressed) {
      if (pauseJustOpened) {
        pauseJustOpened = false;
        return;
      }
      handleFireRelease();
    } else {
      if (isKeyPressed(4)) {
        selectPrevDive();
      } else if (isKeyPressed(32)) {
        selectNextDive();
      }
    }
  }

  /**
   * Poses goalkeeperSprite, at random when held and at diveIndex otherwise, and puts actorEData 24
   * pixels left of the ball and 11 below it on screen.
   */
  private void placePlayer(boolean held, int ballX, int ballY) {
    if (held) {
      goalkeeperSprite.resetPose(held, randomInt(4));
    } else {
      goalkeeperSprite.resetPose(held, diveIndex);
    }

    actorEData.play("static_facing_away");
    actorEData.x = ballX - 24;
    actorEData.y = ballY + screenHeight + 11;
  }

  /**
   * Puts actorEData 21 pixels below the ball on screen, facing away.
   */
  private static void placeKeeperAt(int x, int y) {
    actorEData.play("static_facing_away");
    actorEData.x = x;
    actorEData.y = y + screenHeight + 21;
  }

  /**
   * Stands actorEData a quarter pitch in from the left, 5 above the ball row, facing right.
   */
  private void placeKeeperCentre(boolean held) {
    goalkeeperSprite.resetPose(held, -1);
    actorEData.play("static_facing_right");
    actorEData.x = pitchX + pitchW / 4 - 5;
    actorEData.y = targetY - 5;
  }

  /**
   * With held the actor stands at the screen centre, 110 below the given y; otherwise on the
   * cursor spot.
   */
  private void placeGoalkeeper(boolean held, int i) {
    goalkeeperSprite.resetPose(held, 0);
    actorEData.play("static_facing_away");
    if (held) {
      actorEData.x = screenWidth / 2;
      actorEData.y = 110 + i;
    } else {
      actorEData.x = cursorX;
      actorEData.y = cursorY;
    }
  }

  /**
   * Always advances goalkeeperSprite; when not attacking it also follows actorEData at bestScore +
   * teamSkill[levelCount] and checks contact at the given skill.
   */
  private void setGoalieMode(boolean attacking, int skill) {
    goalkeeperSprite.update();
    if (!attacking) {
      goalkeeperSprite.updateTeammates(actorEData.x, actorEData.y, bestScore + teamSkill[levelCount]);
      goalkeeperSprite.markContact(actorEData.x, actorEData.y, skill);
    }
  }

  /**
   * Picks one of three one-shot celebration clips; updateGameplay loops a follow-up only for types
   * 0 and 1.
   */
  private void playShirtAnimation() {
    celebrationType = randomInt(3);
    if (celebrationType == 0) {
      actorEData.play("shirt_off");
    } else if (celebrationType == 1) {
      actorEData.play("shirt_over_head");
    } else if (celebrationType == 2) {
      actorEData.play("knee_slide");
    }
  }

  /**
   * Picks the contact clip from where the actor stands relative to the cursor with a 3-pixel dead
   * zone: sideways offsets give scissor kicks or headers from that side, and headers are jumping
   * ones when the cursor is above startY + 40 and diving ones below.
   */
  private static void playDiveAnimation() {
    if (actorEData.x <= cursorX - 3) {
      if (actorEData.y <= cursorY + 3) {
        actorEData.play("scissor_kick_left");
      } else if (cursorY < startY + 40) {
        actorEData.play("jumping_header_from_left");
      } else {
        actorEData.play("diving_header_from_left");
      }
    } else if (actorEData.x >= cursorX + 3) {
      if (actorEData.y <= cursorY + 3) {
        actorEData.play("scissor_kick_right");
      } else if (cursorY < startY + 40) {
        actorEData.play("jumping_header_from_right");
      } else {
        actorEData.play("diving_header_from_right");
      }
    } else if (actorEData.y <= cursorY - 3) {
      actorEData.play("overhead_kick");
    } else if (actorEData.y <= cursorY + 3) {
      actorEData.play("free_kick_kick_02");
    } else {
      if (cursorY < startY + 40) {
        actorEData.play("jumping_header_from_centre");
      } else {
        actorEData.play("diving_header_from_centre");
      }
    }
  }

  /**
   * Moves actorEData 2 pixels per pass with the held keys, vertically within startY + minY ..
   * startY + maxY and sideways within pitchX + 10 .. pitchX + i; the sideways keys are tested
   * after the vertical ones, so when both are held their clip and facingDir win.
   */
  private void movePlayer(int i, int minY, int maxY) {

    if (isKeyHeld(2)) {
      facingDir = 0;

      // facingDir is assigned just before this test, so the run clip restarts only once the
      // current clip has finished.
      if (actorEData.isFinished() || facingDir != 0) {
        actorEData.play("run_facing_backwards");
      }
      if (actorEData.y > (startY + minY)) {
        actorEData.y -= 2;
      }
    } else if (isKeyHeld(64)) {
      facingDir = 2;

      if (actorEData.isFinished() || facingDir != 2) {
        actorEData.play("run_facing_towards");
      }

      if (actorEData.y < (startY + maxY)) {
        actorEData.y += 2;
      }
    }

    if (isKeyHeld(32)) {
      facingDir = 1;

      if (actorEData.isFinished() || facingDir != 1) {
        actorEData.play("run_facing_right");
      }

      if (actorEData.x < (pitchX + i)) {
        actorEData.x += 2;
      }
    } else if (isKeyHeld(4)) {
      facingDir = 3;

      if (actorEData.isFinished() || facingDir != 3) {
        actorEData.play("run_facing_left");
      }

      if (actorEData.x > pitchX + 10) {
        actorEData.x -= 2;
      }
    } else if (actorEData.isFinished()) {
      // With no sideways key held and the clip finished, the actor stands facing the last
      // direction set.
      if (facingDir == 0) {
        actorEData.play("static_facing_away");
      } else if (facingDir == 1) {
        actorEData.play("static_facing_right");
      } else if (facingDir == 2) {
        actorEData.play("static_facing_towards");
      } else if (facingDir == 3) {
        actorEData.play("static_facing_left");
      }
    }
  }

  /**
   * Puts the keeper back in its looping ready clip with neutral zone 8 and mode 2.
   */
  private void resetGoalie() {
    goalkeeperAnimating = true;
    goalkeeperMode = 2;
    goalkeeperSaveRight = false;
    goalkeeperSaveLeft = false;
    actorBData.playLooped("ready_01");
    goalkeeperDirection = 8;
  }

  /**
   * After the dive clip ends, plays one follow-up: the save family for mode 1, stand-up for mode
   * 2, the goal family otherwise. Side zones choose by column and snap actorBData 12 pixels inside
   * that post; centre zones 8 and 5 use the save side flags and play nothing if neither is set.
   * When that clip ends, a looped happy clip after a save, or unhappy otherwise, starts once.
   */
  private void updateGoalieAnimation() {
    if (goalkeeperAnimating) {
      if (actorBData.isFinished()) {
        if (goalkeeperMode == 1) {
          if (goalkeeperDirection == 8 || goalkeeperDirection == 5) {
            if (goalkeeperSaveRight) {
              actorBData.play("jump_up_right_save");
              goalkeeperAnimating = false;
              return;
            }

            if (goalkeeperSaveLeft) {
              actorBData.play("jump_up_left_save");
              goalkeeperAnimating = false;
              return;
            }
          } else if (goalkeeperDirection == 9
              || goalkeeperDirection == 6
              || goalkeeperDirection == 3) {
            actorBData.x = ((screenWidth / 2) + (fieldWidth / 2) - 12);
            actorBData.play("jump_up_right_save");
            goalkeeperAnimating = false;
            return;
          } else if (goalkeeperDirection == 7
              || goalkeeperDirection == 4
              || goalkeeperDirection == 1) {
            actorBData.x = ((screenWidth / 2) - (fieldWidth / 2) + 12);
            actorBData.play("jump_up_left_save");
            goalkeeperAnimating = false;
            return;
          }
        } else if (goalkeeperMode == 2) {
          if (goalkeeperDirection == 8 || goalkeeperDirection == 5) {
            if (goalkeeperSaveRight) {
              actorBData.play("stand_up_right");
              goalkeeperAnimating = false;
              return;
            }

            if (goalkeeperSaveLeft) {
              actorBData.play("stand_up_left");
              goalkeeperAnimating = false;
              return;
            }
          } else if (goalkeeperDirection == 9
              || goalkeeperDirection == 6
              || goalkeeperDirection == 3) {
            actorBData.x = ((screenWidth / 2) + (fieldWidth / 2) - 12);
            actorBData.play("stand_up_right");
            goalkeeperAnimating = false;
            return;
          } else if (goalkeeperDirection == 7
              || goalkeeperDirection == 4
              || goalkeeperDirection == 1) {
            actorBData.x = ((screenWidth / 2) - (fieldWidth / 2) + 12);
            actorBData.play("stand_up_left");
            goalkeeperAnimating = false;
            return;
          }
        } else {
          if (goalkeeperDirection == 8 || goalkeeperDirection == 5) {
            if (goalkeeperSaveRight) {
              actorBData.play("jump_up_right_goal");
              goalkeeperAnimating = false;
              return;
            }

            if (goalkeeperSaveLeft) {
              actorBData.play("jump_up_left_goal");
              goalkeeperAnimating = false;
              return;
            }
          } else if (goalkeeperDirection == 9
              || goalkeeperDirection == 6
              || goalkeeperDirection == 3) {
            actorBData.x = ((screenWidth / 2) + (fieldWidth / 2) - 12);
            actorBData.play("jump_up_right_goal");
            goalkeeperAnimating = false;
            return;
          } else if (goalkeeperDirection == 7
              || goalkeeperDirection == 4
              || goalkeeperDirection == 1) {
            actorBData.x = ((screenWidth / 2) - (fieldWidth / 2) + 12);
            actorBData.play("jump_up_left_goal");
            goalkeeperAnimating = false;
            return;
          }
        }
      }
    } else {
      if (actorBData.isFinished() && goalkeeperSuccess == false) {
        goalkeeperSuccess = true;
        if (goalkeeperMode == 1) {
          actorBData.playLooped("happy_goalie_bounce");
        } else {
          actorBData.playLooped("unhappy_goalie");
        }
      }
    }
  }

  /**
   * Commits the keeper to zone once the ball's screen row passes the reach line startY + z - 12 *
   * (dy >> 16), plays the matching dive and returns true so the caller stops further jumps; the
   * second argument is a ball y position, as callers pass posY >> 16. Example: dy >> 16 of -2 and
   * height 10 put the line at startY + 34.
   */
  private boolean keeperCanReach(int zone, int yVel, int dy, int z) {
    int keeperReachH = -(dy >> 16) * 12 + startY + z;

    if (screenHeight - (-yVel) < keeperReachH) {
      goalkeeperDirection = zone;

      if (zone == 4 || zone == 1) {
        if (z < 10) {
          actorBData.play("left_lower_save");
        } else {
          actorBData.play("left_central_save");
        }
        return true;
      } else if (zone == 2 || zone == 5) {
        actorBData.play("jump_centre");
        return true;
      } else if (zone == 8) {
        actorBData.play("ready_01");
        goalkeeperSaveRight = false;
        goalkeeperSaveLeft = false;
        return true;
      } else if (zone == 3 || zone == 6) {
        if (z < 10) {
          actorBData.play("right_lower_save");
        } else {
          actorBData.play("right_central_save");
        }
        return true;
      } else if (zone == 7) {
        actorBData.play("left_lower_save");
        return true;
      } else if (zone == 9) {
        actorBData.play("right_lower_save");
        return true;
      }
    }
    return false;
  }

  /**
   * Predicts where the ball meets the keeper by adding twice dx to x and five times dz to z, then
   * picks a dive by thirds of the goal width and by that height, with a 6-pixel window either side
   * of the centre choosing short saves. A predicted height above fieldHeight only sets zone 5 with
   * no clip, and an x exactly on a third boundary matches no column.
   */
  private void decideKeeperDive(int x, int y, int z, int dy, int dx, int dz) {
    int keeperReachH = -(dy >> 16) * 12 + startY + z;
    int j = (dx >> 16) * 2;
    int k = (dz >> 16) * 5;

    if (screenHeight - (-y) < keeperReachH) {
      if ((z + k) > (fieldHeight)) {
        goalkeeperDirection = 5;
        return;
      }

      if ((x + j) >= (fieldLeft)) {
        if ((x + j) < fieldLeft + (fieldWidth / 3)) {
          if ((z + k) > 6 && (z + k) < (fieldHeight)) {

            goalkeeperDirection = 4;
            actorBData.play("left_central_save");
            return;
          }

          if ((z + k) < 7) {

            goalkeeperDirection = 7;
            actorBData.play("left_lower_save");
            return;
          }
        } else if ((x + j) > fieldLeft + (fieldWidth / 3)
            && (x + j) < fieldLeft + (fieldWidth / 3) * 2) {
          if ((z + k) > 16) {
            actorBData.play("jump_centre");
            goalkeeperDirection = 2;
            return;
          }

          if ((z + k) > 7) {
            if ((x + j)
                > fieldLeft + (fieldWidth / 2) + 6
                && (x + j) < fieldLeft + (fieldWidth / 3) * 2) {
              actorBData.play("right_save_short");
              goalkeeperSaveRight = true;
            } else if ((x + j)
                < (fieldLeft + (fieldWidth / 2) - 6)
                && (x + j) > fieldLeft + (fieldWidth / 3)) {
              actorBData.play("left_save_short");
              goalkeeperSaveLeft = true;
            } else if ((x + j) > (fieldLeft + (fieldWidth / 2)) - 6
                && (x + j) < (fieldLeft + (fieldWidth / 2)) + 6) {
              actorBData.play("goalie_save_straight_on");

              goalkeeperSaveRight = false;
              goalkeeperSaveLeft = false;
            }
            goalkeeperDirection = 5;
            return;
          }

          if ((z + k) < 8) {
            if ((x + j)
                > fieldLeft + (fieldWidth / 2) + 6
                && (x + j) < fieldLeft + (fieldWidth / 3) * 2) {
              actorBData.play("right_save_short");
              goalkeeperSaveRight = true;
            } else if ((x + j)
                < (fieldLeft + (fieldWidth / 2) - 6)
                && (x + j) > fieldLeft + (fieldWidth / 3)) {
              actorBData.play("left_save_short");
              goalkeeperSaveLeft = true;
            } else if ((x + j) > (fieldLeft + (fieldWidth / 2)) - 6
                && (x + j) < (fieldLeft + (fieldWidth / 2)) + 6) {
              actorBData.play("goalie_save_straight_on");
              goalkeeperSaveRight = false;
              goalkeeperSaveLeft = false;
            }
            goalkeeperDirection = 8;
            return;
          }
        } else if ((x + j) > fieldLeft + ((fieldWidth / 3) * 2)
            && (x + j) < fieldLeft + fieldWidth) {
          if ((z + k) > 6 && (z + k) < (fieldHeight)) {

            goalkeeperDirection = 6;
            actorBData.play("right_central_save");
            return;
          }

          if ((z + k) < 7) {
            goalkeeperDirection = 9;

            actorBData.play("right_lower_save");
            return;
          }
        }
      }
    }
  }

  /**
   * True when the ball, measured as y - z, is within 12 pixels above the goal line, inside the
   * posts and under the bar, and the keeper's zone covers it: below 6, zones 7, 8 or 5, 9 by
   * column; below 12, 7 or 4, 8 or 5, 6 or 9; below 20, 4 or 1, 5 or 2, 6 or 3; higher, only a
   * centre ball with 5 or 2.
   */
  private boolean canFinishShot(int x, int y, int z) {
    if (y - z
            < -screenHeight
                + startY
                + 12
        && y - z > -screenHeight + startY
        && z < (fieldHeight) - 2
        && x > fieldLeft + 2
        && x < fieldLeft - 2 + fieldWidth) {
      if (z < 6) {
        if (x < fieldLeft + fieldWidth / 3) {
          if (goalkeeperDirection == 7) {
            return true;
          }
        } else if (x < fieldLeft + (fieldWidth / 3 + fieldWidth / 3)) {
          if (goalkeeperDirection == 8 || goalkeeperDirection == 5) {
            return true;
          }
        } else {
          if (goalkeeperDirection == 9) {
            return true;
          }
        }
      } else if (z < 12) {
        if (x < fieldLeft + fieldWidth / 3) {
          if (goalkeeperDirection == 7 || goalkeeperDirection == 4) {
            return true;
          }
        } else if (x < fieldLeft + (fieldWidth / 3 + fieldWidth / 3)) {
          if (goalkeeperDirection == 8 || goalkeeperDirection == 5) {
            return true;
          }
        } else {
          if (goalkeeperDirection == 6 || goalkeeperDirection == 9) {
            return true;
          }
        }
      } else if (z < 20) {
        if (x < fieldLeft + fieldWidth / 3) {
          if (goalkeeperDirection == 4 || goalkeeperDirection == 1) {
            return true;
          }
        } else if (x < fieldLeft + (fieldWidth / 3 + fieldWidth / 3)) {
          if (goalkeeperDirection == 5 || goalkeeperDirection == 2) {
            return true;
          }
        } else {
          if (goalkeeperDirection == 6 || goalkeeperDirection == 3) {
            return true;
          }
        }
      } else if (z < (fieldHeight)) {
        if (x < fieldLeft + fieldWidth / 3) {
          if (goalkeeperDirection != 4 && goalkeeperDirection == 1) {
          }
        } else if (x < fieldLeft + (fieldWidth / 3 + fieldWidth / 3)
            && (goalkeeperDirection == 5 || goalkeeperDirection == 2)) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Save test for the opponent's shot using y itself: the ball must be within 12 pixels past the
   * line, inside the posts and under the bar; below height 16 the keeper's column, split at the
   * centre plus or minus 6, must match, and higher up only a centre-third ball with zone 5 or 2 is
   * saved.
   */
  private boolean inSaveZone(int x, int y, int z) {
    if (y < (-screenHeight + startY + 12)
        && y > (-screenHeight + startY)
        && z < fieldHeight - 2
        && x > fieldLeft + 2
        && x < fieldLeft - 2 + fieldWidth) {

      if (z < 16) {
        if (x
            < fieldLeft + fieldWidth / 2 - 6) {
          if (goalkeeperDirection == 7
              || goalkeeperDirection == 4
              || goalkeeperDirection == 1) {
            return true;
          }
        } else if (x < fieldLeft + fieldWidth / 2 + 6) {
          if (goalkeeperDirection == 8
              || goalkeeperDirection == 5
              || goalkeeperDirection == 2) {
            return true;
          }
        } else if (x
                > fieldLeft + fieldWidth / 2 + 6
            && (goalkeeperDirection == 9
                || goalkeeperDirection == 6
                || goalkeeperDirection == 3)) {
          return true;
        }
      } else if (z < fieldHeight - 3) {
        if (x >= fieldLeft + fieldWidth / 3) {
          if (x < fieldLeft + (fieldWidth / 3 + fieldWidth / 3)) {
            if (goalkeeperDirection == 5 || goalkeeperDirection == 2) {
              return true;
            }
          }
        }
      }
    }

    return false;
  }

  /**
   * Once the ball is 8 pixels past the goal line, plays the net clip for its third of the goal and
   * returns true.
   */
  private static boolean checkBallHit(int x, int y) {
    if (y < -screenHeight + (startY - 8)) {
      if (x < fieldLeft + fieldWidth / 3) {
        actorAData.play("left_hit");
      } else if (x < fieldLeft + (fieldWidth / 3 + fieldWidth / 3)) {
        actorAData.play("centre_hit");
      } else {
        actorAData.play("right_hit");
      }
      return true;
    }

    return false;
  }

  // Negative results are goal zones, positive results are post and bar hits.
  private static int hitZone2(int x, int y, int z) {
    // Example with fieldLeft 50, fieldWidth 60 and fieldHeight 24: x 75 at height 10 is in the
    // centre third and middle row, giving -5. A ball more than 25 past the line or beside the
    // posts falls to the post tests, which match single x pixels, and one at bar height matches
    // single heights from fieldHeight - 2 to fieldHeight + 2.
    if (y < -screenHeight + startY) {
      if (y > -screenHeight + (startY - 25)
          && z < fieldHeight - 2
          && x > fieldLeft + 2
          && x < fieldLeft - 2 + fieldWidth) {
        if (z < fieldHeight / 3) {
          if (x < fieldLeft + fieldWidth / 3) {
            return -7;
          } else if (x < fieldLeft + (fieldWidth / 3 + fieldWidth / 3)) {
            return -8;
          } else {
            return -9;
          }
        } else if (z < (fieldHeight / 3 + fieldHeight / 3)) {
          if (x < fieldLeft + fieldWidth / 3) {
            return -4;
          } else if (x < fieldLeft + (fieldWidth / 3 + fieldWidth / 3)) {
            return -5;
          } else {
            return -6;
          }
        } else if (z < (fieldHeight)) {
          if (x < fieldLeft + fieldWidth / 3) {
            return -1;
          } else if (x < fieldLeft + (fieldWidth / 3 + fieldWidth / 3)) {
            return -2;
          } else {
            return -3;
          }
        } else {
          return 0;
        }
      } else if (z < (fieldHeight) - 2) {
        if (x == fieldLeft) {
          return 2;
        } else if (x >= fieldLeft + 2 && x <= fieldLeft + 6) {
          return 11;
        } else if (x <= fieldLeft - 2 + fieldWidth
            && x >= fieldLeft - 8 + fieldWidth) {
          return 13;
        } else if (x == fieldLeft - 1) {
          return 1;
        } else if (x <= fieldLeft - 2 && x >= fieldLeft - 6) {
          return 10;
        } else if (x == fieldLeft + 1) {
          return 3;
        } else if (x == fieldLeft + fieldWidth) {
          return 5;
        } else if (x == fieldLeft - 1 + fieldWidth) {
          return 4;
        } else if (x == fieldLeft + 1 + fieldWidth) {
          return 6;
        } else if (x >= fieldLeft + 2 + fieldWidth
            && x <= fieldLeft + 6 + fieldWidth) {
          return 12;
        }
      } else {
        if (z == (fieldHeight) && x > fieldLeft + 2 && x < fieldLeft - 2 + fieldWidth) {
          return 8;
        } else if (z == (fieldHeight) + 1 && x > fieldLeft + 2 && x < fieldLeft - 2 + fieldWidth) {
          return 9;
        } else if (z == (fieldHeight) + 2 && x > fieldLeft + 2 && x < fieldLeft - 2 + fieldWidth) {
          return 15;
        } else if (z == (fieldHeight) - 1 && x > fieldLeft + 2 && x < fieldLeft - 2 + fieldWidth) {
          return 7;
        } else if (z == (fieldHeight) - 2 && x > fieldLeft + 2 && x < fieldLeft - 2 + fieldWidth) {
          return 14;
        }
      }
    }
    return 0;
  }

  /**
   * Starts a transition to the following phase: phase -1 until drawMessage switches to nextPhase,
   * with any pitch-height animation cancelled and the phase timer restarted.
   */
  private void nextTutorialStep() {
    nextPhase = (byte) (phase + 1);
    phaseWait = 0;
    phase = -1;
    phaseChanged = true;
    pendingInit = 0;
    phaseStartTime = startTime;
  }

  /**
   * Tutorial driver run on every simulation pass: animates pitchH toward pendingInit, shrinking 2
   * or growing 1 per pass, schedules the pitch to grow back 90 units into a phase, and advances
   * phases on keys or results, zeroing scores and attempts in most phases.
   */
  private void updateKeeperTiming() {
    boolean keyLeft = isKeyPressed(4);
    boolean keyRight = isKeyPressed(32);
    boolean keyUp = isKeyPressed(2);
    boolean keyDown = isKeyPressed(64);

    // Animate the pitch height towards the target height
    if (pendingInit != 0) {
      if (pitchH > pendingInit) {
        pitchH -= 2;
      } else if (pitchH < pendingInit) {
        pitchH += 1;
      }
    }

    // computeLayout restores the full height, which is kept as the target while the current
    // shorter height is put back, so the growth is gradual.
    if (phaseStartTime < startTime - 90L) {
      int t = pitchH;
      computeLayout();
      pendingInit = pitchH;
      pitchH = t;
    }

    switch (phase) {
      case 0:
        homeGoals = 0;
        awayGoals = 0;
        visitorAttempts = 0;
        homeAttempts = 0;
        if (playerAttacking) {
          resetPlay();
        }

        if (keyUp || keyDown) {
          nextTutorialStep();
        }
        break;

      case 1:
        if (firePressed) {
          nextTutorialStep();
        }
        break;

      case 2:
        if (firePressed) {
          homeGoals = 0;
          awayGoals = 0;
          homeAttempts = 0;
          visitorAttempts = 0;
          nextTutorialStep();
        }
        break;

      // A goal scored while playerAttacking is true moves on to rightSideFree play; an attempt
      // that passes without one sends the tutorial back to phase 0 and restarts play.
      case 3:
        if (homeGoals > 0 && playerAttacking) {
          rightSideFree = true;
          leftSideFree = false;
          resetPlay();
          if (!playerAttacking) {
            resetPlay();
          }
          nextTutorialStep();
        } else {
          if (playerAttacking) {
            nextPhase = 0;
            phaseWait = 0;
            phase = -1;
            phaseChanged = true;
          }
          if (playerAttacking) {
            resetPlay();
            homeAttempts = 0;
            visitorAttempts = 0;
            awayGoals = 0;
            homeGoals = 0;
          }
        }
        break;

      case 4:
        if (firePressed) {
          nextTutorialStep();
        }
        break;

      case 5:
        if (keyUp || keyLeft || keyRight || !playerAttacking) {
          nextTutorialStep();
        }
        break;

      // Moves on to goalieDecided play once endPlay has queued it; otherwise an attempt with
      // playerAttacking false sends the tutorial back to phase 4.
      case 6:
        if (nextRoundQueued && !playerAttacking) {
          nextRoundQueued = false;

          homeGoals = 0;
          awayGoals = 0;

          goalieDecided = true;
          leftSideFree = false;
          rightSideFree = false;

          resetPlay();
          if (playerAttacking) {
            resetPlay();
          }
          nextTutorialStep();
        } else {
          if (!playerAttacking) {
            nextPhase = 4;
            phaseWait = 0;
            phase = -1;
            phaseChanged = true;
          }

          awayGoals = 0;
          visitorAttempts = 0;
          homeGoals = 0;
          homeAttempts = 0;

          if (!playerAttacking) {
            resetPlay();
          }
        }
        break;

      case 7:
        if (firePressed) {
          nextTutorialStep();
        }
        break;

      // A goal jumps straight to the closing phase 10 without the -1 transition; an attempt
      // without one returns to phase 7. Phase 9 does the same but has no way back.
      case 8:
        if (homeGoals > 0 && playerAttacking) {
          phaseTime = (int) startTime;
          nextPhase = 10;
          phase = 10;
          phaseChanged = true;
        }

        awayGoals = 0;
        visitorAttempts = 0;
        homeAttempts = 0;

        if (playerAttacking) {
          if (homeGoals == 0) {
            nextPhase = 7;
            phaseWait = 0;
            phase = -1;
            phaseChanged = true;
          }
          resetPlay();
        }
        break;

      case 9:
        if (homeGoals > 0 && playerAttacking) {
          phaseTime = (int) startTime;
          nextPhase = 10;
          phase = 10;
          phaseChanged = true;
        }

        awayGoals = 0;
        visitorAttempts = 0;
        homeAttempts = 0;

        if (playerAttacking) {
          resetPlay();
        }
        break;

      default:
        break;
    }
  }

  /**
   * Draws the tutorial box and returns true only when phase 10 has sent the screen back to menu. A
   * settled phase draws just a GOLD edge while the pitch is shorter than its target, and phase -1
   * counts phaseWait down before switching to nextPhase.
   */
  private boolean drawMessage(Graphics g) {
    if (phase != -1 && !phaseChanged) {
      if (pitchH < pendingInit - 2) {
        g.setClip(pitchX, pitchY, pitchW, pitchH + 2);
        g.setColor(GOLD);
        g.fillRect(pitchX, pitchY + pitchH, pitchW, 2);
        g.setClip(pitchX, pitchY, pitchW, pitchH);
      }
      return false;
    }

    if (phase == -1) {
      if (phaseWait-- <= 0) {
        phase = nextPhase;
        phaseChanged = true;
        pendingInit = 0;
        phaseStartTime = startTime;
      } else if (phaseChanged) {
        phaseChanged = false;
      }
    }

    switch (phase) {
      case 0:
        messageBuffer.setLength(0);
        messageBuffer.append(tutorialText[0]);
        messageBuffer.append(newline);
        messageBuffer.append(tutorialText[1]);
        break;

      case 1:
        messageBuffer.setLength(0);
        messageBuffer.append(tutorialText[2]);
        messageBuffer.append(newline);
        messageBuffer.append(tutorialText[3]);
        break;

      case 2:
        messageBuffer.setLength(0);
        messageBuffer.append(tutorialText[4]);
        messageBuffer.append(newline);
        messageBuffer.append(tutorialText[5]);
        break;

      case 3:
        messageBuffer.setLength(0);
        messageBuffer.append(tutorialText[6]);
        break;

      case 4:
        messageBuffer.setLength(0);
        messageBuffer.append(tutorialText[7]);
        messageBuffer.append(newline);
        messageBuffer.append(tutorialText[8]);
        break;

      case 5:
        messageBuffer.setLength(0);
        messageBuffer.append(tutorialText[9]);
        messageBuffer.append(newline);
        messageBuffer.append(tutorialText[10]);
        break;

      case 6:
        messageBuffer.setLength(0);
        messageBuffer.append(tutorialText[11]);
        break;

      case 7:
        messageBuffer.setLength(0);
        messageBuffer.append(tutorialText[12]);
        messageBuffer.append(newline);
        messageBuffer.append(tutorialText[13]);
        break;

      case 8:
        messageBuffer.setLength(0);
        messageBuffer.append(tutorialText[14]);
        messageBuffer.append(newline);
        messageBuffer.append(tutorialText[15]);
        break;

      case 9:
        messageBuffer.setLength(0);
        messageBuffer.append(tutorialText[6]);
        break;

      case 10:
        messageBuffer.setLength(0);
        messageBuffer.append(tutorialText[16]);
        if (phaseTime >= startTime - 66L && !playerAttacking) {
          break;
        }
        GameEngine.setEnabled(false);
        menu.returnToScene(false);
        return true;

      default:
        break;
    }

    // The box is sized from the full pitch height restored here, then pitchH is cut to end at its
    // top rule, so play drawn afterwards stays clipped above the message until updateKeeperTiming
    // grows it back.
    computeLayout();

    g.setClip(pitchX, pitchY, pitchW, pitchH);
    // Only the returned line count of this call is used, to size the box.
    int lines = messageFont.drawWrapped(g, messageBuffer,
        pitchX + pitchW / 2,
        0,
        pitchW - 4,
        -3,
        false, true);

    // Draw black background
    g.setColor(0x000000);
    // Several lines put the box top 2 + 10 per line above the pitch bottom, so two lines put
    // messageTop 22 above it; a single line gets a fixed 26-pixel box starting 23 above.
    if (lines > 1) {
      // Multi-line message text at bottom
      messageTop = pitchY + pitchH + 3 - 5 - (lines * 10);
      g.fillRect(pitchX, messageTop + 2, pitchW, 6 + (lines * 10));
      messageFont.drawWrapped(g, messageBuffer, pitchX + pitchW / 2, messageTop + 2, pitchW - 4, -3, true, true);
    } else {
      // Single-line message box
      messageTop = pitchY + pitchH - 5 - 20;
      g.fillRect(pitchX, messageTop + 2, pitchW, 26);
      messageFont.drawWrapped(g, messageBuffer, pitchX + pitchW / 2, messageTop + 6, pitchW - 4, -3, true, true);
    }

    g.setColor(GOLD);
    g.fillRect(pitchX, messageTop, pitchW, 2);
    pitchH = messageTop - pitchY;

    // Only phase 10 keeps drawing on every frame, so its exit check keeps running; other phases
    // draw once per switch.
    phaseChanged = phase == 10;
    return false;
  }

}
