/*
 * Stand-in for the JoBo web robot (net.matuschek), which no package registry serves: a small
 * replacement written from this project's calls. See the README.
 */
package net.matuschek.http;

import java.util.ArrayList;
import java.util.List;

/**
 * Rules that decide from a document's MIME type and size whether the robot downloads it.
 * Rules are kept in the order they are added; the first one that matches decides.
 */
public class DownloadRuleSet {

	private static class Rule {
		String type;
		String subtype;
		int minSize;
		int maxSize;
		boolean allow;
	}

	private List<Rule> rules = new ArrayList<Rule>();

	/**
	 * "*" as type or subtype matches any value.
	 */
	public void addRule(String type, String subtype, int minSize, int maxSize, boolean allow) {
		Rule rule = new Rule();
		rule.type = type;
		rule.subtype = subtype;
		rule.minSize = minSize;
		rule.maxSize = maxSize;
		rule.allow = allow;
		rules.add(rule);
	}

	/**
	 * @param mimeType the document's type, such as "text/html", without parameters; may be null
	 * @param size the document's size in bytes, or -1 when it is unknown (counts as inside any range)
	 * @return the decision of the first matching rule; true when no rule matches
	 */
	public boolean downloadAllowed(String mimeType, long size) {
		String[] parts = (mimeType == null ? "" : mimeType).split("/", 2);
		String subtype = parts.length > 1 ? parts[1] : "";
		for (Rule rule : rules) {
			if (matches(rule.type, parts[0]) && matches(rule.subtype, subtype)
					&& (size < 0 || (size >= rule.minSize && size <= rule.maxSize))) {
				return rule.allow;
			}
		}
		return true;
	}

	private static boolean matches(String pattern, String value) {
		return pattern.equals("*") || pattern.equalsIgnoreCase(value);
	}
}
