/*
 * Turns a String map, including the running JVM's system properties, into argument strings of the
 * form -Dkey=value.
 */
package com.seltatix.client.distribution.util;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class JreUtils {

    private JreUtils()
    {

    }

    public static final List<String> propertiesToVmArgs(final Map<String, String> aProperties)
    {
        // Each entry becomes one list element with no quoting: key a with value "b c" gives "-Da=b
        // c". The order follows the map's iteration order.
        return aProperties.entrySet().stream()
                .map(aEntry -> "-D" + aEntry.getKey() + '=' + aEntry.getValue())
                .collect(Collectors.toList());
    }

    public static final Map<String, String> getSystemPropertiesMap()
    {
        return System.getProperties().entrySet().stream()
                .collect(Collectors.toMap(aEntry -> (String) aEntry.getKey(), aEntry -> (String) aEntry.getValue()));
    }

    public static final List<String> getSystemPropertiesVmArgs()
    {
        return propertiesToVmArgs(getSystemPropertiesMap());
    }
}
