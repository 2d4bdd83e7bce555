/*
 * Loads an image, or checks a sound URL, on a separate thread and reports the result to one
 * Observer through an Observable. The constructor chooses the mode from the type string, start
 * launches a named thread for that mode, and run does the work and sends "imageLoadingREADY",
 * "soundLoadingREADY" or "ERROR". getImage and getSound then supply the media. stop only clears
 * the thread reference, which run checks before doing any work.
 */
package telvilia.gui;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.net.URL;
import java.util.Observer;

import telvilia.ext.Observable;
import telvilia.util.UTIL_;

/**
 * implement thread for loading multimedia
 */
public class MultimediaLoaderThread
       implements Runnable
{
  Image image;
  URL imageURL;
  String soundURLstr;
  /**
   * 1 for image mode, 2 for sound mode, and 0 for any other type string, in which case start
   * launches nothing.
   */
  int NameChanger;
  Component component;
  /**
   * Volatile so that a stop called from another thread is seen by run, which works only while this
   * field still names the running thread.
   */
  volatile Thread PolyThread;
  Observable observable;

  public MultimediaLoaderThread(String type, URL url, Observer obs, Component thecomponent)
  {
    component = thecomponent;
    try
    {
      if(type.equals("image"))
      {
        observable=new Observable("MultimediaLoaderThread","image");
        observable.addObserver(obs);
        imageURL = url;
        NameChanger = 1;
      }
      else if(type.equals("sound"))
      {
        observable=new Observable("MultimediaLoaderThread","sound");
        observable.addObserver(obs);
        soundURLstr = new String(url.toString());
        NameChanger = 2;
      }
    }
    catch(Exception e)
    {UTIL_.RunError("Error loading multimedia:",e);
    observable.somethingHappened("ERROR");
    }
  }

  public void start()
  {
    if(NameChanger == 1)
    {
      PolyThread = new Thread(this,(new StringBuffer()).append(getClass().getName()).append(":image").toString());
      PolyThread.start();
    }
    else
    if(NameChanger == 2)
    {
      PolyThread = new Thread(this,(new StringBuffer()).append(getClass().getName()).append(":sound").toString());
      PolyThread.start();
    }
  }

  public void stop()
  {
    if(PolyThread != null)
      PolyThread = null;
  }

  public void run()
  {
    Thread thisThread;
    thisThread = Thread.currentThread();
    // Skipped if stop, or a later start, has replaced the thread reference before this thread
    // reaches this check.
    if(PolyThread == thisThread && NameChanger == 1 && imageURL != null)
      try
      {
        image = component.getToolkit().getImage(imageURL);
        MediaTracker tracker = new MediaTracker(component);
        tracker.addImage(image, 0);
        // Blocks until the image finishes loading or fails; an interruption lands in the catch.
        tracker.waitForID(0);

        if (tracker.isErrorID(0))                 //in case of incorrect image name
          observable.somethingHappened("ERROR","" + imageURL + " image not found.");
        else
          observable.somethingHappened("imageLoadingREADY");
      }
      catch(Exception e)
      {image = null;
      UTIL_.RunError("Error loading multimedia:",e);
      observable.somethingHappened("ERROR",e.toString());
      }
    if(PolyThread == thisThread && NameChanger == 2 && soundURLstr !=null)
      try
      {
        // only checks that the sound URL is well-formed
        new URL(soundURLstr);
        observable.somethingHappened("soundLoadingREADY");
      }
      catch(Exception e)
      {UTIL_.RunError("Error loading multimedia:",e);
       observable.somethingHappened("ERROR",e.toString());
      }
  }

  public Image getImage()
  {
    return(image);
  }

  /**
   * Builds a new clip from the stored URL on every call; on failure it reports the error and
   * returns null.
   */
  public AudioClip getSound()
  {
    AudioClip sound = null; 
    try{
      URL url = new URL(soundURLstr);
      sound = Applet.newAudioClip(url);
    }
    catch(Exception e)
    {
      UTIL_.RunError("Error loading sound:",e);
    }
    return sound;
  } 
}
