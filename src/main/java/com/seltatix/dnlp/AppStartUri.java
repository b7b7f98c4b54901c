package com.seltatix.dnlp;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.stream.Stream;

public final class AppStartUri {
    private static final String URL_SCHEME = "appstart";
    private static final String[] NO_ARGS = new String[0];

    private final String uri;
    private final String appId;
    private final String[] args;

    AppStartUri(String aUri, String aAppId, String[] aArgs) {
        uri = aUri;
        appId = aAppId;
        args = aArgs;
    }

    public static AppStartUri parse(String aUri) throws URISyntaxException {
        URI appstartUri = new URI(aUri);
        if (! URL_SCHEME.equals(appstartUri.getScheme())) {
            throw new URISyntaxException(aUri, "Unknown url scheme '"
                + appstartUri.getScheme() + "', only "
                + URL_SCHEME + ":// is supported!");
        }
        // getHost is also null when the authority cannot be parsed as a server name, so such URIs
        // fail here as well as ones with no host.
        String appId = appstartUri.getHost();
        if (appId == null || appId.isEmpty()) {
            throw new URISyntaxException(aUri,
                "Malformed appstart url. Expected appstart://<app-id>[?param=value[&param=value]]");
        }
        return new AppStartUri(aUri, appId, parseLaunchArgs(appstartUri));
    }

    private static String[] parseLaunchArgs(URI aURI) {
        // The raw query is split before decoding, so an encoded %26 or %3D inside a key or value
        // stays literal instead of acting as a separator.
        String query = aURI.getRawQuery();
        if (query == null || query.isEmpty()) {
            return NO_ARGS;
        }
        // String.split drops trailing empty pieces, but an empty piece in the middle, as in a&&b,
        // yields an empty argument.
        return Arrays.stream(query.split("&"))
            .flatMap(queryParameter -> {
                // Only the first '=' separates, so x=a=b becomes "--x" and "a=b".
                int keyValueSeparatorIndex = queryParameter.indexOf("=");
                if (keyValueSeparatorIndex >= 0) {
                    String key = decode(queryParameter.substring(0, keyValueSeparatorIndex));
                    String value = decode(queryParameter.substring(keyValueSeparatorIndex + 1));
                    return Stream.of(asLongOpt(key), value);
                }
                return Stream.of(decode(queryParameter));
            })
            .toArray(String[]::new);
    }

    private static String decode(String aUrlValue) {
        try {
            return URLDecoder.decode(aUrlValue, "UTF-8");
        } catch (UnsupportedEncodingException aE) {
            // Should never happen, because utf-8 support is mandatory.
            return aUrlValue;
        }
    }

    private static String asLongOpt(String key) {
        return "--" + key;
    }

    public String getUri() {
        return uri;
    }

    public String getAppId() {
        return appId;
    }

    public String[] getArgs() {
        return args;
    }

    @Override
    public String toString() {
        return uri;
    }
}
