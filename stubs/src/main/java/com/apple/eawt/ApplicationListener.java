// Stand-in for Apple's com.apple.eawt (macOS application menu events), which exists only on
// macOS JDKs. Only the members the project calls are here; off macOS no event ever comes.
package com.apple.eawt;

import java.util.EventListener;

public interface ApplicationListener extends EventListener
{
  public void handleAbout(ApplicationEvent event);

  public void handlePreferences(ApplicationEvent event);

  public void handleQuit(ApplicationEvent event);
}
