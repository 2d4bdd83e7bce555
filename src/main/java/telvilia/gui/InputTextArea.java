/*
 * Wraps a word-wrapping JTextArea in a scroll pane inside a panel, and forwards the usual text,
 * selection, focus, tooltip and name calls to that inner area. Focus changes make the text bold
 * and recolor it from a shared static palette, which forUpdateUI rebuilds from a fresh JTextField
 * whenever the look and feel changes. activateFullScreenEditing adds read and write popup menus
 * (run by AL, shown by MA) and the Alt+Left, Alt+Up and Alt+Down keys. Alt+Left runs F, which
 * copies the text into a new InputTextArea inside one modal dialog shared by all instances and
 * writes it back when the close button is pressed. Ass is set only by activation, and F reads it,
 * so activation must come before the dialog is first opened.
 */
package telvilia.gui;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.undo.UndoManager;

import telvilia.ext.client.AppAssistant;
import telvilia.ext.client.SwingHelper;
import telvilia.util.UTIL_;

public class InputTextArea extends JPanel implements
  InputField, ComponentOnPanel{

  /**
   * Default size arguments for the no-argument constructor. They reach GUI_.CreateScrollPane as
   * its x and y values.
   */
  protected final static int X_PERCENT = 40;
  protected final static int Y_PERCENT = 20;

  /**
   * Read and written only under Lock, through isFocused and setIsFocused. JTA.updateUI reads it to
   * choose between the focused and unfocused colors.
   */
  protected boolean IsFocused = false;
  /**
   * With DescText, decides which wait message TextArea_focusGained shows for an editable area.
   * Nothing in this class sets either field.
   */
  protected boolean EmptyForbidden = false;
  protected String DescText = null;
  /**
   * Returned by the isFocusable and isFocusTraversable overrides of the panel. The inner text
   * area's own focusability is not changed by it.
   */
  protected boolean IsFocusReceivingEnabled = true;
  /**
   * When false, editable areas use the GUI_ FLIP_STARTED colors on both focus gain and loss.
   * setEditableState turns it back to true.
   */
  protected boolean IsDefaultColors = true;
  protected boolean IsFocusColoring = true;
  protected boolean IsFocusBolding = true;
  /**
   * This class's own editability flag. The popup choice, the undo menu items and the colors all
   * read it rather than JTextArea.isEditable.
   */
  protected boolean EditableState = true;
  
  /**
   * Assigned by createTextArea at the start of every constructor, before any listener or color is
   * applied to it.
   */
  protected JTextArea TextArea = null;
  /**
   * Both are set only by activateFullScreenEditing_. F dereferences Ass, so opening the dialog
   * before activation fails.
   */
  protected AppAssistant Ass = null;
  protected String Title = null;
  /**
   * Both stay null until activation. updateUI checks for null before refreshing them.
   */
  protected PopupMenu WritePopup, ReadPopup;
  
	/**
	 * One modal dialog is shared by every instance. createDialog makes it lazily, and DialogReady
	 * records that under the class lock.
	 */
	private static boolean DialogReady = false;
  private static JDialog Dialog = null;
  protected JScrollPane ScrollPanel;

  /**
   * Only stored and returned here. Both customize methods switch it off.
   */
  private boolean IsFullSelEnabled = true;
  
  /**
   * Created by GUI_.ActivateUndoRedo for TextArea. It is shared with the AL and MA instances built
   * for the popup menus.
   */
  private UndoManager Undo = null;
  
  private Object Lock = new Object();

  /**
   * Static, so one palette serves every instance. The initial values come from GUI_, and
   * forUpdateUI overwrites them from the current look and feel.
   */
  protected static Color FG_NOTFOCUSED,
    BG_NOTFOCUSED,
    FG_FOCUSED,
    BG_FOCUSED,
    FG_FOCUSED_NOT_EDITABLE,
    BG_FOCUSED_NOT_EDITABLE,
    FG_DISABLED,
    BG_DISABLED,
    BG_COLOR,
    FG_COLOR;
  /**
   * The current look and feel's default text field font. Focus loss restores its style, and
   * JTA.updateUI restores the whole font.
   */
  protected static Font ORIG_FONT;
  static {
    // When forUpdateUI runs its task directly, all eight of these are overwritten at once. When it
    // hands the task to the event dispatch thread, these GUI_ values may stay in effect until the
    // task runs.
    FG_NOTFOCUSED = GUI_.FG_NOTFOCUSED;
    BG_NOTFOCUSED = GUI_.BG_NOTFOCUSED;
    FG_FOCUSED = GUI_.FG_FOCUSED;
    BG_FOCUSED = GUI_.BG_FOCUSED;
    FG_FOCUSED_NOT_EDITABLE = GUI_.FG_FOCUSED_NOT_EDITABLE;
    BG_FOCUSED_NOT_EDITABLE = GUI_.BG_FOCUSED_NOT_EDITABLE;
    FG_DISABLED = GUI_.FG_DISABLED;
    BG_DISABLED = GUI_.BG_DISABLED;
    forUpdateUI();
  }
    
  /**
   * Sizes the scroll pane at 40 by 20 through GUI_.CreateScrollPane.
   */
  public InputTextArea(){
    this(X_PERCENT, Y_PERCENT);
  }
  
  /**
   * Builds the normal area, then adds the popup menus and full-screen dialog at the default 80% by
   * 80%. That activation is queued through SwingHelper onto the event dispatch thread.
   */
  public InputTextArea(
    final AppAssistant ass,
    final String translatedtitle){
      // to be constructed in the normal way...
      this();
      // ..and then activating the fullscreen option 
      activateFullScreenEditing(ass, translatedtitle);
    // The arguments are an accessible name, an accessible description and an identifier for this
    // component.
    ass.setAccessibility(
      this,
      "Szövegdoboz", 
      "Szövegdoboz teljes képernyős megjelenítéssel",
      "telvilia.gui.InputTextArea");
  }
      
  /**
   * x and y are passed on as the scroll pane size. If either is negative, SwingHelper's default
   * scroll pane is used. createTextArea must come first because every following step uses
   * TextArea.
   */
  public InputTextArea(int x,
    int y){
    super(new BorderLayout());
    createTextArea();
    TextArea.addFocusListener(
      new FocusListener(){
        public void focusGained(FocusEvent e){
          TextArea_focusGained(e);
        }
        
        public void focusLost(FocusEvent e){
          TextArea_focusLost(e);
        }
      }
    );
    // Wraps lines at word boundaries. F copies both of these flags onto its full-screen copy.
    TextArea.setLineWrap(true);
    TextArea.setWrapStyleWord(true);
    Undo = GUI_.ActivateUndoRedo(TextArea);
    
    // setFocusReceivingEnabled also calls setRequestFocusEnabled, and it stores the flag that
    // isFocusable returns.
    setRequestFocusEnabled(true);
    setFocusReceivingEnabled(true);
    
    // Starts with the unfocused palette. The focus listener above switches colors from then on.
    TextArea.setForeground(FG_NOTFOCUSED);
    TextArea.setBackground(BG_NOTFOCUSED);
    // Example: the no-argument path passes (40, 20) and gets GUI_.CreateScrollPane(TextArea, 40,
    // 20). A call with (-1, 0) falls to SwingHelper.CreateJScrollPane instead.
    if(x > -1 && y > -1) ScrollPanel = GUI_.CreateScrollPane(TextArea, x, y);
    else ScrollPanel = SwingHelper.CreateJScrollPane(TextArea);
    super.add(ScrollPanel, BorderLayout.CENTER);
  } 

  /**
   * Same setup as the (x, y) constructor, except the caller supplies the scroll pane. The text
   * area becomes that pane's viewport view, replacing whatever view it had.
   */
  public InputTextArea(
        JScrollPane scrollpane
        ){
        super(new BorderLayout());
        createTextArea();
        TextArea.addFocusListener(
            new FocusListener(){
                public void focusGained(FocusEvent e){
                    TextArea_focusGained(e);
                }

                public void focusLost(FocusEvent e){
                    TextArea_focusLost(e);
                }
            }
        );
        TextArea.setLineWrap(true);
        TextArea.setWrapStyleWord(true);
        Undo = GUI_.ActivateUndoRedo(TextArea);

        setRequestFocusEnabled(true);
        setFocusReceivingEnabled(true);

        TextArea.setForeground(FG_NOTFOCUSED);
        TextArea.setBackground(BG_NOTFOCUSED);

		ScrollPanel = scrollpane;
		ScrollPanel.getViewport().setView(TextArea);
        super.add(ScrollPanel, BorderLayout.CENTER);
    }
  
  /**
   * JTA keeps a reference to this owner so its updateUI can read the owner's focus, editable and
   * coloring state.
   */
  protected void createTextArea(){
    TextArea = new JTA(/*to be updated it using the proper LaF colors*/this);
  }
  
  
  /**
   * A null title throws NullPointerException from the String constructor.
   */
  public void setFullScreenTitle(String translatedtitle){
    Title = new String(translatedtitle);
  }

  /**
   * Uses 80% of the screen in both directions for the dialog.
   */
  public void activateFullScreenEditing(AppAssistant ass, String translatedtitle){
    activateFullScreenEditing(ass, translatedtitle, 80, 80);
  }
  
  // the activation itself runs on the event dispatch thread
  public void activateFullScreenEditing(
    final AppAssistant ass,
    final String translatedtitle,
    final int xpercent,
    final int ypercent){
      Runnable r = null;
      r = new Runnable(){
        public void run(){
          InputTextArea.this.activateFullScreenEditing_(
            ass, translatedtitle, xpercent, ypercent
          );
        }
      };
      // Both menus, their listeners and the key listener are built on the event dispatch thread.
      // They therefore may not exist yet when this method returns.
      SwingHelper.RunOnEventDispatchThread(r);
    }

  /**
   * Stores Ass and Title, then builds the write and read popups and attaches the mouse and key
   * listeners that use them. Each call adds another mouse listener and key listener to TextArea.
   */
  protected void activateFullScreenEditing_(
      final AppAssistant ass,
      final String translatedtitle,
      final int xpercent,
      final int ypercent){
    Ass = ass;
    Title = new String(translatedtitle);
    
    // AL acts directly on TextArea and Undo. One F, sized by the given percentages, serves both
    // menu items and the Alt+Left key.
    final AL actionlistener = new AL(TextArea, Undo);
    final InputTextArea.F actionlistenerfullscreen = new InputTextArea.F(xpercent, ypercent);
    
    // the "write" menu (text editing):
    WritePopup = new PopupMenu();
    // The full-screen item is placed first in the write menu. Its Alt+Left accelerator only
    // matches the key listener below, which handles that key itself.
    JMenuItem item1 = new JMenuItem(
      ass.translateIt("szerkesztés teljes képernyőn")
    );
    item1.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.ALT_MASK));
    ass.setAccessibility(
      item1, 
      "szerkesztés szövegként", 
      "szerkesztés szövegként menüpont",
      "telvilia.gui.InputTextArea#TextEditPopupMenuItem"
    );
    item1.addActionListener(actionlistenerfullscreen);
    //and only this extra menu item in this case 
    WritePopup.add(item1);
    // Appends the clipboard, undo and size items. For this class, the undo items depend on
    // EditableState at this moment. Changing editability later does not add or remove them;
    // ActualizeEnrichedPopup only enables or disables the items that exist.
    EnrichMenu(
      WritePopup,
      this,
      actionlistener,
      Undo,
      ass
    );
    // the "read" menu (text viewing):
    ReadPopup = new PopupMenu();
    JMenuItem item2 = new JMenuItem(
      ass.translateIt("megtekintés teljes képernyőn")
    );
    item2.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.ALT_MASK));
    ass.setAccessibility(
      item2, 
      "megtekintés szövegként", 
      "megtekintés szövegként menüpont",
      "telvilia.gui.InputTextArea#TextViewPopupMenuItem"
    );
    item2.addActionListener(actionlistenerfullscreen);
    //and only this extra menu item in this case 
    ReadPopup.add(item2);
    EnrichMenu(
      ReadPopup,
      this,
      actionlistener,
      Undo,
      ass
    );
    
    // and the listeners
      //popup menu
    TextArea.addMouseListener(new MA(TextArea, this, ReadPopup, WritePopup, Undo));
      //enlarge/diminish, and the "full screen" option alt+left
    TextArea.addKeyListener(new KeyAdapter(){
      // Alt+Left opens the dialog through a synthetic ActionEvent. Alt+Up and Alt+Down change the
      // font size by 2 points. Any exception is swallowed, so a failing shortcut leaves the area
      // unchanged.
      public void keyPressed(KeyEvent e){
        try{
          //alt+left
          if(e.getKeyCode() == KeyEvent.VK_LEFT && e.isAltDown()){
            actionlistenerfullscreen.actionPerformed(
              new ActionEvent(TextArea, 0, "")
            );
          }else if(e.getKeyCode() == KeyEvent.VK_UP && e.isAltDown()){
            actionlistener.dispatchShortcutKeys("enlarge");
          }else if(e.getKeyCode() == KeyEvent.VK_DOWN && e.isAltDown()){
            actionlistener.dispatchShortcutKeys("diminish");
          }
        }catch(Exception exc){}
      }
    });
  }
  
    // these menu items are installed into both the "Read" (text viewing)
      //and the "Write" (text editing) popup menus
  static void EnrichMenu(
    PopupMenu popupmenu,
    /*for the infamous EditableState*/InputField infi,
    ActionListener actionlistener,
    UndoManager undomanager,
    AppAssistant assistant
    ){
    // Items are added in a fixed order: copy, paste, cut, select all, then optional undo and redo,
    // then optional enlarge and diminish. Their action command strings are what AL and
    // ActualizeEnrichedPopup match on, so all three must stay in step.
    JMenuItem item = new JMenuItem(assistant.translateIt("másol"));
    // The menu shortcut mask is the platform's usual command modifier, so the accelerator follows
    // the platform.
    item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
    item.setActionCommand("copy");
    item.addActionListener(actionlistener);
    popupmenu.add(item);
    
    item = new JMenuItem(assistant.translateIt("beilleszt"));
    item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
    item.setActionCommand("paste");
    item.addActionListener(actionlistener);
    popupmenu.add(item);
    
    item = new JMenuItem(assistant.translateIt("kivág"));
    item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
    item.setActionCommand("cut");
    item.addActionListener(actionlistener);
    popupmenu.add(item);
    
    item = new JMenuItem(assistant.translateIt("mindet kiválaszt"));
    item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
    item.setActionCommand("selectall");
    item.addActionListener(actionlistener);
    popupmenu.add(item);
    
    //the undo-redo items are added only for editable sources
    // (and only when the undo manager is not null)
    boolean addundo = false;
    // addundo is the area's current editable state for an InputTextArea and true for an
    // InputTextField. For any other InputField it stays false.
    if(infi instanceof InputTextArea){
      addundo = infi.isEditableState();
    }else if(infi instanceof InputTextField){
      addundo = true;
    }
    // Without an undo manager, no undo or redo item is added. That is why ActualizeEnrichedPopup
    // can call canUndo without a null check.
    if(undomanager != null && addundo){
      item = new JMenuItem(assistant.translateIt("visszavon"));
      item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
      item.setActionCommand("undo");
      item.addActionListener(actionlistener);
      popupmenu.add(item);
      item = new JMenuItem(assistant.translateIt("mégis"));
      item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
      item.setActionCommand("redo");
      item.addActionListener(actionlistener);
      popupmenu.add(item);
    }
    
    // Only text areas get the font size items. Their Alt+Up and Alt+Down accelerators match the
    // key listeners that do the same thing.
    if(infi instanceof InputTextArea){
      item = new JMenuItem(assistant.translateIt("nagyít"));
      item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.ALT_MASK));
      item.setActionCommand("enlarge");
      item.addActionListener(actionlistener);
      popupmenu.add(item);
      
      item = new JMenuItem(assistant.translateIt("kicsinyít"));
      item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.ALT_MASK));
      item.setActionCommand("diminish");
      item.addActionListener(actionlistener);
      popupmenu.add(item);
    }
  }

  /**
   * Rebuilds the clipboard and undo accelerators with the current menu shortcut mask after a look
   * and feel change. Every JMenuItem this class adds has an accelerator, so oldkeystroke is not
   * null for them.
   */
  private void updatePopupMenuAccelerators(
        PopupMenu popupmenu
        ){
        MenuElement[] elements = popupmenu.getSubElements();
        for(int i = 0; i < elements.length; i++){
            if(elements[i] instanceof JMenuItem){
                JMenuItem menuitem = (JMenuItem)elements[i];
                KeyStroke oldkeystroke = menuitem.getAccelerator();
                int keycode = oldkeystroke.getKeyCode();
                // Example: a copy item's C keeps its key code and gets the current shortcut mask.
                // The enlarge item's VK_UP is not in this list, so its Alt mask is kept.
                if(keycode == KeyEvent.VK_C || 
                    keycode == KeyEvent.VK_V || 
                    keycode == KeyEvent.VK_X || 
                    keycode == KeyEvent.VK_A || 
                    keycode == KeyEvent.VK_Z || 
                    keycode == KeyEvent.VK_Y){
                    KeyStroke newkeystroke = KeyStroke.getKeyStroke(
                        oldkeystroke.getKeyCode(), 
                        Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()
                    );
                    menuitem.setAccelerator(newkeystroke);
                }
            }
        }        
    }
    
    /**
     * Enables each item from the current selection, the current editability and the undo history
     * just before the menu is shown. Every component of the menu is cast to JMenuItem, so the menu
     * may hold nothing else.
     */
    static void ActualizeEnrichedPopup(
    PopupMenu popupmenu,
    javax.swing.text.JTextComponent jtc,
    InputField infi,
    UndoManager undomanager
    ){
      // The selection counts as present only when UTIL_.Empty rejects the selected text.
      boolean isselected = !UTIL_.Empty(jtc.getSelectedText());
      int n = popupmenu.getComponentCount();
      JMenuItem item;
      String s;
      for(int i = 0; i < n; i++){
        item = (JMenuItem)popupmenu.getComponent(i);
        s = item.getActionCommand();
        // Example: a read-only area with a selection gets copy enabled and both paste and cut
        // disabled. Items with other commands, such as enlarge, keep whatever state they had.
        if(s.equals("copy")){
          item.setEnabled(isselected);
        }else if(s.equals("paste")){
          item.setEnabled(infi.isEditableState());
        }else if(s.equals("cut")){
          item.setEnabled(infi.isEditableState() && isselected);
        }else if(s.equals("selectall")){
          item.setEnabled(true);
        }else if(s.equals("undo")){
          item.setEnabled(undomanager.canUndo());
        }else if(s.equals("redo")){
          item.setEnabled(undomanager.canRedo());
        }
      }
    }
    
  
  /**
   * Returns false if reading under the lock throws.
   */
  public boolean isFocused(){
    boolean retval = false;
    try{
      synchronized(Lock){ retval = IsFocused; }
    }catch(Exception e){}
    
    return retval;
  }
  
  
  public void setIsFocused(boolean flag){ synchronized(Lock){ IsFocused = flag; } }
  
  
  /**
   * Stores the flag read by isFocusable and isFocusTraversable, then updates request-focus for the
   * panel to match.
   */
  public void setFocusReceivingEnabled(boolean enabled){
      IsFocusReceivingEnabled = enabled;
      setRequestFocusEnabled(enabled);
  }
  
  public boolean isFocusTraversable(){ return IsFocusReceivingEnabled; } 

  public boolean isFocusable(){ 
      return IsFocusReceivingEnabled; 
  }
  
  /**
   * Returns the inner area, which is the component that actually receives focus, keys and mouse
   * input.
   */
  public Component getRealComponent(){ return TextArea; }
  public JScrollPane getScrollPane(){
      return ScrollPanel;
  }
  
    /**
     * Runs on the caller's thread, unlike customizeToEdit. Switching focus coloring off puts the
     * look and feel's plain colors on the area.
     */
    public void customizeToViewOnly(){
        setEditable(false);
        enableFocusChangeColoring(false);
        setFullSelectionOnFocusGainedEnabled(false);
    }
    
    /**
     * Applied on the event dispatch thread. Unlike the view-only setup, it also turns line
     * wrapping off.
     */
    public void customizeToEdit(){
        Runnable r = new Runnable(){
            public void run(){
                setEditable(true);
                enableFocusChangeColoring(false);
                setFullSelectionOnFocusGainedEnabled(false);
                setLineWrap(false);
            }
        };
        SwingHelper.RunOnEventDispatchThread(r);
    }
    
    
    public void setFullSelectionOnFocusGainedEnabled(boolean enabled){
        IsFullSelEnabled = enabled;
    }
    
    public boolean getFullSelectionOnFocusGainedEnabled(){
        return IsFullSelEnabled;
    }
    
  /**
   * Applies the bold font, records the focus and recolors the area, then sets the wait message for
   * editable areas.
   */
  private void TextArea_focusGained(FocusEvent e){
    if(IsFocusBolding){
      // Keeps the font's name and size and forces bold. Example: a 12-point plain font becomes
      // 12-point bold, and focusLost gives it ORIG_FONT's style again.
      Font oldFont = TextArea.getFont();
      Font newFont = new Font(
        oldFont.getName(),
        Font.BOLD,
        oldFont.getSize()
      );
      TextArea.setFont(newFont);
    }
    
    setIsFocused(true);
    // Editable areas with default colors get FG_FOCUSED and BG_FOCUSED. Editable areas without
    // default colors get the GUI_ FLIP_STARTED colors. Read-only areas get the not-editable
    // colors.
    if(IsFocusColoring){
          if(isEditableState()){
                if(IsDefaultColors){
                    TextArea.setForeground(FG_FOCUSED);
                    TextArea.setBackground(BG_FOCUSED);
                }else{
                  TextArea.setForeground(GUI_.FG_FLIP_STARTED);
                  TextArea.setBackground(GUI_.BG_FLIP_STARTED);
                }
          }else{
                TextArea.setForeground(FG_FOCUSED_NOT_EDITABLE);
                TextArea.setBackground(BG_FOCUSED_NOT_EDITABLE);

        }
    }
    
    // Messages are shown only for editable areas. A mandatory field gets a message, and DescText
    // fills its {0} placeholder when UTIL_.Empty rejects it. Otherwise any pending wait message is
    // cleared.
    if(isEditableState()){
      if(EmptyForbidden){
        if(UTIL_.Empty(DescText))
          AppAssistant.WaitMessage(
            "Kötelezően kitöltendő !",
            10
          );
        else{
          Object[] args = {DescText};
          AppAssistant.WaitMessage(
            "{0} kötelezően kitöltendő !",
            10,
            args
          );
        }
      }else{
        AppAssistant.ClearWaitMessage();
      }
    }
    
    // full selection on focus gain is intentionally not performed
    if(getFullSelectionOnFocusGainedEnabled() && !isEmpty()){
    }
  }
  
  /**
   * Mirrors focusGained. Only editable areas with default colors actually change color here; the
   * other two cases set the same colors they had while focused.
   */
  private void TextArea_focusLost(FocusEvent e){
    if(IsFocusBolding){
      Font oldFont = TextArea.getFont();
      // Restores ORIG_FONT's style while keeping the current name and size. This keeps any enlarge
      // or diminish change made while focused.
      Font newFont = new Font(
        oldFont.getName(),
        ORIG_FONT.getStyle(),
        oldFont.getSize()
      );
      TextArea.setFont(newFont);
    }
    
    setIsFocused(false);
    
    if(IsFocusColoring){
          if(isEditableState()){
                if(IsDefaultColors){
                    TextArea.setForeground(FG_NOTFOCUSED);
                    TextArea.setBackground(BG_NOTFOCUSED);
                }else{
                  TextArea.setForeground(GUI_.FG_FLIP_STARTED);
                  TextArea.setBackground(GUI_.BG_FLIP_STARTED);
                }
          }else{
                TextArea.setForeground(FG_FOCUSED_NOT_EDITABLE);
                TextArea.setBackground(BG_FOCUSED_NOT_EDITABLE);
        }
    }
  }

  
  /**
   * Performs no check, so any content, including empty, is accepted.
   */
  public boolean isValidContent(){
    return true;
  }
  
  public boolean isEditableState(){ return EditableState; }

  
  /**
   * Besides setting the flag and the inner area's editability, this switches default colors back
   * on. That resets IsDefaultColors and applies the unfocused or not-editable palette.
   */
  public void setEditableState(boolean flag){
    EditableState = flag;
    SwingHelper.SetEditable(TextArea, flag);
    enableDefaultColors(true);
  }

    //wrapper method
  public void setEditable(boolean flag){ setEditableState(flag); }

  
  //-- javax.swing.text.JTextComponent emulation
  
  public void setText(String text){
     // After replacing the text, the caret moves to 0 so the view starts at the top.
     SwingHelper.SetText(TextArea, text);
    setCaretPosition(0);
  }


  /**
   * Returns the raw text. getTheText trims it, and isEmpty treats text made only of whitespace as
   * empty.
   */
  public String getText(){ return TextArea.getText(); }

    
  public String getTheText(){ return getText().trim(); }
  public void setTheText(String text){ setText(text); }

  
    /**
     * The focus calls go to the inner area, because it is the component that takes focus.
     */
    public void requestFocus(){
        TextArea.requestFocus();
    }
    
    public void grabFocus(){
        TextArea.grabFocus();
    }
    
    public void transferFocus(){
        TextArea.transferFocus();
    }
    
    public void setFocusTraversalKeysEnabled(boolean enabled){
        TextArea.setFocusTraversalKeysEnabled(enabled);
    }
    
    /**
     * Once the inner area exists, listeners go to it, so callers hear the same focus events the
     * handlers above see. Before createTextArea runs, they are attached to the panel.
     */
    public void addFocusListener(java.awt.event.FocusListener l){
        if(TextArea == null){
            super.addFocusListener(l);
        }else{
            TextArea.addFocusListener(l);
        }
    }

  /**
   * Recolors the area, then enables or disables it through SwingHelper. super.setEnabled is not
   * called, so the panel itself keeps its own state, and isEnabled reports the inner area.
   */
  public void setEnabled(boolean cond){
    if(IsFocusColoring){
      if(cond){
        if(isEditableState()){
          TextArea.setForeground(FG_NOTFOCUSED);
          TextArea.setBackground(BG_NOTFOCUSED);
        }else{
          TextArea.setForeground(FG_FOCUSED_NOT_EDITABLE);
          TextArea.setBackground(BG_FOCUSED_NOT_EDITABLE);
        }
      }else{
        TextArea.setForeground(FG_DISABLED);
        TextArea.setBackground(BG_DISABLED);
      }
    }else{
      TextArea.setBackground(BG_COLOR);
      TextArea.setForeground(FG_COLOR);
    }
    
    // the main task
    SwingHelper.SetEnabled(TextArea, cond);
  }
  
  
  /**
   * Reports true if reading the inner area throws.
   */
  public boolean isEnabled(){
    boolean enabled = true;
    try{ enabled = TextArea.isEnabled(); }catch(Throwable t){}
    return enabled;
  }
  
  
  public boolean isEmpty(){ return TextArea.getText().trim().length() == 0; }

  
  /**
   * Turning coloring on applies the unfocused palette even while the area has focus. Turning it
   * off applies the look and feel's plain colors.
   */
  public void enableFocusChangeColoring(boolean flag){
    IsFocusColoring = flag;
    if(flag){
      TextArea.setForeground(FG_NOTFOCUSED);
      TextArea.setBackground(BG_NOTFOCUSED);
    }else{
      TextArea.setBackground(BG_COLOR);
      TextArea.setForeground(FG_COLOR);
    }
  }
  
  
  /**
   * Stores the flag that both focus handlers read to decide whether to bold the text.
   */
  public void enableFocusBolding(boolean flag){
    IsFocusBolding = flag;
    Font oldfont = TextArea.getFont();
    Font font = null;
    if(flag){
      font = new Font(
        oldfont.getName(),
        Font.BOLD,
        oldfont.getSize()
      );
    }else{
      font = new Font(
        oldfont.getName(),
        ORIG_FONT.getStyle(),
        oldfont.getSize()
      );
    }
  }

  
  /**
   * Passing false only changes the flag, which the focus handlers read, and leaves the current
   * colors. Passing true applies the unfocused palette or the not-editable palette.
   */
  public void enableDefaultColors(boolean flag){
     IsDefaultColors = flag;
    if(flag){
      if(isEditableState()){
        TextArea.setForeground(FG_NOTFOCUSED);
        TextArea.setBackground(BG_NOTFOCUSED);
      }else{
        TextArea.setForeground(FG_FOCUSED_NOT_EDITABLE);
        TextArea.setBackground(BG_FOCUSED_NOT_EDITABLE);
      }
    }
    revalidate();
    repaint();
  }

  
  public void selectAll(){ TextArea.selectAll(); }
  
  public String getSelectedText(){ return TextArea.getSelectedText(); }
  
  public int getSelectionStart(){ return TextArea.getSelectionStart(); }
  
  public int getSelectionEnd(){ return TextArea.getSelectionEnd(); }
  
  /**
   * Positions are character offsets into the inner area's text, as in JTextComponent.select.
   */
  public void select(int selStart, int selEnd){ TextArea.select(selStart, selEnd); }
  
  
  /**
   * Moves the inner area's caret through SwingHelper.
   */
  public void setCaretPosition(int pos){ SwingHelper.SetCaretPosition(TextArea, pos); }

  //-------------------javax.swing.text.JComponent emulation
  
  public void setToolTipText(String tooltiptext){
    // The tooltip belongs to the inner area because the scroll pane holding it fills the panel's
    // center.
    TextArea.setToolTipText(tooltiptext);
  }
  
  public String getToolTipText(){ return TextArea.getToolTipText(); }
  
  /**
   * Names the inner area, which getName reads back.
   */
  public void setName(String name){ TextArea.setName(name); }
  
  //safety first: falls back to a default name on any failure
  public String getName(){ 
    // Falls back to this default when reading the inner area's name throws.
    String name = "InputTextArea";
    try{ name = TextArea.getName(); }catch(Throwable t){}
    return name;
  }
    
  //-------------------end javax.swing.text.JComponent emulation

  //=========================javax.swing.text.JTextComponent emulation

  //instead of TextArea.getDocument().addDocumentListener(dl) usage
    public Document getDocument(){
        // Returns the inner area's document so listeners can be attached to it directly.
        return TextArea.getDocument();
    }
  
  //==========================end javax.swing.text.JTextComponent emulation
  
  //--------------------java.awt.Component emulation
  
  public void setNextFocusableComponent(Component aComponent){
    // Forwards Swing's next-focusable setting to the inner area, which is the component in the
    // focus cycle.
    TextArea.setNextFocusableComponent(aComponent);
  }
  
  public Component getNextFocusableComponent(){
    return TextArea.getNextFocusableComponent();
  }
  
  //--------------------end java.awt.Component emulation
  
    //javax.swing.JTextArea "backdoor"
  public void setLineWrap(boolean enabled){
    // Lets callers change wrapping on the inner area directly. customizeToEdit uses it to turn
    // wrapping off.
    TextArea.setLineWrap(enabled);
  }
  
  
    // this is always to be applied on the "interior" TextArea
  public void setTheFont(final Font font){
    // Applies the font on the event dispatch thread and swallows any Exception or Error. F uses it
    // to give the copy the original's font.
    try{
        Runnable r = new Runnable(){
            public void run(){
                TextArea.setFont(font);
            }
        };
        SwingHelper.RunOnEventDispatchThread(r);
    }catch(Exception e){
    }catch(Error error){
    }
  }
        
  
  /**
   * Synchronized on the class, like createDialog, so the check and the creation see the same flag.
   */
  private static synchronized boolean isDialogReady(){ return DialogReady; }

	/**
	 * Creates a modal dialog owned by the application frame. Its title stays empty until F.show
	 * sets it.
	 */
	private static synchronized void createDialog(AppAssistant ass){
		Dialog = new JDialog(ass.getApp().getFrame(), "", true);
        Dialog.setName("InputTextArea");
        DialogReady = true;
  }
  
    /**
     * Rebuilds the shared palette, then the panel's UI. The popups are not in the component tree,
     * so their UI and accelerators are refreshed explicitly.
     */
    public void updateUI(){
        forUpdateUI();
        super.updateUI();
        if(WritePopup != null){
            SwingUtilities.updateComponentTreeUI(WritePopup);
            updatePopupMenuAccelerators(WritePopup);
        }
        if(ReadPopup != null){
            SwingUtilities.updateComponentTreeUI(ReadPopup);
            updatePopupMenuAccelerators(ReadPopup);
        }
    }
    
    /**
     * Derives the palette from a new JTextField under the current look and feel. Not-editable and
     * disabled colors equal the plain colors, and ORIG_FONT takes the field's font.
     */
    protected static void forUpdateUI(){
        Runnable r = new Runnable(){
            public void run(){
                JTextField atextfield = new JTextField();
                BG_COLOR = atextfield.getBackground();
                FG_COLOR = atextfield.getForeground();
                FG_FOCUSED_NOT_EDITABLE = FG_COLOR;
                BG_FOCUSED_NOT_EDITABLE = BG_COLOR;
                FG_DISABLED = FG_COLOR;
                BG_DISABLED = BG_COLOR;
                ORIG_FONT = atextfield.getFont();
                
                // InputTextField.UpdateColors gets copies of the plain colors rebuilt from UTIL_'s
                // text form. It returns them in the order focused foreground, focused background,
                // unfocused foreground, unfocused background.
                Color afgcolor = UTIL_.CreateColor(UTIL_.CreateTextFromColor(FG_COLOR));
                Color abgcolor = UTIL_.CreateColor(UTIL_.CreateTextFromColor(BG_COLOR));
                Vector v = InputTextField.UpdateColors(afgcolor, abgcolor);
                FG_FOCUSED = (Color)v.elementAt(0);
                BG_FOCUSED = (Color)v.elementAt(1);
                FG_NOTFOCUSED = (Color)v.elementAt(2);
                BG_NOTFOCUSED = (Color)v.elementAt(3);
            }
        };
        // Runs on the event dispatch thread when GUI_.SUBSTANCE_LAF_USED is set. Otherwise it runs
        // on the calling thread, which includes the static initializer.
        if(GUI_.SUBSTANCE_LAF_USED){
            SwingHelper.RunOnEventDispatchThread(r);
        }else{
            r.run();
        }
    }
    
        /**
         * Returns a listener that opens the full-screen dialog at 80% by 80%. The listener needs
         * Ass to be set by activation.
         */
        public ActionListener createActionListener(){
            return new F();
        }
    
  // opens the text in a modal full screen dialog
  protected class F implements ActionListener{
    /**
     * A new copy is created each time the dialog opens. The previous copy is removed from the
     * content pane.
     */
    protected InputTextArea FullTextArea;
    /**
     * Screen percentages for the new copy's scroll pane and for the dialog size.
     */
    protected int Xpercent, Ypercent;
    
    public F(){ this(80, 80); }
  
    public F(int xpercent, int ypercent){
      Xpercent = xpercent;
      Ypercent = ypercent;
    }
  
    /**
     * Creates the shared dialog if needed, builds an editable or read-only copy of this area with
     * its own undo and menus, installs it in the dialog and shows it modally.
     */
    public void actionPerformed(ActionEvent e){
      if(!InputTextArea.isDialogReady()) InputTextArea.createDialog(InputTextArea.this.Ass);
      
      JPanel holderpanel = new JPanel(new BorderLayout());
      JPanel mainpanel = new JPanel(new BorderLayout());
      JPanel closebuttonpanel = new JPanel(new FlowLayout());
      FullTextArea = new InputTextArea(Xpercent, Ypercent);
      InputTextArea.this.Ass.setAccessibility(
        FullTextArea,
        "szövegdoboz teljes képernyőn", 
        "a szövegdoboz teljes képernyőn",
        "telvilia.gui.InputTextArea#FullTextArea"
      );
      // The copy inherits the original's bolding and coloring flags and its editability.
      FullTextArea.enableFocusBolding(InputTextArea.this.IsFocusBolding);
      FullTextArea.enableFocusChangeColoring(InputTextArea.this.IsFocusColoring);
      if(InputTextArea.this.isEditableState()) FullTextArea.customizeToEdit();
      else FullTextArea.customizeToViewOnly();
      // Copies the wrapping flags, text and font from the original so the copy looks the same.
      FullTextArea.TextArea.setLineWrap(InputTextArea.this.TextArea.getLineWrap());
      FullTextArea.TextArea.setWrapStyleWord(InputTextArea.this.TextArea.getWrapStyleWord());
      FullTextArea.setText(InputTextArea.this.TextArea.getText());
      FullTextArea.setCaretPosition(0);
      FullTextArea.setTheFont(InputTextArea.this.TextArea.getFont());
      
      JButton button1 = ButtonFactory.CreateButton(
        ButtonFactory.NEXT,
        InputTextArea.this.Ass.getApp(),
        "tovább",
        "ezt az ablakot bezáró nyomógomb",
        "telvilia.gui.InputTextArea#CloseButton"      
      );
      // Alt+X triggers the close button through its mnemonic.
      button1.setMnemonic('X');
      closebuttonpanel.add(button1);

      button1.addActionListener(new ActionListener(){
        public void actionPerformed(ActionEvent ee){
          // The edited text goes back to the original only through this button. Closing the dialog
          // another way leaves the original unchanged.
          InputTextArea.this.TextArea.setText(FullTextArea.getText());
          InputTextArea.Dialog.setVisible(false);
          InputTextArea.Dialog.dispose();
        }
      });
      
      mainpanel.add(FullTextArea, BorderLayout.CENTER);
      holderpanel.add(mainpanel, BorderLayout.CENTER);
      holderpanel.add(closebuttonpanel, BorderLayout.SOUTH);
            
      // The dialog is shared and reused, so earlier content is removed before the new panel goes
      // in.
      InputTextArea.Dialog.getContentPane().removeAll();
      InputTextArea.Dialog.getContentPane().setLayout(new BorderLayout());
      InputTextArea.Dialog.getContentPane().add(holderpanel, BorderLayout.CENTER);
      
      
      // The copy gets its own undo manager and action listener. Passing InputTextArea.this to
      // EnrichMenu and MA means the menus and the undo items follow the original's editable state.
      UndoManager undo = GUI_.ActivateUndoRedo(FullTextArea.TextArea);
      JTextArea jta = FullTextArea.TextArea;
      final AL actionlistener = new AL(jta, undo);
      PopupMenu readmenu = new PopupMenu();
      EnrichMenu(
        readmenu,
        InputTextArea.this,
        actionlistener,
        undo,
        InputTextArea.this.Ass
      );
      PopupMenu writemenu = new PopupMenu();
      EnrichMenu(
        writemenu,
        InputTextArea.this,
        actionlistener,
        undo,
        InputTextArea.this.Ass
      );
      jta.addMouseListener(new MA(jta, InputTextArea.this, readmenu, writemenu, undo));
                //enlarge/diminish
          jta.addKeyListener(new KeyAdapter(){
              public void keyPressed(KeyEvent e){
                  try{
                      if(e.getKeyCode() == KeyEvent.VK_UP && e.isAltDown()){
                          actionlistener.dispatchShortcutKeys("enlarge");
                      }else if(e.getKeyCode() == KeyEvent.VK_DOWN && e.isAltDown()){
                          actionlistener.dispatchShortcutKeys("diminish");
                      }
                  }catch(Exception exc){
                  }
              }
          });
      // Uses the title saved at activation or by setFullScreenTitle.
      show(InputTextArea.this.Title);
    }
  
    public void show(String title){
        Frame frame = InputTextArea.this.Ass.getApp().getFrame();
        if(frame != null){
            Dimension
                screensize_ = frame.getSize();
            int
                x_ = screensize_.width * ((100 - Xpercent) / 2) / 100, 
                y_ = screensize_.height * ((100 - Ypercent) / 2) / 100;
            frame.getLocationOnScreen();
        }
        
        // pack lays out the content, and the size is then replaced by the computed one.
        InputTextArea.Dialog.pack();
    int X = Xpercent, Y = Ypercent;
        Dimension screensize = Toolkit.getDefaultToolkit().getScreenSize();
    // Width is the given percentage of screen width, capped at 90% of the frame width, or at 640
    // when there is no frame. Example: a 1920-wide screen at 80% gives 1536, and a 1200-wide frame
    // caps it at 1080.
    int x = screensize.width * X / 100;
        if(InputTextArea.this.Ass.getApp().getFrame() != null){
            int max = (int)(0.9 * (double)(InputTextArea.this.Ass.getApp().getFrame().getSize().width));
            if (x > max) {
                // at most 90% of the frame width
                x = max;
            }
        }else{
            if(x > 640){
                x = 640;
            }
        }
        // Height is not capped. Example: a 1080-high screen at 80% gives 864.
        int y = screensize.height * Y / 100;
        Dimension d = new Dimension(x, y);

        InputTextArea.Dialog.setSize(d);
        InputTextArea.Dialog.setTitle(title);
        
        // Centers the dialog over the application frame.
        InputTextArea.Dialog.setLocationRelativeTo(
            InputTextArea.this.Ass.getApp().getFrame()
        );
        
        InputTextArea.Dialog.dispose();
        
        // Dialog.show blocks this thread until the modal dialog closes, so a separate thread waits
        // briefly and then requests focus for the copy.
        Runnable r = new Runnable(){
          public void run(){
            UTIL_.LittleSleep(200);
            FullTextArea.requestFocus();
          }
        };
        Thread t = new Thread(r);
        t.start();
        // Blocks until the close button hides the dialog.
        InputTextArea.Dialog.show();
      }
  }


  /**
   * actionPerformed goes through performCommand, which calls the text component and undo manager directly.
   * Exceptions from menu actions go to UTIL_.RunExc.
   */
  public static class AL implements ActionListener{
    /**
     * The component whose clipboard, selection and font these commands act on.
     */
    protected JTextComponent JTC;
    protected UndoManager UndoManager;
    /**
     * Created lazily by pressShortcutKeysWithRobot and reused afterwards.
     */
    private Robot robot = null;
    
    public AL(JTextComponent jtc, UndoManager undomanager){ JTC = jtc; UndoManager = undomanager; }
  
    /**
     * The command string is the menu item's action command, such as copy or undo.
     */
    public void actionPerformed(ActionEvent e){
      String s = e.getActionCommand();
      try{
        performCommand(s);
      }catch(Exception exc){ UTIL_.RunExc(exc); }
    }
  
      // emulates the shortcut keys by dispatching key events
      void dispatchShortcutKeys(String s){
        // Clipboard, selection and undo commands post a synthetic key press and release to JTC
        // with the shortcut mask, so its own key bindings do the work. The size commands change
        // the font directly.
        int modifiers = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        if(s.equals("copy")){
          JTC.dispatchEvent(new KeyEvent(JTC, KeyEvent.KEY_PRESSED,System.currentTimeMillis(),
          modifiers, KeyEvent.VK_C, 'c'));

          // a short pause between the press and release events
          UTIL_.LittleSleep(10);
          JTC.dispatchEvent(new KeyEvent(JTC, KeyEvent.KEY_RELEASED,System.currentTimeMillis(),
          modifiers, KeyEvent.VK_C, 'c'));
          
        }else if(s.equals("paste")){
          JTC.dispatchEvent(new KeyEvent(JTC, KeyEvent.KEY_PRESSED,System.currentTimeMillis(),
          modifiers, KeyEvent.VK_V, 'v'));
          UTIL_.LittleSleep(10);
          JTC.dispatchEvent(new KeyEvent(JTC, KeyEvent.KEY_RELEASED,System.currentTimeMillis(),
          modifiers, KeyEvent.VK_V, 'v'));
        }else if(s.equals("cut")){
          JTC.dispatchEvent(new KeyEvent(JTC, KeyEvent.KEY_PRESSED,System.currentTimeMillis(),
          modifiers, KeyEvent.VK_X, 'x'));
          UTIL_.LittleSleep(10);
          JTC.dispatchEvent(new KeyEvent(JTC, KeyEvent.KEY_RELEASED,System.currentTimeMillis(),
          modifiers, KeyEvent.VK_X, 'x'));
        }else if(s.equals("selectall")){
          JTC.dispatchEvent(new KeyEvent(JTC, KeyEvent.KEY_PRESSED,System.currentTimeMillis(),
          modifiers, KeyEvent.VK_A, 'a'));
          UTIL_.LittleSleep(10);
          JTC.dispatchEvent(new KeyEvent(JTC, KeyEvent.KEY_RELEASED,System.currentTimeMillis(),
          modifiers, KeyEvent.VK_A, 'a'));
        }else if(s.equals("undo")){
          JTC.dispatchEvent(new KeyEvent(JTC, KeyEvent.KEY_PRESSED,System.currentTimeMillis(),
          modifiers, KeyEvent.VK_Z, 'z'));
          UTIL_.LittleSleep(10);
          JTC.dispatchEvent(new KeyEvent(JTC, KeyEvent.KEY_RELEASED,System.currentTimeMillis(),
          modifiers, KeyEvent.VK_Z, 'z'));
        }else if(s.equals("redo")){
          JTC.dispatchEvent(new KeyEvent(JTC, KeyEvent.KEY_PRESSED,System.currentTimeMillis(),
          modifiers, KeyEvent.VK_Y, 'y'));
          UTIL_.LittleSleep(10);
          JTC.dispatchEvent(new KeyEvent(JTC, KeyEvent.KEY_RELEASED,System.currentTimeMillis(),
          modifiers, KeyEvent.VK_Y, 'y'));
        }else if(s.equals("enlarge")){
          // Example: a 12-point font becomes 14-point with the same name and style.
          Font oldfont = JTC.getFont();
          JTC.setFont(
            new Font(
              oldfont.getName(),
              oldfont.getStyle(),
              oldfont.getSize() + 2
            )
          );
        }else if(s.equals("diminish")){
          // Example: a 12-point font becomes 10-point. No lower limit is checked.
          Font oldfont = JTC.getFont();
          JTC.setFont(
            new Font(
              oldfont.getName(),
              oldfont.getStyle(),
              oldfont.getSize() - 2
            )
          );
        }
      }
  
      /**
       * Changes the font directly for the size commands. Other commands press and release only the
       * stroke's key code through a Robot, whose events go to whichever window has system focus.
       */
      void pressShortcutKeysWithRobot(String s) throws AWTException{
        KeyStroke keystroke = null;
        int keycode = 0;
        if(robot == null) robot = new Robot();

        if(s.equals("enlarge")){
          try{
            Font oldfont = JTC.getFont();
            JTC.setFont(
              new Font(
                oldfont.getName(),
                oldfont.getStyle(),
                oldfont.getSize() + 2
              )
            );
          }catch(Exception e){}
          return;
        }else if(s.equals("diminish")){
          try{
            Font oldfont = JTC.getFont();
            JTC.setFont(
              new Font(
                oldfont.getName(),
                oldfont.getStyle(),
                oldfont.getSize() - 2
              )
            );
          }catch(Exception e){}
          return;
        }else if(s.equals("copy")){
          keystroke = KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
        }else if(s.equals("paste")){
          keystroke = KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
        }else if(s.equals("cut")){
          keystroke = KeyStroke.getKeyStroke(KeyEvent.VK_X, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
        }else if(s.equals("selectall")){
          keystroke = KeyStroke.getKeyStroke(KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
        }else if(s.equals("undo")){
          keystroke = KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
        }else if(s.equals("redo")){
          keystroke = KeyStroke.getKeyStroke(KeyEvent.VK_Y, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
        }
        keycode = keystroke.getKeyCode();
        robot.keyPress(keycode);
        robot.delay(10);
        robot.keyRelease(keycode);
      }
      
      /**
       * Calls the text component and the undo manager directly. Undo and redo are checked with
       * canUndo and canRedo first, and unknown commands do nothing.
       */
      void performCommand(String s){
        Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        if(s.equals("copy")){
          JTC.copy();
        }else if(s.equals("paste")){
          JTC.paste();
        }else if(s.equals("cut")){
          JTC.cut();
        }else if(s.equals("selectall")){
          JTC.selectAll();
        }else if(s.equals("undo")){
          if(UndoManager.canUndo()){
            UndoManager.undo();
          }
        }else if(s.equals("redo")){
          if(UndoManager.canRedo()){
            UndoManager.redo();
          }
        }else if(s.equals("enlarge")){
          Font oldfont = JTC.getFont();
          JTC.setFont(
            new Font(
              oldfont.getName(),
              oldfont.getStyle(),
              oldfont.getSize() + 2
            )
          );
        }else if(s.equals("diminish")){
          Font oldfont = JTC.getFont();
          JTC.setFont(
            new Font(
              oldfont.getName(),
              oldfont.getStyle(),
              oldfont.getSize() - 2
            )
          );
        }
      }
  }


  /**
   * Mouse listener that shows the read or the write popup over a text component.
   */
  public static class MA extends MouseAdapter{
    protected JTextComponent JTC;
    protected InputField InFi;
    protected PopupMenu ReadMenu, WriteMenu;
    protected UndoManager UnDo;
    
    public MA(JTextComponent jtc, /*for the infamous EditableState*/InputField infi,
      PopupMenu readmenu, PopupMenu writemenu, UndoManager undomanager){
      JTC = jtc;
      InFi = infi;
      ReadMenu = readmenu;
      WriteMenu = writemenu;
      UnDo = undomanager;
    }
    
    public void mousePressed(MouseEvent e){
      // The popup trigger is a press on some platforms and a release on others, so all three
      // handlers check it. A single right click also counts.
      if(e.isPopupTrigger() || (SwingUtilities.isRightMouseButton(e) && e.getClickCount() == 1)) showPopupMenu(e);
    }
    
    public void mouseReleased(MouseEvent e){
      if(e.isPopupTrigger() || (SwingUtilities.isRightMouseButton(e) && e.getClickCount() == 1)) showPopupMenu(e);
    }

    public void mouseClicked(MouseEvent e){
      if(e.isPopupTrigger() || (SwingUtilities.isRightMouseButton(e) && e.getClickCount() == 1)){
        showPopupMenu(e);
      }
    }
    
    protected void showPopupMenu(MouseEvent e){
      int x = e.getX();
      int y = e.getY();
      showPopupMenu(x, y);
    }
    
    /**
     * Chooses the menu by the field's editable state at click time and refreshes its items. The
     * menu then appears at the click point, relative to JTC.
     */
    protected void showPopupMenu(int x, int y){
        PopupMenu popupmenu = null;
        if(InFi.isEditableState()){
          popupmenu = WriteMenu;
        }else{
          popupmenu = ReadMenu;
        }
        
        //refreshing the enabled/disabled state of the menu items
        ActualizeEnrichedPopup(
            popupmenu,
            JTC,
            InFi,
            UnDo
        );
        popupmenu.show(JTC, x, y);
    }
  }

    /**
     * JTextArea that rebuilds the shared palette and its own colors and font whenever Swing
     * updates its UI.
     */
    protected static class JTA extends JTextArea{
        
        private final InputTextArea owner;
  
        JTA(InputTextArea owner){
            this.owner = owner;
        }
    
        /**
         * Swing calls updateUI from the JTextArea constructor, before owner is assigned. The try
         * blocks keep those defaults, so a new area briefly gets the not-editable palette.
         */
        public void updateUI(){
            forUpdateUI();
            super.updateUI();
            boolean isfocuscoloring = true,
                isenabled = false,
                iseditablestate = false,
                isfocused = false;
            try{ isfocuscoloring = owner.IsFocusColoring; }catch(Exception e){}
            try{ isenabled = isEnabled(); }catch(Exception e){}
            try{ iseditablestate = owner.isEditableState(); }catch(Exception e){}
            try{ isfocused = owner.isFocused(); }catch(Exception e){}
            // Example: an enabled, editable, unfocused area with coloring on gets FG_NOTFOCUSED
            // and BG_NOTFOCUSED.
            if(isfocuscoloring){
                if(isenabled){
                    if(iseditablestate){
                        if(isfocused){
                            setForeground(InputTextArea.FG_FOCUSED);
                            setBackground(InputTextArea.BG_FOCUSED);
                        }else{
                            setForeground(FG_NOTFOCUSED);
                            setBackground(BG_NOTFOCUSED);
                        }
                    }else{
                        setForeground(FG_FOCUSED_NOT_EDITABLE);
                        setBackground(BG_FOCUSED_NOT_EDITABLE);
                    }
                }else{
                    setForeground(FG_DISABLED);
                    setBackground(InputTextArea.BG_DISABLED);
                }
            }else{
                // With the default createTextArea, owner.TextArea is this same component.
                owner.TextArea.setBackground(BG_COLOR);
                owner.TextArea.setForeground(FG_COLOR);
            }
            // Resetting to ORIG_FONT drops any bolding, enlarge or diminish, or setTheFont change
            // whenever the look and feel changes.
            setFont(ORIG_FONT);
        }
    }
}
