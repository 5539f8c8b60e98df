import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Předek pro všechny herní stránky v projektu
 * 
 */
public abstract class GameCanvas extends Canvas implements Runnable, TimerListener {

    /**
     * All state is static, so constructing another canvas replaces the one shared by the MIDlet,
     * the timers and the key tables.
     */
    public static WMidlet midlet;   // aktuální MIDlet

    // grafické objekty
    public static Image spriteImage = null; // obrázek s tlačítky a ikonami
    public static Image backBuffer; // buffer obrázku - dvoufázové vykreslování obrazu
    public static Graphics backGraphics; // vykreslovací objekt od zadního bufferu

    public static int screenWidth, screenHeight;  // šířka a výška displeje
    public static int gameWidth, gameHeight;   // šířka a výška herního okna
    public static int offsetX = 0, offsetY = 0;  // posuv hracího plátna - herního okna

    public static Random random = new Random();   // náhodná čísla

    public static int stage = 0;  // fáze prohlížení / nastavení

    public static TimerList timers;   // Seznam časovačů TimerList

    public static RecordStore recordStore = null; // GameCanvas.recordStore - MIDlet perzistence

    public static int lightRed, lightGreen, bgRed, bgGreen, bgBlue;   // RGB barva pozadí a zvýraznění pro bod na obrazovce
    public static String recordName;  // identifikátor MIDletu

    // interní proměnné
    public static boolean stopped = false;   // true pokud je celá hra zastavena
    /**
     * Masks each channel to 0..255 and derives the highlight from it; + binds tighter than &, so
     * the sum wraps: background 255 gives lightRed (255 + 196) & 0xff = 195 and lightGreen 127. No
     * highlight blue is computed.
     */
    public static final void setBackground(int red, int green, int blue) {
        // uložit předanou hodnotu RGB jako barvu pozadí
        bgRed = red & 0xff;
        bgGreen = green & 0xff;
        bgBlue = blue & 0xff;

        // určit barvu zvýraznění posunem barvy pozadí
        lightRed = bgRed + 196 & 0xff;
        lightGreen = bgGreen + 128 & 0xff;
    }

    public static Displayable shownDisplay;   // aktuální displayable objekt
    /**
     * While true, timers are not updated, and onShown fires once the current displayable is shown
     * again.
     */
    public static boolean pendingShow = false; // true pokud zobrazení GameCanvas čeká na událost onShown

    /**
     * Indices 0..4 are UP, DOWN, LEFT, RIGHT and FIRE as filled in by mapGameKeys.
     */
    public static int[] keyCodes = new int[5];   // kódy kláves pro hraní
    public static boolean[] keyHeld = new boolean[5];   // stavy herních kláves
    /**
     * Indexed by keyCode - 48, the MIDP codes of keys 0 to 9.
     */
    public static boolean[] digitHeld = new boolean[10];   // stavy kláves 0..9

    // Události herního plátna - přepsat podle potřeby

    public void onLoad() throws Exception {
    }

    public void onCreate() throws Exception {
    }

    public void onLoadError() {
    }

    public abstract void drawFrame(Graphics g);

    public void onKeyPress(int keyCode) {
    }

    public void onShown() {
    }

    public abstract void onTimer(TimerList parent, GameTimer timer, int delta);

    /**
     * Konstruktor - vytvořit a zpracovat nutné objekty a události
     */
    public GameCanvas(WMidlet game, int width, int height, String recordName) {
        // uložit referenci na aktuální MIDlet
        GameCanvas.midlet = game;

        // uložit ID recordStore - pro perzistenci
        GameCanvas.recordName = recordName;

        // časovač
        GameCanvas.timers = new TimerList(this);

        // uložit požadované rozměry
        gameWidth = width;
        gameHeight = height;

        // zjistit šířku a výšku plátna
        screenWidth = this.getWidth();
        // Below, a narrower display shrinks the game area and leaves the offset as it was;
        // otherwise the area is centred, e.g. 176 pixels wide for 128 gives offsetX 24.
        screenHeight = this.getHeight();

        // pokud je požadovaná šířka větší než šířka displeje
        if (screenWidth < gameWidth) {
            // zmenšit na šířku displeje
            gameWidth = screenWidth;
        } else {
            // nastavit pozici ke středu plátna
            offsetX = (screenWidth - gameWidth) / 2;
        }
        // pokud je požadovaná výška větší než výška displeje
        if (screenHeight < gameHeight) {
            // zmenšit na výšku displeje
            gameHeight = screenHeight;
        } else {
            // nastavit pozici ke středu plátna
            offsetY = (screenHeight - gameHeight) / 2;
        }

        // nastavit rgb barvu pozadí
        GameCanvas.setBackground(255, 255, 255);

        try {
            // vytvořit imagebuffer použitý v double-buffered vykreslování
            GameCanvas.backBuffer = Image.createImage(screenWidth, screenHeight);
            GameCanvas.backGraphics = GameCanvas.backBuffer.getGraphics();
            // Created if absent; any record means saved data, so onLoad runs, otherwise onCreate.
            GameCanvas.recordStore = RecordStore.openRecordStore(GameCanvas.recordName, true);
            if (GameCanvas.recordStore.getNumRecords() > 0) {
                // zázna existuje, takže se načítá
                this.onLoad();
            } else {
                // žádný záznam neexistuje
                this.onCreate();
            }
        } catch (Exception e) {
            // chyba při vytváření bufferu nebo načítání dat
            this.onLoadError();
        }
        // Runs even after a load failure, since the catch above does not return.
        this.mapGameKeys();
    }

    /**
     * Vykreslit herní plátno
     */
    public final void paint(Graphics g) {
        // vybarvit pozadí zadního bufferu nastavenou barvou
        GameCanvas.backGraphics.setColor(bgRed, bgGreen, bgBlue);

        // Nastavit polohu a velikost vykreslovaného bloku
        GameCanvas.backGraphics.setClip(0, 0, screenWidth, screenHeight);

        // vykreslit pozadí
        GameCanvas.backGraphics.fillRect(0, 0, screenWidth, screenHeight);

        // vykreslit snímek
        this.drawFrame(GameCanvas.backGraphics);

        // vykreslit backbuffer na obrazovku
        g.drawImage(GameCanvas.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Běh hry (obnovování časovačů a vykreslování)
     */
    public final void run() {
        // One pass per call. The first pass runs on the game thread; each pass re-queues itself
        // through callSerially, so later passes run on the event thread after pending repaints.
        // Setting stopped ends the loop because nothing re-queues it.
        if (!stopped) {
            // aktualizovat časovače
            if (!pendingShow) {
                // Timers are frozen while the canvas waits to be shown, so their intervals
                // accumulate and are reported together afterwards.
                GameCanvas.timers.update();
            }

            // vykreslit obrazovku
            this.repaint();

            // pokud se čeká na zobrazení
            if (pendingShow) {
                // získat displayable objekt
                shownDisplay = GameCanvas.midlet.display.getCurrent();

                // pokud je displayable zobrazen
                if (shownDisplay != null && shownDisplay.isShown()) {
                    // oznámit zobrazení
                    this.onShown();
                    // Cleared only once the current displayable is shown, which may be another
                    // screen such as a text box.
                    pendingShow = false;
                }
            }
            // pokud plátno není zobrazené
            if (!pendingShow && !this.isShown()) {
                // A hidden canvas arms pendingShow so that onShown fires when a screen is shown
                // again.
                pendingShow = true;
            }
            // cyklus
            GameCanvas.midlet.display.callSerially(this);
        }
    }

    /**
     * Zjistit kódy kláves pro herní akce UP, DOWN, LEFT, RIGHT a FIRE.
     * Pokud je akce namapována na číselnou klávesu, hledá se jiná klávesa se stejnou akcí.
     */
    public final void mapGameKeys() {
        // Codes 48 to 57 are the digit keys. An action that lands on a digit is moved to another
        // code with the same action, trying -1 to -255, then 1 to 47, then 58 to 255; if none
        // matches, the digit code stays.
        int code, key, found, otherCode;

        // projít všechny klávesy
        for (key = 0; key != 5; key++) {
            found = 0;

            // určit herní akci pro aktuální klávesu
            if (key == 0) {
                code = Canvas.UP;
            } else {
                if (key == 1) {
                    code = Canvas.DOWN;
                } else {
                    if (key == 2) {
                        code = Canvas.LEFT;
                    } else {
                        if (key == 3) {
                            code = Canvas.RIGHT;
                        } else {
                            code = Canvas.FIRE;
                        }
                    }
                }
            }

            GameCanvas.keyCodes[key] = this.getKeyCode(code);
            // pokud je akce na číselné klávese 0..9
            if (GameCanvas.keyCodes[key] >= KEY_NUM0 && GameCanvas.keyCodes[key] <= KEY_NUM9) {
                // nejprve záporné kódy kláves
                otherCode = -1;

                // Runs once; continue only steps through the negative codes until -256.
                while (true) {
                    // zkusit záporné kódy -1..-255
                    if (otherCode != -256) {
                        // getGameAction throws for codes the device does not know, so a failure
                        // just moves to the next code.
                        try {
                            // pokud tato klávesa neposkytuje hledanou akci, zkusit další
                            if (this.getGameAction(otherCode) != code) {
                                otherCode--;
                                continue;
                            }
                            GameCanvas.keyCodes[key] = otherCode;
                            found = 1;
                        } catch (Exception e) { // zachytit všechny chyby
                            otherCode--;
                            continue;
                        }
                    }
                    // pokud byla nalezena klávesa
                    if (found != 0) {
                        break;
                    }
                    
                    // zkusit kódy pod číselnými klávesami
                    for (otherCode = 1; otherCode != KEY_NUM0; otherCode++) {
                        try {
                            // pokud nalezena
                            if (this.getGameAction(otherCode) == code) {
                                GameCanvas.keyCodes[key] = otherCode;
                                found = 1;
                                break;
                            }
                        } catch (Exception e) {
                        }
                    }
                    // pokud byla nalezena
                    if (found != 0) {
                        break;
                    }

                    // zkusit kódy nad číselnými klávesami
                    for (otherCode = KEY_NUM9 + 1; otherCode != 256; otherCode++) {
                        // This last search does not set found; the break after the loop ends the
                        // search either way.
                        try {
                            // pokud nalezena
                            if (this.getGameAction(otherCode) == code) {
                                GameCanvas.keyCodes[key] = otherCode;
                                break;
                            }
                        } catch (Exception e) {
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Vymazat stavy kláves
     */
    public final void clearKeys() {
        int i;

        for (i = 0; i != 5; i++) {
            GameCanvas.keyHeld[i] = false;
        }
        for (i = 0; i != 10; i++) {
            GameCanvas.digitHeld[i] = false;
        }
    }

    /**
     * Událost - klávesa byla stisknuta
     */
    public final void keyPressed(int keyCode) {

        // Only the first game key with this code is marked. Digits are tracked even when they also
        // serve as a game key, and onKeyPress gets every key; releases have no such hook.
        int key;

        // projít všechny herní klávesy
        for (key = 0; key != 5; key++) {
            // pokud odpovídá kód klávesy
            if (GameCanvas.keyCodes[key] == keyCode) {
                // zaznamenat stisk
                GameCanvas.keyHeld[key] = true;

                // ukončit vyhledávání
                break;
            }
        }

        // pokud je stisknutá klávesa číselná
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            // zaznamenat stisk
            GameCanvas.digitHeld[keyCode - KEY_NUM0] = true;
        }
        this.onKeyPress(keyCode);
    }

    /**
     * Událost - klávesa byla uvolněna
     */
    public final void keyReleased(int keyCode) {
        int key;

        // projít všechny herní klávesy
        for (key = 0; key != 5; key++) {
            // pokud odpovídá kód klávesy
            if (GameCanvas.keyCodes[key] == keyCode) {
                // zaznamenat uvolnění
                GameCanvas.keyHeld[key] = false;

                // ukončit prohledávání
                break;
            }
        }

        // pokud je uvolněná klávesa číselná
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            // zaznamenat uvolnění
            GameCanvas.digitHeld[keyCode - KEY_NUM0] = false;
        }
    }
} // konec herního plátna
