/*
 * Runs the score-server stub on a free local port as the HTTP proxy, so the game's requests reach
 * it, then drives the profile screens through name entry, name check, score submit, score list,
 * profile delete and the error screen once the server is stopped. The stub keeps submitted names
 * for the whole class.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class ProfileTest
{
    private static HttpServer server;

    @BeforeClass
    public static void start() throws Exception
    {
        // Port 0 lets the system pick a free port, which is then read back for the proxy setting.
        server = ScoreServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        Harness.start();
    }

    private static void fire() throws Exception
    {
        Harness.key(Rocky.canvas.getKeyCode(Canvas.FIRE));
    }

    /** Types a name by multi-tap: each letter is its key pressed once per step along its row. */
    private static void type(String name) throws Exception
    {
        String rows = " .ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        String[] keys = { " ", ".", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ" };
        for (int i = 0; i < name.length(); i++) {
            for (int k = 0; k < keys.length; k++) {
                int at = keys[k].indexOf(name.charAt(i));
                // Presses digit key k one more time than the letter's place on it: "B" is at 1 in
                // "ABC", so '2' goes twice, while "W" gives '9' once.
                for (int n = 0; at >= 0 && n <= at; n++) {
                    Harness.key('0' + k);
                }
            }
        }
    }

    /** Lets the wait screen's timers send the request and waits for the screen it opens. */
    private static int waitForReply() throws Exception
    {
        assertEquals(11, Harness.menuId());
        // Polls up to 200 × 25 ms, 5 s, while wait screen 11 or no menu is on top.
        for (int i = 0; i < 200 && (Harness.menuId() == 11 || Harness.menuId() == -1); i++) {
            Thread.sleep(25);
        }
        return Harness.menuId();
    }

    private static String field() throws Exception
    {
        return ((TextInputField) Harness.menu().findChild(400)).getText();
    }

    @Test
    public void profileIsCheckedSubmittedListedAndDeleted() throws Exception
    {
        Rocky.playerName = null;
        Rocky.knockouts = 3;
        Rocky.fightTime = 125;
        Harness.open(10);
        Harness.softKey(518);
        assertEquals(17, Harness.menuId());
        fire();
        // FIRE with an empty field stays on screen 17.
        assertEquals(17, Harness.menuId());
        type("BOXER");
        assertEquals("BOXER", field());
        Harness.softKey(518);
        assertEquals(18, waitForReply());
        assertEquals("BOXER", Harness.menu().findChild(535).content);
        // Fight time 125 s shows as 2:05.
        assertEquals("TIME: 2:05", Harness.menu().findChild(537).content);
        Rocky.playerName = null;
        Rocky.loadSaved();
        assertEquals("BOXER", Rocky.playerName);

        fire();
        assertEquals(14, waitForReply());
        fire();
        assertEquals(18, Harness.menuId());

        Harness.open(4);
        Harness.key(Rocky.canvas.getKeyCode(Canvas.DOWN));
        Harness.key(Rocky.canvas.getKeyCode(Canvas.DOWN));
        fire();
        assertEquals(15, waitForReply());
        assertEquals("BOXER\n3 / 2:05\n", Harness.menu().findChild(530).content);

        Harness.open(18);
        Harness.key(Rocky.canvas.getKeyCode(Canvas.RIGHT));
        fire();
        assertEquals(23, Harness.menuId());
        fire();
        // FIRE on 23 deletes the profile: back on 10, the name is null and knockouts are 0.
        assertEquals(10, Harness.menuId());
        assertNull(Rocky.playerName);
        assertEquals(0, Rocky.knockouts);

        Harness.softKey(518);
        type("BOXER");
        fire();
        // The stub still holds BOXER, so the name check fails and screen 16 opens with the typed
        // name left in the field.
        assertEquals(16, waitForReply());
        assertEquals("BOXER", field());
    }

    @Test
    public void clearKeyDeletesAndNoServerEndsOnTheErrorScreen() throws Exception
    {
        Rocky.playerName = null;
        Harness.open(17);
        type("WMWMWMWMWMWM");
        // Of twelve letters typed, the field keeps the first ten.
        assertEquals("WMWMWMWMWM", field());
        Thread.sleep(1200);
        // Key code 8 removes the last letter.
        Harness.key(8);
        assertEquals("WMWMWMWMW", field());
        server.stop(0);
        fire();
        assertEquals(12, waitForReply());
        assertNull(Rocky.playerName);
        fire();
        assertEquals(17, Harness.menuId());
        Harness.open(4);
        Harness.run(new Runnable() {
            public void run()
            {
                // Sends command 265 for entry 2010 straight to the main menu; with the server
                // stopped this too ends on error screen 12, and FIRE returns to menu 4.
                Harness.menu().handleCommand(265, 2010, 0);
            }
        });
        assertEquals(12, waitForReply());
        fire();
        assertEquals(4, Harness.menuId());
    }
}
