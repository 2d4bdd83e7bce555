package hu.telvilia.cryptosigno.app.common.gui;

import hu.telvilia.cryptosigno.api.UnknownCertificateIssuerException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.app.common.WithCertPathWizard;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;
import telvilia.ext.client.AppAssistant;
import telvilia.util.UTIL_;
import telvilia.util.UTIL_Text;

public class CertificateViewerPanel extends JPanel implements WithCertPathWizard {

    public static Vector CreateAlternativeNameNodes(Collection entries, AppAssistant assistant) {
        AppAssistant ass = assistant;
        Vector nodes = new Vector();
        for (Iterator it = entries.iterator(); it.hasNext();) {
            List list = (List) it.next();
            // Each entry is a two-element list, as returned by
            // X509Certificate.getSubjectAlternativeNames(): an Integer GeneralName tag, then a
            // String or DER-encoded byte[] value.
            int type = ((Integer) list.get(0)).intValue();
            Object value = (Object) list.get(1);
            String text = "";
            if (value instanceof String) {
                text = (String) value;
            } else {
                // Any value that is not a String must be a byte[], or this cast throws
                // ClassCastException.
                byte[] data = (byte[]) value;
                text = hu.telvilia.jce.provider.addendum.Util.ASN1Dump(data, " ");
            }
            // Tags outside 0..8 keep this empty-label node but still get their value child.
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(new JLabel(""));
            if (type == 0) {
                node = new DefaultMutableTreeNode(new JLabel(ass.translateIt("egyéb név (otherName)")));
            } else if (type == 1) {
                node = new DefaultMutableTreeNode(new JLabel(ass.translateIt("e-mail cím (rfc822Name)")));
            } else if (type == 2) {
                node = new DefaultMutableTreeNode(new JLabel(ass.translateIt("DNS név (dNSName)")));
            } else if (type == 3) {
                node = new DefaultMutableTreeNode(new JLabel(ass.translateIt("X400 cím (x400Address)")));
            } else if (type == 4) {
                node = new DefaultMutableTreeNode(new JLabel(ass.translateIt("nyilvántartási név (directoryName)")));
            } else if (type == 5) {
                node = new DefaultMutableTreeNode(new JLabel(ass.translateIt("EDI név (ediPartyName)")));
            } else if (type == 6) {
                node = new DefaultMutableTreeNode(new JLabel(ass.translateIt("URI (uniformResourceIdentifier)")));
            } else if (type == 7) {
                node = new DefaultMutableTreeNode(new JLabel(ass.translateIt("IP cím (iPAddress)")));
            } else if (type == 8) {
                node = new DefaultMutableTreeNode(new JLabel(ass.translateIt("regisztrált azonosító (registeredID)")));
            }
            DefaultMutableTreeNode valueNode = new DefaultMutableTreeNode(new JLabel(text));
            node.add(valueNode);
            nodes.add(node);
        }
        return nodes;
    }

    public static Vector CreateUnknownExtensionNodes(byte[] value) {
        Vector nodes = new Vector();
        String lineseparator = "|||||";
        String s = hu.telvilia.jce.provider.addendum.Util.ASN1Dump(value, lineseparator);
        // The first hasMoreTokens() uses whitespace delimiters, so a dump that is blank or only
        // whitespace yields no nodes.
        StringTokenizer tokenizer = new StringTokenizer(s);
        // one tree node per dumped line
        while(tokenizer.hasMoreTokens()) {
            // After this first call the tokenizer's delimiters switch from whitespace to the '|'
            // characters. Each '|' is its own delimiter, so a run of them counts as one break,
            // empty dump lines yield no node, and a '|' inside a line splits it.
            String line = tokenizer.nextToken(lineseparator);
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(new JLabel(line));
            nodes.add(node);
        }
        return nodes;
    }
    /**
     * Same splitting as CreateUnknownExtensionNodes.
     */
    public static Vector CreateUnknownValueNodes(byte[] value, AppAssistant assistant) {
        Vector nodes = new Vector();
        String lineseparator = "|||||";
        String s = hu.telvilia.jce.provider.addendum.Util.ASN1Dump(value, lineseparator);
        StringTokenizer tokenizer = new StringTokenizer(s);
        while(tokenizer.hasMoreTokens()) {
            String line = tokenizer.nextToken(lineseparator);
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(new JLabel(line));
            nodes.add(node);
        }
        return nodes;
    }

    /**
     * Only an UnknownCertificateIssuerException whose message starts with the English prefix is
     * rewritten. In that case the caller's buffer is overwritten with the translated text.
     * Otherwise the buffer is left unchanged and its contents are returned.
     */
    public static String HandleThrowable(AppAssistant ass, StringBuffer message, Throwable t) {
        StringBuffer sb = new StringBuffer();
        String origMessage = t.getMessage();
        if((t instanceof UnknownCertificateIssuerException) && !UTIL_.Empty(origMessage)) {
            String issuerString = "Unknown issuer:";
            if(origMessage.startsWith(issuerString)) {
                sb.append(
                    UTIL_Text.Replace(
                        origMessage,
                        issuerString,
                        ass.translateIt("Ismeretlen kibocsátó:")
                    )
                );
            }
        }
        if(UTIL_.Empty(sb)) {
            return message.toString();
        } else {
            message.setLength(0);
            message.append(sb);
            return sb.toString();
        }
    }

    public static class FingerPrintLabelMouseListener extends MouseAdapter {

        protected AppAssistant Assistant = null;
        protected JLabel Label = null;
        protected String FingerPrint = null;

        public FingerPrintLabelMouseListener(AppAssistant assistant, JLabel label, String fingerPrint) {
            Assistant = assistant;
            Label = label;
            FingerPrint = fingerPrint;
        }

        public void mouseClicked(MouseEvent evt) {
            AppAssistant ass = Assistant;
            try {
                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                Transferable transferable = new StringSelection(FingerPrint);
                // A null owner means no lost-ownership notification is wanted.
                clipboard.setContents(transferable, null);
                String message = ass.translateIt("Vágólapra másolva:|{0}", new Object[] {FingerPrint});
                ass.normalAppMessage(Label, message);
            } catch (Throwable t) {
                ass.errorWindow(Label, t);
            }
        }
    }
}
