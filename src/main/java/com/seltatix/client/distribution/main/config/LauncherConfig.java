/*
 * Gives typed read access to the launcher settings. Each getter looks up a fixed key in the
 * launcher property map held by LocalConfig and turns the text into a URL or a boolean where
 * needed. One shared instance is created on first use. The only value it keeps is the cached
 * version, so every other call reads the map again.
 */
package com.seltatix.client.distribution.main.config;

import com.seltatix.client.distribution.util.JarUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.logging.Level;
import java.util.logging.Logger;

@SuppressWarnings("HardCodedStringLiteral")
public final class LauncherConfig {

	private static final Logger LOG = Logger.getLogger(LauncherConfig.class.getSimpleName());

	private static final String UPDATE_SITE = "update_site";

	private static final String UPDATE_SITE_2 = "update_site_2";

	private static final String UPDATE_CHANNEL = "update_channel";

	private static final String CREATE_DESKTOP_LINK = "create_desktop_link";

	private static final String CREATE_MENU_ENTRY = "create_menu_entry";

	private static final String VALIDATE_EXISTING_JARS = "validate_existing_jars";

	private static LauncherConfig instance;

	private String version;

	/**
	 * The private constructor makes getInstance the only way to obtain an instance.
	 */
	private LauncherConfig() {
		super();
	}

	public static LauncherConfig getInstance() {
		if (instance == null) {
			createInstance();
		}
		return instance;
	}

	/**
	 * The null check is repeated under the lock so that two threads that both saw null in
	 * getInstance still create only one instance.
	 */
	private static synchronized void createInstance() {
		if (instance == null) {
			instance = new LauncherConfig();
		}
	}

	@SuppressWarnings("unused")
	public URL getUpdateURL() {
		return createURL(UPDATE_SITE);
	}

	@SuppressWarnings("unused")
	public URL getUpdateURL2() {
		return createURL(UPDATE_SITE_2);
	}

	public String getUpdateSite() {
		return getPropertyValue(UPDATE_SITE);
	}

	public String getUpdateSite2() {
		return getPropertyValue(UPDATE_SITE_2);
	}

	public String getUpdateChannel() {
		return getPropertyValue(UPDATE_CHANNEL);
	}

	/**
	 * Boolean.parseBoolean yields true only for "true" in any letter case, so a missing key or any
	 * other text reads as false.
	 */
	public boolean isCreateDesktopLinkEnabled() {
		return Boolean.parseBoolean(getPropertyValue(CREATE_DESKTOP_LINK));
	}

	public boolean isCreateDesktopLinkDisabled() {
		return !isCreateDesktopLinkEnabled();
	}

	public boolean isCreateMenuEntryEnabled() {
		return Boolean.parseBoolean(getPropertyValue(CREATE_MENU_ENTRY));
	}

	public boolean isCreateMenuEntryDisabled() {
		return !isCreateMenuEntryEnabled();
	}

	public boolean isValidateExistingJarsEnabled() {
		return Boolean.parseBoolean(getPropertyValue(VALIDATE_EXISTING_JARS));
	}

	public boolean isValidateExistingJarsDisabled() {
		return !isValidateExistingJarsEnabled();
	}

	private URL createURL(final String aKey) {
		return createURL(aKey, null);
	}

	/**
	 * A value that cannot be parsed as a URL is rethrown as an unchecked IllegalStateException
	 * naming the key, with the parse error as its cause.
	 */
	private URL createURL(final String aKey, final String aDefault) {
		try {
			return new URL(getPropertyValue(aKey, aDefault));
		} catch (final MalformedURLException e) {
			throw new IllegalStateException("Could not detect URL for key '" + aKey + "'!", e);
		}
	}

	private String getPropertyValue(final String aKey) {
		return getPropertyValue(aKey, null);
	}

	/**
	 * The launcher map already merges the bundled defaults with the local file, so aDefault
	 * applies only when the key is in neither. The log message is passed as a supplier, so it is
	 * built only when FINEST is enabled.
	 */
	private String getPropertyValue(final String aKey, final String aDefault) {
		final String value = LocalConfig.getInstance().getLauncherProperties().getOrDefault(aKey, aDefault);
		LOG.log(Level.FINEST, () -> "Property value for key '" + aKey + "' with default '" + aDefault + "' is '" + value + '\'');
		return value;
	}

	/**
	 * Reads the Implementation-Version manifest attribute of the launcher jar and caches it. If
	 * there is no jar file, "<development>" is used instead. If the attribute lookup returns null,
	 * nothing is cached and the lookup runs again on the next call.
	 */
	public String getVersion() {
        if (version == null) {
            final Path jarFile = InstallationLocation.getInstance().getJarFile();
            version = (jarFile != null)
					? JarUtils.getManifestAttribute(jarFile, Attributes.Name.IMPLEMENTATION_VERSION) : "<development>";
        }
		return version;
	}

}
