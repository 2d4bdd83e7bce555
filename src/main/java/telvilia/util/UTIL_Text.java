package telvilia.util;

import java.text.Normalizer;
import java.util.Hashtable;

/**
 * Text helpers: replacing, counting, accent removal, file-safe names and parsing of
 * "name=value" parameters.
 */
public class UTIL_Text
{
  private UTIL_Text() {}

  /** Replaces every occurrence of oldpart in s with newpart (literally, left to right).
   * A null s gives null; a null or empty oldpart leaves s as it is. */
  public static String Replace(String s, String oldpart, String newpart)
  {
    if (s == null || oldpart == null || oldpart.length() == 0) return s;
    if (newpart == null) newpart = "";
    StringBuffer sb = new StringBuffer(s.length());
    int from = 0;
    int i;
    while ((i = s.indexOf(oldpart, from)) >= 0)
    {
      sb.append(s, from, i).append(newpart);
      from = i + oldpart.length();
    }
    sb.append(s.substring(from));
    return sb.toString();
  }

  /** How many times pattern stands in s (occurrences do not overlap); 0 for null or empty input. */
  public static int CountOfOccurence(String s, String pattern)
  {
    if (s == null || pattern == null || pattern.length() == 0) return 0;
    int count = 0;
    int from = 0;
    int i;
    while ((i = s.indexOf(pattern, from)) >= 0)
    {
      count++;
      from = i + pattern.length();
    }
    return count;
  }

  /** The text without any white space (null gives ""). */
  public static String RemoveSpaces(String s)
  {
    if (s == null) return "";
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (!Character.isWhitespace(c)) sb.append(c);
    }
    return sb.toString();
  }

  /** The text without accents (e.g. "árvíztűrő" gives "arvizturo"); other characters stay. */
  public static String ToNonAccent(String s)
  {
    if (s == null) return null;
    String d = Normalizer.normalize(s, Normalizer.Form.NFD);
    StringBuffer sb = new StringBuffer(d.length());
    for (int i = 0; i < d.length(); i++)
    {
      char c = d.charAt(i);
      if (Character.getType(c) != Character.NON_SPACING_MARK) sb.append(c);
    }
    return Normalizer.normalize(sb.toString(), Normalizer.Form.NFC);
  }

  /** A name usable as (part of) a file name: accents removed, and blanks and the characters
   * that file systems refuse (\ / : * ? " < > | and control characters) turned into '_'. */
  public static String ToFileName(String s)
  {
    if (s == null) return null;
    String t = ToNonAccent(s);
    StringBuffer sb = new StringBuffer(t.length());
    for (int i = 0; i < t.length(); i++)
    {
      char c = t.charAt(i);
      if (Character.isWhitespace(c) || Character.isISOControl(c) || "\\/:*?\"<>|".indexOf(c) >= 0)
        sb.append('_');
      else
        sb.append(c);
    }
    return sb.toString();
  }

  /** Puts a "name=value" parameter into hash: the name (trimmed) before the first '=', the value
   * after it (which may hold further '=' signs and may be empty). A line with no '=' or with an
   * empty name puts nothing. */
  public static void PutToHashFromParamLine(Hashtable hash, String paramline)
  {
    if (hash == null || paramline == null) return;
    int i = paramline.indexOf('=');
    if (i < 0) return;
    String name = paramline.substring(0, i).trim();
    if (name.length() == 0) return;
    String value = paramline.substring(i + 1);
    hash.put(name, value);
  }
}
