/*
 * Builds a Swing panel where the user collects files to sign: a table shows each file's name, MIME
 * type, size and date, and the Add and Remove buttons drive a multi-select file chooser and the
 * table. Each accepted file is appended as a table row and also stored in FilesMap under the key
 * from createKey. Removal and lookup read the path back from the table's first column and rebuild
 * that key, so the name column and the map must stay in step. A file is refused when it is already
 * present, when its extension is not a registered MIME extension, or when its length is zero. The
 * nested table and renderer read the owner's show mode and assistant while painting, to format
 * paths, sizes and dates.
 */
package hu.telvilia.cryptosigno.app.common.gui;

import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureFactory;
import hu.telvilia.cryptosigno.app.common.EncryptedFileWithDigest;
import hu.telvilia.cryptosigno.app.common.FileWithDigest;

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
import telvilia.ext.client.BrowserLauncher;
import telvilia.gui.ButtonFactory;
import telvilia.gui.FileChooser;
import telvilia.gui.GUI_;
import telvilia.gui.Table2;
import telvilia.gui.TableCellRenderer;
import telvilia.sql.SqlRow;
import telvilia.util.UTIL_;

public class ChooseFilesToBeSigned extends JPanel
{
  /**
   * The renderer reads these show modes: in full path mode the name cell shows column 0 as stored,
   * and in name mode it shows only the last path element.
   */
  public static final int MODE_FILE_WITH_FULL_PATH = 0; // default mode

  public static final int MODE_FILE_WITH_NAME = 1;

  protected AppAssistant Assistant;

  protected JPanel TableHolderPanel;

  protected JScrollPane ScrollPanel;

  protected FileTable Table;

  protected JPanel ButtonHolderPanel;

  protected JButton AddButton;

  protected JButton RemoveButton;

  protected FileChooser FileChooser;

  /**
   * Holds only one of the two MODE_ constants, because setFileShowMode rejects any other value.
   */
  protected int FileShowMode;

  /**
   * Each value is the File instance that was added, so getSelectedFiles returns wrapper subclasses
   * such as FileWithDigest rather than plain files rebuilt from the table text.
   */
  protected TreeMap FilesMap; // filenev fullpath String => File

  public ChooseFilesToBeSigned(App app)
  {
    // Assistant must be set before createTable, which uses it for translation and accessibility,
    // and createTable must run before the listeners below, which need Table.
    super(new BorderLayout());
    this.Assistant = app.getAssistant();
    this.FilesMap = new TreeMap();
    createTable();

    AddButton = ButtonFactory.CreateButton(28,
        Assistant.getApp(), "hozzáadás", "fájl hozzáadása",
        "hu.telvilia.cryptosigno.app.common.gui.ChooseFilesToBeSigned#"
            + "AddButton");
    RemoveButton = ButtonFactory.CreateButton(27,
        Assistant.getApp(), "eltávolítás", "fájl eltávolítása",
        "hu.telvilia.cryptosigno.app.common.gui.ChooseFilesToBeSigned#"
            + "RemoveButton");
    FileChooser = new FileChooser();
    FileChooser.setAppFrame(getAssistant().getApp().getFrame());
    FileChooser.setPreferredForcedSize(60, 40);
    FileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    FileChooser.setMultiSelectionEnabled(true);
    Assistant.setAccessibility(
        FileChooser, "fájl választó", "aláírandó fájl kiválasztása",
        "hu.telvilia.cryptosigno.app.common.gui.ChooseFilesToBeSigned#"
            + "FileChooser");

    AddButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        actionAdd();
      }
    });

    RemoveButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        actionRemove();
      }
    });

    // Ties the Remove button to the table selection, so removal is offered only while a row is
    // selected.
    Table.getSelectionModel().addListSelectionListener(
        new ListSelectionListener()
        {
          public void valueChanged(ListSelectionEvent e)
          {
            // Skips the intermediate events fired while a selection is still being dragged, so the
            // buttons update once per final selection.
            if (e.getValueIsAdjusting())
            {
              return;
            }
            ListSelectionModel listselectionmodel = (ListSelectionModel) e
                .getSource();
            boolean empty = listselectionmodel.isSelectionEmpty();
            RemoveButton.setEnabled(!empty);
            AddButton.setEnabled(true);
          }
        });

    // The show mode is set before the table is first painted, because the renderer reads it on
    // every paint.
    FileShowMode = MODE_FILE_WITH_FULL_PATH; // default
    JScrollPane scroll = new JScrollPane(Table);
    TableHolderPanel.add(scroll, BorderLayout.CENTER);
    add(TableHolderPanel, BorderLayout.CENTER);
    ScrollPanel = scroll;
    JPanel buttonpanel = new JPanel(new GridLayout(3, 1));
    buttonpanel.add(AddButton);
    buttonpanel.add(new JLabel(" "));
    buttonpanel.add(RemoveButton);
    buttonpanel.setBorder(GUI_.GetEmptyBorder());
    JPanel panel = new JPanel(new FlowLayout());
    panel.add(buttonpanel);
    add(panel, BorderLayout.EAST);
    ButtonHolderPanel = buttonpanel;
    // Remove starts disabled because no row is selected yet, and the selection listener enables it
    // later.
    RemoveButton.setEnabled(false); // default
  }

  protected void createTable()
  {
    // The column order fixes the model indexes 0 to 3 that the add methods fill (name, MIME type,
    // size, date) and that TCR uses to pick a format.
    String columnnames[] = new String[4];
    columnnames[0] = Assistant.translateIt("fájl név");
    columnnames[1] = Assistant.translateIt("MIME típus");
    columnnames[2] = Assistant.translateIt("méret");
    columnnames[3] = Assistant.translateIt("dátum");
    int columnwidths[] = new int[4];
    columnwidths[0] = 70;
    columnwidths[1] = 10;
    columnwidths[2] = 10;
    columnwidths[3] = 10;
    TableHolderPanel = new JPanel(new BorderLayout());
    Table = new FileTable(this, columnnames, columnwidths, Assistant.getApp(),
        TableHolderPanel);
    Assistant.setAccessibility(
        Table, "kiválasztott fájlok", "kiválasztott fájlok",
        "hu.telvilia.cryptosigno.app.common.gui.ChooseFilesToBeSigned#"
            + "Table");
  }

  /**
   * Accepts only the two MODE_ constants and throws IllegalArgumentException for any other value,
   * leaving the current mode unchanged.
   */
  public void setFileShowMode(int mode) throws IllegalArgumentException
  {
    int oldmode = this.FileShowMode;
    if (mode == MODE_FILE_WITH_FULL_PATH)
    {
      this.FileShowMode = mode;
    }
    else if (mode == MODE_FILE_WITH_NAME)
    {
      this.FileShowMode = mode;
    }
    else
    {
      throw new IllegalArgumentException("Bad mode: " + mode);
    }
    int newmode = this.FileShowMode;
    // Repaints only when the mode actually changed, since the renderer picks up the new mode on
    // the next paint.
    if (oldmode != newmode)
    {
      Table.repaint();
    }
  }

  public int getFileShowMode()
  {
    return this.FileShowMode;
  }

  public AppAssistant getAssistant()
  {
    return this.Assistant;
  }

  public FileChooser getFileChooser()
  {
    return this.FileChooser;
  }

  public JPanel getButtonHolderPanel()
  {
    return this.ButtonHolderPanel;
  }

  public JButton getAddButton()
  {
    return this.AddButton;
  }

  public JButton getRemoveButton()
  {
    return this.RemoveButton;
  }

  protected java.awt.Component getParentComponent()
  {
    return this.getAssistant().getParentForShowDialog(this);
  }

  /**
   * A cancelled dialog adds nothing, and all approved files go through addFiles as one batch, so a
   * single bad file rejects the whole selection.
   */
  protected void actionAdd()
  {
    int val = FileChooser.showDialog(this.getParentComponent(), Assistant
        .translateIt("Fájl kijelölése"));
    if (val == JFileChooser.APPROVE_OPTION)
    {
      File files[] = FileChooser.getSelectedFiles();
      addFiles(files);
    }
  }

  protected void actionRemove()
  {
    removeFile();
  }

  /**
   * Returns the absolute path used as the FilesMap key. An encrypted wrapper is keyed by its
   * original file, so a plain File rebuilt from the name column, which holds the original's path,
   * gives the same key.
   */
  public String createKey(File file)
  {
    String key = "";
    if (file instanceof EncryptedFileWithDigest)
    {
      EncryptedFileWithDigest encryptedfilewithdigest = (EncryptedFileWithDigest) file;
      key = encryptedfilewithdigest.getOriginalFile().getAbsolutePath();
    }
    else if (file instanceof FileWithDigest)
    {
      FileWithDigest filewithdigest = (FileWithDigest) file;
      key = filewithdigest.getAbsolutePath();
    }
    else
    {
      key = file.getAbsolutePath();
    }
    return key;
  }

  /**
   * Two files count as duplicates when their keys match, that is, when they have the same absolute
   * path, whatever wrapper type each one has.
   */
  public boolean isDuplicatedFile(File file)
  {
    Object o = this.FilesMap.get(createKey(file));
    return o != null;
  }

  protected void registerFile(File file)
  {
    this.FilesMap.put(createKey(file), file);
  }

  protected File unRegisterFile(File file)
  {
    File retfile = (File) this.FilesMap.remove(createKey(file));
    return retfile;
  }

  /**
   * Checks one file for duplicates, MIME type and zero size in that order, showing an alert and
   * returning -1 on the first failure. Otherwise it appends a row and registers the file, and
   * returns the index of the new row.
   */
  public int addFile(File file)
  {
    if (isDuplicatedFile(file)) {
      Object[] args = new Object[] { GetFileName(file) };
      String message = Assistant.translateIt(
          "{0} fájl már ismert.", args);
      Assistant.normalAppAlert(this, message);
      return -1;
    }
    if (!IsRegisteredMimeType(file)) {
      Object[] args = new Object[] { GetFileName(file) };
      String message = Assistant.translateIt(
          "{0} fájl MIME típusa ismeretlen, nem írható alá.", args);
      Assistant.normalAppAlert(this, message);
      return -1;
    }
    // File.length() is also 0 for a file that does not exist, so a missing file is refused here
    // too.
    if (file.length() == 0) {
      Object[] args = new Object[] { GetFileName(file) };
      String message = Assistant.translateIt(
          "{0} fájl mérete nulla, nem írható alá.", args);
      Assistant.normalAppAlert(this, message);
      return -1;
    }
    int n = Table.getRowCount();
    String filename = GetFileName(file);
    // The MIME check above has already rejected names without a dot, so index is at least 0 when
    // the extension is cut out with Substr.
    int index = filename.lastIndexOf(".");
    String extension = UTIL_.Substr(filename, index + 2);
    XMLSignatureFactory.MimeType mimetype = XMLSignatureFactory
        .MimeTypeByExtension(extension);
    String mimetypename = extension;
    // If no MIME type is found for the extension, the type column falls back to the extension
    // text.
    if (mimetype != null) {
      mimetypename = mimetype.getType();
    }
    SqlRow row = new SqlRow(n);
    row.addElement(new String(filename));
    row.addElement(new String(mimetypename));
    // The size is stored as a BigInteger built from the decimal string of the length, which is one
    // of the value types TCR recognises when it appends the byte unit.
    row.addElement(new BigInteger(new StringBuffer().append("").append(file.length()).toString()));
    row.addElement(new Date(file.lastModified()));
    Table.addRow(row);
    registerFile(file);
    // n was read before addRow, so it is the index of the row just added: with 3 rows already
    // present, the new row is 3 and 3 is returned.
    return n;
  }

  /**
   * Runs the same checks and builds the same row as addFile, and returns the new row index or -1.
   */
  protected int engineAddFile(File file)
  {
    if (isDuplicatedFile(file))
    {
      Object[] args = new Object[] { GetFileName(file) };
      String message = Assistant.translateIt(
          "{0} fájl már ismert.", args);
      Assistant.normalAppAlert(this, message);
      return -1;
    }
    if (!IsRegisteredMimeType(file))
    {
      Object[] args = new Object[] { GetFileName(file) };
      String message = Assistant.translateIt(
          "{0} fájl MIME típusa ismeretlen, nem írható alá.", args);
      Assistant.normalAppAlert(this, message);
      return -1;
    }
    if (file.length() == 0)
    {
      Object[] args = new Object[] { GetFileName(file) };
      String message = Assistant.translateIt(
          "{0} fájl mérete nulla, nem írható alá.", args);
      Assistant.normalAppAlert(this, message);
      return -1;
    }
    int n = Table.getRowCount();
    String filename = GetFileName(file);
    int index = filename.lastIndexOf(".");
    String extension = UTIL_.Substr(filename, index + 2);
    XMLSignatureFactory.MimeType mimetype = XMLSignatureFactory
        .MimeTypeByExtension(extension);
    String mimetypename = extension;
    if (mimetype != null)
    {
      mimetypename = mimetype.getType();
    }
    SqlRow row = new SqlRow(n);
    row.addElement(new String(filename)); // fájlnév
    row.addElement(new String(mimetypename)); // mime típus
    row.addElement(new BigInteger("" + file.length())); // méret
    row.addElement(new Date(file.lastModified())); // módosítás időpontja
    Table.addRow(row);
    registerFile(file);
    return n;
  }

  /**
   * Validates every file before any row is added. The first duplicate, unknown-type or empty file
   * aborts the whole batch with an alert that asks the user to retry without it, returns -1 and
   * leaves the table and map unchanged.
   */
  public int addFiles(File[] files)
  {
    int n = files.length;
    for (int i = 0; i < n; i++)
    {
      File file = files[i];
      if (isDuplicatedFile(file))
      {
        Object[] args = new Object[] { GetFileName(file) };
        String message = Assistant
            .translateIt("{0} fájl már ismert.| " + "Ismételje meg a hozzáadást e fájl kihagyásával.", args);
        Assistant.normalAppAlert(this, message);
        return -1;
      }
      if (!IsRegisteredMimeType(file))
      {
        Object[] args = new Object[] { GetFileName(file) };
        String message = Assistant
            .translateIt("{0} fájl MIME típusa ismeretlen, nem írható alá.| " + "Ismételje meg a hozzáadást e fájl kihagyásával.", args);
        Assistant.normalAppAlert(this, message);
        return -1;
      }
      if (file.length() == 0)
      {
        Object[] args = new Object[] { GetFileName(file) };
        String message = Assistant
            .translateIt("{0} fájl mérete nulla, nem írható alá.| " + "Ismételje meg a hozzáadást e fájl kihagyásával.", args);
        Assistant.normalAppAlert(this, message);
        return -1;
      }
    }
    // With an empty array this row count is what is returned, since the loop below never runs.
    int rowcount = Table.getRowCount();
    n = files.length;
    for (int i = 0; i < n; i++)
    {
      File file = files[i];
      String filename = GetFileName(file);
      int index = filename.lastIndexOf(".");
      String extension = UTIL_.Substr(filename, index + 2);
      XMLSignatureFactory.MimeType mimetype = XMLSignatureFactory
          .MimeTypeByExtension(extension);
      String mimetypename = extension;
      if (mimetype != null)
      {
        mimetypename = mimetype.getType();
      }
      // The row count is read again before each row is added. The returned value is therefore the
      // index of the last added row: with 2 rows present and 3 files added, rows 2, 3 and 4 are
      // created and 4 is returned.
      rowcount = Table.getRowCount();
      SqlRow row = new SqlRow(rowcount);
      row.addElement(new String(filename)); // fájlnév
      row.addElement(new String(mimetypename)); // mime típus
      row.addElement(new BigInteger("" + file.length())); // méret
      row.addElement(new Date(file.lastModified())); // módosítás
      // időpontja
      Table.addRow(row);
      registerFile(file);
    }
    return rowcount;
  }

  /**
   * Removes the selected row and its map entry, and returns the stored File, or null when no row
   * is selected.
   */
  public File removeFile()
  {
    File file = null;
    int rowindex = Table.getSelectedRow();
    if (rowindex != -1)
    {
      SqlRow row = Table.getRowAt(rowindex);
      String filename = row.getCellValueAtAsString(0);
      Table.getRealRowIndex(rowindex);
      Table.deleteRow(rowindex);
      // The map key is rebuilt from a plain File of the column 0 text, which matches the key
      // createKey gave the stored file.
      file = unRegisterFile(new File(filename));
    }
    return file;
  }

  /**
   * Finds the first row whose rebuilt key equals the key of the given file, so a different File
   * object with the same path also matches. It deletes that row, unregisters the file and returns
   * the stored instance, or returns null when no row matches.
   */
  public File removeFile(File filetodelete) // megegyezõség nem azonos hivatkozás
  {
    File file = null;
    try
    {
      String keytodelete = createKey(filetodelete);
      int n = Table.getRowCount();
      for (int i = 0; i < n; i++)
      {
        SqlRow row = Table.getRowAt(i);
        String filename = row.getCellValueAtAsString(0);
        File f = new File(filename);
        if (createKey(f).equals(keytodelete))
        {
          Table.deleteRow(i);
          file = unRegisterFile(filetodelete);
          return file;
        }
      }
    }
    catch (Exception e)
    {
      // Any exception during lookup or deletion is shown in an error window, and null is returned.
      Object[] args = new Object[] { filetodelete.getPath() };
      String title = getAssistant().translateIt("Hiba");
      String message = getAssistant().translateIt(
          "A(z) {0} fájl eltávolítása nem sikerült.", args);
      getAssistant().errorWindow(this,
          title, message, e);
    }
    return file;
  }

  /**
   * Behaves the same as removeFile() for the selected row.
   */
  protected File engineRemoveFile()
  {
    File file = null;
    int rowindex = Table.getSelectedRow();
    if (rowindex != -1)
    {
      SqlRow row = Table.getRowAt(rowindex);
      String filename = row.getCellValueAtAsString(0);
      Table.getRealRowIndex(rowindex);
      Table.deleteRow(rowindex);
      file = unRegisterFile(new File(filename));
    }
    return file;
  }

  /**
   * Returns the File for every row in table order, not just the highlighted row, looked up in
   * FilesMap so that the stored instances come back.
   */
  public File[] getSelectedFiles()
  {
    int n = Table.getRowCount();
    File[] files = new File[n];
    for (int i = 0; i < n; i++)
    {
      String filename = Table.getCellValueAtAsString(i, 0);
      File file = new File(filename);
      files[i] = (File) FilesMap.get(createKey(file));
    }
    return files;
  }

  public Vector getSelectedFilesInVector()
  {
    Vector v = new Vector();
    File[] files = getSelectedFiles();
    int n = files.length;
    for (int i = 0; i < n; i++)
    {
      v.addElement(files[i]);
    }
    return v;
  }

  /**
   * Sums the lengths of all files in the table, as they are on disk when this is called.
   */
  public long getSizeOfSelectedFiles()
  {
    long size = 0;
    Vector v = getSelectedFilesInVector();
    int n = v.size();
    for (int i = 0; i < n; i++)
    {
      File file = (File) v.elementAt(i);
      size += file.length();
    }
    return size;
  }

  /**
   * Replaces the whole list. Each file goes through addFile, so rejected files each raise their
   * own alert and are skipped while the rest are still added.
   */
  public void setSelectedFiles(File[] files)
  {
    Table.clearData();
    FilesMap.clear();
    for (int i = 0; i < files.length; i++)
    {
      addFile(files[i]);
    }
    // Only an empty list also resets the chooser, so it no longer preselects earlier picks.
    if (files.length == 0)
    {
      clearSelectionInFileChooser();
    }
  }

  public void setSelectedFiles(Vector files)
  {
    int n = files.size();
    File[] filesarray = new File[n];
    for (int i = 0; i < n; i++)
    {
      filesarray[i] = (File) files.elementAt(i);
    }
    setSelectedFiles(filesarray);
  }

  /**
   * Replaces both the single and the multiple selection in the chooser with one File built from an
   * empty path.
   */
  public void clearSelectionInFileChooser()
  {
    File file = new File("");
    File[] files =
    { file };
    FileChooser.setSelectedFile(file);
    FileChooser.setSelectedFiles(files);
  }

  /**
   * The chooser is not part of this panel's component tree, so a look-and-feel change has to be
   * passed to it explicitly.
   */
  public void updateUI()
  {
    super.updateUI();
    // JPanel's constructor calls updateUI before FileChooser is assigned, so the field is still
    // null on that first call.
    if (FileChooser != null)
    {
      SwingUtilities.updateComponentTreeUI(FileChooser);
    }
  }

  /**
   * Gives the path text shown in column 0. For an encrypted wrapper it is the original file's
   * path, so users see and open the unencrypted source.
   */
  public static String GetFileName(File file)
  {
    if (file instanceof EncryptedFileWithDigest)
    {
      EncryptedFileWithDigest encryptedfilewithdigest = (EncryptedFileWithDigest) file;
      return encryptedfilewithdigest.getOriginalFile().getPath(); // eredeti!
    }
    else if (file instanceof FileWithDigest)
    {
      FileWithDigest filewithdigest = (FileWithDigest) file;
      return filewithdigest.getPath();
    }
    else
    {
      return file.getPath();
    }
  }

  /**
   * Returns true only when the name has a dot and XMLSignatureFactory has the text after it as a
   * registered extension. Names without a dot give false, and any exception, such as a null file,
   * also gives false.
   */
  public static boolean IsRegisteredMimeType(File file)
  {
    boolean retval = false;
    try
    {
      String mimetype = null;
      String filename = GetFileName(file);
      if (filename.lastIndexOf(".") > -1)
      {
        int index = filename.lastIndexOf(".");
        String extension = Util.Substr(filename, index + 2);
        mimetype = extension;
        if (XMLSignatureFactory.IsRegisteredMimeExtension(extension))
        {
          XMLSignatureFactory.MimeType mime_type = XMLSignatureFactory
              .MimeTypeByExtension(extension);
          mimetype = mime_type.getType();
          retval = true;
        }
      }
    }
    catch (Exception e)
    {
      retval = false;
    }
    return retval;
  }

  /**
   * A single-selection table whose double-click or Enter opens the chosen file through
   * BrowserLauncher.
   */
  public static class FileTable extends Table2
  {
    private final ChooseFilesToBeSigned owner;

    public FileTable(ChooseFilesToBeSigned owner, String[] columnnames,
        int[] columnwidths, App app, JPanel tableholderpanel)
    {
      super(columnnames, columnwidths, app);
      this.owner = owner;
      // Users can hide columns, so view and model column indexes can differ, which is why TCR maps
      // them with getRealColumnIndex.
      enableColumnVisibilityGUI(true);
      setParentFrame(app.getFrame());
      setTableHolderPanel(tableholderpanel);
      // One renderer instance serves every column and picks the format from the model column
      // index.
      TCR tcr = new TCR(owner);
      TableColumnModel tcm = this.getColumnModel();
      for (int i = 0; i < tcm.getColumnCount(); i++)
      {
        tcm.getColumn(i).setCellRenderer(tcr);
      }
      addMouseListener(new MouseAdapter()
      {
        public void mouseClicked(MouseEvent e)
        {
          if (e.getClickCount() == 2)
          {
            rowSelected();
          }
        }
      });
      addKeyListener(new KeyAdapter()
      {
        public void keyPressed(KeyEvent e)
        {
          if (e.getKeyCode() == KeyEvent.VK_ENTER)
          {
            rowSelected();
          }
        }
      });
      setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    /**
     * Opens the file named in the selected row as a file URI, and shows an alert if the URL cannot
     * be built or opened.
     */
    public void rowSelected()
    {
      int rowindex = getSelectedRow();
      if (rowindex != -1)
      {
        String filename = owner.Table.getCellValueAtAsString(rowindex, 0);
        try
        {
          File file = new File(filename);
          BrowserLauncher.openURL(file.toURI().toURL().toString());
        }
        catch (IOException e)
        {
          Object[] args = new Object[] { filename };
          String message = owner.Assistant.translateIt(
              "A(z) {0} fájl megjelenítése nem sikerült.", args);
          owner.Assistant.normalAppAlert(owner.getParentComponent(), message);
        }
      }
    }

    /**
     * Returns a new TCR tied to the same owner, so any renderer the base table creates formats
     * cells the same way.
     */
    protected javax.swing.table.TableCellRenderer getTableCellRenderer()
    {
      return new TCR(owner);
    }
  }

  /**
   * Formats cells after the base renderer has set the text: in name mode it shortens paths, it
   * appends a byte unit to sizes, and it prints dates in short form.
   */
  public static class TCR extends TableCellRenderer
  {
    private final ChooseFilesToBeSigned owner;

    public TCR(ChooseFilesToBeSigned owner)
    {
      this.owner = owner;
    }

    public java.awt.Component getTableCellRendererComponent(JTable table,
        Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
      Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
          column);
      JLabel label = (JLabel) c;
      // The label is reused for every cell, so an icon left from an earlier cell is cleared first.
      label.setIcon(null);
      int colindex = ((Table2) table).getRealColumnIndex(column);
      if (colindex == 0)
      {
        try
        {
          String filenamefullpath = (String) value;
          File file = new File(filenamefullpath);
          // In name mode a stored value of docs/report.pdf is shown as report.pdf, with the full
          // path as the tooltip. In full path mode the base renderer's text is kept.
          if (owner.getFileShowMode() == MODE_FILE_WITH_NAME)
          {
            label.setText(file.getName());
            label.setToolTipText(filenamefullpath);
          }
        }
        catch (Exception e)
        {
        }
      }
      else if (colindex == 2)
      {
        // The unit is appended only for numeric sizes, so a value such as 1024 is shown as the
        // base text followed by the translated byte word.
        if (value instanceof Long || value instanceof BigInteger)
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
      else if (colindex == 3)
      {
        // Column 3 always holds the Date added with the row, so the value is cast directly and
        // shown in short form as both text and tooltip.
        label.setText(UTIL_.GetFormattedShortDate((Date) value));
        label.setToolTipText(UTIL_.GetFormattedShortDate((Date) value));
      }
      return label;
    }
  }
}
