/*
 * Signs a set of files as an XML signature file. Detached inputs are copied into a working folder,
 * and any given digest is checked during the copy. Inner inputs stay where they are and are only
 * hashed when a digest is given. Both kinds are registered on an XMLSignContext, and the
 * A2ApiControl then writes the signature file into the working folder. Callers set files, inner
 * files, sign context and output name, and optionally the working folder, then call
 * performOperation or performOperationOnThisThread. Both wrap perform() between the inherited
 * begin and end calls; cleanUp empties the working folder only after a failed run.
 */
package hu.telvilia.cryptosigno.app.common.signing;

import hu.telvilia.cryptosigno.api.ApiException;
import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.BadApiUsageException;
import hu.telvilia.cryptosigno.api.InvalidXMLSignatureException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.A2ApiControl;
import hu.telvilia.cryptosigno.api.a2.A2ApiModel;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignContext;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignatureFactory;
import hu.telvilia.cryptosigno.api.a2.xml.objects.DetachedToBeSignedInfo;
import hu.telvilia.cryptosigno.api.a2.xml.objects.InsideToBeSignedInfo;
import hu.telvilia.cryptosigno.app.common.AbstractOperation;
import hu.telvilia.cryptosigno.app.common.FileWithDigest;
import hu.telvilia.cryptosigno.app.common.OperationCallback;
import hu.telvilia.cryptosigno.app.common.gui.LoginGUIComponentVisibilityPropertyChangeListener;

import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.security.DigestException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.util.Date;
import java.util.Vector;

import javax.security.auth.login.LoginException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.ext.client.AppAssistant;
import telvilia.util.UTIL_;

/**
 * Signing operation creating an XML signature file.
 */
public class SigningOperation extends AbstractOperation {

    /**
     * Class name for logging
     */
    protected static Log LOGGER = LogFactory.getLog(SigningOperation.class.getName());

    /**
     * Control object of the API
     */
    protected A2ApiControl Control;

    /**
     * Detached inputs: each element must be a File or FileWithDigest, is copied into the working
     * folder and becomes one detached reference; any other element, null included, makes perform
     * throw BadApiUsageException.
     */
    protected Vector FilesVector;

    /**
     * Inner files vector
     */
    protected Vector InnerFilesVector;

    /**
     * Working folder
     */
    protected File WorkingFolder;

    /**
     * Sign context
     */
    protected XMLSignContext SignContext;

    /**
     * Output file name
     */
    protected String OutputFileName;

    /**
     * Output signed file names
     */
    protected Vector SignedFileNames;

    /**
     * Construct a <CODE>SigningOperation</CODE>.
     * @param callback operation callback for notifying when completed
     * @param control API control for signing
     */
    public SigningOperation(OperationCallback callback, A2ApiControl control) {
        // Files and inner files start as empty vectors, but sign context and output name start
        // null, so checkParameters rejects the operation until both are set; a null working folder
        // is allowed and is replaced by a fresh temp folder in perform.
        super(callback);
        if (control == null) {
            throw new NullPointerException("null control");
        }
        Control = control;
        FilesVector = new Vector();
        WorkingFolder = null;
        SignContext = null;
        OutputFileName = null;
        SignedFileNames = new Vector();
        InnerFilesVector = new Vector();
    }

    /**
     * Setter, files
     */
    public void setFiles(Vector files) {
        // The caller's vector reference is stored as is, so later changes to it by the caller are
        // seen by perform; null is accepted here and only rejected by checkParameters.
        FilesVector = files;
    }

    /**
     * Getter, files
     */
    public Vector getFiles() {
        return FilesVector;
    }

    /**
     * Setter, inner files
     */
    public void setInnerFiles(Vector innerfiles) {
        InnerFilesVector = innerfiles;
    }

    /**
     * Getter, inner files
     */
    public Vector getInnerFiles() {
        return InnerFilesVector;
    }

    /**
     * Setter, working folder
     */
    public void setWorkingFolder(File workingfolder) {
        // Null lets perform create a new folder under java.io.tmpdir and store it back here, so a
        // later run of the same operation reuses that folder rather than making another.
        WorkingFolder = workingfolder;
    }

    /**
     * Getter, working folder
     */
    public File getWorkingFolder() {
        return WorkingFolder;
    }

    /**
     * Setter, sign context, always storing a new instance
     */
    public void setSignContext(XMLSignContext signcontext) {
        SignContext = new XMLSignContext(signcontext, false);
    }

    /**
     * Setter, sign context
     */
    public void setSignContext(XMLSignContext signcontext, boolean newinstance) {
        if (signcontext == null) {
            throw new NullPointerException("null signcontext");
        }
        // With newinstance false the caller's own context is kept, so the search directory and
        // to-be-signed infos that perform adds go into the caller's object; with true they go into
        // a separate instance built the same way as the one-argument setter.
        if (newinstance) {
            SignContext = new XMLSignContext(signcontext, false);
        } else {
            SignContext = signcontext;
        }
    }

    /**
     * Getter, sign context
     */
    public XMLSignContext getSignContext() {
        return SignContext;
    }

    /**
     * Setter, output file name
     */
    public void setOutputFileName(String outputfilename) {
        OutputFileName = outputfilename;
    }

    /**
     * Getter, output file name
     */
    public String getOutputFileName() {
        return OutputFileName;
    }

    /**
     * Getter, control
     */
    public final A2ApiControl getControl() {
        return Control;
    }

    /**
     * Check parameters.
     * @throws BadApiUsageException if parameters are invalid
     */
    public void checkParameters() throws BadApiUsageException {
        // Only presence is checked; the working folder may be null and the vector elements are
        // inspected later in perform, so a bad element surfaces as the result passed to end, not
        // as an exception from here.
        if (FilesVector == null) {
            throw new BadApiUsageException("getFiles() is null");
        }
        if (InnerFilesVector == null) {
            throw new BadApiUsageException("getInnerFiles() is null");
        }
        if (SignContext == null) {
            throw new BadApiUsageException("getSignContext() is null");
        }
        if (OutputFileName == null) {
            throw new BadApiUsageException("getOutputFileName() is null");
        }
    }

    /**
     * Perform signing operation asynchronous using begin() and end() calls.
     * The runnable object in the Begin method is performing the operation, and
     * reporting into the modal dialog if present.
     * @throws BadApiUsageException if parameters are invalid
     */
    public void performOperation() throws BadApiUsageException {
        // check before start
        //
        checkParameters();

        // define operation
        //
        Runnable r = new Runnable() {
            // Runs on whatever thread begin uses; every outcome, including Errors, is turned into
            // a result object so end is called once after the finally block.
            public void run() {
                PropertyChangeListener listener = null;
                A2ApiModel model = null;
                boolean ok = false;
                Object resultobject = null;
                try {
                    // property change listener between GUI parts
                    // when GUI is present
                    //
                    if (ModalDialog != null) {
                        // The same listener is registered on both the API model and its signature
                        // model so login GUI visibility changes from either reach the modal
                        // dialog; a BadApiUsageException from one registration is ignored so the
                        // other is still attempted.
                        model = Control.getA2ApiModel();
                        listener = new LoginGUIComponentVisibilityPropertyChangeListener(ModalDialog);
                        try {
                            model.addLoginGUIComponentVisibilityPropertyChangeListener(listener);
                        } catch (BadApiUsageException ignored) {
                        }
                        try {
                            model.getSigModel().addLoginGUIComponentVisibilityPropertyChangeListener(listener);
                        } catch (BadApiUsageException ignored) {
                        }
                    }

                    // perform() returns null on success; a thrown Exception becomes the result
                    // itself and any other Throwable is wrapped in a RuntimeException, so end
                    // never sees a non-Exception throwable.
                    resultobject = perform();

                    ok = true;
                } catch (Exception e) {
                    resultobject = e;
                } catch (Throwable t) {
                    resultobject = new RuntimeException(t);
                } finally {
                    // Removal mirrors registration on both models; BadApiUsageException and
                    // ApiException raised here are swallowed so they cannot replace the result of
                    // perform.
                    try {
                        if (ModalDialog != null) {
                            try {
                                model.removeLoginGUIComponentVisibilityPropertyChangeListener(listener);
                            } catch (BadApiUsageException ignored) {
                            }
                            try {
                                model.getSigModel().removeLoginGUIComponentVisibilityPropertyChangeListener(listener);
                            } catch (BadApiUsageException ignored) {
                            }
                        }
                    } catch (ApiException ignored) {
                    }
                }
                end(resultobject);
            }
        };
        // The runnable is only handed over here; checkParameters has already thrown for missing
        // parameters before any asynchronous work starts.
        begin(r);
    }

    /**
     * Perform signing operation on the calling thread.
     * @return Result object of the operation
     * @throws BadApiUsageException if parameters are invalid
     */
    public Object performOperationOnThisThread() throws BadApiUsageException {
        // check before start
        //
        checkParameters();

        Object resultobject = null;
        PropertyChangeListener listener = null;
        A2ApiModel model = null;
        boolean ok = false;
        try {
            // A null runnable makes begin do no work of its own; the signing runs below on the
            // caller's thread, between this call and end.
            begin((Runnable) null);

            // property change listener between GUI parts
            // when GUI is present
            //
            if (ModalDialog != null) {
                model = Control.getA2ApiModel();
                listener = new LoginGUIComponentVisibilityPropertyChangeListener(ModalDialog);
                try {
                    model.addLoginGUIComponentVisibilityPropertyChangeListener(listener);
                } catch (BadApiUsageException ignored) {
                }
                try {
                    model.getSigModel().addLoginGUIComponentVisibilityPropertyChangeListener(listener);
                } catch (BadApiUsageException ignored) {
                }
            }

            // As in the asynchronous path, an Exception becomes the result and other Throwables
            // are wrapped in a RuntimeException rather than rethrown.
            resultobject = perform();

            ok = true;
        } catch (Exception e) {
            resultobject = e;
        } catch (Throwable t) {
            resultobject = new RuntimeException(t);
        } finally {
            try {
                if (ModalDialog != null) {
                    try {
                        model.removeLoginGUIComponentVisibilityPropertyChangeListener(listener);
                    } catch (BadApiUsageException ignored) {
                    }
                    try {
                        model.getSigModel().removeLoginGUIComponentVisibilityPropertyChangeListener(listener);
                    } catch (BadApiUsageException ignored) {
                    }
                }
            } catch (ApiException ignored) {
            }
        }
        end(resultobject);
        // Returns null on success or the caught exception, so callers must test the returned
        // object's type; only checkParameters failures are thrown.
        return resultobject;
    }

    /**
     * Perform signing operation.
<PRE>
scan working folder for files and delete them
LOOP on elements in Files
 - read input file fully and calculate digest when a digest is given
 - verify if digest equals to the expected digest
 - copy input file to working directory
LOOP on elements in InnerFiles
 - read input file fully and calculate digest when a digest is given
 - verify if digest equals to the expected digest
add detached and inside to be signed infos to the sign context
call creating service
</PRE>
     */
    protected Object perform() throws BadApiUsageException, IOException, NoSuchAlgorithmException,
                                      DigestException, InvalidKeyException, URISyntaxException,
                                      ApiXMLException, InvalidXMLSignatureException,
                                      LoginException, ApiException, CertPathBuilderException,
                                      CertPathValidatorException {
        // Read once; every ModalDialog and assistant call below is guarded by it, and without a
        // GUI the translated messages stay null and are never used.
        boolean withgui = withGUI();
        String message = null;
        String message1 = null;
        String message2 = null;
        StringBuffer sb = new StringBuffer();
        // Emptied at the start so that, if this run fails before the detached files are
        // registered, getSignedFileNames does not return names from an earlier run.
        SignedFileNames = new Vector();
        // scan directory for workfiles and delete them
        //
        AppAssistant assistant = null;
        if (withgui) {
            ModalDialog.setProgressBarIndeterminate(true);
            assistant = ModalDialog.getAssistant();
            ModalDialog.setTitle(assistant.translateIt("Elektronikus aláírás"));
            ModalDialog.setMessage(assistant.translateIt("Munkakönyvtár vizsgálata ..."));
        }

        // prepare working folder
        //
        File actualfolder = null;
        // With no folder given the path is tmpdir, separator, current time in milliseconds,
        // separator, tmp.tmp; for example /tmp, 1000 gives /tmp/1000/tmp.tmp, whose parent
        // /tmp/1000 becomes the working folder.
        if (WorkingFolder == null) {
            String tmpdir = System.getProperty("java.io.tmpdir");
            StringBuffer filename = new StringBuffer();
            filename.append(tmpdir);
            filename.append(File.separator);
            filename.append(new Date().getTime());
            filename.append(File.separator);
            filename.append("tmp.tmp");
            File file = new File(filename.toString());
            // this creates all the directory tree
            boolean created = Util.EnsureDirectoryCreation(file);
            // The created flag only controls the debug message; the folder is used whether it was
            // just made or already existed.
            WorkingFolder = file.getParentFile();
            if (created) {
                LOGGER.debug(new StringBuffer().append("Working folder created: ").append(
                        WorkingFolder.getPath()).toString());
            }
            actualfolder = WorkingFolder;
        } else {
            // A caller-supplied folder gets the same dummy tmp.tmp child path so the same helper
            // can ensure the folder itself exists.
            StringBuffer filename = new StringBuffer();
            filename.append(WorkingFolder);
            filename.append(File.separator);
            filename.append("tmp.tmp");
            File file = new File(filename.toString());
            boolean created = Util.EnsureDirectoryCreation(file);
            if (created) {
                LOGGER.debug(new StringBuffer().append("Working folder created: ").append(
                        WorkingFolder.getPath()).toString());
            }
            actualfolder = WorkingFolder;
        }
        LOGGER.debug(new StringBuffer().append("Using working folder: ").append(
                WorkingFolder).toString());

        // delete files from workfolder
        //
        File[] files = WorkingFolder.listFiles();
        int n = files.length;
        if (withgui) {
            message = assistant.translateIt("fájl törlése ...");
        }
        for (int i = 0; i < n; i++) {
            if (files[i].isFile()) {
                if (withgui) {
                    ModalDialog.setMessage(new StringBuffer().append(files[i].getName()).append(
                            " ").append(message).toString());
                }
                files[i].delete();
                LOGGER.debug(
                        new StringBuffer().append("File deleted: ").append(files[i]).toString());
            }
        }

        // n and m now count detached and inner inputs; n is reused later for the number of copies
        // made.
        n = FilesVector.size();
        int m = InnerFilesVector.size();
        if (withgui) {
            if ((n > 0) || (m > 0)) {
                message1 = assistant.translateIt("fájl másolása és lenyomat ellenőrzése ...");
                message2 = assistant.translateIt("fájl másolása ...");
                // The progress bar leaves indeterminate mode only when there is at least one input
                // to process.
                ModalDialog.setProgressBarIndeterminate(false);
            }
        }

        // read input file fully and calculate digest,
        // verify if digest equals to the expected digest.
        // copy input file to working directory
        //
        Vector filesvector = new Vector();
        // Each detached input is read once: every chunk is hashed and written to the copy in the
        // same pass, so the copy holds exactly the bytes whose digest is checked.
        for (int i = 0; i < n; i++) {
            byte[] buffer = null;
            int bytesread = 0;
            long processed = 0;
            long maximum = 0;
            Object item = FilesVector.elementAt(i);
            // FileWithDigest must be tested before File, since a FileWithDigest is itself used as
            // a File here and would otherwise take the plain-copy branch without a digest check.
            if (item instanceof FileWithDigest) {
                FileWithDigest file = (FileWithDigest) item;
                // The file length drives both the progress bar maximum and the read buffer size
                // handed to CreateMaxSizeBuffer.
                maximum = file.length();
                if (withgui) {
                    ModalDialog.setMessage(new StringBuffer().append(file.getName()).append(
                            " ").append(message1).toString());
                    ModalDialog.setProgressBarIndeterminate(false);
                    ModalDialog.initProgressBarLong(maximum);
                }
                // when ready at the end of the method,
                // the contents of the filesvector is being put into the sign context
                //
                File copy = workingCopyOf(file);
                filesvector.addElement(copy);
                buffer = CreateMaxSizeBuffer(maximum);
                FileInputStream fis = new FileInputStream(file);
                FileOutputStream fos = null;
                MessageDigest digest = null;
                try {
                    BufferedInputStream is = new BufferedInputStream(fis);
                    fos = new FileOutputStream(copy);
                    BufferedOutputStream os = new BufferedOutputStream(fos);
                    // An unknown algorithm name throws NoSuchAlgorithmException after the copy
                    // file was already opened; the finally block still closes both file streams.
                    digest = MessageDigest.getInstance(file.getDigestAlgName());
                    while ((bytesread = is.read(buffer)) != -1) {
                        digest.update(buffer, 0, bytesread);
                        os.write(buffer, 0, bytesread);
                        processed += bytesread;
                        if (withgui) {
                            UTIL_.LittleSleep(WITH_GUI_SLEEP_MILLIS);
                            ModalDialog.setProgressBarValueLong(processed);
                        }
                    }
                    // The buffered output is flushed and closed here on success; the finally block
                    // closes the raw streams again, and closing an already closed FileInputStream
                    // or FileOutputStream has no further effect.
                    os.flush();
                    os.close();
                    fos.close();
                    is.close();
                    fis.close();
                } finally {
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                    } finally {
                        fis.close();
                    }
                }
                // A mismatch, including digests of different lengths, aborts the whole run with a
                // DigestException naming the input path; the partial set of copies stays in the
                // working folder.
                if (MessageDigest.isEqual(digest.digest(), file.getDigestBytes())) {
                    // ok
                    //
                } else {
                    sb.setLength(0);
                    sb.append("Tampered file:\n");
                    sb.append(file.getPath());
                    throw new DigestException(sb.toString());
                }
            } else if (item instanceof File) {
                File file = (File) item;
                maximum = file.length();
                if (withgui) {
                    ModalDialog.setMessage(new StringBuffer().append(file.getName()).append(
                            " ").append(message2).toString());
                    ModalDialog.setProgressBarIndeterminate(false);
                    ModalDialog.initProgressBarLong(maximum);
                }
                // when ready at the end of the method,
                // the contents of the filesvector is being put into the sign context
                //
                File copy = workingCopyOf(file);
                filesvector.addElement(copy);
                buffer = CreateMaxSizeBuffer(maximum);
                FileInputStream fis = new FileInputStream(file);
                FileOutputStream fos = null;
                try {
                    BufferedInputStream is = new BufferedInputStream(fis);
                    fos = new FileOutputStream(copy);
                    BufferedOutputStream os = new BufferedOutputStream(fos);
                    while ((bytesread = is.read(buffer)) != -1) {
                        os.write(buffer, 0, bytesread);
                        processed += bytesread;
                        if (withgui) {
                            UTIL_.LittleSleep(WITH_GUI_SLEEP_MILLIS);
                            ModalDialog.setProgressBarValueLong(processed);
                        }
                    }
                    os.flush();
                    os.close();
                    fos.close();
                    is.close();
                    fis.close();
                } finally {
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                    } finally {
                        fis.close();
                    }
                }
            } else {
                // Any other element stops the run with a message naming the vector, the index and
                // the element's class or null; copies made for earlier elements remain.
                sb.setLength(0);
                sb.append("Bad object in files vector at index ");
                sb.append(i);
                sb.append(", expected File or FileWithDigest, but found: ");
                if (item != null) {
                    sb.append(item.getClass().getName());
                } else {
                    sb.append("null");
                }
                throw new BadApiUsageException(sb.toString());
            }
        }

        // Inner files are never copied: the original File object is kept, so the context refers to
        // it at its own location.
        Vector innerfilesvector = new Vector();
        for (int j = 0; j < m; j++) {
            byte[] buffer = null;
            int bytesread = 0;
            long processed = 0;
            long maximum = 0;
            Object item = InnerFilesVector.elementAt(j);
            if (item instanceof FileWithDigest) {
                FileWithDigest file = (FileWithDigest) item;
                maximum = file.length();
                if (withgui) {
                    ModalDialog.setMessage(new StringBuffer().append(file.getName()).append(
                            " ").append(message1).toString());
                    ModalDialog.setProgressBarIndeterminate(false);
                    ModalDialog.initProgressBarLong(maximum);
                }
                // when ready at the end of the method,
                // the contents of the innerfilesvector is being put into the sign context
                //
                innerfilesvector.addElement((File) item);
                buffer = CreateMaxSizeBuffer(maximum);
                FileInputStream fis = new FileInputStream(file);
                MessageDigest digest = null;
                try {
                    BufferedInputStream is = new BufferedInputStream(fis);
                    digest = MessageDigest.getInstance(file.getDigestAlgName());
                    while ((bytesread = is.read(buffer)) != -1) {
                        digest.update(buffer, 0, bytesread);
                        processed += bytesread;
                        if (withgui) {
                            UTIL_.LittleSleep(WITH_GUI_SLEEP_MILLIS);
                            ModalDialog.setProgressBarValueLong(processed);
                        }
                    }
                    // Closing the buffered stream also closes fis; the finally block closes fis
                    // again so a failed read still releases the file.
                    is.close();
                } finally {
                    fis.close();
                }
                if (MessageDigest.isEqual(digest.digest(), file.getDigestBytes())) {
                    // ok
                    //
                } else {
                    sb.setLength(0);
                    sb.append("Tampered file:\n");
                    sb.append(file.getPath());
                    throw new DigestException(sb.toString());
                }
            } else if (item instanceof File) {
                // A plain inner file is not read at all; the progress bar is set straight to its
                // maximum.
                File file = (File) item;
                maximum = file.length();
                if (withgui) {
                    ModalDialog.setMessage(new StringBuffer().append(file.getName()).append(
                            " ").append(message2).toString());
                    ModalDialog.setProgressBarIndeterminate(false);
                    ModalDialog.initProgressBarLong(maximum);
                    ModalDialog.setProgressBarValueLong(maximum);
                }
                // when ready at the end of the method,
                // the contents of the innerfilesvector is being put into the sign context
                //
                innerfilesvector.addElement((File) item);
            } else {
                sb.setLength(0);
                sb.append("Bad object in inner files vector at index ");
                sb.append(j);
                sb.append(", expected File or FileWithDigest, but found: ");
                if (item != null) {
                    sb.append(item.getClass().getName());
                } else {
                    sb.append("null");
                }
                throw new BadApiUsageException(sb.toString());
            }
        }

        // from file names to detached dsregs and add to sign context
        //
        XMLSignContext signcontext = SignContext;
        // add searchdirectory
        //
        signcontext.addSearchDirectory(actualfolder.getPath());
        if (withgui) {
            message = assistant.translateIt("Aláírás készítése folyamatban ...");
            ModalDialog.setMessage(message);
            ModalDialog.setProgressBarIndeterminate(true);
        }
        n = filesvector.size();
        SignedFileNames = new Vector();
        // Each copy becomes one DetachedToBeSignedInfo, and its name is recorded; that name may
        // carry a -2, -3 suffix from workingCopyOf rather than the input's own name.
        for (int i = 0; i < n; i++) {
            File file = (File) filesvector.elementAt(i);
            DetachedToBeSignedInfo detachedtobesignedinfo = new DetachedToBeSignedInfo(
                    file, false);
            signcontext.addDetachedToBeSignedInfo(detachedtobesignedinfo);
            SignedFileNames.addElement(new String(file.getName()));
        }

        // from file names to InsidetoBeSigned and add to sign context
        //
        m = innerfilesvector.size();
        for (int j = 0; j < m; j++) {
            File file = (File) innerfilesvector.elementAt(j);

            String mimetype = null;
            // A name with no dot leaves mimetype null; otherwise UTIL_.Substr gets the name and k
            // + 2, for example k = 6 and 8 for report.pdf, and the result is looked up by
            // MimeTypeByExtension.
            int k = file.getName().lastIndexOf(".");
            if (k > -1) {
                String extension = UTIL_.Substr(file.getName(), k + 2);
                mimetype = XMLSignatureFactory.MimeTypeByExtension(extension).getType();
            }
            InsideToBeSignedInfo insidetobesignedinfo = new InsideToBeSignedInfo(file, mimetype);
            signcontext.addInsideToBeSignedInfo(insidetobesignedinfo);
        }

        // call creating service
        //
        File outputfile = new File(WorkingFolder, OutputFileName);
        Control.serviceCreateSignatureFile(signcontext, outputfile);

        // returning result
        //
        return null;
    }

    /**
     * The copy of file in the working folder: named as file, or, when an earlier file of this run
     * has that name already (same name from another folder), "data-2.txt", "data-3.txt", ... for
     * "data.txt", so each detached reference and signed file name stands for its own content.
     */
    protected File workingCopyOf(File file) {
        // Files with no dot or only a leading dot get the number at the end, for example README
        // becomes README-2 and .profile becomes .profile-2, since k is moved to the end of the
        // name.
        String name = file.getName();
        int k = name.lastIndexOf(".");
        if (k <= 0) {
            k = name.length();
        }
        File copy = new File(WorkingFolder, name);
        // The check depends on each earlier copy already existing on disk; perform opens every
        // copy for writing before asking for the next name, so three inputs named data.txt become
        // data.txt, data-2.txt and data-3.txt.
        for (int i = 2; copy.exists(); i++) {
            copy = new File(WorkingFolder, name.substring(0, k) + "-" + i + name.substring(k));
        }
        return copy;
    }

    /**
     * Get the signed file names.
     * @return Vector of strings
     */
    public Vector getSignedFileNames() {
        // Returns the vector itself; it holds names only after every detached input was copied and
        // checked, and each perform call replaces it with a new vector.
        return SignedFileNames;
    }

    /**
     * Clean up tasks, delete all files and the working folder.
     * @param ok true when the operation ended successfully
     */
    public void cleanUp(boolean ok) {
        // cleaning only when the operation ends in error
        //
        if (!ok) {
            // Successful runs keep the working folder with its copies and the signature file; only
            // failed runs get here, and every Throwable inside is logged instead of propagated.
            try {
                AppAssistant assistant = null;
                String message = null;
                boolean withgui = withGUI();
                boolean deleted = false;
                LOGGER.debug(new StringBuffer().append("Clean up working folder ").append(
                        WorkingFolder).append(" ...").toString());
                if (withgui) {
                    assistant = ModalDialog.getAssistant();
                    message = assistant.translateIt("fájl törlése ...");
                    ModalDialog.setProgressBarIndeterminate(true);
                }
                // Every entry is tried, not only plain files, and a failed delete is only logged;
                // a folder left non-empty makes the folder delete below fail, which is also just
                // logged.
                File[] files = WorkingFolder.listFiles();
                int n = files.length;
                for (int i = 0; i < n; i++) {
                    if (withgui) {
                        ModalDialog.setMessage(new StringBuffer().append(files[i].getName())
                                .append(" ").append(message).toString());
                    }
                    deleted = files[i].delete();
                    if (deleted) {
                        LOGGER.debug(
                                new StringBuffer().append("File deleted: ").append(files[i])
                                        .toString());
                    } else {
                        LOGGER.debug(
                                new StringBuffer().append("Unable to delete file: ").append(files[i])
                                        .toString());
                    }
                }
                // A caller-supplied working folder is deleted the same way as a generated temp
                // folder.
                deleted = WorkingFolder.delete();
                if (deleted) {
                    LOGGER.debug(
                            new StringBuffer().append("Working folder deleted: ").append(WorkingFolder)
                                    .toString());
                } else {
                    LOGGER.debug(
                            new StringBuffer().append("Unable to delete working " +
                                    "folder: ").append(WorkingFolder).toString());
                }
            } catch (Throwable t) {
                LOGGER.error("Unable to clean", t);
            }
        }
    }

    /**
     * For naming this operation.
     * @return name of the operation
     */
    public String getOperationName() {
        return "SigningOperation";
    }

}
