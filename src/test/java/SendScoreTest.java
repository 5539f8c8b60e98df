import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;

/**
 * Job 8: the score menu's "send best" item, through Checksum and ScoreSubmitter, against the
 * stand-in score server in stubs/ that the JVM's proxy settings point at.
 */
public class SendScoreTest {
	Host host;
	Process server;
	final List<String> printed = new CopyOnWriteArrayList<String>();

	@After
	public void stop() throws Exception {
		host.stop();
		if (server != null) {
			server.destroy();
		}
	}

	static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		s.close();
		return s.getLocalPort();
	}

	/** Opens the score menu with sending allowed, chooses "send best" and waits for the end. */
	String send(int port) throws Exception {
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", "" + port);
		host = Host.menu(176, "memory");
		host.set("resultsSent", false);
		host.keys(Host.RIGHT, Host.FIRE, Host.DOWN);
		assertEquals(1, host.i("menuIndex"));
		host.key(Host.FIRE);
		host.waitFor("stage", 18);
		// progress may reach 100 before the last value is sent: wait for the submitter's end
		Object task = host.game.getField("uploadTask").get(host.canvas);
		Field connection = task.getClass().getField("connection");
		connection.setAccessible(true);
		final Object submitter = connection.get(task);
		host.until("the upload does not end", () -> !submitter.getClass().getField("currentRunning").getBoolean(submitter));
		return (String) host.get("statusText");
	}

	@Test
	public void sendsBestScoreToServer() throws Exception {
		int port = freePort();
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoreServer.java", "" + port).redirectErrorStream(true).start();
		final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		new Thread() {
			public void run() {
				try {
					for (String line; (line = out.readLine()) != null;) {
						printed.add(line);
					}
				} catch (Exception e) {
				}
			}
		}.start();
		while (printed.isEmpty()) {
			Thread.sleep(50);
		}
		assertEquals("Dokončeno", send(port));
		assertEquals(Boolean.TRUE, host.get("resultsSent"));
		String last = printed.get(printed.size() - 1);
		assertTrue(last, last.contains("gamename=Kimgame, nick=E.T.Seton, score=3000, registration=0, descriptionsystem="));
		// back in the score menu, the send item is skipped now
		host.keys(Host.FIRE, Host.UP);
		assertEquals(2, host.i("stage"));
		assertEquals(0, host.i("menuIndex"));
		// the finished upload's wait does not time out later over another screen
		Thread.sleep(7000);
		assertEquals(2, host.i("stage"));
	}

	@Test
	public void showsErrorWithNoServer() throws Exception {
		String status = send(freePort());
		assertTrue(status, status.startsWith("Nastala chyba"));
		assertEquals(Boolean.FALSE, host.get("resultsSent"));
	}
}
