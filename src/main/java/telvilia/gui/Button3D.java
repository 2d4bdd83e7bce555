/*
 * A JButton subclass that only forwards two constructors and publishes four translucent colors:
 * white at alpha 128 and 0, and black at alpha 0 and 64.
 */
package telvilia.gui;

import java.awt.Color;

import javax.swing.Icon;
import javax.swing.JButton;

public class Button3D extends JButton {
    // CONSTRUCTION

    public Button3D(){
        super();
    }

    public Button3D(Icon icon){
        super(icon);
    }

    // PUBLIC CONSTANTS for painting

    public static final Color COL_1TOP = new Color(255, 255, 255, 128);
    public static final Color COL_1END = new Color(255, 255, 255, 0);
    public static final Color COL_2TOP = new Color(0, 0, 0, 0);
    public static final Color COL_2END = new Color(0, 0, 0, 64);
}
