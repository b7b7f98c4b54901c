/*
 * Manages per-process lock files in the user's locks directory, each named after the app id and
 * holding the port this instance listens on. A process calls create with its port; others call
 * getAll with the same app id to find sibling locks by file-name prefix and isValid to test
 * whether the recorded port is still bound on loopback. The files are marked for deletion when the
 * JVM exits, and delete removes one at once.
 */
package com.seltatix.dnlp;

import com.seltatix.dnlp.config.UserLocation;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

final class InstanceLock {
    private static final Logger LOG = Logger.getLogger(InstanceLock.class.getName());
    /**
     * Matches the -1 that String.indexOf returns when the separator is absent.
     */
    private static final int NOT_FOUND = -1;
    static final int INVALID_PORT = -1;

    private final Path lockFile;
    /**
     * Holds the last value read by getPort; only toString uses it.
     */
    private int port = INVALID_PORT;

    public InstanceLock(String aAppId) {
        this(getLockFile(aAppId));
    }

    private InstanceLock(Path aLockFile) {
        lockFile = aLockFile;
    }

    public static List<InstanceLock> getAll(String aAppId) {
        // An IllegalStateException from getLocksDir propagates; only I/O errors while listing turn
        // into an empty list.
        try (DirectoryStream<Path> dirs = Files.newDirectoryStream(getLocksDir())) {
            List<InstanceLock> locks = new ArrayList<>();
            String lockFilePrefix = getLockFileNamePrefix(aAppId);
            for (Path lockFile : dirs) {
                // Every file whose name begins with "<appId>-" counts as a lock for that app,
                // including ones written by this process.
                if (lockFile.getFileName().toString().startsWith(lockFilePrefix)) {
                    locks.add(new InstanceLock(lockFile));
                }
            }
            return locks;
        } catch (IOException e) {
            LOG.log(Level.WARNING, e, () -> "Failed to list instance locks at " + getLocksDir());
            return Collections.emptyList();
        }
    }

    private static Path getLockFile(String aAppId) {
        return getLocksDir().resolve(getLockFileName(aAppId));
    }

    private static Path getLocksDir() {
        Path locksDir = UserLocation.getInstance().getLocksDir();
        if (! Files.isDirectory(locksDir)) {
            throw new IllegalStateException("Locks directory does not exist: "
                + locksDir.toAbsolutePath());
        }
        return locksDir;
    }

    private static String getLockFileName(String aAppId) {
        // For app id "viewer" and process id 4321 this gives "viewer-4321-<nanoTime>.lock"; the
        // nanoTime part keeps names distinct within one process.
        return getLockFileNamePrefix(aAppId) + getPID() + "-" + System.nanoTime() + ".lock";
    }

    private static String getLockFileNamePrefix(String aAppId) {
        return aAppId + "-";
    }

    private static String getPID() {
        String pid = ManagementFactory.getRuntimeMXBean().getName();
        if (pid == null) {
            return null;
        }
        // Keeps the text before '@', e.g. "4321@host" becomes "4321"; a name without '@' is used
        // whole.
        int indexOfSeparator = pid.indexOf('@');
        return indexOfSeparator == NOT_FOUND ? pid : pid.substring(0, indexOfSeparator);
    }

    public void create(int aPort) throws IOException {
        // CREATE_NEW makes this throw if the file already exists rather than overwriting another
        // lock.
        Files.write(
            lockFile,
            String.valueOf(aPort).getBytes(StandardCharsets.UTF_8),
            StandardOpenOption.CREATE_NEW);

        lockFile.toFile().deleteOnExit();
    }

    public boolean isValid() {
        // Short-circuits so a missing file or unparsable content never reaches the socket probe;
        // getPort reads the file once per call.
        return exists() && getPort() != INVALID_PORT && isPortInUse(getPort());
    }

    public int getPort() {
        if (! exists()) {
            return INVALID_PORT;
        }
        try {
            String fileContent = new String(Files.readAllBytes(lockFile), StandardCharsets.UTF_8);
            // The content is parsed without trimming, so any extra characters make it
            // INVALID_PORT.
            port =  Integer.parseInt(fileContent);
        } catch (NumberFormatException | IOException e) {
            port = INVALID_PORT;
        }
        return port;
    }

    private boolean exists() {
        return Files.exists(lockFile);
    }

    private boolean isPortInUse(int aPort) {
        // Binding succeeds only when nothing else holds the port on loopback; the socket is closed
        // at once, and a failed bind is taken to mean the port is in use.
        try (ServerSocket ignored = new ServerSocket(aPort, 50, InetAddress.getLoopbackAddress())) {
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    public boolean delete() throws IOException {
        // Returns false when the file was already gone.
        return Files.deleteIfExists(lockFile);
    }

    @Override
    public String toString() {
        return "InstanceLock{file: '" + lockFile + "', port: '" + port + "'}";
    }
}
