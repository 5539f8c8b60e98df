/**
 * Příjemce průběhu a chyb odesílání skóre; běží na vlastním vlákně
 */
public interface ScoreSubmitterUI extends Runnable
{
	public void onProgress( int percent );

	public void onError( int code );
}
