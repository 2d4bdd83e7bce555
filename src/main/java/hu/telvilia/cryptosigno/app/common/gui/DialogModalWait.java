/*
 * Shows a modal wait dialog that cannot be closed from its window frame: an icon with a message
 * above a progress bar that starts hidden, parented to the dialog or frame holding a given
 * component. Each static GetInstance builds the dialog on the event dispatch thread through a
 * Worker, and the constructors all finish in init, which builds the label, the PB bar and the
 * fixed Size. Callers then set the message, icon or progress, call showIt to queue the display and
 * hideIt to queue the hiding. Progress runs in int mode or in long mode scaled to percent, and the
 * WithLong flag makes the setter of the other mode throw.
 */
package hu.telvilia.cryptosigno.app.common.gui;

import hu.telvilia.cryptosigno.app.common.XmlResourceBundle;
import hu.telvilia.cryptosigno.app.common.gui.xrb.ComponentWithXRB;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import telvilia.ext.Worker;
import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.ext.client.SwingHelper;
import telvilia.gui.GUI_;

public class DialogModalWait
extends JDialog
implements ComponentWithXRB
{
  private static Color BG_COLOR;
  private static Color FG_COLOR;

  /**
   * Set only by the constructors taking an App, so it stays null for dialogs built from a bare
   * Component.
   */
  protected AppAssistant Assistant;

  protected XmlResourceBundle XRB;
  protected Window ParentWindow;
  protected Component Comp;
  protected Icon BaseIcon;
  protected Icon VisibleIcon;
  protected JLabel Label;
  protected JProgressBar ProgressBar;

  /**
   * True for the GetInstance overloads without percentages; sizeIt then packs instead of applying
   * Size.
   */
  protected boolean SizeToFit;
  protected Dimension Size;
  /**
   * Chooses which progress setter is allowed; initProgressBar clears it and initProgressBarLong
   * sets it.
   */
  protected boolean WithLong;
  /**
   * Divisor for setProgressBarValueLong, kept above zero by initProgressBarLong.
   */
  protected long LongMaxValue;

  /**
   * Builds a dialog that packs to its content, so no screen or icon percentages are needed.
   */
  public static DialogModalWait GetInstance(
    final App app,
    final JComponent comp)
  {
    // the dialog is created on the event dispatch thread
    Worker worker = new Worker()
    {
      protected Object doWork()
      throws Throwable
      {
        return DialogModalWait.GetInstance_(app, comp);
      }
    };
    SwingHelper.RunOnEventDispatchThread(worker);
    DialogModalWait dialog = null;
    try
    {
      // Any exception raised while fetching the result is wrapped in an unchecked
      // RuntimeException, so callers need not catch it.
      dialog = (DialogModalWait) worker.getResult();
      return dialog;
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }
    /**
     * Prefers the enclosing Dialog as owner, so the wait dialog stays above a dialog the component
     * sits in; otherwise it uses the enclosing Frame, or the application's frame if there is none.
     */
    private static DialogModalWait GetInstance_(
    App app,
    JComponent comp)
  {
    Dialog d = AppAssistant.GetParentDialog(comp);
    if (d != null)
    {
      return new DialogModalWait(app, d, true, 0, 0, comp, false);
    }
    else
    {
      Frame f = AppAssistant.GetParentFrame(comp);
      if (f == null)
      {
        f = app.getFrame();
      }
      return new DialogModalWait(app, f, true, 0, 0, comp, false);
    }
  }

  /**
   * sizetype true takes the percentages of the gear icon's size, false of the screen size; the
   * dialog keeps that fixed size instead of packing.
   */
  public static DialogModalWait GetInstance(
    final App app,
    final JComponent comp,
    final int xpercent,
    final int ypercent,
    final boolean sizetype)
  {
    Worker worker = new Worker()
    {
      protected Object doWork()
      throws Throwable
      {
        return DialogModalWait.GetInstance_(app, comp, xpercent, ypercent,
          sizetype);
      }
    };
    SwingHelper.RunOnEventDispatchThread(worker);
    DialogModalWait dialog = null;
    try
    {
      dialog = (DialogModalWait) worker.getResult();
      return dialog;
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }
    private static DialogModalWait GetInstance_(
    App app,
    JComponent comp,
    int xpercent,
    int ypercent,
    boolean sizetype)
  {
    Dialog d = AppAssistant.GetParentDialog(comp);
    if (d != null)
    {
      return new DialogModalWait(app, d, false, xpercent, ypercent,
        comp, sizetype);
    }
    else
    {
      Frame f = AppAssistant.GetParentFrame(comp);
      if (f == null)
      {
        f = app.getFrame();
      }
      return new DialogModalWait(app, f, false, xpercent, ypercent,
        comp, sizetype);
    }
  }

  /**
   * The true passed to super makes the dialog modal to its owner.
   */
  protected DialogModalWait(
    App app,
    Dialog parentdialog,
    boolean sizetofit,
    int xpercent,
    int ypercent,
    Component comp,
    boolean sizetype)
  {
    super(parentdialog, true);
    ParentWindow = parentdialog;
    Assistant = app.getAssistant();
    Comp = comp;
    init(sizetofit, xpercent, ypercent, sizetype);
  }

  protected DialogModalWait(
    App app,
    Frame parentframe,
    boolean sizetofit,
    int xpercent,
    int ypercent,
    Component comp,
    boolean sizetype)
  {
    super(parentframe, true);
    ParentWindow = parentframe;
    Assistant = app.getAssistant();
    Comp = comp;
    init(sizetofit, xpercent, ypercent, sizetype);
  }


  /**
   * With no App, Assistant stays null and the frame found is passed on as is, with no fallback to
   * an application frame.
   */
  public static DialogModalWait GetInstance(
    final Component comp)
  {
    Worker worker = new Worker()
    {
      protected Object doWork()
      throws Throwable
      {
        return DialogModalWait.GetInstance_(comp);
      }
    };
    SwingHelper.RunOnEventDispatchThread(worker);
    DialogModalWait dialog = null;
    try
    {
      dialog = (DialogModalWait) worker.getResult();
      return dialog;
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }
    private static DialogModalWait GetInstance_(
    Component comp)
  {
    Dialog d = AppAssistant.GetParentDialog(comp);
    if (d != null)
    {
      return new DialogModalWait(d, true, 0, 0, comp, false);
    }
    else
    {
      Frame f = AppAssistant.GetParentFrame(comp);
      return new DialogModalWait(f, true, 0, 0, comp, false);
    }
  }

  public static DialogModalWait GetInstance(
    final Component comp,
    final int xpercent,
    final int ypercent,
    final boolean sizetype)
  {
    Worker worker = new Worker()
    {
      protected Object doWork()
      throws Throwable
      {
        return DialogModalWait.GetInstance_(comp, xpercent, ypercent, sizetype);
      }
    };
    SwingHelper.RunOnEventDispatchThread(worker);
    DialogModalWait dialog = null;
    try
    {
      dialog = (DialogModalWait) worker.getResult();
      return dialog;
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }
    private static DialogModalWait GetInstance_(
    Component comp,
    int xpercent,
    int ypercent,
    boolean sizetype)
  {
    Dialog d = AppAssistant.GetParentDialog(comp);
    if (d != null)
    {
      return new DialogModalWait(d, false, xpercent, ypercent,
        comp, sizetype);
    }
    else
    {
      Frame f = AppAssistant.GetParentFrame(comp);
      return new DialogModalWait(f, false, xpercent, ypercent,
        comp, sizetype);
    }
  }

  protected DialogModalWait(
    Dialog parentdialog,
    boolean sizetofit,
    int xpercent,
    int ypercent,
    Component comp,
    boolean sizetype)
  {
    super(parentdialog, true);
    ParentWindow = parentdialog;
    Comp = comp;
    init(sizetofit, xpercent, ypercent, sizetype);
  }

  protected DialogModalWait(
    Frame parentframe,
    boolean sizetofit,
    int xpercent,
    int ypercent,
    Component comp,
    boolean sizetype)
  {
    super(parentframe, true);
    ParentWindow = parentframe;
    Comp = comp;
    init(sizetofit, xpercent, ypercent, sizetype);
  }

  public AppAssistant getAssistant()
  {
    return Assistant;
  }

  /**
   * Called last by every constructor, after ParentWindow and Comp are set, because sizeIt and the
   * layout depend on them.
   */
  protected void init(
    boolean sizetofit,
    int xpercent,
    int ypercent,
    boolean sizetype)
  {
    // The window's close button does nothing, so the dialog goes away only through hideIt,
    // setVisible(false) or the Escape key.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

    SizeToFit = sizetofit;

    AppAssistant assistant = Assistant;
    BaseIcon =
      AppAssistant.LoadImageIcon(this,
        "medias/images/common/gui/DialogModalWait/gears.gif",
        "");

    Label = new JLabel(BaseIcon);
    Label.setBorder(GUI_.GetEmptyBorder(20, 20, 10, 10));
    Label.setHorizontalAlignment(JLabel.LEFT);
    Label.setIconTextGap(20);

    // size as a percentage of the screen, or of the icon
    if (!sizetype)
    {
      // Example: a 1920x1080 screen with xpercent 50 and ypercent 30 gives 960x324; integer
      // division truncates, and the packing overloads pass 0 and 0, giving a Size that sizeIt
      // never uses.
      Dimension screensize = Toolkit.getDefaultToolkit().getScreenSize();
      int x = screensize.width * xpercent / 100;
      int y = screensize.height * ypercent / 100;
      Size = new Dimension(x, y);
    }
    else
    {
      // Example: a 48x48 icon with 200 and 150 gives 96x72; the width is multiplied before
      // dividing, so percentages below 100 still keep precision.
      int x = BaseIcon.getIconWidth() * xpercent / 100;
      int y = BaseIcon.getIconHeight() * ypercent / 100;
      Size = new Dimension(x, y);
    }

    // PB pins its preferred height, so the string-painted and indeterminate changes below do not
    // change the bar's height.
    ProgressBar = new PB(this);
    ProgressBar.setStringPainted(true);
    ProgressBar.setString(null);
    ProgressBar.setIndeterminate(false);
    // The bar is hidden until setProgressBarVisible(true), so a plain wait shows only icon and
    // message.
    ProgressBar.setVisible(false);

    JPanel progressholder = new JPanel(new BorderLayout());
    progressholder.add(ProgressBar, BorderLayout.CENTER);
    progressholder.setBorder(GUI_.GetEmptyBorder(10, 20, 20, 10));

    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(Label, BorderLayout.CENTER);
    getContentPane().add(progressholder, BorderLayout.SOUTH);

    ((JPanel) getContentPane()).setBorder(GUI_.GetTitledBorder());

    addKeyListener(new KeyAdapter()
    {
      public void keyPressed(KeyEvent e)
      {
        // Escape goes through hideIt, which queues the hiding, so the key handler returns at once.
        if (e.getKeyCode() == e.VK_ESCAPE)
        {
          hideIt();
        }
      }
    });
  }

  public void setBaseIcon(Icon icon)
  {
    BaseIcon = icon;
    Label.setIcon(BaseIcon);
  }

  /**
   * A null icon brings back BaseIcon; the label is then resized, as a new icon can change the
   * packed size.
   */
  public void setVisibleIcon(Icon icon)
  {
    VisibleIcon = icon;
    Icon anicon = BaseIcon;
    if (icon != null)
    {
      anicon = icon;
    }
    Label.setIcon(anicon);
    sizeIt();
  }

  public void setMessage(String message)
  {
    Label.setText(message);

    String title = super.getTitle();
    setTitle(title);
    // Resizes so a packing dialog grows or shrinks to the new text and is centred again.
    sizeIt();
  }

  public void setTitle(String title)
  {
    super.setTitle(title);
  }

  public void setProgressBarVisible(boolean isvisible)
  {
    SwingHelper.SetVisible(ProgressBar, isvisible);
    // Visibility changes the packed height, hence the resize.
    sizeIt();
  }

  /**
   * Always goes back to int mode with maximum 100 and value 0 first, so a long mode set before is
   * dropped.
   */
  public void setProgressBarIndeterminate(final boolean indeterminate)
  {
    Runnable r = new Runnable()
    {
      public void run()
      {
        initProgressBar(100);
        ProgressBar.setIndeterminate(indeterminate);
        if (indeterminate)
        {
          ProgressBar.setValue(0);
          // In indeterminate mode no text is drawn; in determinate mode a null string makes the
          // bar draw its own percentage.
          ProgressBar.setStringPainted(false);
          ProgressBar.setString(null);
        }
        else
        {
          ProgressBar.setStringPainted(true);
          ProgressBar.setString(null);
        }
      }
    };
    SwingHelper.RunOnEventDispatchThread(r);
  }

  public void initProgressBar(int maximum)
  throws IllegalArgumentException
  {
    // A maximum of zero or below is rejected before any state changes, so the mode stays as it
    // was.
    if (maximum <= 0)
    {
      throw new IllegalArgumentException("Bad maximum: " + maximum);
    }
    WithLong = false;
    LongMaxValue = 0L;

    ProgressBar.setMinimum(0);
    ProgressBar.setMaximum(maximum);
    ProgressBar.setValue(0);
  }

  /**
   * For totals that do not fit in an int, such as 5000000000 bytes; the bar itself always runs
   * from 0 to 100.
   */
  public void initProgressBarLong(long maximum)
  throws IllegalArgumentException
  {
    if (maximum <= 0L)
    {
      throw new IllegalArgumentException("Bad maximum: " + maximum);
    }
    WithLong = true;
    LongMaxValue = maximum;

    // long values are shown as a percentage
    ProgressBar.setMinimum(0);
    ProgressBar.setMaximum(100);
    ProgressBar.setValue(0);
  }

  public void setProgressBarValue(int value)
  throws IllegalArgumentException
  {
    if (WithLong)
    {
      throw new IllegalArgumentException("Bad usage, see setProgressBarValueLong(long value)");
    }
    ProgressBar.setValue(value);
  }

  public void setProgressBarValueLong(long value)
  {
    if (!WithLong)
    {
      throw new IllegalArgumentException("Bad usage, see setProgressBarValue(int value)");
    }
    // Example: LongMaxValue 5000000000 and value 1250000000 give 125000000000 / 5000000000 = 25
    // percent; the value is multiplied before dividing so small fractions are not truncated to
    // zero.
    int actual = (int) (value * 100L / LongMaxValue);
    ProgressBar.setValue(actual);
  }

  /**
   * Runs on the event dispatch thread, so it can be called from any thread; it packs or applies
   * Size, then centres the dialog on Comp.
   */
  public void sizeIt()
  {
    Runnable r = new Runnable()
    {
      public void run()
      {
        if (SizeToFit)
        {
          DialogModalWait.this.pack();
        }
        else
        {
          DialogModalWait.this.setSize(Size);
        }
        DialogModalWait.this.setLocationRelativeTo(Comp);
      }
    };
    SwingHelper.RunOnEventDispatchThread(r);
  }

  /**
   * Shows the dialog later on the event dispatch thread, so the caller returns at once and is not
   * held while the modal dialog is up, and a hideIt called after this is run after it.
   */
  public void showIt()
  {
    Runnable r = new Runnable()
    {
      public void run()
      {
        showIt_();
      }
    };
    SwingUtilities.invokeLater(r);
  }

  /**
   * Sizes before showing, so the dialog appears at its final size and place.
   */
  public void showIt_()
  {
    sizeIt();
    setVisible(true);
  }

  /**
   * Hiding happens directly on the calling thread; showing is moved to the event dispatch thread,
   * and because the dialog is modal that call blocks until the dialog is hidden.
   */
  public void setVisible(final boolean isvisible)
  {
    if (!isvisible)
    {
      super.setVisible(false);
    }
    else
    {
      Runnable r = new Runnable()
      {
        public void run()
        {
          if (isvisible)
          {
            // Refreshes the look and feel of the whole tree before showing; this also calls
            // PB.updateUI, which recomputes the bar's font and height.
            SwingUtilities.updateComponentTreeUI(DialogModalWait.this);
          }
          DialogModalWait.super.setVisible(isvisible);
        }
      };
      SwingHelper.RunOnEventDispatchThread(r);
    }
  }

  /**
   * Hides the dialog later on the event dispatch thread, after a showIt called before, so this
   * returns at once, also when called from the Escape key handler on the event dispatch thread.
   */
  public void hideIt()
  {
    Runnable r = new Runnable()
    {
      public void run()
      {
        hideIt_();
      }
    };
    SwingUtilities.invokeLater(r);
  }

  /**
   * Hides at once on the calling thread, unlike hideIt, which queues the hiding behind a pending
   * showIt.
   */
  public void hideIt_()
  {
    setVisible(false);
  }

  public void setXRB(XmlResourceBundle xrb)
  {
    XRB = xrb;
  }

  public XmlResourceBundle getXRB()
  {
    return XRB;
  }

  /**
   * Progress bar with a bold font four points larger than a label's and a height fixed at
   * MinimumHeight; setVisible and setValue are moved to the event dispatch thread so the dialog's
   * progress setters can be called from worker threads.
   */
  protected static class PB
  extends JProgressBar
  {
    /**
     * Zero until forUpdateUI first succeeds.
     */
    int MinimumHeight;
    private final DialogModalWait dialog;

    protected PB(DialogModalWait dialog)
    {
      this.dialog = dialog;
      // Recomputes the font and height once the dialog reference is set.
      forUpdateUI();
    }

    /**
     * Keeps the width the UI gives but always returns MinimumHeight.
     */
    public Dimension getMinimumSize()
    {
      Dimension d1 = super.getMinimumSize();
      Dimension d2 = new Dimension(d1.width, MinimumHeight);
      return d2;
    }

    public void setStringPainted(boolean painted)
    {
      super.setStringPainted(painted);
      Dimension d = getPreferredSize();
      // Resets the preferred height after the change, so switching text painting keeps the bar's
      // height and the dialog's layout stable.
      setPreferredSize(new Dimension(d.width, MinimumHeight));
    }

    public void setIndeterminate(boolean indeterminate)
    {
      super.setIndeterminate(indeterminate);
      Dimension d = getPreferredSize();
      setPreferredSize(new Dimension(d.width, MinimumHeight));
    }

    public void setVisible(final boolean isvisible)
    {
      Runnable r = new Runnable()
      {
        public void run()
        {
          PB.super.setVisible(isvisible);
        }
      };
      SwingHelper.RunOnEventDispatchThread(r);
    }

    public void setValue(final int n)
    {
      Runnable r = new Runnable()
      {
        public void run()
        {
          PB.super.setValue(n);
        }
      };
      SwingHelper.RunOnEventDispatchThread(r);
    }

    /**
     * Called on each look-and-feel refresh, so the font and height follow the new UI.
     */
    public void updateUI()
    {
      super.updateUI();
      forUpdateUI();
    }

    // derives the minimum height from a sample bar using the enlarged bold font
    private void forUpdateUI()
    {
      try
      {
        JLabel label = new JLabel();
        Font oldfont = label.getFont();
        Font newfont = new Font(oldfont.getName(), Font.BOLD,
          oldfont.getSize() + 4);
        setFont(newfont);

        // A sample bar in determinate mode with its text painted gives the height needed to fit
        // the enlarged percentage text.
        JProgressBar progressbar = new JProgressBar();
        progressbar.setFont(newfont);
        progressbar.setStringPainted(true);
        progressbar.setIndeterminate(false);
        progressbar.setMinimum(0);
        progressbar.setMaximum(100);
        progressbar.setValue(50);
        MinimumHeight = progressbar.getMinimumSize().height;
        // Stores the minimum size, now carrying the new MinimumHeight, as fixed.
        setMinimumSize(getMinimumSize());
      }
      catch (Exception e)
      {
      }
    }
  }
}
