package telvilia.tsa.util;

import java.io.IOException;
import java.util.EventListener;

/**
 * Callback for I/O work.
 */
public interface IOCallback extends EventListener {

  /**
   * This method is invoked as a callback to handle a particular
   * job.
   */
  public void handle() throws IOException; 

}
