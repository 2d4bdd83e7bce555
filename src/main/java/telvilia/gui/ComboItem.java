/*
 * Pairs an ID with the text shown for it; toString returns the text, which is what a default combo
 * renderer displays.
 */
package telvilia.gui;

///////////////////////////////////////////////////////////////////////////////
// ComboItem                                                               
///////////////////////////////////////////////////////////////////////////////
public class ComboItem 	   
{
	/* The text of the comboitem */
	public String Text;
	/* the ID of the comboitem */
	public String ID; 
	
	public ComboItem(String id, String text)
	{
		// Copies both strings; a null id or text throws NullPointerException from the String
		// constructor.
		Text = new String(text);
		ID = new String(id);
	}
	
	public String toString()
	{
		return Text;
	}
}
///////////////////////////////////////////////////////////////////////////////
