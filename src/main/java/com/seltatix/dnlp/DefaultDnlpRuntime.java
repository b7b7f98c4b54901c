/*
 * Runtime chosen when the platform checks pass; it keeps the app id and one URI service built from
 * it.
 */
package com.seltatix.dnlp;

import java.util.Optional;

final class DefaultDnlpRuntime extends DnlpRuntime {
    private final String appId;
    private final AppStartUriService appStartUriService;

    DefaultDnlpRuntime(String aAppId) {
        appId = aAppId;
        // Built once here, so every call to getAppStartUriService hands out the same service.
        appStartUriService = new AppStartUriServiceImpl(appId);
    }

    @Override
    public String getAppId() {
        return appId;
    }

    @Override
    public Optional<AppStartUriService> getAppStartUriService() {
        return Optional.of(appStartUriService);
    }
}
