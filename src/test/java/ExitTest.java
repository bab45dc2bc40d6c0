import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** In a JVM of its own, since the MIDlet ends. */
public class ExitTest extends Host {
    @Test
    public void titleExitEndsTheMidlet() throws Exception {
        start();
        press(-4);
        assertTrue(waitFor(2000, () -> MIDletBridge.getMIDletContext(midlet) == null));
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
