package hu.telvilia.cryptosigno.app.common.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import telvilia.ext.Base64Decoder;

/** The command-line main of DefaultPasswordHandler, run as its own process (it ends with System.exit). */
public class DefaultPasswordHandlerMainTest {

  /** Runs the main of the class in a JVM of its own and gives back what it printed. */
  public static String runMain(Class<?> main, String... args) throws Exception {
    List<String> cmd = new ArrayList<String>();
    cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
    cmd.add("-cp");
    cmd.add(System.getProperty("java.class.path"));
    cmd.add(main.getName());
    cmd.addAll(Arrays.asList(args));
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    InputStream in = p.getInputStream();
    byte[] buf = new byte[4096];
    for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
    p.waitFor();
    return out.toString("UTF-8");
  }

  @Test
  public void encryptToBase64RechecksByDecrypting() throws Exception {
    String out = runMain(DefaultPasswordHandler.class, "methodname=encryptToBase64", "pwd=master-secret", "clearpassword=hello123");
    assertTrue(out, out.contains("Recheck: decodeBase64Decrypt"));
    // the recheck decrypts the output again and must give the clear password back
    assertTrue(out, out.replace("\r", "").contains("-------\n\thello123"));
  }

  @Test
  public void encryptOutputDecryptsBackToThePassword() throws Exception {
    String out = runMain(DefaultPasswordHandler.class, "methodname=encrypt", "pwd=master-secret", "clearpassword=hello123");
    String enc = out.replace("\r", "").split("------\n\t")[1].split("\n")[0];
    out = runMain(DefaultPasswordHandler.class, "methodname=decrypt", "pwd=master-secret", "encryptedpassword=" + enc);
    assertTrue(out, out.replace("\r", "").contains("------\n\thello123\n"));
    DefaultPasswordHandler handler = new DefaultPasswordHandler("master-secret".toCharArray());
    assertEquals("hello123", new String(Base64Decoder.decodeBuffer(handler.decryptToBase64(enc)), "UTF-8"));
  }

  @Test
  public void numericPasswordUsesEveryDigit() throws Exception {
    String out = runMain(DefaultPasswordHandler.class, "methodname=GenerateRandomPassword", "minlength=2000", "maxlength=2000", "alfanumeric=false");
    String pwd = out.replace("\r", "").split("------\n\t")[1].split("\n")[0];
    assertTrue(pwd, pwd.length() == 2000 && pwd.matches("[0-9]+") && pwd.indexOf('9') >= 0);
  }

  @Test
  public void missingPwdIsReported() throws Exception {
    String out = runMain(DefaultPasswordHandler.class, "methodname=encrypt", "clearpassword=x");
    assertTrue(out, out.contains("missing 'pwd' argument"));
  }

  @Test
  public void missingMethodnameIsReported() throws Exception {
    String out = runMain(DefaultPasswordHandler.class, "pwd=x");
    assertTrue(out, out.contains("missing 'methodname' argument"));
  }
}
