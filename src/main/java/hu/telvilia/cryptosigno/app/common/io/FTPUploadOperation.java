/*
 * Uploads one caller-supplied input stream to a remote file over FTP as an AbstractOperation,
 * optionally showing progress in the operation's modal dialog. Stream, remote name, server and
 * credentials come from constructors or setters; checkParameters verifies them and estimates a
 * missing length. perform connects, logs in, switches to binary passive mode and calls the FTPC
 * subclass, whose storeFile copies the stream into the data connection with a fresh CSL listener
 * reporting byte counts. The input stream is closed by perform whether or not the upload succeeds.
 */
package hu.telvilia.cryptosigno.app.common.io;

import hu.telvilia.cryptosigno.api.BadApiUsageException;
import hu.telvilia.cryptosigno.app.common.AbstractOperation;
import hu.telvilia.cryptosigno.app.common.OperationCallback;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.PasswordAuthentication;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPCommand;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamListener;
import org.apache.commons.net.io.Util;

import telvilia.ext.client.AppAssistant;

public class FTPUploadOperation extends AbstractOperation
{

  /**
   * FTPClient subclass whose own copy loop reports upload progress to the owning operation through
   * a CSL created per transfer.
   */
  private static class FTPC extends FTPClient
  {
    private final FTPUploadOperation owner;

    FTPC (FTPUploadOperation _owner)
    {
      this.owner = _owner;
      // commons-net 3 leaves the buffer size unset (0); the streams below need the old default
      setBufferSize (Util.DEFAULT_COPY_BUFFER_SIZE);
    }

    /**
     * Overrides the library method so the call in perform goes through __storeFile with the STOR
     * command and the progress listener.
     */
    public boolean storeFile (String remote, InputStream local) throws IOException
    {
      return __storeFile (FTPCommand.STOR, remote, local);
    }

    /**
     * Opens a data connection for command, returning false if none opens, then copies local into a
     * buffered socket stream with unknown size (-1) and no per-chunk flush. A copy failure closes
     * the socket, ignoring close errors, and rethrows. On success output is closed before the
     * socket so its buffered bytes are written first; completePendingCommand then reads the final
     * reply, whose outcome is returned. local is never closed here.
     */
    private boolean __storeFile (int command, String remote, InputStream local) throws IOException
    {
      Socket socket;
      if ((socket = _openDataConnection_ (command, remote)) == null) return false;

      OutputStream output = new BufferedOutputStream (socket.getOutputStream (), getBufferSize ());
      try
      {
        Util.copyStream
                (local, output, getBufferSize (),
                 - 1,
                 owner.new CSL (),
                 false);
      }
      catch (IOException e)
      {
        try
        {
          socket.close ();
        }
        catch (IOException f)
        {
        }
        throw e;
      }

      output.close ();
      socket.close ();

      return completePendingCommand ();
    }

  } // private static class FTPC extends FTPClient

  protected static Log LOGGER = LogFactory.getLog ("hu.telvilia.cryptosigno.app.common.io.FTPUploadOperation");
  protected String RemoteFileName;
  protected InputStream InputStream;
  /**
   * Expected upload size in bytes, or -1 when unknown; it becomes the progress bar maximum.
   */
  protected long InputLength;
  protected String Server;
  protected PasswordAuthentication Authentication;

  public FTPUploadOperation (OperationCallback _callback)
  {
    super (_callback);
    InputStream = null;
    InputLength = - 1;
    RemoteFileName = null;
    Server = null;
    Authentication = null;
  }

  /**
   * Unlike the download operation, the stream comes before the remote name. Null stream, remote
   * name, server or authentication raise NullPointerException; the length stays -1 until set or
   * estimated in checkParameters.
   */
  public FTPUploadOperation (OperationCallback _callback,
                             InputStream _inputstream,
                             String _remotefilename,
                             String _server,
                             PasswordAuthentication _authentication)
  {
    super (_callback);

    if (_inputstream == null) throw new NullPointerException ("null inputstream");
    if (_remotefilename == null) throw new NullPointerException ("null remotefilename");
    if (_server == null) throw new NullPointerException ("null server");
    if (_authentication == null) throw new NullPointerException ("null authentication");

    InputStream = _inputstream;
    InputLength = - 1;

    RemoteFileName = _remotefilename;
    Server = _server;
    Authentication = _authentication;

  }

  public FTPUploadOperation (OperationCallback _callback,
                             InputStream _inputstream,
                             String _remotefilename,
                             String _server,
                             PasswordAuthentication _authentication,
                             long _inputlength)
  {
    this (_callback,
          _inputstream,
          _remotefilename,
          _server,
          _authentication);

    InputLength = _inputlength;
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

  public void setRemoteFileName (String _remotefilename)
  {
    RemoteFileName = _remotefilename;
  }

  public String getRemoteFileName ()
  {
    return RemoteFileName;
  }

  public void setServer (String _server)
  {
    Server = _server;
  }

  public String getServer ()
  {
    return Server;
  }

  public void setAuthentication (PasswordAuthentication _authentication)
  {
    Authentication = _authentication;
  }

  public PasswordAuthentication getAuthentication ()
  {
    return Authentication;
  }

  /**
   * Throws BadApiUsageException for the first required parameter found null, then fills a -1
   * length from available().
   */
  public void checkParameters () throws BadApiUsageException
  {
    if (RemoteFileName == null) throw new BadApiUsageException ("getRemoteFileName() is null");
    if (InputStream == null) throw new BadApiUsageException ("getInputStream() is null");
    if (RemoteFileName == null) throw new BadApiUsageException ("getRemoteFileName() is null");
    if (Server == null) throw new BadApiUsageException ("getServer() is null");
    if (Authentication == null) throw new BadApiUsageException ("getAuthentication() is null");

    // InputLength próbálja beállítani, ha nem ismert
    try
    {
      // available() only counts bytes readable without blocking, so for a network or piped stream
      // it can be below the real size, even 0. If it throws, the length stays -1 and the bar stays
      // indeterminate.
      if (InputLength == - 1) InputLength = InputStream.available ();
    }
    catch (IOException ioe)
    {
    }

  }

  /**
   * Always returns null; failures surface as IOException. A client still connected on exit is
   * closed in the finally block, which swallows its own errors so the original exception
   * propagates.
   */
  protected Object perform () throws IOException
  {
    boolean withgui = withGUI ();

    String result = null;
    String message = null;
    String message2 = null;

    StringBuffer allmessages = new StringBuffer ();

    FTPClient ftpc = null;

    try
    {
      AppAssistant assistant = null;

      int bytesread = 0;
      long processed = 0;

      if (withgui)
      {
        ModalDialog.setProgressBarIndeterminate (true);

        assistant = ModalDialog.getAssistant ();
        ModalDialog.setTitle (assistant.translateIt ("F\u00e1jl felt\u00f6lt\u00e9se"));
      }

      if (withgui) ModalDialog.setMessage (assistant.translateIt ("Kapcsol\u00f3d\u00e1s az FTP szerverhez ..."));

      // FTPC is needed rather than a plain FTPClient, since only its storeFile drives the CSL
      // progress listener.
      ftpc = new FTPC (this);

      ftpc.addProtocolCommandListener (new ProtocolCommandListener()
      {
        public void protocolCommandSent (ProtocolCommandEvent event)
        {
          LOGGER.debug (event.getMessage ());
        }

        public void protocolReplyReceived (ProtocolCommandEvent event)
        {
          LOGGER.debug (event.getMessage ());
        }

      });

      ftpc.connect (getServer ());

      int replycode = ftpc.getReplyCode ();
      // A refused connect still leaves the socket open, so it is disconnected here; nulling ftpc
      // keeps the finally block from closing it again.
      if (! FTPReply.isPositiveCompletion (replycode))
      {
        ftpc.disconnect ();
        ftpc = null;

        throw new IOException ("FTP server refused the connection");
      }

      if (withgui)
      {
        // getSystemName asks the server for its system type; the title falls back to a generic
        // text when it yields null.
        String servername = ftpc.getSystemName ();
        if (servername != null)
        {
          ModalDialog.setTitle (assistant.translateIt ("Kapcsol\u00f3dva a(z) {0} szerverhez", new Object [] {servername}));
        }
        else
        {
          ModalDialog.setTitle (assistant.translateIt ("Kapcsol\u00f3dva az ftp szerverhez"));
        }
      }

      if (withgui) ModalDialog.setMessage (assistant.translateIt ("Bejelentkez\u00e9s ..."));

      String username = getAuthentication ().getUserName ();
      String password = new String (getAuthentication ().getPassword ());

      // A rejected login ends the session with logout before the failure is reported.
      if (! ftpc.login (username, password))
      {
        ftpc.logout ();

        throw new IOException ("Bad username or password");
      }

      // Binary mode sends the bytes unchanged; ASCII mode could rewrite line endings.
      ftpc.setFileType (FTP.BINARY_FILE_TYPE);

      // Passive mode makes the client open the data connection to the server, as
      // _openDataConnection_ in FTPC then does.
      ftpc.enterLocalPassiveMode();

      // Feltöltes kezdete

      bytesread = 0;
      processed = 0;

      String remotefilename = getRemoteFileName ();
      long maximum = InputLength;

      if (withgui)
      {
        ModalDialog.setMessage (remotefilename + " ...");

        // Example: an InputLength of 8192 from available() sizes the bar to 8192, and CSL fills it
        // as chunks are sent.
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

      InputStream is = getInputStream ();
      boolean stored;
      // The finally closes the input even when storeFile throws, since __storeFile never closes
      // it.
      try
      {
        stored = ftpc.storeFile (getRemoteFileName (), is);
      }
      finally
      {
        is.close ();
      }
      // False covers both an unopened data connection and a negative final reply from the server.
      if (! stored) throw new IOException ("FTP server did not store the file");

      // Feltöltés vége

      ftpc.logout ();

      ftpc.disconnect ();
      ftpc = null;

    }
    finally
    {
      // Reached with a live connection only after an exception; logout and disconnect are wrapped
      // separately so disconnect still runs if logout fails.
      if (ftpc != null &&
          ftpc.isConnected ())
      {
        try
        {
          ftpc.logout ();
        }
        catch (IOException ioe)
        {
        }

        try
        {
          ftpc.disconnect ();
        }
        catch (IOException ioe)
        {
        }
      }
    }

    return null;

  }

  public void cleanUp (boolean success)
  {
  }

  public String getOperationName ()
  {
    return "FTPUploadOperation";
  }

  // Updates the progress bar of the operation while the data is copied
  class CSL implements CopyStreamListener
  {
    /**
     * Running byte total for the current upload; a new CSL per copy makes it start at 0 for each
     * file.
     */
    long Processed;
    int BytesRead;

    CSL ()
    {
      Processed = 0;
      BytesRead = 0;
    }

    public void bytesTransferred (CopyStreamEvent event)
    {
    }

    /**
     * Adds each chunk size to Processed, ignoring totalBytesTransferred and streamSize, and shows
     * it on the bar. Example: chunks of 4096 and 100 bytes move it to 4096 and 4196.
     */
    public void bytesTransferred (long totalBytesTransferred,
                                  int bytesTransferred,
                                  long streamSize)
    {
      boolean withgui = withGUI ();

      // kalkuláljuk ki magunknak ezt a szart
      BytesRead = bytesTransferred;
      Processed += BytesRead;

      if (withgui)
      {
        ModalDialog.setProgressBarValueLong (Processed);
      }
    }

  }

}
