package telvilia.gui;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import telvilia.ext.client.SwingHelper;

public class InputComboField extends ComboBoxWithID
  implements InputField, FocusListener {
  /**
   * Captured at field initialisation, before the constructor body recolours the field, so these
   * hold the component's initial colors; enableFocusChangeColoring(false) restores them.
   */
  private Color BgColor = getBackground();
  private Color FgColor = getForeground();
  private boolean IsEditable;

  /**
   * is <code>true</code> if this InputComboField has the focus.
   */
  private boolean IsFocused;

  /**
   * is <code>true</code> if this InputComboField can receive the Focus.
   */
  private boolean IsFocusReceivingEnabled;

  private boolean IsFocusColoring;

  private boolean IsDefaultColors;

  /**
   * Constructor.
   */
  public InputComboField() {
    super();
    setForeground(GUI_.FG_NOTFOCUSED);
    setBackground(GUI_.BG_NOTFOCUSED);
    this.IsEditable = true;
    this.IsFocused = false;
    this.IsFocusReceivingEnabled = true;
    this.IsDefaultColors = true;
    this.IsFocusColoring = true;
    setBorder(InputFieldComponentFactory.NormalBorder());
    // Both flags were just set to true, but these two calls end with them false, and the colors
    // are reset to BgColor/FgColor, replacing those set above.
    enableDefaultColors(false);
    enableFocusChangeColoring(false);
    // This is the combo box's own text-entry flag, separate from IsEditable, which
    // setEditableState controls.
    setEditable(false); // set field to be non-editable
    setRequestFocusEnabled(true); // field can receive focus
  }

  /**
   * Items are always stored as ComboItem; the casts in the lookups below rely on this.
   */
  public void addItem(String id, String text) {
  	
  	 Runnable r = new Runnable() {	
       public void run(){
        InputComboField.super.addItem(new ComboItem(id, text));
       }
     };

     SwingHelper.RunOnEventDispatchThread(r);
  }
  /**
   * Selects the item which ID equals the parameter. If there is no such ID the selection won't change.
   * @param id
   */
  public void setSelectedID( final String id){
        	// First match wins; an item whose ID is null throws here, and a null id never matches.
        	ComboItem item = null;
        	for( int i =0;  i < getItemCount(); i ++){
        		item = (ComboItem) getItemAt(i);
        		if( item.ID.equals( id)) {
        			SwingHelper.SetSelectedItem( this, item);
        			break;
        		}
        	}
  }
  
 
  /**
   * Returns null when nothing is selected.
   */
  public String getSelectedID(){
  	 try{
  	   ComboItem item = (ComboItem) getSelectedItem();
       return item.ID;	
  	 }catch(NullPointerException npe){
  	 }
  	 return (String) null;
  }
  
  
  public String getSelectedText(){
  	 try{
  	   ComboItem item = (ComboItem) getSelectedItem();
       return item.Text;	
  	 }catch(NullPointerException npe){
  	 } 
  	 return (String) null;
  }
  
 
  /**
   * getText/setText work on the displayed text, getTheText/setTheText on the ID.
   */
  public String getText(){
    return getSelectedText();
  }

  /**
   * Same scan as setSelectedID but by Text; with no match the selection stays as it is.
   */
  public void setText(String text){
  	
  	ComboItem item = null;
  	for( int i =0;  i < getItemCount(); i ++){
  		item = (ComboItem) getItemAt(i);
  		if( item.Text.equals( text)) {
  			SwingHelper.SetSelectedItem( this, item);
  			break;
  		}
  	}
  	      
  }
 
  public String getTheText(){
    return getSelectedID();
  }
  
 
  public void setTheText(String text){
    setSelectedID(text);
  }

  /**
   * sets whether the InputComboField is allowed to get focus.
   * @param enabled <code>true</code> if the InputComboField is allowed to get focus.
   */
  public void setFocusReceivingEnabled(boolean enabled) {
    IsFocusReceivingEnabled = enabled;
  }

  /**
   * is overridden so that focus receiving can be switched off.
   * @return <code>true</code> if the InputComboField is allowed to get focus.
   */
  public boolean isFocusTraversable() {
    // Returning false keeps the field out of focus traversal while it can still be clicked.
    return IsFocusReceivingEnabled;
  }

  /**
   * Returns <code>true</code> if the component has the focus.
   * @return <code>true</code> if the component has the focus.
   */
  public synchronized boolean isFocused() {
    return IsFocused;
  }

  /**
   * remember the focus status.
   * @param flag status flag to set
   */
  public synchronized void setIsFocused(boolean flag) {
    this.IsFocused = flag;
  }

  /**
   * enables or disables the field and adjusts its colors.
   * @param cond true = enabled, false = disabled
   */
  public void setEnabled(final boolean cond) {

     Runnable r = new Runnable() {	
       public void run(){
        // Colors change only in focus-coloring mode, but the enabled state below is always
        // applied.
        if( IsFocusColoring == true){
          if( cond == true) {
            // enable
            if (isEditableState()) {
              setForeground(GUI_.FG_NOTFOCUSED);
              setBackground(GUI_.BG_NOTFOCUSED);
            }
            else {
              setForeground(GUI_.FG_FOCUSED_NOT_EDITABLE);
              setBackground(GUI_.BG_FOCUSED_NOT_EDITABLE);
            }
          }
          else {
            // disabled
            setForeground(GUI_.FG_DISABLED);
            setBackground(GUI_.BG_DISABLED);
          }
        }
        InputComboField.super.setEnabled(cond);
       }
     };

     SwingHelper.RunOnEventDispatchThread(r);
    
  }

  /**
   * sets the component editable or not.
   * @param flag state to set
   */
  public void setEditableState(final boolean flag) {
    Runnable r = new Runnable() {	
      public void run(){
        InputComboField.this.IsEditable = flag;
        // Calls the inherited setEnabled directly, so the color handling of this class's
        // setEnabled does not run here.
        InputComboField.super.setEnabled(flag);
      }
    };	

    SwingHelper.RunOnEventDispatchThread(r);
  }

  /**
   * @return <code>true</code> if the component is editable.
   */
  public boolean isEditableState() {
    return IsEditable;
  }

  /**
   * enables the field to change color when gaining/loosing the focus or not.
   * @param flag flipper state
   */
  public void enableFocusChangeColoring(final boolean flag) {
    Runnable r = new Runnable() {	
      public void run(){
        InputComboField.this.IsFocusColoring = flag;
        // On true the not-focused colors are applied immediately, without the editable check that
        // enableDefaultColors makes.
        if( flag == true) {
          setForeground( GUI_.FG_NOTFOCUSED);
          setBackground( GUI_.BG_NOTFOCUSED);
        }
        else {
          setBackground( BgColor);
          setForeground( FgColor);
        }
      }
    };
      
    SwingHelper.RunOnEventDispatchThread(r);
  }

  /**
   * turns on/off default color mode where the field can turn the foreground and background
   * colors automatically depending from the focus state.
   * @param flag <code>true</code> enables the colors
   */
  public void enableDefaultColors(final boolean flag) {
    Runnable r = new Runnable() {	
      public void run(){

        InputComboField.this.IsDefaultColors = flag;

        // Passing false only clears the flag and leaves the current colors.
        if( flag == true) {
          if (isEditableState()) {
            setForeground(GUI_.FG_NOTFOCUSED);
            setBackground(GUI_.BG_NOTFOCUSED);
          }
          else {
            setForeground(GUI_.FG_FOCUSED_NOT_EDITABLE);
            setBackground(GUI_.BG_FOCUSED_NOT_EDITABLE);
          }
        }
      }
    };

    SwingHelper.RunOnEventDispatchThread(r);

  }

  public void focusGained(FocusEvent e) {
    
    Runnable r = new Runnable() {	
      public void run(){
        setIsFocused(true);
        // The border follows focus even when focus coloring is off.
        setBorder(InputFieldComponentFactory.FocusedBorder());

        if( IsFocusColoring) {
          if( isEditableState())
          {
            setForeground( GUI_.FG_FOCUSED);
            setBackground( GUI_.BG_FOCUSED);
          }
          else {
            setForeground( GUI_.FG_FOCUSED_NOT_EDITABLE);
            setBackground( GUI_.BG_FOCUSED_NOT_EDITABLE);
          }
        }
        repaint();
      }
    };
  
    SwingHelper.RunOnEventDispatchThread(r);
  }

  public void focusLost(FocusEvent e) {
   
    Runnable r = new Runnable() {	
      public void run(){
        
        setIsFocused(false);
        setBorder(InputFieldComponentFactory.NormalBorder());

        if( IsFocusColoring) {
          if( isEditableState()) {
            // With default colors off, an editable field shows the flip-started colors after
            // losing focus instead of the normal ones.
            if( IsDefaultColors) {
              setForeground(GUI_.FG_NOTFOCUSED);
              setBackground( GUI_.BG_NOTFOCUSED);
            }
            else {
              setForeground(GUI_.FG_FLIP_STARTED);
              setBackground(GUI_.BG_FLIP_STARTED);
            }
          }
          else {
            setForeground( GUI_.FG_FOCUSED_NOT_EDITABLE);
            setBackground( GUI_.BG_FOCUSED_NOT_EDITABLE);
          }
        }

        repaint();
      }
    };

    SwingHelper.RunOnEventDispatchThread(r);

  } 
  /**
   * Does nothing.
   * @return true
   * @see InputField#isValidContent()
   */
  public boolean isValidContent() {
    return true;
  }

  /**
   * Does nothing.
   * @return false
   */
  public boolean isEmpty() {
    return false;
  }

 
  public int getSelectionEnd() {
     // A combo has no text selection, so the range is always empty at 0 and the select methods
     // below ignore their arguments.
     return 0;
  }

  
  public int getSelectionStart() {
    return 0;
  }

  
  public void select(int selStart, int selEnd) {
  }

  
  public void selectAll() {
  }

}
// end of class InputComboField
