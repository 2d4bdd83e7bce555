package telvilia.dat;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.FocusEvent;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import telvilia.ext.Callback;
import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.gui.ButtonPanelOCwithNonVisibleComp;
import telvilia.gui.InputField;
import telvilia.gui.LinePanel;
import telvilia.gui.RowPanel;
import telvilia.gui.SearchPanel;
import telvilia.gui.TabPanel;
import telvilia.sql.DBField;
import telvilia.sql.DBOModel;
import telvilia.sql.JDBC;
import telvilia.sql.SqlColumn;
import telvilia.sql.SqlColumnSet;
import telvilia.sql.SqlException;
import telvilia.sql.User;
import telvilia.sql.VisualField;
import telvilia.util.UTIL_;

public class DataPanel extends JPanel implements Callback{

/**
 * Fired with the fully qualified name of the field that has just gained focus.
 */
public static final String FOCUSED_FIELD_NAME_PROPERTY = "FocusedFieldNameProperty";
public static final String MENU_MANAGER_TAB_CHANGED_PROPERTY = "MenuManagerTabChangedProperty";


protected String ObjectName;
protected Properties Params;
protected InputManager InputManager;
protected String FocusedFieldName;

protected SchemaManager Manager;
protected JTabbedPane TabPanel;

protected Object DataPanelLock= new Object();

protected boolean ReadOnly;
protected Object LastKnownUniqID;
protected String LastKnownUniqName;


protected DataPanel() {
    super(new BorderLayout());
}//protected DataPanel() {
public DataPanel(String objectname, App app, JDBC database, DBOModel dbomodel, Properties params, SchemaManager schemamanager)
    throws Exception
{
    this();

    // objectname must not be null, since new String(null) throws.
    this.ObjectName= new String(objectname);
    this.Params= params;
    this.FocusedFieldName= new String();
    this.Manager= schemamanager;

    // The InputManager must exist before createGUI, which reads its model and input fields.
    this.InputManager= new InputManager(this, objectname, app, database, dbomodel, params);

    // Read-only unless the ReadOnly parameter is "false" in any letter case; a missing or other
    // value keeps it read-only.
    this.ReadOnly= true;
    String readonly= params.getProperty("ReadOnly");
    if(readonly != null && readonly.equalsIgnoreCase("false")) {
        this.ReadOnly= false;
    }//if(readonly != null && readonly.equalsIgnoreCase("false")) {

    this.createGUI();

    // Registered only after all fields have been placed.
    InputManager.confideCallback("DataPanel", this);
}//public DataPanel(String objectname, App app, JDBC database, DBOModel dbomodel, Properties params, SchemaManager schemamanager) {


protected void createGUI() {
    try {
        createTabPanel();
        createGUI2();

        // Every field starts non-editable whatever ReadOnly says; editing is switched on later
        // through doSetEditableAll.
        getInputManager().setEditableAll(false);

        assembleGUI();

        this.revalidate();
        this.repaint();
    }
    catch(Exception e) {
        // Errors are shown rather than thrown, so the constructor completes even when the layout
        // fails.
        this.getInputManager().App.getAssistant().errorWindow(this, e);
    }
}//protected void createGUI() {
protected void createGUI2()
    throws Exception
{

    /*nothing here for now*/

}//protected void createGUI2() {

protected void createTabPanel()
    throws Exception
{
    int tabcount= getInputManager().DBOModel.getCountOfTabs();

    this.TabPanel= new TabPanel(this.getInputManager().App);

    // Tabs are numbered from 1 in the model.
    for(int i=1;i<=tabcount;i++){

        String title= getInputManager().DBOModel.getLabelOfTabPanel(i);
        RowPanel panel= new RowPanel(10,5,20, 20);
        panel.setName("RowPanel on TAB "+i);

        this.TabPanel.addTab(title, panel);
    }//for(int i=1;i<=tabcount;i++){

    // create the middle panel components
    Vector v= getInputManager().getFieldNamesInOrderVector();
    // Names of fields already placed, shared with addItem and getPanelsForTabAndLine.
    SortedMap readyfields= new TreeMap();

    int n= v.size();
    for (int i= 0; i < n; i++) { //iterate through fields
        String fqfieldname = (String)v.elementAt(i);

        VisualField visualfield= getInputManager().getVisualField(fqfieldname);
        // Fields with TabNO or InputOrder 0 are shown on no tab.
        if(visualfield.TabNO == 0 || visualfield.InputOrder == 0) {
            continue;
        }//if(visualfield.TabNO == 0 || visualfield.InputOrder == 0) {

        // TabNO counts from 1 while tab indexes count from 0, so TabNO 3 lands on index 2. A TabNO
        // above the tab count makes getComponentAt throw. createGUI then shows that in its error
        // window and lays out no further fields.
        int tabno= visualfield.TabNO - 1;
        RowPanel rowpanel= (RowPanel)TabPanel.getComponentAt(tabno); /*every tab holds a RowPanel*/
        this.addItem(visualfield, rowpanel, readyfields, getInputManager());


    }//for (int i = 0; i< v.size(); i++) {

}//protected void createTabPanel() {

protected void assembleGUI() {

    this.setLayout(new BorderLayout());

    this.add(this.TabPanel, BorderLayout.CENTER);

}//protected void assembleGUI() {

/**
 * This and the layer manager passes below need a SchemaManager. Without one, getLayerManager
 * returns null and they throw NullPointerException.
 */
protected void removeButtonPanel() {

    this.getLayerManager().DataOn.remove(this.getLayerManager().DataOn.ButtonPanel);

}//protected void removeButtonPanel() {
protected ButtonPanelOCwithNonVisibleComp getButtonPanel() {

    return this.getLayerManager().DataOn.ButtonPanel;
}//protected ButtonPanelOCwithNonVisibleComp getButtonPanel() {

/**
 * These read the SchemaManager helper's Params, not the Params field given to the constructor.
 * doResetGUI and finishInitLayer read that field instead.
 */
protected Properties getParams() {
    if(this.Manager != null) {
        return this.Manager.Helper.Params;
    }//if(this.Manager != null) {
    return null;
}//protected Properties getParams() {
public String getParam(String paramname) {
    if(this.Manager != null) {
        return this.Manager.Helper.Params.getProperty(paramname);
    }//if(this.Manager != null) {
    return null;
}//public String getParam(String paramname) {
public String getParam(String paramname, String defaultvalue) {
    if(this.Manager != null) {
        return this.Manager.Helper.Params.getProperty(paramname, defaultvalue);
    }//if(this.Manager != null) {
    return defaultvalue;
}//public String getParam(String paramname, String defaultvalue) {

protected String getFocusedFieldName() {
    return this.FocusedFieldName;
}//protected String getFocusedFieldName() {

protected void addItem(VisualField visualfield, RowPanel rowpanel, SortedMap readyfields, InputManager im) {

    JComponent left= null;
    JComponent right= null;

    boolean todo= false;

    String fqfieldname= visualfield.getFQName();


    if(visualfield.TabNO == 0 || visualfield.InputOrder == 0) {
        return;
    }//if(visualfield.TabNO == 0 || visualfield.InputOrder == 0) {


    // readyfields is shared through the whole build, so a field already pulled onto an earlier
    // shared line is not placed a second time.
    if(readyfields.containsKey(fqfieldname)) {
        return;
    }//if(readyfields.containsKey(fqfieldname)) {
    else {
        todo= true;
    }

    if(todo && visualfield.LineNoNo == 0) {

        // With WithoutLabel this empty JLabel still takes the left column.
        JLabel label= new JLabel(); // the label for the given item
        if(!visualfield.WithoutLabel) {
          label.setText(visualfield.fieldCapitalLabel());
          label.setName(":LabelOf:"+fqfieldname);
        }//if(!visualfield.WithoutLabel) {

        JComponent comp= (JComponent)im.InputFieldsMap.get(fqfieldname);
        readyfields.put(fqfieldname, fqfieldname); //write to ready
        if(visualfield.IsLabelAfterField == false) {
            left= label;
            right= comp;
        }//if(visualfield.IsLabelAfterField == false) {
        else {

            JPanel line= new LinePanel();

            label.setText(visualfield.ForLabel);

            line.add(comp);
            line.add(label);

            // The empty label keeps the left column filled, so the line stays aligned with the
            // other rows.
            left= new JLabel();
            right= line;
        }//else if(visualfield.IsLabelAfterField == false) {

    }//if(visualfield.LineNoNo == 0) {

    else {
       // Fields that share a nonzero LineNoNo on the same tab all go on one row, placed where the
       // first of them is met. The 1-based TabNO is passed here, not the tab index.
       JComponent[] leftandright= getPanelsForTabAndLine(visualfield.TabNO, visualfield.LineNoNo, readyfields, im);
       left= (JLabel)leftandright[0];
       right= leftandright[1];
    }//if(visualfield.LineNoNo == 0) {


    // Both sides are null when the line yields no unplaced field, and then nothing is added to the
    // row.
    if(left != null) {
        rowpanel.addLeft(left);
    }//if(left != null) {
    if(right != null) {
        rowpanel.addRight(right);
    }//if(right != null) {

}//protected void addItem(VisualField visualfield, RowPanel rowpanel, SortedMap readyfields, InputManager im) {

protected JComponent[] getPanelsForTabAndLine(int tabno, int lineno, SortedMap readyfields, InputManager im) {
    JLabel left= null;
    JPanel right= null;

    boolean todo= false;
    Vector allnames= im.getFieldNamesInOrderVector();
    int n= allnames.size();

    Vector now= new Vector();

    try {
        for(int i=0;i<n;i++){
            String fqfieldname= (String)allnames.elementAt(i);
            VisualField vifi= im.getVisualField(fqfieldname);
            if(vifi.TabNO != tabno) {
               continue;
            }//if(vifi.TabNO != tabno) {
            if(vifi.LineNoNo != lineno) {
              continue;
            }//if(vifi.LineNoNo != lineno) {
            if(readyfields.containsKey(vifi.getFQName())) {
              continue;
            }//if(readyfields.containsKey(vifi.getFQName())) {
            now.addElement(vifi);
            readyfields.put(vifi.getFQName(), vifi.getFQName());
            todo= true;
        }//for(int i=0;i<n;i++){
    }//try {
    catch(SqlException sqe) {
        // The row is still built from the fields collected before the failure.
        this.getInputManager().App.getAssistant().errorWindow(this, sqe);
    }

    if(todo) {

        left= new JLabel();
        right= new LinePanel();

        int m= now.size();
        for(int j=0;j<m;j++){
          VisualField vifi= (VisualField)now.elementAt(j);

          JLabel label= null;

          // Only the first IsFirstLabel field on the line takes the left-hand label. Once that
          // label holds text, later IsFirstLabel fields fall through to inline labels. The field
          // that took the left label gets no inline label.
          if(vifi.IsFirstLabel && UTIL_.Empty(left.getText())) {
            left.setText(vifi.fieldCapitalLabel());
            left.setName(":LabelOf:"+vifi.getFQName());
          }//if(vifi.IsFirstLabel) {
          else {
            if(!vifi.WithoutLabel) {
                label= new JLabel(vifi.fieldCapitalLabel());
                label.setName(":LabelOf:"+vifi.getFQName());
                if(!vifi.IsLabelAfterField) {
                    right.add(label);
                }//if(!vifi.IsLabelAfterField) {
            }//if(vifi.WithoutLabel == false) {
          }//else if(vifi.IsFirstLabel) {

          InputField infi= (InputField)im.InputFieldsMap.get(vifi.getFQName());
          JComponent jc= (JComponent)infi;
          right.add("", jc);
          // A label after the field shows ForLabel instead of the capital label. With WithoutLabel
          // set, label stays null and no text follows the field.
          if(vifi.IsLabelAfterField && label!= null) {
                    label.setText(vifi.ForLabel);
                    right.add(label);
          }//if(vifi.IsLabelAfterField && label!= null) {

        }//for(int j=0;j<m;j++){

    }//if(todo) {

    JComponent[] retval= new JComponent[2];
    retval[0]= left;
    retval[1]= right;

    return retval;
}//protected JComponent[] getPanelsForTabAndLine(int tabno, int lineno, SortedMap readyfields, InputManager im) {

protected void doResetGUI() {
    try {
        int tabno= 0;

        String fqfieldname= (String)this.getInputManager().getFieldNamesInOrderVector().elementAt(0);
        InputField inputfield= getInputManager().getInputField(fqfieldname);
        VisualField vifi= getInputManager().getVisualField(fqfieldname);
        tabno= vifi.TabNO - 1;

        if(vifi.IsReadOnly) { /*look for the first editable field*/
            Vector v= this.getInputManager().getFieldNamesInOrderVector();
            int n= v.size();

            for(int i=0;i<n;i++) {
                fqfieldname= (String)v.elementAt(i);
                inputfield= getInputManager().getInputField(fqfieldname);
                vifi= getInputManager().getVisualField(fqfieldname);
                if(!vifi.IsReadOnly) {
                    tabno= vifi.TabNO - 1;
                    break;
                }//if(vifi.IsReadOnly == false) {
            }//for(int i=0;i<n;i++) {

        }//if(vifi.IsReadOnly) {

        // When no field is editable, the loop runs to the end. Focus then goes to the last field
        // while the tab stays that of the first field. An empty field list throws at elementAt(0)
        // and lands in the error window.
        this.TabPanel.setSelectedIndex(tabno);

        inputfield.requestFocus();
        // requestFocus only queues the change. A synthetic non-temporary FOCUS_GAINED is passed
        // straight to callback on this, so the tab switch and the focused-field property happen
        // now.
        FocusEvent focusevent= new FocusEvent(getInputManager().getInputFieldAsJComponent(fqfieldname), FocusEvent.FOCUS_GAINED, false);
        this.callback(2, "InputManager", focusevent);

        try {
            // DefaultTabNO is used as a 0-based index, unlike TabNO: "1" selects the second tab.
            // If it is missing, not a number or out of range, the exception is swallowed and the
            // tab chosen above stays.
            tabno= Integer.parseInt(this.Params.getProperty("DefaultTabNO"));
            this.TabPanel.setSelectedIndex(tabno);
        }
        catch(Exception e){}

    }//try {
    catch(Exception e) {
        this.getInputManager().App.getAssistant().errorWindow(this, e);
    }//catch(Exception e) {
}//protected void doResetGUI() {

/*callback implementers*/

public void callback(int flag, String desttab) {
    /*nothing here for now*/
}//public void callback(int flag, String desttab) {
public void callback(int flag, String desttab, Object param) {
    try {
        if(desttab.equals("InputManager")) {

            // param must be a FocusEvent here. Anything else throws ClassCastException, which the
            // outer catch shows in the error window.
            FocusEvent e= (FocusEvent)param;

            boolean continuee= true;

            // Temporary focus changes, such as moving to another window, are ignored.
            if(!e.isTemporary()) {
                Component comp= e.getComponent();
                String name= comp.getName();

                VisualField vifi= null;
                // The component name is looked up as a fully qualified field name. A lookup that
                // throws leaves vifi null, so the component is handled as a non-visual field.
                try {
                    vifi= getInputManager().getVisualField(name);
                }catch(Exception exc){}

                if(vifi != null) { //if(vifi != null) {

                    if(e.getID() == FocusEvent.FOCUS_GAINED) {
                        int requested= vifi.TabNO - 1;
                        int actual= this.TabPanel.getSelectedIndex();
                        if(requested != actual) {
                            try {
                              this.TabPanel.setSelectedIndex(requested);
                            }
                            catch(Exception exc) {
                              // If switching tabs throws, no property change is fired, but
                              // FocusedFieldName still moves to the new field.
                              continuee= false;
                            }//try {
                        }//if(requested != actual) {

                        if(e.getID() == FocusEvent.FOCUS_GAINED && continuee == true) {
                            // firePropertyChange sends nothing when old and new names are equal,
                            // so refocusing the same field is silent. Focused components must have
                            // a name, since new String(null) throws.
                            this.firePropertyChange(FOCUSED_FIELD_NAME_PROPERTY, new String(FocusedFieldName), new String(name));
                        }//if(e.getID() == FocusEvent.FOCUS_GAINED) {
                        FocusedFieldName= name;
                    }//if(e.getID() == FocusEvent.FOCUS_GAINED)
                    // actualize runs on both gain and loss of a visual field, always with the name
                    // of the field that last gained focus.
                    if(this.Manager != null) {
                        this.Manager.actualize(this.FocusedFieldName, this.getInputManager());
                    }//if(this.Manager != null) {

                }//if(vifi != null) { //if(vifi != null) {
                else if( e.getID() == FocusEvent.FOCUS_GAINED ) { //non visual fields
                    this.firePropertyChange(FOCUSED_FIELD_NAME_PROPERTY, new String(FocusedFieldName), new String(name));
                    FocusedFieldName= name;
                }//else if( e.getID() == FocusEvent.FOCUS_GAINED ) { //non visual fields
            }//if(!e.isTemporary()) {
        }//if(desttab.equals("InputManager")) {
        else if(desttab.equals("xxx")) {
        }
    }//try {
    catch(Exception e) {
        this.getInputManager().App.getAssistant().errorWindow(this, e);
    }//catch(Exception e) {
}//public void callback(int flag, String desttab, Object param) {

/*callbackimplementers end*/

public InputManager getJAInputManager() {
    return null;
}//public InputManager getJAInputManager() {
public InputManager getInputManager() {
    return this.InputManager;
}//public InputManager getInputManager() {

public boolean isReadOnly() {
    return this.ReadOnly;
}//public boolean isReadOnly() {
public boolean isCurrentRecordEncrypted() {

    boolean encrypted= false;

    try {
        SqlColumn column= this.getCurrentRecord().getByColumnName("IsEncrypted");
        encrypted= UTIL_.LogicalValueOfString(column.OldStringValue);
    }
    catch(Exception e) {}//exception is also possible meaning false result

    return encrypted;
}//public boolean isCurrentRecordEncrypted() {
public boolean isCurrentRecordDecrypted() {
    return false;
}//public boolean isCurrentRecordDecrypted() {

protected JDBC getDatabase() {
    return this.getInputManager().getDatabase();
}//protected JDBC getDatabase() {
protected LayerManager getLayerManager() {
    if(this.Manager != null) {
        return this.Manager.layerManager();
    }//if(this.Manager != null) {
    return null;
}//protected LayerManager getLayerManager() {
public SchemaManager getSchemaManager() {
    return this.Manager;
}//public SchemaManager getSchemaManager() {

/**
 * Checks for a SchemaManager but still expects its layer manager to be present.
 */
public SearchPanel getSearchPanel() {
    if(this.Manager != null) {
        return this.getLayerManager().getSearchPanel();
    }//if(this.Manager != null) {
    return null;
}//public SearchPanel getSearchPanel() {
public User getUser() {
    if(this.Manager != null) {
        return this.Manager.Helper.U;
    }//if(this.Manager != null) {
    return null;
}//public User getUser() {
protected void startNewByLayerManager() {
    this.getLayerManager().startNew(null, null);
}//protected void startNewByLayerManager() {
protected void startModifyByLayerManagerAfterLoadRecord(Object id, String uniqname) {
    this.getLayerManager().startModifyAfterLoadRecord(id, uniqname);
}//protected void startModifyByLayerManagerAfterLoadRecord(Object id, String uniqname) {
protected void startModifyByLayerManager(Object id, String uniqname) {
    this.getLayerManager().startModify(id, uniqname);
}//protected void startModifyByLayerManager(Object id, String uniqname) {
protected void reSearchOnSearchPanelOfLayerManager() {
    this.getLayerManager().Search.doSearch();
}//protected void reSearchOnSearchPanelOfLayerManager() {
public void requestFocusOnSearchPanelTree() {
    this.getLayerManager().Search.requestFocusOnTree();
}//public void requestFocusOnSearchPanelTree() {
protected void doSearchAfterOperation(Object id, String uniqname, int operation) {
    this.getLayerManager().Search.doSearchAfterOperation(id, uniqname, operation);
}//protected void doSearchAfterOperation(Object id, String uniqname, int operation) {
protected void clickOnShowOrHide() {
    if(this.Manager != null) {
        this.Manager.ShowOrHide.doClick();
    }//if(this.Manager != null) {
}//protected void clickOnShowOrHide() {
protected String shownOrHidden() {
    if(this.Manager != null) {
        return this.Manager.ShowOrHide.getActionCommand();
    }//if(this.Manager != null) {
    return null;
}//protected String shownOrHidden() {

public SqlColumnSet getCurrentRecord() {
    return this.getInputManager().CurrentRecord;
}//public SqlColumnSet getCurrentRecord() {



/*pure passes to inputManager*/
protected void loadNameToID(InputField infi, boolean emptycodeenabled, boolean emptynameenabled) {
    try {
        DBField dbfield= this.getInputManager().getDBField(infi.getName());
        this.getInputManager().loadNameToID(infi, dbfield, emptycodeenabled, emptynameenabled);
    }//try {
    catch(Exception e){
        this.getInputManager().App.getAssistant().errorWindow(this, e);
    }//catch(Exception e){
}//protected void loadNameToID(InputField infi, boolean emptycodeenabled, boolean emptynameenabled) {

protected void finishInitLayer() {
    // The header is set only when ForHeaderTitle is not empty. The text is translated against the
    // listed menu contexts.
    String headertitle= this.Params.getProperty("ForHeaderTitle", "");
    if(!UTIL_.Empty(headertitle)) {
        AppAssistant ass= this.getInputManager().getAssistant();
        this.getLayerManager().setHeaderText(ass.translateFor(headertitle, "GlxyMenuTab,GlxyMenuPiece"));
    }//if(!UTIL_.Empty(headertitle) {

}//protected void finishInitLayer() {
protected void finishReinitLayer() {
    /*nothing here*/
}//protected void finishReinitLayer() {
protected void finishHideLayer() {
    /*nothing here*/
}//protected void finishHideLayer() {
protected void finishAfterOperation(int action) {
    /*nothing here*/
}//protected void finishAfterOperation(int action) {

protected void doSetEditableAll(boolean editable) {
    this.getInputManager().setEditableAll(editable);
}//protected void doSetEditableAll(boolean editable) {
public void doClearAll() {
    this.getInputManager().clearAll();
}//public void doClearAll() {
protected void doLoadDataFromRecord(Object id, String uniqname, LayerManager manager, int action, boolean editable) {
    // Id and name are kept so reLoadDataFromRecord can load the same record again.
    this.LastKnownUniqID= id;
    this.LastKnownUniqName= uniqname;
    this.getInputManager().loadDataFromRecord(id, uniqname, manager, action, editable, null);
}//protected void doLoadDataFromRecord(Object id, String uniqname, LayerManager manager, int action, boolean editable) {
protected void reLoadDataFromRecord(int action, boolean editable) {
    // The reload goes through the LayerManager overload with the current layer manager, even when
    // the record was first shown by viewOperation.
    if(this.LastKnownUniqID != null && this.LastKnownUniqName != null) {
        this.doLoadDataFromRecord(this.LastKnownUniqID, this.LastKnownUniqName, this.getLayerManager(), action, editable);
    }//if(this.LastKnownUniqID != null && this.LastKnownUniqName != null) {
    else {
        return; //no record has been loaded yet
    }
}//protected void reLoadDataFromRecord(int action, boolean editable) {
protected void viewOperation(Object id, String uniqname, LayerManager manager, boolean editable, Object oneither) {
    this.LastKnownUniqID= id;
    this.LastKnownUniqName= uniqname;
    this.getInputManager().loadDataFromRecord(id, uniqname, 0, editable, null);
}//protected void viewOperation(Object id, String uniqname, LayerManager manager, boolean editable, Object oneither) {
public void doStartNew(int actionflag) {
    this.getInputManager().startNew(actionflag);
}//public void doStartNew(int actionflag) {
public void doStartModify(Object id, String uniqname) {
    this.getInputManager().startModify(id, uniqname);
}//public void doStartModify(Object id, String uniqname) {
public void doNewRecord(LayerManager layermanager) {
    this.getInputManager().newRecord(layermanager);
}//public void doNewRecord(LayerManager layermanager) {
/**
 * Hooks for the end of new, modify and delete. Here they do nothing, and the handle methods return
 * false.
 */
protected boolean handleEndNew(Object recordid, String recorduniqname) { return false; }//protected boolean handleEndNew(Object recordid, String recorduniqname) {
protected void noticeDeniedOrUnsuccessfulNew() {}//protected void noticeDeniedOrUnsuccessfulNew() {
public void doModifyRecord(Object id, String uniqname, LayerManager layermanager) {
    this.getInputManager().modifyRecord(id, uniqname, layermanager);
}//public void doModifyRecord(Object id, String uniqname, LayerManager layermanager) {
protected boolean handleEndModify(Object recordid, String recorduniqname) { return false; }//protected boolean handleEndModify(Object recordid, String recorduniqname) {
protected void noticeDeniedOrUnsuccessfulModify() {}//protected void noticeDeniedOrUnsuccessfulModify() {
public void doDeleteRecord(Object id, String uniqname, LayerManager layermanager) {
    this.getInputManager().deleteRecord(id, uniqname, layermanager);
}//public void doDeleteRecord(Object id, String uniqname, LayerManager layermanager) {
protected boolean handleEndDelete() { return false; }//protected boolean handleEndDelete() {
protected void noticeUnsuccessfulDelete() {}//protected void noticeUnsuccessfulDelete() {
protected void noticeCancelledOperation(int operation) {}//protected void noticeCancelledOperation(int operation) {
protected void tabChangedInMenuManager(int prevtabidx, int nextidx) {
    /*nothing here for now*/
}//protected void tabChangedInMenuManager(int prevtabidx, int nextidx) {

protected boolean handleShowEnvirOfData(String fqfieldname, String fieldvalue) {
    return false;
}//protected boolean handleShowEnvirOfData(String fqfieldname, String fieldvalue) {

protected boolean handleShowDupOfData(String fqfieldname, String fieldvalue) {
    return false;
}//protected boolean handleShowDupOfData(String fqfieldname, String fieldvalue) {

protected void noticeEndFlip() {}//protected void noticeEndFlip() {

}//public class DataPanel extends JPanel {
