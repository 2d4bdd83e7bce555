/*
 * Builds a single-selection menu tree inside a scroll pane that fills the given holder panel,
 * drawn by TreeCellRendererForMenu. The setup mirrors the full TreeDefault constructor but starts
 * from the bare one, so every field and the layout are filled in here. The updateUI override and
 * the selection listener keep the renderer and the node sizes current.
 */
package telvilia.gui;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreeSelectionModel;

import telvilia.ext.client.App;

public class TreeForMenu extends TreeDefault
{
  public TreeForMenu(App app, TreeNode root, JPanel holder_panel) {
   // The bare parent constructor assigns no fields; the JTree constructor's own updateUI call
   // therefore sees a null Appl and installs no renderer.
   super(root);
   HolderPanel = holder_panel;

   // Use a Swing standard scroll-panel to display the viewport
   ScrollPanel = new JScrollPane();

   Appl = app;

   // Initialize Tooltip
   ToolTipManager.sharedInstance().registerComponent(this);

   getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
   
   setCellRenderer(new TreeCellRendererForMenu(this));
   putClientProperty("JTree.lineStyle", "Angled");

   setRootVisible(true);

   setShowsRootHandles(true);

   // A row height of zero makes each row take the renderer's preferred height, so the enlarged
   // bold leaves fit.
   setRowHeight(0);
   setLargeModel(true);
   setRowHeight(10);
   setRowHeight(0);

   // Put tree inside viewport
   JViewport vp = ScrollPanel.getViewport();
   vp.add(this);

   // Add scroller panel as single big element to container
   HolderPanel.setLayout(new BorderLayout());
   HolderPanel.add(ScrollPanel, BorderLayout.CENTER);

   // Add tree selection listener
   this.addTreeSelectionListener ( new TreeSelectionListener() {
     public void valueChanged(TreeSelectionEvent e) {
      // Signalling a change on the newly selected node makes the model re-measure and repaint it;
      // when the selection is cleared, getSelectionPath returns null and the resulting exception
      // is swallowed.
      try {
       ((DefaultTreeModel)getModel()).nodeChanged((TreeNode)getSelectionPath().getLastPathComponent());
      }
      catch (Throwable ex) {
      }
     }
   } );

  }
  
  public void updateUI() {
    super.updateUI();
    
    // When Appl is set, the parent updateUI has just installed a TreeCellRendererDefault; this
    // replaces it with the menu renderer.
    if (Appl != null)
    setCellRenderer(new TreeCellRendererForMenu(this));
  }
  
  public void refreshView() {
   // Revalidates and repaints the tree and its scroll pane, then revalidates the holder; if any
   // step throws, only the tree is revalidated.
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

}
