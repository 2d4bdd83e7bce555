// Stand-in for Java Web Start's com.sun.javaws (removed from the JDK). Only the members the
// project calls are here: the launch descriptor of a cached JNLP application, as its JNLP URL.
package com.sun.javaws.jnl;

public class LaunchDesc
{
  private final String location;

  public LaunchDesc(String location)
  {
    this.location = location;
  }

  public String toString()
  {
    return location;
  }
}
