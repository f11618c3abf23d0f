package org.cytato.resource.discovery.api;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import net.matuschek.http.DownloadRuleSet;
import net.matuschek.http.HttpException;
import net.matuschek.spider.WebRobot;

import org.cytato.resource.discovery.crawler.Crawler;
import org.cytato.resource.discovery.urlFilter.UrlFilter;
import org.cytato.resource.discovery.util.StringUtils;

/*
 * This class takes a single document URI, looks for a resource of the
 * requested mimetypes in it and puts the result in the shared queue.
 */
public class ExecutorThread extends Thread{

	
	private String documentURL;
	int maxDepth;
	DocumentInfos documentInfos;
	private LinkedBlockingQueue<DocumentInfos> pdfURIs;
	private List<String> mimeTypes=null;
	private boolean ignoreRobotsTxt = false;
	
	//Contains blacklisted hosts that will not be crawled by this resource resolver
	private Set<URL> blacklistedHosts = new HashSet<URL>();
	
	
	
	/**
	 * The URL is read from docInfo once, here, so later changes to its input URI do not affect
	 * this run. The queue and the mimeTypes list are held by reference, not copied.
	 */
	public ExecutorThread(DocumentInfos docInfo,int maxDepth,List<String> mimeTypes,LinkedBlockingQueue<DocumentInfos> queue ){
		this.documentURL = docInfo.getInputURI();
		this.documentInfos=docInfo;
		this.pdfURIs = queue;
		this.maxDepth = maxDepth;
		this.mimeTypes = mimeTypes;
		
		
	}
	
	
	public void run(){

		
		System.out.println("I am a thread! " + documentURL);
		List<String> resources = new ArrayList<String>();
		Crawler crawler = null;

		
		try {
			crawler = setupCrawler();
		} catch (IOException e1) {
			
			e1.printStackTrace();	
			Thread.currentThread().interrupt();	
			return;
		} catch (HttpException e1) {
			e1.printStackTrace();
			Thread.currentThread().interrupt();
			return;
		}
			
		// Keep the URI and reference as given, before unescaping and redirect resolution rewrite
		// documentURL, so the queued result reports the original input. The reference may be null.
		String initialURL=new String(documentURL);
		String reference=documentInfos.getReferenceURI();

		
		synchronized(documentURL) {
			try
			{				
				//First try to unescape HTML
				documentURL = StringUtils.unescapeHTML(documentURL);

				//Now check if the hostname is not blacklisted
				URL u = new URL(documentURL);
				if(blacklistedHosts.contains(getHostURL(u)))
				{
					System.out.println("Host "+u.getHost()+" is blacklisted. Ignoring");
					// Returning here queues nothing, so a blacklisted input has no entry in the
					// result queue.
					return; 
				}
				
				System.out.println("Thread resolving redirections: " + documentURL);
				//Try to resolve any possible redirections
				documentURL = UrlFilter.resolveRedirections(documentURL);
				System.out.println ("success "+documentURL);

				//Otherwise get the links from the page
				if (!mimeTypes.contains(UrlFilter.getMimeType(documentURL))){
						 
					// Links are crawled only when the resolved URL is not itself of a requested
					// mimetype.
					Collection<String> links = crawler.getLinks(documentURL);
			
					Iterator<String> linkIterator = links.iterator();
					while (linkIterator.hasNext()){
						String link = linkIterator.next();
						System.out.println("Looking for resources in " + link);
						
						u = new URL(link);
						if(blacklistedHosts.contains(getHostURL(u)))
						{
							System.out.println("Host "+u.getHost()+" is blacklisted. Ignoring");
							continue; //if link is blacklisted we dont care
						}

						
						if (mimeTypes.contains(UrlFilter.getMimeType(link))){
							System.out.println("Resource found in " + link);
							resources.add(link);
							// The first matching link ends the loop, so at most one real resource
							// is recorded per input.
							break; // maybe another link has a resource, but lets break for now, only one resource needed.
						}
						else{
							System.out.println("Adding not found resource");
							// One placeholder is added per non-matching link. The queue step below
							// collapses the placeholders.
							resources.add("not_found");
						}
					}
				}
				else
					resources.add(documentURL);
			}
			catch(Exception e){
				e.printStackTrace();
				// Any failure in unescaping, parsing, redirection or crawling returns without
				// queueing an entry.
				Thread.currentThread().interrupt();
				return;
			}
	
		}	
		System.out.println("Finished with resources");
		// This queues exactly one entry: the first non-placeholder resource, or "not_found" if
		// there is none. For example, [not_found, not_found, X] gives one entry with output X.
		synchronized(pdfURIs){
			boolean found = false;
			for (int j =0; j< resources.size(); j++){
				if (resources.get(j).equals("not_found")){
					found = false;
					continue;
				}
				else{
					DocumentInfos newDoc = new DocumentInfos();
					newDoc.setInputURI(initialURL);
					newDoc.setOutputURI(resources.get(j));
					newDoc.setReferenceURI(reference);
					
					
					pdfURIs.add(newDoc);
					System.out.println("The size is: " + pdfURIs.size());
					found = true;
					break;
				}
			}
			//added a not found reource
			if (found == false){
				DocumentInfos newDoc = new DocumentInfos();
				newDoc.setInputURI(initialURL);
				newDoc.setReferenceURI(reference);
				newDoc.setOutputURI("not_found");

				
				pdfURIs.add(newDoc);
				System.out.println("The size is: " + pdfURIs.size());
			}
			Thread.currentThread().interrupt();
		}
		Thread.currentThread().interrupt();
	}
	
	/*
	 * Adds URLs of hosts that should not be crawled by the ResourceDiscoveryAPI
	 */
	public void setBlacklistedHosts(Collection<String> hosts)
	{
		//Clear the existing list
		blacklistedHosts.clear();
		
		//Add the new hosts in transform them in the format protocol://host
		for(String host: hosts)
		{
			try
			{
				URL u = new URL(host);
				blacklistedHosts.add(getHostURL(u));				
			}
			catch(MalformedURLException mue)
			{
				System.out.println("Error using url "+host);
				mue.printStackTrace();
			}

		}
	}
	
	
	

	private URL getHostURL(URL url) throws MalformedURLException {
		return new URL(url.getProtocol()+"://"+url.getHost());
	}


	private Crawler setupCrawler() throws IOException, HttpException{
		//Create the crawler
		Crawler crawler = new Crawler();
		WebRobot robot = crawler.getCrawler();
		//Set the Depth for visiting URLs
		robot.setMaxDepth(maxDepth);		
		//Tell the crawler whether to ignore the Robots.txt file
		robot.setIgnoreRobotsTxt(ignoreRobotsTxt);

		//Setup the rules for the crawler to follow
		DownloadRuleSet rules = new DownloadRuleSet();
		//Maximum size of documents in bytes
		int minSize=1; 
		// 1024 * 1024 * 100 = 104,857,600 bytes (100 MiB).
		int maxSize=1024 * 1024 * 100; 

		//Download all text/html documents because we need their contents..
		rules.addRule("text", "html", minSize, maxSize,true);
		rules.addRule("application", "xhtml+xml", minSize, maxSize,true);
		
		//Request resources of required mimetypes to be added to the crawler
		for(String mimeType:mimeTypes)
		{
			// "application/pdf" splits into ["application", "pdf"]. A value with no slash is
			// skipped, and any parts after the second are ignored.
			String[] parts = mimeType.split("/");
			if (parts.length<2)
			{
				System.out.println("WARNING: Requested mimetype "+mimeType+" seems to be malformed");
				continue;
			}
			rules.addRule(parts[0], parts[1], minSize, maxSize,true);
		}
		
		//all other documents are not downloaded
		rules.addRule("*", "*", minSize, maxSize, false); 
		robot.setDownloadRuleSet(rules);
		
		return crawler;
	}
	
	/**
	 * Any exception gives false. A URL that is not HTTP returns true once a connection object is
	 * opened, without connecting. For HTTP, up to 128 bytes are read, and only the connect timeout
	 * (120 s) is set.
	 */
	private boolean isURL(String val){	    
		URLConnection connection = null;
		HttpURLConnection httpConnection=null;
		try {
			URL url = new URL(val);
			connection = url.openConnection();
			//Set the Timeout for URL connections to 120 sec
			connection.setConnectTimeout(120000);
			if(connection instanceof HttpURLConnection)
			{
				//Check if the HTTP url is valid
				httpConnection = (HttpURLConnection) connection;
			    httpConnection.connect();
			    InputStream is = httpConnection.getInputStream();
			    byte[] buffer = new byte[128];
			    @SuppressWarnings("unused")
				int numberOfBytes = is.read(buffer);
			    // The stream is closed here only when the read returned data. The disconnect in
			    // finally runs on every path.
			    if(numberOfBytes!=-1)
			    	is.close();
			}
		} catch (Exception e) {
			return false;
		} finally
		{
			//Disconnect from URL
			if(httpConnection!=null){
				httpConnection.disconnect();
			}
		}
		return true;
	}			  

}
