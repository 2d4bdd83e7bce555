/*
 * Swing document model that makes an InputTextField follow its FormatMask and FormatPatt while the
 * user types and deletes; with no field or an empty mask, edits go straight to PlainDocument. For
 * numeric fields every edit rebuilds the whole text: new characters are filtered, StripNumeric
 * reduces the result to digits, sign and decimal separator, formatNumeric regroups it against the
 * mask, and the caret is shifted for separators gained or lost. For other masks a single character
 * is checked against its mask letter, the literal pattern characters around its slot are written
 * with it, and the characters that followed are reinserted one by one through insertString. Longer
 * inserts and removes are split into single-character calls.
 */
package telvilia.gui;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import telvilia.coll.Util;
import telvilia.util.UTIL_;
import telvilia.util.UTIL_Text;

public class InputTextDoc extends PlainDocument {
  
  /**
   * When true, edits trace their intermediate strings through Util.Out.
   */
  private boolean DEBUG=false;
  /**
   * Source of FormatMask, FormatPatt, Length and the current text; when null, insertString behaves
   * exactly like PlainDocument.
   */
  protected InputTextField TextField;
  protected int CaretPos;

  public InputTextDoc(InputTextField textfield) {
    TextField=textfield;
    }

  /**
   * Leaves TextField null until setTextField is called.
   */
  protected InputTextDoc() {super();}

  protected void setTextField(InputTextField textfield) {
    TextField=textfield;
    }

  public void insertString(int offs, String text, AttributeSet attrs) throws BadLocationException {
    if (TextField==null) {
      super.insertString(offs, text, attrs);
      return;
      }
    if (UTIL_.Empty(TextField.FormatMask)) {
      super.insertString(offs, text, attrs);
      return;
      }
    // test if field length is OK
    if (TextField.getText().length()>=TextField.Length) {
      java.awt.Toolkit.getDefaultToolkit().beep();
      return;
      }
    // test if it is numeric
    if (TextField.isNumeric()) {
      int index=offs+1;
      int i;
      int j;
      String pat=text;
      int patlen=text.length();
      char ch;
      char decimalchar=GetDecimalChar(TextField.getText());
      char commachar=GetCommaChar(TextField.getText());
      int decposinmask=TextField.FormatMask.lastIndexOf(""+decimalchar);
      StringBuffer olds=new StringBuffer(TextField.getText());
      // news starts with the text before offs; index is offs+1 because the Substr positions used
      // here count from 1.
      StringBuffer news=new StringBuffer(UTIL_.Substr(olds.toString(), 1, index-1));
      String now;
      String ret;
      int decc=0;
      // The whole existing text is checked for a decimal separator.
      if (olds.toString().lastIndexOf(""+decimalchar)>=0)
        decc++;
      // Only digits, a leading minus at document start when maybeNegativ allows it, and one
      // decimal separator when the mask has one are kept; any other character is dropped silently.
      for (i=0; i<patlen; i++) {
        ch=text.charAt(i);
        if (Character.isDigit(ch))
          news.append(UTIL_.Substr(pat, i+1, 1));
        else if ((ch=='-') && (news.length()==0) && (i==0) && (maybeNegativ()))
          news.append(UTIL_.Substr(pat, i+1, 1));
        else if ((ch==decimalchar) && (decc==0) && (decposinmask>=0)) {
          decc++;
          news.append(UTIL_.Substr(pat, i+1, 1));
          }
        }
      news.append(UTIL_.Substr(olds.toString(), index));
      now=StripNumeric(news.toString());
      if (DEBUG) {
        Util.Out("");
        Util.Out("INSERT: offs="+offs+"   str="+text);
        Util.Out("olds="+olds);
        Util.Out("news="+news);
        Util.Out("now ="+now);
        }
      // The whole document is replaced through super calls, so the formatted result is not
      // filtered again, and separators may move anywhere in the text.
      ret=formatNumeric(now);
      super.remove(0, olds.length());
      super.insertString(0, ret, attrs);
      // Appending at the end puts the caret at the end. Otherwise it goes past the inserted
      // characters, plus one if the separator count up to offs changed, plus one if it lands on a
      // separator. With mask ###,### and ',' as grouping character, inserting 6 at offs 0 into 345
      // gives 6,345; the caret moves to 1, then skips the comma to 2.
      if (offs==olds.length()) CaretPos=ret.length(); else {
        CaretPos=offs+patlen;
        i=UTIL_Text.CountOfOccurence(UTIL_.Substr(olds.toString(), 1, offs+1), ""+commachar);
        j=UTIL_Text.CountOfOccurence(UTIL_.Substr(ret, 1, offs+1), ""+commachar);
        if (i!=j) CaretPos++;
        if ((CaretPos<ret.length()) && (ret.charAt(CaretPos)==commachar)) CaretPos++;
        }
      if (CaretPos<0)
        CaretPos=0;
      else if (CaretPos>ret.length())
        CaretPos=ret.length();
      TextField.setCaretPosition(CaretPos);
      }
    // insert 1 character
    else if (text.length()==1) {
      StringBuffer after=new StringBuffer();
      StringBuffer later=new StringBuffer();
      StringBuffer before=new StringBuffer();
      StringBuffer ret=new StringBuffer();
      int index=offs+1;
      // FormatPatt marks input slots with '_' and literal characters elsewhere; FormatMask holds
      // the mask letter for each slot.
      char maskch=UTIL_.Substr(TextField.FormatMask, index, 1).charAt(0);
      char actuch=text.charAt(0);
      int masklen=TextField.FormatPatt.length();
      index=offs+1;
      String actu;
      String letter;
      String now="";
      String content=TextField.getText();
      int contentlen=content.length();
      int aflen=0;
      // remember remaining characters
      while ((index<=masklen) && (index<=contentlen)) {
        actu=UTIL_.Substr(TextField.FormatPatt, index, 1);
        letter=UTIL_.Substr(content, index, 1);
        if (actu.equals("_"))
          later.append(letter);
        index++;
        aflen++;
        }
      index=offs+1;
      actu=UTIL_.Substr(TextField.FormatPatt, index, 1);
      // copy before
      while (!actu.equals("_") && (index<=TextField.FormatPatt.length())) {
        before.append(actu);
        index++;
        actu=UTIL_.Substr(TextField.FormatPatt, index, 1);
        maskch=UTIL_.Substr(TextField.FormatMask, index, 1).charAt(0);
        }
      index++;
      now="";
      // Mask letters: 9 takes digits; # takes digits or '-'; U and L take letters and upper- or
      // lower-case them; A takes letters or digits; ? takes letters; * takes anything; X takes
      // letters, digits or spaces; B, C and D take letters passed through ToNonAccent, as is,
      // upper- or lower-cased; E, F and G do the same for any character. A rejected character
      // leaves now empty, and the edit is dropped without a beep.
      if ((maskch=='9') && (Character.isDigit(actuch)))
        now=text; 
      if ((maskch=='#') && (Character.isDigit(actuch) || (actuch=='-'))) {
       now=text; 
       }
      else if ((maskch=='U') && Character.isLetter(actuch))
        now=text.toUpperCase();
      else if ((maskch=='L') && Character.isLetter(actuch))
        now=text.toLowerCase();
      else if ((maskch=='A') && (Character.isLetter(actuch) || Character.isDigit(actuch)))
        now=text;
      else if ((maskch=='?') && Character.isLetter(actuch))
        now=text;
      else if (maskch=='*')
        now=text;
      else if ((maskch=='X') && (Character.isLetter(actuch) || Character.isDigit(actuch) || Character.isSpaceChar(actuch)))
        now=text;
      else if ((maskch=='B') && Character.isLetter(actuch))
        now=UTIL_Text.ToNonAccent(text);
      else if ((maskch=='C') && Character.isLetter(actuch))
        now=UTIL_Text.ToNonAccent(text).toUpperCase();
      else if ((maskch=='D') && Character.isLetter(actuch))
        now=UTIL_Text.ToNonAccent(text).toLowerCase();
      else if (maskch=='E')
        now=UTIL_Text.ToNonAccent(text);
      else if (maskch=='F')
        now=UTIL_Text.ToNonAccent(text).toUpperCase();
      else if (maskch=='G')
        now=UTIL_Text.ToNonAccent(text).toLowerCase();
      // copy after the character to insert
      after.setLength(0);
      actu=UTIL_.Substr(TextField.FormatPatt, index, 1);
      while (!actu.equals("_") && (index<=TextField.FormatPatt.length())) {
        after.append(actu);
        index++;
        actu=UTIL_.Substr(TextField.FormatPatt, index, 1);
        }
      // Example with pattern __/__: typing 1 at offs 2 into 12 writes before "/" and now "1",
      // giving 12/1 with the caret at 4.
      if (!UTIL_.Empty(now)) {
        if (!UTIL_.Empty(later)) {
          content=TextField.getText();
          contentlen=content.length();
          // Everything from offs to the end is removed, and the saved later characters are
          // reinserted one at a time at the end, so each lands in the next slot with its literals;
          // a character its new slot's mask letter rejects is dropped.
          super.remove(offs, contentlen-offs);
          }
        ret.append(before);
        ret.append(now);
        ret.append(after);
        super.insertString(offs, ret.toString(), attrs);
        if (!UTIL_.Empty(later)) {
          contentlen=later.length();
          for (int i=0; i<contentlen; i++) {
            letter=UTIL_.Substr(later.toString(), i+1, 1);
            index=TextField.getText().length();
            if (DEBUG) Util.Out(UTIL_.TAB+" (insert) inserting letter="+letter+" at "+index);
            insertString(index, letter, null);
            } 
          }
        CaretPos=offs;
        CaretPos+=ret.length();
        if (CaretPos<0)
          CaretPos=0;
        else if (CaretPos>TextField.getText().length())
          CaretPos=TextField.getText().length();
        TextField.setCaretPosition(CaretPos);
        }
      }
    // insert string, character per character
    else {
      // Longer text is inserted one character at a time at consecutive offsets. Listeners hear
      // of each change once, from the super calls that make it.
      int n=text.length();
      String letter;
      for (int i=0; i<n; i++) {
        letter=UTIL_.Substr(text, i+1, 1);
        insertString(offs+i, letter, attrs);
        }
      }
    }
		
  public void remove(int offs, int len) throws BadLocationException {
		if (UTIL_.Empty(TextField.FormatMask)) {
			super.remove(offs, len);
			return;
			}
    if (TextField.isNumeric()) {
      int index=offs+1;
      String olds=TextField.getText();
      // Removing the entire text skips reformatting and leaves the document empty.
      if ((offs==0) && (len==olds.length())) {
      	super.remove(offs, len);
      	return;
        }
      String news=UTIL_.Substr(olds, 1, index-1)+UTIL_.Substr(olds, index+len);
      char commachar=GetCommaChar(TextField.getText());
      String now=StripNumeric(news);
      if (DEBUG) {
        Util.Out("");
        Util.Out("REMOVE: offs="+offs+"   len="+len);
        Util.Out("olds="+olds);
        Util.Out("news="+news);
        Util.Out("now ="+now);
        }
      CaretPos=offs;
      String ret=formatNumeric(now);
      super.remove(0, olds.length());
      super.insertString(0, ret, null);
      // Deleting the last character puts the caret at the end. Otherwise the caret stays at offs,
      // corrected by the change in separators before it. With mask ###,### and ',' as grouping
      // character, deleting 3 at offs 2 from 6,345 gives 645; the separator count before offs
      // falls from 1 to 0, so the caret moves to 1, where the 3 stood.
      if (offs==(olds.length()-1)) CaretPos=ret.length(); else {
        int i=UTIL_Text.CountOfOccurence(UTIL_.Substr(olds, 1, offs), ""+commachar);
        int j=UTIL_Text.CountOfOccurence(UTIL_.Substr(ret, 1, offs), ""+commachar);
        if (j > i) {
          CaretPos++;
          if (DEBUG) Util.Out("Decremented CaretPos="+CaretPos);
          }
        else if (j < i) {
          CaretPos--;
          if (DEBUG) Util.Out("Incremented CaretPos="+CaretPos);
          }
        else if (DEBUG) Util.Out("Unchanged CaretPos="+CaretPos);
        if (CaretPos<0)
          CaretPos=0;
        else if (CaretPos>ret.length())
          CaretPos=ret.length();
        // When CaretPos equals ret.length(), charAt throws and the empty catch leaves the caret at
        // the end.
        try {
          if (ret.charAt(CaretPos)==commachar) CaretPos++;
          } catch (Exception e) {} 
        }
      if (CaretPos<0)
        CaretPos=0;
      else if (CaretPos>ret.length())
        CaretPos=ret.length();
      TextField.setCaretPosition(CaretPos);
      }
    else if (len==1) {
      if (DEBUG) Util.Out("TextField.FormatMask="+TextField.FormatMask);
      if (DEBUG) Util.Out("TextField.FormatPatt="+TextField.FormatPatt);
      int origlen=len;
      int origoffs=offs;
      int aflen=0;
      int masklen=TextField.FormatPatt.length();
      int index=offs+len+1;
      int i;
      StringBuffer later=new StringBuffer();
      String actu;
      String letter;
      int contentlen;
      String content=TextField.getText();
      contentlen=content.length();
      // remember remaining characters
      while ((index<=masklen) && (index<=contentlen)) {
        actu=UTIL_.Substr(TextField.FormatPatt, index, 1);
        letter=UTIL_.Substr(content, index, 1);
        if (actu.equals("_"))
          later.append(letter);
        index++;
        aflen++;
        }
      if (DEBUG) Util.Out("later="+later+", aflen="+aflen+", later.length()="+later.length());
      index=origoffs;
      String before="";
      actu=UTIL_.Substr(TextField.FormatPatt, index, 1);
      // copy before
      while (!actu.equals("_") && (index>0)) {
        offs--;
        len++;
        index--;
        actu=UTIL_.Substr(TextField.FormatPatt, index, 1);
        }
      // Example with pattern __/__ and text 12/34: removing the 3 at offs 3 also takes the '/' and
      // the 4, leaving 12; reinserting 4 restores 12/4, and the caret ends at 2.
      super.remove(offs, len+aflen);
      if (DEBUG) Util.Out("removed "+(len+aflen)+" character at position "+offs+", after="+TextField.getText()+"=");
      if (!UTIL_.Empty(later)) {
        contentlen=later.length();
        for (i=0; i<contentlen; i++) {
          letter=UTIL_.Substr(later.toString(), i+1, 1);
          index=TextField.getText().length();
          if (DEBUG) Util.Out(UTIL_.TAB+" (remove) inserting letter="+letter+" at "+index);
          insertString(index, letter, null);
          }
        }
      CaretPos=offs;
      TextField.setCaretPosition(CaretPos);
      }
    else {
      // Longer ranges become len single-character removals at the same offset, each repacking the
      // text behind it.
      for (int i=0; i<len; i++)
        remove(offs, 1);
      }
    }
		
  /**
   * Builds display text from a stripped number by walking the mask. The integer part runs right to
   * left from the decimal positions in text and mask: #, 9 and '-' take the digit as is, and any
   * other mask character is a separator written after the digit to its left and consumed with it.
   * The fraction runs left to right behind the separator.
   */
  private String formatNumeric(String now) {
    String ret;
    int i;
    int j;
    boolean end;
    char ch;
    String letter;
    char decimalchar=GetDecimalChar(TextField.getText());
    int decposinmask=TextField.FormatMask.lastIndexOf(""+decimalchar);
    String rete="";
    String retu="";
    int decposintext=now.lastIndexOf(""+decimalchar);
    // let's compute integer part
    i=decposintext;
    if (i<0) i=now.length();
    j=decposinmask;
    if (j<0) j=TextField.FormatMask.length();
    i=i-0;
    while (i>0) {
      letter=UTIL_.Substr(now, i, 1);
      ch=TextField.FormatMask.charAt(j-1);
      String added="";
      // let's find separator
      if (letter.equals("-"))
        added=letter;
      else if (ch=='#')
        added=letter;
      else if (ch=='9')
        added=letter;
      else {
        added=letter+ch;
        j--;
        }
      rete=added+rete;
      if (DEBUG) Util.Out(UTIL_.TAB+"i="+i+", letter="+letter+", j-1="+(j-1)+", ch="+ch+UTIL_.TAB+"added="+added+UTIL_.TAB+"rete="+rete);
      j--;
      i--;
      }
    // let's compute fractional part
    if ((decposinmask>=0) && (decposintext>=0)) {
      retu=""+decimalchar;
      end=false;
      // i is the 1-based text position after the separator, and j is the 0-based mask index after
      // it. A separator with no digits after it is still returned, so the user can go on typing
      // the fraction.
      i=decposintext+2;
      j=decposinmask+1;
      if (i>now.length()) end=true;
      if (j>TextField.FormatMask.length()) end=true;
      if (DEBUG) {
        Util.Out("");
        Util.Out("decposintext="+decposintext+", decposinmask="+decposinmask);
        }
      while (!end) {
        letter=UTIL_.Substr(now, i, 1);
        ch=TextField.FormatMask.charAt(j);
        String added="";
        // let's find separator
        if (ch=='#')
          added=letter;
        else if (ch=='9')
          added=letter;
        // When the next mask character is no digit placeholder, the rest of the mask from there is
        // appended as a literal tail and the fraction ends.
        if (j+1<TextField.FormatMask.length()) {
          ch=TextField.FormatMask.charAt(j+1);
          if ((ch!='#') && (ch!='9')) {
            added+=UTIL_.Substr(TextField.FormatMask, j+2);
            end=true;
            }
          }
        retu+=added;
        if (DEBUG) Util.Out(UTIL_.TAB+"i="+i+", letter="+letter+", j="+j+", ch="+ch+UTIL_.TAB+"added="+added+UTIL_.TAB+"retu="+retu);
        j++;
        i++;
        // test if all mask processed
        if (j>=TextField.FormatMask.length()) {
          end=true;
          if (i<=now.length())
            java.awt.Toolkit.getDefaultToolkit().beep();
          }
        // test if all input processed
        if (i>now.length())
          end=true;
        }
      }
    ret=rete;
    if (!UTIL_.Empty(retu))
      ret=rete+retu;
    return ret;
    }
		
  /**
   * The text argument is not used; both separators are fixed values from GUI_.
   */
  public static char GetDecimalChar(String text) { 
    return GUI_.DECIMAL_SEPARATOR; 
  	}

  public static char GetCommaChar(String text) { 
    return GUI_.GROUPING_SEPARATOR; 
  	}

  /**
   * Keeps digits, the decimal separator and '-', and drops everything else. While nothing has been
   * kept yet, a '0' followed by another '0' is skipped, so 007 becomes 07 and 000 becomes 0; after
   * a leading '-' all zeros stay.
   */
  public static String StripNumeric(String numstring) {
  	char decimalchar=GetDecimalChar(numstring);
  	StringBuffer retval=new StringBuffer();
    int n=numstring.length();
    char c;
    for (int i=0; i<n; i++) {
      c=numstring.charAt(i);
      if (Character.isDigit(c) || (c==decimalchar) || (c=='-')) {
        // si on trouve 00 au début, on ne recopie que le 0 suivant
        if ((retval.length()>0) || (n<=i+1) || (c!='0') || ((c=='0') && (numstring.charAt(i+1)!='0'))) {
        	if (c==decimalchar)
 	         retval.append(decimalchar);
 	       else
           retval.append(numstring.substring(i, i+1));
          }
        }
      }
    return retval.toString();
    }

  /**
   * True for exactly the fourteen mask letters that the single-character insert path recognises.
   */
  public static boolean IsNormalMaskChar(char ch) {
    boolean retval=false;
	  if (ch=='9')
	    retval=true;
	  else if (ch=='#')
	    retval=true;
	  else if (ch=='U')
	    retval=true;
	  else if (ch=='L')
	    retval=true;
	  else if (ch=='A')
	    retval=true;
	  else if (ch=='?')
	    retval=true;
	  else if (ch=='X')
	    retval=true;
	  else if (ch=='*')
	    retval=true;
	  else if (ch=='B')
	    retval=true;
	  else if (ch=='C')
	    retval=true;
	  else if (ch=='D')
	    retval=true;
	  else if (ch=='E')
	    retval=true;
	  else if (ch=='F')
	    retval=true;
	  else if (ch=='G')
	    retval=true;
	  return retval;
    }

  /**
   * Numeric fields allow a minus only when the mask contains '#'; any other field always answers
   * true.
   */
  boolean maybeNegativ() {
    boolean retval=true;
    if (TextField.isNumeric()) {
      if (TextField.FormatMask.indexOf("#")>=0)
      	retval=true;
      else
      	retval=false;
      }
    return retval;
  	}

	}
