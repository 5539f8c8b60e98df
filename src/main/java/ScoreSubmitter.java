import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Odesílání skóre na server.
 * Potomek implementuje výpočet kontrolního součtu.
 * 
 */
public abstract class ScoreSubmitter implements Runnable {
	// adresa skriptu serveru
	private final static String SERVER_URL = "http://wap.highscores.example/score/score.asp";

	// stav po dokončení odesílání
	public final static int STAGE_END = 100;

	// maximální délky zadávaných hodnot
	private final static int LENGTH_GAMECODE = 10;
	private final static int LENGTH_GAMENAME = 20;
	private final static int LENGTH_NICKNAME = 20;
	private final static int LENGTH_SCORE = 50;
	private final static int LENGTH_LEVEL = 20;

	/**
	 * Non-empty values minus one; the divisor for progress percentages.
	 */
	private int filledCount;   // počet vyplněných hodnot bez kódu hry
	private String serverData;   // identifikátor vrácený serverem
	/**
	 * Makes run call retry instead of sendScore, reusing serverData.
	 */
	private boolean retryMode;   // true pokud se pokračuje v odesílání
	private String query;   // parametry požadavku
	private String data;   // parametr, ze kterého se počítá kontrolní součet

	// názvy hodnot
	private String[] valueNames = {
		"gamecode",
		"gamename",
		"nick",
		"score",
		"level",
		"registration",
		"descriptionuser",
		"descriptionsystem"
	};
	private int paramNumber;
	// identifikátory parametrů pro skript serveru
	private String[] valueIds = {"c", "g", "n", "s", "l", "r", "u", "y", "x", "i"};
	private String[] values;
	// délky zadávaných hodnot
	private int[] valueLengths = {
		LENGTH_GAMECODE,
		LENGTH_GAMENAME,
		LENGTH_NICKNAME,
		LENGTH_SCORE,
		LENGTH_LEVEL,
		1,
		50,
		50
	};
	// true pokud je hodnota povinná
	private boolean[] valueRequired = {true, true, true, true, false, true, false, false};
	// povolené zvláštní znaky
	private char[] specialChars = {'?', '!', '@', '.', '_', '<', '>', '=', '-', '+', ',', ';', '/'};
	private StreamConnection con;  // spojení se serverem
	private String response;   // přečtená odpověď
	private InputStream input;
	private int poslZnak;
	public Thread currentThread;  // aktuální vlákno ScoreSubmitter
	public ScoreSubmitterUI callback;    // příjemce stavu a chyb
	public boolean currentRunning;
	public boolean cancelled;

	public ScoreSubmitter() {
		this.serverData = "";
		// Every array is indexed like valueNames, so all must keep 8 entries in the same order.
		this.paramNumber = this.valueNames.length;
		this.values = new String[this.paramNumber];
		this.con = null;
		this.response = "";
		this.input = null;
		this.currentThread = null;
		this.callback = null;
		this.currentRunning = false;
		this.cancelled = false;

		// inicializace
		this.reset();
	}      

	/**
	 * Spustit odeslaní skóre
	 */
	public final void submit() {
		this.start(false);
	}

	/**
	 * Spustit vlákno odesílání
	 */
	private void start(boolean retryMode) {
		// pokud chybí povinná hodnota
		if (this.requiredMissing()) 
		{
			// Error 1 is reported and no thread starts.
			this.callback(1, true);
			return;
		}

		// spočítat vyplněné hodnoty
		this.countFilled();

		this.retryMode = retryMode;
		this.currentRunning = true; 

		// vytvořit vlákno a spustit
		this.currentThread = new Thread(this);
		this.currentThread.start();
	}

	/**
	 * Nastavit všechny hodnoty najednou
	 */
	public final void setParameters(String[] params) {
		// params must list the 8 values in valueNames order; any other length reports error 2 and
		// sets nothing.
		int i;

		// pokud počet vstupních parametrů nesouhlasí
		if (this.paramNumber != params.length) {
			this.callback(2, true);
			return;
		}

		for (i = 0; i < this.paramNumber; i++) {
		   this.setParameter(this.valueNames[i], params[i]);
		}
	}

	/**
	 * Nastavit hodnotu podle jejího názvu
	 */
	private void setParameter(String parameterName, String value) {
		int i;

		// najít index názvu
		for (i = 0; this.valueNames[i] != parameterName && i < this.paramNumber - 1; i++) {
		}

		// pokud název neexistuje
		if (this.valueNames[i] != parameterName){
			this.callback(3, true);
			return;
		}

		// validovat hodnotu
		if (this.validate(value, this.valueNames[i], this.valueLengths[i], this.valueRequired[i])) {
			// A value that fails validation is not stored, so the previous value stays.
			this.values[i] = value;
		}
	}

	/**
	 * Resetovat všechny hodnoty na prázdné
	 */
	public final void reset() {
		int i;

		for (i = 0; i < this.paramNumber; i++)
		{
			this.values[i] = "";      
		}
	}

	/**
	 * Zkontrolovat hodnotu; při chybě ohlásit její kód
	 */
	private boolean validate(String value, String name, int maxLength, boolean required) {
		// The first failing check decides the code: 4 for too long, 5 for empty but required, 13
		// for a disallowed character.
		int error;

		// kontrola délky
		error = this.checkLength(value, name, maxLength);

		// kontrola povinné hodnoty
		if (required && error == 0) {
			error = this.emptyValue(value, name);
		}

		// kontrola nepovolených znaků
		if (error == 0) {
			error = this.firstInvalidChar(value) != ' ' ? 13 : 0;
		}

		if (error == 0) {
			return true;
		}

		// událost chyby
		this.callback(error, true);
		return false;
	}

	/**
	 * Zkontrolovat délku zakódované hodnoty
	 */
	private int checkLength(String value, String name, int maxLength) {
		// Measured after encoding, so each character outside 0-9, A-Z, a-z costs more than one:
		// "a.b" becomes "a%2eb", length 5.
		if (this.encodeParameter(value).length() <= maxLength) {
			return 0;
		}
		return 4;
	}

	/**
	 * Zkontrolovat, že hodnota není prázdná
	 */
	private int emptyValue(String value, String name) {
		if (!value.equals(""))
		{
			return 0;
		}
		return 5;
	}

	/**
	 * Vrací true, pokud některá povinná hodnota chybí
	 */
	private boolean requiredMissing() {
		int i;

		// Stops at the first required value that is empty, or at the last index.
		i = 0;

		// přeskočit vyplněné a nepovinné hodnoty
		while (i < this.paramNumber && (!this.values[i].equals("") || !this.valueRequired[i]) && i != this.paramNumber - 1) {
			i++;
		}

		if (this.valueRequired[i] && !this.values[i].equals("") || !this.valueRequired[i]) {
			return false;
		}
		return true;
	}

	/**
	 * Spočítat vyplněné hodnoty (bez kódu hry)
	 */
	private void countFilled() {
		int i;

		// The game code is not counted, so with all 8 values set the divisor is 7.
		this.filledCount = 0;

		for (i = 0; i < this.paramNumber; i++) {
			if (!this.values[i].equals("")) {
				this.filledCount++;
			}
		}

		// o jednu míň
		this.filledCount--;
	}

	/**
	 * Vytvoř připojení
	 */
	private boolean openConnection(String adresaServer, String data) {
		// A failed open reports 6; openInput reports 7 with no connection and 8 on a stream error.
		try {
			// otevři ji
			this.con = (StreamConnection) Connector.open(adresaServer + "?" + data);

			// uspěl
			return true;
		} catch (Exception e) {
			this.callback(6, true);

			return false;
		}
	}

	/**
	 * Otevři vstupní proud
	 */
	private boolean openInput() {
		try {
			if (this.con != null) {
				this.input = this.con.openInputStream();
				return true;
			}

			this.callback(7, true);
			return false;
		}
		catch (IOException e) {
			this.callback(8, true);

			return false;
		}
	}

	/**
	 * Přečíst odpověď serveru
	 */
	private String readResponse() {
		try {
			this.response = "";

			if (this.input != null) {
				// čti
				while ((this.poslZnak = this.input.read()) != -1) {
					// Each byte becomes one char with no charset decoding; reading ends at end of
					// stream. A read error reports 9 and yields "".
					this.response += (char) this.poslZnak;
				}
			}

			return this.response;
		} catch (IOException e) {
			this.callback(9, true);

			return "";
		}
	}

	/**
	 * Zavři připojení
	 */
	private void closeConnection() {
		try {
			if (this.con != null) {
				this.con.close();
				this.con = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Zavři vstupní proud
	 */
	private void closeInput() {
		try {
			if (this.input != null) {
				this.input.close();
				this.input = null;
			}

			// The connection is closed here but its reference is kept; closeConnection clears it.
			if (this.con != null) {
				this.con.close();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Sestavit parametr ve tvaru název=hodnota
	 */
	private String formatParameter(String parameterName, String value, boolean encode) {
		String result;

		// Checksums are built from the unencoded form and query parameters from the encoded one.
		result = parameterName + "=";

		// hodnotu případně zakódovat pro URL
		if (encode) {
			result += this.encodeParameter(value);
		} else {
			result += value;
		}

		return result;
	}

	/**
	 * Zakódovat řetězec pro URL - mimo [0-9A-Za-z] se znaky nahradí %xx
	 */
	private String encodeParameter(String value) {
		char c;
		int length;
		int i;
		// návratová hodnota
		String result;

		result = "";

		// načíst délku
		length = value.length();

		// procházet
		for (i = 0; i < length; i++) {
			// vyjmout znak
			c = value.charAt(i);

			// zda je mezi [0-9] || [A-Z] || [a-z]
			if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
				result += c;
			} else {
				// toHexString gives no leading zero, so characters below 0x10 yield one digit,
				// e.g. tab becomes "%9".
				result += "%" + Integer.toHexString(c);
			}
		}

		return result;
	}

	/**
	 * Kontrolní součet
	 */
	public abstract String checksum(String text);

	/**
	 * Spuštění vlákna
	 */
	public final void run() {
		if (this.currentRunning) {
		   // Cleared on every run, so a cancel set before the thread starts has no effect.
		   this.cancelled = false;

			try {
				Thread.sleep(1L);
			} catch (Exception e) {
			}
			// pokračovat s již získaným identifikátorem, nebo začít znovu
			if (this.retryMode) {
				this.retry();
			} 
			else {
				this.sendScore();
			}
		}

		// Cleared whatever the outcome, so the owner can poll it to see the thread has finished.
		this.currentRunning = false;

		if (this.currentThread != null) {
			this.currentThread = null;
		}
	}

	/**
	 * Odeslat kód a název hry a získat identifikátor od serveru
	 */
	private void sendScore() {
		// The first request sends game code and name with a checksum of "gamecode=" plus the code;
		// its response body is the identifier used by every later request.
		this.data = this.formatParameter(this.valueNames[0], this.values[0], false);
		this.query = this.formatParameter(this.valueIds[0], this.values[0], true) + 
		"&" + this.formatParameter(this.valueIds[1], this.values[1], true) + 
		"&" + this.formatParameter(this.valueIds[8], this.checksum(this.data), true);

		// An identifier from an earlier submission is not reused.
		this.serverData = "";

		// otevřít připojení k serveru
		if (this.openConnection(SERVER_URL, this.query) && this.openInput()) {
			this.serverData = this.readResponse();
		}
		this.closeInput();

		// An empty response reports 10 and nothing else is sent.
		if (this.serverData != "") {
			this.sendValues();
		} else {
			this.callback(10, true);
		}

		this.closeConnection();
	}

	/**
	 * Pokračovat v odesílání s již získaným identifikátorem
	 */
	private void retry() {
		this.filledCount--;
		this.sendValues();
		this.closeConnection();
	}

	/**
	 * Odeslat jednotlivé hodnoty a hlásit průběh v procentech
	 */
	private void sendValues() {
		int i;
		int sent = 1;
		String result;

		if (this.serverData == "") {
			this.callback(11, true);
			return;
		}

		// Progress starts at 100 / filledCount for the name and rises by the values sent, so it
		// reaches 100 with the last non-empty value: with all 8 set, 14, then 28, 42, 57, 71, 85, 100.
		this.callback(100 / this.filledCount, false);

		// Starts at 2 because code and name went with the first request; each later non-empty
		// value is its own request carrying code, identifier, checksum and the value.
		for (i = 2; i < this.valueNames.length && !this.cancelled; i++) {
			result = "";
			if (!this.values[i].equals("")) {
				this.data = this.formatParameter(this.valueNames[i], this.values[i], false);
				this.query = this.formatParameter(this.valueIds[0], this.values[0], true) +
				"&" + this.formatParameter(this.valueIds[9], this.serverData, true) +
				"&" + this.formatParameter(this.valueIds[8], this.checksum(this.data), true) +
				"&" + this.formatParameter(this.valueIds[i], this.values[i], true);

				if (this.openConnection(SERVER_URL, this.query) && this.openInput()) {
					result = this.readResponse();
				}
				this.closeInput();

				// server musí potvrdit přijetí
				if (!result.equals("OK")) {
					// Any reply other than exactly "OK" reports 12 and stops sending.
					this.callback(12, true);
					return;
				}

				this.callback(++sent * 100 / this.filledCount, false);
			}
		}

		// STAGE_END is reported only when the last value is empty or sending was cancelled.
		if (this.values[this.valueNames.length - 1].equals("") || this.cancelled) {
			this.callback(STAGE_END, false);
		}
	}

	/**
	 * Oznámit chybu nebo průběh příjemci
	 */
	private void callback(int code, boolean error) {
		// With no callback set, errors and progress are dropped.
		if (this.callback != null) {
			if (error) {
				this.callback.onError(code);
				return;
			}
			this.callback.onProgress(code);
		}
	}

	/**
	 * Vrátit první nepovolený znak řetězce, nebo mezeru
	 */
	public final char firstInvalidChar(String text) {
		int length;
		char c;
		boolean ok;
		int i;
		int j;
		
		length = text.length();
		for (i = 0; i < length; i++) {
			c = text.charAt(i);
			ok = false;

			// povolený zvláštní znak
			for (j = 0; j < this.specialChars.length; j++) {
				if (c == this.specialChars[j]) {
					ok = true;
					break;
				}
			}

			// ani zvláštní znak, ani [0-9A-Za-z]
			if (!ok && (c < '0' || c > '9') && (c < 'A' || c > 'Z') && (c < 'a' || c > 'z')) {
				return c;
			}
		}
		
		// A space means no disallowed character was found; allowed are 0-9, A-Z, a-z and the
		// characters in specialChars.
		return ' ';
	}
}
