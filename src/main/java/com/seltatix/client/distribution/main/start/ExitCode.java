package com.seltatix.client.distribution.main.start;

enum ExitCode {
    /** No error - everything fine */
    OK(0),
    /** Help shown */
    HELP(1),
    /** The given DNLP URL is invalid */
    INVALID_DNLP_URL(9),
    /** The given app start URL is invalid */
    APP_START_URL_INVALID_FORMAT(20),
    /** The app-id part of the URL is unknown. The app has to be installed first! */
    APP_START_URL_UNKNOWN_APP_ID(21),
    /** The launcher update failed */
    LAUNCHER_UPDATE_FAILED(80, true),
    /** Error while parsing command line arguments */
    CLI_PARSE_ERROR(90),
    /** Uncaught exception */
    UNCAUGHT_EXCEPTION(98, true),
    /** Unknown error */
    UNKNOWN_ERROR(99, true);

    private final int value;

    private final boolean logACLs;

    ExitCode(int aValue) {
        this(aValue, false);
    }

    ExitCode(int aValue, boolean aLogACLs) {
        value = aValue;
        logACLs = aLogACLs;
    }

    public int getValue() {
        return value;
    }

    /**
     * @return true if the currently active ACLs should be logged for this exit code, false if not. This value is
     * set for error exit codes.
     */
    public boolean isLogACLs() {
        return logACLs;
    }
}
