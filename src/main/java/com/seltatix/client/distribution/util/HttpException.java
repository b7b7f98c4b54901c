/*
 * An IOException that records the URL and status code of a failed HTTP request. It also records
 * whether that code is one of the redirect statuses 301, 302 or 303.
 */
package com.seltatix.client.distribution.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class HttpException extends IOException
{
    private static final int[] REDIRECT_CODE = {HttpURLConnection.HTTP_MOVED_TEMP, HttpURLConnection.HTTP_MOVED_PERM,
            HttpURLConnection.HTTP_SEE_OTHER};

    private final URL url;
    private final int responseCode;
    private final boolean redirection;

    HttpException(final URL aUrl, final int aResponseCode)
    {
        super("Error '" + aResponseCode + "' occured requesting URL '" + aUrl + "'!");
        this.url = aUrl;
        this.responseCode = aResponseCode;
        // Computed once in the constructor by matching against REDIRECT_CODE: for example 302
        // gives true and 404 gives false.
        redirection = Arrays.stream(REDIRECT_CODE)
                .anyMatch(c -> c == this.responseCode);
    }

    public boolean isRedirection()
    {
        return redirection;
    }

    public URL getURL()
    {
        return url;
    }

}
