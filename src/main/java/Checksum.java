public final class Checksum extends ScoreSubmitter {
	/**
	 * From the last character to the first, adds the set-bit count of its low byte to a running
	 * total and appends the total's last digit. "AB" gives 2 for B, then 4 after A, so "24".
	 */
	public final String checksum(String text) {
            // definovat proměnné
            int s, i, j, b, h;
            String r = "";
            
            // definovat proměnnou kontrolního součtu
            s = 0;
            
            // projít řetězec od konce
            for (i = text.length(); i != 0; i--) {
                // vyjmout další znak
                h = text.charAt(i - 1) & 0xff;
                
                // zjistit, kolik v něm je aktivních bitů
                b = 0;
                for (j = 8; j != 0; j--) {
                    b += h & 1;
                    h >>= 1;
                }
                
                // přičíst počet aktivních bitů k celkovému kontrolnímu součtu
                s += b;

                // připojit zbytek po dělení deseti průběžného součtu
                r = r + (s % 10);
            }
            // vrátit řetězec s kontrolními součty
            return r;
	}
}
