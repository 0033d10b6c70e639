/* Stand-in for the game's content server: serves the files of a folder under /packs/ over HTTP on
 * 127.0.0.1 with Content-Length, and answers a Range request ("bytes=N-") with 206 and the rest of
 * the file. Start it beside the app with: java -cp target/classes contentserver.ContentServer
 * stubs/packs 18642 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

public class ContentServer {
	private static final String PREFIX = "/packs/";

	private final HttpServer mServer;
	private final File mFolder;
	/**
	 * Every request served, as "<path>" or "<path> <range>".
	 */
	private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());

	public ContentServer(File folder, int port) throws IOException {
		mFolder = folder.getCanonicalFile();
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext(PREFIX, this::serve);
		// One thread per exchange, so a client that leaves a body unread holds up only its own.
		mServer.setExecutor(Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "ContentServer");
			thread.setDaemon(true);
			return thread;
		}));
	}

	public void start() {
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	public List<String> getRequests() {
		synchronized (mRequests) {
			return new ArrayList<String>(mRequests);
		}
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String range = exchange.getRequestHeaders().getFirst("Range");
		String request = range == null ? path : path + " " + range;
		mRequests.add(request);
		System.out.println("ContentServer: " + exchange.getRequestMethod() + " " + request);

		File file = new File(mFolder, path.substring(PREFIX.length())).getCanonicalFile();
		if (!file.isFile() || !file.getPath().startsWith(mFolder.getPath() + File.separator)) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		long start = 0;
		if (range != null && range.startsWith("bytes=") && range.endsWith("-"))
			start = Long.parseLong(range.substring("bytes=".length(), range.length() - 1));
		if (start > 0 && start >= file.length()) {
			exchange.getResponseHeaders().set("Content-Range", "bytes */" + file.length());
			exchange.sendResponseHeaders(416, -1);
			exchange.close();
			return;
		}
		long length = file.length() - start;
		if (start > 0)
			exchange.getResponseHeaders().set("Content-Range",
					"bytes " + start + "-" + (file.length() - 1) + "/" + file.length());
		// A length of -1 sends "Content-length: 0" with no body; 0 would mean a chunked body.
		exchange.sendResponseHeaders(start > 0 ? 206 : 200, length == 0 ? -1 : length);
		try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
			in.skipNBytes(start);
			in.transferTo(out);
		}
	}

	/**
	 * Arguments: the folder to serve and the port.
	 */
	public static void main(String[] args) throws IOException {
		new ContentServer(new File(args[0]), Integer.parseInt(args[1])).start();
		System.out.println("ContentServer: serving " + args[0] + " at http://127.0.0.1:" + args[1] + PREFIX);
	}
}
