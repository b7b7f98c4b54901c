/*
 * Event handed to URI listeners, carrying the invoked URI, app id and arguments, with a consumed
 * flag.
 */
package com.seltatix.dnlp;

import java.io.Serializable;

public interface AppStartUriEvent extends Serializable {
    String getUri();
    String getAppId();
    String[] getArgs();
    void consume();
    boolean isConsumed();
}
