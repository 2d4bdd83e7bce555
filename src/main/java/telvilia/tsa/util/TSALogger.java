package telvilia.tsa.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.tsa.init.TSAModel;

/**
 * Saves the requests and responses of the time-stamp clients to files, when data dumping is
 * enabled in TSAModel and a dump folder is set, and formats times for the log.
 */
public final class TSALogger {

    private static final Log log = LogFactory.getLog("telvilia.tsa.util.TSALogger");

    private static String dataDumpPath = "";

    private TSALogger() {
    }

    /**
     * Sets the folder the dumps are written to; null or "" turns dumping off.
     *
     * @throws IOException if the path names something that is not a folder
     */
    public static synchronized void SetDataDumpPath(String path) throws IOException {
        if (path != null && path.length() > 0 && new File(path).exists() && !new File(path).isDirectory())
            throw new IOException("Data dump path is not a folder: " + path);
        dataDumpPath = path == null ? "" : path;
    }

    public static synchronized String GetDataDumpPath() {
        return dataDumpPath;
    }

    /**
     * Writes the data to a file named after the current time and the kind ("request",
     * "response", "error") in the dump folder.
     *
     * @return the name of the file written, or "" when nothing was written
     */
    public static synchronized String WriteFileToDisc(byte[] data, String kind) {
        if (!TSAModel.ENABLE_DATA_DUMP || dataDumpPath.length() == 0 || data == null)
            return "";
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date());
        File file = new File(dataDumpPath, stamp + "_" + kind + ".der");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(data);
            return file.getPath();
        } catch (IOException e) {
            log.warn("Unable to write " + file + ": " + e.getMessage());
            return "";
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // already reported if the write failed
                }
            }
        }
    }

    /** The time in TSAModel.TIME_DATE_FORMAT (or ISO form when none is set). */
    public static String FormatTimeDate(long time) {
        String pattern = TSAModel.TIME_DATE_FORMAT;
        if (pattern == null || pattern.length() == 0)
            pattern = "yyyy-MM-dd HH:mm:ss.SSS";
        return new SimpleDateFormat(pattern).format(new Date(time));
    }
}
