/*
 * Architecture values an Environment can carry; Environment also accepts null.
 */
package com.seltatix.client.distribution.config;

public enum Arch
{
    X32, X64, COMMON;
}
