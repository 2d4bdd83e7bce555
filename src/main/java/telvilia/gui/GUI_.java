package telvilia.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JRootPane;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.LookAndFeel;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.metal.MetalTheme;
import javax.swing.table.TableColumnModel;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

import telvilia.coll.Util;
import telvilia.ext.LingualTranslatorSupport;
import telvilia.ext.Worker;
import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.ext.client.SwingHelper;
import telvilia.ext.client.TableModel;
import telvilia.ext.client.TableSorter;
import telvilia.gui.plaf.VariableTheme;
import telvilia.util.UTIL_;
import telvilia.util.UTIL_Text;

/** GUI level helper methods and objects
 */
public class GUI_ {
    
    // Substance Look And Feels
    public static boolean SUBSTANCE_LAF_USED = false;
    
    // Locale specific fields
    public static DecimalFormat DecimalFormatter;
    public static String CURRENCY_STR = new String();
    public static char GROUPING_SEPARATOR;
    public static char DECIMAL_SEPARATOR;
    public static char[] ACCENT_CHARS = null;
    public static char[] NONACC_CHARS = null;
    static {
        {
            // This runs once at class load with the JVM default locale, so the formatter and
            // separators are set before any other static member is used.
            GUI_.InitLocale(Locale.getDefault());
        }
    }
    public static void InitLocale(Locale loc) {
        LingualTranslatorSupport.InitLocale(loc);
        // The fields come from the locale LingualTranslatorSupport holds after its InitLocale, not
        // from loc directly. The cast requires the number format of that locale to be a
        // DecimalFormat.
        GUI_.DecimalFormatter = (DecimalFormat) NumberFormat.getNumberInstance(LingualTranslatorSupport.GetLocale());;
        DecimalFormatSymbols syms = GUI_.DecimalFormatter.getDecimalFormatSymbols();
        GUI_.CURRENCY_STR = syms.getCurrencySymbol();
        GUI_.GROUPING_SEPARATOR = syms.getGroupingSeparator();
        GUI_.DECIMAL_SEPARATOR = syms.getDecimalSeparator();
        
        // Accent tables are set only for the country "HU". For any other country they keep their
        // earlier value, which is null if no such locale was set before.
        if (LingualTranslatorSupport.GetLocale().getCountry().equals("HU")){
            // These are parallel arrays: index i of ACCENT_CHARS maps to index i of NONACC_CHARS,
            // so both must grow together. Several accented letters share a base; for example 'ó',
            // 'ö' and 'ő' all map to 'o'.
            char[] accent_chars = new char[18];
            char[] nonacc_chars = new char[18];
            accent_chars[0] = 'á';
            nonacc_chars[0] = 'a';
            accent_chars[1] = 'Á';
            nonacc_chars[1] = 'A';
            accent_chars[2] = 'é';
            nonacc_chars[2] = 'e';
            accent_chars[3] = 'É';
            nonacc_chars[3] = 'E';
            accent_chars[4] = 'í';
            nonacc_chars[4] = 'i';
            accent_chars[5] = 'Í';
            nonacc_chars[5] = 'I';
            accent_chars[6] = 'ó';
            nonacc_chars[6] = 'o';
            accent_chars[7] = 'Ó';
            nonacc_chars[7] = 'O';
            accent_chars[8] = 'ö';
            nonacc_chars[8] = 'o';
            accent_chars[9] = 'Ö';
            nonacc_chars[9] = 'O';
            accent_chars[10] = 'ő';
            nonacc_chars[10] = 'o';
            accent_chars[11] = 'Ő';
            nonacc_chars[11] = 'O';
            accent_chars[12] = 'ú';
            nonacc_chars[12] = 'u';
            accent_chars[13] = 'Ú';
            nonacc_chars[13] = 'U';
            accent_chars[14] = 'ü';
            nonacc_chars[14] = 'u';
            accent_chars[15] = 'Ü';
            nonacc_chars[15] = 'U';
            accent_chars[16] = 'ű';
            nonacc_chars[16] = 'u';
            accent_chars[17] = 'Ű';
            nonacc_chars[17] = 'U';
            GUI_.ACCENT_CHARS = accent_chars;
            GUI_.NONACC_CHARS = nonacc_chars;
        }
    }
    
    
    /**
     * The Hungarian text is the key handed to translateIt. Its '|' follows the line break
     * convention of AdjustToolTip.
     */
    public static String NO_PERM_TO_LOCAL_FILE_SYSTEM(AppAssistant ass) {
        return ass.translateIt("A helyi fájl rendszer olvasása nincs engedélyezve,| ezért ez a szolgáltatás csak korlátozottan használható.");
    }
    
    
    // defaults
    
    /**
     * Creates a panel for a line (of a text field and a label). Gap: 40
     * @return the panel to be filled up with the text field and the label
     */
    public static LinePanel CreateLinePanel() {
        return SwingHelper.CreateLinePanel(40);
    }
    
    /** Creates a panel for a line (of a text field and a label). 
     * Gap: 40
     *@return the panel to be filled up with the text field and the label
     */
    public static LinePanel CreateLinePanelWideGap() {
        // This is the same as CreateLinePanel, with a gap of 40.
        return GUI_.CreateLinePanel();
    }
    
    /** Creates a panel for a line (of a text field and a label). 
     * 
     * Gap: 10
     *@return the panel to be filled up with the text field and the label
     */
    public static LinePanel CreateLinePanelNarrowGap() {
        return SwingHelper.CreateLinePanel(10);
    }
    
    
    /**
     * Creates a panel for a label and its control.
     *
     * @return the panel to be filled up with the label and its control
     * @param controlobject the object to be controlled by the label of the row panel
     * Gap: 40, Vertical gap: 20, margin top: 50 and left: 50. Or
     * Gap: 10, Vertical gap: 5, margin top: 20 and left: 20
     * if the controlobject is not null.
     */
    public static RowPanel CreateRowPanel(Object controlobject){
        RowPanel panel = null;
        // A non-null controlobject only selects the middle-gap values; the object itself is not
        // passed on.
        if (controlobject != null) {
            panel = SwingHelper.CreateRowPanel(RP_HGAP_0, RP_VGAP_0, RP_TOPMARGIN_0, RP_LEFTMARGIN_0);
        }
        else {
            panel = SwingHelper.CreateRowPanel(RP_HGAP_1, RP_VGAP_1, RP_TOPMARGIN_1, RP_LEFTMARGIN_1);
        }
        return panel;
    }
    
    /** Creates a row panel with a narrow gap.
     * @return the panel to be filled up with the label and its control
     * Gap: 5, Vertical gap: 5, margin top: 10 and left: 10
     */
    public static RowPanel CreateRowPanelNarrowGap() {
        return SwingHelper.CreateRowPanel(RP_HGAP_2, RP_VGAP_2, RP_TOPMARGIN_2, RP_LEFTMARGIN_2);
    }
    
    /** Creates a row panel without border with a narrow gap.
     * @return the panel to be filled up with the label and its control
     * Gap: 5, Vertical gap: 5, margin top: 10 and left: 10
     */
    public static RowPanel CreateRowPanelWithNoBorderNarrowGap() {
        return SwingHelper.CreateRowPanelWithNoBorder(RP_HGAP_2, RP_VGAP_2, RP_TOPMARGIN_2, RP_LEFTMARGIN_2);
    }
    
    /** Creates a panel for a label and its control. Wide gap.
     *
     * @return the panel to be filled up with the label and its control
     * Gap: 40, Vertical gap: 20, margin top: 50 and left: 50
     */
    public static RowPanel CreateRowPanelWideGap(){
        return SwingHelper.CreateRowPanel(RP_HGAP_1, RP_VGAP_1, RP_TOPMARGIN_1, RP_LEFTMARGIN_1);
    }
    
    /** Creates a row panel without border with a wide gap.
     * @return the panel to be filled up with the label and its control
     * Gap: 40, Vertical gap: 20, margin top: 50 and left: 50
     */
    public static RowPanel CreateRowPanelWithNoBorderWideGap() {
        return SwingHelper.CreateRowPanelWithNoBorder(RP_HGAP_1, RP_VGAP_1, RP_TOPMARGIN_1, RP_LEFTMARGIN_1);
    }
    
    
    /** Creates a panel for a label and its control. Middle gap.
     *
     * @return the panel to be filled up with the label and its control
     * Gap: 10, Vertical gap: 5, margin top: 20 and left: 20
     */
    public static RowPanel CreateRowPanelMiddleGap(){
        return SwingHelper.CreateRowPanel(RP_HGAP_0, RP_VGAP_0, RP_TOPMARGIN_0, RP_LEFTMARGIN_0);
    }
    
    /** Creates a row panel without border with a middle gap.
     * @return the panel to be filled up with the label and its control
     * Gap: 10, Vertical gap: 5, margin top: 20 and left: 20
     */
    public static RowPanel CreateRowPanelWithNoBorderMiddleGap() {
        return SwingHelper.CreateRowPanelWithNoBorder(RP_HGAP_0, RP_VGAP_0, RP_TOPMARGIN_0, RP_LEFTMARGIN_0);
    }
    
    
    /** Creates a scroll pane for the specified component,
     * 
     * with a preferred size of xf% times yf% of the size of the screen
     *
     * @param comp the component to put onto the scroll pane
     * @param xf the x factor for the preferred dimension of the scroll pane
     * @param yf the y factor for the preferred dimension of the scroll pane
     * @return the generated JScrollPane, created from the given component
     */
    public static JScrollPane CreateScrollPane(Component comp, int xf, int yf){
        Dimension screensize = Toolkit.getDefaultToolkit().getScreenSize();
        
        // These are integer percentages of the screen, truncated: a 1366 px width at 50 gives 683.
        // Both the preferred and the current size are set.
        int x = (screensize.width * xf)/100;
        int y = (screensize.height * yf)/100;
        
        Dimension s = new Dimension(x, y);
        
        JScrollPane scrollpane = SwingHelper.CreateJScrollPane(comp);
        
        scrollpane.setPreferredSize(s);
        scrollpane.setSize(s);
        
        return scrollpane;
    }
    
    /** Creates a scroll pane for the specified component,
     * 
     * with a preferred size of 50% times 50% of the size of the screen
     *
     * @param comp the component to put onto the scroll pane
     * @return the generated JScrollPane, created from the given component
     */
    public static JScrollPane CreateScrollPane(Component comp){
        return GUI_.CreateScrollPane(comp, 50, 50);
    }
    
    /** put the given component on a scroll pane if the size of the component
     * is greater than a given value, to avoid the occurance that
     * the client area is not enough vast for the component.
     * 
     * This may be a Table, or a TextArea
     *
     * @param c the component to put on a scroll pane, if necessary
     * @param rowcount the number of rows in table
     * @return a JScrollPane containing the component,
     * or the original component if it needs no scroll pane.
     */
    public static JComponent PutOnScrollPane(JComponent c, int rowcount){
        int k = rowcount;
        
        Dimension screensize = Toolkit.getDefaultToolkit().getScreenSize();
        
        int x = (screensize.width * 70)/100;
        int y = (screensize.height * 70)/100;
        Dimension maxsize = new Dimension(x, y); //MAX 70x70% of screen
        
        x = (screensize.width * 33)/100;
        y = (screensize.height * 10)/100;
        Dimension minsize = new Dimension(x, y); //MIN 33x10% of screen
        
        boolean prefsizeknown = false;
        Dimension prefsize = new Dimension(0, 0);
        
        //Table
        if (c instanceof JTable){
            JTable table = (JTable)c;
            // A table is always wrapped, whatever the row count: width is 50% of the screen and
            // height comes from the rows passed in. Example: 20 rows of 16 px, spacing 1 and
            // header 20 give 320 + 1 + 20 + 5 = 346 px.
            prefsize.width = (screensize.width * 50)/100; //Table width is 50% of the screen
            prefsize.height = k * table.getRowHeight();
            prefsize.height += table.getIntercellSpacing().height;
            prefsize.height += TableHeaderRenderer.GetHeight();
            prefsize.height += 5;
            
            prefsizeknown = true;
        }
        else if (c instanceof JTextArea){
            JTextArea textarea = (JTextArea)c;
            // The rows are set to the current line count before the preferred size is read, so the
            // size covers every line. This changes the text area itself. rowcount is not used for
            // text areas.
            textarea.setRows(textarea.getLineCount());
            prefsize = textarea.getPreferredSize();
            prefsizeknown = true;
            // Only text areas are raised to the 33% by 10% minimum; tables have no minimum.
            if (prefsize.width < minsize.width){
                prefsize.width = minsize.width;
            }
            if (prefsize.height < minsize.height){
                prefsize.height = minsize.height;
            }
        }
        
        if (prefsizeknown){
            Dimension size = new Dimension(prefsize);
            // The size is clamped to 70% of the screen in each direction, and the scroll bars take
            // over beyond that.
            if (size.width > maxsize.width){
                size.width = maxsize.width;
            }
            if (size.height > maxsize.height){
                size.height = maxsize.height;
            }
            JScrollPane scrollpane = SwingHelper.CreateJScrollPane(c);
            scrollpane.setPreferredSize(size);
            scrollpane.setSize(size);
            return scrollpane;
        }
        
        // not a table and not a JTextArea
        if (k == 0){
            new JScrollPane(c);
        }
        JComponent comp;
        // Other components with fewer than 10 rows, including zero or negative counts, are
        // returned unwrapped. From 10 to 29 rows they get a 50% by 30% pane, and from 30 rows a
        // 50% by 70% one.
        if (k < 10){
            comp = c;
        }
        else if (k < 30){
            comp = GUI_.CreateScrollPane(c, 50, 30);
        }
        else {
            comp = GUI_.CreateScrollPane(c, 50, 70);
        }
        return comp;
    }
    
    /** put the given table on a scroll pane with horizontal bar
     *
     * @param table Table
     * @return JScrollPane object to use instead of the Table
     */
    public static JScrollPane PutOnScrollPaneWithHorizontalScrollBar(Table table){
        Dimension screensize = Toolkit.getDefaultToolkit().getScreenSize();
        
        int x = (screensize.width * 70)/100;
        int y = (screensize.height * 70)/100;
        Dimension maxsize = new Dimension(x, y); //MAX 70x70% of screen
        
        Dimension prefsize = new Dimension(0, 0);
        // Width is the sum of the column widths, taken before clamping to 70% of the screen.
        prefsize.width = Table.SumWidth(table);
        
        prefsize.height = table.getRowCount() * table.getRowHeight();
        prefsize.height += table.getIntercellSpacing().height;
        prefsize.height += TableHeaderRenderer.GetHeight();
        prefsize.height += 5;
        
        Dimension size = new Dimension(prefsize);
        if (size.width > maxsize.width){
            size.width = maxsize.width;
        }
        if (size.height > maxsize.height){
            size.height = maxsize.height;
        }
        JScrollPane scrollpane = SwingHelper.CreateJScrollPane(table);
        // The horizontal bar is always shown, so its height is reserved below the rows.
        scrollpane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
        JScrollBar bar = scrollpane.getHorizontalScrollBar();
        // The bar height is added after clamping, so the pane may exceed 70% of the screen height
        // by that amount.
        size.height += bar.getMaximumSize().height;
        scrollpane.setPreferredSize(size);
        scrollpane.setSize(size);
        return scrollpane;
    }
    
    /** Returns a Color object with the given color
     *
     * @param color the name of the color as a String
     * @return the given Color with the name color
     */
    public static Color GetColor(String color){
        // Matching ignores case, so "DARKGRAY" gives darkGray. Unknown names give lightGray, and a
        // null name throws NullPointerException.
        Color retval = Color.lightGray;
        if (color.equalsIgnoreCase("black")) retval = Color.black;
        else if (color.equalsIgnoreCase("blue")) retval = Color.blue;
        else if (color.equalsIgnoreCase("cyan")) retval = Color.cyan;
        else if (color.equalsIgnoreCase("darkGray")) retval = Color.darkGray;
        else if (color.equalsIgnoreCase("gray")) retval = Color.gray;
        else if (color.equalsIgnoreCase("green")) retval = Color.green;
        else if (color.equalsIgnoreCase("lightGray")) retval = Color.lightGray;
        else if (color.equalsIgnoreCase("magenta")) retval = Color.magenta;
        else if (color.equalsIgnoreCase("orange")) retval = Color.orange;
        else if (color.equalsIgnoreCase("pink")) retval = Color.pink;
        else if (color.equalsIgnoreCase("red")) retval = Color.red;
        else if (color.equalsIgnoreCase("white")) retval = Color.white;
        else if (color.equalsIgnoreCase("yellow")) retval = Color.yellow;
        return retval;
    }
    
    /** Creates a Table object with the given column names,
     * and the given column widths.
     *
     * @param columnnames a String array with the names of the columns
     * @param columnwidths an integer array with the widths in pixels of the columns
     * @return with a JTable object
     */
    public static Table CreateTable(String[] columnnames,
                                    int[] columnwidths,
                                    App app) {
        
        app.getAssistant();
        
        TableModel tablemodel = new TableModel(columnnames, columnwidths);
        TableSorter tablesorter = new TableSorter(tablemodel);
        Table table = SwingHelper.CreateTable(tablesorter);
        // One renderer instance is shared by all columns.
        TableCellRenderer renderer = SwingHelper.CreateTableCellRenderer();
        TableColumnModel tcm = table.getColumnModel();
        for (int i=0; i<tcm.getColumnCount(); i++){
            tcm.getColumn(i).setCellRenderer(renderer);
        }
        tablesorter.addMouseListenerToHeaderInTable(table);
        tablesorter.setMainApp(app);
        // Columns cannot be dragged into another order, and only one row can be selected at a
        // time.
        table.getTableHeader().setReorderingAllowed(false);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // manual column sizing
        tablemodel.setColumnSizingType(0);
        // initTable is called last, after the renderer, sorter listener, app and sizing type are
        // set.
        tablemodel.initTable(table);
        return table;
    }
    
    /** Creates a Table object with the given column names.
     * The column widths will be stretched for fill
     *
     * @param columnnames a String array with the names of the columns
     * @return with a Table object
     */
    public static Table CreateTable(String[] columnnames,
                                    App app){
        app.getAssistant();
        
        TableModel tablemodel = new TableModel(columnnames);
        TableSorter tablesorter = new TableSorter(tablemodel);
        Table table = SwingHelper.CreateTable(tablesorter);
        TableCellRenderer renderer = SwingHelper.CreateTableCellRenderer();
        TableColumnModel tcm = table.getColumnModel();
        for (int i=0; i<tcm.getColumnCount(); i++){
            tcm.getColumn(i).setCellRenderer(renderer);
        }
        tablesorter.addMouseListenerToHeaderInTable(table);
        tablesorter.setMainApp(app);
        table.getTableHeader().setReorderingAllowed(false);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // stretched column sizing
        tablemodel.setColumnSizingType(2);
        tablemodel.initTable(table);
        return table;
    }
    
    
    
    public static Table2 CreateTable2(String[] columnnames, int[] columnwidthspercent, int[] prefwidthsinpixel, App app) {
        
        app.getAssistant();
        
        Table2 table2 = SwingHelper.CreateTable2(columnnames, columnwidthspercent, app);
        table2.setRowSelectionAllowed(true);
        table2.setShowGrid(true);
        table2.setSortingEnabled(true);
        final TableCellRenderer renderer = SwingHelper.CreateTableCellRenderer();
        TableColumnModel tcm = table2.getColumnModel();
        for (int i=0; i<tcm.getColumnCount(); i++){
            tcm.getColumn(i).setCellRenderer(renderer);
        }
        // Null keeps the widths derived from the percentages.
        if (prefwidthsinpixel != null) {
            table2.setPreferredWidths(prefwidthsinpixel);
        }
        table2.getExtTableModel().initTable(table2);
        return table2;
    }
    
    /** Initializes Undo and Redo functionalities for the given text component
     * 
     * @param jtc the text component
     */
    public static UndoManager ActivateUndoRedo(JTextComponent jtc){
        final UndoManager undo = new UndoManager();
        
        try {
            Document doc = jtc.getDocument();
            // Every undoable edit of the current document is recorded. A document set on the
            // component later has no listener.
            doc.addUndoableEditListener(new UndoableEditListener() {
                public void undoableEditHappened(UndoableEditEvent evt) {
                    undo.addEdit(evt.getEdit());
                }
            });
            
            jtc.getActionMap().put("Undo", new AbstractAction("Undo") {
                public void actionPerformed(ActionEvent evt) {
                    try {
                        // canUndo is checked and CannotUndoException is still caught, so a stray
                        // keystroke never throws out of the action.
                        if (undo.canUndo()) {
                            undo.undo();
                        }
                    } catch (CannotUndoException e) {
                    }
                }
            });
            // The platform menu shortcut mask is Ctrl on most systems and Command on macOS, so the
            // keys are Ctrl or Command with Z and Y.
            int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
            // getInputMap() is the WHEN_FOCUSED map, so these keys act only while the component
            // has focus.
            jtc.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, mask), "Undo");
            jtc.getActionMap().put("Redo", new AbstractAction("Redo") {
                public void actionPerformed(ActionEvent evt) {
                    try {
                        if (undo.canRedo()) {
                            undo.redo();
                        }
                    } catch (CannotRedoException e) {
                    }
                }
            });
            jtc.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, mask), "Redo");
        }
        catch (Exception e) {
        }
        catch (java.lang.Error err) {
        }
        // Exceptions and Errors during the wiring are swallowed. The manager is returned even if
        // only part of the bindings was installed.
        return undo;
    }
    
    
    
    /** Returns a Border object with empty Border for inner part of a panel with a TitledBorder
     * @return The Border object with empty Border for the panel or panels dependent on the panel
     */
    public static Border GetEmptyBorder(){
        // This gives 20 px on each side.
        Worker worker = new Worker(){
            protected Object doWork() throws Throwable {
                return BorderFactory.createEmptyBorder(20, 20, 20, 20);
            }
        };
        // The border is built through a Worker on the event dispatch thread.
        SwingHelper.RunOnEventDispatchThread(worker);
        Border border = null;
        try {
            // Any exception from getResult is rethrown unchecked, so callers need no throws
            // clause.
            border = (Border) worker.getResult();
            return border;
        }
        catch (java.lang.Exception e){
            throw new RuntimeException(e);
        }
    }
    
    /** returns with an etched Border
     @return an etched border
     */
    public static Border GetNormalBorder() {
        Worker worker = new Worker(){
            protected Object doWork() throws Throwable {
                return BorderFactory.createEtchedBorder(EtchedBorder.RAISED);
            }
        };
        SwingHelper.RunOnEventDispatchThread(worker);
        Border border = null;
        try {
            border = (Border) worker.getResult();
            return border;
        }
        catch (java.lang.Exception e){
            throw new RuntimeException(e);
        }
    }
    
    /** Returns a Border object with empty Border for inner part of a panel with a TitledBorder
     * 
     * @param top the thickness in pixels of the top of the border
     * @param left the thickness in pixels of the left of the border
     * @param bottom the thickness in pixels of the bottom of the border
     * @param right the thickness in pixels of the right of the border
     * @return the Border object for the panel or panels dependent on the panel
     */
    public static Border GetEmptyBorder(final int top, final int left, final int bottom, final int right){
        Worker worker = new Worker(){
            protected Object doWork() throws Throwable {
                return BorderFactory.createEmptyBorder(top, left, bottom, right);
            }
        };
        SwingHelper.RunOnEventDispatchThread(worker);
        Border border = null;
        try {
            border = (Border) worker.getResult();
            return border;
        }
        catch (java.lang.Exception e){
            throw new RuntimeException(e);
        }
    }
    
    /** Returns a Border object with a compound Border for inner part of a panel with a TitledBorder
     *
     * @return the Border object for the panel or panels dependent on the panel
     */
    public static Border GetCompoundBorder(){
        Worker worker = new Worker(){
            protected Object doWork() throws Throwable {
                Border raisedbevel = BorderFactory.createRaisedBevelBorder();
                Border loweredbevel = BorderFactory.createLoweredBevelBorder();
                Border compound = BorderFactory.createCompoundBorder(raisedbevel, loweredbevel);
                return compound;
            }
        };
        SwingHelper.RunOnEventDispatchThread(worker);
        Border border = null;
        try {
            border = (Border) worker.getResult();
            return border;
        }
        catch (java.lang.Exception e){
            throw new RuntimeException(e);
        }
    }
    
    /** Returns a TitledBorder object for the panel or panels dependent on this panel
     * 
     * @return the TitledBorder object for the panel or panels dependent on the panel
     */
    public static TitledBorder GetTitledBorder(){
        Worker worker = new Worker(){
            protected Object doWork() throws Throwable {
                // The title is empty; it can be set later through setTitle on the returned border.
                TitledBorder border = BorderFactory.createTitledBorder(BorderFactory.createRaisedBevelBorder(), "");
                return border;
            }
        };
        SwingHelper.RunOnEventDispatchThread(worker);
        TitledBorder border = null;
        try {
            border = (TitledBorder) worker.getResult();
            return border;
        }
        catch (java.lang.Exception e){
            throw new RuntimeException(e);
        }
    }
    
    
    
    /** @return the white color according to the look and feel in use
     * @param app the application object
     */
    public static Color GetWhiteColor(App app){
        Color c = Color.white;
        // Metal colors are read only when a Metal theme is present; the theme object is only
        // tested for null. In every other case plain white is returned.
        if (UIManager.getLookAndFeel() instanceof MetalLookAndFeel) {
            MetalTheme theme = app.getCurrentTheme();
            if (theme != null)
                c = MetalLookAndFeel.getWhite();
        }
        return c;
    }
    
    /** @return the white color according to the look and feel in use,
     * but if the current look and feel is not a metal look and feel,
     * then the result will be null
     * @param app the application object
     */
    public static Color GetWhiteColorOrNull(App app) {
        // Null, rather than white, tells callers that the look and feel is not Metal or has no
        // theme.
        Color c = null;
        if (UIManager.getLookAndFeel() instanceof MetalLookAndFeel) {
            MetalTheme theme = app.getCurrentTheme();
            if (theme != null)
                c = MetalLookAndFeel.getWhite();
        }
        return c;
    }
    
    
    /** @return the black color according to the look and feel in use
     * @param app the application object
     */
    public static Color GetBlackColor(App app){
        Color c = Color.black;
        if (UIManager.getLookAndFeel() instanceof MetalLookAndFeel) {
            MetalTheme theme = app.getCurrentTheme();
            if (theme != null)
                c = MetalLookAndFeel.getBlack();
        }
        return c;
    }
    
    /** @return the black color according to the look and feel in use,
     * but if the current look and feel is not a metal look and feel,
     * then the result will be null
     * @param app the application object
     */
    public static Color GetBlackColorOrNull(App app){
        Color c = null;
        if (UIManager.getLookAndFeel() instanceof MetalLookAndFeel) {
            MetalTheme theme = app.getCurrentTheme();
            if (theme != null)
                c = MetalLookAndFeel.getBlack();
        }
        return c;
    }
    
    
    /** Searches for the deepest object on a given components,
     * that contains the given coordinates.
     *
     * @param parent maybe a Component (JComponent)
     * @param x the x coordinate
     * @param y the y coordinate
     * @return the deepest object found
     */
    public static Object GetDeepestObjectAt(Object parent, int x, int y){
        // Null and objects that are not a Container are returned as given.
        Object retval = parent;
        
        Component child = null;
        if (parent != null && parent instanceof Container){
            // findComponentAt returns the container itself when no deeper child holds the point.
            // In that case, and when it returns null, parent is returned.
            child = ((Container)parent).findComponentAt(x, y);
            if (child != null && child != parent) {
                // A root pane is searched again through its layered pane. The point is moved into
                // the layered pane's coordinates by subtracting its bounds origin. Example: point
                // (100, 80) with bounds at (4, 24) is searched at (96, 56).
                if (child instanceof JRootPane) {
                    JLayeredPane lp = ((JRootPane) child).getLayeredPane();
                    Rectangle b = lp.getBounds();
                    child = (Component)
                    GUI_.GetDeepestObjectAt(lp, x-b.x, y-b.y);
                    //we may have found nothing
                    if (child != null) {
                        retval = child;
                    }
                }
                else {
                    retval = child;
                }
            }
        }
        
        return retval;
    }
    
    /**
     * Coloring is enabled by default.
     */
    private static int RYBW_COLORING = GUI_.RYBW_ENABLED;
    
    public static final int RYBW_DISABLED = 0;
    public static final int RYBW_ENABLED = 1;
    public static final int RYBW_CUSTOM = 3;
    
    public static void Set_RYBW_COLORING(int type) {
        // Only 0, 1 and 3 are accepted. Any other value, including 2, is ignored and the setting
        // stays as it was.
        if (type == RYBW_ENABLED || type == RYBW_DISABLED || type == RYBW_CUSTOM) {
            GUI_.RYBW_COLORING = type;
        }
    }
    
    /**
     * @return 0 if no colored table
     */
    public static int Get_RYBW_COLORING(){
        return GUI_.RYBW_COLORING;
    }
    
    
    /** default colors */
    public static final Color DEFAULT_FG_NOTFOCUSED = Color.white;
    /**
     * The non-final colors are reassigned by BeforeChangeLAF and AfterChangeLAF; the DEFAULT_
     * constants are what they are reset to.
     */
    public static Color FG_NOTFOCUSED = DEFAULT_FG_NOTFOCUSED;
    public static final Color DEFAULT_BG_NOTFOCUSED = Color.blue;
    public static Color BG_NOTFOCUSED = DEFAULT_BG_NOTFOCUSED;
    public static final Color DEFAULT_FG_FOCUSED = Color.yellow;
    public static Color FG_FOCUSED = DEFAULT_FG_FOCUSED;
    public static final Color DEFAULT_BG_FOCUSED = Color.red;
    public static Color BG_FOCUSED = DEFAULT_BG_FOCUSED;
    public static final Color FG_FOCUSED_NOT_EDITABLE = Color.black;
    public static final Color BG_FOCUSED_NOT_EDITABLE = Color.white;
    public static final Color FG_DISABLED = Color.black;
    public static final Color BG_DISABLED = Color.white;
    
    public static final int FONT_SIZE_PLUS_FOCUSED = 4;
    
    /** default colors */
    public static final Color FG_FLIP_STARTED = Color.black;
    public static final Color BG_FLIP_STARTED = Color.green;
    
    public static final Color FG_HEADER_FIELD = Color.black;
    public static final Color BG_HEADER_FIELD = Color.cyan;
    
    public static final int LINE_LEN_IN_MESSAGE_DIALOG = 80;
    
    /**
     * These default to the focused colors swapped: red text on yellow. BeforeChangeLAF derives
     * them again on every switch.
     */
    public static Color FG_DUP_DATA = DEFAULT_BG_FOCUSED;
    public static Color BG_DUP_DATA = DEFAULT_FG_FOCUSED;
    
    
    public static final Font FONT_FOR_TEXTAREA = new Font("Courier", Font.PLAIN, 11);
    
    public static Color COLOR_TableSelFore = null;
    public static Color COLOR_TableSelBack = null;
    public static Color COLOR_TableUnselFore = null;
    public static Color COLOR_TableUnselBack = null;
    public static Color COLOR_TableHeaderFore = null;
    public static Color COLOR_TableHeaderBack = null;
    
    
    public static final Font SEARCHPANEL_USO_FONT = new Font("Helvetica", Font.BOLD, 20);
    public static final Color SEARCHPANEL_USO_FG = Color.yellow;
    public static final Color SEARCHPANEL_USO_BG = Color.darkGray;
    
    
    public static final Color DEFAULT_POPUPCALENDAR_SHORT_DAYS = Color.magenta;
    public static Color POPUPCALENDAR_SHORT_DAYS = DEFAULT_POPUPCALENDAR_SHORT_DAYS;
    public static final Color DEFAULT_POPUPCALENDAR_SUNDAY = Color.red;
    public static Color POPUPCALENDAR_SUNDAY = DEFAULT_POPUPCALENDAR_SUNDAY;
    public static final Color DEFAULT_POPUPCALENDAR_SATURDAY = Color.blue;
    public static Color POPUPCALENDAR_SATURDAY = DEFAULT_POPUPCALENDAR_SATURDAY;
    public static final Color DEFAULT_POPUPCALENDAR_DAYMONTH = Color.black;
    public static Color POPUPCALENDAR_DAYMONTH = DEFAULT_POPUPCALENDAR_DAYMONTH;
    public static final Color DEFAULT_POPUPCALENDAR_DAYOTHERMONTH = Color.gray;
    public static Color POPUPCALENDAR_DAYOTHERMONTH = DEFAULT_POPUPCALENDAR_DAYOTHERMONTH;
    public static final Color DEFAULT_POPUPCALENDAR_DAYDISABLED = Color.white;
    public static Color POPUPCALENDAR_DAYDISABLED = DEFAULT_POPUPCALENDAR_DAYDISABLED;
    
    public static final Color DEFAULT_MOUSEKB_GRAYBACK = new Color(180, 180, 180);
    public static Color MOUSEKB_GRAYBACK = DEFAULT_MOUSEKB_GRAYBACK;
    public static final Color DEFAULT_MOUSEKB_FORE = new Color(0, 64, 0);
    public static Color MOUSEKB_FORE = DEFAULT_MOUSEKB_FORE;
    
    
    public static final Color HEADERLABEL_FG = Color.black;
    public static final Color HEADERLABEL_BG = Color.cyan;
    
    
    public static final Color FG_GUI_PROGRESSBAR_STOPPED = Color.white;
    public static final Color BG_GUI_PROGRESSBAR_STOPPED = Color.white;
    public static final Color DEFAULT_FG_GUI_PROGRESSBAR_STARTED = Color.red;
    public static Color FG_GUI_PROGRESSBAR_STARTED = GUI_.DEFAULT_FG_GUI_PROGRESSBAR_STARTED;
    public static final Color BG_GUI_PROGRESSBAR_STARTED = Color.white;
    public static final int GUI_PROGRESSBAR_DEFAULT_HEIGHT = 10;
    
    
    public static final int SEARCH_MRW = 100;
    
    // gaps and margins of the row panels
    public static final int RP_HGAP_0 = 10;
    /**
     * The _0 values are the middle gap used by CreateRowPanelMiddleGap and by the non-null case of
     * CreateRowPanel.
     */
    public static final int RP_VGAP_0 = 5;
    public static final int RP_TOPMARGIN_0 = 20;
    public static final int RP_LEFTMARGIN_0 = 20;
    
    /**
     * The _1 values match the wide-gap row panels.
     */
    public static final int RP_HGAP_1 = 40;
    public static final int RP_VGAP_1 = 20;
    public static final int RP_TOPMARGIN_1 = 50;
    public static final int RP_LEFTMARGIN_1 = 50;
    
    /**
     * The _2 values match the narrow-gap row panels.
     */
    public static final int RP_HGAP_2 = 5;
    public static final int RP_VGAP_2 = 5;
    public static final int RP_TOPMARGIN_2 = 10;
    public static final int RP_LEFTMARGIN_2 = 10;
    
    
    
    /** Create the HTML text for the current tool tip text, based on the line break character
     * ('|'). A &lt;HTML&gt;&lt;/HTML&gt; wrapper is superimposed, and each line break
     * is replaced by &lt;P&gt;&lt;/P&gt;. The trailing and preceeding whitespaces
     * of the lines are removed.
     *
     * @param tooltip the tooltip text with line break characters
     * @return the tooltip text with HTML tags and without line break characters
     */
    public static String AdjustToolTip(String tooltip){
        if (tooltip == null) return tooltip;
        // Null and text without '|' come back unchanged, so plain tooltips are never turned into
        // HTML.
        if (tooltip.indexOf("|") < 0) return tooltip;
        
        StringBuffer html = new StringBuffer();
        html.append("<HTML>");
        
        // The tokenizer starts with whitespace delimiters, but nextToken("|") switches it to '|'
        // for every later call. Lines are therefore split on '|' only, and empty segments between
        // adjacent bars are skipped. Example: " A | B||C" gives
        // "<HTML><P>A</P><P>B</P><P>C</P></HTML>".
        StringTokenizer stok = new StringTokenizer(tooltip);
        while (stok.hasMoreTokens()){
            String line = stok.nextToken("|").trim();
            html.append("<P>");
            html.append(line);
            html.append("</P>");
        }
        
        html.append("</HTML>");
        
        return html.toString();
    }
    
    /** Removes the HTML tags used to format and wrap the tooltip text.
     * @param tooltip the tooltip text with HTML tags
     * @return the tooltip text without HTML tags
     */
    public static String RemoveHtmlFromToolTip(String tooltip) {
        if (tooltip != null) {
            // Only these exact upper-case tags are passed for removal. Paragraph tags are replaced
            // by nothing, so former lines run together with no separator.
            tooltip = UTIL_Text.Replace(tooltip, "<HTML>", "");
            tooltip = UTIL_Text.Replace(tooltip, "</HTML>", "");
            tooltip = UTIL_Text.Replace(tooltip, "<P>", "");
            tooltip = UTIL_Text.Replace(tooltip, "</P>", "");
            tooltip = UTIL_Text.Replace(tooltip, "<B>", "");
            tooltip = UTIL_Text.Replace(tooltip, "</B>", "");
        }
        return tooltip;
    }
    
    
    /** Set the tool tip text of the component. The line breaks
     * are indicated with the characted '|'. A &lt;HTML&gt&lt;/HTML&gt wrapper is
     * superimposed and each line break is replaced to &lt;P&gt&lt;/P&gt. The
     * trailing and preceeding whitespaces of the lines are removed to
     * make the result more compact.
     *
     * @param comp the JComponent (i.e. not an AWT one) to set the tooltip for
     * @param headertext a bold but essentially one-liner header text to display first on the tooltip
     * @param bodytext the tooltip text with line break characters
     */
    public static void SetHtmlTooltip(JComponent comp, String headertext, String bodytext) {
        // The HTML wrapper is always added, even for a one-line body. A null headertext is
        // appended as the text "null".
        StringBuffer html = new StringBuffer();
        html.append("<HTML>");
        html.append("<P><B>");
        html.append(headertext);
        html.append("</B></P>");
        
        // This uses the same delimiter switch as AdjustToolTip. bodytext must not be null. A
        // whitespace-only body adds no paragraph, because the first check still uses whitespace
        // delimiters. A body without '|' becomes a single paragraph.
        StringTokenizer stok = new StringTokenizer(bodytext);
        while (stok.hasMoreTokens()){
            String line = stok.nextToken("|").trim();
            html.append("<P>");
            html.append(line);
            html.append("</P>");
        }
        
        html.append("</HTML>");
        
        comp.setToolTipText(html.toString());
    }
    
    
    public static boolean IsSubstanceLAFSupported() {
        boolean retval = false;
        try {
            boolean ok = false;
            String java_version = System.getProperty("java.version");
            // Substance is considered only on a runtime whose version string starts with "1.6";
            // any other version yields false.
            if (java_version.startsWith("1.6")) {
                ok = true;
            }
            if (ok) {
                // The instance exists only to reach this class's loader.
                Object o = new GUI_();
                ClassLoader cl = o.getClass().getClassLoader();
                // The class file is looked up as a resource, so its presence is tested without
                // loading any Substance class. Any Throwable along the way, including a missing
                // java.version, gives false.
                InputStream is = cl.getResourceAsStream("org/jvnet/substance/SubstancePopupMenuUI.class");
                if (is != null) {
                    retval = true;
                    is.close();
                    is = null;
                }
            }
        }
        catch (Throwable t) {}
        return retval;
    }
    
    
    // retrieve the new colors from the properties file if exists
    // if we are using variable theme, use the precomputed colors
    public static boolean BeforeChangeLAF(String lafname, MetalTheme theme) {
        // Every themable color is first reset to its default. Colors of the previous look and feel
        // therefore never survive a switch to one that supplies none.
        GUI_.FG_NOTFOCUSED = GUI_.DEFAULT_FG_NOTFOCUSED;
        GUI_.BG_NOTFOCUSED = GUI_.DEFAULT_BG_NOTFOCUSED;
        GUI_.FG_FOCUSED = GUI_.DEFAULT_FG_FOCUSED;
        GUI_.BG_FOCUSED = GUI_.DEFAULT_BG_FOCUSED;
        GUI_.FG_GUI_PROGRESSBAR_STARTED = GUI_.DEFAULT_FG_GUI_PROGRESSBAR_STARTED;
        // The duplicate-data colors are the focused colors swapped, so they must be assigned after
        // the focused ones. With the defaults this gives red text on a yellow background.
        GUI_.FG_DUP_DATA = GUI_.BG_FOCUSED;
        GUI_.BG_DUP_DATA = GUI_.FG_FOCUSED;
        
        GUI_.POPUPCALENDAR_SHORT_DAYS = GUI_.DEFAULT_POPUPCALENDAR_SHORT_DAYS;
        GUI_.POPUPCALENDAR_SUNDAY = GUI_.DEFAULT_POPUPCALENDAR_SUNDAY;
        GUI_.POPUPCALENDAR_SATURDAY = GUI_.DEFAULT_POPUPCALENDAR_SATURDAY;
        GUI_.POPUPCALENDAR_DAYMONTH = GUI_.DEFAULT_POPUPCALENDAR_DAYMONTH;
        GUI_.POPUPCALENDAR_DAYOTHERMONTH = GUI_.DEFAULT_POPUPCALENDAR_DAYOTHERMONTH;
        GUI_.POPUPCALENDAR_DAYDISABLED = GUI_.DEFAULT_POPUPCALENDAR_DAYDISABLED;
        
        GUI_.MOUSEKB_GRAYBACK = GUI_.DEFAULT_MOUSEKB_GRAYBACK;
        GUI_.MOUSEKB_FORE = GUI_.DEFAULT_MOUSEKB_FORE;
        
        // Table colors have no defaults. Null marks them undefined for IsTableCellColorsDefined
        // and IsTableHeaderColorsDefined.
        GUI_.COLOR_TableSelFore = null;
        GUI_.COLOR_TableSelBack = null;
        GUI_.COLOR_TableUnselFore = null;
        GUI_.COLOR_TableUnselBack = null;
        GUI_.COLOR_TableHeaderFore = null;
        GUI_.COLOR_TableHeaderBack = null;
        
        VariableTheme variabletheme = null;
        // Theme colors are used only for the names "Kunststoff" and "Metal" with a VariableTheme.
        // Every other case falls through to the .laf resource.
        if ((lafname.equals("Kunststoff") || lafname.equals("Metal")) && theme != null && theme instanceof VariableTheme) {
            variabletheme = (VariableTheme) theme;
            GUI_.FG_NOTFOCUSED = variabletheme.getForeNotFocused();
            GUI_.BG_NOTFOCUSED = variabletheme.getBackNotFocused();
            GUI_.FG_FOCUSED = variabletheme.getForeFocused();
            GUI_.BG_FOCUSED = variabletheme.getBackFocused();
            // The started progress bar and the duplicate-data colors follow the focused colors.
            // The resource and Substance branches derive them the same way.
            GUI_.FG_GUI_PROGRESSBAR_STARTED = GUI_.BG_FOCUSED;
            GUI_.FG_DUP_DATA = GUI_.BG_FOCUSED;
            GUI_.BG_DUP_DATA = GUI_.FG_FOCUSED;
            
            GUI_.POPUPCALENDAR_SHORT_DAYS = variabletheme.getPrimaryControlDarkShadow();
            GUI_.POPUPCALENDAR_SUNDAY = variabletheme.getPrimary0();
            GUI_.POPUPCALENDAR_SATURDAY = variabletheme.getPrimary0();
            GUI_.POPUPCALENDAR_DAYMONTH = variabletheme.getSystemTextColor();
            GUI_.POPUPCALENDAR_DAYOTHERMONTH = variabletheme.getInactiveControlTextColor();
            GUI_.POPUPCALENDAR_DAYDISABLED = variabletheme.getPrimaryControlShadow();
            
            GUI_.MOUSEKB_GRAYBACK = variabletheme.getForeNotFocused();
            GUI_.MOUSEKB_FORE = variabletheme.getSystemTextColor();
            
            GUI_.COLOR_TableSelFore = variabletheme.getColorTableSelFore();
            GUI_.COLOR_TableSelBack = variabletheme.getColorTableSelBack();
            GUI_.COLOR_TableUnselFore = variabletheme.getColorTableUnselFore();
            GUI_.COLOR_TableUnselBack = variabletheme.getColorTableUnselBack();
            GUI_.COLOR_TableHeaderFore = variabletheme.getColorTableHeaderFore();
            GUI_.COLOR_TableHeaderBack = variabletheme.getColorTableHeaderBack();
        }
        
        if (variabletheme == null) {
            boolean foundresource = false;
            StringBuffer sb = new StringBuffer();
            // Example: lafname "Metal" gives "telvilia/gui/plaf/themes/variable/LAF/Metal.laf",
            // loaded through this class's loader.
            sb.append("telvilia/gui/plaf/themes/variable/LAF/");
            sb.append(lafname);
            sb.append(".laf");
            String resourcename = sb.toString();
            Object o = new GUI_();
            ClassLoader cl = o.getClass().getClassLoader();
            InputStream is = cl.getResourceAsStream(resourcename);
            if (is != null) {
                foundresource = true;
                try {
                    Properties props = new Properties();
                    props.load(is);
                    is.close();
                    
                    String ForeNotFocused = props.getProperty("ForeNotFocused");
                    String BackNotFocused = props.getProperty("BackNotFocused");
                    String ForeFocused = props.getProperty("ForeFocused");
                    String BackFocused = props.getProperty("BackFocused");
                    // The four colors are applied only together. If any key is missing or empty,
                    // all four keep their defaults.
                    if (!UTIL_.Empty(ForeNotFocused) && !UTIL_.Empty(BackNotFocused) && !UTIL_.Empty(ForeFocused) && !UTIL_.Empty(BackFocused)) {
                        // A failure while loading or converting is swallowed. Colors assigned
                        // before the failure keep their new values.
                        GUI_.FG_NOTFOCUSED = UTIL_.CreateColorFromText(ForeNotFocused);
                        GUI_.BG_NOTFOCUSED = UTIL_.CreateColorFromText(BackNotFocused);
                        GUI_.FG_FOCUSED = UTIL_.CreateColorFromText(ForeFocused);
                        GUI_.BG_FOCUSED = UTIL_.CreateColorFromText(BackFocused);
                        GUI_.FG_GUI_PROGRESSBAR_STARTED = GUI_.BG_FOCUSED;
                        GUI_.FG_DUP_DATA = GUI_.BG_FOCUSED;
                        GUI_.BG_DUP_DATA = GUI_.FG_FOCUSED;
                    }
                }
                catch (Throwable t) {}
            }
        }
        // This is always true, whichever branch ran.
        return true;
    }
    
    
    // retrieve the new colors from the substance look and feel if it is in use
    // if we are using variable theme, return
    public static boolean AfterChangeLAF(String lafname, MetalTheme theme) {
        VariableTheme variabletheme = null;
        if ((lafname.equals("Kunststoff") || lafname.equals("Metal")) && theme != null && theme instanceof VariableTheme) {
            variabletheme = (VariableTheme) theme;
        }
        // A VariableTheme already supplied every color in BeforeChangeLAF, so nothing is changed
        // and false is returned.
        if (variabletheme != null) return false;
        
        boolean retval = false;
        boolean foundresource = false;
        StringBuffer sb = new StringBuffer();
        sb.append("telvilia/gui/plaf/themes/variable/LAF/");
        sb.append(lafname);
        sb.append(".laf");
        String resourcename = sb.toString();
        Object o = new GUI_();
        ClassLoader cl = o.getClass().getClassLoader();
        InputStream is = cl.getResourceAsStream(resourcename);
        // The resource is only probed for existence here; its contents are read in
        // BeforeChangeLAF.
        try {
            if (is != null) {
                is.close();
                foundresource = true;
            }
        }
        catch (IOException ioe) {}
        
        // The Substance focus colors are taken only when no .laf resource exists for this name. A
        // resource read in BeforeChangeLAF therefore wins over them.
        if (!foundresource && GUI_.IsSubstanceLAFSupported() && GUI_.IsSubstanceLAF(lafname)) {
            // !!! CAUTION !!!
            // this code will not load the substance jar in the classpath
            try {
                // arbitrary
                Color colorwhite = GUI_.GetSubstanceColor("Foreground");
                Color colorblue = GUI_.GetSubstanceColor("UltraLight");
                Color coloryellow = GUI_.GetSubstanceColor("Mid");
                Color colorred = GUI_.GetSubstanceColor("Foreground");
                
                // A null scheme color leaves the field as BeforeChangeLAF set it. The three
                // derived colors are recomputed from whatever ends up in place.
                if (colorwhite != null) GUI_.FG_NOTFOCUSED = colorwhite;
                if (colorblue != null) GUI_.BG_NOTFOCUSED = colorblue;
                if (coloryellow != null) GUI_.FG_FOCUSED = coloryellow;
                if (colorred != null) GUI_.BG_FOCUSED = colorred;
                GUI_.FG_GUI_PROGRESSBAR_STARTED = GUI_.BG_FOCUSED;
                GUI_.FG_DUP_DATA = GUI_.BG_FOCUSED;
                GUI_.BG_DUP_DATA = GUI_.FG_FOCUSED;
            }
            catch (Throwable t) {}
            retval = true;
        }
        
        // Calendar and mouse keyboard colors come from Substance whenever it is in use, even when
        // a .laf resource exists.
        if (GUI_.IsSubstanceLAFSupported() && GUI_.IsSubstanceLAF(lafname)) {
            // !!! CAUTION !!!
            // this code will not load the substance jar in the classpath
            try {
                // arbitrary
                Color color;
                // calendar
                color = GUI_.GetSubstanceColor("Foreground");
                if (color != null) GUI_.POPUPCALENDAR_DAYMONTH = color;
                // mousekeyboard
                color = GUI_.GetSubstanceColor("UltraDark");
                if (color != null) GUI_.MOUSEKB_GRAYBACK = color;
                color = GUI_.GetSubstanceColor("Foreground");
                if (color != null) GUI_.MOUSEKB_FORE = color;
            }
            catch (Throwable t) {}
            retval = true;
        }
        // This is true whenever a Substance branch ran, even if every color lookup inside it
        // failed.
        return retval;
    }
    
    
    /**
     * A class name is expected. Names starting with "org.jvnet.substance" give true; short names
     * such as "Metal" and empty names give false.
     */
    public static boolean IsSubstanceLAF(String lafname) {
        boolean retval = false;
        if (!UTIL_.Empty(lafname)) {
            if (lafname.startsWith("org.jvnet.substance")) {
                retval = true;
            }
        }
        return retval;
    }
    
    
    // example: GetSubstanceColor("Foreground")
    // will create the method name: getForegroundColor()
    // and this method will be invoked on the main default color scheme
    // of the current skin of the current look and feel
    public static Color GetSubstanceColor(String colorname) {
        Color color = null;
        Object obj = null;
        Object retobj = null;
        Class clazz = null;
        
        Method method = null;
        Object o = new GUI_();
        ClassLoader cl = o.getClass().getClassLoader();
        String methodname = null;
        
        try {
            LookAndFeel lookandfeel = UIManager.getLookAndFeel();
            // Only a look and feel whose class name starts with "org.jvnet.substance" is queried.
            // For any other, null is returned without any reflective call. No Substance type is
            // referenced directly: the chain is look and feel, then skin, then color scheme, then
            // color.
            if (IsSubstanceLAF(lookandfeel.getClass().getName())) {
                
                obj = lookandfeel;
                clazz = obj.getClass();
                Class[] parameterTypes1 = new Class[] {cl.loadClass("java.awt.Component")};
                Object[] parameterValues1 = new Object[] {(Component)null};
                
                // the current skin of the look and feel
                methodname = "getCurrentSkin";
                // getCurrentSkin takes a Component parameter and is called here with null.
                method = clazz.getMethod("getCurrentSkin", parameterTypes1);
                retobj = method.invoke(obj, parameterValues1);
                obj = retobj;
                clazz = obj.getClass();
                
                
                // the main default color scheme of the skin
                methodname = "getMainDefaultColorScheme";
                method = clazz.getMethod("getMainDefaultColorScheme", (Class[])null);
                retobj = method.invoke(obj, (Object[])null);
                obj = retobj;
                clazz = obj.getClass();
                
                
                // the requested color of the color scheme
                methodname = new StringBuffer().append("get").append(colorname).append("Color").toString();
                method = clazz.getMethod(methodname, (Class[])null);
                // The method is looked up on the runtime class of the scheme, which may not be
                // public. setAccessible lets the public method be invoked through that class.
                method.setAccessible(true);
                retobj = method.invoke(obj, (Object[])null);
                
                color = (Color)retobj;
            }
        }
        catch (Throwable t) {
            // Any failure in the chain is reported through Util.RunError and the method returns
            // null. Callers must keep their previous color when null comes back.
            StringBuffer sb = new StringBuffer();
            sb.append("GUI_.GetSubstanceColor: Unable to invoke ");
            sb.append(clazz.getName());
            sb.append(".");
            sb.append(methodname);
            sb.append(" on object ");
            sb.append(obj);
            sb.append(":  ");
            sb.append(t.getClass());
            sb.append(": ");
            sb.append(t.getMessage());
            Util.RunError(sb.toString());
        }
        return color;
    }
    
    
    /**
     * All four cell colors must be set. BeforeChangeLAF sets them only from a VariableTheme, so
     * every other look and feel reports false.
     */
    public static boolean IsTableCellColorsDefined() {
        boolean retval = true;
        if (GUI_.COLOR_TableSelFore == null) retval = false;
        if (GUI_.COLOR_TableSelBack == null) retval = false;
        if (GUI_.COLOR_TableUnselFore == null) retval = false;
        if (GUI_.COLOR_TableUnselBack == null) retval = false;
        return retval;
    }
    
    
    /**
     * Both header colors must be set; like the cell colors, they come only from a VariableTheme.
     */
    public static boolean IsTableHeaderColorsDefined() {
        boolean retval = true;
        if (GUI_.COLOR_TableHeaderFore == null) retval = false;
        if (GUI_.COLOR_TableHeaderBack == null) retval = false;
        return retval;
    }
    
    
}
