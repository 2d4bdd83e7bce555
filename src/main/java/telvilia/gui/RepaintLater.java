/*
 * Constructing this class queues an inner Runnable on the Swing event thread, which later calls
 * repaint on the container it was given.
 */
package telvilia.gui;

import java.awt.Container;

import javax.swing.SwingUtilities;

public class RepaintLater
	{
	/**
	 * Queues a repaint of the container on the EventDispatchThread
	 */
	public RepaintLater(Container c)
		{
		// Returns at once; the repaint runs after events already queued on that thread.
		SwingUtilities.invokeLater( new RepaintLaterThread( c ) );
		}
		

	class RepaintLaterThread implements Runnable
		{
		Container ContainerNeedRepainting;

		RepaintLaterThread(Container c)
			{
			ContainerNeedRepainting = c;
			}
			
		public void run()
			{
			ContainerNeedRepainting.repaint();
			}
		}
	}
