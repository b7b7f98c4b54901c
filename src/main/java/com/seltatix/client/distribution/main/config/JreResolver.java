/*
 * Finds installed JREs below a Java root directory by walking it for "release" files, parsing each
 * into a property map, and picking the map that fits a requested version, VM variant and
 * architecture. The maps pass through the prefer and startsWith filters and a descending version
 * sort, and the winner becomes a Jre whose dir is relative to the root. deleteUnused runs the same
 * filters over every release, collects the JREs named in each app's Installation.xml on a bounded
 * parallel pool, and deletes the matching directories that no app uses. A lazily created singleton
 * holds the root taken from InstallationLocation.
 */
package com.seltatix.client.distribution.main.config;

import com.seltatix.client.distribution.config.Arch;
import com.seltatix.client.distribution.config.JREType;
import com.seltatix.client.distribution.config.Jre;
import com.seltatix.client.distribution.main.util.JavaVersionUtils;
import com.seltatix.client.distribution.util.FileUtils;
import com.seltatix.client.distribution.util.VersionUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.xml.sax.SAXException;

@SuppressWarnings("HardCodedStringLiteral")
public class JreResolver {

	@SuppressWarnings("SpellCheckingInspection")
	public enum ReleaseProperty {
		JAVA_HOME,
		JAVA_VERSION,
		FULL_VERSION,
		OS_ARCH,
		JVM_VARIANT,
		JVM_VERSION,
		SEMANTIC_VERSION,
		IMPLEMENTOR,
		IMAGE_TYPE,
		IMPLEMENTOR_VERSION
	}

	private static final Logger LOG = Logger.getLogger(JreResolver.class.getSimpleName());

	/**
	 * Splits on CRLF or LF, so release files with either line ending parse into the same lines.
	 */
	private static final Pattern EOL_SPLITTER = Pattern.compile("(\\r\\n|\\n)");

	private static final String VM_VARIANT_HOTSPOT = "Hotspot";

	private static final String VM_VARIANT_J9 = "Openj9";

	/**
	 * Volatile, so the unsynchronized null check in getInstance sees an instance fully built
	 * inside the synchronized createInstance (double-checked locking).
	 */
	private static volatile JreResolver instance;

	/**
	 * Root under which JREs are searched; the relative dirs stored in returned Jre objects are
	 * resolved against it again in deleteUnused.
	 */
	private final Path javaRoot;

	private JreResolver() {
		this(InstallationLocation.getInstance().getJavaDir().toPath());
	}

	private JreResolver(final Path aJavaRoot) {
		super();
		javaRoot = aJavaRoot;
	}

	public static JreResolver getInstance() {
		if (instance == null) {
			createInstance();
		}
		return instance;
	}

	private static synchronized void createInstance() {
		if (instance == null) {
			instance = new JreResolver();
		}
	}

	/**
	 * Detects a JRE that fulfills the requirements of supplied JRE.
	 *
	 * @param aJre
	 * 	requested JRE
	 * @param aLatest
	 * 	indicator if any matching JRE is ok
	 *
	 * @return detected JRE
	 */
	public Jre detectJre(final Jre aJre, final boolean aLatest) {
		final Map<String, String> jreDef = detectJreDefinition(aJre, aLatest);
		if (jreDef.isEmpty()) {
			return null;
		}

		final String version = StringUtils.firstNonEmpty(getValue(jreDef, ReleaseProperty.FULL_VERSION),
				getValue(jreDef, ReleaseProperty.JAVA_VERSION));
		final String filterVersion = toFilterVersion(aJre, aLatest);
		// Compares the shorter string as a prefix of the longer, e.g. filter "17" with version
		// "17.0.2" logs "keep"; only the log differs, since the detected version is returned
		// either way.
		if (version.length() >= filterVersion.length() ? version.startsWith(filterVersion) : filterVersion.startsWith(version)) {
			LOG.info(() -> "keep JRE version " + aJre.getVersion() + " as version " + version);
		} else {
			LOG.info(() -> "new JRE version " + version + " for lookup version " + aJre.getVersion());
		}

		final String osArch = getValue(jreDef, ReleaseProperty.OS_ARCH);
		final String vmVariant = getValue(jreDef, ReleaseProperty.JVM_VARIANT);

		// Any variant other than "Openj9", including a missing one, becomes HOTSPOT.
		return new Jre(
				relativeJreDir(jreDef), version, VM_VARIANT_J9.equals(vmVariant) ? JREType.J9 : JREType.HOTSPOT, toArch(osArch));
	}

	@SuppressWarnings("unused")
	public Jre toJre(final Path aJreHome) {
		// The release file is expected directly inside the given JRE home.
		return toJre(toDefMap(aJreHome.resolve("release")));
	}

	public Jre toJre(final Map<String, String> aJreDef) {
		if (aJreDef.isEmpty()) {
			return null;
		}

		final String version = StringUtils.firstNonEmpty(getValue(aJreDef, ReleaseProperty.FULL_VERSION),
				getValue(aJreDef, ReleaseProperty.JAVA_VERSION));

		final String osArch = getValue(aJreDef, ReleaseProperty.OS_ARCH);
		final String vmVariant = getValue(aJreDef, ReleaseProperty.JVM_VARIANT);

		return new Jre(relativeJreDir(aJreDef), version, VM_VARIANT_J9.equals(vmVariant) ? JREType.J9 : JREType.HOTSPOT,
				toArch(osArch));
	}

	/**
	 * Example: root /opt/app/java and home /opt/app/java/jdk-17 give "jdk-17"; homes outside the
	 * root fall back to getPathToJavaDir.
	 */
	private String relativeJreDir(final Map<String, String> aJreDef) {
		final Path jreHome = FileSystems.getDefault().getPath(getValue(aJreDef, ReleaseProperty.JAVA_HOME));
		if (jreHome.startsWith(javaRoot)) {
			return javaRoot.relativize(jreHome).toString();
		}
		LOG.log(Level.WARNING, () -> "Different directory roots for JRE home and Java installation root\n"
				+ "    - JRE home: " + jreHome + "\n"
				+ "    - Java installation root: " + javaRoot);
		return getPathToJavaDir(jreHome).toString();
	}

	/**
	 * Walks up from the parent of the home to the nearest ancestor named like the root's last
	 * element and returns the path below it, e.g. root /opt/app/java and home /mnt/x/java/jdk-17
	 * give "jdk-17"; with no such ancestor the absolute home is returned unchanged.
	 */
	private Path getPathToJavaDir(final Path aJreHome) {
		final Path javaDir = javaRoot.getFileName();
		Path parent = aJreHome;
		do {
			parent = parent.getParent();
		} while (parent != null && !javaDir.equals(parent.getFileName()));
		if (parent != null) {
			return parent.relativize(aJreHome);
		}
		return aJreHome;
	}

	public String detectJreDir(final Jre aJre) {
		// Boolean.getBoolean is true only when the system property equals "true" ignoring case, so
		// by default the exact version filter applies.
		final Map<String, String> jreDef = detectJreDefinition(aJre, Boolean.getBoolean("com.seltatix.appstart.java.latest"));
		if (jreDef.isEmpty()) {
			throw new IllegalStateException("No JRE found for Java version " + aJre.getVersion() + "!");
		}

		return getValue(jreDef, ReleaseProperty.JAVA_HOME);
	}

	/**
	 * prefer lets maps without the property pass, so a release without OS_ARCH matches any
	 * architecture; the map comparator sorts descending, so findFirst yields the highest matching
	 * version or an empty map.
	 */
	private Map<String, String> detectJreDefinition(final Jre aJre, final boolean aLatest) {
		final String version = toFilterVersion(aJre, aLatest);
		final String vmVariant = aJre.getType() == JREType.J9 ? VM_VARIANT_J9 : VM_VARIANT_HOTSPOT;
		final String vmArch = toVmArch(aJre);

		final List<Path> javaReleases = detectJavaReleases(javaRoot);
		final Map<String, String> jreDef = javaReleases.stream()
				.map(JreResolver::toDefMap)
				.filter(m -> prefer(m, ReleaseProperty.JVM_VARIANT, vmVariant))
				.filter(m -> prefer(m, ReleaseProperty.OS_ARCH, vmArch))
				.filter(m -> startsWith(m, version, ReleaseProperty.FULL_VERSION, ReleaseProperty.JAVA_VERSION))
				.sorted(JreResolver::compare)
				.findFirst()
				.orElseGet(Collections::emptyMap);
		if (!jreDef.isEmpty()) {
			LOG.info(() -> "\n"
					+ "JRE detected\n"
					+ "------------\n"
					+ toReleaseInfo(jreDef));
		}

		return jreDef;
	}


	public void deleteUnused(final Jre aJre) {
		// Two guards must both allow deletion: Java updates must be managed here and the system
		// property must be "true".
		if (InstallationLocation.getInstance().isJavaUpdateDisabled()) {
			LOG.info(() -> "deletion of unused JREs is not enabled since java updates are not managed by ExampleCorp Launcher");
			return;
		}

		if (!Boolean.getBoolean("com.seltatix.appstart.java.delete.unused")) {
			LOG.info(() -> "deletion of unused JREs is not enabled by system property 'com.seltatix.appstart.java.delete.unused'");
			return;
		}

		// Only the major version filters candidates, so every installed release of that major line
		// is considered for deletion.
		final String version = JavaVersionUtils.toMajorVersion(aJre.getVersion());
		final String vmVariant = aJre.getType() == JREType.J9 ? VM_VARIANT_J9 : VM_VARIANT_HOTSPOT;
		final String vmArch = toVmArch(aJre);

		final Set<Jre> appJres;
		try {
			// If any Installation.xml cannot be read, nothing is deleted, because the set of JREs
			// still in use is then incomplete.
			appJres = detectAppJres();
		} catch (final IllegalStateException e) {
			LOG.log(Level.WARNING, e, () -> "JREs of the installed apps are unknown, no JRE is deleted!");
			return;
		}
		if (LOG.isLoggable(Level.FINEST)) {
			logJres(appJres);
		}

		final List<Path> javaReleases = detectJavaReleases(javaRoot);
		// contains uses Jre equality, so a directory survives only when some app JRE equals the
		// Jre rebuilt from its release file.
		javaReleases.stream()
				.map(JreResolver::toDefMap)
				.filter(m -> prefer(m, ReleaseProperty.JVM_VARIANT, vmVariant))
				.filter(m -> prefer(m, ReleaseProperty.OS_ARCH, vmArch))
				.filter(m -> startsWith(m, version, ReleaseProperty.FULL_VERSION, ReleaseProperty.JAVA_VERSION))
				.map(this::toJre)
				.filter(j -> !appJres.contains(j))
				.map(Jre::getDir)
				.map(javaRoot::resolve)
				.forEach(this::deleteJreDir);
	}

	public void logJres(final Collection<Jre> aJres) {
		// Sorted ascending by version, then arch, then type, for a stable log order.
		final String appJres = aJres.stream().sorted(this::compare)
				.map(j -> "version " + j.getVersion() + " / arch: " + j.getArch().name() + " / type: " + j.getType().name())
				.collect(Collectors.joining("\n"));
		LOG.finest("\n"
				+ "app JREs\n"
				+ "--------\n"
				+ appJres);
	}

	/**
	 * A failed deletion is only logged, and the remaining directories in the stream are still
	 * processed.
	 */
	private void deleteJreDir(final Path aJreDir) {
		try {
			LOG.info(() -> "deleting JRE dir " + aJreDir);
			FileUtils.delete(aJreDir);
		} catch (final IOException e) {
			LOG.log(Level.SEVERE, e, () -> "deletion of JRE dir " + aJreDir + " failed!");
		}
	}

	/**
	 * Versions compare as plain strings, e.g. "11.0.1" sorts before "8.0"; ties fall back to enum
	 * ordinals, whose small differences cannot overflow.
	 */
	private int compare(final Jre aFirstJre, final Jre a2ndJre) {
		int result = aFirstJre.getVersion().compareTo(a2ndJre.getVersion());
		if (result != 0) {
			return result;
		}

		result = aFirstJre.getArch().ordinal() - a2ndJre.getArch().ordinal();
		if (result != 0) {
			return result;
		}

		return aFirstJre.getType().ordinal() - a2ndJre.getType().ordinal();
	}

	private Set<Jre> detectAppJres() {
		try {
			// Runs the parallel stream inside its own pool capped at 14 threads or the core count,
			// whichever is smaller; get() blocks, and a runtime exception from parsing arrives as
			// ExecutionException and is rethrown as IllegalStateException.
			return new ForkJoinPool(Math.min(Runtime.getRuntime().availableProcessors(), 14)).submit(() ->
					detectAppInstConfigs().parallelStream()
							.map(this::loadJreFromInstallation)
							.filter(Objects::nonNull)
							.distinct()
							.collect(Collectors.toSet())).get();
		} catch (final InterruptedException | ExecutionException e) {
			LOG.log(Level.SEVERE, e, () -> "Exception occured in app jre detection");
			throw new IllegalStateException("Exception occured in app jre detection!", e);
		}
	}

	/**
	 * Each direct subdirectory of the app dir counts as an app only if it holds a regular file
	 * named Installation.xml.
	 */
	private List<Path> detectAppInstConfigs() {
		final Path appDir = InstallationLocation.getInstance().getAppDir().toPath();
		try (Stream<Path> apps = Files.list(appDir)) {
			return apps
					.filter(Files::isDirectory)
					.map(d -> d.resolve("Installation.xml"))
					.filter(Files::exists)
					.filter(Files::isRegularFile)
					.collect(Collectors.toList());
		} catch (final IOException e) {
			throw new IllegalStateException("App directory " + appDir + " seems not to exist!", e);
		}
	}

	@SuppressWarnings({"OverlyBroadCatchBlock", "OverlyLongLambda"})
	private Jre loadJreFromInstallation(final Path aInstallationXml) {
		try {
			// Reads the whole file and lets InstallationConfig parse it; a null JRE is dropped by
			// the caller's nonNull filter.
			return new InstallationConfig(Files.readAllBytes(aInstallationXml)).getJre();
		} catch (IOException | SAXException e) {
			throw new IllegalStateException("Could not resolve JRE from app installation '" + aInstallationXml + "'!", e);
		}
	}

	private static String toReleaseInfo(final Map<String, String> aMap) {
		return "- home: " + getValue(aMap, ReleaseProperty.JAVA_HOME) + '\n'
				+ "- version: " + getValue(aMap, ReleaseProperty.JAVA_VERSION) + '\n'
				+ "- full version: " + getValue(aMap, ReleaseProperty.FULL_VERSION) + '\n'
				+ "- OS arch: " + getValue(aMap, ReleaseProperty.OS_ARCH) + '\n'
				+ "- JVM variant: " + getValue(aMap, ReleaseProperty.JVM_VARIANT) + '\n'
				+ "- JVM version: " + getValue(aMap, ReleaseProperty.JVM_VERSION);
	}

	/**
	 * Release files of 1.8 report i586 or amd64, later ones x86 or x86_64; e.g. X64 with version
	 * "11.0.2" gives "x86_64".
	 */
	private static String toVmArch(final Jre aJre) {
		final String version = JavaVersionUtils.toMajorVersion(aJre.getVersion());
		if (aJre.getArch() == Arch.X32) {
			return version.startsWith("1.8") ? "i586" : "x86";
		}

		return version.startsWith("1.8") ? "amd64" : "x86_64";
	}

	/**
	 * defaultString turns null into "" so the switch cannot throw; any unknown or missing value is
	 * treated as X64.
	 */
	private static Arch toArch(final String aOsArch) {
		switch (StringUtils.defaultString(aOsArch)) {
			case "i586":
			case "x86":
				return Arch.X32;
			default:
				return Arch.X64;
		}
	}

	@SuppressWarnings("SpellCheckingInspection")
	private static String toFilterVersion(final Jre aJre, final boolean aLatest) {
		final String ver = aJre.getVersion();
		if (aLatest) {
			return JavaVersionUtils.toMajorVersion(ver);
		}

		return ver.startsWith("1.8.") && !ver.startsWith("1.8.0_") ? "1.8.0_" + ver.substring(4) : ver;
	}

	@SuppressWarnings("SpellCheckingInspection")
	public static String getValue(final Path aReleaseFile, final ReleaseProperty aProperty) {
		final Map<String, String> relDef = toDefMap(aReleaseFile);
		return relDef.get(aProperty.name());
	}

	public static String getValue(final Map<String, String> aMap, final ReleaseProperty aProperty) {
		return aMap.get(aProperty.name());
	}

	@SuppressWarnings("FromClauseCanBeSimplified")
	private static boolean prefer(final Map<String, String> aMap, final ReleaseProperty aProperty, final String aValue) {
		final String value = aMap.get(aProperty.name());
		return ((value == null) || value.equals(aValue));
	}

	/**
	 * Uses the first listed property the map contains, e.g. FULL_VERSION before JAVA_VERSION; if
	 * none is present the empty fallback is a prefix of every filter, so the map passes.
	 */
	private static boolean startsWith(final Map<String, String> aMap, final String aPrefix,
			final ReleaseProperty... aProperties) {
		final String value = Arrays.stream(aProperties)
				.filter(p -> aMap.containsKey(p.name()))
				.map(p -> aMap.get(p.name()))
				.findFirst()
				.orElse("");
		return value != null && (aPrefix.length() <= value.length() ? value.startsWith(aPrefix) : aPrefix.startsWith(value));
	}

	@SuppressWarnings("SpellCheckingInspection")
	private static int compare(final Map<String, String> aFirst, final Map<String, String> a2nd) {
		final ReleaseProperty[] properties = {
				ReleaseProperty.FULL_VERSION,
				ReleaseProperty.JAVA_VERSION,
				ReleaseProperty.JVM_VERSION
		};
		for (final ReleaseProperty property : properties) {
			final Integer result = compareEntry(a2nd, aFirst, property);
			if (result != null && result != 0) {
				return result;
			}
		}

		return 0;
	}

	private static Integer compareEntry(final Map<String, String> aFirst, final Map<String, String> a2nd,
			final ReleaseProperty aProperty) {
		final String firstValue = aFirst.get(aProperty.name());
		final String secondValue = a2nd.get(aProperty.name());
		if (firstValue == null || secondValue == null) {
			return null;
		}

		return VersionUtils.compare(firstValue, secondValue);
	}

	@SuppressWarnings("SpellCheckingInspection")
	private static List<Path> detectJavaReleases(final Path aPath) {
		final Path releaseFile = aPath.resolve("release");
		if (Files.exists(releaseFile) && !Files.isDirectory(releaseFile)) {
			return Collections.singletonList(releaseFile);
		}

		try (Stream<Path> dirs = Files.list(aPath)) {
			return dirs
					.filter(Files::isDirectory)
					.filter(p-> !Files.isSymbolicLink(p))
					.map(JreResolver::detectJavaReleases)
					.flatMap(Collection::stream)
					.collect(Collectors.toList());
		} catch (final IOException e) {
			throw new IllegalStateException("Could not detect jre release files in directory '" + aPath + "'!", e);
		}
	}

	/**
	 * Each line is split at its first '=' and all quotes are stripped from the value, e.g.
	 * JAVA_VERSION="17.0.2" gives 17.0.2; a duplicate key makes toMap throw IllegalStateException,
	 * and a line without '=' throws from substring.
	 */
	public static Map<String, String> toDefMap(final Path aReleaseFile) {
		try {
			final String content = new String(Files.readAllBytes(aReleaseFile), StandardCharsets.UTF_8);
			@SuppressWarnings("StringSplitterDelimiter")
			final Map<String, String> result = Arrays.stream(EOL_SPLITTER.split(content))
					.collect(Collectors.toMap(p -> p.substring(0, p.indexOf('=')),
							p -> p.substring(p.indexOf('=') + 1).replace("\"", "")));

			// Always overwritten with the file's own directory, so the recorded home follows where
			// the file was found.
			result.put(ReleaseProperty.JAVA_HOME.name(), aReleaseFile.getParent().toString());

			if (!result.containsKey(ReleaseProperty.JVM_VARIANT.name())) {
				result.put(ReleaseProperty.JVM_VARIANT.name(), detectVmVariant(aReleaseFile));
			}

			LOG.finest(() -> "\n"
					+ ">>> load detected JRE release file <<<\n"
					+ toReleaseInfo(result));

			return result;
		} catch (final IOException e) {
			throw new IllegalStateException("Could not read release file '" + aReleaseFile + "'!", e);
		}
	}

	@SuppressWarnings("SpellCheckingInspection")
	private static String detectVmVariant(final Path aReleaseFile) {
		final Path jreRoot = aReleaseFile.getParent();
		Path j9vmDir = jreRoot.resolve("bin/j9vm");
		if (Files.exists(j9vmDir)) {
			return VM_VARIANT_J9;
		}

		j9vmDir = jreRoot.resolve("jre/bin/j9vm");
		if (Files.exists(j9vmDir)) {
			return VM_VARIANT_J9;
		}

		return VM_VARIANT_HOTSPOT;
	}

}
