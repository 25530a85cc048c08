import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/** Starts the MIDlet once in MicroEmulator's window-less runner and drives it on its event thread. */
final class Harness
{
    private static Graphics graphics;

    static synchronized void start() throws Exception
    {
        // Restart when no MIDlet was started yet or another one is current, as after the test that
        // exits the game.
        if (Rocky.midlet == null || MIDletBridge.getCurrentMIDlet() != Rocky.midlet) {
            // Old screens are dropped first, so the wait below sees the new MenuScreen and not a
            // leftover one.
            GameScreen.clearScreens();
            Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "Rocky" });
            // Waits up to 200 x 50 ms = 10 s for the first menu, and goes on without failing if it
            // never shows.
            for (int i = 0; i < 200 && !(GameScreen.current() instanceof MenuScreen); i++) {
                Thread.sleep(50);
            }
            // Off-screen 176 x 176 target that tick() paints into.
            graphics = Image.createImage(176, 176).getGraphics();
        }
    }

    /** Runs the task on the display's event thread, between timers, keys and paints. */
    static void run(final Runnable task) throws Exception
    {
        // One-element arrays because the anonymous class can only capture final locals; they carry
        // the outcome back to the calling thread.
        final Throwable[] failure = new Throwable[1];
        final boolean[] done = new boolean[1];
        Display.getDisplay(Rocky.midlet).callSerially(new Runnable() {
            public void run()
            {
                try {
                    task.run();
                } catch (Throwable e) {
                    failure[0] = e;
                }
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            while (!done[0]) {
                // The loop only ends once done is set, so a task that never runs blocks the test
                // for good; the 10 s timeout only re-checks the flag.
                done.wait(10000);
            }
        }
        // Errors, JUnit's AssertionError among them, are rethrown as they are so a failed assert
        // inside a task reports as a failure.
        if (failure[0] instanceof Error) {
            throw (Error) failure[0];
        }
        if (failure[0] != null) {
            throw new RuntimeException(failure[0]);
        }
    }

    /** Opens a menu screen as the program does, on a clear stack. */
    static void open(final int screenId) throws Exception
    {
        run(new Runnable() {
            public void run()
            {
                closeScreens();
                if (Rocky.fight != null) {
                    Rocky.fight.close();
                    Rocky.fight = null;
                }
                Rocky.dialog = null;
                Rocky.screen = new MenuScreen(screenId);
            }
        });
    }

    /** Closes every screen on the stack, timers and all, as the program does before the next. */
    static void closeScreens()
    {
        while (GameScreen.current() != null) {
            GameScreen.current().close();
        }
    }

    /** Presses and releases a key on the canvas. */
    static void key(final int keyCode) throws Exception
    {
        run(new Runnable() {
            public void run()
            {
                Rocky.canvas.keyPressed(keyCode);
                Rocky.canvas.keyReleased(keyCode);
            }
        });
    }

    /** A soft key: 517 left, 518 right. */
    static void softKey(final int type) throws Exception
    {
        run(new Runnable() {
            public void run()
            {
                GameScreen.current().handleCommand(type, 0, 0);
            }
        });
    }

    /** Lets the top screens' timers run n times, each time ms, and paints after each. */
    static void tick(final int n, final int ms) throws Exception
    {
        run(new Runnable() {
            public void run()
            {
                for (int i = 0; i < n; i++) {
                    // The stack is copied because a timer may open or close screens while the loop
                    // walks it.
                    GameScreen[] stack = new GameScreen[GameScreen.screens.size()];
                    GameScreen.screens.copyInto(stack);
                    for (int k = 0; k < stack.length; k++) {
                        // Skips a screen that an earlier screen's timer closed in this round.
                        if (GameScreen.screens.contains(stack[k])) {
                            stack[k].onTimer(ms, ms);
                        }
                    }
                    Rocky.canvas.paint(graphics);
                }
            }
        });
    }

    /** The game's 128 x 128 corner of what the host's own screen shows now. */
    static int[] shown() throws Exception
    {
        // The empty task returns only after the calls queued before it have run, so the image read
        // below is current.
        run(new Runnable() {
            public void run()
            {
            }
        });
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        Rectangle area = display.getDisplayPaintable();
        int[] pixels = new int[128 * 128];
        // Scan size 128 packs the corner row by row into the array, from the top left of the
        // paintable area.
        display.getDisplayImage().getRGB(pixels, 0, 128, area.x, area.y, 128, 128);
        return pixels;
    }

    static MenuScreen menu()
    {
        GameScreen top = GameScreen.current();
        return top instanceof MenuScreen ? (MenuScreen) top : null;
    }

    static int menuId()
    {
        // -1 when the stack is empty or its top is not a menu.
        return menu() == null ? -1 : menu().screenId;
    }
}
