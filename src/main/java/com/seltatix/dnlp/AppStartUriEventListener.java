/*
 * Callback that receives each URI invocation event for the running app.
 */
package com.seltatix.dnlp;

public interface AppStartUriEventListener {
    void onUriInvoked(AppStartUriEvent aEvent);
}
