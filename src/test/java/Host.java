import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator's Headless host and presses its keys.
 */
public abstract class Host {
    static TankMidlet midlet;

    static TankMidlet start() throws Exception {
        if (midlet == null) {
            Headless.main(new String[] {"--appclassloader", "system", "TankMidlet"});
            midlet = (TankMidlet) MIDletBridge.getCurrentMIDlet();
            waitFor(5000, () -> shown() != null);
        }
        return midlet;
    }

    /** Starts the level as the game starts the next one, and waits until it plays. */
    static GameScreen play(int level) throws Exception {
        midlet.game.level = level;
        midlet.game.startGame();
        GameScreen screen = midlet.game.playScreen;
        assertTrue(waitFor(5000, () -> screen.gameThread != null && midlet.game.playScreen == screen));
        Thread.sleep(200); // startGame stamps startTime once the thread runs; the first frames pass
        return screen;
    }

    /** Pauses the MIDlet as the phone does and lets the frame in progress end, so the loop stands still. */
    static void pause() throws InterruptedException {
        MIDletBridge.getMIDletAccess().pauseApp();
        Thread.sleep(200);
    }

    /** Presses the keys on the current screen and waits until the host has handled them. */
    static void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        }
        final CountDownLatch handled = new CountDownLatch(1);
        midlet.display.callSerially(handled::countDown);
        handled.await(5, TimeUnit.SECONDS);
    }

    static Object shown() {
        return midlet.display.getCurrent();
    }

    /** Waits up to ms for the condition, read while the game changes it; false if it never held. */
    static boolean waitFor(long ms, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!holds(condition)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    static boolean holds(Callable<Boolean> condition) throws Exception {
        try {
            return condition.call();
        } catch (NullPointerException e) {
            return false;
        }
    }
}
