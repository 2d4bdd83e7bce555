package telvilia.dat;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;

import telvilia.gui.ButtonPanelOCwithNonVisibleComp;
import telvilia.gui.SearchPanel;

/**
 * The layers of a data panel: a header, a search layer (Search) and a data layer (DataOn, the data
 * panel with its buttons), one shown at a time. An operation started here shows the data layer;
 * its end returns to the search layer and searches again.
 */
public class LayerManager extends JPanel
{
    public static final String SEARCH_LAYER = "Search";
    public static final String DATA_LAYER = "Data";

    /** The data layer: the data panel in the middle, its buttons below. */
    public static class DataLayer extends JPanel
    {
        public ButtonPanelOCwithNonVisibleComp ButtonPanel;

        public DataLayer(ButtonPanelOCwithNonVisibleComp buttonpanel)
        {
            super(new BorderLayout());
            ButtonPanel = buttonpanel;
            if (buttonpanel != null) add(buttonpanel, BorderLayout.SOUTH);
        }
    }

    /** The search layer: the search panel and the search it runs. */
    public static class SearchLayer extends JPanel
    {
        private final SearchPanel Panel;
        private final Runnable SearchAction;
        public Object LastID;
        public String LastUniqName;
        public int LastOperation;

        public SearchLayer(SearchPanel panel, Runnable searchaction)
        {
            super(new BorderLayout());
            Panel = panel;
            SearchAction = searchaction;
            if (panel != null) add(panel, BorderLayout.CENTER);
        }

        public void doSearch()
        {
            if (SearchAction != null) SearchAction.run();
        }

        /** Searches again after an operation, keeping the record it was done on. */
        public void doSearchAfterOperation(Object id, String uniqname, int operation)
        {
            LastID = id;
            LastUniqName = uniqname;
            LastOperation = operation;
            doSearch();
        }

        public void requestFocusOnTree()
        {
            JTree tree = findTree(Panel);
            if (tree != null) tree.requestFocusInWindow();
        }

        private static JTree findTree(Component c)
        {
            if (c instanceof JTree) return (JTree)c;
            if (c instanceof Container)
            {
                Component[] children = ((Container)c).getComponents();
                for (int i = 0; i < children.length; i++)
                {
                    JTree t = findTree(children[i]);
                    if (t != null) return t;
                }
            }
            return null;
        }
    }

    public SearchLayer Search;
    public DataLayer DataOn;
    private final JLabel Header;
    private final CardLayout Cards;
    private final JPanel CardPanel;
    private final SearchPanel SearchPanel;
    private DataPanel Data;

    public LayerManager(SearchPanel searchpanel, Runnable searchaction, ButtonPanelOCwithNonVisibleComp buttonpanel)
    {
        super(new BorderLayout());
        SearchPanel = searchpanel;
        Header = new JLabel();
        add(Header, BorderLayout.NORTH);
        Search = new SearchLayer(searchpanel, searchaction);
        DataOn = new DataLayer(buttonpanel);
        Cards = new CardLayout();
        CardPanel = new JPanel(Cards);
        CardPanel.add(Search, SEARCH_LAYER);
        CardPanel.add(DataOn, DATA_LAYER);
        add(CardPanel, BorderLayout.CENTER);
    }

    /** Puts the data panel on the data layer. */
    public void setDataPanel(DataPanel datapanel)
    {
        if (Data != null) DataOn.remove(Data);
        Data = datapanel;
        DataOn.add(datapanel, BorderLayout.CENTER);
    }

    public SearchPanel getSearchPanel()
    {
        return SearchPanel;
    }

    public void setHeaderText(String text)
    {
        Header.setText(text);
    }

    public String getHeaderText()
    {
        return Header.getText();
    }

    public void showLayer(String layer)
    {
        Cards.show(CardPanel, layer);
    }

    public void startNew(Object id, String uniqname)
    {
        showLayer(DATA_LAYER);
        Data.doNewRecord(this);
    }

    public void startModify(Object id, String uniqname)
    {
        showLayer(DATA_LAYER);
        Data.doModifyRecord(id, uniqname, this);
    }

    /** Loads the record for modifying, and leaves its fields editable. */
    public void startModifyAfterLoadRecord(Object id, String uniqname)
    {
        showLayer(DATA_LAYER);
        Data.doLoadDataFromRecord(id, uniqname, this, 3, true);
    }

    public void endNew(boolean ok, Object id, String uniqname)
    {
        if (!ok) return;
        showLayer(SEARCH_LAYER);
        Search.doSearchAfterOperation(id, uniqname, 1);
    }

    public void endModify(boolean ok, Object id, String uniqname)
    {
        if (!ok) return;
        showLayer(SEARCH_LAYER);
        Search.doSearchAfterOperation(id, uniqname, 3);
    }

    public void endDelete(boolean ok)
    {
        if (!ok) return;
        showLayer(SEARCH_LAYER);
        Search.doSearchAfterOperation(null, null, 4);
    }
}
