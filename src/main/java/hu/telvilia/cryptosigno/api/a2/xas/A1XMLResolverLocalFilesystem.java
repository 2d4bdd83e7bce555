package hu.telvilia.cryptosigno.api.a2.xas;

import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;
import org.apache.xml.utils.URI;
import org.w3c.dom.Attr;

/**
 * <p>This implements a resolver for resources in a local filesystem.</p>
 * <p>Files that are not found directly are also searched for in a list of search directories.</p>
 */
public class A1XMLResolverLocalFilesystem extends ResourceResolverSpi {

  private static Log log = LogFactory.getLog("hu.telvilia.cryptosigno.api.a2.xas.A1XMLResolverLocalFilesystem");

  
  public A1XMLResolverLocalFilesystem() {
    super();
  }

  /**
   * The list storing directories to search resources to resolve, 
   * for every A1XMLResolverLocalFilesystem on a per object base.
   */
  private Vector searchDirectories = new Vector();

  public boolean engineIsThreadSafe() {
    return true;
  }

  /**
   * Add a new directory to the end of the list of lookup directories. 
   * This is a per A1XMLResolverLocalFilesystem object method.
   * 
   * @param searchDirectory
   */
  public void addSearchDirectory(String searchDirectory)
  {
    searchDirectories.addElement(searchDirectory);
  }
  
  /**
   * Create a deep copy of the list storing directories to search resources to resolve, 
   * including both this object's own searchDirectories list and the global search directories of 
   * the XMLSignatureFactory (XMLSignatureFactory.GetGlobalSearchDirectories()).
   * 
   * @return String list to search resources to resolve
   */
  public Vector getSearchDirectories()
  {
    Vector list = new Vector();
    String item = null;
    int length;
    
    length = searchDirectories.size();
    for (int i=0; i<length; i++)
    {
      item = (String)searchDirectories.elementAt(i);
      list.addElement(new String(item));
    }
    
    Vector globalSearchDirectories = XMLSignatureFactory.GetGlobalSearchDirectories();
    length = globalSearchDirectories.size();
    for (int i=0; i<length; i++)
    {
      item = (String)globalSearchDirectories.elementAt(i);
      list.addElement(new String(item));
    }
    
    return list;
  }  
    
  /**
   * Logically, if the given URI exists, then it should be able to resolve it!
   * 
   * Also, if the given URI does not exist, we present it as a file and 
   * search its filename in the local paths. If it is found, the URI is 
   * resolved.
   */
  public boolean engineCanResolve(Attr attrUri, String baseURI)
  {
    // Nothing to resolve without an attribute
    if (attrUri == null) {
      return false;
    }

    String uri = attrUri.getNodeValue();
    // Cannot resolve #local and http...
    if (uri.equals("") || (uri.charAt(0) == '#') || (uri.startsWith("http:"))) {
      return false;
    }
    // Exclude ZIP and JAR baseURI
    if ((baseURI != null) && (baseURI.toLowerCase().endsWith(".zip") || baseURI.toLowerCase().endsWith(".jar")))
    {
      return false;
    }

    if (log.isDebugEnabled())
      log.debug("I was asked whether I can resolve " + baseURI + ", " + attrUri.getNodeValue());

    try
    {
      URI uriNew = resolveUri(baseURI,attrUri.getNodeValue());
      
      //check the file exists at the place of the uriNew:
      String uriNewString = uriNew.toString();
      if (uri.startsWith("file:") || baseURI.startsWith("file:"))
      {
        URI uriNoFragment = new URI(uriNew);
        uriNoFragment.setFragment(null);
        String sFileName = TranslateUriToFilename(uriNoFragment.toString());
          
        boolean isExist = false;
        File f = null;

        //Search for file named exactly uriNew
        f = new File(sFileName);
        if (f.exists()) {
          isExist = true;
        }

        if (!isExist) {
          //Try accented version of file name:
          String s = Util.ToAccent(sFileName);
          f = new File(s);
          if (f.exists()) {
            isExist = true;
          }
        }

        if (!isExist)
        {
          uriNewString = f.getName(); // may be in a search directory

          //search in the search directories!
          Vector searchDirectories = getSearchDirectories();
          int length = searchDirectories.size();
          for (int i=0; i<length; i++) {
            String searchDirectory = (String)searchDirectories.elementAt(i);
            if (log.isDebugEnabled())
              log.debug("A1XMLResolverLocalFilesystem.engineCanResolve(): " + (i+1) + ": searching for file " + f.getName() + " in directory " + searchDirectory);
              
            if ((new File(searchDirectory, f.getName())).exists()) {
              isExist = true;
              break;
            }
          }
        }
        
        if (isExist)
        {
          if (log.isDebugEnabled())
            log.debug("I state that I can resolve " + uriNewString);
          return true;
        }
        else {
          if (log.isDebugEnabled())
            log.debug("Sorry, I can't resolve " + uriNewString);
          return false;
        }
      }
    }
    catch(Exception ex) {
      //Exception here is a dead end: quit.
    }

    if (log.isDebugEnabled())
      log.debug("But I can't");
    return false;
  }

  public XMLSignatureInput engineResolve(Attr attrUri, String baseURI) throws ResourceResolverException  {
  	
  	try
  	{
      URI uriNew = resolveUri(baseURI,attrUri.getNodeValue());

      // URI to be resolved, without its fragment:
      URI uri = new URI(uriNew);
      uri.setFragment(null);
  		  
      String sFileName = TranslateUriToFilename(uri.toString());
            
      File f = null;
      String sLF = null; //LF = localized file
  	  
      //Search for file named exactly uriNew
      f = new File(sFileName);
      if (f.exists()) {
        sLF = sFileName;
      }
      
      if (sLF == null) 
      {	
  		//Try accented version of file name:
        sFileName = Util.ToAccent(sFileName);
        f = new File(sFileName);
        if (f.exists()) {
          sLF = sFileName;
        }
      }
      
      if (sLF != null)
      {
        StreamSignatureInput streamInput = new StreamSignatureInput(new File(sLF));
        streamInput.setSourceURI(uriNew.toString());
        return streamInput; // using File
      }
  	        
  	      
      //SEARCH IN OTHER DIRECTORIES
      Vector searchDirectories = getSearchDirectories();
      int length = searchDirectories.size();
      
      for (int i=0; i<length; i++) {
        String searchDirectory = (String)searchDirectories.elementAt(i);
        if (log.isDebugEnabled())
          log.debug("A1XMLResolverLocalFilesystem.engineResolve(): " + (i+1) + ": searching for file " + f.getName() + " in directory " + searchDirectory);
              
        File found = new File(searchDirectory, f.getName());
        if (found.exists())
        {
          StreamSignatureInput streamInput = new StreamSignatureInput(found);
          streamInput.setSourceURI(Util.ToNonAccent(found.toURI().toString()));
          return streamInput; // using File
        }
      }
  				
  	  } 
  	  catch(Exception ex)
  	  {
        throw new ResourceResolverException("generic.EmptyMessage", ex, attrUri, baseURI);
      }
  	  
  	  throw new ResourceResolverException("generic.EmptyMessage", attrUri, baseURI);
  }
 
  public static String TranslateUriToFilename(String uri) 
  {
/*
   Example 1 (RFC2396, 4.1. URI References, pp.24):

   The URI references

     <URI:scheme://authority/path?query#fragment>
     <URI:scheme:absolute_path?query#fragment>
     <URI:scheme:relative_path?query#fragment>
     <URI:?query#fragment>
     <URI:#fragment>

   have, respectively, the components

    <URI:scheme>
    <URI://authority>
    <URI:path>
    <URI:?query>
    <URI:#fragment>


   Example 2 (RFC2396, 4.2. URI Resolution Examples, pp.25):
   
   To provide a broader basis for examples of URI resolution, the examples
   given in this section will make use of the following URIs:

     URI:   http://a/b/c/d;p?q
     URI: g        = <URI:http://a/b/c/g>
     URI: ./g      = <URI:http://a/b/c/g>
     URI: g/       = <URI:http://a/b/c/g/>
     URI: /g       = <URI:http://a/g>
     URI: //g      = <URI:http://g>
     URI: ?y       = <URI:http://a/b/c/d;p?y>
     URI: #s       = (current document)#s
     URI: g?y      = <URI:http://a/b/c/g?y>
     URI: g#s      = <URI:http://a/b/c/g#s>
     URI: g?y#s    = <URI:http://a/b/c/g?y#s>
     URI: ;x       = <URI:http://a/b/c/;x>
     URI: g;x      = <URI:http://a/b/c/g;x>
     URI: g;x?y#s  = <URI:http://a/b/c/g;x?y#s>
     URI: .        = <URI:http://a/b/c/>
     URI: ./       = <URI:http://a/b/c/>
     URI: ..       = <URI:http://a/b/>
     URI: ../      = <URI:http://a/b/>
     URI: ../g     = <URI:http://a/b/g>
     URI: ../..    = <URI:http://a/>
     URI: ../../   = <URI:http://a/>
     URI: ../../g  = <URI:http://a/g>
*/
    
    //schemeless
    uri = Util.RemoveFileSchemeFromURI(uri);
    
    //Convert "%20" to " "
    if (uri.indexOf("%20") > -1)
    {
      int pos = 0;
      int end = 0;
      StringBuffer buf = new StringBuffer(uri.length());
      while (true) 
      {
        pos = uri.indexOf("%20", end);
        if (pos == -1)
        {
          buf.append(uri.substring(end));
          break;
        }
        buf.append(uri.substring(end, pos));
        buf.append(' ');
        end = pos+3;        
      };;
      
      uri = buf.toString();
    }
    
    //now we have e.g. "3-1.xml" or
    //                 "e:/dir/3-1.xml" or
    //                 "/dir/3-1.xml"

    String sFileName;
    
    if (uri.charAt(1) == ':') //a Windows file with a drive letter
    {
      sFileName = uri; 
    }
    else 
    {
      sFileName = "/" + uri;
    }
    
    return sFileName;
  }

  public static String TranslateUriToFilenameAccent(String uri) 
  {
    String file = TranslateUriToFilename(uri);
    file = Util.ToAccent(file);
    return file;
  }

  /**
   * Resolve a URI.
   * 
   * First the reference is resolved relative to the base URI, and the result
   * must exist as a file. If that fails, the filename is searched for in the
   * search directories, and the URI of the file found there is returned.
   * @param baseURI
   * @param fileNew
   * @return the resolved URI 
   * @throws Exception the last failure, if the URI could not be resolved
   */
  private URI resolveUri(String baseURI, String fileNew) throws Exception
  {
    URI uriNew = null;
    URI uriReal = null; //last URI built from baseURI and fileNew, even if no such file exists
    boolean isSuccess = false;
    Exception lastException = null;

    if (!baseURI.equals(Util.ToNonAccent(baseURI)))
      baseURI = Util.ToNonAccent(baseURI);

    //A. relative file reference, resolved against the directory of the base document
    if (!isSuccess && baseURI.startsWith("file:") && (fileNew.startsWith("..") || fileNew.startsWith("file:")))
    {
      try
      {
        String baseUriName = TranslateUriToFilenameAccent(baseURI);
        String fileNewName = A1XMLResolverLocalFilesystem.TranslateUriToFilenameAccent(fileNew);
        File baseDir = new File(baseUriName).getParentFile();

        File baseObjNew = new File(baseDir, fileNewName);
        if (!baseObjNew.exists())
        {
          throw new FileNotFoundException(""+baseObjNew);
        }

        String sTemp = new File(baseObjNew.getCanonicalPath()).toURI().toString();
        uriNew = new URI(Util.ToNonAccent(sTemp));
        isSuccess = true;
      }
      catch(Exception ex)
      {
        lastException = ex;
      }
    }

    //A2. version: USE URI.java functionality
    if (!isSuccess)
    {
      try
      {
        uriNew = new URI(new URI(baseURI), fileNew);
        uriReal = uriNew;

        //If it is a file, it must also exist!
        File fileNewObj = new File(uriNew.toString());
        if (!fileNewObj.exists())
        {
          throw new FileNotFoundException(""+fileNewObj);
        }
        isSuccess = true;
      }
      catch(Exception ex)
      {
        lastException = ex;
      }
    }

    //A3. version: "file:" is removed from the reference before Java 5
    if (!isSuccess)
    {
      try
      {
        if (Util.IsJava5())
          uriNew = new URI(new URI(baseURI), fileNew);
        else
          uriNew = new URI(new URI(baseURI), Util.Replace(fileNew,"file:",""));
        uriReal = uriNew;

        File fileNewObj = new File(uriNew.toString());
        if (!fileNewObj.exists())
        {
          throw new FileNotFoundException(""+fileNewObj);
        }
        isSuccess = true;
      }
      catch(Exception ex)
      {
        lastException = ex;
      }
    }

    //B. version: the accented reference as a java.net.URI
    if (!isSuccess)
    {
      try
      {
        fileNew = Util.ToAccent(fileNew);
        File fileNewObj = new File(new java.net.URI(fileNew));
        if (fileNewObj.exists())
        {
          String sTemp = fileNewObj.toURI().toString();
          uriNew = new URI(Util.ToNonAccent(sTemp));
          uriReal = uriNew;
          isSuccess = true;
        }
        else
        {
          String sTemp = fileNewObj.toURI().toString();
          uriReal = new URI(Util.ToNonAccent(sTemp));
        }
      }
      catch(Exception ex)
      {
        lastException = ex;
      }
    }

    //SEARCH IN OTHER DIRECTORIES
    Vector searchDirectories = getSearchDirectories();

    //C. version
    if (!isSuccess && searchDirectories.size() > 0) 
    {
      try
      {
        File fileObjNew = null;
        String sBaseUriName = TranslateUriToFilenameAccent(baseURI);

        File fileUri = new File(sBaseUriName);
        File resolvedFileUri = new File(fileUri.getCanonicalPath());

        if (baseURI.startsWith("file:") && (fileNew.startsWith("..") || fileNew.startsWith("file:")) )
        {
          File fileObjNew1 = new File(sBaseUriName); 
          String baseUriNew = TranslateUriToFilenameAccent(fileNew);
          File baseDir1 = fileObjNew1.getParentFile();
          fileObjNew = new File(baseDir1, baseUriNew);
          resolvedFileUri = new File(fileObjNew.getCanonicalPath());
        }
        else
          resolvedFileUri = resolveFile(uriReal); 

        String search;
        int length = searchDirectories.size();
        for (int i=0; i<length; i++) 
        {
          search = (String)searchDirectories.elementAt(i);
          if (log.isDebugEnabled())
            log.debug("A1XMLResolverLocalFilesystem.create_uriNew(): [" + (i+1) + "] searching for file " + resolvedFileUri.getName() + " in directory " + search);
              
          fileObjNew = new File(search, resolvedFileUri.getName()); //creating java.io.File
          if (fileObjNew.exists())
          {
            isSuccess = true;
            break;
          }
        }
        
        if (isSuccess) {         
          search = fileObjNew.toURI().toString();
          uriNew = new URI(Util.ToNonAccent(search)); 
          isSuccess = true;
        }
      }
      catch(Exception ex)
      {
        lastException = ex;
      }
    }

    //D. version                               
    if (!isSuccess && searchDirectories.size() > 0) 
    {
      try
      {
        File fileObjNew = null;
        String baseUriName = TranslateUriToFilenameAccent(baseURI);
        File fileObj = new File(baseUriName); 
        File baseDir = new File(fileObj.getCanonicalPath());
        File resolvedFileUri = null;

        if (baseURI.startsWith("file:") && fileNew.startsWith("file:"))
        {
          String baseUriNew = TranslateUriToFilenameAccent(fileNew);
          File baseDir1 = new File(baseUriName).getParentFile();
          fileObjNew = new File(baseDir1, baseUriNew);
          resolvedFileUri = new File(fileObjNew.getCanonicalPath());
        }
        else
          resolvedFileUri = resolveFile(uriReal); 
              
        String search;
        int length = searchDirectories.size();
        for (int i=0; i<length; i++) 
        {
          search = (String)searchDirectories.elementAt(i);
          if (log.isDebugEnabled())
            log.debug("A1XMLResolverLocalFilesystem.create_uriNew(): [" + (i+1) + "] searching for file " + resolvedFileUri.getName() + " in directory " + search);
              
          fileObjNew = new File(search, resolvedFileUri.getName()); //creating java.io.File
          if (fileObjNew.exists()) 
          {
            isSuccess = true;
            break;
          }
        }
        
        if (isSuccess) 
        {
          search = fileObjNew.toURI().toString();
          uriNew = new URI(Util.ToNonAccent(search)); 
          isSuccess = true;
        }
      }
      catch(Exception ex)
      {
        lastException = ex;
      }
    }

    
    if (!isSuccess && lastException != null)
    {
      String msg = "!!!!!!!!!!!! Unable to resolve: " + baseURI + ", " + fileNew;
      log.error(msg, lastException);
      throw lastException;
    }
    
    return uriNew;
  }

  /**
   * The file was retrieved by a URI.
   * @param uri
   * @return java.io.File
   * @throws Exception
   */
  private File resolveFile(URI uri) throws Exception {
  	File resolvedFile = null;
  	boolean isSuccess = false;
  	String resolvedUri = uri.toString();
  	
  	Exception lastException = null;
  	if (!isSuccess)
      try
      {
  	    resolvedFile = new File(resolvedUri);
        resolvedFile = new File(resolvedFile.getCanonicalPath());
        isSuccess = true;
      }
      catch (Exception ex) 
      {
        lastException = ex;
      }

  	if (!isSuccess)
      try
      {
  	    resolvedUri = TranslateUriToFilenameAccent(resolvedUri);
        resolvedFile = new File(resolvedUri);
        resolvedFile = new File(resolvedFile.getCanonicalPath());
        isSuccess = true;
      }
      catch (Exception ex) {
        lastException = ex;
      }
    
  	if (!isSuccess) {
  	  throw lastException;
  	}
  	
  	return resolvedFile;
  }
}
