/*
 * Runs the resource discovery API once on a single URL, restricted to the PDF mime type, then
 * prints the resources found and the elapsed time in milliseconds and whole seconds.
 */
package org.cytato.resource.discovery.main;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.BasicConfigurator;
import org.cytato.resource.discovery.api.ResourceDiscoveryAPI;

public class Main {

	public static void main(String args[]) throws Exception{
		
		// Adds a console appender to log4j's root logger, so the API's log output is printed.
		BasicConfigurator.configure();
		
		ResourceDiscoveryAPI api = new ResourceDiscoveryAPI();
		List<String> urls = new ArrayList<String>();
		urls.add("http://hdl.handle.net/10.1016/j.margeo.2010.04.011");
		api.setUrls(urls);
		
		List<String> mimetypes = new ArrayList<String>();
		mimetypes.add("application/pdf");
		api.setMimeTypes(mimetypes);
		
		// Timing starts after setup, so it measures only the getResources call on the next lines.
		long startTime = System.currentTimeMillis();
		
		System.out.println("**********************************************************************");
		System.out.println("Resources found: " + api.getResources());
		System.out.println("**********************************************************************");
		
		long endTime = System.currentTimeMillis();
		long diff = endTime-startTime;
		// Integer division truncates, e.g. 4500 ms prints as 4 seconds.
		long seconds = diff/1000;
		System.out.println("Time needed: " + diff +" "+ seconds);

	}

}
