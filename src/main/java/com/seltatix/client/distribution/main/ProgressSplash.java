/*
 * Shows an undecorated, centred splash window with a logo, a version label and a progress bar
 * while work runs, through one shared instance. start makes the window visible and sets the step
 * count, addSteps and addProgress then raise the maximum and value, and stop fills the bar, then
 * hides and disposes the window. Every change to the bar passes through execOnEDT, so callers on
 * any thread can report progress while Swing state is changed on the event dispatch thread. The
 * frame and bar are built lazily on first use, and the content panel embeds that same bar.
 */
package com.seltatix.client.distribution.main;

import com.seltatix.client.distribution.main.config.LauncherConfig;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public final class ProgressSplash {

    private static final Logger LOG = Logger.getLogger(ProgressSplash.class.getSimpleName());

    private static ProgressSplash instance;

    private JFrame screen;
    private JProgressBar progressBar;

    private ProgressSplash() {
    }

    /**
     * Returns the shared instance, creating it under the class lock only when none exists yet;
     * createInstance checks again, so concurrent first calls still produce one object.
     */
    public static ProgressSplash getInstance() {
        if (instance == null) {
            createInstance();
        }
        return instance;
    }

    private static synchronized void createInstance() {
        if (instance == null) {
            instance = new ProgressSplash();
        }
    }

    /**
     * The frame is built and shown before the step count is applied; because the step count goes
     * through execOnEDT, calling this off the event thread queues that change rather than applying
     * it at once.
     */
    public void start(int aSteps) {
        getScreen().setVisible(true);
        getScreen().setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        screen.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        setSteps(aSteps);
    }

    /**
     * Filling to the maximum before hiding, and resetting afterwards, leaves the shared bar at its
     * minimum for a later start.
     */
    public void stop() {
        maxProgress();
        getScreen().setCursor(Cursor.getDefaultCursor());
        screen.setVisible(false);
        resetProgress();
        screen.dispose();
    }

    /**
     * Replaces the maximum; the bar has a range of 0 to 5 until this is called.
     */
    public void setSteps(int aSteps) {
        execOnEDT(() -> getProgressBar().setMaximum(aSteps));
    }

    public void addStep() {
        addSteps(1);
    }

    /**
     * Grows the maximum relative to its current value, e.g. a maximum of 5 after addSteps(3)
     * becomes 8, so the filled share drops when more work is found.
     */
    public void addSteps(int aSteps) {
        execOnEDT(() -> getProgressBar().setMaximum(getProgressBar().getMaximum() + aSteps));
    }

    public void maxProgress() {
        execOnEDT(() -> getProgressBar().setValue(getProgressBar().getMaximum()));
    }

    public void resetProgress() {
        execOnEDT(() -> getProgressBar().setValue(getProgressBar().getMinimum()));
    }

    public void addProgress() {
        addProgress(1);
    }

    public void addProgress(int aCount) {
        // A zero count schedules nothing.
        if (aCount != 0) {
            execOnEDT(() -> getProgressBar().setValue(getProgressBar().getValue() + aCount));
        }
    }

    /**
     * Runs the change directly when already on the event dispatch thread and otherwise queues it
     * with invokeLater, so queued changes apply in call order. The before and after values are
     * logged at FINEST through suppliers, so those messages are built only when that level is
     * enabled.
     */
    private void execOnEDT(Runnable aRunnable) {
        Runnable logRun = () -> {
            LOG.log(Level.FINEST, () -> "ProgressBar before max=" + getProgressBar().getMaximum() + " / value=" + getProgressBar().getValue());
            aRunnable.run();
            LOG.log(Level.FINEST, () -> "ProgressBar after max=" + getProgressBar().getMaximum() + " / value=" + getProgressBar().getValue());
        };
        if (SwingUtilities.isEventDispatchThread()) {
            logRun.run();
        } else {
            SwingUtilities.invokeLater(logRun);
        }
    }

    private JFrame getScreen() {
        if (screen == null) {
            screen = new JFrame();
            screen.setContentPane(new Content());
            screen.setGlassPane(new InfoPane());
            screen.setUndecorated(true);
            screen.setLocationRelativeTo(null);
            screen.setIconImage(Pictures.getInstance().getSeltatixIcon());
            screen.pack();
            // Centres the packed window, overriding the earlier setLocationRelativeTo; for a
            // 1920x1080 screen and a 400x300 window the top-left corner is (760, 390).
            final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            final Dimension windowsSize = screen.getSize();
            screen.setLocation((screenSize.width - windowsSize.width) / 2, (screenSize.height - windowsSize.height) / 2);
            screen.setAutoRequestFocus(true);
            // The glass pane is not opaque, so the version label is drawn over the content without
            // hiding it.
            screen.getGlassPane().setVisible(true);
        }
        return screen;
    }

    private JProgressBar getProgressBar() {
        if (progressBar == null) {
            progressBar = new JProgressBar(0, 5);
            progressBar.setStringPainted(true);
        }
        return progressBar;
    }

    private Image getSplashImage() {
        return Pictures.getInstance().getSeltatixLogo();
    }

    /**
     * An inner class so that it can reach getSplashImage and getProgressBar; with no logo image
     * the label gets a null icon and shows no picture.
     */
    private final class Content extends JPanel {

        private final ImageIcon icon;

        Content() {
            setBackground(Color.WHITE);
            setBorder(new EmptyBorder(10, 0, 0, 0));
            final Image splashImage = getSplashImage();
            icon = splashImage != null ? new ImageIcon(splashImage) : null;
            setLayout(new BorderLayout());
            final JLabel splashLabel = new JLabel(icon, SwingConstants.CENTER);
            splashLabel.setBorder(new EmptyBorder(3, 10, 10, 10));
            add(splashLabel, BorderLayout.CENTER);
            add(getProgressBar(), BorderLayout.SOUTH);
        }
    }

    /**
     * Info pane showing the current version at top right.
     */
    private static final class InfoPane extends JPanel {

        private InfoPane() {
            setBorder(new EmptyBorder(0, 10, 5, 10));
            setLayout(new GridBagLayout());
            setOpaque(false);
            GridBagConstraints c = new GridBagConstraints();
            c.fill = GridBagConstraints.HORIZONTAL;
            c.anchor = GridBagConstraints.PAGE_START;
            c.gridx = 0;
            c.gridy = 0;
            // Non-zero weights let the single cell take the spare space, so with HORIZONTAL fill
            // the label spans the width and the PAGE_START anchor keeps it at the top.
            c.weightx = 0.25;
            c.weighty = 0.25;
            final JLabel label = new JLabel(LauncherConfig.getInstance().getVersion(), SwingConstants.RIGHT);
            final Font font = label.getFont();
            // Bold at three quarters of the default size, e.g. 12pt becomes 9pt.
            label.setFont(font.deriveFont(Font.BOLD, font.getSize2D() * 0.75F));
            add(label, c);
        }
    }
}
