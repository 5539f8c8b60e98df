/*
 * Plays the game through Host as a player would. Each test starts the MIDlet with Host.start or
 * Host.menu, sends key codes through the display, and checks stage numbers, boards and totals by
 * reading the game's public static fields by name. The host field is shared by the tests and the
 * helpers, and the @After method stops it so the next test gets a fresh MIDlet. key waits for the
 * event thread, so a field read right after it sees that key's effect. waitFor polls instead, for
 * state the game changes later on its own.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

import org.microemu.MIDletBridge;

/**
 * The game's jobs, played through WMidletKim in the Headless host with a player's keys.
 */
public class GameTest {
	/**
	 * Assigned at the start of every test; moveTo, pieces, openEditor and stop all work through
	 * it.
	 */
	Host host;

	@After
	public void stop() throws Exception {
		// Host.stop destroys the MIDlet only if it is still the current one, so the intro test,
		// which quits the game itself, ends here without a second destroy.
		host.stop();
	}

	/** Moves the placing cursor cell by cell, as the arrow keys do. */
	void moveTo(int x, int y) throws Exception {
		// The cursor position is read again after every key, and x is reached before y; for
		// example, going from (0,0) to (2,1) sends RIGHT, RIGHT, DOWN.
		while (host.i("cursorX") != x) {
			host.key(host.i("cursorX") < x ? Host.RIGHT : Host.LEFT);
		}
		while (host.i("cursorY") != y) {
			host.key(host.i("cursorY") < y ? Host.DOWN : Host.UP);
		}
	}

	/**
	 * Counts the cells of the named board that are not -1 (empty) over cols * rows cells, so the
	 * count follows the current level's size: 25 cells on a 5 x 5 board.
	 */
	int pieces(String board) throws Exception {
		int n = 0;
		for (int i = 0; i < host.i("cols") * host.i("rows"); i++) {
			if ((Integer) host.at(board, i) != -1) {
				n++;
			}
		}
		return n;
	}

	/** From the main menu into the custom level editor, once it has counted its items. */
	void openEditor() throws Exception {
		host.keys(Host.FIRE, Host.RIGHT, Host.RIGHT, Host.FIRE);
		// Checked at once because key has synced, while the item count is polled right after.
		assertEquals(4, host.i("stage"));
		host.waitFor("menuSize", 7);
	}

	@Test
	public void introSkipsToMenuWithFontAndExits() throws Exception {
		host = Host.start(176, "memory");
		// Stage -5 is the intro; '7' skips it and stage 0 is the main menu.
		assertEquals(-5, host.i("stage"));
		host.key('7');
		host.waitFor("stage", 0);
		Object font = host.get("textRenderer");
		// Two glyphs measure 10 pixels, which agrees with RulesTest's 5 pixels per glyph with the
		// spacing included.
		assertEquals(10, font.getClass().getMethod("measure", String.class).invoke(font, "AB"));
		host.keys(Host.DOWN, Host.RIGHT);
		assertEquals(2, host.i("menuIndex"));
		host.key(Host.DOWN);
		// press does not sync here, because a sync after the key that ends the MIDlet could wait
		// on an event thread that is shutting down; the sleep gives the MIDlet time to go.
		host.press(Host.FIRE);
		Thread.sleep(1000);
		assertNotSame(host.midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void championshipLevelIsRebuiltScoredAndFollowedByTheNext() throws Exception {
		host = Host.menu(176, "memory");
		host.keys(Host.FIRE, Host.FIRE, Host.FIRE);
		host.waitFor("stage", 5);
		// These values are level 0's row in RulesTest.LEVELS: 5 x 5, 6 pieces, time 10.
		assertEquals(5, host.i("cols"));
		assertEquals(5, host.i("rows"));
		assertEquals(10, host.i("goal"));
		assertEquals(6, pieces("targetBoard"));
		// the seconds count towards the level's time; fire ends memorising
		host.waitFor("moves", 2);
		host.key(Host.FIRE);
		assertEquals(7, host.i("stage"));
		// a piece on an empty target cell, then removed again
		int empty = 0;
		while (!host.at("targetBoard", empty).equals(-1)) {
			empty++;
		}
		// The index becomes column and row for width 5; for example, index 7 gives (2, 1).
		moveTo(empty % 5, empty / 5);
		host.keys(Host.FIRE, '5');
		assertEquals(0, host.i("placedCount"));
		for (int i = 0; i < 25; i++) {
			if ((Integer) host.at("targetBoard", i) != -1) {
				moveTo(i % 5, i / 5);
				host.key(Host.FIRE);
				// Every target cell, once placed on, must hold piece 5, so all 6 pieces match and
				// no miss is counted.
				assertEquals(5, host.at("playerBoard", i));
			}
		}
		host.key('0');
		assertEquals(8, host.i("stage"));
		// The level ends on '0' with 6 matches and 0 misses in 2 moves. The score of 18 goes into
		// the championship total, and level moves on from 0 to 1.
		assertEquals(18, host.i("score"));
		assertEquals(18, host.i("totalScore"));
		assertEquals(6, host.i("totalMatches"));
		assertEquals(0, host.i("totalMisses"));
		assertEquals(2, host.i("totalMoves"));
		assertEquals(1, host.i("level"));
		// skip the reveal, the summary, then the menu: evaluation, assignment, next level
		host.keys(Host.FIRE, Host.FIRE, Host.FIRE);
		assertEquals(10, host.i("stage"));
		host.key(Host.FIRE);
		assertEquals(12, host.i("stage"));
		host.keys(Host.FIRE, Host.FIRE, Host.DOWN, Host.FIRE);
		assertEquals(11, host.i("stage"));
		host.keys(Host.FIRE, Host.DOWN, Host.FIRE);
		host.waitFor("stage", 5);
		// Level 1's set-up places 7 pieces, one more than level 0.
		assertEquals(7, host.i("pieceCount"));
		assertEquals(7, pieces("targetBoard"));
		// end leaves for the play menu with the custom settings back
		host.keys(Host.FIRE, '0', Host.FIRE, Host.FIRE, Host.FIRE, Host.UP, Host.FIRE);
		// Finishing level 1 raised level to 2, and that survives leaving. pieceCount returns to
		// the custom editor's 10.
		assertEquals(1, host.i("stage"));
		assertEquals(10, host.i("pieceCount"));
		assertEquals(2, host.i("level"));
	}

	@Test
	public void championshipEndEntersTheTableOrResets() throws Exception {
		host = Host.menu(176, "memory");
		// Both are set before play, so "continue" plays level 29 and the finished championship
		// ends with 2600.
		host.set("level", 29);
		host.set("totalScore", 2600);
		host.keys(Host.FIRE, Host.FIRE, Host.RIGHT, Host.FIRE);
		host.waitFor("stage", 5);
		// 8 x 8 is level 29's row in RulesTest.LEVELS.
		assertEquals(8, host.i("cols"));
		assertEquals(8, host.i("rows"));
		host.keys(Host.FIRE, '0', Host.FIRE, Host.FIRE, Host.FIRE);
		assertEquals(30, host.i("level"));
		host.keys(Host.DOWN, Host.DOWN, Host.FIRE);
		assertEquals(14, host.i("stage"));
		host.keys(Host.FIRE, Host.FIRE);
		assertEquals(15, host.i("stage"));
		host.waitForNameBox();
		host.enterName("");
		host.waitForNameBox();
		// An empty name is not accepted: the name box comes back and the stage stays at name
		// entry.
		assertEquals(15, host.i("stage"));
		host.enterName("Tester");
		assertEquals(13, host.i("stage"));
		// 2600 ranks at index 1, below 3000 and above 2500, so each entry from there down moves
		// one place and ":-)hrac" goes from 1 to 2.
		assertEquals("Tester", host.at("playerNames", 1));
		assertEquals(2600, host.at("highScores", 1));
		assertEquals(":-)hrac", host.at("playerNames", 2));
		assertEquals(2000, host.at("highScores", 4));
		assertEquals(0, host.i("level"));
		assertEquals(0, host.i("totalScore"));

		// a total that doesn't enter the table
		host.keys(Host.FIRE, Host.FIRE);
		host.set("level", 29);
		host.set("totalScore", 100);
		host.keys(Host.FIRE, Host.FIRE, Host.RIGHT, Host.FIRE);
		host.waitFor("stage", 5);
		host.keys(Host.FIRE, '0', Host.FIRE, Host.FIRE, Host.FIRE, Host.DOWN, Host.DOWN, Host.FIRE, Host.FIRE);
		// With 100 the table is skipped and the reset happens straight away; the Tester entry
		// stays where it was.
		assertEquals(1, host.i("stage"));
		assertEquals(0, host.i("level"));
		assertEquals(0, host.i("totalScore"));
		assertEquals("Tester", host.at("playerNames", 1));
	}

	@Test
	public void practiceLevelFromCustomSettingsAndPlayAgain() throws Exception {
		host = Host.menu(176, "memory");
		host.keys(Host.FIRE, Host.RIGHT, Host.FIRE);
		host.waitFor("stage", 5);
		assertEquals(Boolean.TRUE, host.get("practiceMode"));
		// 10 pieces is the custom editor's default count, and the loop's 25 cells are the 5 x 5
		// board.
		assertEquals(10, pieces("targetBoard"));
		for (int i = 0; i < 25; i++) {
			Object piece = host.at("targetBoard", i);
			assertTrue("" + piece, piece.equals(-1) || piece.equals(4) || piece.equals(5));
		}
		host.key(Host.FIRE);
		// 3 steps over the colours that are on (0 and 1), 1 over the shapes (only 1)
		assertEquals(0, host.i("colorIndex"));
		host.keys('3', '1');
		assertEquals(1, host.i("colorIndex"));
		assertEquals(1, host.i("shapeIndex"));
		host.keys('3', Host.FIRE);
		// The cursor starts at cell 0, so the placement lands at index 0.
		assertEquals(4, host.at("playerBoard", 0));
		host.key('0');
		assertEquals(8, host.i("stage"));
		// In practice finishLevel leaves the championship total and level alone.
		assertEquals(0, host.i("totalScore"));
		assertEquals(0, host.i("level"));
		host.keys(Host.FIRE, Host.FIRE, Host.FIRE, Host.DOWN, Host.DOWN, Host.FIRE);
		// Stage 17 is "play again", which sets up a new practice level on its own.
		assertEquals(17, host.i("stage"));
		host.waitFor("stage", 5);
	}

	@Test
	public void customSettingsOfferConfirmOnlyWithShapeAndColour() throws Exception {
		host = Host.menu(176, "memory");
		openEditor();
		host.keys(Host.LEFT, Host.DOWN, Host.RIGHT, Host.FIRE);
		// Turning off the only shape hides the confirm item, so the editor drops from 7 items to
		// 6. Turning a shape back on brings it back.
		assertEquals(Boolean.FALSE, host.at("shapesEnabled", 1));
		host.waitFor("menuSize", 6);
		host.keys(Host.LEFT, Host.FIRE);
		host.waitFor("menuSize", 7);
		host.keys(Host.DOWN, Host.FIRE, Host.RIGHT, Host.FIRE);
		assertEquals(Boolean.FALSE, host.at("colorsEnabled", 0));
		host.waitFor("menuSize", 6);
		host.keys(Host.RIGHT, Host.RIGHT, Host.FIRE);
		host.waitFor("menuSize", 7);
		host.keys(Host.DOWN, Host.RIGHT, Host.DOWN, Host.LEFT, Host.LEFT, Host.DOWN, Host.LEFT, Host.LEFT, Host.LEFT);
		// Three LEFTs lower the piece count to 6, which equals the 3 x 2 board's cells, so every
		// target cell is filled.
		assertEquals(6, host.i("pieceCount"));
		host.keys(Host.DOWN, Host.FIRE);
		assertEquals(1, host.i("stage"));
		host.keys(Host.RIGHT, Host.FIRE);
		host.waitFor("stage", 5);
		assertEquals(3, host.i("cols"));
		assertEquals(2, host.i("rows"));
		assertEquals(11, host.i("goal"));
		for (int i = 0; i < 6; i++) {
			assertEquals(3, host.at("targetBoard", i));
		}
	}

	@Test
	public void customTimeZeroMemorisesUntilFire() throws Exception {
		host = Host.menu(176, "memory");
		openEditor();
		host.keys(Host.DOWN, Host.DOWN, Host.DOWN);
		for (int i = 0; i < 10; i++) {
			// Ten LEFT presses bring the time to its floor of 0.
			host.key(Host.LEFT);
		}
		assertEquals(0, host.i("goal"));
		host.keys(Host.DOWN, Host.DOWN, Host.DOWN, Host.FIRE, Host.RIGHT, Host.FIRE);
		host.waitFor("stage", 5);
		host.waitFor("moves", 2);
		// With time 0, two seconds have passed and the level is still memorising; only FIRE moves
		// it on to placing.
		assertEquals(5, host.i("stage"));
		host.key(Host.FIRE);
		assertEquals(7, host.i("stage"));
	}

	@Test
	public void scoreTableIsShownAndSentItemSkipped() throws Exception {
		host = Host.menu(176, "memory");
		host.keys(Host.RIGHT, Host.FIRE, Host.FIRE);
		assertEquals(13, host.i("stage"));
		assertEquals("E.T.Seton", host.at("playerNames", 0));
		assertEquals(1500, host.at("highScores", 4));
		host.keys(Host.FIRE, Host.DOWN);
		assertEquals(2, host.i("stage"));
		// DOWN skips the send item at index 1, because this table's results count as sent.
		assertEquals(2, host.i("menuIndex"));
		host.key(Host.FIRE);
		assertEquals(0, host.i("stage"));
	}

	@Test
	public void helpScrollsAndItsCodeAllowsSendingAgain() throws Exception {
		host = Host.menu(100, "memory");
		host.keys(Host.RIGHT, Host.RIGHT, Host.FIRE);
		host.waitFor("stage", -13);
		assertEquals(0, host.i("helpScrollY"));
		for (int i = 0; i < 9; i++) {
			host.key(Host.DOWN);
		}
		// Each DOWN scrolls 4 pixels. Nine presses would make -36, so -32 is the limit of a
		// 100-pixel-high view, and one UP gives -28.
		assertEquals(-32, host.i("helpScrollY"));
		host.key(Host.UP);
		assertEquals(-28, host.i("helpScrollY"));
		host.keys('1', '3', '1', '9');
		assertEquals(1319, host.i("stage"));
		// The code 1319 shows its own stage and clears resultsSent. It then returns to help
		// without a key, which is why the stage is polled.
		assertEquals(Boolean.FALSE, host.get("resultsSent"));
		host.waitFor("stage", -13);
		host.key(Host.FIRE);
		host.waitFor("stage", 0);
		assertEquals(2, host.i("menuIndex"));
		host.keys(Host.LEFT, Host.FIRE, Host.DOWN);
		// Now DOWN stops at the send item, because resultsSent was cleared.
		assertEquals(1, host.i("menuIndex"));
	}

	@Test
	public void boardLargerThanTheViewScrolls() throws Exception {
		host = Host.menu(100, "memory");
		openEditor();
		host.keys(Host.DOWN, Host.DOWN, Host.DOWN, Host.DOWN, Host.RIGHT, Host.RIGHT, Host.RIGHT, Host.RIGHT);
		host.keys(Host.DOWN, Host.RIGHT, Host.RIGHT, Host.RIGHT, Host.RIGHT, Host.DOWN, Host.FIRE, Host.RIGHT, Host.FIRE);
		host.waitFor("stage", 5);
		// The editor keys above make a 9 x 9 board, since moveTo(0, 8) exists. It is larger than
		// the 176 x 100 view.
		assertEquals(7, host.i("maxScrollX"));
		assertEquals(35, host.i("maxScrollY"));
		host.hold(Host.DOWN, 1500);
		// Scrolling runs while the key is held. 1500 ms is long enough to reach the limit, and it
		// clamps there.
		assertEquals(35, host.i("scrollY"));
		host.hold(Host.RIGHT, 500);
		assertEquals(7, host.i("scrollX"));
		host.hold(Host.UP, 200);
		assertTrue(host.i("scrollY") < 35);
		// while placing, the view follows the cursor
		host.key(Host.FIRE);
		moveTo(0, 8);
		// Moving the cursor to the last row scrolls to the limit; moving back to (0,0) brings both
		// axes to 0.
		assertEquals(35, host.i("scrollY"));
		moveTo(0, 0);
		assertEquals(0, host.i("scrollY"));
		assertEquals(0, host.i("scrollX"));
	}
}
