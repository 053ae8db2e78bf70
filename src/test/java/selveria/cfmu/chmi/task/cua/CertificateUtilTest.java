/*
 * Builds a PKCS12 key store with the JDK keytool holding two EC key pairs, one started two years
 * ago and valid for 30 days and one valid for a year, and points the javax.net.ssl key store
 * properties at it so CertificateUtil reads it. The tests check the one-line format of an invalid
 * certificate, its readable form, and how invalid lines are filtered by and merged with a list
 * kept in preferences.
 */
package selveria.cfmu.chmi.task.cua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * CertificateUtil on a key store made by keytool with one expired and one valid certificate.
 */
public class CertificateUtilTest {

  @ClassRule
  public static final TemporaryFolder FOLDER = new TemporaryFolder();

  @BeforeClass
  public static void makeKeyStore() throws Exception {
    File keyStore = new File(FOLDER.getRoot(), "cua.p12");
    // Starting two years back with 30 days of validity, this certificate ended about 23 months ago
    // and is expired.
    keytool(keyStore, "old", "-startdate", "-2y", "-validity", "30");
    keytool(keyStore, "current", "-validity", "365");
    // Set once before any test calls CertificateUtil, and cleared in @AfterClass so later test
    // classes do not see this key store.
    System.setProperty("javax.net.ssl.keyStore", keyStore.getPath());
    System.setProperty("javax.net.ssl.keyStorePassword", "secret1");
    System.setProperty("javax.net.ssl.keyStoreType", "PKCS12");
  }

  private static void keytool(File keyStore, String alias, String... validity) throws Exception {
    String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
    String[] command = {keytool, "-genkeypair", "-keyalg", "EC", "-alias", alias, "-dname", "CN=" + alias,
        "-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", "secret1", "-keypass", "secret1"};
    // Appends the validity options after the fixed ones, for example "-validity", "365" for the
    // current certificate.
    String[] all = Arrays.copyOf(command, command.length + validity.length);
    System.arraycopy(validity, 0, all, command.length, validity.length);
    // Output and errors go to a log file so keytool never waits on an unread pipe; the exit code
    // must be 0.
    Process process = new ProcessBuilder(all).redirectErrorStream(true)
        .redirectOutput(new File(FOLDER.getRoot(), "keytool.log")).start();
    assertEquals(0, process.waitFor());
  }

  @AfterClass
  public static void forgetKeyStore() {
    System.clearProperty("javax.net.ssl.keyStore");
    System.clearProperty("javax.net.ssl.keyStorePassword");
    System.clearProperty("javax.net.ssl.keyStoreType");
  }

  @Test
  public void onlyTheExpiredCertificateIsInvalid() {
    assertFalse(CertificateUtil.isCertificatesValid());
    String invalid = CertificateUtil.getInvalidCertificates();
    // The line must start with alias and subject and end with the problem, and having no newline
    // means only one certificate is invalid.
    assertTrue(invalid, invalid.startsWith("old|CN=old|") && invalid.endsWith("|expired") && !invalid.contains("\n"));
    String text = CertificateUtil.getFormattedCertificateData(invalid);
    assertTrue(text, text.contains("Certificate: old\nSubject: CN=old\nValid from ") && text.endsWith("Problem: expired"));
  }

  @Test
  public void acceptedCertificatesAreFilteredOutAndMergedWithoutDuplicates() {
    String invalid = CertificateUtil.getInvalidCertificates();
    // With no accepted list in preferences, nothing is filtered out.
    assertEquals(invalid, CertificateUtil.validateAgainstPreferenceCertificates(null));
    // A line already in the accepted list is filtered out, leaving the empty string.
    assertEquals("", CertificateUtil.validateAgainstPreferenceCertificates("other|CN=other|a|b|expired\n" + invalid));
    String merged = CertificateUtil.mergePreferenceCertificates("other|CN=other|a|b|expired");
    // Merging appends the current invalid lines after the stored ones, one per line.
    assertEquals("other|CN=other|a|b|expired\n" + invalid, merged);
    // Merging a list that already holds those lines adds no duplicate.
    assertEquals(merged, CertificateUtil.mergePreferenceCertificates(merged));
  }
}
