/*
 * Drives the game from one background thread. startGame installs the menu scene and starts run,
 * which shows two timed splash images, builds the menu, and then repeats a fixed-budget frame
 * until stopGame clears running. Each frame polls keys, updates and paints the screen, and
 * flushes. switchScreen and startFreshGame swap the menu for a fresh PenaltyShootout after
 * releasing menu resources and adjusting the sound mode, and returnToMenu reverses this and
 * restores mode 5. setProgressTotal and advanceProgress draw a loading bar while assets load,
 * using the static canvas and origin fields from GameCore.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLoader extends GameCore implements Runnable {
    private GameScreen gameScene;
    private PenaltyShootout currentScreen;
    private boolean running;
    private boolean paused;
    /**
     * Amount added to the shared now counter on each frame.
     */
    public static int frameStep = 1;
    /**
     * Target frame length in milliseconds; a frame that finishes early sleeps for the rest, so
     * frames run no faster than one per 30 ms.
     */
    public static int frameDelayMs = 30;
    private int progressTotal;
    private int progressDone;
    private int percent;

    public GameLoader() {
        // Publishes this instance through the shared loader field, which SceneLoader calls to
        // advance the progress bar.
        loader = this;
    }

    public final void startGame() throws Exception {
        this.gameScene = new GameScreen();
        // The menu scene is set before the thread starts, so the loop's first frame already has a
        // screen.
        setScreen(this.gameScene);
        this.running = true;
        Thread thread;
        (thread = new Thread(this)).start();
    }

    public final void stopGame() {
        this.running = false;
    }

    public final void run() {
        // Failures during the splash screens and menu setup are swallowed, and the frame loop
        // still starts.
        try {
            backgroundImage = Image.createImage("/background.png");
            Image logos = Image.createImage("/logos.png");
            this.clearScreen();
            canvas.graphics.setColor(16777215);
            canvas.graphics.fillRect(0, 0, this.getScreenWidth(), this.getScreenHeight());
            drawImageRegion(canvas.graphics, logos, 0, 0, 150, 36, this.getScreenWidth() / 2, this.getScreenHeight() / 2, 3);
            canvas.flushGraphics();
            Thread.sleep(2000L);
            this.clearScreen();
            canvas.graphics.setColor(0);
            canvas.graphics.fillRect(0, 0, this.getScreenWidth(), this.getScreenHeight());
            drawImageRegion(canvas.graphics, logos, 0, 36, 118, 65, this.getScreenWidth() / 2, this.getScreenHeight() / 2, 3);
            canvas.flushGraphics();
            System.gc();
            Thread.sleep(2000L);
            this.gameScene.initResources();
            this.gameScene.showMainMenu();
            canvas.graphics.setColor(2245649);
            canvas.graphics.fillRect(0, 0, this.getScreenWidth(), this.getScreenHeight());
        } catch (Exception e) {
        }

        try {
            long frameStart = System.currentTimeMillis();

            while(this.running) {
                // While paused, the thread polls every 300 ms and does no updating or painting.
                while(this.paused) {
                    try {
                        Thread.sleep(300L);
                    } catch (InterruptedException e) {
                    }
                }

                now += (long)frameStep;
                frameStart = System.currentTimeMillis();
                updateKeys();
                if (screen != null) {
                    screen.update();
                    screen.paint(canvas.graphics);
                }

                if (loading) {
                    // The loop body never changes loading, so it redraws the text box from
                    // textBuffer every 100 ms until other code clears the flag; the frame stalls
                    // meanwhile.
                    while(loading) {
                        canvas.graphics.setColor(16777215);
                        canvas.graphics.fillRect(originX, originY + backgroundHeight / 2, backgroundWidth, backgroundHeight / 2);
                        canvas.graphics.setColor(0);
                        canvas.graphics.fillRect(originX + 1, originY + backgroundHeight / 2 + 1, backgroundWidth - 2, backgroundHeight / 2 - 2);
                        defaultFont.drawText(canvas.graphics, textBuffer, originX + 5, originY + backgroundHeight / 2 + 10, backgroundWidth - 10);
                        canvas.flushGraphics();
                        Thread.sleep(100L);
                        Thread.yield();
                    }
                }

                canvas.flushGraphics();
                Thread.sleep(1L);
                long elapsed;
                // sleep out the remainder of the frame budget
                if ((elapsed = System.currentTimeMillis() - frameStart) < (long)frameDelayMs) {
                    try {
                        // Example: a frame that took 12 ms sleeps 18 ms more.
                        Thread.sleep((long)frameDelayMs - elapsed);
                    } catch (InterruptedException e) {
                    }
                } else {
                    Thread.yield();
                }

                Thread.yield();
            }

        } catch (Exception e) {
            // The loop sits inside this try, so any exception in a frame ends the loop for good.
            handleError();
        }
    }

    /**
     * With newMatch, the shootout starts a match directly; otherwise it is put in the given mode.
     */
    public final void switchScreen(boolean newMatch, int mode) {
        sound.stopSounds(true);
        // Mode 5 becomes 2, and a stored mode of 1 sets mode 1 whatever the current mode.
        if (sound.soundMode == 5 && this.loadIntFromStore("AM") != 1) {
            sound.soundMode = 2;
        } else if (this.loadIntFromStore("AM") == 1) {
            sound.soundMode = 1;
        }

        // Menu resources are released before the shootout loads its assets, so the two sets are
        // not loaded together.
        GameScreen.releaseResources();
        Runtime.getRuntime().gc();
        System.gc();
        Thread.yield();
        this.currentScreen = new PenaltyShootout();
        if (newMatch) {
            this.currentScreen.loadAssets();
            this.currentScreen.startMatch();
        } else {
            this.currentScreen.loadAssets();
            this.currentScreen.setMode(mode);
        }

        setScreen(this.currentScreen);
        System.gc();
    }

    /**
     * Uses the same sound and release steps as switchScreen, but also clears the selection and
     * always enters mode 3.
     */
    public final void startFreshGame() {
        sound.stopSounds(true);
        if (sound.soundMode == 5 && this.loadIntFromStore("AM") != 1) {
            sound.soundMode = 2;
        } else if (this.loadIntFromStore("AM") == 1) {
            sound.soundMode = 1;
        }

        GameScreen.releaseResources();
        System.gc();
        this.currentScreen = new PenaltyShootout();
        this.currentScreen.resetSelection();
        this.currentScreen.loadAssets();
        this.currentScreen.setMode(3);
        setScreen(this.currentScreen);
        System.gc();
    }

    public final void returnToMenu(boolean matchFinished) {
        setScreen(this.gameScene);
        // The menu is set as the screen before the shootout is unloaded. currentScreen must be
        // non-null here, so a shootout must have been created first.
        this.currentScreen.unloadAssets();
        this.currentScreen = null;
        System.gc();
        Thread.yield();
        System.gc();
        this.gameScene.initResources();
        if (matchFinished) {
            this.gameScene.finishMatch();
        } else {
            this.gameScene.showMainMenu();
        }

        // Any nonzero sound mode becomes 5 for the menu; switchScreen turns it back into 2 or 1.
        if (sound.soundMode != 0) {
            sound.soundMode = 5;
        }

        sound.playMusic(0);
        System.gc();
        Thread.yield();
        System.gc();
    }

    /**
     * Must be called with a positive total before advanceProgress, which divides by it.
     */
    public final void setProgressTotal(int total) {
        this.progressTotal = total;
        this.progressDone = 0;
        percent = 0;
    }

    public final void advanceProgress() {
        ++this.progressDone;
        // Example: with a total of 8, the third call gives 3*100/8 = 37 percent.
        percent = this.progressDone * 100 / this.progressTotal;
        drawProgressBar(canvas.graphics, percent);
        System.gc();
    }

    private static void drawProgressBar(Graphics g, int progress) {
        // The inner track is 116 pixels wide inside a 120 by 9 frame with a 2 pixel border; 37
        // percent fills 37*116/100 = 42 pixels.
        int barWidth = progress * 116 / 100;
        g.setColor(16777215);
        g.fillRect(originX + 67, originY + 157, 120, 9);
        g.setColor(1981994);
        g.fillRect(originX + 69, originY + 159, 116, 5);
        g.setColor(3450167);
        g.fillRect(originX + 69, originY + 159, barWidth, 5);
        canvas.flushGraphics();
    }

    /**
     * Only a true argument has an effect, pausing the current screen; this method does not set the
     * paused field that the run loop checks.
     */
    public static void setPaused(boolean hidden) {
        if (hidden && screen != null) {
            screen.pause();
        }

    }
}
