package telvilia.gui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Vector;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;
import javax.swing.undo.UndoManager;

import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.ext.client.SwingHelper;
import telvilia.sql.DBField;
import telvilia.sql.VisualField;
import telvilia.util.UTIL_;

/**
 * BEVITELI (VAGY MEGJELENITO) TEXTFIELD OSZTALY
 * kiegeszitve a beviteli adatok elfogadhato szintu beviteli ellenorzesevel.
 */
public class InputTextField extends JTextField implements InputField, CallableAsReportParameter,
        FocusListener, KeyListener
{


    // ADATTAG VALTOZOK


    boolean IsFocused = false;
    boolean EmptyForbidden = false;
    String DescText = null;
    String Type = "string";
    boolean IsDefaultColors = true;
    boolean IsFocusColoring = true;
    boolean IsFocusReceivingEnabled = true;
    String FormatMask = null;
    String FormatPatt = null; // formatmaszk  s patern maszk (inputmaszk)
    int Length = 0; // a mezo hossza (kiszamthato a masz nelkul is)
    boolean EditableState = true;
    boolean EnableSelectAllOnFocusGained = true;


    /**
     * Has no initialiser on purpose: JTextField's constructor calls createDefaultModel before this
     * class's fields are initialised, and an initialiser here would overwrite the document stored
     * by that call.
     */
    private InputTextDoc InputTextDocument; // beviteli ellenorzesu Document


    // ADATTAG PRIVATE VALUCOK


    private Object Lock = new Object(); // szinkronizációs alapul szolgalo objektum
    /**
     * Null means the component's current font. getColumnWidth and updateUI prefer it over
     * ORIG_FONT.
     */
    private Font TheFont = null;


    // beallitasra kerulhet a gomb focusok koordinalasz kezelesenek megfeleloen.
    private static Color FG_NOTFOCUSED = GUI_.FG_NOTFOCUSED;
    private static Color BG_NOTFOCUSED = GUI_.BG_NOTFOCUSED;
    private static Color FG_FOCUSED = GUI_.FG_FOCUSED;
    private static Color BG_FOCUSED = GUI_.BG_FOCUSED;
    private static Color FG_FOCUSED_NOT_EDITABLE = GUI_.FG_FOCUSED_NOT_EDITABLE;
    private static Color BG_FOCUSED_NOT_EDITABLE = GUI_.BG_FOCUSED_NOT_EDITABLE;
    private static Color FG_DISABLED = GUI_.FG_DISABLED;
    private static Color BG_DISABLED = GUI_.BG_DISABLED;


    // a toolkit altal adott default szinek
    // ez felulirja a GUI_ osztalyban megadottakat
    // a statikus ertekek a LookAndFeel valtasok miatt menten tarolhatok meg.
    private static Color BG_COLOR;
    private static Color FG_COLOR;
    private static Font ORIG_FONT;


    // ha az automatikus meretezes nem ad eleg szoles mezot.
    protected int VisibleColumnCount = 0;


    // the activated popup menu
    protected PopupMenu ActivatedPopupMenu;


    // KONSTRUKTOROK


    /**
     * Konstruktor.
     * @param defaulttext String alapertelmezett mezoertek (vagy null)
     * @param cols int maximalis hossza
     */
    public InputTextField(String defaulttext, int cols)
    {
        // super() calls createDefaultModel and updateUI while this class's fields still hold
        // default values. See InputTextDocument and isFocused.
        super(defaulttext, cols);
        Length = cols;
        IsFocused = false;
        setForeground(FG_NOTFOCUSED);
        setBackground(BG_NOTFOCUSED);
        setRequestFocusEnabled(true);
        initListeners();
        // Type is still "string" here, so a null mask installs nothing. The typed constructors
        // call it again.
        installFormatMask(null);
        VisibleColumnCount = cols;
    }


    /**
     * Konstruktor.
     * @param defaulttext String alapertelmezett mezoertek (vagy null)
     * @param cols int maximalis hossza
     * @param visiblecols , ha automatikus meretezes nem megfelelo
     */
    public InputTextField(String defaulttext, int cols, int visiblecols)
    {
        this(defaulttext, cols);
        VisibleColumnCount = visiblecols;
    }


    /**
     * Konstruktor.
     * @param defaulttext String alapertelmezett mezoertek (vagy null)
     * @param cols int maximalis hossza
     * @param type String a bevitt adat tipusa (string, integer, numeric, float)
     */
    public InputTextField(String defaulttext, int cols, String type)
    {
        this(defaulttext, cols);
        // Repeated because the default mask depends on Type, which is only known now. A mask
        // already installed is kept.
        Type = type;
        installFormatMask(null);
    }


    /**
     * Konstruktor.
     * @param defaulttext String alapertelmezett mezoertek (vagy null)
     * @param cols int maximalis hossza
     * @param allownulls boolean NULL_e enged
     * @param desctext String leiras szoveg (pl: megnevezes)
     */
    public InputTextField(String defaulttext, int cols
            , boolean allownulls, String desctext)
    {
        this(defaulttext, cols);
        // This only drives the focus-gained message. isValidValue does not check it.
        EmptyForbidden = !allownulls;
        DescText = desctext;
        initListeners();
        installFormatMask(null);
    }


    /**
     * Konstruktor.
     * @param defaulttext String alapertelmezett mezoertek (vagy null)
     * @param cols int maximalis hossza
     * @param allownulls boolean NULL_e enged
     * @param desctext String leiras szoveg (pl: megnevezes)
     * @param formatmask String formatmaszk (vagy null)
     */
    public InputTextField(String defaulttext, int cols
            , boolean allownulls, String desctext, String formatmask)
    {
        this(defaulttext, cols, allownulls, desctext);
        // Type is still "string" at this point, so a non-null mask is parsed here as a string
        // pattern.
        installFormatMask(formatmask);
    }


    /**
     * Konstruktor.
     * @param field DBField adatbazis mezo leirojanak objektuma
     * @param vf VisualField a mezo megjelenitesi leiroja
     */
    public InputTextField(DBField field, VisualField vf)
    {
        this("", field.ColLength, field.ColAllowNulls
                , vf.fieldCapitalDesc(), vf.EditPicture);
        // Type is set only after the chained constructor, so the mask is installed again below
        // under the real field type.
        Type = field.fieldType();

        String mask = vf.EditPicture;
        if (UTIL_.Empty(mask)) mask = null;

        installFormatMask(mask);
        // Zero keeps the column count taken from ColLength.
        if (vf.VisibleColLength != 0) VisibleColumnCount = vf.VisibleColLength;
    }


    /**
     * Konstruktor.
     */
    public InputTextField()
    {
        this("", 40);
    }


    /**
     * Konstruktor.
     * @param app App the application
     */
    public InputTextField(App app)
    {
        this("", 40);
    }


    /**
     * Konstruktor.
     */
    public InputTextField(int col)
    {
        this("", col);
    }


    // KONSTRUKTOR METODUSOK


    /**
     * The user can activate the textarea popup menu manually.
     * @param assistant AppAssistant a hozza tartozo kliens
     */
    public void activatePopupMenu(AppAssistant assistant)
    {
        // Sets ActivatedPopupMenu at the end, which changes how focusLost and updateUI behave.
        UndoManager undomanager = GUI_.ActivateUndoRedo(this);

        ActionListener menulistener =
                new InputTextArea.AL(this, undomanager);

        PopupMenu popup = new PopupMenu();
        InputTextArea.EnrichMenu(popup, this, menulistener, undomanager, assistant);

        addMouseListener(new InputTextArea.MA(this, this
                , popup, popup, undomanager));

        ActivatedPopupMenu = popup;
    }


    /**
     * A JTextField parent metodusanak manipulalasa.
     * @see JTextField#createDefaultModel
     */
    protected Document createDefaultModel()
    {
        // May be called from the superclass constructor. The null check makes every later call
        // return the same document.
        if (InputTextDocument == null)
        {
            InputTextDocument = new InputTextDoc(this);
        }
        return InputTextDocument;
    }


    /**
     * A JTextField parent metodusanak manipulalasa.
     * @see javax.swing.text.JTextComponent#getDocument
     */
    public Document getDocument()
    {
        // Prefers the InputTextDoc once it exists, so callers see the checking document rather
        // than any other model.
        Document document = null;

        // mert ezt a document fuggveny is meghivhatja
        if (InputTextDocument != null) document = InputTextDocument;
        else document = super.getDocument();

        return document;
    }


    /**
     * Beallithato kulso font megadasa.
     * @param font Font a sajat font
     */
    public void setTheFont(java.awt.Font font)
    {
        TheFont = font;
    }


    /**
     * Returns the font set by the setTheFont()
     * @return Font a komponens fontja, ha beallitas nem tortent
     */
    public java.awt.Font getTheFont()
    {
        if (TheFont != null) return TheFont;
        else return getFont();
    }


    /**
     * A fokusz fogadaskor az osszes szoveg kijelolese.
     * @param b a letiltas/engedelyezeshez
     */
    public void enableSelectAllOnFocusGained(boolean b)
    {
        EnableSelectAllOnFocusGained = b;
    }


    /**
     * Segedmetodus formaitum maszk beallitasara a mezo tipusa szerint.
     */
    private void installFormatMask(String formatmask)
    {
        // A null mask applies a type default only while no mask is set. A numeric type takes the
        // given mask as is. Any other type turns it into a mask/pattern pair cut to Length.
        if (formatmask == null) // csak akkor, ha ugydsem volt pontosabb

        {
            if (!UTIL_.Empty(Type) && UTIL_.Empty(FormatMask))
            {
                // hasonloan formazza az egesz szamokat, mint a numerikuskat

                if      (Type.equalsIgnoreCase("integer")
                        || Type.equalsIgnoreCase("int")
                        || Type.equalsIgnoreCase("bigint"))
                {
                    // 12 groups of three '#' with 11 commas, 47 characters.
                    FormatMask = new String(
                            "###,###,###,###,###,###,###,###,###,###,###,###");
                }
                else if (Type.equalsIgnoreCase("numeric"))
                {
                    // Same as integer plus ".##", 50 characters.
                    FormatMask = new String(
                            "###,###,###,###,###,###,###,###,###,###,###,###.##");
                }
                else if (Type.equalsIgnoreCase("currency"))
                {
                    // The numeric mask followed by a space and GUI_.CURRENCY_STR.
                    FormatMask = new StringBuffer().append(  new String (
                            "###,###,###,###,###,###,###,###,###,###,###,###.##"))
                            .append(" ").append(GUI_.CURRENCY_STR).toString();
                }
                else if (Type.equalsIgnoreCase("float"))
                {
                    FormatMask = new String(
                            "###,###,###,###,###,###,###,###,###,###,###,###.##");
                }

                // ha ugyan nem szerepel hossz adat, mivel nem szoveg tipusu a mezo
                // akkor a formatmaszk alapjan ezt beallithatjuk.

                if (Length == 0 && !UTIL_.Empty(FormatMask))
                {
                    // Length comes from the mask only when cols was 0. For example, an integer
                    // field gets 47.
                    Length = FormatMask.length();
                }

                // a formaitum maszk ezres es tizedes jeleit a rendszerben
                // hasznalatos szimbolumokra csereljuk

                if (!UTIL_.Empty(FormatMask))
                {
                    // Separators are swapped one by one. If GROUPING_SEPARATOR were '.' and
                    // DECIMAL_SEPARATOR ',', "###,###.##" would become "###.###,##".
                    int n = FormatMask.length(); StringBuffer m = new StringBuffer();
                    for(int i = 0; i < n; i++)
                    {
                        char ch = FormatMask.charAt(i);
                        if (ch == ',')
                        {
                            m.append(GUI_.GROUPING_SEPARATOR);
                        }
                        else if (ch == '.')
                        {
                            m.append(GUI_.DECIMAL_SEPARATOR);
                        }
                        else
                        {
                            m.append(ch);
                        }
                    }
                    FormatMask = m.toString();
                }
            }
        }
        else if (isNumeric())
        {
            // An explicit numeric mask replaces any default, and Length follows the mask, not
            // cols.
            FormatMask = new String(formatmask);
            Length = FormatMask.length();

            // az ezres es tizedes jeleket a rendszer szimbolumaira csereljuk

            int n = FormatMask.length();
            StringBuffer m = new StringBuffer();

            for(int i = 0; i < n; i++)
            {
                char ch = FormatMask.charAt(i);

                if (ch == ',')
                {
                    m.append(GUI_.GROUPING_SEPARATOR);
                }
                else if (ch == '.')
                {
                    m.append(GUI_.DECIMAL_SEPARATOR);
                }
                else
                {
                    m.append(ch);
                }
            }

            FormatMask = m.toString();
        }
        else // string tipusahoz vannak ilyenek
        {
            // UTIL_.Substr is used here with 1-based positions, so i runs from 1 to n.
            int n = formatmask.length();
            StringBuffer formatmaskbuffer = new StringBuffer();
            StringBuffer formatpattbuffer = new StringBuffer();

            for(int i=1; i <= n; i++)
            {
                String s = UTIL_.Substr(formatmask, i, 1);

                // A quote makes the next character the one used for this position.
                if (s.equals("'"))
                {
                    s = UTIL_.Substr(formatmask, ++i, 1);
                }

                char ch = s.charAt(0);

                // CHAR TYPE MASK
                if (InputTextDoc.IsNormalMaskChar(ch))
                {
                    // Mask characters become '_' in FormatPatt, while literals appear in both
                    // strings. Two mask characters, '-', then two mask characters give the pattern
                    // "__-__".
                    formatmaskbuffer.append(ch);
                    formatpattbuffer.append("_");
                }
                // STRING TYPE MASK
                else
                {
                    formatmaskbuffer.append(ch);
                    formatpattbuffer.append(ch);
                }
            }

            FormatMask = new String(formatmaskbuffer.toString());
            FormatPatt = new String(formatpattbuffer.toString());

            // A HIANYZO STRINGHOSSZ EHHEZ TARTOZO MASZK KIEGESZITESE
            // (UJRAMASOLASSAL STRINGEKRE)

            if (FormatMask.length() < Length)
            {
                // A short mask is padded with repeats of its last character, and the pattern with
                // '_'. The cut below then brings both to Length.
                String last = UTIL_.Right(FormatMask, 1);

                FormatMask = new StringBuffer().append(FormatMask)
                        .append(UTIL_.Replicate(last, Length)).toString();
                FormatPatt = new StringBuffer().append(FormatPatt)
                        .append(UTIL_.Replicate("_",Length)).toString();
            }

            // A TULHOSSZIT STRING UL LEVAGJUK

            FormatMask = UTIL_.Left(FormatMask, Length);
            // After this, FormatMask and FormatPatt have the same length, Length.
            FormatPatt = UTIL_.Left(FormatPatt, Length);
        }
    }


    /**
     * A konstruktorokbol hivodik.
     */
    private void initListeners()
    {
        // The field is its own focus and key listener. Each call adds the listeners again.
        addFocusListener(this);
        addKeyListener(this);
        addKeyListener(new java.awt.event.KeyAdapter()
        {
            public void keyReleased(KeyEvent e) {}
        });
    }


    // TEXTFIELD ROUTINEK


    /**
     * @return true, ha a szoveg uressztring, false egyebkpent.
     */
    public boolean isEmpty()
    {
        // Whitespace-only text counts as empty, so focusGained does not select it.
        return getText().trim().length() == 0;
    }


    // FOCUS LISTENER ROUTINEK


    /**
     * Event handler.
     * @param e FocusEvent
     */
    public void focusGained(FocusEvent e)
    {
        // The font is rebuilt from name and size only. focusLost switches back to PLAIN, and
        // updateUI resets it to ORIG_FONT or TheFont.
        Font oldFont = getFont();
        setFont(new Font(oldFont.getName(), Font.BOLD, oldFont.getSize()));

        setIsFocused(true);

        // The same colour choice as focusLost and setColorsByDup. Keep the three in step.
        if (IsFocusColoring)
        {
            if (isEditableState())
            {
                if (IsDefaultColors)
                {
                    setForeground(FG_FOCUSED);
                    setBackground(BG_FOCUSED);
                }
                else
                {
                    setForeground(GUI_.FG_FLIP_STARTED);
                    setBackground(GUI_.BG_FLIP_STARTED);
                }
            }
            else
            {
                setForeground(FG_FOCUSED_NOT_EDITABLE);
                setBackground(BG_FOCUSED_NOT_EDITABLE);
            }
        }

        // ha nem editalhato akkor nem is kotelezo kitolteni

        if (isEditableState())
        {
            // Only editable fields touch the wait message. A non-editable field leaves whatever
            // message is showing.
            if (EmptyForbidden)
            {
                if (UTIL_.Empty(DescText))
                {
                    AppAssistant.WaitMessage("Kötelezően kitöltendő !", 10);
                }
                else
                {
                    Object[] args = { DescText };
                    AppAssistant.WaitMessage(
                            "{0} kötelezően kitöltendő !", 10,  args);
                }
            }
            else
            {
                AppAssistant.ClearWaitMessage();
            }
        }

        // kijeloljuk a beirasra kerulo szoveget

        if (EnableSelectAllOnFocusGained && !isEmpty())
        {
            // Selection failures are ignored. Focus handling must not fail because of them.
            try
            {
                selectAll();
            }
            catch (java.lang.Exception ex) {}
        }
    }


    /**
     * Event handler.
     * @param e FocusEvent
     */
    public void focusLost(FocusEvent e)
    {
        // Undoes the bold style set in focusGained.
        Font oldFont = getFont();
        setFont(new Font(oldFont.getName(), Font.PLAIN, oldFont.getSize()));

        setIsFocused(false);

        if (IsFocusColoring)
        {
            if (isEditableState())
            {
                if (IsDefaultColors)
                {
                    setForeground(FG_NOTFOCUSED);
                    setBackground(BG_NOTFOCUSED);
                }
                else
                {
                    setForeground(GUI_.FG_FLIP_STARTED);
                    setBackground(GUI_.BG_FLIP_STARTED);
                }
            }
            else
            {
                setForeground(FG_FOCUSED_NOT_EDITABLE);
                setBackground(BG_FOCUSED_NOT_EDITABLE);
            }
        }

        // ha az elemhez popup menu tartozik, nem lehet setCaretPosition(0)

        if (ActivatedPopupMenu == null)
        {
            // Scrolls back to the start of a value longer than the visible width.
            setCaretPosition(0);  // ez fontos !!
        }
    }


    // KEY LISTENER ROUTINS


    /**
     * Blank method.
     */

    public void keyPressed(KeyEvent e)
    {
    }


    /**
     * Event handler.
     */
    public void keyReleased(KeyEvent e)
    {
        // Only key releases are forwarded. Pressed and typed events are ignored.
        keyUp_(e);
    }


    /**
     * Blank method.
     */
    public void keyTyped(KeyEvent e)
    {
    }


    // FO HIVANDO PUBLIKUS METODUSOK


    /**
     * Szalbiztosan engedelyezi/tiltja a mezot es beallitja a szineit.
     * @param b boolean amennyiban enged a beirast vagy nem
     */
    public void setEnabled(boolean b)
    {
        // Colours are chosen on the calling thread. Without focus colouring, the current colours
        // are re-applied unchanged.
        Color fg = getForeground();
        Color bg = getBackground();
        if (IsFocusColoring)
        {
            if (b)
            {
                if (isEditableState())
                {
                    fg = FG_NOTFOCUSED;
                    bg = BG_NOTFOCUSED;
                }
                else
                {
                    fg = FG_FOCUSED_NOT_EDITABLE;
                    bg = BG_FOCUSED_NOT_EDITABLE;
                }
            }
            else
            {
                fg = FG_DISABLED;
                bg = BG_DISABLED;
            }
        }

        // Final copies let the Runnable use these values after this method returns.
        final Color fg_ = fg;
        final Color bg_ = bg;
        final boolean cond = b;

        Runnable r = new Runnable() {
            public void run() {
                InputTextField.super.setEnabled(cond);
                InputTextField.this.setForeground(fg_);
                InputTextField.this.setBackground(bg_);
                InputTextField.this.repaint();
            }
        };

        // The enable flag and colours change together on the event dispatch thread, so no repaint
        // shows a mixed state.
        SwingHelper.RunOnEventDispatchThread(r);
    }


    /**
     * Engedelyezi/Tiltja a focus valtaskori szinezest.
     */
    public void enableFocusChangeColoring(boolean b)
    {
        // Turning this off falls back to the look-and-feel defaults captured by forUpdateUI.
        IsFocusColoring = b;
        if (b)
        {
            setForeground(FG_NOTFOCUSED);
            setBackground(BG_NOTFOCUSED);
        }
        else
        {
            setBackground(BG_COLOR);
            setForeground(FG_COLOR);
        }
    }


    /**
     * Enables/Disables the default colors for the component.
     * Default setting for this parameter is true.
     */
    public void enableDefaultColors(boolean b)
    {
        // The editable state decides which pair is used. Non-editable fields always get the
        // FOCUSED_NOT_EDITABLE colours.
        IsDefaultColors = b;
        if (b)
        {
            if (isEditableState())
            {
                setForeground(FG_NOTFOCUSED);
                setBackground(BG_NOTFOCUSED);
            }
            else
            {
                setForeground(FG_FOCUSED_NOT_EDITABLE);
                setBackground(BG_FOCUSED_NOT_EDITABLE);
            }
        }
        else
        {
            setBackground(BG_COLOR);
            setForeground(FG_COLOR);
        }

        // Revalidates and repaints so the new colours show without waiting for another event.
        revalidate();
        repaint();
    }


    /**
     * Szalbiztosan lekerdezi a fokusz allapotat.
     * @return true, ha a mezo fokuszban van
     */
    public boolean isFocused()
    {
        boolean retval = false;
        try
        {
            // During the superclass constructor Lock is still null. synchronized(null) then throws
            // NullPointerException, which is caught here, and false is returned.
            synchronized (Lock)
            {
                retval = IsFocused;
            }
        }
        catch (Exception e) {}
        return retval;
    }


    /**
     * Szalbiztosan beallitja a fokusz allapotat.
     * @param b boolean a fokusz allapot
     */
    public void setIsFocused(boolean b)
    {
        // Locking makes a value written on one thread visible to isFocused on another.
        synchronized (Lock)
        {
            IsFocused = b;
        }
    }


    private void keyUp_(KeyEvent e)
    {
        e.getKeyCode();
    }


    /**
     * Beallitja a formatmaszkot; ures maszk eseten torli.
     * @param formatmask String a formatmaszk
     */
    public void setFormatMask(String formatmask)
    {
        // An empty mask clears only FormatMask. FormatPatt and Length keep their last values.
        if (!UTIL_.Empty(formatmask))
        {
            installFormatMask(formatmask);
        }
        else
        {
            FormatMask = null;
        }
    }


    /**
     * Ujraformazza a tartalmat egy beszuras es torles kivaltasaval.
     */
    public void formatIt()
    {
        if (FormatMask != null)
        {
            try
            {
                // Inserting and then removing one character leaves the text as it was, but lets
                // the document run its own handling of the edits. Failures are ignored.
                getDocument().insertString(0, "0", null);
                getDocument().remove(0, 1);
            }
            catch (Exception e) {}
        }
    }


    public void setEditable(boolean b)
    {
        // Routed through setEditableState so EditableState always matches the Swing flag.
        setEditableState(b);
    }


    /**
     * Szalbiztosan beallitja a szerkeszthetoseget.
     * @param e boolean szerkesztheto-e
     */
    public void setEditableState(boolean e)
    {
        // Stored at once, so isEditableState is correct before the queued update runs.
        EditableState = e;
        final boolean b = e;

        Runnable r = new Runnable() {
            public void run() {
                InputTextField.super.setEditable(b);
            }
        };

        SwingHelper.RunOnEventDispatchThread(r);

        // This runs on the calling thread and always resets IsDefaultColors to true.
        enableDefaultColors(true); // always lefuttattjuk ezt
    }


    /**
     * @return boolean true, ha a mezo szerkesztheto
     */
    public boolean isEditableState()
    {
        return EditableState;
    }


    /**
     * A mezo nyers szovege.
     * @see TextNumberField#getTextStripNumeric
     */
    public String getText()
    {
        return super.getText();
    }


    /**
     * Szalbiztosan beallitjuk a megjeleno textet.
     * @param text a beallitando szoveg
     */
    public void setText(String text)
    {
        Runnable r = new Runnable() {
            public void run() {
                // The text is set and the caret moved to 0 together on the event dispatch thread,
                // so the start of the value shows.
                InputTextField.super.setText(text);
                InputTextField.super.setCaretPosition(0);
            }
        };

        SwingHelper.RunOnEventDispatchThread(r);
    }


    // ZONING ROUTINES


    /**
     * A mezo szovegenek lekerdezese.
     * Trim()-eli a szoveget, numerikus tipusu mezokbol
     * eltavolitja a formazo karaktereket.
     * @return String result a szedett szoveg
     */
    public String getTheText()
    {
        // Numeric fields are also passed through InputTextDoc.StripNumeric, so the result carries
        // no mask formatting.
        String retval = getText().trim();

        if (isNumeric())
        {
            retval = InputTextDoc.StripNumeric(retval);
        }

        return retval;
    }


    /**
     * A mezo szovegenek beallitasa.
     * @param text a beirando szoveg
     */
    public void setTheText(String text)
    {
        setText(text);
    }


    /**
     * Beallitja a szineket aszerint, hogy a mezo adata duplikalt-e.
     */
    public void setColorsByDup(boolean isdupl)
    {
        if (isdupl)
        {
            // The duplicate colours take priority over focus and editable state.
            super.setBackground(GUI_.BG_DUP_DATA);
            super.setForeground(GUI_.FG_DUP_DATA);
        }
        else if (isFocused())
        {
            if (isEditableState())
            {
                if (IsDefaultColors)
                {
                    setForeground(FG_FOCUSED);
                    setBackground(BG_FOCUSED);
                }
                else
                {
                    setForeground(GUI_.FG_FLIP_STARTED);
                    setBackground(GUI_.BG_FLIP_STARTED);
                }
            }
            else
            {
                setForeground(FG_FOCUSED_NOT_EDITABLE);
                setBackground(BG_FOCUSED_NOT_EDITABLE);
            }
        }
        else
        {
            if (isEditableState())
            {
                if (IsDefaultColors)
                {
                    setForeground(FG_NOTFOCUSED);
                    setBackground(BG_NOTFOCUSED);
                }
                else
                {
                    setForeground(GUI_.FG_FLIP_STARTED);
                    setBackground(GUI_.BG_FLIP_STARTED);
                }
            }
            else
            {
                setForeground(FG_FOCUSED_NOT_EDITABLE);
                setBackground(BG_FOCUSED_NOT_EDITABLE);
            }
        }
    }


    /**
     * Amennyiben programozottan korlatozni szeretnenk a focusabnilit csak
     */
    public void setFocusReceivingEnabled(boolean b)
    {
        IsFocusReceivingEnabled = b;
    }


    /**
     * Amennyiben programozottan korlatozni szeretnenk a focusabnilit csak
     */
    public boolean isFocusTraversable()
    {
        // Only IsFocusReceivingEnabled decides the result here.
        return IsFocusReceivingEnabled;
    }


    /**
     * A mezot hozzaadja a megadott tarolohoz.
     * @param tp Container a cel tarolo
     * @param constraints Object a layout korlatai
     */
    public void addItToPanel(Container tp, Object constraints)
    {
        tp.add(this, constraints);
    }


    // POLYMORPH ROUTINS


    /**
     * Itt a nyers szoveget adja vissza.
     * @see TextNumberField#getTextStripNumeric
     */
    public String getTextStripNumeric()
    {
        // Unlike getTheText, this returns the text untrimmed and unstripped.
        return super.getText();
    }


    /**
     * Content validation; here always valid.
     * @return boolean true, if valid, false if invalid
     */
    public boolean isValidContent()
    {
        return true;
    }


    /**
     * Input field validation. Here it uses the assigned Type property.
     * @return boolean true, if string is represented well formedly as a number value, false if that is not the case.
     */
    public boolean isValidValue()
    {
        boolean ok = true;

        // The match is case-sensitive and limited to "int" and "float". Every other type,
        // including "integer" and "numeric", is always valid.
        if (Type.equals("int") || Type.equals("float"))
        {
            String s = getTheText();
            // For these two types, empty text is invalid even when EmptyForbidden is false.
            if (UTIL_.Empty(s)) ok = false;
            else
            {
                try
                {
                    if (Type.equals("int")) Integer.parseInt(s);
                    else if (Type.equals("float")) Float.valueOf(s);
                }
                catch (NumberFormatException ex)
                {
                    ok = false;
                }
            }
        }
        return ok;
    }


    /**
     * Input field validation (with verbose message).
     * @return String error message, or empty string
     */
    public String isValidValue(App app)
    {
        boolean ok = isValidValue();

        // An empty string means valid. The message quotes the raw text, not the stripped value.
        String errormessage = new String();
        if (!ok)
        {
            AppAssistant ass = app.getAssistant();
            Object[] args = { getText() };
            errormessage = ass.translateIt("Hibás érték: {0}", args);
        }

        return errormessage;
    }


    /**
     * Static start handler.
     */

    static
    {
        // Captures the look-and-feel colours and font once, when the class loads.
        forUpdateUI();
    }


    /**
     * Column width based on the width of the 'm' character.
     */

    protected int columnWidth = 0;

    protected int getColumnWidth()
    {
        // Computed once from the width of 'm'. A later setTheFont or look-and-feel change does not
        // refresh it while it is non-zero.
        if (columnWidth == 0)
        {
            Font font = ORIG_FONT;
            if (TheFont != null) font = TheFont;

            FontMetrics metrics = getFontMetrics(font);
            columnWidth = metrics.charWidth('m');
        }

        return columnWidth;
    }


    /**
     * Refreshes colors and font after a LookAndFeel change.
     */
    public void updateUI()
    {
        // uj LaF eseten valtoztak a szinek

        forUpdateUI();

        // forUpdateUI must run first, so the colours set below come from the new look and feel.
        super.updateUI();

        // During the superclass constructor IsFocusColoring still reads false, so the else branch
        // runs and isFocused is not reached.
        if (IsFocusColoring)
        {
            if (isEnabled())
            {
                if (isEditableState())
                {
                    if (isFocused())
                    {
                        setForeground(FG_FOCUSED);
                        setBackground(BG_FOCUSED);
                    }
                    else
                    {
                        setForeground(FG_NOTFOCUSED);
                        setBackground(BG_NOTFOCUSED);
                    }
                }
                else
                {
                    setForeground(FG_FOCUSED_NOT_EDITABLE);
                    setBackground(BG_FOCUSED_NOT_EDITABLE);
                }
            }
            else
            {
                setForeground(FG_DISABLED);
                setBackground(BG_DISABLED);
            }
        }
        else
        {
            setBackground(BG_COLOR);
            setForeground(FG_COLOR);
        }

        // Resetting the font also drops the bold style of a focused field.
        Font font = ORIG_FONT;
        if (TheFont != null) font = TheFont;
        setFont(font);

        if (ActivatedPopupMenu != null)
        {
            // A failure while refreshing the popup is ignored, so the field's own update still
            // completes.
            try
            {
                SwingUtilities.updateComponentTreeUI(ActivatedPopupMenu);
            }
            catch (Throwable t)
            {
            }
        }
    }


    /**
     * Returns information about this object's numeric property.
     * @return true, if this object's type property is integer, numeric, float
     * otherwise false
     */
    public boolean isNumeric()
    {
        boolean retval = false;

        // The check ignores case. Type must not be null.
        if (Type.equalsIgnoreCase("int") || Type.equalsIgnoreCase("integer")
                || Type.equalsIgnoreCase("bigint") || Type.equalsIgnoreCase("numeric")
                || Type.equalsIgnoreCase("currency") || Type.equalsIgnoreCase("float"))
        {
            retval = true;
        }
        return retval;
    }


    private static void forUpdateUI()
    {

        Runnable r = new Runnable() {
            public void run() {

                // A fresh JTextField gives the current look-and-feel defaults, without any colours
                // this class has set.
                JTextField atextfield = new JTextField();
                BG_COLOR = atextfield.getBackground();
                FG_COLOR = atextfield.getForeground();

                // letiltotthoz allithatok ertekek specifikalisan is

                FG_FOCUSED_NOT_EDITABLE = FG_COLOR;
                // Non-editable and disabled fields simply use the plain toolkit colours.
                BG_FOCUSED_NOT_EDITABLE = BG_COLOR;

                FG_DISABLED = FG_COLOR;
                BG_DISABLED = BG_COLOR;

                ORIG_FONT = atextfield.getFont();

                Color afgcolor = UTIL_.CreateColor(
                        UTIL_.CreateTextFromColor(FG_COLOR));
                Color abgcolor = UTIL_.CreateColor(
                        UTIL_.CreateTextFromColor(BG_COLOR));

                // The result's order is fixed: focused fg, focused bg, not-focused fg, not-focused
                // bg.
                Vector v = InputTextField.UpdateColors(afgcolor, abgcolor);

                // final binding of static variables

                FG_FOCUSED = (Color)v.elementAt(0);
                // Indexes must match the order in which UpdateColors fills the vector.
                BG_FOCUSED = (Color)v.elementAt(1);
                FG_NOTFOCUSED = (Color)v.elementAt(2);
                BG_NOTFOCUSED = (Color)v.elementAt(3);

            }
        };

        // With the flag set, the colours are read on the event dispatch thread. Otherwise they are
        // read on the caller's thread.
        if (GUI_.SUBSTANCE_LAF_USED)
            SwingHelper.RunOnEventDispatchThread(r);
        else
            r.run();
    }


    /**
     * Updates colors according to feedback coloring
     * @return a vector of the focused and not focused foreground and background colors
     */
    public static java.util.Vector UpdateColors(
            java.awt.Color afgcolor, java.awt.Color abgcolor)
    {
        Color fg_focused = null;
        Color bg_focused = null;
        Color fg_notfocused = null;
        Color bg_notfocused = null;

        // Mode 0 uses the same colours for both states. Mode 1 uses the fixed GUI_ colours. Any
        // other mode derives contrasting pairs.
        if (GUI_.Get_RYBW_COLORING() == GUI_.RYBW_DISABLED)
        {
            fg_focused = afgcolor;
            bg_focused = abgcolor;
            fg_notfocused = afgcolor;
            bg_notfocused = abgcolor;
        }
        else if (GUI_.Get_RYBW_COLORING() == GUI_.RYBW_ENABLED)
        {
            fg_focused = GUI_.FG_FOCUSED;
            bg_focused = GUI_.BG_FOCUSED;
            fg_notfocused = GUI_.FG_NOTFOCUSED;
            bg_notfocused = GUI_.BG_NOTFOCUSED;
        }
        else
        {
            // Equal brightness counts as a lighter background and takes the else branch.
            boolean bgisdarker = UTIL_.GetBrightness(abgcolor) <
                    UTIL_.GetBrightness(afgcolor);

            // now we calculate new foreground and background colors for focus sensitive mode

            Color afg = null;
            Color abg = null;

            // Focused colours are pushed two steps apart, and the not-focused pair is the one-step
            // pair swapped. With fg gray 100 and bg gray 200 ranked brighter: focused fg is 49 and
            // bg is 255, while not-focused fg is 255 and bg is 70.
            if (bgisdarker)
            {
                afg = afgcolor.brighter();
                abg = abgcolor.darker();

                afgcolor = afgcolor.brighter().brighter();
                abgcolor = abgcolor.darker().darker();
            }
            else
            {
                afg = afgcolor.darker();
                abg = abgcolor.brighter();

                afgcolor = afgcolor.darker().darker();
                abgcolor = abgcolor.brighter().brighter();
            }

            fg_focused = afgcolor;
            bg_focused = abgcolor;
            // The swap inverts the unfocused field: the adjusted background colour is used as
            // text, and the adjusted text colour as background.
            fg_notfocused = abg;
            bg_notfocused = afg;
        }

        Vector v = new Vector();

        v.addElement(fg_focused);
        v.addElement(bg_focused);
        v.addElement(fg_notfocused);
        v.addElement(bg_notfocused);

        return v;
    }


    /**
     * return the component's size.
     * @return the component's preferred size
     */
    public Dimension getPreferredSize()
    {
        // the width is computed from the column count and the column width

        Dimension size = super.getPreferredSize();

        // Width is columns times the width of 'm'. For example, 40 columns at 9 pixels gives 360.
        // The height comes from the superclass.
        if (getColumns() != 0)
        {
            size.width = getColumns() * getColumnWidth();
        }

        // the visible column count overrides it
        if (VisibleColumnCount != 0)
        {
            // This is non-zero whenever cols was, so it normally decides the width.
            size.width = VisibleColumnCount * getColumnWidth();
        }

        return size;
    }


} // END OF InputTextField class
