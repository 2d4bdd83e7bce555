package telvilia.ext;

public interface Callback extends AbstractCallback{

  /**
   * These are values for the id argument of callback.
   */
  public static final int READY_NOERROR = 0;
  public static final int ERROR = 1;
  public static final int STEP_FINISHED = 2;
  public static final int START_REQUEST = 3;
  public static final int SPECIAL_COMMAND = 9999;
  public static final int INTERACTIVE_SERVICE = 8000;
  
  /**
   * These are delivery modes; they reuse 0 and 1, so never compare them with id values.
   */
  public static final int CALLBACK_STEP_BY_STEP = 0;
  public static final int CALLBACK_ON_END = 1;

  /**
   * Fogadja, es kezeli a visszahivast
   * @param id azonosito
   * @param info informacio
   */
  public void callback(int id, java.lang.String info);

  /**
   * Fogadja, es kezeli a visszahivast
   * @param id azonosito
   * @param info informacio
   * @param xtra extra info
   */
  public void callback(int id, java.lang.String info, Object xtra);

}
