package telvilia.gui;

import java.io.File;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;

/**
 * A file system view that hands its work to the platform's view; its FileSystemRoot is a root
 * folder that shows its whole path as its name.
 */
public class FileSystemViewExtended extends FileSystemView
{
  private static FileSystemViewExtended SHARED;

  protected FileSystemView Platform = FileSystemView.getFileSystemView();

  /** The shared view */
  public static synchronized FileSystemView getFileSystemView()
  {
    if (SHARED == null) SHARED = new FileSystemViewExtended();
    return SHARED;
  }

  public File createNewFolder(File containingDir) throws IOException
  {
    return Platform.createNewFolder(containingDir);
  }

  public File[] getRoots()
  {
    return Platform.getRoots();
  }

  public File getHomeDirectory()
  {
    return Platform.getHomeDirectory();
  }

  public File getDefaultDirectory()
  {
    return Platform.getDefaultDirectory();
  }

  public boolean isRoot(File f)
  {
    return Platform.isRoot(f);
  }

  public String getSystemDisplayName(File f)
  {
    return Platform.getSystemDisplayName(f);
  }

  public Icon getSystemIcon(File f)
  {
    return Platform.getSystemIcon(f);
  }

  /** A root folder of the file system */
  public class FileSystemRoot extends File
  {
    public FileSystemRoot(File f)
    {
      super(f, "");
    }

    public boolean isDirectory()
    {
      return true;
    }

    public String getName()
    {
      return getPath();
    }
  }
}
