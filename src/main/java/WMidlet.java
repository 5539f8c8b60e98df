import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Předek pro všechny hry v projektu
 * 
 */
public abstract class WMidlet extends MIDlet {
    public GameCanvas game;   // referenece na GameCanvas
    public Display display;   // displej
    public Thread gameT;   // vlákno kde běží celá hra - MIDlet.game.run()
    /**
     * Guards startApp, which the platform calls again on every resume after pauseApp, so only one
     * canvas and one game thread are ever created.
     */
    private boolean started = false;  // true pokud startApp byl jsem zavolán

    /**
     * Must assign game, because startApp shows it and starts its thread right after this call.
     */
    public abstract void startWGame();

    /**
     * MIDlet je zahájen - vytvořit GameCanvas atd.
     */
    public void startApp() {
        if (!started) {
            // zpracovat displej
            this.display = Display.getDisplay(this);

            // vytvořit GameCanvas
            this.startWGame();

            // zobrazit GameCanvas
            this.display.setCurrent(this.game);

            // naběhnout vlákno s GameCanvas.run()
            this.gameT = new Thread(this.game);
            this.gameT.start();
            started = true;
        }
    }

    /**
     * MIDlet je pozastaven
     */
    public void pauseApp() {
    }

    /**
     * MIDlet je ukončen
     */
    public final void destroyApp(boolean unconditional) {
        // Any failure is ignored, including a record store that was never opened.
        try {
            GameCanvas.recordStore.closeRecordStore();
        } catch (Exception any) {
        }
    }
} // konec MIDletu
