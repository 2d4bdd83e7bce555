package hu.telvilia.cryptosigno.app.common.gui;

import hu.telvilia.cryptosigno.api.Util;

import java.awt.BorderLayout;
import java.security.cert.X509CRL;

import javax.swing.JPanel;

import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.gui.InputTextArea;

/**
 * View-only panel that shows one X509CRL as text in a single text area filling the panel.
 */
public class CRLViewerPanel 
   extends JPanel
{

//============> PROTECTED PROPERTIES

   /**
    * Az alkalmazás asszisztense
    */
   protected AppAssistant Assistant;
   

   /**
    * A nézetbeli szöveges terület
    */
   protected InputTextArea CRLTextArea;
   
   
   /**
    * A megjelenítendő visszavonási lista (CRL)
    */
   protected X509CRL CRL;
   
   
//============> CONSTRUCTORS
   
   /**
    * Konstruktor
    * 
    * @param app Az alkalmazás példánya 
    */
   public CRLViewerPanel(App app) {
      super(new BorderLayout());
      Assistant = app.getAssistant();
      
      CRLTextArea = new InputTextArea(Assistant, Assistant.translateIt("Visszavonási lista"));
      CRLTextArea.customizeToViewOnly();
      
      add(CRLTextArea, BorderLayout.CENTER);
   }   /* CRLViewerPanel() */
   
   
//==========> PUBLIC METHODS
  
   /**
    * Ürít
    */
   public void clear() {
      // Resets both the stored list and the text, so getCRL returns null afterwards.
      CRL = null;
      CRLTextArea.setText("");
   }  /* clear() */

   
   /**
    * A paraméterként megadott visszavonási lista beállítása
    * 
    * @param crl Beállítandó visszavonási lista
    */
   public void setCRL(X509CRL crl) {
      // Null is rejected. Use clear() to empty the view.
      if (crl == null) { throw new NullPointerException("null crl"); }  
      CRL = crl;
      CRLTextArea.setText(Util.CRLToString(CRL));
   }   /* setCRL() */

   
   /**
    * A megjelenítendő visszavonási lista lekérése
    * 
    * @return  A paraméterként megadott visszavonási lista 
    */
   public X509CRL getCRL() {
      return CRL;   
   }   /* getCRL() */

   
}
