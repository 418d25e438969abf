package com.pelvemex.api.rest.util;

import com.sun.jersey.api.uri.UriTemplate;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.StringUtils;

public class UriMatcher {

	// Create a static cache to hold the URI path patterns to avoid re-parsing
	// the same URI over and over again
	private static Map<String, UriTemplate> templateCache = new ConcurrentHashMap<String, UriTemplate>();

	// Create a lock for our cache
	private static ReentrantLock cacheLock = new ReentrantLock();

	/**
	 * Get the UriTemplate from the cache. If it is not there, add it to cache
	 * first and then return it.
	 */

	private static UriTemplate getUriTemplate(String template) {
		UriTemplate result = templateCache.get(template);
		if (result == null) {
			cacheLock.lock();

			// Test again before adding to cache
			result = templateCache.get(template);

			if (result == null) {
				// Get the URITemplate from the URI
				result = new UriTemplate(template);
				// Add it to the cache
				templateCache.put(template, result);
			}
			cacheLock.unlock();
		}

		return result;
	}

	public static boolean match(String template, String uriToMatch) {
		return match(getUriTemplate(template), uriToMatch);
	}

	public static boolean match(UriTemplate template, String uriToMatch) {
		boolean result = false;

		// A null template or blank URI is a non-match; captured variables are discarded.
		if (template != null && !StringUtils.isBlank(uriToMatch)) {
			Map<String, String> templateVariableToValue = new HashMap<String, String>();
			result = template.match(uriToMatch, templateVariableToValue);

		}
		return result;
	}

}
