/*
 * Holds a configuration value as the strings "true" and "false". setText selects the field on the
 * event dispatch thread when the text equals "true" (ignoring case), and getTheText reads the
 * selection back.
 */
package hu.telvilia.cryptosigno.app.common.config;

import telvilia.ext.client.SwingHelper;
import telvilia.gui.InputLogicalField;

public class ConfigInputLogicalField extends InputLogicalField {


	/**
	 * Always empty; the value is read through getTheText.
	 */
	public String getText() {
		return "";
	}
	
	public void setText(final String text) {
		Runnable r = new Runnable() {
			public void run() {
				if(text.equalsIgnoreCase("true")) {
					ConfigInputLogicalField.this.setSelected(true);
				}
				else {
					ConfigInputLogicalField.this.setSelected(false);
				}
			}
		};
		SwingHelper.RunOnEventDispatchThread(r);
	}
	
	public String getTheText() {
		if(isSelected()) return "true";
		return "false";
	}
	
	public void setTheText(String text) {
		setText(text);
	}

	
}
