/*
 * Builds a button row with any caller-supplied buttons first, followed by an OK and a Cancel
 * button. OK and Cancel are created as bare Button instances, so initWithDefaults must be called
 * afterwards to give them icons, translated text, mnemonics and accessibility data. setEnabled
 * switches every held button together. The static factories build standalone OK and Cancel buttons
 * configured the same way, for callers that need no panel.
 */
package telvilia.gui;

import java.awt.LayoutManager;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.JButton;

import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;

public class ButtonPanelOC extends ButtonPanel{
public JButton OkButton;
public JButton CancelButton;
/**
 * Holds the caller's extra buttons in the order they were supplied, so that setEnabled can reach
 * them later.
 */
protected Vector OtherButtons;

public ButtonPanelOC() {
    this(new Vector());
    }

/**
 * Each element must be a JButton or the cast throws ClassCastException. Extra buttons are added
 * before OK and Cancel, so they come first in the layout order.
 */
public ButtonPanelOC(Vector buttons) {
    OtherButtons = new Vector();
    int n = buttons.size();  
    for (int i = 0; i < n; i++) {
        JButton button = (JButton) buttons.elementAt(i);
        OtherButtons.addElement(button);
        add(button);        
        }
    OkButton = new Button();
    CancelButton = new Button();
    add(OkButton);
    add(CancelButton);
    }

/**
 * Sets only the layout: OkButton, CancelButton and OtherButtons stay null. A subclass using this
 * constructor must create them before setEnabled or initWithDefaults runs.
 */
public ButtonPanelOC(LayoutManager layoutmanager) {
    setLayout(layoutmanager);
    }

public void initWithDefaults(App app, String okhelpid,
                             String cancelhelpid) {
    AppAssistant ass = app.getAssistant();
    // The factory button is used only as a source of the standard OK icons and is discarded once
    // its three icons are copied onto OkButton.
    JButton dummybutton =
        ButtonFactory.CreateButton(ButtonFactory.OK, app, "", "", "");
    OkButton.setIcon(dummybutton.getIcon());
    OkButton.setDisabledIcon(dummybutton.getDisabledIcon());
    OkButton.setRolloverIcon(dummybutton.getRolloverIcon());
    OkButton.setText(ass.translateIt("OK"));
    OkButton.setMnemonic(KeyEvent.VK_O);
    ass.translateIt("OK");
    ass.translateIt("megerősít nyomógomb");
    ass._set_Accessibility(OkButton, "OK", "megerősít nyomógomb", okhelpid);

    // The same icon copy for Cancel, using a throwaway factory button of the CANCEL kind.
    dummybutton =
        ButtonFactory.CreateButton(ButtonFactory.CANCEL, app, "", "",
                                   "");
    CancelButton.setIcon(dummybutton.getIcon());
    CancelButton.setDisabledIcon(dummybutton.getDisabledIcon());
    CancelButton.setRolloverIcon(dummybutton.getRolloverIcon());
    CancelButton.setText(ass.translateIt("mégsem"));
    CancelButton.setMnemonic(KeyEvent.VK_C);
    ass.translateIt("mégsem");
    ass.translateIt("elvet nyomógomb");
    ass._set_Accessibility(CancelButton, "mégsem", "elvet nyomógomb",
                           cancelhelpid);
    }

/**
 * Propagates the flag to the extra buttons, OK and Cancel. super.setEnabled is not called, so the
 * panel's own enabled flag does not change.
 */
public void setEnabled(boolean flag) {
    int n = OtherButtons.size();    
    for (int i = 0; i < n; i++) {
        ((JButton)OtherButtons.elementAt(i)).setEnabled(flag);        
         } 
    OkButton.setEnabled(flag);
    CancelButton.setEnabled(flag);    
    }


//------------------------- extension --------
static public JButton CreateOkButton(App app, String helpid) {
    // Unlike initWithDefaults, the factory button itself is returned, so it keeps the factory's
    // icons and gets the same text, mnemonic and accessibility data as the panel's OK button.
    AppAssistant ass = app.getAssistant();
    JButton okbutton = 
        ButtonFactory.CreateButton(ButtonFactory.OK, app, "", "", "");
    okbutton.setText(ass.translateIt("OK"));
    okbutton.setMnemonic(KeyEvent.VK_O);
    ass._set_Accessibility(okbutton, "OK", "megerősít nyomógomb", helpid);
    return okbutton;
    }

static public JButton CreateCancelButton(App app, String helpid) {
    // The cancel counterpart of CreateOkButton: it uses the factory's CANCEL button with the
    // Cancel mnemonic, text and accessibility data.
    AppAssistant ass = app.getAssistant();
    JButton cancelbutton = 
        ButtonFactory.CreateButton(ButtonFactory.CANCEL, app, "", "", "");
    cancelbutton.setMnemonic(KeyEvent.VK_C);
    cancelbutton.setText(ass.translateIt("mégsem"));
    ass._set_Accessibility(cancelbutton, "mégsem", "elvet nyomógomb", helpid);
    return cancelbutton;
    }

}
