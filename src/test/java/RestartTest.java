import static org.junit.Assert.*;

import java.io.File;

import org.junit.After;
import org.junit.Test;

/**
 * Championship progress, custom settings and the score table across a restart: with the file
 * record store, what one run saved is there when the game is started again.
 */
public class RestartTest {
	Host host;

	@After
	public void stop() throws Exception {
		host.stop();
	}

	static void delete(File f) {
		File[] inside = f.listFiles();
		for (int i = 0; inside != null && i < inside.length; i++) {
			delete(inside[i]);
		}
		f.delete();
	}

	@Test
	public void restartBringsBackProgressAndSettings() throws Exception {
		delete(new File(System.getProperty("user.home"), ".microemulator"));
		host = Host.menu(176, "file");
		// custom settings: width 6, confirmed
		host.keys(Host.FIRE, Host.RIGHT, Host.RIGHT, Host.FIRE);
		assertEquals(4, host.i("stage"));
		host.keys(Host.DOWN, Host.DOWN, Host.DOWN, Host.DOWN, Host.RIGHT, Host.DOWN, Host.DOWN, Host.FIRE);
		assertEquals(1, host.i("stage"));
		// a new championship, level 0 played with one piece placed
		host.keys(Host.FIRE, Host.FIRE);
		host.waitFor("stage", 5);
		host.keys(Host.FIRE, Host.FIRE, '0');
		int total = host.i("totalScore");
		// quit from the main menu
		host.keys(Host.FIRE, Host.FIRE, Host.FIRE, Host.RIGHT, Host.RIGHT, Host.RIGHT, Host.FIRE, Host.UP);
		host.press(Host.FIRE);
		Thread.sleep(500);

		host = Host.menu(176, "file");
		assertEquals(1, host.i("level"));
		assertEquals(total, host.i("totalScore"));
		assertEquals(1, host.i("totalMoves"));
		assertEquals(6, host.i("cols"));
		// continue goes on at level 1
		host.keys(Host.FIRE, Host.FIRE, Host.RIGHT, Host.FIRE);
		host.waitFor("stage", 5);
		assertEquals(7, host.i("pieceCount"));
		assertEquals(5, host.i("cols"));
	}
}
