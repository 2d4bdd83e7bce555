package telvilia.gui;

import java.awt.Component;

import javax.swing.JPanel;

public class LinePanel
   extends JPanel {
/**
 * Létrehozza a LinePanel-t balra igazítva, megadott pixel horizontális résekkel
 */
public LinePanel(int horizgap)
{
   super(new LineLayout(horizgap));
}

/** Létrehozza a LinePanel-t balra igazítva, hgap = 3 pixel horizontális résekkel */
public LinePanel()
{
   super(new LineLayout());
}

public void add(Component comp, Object constraints)
{
   super.add(comp, constraints);
}

public Component add(Component comp)
{
   // Goes through the constraints overload with an empty name, so LineLayout.addLayoutComponent
   // records the component.
   super.add(comp, "");
   return comp;
}

}
