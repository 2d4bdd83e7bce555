package hu.telvilia.cryptosigno.app.common.gui;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.A2TrustServiceStatusListObject;
import hu.telvilia.cryptosigno.api.a2.ocsp.objects.OCSPResponse_;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureFactory;
import hu.telvilia.cryptosigno.api.a2.xml.objects.DataObjectFormat;
import hu.telvilia.cryptosigno.api.a2.xml.objects.DetachedToBeSignedInfo;
import hu.telvilia.cryptosigno.api.a2.xml.objects.InsideToBeSignedInfo;
import hu.telvilia.cryptosigno.app.common.OperationCallback;
import hu.telvilia.cryptosigno.app.common.io.FileSaveOperation;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.ext.client.BrowserLauncher;
import telvilia.gui.ButtonFactory;
import telvilia.gui.FileChooser;
import telvilia.gui.GUI_;
import telvilia.util.UTIL_;
import telvilia.util.UTIL_Text;

public class XMLSigVerifierPanel extends JPanel implements PropertyChangeListener
{
	protected static Log LOGGER = LogFactory.getLog("hu.telvilia.cryptosigno.app.common.gui.XMLSigVerifierPanel");

	protected static ImageIcon SIGVER_RED_ICON    ;
	protected static ImageIcon SIGVER_YELLOW_ICON ;
	protected static ImageIcon SIGVER_GREEN_ICON  ;
	
	protected static ImageIcon RED_ICON    ;
	protected static ImageIcon YELLOW_ICON ;
	protected static ImageIcon GREEN_ICON  ;
	
	private static ImageIcon CONTENT_SHOW_ICON = null;
	private static ImageIcon CONTENT_SAVE_ICON = null;
	
	
	protected FileChooser FileChooser;
	protected DialogModalWait ModalDialog;
	
	protected static class SignedContentViewerPanel extends JPanel
	{
		protected DetachedToBeSignedInfo Detached;
		protected InsideToBeSignedInfo Inside;
		
		protected JButton ShowButton;
		protected JButton SaveButton;
		
		private final XMLSigVerifierPanel panel;
		
		/**
		 * Konstruktor csatolt tartalmú aláírás számára.
		 * 
		 * @param panel
		 * @param detached
		 */
		SignedContentViewerPanel(XMLSigVerifierPanel panel, DetachedToBeSignedInfo detached)
		{
			super(new BorderLayout());
			this.panel = panel;
			Detached = detached;
			init();
		}
		
		/**
		 * Konstruktor beágyazott tartalmú aláírás számára.
		 * 
		 * @param panel
		 * @param inside
		 */
		SignedContentViewerPanel(XMLSigVerifierPanel panel, InsideToBeSignedInfo inside)
		{
			super(new BorderLayout());
			this.panel = panel;
			Inside = inside;
			init();
		}
		
		/**
		 * Lekérdezi, hogy a komponens melyik típushoz tartozik:
		 * <ul>
		 * <li>true esetén  csatolt tartalmú
		 * <li>false esetén beágyazott tartalmú
		 * 
		 * @return
		 */
		boolean isDetached()
		{
			return Detached != null;
		}
		
		/**
		 * Lekérdezi a komponens címét.
		 * 
		 * @return
		 */
		String getButtonTitle()
		{
			if( isDetached() )
				return Detached.getReferenceURI();
			else
				return Inside.getFileName();
		}
		
		/**
		 * Lekérdezi a fájlnevet.
		 * 
		 * @return
		 */
		String getFileName()
		{
			// Detached content is named by its reference URI with the "file:" text replaced by an
			// empty string; embedded content uses its own file name. The result is resolved
			// against each search directory.
			String filename = "";
			if( isDetached() )
			{
				String s = new String(Detached.getReferenceURI());
				filename = telvilia.util.UTIL_Text.Replace(s, "file:","");
			}
			else
			{
				filename = Inside.getFileName();
			}
			
			return filename;
		}
		
		/**
		 * Inicializálja a komponenst.
		 */
		private void init()
		{
			final App app = panel.getAssistant().getApp();
			
			ShowButton = ButtonFactory.CreateButton(25, 
						app, 
						"megjelenítés", 
						"fájl megjelenítése", 
						"hu.telvilia.cryptosigno.app.common.gui.XMLSigVerifierPanel.SignedContentPanel#ShowButton");
			ShowButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e)
				{
					doShow();
				}
			});
			ShowButton.setText(getButtonTitle());
			
			SaveButton = ButtonFactory.CreateButton(26, app, 
						"mentés", "fájl mentése",
						"hu.telvilia.cryptosigno.app.common.gui.XMLSigVerifierPanel.SignedContentPanel#SaveButton");
			SaveButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e)
				{
					doSave();
				}
			});
			
			add(ShowButton,BorderLayout.CENTER);
			add(SaveButton,BorderLayout.EAST);
			
			setBorder(GUI_.GetTitledBorder());
		}
		
		/**
		 * Elvégzi a mentési műveletet.
		 */
		void doSave()
		{
			AppAssistant ass = panel.getAssistant();
			try	
			{
				// Megkeressük a fájlt
				
				boolean found = false;
				String outputfilename = getFileName();
				Vector searchdirectories = panel.getVerifyContext().getSearchDirectories();
				int n = searchdirectories.size();
				File inputfile = null;
				long inputlength = 0L;
				for( int i = 0; i < n; i++ )
				{
					String dirname = (String)searchdirectories.elementAt(i);
					inputfile = new File(dirname,getFileName());
					// The name comes from the signature, so a reference such as "../x" could point
					// outside the search folder; only files that stay inside it are accepted. The
					// first search directory that holds the file wins.
					if( inputfile.exists() && isInsideFolder(new File(dirname, "."), inputfile) )
					{
						found = true;
						inputlength = inputfile.length();
						break;
					}
				}
				// If no search directory holds the file, nothing happens: no dialog is shown and
				// no error is reported.
				if( !found )
				{
					return;// Nem találtuk meg a fájlt
				}
				
				FileChooser filechooser = panel.getFileChooser();
				
				filechooser.setDialogTitle(ass.translateIt("Válassza ki a könyvtárt a fájl mentéséhez!"));
				filechooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				filechooser.setApproveButtonText(ass.translateIt("fájl mentése"));
				
				filechooser.setCurrentDirectory(null);//Nyissa meg az eredeti helyen a fájlválasztót, ha üres a paraméter
				String exportfolder = panel.getAssistant().readConfigParameter("hu.telvilia.cryptosigno.app.common.gui.XMLSigVerifierPanel.SignedContent.export.folder");
				if( UTIL_.Empty(exportfolder) == true )
					filechooser.setCurrentDirectory(null);//Nyissa meg az eredeti helyen a fájlválasztót, ha üres a paraméter
				else
				{
					File f = new File(exportfolder);
					if( f.exists() )
						filechooser.setCurrentDirectory(f);//Nyissa meg az az utoljára használt helyen a fájlválasztót
				}

				int val = filechooser.showSaveDialog(panel);

				// The chosen folder is stored in the configuration before the copy runs, so it is
				// kept as the next starting folder even if the copy fails.
				if( val == JFileChooser.APPROVE_OPTION )
				{
					exportfolder = filechooser.getSelectedFile().getAbsolutePath();
					panel.getAssistant().setAndSaveConfigParameter("hu.telvilia.cryptosigno.app.common.gui.XMLSigVerifierPanel.SignedContent.export.folder", exportfolder, true);
				}
				else
					return;
				
				final OperationCallback emptycallback = new OperationCallback(){
					@Override
					public void operationDone(Object object) 
					{
					}
				};
				
				File outputfile = new File(filechooser.getSelectedFile(),outputfilename);
				// The same containment rule applies on the output side, so a file name with path
				// parts cannot write outside the chosen folder.
				if( !isInsideFolder(filechooser.getSelectedFile(), outputfile) )
					throw new IOException("Invalid file name: " + outputfilename);
				FileInputStream fis = new FileInputStream(inputfile);
				
				final FileSaveOperation filesaveoperation = new FileSaveOperation(emptycallback,fis,inputlength,outputfile);
				filesaveoperation.setModalDialog(panel.ModalDialog);
				filesaveoperation.performOperation();
			}
			catch( Throwable t )
			{
				if( panel.getConfigManager() != null )
					panel.getConfigManager().handleThrowable(panel, t, null);
				else
					ass.errorWindow(panel, t);
			}
		}
		
		/**
		 * Megvizsgálja, hogy a fájl a megadott könyvtáron belül van-e.
		 * 
		 * @param folder
		 * @param file
		 * @return
		 * @throws IOException
		 */
		private static boolean isInsideFolder(File folder, File file) throws IOException
		{
			String base = folder.getCanonicalPath();
			String path = file.getCanonicalPath();
			if( !base.endsWith(File.separator) )
				base = base + File.separator;
			return path.startsWith(base);
		}
		
		/**
		 * Elvégzi a megjelenítési műveletet.
		 */
		void doShow()
		{
			Runnable r = new Runnable(){
				@Override
				public void run() 
				{
					_doShow();
				}};
				
			Thread t = new Thread(r);
			t.start();
		}
		
		/**
		 * Elvégzi a megjelenítési műveletet.
		 */
		void _doShow()
		{
			String outputfilename = null;
			AppAssistant ass = panel.getAssistant();
			try
			{
				Vector searchdirectories = panel.getVerifyContext().getSearchDirectories();
				int n = searchdirectories.size();
				File file = null;
				String filename = null;
				boolean found = false;
				for( int i = 0; i < n; i++ )
				{
					String dirname = (String)searchdirectories.elementAt(i);
					file = new File(dirname,getFileName());
					if( file.exists() && isInsideFolder(new File(dirname, "."), file) )
					{
						found = true;
						filename = file.getAbsolutePath();
						break;
					}
				}
				
				// A file not found in any search directory is skipped silently, as in doSave.
				if( !found )
					return;// Nem találtuk meg a fájlt
				
				File f = new File(filename);
				BrowserLauncher.openURL(f.toURI().toURL().toString());
			}
			catch (Throwable t)
			{
				if( panel.getConfigManager() != null )
					panel.getConfigManager().handleThrowable(panel, t, null);
				else
					ass.errorWindow(panel, t);
			}
		}
	}
	
	/**
	 * Az aláírt tartalmmal rendelkező XML dokumentum URI címkéje.
	 */
	public static class SignedReferenceLabel extends JLabel
	{
		protected String URI;
		
		/**
		 * Konstruktor.
		 * 
		 * @param uri
		 */
		public SignedReferenceLabel(String uri)
		{
			super(uri);
			URI = uri;
		}
		
		/**
		 * Lekérdezi az URI címet.
		 * 
		 * @return
		 */
		public String getURI()
		{
			return URI;
		}
		
		/**
		 * Ha az URI címe szerint azon belüli elemre mutat -- '#' jellel kezdődik -- akkor:
		 * <ul>
		 * <li>lekéri a hivatkozott azonosítót;
		 * <li>egyébként null értékkel tér vissza.
		 * 
		 * @return
		 */
		public String getReferencedId()
		{
			// The URI must not be null. Only a URI starting with '#' yields an id; any other URI
			// gives null.
			String id = null;
			// Ha az URI '#' jellel kezdődik, akkor azon belüli elemre mutat
			if( URI.startsWith("#") )
				id = Util.Substr(URI,2);
			return id;
		}
	}
	
	/**
	 * Aláírt objektum.
	 */
	public static class SignedObject
	{
		/**
		 * Csatolt tartalom?
		 */
		protected DetachedToBeSignedInfo Detached;
		
		/**
		 * Beágyazott tartalom?
		 */
		protected InsideToBeSignedInfo Inside;
		
		/**
		 * A fájl neve
		 */
		protected String FileName;
		
		/**
		 * Mutatja a célt.
		 */
		protected int Target;
		
		/**
		 * Konstruktor csatolt tartalom feldolgozására.
		 * 
		 * @param detached 
		 * @param target
		 */
		public SignedObject(DetachedToBeSignedInfo detached, int target)
		{
			Detached = detached;
			Target = target;
			setFileName();
		}

		/**
		 * Konstruktor beágyazott tartalom feldolgozására.
		 * 
		 * @param inside 
		 * @param target
		 */
		public SignedObject(InsideToBeSignedInfo inside, int target)
		{
			Inside = inside;
			Target = target;
			setFileName();
		}

		/**
		 * Konstruktor a cél létrehozására.
		 * 
		 * @param signedobject 
		 * @param target
		 */
		public SignedObject(SignedObject signedobject, int target)
		{
			Detached = signedobject.Detached;
			Inside   = signedobject.Inside;
			Target = target;
			FileName = new String(signedobject.FileName);
		}
		
		/**
		 * Lekérdezi a célt.
		 * 
		 * @return
		 */
		public int getTarget()
		{
			return Target;
		}
		
		/**
		 * Lekérdezi, hogy a komponens melyik típushoz tartozik:
		 * <ul>
		 * <li>true esetén  csatolt tartalmú
		 * <li>false esetén beágyazott tartalmú
		 * 
		 * @return
		 */
		public boolean isDetached()
		{
			return Detached != null;
		}
		
		/**
		 * Beállítja a fájlnevet.
		 */
		protected void setFileName()
		{
			String filename = "";
			if( isDetached() )
			{
				String s = new String(Detached.getReferenceURI());
				filename = Util.RemoveFileSchemeFromURI2(s);
			}
			else
			{
				String fn = Inside.getFileName();
				filename = fn;
				// Embedded content without a name gets a generated one with the extension of its
				// MIME type. File.createTempFile really creates an empty file in the temporary
				// folder; only its name is kept.
				if( Util.Empty(filename) )
				{
					String tmpdir = System.getProperty("java.io.tmpdir");
					File tmpfile = null;
					try
					{
						DataObjectFormat dataobjectformat = Inside.getDataObjectFormat();
						String domimetype = dataobjectformat.getMimeType();
						XMLSignatureFactory.MimeType mimetype = XMLSignatureFactory.MimeTypeByType(domimetype);
						String suffix = mimetype.getExtension();
						tmpfile = File.createTempFile("tmp","."+suffix);
					}
					catch(Exception e)//Ideiglenes fájl létrehozása
					{
						try
						{
							tmpfile = File.createTempFile("tmp",".tmp");
						}
						catch(java.io.IOException ioe)
						{
							tmpfile = new File("tmp.tmp");
						}
					}
					filename = tmpfile.getName();
				}
			}
			
			FileName = new String(filename);
		}

		/**
		 * Lekérdezi a fájlnevet.
		 * 
		 * @return
		 */
		public String getFileName()
		{
			return FileName;
		}
		
		/**
		 * Lekérdezi a csatolt tartalomhoz tartozó struktúrát.
		 * 
		 * @return
		 */
		public DetachedToBeSignedInfo getDetachedToBeSignedInfo()
		{
			return Detached;
		}
		
		/**
		 * Lekérdezi a beágyazott tartalomhoz tartozó struktúrát.
		 * 
		 * @return
		 */
		public InsideToBeSignedInfo getInsideToBeSignedInfo()
		{
			return Inside;
		}
	}
	
	/**
	 * Az aláírt tartalmmal rendelkező XML dokumentum URI címkéje.
	 */
	public static class SignedObjectLabel extends JLabel
	{
		protected SignedObject SignedObject;
		
		/**
		 * Konstruktor.
		 * 
		 * @param signedobject
		 */
		public SignedObjectLabel(SignedObject signedobject)
		{
			SignedObject = signedobject;
			// The content icons are static and loaded lazily, so they have to be loaded before
			// they are read below.
			LoadIcons(this);
			ImageIcon icon = null;
			App app = AppAssistant.GetApp();
			
			Object[] args = new Object[]{SignedObject.getFileName()};
			
			// Target 1 means show and target 2 means save. Any other value shows the file name as
			// text with no icon.
			if( SignedObject.getTarget() == 1 )
			{
				icon = CONTENT_SHOW_ICON;
				try
				{
					AppAssistant ass = app.getAssistant();
					setText(ass.translateIt("megjelenítés"));
				}
				catch( Exception e )
				{
					setText(SignedObject.getFileName() + " megjelenítése");
				}
			}
			else if( SignedObject.getTarget() == 2 )
			{
				icon = CONTENT_SAVE_ICON;
				try
				{
					AppAssistant ass = app.getAssistant();
					setText(ass.translateIt("mentés"));
				}
				catch( Exception e )
				{
					setText("mentés");
				}
			}
			else
				setText(signedobject.getFileName());

			setIcon(icon);
		}
		
		/**
		 * Lekérdezi az aláírt objektumot.
		 * 
		 * @return
		 */
		public SignedObject getSignedObject()
		{
			return SignedObject;
		}
	}
	
	/**
	 * Belső segédosztály beláváshoz.
	 */
	public static class Level
	{
		/**
		 * Az érték.
		 */
		private int Value = 1;
		/**
		 * Azt mondja, hogy a jelenlegi grafikus komponensek egymás mellett vannak
		 * <ul>
		 * <li>igaz értéke esetén egymás mellett helyezkednek el
		 * <li>hamis esetén egymás alatt
		 */
		private boolean IsParallel = true;
		
		/**
		 * Növeli az értéket.
		 */
		public void increment()
		{
			Value++;
		}
		
		/**
		 * Csökkenti az értéket.
		 */
		public void decrement()
		{
			Value--;
		}
		
		/**
		 * Lekérdezi az értéket
		 * 
		 * @return
		 */
		public int getValue()
		{
			return Value;
		}
		
		/**
		 * Lekérdezi, hogy a jelenlegi verziószintnél a grafikus komponensek egymás alatt vagy 
		 * egymás mellett vannak.
		 * 
		 * @return
		 */
		public boolean isParallel()
		{
			return IsParallel;
		}
		
		/**
		 * Lekérdezi, hogy a jelenlegi verziószintnél a grafikus komponensek egymás alatt vagy 
		 * egymás mellett vannak.
		 * 
		 * @return
		 */
		public boolean isCounter()
		{
			return !IsParallel;
		}
		
		/**
		 * A jelenlegi verziószintnél azt jelzi, hogy a grafikus komponensek egymás mellett vannak.
		 * 
		 */
		public void setParallel()
		{
			IsParallel = true;
		}
		
		/**
		 * A jelenlegi verziószintnél azt jelzi, hogy a grafikus komponensek egymás alatt vannak.
		 * 
		 */
		public void setCounter()
		{
			IsParallel = false;
		}
		
		/**
		 * Szöveggé alakítja a példányt.
		 * 
		 * @return
		 */
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append("Level: ").append(Value).append(" ");
			if( isParallel() )
				sb.append("(parallel)");
			else
				sb.append("(counter)");
			return sb.toString();
		}
	}
	
	/**
	 * Tartalmazza a feldolgozáshoz szükséges adatokat: OCSP válasz, tanúsítványlánc.
	 */
	public static class OCSPandCertificates
	{
		/**
		 * The response and the list are kept as given, so changes made through getCertList are
		 * seen by every holder of this instance.
		 */
		protected OCSPResponse_ OCSPResponse;
		
		protected List CertList;
		
		/**
		 * Konstruktor
		 * 
		 * @param ocspresponse
		 * @param certlist		Java leiró objektumok listája: hu.telvilia.cryptosigno.api.a2.certman.objects.CertificateList_
		 * 						Itt:
		 * 						<ul>
		 * 						<li>NULL ág esetén a gyökértanúsítványt jelenti;
		 * 						<li>root ágnál a lánc következő tagját jelenti
		 * 						</ul> 
		 */
		public OCSPandCertificates(OCSPResponse_ ocspresponse, List certlist)
		{
			OCSPResponse = ocspresponse;
			CertList = certlist;
		}
		
		/**
		 * Lekérdezi az OCSP választ
		 * 
		 * @return
		 */
		public OCSPResponse_ getOCSPResponse()
		{
			return OCSPResponse;
		}
		
		/**
		 * Lekérdezi a tanúsítványláncot
		 * 
		 * @return
		 */
		public List getCertList()
		{
			return CertList;
		}
	}
	
	/**
	 * Beolvassa az ikonokat.
	 * 
	 * @param o
	 */
	private static void LoadIcons(Object o)
	{
		// Each icon group is loaded only once, when its first icon is still null. A missing
		// resource makes ImageIcon fail, and the failure is swallowed, so icons can stay null. If
		// a later icon of a group fails, the first one is already set, so that group is not tried
		// again.
		ClassLoader cl = o.getClass().getClassLoader();
		URL url = null;
		if( RED_ICON == null )
		{
			try
			{
				// The big-icon setting swaps the two sets. Normally the status icons are the
				// 16-pixel images and the verifier icons are the radio-button images. With big
				// icons enabled, the status icons become the radio-button images and the verifier
				// icons become the 48-pixel images.
				if( !IsBigSigVerIconsEnabled() )
				{
					url = cl.getResource("medias/images/common/gui/XMLSigVerifierPanel/digsig_invalid_16.png");
					RED_ICON = new ImageIcon(url);
					url = cl.getResource("medias/images/common/gui/XMLSigVerifierPanel/digsig_incomplete_16.png");
					YELLOW_ICON = new ImageIcon(url);
					url = cl.getResource("medias/images/common/gui/XMLSigVerifierPanel/digsig_valid_16.png");
					GREEN_ICON = new ImageIcon(url);
				}
				else
				{
					url = cl.getResource("telvilia/medias/images/gui/RadioButton/normal.gif");
					RED_ICON = new ImageIcon(url);
					url = cl.getResource("telvilia/medias/images/gui/RadioButton/rollover.gif");
					YELLOW_ICON = new ImageIcon(url);
					url = cl.getResource("telvilia/medias/images/gui/RadioButton/selected.gif");
					GREEN_ICON = new ImageIcon(url);
				}
			}
			catch( Throwable t )
			{
			}
		}
		
		if( SIGVER_RED_ICON == null )
		{
			try
			{
				if( !IsBigSigVerIconsEnabled() )
				{
					url = cl.getResource("telvilia/medias/images/gui/RadioButton/normal.gif");
					SIGVER_RED_ICON = new ImageIcon(url);
					url = cl.getResource("telvilia/medias/images/gui/RadioButton/rollover.gif");
					SIGVER_YELLOW_ICON = new ImageIcon(url);
					url = cl.getResource("telvilia/medias/images/gui/RadioButton/selected.gif");
					SIGVER_GREEN_ICON = new ImageIcon(url);
				}
				else
				{
					url = cl.getResource("medias/images/common/gui/XMLSigVerifierPanel/digsig_invalid_48.png");
					SIGVER_RED_ICON = new ImageIcon(url);
					url = cl.getResource("medias/images/common/gui/XMLSigVerifierPanel/digsig_incomplete_48.png");
					SIGVER_YELLOW_ICON = new ImageIcon(url);
					url = cl.getResource("medias/images/common/gui/XMLSigVerifierPanel/digsig_valid_48.png");
					SIGVER_GREEN_ICON = new ImageIcon(url);
				}
			}
			catch( Throwable t )
			{
			}
		}
		try
		{
			if( CONTENT_SHOW_ICON == null )
			{
				CONTENT_SHOW_ICON = ButtonFactory.LoadIcon(20,cl);
			}
			if( CONTENT_SAVE_ICON == null )
			{
				CONTENT_SAVE_ICON = ButtonFactory.LoadIcon(9,cl);
			}
		}
		catch( Throwable t )
		{
		}

		XMLTreeViewerPanel.LoadIcons(o);
	}
	
	/**
	 * Egyszerű TSL objektum az aktuális dokumentum aláírásához.
	 */
	private class TSLImpl implements A2TrustServiceStatusListObject
	{
		public int getTSLVersionIdentifier() 
		{
			return 3;
		}

		public int getTSLSequenceNumber() 
		{
			return 1;
		}

		public String getTSLType() 
		{
			return "http://uri.etsi.org/TrstSvc/eSigDir-1999-93-EC-TrustedList/TSLType/generic";
		}

		public String getSchemeOperatorNameEnglish() 
		{
			return "SchemeOperatorName";
		}

		public String getSchemeOperatoreNameNatLang() 
		{
			return "SchemeOperatorName";
		}

		public String getSchemeTerritory() 
		{
			return "??";
		}

		public int getHistoricalInformationPeriod() 
		{
			return 10*365+3;
		}

		public Date getListIssueDateTime() 
		{
			return new Date();
		}

		public Date getNextUpdate() 
		{
			return new Date();
		}
		
		@Override
		public Element getSignatureElement()
		{
			try
			{
				// The helper element binds the "ds" prefix to the XML-DSig namespace so the XPath
				// can use it. selectSingleNode returns the first match in document order.
				org.w3c.dom.Document document = XMLSigVerifierPanel.this.getRootElement().getOwnerDocument();
				org.w3c.dom.Element nscontext =  document.createElementNS(null, "namespaceContext");
				nscontext.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ds", "http://www.w3.org/2000/09/xmldsig#");
				
				
				org.w3c.dom.Element sigelement = (org.w3c.dom.Element)org.apache.xpath.XPathAPI.selectSingleNode(document, "//ds:Signature[1]", nscontext);
				
				return sigelement;
			}
			catch( Throwable t )
			{
				if( LOGGER.isDebugEnabled() )
					LOGGER.debug("Got throwable in TSLImpl.getSignatureElement()", t);
			}
			return (Element)null;
		}
	}
}
