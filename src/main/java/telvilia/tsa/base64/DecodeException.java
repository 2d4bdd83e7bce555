/*
 * Reports malformed base64 input as an IOException subtype, so ordinary I/O error handling covers
 * it.
 */
package telvilia.tsa.base64;

import java.io.IOException;

public class DecodeException
  extends    IOException
{
  public DecodeException(String msg) {
    super(msg);
  }
}
