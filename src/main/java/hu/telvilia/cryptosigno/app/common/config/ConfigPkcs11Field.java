/*
 * Presents a Swing input field for choosing a PKCS#11 device library and slot: a combo of device
 * libraries read from a properties resource, a slot-ID text field and an explore button, all laid
 * out on one line. Pressing the button builds a modal dialog on the event dispatch thread and
 * starts a background thread. That thread loads the selected library, walks the slots that report
 * a token, writes slot, token and certificate details into a shared text area, and fills the slot
 * field with a slot whose non-CA certificate has the key usage the configurator needs. The static
 * ExploreSlotID overloads run the same scan without a GUI and return the report, errors and
 * certificates through caller-supplied buffers. Modules already held by TokenManager are reused;
 * any other module is loaded through GetModuleInstance and finalized after the scan.
 */
package hu.telvilia.cryptosigno.app.common.config;

import hu.telvilia.cryptosigno.app.common.CommonUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.bale.pkcs11.bridge.Module;
import telvilia.bale.pkcs11.bridge.Session;
import telvilia.bale.pkcs11.bridge.Slot;
import telvilia.bale.pkcs11.bridge.SlotInfo;
import telvilia.bale.pkcs11.bridge.Token;
import telvilia.bale.pkcs11.bridge.TokenException;
import telvilia.bale.pkcs11.bridge.TokenInfo;
import telvilia.bale.pkcs11.bridge.api.PKCS11Impl;
import telvilia.bale.pkcs11.bridge.objects.Certificate;
import telvilia.bale.pkcs11.bridge.objects.X509AttributeCertificate;
import telvilia.bale.pkcs11.bridge.objects.X509PublicKeyCertificate;
import telvilia.bale.pkcs11.crypto.TokenManager;
import telvilia.bale.pkcs11.crypto.Util;
import telvilia.ext.Worker;
import telvilia.ext.client.AppAssistant;
import telvilia.ext.client.SwingHelper;
import telvilia.gui.ButtonFactory;
import telvilia.gui.ButtonPanel;
import telvilia.gui.ComboBoxRendererDefault;
import telvilia.gui.ComponentOnPanel;
import telvilia.gui.InputComboField;
import telvilia.gui.InputField;
import telvilia.gui.InputTextArea;
import telvilia.gui.InputTextField;
import telvilia.gui.LinePanel;
import telvilia.util.UTIL_;
import telvilia.util.UTIL_Text;

/**
 * InputField calls are split between the children: the device name and focus come from the combo,
 * while editability, validity, emptiness, colours and focus transfer come from the slot-ID text
 * field.
 */
public class ConfigPkcs11Field extends JPanel implements
	InputField,
	ComponentOnPanel
{
   protected static Log LOGGER = LogFactory.getLog( "hu.telvilia.cryptosigno.app.common.config.ConfigPkcs11Field" );

   /**
    * Optional override for the resource that lists device libraries; when it is null or empty,
    * ExplorePKCS11DevicesToCombo uses its built-in path. It is read while each field is
    * constructed, so it must be set before construction to take effect.
    */
   protected static String SMARTCARD_OR_TOKEN_TYPES_RESOURCE = null;

   /**
    * Both flags are read once in the constructor, so changing them affects only fields built
    * afterwards; fields that already exist keep their visibility.
    */
   protected static boolean SHOW_SLOT_ID_TEXTFIELD = true;
   protected static boolean SHOW_EXPLORE_BUTTON = true;

   protected JPanel HolderPanel;
   /**
    * Each item pairs a resolved library filename, read back as the selected ID, with a display
    * name, read back as the selected text; ExplorePKCS11DevicesToCombo adds them as
    * addItem(filename, key).
    */
   protected InputComboField DevicesCombo;
   /**
    * Holds the slot ID as decimal text; doExplore clears it when no slot matched, and getSlotID
    * returns its text unchanged.
    */
   protected InputTextField TextField;
   protected JButton ExploreButton;

   protected AppAssistant Assistant;
   protected AbstractConfigurator Configurator;

   /**
    * One read-only area is reused by every dialog this field opens; exploreSlotID writes its
    * report into it from the exploration thread.
    */
   protected InputTextArea InfoTextArea;
   
   public ConfigPkcs11Field( AbstractConfigurator configurator )
   {
      // Delegates with cols 10 and visiblecols 4 for the slot-ID text field.
      this( 10, 4, configurator );
   }

   public ConfigPkcs11Field( int cols, int visiblecols, AbstractConfigurator configurator )
   {
      // JPanel's constructor runs before any field here is assigned, which is why updateUI and
      // several getters below tolerate null children.
      super( new BorderLayout() );

      Configurator = configurator;

      InfoTextArea = new InputTextArea( 50, 50 );
      InfoTextArea.setEditableState( false );

      HolderPanel = new LinePanel();
      // Loading the combo reads the resource and checks the library file of each entry
      // synchronously, so constructing a field does that I/O.
      DevicesCombo = ExplorePKCS11DevicesToCombo();
      // The listener is attached after the combo is filled, so adding the initial items does not
      // run it.
      DevicesCombo.addItemListener( new ItemListener() {
	 public void itemStateChanged( ItemEvent e ) {
	    // Only SELECTED is handled, so the DESELECTED event Swing sends on each change is ignored;
	    // any exception is passed to UTIL_.RunExcOrErr instead of leaving the event handler.
	    if( e.getStateChange() == ItemEvent.SELECTED ) {
	       try {
		  DevicesCombo.getSelectedID();
		  DevicesCombo.getSelectedText();
		  TextField.getTheText();
		  Configurator.getSettingsPanel();
	       }
	       catch( Exception exc ) {
		  UTIL_.RunExcOrErr( exc );
	       }
	    }
	 }
      });
      // TextField is assigned only after the combo listener is registered; the listener reads it
      // only on a later selection change.
      TextField = new InputTextField( "", cols, visiblecols );
      
      String iconfilename = ButtonFactory.GetIconFileName( ButtonFactory.FILECHOOSER_16 );
      // The icon is resolved through this class's class loader, using the file name ButtonFactory
      // gives for its 16-pixel file-chooser icon.
      ClassLoader cl = getClass().getClassLoader();
      URL url = cl.getResource( iconfilename );
      ImageIcon icon = new ImageIcon( url );
      ExploreButton = new JButton( icon );
      // The click only opens the dialog; building the dialog also starts the exploration thread.
      ExploreButton.addActionListener( new ActionListener() {
	 public void actionPerformed( ActionEvent e ) {
	    showExploreSlotID();
	 }
      });

      HolderPanel.add( DevicesCombo );
      HolderPanel.add( TextField );
      HolderPanel.add( ExploreButton );

      add( HolderPanel, BorderLayout.CENTER );
      revalidate();
      repaint();

      // make the same height for all three objects:
      int h = DevicesCombo.getPreferredSize().height;
      // The tallest preferred height wins; for example, combo 24, field 20 and button 26 give 26,
      // which is applied to all three while each keeps its own preferred width.
      h = Math.max( h, TextField.getPreferredSize().height );
      h = Math.max( h, ExploreButton.getPreferredSize().height );
      // Preferred size and current size are both set, so the common height applies whether or not
      // the layout reads preferred sizes.
      Dimension d = DevicesCombo.getPreferredSize();
      d.height = h;
      DevicesCombo.setPreferredSize( d ); DevicesCombo.setSize( d );
      d = TextField.getPreferredSize(); 
      d.height = h;
      TextField.setPreferredSize( d ); TextField.setSize( d );
      d = ExploreButton.getPreferredSize(); 
      d.height = h;
      ExploreButton.setPreferredSize( d ); ExploreButton.setSize( d );

      // The visibility flags are applied as they stand at construction time.
      TextField.setVisible( SHOW_SLOT_ID_TEXTFIELD );
      ExploreButton.setVisible( SHOW_EXPLORE_BUTTON );

      // A second revalidate lays the panel out again with the equalized heights and the new
      // visibility.
      revalidate();
      repaint();
   }

   // implementing InputField:
   public void setName( String name ) {
      // Only the combo is named, so getName reports the combo's name rather than the panel's own.
      DevicesCombo.setName( name );
   }
   public String getName() {
      // This literal is returned if reading the combo's name throws anything, for instance while
      // DevicesCombo is still unassigned during construction.
      String name = "ConfigPkcs11Field";
      try {
	 name = DevicesCombo.getName();
      }
      catch( Throwable t ) {}
      return name;
   }
   public String getText() {
      // getText and setText act on the device display name in the combo, never on the slot ID.
      return getTheText();
   }
   public void setText( String text ) {
      setTheText( text );
   }

   public String getTheText() {
      // An empty string is returned instead of null when nothing is selected or DevicesCombo is
      // still null.
      String text = null;
      try {
	 text = DevicesCombo.getSelectedText();
      }
      catch( NullPointerException e ) {}
      if( text == null ) {
	 text = "";
      }
      return text;
   }

   public void setTheText( String text ) {
      // The name is handed to the combo; how a name with no matching item is treated is up to
      // InputComboField.
      DevicesCombo.setText( text );
   }

   /**
    * The text-selection members of InputField do nothing here: there is never a selection, its
    * offsets are 0, and select calls have no effect.
    */
   public String getSelectedText(){ return "";}

   public int getSelectionEnd(){ return 0;}

   public int getSelectionStart(){ return 0;}

   public void select(int selStart, int selEnd){}

   public void selectAll(){}

   public void setEditable(boolean flag) {
      setEditableState( flag );
   }
   // implementing InputField:
   public void setEditableState( boolean flag ) {
      // Editability is set on the combo and the text field together, but isEditableState reports
      // only the text field's editable flag.
      DevicesCombo.setEditableState( flag );
      TextField.setEditableState( flag );
   }
   public boolean isEditableState() {
      return TextField.isEditable();
   }
   public boolean isFocused() {
      return DevicesCombo.isFocused();
   }
   public void enableDefaultColors( boolean flag ) {
      TextField.enableDefaultColors( flag );
   }
   public void enableFocusChangeColoring( boolean flag ) {
      TextField.enableFocusChangeColoring( flag );
   }
   public boolean isValidContent() {
      return TextField.isValidContent();
   }
   public void setFocusReceivingEnabled( boolean enabled ) {
      TextField.setFocusReceivingEnabled( enabled );
   }
   public void transferFocus() {
      TextField.transferFocus();
   }
   public boolean isEmpty() {
      return TextField.isEmpty();
   }
   public boolean isEnabled() {
      // Reports true if the text field cannot be queried, for example while it is still null
      // during construction.
      boolean enabled = true;
      try {
	 enabled = TextField.isEnabled();
      }
      catch( Throwable t ){}
      return enabled;
   }
   public void setEnabled( boolean enabled ) {
      // All three children are enabled or disabled together; the panel's own enabled flag is left
      // unchanged, and isEnabled reads only the text field.
      DevicesCombo.setEnabled( enabled );
      TextField.setEnabled( enabled );
      ExploreButton.setEnabled( enabled );
   }
   public void requestFocus() {
      DevicesCombo.requestFocus();
   }
   // implementing ComponentOnPanel:
   public Component getRealComponent() {
      // Both ComponentOnPanel accessors expose the combo as the component that represents this
      // field.
      return DevicesCombo;
   }
   public JComponent getRealComponentAsJComponent() {
      return DevicesCombo;
   }
   public void setAssistant( AppAssistant assistant ) {
      Assistant = assistant;
   }
   public AppAssistant getAssistant() {
      return Assistant;
   }

   public String getSlotID() {
      // Returns whatever text the slot field holds, typed by the user or filled in by doExplore or
      // refreshGUI, possibly empty.
      return TextField.getTheText();
   }

   public String getDeviceName() {
      return getTheText();
   }

   public String getDeviceLibraryFilename() {
      // Resolves the selected ID with File and turns the platform separator into forward slashes;
      // for example, C:\lib\token.dll becomes C:/lib/token.dll, and a relative ID is made absolute
      // against the working directory. When nothing is selected, new File(null) throws
      // NullPointerException and the method returns an empty string.
      String filename = "";
      try {
	 File file = new File( DevicesCombo.getSelectedID() );
	 filename = file.getAbsolutePath();
	 filename = UTIL_Text.Replace( filename, File.separator, "/" );
      }
      catch( NullPointerException e ) {}
      if( LOGGER.isDebugEnabled() ) {
	 LOGGER.debug( "getDeviceLibraryFilename() returns: "+filename );
      }
      return filename;
   }

   public String getDeviceLibraryFilename_() {
      // Like getDeviceLibraryFilename, but it returns only the last path element, with no
      // rewriting; for example, /usr/lib/token.so gives token.so.
      String filename = "";
      try {
	 File file = new File( DevicesCombo.getSelectedID() );
	 filename = file.getName();
      }
      catch( NullPointerException e ) {}
      return filename;
   }

   public void refreshGUI( Properties props ) {
      // Only the slot key is applied, and a missing key clears the slot field; the device
      // selection is left as it is.
      String slotid = props.getProperty( "slot", "" );
      TextField.setTheText( slotid );
   }

   protected void showExploreSlotID() {
      AppAssistant ass = Configurator.getAssistant();

      // Create a modal dialog
      JDialog dialog = createModalDialog();
      // The dialog comes back from createModalDialog with the exploration thread already running,
      // so the report can fill in while the dialog is displayed.
      SwingHelper.SetVisible( dialog, true );
   }

   protected JDialog createModalDialog() {
      // builds the dialog on the event dispatch thread:
      Worker worker = new Worker() {
	 protected Object doWork() throws Throwable {
	    return createModalDialog_();
	 }
      };
      SwingHelper.RunOnEventDispatchThread(worker);
      JDialog dialog = null;
      try {
	 // The result is read from the worker, and any exception from getResult is rethrown unchecked,
	 // wrapped in a RuntimeException.
	 dialog = (JDialog) worker.getResult();
      }
      catch( Exception e ) {
	 throw new RuntimeException(e);
      }
      return dialog;
   }

   protected JDialog createModalDialog_() {
      AppAssistant ass = Configurator.getAssistant();

      JDialog dialog = null;

      // Create a modal dialog
      Window parentwindow = null;

      // Inside an enclosing Dialog, the new dialog is owned by that dialog; otherwise it is owned
      // by the application frame. Either way, parentwindow is the window it is centred on.
      Dialog parentdialog = AppAssistant.GetParentDialog( this );
      if( parentdialog != null ) {
	 parentwindow = parentdialog;
	 dialog = new JDialog( parentdialog, true/*modal*/ );
      }
      else {
	 parentwindow = ass.getApp().getFrame();
	 dialog = new JDialog(
	    ass.getApp().getFrame(),
	    true/*modal*/
	 );
      }
      final JDialog dialog_ = dialog;

      // The selected device name is the {0} argument of the translated title pattern.
      Object[] args = { getTheText() };
      dialog_.setTitle( ass.translateIt("{0} eszköz felderítése", args) );

      ButtonPanel buttonpanel = new ButtonPanel();

      // The button only hides the dialog; the scan thread is not stopped and keeps writing to
      // InfoTextArea until it ends.
      JButton nextbutton = ButtonFactory.CreateButton( ButtonFactory.NEXT,
	 ass.getApp(), "bezár", "ablak bezárása",
	 "hu.telvilia.cryptosigno.app.common.config.ConfigPkcs11Field#NextButton" );
      buttonpanel.add( nextbutton );
      nextbutton.addActionListener( new ActionListener() {
	 public void actionPerformed( ActionEvent e ) {
	    dialog_.setVisible( false );
	 }
      });

      dialog.getContentPane().setLayout( new BorderLayout() );
      // Swing gives a component one parent at a time, so adding the shared InfoTextArea moves it
      // out of any earlier dialog's content pane.
      dialog.getContentPane().add( InfoTextArea, BorderLayout.CENTER );
      dialog.getContentPane().add( buttonpanel, BorderLayout.SOUTH );

      // The dialog is packed before it is positioned, so centring on parentwindow uses the
      // dialog's final size.
      dialog.pack();
      dialog.setLocationRelativeTo( parentwindow );

      Runnable r = 
	 new Runnable() {
	    public void run() {
	       AppAssistant ass = getAssistant();
	       StringBuffer sb2;
	       sb2 = new StringBuffer();

	       // The scan runs on this plain thread rather than the event dispatch thread, and from
	       // here it writes to InfoTextArea, TextField and the cursor.
	       doExplore();
	    }
	 };

      Thread t = new Thread( r );
      // The thread is started before the dialog is returned or shown, so exploration can begin
      // before the dialog becomes visible.
      t.start();

      return dialog;
   }

   protected void doExplore() {
      // The slot found is written as decimal text, and -1 clears the field; for example, slot 3
      // becomes the text 3.
      long slotid = exploreSlotID();
      Configurator.getSettingsPanel();
      if( slotid == -1L ) {
	 TextField.setText( "" );
      }
      else {
	 TextField.setText( ""+slotid );
      }
   }

   protected long exploreSlotID() {
      // Both slot IDs start at -1, meaning none found; each is assigned only once, from the first
      // certificate that matches.
      long slotid = -1L;
      long nonrepslotid = -1L;
      AppAssistant ass = Configurator.getAssistant();
      // The report is cleared first, so an early return leaves no stale report from an earlier
      // scan.
      InfoTextArea.setText( "" );
      // With no device selected, -1 is returned before the bridge library is checked and before
      // the button or cursor is touched.
      if( DevicesCombo.getSelectedID() == null ) {
	 return slotid;
      }
      StringBuffer sb = new StringBuffer();

      try {
	 Module module = null;
	 boolean moduleloadedbytokenmanager = false;
	 String filename = "";

	 // The PKCS11bridge native library must resolve before any device is opened;
	 // System.mapLibraryName gives its platform file name for the message, for example
	 // libPKCS11bridge.so on Linux or PKCS11bridge.dll on Windows.
	 if( UTIL_.Empty( IsLibraryFileExists( "PKCS11bridge" )) ) {
	    sb.setLength( 0 );
	    Object[] args = { System.mapLibraryName("PKCS11bridge") };
	    sb.append( ass.translateIt("A {0} natív könyvtár nem érhető el.", args)  );
	    InfoTextArea.setText( sb.toString() );
	    return slotid;
	 }

	 // The button is disabled and a wait cursor is set only once the bridge check has passed; both
	 // are restored after the inner try and its handlers finish.
	 SwingHelper.SetEnabled( ExploreButton, false );
	 ass.setWaitCursor( this );
	 try {
	    filename = DevicesCombo.getSelectedID();
	    // A null selection is thrown as NullPointerException, so it reaches the same "device
	    // missing or not configured" handler as other null failures.
	    if( filename == null ) {
	       throw new NullPointerException();
	    }
	    File f = new File( filename );
	    // An absolute path must exist on disk, while a bare or relative name must be found by
	    // UTIL_.IsNativeLibraryExists; a miss in either case throws FileNotFoundException, which
	    // is reported with the filename.
	    if( f.isAbsolute() ) {
	       if( !f.exists() ) {
		  throw new FileNotFoundException( filename );
	       }
	    }
	    else {
	       if( !UTIL_.IsNativeLibraryExists( filename ) ) {
		  throw new FileNotFoundException( filename );
	       }
	    }
	    // A module that TokenManager already has loaded is borrowed, and the flag keeps the
	    // finally block from finalizing it; otherwise GetModuleInstance loads and initializes a
	    // module that this method owns.
	    if( TokenManager.IsModuleLoaded(filename) ) {
	       moduleloadedbytokenmanager = true;
	       module = TokenManager.GetModuleByName( filename );
	    }
	    else {
	       moduleloadedbytokenmanager = false;
	       module = GetModuleInstance( filename );
	    }
	    int linelength = 40;
	    StringBuffer line = new StringBuffer();
	    // get slot that has token:
	    Slot[] slotswithtoken = module.getSlotList( Module.SLOT_REQUIREMENT_TOKEN_PRESENT );
	    Token[] tokens = new Token[slotswithtoken.length];
	    if( slotswithtoken.length == 0 ) {
	       sb.append( ass.translateIt("Az eszköz nincs jelen vagy nem üzemkész.") );
	    }
	    for( int i = 0; i < slotswithtoken.length; i++ ) {
	       SlotInfo slotinfo = slotswithtoken[i].getSlotInfo();
	       // Each slot adds a header line with its ID, followed by five attribute lines, each
	       // built in the reused line buffer and appended through AppAssistant.AddError, whose
	       // return value replaces sb.
	       sb.append( "<<< Slot with ID: " ); sb.append( slotswithtoken[i].getSlotID() );
	       sb.append( ">>>" );

	       line.setLength( 0 ); line.append( "Description: " );
	       line.append( Util.FixString(slotinfo.getSlotDescription()) );
	       sb = AppAssistant.AddError( sb, line );
	       line.setLength( 0 ); line.append( "Manufacturer: " );
	       line.append( Util.FixString(slotinfo.getManufacturerID()) );
	       sb = AppAssistant.AddError( sb, line );
	       line.setLength( 0 ); line.append( "Token present: " );
	       line.append( slotinfo.isTokenPresent() );
	       sb = AppAssistant.AddError( sb, line );
	       line.setLength( 0 ); line.append( "Hardware slot: " );
	       line.append( slotinfo.isHwSlot() );
	       sb = AppAssistant.AddError( sb, line );
	       line.setLength( 0 ); line.append( "Removable device: " );
	       line.append( slotinfo.isRemovableDevice() );
	       sb = AppAssistant.AddError( sb, line );

	       // The report so far is pushed to the text area after each slot's attributes, before its
	       // token and certificates are read.
	       InfoTextArea.setText( sb.toString() );

	       // Token details and certificates are read only when the slot's info still reports a
	       // token; tokens[i] stays null for other slots.
	       if( slotinfo.isTokenPresent() ) {
		  sb.append( UTIL_.CRLF );
		  sb.append( "<<< Token >>>" );
		  tokens[i] = slotswithtoken[i].getToken();
		  TokenInfo tokeninfo = tokens[i].getTokenInfo();
		  line.setLength( 0 ); line.append( "Label: " );
		  line.append( tokeninfo.getLabel() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "Manufacturer: " );
		  line.append( tokeninfo.getManufacturerID() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "Model: " );
		  line.append( tokeninfo.getModel() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "SerialNumber: " );
		  line.append( tokeninfo.getSerialNumber() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "Hardware version: " );
		  line.append( tokeninfo.getHardwareVersion() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "Firmware version: " );
		  line.append( tokeninfo.getFirmwareVersion() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "Total public memory: " );
		  line.append( tokeninfo.getTotalPublicMemory() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "Free public memory: " );
		  line.append( tokeninfo.getFreePublicMemory() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "Total private memory: " );
		  line.append( tokeninfo.getTotalPrivateMemory() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "Free private memory: " );
		  line.append( tokeninfo.getFreePrivateMemory() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "Clock on token: " );
		  line.append( tokeninfo.isClockOnToken() );
		  // The token time is appended only when the token reports having a clock.
		  if( tokeninfo.isClockOnToken() ) {
		     line.append( ", Current time: "+tokeninfo.getTime() ); 
		  }
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "Random Number Generator: " );
		  line.append( tokeninfo.hasRandomNumberGenerator() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "Write protected: " );
		  line.append( tokeninfo.isWriteProtected() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "Token initialized: " );
		  line.append( tokeninfo.isTokenInitialized() );
		  sb = AppAssistant.AddError( sb, line );
		  // The "***" lines separate the groups of token flags in the report.
		  sb = AppAssistant.AddError( sb, "***" );
		  line.setLength( 0 ); line.append( "Max number of all concurrent sessions: " );
		  // Two values are shown as labels instead of numbers: 0xFFFFFFFF prints as <unavailable>
		  // and 0 as <infinite>; any other count is printed in decimal, for example 16.
		  line.append( tokeninfo.getMaxSessionCount() == 0xFFFFFFFFL ?"<unavailable>"
		     :(tokeninfo.getMaxSessionCount() == 0L ?"<infinite>"
			:Long.toString(tokeninfo.getMaxSessionCount())) );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "Max number of R/W concurrent sessions: " );
		  line.append( tokeninfo.getMaxRwSessionCount() == 0xFFFFFFFFL ?"<unavailable>"
		     :(tokeninfo.getMaxRwSessionCount() == 0L ?"<infinite>"
			:Long.toString(tokeninfo.getMaxRwSessionCount())) );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "Number of current sessions: " );
		  line.append( tokeninfo.getSessionCount() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "Login required: " );
		  line.append( tokeninfo.isLoginRequired() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "Protected authentication path: " );
		  line.append( tokeninfo.isProtectedAuthenticationPath() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "Re-authentication for private objects: " );
		  line.append( tokeninfo.isSecondaryAuthentication() );
		  sb = AppAssistant.AddError( sb, line );
		  sb = AppAssistant.AddError( sb, "***" );
		  line.setLength( 0 ); line.append( "Min PIN length: " );
		  line.append( tokeninfo.getMinPinLen() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "Max PIN length: " );
		  line.append( tokeninfo.getMaxPinLen() );
		  sb = AppAssistant.AddError( sb, line );
		  sb = AppAssistant.AddError( sb, "***" );
		  line.setLength( 0 ); line.append( "User PIN initialized: " );
		  line.append( tokeninfo.isUserPinInitialized() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "User PIN locked: " );
		  line.append( tokeninfo.isUserPinLocked() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "User PIN count low: " );
		  line.append( tokeninfo.isUserPinCountLow() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "User PIN to be changed: " );
		  line.append( tokeninfo.isUserPinToBeChanged() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "User PIN final try: " );
		  line.append( tokeninfo.isUserPinFinalTry() );
		  sb = AppAssistant.AddError( sb, line );
		  sb = AppAssistant.AddError( sb, "***" );
		  line.setLength( 0 ); line.append( "Security Officer PIN locked: " );
		  line.append( tokeninfo.isSoPinLocked() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "Security Officer PIN count low: " );
		  line.append( tokeninfo.isSoPinCountLow() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "Security Officer PIN to be changed: " );
		  line.append( tokeninfo.isSoPinToBeChanged() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "Security Officer PIN final try: " );
		  line.append( tokeninfo.isSoPinFinalTry() );
		  sb = AppAssistant.AddError( sb, line );
		  sb.append( UTIL_.CRLF );
		  sb.append( "<<< Certificates" );
		  sb.append( ">>>" );
		  sb.append( UTIL_.CRLF );
		  // A serial, read-only session without callbacks is opened for each token, and the
		  // finally block closes it even when the search fails.
		  Session session = null;
		  try {
		     session = tokens[i].openSession(
			Token.SERIAL_SESSION,
			Token.RO_SESSION,
			null,
			null
		     );
		     // A bare Certificate template restricts the search to certificate objects;
		     // findObjects(1) returns one object per call until an empty array ends the loop, and
		     // findObjectsFinal then ends the search.
		     session.findObjectsInit( new Certificate() );
		     telvilia.bale.pkcs11.bridge.objects.Object[] objects = null;
		     while( (objects = session.findObjects(1)).length > 0 ) {
			telvilia.bale.pkcs11.bridge.objects.Object object = objects[0];
			if(
			   (object instanceof X509PublicKeyCertificate) ||
			   (object instanceof X509AttributeCertificate)
			) {
			   // A failure while reading or decoding one certificate is written into the report as
			   // the class name and message, and the loop moves on to the next object.
			   try {
			      byte[] encodedcertificate =
				 ((X509PublicKeyCertificate)object).getValue().getByteArrayValue();
			      java.security.cert.Certificate certificate = hu.telvilia.cryptosigno.api.Util.CertificateFromBytes( encodedcertificate );
			      X509Certificate x509certificate = (X509Certificate)certificate;
			      // Each decoded certificate is written as text, followed by a divider line.
			      sb.append( hu.telvilia.cryptosigno.api.Util.CertificateToString(x509certificate));
			      sb.append( UTIL_.CRLF );
			      sb.append( "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<->>>>>>>>>>>>>>>>>>>>>>>>>>>>>>" );
			      // getBasicConstraints returns -1 when the certificate is not a CA, so only
			      // end-entity certificates can select a slot.
			      if( x509certificate.getBasicConstraints() == -1 ) {//it's not a CA
				 // The key usage indices follow X.509: 0 is digitalSignature, 1 is nonRepudiation
				 // and 2 is keyEncipherment. Each branch keeps the first slot that matches,
				 // because slotid is assigned only while it is still -1.
				 boolean[] keyusage = x509certificate.getKeyUsage();
				 if( Configurator instanceof ModelConfigurator ) {
				    if( (keyusage[0]) && (slotid == -1L) ) {
				       slotid = slotswithtoken[i].getSlotID();
				    }
				 }
				 else if( Configurator instanceof DecryptorKeyConfigurator ) {
				    if( (keyusage[2]) && (slotid == -1L) ) {
				       slotid = slotswithtoken[i].getSlotID();
				    }
				 }
				 else if( Configurator instanceof SignerKeyConfigurator ) {
				    // A signer configurator takes the first slot with signature or non-repudiation
				    // usage, and separately tracks the first non-repudiation slot, which wins at
				    // the end. For example, slot 1 with digitalSignature and slot 2 with
				    // nonRepudiation give slotid 1 and nonrepslotid 2, so 2 is returned.
				    if( ((keyusage[1]) || (keyusage[0])) && (slotid == -1L)) {
				       slotid = slotswithtoken[i].getSlotID();
				    }
				    if( (keyusage[1]) && (nonrepslotid == -1L)) {
				       nonrepslotid = slotswithtoken[i].getSlotID();
				    }
				 }
			      }
			   }
			   catch( Throwable t ) {
			      line.setLength( 0 );
			      line.append( t.getClass().getName() );
			      line.append( ": " ); line.append( t.getMessage() );
			      sb.append( line );
			      sb.append( UTIL_.CRLF );
			   }
			}
		     }//while an object was read
		     session.findObjectsFinal();
		  } 
		  catch( Throwable t ) {
		     // A session-level failure goes to UTIL_.RunExcOrErr and does not stop the scan of the
		     // remaining slots.
		     UTIL_.RunExcOrErr( t );
		  }
		  finally {
		     if( session != null ) {
			session.closeSession();
		     }
		  }
		  sb.append( UTIL_.CRLF );
	       }
	    }
	    // The complete report replaces the progress text shown so far.
	    InfoTextArea.setText( sb.toString() );
	 }
	 catch( NullPointerException npe ) {
	    // The handlers are ordered from most to least specific, and each replaces the partial
	    // report with one message; the general case adds the stack trace.
	    sb.setLength( 0 );
	    sb.append( ass.translateIt("Nincs jelen megfelelő eszköz, vagy az eszköz nincs beállítva.") );
	    InfoTextArea.setText( sb.toString() );
	 }
	 catch( FileNotFoundException fnfe ) {
	    sb.setLength( 0 );
	    Object[] args = { filename };
	    sb.append( ass.translateIt("Az eszközhöz a(z) {0} natív könyvtár nem érhető el.", args)  );
	    InfoTextArea.setText( sb.toString() );
	 }
	 catch( Throwable t ) {
	    sb.setLength( 0 );
	    sb.append( ass.translateIt("A Smartcard, Token eszköz kezelésénél hiba lépett fel:") );
	    sb.append( UTIL_.CRLF );
	    sb.append( UTIL_.GetStackTrace(t) );
	    InfoTextArea.setText( sb.toString() );
	 }
	 finally {
   	    // Only a module loaded by this call is finalized, so a module that TokenManager still
   	    // holds stays initialized.
   	    if( !moduleloadedbytokenmanager ) {
   	       if( module != null ) {
		  try {
		     module.finalize( null );
		  }
		  catch( TokenException te ) {
		     UTIL_.RunExc( te );
		  }
   	       }
   	    }
	 }

	 SwingHelper.SetEnabled( ExploreButton, true );
	 ass.setNormalCursor( this );

	 // The non-repudiation slot overrides slotid only after the whole scan; a slot found before a
	 // later failure is still returned.
	 if( (Configurator instanceof SignerKeyConfigurator) && (nonrepslotid != -1L) ) {
	    slotid = nonrepslotid;
	 }
      }
      catch( Throwable t ) {
	 // Anything that escapes the handling above is printed to standard output and shown in the
	 // text area, and slotid keeps the value it had.
	 sb.setLength( 0 );
	 sb.append( t.getClass().getName() );
	 sb.append( ": " ); sb.append( t.getMessage() );
	 System.out.println( sb.toString() );
	 InfoTextArea.setText( sb.toString() );
      }

      if( LOGGER.isDebugEnabled() ) {
	 LOGGER.debug( "exploreSlotID() returns: "+slotid );
      }
      return slotid;
   }

   public static void EnableSlotIDTextFieldVisibility( boolean enable ) {
      // Fields built after this call follow the new flag; existing fields keep the visibility they
      // had.
      SHOW_SLOT_ID_TEXTFIELD = enable;
      if( LOGGER.isDebugEnabled() ) {
	 LOGGER.debug( "after EnableSlotIDTextFieldVisibility("+enable+") enabled: "+SHOW_SLOT_ID_TEXTFIELD );
      }
   }

   public static void EnableExploreButtonVisibilty( boolean enable ) {
      // An alternate spelling of EnableExploreButtonVisibility with the same effect; its debug
      // message calls it deprecated.
      SHOW_EXPLORE_BUTTON = enable;
      if( LOGGER.isDebugEnabled() ) {
	 LOGGER.debug( "(deprecated !!!) after EnableExploreButtonVisibilty("+enable+") enabled: "+SHOW_EXPLORE_BUTTON );
      }
   }
   public static void EnableExploreButtonVisibility( boolean enable ) {
      SHOW_EXPLORE_BUTTON = enable;
      if( LOGGER.isDebugEnabled() ) {
	 LOGGER.debug( "after EnableExploreButtonVisibility("+enable+") enabled: "+SHOW_EXPLORE_BUTTON );
      }
   }

   public static void Set_SMARTCARD_OR_TOKEN_TYPES_RESOURCE( String resource ) {
      // A value starting with file: is later opened as a URL, and any other value is looked up
      // through the class loader.
      SMARTCARD_OR_TOKEN_TYPES_RESOURCE = resource;

      if( LOGGER.isDebugEnabled() ) {
	 LOGGER.debug( "after Set_SMARTCARD_OR_TOKEN_TYPES_RESOURCE(): "+SMARTCARD_OR_TOKEN_TYPES_RESOURCE );
      }
   }
   public static String Get_SMARTCARD_OR_TOKEN_TYPES_RESOURCE(){
      return SMARTCARD_OR_TOKEN_TYPES_RESOURCE;
   }

   public static InputComboField ExplorePKCS11DevicesToCombo() {
      // Builds a fresh combo on every call; any failure, including a missing resource, goes to
      // UTIL_.RunExcOrErr, and the combo is returned with whatever items were added before the
      // failure.
      StringBuffer sb = new StringBuffer();

      InputComboField combo = new InputComboField();
      combo.setRenderer( new ComboBoxRendererDefault() );
      String resourcename = "resources/common/config/SmartcardOrTokenTypes.dat";
      if( !hu.telvilia.cryptosigno.api.Util.Empty(Get_SMARTCARD_OR_TOKEN_TYPES_RESOURCE()) ) {
	 resourcename = Get_SMARTCARD_OR_TOKEN_TYPES_RESOURCE();
      }
      // Outside Windows, the platform library extension is inserted before the resource's own
      // extension. For example, if DetermineLibraryFileExtension returns so,
      // SmartcardOrTokenTypes.dat becomes SmartcardOrTokenTypes.so.dat, so each platform reads its
      // own list.
      if( !UTIL_.UnderWindows() ) {
	 String extension = CommonUtils.ExtensionOf( new File(resourcename) );
	 String name = null;
	 if( UTIL_.Empty(extension) ) {
	    name = new String( resourcename );
	 }
	 else {
	    // The length drops the extension and its dot; for "a.dat", 5 minus 3 minus 1 leaves 1, so
	    // the name is "a".
	    int len = resourcename.length()-extension.length()-1;
	    name = UTIL_.Left( resourcename, len );
	 }
	 sb.setLength( 0 );
	 sb.append( name );
	 sb.append( "." );
	 sb.append( CommonUtils.DetermineLibraryFileExtension() );
	 // A resource without an extension just gets the platform extension appended, for example
	 // name.so.
	 if( !UTIL_.Empty(extension) ) {
	    sb.append( "." );
	    sb.append( extension );
	 }
	 resourcename = sb.toString();
      }
      if( LOGGER.isDebugEnabled() ) {
	 sb.setLength( 0 );
	 sb.append( "ExplorePKCS11DevicesToCombo() using resource: " );
	 sb.append( resourcename );
	 LOGGER.debug( sb.toString() );
      }
      try {
	 ConfigEntry configentry =
	    new ConfigEntry( "none", "none" );
	 // ConfigEntry is created only to reach its class loader, so a plain resource name is resolved
	 // by the loader that loaded ConfigEntry.
	 ClassLoader cl = configentry.getClass().getClassLoader();
	 InputStream is = null;
	 if( resourcename.startsWith("file:") ) {
	    URL url = new URL( resourcename );
	    is = url.openStream();
	 }
	 else {
	    is = cl.getResourceAsStream( resourcename );
	 }
	 if( is != null ) {
	    Properties props = new Properties();
	    // The stream is closed even if parsing fails.
	    try {
	       props.load( is );
	    }
	    finally {
	       is.close();
	    }
	    if( LOGGER.isDebugEnabled() ) {
	       sb.setLength( 0 );
	       sb.append( "ExplorePKCS11DevicesToCombo() content of " );
	       sb.append( resourcename );
	       sb.append( " is: " ); sb.append( props );
	       LOGGER.debug( sb.toString() );
	    }

	    // The keys are copied into a TreeSet because Properties has no defined iteration order, so
	    // devices appear in natural String order of their display names.
	    TreeSet treeset = new TreeSet();
	    Enumeration enu = props.keys();
	    while( enu.hasMoreElements() ) {
	       treeset.add( enu.nextElement() );
	    }
	    Iterator it = treeset.iterator();
	    while( it.hasNext() ) {
	       String key = (String)it.next();
	       String value = props.getProperty( key );
	       // The item's ID is the resolved filename returned by IsLibraryFileExists, not the raw
	       // property value, and an empty result skips the entry.
	       String filename = IsLibraryFileExists( value );
	       if( !UTIL_.Empty(filename) ) {
		  // only add if library file exists:
		  combo.addItem( filename, key );
		  if( LOGGER.isDebugEnabled() ) {
		     sb.setLength( 0 );
		     sb.append( "ExplorePKCS11DevicesToCombo() added to combo: " );
		     sb.append( filename ); sb.append( ", " ); sb.append( key );
		     LOGGER.debug( sb.toString() );
		  }
	       }
	       else {
		  if( LOGGER.isDebugEnabled() ) {
		     sb.setLength( 0 );
		     sb.append( "ExplorePKCS11DevicesToCombo() skipped (file not found): " );
		     LOGGER.debug( sb.toString() );
		  }
	       }
	    }
	 }
	 else {
	    sb.setLength( 0 );
	    sb.append( "Resource '" );
	    sb.append( resourcename );
	    sb.append( "' is not available" );
	    // A missing resource is thrown as NullPointerException carrying its name, so it reaches
	    // the common handler below.
	    throw new NullPointerException( sb.toString() );
	 }
      }
      catch( Exception e ) {
	 UTIL_.RunExcOrErr( e );
      }
      return combo;
   }

   public static String IsLibraryFileExists( String libraryname ) {
      // An empty result means the library was not found; callers check it with UTIL_.Empty.
      String retval = CommonUtils.IsLibraryFileExists( libraryname );
      if( LOGGER.isDebugEnabled() ) {
	 StringBuffer sb = new StringBuffer();
	 sb.append( "getDeviceLibraryFilename(\"" );
	 sb.append( libraryname );
	 sb.append( "\") returns: " );
	 sb.append( retval );
	 LOGGER.debug( sb.toString() );
      }
      return retval;
   }

   public static long ExploreSlotID(
      String libraryfilename, 
      AbstractConfigurator configurator,
      Vector certsvector,
      StringBuffer desc,
      StringBuffer error
   ) {
      // Headless form of exploreSlotID with the same checks, report and slot choice. The report
      // goes to desc, messages go to error, and every decoded certificate is added to certsvector
      // as a Vector holding the slot ID as a Long and the X509Certificate. Each of the three
      // buffers may be null.
      long slotid = -1L;
      long nonrepslotid = -1L;
      AppAssistant ass = configurator.getAssistant();
      // sb collects the report and err the messages; both are copied out only after the scan, and
      // the caller's existing buffer contents are appended to, never replaced.
      StringBuffer sb = new StringBuffer();
      StringBuffer err = new StringBuffer();

      try {
	 Module module = null;
	 boolean moduleloadedbytokenmanager = false;
	 String filename = null;

	 // When the bridge library is missing, only error receives a message, and desc and certsvector
	 // are left untouched.
	 if( UTIL_.Empty( IsLibraryFileExists( "PKCS11bridge" )) ) {
	    err.setLength( 0 );
	    Object[] args = { System.mapLibraryName("PKCS11bridge") };
	    err.append( ass.translateIt("A {0} natív könyvtár nem érhető el.", args) );
	    if( error != null ) {
	       error.append( err );
	    }
	    return slotid;
	 }

	 try {
	    filename = libraryfilename;
	    // A null filename is thrown as NullPointerException, so it gets the "device missing or not
	    // configured" message.
	    if( filename == null ) {
	       throw new NullPointerException();
	    }
	    File f = new File( filename );
	    if( f.isAbsolute() ) {
	       if( !f.exists() ) {
		  throw new FileNotFoundException( filename );
	       }
	    }
	    else {
	       if( !UTIL_.IsNativeLibraryExists( filename ) ) {
		  throw new FileNotFoundException( filename );
	       }
	    }
	    // The rule for borrowing versus owning the module is the same as in exploreSlotID: only a
	    // module loaded here is finalized in the finally block.
	    if( TokenManager.IsModuleLoaded(filename) ) {
	       moduleloadedbytokenmanager = true;
	       module = TokenManager.GetModuleByName( filename );
	    }
	    else {
	       moduleloadedbytokenmanager = false;
	       module = GetModuleInstance( filename );
	    }
	    int linelength = 40;
	    StringBuffer line = new StringBuffer();
	    // get slot that has token:
	    Slot[] slotswithtoken = module.getSlotList( Module.SLOT_REQUIREMENT_TOKEN_PRESENT );
	    Token[] tokens = new Token[slotswithtoken.length];
	    // An empty slot list is written to err here, rather than into the report as exploreSlotID
	    // does.
	    if( slotswithtoken.length == 0 ) {
	       err.append( ass.translateIt("Az eszköz nincs jelen vagy nem üzemkész.") );
	    }
	    for( int i = 0; i < slotswithtoken.length; i++ ) {
	       SlotInfo slotinfo = slotswithtoken[i].getSlotInfo();
	       sb.append( "<<< Slot with ID: " ); sb.append( slotswithtoken[i].getSlotID() );
	       sb.append( ">>>" );

	       line.setLength( 0 ); line.append( "Description: " );
	       line.append( Util.FixString(slotinfo.getSlotDescription()) );
	       sb = AppAssistant.AddError( sb, line );
	       line.setLength( 0 ); line.append( "Manufacturer: " );
	       line.append( Util.FixString(slotinfo.getManufacturerID()) );
	       sb = AppAssistant.AddError( sb, line );
	       line.setLength( 0 ); line.append( "Token present: " );
	       line.append( slotinfo.isTokenPresent() );
	       sb = AppAssistant.AddError( sb, line );
	       line.setLength( 0 ); line.append( "Hardware slot: " );
	       line.append( slotinfo.isHwSlot() );
	       sb = AppAssistant.AddError( sb, line );
	       line.setLength( 0 ); line.append( "Removable device: " );
	       line.append( slotinfo.isRemovableDevice() );
	       sb = AppAssistant.AddError( sb, line );

	       // Token details and certificates are read only for slots whose info reports a token.
	       if( slotinfo.isTokenPresent() ) {
		  sb.append( UTIL_.CRLF );
		  sb.append( "<<< Token >>>" );
		  tokens[i] = slotswithtoken[i].getToken();
		  TokenInfo tokeninfo = tokens[i].getTokenInfo();
		  line.setLength( 0 ); line.append( "Label: " );
		  line.append( tokeninfo.getLabel() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "Manufacturer: " );
		  line.append( tokeninfo.getManufacturerID() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "Model: " );
		  line.append( tokeninfo.getModel() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "SerialNumber: " );
		  line.append( tokeninfo.getSerialNumber() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "Hardware version: " );
		  line.append( tokeninfo.getHardwareVersion() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "Firmware version: " );
		  line.append( tokeninfo.getFirmwareVersion() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "Total public memory: " );
		  line.append( tokeninfo.getTotalPublicMemory() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "Free public memory: " );
		  line.append( tokeninfo.getFreePublicMemory() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "Total private memory: " );
		  line.append( tokeninfo.getTotalPrivateMemory() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "Free private memory: " );
		  line.append( tokeninfo.getFreePrivateMemory() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "Clock on token: " );
		  line.append( tokeninfo.isClockOnToken() );
		  if( tokeninfo.isClockOnToken() ) {
		     line.append( ", Current time: "+tokeninfo.getTime() ); 
		  }
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "Random Number Generator: " );
		  line.append( tokeninfo.hasRandomNumberGenerator() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "Write protected: " );
		  line.append( tokeninfo.isWriteProtected() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "Token initialized: " );
		  line.append( tokeninfo.isTokenInitialized() );
		  sb = AppAssistant.AddError( sb, line );
		  sb = AppAssistant.AddError( sb, "***" );
		  line.setLength( 0 ); line.append( "Max number of all concurrent sessions: " );
		  // 0xFFFFFFFF is printed as <unavailable>, 0 as <infinite>, and any other count in
		  // decimal.
		  line.append( tokeninfo.getMaxSessionCount() == 0xFFFFFFFFL ?"<unavailable>"
		     :(tokeninfo.getMaxSessionCount() == 0L ?"<infinite>"
			:Long.toString(tokeninfo.getMaxSessionCount())) );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "Max number of R/W concurrent sessions: " );
		  line.append( tokeninfo.getMaxRwSessionCount() == 0xFFFFFFFFL ?"<unavailable>"
		     :(tokeninfo.getMaxRwSessionCount() == 0L ?"<infinite>"
			:Long.toString(tokeninfo.getMaxRwSessionCount())) );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "Number of current sessions: " );
		  line.append( tokeninfo.getSessionCount() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "Login required: " );
		  line.append( tokeninfo.isLoginRequired() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "Protected authentication path: " );
		  line.append( tokeninfo.isProtectedAuthenticationPath() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "Re-authentication for private objects: " );
		  line.append( tokeninfo.isSecondaryAuthentication() );
		  sb = AppAssistant.AddError( sb, line );
		  sb = AppAssistant.AddError( sb, "***" );
		  line.setLength( 0 ); line.append( "Min PIN length: " );
		  line.append( tokeninfo.getMinPinLen() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "Max PIN length: " );
		  line.append( tokeninfo.getMaxPinLen() );
		  sb = AppAssistant.AddError( sb, line );
		  sb = AppAssistant.AddError( sb, "***" );
		  line.setLength( 0 ); line.append( "User PIN initialized: " );
		  line.append( tokeninfo.isUserPinInitialized() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "User PIN locked: " );
		  line.append( tokeninfo.isUserPinLocked() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "User PIN count low: " );
		  line.append( tokeninfo.isUserPinCountLow() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "User PIN to be changed: " );
		  line.append( tokeninfo.isUserPinToBeChanged() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "User PIN final try: " );
		  line.append( tokeninfo.isUserPinFinalTry() );
		  sb = AppAssistant.AddError( sb, line );
		  sb = AppAssistant.AddError( sb, "***" );
		  line.setLength( 0 ); line.append( "Security Officer PIN locked: " );
		  line.append( tokeninfo.isSoPinLocked() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "Security Officer PIN count low: " );
		  line.append( tokeninfo.isSoPinCountLow() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "Security Officer PIN to be changed: " );
		  line.append( tokeninfo.isSoPinToBeChanged() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "Security Officer PIN final try: " );
		  line.append( tokeninfo.isSoPinFinalTry() );
		  sb = AppAssistant.AddError( sb, line );
		  sb.append( UTIL_.CRLF );
		  sb.append( "<<< Certificates" );
		  sb.append( ">>>" );
		  sb.append( UTIL_.CRLF );
		  Session session = null;
		  try {
		     session = tokens[i].openSession(
			Token.SERIAL_SESSION,
			Token.RO_SESSION,
			null,
			null
		     );
		     // The search returns one certificate object per findObjects(1) call, and an empty
		     // array ends the loop.
		     session.findObjectsInit( new Certificate() );
		     telvilia.bale.pkcs11.bridge.objects.Object[] objects = null;
		     while( (objects = session.findObjects(1)).length > 0 ) {
			telvilia.bale.pkcs11.bridge.objects.Object object = objects[0];
			if(
			   (object instanceof X509PublicKeyCertificate) ||
			   (object instanceof X509AttributeCertificate)
			) {
			   try {
			      byte[] encodedcertificate =
				 ((X509PublicKeyCertificate)object).getValue().getByteArrayValue();
			      java.security.cert.Certificate certificate = hu.telvilia.cryptosigno.api.Util.CertificateFromBytes( encodedcertificate );
			      X509Certificate x509certificate = (X509Certificate)certificate;
			      sb.append( hu.telvilia.cryptosigno.api.Util.CertificateToString(x509certificate));
			      sb.append( UTIL_.CRLF );
			      sb.append( "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<->>>>>>>>>>>>>>>>>>>>>>>>>>>>>>" );

			      // Certificates are added before the CA check, so CA certificates also appear in
			      // certsvector, each paired with its slot ID.
			      if( certsvector != null ) {
				 Vector v = new Vector();
				 v.add( new Long(slotswithtoken[i].getSlotID()) );
				 v.add( x509certificate );
				 certsvector.addElement(v);
			      }

			      if( x509certificate.getBasicConstraints() == -1 ) {//it's not a CA
				 boolean[] keyusage = x509certificate.getKeyUsage();
				 // A non-CA certificate without a keyUsage extension is thrown as
				 // NullPointerException carrying the certificate's description; the catch below
				 // records it in the report and in err, including the stack trace.
				 if( keyusage == null ) {
				    StringBuffer sb1 = new StringBuffer();
				    sb1.append( "Certificate doesn't contain keyUsage extension " );
				    try {
				       sb1.append( hu.telvilia.cryptosigno.api.Util.CertificateDescription(x509certificate) );
				    }
				    catch( Throwable t ) {}
				    throw new NullPointerException( sb1.toString() );
				 }
				 // The slot choice follows the configurator type: a model configurator needs
				 // digitalSignature, a decryptor key configurator needs keyEncipherment, and a
				 // signer key configurator takes the first slot that has either signature bit.
				 if( configurator instanceof ModelConfigurator ) {
				    if( (keyusage[0]) && (slotid == -1L) ) {
				       slotid = slotswithtoken[i].getSlotID();
				    }
				 }
				 else if( configurator instanceof DecryptorKeyConfigurator ) {
				    if( (keyusage[2]) && (slotid == -1L) ) {
				       slotid = slotswithtoken[i].getSlotID();
				    }
				 }
				 else if( configurator instanceof SignerKeyConfigurator ) {
				    if( ((keyusage[1]) || (keyusage[0])) && (slotid == -1L)) {
				       slotid = slotswithtoken[i].getSlotID();
				    }
				    if( (keyusage[1]) && (nonrepslotid == -1L)) {
				       nonrepslotid = slotswithtoken[i].getSlotID();
				    }
				 }
			      }
			   }
			   catch( Throwable t ) {
			      // A per-certificate error goes into both buffers; err also gets the stack trace
			      // and three line breaks, to separate it from later errors.
			      line.setLength( 0 );
			      line.append( t.getClass().getName() );
			      line.append( ": " ); line.append( t.getMessage() );
			      sb.append( line );
			      sb.append( UTIL_.CRLF );
			      err.append( line );
			      err.append( UTIL_.CRLF );
			      err.append( UTIL_.GetStackTrace(t) );
			      err.append( UTIL_.CRLF );
			      err.append( UTIL_.CRLF );
			      err.append( UTIL_.CRLF );
			   }
			}
		     }//while an object was read
		     session.findObjectsFinal();
		  } 
		  catch( Throwable t ) {
		     // A session-level failure is passed to UTIL_.RunExcOrErr, not to err, and the scan
		     // goes on with the next slot.
		     UTIL_.RunExcOrErr( t );
		  }
		  finally {
		     if( session != null ) {
			session.closeSession();
		     }
		  }
		  sb.append( UTIL_.CRLF );
	       }
	    }
	 }
	 catch( NullPointerException npe ) {
	    // Each of these handlers resets err, discarding any per-certificate errors collected
	    // before the failure.
	    err.setLength( 0 );
	    err.append( ass.translateIt("Nincs jelen megfelelő eszköz, vagy az eszköz nincs beállítva.") );
	 }
	 catch( FileNotFoundException fnfe ) {
	    err.setLength( 0 );
	    Object[] args = { filename };
	    err.append( ass.translateIt("Az eszközhöz a(z) {0} natív könyvtár nem érhető el.", args) );
	 }
	 catch( Throwable t ) {
	    err.setLength( 0 );
	    err.append( ass.translateIt("A Smartcard, Token eszköz kezelésénél hiba lépett fel:") );
	    err.append( UTIL_.CRLF );
	    err.append( UTIL_.GetStackTrace(t) );
	 }
	 finally {
   	    // Only a module loaded by this call is finalized, even when a failure stopped the scan
   	    // early.
   	    if( !moduleloadedbytokenmanager ) {
   	       if( module != null ) {
		  try {
		     module.finalize( null );
		  }
		  catch( TokenException te ) {
		     UTIL_.RunExc( te );
		  }
   	       }
   	    }
	 }

	 // desc receives the report even when the scan failed part way, so it may hold only the first
	 // slots.
	 if( desc != null ) {
	    desc.append( sb );
	 }
	 if( error != null ) {
	    error.append( err );
	 }

	 // After the scan, a non-repudiation slot found for a signer configurator replaces the first
	 // signature slot.
	 if( (configurator instanceof SignerKeyConfigurator) && (nonrepslotid != -1L) ) {
	    slotid = nonrepslotid;
	 }
      }
      catch( Throwable t ) {
	 // Only error receives what escapes here; desc gets nothing, and slotid keeps its last value.
	 sb.setLength( 0 );
	 sb.append( t.getClass().getName() );
	 sb.append( ": " ); sb.append( t.getMessage() );
	 System.out.println( sb.toString() );
	 if( error != null ) {
	    error.append( sb );
	 }
      }

      if( LOGGER.isDebugEnabled() ) {
	 LOGGER.debug( "ExploreSlotID() returns: "+slotid );
      }
      return slotid;
   }


   /**
    *  Exploring SlotID
    *  the opertype selects the key usage looked for on the slot:
    *   
    *  5    - digital signature
    *  3, 4 - key encipherment
    *  1, 2 - non-repudiation, or else digital signature
    * 
    * slotid == -1 if no matching slot exists
    */ 
   public static long ExploreSlotID(
      String libraryfilename, 
      int opertype, // (see above)
      Vector certsvector,
      StringBuffer desc,
      StringBuffer error
   ) {
      // Needs no configurator or assistant, so its messages are fixed, untranslated text. An
      // opertype outside 1 to 5 matches no branch: for example, opertype 0 still fills the report
      // and certsvector but returns -1.
      long slotid = -1L;
      long nonrepslotid = -1L;
      StringBuffer sb = new StringBuffer();
      StringBuffer err = new StringBuffer();

      try {
	 Module module = null;
	 boolean moduleloadedbytokenmanager = false;
	 String filename = null;

	 // Without the bridge library, the message goes to error only and -1 is returned before any
	 // device is opened.
	 if( UTIL_.Empty( IsLibraryFileExists( "PKCS11bridge" )) ) {
	    err.setLength( 0 );
	    err.append( "A " );
	    err.append( System.mapLibraryName("PKCS11bridge") );
	    err.append( " natív könyvtár nem érhető el." );
	    if( error != null ) {
	       error.append( err );
	    }
	    return slotid;
	 }

	 try {
	    filename = libraryfilename;
	    // A null libraryfilename ends up in the "device missing or not configured" handler.
	    if( filename == null ) {
	       throw new NullPointerException();
	    }
	    File f = new File( filename );
	    if( f.isAbsolute() ) {
	       if( !f.exists() ) {
		  throw new FileNotFoundException( filename );
	       }
	    }
	    else {
	       if( !UTIL_.IsNativeLibraryExists( filename ) ) {
		  throw new FileNotFoundException( filename );
	       }
	    }
	    // As in the other overloads, a module already loaded by TokenManager is borrowed and left
	    // initialized afterwards.
	    if( TokenManager.IsModuleLoaded(filename) ) {
	       moduleloadedbytokenmanager = true;
	       module = TokenManager.GetModuleByName( filename );
	    }
	    else {
	       moduleloadedbytokenmanager = false;
	       module = GetModuleInstance( filename );
	    }
	    int linelength = 40;
	    StringBuffer line = new StringBuffer();
	    // get slot that has token:
	    Slot[] slotswithtoken = module.getSlotList( Module.SLOT_REQUIREMENT_TOKEN_PRESENT );
	    Token[] tokens = new Token[slotswithtoken.length];
	    if( slotswithtoken.length == 0 ) {
	       // An empty slot list adds a fixed message to err, and the loop below then runs zero
	       // times.
	       err.append( "Az eszköz nincs jelen vagy nem üzemkész." );
	    }
	    for( int i = 0; i < slotswithtoken.length; i++ ) {
	       SlotInfo slotinfo = slotswithtoken[i].getSlotInfo();
	       sb.append( "<<< Slot with ID: " ); sb.append( slotswithtoken[i].getSlotID() );
	       sb.append( ">>>" );

	       line.setLength( 0 ); line.append( "Description: " );
	       line.append( Util.FixString(slotinfo.getSlotDescription()) );
	       sb = AppAssistant.AddError( sb, line );
	       line.setLength( 0 ); line.append( "Manufacturer: " );
	       line.append( Util.FixString(slotinfo.getManufacturerID()) );
	       sb = AppAssistant.AddError( sb, line );
	       line.setLength( 0 ); line.append( "Token present: " );
	       line.append( slotinfo.isTokenPresent() );
	       sb = AppAssistant.AddError( sb, line );
	       line.setLength( 0 ); line.append( "Hardware slot: " );
	       line.append( slotinfo.isHwSlot() );
	       sb = AppAssistant.AddError( sb, line );
	       line.setLength( 0 ); line.append( "Removable device: " );
	       line.append( slotinfo.isRemovableDevice() );
	       sb = AppAssistant.AddError( sb, line );

	       // Only slots whose info reports a token get token details, a session and a certificate
	       // search.
	       if( slotinfo.isTokenPresent() ) {
		  sb.append( UTIL_.CRLF );
		  sb.append( "<<< Token >>>" );
		  tokens[i] = slotswithtoken[i].getToken();
		  TokenInfo tokeninfo = tokens[i].getTokenInfo();
		  line.setLength( 0 ); line.append( "Label: " );
		  line.append( tokeninfo.getLabel() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "Manufacturer: " );
		  line.append( tokeninfo.getManufacturerID() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "Model: " );
		  line.append( tokeninfo.getModel() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "SerialNumber: " );
		  line.append( tokeninfo.getSerialNumber() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "Hardware version: " );
		  line.append( tokeninfo.getHardwareVersion() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "Firmware version: " );
		  line.append( tokeninfo.getFirmwareVersion() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "Total public memory: " );
		  line.append( tokeninfo.getTotalPublicMemory() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "Free public memory: " );
		  line.append( tokeninfo.getFreePublicMemory() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "Total private memory: " );
		  line.append( tokeninfo.getTotalPrivateMemory() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "Free private memory: " );
		  line.append( tokeninfo.getFreePrivateMemory() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "Clock on token: " );
		  line.append( tokeninfo.isClockOnToken() );
		  if( tokeninfo.isClockOnToken() ) {
		     line.append( ", Current time: "+tokeninfo.getTime() ); 
		  }
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "Random Number Generator: " );
		  line.append( tokeninfo.hasRandomNumberGenerator() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "Write protected: " );
		  line.append( tokeninfo.isWriteProtected() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "Token initialized: " );
		  line.append( tokeninfo.isTokenInitialized() );
		  sb = AppAssistant.AddError( sb, line );
		  sb = AppAssistant.AddError( sb, "***" );
		  line.setLength( 0 ); line.append( "Max number of all concurrent sessions: " );
		  // The sentinel counts 0xFFFFFFFF and 0 print as <unavailable> and <infinite>; anything
		  // else prints as a number.
		  line.append( tokeninfo.getMaxSessionCount() == 0xFFFFFFFFL ?"<unavailable>"
		     :(tokeninfo.getMaxSessionCount() == 0L ?"<infinite>"
			:Long.toString(tokeninfo.getMaxSessionCount())) );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "Max number of R/W concurrent sessions: " );
		  line.append( tokeninfo.getMaxRwSessionCount() == 0xFFFFFFFFL ?"<unavailable>"
		     :(tokeninfo.getMaxRwSessionCount() == 0L ?"<infinite>"
			:Long.toString(tokeninfo.getMaxRwSessionCount())) );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "Number of current sessions: " );
		  line.append( tokeninfo.getSessionCount() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "Login required: " );
		  line.append( tokeninfo.isLoginRequired() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "Protected authentication path: " );
		  line.append( tokeninfo.isProtectedAuthenticationPath() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "Re-authentication for private objects: " );
		  line.append( tokeninfo.isSecondaryAuthentication() );
		  sb = AppAssistant.AddError( sb, line );
		  sb = AppAssistant.AddError( sb, "***" );
		  line.setLength( 0 ); line.append( "Min PIN length: " );
		  line.append( tokeninfo.getMinPinLen() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "Max PIN length: " );
		  line.append( tokeninfo.getMaxPinLen() );
		  sb = AppAssistant.AddError( sb, line );
		  sb = AppAssistant.AddError( sb, "***" );
		  line.setLength( 0 ); line.append( "User PIN initialized: " );
		  line.append( tokeninfo.isUserPinInitialized() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "User PIN locked: " );
		  line.append( tokeninfo.isUserPinLocked() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "User PIN count low: " );
		  line.append( tokeninfo.isUserPinCountLow() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "User PIN to be changed: " );
		  line.append( tokeninfo.isUserPinToBeChanged() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "User PIN final try: " );
		  line.append( tokeninfo.isUserPinFinalTry() );
		  sb = AppAssistant.AddError( sb, line );
		  sb = AppAssistant.AddError( sb, "***" );
		  line.setLength( 0 ); line.append( "Security Officer PIN locked: " );
		  line.append( tokeninfo.isSoPinLocked() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "Security Officer PIN count low: " );
		  line.append( tokeninfo.isSoPinCountLow() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "Security Officer PIN to be changed: " );
		  line.append( tokeninfo.isSoPinToBeChanged() );
		  sb = AppAssistant.AddError( sb, line );
		  line.setLength( 0 ); line.append( "Security Officer PIN final try: " );
		  line.append( tokeninfo.isSoPinFinalTry() );
		  sb = AppAssistant.AddError( sb, line );
		  sb.append( UTIL_.CRLF );
		  sb.append( "<<< Certificates" );
		  sb.append( ">>>" );
		  sb.append( UTIL_.CRLF );
		  Session session = null;
		  try {
		     // The session is serial and read-only with no callbacks, and the finally block closes
		     // it.
		     session = tokens[i].openSession(
			Token.SERIAL_SESSION,
			Token.RO_SESSION,
			null,
			null
		     );
		     session.findObjectsInit( new Certificate() );
		     telvilia.bale.pkcs11.bridge.objects.Object[] objects = null;
		     while( (objects = session.findObjects(1)).length > 0 ) {
			telvilia.bale.pkcs11.bridge.objects.Object object = objects[0];
			if(
			   (object instanceof X509PublicKeyCertificate) ||
			   (object instanceof X509AttributeCertificate)
			) {
			   try {
			      byte[] encodedcertificate =
				 ((X509PublicKeyCertificate)object).getValue().getByteArrayValue();
			      java.security.cert.Certificate certificate = hu.telvilia.cryptosigno.api.Util.CertificateFromBytes( encodedcertificate );
			      X509Certificate x509certificate = (X509Certificate)certificate;
			      sb.append( hu.telvilia.cryptosigno.api.Util.CertificateToString(x509certificate));
			      sb.append( UTIL_.CRLF );
			      sb.append( "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<->>>>>>>>>>>>>>>>>>>>>>>>>>>>>>" );

			      // The pairs of slot ID and certificate are collected before the CA and key usage
			      // checks, so every decoded certificate is included.
			      if( certsvector != null ) {
				 Vector v = new Vector();
				 v.add( new Long(slotswithtoken[i].getSlotID()) );
				 v.add( x509certificate );
				 certsvector.addElement(v);
			      }

			      if( x509certificate.getBasicConstraints() == -1 ) {//it's not a CA
				 boolean[] keyusage = x509certificate.getKeyUsage();
				 // A missing keyUsage extension is raised as NullPointerException, caught per
				 // certificate, and recorded in both the report and err.
				 if( keyusage == null ) {
				    StringBuffer sb1 = new StringBuffer();
				    sb1.append( "Certificate doesn't contain keyUsage extension " );
				    try {
				       sb1.append( hu.telvilia.cryptosigno.api.Util.CertificateDescription(x509certificate) );
				    }
				    catch( Throwable t ) {}
				    throw new NullPointerException( sb1.toString() );
				 }
				 // The opertype values mirror the configurator branches: 5 acts like the model
				 // case, 3 and 4 like the decryptor case, and 1 and 2 like the signer case.
				 if( opertype == 5 ) {/*is model ?*/
				    if( (keyusage[0]) && (slotid == -1L) ) {
				       slotid = slotswithtoken[i].getSlotID();
				    }
				 }
				 else if( (opertype == 3) ||
				    (opertype == 4) ) {/*is decryptorkey ?*/
				    if( (keyusage[2]) && (slotid == -1L) ) {
				       slotid = slotswithtoken[i].getSlotID();
				    }
				 }
				 else if( (opertype == 1) || 
				    (opertype == 2) ){ /*is signerkey ?*/
				    // For 1 and 2, slotid takes the first signature or non-repudiation slot, and
				    // nonrepslotid records the first non-repudiation slot on its own.
				    if( ((keyusage[1]) || (keyusage[0])) && (slotid == -1L)) {
				       slotid = slotswithtoken[i].getSlotID();
				    }
				    if( (keyusage[1]) && (nonrepslotid == -1L)) {
				       nonrepslotid = slotswithtoken[i].getSlotID();
				    }
				 }
			      }
			   }
			   catch( Throwable t ) {
			      line.setLength( 0 );
			      line.append( t.getClass().getName() );
			      line.append( ": " ); line.append( t.getMessage() );
			      sb.append( line );
			      sb.append( UTIL_.CRLF );
			      err.append( line );
			      err.append( UTIL_.CRLF );
			      err.append( UTIL_.GetStackTrace(t) );
			      err.append( UTIL_.CRLF );
			      err.append( UTIL_.CRLF );
			      err.append( UTIL_.CRLF );
			   }
			}
		     }//while an object was read
		     session.findObjectsFinal();
		  } 
		  catch( Throwable t ) {
		     // A failure in a session is passed to UTIL_.RunExcOrErr and does not reach err, so
		     // the caller sees only the report for that slot.
		     UTIL_.RunExcOrErr( t );
		  }
		  finally {
		     if( session != null ) {
			session.closeSession();
		     }
		  }
		  sb.append( UTIL_.CRLF );
	       }
	    }
	 }
	 catch( NullPointerException npe ) {
	    // Each of these handlers resets err to a single message, dropping earlier per-certificate
	    // errors; only the general case adds a stack trace.
	    err.setLength( 0 );
	    err.append( "Nincs jelen megfelelő eszköz, vagy az eszköz nincs beállítva." );
	 }
	 catch( FileNotFoundException fnfe ) {
	    err.setLength( 0 );
	    err.append( "Az eszközhöz a(z) "+filename+" natív könyvtár nem érhető el." );
	 }
	 catch( Throwable t ) {
	    err.setLength( 0 );
	    err.append( "A Smartcard, Token eszköz kezelésénél hiba lépett fel: " );
	    err.append( UTIL_.CRLF );
	    err.append( UTIL_.GetStackTrace(t) );
	 }
	 finally {
   	    // The module is finalized here only when GetModuleInstance loaded it for this call.
   	    if( !moduleloadedbytokenmanager ) {
   	       if( module != null ) {
		  try {
		     module.finalize( null );
		  }
		  catch( TokenException te ) {
		     UTIL_.RunExc( te );
		  }
   	       }
   	    }
	 }

	 if( desc != null ) {
	    desc.append( sb );
	 }
	 if( error != null ) {
	    error.append( err );
	 }

	 // The non-repudiation preference applies only to opertype 1 and 2, once the scan has
	 // finished.
	 if(
	    ((opertype == 1) || 
	     (opertype == 2) ) && (nonrepslotid != -1L) ) {
	    slotid = nonrepslotid;
	 }
      }
      catch( Throwable t ) {
	 // A failure that escapes reaches standard output and error only; desc is left without the
	 // report.
	 sb.setLength( 0 );
	 sb.append( t.getClass().getName() );
	 sb.append( ": " ); sb.append( t.getMessage() );
	 System.out.println( sb.toString() );
	 if( error != null ) {
	    error.append( sb );
	 }
      }

      if( LOGGER.isDebugEnabled() ) {
	 LOGGER.debug( "ExploreSlotID() returns: "+slotid );
      }
      return slotid;
   }
   
   public void updateUI() {
      // JPanel's constructor calls updateUI before InfoTextArea is assigned, hence the null check.
      // The text area sits in the dialog rather than in this panel, so it is updated separately to
      // follow a look-and-feel change.
      super.updateUI();
      if( InfoTextArea != null ) {
	 SwingUtilities.updateComponentTreeUI( InfoTextArea ); 
      }
   }

   private static Module GetModuleInstance( String filename ) throws IOException,TokenException {
      // Returns an initialized module that the caller owns and must finalize. On IOException, a
      // partly created module is finalized, PKCS11Impl.EnsureUnlinkedAndFinalized is called, and
      // the exception is rethrown; a TokenException propagates straight to the caller.
      Module module = null;

      try {
	 module = Module.GetInstance( filename );
	 module.initialize( null );
      }
      catch( IOException ioe ) {
	 if( module != null ) {
	    try {
	       module.finalize( null );
	    }
	    catch( TokenException te ) {
	       UTIL_.RunExc( te );
	    }
	 }

	 // This runs even when Module.GetInstance itself threw and module is still null.
	 PKCS11Impl.EnsureUnlinkedAndFinalized();
  
	 throw ioe;
      }

      return module;
   }
}
