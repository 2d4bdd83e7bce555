/*
 * Concrete login status panel that adds nothing of its own; both constructors pass their arguments
 * unchanged to LoginStatusPanel_.
 */
package hu.telvilia.epa.client.fir.sign;

import hu.telvilia.epa.client.LoginStatusPanel_;

import telvilia.ext.client.AppAssistant;

public class LoginStatusPanel extends LoginStatusPanel_
{
	public LoginStatusPanel(AppAssistant assistant)
	{
		// Call base class
		super(assistant);
	}

	/**
	 * The four boolean flags are forwarded to the base constructor in the same order.
	 */
	public LoginStatusPanel(AppAssistant assistant,
	                        boolean enable, 
	                        boolean iaa, 
	                        boolean sig, 
	                        boolean dec)
	{
		// Call base class
		super(assistant, enable, iaa, sig, dec);
	}
}
