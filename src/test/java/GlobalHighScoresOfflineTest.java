/*
 * Points the game at a port that nothing listens on, so the global table request fails and the
 * error screen shows the connection exception.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GlobalHighScoresOfflineTest {

	@Test
	public void withNoServerTheErrorScreenShows() throws Exception {
		Phone.start(GlobalHighScoresTest.jadFor(GlobalHighScoresTest.freePort()));
		Phone.press('5');
		Phone.choose("High scores");
		Phone.choose("Global top ten");
		GlobalHighScoresTest.waitForAnswer();
		assertTrue(Phone.text(), Phone.text().startsWith("Error: java.net.ConnectException"));
	}
}
