// Stand-in for Apple's com.apple.eawt (macOS application menu events), which exists only on
// macOS JDKs. Only the members the project calls are here: it keeps the listeners and the state
// of the About and Preferences menu items; off macOS there is no application menu to show them.
package com.apple.eawt;

import java.util.ArrayList;
import java.util.List;

public class Application
{
  private final List listeners = new ArrayList();
  private boolean aboutMenuItem;
  private boolean preferencesMenuItem;
  private boolean aboutEnabled;
  private boolean preferencesEnabled;

  public void addApplicationListener(ApplicationListener listener)
  {
    listeners.add(listener);
  }

  public void addAboutMenuItem()
  {
    aboutMenuItem = true;
  }

  public void addPreferencesMenuItem()
  {
    preferencesMenuItem = true;
  }

  public void setEnabledAboutMenu(boolean enabled)
  {
    aboutEnabled = enabled;
  }

  public void setEnabledPreferencesMenu(boolean enabled)
  {
    preferencesEnabled = enabled;
  }
}
