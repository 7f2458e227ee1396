import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The local table of ten names and scores, best first, each with a flag for whether it was
 * uploaded; and the global table on the high-score server named by the x-highscore-url
 * application property, reached over HTTP.
 */
final class HighScores {

	private static final int COUNT = 10;
	private static String[] names = new String[COUNT];
	private static int[] scores = new int[COUNT];
	static boolean[] uploaded = new boolean[COUNT];

	static boolean uploadsDisabled = true;
	static String err = "";
	static int globalPos;
	private static String url;
	private static String globalScores = "";
	// Each request gets the next number; a request whose number is no longer the latest has been
	// cancelled and leaves the screen alone.
	private static int latestRequest;

	static void init() {
		url = GameMidlet.instance.getAppProperty("x-highscore-url");
		// With no x-highscore-url property there is no server to reach, so uploads stay off.
		uploadsDisabled = url == null;
	}

	static void loadHighScores() {
		// The table is cleared first, so a missing record gives ten empty entries scoring 0. A
		// read that fails partway keeps the entries read so far, and later entries keep their
		// cleared values.
		for (int i = 0; i < COUNT; i++) {
			names[i] = "";
			scores[i] = 0;
			uploaded[i] = false;
		}
		byte[] data = SingleItemDB.load("HighScores");
		if (data == null)
			return;
		try {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			// The record holds ten entries in rank order, each as a UTF name, an int score and a
			// boolean uploaded flag. saveHighScores writes this same order.
			for (int i = 0; i < COUNT; i++) {
				names[i] = dis.readUTF();
				scores[i] = dis.readInt();
				uploaded[i] = dis.readBoolean();
			}
			dis.close();
		} catch (Exception e) {
			MenuScreen.debug += "Exception loading high scores: " + e.toString() + "\n";
		}
	}

	static void saveHighScores() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			for (int i = 0; i < COUNT; i++) {
				dos.writeUTF(names[i]);
				dos.writeInt(scores[i]);
				dos.writeBoolean(uploaded[i]);
			}
			dos.close();
			SingleItemDB.save("HighScores", baos.toByteArray());
		} catch (Exception e) {
			MenuScreen.debug += "Exception saving high scores: " + e.toString() + "\n";
		}
	}

	static boolean isHighScore(int points) {
		// Only a score above the tenth gets in, so a tie with the tenth does not. With a cleared
		// table, any score above 0 gets in.
		return points > scores[COUNT - 1];
	}

	/**
	 * Puts the entry in at its rank; the lower ones move down and the last drops out.
	 */
	static void addHighScore(String name, int points) {
		int rank = 0;
		// Because of >=, a new entry goes below entries with an equal score, so older entries keep
		// their rank. For example, with 1000, 900, ... 100 and 450 points, rank stops at 6, just
		// after 500.
		while (rank < COUNT && scores[rank] >= points)
			rank++;
		// Rank COUNT means the score ties or trails every entry, so the table is left as it is.
		if (rank == COUNT)
			return;
		// The shift runs from the bottom up, so each slot is copied before it is overwritten. The
		// entry at COUNT - 1 drops out.
		for (int i = COUNT - 1; i > rank; i--) {
			names[i] = names[i - 1];
			scores[i] = scores[i - 1];
			uploaded[i] = uploaded[i - 1];
		}
		names[rank] = name;
		scores[rank] = points;
		uploaded[rank] = false;
	}

	static String getName(int i) {
		return names[i];
	}

	static int getScore(int i) {
		return scores[i];
	}

	/**
	 * The global table as name and score lines, best first.
	 */
	static String getGlobalScores() {
		return globalScores;
	}

	static void fetchGlobalHiscores() {
		request(false);
	}

	/**
	 * Sends the best local entry; the server answers its global rank.
	 */
	static void uploadHighScore() {
		request(true);
	}

	static void cancelUpload() {
		latestRequest++;
	}

	private static void request(final boolean upload) {
		// The number is taken on the calling thread before the thread starts. A cancelUpload or a
		// newer request then makes this one stale.
		final int number = ++latestRequest;
		new Thread(new Runnable() {
			public void run() {
				HttpConnection c = null;
				try {
					c = (HttpConnection) Connector.open(url);
					if (upload) {
						// Only entry 0, the best, is sent, as "name\nscore\n".
						byte[] body = (names[0] + "\n" + scores[0] + "\n").getBytes("UTF-8");
						c.setRequestMethod(HttpConnection.POST);
						c.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
						OutputStream os = c.openOutputStream();
						os.write(body);
						os.close();
					}
					// Any answer other than 200 counts as a failure and goes to the error path.
					if (c.getResponseCode() != HttpConnection.HTTP_OK)
						throw new IOException("HTTP " + c.getResponseCode());
					String body = readBody(c);
					if (upload) {
						// The answer is the rank in decimal, and trim drops the line end. A
						// non-number throws before the flag is set or saved.
						globalPos = Integer.parseInt(body.trim());
						// The flag is set and saved even for a cancelled request; only the screen
						// change depends on the number.
						uploaded[0] = true;
						saveHighScores();
						if (number == latestRequest)
							MenuScreen.instance.showGlobalPos();
					} else {
						globalScores = parseTable(body);
						if (number == latestRequest)
							MenuScreen.instance.showGlobalHS();
					}
				} catch (Exception e) {
					// Failures are always logged, but only the latest request shows the error
					// screen.
					MenuScreen.debug += "HighScores request: " + e.toString() + "\n";
					if (number == latestRequest) {
						err = e.toString();
						MenuScreen.instance.showErr();
					}
				} finally {
					try {
						if (c != null)
							c.close();
					} catch (IOException e) {
						MenuScreen.debug += "HighScores close: " + e.toString() + "\n";
					}
				}
			}
		}).start();
	}

	private static String readBody(HttpConnection c) throws IOException {
		InputStream is = c.openInputStream();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[256];
		int n;
		while ((n = is.read(buf)) != -1)
			baos.write(buf, 0, n);
		is.close();
		// Decoding waits until all bytes are in, so a UTF-8 character split across two reads stays
		// whole.
		return new String(baos.toByteArray(), "UTF-8");
	}

	/**
	 * Checks that the body holds name and score lines and returns them as name and score lines.
	 */
	private static String parseTable(String body) {
		StringBuffer table = new StringBuffer();
		int pos = 0;
		boolean nameLine = true;
		while (pos < body.length()) {
			int end = body.indexOf('\n', pos);
			// The last line may have no newline.
			if (end == -1)
				end = body.length();
			String line = body.substring(pos, end).trim();
			if (!nameLine)
				line = String.valueOf(Integer.parseInt(line));
			table.append(line).append('\n');
			nameLine = !nameLine;
			pos = end + 1;
		}
		// An odd number of lines leaves a name without a score. An empty body returns "".
		if (!nameLine)
			throw new IllegalArgumentException("no score for the last name");
		return table.toString();
	}
}
