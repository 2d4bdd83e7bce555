/*
 * Contract for objects switched between active and passive states, where either switch may fail
 * with any exception.
 */
package telvilia.ext;

public interface Activable {

  public void activate() throws java.lang.Exception;

  public void passivate() throws java.lang.Exception;

  public boolean isActive();
}
