/*
 * Connects the device to the screen stack. Key, soft-key and visibility events become (type, code,
 * value) commands for the top screen, and paint draws every stacked screen bottom to top, then the
 * loading bar. A separate thread wakes every 10 ms and queues a Scheduler run with callSerially,
 * so timers run on the event thread alongside input and painting. The queued flag keeps at most
 * one run waiting.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas: paints the screen stack and the loading bar, turns keys and soft keys into
 * commands for the top screen and runs the Scheduler on the display's event thread.
 */
public final class RockyCanvas extends Canvas implements CommandListener, Runnable
{
    /**
     * Zero hides the bar; startLoading sets it to 1 and each stepLoading adds one.
     */
    public int loadingProgress;
    private int loadingSteps = 1;
    private Command leftKey;
    private Command rightKey;
    private boolean running = true;
    /**
     * Set by the timer thread when it queues a run and cleared at the end of that run, so runs
     * never pile up while the event thread is busy.
     */
    private boolean queued;

    private final Runnable timers = new Runnable() {
        public void run()
        {
            Scheduler.run();
            queued = false;
        }
    };

    RockyCanvas()
    {
        setCommandListener(this);
    }

    /** The timer thread: hands a Scheduler run to the event thread every 10 ms. */
    public void run()
    {
        while (running) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
            if (!queued && running) {
                queued = true;
                Display.getDisplay(Rocky.midlet).callSerially(timers);
            }
        }
    }

    protected void paint(Graphics g)
    {
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        // Painting works on a copy, so screens opened or closed during painting don't disturb the
        // loop.
        GameScreen[] stack = new GameScreen[GameScreen.screens.size()];
        GameScreen.screens.copyInto(stack);
        for (int i = 0; i < stack.length; i++) {
            stack[i].paint(g);
        }
        if (loadingProgress > 0) {
            g.setClip(0, 0, 128, 128);
            GameScreen.drawBox(g, 14, 60, 100, 8, 0, 0xFFFFFF);
            g.setColor(0xFF0000);
            // Fill width is 98 * progress / steps, capped at the inner 98 pixels; progress 3 of 6
            // fills 49.
            g.fillRect(15, 61, Math.min(98, 98 * loadingProgress / loadingSteps), 6);
        }
    }

    public void startLoading(int steps)
    {
        loadingSteps = steps;
        loadingProgress = 1;
        repaint();
    }

    public void stepLoading()
    {
        loadingProgress++;
        repaint();
    }

    public void stopLoading()
    {
        loadingProgress = 0;
        repaint();
    }

    public void setSoftKeys(String left, String right)
    {
        if (leftKey != null) {
            removeCommand(leftKey);
        }
        if (rightKey != null) {
            removeCommand(rightKey);
        }
        // An empty label removes that soft key; left becomes a BACK command and right an OK
        // command.
        leftKey = left.length() > 0 ? new Command(left, Command.BACK, 1) : null;
        rightKey = right.length() > 0 ? new Command(right, Command.OK, 1) : null;
        if (leftKey != null) {
            addCommand(leftKey);
        }
        if (rightKey != null) {
            addCommand(rightKey);
        }
    }

    public void commandAction(Command c, Displayable d)
    {
        // Every command other than the left one is sent as 518.
        send(c == leftKey ? 517 : 518, 0, 0);
    }

    protected void keyPressed(int keyCode)
    {
        key(513, keyCode);
    }

    protected void keyReleased(int keyCode)
    {
        key(514, keyCode);
    }

    protected void keyRepeated(int keyCode)
    {
        key(515, keyCode);
    }

    private void key(int type, int keyCode)
    {
        // the clear key (backspace on the emulator's keyboard)
        if (keyCode == -8 || keyCode == 8) {
            // Only presses of the clear key are sent, as 273, with the raw code as both code and
            // value.
            if (type == 513) {
                send(273, keyCode, keyCode);
            }
            return;
        }
        int action = 0;
        try {
            // getGameAction throws for codes that aren't keys; the raw code is sent then.
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        // code is the game action when there is one, otherwise the raw key code; value always
        // carries the raw key code.
        send(type, action != 0 ? action : keyCode, keyCode);
    }

    private void send(int type, int code, int value)
    {
        GameScreen top = GameScreen.current();
        if (top != null) {
            top.handleCommand(type, code, value);
        }
        repaint();
    }

    protected void hideNotify()
    {
        // Losing the display sends 274, unless a running fight refuses to pause.
        if (Rocky.fight == null || Rocky.fight.canPause()) {
            send(274, 0, 0);
        }
    }

    protected void showNotify()
    {
        send(275, 0, 0);
    }

    /**
     * Ends the timer loop, stops the music and asks the host to destroy the MIDlet.
     */
    public void quit()
    {
        running = false;
        Rocky.stopMusic();
        Rocky.midlet.notifyDestroyed();
    }
}
