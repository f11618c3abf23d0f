package org.cytato.resource.discovery.urlFilter;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.HashMap;
import java.util.Random;

import org.apache.log4j.Logger;

public class UrlFilter {
	private static final Logger logger = Logger.getLogger(UrlFilter.class);
	/**
	 * This variable contains filetypes and their corresponding mimetypes which are 
	 * recognized and supported by the system.
	 */
	private static HashMap<String,String> filetypes = null;

	/**
	 * Extension to MIME type table; only entries copied into filetypes are used for filtering.
	 */
	private static HashMap<String,String> knownTypes = new HashMap<String, String>();
	static {
		knownTypes.put("xls", "application/excel");
		knownTypes.put("doc", "application/word");
		knownTypes.put("dot", "application/word");
		knownTypes.put("pdf", "application/pdf");
		knownTypes.put("ai", "application/postscript");
		knownTypes.put("eps", "application/postscript");
		knownTypes.put("ps", "application/postscript");
		knownTypes.put("ppt", "application/powerpoint");
		knownTypes.put("pps", "application/powerpoint");
		knownTypes.put("rtf", "application/rtf");
		knownTypes.put("zip", "application/zip");
		// Media.
		knownTypes.put("bmp", "image/bmp");
		knownTypes.put("gif", "image/gif");
		knownTypes.put("jpg", "image/jpeg");
		knownTypes.put("jpeg", "image/jpeg");
		knownTypes.put("jpe", "image/jpeg");
		knownTypes.put("png", "image/png");
		knownTypes.put("tif", "image/tiff");
		knownTypes.put("tiff", "image/tiff");
	}

	static{
		//fill up the filetypes structure
		filetypes = new HashMap<String, String>();
		// Only "pdf" is requested, so getRequestedMimeTypes yields just "application/pdf" and
		// Configs adds a single allowed rule for it.
		filetypes.put("pdf", knownTypes.get("pdf")); 
		
	}
	
	public static Collection<String> getRequestedMimeTypes(){
		// A view of the map's values, not a copy.
		return filetypes.values();
	}

	/**
	 * This method makes a simple check on the url provided. More precisely it checks if the url
	 * given as input seems to be a correct url.
	 * @param str represents the url
	 * @return true if the url is valid which means that it matches the pattern (http|https)://(.)+
	 * or www\.(.)+, false otherwise
	 */
	public static boolean isUrl(String str){
		//TODO use uri instead?
		//TODO support ftp , gopher and news through namespaces?
		if (str.matches("http://(.)+") || str.matches("https://(.)+") || str.matches("www\\.(.)+")) {
			return true;
		}
		return false;
	}

	public static String getMimeType(String resourceURL) throws InterruptedException,
	IOException {
		
		URL url = null;
		try{
			// A malformed URL returns null, so callers must handle null; checkMimeType then yields
			// false.
			url = new URL(resourceURL);
		}//if the url is malformed then return null rather than throwing an exception
		catch(MalformedURLException mue){
			logger.info("Error getting mime type", mue);
			return null;
		}
		
		// A JVM-wide static flag that affects every HttpURLConnection, not just this one.
		HttpURLConnection.setFollowRedirects(true);
		// Pauses 1000 to 5000 ms before each request.
		Thread.sleep(getSleepTime());
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// We aren't actually requesting the data from the URL,
		// just the header
		conn.setRequestMethod("HEAD");
		conn.setConnectTimeout(120000);
		// Redirects, i.e. pages that return HTTP response code 301 Moved 
    	// Permanently or 302 Found cannot be automatically followed
		conn = openConnectionCheckRedirects(conn);
		// The response code is cached by the connection, so the second getResponseCode call makes
		// no new request.
		int statusCode = conn.getResponseCode();
		if (statusCode == 503){
			logger.debug("WARNING: Url " + resourceURL + " reported status code 503. Please increase the crawler's sleep time.");
			conn.disconnect();
			return null;
		}
		if (conn.getResponseCode() >= 400){
			logger.debug("WARNING: Url " + resourceURL +
					" seems to be unreachable. If this url is not of importance you can ignore this error.");
			conn.disconnect();
			return null;
		}
		// The raw Content-Type header; checkMimeType compares it by exact string equality, so a
		// value with parameters does not match.
		String mimeType = conn.getContentType();
		logger.debug("mime type for "+ resourceURL + ": " + mimeType);
		logger.debug("response code was: " + statusCode);
		conn.disconnect();
		return mimeType;
	}
	
	/**
	 * This method generates a number of milliseconds which indicates how much time the crawler
	 * should sleep before requesting the next url. With each url requested, a random number is generated 
	 * that is between 1 and 5. The number of milliseconds to sleep is this number multiplied by 1000.
	 * @return the number of milliseconds to sleep
	 */
	private static long getSleepTime() {
		// rand(1, 5) is in 1..5, giving 1000..5000 ms.
		int rand = rand(1, 5);
		int toReturn = rand * 1000;
		if (toReturn == 0){
			toReturn = 1000;
		}
		return toReturn;
	}
	
	/**
	 * Generates a random number in the interval [lo, hi].
	 * @param lo
	 * @param hi
	 * @return random number
	 */
	public static int rand(int lo, int hi){
		// For [1, 5], n is 5; nextInt() % 5 lies in -4..4, the sign is dropped and 1 is added, so
		// -7 gives -2, then 2, then 3. hi must be at least lo; n of 0 throws ArithmeticException.
		int n = hi - lo + 1;
		Random rn = new Random();
		int i = rn.nextInt() % n;
		if (i < 0){
			i = -i;
		}
		return lo + i;
	}


	public static boolean checkExtension(String url) {
		for (String type : filetypes.keySet()) {
			// The regex must match the whole URL and is case-sensitive, so "x.PDF" or "x.pdf?a=1"
			// do not match.
			if (url.matches("(.)+\\." + type)){
				return true;
			}
		}
		return false;
	}
	
	public static boolean checkMimeTypeProvided(String mimeType){
		// Exact equality with a stored MIME type; null is never contained.
		if (filetypes.containsValue(mimeType)){
			return true;
		}
		return false;
	}

	/**
	 * This method checks if a url's mime type is one of 
	 * the requested file formats, i.e. pdf.
	 * @param url
	 * @return true if the url's mimetype is supported, false otherwise
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static boolean checkMimeType(String url) throws IOException, InterruptedException{
		String mimeType = getMimeType(url);
		return filetypes.containsValue(mimeType);
	}

	/**
	 * Returns the final URL after redirects, or null on a 503 or any status of 400 or above; a
	 * malformed URL throws here, unlike in getMimeType.
	 */
	public static String resolveRedirections(String resourceURL) throws IOException,
	InterruptedException {

		//first we must check if the resource is available
		// create HttpURLConnection:
		HttpURLConnection.setFollowRedirects(true);
		Thread.sleep(getSleepTime());
		URL url = new URL(resourceURL);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// We aren't actually requesting the data from the URL,
		// just the header
		conn.setRequestMethod("HEAD");
		conn.setConnectTimeout(120000);
		// Redirects, i.e. pages that return HTTP response code 301 Moved 
    	// Permanently or 302 Found cannot be automatically followed
		conn = openConnectionCheckRedirects(conn);
		int statusCode = conn.getResponseCode();
		if (statusCode == 503){
			logger.warn("WARNING: Url " + resourceURL + " reported status code 503. Please increase the crawler's sleep time.");
			conn.disconnect();
			return null;
		}
		if (conn.getResponseCode() >= 400){
			logger.warn("WARNING: Url " + resourceURL +
					" seems to be unreachable. If this url is not of importance you can ignore this error.");
			conn.disconnect();
			return null;
		}
		// After openConnectionCheckRedirects, getURL is the last redirect target.
		String ret = conn.getURL().toExternalForm();
		logger.debug("resolved url: " + ret );
		conn.disconnect();
		return ret;
}
	
	/**
	 * This a method that is used in connections 
	 * in order to cope with redirections.
	 * @param c
	 * @return the HttpURLConnection that resulted from the redirections
	 * @throws IOException
	 */
	private static HttpURLConnection openConnectionCheckRedirects(URLConnection c) throws IOException{
		// Follows statuses 300 to 307 except 304 and 306 by hand. Up to 5 redirects are followed;
		// the sixth throws IOException, as does a missing Location or a non-HTTP(S) target.
		boolean redir; 
		int redirects = 0; 
		do{ 
		  redir = false; 
		  if (c instanceof HttpURLConnection){ 
		    HttpURLConnection http = (HttpURLConnection) c; 
		    int stat = http.getResponseCode(); 
		    if (stat >= 300 && stat <= 307 && stat != 306 && 
		    	stat != HttpURLConnection.HTTP_NOT_MODIFIED){ 
		      URL base = http.getURL(); 
		      String loc = http.getHeaderField("Location"); 
		      URL target = null; 
		      if (loc != null){ 
		        // A relative Location is resolved against the current URL.
		        target = new URL(base, loc); 
		      } 
		      http.disconnect(); 
		      // Redirection should be allowed only for HTTP and HTTPS 
		      // and should be limited to 5 redirections at most. 
		      if (target == null || !(target.getProtocol().equals("http") 
		        || target.getProtocol().equals("https")) 
		        || redirects >= 5){ 
		        throw new IOException 
		          ("Redirection should be allowed only for " + 
		          "HTTP and HTTPS and should be limited to 5 " + 
		          "redirections at most."); 
		      } 
		      redir = true; 
		      // The new connection keeps the default request method; HEAD is set only on the first
		      // connection.
		      c = target.openConnection();
			  c.setConnectTimeout(120000);
		      redirects++; 
		    } 
		  } 
		} 
		while (redir); 
		return (HttpURLConnection) c; 
		}
	
	/**
	 * @param args
	 */
	public static void main(String[] args) throws Exception {
		
		// args[0] is required.
		System.out.println(isUrl(args[0]));
		System.out.println(checkExtension(args[0]));
		String type = getMimeType(args[0]);
		System.out.println(type);
		System.out.println(checkMimeType(args[0]));
	}
}
