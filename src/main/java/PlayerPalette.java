/**
 * Builds recolored team kit images from one sprite sheet by overwriting slots of a 17-color
 * palette. applyPaletteA and applyPaletteB each copy one row of the kit tables into fixed palette
 * slots. buildTeamSprites chains these calls so that each createImage sees every change made so
 * far, producing imageC and optionally imageE for the second team, and imageB and optionally
 * imageD for the first. It can also load the goal, goalie, player and referee animations, calling
 * menu.advanceProgress between steps; releaseSprites drops all of these.
 */
public final class PlayerPalette extends Game {
    private SpriteSheet spriteSheet;
    private int[] palette = {15271308, 4849736, 9578383, 852044, 19072, 44527,   2380800, 16773632, 11247616, 16775065, 16234525, 10707209,   16225309, 16631433, 13016173, 9200185, 10845266};
    private int[] paletteA;
    private int[] paletteB;
    private byte[] indicesA;
    private byte[] indicesB;

    public PlayerPalette() {
        // Unused color and index tables
        int[] spareColorsA = {526344, 1776411, 2113032, 2828069, 3616814};
        int[] spareColorsB = {16386319, 2802243, 1331732, 15527404, 11316652, 5342226, 3163912, 16776960, 16710404, 13224392,
                2039319, 920842, 16234779, 7104089, 10058575, 10772745, 16225564, 16631690, 13016172, 6108945, 9265721,
                16428418, 5391699, 16160373, 3353899};
        // kit_palettes
        this.paletteA = new int[]{10199048, 16381196, 16777215,   1379688, 2568695, 9342198,   1345182, 1950199, 11463158,   10707209, 16225309, 16234525,   10684681, 16194845, 16156294,   12040119, 15395562, 16711422};
        this.paletteB = new int[]{0, 3551021, 5457729, 6506025, 8873540, 10123604,   0, 3551021, 5457729, 16160377, 16362881, 16631433};

        this.indicesA = new byte[]{11, 12, 10};
        byte[] spareIndicesA = {15, 16, 12};

        byte[] spareIndicesB = {0, 1, 2, 4};
        this.indicesB = new byte[]{3, 4, 5, 15, 16, 14};
        byte[] spareIndicesC = {24, 22, 13, 20, 14, 18};
    }

    /**
     * Row levelA of paletteA, three colors, goes to slots 11, 12 and 10 in that order; paletteA
     * has six rows, so levelA runs from 0 to 5. For levelA 2, slots 11, 12 and 10 get paletteA[6],
     * [7] and [8].
     */
    private void applyPaletteA(byte levelA) {
        for (byte i = 0; i < 3; i++) {
            this.palette[this.indicesA[i]] = this.paletteA[levelA * 3 + i];
        }
    }

    /**
     * Row levelB, six colors, goes to slots 3, 4, 5, 15, 16 and 14; paletteB has only two rows, so
     * levelB must be 0 or 1.
     */
    private void applyPaletteB(byte levelB) {
        for (byte i = 0; i < 6; i++) {
            this.palette[this.indicesB[i]] = this.paletteB[levelB * 6 + i];
        }
    }

    // Init kit
    public final void buildTeamSprites(int jErsatz, int team2, boolean bol) {
        byte l1 = levelRowB[jErsatz];
        byte l2 = levelRowB[team2];
        byte l3 = levelRowA[team2];
        byte l4 = levelRowA[jErsatz];

        singleColor = levelFlags[jErsatz];
        bHalfTime = levelFlags[team2];

        // When both teams would get the same paletteA row, the second team switches to its
        // levelRowC entry.
        if (l1 == l2) {
            l2 = levelRowC[team2];
        }
        // The alternate row is the other of paletteB's two rows: 1 when the primary row is 0,
        // otherwise 0.
        int team2Alt = l3 == 0 ? 1 : 0;
        int team1Alt = l4 == 0 ? 1 : 0;

        try {
            // Images are rebuilt only when levelCount or currentSelection has changed since the
            // last build, or when imageB or imageC is missing; otherwise the cached images are
            // reused.
            if (this.noSelection != levelCount || this.lastSelection != currentSelection || imageC == null || imageB == null) {
                this.noSelection = levelCount;
                this.lastSelection = currentSelection;
                this.spriteSheet = new SpriteSheet("/sprite_sheet_01.png");
                applyPaletteA(l2);
                applyPaletteB(l3);
                this.spriteSheet.applyPalette(this.palette);
                this.imageC = this.spriteSheet.createImage();

                // imageE is made right after imageC with only the paletteB slots changed, so it
                // keeps the second team's paletteA colors; imageD relates to imageB the same way.
                if (bHalfTime) {
                    applyPaletteB((byte) team2Alt);
                    this.spriteSheet.applyPalette(this.palette);
                    this.imageE = this.spriteSheet.createImage();
                }
                menu.advanceProgress();
                applyPaletteA(l1);
                applyPaletteB(l4);
                this.spriteSheet.applyPalette(this.palette);
                this.imageB = this.spriteSheet.createImage();

                System.gc();
                if (singleColor) {
                    applyPaletteB((byte) team1Alt);
                    this.spriteSheet.applyPalette(this.palette);
                    this.imageD = this.spriteSheet.createImage();
                    System.gc();
                }
                this.spriteSheet = null;

                menu.advanceProgress();
            }
            // A full run reports eight progress steps: two in the rebuild, four while loading
            // animations, and one each here and at the end.
            menu.advanceProgress();
            if (bol) {

                actorA = new Actor();
                actorA.load("/goal_anim.csa");
                actorAData = new AnimationPlayer();
                actorAData.setAnimation(actorA);
                actorAData.playLooped("static");

                menu.advanceProgress();
                actorB = new Actor();
                actorB.load("/goalie_ani.csa");
                actorBData = new AnimationPlayer();
                actorBData.setAnimation(actorB);
                actorBData.playLooped("static_standing");

                actorC = new Actor();
                actorC.load("/player_02_anim.csa", false);
                actorC.effect.setImage(imageB);
                menu.advanceProgress();
                actorCData = new AnimationPlayer();
                actorCData.setAnimation(actorC);
                actorCData.playLooped("ready_facing_backwards");

                actorD = new Actor();
                actorD.load("/player_02_anim.csa", false);
                actorD.effect.setImage(imageB);
                // effectD and effectE refer to the two player actors' effects, and all of these
                // setImage calls give them imageB.
                effectD = actorC.effect;
                effectD.setImage(imageB);
                effectE = actorD.effect;
                effectE.setImage(imageB);
                menu.advanceProgress();
                actorE = new Actor();
                actorE.load("/characters_01.csa");
                actorDData = new AnimationPlayer();
                actorDData.setAnimation(actorE);
                actorDData.playLooped("referee_static");
                menu.advanceProgress();
            }
            menu.advanceProgress();
        } catch (Exception e) {
            refresh();
        }
    }

    /**
     * Every actor must exist, as after a buildTeamSprites call with bol true, or dispose fails on
     * null. Nulling imageB and imageC makes the next buildTeamSprites rebuild the kits whatever
     * the selection checks say.
     */
    public static void releaseSprites() {
        actorA.dispose();
        actorA = null;
        actorB.dispose();
        actorB = null;
        actorC.dispose();
        actorC = null;
        actorD.dispose();
        actorD = null;
        actorE.dispose();
        actorE = null;
        actorCData = null;
        actorBData = null;
        actorAData = null;
        imageD = null;
        imageE = null;

        imageB = null;
        imageC = null;

        noSelection = -1;
        lastSelection = -1;

    }

}
