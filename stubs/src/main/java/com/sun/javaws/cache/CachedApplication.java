// Stand-in for Java Web Start's com.sun.javaws (removed from the JDK). Only the members the
// project calls are here: an application of the Web Start cache.
package com.sun.javaws.cache;

import com.sun.javaws.LocalApplicationProperties;
import com.sun.javaws.jnl.LaunchDesc;

public class CachedApplication
{
  private final LaunchDesc desc;
  private final LocalApplicationProperties props = new LocalApplicationProperties();

  public CachedApplication(LaunchDesc desc)
  {
    this.desc = desc;
  }

  public LaunchDesc getLaunchDescriptor()
  {
    return desc;
  }

  public LocalApplicationProperties getLocalApplicationProperties()
  {
    return props;
  }
}
