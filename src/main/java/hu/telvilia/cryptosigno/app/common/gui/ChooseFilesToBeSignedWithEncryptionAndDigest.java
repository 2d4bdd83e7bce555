/*
 * Encrypts each chosen file into a target directory for a single decryptor certificate, then
 * digests the encrypted copy and adds it to the table of files to be signed as an
 * EncryptedFileWithDigest. addFile and addFiles first log in through beforeEncryptingOperation,
 * then check the files and ask for confirmations, and then run addFile_ on the calling thread or a
 * new one. addFile_ works in two phases, encryption and then digesting, and feeds progress to the
 * optional modal dialog. setConfigManager must be called before any file is added, because the
 * login step and the encryption service both come from that ConfigManager2. EncryptedDir falls
 * back to the system temporary directory when no usable directory is given.
 */
package hu.telvilia.cryptosigno.app.common.gui;

import hu.telvilia.cryptosigno.api.AsymmetricCryptoSupport;
import hu.telvilia.cryptosigno.api.Callback;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.A2ApiControl;
import hu.telvilia.cryptosigno.app.common.AbstractOperation;
import hu.telvilia.cryptosigno.app.common.CommonUtils;
import hu.telvilia.cryptosigno.app.common.CryptoUtils;
import hu.telvilia.cryptosigno.app.common.EncryptedFileWithDigest;
import hu.telvilia.cryptosigno.app.common.config.ConfigManager2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.util.UTIL_;

public class ChooseFilesToBeSignedWithEncryptionAndDigest extends ChooseFilesToBeSignedWithDigest
{
    protected static Log LOGGER = LogFactory.getLog(ChooseFilesToBeSignedWithEncryptionAndDigest.class.getName());
    
    /* CONSTRUCTORS */

    public ChooseFilesToBeSignedWithEncryptionAndDigest(App app)
    {
        // Passes a null directory, so the constructor below switches to java.io.tmpdir.
        this(app, (String)null);
    }
    
    public ChooseFilesToBeSignedWithEncryptionAndDigest(App app, String encrypteddir)
    {
        super(app);
        
        this.EncryptedDir = encrypteddir;

        // When Util.Empty accepts the given directory, java.io.tmpdir is used instead; encrypted
        // copies are then written there under their original file names. The other constructors
        // repeat this rule.
        if (Util.Empty(this.EncryptedDir))
        {
            this.EncryptedDir = System.getProperty("java.io.tmpdir");
        }
    }

    public ChooseFilesToBeSignedWithEncryptionAndDigest(App app, String digestalgname, String encrypteddir)
    {
        super(app, digestalgname);

        this.EncryptedDir = encrypteddir;

        if (Util.Empty(this.EncryptedDir))
        {
            this.EncryptedDir = System.getProperty("java.io.tmpdir");
        }
    }

    public ChooseFilesToBeSignedWithEncryptionAndDigest(App app, DialogModalWait modaldialog)
    {
        this(app, modaldialog, (String)null);
    }

    public ChooseFilesToBeSignedWithEncryptionAndDigest(App app, DialogModalWait modaldialog, String encrypteddir)
    {
        super(app, modaldialog);

        this.EncryptedDir = encrypteddir;

        if (Util.Empty(this.EncryptedDir))
        {
            this.EncryptedDir = System.getProperty("java.io.tmpdir");
        }
    }
    
    public ChooseFilesToBeSignedWithEncryptionAndDigest(App app, DialogModalWait modaldialog, String digestalgname, String encrypteddir)
    {
        super(app, modaldialog, digestalgname);

        this.EncryptedDir = encrypteddir;

        if (Util.Empty(this.EncryptedDir))
        {
            this.EncryptedDir = System.getProperty("java.io.tmpdir");
        }
    }

    /* SETTER AND GETTER METHODS */
    
    public void setConfigManager(ConfigManager2 configmanager)
    {
        // Must be called before addFile or addFiles, otherwise beforeEncryptingOperation throws
        // IllegalArgumentException; the manager also supplies the A2ApiControl used for encryption
        // and the handler that reports failures.
        this.ConfigManager = configmanager;
    }
       
    public void setOverwriteConfirmationRequired(boolean required)
    {
        // The flag defaults to false, so an existing file of the same name in EncryptedDir is
        // overwritten without asking unless this is enabled.
        this.OverwriteConfirmationRequired = required;
    }

    public boolean isOverwriteConfirmationRequired()
    {
        return this.OverwriteConfirmationRequired;
    }

    public String getEncryptedDir()
    {
        return this.EncryptedDir;
    }
    
    /* BUSINESS METHODS */

    public int addFile(File file)
    {
        return super.addFile(file);
    }

    /**
     * Returns the row index expected for the new file, or -1 if login fails, a check fails or the
     * user answers anything but yes. Checks run in a fixed order (overwrite, already encrypted,
     * duplicate, MIME type, empty), and the first failure stops with its own message.
     */
    public int addFile(File file, boolean onnewthread)
    {
        if (!beforeEncryptingOperation())
        {
            return -1;
        }
        
        /* CHECK IF NEW FILE WILL OVERWRITE AN EXISTING FILE */
        File encryptedfile = new File(this.EncryptedDir, file.getName());
		if (this.isOverwriteConfirmationRequired() && encryptedfile.exists())
		{
		    StringBuffer sb = new StringBuffer();
		    sb.append(this.Assistant.translateIt("Felülírja az alábbi fájlt ?"));
		    sb.append("\n");
		    
            sb.append(encryptedfile.getAbsolutePath());
            
            if (this.Assistant.askingYesNo(this, this.Assistant.translateIt("Megerősítés"), sb.toString()) != AppAssistant.ANSWER_YES)
            {
                return -1;
            }
		}

        // A file CryptoUtils already recognises as encrypted is encrypted again only after an
        // explicit yes.
        if (CryptoUtils.IsEncryptedFile(file))
        {
            StringBuffer question = new StringBuffer();
            question.append(this.Assistant.translateIt("Az alábbi fájl már titkosítva van:"));
            question.append("\n");
            question.append(file.getAbsolutePath());
            question.append("\n\n");
            question.append(this.Assistant.translateIt("Akarja még egyszer titkosítani?"));

            int answer = this.Assistant.askingYesNo(this, this.Assistant.translateIt("Figyelmeztető kérdés"), question.toString());

            if (answer != AppAssistant.ANSWER_YES)
            {
                return -1;
            }
        }
        
        /* CHECK IF NEW FILE IS DUPLICATED, I.E. ALREADY KNOWN FILE IN THE TABLE */
        if (this.isDuplicatedFile(file))
        {
            Object[] args = {this.GetFileName(file) };
            String message = this.Assistant.translateIt("{0} fájl már ismert.", args);
            this.Assistant.normalAppAlert(this, message);
            return -1;
        }

        /* CHECK IF THE MIME TYPE IS REGISTERED */
        if (!this.IsRegisteredMimeType(file))
        {
            Object[] args = {this.GetFileName(file) };
            String message = this.Assistant.translateIt("{0} fájl MIME típusa ismeretlen, nem írható alá.", args);
            this.Assistant.normalAppAlert(this, message);
            return -1;
        }

        /* CHECK IF IT IS NON-EMPTY FILE */
        if (file.length() == 0)
        {
            Object[] args = {this.GetFileName(file) };
            String message = this.Assistant.translateIt("{0} fájl mérete nulla, nem írható alá.", args);
            this.Assistant.normalAppAlert(this, message);
            return -1;
        }

        // The row count is read before the work starts, so the returned index does not depend on
        // when a background thread finishes.
        final int resultid = Table.getRowCount();
        
        /*
         * ENCRYPT AND DIGEST THE FILE, THEN ADD IT AS AN EncryptedFileWithDigest OBJECT
         */
        Runnable r = new Runnable()
        {
            public void run()
            {                
                addFile_(file);
            }
        };
        
        // With a new thread the method returns at once while encryption and digesting still run,
        // so the caller gets the index before the row exists.
        if (onnewthread)
        {
            Thread t = new Thread(r);
            t.start();
        }
        else
        {
            r.run();
        }
                
        return resultid;
    }

    /**
     * Objects that are already EncryptedFileWithDigest go straight to the superclass path. Any
     * other file is encrypted into EncryptedDir and its encrypted copy is digested. engineAddFile
     * is reached only if both phases succeed, and each phase reports its own failure.
     */
    protected void addFile_(File file)
    {
        if (file instanceof EncryptedFileWithDigest)
        {
            super.addFile_(file);
            return;
        }
        
        FileInputStream is = null;

        File originalfile = file;
        // Same target path as in addFile and addFiles, so the confirmed overwrite is the file
        // actually written.
        File encryptedfile = new File(EncryptedDir, file.getName());
        
        Object[] args = {file.getName()};
        String message1 = this.Assistant.translateIt("{0} fájl titkosítása folyamatban ...", args);
        String message2 = this.Assistant.translateIt("{0} fájl lenyomat képzése folyamatban ...", args);

        long maximum = 0L;
        // The dialog may be null; every use below is guarded, so the method also runs without a
        // GUI.
        final DialogModalWait modaldialog = this.getModalDialog();
        
        if (modaldialog != null)
        {
            modaldialog.setTitle(this.Assistant.translateIt("Biztonsági művelet"));
            modaldialog.setProgressBarVisible(true);
            modaldialog.setMessage(message1);
            modaldialog.setProgressBarIndeterminate(false);
            modaldialog.showIt();
        }
        
        try 
        {
            // Progress during encryption is plotted against the original file's length, the same
            // range the callback's processed sizes are set against.
            maximum = originalfile.length();

            if (modaldialog != null)
            {
                modaldialog.initProgressBarLong(maximum);
                modaldialog.setProgressBarValueLong(0L);
            }

            /*
             * DOES ENCRYPTION
             */
            Callback callback = new Callback()
            {
                public void callback(int flag, String message)
                {
                    
                }
                
                // Each Notification carries a stage name and a processed size. A recognised stage
                // sets the dialog message and progress value. An unrecognised stage name leaves
                // the message empty and the value 0, and both are still written to the dialog.
                public void callback(int flag, String msg, Object obj)
                {
                    AsymmetricCryptoSupport.Notification notification = (AsymmetricCryptoSupport.Notification)obj;
                    
                    if (modaldialog != null)
                    {
                        long actual = 0L;
                        String message = "";
                        String text = notification.getText();

                        if (text.equals("EncryptionStartKeyGenerating"))
                        {
                            message = ChooseFilesToBeSignedWithEncryptionAndDigest.this.Assistant.translateIt("Titkos kulcs generálása ...");
                            actual = notification.getProcessedSize();
                        }
                        else if (text.equals("EncryptionStartKeyWrapping"))
                        {
                            message = ChooseFilesToBeSignedWithEncryptionAndDigest.this.Assistant.translateIt("Titkos kulcs csomagolása ...");
                            actual = notification.getProcessedSize();
                        }
                        else if (text.equals("EncryptionProcessedSize"))
                        {
                            message = message1;
                            actual = notification.getProcessedSize();                    
                        }
                        else if (text.equals("EncryptionProcessedSize"))
                        {
                            message = message1;
                            actual = notification.getProcessedSize();                    
                        }
                        else if (text.equals("EncryptionFinished"))
                        {
                            message = ChooseFilesToBeSignedWithEncryptionAndDigest.this.Assistant.translateIt("Titkosítás kész.");
                            actual = notification.getProcessedSize();
                        }
                        
                        modaldialog.setMessage(message);
                        modaldialog.setProgressBarValueLong(actual);
                    }
                }
            };
            
            // The recipient array holds exactly one certificate, the decryptor subject certificate
            // that CommonUtils takes from the control.
            A2ApiControl control = this.ConfigManager.getControl();
                        
            X509Certificate[] certificates = new X509Certificate[1];
            certificates[0] = CommonUtils.GetDecryptorSubjectCertificate(control);
            
            control.serviceDoEncryptFile(originalfile, encryptedfile, certificates, callback);
        }
        catch (Exception e)
        {
            // On encryption failure the dialog is hidden, the error is logged and passed to
            // handleThrowable, and anything thrown while reporting is dropped, so the method
            // returns normally and adds no row.
            if (modaldialog != null)
            {
                modaldialog.hideIt();
            }

            try
            {
                LOGGER.error("Got exception at encrypting in addFile_ ", e);
                this.ConfigManager.handleThrowable(this, e, this.Assistant.translateIt("Titkosítás elvégzése nem sikerült!"));
            }
            catch (Throwable t)
            {
            }
            
            /* NO DIGESTING AFTER A FAILED ENCRYPTION */
            return;
        }

        try 
        {
            /*
             * DIGESTING THE ENCRYPTED FILE
             */
            is = new FileInputStream(encryptedfile);                
            // The algorithm name comes from the superclass; an unknown name throws here and is
            // handled by the digest-phase catch below.
            MessageDigest digest = MessageDigest.getInstance(this.getDigestAlgName());

            // The progress range switches to the encrypted file's length, which is what this phase
            // reads.
            maximum = encryptedfile.length();

            if (modaldialog != null)
            {
                modaldialog.setMessage(message2);

                modaldialog.initProgressBarLong(maximum);
                modaldialog.setProgressBarValueLong(0L);
            }

            // The buffer size is chosen by AbstractOperation.CreateMaxSizeBuffer from the file
            // length.
            byte[] buffer = AbstractOperation.CreateMaxSizeBuffer(maximum);
            int bytesread = 0;
            long processed = 0L;

            // Reads until read returns -1. Each chunk updates the digest, then the loop pauses for
            // WITH_GUI_SLEEP_MILLIS and adds the chunk to the running total. For example, a
            // 10,000-byte file read through a 4096-byte buffer shows progress 4096, 8192 and then
            // 10000.
            while ((bytesread = is.read(buffer)) != -1)
            {
                digest.update(buffer, 0, bytesread);
                UTIL_.LittleSleep(AbstractOperation.WITH_GUI_SLEEP_MILLIS);

                processed += bytesread;

                if (modaldialog != null)
                {
                    modaldialog.setProgressBarValueLong(processed);
                }
            }

            // The stream is closed and set to null here so that the finally block does not close
            // it a second time.
            is.close();
            is = null;

            byte[] digestbytes = digest.digest();

            /*
             * DIGESTING IS DONE
             */
            EncryptedFileWithDigest encryptedfilewithdigest = new EncryptedFileWithDigest(encryptedfile.getPath(), digestbytes, this.getDigestAlgName(), originalfile);
            // The table row is added only after both phases succeed; it holds the encrypted path,
            // the digest bytes, the algorithm name and the original file.
            this.engineAddFile(encryptedfilewithdigest);

            if (modaldialog != null)
            {
                modaldialog.hideIt();
            }
        }
        catch (Exception e)
        {
            // A digest failure is reported the same way as an encryption failure; no row is added,
            // and the encrypted file written by the first phase stays in EncryptedDir.
            if (modaldialog != null)
            {
                modaldialog.hideIt();
            }

            try
            {
                LOGGER.error("Got exception at digesting in addFile_ ", e);
                this.ConfigManager.handleThrowable(this, e, this.Assistant.translateIt("Lenyomat képzése nem sikerült!"));
            }
            catch (Throwable t)
            {
            }
        }
        finally 
        {
            try
            {
                // Closes the stream if an exception interrupted the read loop.
                if (is != null)
                {
                    is.close();
                    is = null;
                }
            }
            catch (IOException e)
            {
            }
        }
        
        /*
         * DONE 
         */        
        if (modaldialog != null)
        {
            // Hides the dialog after either phase has finished, whether or not the try block
            // already hid it.
            modaldialog.hideIt();
        }
    }
    
    /**
     * Checks the whole batch before encrypting anything: one failing file makes the method return
     * -1 and asks the user to add the files again without it. Overwrites and already-encrypted
     * files are collected first and then confirmed in a single prompt each.
     */
    public int addFiles(final File[] files, boolean onnewthread)
    {
        if (!beforeEncryptingOperation())
        {
            return -1;
        }

        ArrayList overwritefiles = new ArrayList();
        ArrayList alreadyencryptedfiles = new ArrayList();
        ArrayList names = new ArrayList();
        
        /* CHECK COMMON ERRORS FIRST */
        int n = files.length;
        for (int i=0; i<n; i++)
        {
            File file = files[i];
            
            // Target files that would be overwritten are collected whatever the flag says, but
            // they are shown only when confirmation is required.
            File encryptedfile = new File(this.EncryptedDir, file.getName());
            if (encryptedfile.exists())
            {
                overwritefiles.add(encryptedfile);
            }                   

            if (CryptoUtils.IsEncryptedFile(file))
            {
                alreadyencryptedfiles.add(file);
            }                   

            /* CHECK IF TWO FILES OF THE BATCH WOULD SHARE ONE ENCRYPTED FILE */
            if (names.contains(file.getName()))
            {
                Object[] args = {this.GetFileName(file) };
                String message = this.Assistant.translateIt("{0} fájl már ismert.| Ismételje meg a hozzáadást e fájl kihagyásával.", args);
                this.Assistant.normalAppAlert(this, message);
                return -1;
            }
            names.add(file.getName());

            /* CHECK IF NEW FILE IS DUPLICATED, I.E. ALREADY KNOWN FILE IN THE TABLE */
            if (this.isDuplicatedFile(file))
            {
                Object[] args = {this.GetFileName(file) };
                String message = this.Assistant.translateIt("{0} fájl már ismert.| Ismételje meg a hozzáadást e fájl kihagyásával.", args);
                this.Assistant.normalAppAlert(this, message);
                return -1;
            }

            /* CHECK IF THE MIME TYPE IS REGISTERED */
            if (!this.IsRegisteredMimeType(file))
            {
                Object[] args = {this.GetFileName(file) };
                String message = this.Assistant.translateIt("{0} fájl MIME típusa ismeretlen, nem írható alá.| Ismételje meg a hozzáadást e fájl kihagyásával.", args);
                this.Assistant.normalAppAlert(this, message);
                return -1;
            }

            /* CHECK IF IT IS NON-EMPTY FILE */
            if (file.length() == 0)
            {
                Object[] args = {this.GetFileName(file) };
                String message = this.Assistant.translateIt("{0} fájl mérete nulla, nem írható alá.| Ismételje meg a hozzáadást e fájl kihagyásával.", args);
                this.Assistant.normalAppAlert(this, message);
                return -1;
            }
        }

        /* CHECK IF SOME FILES WILL BE OVERWRITTEN */
        if (this.isOverwriteConfirmationRequired() && overwritefiles.size() > 0)
        {
            StringBuffer sb = new StringBuffer();
            // The prompt is singular or plural to match the count, and each target path is listed
            // on its own line.
            if (overwritefiles.size() == 1)
            {
                sb.append(this.Assistant.translateIt("Felülírja az alábbi fájlt ?"));   
            }
            else
            {
                sb.append(this.Assistant.translateIt("Felülírja az alábbi fájlokat ?"));                                   
            }

            sb.append("\n");
            
            n = overwritefiles.size();
            for (int i=0; i<n; i++)
            {
                File encryptedfile = (File)overwritefiles.get(i);
                sb.append("\n");
                sb.append(encryptedfile.getAbsolutePath());
            }

            if (this.Assistant.askingYesNo(this, this.Assistant.translateIt("Megerősítés"), sb.toString()) != AppAssistant.ANSWER_YES)
            {
                return -1;
            }
        }

        /* CHECK IF SOME FILES ARE ALREADY ENCRYPTED */
        if (alreadyencryptedfiles.size() > 0)
        {
            StringBuffer sb = new StringBuffer();
            if (alreadyencryptedfiles.size() == 1)
            {
                sb.append(this.Assistant.translateIt("Az alábbi fájl már titkosítva van:"));   
            }
            else
            {
                sb.append(this.Assistant.translateIt("Az alábbi fájlok már titkosítva vannak:"));                                   
            }

            sb.append("\n");
            
            n = alreadyencryptedfiles.size();
            for (int i=0; i<n; i++)
            {
                File encryptedfile = (File)alreadyencryptedfiles.get(i);
                sb.append("\n");
                sb.append(encryptedfile.getAbsolutePath());
            }
            sb.append("\n\n");
            sb.append(this.Assistant.translateIt("Akarja még egyszer titkosítani?"));
            
            if (this.Assistant.askingYesNo(this, this.Assistant.translateIt("Figyelmeztető kérdés"), sb.toString()) != AppAssistant.ANSWER_YES)
            {
                return -1;
            }            
        }
        
        // Read before the batch starts, as the base for the returned index.
        final int rowcount = Table.getRowCount();
        
        // Files are encrypted one after another, and each addFile_ call opens and hides its own
        // dialog. addFile_ catches its own exceptions, so a failing file does not stop the later
        // ones.
        Runnable r = new Runnable()
        {
            public void run()
            {
                int n = files.length;
                for (int i=0; i<n; i++)
                {
                    File file = files[i];
                    addFile_(file);
                }
                
                /* HIDE THE MODAL DIALOG REPEATEDLY WITH SHORT PAUSES */
                Runnable r2 = new Runnable()
                {
                    // Hides the dialog three times, 100 ms apart, on a separate thread, so the
                    // batch thread ends without waiting for these pauses.
                    public void run()
                    {
                        DialogModalWait modaldialog = ChooseFilesToBeSignedWithEncryptionAndDigest.this.getModalDialog();
                               
                        if (modaldialog != null)
                        {
                            modaldialog.hideIt();     
                            UTIL_.LittleSleep(100);
                            modaldialog.hideIt();     
                            UTIL_.LittleSleep(100);
                            modaldialog.hideIt();    
                        }                     
                    }
                };
                
                Thread t2 = new Thread(r2);
                t2.start();
            }
        };
        
        if (onnewthread)
        {
            Thread t = new Thread(r);
            t.start();
        }
        else
        {
            r.run();
        }
                
        // Returns the index the last file's row would take if every row is appended in order; for
        // example, 3 existing rows and 2 files give 4. With an empty array nothing is encrypted
        // and rowcount - 1 is returned.
        return rowcount + (files.length-1);
    }
        
    /* UTILITY METHODS */

    protected boolean beforeEncryptingOperation()
    {       
        // Returns true only when the "decrypting" login reports success. That login is tried only
        // after "iaa" is logged in, and "iaa" is logged in first if needed. Any throwable is
        // logged and shown as an alert, leaving false. The directory check runs on every path
        // except the missing-manager exception.
        boolean ok = false;
        ConfigManager2 configmanager = this.ConfigManager;
               
        if (configmanager == null)
        {
            throw new IllegalArgumentException("Call setConfigManager(ConfigManager cm) method before doing encryption");
        }
        
        try
        {
            if (!configmanager.isLoggedIn("iaa"))
            {
                configmanager.login_("iaa");
            }
           
            if (configmanager.isLoggedIn("iaa"))
            {
                configmanager.login_("decrypting");
                ok = configmanager.isLoggedIn("decrypting");
            }
        }
        catch (Throwable t)
        {
            LOGGER.error("Got exception during login in beforeEncryptingOperation ", t);
            this.Assistant.normalAppAlert(this, this.Assistant.translateIt("Titkosítás elvégzése nem sikerült!"));
        }
        
        ensureEncryptedDirExist();
        
        return ok;
    }
    
    protected void ensureEncryptedDirExist()
    {
        // Returns at once when the path already exists, even if it is a regular file rather than a
        // directory.
        File file = new File(this.EncryptedDir);
        if (file.exists())
        {
            return;
        }
        
        try 
        {
            // Util.EnsureDirectoryCreation is handed a path to a tmp.tmp entry inside EncryptedDir
            // rather than the directory itself; an IOException from it is ignored.
            StringBuffer sb = new StringBuffer();
            sb.append(this.EncryptedDir);
            sb.append(File.separator);
            sb.append("tmp.tmp");

            Util.EnsureDirectoryCreation(new File(sb.toString()));
        }
        catch (IOException ioe)
        {
            
        }
    }
    
    /* INSTANCE VARIABLES */
    
    protected ConfigManager2 ConfigManager;    
    /**
     * Set only in the constructors here and never left to Util.Empty, because an empty value is
     * replaced with java.io.tmpdir.
     */
    protected String EncryptedDir;
    protected boolean OverwriteConfirmationRequired;
}
