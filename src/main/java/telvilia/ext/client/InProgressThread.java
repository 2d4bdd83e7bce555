package telvilia.ext.client;

import java.awt.EventQueue;

/**
 * Steps a progress indicator on the event dispatch thread while a job runs: on() shows it and
 * starts stepping, off() stops stepping, hides it and ends the thread.
 */
public class InProgressThread extends Thread
{
  /** Milliseconds between two steps */
  public static final int STEP_INTERVAL = 100;

  protected ProgressIndicator Indicator;
  protected volatile boolean Running = false;
  protected volatile boolean Finished = false;

  public InProgressThread(ProgressIndicator indicator)
  {
    super("InProgressThread");
    Indicator = indicator;
    setDaemon(true);
  }

  public void on()
  {
    Running = true;
    EventQueue.invokeLater(new Runnable() { public void run() { Indicator.showIt(); } });
  }

  public void off()
  {
    Running = false;
    Finished = true;
    interrupt();
    EventQueue.invokeLater(new Runnable() { public void run() { Indicator.hideIt(); } });
  }

  public void run()
  {
    while (!Finished)
    {
      if (Running)
      {
        EventQueue.invokeLater(new Runnable() { public void run() { if (Running) Indicator.inProgress(null); } });
      }
      try
      {
        Thread.sleep(STEP_INTERVAL);
      }
      catch (InterruptedException e)
      {
        // off() ends the loop
      }
    }
  }
}
