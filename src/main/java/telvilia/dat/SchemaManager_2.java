package telvilia.dat;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import telvilia.ext.client.AppAssistant;
import telvilia.gui.ButtonPanelOCwithNonVisibleComp;
import telvilia.sql.JDBC;

/**
 * The schema of a table and a data panel (DataPanel_2) on the same records: the table layer lists
 * them, the data layer shows one for viewing, adding, copying, modifying or deleting. The end of
 * an operation reloads the table and shows it again.
 */
public class SchemaManager_2
{
    public static final String TABLE_LAYER = "Table";
    public static final String DATA_LAYER = "Data";

    /** The table's panel: the table, or a note when loading found no record. */
    public static class TablePanel extends JPanel
    {
        private final JLabel EmptyNote;
        private JScrollPane Scroll;

        public TablePanel(String emptytext)
        {
            super(new BorderLayout());
            EmptyNote = new JLabel(emptytext, SwingConstants.CENTER);
            EmptyNote.setVisible(false);
            add(EmptyNote, BorderLayout.NORTH);
        }

        public void setTable(Component table)
        {
            if (Scroll != null) remove(Scroll);
            Scroll = new JScrollPane(table);
            add(Scroll, BorderLayout.CENTER);
            EmptyNote.setVisible(false);
        }

        public void notifyTableIsEmptyAfterLoading()
        {
            EmptyNote.setVisible(true);
            revalidate();
        }

        public boolean isEmptyNoteShown()
        {
            return EmptyNote.isVisible();
        }
    }

    /** The table layer. */
    public static class TableOnPanel extends JPanel
    {
        private final TablePanel Table;

        public TableOnPanel(TablePanel table)
        {
            super(new BorderLayout());
            Table = table;
            add(table, BorderLayout.CENTER);
        }

        public TablePanel getTablePanel()
        {
            return Table;
        }
    }

    private final Properties Params;
    private final AppAssistant Assistant;
    private final JDBC Database;
    private final boolean ReadOnly;
    private final TableOnPanel TableOn;
    private final LayerManager.DataLayer DataOn;
    private final CardLayout Cards;
    private final JPanel Layers;
    private DataPanel_2 Data;
    private Table3 Table;

    public SchemaManager_2(Properties params, AppAssistant assistant, JDBC database, boolean readonly, String emptytext, ButtonPanelOCwithNonVisibleComp buttonpanel)
    {
        Params = params;
        Assistant = assistant;
        Database = database;
        ReadOnly = readonly;
        TableOn = new TableOnPanel(new TablePanel(emptytext));
        DataOn = new LayerManager.DataLayer(buttonpanel);
        Cards = new CardLayout();
        Layers = new JPanel(Cards);
        Layers.add(TableOn, TABLE_LAYER);
        Layers.add(DataOn, DATA_LAYER);
    }

    public void setDataPanel(DataPanel_2 datapanel)
    {
        if (Data != null) DataOn.remove(Data);
        Data = datapanel;
        DataOn.add(datapanel, BorderLayout.CENTER);
    }

    public void setTable(Table3 table)
    {
        Table = table;
        TableOn.getTablePanel().setTable(table);
    }

    /** The panel holding both layers. */
    public JPanel getLayers()
    {
        return Layers;
    }

    public void showLayer(String layer)
    {
        Cards.show(Layers, layer);
    }

    public Properties getParams() { return Params; }

    public AppAssistant getAssistant() { return Assistant; }

    public JDBC getDatabase() { return Database; }

    public boolean isReadOnly() { return ReadOnly; }

    public TableOnPanel getTableOnPanel() { return TableOn; }

    public LayerManager.DataLayer getDataOnPanel() { return DataOn; }

    public void startViewOperation(Object id, String uniqname, Object oneither)
    {
        showLayer(DATA_LAYER);
        Data.viewOperation(id, uniqname, this, false, oneither);
    }

    public void startNew(Object id, String uniqname)
    {
        showLayer(DATA_LAYER);
        Data.doNewRecord(this);
    }

    /** A new record that starts as a copy of the record id. */
    public void startSameas(Object id, String uniqname)
    {
        showLayer(DATA_LAYER);
        Data.doLoadDataFromRecord(id, uniqname, this, 1, true);
    }

    public void startModify(Object id, String uniqname)
    {
        showLayer(DATA_LAYER);
        Data.doModifyRecord(id, uniqname, this);
    }

    public void startDelete(Object id, String uniqname)
    {
        showLayer(DATA_LAYER);
        Data.doDeleteRecord(id, uniqname, this);
    }

    /** Shows the table again, reloaded with the records of the same selection. */
    private void backToTable()
    {
        showLayer(TABLE_LAYER);
        if (Table == null) return;
        try
        {
            Table.doReloadTable();
        }
        catch (Exception e)
        {
            Assistant.errorWindow(Layers, e);
        }
    }

    public void endNew(boolean ok, Object id, String uniqname)
    {
        if (ok) backToTable();
    }

    public void endModify(boolean ok, Object id, String uniqname)
    {
        if (ok) backToTable();
    }

    public void endDelete(boolean ok)
    {
        if (ok) backToTable();
    }
}
