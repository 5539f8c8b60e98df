/**
 * Časovač počítající uplynulé intervaly
 * 
 */
public final class GameTimer
{
	public int interval;   // interval aktivace časovače v milisekundách
	public long startTime;   // v milisekundách

	private boolean running;   // true pokud běží
	private boolean paused;   // true pokud je pozastaven

	/**
	 * Konstruktor zastaveného časovače
	 */

	public GameTimer()
	{
		this.running = false;
		this.paused = false;
	}


	/**
	 * Konstruktor spuštěného časovače
	 */

	public GameTimer( int interval )
	{
		this.start( interval );
	}


	/**
	 * Spustit časovač a aktivovat po zadaném intervalu
	 */

	public final void start( int interval )
	{
		// pokud je interval kladný
		if( interval > 0 )
		{
			// Reached only for a positive interval, so a timer is never running with interval 0
			// and elapsedTicks never divides by zero.
			this.interval = interval;

			this.startTime = System.currentTimeMillis();
			this.running = true;
			this.paused = false;
		}
	}


	/**
	 * Restartovat časovač se stejným intervalem
	 */

	public final void restart()
	{
		// Restarts from now, dropping any partial interval carried so far.
		this.start( this.interval );
	}


	/**
	 * Zjistit počet uplynulých intervalů a posunout počátek
	 */

	public final int takeElapsed()
	{
		int elapsed;

		// pokud časovač není spuštěný nebo je pozastaven
		if( !this.running || this.paused )
		{
			elapsed = -1;
		}
		else
		{
			// získat uplynulý čas
			elapsed = this.elapsedTicks();

			// posunout počátek o uplynulé intervaly
			this.advance( elapsed );
		}

		// Only whole intervals were moved, so the remainder carries over: interval 100 with 250 ms
		// elapsed returns 2, moves startTime by 200 and keeps 50.
		return elapsed;
	}


	/**
	 * Zjistit, kolik intervalů uplynulo (bez posunu počátku)
	 */

	public final int elapsedTicks()
	{
		// pokud časovač není spuštěný nebo je pozastaven
		if( !this.running || this.paused )
		{
			// -1 marks a stopped or paused timer, not a count.
			return -1;
		}

		// vrátit počet uplynulých intervalů
		return (int)( ( System.currentTimeMillis() - this.startTime ) / this.interval );
	}



	/**
	 * Posunout počátek o zadaný počet intervalů
	 */

	private void advance( int elapsedTicks )
	{
		// převod zadaných tiků na milisekundy (a přidání k startovacímu času)
		this.startTime += this.interval * elapsedTicks;
	}


	/**
	 * Pozastavit časovač
	 */

	public final void pause()
	{
		if( !this.paused )
		{
			this.paused = true;
		}
	}
}
