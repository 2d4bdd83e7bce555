package hu.telvilia.cryptosigno.app.common.gui;

import hu.telvilia.cryptosigno.app.common.AbstractOperation;
import hu.telvilia.cryptosigno.app.common.EncryptedFileWithDigest;
import hu.telvilia.cryptosigno.app.common.FileWithDigest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;

import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.ext.client.App;
import telvilia.util.UTIL_;

/**
 * 
 * <p>Description: panel to manage a list of the files chosen for digest based method. Each
 * file path is shown as an element in a table.</p>
 * 
 */

public class ChooseFilesToBeSignedWithDigest extends ChooseFilesToBeSigned  {
    protected static Log LOGGER = LogFactory.getLog("hu.telvilia.cryptosigno.app.common.gui." + ChooseFilesToBeSignedWithDigest.class.getSimpleName() );

    protected DialogModalWait ModalDialog = null;
    protected boolean CreateModalDialog = true;
    protected String DigestAlgName = "SHA1";


    // ---------------------------------------------------------------------
    public ChooseFilesToBeSignedWithDigest(App app) {
        super(app);

        ModalDialog = null;
        CreateModalDialog = true;
        DigestAlgName = "SHA1";
    }

    public ChooseFilesToBeSignedWithDigest(App app, String digestalgname) {
        super(app);

        ModalDialog = null;
        CreateModalDialog = true;
        DigestAlgName = digestalgname;
    }

    public ChooseFilesToBeSignedWithDigest(App app, DialogModalWait modaldialog) {
        super(app);

        ModalDialog = modaldialog;
        CreateModalDialog = false;
        DigestAlgName = "SHA1";
    }

    public ChooseFilesToBeSignedWithDigest(App app, DialogModalWait modaldialog, String digestalgname) {
        super(app);

        ModalDialog = modaldialog;
        CreateModalDialog = false;
        DigestAlgName = digestalgname;
    }


    // ---------------------------------------------------------------------

    public String getDigestAlgName() {
        return DigestAlgName;
    }


    // ---------------------------------------------------------------------
    /**
     * Add one new file to the list (including checkbox, name, ...)
     * 
     * @param file you want to add, doublone may not be pushed into the list
     *
     * @return {@code int} =rowcount is put to the index of the last added file, or -1 if it can
     *         not be added (doublone, unknown MIME type or empty file)
     */
    @Override
    public int addFile(final File file) {
        return addFile(file, true);
    }

    /**
     * Add one new file to the list (including checkbox, name, ...)
     * 
     * @param file you want to add, doublone may not be pushed into the list
     * @param onnewthread if {@code true}, the (possibly long time consuming) adding process
     *        is run on a separation thread with modal dialog. If {@code false}, the adding
     *        process is run on the current thread
     *
     * @return {@code int} =rowcount is put to the index of the last added file, or -1 if it can
     *            not be added (doublone, unknown MIME type or empty file)
     */
    public int addFile(final File file, boolean onnewthread) {
        if( isDuplicatedFile(file) ) {
            Object[] args = new Object[] {GetFileName(file)};
            String message = Assistant.translateIt("{0} f\u00e1jl m\u00e1r ismert.", args);
            Assistant.normalAppAlert(this, message);

            return -1;
        }

        // do we accept this MIME type?
        if( !this.IsRegisteredMimeType(file) ) {
            Object[] args = new Object[] {GetFileName(file)};
            String message = Assistant.translateIt("{0} f\u00e1jl MIME t\u00edpusa ismeretlen, nem \u00edrhat\u00f3 al\u00e1.", args);
            Assistant.normalAppAlert(this, message);

            return -1;
        }

        if( file.length() == 0 ) {
            Object[] args = new Object[] {GetFileName(file)};
            String message = Assistant.translateIt("{0} f\u00e1jl m\u00e9rete nulla, nem \u00edrhat\u00f3 al\u00e1.", args);
            Assistant.normalAppAlert(this, message);

            return -1;
        }

        int n = this.Table.getRowCount();

        Runnable r = new Runnable() {
            @Override
            public void run() {
                addFile_(file);
            }
        };
        if( onnewthread ) {
            Thread t = new Thread(r);
            t.start();
        } else {
            r.run();
        }

        // OK
        return n;
    }

    /**
     * Add one new file to the list (including checkbox, name, ...)
     * 
     * @param file present file to be added
     */
    protected void addFile_(final File file) {
        if( (file instanceof FileWithDigest) || (file instanceof EncryptedFileWithDigest) ) {
            this.engineAddFile(file);
        } else {
            // - - - - - - - - t\u0171ntet\u00e9s bekapcsol\u00e1sa - - - - - - - -
            FileInputStream is = null;
            Object[] args = new Object[] {file.getName()};
            String message = Assistant.translateIt("{0} f\u00e1jl lenyomat k\u00e9pz\u00e9s folyamatban ...", args);

            DialogModalWait modaldialog = this.getModalDialog();
            if( modaldialog != null ) {
                modaldialog.setTitle(Assistant.translateIt("Biztons\u00e1gi m\u0171velet"));
                modaldialog.setProgressBarVisible(true);
                modaldialog.setMessage(message);
                modaldialog.showIt();
            }

            try {
                is = new FileInputStream(file);
                MessageDigest digest = MessageDigest.getInstance(this.getDigestAlgName());

                long maximum = file.length();
                if( modaldialog != null ) {
                    modaldialog.setProgressBarIndeterminate(false);
                    modaldialog.initProgressBarLong(maximum);
                }
        
                byte[] buffer = AbstractOperation.CreateMaxSizeBuffer(maximum);
                int bytesread = 0;
                long processed = 0;
                while( (bytesread = is.read(buffer)) != -1 ) {
                    digest.update(buffer, 0, bytesread);

                    // progress meter increment
                    UTIL_.LittleSleep(AbstractOperation.WITH_GUI_SLEEP_MILLIS);
                    processed += bytesread;
                    if( modaldialog != null ) {
                        modaldialog.setProgressBarValueLong(processed);
                    }
                }
                is.close();
                is = null;

                byte[] digestbytes = digest.digest();

                FileWithDigest filewithdigest = new FileWithDigest(file.getPath(), digestbytes,
                    this.getDigestAlgName());

                // call generic down class
                this.engineAddFile(filewithdigest);

                if( modaldialog != null ) {
                    modaldialog.hideIt();
                }
            } catch(Exception e) {
                if( modaldialog != null ) {
                    modaldialog.hideIt();
                }
                try {
                    LOGGER.error("Got exception in addFile_", e);
                    Assistant.normalAppErrorWT(this, "Lenyomat k\u00e9pz\u00e9se nem siker\u00fclt.", e);
                } catch(Throwable tt) {
                    // do nothing
                }
            } finally {
                try {
                    if( is != null ) {
                        is.close();
                        is = null;
                    }
                } catch(IOException e) {
                    // do nothing
                }
            }
            if( modaldialog != null ) {
                modaldialog.hideIt();
            }
        }
    }


    //***********************************************************************
    /**
     * Add one or more files to the list (including checkbox, name, ...)
     * 
     * @param files are to be added
     *
     * @return {@code int} =rowcount is put to the index of the last added file, or -1 if it can
     *            not be added (doublone, unknown MIME type or empty file)
     */
    @Override
    public int addFiles(final File[] files) {
        return addFiles(files, true);
    }

    /**
     * Add one or more files to the list (including checkbox, name, ...)
     * 
     * @param files are to be added
     * @param onnewthread if {@code true}, the (possibly long time consuming) adding process is run
     *        on a separation thread with modal dialog. If {@code false}, the adding process is run
     *        on the current thread
     *
     * @return {@code int} =rowcount is put to the index of the last added file, or -1 if it can
     *            not be added (doublone, unknown MIME type or empty file)
     */
    public int addFiles(final File[] files, boolean onnewthread) {
        int n = files.length;
        for(int i = 0; i < n; i++) {
            final File file = files[i];

            if( isDuplicatedFile(file) ) {
                Object[] args = new Object[] {GetFileName(file)};
                String message = Assistant.translateIt("{0} f\u00e1jl m\u00e1r ismert.| Ism\u00e9telje meg a hozz\u00e1ad\u00e1st e f\u00e1jl kihagy\u00e1s\u00e1val.", args);
                Assistant.normalAppAlert(this, message);

                return -1;
            }

            // do we accept this MIME type?
            if( !this.IsRegisteredMimeType(file) ) {
                Object[] args = new Object[] {GetFileName(file)};
                String message = Assistant.translateIt("{0} f\u00e1jl MIME t\u00edpusa ismeretlen, nem \u00edrhat\u00f3 al\u00e1.| Ism\u00e9telje meg a hozz\u00e1ad\u00e1st e f\u00e1jl kihagy\u00e1s\u00e1val.", args);
                Assistant.normalAppAlert(this, message);

                return -1;
            }

            if( file.length() == 0 ) {
                Object[] args = new Object[] {GetFileName(file)};
                String message = Assistant.translateIt("{0} f\u00e1jl m\u00e9rete nulla, nem \u00edrhat\u00f3 al\u00e1.| Ism\u00e9telje meg a hozz\u00e1ad\u00e1st e f\u00e1jl kihagy\u00e1s\u00e1val.", args);
                Assistant.normalAppAlert(this, message);

                return -1;
            }
        }
        int rowcount = this.Table.getRowCount();

        Runnable r = new Runnable() {
            @Override
            public void run() {
                int n = files.length;
                for(int i = 0; i < n; i++) {
                    final File file = files[i];
                    addFile_(file);
                }

                Runnable r2 = new Runnable() {
                    @Override
                    public void run() {
                        DialogModalWait modaldialog = getModalDialog();
                        if( modaldialog != null ) {
                            modaldialog.hideIt();

                            UTIL_.LittleSleep(100);
                            modaldialog.hideIt();

                            // m\u00e9g egy sz\u00fcks\u00e9g lehet
                            UTIL_.LittleSleep(100);
                            modaldialog.hideIt();
                        }
                    }
                };
                Thread t2 = new Thread(r2);
                t2.start();
            }
        };
        if( onnewthread ) {
            Thread t2 = new Thread(r);
            t2.start();
        } else {
            r.run();
        }

        // OK
        return rowcount + n - 1;
    }


    //***********************************************************************
    public DialogModalWait getModalDialog() {
        if( (ModalDialog == null) && CreateModalDialog ) {
            ModalDialog = DialogModalWait.GetInstance(
                Assistant.getApp(), this, 600, 250, true);
        }
        return ModalDialog;
    }

    public void setModalDialog(DialogModalWait modaldialog) {
        ModalDialog = modaldialog;
    }


    public void updateUI() {
        super.updateUI();
        if( this.ModalDialog != null ) {
            SwingUtilities.updateComponentTreeUI(this.ModalDialog);
        }
    }
}
