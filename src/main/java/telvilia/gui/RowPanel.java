/*
 * Wraps a two-column RowLayout panel, optionally inside a scroll pane, and forwards adding, sizing
 * and lookup calls to that inner panel and its layout. The outer panel uses BorderLayout and holds
 * either the JScrollPane or the inner panel directly. The inner panel is Scrollable and takes its
 * viewport size and scroll steps from the layout's children. The layout listens to both scroll
 * bars, so popup children are told about scrolling.
 */
package telvilia.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

public class RowPanel extends JPanel {

    /**
     * Null when built with linedBorder false; every use checks for that.
     */
    protected JScrollPane Scroll;
    protected JPanel Panel;
    /**
     * Serves as the inner panel's layout manager and as the listener on both scroll bars.
     */
    protected RowLayout RL;
    /**
     * The margins are also set as the inner panel's empty border; the size helpers below add them
     * again on top of the layout's insets.
     */
    protected int TopMargin;
    protected int LeftMargin;

    public RowPanel() {
        this(0, 0, 3, 3);
    }

    public RowPanel(int hgap, int vgap) {
        this(hgap, vgap, 3, 3);
    }

    public RowPanel(int hgap, int vgap, int TopMargin, int LeftMargin) {
        this(hgap, vgap, TopMargin, LeftMargin, true);
    }

    /**
     * Builds the inner panel first, so Scroll is still null inside initPanel. The single-argument
     * add is not overridden, so the scroll pane or inner panel lands in the BorderLayout centre.
     */
    public RowPanel(int hgap, int vgap, int TopMargin, int LeftMargin, boolean linedBorder) {
        super(new BorderLayout());
        RL = new RowLayout(hgap, vgap);
        initPanel(TopMargin, LeftMargin);
        if (linedBorder) {
            Scroll = new JScrollPane(Panel);
            add(Scroll);
        } else {
            add(Panel);
        }

        this.TopMargin = TopMargin;
        this.LeftMargin = LeftMargin;




        if (Scroll != null) {
            Scroll.getHorizontalScrollBar().addAdjustmentListener(RL);
            Scroll.getVerticalScrollBar().addAdjustmentListener(RL);
        }

    }

    /**
     * An override must set Panel, because the constructor and every forwarding method use it.
     */
    protected void initPanel(int TopMargin, int LeftMargin) {
        Panel = new P(this, RL);
        Panel.setBorder(BorderFactory.createEmptyBorder(TopMargin, LeftMargin, TopMargin, LeftMargin));
    }

    /**
     * Sends the component to the inner panel, so the constraint must be a String or null for
     * RowLayout.
     */
    public void add(Component comp, Object constraints) {
        Panel.add(comp, constraints);
    }

    public void addLeft(Component comp) {
        Panel.add(comp, RowLayout.LEFT);
    }

    public void addRight(Component comp) {
        Panel.add(comp, RowLayout.RIGHT);
    }

    public RowLayout layoutManager() {
        return RL;
    }

    public void setBackColor(Color color) {
        Panel.setBackground(color);
        if (Scroll != null) {
            Scroll.setBackground(color);
        }
    }

    public void setForeColor(Color color) {
        Panel.setForeground(color);
        if (Scroll != null) {
            Scroll.setForeground(color);
        }
    }

    /**
     * Takes the inner panel's layout minimum, which already includes the margin border, and adds
     * twice LeftMargin to the width and TopMargin once to the height: 200x100 with margins of 3
     * gives 206x103. It also refreshes middlepos.
     */
    public Dimension minimumLayoutSize() {
        Dimension d = this.RL.minimumLayoutSize(Panel);
        d.width += LeftMargin + LeftMargin;
        d.height += TopMargin;
        return d;
    }

    public int getPreferredHeight() {
        Dimension d = this.RL.preferredLayoutSize(Panel);
        d.height += TopMargin;
        return d.height;
    }

    public int getPreferredWidth() {
        Dimension d = this.RL.preferredLayoutSize(Panel);
        d.width += LeftMargin;
        return d.width;
    }


    public int getLeftComponentCount() {
        return this.RL.getLeftComponentCount();
    }

    public Component getLeftComponentAt(int i) {
        return this.RL.getLeftComponentAt(i);
    }

    public int getRightComponentCount() {
        return this.RL.getRightComponentCount();
    }

    public Component getRightComponentAt(int i) {
        return this.RL.getRightComponentAt(i);
    }

    /**
     * Passes this outer panel, which the layout uses only for its tree lock; the measured children
     * belong to the inner panel.
     */
    public Dimension getMaxSizeOfRight() {
        return this.RL.getMaxSizeOfRight(this);
    }

    /**
     * Pins the right column's widths, then validates this outer panel.
     */
    public void resizeRight() {
        this.RL.resizeRight(this);
    }


    /**
     * The guards let this run while Panel is still unset and when no scroll pane exists.
     */
    public void setOpaque(boolean isopaque) {
        super.setOpaque(isopaque);
        if (Panel != null) {
            Panel.setOpaque(isopaque);
        }
        if (Scroll != null) {
            Scroll.setOpaque(isopaque);
        }
    }

    public JScrollPane getScrollPanel() {
        return Scroll;
    }

    public JPanel getPanel() {
        return Panel;
    }

    /**
     * Lays out with the middlepos from the previous size calculation, then returns the preferred
     * size, which recomputes middlepos for the next layout.
     */
    public Dimension refreshView() {
        this.RL.layoutContainer(this.Panel);
        return this.RL.preferredLayoutSize(this.Panel);
    }

    /**
     * Scrollable inner panel; it keeps its outer RowPanel in order to reach the shared RowLayout
     * and its column arrays.
     */
    protected static class P extends JPanel implements Scrollable {
        private final RowPanel rowPanel;

        P(RowPanel rowPanel, LayoutManager lmgr) {
            super(lmgr);
            this.rowPanel = rowPanel;
        }

        public Dimension getPreferredScrollableViewportSize() {
            return this.rowPanel.RL.preferredLayoutSize(this);
        }

        /**
         * Vertical falls through to horizontal, so both use one step: the tallest visible
         * preferred height in either column plus vgap, e.g. 24 + 4 = 28 pixels. The
         * visibleRect-based value remains only if the loop throws; other orientation values return
         * 0.
         */
        public int getScrollableUnitIncrement(Rectangle visibleRect,
                                              int orientation, int direction) {
            int retval = 0;
            switch (orientation) {
                case SwingConstants.VERTICAL:
                    retval = visibleRect.height / 33;
                    // falls through
                case SwingConstants.HORIZONTAL:
                    retval = visibleRect.width / 33;
                    try {
                        int k = 0;
                        int l = 0;
                        RowLayout rl = this.rowPanel.RL;
                        for (int jj = 0, max = Math.max(rl.lastleftpos, rl.lastrightpos); jj <= max; jj++) {
                            if (rl.leftc[jj] != null && rl.leftc[jj].isVisible()) {
                                k = Math.max(k, rl.leftc[jj].getPreferredSize().height);
                            }
                            if (rl.rightc[jj] != null && rl.rightc[jj].isVisible()) {
                                l = Math.max(l, rl.rightc[jj].getPreferredSize().height);
                            }
                        }
                        retval = Math.max(k, l) + rl.vgap;
                    } catch (Exception e) {
                    }
                    break;
            }
            return retval;
        }

        /**
         * Vertical returns the visible height and horizontal returns the visible width.
         */
        public int getScrollableBlockIncrement(Rectangle visibleRect,
                                               int orientation, int direction) {
            // Any other orientation value returns 0.
            int retval = 0;
            switch (orientation) {
                case SwingConstants.VERTICAL:
                    retval = visibleRect.height;
                    break;
                case SwingConstants.HORIZONTAL:
                    retval = visibleRect.width;
                    break;
            }
            return retval;
        }

        /**
         * Neither dimension tracks the viewport, so the panel keeps its preferred size and scrolls
         * when that is larger than the view.
         */
        public boolean getScrollableTracksViewportWidth() {
            return false;
        }

        public boolean getScrollableTracksViewportHeight() {
            return false;
        }

    }
}
