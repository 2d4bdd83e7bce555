/*
 * Sorts the entries of a JAR by name instead of by size: entries named like the signature or
 * NRTokens documents are read into memory and parsed, and all others are only listed. The
 * superclass constructors call init, which dispatches to this override, so each constructor here
 * just delegates. The first valid NRTokens document and the first valid signature document are
 * kept together with their entry names. Other entries go to FileNameList in JAR order.
 */
package hu.telvilia.cryptosigno.app.common.jar;

import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLMultipleSignature;
import hu.telvilia.cryptosigno.app.common.mail.MailMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.jar.JarEntry;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A bejegyzéseket méret helyett a nevük alapján válogatja szét.
 */

public class JarExaminer2 extends JarExaminer {


    /**
     * példányosítás
     * @param mail levél, ahonnan a JAR jön
     * @throws NullPointerException ha nincs levél(csatolmány)
     */
    public JarExaminer2(MailMessage mail) throws NullPointerException {
        super(mail);
    }



    /**
     * példányosítás
     * @param jarFile JAR fájl
     * @throws NullPointerException 
     */
    public JarExaminer2(File jarFile) throws NullPointerException {
        super(jarFile);
    }

    /**
     * példányosítás
     * @param inStream in stream, JAR fájl tartalom
     * @param size olvasási limit (byte)
     * @throws NullPointerException ha nincs content
     * @throws IOException ha nem sikerült beolvasni a streamet
     */
    
    public JarExaminer2(InputStream inStream, int size) throws NullPointerException, IOException {
        super(inStream, size);
    }





    /**
     * példányosítás kész UnJarOperation-ból
     * @param unJarOperation UnJarOperation
     * @throws NullPointerException 
     */
    public JarExaminer2(UnJarOperation unJarOperation) throws NullPointerException {
        super(unJarOperation);
    }
    
   
    
    /**
     * a JAR bejegyzéseinek feldolgozása
     */
    protected void init() {
        
        // JarEntries starts as null rather than an empty Vector; if listing fails, the size call
        // below throws inside the outer try and is caught, leaving no documents and an empty
        // FileNameList.
        this.JarEntries = null;
        try {
            this.JarEntries = this.UnJarOperation.getJarEntriesNoSize();
        } catch (Exception e) {
            // ignore error
        }
        
        this.SignatureDocument = null;
        this.SignatureDocumentEntryName = null;
        
        this.NRTokensDocument = null;
        this.NRTokensDocumentEntryName = null;
        
        this.FileNameList = new ArrayList();
        
        // Any exception that escapes one entry, such as a failed extraction, ends the whole loop,
        // so later entries are neither parsed nor listed.
        try {
            // ellenőrzése
            int n = this.JarEntries.size();
            for (int i=0; i<n; i++) {
                JarEntry je = (JarEntry) this.JarEntries.elementAt(i);
                String name = je.getName();
                long leng = je.getSize();
                
                boolean isXMLSignature = false;
                boolean isOtherEntry = false;
                boolean isNRTokens = false;
                
                // The prefix test also accepts names such as XML/XMLSignature_2.xml, so several
                // entries can be signature candidates; only the first one that parses successfully
                // is kept.
                if (name.equals("XMLSignature.xml") || name.equals("XML/XMLSignature.xml") || name.startsWith("XML/XMLSignature")) {
                    isXMLSignature = true;
                } else if (name.equals("NRTokens.xml") || name.startsWith("XML/NRTokens")) {
                    isNRTokens = true;
                } else {
                    isOtherEntry = true;
                }
            
                // Ordinary entries are listed without being read, whatever their size.
                if (isOtherEntry) {
                    this.FileNameList.add(name);
                } else {                
    
                    // into memory
                    ByteArrayOutputStream outFile = new ByteArrayOutputStream();
                    // No size limit applies here, unlike the superclass, so each candidate entry
                    // is read whole into memory.
                    this.UnJarOperation.unJarTo(name, outFile);
                    
                    boolean isXML = false;
   
                    
                    // Once a token document has been found, later NRTokens candidates skip parsing
                    // and fall through to be listed as ordinary files.
                    if (this.NRTokensDocument==null && isNRTokens) {                    
                        // token?
                        ByteArrayInputStream inFile = new ByteArrayInputStream(outFile.toByteArray());
                        boolean isNRTokenDoc = false;                    
                        try {
                            Document doc = Util.ReadDocumentFrom(inFile);
                            Element element = doc.getDocumentElement();
                            String uri = element.getNamespaceURI();
                            String localName = element.getLocalName();
                            // Only a root element named NRTokens in this exact namespace counts; a
                            // parse error or any other root leaves the entry to be listed.
                            if ("http://www.telvilia.hu/ns/eanr/v1.0.0#".equals(uri) && "NRTokens".equals(localName)) {
                                this.NRTokensDocument = doc;
                                this.NRTokensDocumentEntryName = name;
                                isXML = true;
                                isNRTokenDoc = true;
                            }                        
                        } catch (Exception e) {
                            // ignore error
                        }
                        if (isNRTokenDoc) {
                            // An accepted token document skips the signature check and the listing
                            // step.
                            continue;
                        }
                    }
                    
                    // A candidate is accepted only if XMLMultipleSignature can parse it and finds
                    // at least one signature element; the stored document is the one that object
                    // exposes.
                    if (this.SignatureDocument==null && isXMLSignature) {                
    
                        // signature?
                        ByteArrayInputStream inFile = new ByteArrayInputStream(outFile.toByteArray());
                        boolean isXMLSignatureDoc = false;
                        try {
                            XMLMultipleSignature xmlMultipleSignature = new XMLMultipleSignature(inFile);
                            Element element = xmlMultipleSignature.getFirstSignatureElement();
                            if (element != null) {
                                this.SignatureDocument = xmlMultipleSignature.getDocument();
                                this.SignatureDocumentEntryName = name;
                                isXML = true;
                                isXMLSignatureDoc = true;
                            }   
                        } catch (Exception e) {
                            // ignore error
                        }
                    }
                        
                    // listába
                    if (!isXML) {
                        // This is reached for candidates that failed to parse or that came after
                        // an accepted document of their kind.
                        this.FileNameList.add(name);
                    }     
                }
            }
            
        } catch (Exception e) {
            // ignore error
        }


    }
    

}
