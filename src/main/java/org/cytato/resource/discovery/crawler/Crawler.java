package org.cytato.resource.discovery.crawler;

import java.io.IOException;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import net.matuschek.http.HttpException;
import net.matuschek.http.URLLogger;
import net.matuschek.spider.WebRobot;

import org.apache.log4j.Logger;
import org.cytato.resource.discovery.urlFilter.UrlFilter;

/**
 * Crawler provides methods for initializing and running a web crawler. The crawler's underlying engine is <code>JoBo</code>
 * and its parameters are set through <code>Configs</code>. 
 *
 */
public class Crawler {
	
	/**
	 * Each Crawler owns one WebRobot, configured once in the constructor and reused by every
	 * getLinks call.
	 */
	private static final Logger logger = Logger.getLogger(Crawler.class);

	/**
	 * Web crawler
	 */
	private WebRobot crawler;
    
    /**
     * Crawler constructor. Initializes and configures the web crawler in non-validation mode.
     */
    public Crawler() throws IOException, HttpException {
        this.crawler = new WebRobot();
        // Reads the Configs static fields now; changing them later has no effect on this instance.
        Configs.configureCrawler(this.crawler);
    }
    
    /**
     * Crawler constructor. Initializes the web crawler in validation mode or non-validation, depending on the
     * param isValidator.<ul>
     * <li> If isValidator is true, then the crawler will be configured in 
     * validation mode.
     * <li> If isValidator is false, then the crawler will be configured in non-validation mode,
     * i.e. the crawler will use the parameter values from <code>Configs</code>.
     * </ul>
     * 
     * @param isValidator
     */
    public Crawler(boolean isValidator) throws IOException, HttpException {
        this.crawler = new WebRobot();
        if (isValidator){
        	Configs.configureCrawlerForValidation(this.crawler);
        }
        else{
        	Configs.configureCrawler(this.crawler);
        }
    }
    
    /**
     * This method reconfigures the web crawler for the process of
     * the retry requests.
     */
    public void reconfigureForRetry(){
    	//increase the max crawl depth
    	this.crawler.setMaxDepth(2);
    }
    
    /**
     * The crawler's main method returning a vector containing the urls found on the crawled url <code>url</code>.
     * 
     * @param url to be crawled
     * @return the vector containing the lines logged by the crawler, one url per entry.
     */
    public Vector<String> getLinks(String url) throws MalformedURLException, IOException, InterruptedException{
    	logger.debug("Retrieving links from url " + url);
        // resolveRedirections sleeps 1 to 5 seconds first and returns null on a 503 or any status
        // of 400 or above; new URL(null) then throws MalformedURLException.
        this.crawler.setStartURL(new URL(UrlFilter.resolveRedirections(url)));

        StringWriter sw = new StringWriter();
        // A new StringWriter on each call, so links from earlier runs of the same WebRobot are not
        // returned again.
        URLLogger log = new URLLogger(sw);

        this.crawler.setDocManager(log);
        this.crawler.run();
    	
        // Empty output gives a single empty string rather than an empty Vector.
        String[] links = sw.getBuffer().toString().split("\n");
        Vector<String> linksV = new Vector<String>();
        for (int i = 0; i < links.length; i++) {
           	linksV.add(links[i]);
		}
        
        return linksV;
    }
    
    public static void main(String[] args){
    	Crawler c;
    	String url; 
    	try{
    		c = new Crawler();
    		// Prints the two host flags to check that the Configs values reached the WebRobot.
    		System.out.println(c.crawler.getAllowWholeHost() +  " " + c.crawler.getAllowWholeDomain());
    	    url = "http://www.crawler-test.example/gr";
    	}
    	catch (Exception e){
    		System.err.println("FATAL ERROR: Crawler could not be configured. Please check your robot.xml parameters and try again.");
    		System.err.println(e.getLocalizedMessage());
    		e.printStackTrace();
    		return;
    	}
    	try{
    		System.out.println(c.getLinks(url));
    	}
    	catch (Exception e){
    		System.err.println("ERROR: Crawler could not retrieve links from url " + url);
    		System.err.println(e.getLocalizedMessage());
    		e.printStackTrace();
    	}
    }

	public WebRobot getCrawler() {
		return crawler;
	}
}
