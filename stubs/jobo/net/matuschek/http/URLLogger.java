/*
 * Stand-in for the JoBo web robot (net.matuschek), which no package registry serves: a small
 * replacement written from this project's calls. See the README.
 */
package net.matuschek.http;

import java.io.IOException;
import java.io.Writer;
import java.net.URL;

/**
 * Document manager of the web robot that writes the address of each document it is handed on a
 * line of its own.
 */
public class URLLogger {

	private Writer writer;

	public URLLogger(Writer writer) {
		this.writer = writer;
	}

	public void storeDocument(URL url) throws IOException {
		writer.write(url.toExternalForm() + "\n");
		writer.flush();
	}
}
