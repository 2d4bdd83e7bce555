/*
 * Tabbed pane that marks the selected tab with an icon and can briefly animate that icon. Each
 * selection change clears every tab icon and puts the static icon on the selected tab. If
 * animation is enabled, it then starts a thread that steps through the shared frames. addTab and
 * removeTabAt pass their work to SwingHelper.RunOnEventDispatchThread instead of changing the pane
 * directly.
 */
package telvilia.gui;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.ext.client.SwingHelper;
import telvilia.util.UTIL_;

/**
 * The tab panel is a JTabbedPane.
 * Extended functions: selected tabbed icon feature
 */
public class TabPanel extends JTabbedPane {

  private Icon SelectedTabIcon;
  private boolean SelectedTabIconHandlingEnabled;
  private boolean IconAnimEnabled;

  /**
   * Frames shared by all instances. The first constructor that finds the array null loads them,
   * and later instances reuse them.
   */
  private static Icon[] AnimIcons = null;
  private static final int ANIM_STEP = 6;
  private static int COUNT_OF_ANIM = 0;

  /**
   * Delay between animation frames in ms; with ANIM_STEP at 6, a full animation takes about 600
   * ms.
   */
  public final int SLEEP_INTERVAL = 100;

  /**
   * @param app App
   */
  public TabPanel(App app) {

    super();

    AppAssistant ass = app.getAssistant();

    SelectedTabIconHandlingEnabled = true;
    IconAnimEnabled = true;

    if (AnimIcons == null) {

      AnimIcons = new Icon[ANIM_STEP];
      for (int i = 0; i < ANIM_STEP; i++) {
        String prefix = "telvilia/medias/images/gui/TabPanel/";
        String filename = new StringBuffer()
          .append(prefix).append("selectedtabicon3D").append(i).append(".gif").toString();

        // Frame files are numbered from 0, e.g. selectedtabicon3D0.gif up to
        // selectedtabicon3D5.gif.
        AnimIcons[i] = ass.loadImageIcon(filename, "aktu\u00e1lis f\u00fcl");
      }
    }

    SelectedTabIcon = ass.loadImageIcon(
      "telvilia/medias/images/gui/TabPanel/selectedtabicon.gif", "aktu\u00e1lis f\u00fcl");

    addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent evt) {
        tabChanged(evt);
      }
    });
  }

  /**
   * @param enabled boolean
   */
  public synchronized void setSelectedTabIconHandlingEnabled(boolean enabled) {
    SelectedTabIconHandlingEnabled = enabled;
  }

  /**
   * @return boolean
   */
  public synchronized boolean getSelectedTabIconHandlingEnabled() {
    return SelectedTabIconHandlingEnabled;
  }

  /**
   * @param enabled boolean
   */
  public synchronized void setSelectedTabIconAnimEnabled(boolean enabled) {
    IconAnimEnabled = enabled;
  }

  /**
   * @return boolean
   */
  public synchronized boolean getSelectedTabIconAnimEnabled() {
    return IconAnimEnabled;
  }

  // private

  private void tabChanged(ChangeEvent evt) {

    if (getSelectedTabIconHandlingEnabled()) {

      int count_of_tabs = getTabCount();
      int i;

      // Clearing every icon first leaves only the newly selected tab marked, whichever tab was
      // selected before.
      for (i=0; i<count_of_tabs; i++) {
        setIconAt(i, null);
      }

      int selected_index = getSelectedIndex();
      // -1 means no tab is selected, e.g. when the pane is empty, so nothing is marked.
      if (selected_index > -1) {
        setIconAt(selected_index, SelectedTabIcon);

        if (getSelectedTabIconAnimEnabled()) {
          doAnim(selected_index);
        }
      }
    }
  }

  private void doAnim(final int index) {

    Runnable r = new Runnable() {
      public void run() {
        // Skips a frame when the index no longer exists because tabs were removed, and stops early
        // once another tab is selected.
        for (int j = 0; j < ANIM_STEP; j++) {
          if (index < getTabCount())
            SwingHelper.SetTabIconAt(TabPanel.this, index, AnimIcons[j]);
          if (getSelectedIndex() != index)
            break;

          try {
            Thread.sleep(SLEEP_INTERVAL);
          } catch (InterruptedException e) {
          }
        }

        // After the frames, the icon is removed if the tab lost the selection meanwhile; a tab
        // that is still selected keeps the last frame.
        Runnable rr = new Runnable() {
          public void run() {
            int selectedindex = getSelectedIndex();
            if (index != selectedindex && index < getTabCount()) {
              setIconAt(index, null);
            }
          }
        };

        try {
          SwingUtilities.invokeAndWait(rr);
        } catch (Exception exc) {
          UTIL_.RunExc(exc);
        }
      }
    };
    // The counter only names threads, e.g. "telvilia.gui.TabPanel: Animator(3)". It is static and
    // shared by all instances.
    COUNT_OF_ANIM++;
    StringBuffer sb = new StringBuffer();
    sb.append(getClass().getName());
    sb.append(": ");
    sb.append("Animator");
    sb.append("(");
    sb.append(COUNT_OF_ANIM);
    sb.append(")");
    Thread thread = new Thread(r, sb.toString());
    thread.start();
  }

  /**
   * @param title String
   * @param comp Component
   */
  public void addTab(String title, final Component comp) {

    final String FINAL_title = title;
    Runnable r = new Runnable() {
      public void run() {
        // Calls JTabbedPane's own addTab so that this override is not entered again.
        TabPanel.super.addTab(FINAL_title, comp);
      }
    };

    SwingHelper.RunOnEventDispatchThread(r);
  }

  /**
   * @param index int
   */
  public void removeTabAt(final int index) {

    Runnable r = new Runnable() {
      public void run() {
        // Uses JTabbedPane's removeTabAt directly; calling the override would pass the work back
        // to the helper instead of removing the tab.
        TabPanel.super.removeTabAt(index);
      }
    };

    SwingHelper.RunOnEventDispatchThread(r);
  }
}
