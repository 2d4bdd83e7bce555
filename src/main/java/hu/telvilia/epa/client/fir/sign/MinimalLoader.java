/*
 * Shows a label and a progress bar while doWork builds, on the Main instance from
 * Main.sharedInstance(), the holder panel, the main panel and the menu. It then places the menu
 * and main panel in the holder panel and calls endOfLoading. The label text changes at each step;
 * the bar value stays at zero within this class. A failure is logged and, for exceptions, shown in
 * an error window, and endOfLoading is then not reached.
 */
package hu.telvilia.epa.client.fir.sign;

import hu.telvilia.epa.client.Main_;
import hu.telvilia.epa.client.MinimalLoader_;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import telvilia.coll.Util;
import telvilia.gui.GUI_;
import telvilia.gui.ProgressBar;
import telvilia.util.UTIL_;

/**
 * MinimalLoader
 */

public class MinimalLoader extends MinimalLoader_
{
  JLabel ProgressLabel;
  ProgressBar ProgressBar;
  /**
   * Bar maximum; it matches the four steps labelled in doWork: HolderPanel, MainPanel, MainMenu
   * and HolderPanel setup.
   */
  static int COUNT_OF_ALL_ELEMENTS = 4;
  int CurrentProgressValue;
  static final int SLEEP_INTERVAL = 50;
  
  public MinimalLoader() 
  {
    Main_ sw = Main.sharedInstance();
    // The GUI is built first, and then the shared Main is validated and repainted so the loader
    // appears.
    createGUI_2();
    sw.validate();
    sw.repaint();
  }
  
  void createGUI_2()
  {
    setLayout(new BorderLayout());
    Main_ sw = Main.sharedInstance();
    // The text goes through the assistant's translation; the label is fixed at 200x20 as both
    // preferred and maximum size.
    ProgressLabel = new JLabel(sw.getAssistant().translateIt("Betöltés folyamatban ...."));
    Dimension d = new Dimension(200, 20);  
    ProgressLabel.setAlignmentX((float) 0.5);
    ProgressLabel.setPreferredSize(d);
    ProgressLabel.setMaximumSize(d);
    ProgressBar = new ProgressBar();
    ProgressBar.setMinimum(0);
    ProgressBar.setMaximum(COUNT_OF_ALL_ELEMENTS);
    ProgressBar.setStringPainted(true);
    ProgressLabel.setLabelFor(ProgressBar);
    ProgressBar.setAlignmentX((float) 0.5);
  	add(ProgressLabel, BorderLayout.NORTH);
  	add(ProgressBar);
  	validate();
  }
  
  public void doWork()
  {
    Main_ sw = Main.sharedInstance();
    CurrentProgressValue = 0;
  	try {
  		ProgressBar.setValue(0);
  		ProgressBar.setMinimum(0);
  		ProgressBar.setMaximum(COUNT_OF_ALL_ELEMENTS);
  		ProgressBar.setStringPainted(false);
  		ProgressBar.setForeground(GUI_.FG_GUI_PROGRESSBAR_STARTED);

      // *****************************************
      // Create HolderPanel
      // *****************************************
  		ProgressLabel.setText("HolderPanel");
        sw.HolderPanel = new JPanel(new BorderLayout());

      // *****************************************
      // Create MainPanel
      // *****************************************
    
  		ProgressLabel.setText("MainPanel");
      // Creating MainPanel builds this package's cards panel through createCardPanel and may
      // throw.
      sw.MainPanel = new MainPanel();

      // *****************************************
      // LoadMenu
      // *****************************************
  		ProgressLabel.setText("MainMenu");
      sw.createMainMenu();

      // Place the menu above the main panel
  		ProgressLabel.setText("HolderPanel setup");
      
      boolean menuinframe = false;              
      if (UTIL_.UnderMacOSX() && sw.getFrame() != null)
        menuinframe = true;
      if (UTIL_.UnderMacOSX() &&
                  (UTIL_.GetOperatingSystemInfo().indexOf("10.5") > -1
                  || UTIL_.GetOperatingSystemInfo().indexOf("10.6") > -1))
        menuinframe = false;
      menuinframe = false;
  		// menuinframe is false at this point, so an enabled menu goes into a panel at the top of
  		// HolderPanel rather than becoming the frame's JMenuBar.
  		if (Main_._EnableMenu)
  		{
        if (!menuinframe)
        {
          JPanel panel = new JPanel(new BorderLayout());
          panel.add(sw.getMenu(), BorderLayout.CENTER);
	        sw.HolderPanel.add(panel, BorderLayout.NORTH);
        }
        else 
        {   
          if (sw.getFrame() != null && sw.getFrame() instanceof JFrame)
            ((JFrame) sw.getFrame()).setJMenuBar(sw.getMenu());
        }
      }
      sw.HolderPanel.add(sw.MainPanel, BorderLayout.CENTER);

      // Called only after the panels are assembled; in Main it also starts the background version
      // check.
      sw.endOfLoading();
  	} 
    catch (Exception e)
    {
      // An exception is logged and then shown in an error window, and any failure of that window
      // is ignored; other Throwables are only logged.
      Util.RunError(UTIL_.FullStackTrace(e));
      try
      {
        sw.getAssistant().errorWindow(sw, e);
      }
      catch (Throwable t) {}
    }
    catch (Throwable t) 
    {
      Util.RunError(UTIL_.FullStackTrace(t));
    }
  }

  void startProgress()
  {
		// Resets the bar to a 0 to 100 scale, unlike the 0 to 4 scale used in doWork.
		ProgressBar.setValue(0);
		ProgressBar.setMinimum(0);
		ProgressBar.setMaximum(100);
		ProgressBar.setStringPainted(false);
		ProgressBar.setForeground(GUI_.FG_GUI_PROGRESSBAR_STARTED);
  }
  
  public Insets getInsets() {
    return new Insets(1, 1, 1, 1);
  }
	
}
