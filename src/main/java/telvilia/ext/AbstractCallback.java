package telvilia.ext;

/**
 * Single entry point for notifications; id tells the receiver what info describes.
 */
public interface AbstractCallback {

  /**
   * Fogadja, es kezeli a visszahivast
   * @param id azonosito
   * @param info informacio
   */
  public void callback(int id, java.lang.String info);

}
