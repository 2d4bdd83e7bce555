/*
 * Answers JAAS login callbacks on the console for one of three operation types, filling names and
 * passwords from preset aliases and passwords and reading standard input only when none is preset.
 * Callers should call notifyOperType and notifyAuthAttemptNO before handle, because both the
 * header shown with each prompt and the choice of preset values depend on them. Text output
 * callbacks are gathered into that header, confirmations are answered with OK and choices with
 * their default index. Any exception raised while a callback is handled is rethrown as an
 * UnsupportedCallbackException for that callback.
 */
package hu.telvilia.cryptosigno.app.gui;

import hu.telvilia.cryptosigno.api.ApiConstants;
import hu.telvilia.cryptosigno.api.LoginGUIComponent;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.A2LoginModule;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.ChoiceCallback;
import javax.security.auth.callback.ConfirmationCallback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TextLoginGUIComponent implements LoginGUIComponent {

    // logging facility
    protected static Log log = LogFactory.getLog("hu.telvilia.cryptosigno.app.gui.TextLoginGUIComponent");

    private static int instanceCounter = 0;

    /**
     * These arrays are stored by reference and passed to the password callback as they are; a null
     * array makes handle prompt for the password instead.
     */
    private char iaaPwd[];
    private char sigPwd[];
    private char decPwd[];
    
    private String iaaAlias;
    private String sigAlias;
    private String decAlias;
    
    /**
     * Until notifyOperType is called this stays 0, which matches none of the three operation
     * constants, so the header is plain "Login" and the password falls back to iaaPwd.
     */
    private int operType;
    private int authAttempt;
    private int maxAuthAttempts;
    private boolean retainIaa;

    /**
     * The counter is static and shared by all instances, so the second component created is named
     * "TextLoginGUIComponent-2".
     */
    private String componentName = new String("TextLoginGUIComponent-" + (++instanceCounter));

    public TextLoginGUIComponent()
    {
	super();
    }

    public String getName()
    {
	return componentName;
    }

    public void setIaaAlias(String alias)
    {
	iaaAlias = alias;
    }

    public void setSigAlias(String alias)
    {
	sigAlias = alias;
    }

    public void setDecAlias(String alias)
    {
	decAlias = alias;
    }

    public void setIaaPwd(char pwd[])
    {
	iaaPwd = pwd;
    }

    public void setSigPwd(char pwd[])
    {
	sigPwd = pwd;
    }

    public void setDecPwd(char pwd[])
    {
	decPwd = pwd;
    }

    // operType values: 5 identification, 1 signature, 4 decryption/encryption
    public void handle(Callback callbacks[]) throws UnsupportedCallbackException
    {
	String baseMsg = "Login";
	
	if ( operType == ApiConstants.OPER_AUTH ) {
	    baseMsg = "Login for identification, authentication and authorization";
	} else if ( operType == ApiConstants.OPER_SIGN ) {
	    baseMsg = "Login for signature creation or verification";
	} else if ( operType == ApiConstants.OPER_DECRYPT ) {
	    baseMsg = "Login for decrypt or encrypt operation";
	}

	StringBuffer bm = new StringBuffer();
	bm.append(baseMsg);
	// For a signature operation on attempt 2 of 3 this gives "Login for signature creation or
	// verification, attempt: 2/3".
	bm.append(", ").append("attempt: ").append(authAttempt).append("/").append(maxAuthAttempts);

	for (int i = 0; i < callbacks.length; i++) {
	    try {
		if (callbacks[i] instanceof TextOutputCallback) {
		
		    TextOutputCallback toc = (TextOutputCallback)callbacks[i];
		    String s = "";
		    // A message type other than the three known ones throws here, and the catch below
		    // rewraps it with this callback.
		    switch (toc.getMessageType()) {
		    case TextOutputCallback.INFORMATION:
			s = "Information: ";
			break;
		    case TextOutputCallback.ERROR:
			s = "Error: ";
			break;
		    case TextOutputCallback.WARNING:
			s = "Warning: ";
			break;
		    default:
			throw new UnsupportedCallbackException(callbacks[i], "Unrecognized message type");
		    }

		    // Keystore and user name callbacks replace the severity prefix with their own label,
		    // so only the plain message gets a prefix.
		    if (callbacks[i] instanceof A2LoginModule.LoginTextOutputCallbackKeyStoreName) {
			s = toc.getMessage();
			s = "Keystore: " + s;
		    } else if (callbacks[i] instanceof A2LoginModule.LoginTextOutputCallbackUserName) {
			s = toc.getMessage();
			s = "User name: " + s;
		    } else {
			s = s + toc.getMessage();
		    }

		    // The header grows over the whole call, so each later prompt also prints every message
		    // seen before it.
		    bm.append("\n").append(s);

		} else if (callbacks[i] instanceof NameCallback) {

		    NameCallback nc = (NameCallback)callbacks[i];
		    String d = null;

		    // A default name carried by the callback takes precedence over the alias preset for
		    // the operation.
		    if ( nc.getDefaultName() != null ) {
			d = nc.getDefaultName();
		    } 
		    else {
			
			if ( operType == ApiConstants.OPER_AUTH ) {
			    d = iaaAlias;
			} else if ( operType == ApiConstants.OPER_SIGN ) {
			    d = sigAlias;
			} else if ( operType == ApiConstants.OPER_DECRYPT ) {
			    d = decAlias;
			}
		    }
		    
		    if ( !Util.Empty(d)) {
			nc.setName(d);
		    } else {
			// A blank answer makes promptInput return null, so the name is set to null.
			nc.setName(promptInput(bm.toString(), nc.getPrompt()));
		    }

		} else if (callbacks[i] instanceof PasswordCallback) {
		
		    PasswordCallback pc = (PasswordCallback)callbacks[i];
		    // Starting from iaaPwd means an unrecognised operation type still gets the
		    // identification password.
		    char[] pwdPtr = iaaPwd;
		    
		    if ( operType == ApiConstants.OPER_AUTH ) {
			pwdPtr = iaaPwd;
		    } else if ( operType == ApiConstants.OPER_SIGN ) {
			pwdPtr = sigPwd;
		    } else if ( operType == ApiConstants.OPER_DECRYPT ) {
			pwdPtr = decPwd;
		    }
		    
		    if ( pwdPtr != null )
			pc.setPassword(pwdPtr);
		    else
			pc.setPassword(promptInput(bm.toString(), pc.getPrompt()).toCharArray());
		    
		} else if (callbacks[i] instanceof ConfirmationCallback) {

		    ConfirmationCallback cc = (ConfirmationCallback)callbacks[i];
		    // Confirmation is accepted without asking the user.
		    cc.setSelectedIndex(ConfirmationCallback.OK);

		} else if (callbacks[i] instanceof ChoiceCallback) {

		    ChoiceCallback cc = (ChoiceCallback)callbacks[i];
		    // The default index is taken as is, with no prompt, which fits
		    // isChoiceCallbackSupported returning false.
		    cc.setSelectedIndex(cc.getDefaultChoice());

		}
	    } catch (Exception e) {
		throw new UnsupportedCallbackException(callbacks[ i ], e.getMessage());
	    }
	}
    }

    /**
     * Prints the header and prompt, then reads a line from standard input. An empty line or the end
     * of input returns null; a read failure throws an IllegalStateException.
     */
    private String promptInput(String base, String prompt) {


	    System.out.println(base);
	    System.out.print(prompt);
	    System.out.flush();

	    String retValue = null;
	    try {
		char[] inPtr = Util.ReadIn(System.in);
		if (inPtr != null)
		    retValue = new String(inPtr);
	    } catch (Exception e) {
		throw new IllegalStateException("Reading from standard input failed: " + e.getMessage(), e);
	    }
	    // Ends the prompt line on the console after the input has been read.
	    System.out.println();
	
	return retValue;

	}

    public boolean isChoiceCallbackSupported() { return false; }

    public void notifyShowRetainIAACheckBox(boolean show) {  
    }

    /**
     * The stored flag is returned unchanged by userMandateRetainIAA; handle does not read it.
     */
    public void notifyRetainIAAState(boolean checked) {
	retainIaa = checked;
    }

    public void notifyAuthAttemptNO(int authAttemptNO, int maxAuthNO) {
	authAttempt = authAttemptNO;	
	maxAuthAttempts = maxAuthNO;
    }
    
    public boolean userMandateRetainIAA() {
	return retainIaa;
    }

    public void notifyOperType(int operationType) {
	operType = operationType;
    }

    public void notifyPkcs11ProtectedAuthenticationPath(boolean authPath) {
	
    }

}
