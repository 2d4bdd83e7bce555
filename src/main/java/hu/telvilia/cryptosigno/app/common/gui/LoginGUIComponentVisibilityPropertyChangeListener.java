/*
 * Hides the modal wait dialog while a watched component becomes visible and shows it again when
 * the component is hidden, going only by the Boolean new value of each property-change event.
 */
package hu.telvilia.cryptosigno.app.common.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class LoginGUIComponentVisibilityPropertyChangeListener implements PropertyChangeListener
{
	private DialogModalWait ModalDialog;

	public LoginGUIComponentVisibilityPropertyChangeListener(DialogModalWait modaldialog)
	{
		ModalDialog = modaldialog;
	}

	public void	propertyChange(PropertyChangeEvent evt)
	{
		// Both values are unboxed, so an event whose old or new value is null or not a Boolean
		// throws before the dialog is touched.
		boolean oldvisibility = ((Boolean)evt.getOldValue()).booleanValue();
		boolean newvisibility = ((Boolean)evt.getNewValue()).booleanValue();
		boolean visible = ((Boolean)evt.getNewValue()).booleanValue();

		if (visible)
		{
			ModalDialog.hideIt();
		}
		else
		{
			ModalDialog.showIt();
		}
	}

}
