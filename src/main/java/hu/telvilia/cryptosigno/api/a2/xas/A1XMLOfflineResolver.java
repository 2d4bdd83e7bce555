package hu.telvilia.cryptosigno.api.a2.xas;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.resolver.ResourceResolver;
import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;
import org.apache.xml.utils.URI;
import org.w3c.dom.Attr;

/**
 * Loads documents from a local filesystem, where the mapping between URIs and 
 * local files is predefined in the program.
 */
public class A1XMLOfflineResolver extends ResourceResolverSpi {

  private static Log log = LogFactory.getLog(A1XMLOfflineResolver.class.getName());

  /** A static HashMap that is filled, containing matches of URIs and files */
  private static Map fileMappings = new HashMap();
  private static Map mimeTypes = new HashMap();

  private static boolean isRegistered = false;

  /**
   * Register a file and the mimetype of that file.
   * 
   * @param uri
   * @param file
   * @param mimeType
   */
  public static void Register(String uri, String file, String mimeType) {
    synchronized (fileMappings) {
      if (!isRegistered) {
        String className = new A1XMLOfflineResolver().getClass().getName();
        if (log.isDebugEnabled()) {
          log.debug("A1XMLOfflineResolver registered at start as " + className);
        }
        ResourceResolver.registerAtStart(className);
        isRegistered = true;
      }

      fileMappings.put(uri, file);
      mimeTypes.put(uri, mimeType);
    }
  }

  public static void ClearAll() {
    synchronized (fileMappings) {
      fileMappings.clear();
      mimeTypes.clear();
    }
  }

  /**
   * Method engineCanResolve
   * 
   * @param attrUri
   * @param baseURI
   * @return true iff the resolved URI's scheme is "http".
   */
  public boolean engineCanResolve(Attr attrUri, String baseURI) {
    String uri = attrUri.getNodeValue();
    if (uri.equals("") || uri.startsWith("#")) {
      return false;
    }

    try {
      URI uriNew = new URI(new URI(baseURI), attrUri.getNodeValue());
      if (uriNew.getScheme().equals("http")) {
        if (log.isDebugEnabled()) {
          log.debug("A1XMLOfflineResolver: I state that I can resolve " + uriNew.toString());
        }
        return true;
      }
      if (log.isDebugEnabled()) {
        log.debug("A1XMLOfflineResolver: I state that I can't resolve " + uriNew.toString());
      }
    } catch (org.apache.xml.utils.URI.MalformedURIException ex) {
    }
    return false;
  }

  public XMLSignatureInput engineResolve(Attr attr, String baseURI) throws ResourceResolverException {
    InputStream inputStream = null;
    try {
      String uri = attr.getNodeValue();

      String file;
      String mimeType;
      boolean mapped;
      synchronized (fileMappings) {
        mapped = fileMappings.containsKey(uri);
        file = (String) fileMappings.get(uri);
        mimeType = (String) mimeTypes.get(uri);
      }

      // If the URI is not mapped, throw an error!
      if (!mapped) {
        Object exArgs[] = { "The URI " + uri + " is not configured for offline work" };

        throw new ResourceResolverException("generic.EmptyMessage", exArgs, attr, baseURI);
      }

      // Get the mapped file!
      if (log.isDebugEnabled()) {
        log.debug("A1XMLOfflineResolver: Mapped " + uri + " to " + file);
      }

      // Create input stream!
      inputStream = new FileInputStream(file);
      if (log.isDebugEnabled()) {
        log.debug("A1XMLOfflineResolver: Available bytes = " + inputStream.available());
      }
      XMLSignatureInput ret = new XMLSignatureInput(inputStream);

      ret.setSourceURI(uri);
      ret.setMIMEType(mimeType);
      return ret;
    } catch (IOException ex) {
      throw new ResourceResolverException("generic.EmptyMessage", ex, attr, baseURI);
    }
  }
}
