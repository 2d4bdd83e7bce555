/*
 * Panel that keeps a list of directories in a two-column table of path and entry count, with add
 * and remove buttons on the right. Add opens a multi-select chooser limited to directories and
 * passes the choice to addDirectories, which refuses the whole batch if any directory is already
 * listed. Remove drops the selected row. The table is the only store: getSelectedDirectories
 * rebuilds File objects from column 0 of every row, and the setSelectedDirectories overloads clear
 * the table and refill it through addDirectory.
 */
package hu.telvilia.cryptosigno.app.common.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Date;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.gui.ButtonFactory;
import telvilia.gui.FileChooser;
import telvilia.gui.GUI_;
import telvilia.gui.RowPanel;
import telvilia.gui.Table2;
import telvilia.sql.SqlRow;
import telvilia.util.UTIL_;

public class ChooseDirectories extends JPanel {

	protected AppAssistant Assistant;
	protected JPanel TableHolderPanel;
	protected JScrollPane ScrollPanel;
	protected DirectoryTable Table;
	protected JButton AddButton;
	protected JButton RemoveButton;
	protected FileChooser FileChooser;

	/**
	 * Renderer installed on every column of the directory table. It changes only the cell whose
	 * real column index is 2, showing a Date value as a short formatted date in both the text and
	 * the tooltip.
	 */
	static class TCR extends telvilia.gui.TableCellRenderer {
		private final ChooseDirectories chooseDirectories;

		TCR(ChooseDirectories p_ChooseDirectories) {
			chooseDirectories = p_ChooseDirectories;
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			JLabel label = (JLabel) c;

			// The icon is cleared so that one left on the label by earlier rendering does not show
			// in this cell.
			label.setIcon(null);
				
			// The test uses the index returned by getRealColumnIndex for the view column, not the
			// view column itself.
			int colindex = ((Table2) table).getRealColumnIndex(column);
			if (colindex == 2) {
				label.setText(UTIL_.GetFormattedShortDate((Date) value));
				label.setToolTipText(UTIL_.GetFormattedShortDate((Date) value));
			}

			return label;
		}
	} // TCR;

	static class DirectoryTable extends Table2 {

		private final ChooseDirectories chooseDirectories;

		/**
		 * Installs one shared TCR on every column and allows only single-row selection; a
		 * double-click and the Enter key both call rowSelected.
		 */
		DirectoryTable(ChooseDirectories p_ChooseDirectories, String[] columnnames, int[] columnwidths, App app, JPanel tableholderpanel) {
			super(columnnames, columnwidths, app);
			chooseDirectories = p_ChooseDirectories;

			enableColumnVisibilityGUI(true);
			setParentFrame(app.getFrame());
			setTableHolderPanel(tableholderpanel);
			TCR tcr = new TCR(chooseDirectories);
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

			setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		}

		final void rowSelected() {
			int rowno = getSelectedRow();
		}

	} // DirectoryTable.

	/**
	 * Order matters here. Table must exist before the selection listener and scroll pane are
	 * attached, and the chooser's frame comes from getAssistant(), which needs Assistant to be set
	 * first.
	 */
	public ChooseDirectories(App app) {
		super(new BorderLayout());
		Assistant = app.getAssistant();
		String[] columnnames = new String[2];
		columnnames[0] = Assistant.translateIt("könyvtár név");
		columnnames[1] = Assistant.translateIt("fájlok száma");
		int[] columnwidths = new int[2];
		columnwidths[0] = 96;
		columnwidths[1] = 4;
		TableHolderPanel = new JPanel(new BorderLayout());
		Table = new DirectoryTable(this, columnnames, columnwidths, app, TableHolderPanel);
		Assistant.setAccessibility(Table, "kiválasztott könyvtárak", "kiválasztott könyvtárak", "hu.telvilia.cryptosigno.app.common.gui.ChooseDirectories#Table");
		AddButton = ButtonFactory.CreateButton(28, Assistant.getApp(), "hozzáad", "könyvtár hozzáadása", "hu.telvilia.cryptosigno.app.common.gui.ChooseDirectories#AddButton");
		RemoveButton = ButtonFactory.CreateButton(27, Assistant.getApp(), "eltávolít", "könyvtár eltávolítása", "hu.telvilia.cryptosigno.app.common.gui.ChooseDirectories#RemoveButton");
		FileChooser = new FileChooser();
		FileChooser.setAppFrame(getAssistant().getApp().getFrame());
		FileChooser.setPreferredForcedSize(60, 40);
		FileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		FileChooser.setMultiSelectionEnabled(true);
		Assistant.setAccessibility(FileChooser, "könyvtár választó", "könyvtár kiválasztása", "hu.telvilia.cryptosigno.app.common.gui.ChooseDirectories#FileChooser");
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
		Table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

			public void valueChanged(ListSelectionEvent e) {
				//Ignore extra messages.
				if (e.getValueIsAdjusting()) {
					return;
				}

				ListSelectionModel listselectionmodel = (ListSelectionModel) e.getSource();
				boolean empty = listselectionmodel.isSelectionEmpty();
				RemoveButton.setEnabled(!empty);
				AddButton.setEnabled(true);
			}
		});
		ScrollPanel = new JScrollPane(Table);
		TableHolderPanel.add(ScrollPanel, BorderLayout.CENTER);
		add(TableHolderPanel, BorderLayout.CENTER);
		ScrollPanel.setBorder(null);
		ScrollPanel.setViewportBorder(null);
		RowPanel buttonpanel = GUI_.CreateRowPanelWithNoBorderMiddleGap();
		buttonpanel.addLeft(AddButton);
		buttonpanel.addLeft(RemoveButton);
		add(buttonpanel, BorderLayout.EAST);
		RemoveButton.setEnabled(false);
	}

	public AppAssistant getAssistant() {
		return Assistant;
	}

	protected Component getParentComponent() {
		return getAssistant().getParentForShowDialog(this);
	}

	protected void actionAdd() {
		final StringBuffer sb = new StringBuffer();
		sb.setLength(0);
		sb.append(Assistant.translateIt("könyvtár kijelölése"));
		// Returns quietly on cancel; because multi-selection is enabled, every chosen directory is
		// passed on in one call.
		int val = FileChooser.showDialog(getParentComponent(), sb.toString());
		if (val == JFileChooser.APPROVE_OPTION) {
			File[] files = FileChooser.getSelectedFiles();
			addDirectories(files);
		}
	}

	protected void actionRemove() {
		removeDirectory();
	}

	/**
	 * szerepel-e mar ilyen?
	 */
	public int addDirectory(File file) {
		// Returns the new row's index, which is the row count before adding (3 existing rows give
		// 3). If an equal File is already listed, it shows an alert, adds nothing and returns -1.
		Vector v = getSelectedDirectoriesInVector();
		boolean duplicated = false;
		int m = v.size();
		for (int j = 0; j < m; j++) {
			File afile = (File) v.elementAt(j);
			if (afile.equals(file)) {
				duplicated = true;
				break;
			}
		}

		if (duplicated) {
			Object[] args = { file.getName() };
			String message = Assistant.translateIt("{0} könyvtár már ismert.", args);
			Assistant.normalAppAlert(this, message);
			return -1;
		}

		int n = Table.getRowCount();
		String filename = file.getPath();
		// File.list() returns null for a missing or unreadable directory, which is counted as 0 files.
		String[] names = file.list();
		int countoffiles = names == null ? 0 : names.length;
		SqlRow row = new SqlRow(n);
		row.addElement(new String(filename));
		row.addElement(new Integer(countoffiles));
		Table.addRow(row);
		return n;
	}

	/**
	 * szerepel-e mar ilyen?
	 */
	public int addDirectories(File[] files) {
		// Every file is checked against the existing rows before any row is added, so one
		// directory that is already listed aborts the whole batch with an alert and -1.
		Vector v = getSelectedDirectoriesInVector();
		boolean duplicated = false;
		int m = v.size();
		int n = files.length;
		for (int i = 0; i < n; i++) {
			File file = files[i];
			for (int j = 0; j < m; j++) {
				File afile = (File) v.elementAt(j);
				if (afile.equals(file)) {
					duplicated = true;
					break;
				}
			}

			if (duplicated) {
				Object[] args = { file.getName() };
				String message = Assistant.translateIt("{0} könyvtár már ismert.", args);
				Assistant.normalAppAlert(this, message);
				return -1;
			}

		}

		// rowcount is read before each add, so the result is the index of the last added row. With
		// 2 rows and 3 files it reads 2, 3 and 4 and returns 4; an empty array returns the current
		// row count.
		int rowcount = Table.getRowCount();
		n = files.length;
		for (int i = 0; i < n; i++) {
			File file = files[i];
			String filename = file.getPath();
			String[] names = file.list();
			int countoffiles = names == null ? 0 : names.length;
			rowcount = Table.getRowCount();
			SqlRow row = new SqlRow(rowcount);
			row.addElement(new String(filename));
			row.addElement(new Integer(countoffiles));
			Table.addRow(row);
		}

		return rowcount;
	}

	/**
	 * Removes the selected row and returns its path as a File, or returns null when no row is
	 * selected.
	 */
	public File removeDirectory() {
		File file = null;

		int selectedrow = Table.getSelectedRow();
		if (selectedrow != -1) {
			SqlRow row = Table.getRowAt(selectedrow);
			String filename = row.getCellValueAtAsString(0);
			file = new File(filename);
			int realrow = Table.getRealRowIndex(selectedrow);
			Table.deleteRow(selectedrow);
		}

		return file;
	}

	public File[] getSelectedDirectories() {
		// Covers every row, not only highlighted ones, in table order; an empty table gives an
		// empty array.
		int n = Table.getRowCount();
		File[] files = new File[n];
		for (int i = 0; i < n; i++) {
			String filename = Table.getCellValueAtAsString(i, 0);
			files[i] = new File(filename);
		}

		return files;
	}

	public Vector getSelectedDirectoriesInVector() {
		Vector v = new Vector();
		File[] files = getSelectedDirectories();
		int n = files.length;
		for (int i = 0; i < n; i++) {
			v.addElement(files[i]);
		}

		return v;
	}

	/**
	 * Each file goes through addDirectory, so a directory repeated in the array triggers an alert
	 * and is skipped, while the rest are still added.
	 */
	public void setSelectedDirectories(File[] files) {
		Table.clearData();
		for (int i = 0; i < files.length; i++) {
			addDirectory(files[i]);
		}
	}

	public void setSelectedDirectories(Vector files) {
		int n = files.size();
		File[] files_ = new File[n];
		for (int i = 0; i < n; i++) {
			files_[i] = (File) files.elementAt(i);
		}

		setSelectedDirectories(files_);
	}

	public void clearSelectedDirectories() {
		// The empty vector clears the table and adds nothing.
		setSelectedDirectories(new Vector());
	}

	public void setTableSize(int rowcount, int width) {
		// Height is the row count times the row height, plus the header's preferred height: 5 rows
		// of 16 pixels with a 20-pixel header give 100. The width is used as given, and only the
		// scroll pane's preferred size changes.
		int height = rowcount * Table.getRowHeight();
		TableColumn column = Table.getColumnModel().getColumn(0);
		TableCellRenderer tcr = column.getHeaderRenderer();
		Component c = tcr.getTableCellRendererComponent(Table, "columnheader", false, false, 0, 0);
		height += c.getPreferredSize().height;
		Dimension d = new Dimension(width, height);
		ScrollPanel.setPreferredSize(d);
	}

	/**
	 * Also updates the look and feel of the file chooser.
	 */
	public void updateUI() {
		super.updateUI();
		// JPanel's constructor calls updateUI before FileChooser is assigned, so the null check is
		// needed during construction.
		if (FileChooser != null) {
			SwingUtilities.updateComponentTreeUI(FileChooser);
		}
	}

}
