/*
 * Immutable holder for the URI, app id and arguments, plus one mutable consumed flag that starts
 * false.
 */
package com.seltatix.dnlp;

import java.util.Arrays;

final class AppStartUriEventImpl implements AppStartUriEvent {
    private static final long serialVersionUID = -8676095457533385624L;
    private final String uri;
    private final String appId;
    private final String[] args;
    private boolean consumed;

    AppStartUriEventImpl(String aUri, String aAppId, String[] aArgs) {
        uri = aUri;
        appId = aAppId;
        args = aArgs;
    }

    @Override
    public String getUri() {
        return uri;
    }

    @Override
    public String getAppId() {
        return appId;
    }

    @Override
    public String[] getArgs() {
        // Returns a fresh copy on each call, so a caller changing the array never alters the
        // event's stored arguments.
        return Arrays.copyOf(args, args.length);
    }

    @Override
    public void consume() {
        // One-way flag: nothing in this class clears it once set.
        consumed = true;
    }

    @Override
    public boolean isConsumed() {
        return consumed;
    }
}
