package hu.telvilia.cryptosigno.app.common.gui;

import hu.telvilia.cryptosigno.app.common.config.ConfigManager;

import java.security.cert.X509Certificate;
import java.util.Date;

import org.w3c.dom.Document;

import telvilia.ext.client.AppAssistant;

/**
 * Subcomponent to view signature documents.
 */
public interface SignatureFileChooserComponent {

    /**
     * Called from SignatureViewerCard on a background thread, not the event dispatch thread.
     */
    Document getSelectedSignatureDocument();
    AppAssistant getAssistant();
    ConfigManager getConfigManager();
    /**
     * Called by SignatureViewerCard when its back button is pressed.
     */
    void notifyEndSignatureView();
    boolean fromFirstSignature();
    
    /**
     * Returns the selected signing time.
     */
    Date getSelectedSigningTime();

    /**
     * Returns the selected time-stamp signing time.
     */
    Date getSelectedStampedSigningTime();

    /**
     * Returns the selected signing certificate or time-stamp certificate.
     */
    X509Certificate getSelectedSignerOrSigningCertificate();
}
