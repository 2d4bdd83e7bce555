/*
 * Contract for a named model that carries an empty flag, written through isEmpty(boolean) and read
 * through isEmpty().
 */
package telvilia.ext;

public interface AbstractModel {

  public void setName(java.lang.String name);
  
  public java.lang.String getName();
  
  public void isEmpty(boolean isempty);

  public boolean isEmpty();
}
