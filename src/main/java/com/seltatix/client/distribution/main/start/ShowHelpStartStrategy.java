/*
 * Shows the help screen once the update step finishes; the screen's callback then shows the home
 * page and exits.
 */
package com.seltatix.client.distribution.main.start;

import com.seltatix.client.distribution.main.InfoScreen;

import java.util.logging.Logger;

final class ShowHelpStartStrategy extends AbstractUpdateLaunchStrategy {
    private static final Logger LOGGER = Logger.getLogger(ShowHelpStartStrategy.class.getSimpleName());

    @Override
    protected Logger logger() {
        return LOGGER;
    }

    @Override
    protected void startAfterUpdate() {
        // Starter.showHomeAndExit is passed as the callback to run from the info screen.
        InfoScreen.getInstance().show(Starter::showHomeAndExit);
    }
}
