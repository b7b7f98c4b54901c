/*
 * Shows an undecorated window with a logo and a version label, centred on the screen, which runs a
 * caller-supplied operation when clicked. getInstance lazily creates the single InfoScreen. show
 * builds the frame through getScreen on first use, makes it visible, and registers the click
 * listener that invokes the close operation.
 */
package com.seltatix.client.distribution.main;

import com.seltatix.client.distribution.main.config.LauncherConfig;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

public final class InfoScreen {

	private static final Logger LOG = Logger.getLogger(InfoScreen.class.getSimpleName());

	private static InfoScreen instance;
	private JFrame screen;

	private InfoScreen() {
		super();
	}

	public static InfoScreen getInstance() {
		if (instance == null) {
			createInstance();
		}
		return instance;
	}

	/**
	 * Synchronized re-check of the null test, so concurrent first callers of getInstance do not
	 * each store their own instance.
	 */
	private static synchronized void createInstance() {
		if (instance == null) {
			instance = new InfoScreen();
		}
	}

	/**
	 * Show info screen until given close operation triggers.
	 * 
	 * @param aCloseOperation Operation invoked by info screen to close.
	 */
	public void show(final Runnable aCloseOperation) {
		// getScreen builds the frame only on the first call, so later calls reuse the same window.
		getScreen().setVisible(true);
		getScreen().setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		getScreen().addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(final MouseEvent aEvent) {
				LOG.log(Level.INFO, "Executing close operation");
				// The listener does not hide or dispose the frame itself; closing is left to the
				// supplied operation.
				aCloseOperation.run();
			}

		});
	}

	private JFrame getScreen() {
		if (screen == null) {
			screen = new JFrame();
			screen.setContentPane(new Content());
			screen.setUndecorated(true);
			screen.setLocationRelativeTo(null);
			screen.setIconImage(Pictures.getInstance().getSeltatixIcon());
			// pack must run before getSize, because the frame has no computed size until then.
			screen.pack();
			final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			final Dimension windowsSize = screen.getSize();

			// Centres the window explicitly using its packed size, replacing the earlier relative
			// placement; e.g. a 1920x1080 screen and a 400x300 window give (760, 390).
			screen.setLocation((screenSize.width - windowsSize.width) / 2,
					(screenSize.height - windowsSize.height) / 2);
			screen.setAutoRequestFocus(true);
			screen.getGlassPane().setVisible(true);
		}
		return screen;
	}

	private Image getLogo() {
		return Pictures.getInstance().getSeltatixLogo();
	}

	private final class Content extends JPanel {

		private final ImageIcon icon;

		Content() {
			super();
			setBackground(Color.WHITE);
			setBorder(new EmptyBorder(10, 10, 10, 10));
			icon = new ImageIcon(getLogo());
			setLayout(new BorderLayout());
			add(new JLabel(icon, SwingConstants.CENTER), BorderLayout.CENTER);
			final JLabel versionLabel = new JLabel("AppStart " + LauncherConfig.getInstance().getVersion());
			final Font versionFont = versionLabel.getFont();
			// Doubles the label's default font size, e.g. 12pt becomes 24pt, in bold italic.
			versionLabel.setFont(versionFont.deriveFont(Font.BOLD | Font.ITALIC, 2 * versionFont.getSize2D()));
			versionLabel.setForeground(Color.BLUE.darker());
			add(versionLabel, BorderLayout.SOUTH);
		}

	}

}
