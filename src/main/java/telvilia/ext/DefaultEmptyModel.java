/*
 * AbstractModel that starts out empty and gets a generated name unless the caller supplies one.
 */
package telvilia.ext;

public class DefaultEmptyModel implements AbstractModel{

  /**
   * Shared by all instances and incremented only by the no-arg constructor, so default names run
   * DefaultEmptyModel1, DefaultEmptyModel2, and so on.
   */
  private static int NO = 0;

  private String Name;
  private boolean IsEmpty;

  public DefaultEmptyModel() {
      super();
      NO++;
      Name = new String(("DefaultEmptyModel" + NO));
      IsEmpty = true;
  }

  public DefaultEmptyModel(String name) {
      super();
      Name = new String( name);
      IsEmpty = true;
  }

  public void setName(java.lang.String name) {
      Name = name;
  }
  
  public java.lang.String getName() {   
     return Name; 
  }
  
  public synchronized void isEmpty(boolean isempty) {
      IsEmpty = isempty;
  }

  public synchronized boolean isEmpty() {
      return IsEmpty;
  }

}
