/*
 * Holds the shared game state, screens and entity lists, and switches the display between the
 * menu, a fresh play screen and a short message shown between levels or after a loss. startGame
 * tears down any old play screen and builds a new one. showTransition stops play, paints a two-row
 * message into MapLayer's buffer and, 1 s later, starts the next level or shows the menu. level
 * counts completed levels, and reaching 5 returns to the menu.
 */
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.game.Sprite;

public class GameController {
    public Display display;
    public TankMidlet midlet;
    /**
     * Cleared while a play screen is torn down and set once a new one exists; pauseApp also clears
     * it.
     */
    public boolean active;
    public boolean paused;
    public int level = 0;
    public GameScreen playScreen;
    public MapLayer arena;
    public MenuCanvas menuScreen;
    /**
     * Single tank shared by all enemies to try a turn before applying it.
     */
    public static EnemyTank probe;
    public Player2 player;
    /**
     * Zero until showMenu copies the menu canvas size.
     */
    public int screenHeight;
    public int screenWidth;
    public Vector bullets;
    public Vector enemies;
    public Train[] trains = new Train[2];
    public Sprite[] wagons = new Sprite[6];
    public Sprite[] bushes;
    public Sprite shed;

    public GameController(TankMidlet tankMidlet) {
        this.midlet = tankMidlet;
        this.display = Display.getDisplay(tankMidlet);
    }

    public void showMenu() {
        try {
            // The menu is built once and reused, including its letter sprite in showTransition.
            if (this.menuScreen == null) {
                this.menuScreen = new MenuCanvas(this);
            }
            this.screenWidth = this.menuScreen.getWidth();
            this.screenHeight = this.menuScreen.getHeight();
            this.display.setCurrent(this.menuScreen);
        }
        catch (Exception e) {
            return;
        }
    }

    public void startGame() {
        this.active = false;
        this.paused = false;
        try {
            // Teardown errors are ignored so a new play screen is always created; the old one is
            // dropped and gc requested before the new one allocates.
            if (this.playScreen != null) {
                this.playScreen.gameThread = null;
                this.playScreen.releaseResources();
            }
        }
        catch (Exception e) {
        }
        this.playScreen = null;
        System.gc();
        this.active = true;
        this.playScreen = new GameScreen(this);
        this.display.setCurrent(this.playScreen);
    }

    /**
     * With result == 2, the level advances and after 1 s either the next level starts or, at level
     * 5, the menu is shown. Any other result shows the menu after 1 s and drops the play screen.
     */
    public synchronized void showTransition(int result) {
        this.paused = false;
        this.active = false;
        try {
            if (this.playScreen != null) {
                this.playScreen.gameThread = null;
                this.playScreen.releaseResources();
            }
        }
        catch (Exception e) {
        }
        // The clip is reset to the full screen so the black fill and message cover all of it.
        MapLayer.bufferGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        MapLayer.bufferGraphics.setColor(0, 0, 0);
        MapLayer.bufferGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        // Each row is one line of glyph frames drawn with the menu's letter sprite.
        int[][] rows = new int[2][];
        if (result == 2) {
            // level is read before the increment, so the step from 4 to 5 gets its own message.
            if (this.level != 4) {
                rows[0] = new int[]{43, 7, 0, 4, 0, 13, 8, 5};
                rows[1] = new int[]{2, 26, 15, 14, 11, 13, 5, 13, 14};
            } else {
                rows[0] = new int[]{43, 43, 43, 8, 3, 16, 0};
                rows[1] = new int[]{14, 10, 14, 13, 23, 5, 13, 0};
            }
            ++this.level;
            final Timer timer = new Timer();
            timer.schedule(new TimerTask(){
                public void run() {
                    // Each timer cancels itself inside run, ending its thread after a single call.
                    timer.cancel();
                    // Reads level after the increment: 5 returns to the menu, lower values start
                    // the next level.
                    if (level != 5) {
                        startGame();
                        return;
                    }
                    display.setCurrent(menuScreen);
                }
            }, 1000);
        } else {
            rows[0] = new int[]{43, 7, 0, 4, 0, 13, 8, 5};
            rows[1] = new int[]{15, 16, 14, 2, 0, 11, 5, 13, 14};
            final Timer timer = new Timer();
            timer.schedule(new TimerTask(){
                public void run() {
                    timer.cancel();
                    try {
                        display.setCurrent(menuScreen);
                        playScreen = null;
                    }
                    catch (Exception e) {
                        return;
                    }
                }
            }, 1000);
        }
        System.gc();
        for (int i = 0; i < rows.length; ++i) {
            // setFrameSequence resets to the row's first entry and nextFrame walks it, placing
            // glyph j of row i at (5 + 7j, 5 + 7i), e.g. row 1, glyph 2 at (19, 12).
            this.menuScreen.animSprite.setFrameSequence(rows[i]);
            for (int j = 0; j < rows[i].length; ++j) {
                this.menuScreen.animSprite.setPosition(5 + j * 7, 5 + i * 7);
                this.menuScreen.animSprite.paint(MapLayer.bufferGraphics);
                this.menuScreen.animSprite.nextFrame();
            }
        }
        // The released play screen is still current, so it repaints to show the buffer, and
        // callSerially queues its run after pending repaints.
        this.playScreen.repaint();
        this.display.callSerially(this.playScreen);
    }
}
