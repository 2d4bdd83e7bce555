/*
 * Adds a recent-files list to a JFileChooser as its accessory, built from file paths kept in the
 * application config under the current login user's keys. The outer panel holds a tab panel with
 * an inner Panel for recently opened files and, only when a saved-files pattern is given, a tab
 * for recently saved files. Each Panel rebuilds its clickable labels from config in updateGUI and
 * writes the chooser's selection back to config in updateConfig. Mode decides which list changes:
 * open mode updates on chooser approval, save mode only when updateOnFileSave is called.
 */
package hu.telvilia.cryptosigno.app.common.gui;

import hu.telvilia.cryptosigno.app.common.CommonUtils;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.ext.client.SwingHelper;
import telvilia.gui.RowPanel;
import telvilia.gui.TabPanel;
import telvilia.util.UTIL_;
import telvilia.util.UTIL_Text;

public class FastOpenLastOpenedOrSavedFilesPanel extends JPanel
	implements PropertyChangeListener,
	ActionListener {
	protected AppAssistant Assistant;
	protected JFileChooser FileChooser;
	protected String PatternOpenedFiles; //appconf pattern
	protected String PatternSavedFiles; //appconf pattern
	/**
	 * Upper limit on both the labels shown and the entries written back to config.
	 */
	protected int Count;
	/**
	 * Length limit passed to CommonUtils.ShortenFileNameTierce for each label's text.
	 */
	protected int MaxFilenameLength;
	protected TabPanel TabPanel;
	protected Panel LastOpenedPanel;
	protected Panel LastSavedPanel;
	/**
	 * 0 means open mode and 1 means save mode; setMode turns any other value into 0.
	 */
	protected int Mode=0;
	/**
	 * @param app
	 * @param filechooser FileChooser
	 * @param patternopenedfiles config key pattern of the opened files
	 * @param patternsavedfiles config key pattern of the saved files, null: no saved files tab
	 * @param count 0 esetén IllegalArgumentException
	 * @throws IllegalArgumentException
	 */
	public FastOpenLastOpenedOrSavedFilesPanel(App app, JFileChooser filechooser, String patternopenedfiles, String patternsavedfiles, int count)
		throws IllegalArgumentException {
		this(app,filechooser,patternopenedfiles,patternsavedfiles,count,40);
	}
	/**
	 * @param app
	 * @param filechooser FileChooser
	 * @param patternopenedfiles config key pattern of the opened files
	 * @param patternsavedfiles config key pattern of the saved files, null: no saved files tab
	 * @param count 0 esetén IllegalArgumentException
	 * @param maxfilenamelength
	 * @throws IllegalArgumentException
	 */
	public FastOpenLastOpenedOrSavedFilesPanel(App app, JFileChooser filechooser, String patternopenedfiles, String patternsavedfiles, int count, int maxfilenamelength)
		throws IllegalArgumentException {
		this(app,filechooser,patternopenedfiles,patternsavedfiles,count,maxfilenamelength,true);
	}
	/**
	 * @param app
	 * @param filechooser FileChooser
	 * @param patternopenedfiles config key pattern of the opened files
	 * @param patternsavedfiles config key pattern of the saved files, null: no saved files tab
	 * @param count 0 esetén IllegalArgumentException
	 * @param maxfilenamelength
	 * @param autoupdateonfileopen
	 * @throws IllegalArgumentException
	 */
	public FastOpenLastOpenedOrSavedFilesPanel(App app, JFileChooser filechooser, String patternopenedfiles, String patternsavedfiles, int count, int maxfilenamelength, boolean autoupdateonfileopen)
		throws IllegalArgumentException {
		super(new BorderLayout());
		if (app == null) {
			throw new IllegalArgumentException("null app");
		}
		if (filechooser == null) {
			throw new IllegalArgumentException("null filechooser");
		}
		if (patternopenedfiles == null) {
			throw new IllegalArgumentException("null patternopenedfiles");
		}
		if (count == 0) {
			throw new IllegalArgumentException("zero count");
		}
		if (maxfilenamelength == 0) {
			throw new IllegalArgumentException("zero maxfilenamelength");
		}
		Assistant=app.getAssistant();
		FileChooser=filechooser;
		PatternOpenedFiles=patternopenedfiles;
		PatternSavedFiles=patternsavedfiles;
		Count=count;
		MaxFilenameLength=maxfilenamelength;
		// The GUI is built before the panel is installed, so both lists are loaded when the
		// chooser first shows the accessory.
		createGUI();
		FileChooser.setAccessory(this);
		FileChooser.addPropertyChangeListener(this);
		// Without this listener, approving a file never records it, and the caller must call
		// updateOnFileOpen itself.
		if (autoupdateonfileopen) {
			FileChooser.addActionListener(this);
		}
	}//c
	public AppAssistant getAssistant() {
		return Assistant;
	}
	protected void createGUI() {
		AppAssistant ass=getAssistant();
		LastOpenedPanel=new Panel(this);
		LastOpenedPanel.setName("LastOpenedPanel");
		LastSavedPanel=new Panel(this);
		LastSavedPanel.setName("LastSavedPanel");
		TabPanel=new TabPanel(ass.getApp());
		TabPanel.addTab(ass.translateIt("Utoljára megnyitott"),LastOpenedPanel);
		if (PatternSavedFiles != null) {
			TabPanel.addTab(ass.translateIt("Utoljára mentett"),LastSavedPanel);
		}
		add(TabPanel,BorderLayout.CENTER);
		LastOpenedPanel.updateGUI();
		// The saved panel is also loaded when it has no tab, so its FileList is never null when
		// updateConfig runs.
		LastSavedPanel.updateGUI();
		revalidate();
	}//createGUI
	/**
	 * 0=open; itt frissítés a fájlmegnyitásnál! 1=save; nem itt frissítés!
	 * @param mode
	 */
	public void setMode(int mode) {
		if (mode==0) {
			Mode=mode;
		} else if (mode==1) {
			Mode=mode;
		} else {
			Mode=0;
		}
		// The first tab is always selected first; the saved tab is only chosen in save mode and
		// only when it was added.
		TabPanel.setSelectedIndex(0);
		if (Mode==1 && TabPanel.getTabCount()>1) {
			TabPanel.setSelectedIndex(1);
		}
	}
	public void propertyChange(PropertyChangeEvent e) {
	}
	public void actionPerformed(ActionEvent e) {
		// "ApproveSelection" is JFileChooser's approve command, so only a confirmed open in open
		// mode updates the list.
		if ("ApproveSelection".equals(e.getActionCommand()) && Mode==0) {
			updateOnFileOpen();
		}
	}//actionPerformed
	public void updateOnFileOpen() {
		File file=FileChooser.getSelectedFile();
		if (file!=null && file.exists() && file.isFile() && Mode==0) {
			LastOpenedPanel.updateConfig();
			LastOpenedPanel.updateGUI();
		}
	}
	public void updateOnFileSave() {
		File file=FileChooser.getSelectedFile();
		if (file!=null && file.isFile() && Mode==1) {
			LastSavedPanel.updateConfig();
			LastSavedPanel.updateGUI();
		}
	}
	//*************** innerclasses
	protected static class Panel extends JPanel {
		protected ArrayList FileList; //Files
		protected RowPanel RowPanel;
		final FastOpenLastOpenedOrSavedFilesPanel owner;
		protected Panel(FastOpenLastOpenedOrSavedFilesPanel owner) {
			super(new BorderLayout());
			this.owner = owner;
		}
		protected void updateGUI() {
			AppAssistant ass=owner.getAssistant();
			removeAll();

			//1. Load appconfig and get items
			FileList=new ArrayList();
			ArrayList keylist=new ArrayList();
			Hashtable hash=ass.loadConfigParameters();
			// Spaces are removed from the login name, so "ab c" gives the prefix "abc.".
			String prefix=UTIL_Text.RemoveSpaces(ass.getApp().getLoginUserName());
			if (!UTIL_.Empty(prefix)) {
				prefix+=".";
			}
			Enumeration enumeration=hash.keys();
			String key,newkey;
			while (enumeration.hasMoreElements()) {
				key=(String)enumeration.nextElement();
				// With a user prefix, other users' keys are skipped; with no login name, every key
				// is considered.
				if (!UTIL_.Empty(prefix) && !key.startsWith(prefix)) {
					continue;
				}
				newkey=new String(key);
				if (!UTIL_.Empty(prefix) && key.startsWith(prefix)) {
					newkey=newkey.substring(prefix.length());
				}
				if ("LastOpenedPanel".equals(getName())) {
					// updateConfig writes six-digit zero-padded numbers, so for example
					// "pattern.000003" matches this ".0" test.
					if (newkey.startsWith(owner.PatternOpenedFiles+".0")) {
						keylist.add(newkey);
					}
				} else {
					if (newkey.startsWith(owner.PatternSavedFiles+".0")) {
						keylist.add(newkey);
					}
				}
			}//while
			// The zero padding makes text order equal numeric order, and reading from the end puts
			// the highest number, which updateConfig gives the newest file, first.
			Collections.sort(keylist);
			File file;
			String value;
			int n=keylist.size();
			for (int i=n-1; i>=0; i--) {
				key=(String)keylist.get(i);
				value=ass.getConfigParameter(key, hash);
				if (!UTIL_.Empty(value)) {
					try {
						file=new File(value);
						// Files that are missing or no longer regular files are dropped, and
						// contains() keeps only the first, newest copy of a path.
						if (file.isFile() && file.exists() && !FileList.contains(file)) {
							FileList.add(file);
						}
					} catch (Exception ex) {}
				}
			}//for
			n=FileList.size();
			// After removeAll an empty list leaves the panel blank.
			if (n==0) {
				return;
			}
			if (n > owner.Count) {
				n=owner.Count;
			}

			//2. Create componentlist
			RowPanel=SwingHelper.CreateRowPanelWithNoBorder(5,5,10,10,true);
			JLabel label=new JLabel();
			// Labels use the default label font, two points smaller and plain.
			Font newfont=new Font(label.getFont().getName(),Font.PLAIN,label.getFont().getSize()-2);
			for (int i=0; i<n; i++) {
				file=(File)FileList.get(i);
				String s=CommonUtils.ShortenFileNameTierce(file.getAbsolutePath(), owner.MaxFilenameLength);
				label=new JLabel(s);
				label.setFont(newfont);
				label.setIcon(owner.FileChooser.getFileSystemView().getSystemIcon(file));
				//kattintás
				final File clickedFile=file;
				label.addMouseListener(new MouseAdapter() {
					public void mouseClicked(MouseEvent e) {
						// A single click only selects the file; a double click also approves it,
						// which in open mode goes back through actionPerformed and records the
						// file.
						if (e.getClickCount()==1) {
							owner.FileChooser.setSelectedFile(clickedFile);
						} else if (e.getClickCount()==2) {
							owner.FileChooser.setSelectedFile(clickedFile);
							owner.FileChooser.approveSelection();
						}
					}
				});
				RowPanel.addLeft(label); //as a rule bal szélBe
			}
			add(RowPanel, BorderLayout.CENTER);
			revalidate();
		}//updateGUI
		/**
		 * Relies on FileList from the last updateGUI, so the written order matches what the panel
		 * showed.
		 */
		protected void updateConfig() { //a FileList-szal kezdődjön, mint GUI
			AppAssistant ass=owner.getAssistant();
			StringBuffer sb=new StringBuffer();
			File file=owner.FileChooser.getSelectedFile();
			// Moves the selection to the front: with [a,b,c] and b selected the list becomes
			// [b,a,c]; a new file is just inserted at index 0.
			int index=FileList.indexOf(file);
			if (index > -1) {
				try {
					FileList.remove(index);
				} catch (IndexOutOfBoundsException ex) {}
			}
			FileList.add(0, owner.FileChooser.getSelectedFile());
			Hashtable hash=ass.loadConfigParameters();
			int n=FileList.size();
			if (n > owner.Count) {
				n=owner.Count;
			}
			ArrayList allkeys=new ArrayList();
			String key,value;
			int j=0;
			// Numbers are written from the oldest kept file up. With Count 3 and [b,a,c], c gets
			// .000001, a gets .000002 and b gets .000003, so b is read first next time.
			for (int i=n-1; i>=0; i--) {
				file=(File)FileList.get(i);
				j++;
				sb.setLength(0);
				if ("LastOpenedPanel".equals(getName())) {
					sb.append(owner.PatternOpenedFiles);
				} else {
					sb.append(owner.PatternSavedFiles);
				}
				String patt=UTIL_.PadLeft(""+j,"0",6);
				sb.append(".").append(patt);
				key=sb.toString();
				// Paths are stored with "/" in place of the platform separator.
				value=UTIL_Text.Replace(file.getAbsolutePath(),File.separator,"/");
				ass.setConfigParameter(key, value, hash);
			} //for
			// All the keys are set in the loaded table and written back together in one save.
			ass.saveConfigParameters(hash);
		}//updateConfig
	}//Panel
}//c
