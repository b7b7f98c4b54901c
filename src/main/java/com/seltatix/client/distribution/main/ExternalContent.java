/*
 * Opens a URL in the default browser through AWT Desktop when browsing is supported. Otherwise it
 * falls back to the Windows command "cmd.exe /c start"; failures are logged, never thrown.
 */
package com.seltatix.client.distribution.main;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ExternalContent {

    private static final Logger LOG = Logger.getLogger(ExternalContent.class.getSimpleName());

    private ExternalContent() {
    }

    public static void open(URL aUrl) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(aUrl.toURI());
            } else {
                // On systems without cmd.exe this throws an IOException, which the catch below
                // logs.
                new ProcessBuilder("cmd.exe", "/c", "start", aUrl.toExternalForm()).start();
            }
        } catch (IOException | URISyntaxException ex) {
            LOG.log(Level.SEVERE, ex,
                () -> "Could open external program for '" + aUrl + "'!");
        }
    }
}
