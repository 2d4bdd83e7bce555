/*
 * Encrypts content under a fresh 256-bit AES key and writes, ahead of the ciphertext, one header
 * record per recipient certificate holding that key twice: once RSA-wrapped and once
 * RSA-encrypted. Decryption reads the header back, finds the record for the caller's certificate,
 * recovers the key and streams the plaintext out. The AES key generator and the AES and RSA
 * ciphers are created lazily under one lock and then shared, and each use locks the cipher object
 * itself around init and processing. The public stream and file methods handle errors the same
 * way: they catch the failure, close the streams in finally, then rethrow it as its declared type
 * or wrapped in an IOException.
 */
package hu.telvilia.cryptosigno.api.a2;

import hu.telvilia.cryptosigno.api.ApiException;
import hu.telvilia.cryptosigno.api.AsymmetricCryptoSupport;
import hu.telvilia.cryptosigno.api.Callback;
import hu.telvilia.cryptosigno.api.Util;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.login.LoginException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * AES-256 tartalomtitkosítás, az AES kulcs címzettenkénti RSA/ECB/PKCS1Padding csomagolásával.
 */
public class A2AsymmetricCryptoSupport extends AsymmetricCryptoSupport {

	/**
	 * Debug messages record which provider produced each lazily created generator or cipher.
	 */
	static Log log = 
		LogFactory.getLog("hu.telvilia.cryptosigno.api.a2.A2AsymmetricCryptoSupport");

	/**
	 * Used both for the shared RSA cipher and for the per-call keystore cipher; with ECB and
	 * PKCS#1 v1.5 padding each AES key fits in a single RSA block, so one wrap or doFinal call
	 * handles it.
	 */
	final static String rsaTransformation = "RSA/ECB/PKCS1Padding";

	/**
	 * A gyorsítótárazott titkosító objektumok létrehozását védő zár
	 */
	private Object lock = new Object();

	/**
	 * Szimmetrikus kulcsgenerátor referencia, a használat előtt ellenőrzöm hogy létezik-e
	 */
	private KeyGenerator aesKeyGenerator;

	/**
	 * Az AES titkosításhoz használt Cipher referencia a gyorsítótárban a használat előtt
	 * ellenőrzöm hogy létezik-e
	 */
	private Cipher aesCipher;
	
	/**
	 * Az RSA aszimmetrikus titkosításhoz használt Cipher referencia a gyorsítótárban
	 * a használat előtt ellenőrzöm hogy létezik-e
	 */
	private Cipher rsaCipher;

	/**
	 * A null name means the JCA default provider is used when the cached AES or RSA object is
	 * first created.
	 */
	private String aesProviderName, rsaProviderName;

	/**
	 * Set only by the package constructor; the logged-in user methods and the keystore branch of
	 * createRsaCipher dereference it, so they work only on an instance built that way.
	 */
	private A2ApiControlImpl session;
	/**
	 * Set by bindOwner only after the class-name check passes; ensureSession repeats that check
	 * whenever session is null.
	 */
	private Object owner;

	/**
	 * Reachable only through this() in the single-owner constructor; it leaves every field at its
	 * default.
	 */
	@SuppressWarnings("unused")
	private A2AsymmetricCryptoSupport(){}
	
	/**
	 * Checks the owner first, then lets initProviders decide whether the default providers can be
	 * used.
	 */
	protected A2AsymmetricCryptoSupport(Object owner) { 
		this(); bindOwner(owner); initProviders(); }

	/**
	 * Uses one named provider for both AES and RSA and skips the provider probe; a null name fails
	 * at new String with NullPointerException.
	 */
	protected A2AsymmetricCryptoSupport(Object owner, String telviliaProviderName) { 
		bindOwner(owner);
		this.aesProviderName = new String(telviliaProviderName); 
		this.rsaProviderName = new String(telviliaProviderName); 
	}
	
	/**
	 * Same as the one-name constructor but with separate AES and RSA provider names, each required
	 * to be non-null.
	 */
	protected A2AsymmetricCryptoSupport(Object owner, String aesTelviliaProviderName, String rsaTelviliaProviderName) { 
		bindOwner(owner);
		this.aesProviderName = new String(aesTelviliaProviderName); 
		this.rsaProviderName = new String(rsaTelviliaProviderName); 
	}

	/**
	 * Session-bound instance: no owner is checked here, and later ensureSession calls do nothing
	 * because session is set.
	 */
	A2AsymmetricCryptoSupport(A2ApiControlImpl session) {
		this.session = session;
		initProviders();
	}

	/**
	 * If the default AES KeyGenerator or the default RSA Cipher comes from a provider whose name
	 * starts with SunPKCS11, the matching provider name is switched to the one returned by
	 * Util.GetTelviliaProvider; otherwise that name stays null and the default is used later. Any
	 * failure, including a missing algorithm, becomes a SecurityException with the original as
	 * cause.
	 */
	private void initProviders() {
		try { 
			KeyGenerator kg = KeyGenerator.getInstance("AES");
			if (kg.getProvider().getName().startsWith("SunPKCS11")) {
				Provider telviliaProvider = Util.GetTelviliaProvider();
				aesProviderName = new String(telviliaProvider.getName()); 
			}
			// The RSA probe runs independently of the AES one, so either name can end up set
			// without the other.
			Cipher c = Cipher.getInstance(rsaTransformation);
			if (c.getProvider().getName().startsWith("SunPKCS11")) {
				Provider telviliaProvider = Util.GetTelviliaProvider();
				rsaProviderName = new String(telviliaProvider.getName()); 
			}
		} catch(Throwable tw) { SecurityException se = new SecurityException("Unable to add Telvilia provider"); se.initCause(tw); throw se; }
	}

	/**
	 * Throws UnsupportedOperationException for a null owner or for one whose runtime class name
	 * differs from the name built from the octal table. Only the first accepted owner is stored;
	 * later calls just repeat the check.
	 */
	private void bindOwner(Object owner) {
		if (owner == null) { throw new UnsupportedOperationException(); }
		{
			// csak a várt tulajdonos osztály használhatja
			String s = owner.getClass().getName();
			// Each entry is parsed as a base-8 number into one byte, and the bytes form the
			// expected class name.
			String[] octals = {"0150", "0165", "056", "0160", "0157", "0154", "0171", "0163", "0171", "0163", "056", "0143",
					"0162", "0171", "0160", "0164", "0157", "0143", "0145", "0156", "0164", "0157", "056", "0103", "0103",
					"0116"};
			byte[] ba = new byte[octals.length];
			// Byte.parseByte with radix 8 rejects values above 127, so every entry has to stay
			// within 0 to 0177.
			for (int i = 0; i < ba.length; i++) { ba[i] = Byte.parseByte(octals[i], 8); }
			String os = new String(ba);
			if (!s.equals(os)) { throw new UnsupportedOperationException(); }
		}
		if (this.owner == null) { this.owner = owner; }
	}

	/**
	 * Called at the start of each crypto method: instances made without a session re-validate
	 * their stored owner before any work, and session-bound instances skip the check.
	 */
	private void ensureSession() {
		if (session == null) { bindOwner(owner); }
	}
	
	/**
	 * Leírást készít a címzettek listájáról; a megadott tanúsítványt megjelöli,
	 * illetve jelzi, ha nem szerepel a listán.
	 */
	private static String describeRecipients(RecipientList list, Certificate cert) {
		StringBuffer sb = new StringBuffer();
		int cnt = list.size(); X509Certificate item = null;
		boolean foundCertificate = false;
		// Example for two recipients where the second matches: a count line of 2, then entries
		// numbered 1 and 2 with subject, serial and issuer, with " *" after entry 2.
		sb.append("\nNumber of recipients: ").append(cnt).append("\n");
		for (int i = 0; i < cnt; i++) {
			item = list.getContentInfoAt(i).getCertificate();
			sb.append("\n\t").append(i+1).append(": ").append(item.getSubjectDN())
			.append(" [").append(item.getSerialNumber()).append(",").append(item.getIssuerDN()).append("]");
			// Certificate equality compares encoded forms, so a duplicate of the same certificate
			// on the list would be marked more than once.
			if (item.equals(cert)) 
			{ sb.append(" *"); foundCertificate = true; }
		}
		// The not-on-list section is added only for a non-null cert that matched nothing; a cert
		// that is not an X509Certificate fails the cast, and the output then ends with just the
		// two blank lines.
		if (cert != null && !foundCertificate) {
			sb.append("\n\n");
			try {
				X509Certificate xc = (X509Certificate)cert;
				sb.append("This certificate is not on recipients list:\n");
				sb.append(xc.getSubjectDN()).append(" [").append(xc.getSerialNumber()).append(",")
				.append(xc.getIssuerDN()).append("]\n");
			}
			catch(Exception ex) { /* ignored */ }
		}
		return sb.toString();
	}
	
	/**
	 * Creates the generator once, from the named provider or the default. It is re-initialised for
	 * 256-bit keys with a new SecureRandom on every call while lock is held, but the caller
	 * generates the key after the lock is released.
	 */
	KeyGenerator getAesKeyGenerator() throws NoSuchAlgorithmException, NoSuchProviderException {
		boolean skip = false;
		/** szál-lock */
		synchronized(lock) {
			// The skip flag only suppresses creation and logging; the init below runs on each
			// call.
			if (this.aesKeyGenerator != null) { skip = true; } 
			if (!skip) {
				if (this.aesProviderName == null) {
					this.aesKeyGenerator = KeyGenerator.getInstance("AES");
				}
				else {
					this.aesKeyGenerator = 
						KeyGenerator.getInstance("AES", aesProviderName);
				}
				log.debug(new StringBuffer()
				.append("AES KeyGenerator created with ")
				.append(aesKeyGenerator
					.getProvider().getName())
					.toString());
			}
			SecureRandom random = new SecureRandom();
			// 256 bites AES kulcsok
			aesKeyGenerator.init(256, random);
		}
		return this.aesKeyGenerator; 
	}

	/**
	 * The transformation string is just "AES", so mode and padding are the provider's defaults.
	 * Callers lock the returned object while using it, because init resets its state.
	 */
	Cipher getAesCipher() 
	  throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
		boolean skip = false;
		/** szál-lock */
		synchronized(lock) {
			if(this.aesCipher != null) { skip = true; } 
			if(!skip) {
				if (this.aesProviderName == null) {
					this.aesCipher = Cipher.getInstance("AES");
				} 
				else {
					this.aesCipher = Cipher.getInstance("AES", aesProviderName);
				}
				log.debug(new StringBuffer()
				.append("AES Cipher created with ")
				.append(this.aesCipher.getProvider().getName())
				.toString());
			}
		}
		return this.aesCipher; 
	}

	/**
	 * Shared by wrapKey, encryptKey and unwrapKey, and by the non-keystore branch of
	 * createRsaCipher.
	 */
	private Cipher getRsaCipher() 
	  throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
		boolean skip = false;
		/** szál-lock */
		synchronized(lock) {
			if(this.rsaCipher != null) { skip = true; } 
			if(!skip) {
				if (this.rsaProviderName == null) {
					this.rsaCipher = Cipher.getInstance(rsaTransformation);
				} 
				else {
					this.rsaCipher = 
						Cipher.getInstance(rsaTransformation, rsaProviderName); 
				}
				log.debug(new StringBuffer()
				.append("RSA Cipher created with ")
				.append(this.rsaCipher.getProvider().getName())
				.toString());
			}
		}
		return this.rsaCipher;
	}
	
	/**
	 * Only the decryption fallback calls this. Its true branch reads the provider from session, so
	 * it works only on a session-bound instance, and the cipher it builds is new on each call and
	 * never cached.
	 */
	private Cipher createRsaCipher(boolean isNoPrivateKeyEntry)
	 	throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, ApiException {
		Cipher c = null;
		// igaz esetén a kulcstár providerével új titkosító készül,
		// egyébként a közös rsaCipher-t használjuk
		if (isNoPrivateKeyEntry) {
			// Logged before getInstance, so a failing provider lookup still leaves the provider
			// name in the debug log.
			log.debug(new StringBuffer()
				.append("Try to create RSA Cipher with ")
				.append(this.session.getA2ApiModel()
								.getDecModel()
								.getKeyStoreProvider())
				.append(" ...").toString());
			c = Cipher.getInstance(rsaTransformation, 
			                       this.session.getA2ApiModel().getDecModel().getKeyStoreProvider());
			log.debug(new StringBuffer()
				.append("RSA Cipher created with ")
				.append(c.getProvider().getName())
				.toString());
		}
		else {
			c = this.getRsaCipher();
		}
		return c;
	}
	
/**
 * Takes the certificate's public key; a null cert fails here with NullPointerException.
 */
byte[] wrapKeyFor(SecretKey key, Certificate cert) throws KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, UnrecoverableKeyException, java.security.cert.CertificateException, IllegalBlockSizeException, NoSuchPaddingException, IOException, NullPointerException {
		PublicKey publicKey = cert.getPublicKey();
		return this.wrapKey(key, publicKey); 
	}

/**
 * Holding the shared cipher's lock across init and wrap stops another thread from re-initialising
 * it between the two calls. The result is one RSA block as long as the modulus, e.g. 256 bytes for
 * a 2048-bit key.
 */
byte[] wrapKey(SecretKey key, PublicKey publicKey) throws KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, UnrecoverableKeyException, java.security.cert.CertificateException, IllegalBlockSizeException, NoSuchPaddingException, IOException, NullPointerException {
		ensureSession();
		Cipher c = this.getRsaCipher();
		synchronized (c) {
			c.init(Cipher.WRAP_MODE, publicKey);
			return c.wrap(key); 
		}
	}

/**
 * Builds the fail-safe copy stored in each record; the decrypt methods fall back to it when
 * unwrapping fails.
 */
byte[] encryptKeyFor(SecretKey key, Certificate cert) throws KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, UnrecoverableKeyException, java.security.cert.CertificateException, IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException, IOException, NullPointerException {
		PublicKey publicKey = cert.getPublicKey();
		return this.encryptKey(key, publicKey); 
	}

/**
 * Encrypts the raw key bytes rather than wrapping the key object; a 256-bit AES key encodes to 32
 * bytes, which fit in one RSA block.
 */
byte[] encryptKey(SecretKey key, PublicKey publicKey) throws KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, UnrecoverableKeyException, java.security.cert.CertificateException, IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException, IOException, NullPointerException {
		ensureSession();
		Cipher c = this.getRsaCipher();
		synchronized (c) {
			c.init(Cipher.ENCRYPT_MODE, publicKey);
			return c.doFinal(key.getEncoded()); 
		}
	}

	/**
	 * Recovers the key as an AES SecretKey; the decrypt methods swallow any exception thrown here
	 * and then try the fail-safe copy.
	 */
	SecretKey unwrapKey(byte[] wrappedKey, PrivateKey privateKey) throws KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, UnrecoverableKeyException, java.security.cert.CertificateException, IllegalBlockSizeException, NoSuchPaddingException, IOException, NullPointerException {
		ensureSession();
		Cipher c = this.getRsaCipher();
		synchronized (c) {
			c.init(Cipher.UNWRAP_MODE, privateKey); 
			Key key = c.unwrap(wrappedKey, "AES", Cipher.SECRET_KEY);
			return (SecretKey)key; 
		}
	}

	/**
	 * The caller must already have put c into DECRYPT_MODE with the private key and must hold its
	 * lock. Whatever doFinal returns becomes the AES key material, e.g. 32 bytes give a 256-bit
	 * key.
	 */
	SecretKey decryptKeyWithCipher(byte[] encryptedKey, Cipher c) throws KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, UnrecoverableKeyException, java.security.spec.InvalidKeySpecException, java.security.cert.CertificateException, IllegalBlockSizeException, NoSuchPaddingException, BadPaddingException, IOException, NullPointerException {
		ensureSession();
		byte[] kb = c.doFinal(encryptedKey);
		return new SecretKeySpec(kb, 0, kb.length, "AES");
	}
	
	/**
	 * Titkosítva (AES) másolja a bemenetet a kimenetre, közben MD5 kivonatot számol.
	 */
	public void encryptInToOut
	 (InputStream in, OutputStream out, SecretKey key, 
	  MessageDigest digest, Callback callback, Notification notification)
	throws NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, 
		NoSuchPaddingException, IOException, NullPointerException {
		ensureSession();
		Cipher cipher = this.getAesCipher();
		// A null digest is replaced by a new MD5 instance, and any other algorithm is rejected
		// before anything is written.
		if (digest == null) { digest = MessageDigest.getInstance("MD5"); }
		else if (digest.getAlgorithm().equalsIgnoreCase("MD5") == false)
		{ throw new NoSuchAlgorithmException("MessageDigest algorithm must be MD5"); }
		// The shared AES cipher stays locked for the whole copy, so encryptions and decryptions on
		// one instance run one at a time.
		synchronized (cipher) {
			copyEncrypting(in, out, cipher, key, digest, callback, notification);
		}
	}

	/**
	 * Reads plaintext in 64 KiB chunks and feeds each chunk both to the digest and to a
	 * CipherOutputStream over out, so the digest covers plaintext, not ciphertext. Progress is
	 * recorded only when notification is non-null, and the callback fires per chunk only when both
	 * are present.
	 */
	void copyEncrypting(InputStream in, OutputStream out, 
	 Cipher cipher, SecretKey key, MessageDigest digest,
	 Callback callback, Notification notification)
	 throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException, 
	IOException, NullPointerException {
		ensureSession();
		if (in == null) { throw new NullPointerException("null in"); }
		if (out == null) { throw new NullPointerException("null out"); }
		if (key == null) { throw new NullPointerException("null secretkey"); }
		// init resets the shared cipher, dropping any state left from an earlier use.
		cipher.init(Cipher.ENCRYPT_MODE, key);
		// Drops earlier updates, so the digest covers exactly the bytes read in this loop.
		digest.reset();
		boolean useCallback = callback != null ? true : false;
		boolean useNotification = notification != null ? true : false;
		int cbCounter = 0;
		long fileProcessedSize = 0L;
		CipherOutputStream cipherOutputStream = new CipherOutputStream(out, cipher);
		int ioBufSize = 64*1024;
		byte[] buf = new byte[ioBufSize]; int inputSize = 0;
		// A read can return fewer bytes than the buffer holds, so only the returned count is
		// digested and written.
		while((inputSize = in.read(buf)) != -1)
		{
			digest.update(buf, 0, inputSize); cipherOutputStream.write(buf, 0, inputSize);
			cbCounter++; fileProcessedSize += inputSize;
			if (useNotification) { 
				notification.setText("EncryptionProcessedSize");
				notification.setProcessedSize(fileProcessedSize);
				// processedAll keeps growing across every copy that shares this notification,
				// while processedSize is this copy's running total.
				notification.addProcessedAll(inputSize);
				if (useCallback) {
					callback.callback(Callback.STEP_FINISHED, 
					notification.getText(), 
					notification);
				}
			}
		}
		// Closing the CipherOutputStream runs the cipher's final step, which writes the last
		// padded block, and also closes out, so nothing more can be written to out after this.
		cipherOutputStream.flush();
		cipherOutputStream.close();
	}

	/**
	 * Decrypting counterpart of encryptInToOut, with the same MD5 rule and the same lock on the
	 * shared AES cipher.
	 */
	public void decryptInToOut
	 (InputStream in, OutputStream os, SecretKey key, MessageDigest digest,
		Callback callback, Notification notification)
	throws NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, 
		NoSuchPaddingException, IOException, NullPointerException {
		ensureSession();
		Cipher cipher = this.getAesCipher();
		if (digest == null) { digest = MessageDigest.getInstance("MD5"); }
		else if (digest.getAlgorithm().equalsIgnoreCase("MD5") == false)
		{ throw new NoSuchAlgorithmException("MessageDigest algorithm must be MD5"); }
		synchronized (cipher) {
			copyDecrypting(in, os, cipher, key, digest, callback, notification);
		}
	}

	/**
	 * Wraps in with a CipherInputStream and copies the decrypted bytes to out, digesting the
	 * plaintext; it closes in through the cipher stream but leaves out open.
	 */
	void copyDecrypting(InputStream in, OutputStream out, Cipher cipher, 
	 SecretKey key, MessageDigest digest,
	 Callback callback, Notification notification)
	throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException, IOException,
		NullPointerException {
		ensureSession();
		if (in == null) { throw new NullPointerException("null in"); }
		if (out == null) { throw new NullPointerException("null out"); }
		if (key == null) { throw new NullPointerException("null secretkey"); }
		cipher.init(Cipher.DECRYPT_MODE, key);
		digest.reset();
		boolean useCallback = callback != null ? true : false;
		boolean useNotification = notification != null ? true : false;
		int cbCounter = 0;
		long fileProcessedSize = 0L;
		// The buffer size comes from cipher.getOutputSize for 1 MiB (1048576 bytes) of input; each
		// read from the cipher stream may still return fewer bytes.
		int inputBufSize = 1024*1024*1,
			outputBufSize = cipher.getOutputSize(inputBufSize);

		CipherInputStream cipherInputStream = 
			new CipherInputStream(in, cipher);
		byte[] buf = new byte[outputBufSize];

		int inputSize = 0;
		while((inputSize = cipherInputStream.read(buf)) != -1){
			digest.update(buf, 0, inputSize);
			out.write(buf, 0, inputSize);
			cbCounter++; fileProcessedSize += inputSize;
			if (useNotification) { 
				notification.setText("DecryptionProcessedSize");
				notification.setProcessedSize(fileProcessedSize);
				notification.addProcessedAll(inputSize);
			// cbCounter counts reads, not bytes, and reads may be shorter than the buffer, so the
			// callback interval is measured in reads.
			if (useCallback) {
				// csak minden 16. blokk után jelez
				if ((cbCounter % 16) == 0) {
						callback.callback(Callback.STEP_FINISHED, 
						notification.getText(), 
						notification);
					}
				}
			}
		}
		// Closing the cipher stream also closes in; out is left for the caller to flush and close.
		cipherInputStream.close();
	}

	/**
	 * Writes a self-contained encrypted file: a header record per certificate, then the AES
	 * ciphertext, then the final MD5 of the plaintext written back into each record's digest slot.
	 * inputDataLength only sets the progress maximum but must not be zero, and inputFileName only
	 * labels the notification. Argument errors, including the zero length and an empty certificate
	 * array, throw NullPointerException with a message.
	 */
	public void encryptFile(InputStream is, long inputDataLength, String inputFileName, String outputFileFullPath, 
		Certificate[] certs, Callback callback)
		throws NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, 
		NoSuchPaddingException, IOException, NullPointerException {
		ensureSession();
		MessageDigest digest = null;
		if (is == null) { throw new NullPointerException("null is"); }
		if (inputDataLength == 0) { throw new NullPointerException("zero inputlen"); }
		if (outputFileFullPath == null) { throw new NullPointerException("null outputfilename"); }
		if (certs == null) { throw new NullPointerException("null certificates"); }
		if (certs.length == 0) { throw new NullPointerException("empty certificates"); }
		boolean notNPE = (1==1), noThrowable = (1==1);
		Throwable tw = null;

		BufferedInputStream bis = null;
		FileOutputStream fos = null;
		long fileLength = 0L, fileProcessedSize = 0L; 
		// One notification object carries both the step messages and the copy progress reported by
		// encryptInToOut.
		Notification notification = new ProgressInfo();
		SecretKey key = null;
		try { 
			digest = MessageDigest.getInstance("MD5");
			boolean useCallback = callback != null ? true : false;
			notification.setText("EncryptionStartKeyGenerating");
			notification.setInputFileName(inputFileName);
			notification.setOutputFileName(outputFileFullPath);
			notification.setProcessedSize(0L); notification.setCheckedSize(0L);
			notification.setOverwrittenSize(0L);
			notification.setMaximumSize(inputDataLength);
			notification.registerStart();
			if (useCallback == true) { 
				callback.callback(Callback.STEP_FINISHED, 
				notification.getText(), 
				notification); 
			}
			// A new AES key per file; getAesKeyGenerator first re-initialises the shared generator
			// for 256-bit keys.
			key = getAesKeyGenerator().generateKey();
			int ioBufSize = 64*1024;
			bis = new BufferedInputStream(is, ioBufSize);
			File oFile = new File(outputFileFullPath); 
			Util.EnsureFileCreation(oFile);
			// FileOutputStream truncates any existing content, so the header always starts at
			// offset 0 of the file.
			fos = new FileOutputStream(oFile); 
			notification.setText("EncryptionStartKeyWrapping");
			if (useCallback == true) { 
				callback.callback(Callback.STEP_FINISHED, 
				notification.getText(), 
				notification); 
			}
			byte[] wrapped = null, fsWrapped = null;
			/**
			 * key wrapping rejtjelezve kiírt content info -k		
			 */
			RecipientList contentInfos = new RecipientList();
			RecipientInfo2 ci = null;
			Certificate cert = null;
			int positionVector[] = null;
			// Every certificate gets its own record holding the same AES key, both wrapped and in
			// fail-safe form; a null entry aborts with its index, e.g. "null certificate at
			// position: 2".
			for(int i = 0, l = certs.length; i < l; i++)
			{
				cert = certs[i];
				if (cert == null) { 
					throw new NullPointerException("null certificate" + " at position: " + i);
				}
				wrapped = wrapKeyFor(key, cert);
				fsWrapped = encryptKeyFor(key, cert);
				ci = new RecipientInfo2();
				ci.setCertificate(cert.getEncoded());
				// digest() on an MD5 instance returns 16 bytes and resets it; here it only
				// reserves a 16-byte slot, which is overwritten once encryption has finished.
				ci.setDigest(digest.digest());
				ci.setWrappedKey(wrapped);
				ci.setFileName(outputFileFullPath);
				ci.setEncryptionDateNow();
				ci.setFailSafeWrappedKey(fsWrapped);
				contentInfos.addRecipient(ci);
			}

			// writeOut returns, for each record, the offset of its digest bytes counted from the
			// first header byte. Because the header starts the file, these are file offsets.
			// Example with one record, a 1000-byte certificate and a 256-byte wrapped key:
			// 4+4+1000+4+256+4 = 1272.
			positionVector = contentInfos.writeOut(fos);
			// Ciphertext follows the header directly, and the final close inside encryptInToOut
			// also closes fos.
			encryptInToOut(bis, fos, key, digest, callback, notification); 
			bis.close(); fos.flush(); fos.close(); 
			notification.registerEnd();
			notification.setText("EncryptionFinished");
			if (useCallback == true) { 
				callback.callback(
					Callback.STEP_FINISHED, 
					notification.getText(), 
					notification); 
			}
			// The digest now covers all of the plaintext; digest() returns its 16 bytes and resets
			// it.
			byte[] digestBytes = digest.digest();
			// a végleges kivonat beírása minden címzett fejlécébe, a fenntartott helyre
			RandomAccessFile racFile = new RandomAccessFile(oFile, "rws");
			try {
				for (int i = 0; i < certs.length; i++)
				{
					// positionVector holds one entry per certificate, in the same order as certs,
					// so index i addresses record i.
					racFile.seek(positionVector[i]); racFile.write(digestBytes); 
					racFile.getFD().sync();
				}
			} finally {
				racFile.close();
			}
			if (useCallback == true) 
			{ callback.callback(Callback.READY_NOERROR, notification.getText(), notification); }
		} catch (Exception ex) { noThrowable = (1==2); tw = ex; } finally {
			// Closing again in finally covers the failure paths: NullPointerException is caught
			// for a stream that was never opened, and IOExceptions from close are ignored.
			try { bis.close(); } catch(NullPointerException npex) {} 
			catch(IOException ioex) {/* ignored */ }
			try { fos.close(); } catch(NullPointerException npex) {} 
			catch(IOException ioex) {/* ignored */ }
		}
		// Rethrows the stored exception as its own checked type where the signature allows it.
		// Anything else, such as CertificateEncodingException from writeOut, becomes an
		// IOException with the original as cause. Errors are not caught above and propagate
		// directly.
		if (noThrowable == false) {
			if (tw instanceof NoSuchAlgorithmException)
			{ throw (NoSuchAlgorithmException)tw; }
			else if (tw instanceof InvalidKeyException)
			{ throw (InvalidKeyException)tw; }
			else if (tw instanceof NoSuchProviderException)
			{ throw (NoSuchProviderException)tw; }
			else if (tw instanceof NoSuchPaddingException)
			{ throw (NoSuchPaddingException)tw; }
			else if (tw instanceof IOException)
			{ throw (IOException)tw; }
			else if (tw instanceof NullPointerException)
			{ throw (NullPointerException)tw; }
			else {
				IOException iox = new IOException(tw.getMessage());
				iox.initCause(tw);
				throw iox;
			}
		}
	}

	/**
	 * Uses the caller's certificate and private key; with false, any fallback recovery goes
	 * through the shared RSA cipher.
	 */
	public void decryptFile(OutputStream os, String outputSinkInfo, String inputFileFullPath, 
		X509Certificate cert, PrivateKey privateKey, Callback callback)
		throws NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, 
		NoSuchPaddingException, IOException, NullPointerException,
		InvalidEncryptedContentException, NotProperKeyForEncryptedContentException
	{ decryptFileInternal(os, outputSinkInfo, 
		inputFileFullPath, cert, privateKey, callback, false); }
	
	/**
	 * A bejelentkezett felhasználó kulcsával fejti vissza a fájlt, a munkameneten keresztül.
	 */
	public void loggedInUserDecryptFile(OutputStream os, String outputSinkInfo, String inputFileFullPath,
		Callback callback)
		throws NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, 
		NoSuchPaddingException, IOException, NullPointerException,
		InvalidEncryptedContentException, NotProperKeyForEncryptedContentException,
		LoginException, ApiException {
		
		// Delegates to the session, so on an owner-bound instance, where session is null, this
		// call fails.
		this.session.decryptFileLoggedIn(os, outputSinkInfo, inputFileFullPath, callback);
		
	}
	
	/**
	 * Reads the header from the file, picks the record for cert, recovers the AES key and streams
	 * the plaintext into os, computing its MD5 along the way.
	 */
	void decryptFileInternal
		(OutputStream os, String outputSinkInfo, 
		String inputFileFullPath, X509Certificate cert, 
		PrivateKey privateKey, Callback callback, boolean useKeyStoreProvider)
		throws NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, 
		NoSuchPaddingException, IOException, NullPointerException,
		InvalidEncryptedContentException, NotProperKeyForEncryptedContentException
	{
		ensureSession();
		MessageDigest digest = null;
		if (os == null) { throw new NullPointerException("null out"); }
		if (outputSinkInfo == null) { throw new NullPointerException("null outputfilename"); }
		if (cert == null) { throw new NullPointerException("null certificate"); }
		if (privateKey == null) { throw new NullPointerException("null privatekey"); }
		boolean notNPE = (1==1), noThrowable = (1==1);
		Throwable tw = null;

		InputStream is = null; BufferedInputStream bis = null;
		ContentInfo cic = null;
		RecipientList contentInfos = null;
		long fileProcessedSize = 0L, fileLength = 0L;
		ProgressInfo pi = new ProgressInfo();
		Notification notification = pi;
		try {
			File f = new File(inputFileFullPath);
			is = (InputStream)new FileInputStream(f);
			bis = new BufferedInputStream(is, 1024*1024*1);
			// Header parsing failures arrive as InvalidEncryptedContentException and are rethrown
			// unchanged by the mapping below.
			contentInfos = new RecipientList(bis);
			boolean foundKey = false;
			fileLength = f.length();
			int lim = contentInfos.size(); 
			// The first pass looks for an equal certificate; on a break, cic keeps the matching
			// record for the steps below.
			for(int i = 0; i < lim; i++) 
			{
				cic = contentInfos.getContentInfoAt(i);
				if (cic.getCertificate().equals(cert) == true) { foundKey = true; break; }
			}
			// The second pass accepts a different certificate that carries the same public key,
			// e.g. a certificate reissued for the same key pair.
			if (foundKey == false) {
				for(int i = 0; i < lim; i++)
				{
					cic = contentInfos.getContentInfoAt(i); 
					X509Certificate x509 = cic.getCertificate();
					if (x509.getPublicKey().equals(cert.getPublicKey()))
					{ foundKey = true; break; }
				}
			}
			// With no matching record, the exception text lists every recipient through
			// describeRecipients and marks the given certificate as absent.
			if (foundKey == false) {
				String info = describeRecipients(contentInfos, cert);
				tw = new AsymmetricCryptoSupport.NotProperKeyForEncryptedContentException(
					inputFileFullPath, info, contentInfos);
				throw NotProperKeyForEncryptedContentException.class
					.cast(tw);
			}
			lim = contentInfos.size();
			byte[] dWrapped = cic.getWrappedKey();
			byte[] dDigest = cic.getDigest();
			byte[] dfsWrapped = cic.getFailSafeWrappedKey();
			boolean useCallback = callback != null ? true : false;
			notification.setText("DecryptionStartKeyUnwrapping");
			notification.setInputFileName(inputFileFullPath);
			notification.setOutputFileName(outputSinkInfo);
			notification.setProcessedSize(0L); notification.setCheckedSize(0L);
			notification.setOverwrittenSize(0L);
			// The progress maximum is the full file size, header included, while the processed
			// counts cover only plaintext bytes.
			notification.setMaximumSize(f.length());
			notification.registerStart();
			if (useCallback == true) { 
				callback.callback(Callback.STEP_FINISHED, 
				notification.getText(), 
				notification); 
			}
			digest = MessageDigest.getInstance("MD5");
			SecretKey key = null;
			try {
				// Unwrapping is tried first; any failure, not only a wrong key, is swallowed, and
				// the fail-safe RSA-encrypted copy is decrypted instead.
				boolean unwrapGotKey = false;
				try {
					key = unwrapKey(dWrapped, privateKey);
					unwrapGotKey = true; 	
				} catch(Throwable ignored) { /* ignored */ }
				if (unwrapGotKey == false) {
					// tartalék: a titkosított kulcs közvetlen visszafejtése
					Cipher c1 = this.createRsaCipher(useKeyStoreProvider);
					// The lock covers both init and doFinal, so the cipher cannot be
					// re-initialised between them.
					synchronized (c1) {
						c1.init(Cipher.DECRYPT_MODE, privateKey);
						key = decryptKeyWithCipher(dfsWrapped, c1);
					}
				}
			} catch(InvalidKeyException invex) { 
				// Only an InvalidKeyException from the fallback becomes
				// NotProperKeyForEncryptedContentException, carrying the file's absolute path;
				// other failures reach the outer handler unchanged.
				throw new NotProperKeyForEncryptedContentException(
					f.getAbsolutePath(), invex.getMessage(), contentInfos); 
			}

			// bis sits right after the header, so only ciphertext reaches the decryptor;
			// decryptInToOut closes bis and leaves os for the next line.
			decryptInToOut(bis, os, key, digest, callback, notification);
			bis.close(); os.flush(); os.close();
			notification.registerEnd();
			notification.setText("DecryptionFinished");
			if (useCallback == true) { 
				callback.callback(Callback.STEP_FINISHED, 
				notification.getText(), 
				notification); 
			}
			byte[] digestBytes = digest.digest();
			if (useCallback == true) { 
				callback.callback(Callback.READY_NOERROR, 
				notification.getText(), 
				notification); 
			}
		} catch (Exception ex) { noThrowable = (1==2); tw = ex; } finally {
			// os is closed here on every path, so this method always closes the caller's stream.
			try { bis.close(); } catch(NullPointerException npex) {} 
			catch(IOException ioex) {/* ignored */ }
			try { os.close(); } catch(NullPointerException npex) {} 
			catch(IOException ioex) {/* ignored */ }
		}
		// Same rethrow mapping as encryptFile plus the two content exceptions, so a missing
		// recipient reaches the caller as NotProperKeyForEncryptedContentException.
		if (noThrowable == false) {
			if (tw instanceof NoSuchAlgorithmException)
			{ throw (NoSuchAlgorithmException)tw; }
			else if (tw instanceof InvalidKeyException)
			{ throw (InvalidKeyException)tw; }
			else if (tw instanceof NoSuchProviderException)
			{ throw (NoSuchProviderException)tw; }
			else if (tw instanceof NoSuchPaddingException)
			{ throw (NoSuchPaddingException)tw; }
			else if (tw instanceof IOException)
			{ throw (IOException)tw; }
			else if (tw instanceof NullPointerException)
			{ throw (NullPointerException)tw; }
			else if (tw instanceof AsymmetricCryptoSupport.InvalidEncryptedContentException)
			{ throw (AsymmetricCryptoSupport.InvalidEncryptedContentException)tw; }
			else if (tw instanceof AsymmetricCryptoSupport.NotProperKeyForEncryptedContentException)
			{ throw (AsymmetricCryptoSupport.NotProperKeyForEncryptedContentException)tw; }
			else {
				IOException iox = new IOException(tw.getMessage());
				iox.initCause(tw);
				throw iox;
			}
		}
	}

	/**
	 * Stream form of encryptFile: the header and ciphertext go to os and the digest slots keep
	 * their placeholder bytes, while the returned offsets locate those slots. A zero
	 * inputDataLength is accepted here. A caller-supplied MD5 instance is left holding the
	 * plaintext digest state, which can be finished with digest() and written at the returned
	 * offsets.
	 */
	public int[] encrypt(InputStream is, long inputDataLength, OutputStream os, 
		Certificate[] certs, MessageDigest messageDigest, Callback callback)
		throws NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, 
		NoSuchPaddingException, IOException, NullPointerException {
		ensureSession();
		MessageDigest digest = null;
		if (is == null) { throw new NullPointerException("null is"); }
		if (os == null) { throw new NullPointerException("null os"); }
		if (certs == null) { throw new NullPointerException("null certificates"); }
		if (certs.length == 0) { throw new NullPointerException("empty certificates"); }
		boolean notNPE = (1==1), noThrowable = (1==1);
		Throwable tw = null;

		Notification notification = new ProgressInfo();

		BufferedInputStream bis = null; 
		long fileLength = 0L, fileProcessedSize = 0L; int[] positionVector = null;
		SecretKey key = null;
		try { 
			if (messageDigest == null) { digest = MessageDigest.getInstance("MD5"); }
			else if (messageDigest.getAlgorithm().equalsIgnoreCase("MD5") == false)
			{ throw new NoSuchAlgorithmException("MessageDigest algorithm must be MD5"); }
			else { digest = messageDigest; }
			boolean useCallback = callback != null ? true : false;
			notification.setText("EncryptionStartKeyGenerating");
			notification.setInputFileName("-");
			notification.setOutputFileName("-");
			notification.setProcessedSize(0L); notification.setCheckedSize(0L);
			notification.setOverwrittenSize(0L);
			notification.setMaximumSize(inputDataLength);
			notification.registerStart();
			if (useCallback == true) { 
				callback.callback(Callback.STEP_FINISHED, 
				notification.getText(), 
				notification); 
			}
			key = getAesKeyGenerator().generateKey();
			int ioBufSize = 64*1024;
			bis = new BufferedInputStream(is, ioBufSize);
			notification.setText("EncryptionStartKeyWrapping");
			if (useCallback == true) { 
				callback.callback(Callback.STEP_FINISHED, 
				notification.getText(), 
				notification); 
			}
			byte[] wrapped = null, fsWrapped = null;
			/**
			 * key wrapping rejtjelezve kiírt content info -k			 
			 */
			RecipientList contentInfos = new RecipientList();
			RecipientInfo2 ci = null;
			// A null element in certs fails at getPublicKey with a plain NullPointerException that
			// gives no index.
			for (Certificate cert: certs) {
				wrapped = wrapKeyFor(key, cert);
				fsWrapped = encryptKeyFor(key, cert);
				ci = new RecipientInfo2();
				ci.setCertificate(cert.getEncoded());
				ci.setDigest(digest.digest());
				ci.setWrappedKey(wrapped);
				ci.setFileName("-");
				ci.setEncryptionDateNow();
				ci.setFailSafeWrappedKey(fsWrapped);
				contentInfos.addRecipient(ci);
			}
			
			// The offsets count from the first header byte written here, not from the start of os
			// if it already held data.
			positionVector = contentInfos.writeOut(os);
			encryptInToOut(bis, os, key, digest, callback, notification); 
			bis.close(); os.flush(); os.close(); 
			notification.registerEnd();
			notification.setText("EncryptionFinished");
			if (useCallback == true) { 
				callback.callback(
					Callback.STEP_FINISHED, 
					notification.getText(), 
					notification); 
			}
			if (useCallback == true) 
			{ callback.callback(Callback.READY_NOERROR, notification.getText(), notification); }
		} catch (Exception ex) { noThrowable = (1==2); tw = ex; } finally { 
			try { bis.close(); } catch(NullPointerException npex) {} 
			catch(IOException ioex) {/* ignored */ }
			try { os.close(); } catch(NullPointerException npex) {} 
			catch(IOException ioex) {/* ignored */ }
		}
		if (noThrowable == false) {
			if (tw instanceof NoSuchAlgorithmException)
			{ throw (NoSuchAlgorithmException)tw; }
			else if (tw instanceof InvalidKeyException)
			{ throw (InvalidKeyException)tw; }
			else if (tw instanceof NoSuchProviderException)
			{ throw (NoSuchProviderException)tw; }
			else if (tw instanceof NoSuchPaddingException)
			{ throw (NoSuchPaddingException)tw; }
			else if (tw instanceof IOException)
			{ throw (IOException)tw; }
			else if (tw instanceof NullPointerException)
			{ throw (NullPointerException)tw; }
			else {
				IOException iox = new IOException(tw.getMessage());
				iox.initCause(tw);
				throw iox;
			}
		}
		return positionVector;
	}
	
	/**
	 * Returns the MD5 of the decrypted plaintext; with verifyDigest it throws
	 * InvalidEncryptedContentException when that differs from the digest stored in the matched
	 * record.
	 */
	public byte[] decrypt
		(InputStream is, long inputDataLength, OutputStream os, 
		 Certificate cert, PrivateKey privateKey, MessageDigest messageDigest, 
		 boolean verifyDigest, Callback callback)
		throws NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, 
		NoSuchPaddingException, IOException, NullPointerException,
		InvalidEncryptedContentException, NotProperKeyForEncryptedContentException
	{ return decryptInternal(is, inputDataLength, os, cert, privateKey, messageDigest, 
		verifyDigest, callback, false); }

	public byte[] loggedInUserDecrypt
		(InputStream is, long inputDataLength, OutputStream os, MessageDigest messageDigest, 
		 boolean verifyDigest, Callback callback)
		throws NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, 
		NoSuchPaddingException, IOException, NullPointerException,
		InvalidEncryptedContentException, NotProperKeyForEncryptedContentException,
		LoginException, ApiException {
		// Delegates to the session, so it works only on a session-bound instance.
		return this.session.decryptLoggedIn(is, inputDataLength, os, messageDigest, 
			verifyDigest, callback);
	}

	/**
	 * Parses the header from is, recovers the AES key for cert, streams the plaintext into os and
	 * returns its MD5, or throws using the same mapping as the file methods.
	 */
	byte[] decryptInternal
		(InputStream is, long inputDataLength, OutputStream os, 
		 Certificate cert, PrivateKey privateKey, MessageDigest messageDigest, 
		 boolean verifyDigest, Callback callback, boolean useKeyStoreProvider)
		throws NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, 
		NoSuchPaddingException, IOException, NullPointerException,
		InvalidEncryptedContentException, NotProperKeyForEncryptedContentException
	{
		ensureSession();
		MessageDigest digest = null;
		if (is == null) { throw new NullPointerException("null is"); }
		// inputDataLength only sets the progress maximum, but zero is rejected up front with
		// NullPointerException.
		if (inputDataLength == 0) { throw new NullPointerException("zero inputlen"); }
		if (os == null) { throw new NullPointerException("null os"); }
		if (cert == null) { throw new NullPointerException("null certificate"); }
		boolean notNPE = (1==1), noThrowable = (1==1); byte[] digestBytes = null;
		Throwable tw = null;

		BufferedInputStream bis = null; 
		ContentInfo cic = null;
		RecipientList contentInfos = null;
		long fileProcessedSize = 0L, fileLength = 0L;
		Notification notification = new ProgressInfo();

		try {
			// As in decryptFileInternal, the buffered stream carries over from header parsing
			// straight into decryption.
			bis = new BufferedInputStream(is, 1024*1024*1);
			contentInfos = new RecipientList(bis);
			boolean foundKey = false;
			int lim = contentInfos.size();
			for(int i = 0; i < lim; i++)
			{
				cic = contentInfos.getContentInfoAt(i);
				if (cert.equals(cic.getCertificate())) { foundKey = true; break; }
			}
			if (foundKey == false) {
				for(int i = 0; i < lim; i++)
				{
					cic = contentInfos.getContentInfoAt(i);
					X509Certificate x509 = cic.getCertificate();
					if (x509.getPublicKey().equals(cert.getPublicKey()))
					{ foundKey = true; break; }
				}
			}
			if (foundKey == false) {
				String info = describeRecipients(contentInfos, cert);
				// The file-name part is empty because only a stream is known here.
				throw new AsymmetricCryptoSupport.NotProperKeyForEncryptedContentException("", info, contentInfos);
			}
			lim = contentInfos.size();
			byte[] dWrapped = cic.getWrappedKey(), 
				dDigest = cic.getDigest(), 
				dfsWrapped = cic.getFailSafeWrappedKey();
			boolean useCallback = callback != null ? true : false;
			notification.setText("DecryptionStartKeyUnwrapping");
			notification.setInputFileName("-");
			notification.setOutputFileName("-");
			notification.setProcessedSize(0L); 
			notification.setCheckedSize(0L);
			notification.setOverwrittenSize(0L);
			notification.setMaximumSize(inputDataLength);
			notification.registerStart();
			if (useCallback == true) { 
				callback.callback(
					Callback.STEP_FINISHED, 
					notification.getText(), 
					notification); 
			}
			// The digest is chosen only after the header has been read, so a non-MD5 digest fails
			// after the header bytes are already consumed from is.
			if (messageDigest == null) { digest = MessageDigest.getInstance("MD5"); }
			else if (messageDigest.getAlgorithm().equalsIgnoreCase("MD5") == false)
			{ throw new NoSuchAlgorithmException("MessageDigest algorithm must be MD5"); }
			else { digest = messageDigest; }
			SecretKey key = null;
			// Same two-step key recovery as in decryptFileInternal, with the keystore provider
			// used for the fallback when useKeyStoreProvider is true.
			try {
				boolean unwrapGotKey = false;
				try {
					key = unwrapKey(dWrapped, privateKey);
					unwrapGotKey = true; 	
				} catch(Throwable ignored) { /* ignored */ }
				if (unwrapGotKey == false) {
					Cipher c1 = this.createRsaCipher(useKeyStoreProvider);
					synchronized (c1) {
						c1.init(Cipher.DECRYPT_MODE, privateKey);
						key = decryptKeyWithCipher(dfsWrapped, c1);
					}
				}
			} catch(InvalidKeyException invex) { 
				throw new NotProperKeyForEncryptedContentException("", invex.getMessage(), contentInfos); 
			}
			decryptInToOut(bis, os, key, digest, callback, notification);
			bis.close(); os.flush(); os.close();
			notification.registerEnd();
			notification.setText("DecryptionFinished");
			if (useCallback == true) { 
				callback.callback(Callback.STEP_FINISHED, 
				notification.getText(), 
				notification); 
			}
			// digest() returns 16 bytes and resets the digest, including one supplied by the
			// caller.
			digestBytes = digest.digest();
			if (verifyDigest) {
				// Both digests are compared as strings from Util.HexStringFromBytes, and both
				// values appear in the exception message.
				String dss = Util.HexStringFromBytes(dDigest), diss = Util.HexStringFromBytes(digestBytes);
				if (dss.equals(diss) == false) {
					StringBuffer sb = new StringBuffer();
					sb.append("Corrupted content, original digest is: ").append(dss).append("\r\n");
					sb.append("After decryption the digest is: ").append(diss);
					// By this point os has received all of the plaintext and been closed, so a
					// mismatch is reported only after the output is written.
					throw new InvalidEncryptedContentException(null, sb.toString());
				}
			}
			if (useCallback == true) 
			{ callback.callback(Callback.READY_NOERROR, notification.getText(), notification); }
		} catch (Exception ex) { noThrowable = (1==2); tw = ex; } finally {
			try { bis.close(); } catch(NullPointerException npex) {} 
			catch(IOException ioex) {/* ignored */ }
			try { os.close(); } catch(NullPointerException npex) {} 
			catch(IOException ioex) {/* ignored */ }
		}
		if (noThrowable == false) {
			if (tw instanceof NoSuchAlgorithmException)
			{ throw (NoSuchAlgorithmException)tw; }
			else if (tw instanceof InvalidKeyException)
			{ throw (InvalidKeyException)tw; }
			else if (tw instanceof NoSuchProviderException)
			{ throw (NoSuchProviderException)tw; }
			else if (tw instanceof NoSuchPaddingException)
			{ throw (NoSuchPaddingException)tw; }
			else if (tw instanceof IOException)
			{ throw (IOException)tw; }
			else if (tw instanceof NullPointerException)
			{ throw (NullPointerException)tw; }
			else if (tw instanceof AsymmetricCryptoSupport.InvalidEncryptedContentException)
			{ throw (AsymmetricCryptoSupport.InvalidEncryptedContentException)tw; }
			else if (tw instanceof AsymmetricCryptoSupport.NotProperKeyForEncryptedContentException)
			{ throw (AsymmetricCryptoSupport.NotProperKeyForEncryptedContentException)tw; }
			else {
				IOException iox = new IOException(tw.getMessage());
				iox.initCause(tw);
				throw iox;
			}
		}
		return digestBytes;
	}
	
	/**
	 * Re-addresses encrypted content to forCert using the caller's certificate and private key;
	 * with false, the fallback uses the shared RSA cipher.
	 */
	public void decryptAndEncryptFor
		(Certificate forCert, InputStream is, long inputDataLength, OutputStream os, 
		 Certificate cert, PrivateKey privateKey, Callback callback)
		throws NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, 
		NoSuchPaddingException, IOException, NullPointerException,
		InvalidEncryptedContentException, NotProperKeyForEncryptedContentException
	{ decryptAndEncryptForInternal(forCert, is, inputDataLength, os, cert, privateKey, callback, false); }

	public void loggedInUserDecryptAndEncryptFor
		(Certificate forCertificate, InputStream is, long inputDataLength, OutputStream os, 
		 Callback callback)
		throws NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, 
		NoSuchPaddingException, IOException, NullPointerException,
		InvalidEncryptedContentException, NotProperKeyForEncryptedContentException, 
		LoginException, ApiException, IllegalArgumentException, CertPathBuilderException, CertPathValidatorException {
		// Delegates to the session, so it works only on a session-bound instance.
		this.session.decryptAndEncryptForLoggedIn(forCertificate, 
			is, inputDataLength, os, callback);
	}
	
	/**
	 * Recovers the AES key from the matched record, writes a new header holding a single record
	 * for forCertificate, then copies the rest of the input unchanged, so the content is never
	 * decrypted. The new record reuses the matched record's stored digest, file name and
	 * encryption date.
	 */
	void decryptAndEncryptForInternal
		(Certificate forCertificate, InputStream is, long inputDataLength, OutputStream os, 
		 Certificate decryptCertificate, PrivateKey decryptPrivateKey, Callback callback,
		 boolean useKeyStoreProvider)
		throws NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, 
		NoSuchPaddingException, IOException, NullPointerException,
		InvalidEncryptedContentException, NotProperKeyForEncryptedContentException
	{
		ensureSession();
		if (forCertificate == null) { throw new NullPointerException("null forcertificate"); }
		if (is == null) { throw new NullPointerException("null is"); }
		if (inputDataLength == 0) { throw new NullPointerException("zero inputlen"); }
		if (os == null) { throw new NullPointerException("null os"); }
		if (decryptCertificate == null) { throw new NullPointerException("null certificate"); }
		if (decryptPrivateKey == null) { throw new NullPointerException("null privatekey"); }
		boolean notNPE = (1==1), noThrowable = (1==1);
		Throwable tw = null;

		BufferedInputStream bis = null;
		ContentInfo cic = null;
		RecipientList contentInfos = null;
		long fileProcessedSize = 0L, fileLength = 0L;
		Notification notification = new ProgressInfo();
		try {
			bis = new BufferedInputStream(is, 1024*1024*1);
			contentInfos = new RecipientList(bis);
			boolean foundKey = false;
			int lim = contentInfos.size();
			for(int i = 0; i < lim; i++)
			{
				cic = contentInfos.getContentInfoAt(i);
				if (decryptCertificate.equals(cic.getCertificate())) { foundKey = true; break; }
			}
			if (foundKey == false) {
				for(int i = 0; i < lim; i++)
				{
					cic = contentInfos.getContentInfoAt(i);
					X509Certificate x509 = cic.getCertificate();
					if (x509.getPublicKey().equals(decryptCertificate.getPublicKey()))
					{ foundKey = true; break; }
				}
			}
			if (foundKey == false) {
				String info = describeRecipients(contentInfos, decryptCertificate);
				throw new AsymmetricCryptoSupport.NotProperKeyForEncryptedContentException("", info, contentInfos);
			}
			lim = contentInfos.size();
			byte[] dWrapped = cic.getWrappedKey(), 
				dDigest = cic.getDigest(), 
				dfsWrapped = cic.getFailSafeWrappedKey();
			boolean useCallback = callback != null ? true : false;
			notification.setText("DecryptionStartKeyUnwrapping");
			notification.setInputFileName("-");
			notification.setOutputFileName("-");
			notification.setProcessedSize(0L); 
			notification.setCheckedSize(0L);
			notification.setOverwrittenSize(0L);
			notification.setMaximumSize(inputDataLength);
			notification.registerStart();
			if (useCallback == true) { 
				callback.callback(
					Callback.STEP_FINISHED, 
					notification.getText(), 
					notification); 
			}
			SecretKey key = null;
			try {
				boolean unwrapGotKey = false;
				try {
					// Unwrap first, then the fail-safe copy, exactly as in the decrypt methods.
					key = unwrapKey(dWrapped, decryptPrivateKey);
					unwrapGotKey = true; 	
				} catch(Throwable ignored) { /* ignored */ }
				if (unwrapGotKey == false) {
					Cipher c1 = this.createRsaCipher(useKeyStoreProvider);
					synchronized (c1) {
						c1.init(Cipher.DECRYPT_MODE, decryptPrivateKey);
						key = decryptKeyWithCipher(dfsWrapped, c1);
					}
				}
			} catch(InvalidKeyException invex) { 
				throw new NotProperKeyForEncryptedContentException("", invex.getMessage(), contentInfos); 
			}
			// From here the recovered key is protected again for the new recipient with the same
			// wrapKeyFor and encryptKeyFor pair used during encryption.
			notification.setText("EncryptionStartKeyWrapping");
			if (useCallback == true) { 
				callback.callback(Callback.STEP_FINISHED, 
				notification.getText(), 
				notification); 
			}
			byte[] wrapped = null, fsWrapped = null;
			/**
			 * key wrapping rejtjelezve kiírt content info -k			 
			 */
			RecipientList outContentInfos = new RecipientList();
			RecipientInfo2 ci = null;
			Certificate cert = null;
			// A one-element array lets the usual record-building loop run unchanged; the output
			// always has exactly one recipient.
			Certificate[] certs = new Certificate[]{forCertificate};
			for (Certificate item: certs) {
				cert = item;
				wrapped = wrapKeyFor(key, cert);
				fsWrapped = encryptKeyFor(key, cert);
				ci = new RecipientInfo2();
				ci.setCertificate(cert.getEncoded());
				// The stored plaintext digest stays valid, because neither the key nor the
				// ciphertext changes.
				ci.setDigest(dDigest);
				ci.setWrappedKey(wrapped);
				ci.setFileName(cic.getFileName());
				ci.setEncryptionDate(cic.getEncryptionDate());
				ci.setFailSafeWrappedKey(fsWrapped);
				outContentInfos.addRecipient(ci);
			}
			// The digest offsets are not needed, since the copied digest is already final.
			outContentInfos.writeOut(os);
			
			// a titkosított tartalom változatlanul másolódik az új fejléc után
			byte[] ba = new byte[1024*1024*1];
			int size = 0;
			// Copies in 1 MiB chunks, writing exactly the count of each read, until end of stream.
			while((size = bis.read(ba)) != -1)
			{ os.write(ba, 0, size); }
			bis.close(); os.flush(); os.close();
			notification.registerEnd();
			notification.setText("DecryptionFinished");
			if (useCallback == true) { 
				callback.callback(Callback.STEP_FINISHED, 
				notification.getText(), 
				notification); 
			}
			if (useCallback == true) { 
				callback.callback(Callback.READY_NOERROR, 
				notification.getText(), 
				notification); 
			}
		} catch (Exception ex) { noThrowable = (1==2); tw = ex; } finally { 
			try { bis.close(); } catch(NullPointerException npex) {} 
			catch(IOException ioex) {/* ignored */ }
			try { os.close(); } catch(NullPointerException npex) {} 
			catch(IOException ioex) {/* ignored */ }
		}
		if (noThrowable == false) {
			if (tw instanceof NoSuchAlgorithmException)
			{ throw (NoSuchAlgorithmException)tw; }
			else if (tw instanceof InvalidKeyException)
			{ throw (InvalidKeyException)tw; }
			else if (tw instanceof NoSuchProviderException)
			{ throw (NoSuchProviderException)tw; }
			else if (tw instanceof NoSuchPaddingException)
			{ throw (NoSuchPaddingException)tw; }
			else if (tw instanceof IOException)
			{ throw (IOException)tw; }
			else if (tw instanceof NullPointerException)
			{ throw (NullPointerException)tw; }
			else if (tw instanceof AsymmetricCryptoSupport.InvalidEncryptedContentException)
			{ throw (AsymmetricCryptoSupport.InvalidEncryptedContentException)tw; }
			else if (tw instanceof AsymmetricCryptoSupport.NotProperKeyForEncryptedContentException)
			{ throw (AsymmetricCryptoSupport.NotProperKeyForEncryptedContentException)tw; }
			else {
				IOException iox = new IOException(tw.getMessage());
				iox.initCause(tw);
				throw iox;
			}
		}
	}

	/**
	 * Mutable progress record passed to Callback: the "Size" fields are set per step, the "All"
	 * fields only grow through the add methods, and the times come from System.currentTimeMillis.
	 */
	public static class ProgressInfo extends Notification {
		String text;
		String inputFileName;
		String outputFileName;
		long maximumSize;
		long processedSize;
		long processedAll;
		long checkedSize;
		long checkedAll;
		long overwrittenSize;
		long overwrittenAll;
		long startTime;
		long endTime;
		/**
		 * new String fails with NullPointerException on a null argument, so all three strings must
		 * be non-null; the no-argument constructor passes empty strings for that reason.
		 */
		public ProgressInfo(String text, String inputFileName, String outputFileName, long maximumSize) {
			this.text = new String(text);
			this.inputFileName = new String(inputFileName); this.outputFileName = new String(outputFileName);
			this.maximumSize = maximumSize;
			this.processedSize = 0L; this.processedAll = 0L;
			this.checkedSize = 0L; this.checkedAll = 0L;
			this.overwrittenSize = 0L; this.overwrittenAll = 0L;
			this.startTime = System.currentTimeMillis(); this.endTime = 0L;
		}
		public ProgressInfo() { this("", "", "", 0L); }
		/**
		 * Snapshot copy of another notification; its text and file names must be non-null for the
		 * same reason.
		 */
		public ProgressInfo(Notification notification) {
			this.text = new String(notification.getText());
			this.inputFileName = new String(notification.getInputFileName());
			this.outputFileName = new String(notification.getOutputFileName());
			this.maximumSize = notification.getMaximumSize();
			this.processedSize = notification.getProcessedSize();
			this.processedAll = notification.getProcessedAll(); 
			this.checkedSize = notification.getCheckedSize();
			this.checkedAll = notification.getCheckedAll();
			this.overwrittenSize = notification.getOverwrittenSize();
			this.overwrittenAll = notification.getOverwrittenAll();
			this.startTime = notification.getStartTime(); this.endTime = notification.getEndTime();
		}
		public String getText() { return text; }
		public void setText(String text) { this.text = text; }
		public String getInputFileName() { return inputFileName; }
		public void setInputFileName(String inputFileName) { this.inputFileName = inputFileName; }
		public String getOutputFileName() { return outputFileName; }
		public void setOutputFileName(String outputFileName) { this.outputFileName = outputFileName; }
		public long getProcessedSize() { return processedSize; }
		public void setProcessedSize(long processedSize) { this.processedSize = processedSize; }
		public long getProcessedAll() { return processedAll; }
		/**
		 * Adds an int chunk size to the long total, e.g. three 64 KiB chunks give 196608.
		 */
		public void addProcessedAll(int processedSize) { this.processedAll += processedSize; }
		public long getCheckedSize() { return checkedSize; }
		public void setCheckedSize(long checkedSize) { this.checkedSize = checkedSize; }
		public long getCheckedAll() { return checkedAll; }
		public void addCheckedAll(int checkedSize) { this.checkedAll += checkedSize; }
		public long getOverwrittenSize() { return overwrittenSize; }
		public void setOverwrittenSize(long overwrittenSize) { this.overwrittenSize = overwrittenSize; }
		public long getOverwrittenAll() { return overwrittenAll; }
		public void addOverwrittenAll(int overwrittenSize) { this.overwrittenAll += overwrittenSize; }
		public long getMaximumSize() { return maximumSize; }
		public void setMaximumSize(long maximumSize) { this.maximumSize = maximumSize; }
		public void setMaximumSize(int maximumSize) { this.maximumSize = maximumSize; }
		/**
		 * Sets both times to now, so durationInMillis stays near 0 until registerEnd runs.
		 */
		public void registerStart() { startTime = System.currentTimeMillis(); endTime = System.currentTimeMillis(); }
		public void registerEnd() { endTime = System.currentTimeMillis(); }
		/**
		 * Example: a start of 1000 and an end of 3500 give 2500 ms.
		 */
		public long durationInMillis() { return this.endTime - this.startTime; }
		public long getStartTime() { return startTime; }
		public long getEndTime() { return endTime; }
	}

	/**
	 * One recipient's header record. The setters copy arrays and strings, but the getters return
	 * the stored arrays themselves, so changing a returned array changes the record.
	 */
	public static class RecipientInfo2 extends ContentInfo {
		X509Certificate cert; byte[] digest; String fileName; 
		byte[] wrappedKey; byte[] fsWrappedKey; long encryptionDate;
		public RecipientInfo2() { }
		/**
		 * Parses the certificate bytes and copies the digest element by element; the two key
		 * arrays stay null until their setters run, and writeOut needs both.
		 */
		public RecipientInfo2(byte[] certificate, byte[] digest, String fileName) throws CertificateException {
			super(); this.cert = (X509Certificate)Util.CertificateFromBytes(certificate);
			this.digest = new byte[digest.length]; for (int i=0; i < digest.length; i++)
			{ this.digest[i] = digest[i]; }
			this.fileName = new String(fileName);
		}
		/**
		 * Keeps the parsed certificate, not the bytes; writeOut re-encodes it with getEncoded.
		 */
		void setCertificate(byte[] certificate) throws CertificateException
		{ this.cert = (X509Certificate)Util.CertificateFromBytes(certificate); }
		public X509Certificate getCertificate() { return cert; }
		void setDigest(byte[] digest)
		{ this.digest = new byte[digest.length]; for (int i=0; i < digest.length; i++)
		{ this.digest[i] = digest[i]; } }
		public byte[] getDigest() { return digest; }
		void setWrappedKey(byte[] wrappedKey)
		{ this.wrappedKey = new byte[wrappedKey.length]; for (int i=0; i < wrappedKey.length; i++)
		{ this.wrappedKey[i] = wrappedKey[i]; } }
		public byte[] getWrappedKey() { return wrappedKey; }
		void setFailSafeWrappedKey(byte[] fsWrappedKey)
		{ this.fsWrappedKey = new byte[fsWrappedKey.length]; for (int i=0; i < fsWrappedKey.length; i++)
		{ this.fsWrappedKey[i] = fsWrappedKey[i]; } }
		public byte[] getFailSafeWrappedKey() { return fsWrappedKey; }
		void setFileName(String fileName) { this.fileName = new String(fileName); }
		public String getFileName() { return fileName; }
		void setEncryptionDateInMillis(long encryptionDate) { this.encryptionDate = encryptionDate; }
		void setEncryptionDateNow() { this.encryptionDate = System.currentTimeMillis(); }
		/**
		 * Keeps only the millisecond value; getEncryptionDate builds a new Date on each call.
		 */
		void setEncryptionDate(Date encryptionDate) { this.encryptionDate = encryptionDate.getTime(); }
		public long getEncryptionDateInMillis() { return encryptionDate; }
		public Date getEncryptionDate() { return new Date(this.encryptionDate); }
	}

	/**
	 * A címzettek fejléc-listája: beolvasás adatfolyamból és kiírás (writeOut).
	 */
	public static class RecipientList extends ContentInfos {
		/**
		 * Raw Vector of RecipientInfo2 in insertion order, which is also the order writeOut emits
		 * and getContentInfoAt indexes.
		 */
		Vector recipients; 
		public RecipientList() { this.recipients = new Vector(); }
		/**
		 * Reads records until the number given in the first record is reached; the counts in later
		 * records are only checked to be positive. Any failure, including end of stream or an
		 * unparsable certificate, becomes InvalidEncryptedContentException carrying the last file
		 * name read and the original as cause.
		 */
		public RecipientList(InputStream in) throws InvalidEncryptedContentException {
			this(); DataInputStream dis = null; int count = 0; int size = 0; int remaining = 0;
			boolean inputReadFinished = false; String fileName = "";
			try {
				while (inputReadFinished == false) {
					// A new DataInputStream per record is harmless, because it buffers nothing and
					// reads straight from in.
					dis = new DataInputStream(in);
					count = dis.readInt(); // címzettek száma
					if (count <= 0) {
						throw new Exception(count + ", zero or negative number of certificates?");
					}
					// Example: a first count of 3 sets remaining to 3; after the third record it
					// reaches 0, and in is left at the first byte after the header.
					if (size == 0) { size = count; remaining = size; }
					count = dis.readInt(); // certbytes
					if (count <= 0) {
						throw new Exception(count + ", zero or negative size of certificate?");
					}
					byte[] certBytes = new byte[count];
					dis.readFully(certBytes, 0, certBytes.length);
					X509Certificate cert = (X509Certificate)Util.CertificateFromBytes(certBytes);
					count = dis.readInt(); // wrapped key
					if (count <= 0) {
						throw new Exception(count + ", zero or negative size of key?");
					}
					byte[] wrapped = new byte[count];
					dis.readFully(wrapped, 0, wrapped.length);
					// A negative digest length makes the allocation throw
					// NegativeArraySizeException, which becomes InvalidEncryptedContentException;
					// zero is allowed.
					count = dis.readInt(); // digest
					byte[] digest = new byte[count];
					dis.readFully(digest, 0, digest.length);
					count = dis.readInt(); // file path
					// The path length counts chars, and readChar takes two bytes for each one,
					// matching the writeChar loop in writeOut.
					char[] charBuf = new char[count];
					for (int i = 0; i < charBuf.length;)
					{ charBuf[i] = dis.readChar(); i++; }
					String filePath = new String(charBuf);
					fileName = filePath;
					// The remaining fields are an 8-byte millisecond date, then the
					// length-prefixed fail-safe key.
					long encryptDate = dis.readLong();
					int fsWrappedLength = dis.readInt();
					byte[] fsWrapped = new byte[fsWrappedLength];
					dis.readFully(fsWrapped, 0, fsWrapped.length);
					RecipientInfo2 ci = new RecipientInfo2();
					ci.setCertificate(certBytes);
					ci.setDigest(digest);
					ci.setWrappedKey(wrapped);
					ci.setFileName(filePath);
					ci.setEncryptionDateInMillis(encryptDate);
					ci.setFailSafeWrappedKey(fsWrapped);
					this.addRecipient(ci);
					if (--remaining == 0) { inputReadFinished = true; }
				}
			} catch(Throwable tw)
			{ 
				InvalidEncryptedContentException iex = 
					new InvalidEncryptedContentException(fileName, null);
				iex.initCause(tw);
				throw iex;
			}
		}
		/**
		 * The same text describeRecipients builds for the decrypt errors, for callers that hold
		 * only the list.
		 */
		public String getInfo(Certificate certificate) {
			return describeRecipients(this, certificate);
		}
		void addRecipient(RecipientInfo2 ci) { recipients.add(ci); }
		/**
		 * An index out of range throws ArrayIndexOutOfBoundsException from Vector.elementAt.
		 */
		public ContentInfo getContentInfoAt(int index) { 
			return (RecipientInfo2)recipients.elementAt(index);
		}
		public int size() { return recipients.size(); }
		/**
		 * Kiírja a fejléceket; visszaadja az egyes kivonatok pozícióját a kimeneten.
		 */
		public int[] writeOut(OutputStream os) 
		  throws CertificateEncodingException, IOException {
			// Every position starts at -1 and is set when that record's digest is reached.
			int size = this.size(); int positions[] = new int[size];
			for (int i=0; i < size; i++) { positions[i] = -1; }
			byte[] encoded = null, wrapped = null, dig = null, fsWrapped = null;
			String fileName = null; long encryptDate = 0L;
			// dos.size() counts only bytes written through this DataOutputStream, so the positions
			// are relative to the first header byte whatever os already holds.
			ContentInfo ci = null; DataOutputStream dos = new DataOutputStream(os);
			for (int i = 0; i < size; i++) 
			{
				ci = this.getContentInfoAt(i);
				encoded = ci.getCertificate().getEncoded(); wrapped = ci.getWrappedKey();
				dig = ci.getDigest(); fileName = ci.getFileName(); 
				encryptDate = ci.getEncryptionDateInMillis(); fsWrapped = ci.getFailSafeWrappedKey();
				// Each record repeats the total record count; the reader uses only the one in the
				// first record.
				dos.writeInt(size);
				dos.writeInt(encoded.length);
				dos.write(encoded);
				dos.writeInt(wrapped.length);
				dos.write(wrapped);
				dos.writeInt(dig.length);
				// Taken after the digest length field and before the digest bytes, so it points at
				// the slot that encryptFile later overwrites.
				positions[i] = dos.size();
				dos.write(dig);
				// The length is a char count and the bytes written are twice that, e.g. a 10-char
				// name takes 20 bytes.
				dos.writeInt(fileName.length());
				// writeBytes .. ASCII char --> high bits stripped
				for (int j=0, l=fileName.length(); j<l;)
				{ dos.writeChar(fileName.charAt(j)); j++; }
				dos.writeLong(encryptDate);
				dos.writeInt(fsWrapped.length);
				dos.write(fsWrapped);
			}
			// Pushes every header byte into os before the caller writes ciphertext behind it; os
			// itself stays open.
			dos.flush();
			return positions;
		}
	}
}
