/*
 * Holds three three-column text fields for the red, green and blue parts of an InputColorField's
 * colour, shown as a popup. Edits to any field reach the DAC callback through one shared
 * DocumentAdapter, which parses all three fields and sets the field's colour. updateGUI works the
 * other way, writing a colour into the field and into the three texts while the callback is
 * disabled. Focus on any text field shows the colour field's popup and sets a flag that isFocused
 * reads.
 */
package telvilia.gui;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JLabel;
import javax.swing.JPanel;

import telvilia.ext.Callback;

/**
	The InputColorField's RGB input popup.
**/
public class PopupColorInputPanel extends PopupPanel{
	InputColorField ColorField;
	boolean IsRedFocused;
	boolean IsGreenFocused;
	boolean IsBlueFocused;

	InputTextField Red;
	InputTextField Green;
	InputTextField Blue;

	DAC DocuCallback;

	PopupColorInputPanel(InputColorField colorfield){
		JPanel grid1;
		JPanel grid2;
		grid1=new JPanel(new GridLayout(1,3,10,5));
		grid2=new JPanel(new GridLayout(1,3,10,5));

		IsRedFocused=false;
		IsGreenFocused=false;
		IsBlueFocused=false;

		ColorField=colorfield;

		DocuCallback = new DAC();
		// One adapter serves all three documents, so a change in any of them re-reads all three
		// fields.
		DocumentAdapter da = new DocumentAdapter(DocuCallback);

		FocusListener flred = new FocusListener(){
			public void focusGained(FocusEvent e){
				if(getColorField()!=null)
					getColorField().showPopup();
				IsRedFocused=true;
			}

			public void focusLost(FocusEvent e){
				IsRedFocused=false;
			}
		};

		FocusListener flblue = new FocusListener(){
			public void focusGained(FocusEvent e){
				if(getColorField()!=null)
					getColorField().showPopup();
				IsBlueFocused=true;
			}

			public void focusLost(FocusEvent e){
				IsBlueFocused=false;
			}
		};

		FocusListener flgreen = new FocusListener(){
			public void focusGained(FocusEvent e){
				if(getColorField()!=null)
					getColorField().showPopup();
				IsGreenFocused=true;
			}

			public void focusLost(FocusEvent e){
				IsGreenFocused=false;
			}
		};

		Red=new InputTextField(3);
		Green=new InputTextField(3);
		Blue=new InputTextField(3);

		// Editability is copied from the colour field once, here; later changes to the field's
		// editability are not followed.
		if(getColorField()!=null){
			boolean editable=getColorField().isEditableState();
			Red.setEditableState(editable);
			Green.setEditableState(editable);
			Blue.setEditableState(editable);
		}

		Red.addFocusListener(flred);
		Green.addFocusListener(flgreen);
		Blue.addFocusListener(flblue);

		Red.getDocument().addDocumentListener(da);
		Green.getDocument().addDocumentListener(da);
		Blue.getDocument().addDocumentListener(da);

		grid1.add(new JLabel("R"));
		grid1.add(new JLabel("G"));
		grid1.add(new JLabel("B"));

		grid2.add(Red);
		grid2.add(Green);
		grid2.add(Blue);

		setLayout(new GridLayout(2,1,10,5));
		add(grid1);
		add(grid2);

		setBorder(GUI_.GetCompoundBorder());
	}

	public synchronized InputColorField getColorField(){
		return ColorField;
	}

	synchronized void setColorField(InputColorField colorfield){
		ColorField=colorfield;
	}

	public synchronized boolean isFocused(){
		boolean retval=IsRedFocused || IsBlueFocused || IsGreenFocused;
		// A hidden panel never counts as focused, even if a flag was left set.
		if(!isVisible())
			retval=false;
		return retval;
	}

	void updateGUI(Color c){
		updateGUI(c,false);		
	}

	/** ACHTUNG! c cannot be NULL! */
	void updateGUI(Color c,boolean innerusing){
		if(getColorField()!=null){
			getColorField().setColor(c);
		}

		boolean wasenabled=DocuCallback.isEnabled();
		// Disabling the callback stops each setText from pushing a half-updated colour back to the
		// field, such as the new red with the old green and blue. The finally block restores the
		// previous state even if a setter throws.
		DocuCallback.setEnabled(false);
		try{
			Red.setText(""+c.getRed());	
			Green.setText(""+c.getGreen());
			Blue.setText(""+c.getBlue());
		}
		finally{
			DocuCallback.setEnabled(wasenabled);
		}
	}

	//DAC=DocumentAdapterCallback
	class DAC implements Callback{
		boolean IsEnabled;

		DAC(){
			setEnabled(true);
		}

		public synchronized boolean isEnabled(){
			return IsEnabled;
		}
		public synchronized void setEnabled(boolean b){
			IsEnabled=b;
		}
		public void callback(int i,String s){}
		public void callback(int i,String s, Object o){
			try{
				Color c = InputColorField.NOT_KNOWN_COLOR;

				// Empty or non-numeric text throws NumberFormatException, and a value outside 0 to
				// 255, such as 300, makes Color throw IllegalArgumentException. Both are
				// swallowed, and the field keeps its colour.
				int r = Integer.parseInt(Red.getText());
				int g = Integer.parseInt(Green.getText());
				int b = Integer.parseInt(Blue.getText());

				c=new Color(r,g,b);

				// While updateGUI has the callback disabled, the parsed colour is dropped.
				if(getColorField()!=null && isEnabled()){
					getColorField().setColor(c);
				}
			}
			catch(Exception e){
			}
		}
	}

}
