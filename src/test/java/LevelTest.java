/*
 * Drives each level through the live game loop from the test thread and waits on shared game
 * fields, because the loop, not the test, decides when a level ends. The class boots once, leaves
 * the title with one key press, and keeps the controller in a static field. Each level test calls
 * play so the level begins fresh. It then forces the condition that should end the level, such as
 * elapsed time, destroyed enemies or a player reaching a map edge, and checks for the next level
 * with next or for a loss with lost.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.game.Sprite;

import org.junit.BeforeClass;
import org.junit.Test;

/** The five levels, each started as the game starts the next one, and how each one ends. */
public class LevelTest extends Host {
    /**
     * Shared by every test in the class, since boot runs once per JVM.
     */
    static GameController game;

    @BeforeClass
    public static void boot() throws Exception {
        start();
        // Leaves the title canvas, which appears at start, so the menu and game controller are
        // ready.
        press(-1);
        game = midlet.game;
    }

    static void next(int level, GameScreen from) throws Exception {
        // A new play screen is required as well as the new level number, so a level that is merely
        // restarted on the same screen does not pass.
        assertTrue(waitFor(10000, () -> game.level == level && game.playScreen != from && game.playScreen.gameThread != null));
    }

    static void lost() throws Exception {
        // The loss shows first as the player being cleared; the generous wait covers enemies that
        // have to travel across the map.
        assertTrue(waitFor(35000, () -> game.player == null));
        long at = System.currentTimeMillis();
        assertTrue(waitFor(3000, () -> shown() == game.menuScreen && game.playScreen == null));
        // The menu must take more than 800 ms to appear after the player is gone, so the game is
        // expected to pause on the lost level before switching.
        assertTrue(System.currentTimeMillis() - at > 800);
    }

    static boolean wreckAt(int x, int y) {
        // Copies the collection first, so the game loop can add or remove objects while the copy
        // is scanned.
        for (Object o : game.arena.objects.toArray()) {
            // Comparing the exact class rather than using instanceof matches only plain Sprite
            // objects, so an object of a Sprite subclass standing on the same spot does not count
            // as a wreck.
            if (o.getClass() == Sprite.class && ((Sprite) o).getX() == x && ((Sprite) o).getY() == y) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void rowZeroShowsTheIntroThenLevelZeroWithItsObjects() throws Exception {
        game.menuScreen.selectedIndex = 0;
        midlet.display.setCurrent(game.menuScreen);
        assertTrue(waitFor(2000, () -> shown() == game.menuScreen));
        press(-1);
        assertTrue(waitFor(2000, () -> shown() == game.playScreen));
        // Straight after row zero the play screen shows with no player yet, before the level
        // itself is built.
        assertNull(game.player);
        assertTrue(waitFor(5000, () -> game.playScreen.gameThread != null));
        assertEquals(0, game.level);
        assertEquals(1, game.enemies.size());
        assertEquals(2, game.bullets.size());
        assertEquals(1, game.bushes.length);
        assertEquals(2, game.arena.objects.size());
    }

    @Test
    public void enemiesFireAndAHitCostsHealth() throws Exception {
        play(0);
        assertTrue(waitFor(5000, () -> game.player.hp < 30));
    }

    @Test
    public void destroyedEnemiesLeaveWrecksAndLevelZeroLeadsToLevelOne() throws Exception {
        GameScreen screen = play(0);
        Bullet pillbox = (Bullet) game.bullets.elementAt(0), infantry = (Bullet) game.bullets.elementAt(1);
        assertEquals(2, infantry.kind);
        EnemyTank tank = (EnemyTank) game.enemies.elementAt(0);
        for (int shot = 0; shot < 3; shot++) {
            // Clearing the last shot time before each press gets past the one-second fire limit
            // that PlayTest checks, so all three presses fire.
            game.player.lastShotTime = 0;
            press(51);
            // Gives each shell time to fly before the next one is fired.
            Thread.sleep(400);
        }
        assertTrue(waitFor(3000, () -> !game.bullets.contains(pillbox) && wreckAt(pillbox.getX(), pillbox.getY())));
        for (int hit = 0; hit < 3; hit++) {
            // The loop calls this three times, and the test then waits for the tank to leave the
            // enemy list and leave a wreck at its spot.
            tank.setDirection((byte) 40);
        }
        assertTrue(waitFor(3000, () -> !game.enemies.contains(tank) && wreckAt(tank.getX(), tank.getY())));
        infantry.setState((byte) 40);
        next(1, screen);
    }

    @Test
    public void anEnemyTurnsWhereItsOwnNextHeadingIsFree() throws Exception {
        play(0);
        // With the loop paused, the single update call below is the only thing that moves the
        // tank.
        pause();
        EnemyTank tank = (EnemyTank) game.enemies.elementAt(0);
        Bullet pillbox = (Bullet) game.bullets.elementAt(0);
        game.player.placeAt(pillbox.getX() + 82, pillbox.getY() - 27);
        tank.moveTo(pillbox.getX() - 10, pillbox.getY() - 29);
        tank.setDirection((byte) 1);
        tank.tick = 2;
        tank.armed = GameController.probe.armed = true;
        tank.update();
        assertEquals(2, tank.direction); // up-right clears the pillbox below; down-right would not
    }

    @Test
    public void twoTanksInOneColumnDoNotDriveIntoEachOther() throws Exception {
        play(2);
        pause();
        EnemyTank upper = (EnemyTank) game.enemies.elementAt(0), lower = (EnemyTank) game.enemies.elementAt(1);
        upper.moveTo(100, 300);
        upper.setDirection((byte) 5);
        lower.moveTo(100, 328);
        upper.armed = true;
        // The tanks share x and stand 28 px apart, and the upper one's armed flag must be cleared
        // by this call.
        game.playScreen.resolveCollisions(upper);
        assertFalse(upper.armed);
    }

    @Test
    public void reinforcementsArriveOnceAMinute() throws Exception {
        GameScreen screen = play(1);
        int before = game.enemies.size();
        for (int frame = 0; frame < 15; frame++) {
            // Resetting the start time on every frame keeps the elapsed time just over 60 s, so
            // the loop sees the same minute many times; exactly two new enemies means those
            // repeated frames add no further tanks.
            screen.startTime = System.currentTimeMillis() - 60020; // frames keep landing 20 ms into minute 1
            Thread.sleep(20);
        }
        assertEquals(before + 2, game.enemies.size());
    }

    @Test
    public void levelOneEndsAfterFiveMinutesPlayed() throws Exception {
        GameScreen screen = play(1);
        // 300000 ms is five minutes, so the next frame sees the time limit already reached.
        screen.startTime -= 300000;
        next(2, screen);
    }

    @Test
    public void levelOneIsLostWhenAnEnemyReachesTheBottom() throws Exception {
        GameScreen screen = play(1);
        // Leaves about 100 ms before the first minute, so reinforcements arrive almost at once.
        screen.startTime -= 59900;
        assertTrue(waitFor(5000, () -> !game.enemies.isEmpty()));
        EnemyTank tank = (EnemyTank) game.enemies.elementAt(0);
        tank.moveTo(tank.getX(), MapLayer.mapHeight - 44);
        lost();
    }

    @Test
    public void levelTwoEndsWhenItsTanksAreDestroyed() throws Exception {
        GameScreen screen = play(2);
        // Iterates over a copy because destroyed tanks leave the enemy list while the loop runs.
        for (Object tank : game.enemies.toArray()) {
            for (int hit = 0; hit < 3; hit++) {
                ((EnemyTank) tank).setDirection((byte) 40);
            }
        }
        next(3, screen);
    }

    @Test
    public void levelThreeEndsAtTheTop() throws Exception {
        GameScreen screen = play(3);
        // The same key that PlayTest uses to drive forward, here held until the player reaches the
        // top.
        press(50);
        assertTrue(waitFor(40000, () -> game.level == 4));
        next(4, screen);
    }

    @Test
    public void theTrainDropsATank() throws Exception {
        play(4);
        Train train = game.trains[0];
        // Moving the last move time back makes the train's next move due at once rather than after
        // its wait.
        train.lastMoveTime -= 8000;
        assertTrue(waitFor(10000, () -> train.getX() == 31));
        train.lastMoveTime -= 4000;
        assertTrue(waitFor(2000, () -> game.enemies.contains(train.passenger)));
    }

    @Test
    public void destroyingTheTrainEndsTheGame() throws Exception {
        play(4);
        Train train = game.trains[0];
        train.lastMoveTime -= 8000;
        // Fires once the train has come within range along the row the player faces.
        assertTrue(waitFor(10000, () -> train.getX() <= 135));
        press(51);
        assertTrue(waitFor(3000, () -> train.state == 40));
        assertTrue(waitFor(5000, () -> shown() == game.menuScreen && game.level == 5));
    }

    @Test
    public void theTrainRunsOverThePlayerAndRowOneStartsTheLevelAgain() throws Exception {
        play(4);
        press(50);
        assertTrue(waitFor(5000, () -> game.player.getY() <= 90));
        // Stops the player on the train's row, so the train reaches the player.
        press(53);
        game.trains[0].lastMoveTime -= 8000;
        lost();
        // Row one after a loss replays the same level, level 4, on a new play screen.
        game.menuScreen.selectedIndex = 1;
        press(-1);
        assertTrue(waitFor(5000, () -> game.playScreen.gameThread != null && game.level == 4 && shown() == game.playScreen));
    }
}
