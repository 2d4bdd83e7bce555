/*
 * Shows an image stretched to the component's full size. The image is loaded from a URL on a
 * MultimediaLoaderThread, and the result arrives through the Observer callback. The string and URL
 * constructors start the loader at once, while the Image constructor uses the given image
 * directly. Until an image is present, or after an error, paint clears the area and draws errStr.
 */
package telvilia.gau;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JComponent;

import telvilia.gui.MultimediaLoaderThread;
import telvilia.util.UTIL_;

/**
 * Swing komponens, amely a hatterben betoltott kepet a teljes meretere
 * nyujtva rajzolja ki; hiba eseten a hibauzenetet irja ki.
 */

 public class SkinPanel extends JComponent implements Observer
{
    MultimediaLoaderThread loaderThread;

    URL imageURL = null;
    Image image = null;
    /**
     * An empty string means no error; paint tests only its length.
     */
    String errStr = "";

    public SkinPanel(String filename) {

        try {
            imageURL = new URL(filename);
            loadImage();
        }
        catch (MalformedURLException e) {
            UTIL_. RunError("MalformedURL: "+filename, e);
            errStr = "MalformedURLException: "+filename;
        }
        catch(Exception e) {
            UTIL_. RunError("", e);
            errStr = e.toString()+": "+filename;
        }

    }

    public SkinPanel(URL base, String rel) {

        try {
            imageURL = new URL(base, rel);
            loadImage();
        }
        catch (MalformedURLException e) {
            UTIL_. RunError("MalformedURL: "+base+","+rel, e);
            errStr = "MalformedURLException: "+base+","+rel;
        }
        catch(Exception e) {
            UTIL_.RunError("", e);
            errStr = e.toString()+": "+base+","+rel;
        }
    }

    public SkinPanel(URL url) {
        try {
            imageURL = url;
            loadImage();
        }
        catch(Exception e) {
            UTIL_.RunError("", e);
            errStr = e.toString()+": "+url;
        }
    }

    public SkinPanel(Image theimage) {
        image = theimage;
    }


    private void loadImage() {

        loaderThread = new MultimediaLoaderThread("image", imageURL, this, this);
        loaderThread.start();
    }

    /**
     * On imageLoadingREADY the image is taken from the loader, and on ERROR the observable's
     * object becomes the message. For any message from the observable named "image", the loader is
     * stopped and a repaint is requested.
     */
    public void update(Observable obs, Object message) {
        String name = ((telvilia.ext.Observable)obs).getObservableName();
        String msg = (String)message;

        if (name.equals("image")) {
            if(msg.equals("imageLoadingREADY")) {
                image = loaderThread.getImage();
            }
            else if (msg.equals("ERROR")) {
                errStr = (String)((telvilia.ext.Observable)obs).getObject();
            }
            loaderThread.stop();
            repaint();
        }

    }

    public void paint(Graphics g) {
        // While loading, errStr is empty and image is null, so the area is cleared and an empty
        // string is drawn.
        if (errStr.length() > 0 || image == null) {
            Dimension dim = getSize();
            g.clearRect(0, 0, dim.width, dim.height);
            g.drawString(errStr, 20, 20);
        }

        if(image != null) {
            paint_(g);
        }

        // super.paint runs last, so borders and child components are drawn over the image.
        super.paint(g);
    }

    private void paint_(Graphics g) {
        // The current size is passed as width and height, so the image is scaled to fill; passing
        // this as the observer lets the component repaint as more image data arrives.
        g.drawImage(image, 0, 0, getSize().width, getSize().height, this);
    }
}
