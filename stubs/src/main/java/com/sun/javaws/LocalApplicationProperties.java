// Stand-in for Java Web Start's com.sun.javaws (removed from the JDK). Only the members the
// project calls are here: whether a cached application has a desktop shortcut.
package com.sun.javaws;

public class LocalApplicationProperties
{
  private boolean locallyInstalled;

  public void refreshIfNecessary()
  {
  }

  public boolean isLocallyInstalled()
  {
    return locallyInstalled;
  }

  public void setLocallyInstalled(boolean installed)
  {
    locallyInstalled = installed;
  }
}
