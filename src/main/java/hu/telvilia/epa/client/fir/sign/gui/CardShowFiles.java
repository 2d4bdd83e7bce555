/*
 * Presents the files queued for signing in a card of a wizard-style panel, lets the user confirm
 * the signing with a checkbox, and blocks moving on until the checks pass. On the first display,
 * notifyShowed calls contentInit, which splits the files from the cards panel into readable ones,
 * loaded into a SHA1 digest chooser, and missing or unreadable ones, which are listed in an alert.
 * next then checks the selection, the confirmation and the size limit in that order before
 * advancing. The cards panel supplies the file list, the size limits and whether files may be
 * added here.
 */
package hu.telvilia.epa.client.fir.sign.gui;

import hu.telvilia.cryptosigno.app.common.config.AppWithConfigManager;
import hu.telvilia.cryptosigno.app.common.gui.ChooseFilesToBeSignedWithDigest;
import hu.telvilia.cryptosigno.app.common.gui.MultiLinePanel;
import hu.telvilia.epa.client.CardsPanel_;

import java.awt.BorderLayout;
import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.ext.client.AppAssistant;
import telvilia.gui.GUI_;
import telvilia.gui.InputLogicalField;
import telvilia.gui.RowPanel;
import telvilia.util.UTIL_;

public
class CardShowFiles extends BaseCard 
{
  protected static Log LOGGER = LogFactory.getLog("hu.telvilia.epa.client.fir.sign.gui.CardShowFiles") ;

  protected ChooseFilesToBeSignedWithDigest ChooseFilesToBeSigned ;
  protected InputLogicalField WillSign ;
  /**
   * Rebuilt on each contentInit call and read by notifyShowed to report the files that could not
   * be loaded.
   */
  protected ArrayList NotFoundFileList ;
  
  public  
  CardShowFiles(AppWithConfigManager app, 
		            String cardname, 
		            CardsPanel_ cardspanel)
                throws Exception
   {
     super(app,cardname,cardspanel) ;
   }

  protected void 
  initGUI()
    throws Exception
  {
     super.initGUI() ;
     
     CardsPanel cardspanel =  (CardsPanel)getCardsPanel() ;
     /* Header text states */
     AppAssistant ass = getAssistant() ;
      
     // The header wording depends on whether the cards panel allows adding files on this card.
     if(!cardspanel.enabledAddFilesOnCardShowFiles())
       setHeaderText(ass.translateIt("Aláírandó fájlok megtekintése") ) ;
     else
       setHeaderText(ass.translateIt("Aláírandó fájlok kiválasztása") ) ;
    
     ChooseFilesToBeSigned =  new ChooseFilesToBeSignedWithDigest(ass.getApp(), null,"SHA1" ) ;
     ass.setAccessibility(ChooseFilesToBeSigned,
   		                  "fájlok visszajelzése/hozzáadása", 
                          "aláírandó fájlok visszajelzés/hozzáadása elem",
                          "hu.telvilia.epa.client.fir.sign.gui.CardShowFiles#ChooseFilesToBeSigned") ;
     
     // The add buttons stay hidden when adding is disabled, though notifyShowed shows them again
     // if any input file was missing.
     if(!cardspanel.enabledAddFilesOnCardShowFiles())
       ChooseFilesToBeSigned.getButtonHolderPanel().setVisible(false) ;
     ChooseFilesToBeSigned.setFileShowMode(ChooseFilesToBeSignedWithDigest.MODE_FILE_WITH_NAME) ;
     WillSign = new InputLogicalField() ;
     ass.setAccessibility(WillSign, 
                          "aláírás megerősítése", 
                          "aláírás létrehozásának megerősítése", 
                          "hu.telvilia.epa.client.fir.sign.gui.CardShowFiles#WillSign") ;
     
     // Places the confirmation checkbox on the left and its statement text on the right, below the
     // file list.
     RowPanel rowpanel = GUI_.CreateRowPanelWithNoBorderMiddleGap() ;
     rowpanel.addLeft(WillSign);
     rowpanel.addRight(new MultiLinePanel(ass.translateIt("A fenti fájlok tartalmát megtekintettem, azokat elektronikus aláírásommal| kívánom ellátni."))); 
     
     MainPanel.add(ChooseFilesToBeSigned,BorderLayout.CENTER) ;
     
     MainPanel.add(rowpanel,BorderLayout.SOUTH) ;
      
     ChooseFilesToBeSigned.setModalDialog(cardspanel.getDialogModalWait() ) ;
  } 

  public void
  customizeButtons()
  {
    super.customizeButtons() ;
    GUIU.Customize(ChooseFilesToBeSigned) ;
  }
  /**
   * Splits the cards panel's files into loadable and not-found lists, then adds only the loadable
   * ones to the chooser.
   */
  protected void
  contentInit()
  {
      CardsPanel cardspanel =  (CardsPanel)getCardsPanel() ;
      File[] files = cardspanel.getFilesToBeSigned()  ;
      
      ArrayList foundfilelist = new ArrayList() ;
      
      NotFoundFileList = new ArrayList() ;
          
      int i             ;
      for (i = 0 ; i < files.length ; i++)
      {
        File file = files[i] ;

        // A file counts as found only if it both exists and is readable; for example, with three
        // inputs of which one is missing, goodfiles has length 2 and NotFoundFileList holds the
        // other one.
        if(file.exists() && file.canRead() )      
           foundfilelist.add(file) ;
        else
           NotFoundFileList.add(file) ;
      }    
       
      int n = foundfilelist.size();                
      File[] goodfiles = new File[n];
              
      for(i =0 ; i < n ;i++)
      {
          File item =  (File)foundfilelist.get(i);    
          
          goodfiles[i] = item ;
      }      
      ChooseFilesToBeSigned.addFiles(goodfiles,false) ;        
  }  
  
  /**
   * Validates in a fixed order, where a missing confirmation or an oversized selection returns at
   * once with its own alert, and the collected error text is shown only after both of those checks
   * pass.
   */
  public void 
  next()
  {
    CardsPanel cardspanel =  (CardsPanel)getCardsPanel() ;
    
    StringBuffer empty  = new  StringBuffer() ;
    StringBuffer bad    = new  StringBuffer() ;    
      
    AppAssistant ass = getAssistant() ; 
    
    Vector v=ChooseFilesToBeSigned.getSelectedFilesInVector() ;
    // An empty selection is only recorded here, so it is reported after the confirmation and size
    // checks rather than straight away.
    if(v.size() == 0)
      ass.addError(bad,"nincs egyetlen fájl sem kiválasztva") ;
      
    if(!WillSign.isSelected())
    {
      ass.normalAppAlertWT(this,"A fájlok aláírása nincs megerősítve.") ;
      return  ;
    }
    
    if(isTooBigForUpLoad())
    {
      long sizeinbytes   = ChooseFilesToBeSigned.getSizeOfSelectedFiles() ;
      // Integer division truncates to whole megabytes: 5,500,000 bytes / 1,048,576 gives 5, not
      // 5.24.
      long size = sizeinbytes/(1024l*1024l) ;
      DecimalFormat decimalformat = new DecimalFormat("###,###,###,###,###,###,###,###,###,###,###");
      String str = decimalformat.format(new Long(size)) ;

      // Index 0 fills {0} with the panel's maximum upload size and index 1 fills {1} with the
      // formatted megabyte count.
      Object[] args = 
                { cardspanel.getMaxSizeForUpLoad(), // 0-ás
                  str }  ;// 1-es      

      String s =     ass.translateIt
                        ("A fájl(ok) mérete ({1} megabájt) túl nagy a beküldéshez, a beküldhető legnagyobb méret: {0}.",args) ;    
     ass.normalAppAlert(this,s ) ;
     return  ;
    }     
    
    StringBuffer sb = new StringBuffer() ;
    
    if(!UTIL_.Empty(empty))
    {
        sb.append(ass.translateIt("A következő adatok megadása kötelező:")) ;
        sb.append(UTIL_.CRLF) ;
        sb.append(empty) ;
    }
    
    // Adds a blank line after the first section so it stays apart from any error section that
    // follows.
    if(!UTIL_.Empty(sb))
    {
        sb.append(UTIL_.CRLF) ;
        sb.append(UTIL_.CRLF) ;
    }    
    
    if(!UTIL_.Empty(bad))
    {
        sb.append(ass.translateIt("A következő adatok megadása hibás:")) ;
        sb.append(UTIL_.CRLF) ;
        sb.append(bad) ;
    }      
    
    if(!UTIL_.Empty(sb))
    {
         ass.normalAppAlert(this,sb.toString() ) ;
         return  ;
    }
    // Reached only when no message was built; the main panel is then revalidated and repainted so
    // the new card is laid out.
    super.next() ;
    getAssistant().getApp().getMainPanel().revalidate() ;
    getAssistant().getApp().getMainPanel().repaint() ;
  } 
  
  public void 
  reinit()
  {
    // Clears the selection and the confirmation before the base class resets its own state.
    ChooseFilesToBeSigned.setSelectedFiles(new Vector() ) ; 
    WillSign.setSelected(false) ;
    super.reinit() ;
  }  
  
  /**
   * Counts how often the card has been shown, so that contentInit and the missing-file alert run
   * only on the first display.
   */
  protected int ShowedCount=0 ;
  
  public void 
  notifyShowed()
  {
     super.notifyShowed() ;
     if(ShowedCount == 0)
     {
        contentInit() ;
        if(NotFoundFileList.size()  > 0)
        {  
            AppAssistant ass     =getAssistant() ;    
            String message = ass.translateIt("Az alábbi fájl(ok) nem léteznek vagy nincs jogosultság az olvasáshoz:") ;
            StringBuffer sb = new StringBuffer() ;
            
            sb.append(message) ;
            sb.append("\n\n") ;
            int i ;
            int n = NotFoundFileList.size() ;
            for(i = 0 ; i < n ;i++)
            {
               File file = (File)NotFoundFileList.get(i) ;
               sb.append(file.getAbsolutePath())   ;
               sb.append("\n")  ;          
            }
            sb.append("\n\n")   ; 
             
            ass.normalAppAlert(this,sb.toString() ) ;  
            // Shows the add buttons so the user can add replacements for the files that could not
            // be loaded.
            ChooseFilesToBeSigned.getButtonHolderPanel().setVisible(true) ;
            
        }
      }
      ShowedCount++   ;  
      // The confirmation is cleared on every display, so returning to this card always requires
      // confirming again.
      WillSign.setSelected(false) ;
  }
    
  public Vector
  getSelectedFilesInVector()
  {
    return ChooseFilesToBeSigned.getSelectedFilesInVector() ;       
  }
  /**
   * Both size checks pass the total size of the currently selected files to the cards panel, which
   * holds the limits.
   */
  public boolean
  isTooBigForInside()
  {
    CardsPanel cardspanel =  (CardsPanel)getCardsPanel() ;
    return cardspanel.isTooBigForInside(ChooseFilesToBeSigned.getSizeOfSelectedFiles()) ;
  }   
  
  public boolean
  isTooBigForUpLoad()
  {
    CardsPanel cardspanel =  (CardsPanel)getCardsPanel() ;
    return cardspanel.isTooBigForUpLoad(ChooseFilesToBeSigned.getSizeOfSelectedFiles()) ;
  }   
  
}
