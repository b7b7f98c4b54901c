/*
 * Passes a value to a callback only when it is present and not blank, first looking it up by key
 * in Properties or in a String map.
 */
package com.seltatix.client.distribution.util;

import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

public final class HelperUtils
{
    private HelperUtils()
    {

    }

    public static final void onValue(final Properties aProperties, final String aKey,
            final Consumer<String> aHandler)
    {
        // getProperty also consults the Properties defaults, so an inherited value counts as
        // present.
        onValue(aProperties.getProperty(aKey), aHandler);
    }

    public static final void onValue(final Map<String, String> aProperties, final String aKey,
            final Consumer<String> aHandler)
    {
        onValue(aProperties.get(aKey), aHandler);
    }

    public static final void onValue(final String aValue, final Consumer<String> aHandler)
    {
        // Null, empty and whitespace-only values such as "  " are skipped, so the handler never
        // sees them.
        if (StringUtils.isNotBlank(aValue))
        {
            aHandler.accept(aValue);
        }
    }
}
