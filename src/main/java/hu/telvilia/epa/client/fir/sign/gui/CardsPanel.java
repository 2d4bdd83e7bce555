/*
 * Builds the card panel of the signing client and supplies the settings its cards ask for. The
 * constructor always adds the signer-key and sign-and-transmit cards, adds the file-chooser, XML
 * and file-list cards only when their enabled methods allow, and then calls initCards once every
 * card is in. Most answers come from the shared Main instance: its static XML_TEXT and FILE_URLS
 * values and the model's input parameters such as xml-url, file-urls, upload-url and
 * time-stamping. createSignContext assembles the XML signature settings, including the policy
 * identifier, the commitment type and an optional time-stamp handler that it registers on the
 * given A2ApiControl.
 */
package hu.telvilia.epa.client.fir.sign.gui;

import hu.telvilia.cryptosigno.api.a2.A2ApiControl;
import hu.telvilia.cryptosigno.api.a2.policy.SignaturePolicy;
import hu.telvilia.cryptosigno.api.a2.timestamp.DefaultTimeStampHandler;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignContext;
import hu.telvilia.cryptosigno.api.a2.xml.objects.CommitmentTypeIndication;
import hu.telvilia.cryptosigno.api.a2.xml.objects.Identifier;
import hu.telvilia.cryptosigno.api.a2.xml.objects.ObjectIdentifier;
import hu.telvilia.cryptosigno.api.a2.xml.objects.SPUserNotice;
import hu.telvilia.cryptosigno.api.a2.xml.objects.SigPolicyQualifier;
import hu.telvilia.cryptosigno.api.a2.xml.objects.SignaturePolicyIdentifier;
import hu.telvilia.cryptosigno.app.common.CommonUtils;
import hu.telvilia.cryptosigno.app.common.config.AppWithConfigManager;
import hu.telvilia.epa.client.CardsPanel_;
import hu.telvilia.epa.client.fir.sign.Main;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.coll.Util;
import telvilia.ext.Base64Decoder;
import telvilia.ext.client.App;
import telvilia.gui.GUI_;
import telvilia.util.UTIL_;

/**
 * A kliens program kártyái:<br>
 * &nbsp;&nbsp;CHOOSE_SIGNER_KEY: az aláíró kulcs kiválasztása;<br>
 * &nbsp;&nbsp;CHOOSE_FILE: az aláírandó XML fájl kiválasztása;<br>
 * &nbsp;&nbsp;SHOW_XML: az aláírandó XML megjelenítése;<br>
 * &nbsp;&nbsp;SHOW_FILES: az aláírandó fájlok megjelenítése;<br>
 * &nbsp;&nbsp;SIGN_AND_TRANSMIT: aláírás és továbbítás.
 */
public class CardsPanel extends CardsPanel_
{
    protected static Log LOGGER = LogFactory.getLog("hu.telvilia.epa.client.fir.sign.gui.CardsPanel");

    /**
     * Each card name serves twice: it is passed to the card's constructor and used as the key
     * under which the card is added to the panel.
     */
    public static final String CHOOSE_SIGNER_KEY        = "ChooseSignerKey";
    
    public static final String CHOOSE_FILE        = "ChooseFile";
    
    public static final String SHOW_XML            = "ShowXML";
    
    public static final String SHOW_FILES            = "ShowFiles";
    
    public static final String SIGN_AND_TRANSMIT   = "SignAndTransmit";    

    
    ///// inner components v v v
    
    protected CardChooseSignerKey   ChooseSignerKeyCard;
    
    /**
     * Stays null when enabledCardChooseFile is false, so getChooseFileCard can return null.
     */
    protected CardChooseFile    ChooseFileCard;
       
    /**
     * Stays null when enabledCardShowXML is false.
     */
    protected CardShowXML   ShowXMLCard;
    
    /**
     * Stays null while enabledCardShowFiles returns false; createSignContext checks the getter for
     * null before it reads selected files.
     */
    protected CardShowFiles   ShowFilesCard;
    
    protected CardSignAndTransmit   SignAndTransmitCard;

    
    /** Konstruktor, amely létrehozza és felveszi az engedélyezett kártyákat. */
    public CardsPanel(App app) throws Exception
    {
        super(app);
        
        try
        {        setBorder( GUI_.GetNormalBorder() );

        app.getAssistant();
        // The App must also be an AppWithConfigManager; otherwise the cast throws, and the catch
        // below reports the error and rethrows it.
        AppWithConfigManager appwcm = (AppWithConfigManager)app;

        ChooseSignerKeyCard = new CardChooseSignerKey(appwcm, CHOOSE_SIGNER_KEY, this);
        add(ChooseSignerKeyCard, CHOOSE_SIGNER_KEY);
        
        if( enabledCardChooseFile() )
        {
            ChooseFileCard = new CardChooseFile(appwcm, CHOOSE_FILE, this);
            add(ChooseFileCard, CHOOSE_FILE);
        }
        
        if( enabledCardShowXML() )
        {
            ShowXMLCard = new CardShowXML(appwcm, SHOW_XML, this);
            add(ShowXMLCard, SHOW_XML);
        }

        if( enabledCardShowFiles() )
        {
            ShowFilesCard = new CardShowFiles(appwcm, SHOW_FILES, this);
            add(ShowFilesCard, SHOW_FILES);
        }

        SignAndTransmitCard = new CardSignAndTransmit(appwcm, SIGN_AND_TRANSMIT, this);
        add(SignAndTransmitCard, SIGN_AND_TRANSMIT);

        // Runs only after all cards are added, so the base class sees the final set of cards.
        super.initCards();
        }
        catch( Exception _exc )
        {
            // The error is reported here and then rethrown, so the caller still gets the failure.
            Util.RunError("Error at creating CardsPanel", _exc);
            throw _exc;
        }
    }

    
    /** Megjelenjen-e a fájlválasztó kártya.
     * 
     * Ha az XML szövegként jön, vagy az xml-url paraméter olvasható
     * fájlra vagy érvényes URL-re mutat, akkor nem kell megjeleníteni.
     */
    public boolean enabledCardChooseFile()
    {
        boolean retval = false;
        
        // Inline XML text takes precedence: no file has to be chosen, whatever xml-url holds.
        if( ! UTIL_.Empty(Main.XML_TEXT) )
        {
            return false;
        }

        // With neither inline XML nor an xml-url, the user has to pick a file, so the card is
        // shown.
        if( UTIL_.Empty( Main.sharedInstance().getModel().getInputParameter("xml-url") ) )
        {
            return true;
        }

        // van-e olyan fájl, amelyet aláírhat; 
        if( UTIL_.Empty( Main.sharedInstance().getModel().getInputParameter("xml-url") ) )
        {
            // semmi sincs megadva, maradhat az a kártya.
            return retval;
        }
       
        // filename
        try
        {
            String xmlurl = Main.sharedInstance().getModel().getInputParameter("xml-url");
            File file = new File( xmlurl );
            // First tries xml-url as a plain path; a readable file means there is nothing to
            // choose.
            if( file.exists() && file.canRead() )
            {
                return false;
            }

            // Then tries again with the "file:" prefix removed, so "file:/tmp/a.xml" is checked as
            // "/tmp/a.xml".
            String filename = hu.telvilia.cryptosigno.api.Util.Replace(xmlurl, "file:", "");
            file = new File(filename);
            if( file.exists() && file.canRead() )
            {
                return false;
            }
            
            // ha nem fájl, az URL jön be -> le kell tölteni
            try
            {
                // Only parsed to test well-formedness. A valid URL falls through and returns
                // false, because the document will be downloaded; a malformed one shows the
                // chooser.
                new URL(xmlurl);
            }
            catch( MalformedURLException exc )
            {
                return true;
            }
        }
        catch( Exception _exc )
        {
            return true;
        }
        
        return retval;
    }

    
    /** Ez az eljárás eldönti, hogy megjelenjen-e az XML-t mutató kártya:
     * akkor igen, ha XML szöveg, fájlválasztás vagy xml-url paraméter van.
     */
    public boolean enabledCardShowXML()
    {
        boolean retval = false;
        
        Main main = (Main)Main.sharedInstance();
        // Inline XML alone already makes the card visible.
        if( ! UTIL_.Empty(main.XML_TEXT) )
        {
            retval = true;
        }
        
        // If the user will choose a file, its content has to be shown, so the card is enabled.
        if( enabledCardChooseFile() )
        {
            return true;
        }

        // van-e olyan fájl, amelyet aláírhat; 
        if( ! UTIL_.Empty( Main.sharedInstance().getModel().getInputParameter("xml-url") ) )
        {
            // A given xml-url, whether it is a file or a URL, also enables the card.
            retval = true;
        }
        
        return retval;
    }

    
    /** A fájlokat mutató kártya nincs engedélyezve. */
    public boolean enabledCardShowFiles()
    {
        boolean retval = false;
        
        return retval;
    }
    

    /**
     * Adding files on the file-list card is allowed only when that card is enabled and neither
     * file-urls nor xml-url was given. Otherwise the list is fixed by parameters.
     */
    public boolean enabledAddFilesOnCardShowFiles()
    {
        boolean retval = false;
        
        if( enabledCardShowFiles() )
        {
            // nem megadás, hanem hozzáadás lehetséges
            if( UTIL_.Empty( Main.sharedInstance().getModel().getInputParameter("file-urls") ) )
                if( UTIL_.Empty( Main.sharedInstance().getModel().getInputParameter("xml-url") ) )
                    retval = true;
        }

        
        return retval;
    }
    
    
    /** @return az aláírható fájlok kiterjesztés -> mimetype hozzárendelése, TreeMap.
     *          Ha üres, nincs szűrés kiterjesztés szerint.
     */
    public SortedMap getAllowedSignedFileMimeTypes()
    {
        SortedMap retval;
        
        // An empty map turns off the extension check in getFilesToBeSigned.
        retval = new TreeMap();
        
        return retval;
    }

    
    /** @return a fájlok, amelyeket aláírnak. */
    public File[] getFilesToBeSigned()
    {
        File[] retval;

        // Main.FILE_URLS takes precedence; the file-urls input parameter is used only when it is
        // empty.
        String fileurls = Main.FILE_URLS;
        if( UTIL_.Empty(fileurls) )
        {
        fileurls = Main.sharedInstance().getModel().getInputParameter("file-urls");
        }

        // Stays the result when no list is given or parsing fails below, so callers get an empty
        // array rather than null.
        retval = new File[0];
        if( UTIL_.Empty(fileurls) )
            return retval;

        Vector forbiddenfiles = new Vector();        
        SortedMap mimetypes = getAllowedSignedFileMimeTypes();
        // Extensions are checked only when the allowed map has entries.
        boolean checkforbiddenfiles = mimetypes.size() > 0;
        int n;

       try
       {
        // Entries are separated by "|"; StringTokenizer skips empty tokens, so "a.xml||b.pdf"
        // yields two entries.
        StringTokenizer stok = new StringTokenizer(fileurls, "|");
        ArrayList list = new ArrayList();
        while( stok.hasMoreTokens() )
        {
            String line = stok.nextToken();
            list.add(line);
        }
        n = list.size();

        Vector filesvector = new Vector();
        for(int i = 0; i < n; i++)
        {
        String filename =  (String)list.get(i);
       
        // filename
        File file = null;
        // "file:" entries go through URL and URI to get a File, so encoded characters such as %20
        // become real path characters. Any other entry is treated as a plain path.
        if( filename.startsWith("file:") )
        {
            URL url = new URL(filename);
            URI uri = new URI(url.toString());
            file = new File(uri);
        }
        else
        {
            file = new File(filename);
        }
        String extension = CommonUtils.ExtensionOf(file);
            
            
        if( checkforbiddenfiles )
        {
            if( ! mimetypes.containsKey(extension) )
            {
                // A file with a disallowed extension is still added to the result; it is recorded
                // here so that all such names can be reported together.
                forbiddenfiles.add(file);
            } 
        }   

        filesvector.add(file);
    }
        
        n = filesvector.size();
        // Copied into the array only after every entry parsed, so one bad entry leaves the empty
        // array from above.
        retval = new File[n];
        for(int i = 0; i < n; i++)
        {
            retval[i] = (File)filesvector.elementAt(i);
        }
       } 
       catch( Exception exc )
       {
        // The message names the parameter and shows its raw value, so the user sees which input
        // failed to parse.
        Object[] args = { "file-urls", fileurls }; 
        String message = Assistant.translateIt("A(z) {0} h\u00edv\u00e1si param\u00e9ter \u00e9rt\u00e9ke hib\u00e1s: {1}", args);

        try 
        {
            Assistant.normalAppError(this, message, exc);
        } 
        catch(Throwable _exc) 
        {
            // Used only if the assistant's own error reporting throws; the stack trace of the
            // original exception is logged instead.
            Util.RunError( UTIL_.FullStackTrace(exc) ); 
        }
       }

        // hibajelzés, ha valamilyen "tiltott" kiterjesztésű fájl kerülne be.
       if( forbiddenfiles.size() > 0 )
       {
           n = forbiddenfiles.size();
           StringBuffer sb = new StringBuffer();
           String title = Assistant.translateIt("Param\u00e9ter hiba");
           String message = Assistant.translateIt("Az al\u00e1bbi f\u00e1jl(ok) MIME t\u00edpus szerint nem \u00edrhat\u00f3k al\u00e1:");           
           sb.append(message);
           sb.append("\n");
           for(int i = 0; i < n; i++)
           {
               sb.append("\t");
               sb.append( ((File)forbiddenfiles.elementAt(i)).getName() );
               sb.append("\n");
           }
           // Lists every rejected file name on its own line in a single fatal error, then ends the
           // session through endOfUsing.
           Assistant.fatalAppError(title, sb.toString(), null);
           Main.sharedInstance().endOfUsing();
       }
        
        return retval;
    }
    
    
    /** 
     *@return mekkora file fér el beágyazott módon, pl. "4M";<br>
     *        az utolsó karakter "K" vagy "M".
     */
    public String getMaxSizeForInside()
    {
        String retval ="";
        
        Main main = (Main)Main.sharedInstance();
        // Gives "4M"; isTooBigForInside reads the digits before the last character and the unit
        // from that last character.
        retval = "4m".toUpperCase();
        
        return retval;
    }

    
    /** @return igaz-e, vagyis nem fér el. */
    public boolean isTooBigForInside(long _size)
    {
        boolean retval = false;
        long max = 0;
        String maxvalue = getMaxSizeForInside();
        int ii = 0;
        int len = maxvalue.length();
        
        try
        {
        // Takes all but the last character as the number, so "4M" gives 4.
        ii = Integer.parseInt( UTIL_.Left(maxvalue, len -1) );
        }
        catch(Exception _exc)
        {
            // ha nem értelmezhető, 5M-et feltételezünk
            ii = 5;
            // On a parse failure the limit falls back to 5 megabytes.
            maxvalue = "5M";
        }
        
        // Only a trailing "K" means kilobytes; any other suffix counts as megabytes. Example: "4M"
        // gives 4 × 1024 × 1024 = 4194304, so a size of 4194305 is too big and 4194304 is not.
        if( maxvalue.endsWith("K") )
            max = ii * 1024;
        else
            max = ii * 1024 * 1024;
        
        if( _size > max )
            retval = true;
        
        return retval;
    }

    
    /** 
     * @return rendes feltöltésben azt, hogy mekkora file fér el;<br>
     * az utolsó karakter "K" vagy "M".
     */
    public String getMaxSizeForUpLoad()
    {
        String retval ="";
        
        Main main = (Main)Main.sharedInstance();
        // Gives "256M", read by isTooBigForUpLoad in the same way as the embedded limit.
        retval = "256m".toUpperCase();
        
        return retval;
    }


    /** @return igaz-e, vagyis nem fér el. */
    public boolean isTooBigForUpLoad(long _size)
    {
        boolean retval = false;
        long max = 0;
        String maxvalue = getMaxSizeForUpLoad();
        int ii = 0;
        int len = maxvalue.length();
        
        try
        {
        ii = Integer.parseInt( UTIL_.Left(maxvalue, len -1) );
        }
        catch(Exception _exc)
        {
            // ha nem értelmezhető, 5M-et feltételezünk
            ii = 5;
            maxvalue = "5M";
        }
        
        // Same rule as isTooBigForInside: "256M" gives 256 × 1024 × 1024 = 268435456 bytes, and a
        // size above that does not fit.
        if( maxvalue.endsWith("K") )
            max = ii * 1024;
        else
            max = ii * 1024 * 1024;
        
        if( _size > max )
            retval = true;
        
        return retval;
    }
    

    /** @return amelyre a fájlt el kell küldeni. */
    public String getUpLoadUrl()
    {
        // Returns null or an empty value when the parameter is missing, in whatever way the model
        // reports it.
        return Main.sharedInstance().getModel().getInputParameter("upload-url");
    }

    
    /** @return a feltöltendő fájl neve. */
    public String getUpLoadFileName()
    {
        return Main.sharedInstance().getModel().getInputParameter("upload-filename");
    }

    
    /** @return az időbélyeg-szolgáltató címe. */
    public String getTimeStamping()
    {
        // The form of this value decides in createSignContext whether and how a time-stamp handler
        // is built. Empty means no time stamp.
        return Main.sharedInstance().getModel().getInputParameter("time-stamping");
    }

    
    /**
     * Returns null when the file-chooser card was not created.
     */
    public CardChooseFile getChooseFileCard()
    {
        return ChooseFileCard;
    }
    
    
    public CardChooseSignerKey getCardChooseSignerKey()
    {
        return ChooseSignerKeyCard;
    }
    
    
    /**
     * Returns null when the XML card was not created.
     */
    public CardShowXML getCardShowXML()
    {
        return ShowXMLCard;
    }
    
    
    /**
     * Returns null when the file-list card was not created.
     */
    public CardShowFiles getCardShowFiles()
    {
        return ShowFilesCard;
    }
    
    
    public CardSignAndTransmit getCardSignAndTransmit()
    {
        return SignAndTransmitCard;
    }

    
    /** Ez a metódus adja meg, hogy milyen szignálási
     * paraméterek lesznek érvényesek.
     * 
     * @param _a2control ebbe a példányba itt kell beállítani a
     *                   service objektumokat, pl. TimeStampingHandler
     *                   
     * @return a megadott szignálási paraméterek.
     */
    public XMLSignContext createSignContext(A2ApiControl _a2control) throws Exception
    {
        XMLSignContext retval;
        
        String timestamping = getTimeStamping();       
        // This first context only collects options; it is then wrapped in a SignaturePolicy, and a
        // second context is built from that policy and returned.
        retval = new XMLSignContext(0);

        // -----------------------------------------------
        retval.setIncludeSignatureTimeStamp(0);  
        retval.setIncludeDataObjectFormat(1);        
        retval.setIncludeCompleteCertificateRefs(2);
        // ----------------------------------------------   
        if( ! hu.telvilia.cryptosigno.api.Util.Empty(timestamping) )
        {
            // A signature time stamp is included only when a time-stamping address is given.
            retval.setIncludeSignatureTimeStamp(1);
        }
        
        retval.setSignaturePolicyIdentifier( createSignaturePolicyIdentifier() );
            
        retval.setIncludeCommitmentTypeIndication( 1 );
        retval.setCommitmentTypeIndication( createCommitmentTypeIndication() );

        SignaturePolicy signaturepolicy = new SignaturePolicy(1, retval);
        // All settings above reach the returned context only through this policy.
        retval = new XMLSignContext(signaturepolicy);
        
        // a kiválasztott fájlok könyvtárai keresési könyvtárak lesznek

        if ( getCardShowFiles() != null )
        {
            // The parent directories of the selected files become search directories, each added
            // once even if several files share it.
            Vector selectedfiles = getCardShowFiles().getSelectedFilesInVector();
            int n = selectedfiles.size();
            Vector searchdirectories = new Vector();        
            for(int i = 0; i < n; i++)
            {
                File file = (File)selectedfiles.elementAt(i);
                String directory = file.getParent();
                if( ! searchdirectories.contains(directory) )
                    searchdirectories.addElement(directory);
            }


            n = searchdirectories.size();
            for(int i = 0; i < n; i++)
            {
                String directory = (String)searchdirectories.elementAt(i);
 	            retval.addSearchDirectory( directory );
            }
        }

		// Time stamping.
		//
		if( ! hu.telvilia.cryptosigno.api.Util.Empty(timestamping) )
		{
		    DefaultTimeStampHandler timestamphandler = null;
			// URL alapján csak értelmezzük az A2 számára.
            if( timestamping.startsWith("http:") )
            {
                timestamphandler = new DefaultTimeStampHandler(timestamping);
            }
            else
            {
		        // Otherwise the value is read as host or host:port. Without a colon, or when the
		        // port text is not a number, port 318 is used.
		        int tsaport = 318;
		        String tsaaddress = timestamping;
		        int index = timestamping.indexOf(":");
		        if( index > -1 )
		        {
		            tsaaddress = UTIL_.Left(timestamping, index);
		            String port = UTIL_.Substr(timestamping, index+2);
		            try
		            {
		                tsaport = Integer.parseInt(port);
		            }
		            catch( NumberFormatException _exc )
		            {
		            }
		        }
		        
		        timestamphandler = new DefaultTimeStampHandler(tsaaddress, tsaport);
            }
	        // The handler is registered on the A2ApiControl, not on the returned context, so the
	        // caller has to sign through that same control.
	        _a2control.serviceSetTimeStampHandler(timestamphandler);
		}

		_a2control.serviceSetBypassRevocationCheckEnabled(true);
    
        return retval;
    }

    
    /**
     * Visszatéríti, hogy milyen elektronikus aláírási szabályzat szerint történik az aláírás:<br>
     * a szabályzat dokumentumának URI-je, lenyomata és leírása.
     */
    protected SignaturePolicyIdentifier createSignaturePolicyIdentifier() throws Exception
    {
        SignaturePolicyIdentifier retval = null;
        
        String s = "Q0bOy3RFfXX7e3ft+bxyrZ4Ktno=";
        String uri = "http://www.educatio.hu/download/alairaspolitikav2.00.pdf";

        Base64Decoder decoder = new Base64Decoder(); 
        // The policy document digest is stored in Base64 and decoded here into the raw bytes the
        // identifier needs.
        byte[] hash = decoder.decodeBuffer(s);

        String description = new String("OID: 1.3.6.1.4.1.27537.3.1");
        
        Identifier identifier = new Identifier(uri);
        ObjectIdentifier objectidentifier =new ObjectIdentifier(identifier, description, null);
        // The digest is declared as SHA-1, through its XML-DSig algorithm URI, together with the
        // decoded hash.
        retval = new SignaturePolicyIdentifier(objectidentifier, "http://www.w3.org/2000/09/xmldsig#sha1", hash);
        
        // ------------------------------------------
        StringBuffer sb;
               
        sb = new StringBuffer();
        // The user notice holds the same text twice, in Hungarian and then in English, each ending
        // with the policy URI and the OID description.
        sb.append("Az al\u00e1\u00edr\u00e1spolitik\u00e1t az Educatio Kht. adta ki. A politika a magyar \n");
        sb.append("elektronikus al\u00e1\u00edr\u00e1s t\u00f6rv\u00e9ny (2001. XXXV tv.) szerint k\u00e9sz\u00fclt .\n");
        sb.append("A politika dokumentuma megtal\u00e1lhat\u00f3 a k\u00f6vetkez\u0151 c\u00edmen:\n");
        sb.append(uri);
        sb.append("; ");
        sb.append(description); 
        sb.append("\n\n");
        
        sb.append("The electronic signature policy was issued by Educatio Kht. This signature \n");
        sb.append("policy has been prepared in accordance with the Hungarian e-Signature Law \n");
        sb.append("(2001. XXXV. tv.). The policy document can be found at \n");
        sb.append(uri);
        sb.append("; ");
        sb.append(description); 
        sb.append("\n");
        
              
        String explicittext = sb.toString();
        
        SPUserNotice spusernotice = new SPUserNotice(null, explicittext);

        SigPolicyQualifier sigpolicyqualifier = new SigPolicyQualifier(uri, spusernotice);
        
        // The notice is attached as a qualifier, so it travels with the policy identifier in the
        // signature.
        retval.addSigPolicyQualifier(sigpolicyqualifier);

        return retval;
    }

    
    /**
     * Az aláírás célja (commitment type indication), URN formájú OID-dal.
     */
    protected CommitmentTypeIndication createCommitmentTypeIndication()
    {
        CommitmentTypeIndication retval;
     
        String oidasurn = new String("urn:oid:1.2.840.113549.1.9.16.6.1");
        
        // The OID is given only in URN form, with null as the first Identifier argument.
        Identifier identifier = new Identifier(null, oidasurn); 
        ObjectIdentifier objectidentifier = new ObjectIdentifier(identifier);
        retval = new CommitmentTypeIndication(objectidentifier);
        
        return retval;
    }

    
} // class CardsPanel
