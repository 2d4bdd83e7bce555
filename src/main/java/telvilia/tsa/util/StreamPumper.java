package telvilia.tsa.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies all data from an input stream to an output stream.
 * 
 * @see java.lang.Runnable
 */
public class StreamPumper implements Runnable {
  /**
   * One 8 KB buffer per pumper, allocated in the constructor and reused on every read.
   */
  private static final int BUFFER_SIZE = 8192;
  
  private InputStream input;
  private OutputStream output;
  private IOException exception;
  private boolean running = true;
  private boolean closeInput;
  private boolean closeOutput;
  private byte[] buffer;
  
  /**
   * This initiates a new stream pumper.
   * @param in The input stream
   * @param closeInputStream True if the input stream should be closed
   * @param out The output stream
   * @param closeOutputStream True if the output stream should be closed
   */
  public StreamPumper(InputStream in, boolean closeInputStream, OutputStream out, boolean closeOutputStream) {
    input = in;
    output = out;
    setCloseInput(closeInputStream);
    setCloseOutput(closeOutputStream);
    buffer = new byte[BUFFER_SIZE];
  }

  /**
   * This is method initiates the stream pumper.
   * @param input The input stream to the stream pumper
   * @param output The output stream to the stream pumper
   */
  public StreamPumper(InputStream input, OutputStream output) {
    this(input, false, output, false);
  }
  
  /* Suspends the calling thread while pumping is still running. */
  public synchronized void pause() {
    // Blocks the caller until pump finishes and wakes it. An interrupt ends the wait early and is
    // kept on the thread.
    while (running) {
      try {
        wait();
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
        return;
      }
    }
  }
  
  /** 
   * Sets whether the input stream is closed after pumping.
   * @param value Flag to indicate if input stream will be closed.
   */
  public void setCloseInput(boolean value) {
    closeInput = value;
  }
  
  /**
   * Sets whether the output stream is closed after pumping.
   * @param value Flag to indicate if output stream will be closed.
   */
  public void setCloseOutput(boolean value) {
    closeOutput = value;
  }
  
  /* Pumps the stream; exceptions are kept for getException(). */
  public void run() {
    // The exception is dropped here; callers read it with getException().
    try {
      pump();
    } catch (IOException ex) {}
  }
  
  /**
   * This method indicates if the a stream is running.
   * @return Boolean value indicating if a stream is running
   */
  public boolean isRunning() {
    return running;
  }
  
  /**
   * Records the first exception that occurred.
   * @param exception The IOException
   */

  private void recordException(IOException exception) {
    if (this.exception == null) {
      this.exception = exception;
    }
  }

  /** 
   * This retrieves a reference to any IO exception.
   * @return -  An IOException
   */

  public IOException getException() {
    return exception;
  }

  /** pumps the input stream into the output stream.
    * 
    * @throws IOException
    */

  public void pump() throws IOException {
    // Pumping happens once. After completion running is false and later calls return without
    // reading.
    if (!running) {
      return;
    }
                                                                                  
    int r = 0;
    
    try {
      // Loops until read returns -1. A zero-byte read writes nothing.
      while ((r = input.read(buffer)) != -1) {
        output.write(buffer, 0, r);
      }
    } catch (EOFException ex) {
    } catch (IOException ex) {
      recordException(ex);
    }
    // Closing also happens after a read or write error, because the catch above absorbed it.
    if (closeInput) {
      closeStream(input);
    }
    if (closeOutput) {
      closeStream(output);
    }
    // running is cleared under the monitor of pause, so a paused thread is either woken here or
    // sees running false and does not wait.
    synchronized (this) {
      running = false;
      notifyAll();
    }
    // Only the first recorded exception is thrown. A close failure after a read failure is not
    // reported.
    if (getException() != null) {
      throw getException();
    }
  }

  /** 
   * This closes the stream.
   * @param stm - The stream
   */
  
  private void closeStream(Object stm) {
    try {
      if (stm instanceof InputStream) {
        ((InputStream) stm).close();
      }
      if (stm instanceof OutputStream) {
        ((OutputStream) stm).close();
      }
    } catch (IOException ex) {
      recordException(ex);
    }
  }
 
  /**
   * This clears any exceptions.
   */
  private void clearException() {
    exception = null;
  }
  
}
