/*
 * Starts the stub high-score server as a separate Java process, seeds it with two entries, and
 * runs the phone against it through a patched jad. Each test begins at the high-score menu and
 * checks either the global table or the upload of the best local score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class GlobalHighScoresTest {

	private static Process server;
	private static int port;

	/** A copy of game.jad whose x-highscore-url points at this port on 127.0.0.1. */
	static String jadFor(int port) throws Exception {
		Path jad = Files.createTempFile("game", ".jad");
		Files.write(jad, new String(Files.readAllBytes(new File("game.jad").toPath()), StandardCharsets.UTF_8)
				.replaceAll("x-highscore-url: .*", "x-highscore-url: http://127.0.0.1:" + port + "/")
				.getBytes(StandardCharsets.UTF_8));
		return jad.toString();
	}

	static int freePort() throws Exception {
		// Port 0 lets the system pick a free port; the socket closes on return, so the port is
		// only probably still free when it is used.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Waits while the "Connecting..." message shows. */
	static void waitForAnswer() throws Exception {
		// Gives up after 100 polls of 100 ms, about ten seconds; the caller's assertions then fail
		// if no answer has come.
		for (int i = 0; i < 100 && Phone.rows().equals("[Connecting...]"); i++)
			Thread.sleep(100);
	}

	@BeforeClass
	public static void startServerAndPhone() throws Exception {
		port = freePort();
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		server = new ProcessBuilder(java, "stubs/HighScoreServer.java", String.valueOf(port)).inheritIO().start();
		for (int i = 0; i < 200; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				break;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		// Seeds the server with two scores in the same body format the game uploads: a name line,
		// then a score line.
		post("BOB\n900\n");
		post("CY\n100\n");
		Phone.start(jadFor(port));
		Phone.press('5');
	}

	private static void post(String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		try (OutputStream os = c.getOutputStream()) {
			os.write(body.getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, c.getResponseCode());
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	@Before
	public void toHighScoreMenu() throws Exception {
		MenuScreen.instance.showMenu();
		Phone.choose("High scores");
		assertEquals("[Top ten, Global top ten, Upload best score, Main menu]", Phone.rows());
	}

	@Test
	public void globalTopTenShowsTheServersEntriesBestFirst() throws Exception {
		Phone.choose("Global top ten");
		waitForAnswer();
		assertEquals("Global top ten", Phone.screen().title);
		String rows = Phone.rows();
		// Other uploads, such as ANNA's from the upload test, may sit between the seeded best and
		// worst entries.
		assertTrue(rows, rows.startsWith("[BOB, 900, "));
		assertTrue(rows, rows.endsWith("CY, 100, ]"));
		Phone.fire();
		assertEquals("High scores", Phone.screen().title);
	}

	@Test
	public void uploadShowsTheServersRankOnce() throws Exception {
		// Upload sends local entry 0, so ANNA must rank first locally; 500 beats CY's 100 but not
		// BOB's 900, giving global position 2.
		HighScores.addHighScore("ANNA", 500);
		Phone.choose("Upload best score");
		waitForAnswer();
		assertEquals("Your global position: 2", Phone.text());
		Phone.fire();
		// The first answer set and saved uploaded[0], so this time the message shows at once,
		// without waiting for a server.
		Phone.choose("Upload best score");
		assertEquals("Your best score is uploaded already.", Phone.text());
		Phone.fire();
		assertEquals("High scores", Phone.screen().title);
	}
}
