/*
 * Copies a caller-supplied input stream into a local file as an AbstractOperation, optionally
 * showing progress in the operation's modal dialog. checkParameters requires the stream and file
 * and estimates a missing length; perform sizes a buffer from that length, copies chunk by chunk
 * and closes both streams whatever happens.
 */
package hu.telvilia.cryptosigno.app.common.io;

import hu.telvilia.cryptosigno.api.BadApiUsageException;
import hu.telvilia.cryptosigno.app.common.AbstractOperation;
import hu.telvilia.cryptosigno.app.common.OperationCallback;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.ext.client.AppAssistant;
import telvilia.util.UTIL_;

public class FileSaveOperation extends AbstractOperation
{

  protected static Log LOGGER = LogFactory.getLog ("hu.telvilia.cryptosigno.app.common.io.FileSaveOperation");
  protected File OutputFile;
  protected InputStream InputStream;
  /**
   * Expected byte count, or -1 when unknown; it sets the progress bar maximum and is passed to
   * CreateMaxSizeBuffer.
   */
  protected long InputLength;

  public FileSaveOperation (OperationCallback _callback)
  {
    super (_callback);
    InputStream = null;
    InputLength = - 1;
    OutputFile = null;
  }

  public FileSaveOperation (OperationCallback _callback,
                            InputStream _inputstream,
                            long _inputlength,
                            File _outputfile)
  {
    super (_callback);

    if (_inputstream == null) throw new NullPointerException ("null inputstream");
    if (_outputfile == null) throw new NullPointerException ("null outputfile");

    InputStream = _inputstream;
    InputLength = _inputlength;

    OutputFile = _outputfile;

  }

  public void setInputStream (InputStream _inputstream)
  {
    InputStream = _inputstream;
  }

  public InputStream getInputStream ()
  {
    return InputStream;
  }

  public void setInputLength (long _inputlength)
  {
    InputLength = _inputlength;
  }

  public long getInputLength ()
  {
    return InputLength;
  }

  public void setOutputFile (File _outputfile)
  {
    OutputFile = _outputfile;
  }

  public File getOutputFile ()
  {
    return OutputFile;
  }

  /**
   * available() only counts bytes readable without blocking, so the estimate can be below the real
   * size; if it throws, the length stays -1.
   */
  public void checkParameters () throws BadApiUsageException
  {
    if (OutputFile == null) throw new BadApiUsageException ("getOutputFile() is null");
    if (InputStream == null) throw new BadApiUsageException ("getInputStream() is null");

    // InputLength próbálja beállítani, ha nem ismert
    try
    {
      if (InputLength == - 1) InputLength = InputStream.available ();
    }
    catch (IOException ioe)
    {
    }
  }

  protected void beforeShowGUI ()
  {
    if (withGUI ())
    {
      AppAssistant assistant = ModalDialog.getAssistant ();
      ModalDialog.setTitle (assistant.translateIt ("F\u00e1jl ment\u00e9se"));
      // üres szövegre van szükség
      ModalDialog.setMessage ("");
    }
  }

  protected Object perform () throws IOException
  {
    boolean withgui = withGUI ();

    String result = null;
    String message = null;
    String message2 = null;

    StringBuffer allmessages = new StringBuffer ();

    AppAssistant assistant = null;

    int bytesread = 0;
    long processed = 0;

    if (withgui)
    {
      ModalDialog.setProgressBarIndeterminate (true);

      assistant = ModalDialog.getAssistant ();
      ModalDialog.setTitle (assistant.translateIt ("F\u00e1jl ment\u00e9se"));
    }

    bytesread = 0;
    processed = 0;

    File outputfile = getOutputFile ();
    long maximum = InputLength;

    if (withgui)
    {
      ModalDialog.setMessage (outputfile.getName () + " ...");

      if (maximum != - 1)
      {
        ModalDialog.setProgressBarIndeterminate (false);
        ModalDialog.initProgressBarLong (maximum);
      }
      else
      {
        ModalDialog.setProgressBarIndeterminate (true);
      }
    }

    // The buffer size comes from the inherited CreateMaxSizeBuffer, given the expected length.
    byte[] buffer = CreateMaxSizeBuffer (maximum);

    InputStream is = getInputStream ();

    BufferedInputStream bis = new BufferedInputStream (is);

    // The input is closed also when the output file cannot be created or written.
    try
    {
    FileOutputStream fos = new FileOutputStream (outputfile);
    BufferedOutputStream bos = new BufferedOutputStream (fos);

    // The output file is closed also when reading or writing fails.
    try
    {
    // Reads until end of stream; a read that returns fewer bytes than the buffer holds is written
    // only up to bytesread. Example: 3000 bytes read as 1024, 1024 and 952 move the bar to 1024,
    // 2048 and 3000.
    while ((bytesread = bis.read (buffer)) != - 1)
    {
      bos.write (buffer, 0, bytesread);

      processed += bytesread;
      if (withgui)
      {
        // In GUI mode each chunk waits WITH_GUI_SLEEP_MILLIS before the bar is updated.
        UTIL_.LittleSleep (AbstractOperation.WITH_GUI_SLEEP_MILLIS);
        ModalDialog.setProgressBarValueLong (processed);
      }
    }

    fos.flush ();
    // Closing bos writes its buffered bytes into fos and closes it; the later fos.close then has
    // no effect, as Closeable allows.
    bos.close ();
    }
    finally
    {
      fos.close ();
    }
    }
    finally
    {
      bis.close ();
    }

    return null;

  }

  public void cleanUp (boolean success)
  {
  }

  public String getOperationName ()
  {
    return "FileSaveOperation";
  }

}
