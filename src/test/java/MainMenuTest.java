/*
 * Drives the running MIDlet to check that the splash screens give way to main menu 4, and that
 * keys and soft keys move focus and switch screens.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.junit.Test;

public class MainMenuTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Harness.start();
    }

    /**
     * True when bit 0x2000 is set in the flags of the top menu's child with this id.
     */
    private static boolean focused(int id)
    {
        return (Harness.menu().findChild(id).flags & 0x2000) != 0;
    }

    @Test
    public void splashScreensGiveWayToTheMainMenu() throws Exception
    {
        Harness.open(0);
        // Waits up to 150 × 50 ms, about 7.5 s, for the splash to move on unaided.
        for (int i = 0; i < 150 && Harness.menuId() != 4; i++) {
            Thread.sleep(50);
        }
        assertEquals(4, Harness.menuId());
        Harness.open(0);
        Harness.key(Rocky.canvas.getKeyCode(Canvas.FIRE));
        assertEquals(1, Harness.menuId());
        Harness.key(Rocky.canvas.getKeyCode(Canvas.FIRE));
        assertEquals(4, Harness.menuId());
    }

    @Test
    public void focusMovesOverTheEntriesAndOpensThem() throws Exception
    {
        Harness.open(4);
        assertTrue(focused(2008));
        Harness.key(Rocky.canvas.getKeyCode(Canvas.DOWN));
        assertTrue(focused(2009));
        Harness.key(Rocky.canvas.getKeyCode(Canvas.UP));
        Harness.key(Rocky.canvas.getKeyCode(Canvas.UP));
        // From 2009, two UPs pass 2008 and wrap round to 2014.
        assertTrue(focused(2014));
        Harness.key(Rocky.canvas.getKeyCode(Canvas.FIRE));
        assertEquals(21, Harness.menuId());
        Harness.softKey(517);
        assertEquals(4, Harness.menuId());
        Harness.softKey(517);
        assertEquals(21, Harness.menuId());
        Harness.key(Rocky.canvas.getKeyCode(Canvas.FIRE));
        // FIRE on screen 21 ends the MIDlet; start() then sees another current MIDlet, launches it
        // afresh and finds screen 0 on top.
        assertTrue(MIDletBridge.getCurrentMIDlet() != Rocky.midlet);
        Harness.start();
        assertEquals(0, Harness.menuId());
    }
}
