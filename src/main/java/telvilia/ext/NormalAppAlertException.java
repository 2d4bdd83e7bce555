/*
 * A checked exception that carries only a message, with no cause.
 */
package telvilia.ext;

public class NormalAppAlertException extends Exception{
  public NormalAppAlertException(String message){
    super(message);
  }
}//class NormalAppAlertException
