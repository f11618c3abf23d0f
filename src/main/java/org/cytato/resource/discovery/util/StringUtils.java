package org.cytato.resource.discovery.util;

import org.apache.commons.text.StringEscapeUtils;

public class StringUtils {

	/**
	 * Turns HTML entities such as &amp;amp; in an address taken from a page back into characters.
	 */
	public static String unescapeHTML(String str){
		return StringEscapeUtils.unescapeHtml4(str);
	}
}
