package telvilia.ext.client;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Opens a URL (or file) in the desktop's web browser by handing it to the desktop's browser
 * command: on Windows the URL handler of the shell, on macOS 'open', elsewhere the commands of
 * the BROWSER environment variable, else the first of xdg-open, gnome-open, kde-open,
 * sensible-browser, firefox, chromium found in the PATH.
 */
public class BrowserLauncher
{
  /** The browser commands tried, in this order, when BROWSER names none */
  static final String[] UNIX_COMMANDS = { "xdg-open", "gnome-open", "kde-open", "sensible-browser", "firefox", "chromium" };

  private BrowserLauncher() {}

  /**
   * Hands the URL to the browser command (which runs on by itself).
   * @throws IOException if no browser command is found or it cannot be started
   */
  public static void openURL(String url) throws IOException
  {
    if (url == null || url.length() == 0) throw new IOException("No URL to open");
    List command = command(url);
    if (command == null) throw new IOException("No web browser found to open " + url);
    ProcessBuilder pb = new ProcessBuilder(command);
    pb.redirectErrorStream(true);
    pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
    pb.start();
  }

  /** The command line that opens the URL, or null if there is no browser command */
  static List command(String url)
  {
    String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    List cmd = new ArrayList();
    if (os.startsWith("windows"))
    {
      cmd.add("rundll32");
      cmd.add("url.dll,FileProtocolHandler");
      cmd.add(url);
      return cmd;
    }
    if (os.startsWith("mac"))
    {
      cmd.add("open");
      cmd.add(url);
      return cmd;
    }
    // The BROWSER convention: commands separated by ':', "%s" stands for the URL
    String browser = System.getenv("BROWSER");
    if (browser != null)
    {
      StringTokenizer st = new StringTokenizer(browser, File.pathSeparator);
      while (st.hasMoreTokens())
      {
        String entry = st.nextToken().trim();
        if (entry.length() == 0) continue;
        List parts = new ArrayList();
        boolean hasurl = false;
        StringTokenizer words = new StringTokenizer(entry);
        while (words.hasMoreTokens())
        {
          String w = words.nextToken();
          if (w.indexOf("%s") >= 0)
          {
            hasurl = true;
            w = w.replace("%s", url);
          }
          parts.add(w);
        }
        String exe = findInPath((String) parts.get(0));
        if (exe == null) continue;
        parts.set(0, exe);
        if (!hasurl) parts.add(url);
        return parts;
      }
    }
    for (int i = 0; i < UNIX_COMMANDS.length; i++)
    {
      String exe = findInPath(UNIX_COMMANDS[i]);
      if (exe != null)
      {
        cmd.add(exe);
        cmd.add(url);
        return cmd;
      }
    }
    return null;
  }

  /** The path of the executable (a path, or a name looked up in PATH), or null */
  static String findInPath(String name)
  {
    if (name.indexOf(File.separatorChar) >= 0)
    {
      File f = new File(name);
      return (f.isFile() && f.canExecute()) ? f.getPath() : null;
    }
    String path = System.getenv("PATH");
    if (path == null) return null;
    StringTokenizer st = new StringTokenizer(path, File.pathSeparator);
    while (st.hasMoreTokens())
    {
      File f = new File(st.nextToken(), name);
      if (f.isFile() && f.canExecute()) return f.getPath();
    }
    return null;
  }
}
