/*
 * Maps an operating system name to a constant by case-insensitive substring match, taking the
 * first constant in declaration order whose fragments occur in the name.
 */
package com.seltatix.client.distribution.config;

import java.util.Arrays;

/**
 * The operating systems for Java.
 * 
 */
public enum OS {
    WINDOWS("windows"),
    MAC("mac os"),
    UNIX("linux", "mpe/ix", "freebsd", "irix", "unix" ,"hp-ux", "aix"),
    SOLARIS("sun os", "sunos", "solaris"),
    OTHER("");

    private final String[] containing;

    private OS(String... aContainingInName) {
        containing = aContainingInName;
    }

    static OS forName(String aSystemName) {
        String name = aSystemName.toLowerCase();
        return Arrays.stream(OS.values()).filter((OS aOS) -> {
            // The empty fragment of OTHER matches any name, so it catches whatever earlier
            // constants miss.
            return Arrays.stream(aOS.containing).anyMatch(name::contains);
        }).findFirst().orElse(OTHER);
    }

}
