/*
 * Timer task that ticks a TimedCounters: while it is dirty and not halted, each positive value
 * gains period milliseconds of count and loses one for each 1000 counted.
 */
import java.util.TimerTask;

public final class CounterTickTask extends TimerTask {

    public final TimedCounters owner;

    public CounterTickTask(TimedCounters timedCtr) {
        owner = timedCtr;
    }

    public final void run() {
        if (!owner.dirty || TimedCounters.isHalted(owner)) {
            return;
        }
        // The loop counts with the owner's public index field.
        owner.index = 0;
        for (; owner.index < owner.size;
                owner.index++) {
            if ((TimedCounters.getValues(owner))[owner.index] > 0) {
                TimedCounters.getCounts(owner)[owner.index] += TimedCounters.getPeriod(owner);
            }
            if ((TimedCounters.getValues(owner))[owner.index] > 0
                    && (TimedCounters.getCounts(owner))[owner.index] >= 1000) {
                TimedCounters.getCounts(owner)[owner.index] = TimedCounters.getCounts(owner)[owner.index] - 1000;
                TimedCounters.getValues(owner)[owner.index]--;
            }
        }
    }
}
