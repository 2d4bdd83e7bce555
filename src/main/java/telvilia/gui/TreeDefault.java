package telvilia.gui;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import telvilia.ext.client.App;

/**
 * JTree that installs itself in a scroll pane inside a holder panel. The holder's layout is
 * replaced with BorderLayout and the scroll pane is added at its center.
 */
public class TreeDefault extends JTree
{
  /** The visualization-panel inside which the tree-view will be shown. */
  protected JPanel HolderPanel;
  
  /** The scroll-panel for the tree. */
  protected JScrollPane ScrollPanel;
  
  /** The parent App. */
  protected App Appl;
  
  /**
   * holder_panel must be non-null.
   */
  public TreeDefault(App app, TreeNode root, JPanel holder_panel) {
   super(root);
   HolderPanel = holder_panel;
   
   // Use a Swing standard scroll-panel to display the viewport
   ScrollPanel = new JScrollPane();
   
   Appl = app;
   
   // Initialize Tooltip
   ToolTipManager.sharedInstance().registerComponent(this);
   
   getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

   // Extended-mode renderer: supplies per-cell tooltips, which the ToolTipManager registration
   // above makes the tree request.
   setCellRenderer(new TreeCellRendererDefault(this));
   putClientProperty("JTree.lineStyle", "Angled");

   setRootVisible(true);

   setShowsRootHandles(true);

   setRowHeight(0);
   setLargeModel(true);
   setRowHeight(10);
   // Row height ends at 0, so each row takes its renderer's preferred height.
   setRowHeight(0);

   // Put tree inside viewport
   JViewport vp = ScrollPanel.getViewport();
   vp.add(this);
   
   // Add scroller panel as single big element to container
   HolderPanel.setLayout(new BorderLayout());
   HolderPanel.add(ScrollPanel, BorderLayout.CENTER);

   // Add tree selection listener
   this.addTreeSelectionListener ( new TreeSelectionListener() {
     // nodeChanged makes the selected row re-measure with its renderer. When the selection is
     // empty or the model is not a DefaultTreeModel, the exception is swallowed.
     public void valueChanged(TreeSelectionEvent e) {
      try {
       ((DefaultTreeModel)getModel()).nodeChanged((TreeNode)getSelectionPath().getLastPathComponent());
      }
      catch (Throwable ex) {
      }
     }
   } );

  }
  
  /** Constructor for derived trees. */
  public TreeDefault(TreeNode root) {
    // Sets none of HolderPanel, ScrollPanel or Appl; the subclass must set them before
    // refreshView(), repaintView() or scrollPathToVisible() are used.
    super(root);
  }
  
  
  public void scrollPathToVisible(TreePath path) {
    super.scrollPathToVisible(path);
    // Undo any horizontal scroll super made for a deeply nested path, keeping the left edge in
    // view.
    realignScrollBarToLeft();
  }

  public void realignScrollBarToLeft() {
    ScrollPanel.getHorizontalScrollBar().setValue( ScrollPanel.getHorizontalScrollBar().getMinimum() );
  }
 
  public void updateUI() {
    super.updateUI();
    
    // JTree's constructor calls updateUI() before Appl is assigned. Appl stays null there and in
    // root-only trees, which keep their renderer.
    if (Appl != null)
    setCellRenderer(new TreeCellRendererDefault(this));
  }
  
  /** To automatically capture all Exceptions and Errors regarding this call. */
  public void setToggleClickCount(int cc) {
   // Both Exceptions and Errors from the super call are swallowed.
   try {
    super.setToggleClickCount(cc);
   } catch (Exception e) {}
   catch (Error e) {}
  }
  
  
  /** Forces the real repainting of the tree, including its scroll- and holder-panel. */
  public void refreshView() {
   try {
    super.revalidate();
    super.repaint();
    ScrollPanel.revalidate();
    ScrollPanel.repaint();
    HolderPanel.revalidate();
   } catch (Throwable t) {
    super.revalidate();
   }
  }
  
  /** Forces the complete repainting of the view, including placements, of this tree.
    * @see #refreshView()
    */
  public void  repaintView() {
   // From another thread, invokeAndWait blocks the caller until the rebuild has run; interruption
   // and invocation failures are swallowed.
   if (SwingUtilities.isEventDispatchThread())
    repaintView_();
   else {
    Runnable r = new Runnable() {
     public void run() {
      repaintView_();
     }
    };
    
    try {
     SwingUtilities.invokeAndWait(r);
    } catch (Exception e) {}
   }
  }
  
  private void repaintView_()
  {
   // Always run on the event dispatch thread, see repaintView()
   ScrollPanel = new JScrollPane(this);
   HolderPanel.removeAll();
   HolderPanel.add(ScrollPanel, BorderLayout.CENTER);
   HolderPanel.revalidate();
   HolderPanel.repaint();
  }

}
