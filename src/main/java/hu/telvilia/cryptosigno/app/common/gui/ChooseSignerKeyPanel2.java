/*
 * Lets a caller preselect the signer keystore, either a PKCS#12 file ("file") or a PKCS#11 device
 * ("device"), and read back what the user finally chose. initGUI(type, value) stores the
 * preselection before the superclass builds the panel. notifyShowed applies it after the
 * superclass's own handling each time the panel is shown. The two getters map the selected radio
 * button back to a type constant and read the matching field or combo.
 */
package hu.telvilia.cryptosigno.app.common.gui;

import hu.telvilia.cryptosigno.app.common.config.AppWithConfigManager;
import hu.telvilia.cryptosigno.app.common.config.ConfigManager;
import hu.telvilia.cryptosigno.app.common.config.SignerKeyConfigurator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.ext.client.AppAssistant;
import telvilia.util.UTIL_;

/**
 * Preselects the keystore type ("file" or "device") and its value (PKCS#12 file name or PKCS#11 device).
 *
 */
public class ChooseSignerKeyPanel2 extends ChooseSignerKeyPanel
{
    protected static Log LOGGER = LogFactory.getLog(ChooseSignerKeyPanel2.class.getName());

    /* CONSTRUCTORS */
    
    public ChooseSignerKeyPanel2(AppWithConfigManager app, CardWithBackNextButtons holdercard, DialogModalWait modaldialog)  
            throws Exception
    {
        super(app, holdercard, modaldialog);
    }

    public ChooseSignerKeyPanel2(AppAssistant assistant, ConfigManager configmanager, CardWithBackNextButtons holdercard, DialogModalWait modaldialog) 
            throws Exception
    {
        super(assistant, configmanager, holdercard, modaldialog);
    }

    public ChooseSignerKeyPanel2(AppAssistant assistant, SignerKeyConfigurator signerkeyconfigrator, CardWithBackNextButtons holdercard, DialogModalWait modaldialog) 
            throws Exception
    {
        super(assistant, signerkeyconfigrator, holdercard, modaldialog);
    }
    
    /* BUSINESS METHODS */
    
    public void initGUI()
        throws Exception
    {
        // Passing nulls means notifyShowed preselects nothing.
        this.initGUI(null, null);
    }
    
    public void initGUI(String keystoretype, String keystorevalue)
        throws Exception
    {
        this.KeystoreType = keystoretype;
        this.KeystoreValue = keystorevalue;
        
        super.initGUI();
    }
    
    public void notifyShowed()
    {   
        super.notifyShowed();
        
        // A type equal to neither constant, or an empty one, leaves the superclass's selection
        // untouched. An empty value leaves the field or combo as it is and only switches the radio
        // button and card.
        if (!UTIL_.Empty(this.KeystoreType))
        {
            if (ChooseSignerKeyPanel2._KEYSTORE_FILE.equals(this.KeystoreType))
            {
                PseTypePkcs12.setSelected(true);
                CardPanel.showCard("pkcs12");
                
                if (!UTIL_.Empty(this.KeystoreValue))
                {
                    Pkcs12FileNameField.setText(this.KeystoreValue);
                }
            }
        
            if (ChooseSignerKeyPanel2._KEYSTORE_DEVICE.equals(this.KeystoreType))
            {
                PseTypePkcs11.setSelected(true);
                CardPanel.showCard("pkcs11");
                
                if (!UTIL_.Empty(this.KeystoreValue))
                {
                    Pkcs11Combo.setSelectedText(this.KeystoreValue);
                }
            }
        }
    }
    
    public String getSelectedKeystoreType()
    {
        // Returns null when neither radio button is selected.
        String keystoretype = null;
                
        if (PseTypePkcs12.isSelected())
        {
            keystoretype = ChooseSignerKeyPanel2._KEYSTORE_FILE;
        }
        else if (PseTypePkcs11.isSelected())
        {
            keystoretype = ChooseSignerKeyPanel2._KEYSTORE_DEVICE;
        }
        
        return keystoretype;
    }
    
    public String getSelectedKeystoreValue()
    {
        // The value follows the selected type: the PKCS#12 field text or the combo's selected
        // text, and null when no type is selected.
        String keystorevalue = null;
        
        String keystoretype = this.getSelectedKeystoreType();

        if (ChooseSignerKeyPanel2._KEYSTORE_FILE.equals(keystoretype))
        {
            keystorevalue = Pkcs12FileNameField.getText();
        }
        else if (ChooseSignerKeyPanel2._KEYSTORE_DEVICE.equals(keystoretype))
        {
            keystorevalue = Pkcs11Combo.getSelectedText();
        }
        
        return keystorevalue;
    }
    
    /* CONSTANTS AND INSTANCE VARIABLES */
    
    public static final String _KEYSTORE_FILE = "file";
    /**
     * These strings are matched with equals against the stored KeystoreType and returned by
     * getSelectedKeystoreType, so callers must pass exactly "file" or "device".
     */
    public static final String _KEYSTORE_DEVICE = "device";
 
    protected String KeystoreType;
    protected String KeystoreValue;
}
