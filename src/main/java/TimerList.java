import java.util.Vector;

/**
 * Polls its timers and reports each one that has completed at least one whole interval to the
 * listener.
 */
public final class TimerList {
	public Vector timers;
	public TimerListener listener;
	private GameTimer currentTimer;

	public TimerList(TimerListener listener) {
            this.timers = new Vector();
            this.listener = listener;
	}

	public final void update() {
            int i, tcount, etime;

            // Without a listener nothing is polled, so the timers keep accumulating intervals.
            if (this.listener == null) {
                // notifier se nebude spouštět
                return;
            } else {
                // rovnou zjistit počet časovačů
                tcount = this.timers.size();
            }

            // The count is read once, so timers added during onTimer wait for the next pass.
            for (i = 0; i < tcount; i++) {
                // takeElapsed gives -1 for a stopped or paused timer and 0 before a full interval;
                // both are skipped.
                this.currentTimer = (GameTimer) this.timers.elementAt(i);

                // získat počet uplynulých intervalů
                etime = this.currentTimer.takeElapsed();

                // pokud uplynul alespoň jeden interval časovače
                if (etime > 0) {
                    // událost
                    this.listener.onTimer(this, this.currentTimer, etime);
                }
            }
	}
}
