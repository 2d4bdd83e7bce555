package telvilia.gui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JProgressBar;

import telvilia.ext.client.ProgressIndicator;
import telvilia.ext.client.SwingHelper;

/*
 * <div>A Progress bar is a visual indication to the user that a process is running. As the real
 * progression of the process is usually not known, the bar is pushed forward on every progress step
 * even though it doesnt give true indication of the process progression.
 */
public class ProgressBar extends JProgressBar implements ProgressIndicator
	{
	public static final int MODE_THITHER = 0;
	public static final int MODE_BACK_AND_FORTH = 1;
	public static final int ALWAYS_VISIBLE = 0;
	public static final int PROGRESS_VISIBLE = 1;
	int Mode;
	int Visibility;
	int IX;
	/**
	 * A step of 3 does not divide 100, so the value reaches exactly 100 only through the clamp in
	 * inProgress.
	 */
	int STEP = 3;
	boolean DirectionFlag;
	JPanel HolderPanel;
	Object LayoutConstraint;
	Color FgColorStopped;
	Color BgColorStopped;
	Color FgColorRunning = GUI_.FG_GUI_PROGRESSBAR_STARTED;


	/**
	 * creates a progressBar ready for use
	 */
	public ProgressBar()
		{
		Mode = MODE_BACK_AND_FORTH;
		Visibility = ALWAYS_VISIBLE;
		IX = 0;
		DirectionFlag = true;
		FgColorRunning = GUI_.FG_GUI_PROGRESSBAR_STARTED;
		}
		

	/**
	 * set the mode of progress. this instruct the progress bar if it should fill the progress
	 * bar for every step or move back and forth.
	 *
	 * @param newmode the new mode, either MODE_THITHER or MODE_BACK_AND_FORTH
	 */
	public void setMode( int newmode )
		{
		Mode = newmode;
		}
		
		
	/**
	 * set the Foreground Color for Running progress Bar
	 *
	 * @param c the new color to use for the Progressbar foreground
	 */
	public void setRunningFgColor( Color c )
		{
		FgColorRunning = c;
		}
		
		
	/**
	 * sets the foreground color to the default color for starting progress Bar
	 */
	public void resetRunningFgColor()
		{
		FgColorRunning = GUI_.FG_GUI_PROGRESSBAR_STARTED;
		}
		

	/**
	 * sets the visibility mode for this progress bar. There are two possibilities,
	 * either the progress bar should always be visible or only when progress is
	 * active. Having the progress bar visible only while progression is active
	 * prevents the progress bar from taking screen space when not used.
	 *
	 * @param newvis the new visibility mode, either ALWAYS_VISIBLE or PROGRESS_VISIBLE
	 */
	public void setVisibility( int newvis )
		{
		Visibility = newvis;
		}
		
		
	/**
	 * set the parent holder panel for this progress bar, adds the bar to it and hides
	 * the bar. The parent container panel should have a layout which can
	 * expand the progress bar horizontally.
	 *
	 * @param possibleholder the parent container, must be a JPanel
	 * @param progressbarconst the layout constraint used to add the bar to the holder
	 */
	public void setHolderPanel( Container possibleholder, Object progressbarconst )
		{
		// The holder must be a JPanel; any other Container fails this cast.
		HolderPanel = (JPanel)possibleholder;
		HolderPanel.setOpaque( false );
		LayoutConstraint = progressbarconst;
		HolderPanel.add( this, LayoutConstraint );
		Dimension d = getActualSize();
		// Keeps the preferred width but fixes the height at 10 pixels.
		d.height = GUI_.GUI_PROGRESSBAR_DEFAULT_HEIGHT;
		setNewSize( d );
		
		BgColorStopped = possibleholder.getBackground();
		// Both stopped colours equal the holder background, so a stopped bar blends into its
		// holder while still taking its space.
		FgColorStopped = possibleholder.getBackground();

		setForeground( FgColorStopped );
		setBackground( BgColorStopped );
		hideIt();
		}


	/**
	 * shows the progresses bar by setting a different (running) color for the bar, and
	 * optionally (if Visibility is PROGRESS_VISIBLE) it will also turn visibility on and force
	 * a repaint of the containing HolderPanel
	 */
	public void showIt()
		{
		setBackground( BgColorStopped );
		setForeground( FgColorRunning );
		
		// PROGRESS_VISIBLE needs setHolderPanel called first, since HolderPanel is used here.
		if( Visibility == PROGRESS_VISIBLE )
			{
			setVisible( true );
			HolderPanel.revalidate();
			HolderPanel.repaint();
			}
		}
		

	/**
	 * hides the progresses bar by resetting its value and setting the stopped colors, and
	 * optionally (if Visibility is PROGRESS_VISIBLE) setting it invisible and forcing a
	 * repaint of the containing HolderPanel
	 */
	public void hideIt()
		{
		IX = 0;
		setValue( IX );
		
		// The stopped pair is applied crosswise. Both are the holder background, so the result
		// looks the same.
		setBackground( FgColorStopped );
		setForeground( BgColorStopped );
		
		if( Visibility == PROGRESS_VISIBLE )
			{
			setVisible( false );
			HolderPanel.revalidate();
			HolderPanel.repaint();
			}
		}
		
		
	/**
	 * sets the minimum, preferred and actual size of the progress bar.
	 */
	public void setNewSize( Dimension dim )
		{
		super.setMinimumSize(dim);
		super.setPreferredSize(dim);
		super.setSize(dim);
		}


	/**
	 * gets the actual size of this progress bar
	 */
	public Dimension getActualSize()
		{
		return super.getPreferredSize();
		}


	/**
	 * call this function regulary to update the progress Bar.
	 */
	public synchronized void inProgress(Object o)
		{
		// Synchronized because callers may step the bar from several threads, and IX and
		// DirectionFlag change together.
		if( Mode == MODE_THITHER )
			{
			// THITHER runs 0, 3, ..., 99, then 102 clamped to 100, then wraps to 0 on the next
			// call.
			if( IX==100 )
				{
				IX = 0;
				}
			else
				{
				IX = IX + STEP;
				}
			}
		else if( Mode == MODE_BACK_AND_FORTH )
			{
			// Direction flips before stepping. The bar goes up to 100, then down through 1 and -2
			// clamped to 0, then up again.
			if( DirectionFlag )
				{
				if( IX==100 )
					{
					DirectionFlag = false;
					}
				}
			else
				{
				if( IX == 0 )
					{
					DirectionFlag = true;
					}
				}
			if( DirectionFlag )
				{
				IX = IX + STEP;
				}
			else
				{
				IX = IX - STEP;
				}
			}
		if( IX > 100 )
			{
			IX = 100;
			}
		else if( IX < 0 )
			{
			IX = 0;
			}
		setValue( IX );
		}
		
		
	/**
	 * sets the progressbar's visibility on the EventDispatchThread
	 *
	 * @param isvisible
	 */
	public void setVisible( boolean isvisible )
		{
		// Swing components should be changed only on the EventDispatchThread. The argument is
		// captured by the Runnable.
		Runnable r = new Runnable()
			{
			public void run()
				{
				ProgressBar.super.setVisible( isvisible );
				}
			};
		SwingHelper.RunOnEventDispatchThread( r );
		}
		
		
	/**
	 * sets the progressbar's value on the EventDispatchThread
	 *
	 * @param n
	 */
	public void setValue( int n )
		{
		Runnable r = new Runnable()
			{
			public void run()
				{
				ProgressBar.super.setValue(n);
				}
			};
		SwingHelper.RunOnEventDispatchThread( r );
		}
		
		
	/**
	 * will make the progress ui recreate its state based on current LaF
	 */
	public void updateUI()
		{
		// JProgressBar's constructor calls updateUI before this class's fields are set, so
		// HolderPanel may still be null here. The empty catches let that pass.
		super.updateUI();
		super.setValue(0);	
		try{ 
		//let us prepare the variables for later use
		BgColorStopped = HolderPanel.getBackground(); 
		FgColorStopped = HolderPanel.getBackground();
		FgColorRunning = GUI_.FG_GUI_PROGRESSBAR_STARTED;
		setForeground( FgColorRunning );
		}catch (Exception ex) {}
		
		super.setValue(0);
		
		try{ 
		//updateUI may be called before HolderPanel is initialized
		HolderPanel.revalidate();
		HolderPanel.repaint();
		}catch (Exception ex) {}
		
		try{
		revalidate();
		repaint();
		}catch (Exception ex) {}
		}

	}
