/*
 * Shows search results as a tree inside a caller's holder panel and implements SearchResultType.
 * The public constructor builds a root node whose user object is a JLabel, optionally with an
 * icon. It wraps a TreeDefault in an inner panel and puts itself in the center of the holder
 * panel. setHeader renames the root and removes all its children, and showResult and clearResult
 * both start from that reset. showResult expects a Vector of two Vectors, node data and node ids,
 * and fills, refreshes, expands and repaints the tree through TreeHelper. setSelectedID walks the
 * tree's rows and selects those whose TreeNodeWithID matches an id.
 */
package telvilia.gui;

import java.awt.BorderLayout;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import telvilia.ext.client.App;
import telvilia.util.UTIL_;

/* *********************************************************** */
/* ********************************************************** */
/*                  a keresési eredmény fa                    */
/* ********************************************************** */
/* ********************************************************** */

public class SearchResultInTree extends JPanel implements SearchResultType 
{
  /**
   * Tree is assigned only in the public constructor. Objects made with the protected constructor
   * need a subclass to set it before setHeader or showResult can run.
   */
  protected TreeDefault  Tree;
  protected ImageIcon    IconForRoot;
  protected JPanel       HolderPanel;
  
  public SearchResultInTree(JPanel holderpanel, ImageIcon rooticon, App app)
  {
    // The white background is applied only when GUI_ returns a colour for this app. Otherwise the
    // default background stays.
    super.setLayout( new BorderLayout() );
    if (GUI_.GetWhiteColorOrNull(app)!=null)
    {
     super.setBackground(GUI_.GetWhiteColorOrNull(app));
    }
    
    /* ------------------------------------------- */
    /* ikon a gyökér menünek */
    /* ------------------------------------------- */
    if (rooticon!=null){IconForRoot=rooticon;}

    /* ------------------------------------------- */
    /*             gyökér alkotása                 */
    /* ------------------------------------------- */
    DefaultMutableTreeNode rootnode = new DefaultMutableTreeNode("Gyökér");
    // The root's user object is a JLabel rather than text, and setHeader later casts it back to
    // JLabel, so it must stay a JLabel.
    JLabel rootlabel;
    if (IconForRoot!=null)
    {
      rootlabel = new JLabel("Gyökér", IconForRoot, JLabel.LEFT );
    }
    else
    {
      rootlabel = new JLabel("Gyökér");
    }
    rootnode.setUserObject(rootlabel);
    
    /* ------------------------------------------- */
    /*             fa alkotása                     */
    /* ------------------------------------------- */
    JPanel treeholder=new JPanel();
    Tree = new TreeDefault(app,rootnode,treeholder);
    HolderPanel=holderpanel;
    add( treeholder, BorderLayout.CENTER);
    /* ------------------------------------------- */
    /*             A HolderPanel-t feltölti        */
    /* ------------------------------------------- */
    
    HolderPanel.setLayout( new BorderLayout() );
    HolderPanel.add( this, BorderLayout.CENTER);
    HolderPanel.revalidate();
    HolderPanel.repaint();
  }
  
  /* --------------------------------------------------------------- */
  
  protected SearchResultInTree(App app)
  {
    // Sets neither Tree, HolderPanel nor IconForRoot, leaving all three null.
    super( new BorderLayout() );
    if (GUI_.GetWhiteColorOrNull(app)!=null)
    {
      super.setBackground(GUI_.GetWhiteColorOrNull(app));
    }
  }
  
  /* --------------------------------------------------------------- */
  /*                    fejléc beállítás                             */
  /* --------------------------------------------------------------- */
  public void setHeader( String header )
          throws Exception
  {
    /* ------------------------------------------- */
    /*                 gyökér meghatározása        */
    /* ------------------------------------------- */
    DefaultMutableTreeNode rootnode = TreeHelper.getRootNodeOfTree(Tree);
    // Edits the same JLabel and stores it back on the root. Removing all children next means any
    // change of header also drops the previous result.
    JLabel label = (JLabel) rootnode.getUserObject();
    label.setText(header); 
    rootnode.setUserObject(label);
    TreeHelper.removeAllChildrenNode( Tree, rootnode );
    HolderPanel.revalidate();
    HolderPanel.repaint();
  }
  
  /* --------------------------------------------------------------- */
  /*                    eredmény megjelenítése                       */
  /* --------------------------------------------------------------- */
  public void showResult( Object result, String header )
          throws Exception
  {
    
    // result must be a Vector with node data at index 0 and node ids at index 1. For example, [[a,
    // b], [1, 2]] gives the data [a, b] and the ids [1, 2]. Anything else fails with
    // ClassCastException.
    Vector nodedata = (Vector) ((Vector)result).elementAt(0);
    Vector nodeids = (Vector) ((Vector)result).elementAt(1);
    
    /* ------------------------------------------- */
    /* a fejléc beállítása (ami a gyökér feliratában látszik) */
    /* ------------------------------------------- */
    setHeader(header);
    
    /* ------------------------------------------- */
    /*                   fa alkotása (ha van) */
    /* ------------------------------------------- */
    if ( nodedata.size()>0)
    {
      // Runs only when there is data. With an empty data Vector, the tree keeps just the renamed
      // root left by setHeader.
      TreeHelper helper = new TreeHelper (Tree);
      helper.setData( nodedata , nodeids );
    }
    /* ------------------------------------------- */
    /*                   majd a frissítés             */
    /* ------------------------------------------- */
    TreeHelper.refreshTree(Tree);
    /* ------------------------------------------- */
    /*                   majd a kinyitás              */
    /* ------------------------------------------- */
    TreeHelper.expandTree(Tree);
    
    // Refresh, expand and repaint run in that order, whether or not data was added.
    Tree.repaintView();
  }

  /* --------------------------------------------------------------- */
  /*                 eredmény üresre állítása                        */
  /* --------------------------------------------------------------- */
  public void clearResult(String header)
     throws Exception
  {
    // Relies on setHeader removing every child of the root, so clearing needs no separate step.
    setHeader(header);
  }

  /* --------------------------------------------------------------- */
  /*                aktuális kijelölt objektum beállítása            */
  /* --------------------------------------------------------------- */
  public void setSelectedID(Object uniqid)
    throws Exception
  {
    // The row count is read once before the loop, and only rows 0 to n-1 are checked.
    int n = Tree.getRowCount();
    try
    {
      // A null id leaves the current selection untouched. Any other id first clears the selection.
      if (uniqid!=null)
      {
        /* ------------------------------------------- */          
        /* és minden objektumon végigmegy */
        /* ------------------------------------------- */          
        Tree.clearSelection();
        for (int i=0; i<n; i++)
        {
          TreePath path = Tree.getPathForRow(i);
          Object obj = path.getLastPathComponent();
          // Only TreeNodeWithID rows are compared, so the root, a plain DefaultMutableTreeNode, is
          // never matched.
          if (obj instanceof TreeNodeWithID)
          {
            TreeNodeWithID selectednode = (TreeNodeWithID)path.getLastPathComponent();
            if (selectednode.equalsID(uniqid))
            {
              // Each matching row is selected, made visible and scrolled into view.
              Tree.setSelectionRow(i);
              Tree.makeVisible(path);
              Tree.scrollPathToVisible(path);
            }
          }
        }
      }
    }
    catch(Exception e)
    {
      // Exceptions are handed to UTIL_.RunExc and not rethrown, so callers never see them despite
      // the throws clause.
      UTIL_.RunExc(e);
    }
  }
  
  /** 
   * A gyökér node kiválasztása
   * @return      semmi
  */
  public void selectRootNode()
  {
    // Clears the selection, then selects row 0. Any exception from that selection is swallowed.
    Tree.clearSelection();
    try
    {
      Tree.setSelectionRow(0);
    }
    catch (Exception e){}
    TreeHelper.getRootNodeOfTree(Tree);
  }
}
