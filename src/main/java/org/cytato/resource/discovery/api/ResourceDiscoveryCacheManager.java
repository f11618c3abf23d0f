/*
 * Caches lists of DigitalObject results under a key built from a mime type, a search term and
 * collection names, and empties the whole cache once a day. The one shared instance is created
 * statically, and its constructor starts a daemon CleanQueriesThread that sleeps 24 hours and then
 * removes every entry while holding the manager's lock. getPDFLocations and addPDFLocations are
 * synchronized on that same instance, so a clear never interleaves with a lookup or an insert.
 */
package org.cytato.resource.discovery.api;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.cytato.application.framework.contentmanagement.content.impl.DigitalObject;

public class ResourceDiscoveryCacheManager {
	
	/**
	 * Declared before rdManager, so it is already set when the static initializer runs the
	 * constructor that starts it.
	 */
	protected static Thread thread = new CleanQueriesThread();
	protected static ResourceDiscoveryCacheManager rdManager =  new ResourceDiscoveryCacheManager();
	
	protected HashMap<String, List<DigitalObject>> queriesDocs;
	
	protected ResourceDiscoveryCacheManager () {
		queriesDocs = new HashMap<String, List<DigitalObject>> ();
		thread.setDaemon(true);
		thread.start();
	}
	
	public static ResourceDiscoveryCacheManager getInstance() {
		return rdManager;
	}
	
	public synchronized List<DigitalObject> getPDFLocations (String mimeType, String searchTerm, ArrayList<String> collections) {
		// Example: mimeType application/pdf, term x and collections [a, b] give
		// application/pdf__x__a__b; an empty list gives application/pdf__x.
		String key = mimeType + "__" + searchTerm;
		for (int i =0; i< collections.size(); i++)
			key = key + "__" + collections.get(i);
		System.out.println("Asking for key: " + key);

		List<DigitalObject> pdfs = queriesDocs.get(key);
		if (pdfs == null)
			return null;
		
		return pdfs;
	}
	
	public synchronized void addPDFLocations (String searchTerm, String mimeType, ArrayList<String> collections, List<DigitalObject> pdfs) {
		String key = mimeType + "__" + searchTerm;
		for (int i =0; i< collections.size(); i++)
			key = key + "__" + collections.get(i);
		
		System.out.println("Caching results - the key is: " + key);
		queriesDocs.put(key, pdfs);
	}
	
	@Override
	protected void finalize() throws Throwable {
		thread.interrupt();
		System.out.println(new Date(System.currentTimeMillis())+" clean thread was interrupted");
		thread.join();
		System.out.println(new Date(System.currentTimeMillis())+" clean thread was joint");
		super.finalize();
	}

	protected static class CleanQueriesThread extends Thread {

		public void run() {
			while (true) {
				try {
					// 1000*60*60*24 = 86,400,000 ms, one day; an interrupt here ends the thread.
					Thread.sleep(1000 * 60 * 60 * 24);
				} catch (InterruptedException e) {
					e.printStackTrace();
					System.out.println(new Date(System.currentTimeMillis())+" clean thread was interrupted (in clean thread)");
					System.out.println(new Date(System.currentTimeMillis())+" clean thread was terminated");
					return;
				}
				synchronized (rdManager) {
					Set<String> keys = rdManager.queriesDocs.keySet();
					for (Iterator<String> iter = keys.iterator(); iter.hasNext();) {
						iter.next();
						iter.remove();
					}
				}
			}
		}

	}
}
