package telvilia.bale.pkcs11;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Assume;

import telvilia.bale.pkcs11.crypto.Pkcs11Provider;

/**
 * The SoftHSM2 token of the PKCS#11 tests: a token initialized once per test JVM in a folder of
 * its own (the one of the SOFTHSM2_CONF file that the build names), and a provider over it.
 */
public final class SoftHsmToken {

  public static final String MODULE = "/usr/lib/softhsm/libsofthsm2.so";
  public static final String LABEL = "bale-test";
  public static final String PIN = "123456";
  public static final String SO_PIN = "12345678";

  private static long slotId = -1L;
  private static Pkcs11Provider provider;

  private SoftHsmToken() {
  }

  /** Initializes the token (once) and returns its slot id; skips the test without SoftHSM2. */
  public static synchronized long slotId() throws IOException, InterruptedException {
    if (slotId >= 0L) {
      return slotId;
    }
    String conf = System.getenv("SOFTHSM2_CONF");
    Assume.assumeTrue("SOFTHSM2_CONF is not set", conf != null);
    Assume.assumeTrue("SoftHSM2 is not installed", new File(MODULE).isFile());
    File dir = new File(conf).getParentFile();
    File tokens = new File(dir, "tokens");
    deleteTree(tokens);
    tokens.mkdirs();
    FileWriter w = new FileWriter(conf);
    w.write("directories.tokendir = " + tokens.getAbsolutePath() + "\n"
        + "objectstore.backend = file\nlog.level = ERROR\n");
    w.close();
    String out = run(conf, "softhsm2-util", "--init-token", "--free", "--label", LABEL,
        "--so-pin", SO_PIN, "--pin", PIN);
    Matcher m = Pattern.compile("reassigned to slot (\\d+)").matcher(out);
    if (!m.find()) {
      throw new IOException("softhsm2-util: " + out);
    }
    slotId = Long.parseLong(m.group(1));
    return slotId;
  }

  /** The provider over the token, logged in with the right PIN, added to the installed ones. */
  public static synchronized Pkcs11Provider provider() throws Exception {
    if (provider == null) {
      provider = newProvider(PIN);
      Security.addProvider(provider);
    }
    return provider;
  }

  /** A new provider over the token with the given user PIN. */
  public static Pkcs11Provider newProvider(String pin) throws Exception {
    Properties p = new Properties();
    p.setProperty("PKCS11_NATIVE_MODULE", MODULE);
    p.setProperty("SLOT_ID", Long.toString(slotId()));
    p.setProperty("USER_PIN", pin);
    return new Pkcs11Provider(p);
  }

  /**
   * Makes in dir the bridge's native library under the name the program looks for
   * (libPKCS11bridge.so, a link to the JDK's libj2pkcs11.so), as the start command of README.md
   * does, and returns dir.
   */
  public static File bridgeLibraryFolder(File dir) throws IOException {
    Files.createSymbolicLink(new File(dir, System.mapLibraryName("PKCS11bridge")).toPath(),
        Paths.get(System.getProperty("java.home"), "lib", System.mapLibraryName("j2pkcs11")));
    return dir;
  }

  /**
   * Puts a signer key (RSA, digitalSignature and nonRepudiation, not a CA) with its certificate on
   * the token with OpenSC's pkcs11-tool in a process of its own, so that this JVM has not touched
   * the token yet; dir takes the key and certificate files.
   */
  public static X509Certificate importSigner(File dir, String cn) throws Exception {
    long slot = slotId();
    Assume.assumeTrue("pkcs11-tool (opensc) is not installed", new File("/usr/bin/pkcs11-tool").isFile());
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
    kpg.initialize(2048);
    KeyPair pair = kpg.generateKeyPair();
    X509V3CertificateGenerator g = new X509V3CertificateGenerator();
    X500Principal name = new X500Principal("CN=" + cn);
    g.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
    g.setIssuerDN(name);
    g.setSubjectDN(name);
    g.setNotBefore(new Date(System.currentTimeMillis() - 60000L));
    g.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
    g.setPublicKey(pair.getPublic());
    g.setSignatureAlgorithm("SHA256withRSA");
    g.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(false));
    g.addExtension(X509Extensions.KeyUsage, true,
        new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
    X509Certificate cert = g.generate(pair.getPrivate());
    File key = new File(dir, "signer.key.der");
    File crt = new File(dir, "signer.crt.der");
    Files.write(key.toPath(), pair.getPrivate().getEncoded());
    Files.write(crt.toPath(), cert.getEncoded());
    String conf = System.getenv("SOFTHSM2_CONF");
    String[] files = {key.getPath(), "privkey", crt.getPath(), "cert"};
    for (int i = 0; i < files.length; i += 2) {
      run(conf, "pkcs11-tool", "--module", MODULE, "--slot", Long.toString(slot), "--login", "--pin", PIN,
          "--write-object", files[i], "--type", files[i + 1], "--id", "01", "--label", cn);
    }
    return cert;
  }

  private static String run(String conf, String... command) throws IOException, InterruptedException {
    ProcessBuilder pb = new ProcessBuilder(command);
    pb.environment().put("SOFTHSM2_CONF", conf);
    pb.redirectErrorStream(true);
    Process p = pb.start();
    InputStream in = p.getInputStream();
    String out = new String(in.readAllBytes());
    if (p.waitFor() != 0) {
      throw new IOException(String.join(" ", command) + ": " + out);
    }
    return out;
  }

  private static void deleteTree(File f) {
    File[] children = f.listFiles();
    if (children != null) {
      for (File c : children) {
        deleteTree(c);
      }
    }
    f.delete();
  }
}
