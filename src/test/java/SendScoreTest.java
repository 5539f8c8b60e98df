import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;

/**
 * The score menu's "send best" item, through Checksum and ScoreSubmitter, against the stand-in
 * score server in stubs/ that the JVM's proxy settings point at.
 */
public class SendScoreTest {
	Host host;
	Process server;
	final List<String> printed = new CopyOnWriteArrayList<String>();

	@After
	public void stop() throws Exception {
		if (host != null) {
			host.stop();
		}
		if (server != null) {
			server.destroy();
		}
	}

	static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		s.close();
		return s.getLocalPort();
	}

	static void proxy(int port) {
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", "" + port);
	}

	/** Opens the score menu with sending allowed and chooses "send best". */
	void chooseSend(int port) throws Exception {
		proxy(port);
		host = Host.menu(176, "memory");
		host.set("resultsSent", false);
		host.keys(Host.RIGHT, Host.FIRE, Host.DOWN);
		assertEquals(1, host.i("menuIndex"));
		host.key(Host.FIRE);
	}

	/** Sends the best score and waits for the end shown on screen and the submitter's end. */
	String send(int port) throws Exception {
		chooseSend(port);
		host.waitFor("stage", 18);
		Object task = host.game.getField("uploadTask").get(host.canvas);
		Field connection = task.getClass().getField("connection");
		connection.setAccessible(true);
		final Object submitter = connection.get(task);
		host.until("the upload does not end", () -> !submitter.getClass().getField("currentRunning").getBoolean(submitter));
		return (String) host.get("statusText");
	}

	/** Starts the stand-in score server and waits for its first line. */
	int startServer() throws Exception {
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
		return port;
	}

	@Test
	public void sendsBestScoreToServer() throws Exception {
		assertEquals("Dokončeno", send(startServer()));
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

	@Test
	public void leavingTheUploadScreenKeepsTheNextScreen() throws Exception {
		// a server that never answers, so the upload waits for its timeout
		ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		chooseSend(silent.getLocalPort());
		host.waitFor("stage", 16);
		host.keys(Host.FIRE, Host.FIRE);
		assertEquals(0, host.i("stage"));
		host.until("the upload does not time out", () -> "Čas vypršel".equals(host.get("statusText")));
		assertEquals(0, host.i("stage"));
		// the late error of the closed connection doesn't show either
		silent.close();
		host.until("the upload does not fail", () -> ((String) host.get("statusText")).startsWith("Nastala chyba"));
		assertEquals(0, host.i("stage"));
	}

	static void submit(Checksum submitter) throws Exception {
		submitter.submit();
		while (submitter.currentRunning) {
			Thread.sleep(20);
		}
	}

	@Test
	public void progressCountsTheValuesSentAndEachSubmissionGetsItsIdentifier() throws Exception {
		proxy(startServer());
		Checksum submitter = RulesTest.submitter();
		String[] values = RulesTest.VALID.clone();
		// an empty value read from a text field is not the "" literal
		values[6] = new String("");
		submitter.setParameters(values);
		submit(submitter);
		assertEquals("[]", RulesTest.codes.toString());
		assertEquals("[20, 40, 60, 80, 100]", RulesTest.progress.toString());
		String last = printed.get(printed.size() - 1);
		assertTrue(last, last.endsWith("registration=0, descriptionsystem=12345}"));
		// with the server gone, the next submission stops at its first request
		server.destroy();
		server.waitFor();
		submit(submitter);
		assertEquals("[8, 10]", RulesTest.codes.toString());
		assertEquals(5, RulesTest.progress.size());
	}
}
