package com.seltatix.client.distribution.main;

import java.awt.Image;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * Class to access SELTATIX frame images.
 */
public class Pictures {

  /** Logger. */
  private static final Logger LOG = Logger.getLogger(Pictures.class.getSimpleName());

  /** Seltatix logo. */
  private Image seltatixLogo;
  /** Seltatix icon. */
  private Image seltatixIcon;

  /** Singleton instance. */
  private static Pictures instance;

  /** Package-private constructor (singleton). */
  Pictures() {
  }

  /**
   * Get singleton instance.
   *
   * @return instance
   */
  public static Pictures getInstance() {
    // createInstance checks again while holding the class lock, so an instance already set is
    // never replaced.
    if (instance == null) {
      createInstance();
    }
    return instance;
  }

  private static synchronized void createInstance() {
    if (instance == null) {
      instance = new Pictures();
    }
  }

  /**
   * @return the seltatix_logo
   */
  public Image getSeltatixLogo() {
    // A failed load leaves the field null, so the next call tries to load again.
    if (seltatixLogo == null) {
      seltatixLogo = loadImage("/seltatix_logo.png");
    }
    return seltatixLogo;
  }

  /**
   * @return the seltatix_icon
   */
  public Image getSeltatixIcon() {
    if (seltatixIcon == null) {
      seltatixIcon = loadImage("/seltatix_icon.png");
    }
    return seltatixIcon;
  }

  /**
   * @param aImageName
   *            image name
   * @return image
   */
  private Image loadImage(final String aImageName) {
    try {
      // The leading '/' resolves the name from the classpath root, not from the package of
      // ProgressSplash.
      return ImageIO.read(ProgressSplash.class.getResource(aImageName));
    } catch (final IOException e) {
      // A read error is logged and null is returned, so callers must handle a missing image.
      LOG.log(Level.SEVERE, e, () -> "Could not load image '" + aImageName + "'!");
    }
    return null;
  }

}
