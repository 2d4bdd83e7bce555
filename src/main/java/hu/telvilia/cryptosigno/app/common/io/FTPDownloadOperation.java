/*
 * Downloads one remote file over FTP into a caller-supplied output stream as an AbstractOperation,
 * optionally driving the operation's modal dialog as a progress display. Remote name, server,
 * credentials and stream come from constructors or setters and are verified by checkParameters.
 * perform then connects, logs in, switches to binary passive mode and calls the FTPC subclass,
 * whose retrieveFile copies the data connection with a fresh CSL listener. CSL feeds running byte
 * counts to the progress bar, which is determinate only when OutputLength is known.
 */
package hu.telvilia.cryptosigno.app.common.io;

import hu.telvilia.cryptosigno.api.BadApiUsageException;
import hu.telvilia.cryptosigno.app.common.AbstractOperation;
import hu.telvilia.cryptosigno.app.common.OperationCallback;

import java.io.BufferedInputStream;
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

public class FTPDownloadOperation extends AbstractOperation
{

  /**
   * FTPClient subclass whose own copy loop reports progress to the owning operation through a CSL
   * created per transfer.
   */
  private static class FTPC extends FTPClient
  {
    private final FTPDownloadOperation owner;

    FTPC (FTPDownloadOperation _owner)
    {
      this.owner = _owner;
      // commons-net 3 leaves the buffer size unset (0); the streams below need the old default
      setBufferSize (Util.DEFAULT_COPY_BUFFER_SIZE);
    }

    /**
     * Overrides the library method so the call in perform goes through __retrieveFile and its
     * progress listener.
     */
    public boolean retrieveFile (String remote, OutputStream local) throws IOException
    {
      return __retrieveFile (remote, local);
    }

    private boolean __storeFile (int command, String remote, InputStream local) throws IOException
    {
      Socket socket;
      if ((socket = _openDataConnection_ (command, remote)) == null) return false;

      OutputStream output = new BufferedOutputStream (socket.getOutputStream (), getBufferSize ());
      try
      {
        Util.copyStream
                (local, output, getBufferSize (),
                 -1,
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

    /**
     * Opens a RETR data connection, returning false if none opens, then copies the socket into
     * local with unknown stream size (-1) and no per-chunk flush. A copy failure closes the
     * socket, ignoring close errors, and rethrows. On success the socket closes and
     * completePendingCommand reads the final reply, whose outcome is returned; local stays open
     * for the caller.
     */
    public boolean __retrieveFile (String remote, OutputStream local) throws IOException
    {
      Socket socket;
      if ((socket = _openDataConnection_ (FTPCommand.RETR, remote)) == null) return false;

      InputStream input = new BufferedInputStream (socket.getInputStream (), getBufferSize ());
      try
      {
        Util.copyStream
                (input, local, getBufferSize (),
                 -1,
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
      socket.close ();

      return completePendingCommand ();
    }

  } // private static class FTPC extends FTPClient

  protected static Log LOGGER = LogFactory.getLog ("hu.telvilia.cryptosigno.app.common.io.FTPDownloadOperation");
  protected String RemoteFileName;
  protected OutputStream OutputStream;
  /**
   * Expected download size in bytes, or -1 when unknown; perform uses it as the progress bar
   * maximum.
   */
  protected long OutputLength;
  protected String Server;
  protected PasswordAuthentication Authentication;

  public FTPDownloadOperation (OperationCallback _callback)
  {
    super (_callback);
    OutputStream = null;
    OutputLength = -1;
    RemoteFileName = null;
    Server = null;
    Authentication = null;
  }

  /**
   * Rejects a null output stream, remote name, server or authentication with NullPointerException;
   * the length stays -1, so the progress bar runs indeterminate.
   */
  public FTPDownloadOperation (OperationCallback _callback,
                               String _remotefilename,
                               OutputStream _outputstream,
                               String _server,
                               PasswordAuthentication _authentication)
  {
    super (_callback);

    if (_outputstream == null) throw new NullPointerException ("null outputstream");
    if (_remotefilename == null) throw new NullPointerException ("null remotefilename");
    if (_server == null) throw new NullPointerException ("null server");
    if (_authentication == null) throw new NullPointerException ("null authentication");

    OutputStream = _outputstream;
    OutputLength = -1;

    RemoteFileName = _remotefilename;
    Server = _server;
    Authentication = _authentication;

  }

  public FTPDownloadOperation (OperationCallback _callback,
                               String _remotefilename,
                               OutputStream _outputstream,
                               String _server,
                               PasswordAuthentication _authentication,
                               long _outputlength)
  {
    this (_callback,
          _remotefilename,
          _outputstream,
          _server,
          _authentication);

    OutputLength = _outputlength;
  }

  public void setOutputStream (OutputStream _outputstream)
  {
    OutputStream = _outputstream;
  }

  public OutputStream getOutputStream ()
  {
    return OutputStream;
  }

  public void setOutputLength (long _outputlength)
  {
    OutputLength = _outputlength;
  }

  public long getOutputLength ()
  {
    return OutputLength;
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
   * Throws BadApiUsageException for the first required parameter found null; OutputLength is
   * optional and not checked.
   */
  public void checkParameters () throws BadApiUsageException
  {
    if (RemoteFileName == null) throw new BadApiUsageException ("getRemoteFileName() is null");
    if (OutputStream == null) throw new BadApiUsageException ("getOutputStream() is null");
    if (RemoteFileName == null) throw new BadApiUsageException ("getRemoteFileName() is null");
    if (Server == null) throw new BadApiUsageException ("getServer() is null");
    if (Authentication == null) throw new BadApiUsageException ("getAuthentication() is null");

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
        ModalDialog.setTitle (assistant.translateIt ("F\u00e1jl let\u00f6lt\u00e9se"));
      }

      if (withgui) ModalDialog.setMessage (assistant.translateIt ("Kapcsol\u00f3d\u00e1s az FTP szerverhez ..."));

      // FTPC is needed rather than a plain FTPClient, since only its retrieveFile drives the CSL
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

      // Binary mode transfers the bytes unchanged; ASCII mode could rewrite line endings.
      ftpc.setFileType (FTP.BINARY_FILE_TYPE);

      // Passive mode makes the client open the data connection to the server, as
      // _openDataConnection_ in FTPC then does.
      ftpc.enterLocalPassiveMode();

      // Letöltes kezdete

      bytesread = 0;
      processed = 0;

      String remotefilename = getRemoteFileName ();
      long maximum = OutputLength;

      if (withgui)
      {
        ModalDialog.setMessage (remotefilename + " ...");

        // Example: with OutputLength 5000 the bar is sized to 5000 and CSL fills it byte by byte;
        // with -1 it stays indeterminate.
        if (maximum != -1)
        {
          ModalDialog.setProgressBarIndeterminate (false);
          ModalDialog.initProgressBarLong (maximum);
        }
        else
        {
          ModalDialog.setProgressBarIndeterminate (true);
        }
      }

      OutputStream os = getOutputStream ();
      // The stream is closed here, since __retrieveFile never closes local.
      boolean retrieved = ftpc.retrieveFile (getRemoteFileName (), os);
      os.close ();

      // False covers both an unopened data connection and a negative final reply; the last reply
      // text goes into the message.
      if (! retrieved)
      {
        throw new IOException ("FTP download failed: " + ftpc.getReplyString ());
      }

      // Letöltés vége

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
    return "FTPDownloadOperation";
  }

  // Updates the progress bar of the operation while the data is copied
  class CSL implements CopyStreamListener
  {
    /**
     * Running byte total for the current transfer; a new CSL per copy makes it start at 0 for each
     * file.
     */
    long Processed;
    int BytesRead;

    CSL ()
    {
      Processed = 0;
      BytesRead = 0;
    }

    /**
     * Left empty; progress is tracked only by the counting overload below.
     */
    public void bytesTransferred (CopyStreamEvent event)
    {
    }

    /**
     * Adds each chunk size to Processed, ignoring totalBytesTransferred and streamSize, and shows
     * it on the bar. Example: chunks of 1024, 1024 and 500 bytes move the bar to 1024, 2048 and
     * 2548.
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
