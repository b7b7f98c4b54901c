/*
 * Registration point for listeners that receive URI invocation events.
 */
package com.seltatix.dnlp;

public interface AppStartUriService {

    void addUriInvocationListener(AppStartUriEventListener aListener);
    void removeUriInvocationListener(AppStartUriEventListener aListener);
}
