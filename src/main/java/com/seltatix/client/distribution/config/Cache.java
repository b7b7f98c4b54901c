/*
 * Turns a JRE-specific XML element into a cache option string. createCache reads the element's
 * local name as a JREType. For J9 it copies each child of the first cache element into a
 * name-to-text map, which J9Cache joins as comma-separated name=value pairs; any other type gives
 * null.
 */
package com.seltatix.client.distribution.config;

import com.seltatix.client.distribution.util.XMLUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.w3c.dom.Element;

public abstract class Cache
{
    /**
     * HashMap order is unspecified, so {a=1, b=2} may join as "a=1,b=2" or "b=2,a=1".
     */
    final Map<String, String> values = new HashMap<>();
    
    private Cache()
    {
        
    }
    
    static final Cache createCache(final Element aElement)
    {
        // The name is upper-cased before lookup; a name with no matching constant makes valueOf
        // throw IllegalArgumentException.
        final JREType type = JREType.valueOf(aElement.getLocalName().toUpperCase());
        
        if (type == JREType.J9)
        {
            final Cache cache = new J9Cache();
            cache.fillParameters((Element) aElement.getElementsByTagName("cache").item(0));
            
            return cache;
        }
        
        return null;
    }
    
    private void fillParameters(final Element aCacheElement)
    {
        aCacheElement.normalize();
        
        XMLUtils.toElementList(aCacheElement.getChildNodes())
            .stream()
            .forEach(aEle -> 
            {
                values.put(aEle.getLocalName(), aEle.getTextContent());
            });
    }
    
    abstract String getOptions();
    
    private static final class J9Cache extends Cache
    {
        private J9Cache()
        {
            
        }

        @Override
        String getOptions()
        {
            return values.entrySet().stream().map(aEntry -> aEntry.getKey() + '=' + aEntry.getValue()).collect(Collectors.joining(","));
        }
    }
}
