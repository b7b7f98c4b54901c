package com.seltatix.dnlp.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The folders of the current user: {@code SELTATIX/AppStart/{log,locks,temp}} under the user's local application
 * data folder ({@code LOCALAPPDATA}), else under the user's home. The launcher and the apps it starts share them.
 */
public final class UserLocation {
    private static UserLocation instance;

    private final Path mainDir;

    private UserLocation() {
        String localAppData = System.getenv("LOCALAPPDATA");
        Path userDir = localAppData != null && !localAppData.isEmpty()
            ? Paths.get(localAppData)
            : Paths.get(System.getProperty("user.home"));
        mainDir = userDir.resolve("SELTATIX").resolve("AppStart");
    }

    public static UserLocation getInstance() {
        if (instance == null) {
            createInstance();
        }
        return instance;
    }

    private static synchronized void createInstance() {
        if (instance == null) {
            instance = new UserLocation();
        }
    }

    public Path getLogDir() {
        return getDir("log");
    }

    public Path getLocksDir() {
        return getDir("locks");
    }

    public Path getTempDir() {
        return getDir("temp");
    }

    private Path getDir(String aName) {
        Path dir = mainDir.resolve(aName);
        try {
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new IllegalStateException("Could not create directory '" + dir + "'!", e);
        }
    }
}
