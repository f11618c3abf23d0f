package org.cytato.resource.discovery.api;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.matuschek.http.DownloadRuleSet;
import net.matuschek.http.HttpException;
import net.matuschek.spider.WebRobot;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.cytato.resource.discovery.crawler.Crawler;
import org.cytato.resource.discovery.urlFilter.UrlFilter;

/**
 * Offers three lookups: getResourcesInitial and getResources, which work sequentially over urls,
 * and getResourcesParallel, which runs one ExecutorThread per DocumentInfos.
 */
public class ResourceDiscoveryAPI{

	private Logger logger = Logger.getLogger(ResourceDiscoveryAPI.class);
	private int maxDepth = 1;
	private List<String> mimeTypes=null;
	private List<String> urls=null;
	private ArrayList<DocumentInfos> documentInfos;
	ExecutorService executor;
	private boolean ignoreRobotsTxt = false;


	/**
	 * This constructor leaves urls and mimeTypes null. Set them, or call setDocumentInfos, before
	 * any get call.
	 */
	public ResourceDiscoveryAPI(){
		documentInfos = new ArrayList<DocumentInfos>();
		//We set the executionpool to support 50 threads simultaneously
		executor = Executors.newFixedThreadPool(50);
	}

	public ResourceDiscoveryAPI(String url, List<String> mimeTypes){
		this.mimeTypes=mimeTypes;
		this.urls = new ArrayList<String>();
		urls.add(url);
		documentInfos = new ArrayList<DocumentInfos>();
		executor = Executors.newFixedThreadPool(50);	
	}

	public ResourceDiscoveryAPI(List<String> urls, List<String> mimeTypes){
		this.mimeTypes=mimeTypes;
		this.urls = urls;
		documentInfos = new ArrayList<DocumentInfos>();
		executor = Executors.newFixedThreadPool(50);
	}
	
	/**
	 * This replaces any earlier urls with the input URIs of docInfos. The list is stored by
	 * reference.
	 */
	public void setDocumentInfos (ArrayList<DocumentInfos> docInfos){
		this.documentInfos = docInfos;
		urls = new ArrayList<String>();
		for(int i=0; i<docInfos.size();i++){
			urls.add(docInfos.get(i).getInputURI());
		}
	}
	
	public ArrayList<DocumentInfos> getDocumentInfos (){
		return documentInfos;
	}
	/**
	 * Unlike getResources, this only downloads text/html, leaves the robots.txt setting at the
	 * crawler default, and drops URLs that isURL rejects. Every matching link is collected, not
	 * just the first.
	 */
	public List<String> getResourcesInitial () throws Exception{

		List<String> resources = new ArrayList<String>();

		//Create the crawler
		Crawler crawler = new Crawler();
		WebRobot robot = crawler.getCrawler();
		//Set the Depth for visiting URLs
		robot.setMaxDepth(maxDepth);		

		//Setup the rules for the crawler to follow
		DownloadRuleSet rules = new DownloadRuleSet();
		//Maximum size of documents in bytes
		int minSize=1; 
		int maxSize=1024 * 1024 * 100; 

		//Download all text/html documents because we need their contents..
		rules.addRule("text", "html", minSize, maxSize,true);
		//Request resources of required mimetypes to be added to the crawler
		for(String mimeType:mimeTypes)
		{
			String[] parts = mimeType.split("/");
			if (parts.length<2)
			{
				logger.error("WARNING: Requested mimetype "+mimeType+" seems to be malformed");
				continue;
			}
			rules.addRule(parts[0], parts[1], minSize, maxSize,true);
		}
		//all other documents are not downloaded
		rules.addRule("*", "*", minSize, maxSize, false); 
		robot.setDownloadRuleSet(rules);

		for (String url : urls){
			// Reassigning the loop variable changes only the local copy, not the urls list.
			url = UrlFilter.resolveRedirections(url);
			//Filter the URL first
			if (!isURL(url))
				continue;

			logger.debug("Looking for resources in " + url);
			Vector<String> links = crawler.getLinks(url);

			Iterator<String> linkIterator = links.iterator();
			while (linkIterator.hasNext()){
				String link = linkIterator.next();
				logger.debug("Looking for resources in " + link);
				if (mimeTypes.contains(UrlFilter.getMimeType(link))){
					logger.debug("Resource found in " + link);
					resources.add(link);
				}
			}
		}
		return resources;
	}


	/**
	 * Adds the URL itself when it already has a requested mimetype. Otherwise it adds every
	 * matching link found by the crawler, so one URL can contribute many results.
	 */
	public List<String> getResources () throws Exception{

		List<String> resources = new ArrayList<String>();
		Crawler crawler = setupCrawler();

		for (String url : urls){
			//Resolve redirections first
			url = UrlFilter.resolveRedirections(url);
			logger.debug("Looking for resources in " + url);

			//First check if it is a resource itself

			if (mimeTypes.contains(UrlFilter.getMimeType(url))){
				resources.add(url);
			}
			else{

				Collection<String> links = crawler.getLinks(url);

				Iterator<String> linkIterator = links.iterator();
				while (linkIterator.hasNext()){
					String link = linkIterator.next();
					logger.debug("Looking for resources in " + link);
					if (mimeTypes.contains(UrlFilter.getMimeType(link))){
						logger.debug("Resource found in " + link);
						resources.add(link);
					}
				}
			} 

		}//end for
		return resources;

	}

	/**
	 * Works from documentInfos, not urls. Entries with a null or empty input URI are skipped.
	 * Blacklisted or failed inputs add nothing, so the result can be shorter than the input.
	 */
	public List<DocumentInfos> getResourcesParallel() throws Exception{
		BasicConfigurator.configure();
		LinkedBlockingQueue<DocumentInfos>  docQueue = new LinkedBlockingQueue<DocumentInfos>();
		List<DocumentInfos> resources = new ArrayList<DocumentInfos>();
		long start=System.currentTimeMillis();
		//start threads
		int counter =0 ;
		System.out.println("Resource Discovery Initial number of URIs: "+urls.size() + " " +documentInfos.size());
		
		String blackListFileName = System.getenv("GLOBUS_LOCATION")+"/restrictedSites.txt";
		ArrayList<String> blackList = getRestrictedSites(blackListFileName);
		
		for (DocumentInfos doc : documentInfos){
			if (doc.getInputURI()!=null && !doc.getInputURI().equals("")){
				System.out.println("Not null");
				ExecutorThread executioner = new ExecutorThread(doc, maxDepth, mimeTypes, docQueue) ;
				executioner.setBlacklistedHosts(blackList);
				executioner.setDaemon(true);
				// execute() calls this object's run() on a pool worker thread. The Thread object
				// itself is never started.
				executor.execute(executioner);	
				counter++;
			}
			else
				System.out.println("it is null");
		}
		System.out.println("Executor shutting down");
		// shutdown stops new submissions, awaitTermination waits up to 18000 s (5 h), and
		// shutdownNow then interrupts tasks still running. Entries they have not queued by then
		// are not in the result. A new pool serves the next call.
		executor.shutdown();
		//Wait at most 5 hours
		executor.awaitTermination(18000, TimeUnit.SECONDS); 
		executor.shutdownNow();
		executor = Executors.newFixedThreadPool(50);
		System.out.println("Executor done");
		long end=System.currentTimeMillis();
		long diff=end-start;
		System.out.println("Resource Discovery time needed: "+diff);
		System.out.println("Resource Discovery URIs checked: "+counter);
		System.out.println("Number of resources in queue: "+docQueue.size());
		// This is a snapshot of the queue, in completion order, not input order.
		resources.addAll(docQueue);
		System.out.println("Returning: "+resources.size());
		return resources;
	}
	
	
	public static ArrayList<String> getRestrictedSites (String path) throws IOException{
		ArrayList<String> restrictionList = new ArrayList<String>();
		//One URL per line; a missing file restricts nothing
		File file = new File(path);
		if (file.exists())
			for (String line : Files.readAllLines(file.toPath()))
				if (!line.trim().isEmpty())
					restrictionList.add(line.trim());
		return restrictionList;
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
		int maxSize=1024 * 1024 * 100; 

		//Download all text/html documents because we need their contents..
		rules.addRule("text", "html", minSize, maxSize,true);
		rules.addRule("application", "xhtml+xml", minSize, maxSize,true);

		//Request resources of required mimetypes to be added to the crawler
		for(String mimeType:mimeTypes)
		{
			String[] parts = mimeType.split("/");
			if (parts.length<2)
			{
				logger.error("WARNING: Requested mimetype "+mimeType+" seems to be malformed");
				continue;
			}
			rules.addRule(parts[0], parts[1], minSize, maxSize,true);
		}

		//all other documents are not downloaded
		rules.addRule("*", "*", minSize, maxSize, false); 
		robot.setDownloadRuleSet(rules);

		return crawler;
	}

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



	public int getMaxDepth() {
		return maxDepth;
	}

	/**
	 * Read when a crawler or thread is set up, so it must be set before the get call.
	 */
	public void setMaxDepth(int maxDepth) {
		this.maxDepth = maxDepth;
	}

	public List<String> getMimeTypes() {
		return mimeTypes;
	}

	public void setMimeTypes(List<String> mimeTypes) {
		this.mimeTypes = mimeTypes;
	}

	public List<String> getUrls() {
		return urls;
	}



	public void setUrls(List<String> urls) {
		this.urls = urls;
	}


	public static void main(String args[]) throws Exception{
		BasicConfigurator.configure();
		List<String> urls = new ArrayList<String>();
		DocumentInfos docInfo = new DocumentInfos();
		docInfo.setInputURI("http://ads.ccsd.cnrs.fr/ads-00103531/en/");
		docInfo.setReferenceURI("lala");
		
		ArrayList<DocumentInfos> list = new ArrayList<DocumentInfos>();
		list.add(docInfo);
		
		urls.add("http://www.euqos.eu/documents/md_1018_plpq.pdf");			
		List<String> mimetypes =new ArrayList<String>();		
		mimetypes.add("application/pdf");
		mimetypes.add("image/jpeg");
		ResourceDiscoveryAPI api = new ResourceDiscoveryAPI();
		mimetypes.add("application/pdf");
		api.setMimeTypes(mimetypes);
		api.setDocumentInfos(list);
		List<DocumentInfos> results = api.getResourcesParallel();
		
		for (int i =0; i< results.size(); i ++){
			System.out.println("Result: [" + results.get(i).getOutputURI()+"]");
		}
	}
}
