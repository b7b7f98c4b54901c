/*
 * Loads the launcher's local configuration once into a shared instance: two property maps and the
 * lines of the launch4j ini file. Each property map starts from a copy bundled on the classpath
 * under /default/. It is then overlaid with the file of the same name in the launcher directory's
 * config folder, so local values win key by key. All paths are resolved through
 * InstallationLocation.
 */
package com.seltatix.client.distribution.main.config;

import com.seltatix.client.distribution.util.PropertyUtils;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

public final class LocalConfig {

	public static final String GLOBAL_PROPERTIES = "global.properties";

	public static final String LAUNCHER_PROPERTIES = "launcher.properties";

	public static final String LAUNCHER_INI = "launch4j.ini";

	private static LocalConfig instance;

	private final Map<String, String> globalProperties;

	private final Map<String, String> launcherProperties;

	private final List<String> launcherIni;

	private LocalConfig() {
		super();
		launcherProperties = load(LAUNCHER_PROPERTIES);
		globalProperties = load(GLOBAL_PROPERTIES);
		launcherIni = IniFileLoader.load(getLauncherIniPath());
	}

	public static LocalConfig getInstance() {
		if (instance == null) {
			createInstance();
		}
		return instance;
	}

	private static synchronized void createInstance() {
		if (instance == null) {
			instance = new LocalConfig();
		}
	}

	/**
	 * Example: if the default file has update_channel=stable and the local file has
	 * update_channel=beta, the map holds beta, and keys found only in the default are kept.
	 */
	private static Map<String, String> load(final String aFileName) {
		final Map<String, String> result = defaults(aFileName);
		result.putAll(PropertyUtils.loadPropertyMap(pathFor(aFileName)));
		return result;
	}

	private static Map<String, String> defaults(final String aFileName) {
		return PropertyUtils.loadPropertyMap(() -> LocalConfig.class.getResourceAsStream("/default/" + aFileName));
	}

	private static Path pathFor(final String aFileName) {
		return InstallationLocation.getInstance().getLauncherDir().toPath().resolve("config/" + aFileName);
	}

	@SuppressWarnings("unused")
	public Path getGlobalPropertyPath() {
		return pathFor(GLOBAL_PROPERTIES);
	}

	@SuppressWarnings("unused")
	public Path getLauncherPropertyPath() {
		return pathFor(LAUNCHER_PROPERTIES);
	}

	public Path getLauncherIniPath() {
		return pathFor(LAUNCHER_INI);
	}

	public Map<String, String> getGlobalProperties() {
		return globalProperties;
	}

	public Map<String, String> getLauncherProperties() {
		return launcherProperties;
	}

	public List<String> getLauncherIni() {
		return launcherIni;
	}

}
