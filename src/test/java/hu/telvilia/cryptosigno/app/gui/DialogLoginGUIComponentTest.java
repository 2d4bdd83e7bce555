package hu.telvilia.cryptosigno.app.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import hu.telvilia.cryptosigno.api.a2.A2LoginModule;
import hu.telvilia.cryptosigno.api.a2.SignerKeyStore;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.x500.X500Principal;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import telvilia.ext.LingualTranslator;
import telvilia.gui.InputPasswordFieldOnPanel;

/** The login dialog shown under Xvfb: the password typed into it opens the PKCS#12 key store. */
public class DialogLoginGUIComponentTest {

    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void passwordTypedIntoTheDialogLogsIn() throws Exception {
        SignerKeyStore store = new SignerKeyStore(dir.getRoot());
        DialogLoginGUIComponent.SetTranslator(new LingualTranslator(new ListResourceBundle() {
            protected Object[][] getContents() { return new Object[0][]; }
        }));
        final DialogLoginGUIComponent gui = new DialogLoginGUIComponent((Component) null);

        final Map<String, String> options = new HashMap<String, String>();
        options.put("keyStoreURL", store.file.toURI().toString());
        options.put("keyStoreType", "PKCS12");
        options.put("useFirstAlias", "true");
        Configuration config = new Configuration() {
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[] { new AppConfigurationEntry(A2LoginModule.class.getName(),
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
            }
        };
        final LoginContext lc = new LoginContext("test", new Subject(), gui, config);
        final Throwable[] failure = new Throwable[1];
        Thread login = new Thread() {
            public void run() {
                try { lc.login(); } catch (Throwable t) { failure[0] = t; }
            }
        };
        login.start();

        JDialog dialog = null;
        for (int i = 0; i < 200 && dialog == null; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing() && SwingUtilities.isDescendingFrom(gui, w))
                    dialog = (JDialog) w;
        }
        assertNotNull("the login dialog did not show", dialog);

        final List<JButton> buttons = new ArrayList<JButton>();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                for (InputPasswordFieldOnPanel f : find(gui, InputPasswordFieldOnPanel.class))
                    if (f.isShowing()) f.setText(new String(SignerKeyStore.PASSWORD));
                JOptionPane pane = (JOptionPane) SwingUtilities.getAncestorOfClass(JOptionPane.class, gui);
                for (JButton b : find(pane, JButton.class))
                    if (!SwingUtilities.isDescendingFrom(b, gui)) buttons.add(b);
                buttons.get(0).doClick();
            }
        });
        login.join(20000);
        assertFalse("login still waits", login.isAlive());
        assertNull(String.valueOf(failure[0]), failure[0]);
        assertFalse(dialog.isShowing());
        X500Principal principal = lc.getSubject().getPrincipals(X500Principal.class).iterator().next();
        assertEquals(store.certificate.getSubjectX500Principal(), principal);
        assertTrue(buttons.size() >= 2); // confirm and cancel
        lc.logout();
    }

    static <T> List<T> find(Container c, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) found.add(type.cast(child));
            if (child instanceof Container) found.addAll(find((Container) child, type));
        }
        return found;
    }
}
