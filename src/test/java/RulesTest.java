/*
 * Calls the game's rules directly, with no MIDlet, except for the score table and the font, which
 * need a running canvas from Host. The GameLevelCanvas fields are static and shared across tests,
 * so each test first sets the arrays and values it depends on. submitter() builds a Checksum whose
 * callback collects error codes and progress percentages into static lists. errors() and
 * SendScoreTest read those lists after each call.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The rules the jobs rest on, called directly: level set-up, scoring, timers, the checksum, text
 * filtering and the score submitter's checks; the score table and the font in the host.
 */
public class RulesTest {

	/** level, cols, rows, pieces, time, shapes on (0..2), colours on (0..3) */
	static final String[] LEVELS = {
		"0 5 5 6 10 010 0100", "3 5 5 9 10 011 0100", "4 5 5 7 10 011 0100",
		"6 6 5 8 21 011 0110", "8 6 6 9 23 011 0110", "10 6 6 10 25 111 0110",
		"11 6 6 10 31 111 0110", "12 6 6 11 32 111 0111", "14 7 6 11 34 111 0111",
		"18 7 7 13 38 101 1111", "21 7 7 13 45 101 1111", "24 8 7 13 45 101 1111",
		"25 8 7 13 45 111 1111", "27 8 8 13 45 111 1111", "29 8 8 13 45 111 1111"
	};

	/**
	 * Writes one digit per entry in index order; for example, {false, true, false} gives "010",
	 * matching the flag columns of LEVELS.
	 */
	static String flags(boolean[] on) {
		String s = "";
		for (boolean b : on) {
			s += b ? "1" : "0";
		}
		return s;
	}

	@Test
	public void levelSetupPerLevel() {
		// Fresh arrays, so flags left by another test can't carry into the comparison.
		GameLevelCanvas.colorsEnabled = new boolean[4];
		GameLevelCanvas.shapesEnabled = new boolean[3];
		for (String line : LEVELS) {
			String[] v = line.split(" ");
			GameLevelCanvas.setupLevel(Integer.parseInt(v[0]));
			// The LEVELS line is the assertion message, so a failure names its level.
			assertEquals(line, v[1] + " " + v[2] + " " + v[3] + " " + v[4] + " " + v[5] + " " + v[6],
				GameLevelCanvas.cols + " " + GameLevelCanvas.rows + " " + GameLevelCanvas.pieceCount + " " + GameLevelCanvas.goal
				+ " " + flags(GameLevelCanvas.shapesEnabled) + " " + flags(GameLevelCanvas.colorsEnabled));
		}
	}

	@Test
	public void finishLevelScoresMatchesAndKeepsTotalsOutsidePractice() {
		GameLevelCanvas.colorsEnabled = new boolean[4];
		GameLevelCanvas.shapesEnabled = new boolean[3];
		GameLevelCanvas.cols = 9;
		// The saved width of 9 never comes back: after finishLevel, cols is 5 from level 0's
		// set-up.
		GameLevelCanvas.saveLevelState();
		GameLevelCanvas.cols = 5;
		GameLevelCanvas.rows = 5;
		for (int i = 0; i < 25; i++) {
			GameLevelCanvas.targetBoard[i] = GameLevelCanvas.playerBoard[i] = -1;
		}
		// Cell 0 matches (5 on 5), cell 1 holds the wrong piece, cell 2 is only in the target, and
		// cell 3 is only on the player's board. That gives one match, and the totals below count
		// two misses.
		GameLevelCanvas.targetBoard[0] = 5;
		GameLevelCanvas.playerBoard[0] = 5;
		GameLevelCanvas.targetBoard[1] = 5;
		GameLevelCanvas.playerBoard[1] = 6;
		GameLevelCanvas.targetBoard[2] = 6;
		GameLevelCanvas.playerBoard[3] = 5;
		GameLevelCanvas.pieceCount = 3;
		GameLevelCanvas.shapeCount = 2;
		GameLevelCanvas.colorCount = 2;
		GameLevelCanvas.moves = 4;
		GameLevelCanvas.level = 0;
		GameLevelCanvas.totalScore = 100;
		GameLevelCanvas.totalMatches = GameLevelCanvas.totalMisses = GameLevelCanvas.totalMoves = 0;

		GameLevelCanvas.practiceMode = true;
		GameLevelCanvas.finishLevel();
		assertEquals(1, GameLevelCanvas.matches);
		// With a 25-cell board, 1 match, 2 shapes and 2 colours, the score is 12.
		assertEquals(25 * 1 * 2 * 2 / 8, GameLevelCanvas.score);
		assertEquals(100, GameLevelCanvas.totalScore);
		assertEquals(0, GameLevelCanvas.level);

		GameLevelCanvas.practiceMode = false;
		GameLevelCanvas.finishLevel();
		// Outside practice the score is added, 100 + 12 = 112, the moves become totalMoves, and
		// level goes from 0 to 1.
		assertEquals(112, GameLevelCanvas.totalScore);
		assertEquals(1, GameLevelCanvas.totalMatches);
		assertEquals(2, GameLevelCanvas.totalMisses);
		assertEquals(4, GameLevelCanvas.totalMoves);
		assertEquals(1, GameLevelCanvas.level);
		// the level just played is set up again for its result screens
		assertEquals(5, GameLevelCanvas.cols);
		assertEquals(6, GameLevelCanvas.pieceCount);
	}

	@Test
	public void timersCountWholeIntervalsAndSkipPaused() {
		GameTimer timer = new GameTimer(100);
		long start = System.currentTimeMillis() - 250;
		timer.startTime = start;
		// 250 ms at a 100 ms interval is 2 whole intervals. startTime moves forward by 200 only,
		// so the 50 ms remainder counts towards the next tick.
		assertEquals(2, timer.takeElapsed());
		assertEquals(start + 200, timer.startTime);
		timer.pause();
		assertEquals(-1, timer.takeElapsed());
		// A timer with no interval, or with interval 0, reports -1 rather than a count.
		assertEquals(-1, new GameTimer().elapsedTicks());
		GameTimer never = new GameTimer();
		never.start(0);
		assertEquals(-1, never.takeElapsed());

		final List<String> reports = new ArrayList<String>();
		TimerList list = new TimerList(new TimerListener() {
			public void onTimer(TimerList parent, GameTimer caller, int period) {
				reports.add(caller.interval + ":" + period);
			}
		});
		GameTimer running = new GameTimer(50);
		running.startTime -= 175;
		list.timers.addElement(running);
		list.timers.addElement(timer);
		list.timers.addElement(new GameTimer(10000));
		list.update();
		// 175 ms at 50 ms reports 3 periods. The paused timer and the 10000 ms timer report
		// nothing.
		assertEquals("[50:3]", reports.toString());
		// with no listener nothing is polled, so the intervals keep adding up
		list.listener = null;
		running.startTime -= 100;
		list.update();
		// The update with a listener kept 25 ms after taking 150. Adding 100 gives 125 ms, which
		// is 2 intervals.
		assertEquals(2, running.takeElapsed());
		timer.restart();
		assertEquals(0, timer.takeElapsed());
	}

	@Test
	public void checksumAndTextFilter() {
		// Traced with ScoreServer.checksum: 'B' has 2 set bits, giving "2", then 'A' adds 2 more
		// for a sum of 4, so the result is "24".
		assertEquals("24", new Checksum().checksum("AB"));
		assertEquals("", new Checksum().checksum(""));
		// only the low byte of a character counts
		assertEquals("2", new Checksum().checksum("\u0141"));
		assertEquals("JaraCimrman", TextUtils.stripUnsupported("Jára Cimrman"));
		// The colon and the parenthesis are removed, and so is the space in the other names;
		// accented letters become plain ones.
		assertEquals("-hrac", TextUtils.stripUnsupported(":-)hrac"));
		assertEquals("Zlutouckykun", TextUtils.stripUnsupported("Žluťoučký kůň"));
		assertEquals("", TextUtils.stripUnsupported(null));
	}

	/**
	 * Index 1 is the game name, 2 the nick, 3 the score, 5 the registration and 7 the system
	 * description, as the server's printed line shows.
	 */
	static final String[] VALID = {"123456", "Kimgame", "E.T.Seton", "3000", "", "0", "", "12345"};
	static List<Integer> codes, progress;

	static Checksum submitter() {
		// New lists on each call, so codes and progress hold only the latest submitter's reports.
		codes = new ArrayList<Integer>();
		progress = new ArrayList<Integer>();
		Checksum submitter = new Checksum();
		submitter.callback = new ScoreSubmitterUI() {
			public void run() {
			}

			public void onProgress(int percent) {
				progress.add(percent);
			}

			public void onError(int code) {
				codes.add(code);
			}
		};
		return submitter;
	}

	/** The error codes that setting the values reports, with one of them replaced. */
	static String errors(int index, String value) {
		String[] values = VALID.clone();
		values[index] = value;
		submitter().setParameters(values);
		return codes.toString();
	}

	@Test
	public void submitterChecksItsValues() {
		// An empty value at index 4 is allowed, while an empty score at index 3 gives error 5.
		assertEquals("[]", errors(4, ""));
		// length is measured after encoding: 6 letters and 5 dots are 21 characters
		assertEquals("[4]", errors(2, "a.b.c.d.e.f"));
		assertEquals("[]", errors(2, "a.b.c.d.ef"));
		assertEquals("[4]", errors(0, "12345678901"));
		assertEquals("[5]", errors(3, ""));
		// A character such as '*' or ':' gives error 13.
		assertEquals("[13]", errors(2, "E*T"));
		assertEquals("[13]", errors(6, "a:b"));
		// a wrong count sets nothing, so submitting misses the required values and starts nothing
		Checksum submitter = submitter();
		submitter.setParameters(new String[7]);
		submitter.submit();
		assertEquals("[2, 1]", codes.toString());
		// A null thread shows that no upload was started.
		assertNull(submitter.currentThread);
	}

	@Test
	public void scoreTableRanksAndInserts() throws Exception {
		Host host = Host.start(176, "memory");
		try {
			host.set("totalScore", 2500);
			// Ties rank after the existing entry: 2500 gives 2, after the 2500 at index 1. 1500
			// gives 5, past the last index, 4.
			assertEquals(2, host.call("findScoreRank"));
			host.set("totalScore", 1501);
			assertEquals(4, host.call("findScoreRank"));
			host.set("totalScore", 1500);
			assertEquals(5, host.call("findScoreRank"));
			host.call("insertHighScore", 2, 2500, "Tie");
			assertEquals(Boolean.TRUE, host.get("resultsSent"));
			host.call("insertHighScore", 0, 9000, "Top");
			// An entry at rank 2 left resultsSent true, while a new entry at rank 0 clears it.
			assertEquals(Boolean.FALSE, host.get("resultsSent"));
			String table = "";
			for (int i = 0; i < 5; i++) {
				table += host.at("playerNames", i) + " " + host.at("highScores", i) + ", ";
			}
			assertEquals("Top 9000, E.T.Seton 3000, :-)hrac 2500, Tie 2500, Jára Cimrman 2499, ", table);
		} finally {
			host.stop();
		}
	}

	@Test
	public void fontMeasuresKnownGlyphsWithSpacing() throws Exception {
		Host host = Host.menu(176, "memory");
		try {
			Object font = host.get("textRenderer");
			Method measure = font.getClass().getMethod("measureRange", String.class, int.class, int.class);
			// Null text measures -1.
			assertEquals(-1, measure.invoke(font, null, 0, 1));
			// 4 pixels a glyph and 1 between; 'd' is not in the font
			assertEquals(10, measure.invoke(font, "AdA", 0, 3));
			// A start of -2 with length 5 measures 3 glyphs, and a range past the end stops at the
			// last glyph, so "AB" from 1 measures one glyph.
			assertEquals(15, measure.invoke(font, "ABCDE", -2, 5));
			assertEquals(5, measure.invoke(font, "AB", 1, 10));
		} finally {
			host.stop();
		}
	}
}
