/*
 * Shows a one-line status message beside an icon, where a timed message overrides a permanent one
 * until its timer runs out. showTill sets the text, bumps a pending-timer counter and starts a
 * StatusLineThread, which sleeps and then calls expired. expired decrements the counter and
 * restores the permanent text only when the counter reaches zero. The size getters set the height
 * to the taller of the icon and the font line.
 */
package telvilia.gui;

import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JLabel;

import telvilia.ext.client.AppAssistant;

public class StatusLine extends JLabel {

	/**
	 * Text restored when the last timed message expires; showPermanent and clear set it.
	 */
	String PermanentText;

	/**
	 * Number of timed messages still pending. E.g. two overlapping showTill calls give 2: the
	 * first expiry drops it to 1 and keeps the newer text, and the second drops it to 0 and
	 * restores PermanentText.
	 */
	int StartCount;
	
	/**
	 * @param ass AppAssistant
	 */
	public StatusLine(AppAssistant ass) {

		this(ass.loadImageIcon(
				"telvilia/medias/images/gui/StatusLine/EmptyIcon.gif", ""));
	}

	/**
	 * @param icon Icon
	 */
	public StatusLine(Icon icon) {

		super();
		setIcon(icon);
		setVerticalAlignment(JLabel.CENTER);
		PermanentText = new String();
		StartCount = 0;
	}

	/**
	 * @param stopafter int
	 */
	public synchronized void start(int stopafter) {

		StatusLineThread TheThread = new StatusLineThread(this, StartCount);
		TheThread.start(stopafter);
	}

	/**
	 * @param text String
	 * @param sec int
	 */
	public synchronized void showTill(String text, int sec) {

		setTheText(text);
		StartCount++;
		start(sec);
	}

	/**
	 * @param text String
	 */
	public synchronized void showPermanent(String text) {

		PermanentText = text;
		setTheText(text);
	}

	public synchronized void clear() {

		PermanentText = "";
		setTheText("");
	}

	public synchronized void expired() {

		StartCount--;
		if (StartCount == 0) {
			setTheText(PermanentText);
		}
	}

	/**
	 * @param text String
	 */
	private synchronized void setTheText(String text) {

		super.setText(text);
	}

	public void updateUI() {

		super.updateUI();
		try {
			// JLabel's constructor calls updateUI before the label has a parent, so the exception
			// from the null parent is swallowed here.
			getParent().validate();
		} catch (Exception e) {
		}
	}

	public Dimension getMinimumSize() {

		Dimension d = super.getMinimumSize();
		if (d == null)
			d = new Dimension(0, 0);

		return correctDim(d);
	}

	public Dimension getMaximumSize() {

		Dimension d = super.getMaximumSize();
		if (d == null)
			d = new Dimension(10000, 0);

		return correctDim(d);
	}

	public Dimension getPreferredSize() {

		Dimension d = super.getPreferredSize();
		if (d == null)
			d = new Dimension(200, 0);

		return correctDim(d);
	}

	//private

	private Dimension correctDim(Dimension d) {

		try {
			int iconh = getIcon().getIconHeight();
			int fonth = getFontMetrics(getFont()).getHeight();
			d.height = Math.max(iconh, fonth);
		} catch (Exception e) {
		}

		return d;
	}

	class StatusLineThread implements Runnable {

		private volatile Thread progThread = null;

		private int NO = 0;
		private int StopAfterSec = 0;
		StatusLine StatusLine = null;

		StatusLineThread(StatusLine statusLine, int no) {

			StatusLine = statusLine;
			NO = no;
		}

		public synchronized void start(int stopafter) {

			StopAfterSec = stopafter;
			StringBuffer sb = new StringBuffer();
			sb.append(getClass().getName());
			sb.append("(");
			sb.append(NO);
			sb.append(")");
			progThread = new Thread(this, sb.toString());
			progThread.setPriority(Thread.NORM_PRIORITY);
			progThread.start();
		}

		public synchronized void stop() {

			progThread = null;
		}

		public void run() {

			Thread thisThread = Thread.currentThread();

			// Runs once, because stop() clears progThread before the next check. The wait is 100
			// ms per unit of stopafter, e.g. showTill(text, 30) waits 3000 ms.
			while (progThread == thisThread) {
				try {
					//sec * 0.1
					Thread.sleep(100 * StopAfterSec);
				} catch (InterruptedException e) {
				}

				//stop the thread
				stop();

				StatusLine.expired();
			}
		}
	}
}
