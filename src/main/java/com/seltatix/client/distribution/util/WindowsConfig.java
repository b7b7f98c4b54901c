package com.seltatix.client.distribution.util;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringSubstitutor;

/**
 * Diese Klasse enthält relevante Einstellungen der Windows Konfiguration.
 */
public final class WindowsConfig {

    private static final Logger LOG = Logger.getLogger(WindowsConfig.class.getSimpleName());

    /**
     * Expands %NAME% references from the environment as captured when the class loads, and names
     * without a value stay as written. It is applied only to values read from an alternative key
     * path.
     */
    private static final StringSubstitutor PATH_ENV_RESOLVER = new StringSubstitutor(System.getenv(), "%", "%");

    private static WindowsConfig instance;

    private final Path userDesktop;
    private final Path commonDesktop;
    private final Path userProgramsMenu;
    private final Path commonProgramsMenu;
    private final Path userStartMenu;
    private final Path commonStartMenu;

    /**
     * Der Konstruktor.
     */
    private WindowsConfig() {
        // A path that cannot be read is stored as null instead of aborting construction, so every
        // path getter may return null.
        userDesktop = getPath(RegKey.USER_DESKTOP);
        userProgramsMenu = getPath(RegKey.USER_PROGRAMS_MENU);
        userStartMenu = getPath(RegKey.USER_START_MENU);
        commonDesktop = getPath(RegKey.COMMON_DESKTOP);
        commonProgramsMenu = getPath(RegKey.COMMON_PROGRAMS_MENU);
        commonStartMenu = getPath(RegKey.COMMON_START_MENU);
    }

    /**
     * Liefert die einzige Instanz des Singletons.
     */
    public static WindowsConfig getInstance() {
        // The unlocked check avoids synchronization after the first call, and createInstance
        // checks again under the lock so that racing first calls build only one instance.
        if (instance == null) createInstance();
        return instance;
    }

    /**
     * Erzeugt die einzige Instanz des Singletons.
     */
    private static synchronized void createInstance() {
        if (instance == null) instance = new WindowsConfig();
    }

    /**
     * Liest den zum Register Schlüssel gehörenden Pfad.
     *
     * @param aKey Registry key
     * @return Pfad (Path)
     */
    private static Path getPath(final RegKey aKey) {
        // Catches Throwable, so that Errors such as a failing native library load, as well as an
        // unusable path string, also end in a warning and null.
        try {
            LOG.finest(() -> "Reading path from registry key '" + aKey.getKeyString() + "'...");
            final Path path = aKey.getPath();
            LOG.finest(() -> "Path from registry key '" + aKey.getKeyString() + "' is '" + path + '\'');
            return path;
        } catch (final Throwable e) {
            LOG.log(Level.WARNING, e, () -> "Could not read path from registry key '" + aKey.getKeyString() + "'!");
            return null;
        }
    }

    /**
     * Liefert den User Desktop.
     *
     * @return User Desktop
     */
    public Path getUserDesktop() {
        return userDesktop;
    }

    /**
     * Liefert den User Programs Menu.
     *
     * @return User Programs Menu
     */
    public Path getUserProgramsMenu() {
        return userProgramsMenu;
    }

    /**
     * Liefert den User Start Menu.
     *
     * @return User Start Menu
     */
    public Path getUserStartMenu() {
        return userStartMenu;
    }

    /**
     * Liefert den Common Desktop.
     *
     * @return Common Desktop
     */
    public Path getCommonDesktop() {
        return commonDesktop;
    }

    /**
     * Liefert den Common Programs Menu.
     *
     * @return Common Programs Menu
     */
    public Path getCommonProgramsMenu() {
        return commonProgramsMenu;
    }

    /**
     * Liefert den Common Start Menu.
     *
     * @return Common Start Menu
     */
    public Path getCommonStartMenu() {
        return commonStartMenu;
    }

    /**
     * Liefert den Network Proxy Server Host.
     *
     * @return Network Proxy Server Host
     */
    public String getProxyHost() {
        // Splits at the first colon, so "proxy:8080" gives "proxy", and a value without a colon is
        // the host with getProxyPort returning "". Registry read errors propagate here, unlike in
        // the path lookups.
        return StringUtils.substringBefore(RegKey.NETWORK_PROXY_SERVER.getStringValue(), ":");
    }

    /**
     * Liefert den Network Proxy Server Port.
     *
     * @return Network Proxy Server Port
     */
    public String getProxyPort() {
        return StringUtils.substringAfter(RegKey.NETWORK_PROXY_SERVER.getStringValue(), ":");
    }

    /**
     * Prüft, ob ein Network Proxy Server konfiguriert ist.
     *
     * @return Network Proxy Server konfiguriert?
     */
    public boolean isProxyEnabled() {
        // Any nonzero value counts as enabled.
        return RegKey.NETWORK_PROXY_ENABLE.getIntValue() != 0;
    }

    /**
     * Prüft, ob ein Network Connection Proxy konfiguriert ist.
     *
     * @return Network Connection Proxy konfiguriert?
     */
    public boolean isConnectionProxyEnabled() {
        return RegKey.NETWORK_CONNECTION_SETTINGS.equalsBitMask(8, 0x02);
    }

    /**
     * Prüft, ob ein Network Connection Auto Configuration konfiguriert ist.
     *
     * @return Network Connection Auto Configuration konfiguriert?
     */
    public boolean isConnectionAutoConfigEnabled() {
        return RegKey.NETWORK_CONNECTION_SETTINGS.equalsBitMask(8, 0x08);
    }

    /**
     * Prüft, ob ein Network Connection Script konfiguriert ist.
     *
     * @return Network Connection Script konfiguriert?
     */
    public boolean isConnectionScriptEnabled() {
        return RegKey.NETWORK_CONNECTION_SETTINGS.equalsBitMask(8, 0x04);
    }

    /**
     * Diese Aufzählung enthält alle verfügbaren Register Schlüssel.
     */
    private enum RegKey {
        /**
         * The USER_ entries carry "User Shell Folders" as an alternative, which is read only when
         * the "Shell Folders" key does not exist. Values read there may hold %NAME% references and
         * are expanded on read.
         */
        USER_DESKTOP(WinReg.HKEY_CURRENT_USER, "Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders", "Desktop", "Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\User Shell Folders"),
        USER_PROGRAMS_MENU(WinReg.HKEY_CURRENT_USER, "Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders", "Programs", "Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\User Shell Folders" ),
        USER_START_MENU(WinReg.HKEY_CURRENT_USER, "Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders", "Start Menu", "Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\User Shell Folders"),
        COMMON_DESKTOP(WinReg.HKEY_LOCAL_MACHINE, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders", "Common Desktop"),
        COMMON_PROGRAMS_MENU(WinReg.HKEY_LOCAL_MACHINE, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders", "Common Programs"),
        COMMON_START_MENU(WinReg.HKEY_LOCAL_MACHINE, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders", "Common Start Menu"),
        NETWORK_CONNECTION_SETTINGS(WinReg.HKEY_CURRENT_USER, "Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings\\Connections", "DefaultConnectionSettings"),
        NETWORK_PROXY_SERVER(WinReg.HKEY_CURRENT_USER, "Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings", "ProxyServer"),
        NETWORK_PROXY_ENABLE(WinReg.HKEY_CURRENT_USER, "Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings", "ProxyEnable"),
        NETWORK_PROXY_OVERRIDE(WinReg.HKEY_CURRENT_USER, "Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings", "ProxyOverride");

        private WinReg.HKEY hkey;
        private String path;
        private String key;
        private String altPath;
        /**
         * A null value means the check has not run yet. It runs once per constant and is kept for
         * the life of the JVM, so later registry changes do not switch the path.
         */
        private Boolean useAltPath;

        /**
         * Der Konstruktor.
         *
         * @param aHKey Hive Schlüssel
         * @param aPath Pfad
         * @param aKey  Eintrag
         */
        RegKey(final WinReg.HKEY aHKey, final String aPath, final String aKey) {
            this(aHKey, aPath, aKey, null);
        }

        /**
         * Der Konstruktor.
         *
         * @param aHKey    Hive Schlüssel
         * @param aPath    Pfad
         * @param aKey     Eintrag
         * @param aAltPath Alternativer Pfad
         */
        RegKey(final WinReg.HKEY aHKey, final String aPath, final String aKey, final String aAltPath) {
            this.hkey = aHKey;
            this.path = aPath;
            this.key = aKey;
            this.altPath = aAltPath;
        }

        /**
         * Liefert den Pfad aus dem Regostryeintrag.
         *
         * @return Pfad aus dem Regostryeintrag als {@link Path}
         */
        Path getPath() {
            return Paths.get(getStringValue());
        }

        /**
         * Liefert den Binärwert aus dem Regostryeintrag.
         *
         * @return Binärwert aus dem Regostryeintrag als <code>byte[]</code>
         */
        byte[] getBinaryValue() {
            return Advapi32Util.registryGetBinaryValue(this.hkey, this.getAccessPath(), this.key);
        }

        /**
         * Liefert den Integerwert aus dem Regostryeintrag.
         *
         * @return Integerwert aus dem Regostryeintrag als <code>int</code>
         */
        int getIntValue() {
            return Advapi32Util.registryGetIntValue(this.hkey, this.getAccessPath(), this.key);
        }

        /**
         * Liefert den Stringwert aus dem Regostryeintrag.
         *
         * @return Stringwert aus dem Regostryeintrag als <code>String</code>
         */
        String getStringValue() {
            final String result = Advapi32Util.registryGetStringValue(this.hkey, this.getAccessPath(), this.key);
            // Expansion applies only when the alternative path is used; values from the primary
            // path are returned exactly as read.
            return useAltPath() ? PATH_ENV_RESOLVER.replace(result) : result;
        }

        /**
         * Führt einen Bitweisen und Vergleich mit dem Wert aus dem Regostryeintrag durch.
         *
         * @param aOffset  Offset in der Binärdatei
         * @param aBitMask Bitmaske für den Vergleich
         * @return <code>true</code>, wenn die Bitmaske im Registryeintrag enthalten ist
         */
        boolean equalsBitMask(final int aOffset, final int aBitMask) {
            // Every bit of the mask must be set. The value needs more than aOffset bytes,
            // otherwise an ArrayIndexOutOfBoundsException reaches the caller. Byte sign extension
            // does not change the result for masks up to 0xFF.
            return (this.getBinaryValue()[aOffset] & aBitMask) == aBitMask;
        }

        /**
         * Liefert den vollständigen Schlüssel inkl. dem Hive Schlüssel.
         */
        String getKeyString() {
            final StringBuilder result = new StringBuilder(150);
            // Any hive other than HKEY_CURRENT_USER is labelled HKEY_LOCAL_MACHINE; the constants
            // use only these two hives.
            result.append(this.hkey == WinReg.HKEY_CURRENT_USER ? "HKEY_CURRENT_USER" : "HKEY_LOCAL_MACHINE");
            result.append('\\');
            // Shows the path actually read, which may be the alternative one. This goes through
            // useAltPath and can therefore query the registry itself.
            result.append(getAccessPath());
            result.append(" (");
            result.append(this.key);
            result.append(')');
            return result.toString();
        }

        private String getAccessPath() {
            return useAltPath() ? this.altPath : this.path;
        }

        private boolean useAltPath() {
            if (this.useAltPath == null) {
                this.useAltPath = this.altPath != null && !Advapi32Util.registryKeyExists(this.hkey, this.path);
            }

            return this.useAltPath;
        }
    }
}
