/*
 * A checkbox used as an input field, holding a logical value written as text through
 * UTIL_.StringValueOfLogical. It loads its own icons, and a focus listener switches to the focused
 * icons, a bold font and a focused border. When focus coloring is on, colors depend on focus,
 * editability and enabled state. setText, setSelected and setEnabled pass the Swing change to the
 * event dispatch thread.
 */
package telvilia.gui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;

import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.ext.client.SwingHelper;
import telvilia.util.UTIL_;

public class InputLogicalField extends JCheckBox implements InputField, CallableAsReportParameter
{
	/**
	 * Editability is kept apart from the Swing enabled state; setEditableState sets both.
	 */
	private boolean IsEditable;
	private boolean IsFocused;
	private boolean IsFocusReceivingEnabled;
	private boolean IsDefaultColors;
	private boolean IsFocusColoring;
	/**
	 * Colors captured in the constructor before any coloring; enableFocusChangeColoring(false)
	 * restores them.
	 */
	private Color BgColor;
	private Color FgColor;
	/**
	 * The focused icon pair is swapped in when focus is gained and out when it is lost.
	 */
	private ImageIcon FocusedOnIcon;
	private ImageIcon FocusedOffIcon;
	private ImageIcon OnIcon;
	private ImageIcon OffIcon;

    /**
     * Since this is false, the .png files are loaded.
     */
    private boolean IsGif = false;

    
    public InputLogicalField()
	{
		super();

        String dir =  "telvilia/medias/images/gui/InputLogicalField/chkbox_";
        String filename;

        if (IsGif)
            filename = dir+"on.gif";
        else
            filename = dir+"on.png";
        OnIcon = AppAssistant.LoadImageIcon(this, filename, "");
        if (IsGif)
            filename = dir+"off.gif";
        else
            filename = dir+"off.png";
        OffIcon = AppAssistant.LoadImageIcon(this, filename, "");

        if (IsGif)
            filename = dir+"off_disabled.gif";
        else
            filename = dir+"off_disabled.png";
        ImageIcon disabledofficon = AppAssistant.LoadImageIcon(this, filename, "");

        if (IsGif)
            filename = dir+"on_disabled.gif";
        else
            filename = dir+"on_disabled.png";
        ImageIcon disabledonicon = AppAssistant.LoadImageIcon(this, filename, "");

        if (IsGif)
            filename = dir+"off_rollover.gif";
        else
            filename = dir+"off_rollover.png";
        ImageIcon rolloverofficon = AppAssistant.LoadImageIcon(this, filename, "");

        if (IsGif)
            filename = dir+"on_rollover.gif";
        else
            filename = dir+"on_rollover.png";
        ImageIcon rolloveronicon = AppAssistant.LoadImageIcon(this, filename, "");

        if (IsGif)
            filename = dir+"on_focused.gif";
        else
            filename = dir+"on_focused.png";
        FocusedOnIcon = AppAssistant.LoadImageIcon(this, filename, "");

        if (IsGif)
            filename = dir+"off_focused.gif";
        else
            filename = dir+"off_focused.png";
        FocusedOffIcon = AppAssistant.LoadImageIcon(this, filename, "");

        // The unfocused icons and their disabled and rollover versions are set here; the focused
        // pair is set only by the focus listener.
        setIcon (OffIcon);
        setSelectedIcon (OnIcon);
        setDisabledIcon(disabledofficon);
        setDisabledSelectedIcon(disabledonicon);
        setRolloverIcon(rolloverofficon);
        setRolloverSelectedIcon(rolloveronicon);

		IsEditable = true;
		IsFocused = false;
		IsFocusReceivingEnabled = true;
		IsDefaultColors = true;
		IsFocusColoring = true;
		setBorder(InputFieldComponentFactory.NormalBorder());

		
		// Captured before the two calls below. enableDefaultColors(false) only clears its flag,
		// and enableFocusChangeColoring(false) then brings back these colors.
		BgColor = getBackground();
		FgColor = getForeground();
		enableDefaultColors(false);
		enableFocusChangeColoring(false);
		setFocusReceivingEnabled(true);
		
		addFocusListener(new FocusListener()
		{
			public void focusGained(FocusEvent e)
			{
				LogicalField_focusGained(e);
			}
			public void focusLost(FocusEvent e)
			{
				LogicalField_focusLost(e);
			}
		});
	}

	public InputLogicalField(App app)
	{
		this();
	}

	public boolean isEmpty()
	{
		return false;
	}

	public String getText()
	{
		return "";
	}

	/**
	 * Logikai érték beállítása.
	 */
	public void setText(final String text)
	{
        Runnable r =
          new Runnable()
          {
              public void run()
              {
                  // Ignores case when matching the string for true; any other text clears the box.
                  if (text.equalsIgnoreCase(UTIL_.StringValueOfLogical(true)))
                    setSelected(true);
                  else
                    setSelected(false);            
              }
          };
      SwingHelper.RunOnEventDispatchThread(r);
	}

	public String getTheText()
	{
		// The value can only be read here, because getText always returns "".
		return UTIL_.StringValueOfLogical(isSelected());
	}

	/**
	 * Logikai érték beállítása.
	 */
	public void setTheText(String text)
	{
		setText(text);
	}

	private void LogicalField_focusGained(FocusEvent e)
	{
		// Colors change only when focus coloring is on, with separate colors for editable and
		// read-only states.
		setIcon(FocusedOffIcon);
		setSelectedIcon(FocusedOnIcon);
        Font oldFont = getFont();
		setFont(new Font(oldFont.getName(), Font.BOLD, oldFont.getSize()));
		setIsFocused(true);
		setBorder(InputFieldComponentFactory.FocusedBorder());

		if (IsFocusColoring)
		{
			if (isEditableState())
			{
				setForeground(GUI_.FG_FOCUSED);
				setBackground(GUI_.BG_FOCUSED);
			}
			else
			{
				setForeground(GUI_.FG_FOCUSED_NOT_EDITABLE);
				setBackground(GUI_.BG_FOCUSED_NOT_EDITABLE);
			}
		}
	}

	private void LogicalField_focusLost(FocusEvent e)
	{
		// Reverses focus gain. A read-only box keeps the same colors whether it has focus or not.
		setIcon(OffIcon);
		setSelectedIcon(OnIcon);
        Font oldFont = getFont();
		setFont(new Font(oldFont.getName(), Font.PLAIN, oldFont.getSize()));
		setIsFocused(false);
		setBorder(InputFieldComponentFactory.NormalBorder());
				
		if (IsFocusColoring)
		{
			if (isEditableState())
			{
				setForeground(GUI_.FG_NOTFOCUSED);
				setBackground(GUI_.BG_NOTFOCUSED);
			}
			else
			{
				setForeground(GUI_.FG_FOCUSED_NOT_EDITABLE);
				setBackground(GUI_.BG_FOCUSED_NOT_EDITABLE);
			}
		}
	}

	public void setEditableState(boolean b)
	{
		// The flag must be set first, because setEnabled reads isEditableState when choosing
		// colors. A read-only box is also disabled.
		IsEditable = b;
		setEnabled (b);
	}

	public boolean isEditableState()
	{
		return IsEditable;
	}

	public void enableFocusChangeColoring(boolean b)
	{
		// True applies the not-focused colors at once; false restores the colors captured in the
		// constructor.
		IsFocusColoring = b;
		if (b)
		{
			setForeground(GUI_.FG_NOTFOCUSED);
			setBackground(GUI_.BG_NOTFOCUSED);
		}
		else
		{
			setBackground(BgColor);
			setForeground(FgColor);
		}
	}

	public void enableDefaultColors(boolean b)
	{
		IsDefaultColors = b;
		if (b)
		{
			if (isEditableState())
			{
				setForeground(GUI_.FG_NOTFOCUSED);
				setBackground(GUI_.BG_NOTFOCUSED);
			}
			else
			{
				setForeground(GUI_.FG_FOCUSED_NOT_EDITABLE);
				setBackground(GUI_.BG_FOCUSED_NOT_EDITABLE);
			}

		}
	}

	/**
	 * Synchronized so that other threads see the flag the focus listener writes.
	 */
	public synchronized boolean isFocused()
	{
		return IsFocused;
	}

	public synchronized void setIsFocused(boolean flag)
	{
		IsFocused = flag;
	}

	public void setFocusReceivingEnabled(boolean enabled)
	{
		IsFocusReceivingEnabled = enabled;
	}

	public boolean isValidContent()
	{
		return true;
	}

	public String getSelectedText()
	{
		return "";
	}

	public int getSelectionEnd()
	{
		return 0;
	}

	public int getSelectionStart()
	{
		return 0;
	}

	public void select(int selStart, int selEnd)
	{
		//TODO: ezt megírni
	}

	public void selectAll()
	{
		//TODO: ezt megírni		
	}

	public boolean isValidValue()
	{
		return isValidContent();
	}

	public String isValidValue(App app)
	{
		// While isValidContent returns true, as it does here, the result is an empty string.
		// Otherwise it is a translated message with the current value as {0}.
		boolean ok = isValidValue();
		String errormessage = new String();
		if (!ok)
		{
			AppAssistant ass = app.getAssistant();
			Object[] args = {getTheText()};
			errormessage = ass.translateIt("Hibás érték: {0}", args);			
		}

		return errormessage;
	}

	public void addItToPanel(Container targetPanel, Object constraints)
	{
		targetPanel.add(this, constraints);
	}
	
	public void setEnabled(boolean b)
    {
        // Colors are set right away on the calling thread, and only with focus coloring on.
        // Enabled and editable gives the not-focused colors; enabled and read-only gives
        // FOCUSED_NOT_EDITABLE; disabled gives DISABLED. The Swing enable itself runs on the event
        // dispatch thread.
        if (IsFocusColoring)
		{
            if (b)
            {
                if (isEditableState())
                {
                    setForeground(GUI_.FG_NOTFOCUSED);
                    setBackground(GUI_.BG_NOTFOCUSED);
                }
                else
                {
                    setForeground(GUI_.FG_FOCUSED_NOT_EDITABLE);
                    setBackground(GUI_.BG_FOCUSED_NOT_EDITABLE);
                }
            }
			else
			{
                setForeground(GUI_.FG_DISABLED);
                setBackground(GUI_.BG_DISABLED);
			}
		}
        final boolean enabled = b;
        Runnable r =
          new Runnable()
          {
              public void run()
              {
                  InputLogicalField.super.setEnabled(enabled);
              }
          };
      SwingHelper.RunOnEventDispatchThread(r);

	}

	/**
	 * setText goes through this method too, so every change to the checked state runs on the event
	 * dispatch thread.
	 */
	public void setSelected(boolean b)
	{
        final boolean selected = b;
        Runnable r =
          new Runnable()
          {
              public void run()
              {
                  InputLogicalField.super.setSelected(selected);
              }
          };
      SwingHelper.RunOnEventDispatchThread(r);
	}
}
