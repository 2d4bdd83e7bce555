package telvilia.gui;

import java.util.SortedMap;
import java.util.TreeMap;

import javax.accessibility.Accessible;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

import telvilia.ext.DefaultEmptyModel;

/** GUIModel is a mapping of component names to component properties
 *	such as icons, tooltips and accessibility strings.
 */

public class GUIModel extends DefaultEmptyModel {
	/**
	 * Keys are compname, or compname + "_" + type when a type is given. So ("OK", "Icon") and
	 * ("OK_Icon", null) share one entry.
	 */
	SortedMap Icons, ToolTips;
	SortedMap AccNames, AccDescs;

	public GUIModel (String modelname) {
		super (modelname);
		Icons = new TreeMap ();
		ToolTips = new TreeMap ();
		AccNames = new TreeMap ();
		AccDescs = new TreeMap ();
	}
	
	/** The component with the given componentname (eg. "OKbutton") and iconkind
	 *	(eg. "OptionIcon") will have the given Icon
	 */

	public void putIcon (String compname, String type, ImageIcon icon) {
		// This key rule must match the one in getIcon exactly, or stored icons are never found.
		String key = new String (compname);
		if (type != null) {
			key = key + "_" + type;
		}
		Icons.put (key, icon);
	}



	/** Get the Icon that was once declared for this component
	 */

	public ImageIcon getIcon (String compname, String type) {
		String key = new String (compname);
		if (type != null) {
			key = key + "_" + type;
		}

		return (ImageIcon) Icons.get (key);
	}



	/** The component with the given componentname (eg "OKbutton")
	 *	and type (eg "Moniker") will have the given tooltip
	 */

	public void putToolTip (String compname, String type, String translatedtooltip) {
		String key = new String (compname);
		if (type != null) {
			key = key + "_" + type;
		}
		ToolTips.put (key, translatedtooltip);
	}



	/** Get the tooltip that was once declared for this component
	 * @return the tooltip, adjusted by GUI_.AdjustToolTip
	 */

	public String getToolTip (String compname, String type) {
		String key = new String (compname);
		if (type != null) {
			key = key + "_" + type;
		}
		// A missing tooltip becomes the empty string before adjustment, so AdjustToolTip never
		// receives null from here.
		String retval = new String ();
		if (ToolTips.containsKey (key)) {
			retval = (String) ToolTips.get (key);
		}

		return GUI_.AdjustToolTip (retval);
	}





	/** Stores the translated accessible name and description
		for the component with the given name.
		*/

	public void putAccessibility (String compname, String translatedname, String translateddesc) {
		// Accessibility entries are keyed by compname alone, with no type suffix, unlike icons and
		// tooltips.
		String key = new String (compname);
		AccNames.put (key, translatedname);
		AccDescs.put (key, translateddesc);
	}



	/** @param acc Accessible component to set applicable name and description
	 */

	public void _set_Accessibility (Accessible acc, String compname) {
		String name = new String (), desc = new String ();
		// Name and description are set only when stored. Otherwise the component keeps whatever it
		// already had.
		if (AccNames.containsKey (compname)) {
			name = (String) AccNames.get (compname);
			acc.getAccessibleContext().setAccessibleName (name);
		}
		if (AccDescs.containsKey (compname)) {
			desc = (String) AccDescs.get (compname);
			acc.getAccessibleContext().setAccessibleDescription (desc);
		}
	}
	
	
	
	/** type can be null
	 */

	public void setToolTipText (JComponent comp, String compname, String type) {
		comp.setToolTipText (this.getToolTip (compname, type));
	}

}
