package telvilia.gau;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;

public class SkinPanelFactoryTest
{
    private static void waitForLoader(SkinPanel panel) throws InterruptedException
    {
        for (int i = 0; i < 100 && panel.image == null && panel.errStr.length() == 0; i++) Thread.sleep(50);
    }

    @Test
    public void skinsOfTheBundleAreLoadedFromTheBaseFolder() throws Exception
    {
        File dir = Files.createTempDirectory("skins").toFile();
        ImageIO.write(new BufferedImage(32, 16, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "login.png"));
        SkinPanelFactory.prepare("test", "telvilia.gau.testskins", true, null, dir.getAbsolutePath());

        SkinPanel login = SkinPanelFactory.createSkinPanel("test", "login");
        waitForLoader(login);
        assertEquals("", login.errStr);
        assertEquals(32, login.image.getWidth(null));

        SkinPanel missing = SkinPanelFactory.createSkinPanel("test", "main");
        waitForLoader(missing);
        assertTrue(missing.errStr, missing.errStr.length() > 0);

        SkinPanel unknown = SkinPanelFactory.createSkinPanel("test", "nosuchskin");
        assertNull(unknown.image);
        assertNull(unknown.loaderThread);
    }
}
