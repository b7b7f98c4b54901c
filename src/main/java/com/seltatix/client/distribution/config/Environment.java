/*
 * Holds the properties, classpath jars and native libraries for one operating system and
 * architecture pairing. The OS name is trimmed and lowercased on construction, and at least one of
 * OS or architecture must be given. Instances sort by OS, then architecture; their collections
 * play no part in ordering.
 */
package com.seltatix.client.distribution.config;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class Environment implements Comparable<Environment>
{
    private final String os;
    
    private final Arch arch;
    
    private final Map<String, String> properties;

    private final List<Jar> classpath;
    
    private final List<NativeLib> nativeLibs;
    
    public Environment(final String aOS, final Arch aArch, final Map<String, String> aProperties, final List<Jar> aClasspath, final List<NativeLib> aNativeLibs)
    {
        os = StringUtils.lowerCase(StringUtils.strip(aOS));
        arch = aArch;
        properties = aProperties;
        classpath = aClasspath;
        nativeLibs = aNativeLibs;
        
        // Only the case where both are missing is rejected, so either os or arch alone may be
        // null.
        if (StringUtils.isBlank(os) && arch == null)
        {
            throw new IllegalArgumentException("Environment: 'os' or 'arch' must be given!");
        }
    }
    
    public String getOS()
    {
        return os;
    }
    
    public Arch getArch()
    {
        return arch;
    }
    
    public Map<String, String> getProperties()
    {
        return properties;
    }

    public List<Jar> getClasspath()
    {
        return classpath;
    }
    
    public List<NativeLib> getNativeLibs()
    {
        return nativeLibs;
    }

    public boolean isEmpty()
    {
        // Requires all three collections to be non-null.
        return getProperties().isEmpty() && getClasspath().isEmpty() && getNativeLibs().isEmpty();
    }
    
    @Override
    public int compareTo(final Environment aOther)
    {
        // A null OS sorts before any named one, e.g. null, then 'linux', then 'windows'; arch
        // decides only on a tie, in enum order with null first.
        int result = StringUtils.compare(os, aOther.os);
        
        if (result != 0)
        {
            return result;
        }
        
        return ObjectUtils.compare(arch, aOther.arch);
    }
}
