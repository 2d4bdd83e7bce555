package telvilia.dat;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.JButton;

import telvilia.sql.User;
import telvilia.sql.VisualField;

/**
 * The schema of a data panel: its parameters and user (Helper), its layers, and the button that
 * shows or hides the search layer.
 */
public class SchemaManager
{
    public static final String SHOWN = "Shown";
    public static final String HIDDEN = "Hidden";

    /** What the panels of the schema read: the parameters and the user. */
    public static class SchemaHelper
    {
        public Properties Params;
        public User U;

        public SchemaHelper(Properties params, User user)
        {
            Params = params;
            U = user;
        }
    }

    public SchemaHelper Helper;
    public JButton ShowOrHide;
    private final LayerManager Layers;

    public SchemaManager(Properties params, User user, LayerManager layers)
    {
        Helper = new SchemaHelper(params, user);
        Layers = layers;
        ShowOrHide = new JButton();
        ShowOrHide.setActionCommand(SHOWN);
        ShowOrHide.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                boolean show = HIDDEN.equals(ShowOrHide.getActionCommand());
                Layers.Search.setVisible(show);
                ShowOrHide.setActionCommand(show ? SHOWN : HIDDEN);
            }
        });
    }

    public LayerManager layerManager()
    {
        return Layers;
    }

    /** Shows the status text of the focused field on the button's tool tip. */
    public void actualize(String focusedfieldname, InputManager im)
    {
        String status = null;
        try
        {
            VisualField vifi = im.getVisualField(focusedfieldname);
            if (vifi != null) status = vifi.ForStatus;
        }
        catch (Exception e)
        {
            status = null;
        }
        ShowOrHide.setToolTipText(status == null || status.length() == 0 ? null : status);
    }
}
