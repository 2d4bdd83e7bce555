/*
 * Lays out a container's children in two columns, left and right, each added under a "Left" or
 * "Right" constraint and kept in its own slot array. The size methods walk both arrays. They stack
 * the visible children in each column with vgap between them, put hgap between the columns, and
 * record middlepos, the x offset of the right column. layoutContainer reads that offset, so a size
 * calculation has to run before layout. Row jj of the layout pairs leftc[jj] with rightc[jj] at
 * the same top. As a scroll bar listener it forwards every scroll change to children of type
 * ComponentWithPopup.
 */
package telvilia.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;

import javax.swing.JComponent;

public class RowLayout implements LayoutManager2, AdjustmentListener {

    /**
     * Constraint strings are matched case-insensitively in addLayoutComponent. With any other
     * name, a component goes to the left column in the default mode and is not stored at all in
     * static mode.
     */
    public static final String LEFT = "Left";

    public static final String RIGHT = "Right";

    /**
     * Space between the two columns; it is always part of the total width, but it is added to
     * middlepos only when the left column has width.
     */
    int hgap;

    /**
     * Vertical space between consecutive visible children, counted once fewer than the number of
     * visible children in a column.
     */
    int vgap;

    /**
     * Left and right column slots; both arrays are always created and grown to the same length, so
     * either one can be indexed up to the larger last position.
     */
    Component[] leftc;

    Component[] rightc;

    /**
     * Index of the last used slot in each column, -1 when the column is empty; counts are lastpos
     * + 1, and in static mode that includes emptied slots below it.
     */
    int lastleftpos = -1;

    int lastrightpos = -1;

    /**
     * X offset of the right column from the left inset: the widest left child plus hgap, or 0 when
     * the left column has no width. Only minimumLayoutSize and preferredLayoutSize write it;
     * layoutContainer reads it.
     */
    int middlepos;

    /**
     * When true, removal clears a slot instead of shifting later children up, and adding fills the
     * first empty slot, so the remaining children keep their rows.
     */
    boolean staticLayout;

    /**
     * Ten slots per column to start; ensureCapacity grows the arrays as children are added.
     */
    public RowLayout() {
        leftc = new Component[10];
        rightc = new Component[10];
    }

    public RowLayout(int horizontalgap, int verticalgap) {
        hgap = horizontalgap;
        vgap = verticalgap;
        leftc = new Component[10];
        rightc = new Component[10];
    }

    public RowLayout(int horizontalgap, int verticalgap, boolean staticLayout) {
        hgap = horizontalgap;
        vgap = verticalgap;
        this.staticLayout = staticLayout;
        leftc = new Component[10];
        rightc = new Component[10];
    }

    /**
     * Uses each visible child's minimum size. A column's width is its widest child and its height
     * the sum of heights with vgap between them: left children 40x20 and 60x30 with vgap 5 give a
     * 60x55 column. The result is both widths plus hgap by the taller column, plus the container's
     * insets.
     */
    public Dimension minimumLayoutSize(Container parent) {
        Dimension dim = new Dimension(0, 0);
        synchronized (parent.getTreeLock()) {
            {
                int w1 = 0;
                int w2 = 0;

                int h1 = 0;
                int h2 = 0;

                boolean somethingfound = false;

                for (int jj = 0; jj <= lastleftpos; jj++) {
                    if (leftc[jj] != null && leftc[jj].isVisible()) {
                        Dimension mindLF = leftc[jj].getMinimumSize();
                        w1 = Math.max(w1, mindLF.width);
                        h1 = h1 + mindLF.height + vgap;
                        somethingfound = true;
                    }
                }
                // Takes back the vgap added after the last visible child, so n children carry n -
                // 1 gaps; an empty column stays at 0.
                if (somethingfound) {
                    h1 -= vgap;
                }

                somethingfound = false;
                for (int jj = 0; jj <= lastrightpos; jj++) {
                    if (rightc[jj] != null && rightc[jj].isVisible()) {
                        Dimension mindRF = rightc[jj].getMinimumSize();
                        w2 = Math.max(w2, mindRF.width);
                        h2 = h2 + mindRF.height + vgap;
                        somethingfound = true;
                    }
                }
                if (somethingfound) {
                    h2 -= vgap;
                }

                dim.width = w1 + hgap + w2;
                dim.height = Math.max(h1, h2);

                Insets insets = parent.getInsets();
                dim.width += insets.left + insets.right;
                dim.height += insets.top + insets.bottom;
                // layoutContainer depends on this side effect; with an empty or zero-width left
                // column the right column starts right at the left inset.
                middlepos = w1;
                if (middlepos > 0) middlepos += hgap;
            }
        }

        return dim;
    }

    /**
     * No upper bound in either direction.
     */
    public Dimension maximumLayoutSize(Container target) {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    /**
     * Nothing is cached, so there is nothing to discard; every size call recomputes from the
     * children.
     */
    public void invalidateLayout(Container target) {
    }

    /**
     * Measures the children's current sizes rather than their preferred or minimum ones, so the
     * result reflects the last layout. Width is the widest left child plus hgap and the left
     * inset; the right column contributes only through its height.
     */
    public Dimension getLeftSize(Container parent) {
        Dimension dim = new Dimension(0, 0);
        synchronized (parent.getTreeLock()) {
            {
                int w1 = 0;
                int w2 = 0;

                int h1 = 0;
                int h2 = 0;

                boolean somethingfound = false;

                for (int jj = 0; jj <= lastleftpos; jj++) {
                    if (leftc[jj] != null && leftc[jj].isVisible()) {
                        Dimension mindLF = leftc[jj].getSize();
                        w1 = Math.max(w1, mindLF.width);
                        h1 = h1 + mindLF.height + vgap;
                        somethingfound = true;
                    }
                }
                if (somethingfound) {
                    h1 -= vgap;
                }

                somethingfound = false;
                for (int jj = 0; jj <= lastrightpos; jj++) {
                    if (rightc[jj] != null && rightc[jj].isVisible()) {
                        Dimension mindRF = rightc[jj].getSize();
                        w2 = Math.max(w2, mindRF.width);
                        h2 = h2 + mindRF.height + vgap;
                        somethingfound = true;
                    }
                }
                if (somethingfound) {
                    h2 -= vgap;
                }

                dim.width = w1 + hgap;
                dim.height = Math.max(h1, h2);

                Insets insets = parent.getInsets();
                dim.width += insets.left;
                dim.height += insets.top + insets.bottom;
            }
        }
        return dim;
    }


    /**
     * Takes the largest preferred width and, separately, the largest preferred height over the
     * visible right children, so the result need not match any one child. Sizes 80x20 and 120x18
     * give 120x20; insets and vgap are not included.
     */
    public Dimension getMaxSizeOfRight(Container parent) {
        int w1 = 0;
        int h1 = 0;
        synchronized (parent.getTreeLock()) {
            for (int jj = 0; jj <= lastrightpos; jj++) {
                if (rightc[jj] != null && rightc[jj].isVisible()) {
                    Dimension preferredSize = rightc[jj].getPreferredSize();
                    w1 = Math.max(w1, preferredSize.width);
                    h1 = Math.max(h1, preferredSize.height);
                }
            }
        }
        return new Dimension(w1, h1);
    }

    /**
     * Widens every visible right child to the widest preferred width while keeping its own
     * preferred height: 80x20 and 120x18 become 120x20 and 120x18. Then it validates parent.
     */
    public void resizeRight(Container parent) {
        int w1 = 0;
        int h1 = 0;
        // Called before the tree lock is taken; getMaxSizeOfRight takes the lock on its own.
        Dimension d = getMaxSizeOfRight(parent);
        synchronized (parent.getTreeLock()) {
            for (int jj = 0; jj <= lastrightpos; jj++) {
                if (rightc[jj] != null && rightc[jj].isVisible()) {
                    Dimension preferredSize = rightc[jj].getPreferredSize();
                    w1 = preferredSize.width;
                    h1 = preferredSize.height;
                    {
                        w1 = d.width;
                    }
                    Dimension dim = new Dimension(w1, h1);
                    rightc[jj].setSize(dim);
                    // Pinning the preferred, minimum and maximum sizes makes later layouts keep
                    // the new width, and later calls to getMaxSizeOfRight see these pinned widths.
                    if (rightc[jj] instanceof JComponent) {
                        JComponent jc = (JComponent) rightc[jj];
                        jc.setPreferredSize(dim);
                        jc.setMinimumSize(dim);
                        jc.setMaximumSize(dim);
                    }
                }
            }
        }
        parent.validate();
    }

    /**
     * Like getLeftSize, measures current sizes. Width is the widest right child plus the right
     * inset, height the taller column plus the top and bottom insets; the left column counts only
     * through its height.
     */
    public Dimension getRigthSize(Container parent) {
        Dimension dim = new Dimension(0, 0);
        synchronized (parent.getTreeLock()) {
            {
                int w1 = 0;
                int w2 = 0;

                int h1 = 0;
                int h2 = 0;

                boolean somethingfound = false;

                for (int jj = 0; jj <= lastleftpos; jj++) {
                    if (leftc[jj] != null && leftc[jj].isVisible()) {
                        Dimension mindLF = leftc[jj].getSize();
                        w1 = Math.max(w1, mindLF.width);
                        h1 = h1 + mindLF.height + vgap;
                        somethingfound = true;
                    }
                }
                if (somethingfound) {
                    h1 -= vgap;
                }


                somethingfound = false;
                for (int jj = 0; jj <= lastrightpos; jj++) {
                    if (rightc[jj] != null && rightc[jj].isVisible()) {
                        Dimension mindRF = rightc[jj].getSize();
                        w2 = Math.max(w2, mindRF.width);
                        h2 = h2 + mindRF.height + vgap;
                        somethingfound = true;
                    }
                }
                if (somethingfound) {
                    h2 -= vgap;
                }

                dim.width = w2;
                dim.height = Math.max(h1, h2);

                Insets insets = parent.getInsets();
                dim.width += insets.right;
                dim.height += insets.top + insets.bottom;
            }
        }
        return dim;
    }

    /**
     * In static mode the count includes emptied slots, so getLeftComponentAt can return null for
     * an index below it.
     */
    public int getLeftComponentCount() {
        return lastleftpos + 1;
    }

    /**
     * Only the array's own range check applies: an index past the array length throws
     * ArrayIndexOutOfBoundsException, and one above the last position returns null.
     */
    public Component getLeftComponentAt(int i) {
        return leftc[i];
    }

    /**
     * Same rules as the left pair: emptied static slots are counted and returned as null.
     */
    public int getRightComponentCount() {
        return lastrightpos + 1;
    }

    public Component getRightComponentAt(int i) {
        return rightc[i];
    }


    /**
     * Grows both arrays together whenever index n would be the final slot or beyond, so index n
     * can be written and static mode still finds a null slot. The new length is the old one plus
     * 10, or n if that is larger: length 10 with n = 10 grows to 20, while n = 9 leaves it alone.
     */
    final synchronized void ensureCapacity(int n) {
        int part = leftc.length;

        if (n > (part - 1)) {
            Component oldleftc[] = leftc;
            Component oldrightc[] = rightc;

            int incr = part + 10;
            if (incr < n) incr = n;

            leftc = new Component[incr];
            System.arraycopy(oldleftc, 0, leftc, 0, lastleftpos + 1);
            rightc = new Component[incr];
            System.arraycopy(oldrightc, 0, rightc, 0, lastrightpos + 1);
        }
    }

    public String toString() {
        return getClass().getName() + "[hgap=" + hgap + ",vgap=" + vgap + "]";
    }

    /**
     * Removes the first slot equal to c, searching the left column before the right; if c is not
     * found nothing changes.
     */
    public void removeLayoutComponent(Component c) {
        synchronized (c.getTreeLock()) {
            {
                for (int jj = 0; jj <= lastleftpos; jj++) {
                    if (leftc[jj] != null && c.equals(leftc[jj])) {
                        // Static mode only clears the slot, leaving the last position and every
                        // other child's row as they were.
                        if (staticLayout) {
                            leftc[jj] = null;
                            return;
                        } else {
                            // Shifts each later child down one slot: left [A, B, C] without B
                            // becomes [A, C, null], and lastleftpos goes from 2 to 1.
                            while (jj < lastleftpos) {
                                leftc[jj] = leftc[jj + 1];
                                jj++;
                            }
                            lastleftpos--;
                            //In the end always remove the last component
                            leftc[jj] = null;
                            return;
                        }
                    }
                }

                for (int jj = 0; jj <= lastrightpos; jj++) {
                    if (rightc[jj] != null && c.equals(rightc[jj])) {
                        if (staticLayout) {
                            rightc[jj] = null;
                            return;
                        } else {
                            while (jj < lastrightpos) {
                                rightc[jj] = rightc[jj + 1];
                                jj++;
                            }
                            lastrightpos--;
                            //In the end always remove the last component
                            rightc[jj] = null;
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Same column arithmetic as minimumLayoutSize, using preferred sizes. A left column 100 wide,
     * a right column 200 wide, hgap 5 and insets of 3 on each side give width 311 and middlepos
     * 105.
     */
    public Dimension preferredLayoutSize(Container parent) {
        Dimension dim = new Dimension(0, 0);
        synchronized (parent.getTreeLock()) {
            {
                int w1 = 0;
                int w2 = 0;

                int h1 = 0;
                int h2 = 0;

                boolean somethingfound = false;

                for (int jj = 0; jj <= lastleftpos; jj++) {
                    if (leftc[jj] != null && leftc[jj].isVisible()) {
                        Dimension prefLF = leftc[jj].getPreferredSize();
                        w1 = Math.max(w1, prefLF.width);
                        h1 = h1 + prefLF.height + vgap;
                        somethingfound = true;
                    }
                }

                if (somethingfound) {
                    h1 -= vgap;
                }

                somethingfound = false;
                for (int jj = 0; jj <= lastrightpos; jj++) {
                    if (rightc[jj] != null && rightc[jj].isVisible()) {
                        Dimension prefRF = rightc[jj].getPreferredSize();
                        w2 = Math.max(w2, prefRF.width);
                        h2 = h2 + prefRF.height + vgap;
                        somethingfound = true;
                    }
                }
                if (somethingfound) {
                    h2 -= vgap;
                }

                dim.width = w1 + hgap + w2;
                dim.height = Math.max(h1, h2);

                Insets insets = parent.getInsets();
                dim.width += insets.left + insets.right;
                dim.height += insets.top + insets.bottom;

                middlepos = w1;
                if (middlepos > 0) middlepos += hgap;
            }
        }
        return dim;
    }

    /**
     * Places row jj's left child at the left inset and its right child at insets.left + middlepos,
     * both at the same top. The next row starts below the taller of the two plus vgap. Children
     * keep their preferred sizes unless they are List instances.
     */
    public void layoutContainer(Container parent) {
        synchronized (parent.getTreeLock()) {
            // For a container without a fixed preferred size, this call can run
            // preferredLayoutSize and so refresh middlepos before it is read below.
            Dimension dcont = parent.getPreferredSize();
            Insets insets = parent.getInsets();
            int topTop = insets.top;
            int leftLeft = insets.left;
            int topleft = topTop;
            int topright = topTop;
            int leftright = leftLeft + middlepos;

            // Runs to the longer column; both arrays share one length, so the shorter column's
            // index stays in range and reads null.
            for (int jj = 0, max = Math.max(lastleftpos, lastrightpos); jj <= max; jj++) {
                int topmax1 = 0;
                if (leftc[jj] != null && leftc[jj].isVisible()) {
                    Dimension dleft = leftc[jj].getPreferredSize();
                    int width = dleft.width;
                    int height = dleft.height;
                    // A left List is stretched to middlepos - hgap, which equals the left column's
                    // width whenever that column has width.
                    if (leftc[jj] instanceof List) {
                        width = middlepos - hgap;
                        height = dleft.height;
                    }

                    reBound(leftc[jj], leftLeft, topleft, width, height);
                    topmax1 = dleft.height;
                }
                int topmax2 = 0;
                if (rightc[jj] != null && rightc[jj].isVisible()) {
                    Dimension dright = rightc[jj].getPreferredSize();
                    int width = dright.width;
                    int height = dright.height;
                    // A right List spans from the right column's x to the container's preferred
                    // width. With width 311 and x 108 it gets 203, the right column's 200 plus the
                    // right inset.
                    if (rightc[jj] instanceof List) {
                        width = dcont.width - (leftLeft + middlepos);
                        height = dright.height;
                    }
                    reBound(rightc[jj], leftright, topright, width, height);
                    topmax2 = dright.height;
                }
                // Both columns share each row's top, so a row is as tall as its taller child.
                topleft += Math.max(topmax1, topmax2) + vgap;
                topright = topleft;
            }
        }
    }

    /**
     * Applies the new bounds and compares them with the old ones to decide whether a
     * ComponentWithPopup needs a direct notification.
     */
    private void reBound(Component comp, int left, int topleft, int width, int height) {
        Rectangle oldrec = comp.getBounds();
        comp.setBounds(left, topleft, width, height);
        Rectangle newrec = comp.getBounds();

        // unchanged bounds fire no event of their own, so notify popup components directly
        if ((comp instanceof ComponentWithPopup) && oldrec.equals(newrec)) {
            ComponentWithPopup cwp = ((ComponentWithPopup) comp);
            cwp.componentMovedOrResized(new ComponentEvent(comp, ComponentEvent.COMPONENT_RESIZED));
        }
    }

    /**
     * Scrolling moves children on screen without changing their bounds, so each visible
     * ComponentWithPopup in either column gets a COMPONENT_RESIZED event on every scroll bar
     * change.
     */
    public void adjustmentValueChanged(AdjustmentEvent e) {
        for (int jj = 0, max = Math.max(lastleftpos, lastrightpos); jj <= max; jj++) {
            if (leftc[jj] != null && leftc[jj].isVisible()) {
                if (leftc[jj] instanceof ComponentWithPopup) {
                    ComponentWithPopup cwp = ((ComponentWithPopup) leftc[jj]);
                    cwp.componentMovedOrResized(new ComponentEvent(leftc[jj], ComponentEvent.COMPONENT_RESIZED));
                }
            }
            int topmax2 = 0;
            if (rightc[jj] != null && rightc[jj].isVisible()) {
                if (rightc[jj] instanceof ComponentWithPopup) {
                    ComponentWithPopup cwp = ((ComponentWithPopup) rightc[jj]);
                    cwp.componentMovedOrResized(new ComponentEvent(rightc[jj], ComponentEvent.COMPONENT_RESIZED));
                }
            }
        }
    }

    /**
     * Rejects non-String constraints with IllegalArgumentException; a null constraint is passed on
     * and treated as an unknown name.
     */
    public void addLayoutComponent(Component comp, Object constraints) {
        synchronized (comp.getTreeLock()) {
            if ((constraints != null) && (!(constraints instanceof String))) {
                throw new IllegalArgumentException(
                        "cannot add to layout: constraint must be a string (or null)");
            }
            this.addLayoutComponent((String) constraints, comp);
        }
    }

    public void addLayoutComponent(String name, Component comp) {
        synchronized (comp.getTreeLock()) {
            // Makes sure index lastpos + 1 exists in both arrays before anything is written.
            ensureCapacity(lastleftpos + 1);
            ensureCapacity(lastrightpos + 1);

            // Static mode: the component takes the first null slot, which may be an emptied one
            // below the last position, and lastpos only moves up. A name other than Left or Right
            // adds nothing.
            if (staticLayout) {
                if (LEFT.equalsIgnoreCase(name)) {
                    for (int jj = 0; jj < leftc.length; jj++) {
                        if (leftc[jj] == null) {
                            leftc[jj] = comp;
                            lastleftpos = Math.max(lastleftpos, jj);
                            return;
                        }
                    }
                } else if (RIGHT.equalsIgnoreCase(name)) {
                    for (int jj = 0; jj < rightc.length; jj++) {
                        if (rightc[jj] == null) {
                            rightc[jj] = comp;
                            lastrightpos = Math.max(lastrightpos, jj);
                            return;
                        }
                    }
                }
            } else {
                // Default mode appends after the last position; any name other than Right, null
                // included, goes left.
                if (LEFT.equalsIgnoreCase(name)) {
                    leftc[++lastleftpos] = comp;
                } else if (RIGHT.equalsIgnoreCase(name)) {
                    rightc[++lastrightpos] = comp;
                } else {
                    leftc[++lastleftpos] = comp;
                }
            }
        }
    }

    /**
     * Both alignments report the centre.
     */
    public float getLayoutAlignmentX(Container target) {
        return 0.5f;
    }

    public float getLayoutAlignmentY(Container target) {
        return 0.5f;
    }
}
