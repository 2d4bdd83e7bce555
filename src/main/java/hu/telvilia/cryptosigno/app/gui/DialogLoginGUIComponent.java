/*
 * Collects login input for a set of javax.security.auth.callback callbacks. It lays out one row
 * per callback in a panel, shows that panel inside a modal JOptionPane and, after a YES or OK
 * answer, writes the entered name, password and choices back into the callbacks. handle moves the
 * work onto the event dispatch thread, where handleCallbacks resets row visibility, fills and
 * reveals the rows the callbacks need, queues deferred Action objects, shows the dialog and
 * finally maps the pressed button into any ConfirmationCallback through ConfirmationInfo.
 * CertificateFeedbackPanel shows details of the certificate picked in the alias combo, and
 * MultiLinePanel stacks its caption lines. Process-wide settings live in static fields, and Fixed
 * answers the same callbacks from preset static values without any dialog.
 */
package hu.telvilia.cryptosigno.app.gui;

import hu.telvilia.cryptosigno.api.ApiConstants;
import hu.telvilia.cryptosigno.api.LoginGUIComponent;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.A2LoginModule;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.ChoiceCallback;
import javax.security.auth.callback.ConfirmationCallback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.cert.CERT_;
import telvilia.ext.NonObfuscatedClass;
import telvilia.ext.Translator;
import telvilia.ext.Worker;
import telvilia.ext.client.AppAssistant;
import telvilia.ext.client.SwingHelper;
import telvilia.gui.GUI_;
import telvilia.gui.InputLogicalField;
import telvilia.gui.InputPasswordFieldOnPanel;
import telvilia.gui.InputTextArea;
import telvilia.gui.ListCellRendererDefault;
import telvilia.gui.PanelWithGradientPaint;
import telvilia.gui.RowPanel;
import telvilia.util.UTIL_;

/**
 * An implementation of {@code LoginGUIComponent} which presents all callbacks of a
 * request together in a single option dialog and passes the input back to the
 * callbacks after the operator's confirmation.
 */
public class DialogLoginGUIComponent extends JPanel 
										implements LoginGUIComponent, NonObfuscatedClass {

	// Fired when the dialog is shown or hidden
	public static String PROPERTY_VISIBILITY = "PROPERTY_VISIBILITY"; 

	/** Log sink */
	protected static Log  LOG = LogFactory.getLog(DialogLoginGUIComponent.class);
  
  /**
   * Minden tanúsítvány adat látszik
   */
  public static int CERT_FEEDBACK_TYPE_1 = 1;
  /**
   * A felhasználói figyelmeztetés nélkül
   */
  public static int CERT_FEEDBACK_TYPE_2 = 2;
  /**
   * A kulcshasználat és a felhasználói figyelmeztetés nélkül
   */
  public static int CERT_FEEDBACK_TYPE_3 = 3;
  /**
   * Csak tulajdonos, kibocsátó és sorozatszám
   */
  public static int CERT_FEEDBACK_TYPE_4 = 4;
  /**
   * Zero means no type has been set; SetCertificateFeedbackPanelType only stores 1 to 4, and a 0
   * here makes updateVisibility use its last branch.
   */
  private static int certificateFeedbackType = 0;
  
	/**
	 * Incremented once per constructed instance, so the first instance is named
	 * "DialogLoginGUIComponent-1", the second "-2", and so on.
	 */
	private static int instanceCounter; // for bean name 
	
	/** 
	 * Flag to show an image heading instead of the text heading in the banner
   */
	private static boolean useCryptoSignoLabel = false;
	
	/** 
	 * Default parent component of the option dialog
	 */
	private static Component rootComponent = null;
	/**
	 * Optional; code that uses it checks for null first or goes through GetAssistant, which throws
	 * when nothing was set.
	 */
	private static AppAssistant appAssistant = null;
	/**
	 * Required: buildUi and CertificateFeedbackPanel.buildComponents call GetTranslator, which
	 * throws NullPointerException while this is null.
	 */
	private static Translator translator = null;
	
	/**
	 * Read when a user-name TextOutputCallback arrives; false keeps the identified-user row hidden
	 * even though its text is still filled.
	 */
	private static boolean showIdentifiedUserName = true;  
	
	/**
	 * When false, a protected-authentication-path callback gets no password row and its deferred
	 * action stores a null password.
	 */
	private static boolean showPasswordWhenProtectedPath = false;
	
	private static String titleOverride = null;

	/**
	 * Column count of a throw-away JTextField whose preferred size fixes the width of the choice
	 * combo and the row height used for the warning area.
	 */
	private static int textFieldColumns = 40;
	
	/**
	 * Owner passed to JOptionPane.showOptionDialog; it may be null when no root component was set
	 * before construction.
	 */
	private Component parentComponent;

  /**
   * Applied at the start of each request by hideAllComponents, which shows or hides the retain row
   * from this flag.
   */
  private boolean showRetainIAACheckBox;
  private boolean retainIAAState;
  private boolean protectedAuthPath;
	private InputPasswordFieldOnPanel keystorePasswordField;
	private JLabel keystorePasswordLabel;
	private InputPasswordFieldOnPanel pkPasswordField;
	private JLabel pkPasswordLabel;

	private Image bigLogoImage;
	private ImageIcon bigLogoIcon;
	private JLabel logoLabel;
	private JLabel messageLabel;
	private JLabel keystoreNameLabel;
	
	private JTextField userNameField;
	private JLabel userNameLabel;
	
	private JLabel confirmationValueLabel;
	private JLabel confirmationLabel;
	
  private JLabel protectedPathLabel;
  private JLabel protectedPathValueLabel;
  private JPanel protectedPathPanel;
	
	private JComboBox choiceCombo;
	private JLabel choiceLabel;
	
	private CertificateFeedbackPanel certificatePanel;
	private MultiLinePanel multiLinePanel;
	
	private JLabel retainLabel;
	private InputLogicalField retainCheckBox;

	private JLabel userLabel;
	private JLabel userValueLabel;
	
	/**
	 * -1 matches none of the ApiConstants operation types, so handleCallbacks then uses the
	 * generic login title and an empty retain label.
	 */
	private int operType = -1;

	private RowPanel rowPanel;

	private A2ApiBanner banner;

	private ImageIcon nullIcon;
	
	/**
	 * Together with authAttemptMax it forms the "n/max" part of the dialog title and triggers the
	 * last-attempt alert and the retry beep.
	 */
	private int authAttemptNo;

	private int authAttemptMax;

	private String instanceName;

	/**
	 * Empty panels added below the certificate row when a certificate choice is shown;
	 * placeholdersActive records that they must be removed again.
	 */
	private JComponent leftPlaceholder;

	private JComponent rightPlaceholder;

	/**
	 * Set to true in handleCallbacks after the placeholders are added, and used by
	 * hideAllComponents to decide whether to remove them.
	 */
	private boolean placeholdersActive;
	
	/**
	 * 1: rowPanel
	 * 2: grid columns in BorderLayout
	 */
	private int layoutMode;
	
	private JPanel contentPanel;
	private JPanel logoPanel;
	private JPanel innerPanel;

  /**
   * labelList and fieldList are parallel: index i of both holds the left and right component of
   * the same row, and rebuildLayout replays them in this order.
   */
  private Vector labelList;
  private Vector fieldList;
	
	/**
	 * Renders combo items as plain text and mirrors each item's tooltip onto the combo itself, so
	 * the closed combo shows the tooltip of the most recently rendered item.
	 */
	static class LCR extends ListCellRendererDefault {

		JComboBox combo;

		private final DialogLoginGUIComponent owner;

		LCR( final DialogLoginGUIComponent owner, final JComboBox combo )
		{ this.owner = owner;
			this.combo = combo; 
  	}

		public Component getListCellRendererComponent(JList list, Object value, int index,
                                        boolean isSelected, boolean cellHasFocus) {
	

		  // Get the origin component
			JLabel lbl = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			// Both stay empty if an unexpected exception occurs below, so the cell then renders
			// blank.
			String text = "";
			String tip = "";
			// A null value casts without error but str.toString() then throws
			// NullPointerException, which the generic catch swallows, leaving text and tip empty.
			try
			{ String str = (String) value;
				text = str.toString(); tip = str.toString();
			}
			catch ( ClassCastException cce )
			{ text = "" + value;
				// For a non-String item the label shows its string form while the tooltip shows
				// its class name.
				tip = value.getClass().getName(); 
			}
			catch ( Exception x )
			{ // ignored
			}

			lbl.setText(text);
			lbl.setToolTipText(tip);
			// Updated on every render call, including those for the dropdown list.
			combo.setToolTipText(tip);
			return lbl;
		}		

	}
	
	/**
	 * Stacks caption lines vertically, one transparent JLabel per line, for the left column beside
	 * the certificate details.
	 */
	private static class MultiLinePanel extends JPanel {
  
    
    private MultiLinePanel() {
    	this( null );
    }
    
    private MultiLinePanel( final String lines ) {
    	setOpaque( false );
    	if ( lines != null ) {
    		setLines( lines );
    	}
    }
    
    /**
     * Splits the text on '|' or newline into one trimmed label per part; for example "A|B|C" gives
     * three rows in a 3 x 1 grid.
     */
    private void setLines( final String lines ) {
    	
    	// Null or empty input leaves the panel as it is, so after replaceLines it stays empty.
    	if ( UTIL_.Empty( lines ) ) { 
    		return;
    	}
    	// A sorok besorolása vektorba
    	StringTokenizer stk = new StringTokenizer( lines );
    	Vector vct = new Vector();
    	while ( stk.hasMoreTokens() ) {
    		// Passing the delimiters to nextToken switches the tokenizer from whitespace to "|\n"
    		// from this point on, so parts keep their inner spaces.
    		vct.add( stk.nextToken( "|\n" ) );
    	}
    	// Sorok száma
    	int len = vct.size();
    	// Rows are fixed to the token count; a new call must first remove the old labels, which
    	// replaceLines does.
    	setLayout( new GridLayout( len, 1 ) );
    	// Elemek egyenkénti összeállítása
    	for ( int i = 0; i < len; i++ ) {
    		String entry = (String) vct.elementAt( i );
    		entry = entry.trim();
        JLabel label = new JLabel( entry );
        label.setOpaque( false );
        add( label );
    	}
    	revalidate();
    }
    
    /**
     * removeAll first so that the labels of a previous caption are not kept beside the new ones.
     */
    private void replaceLines( final String lines ) {
    	removeAll();
    	setLines( lines );
    }

  }
	
	/**
	 * Shows owner, issuer, serial number, validity, key usage and user notices of one certificate,
	 * with the set of visible rows chosen by the static certificateFeedbackType.
	 */
	public static class CertificateFeedbackPanel extends JPanel {
	  
	  /**
	   * Value labels longer than this are cut by truncate; the full text stays available in the
	   * tooltips.
	   */
	  private int maxTextLength = 60;
    
    /**
     * Captured at construction; updateVisibility compares it with the current static type to
     * detect a change made later through SetCertificateFeedbackPanelType.
     */
    private int lastFeedbackType = DialogLoginGUIComponent.certificateFeedbackType;
    
    protected MultiLinePanel detailsPanel;
    
    /**
     * Set to true once an X509 certificate has been parsed; from then on setCertificate rebuilds
     * all child components on each call and updateUI triggers refresh.
     */
    private boolean hasCertificate;

    protected RowPanel detailsRowPanel;
    protected JPanel bottomPanel;
    protected JLabel ownerLabel;
    protected JLabel ownerValueLabel;
    protected JLabel issuerLabel;
    protected JLabel issuerValueLabel;
    protected JLabel serialLabel;
    protected JLabel serialValueLabel;
    protected JLabel validityLabel;
    protected JLabel validityValueLabel;
    protected JLabel keyUsageLabel;
    protected JLabel keyUsageValueLabel;
    protected JLabel warningLabel;
    protected InputTextArea warningArea;
    protected JScrollPane warningScroll;

    protected JPanel warningPanel;
      
    /**
     * Zero means no width has been set, in which case getPreferredWidth falls back to the layout's
     * preferred width.
     */
    protected int preferredWidth;

    
    public CertificateFeedbackPanel() {
      
      this((MultiLinePanel)null);
    }

    /**
     * The caption panel may be null; setCertificate then skips the caption updates.
     */
    public CertificateFeedbackPanel(final MultiLinePanel detailsPanel) {
      
			// Optional caption panel shown beside the certificate details
			this.detailsPanel = detailsPanel;
      
      hasCertificate = false;
      buildComponents();
    }

    /**
     * Creates every child component and applies the current visibility rules; setCertificate calls
     * it again after removeAll to start from fresh components.
     */
    protected void buildComponents() {
      
      // Throws NullPointerException when SetTranslator has not been called.
      Translator trans = GetTranslator();

      // Define individual panels for top and bottom content
      setOpaque( false );
      // Same RowPanel parameters as the main dialog rows, giving a two-column label/value layout.
      detailsRowPanel = new RowPanel( 5, 5, 10, 10, false );
      detailsRowPanel.setOpaque( false );
      bottomPanel = new JPanel( new BorderLayout( 0, 0 ) );
      bottomPanel.setOpaque( false );
      // Create the border
      setBorder( BorderFactory.createTitledBorder( BorderFactory.createRaisedBevelBorder(), "" ) );
      // Layout
      setLayout( new BorderLayout() );
      add( detailsRowPanel, BorderLayout.CENTER );
      add( bottomPanel, BorderLayout.SOUTH  );

      ownerLabel = new JLabel( trans.translateIt( "Tulajdonos:" ) );
      ownerValueLabel = new JLabel();
      detailsRowPanel.addLeft( ownerLabel );
      detailsRowPanel.addRight( ownerValueLabel );
      ownerLabel.setOpaque( false );
      ownerValueLabel.setOpaque( false );

      issuerLabel = new JLabel( trans.translateIt( "Kibocsátó:" ) );
      issuerValueLabel = new JLabel();
      detailsRowPanel.addLeft( issuerLabel );
      detailsRowPanel.addRight( issuerValueLabel );
      issuerLabel.setOpaque( false );
      issuerValueLabel.setOpaque( false );

      serialLabel = new JLabel( trans.translateIt( "Sorozatszám:" ) );
      serialValueLabel = new JLabel();
      detailsRowPanel.addLeft( serialLabel );
      detailsRowPanel.addRight( serialValueLabel );
      serialLabel.setOpaque( false );
      serialValueLabel.setOpaque( false );

      validityLabel = new JLabel( trans.translateIt( "Érvényesség:" ) );
      validityValueLabel = new JLabel();
      detailsRowPanel.addLeft( validityLabel );
      detailsRowPanel.addRight( validityValueLabel );
      validityLabel.setOpaque( false );
      validityValueLabel.setOpaque( false );

      keyUsageLabel = new JLabel( trans.translateIt( "Kulcshasználat:" ) );
      keyUsageValueLabel = new JLabel();
      detailsRowPanel.addLeft( keyUsageLabel );
      detailsRowPanel.addRight( keyUsageValueLabel );
      keyUsageLabel.setOpaque( false );
      keyUsageValueLabel.setOpaque( false );

      warningLabel = new JLabel( trans.translateIt( "Felhasználói figyelmeztetés:" ) );
      warningScroll = new JScrollPane();
      // Runs before warningArea exists but after warningScroll is created, so the scroll pane gets
      // its size before it is handed to InputTextArea.
      sizeWarningArea();
      warningArea = new InputTextArea( warningScroll );
      // Aktivizálás
      if ( appAssistant != null ) {
        // Full-screen viewing needs the application assistant, so without SetAppAssistant the area
        // stays a plain viewer.
        warningArea.activateFullScreenEditing( GetAssistant(), trans.translateIt( "Felhasználói figyelmeztetés:" ), 30, 20 );
      }
      // The notice text is shown read-only; setCertificate fills it programmatically.
      warningArea.customizeToViewOnly();
      warningArea.enableFocusChangeColoring( false );
      // Keretezés
      warningPanel = new JPanel( new BorderLayout() );
      warningPanel.add( warningArea, BorderLayout.CENTER );
     TitledBorder titledBorder = GUI_.GetTitledBorder();
      titledBorder.setTitle( trans.translateIt( "Felhasználói figyelmeztetés:" ) );
      warningArea.setBorder( titledBorder );
      bottomPanel.add( warningPanel, BorderLayout.CENTER );


      warningLabel.setOpaque( false );
      warningPanel.setOpaque( false );

      // Hides the rows the current feedback type excludes, so a freshly built panel already
      // matches the configured type.
      updateVisibility();
    }
    
    /**
     * Makes all rows visible first and then hides rows per type, so switching from a narrower to a
     * wider type restores rows hidden earlier.
     */
    protected void updateVisibility() {
      
      // Reads the raw static value, so an unset type 0 falls into the last branch and shows only
      // owner, issuer and serial number.
      int type = certificateFeedbackType;
      
      // Minden komponenst alapból látszóvá teszünk
      ownerLabel.setVisible( true );
      ownerValueLabel.setVisible( true );
      issuerLabel.setVisible( true );
      issuerValueLabel.setVisible( true );
      serialLabel.setVisible( true );
      serialValueLabel.setVisible( true );
      validityLabel.setVisible( true );
      validityValueLabel.setVisible( true );
      keyUsageLabel.setVisible( true );
      keyUsageValueLabel.setVisible( true );
      warningLabel.setVisible( true );
      warningArea.setVisible( true );
      warningPanel.setVisible( true );

      // A típus változásakor a UI frissítése
      if ( type != lastFeedbackType ) {
        // A type change since the last call refreshes the look and feel of the whole subtree,
        // which via updateUI also triggers refresh when a certificate is loaded.
        SwingUtilities.updateComponentTreeUI( this );
        lastFeedbackType = type;
      }
      
      // Type 1 keeps every row; 2 hides the user notice; 3 also hides key usage; any other value
      // also hides validity.
      if ( type == CERT_FEEDBACK_TYPE_1 ) {
        // Minden látszik
      } else if ( type == CERT_FEEDBACK_TYPE_2 ) {
        warningLabel.setVisible( false );
        warningArea.setVisible( false );
        warningPanel.setVisible( false );
      } else if ( type == CERT_FEEDBACK_TYPE_3 ) {
        keyUsageLabel.setVisible( false );
        keyUsageValueLabel.setVisible( false );
        warningLabel.setVisible( false );
        warningArea.setVisible( false );
        warningPanel.setVisible( false );
      } else {
        // CERT_FEEDBACK_TYPE_4 vagy nem beállított típus
        validityLabel.setVisible( false );
        validityValueLabel.setVisible( false );
        keyUsageLabel.setVisible( false );
        keyUsageValueLabel.setVisible( false );
        warningLabel.setVisible( false );
        warningArea.setVisible( false );
        warningPanel.setVisible( false );
      }

      revalidate();
      repaint();
    }
    
    /**
     * Sizes the notice scroll pane to 40% of the screen width and four text-field rows in height;
     * it is independent of preferredWidth.
     */
    private void sizeWarningArea() {
      
      int widthPerc = 40;
      int heightPerc = 10;
      Dimension scrsize = Toolkit.getDefaultToolkit().getScreenSize();
      // For example a 1920 x 1080 screen gives 1920 * 40 / 100 = 768 pixels of width.
      int scrw = scrsize.width * widthPerc / 100;
      int scrh = scrsize.height * heightPerc / 100;
      JTextField fld = new JTextField( textFieldColumns );
      int fldh1 = fld.getPreferredSize().height;
      int heightUnits = 4;
      // If one text-field row is 20 pixels high, the area gets 4 * 20 = 80 pixels.
      int fldh = heightUnits * fldh1;
      Dimension areaDim = new Dimension( scrw, fldh );
      if ( warningScroll != null ) {
      	warningScroll.setPreferredSize( areaDim );
      	warningScroll.setSize( areaDim );
      }
      int fldw = fld.getPreferredSize().width;
      int fldh2 = fld.getPreferredSize().height;
    }

    /**
     * Sets minimum, preferred and current size together so layouts cannot shrink the component
     * below the given pixel values; null is ignored.
     */
    private void setComponentSize( final JComponent comp, final int widthUnits, final int heightUnits ) {
      
      if ( comp != null ) {
        Dimension dim = new Dimension( widthUnits, heightUnits );
        comp.setMinimumSize( dim );
        comp.setPreferredSize( dim );
        comp.setSize( dim );
      }
    }
    
    /**
     * Fixes the panel's preferred width while keeping the height computed by the layout.
     */
    public void setPreferredWidth( final int width ) {
      
      // Revalidating first lets getPreferredSize reflect the current content before its height is
      // reused.
      revalidate();
      preferredWidth = width;
      Dimension dim = getPreferredSize();
      setPreferredSize( new Dimension( preferredWidth , dim.height  ) );

      // Resizes the notice area again to the screen-based size.
      sizeWarningArea();

      revalidate();
    }
    
    /**
     * Returns the width fixed by setPreferredWidth, or the layout's preferred width while none is
     * set.
     */
    public int getPreferredWidth() {
      
      if ( preferredWidth != 0 ) {
        return preferredWidth;
      } else {
        return getPreferredSize().width;
      }
    }
    
    /**
     * JPanel's constructor calls updateUI before the fields exist; hasCertificate is still false
     * then, so refresh is skipped.
     */
    public void updateUI() {
      
      super.updateUI();
      
      // Frissítés csak akkor, ha már kaptunk tanúsítványt
      if ( hasCertificate ) {
        refresh();
      }
    }
    
    /**
     * Fills the value labels from the certificate, or clears them for null, then reapplies the
     * visibility rules and schedules a relayout through refresh.
     */
    public void setCertificate( final Certificate cert ) {
      
      Translator trans = GetTranslator();
      
      // Once a certificate has been shown, the whole panel is rebuilt and its earlier preferred
      // width reapplied before new values are filled in.
      if ( hasCertificate ) {
        removeAll();
        buildComponents();
        setPreferredWidth( getPreferredWidth() );
      }
      
      // All value labels and tooltips are cleared first, so a null or unparsable certificate
      // leaves the rows blank.
      ownerValueLabel.setText( "" );
      ownerValueLabel.setToolTipText( "" );
      issuerValueLabel.setText( "" );
      issuerValueLabel.setToolTipText( "" );
      serialValueLabel.setText( "" );
      serialValueLabel.setToolTipText( "" );
      validityValueLabel.setText( "" );
      validityValueLabel.setToolTipText( "" );
      keyUsageValueLabel.setText( "" );
      keyUsageValueLabel.setToolTipText( "" );
      warningArea.setText( "" );
      warningArea.setToolTipText( "" );
      
      String value;
      int maxlen = maxTextLength;
      // With no certificate the caption shows the generic key-certificate text instead of a
      // qualified or advanced one.
      if ( cert == null ) {
        if ( detailsPanel != null ) {
          detailsPanel.replaceLines
          	( GetTranslator().translateIt( "Kulcshoz tartozó|tanúsítvány adatai:" ) );
        }
      } else {
      	
      	StringBuffer str = new StringBuffer();
      	StringBuffer keypolStrBuf = new StringBuffer();
        try {
          // A certificate that is not an X509Certificate throws ClassCastException here, which the
          // Throwable catch below logs; the labels then stay blank.
          X509Certificate x509 = (X509Certificate)cert;
          hasCertificate = true;
          
          // The caption variant depends on whether Util reports a qualified-certificate compliance
          // statement in the certificate.
          boolean hasQcCompliance = Util.ContainsQcCompliance( x509 );
          // Aljegyzet hozzáadása, amennyiben szükséges
          if ( detailsPanel != null ) {
            if ( hasQcCompliance ) {
              detailsPanel.replaceLines
              ( GetTranslator().translateIt( "Kulcshoz tartozó|minősített|tanúsítvány adatai:" ) );
            } else {
              detailsPanel.replaceLines
              ( GetTranslator().translateIt( "Kulcshoz tartozó|fokozott biztonságú|tanúsítvány adatai:" ) );
            }
          }
          // The label shows only the common name; the tooltip below holds the full subject
          // principal.
          value = getSubjectCommonName( x509 );
          ownerValueLabel.setText(
          		truncate( value, maxlen ) );
          // Uses the X500 principal string, which can differ in format from the getSubjectDN name
          // used for the common name.
          ownerValueLabel.setToolTipText( x509.getSubjectX500Principal().toString() );
          value = getIssuerCommonName( x509 );
          issuerValueLabel.setText(
          		truncate( value, maxlen ) );
          issuerValueLabel.setToolTipText( x509.getIssuerX500Principal().toString() );
          // The serial number is formatted with the shared decimal formatter, and the tooltip
          // repeats the possibly truncated label text.
          value = GUI_.DecimalFormatter.format( x509.getSerialNumber() );
          serialValueLabel.setText(
          		truncate( value, maxlen ) );
          serialValueLabel.setToolTipText( serialValueLabel.getText() );
          str.setLength( 0 );
          // Validity is shown as "notBefore - notAfter" using Util.FormatDate for both ends.
          str.append( Util.FormatDate( x509.getNotBefore() ) );
          str.append( " - " );
          str.append( Util.FormatDate( x509.getNotAfter() ) );
          validityValueLabel.setText(
          		truncate( str.toString(), maxlen ) );
          validityValueLabel.setToolTipText( validityValueLabel.getText() );
          Vector vct = new Vector();
          // getKeyUsage returns null when the certificate has no key-usage extension, and the row
          // then stays empty; indices 0 to 8 are the standard usages from digital signature to
          // decipher-only.
          boolean[] bra = x509.getKeyUsage();
          if ( bra != null ) {
            if ( bra[ 0 ] ) vct.add( trans.translateIt( "digitális aláírás" ) );
            if ( bra[ 1 ] ) vct.add( trans.translateIt( "letagadhatatlanság" ) );
            if ( bra[ 2 ] ) vct.add( trans.translateIt( "kulcs titkosítás" ) );
            if ( bra[ 3 ] ) vct.add( trans.translateIt( "adat titkosítás" ) );
            if ( bra[ 4 ] ) vct.add( trans.translateIt( "kulcs egyezmény" ) );
            if ( bra[ 5 ] ) vct.add( trans.translateIt( "tanúsítvány aláírása" ) );
            if ( bra[ 6 ] ) vct.add( trans.translateIt( "CRL aláírása" ) );
            if ( bra[ 7 ] ) vct.add( trans.translateIt( "csak titkosítás" ) );
            if ( bra[ 8 ] ) vct.add( trans.translateIt( "csak visszafejtés" ) );
            int len2 = vct.size();
            str.setLength( 0 );
            StringBuffer strTooltip = new StringBuffer();
            // Builds two joined forms: ", " separated for the label and '|' separated for the HTML
            // tooltip, for example "A, B" and "A|B".
            for ( int i = 0 ; i < len2; i++ ) {
              String msg = (String) vct.elementAt( i );
              if ( str.length() > 0 ) {
                str.append( ", " );
                strTooltip.append( "|" );
              }
              str.append( msg );
              strTooltip.append( msg );
            }
            keyUsageValueLabel.setText(
            		truncate( str.toString(), maxlen ) );
            // GUI_.SetHtmlTooltip receives the key-usage heading and the '|'-separated list.
            GUI_.SetHtmlTooltip(
            		keyUsageValueLabel, trans.translateIt( "Kulcshasználat:" ), strTooltip.toString() );
          }
          // The returned map is keyed by policy OID, each value being a map of qualifier OID to
          // qualifier data; keypolStrBuf is filled by Util as a side buffer.
          SortedMap polmap = Util.GetCertificatePoliciesExtensionData( x509, keypolStrBuf );
          if ( polmap != null && polmap.size() > 0 ) {
            Set keyset1 = polmap.keySet();
            for ( Iterator iterator1 = keyset1.iterator(); iterator1.hasNext(); ) {
              String oid = (String) iterator1.next();
              SortedMap qualimap = (SortedMap) polmap.get( oid );
              if ( qualimap == null ) {
              	continue;
              }
              Set keyset2 = qualimap.keySet();
              for ( Iterator iterator2 = keyset2.iterator(); iterator2.hasNext(); ) {
                String oid2 = (String) iterator2.next();
                Object obj = qualimap.get( oid2 );
                // Felhasználói figyelmeztetés kezelése itt
                if ( "1.3.6.1.5.5.7.2.2".equals( oid2 ) && obj instanceof List ) {
                  // Entries keyed by the user-notice qualifier OID whose value is a List are
                  // rendered into the warning area; each matching entry overwrites the text of an
                  // earlier one.
                  str.setLength( 0 );
                  List notices = (List)obj;
                  int cnt = notices.size();
                  for ( int i = 0 ; i < cnt; i++ ) {
                    // With several notices each gets a numbered heading and three line breaks
                    // separate them, for example "1. ...\n<text>\n\n\n2. ...\n<text>"; a single
                    // notice is shown bare.
                    if ( cnt > 1 ) {
                      if ( str.length() > 0 ) {
                        str.append( "\n\n\n" );
                      }
                      str.append( i + 1 );
                      str.append( trans.translateIt( ". felhasználói figyelmeztetés:" ) );
                      str.append( "\n" );
                    }
                    str.append( notices.get( i ) );
                  }
                  warningArea.setText( str.toString() );
                }
              }
            }
          }
        }
        catch ( Throwable t ) {
          // Any failure while parsing is only logged, so the dialog still opens with whatever
          // fields were filled so far.
          LOG.error( "Got throwable in setCertificate", t );
        }
      }
      // Visibility must be reapplied after a rebuild, because buildComponents restores the rows
      // for the current type.
      updateVisibility();
      refresh();
    }

    public void refresh() {

    	refresh( 0 );
    }

    /**
     * Runs on the event dispatch thread, optionally after a pause, and relays out this panel and
     * the enclosing dialog's row panel so row heights follow the new content.
     */
    public void refresh( final int delay ) {
    	
    	SwingHelper.RunOnEventDispatchThread(
    			new Runnable() { public void run() { 
    				if ( delay > 0 ) {

    					// The pause happens inside the queued Runnable, before any layout call.
    					UTIL_.LittleSleep( delay );
    				}
    				// Hibák elnyomása: szépítési művelet
    				try {
    				
    					// Szülő panelok keresése felfelé
    					Component comp = CertificateFeedbackPanel.this;
    					DialogLoginGUIComponent panel = null;
    					// Walks up the container chain to the nearest DialogLoginGUIComponent,
    					// whose own RowPanel must also remeasure when this panel changes size.
    					for ( Container par = comp.getParent(); par != null; par = par.getParent() ) {
    						if ( par instanceof DialogLoginGUIComponent ) {
    							panel = (DialogLoginGUIComponent)par;
    							break;
    						} 
    					}
    					// Elem- és keretpanel refreshelése
    					detailsRowPanel.getPanel().invalidate();
    					detailsRowPanel.invalidate();
    					bottomPanel.invalidate();
    					detailsRowPanel.refreshView();
    					detailsRowPanel.revalidate();
    					detailsRowPanel.repaint();
    					bottomPanel.revalidate();
    					bottomPanel.repaint();
    					detailsRowPanel.getPanel().revalidate();
    					detailsRowPanel.getPanel().repaint();
    					
    					// Szülő panelok refreshelése
    					if ( panel != null ) {
    						// Reaches into the enclosing dialog's rowPanel field directly; without
    						// a dialog only the immediate parent is validated below.
    						panel.rowPanel.getPanel().invalidate();
    						panel.rowPanel.invalidate();
    						panel.rowPanel.refreshView();
    						panel.rowPanel.revalidate();
    						panel.rowPanel.repaint();
    						panel.rowPanel.getPanel().revalidate();
    						panel.rowPanel.getPanel().repaint();
    					} else 
    						if ( comp.getParent() != null ) {
    						// Ha nem találtunk szülőpanelt, akkor csak a közvetlen szülőt frissítjük
    						comp.getParent().invalidate();
    						comp.getParent().validate();
    					}
    					revalidate();
    					repaint();
    				}
    				catch ( Throwable t ) {
    					// ignored: GUI cosmetics only
    				}
    			} } );
    }


    /**
     * Returns the CN value of a distinguished name using CERT_.ParseDN, and only when that yields
     * nothing searches for "CN" and cuts at the next comma or at the end of the string.
     */
    private static String extractCommonName( final String dn ) {
      
      String CN_Part;
      CN_Part = CERT_.ParseDN( dn, "CN=" );

      // The fallback is taken only for an empty ParseDN result; a DN without "CN" at all then
      // returns that empty result unchanged.
      if ( UTIL_.Empty( CN_Part) )
      {
	      // Work on a copy of the DN string
	      String tempParseString = new String( dn );
	      // Track the starting possition of the CN part
	      int begin = tempParseString.indexOf( "CN" );
	
	      if ( begin > -1 )
	      {
		      // Search for the comma after "CN" to find the end of the part
		      int end = tempParseString.indexOf( "," ,begin );
		      if ( end > -1 ) 
		      {
		        CN_Part = UTIL_.Substr( UTIL_.Substr( tempParseString, begin+1+3 ), 1, end-begin-3 );
		      }
		      else
		      {
		        // No more comma: CN is the last part
		        CN_Part = UTIL_.Substr( tempParseString, begin+1+3 );
		      }
	      }
      }
      
      return CN_Part;
    }

    private static String getSubjectCommonName( final X509Certificate x509 ) {
      
      return extractCommonName( x509.getSubjectDN().getName() );
    }

    private static String getIssuerCommonName( final X509Certificate x509 ) {
      
      return extractCommonName( x509.getIssuerDN().getName() );
    }

		/**
		 * Leaves texts up to maxlen alone; longer ones are cut and end with " ...".
		 */
		private static String truncate( final String text, final int maxlen ) {
			String val = text;
			if ( val != null && val.length() > maxlen ) {
				// Rövidítés a végén
				StringBuffer buf = new StringBuffer();
				// For maxlen 60 this requests 56 characters from UTIL_.Left and appends the four
				// characters of " ...".
				buf.append( UTIL_.Left( text, maxlen - 4 ) );
				buf.append( " ..." );
				val = buf.toString();
			}
			return val;
		}

	}

	// instance methods
  public boolean isChoiceCallbackSupported() {

  	// This dialog handles ChoiceCallback, unlike Fixed, which reports false.
  	return true;
  }

  /**
   * Only stored; it takes effect when the next request calls hideAllComponents.
   */
  public void notifyShowRetainIAACheckBox( final boolean state ) {
  	
  	showRetainIAACheckBox = state;
  }

  /**
   * Also ticks the checkbox immediately, so buildUi must have run before this is called.
   */
  public void notifyRetainIAAState( final boolean state ) {
  	
  	retainIAAState = state;
  	retainCheckBox.setSelected(retainIAAState);
  }
  
  /**
   * Both values are read by the next handleCallbacks for the title text, the last-attempt alert
   * and the retry beep.
   */
  public void notifyAuthAttemptNO( final int attemptNO, final int maxAttempt ) {
  	
  	authAttemptNo = attemptNO;
  	authAttemptMax = maxAttempt;
  }
  
  /**
   * Selects the title and retain-label texts of the next request; values other than the three
   * ApiConstants types fall back to the generic login title.
   */
  public void notifyOperType( final int type ) {
  	
  	operType = type;
  }

  /**
   * Reports the live checkbox state, i.e. what the user left ticked in the last dialog.
   */
  public boolean userMandateRetainIAA() {

  	return retainCheckBox.isSelected();
  }

  public void notifyPkcs11ProtectedAuthenticationPath( final boolean state ) {
  	
  	protectedAuthPath = state;
  }

  // static methods
  public static void SetRootComponent( final Component rootc ) {
    
    // Used only by the no-argument constructor, so it must be set before instances are created to
    // take effect.
    rootComponent = rootc;
  }
  
  public static Component GetRootComponent() {
    
    return rootComponent;
  }

  public static void SetAppAssistant( final AppAssistant assistant ) {

		appAssistant = assistant;
  }
  
  /**
   * Throws NullPointerException instead of returning null, so optional uses in this class test the
   * field directly before calling it.
   */
  public static AppAssistant GetAssistant() {
    
  	if ( appAssistant == null ) {
  		throw new NullPointerException( 
  				"AppAssistant is not passed by the app till now. Use SetAssistant method before." );
  	}
  			
    return appAssistant;
  }
  
  public static void SetTranslator( final Translator trans ) {
    
    translator = trans;
  }
  
  /**
   * Throws NullPointerException instead of returning null; most UI building and prompt translation
   * depends on it.
   */
  public static Translator GetTranslator() {
    
  	if ( translator == null ) {
  		throw new NullPointerException( 
  				"Translator is not passed by the app till now. Use SetTranslator method before." );
  	}

  	return translator;
  }
  
  /**
   * Read at each user-name TextOutputCallback, so a change applies from the next request.
   */
  public static void SetShowIdentifiedUserName( final boolean show ) {
    
    showIdentifiedUserName = show;
  }
  
  public static boolean IsShowingIdentifiedUserName() {
    
    return showIdentifiedUserName;
  }
  
  /**
   * Read by handleCallbacks for each protected-path password callback.
   */
  public static void SetShowPasswordWhenProtectedAuthentionPath( final boolean show ) {
    
    showPasswordWhenProtectedPath = show;
  }
  
  public static boolean IsShowPasswordWhenProtectedAuthentionPath() {
    
    return showPasswordWhenProtectedPath;
  }

  /**
   * Accepts only 1 to 4; for example 5 or 0 throws IllegalArgumentException and keeps the previous
   * value. Panels pick up the change at their next updateVisibility.
   */
  public static void SetCertificateFeedbackPanelType( final int type ) {

    if ( 
        type >= CERT_FEEDBACK_TYPE_1 
        && type <= CERT_FEEDBACK_TYPE_4 
        ) {
      int old = DialogLoginGUIComponent.certificateFeedbackType;
      DialogLoginGUIComponent.certificateFeedbackType = type;
      return;
    } else {
      throw new IllegalArgumentException( "Invalid type: " + type );
    }
  }
  
  /**
   * Reports type 2 while nothing has been set, although the stored value stays 0.
   */
  public static int GetCertificateFeedbackPanelType() {

    if ( certificateFeedbackType == 0 ) {
      return CERT_FEEDBACK_TYPE_2;
    } else {
      return certificateFeedbackType;
    }
  }
 	
	/**
	 * Carries the JOptionPane option type, message type and options derived from a
	 * ConfirmationCallback, and maps the dialog's result back to the callback.
	 */
	private static class ConfirmationInfo {
		
	  /**
	   * Flat pairs of (JOptionPane result, ConfirmationCallback value) searched by applySelection.
	   */
	  private int[] optionValues;
	  
	  /**
	   * Without any ConfirmationCallback these defaults give an OK/Cancel question dialog.
	   */
	  int optionType = JOptionPane.OK_CANCEL_OPTION;
		Object[]    options = null;
		Object      initialValue = null;
		
		int messageType = JOptionPane.QUESTION_MESSAGE;
		
		private ConfirmationCallback callback;

		/**
		 * Translates the callback's option and message types; an unknown one throws
		 * UnsupportedCallbackException, which aborts the request before the dialog appears.
		 */
		void loadCallback( final ConfirmationCallback callback ) throws UnsupportedCallbackException {
			
			this.callback = callback;
			// Options
			int jpOptType = callback.getOptionType();
			switch ( jpOptType ) {
			case ConfirmationCallback.YES_NO_CANCEL_OPTION: {
				optionType = JOptionPane.YES_NO_CANCEL_OPTION;
				// Closing the window counts as CANCEL here; for example JOptionPane.CLOSED_OPTION
				// (-1) becomes ConfirmationCallback.CANCEL.
				optionValues = new int[]{
						JOptionPane.YES_OPTION,    ConfirmationCallback.YES,
						JOptionPane.NO_OPTION,     ConfirmationCallback.NO,
						JOptionPane.CANCEL_OPTION, ConfirmationCallback.CANCEL,
						JOptionPane.CLOSED_OPTION, ConfirmationCallback.CANCEL
				};
				break;
			}
			case ConfirmationCallback.YES_NO_OPTION: {
				optionType = JOptionPane.YES_NO_OPTION;
				optionValues = new int[]{
						JOptionPane.YES_OPTION,    ConfirmationCallback.YES,
						JOptionPane.NO_OPTION,     ConfirmationCallback.NO,
						JOptionPane.CLOSED_OPTION, ConfirmationCallback.NO
				};
				break;
			}
			case ConfirmationCallback.OK_CANCEL_OPTION: {
				optionType = JOptionPane.OK_CANCEL_OPTION;
				optionValues = new int[]{
						JOptionPane.OK_OPTION,     ConfirmationCallback.OK,
						JOptionPane.CANCEL_OPTION, ConfirmationCallback.CANCEL,
						JOptionPane.CLOSED_OPTION, ConfirmationCallback.CANCEL
				};
				break;
			}
			case ConfirmationCallback.UNSPECIFIED_OPTION: {
				// Explicit options from the callback
				options = callback.getOptions();
				// With explicit options showOptionDialog returns the option index, which
				// applySelection passes through unchanged; only a closed window (-1) maps to the
				// callback's default option.
				optionValues = new int[]{
						-1,                       // explicit value not from combination
						callback.getDefaultOption()
				};
				break;
			}
			default: {
				throw new UnsupportedCallbackException( callback, 
						"Unrecognized option type: " + jpOptType );
			}
			} // switch
			// Message type
			int jpMsgType = callback.getMessageType();
			// Uses the TextOutputCallback constants, which share their values with
			// ConfirmationCallback's message types.
			switch ( jpMsgType ) {
			case TextOutputCallback.INFORMATION: {
				messageType = JOptionPane.INFORMATION_MESSAGE;
				break;
			}
			case TextOutputCallback.WARNING: {
				messageType = JOptionPane.WARNING_MESSAGE;
				break;
			}
			case TextOutputCallback.ERROR: {
				messageType = JOptionPane.ERROR_MESSAGE;
				break;
			}
			default: { 
				throw new UnsupportedCallbackException( callback,
						"Unrecognized message type: " + jpMsgType );
			}
			} // switch
		}

		/**
		 * Does nothing when no ConfirmationCallback was loaded; otherwise stores the mapped result
		 * into it.
		 */
		void applySelection( int selected ) {
			
			if ( callback == null ) {
				return;
			}
			
			// For OK/Cancel, pressing OK returns JOptionPane.OK_OPTION (0), which maps to
			// ConfirmationCallback.OK (3); a result absent from the table is passed on unchanged.
			for ( int i = 0; i < optionValues.length; i += 2 ) {
				if ( optionValues[ i ] == selected ) {
					selected = optionValues[ i + 1 ];
					break;
				}
			}
			callback.setSelectedIndex( selected );
		}		
	}
	
	/**
	 * Little interface to overcome the <code>Callback</code> value jungle
	 */
	private interface Action {
		
		/**
		 * Runs one deferred write-back into a callback; handleCallbacks performs the queued
		 * actions only after a YES or OK answer.
		 */
		void perform();
	}
	
	/**
	 * Uses the component set by SetRootComponent as parent of the dialog
	 */
	public DialogLoginGUIComponent() {
		// Takes the parent from the static root component at construction time.
		this( GetRootComponent() );
	}
	
	/**
	 * Stores the parent and resets the per-request flags, then builds the UI on the event dispatch
	 * thread.
	 */
	public DialogLoginGUIComponent( final Component parent ) {
		
		super( new BorderLayout() );
		
		parentComponent = parent;
		
		showRetainIAACheckBox = false;
		protectedAuthPath = false;
		retainIAAState = false;
		
		// Numbered from the static counter; getName returns this instead of Swing's component
		// name.
		this.instanceName = new String( "DialogLoginGUIComponent-" + ( ++instanceCounter ) );
		
		labelList = new Vector();
		fieldList = new Vector();
	
		// Call for initialization the whole GUI
		initUi();
	}

	/**
	 * Returns the numbered instance name, which setName does not change.
	 */
	public String getName() {
		return instanceName;
	}
	
	/**
	 * The UI is built through SwingHelper on the event dispatch thread, so the fields it creates
	 * may not yet be set when the constructor returns.
	 */
	private void initUi() {
		// Delegate ui set-up to swing gui thread
		SwingHelper.RunOnEventDispatchThread(
				new Runnable() { public void run() { 
					buildUi();
				} } );
	}
	
	/**
	 * Builds the banner, logo area and every row once, records the row pairs in labelList and
	 * fieldList, sizes the combo and logo, and registers a look-and-feel listener.
	 */
	private void buildUi() {
		
		// Null icon
		Image nullImage = AppAssistant.LoadImage( this, "medias/images/DialogLoginGUIComponent/NullIcon.gif" );
		// Used as the dialog icon passed to showOptionDialog.
		nullIcon = new ImageIcon( nullImage );
		
		// The banner sits at the top of the side panel and is made visible again by each request.
		banner = createBanner();
		
		JPanel sidePanel = contentPanel = new JPanel( new BorderLayout() );
		super.add( sidePanel, BorderLayout.CENTER );

		sidePanel.add( banner, BorderLayout.NORTH );

		// East side
		{ JLabel eastLabel = new JLabel();
		eastLabel.setHorizontalAlignment( SwingConstants.LEFT );
		Dimension eastDim = new Dimension( 15, 15 );
		eastLabel.setMinimumSize( eastDim );
		eastLabel.setPreferredSize( eastDim );
		eastLabel.setSize( eastDim );
		// A fixed 15 x 15 pixel label on the east side keeps a margin beside the content.
		super.add( eastLabel, BorderLayout.EAST );
		}
		
		int hGap = 3;
		int vGap = 3;
		
		PanelWithGradientPaint logoPanel = new PanelWithGradientPaint( new BorderLayout() );
		logoPanel.setBorder
			( BorderFactory.createTitledBorder( BorderFactory.createRaisedBevelBorder(), "" ) );
		sidePanel.add( logoPanel, BorderLayout.CENTER );
		this.logoPanel = logoPanel;
		
		bigLogoImage = AppAssistant.LoadImage( this, "medias/images/DialogLoginGUIComponent/BigLogo.gif" );
		logoLabel = new JLabel();
		logoLabel.setToolTipText( "www.logo-artist.example" );
		bigLogoIcon = new ImageIcon( bigLogoImage );
		logoPanel.add( logoLabel, BorderLayout.NORTH );

		JPanel innerPanel = null;

		RowPanel rowPanel = null;
		
		JPanel lpanel = null;
		JPanel rpanel = null;
		JPanel lrpanel = null;
		
	  // Holds the enlarged protected-path prompt below the rows; it is hidden until a
	  // protected-path callback arrives.
	  protectedPathPanel = new JPanel( new FlowLayout() );
	  logoPanel.add( protectedPathPanel, BorderLayout.SOUTH );

		// Set to 1 here, so rows go into a RowPanel and are recorded in labelList and fieldList
		// for rebuildLayout.
		layoutMode = 1;

		if ( layoutMode == 1 ) {
			// The RowPanel is wrapped in a FlowLayout panel so it keeps its preferred size instead
			// of stretching.
			rowPanel = new RowPanel( 5, 5, 10, 10, false );
			this.rowPanel = rowPanel;
			rowPanel.setOpaque( false );

			innerPanel = new JPanel( new FlowLayout() );
			innerPanel.setOpaque( false );
			innerPanel.add( rowPanel );
			logoPanel.add( innerPanel, BorderLayout.CENTER );
			this.innerPanel = innerPanel;
		}
		
		if ( layoutMode == 2 ) {
			
			lpanel = new JPanel( new GridLayout( 0, 1 ) );
			lpanel.setOpaque( false );
			rpanel = new JPanel( new GridLayout( 0, 1 ) );
			rpanel.setOpaque( false );
			lrpanel = new JPanel( new BorderLayout() );
			lrpanel.setOpaque( false );
			lrpanel.add( lpanel, BorderLayout.WEST );
			lrpanel.add( rpanel, BorderLayout.CENTER );
	
			JPanel sp = new JPanel( new FlowLayout() );
			sp.setOpaque( false );
			sp.add( lrpanel );
			logoPanel.add( sp, BorderLayout.CENTER );
			this.innerPanel = sp;
		}

		// Now the data rows

		// First user name value
		userLabel      = new JLabel(); 
		userValueLabel = new JLabel();
		// Every row is added as a left/right pair and appended to both lists at the same index,
		// keeping the lists aligned.
		if ( layoutMode == 1 ) {
			rowPanel.addLeft( userLabel );
			labelList.addElement( userLabel );
			rowPanel.addRight( userValueLabel );
			fieldList.addElement( userValueLabel );
		} else {
			lpanel.add( userLabel );
			rpanel.add( userValueLabel );
		}
		

		// The key info / keystore name
		keystoreNameLabel = new JLabel(); 
		messageLabel      = new JLabel();
		if ( layoutMode == 1 ) {
			rowPanel.addLeft( keystoreNameLabel );
			labelList.addElement( keystoreNameLabel );
			rowPanel.addRight( messageLabel );
			fieldList.addElement( messageLabel );
		} else {
			lpanel.add( keystoreNameLabel );
			rpanel.add( messageLabel );
		}

		// Retain the authentication
		retainLabel    = new JLabel(); 
		// The retain row's visibility follows showRetainIAACheckBox in hideAllComponents.
		retainCheckBox = new InputLogicalField(); 
		retainCheckBox.setOpaque( false );
		if ( layoutMode == 1 ) {
			rowPanel.addLeft( retainLabel );
			labelList.addElement( retainLabel );
			rowPanel.addRight( retainCheckBox );
			fieldList.addElement( retainCheckBox );
		} else {
			lpanel.add( retainLabel );
			rpanel.add( retainCheckBox );
		}
		
		// General confirmation messages
		confirmationLabel = new JLabel(); 
		confirmationValueLabel = new JLabel();
		if ( layoutMode == 1 ) {
			rowPanel.addLeft( confirmationLabel );
			labelList.addElement( confirmationLabel );
			rowPanel.addRight( confirmationValueLabel );
			fieldList.addElement( confirmationValueLabel );
		} else {
			lpanel.add( confirmationLabel );
			rpanel.add( confirmationValueLabel );
		}
		
    protectedPathValueLabel = new JLabel(); 
    protectedPathLabel = new JLabel();
   	// Kiemelés
    Font fnt = protectedPathLabel.getFont();
    int style = fnt.getStyle();
    int fontSize = fnt.getSize();
    // The protected-path prompt is drawn four points larger than the default label font.
    Font fnt2 = new Font( fnt.getName(), style, fontSize + 4 );
    protectedPathLabel.setFont( fnt2 );
 		if ( layoutMode == 1 ) {
    	protectedPathPanel.add( protectedPathLabel );
		} else {
    	protectedPathPanel.add( protectedPathLabel );
		}
		
		userNameLabel  = new JLabel(); 
		userNameField  = new JTextField();
		if ( layoutMode == 1 ) {
			rowPanel.addLeft( userNameLabel );
			labelList.addElement( userNameLabel );
			rowPanel.addRight( userNameField );
			fieldList.addElement( userNameField );
		} else {
			lpanel.add( userNameLabel );
			rpanel.add( userNameField );
		}
		
		keystorePasswordLabel = new JLabel(); 
		// Both password rows use an InputPasswordFieldOnPanel built with the same two arguments
		// and share the same translated title.
		keystorePasswordField = new InputPasswordFieldOnPanel( 40, 20 );
		keystorePasswordField.setTitleText( 
				GetTranslator().translateIt( "Virtuális billentyűzet biztonságos jelszó megadáshoz" ) );
		keystorePasswordField.enableFocusChangeColoring( false );
		keystorePasswordField.setOpaque( false );
		// Distinct component names tell the keystore and private-key password fields apart.
		keystorePasswordField.setName( "KSPasswordField" );
		if ( layoutMode == 1 ) {
			rowPanel.addLeft( keystorePasswordLabel );
			labelList.addElement( keystorePasswordLabel );
			rowPanel.addRight( keystorePasswordField );
			fieldList.addElement( keystorePasswordField );
		} else {
			lpanel.add( keystorePasswordLabel );
			rpanel.add( keystorePasswordField );
		}

		pkPasswordLabel = new JLabel(); 
		pkPasswordField = new InputPasswordFieldOnPanel( 40, 20 );
		pkPasswordField.setTitleText( 
				GetTranslator().translateIt( "Virtuális billentyűzet biztonságos jelszó megadáshoz" ) );
		pkPasswordField.enableFocusChangeColoring( false );
		pkPasswordField.setOpaque( false );
		pkPasswordField.setName( "PKPasswordField" );
		if ( layoutMode == 1 ) {
			rowPanel.addLeft( pkPasswordLabel );
			labelList.addElement( pkPasswordLabel );
			rowPanel.addRight( pkPasswordField );
			fieldList.addElement( pkPasswordField );
		} else {
			lpanel.add( pkPasswordLabel );
			rpanel.add( pkPasswordField );
		}

		// A felhasználónév mező mérete a jelszómezőé
		Dimension fixPas = keystorePasswordField.getRealComponent().getPreferredSize();
		// The user-name field copies the password field's preferred size so both right-hand inputs
		// line up.
		userNameField.setPreferredSize( fixPas );
		userNameField.setSize( fixPas );
		userNameField.setMinimumSize( fixPas );
		
		choiceLabel = new JLabel();
		choiceCombo = new JComboBox();
		// The renderer keeps a reference to the combo so it can copy item tooltips onto it.
		choiceCombo.setRenderer( new LCR( this, choiceCombo ) );
		JTextField fld = new JTextField( textFieldColumns );
		Dimension size = fld.getPreferredSize(); 
		// The combo's width matches a textFieldColumns-wide text field; the same width is later
		// given to the certificate panel.
		choiceCombo.setPreferredSize( size );
		choiceCombo.setSize( size );
		choiceCombo.setMinimumSize( size );
		
		if ( layoutMode == 1 ) {
			rowPanel.addLeft( choiceLabel );
			labelList.addElement( choiceLabel );
			rowPanel.addRight( choiceCombo );
			fieldList.addElement( choiceCombo );
			// Small spacer row
			JLabel spacerLeft = new JLabel( " " );
			// A spacer row with a three-point font adds a small gap between the combo and the
			// certificate details.
			rowPanel.addLeft( spacerLeft );
			labelList.addElement( spacerLeft );
			JLabel spacerRight = new JLabel( " " );
			rowPanel.addRight( spacerRight );
			fieldList.addElement( spacerRight );
			Font spacerFont = spacerLeft.getFont();
			Font smallFont = new Font( spacerFont.getName(), spacerFont.getStyle(), 3 );
			spacerLeft.setFont( smallFont );
			spacerRight.setFont( smallFont );
		} else {
			lpanel.add( choiceLabel );
			rpanel.add( choiceCombo );
		}

		// Certificate display
		certificatePanel = null;
		multiLinePanel = null;
		// Creation failures are only logged; both panels then stay null and every later use checks
		// for null.
		try {
			multiLinePanel = new MultiLinePanel();

			// Right column
			certificatePanel = new CertificateFeedbackPanel( multiLinePanel );

			if ( layoutMode == 1 ) {
				rowPanel.addLeft( multiLinePanel );
				labelList.addElement( multiLinePanel );
				rowPanel.addRight( certificatePanel );
				fieldList.addElement( certificatePanel );
			} else {
				lpanel.add( multiLinePanel );
				rpanel.add( certificatePanel );
			}

			// Gives the certificate panel the combo's width so the two line up.
			certificatePanel.setPreferredWidth( size.width );

		}
		catch ( Throwable t ) {
			// Both references are reset so no half-built panel is used.
			certificatePanel = null; 
			multiLinePanel = null;
			LOG.error( "Unable to create instance of CertificateFeedbackPanel", t );
		}

		// Adaptation
		Dimension panDim = keystorePasswordField.getPopupSize();

		// Logo size limits relative to the screen
		Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize(); 
		// On a 1920 x 1080 screen the logo limits are 633 x 356 pixels (33% each, integer
		// division).
		int maxWidth = screenDim.width * 33 / 100;
		int maxHeight = screenDim.height * 33 / 100;
		int height = bigLogoIcon.getIconHeight();
		int width = bigLogoIcon.getIconWidth();
		int iconWidth = -1;
		int iconHeight = -1;
		int targetWidth = maxWidth;
		int targetHeight = maxHeight;
		// Only the longer side is constrained; the other stays -1.
		if ( height > width ) {
			iconHeight = targetHeight;
		} else {
			iconWidth = targetWidth;
		}
		// Passing -1 for one dimension makes getScaledInstance keep the aspect ratio, so a
		// landscape logo becomes 633 pixels wide with proportional height.
		Image scaledBigLogoImage = 
			bigLogoImage.getScaledInstance( iconWidth, iconHeight, Image.SCALE_SMOOTH );
		bigLogoIcon.setImage( scaledBigLogoImage );
		logoLabel.setIcon( bigLogoIcon );
		logoLabel.setHorizontalAlignment( SwingConstants.CENTER );
		logoLabel.setHorizontalTextPosition( SwingConstants.CENTER );
		Dimension dimLogo = logoLabel.getPreferredSize();
		// The label width is overridden to 1.8 times the password keyboard popup width, for
		// example 300 gives 540 pixels.
		dimLogo.width = (int)(panDim.width * 1.8);
		logoLabel.setPreferredSize( dimLogo );
		logoLabel.setMinimumSize( dimLogo );
		logoLabel.setSize( dimLogo );
    
  // Registered once per instance; any UIManager property change, such as a look-and-feel switch,
  // updates this component tree.
  UIManager.addPropertyChangeListener( new PropertyChangeListener() {
      
      public void propertyChange( final PropertyChangeEvent evt ) {
        updateUI();
        SwingUtilities.updateComponentTreeUI( DialogLoginGUIComponent.this );

      }
    } );

		// The placeholders only exist in row-panel mode; handleCallbacks checks them for null
		// before adding them.
		if ( layoutMode == 1 ) {
			leftPlaceholder = new JPanel();
			rightPlaceholder = new JPanel();
			placeholdersActive = false;
		}
  }

	/**
	 * Queues rebuildLayout through SwingHelper rather than calling it directly.
	 */
	private void rebuildLayoutLater() {
		SwingHelper.RunOnEventDispatchThread(
				new Runnable() { public void run() { 
					rebuildLayout();
				} } );
	}

	/**
	 * Rebuilds the panel tree around the existing row components, replacing only the caption and
	 * certificate panels with new instances.
	 */
	private void rebuildLayout() {

		if ( layoutMode != 1 ) {
			return;
		}

		// Clears this panel's children so the new side and east components replace the old ones.
		removeAll();

		JPanel sidePanel = new JPanel( new BorderLayout() );
		super.add( sidePanel, BorderLayout.CENTER );
		sidePanel.add( banner, BorderLayout.NORTH );
		contentPanel = sidePanel;

		// East side
		{ JLabel eastLabel = new JLabel();
		eastLabel.setHorizontalAlignment( SwingConstants.LEFT );
		Dimension eastDim = new Dimension( 15, 15 );
		eastLabel.setMinimumSize( eastDim );
		eastLabel.setPreferredSize( eastDim );
		eastLabel.setSize( eastDim );
		super.add( eastLabel, BorderLayout.EAST );
		}

		PanelWithGradientPaint logoPanel = new PanelWithGradientPaint( new BorderLayout() );
		int hGap = 3;
		int vGap = 3;
		logoPanel.setBorder
			( BorderFactory.createTitledBorder( BorderFactory.createRaisedBevelBorder(), "" ) );
		sidePanel.add( logoPanel, BorderLayout.CENTER );
		this.logoPanel = logoPanel;

		bigLogoImage = AppAssistant.LoadImage( this, "medias/images/DialogLoginGUIComponent/BigLogo.gif" );
		logoLabel = new JLabel();
		logoLabel.setToolTipText( "www.logo-artist.example" );
		bigLogoIcon = new ImageIcon( bigLogoImage );
		logoPanel.add( logoLabel, BorderLayout.NORTH );

	  protectedPathPanel = new JPanel( new FlowLayout() );
	  logoPanel.add( protectedPathPanel, BorderLayout.SOUTH );

		RowPanel rowPanel = new RowPanel( 5, 5, 10, 10, false );
		this.rowPanel = rowPanel;
		rowPanel.setOpaque( false );

		JPanel innerPanel = new JPanel( new FlowLayout() );
		innerPanel.setOpaque( false );
		innerPanel.add( rowPanel );
		logoPanel.add( innerPanel, BorderLayout.CENTER );
		this.innerPanel = innerPanel;

		// Re-add the rows; the certificate panel is created anew
		int count = labelList.size();
		// Replays the rows in recorded order, so the lists' index alignment decides which label
		// pairs with which field.
		for ( int i = 0; i < count; i++ ) {
			Component label = (Component) labelList.elementAt( i );
			Component field = (Component) fieldList.elementAt( i );
			// The certificate row gets fresh panels and the lists are updated, so later rebuilds
			// and callback handlers see the new instances through the fields.
			if ( field instanceof CertificateFeedbackPanel ) {
				multiLinePanel = new MultiLinePanel();
				certificatePanel = new CertificateFeedbackPanel( multiLinePanel );
				label = multiLinePanel;
				labelList.setElementAt( multiLinePanel, i );
				field = certificatePanel;
				fieldList.setElementAt( certificatePanel, i );
			}
			rowPanel.addLeft( label );
			rowPanel.addRight( field );
		}

		new JLabel();
		JTextField fld = new JTextField( textFieldColumns );
		// The protected-path label is moved into the newly created protected-path panel.
		protectedPathPanel.add( protectedPathLabel );

		Dimension fixPas = keystorePasswordField.getRealComponent().getPreferredSize();
		userNameField.setPreferredSize( fixPas );
		userNameField.setSize( fixPas );
		userNameField.setMinimumSize( fixPas );

		// The combo, user-name field and logo are resized with the same rules as in buildUi.
		choiceCombo.setRenderer( new LCR( this, choiceCombo ) );
		Dimension size = fld.getPreferredSize(); 
		choiceCombo.setPreferredSize( size );
		choiceCombo.setSize( size );
		choiceCombo.setMinimumSize( size );

		// certificatePanel is never null here because the loop recreated it, unless the lists hold
		// no certificate row.
		if ( certificatePanel != null ) {
			certificatePanel.setPreferredWidth( size.width );
		}

		Dimension panDim = keystorePasswordField.getPopupSize();

		// Logo size limits relative to the screen
		Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize(); 
		int maxWidth = screenDim.width * 33 / 100;
		int maxHeight = screenDim.height * 33 / 100;
		int height = bigLogoIcon.getIconHeight();
		int width = bigLogoIcon.getIconWidth();
		int iconWidth = -1;
		int iconHeight = -1;
		int targetWidth = maxWidth;
		int targetHeight = maxHeight;
		if ( height > width ) {
			iconHeight = targetHeight;
		} else {
			iconWidth = targetWidth;
		}
		Image scaledBigLogoImage = 
			bigLogoImage.getScaledInstance( iconWidth, iconHeight, Image.SCALE_SMOOTH );
		bigLogoIcon.setImage( scaledBigLogoImage );
		logoLabel.setIcon( bigLogoIcon );
		logoLabel.setHorizontalAlignment( SwingConstants.CENTER );
		logoLabel.setHorizontalTextPosition( SwingConstants.CENTER );
		Dimension dimLogo = logoLabel.getPreferredSize();
		dimLogo.width = (int)(panDim.width * 1.8);
		logoLabel.setPreferredSize( dimLogo );
		logoLabel.setMinimumSize( dimLogo );
		logoLabel.setSize( dimLogo );

		// New placeholders replace any from a previous layout, and the active flag is cleared
		// because they are not yet added.
		leftPlaceholder = new JPanel();
		rightPlaceholder = new JPanel();
		placeholdersActive = false;
	}

	/**
	 * Returns the dialog to a blank state at the start of a request so only the rows used by the
	 * current callbacks become visible.
	 */
	private void hideAllComponents() {

		// The retain row is the exception: it follows showRetainIAACheckBox instead of being
		// hidden.
		retainLabel.setVisible( showRetainIAACheckBox );
		retainCheckBox.setVisible( showRetainIAACheckBox );
		confirmationLabel.setVisible( false );
		confirmationValueLabel.setVisible( false );
		protectedPathValueLabel.setVisible( false );
		protectedPathLabel.setVisible( false );
		protectedPathPanel.setVisible( false );
		keystoreNameLabel.setVisible( false );
		messageLabel.setVisible( false );
		userNameLabel.setVisible( false );
		userNameField.setVisible( false );
		keystorePasswordLabel.setVisible( false );
		keystorePasswordField.setVisible( false );
		pkPasswordLabel.setVisible( false );
		pkPasswordField.setVisible( false );
		choiceLabel.setVisible( false );
		choiceCombo.setVisible( false );
		if ( multiLinePanel != null ) {
			multiLinePanel.setVisible( false );
		}
		if ( certificatePanel != null ) {
			certificatePanel.setVisible( false );
		}
		logoLabel.setVisible( false );
		userLabel.setVisible( false );
		userValueLabel.setVisible( false );
		// Removes the placeholders added by a previous certificate choice so they do not pile up
		// across requests.
		if ( placeholdersActive && rowPanel != null && leftPlaceholder != null && rightPlaceholder != null ) {
			rowPanel.remove( leftPlaceholder );
			rowPanel.remove( rightPlaceholder );
		}
	}

  /**
   * Builds the banner with an image heading when useCryptoSignoLabel is set, otherwise with a
   * fixed text heading.
   */
  private A2ApiBanner createBanner() {
    
    JLabel mainLabel = null;
    String mainMsg = null;
    
    PanelWithGradientPaint rightPanel = new PanelWithGradientPaint();
    A2ApiBanner bnr = null;
    
    // The static flag is false by default, so the text heading is used.
    if ( useCryptoSignoLabel ) {

      // custom image heading
      Image cryptoSignoImage = AppAssistant.LoadImage
      		( this, "medias/images/DialogLoginGUIComponent/CryptoSignoLabel.gif" );
      
      mainLabel = new JLabel();
      ImageIcon mainImageIcon = new ImageIcon( cryptoSignoImage );
      mainLabel.setIcon( mainImageIcon );
      bnr = new A2ApiBanner( mainLabel, rightPanel );
    
    } else {
      // text heading
      mainMsg = "CryptoSigno";
      bnr = new A2ApiBanner( mainMsg, rightPanel );
    }
    
    return bnr;
  }

  /**
   * Validates the row panel before the standard revalidate; rowPanel is still null while the
   * JPanel constructor runs, hence the check.
   */
  public void revalidate() {

  	if ( rowPanel != null ) {

  		rowPanel.validate();
  	}
  	super.revalidate();
  }

	public void addPropertyChangeListener( final PropertyChangeListener aListener ) {
		super.addPropertyChangeListener( aListener );
	}

	public void removePropertyChangeListener (final PropertyChangeListener aListener ) {
		super.removePropertyChangeListener( aListener );
	}
	
	/**
	 * Listener exceptions are reported through the assistant or logged but never propagated, so a
	 * failing listener cannot stop the dialog from showing or closing.
	 */
	protected void firePropertyChange( final String property, final Object oldValue, final Object newValue ) {
		try {
			super.firePropertyChange( property, oldValue, newValue );
		}
		catch  ( Exception x ) {
			if ( appAssistant != null ) {
				GetAssistant().runErrorAndLogError( this, "Exception", "Exception at firePropertyChange", x );
			} else {
				LOG.warn( "Exception at firePropertyChange", x );
			}
		}
  }


  /**
   * Runs handleCallbacks as a Worker on the event dispatch thread and waits for its result, so
   * callers see the filled callbacks when this returns.
   */
  public void handle( final Callback[] callbacks ) throws UnsupportedCallbackException {
  	
  	final DialogLoginGUIComponent comp = this;
  	Worker worker = new Worker() {

  		@Override
  		protected Object doWork() throws Throwable {

  			comp.handleCallbacks( callbacks );
  			return null;
  		}
  	};
  	
  	// All Swing access of the request happens inside this worker.
  	SwingHelper.RunOnEventDispatchThread( worker );

  	try {

  		// Failures from handleCallbacks surface here as exceptions.
  		worker.getResult();
  	}
  	catch ( Exception x ) {
  		// UnsupportedCallbackException keeps its type for the caller; any other exception is
  		// wrapped in a RuntimeException.
  		if ( x instanceof UnsupportedCallbackException ) {

  			throw (UnsupportedCallbackException)x;
  		}

  	  throw new RuntimeException( x ); 
  	}
  }                

	/**
	 * Fills the dialog from the callbacks, shows it and passes the input back to the callbacks
	 */
  private void handleCallbacks( final Callback[] callbacks ) throws UnsupportedCallbackException {

  	// Requests a fresh row layout before the rows of this request are shown.
  	rebuildLayoutLater();

  	// Resets row visibility and ticks the retain checkbox from the last notified state.
  	hideAllComponents();
  	// Pickup recent show retain value
  	retainCheckBox.setSelected( retainIAAState );
  	banner.setVisible( true );

  	Runnable passwordWaitRunnable = null;
  	
  	String auxPassText = "";
  	String userTxt = GetTranslator().translateIt( "Bejelentkezés" );
  	String iaaTxt = "";
  	
  	// The operation type chooses the title text, the retain-label text and the identified-user
  	// label; authentication gets no identified-user label.
  	if ( operType == ApiConstants.OPER_AUTH ) {
  		userTxt = GetTranslator().translateIt( "Azonosítás, hitelesítés és jogosultság ellenőrzés" );
  		iaaTxt = GetTranslator().translateIt( "Azonosítás fenntartása:" );
  	} else if ( operType == ApiConstants.OPER_SIGN ) {
  		userTxt = GetTranslator().translateIt( "Bejelentkezés elektronikus aláírás készítéséhez vagy ellenőrzéséhez" );
  		iaaTxt = GetTranslator().translateIt( "Bejelentkezés fenntartása:" );
  		auxPassText = GetTranslator().translateIt( "Azonosított felhasználó:" );
  	} else if ( operType == ApiConstants.OPER_DECRYPT ) {
  		userTxt = GetTranslator().translateIt( "Bejelentkezés visszafejtéshez vagy titkosításhoz" );
  		iaaTxt = GetTranslator().translateIt( "Bejelentkezés fenntartása:" );
  		auxPassText = GetTranslator().translateIt( "Azonosított felhasználó:" );
  	}

  	retainLabel.setText( iaaTxt );
  	
  	// The title gets the attempt counter appended, e.g. a second try out of three ends in ",
  	// <attempt word> 2/3".
  	StringBuffer buf = new StringBuffer();
  	buf.append( userTxt );
  	buf.append( ", " );
  	buf.append( GetTranslator().translateIt( "kísérlet:" ) );
  	buf.append( " " );
  	buf.append( authAttemptNo );
  	buf.append( "/" );
  	buf.append( authAttemptMax );

  	userTxt = buf.toString();

  	// Deferred write-backs; they run after the dialog closes, and only on YES or OK, so cancelling
  	// leaves the callbacks untouched.
  	List passwordActions = new ArrayList( 2 );
  	int returnValue;
  	
  	// set dialog component according to callbacks
  	ConfirmationInfo cntInfo = new ConfirmationInfo();
  	
  	// Callbacks are processed in array order; later callbacks of the same kind overwrite the row
  	// texts set by earlier ones.
  	for ( int i = 0; i < callbacks.length; i++ ) {

  		// Text output fills the message row or the user row; the subclasses from A2LoginModule are
  		// told apart by instanceof below.
  		if ( callbacks[ i ] instanceof TextOutputCallback ) {

  			TextOutputCallback toc = (TextOutputCallback)callbacks[ i ];
			String msgTypePrefix = "";
			// The message type also sets the dialog's message type; an unknown type throws before
			// any row is filled.
			switch ( toc.getMessageType() ) {
			case TextOutputCallback.WARNING: {
				msgTypePrefix = GetTranslator().translateIt( "Figyelmeztetés:" );
				// 2, 1 and 0 are JOptionPane's WARNING_MESSAGE, INFORMATION_MESSAGE and
				// ERROR_MESSAGE values.
				cntInfo.messageType = 2;
				break;
			}
			case TextOutputCallback.INFORMATION: {
				msgTypePrefix = GetTranslator().translateIt( "Információ:" );
				cntInfo.messageType = 1;
				break;
			}
			case TextOutputCallback.ERROR: {
				msgTypePrefix = GetTranslator().translateIt( "Hiba:" );
				cntInfo.messageType = 0;
				break;
			}
			default: {
				throw new UnsupportedCallbackException( callbacks[ i ], "Unrecognized message type" );
			}
			} // switch

      // check type of callback
      if ( callbacks[ i ] instanceof A2LoginModule.LoginTextOutputCallbackKeyStoreName ) {

        // this is a keystore name
        String keyStoreName = toc.getMessage();

        // Keystore names over 60 characters are shortened in the middle, and the message font is
        // then reduced until the text fits.
        messageLabel.setText( shortenText( keyStoreName, 60 ) );
        String msg = GetTranslator().translateIt( "Kulcstároló:" );
        keystoreNameLabel.setText( msg );
        // Only here: we do need a size tweak
        shrinkOutputFont();
 				keystoreNameLabel.setVisible( true );
        messageLabel.setVisible( true );
      } else if ( callbacks[ i ] instanceof A2LoginModule.LoginTextOutputCallbackUserName ) {
      			
        String user = toc.getMessage();
        
				userValueLabel.setText( shortenUserName( user, 60 ) );
				userLabel.setText( auxPassText );
				// The user text is always stored, but the row is shown only when the static
				// setting allows it.
				if ( showIdentifiedUserName ) {
					userLabel.setVisible( true );
					userValueLabel.setVisible( true );
					userValueLabel.setToolTipText( "<HTML>" + user + "</HTML" ); 
				}
      } else {
        // just any message
				messageLabel.setText( toc.getMessage() );
  	  	// A plain message uses the translated type prefix as its left-hand label.
  	  	keystoreNameLabel.setText( msgTypePrefix );
        // Only here: we do need a size tweak
  	  	shrinkOutputFont();
				keystoreNameLabel.setVisible( true );
				messageLabel.setVisible( true );
      }
      
  		} else if ( callbacks[ i ] instanceof NameCallback ) {

  			// The field is cleared first so a previous request's name does not show through when
  			// no default name is given.
  			final NameCallback nameCallback = (NameCallback)callbacks[ i ];
			userNameField.setText( "" );
  	  	userNameLabel.setText( translatePrompt( nameCallback.getPrompt() ) );

  	  	String defaultName = nameCallback.getDefaultName();
  	  	if ( defaultName != null ) {

  	  		userNameField.setText( defaultName );
  	  	}

  	  	userNameLabel.setVisible( true );
 				userNameField.setVisible( true );

  	  	// The name is read from the field when the action runs, i.e. after the user has closed the
  	  	// dialog.
  	  	passwordActions.add( new Action() {
  	  		public void perform() { nameCallback.setName( userNameField.getText() ); }
  	  	} );
  		} else if ( callbacks[ i ] instanceof PasswordCallback ) {

  			// The protected-path subtype is tested first; other password callbacks go to
  			// handlePasswordCallback directly.
  			if ( callbacks[ i ] instanceof A2LoginModule.LoginProtectedAuthenticationPathCallback ) {
  				
    			final PasswordCallback pc = (PasswordCallback) callbacks[ i ];

    			// A többitől teljesen eltérő:
  	  		protectedPathValueLabel.setText( "" );
  	  		protectedPathLabel.setText( translatePrompt( pc.getPrompt() ) );

  	  		protectedPathValueLabel.setVisible( true );
  	  		protectedPathLabel.setVisible( true );
  	  	  protectedPathPanel.setVisible( true );
  	  	  
  	  	  // Jelszómező csak beállítás szerint
  	  	  if ( IsShowPasswordWhenProtectedAuthentionPath() ) {
  	  			// The password row is then shown as for a normal keystore password.
  	  			passwordWaitRunnable = handlePasswordCallback( pc, passwordActions, passwordWaitRunnable );
  	  	  } else {
  	      	// Without a visible field the callback receives a null password on confirmation.
  	      	passwordActions.add( new Action() {
  	      		public void perform() { pc.setPassword( null ); }
  	      	} );
  	      }
    		} else {
  	  		// standard PK password (+PIN)
  	  		passwordWaitRunnable = handlePasswordCallback
  	  		( (PasswordCallback)callbacks[ i ], passwordActions, passwordWaitRunnable );
    		}
        
  		} else if ( callbacks[ i ] instanceof ConfirmationCallback ) {
  			
				// loadCallback may throw UnsupportedCallbackException; its message type overrides
				// one set by an earlier text output callback.
				ConfirmationCallback cc = (ConfirmationCallback) callbacks[ i ];
				cntInfo.loadCallback( cc );
				confirmationLabel.setText( "" );
				confirmationValueLabel.setText( translatePrompt( cc.getPrompt() ) );
				confirmationLabel.setVisible( true );
				confirmationValueLabel.setVisible( true );
  		} else if ( callbacks[ i ] instanceof A2LoginModule.CertificateChoiceCallback ) {

  			// Because this test comes before the ChoiceCallback test, a callback matching both is
  			// handled here.
  			final A2LoginModule.CertificateChoiceCallback cc = 
  				(A2LoginModule.CertificateChoiceCallback)callbacks[ i ];
  			
  			// The certificate view is cleared before the combo is refilled.
  			if ( certificatePanel != null ) {
  				certificatePanel.setCertificate( null );
  			}

  	  	choiceLabel.setText( translatePrompt( cc.getPrompt() ) );
  	  	final String[] choices = cc.getChoices();
  	  	// Item listeners of the previous request are removed first, so they cannot look up
  	  	// certificates of an old callback while the items are replaced.
  	  	ItemListener[] lst = choiceCombo.getItemListeners();
  	  	for ( int j = 0; j < lst.length; j++ ) {
  	  		choiceCombo.removeItemListener( lst[ j ] );
  	  	}
  	  	choiceCombo.removeAllItems();
  	  	// Adding the first item to an empty DefaultComboBoxModel selects it, so index 0 is
  	  	// selected even without a default choice.
  	  	for ( int j = 0; j < choices.length; j++ ) {
  	  		choiceCombo.addItem( choices[ j ] );
  	  	}
  	  	// Reads the certificatePanel field at event time, so it follows panels replaced by
  	  	// rebuildLayout.
  	  	choiceCombo.addItemListener( new ItemListener() {

  	  		public void itemStateChanged( final ItemEvent ev ) {
  	  			
  	  			if ( ev.getStateChange() != ItemEvent.SELECTED ) {
  	  				return;
  	  			}
  	  			
  	  	  	if ( certificatePanel != null ) {
  	  	  		certificatePanel.setCertificate( null );
  	  		  	try {
  	  		  		Certificate[] ccs = cc.getCertificates();
  	  		  		if ( choiceCombo.getSelectedIndex() > -1 ) {
  	  		 		  	// Assumes the certificate array is in the same order as the choices, so
  	  		 		  	// combo index i shows certificate i.
  	  		 		  	certificatePanel.setCertificate( ccs[ choiceCombo.getSelectedIndex() ] );
  	  		  		}
  	  		  	}
  	  		  	catch ( Throwable t ) {
  	  		  		LOG.error( "Got throwable in itemStateChanged", t );
  	  		  	}
  	  	  	}
  	  		} 
  	  	} );

  	  	// setSelectedIndex fires the listener above, which already shows the default certificate.
  	  	int defIndex = cc.getDefaultChoice();
  	  	if ( defIndex != -1 ) {
  	  		choiceCombo.setSelectedIndex( defIndex );
  	  	}
  	  	// Shows the certificate of whatever is selected, including the auto-selected first item
  	  	// when no default choice was given.
  	  	if ( choiceCombo.getSelectedIndex() != -1 ) {
  	  		if ( certificatePanel != null ) {
  	  			certificatePanel.setCertificate( cc.getCertificates()[ choiceCombo.getSelectedIndex() ] );
  	  		}
  	  	}
				choiceLabel.setVisible( true );
  	  	choiceCombo.setVisible( true );
  	  	
  	  	if ( multiLinePanel != null ) {
  	  		multiLinePanel.setVisible( true );
  	  	}
  	  	if ( certificatePanel != null ) {
  	  		certificatePanel.setVisible( true );
  	  	}
  	  	
  	  	// Empty placeholders below the certificate row
				if ( rowPanel != null && leftPlaceholder != null && rightPlaceholder != null ) {

					// Placeholders are added below the certificate row; hideAllComponents removes
					// them at the next request.
					rowPanel.addLeft( leftPlaceholder );
					rowPanel.addRight( rightPlaceholder );
					placeholdersActive = true;
				}
  	  	
	      // The chosen index is stored only on confirmation; -1 means nothing was selected.
	      passwordActions.add( new Action() { 
	      	public void perform() { cc.setSelectedIndex( choiceCombo.getSelectedIndex() ); }
	      } );
  		} else if ( callbacks[ i ] instanceof ChoiceCallback ) {
  			
  			// A plain choice reuses the combo but hides the certificate caption and details.
  			final ChoiceCallback cc = (ChoiceCallback)callbacks[ i ];
  			choiceLabel.setText( translatePrompt( cc.getPrompt() ) );
  			String[] choices = cc.getChoices();
  			choiceCombo.removeAllItems();
  			for ( int j = 0; j < choices.length; j++ ) {
  				choiceCombo.addItem( choices[ j ] );
  			}
  			int defIndex = cc.getDefaultChoice();
  			if ( defIndex != -1 ) {
  	  		choiceCombo.setSelectedIndex( defIndex );
  	  	}
  			choiceLabel.setVisible( true );
    		choiceCombo.setVisible( true );
  			
  	  	if ( multiLinePanel != null ) {
  	  		multiLinePanel.setVisible( false );
  	  	}
  	  	
  	  	// The certificate panel stays hidden, so the delayed refresh below is not started for
  	  	// plain choices.
  	  	if ( certificatePanel != null ) {
  	  		certificatePanel.setVisible( false );
  	  	}

	      passwordActions.add( new Action() {
	      	public void perform() { cc.setSelectedIndex( choiceCombo.getSelectedIndex() ); }
	      } );
  		} else {
  			// Any callback type not handled above aborts the whole request.
  			throw new UnsupportedCallbackException( callbacks[ i ], "Unrecognized Callback" );
  		}
  	} // for

  	this.invalidate();
  	revalidate();

  	// Last attempt: alert the user
  	if ( authAttemptNo > 0 && ( authAttemptMax > 0 ) && ( authAttemptNo == authAttemptMax ) ) {

  		// When this is the last allowed attempt, e.g. 3 of 3, an alert is raised 300 ms later from
  		// a separate thread, so the modal dialog can open first.
  		Runnable messanger = new Runnable() {
  			
  			public void run() {
  				
  				try {
  	  			Thread.sleep( 300 /*msec*/ );
  				} catch ( InterruptedException iex ) { 
  					// ignored
  				}
  				
  				if ( appAssistant != null ) {
  					GetAssistant().normalAppAlertWT( DialogLoginGUIComponent.this, "Utolsó bejelentkezési kísérlet !" );
  				}
  			}
  		};
  		
  		// The alert thread needs the assistant; without it the thread ends without showing
  		// anything.
  		new Thread( messanger ).start();
  	}
  	
  	// Every retry, i.e. attempt 2 or later, beeps once.
  	if ( authAttemptNo > 1 ) {

  		// Retry: beep
  		try {

    		Toolkit.getDefaultToolkit().beep();
  		}
  		catch ( Throwable x ) {
  			// ignored
  		}
  	}

  	// Moves focus to the keystore password field 500 ms later, after the modal dialog below has
  	// opened.
  	if ( passwordWaitRunnable != null ) {
	 		new Thread( passwordWaitRunnable ).start();
  	}

  	// Visible only when a certificate choice was shown; the panel is then relaid out after the
  	// dialog appears.
  	if ( certificatePanel != null && certificatePanel.isVisible() ) {
  		Runnable r = new Runnable() {
  			public void run() { 
  				// Delayed refresh of the certificate panel
  				try { Thread.sleep( 200 );
  				certificatePanel.refresh( 200 ); } catch ( InterruptedException y ) { } } };
  				new Thread( r ).start();
  	}

		// PROPERTY_VISIBILITY goes false to true before the modal call and true to false after it
		// returns.
		this.firePropertyChange( PROPERTY_VISIBILITY, new Boolean( false ), new Boolean( true ) );
  	  // Blocks until the user closes the dialog; this panel is the message content, and cntInfo
  	  // supplies the buttons and message type.
  	  returnValue = JOptionPane.showOptionDialog
  	  ( parentComponent,
  			this, 
  			userTxt, 
  			cntInfo.optionType, cntInfo.messageType,
  			nullIcon,
  			cntInfo.options, cntInfo.initialValue );
		this.firePropertyChange( PROPERTY_VISIBILITY, new Boolean( true ), new Boolean( false ) );

  	// YES_OPTION and OK_OPTION are both 0, so with explicit options the first option also triggers
  	// the write-backs.
  	if ( ( returnValue == JOptionPane.YES_OPTION ) || ( returnValue == JOptionPane.OK_OPTION ) ) {
  		for ( Iterator iterator = passwordActions.iterator(); iterator.hasNext(); ) {
  			( (Action) iterator.next() ).perform();
  		}
  	}
  	
  	// Runs regardless of the answer, so a ConfirmationCallback always learns which button was
  	// pressed or that the window was closed.
  	cntInfo.applySelection( returnValue );
  }
	
  /**
   * Picks the private-key or keystore password row, sets its prompt, resets its text and queues
   * the write-back; returns the focus runnable, creating one only for the first keystore password.
   */
  private Runnable handlePasswordCallback
  	( final PasswordCallback pc, final List passwordActions, Runnable passwordWaitRunnable ) {
		
		final JLabel pwLabel;
		JComponent passwordField;
		
		// Only the PK subtype uses the private-key row; every other password callback, including
		// protected-path ones, uses the keystore row.
		if ( pc instanceof A2LoginModule.LoginPKPasswordCallback ) {
			pwLabel = pkPasswordLabel; 
			passwordField = pkPasswordField;
		} else {
			pwLabel = keystorePasswordLabel;
			passwordField = keystorePasswordField;
			
	  	// An existing focus runnable is kept, so focus goes to the first keystore password field
	  	// of the request.
	  	if ( passwordWaitRunnable == null ) { 
	  		final JComponent passwordFieldFINAL = passwordField;
	  		passwordWaitRunnable = new Runnable() {

	  			public void run() {
	  				try {
	  					Thread.sleep( 500 /* msec */ );
	  				}
	  				catch ( InterruptedException iex ) {
	  					// ignored
	  				}
	  				
	  				passwordFieldFINAL.requestFocus();
  					passwordFieldFINAL.requestFocusInWindow();
	  			}
	  		};
	  	}
		}
	
		// Protected-path callbacks carry a device prompt, which is shown in the separate panel, so
		// the field gets the keystore password prompt instead.
		if ( pc instanceof A2LoginModule.LoginProtectedAuthenticationPathCallback ) {
			pwLabel.setText( translatePrompt( "Keystore password: " ) );
		} else {
			pwLabel.setText( translatePrompt( pc.getPrompt() ) );
		}

		( (InputPasswordFieldOnPanel)passwordField).setText( "" );
		// The echo character is set only when echo is off; echo-on callbacks keep the field's
		// current setting.
		if ( !pc.isEchoOn() ) {
			( (InputPasswordFieldOnPanel)passwordField).setEchoChar( "*" );
		}

		logoLabel.setVisible( true );
		pwLabel.setVisible( true );
		passwordField.setVisible( true );
		final JComponent passwordFieldFINAL = passwordField;
	
		// On confirmation the decoded password goes to the callback and the field is emptied right
		// after.
		passwordActions.add( new Action() {
			
	  	public void perform() {
	  		pc.setPassword( ( (InputPasswordFieldOnPanel)passwordFieldFINAL ).getDecodedPassword() );
			  // clear password immediately
			  ( (InputPasswordFieldOnPanel)passwordFieldFINAL ).setText( "" );
	  	}
		} );
	
		return passwordWaitRunnable;
	}

	/**
	 * Maps each of six known English prompts to a translated text, passes any other prompt
	 * unchanged and turns null into an empty string.
	 */
	private String translatePrompt( final String prompt ) {
		
		String translated = "";
		
		if ( prompt != null ) {
			
			if ( prompt.equals( "Please enter keystore information" ) ) {
				translated = GetTranslator().translateIt( "Kulcstároló információk" );
			} else if ( prompt.equals( "Keystore alias: " ) ) {
				translated = GetTranslator().translateIt( "Kulcs azonosító címke:" ); 
			} else if ( prompt.equals( "Private key password (optional): " ) ) {
				translated = GetTranslator().translateIt( "Kulcsot védő jelszó (opcionális):" );
			} else if ( prompt.equals( "Keystore password: " ) ) {
				translated = GetTranslator().translateIt( "PIN kód vagy jelszó:" ); 
			} else if ( prompt.equals( "Choose alias: " ) ) {
				translated = GetTranslator().translateIt( "Kulcs azonosító címke:" );
			} else if ( prompt.equals( "Please use the protected authentication of the device and press OK" ) ) {
				translated = GetTranslator().translateIt( "Használja az eszköz beépített hitelesítési lehetőségét, majd nyomja meg az OK gombot !" );
			} else {
				translated = prompt;
			}
		}
		
		return translated;
	}

	/**
	 * Texts over maxlen are split around the middle with "   ...   " between the halves; maxlen
	 * only decides whether to shorten.
	 */
	private String shortenText( final String text, final int maxlen ) {
		
		if ( text != null && text.length() > maxlen ) {
			
			// Rövidítés középen
			int sublen = text.length();
			// For an 80-character name mid is 40, so the head is Util.Substr(text, 1, 40) and the
			// tail Util.Substr(text, 40).
			int mid = text.length() / 2;
			StringBuffer buf = new StringBuffer();
			buf.append( Util.Substr( text, 1, mid ) ); 
			buf.append( "   ...   " );
			buf.append( Util.Substr( text, sublen - mid ) );
			return buf.toString();
		}
		
		return text;
	}
  
	/**
	 * Cuts at the end: a name over maxlen keeps maxlen - 4 characters from Util.Substr, e.g. 56
	 * for 60, followed by " ...".
	 */
	private String shortenUserName( final String user, final int maxlen ) {
		
		if ( user != null && user.length() > maxlen ) {
			
			// Vágás a végén
			int sublen = user.length();
			StringBuffer buf = new StringBuffer();
			// 3 pont miatt
			buf.append( Util.Substr( user, 1, maxlen - 4 ) );
			buf.append( " ..." );
			return buf.toString();
		}
		
		return user;
	}
	
	/**
	 * Reduces the message label's font one point at a time until the text plus insets fits the
	 * limit; the smaller font stays for later messages.
	 */
	private void shrinkOutputFont() {
		
		// Shrink the message font until it fits into 40 % of the screen width
  	Dimension scrDim = Toolkit.getDefaultToolkit().getScreenSize();
  	// On a 1920-pixel-wide screen the limit is 1920 * 40 / 100 = 768 pixels.
  	int minWidth = scrDim.width * 40 / 100;
  	boolean ok = false;
			while ( !ok ) {
  		FontMetrics fm = messageLabel.getFontMetrics( messageLabel.getFont() );
			Insets ins = messageLabel.getInsets();
			int width = fm.stringWidth( messageLabel.getText() ) + ins.left + ins.right; 
			
			ok = width <= minWidth;
			if ( ok ) {
				break;
			}
  		// Smaller font
  		Font fnt1 = messageLabel.getFont();
  		// Each pass keeps the font name and style and lowers only the size.
  		Font fnt2 = new Font( fnt1.getName(), fnt1.getStyle(), fnt1.getSize() - 1 );
  		messageLabel.setFont( fnt2 );
			}
	}  

	/**
	 * Non-interactive implementation answering the callbacks with preset values
	 */
	public static class Fixed extends JPanel implements LoginGUIComponent, NonObfuscatedClass {

		/**
		 * Preset answers shared by all Fixed instances; each operation type has its own password
		 * and alias, with the plain ones used for authentication and unknown types.
		 */
		private static char[] password;
		private static char[] signerPassword;
		private static char[] decryptorPassword;
		private static String alias;
		private static String signerAlias;
		private static String decryptorAlias;
		/**
		 * Per instance, set through notifyOperType; it selects which preset alias and password
		 * handle uses.
		 */
		private int operType = -1;
		/**
		 * Reported by userMandateRetainIAA; the password setters reset it to false.
		 */
		private static boolean mandateRetainIAA;

		/**
		 * Stores the reference to the given array, not a copy, and clears mandateRetainIAA.
		 */
		public static void SetPassword( final char[] password, final Object caller ) {
			if ( caller == null ) {
				throw new NullPointerException();
			}
			// Accepts only a caller whose class name is exactly
			// hu.telvilia.cryptosigno.api.a2.test.PKITestInfo. A subclass does not match, and a
			// null caller throws NullPointerException.
			if ( !caller.getClass().getName().equals( "hu.telvilia.cryptosigno.api.a2.test.PKITestInfo" ) ) {
				throw new IllegalArgumentException( "Illegal use of DialogLoginGUIComponent.Fixed" );
			}
			Fixed.password = password;
			// Because of this reset, SetUserMandateRetainIAA must be called after the password
			// setters to stick.
			mandateRetainIAA = false;
		}

		/**
		 * Same caller check as SetPassword; the value is used for signing operations.
		 */
		public static void SetSignerPassword( final char[] password, final Object caller ) {
			if ( caller == null ) {
				throw new NullPointerException();
			}
			if ( !caller.getClass().getName().equals( "hu.telvilia.cryptosigno.api.a2.test.PKITestInfo" ) ) {
				throw new IllegalArgumentException( "Illegal use of DialogLoginGUIComponent.Fixed" );
			}
			Fixed.signerPassword = password;
			mandateRetainIAA = false;
		}

		public static void SetDecryptorPassword( final char[] password, final Object caller ) {
			if ( caller == null ) {
				throw new NullPointerException();
			}
			if ( !caller.getClass().getName().equals( "hu.telvilia.cryptosigno.api.a2.test.PKITestInfo" ) ) {
				throw new IllegalArgumentException( "Illegal use of DialogLoginGUIComponent.Fixed" );
			}
			Fixed.decryptorPassword = password;
			mandateRetainIAA = false;
		}

		public static void SetAlias( final String alias, final Object caller ) {
			if ( caller == null ) {
				throw new NullPointerException();
			}
			if ( !caller.getClass().getName().equals( "hu.telvilia.cryptosigno.api.a2.test.PKITestInfo" ) ) {
				throw new IllegalArgumentException( "Illegal use of DialogLoginGUIComponent.Fixed" );
			}
			Fixed.alias = alias;
		}

		public static void SetSignerAlias( final String alias, final Object caller ) {
			if ( caller == null ) {
				throw new NullPointerException();
			}
			if ( !caller.getClass().getName().equals( "hu.telvilia.cryptosigno.api.a2.test.PKITestInfo" ) ) {
				throw new IllegalArgumentException( "Illegal use of DialogLoginGUIComponent.Fixed" );
			}
			Fixed.signerAlias = alias;
		}

		public static void SetDecryptorAlias( final String alias, final Object caller ) {
			if ( caller == null ) {
				throw new NullPointerException();
			}
			if ( !caller.getClass().getName().equals( "hu.telvilia.cryptosigno.api.a2.test.PKITestInfo" ) ) {
				throw new IllegalArgumentException( "Illegal use of DialogLoginGUIComponent.Fixed" );
			}
			Fixed.decryptorAlias = alias;
		}

		/**
		 * Has no caller check, unlike the password and alias setters.
		 */
		public static void SetUserMandateRetainIAA( final boolean state ) {
			mandateRetainIAA = state;
		}

		/**
		 * Answers each callback from the presets without any UI; text output callbacks and unknown
		 * callback types are skipped silently instead of raising an exception.
		 */
		public void handle( final Callback[] callbacks ) throws UnsupportedCallbackException {
			for ( int i = 0; i < callbacks.length; i++ ) {
				// Text output needs no answer, so it is ignored.
				if ( !( callbacks[ i ] instanceof TextOutputCallback ) ) {
					if ( callbacks[ i ] instanceof NameCallback ) {
						NameCallback nc = (NameCallback) callbacks[ i ];
						String name;
						// A callback's default name wins over any preset alias.
						if ( nc.getDefaultName() != null ) {
							name = nc.getDefaultName();
						} else {
							name = alias;
							if ( operType == ApiConstants.OPER_AUTH ) {
								name = alias;
							} else if ( operType == ApiConstants.OPER_SIGN ) {
								name = signerAlias;
							} else if ( operType == ApiConstants.OPER_DECRYPT ) {
								name = decryptorAlias;
							}
						}
						nc.setName( name );
					} else if ( callbacks[ i ] instanceof PasswordCallback ) {
						PasswordCallback pc = (PasswordCallback) callbacks[ i ];
						// Starts from the plain password, so an unknown operation type falls back
						// to it; a null preset is passed on as null.
						char[] pw = password;
						if ( operType == ApiConstants.OPER_AUTH ) {
							pw = password;
						} else if ( operType == ApiConstants.OPER_SIGN ) {
							pw = signerPassword;
						} else if ( operType == ApiConstants.OPER_DECRYPT ) {
							pw = decryptorPassword;
						}
						pc.setPassword( pw );
					} else if ( callbacks[ i ] instanceof ConfirmationCallback ) {
						( (ConfirmationCallback) callbacks[ i ] ).setSelectedIndex( ConfirmationCallback.OK );
					} else if ( callbacks[ i ] instanceof ChoiceCallback ) {
						// Picks the callback's default choice, whatever value it has.
						ChoiceCallback cc = (ChoiceCallback) callbacks[ i ];
						cc.setSelectedIndex( cc.getDefaultChoice() );
					}
				}
			}
		}

		/**
		 * Tells callers this implementation does not offer interactive choices.
		 */
		public boolean isChoiceCallbackSupported() {
			return false;
		}

		/**
		 * The notification methods below are no-ops except notifyOperType, since there is no
		 * dialog to configure.
		 */
		public void notifyShowRetainIAACheckBox( final boolean state ) {}

		public void notifyRetainIAAState( final boolean state ) {}

		public void notifyAuthAttemptNO( final int attemptNO, final int maxAttempt ) {}

		/**
		 * The only notification that changes behaviour, by choosing the preset set.
		 */
		public void notifyOperType( final int type ) {
			operType = type;
		}

		public boolean userMandateRetainIAA() {
			return mandateRetainIAA;
		}

		public void notifyPkcs11ProtectedAuthenticationPath( final boolean state ) {}
	}

}
