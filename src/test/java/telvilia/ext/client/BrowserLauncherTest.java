package telvilia.ext.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * BrowserLauncher.openURL hands the URL to the desktop's browser command. The command here is a
 * stand-in xdg-open, first in the PATH of a child JVM, that writes down what it got.
 */
public class BrowserLauncherTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Run in the child JVM: opens args[0] */
  public static void main(String[] args) throws Exception
  {
    BrowserLauncher.openURL(args[0]);
  }

  private Process child(File bin, String url, String browserenv) throws Exception
  {
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    ProcessBuilder pb = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
        BrowserLauncherTest.class.getName(), url);
    pb.environment().put("PATH", bin.getPath() + File.pathSeparator + "/usr/bin:/bin");
    if (browserenv == null) pb.environment().remove("BROWSER");
    else pb.environment().put("BROWSER", browserenv);
    pb.redirectErrorStream(true);
    pb.redirectOutput(new File(tmp.getRoot(), "child.out"));
    return pb.start();
  }

  private static String waitFor(File f) throws Exception
  {
    for (int i = 0; i < 100 && !f.exists(); i++) Thread.sleep(100);
    Thread.sleep(100);
    return new String(Files.readAllBytes(f.toPath()), "UTF-8").trim();
  }

  @Test
  public void theUrlReachesTheDesktopsBrowserCommand() throws Exception
  {
    Assume.assumeTrue(File.separatorChar == '/');
    File bin = tmp.newFolder("bin");
    File got = new File(tmp.getRoot(), "got.txt");
    File xdg = new File(bin, "xdg-open");
    Files.write(xdg.toPath(), ("#!/bin/sh\nprintf '%s' \"$1\" > " + got.getPath() + "\n").getBytes());
    assertTrue(xdg.setExecutable(true));

    String url = "http://127.0.0.1:8080/kezikonyv.pdf?lap=1&nyelv=hu";
    Process p = child(bin, url, null);
    assertTrue(p.waitFor(60, TimeUnit.SECONDS));
    assertEquals(0, p.exitValue());
    assertEquals(url, waitFor(got));
  }

  @Test
  public void browserVariableComesFirstAndNoBrowserIsAnError() throws Exception
  {
    Assume.assumeTrue(File.separatorChar == '/');
    File bin = tmp.newFolder("bin");
    File got = new File(tmp.getRoot(), "mine.txt");
    File mine = new File(bin, "mybrowser");
    Files.write(mine.toPath(), ("#!/bin/sh\nprintf '%s %s' \"$1\" \"$2\" > " + got.getPath() + "\n").getBytes());
    assertTrue(mine.setExecutable(true));

    Process p = child(bin, "file:/tmp/a.xml", "nosuchbrowser:mybrowser --new %s");
    assertTrue(p.waitFor(60, TimeUnit.SECONDS));
    assertEquals(0, p.exitValue());
    assertEquals("--new file:/tmp/a.xml", waitFor(got));

    // an empty folder as PATH and no BROWSER: no browser command, openURL throws
    File empty = tmp.newFolder("empty");
    ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), BrowserLauncherTest.class.getName(), "http://127.0.0.1/");
    pb.environment().put("PATH", empty.getPath());
    pb.environment().remove("BROWSER");
    pb.redirectErrorStream(true);
    pb.redirectOutput(new File(tmp.getRoot(), "none.out"));
    Process q = pb.start();
    assertTrue(q.waitFor(60, TimeUnit.SECONDS));
    assertTrue(q.exitValue() != 0);
    assertTrue(new String(Files.readAllBytes(new File(tmp.getRoot(), "none.out").toPath())).contains("No web browser found"));
  }
}
