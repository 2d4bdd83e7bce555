/*
 * Keeps a password in a private character array while the visible text holds only echo characters,
 * one per stored character. A custom document model intercepts every insert and removal, splices
 * the change into the stored content and then rewrites the visible text from scratch. getText
 * returns the stored plain text. getTheText returns it trimmed and, when the crypt type is base64,
 * encoded, and setTheText decodes before setting. create configures the echo character and the
 * crypt type from an XML property string.
 */
package telvilia.gui;

import java.util.Properties;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

import telvilia.coll.Util;
import telvilia.dat.InputManager;
import telvilia.ext.NonObfuscatedClass;
import telvilia.sql.JDBC;
import telvilia.sql.SqlException;
import telvilia.sql.SqlUtils;
import telvilia.sql.VisualField;
import telvilia.util.UTIL_;

/**
 * Az InputTextField mintájára jelszókezelési és -megjelenítési célokra.
 * A megjelenítésnél a beállított EchoChar használatos.
 * Kódolás/Dekódolás: base64
 *
 */

public class InputPasswordField extends InputTextField 
                                implements InputFieldComponent,
                                           LanguageDependentComponent,
                                           NonObfuscatedClass {

  private boolean DEBUG = false;

  /**
   * Read by PasswordDocument whenever it rebuilds the visible text, so a change shows up only at
   * the next edit, not in text already on screen.
   */
  private String EchoChar = new String("*");
  /**
   * Any value other than base64 (compared case-insensitively), or null, makes getTheText and
   * setTheText pass text through unchanged.
   */
  private String CryptType = new String("base64");

  /**
   * The real plain password; only PasswordDocument writes it, through setContent, so document
   * edits are the only way to change it.
   */
  private char[] Content = "".toCharArray();

  public InputPasswordField() {
    this(20);
  }
  
  public InputPasswordField(int col) {
    super("", col);
  }
  
  public InputPasswordField (int col, int visiblecols) {
    super("", col, visiblecols);
  }
  
  public void setEchoChar(String echochar) {
    EchoChar = echochar;
  }

  public String getEchoChar() {
    return EchoChar;
  }

  public void setCryptType(String crypttype) {
    CryptType = crypttype;
  }

  public String getCryptType() {
    return CryptType;
  }

  /**
   * Reads EchoChar and CryptType from the XML properties, defaulting to "*" and "base64", and
   * returns this same instance rather than a new one.
   */
  public InputField create(String xml, JDBC database, VisualField visualfield,                                   InputManager im) throws SqlException {
    Properties props = SqlUtils.ParseIntoProperties(xml);                       
    // Paraméterek
    String echochar = props.getProperty("EchoChar", "*");
    String crypttype = props.getProperty("CryptType", "base64");
    // Beállítások
    setEchoChar(echochar);
    setCryptType(crypttype);
    return this;
  }

  /**
   * Installs PasswordDocument as the model so every edit passes through its overrides and the
   * document itself holds only echo characters.
   */
  protected Document createDefaultModel() {
    return new PasswordDocument(this);
  }

  /**
   * Goes through getTheText, so the result is trimmed and, under the default crypt type,
   * base64-encoded.
   */
  public char[] getEncodedPassword() {
    return getTheText().toCharArray();
  }

  public char[] getDecodedPassword() {
    return getText().toCharArray();
  }
  
  private String getContent() {
    // A null array is replaced by an empty one so callers always get a string, never null.
    if (Content == null) Content = "".toCharArray();
    String retval = new String(Content);
    if (DEBUG) Util.Out("getContent returns: "+retval);
    return retval;
  }

  public String getText() {
    String retval = getContent();
    if (DEBUG) Util.Out("getText returns: "+retval);
    return retval;
  }
  
  public String getTheText() {
    String retval = getText().trim();
    // Trimming comes first, so "  ab " encodes just "ab"; an empty or all-space value skips
    // encoding and returns "".
    if (!UTIL_.Empty(retval) && getCryptType() != null && 
        getCryptType().equalsIgnoreCase("base64"))
      retval = UTIL_.EncodeBase64(retval);
    if (DEBUG) Util.Out("getTheText returns: "+retval);    
    return retval;
  }
  
  private void setContent(String text) {
    if (DEBUG) Util.Out("setContent called: "+text);
    Content = text.toCharArray();
  }

  public void setText(String text) {
    if (DEBUG) Util.Out("setText called: "+text);
    super.setText(text);
  }
  
  public void setTheText(String text) {
    if (DEBUG) Util.Out("setTheText called: "+text);    
    // Decoding happens before setText, so the stored content stays plain; an empty argument
    // reaches setText unchanged.
    if (!UTIL_.Empty(text) && getCryptType() != null && 
        getCryptType().equalsIgnoreCase("base64"))
      text = UTIL_.DecodeBase64(text);
    setText(text);
  }
  
  public void updateOnLanguageChange() {
    // Itt nincs válasz    
  }

	/**
	 * Holds a back reference to its field so it can read and write that field's Content and
	 * EchoChar.
	 */
	static class PasswordDocument extends PlainDocument {
  	private final InputPasswordField owner;

  	PasswordDocument(InputPasswordField owner) {
    	this.owner = owner;
  	}

  	public void insertString(int offs, String text, AttributeSet attrs)
    	                       throws BadLocationException {
    	// Empty inserts return early, leaving both content and display untouched.
    	if (UTIL_.Empty(text)) return;
    	if (owner.DEBUG) Util.Out("-->insertString("+offs+","+text+") called.");
    	int index = offs+1;
      String olds = owner.getContent();
      // The new content is the old content split at position offs+1 as UTIL_.Substr counts it,
      // with the inserted text placed between the two parts.
      String news = UTIL_.Substr(olds, 1, index-1)+text+UTIL_.Substr(olds, index);
      owner.setContent(news);
      // The super calls bypass this class's overrides; calling remove or insertString on this
      // document here would splice Content a second time. The whole visible text is cleared and
      // rewritten to match the new length.
      super.remove(0, getLength());
      String newstr = UTIL_.Replicate(owner.EchoChar, news.length());
      super.insertString(0, newstr, attrs);
    	if (owner.DEBUG) {
        Util.Out("olds="+olds);
        Util.Out("news="+news);
        Util.Out("<--insertString("+offs+","+text+
                 ") called. After: "+getText(0, getLength())+" "+owner.getContent());
      }
  	}

  	public void remove(int offs, int len) throws BadLocationException {
    	// Zero-length removals return early, so neither content nor display is rebuilt.
    	if (len == 0) return;
    	if (owner.DEBUG) Util.Out("<--remove("+offs+","+len+") called.");
    	int index = offs+1;
      String olds = owner.getContent();
      // Keeps the part before offs+1 and the part from offs+1+len onward, dropping the len
      // characters between them.
      String news = UTIL_.Substr(olds, 1, index-1)+UTIL_.Substr(olds, index+len);
      owner.setContent(news);
      super.remove(0, getLength());
      String newstr = UTIL_.Replicate(owner.EchoChar, news.length());
      // Passes null attributes, unlike insertString, which passes on the caller's.
      super.insertString(0, newstr, null);
    	if (owner.DEBUG) {
        Util.Out("olds="+olds);
        Util.Out("news="+news);
        Util.Out("<--remove("+offs+","+len+
                 ") called. After: "+getText(0, getLength())+" "+owner.getContent());
      }
  	}
	}
  
}
