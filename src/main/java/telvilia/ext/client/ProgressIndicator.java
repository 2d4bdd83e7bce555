package telvilia.ext.client;

/**
 * Something that shows that a job is going on (e.g. telvilia.gui.ProgressBar).
 */
public interface ProgressIndicator
{
  /** Shows the indicator as running */
  public void showIt();

  /** Shows the indicator as stopped */
  public void hideIt();

  /** One step of the job */
  public void inProgress(Object o);
}
