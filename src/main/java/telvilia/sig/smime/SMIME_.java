/*
 * Installs the S/MIME capability once, when the class is initialized, and checks email syntax.
 */
package telvilia.sig.smime;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public class SMIME_ {
    static {
        MimeUtils.InstallSMIMECapability();
    }
    
    /**
     * Empty; calling it only forces the static installer above to run.
     */
    public static void Load() {
    }
    
    /** 
     * Utility routine for sanity checking user input
     */
    static public boolean ValidEmail(String em) {
        boolean valid = true;
     
        try {
            new InternetAddress(em);
        } catch (AddressException ad) {
            valid = false;
        }
        
        // An address passes only if it parses and holds both "@" and "."; "user@host" fails.
        if (!(em.indexOf("@") >= 0)) { valid = false; }
        if (!(em.indexOf(".") >= 0)) { valid = false; }
        
        return valid;
    }
}
