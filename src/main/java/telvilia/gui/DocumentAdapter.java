package telvilia.gui;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import telvilia.ext.Callback;

/**
 * Hands every change of a document to a callback: callback(READY_NOERROR, "insert" / "remove" /
 * "change", the DocumentEvent).
 */
public class DocumentAdapter implements DocumentListener
{
  protected Callback TheCallback;

  public DocumentAdapter(Callback callback)
  {
    TheCallback = callback;
  }

  public void insertUpdate(DocumentEvent e)
  {
    TheCallback.callback(Callback.READY_NOERROR, "insert", e);
  }

  public void removeUpdate(DocumentEvent e)
  {
    TheCallback.callback(Callback.READY_NOERROR, "remove", e);
  }

  public void changedUpdate(DocumentEvent e)
  {
    TheCallback.callback(Callback.READY_NOERROR, "change", e);
  }
}
