// Stand-in for Apple's com.apple.eawt (macOS application menu events), which exists only on
// macOS JDKs. Only the members the project calls are here: the event and its handled flag.
package com.apple.eawt;

import java.util.EventObject;

public class ApplicationEvent extends EventObject
{
  private boolean handled;

  public ApplicationEvent(Object source)
  {
    super(source);
  }

  public void setHandled(boolean handled)
  {
    this.handled = handled;
  }

  public boolean isHandled()
  {
    return handled;
  }
}
