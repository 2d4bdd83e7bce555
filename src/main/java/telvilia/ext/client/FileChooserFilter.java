package telvilia.ext.client;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter that accepts folders and files with one of the given suffixes
 * (without the dot, case ignored).
 */
public class FileChooserFilter extends FileFilter
{
  protected String[] Suffixes;
  protected String Description;

  public FileChooserFilter(String[] suffixes, String description)
  {
    Suffixes = suffixes;
    Description = description;
  }

  public boolean accept(File f)
  {
    if (f == null) return false;
    if (f.isDirectory()) return true;
    String name = f.getName();
    int i = name.lastIndexOf('.');
    if (i < 0 || i == name.length() - 1) return false;
    String suffix = name.substring(i + 1);
    for (int j = 0; j < Suffixes.length; j++)
    {
      if (suffix.equalsIgnoreCase(Suffixes[j])) return true;
    }
    return false;
  }

  /** The description followed by the suffixes, e.g. "XML fájlok (*.xml)". */
  public String getDescription()
  {
    StringBuffer sb = new StringBuffer(Description == null ? "" : Description);
    sb.append(" (");
    for (int j = 0; j < Suffixes.length; j++)
    {
      if (j > 0) sb.append(", ");
      sb.append("*.").append(Suffixes[j]);
    }
    sb.append(")");
    return sb.toString();
  }
}
