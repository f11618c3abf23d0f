package org.cytato.resource.discovery.crawler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Vector;

import net.matuschek.http.DownloadRuleSet;
import net.matuschek.http.HttpException;
import net.matuschek.http.URLLogger;
import net.matuschek.spider.WebRobot;

import org.apache.log4j.Logger;
import org.cytato.resource.discovery.urlFilter.UrlFilter;

/**
 * This class provides methods for configuring the web crawler. The crawler's parameters
 * are held in the static fields of this class. Before the crawler is used, either the <code>configureCrawler</code>
 * or the <code>configureCrawlerForValidation</code> method must be invoked.
 *
 */
public class Configs {
	
	/**
	 * Every field below is public, static and shared by all crawlers; set them before
	 * configureCrawler runs, since their values are copied into the WebRobot only at that moment.
	 */
	private static final Logger logger = Logger.getLogger(Configs.class);

	public static String agentName = "JoBo";
    public static boolean ignoreRobotsTxt = false;
    /**
     * Milliseconds; configureCrawler divides by 1000 with integer division, so 3000 gives 3 and
     * anything under 1000 gives 0.
     */
    public static int sleepTime = 3000;
    public static int maxDepth = 1;
    public static boolean walkToOtherHosts = false;
    public static boolean allowWholeHost = false;
    public static boolean allowWholeDomain = false;
    public static boolean flexibleHostCheck = true;
    public static boolean localizeLinks = false;
    public static boolean enableCookies = false;
    public static String startReferer = null;
    /**
     * -1 means unset: only values above 0 reach the crawler, so the WebRobot keeps its own default
     * otherwise.
     */
    public static int maxDocumentAge = -1;
    public static String[] allowedUrl = null;
    public static String[] visitMany = null;
    public static String proxy = null; //proxy string can be proxyhost:proxyport or proxyhost
    /**
     * Only values above 0 are passed on; -1 leaves the crawler's own bandwidth setting.
     */
    public static int bandwidth = -1; //bandwidth to be used by the crawler

    private static String readXMLDoc(String filename) throws IOException{
    	// readLine drops line terminators, so the lines of the resource are joined with no
    	// separator between them.
    	BufferedReader br = new BufferedReader( new InputStreamReader(Configs.class.getResourceAsStream(filename)));
    	String strLine = null;
    	StringBuilder builder = new StringBuilder();
    	try{
    		while ((strLine = br.readLine()) != null) {
    			builder.append(strLine);
    		}
    	}
    	finally{
    		br.close();
    	}
    	return builder.toString();
    }

    /**
     * Configures the specified crawler for validation (i.e. it will crawl only one url with a very short sleep time).
     */
    public static void configureCrawlerForValidation(WebRobot crawler) throws IOException {
    	logger.debug("Configuring crawler for validation");
    	
        // Validation mode ignores the static fields above and applies these fixed values instead.
        crawler.setAgentName("Validator");
        crawler.setIgnoreRobotsTxt(false);
        // Same unit as sleepTime/1000 in configureCrawler, so this is one second.
        crawler.setSleepTime(1);
        crawler.setMaxDepth(1);
        crawler.setWalkToOtherHosts(false);
        crawler.setAllowWholeHost(true);
        crawler.setAllowWholeDomain(true);
        crawler.setFlexibleHostCheck(true);
        crawler.setEnableCookies(true);

	    DownloadRuleSet rules = new DownloadRuleSet();//this is to avoid downloading the contents of the other files and only retrieving their header

        int minSize = 1;
        // 100 * 1024 * 1024 = 104857600 bytes, with a minimum of 1 byte.
        int maxSize = 100*1024*1024;
        
        // Order of rules: HTML first, then each requested MIME type, and the "*" "*" rule with
        // false last, after all allowed types.
        rules.addRule("text", "html", minSize, maxSize, true);

        Collection<String> mimeTypes = UrlFilter.getRequestedMimeTypes();
        for (String mimeType : mimeTypes) {
        	// "application/pdf" splits into "application" and "pdf"; a value without "/" aborts
        	// configuration with IOException after the crawler properties above are already set.
        	String[] parts = mimeType.split("/");
        	if (parts.length < 2){
        		logger.debug("WARNING: Requested mimetype " + mimeType + " seems to be malformed");
        		throw new IOException(); //TODO better exception handling when mimetype is malformed
        	}
        	rules.addRule(parts[0], parts[1], minSize, maxSize, true);
        }
        
        rules.addRule("*", "*", minSize, maxSize, false);
        crawler.setDownloadRuleSet(rules);
    }

    
    /**
     * Configures the specified crawler using the parameter values held in this class.
     */
    public static void configureCrawler(WebRobot crawler) throws IOException, HttpException {
    	logger.debug("Configuring crawler using configuration file parameters");  
    	
        crawler.setAgentName(agentName);
        crawler.setIgnoreRobotsTxt(ignoreRobotsTxt);
        // Integer division: the 3000 default becomes 3.
        crawler.setSleepTime(sleepTime/1000);
        crawler.setMaxDepth(maxDepth);
        crawler.setWalkToOtherHosts(walkToOtherHosts);
        crawler.setAllowWholeHost(allowWholeHost);
        crawler.setAllowWholeDomain(allowWholeDomain);
        crawler.setFlexibleHostCheck(flexibleHostCheck);
        crawler.setEnableCookies(enableCookies);
        // Each optional setting is applied only when set, so the WebRobot's defaults stay in place
        // otherwise.
        if (startReferer != null){
        	crawler.setStartReferer(startReferer);
        }
        if (maxDocumentAge > 0){
        	crawler.setMaxDocumentAge(maxDocumentAge);
        }
        if (allowedUrl != null){
        	// The array is copied into a Vector because the WebRobot setters take Vectors.
        	Vector<String> urls = new Vector<String>();
        	for (int i=0;i<allowedUrl.length;i++){
        		urls.add(allowedUrl[i]);
        	}
        	crawler.setAllowedURLs(urls);
        }
        if (visitMany != null){
        	Vector<String> urls = new Vector<String>();
        	for (int i=0;i<visitMany.length;i++){
        		urls.add(visitMany[i]);
        	}
        	crawler.setVisitMany(urls);
        }
        if (proxy != null){
        	crawler.setProxy(proxy);
        }
    if (bandwidth > 0){
    	crawler.setBandwidth(bandwidth);
    }

        DownloadRuleSet rules = new DownloadRuleSet();//this is to avoid downloading the contents of the other files and only retrieving their header

        int minSize = 1;
        int maxSize = 100*1024*1024;
        
        rules.addRule("text", "html", minSize, maxSize, true);

        // Same rule order as in configureCrawlerForValidation: text/html, the requested types,
        // then the "*" "*" rule last.
        Collection<String> mimeTypes = UrlFilter.getRequestedMimeTypes();
        for (String mimeType : mimeTypes) {
        	String[] parts = mimeType.split("/");
        	if (parts.length < 2){
        		logger.debug("WARNING: Requested mimetype " + mimeType + " seems to be malformed");
        		throw new IOException(); //TODO better exception handling when mimetype is malformed
        	}
        	rules.addRule(parts[0], parts[1], minSize, maxSize, true);
        }
        
        rules.addRule("*", "*", minSize, maxSize, false);
        crawler.setDownloadRuleSet(rules);
    }
    
    public static void main(String[] args){
    	WebRobot robby = new WebRobot();
    	try{
            Configs.configureCrawler(robby);
            StringWriter sw = new StringWriter();
            URLLogger log = new URLLogger(sw);

            robby.setDocManager(log);
            robby.run();

            logger.debug(sw.getBuffer().toString());
    	}
    	catch (Exception e){
    		// Any failure is only logged at debug level.
    		logger.debug(e.getLocalizedMessage());
    	}
	}
    
}
