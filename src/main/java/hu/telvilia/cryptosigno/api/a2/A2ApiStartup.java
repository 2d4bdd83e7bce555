/*
 * Runs the library's staged startup: it shows a splash window (or prints a console banner on the
 * server side), then initializes the XML security library, checks the Java version, loads signed
 * certificate lists and a signed licence, checks who signed the loaded classes, reads an optional
 * signed server configuration and compares the local address with it. runInitialization builds the
 * splash and starts the caller's Runnable, and runStartupSequence chains steps 2 to 6 so that each
 * runs only if the one before it succeeded. Progress goes through the inherited setInitStatus,
 * ending at -1 on success or -99 on failure. The Swing components built in startWithSplash are
 * reused later by showMessageDialog, repackSplash and hideSplash, so on the client side they must
 * exist before any step runs. The inherited flags serverSide and onlyCrypto decide which parts
 * run.
 */
package hu.telvilia.cryptosigno.api.a2;

import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.xas.XasResetter;
import hu.telvilia.cryptosigno.api.a2.xml.XMLUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TreeMap;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xml.security.Init;
import org.apache.xml.security.exceptions.AlgorithmAlreadyRegisteredException;
import org.apache.xml.security.keys.content.X509Data;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.utils.Constants;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import telvilia.ext.Worker;
import telvilia.ext.client.SwingHelper;
import telvilia.util.UTIL_;

// Startup of the A2-API: splash screen, XML library setup, licence and integrity checks.
class A2ApiStartup extends A2ApiInit
{
    /**
     * The logger category is a fixed string rather than this class, so messages from here appear
     * under that category name.
     */
    static Log log = LogFactory.getLog("hu.telvilia.cryptosigno.api.a2.A2ApiInitImpl");

    /**
     * Optional stream with an XML security configuration; initXmlLibraries tries it first and
     * always closes it, so it can be used only once.
     */
    private InputStream configStream;
    /**
     * Optional signed server configuration; null means the client case. verifyServerConfig reads
     * it and checkIntegrity closes it afterwards, whatever the outcome.
     */
    private InputStream serverConfigStream;
    /**
     * Created only on the client side by startWithSplash; it stays null on the server side, which
     * is why repackSplash and hideSplash are only reached when serverSide is false.
     */
    private JWindow splashWindow;
    /**
     * Helper owner frame that exists only when no rootFrame was available; hideSplash disposes it
     * together with the splash window.
     */
    private Frame ownedFrame;
    private JLabel iconLabel;
    private JLabel messageLabel;
    private JPanel splashPanel;
    private JPanel topPanel;
    private JPanel statusPanel;
    /**
     * infoLabel and detailLabel sit in the hidden status panel and get their text only when
     * showMessageDialog reports an error.
     */
    private JLabel infoLabel;
    private JLabel detailLabel;
    private JLabel footerLabel;
	/**
	 * Namespace that every lookup inside the signed server configuration uses: ServerConfig,
	 * ClassLoader, IPAddress and Licence.
	 */
	private static String serverConfigNamespace = "http://www.telvilia.hu/ns/#serverconfig";
    /**
     * Filled from the ClassLoader entries of the server configuration; if the name of this class's
     * loader class is listed, the signer check is switched off.
     */
    private Vector classLoaderNames = null;
    /**
     * Stays null unless a server configuration was read; checkIpAddress takes a null here to mean
     * there is nothing to compare.
     */
    private Vector ipAddresses = null;
	/**
	 * Read through isReleaseBuild; when false, the splash gets a red frame and isTrustedClass
	 * accepts every class.
	 */
	private static boolean releaseBuild = true;  // release build always with true
	/**
	 * Set by checkIntegrity from verifyServerConfig; while it is false, isTrustedClass returns
	 * true for any class and checkIntegrity reports success.
	 */
	private static boolean integrityVerified = true;

    /**
     * Both streams may be null; they are only stored here and are consumed later during the
     * startup steps.
     */
    A2ApiStartup(InputStream configStream, InputStream serverConfigStream) {
        this.configStream = configStream;
        this.serverConfigStream = serverConfigStream;
    }

	/**
	 * Besides answering callers, this decides the splash border and is the result
	 * verifyServerConfig returns when there is no server configuration stream.
	 */
	public static final boolean isReleaseBuild() {  // should always be true
		return (releaseBuild);
	}
	
    // setup initialization
	void runInitialization(final Runnable startThread) {
		// Sets status 1, then builds the splash and launches the caller's Runnable. Any Throwable
		// becomes an InternalError whose message names the current thread and failedThing, with
		// the original throwable kept as its cause.
		String failedThing = "";
		try {
			setInitStatus(1);
			failedThing = "unable to create splash screen";
			startOnDispatchThread(startThread);
		}
		catch (final Throwable t) {
			StringBuffer sb = new StringBuffer();
			sb.append("Initialization error on thread ");
			sb.append(Thread.currentThread().getName());
			sb.append(": ");
			sb.append(failedThing);
			sb.append(", ");
			sb.append(t.getMessage());
			
			InternalError err = new InternalError(sb.toString());
			err.initCause(t);
			throw(err);
		}
	}
		
	/**
	 * Runs steps 2 to 6 in order. Each step runs only while success is true, and failedThing is
	 * updated before each step so that a thrown error names the step that failed. currentStep
	 * records how far the sequence got, which the finally block uses to decide whether the splash
	 * must be hidden at once.
	 */
	void runStartupSequence() {
		String failedThing = "";
		StringBuffer sb = new StringBuffer();  // reuse many times
		boolean success = false;
		int currentStep = 1;
		try {
			log.info(UTIL_.GetOperatingSystemInfo());

			setInitStatus(2);
			
			//----------------------------------------------------
			// Initalization of xml libraries
			currentStep = 2;
			failedThing = "unable to initialize XML libraries";
			// With onlyCrypto set, XML setup, the Java check and licence loading are skipped, but
			// the integrity check and the IP check still run.
			if (false == onlyCrypto) {  // skip xml init for cypto gate ONLY
				success = initXmlLibraries();
			}
			else {
				success = true;
			}
			
			//----------------------------------------------------
			// Check Java Version
			if (success == true) {
				setInitStatus(3);
				currentStep = 3;
				failedThing = "Java version problem";
				if (false == onlyCrypto) {  // skip for cypto gate ONLY
					success = checkJavaVersion();
				}
				else {
					success = true;
				}
			}
			
			//----------------------------------------------------
			// Load A2API Licence
			if (success == true) {
				// loadLicenceCertificates returns nothing, so failure can only show up as an
				// exception; reaching the next assignment means it succeeded.
				success = false;
				setInitStatus(4);
				currentStep = 4;
				failedThing = "unable to load certificates";
				if (false == onlyCrypto) {  // skip for cypto gate ONLY
					loadLicenceCertificates();
				}
				success = true;
			}
			
			//----------------------------------------------------
			// Check A2-API integrity
			if (success == true) {
				success = false;
				setInitStatus(5);
				currentStep = 5;
				failedThing = "unable to check integrity";
				// A false result here, for example a failed signer check on the client side, stops
				// the sequence before the IP check.
				success = checkIntegrity();
			}

			//----------------------------------------------------
			// Check IP address with the server configuration (if any)
			if (success == true) {
				success = false;
				failedThing = "unable to check IP address with server configuration";
				// A mismatch does not stop the sequence: checkIpAddress only leaves text in
				// errorMessage. Only an exception, such as an unresolvable host name, lands in the
				// catch below.
				checkIpAddress();  // only in server configuration - throws exception
				success = true;
			}
			
			if (success == true) {
				currentStep = -1;
				// The final state, initialized with status -1, is set from a separate short-lived
				// thread, and that thread also schedules the splash to close.
				Runnable r = new Runnable(){
					public void run() {
						A2ApiInit.setInitialized(true);
						A2ApiInit.setInitStatus(-1);
						scheduleHideSplash();
					}
				};
				sb.setLength(0);
				sb.append("A2ApiInit-")
				  .append(++caseCount);
				Thread t = new Thread(r,sb.toString());
				t.start();
			}
		}
		catch (final Throwable t) {
			success = false;
			StringBuffer sb2 = new StringBuffer();
			sb2.append("Initialization work error on thread ");
			sb2.append(Thread.currentThread().getName());
			sb2.append(": ");
			sb2.append(failedThing);
			sb2.append(", ");
			sb2.append(t.getMessage());
            
            InternalError err = new InternalError(sb2.toString());
            err.initCause(t);
            throw(err);
		}
		finally {
			// Runs when the sequence ended at or before the XML step, and also for the success
			// value -1, because both are at most 2.
			if (currentStep <= 2) { 
				scheduleHideSplash();
			}
			// Any failure, whether a step returned false or threw, ends in status -99, set from
			// its own named thread, which also closes the splash.
			if (success == false) {
				Runnable r = new Runnable(){
					public void run() {
						A2ApiInit.setInitStatus(-99);
						scheduleHideSplash();
					}
				};
				sb.setLength(0);
				sb.append("A2ApiInit-")
				  .append(++caseCount);
				Thread t = new Thread(r,sb.toString());
				t.start();
			}
		}
	}
	
    /**
     * On the server side the splash code runs on the calling thread. On the client it is wrapped
     * in a Worker and handed to the event dispatch thread, because Swing components are meant to
     * be created on that thread; the result is then fetched from the Worker.
     */
    private void startOnDispatchThread(final Runnable runnable) throws Exception {
        if (serverSide) {
            startWithSplash(runnable);
        }
        else {
            Worker w = new Worker() {
                protected Object doWork() throws Throwable {
    				startWithSplash(runnable);
                    return(null);
                }
            };
            
            SwingHelper.RunOnEventDispatchThread(w);
            w.getResult();
        }
	}
	
    /**
     * Builds the banner from the title, " v2.2.1" and " b140". On the client it shows a splash
     * window and starts startThread on a new thread. On the server it prints the banner and runs
     * startThread on the current thread.
     */
    final void startWithSplash(final Runnable startThread) throws Exception {
        StringBuffer sb = new StringBuffer();
        sb.append("A2-Acme CryptoSigno Interop JAVA API");
        sb.append(" v");
        sb.append("2.2.1");
        sb.append(" b");
        sb.append(140);
        String message = sb.toString();

        if (!serverSide) {
            // load the splashscreen image
            URL iconUrl = getClass().getClassLoader().getResource("medias/images/A2ApiInit/A2ApiSplash.gif");
            ImageIcon splashIcon = new ImageIcon(iconUrl);
            
            final int MAX_SPLASH_WINDOW_PERCENT = 33;
            // calculate the splashwindow's possible maximum size based on the screensize
            Toolkit toolkit = Toolkit.getDefaultToolkit();
            Dimension dimension = toolkit.getScreenSize();
            // Limits the splash to 33 percent of the screen in each direction; on a 1920x1080
            // screen that gives maxWidth 633 and maxHeight 356, using integer division.
            int maxWidth  = MAX_SPLASH_WINDOW_PERCENT * dimension.width / 100;
            int maxHeight = MAX_SPLASH_WINDOW_PERCENT * dimension.height / 100;
            // keep the image's aspect ratio
            int height = splashIcon.getIconHeight();
            int width  = splashIcon.getIconWidth();
            int scaledHeight = -1, scaledWidth = -1;
            // Only one dimension is set and the other stays -1, and getScaledInstance treats -1 as
            // "keep the aspect ratio", so the image is never distorted.
            if (height > width)  {
                scaledHeight = maxWidth;
            }
            else {
                scaledWidth  = maxHeight;
            }
            // resize image
            Image scaledImage = splashIcon.getImage().getScaledInstance(scaledWidth, scaledHeight, Image.SCALE_SMOOTH);
            splashIcon.setImage(scaledImage);

            // splash
            iconLabel = new JLabel();
            iconLabel.setIcon(splashIcon);
            iconLabel.setHorizontalAlignment(SwingConstants.CENTER);
            iconLabel.setHorizontalTextPosition(SwingConstants.CENTER);
            iconLabel.setToolTipText(message);

            // heading
            messageLabel = new JLabel(message);
            messageLabel.setHorizontalAlignment(SwingConstants.CENTER);
            messageLabel.setHorizontalTextPosition(SwingConstants.CENTER);
            // make sure it fits into the splash screen width
            boolean columnFitted = false;
            // Uses the width of the scaled icon, because setImage has already replaced the
            // original image.
            int splashWidth = splashIcon.getIconWidth();
            // Shrinks the heading font one point at a time until the text width plus the label's
            // left and right insets fits the splash width; a 12 pt text measuring 420 pixels
            // against a 400 pixel splash is tried again at 11 pt, and so on.
            while (!columnFitted) {
                FontMetrics fontMetrics = messageLabel.getFontMetrics(messageLabel.getFont());
                Insets insets = messageLabel.getInsets();
                columnFitted = (fontMetrics.stringWidth(messageLabel.getText()) +  insets.left + insets.right) <= splashWidth;
                if (!columnFitted) {
                    Font font = messageLabel.getFont();
                    Font newFont = new Font(font.getName(), font.getStyle(), font.getSize()-1);
                    messageLabel.setFont(newFont);
                }
            }

            // panel for the splash and heading
            topPanel = new JPanel(new BorderLayout());
            topPanel.add(iconLabel, BorderLayout.CENTER);
            topPanel.add(messageLabel, BorderLayout.NORTH);

            // details message
            statusPanel = new JPanel(new BorderLayout());
            // The exit button is only seen once showMessageDialog makes the status panel visible;
            // it hides rootFrame if there is one and ends the JVM with status 1.
            JButton exitButton = new JButton("exit");
            exitButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    if (rootFrame != null) {
                        rootFrame.setVisible(false);
                    }
                    System.exit(1);
                }
            });
            
            JPanel panel1 = new JPanel();
            JPanel panel2 = new JPanel();
            JPanel panel3 = new JPanel();
            infoLabel = new JLabel();
            detailLabel = new JLabel();
            panel1.add(infoLabel);
            panel2.add(detailLabel);
            panel3.add(exitButton);
            statusPanel.add(panel1,BorderLayout.NORTH);
            statusPanel.add(panel2,BorderLayout.CENTER);
            statusPanel.add(panel3,BorderLayout.SOUTH);
            // The status area stays hidden until an error message has to be shown.
            statusPanel.setVisible(false);
            
            // main splash and info area panel
            splashPanel = new JPanel(new BorderLayout());
            splashPanel.add(topPanel, BorderLayout.CENTER);
            splashPanel.add(statusPanel, BorderLayout.SOUTH);
            splashPanel.setBorder(createSplashBorder());
            
            // determine splashframe
            Frame owner = rootFrame;
            ownedFrame = null;
            // A JWindow needs an owner frame; without rootFrame, an invisible zero-size,
            // undecorated frame is shown for that purpose and remembered so that hideSplash can
            // dispose of it.
            if (rootFrame == null) {
                owner = new JFrame();  // invisible helper owner frame
                owner.setSize(new Dimension(0,0));
                owner.setUndecorated(true);
                owner.setVisible(true);
                ownedFrame = owner;
            }
            
            // create and show the splash window
            splashWindow = new JWindow(owner);
            splashWindow.getContentPane().setLayout(new BorderLayout());
            splashWindow.getContentPane().add(splashPanel, BorderLayout.CENTER);
            
            // pack must come first so that the window size used for centering is the real one; a
            // 640x400 splash on a 1920x1080 screen is placed at (640, 340).
            splashWindow.pack();
            // center the splash window on the screen
            final Dimension splashSize = splashWindow.getSize();
            Point splashPoint = new Point((dimension.width - splashSize.width) / 2,
                                          (dimension.height - splashSize.height) / 2);
            splashWindow.setLocation(splashPoint);
            splashWindow.toFront();
            // center on rootFrame
            if (rootFrame != null) {
                // With a rootFrame, centering on that frame replaces the screen centering done
                // above.
                splashWindow.setLocationRelativeTo(rootFrame);
            }
            
            // run the initialization thread
            sb.setLength(0);
            sb.append("A2ApiInit-")
              .append(++caseCount);
            // The startup Runnable is started before the window becomes visible, so it runs
            // alongside the dispatch thread while the splash is being shown.
            new Thread(startThread, sb.toString()).start();
            
            splashWindow.setVisible(true);
        }
        else {
            // The banner is framed by two lines of 79 asterisks, with the date line and the
            // version line each indented by a tab.
            char[] asterixChars = new char[79];  // default 79 columns
            for (int idx=0;idx<asterixChars.length;idx++)
            {
                asterixChars[idx] = '*';
            }
            String avoidMultipleAsterix = new String(asterixChars);
            
            sb.setLength(0);
            sb.append('\t');
            sb.append(Util.FormatDateLong(new Date()));
            sb.append(": initialization with InitForUsageInServer method");
            sb.append('\n');
            sb.append(avoidMultipleAsterix);
            sb.append('\n');
            sb.append('\t');  // message - with version infos
            sb.append(message);
            sb.append('\n');
            sb.append(avoidMultipleAsterix);
            sb.append('\n');
            
            System.out.println(sb.toString());
            log.info(sb.toString());
            
            // On the server side the startup Runnable runs on this thread, so startWithSplash
            // returns only after it has finished.
            startThread.run();
        }
    }
	
    /**
     * A release build gets a raised bevel outside a lowered bevel; any other build also gets a 10
     * pixel red line around both, which makes it easy to tell apart.
     */
    private Border createSplashBorder() {
        Border lineBorder = null;
        Border bevelRaised = BorderFactory.createRaisedBevelBorder();
        Border bevelLowered = BorderFactory.createLoweredBevelBorder();
        CompoundBorder border = null;
        
        if (isReleaseBuild()) {
            border = BorderFactory.createCompoundBorder(bevelRaised, bevelLowered);
        }
        else {
            lineBorder = BorderFactory.createLineBorder(Color.red, 10);
            Border compoundBorder = BorderFactory.createCompoundBorder(bevelRaised, bevelLowered);
            border = BorderFactory.createCompoundBorder(lineBorder, compoundBorder);
        }
        
        return(border);
    }

    /**
     * After the status panel's visibility changes, pack resizes the window to fit, and toFront
     * keeps the splash on top.
     */
    private void repackSplash() {
        splashWindow.pack();
        splashWindow.toFront();
    }

    /**
     * Queues the dialog on the event dispatch thread, because the steps that report errors run on
     * other threads.
     */
    private void showMessageOnDispatchThread(final String info, final String detail) {
        SwingHelper.RunOnEventDispatchThread(new Runnable() {
            public void run() {
                showMessageDialog(info, detail);
            }
        });
    }

    /**
     * A null info or detail keeps the label's previous text. A Swing component has only one
     * parent, so adding splashPanel to the dialog takes it out of the splash window; that moves
     * the whole splash, now with the status panel and exit button, into an undecorated modal
     * dialog owned by rootFrame.
     */
    private void showMessageDialog(String info, String detail) {
        if (info != null) {
            infoLabel.setText(info);
        }

        if (detail != null) {
            detailLabel.setText(detail);
        }

        statusPanel.setVisible(true);
        JDialog dlg = new JDialog(rootFrame, true);
        dlg.setUndecorated(true);
        dlg.getContentPane().setLayout(new BorderLayout());
        dlg.getContentPane().add(splashPanel, BorderLayout.CENTER);
        dlg.pack();

        // center the splash window on the screen
        final Dimension dlgSize = dlg.getSize();
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        Dimension dimension = toolkit.getScreenSize();
        Point dlgPoint = new Point((dimension.width - dlgSize.width) / 2,
                                   (dimension.height - dlgSize.height) / 2);
        dlg.setLocation(dlgPoint);
        dlg.toFront();
        // center on rootFrame
        if (rootFrame != null) {
            dlg.setLocationRelativeTo(rootFrame);
        }

        // The splash must be hidden before setVisible(true), because showing a modal dialog blocks
        // this call until the dialog is closed.
        hideSplash();
        dlg.setVisible(true);
    }

    /**
     * Does nothing on the server side, where no window exists. Otherwise a new thread waits about
     * 10 ms and then calls hideSplash; an interrupted wait is ignored and the splash is hidden
     * anyway.
     */
    private void scheduleHideSplash() {
        if(serverSide) {
            return;
        }
        
        Runnable runnable = new Runnable(){
            public void run() {
                try {
                    Thread.sleep(10);
                }
                catch (InterruptedException e) {
                }
                hideSplash();
            }
        };
        new Thread(runnable).start();
    }
    
    /**
     * Needs splashWindow to have been created by startWithSplash. The helper owner frame is
     * disposed only if this class created it, so a caller's rootFrame is never touched.
     */
    private void hideSplash() {
        splashWindow.setVisible(false);
        splashWindow.dispose();
        if (ownedFrame != null) {
            ownedFrame.setVisible(false);
            ownedFrame.dispose();
        }
    }
    
	/**
	 * Sources are tried in order: the supplied configStream, then the classpath resource
	 * resources/xmlsig_config.xml, then the XML security library's own config.xml.
	 * AlgorithmAlreadyRegisteredException is ignored; any other failure falls back to Init.init().
	 * The method returns true whenever it does not throw, so Java version checking always follows.
	 */
	final private boolean initXmlLibraries() throws Exception
	{
		logStep(2,0);
		
		if (!serverSide) {
			// Hides any earlier error area and repacks, so the splash shows only the image and the
			// heading while this step runs.
			statusPanel.setVisible(false);  // request to hide now
	        repackSplash();
		}
		
		boolean done = false;
		String usedIni = "";
		InputStream iniInputStream = null;
        StringBuffer sb = new StringBuffer();
		
        if (this.configStream != null) {
            iniInputStream = this.configStream;
            try {
                log.info("=== Intialization from input stream ===");
                XasResetter.initialize(iniInputStream);
                log.info("=== Initalization is successful from input stream ===");
                done = true;
            }
            catch (Throwable t) {
                log.warn("Got exception at XML initialization from input stream", t);
            }
            finally {
                try {
                    // The caller's stream is closed whether initialization succeeded or failed, so
                    // later steps cannot read it again.
                    iniInputStream.close();
                }
                catch (Exception e) {
                }
            }
        }

		if (!done) {
			final String CLASSLOADER_INI = "resources/xmlsig_config.xml";
			try {
				// first with CLASSLOADER_INI
				usedIni = CLASSLOADER_INI;
				iniInputStream = getClass().getClassLoader().getResourceAsStream(usedIni);
				// done now only means a resource was found; it still has to be parsed by
				// XasResetter.initialize below.
				if (iniInputStream != null) {
					done = true;
				}
				
				if (!done) {
					// then with the default one of the XML security library
					usedIni = "org/apache/xml/security/resource/config.xml";
					iniInputStream = getClass().getClassLoader().getResourceAsStream(usedIni);
					if (iniInputStream != null) {
						done = true;
					}
				}
			}
			catch (Exception e) {  // nothing - just ignore
			}
			
			try {
                sb.setLength(0);
                sb.append("=== Initialization with: ")
                  .append(usedIni)
                  .append(" ===");
				log.info(sb.toString());
				XasResetter.initialize(iniInputStream);
				sb.setLength(0);
                sb.append("=== Initalization is successful with: ")
                  .append(usedIni)
                  .append(" ===");
                log.info(sb.toString());
			}
			catch (AlgorithmAlreadyRegisteredException ax) {
			}
			catch (Throwable t)
			{
				log.warn("Got exception at XML initialization",t);
				log.info("=== Try to initialize with defaults ===");
				Init.init();
				log.info("=== Initialization is successful with defaults ===");
			}
			finally {
				try {
					// If neither resource was found, the stream is null; the resulting exception
					// from close is caught and dropped.
					iniInputStream.close();
				}
				catch (Exception e) {
				}
			}
		}
		
		logStep(2,1);
		return(true);
	}

	/**
	 * Accepts versions starting with 1.4.2, 1.5 or 1.6, or any string that sorts at or after
	 * "1.7": "1.8.0_292" and "11.0.2" pass (in the second, '1' sorts after '.'), while "1.4.1_07"
	 * fails. On failure the server side prints the problem and exits with status 1, and the client
	 * shows the error dialog and returns false, which stops the sequence.
	 */
	private boolean checkJavaVersion() throws Exception
	{
		logStep(3,0);
		if (!serverSide) {
			statusPanel.setVisible(false);  // request to hide now
	        repackSplash();
		}
		
		boolean oneVersion14 = false;
		String javaVersion = Util.GetJavaVersion();
		if (javaVersion.startsWith("1.4.2") || javaVersion.startsWith("1.5") || javaVersion.startsWith("1.6") || javaVersion.compareTo("1.7") >= 0) {
			oneVersion14 = true;
		}
		
		if(oneVersion14 == false) {
			log.error("Please install Java 1.5.0 or 1.4.2 + PKCS#11 provider (current Java: " + javaVersion + ")");
			
	        if (serverSide) {
	            System.out.println("Please install Java 1.5.0 or 1.4.2 + PKCS#11 provider");
	            System.out.println("(current Java: " + javaVersion + ")");
	            System.exit(1);  // server case could not continue
	        }
	        else {
	        	showMessageOnDispatchThread("Please install Java 1.5.0 or 1.4.2 + PKCS#11 provider", "(current Java: " + javaVersion + ")");	
	        }
		}
		logStep(3,1);
		return(oneVersion14);
	}
	
    /**
     * Registers the named crypto provider only for this call: addedProvider records whether it was
     * missing, so the finally block removes it only if this call added it. Reads the first
     * ds:Signature in the file, which must verify both with the key in its own KeyInfo and with
     * the vendor certificate's key; then each ds:Object yields one certificate.
     */
    private Vector readCertificatesFromFile(File file, String resourceName) throws Exception {
        int addedProvider = 0;
        Provider provider = Security.getProvider("TelviliaCryptoProvider");
        if (provider == null) {
            addedProvider = 1;
        }
        Util.GetTelviliaProvider();
        
        try {
            final CertificateFactory certificateFactory = Util.GetCertificateFactory();
            
            FileInputStream fileInputStream = new FileInputStream(file);
            Document doc = Util.GetXMLDocumentHandler().readDocument(fileInputStream);
            fileInputStream.close();
            Element nscontext = Util.CreateDSctx(doc, "ds", "http://www.w3.org/2000/09/xmldsig#");
            
            Element sig = (Element) org.apache.xpath.XPathAPI.selectSingleNode(doc, "//ds:Signature[1]",nscontext);
            // The file's URL serves as the base URI for resolving the signature's references.
            XMLSignature sigverify = new XMLSignature(sig, file.toURI().toURL().toString());
            
            sigverify.getKeyInfo();
            PublicKey pk = sigverify.getKeyInfo().getPublicKey();           
            X509Certificate cert = sigverify.getKeyInfo().getX509Certificate();
            
            if (!sigverify.checkSignatureValue(pk)) 
                throw new java.security.SignatureException("Signature is not valid in " + resourceName);
            
            if (!sigverify.checkSignatureValue(getVendorCertificate().getPublicKey())) 
                throw new java.security.SignatureException("Invalid signer in " + resourceName);
            
            int len = sigverify.getObjectLength();

            Vector certificates = new Vector();
            for (int i=0;i<len;i++) {
                Element objElem = sigverify.getObjectItem(i).getElement();
                NodeList x509DataList = objElem.getChildNodes().item(0).getChildNodes();

                Node certNode = null;
        
                // Inside each object, the first child's child nodes hold the certificate text:
                // with exactly two nodes the second one is used, otherwise the first. That node's
                // value is passed to the certificate factory as the bytes of the encoded
                // certificate.
                if (x509DataList.getLength() == 2) {
                    x509DataList.item(0);
                    certNode = x509DataList.item(1);
                }
                else {
                    certNode = x509DataList.item(0);
                }
                String stringCert = certNode.getNodeValue();
                X509Certificate resultCert = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(stringCert.getBytes()));
                certificates.addElement(resultCert);
            }
            
            return(certificates);
        }
        finally {
            if (addedProvider != 0) {
                Security.removeProvider("TelviliaCryptoProvider");
            }
        }
    }

    /**
     * Does the same as readCertificatesFromFile, but for a stream, which it closes once parsed,
     * and with resourceName as the base URI. A signature that fails either check throws
     * SignatureException, and no certificates are returned.
     */
    private Vector readCertificatesFromStream(InputStream is, String resourceName) throws Exception {
		int addedProvider = 0;
		Provider provider = Security.getProvider("TelviliaCryptoProvider");
		if (provider == null) {
			addedProvider = 1;
		}
		Util.GetTelviliaProvider();
				
		try {
			final CertificateFactory certificateFactory = Util.GetCertificateFactory();
			
			Document doc = Util.GetXMLDocumentHandler().readDocument(is);
			is.close();
			Element nscontext = Util.CreateDSctx(doc, "ds", "http://www.w3.org/2000/09/xmldsig#");
			
			Element sig = (Element) org.apache.xpath.XPathAPI.selectSingleNode(doc, "//ds:Signature[1]",nscontext);
			XMLSignature sigverify = new XMLSignature(sig, resourceName);
			
			sigverify.getKeyInfo();
			PublicKey pk = sigverify.getKeyInfo().getPublicKey();			
			X509Certificate cert = sigverify.getKeyInfo().getX509Certificate();
			
			if (!sigverify.checkSignatureValue(pk)) 
				throw new java.security.SignatureException("Signature is not valid in " + resourceName);
			
			if (!sigverify.checkSignatureValue(getVendorCertificate().getPublicKey())) 
				throw new java.security.SignatureException("Invalid signer in " + resourceName);
			
			int len = sigverify.getObjectLength();

	        Vector certificates = new Vector();
	        for (int i=0;i<len;i++) {
	            Element objElem = sigverify.getObjectItem(i).getElement();
	            NodeList x509DataList = objElem.getChildNodes().item(0).getChildNodes();

	            Node certNode = null;
	    
	            if (x509DataList.getLength() == 2) {
	                x509DataList.item(0);
	                certNode = x509DataList.item(1);
	            }
	            else {
	                certNode = x509DataList.item(0);
	            }
	            String stringCert = certNode.getNodeValue();
				X509Certificate resultCert = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(stringCert.getBytes()));
				certificates.addElement(resultCert);
			}
	        
	        return(certificates);
		}
		finally {
			if(addedProvider != 0) {
				Security.removeProvider("TelviliaCryptoProvider");
			}
		}    
    }
    
    // loads the trusted issuer and signer certificates from the licence jar
    private void loadLicenceCertificates() throws Exception {
        // Reads resources/LICENCE.jar from the classpath with verification switched on; a missing
        // resource or a missing manifest throws IOException. Each entry is read to its end,
        // because JarInputStream checks an entry's signature only as it is read. Only the entries
        // named exactly issuers.xml and signers.xml are kept; their certificates replace
        // certificates and altCertificates. If an entry is absent, the matching field stays as it
        // was. loadLicence runs afterwards.
        logStep(4,0);
        final String dirIntegrityFileName = "resources/LICENCE.jar";
        byte[] buffer = null;
        int c = 0;
        byte[] issuersXmlBytes = null;
        byte[] signersXmlBytes = null;
        StringBuffer sb = new StringBuffer();
        String zipEntryName = "";
        
        InputStream is = getClass().getClassLoader().getResourceAsStream(dirIntegrityFileName);
        if (is == null) {
            throw new IOException(dirIntegrityFileName + " file not found");
        }
        sb.setLength(0);
        sb.append("--- Initialization with: ")
          .append(getClass().getClassLoader().getResource(dirIntegrityFileName))
          .append(" ---");
        log.info(sb.toString());
        JarInputStream jis = new JarInputStream(is, true);  // verify
        
        Manifest manifest = jis.getManifest();
        if (manifest == null)  // only signed jars are allowed
        {
            throw new IOException(dirIntegrityFileName + " is not signed");
        }
        
        JarEntry zipEntry = null;
        int amount = 0;
        while ((zipEntry = jis.getNextJarEntry()) != null)
        {
            zipEntryName = zipEntry.getName();
            amount = 0;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            while ((c = jis.read(buffer = new byte[1024],0,buffer.length)) != -1)
            {
                    baos.write(buffer,0,c);
            }
            
            // store ini files for later use
            if (zipEntryName.toLowerCase().endsWith(".xml"))
            {
                if (zipEntryName.equals("issuers.xml"))
                {
                    issuersXmlBytes = baos.toByteArray();
                }
                else if (zipEntryName.equals("signers.xml"))
                {
                    signersXmlBytes = baos.toByteArray();
                }
            }
            jis.closeEntry();
        }
        jis.close();
        
        if (issuersXmlBytes != null)
        {
            InputStream streamOfBytes = new ByteArrayInputStream(issuersXmlBytes);
            certificates = readCertificatesFromStream(streamOfBytes, "issuers.xml");
        }
        if (signersXmlBytes != null)
        {
            InputStream streamOfBytes = new ByteArrayInputStream(signersXmlBytes);
            altCertificates = readCertificatesFromStream(streamOfBytes, "signers.xml");
        }
        
        loadLicence();
        
        logStep(4,1);
        
        return;
    }

    /**
     * Looks for a2-licence.xml on the classpath first, then in the directory named by the
     * aha.run.dir system property. If neither exists it returns quietly and the three certificate
     * lists keep their earlier values. The licence must verify with the vendor key or, failing
     * that, the backup key; the provider is added and removed the same way as in
     * readCertificatesFromFile.
     */
    private void loadLicence() throws Exception
    {
        int addedProvider = 0;
        Provider provider = Security.getProvider("TelviliaCryptoProvider");
        if (provider == null) {
            addedProvider = 1;
        }
        Util.GetTelviliaProvider();
        
        try {
            String ROOTLICENCEFILENAME = "a2-licence.xml";
            String rootFileName = ROOTLICENCEFILENAME;
            InputStream is = null;
            File rootLicenceFile = null;
            StringBuffer sb = new StringBuffer(); 

            // first in jar
            is = getClass().getClassLoader().getResourceAsStream(ROOTLICENCEFILENAME);
            if (is == null) {
                // then try in run directory
                try {				
                    String rundir = System.getProperty("aha.run.dir");
                    if (!Util.Empty(rundir)) {
                        rootLicenceFile = new File(rundir, ROOTLICENCEFILENAME);
                        if (rootLicenceFile.exists()) {
                            is = new FileInputStream(rootLicenceFile);
                        }
                    }
                }
                catch (Throwable t) {
                }
            }
            
            if (is == null) {
                return; // not found
            }
            
            sb.setLength(0);
            // Only the run-directory branch produces a FileInputStream, so the stream's type tells
            // which source to log.
            if (is instanceof FileInputStream) {
                sb.append("--- Initialization with: ")
                  .append(rootLicenceFile.toURL())
                  .append(" ---");
                log.info(sb.toString());

            }
            else {
                sb.append("--- Initialization with: ")
                  .append(getClass().getClassLoader().getResource(ROOTLICENCEFILENAME))
                  .append(" ---");
                log.info(sb.toString());
            }
            
            Element licSig = Util.ReadSignatureElementFrom(is);
            is.close();
            XMLSignature sig = new XMLSignature(licSig, ROOTLICENCEFILENAME);
            
            // verify with reference to current vendor cert
            boolean isCertOk = false;
            boolean isBackupCertOk = false;
            
            isCertOk = sig.checkSignatureValue(getVendorCertificate().getPublicKey());
            if (!isCertOk) {  // then try backup signature
                isBackupCertOk = sig.checkSignatureValue(getBackupCertificate().getPublicKey());
            }
            
            if (!(isCertOk||isBackupCertOk)) {
                throw new java.security.SignatureException("Signature is not valid in " + ROOTLICENCEFILENAME);
            }
            
            // enumerate contents
            Element objElem = XMLUtils.GetChildElementOf(licSig, Constants.SignatureSpecNS, Constants._TAG_OBJECT,0);
            // The first ds:Object holds three sections, Authentication, Signing and Encryption,
            // which fill type5Certificates, type1Certificates and defaultCertificates in the same
            // way.
            Element authElem = XMLUtils.GetChildElementOf(objElem, null, "Authentication", 0);
            int authCount = XMLUtils.ChildCountOf(authElem, Constants.SignatureSpecNS, Constants._TAG_X509DATA);
            A2ApiInit.type5Certificates = new Vector();
            // A section without X509Data children must contain the text "ALL", which leaves its
            // list empty; any other text, such as "NONE", throws IOException naming the section.
            if (authCount == 0) {
                String value = XMLUtils.GetTextFrom(authElem);
                if (value.equals("ALL")) {
                }
                else {
                    throw new IOException("Invalid IAA content in " + ROOTLICENCEFILENAME);
                }
            }
            else {
                // Takes the first certificate of each X509Data and stores a copy of it; a Signing
                // section with two X509Data children gives type1Certificates two entries.
                for (int idx=0;idx<authCount;idx++) {
                    Element element = XMLUtils.GetChildElementOf(authElem, Constants.SignatureSpecNS, Constants._TAG_X509DATA,idx);
                    X509Data x509Data = new X509Data(element,rootFileName);
                    X509Certificate x509CertTakeValid = x509Data.itemCertificate(0).getX509Certificate();
                    X509Certificate x509Cert = Util.CloneCertificate(x509CertTakeValid);  // own copy!
                    type5Certificates.addElement(x509Cert);
                }
            }
            
            Element sigElem = XMLUtils.GetChildElementOf(objElem, null, "Signing", 0);
            int sigCount = XMLUtils.ChildCountOf(sigElem, Constants.SignatureSpecNS, Constants._TAG_X509DATA);
            type1Certificates = new Vector();
            if (sigCount == 0) {
                String value = XMLUtils.GetTextFrom(sigElem);
                if (value.equals("ALL")) {
                }
                else {
                    throw new IOException("Invalid SIG content in " + ROOTLICENCEFILENAME);
                }
            }
            else {
                for (int idx=0;idx<sigCount;idx++) {
                    Element element = XMLUtils.GetChildElementOf(sigElem, Constants.SignatureSpecNS, Constants._TAG_X509DATA,idx);
                    X509Data x509Data = new X509Data(element,rootFileName);
                    X509Certificate x509CertTakeValid = x509Data.itemCertificate(0).getX509Certificate();
                    X509Certificate x509Cert = Util.CloneCertificate(x509CertTakeValid);  // own copy!
                    type1Certificates.addElement(x509Cert);
                }
            }
            
            Element decElem = XMLUtils.GetChildElementOf(objElem, null, "Encryption", 0);
            int decCount = XMLUtils.ChildCountOf(decElem, Constants.SignatureSpecNS, Constants._TAG_X509DATA);
            defaultCertificates = new Vector();
            if (decCount == 0) {
                String value = XMLUtils.GetTextFrom(decElem);
                if (value.equals("ALL")) {
                }
                else {
                    throw new IOException("Invalid DEC content in " + ROOTLICENCEFILENAME);
                }
            }
            else {
                for (int idx=0;idx<decCount;idx++) {
                    Element element = XMLUtils.GetChildElementOf(decElem, Constants.SignatureSpecNS, Constants._TAG_X509DATA,idx);
                    X509Data x509Data = new X509Data(element,rootFileName);
                    X509Certificate x509CertTakeValid = x509Data.itemCertificate(0).getX509Certificate();
                    X509Certificate x509Cert = Util.CloneCertificate(x509CertTakeValid);  // own copy!
                    defaultCertificates.addElement(x509Cert);
                }
            }
        } finally {
            if(addedProvider != 0) {
                Security.removeProvider("TelviliaCryptoProvider");
            }
        }
        return;
    }
    
    /**
     * Compares every X.509 signer of the class with the vendor certificate, the code-signing
     * certificate and each entry of altCertificates, stopping at the first match. A class without
     * signers, or any exception during the checks, gives false, unless the build is not a release
     * build or integrityVerified is false, in which case the answer is always true.
     */
    static boolean isTrustedClass(Class clazz) {
        X509Certificate vendorCert = null;
        boolean actualCertOk = false;
                
        try {			
            X509Certificate codeSignerCert = getCodeSignerCertificate();
            vendorCert = getVendorCertificate();
                
            ClassLoader cl = clazz.getClassLoader();
            Object[] signers = clazz.getSigners();
            if (signers != null) {
                for (int idx=0;idx<signers.length;idx++) {
                    if (signers[idx] instanceof X509Certificate) {
                        X509Certificate cert = (X509Certificate) signers[idx];
                        actualCertOk = vendorCert.equals(cert);
                        if (!actualCertOk) {
                            actualCertOk = codeSignerCert.equals(cert);
                        }
                        if (!actualCertOk) {
                            int max = altCertificates.size();
                            for (int idx2=0;idx2<max;idx2++) {
                                Object altCert = altCertificates.elementAt(idx2);
                                if (cert.equals(altCert)) {
                                    actualCertOk = true;
                                    break;
                                }
                            }
                        }
                        if (actualCertOk) {
                            break;  // no need to scan further if matching cert is found
                        }
                    }
                }
            }
        }
        catch (Throwable t) {
        }
        if (!isReleaseBuild()) {
            actualCertOk = true;
        }
        if(!integrityVerified) {
            actualCertOk = true;
        }
        return(actualCertOk);
    }
	
    /**
     * Applies the same signer test as isTrustedClass to this class, then reads the server
     * configuration, whose stream is closed in every case. If integrityVerified is true and no
     * signer matched, the server side prints and exits with status 1 and the client shows the
     * error dialog and returns false. If integrityVerified is false, the result is forced to true.
     */
    private boolean checkIntegrity() throws Exception {
        logStep(5,0);
        
        isReleaseBuild();
        
        X509Certificate vendorCert = null;
        boolean actualCertOk = false;
		
        X509Certificate codeSignerCert = getCodeSignerCertificate();
        vendorCert = getVendorCertificate();
		
        ClassLoader cl = getClass().getClassLoader();
        // getSigners returns null for a class that did not come from a signed jar; the loop is
        // then skipped and actualCertOk stays false.
        Object[] signers = getClass().getSigners();  // all classes must be in jar, otherwise signers == null
	
        if (signers != null) {
            for (int idx=0;idx<signers.length;idx++) {
                if (signers[idx] instanceof X509Certificate) {
                    X509Certificate cert = (X509Certificate) signers[idx];
                    actualCertOk = vendorCert.equals(cert);
			
                    if (!actualCertOk) {
                        actualCertOk = codeSignerCert.equals(cert);
                    }
                        
                    if (!actualCertOk) {
                        // loop through (0..n) and use just trusted IDs
                        int max = altCertificates.size();
                        for (int idx2=0;idx2<max;idx2++) {
                            Object altCert = altCertificates.elementAt(idx2);
                            if (cert.equals(altCert)) {
                                actualCertOk = true;
                                break;
                            }
                        }
                    }
                    if (actualCertOk) {
                        break;  // no need to scan further if matching cert is found
                    }
                }
            }
        }
		
        try {
            integrityVerified = verifyServerConfig();  // for client case returns ok...
        }
        finally {
            try {
                if (serverConfigStream != null) {
                    serverConfigStream.close();
                }
            }
            catch (Exception e) {
            }
        }
		
        if (integrityVerified) {
            if (!actualCertOk) {
                if (serverSide) {
                    System.out.println("A2-API integrity check failed");
                    System.exit(1);
                }
                else {
                    showMessageOnDispatchThread("A2-API integrity check failed", null);	
                }
            }
        }
        else {
            actualCertOk = true;  // verification skipped
        }
		
        logStep(5,1);
        return(actualCertOk);
	}
		
	/**
	 * Without a stream, returns isReleaseBuild(). Otherwise the first ds:Signature must verify
	 * with the vendor key alone. ClassLoader and IPAddress entries are collected, and the optional
	 * Licence entries are logged and stored in sortedCache. The result becomes false only when
	 * this class's loader class name is listed.
	 */
	private boolean verifyServerConfig() throws Exception {
            boolean verifyedAPI = true;

            if (serverConfigStream == null) {  // user has no server configuration item
                return(isReleaseBuild());
            }
            
            int addedProvider = 0;
            Provider provider = Security.getProvider("TelviliaCryptoProvider");
            if (provider == null) {
                addedProvider = 1;
            }
            Util.GetTelviliaProvider();
			
            try {
                X509Certificate vendorCert = getVendorCertificate();
                classLoaderNames = new Vector();
                ipAddresses = new Vector();
                TreeMap sortedInfo = new TreeMap();
                
                log.info("Loading server configuration ...");
                
                StringBuffer sb = new StringBuffer();
                Document doc = Util.GetXMLDocumentHandler().readDocument(serverConfigStream);
                Element nscontext = Util.CreateDSctx(doc, "ds", "http://www.w3.org/2000/09/xmldsig#");
                
                Element sig = (Element) org.apache.xpath.XPathAPI.selectSingleNode(doc, "//ds:Signature[1]",nscontext);
                XMLSignature sigverify = new XMLSignature(sig, "serverconfigelement.xml");
                
                if (!sigverify.checkSignatureValue(vendorCert.getPublicKey())) {
                    throw new java.security.SignatureException("Signature is not valid");
                }
                
                Element objElem = sigverify.getObjectItem(0).getElement();
                Element cfgElem = XMLUtils.GetChildElementOf(objElem, serverConfigNamespace, "ServerConfig", 0);
                int cnt = XMLUtils.ChildCountOf(cfgElem, serverConfigNamespace, "ClassLoader");
                String value = null;
                
                sb.setLength(0);
                for (int idx=0;idx<cnt;idx++) {
                    Element element = XMLUtils.GetChildElementOf(cfgElem, serverConfigNamespace, "ClassLoader", idx);
                    String name = XMLUtils.GetTextFromIgnoreEmptyLines(element);
                    classLoaderNames.addElement(name);
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(name);
                }
                // The prefix is inserted after joining, so the names A and B give "\tClass
                // loaders: A, B", and with no entries only the prefix remains.
                sb.insert(0,"\tClass loaders: ");
                String classLoaderInfo = sb.toString();  // save for later
                
                cnt = XMLUtils.ChildCountOf(cfgElem, serverConfigNamespace, "IPAddress");
                sb.setLength(0);
                for (int idx=0;idx<cnt;idx++) {
                    Element element = XMLUtils.GetChildElementOf(cfgElem, serverConfigNamespace, "IPAddress", idx);
                    String ipaddr = XMLUtils.GetTextFromIgnoreEmptyLines(element);
                    ipAddresses.addElement(ipaddr);
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(ipaddr);
                }
                sb.insert(0,"\tIP addresses: ");
                String ipAddressInfo = sb.toString();  // save for later
                
                // licence info is optional
                String licenceInfo = new String();
                try {  // for licence info
                    sb.setLength(0);
                    Element licenceElement = XMLUtils.GetChildElementOf(cfgElem, serverConfigNamespace, "Licence", 0);
                    if (licenceElement != null) {
                        NodeList list = licenceElement.getChildNodes();
                        int len = list.getLength();
                        if (len > 0) {
                            sb.append("Licence:\n");
                        }
                        for (int idx=0;idx<len;idx++) {
                            Node node = list.item(idx);
                            if (node.getNodeType() == Node.ELEMENT_NODE) {
                                value = XMLUtils.GetTextFromIgnoreEmptyLines(node);
                                sb.append("\t");
                                sb.append(node.getLocalName());
                                sb.append(": ");
                                sb.append(value);
                                sb.append("\n");
                                // The TreeMap keeps keys in sorted order; if a local name appears
                                // twice, the later value replaces the earlier one in the map,
                                // though both lines appear in the logged text.
                                sortedInfo.put(node.getLocalName(),value);
                            }
                        }
                        licenceInfo = sb.toString();  // save for later
                    }
                } catch (Exception e) {
                }
                
                // log licence info
                sb.setLength(0);
                sb.append(licenceInfo)
                  .append(ipAddressInfo)
                  .append("\n")
                  .append(classLoaderInfo);
                log.info(sb);

                // store sorted entries
                sortedCache = sortedInfo;
                // apply expiry test
                value = (String) sortedCache.get("EDate");
                // The presence of EDate enables the check, but the warning is triggered by WDate;
                // a missing or malformed WDate throws inside the try and is ignored, so no warning
                // is logged.
                if (value != null) {
                    try {
                        SimpleDateFormat simpleDateFormat = null;
                        Date expiryDateValue = null;
                        // The locale's short format is only used to get a SimpleDateFormat; its
                        // pattern is replaced with a strict yyyy-MM-dd, so the result does not
                        // depend on the locale.
                        simpleDateFormat = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT);
                        simpleDateFormat.setLenient(false);
                        simpleDateFormat.applyPattern("yyyy-MM-dd");
                        value = (String) sortedCache.get("WDate");
                        Date warnDateValue = simpleDateFormat.parse(value);
                        Date today = new Date();
                        if (today.after(warnDateValue) ) {
                            expiryDateValue = simpleDateFormat.parse((String) sortedCache.get("EDate"));
                            sb.setLength(0);
                            sb.append("Server licence will expire on ")
                              .append(expiryDateValue);
                            log.warn(sb.toString());
                        }
                    }
                    catch (Throwable t) {  // ignore bad format
                    }
                }
                
                log.info("Loading server configuration OK.");
                
                // skip JAR signature verification for the configured class loaders
                String clname = getClass().getClassLoader().getClass().getName();
                int cnt2 = classLoaderNames.size();  // from config
                for (int idx=0;idx<cnt2;idx++) {
                    if (clname.equals(classLoaderNames.elementAt(idx))) {
                        verifyedAPI = false;
                        sb.setLength(0);
                        sb.append("JAR signature verification skipped because class loader is ")
                          .append(classLoaderNames.elementAt(idx))
                          .append(".");
                        log.warn(sb);
                        break;
                    }
                }
			}
            finally {
                if(addedProvider != 0) {
                    Security.removeProvider("TelviliaCryptoProvider");
                }
            }
            return(verifyedAPI);
	}
		
	
	// check ip address only in server mode
	private void checkIpAddress() throws Exception
	{
		// errorMessage, a shared buffer, first holds the server-initialization hint. Without a
		// server configuration the method returns with that hint left in place. Otherwise all
		// addresses of the local host name are listed, but only the first one is looked up in
		// ipAddresses. The buffer ends up empty on a match, or holds the listing when there is
		// none.
		logStep(6,0);
		errorMessage.setLength(0);
		
		errorMessage.append("A2-API should be initialized for usage in server with the A2ApiInit.InitForUsageInServer method");
		
	    boolean verifiedIpAddress = false;
		
		if (ipAddresses==null) {
			logStep(6,1);
			return;
		}
	    
	    StringBuffer sb = new StringBuffer();
	    InetAddress localHost = InetAddress.getLocalHost();
	    InetAddress[] localAddresses = InetAddress.getAllByName(localHost.getHostName());	

	    int idx = 0;
		int cnt = localAddresses.length;
		
		sb.append("InetAddress information of this machine:\n");
	    for (idx=0;idx<cnt;idx++)
	    {
	    	InetAddress localAddress = localAddresses[idx];
	    	String ipAddress = localAddress.getHostAddress();
	        sb.append("\t")
	        .append(idx+1)
	        .append(": ")
	        .append(localAddress.getHostAddress())
	        .append("/")
	        .append(localAddress.getHostName())
	        .append("\n");
	        // A machine whose second address is configured but whose first is not fails this
	        // check, because later entries only go into the listing.
	        if (idx==0)  // only primary address
	        {
	        	if (ipAddresses.contains(ipAddress))
	        	{
	        		verifiedIpAddress = true;
	        	}
	        }
	    }
		
	    errorMessage.setLength(0);
	    if (!verifiedIpAddress)
	    {
	    	errorMessage.append(sb);
	    }
		
	    logStep(6,1);
	}	
	
	/**
	 * Writes only when debug logging is on. Mode 0 logs "Step (n) ..." and any other mode logs
	 * "Step (n)  OK.", with two spaces, since " OK." follows ") ".
	 */
	private static void logStep(int step, int mode)
	{
		if (log.isDebugEnabled())
		{
			StringBuffer sb = new StringBuffer();
			sb.append("Step (")
			  .append(step)
			  .append(") ")
			  ;
			if (mode == 0)
			{
				sb.append("...");
			}
			else
			{
				sb.append(" OK.");
			}
			log.debug(sb.toString());
		}
	}

	/**
	 * Builds PEM text with CRLF line ends and parses it with the shared certificate factory, which
	 * creates a new certificate object on each call. The signer checks match it using equals,
	 * which for certificates compares the encoded form.
	 */
	public static X509Certificate getVendorCertificate() throws Exception {
		StringBuffer sb = new StringBuffer();
		sb.append("-----BEGIN CERTIFICATE-----");
		sb.append("\r\n");
		sb.append("MIIE8jCCA9qgAwIBAgIBATANBgkqhkiG9w0BAQ0FADCBkjELMAkGA1UEBhMCSFUxETAPBgNVBAcM");
		sb.append("\r\n");
		sb.append("CEJ1ZGFwZXN0MRUwEwYDVQQKDAxQb2x5c3lzIEtmdC4xFDASBgNVBAsMC3BvbHlzeXMgKFIpMUMw");
		sb.append("\r\n");
		sb.append("QQYDVQQDDDpQb2x5c3lzIFN6b2Z0dmVyIEFsw6HDrXLDsyAoQ2xhc3MgU1cpIFRhbsO6c8OtdHbD");
		sb.append("\r\n");
		sb.append("oW55a2lhZMOzMB4XDTA1MDUwNTAzMDUwNVoXDTI1MDUwNTAzMDUwNVowgZIxCzAJBgNVBAYTAkhV");
		sb.append("\r\n");
		sb.append("MREwDwYDVQQHDAhCdWRhcGVzdDEVMBMGA1UECgwMUG9seXN5cyBLZnQuMRQwEgYDVQQLDAtwb2x5");
		sb.append("\r\n");
		sb.append("c3lzIChSKTFDMEEGA1UEAww6UG9seXN5cyBTem9mdHZlciBBbMOhw61yw7MgKENsYXNzIFNXKSBU");
		sb.append("\r\n");
		sb.append("YW7DunPDrXR2w6FueWtpYWTDszCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAIdwdMHA");
		sb.append("\r\n");
		sb.append("jMChzHcbWoj1IaEFmkjzAAbKszERBIrE60Fv3cdBW0fFh1oZnC/ZdxtySSYJXGwxZdaxiMx4SYJ1");
		sb.append("\r\n");
		sb.append("8IbTSA9Ssofajlzp1KR8dY+A5pV5mhqUx3G6SoXayHjM8d0mzIoDywsLthUYtsEWs2CHuzLDIFaq");
		sb.append("\r\n");
		sb.append("Aap+g/MEp6fG89C+Esh1KQ0stPLJJ4Wbk14y7pm7tc+dF5YvI5PypyGzDyM9W4xAM6sv4kbjD/Kv");
		sb.append("\r\n");
		sb.append("I/aQw6LJjxq26Hb+CAunolx5GoMTOX/ZBSl6PvxZD2aM6myMOJ9HK566HR/0Di+IjgJ44JyytOgq");
		sb.append("\r\n");
		sb.append("VGAFRWuQV7EOxYCuCbV7aUlZKKSmXrECAwEAAaOCAU8wggFLMA4GA1UdDwEB/wQEAwIBhjASBgNV");
		sb.append("\r\n");
		sb.append("HRMBAf8ECDAGAQH/AgEEMBEGCWCGSAGG+EIBAQQEAwIAFzAxBgNVHREEKjAogQ9pbmZvQHBvbHlz");
		sb.append("\r\n");
		sb.append("eXMuZXWGFWh0dHA6Ly93d3cucG9seXN5cy5odTCBvwYDVR0jBIG3MIG0gBRxoZIOTQtVn7WOG6Mp");
		sb.append("\r\n");
		sb.append("kMTyFesQVqGBmKSBlTCBkjELMAkGA1UEBhMCSFUxETAPBgNVBAcMCEJ1ZGFwZXN0MRUwEwYDVQQK");
		sb.append("\r\n");
		sb.append("DAxQb2x5c3lzIEtmdC4xFDASBgNVBAsMC3BvbHlzeXMgKFIpMUMwQQYDVQQDDDpQb2x5c3lzIFN6");
		sb.append("\r\n");
		sb.append("b2Z0dmVyIEFsw6HDrXLDsyAoQ2xhc3MgU1cpIFRhbsO6c8OtdHbDoW55a2lhZMOzggEBMB0GA1Ud");
		sb.append("\r\n");
		sb.append("DgQWBBRxoZIOTQtVn7WOG6MpkMTyFesQVjANBgkqhkiG9w0BAQ0FAAOCAQEAArJWduXP+xRZ0N3J");
		sb.append("\r\n");
		sb.append("c/opxHeCeKQLOAtz97P7ScPLkEgJyqZjCLynaNky684/mqXzAwOnKONmcfsf+7NmrCE9nrQTLTgl");
		sb.append("\r\n");
		sb.append("kw8SZAJoe3SudByUykUSoHV0wt3TVs5N6OAG66W9szUMJEVcAEXKs+YqyAtwqg1Ev5YkySPhVlxs");
		sb.append("\r\n");
		sb.append("KEkAV6hPDEdjpgMUdTrtC/b72f119FvwEU/GwuJ5ba80I1eUqk172pAVlVtrXElNtiXNYS868JTy");
		sb.append("\r\n");
		sb.append("MGLpUf9ujT5Jd+JKUOKPyv/IDpkfiyB0n+/afosRvvhBLebDOELl1KZax8FilLBAvqWyVbShIO0v");
		sb.append("\r\n");
		sb.append("36GQSEKhwFXZ9jv+/jvdQg==");
		sb.append("\r\n");
		sb.append("-----END CERTIFICATE-----");
		sb.append("\r\n");
		X509Certificate cert = (X509Certificate) Util.GetCertificateFactory().generateCertificate(new ByteArrayInputStream(sb.toString().getBytes()));
		return(cert);
	}

	/**
	 * Built the same way as the vendor certificate; its key is used only in loadLicence, and only
	 * after the vendor key has failed to verify the licence.
	 */
	final private static X509Certificate getBackupCertificate() throws Exception {
		StringBuffer sb = new StringBuffer();
		sb.append("-----BEGIN CERTIFICATE-----");
		sb.append("\r\n");
		sb.append("MIIEZzCCA0+gAwIBAgIBATANBgkqhkiG9w0BAQQFADCBnzELMAkGA2UEBhMCSFUxETAPBgNVBAcT");
		sb.append("\r\n");
		sb.append("CEJ1ZGFwZXN0MS0wKwYDVQQKEyRQb2x5c3lzIFZhbGxhbGtvem8gZXMgQmVmZWt0ZXRvIEtmdC4x");
		sb.append("\r\n");
		sb.append("EDAOBgNVBAsTB1BvbHlzeXMxPDA6BgNVBAMTM1BvbHlzeXMgU3pvZnR2ZXIgQWxhaXJvIChDbGFz");
		sb.append("\r\n");
		sb.append("cyBTVykgVGFudXNpdHZhbnlraWFkbzAiGA8yMDAyMDMyNjEyMjg0MFoYDzIwMjIwMzI2MTIyODQw");
		sb.append("\r\n");
		sb.append("WjCBnzELMAkGA2UEBhMCSFUxETAPBgNVBAcTCEJ1ZGFwZXN0MS0wKwYDVQQKEyRQb2x5c3lzIFZh");
		sb.append("\r\n");
		sb.append("bGxhbGtvem8gZXMgQmVmZWt0ZXRvIEtmdC4xEDAOBgNVBAsTB1BvbHlzeXMxPDA6BgNVBAMTM1Bv");
		sb.append("\r\n");
		sb.append("bHlzeXMgU3pvZnR2ZXIgQWxhaXJvIChDbGFzcyBTVykgVGFudXNpdHZhbnlraWFkbzCCASIwDQYJ");
		sb.append("\r\n");
		sb.append("KoZIhvcNAQEBBQADggEPADCCAQoCggEBAPiDTlK3KExCrHFH3fv4h3FTapTgxw73w96S3uFjfPfE");
		sb.append("\r\n");
		sb.append("hb8ndJNOWn4iw58LWSnynvVlp1bM3lg7eR5A30U6TdzCE+k7arYO5IWUjRxVjT6QGnU/lfD6Op5Q");
		sb.append("\r\n");
		sb.append("tSk1On9//E172U93RzCthpWUoL5rF8quYwPhjpZ5P04PklrOlv64CNfSe5rgvNQ92pyNUdqLjJjC");
		sb.append("\r\n");
		sb.append("/GalCaw3D0sGqdT+m0AsASubxjS54D2fQK4cEqURP5bDKk6geWq94YVb6bUx6kweyFGmJJmhLRis");
		sb.append("\r\n");
		sb.append("JrIzJ1sn2EW0rkmSUgW72I5lZpzFDFr4M3K5FWpeynjyhqXcSQ61jcVwFhOn6hH0GaBdZqsCAwEA");
		sb.append("\r\n");
		sb.append("AaOBpzCBpDARBglghkgBhvhCAQEEBAMCABcwDwYDVR0PAQH/BAUDAwCGADASBgNVHRMBAf8ECDAG");
		sb.append("\r\n");
		sb.append("AQH/AgEEMDQGA2UdEQQtMCuBEnBvbHlzeXNAYXhlbGVyby5odYYVaHR0cDovL3d3dy5wb2x5c3lz");
		sb.append("\r\n");
		sb.append("Lmh1MDQGA2UdEgQtMCuBEnBvbHlzeXNAYXhlbGVyby5odYYVaHR0cDovL3d3dy5wb2x5c3lzLmh1");
		sb.append("\r\n");
		sb.append("MA0GCSqGSIb3DQEBBAUAA4IBAQAv86OQ/MksHRmekir6GLgbMluXCFXQjhAsIt+LR72AdeKmEpYd");
		sb.append("\r\n");
		sb.append("nviIb+A4Y0zP4ZmsWWM7PiOv83QXn81It6XqRNxVDKv91YRn0w3sg/NsssQU+wzr6XlnbWrJtjua");
		sb.append("\r\n");
		sb.append("zG57syPw9Y0lDxlymt6QUJSGOPRswePXoeijDPi8yiFJJfUuSlBciDNGp3p8a+vkvGQQhxm8bCoK");
		sb.append("\r\n");
		sb.append("gkiH0JVEEXhakG9bv2ahLhuL+Qkw+vCJe/e3XLDa2rkb7CfRphsk/EcZvLyL5ATMAcyWJK8c05Us");
		sb.append("\r\n");
		sb.append("voHopT6y1OiWV4HInvtYy2JYv5ClMF5EyuTnbwUOgEahEsw1lp/exDEK4/uQWcpA");
		sb.append("\r\n");
		sb.append("-----END CERTIFICATE-----");
		sb.append("\r\n");
		X509Certificate cert = (X509Certificate) Util.GetCertificateFactory().generateCertificate(new ByteArrayInputStream(sb.toString().getBytes()));
		return(cert);
	}
	
	/**
	 * Built the same way; isTrustedClass and checkIntegrity accept it as a class signer besides
	 * the vendor certificate and altCertificates.
	 */
	final private static X509Certificate getCodeSignerCertificate() throws Exception {
        StringBuffer sb = new StringBuffer();
        sb.append("-----BEGIN CERTIFICATE-----");
        sb.append("\r\n");
        sb.append("MIIDpzCCA2WgAwIBAgICAmEwCwYHKoZIzjgEAwUAMIGQMQswCQYDVQQGEwJVUzEL");
        sb.append("\r\n");
        sb.append("MAkGA1UECBMCQ0ExEjAQBgNVBAcTCVBhbG8gQWx0bzEdMBsGA1UEChMUU3VuIE1p");
        sb.append("\r\n");
        sb.append("Y3Jvc3lzdGVtcyBJbmMxIzAhBgNVBAsTGkphdmEgU29mdHdhcmUgQ29kZSBTaWdu");
        sb.append("\r\n");
        sb.append("aW5nMRwwGgYDVQQDExNKQ0UgQ29kZSBTaWduaW5nIENBMB4XDTA3MDQyNTIxMzAz");
        sb.append("\r\n");
        sb.append("MVoXDTEyMDQyODIxMzAzMVowVjEdMBsGA1UEChMUU3VuIE1pY3Jvc3lzdGVtcyBJ");
        sb.append("\r\n");
        sb.append("bmMxIzAhBgNVBAsTGkphdmEgU29mdHdhcmUgQ29kZSBTaWduaW5nMRAwDgYDVQQD");
        sb.append("\r\n");
        sb.append("EwdQb2x5c3lzMIIBuDCCASwGByqGSM44BAEwggEfAoGBAP1/U4EddRIpUt9KnC7s");
        sb.append("\r\n");
        sb.append("5Of2EbdSPO9EAMMeP4C2USZpRV1AIlH7WT2NWPq/xfW6MPbLm1Vs14E7gB00b/Jm");
        sb.append("\r\n");
        sb.append("YLdrmVClpJ+f6AR7ECLCT7up1/63xhv4O1fnxqimFQ8E+4P208UewwI1VBNaFpEy");
        sb.append("\r\n");
        sb.append("9nXzrith1yrv8iIDGZ3RSAHHAhUAl2BQjxUjC8yykrmCouuEC/BYHPUCgYEA9+Gg");
        sb.append("\r\n");
        sb.append("hdabPd7LvKtcNrhXuXmUr7v6OuqC+VdMCz0HgmdRWVeOutRZT+ZxBxCBgLRJFnEj");
        sb.append("\r\n");
        sb.append("6EwoFhO3zwkyjMim4TwWeotUfI0o4KOuHiuzpnWRbqN/C/ohNWLx+2J6ASQ7zKTx");
        sb.append("\r\n");
        sb.append("vqhRkImog9/hWuWfBpKLZl6Ae1UlZAFMO/7PSSoDgYUAAoGBAJfOsVud5FZ03zjv");
        sb.append("\r\n");
        sb.append("K9MkP1h2lQDyVXs3OdAjhK1g9NQwG+rrz/LG3ylliAYmQM4R2PeAY/haTQQWflEy");
        sb.append("\r\n");
        sb.append("3UaQ/oeL3DysNCaKTNv9pMO2I9CKKs9tyRr73YvMAky6W9S4s9Q1MHKx3FeduPHl");
        sb.append("\r\n");
        sb.append("zLxgLaz9E4A5hjKCYgXML9cC/YlPo4GFMIGCMBEGCWCGSAGG+EIBAQQEAwIEEDAO");
        sb.append("\r\n");
        sb.append("BgNVHQ8BAf8EBAMCBeAwHQYDVR0OBBYEFI3tAbr2uLxJu9dmSiScmVfnRPHdMB8G");
        sb.append("\r\n");
        sb.append("A1UdIwQYMBaAFGXi9IbJ007wkU5Yomr12HhamsGmMB0GA1UdEQQWMBSBEnBvbHlz");
        sb.append("\r\n");
        sb.append("eXNAcG9seXN5cy5ldTALBgcqhkjOOAQDBQADLwAwLAIUEHmMHCghcFycBSOG+SZq");
        sb.append("\r\n");
        sb.append("8L91G0ICFFn/yzmJPQag3/Gw4xou8MKEWADY");
        sb.append("\r\n");
        sb.append("-----END CERTIFICATE-----");
        sb.append("\r\n");

        X509Certificate cert = (X509Certificate) Util.GetCertificateFactory().generateCertificate(new ByteArrayInputStream(sb.toString().getBytes()));
        return(cert);
	}
}
