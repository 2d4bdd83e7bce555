/*
 * Shows login state as a row of icon labels, one for each enabled kind: "iaa", "signing" and
 * "decrypting". On Mac OS X it adds one extra empty filler label. Every label starts with its
 * logged-out icon. propertyChange swaps a label's icon when a "LOGGED IN/OUT" event names its
 * kind. With enable set, double-clicking a label asks MainImpl's config manager to log that kind
 * in or out. The choice between login and logout depends on which icon the label currently shows.
 */
package hu.telvilia.epa.client;

import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import telvilia.ext.client.AppAssistant;
import telvilia.util.UTIL_;

public class LoginStatusPanel_ extends JPanel implements PropertyChangeListener
{
    /**
     * Each label stays null when its kind is disabled, and propertyChange tolerates that.
     */
    protected JLabel IAALabel;

    protected JLabel SigningLabel;

    protected JLabel DecryptingLabel;

    protected boolean IsIAALoggedIn;

    protected boolean IsSigningLoggedIn;

    protected boolean IsDecryptingLoggedIn;

    /**
     * The double-click handlers compare against these icon instances, so the icons must stay the
     * same objects that propertyChange assigns.
     */
    protected Icon IAALoggedInIcon;

    protected Icon IAALoggedOutIcon;

    protected Icon SIGLoggedInIcon;

    protected Icon SIGLoggedOutIcon;

    protected Icon DECLoggedInIcon;

    protected Icon DECLoggedOutIcon;

    /**
     * By default there is no click toggling and only the signing label is shown.
     */
    public LoginStatusPanel_(AppAssistant assistant)
    {
        this(assistant, false, false, true, false);
    }

    public LoginStatusPanel_(AppAssistant assistant, boolean enable,
            boolean iaa, boolean sig, boolean dec)
    {
        // One grid column for each enabled label, plus one on Mac OS X; signing only on Mac OS X
        // gives 2 columns. The count must match the labels added below.
        int count = 0;

        if (iaa)
        {
            count++;
        }

        if (sig)
        {
            count++;
        }

        if (dec)
        {
            count++;
        }

        if (UTIL_.UnderMacOSX())
        {
            count++;
        }
        
        super.setLayout(new GridLayout(1, count));

        if (iaa)
        {
            IAALoggedOutIcon = assistant.loadImageIcon(
                "telvilia/medias/images/gui/StatusLine/iaa_logged_off.gif", "");
            IAALoggedInIcon = assistant.loadImageIcon(
                "telvilia/medias/images/gui/StatusLine/iaa_logged_on.gif", "");
            IAALabel = new JLabel(IAALoggedOutIcon);
            IAALabel.setToolTipText(assistant
                .translateIt("azonosítás ki/bejelentkezési állapot"));

            if (enable)
            {
                IAALabel.addMouseListener(new MouseAdapter()
                {
                    public void mouseClicked(MouseEvent e)
                    {
                        // Only double clicks act; single clicks and any other click count are
                        // ignored.
                        if (e.getClickCount() == 2)
                        {
                            // A label showing the logged-in icon triggers a logout, and anything
                            // else triggers a login. The label's state is therefore only as
                            // current as the last propertyChange.
                            if (IAALabel.getIcon().equals(IAALoggedInIcon))
                            {
                                MainImpl.sharedInstance().getConfigManager()
                                        .logout("iaa");
                            }
                            else
                            {
                                MainImpl.sharedInstance().getConfigManager()
                                        .login("iaa");
                            }
                        }
                    }
                });
            }

            super.add(IAALabel);
        }

        if (sig)
        {
            // The signing label's logged-out icon is an empty image, so the label looks blank
            // until login.
            SIGLoggedOutIcon = assistant.loadImageIcon(
                "medias/images/epa/client/Main_/EmptyIcon.gif", "");
            SIGLoggedInIcon = assistant
                    .loadImageIcon(
                        "medias/images/epa/client/LoginStatusPanel_/TokenWorkIcon.gif",
                        "");
            SigningLabel = new JLabel(SIGLoggedOutIcon);
            SigningLabel.setToolTipText(assistant
                    .translateIt("aláírási ki/bejelentkezési állapot"));

            if (enable)
            {
                SigningLabel.addMouseListener(new MouseAdapter()
                {
                    public void mouseClicked(MouseEvent e)
                    {
                        if (e.getClickCount() == 2)
                        {
                            if (SigningLabel.getIcon().equals(SIGLoggedInIcon))
                            {
                                MainImpl.sharedInstance().getConfigManager()
                                        .logout("signing");
                            }
                            else
                            {
                                MainImpl.sharedInstance().getConfigManager()
                                        .login("signing");
                            }
                        }
                    }
                });
            }

            super.add(SigningLabel);
        }

        if (dec)
        {
            DECLoggedOutIcon = assistant.loadImageIcon(
                "telvilia/medias/images/gui/StatusLine/dec_logged_off.gif", "");
            DECLoggedInIcon = assistant.loadImageIcon(
                "telvilia/medias/images/gui/StatusLine/dec_logged_on.gif", "");
            DecryptingLabel = new JLabel(DECLoggedOutIcon);
            DecryptingLabel.setToolTipText(assistant
                .translateIt("titkosítási ki/bejelentkezési állapot"));

            if (enable)
            {
                DecryptingLabel.addMouseListener(new MouseAdapter()
                {
                    public void mouseClicked(MouseEvent e)
                    {
                        if (e.getClickCount() == 2)
                        {
                            if (DecryptingLabel.getIcon().equals(
                                DECLoggedInIcon))
                            {
                                MainImpl.sharedInstance().getConfigManager()
                                        .logout("decrypting");
                            }
                            else
                            {
                                MainImpl.sharedInstance().getConfigManager()
                                        .login("decrypting");
                            }
                        }
                    }
                });
            }

            super.add(DecryptingLabel);
        }

        // extra empty label under MacOSX
        if (UTIL_.UnderMacOSX())
        {
          // This filler label only occupies the extra grid column counted above.
          JLabel label = new JLabel(assistant.loadImageIcon(
              "telvilia/medias/images/gui/StatusLine/EmptyIcon.gif", ""));
          
          super.add(label);
        }

        IsIAALoggedIn = false;
        IsSigningLoggedIn = false;
        IsDecryptingLoggedIn = false;
    }

    public void propertyChange(PropertyChangeEvent evt)
    {
        if (evt.getPropertyName().equals("LOGGED IN/OUT"))
        {
            // The event packs the logged-in flag into the old value as a Boolean and the kind into
            // the new value as a String; other types throw on the cast. An unknown kind leaves
            // label null, and the failure is caught below.
            boolean loggedin = ((Boolean) evt.getOldValue()).booleanValue();
            String type = (String) evt.getNewValue();

            JLabel label = null;
            Icon icon = null;

            if ("iaa".equals(type))
            {
                label = IAALabel;
                icon = IAALoggedOutIcon;

                if (loggedin)
                {
                    icon = IAALoggedInIcon;
                }
            }
            else if ("signing".equals(type))
            {
                label = SigningLabel;
                icon = SIGLoggedOutIcon;

                if (loggedin)
                {
                    icon = SIGLoggedInIcon;
                }
            }
            else if ("decrypting".equals(type))
            {
                label = DecryptingLabel;
                icon = DECLoggedOutIcon;

                if (loggedin)
                {
                    icon = DECLoggedInIcon;
                }
            }

            try
            {
                label.setIcon(icon);
            }
            catch (Exception ex)
            {
                // ignored: the label may not exist for this type
            }
        }
    }
}
