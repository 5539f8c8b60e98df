/**
 * Zpracování textu
 *
 */
public final class TextUtils {
    /**
     * Odstranit diakritiku
     */
    public static final String removeDiacritics(String str) {
        int i;
        String strDiacritics;
        String strClear;

        // Both strings pair characters by index and must stay the same length.
        strDiacritics = "ÁáČčĎďÉéĚěÍíŇňÓóŘřŠšŤťÚúŮůÝýŽž";
        strClear = "AaCcDdEeEeIiNnOoRrSsTtUuUuYyZz";

        // projít text
        i = strDiacritics.length();
        while (i-- != 0) {
            str = str.replace(strDiacritics.charAt(i), strClear.charAt(i));
        }

        return str;
    }

    /**
     * Zbavit text nepodporovaných znaků
     */
    public static final String stripUnsupported(String str) {
        int i;
        char c;
        String clearStr;
        String filter;

        // Null input gives an empty string. Diacritics go first so accented letters keep their
        // plain form instead of being dropped; spaces are removed, and the special characters
        // match those ScoreSubmitter accepts.
        clearStr = "";

        // pokud řetězec existuje
        if (str != null) {
            // odstranit diakritiku
            str = TextUtils.removeDiacritics(str);

            // definovat filtr
            filter = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ?!@._<>=-+,;/";

            // projít text
            for (i = 0; i < str.length(); i++) {
                // pokud aktuální znak neodporuje filtru
                if (filter.indexOf(c = str.charAt(i)) != -1) {
                    // přidat jej do odfiltrovaného textu
                    clearStr += c;
                }
            }
        }
        // vrátit vyčištěný řetězec
        return clearStr;
    }
}
