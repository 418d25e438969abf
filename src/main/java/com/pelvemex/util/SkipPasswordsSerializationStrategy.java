package com.pelvemex.util;

import com.google.common.collect.ImmutableList;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Exclusion strategy for 'gson' that ensures password does not appear in computed json string.
 */
public class SkipPasswordsSerializationStrategy implements ExclusionStrategy {
	// String property for comma-separated list of property names to exclude.
	public static final String EXCLUSION_LIST_PROPERTY = "com.pelvemex.util.property.name.exclusion.list";
	
    /**
     * Loaded on first use and never reloaded afterwards; null until then.
     */
    static String[] propertyNamesToSkip;
	
    @Override
    public boolean shouldSkipClass(Class<?> cls) {
        return false;
    }
    
    @Override
    public boolean shouldSkipField(FieldAttributes fieldAttributes) {
		init();
		// Case-insensitive substring match, so with the default list "userPassword" and
		// "passwordHint" are both skipped.
		String attributeName = fieldAttributes.getName().toLowerCase();
		if (!ArrayUtils.isEmpty(propertyNamesToSkip)) {
			for (String propertyName: propertyNamesToSkip) {
				if (attributeName.contains(propertyName.toLowerCase())) {
					return true;
				}
			}
		}
		return false;
    }
    
	public static List<String> getPropertyNamesToSkip() {
		init();
		if (propertyNamesToSkip != null) {
			// Returned as an immutable copy so callers cannot change the shared array.
			return ImmutableList.copyOf(propertyNamesToSkip);
		} else {
			return Collections.emptyList();
		}
	}
	
	/** Load list of property names to be excluded from serialization. */
	private static void init() {
		if (propertyNamesToSkip == null) {
			String propertyNames = Constants.get(EXCLUSION_LIST_PROPERTY, "password,passphrase,authkey,accesskey,secretkey");
			// StringUtils.split drops empty tokens, so "a,,b" yields two names.
			propertyNamesToSkip = StringUtils.split(propertyNames, ",");
		}
	}
}
