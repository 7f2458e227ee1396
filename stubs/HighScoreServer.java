// Stand-in for the game's high-score server, for trying and testing the global high scores on
// this machine. Not the real server: JDK only, scores kept in memory, listening on 127.0.0.1.
// Start: java stubs/HighScoreServer.java 8765
// GET answers the ten best as a name line and a score line each, best first. A POST of a name
// line and a score line records the score and answers its rank among all recorded.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class HighScoreServer {

	private static final List<String> names = new ArrayList<>();
	private static final List<Integer> scores = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", HighScoreServer::handle);
		server.start();
		System.out.println("high-score server on 127.0.0.1:" + args[0]);
	}

	private static synchronized void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String answer;
		if (exchange.getRequestMethod().equals("POST")) {
			String[] lines = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("\n");
			try {
				int score = Integer.parseInt(lines[1].trim());
				names.add(lines[0].trim());
				scores.add(score);
				answer = String.valueOf(rank(score));
			} catch (RuntimeException e) {
				status = 400;
				answer = "a name line and a score line, please";
			}
		} else {
			answer = topTen();
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}

	// 1 + the number of recorded scores better than this one.
	private static int rank(int score) {
		int better = 0;
		for (int s : scores)
			if (s > score)
				better++;
		return better + 1;
	}

	private static String topTen() {
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < scores.size(); i++)
			order.add(i);
		order.sort((a, b) -> scores.get(b) - scores.get(a));
		StringBuilder table = new StringBuilder();
		for (int i = 0; i < Math.min(10, order.size()); i++)
			table.append(names.get(order.get(i))).append('\n').append(scores.get(order.get(i))).append('\n');
		return table.toString();
	}
}
