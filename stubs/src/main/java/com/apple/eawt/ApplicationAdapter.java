// Stand-in for Apple's com.apple.eawt (macOS application menu events), which exists only on
// macOS JDKs. Only the members the project calls are here: an adapter that ignores every event.
package com.apple.eawt;

public class ApplicationAdapter implements ApplicationListener
{
  public void handleAbout(ApplicationEvent event) {}

  public void handlePreferences(ApplicationEvent event) {}

  public void handleQuit(ApplicationEvent event) {}
}
