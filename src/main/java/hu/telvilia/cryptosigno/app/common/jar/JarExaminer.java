package hu.telvilia.cryptosigno.app.common.jar;

import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLMultipleSignature;
import hu.telvilia.cryptosigno.app.common.CommonUtils;
import hu.telvilia.cryptosigno.app.common.Examiner;
import hu.telvilia.cryptosigno.app.common.mail.MailMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.jar.JarEntry;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Vizsgálja a bejövő JAR csomagot. Megkeresi a
 * <UL>
 * <LI> XML aláírás dokumentumot, valamint
 * <LI> az NRTOKEN dokumentumot, és
 * <LI> a hozzá tartozó fájlok neveit. 
 * </UL>
 */

public class JarExaminer implements Examiner {
    /**
     * ennél nagyobb bejegyzést nem vizsgálunk XML dokumentumként
     */
    public static final int XML_DOC_SIZE_LIMIT = 256*1024;
    
    /**
     * Both UnJarOperation and JarEntries are filled by init; init runs from the constructors, so
     * these fields are set before any getter can be called.
     */
    protected UnJarOperation UnJarOperation;
    protected Vector JarEntries;
    
    protected Document SignatureDocument;
    protected String SignatureDocumentEntryName;
    
    protected Document NRTokensDocument;
    protected String NRTokensDocumentEntryName;

    protected List FileNameList;

    
    

    /**
     * példányosítás
     * @param mail levél, ahonnan a JAR jön
     * @throws NullPointerException ha nincs levél(csatolmány)
     */
    public JarExaminer(MailMessage mail) throws NullPointerException {
        super();
        this.UnJarOperation = new UnJarOperation(CommonUtils.EmptyOperationCallback(), mail);
        // init runs from this constructor, so an override in a subclass runs before that
        // subclass's own field initializers. An override may rely only on the fields declared
        // here.
        this.init();
    }



    /**
     * példányosítás
     * @param jarFile JAR fájl
     * @throws NullPointerException 
     */
    public JarExaminer(File jarFile) throws NullPointerException {
        super();
        this.UnJarOperation = new UnJarOperation(CommonUtils.EmptyOperationCallback(), jarFile);
        this.init();
    }

    /**
     * példányosítás
     * @param inStream in stream, JAR fájl tartalom
     * @param size olvasási limit (byte)
     * @throws NullPointerException ha nincs content
     * @throws IOException ha nem sikerült beolvasni a streamet
     */
    
    public JarExaminer(InputStream inStream, int size) throws NullPointerException, IOException {
        super();
        this.UnJarOperation = new UnJarOperation(CommonUtils.EmptyOperationCallback(), inStream, size);
        this.init();
    }





    /**
     * példányosítás kész UnJarOperation-ból
     * @param unJarOperation UnJarOperation
     * @throws NullPointerException 
     */
    public JarExaminer(UnJarOperation unJarOperation) throws NullPointerException {
        super();
        // A null operation would otherwise fail only inside init, where the exception is swallowed
        // and the examiner would stay empty without any error.
        if (unJarOperation == null) {
            throw new NullPointerException("null unjaroperation");
        }
        this.UnJarOperation = unJarOperation;
        this.init();
    }
    
   
    
    /**
     * a JAR bejegyzéseinek feldolgozása
     */
    protected void init() {
        
        // This starts as an empty Vector so that, if reading the entry list fails, the loop runs
        // zero times and no documents or files are reported.
        this.JarEntries = new Vector();
        try {
            this.JarEntries = this.UnJarOperation.getJarEntriesWithSize();
        } catch (Exception e) {
            // ignore error
        }
        
        this.SignatureDocument = null;
        this.SignatureDocumentEntryName = null;
        
        this.NRTokensDocument = null;
        this.NRTokensDocumentEntryName = null;
        
        this.FileNameList = new ArrayList();
        
        // Any exception in this block, for example from unJarTo, stops the scan. Documents and
        // names found before it are kept.
        try {
            // ellenőrzése
            int n = this.JarEntries.size();
            for (int i=0; i<n; i++) {
                JarEntry je = (JarEntry) this.JarEntries.elementAt(i);
                String name = je.getName();
                long leng = je.getSize();
                
                // limit
                if (leng > XML_DOC_SIZE_LIMIT) {
                    this.FileNameList.add(name);
                    continue;
                }
                
                // into memory
                ByteArrayOutputStream outFile = new ByteArrayOutputStream();
                // The whole entry is buffered because it may be parsed twice, as NRTokens and as a
                // signature, each time from a fresh stream over the same bytes.
                this.UnJarOperation.unJarTo(name, outFile);
                
                boolean isXML = false;
                
                // Only the first entry whose root element is NRTokens in this namespace is kept.
                // Later ones fall through to the signature test and then to the file list.
                if (this.NRTokensDocument == null) {                    
                    // token?
                    ByteArrayInputStream inFile = new ByteArrayInputStream(outFile.toByteArray());
                    boolean isNRTokens = false;                    
                    try {
                        Document doc = Util.ReadDocumentFrom(inFile);
                        Element element = doc.getDocumentElement();
                        String uri = element.getNamespaceURI();
                        String localName = element.getLocalName();
                        if ("http://www.telvilia.hu/ns/eanr/v1.0.0#".equals(uri) && "NRTokens".equals(localName)) {
                            this.NRTokensDocument = doc;
                            this.NRTokensDocumentEntryName = name;
                            isXML = true;
                            isNRTokens = true;
                        }                        
                    } catch (Exception e) {
                        // ignore error
                    }
                    // An accepted NRTokens entry is neither tried as a signature nor listed, so
                    // the NRTokens test must come first.
                    if (isNRTokens) {
                        continue;
                    }
                }
                
                // Likewise, only the first entry that holds at least one signature element becomes
                // SignatureDocument.
                if (this.SignatureDocument == null) {                

                    // signature?
                    ByteArrayInputStream inFile = new ByteArrayInputStream(outFile.toByteArray());
                    boolean isSignature = false;
                    try {
                        XMLMultipleSignature xmlMultipleSignature = new XMLMultipleSignature(inFile);
                        Element element = xmlMultipleSignature.getFirstSignatureElement();
                        if (element != null) {
                            this.SignatureDocument = xmlMultipleSignature.getDocument();
                            this.SignatureDocumentEntryName = name;
                            isXML = true;
                            isSignature = true;
                        }   
                    } catch (Exception e) {
                        // ignore error
                    }
                }
                    
                // listába
                if (!isXML) {
                    this.FileNameList.add(name);
                }                
            }
            
        } catch (Exception e) {
            // ignore error
        }


    }

    /**
     * Visszaadja az aláírást adó dokumentumot
     * @return dokumentum vagy null, ha nem volt
     */
    public Document getSignatureDocument() {
        return this.SignatureDocument;
    }

    /**
     * Visszaadja az SignatureDocument nevét
     * @return fájlnév vagy null, ha nem szerepelt JAR-ban 
     */
    public String getSignatureDocumentEntryName() {
        return this.SignatureDocumentEntryName;
    }   
    
    /**
     * Visszaadja az NRTokens dokumentumot
     * @return dokumentum vagy null, ha nem volt
     */
    public Document getNRTokensDocument() {
        return this.NRTokensDocument;
    }

    /**
     * Visszaadja az NRTokens nevét
     * @return fájlnév vagy null, ha nem szerepelt JAR-ban 
     */
    public String getNRTokensDocumentEntryName() {
        return this.NRTokensDocumentEntryName;
    } 

    /**
     * Visszaadta a fájlnév kollekciót
     * @return List, aminek String lesz az elemtípusa
     */
    public List getFileNameList() {
        // Returns the internal list itself, not a copy.
        return this.FileNameList;
    }


    
    /**
     * infó kiiratás
     * @return ok
     */
    public String info() {
        StringBuffer buf = new StringBuffer();
        buf.append("------------------------ start of JAR info ------------------------");
        buf.append("\n\tSignature entry:     "+this.getSignatureDocumentEntryName());
        buf.append("\n\tNRTokens  entry:     "+this.getNRTokensDocumentEntryName());
        // Numbering starts at 1, and a missing document prints as null.
        int n = this.FileNameList.size();
        for (int i=0; i<n; i++) {
            buf.append("\n\t");
            buf.append(i+1);
            buf.append(". file entry: ");
            buf.append(this.FileNameList.get(i));
        }
        buf.append("\n------------------------ end of JAR info ------------------------");
        return buf.toString();
    }
    
    

}
