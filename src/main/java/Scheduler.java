import java.util.Vector;

/**
 * The screens' repeating timers. The canvas runs them on the display's event thread; a timer's
 * period is its id in onTimer(elapsedMs, periodMs).
 */
public final class Scheduler
{
    /**
     * Touched only on the display's event thread, through run and the screens.
     */
    private static final Vector timers = new Vector();

    private GameScreen screen;
    private int period;
    private long last;
    private boolean cancelled;

    /** Starts a timer unless the screen already has one of that period. */
    public static void schedule(GameScreen screen, int period)
    {
        for (int i = 0; i < timers.size(); i++) {
            Scheduler timer = (Scheduler) timers.elementAt(i);
            // A second request for the same period is ignored, and the first timer keeps its
            // phase.
            if (timer.screen == screen && timer.period == period) {
                return;
            }
        }
        Scheduler timer = new Scheduler();
        timer.screen = screen;
        timer.period = period;
        timer.last = System.currentTimeMillis();
        timers.addElement(timer);
    }

    public static void cancel(GameScreen screen)
    {
        for (int i = timers.size() - 1; i >= 0; i--) {
            Scheduler timer = (Scheduler) timers.elementAt(i);
            if (timer.screen == screen) {
                // The flag stops a timer already copied into a run in progress.
                timer.cancelled = true;
                timers.removeElementAt(i);
            }
        }
    }

    /** Calls every timer whose period has passed. */
    static void run()
    {
        long now = System.currentTimeMillis();
        // A snapshot, so onTimer may schedule or cancel timers during the loop.
        Scheduler[] due = new Scheduler[timers.size()];
        timers.copyInto(due);
        for (int i = 0; i < due.length; i++) {
            Scheduler timer = due[i];
            if (!timer.cancelled && now - timer.last >= timer.period) {
                // A late timer reports the real time that passed, and missed periods are not made
                // up. Period 125 with 180 ms gone gives elapsed 180, and the next call comes 125
                // ms after now.
                int elapsed = (int) (now - timer.last);
                timer.last = now;
                try {
                    timer.screen.onTimer(elapsed, timer.period);
                } catch (RuntimeException e) {
                    // One failing timer does not stop the others.
                    e.printStackTrace();
                }
            }
        }
    }
}
