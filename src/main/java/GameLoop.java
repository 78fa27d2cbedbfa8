/*
 * Drives the game on its own thread. start2 builds the menu scene and starts run, which shows two
 * splash images for two seconds each, initializes the scene, then loops until stop clears running.
 * Each pass advances startTime, reads keys, updates and renders the current screen, flushes the
 * canvas and sleeps so that a pass takes at least frameDelay milliseconds. switchScreen and
 * showMenu swap the scene for a freshly loaded ShootoutGame, returnToScene swaps back, and each
 * switch releases the other screen's resources. setProgressTotal and advanceProgress draw a
 * loading bar while assets load.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLoop extends Game implements Runnable {

    private GameScreen2 scene;
    private ShootoutGame screen2;

    private boolean running;
    private boolean paused3;
    public static int tickStep = 2;
    public static int frameDelay = 60;
    private int totalSteps;
    private int stepCount;

    public GameLoop() {
        Game.menu = this;
    }

    public final void start2() throws Exception {
        this.scene = new GameScreen2();
        this.setScreen(this.scene);
        this.running = true;
        Thread thread;
        (thread = new Thread(this)).start();
    }

    public final void stop() {
        this.running = false;
    }

    public final void run() {
        try {
            imageA = Image.createImage("/background.png");
            Image logos = Image.createImage("/logos.png");
            this.clearScreen();
            canvas.graphics.setColor(16777215);
            canvas.graphics.fillRect(0, 0, this.getScreenWidth(), this.getScreenHeight());
            // The first logo is cut from the top 36 rows of logos.png and shown on white at the
            // screen centre; the second, taken from row 36, is shown on black.
            this.drawImageRegion(canvas.graphics, logos, 0, 0, 150, 36, this.getScreenWidth() / 2, this.getScreenHeight() / 2, 3);
            canvas.flushGraphics();
            Thread.sleep(2000L);
            this.clearScreen();
            canvas.graphics.setColor(0);
            canvas.graphics.fillRect(0, 0, this.getScreenWidth(), this.getScreenHeight());
            this.drawImageRegion(canvas.graphics, logos, 0, 36, 118, 65, this.getScreenWidth() / 2, this.getScreenHeight() / 2, 3);
            canvas.flushGraphics();
            System.gc();
            Thread.sleep(2000L);
            this.scene.initialize();
            this.scene.setupMenus();
            canvas.graphics.setColor(2245649);
            canvas.graphics.fillRect(0, 0, this.getScreenWidth(), this.getScreenHeight());
        } catch (Exception e) {
        }

        // Errors in the splash and setup above are ignored, so the loop below starts even if
        // loading failed.
        try {
            System.currentTimeMillis();

            while (this.running) {
                // While paused3 is set, the thread only sleeps in 300 ms steps, with no key
                // reading, update or render.
                while (paused3) {
                    try {
                        Thread.sleep(300L);
                        continue;
                    } catch (InterruptedException e) {
                        continue;
                    }
                }

                // startTime moves by tickStep per pass rather than by measured time, so game time
                // slows when passes run long.
                startTime += tickStep;
                long frameStart = System.currentTimeMillis();
                this.updateKeys();

                if (screen != null) {
                    screen.updateGame();
                    screen.render(canvas.graphics);
                }

                // While soundOn is set, the loop redraws a framed box with logBuffer's text every
                // 100 ms and does nothing else, so the game halts until the flag is cleared
                // elsewhere.
                if (soundOn) {
                    while (soundOn) {
                        canvas.graphics.setColor(16777215);
                        canvas.graphics.fillRect(barX, barY + barHeight / 2, barWidth, barHeight / 2);
                        canvas.graphics.setColor(0);
                        canvas.graphics.fillRect(barX + 1, barY + barHeight / 2 + 1, barWidth - 2, barHeight / 2 - 2);
                        defaultStyle.drawText(canvas.graphics, logBuffer, barX + 5, barY + barHeight / 2 + 10, barWidth - 10);
                        canvas.flushGraphics();
                        Thread.sleep(100L);
                        Thread.yield();
                    }
                }

                canvas.flushGraphics();
                Thread.sleep(1L);
                // With frameDelay at 60, a pass that took 25 ms sleeps 35 ms more, which caps the
                // rate at about 16 passes per second; passes that run longer only yield.
                long elapsed = System.currentTimeMillis() - frameStart;
                try {
                    if (elapsed < frameDelay) {
                        Thread.sleep(frameDelay - elapsed);
                    } else {
                        Thread.yield();
                    }
                } catch (InterruptedException e) {
                }
                Thread.yield();
            }

        } catch (Exception e) {
            // Any exception leaves the loop, so after refresh this thread ends.
            this.refresh();
        }
    }

    public final void switchScreen(boolean flag, int i) {
        // The menu scene's resources are released first, and the new screen's assets load after
        // them.
        GameScreen2.releaseResources();
        Runtime.getRuntime().gc();
        System.gc();
        Thread.yield();

        this.screen2 = new ShootoutGame();
        // Both paths load assets first; flag picks startMatch, otherwise startMode with i.
        if (flag) {
            this.screen2.loadAssets();
            this.screen2.startMatch();
        } else {
            this.screen2.loadAssets();
            this.screen2.startMode(i);
        }
        this.setScreen(this.screen2);
        System.gc();
    }

    public final void showMenu() {
        GameScreen2.releaseResources();
        System.gc();

        this.screen2 = new ShootoutGame();
        this.screen2.resetFlags();
        this.screen2.loadAssets();
        // Unlike switchScreen, this clears flags first and always enters mode 3.
        this.screen2.startMode(3);

        this.setScreen(this.screen2);
        System.gc();

    }

    public final void returnToScene(boolean flag) {
        // The scene becomes the current screen again before the shoot-out unloads its assets and
        // is dropped.
        this.setScreen(this.scene);
        this.screen2.unloadAssets();
        this.screen2 = null;
        System.gc();
        Thread.yield();
        System.gc();
        this.scene.initialize();
        // When flag is true the scene resumes at finishRound; otherwise it rebuilds its menus.
        if (flag) {
            this.scene.finishRound();
        } else {
            this.scene.setupMenus();
        }

        stage.playMusic(0);
        System.gc();
        Thread.yield();
        System.gc();
    }

    public final void setProgressTotal(int steps) {
        this.totalSteps = steps;
        this.stepCount = 0;
        this.progressPercent = 0;
    }

    public final void advanceProgress() {
        ++this.stepCount;
        // totalSteps must be nonzero; with 8 steps, the third call gives 3 * 100 / 8 = 37 percent.
        this.progressPercent = this.stepCount * 100 / this.totalSteps;
        drawProgressBar(canvas.graphics, this.progressPercent);
        System.gc();
    }

    private static void drawProgressBar(Graphics g, int progress) {
        // Maps 0 to 100 percent onto the 96-pixel track inside a 98 by 7 white border; 37 percent
        // fills 35 pixels.
        int fillW = progress * 96 / 100;
        g.setColor(16777215);
        g.fillRect(barX + 18, barY + 68, 98, 7);
        g.setColor(1981994);
        g.fillRect(barX + 19, barY + 69, 96, 5);
        g.setColor(3450167);
        g.fillRect(barX + 19, barY + 69, fillW, 5);
        canvas.flushGraphics();
    }

    public static void pauseAudio(boolean paused) {
        // Only pausing is forwarded; a false argument does nothing.
        if (paused && screen != null) {
            screen.pauseGame();
        }

    }
}
