/*
 * Checks whether the running Java installation already allows unlimited-strength cryptography and,
 * if not, copies matching policy jars into java.home/lib/security. The policy jars come from
 * class-path resources chosen by vendor and version. doInstall reads system properties to pick a
 * resource folder and the destination folder, then opens the two installed policy jars. It writes
 * files only when the check does not find the CryptoAllPermission line in both jars. When a write
 * into the runtime folder fails, the same resource is copied into the user's home folder instead.
 * Paths are kept in the instance's Hash table, so showNotInstalledFatalAppError must be called on
 * the same instance after doInstall.
 */
package telvilia.ext.client;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import telvilia.util.UTIL_;

public class UnlimitedCryptoPolicyInstaller
{
    /**
     * Filled by doInstall with the keys UserHome and DestinationFolder, and with FromFile0 or
     * FromFile1 for each jar that went to the home folder; an empty table means doInstall never
     * got as far as recording paths.
     */
    private Hashtable Hash = new Hashtable();

    public UnlimitedCryptoPolicyInstaller() { }

    /**
     * This method installs "Unlimited Strength Java(TM) Cryptography Extension Policy Files".
     * @return list of installed files.
     * @exception IOException
     */
    public Vector doInstall() throws SecurityException, IOException {
        // Delegates with a null log, so the diagnostic text is built but thrown away.
        return doInstall((StringBuffer)null);
    }

    /**
     * Returns paths of jars written into the runtime security folder, or an empty Vector when
     * nothing needs installing; jars that went only to the home folder are not counted. The log,
     * if given, gets the diagnostics on a normal return and before the final
     * UnsupportedOperationException, but not when a SecurityException or IOException is thrown.
     */
    public Vector doInstall(StringBuffer log) throws SecurityException, IOException, UnsupportedOperationException {
        Vector installedfilenames = new Vector();
        // Diagnostics build up here and are appended to the caller's buffer in one step at each
        // exit point.
        StringBuffer logsb = new StringBuffer();

        // Resources are looked up through this class's own loader, so the policy jars must be
        // packaged where that loader can see them.
        ClassLoader classloader = getClass().getClassLoader();

        // Each missing system property aborts with SecurityException before anything is read or
        // written.
        String java_home = System.getProperty("java.home");
        if (java_home == null) {
            throw new SecurityException("Unable to detect JAVA_HOME");
        }

        String java_version = System.getProperty("java.version");
        if (java_version == null) {
            throw new SecurityException("Unable to detect JAVA_VERSION");
        }

        logsb.append("\njava.home: ");
        logsb.append(java_home);

        String user_home = System.getProperty("user.home");
        if (user_home == null) {
            throw new SecurityException("Unable to detect USER_HOME");
        }

        logsb.append("\nuser.home: ");
        logsb.append(user_home);

        // Recorded before any checks, so the fallback message can name the home folder even if the
        // install later fails.
        Hash.put("UserHome", new String(user_home));

        // java_home+'/lib/security'
        String destinationfolder = new StringBuffer().append(java_home).append(File.separator).append("lib").append(File.separator).append("security").toString();

        Hash.put("DestinationFolder", new String(destinationfolder));

        logsb.append("\nDestinationFolder: ");
        logsb.append(destinationfolder);

        // Will build resourcedir such as "SUN/1.4.2"
        // supported means it has corresponding java cryptopolicy unlimited version
        boolean supported = false;
        StringBuffer resourcedir = new StringBuffer();

        // The vendor picks the resource family, and Sun and both Apple strings share SUN; for
        // example vendor "Sun Microsystems Inc." with version "1.6.0_45" gives "SUN/1.6.0". An
        // unlisted version leaves supported false, and any other vendor also leaves resourcedir
        // empty.
        if (System.getProperty("java.vendor").startsWith("Sun Microsystems") || System.getProperty("java.vendor").startsWith("Apple Computer") || System.getProperty("java.vendor").startsWith("Apple Inc.")) {

            resourcedir.append("SUN/");

            if (java_version.startsWith("1.4.0")) {
                supported = true;
                resourcedir.append("1.4.0");
            }
            else if (java_version.startsWith("1.4.1")) {
                supported = true;
                resourcedir.append("1.4.1");
            }
            else if (java_version.startsWith("1.4.2")) {
                supported = true;
                resourcedir.append("1.4.2");
            }
            else if (java_version.startsWith("1.5.0")) {
                supported = true;
                resourcedir.append("1.5.0");
            }
            else if (java_version.startsWith("1.6.0")) {
                supported = true;
                resourcedir.append("1.6.0");
            }
        }
        else if (System.getProperty("java.vendor").startsWith("IBM Corporation")) {
            resourcedir.append("IBM/");
            // The else branch makes supported true for every IBM version.
            if (java_version.startsWith("1.4.2")) {
                supported = true;
                resourcedir.append("1.4.2");
            }
            else {
                supported = true;
                // Minden mas verzio es al verzio is 1.5.0-t fog hasznalni
                resourcedir.append("1.5.0");
            }
        }

        // needinstall becomes false only if both jars are read and both contain the
        // CryptoAllPermission line. Any failure while reading leads to an install attempt.
        // From Java 9 the runtime holds the policies itself (no policy jars) and picks one by this setting.
        if ("unlimited".equals(java.security.Security.getProperty("crypto.policy"))) {
            // This check runs before supported is tested, so a set crypto.policy of unlimited
            // returns an empty result even for an unrecognised vendor or version.
            logsb.append("\nReturning: {}");
            if (log != null) log.append(logsb);
            return new Vector();
        }

        boolean needinstall = true;
        boolean localPolicyOk = false;
        boolean usExportPolicyOk = false;

        // One 1 KB buffer serves every copy loop here; each write uses only the bytesread count,
        // so leftover bytes from an earlier read are never copied.
        byte[] buffer = new byte[1024];
        int bytesread;

        try {
            File file;
            FileInputStream fis;
            JarInputStream jis;
            JarEntry entry;
            String entryname;

            file = new File(destinationfolder, "local_policy.jar");
            logsb.append("\n\nReading policy file: ");
            logsb.append(file.getAbsolutePath());

            fis = new FileInputStream(file);
            // The true argument asks the stream to verify the jar's signature if it is signed; a
            // verification error lands in the catch below like any other read error.
            jis = new JarInputStream(fis, true);

            while ((entry = jis.getNextJarEntry()) != null) {
                entryname = entry.getName();
                // Only the named entry is examined; a jar without it leaves the flag false.
                if (!entryname.equals("default_local.policy")) continue;

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                while ( (bytesread = jis.read(buffer, 0, buffer.length)) != -1 )
                    baos.write(buffer, 0, bytesread);

                // Bytes are decoded with the platform default charset and searched for the exact
                // permission text, so different spacing counts as not unlimited.
                String content = new String(baos.toByteArray());
                if (content.indexOf("permission javax.crypto.CryptoAllPermission;") > -1)
                    localPolicyOk = true;
                logsb.append("\n\tContent:\n");
                logsb.append(content);
                break;
            }

            jis.close();
            fis.close();

            logsb.append("\n\tUnlimited OK1: ");
            logsb.append(localPolicyOk);


            // The second jar is read only if the first was read without throwing; an exception on
            // the first skips both, leaving both flags false.
            file = new File(destinationfolder, "US_export_policy.jar");
            logsb.append("\n\nReading policy file: ");
            logsb.append(file.getAbsolutePath());

            fis = new FileInputStream(file);
            jis = new JarInputStream(fis, true);

            while ((entry = jis.getNextJarEntry()) != null) {
                entryname = entry.getName();
                if (!entryname.equals("default_US_export.policy")) continue;

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                while ( (bytesread = jis.read(buffer, 0, buffer.length)) != -1 )
                    baos.write(buffer, 0, bytesread);

                String content = new String(baos.toByteArray());
                if (content.indexOf("permission javax.crypto.CryptoAllPermission;") > -1)
                    usExportPolicyOk = true;
                logsb.append("\n\tContent:\n");
                logsb.append(content);
                break;
            }

            jis.close();
            fis.close();

            logsb.append("\n\tUnlimited OK2: ");
            logsb.append(usExportPolicyOk);
        }
        catch (Throwable t) {
            // Missing files, unreadable jars and signature errors all end here and only add a line
            // to the log.
            logsb.append("\nGot throwable at examining policy files: ");
            logsb.append(t.getClass().getName());
            logsb.append(": ");
            logsb.append(t.getMessage());
        }

        {
            // For example, a local jar with the line and an export jar without it gives true and
            // false, so needinstall stays true.
            if (localPolicyOk && usExportPolicyOk)
                needinstall = false;
        }

        logsb.append("\n\nIs necessary to install Unlimited Crypto: ");
        logsb.append(needinstall);
        logsb.append("\n");

        if (!needinstall) {
            logsb.append("\nReturning: {}");
            if (log != null) log.append(logsb);
            return new Vector();
        }

        // Reached only when an install is needed; a vendor or version with no bundled resources
        // stops here, and the caller's log gets nothing.
        if (!supported)
            throw new SecurityException(new StringBuffer().append("No resource found to install Unlimited Crypto Policy for ").append(System.getProperty("java.vendor")).append(" Java").toString());

        String [] file_names = new String[2];
        file_names[0] = "local_policy.jar";
        file_names[1] = "US_export_policy.jar";

        StringBuffer errorsb = new StringBuffer();

        // Each jar is handled on its own: the runtime folder is tried first, then the home folder
        // if that attempt throws.
        for (int i = 0; i < file_names.length; i++) {
            String tofilename = file_names[i];

            File file = new File(destinationfolder, tofilename);

            // Always true here, because the false case returned above.
            if (needinstall) {
                boolean nopermission = false;

                {
                    StringBuffer sb;

                    sb = new StringBuffer();
                    sb.append("telvilia/resources/UnlimitedCryptoPolicy/");
                    sb.append(resourcedir);
                    sb.append("/");
                    sb.append(file_names[i]);
                    String resourcename = sb.toString();
                    try {
                        // The resource path is
                        // telvilia/resources/UnlimitedCryptoPolicy/<resourcedir>/<jar name>, for
                        // example .../SUN/1.6.0/local_policy.jar.
                        InputStream is = classloader.getResourceAsStream(resourcename);

                        // A missing resource is not treated as a permission problem: it is noted
                        // in errorsb, and the check right after the try throws IOException, so no
                        // home-folder copy is tried.
                        if (is != null) {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            while ( (bytesread = is.read(buffer, 0, buffer.length)) != -1 )
                                baos.write(buffer, 0, bytesread);
                            is.close();

                            // createNewFile does nothing if the file exists, and FileOutputStream
                            // then truncates it, so an existing jar is replaced; an IOException
                            // here or a FileNotFoundException from the stream is caught below.
                            file.createNewFile();
                            FileOutputStream fos = new FileOutputStream(file);
                            fos.write(baos.toByteArray());
                            fos.flush();
                            fos.close();

                            logsb.append("\n");
                            logsb.append(tofilename);
                            logsb.append(" successfully installed to: ");
                            logsb.append(file.getAbsolutePath());

                            // Only jars written into the runtime folder go into the returned list.
                            installedfilenames.addElement(new String(file.getPath()));
                        }
                        else {
                            errorsb.append("Resource not found: ");
                            errorsb.append(resourcename);
                        }
                    }
                    catch (FileNotFoundException ioe) {
                        // All three handlers do the same thing, so any exception, not only a
                        // permission error, sends this jar to the home-folder fallback.
                        nopermission = true;
                    }
                    catch (java.lang.SecurityException se) {
                        nopermission = true;
                    }
                    catch (Throwable t) {
                        nopermission = true;
                    }
                }

                if (errorsb.length() > 0) {
                    throw new IOException(errorsb.toString());
                }

                if (nopermission) {
                    // The fallback writes into user.home and records the path under FromFile plus
                    // the jar's index, for example FromFile1 for US_export_policy.jar.
                    String alternativefolder = user_home;

                    File alternativefile = new File(alternativefolder, tofilename);

                    {
                        String key = new String(new StringBuffer().append("FromFile").append(i).toString());
                        Hash.put(key, alternativefile.getPath());
                    }

                    StringBuffer sb;

                    sb = new StringBuffer();

                    sb.append("telvilia/resources/UnlimitedCryptoPolicy/");
                    sb.append(resourcedir);
                    sb.append("/");
                    sb.append(file_names[i]);
                    String resourcename = sb.toString();

                    // Unlike the first attempt, a null stream here is skipped without an error,
                    // and exceptions from this write are not caught, so they leave doInstall
                    // directly.
                    InputStream is = classloader.getResourceAsStream(resourcename);

                    if (is != null) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        while ( (bytesread = is.read(buffer, 0, buffer.length)) != -1 )
                            baos.write(buffer, 0, bytesread);
                        is.close();

                        alternativefile.createNewFile();
                        FileOutputStream fos = new FileOutputStream(alternativefile);
                        fos.write(baos.toByteArray());
                        fos.flush();
                        fos.close();

                        logsb.append("\n");
                        logsb.append(tofilename);
                        logsb.append(" copied to: ");
                        logsb.append(alternativefile.getAbsolutePath());
                    }
                }
            }

        }

        logsb.append("\nReturning: ");
        logsb.append(installedfilenames);
        if (log != null) log.append(logsb);

        // Thrown when neither jar reached the runtime folder, even if copies were made in the home
        // folder; the caller's log is already filled by then.
        if (needinstall && installedfilenames.size() == 0) {
            throw new UnsupportedOperationException("Unable to install \"Unlimited Strength Java(TM) Cryptography Extension Policy Files\"");
        }

        return installedfilenames;
    }

    /**
     * Returns false and shows nothing when Hash is empty; otherwise it joins three translated
     * texts and the two jar names with "|" separators and passes the result to ass.fatalAppError.
     */
    public boolean showNotInstalledFatalAppError(AppAssistant ass) {
        if (Hash.size() == 0) return false;

        String destfolder = (String)Hash.get("DestinationFolder");
        String userhome = (String)Hash.get("UserHome");

        // Index 0 is the runtime security folder and index 1 the home folder, filling the {0} and
        // {1} placeholders in the texts below.
        Object [] args = new Object[] { destfolder, userhome };

        StringBuffer sb = new StringBuffer();
        sb.append(ass.translateIt("A program megfelel\u0151 m\u0171k\u00f6d\u00e9s\u00e9hez a korl\u00e1tlan er\u0151ss\u00e9g\u0171 titkos\u00edt\u00e1si kieg\u00e9sz\u00edt\u00e9s telep\u00edt\u00e9se sz\u00fcks\u00e9ges."));
        sb.append("|");
        sb.append(ass.translateIt("A korl\u00e1tlan er\u0151ss\u00e9g\u0171 titkos\u00edt\u00e1s Java futtat\u00f3 k\u00f6rnyezetbe t\u00f6rt\u00e9n\u0151 telep\u00edt\u00e9se nem volt lehets\u00e9ges,| mert a(z) {0} k\u00f6nyvt\u00e1r \u00edr\u00e1s\u00e1hoz nincs megfelel\u0151 jogosults\u00e1g.", args));
        sb.append("|||");
        sb.append(ass.translateIt("K\u00e9rje a rendszergazda seg\u00edts\u00e9g\u00e9t a k\u00f6vetkez\u0151 f\u00e1jloknak a(z) {0} k\u00f6nyvt\u00e1rba m\u00e1sol\u00e1s\u00e1hoz:", args));
        sb.append("|");
        // Each jar name gets a leading tab and a trailing CRLF, written relative to ~ rather than
        // as a full path.
        sb.append(UTIL_.TAB);
        sb.append("~/local_policy.jar");
        sb.append(UTIL_.CRLF);
        sb.append(UTIL_.TAB);
        sb.append("~/US_export_policy.jar");
        sb.append(UTIL_.CRLF);
        sb.append(ass.translateIt("ahol a \"~\" jel a(z) {1} k\u00f6nyvt\u00e1rat jel\u00f6li.", args));
        ass.fatalAppError(null, sb.toString(), null);

        return true;
    }
}
