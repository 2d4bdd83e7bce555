package telvilia.tsa.base64;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;
import telvilia.tsa.util.IOCallback;

/**
 * A NotifyingInputStream will wrap another InputStream, and trigger a
 * callback _after_ read() returns an EOF condition.
 * NOTE: callbacks will not be triggered for close().
 */
public class NotifyingInputStream
  extends    FilterInputStream
{
  boolean eof = false;

  Vector listeners = new Vector();

  public NotifyingInputStream(InputStream in) {
    super(in);
  }
  public int read(byte[] b, int off, int len) throws IOException {
    // EOF is latched. Later reads return -1 without touching the wrapped stream, so each listener
    // runs at most once.
    if(this.eof) return -1;

    int c = this.in.read(b, off, len);
    if(c == -1) {
      this.eof = true;
      // eof is set first, so an IOException from a listener reaches the caller, later listeners
      // are skipped, and a retry does not notify again.
      this.notifyListeners();
    }
    return c;
  }
  public int read() throws IOException {
    if(this.eof) return -1;
    
    int c = this.in.read();
    if(c == -1) {
      this.eof = true;
      this.notifyListeners();
    }
    return c;
  }
  private void notifyListeners() throws IOException {
    for(final Enumeration en = this.listeners.elements(); en.hasMoreElements(); ) {
      ((IOCallback) en.nextElement()).handle();
    }
  }
  /**
   * A listener added after EOF has been reached is never called.
   */
  public void addListener(IOCallback target) {
    this.listeners.addElement(target);
  }
}
