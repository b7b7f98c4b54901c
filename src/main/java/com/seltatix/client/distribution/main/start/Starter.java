/*
 * Installs, updates and launches the application described by a DNLP file. Command-line arguments
 * are first turned into a start strategy. For the chosen DNLP address, a Starter works in an
 * installation folder named by a hash of that address. It compares the remote DNLP header with the
 * stored copy to pick NEW, CHANGED or UNCHANGED, and maps that state to an InstallationAction for
 * InstallationConfigUpdater. It then saves Installation.xml if anything changed, releases the
 * folder lock, creates desktop and start-menu links, and runs the application through AppRunner. A
 * NewCodeBaseException restarts this cycle with a fresh Starter for the new address, while errors
 * end in exit, which logs diagnostics and calls System.exit.
 */
package com.seltatix.client.distribution.main.start;

import com.seltatix.client.distribution.config.DNLPConfig;
import com.seltatix.client.distribution.config.SystemInfo;
import com.seltatix.client.distribution.main.AppRunner;
import com.seltatix.client.distribution.main.DirectoryLock;
import com.seltatix.client.distribution.main.ExternalContent;
import com.seltatix.client.distribution.main.JarLoader;
import com.seltatix.client.distribution.main.JarLoader.JarAction;
import com.seltatix.client.distribution.main.LogFileCreator;
import com.seltatix.client.distribution.main.ProgressSplash;
import com.seltatix.client.distribution.main.config.InstallationConfig;
import com.seltatix.client.distribution.main.config.InstallationConfigUpdater;
import com.seltatix.client.distribution.main.config.InstallationConfigUpdater.InstallationAction;
import com.seltatix.client.distribution.main.config.InstallationLocation;
import com.seltatix.client.distribution.main.config.LauncherConfig;
import com.seltatix.client.distribution.util.AclUtils;
import com.seltatix.client.distribution.util.CmdUtils;
import com.seltatix.client.distribution.util.DownloadUtils;
import com.seltatix.client.distribution.util.FileUtils;
import com.seltatix.client.distribution.util.HashUtils;
import com.seltatix.client.distribution.util.HttpException;
import com.seltatix.client.distribution.util.HttpHeader;
import com.seltatix.client.distribution.util.LoggerConfig;
import com.seltatix.client.distribution.util.WindowsConfig;
import mslinks.ShellLink;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.Thread.UncaughtExceptionHandler;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.cli.AlreadySelectedException;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.xml.sax.SAXException;

/**
 * Starts the Java application by calling main class.
 */
public final class Starter {

    /**
     * Assigned in the static block, only after the default locale and log level have been set.
     */
    private static final Logger LOG;

    private static final String DNLP_OPT = "d";

    private static final String CMD_URI_OPT = "c";

    private static final String CMD_URI_LONG_OPT = "cmd-url";

    /**
     * Name of the local copy of the DNLP kept inside each installation folder; it is compared
     * against the remote file on every start.
     */
    private static final String LOCAL_DNLP = "App.dnlp";

    /**
     * Subfolder of the programs menu used both for the user entry and when looking for a common
     * entry.
     */
    private static final String SELTATIX_DIR = "SELTATIX AG";

    /**
     * If this file is missing, the installation folder is treated as inconsistent and its contents
     * are cleared.
     */
    static final String APP_INSTALLATION_XML = "Installation.xml";

    /**
     * Set at the very start of main so that exit can show or write everything logged, including
     * argument parsing.
     */
    private static LoggerConfig.LogCollection logCollection;

    /**
     * Not final: a file: DNLP that names a different address replaces it, and initAppConfig must
     * then run again to recompute dnlpHash and installationFolder.
     */
    private String dnlpName;

    /**
     * Hex hash of dnlpName used as the folder name, so each distinct DNLP address gets its own
     * installation and the same address reuses it across runs.
     */
    private String dnlpHash;

    private File installationFolder;

    private DNLPConfig dnlp;

    private InstallationConfig installation;

    private JarLoader jarLoader;

    /**
     * Taken in loadConfig0 and released by unlock, both before the application runs and before a
     * restart on a new codebase.
     */
    private DirectoryLock appLock;

    static {
        // Runs before LOG is created, so logging starts at FINEST; parseDnlpFromCLI may later
        // lower the level.
        Locale.setDefault(Locale.ENGLISH);
        LoggerConfig.setLevel(Level.FINEST);
        LOG = Logger.getLogger(Starter.class.getSimpleName());
    }

    /**
     * Trims the address and derives the hash and folder from it; loading the configuration happens
     * later, in loadConfig.
     */
    private Starter(final String aDnlp) {
        dnlpName = StringUtils.trim(aDnlp);
        initAppConfig();
    }

    /**
     * The default handler is installed first so that an exception in any thread ends the process
     * through exit with UNCAUGHT_EXCEPTION.
     */
    public static void main(final String... aArgs) {
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
        logCollection = LoggerConfig.collectLogs();
        try {
            final StartStrategy startStrategy = parseDnlpOptions(aArgs);
            startStrategy.start();
        } catch (final Exception e) {
            // Also reached by IllegalStateException thrown from loadConfig or saveConfig during
            // the start cycle.
            LOG.log(Level.SEVERE, e, () -> "Could not start application!");
            exit(ExitCode.UNKNOWN_ERROR);
        }
    }

    static void showHomeAndExit() {
        ExternalContent.open(LauncherConfig.getInstance().getUpdateURL());
        exit(ExitCode.OK);
    }

    /**
     * Because exit terminates the JVM, the null initial value is never handed back to main.
     */
    private static StartStrategy parseDnlpOptions(final String... aArgs) {
        StartStrategy startStrategy = null;
        try {
            logArgs(aArgs);
            startStrategy = parseDnlpFromCLI(aArgs);
        } catch (final Exception e) {
            LOG.log(Level.SEVERE, "Could not parse DNLP URL!", e);
            exit(ExitCode.CLI_PARSE_ERROR);
        }

        return startStrategy;
    }

    private static StartStrategy parseDnlpFromCLI(final String... aArgs) {
        if (aArgs.length == 0) {
            // return options
            return new ShowHelpStartStrategy();
        } else if (aArgs.length == 1 && !aArgs[0].startsWith("-")) {
            LoggerConfig.setLevel(Level.INFO); // default for simple appstart
            return new DnlpUrlStartStrategy(aArgs[0]); // the single argument is the URL to the DNLP file
        }

        final CommandLine cmd = CmdUtils.parseArguments(Starter::getOptions, aArgs);
        // exit does not return, so cmd is non-null and help was not requested in the code below.
        if (cmd == null || cmd.hasOption('?')) {
            LOG.info(getHelpText());
            // return options
            exit(ExitCode.HELP);
        }

        // configure Logger
        CmdUtils.configureLogLevel(cmd);
        // Log level and log file are configured before the strategy is chosen, so the strategy
        // already logs with them.
        AppRunner.configureLogFile(cmd);

        // -? , -d and -c share one OptionGroup, so at most one of them is present; -c is checked
        // before -d.
        if (cmd.hasOption(CMD_URI_OPT)) {
            return new AppStartUriStartStrategy(cmd.getOptionValue(CMD_URI_OPT));
        }

        // configure DNLP source
        return new DnlpUrlStartStrategy(cmd.getOptionValue(DNLP_OPT));
    }

    /**
     * Entry point of third party Java application start process.
     * @param aDnlp
     *            the argument (usually the first) given on CLI must be a valid uri to DNLP file.
     */
    static void start(final String aDnlp, final String... aArguments) {
        // Each pass uses one Starter; a codebase change replaces it and loops again, and only a
        // normal application run leaves the loop.
        Starter appStart = new Starter(aDnlp);
        while (true) {
            try {
                ProgressSplash.getInstance().start(4);

                // load app-config and sync app (download content if needs)
                final InstallationAction action = appStart.loadConfig();
                LOG.info(
                        () -> {return "installation action: '" + action.name() + '\'';});

                // Installation.xml is rewritten only when the updater reports a change.
                final boolean updated = InstallationConfigUpdater.update(appStart.getInstallation(), appStart.getDnlp(),
                        appStart.getJarLoader(), action);
                ProgressSplash.getInstance().addProgress();

                if (updated) {
                    appStart.saveConfig();
                }

                appStart.unlock(); // release the installation folder lock before starting the application
                ProgressSplash.getInstance().addProgress();
                appStart.createDesktopLink();
                appStart.createMenuEntry();
                ProgressSplash.getInstance().maxProgress();

                // start the application classes
                final int exitCode = AppRunner.start(appStart.installationFolder, appStart.getInstallation(), aArguments);
                LOG.log(exitCode == 0 ? Level.INFO : Level.SEVERE,
                        () -> {return "Application ends with exit code '" + exitCode + "'!";});
                break;
            } catch (final NewCodeBaseException e) {
                // The old folder is released and deleted because the new address hashes to a
                // different folder; the lock is always held here, since both throw points lie
                // after the lock is taken in loadConfig0.
                appStart.unlock();
                appStart.delete();
                LOG.warning(() -> {return "App location changed from '" + aDnlp + "' to '" + e.getNewDNLPAddress() + "'!";});
                appStart = new Starter(e.getNewDNLPAddress());
            }
        }
    }

    static void exit(final ExitCode aExitCode) {
        Starter.exit(aExitCode, null);
    }

    /**
     * Terminates the JVM. System info is logged on any error or at FINE and finer. User groups are
     * logged at SEVERE for exit codes that ask for it, otherwise only at FINEST. On error the
     * collected log is shown; on success it is written to a file only at FINEST. The splash is
     * stopped before System.exit.
     */
    static void exit(final ExitCode aExitCode, final String aDnlpName) {
        LOG.log(aExitCode == ExitCode.OK ? Level.INFO : Level.SEVERE,
                () -> {return "AppStart ends with exit code '" + aExitCode.getValue() + "' (" + aExitCode.name() + ")!";});

        // Lower intValue means more verbose: at INFO (800) a successful exit skips this, since
        // FINE is 500.
        if (aExitCode != ExitCode.OK || LoggerConfig.getLevel().intValue() <= Level.FINE.intValue()) {
            SystemInfo.getInstance().logConfig();
        }

        if (aExitCode.isLogACLs()) {
            AclUtils.logUserGroups(Level.SEVERE);
        } else if (LoggerConfig.getLevel().intValue() <= Level.FINEST.intValue()) {
            AclUtils.logUserGroups();
        }

        if (aExitCode != ExitCode.OK) {
            LogFileCreator.showLog(logCollection, getLogPrefix(aDnlpName));
        } else if (LoggerConfig.getLevel().intValue() <= Level.FINEST.intValue()) {
            LogFileCreator.createLogFile(logCollection, getLogPrefix(aDnlpName));
        }
        ProgressSplash.getInstance().stop();
        System.exit(aExitCode.getValue());
    }

    private static String getLogPrefix(final String aDnlpName) {
        if (StringUtils.isBlank(aDnlpName)) {
            return Starter.class.getSimpleName();
        }

        final String name = aDnlpName.toLowerCase();
        final int start = name.lastIndexOf('/') + 1;
        int end = name.lastIndexOf(".dnlp");
        if (end < 0) {
            end = name.length();
        }
        return Starter.class.getSimpleName() + '-' + name.substring(start, end) + '-';
    }

    /**
     * The supplier is only evaluated if INFO is enabled; each argument is listed with its index in
     * quotes.
     */
    private static void logArgs(final String... aArgs) {
        LOG.info(() -> {
            return aArgs.length + " given Arguments:\n" + IntStream.range(0, aArgs.length)
                    .mapToObj(aIdx -> "      [" + aIdx + "] = '" + aArgs[aIdx] + '\'').collect(Collectors.joining("\n"));
        });
    }

    /**
     * Renders the help into a UTF-8 buffer under the command name "SeltatixAppStart.exe", with a
     * leading blank line.
     */
    private static String getHelpText() {
        final HelpFormatter formatter = new HelpFormatter();
        final ByteArrayOutputStream out = new ByteArrayOutputStream(2048);
        final PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));

        writer.println();
        formatter.printHelp(writer, formatter.getWidth(), "SeltatixAppStart.exe", null, getOptions(), formatter.getLeftPadding(),
                formatter.getDescPadding(), null);
        // The PrintWriter buffers, so without this flush the byte buffer could still be empty.
        writer.flush();

        try {
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (final UnsupportedEncodingException e) {
            LOG.log(Level.SEVERE, e, () -> {
                return "Could not encode CLI help text!";
            });
            return "";
        }
    }

    /**
     * Used both as the parser's option supplier and for the help text, so both always see the same
     * options.
     */
    private static Options getOptions() {
        final Options options = new Options();
        options.addOptionGroup(getRequiredOptions());
        options.addOptionGroup(CmdUtils.getLogOptionGroup());
        options.addOptionGroup(AppRunner.getLogFileOptions());
        return options;
    }

    /**
     * The group is required, so the parser demands one of help, dnlp or cmd-url.
     */
    private static OptionGroup getRequiredOptions() {
        final OptionGroup required = new OptionGroup();
        required.setRequired(true);

        final Option help = new Option("?", "help", false, "Prints this message");
        required.addOption(help);
        required.addOption(new Option(DNLP_OPT, "dnlp", true, "the DNLP to start"));
        required.addOption(new Option(CMD_URI_OPT, CMD_URI_LONG_OPT, true, "the appstart uri to launch"));

        try {
            required.setSelected(help); // this will show the help text if non of the other options was specified
        } catch (final AlreadySelectedException e) {
            // ignore, nothing else has been selected yet
        }
        return required;
    }

    /**
     * I/O and XML errors become IllegalStateException, which ends in main's UNKNOWN_ERROR path;
     * NewCodeBaseException passes through to the loop in start.
     */
    private InstallationAction loadConfig() throws NewCodeBaseException {
        try {
            return loadConfig0();
        } catch (IOException | SAXException e) {
            throw new IllegalStateException("Could not load application!", e);
        }
    }

    private InstallationAction loadConfig0() throws IOException, SAXException, NewCodeBaseException {
        installationFolder.mkdirs();
        // The lock is taken before the folder is inspected or cleared.
        appLock = DirectoryLock.newLock(installationFolder);

        // this is an inconsistent state -> clear contents
        if (FileUtils.notExists(installationFolder.toPath().resolve(APP_INSTALLATION_XML))) {
            // Clearing also removes any stale App.dnlp, so checkDnlp then reports NEW; the lock
            // file is passed along with the folder.
            FileUtils.deleteDirContent(installationFolder.toPath(), appLock.getLockFile());
        }

        // get current DNLP file state
        ChangeState dnlpState = checkDnlp();

        if (dnlpState == ChangeState.NEW) {
            final URL url = new URL(dnlpName);
            dnlp = new DNLPConfig(dnlpName, DownloadUtils.download(url));

            final String name = Strings.CS.appendIfMissing(dnlp.getCodebase().trim(), "/") + dnlp.getDNLPName().trim();
            if (Strings.CS.equals(url.getProtocol(), "file") && !Strings.CS.equals(dnlpName, name)) {
                dnlpName = name;
                initAppConfig();
                dnlpState = checkDnlp();
                deleteTempDnlp(url);
            }
        }

        LOG.log(Level.INFO, "DNLP file status: {0}", dnlpState);

        // For NEW this uses dnlp set above; otherwise it loads Installation.xml from the folder.
        installation = createInstallationConfig(dnlpState);
        // JARs are resolved against the installation codebase and stored under "content" in the
        // installation folder.
        jarLoader = new JarLoader(installation.getCodebase(), installationFolder.toPath().resolve("content"));

        // choose strategy
        switch (dnlpState) {
            case CHANGED:
                return dnlpChanged();
            case UNCHANGED:
                return dnlpUnchanged();
            case NEW:
                return dnlpNew();
            default:
                throw new IllegalStateException("Unsupported DNLP state '" + dnlpState + "'!");
        }
    }

    /**
     * A failure here is only logged, so the start continues.
     */
    private void deleteTempDnlp(final URL aLocalDnlp) {
        try {
            Files.delete(Paths.get(aLocalDnlp.toURI()));
        } catch (IOException | URISyntaxException e) {
            LOG.log(Level.SEVERE, e, () -> {
                return "Could not delete temp dnlp file '" + aLocalDnlp + "'!";
            });
        }
    }

    private void initAppConfig() {
        dnlpHash = HashUtils.hexHash(dnlpName);
        installationFolder = new File(InstallationLocation.getInstance().getAppDir(), dnlpHash);
    }

    /**
     * Failure is logged and rethrown, ending in main's UNKNOWN_ERROR path.
     */
    private void saveConfig() {
        final Path config = installationFolder.toPath().resolve(APP_INSTALLATION_XML).normalize().toAbsolutePath();
        try {
            FileUtils.save(config.toFile(), installation.create());
        } catch (final IOException e) {
            LOG.log(Level.SEVERE, () -> {
                return "Could not save " + APP_INSTALLATION_XML + " of application '" + dnlpName + "'!";
            });
            throw new IllegalStateException("Could not save installation configuration!", e);
        }
    }

    /**
     * Failure is only logged, so the restart on the new address still proceeds.
     */
    private void delete() {
        if (installationFolder != null) {
            try {
                FileUtils.delete(installationFolder);
            } catch (final IOException e) {
                LOG.log(Level.WARNING, e, () -> {
                    return "Could not delete app folder '" + dnlpHash + "' of DNLP '" + dnlpName + "'!";
                });
            }
        }
    }

    private void unlock() {
        appLock.unlock();
    }

    /**
     * Skipped when disabled in the launcher config, when a link with the same name exists on the
     * common desktop, or when the user desktop is unknown; I/O errors are logged, never thrown.
     */
    private void createDesktopLink() {
        if (LauncherConfig.getInstance().isCreateDesktopLinkDisabled()) {
            LOG.finest(() -> {
                return "Creating desktop link disabled";
            });
            return;
        }

        // '\' and '/' are path separators, so the title "Sales/Reports" becomes
        // "Sales-Reports.lnk".
        final String linkName = StringUtils.replaceChars(installation.getTitle(), "\\/", "--") + ".lnk";
        if (hasCommonDesktopLink(linkName)) {
            LOG.finest(() -> {
                return "Not creating desktop link since common desktop link exists";
            });
            return;
        }

        final Path desktop = WindowsConfig.getInstance().getUserDesktop();
        if (desktop == null) {
            LOG.finest(() -> {
                return "Not creating desktop link since user desktop not found in Windows registry";
            });
            return;
        }

        try {
            createLink(desktop.resolve(linkName));
            LOG.finest(() -> {
                return "desktop link created";
            });
        } catch (final IOException e) {
            LOG.log(Level.SEVERE, e, () -> {
                return "Could not create desktop link to application '" + dnlpName + "'!";
            });
        }
    }

    private boolean hasCommonDesktopLink(final String aLinkName) {
        final Path commonDesktop = WindowsConfig.getInstance().getCommonDesktop();
        // An unknown common desktop counts as having no common link, so a user link is created.
        if (commonDesktop == null) {
            LOG.finest(() -> {
                return "Common desktop not found in Windows registry";
            });
            return false;
        }

        final Path commonLink = commonDesktop.resolve(aLinkName);
        return FileUtils.exists(commonLink);
    }

    /**
     * Same rules as createDesktopLink, but the entry goes into the SELTATIX AG subfolder of the
     * programs menu.
     */
    private void createMenuEntry() {
        if (LauncherConfig.getInstance().isCreateMenuEntryDisabled()) {
            LOG.finest(() -> {
                return "Creating menu item disabled";
            });
            return;
        }

        final String linkName = StringUtils.replaceChars(installation.getTitle(), "\\/", "--") + ".lnk";
        if (hasCommonMenuEntry(linkName)) {
            LOG.finest(() -> {
                return "Not creating Windows program start menu entry since common menu entry exists";
            });
            return;
        }

        final Path menu = WindowsConfig.getInstance().getUserProgramsMenu();
        if (menu == null) {
            LOG.finest(() -> {
                return "Not creating program start menu entry since user menu not found in Windows registry";
            });
            return;
        }

        final Path link = menu.resolve(SELTATIX_DIR).resolve(linkName);
        try {
            // The SELTATIX AG subfolder may not exist yet, and the link cannot be saved without
            // it.
            Files.createDirectories(link.getParent());
            createLink(link);
            LOG.finest(() -> {
                return "menu entry created";
            });
        } catch (final IOException e) {
            LOG.log(Level.SEVERE, e, () -> {
                return "Could not create menu entry for application '" + dnlpName + "'!";
            });
        }
    }

    private boolean hasCommonMenuEntry(final String linkName) {
        final Path commonMenu = WindowsConfig.getInstance().getCommonProgramsMenu();
        if (commonMenu == null) {
            LOG.finest(() -> {return "Common programs start menu not found in Windows registry";});
            return false;
        }

        final Path commonMenuEntry = commonMenu.resolve(SELTATIX_DIR).resolve(linkName);
        return FileUtils.exists(commonMenuEntry);
    }

    private void createLink(final Path aFile) throws IOException {
        final Path exe = FileSystems.getDefault().getPath(".").resolve("SeltatixAppStart.exe").normalize().toAbsolutePath();
        final String cmdArgs = "-d " + Strings.CS.appendIfMissing(installation.getCodebase().trim(), "/") + installation.getDNLPName();
        LOG.finest(() -> {return "Creating desktop link '" + aFile + "' calling '" + exe + "' with arguments '" + cmdArgs + "'.";});
        final ShellLink sl = ShellLink.createLink(exe.toString()).setCMDArgs(cmdArgs).setWorkingDir((exe.getParent().toString()))
                .saveTo(aFile.toString());
        LOG.info(() -> {return "link '" + sl + "' created";});
    }

    /**
     * An unreadable local copy is deleted and the install falls back to dnlpNew. Otherwise the
     * remote DNLP is downloaded to a temp file. A changed codebase or DNLP name aborts with
     * NewCodeBaseException; otherwise the temp file replaces the local copy.
     */
    private InstallationAction dnlpChanged() throws IOException, SAXException, NewCodeBaseException {
        // check DNLPs for changes
        final File currentDnlp = new File(installationFolder, LOCAL_DNLP);
        final DNLPConfig currentConfig;
        try {
            currentConfig = new DNLPConfig(LOCAL_DNLP, FileUtils.load(currentDnlp));
        } catch (SAXException | IOException e) {
            LOG.log(Level.WARNING, "local DNLP file broken, try to recover...", e);
            currentDnlp.delete();
            return dnlpNew();
        }

        final File tempDnlp = DownloadUtils.downloadTempFile(new URL(dnlpName));
        final DNLPConfig newConfig = new DNLPConfig(dnlpName, FileUtils.load(tempDnlp));

        if (!Strings.CS.equals(currentConfig.getCodebase(), newConfig.getCodebase())
                || !Strings.CS.equals(currentConfig.getDNLPName(), newConfig.getDNLPName())) {
            throw new NewCodeBaseException(newConfig.getCodebase(), newConfig.getDNLPName());
        }

        // codebase and DNLP name did not change
        FileUtils.copy(tempDnlp, currentDnlp);

        if (!FileUtils.simpleDelete(tempDnlp)) {
            LOG.log(Level.WARNING, () -> {return "Could not delete temp DNLP file '" + tempDnlp.toPath() + "'!";});
        }

        // UPDATE is chosen only when the config JAR entry is unchanged and jarLoader reports
        // JarAction.NONE for it; otherwise the result is REBUILD.
        dnlp = newConfig;
        return Objects.equals(currentConfig.getConfigJar(), newConfig.getConfigJar()) && requieresConfigJarUpdate() == JarAction.NONE // Different CONFIG-JAR -> meta inf must be updated
                ? InstallationAction.UPDATE // config jar unchanged -> only invalid jars will be added
                : InstallationAction.REBUILD; // config jar changed -> rebuild the installation
    }

    /**
     * Downloads directly into App.dnlp; also reached from dnlpChanged when the local copy cannot
     * be parsed.
     */
    private InstallationAction dnlpNew() throws IOException, SAXException {
        installationFolder.mkdirs();

        final File dnlpFile = new File(installationFolder, LOCAL_DNLP);
        DownloadUtils.download(new URL(dnlpName), dnlpFile);
        dnlp = new DNLPConfig(LOCAL_DNLP, FileUtils.load(dnlpFile));
        return InstallationAction.CREATE; // installation.xml does not exits -> create new
    }

    /**
     * No download is made: the stored copy is current, because its header matched the remote one.
     */
    private InstallationAction dnlpUnchanged() throws SAXException, IOException {
        // use local DNLP file to get actual snapshots
        dnlp = new DNLPConfig(LOCAL_DNLP, FileUtils.load(new File(installationFolder, LOCAL_DNLP)));
        return requieresConfigJarUpdate() == JarAction.NONE // must meta inf be updated?
                ? InstallationAction.UPDATE_SNAPSHOTS // applies modified snapshots marked as invalid
                : InstallationAction.REBUILD; // reload all invalid jars
    }

    /**
     * Checks the config JAR named in the installation config, not the one in the DNLP.
     */
    private JarAction requieresConfigJarUpdate() {
        return jarLoader.checkForUpdate(installation.getConfigJar());
    }

    private InstallationConfig createInstallationConfig(final ChangeState aState) throws IOException, SAXException {
        return aState == ChangeState.NEW ? new InstallationConfig(dnlp.getCodebase())
                : new InstallationConfig(FileUtils.load(new File(installationFolder, APP_INSTALLATION_XML)));
    }

    private ChangeState checkDnlp() throws IOException, NewCodeBaseException {
        final File localDnlp = new File(installationFolder, LOCAL_DNLP);
        try {
            return checkChanged(new URL(dnlpName), localDnlp);
        } catch (final HttpException e) {
            final URL exURL = e.getURL();
            if (e.isRedirection() && Strings.CI.equals(exURL.getProtocol(), "http")) {
                final URL url = new URL("https", exURL.getHost(), exURL.getPort(), exURL.getFile());
                final String newDnlp = url.toString();
                throw new NewCodeBaseException(StringUtils.substringBeforeLast(newDnlp, "/"), StringUtils.substringAfterLast(newDnlp, "/"));
            }
            throw e;
        }
    }

    /**
     * With no local copy, the local header is null, which yields NEW.
     */
    private static ChangeState checkChanged(final URL aSource, final File aDestination) throws IOException {
        return checkChanged(aSource, FileUtils.exists(aDestination) ? DownloadUtils.getHeader(aDestination.toURI().toURL()) : null);
    }

    private static ChangeState checkChanged(final URL aSource, final HttpHeader aLocalHeader) throws IOException {
        return checkChanged(DownloadUtils.getHeader(aSource), aLocalHeader);
    }

    /**
     * Decides purely by HttpHeader equality: a missing local header means NEW, an equal one
     * UNCHANGED, anything else CHANGED.
     */
    private static ChangeState checkChanged(final HttpHeader aSourceHeader, final HttpHeader aLocalHeader) {
        LOG.info(() -> {
            return "comparing headers....\n    source  => " + aSourceHeader + "\n    local   => " + aLocalHeader;
        });

        if (aLocalHeader == null) {
            return ChangeState.NEW;
        }
        return Objects.equals(aSourceHeader, aLocalHeader) ? ChangeState.UNCHANGED : ChangeState.CHANGED;
    }

    static String toDNLPAddress(final String aCodebase, final String aDnlp) {
        final StringBuilder result = new StringBuilder(aCodebase.length() + aDnlp.length() + 1);
        result.append(aCodebase.trim());
        if (result.charAt(result.length() - 1) != '/') {
            result.append('/');
        }
        result.append(aDnlp.trim());
        return result.toString();
    }

    /**
     * dnlp, jarLoader and installation are null until loadConfig has run.
     */
    public DNLPConfig getDnlp() {
        return dnlp;
    }

    public JarLoader getJarLoader() {
        return jarLoader;
    }

    public InstallationConfig getInstallation() {
        return installation;
    }

    /**
     * Only exact tokens "-c" or "--cmd-url" count; "--cmd-url=x" is not recognised.
     */
    public static boolean isAppStartUriParameterPresent(final String[] aArgs) {
        if(aArgs == null || aArgs.length == 0) {
            return false;
        }
        final String shortOpt = "-" + CMD_URI_OPT;
        final String longOpt = "--" + CMD_URI_LONG_OPT;
        for (String arg : aArgs) {
            if(arg.equals(shortOpt) || arg.equals(longOpt)) {
                return true;
            }
        }
        return false;
    }

    /**
     * NEW means there is no local DNLP copy yet.
     */
    private enum ChangeState {
        NEW, CHANGED, UNCHANGED
    }

    /**
     * Checked, so start must handle it; it carries the joined address used to build the next
     * Starter.
     */
    private static class NewCodeBaseException extends Exception {

        private final String newDNLPAddress;

        public NewCodeBaseException(final String aCodebase, final String aDnlp) {
            super("New DNLP address! (codebase='" + aCodebase + "' / dnlp='" + aDnlp + "')");
            newDNLPAddress = toDNLPAddress(aCodebase, aDnlp);
        }

        public String getNewDNLPAddress() {
            return newDNLPAddress;
        }
    }

    /**
     * Any uncaught throwable in any thread ends the whole process.
     */
    private static class ExceptionHandler implements UncaughtExceptionHandler {
        @Override
        public void uncaughtException(final Thread aThread, final Throwable aException) {
            LOG.log(Level.SEVERE, aException, () -> {return "Exception occurred in thread '" + aThread.getName() + "'!";});
            exit(ExitCode.UNCAUGHT_EXCEPTION);
        }
    }
}
