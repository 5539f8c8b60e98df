/*
 * Runs the whole memory game on one canvas as a state machine keyed on the shared stage value. The
 * flow goes from an intro sequence to menus and a settings editor. Each round then has a fade-in,
 * a memorise phase showing targetBoard, a placing phase that fills playerBoard, and an animated
 * comparison with result dialogs. onKeyPress and onTimer change stage and the shared static
 * fields, while drawFrame only paints what the current stage and fields describe. setupLevel fixes
 * the size, piece count, time limit, shapes and colours of campaign levels 0..29, and
 * saveLevelState and restoreLevelState keep the player's own settings aside meanwhile.
 * saveProgress and onLoad keep settings, the five-entry score table and campaign totals in records
 * 1 to 7, and uploadTask hands the best entry to a Checksum connection on a background thread.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all state is held in static fields, so the static helpers and the instance callbacks read
 * and write one shared game state.
 */
public final class GameLevelCanvas
extends GameCanvas
{
	/**
	 * Set by the constructor from the WMidlet passed in; stage 15 uses its display and TBJmeno.
	 */
	public static WMidletKim midlet;
	
	/**
	 * Piece strip: frame f is 12x12 at x = f * 12, with y 0 for normal pieces and y 12 for the
	 * ghost or missed-piece variant.
	 */
	public static Image poleImage;
	/**
	 * Intro images, loaded in the constructor and set to null by pendingScreen 3; drawFrame paints
	 * the intro only while logoImage and logo2Image are both non-null.
	 */
	public static Image logoImage;
	public static Image logo2Image;
	public static Image uvadiImage;
	/**
	 * Loaded on entering help and set to null on leaving it, while spriteImage is dropped and
	 * reloaded the other way round.
	 */
	public static Image helpImage;
	public static Image cupImage;
	
	/**
	 * Which of the four colours and three shapes the next board may use; during a campaign they
	 * hold the level's values, with the player's own choices in the saved copies.
	 */
	public static boolean colorsEnabled[];
	public static boolean shapesEnabled[];
	/**
	 * Filled by saveLevelState; restoreLevelState copies them back after setupLevel has
	 * overwritten the live settings.
	 */
	public static boolean savedColorsEnabled[] = new boolean[4];
	public static boolean savedShapesEnabled[] = new boolean[3];
	public static int savedGoal, savedPieceCount, savedRows, savedCols;
	
	/**
	 * Row-major boards, cell x + y * cols; -1 is empty, otherwise shape * 4 + colour (0..11),
	 * which is also the piece's frame in poleImage. Only the first cols * rows entries are used,
	 * at most 81 with the settings' limit of 9 per side.
	 */
	public static int [] targetBoard = new int[256];
	public static int [] playerBoard = new int[256];
	/**
	 * cols and rows count cells; moves counts memorise ticks and goal caps them, with goal 0
	 * meaning no limit.
	 */
	public static int cols, rows, moves, goal;
	/**
	 * placedCount counts pieces on the board being built, target pieces in generateBoard and
	 * player pieces while placing; pieceCount is how many a round has.
	 */
	public static int placedCount, pieceCount;
	/**
	 * Numbers of enabled colours and shapes, recounted at the end of generateBoard and used as
	 * factors in finishLevel's score.
	 */
	public static int colorCount = 0;
	public static int shapeCount = 0;
	
	/**
	 * Pixel scroll of the board view, 15 px per cell. When the board is smaller than the view, the
	 * maximum is negative and the scroll is pinned at it, which moves the board in to centre it.
	 */
	public static int scrollX, scrollY;
	public static int maxScrollX, maxScrollY;
	/**
	 * Period 1000 / 33 = 30 by integer division; drives held-key scrolling, the reveal slide and
	 * the colour shimmer.
	 */
	public static GameTimer animTimer = new GameTimer(1000 / 33);
	
	/**
	 * Placing cursor in cells, and the shape and colour the next select places.
	 */
	public static int cursorX, cursorY;
	public static int shapeIndex, colorIndex;
	/**
	 * slideOffset is the width still hidden during the comparison reveal; matches is set by
	 * finishLevel.
	 */
	public static int slideOffset, matches;
	/**
	 * Drives the intro steps, the version screen and the memorise count; created in the
	 * constructor.
	 */
	public static GameTimer mainTimer;
	/**
	 * Progress of an intro wipe, from 0 up to 20.
	 */
	public static int transitionStep;
	public static BitmapFont textRenderer;
	
	/**
	 * Selected entry and entry count of whichever menu the stage shows; subMenuIndex picks a shape
	 * or colour in settings rows 1 and 2.
	 */
	public static int menuIndex, menuSize;
	public static int subMenuIndex, subMenuSize;
	
	/**
	 * True for a random practice round, whose result changes no totals and no level.
	 */
	public static boolean practiceMode;
	/**
	 * level is the next campaign level, 0..29, and above 29 the campaign is done; score is the
	 * last round's score, and the totals add up over a campaign.
	 */
	public static int level, score, totalScore;
	public static int totalMoves, totalMatches, totalMisses;
	/**
	 * True once the best score has been reported complete; the score menu then skips its upload
	 * entry.
	 */
	public static boolean resultsSent;
	
	/**
	 * Help text drawn with textRenderer, one line every 9 px.
	 */
	public static final String helpLines[] =
	{
	  "HRA KIMOVKA",
	  "CVIci VAsI",
	  "VIZUaLNi PAMft.",
	  "BfHEM PaR",
	  "VTErIN SI MaTE",
	  "ZAPAMATOVAT",
	  "POLOHU PrEDMfTv",
	  "A POTe JE ZNOVU",
	  "POSKLaDAT."
	};
	
	/**
	 * Five-entry table, best first; insertHighScore keeps it in descending order.
	 */
	public static String playerNames[];
	public static int highScores[];
	/**
	 * Phase fed to triangleWave for the shimmering text; advanced by animTimer frames in stages
	 * 13, 16 and 18.
	 */
	public static int colorPhase = 255;
	/**
	 * Run on a new minimum-priority thread from the score menu. It shows stage 16 with statusText
	 * and hands the best entry to a Checksum connection with itself as callback. It ends at stage
	 * 18 through onProgress, onError, a failed start or the 7-second deadline.
	 */
	public Runnable uploadTask = new ScoreSubmitterUI()
	{
		public Checksum connection;
		// Volatile so a write made by the callbacks is seen by the polling loop in run even when
		// made on another thread.
		public volatile boolean finished;
		
		// Synchronized, so a second thread started while one run is still polling waits for it to
		// finish.
		public final synchronized void run()
		{
			// Seven seconds from now, checked by the polling loop below.
			long deadline = System.currentTimeMillis() + 7000;
			statusText = "Připojuji se";
			
			try
			{
				finished = false;
				stage = 16;
				connection = new Checksum();
				connection.callback = this;
				// The best entry (index 0) goes out with a random six-digit number and the current
				// time.
				connection.setParameters
				(
				  new String[]
				  {
					"" + GraphicsUtils.randomInRange(100000, 999999),
				    "Kimgame", TextUtils.stripUnsupported(playerNames[0]),
				    "" + highScores[0], "", "0", "",
					"" + System.currentTimeMillis(),
				  }
				);
				
				connection.submit();
			}
			catch (Exception e)
			{
				// A connection that cannot be started ends at once with the failure text, and
				// finished stops the loop below before it polls.
				stage = 18;
				statusText = "Nepřipojeno";
				finished = true;
			}
			
			// Busy-waits until a callback sets stage 18 or finished, or the timeout. The thread is
			// started at minimum priority in the score menu. Stage 18 is only set while the player
			// is still on the upload screen (16).
			while (stage != 18)
			{
				if (finished)
				{
					break;
				}
				
				if (System.currentTimeMillis() > deadline)
				{
					// Only the upload screen is turned into the done screen; if the player already
					// left, stage is kept.
					if (stage == 16)
						stage = 18;
					statusText = "Čas vypršel";
					break;
				}
			}
		}
		
		// Any call, partial or complete, sets finished, so the polling in run stops at the first
		// report. A value of 100 or more marks the best score as sent, which hides the upload
		// entry in the score menu.
		public final void onProgress(int percent)
		{
			finished = true;
			
			if (percent >= 100)
			{
				resultsSent = true;
				statusText = "Dokončeno";
				if (stage == 16)
					stage = 18;
			}
			else
			{
				// Below 100 only the text changes, e.g. 40%, and stage stays 16.
				statusText = "" + percent + "%";
			}
		}
		
		// Clears resultsSent so the upload entry stays selectable, and shows the code. It leaves
		// finished alone, so run keeps polling until stage is 18; if the player has already left
		// stage 16, that lasts until the deadline.
		public final void onError(int code)
		{
			resultsSent = false;
			statusText = "Nastala chyba " + code;
			if (stage == 16)
				stage = 18;
		}
	};
	
	/**
	 * When the canvas is shown again during memorising, the memorise timer is restarted.
	 */
	public final void onShown()
	{
		if (stage == 5)
		{
			mainTimer.restart();
		}
	}

	/**
	 * Shifts entries rank..3 down one place, dropping the last, then writes the new entry at rank,
	 * so rank must be 0..4. Example: rank 1 moves entry 3 to 4, 2 to 3 and 1 to 2. A new best at
	 * rank 0 clears resultsSent, since the upload sends entry 0.
	 */
	public final void insertHighScore(int rank, int score, String name)
	{
		/* - nastav hodnoty na zadanou pozici; - vysun spodni o jednu dolu, atd. az k dane pozici */
		
		if (rank == 0)
		{
			resultsSent = false;
		}
		
		for (int i = 4; i != rank; i--)
		{
			highScores[i] = highScores[i - 1];
			playerNames[i] = playerNames[i - 1];
		}
		
		highScores[rank] = score;
		playerNames[rank] = name;
	}
	
	/**
	 * Returns the first index whose score totalScore strictly beats, so a tie ranks below the
	 * existing entry; 5 means no place. With the default table 3000, 2500, 2499, 2000, 1500 and a
	 * total of 2499, the result is 3.
	 */
	public static final int findScoreRank()
	{
		/* - porovnej s hodnotami zhora, otestuj, jestli je lepsi (na poradi zalezi); - pozice */
		
		for (int i = 0; i != 5; i++)
		{
			if (totalScore > highScores[i])
			{
				return i;
			}
		}
		
		return 5;
	}
	
	/**
	 * levelNumber is 0..29. Shape 1 and colour 1 are always the base set.
	 */
	public static final void setupLevel(int levelNumber)
	{
		// All flags are cleared first so the level's rules alone decide them.
		for (int i = 0; i < 4; i++)
		{
			colorsEnabled[i] = false;
		}
		
		for (int i = 0; i < 3; i++)
		{
			shapesEnabled[i] = false;
		}
		
		// Shape 2 joins at level 3 and shape 0 at 10; shape 1 is off for levels 18..24 and back
		// from 25. Colours 2, 3 and 0 join at 6, 12 and 18, so level 0 has one shape in one colour
		// and every level keeps at least one of each.
		shapesEnabled[1] = true;
		colorsEnabled[1] = true;
		
		if (levelNumber >= 3) shapesEnabled[2] = true;
		if (levelNumber >= 10) shapesEnabled[0] = true;
		if (levelNumber >= 18) shapesEnabled[1] = false;
		if (levelNumber >= 25) shapesEnabled[1] = true;
		
		if (levelNumber >= 6) colorsEnabled[2] = true;
		if (levelNumber >= 12) colorsEnabled[3] = true;
		if (levelNumber >= 18) colorsEnabled[0] = true;
		
		// The board grows from 5x5 to 8x8; level 20 gives cols 7 (steps at 6 and 14) and rows 7
		// (steps at 8 and 18).
		cols = rows = 5;
		
		if (levelNumber >= 6) cols++;
		if (levelNumber >= 14) cols++;
		if (levelNumber >= 24) cols++;
		
		if (levelNumber >= 8) rows++;
		if (levelNumber >= 18) rows++;
		if (levelNumber >= 27) rows++;
		
		// Later rules overwrite earlier ones: level 3 gives 6 + 3 = 9 pieces, level 4 gives 5 + 2
		// = 7, level 11 gives 7 + 11 / 3 = 10, and every level above 20 gives 13. Each count stays
		// below that level's cols * rows.
		pieceCount = 6 + levelNumber;
		
		if (levelNumber >= 4) pieceCount = 5 + (levelNumber >> 1);
		if (levelNumber > 10) pieceCount = 7 + levelNumber / 3;
		if (levelNumber > 20) pieceCount = 13;
		
		// goal is 10 up to level 5, then 15 + level (level 6 gives 21), then 20 + level from 11
		// (level 11 gives 31), and 45 above 20.
		goal = 10;
		
		if (levelNumber > 5) goal = 15 + levelNumber;
		if (levelNumber > 10) goal = 20 + levelNumber;
		if (levelNumber > 20) goal = 45;
	}
	
	/**
	 * Copies the live settings into the saved set; called when the intro ends, when the settings
	 * are confirmed and before a campaign continues.
	 */
	public static final void saveLevelState()
	{
		for (int i = 0; i < 4; i++)
		{
			savedColorsEnabled[i] = colorsEnabled[i];
		}
		
		for (int i = 0; i < 3; i++)
		{
			savedShapesEnabled[i] = shapesEnabled[i];
		}
		
		savedGoal = goal;
		savedPieceCount = pieceCount;
		savedRows = rows;
		savedCols = cols;
	}
	
	/**
	 * Puts the saved settings back; finishLevel and leaving a campaign use it so that saveProgress
	 * stores the player's settings rather than a level's.
	 */
	public static final void restoreLevelState()
	{
		for (int i = 0; i < 4; i++)
		{
			colorsEnabled[i] = savedColorsEnabled[i];
		}
		
		for (int i = 0; i < 3; i++)
		{
			shapesEnabled[i] = savedShapesEnabled[i];
		}
		
		goal = savedGoal;
		pieceCount = savedPieceCount;
		cols = savedCols;
		rows = savedRows;
	}
	
	/**
	 * step / 4 is folded into a 12-step triangle 0..5, 5..0, so the result climbs from 110 to 230
	 * and back. Example: step 255 gives 63, 63 % 12 = 3, result 182; step 40 gives 10, folded to
	 * 1, result 134.
	 */
	public static final int triangleWave(int step)
	{
		/* - trojuhelnikovy prubeh mezi 110 a 230 po krocich 24 */
		
		step >>= 2;
		
		int t = step % 12;
		
		if (t > 5)
		{
			t = 11 - t;
		}
		
		return 110 + t * 24;
	}
	
	/**
	 * Picks the first enabled shape at or after step, wrapping past 2 to 0; at least one shape
	 * must be enabled or the search never ends. Example: with shapes 1 and 2 enabled and
	 * shapeIndex 2, step 3 wraps to 0, which is off, so shapeIndex becomes 1.
	 */
	public static final void nextEnabledShape(int step)
	{
		if (step > 2)
		{
			step = 0;
		}
		
		while (!shapesEnabled[step])
		{
			if (++step > 2)
			{
				step = 0;
			}
		}
		
		shapeIndex = step;
	}
	
	/**
	 * Same search over the four colours, wrapping past 3; at least one colour must be enabled.
	 */
	public static final void nextEnabledColor(int step)
	{
		if (step > 3)
		{
			step = 0;
		}
		
		while (!colorsEnabled[step])
		{
			if (++step > 3)
			{
				step = 0;
			}
		}
		
		colorIndex = step;
	}
	
	/**
	 * Moves from memorising to placing: clears the player's cells, puts the cursor near the
	 * top-left visible cell and picks the first enabled shape and colour.
	 */
	public static final void startPlaying()
	{
		for (int i = 0; i < cols * rows; i++)
		{
			playerBoard[i] = -1;
		}
		
		placedCount = 0;
		// scrollX >> 4 approximates the first visible column (cells are 15 px). A centred board
		// has a negative scroll, e.g. -11 >> 4 = -1, hence the clamps.
		cursorX = scrollX >> 4;
		cursorY = scrollY >> 4;
		
		if (cursorX < 0)
		{
			cursorX = 0;
		}
		
		if (cursorY < 0)
		{
			cursorY = 0;
		}
		
		nextEnabledColor(0);
		nextEnabledShape(0);
		stage = 7;
	}
	
	/**
	 * Starts a round with the current settings. It computes the scroll range, places pieceCount
	 * random pieces in targetBoard, and picks the background image and fade colour. It then enters
	 * stage 17, from which fadeTimer leads on to memorising.
	 */
	public static final void generateBoard()
	{
		scrollX = 0;
		scrollY = 0;
		
		// A negative overflow is halved so the clamps below pin the scroll at half the spare
		// width, centring the board. Example: 5 columns are 75 px; in a 96 px view 75 - 96 = -21,
		// and -21 >> 1 = -11, so the board is drawn 11 px in.
		maxScrollX = cols * 15 - gameWidth;
		
		if (maxScrollX < 0)
		{
			maxScrollX >>= 1;
		}
		
		maxScrollY = rows * 15 - gameHeight;
		
		if (maxScrollY < 0)
		{
			maxScrollY >>= 1;
		}
		
		// With a negative maximum these set the scroll to it, which is the centred position.
		if (scrollX > maxScrollX) scrollX = maxScrollX;
		if (scrollY > maxScrollY) scrollY = maxScrollY;
		
		for (int i = 0; i < cols * rows; i++)
		{
			targetBoard[i] = -1;
		}
		
		placedCount = 0;
		
		// Draws a cell, a shape and a colour, and retries if the cell is taken or the shape or
		// colour is disabled. The loop ends only when pieceCount is at most cols * rows and at
		// least one shape and one colour are enabled. The settings screen keeps the first rule,
		// and its confirm entry requires the second.
		while (placedCount < pieceCount)
		{
			int x = Math.abs(random.nextInt()) % (cols * rows);
			
			if (targetBoard[x] != -1)
			{
				continue;
			}
			
			int s = Math.abs(random.nextInt()) % 3;
			
			if (!shapesEnabled[s])
			{
				continue;
			}
			
			int c = Math.abs(random.nextInt()) % 4;
			
			if (!colorsEnabled[c])
			{
				continue;
			}
			
			targetBoard[x] = c + s * 4;
			++placedCount;
		}
		
		// moves starts at 1 and grows by one per mainTimer tick in stage 5.
		moves = 1;
		
		// Stage 17 is the fade-in on a white background; onTimer moves it to stage 5 once fadeStep
		// has reached 12.
		bgRed = bgGreen = bgBlue = 255;
		stage = 17;
		
		String o;
		
		// Practice rounds use image oX and a random palette entry. Campaign levels use one image
		// per six levels (0..4 for levels 0..29) and palette entry level % 6, which fits the
		// six-entry palette arrays.
		if (practiceMode)
		{
			o = "X";
			paletteIndex = GraphicsUtils.randomInRange(0, paletteRed.length - 1);
		}
		else
		{
			o = "" + level / 6;
			paletteIndex = level % 6;
		}

		// A missing image is ignored and the previous backgroundImage stays.
		try
			{ backgroundImage = Image.createImage("/o" + o + ".png"); }
		catch (Exception e)
			{  }
		
		// fadeStep 0 starts the fade at the pure palette colour.
		fadeTimer.restart();
		fadeStep = 0;
		updateFadeColor();
		
		colorCount = 0;
		shapeCount = 0;
		
		for (int i = 0; i < 3; i++)
		{
			if (shapesEnabled[i])
			{
				shapeCount++;
			}
		}
		
		for (int i = 0; i < 4; i++)
		{
			if (colorsEnabled[i])
			{
				colorCount++;
			}
		}
	}
	
	/**
	 * Reads the layout saveProgress writes. Records 1 and 2 hold one byte per colour and per
	 * shape, with 0 meaning enabled. Records 3 to 6 hold cols, rows, goal and pieceCount as one
	 * byte each, and record 7 holds the score table and campaign totals in DataOutputStream form,
	 * read back in write order.
	 */
	public final void onLoad() throws Exception
	{
		colorsEnabled = new boolean[4];
		shapesEnabled = new boolean[3];
		
		playerNames = new String[5];
		highScores = new int[5];
		
		byte[] b;
		b = recordStore.getRecord(1);
		
		for (int i = 0; i < 4; i++)
		{
			if (b[i] == 0)
				colorsEnabled[i] = true;
			else
				colorsEnabled[i] = false;
		}
		
		b = recordStore.getRecord(2);
		
		for (int i = 0; i < 3; i++)
		{
			if (b[i] == 0)
				shapesEnabled[i] = true;
			else
				shapesEnabled[i] = false;
		}
		// & 255 reads each byte as unsigned, 0..255.
		cols = recordStore.getRecord(3)[0] & 255;
		rows = recordStore.getRecord(4)[0] & 255;
		goal = recordStore.getRecord(5)[0] & 255;
		pieceCount = recordStore.getRecord(6)[0] & 255;
		
		b = recordStore.getRecord(7);
		ByteArrayInputStream bais = new ByteArrayInputStream(b);
		DataInputStream dis = new DataInputStream(bais);
		
		for (int i = 0; i < 5; ++i)
		{
			playerNames[i] = dis.readUTF();
			highScores[i] = dis.readInt();
		}
		
		level = dis.readInt();
		
		totalScore = dis.readInt();
		totalMoves = dis.readInt();
		totalMatches = dis.readInt();
		totalMisses = dis.readInt();
		resultsSent = dis.readBoolean();
		
		System.gc();
	}
	
	/**
	 * Fills the defaults, adds seven empty records so that ids 1 to 7 exist for setRecord, then
	 * writes the defaults into them.
	 */
	public final void onCreate() throws Exception
	{
		onLoadError();
		
		for (int i = 0; i < 7; i++)
		{
			recordStore.addRecord(null, 0, 0);
		}
		
		saveProgress();
	}
	
	/**
	 * Default state: colours 0 and 1, shape 1, a 5x5 board with 10 pieces and goal 10, a fixed
	 * score table and no campaign progress. resultsSent starts true, so the upload entry is
	 * skipped until a new best is inserted at rank 0.
	 */
	public final void onLoadError()
	{
		colorsEnabled = new boolean [] { true, true, false, false };
		shapesEnabled = new boolean [] { false, true, false };
		
		playerNames = new String [5];
		highScores = new int [5];
		
		playerNames[0] = "E.T.Seton";
		playerNames[1] = ":-)hrac";
		playerNames[2] = "Jára Cimrman";
		playerNames[3] = "Ferdinant";
		playerNames[4] = "Ysabella";
		
		highScores[0] = 3000;
		highScores[1] = 2500;
		highScores[2] = 2499;
		highScores[3] = 2000;
		highScores[4] = 1500;
		
		totalScore = 0;
		totalMoves = 0;
		totalMatches = 0;
		totalMisses = 0;
		resultsSent = true;
		
		level = 0;
		pieceCount = 10;
		cols = 5;
		rows = 5;
		goal = 10;
	}
	
	/**
	 * Writes the layout onLoad reads. Any exception is swallowed, so a failure stops the remaining
	 * writes without notice.
	 */
	public static final void saveProgress()
	{
		try
		{
			byte[] b = new byte[4];
			
			// 0 stands for enabled, as onLoad expects.
			for (int i = 0; i < 4; i++)
			{
				if (colorsEnabled[i])
					b[i] = 0; // (ano)
				else
					b[i] = 1;
			}
			
			recordStore.setRecord(1, b, 0, 4);
			
			// The same 4-byte buffer is reused; only its first three bytes are stored.
			for (int i = 0; i < 3; i++)
			{
				if (shapesEnabled[i])
					b[i] = 0;
				else
					b[i] = 1;
			}
			
			recordStore.setRecord(2, b, 0, 3);
			// One byte each: the settings keep cols and rows at most 9, goal at most 90 and
			// pieceCount at most cols * rows.
			b[0] = (byte) cols;
			recordStore.setRecord(3, b, 0, 1);
			b[0] = (byte) rows;
			recordStore.setRecord(4, b, 0, 1);
			b[0] = (byte) goal;
			recordStore.setRecord(5, b, 0, 1);
			b[0] = (byte) pieceCount;
			recordStore.setRecord(6, b, 0, 1);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			for (int i = 0; i < 5; ++i)
			{
				dos.writeUTF(playerNames[i]);
				dos.writeInt(highScores[i]);
			}
			
			dos.writeInt(level);
			dos.writeInt(totalScore);
			dos.writeInt(totalMoves);
			dos.writeInt(totalMatches);
			dos.writeInt(totalMisses);
			dos.writeBoolean(resultsSent);
			b = baos.toByteArray();
			recordStore.setRecord(7, b, 0, b.length);
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * A match is a cell where both boards hold the same piece; empty cells never count. The score
	 * is cols * rows * matches * shapeCount * colorCount / 8. Level 0 (5x5, one shape, one colour)
	 * with all 6 pieces right gives 150 / 8 = 18. An 8x8 board with 3 shapes, 4 colours and 13
	 * matches gives 9984 / 8 = 1248.
	 */
	public static final void finishLevel()
	{
		matches = 0;
		
		for (int i = 0; i < cols * rows; i++)
		{
			if (targetBoard[i] == playerBoard[i] && targetBoard[i] != -1)
			{
				++matches;
			}
		}
		
		score = (cols * rows * matches * shapeCount * colorCount) / 8;
		
		// Campaign rounds add to the totals and advance level. Restoring the player's settings
		// before saveProgress stores them together with the new level. setupLevel(level - 1) then
		// brings back the finished level's values, which the result dialog uses for pieceCount -
		// matches.
		if (!practiceMode)
		{
			totalScore += score;
			totalMatches += matches;
			totalMisses += pieceCount - matches;
			totalMoves += moves;
			
			level++;
			
			restoreLevelState();
			saveProgress();
			setupLevel(level - 1);
		}
	}
	
	/**
	 * Paints only; each block keys on stage and reads shared fields, and several blocks stack for
	 * the same stage. A negative pendingScreen paints a loading message and turns the request
	 * positive. The screen change itself then runs in handlePendingScreen on the next frame, after
	 * the message has been shown.
	 */
	public final void drawFrame(Graphics d)
	{ 
		if (pendingScreen != 0)
		{
			if (pendingScreen < 0)
			{
				pendingScreen = -pendingScreen;
				
				d.setClip(0, 0, screenWidth, screenHeight);
				d.setColor(255, 255, 255);
				d.drawString("Načítám data", screenWidth >> 1, (screenHeight >> 1) - 4, Graphics.TOP | Graphics.HCENTER);
				return;
			}
			else
			{
				handlePendingScreen();
			}
		}

		// Intro stages: -5 shows the first logo, -4 wipes to the next image, -3 shows it, -2 wipes
		// to the last logo and -1 shows it; onTimer sets the timing.
		if (logoImage != null && logo2Image != null)
		{
			if (stage == -5)
			{
				d.setClip(0, 0, screenWidth, screenHeight);
				d.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
			}
			else if (stage == -3)
			{
				d.setClip(0, 0, screenWidth, screenHeight);
				d.drawImage(uvadiImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
			}
			else if (stage == -4)
			{
				d.setClip(0, 0, screenWidth, screenHeight);
				d.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
				
				// Column i is 8 px wide, starts 48 px left of centre and is (transitionStep - i) *
				// 8 px tall, so the new image spreads in a diagonal from the top left. With
				// transitionStep 3, columns 0, 1 and 2 are 24, 16 and 8 px tall.
				for (int i = 0; i < transitionStep; i++)
				{
					d.setClip((screenWidth >> 1) - 64 + 16 + (i << 3), (screenHeight >> 1) - 32, 8, (transitionStep - i) << 3);
					d.setColor(0, 0, 80);
					d.fillRect(0, 0, screenWidth, screenHeight);
					d.drawImage(uvadiImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
				}
			}
			else if (stage == -2)
			{
				d.setClip(0, 0, screenWidth, screenHeight);
				d.drawImage(uvadiImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
				
				for (int i = 0; i < transitionStep; i++)
				{
					d.setClip((screenWidth >> 1) - 64 + 16 + (i << 3), (screenHeight >> 1) - 32, 8, (transitionStep - i) << 3);
					d.setColor(0, 0, 80);
					d.fillRect(0, 0, screenWidth, screenHeight);
					d.drawImage(logo2Image, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
				}
			}
			else if (stage == -1)
			{
				d.setClip(0, 0, screenWidth, screenHeight);
				d.drawImage(logo2Image, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
			}
		}

		// Version screen, shown until the next mainTimer tick after the digit sequence typed in
		// help.
		if (stage == 1319)
		{
			d.setClip(0, 0, screenWidth, screenHeight);
			d.setColor(255, 255, 255);
			d.drawString("Theta 1.00 CZ", screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
		}
		
		// Main menu: title from spriteImage, four buttons and the caption of the selected one.
		if (stage == 0)
		{
			if (spriteImage != null)
			{
				GraphicsUtils.drawClipped(d, spriteImage, 39, 10, 43, 12, (screenWidth - 43) >> 1, offsetY + 6, offsetX, offsetY, gameWidth, gameHeight);
				
				drawMenuButton(d, 0, 24, 4, 0, 4);
				drawMenuButton(d, 1, 24, 4, 1, 4);
				drawMenuButton(d, 2, 24, 4, 2, 4);
				drawMenuButton(d, 3, 24, 4, 3, 4);
				
				String t = null;
				
				if (menuIndex == 0)
				{
					t = "HRaT KIMOVKU";
				}
				else if (menuIndex == 1)
				{
					t = "SKoRE MENU";
				}
				else if (menuIndex == 2)
				{
					t = "NaPOVfDA";
				}
				else if (menuIndex == 3)
				{
					t = "UKONcIT";
				}
				
				textRenderer.drawText(d, t, (screenWidth - textRenderer.measure(t)) >> 1, offsetY + 52, 0, 0, screenWidth, screenHeight);
			}
		}
		
		// Play menu; its buttons use icons 5, 6, 7 and 4 in that order.
		if (stage == 1)
		{
			GraphicsUtils.drawClipped(d, spriteImage, 39, 10, 43, 12, (screenWidth - 43) >> 1, offsetY + 6, offsetX, offsetY, gameWidth, gameHeight);
			
			drawMenuButton(d, 5, 24, 4, 0, 4);
			drawMenuButton(d, 6, 24, 4, 1, 4);
			drawMenuButton(d, 7, 24, 4, 2, 4);
			drawMenuButton(d, 4, 24, 4, 3, 4);
			
			String t = null;
			
			if (menuIndex == 0)
			{
				t = "ZAciT sAMPIONaT";
			}
			else if (menuIndex == 1)
			{
				t = "NaHODNy LEVEL";
			}
			else if (menuIndex == 2)
			{
				t = "NASTaVENi N.L.";
			}
			else if (menuIndex == 3)
			{
				t = "ZPaTKY";
			}
			
			textRenderer.drawText(d, t, (screenWidth - textRenderer.measure(t)) >> 1, offsetY + 52, 0, 0, screenWidth, screenHeight);
		}
		
		// Help: the image sits below the text, and text lines are 9 px apart from helpScrollY,
		// which turns negative as the text scrolls up.
		if (stage == -13)
		{
			int r = helpLines.length;
			
			d.drawImage(helpImage, offsetX, helpScrollY + 9 * r + 12, 0);
			
			d.setClip(0, 0, screenWidth, screenHeight);
			d.setColor(255, 255, 128);
			
			for (int i = r - 1; i != -1; --i)
			{
				textRenderer.drawText(d, helpLines[i], offsetX + 1, helpScrollY + 9 * i, 0, 0, screenWidth, screenHeight);
			}
		}
		
		// Score menu with three buttons; onKeyPress jumps over the upload entry while resultsSent
		// is true.
		if (stage == 2)
		{
			GraphicsUtils.drawClipped(d, spriteImage, 39, 10, 43, 12, (screenWidth - 43) >> 1, offsetY + 6, offsetX, offsetY, gameWidth, gameHeight);
			
			drawMenuButton(d, 10, 24, 3, 0, 4);
			drawMenuButton(d, 11, 24, 3, 1, 4);
			drawMenuButton(d, 4, 24, 3, 2, 4);
			
			String t = null;
			
			if (menuIndex == 0)
			{
				t = "ZOBRAZIT SKoRE";
			}
			else if (menuIndex == 1)
			{
				t = "ODESLAT NEJLEPsi";
			}
			else if (menuIndex == 2)
			{
				t = "ZPaTKY";
			}
			
			textRenderer.drawText(d, t, (screenWidth - textRenderer.measure(t)) >> 1, offsetY + 52, 0, 0, screenWidth, screenHeight);
		}
		
		// Campaign menu with three buttons: new, continue and back.
		if (stage == 3)
		{
			GraphicsUtils.drawClipped(d, spriteImage, 39, 10, 43, 12, (screenWidth - 43) >> 1, offsetY + 6, offsetX, offsetY, gameWidth, gameHeight);
			
			drawMenuButton(d, 8, 24, 3, 0, 4);
			drawMenuButton(d, 9, 24, 3, 1, 4);
			drawMenuButton(d, 4, 24, 3, 2, 4);
			
			String t = null;
			
			if (menuIndex == 0)
			{
				t = "ZAciT NOVy";
			}
			else if (menuIndex == 1)
			{
				t = "POKRAcOVAT";
			}
			else if (menuIndex == 2)
			{
				t = "ZPaTKY";
			}
			
			textRenderer.drawText(d, t, (screenWidth - textRenderer.measure(t)) >> 1, offsetY + 52, 0, 0, screenWidth, screenHeight);
		}
		
		// Settings editor: six rows 10 px apart, each with a marker that turns orange when
		// selected. The rows show pieceCount, shapes, colours, goal, cols and rows, and the small
		// sprite pairs beside a value switch frame on the selected row.
		if (stage == 4)
		{
			d.setClip(offsetX, offsetY, gameWidth, gameHeight);
			
			for (int i = 0; i < 6; i++)
			{
				if (menuIndex == i)
				{
					d.setColor(255, 114, 0);
				}
				else
				{
					d.setColor(127, 127, 127);
				}
				
				d.fillRect(offsetX + 2, offsetY + 2 + i * 10, 5, 5);
				d.setColor(bgRed, bgGreen, bgBlue);
				d.fillRect(offsetX + 3, offsetY + 3 + i * 10, 3, 3);
				d.setColor(255, 255, 255);
				d.fillRect(offsetX + 4, offsetY + 4 + i * 10, 1, 1);
			}
			
			// Refreshed every frame, so onKeyPress sees menuSize 7, which adds the confirm button,
			// only while at least one colour and one shape are enabled.
			updateMenuCount();
			
			if (menuSize == 7)
			{
				drawMenuButton(d, 12, 42, 7, 6, -10);
			}
			
			if (menuIndex == 0)
			{

				GraphicsUtils.drawClipped(d, spriteImage, 100, 10, 3, 5, offsetX + gameWidth - 24, offsetY + 2, offsetX, offsetY, gameWidth, gameHeight);
				GraphicsUtils.drawClipped(d, spriteImage, 102, 10, 3, 5, offsetX + gameWidth - 6, offsetY + 2, offsetX, offsetY, gameWidth, gameHeight);
			}
			else
			{
				GraphicsUtils.drawClipped(d, spriteImage, 105, 10, 3, 5, offsetX + gameWidth - 24, offsetY + 2, offsetX, offsetY, gameWidth, gameHeight);
				GraphicsUtils.drawClipped(d, spriteImage, 107, 10, 3, 5, offsetX + gameWidth - 6, offsetY + 2, offsetX, offsetY, gameWidth, gameHeight);
			}
			
			textRenderer.drawText(d, "" + pieceCount, offsetX + gameWidth - 18, offsetY - 1, offsetX, offsetY, gameWidth, gameHeight);
			
			// Shapes 1 and 2 are sprites with an enabled and a disabled frame; shape 0 is a plain
			// square, white when enabled and grey when not.
			if (shapesEnabled[1])
			{
				GraphicsUtils.drawClipped(d, spriteImage, 82, 10, 6, 6, offsetX + gameWidth - 18, offsetY + 11, offsetX, offsetY, gameWidth, gameHeight);
			}
			else
			{
				GraphicsUtils.drawClipped(d, spriteImage, 88, 10, 6, 6, offsetX + gameWidth - 18, offsetY + 11, offsetX, offsetY, gameWidth, gameHeight);
			}
			
			if (shapesEnabled[2])
			{
				GraphicsUtils.drawClipped(d, spriteImage, 82, 16, 7, 6, offsetX + gameWidth - 10, offsetY + 11, offsetX, offsetY, gameWidth, gameHeight);
			}
			else
			{
				GraphicsUtils.drawClipped(d, spriteImage, 89, 16, 7, 6, offsetX + gameWidth - 10, offsetY + 11, offsetX, offsetY, gameWidth, gameHeight);
			}
			
			d.setClip(offsetX, offsetY, gameWidth, gameHeight);
			
			if (shapesEnabled[0])
			{
				d.setColor(255, 255, 255);
			}
			else
			{
				d.setColor(127, 127, 127);
			}
			
			d.fillRect(offsetX + gameWidth - 26, offsetY + 11, 6, 6);
			
			// The shape under subMenuIndex is marked, with an orange outline for shape 0 and a
			// highlighted frame for shapes 1 and 2.
			if (menuIndex == 1)
			{
				if (subMenuIndex == 0)
				{
					d.setColor(255, 114, 0);
					d.fillRect(offsetX + gameWidth - 26, offsetY + 11, 6, 1);
					d.fillRect(offsetX + gameWidth - 26, offsetY + 16, 6, 1);
					d.fillRect(offsetX + gameWidth - 26, offsetY + 11, 1, 6);
					d.fillRect(offsetX + gameWidth - 21, offsetY + 11, 1, 6);
				}
				
				if (subMenuIndex == 1)
				{
					GraphicsUtils.drawClipped(d, spriteImage, 94, 10, 6, 6, offsetX + gameWidth - 18, offsetY + 11, offsetX, offsetY, gameWidth, gameHeight);
				}
				
				if (subMenuIndex == 2)
				{
					GraphicsUtils.drawClipped(d, spriteImage, 96, 16, 7, 6, offsetX + gameWidth - 10, offsetY + 11, offsetX, offsetY, gameWidth, gameHeight);
				}
			}
			
			d.setClip(offsetX, offsetY, gameWidth, gameHeight);
			
			// Colour swatches: the frame is white when enabled, grey when not and orange when
			// selected; the inner 4x4 squares are fixed colours.
			for (int i = 0; i < 4; i++)
			{
				if (colorsEnabled[i])
				{
					d.setColor(255, 255, 255);
				}
				else
				{
					d.setColor(127, 127, 127);
				}
				
				if (menuIndex == 2 && subMenuIndex == i)
				{
					d.setColor(255, 114, 0);
				}
				
				d.fillRect(offsetX + gameWidth - 30 + 7 * i, offsetY + 21, 6, 6);
			}
			
			d.setColor(196, 196, 196);
			d.fillRect(offsetX + gameWidth - 29, offsetY + 22, 4, 4);
			d.setColor(0, 0, 255);
			d.fillRect(offsetX + gameWidth - 22, offsetY + 22, 4, 4);
			d.setColor(255, 0, 0);
			d.fillRect(offsetX + gameWidth - 15, offsetY + 22, 4, 4);
			d.setColor(0, 255, 0);
			d.fillRect(offsetX + gameWidth - 8, offsetY + 22, 4, 4);
			
			if (menuIndex == 3)
			{
				GraphicsUtils.drawClipped(d, spriteImage, 100, 10, 3, 5, offsetX + gameWidth - 24, offsetY + 32, offsetX, offsetY, gameWidth, gameHeight);
				GraphicsUtils.drawClipped(d, spriteImage, 102, 10, 3, 5, offsetX + gameWidth - 6, offsetY + 32, offsetX, offsetY, gameWidth, gameHeight);
			}
			else
			{
				GraphicsUtils.drawClipped(d, spriteImage, 105, 10, 3, 5, offsetX + gameWidth - 24, offsetY + 32, offsetX, offsetY, gameWidth, gameHeight);
				GraphicsUtils.drawClipped(d, spriteImage, 107, 10, 3, 5, offsetX + gameWidth - 6, offsetY + 32, offsetX, offsetY, gameWidth, gameHeight);
			}
			
			// goal 0 means no limit and is shown as a word instead of a number.
			if (goal != 0)
			{
				textRenderer.drawText(d, "" + goal, offsetX + gameWidth - 18, offsetY + 29, offsetX, offsetY, gameWidth, gameHeight);
			}
			else
			{
				textRenderer.drawText(d, "NE", offsetX + gameWidth - 18, offsetY + 29, offsetX, offsetY, gameWidth, gameHeight);
			}
			
			if (menuIndex == 4)
			{
				GraphicsUtils.drawClipped(d, spriteImage, 100, 10, 3, 5, offsetX + 44, offsetY + 42, offsetX, offsetY, gameWidth, gameHeight);
				GraphicsUtils.drawClipped(d, spriteImage, 102, 10, 3, 5, offsetX + 54, offsetY + 42, offsetX, offsetY, gameWidth, gameHeight);
			}
			else
			{
				GraphicsUtils.drawClipped(d, spriteImage, 105, 10, 3, 5, offsetX + 44, offsetY + 42, offsetX, offsetY, gameWidth, gameHeight);
				GraphicsUtils.drawClipped(d, spriteImage, 107, 10, 3, 5, offsetX + 54, offsetY + 42, offsetX, offsetY, gameWidth, gameHeight);
			}
			
			textRenderer.drawText(d, "" + cols, offsetX + 48, offsetY + 39, offsetX, offsetY, gameWidth, gameHeight);
			
			if (menuIndex == 5)
			{
				GraphicsUtils.drawClipped(d, spriteImage, 100, 10, 3, 5, offsetX + 44, offsetY + 52, offsetX, offsetY, gameWidth, gameHeight);
				GraphicsUtils.drawClipped(d, spriteImage, 102, 10, 3, 5, offsetX + 54, offsetY + 52, offsetX, offsetY, gameWidth, gameHeight);
			}
			else
			{
				GraphicsUtils.drawClipped(d, spriteImage, 105, 10, 3, 5, offsetX + 44, offsetY + 52, offsetX, offsetY, gameWidth, gameHeight);
				GraphicsUtils.drawClipped(d, spriteImage, 107, 10, 3, 5, offsetX + 54, offsetY + 52, offsetX, offsetY, gameWidth, gameHeight);
			}
			
			textRenderer.drawText(d, "" + rows, offsetX + 48, offsetY + 49, offsetX, offsetY, gameWidth, gameHeight);
			textRenderer.drawText(d, "POcET", offsetX + 9, offsetY, offsetX, offsetY, gameWidth, gameHeight);
			textRenderer.drawText(d, "TVARY", offsetX + 9, offsetY + 9, offsetX, offsetY, gameWidth, gameHeight);
			textRenderer.drawText(d, "BARVY", offsetX + 9, offsetY + 19, offsetX, offsetY, gameWidth, gameHeight);
			textRenderer.drawText(d, "cAS", offsetX + 9, offsetY + 29, offsetX, offsetY, gameWidth, gameHeight);
			textRenderer.drawText(d, "sirKA", offsetX + 9, offsetY + 39, offsetX, offsetY, gameWidth, gameHeight);
			textRenderer.drawText(d, "VysKA", offsetX + 9, offsetY + 49, offsetX, offsetY, gameWidth, gameHeight);
		}
		
		// Every stage above 4 except the score list, the upload screens and the version text gets
		// the faded centre square and backgroundImage behind the board.
		if (stage > 4 && stage != 13 && stage != 16 && stage != 18 && stage != 1319)
		{
			d.setClip(0, 0, screenWidth, screenHeight);
			d.setColor(fadeRed, fadeGreen, fadeBlue);
			
			d.fillRect((screenWidth >> 1) - 32, (screenHeight >> 1) - 32, 64, 64);
			d.drawImage(backgroundImage, (screenWidth >> 1) - 32, (screenHeight >> 1) - 32, Graphics.TOP | Graphics.LEFT);
		}
		
		// Memorising (stage 5) and the target view chosen after a round (stage 11) show
		// targetBoard.
		if (stage == 5 || stage == 11)
		{
			drawGrid(d);
			
			for (int x = 0; x < cols; x++)
			{
				for (int y = 0; y < rows; y++)
				{
					if (targetBoard[x + y * cols] != -1)
					{
						// Cell x, y is drawn at x * 15 - scrollX + 2 inside the view, so a 12 px
						// piece sits inside its 15 px cell; the last four arguments give the game
						// area.
						GraphicsUtils.drawClipped(d, poleImage, targetBoard[x + y * cols] * 12, 0, 12, 12, offsetX + x * 15 - scrollX + 2, offsetY + y * 15 - scrollY + 2, offsetX, offsetY, gameWidth, gameHeight);
					}
				}
			}
		}
		
		if (stage == 5)
		{
			// Counter such as 7/10 while a goal is set, or just 7 without one.
			String t = "" + moves;
			
			if (goal > 0)
			{
				t = t + "/" + goal;
			}
			
			d.setClip(0, 0, screenWidth, screenHeight);
			d.setColor(255, 255, 255);
			// Four offset copies in white, then black on top, give the text an outline.
			d.drawString(t, screenWidth, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
			d.drawString(t, screenWidth - 1, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
			d.drawString(t, screenWidth - 1, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
			d.drawString(t, screenWidth - 2, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
			d.setColor(0, 0, 0);
			d.drawString(t, screenWidth - 1, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
		}
		
		// Placing: the player's pieces, then, at the cursor, a ghost of the selected piece from
		// poleImage row 12 on an empty cell or a marker sprite over a filled one.
		if (stage == 7)
		{
			drawGrid(d);
			
			for (int x = 0; x < cols; x++)
			{
				for (int y = 0; y < rows; y++)
				{
					if (playerBoard[x + y * cols] != -1)
					{
						GraphicsUtils.drawClipped(d, poleImage, playerBoard[x + y * cols] * 12, 0, 12, 12, offsetX + x * 15 - scrollX + 2, offsetY + y * 15 - scrollY + 2, offsetX, offsetY, gameWidth, gameHeight);
					}
				}
			}
			
			if (playerBoard[cursorX + cursorY * cols] == -1)
			{
				GraphicsUtils.drawClipped(d, poleImage, (shapeIndex * 4 + colorIndex) * 12, 12, 12, 12, offsetX + cursorX * 15 - scrollX + 2, offsetY + cursorY * 15 - scrollY + 2, offsetX, offsetY, gameWidth, gameHeight);
			}
			else
			{
				GraphicsUtils.drawClipped(d, spriteImage, 110, 10, 8, 8, offsetX + cursorX * 15 - scrollX + 4, offsetY + cursorY * 15 - scrollY + 4, offsetX, offsetY, gameWidth, gameHeight);
			}
			
			// Fixed hint drawn with the same outline as the counter; digit 0 is the key that ends
			// placing in onKeyPress.
			String t = "Hodnotit - 0";
			d.setClip(0, 0, screenWidth, screenHeight);
			d.setColor(255, 255, 255);
			d.drawString(t, screenWidth, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
			d.drawString(t, screenWidth - 1, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
			d.drawString(t, screenWidth - 1, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
			d.drawString(t, screenWidth - 2, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
			d.setColor(0, 0, 0);
			d.drawString(t, screenWidth - 1, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
		}
		
		// Comparison view, also kept behind the result dialogs: the player's pieces, then, for
		// each cell where the boards differ, a marker over a wrong piece or the missed target
		// piece from row 12.
		if (stage == 8 || stage == 9 || stage == 10 || stage == 12 || stage == 14 || stage == 15)
		{
			drawGrid(d);
			
			for (int x = 0; x < cols; x++)
			{
				int i = x;
				
				for (int y = 0; y < rows; y++)
				{
					if (playerBoard[i] != -1)
					{
						GraphicsUtils.drawClipped(d, poleImage, playerBoard[i] * 12, 0, 12, 12, offsetX + x * 15 - scrollX + 2, offsetY + y * 15 - scrollY + 2, offsetX, offsetY, gameWidth, gameHeight);
					}
					
					i += cols;
				}
			}
			
			for (int x = 0; x < cols; x++)
			{
				int i = x;
				
				for (int y = 0; y < rows; y++)
				{
					if (targetBoard[i] != playerBoard[i])
					{
						if (playerBoard[i] != -1)
						{
							// The clip width gameWidth - slideOffset reveals the marks from the
							// left as slideOffset falls towards 0.
							GraphicsUtils.drawClipped(d, spriteImage, 110, 10, 8, 8, offsetX + x * 15 - scrollX + 4, offsetY + y * 15 - scrollY + 4, offsetX, offsetY, gameWidth - slideOffset, gameHeight);
						}
						else if (targetBoard[i] != -1)
						{
							GraphicsUtils.drawClipped(d, poleImage, targetBoard[i] * 12, 12, 12, 12, offsetX + x * 15 - scrollX + 2, offsetY + y * 15 - scrollY + 2, offsetX, offsetY, gameWidth - slideOffset, gameHeight);
						}
					}
					
					i += cols;
				}
			}
			
			// Grey line at the reveal edge while the slide is still running.
			if (slideOffset > 1)
			{
				d.setClip(0, 0, screenWidth, screenHeight);
				d.setColor(80, 80, 80);
				d.fillRect(offsetX + gameWidth - slideOffset, offsetY, 1, gameHeight);
			}
		}
		
		// Result dialog: a level or practice caption, the score, then missed, matched and moves,
		// each with its icon.
		if (stage == 9)
		{
			int dialogWidth = 74;
			int dialogHeight = 35;
			int x = (screenWidth - dialogWidth) >> 1;
			int y = (screenHeight - dialogHeight) >> 1;
			d.setClip(offsetX, offsetY, gameWidth, gameHeight);
			d.setColor(0);
			d.fillRect(x, y, dialogWidth, 1);
			d.fillRect(x, y + dialogHeight - 1, dialogWidth, 1);
			d.fillRect(x, y, 1, dialogHeight);
			d.fillRect(x + dialogWidth - 1, y, 1, dialogHeight);
			d.setColor(128, 128, 128);
			d.fillRect(x + 1, y + 1, dialogWidth - 2, 11);
			d.fillRect(x + 1, y + 23, dialogWidth - 2, 11);
			d.setColor(160, 160, 160);
			d.fillRect(x + 1, y + 12, dialogWidth - 2, 11);
			String top;
			
			if (practiceMode)
			{
				top = "CVIcNy LEVEL";
			}
			else
			{
				top = "LEVEL " + level;
			}
			
			textRenderer.drawText(d, top, (screenWidth - textRenderer.measure(top)) >> 1, y + 1, x, y, dialogWidth, dialogHeight);
			String bar = "SCORE " + score;
			textRenderer.drawText(d, bar, (screenWidth - textRenderer.measure(bar)) >> 1, y + 12, x, y, dialogWidth, dialogHeight);
			// pieceCount - matches is the number of target pieces the player did not match.
			textRenderer.drawText(d, "" + (pieceCount - matches), x + 10, y + 23, x, y, dialogWidth, dialogHeight);
			textRenderer.drawText(d, "" + matches, x + 32, y + 23, x, y, dialogWidth, dialogHeight);
			textRenderer.drawText(d, "" + moves, x + 54, y + 23, x, y, dialogWidth, dialogHeight);
			GraphicsUtils.drawClipped(d, spriteImage, 103, 16, 5, 5, x + 3, y + 26, x, y, dialogWidth, dialogHeight);
			GraphicsUtils.drawClipped(d, spriteImage, 118, 10, 7, 5, x + 22, y + 26, x, y, dialogWidth, dialogHeight);
			GraphicsUtils.drawClipped(d, spriteImage, 118, 15, 7, 7, x + 44, y + 25, x, y, dialogWidth, dialogHeight);
		}
		
		// Post-round menu of four 13 px rows, with the orange band following menuIndex.
		if (stage == 10)
		{
			int dialogWidth = 74;
			int dialogHeight = 53;
			int x = (screenWidth - dialogWidth) >> 1;
			int y = (screenHeight - dialogHeight) >> 1;
			d.setClip(offsetX, offsetY, gameWidth, gameHeight);
			d.setColor(112, 112, 112);
			d.fillRect(x + 1, y + 1, dialogWidth - 2, dialogHeight - 2);
			d.setColor(0);
			d.fillRect(x, y, dialogWidth, 1);
			d.fillRect(x, y + dialogHeight - 1, dialogWidth, 1);
			d.fillRect(x, y + 13, dialogWidth, 1);
			d.fillRect(x, y + 26, dialogWidth, 1);
			d.fillRect(x, y + 39, dialogWidth, 1);
			d.fillRect(x, y, 1, dialogHeight);
			d.fillRect(x + dialogWidth - 1, y, 1, dialogHeight);
			d.setColor(176, 176, 176);
			d.fillRect(x + 1, y + 1, dialogWidth - 2, 1);
			d.fillRect(x + 1, y + 14, dialogWidth - 2, 1);
			d.fillRect(x + 1, y + 27, dialogWidth - 2, 1);
			d.fillRect(x + 1, y + 40, dialogWidth - 2, 1);
			d.setColor(255, 114, 0);
			d.fillRect(x + 1, y + 2 + menuIndex * 13, dialogWidth - 2, 11);
			String caption;
			caption = "VYHODNOCENi";
			textRenderer.drawText(d, caption, (screenWidth - textRenderer.measure(caption)) >> 1, y + 2, x, y, dialogWidth, dialogHeight - 4);
			caption = "ZADaNi";
			textRenderer.drawText(d, caption, (screenWidth - textRenderer.measure(caption)) >> 1, y + 15, x, y, dialogWidth, dialogHeight - 4);
			
			// level was already advanced by finishLevel, so level + 1 is the next level counted
			// from 1; after level index 29, level is 30 and the finish caption shows instead.
			if (practiceMode)
			{
				caption = "HRaT ZNOVU";
			}
			
			else if (level <= 29)
			{
				caption = "LEVEL " + (level + 1) + " >>";
			}
			
			else
			{
				caption = "DOKONcIT >>";
			}
			
			textRenderer.drawText(d, caption, (screenWidth - textRenderer.measure(caption)) >> 1, y + 28, x, y, dialogWidth, dialogHeight);
			caption = "KONEC";
			textRenderer.drawText(d, caption, (screenWidth - textRenderer.measure(caption)) >> 1, y + 41, x, y, dialogWidth, dialogHeight);
		}
		
		if (stage == 6)
		{
			d.setClip(0, 0, screenWidth, screenHeight);
			d.setColor(128, 255, 128);
			String t = "HRaT ZNOVU ?";
			textRenderer.drawText(d, t, (screenWidth - textRenderer.measure(t)) >> 1, offsetY + 12, offsetX, offsetY, gameWidth, gameHeight);
			
			if (menuIndex == 0)
			{
				GraphicsUtils.drawClipped(d, spriteImage, 0, 20, 20, 20, (screenWidth >> 1) - 20, offsetY + 30, offsetX, offsetY, gameWidth, gameHeight);
			}
			else
			{
				GraphicsUtils.drawClipped(d, spriteImage, 0, 0, 20, 20, (screenWidth >> 1) - 20, offsetY + 30, offsetX, offsetY, gameWidth, gameHeight);
			}
			
			if (menuIndex == 1)
			{
				GraphicsUtils.drawClipped(d, spriteImage, 60, 20, 20, 20, screenWidth >> 1, offsetY + 30, offsetX, offsetY, gameWidth, gameHeight);
			}
			else
			{
				GraphicsUtils.drawClipped(d, spriteImage, 60, 0, 20, 20, screenWidth >> 1, offsetY + 30, offsetX, offsetY, gameWidth, gameHeight);
			}
		}
		
		// Each row's colour runs 4 steps ahead of the row above in triangleWave, so the rows
		// shimmer in sequence; scores are right-aligned at 36 px using the default font.
		if (stage == 13)
		{
			d.setClip(offsetX, offsetY, gameWidth, gameHeight);
			Font font = Font.getDefaultFont();
			
			for (int i = 0; i < 5; i++)
			{
				d.setColor(triangleWave(colorPhase + (i << 2)), (triangleWave(colorPhase + (i << 2)) >> 1) + 100, 255);
				d.drawString("" + highScores[i], offsetX + 36 - font.stringWidth("" + highScores[i]), offsetY + i * 13, Graphics.TOP | Graphics.LEFT);
				d.drawString(playerNames[i], offsetX + 41, offsetY + i * 13, Graphics.TOP | Graphics.LEFT);
			}
		}
		
		// Upload status; statusText is written by uploadTask.
		if (stage == 16 || stage == 18)
		{
			d.setClip(offsetX, offsetY, gameWidth, gameHeight);
			Font font = Font.getDefaultFont();
			d.setColor(triangleWave(colorPhase), (triangleWave(colorPhase) >> 1) + 100, 255);
			d.drawString(statusText, offsetX + ((gameWidth - font.stringWidth(statusText)) >> 1), offsetY + (gameHeight >> 1) - 4, Graphics.TOP | Graphics.LEFT);
		}
		
		// Shared frame of the two end-of-campaign dialogs.
		if (stage == 14 || stage == 15)
		{
			int dialogWidth = 74;
			int dialogHeight = 48;
			int x = (screenWidth - dialogWidth) >> 1;
			int y = (screenHeight - dialogHeight) >> 1;
			d.setClip(offsetX, offsetY, gameWidth, gameHeight);
			d.setColor(0);
			d.fillRect(x, y, dialogWidth, 1);
			d.fillRect(x, y + dialogHeight - 1, dialogWidth, 1);
			d.fillRect(x, y, 1, dialogHeight);
			d.fillRect(x + dialogWidth - 1, y, 1, dialogHeight);
			d.setColor(128, 128, 128);
			d.fillRect(x + 1, y + 1, dialogWidth - 2, 10);
			d.fillRect(x + 1, y + 37, dialogWidth - 2, 10);
			d.setColor(160, 160, 160);
			d.fillRect(x + 1, y + 11, dialogWidth - 2, 26);
		}
		
		if (stage == 14)
		{
			d.setClip(0, 0, screenWidth, screenHeight);
			d.drawImage(cupImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
			String t = "GRATULACE";
			textRenderer.drawText(d, t, (screenWidth - textRenderer.measure(t)) >> 1, (screenHeight >> 1) - 23, 0, 0, screenWidth, screenHeight);
			t = "SKoRE: " + totalScore;
			textRenderer.drawText(d, t, (screenWidth - textRenderer.measure(t)) >> 1, (screenHeight >> 1) + 14, 0, 0, screenWidth, screenHeight);
			// Hit rate in whole percent; e.g. 300 matches and 30 misses give 30000 / 330 = 90.
			t = "" + 100 * totalMatches / (totalMatches + totalMisses);
			textRenderer.drawText(d, t, (screenWidth >> 1) - 32, (screenHeight >> 1) - 6, 0, 0, screenWidth, screenHeight);
			t = "" + totalMoves;
			textRenderer.drawText(d, t, (screenWidth >> 1) + 22 - (textRenderer.measure(t) >> 1), (screenHeight >> 1) - 24 + 15, 0, 0, screenWidth, screenHeight);
			GraphicsUtils.drawClipped(d, spriteImage, 118, 15, 7, 7, ((screenWidth - 74) >> 1) + 55, ((screenHeight - 48) >> 1) + 26, 0, 0, screenWidth, screenHeight);
			GraphicsUtils.drawClipped(d, spriteImage, 125, 10, 5, 5, ((screenWidth - 74) >> 1) + 18, ((screenHeight - 48) >> 1) + 21, 0, 0, screenWidth, screenHeight);
		}
		
		// New-high-score variant, with three cups side by side.
		if (stage == 15)
		{
			String t = "SKoRE: " + totalScore;
			textRenderer.drawText(d, t, (screenWidth - textRenderer.measure(t)) >> 1, (screenHeight >> 1) + 14, 0, 0, screenWidth, screenHeight);
			t = "NOVe HISCORE";
			textRenderer.drawText(d, t, (screenWidth - textRenderer.measure(t)) >> 1, (screenHeight >> 1) - 23, 0, 0, screenWidth, screenHeight);
			d.setClip(0, 0, screenWidth, screenHeight);
			d.drawImage(cupImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
			d.drawImage(cupImage, (screenWidth >> 1) - 17, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
			d.drawImage(cupImage, (screenWidth >> 1) + 17, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
		}
	}
	
	/**
	 * The selected button uses the frame 19 px to the right in spriteImage; icon picks one of
	 * the 10 px icons.
	 */
	public static final void drawMenuButton(Graphics d, int icon, int y, int count, int index, int spacing)
	{
		// Buttons are 20x20; with the selected frame 19 px to the right, the 10x10 icon is drawn 5
		// px inside.
		int x = computeButtonX(count, index, spacing);
		int img = 0;
		
		if (menuIndex == index)
		{
			img = 19;
		}
		
		GraphicsUtils.drawClipped(d, spriteImage, img, 0, 20, 20, x, offsetY + y, offsetX, offsetY, gameWidth, gameHeight);
		GraphicsUtils.drawClipped(d, spriteImage, 39 + 10 * icon, 0, 10, 10, x + 5, offsetY + y + 5, offsetX, offsetY, gameWidth, gameHeight);
	}
	
	/**
	 * Draws only the inner lines, cols - 1 vertical and rows - 1 horizontal, 1 px wide on the 15
	 * px pitch and shifted by the scroll; the outer edge stays open.
	 */
	public static final void drawGrid(Graphics d)
	{
		d.setClip(offsetX, offsetY, gameWidth, gameHeight);
		d.setColor(147, 147, 147);
		int h = rows * 15;
		int y = offsetY - scrollY;
		
		for (int i = 1; i != cols; i++)
		{
			d.fillRect(offsetX + i * 15 - scrollX, y, 1, h);
		}
		
		int w = cols * 15;
		int x = offsetX - scrollX;
		
		for (int i = 1; i != rows; i++)
		{
			d.fillRect(x, offsetY + i * 15 - scrollY, w, 1);
		}
	}
	
	/**
	 * menuSize 6 hides the confirm entry while no colour or no shape is enabled, so settings that
	 * would stall generateBoard and the shape and colour searches cannot be confirmed.
	 */
	public static final void updateMenuCount()
	{
		menuSize = 7;
		
		boolean b = false;
		
		for (int i = 0; i < 4; i++)
		{
			if (colorsEnabled[i])
			{
				b = true;
			}
		}
		
		if (!b)
		{
			menuSize = 6;
			return;
		}
		
		b = false;
		
		for (int i = 0; i < 3; i++)
		{
			if (shapesEnabled[i])
			{
				b = true;
			}
		}
		
		if (!b)
		{
			menuSize = 6;
			return;
		}
	}
	
	public static final int computeButtonX(int count, int index, int spacing)
	{
		// Centres a row of count buttons with spacing px between them. For count 4 and spacing 4
		// the row is 4 * 20 + 3 * 4 = 92 px; on a 128 px screen it starts at 18, and index 2 lands
		// at 18 + 40 + 8 = 66.
		return ((screenWidth - (count * 20) - ((count - 1) * spacing)) >> 1) + index * 20 + index * spacing;
	}
	
	/**
	 * Performs the screen change named by a positive pendingScreen, then clears it: 1 opens help,
	 * 2 returns from help to the main menu, and 3 ends the intro and loads the game images and
	 * font.
	 */
	public static final void handlePendingScreen()
	{
		if (pendingScreen == 1)
		{
			// spriteImage is released before loading the help image to limit peak memory.
			spriteImage = null;
			// Centres the help text and image (9 px per line plus 50) on screen. If they do not
			// fit, the view starts at 0 and helpScrollMin is twice the halved overflow. With 9
			// lines on a 128 px screen, (128 - 131) >> 1 = -2, so the text can scroll up to -4.
			helpScrollY = (screenHeight - 9 * helpLines.length - 50) >> 1;
			
			if (helpScrollY < 0)
			{
				helpScrollMin = helpScrollY << 1;
				helpScrollY = 0;
			}
			else 
			{
				helpScrollMin = helpScrollY;
			}
			
			stage = -13;
			menuIndex = 0;
			// Only bounds menuIndex here, at (128 - gameHeight) / 16 and at least 0; the help
			// screen draws no menu.
			menuSize = (128 - gameHeight) >> 4;
			
			if (menuSize < 0)
				menuSize = 0;
			
			System.gc();
			try { helpImage = Image.createImage("/help.png"); }
			catch (Exception e) {  }
			pendingScreen = 0;
		}
		else if (pendingScreen == 2)
		{
			helpImage = null;
			stage = 0;
			System.gc();
			try { spriteImage = Image.createImage("/src.png"); }
			catch (Exception e) {  }
			try { cupImage = Image.createImage("/cup.png"); }
			catch (Exception e) {  }
			// The main menu comes back with the help entry selected.
			menuIndex = 2;
			menuSize = 4;
			pendingScreen = 0;
		}
		else if (pendingScreen == 3)
		{
			logoImage = null;
			logo2Image = null;
			uvadiImage = null;
			System.gc();
			try { spriteImage = Image.createImage("/src.png"); }
			catch (Exception e) {  }
			try { cupImage = Image.createImage("/cup.png"); }
			catch (Exception e) {  }
			try { poleImage = Image.createImage("/pole.png"); }
			catch (Exception e) {  }
			stage = 0;
			textRenderer = new BitmapFont("regular");
			menuIndex = 0;
			menuSize = 4;
			// Keeps the loaded settings as the player's own before any campaign level replaces
			// them.
			saveLevelState();
			pendingScreen = 0;
		}
	}
	
	/**
	 * Ignores key and reads keyHeld and digitHeld: keyHeld 0 to 4 pair with digits 2, 8, 4, 6 and
	 * 5 for up, down, left, right and select. The per-stage chain runs first, then shared menu
	 * navigation, the settings editor, the select actions, the intro skip and the help digit
	 * sequence. A stage set early in a call is seen by the later blocks, which is why some
	 * transitions return at once.
	 */
	public final void onKeyPress(int key)
	{
		if (stage == 5)
		{
			// Select ends memorising before the goal is reached.
			if (keyHeld[4] || digitHeld[5])
			{
				startPlaying();
			}
		}
		else if (stage == 7)
		{
			if (keyHeld[4] || digitHeld[5])
			{
				// Select toggles the cursor cell: an empty cell gets the current piece unless
				// pieceCount pieces are already placed, and a filled cell is cleared.
				if (playerBoard[cursorX + cursorY * cols] == -1)
				{
					if (placedCount != pieceCount)
					{
						playerBoard[cursorX + cursorY * cols] = shapeIndex * 4 + colorIndex;
						placedCount++;
					}
				}
				else
				{
					playerBoard[cursorX + cursorY * cols] = -1;
					placedCount--;
				}
			}
			
			// Digits 1 and 3 step to the next enabled shape and colour.
			if (digitHeld[1])
			{
				nextEnabledShape(shapeIndex + 1);
			}
			
			if (digitHeld[3])
			{
				nextEnabledColor(colorIndex + 1);
			}
			
			// Digit 0 scores the round and starts the reveal slide from the full view width, less
			// the left margin of a centred board.
			if (digitHeld[0])
			{
				finishLevel();
				animTimer.restart();
				slideOffset = gameWidth;
				
				if (maxScrollX < 0)
					slideOffset += maxScrollX;
				
				stage = 8;
			}
			
			if (keyHeld[0] || digitHeld[2])
				cursorY--;
			
			if (keyHeld[1] || digitHeld[8])
				cursorY++;
			
			if (keyHeld[2] || digitHeld[4])
				cursorX--;
			
			if (keyHeld[3] || digitHeld[6])
				cursorX++;
			
			// The cursor is clamped to the board, then the scroll follows so that the whole 15 px
			// cell stays inside the view.
			if (cursorX < 0)
				cursorX = 0;
			
			if (cursorY < 0)
				cursorY = 0;
			
			if (cursorX >= cols)
				cursorX = cols - 1;
			
			if (cursorY >= rows)
				cursorY = rows - 1;
			
			if (cursorX * 15 - scrollX + 15 > gameWidth)
			{
				scrollX = cursorX * 15 + 15 - gameWidth;
			}
			
			if (cursorY * 15 - scrollY + 15 > gameHeight)
			{
				scrollY = cursorY * 15 + 15 - gameHeight;
			}
			
			if (cursorX * 15 - scrollX < 0)
			{
				scrollX = cursorX * 15;
			}
			
			if (cursorY * 15 - scrollY < 0)
			{
				scrollY = cursorY * 15;
			}
		}
		else if (stage == 8)
		{
			if (keyHeld[4] || digitHeld[5])
			{
				// The first select jumps the slide to its end; the second goes on to the result
				// dialog.
				if (slideOffset != 0)
				{
					slideOffset = 0;
				}
				else
				{
					stage = 9;
				}
			}
		}
		else if (stage == 9)
		{
			if (keyHeld[4] || digitHeld[5])
			{
				menuIndex = 0;
				menuSize = 4;
				stage = 10;
			}
		}
		else if (stage == 10)
		{
			if (keyHeld[4] || digitHeld[5])
			{
				if (menuIndex == 0)
				{
					stage = 12;
				}
				else if (menuIndex == 1)
				{
					stage = 11;
				}
				else if (menuIndex == 2)
				{
					// Practice replays with the same settings, a campaign sets up the next level,
					// and after level index 29 the campaign ends in stage 14.
					if (practiceMode)
						generateBoard();
					
					else if (level <= 29)
					{
						setupLevel(level);
						generateBoard();
					}
					else
					{
						stage = 14;
					}
				}
				else if (menuIndex == 3)
				{
					// The return keeps the select block below from taking the new stage 1 with
					// menuIndex 1 as a practice start.
					if (level <= 29)
					{
						if (!practiceMode)
							restoreLevelState();
						stage = 1;
						menuIndex = 1;
						menuSize = 4;
						// generateBoard set the background to white; the menus use dark blue.
						bgRed = 0;
						bgGreen = 0;
						bgBlue = 80;
						return;
					}
					
					else
					{
						stage = 14;
					}
				}
			}
		}
		else if (stage == 11)
		{
			if (keyHeld[4] || digitHeld[5])
			{
				stage = 10;
			}
		}
		else if (stage == 13)
		{
			if (keyHeld[4] || digitHeld[5])
			{
				// The return keeps the select block below from reopening the list from the score
				// menu.
				stage = 2;
				menuSize = 3;
				return;
			}
		}
		else if (stage == 18)
		{
			if (keyHeld[4] || digitHeld[5])
			{
				// The return keeps the select block below from acting on stage 2 with menuIndex 2,
				// which would leave for the main menu.
				stage = 2;
				menuIndex = 2;
				return;
			}
		}
		else if (stage == 16)
		{
			if (keyHeld[4] || digitHeld[5])
			{
				stage = 2;
				menuIndex = 2;
				return;
			}
		}
		else if (stage == 14)
		{
			if (keyHeld[4] || digitHeld[5])
			{
				// With no place in the table, the campaign is reset and stored and the play menu
				// returns; otherwise the new-high-score screen follows.
				if (findScoreRank() == 5)
				{
					restoreLevelState();
					totalScore = 0;
					totalMatches = 0;
					totalMisses = 0;
					totalMoves = 0;
					level = 0;
					saveProgress();
					stage = 1;
					menuIndex = 1;
					menuSize = 4;
					bgRed = 0;
					bgGreen = 0;
					bgBlue = 80;
					return;
				}
				
				else
				{
					stage = 15;
				}
			}
		}
		else if (stage == 15)
		{
			if (keyHeld[4] || digitHeld[5])
			{
				// Leaves the canvas for midlet.TBJmeno, and stage stays 15.
				midlet.display.setCurrent(midlet.TBJmeno);
			}
		}
		
		else if (stage == 12)
		{
			if (keyHeld[4] || digitHeld[5])
			{
				stage = 9;
			}
		}
		
		else if (stage == -13)
		{
			// Help scrolls in 4 px steps between helpScrollMin and 0.
			if (keyHeld[1] || digitHeld[8])
			{
				if (helpScrollY > helpScrollMin)
					helpScrollY -= 4;
			}
			
			if (keyHeld[0] || digitHeld[2])
			{
				if (helpScrollY < 0)
					helpScrollY += 4;
			}
		}
		
		// Shared wrap-around navigation. In the score menu the upload entry is jumped over while
		// resultsSent is true, to 0 going up and to 2 going down.
		if (stage == 0 || stage == 1 || stage == 2 || stage == 3 || stage == 10 || stage == 6 || stage == -13)
		{
			if (keyHeld[0] || digitHeld[2] || keyHeld[2] || digitHeld[4])
			{
				--menuIndex;
				
				if (menuIndex < 0)
				{
					menuIndex = menuSize - 1;
				}
				
				if (stage == 2 && menuIndex == 1 && resultsSent)
				{
					menuIndex = 0;
				}
			}
			else if (keyHeld[1] || digitHeld[8] || keyHeld[3] || digitHeld[6])
			{
				++menuIndex;
				
				if (menuIndex >= menuSize)
					menuIndex = 0;
				
				if (stage == 2 && menuIndex == 1 && resultsSent)
				{
					menuIndex = 2;
				}
			}
		}
		
		// Settings editor: up and down pick the row; left and right change the row's value or, in
		// the shape and colour rows, move subMenuIndex.
		if (stage == 4)
		{
			if (keyHeld[0] || digitHeld[2])
			{
				--menuIndex;
				
				if (menuIndex < 0)
				{
					menuIndex = menuSize - 1;
				}
			}
			
			else if (keyHeld[1] || digitHeld[8])
			{
				++menuIndex;
				
				if (menuIndex >= menuSize)
					menuIndex = 0;
			}
			
			if (menuIndex == 1 || menuIndex == 2)
			{
				if (menuIndex == 1)
					subMenuSize = 3;
				
				if (menuIndex == 2)
					subMenuSize = 4;
				
				// subMenuIndex is pulled back when moving from the colour row (4 entries) to the
				// shape row (3).
				if (subMenuIndex >= subMenuSize)
					subMenuIndex = subMenuSize - 1;
				
				if (keyHeld[2] || digitHeld[4])
				{
					--subMenuIndex;
					
					if (subMenuIndex < 0)
					{
						subMenuIndex = subMenuSize - 1;
					}
				}
				
				else if (keyHeld[3] || digitHeld[6])
				{
					++subMenuIndex;
					
					if (subMenuIndex >= subMenuSize)
						subMenuIndex = 0;
				}
			}
			
			if (menuIndex == 0)
			{
				if (keyHeld[2] || digitHeld[4])
				{
					// pieceCount has a floor of 3, and its ceiling comes from the clamp below.
					--pieceCount;
					
					if (pieceCount < 3)
						pieceCount = 3;
				}
				
				else if (keyHeld[3] || digitHeld[6])
				{
					++pieceCount;
				}
			}
			
			if (menuIndex == 3)
			{
				if (keyHeld[2] || digitHeld[4])
				{
					if (goal > 0)
						--goal;
				}
				
				else if (keyHeld[3] || digitHeld[6])
				{
					// goal stays in 0..90 and cols and rows in 2..9, which keeps each within one
					// byte in saveProgress and cols * rows within the 256-cell arrays.
					if (goal < 90)
						++goal;
				}
			}
			
			if (menuIndex == 4)
			{
				if (keyHeld[2] || digitHeld[4])
				{
					if (cols > 2)
						--cols;
				}
				
				else if (keyHeld[3] || digitHeld[6])
				{
					if (cols < 9)
						++cols;
				}
			}
			
			if (menuIndex == 5)
			{
				if (keyHeld[2] || digitHeld[4])
				{
					if (rows > 2)
						--rows;
				}
				
				else if (keyHeld[3] || digitHeld[6])
				{
					if (rows < 9)
						++rows;
				}
			}
			
			// Re-applied after every key so that shrinking the board also shrinks pieceCount; e.g.
			// a 3x3 board with 12 pieces drops to 9.
			if (pieceCount > cols * rows)
			{
				pieceCount = cols * rows;
			}
		}
		
		// Select actions for the menu stages; only one stage branch runs per call.
		if (keyHeld[4] || digitHeld[5])
		{
			if (stage == 0)
			{
				if (menuIndex == 3)
				{
					GameCanvas.midlet.notifyDestroyed();
				}
				else if (menuIndex == 2)
				{
					// A negative request shows the loading message first; drawFrame then turns it
					// into 1.
					pendingScreen = -1;
				}
				else if (menuIndex == 1)
				{
					stage = 2;
					menuIndex = 0;
					menuSize = 3;
				}
				else if (menuIndex == 0)
				{
					stage = 1;
					menuIndex = 0;
					menuSize = 4;
				}
			}
			else if (stage == 1)
			{
				if (menuIndex == 0)
				{
					stage = 3;
					menuIndex = 0;
					menuSize = 3;
				}
				else if (menuIndex == 1)
				{
					// Practice round with the current settings.
					practiceMode = true;
					generateBoard();
				}
				else if (menuIndex == 2)
				{
					stage = 4;
					menuIndex = 0;
					subMenuIndex = 0;
					menuSize = 4;
				}
				else if (menuIndex == 3)
				{
					stage = 0;
					menuIndex = 0;
					menuSize = 4;
				}
			}
			else if (stage == 2)
			{
				if (menuIndex == 0)
				{
					stage = 13;
				}
				else if (menuIndex == 1)
				{
					// The upload runs on its own minimum-priority thread because run polls in a
					// loop; run itself sets stage 16.
					try
					{
						Thread t = new Thread(uploadTask);
						t.setPriority(Thread.MIN_PRIORITY);
						t.start();
					}
					catch (Exception e)
					{
					}
				}
				else if (menuIndex == 2)
				{
					stage = 0;
					menuIndex = 0;
					menuSize = 4;
				}
			}
			else if (stage == -13)
			{
				pendingScreen = -2;
			}
			else if (stage == 3)
			{
				if (menuIndex == 0)
				{
					// New campaign: totals and level are cleared and stored before level 0 is set
					// up; the player's settings were put aside when the intro ended or the
					// settings were confirmed.
					level = 0;
					totalScore = 0;
					totalMoves = 0;
					totalMatches = 0;
					totalMisses = 0;
					saveProgress();
					setupLevel(0);
					
					practiceMode = false;
					generateBoard();
				}
				
				if (menuIndex == 1)
				{
					// Continue: the current settings are put aside, then the stored level is set
					// up.
					saveLevelState();
					setupLevel(level);
					
					practiceMode = false;
					generateBoard();
				}
				
				if (menuIndex == 2)
				{
					stage = 1;
					menuIndex = 0;
					menuSize = 4;
				}
			}
			
			else if (stage == 4)
			{
				// Select toggles the shape or colour under subMenuIndex; row 6, the confirm entry,
				// keeps and stores the settings.
				if (menuIndex == 1)
					shapesEnabled[subMenuIndex] = !shapesEnabled[subMenuIndex];
				
				if (menuIndex == 2)
					colorsEnabled[subMenuIndex] = !colorsEnabled[subMenuIndex];
				
				if (menuIndex == 6)
				{
					saveLevelState();
					saveProgress();
					stage = 1;
					menuIndex = 0;
					menuSize = 4;
				}
			}
		}
		
		// Play-again prompt: entry 0 generates a new board, and entry 1 returns to the play menu.
		if (stage == 6)
		{
			if (keyHeld[4] || digitHeld[5])
			{
				if (menuIndex == 0)
				{
					generateBoard();
				}
				else if (menuIndex == 1)
				{
					stage = 1;
					menuIndex = 0;
					menuSize = 3;
				}
			}
		}
		
		// Any key during the intro skips straight to loading the game.
		if (stage == -4) { setPendingLoad(); }
		else if (stage == -2) { setPendingLoad(); }
		else if (stage == -5) { setPendingLoad(); }
		else if (stage == -3) { setPendingLoad(); }
		else if (stage == -1) { setPendingLoad(); }
		
		if (stage == -13)
		{
			// Digits 1, 3, 1 and 9 typed in a row on the help screen open the version screen for a
			// 3000 mainTimer start and clear resultsSent; any other key resets cheatStep.
			if (digitHeld[1] && cheatStep == 0 ||
				digitHeld[3] && cheatStep == 1 ||
				digitHeld[1] && cheatStep == 2 ||
				digitHeld[9] && cheatStep == 3
			) ++cheatStep;
			else cheatStep = 0;
			
			if (cheatStep == 4)
			{
				cheatStep = 0;
				stage = 1319;
				resultsSent = false;
				mainTimer.start(3000);
			}
		}
	}
	
	/**
	 * frames is the step count applied to each change. mainTimer drives the intro, the version
	 * screen and the memorise count; animTimer the colour phase, the reveal slide and held-key
	 * scrolling; fadeTimer the fade-in that starts a round.
	 */
	public final void onTimer(TimerList timers, GameTimer timer, int frames)
	{
		if (timer == mainTimer)
		{
			// Each wipe adds frames of the 50 started for it until transitionStep reaches 20; the
			// still images last 1000 and 1500.
			if (stage == -4)
			{
				transitionStep += frames;
				
				if (transitionStep >= 20)
				{
					stage = -3;
					mainTimer.start(1000);
				}
			}
			else if (stage == -2)
			{
				transitionStep += frames;
				
				if (transitionStep >= 20)
				{
					stage = -1;
					mainTimer.start(1500);
				}
			}
			else if (stage == -5)
			{
				stage = -4;
				transitionStep = 0;
				mainTimer.start(50);
			}
			else if (stage == -3)
			{
				transitionStep = 0;
				mainTimer.start(50);
				stage = -2;
			}
			else if (stage == -1)
			{
				setPendingLoad();
			}
			
			// The version screen goes back to help on the next mainTimer tick.
			if (stage == 1319)
			{
				stage = -13;
			}
			
			if (stage == 5)
			{
				// Counts mainTimer ticks of memorising. On passing goal the count is capped at
				// goal and placing starts; goal 0 has no limit. The count is what finishLevel adds
				// to totalMoves.
				moves += 1;
				
				if (goal != 0 && moves > goal)
				{
					moves -= 1;
					startPlaying();
				}
			}
		}
		
		if (timer == animTimer)
		{
			if (stage == 13 || stage == 16 || stage == 18)
				colorPhase += frames;
			
			if (stage == 8)
			{
				slideOffset -= frames;
				
				// The slide stops at 0, or earlier at -maxScrollX when a centred board leaves a
				// right margin; e.g. maxScrollX -11 stops it at 11.
				if (slideOffset <= -maxScrollX || slideOffset <= 0)
				{
					slideOffset = 0;
					stage = 9;
				}
			}
			
			// Held direction keys scroll one pixel per frame on the board stages. The clamps keep
			// the scroll in 0..maxScrollX, and for a centred board they leave it at the negative
			// maxScrollX.
			if (stage == 9 || stage == 8 || stage == 5 || stage == 7 || stage == 11 || stage == 12)
			{
				if (keyHeld[2] || digitHeld[4])
					scrollX -= frames;
				
				if (keyHeld[3] || digitHeld[6])
					scrollX += frames;
				
				if (keyHeld[0] || digitHeld[2])
					scrollY -= frames;
				
				if (keyHeld[1] || digitHeld[8])
					scrollY += frames;
				
				if (scrollX < 0)
					scrollX = 0;
				
				if (scrollY < 0)
					scrollY = 0;
				
				if (scrollX > maxScrollX)
					scrollX = maxScrollX;
				
				if (scrollY > maxScrollY)
					scrollY = maxScrollY;
			}
		}
		
		if (timer == fadeTimer)
		{
			// fadeStep climbs to 12 in frame steps; the tick after it reaches 12 pauses the fade
			// and starts memorising with mainTimer at 1000.
			if (fadeStep < 12)
			{
				fadeStep += frames;
				
				if (fadeStep > 12)
				{
					fadeStep = 12;
				}
				
				updateFadeColor();
			}
			else
			{
				fadeTimer.pause();
				mainTimer.start(1000);
				stage = 5;
			}
		}
	}
	
	/**
	 * Six background colours, indexed by paletteIndex, split into red, green and blue arrays.
	 */
	public static int [] paletteRed =
	{
		215, 117, 232, 0, 122, 127,
	};
	
	public static int [] paletteGreen =
	{
		0, 182, 126, 92, 77, 0,
	};
	
	public static int [] paletteBlue =
	{
		0, 4, 0, 196, 44, 216,
	};
	
	/**
	 * Blends the palette colour toward white in thirteenths: fadeStep 0 gives the palette colour,
	 * and 12 gives (12 * 255 + c) / 13. Example: red 215 at fadeStep 6 gives (1530 + 1505) / 13 =
	 * 233.
	 */
	public static final void updateFadeColor()
	{
		fadeRed = (fadeStep * 255 + (13 - fadeStep) * paletteRed[paletteIndex]) / 13;
		fadeGreen = (fadeStep * 255 + (13 - fadeStep) * paletteGreen[paletteIndex]) / 13;
		fadeBlue = (fadeStep * 255 + (13 - fadeStep) * paletteBlue[paletteIndex]) / 13;
	}
	
	/**
	 * Fade progress 0..12, see updateFadeColor.
	 */
	public static int fadeStep;
	public static int fadeRed, fadeGreen, fadeBlue;
	/**
	 * Period 70; paused until generateBoard restarts it.
	 */
	public static GameTimer fadeTimer = new GameTimer(70);
	public static Image backgroundImage;
	public static int paletteIndex;
	/**
	 * How many digits of the help-screen sequence have been typed so far.
	 */
	public static int cheatStep = 0;
	public static String statusText;
	
	/**
	 * pendingScreen is 0 when idle, negative for a request whose loading message is still to be
	 * painted, and positive for a change handlePendingScreen makes on the next frame. helpScrollY
	 * and helpScrollMin bound the help scroll.
	 */
	public static int pendingScreen, helpScrollY, helpScrollMin;
	
	/**
	 * Requests the end of the intro, screen 3.
	 */
	public static final void setPendingLoad()
	{
		pendingScreen = -3;
	}
	
	/**
	 * Starts in intro stage -5 on dark blue, with the intro images loaded and a missing one
	 * ignored. It then registers the three timers with timers; mainTimer's first step comes at
	 * 1500, and fadeTimer waits paused.
	 */
	public GameLevelCanvas(WMidlet wmidlet, int width, int height, String recordName)
	{
		super(wmidlet, width, height, recordName);
		midlet = (WMidletKim) wmidlet;
		
		bgRed = 0;
		bgGreen = 0;
		bgBlue = 80;
		
		stage = -5;
		
		try { logoImage = Image.createImage("/mojelogo.png"); }
		catch (Exception e) {  }
		
		try { logo2Image = Image.createImage("/logo2.png"); }
		catch (Exception e) {  }
		
		try { uvadiImage = Image.createImage("/uvadi.png"); }
		catch (Exception e) {  }
		
		mainTimer = new GameTimer(1500);
		fadeTimer.pause();
		timers.timers.addElement(mainTimer);
		timers.timers.addElement(animTimer);
		timers.timers.addElement(fadeTimer);
	}
}
