package telvilia.ext;

/**
 * A counter that hands out the ordinals 1, 2, 3, ... one at a time, each once.
 */
public class RigidOrdinal
{
  private int Last = 0;

  /** The next ordinal (the first call gives 1). */
  public synchronized int getNext()
  {
    return ++Last;
  }
}
