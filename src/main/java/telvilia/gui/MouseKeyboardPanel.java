/*
 * Builds an on-screen keyboard that fills a password field through mouse clicks instead of typing.
 * The static block fills four character sets (lower case, upper case, digits with symbols, more
 * symbols). Each constructor shuffles them, createKeys turns every character into a clickable
 * label, and createMainPanel puts each set on its own card with six function labels below. One
 * listener, BAL, receives the clicks and passes label clicks to action, which edits the field or
 * switches cards; anything action does not handle makes the listener hide the popup. Only one of
 * the two password field references is set, by createMainPanel, and all content reads and writes
 * go through it.
 */
package telvilia.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.Random;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import telvilia.ext.client.AppAssistant;

/**
 * description: This class creates virtual graphical keyboard
 *              for 4 card layout: abc ABC 123 #@% keyboards
 *
 *              public MouseKeyboardPanel(InputPasswordFieldWithPopup passwordfield)
 *              public MouseKeyboardPanel(InputPasswordFieldOnPanel passwordfield)
 *              public void setTitleText(String titletext)
 *              public char[] getTheContent()
 *              public void updateOnLanguageChange()
 *              public void updateUI()
 *
 * see also: InputPasswordFieldWithPopup
 */
public class MouseKeyboardPanel extends JPanel implements LanguageDependentComponent
{
  /**
   * Gradient label used for the title and the six function keys. Unlike LGP it paints with an
   * inverted gradient and repaints after setting colours. Both classes let a preferred size be
   * pinned instead of computed.
   */
  class LGB extends LabelWithGradientPaint
  {
    protected Dimension PreferredSize;
    public LGB(){init();}
    public LGB(String text){super(text); init();}

    /**
     * Sets the keyboard colours from GUI_. It runs from both constructors and again from updateUI,
     * so the colours are applied again after every look-and-feel switch.
     */
    private void init()
    {
      //if our auxiliary Panel is substance LAF ...
      String lafname = UIManager.getLookAndFeel().getClass().getName();
      if (GUI_.IsSubstanceLAF(lafname))
          GUI_.AfterChangeLAF(lafname,null);
      Color grayBack = GUI_.MOUSEKB_GRAYBACK;
      Color thecolor = GUI_.MOUSEKB_FORE;
      setInverseGradient(true);      
      setBackground(grayBack);
      setForeground(thecolor);
      repaint();
    }

    /**
     * Stores a copy, so later changes to the caller's Dimension have no effect. Once a size is set
     * it cannot go back to the computed one, because null is ignored.
     */
    public void setPreferredSize(Dimension d)
    {
      // we do not want to set an invalid Dimension,
      // a null Dimension is ignored
      if (d != null)
        PreferredSize = new Dimension(d);
    }

    /**
     * Returns the stored object itself, not a copy, so a caller that edits the result, as resize
     * does, changes the pinned size directly.
     */
    public Dimension getPreferredSize()
    {
      if (PreferredSize == null)
        return super.getPreferredSize();
      else
        return PreferredSize;
    }

    /**
     * super.updateUI runs first so the new UI delegate is installed before init sets the colours
     * again.
     */
    public void updateUI()
    {
      super.updateUI();
      init();
    }    
  }

  /**
   * Gradient label for each character key, with the same pinned-size handling as LGB but without
   * the inverted gradient.
   */
  class LGP extends LabelWithGradientPaint
  {
    protected Dimension PreferredSize;
    public LGP(){init();}
    public LGP(String text){super(text); init();}

    private void init()
    {
      //if our auxiliary Panel is substance LAF ...
      String lafname = UIManager.getLookAndFeel().getClass().getName();
      if (GUI_.IsSubstanceLAF(lafname))
          GUI_.AfterChangeLAF(lafname,null);      
      Color grayBack = GUI_.MOUSEKB_GRAYBACK;
      Color thecolor = GUI_.MOUSEKB_FORE;
      setBackground(grayBack);
      setForeground(thecolor);
    }

    public void setPreferredSize(Dimension d)
    {
      // we do not want to set an invalid Dimension,
      // a null Dimension is ignored
      if (d != null)
        PreferredSize = new Dimension(d);
    }

    public Dimension getPreferredSize()
    {
      if (PreferredSize == null)
        return super.getPreferredSize();
      else
        return PreferredSize;
    }

    public void updateUI()
    {
      super.updateUI();
      init();
    }    
  }
  
  /**
   * One listener shared by the title, the grid panel and every key label. In this class it is
   * registered only as a mouse listener, through a cast, so input arrives through mouseClicked and
   * the empty actionPerformed is not on that path.
   */
  private class BAL
  extends MouseAdapter
  implements ActionListener
  {
    private BAL()
    {
      super();
    }

    public void actionPerformed(ActionEvent event)
    {
    }

    public void mouseClicked(MouseEvent event)
    {
      // The popup is hidden when the click lands on something that is not a label, such as the
      // grid panel itself, or on a label that action does not handle, such as the title. Handled
      // keys keep the popup open.
      boolean hide = false;
      if (event.getSource() instanceof JLabel)
      {
        if (!action((JLabel)event.getSource()))
          hide = true;
      }
      else
        hide = true;

      if (hide)
      {
        // Hides the popup through whichever field createMainPanel stored; with neither field set,
        // the click changes nothing.
        if (PasswordFieldWithPopup!=null)
          PasswordFieldWithPopup.hidePopup();
        else if (PasswordFieldOnPanel!=null)
          PasswordFieldOnPanel.hidePopup();
      }
    }
  }

  // font of a text field, used to measure the width of the title
  private static Font A_FONT;
  /**
   * Static text field whose font metrics measure the title width in resize. All instances share
   * it, and forUpdateUI recreates it so the measurement follows the current look and feel.
   */
  private static JTextField A_TF;

  private static void forUpdateUI()
  {
    A_TF=new JTextField();
    A_FONT=A_TF.getFont();
  }

  /**
   * Per-instance copy of the four character sets. It can read the static VIRTUAL_KEYS strings
   * because the static block has finished before any instance initializer runs. randomizeKeys
   * replaces the entries with shuffled strings, and index i here is also the key of the card in
   * CardPanel, "0" to "3".
   */
  private String[] Keys={VIRTUAL_KEYS_1,VIRTUAL_KEYS_2,VIRTUAL_KEYS_3,VIRTUAL_KEYS_4};
  /**
   * One row of key labels per entry of Keys, in the same order and with the same lengths. mix
   * rebuilds it.
   */
  private LGP[][] KeyButtons;
  private InputPasswordFieldWithPopup PasswordFieldWithPopup;
  private InputPasswordFieldOnPanel PasswordFieldOnPanel;
  private LGB Button_abc;
  private LGB Button_ABC;
  private LGB Button_123;
  private LGB Button_sym;
  private LGB Button_bak;
  private LGB Button_clr;
  private ActionListener ButtonListener = new BAL();
  private JLabel TitleLabel;

  /**
   * Column hint for the card grids; the static block raises it to 10.
   */
  private static int ROW_LENGTH=9;
  private static String ACCENTS0="";
  private static String ACCENTS1="";

  /**
   * Runs once when the class loads. It fills the character sets and the function-key captions that
   * action later compares label text against. The lower- and upper-case sets are built from the
   * same parts, so they line up position by position. The two symbol sets each start with 27 ASCII
   * characters followed by the same accent part. randomizeKeys depends on this pairing.
   */
  static
  {
    forUpdateUI();

    ACCENTS0="\u00e1\u00e9\u00ed\u00f3\u00f6\u0151\u00fa\u00fc\u0171\u00fa   "; // if you add further chars, please check the CAPITALIZATION
    ACCENTS1="\u00e4\u00eb??\u00fd?\u0103\u0107\u0148?   "; // if you add further chars, please check the CAPITALIZATION

    ROW_LENGTH=10;
    // Every space, here and in the accent parts, becomes a SPACE key in createKeys.
    VIRTUAL_KEYS_1 ="abcdefghijklmnopqrstuvwxyz "+ACCENTS0;
    VIRTUAL_KEYS_2 ="ABCDEFGHIJKLMNOPQRSTUVWXYZ "+ACCENTS0.toUpperCase();
    VIRTUAL_KEYS_3 ="[]<>~!%^=./\\1234567890-*()+"+ACCENTS1;
    VIRTUAL_KEYS_4 ="[]<>~!%^=./\\{}|\"`':;,@#$&_?"+ACCENTS1.toUpperCase();
    VIRTUAL_KEYS_SPACE = "SPACE";
    // action tests a clicked label against these captions before treating it as a character. A
    // caption equal to a key character or to SPACE would therefore take over that key.
    VIRTUAL_KEYS_BUTTON_1 = "abc"; // CAPITALIZATION
    VIRTUAL_KEYS_BUTTON_2 = "ABC"; // CAPITALIZATION
    VIRTUAL_KEYS_BUTTON_3 = "123"; // CAPITALIZATION
    VIRTUAL_KEYS_BUTTON_4 = "#@%"; // CAPITALIZATION
    VIRTUAL_KEYS_BUTTON_5 = "DEL"; // CAPITALIZATION
    VIRTUAL_KEYS_BUTTON_6 = "CLR"; // CAPITALIZATION
  }

  /**
   * Declared without initializers, so they keep the values assigned in the static block above.
   * Static initializers run in source order, so adding an initializer here would overwrite those
   * values.
   */
  private static String VIRTUAL_KEYS_1;
  private static String VIRTUAL_KEYS_2;
  private static String VIRTUAL_KEYS_3;
  private static String VIRTUAL_KEYS_4;
  private static String VIRTUAL_KEYS_SPACE;
  private static String VIRTUAL_KEYS_BUTTON_1;
  private static String VIRTUAL_KEYS_BUTTON_2;
  private static String VIRTUAL_KEYS_BUTTON_3;
  private static String VIRTUAL_KEYS_BUTTON_4;
  private static String VIRTUAL_KEYS_BUTTON_5;
  private static String VIRTUAL_KEYS_BUTTON_6;

  JPanel GridPanel;
  /**
   * Holds the four cards under the keys "0" to "3", which action uses to switch keyboards.
   */
  CardPanel CardPanel;
  JPanel Card1;
  JPanel Card2;
  JPanel Card3;
  JPanel Card4;


  /**
   * The order matters: the keys are shuffled and their labels built before createMainPanel places
   * them on cards, and addLabelAndGrid needs GridPanel. Each content change reopens the popup of
   * this field.
   */
  public MouseKeyboardPanel(InputPasswordFieldWithPopup passwordfield)
  {
    super();
    randomizeKeys(Keys);
    KeyButtons = createKeys();
    GridPanel = createMainPanel(passwordfield,null);
    addLabelAndGrid();
  }

  /**
   * Same build sequence for a field embedded in a panel; content is written without showing any
   * popup.
   */
  public MouseKeyboardPanel(InputPasswordFieldOnPanel passwordfield)
  {
    super();
    randomizeKeys(Keys);
    KeyButtons = createKeys();
    GridPanel = createMainPanel(null,passwordfield);
    addLabelAndGrid();
  }

  /**
   * Puts the title above the key area and registers the shared listener on both, so a click
   * outside a key reaches mouseClicked and hides the popup.
   */
  private void addLabelAndGrid()
  {
    // setIcon of TitleLabel
    String imagefilename = "telvilia/medias/images/gui/MouseKeyboardPanel/mouskeynew04.gif";

    URL url = getClass().getClassLoader().getResource(imagefilename);
    ImageIcon imageicon = new ImageIcon(url);
    TitleLabel = new LGB();
    TitleLabel.setIcon(imageicon);
    String labeltext = AppAssistant.Translate("Virtu\u00e1lis billenty\u0171zet biztons\u00e1gos jelsz\u00f3 megad\u00e1shoz");
    TitleLabel.setText(labeltext);
    setLayout(new BorderLayout());
    add(TitleLabel,java.awt.BorderLayout.NORTH);
    add(GridPanel,java.awt.BorderLayout.CENTER);

    GridPanel.addMouseListener((MouseAdapter)ButtonListener);
    TitleLabel.addMouseListener((MouseAdapter)ButtonListener);

    setBorder(GUI_.GetCompoundBorder());

    // resize must run after the title text is set, because it measures that text.
    resize();
    revalidate();
    repaint();
  }

  public void setTitleText(String titletext)
  {
    TitleLabel.setText(titletext);
  }

  /**
   * Fisher–Yates shuffle: for each position k, a random index in [k, length) is swapped into
   * place. The same swaps go to the lower- and upper-case sets, and separately to the two symbol
   * sets, so a letter and its capital sit at the same grid position on their cards. This needs
   * each pair of sets to have equal length. Example: with length 37 at k=0, pos is 0 to 36; at
   * k=36 the range has one value and the swap changes nothing.
   */
  private void randomizeKeys(String[] theKeys)
  {
    Random random = new Random();
    StringBuffer sbs[] = new StringBuffer[theKeys.length];
    int i,k,pos;
    for (i=0;i<4;i++)
      sbs[i] = new StringBuffer(theKeys[i]);

    for (k=0;k<theKeys[0].length();k++)                              //An EFFICIENT SHUFFLING ALGORITHM is used to put keys in random positions
    {
      pos = k+random.nextInt(theKeys[0].length()-k);
      swap(sbs[0],k,pos);
      swap(sbs[1],k,pos);
    }
    for (k=0;k<theKeys[2].length();k++)
    {
      pos = k+random.nextInt(theKeys[2].length()-k);
      swap(sbs[2],k,pos);
      swap(sbs[3],k,pos);
    }


    for (i=0;i<4;i++)
      theKeys[i]=sbs[i].toString();
  }

  private void swap(StringBuffer sb,int first,int second)
  {
    char temp=sb.charAt(first);
    sb.setCharAt(first,sb.charAt(second));
    sb.setCharAt(second,temp);
  }

  /**
   * Makes one label per character of each set, in the current shuffled order, so row i of the
   * result matches Keys[i] index by index. A space gets the VIRTUAL_KEYS_SPACE caption in a font
   * two points smaller.
   */
  private LGP[][] createKeys()
  {
    StringBuffer sb=new StringBuffer();
    LGP[][] bts=new LGP[4][];

    for (int i=0;i<Keys.length;i++)
    {
      bts[i]=new LGP[Keys[i].length()];
      for (int k=0;k<Keys[i].length();k++)
      {
        String s=Keys[i].substring(k,k+1);
        if (s.equals(" "))
        {
          s=VIRTUAL_KEYS_SPACE;
          sb.setLength(0);
          sb.append(s);
        }
        else
        {
          sb.setLength(0);
          sb.append(s);
        }

        bts[i][k]=new LGP(sb.toString());
        if (s.equals((VIRTUAL_KEYS_SPACE)))
        {
          Font oldfont = bts[i][k].getFont();
          bts[i][k].setFont( new Font(oldfont.getName(),oldfont.getStyle(),oldfont.getSize() - 2));
        }
        bts[i][k].addMouseListener((MouseAdapter)ButtonListener);
        bts[i][k].setBorder(new EmptyBorder(2,2,2,2));
        bts[i][k].setCursor( Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) );
      }
    }
    return bts;
  }

  /**
   * Stores the target field, preferring the popup one when it is non-null. It then builds the six
   * function labels and the four key cards, with the cards in the centre and the function row at
   * the bottom. Card "0", the lower-case set, is shown first.
   */
  private JPanel createMainPanel(InputPasswordFieldWithPopup passwordfieldwithpopup
                               , InputPasswordFieldOnPanel passwordfieldonpanel)
  {
    JPanel p = new JPanel();

    if (passwordfieldwithpopup !=null)
      PasswordFieldWithPopup =passwordfieldwithpopup;
    else
      PasswordFieldOnPanel =passwordfieldonpanel;

    Button_abc = new LGB(VIRTUAL_KEYS_BUTTON_1);
    Button_abc.setBorder(new EmptyBorder(6,6,6,6));
    Button_ABC = new LGB(VIRTUAL_KEYS_BUTTON_2);
    Button_ABC.setBorder(new EmptyBorder(6,6,6,6));
    Button_123 = new LGB(VIRTUAL_KEYS_BUTTON_3);
    Button_123.setBorder(new EmptyBorder(6,6,6,6));
    Button_sym = new LGB(VIRTUAL_KEYS_BUTTON_4);
    Button_sym.setBorder(new EmptyBorder(6,6,6,6));
    Button_bak = new LGB(VIRTUAL_KEYS_BUTTON_5);
    Button_bak.setBorder(new EmptyBorder(6,6,6,6));
    Button_clr = new LGB(VIRTUAL_KEYS_BUTTON_6);
    Button_clr.setBorder(new EmptyBorder(6,6,6,6));

    Button_abc.addMouseListener((MouseAdapter) ButtonListener);
    Button_ABC.addMouseListener((MouseAdapter)ButtonListener);
    Button_123.addMouseListener((MouseAdapter)ButtonListener);
    Button_sym.addMouseListener((MouseAdapter)ButtonListener);
    Button_bak.addMouseListener((MouseAdapter)ButtonListener);
    Button_clr.addMouseListener((MouseAdapter)ButtonListener);

    p.setLayout(new BorderLayout());

    Card1 = new JPanel();
    Card2 = new JPanel();
    Card3 = new JPanel();
    Card4 = new JPanel();
    // KeyButtons must already exist here, because each card takes its row from it.
    createCard(Card1,KeyButtons,0);
    createCard(Card2,KeyButtons,1);
    createCard(Card3,KeyButtons,2);
    createCard(Card4,KeyButtons,3);

    CardPanel = new CardPanel();
    CardPanel.addCard(Card1,"0");
    CardPanel.addCard(Card2,"1");
    CardPanel.addCard(Card3,"2");
    CardPanel.addCard(Card4,"3");
    CardPanel.showCard("0");
    p.add(CardPanel,java.awt.BorderLayout.CENTER);


    JPanel functionPanel = new JPanel();
    functionPanel.add(Button_abc);
    functionPanel.add(Button_ABC);
    functionPanel.add(Button_123);
    functionPanel.add(Button_sym);
    functionPanel.add(Button_bak);
    functionPanel.add(Button_clr);

    p.add(functionPanel,java.awt.BorderLayout.SOUTH);
    return p;
  }

  /**
   * Reshuffles the already shuffled sets, rebuilds all key labels and refills the same four cards,
   * so each call moves the keys to new random positions. The old labels lose the shared listener
   * first, and any exception while doing so is ignored. CardPanel itself is not replaced, so the
   * visible card stays the same.
   */
  public void mix()
  {
    try
    {
      for (int i=0;i<Keys.length;i++)
        for (int k=0;k<Keys[i].length();k++)
          KeyButtons[i][k].removeMouseListener((MouseAdapter)ButtonListener);
    }
    catch(Exception e){}

    randomizeKeys(Keys);
    KeyButtons = createKeys();

    Card1.removeAll();
    Card2.removeAll();
    Card3.removeAll();
    Card4.removeAll();
    createCard(Card1,KeyButtons,0);
    createCard(Card2,KeyButtons,1);
    createCard(Card3,KeyButtons,2);
    createCard(Card4,KeyButtons,3);
  }

  /**
   * First removes every key label of all four rows from the panel, then installs a GridLayout with
   * buttons.length rows. Because the row count is non-zero, GridLayout ignores ROW_LENGTH and
   * derives the columns from the component count; for example, 38 labels in 4 rows give (38+3)/4 =
   * 10 columns. Only row index is added.
   */
  private void createCard(JPanel panel,JLabel[][] buttons, int index)
  {
    int i,k;
    for (i = 0; i<buttons.length; i++)
      for (k = 0 ; k<buttons[i].length; k++)
        panel.remove(buttons[i][k]);

    panel.setLayout(new GridLayout(buttons.length,ROW_LENGTH));

    for (i=0 ;i<buttons[index].length; i++)
      panel.add(buttons[index][i]);
  }

  /**
   * Relies on createMainPanel having stored one of the two fields.
   */
  public char[] getTheContent()
  {
    if (PasswordFieldWithPopup !=null)
      return PasswordFieldWithPopup.getText().toCharArray();
    else
      return PasswordFieldOnPanel.getText().toCharArray();
  }

  /**
   * For the popup field, showPopup follows every write, so the popup stays open while keys are
   * clicked.
   */
  private void setTheContent(String content)
  {
   if (PasswordFieldWithPopup !=null)
   {
     PasswordFieldWithPopup.setText(content);
     PasswordFieldWithPopup.showPopup();
   }
   else
     PasswordFieldOnPanel.setText(content);
  }

  /**
   * Translates the same title text that addLabelAndGrid sets, replacing any text given through
   * setTitleText.
   */
  public void updateOnLanguageChange()
  {
    String labeltext = AppAssistant.Translate("Virtu\u00e1lis billenty\u0171zet biztons\u00e1gos jelsz\u00f3 megad\u00e1shoz");
    TitleLabel.setText(labeltext);
  }

  /**
   * Decides what a clicked label does from its trimmed text and returns true when it handles the
   * click. A false result, for example for the title text, tells mouseClicked to hide the popup.
   * DEL on an empty field still returns true, so the popup stays open.
   */
  boolean action(JLabel button)
  {
    boolean retval = false;
    String label = button.getText().trim();
    if (label.equals(VIRTUAL_KEYS_BUTTON_5)) // Button_bak CAPITALIZATION
    {
      char[] pass = getTheContent();
      if (pass !=null && pass.length>0)
      {
        // Drops the last character: for "abc", of length 3, the new String takes 2 chars and gives
        // "ab".
        String p = new String(pass,0,pass.length-1);
        setTheContent(p);
        retval = true;
      }
      else
        retval = true;
    }
    else if (label.equals(VIRTUAL_KEYS_BUTTON_6)) // Button_clr CAPITALIZATION
    {
      setTheContent("");
      retval = true;
    }
    else if (label.equals(VIRTUAL_KEYS_BUTTON_1)) // Button_abc CAPITALIZATION
    {
      CardPanel.showCard("0");
      retval = true;
    }
    else if (label.equals(VIRTUAL_KEYS_BUTTON_2)) // Button_ABC CAPITALIZATION
    {
      CardPanel.showCard("1");
      retval = true;
    }
    else if (label.equals(VIRTUAL_KEYS_BUTTON_3)) // Button_123 CAPITALIZATION
    {
      CardPanel.showCard("2");
      retval = true;
    }
    else if (label.equals(VIRTUAL_KEYS_BUTTON_4)) // Button_sym CAPITALIZATION
    {
      CardPanel.showCard("3");
      retval = true;
    }
    else if ( label.length()==1 || label.equals(VIRTUAL_KEYS_SPACE))
    {
      String s = button.getText().trim();

      if (s.equals(VIRTUAL_KEYS_SPACE)) // SPACE CAPITALIZATION
        s = " ";

      // Appends to the current content; for example, "ab" plus a click on c gives "abc".
      StringBuffer sb = new StringBuffer(new String(getTheContent()));
      sb.append(s);
      setTheContent(sb.toString());
      sb.delete(0,sb.length()-1);
      retval = true;
    }

    return retval;
  }

  /**
   * The JPanel constructor also calls this method before TitleLabel exists, and resize absorbs
   * that case in its catch. forUpdateUI runs first so the measurement uses the new look and feel's
   * text field font.
   */
  public void updateUI()
  {
    forUpdateUI();
    super.updateUI();
    resize();
  }

  /**
   * Sets the title's minimum, preferred and current width to the pixel width of its text in the
   * text field font, keeping the height of the current preferred size. Any exception, such as a
   * null TitleLabel during construction, leaves the sizes unchanged.
   */
  private void resize()
  {
    FontMetrics fontmetrics=A_TF.getFontMetrics(A_FONT);

    //Concerning the size of the title
    try
    {
      int x=fontmetrics.stringWidth(TitleLabel.getText());

      // PreferredSize has to be changed
      Dimension d = TitleLabel.getPreferredSize();
      d.width = x;
      TitleLabel.setMinimumSize(d);
      TitleLabel.setPreferredSize(d);
      TitleLabel.setSize(d);
    }
    catch(Exception e){}
  }
}
