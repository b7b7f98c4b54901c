/*
 * Resolves a DNLP argument to a launchable address, then starts it through Starter and exits with
 * a matching code. First a trailing ".jnlp" is swapped for ".dnlp". Then dnlp/dnlps schemes are
 * mapped to http/https, with a fallback to a local file path. For a file URL, the file is parsed
 * to find its codebase address, and the local copy is deleted when that address differs.
 */
package com.seltatix.client.distribution.main.start;

import com.seltatix.client.distribution.config.DNLPConfig;
import com.seltatix.client.distribution.util.DownloadUtils;
import com.seltatix.client.distribution.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.xml.sax.SAXException;

/**
 * Start strategy implementation for a DNLP URL
 *
 */
final class DnlpUrlStartStrategy extends AbstractUpdateLaunchStrategy {
    private static final Logger LOGGER = Logger.getLogger(DnlpUrlStartStrategy.class.getSimpleName());

    /**
     * Raw argument as given; it is resolved only when the strategy starts, and it is reused in
     * error logs and exit messages.
     */
    private final String dnlp;

    DnlpUrlStartStrategy(String aDnlp) {
        dnlp = aDnlp;
    }

    @Override
    protected Logger logger() {
        return LOGGER;
    }

    @Override
    protected void startAfterUpdate() {
        // A null result means the argument could not be resolved at all, so the application exits
        // with INVALID_DNLP_URL.
        String dnlpUrl = toDnlpURLString(dnlp);
        if (dnlpUrl == null) {
            Starter.exit(ExitCode.INVALID_DNLP_URL, dnlp);
            return;
        }

        try {
            Starter.start(dnlpUrl);
            // Each path ends in Starter.exit, with OK only once Starter.start has returned without
            // throwing.
            Starter.exit(ExitCode.OK, dnlpUrl);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e, () -> "Could not load application '" + dnlp + "'!");
            Starter.exit(ExitCode.UNKNOWN_ERROR, dnlpUrl);
        }
    }

    private static String toDnlpURLString(String aDnlp) {
        String dnlp = replaceJnlpByDnlp(aDnlp);

        URL url = toDnlpURL(dnlp);
        if (url == null) {
            return null;
        }

        if (!StringUtils.equals(url.getProtocol(), "file")) {
            return url.toExternalForm();
        }

        try {
            // Reads the local file's content and builds the configuration from it; the codebase
            // plus name give the canonical address.
            DNLPConfig dnlpConfig = new DNLPConfig(dnlp, DownloadUtils.download(url));
            String urlString = Starter.toDNLPAddress(dnlpConfig.getCodebase(), dnlpConfig.getDNLPName());
            // When the computed address equals the file URL itself, the file is the real source
            // and is kept.
            if (!StringUtils.equals(urlString, url.toExternalForm())) {
                // local file differs from the codebase address -> remove the temporary DNLP file
                boolean deleted = FileUtils.simpleDelete(Paths.get(url.toURI()).toFile());
                if (deleted) {
                    LOGGER.finest(() -> "Temporary DNLP file '" + url.toExternalForm() + "' deleted");
                } else {
                    LOGGER.warning(() -> "Temporary DNLP file '" + url.toExternalForm() + "' not deleted!");
                }
            }
            return urlString;
        } catch (SAXException | IOException | URISyntaxException e) {
            LOGGER.log(Level.SEVERE, e, () -> "Could not detect DNLP URL from file '" + dnlp + "'!");
            return null;
        }
    }

    private static String replaceJnlpByDnlp(String aString) {
        String string = aString.trim();
        // The length check prevents a negative substring index, and the suffix match ignores case:
        // " app.JNLP " becomes "app.dnlp".
        if ((string.length() >= 5) && string.substring(string.length() - 5).equalsIgnoreCase(".jnlp")) {
            String result = string.substring(0, string.length() - 5) + ".dnlp";
            LOGGER.warning(() -> "Replacing JNLP '" + string + "' by DNLP '" + result + "'!");
            return result;
        } else {
            return string;
        }
    }

    private static URL toDnlpURL(String aDnlp) {
        try {
            return new URL(StringUtils.replaceEach(
                aDnlp, new String[] { "dnlp://", "dnlps://" }, new String[] { "http://", "https://" }));
        } catch (MalformedURLException e) {
            LOGGER.log(Level.FINEST, e, () -> "DNLP '" + aDnlp + "' is not a URL!");

            try {
                // Strings without a URL scheme, such as "app.dnlp", fail the first parse and
                // become an absolute file URL.
                return new File(aDnlp).toURI().toURL();
            } catch (MalformedURLException e1) {
                LOGGER.log(Level.SEVERE, e1, () -> "DNLP '" + aDnlp + "' is neither a URL nor a file!");
                return null;
            }
        }
    }
}
