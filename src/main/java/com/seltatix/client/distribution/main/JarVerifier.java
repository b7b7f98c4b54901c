package com.seltatix.client.distribution.main;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.Timestamp;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Objects;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * A jar verifier class to check signatures etc... of a jar file.
 */
final class JarVerifier {

  private JarVerifier() {
    super();
  }

  /**
   * Verify jar archive.
   *
   * @param aJarFile      jar file to verify
   * @param aCertificate a expected certificate for this jar
   */
  public static void verify(final JarFile aJarFile, final X509Certificate aCertificate) {
    aJarFile
        .stream()
        .filter(aEntry -> !aEntry.isDirectory())
        .filter(aEntry -> ! aEntry.getName().startsWith("META-INF/"))
        .map(aEntry -> readEntry(aJarFile, aEntry))
        .forEach(aEntry -> check(aEntry, aCertificate));
  }

  private static void check(final JarEntry aEntry, final X509Certificate aCertificate) {
    final CodeSigner[] signers = aEntry.getCodeSigners();
    if (signers == null || signers.length == 0) {
      throw new SecurityException("Unsingned entry '" + aEntry.getName() + "'!");
    }

    final CodeSigner signer = aEntry.getCodeSigners()[0];
    final CertPath certPath = signer.getSignerCertPath();
    final List<? extends Certificate> certs = certPath.getCertificates();
    if (certs.isEmpty()) {
      throw new SecurityException("Unsingned entry '" + aEntry.getName() + "'!");
    }
    final X509Certificate cert = (X509Certificate) certs.get(0);
    if (! cert.equals(aCertificate)) {
      throw new SecurityException("Certificate of entry '" + aEntry.getName() + "' does not match the app certificate!");
    }
    checkValidity(cert, signer.getTimestamp());
  }

  public static X509Certificate getFirstCertificate(final File aFile) {
    try (final JarFile jar = new JarFile(aFile)) {
      return getFirstCertificate(jar);
    } catch (final IOException e) {
      throw new IllegalStateException("Could not load jar file '" + aFile.getName() + "'!", e);
    }
  }
  
  /**
   * Look for the first signed entry in the jar file and returns the first certificate of its signer.
   * @param aJarFile jar to analyze
   * @return certificate of the jar
   */
  public static X509Certificate getFirstCertificate(final JarFile aJarFile) {
    return aJarFile
        .stream()
        .filter(aEntry -> !aEntry.isDirectory())
        .filter(aEntry -> ! aEntry.getName().startsWith("META-INF/"))
        .map(aEntry -> readEntry(aJarFile, aEntry))
        .map(JarEntry::getCodeSigners)
        .filter(Objects::nonNull)
        .filter(aSigners -> aSigners.length > 0)
        .map(aSigners -> aSigners[0])
        .map(JarVerifier::checkValidity)
        .map(aSigner -> (X509Certificate) aSigner.getCertificates().get(0))
        .findFirst()
        .orElseThrow(() -> new SecurityException("Unsigned jar '" + aJarFile.getName() + "'!"));
  }

  /**
   * Checks if the certificate of a codesigner is valid or not. 
   * @param aSigner code signer to be checked 
   * @return the cert path of the signer if the certificate is valid, otherwise a SecurityException is thrown
   */
  private static CertPath checkValidity(final CodeSigner aSigner) {
    final CertPath certPath = aSigner.getSignerCertPath();
    checkValidity(certPath, aSigner.getTimestamp());
    return certPath;
  }

  /**
   * Checks if the certificate of a certpath is valid or not. 
   * @param aCertPath certpath to be checked 
   * @param aTime optional timestamp
   */
  private static void checkValidity(final CertPath aCertPath, final Timestamp aTime) {
    if (aCertPath.getCertificates().isEmpty()) {
      throw new SecurityException("A jar certpath has no certificate!");
    }
    checkValidity((X509Certificate) aCertPath.getCertificates().get(0), aTime);
  }

  /**
   * Checks if a certificate has expired or not. 
   * @param aCertificate certificate of the certpath 
   * @param aTime optional timestamp
   */
  private static void checkValidity(final X509Certificate aCertificate, final Timestamp aTime) {
    try {
      if (aTime == null || (aCertificate.getNotAfter().compareTo(aTime.getTimestamp()) <= 0 && aCertificate.getNotBefore().compareTo(aTime.getTimestamp()) >= 0)) {
        aCertificate.checkValidity();
      } else {
        aCertificate.checkValidity(aTime.getTimestamp());
      }
    } catch (final CertificateException e) {
      throw new SecurityException("Certificate is not valid!", e);
    }
  }

  /**
   * Simply read the entry to be sure the codesigner is available.
   */
  private static JarEntry readEntry(final JarFile aJar, final JarEntry aEntry) {
    final byte[] bytes = new byte[8192];
    try (final InputStream in = aJar.getInputStream(aEntry)) {
      int r = 1;
      while (r != -1) {
        r = in.read(bytes);
      }
    } catch (final IOException e) {
      // ignore
    }

    return aEntry;
  }

}
