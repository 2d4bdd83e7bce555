package hu.telvilia.cryptosigno.app.gui;

import hu.telvilia.cryptosigno.api.ApiConstants;
import hu.telvilia.cryptosigno.api.Util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import telvilia.ext.client.BrowserLauncher;

/**
 *  Class for creating a textual and pictorial banner on top of applications.
 *  <p>
 *  Banner is split into three sectors, in each sector a RaisedBevelBorder will be located
 *  around the actual real part used by the application.
 *  This parts are (from left to right) the following:
 *  <br>-left part: Part, where the API logo (picture) will be shown;
 *  <br>-center part: Part, where application can print somethings to the banner as titles;
 *  <br>-right part: Part, where the vendor logo (picture) will be shown.
 *  <p>
 *  The center part gets a LoweredBevelBorder, also when a JPanel has been given.
 */
public final class A2ApiBanner extends JPanel {
	
	private static final String websiteUrl = "www.vendor.example";
	private JLabel leftLogo;
	private JLabel rightLogo;
	private ImageIcon identificationIcon;
	private ImageIcon signatureIcon;
	private ImageIcon cryptIcon;
	
	private JLabel appNameLabel;
	
	public A2ApiBanner() {
		this((String)null);
	}

	public A2ApiBanner(String appName) {
		this(appName, null);
	}

	/**
	 * A null appName falls back to the default name. The label font is the default label font
	 * enlarged by 6 points.
	 */
	public A2ApiBanner(String appName, JPanel centerPanel) {
		super(new BorderLayout());
		if (appName == null) {
			appName = "CryptoSigno";
		}
		JLabel jl = new JLabel(appName);
		Font f = jl.getFont();
		jl.setFont(new Font(f.getName(), f.getStyle(), f.getSize() + 6));
		
		buildBanner(jl, centerPanel);
	}
	

	public A2ApiBanner(JLabel jlcentral) {
		this(jlcentral, null);
	}
		
	public A2ApiBanner(JLabel jlcentral, JPanel centerPanel) {
		super(new BorderLayout());
		
		buildBanner(jlcentral, centerPanel);
		
	}
	
	
	/**
	 * Builds the layout: the center panel goes in CENTER, the API logo in WEST and the vendor logo
	 * in EAST. All logos are scaled to one shared height.
	 */
	private void buildBanner(JLabel jlcentral, JPanel centerPanel) {
		JPanel cp = null;
		JLabel jl = null;
		JLabel jlShort = null;
		JLabel imgWest = null;
		JLabel imgEast = null;
		StringBuffer sb = new StringBuffer();
		Image buttonImage = null;
		Image shortButtonImage = null;
		ImageIcon buttonIcon = null;
		ImageIcon shortButtonIcon = null;
		
		int heightLbl = 0;
		int heightShortLbl = 0;
		int height = 48;
		int width = -1;
		Image scaledImage = null;
		Image scaledShortImage = null;
		
		// A supplied centerPanel is emptied and given a new BorderLayout, so anything the caller
		// had put in it is discarded. The caller's reference then points at the banner's center.
		if (centerPanel != null) {
			cp = centerPanel;
			cp.removeAll();
			cp.setLayout(new BorderLayout());
		} else {
			cp = new JPanel(new BorderLayout());
		}
		
		//center label		
		jl = jlcentral;
		jl.setHorizontalAlignment(SwingConstants.CENTER);
		jl.setHorizontalTextPosition(SwingConstants.CENTER);
		jl.setOpaque(false);
		
		// This caption is shown under the center label and is also the tooltip of the left logo.
		sb.setLength(0);
		sb.append("Acme CryptoSigno Interop JAVA API");
		sb.append(" v");
		sb.append("2.2.1");
		sb.append(" b");
		sb.append(140);
		String apiCaption = sb.toString();
		jlShort = new JLabel(apiCaption);
		jlShort.setHorizontalAlignment(SwingConstants.CENTER);
		jlShort.setHorizontalTextPosition(SwingConstants.CENTER);
		jlShort.setOpaque(false);
		
		Border bb;
		bb = BorderFactory.createLoweredBevelBorder();
		TitledBorder tb = BorderFactory.createTitledBorder(bb, "");
		cp.setBorder(tb);
		cp.add(jl, BorderLayout.CENTER);
		cp.add(jlShort, BorderLayout.SOUTH);
		
		// Add center panel:
		super.add(cp, BorderLayout.CENTER);

		// Try to calculate Maximal height:
		heightLbl = Math.max(heightLbl, cp.getPreferredSize().height);
		// The center height is capped at 1.2 × 48 = 57.6, truncated to 57, before the logo heights
		// are considered.
		if (heightLbl > (1.20 * height)) {
			heightLbl = (int) (1.20 * height);
		}
		
		// Calculate Maximal height of app icon:

		URL url = getClass().getClassLoader().getResource("medias/images/A2ApiBanner/A2ApiLogo1.gif");
		// ImageIcon waits for the image to load, so getIconHeight below gives the real height, or
		// -1 if loading failed.
		buttonImage = Toolkit.getDefaultToolkit().getImage(url);
		buttonIcon = new ImageIcon(buttonImage);
		height = buttonIcon.getIconHeight();
		if (height > 48) {
			height = 48;
		}

		heightShortLbl = Math.max(heightLbl, height);
		// Calculate Maximal height of vendor icon:
		URL shortUrl = getClass().getClassLoader().getResource("medias/images/A2ApiBanner/TelviliaLogo.jpg");
		shortButtonImage = Toolkit.getDefaultToolkit().getImage(shortUrl);
		shortButtonIcon = new ImageIcon(shortButtonImage);
		height = shortButtonIcon.getIconHeight();
		if (height > 48) {
			height = 48;
		}

		// The shared height is the largest of the capped center and logo heights. With a 70 px
		// center and logos of 40 and 60 px: max(57, 40, 48) = 57, so smaller logos are scaled up
		// to match.
		height = Math.max(heightShortLbl, height);

		URL src;
		// Create the west and east labels with equal heights, on the two sides of center panel:
		
		// Add left side application logo...
		scaledImage = buttonImage.getScaledInstance(width, height, Image.SCALE_SMOOTH);
		buttonIcon = new ImageIcon(scaledImage);
		imgWest = new JLabel(buttonIcon);
		leftLogo = imgWest;
		imgWest.setHorizontalAlignment(SwingConstants.CENTER);
		imgWest.setVerticalAlignment(SwingConstants.CENTER);
		bb = BorderFactory.createRaisedBevelBorder();
		TitledBorder tb2 = BorderFactory.createTitledBorder(bb, "");
		imgWest.setBorder(tb2);
		// Failures to open the browser, errors included, are caught and ignored, so a click never
		// throws into the event thread.
		imgWest.addMouseListener(new MouseAdapter(){
			public void mouseReleased(MouseEvent e) {
				try {
					BrowserLauncher.openURL(websiteUrl);
				} catch (Throwable t) { }
			}
		});
		imgWest.setToolTipText(apiCaption);
		super.add(imgWest, BorderLayout.WEST);
		
		// Create icons for notifyOperType:
		src = getClass().getClassLoader().getResource("medias/images/A2ApiBanner/A2ApiLogo1.gif");
		scaledImage = Toolkit.getDefaultToolkit().getImage(src).getScaledInstance(width, height, Image.SCALE_SMOOTH);
		identificationIcon = new ImageIcon(scaledImage);
		src = getClass().getClassLoader().getResource("medias/images/A2ApiBanner/A2ApiLogo2.gif");
		scaledImage = Toolkit.getDefaultToolkit().getImage(src).getScaledInstance(width, height, Image.SCALE_SMOOTH);
		signatureIcon = new ImageIcon(scaledImage);
		src = getClass().getClassLoader().getResource("medias/images/A2ApiBanner/A2ApiLogo3.gif");
		scaledImage = Toolkit.getDefaultToolkit().getImage(src).getScaledInstance(width, height, Image.SCALE_SMOOTH);
		cryptIcon = new ImageIcon(scaledImage);		

		// Right sided vendor logo...
		scaledShortImage = shortButtonImage.getScaledInstance(width, height, Image.SCALE_SMOOTH);
		shortButtonIcon = new ImageIcon(scaledShortImage);
		
		imgEast = new JLabel(shortButtonIcon);
		rightLogo = imgEast;
		imgEast.setHorizontalAlignment(SwingConstants.RIGHT);
		bb = BorderFactory.createRaisedBevelBorder();
		TitledBorder tbE = BorderFactory.createTitledBorder(bb, "");
		imgEast.setBorder(tbE);
		imgEast.addMouseListener(new MouseAdapter(){
			public void mouseReleased(MouseEvent e) {
				try {
					BrowserLauncher.openURL(websiteUrl);
				} catch (Throwable t) { }
			}
		});
		imgEast.setToolTipText(websiteUrl);
		super.add(imgEast, BorderLayout.EAST);

		bb = BorderFactory.createRaisedBevelBorder();
		tb = BorderFactory.createTitledBorder(bb, "");
		super.setBorder(tb);
		
		// The left logo takes the right logo's preferred size so both side columns are equally
		// wide and the center text stays centered.
		Dimension rsize = rightLogo.getPreferredSize();
		Dimension lsize = leftLogo.getPreferredSize();
		leftLogo.setPreferredSize(rsize);
		leftLogo.setMinimumSize(rsize);
		leftLogo.setSize(rsize);

		// Kept for notifyAppName and getAppName. With the String constructors this is the enlarged
		// label created there.
		appNameLabel = jlcentral;
		
	}

	/**
	 * Switches the left logo to the icon of the given operation type
	 * (5: identification, 1: signature, 4: decryption/encryption).
	 */
	public void notifyOperType(int operType) {
		// Any other operType leaves the current icon unchanged.
		if (operType == ApiConstants.OPER_AUTH) {
			leftLogo.setIcon(identificationIcon);
		} else if (operType == ApiConstants.OPER_SIGN) {
			leftLogo.setIcon(signatureIcon);
		} else if (operType == ApiConstants.OPER_DECRYPT) {
			leftLogo.setIcon(cryptIcon);			
		}
	}

	/**
	 * Shows the given appName in the center label, unless it is empty or "default".
	 * @param appName
	 */
	public void notifyAppName(String appName) {
		if (!Util.Empty(appName) && !"default".equals(appName)) {
			appNameLabel.setText(appName);
		}
	}
	
	/**
	 * Returns the text of the center label.
	 */
	public String getAppName() {
		return appNameLabel.getText();
	}
}
