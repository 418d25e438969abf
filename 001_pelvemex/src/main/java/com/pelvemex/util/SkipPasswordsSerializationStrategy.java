/*
 * A Gson exclusion strategy that drops any field whose lower-cased name contains one of a list of
 * substrings. The list is read once from a comma-separated property, with a built-in default. No
 * class is ever skipped.
 */
package com.pelvemex.util;

import com.google.common.collect.ImmutableList;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Skip serializing attributes with names containing "password", "passphrase", "authkey", "accesskey", or "secretkey".
 */
public class SkipPasswordsSerializationStrategy implements ExclusionStrategy
{
    public static final String EXCLUSION_LIST_PROPERTY = "com.pelvemex.util.property.name.exclusion.list";
    public static final String DEFAULT_EXCLUSION_LIST = "password,passphrase,authkey,accesskey,secretkey";

    static String[] propertyNamesToSkip;

    @Override
    public boolean shouldSkipClass(Class<?> cls)
    {
        return false;
    }

    @Override
    public boolean shouldSkipField(FieldAttributes fieldAttributes)
    {
        // The list is loaded on first use and then cached in a static field, so later changes to
        // the property are not read again.
        init();
        String attributeName = fieldAttributes.getName().toLowerCase();

        if (!ArrayUtils.isEmpty(propertyNamesToSkip))
        {
            for (String propertyName : propertyNamesToSkip)
            {
                // Matching is by substring without regard to case, so fields named userPassword or
                // passwordHash are both skipped.
                if (attributeName.contains(propertyName.toLowerCase()))
                    return true;
            }
        }

        return false;
    }

    public static List<String> getPropertyNamesToSkip()
    {
        init();

        if (propertyNamesToSkip != null) {
            return ImmutableList.copyOf(propertyNamesToSkip);
        }

        return Collections.emptyList();
    }

    private static void init()
    {
        if (propertyNamesToSkip == null)
        {
            String propertyNames = Constants.get(EXCLUSION_LIST_PROPERTY, DEFAULT_EXCLUSION_LIST);
            propertyNamesToSkip = StringUtils.split(propertyNames, ",");
        }
    }
}
