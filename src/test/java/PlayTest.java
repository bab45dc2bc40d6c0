/*
 * Exercises the player's controls on level 2 through key presses while the game loop runs, reading
 * the player's position, frames and shots and the map's scroll offsets. One setup for the class
 * starts the level, and each test begins after the same key press. Tests that leave the play
 * screen go back through the menu's row one and check that the same screen object resumes, so
 * later tests find the game still running. MapLayer offsets are static and shared with the loop,
 * so any test that changes them by hand restores them.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The play controls, on level 2, whose enemies wait out of sight. */
public class PlayTest extends Host {
    static GameController game;
    static GameScreen screen;

    @BeforeClass
    public static void level2() throws Exception {
        start();
        press(-1);
        game = midlet.game;
        screen = play(2);
    }

    @Before
    public void stopped() throws Exception {
        // The same key press before every test, which the method names as stopping the tank, so
        // movement checks start from rest.
        press(5);
    }

    static int y() {
        return game.player.getY();
    }

    @Test
    public void forwardScrollsStopHoldsReverseAndForwardAgain() throws Exception {
        int y = y(), offset = MapLayer.offsetY;
        press(50);
        assertTrue(waitFor(3000, () -> MapLayer.offsetY < offset && y() < y));
        press(53);
        int stoppedAt = y();
        Thread.sleep(300);
        // After the stop key, 300 ms of frames must leave the player where it stopped.
        assertEquals(stoppedAt, y());
        press(56);
        assertTrue(waitFor(2000, () -> y() > stoppedAt));
        press(50);
        int reversedTo = y();
        assertTrue(waitFor(2000, () -> y() < reversedTo));
    }

    @Test
    public void hullAndTurretTurn() throws Exception {
        byte hull = game.player.frame, turret = game.player.turret.frame;
        press(54);
        // Frames run 1 to 8 and wrap: starting at 1, this turn gives 2, and the two turns the
        // other way give 1 and then 8, which equals (1 + 6) % 8 + 1.
        assertEquals(hull % 8 + 1, game.player.frame);
        press(52, 52);
        assertEquals((hull + 6) % 8 + 1, game.player.frame);
        press(54);
        // Turning the hull leaves the turret's frame as it was.
        assertEquals(turret, game.player.turret.frame);
        press(57);
        assertEquals(turret % 8 + 1, game.player.turret.frame);
        press(55);
        assertEquals(turret, game.player.turret.frame);
    }

    @Test
    public void firesAtMostOnceASecond() throws Exception {
        game.player.lastShotTime = 0;
        press(51);
        Object shot = screen.shells.lastElement();
        press(51);
        assertSame(shot, screen.shells.lastElement());
        // Putting the last shot more than 1000 ms back lets the next press fire again.
        game.player.lastShotTime -= 1001;
        press(51);
        assertNotSame(shot, screen.shells.lastElement());
    }

    @Test
    public void keyOneTogglesTheBars() throws Exception {
        press(49);
        assertFalse(game.player.barVisible);
        press(49);
        assertTrue(game.player.barVisible);
    }

    @Test
    public void menuAndRowOneResumeTheSamePlayScreen() throws Exception {
        press(-1);
        assertTrue(waitFor(2000, () -> shown() == game.menuScreen));
        // Relies on the menu's wrapping to reach row one from any row.
        while (game.menuScreen.selectedIndex != 1) {
            press(56);
        }
        press(-1);
        assertTrue(waitFor(2000, () -> shown() == screen && game.active));
        assertSame(screen, game.playScreen);
    }

    @Test
    public void pauseStopsTheLoopAndStartReturnsToThePlayScreen() throws Exception {
        press(50);
        pause();
        int y = y();
        Thread.sleep(300);
        assertEquals(y, y());
        MIDletBridge.getMIDletAccess().startApp();
        assertTrue(waitFor(2000, () -> shown() == screen));
        assertSame(screen, game.playScreen);
        // Leaves the game playing on the same screen for the tests that follow.
        menuAndRowOneResumeTheSamePlayScreen();
    }

    @Test
    public void aFramePaintedAfterScrollingShowsTheLayersAtTheNewOffset() throws Exception {
        Image frame = Image.createImage(game.screenWidth, game.screenHeight);
        screen.paint(frame.getGraphics());
        int offset = MapLayer.offsetY;
        press(50);
        assertTrue(waitFor(3000, () -> MapLayer.offsetY < offset - 10));
        press(53);
        screen.paint(frame.getGraphics());
        // World positions become screen positions by subtracting the map offsets; each sample is
        // taken 15 px inside the player's sprite, once on the player and once near the left edge
        // in the same row.
        assertEquals(0x005a00, pixel(frame, game.player.getX() - MapLayer.offsetX + 15, game.player.getY() - MapLayer.offsetY + 15));
        assertEquals(0xbeb478, pixel(frame, 2, game.player.getY() - MapLayer.offsetY + 15));
    }

    @Test
    public void onlyThePlayerScrollsAndNeverPastTheMap() throws Exception {
        pause();
        int x = game.player.getX(), y = game.player.getY(), offsetX = MapLayer.offsetX, offsetY = MapLayer.offsetY;
        // The largest vertical offset, where the bottom of the map meets the bottom of the screen.
        int bottom = MapLayer.mapHeight - MapLayer.screenHeight;
        byte frame = game.player.frame;
        game.player.active = true;
        MapLayer.offsetY = bottom;
        step(game.player, 4, offsetX + 60, bottom + 136);
        // At the bottom, a step that would scroll further leaves the offset clamped.
        assertEquals(bottom, MapLayer.offsetY);
        MapLayer.offsetY = 0;
        step(game.player, 2, MapLayer.offsetX + 40, 20);
        // Likewise at the top the offset stays at zero.
        assertEquals(0, MapLayer.offsetY);
        MapLayer.offsetY = bottom - 40;
        step(screen.playerProbe, 5, MapLayer.offsetX + 60, bottom + 100);
        // The probe steps like a player tank but must not move the map.
        assertEquals(bottom - 40, MapLayer.offsetY);
        // Restores the static offsets and the player's position and heading so the shared state
        // matches what the loop had before the test.
        MapLayer.offsetX = offsetX;
        MapLayer.offsetY = offsetY;
        game.player.placeAt(x, y);
        game.player.onKey(frame);
        game.player.active = false;
        MIDletBridge.getMIDletAccess().startApp();
        menuAndRowOneResumeTheSamePlayScreen();
    }

    static void step(Player2 tank, int frame, int x, int y) {
        // One manual frame: place the tank, apply the heading key, then run a single update.
        tank.placeAt(x, y);
        tank.onKey((byte) frame);
        tank.update();
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masks off the alpha byte so the result compares with plain RGB values.
        return rgb[0] & 0xffffff;
    }
}
