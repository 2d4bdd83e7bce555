/*
 * Builds absolute paths for the signer certificate and for the unsigned and signed order files,
 * all under the app's persistent data folder. It also reports whether a certificate's SHA-1
 * fingerprint is one of two fixed values, which applies only to one app short name. The rest gives
 * every InputComboField in a collection or a RowPanel one common width. Those sizing methods make
 * two passes: the first finds the widest preferred width and caps it at a share of the screen
 * width, and the second applies that width to each field.
 */
package hu.telvilia.lc.client;

import hu.telvilia.lc.LCUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;

import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.gui.InputComboField;
import telvilia.gui.RowPanel;

public class ClientUtils {
	/**
	 * The result is <persistent data folder>/pkidata/personalcerts/SignerCertificate.cer, made
	 * absolute. The file is not checked or created here.
	 */
	public static String FileNameOfSignerCertificate(App app){
		AppAssistant ass = app.getAssistant();
		StringBuffer sb  = new StringBuffer();
		sb.setLength(0);
		sb.append(ass.getPersistentDataFolderName());
		sb.append(File.separator);
		sb.append("pkidata");
		sb.append(File.separator);
		sb.append("personalcerts");
		File file = new File(sb.toString(), "SignerCertificate.cer" );
		return file.getAbsolutePath();
	}
	/**
	 * The unsigned and signed order paths share the config/order folder and differ only in the
	 * file name.
	 */
	public static String FileNameOfUnsignedOrder(App app){
		AppAssistant ass = app.getAssistant();
		StringBuffer sb  = new StringBuffer();
		sb.setLength(0);
		sb.append(ass.getPersistentDataFolderName());
		sb.append(File.separator);
		sb.append("config");
		sb.append(File.separator);
		sb.append("order");
		File file = new File(sb.toString(), "UnsignedOrder.xml" );
		return file.getAbsolutePath();
	}
	public static String FileNameOfSignedOrder(App app){
		AppAssistant ass = app.getAssistant();
		StringBuffer sb  = new StringBuffer();
		sb.setLength(0);
		sb.append(ass.getPersistentDataFolderName());
		sb.append(File.separator);
		sb.append("config");
		sb.append(File.separator);
		sb.append("order");
		File file = new File(sb.toString(), "SignedOrder.xml" );
		return file.getAbsolutePath();
	}

	/**
	 * This returns true only when the short name is "fira" and the fingerprint matches one of the
	 * two fixed values. Any exception, such as a failed fingerprint or a null short name, is
	 * swallowed and leaves the result false.
	 */
	public static boolean IsTestCertificateIn(App app,X509Certificate certificate){
		boolean istestcertificate = false;
		try{
			String sha1fingerprint = LCUtils.GetSHA1FingerPrint(certificate);
			String shortname = app.getAppShortName();
			if( shortname.equals("fira")){
				if( sha1fingerprint.equals("7E:1E:D7:87:81:7A:56:17:9F:FD:49:45:76:0D:BA:FD:FA:F0:86:77")) istestcertificate = true;
				if( sha1fingerprint.equals("28:2D:3C:1F:BB:BF:FD:63:21:8D:0E:9B:16:49:2E:32:C1:A6:76:D8")) istestcertificate = true;
			}
		}
		catch( Exception e ){   }
		return istestcertificate;
	}
	public static void AdjustInputComboFieldsSize(Collection c){
		AdjustInputComboFieldsSize(c,50);
	}
	/**
	 * Elements that are not InputComboField are skipped. With a 1920-pixel screen and maxpercent
	 * 50, the cap is 960. A widest field of 1200 sets every field to 960, while a widest field of
	 * 300 sets every field to 300.
	 */
	public static void AdjustInputComboFieldsSize(Collection c,int maxpercent){
		int w = 0;
		Iterator it = c.iterator();
		while( it.hasNext() ){
			Object o = it.next();
			if( o instanceof InputComboField ){
				InputComboField inputcombofield = (InputComboField)o;
				Dimension d = inputcombofield.getPreferredSize();
				w = Math.max(w, d.width);
			}
		}
		Dimension screensize = Toolkit.getDefaultToolkit().getScreenSize();
		// Multiplying before dividing keeps integer precision: 1366 * 50 / 100 gives 683, whereas
		// dividing first would truncate 50/100 to 0.
		int x = screensize.width * maxpercent / 100;
		if( w > x )w = x;
		it = c.iterator();
		while( it.hasNext() ){
			Object o = it.next();
			if( o instanceof InputComboField ){
				InputComboField inputcombofield = (InputComboField)o;
				Dimension d = inputcombofield.getPreferredSize();
				// Only the width is replaced, so each field keeps its own preferred height.
				d.width = w;
				inputcombofield.setPreferredSize(d);
				// setSize changes the current bounds as well, not only the hint that a layout
				// manager reads.
				inputcombofield.setSize( d );
			}
		}
	}
	public static void AdjustInputComboFieldsSize(RowPanel rowpanel){
		AdjustInputComboFieldsSize(rowpanel,50);
	}
	/**
	 * This works like the collection version but walks the panel's right-hand components by index.
	 */
	public static void AdjustInputComboFieldsSize(RowPanel rowpanel,int maxpercent){
		int w = 0;
		int n = rowpanel.getRightComponentCount();
		int i;
		for( i=0;i<n;i++){
			Component c = rowpanel.getRightComponentAt(i);
			if( c instanceof InputComboField ){
				InputComboField inputcombofield = (InputComboField)c;
				Dimension d = inputcombofield.getPreferredSize();
				w = Math.max(w, d.width);
			}
		}
		Dimension screensize = Toolkit.getDefaultToolkit().getScreenSize();
		int x = screensize.width * maxpercent / 100;
		if( w > x )w = x;
		for( i=0;i<n;i++){
			Component c = rowpanel.getRightComponentAt(i);
			if( c instanceof InputComboField ){
				InputComboField inputcombofield = (InputComboField)c;
				Dimension d = inputcombofield.getPreferredSize();
				d.width = w;
				inputcombofield.setPreferredSize(d);
				inputcombofield.setSize( d );
			}
		}
		// The panel is revalidated so its layout picks up the changed preferred sizes.
		rowpanel.revalidate();
	}
}
