/*
 * Edits a list of java.net.URL values in a one-column table, with add and remove buttons to its
 * right. Each string is parsed into a URL and rejected with an alert if it is malformed or already
 * present, so rows added here hold URL objects. Each add, remove or reset resizes the scroll pane
 * through setTableSizeInPercent, which uses a share of the screen width and a height of the row
 * count plus the header. A selection listener keeps the remove button in step with the table's
 * single selection.
 */
package hu.telvilia.cryptosigno.app.common.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.gui.ButtonFactory;
import telvilia.gui.GUI_;
import telvilia.gui.RowPanel;
import telvilia.gui.Table2;
import telvilia.sql.SqlRow;
import telvilia.util.UTIL_;
import telvilia.util.UTIL_Text;

public class URLsInTable extends JPanel {

	protected AppAssistant Assistant;
	protected JPanel TableHolderPanel;
	protected JScrollPane ScrollPanel;
	protected URLTable Table;
	protected JButton AddButton;
	protected JButton RemoveButton;
	/**
	 * Percentage of the screen width, from 0 to 100, used for the scroll pane's preferred width;
	 * the two-argument setTableSizeInPercent replaces it.
	 */
	protected int XPercent;

	public URLsInTable(App app) {
		this(app, 40);// default: 40%
	}

	/**
	 * 
	 * @param app
	 * @param xpercent
	 *            0-100
	 */
	public URLsInTable(App app, int xpercent) {
		// Stores the percentage before anything else, because the sizing call at the end of the
		// constructor reads XPercent.
		super(new BorderLayout());
		Assistant = app.getAssistant();
		XPercent = xpercent;
		String[] columnnames = { Assistant.translateIt("URL") };
		int[] columnwidths = { 100 };

		TableHolderPanel = new JPanel(new BorderLayout());
		Table = new URLTable(this, columnnames, columnwidths, app,
				TableHolderPanel);

		Assistant.setAccessibility(Table, "URL címek", "URL címek",
				"hu.telvilia.cryptosigno.app.common.gui.URLsInTable#Table");
		AddButton = ButtonFactory.CreateButton(
				28, Assistant.getApp(),
				"hozzáad", "URL hozzáadása",
				"hu.telvilia.cryptosigno.app.common.gui.URLsInTable#AddButton");
		RemoveButton = ButtonFactory.CreateButton(
				27, Assistant.getApp(),
				"eltávolít", "URL eltávolítása",
				"hu.telvilia.cryptosigno.app.common.gui.URLsInTable#RemoveButton");

		AddButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionAdd();
			}
		});

		RemoveButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionRemove();
			}
		});

		// Adjusting events fired during a drag are skipped, so the buttons update once per final
		// selection; Remove is enabled only while a row is selected, and Add is always enabled.
		Table.getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {
					public void valueChanged(ListSelectionEvent e) {
						// Ignore extra messages.
						if (e.getValueIsAdjusting())
							return;
						ListSelectionModel listselectionmodel = (ListSelectionModel) e
								.getSource();
						boolean empty = listselectionmodel.isSelectionEmpty();
						RemoveButton.setEnabled(!empty);
						AddButton.setEnabled(true);
					}
				});

		ScrollPanel = new JScrollPane(Table);
		TableHolderPanel.add(ScrollPanel, BorderLayout.CENTER);
		add(TableHolderPanel, BorderLayout.CENTER);
		ScrollPanel.setBorder(null);// nessuno
		ScrollPanel.setViewportBorder(null);// nessuno

		RowPanel buttonpanel = GUI_.CreateRowPanelWithNoBorderMiddleGap();

		buttonpanel.addLeft(AddButton);
		buttonpanel.addLeft(RemoveButton);

		add(buttonpanel, BorderLayout.EAST);

		// Starts disabled because a new table has no selection; the selection listener enables it
		// later.
		RemoveButton.setEnabled(false);

		// Sizes the pane for the initial row count; setTableSizeInPercent raises a count of zero
		// to one row.
		setTableSizeInPercent(Table.getRowCount());
	}

	public AppAssistant getAssistant() {
		return Assistant;
	}

	public JButton getAddButton() {
		return AddButton;
	}

	public JButton getRemoveButton() {
		return RemoveButton;
	}

	protected Component getParentComponent() {
		return getAssistant().getParentForShowDialog(this);
	}

	protected void actionAdd() {
		// A null choice list with empty initial text gives a free-text input field; a cancelled
		// dialog returns null.
		Object[] possibilities = null;
		String title = Assistant.translateIt("URL megadása");
		String message = Assistant.translateIt("URL:");
		// Any '|' in the translated prompt becomes a line break in the dialog.
		message = UTIL_Text.Replace(message, "|", "\n");

		String s = (String) JOptionPane.showInputDialog(this, message, title,
				JOptionPane.PLAIN_MESSAGE, null, possibilities, "");

		// The input goes to addURL only when UTIL_.Empty does not report it as empty.
		if (!UTIL_.Empty(s)) {
			addURL(s);
		}

	}

	protected void actionRemove() {

		removeURL();
	}

	/**
	 * Rejects the string with an alert and returns -1 if it is malformed or equals a URL already
	 * in the table. Otherwise it appends one row holding the URL object, resizes the pane and
	 * returns the row count from before the add, which is the new row's index: with 3 rows the new
	 * URL lands at index 3.
	 */
	public int addURL(String url) {
		URL parsedUrl = null;

		try {
			parsedUrl = new URL(url);
		} catch (MalformedURLException e) {
			Object[] args = { url };
			String message = Assistant.translateIt(
					"Nem értelmezhető URL: {0}.", args);
			Assistant.normalAppAlert(this, message);
			return -1;
		}

		// Existing rows are compared as URL objects rebuilt from their string forms by
		// getURLsInVector.
		Vector v = this.getURLsInVector();
		boolean duplicated = false;
		int m = v.size();
		for (int j = 0; j < m; j++) {
			URL anurl = (URL) v.elementAt(j);
			if (anurl.equals(parsedUrl)) {
				duplicated = true;
				break;
			}
		}

		if (duplicated) {
			Object[] args = { url };
			String message = Assistant.translateIt("{0} már ismert.", args);
			Assistant.normalAppAlert(this, message);
			return -1;
		}

		int n = Table.getRowCount();
		SqlRow row = new SqlRow(n);

		// URL
		row.addElement(parsedUrl);

		Table.addRow(row);
		setTableSizeInPercent(Table.getRowCount());

		return n;// new rowindex
	}

	/**
	 * Checks the whole array before adding anything: the first string that is malformed or equals
	 * a URL already in the table raises an alert and returns -1, leaving the table unchanged.
	 */
	public int addURLs(String[] urls) {
		URL parsedUrl = null;
		Vector v = this.getURLsInVector();
		boolean duplicated = false;
		int m = v.size();
		int n = urls.length;

		// First we check for duplicates
		for (int i = 0; i < n; i++) {
			parsedUrl = null;
			try {
				parsedUrl = new URL(urls[i]);
			} catch (MalformedURLException e) {
				Object[] args = { urls[i] };
				String message = Assistant.translateIt(
						"Nem értelmezhető URL: {0}.", args);
				Assistant.normalAppAlert(this, message);
				return -1;
			}

			for (int j = 0; j < m; j++) {
				URL url = (URL) v.elementAt(j);

				if (parsedUrl.equals(url)) {
					duplicated = true;
					break;
				}
			}

			if (duplicated) {
				Object[] args = { parsedUrl.toString() };
				String message = Assistant.translateIt("{0} már ismert.", args);
				Assistant.normalAppAlert(this, message);
				return -1;
			}
		}

		int rowcount = Table.getRowCount();

		// We add all the URLs
		n = urls.length;
		// The second pass parses each string again; every string passed the first pass, so no row
		// gets a null URL here.
		for (int i = 0; i < n; i++) {
			parsedUrl = null;
			try {
				parsedUrl = new URL(urls[i]);
			} catch (MalformedURLException e) {
			}

			rowcount = Table.getRowCount();
			SqlRow row = new SqlRow(rowcount);

			// URL
			row.addElement(parsedUrl);

			Table.addRow(row);
		}

		setTableSizeInPercent(Table.getRowCount());

		// Returns the index of the last added row, which is the row count just before that row was
		// appended: starting from 2 rows and adding 3 URLs gives 4. With an empty array it returns
		// the unchanged row count.
		return rowcount;// new rowindex
	}

	/**
	 * Removes the selected row and returns its URL; under single selection that is at most one
	 * row. When no row is selected it returns null and changes nothing.
	 */
	public URL removeURL() {
		URL url = null;
		int rowindex = Table.getSelectedRow();

		if (rowindex != -1) {
			SqlRow row = Table.getRowAt(rowindex);
			// ez java.net.URL
			url = (URL) row.getCellValueAt(0);

			Table.getRealRowIndex(rowindex);
			Table.deleteRow(rowindex);
			setTableSizeInPercent(Table.getRowCount());

		}

		return url;
	}

	/**
	 * Collects the text of column 0 for every row, in row order, through the table's string
	 * conversion.
	 */
	public String[] getURLsAsString() {
		int n = Table.getRowCount();
		String[] urls = new String[n];

		String url;
		for (int i = 0; i < n; i++) {
			url = Table.getCellValueAtAsString(i, 0);
			urls[i] = new String(url);
		}

		return urls;
	}

	/**
	 * Returns the cell objects of column 0 as stored, in row order; an empty table gives an empty
	 * array.
	 */
	public URL[] getURLs() {
		int n = Table.getRowCount();
		URL[] urls = new URL[n];
		URL url;
		for (int i = 0; i < n; i++) {
			url = (URL) Table.getCellValueAt(i, 0);
			urls[i] = url;
		}
		return urls;
	}

	/**
	 * Rebuilds URL objects from getURLsAsString; text that does not parse is left out without
	 * notice, so the result can be shorter than the row count.
	 */
	public java.util.Vector getURLsInVector() {
		Vector v = new Vector();
		String[] urls = getURLsAsString();
		int n = urls.length;
		for (int i = 0; i < n; i++) {
			try {
				java.net.URL url = new java.net.URL(urls[i]);
				v.addElement(url);
			} catch (java.net.MalformedURLException e) {
			}
		}
		return v;
	}

	/**
	 * 
	 * @param urls
	 *            az GUI osztályban mindig String, de benne URL ellennőrződik.
	 */
	public void setURLs(String[] urls) {
		// Replaces the content: clears the table, shrinks the pane to the one-row minimum, then
		// adds each string through addURL. A malformed or repeated entry raises its own alert and
		// is skipped, while the rest are still added.
		Table.clearData();
		setTableSizeInPercent(Table.getRowCount());
		for (int i = 0; i < urls.length; i++) {
			addURL(urls[i]);
		}
	}

	/**
	 * 
	 * @param urls
	 *            az GUI osztályban mindig String, de benne URL ellennőrződik.
	 */
	public void setURLs(Vector urls) {
		// Every element must be a String; an empty Vector gives an empty array, so setURLs only
		// clears the table.
		int n = urls.size();
		String[] urlStrings = new String[n];
		for (int i = 0; i < n; i++) {
			urlStrings[i] = (String) urls.elementAt(i);
		}
		setURLs(urlStrings);
	}

	public void clearURLs() {
		// Empties the table through setURLs, leaving a scroll pane one row high.
		setURLs(new Vector());
	}

	/**
	 * The one-row minimum keeps an empty table visible below its header. Width example: a screen
	 * 1920 pixels wide at 40 percent gives 1920 * 40 / 100 = 768 pixels; multiplying first means
	 * integer division only truncates the final result.
	 */
	public void setTableSizeInPercent(int rowcount) {
		// Reserve at least one row
		int r = rowcount;
		if (rowcount == 0) {
			r = 1;
		}

		Dimension screensize = Toolkit.getDefaultToolkit().getScreenSize();
		// XPercent of the screen width
		int width = screensize.width * XPercent / 100;
		setTableSize(r, width);

	}

	public void setTableSizeInPercent(int rowcount, int xpercent) {
		// Stores the new percentage for later one-argument calls, then sizes the pane without the
		// one-row minimum, so a row count of zero leaves only the header height.
		XPercent = xpercent;

		Dimension screensize = Toolkit.getDefaultToolkit().getScreenSize();
		// XPercent of the screen width
		int width = screensize.width * XPercent / 100;
		setTableSize(rowcount, width);

	}

	/**
	 * Height is the row count times the table's row height, plus the header renderer's preferred
	 * height: 3 rows of 16 pixels with a 20-pixel header give 68.
	 */
	public void setTableSize(int rowcount, int width) {
		int height = rowcount * Table.getRowHeight();

		// + the height of the header row/column as well
		TableColumn column = null;
		Component c = null;
		int headerHeight = 0;

		column = Table.getColumnModel().getColumn(0);
		TableCellRenderer tcr = column.getHeaderRenderer();
		c = tcr.getTableCellRendererComponent(Table, "columnheader", false,
				false, 0, 0);
		headerHeight += c.getPreferredSize().height;

		height += headerHeight;
		Dimension d = new Dimension(width, height);
		// Only the scroll pane's preferred size changes, so the application's main panel is
		// validated and repainted to apply the new layout.
		ScrollPanel.setPreferredSize(d);
		Assistant.getApp().getMainPanel().validate();
		Assistant.getApp().getMainPanel().repaint();
	}

	public void updateUI() {
		super.updateUI();
	}

	/**
	 * Table2 subclass set up for URLsInTable: one shared TCR renderer on every column, single
	 * selection, and double-click or Enter routed to rowSelected.
	 */
	static class URLTable extends Table2 {

		private final URLsInTable urlsInTable;

		URLTable(URLsInTable urlsInTable, String[] columnnames,
				int[] columnwidths, App app, JPanel tableholderpanel) {
			super(columnnames, columnwidths, app);
			this.urlsInTable = urlsInTable;
			enableColumnVisibilityGUI(true);
			setParentFrame(app.getFrame());
			setTableHolderPanel(tableholderpanel);

			// set the renderer column by column

			TCR tcr = new TCR(urlsInTable);
			TableColumnModel tcm = getColumnModel();

			for (int i = 0; i < tcm.getColumnCount(); i++) {
				tcm.getColumn(i).setCellRenderer(tcr);
			}

			addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {

					if (e.getClickCount() == 2) {
						rowSelected();
					}
				}
			});

			addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent e) {
					if (e.getKeyCode() == KeyEvent.VK_ENTER) {
						rowSelected();
					}
				}
			});
			// With single selection, the getSelectedRow call in removeURL always names the one row
			// to delete.
			setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		}

		final void rowSelected() {
			getSelectedRow();
		}
	}

	/**
	 * Renderer that clears any icon set by the base renderer and shows values of column 0 as their
	 * URL text.
	 */
	static class TCR extends telvilia.gui.TableCellRenderer {

		private final URLsInTable urlsInTable;

		TCR(URLsInTable urlsInTable) {
			this.urlsInTable = urlsInTable;
		}

		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			Component c = super.getTableCellRendererComponent(table, value,
					isSelected, hasFocus, row, column);
			// JLabel
			JLabel label = (JLabel) c;
			label.setIcon(null);

			// Maps the view column to the table's real column index, so the URL handling applies
			// to the URL column wherever it is displayed.
			int colindex = ((telvilia.gui.Table2) table).getRealColumnIndex(
					column);

			if (colindex == 0) {
				// Values of that column are cast to URL, which matches what addURL and addURLs
				// store; a null cell keeps the base renderer's text.
				if (value != null) {
					java.net.URL url = (java.net.URL) value;
					label.setText(url.toString());
				}
			}

			return label;
		}
	}
}
