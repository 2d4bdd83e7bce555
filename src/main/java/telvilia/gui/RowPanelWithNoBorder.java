/*
 * RowPanel variant that removes the scroll pane's border, and in the five-argument form its
 * viewport border too, whenever a scroll pane exists.
 */
package telvilia.gui;

public class RowPanelWithNoBorder extends RowPanel {

    /**
     * Goes through RowPanel's default constructor, which builds a scroll pane and leaves its
     * border in place.
     */
    public RowPanelWithNoBorder() {
    }

    public RowPanelWithNoBorder(int hgap, int vgap) {
        super(hgap, vgap);
        if (Scroll != null) {
            Scroll.setBorder(null);
        }
    }

    public RowPanelWithNoBorder(int hgap, int vgap, int TopMargin, int LeftMargin) {
        // Passes linedBorder false, so no scroll pane is built.
        this(hgap, vgap, TopMargin, LeftMargin, false);
    }


    public RowPanelWithNoBorder(int hgap, int vgap, int TopMargin, int LeftMargin, boolean linedBorder) {
        super(hgap, vgap, TopMargin, LeftMargin, linedBorder);
        if (Scroll != null) {
            Scroll.setBorder(null);
            Scroll.setViewportBorder(null);
        }
    }
}
