package com.seltatix.dnlp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URISyntaxException;

import org.junit.jupiter.api.Test;

class AppStartUriTest {

    @Test
    void queryBecomesLongOptionsAndFlags() throws URISyntaxException {
        AppStartUri uri = AppStartUri.parse("appstart://demo?open=a%20b&flag&k=v");

        assertEquals("demo", uri.getAppId());
        assertArrayEquals(new String[] {"--open", "a b", "flag", "--k", "v"}, uri.getArgs());
        assertArrayEquals(new String[0], AppStartUri.parse("appstart://demo").getArgs());
    }

    @Test
    void otherSchemeOrMissingAppIdIsRefused() {
        assertThrows(URISyntaxException.class, () -> AppStartUri.parse("http://demo?k=v"));
        assertThrows(URISyntaxException.class, () -> AppStartUri.parse("appstart:///demo"));
        assertThrows(URISyntaxException.class, () -> AppStartUri.parse("appstart://"));
    }
}
