/*
 * A JPopupMenu that uses lightweight popups and a raised-over-lowered bevel border, and whose show
 * does nothing while it has no menu elements.
 */
package telvilia.gui;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JPopupMenu;
import javax.swing.border.Border;

/**
	This is telvilia's alternative JPopupMenu, which is not shown
	when it has no elements.
**/
public class PopupMenu extends JPopupMenu{

	public PopupMenu(){
		super();

		// This static setter changes the default for every popup menu created afterwards, not just
		// this one.
		setDefaultLightWeightPopupEnabled(true);
		setLightWeightPopupEnabled(true);

		Border raisedbevel = BorderFactory.createRaisedBevelBorder();
		Border loweredbevel = BorderFactory.createLoweredBevelBorder();
		Border compound = BorderFactory.createCompoundBorder(raisedbevel, loweredbevel);

		setBorder(compound);
	}

	public boolean isEmpty(){
		boolean retval=false;

		// Only MenuElement children count, so a menu that holds only separators also stays hidden.
		if(getSubElements().length==0){
			retval=true;
		}

		return retval;
	}

	public void show(Component invoker, int x, int y){
		if(!isEmpty()){
			super.show(invoker,x,y);
		}
	}
}
