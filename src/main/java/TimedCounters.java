/*
 * Counts a set of integer values down toward zero in whole seconds, driven by a Timer that runs
 * CounterTickTask every period milliseconds from construction until close. Each tick adds period
 * to a value's millisecond count and takes one from the value per 1000 counted, e.g. period 100
 * brings a value of 3 to 0 after 30 ticks. The task and this class share values, counts, index and
 * the dirty and halted flags without locks.
 */
import java.util.Timer;
import java.util.TimerTask;

public final class TimedCounters {

    public boolean dirty;
    private int period;
    private int[] counts;

    public int size;

    private int[] values;

    private boolean halted;

    public Timer timer;

    public TimerTask task;

    public int index;

    private boolean closed;

    public TimedCounters(int period, int size) {
        index = 0;
        this.period = 100;
        closed = true;
        this.period = period;
        values = new int[size];
        counts = new int[size];
        this.size = size;
        createTask();
        closed = false;
        startTimer();
    }

    public final void pause() {
        halted = true;
    }

    public final void resume() {
        halted = false;
    }

    /**
     * Setting a value resumes ticking and zeroes its millisecond count, so its first second counts
     * in full.
     */
    public final boolean setValue(int index, int value) {
        if (halted) {
            resume();
        }
        if (index >= size || closed) {
            return false;
        }
        dirty = true;
        values[index] = value;
        counts[index] = 0;
        return true;
    }

    public final boolean clearValue(int index) {
        if (index >= size || closed) {
            return false;
        }
        // dirty is shared, so clearing any value stops the task ticking all of them until the next
        // setValue.
        dirty = false;
        values[index] = 0;
        return true;
    }

    public final int getValue(int index) {
        if (index < size) {
            return values[index];
        }
        return -1;
    }

    private void createTask() {
        task = new CounterTickTask(this);
    }

    private void startTimer() {
        timer = new Timer();
        timer.schedule(task, 0L, period);
    }

    private void stopTimer() {
        if (timer == null) {
            return;
        }
        // closed makes close act once and makes later setValue and clearValue calls fail.
        if (closed) {
            return;
        }
        closed = true;
        timer.cancel();
    }

    public final void close() {
        stopTimer();
    }

    public static boolean isHalted(TimedCounters timedcounters) {
        return timedcounters.halted;
    }

    public static int[] getValues(TimedCounters timedcounters) {
        return timedcounters.values;
    }

    public static int[] getCounts(TimedCounters timedcounters) {
        return timedcounters.counts;
    }

    public static int getPeriod(TimedCounters timedcounters) {
        return timedcounters.period;
    }
}
