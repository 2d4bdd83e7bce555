package hu.telvilia.cryptosigno.app.common.gui;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.junit.Test;

/** FileListInTable (under Xvfb) gives back the files added to it. */
public class FileListInTableTest
{
  @Test(timeout = 60000)
  public void aFileAddedByARelativePathIsGivenBack() throws Exception
  {
    final ViewerTestApp app = new ViewerTestApp();
    try {
      final File relative = new File("pom.xml");
      final FileListInTable[] list = new FileListInTable[1];
      SwingUtilities.invokeAndWait(new Runnable() { public void run() {
        list[0] = new FileListInTable(app);
        list[0].setFiles(new File[] {relative});
      } });
      assertEquals(Arrays.asList(relative), Arrays.asList(list[0].getFiles()));
      assertEquals(relative.length(), list[0].getSizeOfFiles());
    }
    finally {
      app.dispose();
    }
  }
}
