/*
 * Serves the content of signed files stored in a ZIP archive to the XML signature reference
 * resolver, looking each reference up as an entry under signed_files/. canResolve only probes for
 * the entry: it opens the archive for file: URIs and disposes it afterwards. resolveToInputStream
 * disposes any earlier archive first, then reopens it and returns a buffered stream over the
 * entry, recording that stream so dispose can close it. Because both calls dispose earlier state,
 * a returned stream must be read before the next probe or resolve. The other resolve forms throw
 * ApiXMLException.
 */
package hu.telvilia.epa;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.helpers.ReferenceResolver;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;

public class ReferenceResolverFromZipFile
      implements ReferenceResolverFromPersistentStore
{
  protected static Log LOGGER =
    LogFactory.getLog("hu.telvilia.epa.ReferenceResolverFromZipFile");

  /**
   * Archive to read, kept so each probe, resolve and clone can reopen it.
   */
  protected File InputFile;
  /**
   * Open archive, or null before the first open and after dispose.
   */
  private ZipFile InputZipFile;
  /**
   * Streams handed out by resolveToInputStream, closed in insertion order by dispose.
   */
  private ArrayList InputStreamList;

  public ReferenceResolverFromZipFile(File inputfile)
  {
    InputFile = inputfile;
    InputZipFile = null;
    InputStreamList = new ArrayList();
    LOGGER.debug("ReferenceResolverFormZipFile created with " + inputfile);
  }    // Constructor

  public boolean canResolveSameDocumentURI()
  {
    return false;
  }

  public int canResolve(Attr uriattribute, String baseuri)
  {
    // 0: unresolved, 2: resolved to input stream
    int retval = 0;
    ZipEntry zipentry = null;
    String uri = uriattribute.getNodeValue();
    // URIs without the file: scheme are reported as unresolved without touching the archive.
    if (uri.startsWith("file:"))
    {
      String filename = EPA.UriToFileName(uri);
      // The entry name is whatever EPA.UriToFileName returns, prefixed with signed_files/.
      String entryname = "signed_files/" + filename;
      try
      {
        InputZipFile = new ZipFile(InputFile);
        zipentry = InputZipFile.getEntry(entryname);
        if (zipentry != null)
        {
          retval = 2;
        }    // if
      }
      catch (Exception e)
      {
        // Any failure opening the archive, such as a missing or unreadable file, leaves the result
        // at 0.
        LOGGER.debug("Got exception in canResolve", e);
      }
      finally
      {
        // Closes the archive just opened and also any stream returned by an earlier
        // resolveToInputStream.
        dispose();
      }
    }
    if (LOGGER.isDebugEnabled())
    {
      if (retval == 0)
      {
        LOGGER.debug("canResolve returns UNRESOLVED for uri=" + uri);
      }
      else
      {
        LOGGER.debug("canResolve returns RESOLVED_TO_INPUTSTREAM for uri=" + uri +
                     ", zipentry=" + zipentry);
      }    // if else
    }
    return retval;
  }    // canResolve

  public byte[] resolveToByteArray
    (Attr uriattribute, String baseuri)
    throws ApiXMLException
  {
    throw new ApiXMLException("Unsupported method: resolveToByteArray()");
  }    // resolveToByteArray

  public InputStream resolveToInputStream
    (Attr uriattribute, String baseuri)
    throws ApiXMLException
  {
    InputStream is = null;
    try
    {
      String uri = uriattribute.getNodeValue();
      String filename = EPA.UriToFileName(uri);
      // Closes the previous archive and its streams before reopening, so streams returned earlier
      // can no longer be read.
      if (InputZipFile != null)
      {
        dispose();
      }    // if
      InputZipFile = new ZipFile(InputFile);
      String entryname = "signed_files/" + filename;
      ZipEntry zipentry = InputZipFile.getEntry(entryname);
      if (zipentry == null)
      {
        // A missing entry reaches the caller as an ApiXMLException wrapping this
        // NullPointerException.
        throw new NullPointerException("no entry found with: " + entryname);
      }
      is = new BufferedInputStream
        (InputZipFile.getInputStream(zipentry));
      // Recorded so dispose, or the next probe or resolve, closes it together with the archive.
      InputStreamList.add(is);
      if (LOGGER.isDebugEnabled())
      {
        LOGGER.debug("resolveToInputStream returns not null InputStream for uri=" +
                     uri +
                     ", available is: " + is.available() +
                     ", zipentry=" + zipentry);
      }    // if
      return is;
    }
    catch (Exception e)
    {
      // Any failure is wrapped, including an IOException from available() in the debug log.
      throw new ApiXMLException(e);
    }
  }    // resolveToInputStream

  public File resolveToFile
    (Attr uriattribute, String baseuri)
    throws ApiXMLException
  {
    throw new ApiXMLException("Unsupported method: resolveToFile()");
  }    // resolveToFile

  public Element resolveToElement
    (Attr uriattribute, String baseuri)
    throws ApiXMLException
  {
    throw new ApiXMLException("Unsupported method: resolveToElement()");
  }    // resolveToElement

  public Set resolveToNodeSet
    (Attr uriattribute, String baseuri)
    throws ApiXMLException
  {
    throw new ApiXMLException("Unsupported method: resolveToNodeSet()");
  }    // resolveToNodeSet

  public ReferenceResolver cloneIt()
  {
    // The clone shares only the file path and starts with no open archive or streams.
    return new ReferenceResolverFromZipFile(InputFile);
  }

  public void dispose()
  {
    while (InputStreamList.size() > 0)
    {
      try
      {
        InputStream is = (InputStream)InputStreamList.remove(0);
        is.close();
        is = null;
      }    // try
      catch (Exception e)
      {
        // Close failures are ignored so the remaining streams still get closed.
        ;
      }
    }
    try
    {
      InputZipFile.close();
    }
    catch (IOException e)
    {}
    catch (NullPointerException e)
    {}
    InputZipFile = null;
  }    // dispose

  @Override
  protected void finalize()
    throws Throwable
  {
    // Releases the archive and streams when the object is collected, if dispose was not called.
    dispose();
  }    // finalize

}    // ReferenceResolverFromZipFile
