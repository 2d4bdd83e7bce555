package hu.telvilia.cryptosigno.app.gui;

import javax.swing.JPasswordField;
import javax.swing.text.Document;

public final class PasswordField extends JPasswordField {
    /**
     *Costructs a new PasswordField
     */
    public PasswordField() {
	this(null, null, 0);
    }
    
    /**
     *Costructs a new PasswordField with some columns
     */
    public PasswordField(int columns) {
	this(null, null, columns);
    }
    
    /**
     *Costructs a new PasswordField with a default Text
     */
    public PasswordField(String text, int columns) {
	this(null, text, columns);
    }
    
    /**
     * All constructors end here. '*' replaces the look-and-feel's default echo char.
     */
    public PasswordField(Document doc, String txt, int columns) {
	super(doc, txt, columns);
	// Set's the echo char to '*'
	setEchoChar('*');
    }
    
    /**
     * Final, and rejects '\0', because a zero echo char makes JPasswordField show the text in
     * plain form.
     */
    public final void setEchoChar(char echoChar)
	throws IllegalArgumentException {
	if(echoChar == '\0')
	    throw new IllegalArgumentException("Invalid echo char");
	super.setEchoChar(echoChar);
    }
}
