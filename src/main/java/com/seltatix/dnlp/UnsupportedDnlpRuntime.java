/*
 * Runtime used when platform checks fail: it reports no app id and no URI service.
 */
package com.seltatix.dnlp;

import java.util.Optional;

final class UnsupportedDnlpRuntime extends DnlpRuntime {

    @Override
    public String getAppId() {
        return null;
    }

    @Override
    public Optional<AppStartUriService> getAppStartUriService() {
        return Optional.empty();
    }
}
