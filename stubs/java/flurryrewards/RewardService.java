/* Stand-in for Flurry's reward web service: answers GET ?apiAccessCode=&apiKey=&startTime= on
 * 127.0.0.1 with the rewards granted to that API key at or after startTime, one "<time> <reward>"
 * line each, and 401 when the access code or key is missing. For runs:
 * java flurryrewards.RewardService <port> */
package flurryrewards;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RewardService implements HttpHandler {
	private final HttpServer mServer;
	private final List<String[]> mGrants = new ArrayList<String[]>();

	public RewardService(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", this);
		mServer.start();
	}

	public static void main(String[] args) throws IOException {
		new RewardService(Integer.parseInt(args[0]));
	}

	public synchronized void grant(String apiKey, long time, String reward) {
		mGrants.add(new String[] { apiKey, String.valueOf(time), reward });
	}

	public void stop() {
		mServer.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0)
				query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
		}
		int status = 200;
		StringBuilder body = new StringBuilder();
		if (query.get("apiAccessCode") == null || query.get("apiKey") == null)
			status = 401;
		else {
			long startTime = Long.parseLong(query.getOrDefault("startTime", "0"));
			synchronized (this) {
				for (String[] grant : mGrants)
					if (grant[0].equals(query.get("apiKey")) && Long.parseLong(grant[1]) >= startTime)
						body.append(grant[1]).append(' ').append(grant[2]).append('\n');
			}
		}
		byte[] bytes = body.toString().getBytes("UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
