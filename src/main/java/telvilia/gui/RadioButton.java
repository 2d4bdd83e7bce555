package telvilia.gui;

import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.ImageIcon;
import javax.swing.JRadioButton;

import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.ext.client.SwingHelper;

/*
 * <div>This class extends the standard JRadioButton. This implementation of the RadioButton loads
 * its images from a fixed image folder. This class also supports the automatic conversion of text
 * strings to a localized version, using the _translate_It function from telvilia.ext.client.AppAssistant class.
 */
public class RadioButton extends JRadioButton implements FocusListener
	{
	private ImageIcon FocusedOnIcon;
	private ImageIcon FocusedOffIcon;
	private ImageIcon OnIcon;
	private ImageIcon OffIcon;
	private boolean IsGif = false;
	
	
	/**
	 * Creates a RadioButton with the string text as a descriptor, using the images of the
	 * RadioButton image folder. This function sets up the accessible description and name for the
	 * button.
	 * 
	 * @param app the instance of the application main app object
	 * @param text the text displayed on the button
	 * @param desc the description of this button
	 * @param helpid the classid of this button, needed for Accesibility
	 */		 
	public RadioButton( App app, String text, String desc, String helpid ) 
		{
		AppAssistant a = app.getAssistant();	
	
		setText( a._translate_It(text) );
		
		String fp = "telvilia/medias/images/gui/RadioButton/";
		ImageIcon normal=null;
		ImageIcon pressed=null;
		ImageIcon rollover=null;
		ImageIcon rolloverselected=null;
		ImageIcon selected=null;
		ImageIcon disabled=null;
		ImageIcon presseddisabled=null;
		
		// IsGif is false when the constructor body runs, so the .png set is loaded.
		if( IsGif )
			{
			normal          = a._load_ImageIcon( fp+"normal.gif", desc );
			pressed         = a._load_ImageIcon( fp+"pressed.gif", desc );
			rollover        = a._load_ImageIcon( fp+"rollover.gif", desc );
			rolloverselected= a._load_ImageIcon( fp+"rollover_selected.gif", desc );
			selected        = a._load_ImageIcon( fp+"selected.gif", desc );
			disabled        = a._load_ImageIcon( fp+"normal_disabled.gif", desc );
			presseddisabled = a._load_ImageIcon( fp+"pressed_disabled.gif", desc );
			FocusedOnIcon   = a._load_ImageIcon( fp+"normal_focused.gif", desc );
			FocusedOffIcon  = a._load_ImageIcon( fp+"pressed_focused.gif", desc );
			}
		else
			{
			normal          = a._load_ImageIcon( fp+"normal.png", desc );
			pressed         = a._load_ImageIcon( fp+"pressed.png", desc );
			rollover        = a._load_ImageIcon( fp+"rollover.png", desc );
			rolloverselected= a._load_ImageIcon( fp+"rollover_selected.png", desc );
			selected        = a._load_ImageIcon( fp+"selected.png", desc );
			disabled        = a._load_ImageIcon( fp+"normal_disabled.png", desc );
			presseddisabled = a._load_ImageIcon( fp+"pressed_disabled.png", desc );
			FocusedOnIcon   = a._load_ImageIcon( fp+"normal_focused.png", desc );
			FocusedOffIcon  = a._load_ImageIcon( fp+"pressed_focused.png", desc );
			}
			
		setIcon( normal );
		setPressedIcon( pressed );
		setRolloverIcon( rollover );
		setRolloverSelectedIcon( rolloverselected );
		setSelectedIcon( selected );
		setDisabledIcon( disabled );
		setDisabledSelectedIcon( presseddisabled );
		
		// Kept so focusLost can restore the unfocused icons after focusGained replaced them.
		OnIcon = selected;
		OffIcon = normal;
		
		// Focus is shown by swapping icons instead of by the painted focus rectangle.
		setFocusPainted( false );// remove focus paint on JRadioButton
		setBorderPainted( false );
		setContentAreaFilled( false );
		setMargin( new Insets(0,0,0,0) );
		// Accessibility receives the untranslated text.
		a._set_Accessibility( this, text, desc, helpid );
		
		addFocusListener(this);
		}
		

	/**
	 * event handler when this button got focus
	 */
	public void focusGained(FocusEvent e)
		{
		// While focused, the unselected state shows pressed_focused and the selected state shows
		// normal_focused.
		setIcon( this.FocusedOffIcon );
		setSelectedIcon( this.FocusedOnIcon );
		}


	/**
	 * event handler when this button lost focus
	 */
	public void focusLost(FocusEvent e)
		{
		setIcon( this.OffIcon );
		setSelectedIcon( this.OnIcon );	
		}


	/**
	 * Enabled/disables the button on the EventDispatchThread.
	 *
	 * @param enabled true or false as desired for button enabled
	 */
	public void setEnabled( final boolean enabled )
		{
		// Posted to the EventDispatchThread so callers on any thread can use it.
		Runnable r = new Runnable()
			{
			public void run()
				{
				RadioButton.super.setEnabled( enabled );
				}
			};
		SwingHelper.RunOnEventDispatchThread( r );
		}


	/**
	 * Selects/unselects the button on the EventDispatchThread.
	 *
	 * @param selected true or false as desired for button selected
	 */
	public void setSelected( final boolean selected )
		{
		Runnable r = new Runnable()
			{
			public void run()
				{
				RadioButton.super.setSelected( selected );
				}
			};
		SwingHelper.RunOnEventDispatchThread( r );
		}

	}
