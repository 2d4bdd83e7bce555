package telvilia.util;

/**
 * System (memory) information of the running JVM.
 */
public class UTIL_S
{
  private UTIL_S() {}

  /** The free part of the heap that the JVM may use, in percent (0..100). */
  public static int FreeMemoryPercent()
  {
    Runtime rt = Runtime.getRuntime();
    long max = rt.maxMemory();
    long used = rt.totalMemory() - rt.freeMemory();
    if (max <= 0 || max == Long.MAX_VALUE) max = rt.totalMemory();
    long free = max - used;
    return (int) (free * 100 / max);
  }

  /** The free and the total memory of the heap, e.g. "12345 KB / 65536 KB". */
  public static String FreePerTotalMemory()
  {
    Runtime rt = Runtime.getRuntime();
    return (rt.freeMemory() / 1024) + " KB / " + (rt.totalMemory() / 1024) + " KB";
  }
}
