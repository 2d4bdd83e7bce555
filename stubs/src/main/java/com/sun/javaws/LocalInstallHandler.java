// Stand-in for Java Web Start's com.sun.javaws (removed from the JDK). Only the members the
// project calls are here. Without Web Start no shortcut can be made: install only marks the
// application as installed.
package com.sun.javaws;

import java.awt.Window;

import com.sun.javaws.jnl.LaunchDesc;

public class LocalInstallHandler
{
  private static final LocalInstallHandler INSTANCE = new LocalInstallHandler();

  public static LocalInstallHandler getInstance()
  {
    return INSTANCE;
  }

  public void install(Window owner, LaunchDesc desc, LocalApplicationProperties props)
  {
    props.setLocallyInstalled(true);
  }
}
