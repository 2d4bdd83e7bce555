/*
 * Builds Swing buttons whose icons are loaded from class-path images chosen by an integer ID, and
 * offers a demo panel that shows every icon. GetIconFileNameWithoutSuffix maps an ID to a resource
 * path. CreateButton, GetIconFileName and the LoadIcon helpers add a .png or .gif suffix depending
 * on PREFER_PNG. The static initializer sets PREFER_PNG from a marker resource, and the demo panel
 * can flip it at run time. Because PREFER_PNG is a shared static, a change affects every later
 * call in the application, not only the demo.
 */
package telvilia.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import telvilia.ext.RigidOrdinal;
import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.util.UTIL_;

public class ButtonFactory {

    // Button IDs

    public static final int CANCEL = -1;
    public static final int OK = 0;
    public static final int START = 1;
    public static final int FILECHOOSER = 2;
    public static final int FILECHOOSER_16 = 26;
    public static final int REFRESH = 3;
    public static final int NEXT = 4;
    public static final int NEXT_16 = 27;
    public static final int MOREINFORMATION = 5;
    public static final int ADD = 6;
    public static final int REMOVE = 7;
    public static final int ONCEMORE = 8;
    public static final int SAVE = 9;
    public static final int SAVEETC = 11;
    public static final int SAVEHTML = 12;
    public static final int SAVEXLS = 13;
    public static final int SAVEPDF = 14;
    public static final int PRINT = 15;
    public static final int FIRST = 16;
    public static final int LAST = 17;
    public static final int PREV = 18;
    public static final int PREV_16 = 28;
    public static final int PRINTPREVIEW = 19;
    public static final int PAGESETUP = 20;
    public static final int SENDMESSAGE = 21;
    public static final int SENDMESSAGENEEDREPLY = 22;
    public static final int PLAY = 23;
    public static final int CERTGEN = 24;
    public static final int VIEW = 25;
    public static final int SENDMAIL = 30;
    public static final int SENDSIGNEDMAIL = 31;
    public static final int SENDENCRYPTEDMAIL = 32;
    public static final int PSEGEN = 33;
    public static final int KEYPAIR = 34;
    public static final int ADDRESSDIR = 35;
    public static final int REPAIR = 36;
    public static final int DIGSIGN = 37;
    public static final int OPTIONS = 38;
    public static final int RUNNINGMAN = 39;
    public static final int NEWUSER = 40;
    public static final int STOP = 41;
    public static final int EXPORT = 42;
    public static final int IMPORT = 43;
    public static final int OPENURL = 44;

    /**
     * Bounds of the ID range walked by CreateExhibitionPanel. IDs 10 and 29 lie inside this range
     * but have no icon name, so the walk skips them.
     */
    private static final int ID_FIRST = -1;
    private static final int ID_LAST = 44;

    // CREATION

    public static JButton CreateButton(int id,
            App app,
            String title,
            String tooltip,
            String accname,
            String helpid) {
        // Without an accessible name, the tooltip doubles as one.
        if (UTIL_.Empty(accname))
            accname = tooltip;

        // Button is created rather than a plain JButton because the ID and the normal icon file
        // name are stored on it below. CreateExhibitionPanel casts the returned JButton back to
        // Button to read them.
        Button button = new Button();
        AppAssistant ass = app.getAssistant();

        ImageIcon icon = null;
        ImageIcon disicon = null;
        ImageIcon rollicon = null;

        // An empty title leaves the button without text and makes the tooltip the description
        // passed to the icon loader.
        if (!UTIL_.Empty(title))
            button.setText(ass._translate_It(title));
        else
            title = tooltip;
        ass._set_Accessibility(button, accname, tooltip, helpid);

        String filename = GetIconFileNameWithoutSuffix(id);
        String normaliconfilename = null;

        // The normal, disabled and rollover images each fall back to GIF separately, so one button
        // can mix a PNG normal icon with GIF disabled or rollover icons. normaliconfilename
        // switches to the GIF name whenever the PNG load returned null, even if the GIF also
        // fails.
        if (PREFER_PNG) {
            icon = ass._load_ImageIcon(filename + ".png", title);
            normaliconfilename = filename + ".png";

            disicon = ass._load_ImageIcon(filename + "_disabled.png", title);
            rollicon = ass._load_ImageIcon(filename + "_rollover.png", title);

            if (icon == null) {
                icon = ass._load_ImageIcon(filename + ".gif", title);
                normaliconfilename = filename + ".gif";
            }
            if (disicon == null)
                disicon = ass._load_ImageIcon(filename + "_disabled.gif", title);
            if (rollicon == null)
                rollicon = ass._load_ImageIcon(filename + "_rollover.gif", title);
        } else {
            icon = ass._load_ImageIcon(filename + ".gif", title);
            normaliconfilename = filename + ".gif";

            disicon = ass._load_ImageIcon(filename + "_disabled.gif", title);
            rollicon = ass._load_ImageIcon(filename + "_rollover.gif", title);
        }

        button.setIcon(icon);
        // Disabled and rollover images are optional. When one is not found, the setter is not
        // called and Swing's default behaviour stays in place.
        if (disicon != null)
            button.setDisabledIcon(disicon);
        if (rollicon != null)
            button.setRolloverIcon(rollicon);

        button.NormalIconFileName = normaliconfilename;
        button.ID = id;

        // Debug output resolves the icon through the button's class loader. When the resource is
        // absent, the URL part is left out because the resulting exception is caught.
        if (DEBUG) {
            StringBuffer sb = new StringBuffer();
            sb.append("Icon ID=").append(button.ID).append(",")
                    .append(button.NormalIconFileName);
            try {
                ClassLoader cl = button.getClass().getClassLoader();
                URL url = cl.getResource(button.NormalIconFileName);
                sb.append(" URL=").append(url.toString());
            } catch (Throwable t) {
                ;
            }
            UTIL_.OUT(sb.toString());
        }

        return button;
    }

    /**
     * Returns the resource path without extension, e.g. REFRESH (3) gives
     * "telvilia/medias/images/gui/ButtonFactory/refresh". An unlisted ID yields only the directory
     * path.
     */
    public static String GetIconFileNameWithoutSuffix(int id) {
        String dir = "telvilia/medias/images/gui/ButtonFactory/";
        String filename = "";

        // One lowercase name per constant. The _16 variants map to their own images, for example
        // NEXT_16 (27) gives "next_16".
        if (id == CANCEL)
            filename = "cancel";

        else if (id == OK)
            filename = "ok";

        else if (id == START)
            filename = "start";

        else if (id == FILECHOOSER)
            filename = "filechooser";

        else if (id == FILECHOOSER_16)
            filename = "filechooser_16";

        else if (id == REFRESH)
            filename = "refresh";

        else if (id == NEXT)
            filename = "next";

        else if (id == NEXT_16)
            filename = "next_16";

        else if (id == MOREINFORMATION)
            filename = "moreinformation";

        else if (id == ADD)
            filename = "add";

        else if (id == REMOVE)
            filename = "remove";

        else if (id == ONCEMORE)
            filename = "oncemore";

        else if (id == SAVE)
            filename = "save";

        else if (id == SAVEETC)
            filename = "saveetc";

        else if (id == SAVEHTML)
            filename = "savehtml";

        else if (id == SAVEXLS)
            filename = "savexls";

        else if (id == SAVEPDF)
            filename = "savepdf";

        else if (id == PRINT)
            filename = "print";

        else if (id == FIRST)
            filename = "first";

        else if (id == LAST)
            filename = "last";

        else if (id == PREV)
            filename = "prev";

        else if (id == PREV_16)
            filename = "prev_16";

        else if (id == PRINTPREVIEW)
            filename = "printpreview";

        else if (id == PAGESETUP)
            filename = "pagesetup";

        else if (id == SENDMESSAGE)
            filename = "sendmessage";

        else if (id == SENDMESSAGENEEDREPLY)
            filename = "sendmessageneedreply";

        else if (id == PLAY)
            filename = "play";

        else if (id == CERTGEN)
            filename = "certgen";

        else if (id == VIEW)
            filename = "view";

        else if (id == SENDMAIL)
            filename = "sendmail";

        else if (id == SENDSIGNEDMAIL)
            filename = "sendsignedmail";

        else if (id == SENDENCRYPTEDMAIL)
            filename = "sendencryptedmail";

        else if (id == PSEGEN)
            filename = "psegen";

        else if (id == KEYPAIR)
            filename = "keypair";

        else if (id == ADDRESSDIR)
            filename = "addressdir";

        else if (id == REPAIR)
            filename = "repair";

        else if (id == DIGSIGN)
            filename = "digsign";

        else if (id == OPTIONS)
            filename = "options";

        else if (id == RUNNINGMAN)
            filename = "runningman";

        else if (id == NEWUSER)
            filename = "newuser";

        else if (id == STOP)
            filename = "stop";

        else if (id == EXPORT)
            filename = "export";

        else if (id == IMPORT)
            filename = "import";

        else if (id == OPENURL)
            filename = "openurl";

        return dir + filename;
    }

    public static String GetIconFileName(int id) {
        // Only the PNG branch checks the class path. When no .png exists, the .gif name is
        // returned without checking: REFRESH gives ".../refresh.png" if that resource is present,
        // otherwise ".../refresh.gif".
        if (PREFER_PNG) {
            // An instance is made only to reach this class's loader, which the private constructor
            // allows from inside the class.
            Object obj = new ButtonFactory();
            ClassLoader cl = obj.getClass().getClassLoader();

            String filename = GetIconFileNameWithoutSuffix(id) + ".png";
            URL url = cl.getResource(filename);
            if (url == null)
                filename = GetIconFileNameWithoutSuffix(id) + ".gif";

            return filename;
        } else
            return GetIconFileNameWithoutSuffix(id) + ".gif";
    }

    public static JButton CreateButton(int id,
                                       App app,
                                       String title,
                                       String tooltip,
                                       String helpid) {
        // Passing null as the accessible name makes the tooltip serve as it.
        return CreateButton(id, app, title, tooltip, null, helpid);
    }

    public static ImageIcon LoadIcon(int id, App app) {
        String filename = GetIconFileName(id);
        // The file name is resolved here by the PNG preference; the assistant does the loading,
        // with an empty description.
        return app.getAssistant()._load_ImageIcon(filename, "");
    }

    public static ImageIcon LoadIcon(int id, ClassLoader cl) {
        String iconfilename = GetIconFileName(id);

        // Resolves through the given loader and returns null, instead of an icon, when the
        // resource cannot be found.
        URL url = cl.getResource(iconfilename);
        ImageIcon icon = null;
        if (url != null)
            icon = new ImageIcon(url);
        return icon;
    }

    // STATIC

    public static boolean DEBUG = false;
    /**
     * Declared before the static block, so its false initializer runs first and the block's result
     * is not overwritten afterwards.
     */
    public static boolean PREFER_PNG = false;

    static {
        // PNG icons are preferred when the marker resource is on the classpath
        try {
            RigidOrdinal object = new RigidOrdinal();
            ClassLoader cl = object.getClass().getClassLoader();

            // The presence of this marker resource decides the format. Any failure while looking
            // it up leaves GIF icons in use.
            URL url = cl.getResource("telvilia/medias/images/gui/ButtonFactory/_readme.txt");
            if (url != null)
                PREFER_PNG = true;
        } catch (Throwable t) {
            ;
        }
    }

    // CONSTRUCTION

    private ButtonFactory() {}

    // DEMO for arranging triply sizes buttons
    
    public static JPanel CreateExhibitionPanel(App app){
        AppAssistant ass = app.getAssistant();
        JPanel mainpanel = new JPanel(new BorderLayout());
        StringBuffer sb = new StringBuffer();
        
        // Resource checks inside the demo use this class's loader, while the first icon shown in
        // the details dialog comes through the app's loader.
        Object obj = new ButtonFactory();
        ClassLoader cl = obj.getClass().getClassLoader();

        // Both lists are filled in the same step, so index n in one matches index n in the other.
        // The format toggle depends on this pairing to rebuild each button's icons.
        final ArrayList buttonlist = new ArrayList();
        final ArrayList buttonidlist = new ArrayList();
        int i = 0;
        int j = 0;
        int k = 0;
        int n = 0;
        int m = 0;
        int index = 0;
        int max = 3;
        
        String filenamewithoutsuffix = null;
        String buttonname = null;
        
        // i counts the column (1 to max) of the next button and k its row. k grows each time a row
        // of max buttons fills.
        i = 1;
        k = 1;
        
        for (int id = ID_FIRST; id <= ID_LAST; id++){
            filenamewithoutsuffix = GetIconFileNameWithoutSuffix(id);
            // Unmapped IDs return the bare directory ending in "/" and are skipped.
            if (!UTIL_.Empty(filenamewithoutsuffix) && !filenamewithoutsuffix.endsWith("/")){
                buttonname = new String(filenamewithoutsuffix);
                index = buttonname.lastIndexOf("/");
                if (index > -1)
                    buttonname = buttonname.substring(index+1);
                
                // Empty title and tooltip give an icon-only button. Its text is then set to the
                // last path segment, such as "refresh", and its tooltip to the file name plus the
                // ID in brackets.
                final Button button = (Button)ButtonFactory.CreateButton(id, app, "", "", "");
                button.setText(buttonname);
                
                sb.setLength(0);
                sb.append(button.NormalIconFileName).append("   [").append(id).append("]");
                button.setToolTipText(sb.toString());
                
                buttonlist.add(button);
                
                buttonidlist.add(new Integer(id));
                
                // Clicking a button opens a details dialog: its ID, its stored and resolved file
                // names, whether the PNG and GIF resources exist, and their URLs. The icon is
                // drawn in the currently preferred format.
                button.addActionListener(new ActionListener(){          
                    public void actionPerformed(ActionEvent e){
                        try {
                            URL url = null;
                            File file = null;
                            StringBuffer sb = new StringBuffer();                            
                            
                            String text = new String(button.NormalIconFileName);
                            final JLabel label = new JLabel(button.NormalIconFileName);
                            // The first icon comes through the app's class loader; the checks
                            // below may replace it.
                            label.setIcon(ButtonFactory.LoadIcon(button.ID, app.getClass().getClassLoader()));                            
                            
                            RowPanel rowpanel = GUI_.CreateRowPanelNarrowGap();
                            
                            rowpanel.addLeft(new JLabel("ID:"));
                            rowpanel.addRight(new JLabel("" + button.ID));
                            rowpanel.addLeft(new JLabel("NormalIconFileName:"));
                            rowpanel.addRight(new JLabel(button.NormalIconFileName));
                            rowpanel.addLeft(new JLabel("GetIconFileName():"));
                            rowpanel.addRight(new JLabel(ButtonFactory.GetIconFileName(button.ID)));
                            
                            sb.setLength(0);
                            sb.append(ButtonFactory.GetIconFileNameWithoutSuffix(button.ID)).append(".png");
                            url = cl.getResource(sb.toString());
                            // For the preferred format, the class-path image replaces the icon. A
                            // file at the same relative path under the working directory then
                            // replaces it again, so a local file wins over the packaged one.
                            if (PREFER_PNG){
                                if (url != null)
                                    label.setIcon(new ImageIcon(url));
                                
                                file = new File("./" + sb.toString());
                                if (file.exists())
                                    label.setIcon(new ImageIcon(file.toURI().toURL()));
                                }
                            // sb still holds the resource path here, so the label reads like
                            // ".../refresh.png found".
                            if (cl.getResource(sb.toString()) != null)
                                sb.append(" found");
                            else
                                sb.append(" not found");
                            rowpanel.addLeft(new JLabel("PNG resource:"));
                            rowpanel.addRight(new JLabel(sb.toString()));
                            
                            rowpanel.addLeft(new JLabel());
                            // url is the PNG lookup result and prints as "null" when the resource
                            // is absent.
                            rowpanel.addRight(new JLabel(""+url));

                            sb.setLength(0);
                            sb.append(ButtonFactory.GetIconFileNameWithoutSuffix(button.ID)).append(".gif");                            
                            url = cl.getResource(sb.toString());
                            // Same sequence for GIF, with the icon replaced only when PNG is not
                            // preferred; the found/not found text and URL are shown in both cases.
                            if (!PREFER_PNG){
                                if (url != null)
                                    label.setIcon(new ImageIcon(url));
                                
                                file = new File("./" + sb.toString());
                                if (file.exists())
                                    label.setIcon(new ImageIcon(file.toURI().toURL()));
                                }
                            if (cl.getResource(sb.toString()) != null)
                                sb.append(" found");
                            else
                                sb.append(" not found");
                            rowpanel.addLeft(new JLabel("GIF resource:"));
                            rowpanel.addRight(new JLabel(sb.toString()));
                            
                            rowpanel.addLeft(new JLabel());
                            rowpanel.addRight(new JLabel(""+url));
                            
                            JPanel panel = new JPanel(new BorderLayout());
                            panel.add(label, BorderLayout.NORTH);
                            panel.add(rowpanel, BorderLayout.CENTER);
                            
                            panel.revalidate();
                                                        
                            app.getAssistant().normalAppMessage(mainpanel, null, panel);                     
                            
                        } catch (Throwable t) {  
                            // Any failure while building the dialog, including a bad file URL, is
                            // shown in an error window instead of propagating out of the listener.
                            app.getAssistant().errorWindow(mainpanel, t);                                    
                            }                        
                        }
                    });
                
                if (i < max)
                    i++;
                else{
                    k++;
                    i = 1;
                    }
                } // if not UTIL_.Empty()
            } // for
            
        // With the 44 mapped IDs, k ends at 1 + 44/3 = 15, so rowcount is 17 and the grid has 51
        // cells. The first 15 rows hold the buttons, with one blank at the end of the 15th, and
        // the last two rows are blank.
        int columncount = max;
        int rowcount = k+2;
        final int buttoncount = buttonlist.size();
        
        // To set buttons preferred width equal to the maximum width        
        int w = 0;
        
        JButton button = null;
        Dimension d = null;
        // Two passes: the first finds the widest preferred width, the second gives every button
        // that width so the grid columns line up.
        for (index = 0; index < buttoncount; index++){
            button = (JButton)buttonlist.get(index);
            d = button.getPreferredSize();            
            w = Math.max(w, d.width);
            }
        
        for (index = 0; index < buttoncount; index++){
            button = (JButton)buttonlist.get(index);
            d = button.getPreferredSize();            
            d.width = w;
            button.setPreferredSize(d);
            button.setSize(d);
            }
        
        RowPanel rowpanel = GUI_.CreateRowPanelMiddleGap();
        JPanel linepanel = null;
        
        index = 0;
        for (i = 0; i < rowcount; i++){ // lines
            linepanel = GUI_.CreateLinePanelNarrowGap();
                for (j = 0; j < columncount; j++){ // columns
                    // Cells past the last button throw IndexOutOfBoundsException and get an empty
                    // label as padding.
                    try {
                        button = (JButton)buttonlist.get(index);
                        linepanel.add(button);
                    }
                    catch (IndexOutOfBoundsException e){
                        linepanel.add(new JLabel());
                        }
                    index++;
                    }
            rowpanel.addLeft(linepanel);
            }
            
        JPanel buttonpanel = new ButtonPanel();
        JButton enableallbutton = new Button();
        enableallbutton.setText(ass.translateIt("engedélyezés"));
        // Together with the next control, this lets the demo show both states: it enables every
        // exhibited button, and the next one disables them all.
        enableallbutton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                int n_ = buttonlist.size();
                for (int i_ = 0; i_ < n_; i_++){
                    JButton button = (JButton)buttonlist.get(i_);
                    button.setEnabled(true);
                    }
                }
            });
        buttonpanel.add(enableallbutton);
        
        JButton disableallbutton = new Button();
        disableallbutton.setText(ass.translateIt("tiltás"));
        disableallbutton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                int n_ = buttonlist.size();
                for (int i_ = 0; i_ < n_; i_++){
                    JButton button = (JButton)buttonlist.get(i_);
                    button.setEnabled(false);
                    }
                }
            });
        buttonpanel.add(disableallbutton);
        
        final JLabel titlelabel = new JLabel();
        JPanel titlepanel = new JPanel(new FlowLayout());
        titlepanel.add(titlelabel);
        
        final JButton changebutton = new Button();
        // The title shows the format in use, and the toggle button is labelled with the format it
        // switches to.
        if (PREFER_PNG){
            titlelabel.setText("PNG");
            changebutton.setText("GIF");
            }
        else {
            titlelabel.setText("GIF");
            changebutton.setText("PNG");
            }
            
        changebutton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                StringBuffer sb = new StringBuffer();
                
                // Flips the shared static, so every later CreateButton or GetIconFileName call in
                // the application follows the new choice, not just this panel.
                PREFER_PNG = !PREFER_PNG;
                if (PREFER_PNG){
                    titlelabel.setText("PNG");
                    changebutton.setText("GIF");
                    }
                else {
                    titlelabel.setText("GIF");                
                    changebutton.setText("PNG");
                    }
                
                int n_ = buttonlist.size();
                JButton button = null;
                int id = 0;
                Button dummybutton = null;
                    
                for (int i_ = 0; i_ < n_; i_++){
                    button = (JButton)buttonlist.get(i_);                    
                    id = ((Integer)buttonidlist.get(i_)).intValue();
                    // A throwaway button is built under the new preference only to borrow its
                    // three icons and its stored file name for the tooltip.
                    dummybutton = (Button)ButtonFactory.CreateButton(id, app, "", "", "");
                    button.setIcon(dummybutton.getIcon());
                    button.setDisabledIcon(dummybutton.getDisabledIcon());
                    button.setRolloverIcon(dummybutton.getRolloverIcon());                    
                                    
                    sb.setLength(0);
                    sb.append(dummybutton.NormalIconFileName).append("   [").append(id).append("]");
                    button.setToolTipText(sb.toString());
                    } // for
            }            
            });                
        buttonpanel.add(changebutton);
        
        // Title on top, button grid in the middle, and the enable, disable and format controls at
        // the bottom.
        mainpanel.add(titlepanel, BorderLayout.NORTH);
        mainpanel.add(rowpanel, BorderLayout.CENTER);
        mainpanel.add(buttonpanel, BorderLayout.SOUTH);
           
        return mainpanel;         
        } // CreateExhibitionPanel()
    }
