/*
 * Creates the game canvas at start-up and handles the name text box shown after a game. When OK is
 * pressed with a non-empty name, the score is entered in the high-score table. The run's totals
 * and level are then zeroed and saved. Finally the canvas is shown again at stage 13 on a blue
 * background.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public class WMidletKim extends WMidlet implements CommandListener
{
    /**
     * Constraint 0 is TextBox.ANY, so any text up to 12 characters is accepted.
     */
    public TextBox TBJmeno = new TextBox("Jmeno", "", 12, 0);
    public Command CJmenoOk = new Command("OK", Command.OK, 1);
    
    public GameLevelCanvas gamek; // herní stránka

    /**
     * Vytvořit potřebné prvky hry
     */

    public void startWGame() 
    {   
        // připravit textBox na jméno
        TBJmeno.addCommand(CJmenoOk);
        TBJmeno.setCommandListener(this);
        
        // inicializovat GameCanvas
        gamek = new GameLevelCanvas(this, 128, 128, "Kim");
        // Must be set here, because WMidlet.startApp shows and starts this.game as a thread right
        // after this method returns.
        this.game = gamek;
    }
    
    /**      
     * Obsluha událostí
     */
    public void commandAction(Command com, Displayable dis) 
    {
        // pokud uživatel zadal jméno
        if (dis == TBJmeno && com == CJmenoOk && TBJmeno.getString().length() != 0) 
        {
            // zaznamenat jméno na HS
            this.gamek.insertHighScore(GameLevelCanvas.findScoreRank(), GameLevelCanvas.totalScore, TBJmeno.getString());

            GameLevelCanvas.restoreLevelState(); 
            GameLevelCanvas.totalScore = 0; 
            GameLevelCanvas.totalMatches = 0;
            GameLevelCanvas.totalMisses = 0; 
            GameLevelCanvas.totalMoves = 0;
            GameLevelCanvas.level = 0;

            GameLevelCanvas.saveProgress();
            
            // vybrat položku menu
            if (GameLevelCanvas.resultsSent) 
            {
                GameLevelCanvas.menuIndex = 2;
            } 
            else 
            {
                GameLevelCanvas.menuIndex = 1;
            }
                        
            GameLevelCanvas.menuSize = 3;
            GameLevelCanvas.stage = 13;
            
            // nastavit barvu pozadí na modrou
            GameLevelCanvas.bgRed = 0;
            // Set directly rather than through setBackground, so lightRed and lightGreen keep
            // their earlier values.
            GameLevelCanvas.bgGreen = 0;
            GameLevelCanvas.bgBlue = 80;
            
            this.display.setCurrent(gamek);
            // Key releases that happened while the text box was shown never reached the canvas, so
            // held states are cleared.
            gamek.clearKeys();
        }
    }
} // konec WMidlet
