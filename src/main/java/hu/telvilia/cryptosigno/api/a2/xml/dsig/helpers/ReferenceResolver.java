package hu.telvilia.cryptosigno.api.a2.xml.dsig.helpers;

import hu.telvilia.cryptosigno.api.ApiXMLException;

import java.io.File;
import java.io.InputStream;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * Resolves references to their content.
 */
public interface ReferenceResolver
{
  /**
   * Result codes of canResolve. 0 means the URI cannot be resolved, and each other value matches
   * one resolveTo method, in declaration order, whose return type carries the content.
   */
  public final static int UNRESOLVED = 0;
  public final static int RESOLVED_TO_BYTEARRAY = 1;
  public final static int RESOLVED_TO_INPUTSTREAM = 2;
  public final static int RESOLVED_TO_FILE = 3;
  public final static int RESOLVED_TO_ELEMENT = 4;
  public final static int RESOLVED_TO_NODE_SET = 5;

  /**
   * Whether the implementing class can resolve same-document URIs.
   * 
   * @return
   */
  public boolean canResolveSameDocumentURI();
  
  /**
   * Can the implementing class resolve the given URI 
   * in the relative context of the given refenceAttribute.
   * If it can,
   * than the method returns a positive int value
   * specifying the type the reference can be resolved:
   * it is any of possible values:
   *     RESOLVED_TO_BYTEARRAY, 
   *     RESOLVED_TO_INPUTSTREAM, 
   *     RESOLVED_TO_FILE, 
   *     RESOLVED_TO_ELEMENT, 
   *     RESOLVED_TO_NODE_SET.
   * 
   * If it can't it returns 
   *     UNRESOLVED (=0).
   *  
   * @param referenceAttribute
   * @param referenceURI
   * @return
   */
  public int canResolve (Attr referenceAttribute, String referenceURI);
  public byte[]      resolveToByteArray    (Attr referenceAttribute, String referenceURI) throws ApiXMLException;
  public InputStream resolveToInputStream  (Attr referenceAttribute, String referenceURI) throws ApiXMLException;
  public File        resolveToFile         (Attr referenceAttribute, String referenceURI) throws ApiXMLException;
  public Element     resolveToElement      (Attr referenceAttribute, String referenceURI) throws ApiXMLException;
  /**
   * This interface does not fix the element type of the returned Set.
   */
  public Set       resolveToNodeSet      (Attr referenceAttribute, String referenceURI) throws ApiXMLException;

  public ReferenceResolver cloneIt();
  
}
