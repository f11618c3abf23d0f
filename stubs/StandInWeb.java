/*
 * Stand-in for the web sites that the project's mains name (hdl.handle.net, ads.ccsd.cnrs.fr,
 * www.crawler-test.example), since this machine has no internet. A small HTTP server on a free
 * loopback port that serves the files under stubs/web/<host>/<path>, whatever host a request
 * names; the project reaches it as the JVM's HTTP proxy
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT). See stubs/run-with-web.sh and the README.
 *
 * Usage: java stubs/StandInWeb.java stubs/web   (prints the port)
 */
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StandInWeb {

	public static void main(String[] args) throws IOException {
		File root = new File(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> serve(exchange, root));
		server.start();
		System.out.println(server.getAddress().getPort());
	}

	private static void serve(HttpExchange exchange, File root) throws IOException {
		String host = exchange.getRequestURI().getHost();
		if (host == null) {
			host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
		}
		String path = exchange.getRequestURI().getPath();
		File file = new File(new File(root, host), path);
		if (file.isDirectory() && !path.endsWith("/")) {
			exchange.getResponseHeaders().set("Location", "http://" + host + path + "/");
			exchange.sendResponseHeaders(301, -1);
			exchange.close();
			return;
		}
		if (file.isDirectory()) {
			file = new File(file, "index.html");
		}
		String name = file.getName();
		String type = name.endsWith(".html") ? "text/html" : name.endsWith(".pdf") ? "application/pdf"
				: name.endsWith(".jpg") ? "image/jpeg" : null;
		if (!file.isFile() || type == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = Files.readAllBytes(file.toPath());
		exchange.getResponseHeaders().set("Content-Type", type);
		boolean head = exchange.getRequestMethod().equals("HEAD");
		exchange.sendResponseHeaders(200, head ? -1 : body.length);
		if (!head) {
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}
}
