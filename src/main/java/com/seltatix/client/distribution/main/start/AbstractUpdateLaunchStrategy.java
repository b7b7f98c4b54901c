package com.seltatix.client.distribution.main.start;

import com.seltatix.client.distribution.main.Updater;
import com.seltatix.client.distribution.main.config.LauncherConfig;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Common parent class which first updates the launcher (i.e. this jar) and then calls {@link #startAfterUpdate()}.
 *
 */
abstract class AbstractUpdateLaunchStrategy implements StartStrategy {
    @Override
    public void start() {
        updateLauncher();
        startAfterUpdate();
    }

    private void updateLauncher() {
        try {
            // skip the launcher update in development mode
            if (Updater.isDevelopment()) {
                return;
            }

            Updater.updateMainJar();
            Updater.deleteOldJarVersions();
            logger().info(() -> "Launcher Version of the launcher jar is '" + LauncherConfig.getInstance().getVersion() +
                "'!");
        } catch (Exception e) {
            logger().log(Level.SEVERE, "Error while updating launcher jar!", e);
            Starter.exit(ExitCode.LAUNCHER_UPDATE_FAILED);
        }
    }

    /**
     * Method to start the app or app list after the launcher has been updated
     */
    protected abstract void startAfterUpdate();

    protected abstract Logger logger();

}
