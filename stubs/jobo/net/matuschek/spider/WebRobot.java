/*
 * Stand-in for the JoBo web robot (net.matuschek), which no package registry serves: a small
 * replacement written from this project's calls. See the README.
 */
package net.matuschek.spider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import net.matuschek.http.DownloadRuleSet;
import net.matuschek.http.HttpException;
import net.matuschek.http.URLLogger;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/**
 * Crawls breadth-first from the start URL and hands each document that the download rules allow
 * to the doc manager. The start page has depth 0; links are followed while their depth is at
 * most maxDepth.
 */
public class WebRobot {

	private String agentName;
	private boolean ignoreRobotsTxt;
	/** seconds to wait after each retrieved document */
	private int sleepTime;
	private int maxDepth;
	private boolean walkToOtherHosts;
	private boolean allowWholeHost;
	private boolean allowWholeDomain;
	private boolean flexibleHostCheck;
	private boolean enableCookies;
	private String startReferer;
	private int maxDocumentAge;
	private Vector<String> allowedURLs;
	private Vector<String> visitMany;
	private String proxy;
	private int bandwidth;
	private DownloadRuleSet downloadRuleSet = new DownloadRuleSet();
	private URLLogger docManager;
	private URL startURL;

	/** addresses already queued or retrieved in the current run */
	private Set<String> visited;
	/** disallowed path prefixes from robots.txt, by protocol and authority */
	private Map<String, List<String>> disallowed;

	public void run() {
		if (startURL == null) {
			return;
		}
		visited = new HashSet<String>();
		disallowed = new HashMap<String, List<String>>();
		LinkedList<URL> queue = new LinkedList<URL>();
		LinkedList<Integer> depths = new LinkedList<Integer>();
		visited.add(startURL.toExternalForm());
		queue.add(startURL);
		depths.add(0);
		try {
			while (!queue.isEmpty()) {
				URL url = queue.removeFirst();
				int depth = depths.removeFirst();
				if (!ignoreRobotsTxt && !robotsAllow(url)) {
					continue;
				}
				for (URL link : retrieve(url)) {
					if (depth < maxDepth && mayWalkTo(link) && visited.add(link.toExternalForm())) {
						queue.add(link);
						depths.add(depth + 1);
					}
				}
			}
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Retrieves one document and, when the rules allow it, downloads it and hands it to the doc
	 * manager.
	 * @return the absolute http and https links of an HTML document, else none
	 */
	private List<URL> retrieve(URL url) throws InterruptedException {
		List<URL> links = new ArrayList<URL>();
		HttpURLConnection conn = null;
		try {
			conn = open(url);
			if (conn.getResponseCode() >= 400) {
				return links;
			}
			String mimeType = conn.getContentType() == null ? null : conn.getContentType().split(";")[0].trim().toLowerCase();
			if (!downloadRuleSet.downloadAllowed(mimeType, conn.getContentLengthLong())) {
				return links;
			}
			URL finalURL = conn.getURL();
			visited.add(finalURL.toExternalForm());
			InputStream in = conn.getInputStream();
			if (mimeType != null && mimeType.contains("html")) {
				for (Element a : Jsoup.parse(in, null, finalURL.toExternalForm()).select("a[href]")) {
					String href = a.absUrl("href");
					if (href.startsWith("http://") || href.startsWith("https://")) {
						links.add(new URL(href));
					}
				}
			}
			else {
				in.readAllBytes();
			}
			if (docManager != null) {
				docManager.storeDocument(finalURL);
			}
		}
		catch (IOException e) {
			// an unreachable document is left out
			return links;
		}
		finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		Thread.sleep(sleepTime * 1000L);
		return links;
	}

	private HttpURLConnection open(URL url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		if (agentName != null) {
			conn.setRequestProperty("User-Agent", agentName);
		}
		return conn;
	}

	/**
	 * Reads each host's /robots.txt once and checks the Disallow lines of the groups for "*" or
	 * the agent name.
	 */
	private boolean robotsAllow(URL url) {
		String site = url.getProtocol() + "://" + url.getAuthority();
		List<String> prefixes = disallowed.get(site);
		if (prefixes == null) {
			prefixes = new ArrayList<String>();
			disallowed.put(site, prefixes);
			HttpURLConnection conn = null;
			try {
				conn = open(new URL(site + "/robots.txt"));
				if (conn.getResponseCode() == 200) {
					BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
					boolean applies = false;
					boolean inAgents = false;
					String line;
					while ((line = br.readLine()) != null) {
						line = line.replaceAll("#.*", "").trim();
						int colon = line.indexOf(':');
						if (colon < 0) {
							continue;
						}
						String field = line.substring(0, colon).trim().toLowerCase();
						String value = line.substring(colon + 1).trim();
						if (field.equals("user-agent")) {
							// consecutive User-agent lines open one group
							applies = (inAgents && applies) || value.equals("*") || value.equalsIgnoreCase(agentName);
							inAgents = true;
						}
						else {
							inAgents = false;
							if (applies && field.equals("disallow") && !value.isEmpty()) {
								prefixes.add(value);
							}
						}
					}
				}
			}
			catch (IOException e) {
				// no robots.txt: nothing is disallowed
			}
			finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
		for (String prefix : prefixes) {
			if (url.getFile().startsWith(prefix)) {
				return false;
			}
		}
		return true;
	}

	private boolean mayWalkTo(URL link) {
		String startHost = host(startURL);
		String linkHost = host(link);
		if (walkToOtherHosts || startHost.equals(linkHost)) {
			return true;
		}
		return allowWholeDomain && domain(startHost).equals(domain(linkHost));
	}

	private String host(URL url) {
		String host = url.getHost().toLowerCase();
		if (flexibleHostCheck && host.startsWith("www.")) {
			host = host.substring(4);
		}
		return host;
	}

	/**
	 * The last two labels of a host name, such as "example.org" for "docs.example.org".
	 */
	private static String domain(String host) {
		return host.substring(host.lastIndexOf('.', host.lastIndexOf('.') - 1) + 1);
	}

	public void setStartURL(URL startURL) {
		this.startURL = startURL;
	}

	public void setDocManager(URLLogger docManager) {
		this.docManager = docManager;
	}

	public void setDownloadRuleSet(DownloadRuleSet downloadRuleSet) {
		this.downloadRuleSet = downloadRuleSet;
	}

	public void setAgentName(String agentName) {
		this.agentName = agentName;
	}

	public void setIgnoreRobotsTxt(boolean ignoreRobotsTxt) {
		this.ignoreRobotsTxt = ignoreRobotsTxt;
	}

	public void setSleepTime(int sleepTime) {
		this.sleepTime = sleepTime;
	}

	public void setMaxDepth(int maxDepth) {
		this.maxDepth = maxDepth;
	}

	public void setWalkToOtherHosts(boolean walkToOtherHosts) {
		this.walkToOtherHosts = walkToOtherHosts;
	}

	public void setAllowWholeHost(boolean allowWholeHost) {
		this.allowWholeHost = allowWholeHost;
	}

	public boolean getAllowWholeHost() {
		return allowWholeHost;
	}

	public void setAllowWholeDomain(boolean allowWholeDomain) {
		this.allowWholeDomain = allowWholeDomain;
	}

	public boolean getAllowWholeDomain() {
		return allowWholeDomain;
	}

	public void setFlexibleHostCheck(boolean flexibleHostCheck) {
		this.flexibleHostCheck = flexibleHostCheck;
	}

	public void setEnableCookies(boolean enableCookies) {
		this.enableCookies = enableCookies;
	}

	public void setStartReferer(String startReferer) {
		this.startReferer = startReferer;
	}

	public void setMaxDocumentAge(int maxDocumentAge) {
		this.maxDocumentAge = maxDocumentAge;
	}

	public void setAllowedURLs(Vector<String> allowedURLs) {
		this.allowedURLs = allowedURLs;
	}

	public void setVisitMany(Vector<String> visitMany) {
		this.visitMany = visitMany;
	}

	/**
	 * @param proxy "host:port" or "host"
	 */
	public void setProxy(String proxy) throws HttpException {
		this.proxy = proxy;
	}

	public void setBandwidth(int bandwidth) {
		this.bandwidth = bandwidth;
	}
}
