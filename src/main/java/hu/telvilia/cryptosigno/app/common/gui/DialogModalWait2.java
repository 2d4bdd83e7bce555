package hu.telvilia.cryptosigno.app.common.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.LayoutManager;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

import telvilia.ext.Worker;
import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.ext.client.SwingHelper;
import telvilia.gui.GUI_;

/**
 * Modal wait dialog with a second message label and a second progressbar.
 */
public class DialogModalWait2 extends DialogModalWait {

	/**
	 * label for the base image
	 */
	protected JLabel Label0;

	/**
	 * label showing the detail against the base action
	 */
	protected JLabel Label2;

	/**
	 * other progressbar for offering some additional progress information
	 * for the situation of basic progressbar
	 */
	protected JProgressBar ProgressBar2;

	/**
	 * true if the second progressbar is driven by long values
	 */
	protected boolean WithLong2;

	/**
	 * maximum value for customized mode of progresbar2
	 */
	protected long LongMaxValue2;

	/**
	 * basic panel which contains the base label
	 * and the base progressbar
	 */
	protected Pane Panel1;

	/**
	 * second panel which contains the {@link DialogModalWait2#Label2}
	 * and the {@link DialogModalWait2#ProgressBar2}
	 */
	protected Pane Panel2;

	/**
	 * creates the dialog on the event dispatch thread
	 */
	public static DialogModalWait2 GetInstance2(final App app, final JComponent comp) {

		// The Worker builds the dialog so that Swing construction happens on the event dispatch
		// thread, and the caller then collects the finished instance.
		Worker worker = new Worker() {
			protected Object doWork() throws Throwable {
				return DialogModalWait2.GetInstance_(app, comp);
			}
		};

		SwingHelper.RunOnEventDispatchThread(worker);

		DialogModalWait2 dialog = null;
		try {
			// Any exception raised while building the dialog reaches the caller wrapped in an
			// unchecked RuntimeException.
			dialog = (DialogModalWait2) worker.getResult();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return dialog;
	}

	private static DialogModalWait2 GetInstance_(App app, JComponent comp) {

		// Try first to find a parent Dialog for the component

		Dialog d = AppAssistant.GetParentDialog(comp);
		if (d != null) {
			// The no-size variants always pass sizetofit true with zero percentages. The sized
			// variants pass false with the caller's values.
			return new DialogModalWait2(app, d, true, 0, 0, comp, false);
		}

		// No parent Dialog found.
		// Try then to find a parent Frame for the component

		Frame f = AppAssistant.GetParentFrame(comp);
		// The App frame is the fallback owner when comp sits in neither a Dialog nor a Frame.
		if (f == null) {
			// Use the frame of the App as Parent (at least)
			f = app.getFrame();
		}
		return new DialogModalWait2(app, f, true, 0, 0, comp, false);

	}

	/**
	 * creates the dialog on the event dispatch thread with the given size
	 */
	public static DialogModalWait2 GetInstance2(final App app, final JComponent comp, final int xpercent, final int ypercent, final boolean sizetype) {

		Worker worker = new Worker() {
			protected Object doWork() throws Throwable {
				return DialogModalWait2.GetInstance_(app,comp, xpercent, ypercent, sizetype);
			}
		};

		SwingHelper.RunOnEventDispatchThread(worker);

		DialogModalWait2 dialog = null;
		try {
			dialog = (DialogModalWait2) worker.getResult();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return dialog;
	}

	private static DialogModalWait2 GetInstance_(App app, JComponent comp, int xpercent, int ypercent, boolean sizetype) {

		// Try first to find a parent Dialog for the component

		Dialog d = AppAssistant.GetParentDialog(comp);
		if (d != null) {
			return new DialogModalWait2(app, d, false, xpercent, ypercent, comp, sizetype);
		}

		// No parent Dialog found.
		// Try then to find a parent Frame for the component

		Frame f = AppAssistant.GetParentFrame(comp);
		if (f == null) {
			// Use the frame of the App as Parent (at least)
			f = app.getFrame();
		}
		return new DialogModalWait2(app,f, false, xpercent, ypercent, comp, sizetype);

	}

	protected DialogModalWait2(App app, Dialog parentdialog, boolean sizetofit, int xpercent, int ypercent,
			Component comp, boolean sizetype) {
		super(app, parentdialog, sizetofit, xpercent, ypercent, comp, sizetype);
	}

	protected DialogModalWait2(App app, Frame parentframe, boolean sizetofit, int xpercent, int ypercent,
			Component comp, boolean sizetype) {
		super(app, parentframe, sizetofit, xpercent, ypercent, comp, sizetype);
	}

	/**
	 * creates the dialog on the event dispatch thread
	 */
	public static DialogModalWait2 GetInstance2(final Component comp) {

		Worker worker = new Worker() {
			protected Object doWork() throws Throwable {
				return DialogModalWait2.GetInstance_(comp);
			}
		};

		SwingHelper.RunOnEventDispatchThread(worker);

		DialogModalWait2 dialog = null;
		try {
			dialog = (DialogModalWait2) worker.getResult();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return dialog;
	}

	private static DialogModalWait2 GetInstance_(Component comp) {

		// Try first to find a parent Dialog for the component

		Dialog d = AppAssistant.GetParentDialog(comp);
		if (d != null) {
			return new DialogModalWait2(d, true, 0, 0, comp, false);
		}

		// No parent Dialog found, use the parent Frame

		Frame f = AppAssistant.GetParentFrame(comp);
		// There is no App fallback here, so a null Frame goes straight to the constructor when
		// comp has no parent frame.
		return new DialogModalWait2(f, true, 0, 0, comp, false);

	}

	/**
	 * creates the dialog on the event dispatch thread with the given size
	 */
	public static DialogModalWait2 GetInstance2(final Component comp, final int xpercent, final int ypercent, final boolean sizetype) {

		Worker worker = new Worker() {
			protected Object doWork() throws Throwable {
				return DialogModalWait2.GetInstance_(comp, xpercent, ypercent, sizetype);
			}
		};

		SwingHelper.RunOnEventDispatchThread(worker);

		DialogModalWait2 dialog = null;
		try {
			dialog = (DialogModalWait2) worker.getResult();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return dialog;
	}

	private static DialogModalWait2 GetInstance_(Component comp, int xpercent, int ypercent, boolean sizetype) {

		// Try first to find a parent Dialog for the component

		Dialog d = AppAssistant.GetParentDialog(comp);
		if (d != null) {
			return new DialogModalWait2(d, false, xpercent, ypercent, comp, sizetype);
		}

		// No parent Dialog found, use the parent Frame

		Frame f = AppAssistant.GetParentFrame(comp);
		return new DialogModalWait2(f, false, xpercent, ypercent, comp, sizetype);

	}

	protected DialogModalWait2(Dialog parentdialog, boolean sizetofit, int xpercent, int ypercent, Component comp,
			boolean sizetype) {
		super(parentdialog, sizetofit, xpercent, ypercent, comp, sizetype);
	}

	protected DialogModalWait2(Frame parentframe, boolean sizetofit, int xpercent, int ypercent, Component comp,
			boolean sizetype) {
		super(parentframe, sizetofit, xpercent, ypercent, comp, sizetype);
	}

	@Override
	protected void init(boolean sizetofit, int xpercent, int ypercent, boolean sizetype) {

		// The window close button is ignored, and the Escape key listener below calls hideIt
		// instead.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		SizeToFit = sizetofit;

		// Create the Label with base image and the label with text

		BaseIcon = Assistant.LoadImageIcon(this, "medias/images/common/gui/DialogModalWait/gears.gif", "");

		Label0 = new JLabel(BaseIcon);
		Label0.setBorder(GUI_.GetEmptyBorder(5, 5, 5, 5));
		Label0.setIconTextGap(20);

		// These are placeholder texts until a real message is set.
		Label = new JLabel("111111111111");
		Label.setBorder(GUI_.GetEmptyBorder(20, 20, 10, 10));
		Label.setHorizontalAlignment(SwingConstants.LEFT);

		Label2 = new JLabel("22222222222222");
		Label2.setBorder(GUI_.GetEmptyBorder(20, 20, 10, 10));
		Label2.setHorizontalAlignment(SwingConstants.LEFT);

		if (!sizetype) {

			// size relative to the screen
			Dimension screensize = Toolkit.getDefaultToolkit().getScreenSize();
			// The multiplication comes before the division so small percentages are not lost. For
			// example, a 1920 px wide screen at 50 percent gives 960, and the result is truncated
			// toward zero.
			int x = (screensize.width * xpercent) / 100;
			int y = (screensize.height * ypercent) / 100;
			Size = new Dimension(x, y);

		} else {

			// size relative to the base image
			int x = (BaseIcon.getIconWidth() * xpercent) / 100;
			int y = (BaseIcon.getIconHeight() * ypercent) / 100;
			Size = new Dimension(x, y);

		}

		// Create the Base ProgressBar

		ProgressBar = new PB(this);
		ProgressBar.setStringPainted(true);
		// With string painting on and a null string, JProgressBar paints its own percent-complete
		// text.
		ProgressBar.setString(null);
		ProgressBar.setIndeterminate(false);
		// The bar stays hidden until a caller makes it visible.
		ProgressBar.setVisible(false);

		JPanel progressholder1 = new JPanel(new BorderLayout());
		progressholder1.add(ProgressBar, BorderLayout.CENTER);
		progressholder1.setBorder(GUI_.GetEmptyBorder(10, 20, 20, 10));

		// Create the other ProgressBar

		ProgressBar2 = new PB(this);
		ProgressBar2.setStringPainted(true);
		ProgressBar2.setString(null);
		ProgressBar2.setIndeterminate(false);
		ProgressBar2.setVisible(false);

		JPanel progressholder2 = new JPanel(new BorderLayout());
		progressholder2.add(ProgressBar2, BorderLayout.CENTER);
		progressholder2.setBorder(GUI_.GetEmptyBorder(10, 20, 20, 10));

		// Assemble the base and the other panel

		Panel1 = new Pane(this, new BorderLayout());
		Panel1.add(Label, BorderLayout.CENTER);
		Panel1.add(progressholder1,BorderLayout.SOUTH);

		Panel2 = new Pane(this, new BorderLayout());
		Panel2.add(Label2, BorderLayout.CENTER);
		Panel2.add(progressholder2,BorderLayout.SOUTH);

		// The second panel stays hidden until setProgressBar2Visible shows it.
		Panel2.setVisible(false);

		JPanel grid = new JPanel(new BorderLayout());
		grid.add(Panel1,BorderLayout.NORTH);
		grid.add(Panel2,BorderLayout.SOUTH);


		// Finally

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(Label0, BorderLayout.WEST);
		getContentPane().add(grid, BorderLayout.CENTER);
		((JPanel) getContentPane()).setBorder(GUI_.GetTitledBorder());

		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					hideIt();
				}
			}
		});

	}

	/**
	 * shows the message in the second label
	 * and resizes the dialog
	 * 
	 * @param message
	 */
	public void setMessage2(String message) {

		if (!Panel2.isVisible())
			Panel2.setVisible(true);

		Label2.setText(message);

		String title = super.getTitle();
		setTitle(title);

		// The dialog is resized so the new label text fits.
		sizeIt();

	}

	/**
	 * shows the second panel and sets the visibility of the second progressbar
	 */
	public void setProgressBar2Visible(boolean isvisible) {
		if (!Panel2.isVisible())
			Panel2.setVisible(true);
		SwingHelper.SetVisible(ProgressBar2, isvisible);
		sizeIt();
	}

	/**
	 * switches the second progressbar between indeterminate and determinate mode
	 * @param indeterminate
	 */
	public void setProgressBar2Indeterminate(final boolean indeterminate) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				// This resets the bar to int mode with range 0..100 and value 0, dropping any long
				// mode. After this, setProgressBar2ValueLong throws until initProgressBar2Long is
				// called again.
				initProgressBar2(100);
				ProgressBar2.setIndeterminate(indeterminate);

				if (indeterminate) {
					ProgressBar2.setValue(0);
					// In indeterminate mode no percentage text is painted.
					ProgressBar2.setStringPainted(false);
					ProgressBar2.setString(null);

				} else {
					ProgressBar2.setStringPainted(true);
					ProgressBar2.setString(null);
				}
			}
		};
		// All changes to the bar are made through the event dispatch thread.
		SwingHelper.RunOnEventDispatchThread(r);
	}

	/**
	 * initializes the second progressbar with an int maximum
	 * @param maximum
	 * @throws IllegalArgumentException
	 */
	public void initProgressBar2(int maximum) throws IllegalArgumentException {
		
		// A zero or negative maximum is rejected.
		if (maximum <= 0) {
			throw new IllegalArgumentException("Bad maximum: " + maximum);
		}

		WithLong2 = false;
		LongMaxValue2 = 0;

		ProgressBar2.setMinimum(0);
		ProgressBar2.setMaximum(maximum);
		ProgressBar2.setValue(0);

	}

	/**
	 * initializes the second progressbar with a long maximum,
	 * the bar itself shows percents
	 * @param maximum
	 * @throws IllegalArgumentException
	 */
	public void initProgressBar2Long(long maximum) throws IllegalArgumentException {
		
		// A zero maximum is rejected here, which also keeps the division in
		// setProgressBar2ValueLong from dividing by zero.
		if (maximum <= 0) {
			throw new IllegalArgumentException("Bad maximum: " + maximum);
		}

		WithLong2 = true;
		LongMaxValue2 = maximum;

		ProgressBar2.setMinimum(0);
		ProgressBar2.setMaximum(100);
		ProgressBar2.setValue(0);

	}

	/**
	 * sets the value of the second progressbar in int mode
	 * @param value
	 * @throws IllegalArgumentException
	 */
	public void setProgressBar2Value(int value) throws IllegalArgumentException {
		// Int values are refused while the bar is in long mode, because the bar's range is then
		// percent, not the caller's units.
		if (WithLong2) {
			throw new IllegalArgumentException("Bad usage, see setProgressBar2ValueLong(long value)");			
		}
		// The bar's range model clamps values outside 0..maximum.
		ProgressBar2.setValue(value);
	}

	/**
	 * sets the value of the second progressbar in long mode
	 * @param value
	 */
	public void setProgressBar2ValueLong(long value) {
		if (!WithLong2) {
			throw new IllegalArgumentException("Bad usage, see setProgressBar2Value(int value)");			
		}
		// The value is scaled to percent. For example, a maximum of 5,000,000,000 and a value of
		// 1,250,000,000 give 125,000,000,000 / 5,000,000,000 = 25. The product value * 100
		// overflows for values above Long.MAX_VALUE / 100.
		int actual = (int) ((value * 100) / LongMaxValue2);
		ProgressBar2.setValue(actual);
	}	


	/**
	 * the panels of this dialog 
	 * {@link DialogModalWait2#Panel1} and
	 * {@link DialogModalWait2#Panel2} is the instance of this class
	 */
	protected static class Pane extends JPanel {

		/**
		 * owner of this panel (an instance of this dialog)
		 */
		private final DialogModalWait2 owner;

		/**
		 * 1. constructor for panel of this dialog
		 */
		protected Pane(final DialogModalWait2 owner) {
			super();
			this.owner = owner;
		}

		/**
		 * 2. constructor for panel of this dialog
		 */
		protected Pane(final DialogModalWait2 owner, final LayoutManager layout) {
			super(layout);
			this.owner = owner;
		}

		/**
		 * changes the visibility on the event dispatch thread
		 * 
		 * @param isvisible
		 */
		@Override
		public void setVisible(final boolean isvisible) {

			Runnable r = new Runnable() {
				@Override
				public void run() {
					// Pane.super targets JPanel's setVisible; calling setVisible here would
					// recurse into this override.
					Pane.super.setVisible(isvisible);
				}
			};
			SwingHelper.RunOnEventDispatchThread(r);			
		}

	}

}
