package selveria.cfmu.chmi.task.cua;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * Checks the certificates of the key store the CUA connection uses (the settings javax.net.ssl.keyStore,
 * javax.net.ssl.keyStorePassword and javax.net.ssl.keyStoreType; no key store set: nothing to check). An expired or
 * not yet valid certificate is one line "alias|subject|valid from|valid to|problem"; several lines make the lists
 * these methods take and give, such as the user's accepted certificates (preference CERTIFICATE_INFO).
 */
public final class CertificateUtil {

  private static final String SEPARATOR = "\n";

  private CertificateUtil() {
  }

  /** @return true when no certificate of the key store is expired or not yet valid */
  public static boolean isCertificatesValid() {
    return invalidCertificates().isEmpty();
  }

  /** @return the expired and not yet valid certificates, one a line */
  public static String getInvalidCertificates() {
    return join(invalidCertificates());
  }

  /** @return the certificates of the list as readable text for a message box */
  public static String getFormattedCertificateData(String certificates) {
    StringBuilder text = new StringBuilder("The following certificates are not valid:");
    for (String certificate : split(certificates)) {
      String[] fields = certificate.split("\\|");
      text.append("\n\nCertificate: ").append(fields[0])
          .append("\nSubject: ").append(fields[1])
          .append("\nValid from ").append(fields[2]).append(" to ").append(fields[3])
          .append("\nProblem: ").append(fields[4]);
    }
    return text.toString();
  }

  /** @return the invalid certificates that are not in the accepted list */
  public static String validateAgainstPreferenceCertificates(String preferenceCertificates) {
    Set<String> untrusted = invalidCertificates();
    untrusted.removeAll(split(preferenceCertificates));
    return join(untrusted);
  }

  /** @return the accepted list with the current invalid certificates added, without duplicates */
  public static String mergePreferenceCertificates(String preferenceCertificates) {
    Set<String> merged = split(preferenceCertificates);
    merged.addAll(invalidCertificates());
    return join(merged);
  }

  private static Set<String> invalidCertificates() {
    Set<String> invalid = new LinkedHashSet<String>();
    String file = System.getProperty("javax.net.ssl.keyStore");
    if (file == null) {
      return invalid;
    }
    String password = System.getProperty("javax.net.ssl.keyStorePassword");
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm 'UTC'");
    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    try {
      KeyStore keyStore = KeyStore.getInstance(System.getProperty("javax.net.ssl.keyStoreType", KeyStore.getDefaultType()));
      InputStream in = new FileInputStream(file);
      try {
        keyStore.load(in, password == null ? null : password.toCharArray());
      } finally {
        in.close();
      }
      List<String> aliases = Collections.list(keyStore.aliases());
      Collections.sort(aliases);
      for (String alias : aliases) {
        Certificate certificate = keyStore.getCertificate(alias);
        if (certificate instanceof X509Certificate) {
          X509Certificate x509 = (X509Certificate) certificate;
          String problem = null;
          try {
            x509.checkValidity();
          } catch (CertificateExpiredException e) {
            problem = "expired";
          } catch (CertificateNotYetValidException e) {
            problem = "not yet valid";
          }
          if (problem != null) {
            invalid.add(alias + "|" + x509.getSubjectX500Principal().getName() + "|"
                + dateFormat.format(x509.getNotBefore()) + "|" + dateFormat.format(x509.getNotAfter()) + "|" + problem);
          }
        }
      }
    } catch (IOException e) {
      throw new IllegalStateException("Cannot read the key store " + file + ": " + e.getMessage(), e);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("Cannot read the key store " + file + ": " + e.getMessage(), e);
    }
    return invalid;
  }

  private static Set<String> split(String certificates) {
    Set<String> result = new LinkedHashSet<String>();
    if (certificates != null) {
      for (String certificate : certificates.split(SEPARATOR)) {
        if (certificate.trim().length() > 0) {
          result.add(certificate.trim());
        }
      }
    }
    return result;
  }

  private static String join(Set<String> certificates) {
    StringBuilder result = new StringBuilder();
    for (String certificate : certificates) {
      result.append(result.length() > 0 ? SEPARATOR : "").append(certificate);
    }
    return result.toString();
  }
}
