package org.cytato.resource.discovery;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.cytato.resource.discovery.crawler.Configs;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Web pages served on a loopback port for the tests: /page.html links two PDFs, an image, a
 * second page (which links /deep.pdf) and a page on another host (localhost); /none.html links
 * nothing; /moved redirects to /a.pdf; anything else is 404. Test classes that extend it have them
 * on 127.0.0.1 at base.
 */
public abstract class TestWeb {

	protected static HttpServer web;
	protected static String base;

	@BeforeClass
	public static void startWeb() throws IOException {
		web = start("127.0.0.1");
		base = base(web);
	}

	@AfterClass
	public static void stopWeb() {
		web.stop(0);
	}

	public static HttpServer start(String address) throws IOException {
		// no pause of the web robot between documents
		Configs.sleepTime = 0;
		HttpServer server = HttpServer.create(new InetSocketAddress(address, 0), 0);
		server.createContext("/", exchange -> serve(exchange, server.getAddress().getPort()));
		server.start();
		return server;
	}

	public static String base(HttpServer server) {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
	}

	private static void serve(HttpExchange exchange, int port) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String type = "text/html";
		String body = null;
		if (path.equals("/page.html")) {
			body = links("a.pdf", "b.pdf", "pic.jpg", "page2.html", "http://localhost:" + port + "/other.html");
		}
		else if (path.equals("/page2.html")) {
			body = links("deep.pdf");
		}
		else if (path.equals("/none.html") || path.equals("/other.html")) {
			body = links();
		}
		else if (path.endsWith(".pdf")) {
			type = "application/pdf";
			body = "%PDF-1.4";
		}
		else if (path.equals("/pic.jpg")) {
			type = "image/jpeg";
			body = "jpeg";
		}
		else if (path.equals("/moved")) {
			exchange.getResponseHeaders().set("Location", "/a.pdf");
		}
		if (body == null) {
			exchange.sendResponseHeaders(path.equals("/moved") ? 302 : 404, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		byte[] bytes = body.getBytes("UTF-8");
		boolean head = exchange.getRequestMethod().equals("HEAD");
		exchange.sendResponseHeaders(200, head ? -1 : bytes.length);
		if (!head) {
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
		}
		exchange.close();
	}

	private static String links(String... hrefs) {
		StringBuilder html = new StringBuilder("<html><body>");
		for (String href : hrefs) {
			html.append("<a href=\"" + href + "\">" + href + "</a>");
		}
		return html.append("</body></html>").toString();
	}
}
