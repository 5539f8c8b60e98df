import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Náhodná čísla, ořezané vykreslování a načítání dat
 * 
 */
public final class GraphicsUtils
{
	public static Random random = new Random();   // třída pro generování náhodných čísel

	/**
	 * Vykreslit část obrázku na plátno jen v povolené oblasti
	 */

	public static final void drawClipped( Graphics g, Image image, int ax, int ay, int aw, int ah, int bx, int by, int cx, int cy, int cw, int ch )
	{
		// Copies the region ax, ay, aw, ah of image to bx, by, limited to the rectangle cx, cy,
		// cw, ch.
		int x, y;

		// zkopírovat cílovou polohu
		x = bx;
		y = by;

		// oříznout vodorovně
		if( x < cx )
		{
			// Trims the part left of the clip: bx 5, cx 8, aw 6 leaves aw 3 at x 8.
			aw -= cx - x;
			x = cx;
		}
		if( x + aw > cx + cw )
		{
			aw -= x + aw - cx - cw;
		}

		// oříznout svisle
		if( y < cy )
		{
			ah -= cy - y;
			y = cy;
		}
		if( y + ah > cy + ch )
		{
			ah -= y + ah - cy - ch;
		}

		// pokud zbývá něco k vykreslení
		if( ( aw > 0 ) && ( ah > 0 ) )
		{
			// nastavit oblast kreslení
			g.setClip( x, y, aw, ah );
			// Drawing the whole image shifted by the source position lets the clip pick out just
			// the region; g stays clipped afterwards, which paint resets each frame.
			g.drawImage( image, bx - ax, by - ay, Graphics.TOP | Graphics.LEFT );
		}
	}



	/**
	 * Načíst data souboru; první bajt je počet záznamů, type je počet bajtů na záznam
	 */

	public static final byte[] loadResource( String filename, int type )
	{
		byte[] data;
		InputStream i;
		int count;

		try
		{
			// připojit soubor
			i = Runtime.getRuntime().getClass().getResourceAsStream( filename );
			// The first byte is the record count, so at most 255 records; type is the number of
			// bytes per record.
			count = i.read() * type;   // získat počet bajtů dat
			data = new byte[count];

			new DataInputStream( i ).readFully( data );   // načíst data
			i.close();
		}
		catch( Exception e )
		{
			// Any failure, including a missing resource, gives null.
			return null;
		}

		// vrátit pole s daty
		return data;
	}


	/**
	 * Náhodné číslo z rozsahu min..tbp-1
	 */

	public static final int randomInRange( int min, int tbp )
	{
		// Result lies in min..tbp-1, e.g. min 2, tbp 5 gives 2, 3 or 4; an empty range returns
		// min.
		if( min >= tbp )
		{
			return min;
		}

		return ( ( Math.abs( random.nextInt() ) ) % ( tbp - min ) ) + min;
	}
}
