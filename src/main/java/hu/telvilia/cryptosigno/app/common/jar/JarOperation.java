/*
 * Packs a list of files from a working folder into one JAR file in that same folder, naming each
 * entry by the file's path relative to the folder, and shows a progress dialog when a GUI is
 * present. The file list, folder and output name are set through the constructors or setters.
 * checkParameters rejects a null or empty list and a null folder or output name, all of which
 * perform relies on. perform streams each file into the archive in list order. cleanUp then
 * deletes the JAR after a failure or, after a success, the files that were packed.
 */
package hu.telvilia.cryptosigno.app.common.jar;

import hu.telvilia.cryptosigno.api.BadApiUsageException;
import hu.telvilia.cryptosigno.app.common.AbstractOperation;
import hu.telvilia.cryptosigno.app.common.OperationCallback;
import hu.telvilia.cryptosigno.app.common.signing.SigningOperation;

import java.io.File;
import java.io.IOException;
import java.util.Vector;
import java.util.jar.JarEntry;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.ext.client.AppAssistant;
import telvilia.util.UTIL_;

/**
 * Létrehozza a JAR-t.
 */

public class JarOperation extends AbstractOperation {

    /**
     * Used by cleanUp to record each deletion result and any error.
     */
    protected static Log LOGGER = LogFactory.getLog("hu.telvilia.cryptosigno.app.common.jar.JarOperation");


    /**
     * Holds names relative to WorkingFolder; each name is both the source path and the entry name,
     * and the list order is the entry order.
     */
    protected Vector FileNamesVector;

    protected File WorkingFolder;

    protected String OutputFileName;


    /**
     * példányosítás      
     * @param operationCallback visszahívás, modális dialog, etc kezelésére
     */
    public JarOperation(OperationCallback operationCallback) {
        super(operationCallback);

        this.FileNamesVector = new Vector();

        this.WorkingFolder = null;

        this.OutputFileName = null;
    }

    /**
     * példányosítás eleve a signing operationből, amiben tölöthető a file name adatstruktúra
     * @param signingOperation signing operation
     * @param outputFileName output JAR file neve
     */
    public JarOperation(SigningOperation signingOperation, String outputFileName) {
        // Here the callback comes from the signing operation; the three-argument constructor takes
        // it from the caller instead.
        super(signingOperation.getOperationCallback());

        // The signing operation's dialog is reused, so packing progress shows in the same window.
        setModalDialog(signingOperation.getModalDialog());

        this.FileNamesVector = new Vector();
        // The signing operation's output file goes first, followed by the signed files in their
        // own order.
        this.FileNamesVector.addElement(signingOperation.getOutputFileName());
        Vector sfnv = signingOperation.getSignedFileNames();
        int n = sfnv.size();
        for (int i=0; i<n; i++) {
            this.FileNamesVector.addElement(sfnv.elementAt(i));
        }

        // The JAR is written into the folder where the signing operation keeps its files.
        this.WorkingFolder = signingOperation.getWorkingFolder();

        this.OutputFileName = outputFileName;
    }


    /**
     * példányosítás eleve a signing operationből, amiben tölöthető a file name adatstruktúra
     * @param operationCallback visszahívás, modális dialog, etc kezelésére
     * @param signingOperation signing operation
     * @param outputFileName output JAR file neve
     */
    public JarOperation(OperationCallback operationCallback, SigningOperation signingOperation, String outputFileName) {

        super(operationCallback);

        setModalDialog(signingOperation.getModalDialog());

        this.FileNamesVector = new Vector();
        this.FileNamesVector.addElement(signingOperation.getOutputFileName());
        Vector sfnv = signingOperation.getSignedFileNames();
        int n = sfnv.size();
        for (int i=0; i<n; i++) {
            this.FileNamesVector.addElement(sfnv.elementAt(i));
        }

        this.WorkingFolder = signingOperation.getWorkingFolder();

        this.OutputFileName = outputFileName;

    }


    /**
     * fájlnév hozzáadása
     * @param fileName pl. signed.txt            
     */
    public void addFileName(String fileName) {
        this.FileNamesVector.addElement(fileName);
    }

    /**
     * beszúrás listába
     * @param fileName fájlnév 
     * @param pos pozíció, legfeljebb a lista mérete lehet
     */
    public void insertFileNameAt(String fileName, int pos) {
        // pos must lie between 0 and the current size; Vector throws
        // ArrayIndexOutOfBoundsException otherwise, and a pos equal to the size appends.
        this.FileNamesVector.insertElementAt(fileName, pos);
    }

    /**
     * munkakönyvtárat belöni            
     * @param workingFolder munkakönyvtár pl. c:\tmp\working
     */
    public void setWorkingFolder(java.io.File workingFolder) {
        this.WorkingFolder = workingFolder;
    }

    /**
     * munkakönyvtárat kérdezi le
     * @return munkakönyvtár pl. c:\tmp\working
     */
    public java.io.File getWorkingFolder() {
        return this.WorkingFolder;
    }

    
    /**
     * fájlnevek listája
     * @param fileNames fájlnevek listája, ahol String lesz az egyes elemek objektumtípusa
     */
    public void setFileNames(Vector fileNames) {
        // The given Vector itself is stored, so later changes made by the caller change what is
        // packed; a null value is caught only by checkParameters.
        this.FileNamesVector = fileNames;
    }

    /**
     * fájlnevek listája
     * @return Vector, ahol String lesz az objektumtípus, 0. indextől
     */
    public Vector getFileNames() {
        return this.FileNamesVector;
    }

    /**
     * kimeneti fájlnév belöni
     * @param outputFileName kimeneti fájlnév, pl. pipros.jar            
     */
    public void setOutputFileName(String outputFileName) {
        this.OutputFileName = outputFileName;
    }

    /**
     * kimeneti fájlnevet adja meg
     * @return kimeneti fájlnév, pl. pipros.jar            
     */
    public String getOutputFileName() {
        return this.OutputFileName;
    }

    
    
    /**
     * ellenőrzi a paramétereket. Minden szükséges beltartalmazás jelen kell legyen. 
     * @throws BadApiUsageException ha valamelyik hiányzik vagy a fájllista üres
     */
    public void checkParameters() throws BadApiUsageException {
        // The checks run in this order and the first failure is thrown, so a null list is reported
        // before a missing folder.
        if (this.FileNamesVector == null) {
            throw new BadApiUsageException("getFileNames() is null");
        }
        if (this.FileNamesVector.size() ==0) {
            throw new BadApiUsageException("getFileNames().size() is zero");
        }
        if (this.WorkingFolder == null) {
            throw new BadApiUsageException("getWorkingFolder() is null");
        }
        if (this.OutputFileName == null) {
            throw new BadApiUsageException("getOutputFileName() is null");
        }
    }


    /**
     * végrehajtás
     */
    protected Object perform() throws IOException {
        boolean withGUI = withGUI();

        String mainMessage = null;
        String message = null;
        String fromMessage = null;
        StringBuffer sb = new StringBuffer();
        AppAssistant aas = null;

        if (withGUI) {
            // While the files are being prepared, the bar has no known length.
            ModalDialog.setProgressBarIndeterminate(true);
            aas = ModalDialog.getAssistant();
            ModalDialog.setTitle(aas.translateIt("Előkészítés"));
            ModalDialog.setMessage(aas.translateIt("Munkakönyvtár vizsgálata ..."));
        }

        // a fájlok
        int n = this.FileNamesVector.size();

        // az output file
        java.io.File outputFile = new java.io.File(this.WorkingFolder, this.OutputFileName);
        // This creates or truncates the output file at once; if later steps fail, a partial JAR
        // stays on disk until cleanUp(false) removes it.
        java.io.FileOutputStream outputStream = new java.io.FileOutputStream(outputFile);
        try {
            java.io.BufferedOutputStream bufferedOutputStream = new java.io.BufferedOutputStream(outputStream);
            // The JarOutputStream is created without a manifest, so the archive holds only the
            // listed files.
            java.util.jar.JarOutputStream jarOutputStream = new java.util.jar.JarOutputStream(bufferedOutputStream);

            
            if (withGUI) {
                ModalDialog.setTitle(aas.translateIt("Csomag készítése"));
                mainMessage = aas.translateIt("fájl csomagolása ...");
            }

            for (int i=0; i<n; i++) {

                int bytesRead = 0;
                long okDonePos = 0;

                String fileName = (String) this.FileNamesVector.elementAt(i);
                java.io.File file = new java.io.File(this.WorkingFolder, fileName);

                long fileSize = file.length();

                // The bar is reset for each file and scaled to its byte length; for example, a
                // 5000-byte file fills it when okDonePos reaches 5000.
                if (withGUI) {
                    sb.setLength(0);
                    sb.append(file.getName()).append(" ").append(mainMessage);
                    ModalDialog.setMessage(sb.toString());
                    ModalDialog.setProgressBarIndeterminate(false);
                    ModalDialog.initProgressBarLong(fileSize);                
                }

                JarEntry jarEntry = new JarEntry(fileName);
                // The entry comment records the size as decimal text, for example "5000".
                jarEntry.setComment(""+file.length());
                try {
                    // If setSize rejects the length, the exception is dropped and the entry is
                    // still written, with its size then recorded by the stream itself.
                    jarEntry.setSize(file.length());
                } catch (IllegalArgumentException e) {}
                jarOutputStream.putNextEntry(jarEntry);
                
                // One buffer serves every read of this file; its length is chosen by
                // CreateMaxSizeBuffer from the file size.
                byte[] fileContent = CreateMaxSizeBuffer(fileSize);
                java.io.FileInputStream fileInputStream = new java.io.FileInputStream(file);
                try {
                    java.io.BufferedInputStream bufferedInputStream = new java.io.BufferedInputStream(fileInputStream);
                    
                    // Each chunk goes straight into the current entry, and okDonePos keeps the
                    // running total of bytes copied, which drives the bar.
                    while ((bytesRead = bufferedInputStream.read(fileContent)) != -1) {
                        jarOutputStream.write(fileContent, 0, bytesRead);
                        okDonePos += bytesRead;
                        if (withGUI) {
                            // With a GUI, the loop pauses WITH_GUI_SLEEP_MILLIS after each chunk
                            // before updating the bar.
                            UTIL_.LittleSleep(WITH_GUI_SLEEP_MILLIS);
                            ModalDialog.setProgressBarValueLong(okDonePos);
                        }
                    }
                    
                    bufferedInputStream.close();
                } finally {
                    // The finally block releases the input file even when reading or writing
                    // throws.
                    fileInputStream.close();
                }
                jarOutputStream.flush();
            }
            
            jarOutputStream.flush();
            // finish writes the archive's closing directory, which a reader needs to open the JAR.
            jarOutputStream.finish();

            // close
            jarOutputStream.close();
            bufferedOutputStream.close();
        } finally {
            // The output file handle is freed even when packing throws.
            outputStream.close();
        }

        // The result is the file on disk, so nothing is returned.
        return null;
    }

    /**
     * Takarítás: hiba esetén a kimeneti JAR fájlt, siker esetén a becsomagolt fájlokat törli
     * @param isOKOrNot true, ha a művelet sikeres volt
     */
    public void cleanUp(boolean isOKOrNot) {
        AppAssistant aas = null;
        String message = null;
        boolean withGUI = withGUI();
        boolean deleted = false;

        // After a failure only the output JAR is removed, and the source files stay in the working
        // folder.
        if (!isOKOrNot) {
            // Any Throwable in either branch is logged rather than thrown, so cleanup never
            // propagates an error to the caller.
            try {
                // kimeneti fájl eltávolítása
                java.io.File outputFile = new java.io.File(this.WorkingFolder, this.OutputFileName);
                if (outputFile.exists()) {
                    LOGGER.debug("Clean up JAR file ...");
                    if (withGUI) {
                        aas = ModalDialog.getAssistant();
                        ModalDialog.setTitle(aas.translateIt("Csomag törlése"));
                        message = aas.translateIt("fájl törlése ...");  
                        ModalDialog.setProgressBarIndeterminate(true);
                        ModalDialog.setMessage(outputFile.getName()+" "+message);
                    }

                    // delete reports failure by returning false, which is only logged.
                    deleted = outputFile.delete();
                    if (deleted) {
                        LOGGER.debug("File deleted: "+outputFile);
                    } else {
                        LOGGER.debug("Unable to delete file: "+outputFile);
                    }
                }
            } catch (Throwable t) {
                // NEM engedjuk szétborulni
                LOGGER.error("Unable to clean", t);
            }
        } else {
            // After a success, each packed file is deleted from the working folder, leaving only
            // the JAR among them.
            try {
                // a becsomagolt fájlok törlése a munkakönyvtárból
                LOGGER.debug("Clean up working folder "+this.WorkingFolder+" ...");
                if (withGUI) {
                    aas = ModalDialog.getAssistant();
                    ModalDialog.setTitle(aas.translateIt("Fájlok törlése"));
                    message = aas.translateIt("fájl törlése ...");
                    ModalDialog.setProgressBarIndeterminate(true);
                }
                int n = this.FileNamesVector.size();
                // A file that cannot be deleted is logged, and the loop moves on to the next one.
                for (int i=0; i<n; i++) {
                    String fileName = (String) this.FileNamesVector.elementAt(i);
                    java.io.File file = new java.io.File(this.WorkingFolder, fileName);
                    if (withGUI) {
                        ModalDialog.setMessage(file.getName()+" "+message);
                    }
                    deleted = file.delete();
                    if (deleted) {
                        LOGGER.debug("File deleted: "+file);
                    } else {
                        LOGGER.debug("Unable to delete file: "+file);
                    }
                }                
            } catch (Throwable t) {
                // NEM engedjuk szétborulni
                LOGGER.error("Unable to clean", t);
            }
        }
    }



    /**
     * az operáció neve ...
     * @return "JarOperation"
     */
    public String getOperationName() {
        return "JarOperation";
    }


}
