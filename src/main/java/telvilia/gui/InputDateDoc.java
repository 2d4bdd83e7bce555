package telvilia.gui;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class InputDateDoc extends PlainDocument {
  
  InputDateField DateField;
  
  /**
   * Constructor.
   */
  public InputDateDoc(InputDateField datefield){
    super();
    this.DateField =  datefield;
  }
  

  /**
   * Modifies the default method so that the format mask of the enclosing
   * InputDateField is taken into account and the cursor postion.
   *
   */
  public void insertString(int offs, String text, AttributeSet attrs)
     throws BadLocationException {
     // Both lengths are read before the removal below changes the text.
     int len = DateField.getText().length();
     int ml = DateField.getMask().length();
     
    if (text == null || text.length() == 0)
      return;

    // when not at end we delete till end
    if (offs != len)  {
      // Drops everything from offs to the end, not just text.length() characters.
      super.remove(offs, len - offs);
    }

    // Only one character or a string exactly as long as the mask is inserted; any other length is
    // dropped, though the removal above has still happened.
    if (text.length() == 1) {
      // insert a char a single char is handled in here
      String letter = text;
      StringBuffer mask = new StringBuffer();
      StringBuffer now = new StringBuffer();
      String m = "";
      int o = 0;

      try {
      // Mask characters at and after offs are emitted before the letter, and one directly
      // following mask character after it. If isMaskPos is true only at 2, typing at 2 gives mask
      // char 2, then the letter.
      if (offs + 1 <= ml) {
       o = offs;
       mask.setLength(0);
       // insert after mask
       while ((o + 1 <= ml) && (DateField.isMaskPos(o) == true)) {
         m = DateField.getMask().substring(o, o + 1);
         mask.append(m);
         o++;
       }
       now.append(mask);
       now.append(letter);
       o++;
       if ((o + 1 <= ml) && (DateField.isMaskPos(o) == true)) {
         m = DateField.getMask().substring(o, o + 1);
         now.append(m);
       }
      } else if (offs + 2 <= ml) {
       o = offs + 1;
       mask.setLength(0);
       // insert before mask
       while ((o + 1 <= ml) && (DateField.isMaskPos(o) == true)) {
         m = DateField.getMask().substring(o, o + 1);
         mask.append(m);
         o++;
       }
       now.append(letter);
       now.append(mask);
      } else {
        now.append(letter);
      }
      
      
      // checks whether the character to insert is a valid date char
      if (DateField.isValidStringAt(now.toString(), offs)) {
        super.insertString(offs, now.toString(), attrs);
       
        // check whether the complete date field is valid
        DateField.validateContent();
      }
      
      }catch (Exception e) {};
    } 
    else if (text.length() == ml){
      // insert a mask or a complete date string
      super.insertString(offs, text, attrs);
      // check whether the complete date field is valid
      DateField.validateContent();
    }

    
    // refresh the popup when the date part is valid
    if( DateField.validateContentOnlyDate() ==  true)  DateField.updatePopup();
   }
  
  public void remove(int offs, int len) throws BadLocationException {
   String s = DateField.getText();
  
   // everything from offs to the end is removed
   int newlen = s.length() - offs;
   
   int o = offs;
   try{
     // delete mask(s) between characters
     if( len == 1) {
       // Backspace from a non-mask position also removes the mask characters just before it. With
       // isMaskPos true only at 2, removing at 3 moves offs to 2 and clears from 2 to the end.
       if( DateField.isMaskPos(o) == false) o--;
       while( (o >= 0) && (DateField.isMaskPos(o) == true)) {
        newlen++;
        offs--;
        o--;
       }
     }

     super.remove( offs, newlen);
   }catch( Exception e){}
  }
}
