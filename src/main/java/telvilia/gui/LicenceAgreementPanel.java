package telvilia.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Locale;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

import telvilia.ext.LingualTranslatorSupport;
import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.ext.client.SwingHelper;
import telvilia.util.UTIL_;

/**
 * Licenc szerződés elfogadására szolgáló panel, nyelvválasztóval és az események lekezelésével.<br>
 */
public class LicenceAgreementPanel extends JPanel 
	implements LanguageChangerComponent, LanguageDependentComponent {

/**
 * Ass : AppAssistant<br>
 * Alkalmazás segítésére szolgál.<br>
 */
protected AppAssistant Ass;
/**
 * ProductName : String<br>
 * A termék megnevezése.<br>
 */
protected String ProductName;
/**
 * ProductLogo : Component<br>
 * A termék logójának tárolására szolgálója.<br>
 */
protected Component ProductLogo;
/**
 * LanguageCodes : String[]<br>
 * Nyelvi kódok.<br>
 */
protected String[] LanguageCodes;
/**
 * LicenceTextFileNames : String[]<br>
 * Licenc szerződés szöveget tartalmazó állomány, amely jar file-ban van, path-ja.<br>
 */
protected String[] LicenceTextFileNames;
/**
 * LicenceTextArea : JTextArea<br>
 * Licenc szerződés szövegének megjelenítésére szolgáló komponens.<br>
 */
protected JTextArea LicenceTextArea;
/**
 * LicenceHtmlPanel : HtmlPanel<br>
 * Html formátum esetére, ha bizonyos formázások (pl.: szélesebb betű, középre igazítás, címsorba írás, színezés)
 * megvalósítására van szükség.<br>
 */
protected HtmlPanel LicenceHtmlPanel;
public JButton
	/** OkButton : JButton<br>
	 * Elfogadás gombja.<br>
	 */
	OkButton, 
	/** CancelButton : JButton<br>
	 * Mégse gomb.<br>
	 */
	CancelButton;
/**
 * LanguageChooser : LanguagesCombo<br>
 * Nyelvválasztó listát tároló komponens.<br>
 */
public LanguagesCombo 
	LanguageChooser;
/**
 * LicenceLabel : JLabel<br>
 * Licenc szerződést mint címet felvillantó komponens.<br>
 */
protected JLabel LicenceLabel;

/**
 * Beállítja a panel működési környezetét.<br>
 * @param ass : AppAssistant<br>
 * Alkalmazás segítésére szolgál.<br>
 * @param productname : String<br>
 * A termék megnevezése.<br> 
 * @param productlogo : Component<br>
 * A termék logójának tárolására szolgálója.<br>
 * @param languagecodes : String[]<br>
 * A nyelvi kódokat tároló tömb.<br>
 * @param licencetextfilenames : String[]<br>
 * Licenc szerződés szöveget tartalmazó állomány, amely jar file-ban van, path-ja.<br>
 */
public LicenceAgreementPanel(AppAssistant ass, String productname, 
		Component productlogo, 
		String[] languagecodes, String[] licencetextfilenames) {
	// Defaults to 50 percent each way. These two values are passed on to the scroll pane sizing in
	// initGUI.
	this(ass, productname, productlogo, languagecodes, licencetextfilenames, 50, 50);
}
public LicenceAgreementPanel(AppAssistant ass, String productname, 
		Component productlogo, 
		String[] languagecodes, String[] licencetextfilenames, int xsizepercent, int ysizepercent) {
	// Uses ishtml false, so the licence is shown as plain text in a JTextArea, not in the HTML
	// panel.
	this(ass, productname, productlogo, languagecodes, licencetextfilenames, xsizepercent, ysizepercent, false);
}

/**
 * Beállítja a panel működési környezetét.<br>
 * @param ass : AppAssistant<br>
 * Alkalmazás segítésére szolgál.<br>
 * @param productname : String<br>
 * A termék megnevezése.<br> 
 * @param productlogo : Component<br>
 * A termék logójának tárolására szolgálója.<br>
 * @param languagecodes : String[]<br>
 * A nyelvi kódokat tároló tömb.<br>
 * @param licencetextfilenames : String[]<br>
 * Licenc szerződés szöveget tartalmazó állomány, amely jar file-ban van, path-ja.<br>
 */
public LicenceAgreementPanel(AppAssistant ass, String productname, 
		Component productlogo, 
		String[] languagecodes, String[] licencetextfilenames, 
		int xsizepercent, int ysizepercent, boolean ishtml) {
	super(new BorderLayout());
	// beállítjuk a környezetet számunkra
	Ass = ass;
	// All fields are set before initGUI runs, because initGUI and the licence load it triggers
	// read them.
	ProductName = productname;
	ProductLogo = productlogo;
	LanguageCodes = languagecodes;
	LicenceTextFileNames = licencetextfilenames;
	// kialakítjuk a GUI-t
	initGUI(xsizepercent, ysizepercent, ishtml);
}

/**
 * A GUI kialakítása.<br>
 */
protected void initGUI(int xsizepercent, int ysizepercent, boolean ishtml) {
	//// BEÁLLÍTÁSOK
	// labelek
	JLabel label = new JLabel();
	Font oldfont = label.getFont();
	// The title fonts are the label default made bold and enlarged. With a 12 pt default, the
	// product name gets 16 pt and the licence title 14 pt.
	Font boldbigfont = new Font(oldfont.getName(), oldfont.BOLD, oldfont.getSize() + 4);
	Font boldmiddlefont = new Font(oldfont.getName(), oldfont.BOLD, oldfont.getSize() + 2);
	// monospaced font a licenc szerződésnek, minthogy a szöveg tagolható legyen
	Font monospacedfont = new Font("MonoSpaced", Font.PLAIN, 12);
	
	//// GUI
	// terméknevet tartalmazó felvillantó komponens
	JLabel productnamelabel = new JLabel(ProductName);
	productnamelabel.setFont(boldbigfont);
	productnamelabel.setHorizontalTextPosition(SwingConstants.CENTER);
	productnamelabel.setVerticalTextPosition(SwingConstants.CENTER);
	JPanel productnameholder = new JPanel(new FlowLayout());
	productnameholder.add(productnamelabel);
	// licenc szerződest jelző felvillantó komponens
	LicenceLabel = new JLabel(Ass.translateIt("Licenc szerződés"));
	LicenceLabel.setFont(boldmiddlefont);
	LicenceLabel.setHorizontalTextPosition(SwingConstants.CENTER);
	LicenceLabel.setVerticalTextPosition(SwingConstants.CENTER);
	JPanel licencelabelholder = new JPanel(new FlowLayout());
	licencelabelholder.add(LicenceLabel);
	// panel a licenc szerződés szövegét megjelenítő komponensnek
	JPanel licenceholderpanel = null;
	// Only one of LicenceTextArea and LicenceHtmlPanel is ever created. reLoadLicenceText and
	// updateOnLanguageChange tell the modes apart by LicenceTextArea being null.
	if (!ishtml) {
		LicenceTextArea = new JTextArea(); 
		Ass.setAccessibility(LicenceTextArea, 
			"licenc szerződés tartalma", 
			"a szövegdoboz, amelyben a licenc szerződés tartalma megtekinthető", 
			"telvilia.gui.LicenceAgreementPanel#LicenceTextArea");
		// Wrapping is off so the file's own line breaks and leading indentation stay as written,
		// which the monospaced font relies on.
		LicenceTextArea.setLineWrap(false); 
		LicenceTextArea.setEditable(false); // alapesetben mindig csak olvasható
		LicenceTextArea.setFont(monospacedfont); // figyeljünk monospaced fontra, kell a sor eleji tagolás
			JScrollPane scrollpane = null;
			// If both percentages are non-zero, the scroll pane is built from them and held in a
			// FlowLayout, which keeps its preferred size. If either is zero, it fills the centre
			// of a BorderLayout and follows the panel size.
			if ( (xsizepercent!=0) 
				&& 
				(ysizepercent!=0) ) {
				licenceholderpanel = new JPanel(new FlowLayout()); 
				scrollpane = GUI_.CreateScrollPane(LicenceTextArea, xsizepercent, ysizepercent);
				licenceholderpanel.add(scrollpane); 
			}
			else {
				licenceholderpanel = new JPanel(new BorderLayout()); 
				scrollpane = new JScrollPane(LicenceTextArea);
				licenceholderpanel.add(scrollpane, BorderLayout.CENTER);
			}
			scrollpane.setBorder(GUI_.GetCompoundBorder());
			
	} // if (!ishtml) {
	else {
		licenceholderpanel = new JPanel(new BorderLayout()); 
		LicenceHtmlPanel= new HtmlPanel(0);
		licenceholderpanel.add(LicenceHtmlPanel, BorderLayout.CENTER);
	}
	
	// választó lista a nyelvek kiválasztására
	LanguageChooser = new LanguagesCombo(Ass, LanguageCodes, true);
	// The combo built just above has already selected the current language and set the application
	// locale. The later licence load reads that selection.
	Ass.setAccessibility(LanguageChooser, 
		"nyelv választó", 
		"nyelv választó legördülő lista", 
		"telvilia.gui.LicenceAgreementPanel#LanguageChooser");
	// gombok
	App app = Ass.getApp(); 
	OkButton = ButtonFactory.CreateButton(0, app, 
		"elfogad", 
		"a licenc szerződésben foglaltakat elolvastam és elfogadom", 
		"telvilia.gui.LicenceAgreementPanel#CancelButton");
	CancelButton = ButtonFactory.CreateButton(-1, app, 
		"kilép", 
		"kilépés a telepítésből", 
		"telvilia.gui.LicenceAgreementPanel#CancelButton");
	// termék logo és címke betesznek egy line panelbe 
	JPanel linepanel = GUI_.CreateLinePanelWideGap(); 
	// The logo is optional. With null, the line panel holds only the two title labels.
	if (ProductLogo!=null) { 
		linepanel.add(ProductLogo); 
	}
	JPanel labelholderpanel = new JPanel(new GridLayout(2, 1)); 
		labelholderpanel.add(productnameholder);
		labelholderpanel.add(licencelabelholder); 
	linepanel.add(labelholderpanel); 
	JPanel upperpanel = new JPanel(new FlowLayout()); 
	upperpanel.add(linepanel); 
	// ez a logóval együtt felhúzza a panelt
	upperpanel.setBorder(GUI_.GetEmptyBorder(10, 0, 0, 0)); 

	// gombok panelje
	JPanel buttonpanel = new JPanel(new FlowLayout()); 
	buttonpanel.add(LanguageChooser); 
	buttonpanel.add(OkButton); 
	buttonpanel.add(CancelButton); 
	// szép térköz a gomboknak a panel tetején-alján
	buttonpanel.setBorder(GUI_.GetEmptyBorder(10, 0, 10, 0)); 

	//// kialakítjuk a GUI-t
	// elemek behelyezése
	setLayout(new BorderLayout()); 
	add(upperpanel, BorderLayout.NORTH);
	add(licenceholderpanel, BorderLayout.CENTER);
	add(buttonpanel, BorderLayout.SOUTH); 

	// a nyelvválasztó listát a szükséges méretre vesszük
	int h = Math.max( OkButton.getPreferredSize().height, LanguageChooser.getPreferredSize().height );
	// The combo is given the taller of its own and the OK button's preferred height, so the button
	// row lines up. For example, a 26 px button and a 22 px combo give 26. The width stays the
	// combo's own.
	int w = LanguageChooser.getPreferredSize().width; 
	LanguageChooser.setPreferredSize( new Dimension(w, h) );
	LanguageChooser.setSize( new Dimension(w, h) );
	LanguageChooser.setMinimumSize( new Dimension(w, h) );
	
	// betöltjük a licenc szöveget
	reLoadLicenceText();
	
	// eseményhandlerek aktiválására
	activateEventHandlers();
}

/**
 * Eseményhandlerek megvalósítása.<br>
 */
 protected void activateEventHandlers() {
	// választó lista változására frissítjük a komponenseknek kiíratandó szövegeket
	LanguageChooser.addItemListener( new ItemListener() {
		public void itemStateChanged(ItemEvent e) {
			// A change of selection fires DESELECTED for the old item and SELECTED for the new
			// one. Reacting only to SELECTED reloads once per change. The selection made in the
			// combo constructor happens before this listener exists.
			if (e.getStateChange() != ItemEvent.SELECTED) return;
			Locale locale = LanguageChooser.getSelectedLocale();
			languageSelected(locale);
		}
	});
}

/**
 * Egy nyelv kiválasztásra kerülése esetére.<br>
 */
public void languageSelected(Locale locale) {
	// választjuk a nyelvet, tehát itt eszerint lesz az alkalmazás-szintű fordító beállítva is
	Ass.changeLocaleTo(locale);
	// frissíttetjük a felelős komponenseket
	updateOnLanguageChange();
	
	// betöltjük a licenc szöveget
	reLoadLicenceText();
}

/**
 * Betölti az adott nyelvű Licenc szöveget.
 */
public void reLoadLicenceText() {
		// választott nyelvi index
		int index = LanguageChooser.getSelectedIndex();
		// betöltjük a szükséges licenc szerződés szöveget erre a nyelvre 
		String filename = LicenceTextFileNames[index]; 
		// The file name is taken by combo index, so LicenceTextFileNames must be parallel to the
		// language codes, with entry i belonging to code i.
		try { 
			// a licencszöveg tárolófileja a jar-ban van!
			ClassLoader cl = getClass().getClassLoader();	
			// The resource is looked up through the class loader, so filename is a class path
			// relative path without a leading slash. For a missing resource, getResourceAsStream
			// returns null, the read below throws, and the catch reports it.
			InputStream is = cl.getResourceAsStream(filename);
			// The whole file is read into memory in 8 KB chunks. read returns -1 only at end of
			// stream.
			byte[] buffer = new byte[1024*8]; 
			int bytesread = 0;
			ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
			while ( (bytesread = is.read(buffer)) != -1 ) { 
				baos.write(buffer, 0, bytesread); 
			}
			// Decoded as UTF-8 whatever the platform default is, so the licence files must be
			// stored in UTF-8.
			String licencetext = new String( baos.toByteArray(), "UTF-8" ); 
			// a licenc szöveg komponensbe rakása
			if (LicenceTextArea != null) {
				// The caret is moved to 0 so the view starts at the top of the new text.
				SwingHelper.SetText(LicenceTextArea, licencetext); 
				SwingHelper.SetCaretPosition(LicenceTextArea, 0); 
				LicenceTextArea.requestFocus();
			}
			else {
				LicenceHtmlPanel.setHtmlText(licencetext);
				LicenceHtmlPanel.getJEditorPane().setCaretPosition(0);
			}
		} 
		catch (Exception e) {
			// On any failure the component keeps the text it showed before.
			UTIL_.RunError("Unable to load licence from resource: " + filename, e); 
		}
		
	} // reload licence text
	
/**
 * A komponensek aktualizálása a nyelvváltás miatt.
 */
public void updateOnLanguageChange() {
	// a saját komponensek
	setToolTipText(Ass.translateIt("Licenc szerződés elfogadása panel"));
	// Only titles, tooltips and button texts are retranslated here. The licence body is reloaded
	// separately by languageSelected.
	LicenceLabel.setText(Ass.translateIt("Licenc szerződés"));
	// The text area exists only in plain-text mode.
	if (LicenceTextArea != null) {
		Ass.setAccessibility(LicenceTextArea, 
			"licenc szerződés tartalma", 
			"a szövegdoboz, amelyben a licenc szerződés tartalma megtekinthető", 
			"telvilia.gui.LicenceAgreementPanel#LicenceTextArea");
	}
	// change komponensek
	Ass.setAccessibility(LanguageChooser, 
		"nyelv választó", 
		"nyelv választó legördülő lista", 
		"telvilia.gui.LicenceAgreementPanel#LanguageChooser");
	Ass.setAccessibility(OkButton, 
		"elfogad", 
		"a licenc szerződésben foglaltakat elolvastam és elfogadom", 
		"telvilia.gui.LicenceAgreementPanel#CancelButton");
	OkButton.setText(Ass.translateIt("elfogad"));
	Ass.setAccessibility(CancelButton, 
		"kilép", 
		"kilépés a telepítésből", 
		"telvilia.gui.LicenceAgreementPanel#CancelButton");
	CancelButton.setText(Ass.translateIt("kilép"));
	// a licenc szerződés szöveg majd visszatöltésre kerül
}


//******************************************************
/**
 * A nyelvválasztásra szolgáló lista widget osztálya.<br>
 */
static public class LanguagesCombo extends JComboBox {

/**
 * Assistant : AppAssistant<br>
 * Az alkalmazás segítésére szolgál.<br>
 */
AppAssistant Assistant;
/**
 * A nyelvi kódokat tároló tömb. 
 */
String[] LanguageCodes;
/**
 * Icons : Icon[]<br>
 * Zászlók.<br>
 */
Icon[] Icons;
/**
 * Texts : String[]<br>
 * A megnevezések.<br>
 */
String[] Texts;
/**
 * Labels : JLabel[]<br>
 * A lista renderelésére.<br>
 */
JLabel[] Labels;
/**
 * ToolTips : String[]<br>
 * A tooltip szövegek.<br>
 */
String[] ToolTips;

/**
 * Konstruáló metódus.<br>
 * @param ass : AppAssistant<br>
 * Az alkalmazás segítésére szolgál.<br>
 * @param languagecodes : String[]<br>
 * A nyelvi kódokat tároló tömb. 
 * @param showlanguagenames : boolean<br>
 * true esetén a lista a zászlókon kívül a szöveget is hordozza.<br>
 */
public LanguagesCombo(AppAssistant ass, String[] languagecodes, boolean showlanguagenames) {
	super();
	Assistant = ass;
	LanguageCodes = languagecodes;
	// a megítélhető nyelvek 
	int count = LanguageCodes.length;
	// Icons, Labels, Texts and ToolTips run parallel to LanguageCodes. Entry i of each belongs to
	// code i, which is also its item index in the combo.
	Icons = new Icon[count];
	Labels = new JLabel[count];
	Texts = new String[count];
	ToolTips = new String[count];
	String languagecode = "";
	// zászlók beállítása
	for (int i = 0; i < count; i++) {
		// zászló állomány nevének beállítása
		languagecode = LanguageCodes[i];
		String filename = "";
		// Only these ten codes have a flag file, and comparison is exact and case-sensitive. Any
		// other code keeps the empty name and gets no icon.
		if (languagecode.equals("hu")) {
			filename = "telvilia/medias/images/FLAGS/HUflag.gif";
		}
		else 
		if (languagecode.equals("en")) {
			filename = "telvilia/medias/images/FLAGS/GBflag.gif";
		}
		else 
		if (languagecode.equals("de")) {
			filename = "telvilia/medias/images/FLAGS/GERflag.gif";
		}
		else 
		if (languagecode.equals("fr")) {
			filename = "telvilia/medias/images/FLAGS/FRANCEflag.gif";
		}
		else 
		if (languagecode.equals("it")) {
			filename = "telvilia/medias/images/FLAGS/ITALYflag.gif";
		}
		else 
		if (languagecode.equals("es")) {
			filename = "telvilia/medias/images/FLAGS/SPAINflag.gif";
		}
		else 
		if (languagecode.equals("bg")) {
			filename = "telvilia/medias/images/FLAGS/BULGARIAflag.gif";
		}
		else 
		if (languagecode.equals("lt")) {
			filename = "telvilia/medias/images/FLAGS/LITHUANIAflag.gif";
		}
		else 
		if (languagecode.equals("no")) {
			filename = "telvilia/medias/images/FLAGS/NORWAYflag.gif";
		}
		else 
		if (languagecode.equals("zh")) {
			filename = "telvilia/medias/images/FLAGS/CHINAflag.gif";
		}
		// ikonok
		Icons[i] = null;
		if ( !UTIL_.Empty(filename) ) {
			Icons[i] = Assistant.loadImageIcon(filename, ""); 
		}
		// infók mentése
		Locale locale = LingualTranslatorSupport.CreateLocale(languagecode);
		// The name is given in the language itself: a German locale shows "Deutsch" and a
		// Hungarian one "magyar".
		Texts[i] = locale.getDisplayLanguage(locale);
		ToolTips[i] = new String(Texts[i]);
	}
	// label-ekbe rakjuk
	int n = Icons.length;
	// The items are the JLabels themselves; the renderer hands them back directly. Without names,
	// an item shows only its flag.
	for (int i = 0; i < count; i++) {
		String text = "";
		if (showlanguagenames)
			text = Texts[i]; 
		Labels[i] = new JLabel(text);
		Labels[i].setIcon(Icons[i]); 
		Labels[i].setToolTipText(ToolTips[i]);
		addItem(Labels[i]);
	}
	
	// renderelő
	setRenderer(new LanguagesComboRenderer(this));
	
	// aktuális nyelv kiválasztása
	languagecode = LingualTranslatorSupport.GetLanguageCode();
	try {
		// Preselects the language the translator currently uses.
		setSelectedIndex( languageCode2Index(languagecode) );
	}
	catch (Exception e) {
		// Falls back to the first listed language if selecting the current one throws.
		setSelectedIndex(0);
	}
	// ezt be is beállítjuk az alkalmazás szintjén
	try {
		// Sets the application locale to whatever the combo ended up showing. An exception here is
		// swallowed and the locale stays unchanged.
		languagecode = index2LanguageCode( getSelectedIndex() );
		Locale locale = LingualTranslatorSupport.CreateLocale(languagecode);
		Assistant.changeLocaleTo(locale);
	}
	catch (Exception e) {
	}
}

/**
 * Egy nyelvi kód átszámítása az általa hordozott sorszámra.<br>
 */
public int languageCode2Index(String languagecode) {
	// Linear search in which the first match wins. Returns -1 if the code is not listed.
	int index = -1;
	for (int i = 0; i < LanguageCodes.length; i++) {
		if ( LanguageCodes[i].equals(languagecode) ) {
			index = i;
			break;
		}
	}
	return index;
}

/**
 * Átszámítja az indexből az abban foglalt nyelvi kódot.<br>
 */
public String index2LanguageCode(int index) throws ArrayIndexOutOfBoundsException {
	// No bounds check: -1 or an index at or past the length throws, as declared.
	return LanguageCodes[index];
}

/**
 * A kiválasztott sorban levő nyelvi kód átszámítása.<br>
 */
public String getSelectedLanguageCode() {
	String languagecode = "";
	// getSelectedIndex is -1 when nothing is selected; then the empty string is returned.
	if ( getSelectedIndex() > -1 ) {
		languagecode = index2LanguageCode( getSelectedIndex() );
	}
	return languagecode;
}

/**
 * A kiválasztott sorban levő nyelvi azonosító átszámítása.<br>
 */
public Locale getSelectedLocale() {
	Locale locale=null;
	String languagecode = getSelectedLanguageCode();
	// Returns null when nothing is selected.
	if ( !UTIL_.Empty(languagecode) ) {
		locale = LingualTranslatorSupport.CreateLocale(languagecode);
	}
	return locale;
}

} // LanguagesCombo



//******************************************************
static public class LanguagesComboRenderer extends BasicComboBoxRenderer { 

/**
 * ComboBox : LanguagesCombo<br>
 * A listát tartalmazó kombó, amelynek elemeiről információt kérhetünk.<br>
 */
LanguagesCombo ComboBox; 

/**
 * Létrehozza és összeállítja a megjelenítést.<br>
 */
public LanguagesComboRenderer(LanguagesCombo combobox) {
	super.setOpaque(false);
	ComboBox = combobox;
}

/**
 * A lista sorainak megjelenítő komponensét adja vissza.<br>
 */
public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus ) 
	{ 
		// a lista tooltipje az aktuális sor szerint
		if (index != -1) {
			// Index -1 is the combo's own display area, not a popup row. Only popup rows set the
			// list tooltip, to the language name of the row being drawn.
			list.setToolTipText( ComboBox.ToolTips[index] );
		}
		// a kombó saját címkéje szolgál megjelenítőként
		int n = ComboBox.Labels.length;
		for (int i = 0; i < n; i++) {
			// The item is handed back as the stored label with its icon and text. Any value that
			// is not one of the combo's labels falls through to the default rendering below.
			if ( value.equals(ComboBox.Labels[i]) ) {
				return ComboBox.Labels[i];
			}
		}
		
		// egyébként az alapértelmezett megjelenítés
		return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus); 
	} 
} // LanguageComboRenderer



} // LicenceAgreementPanel
