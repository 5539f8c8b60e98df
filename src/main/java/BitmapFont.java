import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Font vykresolvaný z předpřipravených obrázků
 * 
 */
public final class BitmapFont {
	/**
	 * Glyphs sit side by side in one image strip; charOffsets gives each glyph's x, charWidths its
	 * width, and the full image height is the glyph height.
	 */
	public Image image;
	public byte[] charCodes;
	public byte[] charWidths;
	public byte[] charOffsets;
	public int imageHeight;
	public int charCount;

	public BitmapFont(String filename) {
            byte[] wfdData;
            byte charOffset;
            int widthIndex;
            int i;

            // získat data WFD
            wfdData = GraphicsUtils.loadResource("/" + filename + ".wfd", 2);

            // alokovat paměť pro data WFD
            this.charCount = wfdData.length >> 1;
            // The resource holds a count N, then N character codes, then N widths; type 2 makes
            // loadResource read 2N bytes after the count.
            this.charCodes = new byte[this.charCount];
            this.charWidths = new byte[this.charCount];
            this.charOffsets = new byte[this.charCount];

            // šířky znaků jsou uloženy v druhé polovině dat
            widthIndex = this.charCount;

            // rozdělit data do požadovaných polí
            charOffset = 0;
            // Offsets are running sums of earlier widths: widths 3, 5, 4 give offsets 0, 3, 8. The
            // byte wraps past 127, so readers mask it with 0xff, allowing offsets up to 255.
            for (i = 0; i != this.charCount; i++) {
                // zaznamenat zpřístupněný kód
                this.charCodes[i] = wfdData[i];

                // zaznamenat offset znaku
                this.charOffsets[i] = charOffset;

                // zaznamenat šířku znaku a posunout offset
                charOffset += this.charWidths[i] = wfdData[widthIndex++];
            }

            System.gc();
            
            // připojit obrázek s fontem
            try {
                this.image = Image.createImage("/" + filename + ".png");
            } catch (Exception e) {
            }            
            // zaznamenat výšku znaku
            this.imageHeight = this.image.getHeight();
	}

	/**
	 * Získat index v datech pro zadaný znak
	 */
	public final int indexOf(byte char_num) {
            // projít pole s dostupnými znaky
            int char_index;

            // Scans from the end, so a code listed twice resolves to its last entry; -1 means the
            // font has no such glyph.
            for (char_index = this.charCount - 1; char_index != -1; char_index--) {
                // pokud je hledaný znak ten pravý
                if (char_num == this.charCodes[char_index]) {
                    // vrátit pořadí hledaného znaku
                    return char_index;
                }
            }

            return -1;
        }

	/**
	 * Zjistit délku řetězce při jeho vykreslení tímto fontem
	 */

	public final int measure(String str) {
            // pokud řetězec neexistuje
            if (str == null) {
                // neexistuje délka
                return -1;
            }

            // zjistit šířku textu
            return this.measureRange(str, 0, str.length());
	}

	/**
	 * Zjistit šířku části řetězce při jejím vykreslení tímto fontem
	 */
	public final int measureRange(String str, int srcPos, int len) {
            // Each known glyph adds its width plus one pixel of spacing, trailing spacing
            // included; unknown codes add nothing. Widths 3 and 5 give 10. Null text gives -1.
            int result, end, char_index;
            byte[] data;

            // pokud řetězec neexistuje
            if (str == null) {
                // neexistuje žádná délka
                return -1;
            }
            
            // The end is taken before srcPos is clamped, so a negative start shortens the range:
            // srcPos -2 with len 5 covers indices 0 to 2.
            end = srcPos + len; // koncová poloha
            if (srcPos < 0) {
                srcPos = 0;
            }
            
            // zkontrolovat a upravit polohy
            if (end > str.length()) {
                end = str.length();
            }

            result = 0;
            // Glyphs are looked up by byte in the platform default encoding, so the font codes
            // must be byte values of that encoding.
            data = str.getBytes();

            // projít řetězec
            while (srcPos < end) {
                // získat index pozice znaku v datech WFD
                char_index = this.indexOf(data[srcPos]);

                // pokud v datech WFD existuje tento znak
                if (char_index != -1) {
                    // přičíst šířku tohoto znaku k délce řetězce a mezeru mezi znaky
                    result += this.charWidths[char_index] + 1;
                }

                // další znak v řetězci
                srcPos++;
            }

            return result;
	}

	/**
	 * Vykreslit text, podporuje ořezání
	 */
	public final void drawText(Graphics g, String str, int x, int y, int cx, int cy, int cw, int ch) {
            // pokud řetězec neexistuje
            if (str == null) {
                // nic nekreslit
                return;
            }

            // vykreslit text
            this.drawTextClipped(g, str, 0, str.length(), x, y, cx, cy, cw, ch);
	}

	/**
	 * Vykreslit část řetězce, podporuje ořezání
	 */
	public final void drawTextClipped(Graphics g, String str, int srcPos, int len, int x, int y, int cx, int cy, int cw, int ch) {
            int end, cursor, char_index, char_width;
            byte[] data;

            if ((str == null) || (g == null)) {
                return;
            }

            // Skips the whole line when it lies completely above or below the clip rectangle.
            if (y + this.imageHeight < cy) {
                return;
            }

            if (y > cy + ch) {
                return;
            }
            end = srcPos + len; // koncová poloha
            
            if (srcPos < 0) {
                srcPos = 0;
            }
            // zkontrolovat a upravit polohy
            if (end > str.length()) {
                end = str.length();
            }

            // vykreslovat od zadané pozice
            cursor = x;

            // převod řetězce znaků na pole bytů
            data = str.getBytes();

            // pravý okraj ořezové oblasti
            cx = cx + cw;

            // projít řetězec
            while (srcPos < end) {
                // cx now holds the clip's right edge and cx - cw recovers the left edge for
                // drawClipped. Glyphs left of the clip are still walked and passed on to be
                // discarded; drawing stops only past the right edge.
                if (cursor > cx) {
                    return;   // ukončit vykreslení
                }

                // získat index pozice znaku v datech WFD
                char_index = this.indexOf(data[srcPos]);

                // pokud v datech WFD existuje tento znak, který se má vykreslit
                if (char_index != -1) {
                    // získat šířku znaku v datech WFD
                    char_width = this.charWidths[char_index];

                    // vykreslit znak
                    GraphicsUtils.drawClipped(
                            g,
                            this.image,
                            this.charOffsets[char_index] & 0xff,
                            0,
                            char_width,
                            this.imageHeight,
                            cursor,
                            y,
                            cx - cw,
                            cy,
                            cw,
                            ch);

                    // posunout kurzor podél osy X
                    cursor += char_width + 1;
                }

                // další znak v řetězci
                srcPos++;
            }
	}
}
