package com.seltatix.client.distribution.util;

import java.io.File;

/**
 * Singleton implementation, which contains the current temporary directory.
 */
public final class TempDirectory {
    private static TempDirectory instance = null;

    private final File systemDirectory = new File(System.getProperty("java.io.tmpdir"));
    private File directory;

    /**
     * Private constructor, avoid direct creation.
     */
    private TempDirectory() {
    }

    public static TempDirectory getInstance() {
        if (instance == null) createInstance();
        return instance;
    }

    /**
     * Factory method for synchronized access to this singleton class. Do not instantiate another instance even if several
     * threads call at the same time!
     */
    private static synchronized void createInstance() {
        if (instance == null) instance = new TempDirectory();
    }

    /**
     * Gets the temporary directory.
     *
     * @return temporary directory
     */
    public File getDirectory() {
        if (directory == null) return systemDirectory;
        else return directory;
    }

    /**
     * Sets the temporary directory.
     *
     * @param aDirectory temporary directory to set
     */
    public void setDirectory(final File aDirectory) {
        directory = aDirectory;
    }
}
