/*
 * Swing panel that lists files in a four-column table (path, MIME type, size, modification date)
 * and has buttons to view or save the selected file. Table rows hold only the path string, so
 * FilesMap keeps the File objects keyed by absolute path. Duplicate checks, the encryption marker
 * drawn by the renderer and getFiles all use createKey to get from a row back to its File. Viewing
 * and saving pass the selected path to CryptoUtils together with whatever ConfigManager, wait
 * dialog, decrypted directory and overwrite flag are currently set. Table rows and FilesMap are
 * changed together in addFile, addFiles, clearTable and setFiles.
 */
package hu.telvilia.cryptosigno.app.common.gui;

import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureFactory;
import hu.telvilia.cryptosigno.app.common.CryptoUtils;
import hu.telvilia.cryptosigno.app.common.EncryptedFile;
import hu.telvilia.cryptosigno.app.common.config.ConfigManager2;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Date;
import java.util.TreeMap;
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
import javax.swing.table.TableColumnModel;

import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.gui.ButtonFactory;
import telvilia.gui.FileChooser;
import telvilia.gui.GUI_;
import telvilia.gui.Table2;
import telvilia.gui.TableCellRenderer;
import telvilia.sql.SqlRow;
import telvilia.util.UTIL_;

public class FileListInTable extends JPanel
{
	/**
	 * Values accepted by setFileShowMode; they change only how column 0 is drawn, and the stored
	 * cell value stays the full path.
	 */
	public static final int MODE_FILE_WITH_FULL_PATH = 0;
	public static final int MODE_FILE_WITH_NAME = 1;

	protected AppAssistant Assistant;

	protected JPanel TableHolderPanel;

	protected FileTable Table;

	protected JButton ShowButton,SaveButton;

	protected FileChooser FileChooser;

	protected DialogModalWait ModalDialog;

	protected int FileShowMode;

	/**
	 * Raw map from the absolute-path string made by createKey to the File that was added, which
	 * keeps EncryptedFile instances that the string cells cannot hold.
	 */
	protected TreeMap FilesMap;

	protected ConfigManager2 ConfigManager;

	protected String DecryptedDir;

	protected boolean OverwriteConfirmationRequired;


	public FileListInTable(App app)
	{
		this(app,(String)null);
	}

	public FileListInTable(App app,String decrypteddir)
	{
		super(new BorderLayout());

		Assistant = app.getAssistant();
		FilesMap = new TreeMap();
		FileShowMode = MODE_FILE_WITH_FULL_PATH;

		String[] columnnames = new String[4];
		columnnames[0] = Assistant.translateIt("fájl név");
		columnnames[1] = Assistant.translateIt("MIME típus");
		columnnames[2] = Assistant.translateIt("méret");
		columnnames[3] = Assistant.translateIt("dátum");

		// Relative widths, in the same order as columnnames and as the cells that addFile builds.
		int[] columnwidths = {70,10,10,10};

		TableHolderPanel = new JPanel(new BorderLayout());
		Table = new FileTable(this,columnnames,columnwidths,app,TableHolderPanel);

		Assistant.setAccessibility(Table,"fájlok","fájlok","hu.telvilia.cryptosigno.app.common.gui.FileListInTable#Table");

		ShowButton = ButtonFactory.CreateButton(25,Assistant.getApp(),"megtekintés","fájl megtekintése","hu.telvilia.cryptosigno.app.common.gui.FileListInTable#ShowButton");
		SaveButton = ButtonFactory.CreateButton(9,Assistant.getApp(),"mentés","fájl mentése","hu.telvilia.cryptosigno.app.common.gui.FileListInTable#SaveButton");

		FileChooser = new FileChooser();
		FileChooser.setAppFrame(getAssistant().getApp().getFrame());
		FileChooser.setPreferredForcedSize(60,40);
		FileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		FileChooser.setMultiSelectionEnabled(true);

		Assistant.setAccessibility(FileChooser,"Fájl választó","fájl kiválasztása","hu.telvilia.cryptosigno.app.common.gui.FileChooser#Table");

		ShowButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				actionShow();
			}
		});

		SaveButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				actionSave();
			}
		});


		Table.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				// Skips intermediate events while a selection is still being dragged, so the
				// buttons are updated once for the final selection.
				if (e.getValueIsAdjusting()) return;
				ListSelectionModel listselectionmodel = (ListSelectionModel)e.getSource();
				handleTableSelection(listselectionmodel);
			}
		});

		JScrollPane scroll = new JScrollPane(Table);
		TableHolderPanel.add(scroll,BorderLayout.CENTER);
		add(TableHolderPanel,BorderLayout.CENTER);

		// Three rows with a blank label as spacer between the two buttons; the FlowLayout wrapper
		// keeps the buttons at preferred size instead of letting the EAST region stretch them to
		// full height.
		JPanel buttonpanel = new JPanel(new GridLayout(3,1));
		buttonpanel.add(ShowButton);
		buttonpanel.add(new JLabel(" "));
		buttonpanel.add(SaveButton);


		buttonpanel.setBorder(GUI_.GetEmptyBorder());

		JPanel panel = new JPanel(new FlowLayout());
		panel.add(buttonpanel);
		add(panel,BorderLayout.EAST);

		// The one-argument constructor passes null here, which leaves the fallback decision to
		// setDecryptedDir.
		setDecryptedDir(decrypteddir);
	}


	public void setFileShowMode(int mode) throws IllegalArgumentException
	{
		int oldmode = FileShowMode;

		// An unknown mode throws before FileShowMode is touched, so the old mode stays in effect.
		if (mode==MODE_FILE_WITH_FULL_PATH)
		{
			FileShowMode = mode;
		}
		else if (mode==MODE_FILE_WITH_NAME)
		{
			FileShowMode = mode;
		}
		else throw new IllegalArgumentException("Bad mode: "+mode);

		int newmode = FileShowMode;

		// Redraws only on a real change, because the renderer reads FileShowMode when each cell is
		// painted.
		if (oldmode!=newmode)  Table.repaintTable();
	}

	public int getFileShowMode()
	{
		return FileShowMode;
	}

	public AppAssistant getAssistant()
	{
		return Assistant;
	}

	protected Component getParentComponent()
	{
		 return getAssistant().getParentForShowDialog(this);
	}

	public void setModalDialog(DialogModalWait modaldialog)
	{
		ModalDialog = modaldialog;
	}

	public DialogModalWait getModalDialog()
	{
		return ModalDialog;
	}


	public FileChooser getFileChooser()
	{
		return FileChooser;
	}


	public void setDecryptedDir(String decrypteddir)
	{
		DecryptedDir = decrypteddir;
		// Falls back to the JVM temp directory whenever Util.Empty accepts the given value.
		if (Util.Empty(DecryptedDir))
		{
			DecryptedDir = System.getProperty("java.io.tmpdir");
		}
	}

	public String getDecryptedDir()
	{
		return DecryptedDir;
	}

	public void setConfigManager(ConfigManager2 configmanager)
	{
		ConfigManager = configmanager;
	}

	public void setOverwriteConfirmationRequired(boolean required)
	{
		OverwriteConfirmationRequired = required;
	}

	public boolean isOverwriteConfirmationRequired()
	{
		return OverwriteConfirmationRequired;
	}

	public boolean isEncryptedFile(File file)
	{
		// A plain File counts as unencrypted; null is not an instance of EncryptedFile, so it also
		// yields false, which the renderer relies on when a lookup misses.
		if (file instanceof EncryptedFile)
		{
			return ((EncryptedFile)file).isEncrypted();
		}

		return false;
	}

	protected void actionShow()
	{
		// Takes the same path as a double-click or Enter in the table and does nothing when no row
		// is selected.
		Table.rowSelected();
	}

	protected void actionSave()
	{
		File filetosave = getSelectedFile();
		if (filetosave==null) return;

		AppAssistant ass = getAssistant();
		FileChooser filechooser = getFileChooser();

		Object[] args = {filetosave.getName()};
		filechooser.setDialogTitle(ass.translateIt("Válassza ki a könyvtárt {0} mentéséhez!",args));
		// The chooser is shared through getFileChooser, and it stays in directory mode with this
		// title after the dialog closes.
		filechooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		filechooser.setApproveButtonText(ass.translateIt("fájl mentése"));

		filechooser.setCurrentDirectory(null);

		String exportfolder = ass.readConfigParameter("hu.telvilia.cryptosigno.app.common.gui.FileListInTable.export.folder");

		// If the stored export folder is unset or no longer exists, the chooser keeps the null
		// directory set just above.
		if (UTIL_.Empty(exportfolder))
		{
			filechooser.setCurrentDirectory(null);
		}
		else
		{
			File f = new File(exportfolder);
			if (f.exists())
			{
				filechooser.setCurrentDirectory(f);
			}
		}

		File folder = filetosave.getParentFile();
		String filename = filetosave.getName();
		File defftf = new File(folder,filename);

		int val = filechooser.showSaveDialog(this);
		if (val==JFileChooser.APPROVE_OPTION)
		{
			// The destination keeps the source name inside the chosen directory, e.g. /tmp/a.pdf
			// saved into /home/u/out gives /home/u/out/a.pdf.
			File f2 = new File(filechooser.getSelectedFile(),filename);  // dst file

			exportfolder = (filechooser.getSelectedFile()).getAbsolutePath();
			// Stored before SaveFile runs, so the next save starts in this folder even if this
			// save throws.
			ass.setAndSaveConfigParameter("hu.telvilia.cryptosigno.app.common.gui.FileListInTable.export.folder",exportfolder,true);

			CryptoUtils.SaveFile(ass.getApp(),ConfigManager,this,getModalDialog(),filetosave,f2);
		}
	}


	public File getSelectedFile()
	{
		// Returns a new File built from the row's path string, not the registered instance, so any
		// EncryptedFile state is not carried over.
		int rowindex = Table.getSelectedRow();
		if (rowindex==-1) return null;

		String filename = Table.getCellValueAtAsString(rowindex,0);
		return new File(filename);
	}


	protected void handleTableSelection(ListSelectionModel listselectionmodel)
	{
		boolean empty = listselectionmodel.isSelectionEmpty();
		// Both buttons are enabled exactly when a row is selected.
		ShowButton.setEnabled((!(empty)));
		SaveButton.setEnabled((!(empty)));
	}


	public String createKey(File file)
	{
		// Both branches yield the absolute path, so an EncryptedFile and a plain File for the same
		// path share one key; e.g. relative doc.txt with working directory /w gives /w/doc.txt.
		String s = "";

		if (file instanceof EncryptedFile)
		{
			EncryptedFile encryptedfile = (EncryptedFile)file;
			s = encryptedfile.getAbsolutePath();
		}
		else s = file.getAbsolutePath();

		return s;
	}

	public boolean isDuplicatedFile(File file)
	{
		Object o = FilesMap.get(createKey(file));
		return (o!=null);
	}

	protected void registerFile(File file)
	{
		// put replaces any earlier File stored under the same key.
		FilesMap.put(createKey(file),file);
	}

	protected File unRegisterFile(File file)
	{
		// Removes only the map entry, not the table row, and returns null when the key was not
		// registered.
		File retfile = (File)FilesMap.remove(createKey(file));
		return retfile;
	}

	protected int addFile(File file)
	{
		// The duplicate check runs first and the size check second; either one alerts, returns -1
		// and leaves the table and map untouched. File.length() is also 0 for a file that does not
		// exist, so such a file is rejected as zero-sized.
		if (isDuplicatedFile(file))
		{
			Object[] args = {file.getName()};
			String message = Assistant.translateIt("{0} fájl már ismert.",args);
			Assistant.normalAppAlert(this,message);
			return -1;
		}
		if (file.length()==0)
		{
			Object[] args = {file.getName()};
			String message = Assistant.translateIt("{0} fájl mérete nulla.",args);
			Assistant.normalAppAlert(this,message);
			return -1;
		}

		// Row count before adding, which is what the method returns on success.
		int n = Table.getRowCount();
		String filename = file.getPath();
		int index = filename.lastIndexOf(".");
		String extension = UTIL_.Substr(filename,index+2);
		XMLSignatureFactory.MimeType mimetype = XMLSignatureFactory.MimeTypeByExtension(extension);
		// Falls back to the extension text itself when no MIME type is found for it.
		String mimetypename = extension;
		if (mimetype!=null)  mimetypename = mimetype.getType();

		SqlRow row = new SqlRow(n);
		// Cell order must match TCR: column 0 path string, 2 BigInteger size, 3 Date.
		row.addElement(new String(filename));
		row.addElement(new String(mimetypename));
		row.addElement(new BigInteger(""+file.length()));
		row.addElement(new Date(file.lastModified()));
		Table.addRow(row);

		// Registered right after its row is added, because the renderer and getFiles look the File
		// up by the row's path.
		registerFile(file);

		return n;
	}

	public int addFiles(File[] files)
	{
		int n = files.length;
		// The first pass validates every file before any is added, so one duplicate or zero-length
		// file rejects the whole array with -1.
		for (int i=0;i<n;i++)
		{
			File file = files[i];
			if (isDuplicatedFile(file))
			{
				Object[] args = {file.getName()};
				String message = Assistant.translateIt("{0} fájl már ismert.",args);
				Assistant.normalAppAlert(this,message);
				return -1;
			}
			if (file.length()==0)
			{
				Object[] args = {file.getName()};
				String message = Assistant.translateIt("{0} fájl mérete nulla.",args);
				Assistant.normalAppAlert(this,message);
				return -1;
			}
		}

		int rowcount = Table.getRowCount();

		n = files.length;

		for (int i=0;i<n;i++)
		{
			File file = files[i];

			String filename = file.getPath();
			int index = filename.lastIndexOf(".");
			String extension = UTIL_.Substr(filename,index+2);
			XMLSignatureFactory.MimeType mimetype = XMLSignatureFactory.MimeTypeByExtension(extension);
			String mimetypename = extension;
			if (mimetype!=null)  mimetypename = mimetype.getType();

			// Read before each add, so the return value is the row count just before the last file
			// was added; for an empty array it is the current row count.
			rowcount = Table.getRowCount();

			SqlRow row = new SqlRow(rowcount);
			row.addElement(new String(filename));
			row.addElement(new String(mimetypename));
			row.addElement(new BigInteger(""+file.length()));
			row.addElement(new Date(file.lastModified()));
			Table.addRow(row);

			registerFile(file);
		}

		return rowcount;
	}

	/**
	 * Column 0 holds getPath() while FilesMap is keyed by absolute path, so the path is resolved
	 * to its key before the lookup.
	 */
	public File[] getFiles()
	{
		int n = Table.getRowCount();
		File[] files = new File[n];

		for (int i=0;i<n;i++)
		{
			String filename = Table.getCellValueAtAsString(i,0);
			files[i] = (File)FilesMap.get(createKey(new File(filename)));
		}

		return files;
	}


	public Vector getFilesInVector()
	{
		Vector v = new Vector();

		File[] files = getFiles();

		int n = files.length;

		for (int i=0;i<n;i++)
		{
			v.addElement(files[i]);
		}

		return v;
	}

	public long getSizeOfFiles()
	{
		// Sums File.length() read from disk at call time over the files returned by getFiles.
		long size = 0;
		Vector v = getFilesInVector();
		int n = v.size();
		for (int i=0;i<n;i++)
		{
			File file = (File)v.elementAt(i);
			size+= file.length();
		}

		return size;
	}


	public void clearTable()
	{
		// Both are cleared together so duplicate detection resets along with the rows.
		Table.clearData();
		FilesMap.clear();
	}

	public void setFiles(File[] files)
	{
		Table.clearData();
		FilesMap.clear();

		// Calls addFile one file at a time, so a rejected file raises its alert and is skipped
		// while the rest are still added.
		for (int i=0;i<files.length;i++)
		{
			addFile(files[i]);
		}
	}

	public void setFiles(Vector files)
	{
		int n = files.size();
		File[] files_ = new File[n];
		for (int i=0;i<n;i++)
		{
			files_[i] = (File)files.elementAt(i);
		}
		setFiles(files_);
	}




	public void updateUI()
	{
		super.updateUI();

		// The JPanel constructor calls updateUI before these fields are assigned, hence the null
		// checks; the chooser and dialog are not in this panel's component tree, so their look and
		// feel must be updated explicitly.
		if (FileChooser!=null) SwingUtilities.updateComponentTreeUI(FileChooser);
		if (ModalDialog!=null) SwingUtilities.updateComponentTreeUI(ModalDialog);
	}




	/**
	 * Throws if no ConfigManager has been set. "decrypting" is tried only after an "iaa" login
	 * succeeds, and any exception is alerted and leaves the result false. The decrypted directory
	 * is ensured regardless of the login outcome.
	 */
	protected boolean beforeDecryptingOperation()
	{
		boolean ok = false;

		ConfigManager2 configmanager = ConfigManager;
		if (configmanager==null) throw new IllegalArgumentException("Call setConfigManager(ConfigManager cm) method before doing decryption");

		try
		{
			// login_ is called only when not yet logged in, and the second isLoggedIn check
			// catches a login attempt that returned without success.
			if (!configmanager.isLoggedIn("iaa"))
			{
				configmanager.login_("iaa");
			}

			if (configmanager.isLoggedIn("iaa"))
			{
				configmanager.login_("decrypting");

				ok = configmanager.isLoggedIn("decrypting");
			}
		}
		catch (Throwable t)
		{
			Assistant.normalAppAlert(this, Assistant.translateIt("Visszafejtés elvégzése nem sikerült!"));
		}

		ensureDecryptedDirExist();

		return ok;
	}

	protected void ensureDecryptedDirExist()
	{
		File file = new File(DecryptedDir);
		// Returns at once if the path exists, even when it is a regular file.
		if (file.exists()) return;

		try
		{
			// Appends a placeholder name so the decrypted directory is the parent of the path
			// handed to EnsureDirectoryCreation, e.g. /tmp/dec gives /tmp/dec/tmp.tmp.
			StringBuffer sb = new StringBuffer();
			sb.append(DecryptedDir);
			sb.append(File.separator);
			sb.append("tmp.tmp");
			File file2 = new File(sb.toString());

			Util.EnsureDirectoryCreation(file2);
		}
		catch (IOException ioe)
		{

		}
	}



	/**
	 * One instance renders every column and reads the show mode, the file map and the translator
	 * from owner each time a cell is painted.
	 */
	static class TCR extends TableCellRenderer
	{
		private final FileListInTable owner;

		TCR(FileListInTable owner)
		{
			this.owner = owner;
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			Component c = super.getTableCellRendererComponent(table,value,isSelected,hasFocus,row,column);
			JLabel label = (JLabel)c;
			// The base renderer component is reused across cells, so the icon is cleared on every
			// call.
			label.setIcon(null);

			// The branches compare against the index from getRealColumnIndex rather than the view
			// column, matching it to the cell layout that addFile builds.
			int colindex = ((Table2)table).getRealColumnIndex(column);

			if (colindex==0)
			{
				try
				{
					String filenamefullpath = (String)value;
					File file = new File(filenamefullpath);

					// Name mode shows only the last path element and keeps the full path as
					// tooltip; full-path mode keeps the base renderer's text.
					if (owner.getFileShowMode()==MODE_FILE_WITH_NAME)
					{
						label.setText(file.getName());
						label.setToolTipText(filenamefullpath);
					}

					// The cell holds only a string, so the registered File is looked up by key to
					// decide on the encrypted marker; a missing entry gives null and no marker.
					if (owner.isEncryptedFile((File)owner.FilesMap.get(owner.createKey(file))))
					{
						StringBuffer sb = new StringBuffer();
						sb.append(label.getText());
						sb.append(" ");
						sb.append(owner.getAssistant().translateIt("(titkosított)"));
						label.setText(sb.toString());
					}
				}
				catch (Exception e)
				{

				}
			}
			else if (colindex==2)
			{
				// Other value types keep the base text; a size cell gets a space and the
				// translated byte unit appended.
				if ((value instanceof Long)||(value instanceof BigInteger))
				{
					StringBuffer sb = new StringBuffer();
					sb.append(label.getText());
					sb.append(" ");
					sb.append(owner.getAssistant().translateIt("bájt"));
					String s = sb.toString();

					label.setText(s);
					label.setToolTipText(s);
				}
			}
			else if (colindex==3)
			{
				// The cast holds for the Date cells that addFile builds.
				label.setText(UTIL_.GetFormattedShortDate((Date)value));
				label.setToolTipText(UTIL_.GetFormattedShortDate((Date)value));
			}

			return label;
		}
	}

	static class FileTable extends Table2
	{
		private final FileListInTable owner;

		FileTable(FileListInTable owner,String[] columnnames,int[] columnwidths,App app,JPanel tableholderpanel)
		{
			super(columnnames,columnwidths,app);

			this.owner = owner;

			enableColumnVisibilityGUI(true);

			setParentFrame(app.getFrame());
			setTableHolderPanel(tableholderpanel);

			TCR tcr  = new TCR(owner);
			TableColumnModel tcm = getColumnModel();
			// A single shared TCR is set on every column present at construction.
			for (int i=0;i<tcm.getColumnCount();i++)
			{
				tcm.getColumn(i).setCellRenderer(tcr);
			}

			addMouseListener(new MouseAdapter()
			{
				public void mouseClicked(MouseEvent e)
				{
					// Double-click and Enter both open the selected row, the same as the show
					// button.
					if (e.getClickCount()==2)
					{
						rowSelected();
					}
				}
			});

			addKeyListener(new KeyAdapter()
			{
				public void keyPressed(KeyEvent e)
				{
					if (e.getKeyCode()==KeyEvent.VK_ENTER)
					{
						rowSelected();
					}
				}
			});

			// Single selection means getSelectedRow names the one row that getSelectedFile and
			// rowSelected act on.
			setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		}

		void rowSelected()
		{
			int rowindex = getSelectedRow();
			if (rowindex==-1) return;

			String filename = owner.Table.getCellValueAtAsString(rowindex,0);

			// The path is wrapped in a new File, so ShowFile gets a plain File rather than the
			// registered EncryptedFile instance.
			File file = new File(filename);

			CryptoUtils.ShowFile(owner.Assistant.getApp(),owner.ConfigManager,owner,owner.getModalDialog(),file,owner.getDecryptedDir(),owner.isOverwriteConfirmationRequired());
		}

		void repaintTable()
		{
			// Feeds the current data back in so every cell is rendered again under the new
			// FileShowMode.
			super.updateData(DataVector,TableHolderPanel);
		}
	}
}
