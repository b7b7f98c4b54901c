/*
 * Lists the JRE kinds J9 and HOTSPOT as enum constants.
 */
package com.seltatix.client.distribution.config;

public enum JREType
{
    J9, HOTSPOT;
}
