/*
 * Receives progress updates as a current amount out of a total.
 */
package com.seltatix.client.distribution.compression;

public interface ICodeProgress
{
    void setProgress(final long aCurrent, final long aTotal);
}
