/*
 * Tests ResourceDiscoveryAPI's three ways of finding documents of given MIME types, and its query
 * cache, against the loopback pages that TestWeb serves. The API is either built with input
 * addresses and types, or filled through setters before a run.
 */
package org.cytato.resource.discovery.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cytato.application.framework.contentmanagement.content.impl.DigitalObject;
import org.cytato.resource.discovery.TestWeb;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class ResourceDiscoveryAPITest extends TestWeb {

	@Test
	public void getResourcesGivesPdfLinksOfAPageAndAPdfItselfSkippingMalformedType() throws Exception {
		// The "pdf" entry has no slash and matches nothing here. page.html yields a.pdf and b.pdf,
		// while its image and the off-host page are left out. a.pdf as an input yields itself, so
		// a.pdf appears twice: results are not deduplicated across inputs and keep input order.
		ResourceDiscoveryAPI api = new ResourceDiscoveryAPI(Arrays.asList(base + "/page.html", base + "/a.pdf"),
				Arrays.asList("application/pdf", "pdf"));
		assertEquals(Arrays.asList(base + "/a.pdf", base + "/b.pdf", base + "/a.pdf"), api.getResources());
	}

	@Test
	public void getResourcesInitialSkipsUnreachableUrl() throws Exception {
		// missing.html answers 404. The expected list holds only page.html's PDFs, so an
		// unreachable input adds nothing and does not stop the run.
		ResourceDiscoveryAPI api = new ResourceDiscoveryAPI(Arrays.asList(base + "/page.html", base + "/missing.html"),
				Arrays.asList("application/pdf"));
		assertEquals(Arrays.asList(base + "/a.pdf", base + "/b.pdf"), api.getResourcesInitial());
	}

	@Test
	public void getResourcesParallelGivesOneResultPerInputOffRestrictedSites() throws Exception {
		// src/test/resources/restrictedSites.txt names http://127.0.0.2/
		HttpServer restrictedWeb = TestWeb.start("127.0.0.2");
		String restricted = TestWeb.base(restrictedWeb) + "/page.html";
		ArrayList<DocumentInfos> docs = new ArrayList<DocumentInfos>();
		// The inputs are a page with PDFs, a page without, an empty address and a restricted page.
		for (String uri : Arrays.asList(base + "/page.html", base + "/none.html", "", restricted)) {
			DocumentInfos doc = new DocumentInfos();
			doc.setInputURI(uri);
			doc.setReferenceURI("ref");
			docs.add(doc);
		}
		ResourceDiscoveryAPI api = new ResourceDiscoveryAPI();
		api.setMimeTypes(Arrays.asList("application/pdf"));
		api.setDocumentInfos(docs);

		// If the empty or restricted input gave any result, its input URI would be a key here and
		// the map comparison would fail.
		Map<String, String> found = new HashMap<String, String>();
		for (DocumentInfos result : api.getResourcesParallel()) {
			found.put(result.getInputURI(), result.getOutputURI());
		}
		// Stopped as soon as the run no longer needs it.
		restrictedWeb.stop(0);
		Map<String, String> expected = new HashMap<String, String>();
		// Each page maps to one output: its first PDF, or "not_found" when it has none.
		expected.put(base + "/page.html", base + "/a.pdf");
		expected.put(base + "/none.html", "not_found");
		assertEquals(expected, found);

		// a second run on the same API, of an input whose reference URI was never set
		DocumentInfos pdf = new DocumentInfos();
		pdf.setInputURI(base + "/a.pdf");
		api.setDocumentInfos(new ArrayList<DocumentInfos>(Arrays.asList(pdf)));
		assertEquals(base + "/a.pdf", api.getResourcesParallel().get(0).getOutputURI());
	}

	@Test
	public void cacheGivesListBackForSameKeyOnly() {
		// Keys combine the query, the type and the list of strings; note that the argument order
		// differs between add and get.
		ResourceDiscoveryCacheManager cache = ResourceDiscoveryCacheManager.getInstance();
		List<DigitalObject> pdfs = new ArrayList<DigitalObject>();
		cache.addPDFLocations("fish", "application/pdf", new ArrayList<String>(Arrays.asList("a", "b")), pdfs);
		// The very same list instance comes back, not a copy, while the same strings in another
		// order miss.
		assertSame(pdfs, cache.getPDFLocations("application/pdf", "fish", new ArrayList<String>(Arrays.asList("a", "b"))));
		assertNull(cache.getPDFLocations("application/pdf", "fish", new ArrayList<String>(Arrays.asList("b", "a"))));
	}
}
