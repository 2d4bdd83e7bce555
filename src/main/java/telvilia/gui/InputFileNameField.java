/*
 * A panel with a text field and a button for entering a file path, where the button opens a file
 * chooser. The chooser is built on first use and starts from the path already typed. When the user
 * approves a file, its absolute path is written back and a property change is fired. One static
 * switch, shared by all instances, converts between the platform separator and "/" when the path
 * text is read or written. Most InputField methods pass straight through to the inner text field.
 */
package telvilia.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import telvilia.ext.client.AppAssistant;
import telvilia.util.UTIL_;
import telvilia.util.UTIL_Text;

public class InputFileNameField extends JPanel implements InputField, ComponentOnPanel
{
	/**
	 * Name of the property fired after the user approves a file; the new value is the selected
	 * File.
	 */
	public static final String PROPERTY_FILE_APPROVED = "PROPERTY_FILE_APPROVED";
	/**
	 * Shared by all instances. When true, getTheText and setTheText convert separators.
	 */
	public static boolean ENABLE_FILE_SEPARATOR_REPLACE;


	protected FileChooser FileChooser;
	protected JPanel HolderPanel;
    protected InputTextField TextField;
    protected JButton ShowFileChooserButton;
    
	protected AppAssistant Assistant;

	
	public InputFileNameField()
	{
		// By default the field holds 1000 characters with 40 visible.
		this (1000, 40);
	}

	public InputFileNameField(int cols, int visiblecols) 
	{
		this(cols, visiblecols, (BorderLayout)null);
	}

	public InputFileNameField(int cols, int visiblecols, BorderLayout borderlayout) 
	{
		super(new BorderLayout());

		// With no layout given, both children go into a LinePanel without constraints. Otherwise
		// the text field goes in CENTER and the button in EAST.
		if (borderlayout == null)
			HolderPanel = new LinePanel();
		else
			HolderPanel = new JPanel(borderlayout);

        
        TextField =
            new InputTextField("",cols, visiblecols);
        
        
        // The main icon is loaded without a guard. The disabled and rollover icons are found by
        // adding a suffix to the name without its extension.
        String iconfilename = ButtonFactory.GetIconFileName(26);
		ClassLoader cl = getClass().getClassLoader();
		URL url = cl.getResource(iconfilename);
		ImageIcon icon = new ImageIcon(url);
		ShowFileChooserButton = new Button(icon);
				
		iconfilename = 
		    ButtonFactory.GetIconFileNameWithoutSuffix(26);
		
		// Any exception while loading is ignored, which leaves the button without that icon.
		try
		{
			url =
			   cl.getResource(iconfilename + "_disabled.gif");
			icon = new ImageIcon(url);
			if (icon != null)
			  ShowFileChooserButton.setDisabledIcon(icon);
		}
		catch(Exception e)
		{
		}
		
		try
		{
			url =
			   cl.getResource(iconfilename + "_rollover.gif");
			icon = new ImageIcon(url);
			if (icon != null)
			  ShowFileChooserButton.setRolloverIcon(icon);
		}
		catch(Exception e)
		{
		}
		
        ShowFileChooserButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				showFileChooser();
			}
		});


		if (borderlayout == null)
        {
            HolderPanel.add(TextField);
            HolderPanel.add(ShowFileChooserButton);
		}
        else
        {
            HolderPanel.add(TextField, BorderLayout.CENTER);
            HolderPanel.add(ShowFileChooserButton, BorderLayout.EAST);
        }
        add(HolderPanel, BorderLayout.CENTER);
		
        
		revalidate();
		repaint();
		
		
		// Both children get the taller of the two heights and keep their own widths. For example,
		// a text field 20 high and a button 24 high both become 24. updateSizes repeats this.
		int h = TextField.getPreferredSize().height;
		h = Math.max(h, ShowFileChooserButton.getPreferredSize().height);
		
		Dimension d = TextField.getPreferredSize();
		d.height = h;
		TextField.setPreferredSize(d);
		TextField.setSize(d);
		
		d = ShowFileChooserButton.getPreferredSize();
		d.height = h;
		ShowFileChooserButton.setPreferredSize(d);
		ShowFileChooserButton.setSize(d);

		 
		revalidate();
		repaint();
		
	}
	
	
	public static void EnableFileSeparatorReplace(boolean enable)
	{
		ENABLE_FILE_SEPARATOR_REPLACE = enable;	
	}
	
	public static boolean IsFileSeparatorReplaceEnabled()
	{
		return ENABLE_FILE_SEPARATOR_REPLACE;
	}

    public void setName(String name)
    {
        TextField.setName(name);
    }
    
    public String getName()
    {
        String name = "InputFileNameField";
        // Falls back to the class name when the text field can't be read, for example when it is
        // still null during construction.
        try
        {
            name = TextField.getName();
        }
        catch(Throwable t)
        {
            // Nem lehet siker,hogy getName()-t hívunk a konstruktor futása közben...
        }
        return name;
    }
	
	public JButton getShowFileChooserButton()
	{
		return ShowFileChooserButton;	
	}
	
	public void updateSizes()
	{
		int h = TextField.getPreferredSize().height;
		h = Math.max(h, ShowFileChooserButton.getPreferredSize().height);
		
		Dimension d = TextField.getPreferredSize();
		d.height = h;
		TextField.setPreferredSize(d);
		TextField.setSize(d);
		
		d = ShowFileChooserButton.getPreferredSize();
		d.height = h;
		ShowFileChooserButton.setPreferredSize(d);
		ShowFileChooserButton.setSize(d);

		 
		revalidate();
		repaint();
	}


	public String getText()
	{
		return TextField.getText();
	}


	public void setText(String text)
	{
		TextField.setText(text);
	}

	/**
	 * With conversion on, the platform separator becomes "/". On Windows, "C:\a\b.txt" is returned
	 * as "C:/a/b.txt", and setTheText converts it back.
	 */
	public String getTheText()
	{
		String s = TextField.getTheText();
		if (IsFileSeparatorReplaceEnabled())
		  s = UTIL_Text.Replace(s, File.separator, "/");
		return s;
	}


	public void setTheText(String text)
	{
		String s = text;
		if (IsFileSeparatorReplaceEnabled())
		  s = UTIL_Text.Replace(s, "/", File.separator);
		TextField.setTheText(s);
	}

	public String getSelectedText()
	{
		return TextField.getSelectedText();
	}


	public int getSelectionEnd()
	{
		return TextField.getSelectionEnd();
	}


	public int getSelectionStart()
	{
		return TextField.getSelectionStart();
	}


	public void select(int selStart, int selEnd)
	{
		TextField.select(selStart, selEnd);
	}


	public void selectAll()
	{
		TextField.selectAll();
	}


	public void setEditable(boolean flag)
	{
		setEditableState(flag);
	}

	/**
	 * The button follows the text field, so a read-only path can't be changed through the chooser;
	 * setEnabled does the same.
	 */
	public void setEditableState(boolean flag)
	{
		TextField.setEditableState(flag);
		ShowFileChooserButton.setEnabled(flag);
	}
	
	
	public boolean isEditableState()
	{
		return TextField.isEditable();	
	}

	public boolean isFocused()
	{
		return TextField.isFocused();
	}


	public void enableDefaultColors(boolean flag)
	{
		TextField.enableDefaultColors(flag);
	}


	public void enableFocusChangeColoring(boolean flag)
	{
		TextField.enableFocusChangeColoring(flag);
	}


	public boolean isValidContent()
	{
		return TextField.isValidContent();
	}


	public void setFocusReceivingEnabled(boolean enabled)
	{
		TextField.setFocusReceivingEnabled(enabled);
	}


	public void transferFocus()
	{
		TextField.transferFocus();
	}


	public boolean isEmpty()
	{
		return TextField.isEmpty();
	}


	public boolean isEnabled()
	{
		return TextField.isEnabled();
	}


	public void setEnabled(boolean enabled)
	{
		TextField.setEnabled(enabled);
		ShowFileChooserButton.setEnabled(enabled);
	}


	public void requestFocus()
	{
		TextField.requestFocus();
	}


	/**
	 * Returns the inner text field rather than this panel.
	 */
	public Component getRealComponent()
	{
		return TextField;
	}
	

	public JComponent getRealComponentAsJComponent()
	{
		return TextField;
	}	


	public void setAssistant(AppAssistant assistant)
	{
		Assistant = assistant;
		
	}

	public AppAssistant getAssistant()
	{
		return Assistant;
	}
	
	
	/**
	 * Built once and then cached. The assistant must be set before the first call, or the title
	 * and button text stay untranslated and no owner frame is set. A later setAssistant does not
	 * change a chooser that already exists.
	 */
	public FileChooser getFileChooser()
	{
		if (FileChooser == null)
		{
			String dialogtitle = "Fájl kiválasztása";
			String buttontext = "OK";
			if (getAssistant() != null)
			{
				dialogtitle = getAssistant().translateIt(dialogtitle);
				buttontext = getAssistant().translateIt(buttontext);			
			}


			FileChooser = new FileChooser();
			if (getAssistant() != null)
			  FileChooser.setAppFrame(getAssistant().getApp().getFrame());
			FileChooser.setPreferredForcedSize(60, 40);
			FileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			FileChooser.setMultiSelectionEnabled(false);
			FileChooser.setDialogTitle(dialogtitle);
			FileChooser.setApproveButtonText(buttontext);
			FileChooser.setCurrentDirectory(null);
			
		}
		
		return FileChooser;
	}

	
	protected void showFileChooser()
	{
		FileChooser filechooser =
		  getFileChooser();
		  
		// Starts the chooser in the typed path's parent directory with that file selected. With
		// empty text, the chooser keeps its previous directory.
		String filename = getTheText();
		if (!UTIL_.Empty(filename))
		{
			File file = new File(filename);
			File parentdir = file.getParentFile();
			filechooser.setCurrentDirectory(parentdir);
			filechooser.setSelectedFile(file);
		}
		  
		int val = 
		  filechooser.showOpenDialog(this);
		if (val == JFileChooser.APPROVE_OPTION)
		{
			File file = filechooser.getSelectedFile();
			// The path goes through setTheText, so its separators are converted like typed text.
			// Because the old value passed is null, the event fires even when the same file is
			// chosen again.
			setTheText(file.getAbsolutePath());
			
			firePropertyChange(PROPERTY_FILE_APPROVED, null, getFileChooser().getSelectedFile());
		}	  	
		
	}


	/* (non-javadoc)
	 * @see javax.swing.JComponent#updateUI()
	 */
	public void updateUI()
	{
		// JPanel's constructor calls updateUI before the fields are set, so FileChooser may be
		// null here. The chooser is not in this panel's component tree, so a look-and-feel change
		// must be passed to it separately.
		super.updateUI();
		if (FileChooser != null)
          SwingUtilities.updateComponentTreeUI(FileChooser);
	}

	
}
