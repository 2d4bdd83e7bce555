/*
 * Binds the visual fields of one database object model to Swing input fields and moves a single
 * record between those fields and the database. The constructor resolves the JDBC connection and
 * the DBOModel. createInputFields then builds InputFieldsMap, turns code-in-other-table columns
 * without a ComponentInfo into a name field plus a code field through a DoubleField, and wires the
 * focus and key listeners that drive TAB order and the name/code lookups. loadDataFromRecord fills
 * the fields from a select by id plus one select per related field. newRecord, modifyRecord and
 * deleteRecord copy the fields back into CurrentRecord, run the business-logic checkers and send a
 * command set; their overloads taking a LayerManager or SchemaManager_2 do this on new threads and
 * report through endNew, endModify or endDelete. Shared work is serialized by the busy-wait LO
 * lock and the RecordLoading flag, both guarded by the monitor of the Lock object.
 */
package telvilia.dat;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import javax.accessibility.Accessible;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import telvilia.coll.Util;
import telvilia.ext.Callback;
import telvilia.ext.NormalAppAlertException;
import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.gui.ComponentOnPanel;
import telvilia.gui.InputDateField;
import telvilia.gui.InputDateTimeMillisField;
import telvilia.gui.InputField;
import telvilia.gui.InputFieldComponentFactory;
import telvilia.gui.InputLogicalField;
import telvilia.gui.InputTextArea;
import telvilia.gui.InputTextField;
import telvilia.sql.BusinessLogicChecker;
import telvilia.sql.BusinessLogicFactory;
import telvilia.sql.DBField;
import telvilia.sql.DBOModel;
import telvilia.sql.JDBC;
import telvilia.sql.SqlColumn;
import telvilia.sql.SqlColumnSet;
import telvilia.sql.SqlCommandSet;
import telvilia.sql.SqlError;
import telvilia.sql.SqlException;
import telvilia.sql.SqlQueryModel;
import telvilia.sql.SqlResult;
import telvilia.sql.SqlRow;
import telvilia.sql.SqlSelect;
import telvilia.sql.SqlUtils;
import telvilia.sql.VisualField;
import telvilia.sql.client.SqlClient;
import telvilia.util.UTIL_;
import telvilia.util.UTIL_O;
import telvilia.util.UTIL_Text;

/**
 * Each instance is tied to one DBOModel, one parent component and one set of input fields built
 * once in the constructor. The only static state is the COUNT_OF_ counters, which all instances
 * share and which are read only when thread names are built.
 */
public class InputManager
{
    //
    //
    // || ||
    // || Locking ||
    // || ||
    //
    protected boolean WaitLogEnabled = false;
    /**
     * When true, lock and unlock print the caller name and the current thread name through
     * Util.Out; WaitLogEnabled does the same for every 100 ms retry inside waitToLockSuccess.
     */
    protected boolean LockLogEnabled = false;

    //
    // Sleep interval while waiting for a lock
    // or for the end of record loading
    //
    public final int SLEEP_DURING_COMMAND = 100;

    //
    // Global data / field identifiers / codes
    //
    String ObjectName;
    /**
     * Source of the AppAssistant used for all messages and dialogs, of a fresh JDBC when the
     * constructor gets none, and of the login user code written into ModByUser columns.
     */
    App App;
    /**
     * Set only by the DataPanel constructor, after the delegated constructor has finished, so it
     * is null while createInputFields runs and stays null for the JComponent constructor; the
     * record loaders check it for null before calling doResetGUI.
     */
    DataPanel DataPanel;
    /**
     * Owner component for the error, alert and yes/no dialogs this class shows; the code sometimes
     * passes null instead, as newRecord does for its validation message.
     */
    JComponent ParentComponent;
    /**
     * Supplies DB and visual field metadata, the select and command-set builders, the unique id
     * and name fields and the business-logic infos; it is set once in the constructor and never
     * replaced.
     */
    DBOModel DBOModel;
    /**
     * Runs every command set sent by this class; revive can swap in another connection later,
     * while DBOModel stays the one loaded through the first.
     */
    JDBC Database;
    /**
     * Keys are component names. A plain field is stored under its fully qualified name. A related
     * column is stored under two keys: Table.Column for the code field and Table.__Column for the
     * name field.
     */
    SortedMap InputFieldsMap; // input fields by string key
    /**
     * Keyed by the code column's fully qualified name without the double underscore; a present key
     * is what makes isRelatedField return true for a plain name.
     */
    SortedMap RelatedCodeFieldsMap; // input fields by string key for field with related other field
    /**
     * Holds only fields visible on the data panel, and for a related column the name field comes
     * before the code field; the TAB cycle in FocusOrderMap is built from this order.
     */
    private Vector FieldNamesInOrderVector; // input field names in order on panel
    /**
     * Only the entry named DataPanel is read here, by the two general focus handlers;
     * confideCallback replaces any earlier callback stored under the same name.
     */
    SortedMap CallbacksMap; // Callbacks Map

    // Current record from db for xxPanel
    SqlColumnSet CurrentRecord;

    /**
     * A single LO serves both as the lock state and as the monitor that guards RecordLoading and
     * the check-and-set in waitToLockSuccess. LO's own synchronized methods use this same monitor,
     * so they can be called while it is already held.
     */
    private Object Lock = new LO();

    // duplicate checking
    AutoDupCheck AutoDupCheckThread = null;

    // at any leaving field
    AutoFill AutoFillThread = null;
    
    // This code is the identity of last inserted
    // record. It will be got as result of insert.
    // It value is legal only when the insert operation
    // returned with a success.
    int LastUniqID = -99;
    
    
    //
    //
    // Concurrent working counts
    //
    private static int COUNT_OF_RECORD_LOADING = 0;
    /**
     * These counts only number the threads started for each kind of work, e.g. RecordUpdater(3)
     * for the third update; nothing else reads them.
     */
    private static int COUNT_OF_RECORD_UPDATING = 0;
    private static int COUNT_OF_RECORD_INSERTING = 0;
    private static int COUNT_OF_RECORD_DELETING = 0;
    private static int COUNT_OF_FOCUS_LOST_HANDLING = 0;
    /**
     * True from the start of a record load until loadDataFromRecord or replenishRecord finishes.
     * It is read and written only inside synchronized(getLock()), and waitForCurrentRecord and the
     * auto-thread starters poll it and spin until it is false.
     */
    private boolean RecordLoading = false;
    
    //
    // Focus order
    //
    TreeMap FocusOrderMap;
    
    //
    // BusinessLogic checkers
    //
    private Vector BuLoCheckers;
    
    
    
    //
    // Constructors
    //
    public InputManager
    (
        DataPanel datapanel,
        String objectname,
        App app,
        JDBC database,
        DBOModel dbomodel,
        Properties params
    )
    throws Exception
    {
        // Delegates all setup to the JComponent constructor, which therefore builds every field
        // and listener before DataPanel is assigned below.
        this((JComponent)datapanel, objectname, app, database, dbomodel, params);
        
        //
        //
        DataPanel = datapanel;
        
    }

    
    
    //
    //
    // Constructors
    //
    public InputManager
    (
        JComponent parentcomponent,
        String objectname,
        App app,
        JDBC database,
        DBOModel dbomodel,
        Properties params
    )
    throws Exception
    {
        //
        //
        ParentComponent = parentcomponent;
        
        //
        //
        ObjectName = new String(objectname);
        
        //
        //
        App = app;
        
        // With no connection given, a new JDBC instance is taken from App and tagged with this
        // object name, e.g. InputManager:Orders for an object named Orders.
        if (database == null)
        {
            Database = App.newJDBCInstance("InputManager:"+ObjectName);
        }
        else
        {
            // A connection passed in is used as is and shared with the caller.
            Database = database;
        }
        
        //
        // Set category as param
        //
        String category = null;
        // Params may be null. Only the Category property is read, and when it is missing category
        // stays null for the model lookup.
        if (params != null)
        {
            category = params.getProperty("Category");
        }
        
        //
        // DBOModel is from Server
        //
        if (dbomodel == null)
        {
            // The model is fetched through Database, so the connection has to be resolved first,
            // as the step above does.
            DBOModel = Database.getDBOModel(category, ObjectName);
        }
        else
        {
            // A model passed in skips the server lookup, and category is then not used at all.
            DBOModel = dbomodel;
        }
        
        //
        //
        CallbacksMap = new TreeMap();
        
        // Builds InputFieldsMap, RelatedCodeFieldsMap, the visible order and FocusOrderMap. It
        // needs DBOModel and App set, and it runs before AutoDupCheck and AutoFill receive this
        // instance, so the maps already exist when they get it.
        createInputFields();
        
        //
        //
        AutoDupCheckThread = new AutoDupCheck(this);

        //
        //
        AutoFillThread = new AutoFill(this);

        //
        //
        BuLoCheckers = BusinessLogicFactory.ProduceCheckers(DBOModel.getBuLoInfos());

        
        //
        // Enable putting default 0 codes into
        // empty input fields (Default)
        //
        EnableDefaultCodeWithZero = true;
    }

    
    
    //
    //
    // DBMetaData from server
    //
    public DBOModel getDBOModel()
    {
        //
        //
        return DBOModel;
    }

    
    
    //
    //
    // Return DBOModel category (
    // a preselection level)
    //
    public String getDBOModelCategory()
    {
        //
        //
        return DBOModel.getCategory();
        
    }
    
    
    //
    // Return the field names in order
    // displayed on dataPanel, in fully
    // qualified format
    //
    public Vector getFieldNamesInOrder()
    {
        //
        //
        Vector v = new Vector();

        // Returns a new Vector of copied strings, so callers can change it without touching the
        // TAB order; getFieldNamesInOrderVector hands out the live vector instead.
        int n = FieldNamesInOrderVector.size();
        for (int i=0; i<n; i++)
        {
            //
            //
            v.addElement(new String((String)FieldNamesInOrderVector.elementAt(i)));
        }
            
        //
        //
        return v;
    }

    
    
    //
    // Confide a callback by name
    //
    public synchronized void confideCallback
    (
        String name,
        Callback callback
    )
    {
        //
        // Put the callback into the CallbacksMap
        // by its name
        //
        CallbacksMap.put(name, callback);
    }
    
    //
    //
    // create input fields for the object
    //
    private void createInputFields()
    throws Exception
    {
        //
        //
        AppAssistant ass = App.getAssistant();

        //
        //
        InputFieldsMap = new TreeMap();
        // Both maps are rebuilt from scratch, so the method is meant for one call per instance.
        RelatedCodeFieldsMap = new TreeMap();
        // The visual fields drive the loop. Each one is matched with its DBField by fully
        // qualified name, and a DB field with no visual field gets no input field here.
        Vector visualv = DBOModel.getVisualFieldsInVector();

        //
        int m, i;

        //
        //
        FieldNamesInOrderVector = new Vector();
        // Keyed by fully qualified name, which is the same key the visual fields carry.
        SortedMap dbfields = DBOModel.getDBFields();
        m = visualv.size();
        for (i=0; i<m; i++)
        {
            //
            //
            StringBuffer sb = new StringBuffer();
            // Each field is built inside its own try. A bad definition is reported through
            // normalAppError and the loop goes on, and that field then has no entry in
            // InputFieldsMap or in the order.
            try
            {
                //
                //
                VisualField vifi = (VisualField)visualv.elementAt(i);
                // sb gathers the names reached so far, so the error text shows how far the field
                // got, e.g. VisualField: T.A, DBField: T.A when the failure comes later.
                sb.append(" VisualField: ");
                sb.append(vifi.getFQName());
                
                //
                //
                DBField dbfield = (DBField)dbfields.get(vifi.getFQName());
                sb.append(", DBField: ");
                // A visual field with no DBField of the same name fails here with a
                // NullPointerException, and the message then names only the VisualField.
                sb.append(dbfield.getFQName());
                
                //
                //
                InputField inputfield = null;
                
                vifi.getFQName();
                
                // A column coded in another table becomes a DoubleField only when no ComponentInfo
                // is set. With a ComponentInfo the factory branch below builds the field instead,
                // and no name field exists for that column.
                if (
                        dbfield.IsCodeInOtherTable &&
                        UTIL_.Empty(vifi.ComponentInfo)
                    )
                {
                    //
                    //
                    DoubleField doublefield = new DoubleField(dbfield, vifi, this);
                    // The DoubleField names its two components; the lookup methods later rebuild
                    // these names as Table.__Column for the name and Table.Column for the code, so
                    // the two must agree.
                    String namename = doublefield.NameInputField.getName();
                    String codename = doublefield.CodeInputField.getName();

                    
                    //
                    //
                    RelatedCodeFieldsMap.put(
                            vifi.getFQName(),
                            doublefield);
                    // Both halves go into InputFieldsMap, so every loop over its values also
                    // visits the name fields; those loops either skip them by the double
                    // underscore or map them back to the code name.
                    InputFieldsMap.put(namename, doublefield.NameInputField);
                    InputFieldsMap.put(codename, doublefield.CodeInputField);
                    
                    //
                    // Only fields visible on data panel
                    //
                    if (vifi.isVisibleOnDataPanel())
                    {
                        // The name field comes before the code field, so TAB moves from a name to
                        // its code.
                        FieldNamesInOrderVector.addElement(new String(namename));
                        FieldNamesInOrderVector.addElement(new String(codename));
                    }
                    
                    //
                    //
                    InputTextField namecomp = (InputTextField)getInputFieldAsJComponent(namename);
                    // Leaving the name field starts the lookup of the code by the typed name on a
                    // background thread, through relatedNameFocusLost.
                    namecomp.addFocusListener(
                                new FocusListener()
                                {
                                    // Gaining focus here does nothing extra; the general focus
                                    // listener added further down still reports the event to the
                                    // DataPanel callback.
                                    public void focusGained(FocusEvent e)
                                    {
                                        //
                                        //
                                    }

                                    public void focusLost(FocusEvent e)
                                    {
                                        //
                                        //
                                        InputManager.this.relatedNameFocusLost(e);
                                    }
                                }
                            );

                    // Every key release on the name field goes to relatedNameChanged, which clears
                    // the code when the name is empty and runs a lookup only on Enter.
                    namecomp.addKeyListener(
                            new KeyAdapter()
                            {
                                //
                                //
                                public void keyReleased(KeyEvent e)
                                {
                                    //
                                    //
                                    InputManager.this.relatedNameChanged(e, namename);
                                }
                            }
                        );

                    // The code field gets the same wiring: losing focus or pressing Enter looks up
                    // the name for the code.
                    InputTextField codecomp = (InputTextField)getInputFieldAsJComponent(codename);
                    codecomp.addFocusListener(
                                new FocusListener()
                                {
                                    public void focusGained(FocusEvent e)
                                    {
                                        //
                                        //
                                    }

                                    public void focusLost(FocusEvent e)
                                    {
                                        //
                                        //
                                        InputManager.this.relatingCodeFocusLost(e);
                                    }
                                }
                            );

                    // Key releases on the code field clear the name when the code is empty and
                    // look the name up on Enter.
                    codecomp.addKeyListener(
                            new KeyAdapter()
                            {
                                //
                                //
                                public void keyReleased(KeyEvent e)
                                {
                                    //
                                    //
                                    InputManager.this.relatingCodeChanged(e, codename);
                                }
                            }
                        );

                }
                else
                {
                    //
                    //
                    if (UTIL_.Empty(vifi.ComponentInfo))
                    {
                        // The DB column type string picks the component. text and text - CLOB get
                        // a text area, logical gets the logical field, date and datetime get their
                        // date fields, and every other type gets a text field built from the
                        // DBField.
                        if (
                                dbfield.ColType.equals("text") ||
                                dbfield.ColType.equals("text - CLOB"))
                        {
                            //
                            // text, text - CLOB
                            // use JTextArea
                            //
                            inputfield = new InputTextArea(
                                                App.getAssistant(),
                                                vifi.fieldCapitalLabel());
                        }
                        else if (dbfield.ColType.equals("logical"))
                        {
                            //
                            // Use boolean JCheckBox
                            //
                            inputfield = new InputLogicalField();
                        }
                        else if (dbfield.ColType.equals("date"))
                        {
                            //
                            // Use Date
                            //
                            inputfield = new InputDateField();
                        }
                        else if (dbfield.ColType.equals("datetime"))
                        {
                            //
                            // Use DateTime
                            //
                            inputfield = new InputDateTimeMillisField();
                        }
                        else
                        {
                            //
                            // All other
                            // Use JTextField
                            //
                            inputfield = new InputTextField(dbfield, vifi);
                            
                        }
                    }
                    else
                    {
                        //
                        // Use ComponentInfo from VisualField
                        //
                        inputfield = InputFieldComponentFactory
                                        .Produce
                                            (
                                                vifi.ComponentInfo,
                                                Database,
                                                vifi,
                                                this
                                            );
                                
                    }


                    //
                    // Set common field related attributes
                    //
                    inputfield.setName(vifi.getFQName());

                    //
                    //
                    AdjustInputField(inputfield, vifi);
                    
                    //
                    //
                    InputFieldsMap.put(vifi.getFQName(), inputfield);
                    
                    //
                    // Only fields visible on data panel
                    //
                    if (vifi.isVisibleOnDataPanel())
                    {
                        // Only plain fields are added here; related pairs were added to the order
                        // in the DoubleField branch.
                        FieldNamesInOrderVector.add(new String(vifi.getFQName()));
                    }
                        
                }
            }
            catch(Exception e)
            {
                //
                //
                sb.insert(0, "TCD or TCV error:" + UTIL_.CRLF + UTIL_.TAB);
                
                //
                //
                ass.normalAppError(null, sb.toString(), e);
            }
        }

        //
        // Focus and TAB order
        //
        JComponent firstcomp = null;
        // firstcomp is the wrap-around target: the last field in the order maps to its name.
        JComponent lastcomp = null;
        JComponent nextcomp = null;
        Vector v = FieldNamesInOrderVector;
        // With no visible fields n is 0, FocusOrderMap stays empty and no focus or key listeners
        // are added.
        int n = v.size();
        String thisname, nextname;
        if (n > 0)
        {
            //
            //
            firstcomp = getInputFieldAsJComponent((String)v.elementAt(0));

            //
            //
            lastcomp = getInputFieldAsJComponent((String)v.elementAt(n-1));
        }

        //
        //
        FocusOrderMap = new TreeMap();

        //
        //
        KeyAdapter focustraversalkeyadapter =
            new KeyAdapter()
            {
                //
                //
                public void keyPressed(KeyEvent e)
                {
                    //
                    //
                    InputManager.this.InputField_keyEvent(e);
                }
                
                // Only key presses are handled; typed and released events are ignored by this
                // adapter.
                public void keyTyped(KeyEvent e) {}
                public void keyReleased(KeyEvent e) {}
            };
        
        // Each visible field maps to the next one and the last wraps to the first, e.g. order [A,
        // B, C] gives A to B, B to C and C to A. Every field also gets the shared focus listener
        // and key adapter.
        for (i=0; i<n; i++)
        {
            //
            //
            thisname = (String)v.elementAt(i);
            nextname = null;

            //
            //
            JComponent thiscomp = getInputFieldAsJComponent(thisname);
            
            //
            //
            if (i == n-1)
            {
                //
                // firstname
                //
                FocusOrderMap.put(thisname, firstcomp.getName());
            }
            else
            {
                //
                //
                nextname = (String)v.elementAt(i + 1);
                nextcomp = getInputFieldAsJComponent(nextname);
                // Keys and values in FocusOrderMap are component names, which getInputField
                // resolves again when TAB is pressed.
                FocusOrderMap.put(thisname, nextname);
            }

            //
            //
            thiscomp
            .addFocusListener
            (
                new FocusListener()
                {
                    //
                    //
                    public void focusGained(FocusEvent e)
                    {
                        //
                        //
                        InputManager.this.InputField_focusGained(e);
                    }

                    //
                    //
                    public void focusLost(FocusEvent e)
                    {
                        //
                        //
                        InputManager.this.InputField_focusLost(e);
                    }
                }
            );

            // TAB is handled by the key adapter
            thiscomp.setFocusTraversalKeysEnabled(false);
            // One adapter instance is shared by all fields; it finds the source field from the
            // event's component name.
            thiscomp.addKeyListener(focustraversalkeyadapter);
        }
    }


    //
    //
    // Get field names in order
    //
    Vector getFieldNamesInOrderVector()
    {
        //
        //
        return FieldNamesInOrderVector;
    }

    

    //
    // Adjust input field according to
    // its visual field
    //
    public static void AdjustInputField(InputField inputfield, VisualField visualfield)
    {
        //
        //
        if (!(inputfield instanceof Accessible))
    	{
	    //
	    //
            return;
	}
        
        //
        //
        Accessible comp = (Accessible)inputfield;
        
        //
        //
        comp.getAccessibleContext().setAccessibleName(visualfield.ForDesc);
        // The accessible name is ForDesc and the description is ForHelp. Fields that are not
        // Accessible have already returned, so they get neither these nor a tool tip.
        comp.getAccessibleContext().setAccessibleDescription(visualfield.ForHelp);
        
        
        //
        // Tool tip text from
        //      - ForToolTip
        //      - ForHelp
        // formatted as HTML
        //
        if (comp instanceof JComponent)
            {
                //
                //
                String tooltip = visualfield.ForToolTip.trim();
                // Both texts are trimmed before they are compared, so help that differs from the
                // tool tip only by surrounding spaces adds nothing.
                String help = visualfield.ForHelp.trim();
                
                //
                // Add help information
                //
                if (!tooltip.equals(help))
                {
                    // Empty help leaves the plain tool tip. Help that is non-empty and different
                    // turns it into HTML, with the tool tip in bold and each help part in its own
                    // paragraph.
                    if (!UTIL_.Empty(help))
                    {
                        //
                        //
                        StringBuffer html = new StringBuffer();
                        
                        //
                        //
                        html.append("<HTML>");

                        //
                        // Tool tip
                        //
                        html.append("<P><B>");
                        html.append(tooltip);
                        html.append("</B></P>");

                        //
                        // Help
                        //
                        StringTokenizer stok = new StringTokenizer(help);
                        // The first hasMoreTokens uses the default whitespace delimiters, and
                        // nextToken("|") then switches the delimiter to the bar for good. So help
                        // "Code|Must be unique" gives the two paragraphs Code and Must be unique,
                        // each trimmed.
                        while (stok.hasMoreTokens())
                        {
                            //
                            //
                            String line = stok.nextToken("|").trim();
                            
                            //
                            //
                            html.append("<P>");
                            html.append(line);
                            html.append("</P>");
                            
                        }
                        
                        //
                        //
                        html.append("</HTML>");

                        //
                        //
                        tooltip = html.toString();
                        
                    }
                    
                }
                
                //
                //
                ((JComponent)comp).setToolTipText(tooltip);
            }
    }
    
    
    
    //
    //
    // This is a UI level setting: you can change it
    // as part of your programming
    //
    public void setEditableAll(boolean iseditable)
    {
        //
        //
        setEditableAll(iseditable, true);
    }
    
    
    //
    //
    // This is a UI level setting: you can change it
    // as part of your programming
    //
    private void setEditableAll(boolean iseditable, boolean uselocking)
    {
        //
        //
        if (uselocking)
            waitToLockSuccess("setEditableAll");
        
        //
        //
        SqlException sqe = null;
                
        // When asked, the LO lock is held across the whole pass. A SqlException is kept and shown
        // only after unlock, so its dialog never runs while the lock is held; any other Throwable
        // goes to Util.RunError.
        try
        {
            //
            //
            Iterator it = InputFieldsMap.values().iterator();
            // Every map value is visited, so a related pair is handled twice, once as its code
            // field and once as its name field. Removing the double underscore finds the same
            // DoubleField both times, so both passes give the same result.
            while (it.hasNext())
            {
                //
                //
                InputField infi = (InputField)it.next();

                //
                //
                DoubleField doublefield = 
                    (DoubleField)RelatedCodeFieldsMap
                            .get(UTIL_Text.Replace(infi.getName(), "__", ""));

                //
                //
                if (!iseditable)
                {
                    //
                    // iseditable == false
                    //
                    infi.setEditableState(false);

                    //
                    //
                    if (doublefield != null)
                    {
                        //
                        //
                        InputField nameinfi = getInputField(doublefield.NameInputField.getName());
                        // Disabling checks no VisualField: every field, and the paired name field
                        // of a related code, is made read-only.
                        nameinfi.setEditableState(false);
                    }
                }
                else
                {
                    //
                    // iseditable == true
                    //
                    VisualField vf = getVisualField(infi.getName());

                    //
                    //
                    if (!vf.IsReadOnly)
                    {
                        //
                        // No user change
                        //
                        infi.setEditableState(true);

                        //
                        //
                        if (doublefield != null)
                        {
                            //
                            //
                            InputField nameinfi = getInputField(doublefield.NameInputField.getName());
                            // Enabling respects IsReadOnly of the field's VisualField, which for a
                            // name field is the DoubleField's NameVisualField. Read-only fields
                            // are left as they were rather than forced off.
                            nameinfi.setEditableState(true);
                        }
                    }
                }
            }
        }
        catch(SqlException e)
        {
            //
            //
            sqe = e;
        }
        catch(Throwable t)
        {
            //
            //
            Util.RunError(t);
        }
        
        //
        //
        if (uselocking)
            unlock();

        //
        //
        if (sqe != null)
        {
            // The SqlException kept from a getVisualField lookup is shown here, after the lock is
            // released.
            App.getAssistant().errorWindow(getParentComponent(), sqe);
        }
        
    }
    

    //
    // Enable or disable putting default 0 codes
    // into empty related code fields
    //
    private boolean EnableDefaultCodeWithZero;
    /**
     * Read only by loadWithDefaultValues. The constructor turns it on, and this package-level
     * setter can switch the zero-code default off.
     */
    void setEnableDefaultCodeWithZero(boolean enabled)
    {
        //
        //
        EnableDefaultCodeWithZero = enabled;

    }
    
    
    //
    //
    // Load with default values
    //
    private void loadWithDefaultValues(boolean flag, int action)
    {
        //
        //
        try
        {
            //
            //
            Iterator it = InputFieldsMap.values().iterator();
            // For every input field, name fields included, action 2 first blanks read-only fields.
            // Then each field without a double underscore that is still empty gets, in this order,
            // the column default, an optional 0 code and a null identity value.
            while (it.hasNext())
            {
                //
                //
                InputField infi = (InputField)it.next();

                //
                //
                DBField dbfi = getDBField(infi.getName());


                //
                //
                VisualField vifi = getVisualField(infi.getName());

                //
                // Read only fields on action 2
                //
                if (
                        action == 2 &&
                        vifi.IsReadOnly)
                {
                    //
                    // Create new instance
                    // with an empty value
                    //
                    DBField df = DBField.NewInstance(dbfi);
                    // A null of the column's class is set as both old and new value, so the field
                    // shows an empty value of its type.
                    df.setOldAndNewValue(UTIL_O.CreateObject(dbfi.ColumnClassName, null));
                    
                    //
                    //
                    SqlClient.SetInputFieldByColumn(infi, df);
                }


                //
                //
                //
                if (infi.getName().indexOf("__") == -1)
                {
                    //
                    if (infi.isEmpty())
                    {
                        //
                        // Default simple value
                        //
                        if (
                                UTIL_.Empty(dbfi.ColDefaultType) &&
                                !UTIL_.Empty(dbfi.ColDefaultValue)
                            )
                        {
                            //
                            //
                            DBField df = DBField.NewInstance(dbfi);
                            // Only a literal default applies: ColDefaultType must be empty and
                            // ColDefaultValue non-empty. The value goes in as both the old string
                            // and the old value, and a name lookup for it follows.
                            df.OldStringValue = dbfi.ColDefaultValue;
                            df.OldValue = dbfi.ColDefaultValue;

                            //
                            //
                            SqlClient.SetInputFieldByColumn(infi, df);

                            //
                            //
                            // Check for a new name also
                            //
                            loadNameToID(infi, dbfi, true, true);
                        }

                        //
                        // Optional zero 0 codes to master
                        //
                        if (
                                flag &&
                                isRelatedField(dbfi) &&
                                infi.isEmpty() &&
                                EnableDefaultCodeWithZero
                            )
                        {
                            //
                            //
                            DBField df = DBField.NewInstance(dbfi);// into new field
                            // Runs only when flag is true, the field is a related code still empty
                            // after the default, and EnableDefaultCodeWithZero is set.
                            // validateForEmpty passes true and startNew passes false, so the 0
                            // code appears only when saving; a name lookup for code 0 follows on
                            // its own thread.
                            df.OldStringValue = "0";

                            //
                            //
                            SqlClient.SetInputFieldByColumn(infi, df);

                            //
                            //
                            // Check for a new name also
                            //
                            loadNameToID(infi, dbfi, true, true);
                            
                        }
                        
                        
                        //
                        // Default PKI value
                        //
                        if (
                                dbfi.IsIdentity &&
                                dbfi.IsAutoIncrement
                            )
                        {
                            //
                            // New null value on GUI
                            //
                            DBField df = DBField.NewInstance(dbfi);
                            // An auto-increment identity that is still empty is set to a null of
                            // its column class.
                            df.setOldAndNewValue(UTIL_O.CreateObject(dbfi.ColumnClassName, null));

                            //
                            //
                            SqlClient.SetInputFieldByColumn(infi, df);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            //
            //
            getAssistant().normalAppErrorWT(getParentComponent(), "Default értékek alkalmazása nem sikerült.", e);
        }
    }

    //
    //
    // Validate input fields for zero field length
    //
    private String validateForEmpty()
    {
        //
        //
        StringBuffer error = new StringBuffer();

        //
        //
        boolean allgood = true;

	//
	//
        AppAssistant ass = App.getAssistant();
        // A wait message is shown for the whole check and cleared before returning.
        ass.waitMessage("Kötelező kitöltés ellenőrzése ...");

        //
        //
        SqlException sqe = null;

        //
        //
        loadWithDefaultValues(true, 1);
        
        //
        //
        try
        {
            //
            //
            Iterator it = InputFieldsMap.values().iterator();
            // A field counts as missing when it is not a name field, is editable, its column
            // disallows nulls and it is empty. Read-only fields are never reported.
            while (it.hasNext())
            {
                //
                //
                InputField infi = (InputField)it.next();

                //
                //
                DBField dbfi = getDBField(infi.getName());

                //
                //
                if (
                        infi.getName().indexOf("__") == -1 &&
						infi.isEditableState() &&
                        !dbfi.allowNulls() &&
                        infi.isEmpty()
                        )
                {
                    //
                    //
                    allgood = false;

                    //
                    //
                    VisualField vifi = getVisualField(dbfi.getFQName());

                    //
                    //
                    if (!UTIL_.Empty(error))
                    {
                        // Entries are joined with a line break and a tab, and only the first is
                        // merely indented, e.g. a tab then Name, then a line break, a tab and
                        // Code.
                        error.append(UTIL_.CRLF);
                        error.append(UTIL_.TAB);
                    }
                    else
                    {
                        error.append(UTIL_.TAB);
                    }
                    
                    //
                    //
                    error.append(vifi.ForDesc);
                }
            }
        }
        catch(SqlException e)
        {
            //
            //
            sqe = e;

            //
            //
            error.append(UTIL_.CRLF);
            // A metadata lookup failure adds its message and stack trace to the text. The text is
            // then non-empty, so newRecord and modifyRecord stop before saving.
            error.append(sqe.getMessage());
            error.append(UTIL_.GetStackTrace(sqe));
            error.append(UTIL_.CRLF);
        }
        
        //
        //
        if (!allgood)
        {
            // The translated header is put in front only when some field was missing; error text
            // from the catch alone is returned without it.
            error.insert(0, ass.translateIt("A következő adat(ok) kötelezően kitöltendők:") + UTIL_.CRLF);
        }
        
	//
	//
	ass.clearWaitMessage();

        //
        //
        return error.toString();
    }

    //
    // Get DBField according to fully qualified
    // field name
    //
    public DBField getDBField(String fqfieldname)
    throws SqlException
    {

        //
        //
        if (
                fqfieldname.indexOf("__") != -1
            )
        {
            //
            // Normalize name: code field name instead of real name
            //
            fqfieldname = UTIL_Text.Replace(fqfieldname, "__", "");
            
        }

        //
        //
        return DBOModel.getDBField(fqfieldname);
    }

    
    
    //
    // Get VisualField according to fully qualified
    // field name
    //
    public VisualField getVisualField(String fqfieldname)
    throws SqlException
    {
        //
        //
        VisualField vifi = null;
        
        //
        //
        if (
                fqfieldname.indexOf("__") != -1
            )
        {
            //
            // Normalize name: code field name instead of real name
            //
            fqfieldname = UTIL_Text.Replace(fqfieldname, "__", "");
            
            //
            //
            DoubleField doublefield = (DoubleField)RelatedCodeFieldsMap.get(fqfieldname);
            // A name field has no VisualField in the model, so its DoubleField's NameVisualField
            // is returned instead; e.g. T.__C is reduced to T.C, the DoubleField key. A
            // double-underscore name with no pair makes this dereference throw a
            // NullPointerException.
            vifi = doublefield.NameVisualField;
        }
        else
        {
            //
            //
            vifi = DBOModel.getVisualField(fqfieldname);
        }
        
        //
        //
        return vifi;
    }
    
    
    
    //
    //
    // Return the real JComponent of an input field
    //
    public JComponent getInputFieldAsJComponent(String fqname)
    throws Exception
    {
        //
        //
        InputField infi = getInputField(fqname);
        
        //
        //
        JComponent jc = (JComponent)infi;
        // A field wrapped for a panel exposes its real component, and the listeners are attached
        // to that component. The handlers find the field again by component name, so the real
        // component needs the same name as its field.
        if (infi instanceof ComponentOnPanel)
        {
            //
            //
            Component c = ((ComponentOnPanel)infi).getRealComponent();
            jc = (JComponent)c;
        }
        
        //
        //
        return jc;
    }
    
    
    //
    //
    // Get InputField according to fully qualified
    // name; throws when there is no such field
    //
    public InputField getInputField(String fqname)
    {
        //
        //
        InputField infi = (InputField)InputFieldsMap.get(fqname);
        // An unknown name throws at once with the name in the message, so callers never get a null
        // field from here.
        if (infi == null)
        {
            throw new NullPointerException("No such InputField: " + fqname);
        }
        
        //
        //
        return infi;
        
    }
    
    
    
    //
    //
    // Return Iterator
    //
    public Iterator getInputFieldsMapValuesIterator()
    {
        //
        //
        return InputFieldsMap.values().iterator();
        
    }
    

    //
    //
    // Get a registered callback by name
    //
    private Callback getCallback(String name)
    {
        
        //
        //
        return (Callback)CallbacksMap.get(name);
    }
    
    
    
    //
    //
    // Implements FocusListener
    //
    private void InputField_focusGained(FocusEvent e)
    {
        //
        //
        String name = e.getComponent().getName();

        //
        //
        try
        {
            //
            //
            Callback callback = getCallback("DataPanel");
            // Only the DataPanel callback is told, with code 2, the tag InputManager and the
            // FocusEvent; nothing else happens when focus is gained.
            if (callback != null)
            {
                //
                //
                callback.callback
                (
                    2,
                    "InputManager",
                    e
                );
            }
        }
        catch(Exception exc)
        {
            //
            //
            StringBuffer sb = new StringBuffer();
            // The component and its text are added to the diagnostic only when the component has
            // no name, because then the name alone cannot identify it.
            sb.append("Problem at InputField_focusGained() on field: ");
            sb.append(name);
            if (name == null)
            {
                sb.append(", component is: ");
                sb.append(e.getComponent().toString());
                if (e.getComponent() instanceof InputField)
                {
                    //
                    //
                    InputField infi = (InputField)e.getComponent();
                    sb.append(UTIL_.CRLF);
                    sb.append("Component text is: ");
                    sb.append(infi.getText());
                }
            }

            //
            //
            UTIL_.RunError(sb.toString(), exc);
        }
    }
    
    
    
    //
    //
    // Implements FocusListener
    //
    private void InputField_focusLost(FocusEvent e)
    {
        //
        //
        String name = e.getComponent().getName();
        
        //
        //
        try
        {
            //
            //
            Callback callback = getCallback("DataPanel");
            // Nothing runs when no DataPanel callback is registered or the field is not editable.
            // getInputField throws for an unknown component name, and the catch below reports
            // that.
            if (callback != null &&
                getInputField(name).isEditableState())
            {

                //
                //
                callback.callback
                (
                    2, 
                    "InputManager",
                    e
                );
                
                //
                //
                if (
                        AutoFillThread.hasWork() ||
                        AutoDupCheckThread.hasWork()
                    )
                {
                    //
                    //
                    Runnable r =
                        new Runnable()
                        {
                            // Auto fill runs before the duplicate check, and each runs only if it
                            // still has work when the thread reaches it; any exception ends in an
                            // error window.
                            public void run()
                            {
                                try
                                {
                                    //
                                    //
                                    if (AutoFillThread.hasWork())
                                    {
                                        AutoFillThread.fillAll();
                                    }

                                    //
                                    //
                                    if (AutoDupCheckThread.hasWork())
                                    {
                                        AutoDupCheckThread.checkAll();
                                    }
                                }
                                catch (Exception e)
                                {
                                    //
                                    //
                                    App.getAssistant()
                                        .errorWindow
                                            (
                                                InputManager.this.getParentComponent(),
                                                e
                                             );
                                    
                                }
                            }
                        };

                    //
                    //
                    COUNT_OF_FOCUS_LOST_HANDLING++;

                    //
                    //
                    StringBuffer sb = new StringBuffer();
                    sb.append(getClass().getName());
                    sb.append(": IDtoNameLoader(");
                    sb.append(COUNT_OF_RECORD_LOADING);
                    sb.append(")");
                    // The fill and check work runs on a new thread, so the focus event returns at
                    // once.
                    Thread thread = new Thread(r, sb.toString());
                    thread.start();
                    
                }
                
            }
        }
        catch(Exception exc)
        {
            //
            //
            StringBuffer sb = new StringBuffer();
            // Same diagnostic as in focusGained, with this handler's name.
            sb.append("Problem at InputField_focusLost() on field: ");
            sb.append(name);
            if (name == null)
            {
                sb.append(", component is: ");
                sb.append(e.getComponent().toString());
                if (e.getComponent() instanceof InputField)
                {
                    //
                    //
                    InputField infi = (InputField)e.getComponent();
                    sb.append(UTIL_.CRLF);
                    sb.append("Component text is: ");
                    sb.append(infi.getText());
                }
            }

            //
            //
            UTIL_.RunError(sb.toString(), exc);
        }
    }

    
    
    //
    //
    // Implements KeyListener
    //
    final void InputField_keyEvent(KeyEvent e)
    {
        //
        //
        String name = e.getComponent().getName();

        //
        // Throws when the field is unknown
        //
        e.getComponent();
        // The name is checked first: an event from a component that is not in InputFieldsMap
        // throws out of the handler before the try.
        getInputField(name);
        
        //
        //
        if (e.getID() != KeyEvent.KEY_PRESSED)
        {
            // Only KEY_PRESSED goes on; the shared adapter also forwards presses only.
            return;
        }
        
        //
        //
        try
        {
            //
            // See if focus is to move by TAB (TAB in TextArea is excepted without CTRL)
            //
            boolean todo = false;
            
            //
            //
            if (e.getKeyCode() == KeyEvent.VK_TAB)
            {
                //
                //
                todo = true;

                //
                //
                if (e.getComponent() instanceof JTextArea)
                {
                    // In a text area a plain TAB stays with the area, and only Ctrl+TAB moves
                    // focus; in other components any TAB moves focus.
                    if (!e.isControlDown())
                    {
                        todo = false;
                    }
                }
            }
            
            //
            //
            boolean forward = true;
            
            //
            //
            if (todo)
            {
                //
                //
                if (e.isShiftDown())
                {
                    // Shift reverses the direction of the move.
                    forward = false;
                }
                

                //
                // Determine next or previous InputField
                //
                InputField infi = null;
                if (forward)
                {
                    //
                    //
                    String forwardname = (String)FocusOrderMap.get(name);
                    // Moving forward is a single map lookup, and the last field maps back to the
                    // first.
                    infi = getInputField(forwardname);
                }
                else
                {
                    //
                    // Look for backward name
                    //
                    Iterator it = FocusOrderMap.keySet().iterator();
                    // Moving backward scans every entry for the one whose value is this field,
                    // e.g. with A to B, B to C and C to A, Shift+TAB on A finds C.
                    while (it.hasNext())
                    {
                        //
                        //
                        String key = (String)it.next();
                        String value = (String)FocusOrderMap.get(key);
                        
                        //
                        //
                        if (value.equals(name))
                        {
                            //
                            //
                            String backname = key;
                            infi = getInputField(backname);
                        }
                    }
                }
                
                //
                //
                if (infi != null)
                {
                    //
                    //
                    final InputField infiCopy = infi;
                    // Focus is requested from a new thread after a 200 ms pause, so this key
                    // handler returns before the focus moves.
                    Runnable r =
                        new Runnable()
                        {
                            public void run()
                            {
                                //
                                //
                                UTIL_.LittleSleep(200);
                                infiCopy.requestFocus();
                            }
                        };

                    Thread t = new Thread(r);
                    t.start();
                }
                
            }
        }
        catch(Exception exc)
        {
            //
            //
            StringBuffer sb = new StringBuffer();
            sb.append("Problem at InputField_keyEvent() on field: ");
            sb.append(name);
            if (name == null)
            {
                sb.append(", component is: ");
                sb.append(e.getComponent().toString());
                if (e.getComponent() instanceof InputField)
                {
                    //
                    //
                    InputField infi2 = (InputField)e.getComponent();
                    sb.append(UTIL_.CRLF);
                    sb.append("Component text is: ");
                    sb.append(infi2.getText());
                }
            }

            //
            //
            UTIL_.RunError(sb.toString(), exc);
        }
    }

    
    
    //
    //
    // KeyListener
    // Implements KeyListener. Namefield changed
    //
    final synchronized void relatedNameChanged(KeyEvent e, String fieldname)
    {
        //
        //
        InputField infi = getInputField(fieldname);
        // The pair is worked out from the name field: removing the double underscore gives the
        // code field, e.g. T.__C gives T.C.
        String namefieldname = infi.getName();
        String codefieldname = UTIL_Text.Replace(namefieldname, "__", "");
        InputField namefield = infi;
        InputField codefield = getInputField(codefieldname);
        
        //
        // Code for empty name is also empty
        //
        if (UTIL_.Empty(namefield.getTheText()))
        {
            //
            //
            codefield.setTheText("");
        }
        else
        {
            //
            // get master table code using the name
            //
            if (e.getKeyCode() == KeyEvent.VK_ENTER)
            {
                // On Enter the code is looked up by the typed name on a background thread. When no
                // single row matches, the code is cleared and the typed name is kept. Keys other
                // than Enter, with a non-empty name, change nothing.
                try
                {
                    //
                    //
                    loadIDtoName(getInputField(namefieldname), getDBField(codefieldname), true, false);
                }
                catch(SqlException sqe)
                {
                    //
                    //
                    App.getAssistant().errorWindow(getParentComponent(), sqe);
                }
            }
        }
    }

    
    
    //
    //
    // FocusLost
    // Implements FocusListener. Load master table code by name.
    //
    private synchronized void relatedNameFocusLost(FocusEvent e)
    {
        //
        //
        String fieldname = e.getComponent().getName();
        // The component name is the name field's, e.g. T.__C, and only an editable field starts a
        // lookup.
        InputField infi = getInputField(fieldname);
        //
        //
        try
        {
            //
            //
            if (infi.isEditableState())
            {
                //
                //
                String dbfieldname = UTIL_Text.Replace(fieldname, "__", "");
                // Leaving the field clears both code and name when the name matches no single row,
                // unlike Enter, which keeps the typed name.
                DBField dbfield = getDBField(dbfieldname);

                //
                //
                loadIDtoName(infi, dbfield, true, true);
            }
        }
        catch(SqlException sqe)
        {
            //
            //
            App.getAssistant().errorWindow(getParentComponent(), sqe);
        }
    }

    
    
    //
    //
    // loadIDtoName
    //
    private synchronized boolean loadIDtoName
    (
        DBField dbfield,
        boolean emptycodeenabled,
        boolean emptynameenabled
        
    )
    {
        //
        //
        boolean retval = false;
        
        //
        //
        AppAssistant ass = App.getAssistant();

        //
        //
        StringBuffer sb = new StringBuffer();
        // The pair's names are rebuilt from the code column: T, a dot, the double underscore and C
        // give the name field T.__C, and getFQName gives the code field.
        sb.append(dbfield.TableName);
        sb.append(".");
        sb.append("__");
        sb.append(dbfield.ColumnName);
        InputField nameinputfield = getInputField(sb.toString());
        InputField codeinputfield = getInputField(dbfield.getFQName());
        
        //
        //
        if (nameinputfield.isEmpty())
        {
            // An empty name returns true without a query and leaves the code unchanged.
            return true;
        }
        
        //
        //
        try
        {
            //
            //
            // where OtherTable.Name = name
            //
            SqlQueryModel query = SqlQueryModel.newInstance(Database.getServerType());
            // Code is selected before name, so in each row column 0 is the code and column 1 is
            // the name.
            query.addColumn(new StringBuffer().append(dbfield.OtherTable).append(".").append(dbfield.CodeInOtherTable).toString());
            query.addColumn(new StringBuffer().append(dbfield.OtherTable).append(".").append(dbfield.NameInOtherTable).toString());
            query.addFromClause(dbfield.OtherTable);

            //
            //
            SqlColumnSet columnset = new SqlColumnSet();
            // The filter is on the name column, with the typed text bound as a VARCHAR; the last
            // argument is the comparison code handed to the column set.
            columnset.addForWhereColumn
            (
                dbfield.NameInOtherTable,
                nameinputfield.getTheText(),
                Types.VARCHAR,
                1
            );
            columnset.setQueryModel(query);

            //
            //
            SqlSelect select = new SqlSelect(columnset);
            SqlCommandSet commandset = new SqlCommandSet(select);
            
            //
            //
            Vector v = Database.doCommands(commandset);
            // Only the first result is read, since the command set holds just this one select.
            SqlResult result = (SqlResult)v.elementAt(0);
            Vector rows = result.ResultVector;
            // Exactly one matching row sets both fields from the database, so the name shown
            // becomes the stored spelling. Zero rows or several clear the fields the flags allow,
            // and the method returns false.
            if (rows.size() == 1) // Consider the non-primary key
            {
                //
                //
                SqlRow row = (SqlRow)rows.elementAt(0);
                
                //
                //
                String code = row.getCellValueAtAsString(0);
                String name = row.getCellValueAtAsString(1);

                //
                //
                nameinputfield.setTheText(name);

                //
                //
                codeinputfield.setTheText(code);

                //
                //
                retval = true;
            }
            else
            {
                //
                // No unique records for key
                //
                if (emptycodeenabled)
                {
                    //
                    //
                    codeinputfield.setTheText("");
                }

                //
                //
                if (emptynameenabled)
                {
                    //
                    //
                    nameinputfield.setTheText("");
                }
            }
        }
        catch (Exception e)
        {
            //
            //
            Object[] args = new Object[1];
            // The DBField's string form fills the {0} slot of the translated message; on failure
            // the method returns false.
            args[0] = "" + dbfield;
            
            //
            //
            String s =
                ass.translateIt
                    (
                        "Név betöltése kódhoz nem sikerült, a mező: {0}.",
                        args
                    );

            //
            //
            ass.normalAppError(getParentComponent(), s, e);

            //
            //
            ass.normalAppErrorWT(getParentComponent(), "Adat beolvasása nem sikerült.", e);
        }
        
        //
        //
        return retval;
    }
    
    
    
    //
    //
    // loadIDtoName in a separate thread
    //
    private void loadIDtoName
    (
        InputField infi,
        DBField dbfield,
        boolean emptycodeenabled,
        boolean emptynameenabled
    )
    {
        //
        //
        final DBField dbfieldCopy = dbfield;
        // Copies go into finals for the anonymous Runnable; the synchronous form finds both fields
        // again from the DBField alone.
        final AppAssistant assCopy = App.getAssistant();
        final boolean emptycodeenabledCopy = emptycodeenabled;
        final boolean emptynameenabledCopy = emptynameenabled;
        
        //
        //
        Runnable loader =
            new Runnable()
            {
                public void run()
                {
                    //
                    //
                    assCopy.waitMessage("Kód betöltése névhez ...");
                    // The synchronized lookup runs under this object's monitor, so it waits for
                    // any other synchronized method of the instance, such as modifyRecord, to
                    // finish.
                    loadIDtoName(dbfieldCopy, emptycodeenabledCopy, emptynameenabledCopy);
                    // The wait message is cleared after the lookup whatever it returned, because
                    // the lookup catches its own exceptions.
                    assCopy.clearWaitMessage();
                }
            };

        //
        //
        COUNT_OF_RECORD_LOADING++;

        //
        //
        StringBuffer sb = new StringBuffer();
        sb.append(getClass().getName());
        sb.append(": IDtoNameLoader(");
        sb.append(COUNT_OF_RECORD_LOADING);
        sb.append(")");
        Thread thread = new Thread(loader, sb.toString());
        // Each lookup gets its own thread named with the running load count, e.g.
        // telvilia.dat.InputManager: IDtoNameLoader(4).
        thread.start();
        
    }

    
    
    //
    //
    // KeyListener
    // Implements KeyListener. Codefield changed.
    //
    final synchronized void relatingCodeChanged(KeyEvent e, String fieldname)
    {
        //
        //
        InputField infi = getInputField(fieldname);
        // The name field is derived from the code field by putting a double underscore after the
        // dot, e.g. T.C gives T.__C.
        String namefieldname = UTIL_Text.Replace(infi.getName(), ".", ".__");
        String codefieldname = infi.getName();
        InputField namefield = getInputField(namefieldname);
        InputField codefield = infi;

        // Name for empty code is also empty
        if (codefield.isEmpty())
        {
            // Clearing the code clears the name at once, without a query.
            namefield.setTheText("");
        }
        else
        {
            // get master table field name using the ID
            if (e.getKeyCode() == KeyEvent.VK_ENTER)
            {
                // On Enter the name is looked up by the code. When no single row matches, the code
                // is kept and only the name is cleared.
                try
                {
                    //
                    //
                    loadNameToID(getInputField(codefieldname), getDBField(codefieldname), false, true);
                }
                catch(SqlException sqe)
                {
                    //
                    //
                    App.getAssistant().errorWindow(getParentComponent(), sqe);
                }
            }
        }
    }

    
    //
    //
    // FocusLost
    // Implements FocusListener. Load master table field name by ID
    //
    private synchronized void relatingCodeFocusLost(FocusEvent e)
    {
        //
        //
        String fieldname = e.getComponent().getName();
        // Leaving an editable code field looks up its name; when the code matches no single row,
        // both code and name are cleared.
        InputField infi = getInputField(fieldname);
        
        //
        //
        if (infi.isEditableState())
        {
            //
            //
            try
            {
                //
                //
                DBField dbfield = getDBField(fieldname);
                
                //
                //
                loadNameToID(infi, dbfield, true, true);
            }
            catch(SqlException sqe)
            {
                //
                //
                App.getAssistant().errorWindow(getParentComponent(), sqe);
            }
        }
        
    }
    
    
    //
    //
    // loadNameToID
    //
    public synchronized boolean loadNameToID
    (
        DBField dbfield,
        boolean emptycodeenabled,
        boolean emptynameenabled
    )
    {
        //
        //
        boolean retval = false;
        
        //
        //
        AppAssistant ass = App.getAssistant();

        // field to show on GUI in disabled state
        StringBuffer sb = new StringBuffer();
        // The pair is named as in the other lookup: T.__C is the name field and the DBField's own
        // name is the code field.
        sb.append(dbfield.TableName);
        sb.append(".");
        sb.append("__");
        sb.append(dbfield.ColumnName);
        
        //
        //
        InputField nameinputfield = getInputField(sb.toString());
        if (nameinputfield == null)
        {
            return false;
        }
        InputField codeinputfield = getInputField(dbfield.getFQName());

        // value of name is to get from database
        if (codeinputfield.isEmpty())
        {
            // An empty code returns true at once and leaves the name field unchanged.
            return true;
        }
        
        //
        //
        try
        {
            //
            //
            // set name from master data
            // where Master.ID = ID
            SqlQueryModel query = SqlQueryModel.newInstance(Database.getServerType());
            // Code comes before name in the select, so column 0 is the code and column 1 is the
            // name.
            query.addColumn(new StringBuffer().append(dbfield.OtherTable).append(".").append(dbfield.CodeInOtherTable).toString());
            query.addColumn(new StringBuffer().append(dbfield.OtherTable).append(".").append(dbfield.NameInOtherTable).toString());
            query.addFromClause(dbfield.OtherTable);

            //
            //
            SqlColumnSet columnset = new SqlColumnSet();
            
            //
            //
            String id = codeinputfield.getTheText();
            // The code text is bound with the column's own SQL type, unlike the name lookup, which
            // always binds a VARCHAR.
            columnset.addForWhereColumn
                (
                    dbfield.CodeInOtherTable,
                    id,
                    dbfield.ColumnType,
                    5
                );
            columnset.setQueryModel(query);

            //
            //
            SqlSelect select = new SqlSelect(columnset);
            SqlCommandSet commandset = new SqlCommandSet(select);
            
            //
            //
            Vector v = Database.doCommands(commandset);
            SqlResult result = (SqlResult)v.elementAt(0);
            Vector rows = result.ResultVector;
            // A single match writes the stored name and code back. Otherwise the flagged fields
            // are cleared and false is returned; exceptions are only reported, so they also give
            // false.
            if (rows.size() == 1) // Code is the key of other table
            {
                //
                //
                SqlRow row = (SqlRow)rows.elementAt(0);
                
                //
                //
                String code = row.getCellValueAtAsString(0);
                String name = row.getCellValueAtAsString(1);

                //
                //
                nameinputfield.setTheText(name);
                codeinputfield.setTheText(code);

                //
                //
                retval = true;
            }
            else
            {
                //
                // No unique record
                //
                if (emptycodeenabled)
                {
                    //
                    //
                    codeinputfield.setTheText("");
                }

                //
                //
                if (emptynameenabled)
                {
                    //
                    //
                    nameinputfield.setTheText("");
                }
            }
        }
        catch (Exception e)
        {
            //
            //
            Object[] args = new Object[1];
            // The DBField's string form fills the {0} slot of the translated message.
            args[0] = "" + dbfield;
            
            //
            //
            String s =
                ass.translateIt
                    (
                        "Név betöltése kódhoz nem sikerült," +
                        "| a mező: {0}.",
                        args
                    );

            //
            //
            ass.normalAppError(getParentComponent(), s, e);
        }
        
        //
        //
        return retval;
    }
    
    
    //
    //
    // NameToIDLoader
    // loadNameToID
    //
    public void loadNameToID
    (
        InputField infi,
        DBField dbfield,
        boolean emptycodeenabled,
        boolean emptynameenabled
    )
    {
        // This is the public entry used by loadWithDefaultValues and the code-field listeners. It
        // returns before the lookup runs, so the caller never sees the lookup's result.
        final InputField infiCopy = infi;
        final DBField dbfieldCopy = dbfield;
        final AppAssistant assCopy = App.getAssistant();
        final boolean emptycodeenabledCopy = emptycodeenabled;
        final boolean emptynameenabledCopy = emptynameenabled;
        
        //
        //
        Runnable loader =
            new Runnable()
            {
                public void run()
                {
                    //
                    //
                    assCopy.waitMessage("Név betöltése kódhoz ...");
                    // The lookup is serialized with the other synchronized methods of this
                    // instance through its monitor.
                    loadNameToID(dbfieldCopy, emptycodeenabledCopy, emptynameenabledCopy);
                    assCopy.clearWaitMessage();
                }
            };

        //
        //
        COUNT_OF_RECORD_LOADING++;

        //
        //
        StringBuffer sb = new StringBuffer();
        sb.append(getClass().getName());
        sb.append(": NameToIDLoader(");
        sb.append(COUNT_OF_RECORD_LOADING);
        sb.append(")");
        Thread thread = new Thread(loader, sb.toString());
        // The thread is named NameToIDLoader with the same shared load count as the other loaders.
        thread.start();
        
    }
    
    
    //
    //
    // clear all
    //
    public synchronized void clearAll()
    {
        //
        //
	waitToLockSuccess("clearAll");

        // Runs under both this object's monitor and the LO lock. It blanks every field, name
        // fields included, and changes neither editable state nor CurrentRecord; a Throwable from
        // any field is reported and the lock is still released.
        try
        {
            //
            //
            Iterator it = InputFieldsMap.values().iterator();
            while (it.hasNext())
            {
                //
                //
                InputField infi = (InputField)it.next();

                //
                //
                infi.setTheText("");
                
            }
        }
        catch(Throwable t)
        {
            //
            //
            Util.RunError(t);
        }
        
	//
	//
	unlock();
        
    }
    

    //
    // Replenish name codes from master data/record
    //
    public synchronized boolean replenishRecord
    (
        boolean emptycodeenabled,
        boolean emptynameenabled
    )
    {
        //
        // retval := true when there is no server error
        //
        boolean retval = true;
        
        
        //
        //
        synchronized (getLock())
        {
            //
            //
            RecordLoading = true;
        }
        
        //
        //
	waitToLockSuccess("replenishRecord");

        //
        //
        DBField dbfield = null;
        
        //
        //
        try
        {
            //
            //
            Vector relatedfieldnames = new Vector();
            
            //
            //
            SqlCommandSet commandset = new SqlCommandSet();

            //
            //
            Iterator it = DBOModel.getDBFields().values().iterator();
            // RecordLoading is raised before waiting for the LO lock and lowered in finally after
            // unlocking. The first pass builds one select per related field whose value in
            // CurrentRecord is non-empty, and records that field's name in relatedfieldnames at
            // the same index as its select.
            while (it.hasNext())
            {
                //
                //
                dbfield = (DBField)it.next();

                //
                //
                InputField infi = getInputField(dbfield.getFQName());

                //
                //
                if (isRelatedField(dbfield))
                {
                    //
                    //
                    SqlColumn column = CurrentRecord.getByFQName(dbfield.getFQName());
                    // Codes come from CurrentRecord's old string values, not from the input
                    // fields, so this refreshes what was loaded rather than what was typed.
                    if (!UTIL_.Empty(column.OldStringValue))
                    {
                        //
                        //
                        relatedfieldnames.addElement(dbfield.getFQName());
                        
                        //
                        //
                        SqlQueryModel query = SqlQueryModel.newInstance(Database.getServerType());
                        query.addColumn(new StringBuffer().append(dbfield.OtherTable).append(".").append(dbfield.CodeInOtherTable).toString());
                        query.addColumn(new StringBuffer().append(dbfield.OtherTable).append(".").append(dbfield.NameInOtherTable).toString());
                        query.addFromClause(dbfield.OtherTable);

                        //
                        //
                        SqlColumnSet columnset = new SqlColumnSet();
                        // Here the comparison is SqlSelect.WHERE_EQUALS on the code, bound with
                        // the column's SQL type.
                        columnset.addForWhereColumn(dbfield.CodeInOtherTable, column.OldStringValue, dbfield.ColumnType, SqlSelect.WHERE_EQUALS);
                        columnset.setQueryModel(query);

                        //
                        //
                        SqlSelect select = new SqlSelect(columnset);

                        //
                        //
                        commandset.addElement(select);
                    }
                }
            }

            //
            //
            if (commandset.size() > 0)
            {
                //
                //
                Vector v = Database.doCommands(commandset);
                // All selects go in one command set, and result i belongs to element i of
                // relatedfieldnames, which is why both lists were filled together.
                int n = commandset.size();
                for (int i=0; i<n; i++)
                {
                    //
                    //
                    SqlResult result = (SqlResult)v.elementAt(i);
                    Vector rows = result.ResultVector;

                    //
                    //
                    String fqname = (String)relatedfieldnames.elementAt(i);
                    // The DBField is fetched again by name, because the loop variable still holds
                    // the last field walked in the first pass.
                    dbfield = getDBField(fqname);

                    //
                    //
                    InputField nameinputfield = getInputField(new StringBuffer().append(dbfield.TableName).append(".").append("__").append(dbfield.ColumnName).toString());
                    InputField codeinputfield = getInputField(dbfield.getFQName());                    
                    

                    //
                    //
                    if (rows.size() == 1) // Consider the non-primary key
                    {
                        //
                        //
                        SqlRow row = (SqlRow)rows.elementAt(0);

                        //
                        //
                        String code = row.getCellValueAtAsString(0);
                        // Column 1 is the name and column 0 the code, in the order the query added
                        // them.
                        String name = row.getCellValueAtAsString(1);

                        //
                        //
                        nameinputfield.setTheText(name);

                        //
                        //
                        codeinputfield.setTheText(code);

                        //
                        //
                        retval = true;
                    }
                    else
                    {
                        //
                        // No unique records for key
                        //
                        if (emptycodeenabled)
                        {
                            //
                            //
                            codeinputfield.setTheText("");
                        }

                        //
                        //
                        if (emptynameenabled)
                        {
                            //
                            //
                            nameinputfield.setTheText("");
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            //
            //
            retval = false;

            //
            //
            Object[] args = new Object[1];
            // The field named in the message is whichever DBField the loops reached last, and on
            // failure the method returns false.
            args[0] = "" + dbfield;
            
            //
            //
            String s =
                App.getAssistant().translateIt
                    (
                        "Név betöltése kódhoz nem sikerült, a mező: {0}.",
                        args
                    );

            //
            //
            App.getAssistant().normalAppError(getParentComponent(), s, e);
        }
        finally
        {
            //
            //
            unlock();

            //
            //
            synchronized (getLock())
            {
                //
                //
                RecordLoading = false;
            }
        }
        
        //
        //
        return retval;
    }
    
    
    //
    // Load current record into InputFields by ID.
    //
    public synchronized boolean loadDataFromRecord(Object id, String uniqname, int action, boolean editable, Callback callback)
    {
        //
        //
        boolean retval = false;

        //
        //
        if (isLocked() && "loadDataFromRecord".equals(getLockedBy()))
        {
            //
            //
            return false;
        }
        
        //
        //
        synchronized (getLock())
        {
            //
            //
            RecordLoading = true;
        }

        //
        // This TreeMap is used to put different data
        // with InputFieds name as key.
        // At the end of reading it placed into InputFields
        //
        TreeMap later = new TreeMap();
        
        //
        //
	waitToLockSuccess("loadDataFromRecord");
        
        
        // A call made while the LO lock is held under the name loadDataFromRecord returns false at
        // once. Otherwise RecordLoading is raised and the lock taken, every field is blanked and
        // given its editable state, and the record is read. The fields are then filled from the
        // later map, the lock is released, RecordLoading is lowered, and callback is told only on
        // success.
        try
        {
            //
            // Clear InputFields and set their editable state
            //
            Iterator infiit = InputFieldsMap.values().iterator();
            while (infiit.hasNext())
            {
                //
                //
                InputField infield = (InputField)infiit.next();

                //
                //
                infield.setTheText("");
                
                //
                //
                if (!editable)
                {
                    //
                    //
                    infield.setEditableState(false);
                }
                else
                {
		    // When editable, a field becomes editable only if its VisualField is not read-only,
		    // and read-only fields keep their earlier state. A lookup error is shown without
		    // stopping the pass.
		    try
		    {
			//
			//
			VisualField vf = getVisualField(infield.getName());
			
			//
			//
			if (!vf.IsReadOnly)
			{
			    //
			    //
			    infield.setEditableState(true);
			}
		    }
		    catch(SqlException sqe)
		    {
			//
			//
			getAssistant().errorWindow(getParentComponent(), sqe);
		    }
                }
            }
            // retval becomes true once the fields are reset; the read below can still set it back
            // to false.
            retval = true;
            
            //
            //
            Iterator it = null;
            DBField dbfield = null;
            VisualField vifi = null;
            InputField infi = null;
            AppAssistant ass = App.getAssistant();
            SqlQueryModel query = null;
            SqlSelect select = null;
            StringBuffer detailsql = new StringBuffer();
            StringBuffer relname = new StringBuffer();
            Vector relatedfieldnames = new Vector();
            // CurrentRecord is dropped before the read, so a failed read leaves it null and
            // getCurrentRecord builds an empty record later.
            CurrentRecord = null;
            
            //
            //
            try
            {
                //
                //
                SqlCommandSet commandset = DBOModel.createSelectCommandByID(Database, id);
                // detailsql collects the SQL text of every command sent, and it is shown to the
                // user when no row or several rows are found.
                Vector v = Database.doCommands(commandset);
                int nn = v.size();
                for (int ii=0; ii<nn; ii++)
                {
                    //
                    //
                    detailsql.append("--- DBOModel.createSelectCommanyByID: ");
                    detailsql.append(ii);
                    detailsql.append("---");
                    detailsql.append(UTIL_.CRLF);
                    detailsql.append(commandset.getElementAt(ii).likeSQL());
                    detailsql.append(UTIL_.CRLF);
                }

                //
                //
                SqlResult result = (SqlResult)v.elementAt(0);
                Vector rows = result.ResultVector;
                // nor is the number of rows found for the id; when there are several, only the
                // first is used.
                int nor = rows.size();

                //
                // Only for metadata
                //
                CurrentRecord = null;

                //
                //
                query = DBOModel.createSelectQuery(Database);
                // This select query model is attached to CurrentRecord as its metadata.
                detailsql.append("--- DBOModel.createSelectQuery:");
                detailsql.append(query.likeSQL());
                detailsql.append(UTIL_.CRLF);

                
                //
                //
                if (nor >= 1)
                {
                    //
                    //
                    commandset = new SqlCommandSet();
                    
                    //
                    //
                    CurrentRecord = new SqlColumnSet();
                    CurrentRecord.setQueryModel(query);

                    //
                    //
                    SqlRow row = (SqlRow)rows.elementAt(0);
                    
                    //
                    //
                    int j = 0;
                    String valueofcell;
                    Object o;
                    
                    //
                    //
                    it = DBOModel.getDBFields().values().iterator();
                    // The DB fields are walked in the model's map order, which has to match the
                    // select's column order. j advances only for readable fields, e.g. fields A
                    // readable, B not, C readable give A column 0 and C column 1, while B gets
                    // null.
                    while (it.hasNext())
                    {
                        //
                        //
                        dbfield = (DBField) it.next();
                        
                        //
                        //
                        infi = getInputField(dbfield.getFQName());

                        //
                        //
                        valueofcell = row.getCellValueAtAsString(j);

                        //
                        // Object instance IF defined, else an empty cell.
                        //
                        o = row.getCellValueAt(j);

                        //
                        // Check for uneffective field
                        //
                        vifi = getVisualField(dbfield.getFQName());

                        //
                        // New instance
                        //
                        DBField dbfi = DBField.NewInstance(dbfield);
                        
                        //
                        //
                        if (dbfield.IsDefinitelyReadable == true)
                        {
                            //
                            //
                            dbfi.setOldAndNewValue(o);

                            //
                            //
                            CurrentRecord.addColumn(dbfi);
                        }
                        else
                        {
                            // pass empty object
                            dbfi.setOldAndNewValue(null);
                            // Unreadable columns still enter CurrentRecord, with null values, so
                            // the record holds one column for each DB field walked.
                            CurrentRecord.addColumn(dbfi);
                        }

                        //
                        // Put to "later list" DBField dbfi
                        //
                        later.put(infi.getName(), dbfi);
                        

                        //
                        // When action is 2 then set the value
                        // of auto increment identity to null
                        //
                        if (
                                action == 2 &&
                                dbfi.IsIdentity &&
                                dbfi.IsAutoIncrement
                            )
                        {
                            //
                            // Set old and new value to null on GUI
                            //
                            DBField df = DBField.NewInstance(dbfi);
                            // For action 2 an auto-increment identity shows a typed null instead
                            // of the loaded key, and this entry replaces the one put into later
                            // just above.
                            df.setOldAndNewValue(UTIL_O.CreateObject(dbfi.ColumnClassName, null));

                            //
                            //
                            later.put(infi.getName(), df);
                        }

                        
                        //
                        // When action is 2 then set the value
                        // of read only fields to null
                        //
                        if (
                                action == 2 &&
                                vifi.IsReadOnly
                            )
                        {
                            //
                            // Set old and new value to null on GUI
                            //
                            DBField df = DBField.NewInstance(dbfi);
                            // For action 2 read-only fields likewise show a typed null on screen,
                            // while CurrentRecord keeps the loaded values.
                            df.setOldAndNewValue(UTIL_O.CreateObject(dbfi.ColumnClassName, null));

                            //
                            //
                            later.put(infi.getName(), df);
                        }


                        //
                        //
                        // Can shift column index
                        //
                        if (dbfield.IsDefinitelyReadable == true)
                            j = j + 1;


                        //
                        //
                        if (isRelatedField(dbfield))
                        {
                            //
                            //
                            // Create additional select statement for field
                            // <TC>.<Code> "47"
                            // <TC>.<NecessaryField> "Name"
                            //
                            query = SqlQueryModel.newInstance(Database.getServerType());
                            // The extra select for a related field reads only the name column,
                            // filtered by code equal to the raw cell value o.
                            query.addColumn(new StringBuffer().append(dbfield.OtherTable).append(".").append(dbfield.NameInOtherTable).toString());
                            query.addFromClause(dbfield.OtherTable);

                            //
                            //
                            SqlColumnSet columnset = new SqlColumnSet();
                            columnset.addForWhereColumn(dbfield.CodeInOtherTable, o, dbfield.ColumnType, SqlSelect.WHERE_EQUALS);
                            columnset.setQueryModel(query);

                            //
                            //
                            select = new SqlSelect(columnset);

                            //
                            //
                            commandset.addElement(select);

                            //
                            //
                            relname.setLength(0);
                            relname.append(dbfield.TableName);
                            relname.append(".");
                            relname.append("__");
                            relname.append(dbfield.ColumnName);
                            // relatedfieldnames records the name field, T.__C, at the index of its
                            // select in commandset.
                            relatedfieldnames.addElement(relname.toString());

                            //
                            //
                            detailsql.append("--- RelatedField: ");
                            // Each related select is added to the diagnostic text under the name
                            // of its name field.
                            detailsql.append(relname);
                            detailsql.append(UTIL_.CRLF);
                            detailsql.append(select.likeSQL());
                            detailsql.append(UTIL_.CRLF);
                        }
                    }
                        
                    //
                    // Send related fields names commands
                    //
                    if (relatedfieldnames.size() > 0)
                    {
                        //
                        //
                        v = Database.doCommands(commandset);
                        
                        //
                        //
                        int n = relatedfieldnames.size();
                        // Result i fills the name field at element i of relatedfieldnames. A code
                        // with no row in the other table puts an empty string there, so the name
                        // field ends up blank.
                        for (int i=0; i<n; i++)
                        {
                            //
                            //
                            result = (SqlResult)v.elementAt(i);
                            rows = result.ResultVector;

                            //
                            //
                            if (rows.size() > 0)
                            {
                                //
                                //
                                row = (SqlRow)rows.elementAt(0);

                                //
                                //
                                String relatednamevalue = row.getCellValueAtAsString(0);
                                String fieldname = (String)relatedfieldnames.elementAt(i);
                                infi = getInputField(fieldname);

                                //
                                //
                                later.put(infi.getName(), new String(relatednamevalue));
                            }
                            else
                            {
                                //
                                // Empty name for non-existing code
                                //
                                String relatednamevalue = new String();
                                String fieldname = (String)relatedfieldnames.elementAt(i);
                                infi = getInputField(fieldname);

                                //
                                //
                                later.put(infi.getName(), new String(relatednamevalue));
                            }
                        }
                    }
                }


                //
                // Put values to InputFields
                //
                if (CurrentRecord != null)
                {
                    // Values reach the fields only here, after every read has finished: DBField
                    // entries go through SqlClient, and strings from the name selects go through
                    // setTheText.
                    synchronized(CurrentRecord)
                    {
                        //
                        //
                        it = later.keySet().iterator();
                        while (it.hasNext())
                        {
                            //
                            //
                            String fieldname = (String)it.next();

                            //
                            // String or DBField
                            //
                            Object value = later.get(fieldname);

                            //
                            //
                            infi = getInputField(fieldname);

                            //
                            //
                            if (value instanceof DBField)
                            {
                                //
                                //
                                SqlClient.SetInputFieldByColumn(infi, (DBField)value);
                            }
                            else
                            {
                                //
                                //
                                infi.setTheText((String)value);
                            }
                        }
		    }
                }
                
                //
                //
                if (nor != 1)
                {
                    //
                    //
                    String s = new String();
                    // With no row the method returns false, and an alert shows the fixed text
                    // followed by the SQL that was sent.
                    if (nor == 0)
                    {
                        //
                        //
                        s = ass.translateIt("A keresett adat nem található.");
                        retval = false;

                        //
                        //
                        StringBuffer sb = new StringBuffer();
                        sb.setLength(0);
                        sb.append(s);
                        sb.append(UTIL_.CRLF);
                        sb.append(UTIL_.CRLF);
                        sb.append(detailsql);

                        //
                        //
                        ass.normalAppAlert(getParentComponent(), sb.toString());
                    }
                    else if (nor > 1)
                    {
                        //
                        //
                        StringBuffer sb = new StringBuffer();
                        Object[] args = new Object[1];
                        args[0] = "" + nor;
                        // With several rows the method returns true and shows the first row, and
                        // the user may ask to see the SQL.
                        s = ass.translateIt("{0} adat közül az első lesz megmutatva.", args);
                            
                        //
                        //
                        sb.setLength(0);
                        sb.append(s);
                        sb.append(UTIL_.CRLF);
                        sb.append(ass.translateIt("Kér részletes információt ?"));

                        //
                        //
                        int answer = ass.askingYesNo(getParentComponent(), sb.toString());
                        if (answer == JOptionPane.YES_OPTION)
                        {
                            //
                            //
                            sb.setLength(0);
                            sb.append(s);
                            sb.append(UTIL_.CRLF);
                            sb.append(UTIL_.CRLF);
                            sb.append(detailsql);

                            //
                            //
                            ass.normalAppAlert(getParentComponent(), sb.toString());
                        }

                        
                        //
                        //
                        retval = true;
                    }
                }
            }
            catch (Exception e)
            {
                //
                //
                ass.normalAppErrorWT(getParentComponent(), "Adat beolvasása nem sikerült.", e);
                // Any failure in the read reports an error and returns false; fields not yet
                // filled stay blank from the reset above.
                retval = false;
            }
        }
        catch(Throwable t)
        {
            //
            //
            Util.RunError(t);
        }
        
        
        //
        //
        unlock();
        
        
        //
        //
        synchronized (getLock())
        {
            //
            //
            RecordLoading = false;
        }


        //
        //
        if (retval)
        {
            //
            //
            if (callback != null)
            {
                // The callback gets code 2, its own tag and CurrentRecord only when the load
                // succeeded, and its errors go to Util.RunError.
                try
                {
                    //
                    //
                    callback.callback
                    (
                        2,
                        "InputManager.loadDataFromRecord",
                        CurrentRecord
                    );
                }
                
                catch(Throwable t)
                {
                    //
                    //
                    Util.RunError(t);
                }
            }
        }


        //
        //
        return retval;
    }
    
    
    //
    //
    // RecordLoader
    //
    public void loadDataFromRecord
    (
        final Object id,
        final String uniqname,
        final LayerManager manager,
        final int action,
        final boolean editable,
        final Callback callback
    )
    {
        //
        //
        final AppAssistant ass = App.getAssistant();
        // Disables the manager's button panel for the load and enables it again afterward, then
        // resets the DataPanel GUI when editable is set and a DataPanel exists.
        Runnable loader =
            new Runnable()
            {
                public void run()
                {
                    //
                    //
		    manager.DataOn.ButtonPanel.setEnabled(false);

                    //
                    //
                    ass.waitMessage("Adat olvasása ...");
                    // The synchronized load runs on this new thread and blocks until any other
                    // synchronized operation of the instance ends.
                    loadDataFromRecord(id, uniqname, action, editable, callback);
                    ass.clearWaitMessage();
                    
		    //
		    //
		    manager.DataOn.ButtonPanel.setEnabled(true);
                    
                    //
                    //
                    if (editable)
                    {
                        if (getDataPanel() != null)
                        {
                            getDataPanel().doResetGUI();
                        }
                    }
                }
            };

            
        //
        //
        synchronized (getLock())
        {
            //
            //
            RecordLoading = true;
        }

        //
        //
        COUNT_OF_RECORD_LOADING++;

        //
        //
        StringBuffer sb = new StringBuffer();
        // RecordLoading is raised before the thread starts, so waitForCurrentRecord and the
        // auto-thread starters called right after this method wait for the load instead of seeing
        // the old record.
        sb.append(getClass().getName());
        sb.append(": RecordLoader(");
        sb.append(COUNT_OF_RECORD_LOADING);
        sb.append(")");
        Thread thread = new Thread(loader, sb.toString());
        thread.start();
    }

    
    //
    //
    // RecordLoader
    //
    public void loadDataFromRecord
    (
        final Object id,
        final String uniqname,
        final SchemaManager_2 manager,
        final int action,
        final boolean editable,
        final Callback callback
    )
    {
        //
        //
        final AppAssistant ass = App.getAssistant();
        // Same as the LayerManager form, except that the button panel is reached through
        // getDataOnPanel.
        Runnable loader =
            new Runnable()
            {
                public void run()
                {
                    //
                    //
		    manager.getDataOnPanel().ButtonPanel.setEnabled(false);

                    //
                    //
                    ass.waitMessage("Adat olvasása ...");
                    loadDataFromRecord(id, uniqname, action, editable, callback);
                    ass.clearWaitMessage();
                    
		    //
		    //
		    manager.getDataOnPanel().ButtonPanel.setEnabled(true);
                    
                    //
                    //
                    if (editable)
                    {
                        if (getDataPanel() != null)
                        {
                            getDataPanel().doResetGUI();
                        }
                    }
                }
            };

            
        //
        //
        synchronized (getLock())
        {
            //
            //
            RecordLoading = true;
        }

        //
        //
        COUNT_OF_RECORD_LOADING++;

        //
        //
        StringBuffer sb = new StringBuffer();
        // RecordLoading was raised above, before this thread is started, for the same reason as in
        // the LayerManager form.
        sb.append(getClass().getName());
        sb.append(": RecordLoader(");
        sb.append(COUNT_OF_RECORD_LOADING);
        sb.append(")");
        Thread thread = new Thread(loader, sb.toString());
        thread.start();
    }

    
    //
    //
    // Start auto thread on modification
    //
    public void startModify(final Object id, final String uniqname)
    {
        //
        //
        Runnable r =
            new Runnable()
            {
                // On a new thread, starts auto fill and then the duplicate check for operation 3
                // and this id; each starter first waits for any record load to finish.
                public void run()
                {
                    //
                    //
                    startAutoFillThread(3, id);
                    startAutoDupCheckThread(3, id);
                }
            };
        Thread thread = new Thread(r, "StartModify");
        thread.start();
    }

    
    //
    //
    // Modify Record
    //
    public synchronized boolean modifyRecord(Object id, String uniqname)
    {
        //
        //
        boolean ok = false;

        //
        //
        AppAssistant ass = App.getAssistant();

        // The order matters. Validation runs first, and a non-empty message stops the save before
        // the auto threads are stopped. Then the fields are copied into CurrentRecord, the
        // business checks run on that record, and only then is the command set built from it. A
        // checker's NormalAppAlertException shows its message and leaves ok false.
        try
        {
            //
            //
            String s1 = new String();
            // s1 starts empty; s2 lists missing required fields, s3 holds the duplicate check for
            // operation 3 and this id, and s4 the ValidateFactory result.
            String s2 = validateForEmpty();
            String s3 = AutoDupCheckThread.checkAll(3, id);
            String s4 = ValidateFactory.FillAndValidateAll(this);

            //
            //
            String errormessage = concatErrorMessages(s1, s2, s3, s4);

            //
            //
            if (!UTIL_.Empty(errormessage))
            {
                //
                //
                App.getAssistant().normalAppAlert(getParentComponent(), errormessage);

                //
                //
                return false;
            }
    

            //
            //
            stopAction(3);

            
            //
            //
            storeDataFromInputFieldsToCurrentRecord();

            //
            //
            checkByBusinessLogicsOnOperation(SqlUtils.OPERATION_MODIFY);
            
            //
            //
            SqlCommandSet commandset = DBOModel.createCommandSetForOperation(SqlUtils.OPERATION_MODIFY, CurrentRecord, Database);

            //
            //
            Vector v = Database.doCommands(commandset);
            SqlResult result = (SqlResult)v.elementAt(0);
            // RecNO is the count of affected rows: 1 is success, more is still success with a
            // count message, and 0 or less is a failure with the commands listed.
            if (result.RecNO == 1)
            {
                //
                //
                ok = true;
            }
            else if (result.RecNO > 1)
            {
                //
                //
                ok = true;

                //
                //
                Object[] args = new Object[1];
                args[0] = "" + result.RecNO;
                String s = ass.translateIt("Módosított tételek száma: {0}", args);
                ass.normalAppMessage(getParentComponent(), s);
            }
            else
            {
                //
                //
                StringBuffer sb = new StringBuffer();
                sb.append(ass.translateIt("Adat módosítása nem sikerült."));
                sb.append(UTIL_.CRLF);
                sb.append(UTIL_.CRLF);
                // Each command is listed with its number, counted from 1 by i+1, followed by its
                // SQL-like text.
                int n = commandset.size();
                for (int i=0; i<n; i++)
                {
                    //
                    //
                    sb.append(i+1);
                    sb.append(": ");
                    sb.append(commandset.getElementAt(i).likeSQL());
                    sb.append(UTIL_.CRLF);
                    sb.append(UTIL_.CRLF);
                }

                //
                //
                ok = false;
                
                //
                //
                ass.normalAppError(getParentComponent(), sb.toString(), null);
            }
        }
        catch (NormalAppAlertException nale)
        {
            //
            //
            ass.normalAppAlert(getParentComponent(), nale.getMessage());
        }
        catch (Exception e)
        {
            //
            //
            ass.normalAppErrorWT(getParentComponent(), "Adat módosítása nem sikerült.", e);
        }
        
        //
        //
        return ok;
    }
    
    
    //
    //
    // Modify Record
    //
    void modifyRecord(final Object id, final String uniqname, final LayerManager manager)
    {
        //
        //
        final AppAssistant ass = App.getAssistant();
        // Runs the synchronized modify on a new thread with a wait message and cursor. It then
        // reads the unique id and unique name back from the fields, so endModify gets the values
        // as saved, which may differ from those passed in.
        Runnable r =
            new Runnable()
            {
                public void run()
                {
                    boolean ok;

                    //
                    //
                    ass.waitMessage("Adat módosítása ...");
                    ass.setWaitCursor();
                    ok = modifyRecord(id, uniqname);
                    ass.clearWaitMessage();
                    ass.setNormalCursor();

                    //
                    //
                    Object recordid = id;
                    // The caller's id and name are the starting values; they are replaced only on
                    // success and only when the model defines the matching unique field.
                    String recorduniqname = uniqname;

                    //
                    //
                    try
                    {
                        //
                        //
                        if (ok)
                        {
                            //
                            //
                            InputField infi = null;
                            SqlColumn column = null;

                            //
                            //
                            DBField uniqidfield = DBOModel.getUniqIDField();
                            // The id is read from the id field's input through a fresh SqlColumn,
                            // so a key changed in the form is what endModify receives.
                            if (uniqidfield != null)
                            {
                                //
                                //
                                infi = getInputField(DBOModel.getNameOfUniqIDField());

                                //
                                //
                                column = new SqlColumn(uniqidfield);

                                //
                                //
                                SqlClient.SetNewValue(column, infi);
                                
                                //
                                //
                                // Can be new code dedicated to the new record
                                //
                                recordid = column.NewValue;
                            }

                            //
                            //
                            DBField uniqnamefield = DBOModel.getUniqNameField();
                            // The unique name is read the same way and passed on as its new string
                            // value.
                            if (uniqnamefield != null)
                            {
                                //
                                //
                                infi = getInputField(DBOModel.getNameOfUniqNameField());

                                //
                                //
                                column = new SqlColumn(uniqnamefield);

                                //
                                //
                                SqlClient.SetNewValue(column, infi);
                                
                                //
                                //
                                recorduniqname = column.NewStringValue;
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        //
                        //
                        App.getAssistant()
                            .normalAppErrorWT(getParentComponent(), "Módosított adat megjelenítése nem sikerült.", e);
                    }
                    
                    //
                    //
                    manager.endModify(ok, recordid, recorduniqname);
                }
            };

        
        //
        //
        COUNT_OF_RECORD_UPDATING++;

        //
        //
        StringBuffer sb = new StringBuffer();
        sb.append(getClass().getName());
        sb.append(": RecordUpdater(");
        sb.append(COUNT_OF_RECORD_UPDATING);
        sb.append(")");
        Thread thread = new Thread(r, sb.toString());
        thread.start();
    }

    
    //
    //
    // Modify Record
    //
    void modifyRecord(final Object id, final String uniqname, final SchemaManager_2 manager)
    {
        //
        //
        final AppAssistant ass = App.getAssistant();
        // Same as the LayerManager form, reporting to the SchemaManager_2 instead.
        Runnable r =
            new Runnable()
            {
                public void run()
                {
                    boolean ok;

                    //
                    //
                    ass.waitMessage("Adat módosítása ...");
                    ass.setWaitCursor();
                    ok = modifyRecord(id, uniqname);
                    ass.clearWaitMessage();
                    ass.setNormalCursor();

                    //
                    //
                    Object recordid = id;
                    String recorduniqname = uniqname;

                    //
                    //
                    try
                    {
                        //
                        //
                        if (ok)
                        {
                            //
                            //
                            InputField infi = null;
                            SqlColumn column = null;

                            //
                            //
                            DBField uniqidfield = DBOModel.getUniqIDField();
                            if (uniqidfield != null)
                            {
                                //
                                //
                                infi = getInputField(DBOModel.getNameOfUniqIDField());

                                //
                                //
                                column = new SqlColumn(uniqidfield);

                                //
                                //
                                SqlClient.SetNewValue(column, infi);
                                
                                //
                                //
                                // Can be new code dedicated to the new record
                                //
                                recordid = column.NewValue;
                            }

                            //
                            //
                            DBField uniqnamefield = DBOModel.getUniqNameField();
                            if (uniqnamefield != null)
                            {
                                //
                                //
                                infi = getInputField(DBOModel.getNameOfUniqNameField());

                                //
                                //
                                column = new SqlColumn(uniqnamefield);

                                //
                                //
                                SqlClient.SetNewValue(column, infi);
                                
                                //
                                //
                                recorduniqname = column.NewStringValue;
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        //
                        //
                        App.getAssistant()
                            .normalAppErrorWT(getParentComponent(), "Módosított adat megjelenítése nem sikerült.", e);
                    }
                    
                    //
                    //
                    manager.endModify(ok, recordid, recorduniqname);
                }
            };

        
        //
        //
        COUNT_OF_RECORD_UPDATING++;

        //
        //
        StringBuffer sb = new StringBuffer();
        sb.append(getClass().getName());
        sb.append(": RecordUpdater(");
        sb.append(COUNT_OF_RECORD_UPDATING);
        sb.append(")");
        Thread thread = new Thread(r, sb.toString());
        thread.start();
    }


    //
    //
    // Start auto thread on open for new
    //
    public void startNew(final int action)
    {
        //
        //
        Runnable r =
            new Runnable()
            {
                // On a new thread, applies defaults without zero codes for this action, then
                // starts auto fill and the duplicate check with no id.
                public void run()
                {
                    //
                    //
                    loadWithDefaultValues(false, action);
                    
                    //
                    //
                    startAutoFillThread(action, null);
                    startAutoDupCheckThread(action, null);
                }
            };
        Thread thread = new Thread(r, "StartNew");
        thread.start();
    }

    
    //
    //
    // New Record
    //
    synchronized boolean newRecord()
    {
        //
        //
        boolean ok = false;

        //
        //
        AppAssistant ass = App.getAssistant();

        //
        //
        try
        {
            //
            //
            String s1 = new String();
            // The duplicate check runs for operation 1 with no id. The validation steps and their
            // order are those of modifyRecord, but the message goes to an error dialog with no
            // parent component.
            String s2 = validateForEmpty();
            String s3 = AutoDupCheckThread.checkAll(1, null);
            String s4 = ValidateFactory.FillAndValidateAll(this);

            //
            //
            String errormessage = concatErrorMessages(s1, s2, s3, s4);

            //
            //
            if (!UTIL_.Empty(errormessage))
            {
                //
                //
                App.getAssistant().normalAppError(null, errormessage, null);

                //
                //
                return false;
            }
    
            //
            //
            stopAction(1);
            
            //
            //
            storeDataFromInputFieldsToCurrentRecord();

            //
            //
            checkByBusinessLogicsOnOperation(SqlUtils.OPERATION_NEW);

            
            //
            //
            SqlCommandSet commandset = DBOModel.createCommandSetForOperation(SqlUtils.OPERATION_NEW, CurrentRecord, Database);

            //
            //
            Vector v = Database.doCommands(commandset);
            SqlResult result = (SqlResult)v.elementAt(0);
            // LastUniqID is reset before the result is read, so -99 marks any insert that did not
            // report exactly one row.
            LastUniqID = -99;
            // Only RecNO 1 counts as success; any other count, more rows included, is a failure
            // here, unlike in modify and delete.
            if (result.RecNO == 1)
            {
                //
                //
                ok = true;

                //
                //
                LastUniqID = result.LastUniqID;
            }
            else
            {
                //
                //
                ok = false;
                
                //
                //
                ass.normalAppErrorWT(getParentComponent(), "Adat felvétele nem sikerült.", null);
            }
        }
        catch (NormalAppAlertException nale)
        {
            //
            //
            ass.normalAppAlert(getParentComponent(), nale.getMessage());
        }
        catch (Exception e)
        {
            //
            //
            ass.normalAppErrorWT(getParentComponent(), "Adat felvétele nem sikerült.", e);
        }
        
        //
        //
        return ok;
    }
    
    
    //
    //
    // Insert new Record
    //
    void newRecord(final LayerManager manager)
    {
        //
        //
        final AppAssistant ass = App.getAssistant();
        // Runs the insert on a new thread and hands endNew an id built from LastUniqID, plus the
        // unique name read from the form.
        Runnable r =
            new Runnable()
            {
                public void run()
                {
                    //
                    //
                    ass.waitMessage("Új adat felvétele ...");
                    ass.setWaitCursor();
                    boolean ok = false;

                    //
                    //
                    try
                    {
                        //
                        //
                        ok = newRecord();
                        
                        //
                        //
                        Object recordid = null;
                        String recorduniqname = null;
                        
                        //
                        //
                        if (ok && LastUniqID > 0)
                        {
                            //
                            // If uniqid field is defined then use lastuniqid
                            //
                            DBField uniqidfield = DBOModel.getUniqIDField();
                            // An id is built only on success with a positive LastUniqID; otherwise
                            // recordid stays null, e.g. LastUniqID -99 after a failed insert.
                            if (uniqidfield != null)
                            {
                                //
                                //
                                String s = new String("" + LastUniqID);
                                // The decimal text, e.g. "42" for 42, is turned into an object of
                                // the id field's type.
                                recordid = UTIL_O.CreateObject(uniqidfield, s);
                            }
    
                            //
                            //
                            DBField uniqnamefield = DBOModel.getUniqNameField();
                            if (uniqnamefield != null)
                            {
                                //
                                //
                                SqlColumn column = new SqlColumn(uniqnamefield);
                                // The unique name is read from its input field, since the insert
                                // result carries only the id.
                                InputField infi = getInputField(column.getFQName());

                                //
                                //
                                SqlClient.SetNewValue(column, infi);
    
                                //
                                //
                                recorduniqname = column.NewStringValue;
                            }
                        }

                        //
                        //
                        ass.clearWaitMessage();
                        ass.setNormalCursor();

                        //
                        //
                        manager.endNew(ok, recordid, recorduniqname);
                    }
                    catch(Exception e)
                    {
                        //
                        //
                        App.getAssistant()
                            .normalAppErrorWT(getParentComponent(), "Új adat megjelenítése nem sikerült.", e);
                    }
                }
            };
            
        //
        //
        COUNT_OF_RECORD_INSERTING++;

        //
        //
        StringBuffer sb = new StringBuffer();
        sb.append(getClass().getName());
        sb.append(": RecordInserter(");
        sb.append(COUNT_OF_RECORD_INSERTING);
        sb.append(")");
        Thread thread = new Thread(r, sb.toString());
        thread.start();
    }

    
    //
    //
    // Insert new Record
    //
    void newRecord(final SchemaManager_2 manager)
    {
        //
        //
        final AppAssistant ass = App.getAssistant();
        // Same as the LayerManager form, reporting to the SchemaManager_2 instead.
        Runnable r =
            new Runnable()
            {
                public void run()
                {
                    //
                    //
                    ass.waitMessage("Új adat felvétele ...");
                    ass.setWaitCursor();
                    boolean ok = false;

                    //
                    //
                    try
                    {
                        //
                        //
                        ok = newRecord();
                        
                        //
                        //
                        Object recordid = null;
                        String recorduniqname = null;
                        
                        //
                        //
                        if (ok && LastUniqID > 0)
                        {
                            //
                            // If uniqid field is defined then use lastuniqid
                            //
                            DBField uniqidfield = DBOModel.getUniqIDField();
                            if (uniqidfield != null)
                            {
                                //
                                //
                                String s = new String("" + LastUniqID);
                                recordid = UTIL_O.CreateObject(uniqidfield, s);
                            }
    
                            //
                            //
                            DBField uniqnamefield = DBOModel.getUniqNameField();
                            if (uniqnamefield != null)
                            {
                                //
                                //
                                SqlColumn column = new SqlColumn(uniqnamefield);
                                InputField infi = getInputField(column.getFQName());

                                //
                                //
                                SqlClient.SetNewValue(column, infi);
    
                                //
                                //
                                recorduniqname = column.NewStringValue;
                            }
                        }

                        //
                        //
                        ass.clearWaitMessage();
                        ass.setNormalCursor();

                        //
                        //
                        manager.endNew(ok, recordid, recorduniqname);
                    }
                    catch(Exception e)
                    {
                        //
                        //
                        App.getAssistant()
                            .normalAppErrorWT(getParentComponent(), "Új adat megjelenítése nem sikerült.", e);
                    }
                }
            };
            
        //
        //
        COUNT_OF_RECORD_INSERTING++;

        //
        //
        StringBuffer sb = new StringBuffer();
        sb.append(getClass().getName());
        sb.append(": RecordInserter(");
        sb.append(COUNT_OF_RECORD_INSERTING);
        sb.append(")");
        Thread thread = new Thread(r, sb.toString());
        thread.start();
    }

    
    
    //
    //
    // Delete Record
    //
    synchronized boolean deleteRecord(Object id, String uniqname)
    {
        //
        //
        boolean ok = false;

        //
        //
        AppAssistant ass = App.getAssistant();

        // Deleting runs no required-field or duplicate validation. The fields are still copied
        // into CurrentRecord, because the checkers and the delete command are built from it.
        try
        {
            //
            //
            storeDataFromInputFieldsToCurrentRecord();

            //
            //
            checkByBusinessLogicsOnOperation(SqlUtils.OPERATION_DELETE);
            
            //
            //
            SqlCommandSet commandset = DBOModel.createCommandSetForOperation(SqlUtils.OPERATION_DELETE, CurrentRecord, Database);

            //
            //
            Vector v = Database.doCommands(commandset);
            SqlResult result = (SqlResult)v.elementAt(0);
            // As in modify, one or more affected rows counts as success, and several rows also
            // show a count message.
            if (result.RecNO == 1)
            {
                //
                //
                ok = true;
            }
            else if (result.RecNO > 1)
            {
                //
                //
                ok = true;

                //
                //
                Object[] args = new Object[1];
                args[0] = "" + result.RecNO;
                String s = ass.translateIt("Törölt tételek száma: {0}", args);
                ass.normalAppMessage(getParentComponent(), s);
            }
            else
            {
                //
                //
                ok = false;
                
                //
                //
                ass.normalAppErrorWT(getParentComponent(), "Adat törlése nem sikerült.", null);
            }
        }
        catch (NormalAppAlertException nale)
        {
            //
            //
            ass.normalAppAlert(getParentComponent(), nale.getMessage());
        }
        catch (Exception e)
        {
            //
            //
            ass.normalAppErrorWT(getParentComponent(), "Adat törlése nem sikerült.", e);
        }
        
        //
        //
        return ok;
    }
    
    
    //
    //
    // Delete Record
    //
    void deleteRecord(final Object id, final String uniqname, final LayerManager manager)
    {
        //
        //
        final AppAssistant ass = App.getAssistant();
        // Runs the delete on a new thread and passes only ok to endDelete.
        Runnable r =
            new Runnable()
            {
                public void run()
                {
                    //
                    //
                    ass.waitMessage("Adat törlése ...");
                    ass.setWaitCursor();
                    boolean ok;
                    ok = deleteRecord(id, uniqname);
                    ass.clearWaitMessage();
                    ass.setNormalCursor();

		    //
		    //
		    manager.endDelete(ok);
                }
            };
            
        //
        //
        COUNT_OF_RECORD_DELETING++;

        //
        //
        StringBuffer sb = new StringBuffer();
        sb.append(getClass().getName());
        sb.append(": RecordDeleter(");
        sb.append(COUNT_OF_RECORD_DELETING);
        sb.append(")");
        Thread thread = new Thread(r, sb.toString());
        thread.start();
    }

    
    //
    //
    // Delete Record
    //
    void deleteRecord(final Object id, final String uniqname, final SchemaManager_2 manager)
    {
        //
        //
        final AppAssistant ass = App.getAssistant();
        // Same as the LayerManager form, reporting to the SchemaManager_2 instead.
        Runnable r =
            new Runnable()
            {
                public void run()
                {
                    //
                    //
                    ass.waitMessage("Adat törlése ...");
                    ass.setWaitCursor();
                    boolean ok;
                    ok = deleteRecord(id, uniqname);
                    ass.clearWaitMessage();
                    ass.setNormalCursor();

		    //
		    //
		    manager.endDelete(ok);
                }
            };
            
        //
        //
        COUNT_OF_RECORD_DELETING++;

        //
        //
        StringBuffer sb = new StringBuffer();
        sb.append(getClass().getName());
        sb.append(": RecordDeleter(");
        sb.append(COUNT_OF_RECORD_DELETING);
        sb.append(")");
        Thread thread = new Thread(r, sb.toString());
        thread.start();
    }
    
    
    
    //
    // Move data from InputFields on panel to lower level CurrentRecord
    //
    private void storeDataFromInputFieldsToCurrentRecord()
    throws Exception
    {
        //
        //
        if (CurrentRecord == null)
        {
            //
            //
            CurrentRecord = DBOModel.createEmptyRecord();
        }
            
        //
        //
        String fieldname = "";
        // A null CurrentRecord, e.g. before a first insert, is first replaced by an empty record
        // from the model, so every column of that record gets a value.
        SqlColumn column;
        int k = 0;
        
        try
        {
            //
            //
            Enumeration enu = CurrentRecord.elements();
            // CurrentRecord drives the copy, so only its columns are updated, each from the input
            // field with the same name.
            while (enu.hasMoreElements())
            {
                //
                //
                column = (SqlColumn)enu.nextElement();

                //
                //
                fieldname = column.getFQName();
                // An unknown field throws here and is rethrown as a SqlException naming the field.
                // Any column whose name contains ModByUser takes the login user code instead of
                // its field's text.
                InputField infi = getInputField(fieldname);
                
                //
                //
                if (fieldname.indexOf("ModByUser") != -1)
                {
                    //
                    //
                    int loginusercode = App.getLoginUserCode();

                    //
                    //
                    column.setNewValue(new Integer(loginusercode));
                }
                else
                {
                    //
                    //
                    SqlClient.SetNewValue(column, infi);
                }

                //
                //
                column = CurrentRecord.getByFQName(fieldname);
            }
        }
        catch (Exception e)
        {
            //
            //
            SqlError err =
                new SqlError
                    (
                        "fieldname",
                        "Problem with field: " + fieldname
                    );
            
            //
            //
            throw new SqlException(err, e);
        }
    }
    
    
    //
    // Stop auto threads for the action
    //
    public void stopAction(int action)
    {
        //
        //
        if (AutoDupCheckThread.isRunning())
        {
            //
            //
            AutoDupCheckThread.shutDown();
            
            //
            //
            do
            {
                // Each running helper is asked to shut down and then polled every 100 ms with no
                // time limit, so the caller blocks until both helpers have stopped.
                try
                {
                    Thread.sleep(100L);
                }
                catch(InterruptedException e) {}
            }
            while (AutoDupCheckThread.isRunning());
        }

        //
        //
        if (AutoFillThread.isRunning())
        {
            //
            //
            AutoFillThread.shutDown();
            
            //
            //
            do
            {
                try
                {
                    Thread.sleep(100L);
                }
                catch(InterruptedException e) {}
            }
            while (AutoFillThread.isRunning());
        }
    }
    
    
    //
    //
    // Concatenate non-empty error messages
    //
    private String concatErrorMessages(String s1, String s2, String s3, String s4)
    {
        //
        //
        StringBuffer errormessage = new StringBuffer();
        
        //
        //
        errormessage.append(s1);
        
        //
        //
        if (!UTIL_.Empty(s2))
        {
            //
            //
            if (!UTIL_.Empty(errormessage))
            {
                // Non-empty parts are joined with a blank line between them, e.g. empty, A, empty,
                // B gives A, two line breaks, then B.
                errormessage.append(UTIL_.CRLF);
                errormessage.append(UTIL_.CRLF);
            }
            errormessage.append(s2);
        }

        //
        //
        if (!UTIL_.Empty(s3))
        {
            //
            //
            if (!UTIL_.Empty(errormessage))
            {
                errormessage.append(UTIL_.CRLF);
                errormessage.append(UTIL_.CRLF);
            }
            errormessage.append(s3);
        }

        //
        //
        if (!UTIL_.Empty(s4))
        {
            //
            //
            if (!UTIL_.Empty(errormessage))
            {
                errormessage.append(UTIL_.CRLF);
                errormessage.append(UTIL_.CRLF);
            }
            errormessage.append(s4);
        }
            
        //
        //
        return errormessage.toString();
    }
    
    
    //
    //
    // Offers a SQL query model
    //
    public SqlQueryModel newSqlQueryModel()
    {
        //
        //
        return SqlQueryModel.newInstance(Database.getServerType());
    }
    
    
    //
    //
    // doDatabaseCommands
    //
    public Vector doDatabaseCommands(SqlCommandSet commandset)
    throws SqlException
    {
        //
        //
        Vector v = null;
        
        //
        //
        SqlException sqe = null;
        
        //
        //
	waitToLockSuccess("doDatabaseCommands");

        //
        //
        try
        {
            //
            //
            v = Database.doCommands(commandset);
        }
        catch(SqlException e)
        {
            //
            //
            sqe = e;
        }
        catch(Throwable t)
        {
            //
            //
            Util.RunError(t);
        }
        
	//
	//
	unlock();
        
        //
        //
        if (sqe != null)
        {
            //
            //
            throw sqe;
        }
        
        //
        //
        return v;
        
    }
    

    //
    //
    // Is Simple Model
    //
    public boolean isSimpleModel()
    {
        //
        //
        return DBOModel.isSimpleModel();
    }
    
    
    //
    //
    // Is ViewModel
    //
    public boolean isViewModel()
    {
        //
        //
        return DBOModel.isViewModel();
    }
    
    
    //
    //
    // Is Flex Model
    //
    public boolean isFlexModel()
    {
        //
        //
        return DBOModel.isFlexModel();
    }
    
    
    //
    //
    // Get the object code of the model
    //
    public String getObjectName()
    {
        //
        //
        return ObjectName;
    }
    
    
    
    //
    //
    //
    public DataPanel getDataPanel()
    {
        //
        //
        return DataPanel;
    }
    
    
    //
    //
    //
    public JComponent getParentComponent()
    {
        //
        //
        return ParentComponent;
    }
    
    
    //
    //
    //
    public AppAssistant getAssistant()
    {
        //
        //
        return App.getAssistant();
    }
    
    
    //
    //
    // Check if a field is a related field
    //
    public boolean isRelatedField(DBField dbfield)
    {
        //
        //
        return isRelatedField(dbfield.getFQName());
    }
    
    
    //
    //
    // Check if a field is a related field
    //
    public boolean isRelatedField(String fqfieldname)
    {
        //
        //
        boolean isrelated = false;

        //
        //
        DoubleField doublefield = null;

        //
        //
        if (fqfieldname.indexOf("__") != -1)
        {
            //
            //
            isrelated = true;

            //
            //
            fqfieldname = UTIL_Text.Replace(fqfieldname, "__", "");
        }
        
        //
        //
        doublefield = (DoubleField)RelatedCodeFieldsMap.get(fqfieldname);
        // A double underscore alone makes a name related. Otherwise a name is related only when it
        // is a DoubleField key, e.g. T.C with a pair is related and a plain T.D is not.
        if (doublefield != null)
        {
            //
            //
            isrelated = true;
        }
        
        //
        //
        return isrelated;
    }
    
    
    //
    //
    // Revive
    //
    public void revive(JDBC database)
    {
        //
        //
        Database = database;
    }
    
    
    //
    //
    // Get database
    //
    JDBC getDatabase()
    {
        //
        //
        return Database;
    }
    
    
    //
    //
    // Get name
    //
    public String getName()
    {
        //
        //
        return getDBOModel().getDboName();
    }

    
    //
    //
    // Never null
    //
    public SqlColumnSet getCurrentRecord()
    {
        //
        //
        if (CurrentRecord == null)
        {
            //
            //
            CurrentRecord = DBOModel.createEmptyRecord();
        }

        //
        //
        return CurrentRecord;
    }

    
    //
    //
    // Wait for current record
    //
    public SqlColumnSet waitForCurrentRecord()
    {
        //
        //
        boolean ok = false;

        //
        //
        while (!ok)
        {
            //
            //
            synchronized (getLock())
            {
                //
                // ok = when not during record loading
                //
                ok = !RecordLoading;
            }
            
            //
            //
            if (!ok)
            {
                //
                //
                UTIL_.LittleSleep(SLEEP_DURING_COMMAND);
            }
        }
        
        //
        //
        return getCurrentRecord();
    }

    

    //
    //
    // Start autoDupCheck thread
    //
    public void startAutoDupCheckThread(int opertype, Object id)
    {
        //
        // The GUI must be redisplayed first
        //
        UTIL_.LittleSleep(50);
        
        //
        //
        boolean ok = false;

        //
        //
        while (!ok)
        {
            //
            //
            synchronized (getLock())
            {
                //
                // ok = when not during record loading
                //
                ok = !RecordLoading;
            }
            
            //
            //
            if (!ok)
            {
                //
                //
                UTIL_.LittleSleep(SLEEP_DURING_COMMAND);
            }
        }
        
        //
        //
        waitToLockSuccess("startAutoDupCheckThread");
        
        //
        //
        AutoDupCheckThread.start(opertype, id, false);
        
        //
        //
        unlock();
    }
    

    //
    //
    // Start autofill thread
    //
    public void startAutoFillThread(int opertype, Object id)
    {
        //
        // The GUI must be redisplayed first
        //
        UTIL_.LittleSleep(50);
        
        //
        //
        boolean ok = false;

        //
        //
        while (!ok)
        {
            //
            //
            synchronized (getLock())
            {
                //
                //
                ok = !RecordLoading;
            }
            
            //
            //
            if (!ok)
            {
                //
                //
                UTIL_.LittleSleep(SLEEP_DURING_COMMAND);
            }
        }

        //
        //
        waitToLockSuccess("startAutoFillThread");
        
        //
        //
        AutoFillThread.start(opertype, id, false);
        
        //
        //
        unlock();
    }
    
    
    //
    //
    // fillAll
    //
    public boolean fillAll(int action, Object recordid)
    throws Exception
    {
        //
        //
        return AutoFillThread.fillAll(action, recordid);
    }
    
    
    //
    //
    // Check all 
    //
    public String checkAll(int action, Object recordid)
    throws Exception
    {
        //
        //
        return AutoDupCheckThread.checkAll(action, recordid);
    }
    
    
    //
    //
    // Check by business logics on operation
    //
    private void checkByBusinessLogicsOnOperation(int type)
    throws NormalAppAlertException
    {
        //
        //
        BusinessLogicChecker checker;
        // Every checker runs for the operation in list order, and an unknown operation type runs
        // none. The first NormalAppAlertException stops the remaining checkers and the save, and
        // the calling method shows its message.
        int n = BuLoCheckers.size();
        for (int i=0; i<n; i++)
        {
            //
            //
            checker = (BusinessLogicChecker)BuLoCheckers.elementAt(i);
            
            //
            //
            if (type == SqlUtils.OPERATION_NEW)
            {
                //
                //
                checker.checkOnNew
                (
                    Database,
                    CurrentRecord,
                    App.getAssistant(),
                    this
                );
            }
            else if (type == SqlUtils.OPERATION_MODIFY)
            {
                //
                //
                checker.checkOnModify
                (
                    Database,
                    CurrentRecord,
                    App.getAssistant(),
                    this
                );
            }
            else if (type == SqlUtils.OPERATION_DELETE)
            {
                //
                //
                checker.checkOnDelete
                (
                    Database,
                    CurrentRecord,
                    App.getAssistant(),
                    this
                );
            }
        }
    }
        

    
    //
    //
    // UI
    //
    public String toString()
    {
        //
        //
        StringBuffer sb = new StringBuffer();
        
        //
        //
        sb.append("{InputManager: ");
        // The text is the model's formatted string inside braces, tagged InputManager.
        sb.append(getDBOModel().toFormattedString());
        sb.append("}");
        
        //
        //
        return sb.toString();
    }
    
    
    
    //
    //
    // Locking
    //
    class LO
    {
        //
        //
        private boolean Locked = false;
        
        //
        //
        private String LockedBy;

        
        //
        //
        LO()
        {
            //
            //
            Locked = false;
            // An LO starts unlocked with no owner, the same values the field initialisers give.
            LockedBy = null;
        }
        
        //
        //
        synchronized void lock(String callername)
        {
            //
            //
            Locked = true;
            // Sets the flag without checking it first, so only waitToLockSuccess, which checks
            // under the same monitor, gives one caller exclusive use.
            LockedBy = callername;
        }

        //
        //
        synchronized void unlock()
        {
            //
            //
            Locked = false;
            // Clears the flag no matter which caller set it; the stored name is not compared.
            LockedBy = null;
        }
        
        //
        //
        synchronized boolean isLocked()
        {
            //
            //
            return Locked;
        }
        
        //
        //
        synchronized String getLockedBy()
        {
            //
            //
            return LockedBy;
        }
    }
    
    
    //
    //
    // Return Lock object
    //
    public final Object getLock()
    {
        //
        //
        return Lock;
    }
    
    
    //
    //
    // Lock
    //
    public final void lock(String callername)
    {
        //
        //
        ((LO)Lock).lock(callername);
        
        //
        //
        if (LockLogEnabled)
        {
            //
            //
            Util.Out("§ +++++ LOCKED   by " + callername + " on thread " + Thread.currentThread().getName());
        }
    }
    
    //
    //
    // Unlock
    //
    public final void unlock()
    {
        //
        //
        String callername = getLockedBy();
        
        //
        //
        ((LO)Lock).unlock();
        
        //
        //
        if (LockLogEnabled)
        {
            //
            //
            Util.Out("§ +++++ UNLOCKED by " + callername + " on thread " + Thread.currentThread().getName());
        }
    }
    
    //
    //
    // Is locked
    //
    public final boolean isLocked()
    {
        //
        //
        return ((LO)Lock).isLocked();
    }
    
    //
    //
    // Locked by
    //
    public final String getLockedBy()
    {
        //
        //
        return ((LO)Lock).getLockedBy();
    }
    
    //
    //
    // Wait until locking gets success
    //
    public final void waitToLockSuccess(String callername)
    {
        //
        //
        StringBuffer sb = new StringBuffer();

        //
        //
        boolean ok=false;
        
        //
        //
        synchronized (getLock())
        {
            // The check and the lock happen inside one synchronized block on the LO, so two
            // threads cannot both find it free and both take it.
            if (!isLocked())
            {
                //
                //
                lock(callername);
                ok = true;
            }
        }
        // When the lock is taken, the retry loop sleeps 100 ms between tries with no time limit.
        // The lock is not reentrant, so a thread that already holds it and calls this again waits
        // forever.
        if (!ok)
        {
            //
            //
            while (!ok)
            {
                //
                //
                if (WaitLogEnabled)
                {
                    //
                    //
                    sb.setLength(0);
                    // When WaitLogEnabled is set, every retry logs the caller, the thread and the
                    // current holder.
                    sb.append("waitToLockSuccess ");
                    sb.append("for ");
                    sb.append(callername);
                    sb.append(" ");
                    sb.append("on thread (");
                    sb.append(Thread.currentThread().getName());
                    sb.append(")");
                    sb.append(" current lock holds by ");
                    sb.append(getLockedBy());

                    //
                    //
                    Util.Out("InputManager", sb.toString());
                }

                //
                //
                UTIL_.LittleSleep(SLEEP_DURING_COMMAND);
                
                //
                //
                synchronized (getLock())
                {
                    // The same check-and-set as above, repeated after each sleep.
                    ok = !isLocked();
                    if (ok)
                    {
                        //
                        //
                        lock(callername);
                    }
                }
            }
        }
    }

    //
    //
    // END Locking
    //
}
