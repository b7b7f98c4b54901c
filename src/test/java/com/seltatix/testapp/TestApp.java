package com.seltatix.testapp;

import com.seltatix.dnlp.DnlpRuntime;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The app that JobsIT publishes: it reports what the launcher handed it into the file named by the property
 * {@code testapp.out}, records the appstart:// URIs it receives (consuming them) into that file + ".uris", and waits
 * up to {@code testapp.linger} seconds for one, then a second more for its answer to reach the sender.
 */
public final class TestApp {

    public static void main(String... aArgs) throws Exception {
        Path out = Paths.get(System.getProperty("testapp.out"));
        Path uris = Paths.get(out + ".uris");
        CountDownLatch uriReceived = new CountDownLatch(1);
        DnlpRuntime runtime = DnlpRuntime.getInstance();
        // Only when the launcher offers the URI service; otherwise no URI is ever recorded.
        runtime.getAppStartUriService().ifPresent(aService -> aService.addUriInvocationListener(aEvent -> {
            try {
                // Appends one line per URI, so several invocations accumulate.
                Files.write(uris, (aEvent.getUri() + '\n').getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                // The listener cannot throw a checked exception.
                throw new IllegalStateException(e);
            }
            // Consumed, so the URI counts as handled by this app.
            aEvent.consume();
            uriReceived.countDown();
        }));

        Properties report = new Properties();
        // Only properties starting with "test." are reported.
        System.getProperties().stringPropertyNames().stream().filter(aKey -> aKey.startsWith("test."))
            .forEach(aKey -> report.setProperty(aKey, System.getProperty(aKey)));
        report.setProperty("args", String.join(" ", aArgs));
        report.setProperty("appId", String.valueOf(runtime.getAppId()));
        // String.valueOf turns an unset value into "null", since setProperty refuses null.
        report.setProperty("launcherVersion", String.valueOf(System.getProperty("com.seltatix.appstart.version")));
        report.setProperty("pid", String.valueOf(ProcessHandle.current().pid()));
        // data.txt must be on the app's classpath, or the stream is null and this fails.
        try (InputStream data = TestApp.class.getResourceAsStream("/data.txt")) {
            report.setProperty("data", new String(data.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Written to .tmp and moved atomically, so a reader of out never sees a half-written
        // report.
        Path temp = Paths.get(out + ".tmp");
        try (OutputStream file = Files.newOutputStream(temp)) {
            report.store(file, null);
        }
        Files.move(temp, out, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);

        // With testapp.linger unset the wait is 0 seconds, so the app ends at once unless a URI
        // already arrived.
        if (uriReceived.await(Long.getLong("testapp.linger", 0), TimeUnit.SECONDS)) {
            // the listening server is a daemon thread: give it time to answer the sender before the JVM ends
            Thread.sleep(1000);
        }
    }
}
