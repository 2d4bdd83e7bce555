/*
 * A password field that pops up a mouse-driven on-screen keyboard when it gains focus or is
 * double-clicked, and hides it again on focus loss, when the field is hidden, or on a second
 * double-click. FullView tracks whether the popup is open. Moves and resizes hide and re-show an
 * open popup so it follows the field. ShowedCount and AlwaysMix let a double-click reshuffle the
 * keyboard each time it is reopened after the first showing. initPopup builds the popup and
 * keyboard, and updateUI rebuilds the keyboard when the look and feel changes.
 */
package telvilia.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import telvilia.ext.NonObfuscatedClass;

public class InputPasswordFieldWithPopup extends InputPasswordField implements ComponentWithPopup, LanguageDependentComponent, NonObfuscatedClass {

  protected PopupPanel PasswordPopup;
  protected MouseKeyboardPanel MouseKeyboard;
  /**
   * True while the popup is displayed; showPopup sets it and hidePopup clears it.
   */
  protected boolean FullView;
  protected Dimension PreferredSize;
  protected boolean AlwaysMix;
  /**
   * Counts successful showPopup calls; while it is zero, a double-click shows the keyboard without
   * reshuffling it first.
   */
  protected int ShowedCount;

  public InputPasswordFieldWithPopup() {
  	super();
    initPopup();
  	}

  public InputPasswordFieldWithPopup(int col) {
  	super(col);
    initPopup();
  	}

  public InputPasswordFieldWithPopup(int col, int visiblecols) {
  	super(col, visiblecols);
    initPopup();
  	}

	/**
	 * Every constructor calls this after super, so the listeners, popup and keyboard exist before
	 * the field is used.
	 */
	protected void initPopup() {
  	AlwaysMix=true;
  	ShowedCount=0;
  	PasswordPopup=new PopupPanel();
		MouseKeyboard=new MouseKeyboardPanel(this);
    addComponentListener(new ComponentAdapter() {
      public void componentMoved(ComponentEvent e) {
        componentMovedOrResized(e);
      	}
      public void componentResized(ComponentEvent e) {
        componentMovedOrResized(e);
      	}
      public void componentHidden(ComponentEvent e) {
        hidden(e);
      	}
      public void componentShown(ComponentEvent e) {
        shown(e);
      	}
      });
    addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        // A double-click toggles the popup, and the focus handlers below open and close it as
        // well.
        if (e.getClickCount() == 2) {
        	// reshuffle the keyboard when it is shown again
		      if (!FullView) {
		      	if ((ShowedCount!=0) && (AlwaysMix))
		      		MouseKeyboard.mix();
					  showPopup();
          	}
		      else
					  hidePopup();
        	}
      	}
      });
    PasswordPopup.add(MouseKeyboard, BorderLayout.CENTER);
    PasswordPopup.pack();
   	FullView=false;
    }

  public void setAlwaysMix(boolean always) {
  	AlwaysMix=always;
  	}
  public boolean getAlwaysMix() {
  	return AlwaysMix;
  	}
  
  public void updateUI() {
    super.updateUI();
    // PasswordPopup is still null if updateUI runs before initPopup has set it; only an existing
    // popup gets a freshly built keyboard.
    if (PasswordPopup!=null) {
  		MouseKeyboard=new MouseKeyboardPanel(this);
    	PasswordPopup.removeAll();
    	PasswordPopup.add(MouseKeyboard, BorderLayout.CENTER);
    	PasswordPopup.pack();
    	}
  	}

	// ComponentWithPopup implementation
  public void showPopup() {
  	// A hidden or non-editable field shows nothing, and FullView and ShowedCount stay unchanged.
  	if (!isVisible()) return;
  	if (!isEditableState()) return;
  	synchronized (getTreeLock()) {
		  PasswordPopup.showIt(this);
		  FullView=true;
	    ShowedCount++;
  		}
		}

  public void hidePopup() {
  	synchronized (getTreeLock()) {
		  PasswordPopup.hideIt();
		  FullView=false;
  		}
		}

  public void updatePopup() {
  	if (FullView) {
    	}
		}

  public void refreshPopup() {
  	// re-Init Popup size and location
  	if (!isVisible()) return;
  	if (!isEditableState()) return;
  	synchronized (getTreeLock()) {
		  if (FullView) {
        // Hiding and showing again re-places an open popup against the field's new position or
        // size; a closed popup stays closed.
        PasswordPopup.hideIt();
		    PasswordPopup.showIt(this);
    		}
  		}
  	}

  public void componentMovedOrResized(ComponentEvent e) {
    refreshPopup();
  	}
  
  final void hidden(ComponentEvent e) {
    if (FullView)
    	hidePopup();
  	}

  final void shown(ComponentEvent e) {
  	}

  public void focusGained(FocusEvent e) {
    super.focusGained(e);
    showPopup();
  	}

  public void focusLost(FocusEvent e) {
    super.focusLost(e);
    hidePopup();
  	}
  
  public void setText(String text) {
  	super.setText(text);
		}

  public String getText() {
    return super.getText();
  	}

  /**
   * A copy is stored so later changes to the caller's Dimension do not resize the field; null is
   * ignored, so an earlier size stays, and with none set getPreferredSize falls back to the
   * superclass.
   */
  public void setPreferredSize(Dimension d) {
  	if (d!=null)
    	PreferredSize=new Dimension(d);
  	}

  public Dimension getPreferredSize() {
  	if (PreferredSize==null)
  		return super.getPreferredSize();
  	return PreferredSize;
  	}

  public void updateOnLanguageChange() {
    MouseKeyboard.updateOnLanguageChange();
  }

  }
