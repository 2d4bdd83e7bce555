package telvilia.ext;

/**
 * A piece of work run once (usually on the event dispatch thread through
 * SwingHelper.RunOnEventDispatchThread); its result or the throwable it raised is
 * kept and handed out by getResult.
 */
public abstract class Worker implements Runnable
{
  private Object Result;
  private Throwable Problem;
  private boolean Done;

  /** The work itself. */
  protected abstract Object doWork() throws Throwable;

  public final void run()
  {
    try
    {
      Result = doWork();
    }
    catch (Throwable t)
    {
      Problem = t;
    }
    synchronized (this)
    {
      Done = true;
      notifyAll();
    }
  }

  /** The result of doWork; what doWork threw is thrown here. */
  public Object getResult() throws Exception
  {
    synchronized (this)
    {
      while (!Done)
      {
        wait();
      }
    }
    if (Problem instanceof Exception) throw (Exception) Problem;
    if (Problem instanceof Error) throw (Error) Problem;
    if (Problem != null) throw new Exception(Problem);
    return Result;
  }
}
