/*
 * Checks the menu canvas: switching from the title, moving the selection, and the rows that toggle
 * the key list and the contacts views or go back to the title. The MIDlet boots once for the
 * class, and before each test the menu is shown again with both views closed and row zero
 * selected, because the tests share that state.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest extends Host {
    static MenuCanvas menu;

    @BeforeClass
    public static void boot() throws Exception {
        start();
        // Checks the start screen before any key is pressed, since boot is the only place that
        // sees it.
        assertSame("the title canvas is shown at start", midlet.titleCanvas, shown());
        press(-1);
        menu = midlet.game.menuScreen;
    }

    @Before
    public void atMenuRowZero() throws Exception {
        midlet.game.showMenu();
        assertTrue(waitFor(2000, () -> shown() == menu));
        menu.showAbout = menu.showCredits = false;
        menu.selectedIndex = 0;
    }

    @Test
    public void titleStartShowsTheMenuAndItsMelody() throws Exception {
        midlet.display.setCurrent(midlet.titleCanvas);
        assertTrue(waitFor(2000, () -> shown() == midlet.titleCanvas));
        // The melody must stop after the title is shown before the key press, or the later started
        // state would prove nothing.
        assertTrue(waitFor(2000, () -> menu.midiPlayer.getState() != Player.STARTED)); // hideNotify follows the switch
        press(-1);
        assertTrue(waitFor(2000, () -> shown() == menu));
        assertTrue(waitFor(2000, () -> menu.midiPlayer.getState() == Player.STARTED));
    }

    @Test
    public void navigationWrapsBothWaysAndFreezesWhileAViewIsOpen() throws Exception {
        press(50);
        assertEquals(4, menu.selectedIndex);
        // Wraps back: from row 4, one move goes to row 0.
        press(-60);
        assertEquals(0, menu.selectedIndex);
        press(56, 56, -59);
        assertEquals(1, menu.selectedIndex);
        // While the key list is open, the two movement keys after the select press leave row 2
        // selected.
        press(56, -1, 56, 50);
        assertTrue(menu.showCredits);
        assertEquals(2, menu.selectedIndex);
    }

    @Test
    public void rowTwoTogglesTheKeyList() throws Exception {
        press(56, 56, -1);
        assertTrue(menu.showCredits);
        press(-1);
        assertFalse(menu.showCredits);
    }

    @Test
    public void rowThreeTogglesTheContacts() throws Exception {
        press(50, 50, -1);
        assertTrue(menu.showAbout);
        press(-1);
        assertFalse(menu.showAbout);
    }

    @Test
    public void rowFourShowsTheTitleAgain() throws Exception {
        press(50, -1);
        assertTrue(waitFor(2000, () -> shown() == midlet.titleCanvas));
    }
}
