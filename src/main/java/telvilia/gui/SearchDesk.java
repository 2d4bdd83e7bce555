/*
 * Builds a three-row Swing search panel inside a caller-supplied holder panel: the order and
 * search-type choosers, a swappable pattern input with a start button, and option toggles with a
 * stop button and a progress bar. Icons, tooltips and accessibility text all come from
 * SearchDeskModel, keyed by control name. The pattern input is a card panel with text, date-time
 * and date cards, and every pattern accessor dispatches on CardName. Order calls are forwarded to
 * Controller, which createGUI sets to null, so it must be assigned before setSearchOrder or
 * getSearchOrder runs.
 */
package telvilia.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import telvilia.ext.Callback;
import telvilia.ext.client.AppAssistant;
import telvilia.ext.client.SwingHelper;

/**
 * Search panel GUI built from three lines of controls.
 * @see SearchDeskModel
 */
public class SearchDesk implements java.awt.event.ItemListener {

  /**
   * Source of parameters, icons, tooltips and accessibility settings for every control built here.
   */
  SearchDeskModel Model;
  /**
   * Public so the owner can attach it after construction; setSearchOrder and getSearchOrder throw
   * NullPointerException while it is null.
   */
  public SearchDeskControl Controller;
  
  JPanel MainHolderPanel = new JPanel();
  JPanel UpLinePanel;
  JPanel MiddleLinePanel;
  JPanel BottomLinePanel;
  JPanel BottomLinePanelRight;
  JPanel UpLinePanelLeft;

  JCheckBox AllOrders;
  JCheckBox SearchOnKeyPress;
  JCheckBox FastenCondition;
  JCheckBox AscendDescend;

  JButton Sync;
  JButton SetDefault;
  JButton StartSearch;
  JButton StopSearch;
  public JButton NextPage;
  public JButton PrevPage;

  ComboBoxWithID OrderChoice;
  ComboBoxWithID SearchTypeChoice;
  InputTextField TextToSearchFor;
  InputDateTimeField DateTimeToSearchFor;
  InputDateField DateToSearchFor;
  CardPanel InputHolderPanel;
  /**
   * Name of the card currently shown; starts as "text" and changes only through showCard. A name
   * matching no card makes the pattern methods do nothing, so getSearchPattern returns "" and
   * isEnabledSearchPattern returns true.
   */
  String CardName; 

  ProgressBar ProgressBar;
  /**
   * Stays null until confideCallback runs; showCard skips notification while it is null.
   */
  Callback Callback;

  /**
   * Replaces holderpanel's layout with BorderLayout and puts the whole desk in its center.
   */
  public SearchDesk(JPanel holderpanel, SearchDeskModel model) {
    this.Model = model;
    this.Callback = null;
    createGUI();
    holderpanel.setLayout(new java.awt.BorderLayout());
    holderpanel.add(MainHolderPanel, java.awt.BorderLayout.CENTER);
    holderpanel.revalidate();
    holderpanel.revalidate();
  }

  /**
   * A flag is set only when the model parameter equals "true" in any letter case, so "TRUE" hides
   * a control but "yes" or a missing parameter does not.
   */
  private void createGUI() {
    boolean hideallorders = false;
    if ("true".equalsIgnoreCase(Model.getParam("SearchPanelHideAllOrders"))) {
      hideallorders = true;
    }

    boolean hidesync = false;
    if ("true".equalsIgnoreCase(Model.getParam("SearchPanelHideSync"))) {
      hidesync = true;
    }

    Controller = null;

    OrderChoice = new ComboBoxWithID();
    Model.setToolTipText(OrderChoice, "OrderChoice", "");

    SearchTypeChoice = new ComboBoxWithID();
    Model.setToolTipText(SearchTypeChoice, "SearchTypeChoice", "");

    InputHolderPanel = new CardPanel();
    TextToSearchFor = new InputTextField("", 40);
    DateTimeToSearchFor = new InputDateTimeField();
    DateToSearchFor = new InputDateField();
    InputHolderPanel.addCard(TextToSearchFor, "text");
    InputHolderPanel.addCard(DateTimeToSearchFor, "datetime");
    InputHolderPanel.addCard(DateToSearchFor, "date");
    // Keeps CardName in step with the card shown on the next line, since all pattern accessors
    // trust CardName rather than asking the card panel.
    CardName = new String("text");
    InputHolderPanel.showCard("text");

    // Search starts enabled and stop starts disabled; both paging buttons also start disabled.
    StartSearch = createButton("StartSearch", true);
    StopSearch = createButton("StopSearch", false);

    SetDefault = createButton("SetDefault", true);
    NextPage = createButton("NextPage", false);
    PrevPage = createButton("PrevPage", false);

    UpLinePanel = new JPanel();
    MiddleLinePanel = new JPanel();
    BottomLinePanel = new JPanel();

    // GridLayout gives the three rows equal height.
    MainHolderPanel.setLayout(new java.awt.GridLayout(3, 1));
    MainHolderPanel.add(UpLinePanel);
    MainHolderPanel.add(MiddleLinePanel);
    MainHolderPanel.add(BottomLinePanel);

    AllOrders = createCheckBox("AllOrders", false);
    UpLinePanelLeft = new JPanel(new java.awt.BorderLayout());
    UpLinePanelLeft.add(OrderChoice, java.awt.BorderLayout.CENTER);
    UpLinePanelLeft.add(SearchTypeChoice, java.awt.BorderLayout.EAST);

    UpLinePanel.setLayout(new java.awt.BorderLayout());
    // When hidden, AllOrders is still built and listened to, so setDefaults can still change its
    // selection.
    if (!hideallorders) {
      UpLinePanel.add(AllOrders, java.awt.BorderLayout.WEST);
    }
    UpLinePanel.add(UpLinePanelLeft, java.awt.BorderLayout.CENTER);
    UpLinePanel.add(SetDefault, java.awt.BorderLayout.EAST);

    SearchOnKeyPress = createCheckBox("SearchOnKeyPress", false);
    JPanel MiddleLinePanelLeft = new JPanel(new java.awt.BorderLayout());
    MiddleLinePanelLeft.add(InputHolderPanel, java.awt.BorderLayout.CENTER);
    MiddleLinePanelLeft.add(StartSearch, java.awt.BorderLayout.EAST);

    MiddleLinePanel.setLayout(new java.awt.BorderLayout());
    MiddleLinePanel.add(SearchOnKeyPress, java.awt.BorderLayout.WEST);
    MiddleLinePanel.add(MiddleLinePanelLeft, java.awt.BorderLayout.CENTER);

    // The column count matches the children actually added: three with Sync, two without, leaving
    // no empty grid cell.
    int count = 3;
    if (hidesync) {
      count = 2;
    }
    BottomLinePanelRight = new JPanel(new java.awt.GridLayout(1, count));
    FastenCondition = createCheckBox("FastenCondition", false);
    AscendDescend = createCheckBox("AscendDescend", false);
    // Sync's main icon and tooltip use the "on" variant instead of the default "".
    Sync = createButton("Sync", true, "on");
    BottomLinePanelRight.add(FastenCondition);
    BottomLinePanelRight.add(AscendDescend);
    if (!hidesync) {
      BottomLinePanelRight.add(Sync);
    }
    BottomLinePanel.setLayout(new java.awt.BorderLayout());
    BottomLinePanel.add(BottomLinePanelRight, java.awt.BorderLayout.CENTER);
    BottomLinePanel.add(StopSearch, java.awt.BorderLayout.EAST);

    ProgressBar = new ProgressBar();
    ProgressBar.setHolderPanel(BottomLinePanel, java.awt.BorderLayout.SOUTH);

    // MainHolderPanel has no parent yet at this point, so refresh ends in its empty catch without
    // revalidating anything.
    refresh();
  }

  // The callback is notified when the shown input card changes
  public synchronized void confideCallback(Callback callback) {
    Callback = callback;
  }

  /**
   * The initial state picks the tooltip variant ("on" or "off"). The selected-state icons for
   * disabled and rollover are applied only when the model returns non-null for them.
   */
  private JCheckBox createCheckBox(String cbname, boolean state) {
    String type = "on";
    if (!state) {
      type = "off";
    }

    ImageIcon onicon = Model.getIcon(cbname, "on");
    ImageIcon officon = Model.getIcon(cbname, "off");
    ImageIcon disabledicon = Model.getIcon(cbname, "disabled");
    ImageIcon rollovericon = Model.getIcon(cbname, "rollover");

    JCheckBox cb = new JCheckBox();
    cb.setName(cbname);
    
    // The off image is the base icon and the on image is shown while selected.
    cb.setIcon(officon);
    cb.setSelectedIcon(onicon);
    cb.setDisabledIcon(disabledicon);
    cb.setRolloverIcon(rollovericon);
    cb.setRolloverSelectedIcon(rollovericon);
    
    ImageIcon disabledselectedicon = Model.getIcon(cbname, "disabledselected");
    ImageIcon rolloverselectedicon = Model.getIcon(cbname, "rolloverselected");
    if (disabledselectedicon != null) {
      cb.setDisabledSelectedIcon(disabledselectedicon);
    }
    if (rolloverselectedicon != null) {
      // Overrides the plain rollover icon set as the selected rollover a few lines above.
      cb.setRolloverSelectedIcon(rolloverselectedicon);
    }
    
    // Selection is set before the listener is attached, so it fires no itemStateChanged; the
    // tooltip is therefore set explicitly below.
    cb.setSelected(state);
   
    cb.setHorizontalAlignment(JCheckBox.CENTER);
    cb.setVerticalAlignment(JCheckBox.CENTER);
    cb.setMargin(new Insets(2, 2, 2, 2));
    cb.setBorderPainted(true);

    Model.setToolTipText(cb, cbname, type);
    Model._set_Accessibility(cb, cbname);

    cb.addItemListener(this);
    return cb;
  }
  
  void checkboxEnable(JCheckBox cb, boolean enabled) {
    cb.getName();
    SwingHelper.SetEnabled(cb, enabled); 
  }

  JButton createButton(String buttonname, boolean enabled) {
    return createButton(buttonname, enabled, "");
  }

  /**
   * icontype picks the main icon variant and the tooltip variant; the two-argument overload passes
   * "". Disabled and rollover icons are always fetched under those fixed names.
   */
  JButton createButton(String buttonname, boolean enabled, String icontype) {
    ImageIcon icon = Model.getIcon(buttonname, icontype);
    ImageIcon disabledicon = Model.getIcon(buttonname, "disabled");
    ImageIcon rollovericon = Model.getIcon(buttonname, "rollover");
    JButton b = new Button(icon);
    b.setDisabledIcon(disabledicon);
    b.setRolloverIcon(rollovericon);
    b.setName(buttonname);
    b.setEnabled(enabled);
    b.setHorizontalAlignment(JButton.CENTER);
    b.setVerticalAlignment(JButton.CENTER);
    b.setMargin(new Insets(0, 0, 0, 0));
    b.setBorderPainted(true);
    Model.setToolTipText(b, buttonname, icontype);
    Model._set_Accessibility(b, buttonname);
    return b;
  }

  /**
   * Keeps a checkbox's base icon and tooltip matched to its state. For example, ticking
   * FastenCondition fetches getIcon("FastenCondition", "on") and the "on" tooltip, and unticking
   * it switches both back to "off".
   */
  public void itemStateChanged(java.awt.event.ItemEvent e) {
    Object source = e.getItemSelectable();
    if (source instanceof JCheckBox) {
      JCheckBox cb = (JCheckBox) source;
      String cbname = cb.getName();
      String type = "on";
      if (!cb.isSelected()) {
        type = "off";
      }
      Model.setToolTipText(cb, cbname, type);
      ImageIcon icon = Model.getIcon(cbname, type);
      cb.setIcon(icon);
    }
  }

  /**
   * Returns the toggles to their starting choices with Sync ticked, unticks FastenCondition and
   * disables it, then clears the current card's pattern. Off the event thread, the final step
   * blocks until the clear has run.
   */
  void setDefaults() {
    SwingHelper.SetEnabled(StartSearch, true);
    SwingHelper.SetEnabled(StopSearch, true);
    SwingHelper.SetEnabled(StopSearch, true);
    SwingHelper.SetSelected(FastenCondition, false);
    SwingHelper.SetSelected(AscendDescend, false);
    SwingHelper.SetSelected(Sync, true);
    SwingHelper.SetSelected(AllOrders, false);
    checkboxEnable(FastenCondition, false);
    setSearchPattern("");
  }

  /**
   * Climbs to the top-level container. A Swing root is revalidated and repainted, and any other
   * root, such as a window, is validated. Any exception, including the null parent case, is
   * ignored.
   */
  void refresh() {
    try {
      Container c = MainHolderPanel.getParent();
      while (c.getParent() != null) {
        c = c.getParent();
      }
      if (c instanceof JComponent) {
        JComponent jc = (JComponent) c;
        jc.revalidate();
        jc.repaint();
      } else {
        c.validate();
      }
    } catch (Exception ee) {
    }
  }

  public void updateSizes() {
  }

  /**
   * Synchronized together with confideCallback, so the callback it reads is the one last confided.
   * The callback receives code 3, the source "SearchDesk" and the newly shown field, or null for
   * an unknown card name.
   */
  synchronized void showCard(String cardname) {
    CardName = cardname;
    InputHolderPanel.showCard(CardName);
    Component c = null;
    if (CardName.equals("text")) {
      c = TextToSearchFor;
    } else if (CardName.equals("datetime")) {
      c = DateTimeToSearchFor;
    } else if (CardName.equals("date")) {
      c = DateToSearchFor;
    }
    if (Callback != null) {
      Callback.callback(3, "SearchDesk", c);
    }
  }

  public JPanel getMainPanel() {
    return MainHolderPanel;
  }
  
  /**
   * Affects only the card shown now; the hidden cards keep their own enabled state.
   */
  void enableSearchPattern(boolean enabled) {
    if (CardName.equals("text")) {
      TextToSearchFor.setEnabled(enabled);
    } else if (CardName.equals("datetime")) {
      DateTimeToSearchFor.setEnabled(enabled);
    } else if (CardName.equals("date")) {
      DateToSearchFor.setEnabled(enabled);
    }
  }

  /**
   * Defaults to true when CardName matches no card.
   */
  boolean isEnabledSearchPattern() {
    boolean retval = true;
    if (CardName.equals("text")) {
      retval = TextToSearchFor.isEnabled();
    } else if (CardName.equals("datetime")) {
      retval = DateTimeToSearchFor.isEnabled();
    } else if (CardName.equals("date")) {
      retval = DateToSearchFor.isEnabled();
    }
    return retval;
  }
  
  void setSearchPatternFocusReceivingEnabled(boolean enabled) {
    if (CardName.equals("text")) {
      TextToSearchFor.setFocusReceivingEnabled(enabled);
    } else if (CardName.equals("datetime")) {
      DateTimeToSearchFor.setFocusReceivingEnabled(enabled);
    } else if (CardName.equals("date")) {
      DateToSearchFor.setFocusReceivingEnabled(enabled);
    }
  }
  
  void setSearchPatternEditableState(boolean enabled) {
    if (CardName.equals("text")) {
      TextToSearchFor.setEditableState(enabled);
    } else if (CardName.equals("datetime")) {
      DateTimeToSearchFor.setEditableState(enabled);
    } else if (CardName.equals("date")) {
      DateToSearchFor.setEditableState(enabled);
    }
  }  

  /**
   * Returns an empty string when CardName matches no card.
   */
  String getSearchPattern() {
    String retval = new String();
    if (CardName.equals("text")) {
      retval = TextToSearchFor.getTheText();
    } else if (CardName.equals("datetime")) {
      retval = DateTimeToSearchFor.getTheText();
    } else if (CardName.equals("date")) {
      retval = DateToSearchFor.getTheText();
    }
    return retval;
  }

  /**
   * On the event thread the pattern is set directly. Otherwise invokeAndWait blocks the caller
   * until the set is done, and an interrupt or a failure inside the task opens an error window
   * anchored to the main panel.
   */
  void setSearchPattern(String text) {
    if (SwingUtilities.isEventDispatchThread()) {
      setSearchPattern_(text);
    } else {
      final String text_ = text;
      Runnable r = new Runnable() {
        public void run() {
          setSearchPattern_(text_);
        }
      };
      try {
        SwingUtilities.invokeAndWait(r);
      } catch (Exception e) {
        AppAssistant.ErrorWindow(getMainPanel(), e);
      }
    }
  }

  /**
   * An IllegalStateException from a field setter is dropped, so that field keeps its previous
   * content.
   */
  private void setSearchPattern_(String text) {
    try {
      if (CardName.equals("text")) {
	      TextToSearchFor.setText(text);
      } else if (CardName.equals("datetime")) {
	      DateTimeToSearchFor.setTimestampString(text);
      } else if (CardName.equals("date")) {
	      DateToSearchFor.setTimestampString(text);
      }
    } catch (IllegalStateException e) {
    }
  }

  void requestFocusOnSearchPattern() {
    if (CardName.equals("text")) {
      TextToSearchFor.requestFocus();
    } else if (CardName.equals("datetime")) {
      DateTimeToSearchFor.requestFocus();
    } else if (CardName.equals("date")) {
      DateToSearchFor.requestFocus();
    }
  }

  /**
   * Returns the controller's result unchanged.
   */
  int setSearchOrder(String orderfieldname) {
    return Controller.setSearchOrder(orderfieldname);
  }

  String getSearchOrder() {
    return Controller.getSearchOrder();
  }

  public SearchDeskModel getModel() {
    return Model;
  }
}
