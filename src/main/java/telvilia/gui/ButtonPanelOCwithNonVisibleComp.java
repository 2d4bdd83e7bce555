/*
 * Lays out a FlowLayout row in this order: extra buttons, a hidden FirstPanel, OK, Cancel, then a
 * hidden LastPanel. The two empty BorderLayout panels sit on either side of the OK and Cancel
 * pair. The parent's plain layout constructor creates nothing, so this constructor builds all the
 * buttons itself.
 */
package telvilia.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;

public class ButtonPanelOCwithNonVisibleComp extends  ButtonPanelOC{
/**
 * Both panels start invisible and empty, so they take no space in the FlowLayout until they are
 * filled and shown.
 */
public JPanel FirstPanel;
public JPanel LastPanel;

public ButtonPanelOCwithNonVisibleComp() { 
    this(new Vector()); 
}

public ButtonPanelOCwithNonVisibleComp(Vector buttons) { 
    super(new FlowLayout());
    OtherButtons = new Vector();
    int n = buttons.size();  
    for (int i = 0; i < n; i++) {
        JButton button = (JButton) buttons.elementAt(i);
        OtherButtons.addElement(button);
        add(button);        
        }
    OkButton = new Button();
    CancelButton = new Button();
    FirstPanel = new JPanel(new BorderLayout(0,0));
    FirstPanel.setVisible(false);    
    add(FirstPanel);
    add(OkButton);
    add(CancelButton);
    LastPanel = new JPanel(new BorderLayout(0,0));
    LastPanel.setVisible(false);    
    add(LastPanel);
    // Revalidates so that the container lays out the newly added children.
    revalidate();
 }

}
