/**
 * Called by TimerList.update for each timer with at least one elapsed interval.
 */
public interface TimerListener
{
	public void onTimer( TimerList parent, GameTimer caller, int period );
}
