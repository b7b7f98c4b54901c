package com.seltatix.dnlp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URISyntaxException;

import org.junit.jupiter.api.Test;

class AppStartUriTest {

    @Test
    void queryBecomesLongOptionsAndFlags() throws URISyntaxException {
        // Traced: the host "demo" becomes the app id. "open=a%20b" gives "--open" and the decoded
        // "a b", "flag" has no value and stays bare, and "k=v" gives "--k" and "v", all in query
        // order.
        AppStartUri uri = AppStartUri.parse("appstart://demo?open=a%20b&flag&k=v");

        assertEquals("demo", uri.getAppId());
        assertArrayEquals(new String[] {"--open", "a b", "flag", "--k", "v"}, uri.getArgs());
        assertArrayEquals(new String[0], AppStartUri.parse("appstart://demo").getArgs());
        // The query is split on & and = before decoding, so the encoded &, =, + and % end up
        // inside one value, and + stays a plus sign.
        assertArrayEquals(new String[] {"--q", "a&b=c+1%"}, AppStartUri.parse("appstart://demo?q=a%26b%3Dc%2B1%25").getArgs());
    }

    @Test
    void otherSchemeOrMissingAppIdIsRefused() {
        assertThrows(URISyntaxException.class, () -> AppStartUri.parse("http://demo?k=v"));
        // With three slashes the authority is empty and "demo" sits in the path, so there is no
        // app id.
        assertThrows(URISyntaxException.class, () -> AppStartUri.parse("appstart:///demo"));
        assertThrows(URISyntaxException.class, () -> AppStartUri.parse("appstart://"));
    }
}
