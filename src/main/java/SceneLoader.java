/*
 * Recolors sprite sheets into team kits and builds the match's animations. Each apply method
 * copies one row of colorTable or altColorTable into fixed slots of a working palette. The
 * palettes persist in the instance, so each recolor uses every write made so far. setupScene uses
 * this to make the CPU and player kit images, the video screen and the crowd, and with highQuality
 * it also creates the animation players. loadCelebration recolors the celebration sheet the same
 * way, and releaseAssets drops what setupScene created.
 */
import javax.microedition.lcdui.Image;

public final class SceneLoader extends GameCore {
    private SpriteSheet spriteSheet;
    private Image crowdImage;
    private static Image celebrationImage;
    private static SpriteAnimation celebrationAnim;
    /**
     * Working palette for the kit and celebration sheets: slots 10 to 12 take a main kit row,
     * slots 3, 4, 5, 14, 15 and 16 take an alt row, and the rest keep these values.
     */
    private int[] kitColors = new int[]{15271308, 4849736, 9578383, 852044, 19072, 44527, 2380800, 16773632, 11247616, 16775065, 16234525, 10707209, 16225309, 16631433, 13016173, 9200185, 10845266};
    private int[] crowdColors = new int[]{526344, 1776411, 2113032, 2828069, 3616814};
    private int[] videoColors = new int[]{16386319, 2802243, 1331732, 15527404, 11316652, 5342226, 3163912, 16776960, 16710404, 13224392, 2039319, 920842, 16234779, 7104089, 10058575, 10772745, 16225564, 16631690, 13016172, 6108945, 9265721, 16428418, 5391699, 16160373, 3353899};
    /**
     * Main kit rows of three colors each, so rows 0 to 5.
     */
    private int[] colorTable = new int[]{10199048, 16381196, 16777215, 1379688, 2568695, 9342198, 1345182, 1950199, 11463158, 10707209, 16225309, 16234525, 10684681, 16194845, 16156294, 12040119, 15395562, 16711422};
    /**
     * Alt kit rows of six colors each, so rows 0 and 1.
     */
    private int[] altColorTable = new int[]{0, 3551021, 5457729, 6506025, 8873540, 10123604, 0, 3551021, 5457729, 16160377, 16362881, 16631433};
    /**
     * kitColors slots that applyKitRow fills from row positions 0, 1 and 2.
     */
    private byte[] kitIndexA = new byte[]{(byte)11, (byte)12, (byte)10};
    private byte[] videoIndexA = new byte[]{(byte)15, (byte)16, (byte)12};
    private byte[] crowdIndex = new byte[]{(byte)0, (byte)1, (byte)2, (byte)4};
    private byte[] kitIndexB = new byte[]{(byte)3, (byte)4, (byte)5, (byte)15, (byte)16, (byte)14};
    private byte[] videoIndexB = new byte[]{(byte)24, (byte)22, (byte)13, (byte)20, (byte)14, (byte)18};

    private void applyKitRow(byte row) {
        for(byte i = 0; i < 3; ++i) {
            // Example: row 2 writes colorTable[6], [7] and [8] into kitColors slots 11, 12 and 10.
            this.kitColors[this.kitIndexA[i]] = this.colorTable[i + row * 3];
        }

    }

    private void applyVideoRow(byte row) {
        for(byte i = 0; i < 3; ++i) {
            this.videoColors[this.videoIndexA[i]] = this.colorTable[i + row * 3];
        }

    }

    /**
     * Example for row 1: crowdColors slots 0, 1 and 2 get colorTable[3], [4] and [5], and slot 4
     * gets colorTable[3] again.
     */
    private void applyCrowdRow(byte row) {
        for(byte i = 0; i < 4; ++i) {
            // crowd slot 4 reuses the row's first color
            if (i == 3) {
                this.crowdColors[this.crowdIndex[i]] = this.colorTable[i - 3 + row * 3];
            } else {
                this.crowdColors[this.crowdIndex[i]] = this.colorTable[i + row * 3];
            }
        }

    }

    private void applyKitAltRow(byte row) {
        for(byte i = 0; i < 6; ++i) {
            // Example: row 1 writes altColorTable[6] to [11] into kitColors slots 3, 4, 5, 15, 16
            // and 14.
            this.kitColors[this.kitIndexB[i]] = this.altColorTable[i + row * 6];
        }

    }

    private void applyVideoAltRow(byte row) {
        for(byte i = 0; i < 6; ++i) {
            this.videoColors[this.videoIndexB[i]] = this.altColorTable[i + row * 6];
        }

    }

    /**
     * The team arguments pick palette rows from the shared kitRowByIndex, kitAltByIndex and
     * altFlags tables. Progress advances 9 times with a rebuild and highQuality, 6 times with only
     * highQuality, 5 times with only a rebuild, and 2 times with neither.
     */
    public final void setupScene(int playerTeam, int cpuTeam, boolean highQuality) {
        byte playerRow = kitRowByIndex[playerTeam];
        byte cpuRow = kitRowByIndex[cpuTeam];
        byte cpuAltRow = kitAltByIndex[cpuTeam];
        byte playerAltRow = kitAltByIndex[playerTeam];
        byte cpuAltB = 0;
        byte playerAltB = 0;
        playerAltKit = altFlags[playerTeam];
        opponentAltKit = altFlags[cpuTeam];
        // When both teams map to the same main row, the CPU takes its kitFallback row instead.
        if (playerRow == cpuRow) {
            cpuRow = kitFallback[cpuTeam];
        }

        // Each side's extra alt row is 1 when its own alt row is 0, otherwise 0. With two
        // alt rows, this picks the row that side's main kit is not using whenever it uses row 0
        // or 1.
        if (cpuAltRow == 0) {
            cpuAltB = 1;
        }

        if (playerAltRow == 0) {
            playerAltB = 1;
        }

        try {
            // only rebuild the recolored sheets when the selected kits changed
            if (loadedOpponent != opponentIndex || loadedTeam != selectedTeam || kitImage == null || playerImage == null) {
                // The ids are recorded before loading, so if loading throws, the next call skips
                // the rebuild whenever both images exist from an earlier load.
                loadedOpponent = opponentIndex;
                loadedTeam = selectedTeam;
                this.spriteSheet = new SpriteSheet("/sprite_sheet_01.png");
                this.applyKitRow(cpuRow);
                // Main and alt slots do not overlap, so these two writes combine into one CPU kit
                // palette.
                this.applyKitAltRow(cpuAltRow);
                this.spriteSheet.recolor(this.kitColors);
                kitImage = this.spriteSheet.createImage();
                if (opponentAltKit) {
                    // Only the alt slots change here, so kitImageAltB is the CPU kit with its main
                    // row plus the extra alt row.
                    this.applyKitAltRow(cpuAltB);
                    this.spriteSheet.recolor(this.kitColors);
                    kitImageAltB = this.spriteSheet.createImage();
                }

                loader.advanceProgress();
                // Written after the CPU images are made, so kitImageAlt below is the player kit
                // with the player's extra alt row.
                this.applyKitRow(playerRow);
                this.applyKitAltRow(playerAltRow);
                this.spriteSheet.recolor(this.kitColors);
                playerImage = this.spriteSheet.createImage();
                System.gc();
                if (playerAltKit) {
                    this.applyKitAltRow(playerAltB);
                    this.spriteSheet.recolor(this.kitColors);
                    kitImageAlt = this.spriteSheet.createImage();
                    System.gc();
                }

                // Each sheet reference is dropped before the next sheet is loaded, so this field
                // holds one source sheet at a time.
                this.spriteSheet = null;
                this.spriteSheet = new SpriteSheet("video_screen_sprite_sheet.png");
                // The video screen is tinted with the player's rows only.
                this.applyVideoRow(playerRow);
                this.applyVideoAltRow(playerAltRow);
                this.spriteSheet.recolor(this.videoColors);
                videoScreenImage = this.spriteSheet.createImage();
                loader.advanceProgress();
                if (playerAltKit) {
                    this.applyVideoAltRow(playerAltB);
                    this.spriteSheet.recolor(this.videoColors);
                    videoScreenImageAlt = this.spriteSheet.createImage();
                }

                popupSheet = new SpriteAnimation();
                popupSheet.readAnimationFile("/pop_ups.csa", false);
                // Pop-ups draw from the main video screen image, not the alt one.
                popupSheet.sheet.setSourceImage(videoScreenImage);
                this.spriteSheet = null;
                this.spriteSheet = new SpriteSheet("/crowd_sprite_sheet.png");
                // The crowd takes only the player's main row.
                this.applyCrowdRow(playerRow);
                this.spriteSheet.recolor(this.crowdColors);
                this.crowdImage = this.spriteSheet.createImage();
                this.spriteSheet = null;
                crowdAnims = new SpriteAnimation();
                crowdAnims.readAnimationFile("/crowd_animations.csa", false);
                crowdAnims.sheet.setSourceImage(this.crowdImage);
                loader.advanceProgress();
            }

            // This step and the final one run on every call, whether or not the sheets were
            // rebuilt.
            loader.advanceProgress();
            // Without highQuality, only the recolored images and the pop-up and crowd animations
            // from a rebuild exist.
            if (highQuality) {
                goalAnim = new SpriteAnimation();
                goalAnim.loadAnimation("/goal_anim.csa");
                hitAnim = new AnimationPlayer();
                hitAnim.setAnimation(goalAnim);
                hitAnim.loop("static");
                foulSprite = new AnimationPlayer();
                foulSprite.setAnimation(popupSheet);
                foulSprite.loop("foul");
                // The foul pop-up sits centered horizontally, 29 pixels below the screen center.
                foulSprite.x = getScreenWidth() / 2;
                foulSprite.y = getScreenHeight() / 2 + 29;
                loader.advanceProgress();
                enemyAnimation = new SpriteAnimation();
                enemyAnimation.loadAnimation("/goalie_ani.csa");
                goalieAnim = new AnimationPlayer();
                goalieAnim.setAnimation(enemyAnimation);
                goalieAnim.loop("static_standing");
                playerFigure = new SpriteAnimation();
                playerFigure.readAnimationFile("/player_02_anim.csa", false);
                playerFigure.sheet.setSourceImage(playerImage);
                loader.advanceProgress();
                playerAnim = new AnimationPlayer();
                playerAnim.setAnimation(playerFigure);
                playerAnim.loop("ready_facing_backwards");
                playerAltAnim = new SpriteAnimation();
                playerAltAnim.readAnimationFile("/player_02_anim.csa", false);
                playerAltAnim.sheet.setSourceImage(playerImage);
                // playerSheet and playerAltSheet alias the two animations' own sheets, so these
                // setSourceImage calls set the same sheets again to playerImage.
                playerSheet = playerFigure.sheet;
                playerSheet.setSourceImage(playerImage);
                playerAltSheet = playerAltAnim.sheet;
                playerAltSheet.setSourceImage(playerImage);
                loader.advanceProgress();
                characterAnim = new SpriteAnimation();
                characterAnim.loadAnimation("/characters_01.csa");
                refereeAnim = new AnimationPlayer();
                refereeAnim.setAnimation(characterAnim);
                refereeAnim.loop("referee_static");
                loader.advanceProgress();
                // crowdAnims is created only inside the rebuild branch, so a rebuild must have run
                // at some point.
                crowdAnim = new AnimationPlayer();
                crowdAnim.setAnimation(crowdAnims);
                crowdAnim.loop("crowd_sitting");
                crowdAnim.x = getScreenWidth() / 2;
                crowdAnim.y = 32;
                managerAnim = new AnimationPlayer();
                // The manager, camera operator and photographer share characterAnim with the
                // referee, each looping its own sequence.
                managerAnim.setAnimation(characterAnim);
                managerAnim.loop("manager_standing");
                cameraSprite = new AnimationPlayer();
                cameraSprite.setAnimation(characterAnim);
                cameraSprite.loop("tv_camera_man_01");
                photographerAnim = new AnimationPlayer();
                photographerAnim.setAnimation(characterAnim);
                photographerAnim.loop("photographer_static");
            }

            loader.advanceProgress();
        } catch (Exception e) {
            // Steps after a failing one are skipped, so progress can stop short of its total.
            handleError();
        }

    }

    /**
     * Builds the celebration image in the colors of opponentIndex. This overwrites the kit palette
     * slots, so later recolors start from these values. Advances progress twice.
     */
    public final void loadCelebration() {
        try {
            // Uses the shared opponentIndex rather than a parameter, and applies that team's main
            // row and alt row without checking opponentAltKit.
            byte kitRow = kitRowByIndex[opponentIndex];
            byte kitAltRow = kitAltByIndex[opponentIndex];
            this.spriteSheet = new SpriteSheet("/celebration_sprite_sheet.png");
            // The sheet is loaded before the palette writes, so the first progress step covers
            // only the raw sheet load.
            loader.advanceProgress();
            this.applyKitRow(kitRow);
            this.applyKitAltRow(kitAltRow);
            this.spriteSheet.recolor(this.kitColors);
            celebrationImage = this.spriteSheet.createImage();
            loader.advanceProgress();
            celebrationAnim = new SpriteAnimation();
            celebrationAnim.readAnimationFile("/celebration_sprite_anim.csa", false);
            celebrationAnim.sheet.setSourceImage(celebrationImage);
        } catch (Exception e) {
            handleError();
        }

    }

    /**
     * goalAnim, enemyAnimation, playerFigure, playerAltAnim, characterAnim, crowdAnims and popupSheet
     * must all exist, so setupScene must have run with highQuality and a rebuild.
     */
    public final void releaseAssets() {
        // Each SpriteAnimation is released before its field is cleared; the AnimationPlayers are
        // only dropped.
        goalAnim.release();
        goalAnim = null;
        enemyAnimation.release();
        enemyAnimation = null;
        playerFigure.release();
        playerFigure = null;
        playerAltAnim.release();
        playerAltAnim = null;
        characterAnim.release();
        characterAnim = null;
        playerAnim = null;
        goalieAnim = null;
        hitAnim = null;
        crowdAnims.release();
        crowdAnims = null;
        crowdAnim = null;
        managerAnim = null;
        cameraSprite = null;
        photographerAnim = null;
        popupSheet.release();
        popupSheet = null;
        foulSprite = null;
        this.crowdImage = null;
        kitImageAltB = null;
        kitImageAlt = null;
        playerImage = null;
        kitImage = null;
        // Resetting the loaded ids to -1 forces the next setupScene to rebuild every sheet.
        loadedOpponent = -1;
        loadedTeam = -1;
        videoScreenImage = null;
        videoScreenImageAlt = null;
    }
}
