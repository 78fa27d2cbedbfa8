/*
 * Runs the front end of a two-team match game as a state machine keyed by screenState: update
 * turns each tick's key presses into moves between screens, and paint draws whichever screen is
 * current. A tournament is an eight-team bracket over three stages of three legs each. finishMatch
 * turns a leg result into points and places, advanceRound settles the computer matches, and
 * pickOpponent pairs the selected team. Progress, language, unlock and high-score data live in the
 * record store. initResources must run before showMainMenu or finishMatch, which measure text with
 * the fonts it loads, and every text draw shares the scratch buffer textBuffer2.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Front-end screens: menus, options, team selection, tournament bracket and high scores.
 */
public final class GameScreen extends BaseScreen
{
		
	/**
	 * Each menu array is replaced by readSectionStrings, which is passed the array's current
	 * length, so these initial sizes fix how many strings are read from each messages.loc section.
	 */
	private String[] mainMenuItems = new String[5];
	private String[] gameMenuItems = new String[3];
	private String[] quickMenuItems = new String[4];
	private String[] diffMenuItems = new String[3];
	private String[] newMenuItems = new String[2];
	private String[] selectMenuItems = new String[4];
	private String[] matchMenuItems = new String[4];
	private String[] optionsMenuItems = new String[5];
	/**
	 * Indexed 0 to 9 by paint: the sound prompt uses 0, 4 and 5, the high-score table 1 to 3, the
	 * exit prompt 8, both yes-or-no prompts 6 and 7, and the new tournament prompt 9, whose
	 * wrapped line count is measured into messageLines.
	 */
	private String[] messages = new String[10];
	private String[] endScreenItems = new String[2];
	private String[] endScreenUnlockItems = new String[3];
	/**
	 * Titles and soft-key labels, read by fixed index from 0 to 23 in paint and the loaders, so
	 * reordering the screenNames section moves text between screens.
	 */
	private String[] screenNames = new String[24];
	/**
	 * Indexed by selectedLanguage together with languageNames, so both must list languages in the
	 * same order; langCount must also equal this length because the language list draws langCount
	 * rows.
	 */
	private String[] languageDisplayNames = new String[]
	                                            {
		                                       		"english",
		                                       		"français",
		                                       		"deutsch",
		                                       		"italiano",
		                                       		"español",
	                                            };
	private String scoreSeparator = " - ";
	/**
	 * Set in showMainMenu and appended after the about text when the about screen is painted.
	 */
	private String versionString = "";
	/**
	 * Both widths are remeasured whenever screenNames is reloaded, and paint subtracts them from
	 * the right edge to right-align the right soft-key label.
	 */
	private int exitLabelWidth = 0;  // width of the Exit label, screenNames[12], in the main font
	private int backLabelWidth = 0;  // width of the Back label, screenNames[13], in the main font
	
	// unlockable
	private int[] keySequence = new int[]{ 4,4,2,2,1,3,4,2,2 };
	/**
	 * How many entries of keySequence have been matched in a row on the quick-match screen, where
	 * up, right, down and left count as 1, 2, 3 and 4.
	 */
	private byte keySequenceIndex = 0;
	/**
	 * Time of the last matched arrow, in the units of now; once more than 33 have passed without a
	 * match, the next tick resets keySequenceIndex.
	 */
	private long keySequenceTime = 0;

	/**
	 * Static, so it outlives one GameScreen; initResources creates it only while null, and
	 * releaseResources clears it so the next initResources loads it again.
	 */
	public static BitmapFont fontMain14; //14pt
	/**
	 * Same font file as fontMain14 in another colour; the yes-or-no prompts draw the choice not
	 * picked in this font, and the locked quick-match row uses it too.
	 */
	public static BitmapFont fontHighlight;
	/**
	 * Set to defaultFont in initResources; used for titles, the splash label and the scrolling
	 * help and about text.
	 */
	public static BitmapFont smallFont;

	/**
	 * Decides whether the quick-match list has four selectable rows or three plus a locked one;
	 * set from the stored "u2" value, by finishing keySequence, or by the tournament unlock.
	 */
	private boolean bonusUnlocked = false;
	/**
	 * False until the first showMainMenu call, which uses it to open language selection instead of
	 * the main menu.
	 */
	private boolean gameStarted = false;
	/**
	 * While true the match report shows the unlock panel and ignores keys until 66 units of now
	 * pass after bonusStartTime.
	 */
	private boolean bonusShown = false;
	/**
	 * Set by finishMatch when all three legs are in and the tournament goes on; together with
	 * tournamentStage 2 it sends the report's fire key to the end screen.
	 */
	private boolean matchDone = false;
	/**
	 * Legs whose second goal count was zero since the last match report; the report shows it
	 * beside an icon and clears it when fire is pressed.
	 */
	private int doubledLegCount = 0;
	/**
	 * Shared scratch buffer for every text draw and measurement; each use first sets its length to
	 * zero, so no caller may keep text in it across calls.
	 */
	private StringBuffer textBuffer2 = new StringBuffer( 12 );
	/**
	 * Cleared by resetTournament and by the end screen; when true, the end screen starts the next
	 * round at once instead of returning to leg selection while a leg still lacks a result.
	 */
	private boolean pendingRetry = false;
	/**
	 * Copied into matchMode by selectAction. Values 1 to 3 choose a leg, 4 resumes, 5 is the
	 * third game-menu entry and 6 the fourth quick-match row.
	 */
	private int menuAction = 0;

	// round info
	private boolean stillInTournament = false;
	
	/**
	 * Set by pause. While true, update only waits for a key.
	 */
	public boolean awaitingResumeKey = false;

	// the current screen of the front-end
	private int screenState = 0;
	
	// previous value
	private int previousState = 0;

	/**
	 * Choice on the exit prompt, state 19: holding left sets it, holding right clears it, and fire
	 * quits only when it is true.
	 */
	private boolean exitChoiceYes = false;
	/**
	 * Same pattern for the new tournament prompt, state 21: true leads to difficulty selection,
	 * false back to the new-or-continue menu.
	 */
	private boolean newTournamentChoiceYes = false;
	/**
	 * Lines in messages[9] minus one, as counted by drawWrapped; paint lifts the new tournament
	 * prompt by this many line heights so longer text stays above the buttons.
	 */
	private int messageLines = 0;
	
	/**
	 * Row indices into optionLabels and values of optionsCursor for the three settings; update and
	 * refreshOptionLabels build each row's text at these positions.
	 */
	private static byte MUSIC_ITEM = 0;
	private static byte SFX_ITEM = 1;
	private static byte LANG_ITEM = 2;
		// cursor positions
		private int selectedIndex = 0;
		/**
		 * Main menu row count; update wraps mainMenuCursor within it and paint draws that many
		 * rows of mainMenuItems at itemYPositions.
		 */
		private int itemCount = 5;
		/**
		 * Row tops relative to originY; the language list reuses them, so it can show at most five
		 * entries.
		 */
		private int[] itemYPositions = new int[] { 31, 54, 77, 100, 123 };

		private int mainMenuCursor = 0;
		private int newMenuCount = 2;
		/**
		 * Row tops for the two new-or-continue entries.
		 */
		private int[] newMenuYPositions = new int[]{ 61, 91 };
		
		private int newMenuCursor = 0;
		/**
		 * Written by paint rather than update: the quick-match paint sets it from bonusUnlocked
		 * and the leg selection paint forces 3, and update wraps quickMenuCursor with whatever
		 * value the last paint left.
		 */
		private int visibleRows = 4; //3 if locked, 4 if unlocked
		/**
		 * Row tops for the quick-match list; the fourth is also drawn for the locked row when only
		 * three rows are selectable.
		 */
		private int[] rowYPositions = new int[]{ 41, 66, 91, 116 };

		/**
		 * Shared by the quick-match list and leg selection; on the leg screen it is the leg index
		 * 0 to 2, and finishMatch and the continue path set it to the first leg without a result.
		 */
		private int quickMenuCursor = 0;
		private int difficultyCount = 3;
		/**
		 * Row tops for the easy, normal and hard entries.
		 */
		private int[] difficultyYPositions = new int[]{ 50, 81, 112 };

		/**
		 * Cursor of the difficulty list; fire maps 0, 1 and 2 to stageIndex 0, 3 and 6.
		 */
		private int difficultyCursor = 0;
		private int gameMenuCount = 3;
		private int[] gameMenuYPositions = new int[]{ 50, 81, 112 };

		/**
		 * Cursor of the game menu, state 13, sized by gameMenuCount and gameMenuYPositions.
		 */
		private int gameMenuCursor = 0;
		
		// menu layout values

		private int centerOffsetX, centerOffsetY;
		/**
		 * Options screen layout in pixels from originX and originY; showMainMenu recentres
		 * labelStartY on the background.
		 */
		private int labelX = 20;
		private int labelStartY = 70;
		private int labelSpacing = 15;
		/**
		 * The three settings rows, indexed by MUSIC_ITEM, SFX_ITEM and LANG_ITEM; its length also
		 * bounds optionsCursor.
		 */
		private String[] optionLabels = new String[3];

		// options menu option values
		private int optionsCursor = 0;
	
		// language values
		private int langCount = 5;
		/**
		 * Must stay within 0 to langCount − 1, because it indexes languageDisplayNames and
		 * languageNames.
		 */
		private int selectedLanguage = 0;
		
		// time stamps
		private long lastInputTime = 0;
		/**
		 * Start of the bracket screen; after 66 units of now, or on fire, the bracket gives way to
		 * the match preview.
		 */
		private long roundStartTime = 0;
		/**
		 * Start of the match preview, timed the same way before leg selection opens.
		 */
		private long stateStartTime = 0;
		/**
		 * Start of the quick-match preview; after 66 units of now, or on fire, selectAction starts
		 * the match.
		 */
		private long popupStartTime = 0;
		/**
		 * Start of the unlock panel on the match report, timed against bonusShown.
		 */
		private long bonusStartTime = 0;
		
		/**
		 * Largest scroll position in lines, recomputed by each paint of the help screen; update
		 * compares helpScrollOffset, in pixels, against it times the line height.
		 */
		private int helpScrollMax;
		private int helpScrollOffset = 0;
		/**
		 * Same pair for the about screen.
		 */
		private int aboutScrollMax;
		private int aboutScrollOffset = 0;
		
		// text content
		private String aboutText;
			
		// highscore values
		private int[][] scores = new int[][]{ 
			/*  initials 3 char   score */
				{ 'A', 'A', 'A', 0 },
				{ 'A', 'A', 'A', 0 },
				{ 'A', 'A', 'A', 0 },
				{ 'A', 'A', 'A', 0 },
				{ 'A', 'A', 'A', 0 },
			};
		
		/**
		 * Score table row whose initials storeCurrentEntry overwrites; recordScore sets it to the
		 * row the new total landed in.
		 */
		private int lastScoreRow = 0;
		
		// score entry values
		private int initialLetter1 = 'A';			
		/**
		 * Character codes of the three initials being entered; update cycles each between 32 and
		 * 90, space to 'Z', and the table stores them as ints.
		 */
		private int initialLetter2 = 'A'; 
		private int initialLetter3 = 'A';
		/**
		 * Which initial, 0 to 2, the up and down keys change; it wraps at both ends.
		 */
		private int initialsCursor = 0;
		
		/**
		 * Loads the background, sprite sheet, saved language, the misc and screenNames strings,
		 * fonts, and help and about text, and centres the background on screen. The splash is
		 * drawn partway through, so the strings it draws must be read first. The progress total is
		 * set to 5; this method advances it twice and showMainMenu or finishMatch once more.
		 */
		public final void initResources()
		{
			// load resources
			try { backgroundImage =  Image.createImage( "/background.png" ); } catch (Exception e ){}
			// The sheet is static and loaded only while null, so repeated initResources calls
			// reuse it until releaseResources.
			if( spriteSheet == null ) spriteSheet = SubImageSheet.getSheet("/sensi_frontend.csp");
										
			// get selected language
			loadLanguage();
			// Read before the splash, which draws screenNames[10].
			messages = readSectionStrings("messages.loc", "misc",  messages.length );
			screenNames = readSectionStrings("messages.loc", "screenNames",  screenNames.length );
			
			smallFont = defaultFont;
			
			// centre the background on the screen
			originX = getScreenWidth() / 2 - backgroundImage.getWidth() / 2;
			originY = getScreenHeight() / 2 - backgroundImage.getHeight() / 2;
			
			backgroundWidth = backgroundImage.getWidth();
			backgroundHeight = backgroundImage.getHeight();
			
			getScreenWidth();
			backgroundImage.getWidth();

			int spare;
			// Only when the screen is taller than the background is the spare height split into
			// the centre offsets; otherwise they keep their previous values.
			if( ( spare = getScreenHeight() - backgroundImage.getHeight() ) > 0 )
			{
				centerOffsetY = spare / 2;
				centerOffsetX = spare / 2;
			}

			// display splash
			loader.setProgressTotal( 5 );
			// The splash draws with smallFont, set just above, because the main fonts load only
			// after it.
			drawSplash( canvas.graphics );
			canvas.flushGraphics();
			loader.advanceProgress();

			// load fonts
			if( fontMain14 == null )
			fontMain14 = new BitmapFont( "main14pt", 0xffffff );
			if( fontHighlight == null )
			fontHighlight = new BitmapFont( "main14pt", 0x2e7232 );
			new BitmapFont( "main9pt", 0 );
			loader.advanceProgress();
			
			// load the help text
			helpText = readSectionText( "/help.cmh", languageNames[selectedLanguage] );

			// load the about text
			aboutText = readResourceText( "/about.cmh" );
		}
		
		/**
		 * Drops the static sprite sheet and fonts so that the next initResources call loads them
		 * anew; spriteSheet must not be null when this runs.
		 */
		public static void releaseResources()
		{
			// release things to reset for load
			spriteSheet.release();
			spriteSheet = null;
			fontMain14 = null;
			fontHighlight = null;
		
			System.gc();
		}
		
		/**
		 * Draws the background, screenNames[10] in smallFont's accent colour and sprite 0, clipped
		 * to the background area; callers that need it on screen at once call flushGraphics after
		 * it.
		 */
		private void drawSplash(Graphics graphics)
		{
			graphics.setClip( originX, originY, backgroundWidth, backgroundHeight );
			graphics.drawImage(
				backgroundImage,
				getScreenWidth() / 2,
				getScreenHeight() / 2,
				Graphics.VCENTER | Graphics.HCENTER );
			
			textBuffer2.setLength( 0 );
			textBuffer2.append( screenNames[10] );
			// The accent colour is set only for this label and the base colour restored, because
			// smallFont is shared with the titles and help text.
			smallFont.setColor( smallFont.accentColor );
			smallFont.drawText(
				graphics,
				textBuffer2,
				originX + 67,
				originY + 74,
				1 );
			smallFont.setColor(smallFont.baseColor); // restore base color

			// draw logos
			spriteSheet.getSubImage(0).draw(
				graphics,
				originX + 28,
				originY + 7 );
		}

		/**
		 * Prepares and opens the main menu: ensures the score table exists, writes any pending
		 * saved-game values, reads every menu string section, measures the soft-key labels,
		 * restores the unlock flag and resets the cursors. Needs initResources first, since it
		 * measures with fontMain14.
		 */
		public final void showMainMenu()
		{
			clearKeys();
			int i;
			// A zero "sF" means no score record was written yet, so the default table is saved,
			// which also sets "sF"; otherwise the stored table replaces the defaults.
			if ((i = loadIntFromStore( "sF" )) == 0)
			{
				saveScores();
			} else
			{
				loadScores();
			}
			// When pendingMigration is 1 the saved values are written under their store keys once
			// and "gE" is set to 1; clearing the flag stops later calls from repeating it.
			if( pendingMigration == 1 )
			{
				saveIntToStore( savedHome, "pS"  );
				saveIntToStore( savedAway, "eS"  );
				saveIntToStore( savedRoundsHome, "pTS" );
				saveIntToStore( savedRoundsAway, "eTS"  );
				saveIntToStore( savedMode, "cGT" );
				saveIntToStore( savedTeamA, "pTN" );
				saveIntToStore( savedTeamB, "eTN" );
				saveIntToStore( 1 , "gE" );
				pendingMigration = 0;
			}
			loader.advanceProgress();

			mainMenuItems  = readSectionStrings("messages.loc", "mainMenu",  mainMenuItems.length );
			gameMenuItems = readSectionStrings("messages.loc", "gameMenu", gameMenuItems.length );
			quickMenuItems = readSectionStrings("messages.loc", "quickMenu",  quickMenuItems.length );
			diffMenuItems = readSectionStrings("messages.loc", "diffMenu",  diffMenuItems.length );
			newMenuItems = readSectionStrings("messages.loc", "newMenu",  newMenuItems.length );
			selectMenuItems = readSectionStrings("messages.loc", "selectMenu",  selectMenuItems.length );
			matchMenuItems = readSectionStrings("messages.loc", "matchMenu",  matchMenuItems.length );
			endScreenItems =  readSectionStrings("messages.loc", "endScreen",  endScreenItems.length );
			endScreenUnlockItems =  readSectionStrings("messages.loc", "endScreenUnlock",  endScreenUnlockItems.length );
			teamNames =  readSectionStrings("messages.loc", "longTeamName",  teamNames.length );
			optionsMenuItems = readSectionStrings("messages.loc", "optionsMenu",  optionsMenuItems.length );

			// Paint needs the Back and Exit widths to right-align the right soft-key label.
			textBuffer2.setLength( 0 );
			textBuffer2.append( screenNames[13] );
			backLabelWidth = fontMain14.measureWidth( textBuffer2 );		

			textBuffer2.setLength( 0 );
			textBuffer2.append( screenNames[12] );
			exitLabelWidth =  fontMain14.measureWidth( textBuffer2 );

			// soft key labels		
			sfxKeyLabel = screenNames[10];
			leftKeyLabels[0] = screenNames[16];
			leftKeyLabels[1] = screenNames[18];
			leftKeyLabels[2] = screenNames[4];
			rightKeyLabels[0] = screenNames[14];
			rightKeyLabels[1] = screenNames[15];
			
			// measure lines of message 9
			textBuffer2.setLength( 0 );
			textBuffer2.append(messages[9]);
			// Lays out messages[9] wrapped to backgroundWidth - 15 to count its lines; the count
			// less one becomes messageLines, so a one-line message gets no upward shift in the new
			// tournament prompt.
			messageLines = fontMain14.drawWrapped(
				canvas.graphics,
				textBuffer2,
				originX + backgroundWidth / 2,
				originY + 90,
				backgroundWidth - 15,
				0,
				true,
				true );
			messageLines--;

			// The audio mode names are read with selectMenuItems.length as their count.
			SoundManager.setSoundModeNames(
				readSectionStrings(
					"messages.loc",
					"audioModes",
					selectMenuItems.length ) );

			// add version string
			versionString = "1.0.1";
			
			// A stored "u2" of 69 is what finishMatch writes when a tournament unlocks the bonus;
			// any other value leaves the fourth quick-match row locked.
			if (loadIntFromStore( "u2" ) == 69)
			{
				bonusUnlocked = true;
			} else
			{
				bonusUnlocked = false;
			}

			// refresh option labels
			refreshOptionLabels();
						
			// reset menu state
			quickMenuCursor = 0;
			newMenuCursor = 0;
			mainMenuCursor = 0;
			
			// The very first call opens language selection; later calls open the main menu and
			// start its music.
			if( gameStarted )
			{
				screenState = 0;
				sound.playMusic( 0 );
			} else
			{
				// Language selection leads to the sound prompt and only then to the main menu,
				// where the music starts.
				gameStarted = true;
				screenState = 20;
			}
			
			// center the options list vertically
			labelStartY = backgroundHeight / 2 - 3 * labelSpacing / 2;			
		}
		
		/**
		 * Called after a match. opponentGoalsA and opponentGoalsB hold its result, and
		 * matchMode (1 to 3) tells which leg it was. As in showMainMenu, the score table is
		 * loaded or created first.
		 */
		public final void finishMatch()
		{
			// unhook keys
			clearKeys();
			
			int i;
			// Same score-table bootstrap as showMainMenu, so the table is loaded whichever of the
			// two runs.
			if ((i = loadIntFromStore("sF")) == 0)
			{
				saveScores();
			} else
			{
				loadScores();
			}
			// Cleared before scoring, so only a completed stage that continues the tournament sets
			// it again.
			matchDone = false;
			loader.advanceProgress();

			// Tournament results are scored here; the quick-match branch below only chooses
			// between the end screen and the main menu.
			if (inTournament)
			{
				refreshOptionLabels();
				// reset menu cursors
				quickMenuCursor = 0;
				newMenuCursor = 0;
				mainMenuCursor = 0;

				// assign leg scores
				if (matchMode == 1)
				{
					// tournament 1st leg
					matchGoalsB = opponentGoalsB;
					// The stored leg keeps opponentGoalsA in matchGoalsA and opponentGoalsB in
					// matchGoalsB; legs 2 and 3 fill the C-D and E-F pairs the same way.
					matchGoalsA = opponentGoalsA;
					if (opponentGoalsB > opponentGoalsA)
					{
						roundScoreA = 0;
					} else
					{
						// Leg points are zero when the second goal count is higher. Otherwise they
						// are the goal margin times 100, doubled and counted in doubledLegCount when
						// the second count is zero. Example: 3-0 gives 600, 3-1 gives 200, 2-2
						// gives 0, and 0-0 gives 0 but still adds to doubledLegCount. The second and
						// third legs below repeat this rule.
						roundScoreA = (opponentGoalsA - opponentGoalsB) * 100;
						if (opponentGoalsB == 0)
						{
							doubledLegCount++;
							roundScoreA *= 2;
						}
					}
					// totalScore collects raw leg points here; once all legs are in, the stage
					// scaling below rewrites it.
					totalScore = totalScore + roundScoreA;
				} else if (matchMode == 2)
				{
					// tournament 2nd leg
					matchGoalsD = opponentGoalsB;
					matchGoalsC = opponentGoalsA;
					if (opponentGoalsB > opponentGoalsA)
					{
						roundScoreB = 0;
					} else
					{
						roundScoreB = (opponentGoalsA - opponentGoalsB) * 100;
						if (opponentGoalsB == 0)
						{
							doubledLegCount++;
							roundScoreB *= 2;
						}
					}
					totalScore = totalScore + roundScoreB;
				} else if (matchMode == 3)
				{
					// tournament 3rd leg
					matchGoalsF = opponentGoalsB;
					matchGoalsE = opponentGoalsA;
					if (opponentGoalsB > opponentGoalsA)
					{
						roundScoreC = 0;
					} else
					{
						roundScoreC = (opponentGoalsA - opponentGoalsB) * 100;
						if (opponentGoalsB == 0)
						{
							doubledLegCount++;
							roundScoreC *= 2;
						}
					}
					totalScore = totalScore + roundScoreC;
				}
				
				
				// A leg counts as played when either goal count is non-zero, so a 0-0 leg stays
				// open in leg selection and the stage is not scored yet.
				if ((matchGoalsA > 0 || matchGoalsB > 0)
						&& (matchGoalsC > 0 || matchGoalsD > 0)
						&& (matchGoalsE > 0 || matchGoalsF > 0))
				{
					// all legs played: count legs lost
					int legsLost = 0;

					// A leg is lost when the second count beats the first; draws are not losses.
					if (matchGoalsB > matchGoalsA)
					{
						legsLost++;
					}

					if (matchGoalsD > matchGoalsC)
					{
						legsLost++;
					}

					if (matchGoalsF > matchGoalsE)
					{
						legsLost++;
					}
											
					// scaling values
					int difficultyModifier = 0;
					// Multiplier applied to the stage's raw points; difficultyModifier picks the
					// place thresholds.
					int timesDifficulty = 1;
					
					// stageIndex 0, 3 and 6 map to threshold index 0 to 2 and multiplier 1, 2
					// and 4. Any other value keeps index 0 and multiplier 1. The leg selection
					// paint repeats this table, and the two must be kept in step.
					switch(stageIndex)
					{
						case 0: //easy
							difficultyModifier = 0;
							timesDifficulty = 1; 
						break;
						case 3: //normal
							difficultyModifier = 1;
							timesDifficulty = 2; 
						break;
						case 6: //hard
							difficultyModifier = 2;
							timesDifficulty = 4;
						break;
					}
					
					// determine score adjustment: strength difference
					int rankDiff = 0;
					// Strength bonus: the opponent's rating minus the selected team's, plus one,
					// and at least 1. Ratings 5 and 3 give 3; an equal or higher selected rating
					// gives 1.
					rankDiff = teamRatings[opponentIndex] - teamRatings[selectedTeam];
					rankDiff++; // add one
					if( rankDiff < 1 )
						rankDiff = 1;
					
					// stage score = stage points * strength difference * difficulty multiplier
					if (tournamentStage == 0)
					{
						// In the first stage all raw points so far belong to this stage. For
						// example 800 points, rankDiff 2 and normal difficulty give 800 × 2 × 2 =
						// 3200.
						stageScoreA = totalScore * rankDiff * timesDifficulty;
						totalScore = stageScoreA;

						// Places 3, 2 and 1 each need the matching threshold for this difficulty,
						// tested highest first; below all three the place keeps its value, which
						// startNewGame sets to 0.
						if (stageScoreA >= placeThreeScores[difficultyModifier])
						{
							placeA = 3;
						} else if (stageScoreA >= placeTwoScores[difficultyModifier])
						{
							placeA = 2;
						} else if (stageScoreA >= placeOneScores[difficultyModifier])
						{
							placeA = 1;
						}

					} else if (tournamentStage == 1)
					{
						// totalScore now holds stage one's scaled score plus this stage's raw
						// points, so subtracting stageScoreA isolates the raw points before
						// scaling; the total is then rebuilt from the scaled parts.
						stageScoreB = (totalScore - stageScoreA) * rankDiff * timesDifficulty;
						totalScore = stageScoreB + stageScoreA;
						if (stageScoreB >= placeThreeScores[difficultyModifier])
						{
							placeB = 3;
						} else if (stageScoreB >= placeTwoScores[difficultyModifier])
						{
							placeB = 2;
						} else if (stageScoreB >= placeOneScores[difficultyModifier])
						{
							placeB = 1;
						}
					} else if (tournamentStage == 2)
					{
						// score for round and tournament
						stageScoreC = (totalScore - (stageScoreB + stageScoreA)) * rankDiff * timesDifficulty;
						// Same isolation for the final stage, subtracting both earlier scaled
						// stage scores.
						totalScore = stageScoreC + stageScoreB + stageScoreA;

						if (stageScoreC >= placeThreeScores[difficultyModifier])
						{
							placeC = 3;
						} else if (stageScoreC >= placeTwoScores[difficultyModifier])
						{
							placeC = 2;
						} else if (stageScoreC >= placeOneScores[difficultyModifier])
						{
							placeC = 1;
						}
					}

					// determine if game is over
					if (legsLost > 1)
					{
						// Clearing "FT" sends the game menu's tournament entry straight to
						// difficulty selection instead of the continue screen. stillInTournament false
						// tells the match report that the tournament is over.
						saveIntToStore( 0, "FT" );
						stillInTournament = false;
						screenState = 12;
					} else
					{
						// continue game
						// display match report
						matchDone = true;
						// The match report follows; if this was the final stage, matchDone sends
						// its fire key to the end screen.
						stillInTournament = true;
						
						// unlock
						if (loadIntFromStore( "u2" ) == 69)
						{
							bonusUnlocked = false;
						} else
						{
							// The bonus unlocks only after the final stage, and only when every
							// stage reached place 2 or better; the "u2" value written here is what
							// showMainMenu and the end screen read later.
							if (tournamentStage == 2)
							{
								//unlock if place is good...
								if (placeA >= 2 && placeB >= 2 && placeC >= 2)
								{
									// unlock bonus level!
									saveIntToStore( 69, "u2" );
									bonusUnlocked = true;
									bonusShown = true;
									bonusStartTime = now;
								}
							}
						}
						screenState = 12;
					}
				} else
				{
					// select the first leg without a result
					if ((matchGoalsA == 0 && matchGoalsB == 0))
					{
						// Not all legs are in: the leg screen opens on the first leg without a
						// result, checked in order.
						quickMenuCursor = 0;
					} else if (matchGoalsC == 0 && matchGoalsD == 0)
					{
						quickMenuCursor = 1;
					} else
					{
						quickMenuCursor = 2;
					}
					screenState = 8;
				}
				// auto save
				saveGame();
			} else
			{
				// Quick match: a win, first count higher, leads to the end screen, anything else
				// back to the main menu.
				refreshOptionLabels();
				if (opponentGoalsA > opponentGoalsB)
				{
					if (loadIntFromStore( "u2" ) == 69)
					{
						bonusUnlocked = false;
					}
					screenState = 5;
				} else
				{
					screenState = 0;
				}
				// reset
				quickMenuCursor = 0;
				newMenuCursor = 0;
				mainMenuCursor = 0;
				// The end screen waits until now has passed this stamp by 99.
				lastInputTime = now;
			}
			sound.playMusic( 0 );
		}
		
		/**
		 * Runs once per tick: reads key edges, then lets the current screen handle them and
		 * possibly change screenState. Most branches react to presses from wasPressed, but
		 * scrolling and the two-choice prompts test isHeld, so they act on every tick a key is
		 * down.
		 */
		public final void update()
		{
			boolean pressedRight = wasPressed( 32 );
			boolean pressedLeft = wasPressed( 4 );
			boolean pressedUp = wasPressed( 2 );
			boolean pressedDown = wasPressed( 64 );

			// menu options values
			int menuValue = 0;

			// Fire is taken from the release of one key or the press of another.
			boolean pressedFire = isKeyJustReleased( 256 ) || wasPressed( 65536 );
			boolean pressedClear = wasPressed( 131072 );
			// Clear is left out, so it cannot end the wait after a pause.
			boolean anyKey = pressedRight || pressedLeft || pressedUp || pressedDown || pressedFire;
			
			// waiting after a pause
			if( awaitingResumeKey )
			{
				// Set by pause. The first key after the canvas is shown only clears the flag and
				// redraws; no screen receives it.
				if( anyKey && awaitingResumeKey)
				{
					awaitingResumeKey =  false;
					sound.playMusic( 0 );
				}
				return;
			}
			
			// the current screen
			switch( screenState )
			{
				// main menu
				case( 0 ):
					// Up and down wrap, so moving up from the top row lands on the last.
					if( pressedUp )
					{
						if( mainMenuCursor > 0 )
						{
							mainMenuCursor--;
						} else
						{
							mainMenuCursor = itemCount - 1;
						}
					}
					
					if( pressedDown )
					{
						if( mainMenuCursor < itemCount - 1 )
						{
							mainMenuCursor++;
						} else
						{
							mainMenuCursor = 0;
						}
					}
					
					// Clear opens the exit prompt and remembers this screen so that cancelling
					// returns here.
					if( pressedClear )
					{
						exitChoiceYes = false;
						previousState = screenState;
						screenState = 19;
					}
					
					if( pressedFire ) 
					{
						// Row order: 0 game menu, 1 settings, 2 high scores, 3 help, 4 about.
						switch( mainMenuCursor )
						{
							case( 0 ):
								screenState = 13;
								break;	
							case( 1 ):
								screenState = 4;
								break;
							case( 2 ):
								screenState = 15;
								break;
							case( 3 ):
								screenState = 14;
								break;
							case( 4 ):
								screenState = 18;
								break;
						}
						return;
					}
					break;
				// new game / continue selection screen
				case( 1 ):
					if( pressedUp )
					{
						if( newMenuCursor > 0 )
						{
							newMenuCursor--;
						} else
						{
							newMenuCursor = newMenuCount - 1;
						}
					}
					
					if( pressedDown )
					{
						if( newMenuCursor < newMenuCount - 1 )
						{
							newMenuCursor++;
						} else
						{
							newMenuCursor = 0;
						} 
					}
					
					// select action
					if( pressedFire )
					{
						// Row 0 asks before discarding the current tournament; row 1 continues it.
						if( newMenuCursor == 0 )
						{
							screenState = 21; // confirm new tournament
						} else if( newMenuCursor == 1 )
						{
							int i;
							
							// Restores the stage and both teams saved under "cR", "pTN" and "eTN"
							// before loading the rest of the game.
							tournamentStage = loadIntFromStore("cR"); 
							selectedTeam = loadIntFromStore("pTN"); 
							opponentIndex = loadIntFromStore("eTN");
							// A zero "gE" reopens leg selection at the first leg without a result;
							// any other value resumes through selectAction with menuAction 4.
							if ((i = loadIntFromStore( "gE" )) == 0)
							{ 
								loadGame(); 
								if ((matchGoalsA == 0) && matchGoalsB == 0)
								{
									quickMenuCursor = 0;
								} else if (matchGoalsC == 0 && matchGoalsD == 0)
								{
									quickMenuCursor = 1;
								} else
								{
									quickMenuCursor = 2;
								}
								screenState = 8;
							} else
							{
								menuAction = 4;							
								loadGame();
								selectAction();
							}
						}
					}

					if( pressedClear )
					{
						screenState = 13;
					}
					break;
				// quick match menu
				case( 2 ):
					// secret key sequence unlocks the bonus item
					if( !bonusUnlocked )
					{
						// Arrow presses map to 1 to 4 for comparison with keySequence; a tick
						// without an arrow gives 0, which matches no entry.
						int keyCode = 0;
						if( pressedUp )
						{
							keyCode = 1;
						} else if( pressedRight )
						{
							keyCode = 2;
						} else if( pressedDown )
						{
							keyCode = 3;
						} else if( pressedLeft )
						{
							keyCode = 4;
						}
						// A wrong arrow resets the sequence at once, while a tick with no arrow
						// resets it only after 33 units of now since the last match.
						if( keySequence[keySequenceIndex] == keyCode )
						{
							keySequenceIndex++;
							keySequenceTime = now;
						} else if( keyCode != 0 || keySequenceTime < now - 33 )
						{
							keySequenceIndex = 0;
						}
						// Eight matched arrows in a row unlock the fourth row for this session;
						// nothing is written to the store here.
						if( keySequenceIndex == 8 )
						{
							keySequenceIndex = 0;
							bonusUnlocked = true;
						}
					}

					// Wrapping uses visibleRows, so the locked fourth row cannot be reached while
					// only three rows show.
					if( pressedUp )
					{
						if( quickMenuCursor > 0 )
						{
							quickMenuCursor--;
						} else
						{
							quickMenuCursor = visibleRows - 1;
						}
					}
					
					if( pressedDown )
					{
						if( quickMenuCursor < visibleRows - 1 )
						{
							quickMenuCursor++;
						} else
						{
							quickMenuCursor = 0;
						}
					}
					
					if( pressedFire )
					{
						// Each row picks a match type for selectAction and then asks for
						// difficulty first.
						if( quickMenuCursor == 0 )
						{
							menuAction = 1;
							screenState = 11;
						} else if(  quickMenuCursor == 1 )
						{
							menuAction = 2;
							screenState = 11;
						} else if( quickMenuCursor == 2 )
						{
							menuAction = 3;
							screenState = 11;
						} else if( quickMenuCursor == 3 )
						{
							menuAction = 6;
							screenState = 11;
						}								
					}
					
					if( pressedClear )
					{
						screenState = 13;
					}
					break;
				// team selection
				case( 3 ):
					// Team browsing wraps across all teamNames entries.
					if( pressedLeft )
					{
						if( selectedIndex > 0 )
						{
							selectedIndex--;
						} else
						{
							selectedIndex = teamNames.length - 1;
						}
					}
					
					if( pressedRight )
					{
						if( selectedIndex < teamNames.length - 1 )
						{
							selectedIndex++;
						} else
						{
							selectedIndex = 0;
						} 
					}
					
					if( pressedClear )
					{
						// Clear leaves team selection for the main menu in a tournament, or
						// returns to quick match with the key sequence restarted.
						if( inTournament )
						{
							screenState = 0;
						} else
						{
							//reset keys, quick match
							keySequenceIndex = 0;
							keySequenceTime = 0;
							screenState = 2;
						}
					} else if( pressedFire )
					{
						// confirm team selection
						if( inTournament )
						{
							// startNewGame fills the bracket, and only after that can pickOpponent
							// find the selected team's pair; both teams are saved so continue can
							// restore them.
							selectedTeam = selectedIndex;
							roundStartTime = now;
							screenState = 6;
							startNewGame();
							opponentIndex = pickOpponent();
							// save current team values
							saveIntToStore( selectedTeam, "pTN" );
							saveIntToStore( opponentIndex,"eTN" );
						} else
						{
							selectedTeam = selectedIndex;
							// pick another team
							opponentIndex = randomInt( teamNames.length );
							// Drawing the selected team as its own opponent moves the opponent to
							// a neighbour, upward unless it is 9.
							if( selectedTeam == opponentIndex )
							{
								if( opponentIndex < 9 ) opponentIndex ++;
								else opponentIndex --;
							}
							// match screen popup info
							popupStartTime = now;
							screenState = 9;
						}
					}
					break;
				// settings menu
				case( 4 ):
					if (pressedClear)
					{
						// Leaving settings performs the full string reload deferred while cycling
						// languages, then saves the language and sound settings.
						loadLanguageStrings( selectedLanguage, true );
						persistLanguage();
						sound.saveSettings();
						sound.playMusic( 0 );
						// return to main menu
						screenState = 0;
						return;
					}
					// move up
					if( pressedUp )
					{
						// Both directions wrap over the three option rows.
						optionsCursor--;
						if( optionsCursor < 0 )
						{
							optionsCursor = optionLabels.length - 1;
						}
					}
					// move down
					if( pressedDown )
					{
						optionsCursor++;
						if( optionsCursor >= optionLabels.length )
						{
							optionsCursor = 0;
						}
					}						

					// Left steps a setting down, right or fire steps it up; each handler below
					// returns once its row has changed.
					if( pressedLeft )
					{
						menuValue = -1;
					} else if( pressedRight || pressedFire )
					{
						menuValue = 1;
					}
					
					// adjust option selection
					if( menuValue != 0 )
					{
						if( optionsCursor == MUSIC_ITEM )
						{
							// Volume moves in steps of 25; the label reads the volume back from
							// sound, so whatever setVolume keeps is what is shown.
							sound.setVolume( sound.volume + 25 * menuValue );
							if (sound.volume == 0)
							{
								optionLabels[MUSIC_ITEM] = "" + optionsMenuItems[2] + " : " + optionsMenuItems[0];
							} else
							{
								optionLabels[MUSIC_ITEM] = "" + optionsMenuItems[2] + " : " + sound.volume + "%";
							}
							sound.playMusic( 0 );
							return;
						}
						if( optionsCursor == SFX_ITEM )
						{
							// toggle sfx
							if (sound.soundMode == 0)
							{
								// Any step toggles sound mode between 0 and 1, whichever direction
								// was pressed.
								sound.setSoundMode(1);
								optionLabels[SFX_ITEM] = "" + optionsMenuItems[3]
										+ " : " + optionsMenuItems[1];
							} else
							{
								sound.setSoundMode(0);
								optionLabels[SFX_ITEM] = "" + optionsMenuItems[3]
										+ " : " + optionsMenuItems[0];
							}
							sound.playMusic( 0 );
							return;
						}
						if( optionsCursor == LANG_ITEM )
						{
							// cycle language
							selectedLanguage += menuValue;
							// Wraps over languageNames, while language selection wraps over
							// langCount, so both lengths must agree.
							if (selectedLanguage >= languageNames.length)
							{
								selectedLanguage = 0;
							} else if (selectedLanguage < 0)
							{
								selectedLanguage = languageNames.length - 1;
							}
							// load new language
							loadLanguageStrings( selectedLanguage, false );
							// update the labels to surface changes
							optionLabels[LANG_ITEM] = "" + optionsMenuItems[4] + ": "
									+ languageDisplayNames[selectedLanguage];
							// Only the core strings were reloaded, optionsMenuItems among them, so
							// all three labels are rebuilt in the new language.
							if (sound.soundMode != 0)
							{
								optionLabels[SFX_ITEM] = "" + optionsMenuItems[3]
										+ " : " + optionsMenuItems[1];
							} else
							{
								optionLabels[SFX_ITEM] = "" + optionsMenuItems[3]
										+ " : " + optionsMenuItems[0];
							}
							if (sound.volume == 0)
							{
								optionLabels[MUSIC_ITEM] = "" + optionsMenuItems[2] + " : " + optionsMenuItems[0];
								return;
							}
							optionLabels[MUSIC_ITEM] = "" + optionsMenuItems[2] + " : " + sound.volume + "%";
							return;
						}
					}
					break;
				// end screen
				case( 5 ):
					// The end screen stays up until 99 units of now pass after lastInputTime, then
					// advances on its own without a key.
					if( lastInputTime < now - 99 )
					{
						if( inTournament )
						{
							// After the final stage the tournament ends: "FT" is cleared and the
							// total goes to the score table, with initials entry when it places.
							if( tournamentStage == 2 )
							{
								saveIntToStore( 0, "FT" );
								// hiscore table
								if( recordScore() )
								{
									lastInputTime = now;
									screenState = 17;
								} else
								{
									lastInputTime = now;
									screenState = 15;
								}
							}
							else if( ( matchGoalsA <= 0 && matchGoalsB <= 0 ) ||
								( matchGoalsC <= 0 && matchGoalsD <= 0 ) ||
								( matchGoalsE <= 0 && matchGoalsF <= 0 ) )
							{
								// pendingRetry starts the next round at once; otherwise leg
								// selection reopens so the missing legs can be played.
								if( pendingRetry )
								{
									pendingRetry = false;
									roundStartTime = now;
									screenState = 6;
									advanceRound();
									opponentIndex = pickOpponent();
									// save current team values
									saveIntToStore(selectedTeam,"pTN");	
									saveIntToStore(opponentIndex,"eTN");
								} else {
									screenState = 8;
								}
							} else
							{
								// continue to next round
								roundStartTime = now;
								// All legs have results: the bracket moves on and the selected
								// team is paired with its next opponent.
								screenState = 6;
								advanceRound();
								opponentIndex = pickOpponent();
								// save current team values
								saveIntToStore(selectedTeam,"pTN");	
								saveIntToStore(opponentIndex,"eTN");
							}
						} else
						{
							// quick match
							if (loadIntFromStore( "u2" ) == 69)
							{
								bonusUnlocked = true;
							}
							screenState = 0;
						}
					}
					break;				
				// tournament bracket
				case( 6 ):
					// Shows for 66 units of now after roundStartTime unless fire skips it.
					if( roundStartTime >= now - 66 && !pressedFire )
					{
						break;
					}
					screenState = 7;
					stateStartTime = now;
					break;
				// match preview
				case( 7 ):
					if( stateStartTime >= now - 66 && !pressedFire )
					{
						break;
					}
					screenState = 8;
					break;	 
				// leg selection
				case( 8 ):
					// Up and down jump only to legs without a result, so played legs cannot be
					// replayed; from the last leg, up goes to the middle leg when it is open,
					// otherwise to the first when that is open.
					if( pressedUp )
					{
						if( quickMenuCursor == 1 )
						{
							if( matchGoalsA == 0 && matchGoalsB == 0 )
							{
								quickMenuCursor--;
							}
						} else if( quickMenuCursor == 2 )
						{
							if( matchGoalsC == 0 && matchGoalsD == 0 )
							{
								quickMenuCursor--;
							} else if( matchGoalsA == 0 && matchGoalsB == 0 )
							{
								quickMenuCursor = 0;
							}
						}
					}
					
					if( pressedDown )
					{
						if( quickMenuCursor == 1 )
						{
							if( matchGoalsE == 0 && matchGoalsF == 0 )
							{
								quickMenuCursor++;
							}
						} else if( quickMenuCursor == 0 )
						{
							if( matchGoalsC == 0 && matchGoalsD == 0 )
							{
								quickMenuCursor++;
							} else if( matchGoalsE == 0 && matchGoalsF == 0 )
							{
								quickMenuCursor = 2;
							}
						}
					}
											
					// Fire starts the leg under the cursor; selectAction passes the leg number on
					// through matchMode so finishMatch knows which result to fill.
					if( pressedFire )
					{
						if( quickMenuCursor == 0 )
						{
							menuAction = 1;
							selectAction();
						} else if( quickMenuCursor == 1 )
						{
							menuAction = 2;
							selectAction();
						} else if( quickMenuCursor == 2 )
						{
							menuAction = 3;
							selectAction();
						}
						// The first leg started marks a tournament as underway in "FT", so the
						// game menu then offers new-or-continue.
						int i;
						if ((i = loadIntFromStore( "FT" )) == 0)
						{
							saveIntToStore(69, "FT");
						}
					}
					
					// Clear drops the "gE" marker, so continue later reopens this bracket instead
					// of resuming a match.
					if( pressedClear )
					{
						//clear game in progress
						saveIntToStore(0, "gE");
						screenState = 13;
					}
					break;
				// quick match preview
				case( 9 ):
					if( popupStartTime >= now - 66 && !pressedFire )
					{	
						break;
					}
					// After 66 units of now, or on fire, the quick match starts with the
					// menuAction chosen on the quick-match list.
					selectAction();
					break;
				case( 10 ):
					// fire or clear to resume
					if( pressedClear || pressedFire )
					{
						screenState = 0;
					}
					break;
				// difficulty
				case( 11 ):
					if( pressedUp )
					{
						if( difficultyCursor > 0 )
						{
							difficultyCursor--;
						} else
						{
							difficultyCursor = difficultyCount - 1;
						}
					}
					if( pressedDown )
					{
						if( difficultyCursor < difficultyCount - 1 )
						{
							difficultyCursor++;
						} else
						{
							difficultyCursor = 0;
						}
					}					
					// Difficulty is kept as stageIndex 0, 3 or 6, the values finishMatch and the
					// leg screen map to their multipliers.
					if( pressedFire )
					{
						if( difficultyCursor ==  0 )
						{
							// easy
							stageIndex = 0;
							screenState = 3;
						} else if( difficultyCursor == 1 )
						{
							// normal 
							stageIndex = 3;
							screenState = 3;
						} else if( difficultyCursor == 2 )
						{
							// hard
							stageIndex = 6;
							screenState = 3;
						}
					}
					if( pressedClear )
					{
						screenState = 13;
					}
					break;
				// match report
				case( 12 ):
					// While the unlock panel shows, keys are ignored; it hides 66 units of now
					// after bonusStartTime.
					if( bonusShown )
					{
						if( bonusStartTime < now - 66 )
						{
							bonusShown = false;
						}
						break;
					}
					if( pressedFire )
					{
						// After a completed final stage the end screen follows; otherwise a live
						// tournament moves to the next round, and an ended one goes to initials
						// entry or straight to the table.
						if( tournamentStage == 2 && matchDone )
						{
							screenState = 5;
							lastInputTime = now;
						} else if( inTournament && stillInTournament )
						{
							// prepare for next round
							roundStartTime = now;
							screenState = 6;
							advanceRound();
							opponentIndex = pickOpponent();
							// save current team values
							saveIntToStore(selectedTeam,"pTN");								
							saveIntToStore(opponentIndex,"eTN");
						} else if( recordScore() )
						{	
							// high score
							lastInputTime = now;
							screenState = 17;
						} else
						{
							lastInputTime = now;
							screenState = 15;
						}
						// doubledLegCount spans all legs since the last report and is cleared only
						// here.
						doubledLegCount = 0;
					}
					break;
				// game menu
				case( 13 ):
					if( pressedUp )
					{
						if( gameMenuCursor > 0 )
						{
							gameMenuCursor--;
						} else
						{
							gameMenuCursor = gameMenuCount - 1;
						}
					}
					
					if( pressedDown )
					{
						if( gameMenuCursor < gameMenuCount - 1 )
						{
							gameMenuCursor++;
						} else
						{
							gameMenuCursor = 0;
						}
					}
					
					if( pressedClear )
					{
						screenState = 0;
						return;
					}
					
					if( pressedFire )
					{
						// A non-zero "FT" means a tournament is underway, so the new-or-continue
						// menu opens; otherwise a new one starts with difficulty.
						if( gameMenuCursor ==  0 )
						{
							// tournament 
							inTournament = true;
							int i;
							if ((i = loadIntFromStore( "FT" )) != 0) {
								screenState = 1;
							} else {
								screenState = 11;
							}
						} else if( gameMenuCursor == 1 )
						{
							// quick match
							inTournament = false;
							keySequenceIndex = 0;
							keySequenceTime = 0;
							screenState = 2;
						} else if( gameMenuCursor == 2 )
						{
							inTournament = false;
							// The third entry starts the special match through selectAction
							// straight away.
							menuAction = 5;
							selectAction();
						}						
					}
					break;				
				// help screen
				case( 14 ):
					// Held keys scroll 24 pixels per frame. The lower bound compares with
					// helpScrollMax from the last paint.
					if( isHeld( 2 ) && helpScrollOffset > 0 )
					{
						helpScrollOffset -= 24;
					}
					
					if( isHeld( 64 ) && helpScrollOffset < helpScrollMax * defaultFont.lineHeight )
					{
						helpScrollOffset += 24;
					}
					
					if( pressedClear )
					{
						screenState = 0;
					}
					break;					
				// top scores
				case( 15 ):					
					if( pressedClear )
					{
						screenState = 0;
					}
					break;
				// sound prompt
				case( 16 ):
					// Holding left selects sound mode 1 and holding right mode 0; fire saves the
					// choice and opens the main menu with music.
					if( isHeld( 4 ) )
					{
						sound.setSoundMode( 1 );
					}
					if( isHeld( 32 ) )
					{
						sound.setSoundMode( 0 );
					}
					if( pressedFire )
					{
						if( sound.soundMode != 0 )
						{
							sound.setSoundMode( 1 );
						}
						sound.saveSettings();
						refreshOptionLabels();
						screenState = 0;
						sound.playMusic( 0 );
					}
					if( pressedClear )
					{
						exitChoiceYes = false;
						previousState = screenState;
						screenState = 19;
					}
					break;
				// score entry
				case( 17 ):
					// The cursor wraps over the three initials.
					if( pressedRight )
					{
						initialsCursor += 1;
						if( initialsCursor > 2 )
						{
							initialsCursor = 0;
						}
					}
					if( pressedLeft )
					{
						initialsCursor -= 1;
						if( initialsCursor < 0 )
						{
							initialsCursor = 2;
						}
					}
					if( pressedUp )
					{
						// initial 1
						if( initialsCursor == 0 )
						{
							// Each initial cycles through codes 32 to 90; stepping below space
							// wraps to 'Z', and stepping above 'Z' wraps to space.
							initialLetter1 -= 1;
							if( initialLetter1 < 32 )
							{
								initialLetter1 = 90;
							}
						// initial 2
						}
						else if( initialsCursor == 1 )
						{
							initialLetter2 -= 1;
							if( initialLetter2 < 32 )
							{
								initialLetter2 = 90;
							}
						// initial 3
						}
						else if( initialsCursor == 2 )
						{
							initialLetter3 -= 1;
							if( initialLetter3 < 32)
							{
								initialLetter3 = 90;
							}
						}
					}
					if( pressedDown )
					{
						// initial 1
						if( initialsCursor == 0)
						{
							initialLetter1 += 1;
							if( initialLetter1 > 90 )
							{
								initialLetter1 = 32;
							}
						// initial 2
						}
						else if( initialsCursor == 1)
						{
							initialLetter2 += 1;
							if( initialLetter2 > 90 )
							{
								initialLetter2 = 32;
							}
						// initial 3
						}
						else if( initialsCursor == 2)
						{
							initialLetter3 += 1;
							if( initialLetter3 > 90 )
							{
								initialLetter3 = 32;
							}
						}
					}
					// select
					if( pressedFire )
					{
						// store values
						storeCurrentEntry();
						// save score record to store
						saveScores();
						lastInputTime = now;
						screenState = 15;						
					}
					break;
				// about screen
				case( 18 ):
					// Same scrolling rule as the help screen, checked against aboutScrollMax.
					if( isHeld( 2 ) && aboutScrollOffset > 0 )
					{
						aboutScrollOffset -= 24;
					}
					
					if( isHeld( 64 ) && aboutScrollOffset < aboutScrollMax * defaultFont.lineHeight )
					{
						aboutScrollOffset += 24;
					}
					
					if( pressedClear )
					{
						screenState = 0;
					}
					break;					
				// exit confirmation
				case( 19 ):
					// Held keys pick the choice; fire confirms, and clear or a no returns to the
					// screen that opened the prompt.
					if( isHeld( 4 ) )
					{
						exitChoiceYes = true;
					}
					
					if( isHeld( 32 ) )
					{
						exitChoiceYes = false;
					}
					
					if( pressedFire )
					{
						if( exitChoiceYes )
						{
							// Returns at once so previousState is not restored while the game
							// ends.
							sound.stopSounds( true );
							midlet.quit();
							return;
						}
						screenState = previousState;
					}
					
					if( pressedClear )
					{
						screenState = previousState;
					}					
					break;	
				// language selection
				case( 20 ):
					// Moving through languages reloads only the core strings, so the titles follow
					// the highlighted language; the full reload waits for fire.
					if( pressedUp )
					{
						if( selectedLanguage > 0 )
						{
							selectedLanguage--;
						} else
						{
							selectedLanguage = langCount - 1;
						}
						loadLanguageStrings( selectedLanguage, false );
					}
					
					if( pressedDown )
					{
						if( selectedLanguage < langCount - 1 )
						{
							selectedLanguage++;
						} else
						{
							selectedLanguage = 0;
						}
						loadLanguageStrings( selectedLanguage, false );
					}
					
					if( pressedClear )
					{
						exitChoiceYes = false;
						previousState = screenState;
						screenState = 19;
					}
					
					// Fire reloads every string in the chosen language, stores it under "lg" and
					// goes on to the sound prompt.
					if( pressedFire )
					{
						// load screen strings from resources
						loadLanguageStrings( selectedLanguage, true );
						persistLanguage();
						screenState = 16;
					}
					break;
				// new tournament confirmation
				case( 21 ):
					// Held left chooses yes and held right no; fire acts on the choice, while
					// clear always returns to the new-or-continue menu.
					if( isHeld( 4 ) )
					{
						newTournamentChoiceYes = true;
					}
					
					if( isHeld( 32 ) )
					{
						newTournamentChoiceYes = false;
					}
					
					if( pressedFire )
					{
						if( newTournamentChoiceYes )
						{
							screenState = 11;
						} else
						{
							screenState = 1;
						}
					}
					
					if( pressedClear )
					{
						screenState = 1;
					}					
					break;
			}			
		}				

		// load screen strings from resources
		private void loadLanguageStrings(int language, boolean fullReload)
		{
			// Reloads text for the given language: the misc, screenNames and optionsMenu sections
			// every time, and with fullReload all menu sections, help text, soft keys and the
			// prompt line count too, drawing the splash with seven progress steps. Label widths
			// are remeasured at the end in both cases.
			System.gc();
			// Set before any reads, so it is current when the sections below are read.
			GameScreen.languageIndex = language;
			
			// load strings
			messages = readSectionStrings("messages.loc", "misc", messages.length);
			screenNames = readSectionStrings("messages.loc", "screenNames",	screenNames.length);
		
			// language change reloads options strings
			optionsMenuItems = readSectionStrings(
				"messages.loc",
				"optionsMenu",
				optionsMenuItems.length );
										
			System.gc();
				
			// reload all menu strings
			if( fullReload )
			{
				// Seven advances follow, matching the total set here; the help text is read for
				// selectedLanguage, which every caller passes as language.
				loader.setProgressTotal( 7 );
				drawSplash( canvas.graphics );
				canvas.flushGraphics();
				loader.advanceProgress();
				//read help content
				helpText = readSectionText("/help.cmh", languageNames[selectedLanguage]);
										
				loader.advanceProgress();
				mainMenuItems  = readSectionStrings("messages.loc", "mainMenu",  mainMenuItems.length );
				gameMenuItems = readSectionStrings("messages.loc", "gameMenu", gameMenuItems.length );
				loader.advanceProgress();
				quickMenuItems = readSectionStrings("messages.loc", "quickMenu",  quickMenuItems.length );
				diffMenuItems = readSectionStrings("messages.loc", "diffMenu",  diffMenuItems.length );
				loader.advanceProgress();
				newMenuItems = readSectionStrings("messages.loc", "newMenu",  newMenuItems.length );
				selectMenuItems = readSectionStrings("messages.loc", "selectMenu",  selectMenuItems.length );
				loader.advanceProgress();
				matchMenuItems = readSectionStrings("messages.loc", "matchMenu",  matchMenuItems.length );
				loader.advanceProgress();
				endScreenItems =  readSectionStrings("messages.loc", "endScreen",  endScreenItems.length );
				endScreenUnlockItems =  readSectionStrings("messages.loc", "endScreenUnlock",  endScreenUnlockItems.length );
				teamNames =  readSectionStrings("messages.loc", "longTeamName",  teamNames.length );
				loader.advanceProgress();

				// reset soft key labels		
				sfxKeyLabel = screenNames[10];
				leftKeyLabels[0] = screenNames[16];
				leftKeyLabels[1] = screenNames[18];
				leftKeyLabels[2] = screenNames[4];
				rightKeyLabels[0] = screenNames[14];
				rightKeyLabels[1] = screenNames[15];
				
				// measure lines of message 9
				textBuffer2.setLength( 0 );
				textBuffer2.append(messages[9]);
				messageLines = fontMain14.drawWrapped(
					canvas.graphics,
					textBuffer2,
					originX + backgroundWidth / 2,
					originY + 90,
					backgroundWidth - 15,
					0,
					true,
					true );
				messageLines--;
				
				SoundManager.setSoundModeNames(
					readSectionStrings(
						"messages.loc",
						"audioModes",
						selectMenuItems.length ) );
			}
			System.gc();
			
			// Widths are remeasured on every call because screenNames was just reloaded.
			textBuffer2.setLength( 0 );
			textBuffer2.append( screenNames[13] );
			backLabelWidth = fontMain14.measureWidth( textBuffer2 );		

			textBuffer2.setLength( 0 );
			textBuffer2.append( screenNames[12] );
			exitLabelWidth = fontMain14.measureWidth( textBuffer2 );
			
			System.gc();
		}
		
		// store language persistently
		private void persistLanguage()
		{
			// Stored under "lg", which loadLanguage reads at start-up.
			saveIntToStore( selectedLanguage,	"lg" );
		}
		
		// load language
		private void loadLanguage()
		{
			// Sets both the index the screens use and the static languageIndex.
			selectedLanguage = loadIntFromStore( "lg" );
			GameScreen.languageIndex = selectedLanguage;
		}

		// main rendering method
		public final void paint(Graphics graphics)
		{
			// Draws the current screen inside the background rectangle: black fill, background,
			// soft keys, then the body chosen by screenState; language selection, state 20, is
			// drawn after the switch.
			graphics.setClip( originX, originY, backgroundWidth, backgroundHeight );
					
			// fill black
			graphics.setColor( 0x000000 );
			// The clip set above limits this black fill to the background area.
			graphics.fillRect( 0, 0, getScreenWidth(), getScreenHeight() );  
					
			// paint background to be centered
			graphics.drawImage(
				backgroundImage,
				getScreenWidth() / 2,
				getScreenHeight() / 2,
				Graphics.VCENTER | Graphics.HCENTER );
			
			// left soft key
			if( screenState != 5 &&
				screenState != 17 &&
				screenState != 14 &&
				screenState != 18 &&
				screenState != 7 &&
				screenState != 9 &&
				screenState != 6 &&
				screenState != 15 )
			{
				// The left soft key shows screenNames[11] on screens that take fire,
				// screenNames[17] on initials entry, and nothing on the end screen, bracket,
				// previews, help, about and high scores.
				textBuffer2.setLength( 0 );			
				textBuffer2.append( screenNames[11] );
				fontMain14.drawText(
					graphics,
					textBuffer2,
					originX + 4,
					originY + backgroundHeight - 14,
					0 );
			} else if( screenState == 17 )
			{
				textBuffer2.setLength( 0 );			
				textBuffer2.append( screenNames[17] );
				fontMain14.drawText(
					graphics,
					textBuffer2,
					originX + 4,
					originY + backgroundHeight - 14,
					0 );
			}
						
			// right soft key
			if( screenState != 0 &&
				screenState != 16 &&
				screenState != 20 )
			{
				// Main menu, sound prompt and language selection show Exit; the end screen,
				// bracket, previews, initials entry and match report show none; all other screens
				// show Back.
				if( screenState != 17 &&
					screenState != 5 &&
					screenState != 6 &&
					screenState != 7 &&
					screenState != 9 &&
					screenState != 12 )
				{
					textBuffer2.setLength( 0 );			
					textBuffer2.append( screenNames[13] );
					fontMain14.drawText(
						graphics,
						textBuffer2,
						originX + backgroundWidth - backLabelWidth - 2,
						originY + backgroundHeight - 14,
						0 );
				}
			} else
			{
				textBuffer2.setLength( 0 );			
				textBuffer2.append( screenNames[12] );
				fontMain14.drawText(
					graphics,
					textBuffer2,
					originX + backgroundWidth - exitLabelWidth - 2,
					originY + backgroundHeight - 14,
					0 );
			}
			
			// screen rendering
			switch( screenState )
			{
				// main menu
				case( 0 ):
					drawOptionList( graphics, itemCount, mainMenuCursor, mainMenuItems, itemYPositions );
					drawTitle( graphics, screenNames[0] );
				break;				
				// new game / continue
				case( 1 ):
					drawOptionList( graphics, newMenuCount, newMenuCursor, newMenuItems, newMenuYPositions );
					drawTitle( graphics, screenNames[2] );
				break;
				// quick match menu
				case( 2 ):
					// This paint is what sets visibleRows, so update's cursor wrapping follows
					// whatever it last decided.
					if( bonusUnlocked && screenState == 2 )
					{
						visibleRows = 4;
					} else
					{
						visibleRows = 3;
					}
					drawQuickMatchMenu( graphics );
					drawTitle( graphics, screenNames[2] );
				break;
				// team selection
				case( 3 ):
				{
					drawTitle( graphics, selectMenuItems[0] );
					
					// The button sprite switches to its pressed frame while either fire key is
					// held.
					if( !isHeld( 256 ) && !isHeld( 65536 ) )
					{
						spriteSheet.getSubImage(9).draw(
							graphics,
							originX + 44,
							originY + 29 );						
					}
					else
					{
						spriteSheet.getSubImage(8).draw(
							graphics,
							originX + 44,
							originY + 29 );						
					}
					
					// team icon
					spriteSheet.getSubImage(10 + selectedIndex).draw(
						graphics,
						originX + 49,
						originY + 34 );

					// label background
					graphics.setColor( 0x235a30 ); 
					// Three stacked fills draw the bordered bar behind the team name.
					graphics.fillRect( originX + 1, originY + 68, 126, 18 );

					graphics.setColor( 0xfff600 ); 
					graphics.fillRect( originX + 1, originY + 69, 126, 16 );

					graphics.setColor( 0x27c140 );
					graphics.fillRect( originX + 1, originY + 71, 126, 12 );	
			
					textBuffer2.setLength( 0 );
					textBuffer2.append( teamNames[ selectedIndex ] );
				
					// draw label
					fontMain14.drawText(
						graphics,
						textBuffer2,
						originX + backgroundWidth / 2,
						originY + 70,
						1 );
					
					// display team skill ratings
					for( int loopy = 0; loopy < 3; loopy++ )
					{
						graphics.setColor( 0x235726 ); // ui button border
						graphics.fillRect( originX + 1, originY + 92 + loopy * 17, 126, 16 );
						graphics.setColor( 0x2ac243 ); // ui button highlight
						graphics.fillRect( originX + 1, originY + 94 + loopy * 17, 126, 12 );	
		
						int limit = 0;
						switch( loopy )
						{
							case( 0 ):
								// Each rating is halved to a count of sprites from 20 onwards, 11
								// pixels apart; a rating of 7 shows 3.
								limit = 0 + ratingsA[ selectedIndex ] / 2;
							break;
							case( 1 ):
								limit = 0 + ratingsB[ selectedIndex ] / 2;
							break;
							case( 2 ):
								limit = 0 + ratingsC[ selectedIndex ] / 2;
							break;
						}
						
						// draw ratings
						for( int loopx = 0; loopx < limit; loopx++ )
						{
							spriteSheet.getSubImage(20 + loopx).draw(
								graphics,
								originX + 67 + loopx * 11,
								originY + 94 + loopy * 17 );
						}
				
						// draw skill text
						textBuffer2.setLength( 0 );
						textBuffer2.append( selectMenuItems[ 1 + loopy ] );
						fontMain14.drawText(
							graphics,
							textBuffer2,
							originX + 6,
							originY + 93 + loopy * 17,
							0 );
					}
						
					// left arrow
					spriteSheet.getSubImage(4).draw(
						graphics,
						originX + 6,
						originY + 28 );

					if( isHeld( 4 ) )
					{
						spriteSheet.getSubImage(6).draw(
							graphics,
							originX + 17,
							originY + 35 );
					}
					
					// right arrow
					spriteSheet.getSubImage(5).draw(
						graphics,
						originX + 90,
						originY + 28 );
					
					if( isHeld( 32 ) )
					{
						spriteSheet.getSubImage(7).draw(
							graphics,
							originX + 96,
							originY + 35 );
					}
				break;		
				}
				// options
				case( 4 ):
				{
					// The selected row is drawn twice, one pixel apart, which thickens its text.
					byte limit = (byte) optionLabels.length;
				
					for( int loopy = 0; loopy < limit; loopy++ )
					{
						// make shadow
						if( optionsCursor == loopy )
						{
							textBuffer2.setLength( 0 );
							textBuffer2.append( optionLabels[loopy] );
							fontMain14.drawText(
								canvas.graphics,
								textBuffer2,
								originX + ( labelX + 1 ),
								originY + ( labelStartY + labelSpacing * loopy ),
								0 );
						}

						textBuffer2.setLength( 0 );
						textBuffer2.append( optionLabels[loopy] );
						fontMain14.drawText(
							canvas.graphics,
							textBuffer2,
							originX + labelX,
							originY + ( labelStartY + labelSpacing * loopy ),
							0 );
					}
					drawTitle( graphics, screenNames[3] );
				break;	
				}
				// end screen
				case( 5 ):
				{
					drawTitle( graphics, endScreenItems[0] );
					textBuffer2.setLength( 0 );
					textBuffer2.append( endScreenItems[1] );
					// Boxes the second line at the centre: a dark rim 4 pixels wider on each side,
					// then a white fill 2 pixels wider, under the centred text.
					int textWidth = fontHighlight.measureWidth( textBuffer2 );
					graphics.setColor( 0x1d3f20 );
					graphics.fillRect(
						originX + backgroundWidth / 2 - textWidth / 2 - 4,
						originY + backgroundHeight / 2 - fontHighlight.lineHeight / 2 - 4,
						textWidth + 8,
						fontHighlight.lineHeight + 8 );
					graphics.setColor( 0xffffff );
					graphics.fillRect(
						originX + backgroundWidth / 2 - textWidth / 2 - 2,
						originY + backgroundHeight / 2 - fontHighlight.lineHeight / 2 - 2,
						textWidth + 4,
						fontHighlight.lineHeight + 4 );
					fontHighlight.drawText(
						graphics,
						textBuffer2,
						originX + backgroundWidth / 2,
						originY + backgroundHeight / 2 - fontHighlight.lineHeight / 2,
						1 );
				break;
				}
				// tournament bracket
				case( 6 ):
					drawTitle( graphics,  screenNames[7] );
					drawBracket(graphics);
				break;
				// match preview
				case( 7 ):
				// Match preview and quick-match preview share this layout; the header uses
				// matchMenuItems[tournamentStage] in a tournament and entry 3 otherwise.
				case( 9 ):
					drawTitle( graphics, screenNames[20] );
					graphics.setColor( 0x235a30 ); 
					graphics.fillRect( originX + 1, originY + 28, 126, 18 );

					graphics.setColor( 0xfff600 ); 
					graphics.fillRect( originX + 1, originY + 29, 126, 16 );

					graphics.setColor( 0x27c140 );
					graphics.fillRect( originX + 1, originY + 31, 126, 12 );	
			
					textBuffer2.setLength( 0 );
					if( inTournament )
					{
						textBuffer2.append( matchMenuItems[ tournamentStage ] );
					} else {
						textBuffer2.append( matchMenuItems[ 3 ] );
					}
					fontMain14.drawText(
						graphics,
						textBuffer2,
						originX + backgroundWidth / 2,
						originY + 30,
						1 );
						
					// draw match preview panels
					graphics.setColor( 0xfff600 );
					graphics.fillRect( originX + 1 , originY + 52, 44, 44 );
					graphics.setColor( 0x235726 );
					graphics.fillRect( originX + 1 , originY + 101, 44, 44 );
					graphics.fillRect( originX + 45 , originY + 52, 82, 44 );
					graphics.fillRect( originX + 45, originY + 101, 82, 44 );
					graphics.setColor( 0x2ac243 );
					graphics.fillRect( originX + 1 , originY + 54, 42, 40 );
					graphics.fillRect( originX + 1 , originY + 103, 42, 40 );
					
					// draw "vs." logo
					spriteSheet.getSubImage(36).draw(
						graphics,
						originX + 7,
						originY + 85 );
					
					// draw host/ opponent icons					
					spriteSheet.getSubImage(10 + selectedTeam).draw(
						graphics,
						originX + 6,
						originY + 63 );
					
					// Team icons come from sprites 10 onwards, indexed by team; the bracket's
					// first round uses a second set from 25.
					spriteSheet.getSubImage(10 + opponentIndex).draw(
						graphics,
						originX + 6,
						originY + 112 );

					// ratings
					for( int loopy = 0; loopy < 3; loopy++ )
					{
						graphics.setColor( 0x2ac243 );
						graphics.fillRect( originX + 45, originY + 54 + loopy * 14, 82, 12 );	
						graphics.fillRect( originX + 45, originY + 103 + loopy * 14, 82, 12 );
	
						int limit = 0;
						int limit2 = 0;
						
						switch( loopy )
						{
							case( 0 ):
								limit = 0 + ratingsA[ selectedTeam ] / 2;
								limit2 = 0 + ratingsA[ opponentIndex ] / 2;
							break;
							case( 1 ):
								limit = 0 + ratingsB[ selectedTeam ] / 2;
								limit2 = 0 + ratingsB[ opponentIndex ] / 2;
							break;
							case( 2 ):
								limit = 0 + ratingsC[ selectedTeam ] / 2;
								limit2 = 0 + ratingsC[ opponentIndex ] / 2;
							break;
						}
						
						for( int loopx = 0; loopx < limit; loopx++ )
						{
							spriteSheet.getSubImage(20 + loopx).draw(
								graphics,
								originX + 58 + loopx * 11,
								originY + 54 + loopy * 14 );
						}
						
						for( int loopx = 0; loopx < limit2; loopx++ )
						{
							spriteSheet.getSubImage(20 + loopx).draw(
								graphics,
								originX + 58 + loopx * 11,
								originY + 103 + loopy * 14 );
						}
					}
				break;				
				// leg selection
				case( 8 ):
				{
					// Leg selection always has three rows; the quick-match paint sets visibleRows
					// again when that screen returns.
					visibleRows = 3;
					for( int loopy = 0; loopy < 3; loopy++ )
					{
						if( quickMenuCursor == loopy )
						{
							graphics.setColor( 0xffff00 );
						} else {
							graphics.setColor( 0x235726 ); // ui button border
						}
				
						graphics.fillRect( originX + 1, originY + 44 + loopy * 24, 126, 16 );
						graphics.setColor( 0x2ac243 ); // ui button highlight
						graphics.fillRect( originX + 1, originY + 46 + loopy * 24, 126, 12 );	
						textBuffer2.setLength( 0 );
						textBuffer2.append( quickMenuItems[loopy] );
				
						fontMain14.drawText(
							graphics,
							textBuffer2,
							originX + 13,
							originY + 45 + loopy * 24,
							0 );
					}
					
					// A leg whose counts are both zero shows no score, matching the unplayed test
					// in update.
					if (matchGoalsA != 0 || matchGoalsB != 0)
					{
						textBuffer2.setLength( 0 );
						textBuffer2.append( "" + matchGoalsA + scoreSeparator + matchGoalsB );
						fontMain14.drawText(
							graphics,
							textBuffer2,
							originX + 90,
							originY + 45,
							0 );
					}
					
					if (matchGoalsC != 0 || matchGoalsD != 0)
					{
						textBuffer2.setLength( 0 );
						textBuffer2.append( "" + matchGoalsC + scoreSeparator + matchGoalsD );
						fontMain14.drawText(
							graphics,
							textBuffer2,
							originX + 90,
							originY + 69,
							0 );
					}

					if (matchGoalsE != 0 || matchGoalsF != 0)
					{
						textBuffer2.setLength( 0 );
						textBuffer2.append( "" + matchGoalsE + scoreSeparator + matchGoalsF );
						fontMain14.drawText(
							graphics,
							textBuffer2,
							originX + 90,
							originY + 93,
							0 );
					}
					
					// score box
					graphics.setColor( 0x23572e );
					graphics.fillRect( originX + 72, originY + 120, 47, 16 );
					graphics.setColor( 0x2ac243 );
					graphics.fillRect( originX + 74, originY + 122, 43, 12 );	
					
					// Previews the stage score with finishMatch's formula applied to the leg
					// points so far. For example, legs worth 600 and 200, rankDiff 1 and hard give
					// 800 × 1 × 4 = 3200.
					int totalRoundScore = roundScoreA + roundScoreB + roundScoreC;
					int timesDifficulty = 1;
					
					switch(stageIndex)
					{
						case 0: //easy
							timesDifficulty = 1; 
						break;
						case 3: //normal
							timesDifficulty = 2;
						break;
						case 6: //hard
							timesDifficulty = 4;
						break;
					}
					
					// determine score adjustment: strength difference
					int rankDiff = 0;	
					rankDiff = teamRatings[opponentIndex] - teamRatings[selectedTeam];
					rankDiff++;
					if( rankDiff < 1 )
						rankDiff = 1;
					
					int displayScore = totalRoundScore * rankDiff * timesDifficulty;

					textBuffer2.setLength( 0 );
					textBuffer2.append( displayScore );
					fontMain14.drawText(
						graphics,
						textBuffer2,
						originX + 76,
						originY + 121,
						0 );
						
					drawTitle( graphics, screenNames[1] );
				break;
				}
				// difficulty
				case( 11 ):
					drawOptionList( graphics, difficultyCount, difficultyCursor, diffMenuItems, difficultyYPositions );
					drawTitle( graphics, screenNames[2] );
				break;
				// match report
				case( 12 ):
				{
					drawTitle( graphics, screenNames[9] );

					for( int loopy = 0; loopy < 3; loopy++ )
					{
						graphics.setColor( 0x235726 ); // ui button border
						graphics.fillRect( originX + 1, originY + 44 + loopy * 24, 126, 16 );
						graphics.setColor( 0x2ac243 ); // ui button highlight
						graphics.fillRect( originX + 1, originY + 46 + loopy * 24, 126, 12 );	
						textBuffer2.setLength( 0 );
						textBuffer2.append( quickMenuItems[loopy] );
				
						fontMain14.drawText(
							graphics,
							textBuffer2,
							originX + 13,
							originY + 45 + loopy * 24,
							0 );
					}
					
					// display 1st leg
					textBuffer2.setLength( 0 );
					textBuffer2.append( "" + matchGoalsA + scoreSeparator + matchGoalsB  );
					fontMain14.drawText(
						graphics,
						textBuffer2,
						originX + 90,
						originY + 45,
						0 );

					// display 2nd leg
					textBuffer2.setLength( 0 );
					textBuffer2.append( "" + matchGoalsC  + scoreSeparator + matchGoalsD );
					fontMain14.drawText(
						graphics,
						textBuffer2,
						originX + 90,
						originY + 69,
						0 );

					// display 3rd leg
					textBuffer2.setLength( 0 );
					textBuffer2.append( "" + matchGoalsE + scoreSeparator + matchGoalsF );
					fontMain14.drawText(
						graphics,
						textBuffer2,
						originX + 90,
						originY + 93,
						0 );
					
					// score box
					graphics.setColor( 0x23572e );
					graphics.fillRect( originX + 72, originY + 120, 47, 16 );
					graphics.setColor( 0x2ac243 );
					graphics.fillRect( originX + 74, originY + 122, 43, 12 );	
					
					// The report shows the scaled score and place of the stage just played, chosen
					// by tournamentStage.
					int stageScore = 0;
					
					switch( tournamentStage )
					{
						case( 0 ):
							stageScore = stageScoreA;
						break;
						case( 1 ):
							stageScore = stageScoreB;
						break;
						case( 2 ):
							stageScore = stageScoreC;
						break;
					}
					
					textBuffer2.setLength( 0 );
					textBuffer2.append( stageScore );
					fontMain14.drawText(
						graphics,
						textBuffer2,
						originX + 76,
						originY + 121,
						0 );
						
					// get latest star rating
					int placeCurrent = 0;
					
					switch( tournamentStage )
					{
						case( 0 ):
							placeCurrent = placeA;
						break;
						case( 1 ):
							placeCurrent = placeB;
						break;
						case( 2 ):
							placeCurrent = placeC;
						break;
					}
					
					int starX = 0;
					int starY = 0;					
					int starFrame = 0;
					// Place 0 draws frame 0 at x 39; places 1 to 3 draw frames 1 to 3 at x 32.
					switch( placeCurrent )
					{
						case( 0 ):
							starX = 39;
							starY = 116;
							starFrame = 0;
						break;
						case( 1 ):
							starX = 32;
							starY = 116;	
							starFrame = 1;
						break;
						case( 2 ):
							starX = 32;
							starY = 116;	
							starFrame = 2;
						break;
						case( 3 ):
							starX = 32;
							starY = 116;
							starFrame = 3;
						break;
					}
					
					// render star rating
					if( ( stillInTournament && starFrame != 0 ) || !stillInTournament )
					{
						// Frame 0 is drawn only once the tournament has ended, so a continuing
						// tournament with no place shows no star.
						spriteSheet.getSubImage(37 + starFrame).draw(
							graphics,
							originX + starX,
							originY + starY ); 
					}

					// render bonus count
					if( doubledLegCount > 0 )
					{
						// Shown only when at least one leg since the last report had a zero second
						// count.
						spriteSheet.getSubImage(43).draw(
							graphics,
							originX + 1,
							originY + 112 );
						
						// draw "x"
						textBuffer2.setLength( 0 );
						textBuffer2.append( "x" );
						smallFont.drawText(
							graphics,
							textBuffer2,
							originX + 29,
							originY + 115,
							0 );
						
						textBuffer2.setLength( 0 );
						textBuffer2.append( doubledLegCount );
						// draw count
						fontMain14.drawText(
							graphics,
							textBuffer2,
							originX + 33,
							originY + 111,
							0 );
					}
					// Shown only while bonusShown is true, which the report's timer in update
					// clears after 66 units of now.
					if( bonusUnlocked && bonusShown ) 
					{
						// unlock message
						graphics.setColor( 0x1d3f20 );
						graphics.fillRect( originX + 2, originY + 32, 124, 45 );
						graphics.setColor( 0xffffff );
						graphics.fillRect( originX + 4, originY + 34, 120, 41 );
						
						textBuffer2.setLength( 0 );
						textBuffer2.append( endScreenUnlockItems[0] );
						fontHighlight.drawText(
							graphics,
							textBuffer2,
							originX + backgroundWidth / 2,
							originY + 35,
							1 );

						textBuffer2.setLength( 0 );
						textBuffer2.append( endScreenUnlockItems[1] );
						fontHighlight.drawText(
							graphics,
							textBuffer2,
							originX + backgroundWidth / 2,
							originY + 48,
							1 );

						textBuffer2.setLength( 0 );
						textBuffer2.append( endScreenUnlockItems[2] );
						fontHighlight.drawText(
							graphics,
							textBuffer2,
							originX + backgroundWidth / 2,
							originY + 61,
							1 );
					}
				break;			
				}
				// game menu
				case( 13 ):
					drawOptionList( graphics, gameMenuCount, gameMenuCursor, gameMenuItems, gameMenuYPositions );
					drawTitle( graphics, screenNames[1] );
				break;
				// help screen
				case( 14 ):
				{
					graphics.setColor( 0x23572e ); 
					graphics.fillRect( originX + 18, originY + 36, 93, 2 );
					graphics.fillRect( originX + 18, originY + 133, 93, 2 );
					
					graphics.setColor( 0x265f3c ); 
					graphics.fillRect( originX + 18, originY + 38, 93, 95 );
						
					if( helpScrollOffset != 0 )
					{
						spriteSheet.getSubImage(41).draw(
							graphics,
							originX + 60,
							originY + 26 );
					}
					
					// The down arrow is hidden only at the exact bottom offset, helpScrollMax line
					// heights.
					if( helpScrollOffset != helpScrollMax * smallFont.lineHeight )
					{
						spriteSheet.getSubImage(42).draw(
							graphics,
							originX + 60,
							originY + 137 );
					}
					
					drawTitle( graphics, screenNames[4] );
					
					textBuffer2.setLength( 0 );
					textBuffer2.append( helpText );
					
					smallFont.drawClippedText(
						graphics,
						textBuffer2,
						originX + 19,
						originY + 39 - helpScrollOffset,
						92,
						helpScrollOffset / smallFont.lineHeight, // first line shown
						8 );
					
					// Recomputed after each draw from the line count smallFont holds minus the
					// lines that fit in 85 pixels. With lineHeight 10 and 20 lines, 8 fit and the
					// maximum is 12 lines, 120 pixels.
					helpScrollMax = smallFont.lineCount - 85 / smallFont.lineHeight;
					smallFont.reset();
				break;
				}
				// highscore table
				case( 15 ):
				{
					graphics.setColor( 0x235726 ); // ui button border
					graphics.fillRect( originX + 1, originY + 30, 126, 16 );
					graphics.setColor( 0x2ac243 ); // ui button highlight
					graphics.fillRect( originX + 1, originY + 32, 126, 12 );

					textBuffer2.setLength( 0 );
					textBuffer2.append( messages[1] );
					fontMain14.drawText(
						graphics,
						textBuffer2,
						originX + backgroundWidth / 2,
						originY + 31,
						1 );
					
					drawTitle( graphics, screenNames[5] );

					for( int loopy = 0; loopy < 5; loopy++ )
					{
						// Only the top three rows get a place sprite, 44 to 46.
						if( loopy == 0 || loopy == 1 || loopy == 2 )
						{
							spriteSheet.getSubImage(44 + loopy).draw(
								graphics,
								originX + 5,
								originY + 67 + loopy * 13,
								0 );
						}

						// draw initials
						textBuffer2.setLength( 0 );
						// Initials are stored as ints and cast back to characters for display.
						textBuffer2.append( (char) scores[loopy][0] );
						textBuffer2.append( (char) scores[loopy][1] );
						textBuffer2.append( (char) scores[loopy][2] );
						fontMain14.drawText(
							graphics,
							textBuffer2,
							originX + 38,
							originY + 65 + loopy * 13,
							0 );
							
						// draw score
						textBuffer2.setLength( 0 );
						textBuffer2.append( scores[loopy][3] );
						fontMain14.drawText(
							graphics,
							textBuffer2,
							originX + 81,
							originY + 65 + loopy * 13,
							0 );
												
						// draw position
						textBuffer2.setLength( 0 );
						textBuffer2.append( loopy + 1 );
						fontMain14.drawText(
							graphics,
							textBuffer2,
							originX + 20,
							originY + 65 + loopy * 13,
							0 );
					}
					
					// score field titles
					textBuffer2.setLength( 0 );
					textBuffer2.append( messages[2] );
					fontMain14.drawText(
						graphics,
						textBuffer2,
						originX + 33,
						originY + 52,
						0 );
					
					textBuffer2.setLength( 0 );
					textBuffer2.append( messages[3] );
					fontMain14.drawText(
						graphics,
						textBuffer2,
						originX + 79,
						originY + 52,
						0 );
				break;				
				}
				// sound prompt
				case( 16 ):
				{
					textBuffer2.setLength( 0 );
					textBuffer2.append( messages[0] );
					fontMain14.drawText(
						graphics,
						textBuffer2,
						originX + backgroundWidth / 2,
						originY + 68,
						1 );

					graphics.setColor( 0xffffff );
					graphics.fillRect( originX + 33, originY + 82, 63, 17 );

					graphics.setColor( 0x23572e );
					graphics.fillRect( originX + 34, originY + 83, 30, 15 );
					graphics.fillRect( originX + 65, originY + 83, 30, 15 );

					// The choice picked by the last held key is drawn in fontMain14 and the other
					// in fontHighlight: left gives sound mode 1, which draws messages[4] in
					// fontMain14.
					if( sound.soundMode == 0 )
					{
						textBuffer2.setLength( 0 );
						textBuffer2.append( messages[4] );
						fontHighlight.drawText(
							graphics,
							textBuffer2,
							originX + 49,
							originY + 84,
							1 );
						textBuffer2.setLength( 0 );
						textBuffer2.append( messages[5] );
						fontMain14.drawText(
							graphics,
							textBuffer2,
							originX + 80,
							originY + 84,
							1 );
					} else
					{
						textBuffer2.setLength( 0 );
						textBuffer2.append( messages[4] );
						fontMain14.drawText(
							graphics,
							textBuffer2,
							originX + 49,
							originY + 84,
							1 );
						textBuffer2.setLength( 0 );
						textBuffer2.append( messages[5] );
						fontHighlight.drawText(
							graphics,
							textBuffer2,
							originX + 80,
							originY + 84,
							1 );
					}
					drawTitle( graphics, screenNames[3] );
				break;
				}
				// score entry screen
				case( 17 ):
				{
					graphics.setColor( 0x235726 ); // ui button border
					graphics.fillRect( originX + 1, originY + 81, 126, 16 );
					graphics.setColor( 0x2ac243 ); // ui button highlight
					graphics.fillRect( originX + 1, originY + 83, 126, 12 );	

					drawTitle( graphics, screenNames[6] );

					// highlighted initial
					graphics.setColor( 0xffff00 );
					// Each initial cell is 15 pixels wide, so the highlight box and the arrows
					// below move by 15 per cursor step.
					graphics.fillRect( originX + 42 + initialsCursor * 15, originY + 81, 15, 16 );
						
					graphics.setColor( 0x1d3f20 );
					graphics.fillRect( originX + 43 + initialsCursor * 15, originY + 83, 13, 12 );	
					
					// separated component initials
					textBuffer2.setLength( 0 );
					textBuffer2.append( ( (char) initialLetter1 ) + " " );						
					fontMain14.drawText(
						graphics,
						textBuffer2,
						originX + 45,
						originY + 82,
						0 );
						
					textBuffer2.setLength( 0 );
					textBuffer2.append( ( (char) initialLetter2 ) + " " );						
					fontMain14.drawText(
						graphics,
						textBuffer2,
						originX + 60,
						originY + 82,
						0 );
					
					textBuffer2.setLength( 0 );
					textBuffer2.append( (char) initialLetter3 );						
					fontMain14.drawText(
						graphics,
						textBuffer2,
						originX + 75,
						originY + 82,
						0 );
					
					// draw arrows
					spriteSheet.getSubImage(41).draw(
						graphics,
						originX + 45 + initialsCursor * 15,
						originY + 73 );	

					spriteSheet.getSubImage(42).draw(
						graphics,
						originX + 45 + initialsCursor * 15,
						originY + 98 );	
				break;
				}
				// about screen
				case( 18 ):
				{
					graphics.setColor( 0x23572e ); 
					graphics.fillRect( originX + 18, originY + 36, 93, 2 );
					graphics.fillRect( originX + 18, originY + 133, 93, 2 );
					
					graphics.setColor( 0x265f3c ); 
					graphics.fillRect( originX + 18, originY + 38, 93, 95 );

					if (aboutScrollOffset != 0)
					{
						spriteSheet.getSubImage(41).draw(
								graphics,
								originX + 60,
								originY + 26 );
					}
					if (aboutScrollOffset != aboutScrollMax * smallFont.lineHeight)
					{
						spriteSheet.getSubImage(42).draw(
								graphics,
								originX + 60,
								originY + 137 );
					}
					
					drawTitle( graphics, screenNames[19] );
					
					textBuffer2.setLength( 0 );
					textBuffer2.append( aboutText );
					// append version
					textBuffer2.append( "Version " + versionString );
					smallFont.drawClippedText(
						graphics,
						textBuffer2,
						originX + 19,
						originY + 39 - aboutScrollOffset,
						92,
						aboutScrollOffset / smallFont.lineHeight, // first line shown
						8 );
					
					// Same maximum as the help screen; the appended version line is part of the
					// measured text.
					aboutScrollMax = smallFont.lineCount - 85 / smallFont.lineHeight;
					smallFont.reset();
				break;
				}
				// exit confirmation
				case( 19 ):
				{
					textBuffer2.setLength(0);
					textBuffer2.append( messages[8] );
					fontMain14.drawText(
							graphics,
							textBuffer2,
							originX + backgroundWidth / 2,
							originY + 68,
							1 );

					graphics.setColor( 0xffffff );
					graphics.fillRect( originX + 33, originY + 82, 63, 17 );

					graphics.setColor( 0x23572e );
					graphics.fillRect( originX + 34, originY + 83, 30, 15 );
					graphics.fillRect( originX + 65, originY + 83, 30, 15 );
					
					// Same font rule as the sound prompt: holding left sets exitChoiceYes and
					// draws messages[6] in fontMain14.
					if( !exitChoiceYes )
					{
						textBuffer2.setLength( 0 );
						textBuffer2.append( messages[6] );
						fontHighlight.drawText(
							graphics,
							textBuffer2,
							originX + 49,
							originY + 84,
							1 );						
						textBuffer2.setLength( 0 );
						textBuffer2.append( messages[7] );
						fontMain14.drawText(
							graphics,
							textBuffer2,
							originX + 80,
							originY + 84,
							1 );
					} else
					{
						textBuffer2.setLength( 0 );
						textBuffer2.append( messages[6] );
						fontMain14.drawText(
							graphics,
							textBuffer2,
							originX + 49,
							originY + 84,
							1 );
						textBuffer2.setLength( 0 );
						textBuffer2.append( messages[7] );
						fontHighlight.drawText(
							graphics,
							textBuffer2,
							originX + 80,
							originY + 84,
							1 );
					}					
					drawTitle( graphics,  screenNames[21] );
				break;
				}
				// new tournament confirmation
				case( 21 ):
				{
					textBuffer2.setLength( 0 );
					textBuffer2.append( messages[9] );
					// Starts messageLines line heights above the usual row, so each extra wrapped
					// line moves the text up by one line height.
					fontMain14.drawWrapped(
							graphics,
							textBuffer2,
							originX + backgroundWidth / 2,
							originY + 68 - messageLines * fontMain14.lineHeight,
							backgroundWidth - 15,
							0,
							true,
							true );

					graphics.setColor( 0xffffff );
					graphics.fillRect( originX + 33, originY + 82, 63, 17 );

					graphics.setColor( 0x23572e );
					graphics.fillRect( originX + 34, originY + 83, 30, 15 );
					graphics.fillRect( originX + 65, originY + 83, 30, 15 );
					
					if( !newTournamentChoiceYes )
					{
						textBuffer2.setLength( 0 );
						textBuffer2.append( messages[6] );
						fontHighlight.drawText(
							graphics,
							textBuffer2,
							originX + 49,
							originY + 84,
							1 );						
						textBuffer2.setLength( 0 );
						textBuffer2.append( messages[7] );
						fontMain14.drawText(
							graphics,
							textBuffer2,
							originX + 80,
							originY + 84,
							1 );
					} else
					{
						textBuffer2.setLength( 0 );
						textBuffer2.append( messages[6] );
						fontMain14.drawText(
							graphics,
							textBuffer2,
							originX + 49,
							originY + 84,
							1 );
						textBuffer2.setLength( 0 );
						textBuffer2.append( messages[7] );
						fontHighlight.drawText(
							graphics,
							textBuffer2,
							originX + 80,
							originY + 84,
							1 );
					}					
					drawTitle( graphics,  screenNames[23] );
				break;
				}
			}
					
			// language selection list
			if( screenState == 20 )
			{
				// State 20 has no case in the switch; its list reuses itemYPositions, whose five
				// positions give one row per language.
				drawOptionList( graphics, langCount, selectedLanguage, languageDisplayNames, itemYPositions );
				drawTitle( graphics, screenNames[22] );
			}	
		}
									
		/**
		 * Draws a title at the fixed header position in smallFont; it overwrites textBuffer2.
		 */
		private void drawTitle( Graphics graphics, String title )
		{
			textBuffer2.setLength( 0 );
			textBuffer2.append( title );
			
			smallFont.drawText(
				graphics,
				textBuffer2,
				originX + 25,
				originY + 7,
				0 );
		}
		
		/**
		 * Method renders a miniature graphical representation of the match bracket.
		 * Winners are displayed, and upcoming fixtures are highlighted whenever
		 * they involve the player;
		 * @param graphics display target.
		 */
		private static void drawBracket(Graphics graphics)
		{
			int columnOffset;
			
			// scroll the bracket to the current stage
			if( tournamentStage == 0 )
			{
				// Shifts the drawing left so the column of the current stage shows on the
				// background; the negative stage 0 offset moves it right instead.
				columnOffset = -20;
			} else if( tournamentStage == 1 )
			{
				columnOffset = 79;
			} else {
				columnOffset = 165;
			}

			// Every drawing below is moved by this translate and restored at the end; the two
			// calls must stay paired, since the translation stays on graphics.
			graphics.translate( -columnOffset, -42 );
			
			// first round: 8 teams
			for( int t = 0; t < 8; t += 2 )
			{
				graphics.setColor( 0x235a30 );
				// Each first-round pair occupies a 28-pixel row, with t / 2 giving rows 0 to 3.
				graphics.fillRect( originX + 65, originY + 90 + t / 2 * 28, 24, 2 );
				// user highlight
				if( ( teamSlots[t] == selectedTeam || teamSlots[t + 1] == selectedTeam ) && tournamentStage == 0 )
				{
					graphics.setColor( 0xfff600 );
					graphics.fillRect( originX + 12, originY + 77 + t / 2 * 28, 55, 28 );
				} 

				graphics.setColor( 0x235a30 );
				graphics.fillRect( originX + 14, originY + 79 + t / 2 * 28, 51, 24 );
				
				graphics.setColor( 0x2ac243 );
				graphics.fillRect( originX + 16, originY + 81 + t / 2 * 28, 47, 20 );

				// First-round icons come from the set at 25 onwards; later rounds use the set from
				// 10.
				spriteSheet.getSubImage(25 + teamSlots[t]).draw(
					graphics,
					originX + 19,
					originY + 84 + t / 2 * 28 );

				spriteSheet.getSubImage(25 + teamSlots[t + 1]).draw(
					graphics,
					originX + 43,
					originY + 84 + t / 2 * 28 );
			}
	
			// second round: 4 teams
			for( int t = 0; t < 4; t += 2 )
			{
				graphics.setColor( 0x235a30 );
				graphics.fillRect( originX + 89, originY + 104 + t / 2 * 56, 34, 2 );
				graphics.fillRect( originX + 165, originY + 104 + t / 2 * 56, 22, 2 );
				// user highlight
				if( ( roundWinners[t] == selectedTeam || roundWinners[t + 1] == selectedTeam ) && tournamentStage == 1 )
				{
					graphics.setColor( 0xfff600 );
					graphics.fillRect( originX + 121, originY + 72 + t / 2 * 61, 46, 61 );
				}	

				graphics.setColor( 0x235a30 );
				graphics.fillRect( originX + 123, originY + 74 + t / 2 * 61, 42, 57 );
				
				graphics.setColor( 0x2ac243 );
				graphics.fillRect( originX + 125, originY + 76 + t / 2 * 61, 38, 53 );
				
				// if team is listed, show team
				if( roundWinners[0] != -1 )
				{
					// advanceRound fills all four entries together and resetTournament clears them
					// together, so the first entry decides for the whole round. For t of 0 and 2,
					// t * 61 / 2 and t / 2 * 61 both give 0 and 61.
					spriteSheet.getSubImage(10 + roundWinners[t]).draw(
						graphics,
						originX + 128,
						originY + 79 + t * 61 / 2 );
				
					spriteSheet.getSubImage(10 + roundWinners[t + 1]).draw(
						graphics,
						originX + 128,
						originY + 104 + t * 61 / 2 );
				} else {
					// not decided yet: placeholders
					graphics.setColor( 0x235a30 );
					graphics.fillRect( originX + 128, originY + 79 + t / 2 * 61, 32, 22 );
					graphics.fillRect( originX + 128, originY + 104 + t / 2 * 61, 32, 22 );

					spriteSheet.getSubImage(35).draw(
						graphics,
						originX + 140,
						originY + 82 + t * 61 / 2 );

					spriteSheet.getSubImage(35).draw(
						graphics,
						originX + 140,
						originY + 108 + t * 61 / 2 );
				}
			}

			// connecting lines
			graphics.setColor( 0x235a30 );
			graphics.fillRect( originX + 187, originY + 132, 22, 3 );
			graphics.fillRect( originX + 185, originY + 106, 2, 54 );
			graphics.fillRect( originX + 87, originY + 92, 2, 26 );
			graphics.fillRect( originX + 87, originY + 148, 2, 26 );
			
			// final round outer
			graphics.setColor( 0xfff600 );
			graphics.fillRect( originX + 207, originY + 103, 46, 61 );
			// final round inner
			graphics.setColor( 0x235a30 );
			graphics.fillRect( originX + 209, originY + 105, 42, 57 );
			graphics.setColor( 0x2ac243 );
			graphics.fillRect( originX + 211, originY + 107, 38, 53 );	

			// if team is listed, show team
			if( finalWinners[0] != -1 )
			{
				// Finalists appear once advanceRound has filled finalWinners; until then the final
				// box shows no icons.
				spriteSheet.getSubImage(10 + finalWinners[0] ).draw(
					graphics,
					originX + 214,
					originY + 110 );
					
				spriteSheet.getSubImage(10 + finalWinners[1]).draw(
					graphics,
					originX + 214,
					originY + 135 );
			}
			
			// Undoes the translate from the start.
			graphics.translate( columnOffset, 42 );
		}
		
		/**
		 * finishMatch reads matchMode to know which leg was played. The splash is drawn
		 * before control passes on. Actions 1 to 3 open legs 0 to 2, 4 resumes, 6 opens index 4
		 * and 5 starts the special match.
		 */
		private void selectAction()
		{
			// set last action hooks
			matchMode = menuAction;
			
			drawSplash( canvas.graphics );
			
			switch( menuAction )
			{
				case( 1 ):
					loader.switchScreen( false, 0 );
					return;
				case( 2 ):
					loader.switchScreen( false, 1 );
					return;	
				case( 3 ):
					loader.switchScreen( false, 2 );
					return;	
				case( 4 ):
					loader.switchScreen( true, 0 );
					return;	
				case( 5 ):
					// Case 5 breaks rather than returns; either way the method ends here.
					loader.startFreshGame();
					break;
				case( 6 ):
					loader.switchScreen( false, 4 );
					return;
			}	
		}
		
		private static boolean isOdd( int value )
		{ 
			// Any non-zero remainder counts as odd, including -1 for negative odd values.
			if( value%2==0 )
				return false;
			else
				return true;
		}

		/**
		 * Determines opposite team index of user selected team.
		 * 
		 * @return index of opponent team for user team.
		 */
		private int pickOpponent()
		{
			// Stays 0 when the team is not found, so the partner of slot 0 is returned.
			int index = 0;
			
			if( tournamentStage == 0 ) 
			{
				// find current slot in match bracket
				for( int loopy = 0; loopy < 8; loopy++ )
				{
					// Pairs are slots 0-1, 2-3, 4-5 and 6-7; a team in slot 5 meets slot 4, one in
					// slot 2 meets slot 3.
					if( teamSlots[loopy] == selectedTeam )
					{
						index = loopy;
					}
				}
				
				// opponent is the other team of the pair
				if( isOdd(index) )
					return teamSlots[index-1]; else
					return teamSlots[index + 1];
			} else if( tournamentStage == 1 )
			{
				// find current slot in match bracket
				for( int loopy = 0; loopy < 4; loopy++ )
				{
					if( roundWinners[loopy] == selectedTeam )
					{
						index = loopy;
					}
				}
				
				// opponent is the other team of the pair
				if( isOdd(index) )
					return roundWinners[index -1];
				else
					return roundWinners[index + 1];
					
			} else if( tournamentStage == 2 )
			{
				// In the final the opponent is whichever finalist is not selectedTeam.
				if( ( finalWinners[0] == selectedTeam ) )
				{
					return finalWinners[1];
				} else {
					return finalWinners[0];
				} 
				
			}
			// Any other stage gives team 0.
			return 0;
		}
			
		/**
		 * Method sets up all variables for beginning new tournament.
		 */
		private void resetTournament()
		{
			// Empties the bracket with the -1 markers that drawBracket checks, and zeroes all leg
			// scores.
			stillInTournament = false;
			matchDone = false;
			
			totalScore = 0;
			roundScoreA = 0;
			roundScoreB = 0;
			roundScoreC = 0;
			pendingRetry = false;
			
			// set round
			tournamentStage = 0;
			// empty bracket
			for( int loopy = 0; loopy < 8; loopy++ )
			{
				// -1 marks an empty slot; drawBracket shows placeholders while roundWinners[0]
				// holds it and leaves the final box empty while finalWinners[0] holds it.
				teamSlots[loopy] = -1;
			}
						
			for( int loopy = 0; loopy < 4; loopy++ )
			{
				roundWinners[loopy] = -1;
			}
			
			for( int loopy = 0; loopy < 2; loopy++ )
			{
				finalWinners[loopy] = -1;
			}
			
			// reset match leg scores
			matchGoalsA = 0;
			matchGoalsB = 0;
			matchGoalsC = 0;
			matchGoalsD = 0;
			matchGoalsE = 0;
			matchGoalsF = 0;
		}
		
		/**
		 * Prepares a new tournament after the team has been selected.
		 */
		private void startNewGame()
		{
			// clear old values reset match
			resetTournament();
			
			// clear old
			placeA = 0;
			placeB = 0;
			placeC = 0;
			
			roundScoreA = 0;
			roundScoreB = 0;
			roundScoreC = 0;
			
			totalScore = 0;
			stageScoreA = 0;
			stageScoreB = 0;
			stageScoreC = 0;
			
			// pick 8 random teams without duplicates
			for( int loopy = 0; loopy < 8; loopy++ )
			{
				// Fills eight distinct teams from 0 to 9: a duplicate is replaced by the next
				// number, wrapping from 9 to 0, and the scan of earlier slots repeats until none
				// matches. For example, with 3 and 4 taken, a draw of 3 becomes 4 and then 5.
				int newTeam = randomInt( 10 );
				boolean unique = false;
				
				if( loopy != 0 )
				{
					while( !unique )
					{
						unique = true;
						for( int loopx = 0; loopx < loopy; loopx++ )
						{
							// duplicate? try the next team
							if( newTeam == teamSlots[loopx] )
							{
								unique = false;
								if( newTeam < 9 )
									newTeam++;
								else newTeam = 0;
							}
						}
					}
				}
				teamSlots[loopy] = newTeam;
			}
						
			boolean teamAdded = false;
			// search for user team in set
			for( int loopx = 0; loopx < 8; loopx++ )
			{
				if( teamSlots[loopx] == selectedTeam )
				{
					teamAdded = true;
				}
			}
							
			// set user team id if not added
			if( false == teamAdded )
			{
				// If the selected team was not drawn it replaces a random slot; the team it
				// overwrites drops out, so the eight stay distinct.
				teamSlots[ randomInt( 8 ) ] = selectedTeam;
			}

			// redraw
			loader.setProgressTotal( 3 );
			drawSplash( canvas.graphics );
			canvas.flushGraphics();
			loader.advanceProgress();
					
			// store current round index
			saveIntToStore( tournamentStage,"cR" );
			loader.advanceProgress();
			saveGame();
			loader.advanceProgress();
		}
		
		/**
		 * Advances to the next stage
		 */
		private void advanceRound()
		{
			roundScoreA = 0;
			roundScoreB = 0;
			roundScoreC = 0;

			// reset match scores
			matchGoalsA = 0;
			matchGoalsC = 0;
			matchGoalsE = 0;
			matchGoalsB = 0;
			matchGoalsD = 0;
			matchGoalsF = 0;
									
			// declare winners of match bracket
			if( tournamentStage == 0 )
			{
				// advance qtr to semi-final
				for( int loopy = 0; loopy < 8; loopy += 2 )
				{
					// Pairs without the selected team are decided at random: team A wins when
					// randomInt(25 + strength of B - strength of A) is under 16. Equal strengths
					// draw from randomInt(25); a stronger B enlarges the range, so the same 0 to
					// 15 wins for A become a smaller share.
					if( ( teamSlots[loopy] != selectedTeam ) && (teamSlots[ loopy+1] != selectedTeam ) )
					{
						// get team A strength
						int teamAstrength = teamStrength[ teamSlots[loopy] ];
						//calculate result
						int resultA = randomInt( 25 + ( teamStrength[teamSlots[ loopy+1 ]] - teamAstrength ) );

						if( resultA < 16 )
						{
							// team A win
							roundWinners[ loopy/2 ] = teamSlots[loopy];
						} else
						{
							// team B win
							roundWinners[ loopy/2 ] = teamSlots[loopy+1];					
						}						
					} else
					{
						// user team goes through
						roundWinners[ loopy/2 ] = selectedTeam;
					}		
				}
			} else if( tournamentStage == 1 )
			{
				//semi-final to final
				for( int loopy = 0; loopy < 4; loopy += 2 )
				{
					if( ( roundWinners[loopy] != selectedTeam ) && (roundWinners[ loopy+1] != selectedTeam ) )
					{
						// get team A strength
						int teamAstrength =  teamStrength[ roundWinners[loopy] ];
						//calculate result
						int resultB = randomInt( 25+(  teamStrength[ roundWinners[loopy+1]] - teamAstrength ) );

						// Semi-finals use the same draw with a threshold of 13 instead of 16.
						if( resultB < 13 )
						{
							// team A win
							finalWinners[ loopy/2 ] = roundWinners[loopy];
						} else
						{
							finalWinners[ loopy/2 ] = roundWinners[loopy+1];
						}						
					} else
					{
						// user team goes through
						finalWinners[ loopy/2 ] = selectedTeam;
					}	
				}
			}
			// The stage goes from 0 to 1 after the first round and from 1 to 2 after the
			// semi-finals; it is saved under "cR" with the game.
			tournamentStage++;
			// store and save
			saveIntToStore( tournamentStage,"cR" );
			saveGame();
		}
		
		// set current score entry to measured values
		private void storeCurrentEntry()
		{
			// Writes the entered initials into the row recordScore picked; the score itself is
			// already in that row.
			scores[lastScoreRow][0] = initialLetter1;
			scores[lastScoreRow][1] = initialLetter2;
			scores[lastScoreRow][2] = initialLetter3;
		}
		
		/**
		 * Inserts totalScore into the five-row table, kept highest first, and returns whether it
		 * got in; the new row's initials start as spaces for entry. The score enters the last row
		 * and climbs past every row it equals or beats, each passed row moving down one. Example:
		 * rows 500, 400, 300, 200, 100 and a total of 350 end as 500, 400, 350, 300, 200 with
		 * lastScoreRow 2.
		 */
		private boolean recordScore()
		{

			// only save top 5 scores
			if( scores[4][3] <= totalScore )
			{
				// replace lowest value
				scores[4][3] = totalScore;
				scores[4][0] = ' ';
				scores[4][1] = ' ';
				scores[4][2] = ' ';
				lastScoreRow = 4;
				for( int loopy = 1; loopy < 5; loopy ++ )
				{
					if( totalScore >= scores[4-loopy][3] )
					{	
						// shift the higher entry down
						scores[4-(loopy-1)][3] = scores[4-(loopy)][3];
						scores[4-(loopy-1)][0] = scores[4-(loopy)][0];
						scores[4-(loopy-1)][1] = scores[4-(loopy)][1];
						scores[4-(loopy-1)][2] = scores[4-(loopy)][2];

						// move new score up
						scores[4-(loopy)][3] = totalScore;
						scores[4-(loopy)][0] = ' ';
						scores[4-(loopy)][1] = ' ';
						scores[4-(loopy)][2] = ' ';
						lastScoreRow = 4 - (loopy);
					}
				}
				return true;
			} else {
				// A total below the last row leaves the table unchanged.
				lastScoreRow = 0;
				return false;
			}
		}

		// store high scores
		private void saveScores()
		{
			// Writes the table as one record of 20 ints, row by row, into a newly created "score"
			// store, then sets "sF" to 69; any failure is swallowed, and the store is closed in
			// every case.
			RecordStore store = null;
			ByteArrayOutputStream collector;
			DataOutputStream shifter;
			
			try
			{
				try
				{
					// Deleting first means the new store has no record 1, so setRecord throws and
					// addRecord creates it; in a new record store the first record ID is 1.
					RecordStore.deleteRecordStore( "score" );
				} catch( RecordStoreNotFoundException e ){}

				store = RecordStore.openRecordStore( "score", true );
				collector = new ByteArrayOutputStream();
				shifter = new DataOutputStream( collector );

				// store integer values to stream
				for( int loopy = 0; loopy < 5; loopy++ )
				{
					for( int loopx = 0; loopx < 4; loopx++ )
					{
						shifter.writeInt( scores[loopy][loopx] );
					}
				}			
				shifter.flush();
				byte[] b = collector.toByteArray();
				
				try
				{
					store.setRecord( 1, b, 0, b.length );
				} catch( InvalidRecordIDException e )
				{
					store.addRecord( b, 0, b.length );
				}

				// mark scores as saved
				saveIntToStore( 69,"sF");
				shifter.close();
				collector.close();
				
			} catch( Exception ourException )
			{
			} finally {
				try { if( store != null ) store.closeRecordStore();
				} catch( Exception ourException ){}
			}
		}

		// load highscores
		private void loadScores()
		{
			RecordStore recordStore = null;
			ByteArrayInputStream inputStream;
			DataInputStream inputParser;
			
			try
			{
				// Reads record 1 back in the order saveScores wrote it; a failure leaves the rows
				// read so far updated and the rest unchanged.
				recordStore = RecordStore.openRecordStore("score",true);
				inputStream = new ByteArrayInputStream( recordStore.getRecord( 1	) );
				inputParser = new DataInputStream( inputStream ); 

				for( int loopy = 0; loopy < 5; loopy++ )
				{
					for( int loopx = 0; loopx < 4; loopx++ )
					{
						scores[loopy][loopx] = inputParser.readInt();
					}
				}

				inputParser.close();
				inputStream.close();
			} catch( Exception ourException )
			{
			} finally {
				try { if( recordStore != null ) recordStore.closeRecordStore();
				} catch( Exception ourException ){}
			}
		}
		

		// draw quick match menu
		private void drawQuickMatchMenu(Graphics graphics)
		{
			// Sprite 2 marks the cursor row and sprite 1 the others, as in drawOptionList.
			for( int loopy = 0; loopy < visibleRows; loopy++ )
			{
				if( quickMenuCursor == loopy )
				{
					spriteSheet.getSubImage(2).draw(
						graphics,
						originX + 3,
						originY + rowYPositions[loopy]);
				} else
				{
					spriteSheet.getSubImage(1).draw(
						graphics,
						originX + 3,
						originY + rowYPositions[loopy]);
				}
		
				textBuffer2.setLength( 0 );
				textBuffer2.append( quickMenuItems[loopy] );
			
				// draw label
				fontMain14.drawText(
					graphics,
					textBuffer2,
					originX + backgroundWidth / 2,
					originY + rowYPositions[loopy] + 2,
					1 );
			}

			// locked item is shown in the highlight font
			if( visibleRows == 3 )
			{
				// The fourth row's frame is always the unselected sprite, since the cursor cannot
				// reach it.
				spriteSheet.getSubImage(1).draw(
					graphics,
					originX + 3,
					originY + rowYPositions[3] );
		
				textBuffer2.setLength( 0 );
				textBuffer2.append( quickMenuItems[3] );
			
				fontHighlight.drawText(
					graphics,
					textBuffer2,
					originX + backgroundWidth / 2,
					originY + rowYPositions[3] + 2,
					1 );
			}
		}
		
		// draw an option list
		private void drawOptionList(Graphics graphics, int count, int cursorPosition, String[] optionStrings, int[] yPositions )
		{
			// yPositions and optionStrings must each hold at least count entries.
			for( int loopy = 0; loopy < count; loopy++ )
			{
				// The row equal to cursorPosition gets sprite 2; a cursor outside 0 to count - 1
				// highlights none.
				if( cursorPosition == loopy )
				{
					spriteSheet.getSubImage(2).draw(
						graphics,
						originX + 3,
						originY + yPositions[loopy]);
				} else
				{
					spriteSheet.getSubImage(1).draw(
						graphics,
						originX + 3,
						originY + yPositions[loopy]);
				}
		
				textBuffer2.setLength( 0 );
				textBuffer2.append( optionStrings[loopy] );
			
				// draw label
				fontMain14.drawText(
					graphics,
					textBuffer2,
					originX + backgroundWidth / 2,
					originY + yPositions[loopy] + 2,
					1 );
			}
		}

		// update option menu strings based on current settings
		private void refreshOptionLabels()
		{
			// Builds the same texts update writes when a setting changes, so the two must stay in
			// step; volume 0 shows optionsMenuItems[0] instead of a percentage.
			optionLabels[MUSIC_ITEM] = ( sound.volume == 0 ) ?
				"" + optionsMenuItems[2]+ " : " + optionsMenuItems[0] :
				"" + optionsMenuItems[2]+ " : " + sound.volume + "%";
			
			optionLabels[LANG_ITEM] = ""
					+ optionsMenuItems[4]
					+ ": "
					+ languageDisplayNames[selectedLanguage];

			if (sound.soundMode != 0)
			{
				optionLabels[SFX_ITEM] = "" + optionsMenuItems[3]
						+ " : " + optionsMenuItems[1];
				return;
			}
			optionLabels[SFX_ITEM] = "" + optionsMenuItems[3]
					+ " : " + optionsMenuItems[0];
		}

		/**
		 * Sets the flag that makes update swallow the next key, which then restarts the music;
		 * sounds stop at once.
		 */
		@Override
		public final void pause()
		{
			awaitingResumeKey = true;
			sound.stopSounds( true );
		}
	}
