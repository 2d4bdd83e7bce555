/*
 * Shows one image and plays one audio clip for a Swing panel, each given by URL. setImageURL
 * stores the URL and starts a MultimediaLoaderThread, whose messages arrive in update; update
 * takes the loaded image or the error text and repaints. paintComponent then draws either the
 * image, sized by resizeType and dim, or errStr. setSoundURL plays the clip at once through
 * playSound, and later mouse events replay, loop or stop it depending on soundPlayType. errStr is
 * shared by image and sound: a failure in either hides the image until a later setter clears it.
 */
package telvilia.gui;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Rectangle2D;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Observable;
import java.util.Observer;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import telvilia.util.UTIL_;

/***************************************************************************

	Public class:
		MultimediaPanel


	Public methods:
		public MultimediaPanel();
		public MultimediaPanel(Color);
		public MultimediaPanel(String);

		public void setImageURL(String);
		public void setImageURL(URL,String);
		public void setImageURL(URL);

		public void update(Observable,Object);

		public void setSoundURL(String);
		public void setSoundURL(URL,String);
		public void setSoundURL(URL);

		public Image getImage();
		public void setImage(Image);

		public void paintComponent(Graphics);

		public void setPlayType(int);
		public void setResizeType(int);

		public void setDimension(int,int);
		public void setDimension(Dimension);

		public String getError();

		public void playSound();

		public String toString();

		public Dimension getImageSize();

***************************************************************************/
public class MultimediaPanel extends JPanel implements Observer, MouseListener{

	//Application foreground and background colors.
	private static Color abgcolor;
	private static Color afgcolor;

	/**
	 * Only the most recently started loader's messages are accepted in update, and loader stops
	 * the previous one before replacing it.
	 */
	MultimediaLoaderThread loaderThread;

	URL imageURL;
	URL soundURL;
	Image image;
	AudioClip sound;
	
	/**
	 * 0 stretches the image over the whole panel, 1 draws it at dim centred, and 2 draws it
	 * unscaled at the origin; any other value paints only the background.
	 */
	int resizeType;
	Dimension dim;
	/**
	 * In mode 0 the clip plays once on setSoundURL and on mouse entry, and stops on exit. In mode
	 * 1 it loops and a click toggles the loop. Other values play nothing.
	 */
	int soundPlayType;

	/**
	 * Set only by loop and cleared only by stop, so a clip started by play() in mode 0 leaves it
	 * false; mouseClicked reads it to choose between stop and loop.
	 */
	boolean IsPlayingSoundNow;

	/**
	 * A non-empty value makes paintComponent show this text instead of the image; the image and
	 * sound setters reset it to empty and write to it on failure.
	 */
	String errStr = new String();

	static {
		// Runs once at class load, so the static colours are set before any panel is built;
		// updateUI refreshes them when the look and feel changes.
		forUpdateUI();
	}

	public MultimediaPanel(){
		// false turns off double buffering for this panel.
		super(false);
		resizeType=0;
		soundPlayType=0;
		dim = new Dimension();
		imageURL=null;
		image=null;
		soundURL=null;
		sound=null;
		errStr="";
		IsPlayingSoundNow=false;
		// The panel listens to its own mouse events to drive sound playback.
		addMouseListener(this);
	}

	public MultimediaPanel(Color bg){
		this();
		setBackground(bg);
	}

	public MultimediaPanel(String name){
		this();
		setImageURL(name);
	}

	public void setImageURL(String name){
		// Clearing image and errStr first makes the panel paint blank until the loader reports. A
		// malformed name leaves imageURL null and puts the message in errStr, so the message is
		// painted instead.
		imageURL=null;
		image=null;
		errStr="";
		try {
			imageURL = new URL(name);
			loader("image");
		} catch (MalformedURLException e) {
			UTIL_.RunError("MalformedURL: "+name, e);
			errStr = "MalformedURLException: "+name;
		}
		catch(Exception e){
			UTIL_.RunError("", e);
			errStr = e.toString()+": "+name;
		}
	}

	public void setImageURL(URL context, String spec){
		imageURL=null;
		image=null;
		errStr="";
		try {
			// spec is resolved relative to context as java.net.URL does, so a relative path needs
			// a base URL.
			imageURL = new URL(context, spec);
			loader("image");
		} catch (MalformedURLException e) {
			UTIL_.RunError("MalformedURL: "+context+","+spec, e);
			errStr = "MalformedURLException: "+context+","+spec;
		}
		catch(Exception e){
			UTIL_.RunError("", e);
			errStr = e.toString()+": "+context+","+spec;
		}
	}

	public void setImageURL(URL url){
		imageURL=null;
		image=null;
		errStr="";
		try{
			// A null url starts no loader, which leaves the panel with no image and no error.
			imageURL=url;
			loader("image");
		}
		catch(Exception e){
			UTIL_.RunError("", e);
			errStr = e.toString()+": "+url;
		}
	}

	/**
	 * src must be a telvilia.ext.Observable and arg a String, or the casts throw. Only the source
	 * named "image" is handled, and only from the current loader, which is stopped after any
	 * message from it.
	 */
	public void update(Observable src, Object arg) {
		String name=((telvilia.ext.Observable)src).getObservableName();
		String msg=(String)arg;

		if(name.equals("image") && src==loaderThread.observable){
			if(msg.equals("imageLoadingREADY")){
				image=loaderThread.getImage();
			}
			else if(msg.equals("ERROR")){
				// The ERROR text is the observable's attached object and must be a String; any
				// non-empty value makes paintComponent show it instead of an image.
				errStr=(String)((telvilia.ext.Observable)src).getObject();
			}
			// Any other message also reaches this point: image and errStr stay as they were, but
			// the loader is still stopped and the panel repainted.
			loaderThread.stop();
			repaint();
		}
	}

	private void loader(String observableName){
		// Only the "image" name is acted on, and a null URL starts nothing.
		if(observableName.equals("image") && imageURL!=null){
			if(loaderThread!=null){
				// The old loader is stopped before loaderThread is replaced; after that, update
				// ignores it anyway because its observable no longer matches.
				loaderThread.stop();
			}
			// The panel itself is passed to the loader twice, and update is where the loader's
			// messages arrive.
			loaderThread=new MultimediaLoaderThread(observableName,imageURL,this,this);
			loaderThread.start();
		}
	}

	/**
	 * The clip plays straight away through playSound, so setPlayType must be called first for the
	 * chosen mode to apply to this first playback. A failure is recorded in errStr, which also
	 * hides the image.
	 */
	public synchronized void setSoundURL(String name){
		soundURL=null;
		sound=null;
		errStr="";
		try {
			soundURL = new URL(name);
			playSound();
		} catch (MalformedURLException e) {
			UTIL_.RunError("MalformedURL: "+name, e);
			errStr = "MalformedURLException: "+name;
		}
		catch(Exception e){
			UTIL_.RunError("", e);
			errStr = e.toString()+": "+name;
		}
	}

	public synchronized void setSoundURL(URL context, String spec){
		soundURL=null;
		sound=null;
		errStr="";
		try {
			soundURL = new URL(context, spec);
			playSound();
		} catch (MalformedURLException e) {
			UTIL_.RunError("MalformedURL: "+context+","+spec, e);
			errStr = "MalformedURLException: "+context+","+spec;
		}
		catch(Exception e){
			UTIL_.RunError("", e);
			errStr = e.toString()+": "+context+","+spec;
		}
	}

	public synchronized void setSoundURL(URL url){
		soundURL=null;
		sound=null;
		errStr="";
		try{
			soundURL=url;
			playSound();
		}
		catch(Exception e){
			UTIL_.RunError("", e);
			errStr = e.toString()+": "+url;
		}
	}

	/**
	 * Sets the image without a URL, leaving imageURL and errStr as they were, so an earlier error
	 * still hides this image.
	 */
	public void setImage(Image img){
		image=img;
		repaint();
	}

	public Image getImage(){
		return image;
	}

	/**
	 * Each call builds a new ImageIcon around the current image and reads its size from it.
	 */
	public Dimension getImageSize(){
		int w=-1;
		int h=-1;
		try{
			ImageIcon imgicon=new ImageIcon(getImage());
			w=imgicon.getIconWidth();
			h=imgicon.getIconHeight();
		}
		catch(Exception e){
			//No action. Return -1.
		}

		return new Dimension(w,h);
	}

	public void paintComponent(Graphics g){
		Graphics2D g2=(Graphics2D)g;

		//FILL BACKGROUND.
		Dimension d = getSize();
		Rectangle2D.Float rect=new Rectangle2D.Float(0.0f,0.0f,d.width,d.height);
		g2.setBackground(getBackground());
		// Clearing with the component background first means modes 1 and 2 leave any uncovered
		// area in that colour.
		g2.clearRect(0,0,d.width,d.height);

		// With no image and no error this draws an empty string, so the panel stays blank while an
		// image loads.
		if(errStr.length()<=0 && image!=null){
			if(resizeType==0){
				//As large as possible.
				g2.drawImage(image,0,0,getSize().width,getSize().height,this);
			}
			else if(resizeType==1){
				//As user defined, centered.
				int x=getSize().width/2-dim.width/2;
				// Integer halves centre the image: a 400x300 panel with dim 200x100 gives x=100,
				// y=100. If dim is larger than the panel, the offsets go negative and the image is
				// clipped.
				int y=getSize().height/2-dim.height/2;

				int w=dim.width;
				int h=dim.height;

				g2.drawImage(image,x,y,w,h,this);
			}
			else if(resizeType==2){
				//As raw. No resizing.
				g2.drawImage(image,0,0,null);
			}
		}
		else{
			//Error string.
			g2.drawString(errStr,20,20);
		}
	}

	/**
	 * Clears the area and draws the error text, then draws the image through paint_. Unlike
	 * paintComponent, it draws the image even when errStr is set, on top of the text.
	 */
	public void old_paint(Graphics g){
		//FILL BACKGROUND.
		if (errStr.length() > 0 || image==null){
			//FILL ENTIRE SPACE.
			Dimension dim = getSize();
			g.clearRect(0,0,dim.width,dim.height);

			// Print error.
			g.drawString(errStr,20,20);
		}

		if(image!=null){
			paint_(g);
		}
	}

	/**
	 * Uses the same resizeType rules as paintComponent but does not clear the background first.
	 */
	private void paint_(Graphics g){
		int x,y;

		if(resizeType==0){
			//As large as possible.
			g.drawImage(image,0,0,getSize().width,getSize().height,this);
		}
		else if(resizeType==1){
			//As user defined, centered.
			x=getSize().width/2-dim.width/2;
			y=getSize().height/2-dim.height/2;
			int w=dim.width;
			int h=dim.height;

			g.drawImage(image,x,y,w,h,this);
		}
		else if(resizeType==2){
			//As raw. No resizing.
			g.drawImage(image,0,0,null);
		}
	}

	public void setDimension(int w, int h){
		// Copies the values into the existing dim, so the caller's Dimension is not kept. No
		// repaint is requested, so the change shows on the next paint with resizeType 1.
		dim.width=w;
		dim.height=h;
	}

	public void setDimension(Dimension d){
		dim.width=d.width;
		dim.height=d.height;
	}

	public void setResizeType(int i){
		resizeType=i;
	}

	public void setPlayType(int i){
		soundPlayType=i;
	}

	public String getError(){
		return errStr;
	}

	public void playSound(){
		// Mode 0 plays once and mode 1 loops; any other mode plays nothing.
		if(soundPlayType==0){
			play();
		}
		else if(soundPlayType==1){
			loop();
		}
	}

	public void play(){
		// getSound reloads the clip from soundURL on every call and stops the previous one, so
		// each play starts from the beginning.
		AudioClip sou=getSound();
		if(sou!=null){
			sou.play();
		}
	}

	public void loop(){
		AudioClip sou=getSound();
		if(sou!=null){
			sou.loop();
			IsPlayingSoundNow = true;
		}
	}

	public synchronized AudioClip getSound(){
		// The previous clip is stopped before a new one replaces it, so earlier playback does not
		// keep running unreferenced.
		if(sound!=null){
			sound.stop();
			sound=null;
		}
		
		try{
			if(soundURL!=null){
				//Completely clear sound.
				String s=new String(soundURL.toString());
				URL url=new URL(s);
				sound=Applet.newAudioClip(url);
			}
			else{
				sound=null;
			}
		}
		catch(Exception e){
			// On failure sound stays null, since it was cleared above, and the caller plays
			// nothing.
			UTIL_.RunError("Error loading sound:",e);
		}

		return sound;
	}

	/**
	 * Stops the current clip without discarding it; the next play or loop still reloads it from
	 * soundURL.
	 */
	public synchronized void stop(){
		if(sound!=null){
			sound.stop();
			IsPlayingSoundNow = false;
		}
	}

	public void mouseClicked(MouseEvent m){
		// In loop mode a click toggles playback: it stops a running loop, or otherwise starts a
		// new loop from a freshly loaded clip.
		if(soundPlayType == 1){
			if(IsPlayingSoundNow){
				stop();
			}
			else{
				loop();
			}
		}
	}

    public void mousePressed(MouseEvent m) {
    }
    public void mouseReleased(MouseEvent m) {
    }
    public void mouseEntered(MouseEvent m) {
		// In play-once mode, entering the panel replays the clip and leaving it stops the clip.
		if(soundPlayType==0){
			play();
		}
    }
    public void mouseExited(MouseEvent m) {
		if(soundPlayType==0){
			stop();
		}
    }

	public String toString(){
		// Reports both URLs; one that is not set appears as null.
		StringBuffer sb = new StringBuffer();
		sb.append("{telvilia.ext.MultimediaPanel: image=");
		sb.append(imageURL);
		sb.append(",sound=");
		sb.append(soundURL);
		sb.append("}");

		return sb.toString();
	}

	//UI INTERFACE FOR POPUPS.
    public void updateUI() {
		// The static colours are refreshed before Swing reinstalls this panel's UI delegate.
		forUpdateUI();
		super.updateUI();
    }

	private static void forUpdateUI(){
		// The colours are read from a new JLabel so that they follow the current look and feel.
		JLabel f = new JLabel();
		abgcolor = f.getForeground();
		afgcolor = f.getBackground();
	}
}
