/*
 * Wraps a JColorChooser in a popup panel tied to one InputColorField. Picking a colour in the
 * chooser pushes it to the field through updateGUI with innerusing true. Outside calls to
 * updateGUI(Color) set the chooser first and then the field. IsFocused follows the chooser's own
 * focus.
 */
package telvilia.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JColorChooser;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
	The JColorChooser popup.
**/
public class PopupColorChooser extends PopupPanel{
	JColorChooser Chooser;
	InputColorField ColorField;
	boolean IsFocused;

	PopupColorChooser(InputColorField colorfield){
		IsFocused=false;
		setLayout(new BorderLayout());

		ColorField=colorfield;
		Chooser=new JColorChooser();

		Chooser.getSelectionModel().addChangeListener(
			new ChangeListener() {
			    public void stateChanged(ChangeEvent e) {
					Color newcolor = Chooser.getColor();
					updateGUI(newcolor,true);
				}
			}
		);

		Chooser.addFocusListener(
			new FocusListener(){
				public void focusGained(FocusEvent e){
					IsFocused=true;
				}
				public void focusLost(FocusEvent e){
					IsFocused=false;
				}
			}
		);

		Chooser.setBorder(GUI_.GetCompoundBorder());
		add(Chooser,BorderLayout.CENTER);
	}

	void updateGUI(Color c){
		updateGUI(c,false);		
	}

	/** ACHTUNG! c cannot be NULL! */
	void updateGUI(Color c,boolean innerusing){
		// innerusing skips writing back a colour that the chooser already holds.
		if(!innerusing){
			Chooser.setColor(c);
		}

		if(ColorField!=null)
			ColorField.setColor(c);
	}


}
