/*
 * A combo box whose entries are ComboItem pairs of an ID and a display text, so entries can be
 * added, found and selected by either key. Every lookup casts each entry to ComboItem, so storing
 * any other item type makes those methods throw ClassCastException. Adding items and enabling go
 * through SwingHelper.RunOnEventDispatchThread, and selection goes through
 * SwingHelper.SetSelectedItem, rather than calling the model directly.
 */
package telvilia.gui;

import javax.swing.JComboBox;

import telvilia.ext.client.SwingHelper;

///////////////////////////////////////////////////////////////////////////////
//
// ComboBoxWithID
//
///////////////////////////////////////////////////////////////////////////////
public class ComboBoxWithID
		extends JComboBox
{
	// CONSTRUCTOR ///////////////////////////////////////////////////////////////
	public ComboBoxWithID()
	{
		setRenderer( new ComboBoxRendererDefault());
	}

	// METHODS ///////////////////////////////////////////////////////////////////
	public void addItem(final String id, final String text)
	{
		Runnable r = new Runnable()
			{
				// Calls the inherited addItem(Object) with the wrapped pair; overloading by
				// argument type keeps this from calling itself.
				public void run() { addItem( new ComboItem( id, text)); }
			};
		SwingHelper.RunOnEventDispatchThread( r);
	}

	public boolean containsID( String id)
	{
		boolean retval = false;
		ComboItem item = null;
		for ( int i = 0; ( i < getItemCount()); i++)
		{
			item = (ComboItem)getItemAt(i);
			// A null id never matches, since equals(null) is false; the scan stops at the first
			// match.
			if ( item.ID.equals(id))
			{
				retval = true;
				break;
			}
		} 
		return retval;
	}

	public void setSelectedID( String id)
	{
		ComboItem item = null;
		for ( int i = 0; ( i < getItemCount()); i++)
		{
			item = (ComboItem)getItemAt(i);
			if ( item.ID.equals( id))
			{
				// There is no break, so with duplicate IDs each match is selected in turn and the
				// last one wins.
				SwingHelper.SetSelectedItem( this, item);
			}
		}
	}

	public void setSelectedText( String text)
	{
		ComboItem item = null;
		for ( int i = 0; ( i < getItemCount()); i++)
		{
			item = (ComboItem)getItemAt(i);
			if ( item.Text.equals( text))
			{
				SwingHelper.SetSelectedItem( this, item);
			}
		}
	}

	public String getSelectedID()
	{
		String selectedid = null;
		ComboItem item = (ComboItem)getSelectedItem();
		// Stays null when nothing is selected.
		if ( item != null) { selectedid = item.ID; }
		return selectedid;
	}

	public String getSelectedText()
	{
		String selectedtext = null;
		ComboItem item = (ComboItem)getSelectedItem();
		if ( item != null) { selectedtext = item.Text; }
		return selectedtext;
	}

	public String getIDAt( int index)
	{
		ComboItem item = (ComboItem)getItemAt(index);
		return item.ID;
	}

	public String getTextAt( int index)
	{
		ComboItem item = (ComboItem)getItemAt(index);
		return item.Text;
	}

	public void setEnabled(final boolean enabled)
	{
		Runnable r = new Runnable()
			{
				// ComboBoxWithID.super reaches JComboBox.setEnabled from inside the anonymous
				// class; a plain setEnabled call would re-enter this override.
				public void run() { ComboBoxWithID.super.setEnabled( enabled); }
			};
		SwingHelper.RunOnEventDispatchThread( r);
	}
}
///////////////////////////////////////////////////////////////////////////////
