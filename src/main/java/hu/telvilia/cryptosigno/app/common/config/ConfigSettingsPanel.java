package hu.telvilia.cryptosigno.app.common.config;

import hu.telvilia.cryptosigno.app.common.CommonUtils;
import hu.telvilia.cryptosigno.app.common.gui.MultiLinePanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

import telvilia.ext.client.AppAssistant;
import telvilia.gui.ButtonFactory;
import telvilia.gui.ButtonPanel;
import telvilia.gui.GUI_;
import telvilia.gui.HeaderPanel;
import telvilia.gui.InputField;
import telvilia.gui.InputPasswordField;
import telvilia.gui.InputTextField;
import telvilia.gui.RowPanel;
import telvilia.util.UTIL_;

/**
 * Configurator alkalmazáshoz használatos beállítások beviteléhez/módosításához
 * szerkesztő panel. A mezőket a Configurator ConfigEntry bejegyzései alapján
 * hozza létre; a leszármazottak a létrehozó metódusok felüldefiniálásával
 * testre szabhatják.
 */
public class ConfigSettingsPanel extends JPanel {

  // ------------------------------------------------------------------------------------------------------------------
  // Members
  // ------------------------------------------------------------------------------------------------------------------

  /** Ehhez a konfigurációhoz tartozó Configurator. */
  protected AbstractConfigurator Configurator;

  /** A fejléc. */
  protected HeaderPanel HeaderPanel;

  /** A fejléc szövege. */
  protected String PanelTitle;

  /** Maga a konfigurációt megjelenítő komponens. */
  protected JPanel CenterPanel;

  /**
   * Receives one row per visible entry: what goes to addLeft forms the first column, addRight the
   * second.
   */
  protected RowPanel RowPanel;

  protected ButtonPanel ButtonPanel;

  protected JButton OkButton;

  protected JButton ReloadButton;

  protected JButton CancelButton;

  /** Bevivő mezők kulcs szerint rendezve. */
  protected SortedMap InputFieldsMap;


  // ------------------------------------------------------------------------------------------------------------------
  // Construction
  // ------------------------------------------------------------------------------------------------------------------

  /**
   * Konstruktor.
   * 
   * @param configurator
   *          Configurator.
   * @param paneltitle
   *          Panel titulusa.
   * @throws NullPointerException
   */
  public ConfigSettingsPanel(AbstractConfigurator configurator, String paneltitle) throws NullPointerException {
    // BorderLayout.
    super(new BorderLayout());
    // Paraméterek ellenörzése.
    if (configurator == null) {
      throw new NullPointerException("null configurator");
    }

    // Paraméterek mentése.
    PanelTitle = paneltitle;
    // The Configurator must be stored before initGUI runs, because building the fields and buttons
    // reads from it. initGUI and the create methods are overridable and run from this constructor,
    // so a subclass override executes before that subclass's own field initializers.
    Configurator = configurator;
    // GUI inicializálása.
    initGUI();
  }

  /**
   * Felhasználói felület inicializálás.
   */
  protected void initGUI() {
    // Kell az AppAssistant.
    AppAssistant ass = getAssistant();

    // RowPanel elkészítése.
    RowPanel = createRowPanel();

    // Input mezők elkészítése.
    createInputFields(RowPanel);

    // Gombpanel OK, Reload, Cancel gombokkal.
    ButtonPanel = new ButtonPanel();
    OkButton = ButtonFactory.CreateButton(ButtonFactory.OK, ass.getApp(), "OK",
        "befejezés a beállítások tárolásával",
        "hu.telvilia.cryptosigno.app.common.ConfigSettingsPanel#OkButton");
    ButtonPanel.add(OkButton);
    ReloadButton = ButtonFactory.CreateButton(ButtonFactory.REFRESH, ass.getApp(), "megelőző",
        "megelőző beállítások",
        "hu.telvilia.cryptosigno.app.common.ConfigSettingsPanel#ReloadButton");
    ButtonPanel.add(ReloadButton);
    CancelButton = ButtonFactory.CreateButton(ButtonFactory.CANCEL, ass.getApp(), "mégsem",
        "befejezés a beállítások tárolása nélkül",
        "hu.telvilia.cryptosigno.app.common.ConfigSettingsPanel#CancelButton");
    ButtonPanel.add(CancelButton);

    // Panel komponenseinek összerakása.
    if (!UTIL_.Empty(PanelTitle)) {
      // The header is only created for a non-empty title. Otherwise HeaderPanel stays null and
      // getHeaderPanel returns null, until setPanelTitle creates it.
      HeaderPanel = new HeaderPanel();
      HeaderPanel.setText(PanelTitle);
      add(HeaderPanel, BorderLayout.NORTH);
    }
    CenterPanel = new JPanel(new BorderLayout());
    CenterPanel.add(RowPanel, BorderLayout.CENTER);
    add(CenterPanel, BorderLayout.CENTER);
    add(ButtonPanel, BorderLayout.SOUTH);

    // Listenerek hozzáadása.
    OkButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The panel only forwards the action; storing, reloading and cancelling are left to the
        // Configurator.
        Configurator.actionOk();
      }
    });
    ReloadButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        Configurator.actionReload();
      }
    });
    CancelButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        Configurator.actionCancel();
      }
    });

    // Felhasználói felület inicializálás további lépései.
    initGUI2();
    // initGUI3 runs after initGUI2, so the width adjustment also sees changes a subclass makes to
    // the fields registered in InputFieldsMap.
    initGUI3();
  }

  /**
   * Felhasználói felület inicializálás további lépései. Itt üres, az egyes
   * Configurator-okhoz tartozó leszármazottak definiálhatják felül.
   */
  protected void initGUI2() {
  }

  /**
   * Felhasználói felület inicializálás legutolsó lépései. Az InputField-ek
   * szélességének igazítása, különös tekintettel az InputComboField-ekre.
   */
  protected void initGUI3() {
    // InputFields beállítása a szélesség legnagyobbjához.
    Vector v = new Vector();
    // values() yields the fields in key order of the TreeMap, hidden fields included.
    Iterator it = InputFieldsMap.values().iterator();
    while (it.hasNext()) {
      v.addElement(it.next());
    }
    CommonUtils.AdjustInputComboFieldsSize(v);
  }

  /**
   * RowPanel elkészítése. Leszármazottban felüldefiniálható.
   * 
   * @return A RowPanel.
   */
  protected RowPanel createRowPanel() {
    return GUI_.CreateRowPanelMiddleGap();
  }

  /**
   * A bevivő mezőket létrehozó segédfüggvény, cimkével és elhelyezéssel együtt.
   * A paraméterként kapott RowPanel-hez ad hozzá sorokat.
   */
  protected void createInputFields(RowPanel rowpanel) {
    // ConfigEntries kiszedése
    Vector v = Configurator.getConfigEntries();
    // InputFields database.
    InputFieldsMap = new TreeMap();

    // Bejegyzések végigdolgozása, soronként egy mező.
    int n = v.size();
    // Every entry gets a field in InputFieldsMap, hidden ones included, so refreshGUI and
    // getKeysAndValues also cover hidden values. With a duplicate key, the later field replaces
    // the earlier one in the map, while the earlier row stays on the panel.
    for (int i = 0; i < n; i++) {
      // Adott bejegyzés.
      ConfigEntry configentry = (ConfigEntry) v.elementAt(i);
      // A cimke szöveges leírása; a "|" jel több soros cimkét jelent.
      String s = configentry.getLabelText();

      // Elkészítendő cimke komponense.
      JLabel label = null;
      MultiLinePanel multilinepanel = null;
      // Exactly one of label and multilinepanel is set, depending on whether the text contains
      // "|".
      if (s.indexOf("|") == -1) {
        // Cimke felépítése.
        label = new JLabel(s);
      }
      else {
        multilinepanel = new MultiLinePanel(s);
      }

      // Bevivő mező létrehozása. Az InputField nem feltétlenül Component.
      InputField inputfield = createInputField(configentry);
      Component c = null;
      // c stays null when the field is not a Component.
      if (inputfield instanceof Component) {
        c = (JComponent) inputfield;
      }
      // Szerkeszthető-e az érték.
      inputfield.setEditableState(!configentry.isReadOnly());

      // Bevivő mező létrehozása az adott sorba (ha nem elrejtett).
      if (configentry.isVisible()) {
        if (configentry.isLabelFirst()) {
          if (multilinepanel != null) {
            rowpanel.addLeft(multilinepanel);
          }
          else {
            // Első oszlop a cimke.
            rowpanel.addLeft(label);
          }
          // Mellé a bevivő mező.
          rowpanel.addRight(c);
        }
        else {
          // Első oszlop a bevivő mező.
          rowpanel.addLeft(c);
          // Mellé a cimke.
          if (multilinepanel != null) {
            rowpanel.addRight(multilinepanel);
          }
          else {
            rowpanel.addRight(label);
          }
        }
      }
      // Mező felvétele a mezők adatbázisába.
      InputFieldsMap.put(configentry.getKey(), inputfield);
    }
  }

  /**
   * Konkrét komponens létrehozása egy ConfigEntry definíció alapján. Jelszó
   * esetén InputPasswordField, egyébként InputTextField készül. Leszármazottban
   * felüldefiniálható.
   * 
   * @param configentry
   *          A ConfigEntry definiálás.
   * @return Az InputField.
   */
  protected InputField createInputField(ConfigEntry configentry) {
    InputField inputfield = null;

    // All fields share the text width supplied by the Configurator.
    int textwidth = Configurator.getSettingsPanelTextWidth();

    if (!configentry.isPassword()) {
      // Nem jelszavas bejegyzéshez normál szöveges mező.
      InputTextField inputtextfield = new InputTextField("", 1000, textwidth);
      inputtextfield.setToolTipText(configentry.getExplanation());
      inputfield = inputtextfield;
    }
    else {
      // Jelszóhoz jelszómező, hogy a karakterek ne látszódjanak.
      InputPasswordField inputpasswordfield = new InputPasswordField(1000, textwidth);
      inputpasswordfield.setToolTipText(configentry.getExplanation());
      inputfield = inputpasswordfield;
    }
    // A mező neve a kulcs.
    inputfield.setName(configentry.getKey());

    return (inputfield);
  }

  // ------------------------------------------------------------------------------------------------------------------
  // Getters/Setters.
  // ------------------------------------------------------------------------------------------------------------------

  /**
   * Panel címének kérdezése.
   * 
   * @return Panel címe.
   */
  public String getPanelTitle() {
    return (PanelTitle);
  }

  /**
   * Panel címének megadása.
   * 
   * @param title
   *          A panel címe.
   */
  public void setPanelTitle(String title) {
    PanelTitle = title;
    if (HeaderPanel == null) {
      HeaderPanel = new HeaderPanel();
      add(HeaderPanel, BorderLayout.NORTH);
    }
    HeaderPanel.setText(PanelTitle);
  }

  /**
   * Maga a fejléc komponense.
   * 
   * @return HeaderPanel.
   */
  public HeaderPanel getHeaderPanel() {
    return (HeaderPanel);
  }

  /**
   * A Configurator-hoz tartozó AppAssistant lekérdezése.
   * 
   * @return AppAssistant.
   */
  public AppAssistant getAssistant() {
    return (Configurator.getAssistant());
  }

  // ------------------------------------------------------------------------------------------------------------------
  // Actions.
  // ------------------------------------------------------------------------------------------------------------------

  /**
   * Panel frissítése. Először az alapértékek kerülnek a mezőkbe, majd ha van
   * megadott Properties, annak értékei (hiányzó kulcs esetén üres szöveg).
   * 
   * @param props
   *          Tulajdonságok (lehet null).
   */
  public void refreshGUI(Properties props) {
    // Konfigurációs kulcsok végigdolgozása.
    Vector v = Configurator.getConfigEntries();
    int n = v.size();
    for (int i = 0; i < n; i++) {
      ConfigEntry configentry = (ConfigEntry) v.elementAt(i);
      // Only entries with a default value are touched here, and a field without one keeps its
      // current text. When props is non-null, the loop below overwrites every field, so the
      // defaults are always replaced.
      if (configentry.getDefaultValue() != null) {
        // Assumes every entry key has a field, which holds while getConfigEntries returns the
        // entries the fields were built from.
        InputField inputfield = (InputField) InputFieldsMap.get(configentry.getKey());
        inputfield.setTheText(configentry.getDefaultValue());
        // Moving the caret to 0 keeps the beginning of a long value in view.
        if (inputfield instanceof JTextComponent) {
          ((JTextComponent) inputfield).setCaretPosition(0);
        }
      }
    }

    // Ha van kulcs/érték megfeleltetés, akkor azt irányadónak kell venni
    // (jelenleg tárolt értékek).
    if (props != null) {
      // InputFieldsMap-en végigmegyünk.
      Iterator it = InputFieldsMap.keySet().iterator();
      // Iterates the fields, not the Properties. Keys in props without a field are ignored, and a
      // field with no stored value is emptied rather than left at its default.
      while (it.hasNext()) {
        // Kulcs és mező szerzése.
        String key = (String) it.next();
        InputField inputfield = (InputField) InputFieldsMap.get(key);
        // Kulcshoz tartozó konfigurációs érték szerzése a Properties-ből.
        String value = props.getProperty(key);
        // Beállítása tárolt érték miatt.
        if (value != null) {
          inputfield.setTheText(value);
        }
        else {
          // Nincs tárolt érték, a mező törlése.
          inputfield.setTheText("");
        }
        if (inputfield instanceof JTextComponent) {
          ((JTextComponent) inputfield).setCaretPosition(0);
        }
      }
    }
  }

  /**
   * Adott kulcshoz tartozó panelen szereplő érték lekérdezése.
   * 
   * @param key
   *          Kulcs.
   * @return Érték.
   */
  public String getValueForKey(String key) {
    // The key must belong to a ConfigEntry. For an unknown key the map yields null and the call
    // fails with NullPointerException.
    InputField inputfield = (InputField) InputFieldsMap.get(key);
    // Érték kiolvasása.
    return (inputfield.getTheText());
  }

  /**
   * Kulcs/érték párok lekérdezése a mezők aktuális tartalma alapján.
   * 
   * @return Properties.
   */
  public Properties getKeysAndValues() {
    // Contains every field, hidden and read-only ones included.
    Properties props = new Properties();
    // InputFieldsMap-en végigmegyünk.
    Iterator it = InputFieldsMap.keySet().iterator();
    while (it.hasNext()) {
      // Kulcs és mező szerzése.
      String key = (String) it.next();
      InputField inputfield = (InputField) InputFieldsMap.get(key);
      // Érték kiolvasása.
      String value = inputfield.getTheText();
      // Kulcs/érték elhelyezése a Properties-ben.
      props.setProperty(key, value);
    }
    return (props);
  }

  /**
   * Ok gomb lekérdezése.
   * 
   * @return OK gomb.
   */
  public JButton getOkButton() {
    return (OkButton);
  }

  /**
   * Reload/megelőző gomb lekérdezése.
   * 
   * @return Reload gomb.
   */
  public JButton getReloadButton() {
    return (ReloadButton);
  }

  /**
   * mégsem gomb lekérdezése.
   * 
   * @return Mégsem gomb.
   */
  public JButton getCancelButton() {
    return (CancelButton);
  }

  /**
   * Gombpanel lekérdezése.
   * 
   * @return Gombpanel.
   */
  public ButtonPanel getButtonPanel() {
    return (ButtonPanel);
  }

  /**
   * A középső, tulajdonképpeni szerkesztő nézetet befogadó CenterPanel
   * lekérdezése.
   * 
   * @return CenterPanel.
   */
  public JPanel getCenterPanel() {
    return (CenterPanel);
  }

  /**
   * RowPanel lekérdezése.
   * 
   * @return RowPanel.
   */
  public RowPanel getRowPanel() {
    return (RowPanel);
  }

  /**
   * GUI törlése: a mezők ürítése, majd az alapértékek beállítása.
   */
  public void clearGUI() {
    // Konfigurációs kulcsok végigdolgozása.
    Vector v = Configurator.getConfigEntries();
    int n = v.size();
    for (int i = 0; i < n; i++) {
      ConfigEntry configentry = (ConfigEntry) v.elementAt(i);
      String key = configentry.getKey();
      // Fields without a default value end up empty.
      InputField inputfield = (InputField) InputFieldsMap.get(key);
      // Tartalom törlése.
      inputfield.setText("");

      if (configentry.getDefaultValue() != null) {
        inputfield.setTheText(configentry.getDefaultValue());
        if (inputfield instanceof JTextComponent) {
          ((JTextComponent) inputfield).setCaretPosition(0);
        }
      }
    }
  }

  /**
   * Elemek szerkeszthetőségi állapotának beállítása. Szerkeszthető állapotban
   * a csak olvasható bejegyzések továbbra sem szerkeszthetők.
   * 
   * @param editable
   *          Szerkeszthetö vagy sem.
   */
  public void setEditableState(boolean editable) {
    // Konfigurációs kulcsok végigdolgozása.
    Vector v = Configurator.getConfigEntries();
    int n = v.size();
    for (int i = 0; i < n; i++) {
      ConfigEntry configentry = (ConfigEntry) v.elementAt(i);
      String key = configentry.getKey();
      InputField inputfield = (InputField) InputFieldsMap.get(key);
      // Turning editing on restores each entry's own read-only flag instead of making every field
      // editable.
      if (!editable) {
        // Nem szerkeszhethető.
        inputfield.setEditableState(false);
      }
      else {
        // Szerkeszthetőség a bejegyzés szerint.
        inputfield.setEditableState(!configentry.isReadOnly());
      }
    }
  }

  /**
   * Elemek szerkeszthetőségi állapotának és a ButtonPanel láthatóságának
   * beállítása.
   * 
   * @param editable
   *          Szerkeszthetö vagy sem.
   * @param buttonpanelvisibility
   *          Gombpanel megjelenés.
   */
  public void setEditableState(boolean editable, boolean buttonpanelvisibility) {
    // Mezőkön állítja be a szerkeszthetőséget.
    setEditableState(editable);
    // ButtonPanelen pedig a láthatóságot.
    ButtonPanel.setVisible(buttonpanelvisibility);
  }

  /**
   * Adott kulcshoz tartozó InputField lekérdezése.
   * 
   * @param key
   *          Kulcs.
   * @return Kulcshoz asszociált InputField.
   */
  public InputField getInputField(String key) {
    // Returns null for a key without a field.
    return ((InputField) InputFieldsMap.get(key));
  }

}
