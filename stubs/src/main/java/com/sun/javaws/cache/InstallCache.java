// Stand-in for Java Web Start's com.sun.javaws (removed from the JDK). Only the members the
// project calls are here: the Web Start cache, which holds no application on a JDK without
// Web Start.
package com.sun.javaws.cache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class InstallCache
{
  private static final InstallCache CACHE = new InstallCache();

  private final List applications = new ArrayList();

  public static InstallCache getCache()
  {
    return CACHE;
  }

  public Iterator getCachedApplications()
  {
    return applications.iterator();
  }
}
