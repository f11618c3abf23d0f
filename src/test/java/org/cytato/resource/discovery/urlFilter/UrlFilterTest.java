/*
 * Tests UrlFilter's static helpers, with live lookups against the loopback pages and pure checks
 * on literal addresses.
 */
package org.cytato.resource.discovery.urlFilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.cytato.resource.discovery.TestWeb;
import org.junit.Test;

public class UrlFilterTest extends TestWeb {

	@Test
	public void resolveRedirectionsFollowsRedirectAndGivesNullForMissing() throws Exception {
		// /moved answers 302 with a relative Location, which comes back as an absolute address. A
		// 404 gives null.
		assertEquals(base + "/a.pdf", UrlFilter.resolveRedirections(base + "/moved"));
		assertNull(UrlFilter.resolveRedirections(base + "/missing.html"));
	}

	@Test
	public void getMimeTypeGivesServedType() throws Exception {
		assertEquals("application/pdf", UrlFilter.getMimeType(base + "/a.pdf"));
	}

	@Test
	public void mainPrintsChecksAndTypeOfAnAddress() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// main prints to System.out, so output is captured here, and the finally restores the
		// stream even when main throws.
		System.setOut(new PrintStream(printed, true));
		try {
			UrlFilter.main(new String[] { base + "/a.pdf" });
		}
		finally {
			System.setOut(out);
		}
		// Four printed lines are expected; \R splits on any line-break style, so the check does
		// not depend on the platform.
		assertEquals(Arrays.asList("true", "true", "application/pdf", "true"), Arrays.asList(printed.toString().split("\\R")));
	}

	@Test
	public void checksOnAddressExtensionAndType() {
		assertTrue(UrlFilter.isUrl("https://example.org/a"));
		assertTrue(UrlFilter.isUrl("www.example.org"));
		assertFalse(UrlFilter.isUrl("ftp://example.org/a"));
		assertTrue(UrlFilter.checkExtension("http://example.org/a.pdf"));
		// The extension check is case-sensitive.
		assertFalse(UrlFilter.checkExtension("http://example.org/a.PDF"));
		assertTrue(UrlFilter.checkMimeTypeProvided("application/pdf"));
		assertFalse(UrlFilter.checkMimeTypeProvided("text/html"));
	}
}
