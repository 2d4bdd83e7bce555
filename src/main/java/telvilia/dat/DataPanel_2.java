/*
 * Abstract layer over DataPanel that sorts its API into two groups. Some methods are simply passed
 * through to DataPanel. The rest are redeclared abstract, so each concrete subclass must supply
 * its own layer access, callbacks, lifecycle hooks and record operations. Overloads that take a
 * SchemaManager_2 instead of a LayerManager sit beside the originals, and the class also acts as a
 * PropertyChangeListener.
 */
package telvilia.dat;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Properties;
import java.util.SortedMap;

import javax.swing.JComponent;

import telvilia.gui.ButtonPanelOCwithNonVisibleComp;
import telvilia.gui.InputField;
import telvilia.gui.RowPanel;
import telvilia.gui.SearchPanel;
import telvilia.sql.JDBC;
import telvilia.sql.SqlColumnSet;
import telvilia.sql.User;
import telvilia.sql.VisualField;

/**
 * No constructor is declared, so the implicit one runs DataPanel's no-argument constructor, which
 * only sets a BorderLayout. InputManager stays null and createGUI does not run unless a subclass
 * does that work itself.
 */
public abstract class DataPanel_2 extends DataPanel implements PropertyChangeListener {

/**
 * A concrete method redeclared abstract cannot be reached through super by subclasses of this
 * class, so DataPanel's version is unavailable to them and they must reimplement it.
 */
protected abstract void removeButtonPanel();
protected abstract ButtonPanelOCwithNonVisibleComp getButtonPanel();
protected abstract Properties getParams();
public abstract String getParam(String paramname);
public abstract String getParam(String paramname, String defaultvalue);
/**
 * Pass-through methods keep DataPanel's behaviour; for example, this returns the name last
 * recorded by a FOCUS_GAINED callback, an empty string before any.
 */
protected String getFocusedFieldName() { return super.getFocusedFieldName(); }
protected void addItem(VisualField visualfield, RowPanel rowpanel, SortedMap readyfields, InputManager jcinput) { super.addItem(visualfield, rowpanel, readyfields, jcinput); }
protected JComponent[] getPanelsForTabAndLine(int tabidx, int lineno, SortedMap readyfields, InputManager jcinput) { return super.getPanelsForTabAndLine(tabidx, lineno, readyfields, jcinput); }
/**
 * Selects the tab of the first non-read-only field and focuses it, then switches to the
 * DefaultTabNO parameter if it parses as an integer.
 */
protected void doResetGUI() { super.doResetGUI(); }
/**
 * DataPanel's three-argument callback is what switches tabs on focus and fires
 * FOCUSED_FIELD_NAME_PROPERTY; implementers must reproduce that if they need it.
 */
public abstract void callback(int id, String caller);
public abstract void callback(int id, String caller, Object obj);
public abstract InputManager getJAInputManager();
public InputManager getInputManager() { return super.getInputManager(); }
public boolean isReadOnly() { return super.isReadOnly(); }
/**
 * Reads the IsEncrypted column of the current record; any exception, such as a missing column,
 * yields false.
 */
public boolean isCurrentRecordEncrypted() { return super.isCurrentRecordEncrypted(); }
public boolean isCurrentRecordDecrypted() { return super.isCurrentRecordDecrypted(); }
protected JDBC getDatabase() { return super.getDatabase(); }
protected abstract LayerManager getLayerManager();
public abstract SearchPanel getSearchPanel();
public abstract User getUser();
protected abstract void startNewByLayerManager();
protected abstract void startModifyByLayerManagerAfterLoadRecord(Object id, String uniqname);
protected abstract void startModifyByLayerManager(Object id, String uniqname);
protected abstract void reSearchOnSearchPanelOfLayerManager();
public abstract void requestFocusOnSearchPanelTree();
protected abstract void doSearchAfterOperation(Object id, String uniqname, int operation);
protected abstract void clickOnShowOrHide();
protected abstract String shownOrHidden();
public SqlColumnSet getCurrentRecord() { return super.getCurrentRecord(); }

protected void loadNameToID(InputField infi, boolean emptycodeenabled, boolean emptynameenabled) { super.loadNameToID(infi, emptycodeenabled, emptynameenabled); }

protected abstract void finishInitLayer();
protected abstract void finishReinitLayer();
protected abstract void finishHideLayer();
protected abstract void finishAfterOperation(int op);

protected void doSetEditableAll(boolean editable) { super.doSetEditableAll(editable); }
public void doClearAll() { super.doClearAll(); }

/**
 * Both overloads must be implemented; the LayerManager form in DataPanel also recorded
 * LastKnownUniqID and LastKnownUniqName for reLoadDataFromRecord.
 */
protected abstract void doLoadDataFromRecord(Object id, String uniqname, LayerManager lay, int op, boolean editable);
protected abstract void doLoadDataFromRecord(Object id, String uniqname, SchemaManager_2 schmngr, int operation, boolean editable);
/**
 * DataPanel's version did nothing until a record had been loaded, because it needs both remembered
 * values to be non-null.
 */
protected abstract void reLoadDataFromRecord(int action, boolean editable);
protected abstract void viewOperation(Object id, String uniqname, LayerManager lay, boolean editable, Object oneither);
protected abstract void viewOperation(Object id, String uniqname, SchemaManager_2 schmngr, boolean editable, Object oneither);

public abstract void doStartNew(int op);
public abstract void doStartModify(Object id, String uniqname);
public abstract void doNewRecord(LayerManager lay);
public abstract void doNewRecord(SchemaManager_2 schmngr);
protected abstract boolean handleEndNew(Object recid, String reclabel);
protected abstract void noticeDeniedOrUnsuccessfulNew();
public abstract void doModifyRecord(Object id, String uniqname, LayerManager lay);
public abstract void doModifyRecord(Object id, String uniqname, SchemaManager_2 schmngr);
protected abstract boolean handleEndModify(Object recid, String recuniqname);
protected abstract void noticeDeniedOrUnsuccessfulModify();
public abstract void doDeleteRecord(Object id, String uniqname, LayerManager lay);
public abstract void doDeleteRecord(Object id, String uniqname, SchemaManager_2 schmngr);
protected abstract boolean handleEndDelete();
protected abstract void noticeUnsuccessfulDelete();
protected abstract void noticeCancelledOperation(int op);
protected abstract void tabChangedInMenuManager(int previdx, int nextidx);
protected abstract boolean handleShowEnvirOfData(String fieldname, String fieldvalue);
protected abstract boolean handleShowDupOfData(String fieldname, String fieldvalue);
protected abstract void noticeEndFlip(); 
/**
 * Required by PropertyChangeListener; DataPanel itself fires FOCUSED_FIELD_NAME_PROPERTY when a
 * field gains focus.
 */
public abstract void propertyChange(PropertyChangeEvent evt);

}//public abstract class DataPanel_2 extends DataPanel implements PropertyChangeListener {
