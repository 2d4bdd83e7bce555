/*
 * Lays out a container's components in one left-to-right row, each at its preferred size with its
 * top at the top inset. Minimum and preferred sizes are computed the same way over that row.
 * Components sit in a fixed array, and lastleftpos marks the highest slot in use. Every sizing and
 * layout loop scans slots 0 to lastleftpos, skipping empty slots and invisible components. In
 * static mode a removal leaves a hole that a later addition refills; otherwise the array stays
 * packed in insertion order.
 */
package telvilia.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Balról jobbra elrendező, sorszerű layoutmanager.
 */
public class LineLayout
   implements LayoutManager {
      /**
       * Capacity of the component array; the array is never enlarged, so it holds at most this
       * many components.
       */
      private static final int INITIAL_SIZE = 500;
      int hgap = 3;
      Component leftc[];
      /**
       * Highest occupied slot, or -1 before anything is added; static mode never lowers it on
       * removal.
       */
      int lastleftpos = -1;
      boolean staticLayout;   // zárt forma

   /**
    * Létrehoz egy LineLayout-ot balra igazítva, hgap=3 pixel horizontális résekkel
    */
   public LineLayout()
   {
      leftc = new Component[INITIAL_SIZE];
   }

   /**
    * Létrehoz egy LineLayout-ot balra igazítva, megadott pixel horizontális résekkel
    */
   public LineLayout(int horizgap)
   {
      hgap = horizgap;
      leftc = new Component[INITIAL_SIZE];
   }

   /**
    * Létrehoz egy LineLayout-ot balra igazítva, megadott pixel horizontális résekkel
    */
   public LineLayout(int horizontalgap, boolean staticlayout)
   {
      hgap = horizontalgap;
      staticLayout = staticlayout;
      leftc = new Component[INITIAL_SIZE];
   }

   /**
    * A panelnek vagy keretnek minimum mérete
    */
   public Dimension minimumLayoutSize(Container target)
   {
      Dimension dim = new Dimension(0, 0);

      // balra igazított komponensek feldolgozása
      for(int i = 0; i <= lastleftpos; i++) {
         if(leftc[i] != null && leftc[i].isVisible()) {
            Dimension d = leftc[i].getMinimumSize();
            dim.height = Math.max(dim.height, d.height);
            // The gap follows every visible component, including the last, so widths 40 and 60
            // with hgap 3 and zero insets give 106.
            dim.width += d.width + hgap;
         }
      }

      Insets insets = target.getInsets();
      dim.width += insets.left + insets.right;
      dim.height += insets.top + insets.bottom;

      return dim;
   }

   public String toString()
   {
      return getClass().getName() + "[hgap=" + hgap + "]";
   }

   public void removeLayoutComponent(Component comp)
   {
      int i;

      for(i = 0; i <= lastleftpos; i++)
         if(comp.equals(leftc[i])) {
            // Static mode only clears the slot, so the other components keep their places;
            // otherwise later entries shift down, and removing A from [A, B, C] leaves [B, C] with
            // lastleftpos 1.
            if(staticLayout)
               leftc[i] = null;
            else {
               for(; i < lastleftpos; i++) {
                  leftc[i] = leftc[i + 1];
               }
               lastleftpos--;
               leftc[i] = null;
            }
            return;
         }

   }

   /**
    * A panelnek vagy keretnek optimális mérete
    */
   public Dimension preferredLayoutSize(Container target)
   {
      Dimension dim = new Dimension(0, 0);

      // balra igazított komponensek feldolgozása
      for(int i = 0; i <= lastleftpos; i++) {
         if(leftc[i] != null && leftc[i].isVisible()) {
            Dimension d = leftc[i].getPreferredSize();
            dim.height = Math.max(dim.height, d.height);
            dim.width += d.width + hgap;
         }
      }

      Insets insets = target.getInsets();
      dim.width += insets.left + insets.right;
      dim.height += insets.top + insets.bottom;

      return dim;
   }

   // ------------------------
   // PUBLIC METÓDUSOK
   // ------------------------

   /**
    * Belülre rajzolja a komponenseket
    */
   public void layoutContainer(Container target)
   {
      Insets insets = target.getInsets();
      target.getPreferredSize();
      int y = insets.top;
      int x = insets.left;

      for (int i = 0; i <= lastleftpos; i++) {
         if (leftc[i] != null && leftc[i].isVisible()) {
            Dimension d = leftc[i].getPreferredSize();
            // Positions ignore the container's real width, so components are never shrunk to fit.
            leftc[i].setBounds(x, y, d.width, d.height);
            x += d.width + hgap;
         }
      }
   }

   public void addLayoutComponent(String name, Component comp)
   {
      int i;

      if(staticLayout) {
         // The first empty slot is reused, so a new component fills a hole left by an earlier
         // removal; the name argument is ignored.
         for(i = 0; i < leftc.length; i++)
            if(leftc[i] == null) {
               leftc[i] = comp;
               lastleftpos = Math.max(lastleftpos, i);
               return;
            }
      }
      else
         leftc[++lastleftpos] = comp;
   }
}
