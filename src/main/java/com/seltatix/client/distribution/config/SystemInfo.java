/*
 * Lazily created singleton that reports the host operating system, its architecture and whether it
 * is a server edition, using the platform OperatingSystemMXBean and environment variables. The MX
 * bean, OS name and OS value are each fetched once and cached in fields, so later calls reuse
 * them. logConfig writes OS details at INFO, and system properties and environment variables at
 * FINE. The FINE text is built inside a supplier, so it is only assembled when that level is
 * enabled.
 */
package com.seltatix.client.distribution.config;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;

/**
 * Information about the system this runs on.
 */
public final class SystemInfo {

    private static final Logger LOG = Logger.getLogger(SystemInfo.class.getSimpleName());

    private static SystemInfo instance;

    private OperatingSystemMXBean osMXBean;

    private OS os;

    private String osName;

    private SystemInfo() {
    }

    /**
     * The unsynchronized null check skips locking once the instance exists; createInstance
     * rechecks under the lock so that only the first caller constructs it.
     */
    public static SystemInfo getInstance() {
        if (instance == null) {
            createInstance();
        }
        return instance;
    }

    private static synchronized void createInstance() {
        if (instance == null) {
            instance = new SystemInfo();
        }
    }

    public Arch getArch() {
        return is64Bit() ? Arch.X64 : Arch.X32;
    }

    public boolean is32Bit() {
        return !is64Bit();
    }

    public boolean is64Bit() {
        // On Windows the result depends only on whether the ProgramFiles(x86) variable exists, and
        // Mac always counts as 64-bit. Any other OS is 64-bit only when the bean's arch is exactly
        // "amd64", so a value such as "aarch64" yields false.
        switch (getOS()) {
        case WINDOWS:
            return System.getenv("ProgramFiles(x86)") != null;
        case MAC:
            return true;
        default:
        }
        return "amd64".equals(getOSMXBean().getArch());
    }

    public OS getOS() {
        if (os == null) {
            // Resolved from the OS name once, then served from the field.
            os = OS.forName(getOSName());
        }
        return os;
    }

    /**
     * Getter for field {@link #osName}.
     */
    public String getOSName() {
        if (osName == null) {
            osName = getOSMXBean().getName();
        }
        return osName;
    }

    public boolean isServerOS() {
        // Case-insensitive substring test, so any OS name containing "server" in any case counts
        // as a server OS.
        return StringUtils.containsIgnoreCase(getOSName(), "Server");
    }

    public boolean isClientOS() {
        return !isServerOS();
    }

    public void logConfig() {
        // Any exception from the three steps is logged as SEVERE instead of reaching the caller,
        // and the steps after the failing one are skipped.
        try {
            logOSInfos();
            logSystemProperties();
            logEnvironment();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Could not log configuration!", e);
        }
    }

    private void logOSInfos() {
        // Returning early avoids building the banner when INFO output is disabled.
        if (!LOG.isLoggable(Level.INFO)) {
            return;
        }
        StringBuilder logText = new StringBuilder(1000);
        logText.append("OS Infos");
        // The title "OS Infos" has 8 characters, so headerSize is 18, which matches the title
        // padded with five spaces on each side.
        int headerSize = logText.length() + 10;
        logText.insert(0, "     ");
        logText.append("     ");
        logText.insert(0, '\n');
        // Each insert at index 0 goes in front of the previous one, so the top bar of '=' ends up
        // between the two leading newlines and above the title.
        IntStream.range(0, headerSize).forEach(i -> logText.insert(0, '='));
        logText.insert(0, '\n');
        logText.append('\n');
        IntStream.range(0, headerSize).forEach(i -> logText.append('='));
        logText.append('\n');
        logText.append("Name=").append(getOSMXBean().getName()).append('\n');
        logText.append("Version=").append(getOSMXBean().getVersion()).append('\n');
        logText.append("Arch=").append(getArch()).append('\n');
        logText.append("Processors=").append(getOSMXBean().getAvailableProcessors()).append('\n');
        logText.append("Load Average=").append(getOSMXBean().getSystemLoadAverage()).append('\n');
        IntStream.range(0, headerSize).forEach(i -> logText.append('-'));
        logText.append('\n');
        LOG.info(logText::toString);
    }

    private void logSystemProperties() {
        log("System Properties", System.getProperties().entrySet());
    }

    private void logEnvironment() {
        log("Environment Variables", System.getenv().entrySet());
    }

    private <_Key, _Value> void log(String aMessage, Set<Map.Entry<_Key, _Value>> aEntries) {
        LOG.fine(() -> buildLogText(aMessage, aEntries));
    }

    private <_Key, _Value> String buildLogText(String aMessage, Set<Map.Entry<_Key, _Value>> aEntries) {
        // Capacity is only a sizing guess: four header lines of roughly the message length plus
        // 11, plus 40 characters per entry.
        StringBuilder logText = new StringBuilder((aMessage.length() + 11) * 4 + aEntries.size() * 40 + 1);
        int length = aMessage.length() + 10;
        logText.append('\n');
        IntStream.range(0, length).forEach(i -> logText.append('='));
        logText.append("\n     ").append(aMessage).append("     \n");
        IntStream.range(0, length).forEach(i -> logText.append('='));
        logText.append('\n');
        logText.append(toString(aEntries));
        IntStream.range(0, length).forEach(i -> logText.append('-'));
        logText.append('\n');
        return logText.toString();
    }

    private <_Key, _Value> String toString(Set<Map.Entry<_Key, _Value>> aEntries) {
        // Entries are sorted by their "key=value" string, so the output is ordered mainly by key
        // text.
        return aEntries.stream().sorted(Comparator.comparing(Object::toString))
                .map(e -> e.getKey().toString() + '=' + e.getValue() + '\n').collect(Collectors.joining());
    }

    private OperatingSystemMXBean getOSMXBean() {
        if (osMXBean == null) {
            osMXBean = ManagementFactory.getOperatingSystemMXBean();
        }
        return osMXBean;
    }

}
