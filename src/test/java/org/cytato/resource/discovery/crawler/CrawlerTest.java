/*
 * Checks which links Crawler lists from page.html, both on its first pass and after
 * reconfigureForRetry.
 */
package org.cytato.resource.discovery.crawler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.cytato.resource.discovery.TestWeb;
import org.junit.Test;

public class CrawlerTest extends TestWeb {

	@Test
	public void getLinksListsAllowedDocumentsOfTheHostToMaxDepth() throws Exception {
		// the image is refused by the rules, the page on localhost is another host
		List<String> links = Arrays.asList(base + "/page.html", base + "/a.pdf", base + "/b.pdf", base + "/page2.html");
		Crawler crawler = new Crawler();
		assertEquals(links, crawler.getLinks(base + "/page.html"));
		// Both constructors give the start page first, then same-host allowed documents in link
		// order. deep.pdf, linked only from page2, is missing.
		assertEquals(links, new Crawler(true).getLinks(base + "/page.html"));

		crawler.reconfigureForRetry();
		// After the retry setup, the same crawler reaches one level further, down to deep.pdf.
		assertTrue(crawler.getLinks(base + "/page.html").contains(base + "/deep.pdf"));
	}
}
