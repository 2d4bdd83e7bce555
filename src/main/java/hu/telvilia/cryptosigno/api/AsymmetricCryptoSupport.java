/*
 * Defines an abstract API for stream cryptography. It covers symmetric encryption and decryption
 * of a stream under a SecretKey, and certificate-based encryption for a list of recipients. It
 * also covers decryption with an explicit certificate and private key or for a logged-in user,
 * re-encryption for another certificate, and the same work through named files in a store. Every
 * static GetInstance returns a new UnsupportedCryptoSupport, which takes the other operations from
 * A2AsymmetricCryptoSupport and throws UnsupportedOperationException for the three logged-in-user
 * operations. The nested factories for recipient lists, recipient entries and progress records
 * likewise return A2AsymmetricCryptoSupport's nested classes, so callers depend only on the
 * abstract types declared here. Operations accept an optional Callback, and the symmetric ones
 * also a Notification, a mutable record of sizes, counters and times.
 */
package hu.telvilia.cryptosigno.api;

import hu.telvilia.cryptosigno.api.a2.A2AsymmetricCryptoSupport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.security.auth.login.LoginException;

public abstract class AsymmetricCryptoSupport
{





    /**
     * Protected, so only subclasses such as the private UnsupportedCryptoSupport can create
     * instances; outside code goes through GetInstance.
     */
    protected AsymmetricCryptoSupport()
    {
    }






    /**
     * Creates a fresh instance on every call, with no caching or sharing, and passes obj straight
     * to the A2AsymmetricCryptoSupport constructor, which decides what obj must be.
     */
    public static AsymmetricCryptoSupport
    GetInstance(Object obj)
    {
        return new UnsupportedCryptoSupport(obj);
    }






    /**
     * Works like the one-argument factory, but also forwards masterPin to the matching superclass
     * constructor.
     */
    public static AsymmetricCryptoSupport
    GetInstance(Object obj,
                String masterPin)
    {
        return new UnsupportedCryptoSupport(obj, masterPin);
    }








    /**
     * Forwards masterPinFileName and masterPin along with obj. UnsupportedOperationException is
     * unchecked, so the throws clause documents it without forcing callers to catch it.
     */
    public static AsymmetricCryptoSupport
    GetInstance(Object obj,
                String masterPinFileName,
                String masterPin)
    throws UnsupportedOperationException
    {
        return new UnsupportedCryptoSupport(obj, masterPinFileName, masterPin);
    }



















    /**
     * Full symmetric form, from in to out under key. The three-argument overload passes null for
     * digest, callback and notification, so implementations must accept null in all three.
     */
    public abstract void
    encryptInToOut(InputStream in,
                   OutputStream out,
                   SecretKey key,
                   MessageDigest digest,
                   Callback callback,
                   Notification notification)
    throws NoSuchAlgorithmException,
           InvalidKeyException,
           NoSuchProviderException,
           NoSuchPaddingException,
           IOException,
           NullPointerException;








    /**
     * Convenience overload that delegates to the six-argument form, so an implementation overrides
     * only that one method to change the behavior of both.
     */
    public void
    encryptInToOut(InputStream in,
                   OutputStream out,
                   SecretKey key)
    throws NoSuchAlgorithmException,
           InvalidKeyException,
           NoSuchProviderException,
           NoSuchPaddingException,
           IOException,
           NullPointerException
    {
        encryptInToOut(in, out, key, null,
                       (Callback)null,
                       (Notification)null);
    }


















    /**
     * Mirror of the six-argument encryptInToOut. The three-argument decryptInToOut likewise passes
     * null digest, callback and notification, so null must be accepted in each.
     */
    public abstract void
    decryptInToOut(InputStream in,
                   OutputStream out,
                   SecretKey key,
                   MessageDigest digest,
                   Callback callback,
                   Notification notification)
    throws NoSuchAlgorithmException,
           InvalidKeyException,
           NoSuchProviderException,
           NoSuchPaddingException,
           IOException,
           NullPointerException;






    /**
     * Delegates to the six-argument decryptInToOut, so behavior follows whatever override of that
     * method the runtime instance has.
     */
    public void
    decryptInToOut(InputStream in,
                   OutputStream out,
                   SecretKey key)
    throws NoSuchAlgorithmException,
           InvalidKeyException,
           NoSuchProviderException,
           NoSuchPaddingException,
           IOException,
           NullPointerException
    {
        decryptInToOut(in, out, key, null,
                       (Callback)null,
                       (Notification)null);
    }




















    /**
     * Certificate-based encryption for the certificates in recipients, with the input length given
     * as a long, so lengths beyond the int range can be stated. Unlike encryptInToOut, there is no
     * Notification parameter, only callback.
     */
    public abstract int[]
    encrypt(InputStream in,
            long inLength,
            OutputStream out,
            Certificate[] recipients,
            MessageDigest digest,
            Callback callback)
    throws NoSuchAlgorithmException,
           InvalidKeyException,
           NoSuchProviderException,
           NoSuchPaddingException,
           IOException,
           NullPointerException;




















    /**
     * Single-recipient counterpart of encrypt, where the recipient is ownCertificate and
     * privateKey goes with it. InvalidEncryptedContentException and
     * NotProperKeyForEncryptedContentException both extend IllegalArgumentException, so they are
     * unchecked and listing them only informs callers.
     */
    public abstract byte[]
    decrypt(InputStream in,
            long inLength,
            OutputStream out,
            Certificate ownCertificate,
            PrivateKey privateKey,
            MessageDigest digest,
            boolean verify,
            Callback callback)
    throws NoSuchAlgorithmException,
           InvalidKeyException,
           NoSuchProviderException,
           NoSuchPaddingException,
           IOException,
           NullPointerException,
           InvalidEncryptedContentException,
           NotProperKeyForEncryptedContentException;









    /**
     * Like decrypt, but with no certificate or key parameters, and it adds LoginException and
     * ApiException. On the instance GetInstance returns, this method always throws
     * UnsupportedOperationException.
     */
    public abstract byte[]
    loggedInUserDecrypt(InputStream in,
                        long inLength,
                        OutputStream out,
                        MessageDigest digest,
                        boolean verify,
                        Callback callback)
    throws NoSuchAlgorithmException,
           InvalidKeyException,
           NoSuchProviderException,
           NoSuchPaddingException,
           IOException,
           NullPointerException,
           InvalidEncryptedContentException,
           NotProperKeyForEncryptedContentException,
           LoginException,
           ApiException;



















    /**
     * The argument order differs from decrypt: ownCertificate comes before the streams and
     * ownPrivateKey after forCertificate, so positional calls must be checked against this
     * signature.
     */
    public abstract void
    decryptAndEncryptFor(Certificate ownCertificate,
                         InputStream in,
                         long inLength,
                         OutputStream out,
                         Certificate forCertificate,
                         PrivateKey ownPrivateKey,
                         Callback callback)
    throws NoSuchAlgorithmException,
           InvalidKeyException,
           NoSuchProviderException,
           NoSuchPaddingException,
           IOException,
           NullPointerException,
           InvalidEncryptedContentException,
           NotProperKeyForEncryptedContentException;








    /**
     * Logged-in-user form, with forCertificate first. It is the only operation here that declares
     * CertPathBuilderException and CertPathValidatorException, and on instances from GetInstance
     * it always throws UnsupportedOperationException.
     */
    public abstract void
    loggedInUserDecryptAndEncryptFor(Certificate forCertificate,
                                     InputStream in,
                                     long inLength,
                                     OutputStream out,
                                     Callback callback)
    throws NoSuchAlgorithmException,
           InvalidKeyException,
           NoSuchProviderException,
           NoSuchPaddingException,
           IOException,
           NullPointerException,
           InvalidEncryptedContentException,
           NotProperKeyForEncryptedContentException,
           LoginException,
           ApiException,
           IllegalArgumentException,
           CertPathBuilderException,
           CertPathValidatorException;










    /**
     * File-store form of encrypt: output goes to outFileName in the store named by outStoreId
     * instead of a stream, and nothing is returned.
     */
    public abstract void
    encryptFile(InputStream in,
                long inLength,
                String outStoreId,
                String outFileName,
                Certificate[] recipients,
                Callback callback)
    throws NoSuchAlgorithmException,
           InvalidKeyException,
           NoSuchProviderException,
           NoSuchPaddingException,
           IOException,
           NullPointerException;
























    /**
     * Reverse of encryptFile: it reads inFileName from store inStoreId and writes to out. Here
     * ownCertificate must be an X509Certificate, whereas decrypt accepts any Certificate.
     */
    public abstract void
    decryptFile(OutputStream out,
                String inStoreId,
                String inFileName,
                X509Certificate ownCertificate,
                PrivateKey privateKey,
                Callback callback)
    throws NoSuchAlgorithmException,
           InvalidKeyException,
           NoSuchProviderException,
           NoSuchPaddingException,
           IOException,
           NullPointerException,
           InvalidEncryptedContentException,
           NotProperKeyForEncryptedContentException;
























    /**
     * Logged-in-user form of decryptFile; instances from GetInstance throw
     * UnsupportedOperationException here as well.
     */
    public abstract void
    loggedInUserDecryptFile(OutputStream out,
                            String inStoreId,
                            String inFileName,
                            Callback callback)
    throws NoSuchAlgorithmException,
           InvalidKeyException,
           NoSuchProviderException,
           NoSuchPaddingException,
           IOException,
           NullPointerException,
           InvalidEncryptedContentException,
           NotProperKeyForEncryptedContentException,
           LoginException,
           ApiException;

























































    /**
     * Unchecked because it extends IllegalArgumentException; it carries an optional file name
     * beside the message.
     */
    public static class
    InvalidEncryptedContentException
    extends IllegalArgumentException
    {

        public
        InvalidEncryptedContentException(String fileName,
                                         String moreInfo)
        {
            // The message is the fixed prefix, followed by ": " and moreInfo only when moreInfo is
            // non-null. For moreInfo "bad header" the message is "Invalid encrypted format: bad
            // header"; for null it is just "Invalid encrypted format".
            super("Invalid encrypted format"
                  +(moreInfo==null?"":(": "+moreInfo)));

            // A null fileName leaves FileName null; otherwise FileName gets a new String object
            // with the same characters.
            if (fileName!=null)
                FileName=new String(fileName);
        }






        public String
        getFileName()
        {
            // Returns null when the constructor received a null fileName.
            return FileName;
        }




        /**
         * Protected and non-final, so subclasses can change it after construction.
         */
        protected String FileName;

    }

























    /**
     * Unchecked for the same reason as InvalidEncryptedContentException; besides the file name it
     * keeps a ContentInfos supplied by the thrower.
     */
    public static class
    NotProperKeyForEncryptedContentException
    extends IllegalArgumentException
    {

        public
        NotProperKeyForEncryptedContentException(String fileName,
                                                 String moreInfo,
                                                 ContentInfos recipients)
        {
            // Uses the same message scheme as InvalidEncryptedContentException with this prefix; a
            // null moreInfo gives the bare prefix.
            super("Not proper key for encrypted content"
                  +(moreInfo==null?"":(": "+moreInfo)));

            if (fileName!=null)
                FileName=new String(fileName);


            // Stored by reference, not copied, and may be null.
            ContentInfos=recipients;
        }






        public String
        getFileName()
        {
            return FileName;
        }








        public ContentInfos
        getContentInfos()
        {
            // Returns the same object passed to the constructor, or null if null was passed.
            return ContentInfos;
        }




        protected String FileName;





        /**
         * The field shares its name with the nested type ContentInfos; Java tells them apart by
         * context, so both the declaration and getContentInfos compile as written.
         */
        protected ContentInfos ContentInfos;

    }















    /**
     * Serializable abstract collection of content entries, obtained through its static factory or
     * through subclasses.
     */
    public static abstract class
    ContentInfos
    implements Serializable
    {

        public ContentInfos()
        {
        }



























        /**
         * Always builds an A2AsymmetricCryptoSupport.RecipientList from in; a failure is reported
         * as the unchecked InvalidEncryptedContentException.
         */
        public static ContentInfos
        GetInstance(InputStream in)
        throws InvalidEncryptedContentException
        {
            return new A2AsymmetricCryptoSupport.RecipientList(in);
        }






        public abstract String
        getInfo(Certificate cert);






        public abstract ContentInfo
        getContentInfoAt(int i);






        public abstract int
        size();






        /**
         * Writes the collection to out. CertificateEncodingException in the signature means
         * writing can fail while encoding a certificate, which is separate from IOException.
         */
        public abstract int[]
        writeOut(OutputStream out)
        throws CertificateEncodingException,
               IOException;
    }






















    /**
     * Serializable abstract entry whose getters expose a certificate, a digest, two wrapped keys,
     * a file name and an encryption time.
     */
    public static abstract class
    ContentInfo
    implements Serializable
    {

        public ContentInfo()
        {
        }



































        /**
         * Returns an A2AsymmetricCryptoSupport.RecipientInfo2 built with no arguments.
         */
        public static ContentInfo
        GetInstance()
        {
            return new A2AsymmetricCryptoSupport.RecipientInfo2();
        }






        /**
         * Builds a RecipientInfo2 from both wrapped-key arrays and a file name, passed in the same
         * order as taken here, with failSafeWrappedkey before wrappedKey. It declares
         * CertificateException.
         */
        public static ContentInfo
        GetInstance(byte[] failSafeWrappedkey,
                    byte[] wrappedKey,
                    String fileName)
        throws CertificateException
        {
            return new A2AsymmetricCryptoSupport.RecipientInfo2(failSafeWrappedkey, wrappedKey, fileName);
        }







        public abstract X509Certificate getCertificate();




        public abstract byte[] getDigest();




        public abstract byte[] getWrappedKey();




        public abstract byte[] getFailSafeWrappedKey();




        public abstract String getFileName();




        public abstract long getEncryptionDateInMillis();




        public abstract Date getEncryptionDate();

    }















































































    /**
     * Mutable progress record holding text, input and output names, and processed, checked and
     * overwritten amounts, each as a current size and a running total. It also holds a maximum
     * size and start and end times, and both factories return
     * A2AsymmetricCryptoSupport.ProgressInfo.
     */
    public static abstract class
    Notification
    implements Serializable
    {

        public Notification()
        {
        }






        public static Notification
        GetInstance()
        {
            return new A2AsymmetricCryptoSupport.ProgressInfo();
        }








        /**
         * Builds a ProgressInfo from prototype; how much of the prototype is carried over is
         * decided by the ProgressInfo constructor.
         */
        public static Notification
        GetInstance(Notification prototype)
        {
            return new A2AsymmetricCryptoSupport.ProgressInfo(prototype);
        }




        public abstract String getText();



        public abstract void setText(String newText);



        public abstract String getInputFileName();




        public abstract void setInputFileName(String newName);




        public abstract String getOutputFileName();




        public abstract void setOutputFileName(String newName);




        public abstract long getProcessedSize();




        public abstract void setProcessedSize(long newSize);




        public abstract long getProcessedAll();




        /**
         * Totals are long but each increment is an int, so one call adds at most
         * Integer.MAX_VALUE; larger amounts need several calls.
         */
        public abstract void addProcessedAll(int less);




        public abstract long getCheckedSize();




        public abstract void setCheckedSize(long newSize);




        public abstract long getCheckedAll();




        public abstract void addCheckedAll(int less);




        public abstract long getOverwrittenSize();




        public abstract void setOverwrittenSize(long newSize);




        public abstract long getOverwrittenAll();




        public abstract void addOverwrittenAll(int less);




        public abstract long getMaximumSize();




        /**
         * Overloaded on long and int: a call with an int argument binds to the int version at
         * compile time, and a long argument to this one.
         */
        public abstract void setMaximumSize(long newSize);




        public abstract void setMaximumSize(int newSize);





        public abstract void registerStart();

        public abstract void registerEnd();





        public abstract long durationInMillis();




        public abstract long getStartTime();



        public abstract long getEndTime();

    }




















    /**
     * Holds the string values for operation names, progress event names, checking levels, delete
     * modes and DND modes. Each is a compile-time constant, so it is inlined where used, and
     * changing a value requires recompiling those users.
     */
    public static class
    Constants
    {



                            /**
                             * Operation names.
                             */
                            public static final String
    OPER_ENCRYPT="Encrypt";



                            public static final String
    OPER_DECRYPT="Decrypt";



                            public static final String
    OPER_CHECK="Check";



                            public static final String
    OPER_DELETE="Delete";







                            public static final String
    OPER_ASK_OVERWRITE="AskOverWrite";



                            public static final String
    OPER_ASK_READONLY="AskReadOnly";










                            public static final String
    OPER_VAULT_MOVE="VaultMove";






                            public static final String
    OPER_VAULT_COPY="VaultCopy";







                            public static final String
    OPER_PSE_MOVE="PSEMove";






                            public static final String
    OPER_PSE_COPY="PSECopy";













                            /**
                             * Event names are grouped per operation as start, processed size and
                             * finished. The checking and delete values, such as "CheckedSize" and
                             * "DeletedSize", do not repeat their constant names, so search by
                             * value and by name separately.
                             */
                            public static final String
    ENCRYPTION_START_KEY_GENERATING="EncryptionStartKeyGenerating";




                            public static final String
    ENCRYPTION_START_KEY_WRAPPING="EncryptionStartKeyWrapping";




                            public static final String
    ENCRYPTION_PROCESSED_SIZE="EncryptionProcessedSize";




                            public static final String
    ENCRYPTION_FINISHED="EncryptionFinished";




                            public static final String
    DECRYPTION_START_KEY_UNWRAPPING="DecryptionStartKeyUnwrapping";




                            public static final String
    DECRYPTION_PROCESSED_SIZE="DecryptionProcessedSize";




                            public static final String
    DECRYPTION_FINISHED="DecryptionFinished";




                            public static final String
    CHECKING_START="CheckStart";




                            public static final String
    CHECKING_PROCESSED_SIZE="CheckedSize";




                            public static final String
    CHECKING_FINISHED="CheckFinished";




                            public static final String
    DELETE_START="DeleteStart";




                            public static final String
    DELETE_PROCESSED_SIZE="DeletedSize";




                            public static final String
    DELETE_FINISHED="DeleteFinished";






                            /**
                             * Checking levels: full, middle and off.
                             */
                            public static final String
    CHECKING_LEVEL_FULL="CheckingLevelFull";



                            public static final String
    CHECKING_LEVEL_MIDDLE="CheckingLevelMiddle";



                            public static final String
    CHECKING_LEVEL_OFF="CheckingLevelOff";






                            /**
                             * Delete modes: overwrite, simple and no.
                             */
                            public static final String
    DELETE_MODE_OVERWRITE="DeleteModeOverwrite";



                            public static final String
    DELETE_MODE_SIMPLE="DeleteModeSimple";



                            public static final String
    DELETE_MODE_NO="DeleteModeNo";








                            /**
                             * DND_COPY and DND_MOVE form their own pair of mode values.
                             */
                            public static final String
    DND_COPY="DndCopy";















                            public static final String
    DND_MOVE="DndMove";
    }



    /**
     * 65536 bytes, which is 64 KiB or 2 to the 16th.
     */
    public static final int BUFFER_SIZE=65536;



    /**
     * 1048576 bytes, which is 1 MiB or 16 times BUFFER_SIZE.
     */
    public static final int BIG_BUFFER_SIZE=1048576;

















































    // Implementation handed out by GetInstance; the logged-in user operations are not available here.
    private static class
    UnsupportedCryptoSupport
    extends A2AsymmetricCryptoSupport
    {
        /**
         * Each constructor forwards its arguments unchanged to the matching
         * A2AsymmetricCryptoSupport constructor; being private, they are reached only through the
         * enclosing class's GetInstance methods.
         */
        private
        UnsupportedCryptoSupport(Object obj)
        {
            super(obj);
        }



        private
        UnsupportedCryptoSupport(Object obj,
                                 String masterPin)
        {
            super(obj, masterPin);
        }



        private
        UnsupportedCryptoSupport(Object obj,
                                 String masterPinFileName,
                                 String masterPin)
        {
            super(obj, masterPinFileName, masterPin);
        }


        public void
        loggedInUserDecryptFile(OutputStream out,
                                String inStoreId,
                                String inFileName,
                                Callback callback)
        throws NoSuchAlgorithmException,
               InvalidKeyException,
               NoSuchProviderException,
               NoSuchPaddingException,
               IOException,
               NullPointerException,
               InvalidEncryptedContentException,
               NotProperKeyForEncryptedContentException,
               LoginException,
               ApiException
        {
            // UnsupportedOperationException is unchecked and not among the declared exceptions, so
            // callers that want a fallback must catch it explicitly.
            throw new UnsupportedOperationException("Not supported operation: loggedInUserDecryptFile");
        }


        public byte[]
        loggedInUserDecrypt(InputStream in,
                            long inLength,
                            OutputStream out,
                            MessageDigest digest,
                            boolean verify,
                            Callback callback)
        throws NoSuchAlgorithmException,
               InvalidKeyException,
               NoSuchProviderException,
               NoSuchPaddingException,
               IOException,
               NullPointerException,
               InvalidEncryptedContentException,
               NotProperKeyForEncryptedContentException,
               LoginException,
               ApiException
        {
            // Throws before touching in or out, so nothing is read or written.
            throw new UnsupportedOperationException("Not supported operation: loggedInUserDecrypt");
        }


        public void
        loggedInUserDecryptAndEncryptFor(Certificate forCertificate,
                                         InputStream in,
                                         long inLength,
                                         OutputStream out,
                                         Callback callback)
        throws NoSuchAlgorithmException,
               InvalidKeyException,
               NoSuchProviderException,
               NoSuchPaddingException,
               IOException,
               NullPointerException,
               InvalidEncryptedContentException,
               NotProperKeyForEncryptedContentException,
               LoginException,
               ApiException,
               IllegalArgumentException,
               CertPathBuilderException,
               CertPathValidatorException
        {
            // Throws before touching forCertificate or either stream.
            throw new UnsupportedOperationException("Not supported operation: loggedInUserDecryptAndEncryptFor");
        }
    }
}
