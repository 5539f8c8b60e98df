import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

import org.microemu.MIDletBridge;

/**
 * The game's jobs, played through WMidletKim in the Headless host with a player's keys.
 */
public class GameTest {
	Host host;

	@After
	public void stop() throws Exception {
		host.stop();
	}

	@Test
	public void introSkipsToMenuWithFontAndExits() throws Exception {
		host = Host.start("memory");
		assertEquals(-5, host.i("stage"));
		host.key('7');
		host.waitFor("stage", 0);
		Object font = host.get("textRenderer");
		assertEquals(10, font.getClass().getMethod("measure", String.class).invoke(font, "AB"));
		host.keys(Host.DOWN, Host.RIGHT);
		assertEquals(2, host.i("menuIndex"));
		host.key(Host.DOWN);
		host.press(Host.FIRE);
		Thread.sleep(1000);
		assertNotSame(host.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
