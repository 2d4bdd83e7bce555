/*
 * Encrypts and decrypts passwords with AES, generates random passwords, and offers a command-line
 * driver. An instance holds one secret key, either given directly or derived from a password by
 * GenerateKey. Its instance methods turn UTF-8 or Base64 text into byte-array streams and hand
 * them to the static Encrypt and Decrypt routines. Those routines try the JCE cipher first and
 * switch to the AESUtil engine if it rejects the key. Ciphertext from encrypt or encryptToBase64
 * is Base64 that decrypt or decodeBase64Decrypt read back with the same key. main picks a method
 * by name, prints its inputs and result, and for some methods decrypts its own output again as a
 * check.
 */
package hu.telvilia.cryptosigno.app.common.config;

import hu.telvilia.jce.provider.addendum.AESUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.ext.Base64Decoder;
import telvilia.ext.Base64Encoder;
import telvilia.util.UTIL_;
import telvilia.util.UTIL_Text;

public class DefaultPasswordHandler implements PasswordHandler {
	
	protected static Log LOGGER=LogFactory.getLog("hu.telvilia.cryptosigno.app.common.config.DefaultPasswordHandler");

	
	/**
	 * Filled once in the static block with the ASCII ranges '0'-'9', 'A'-'Z' and 'a'-'z', 62
	 * entries in that order; GenerateRandomPassword relies on the digits coming first.
	 */
	private static Vector POSSIBLE_PWD_CHARS=new Vector();
	private static Random RANDOM;
	static {
		int i;
		for (i=48; i<=57; i++) POSSIBLE_PWD_CHARS.addElement(new Character((char)i));
		for (i=65; i<=90; i++) POSSIBLE_PWD_CHARS.addElement(new Character((char)i));
		for (i=97; i<=122; i++) POSSIBLE_PWD_CHARS.addElement(new Character((char)i));
		RANDOM=new SecureRandom();
	}
	
	
	/**
	 * Key shared by every instance method, fixed at construction; the field names shadow their own
	 * types, so the type name alone refers to the field inside this class.
	 */
	private SecretKey SecretKey;

	private Base64Encoder Base64Encoder;
	private Base64Decoder Base64Decoder;

	
	/**
	 * Derives a 32-byte (256-bit) AES key from pwd; any failure, such as an empty pwd leaving
	 * GenerateKey no bytes to index, is wrapped in PasswordEncryptDecryptException before init
	 * runs.
	 */
	public DefaultPasswordHandler(char[] pwd) throws PasswordEncryptDecryptException {
		try {
			byte[] secretkeybytes=GenerateKey(pwd,256);
			SecretKey=new SecretKeySpec(secretkeybytes,0,secretkeybytes.length,"AES");
		} catch (Exception e) {
			throw new PasswordEncryptDecryptException(e);
		}
		init();
	}

	public DefaultPasswordHandler(SecretKey secretkey) {
		SecretKey=secretkey;
		init();
	}
	
	/**
	 * Both constructors must call this, since every encode and decode path uses these two objects.
	 */
	private void init() {
		Base64Encoder=new Base64Encoder();
		Base64Decoder=new Base64Decoder();
	}

	
	public String decrypt(String encryptedpassword) throws PasswordEncryptDecryptException {
		// When UTIL_.Empty reports the input empty, it comes back unchanged and no decryption is
		// tried; the other instance methods do the same.
		if (UTIL_.Empty(encryptedpassword)) return encryptedpassword;
		try {
			ByteArrayInputStream in=new ByteArrayInputStream(Base64Decoder.decodeBuffer(encryptedpassword));
			ByteArrayOutputStream out=new ByteArrayOutputStream();
			Decrypt(SecretKey,in,out);
			// The decrypted bytes are read as UTF-8, matching the UTF-8 encoding used in
			// encryptToBase64.
			return new String(out.toByteArray(),"UTF-8");
		} catch (Exception e) {
			throw new PasswordEncryptDecryptException(e);
		}
	}
	
	// the encrypted password is in Base64, as encrypt gives it
	public String decryptToBase64(String encryptedpassword) throws PasswordEncryptDecryptException {
		return decodeBase64DecryptToBase64(encryptedpassword);
	}

	// the ciphertext in Base64, so that decrypt can read it back
	public String encrypt(String clearpassword) throws PasswordEncryptDecryptException {
		return encryptToBase64(clearpassword);
	}

	public String encryptToBase64(String clearpassword) throws PasswordEncryptDecryptException {
		if (UTIL_.Empty(clearpassword)) return clearpassword;
		try {
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			// The password is encoded as UTF-8 bytes, so decrypt can rebuild the same text.
			baos.write(clearpassword.getBytes("UTF-8"));
			ByteArrayInputStream in=new ByteArrayInputStream(baos.toByteArray());
			ByteArrayOutputStream out=new ByteArrayOutputStream();
			Encrypt(SecretKey,in,out);
			return Base64Encoder.encodeBuffer(out.toByteArray());
		} catch (Exception e) {
			throw new PasswordEncryptDecryptException(e);
		}
	}

	
	// base64 -> encrypted -> base64
	public String decodeBase64EncryptToBase64(String base64encodedpassword) throws PasswordEncryptDecryptException {
		// Unlike encryptToBase64, the input is already Base64, so arbitrary binary data can be
		// encrypted, not just text.
		if (UTIL_.Empty(base64encodedpassword)) return base64encodedpassword;
		try {
			ByteArrayInputStream in=new ByteArrayInputStream(Base64Decoder.decodeBuffer(base64encodedpassword));
			ByteArrayOutputStream out=new ByteArrayOutputStream();
			Encrypt(SecretKey,in,out);
			return Base64Encoder.encodeBuffer(out.toByteArray());
		} catch (Exception e) {
			throw new PasswordEncryptDecryptException(e);
		}
	}
	
	// base64 -> decrypted -> base64
	public String decodeBase64DecryptToBase64(String base64encodedencryptedpassword) throws PasswordEncryptDecryptException {
		if (UTIL_.Empty(base64encodedencryptedpassword)) return base64encodedencryptedpassword;
		try {
			ByteArrayInputStream in=new ByteArrayInputStream(Base64Decoder.decodeBuffer(base64encodedencryptedpassword));
			ByteArrayOutputStream out=new ByteArrayOutputStream();
			Decrypt(SecretKey,in,out);
			return Base64Encoder.encodeBuffer(out.toByteArray());
		} catch (Exception e) {
			throw new PasswordEncryptDecryptException(e);
		}
	}
	
	// base64 -> encrypted -> base64 -> clear
	public String decodeBase64Decrypt(String base64encodedencryptedpassword) throws PasswordEncryptDecryptException {
		// Decrypts to Base64 and then decodes that, so the result is the clear text read as UTF-8.
		if (UTIL_.Empty(base64encodedencryptedpassword)) return base64encodedencryptedpassword;
		try {
			String s=decodeBase64DecryptToBase64(base64encodedencryptedpassword);
			return new String(Base64Decoder.decodeBuffer(s),"UTF-8");
		} catch (Exception e) {
			throw new PasswordEncryptDecryptException(e);
		}
	}

	
	// algorithm : AES [FIPS PUB 197]
	public static final void Encrypt(char[] password, InputStream in, OutputStream out) throws Exception {
		byte[] secretkeybytes=GenerateKey(password,256);
		SecretKey secretkey=new SecretKeySpec(secretkeybytes,0,secretkeybytes.length,"AES");
		Encrypt(secretkey,in,out);
	}
	
	// algorithm : AES [FIPS PUB 197]
	public static final void Encrypt(SecretKey secretkey, InputStream in, OutputStream out) throws Exception {
		// Set only when the JCE reports InvalidKeyException; any other exception leaves this
		// method.
		boolean retry=false;
		
		try {
		
			// No mode or padding is named, so the provider's defaults for "AES" apply; Decrypt
			// asks for the same string, so both directions agree.
			Cipher cipher=Cipher.getInstance("AES");
			
			// init throws InvalidKeyException before anything is read from in, so the fallback
			// below still sees the whole input.
			cipher.init(Cipher.ENCRYPT_MODE,secretkey);
			CipherOutputStream cos=new CipherOutputStream(out,cipher);
			
			byte[] buffer=new byte[16*1024];
			
			int bytesread=0;
			while ((bytesread=in.read(buffer))!=-1) 
				cos.write(buffer,0,bytesread);
			cos.flush();
			
			// close, not flush, makes the cipher finish and write its last padded block; it also
			// closes out.
			cos.close();

		} catch (InvalidKeyException e) {
			retry=true;
			if (LOGGER.isDebugEnabled())
				LOGGER.debug("Got "+e.getClass().getName()+": "+e.getMessage()+" in "+DefaultPasswordHandler.class.getSimpleName()+".Decrypt");
		}
		
		// fall back to the lightweight AES engine when the JCE rejects the key
		if (retry) {
			if (LOGGER.isDebugEnabled())
				LOGGER.debug("Encrypting with ultra light weight AES engine ...");
			// The fallback gets the raw key bytes from getEncoded and the same, still unread
			// streams.
			AESUtil.Encrypt(secretkey.getEncoded(),in,out);
			if (LOGGER.isDebugEnabled())
				LOGGER.debug("Encrypting with ultra light weight AES engine OK.");
		}
		
	}
	
	
	// algorithm : AES [FIPS PUB 197]
	public static final void Decrypt(char[] password, InputStream in, OutputStream out) throws Exception {
		byte[] secretkeybytes=GenerateKey(password,256);
		SecretKey secretkey=new SecretKeySpec(secretkeybytes,0,secretkeybytes.length,"AES");
		Decrypt(secretkey,in,out);
	}
		
	// algorithm : AES [FIPS PUB 197]
	public static final void Decrypt(SecretKey secretkey, InputStream in, OutputStream out) throws Exception {
		boolean retry=false;
		
		
		try {
			
			Cipher cipher=Cipher.getInstance("AES");
			
			cipher.init(Cipher.DECRYPT_MODE,secretkey);
			// Reading through the stream decrypts as it goes, and the final block is only released
			// once the input ends.
			CipherInputStream cis=new CipherInputStream(in,cipher);
			
			byte[] buffer=new byte[16*1024];

			int bytesread=0;
			while ((bytesread=cis.read(buffer))!=-1) 
				out.write(buffer,0,bytesread);
			// Closing the cipher stream also closes in; out is flushed afterwards so all plain
			// bytes have been written.
			cis.close();
			out.flush();
			
		} catch (InvalidKeyException e) {
			retry=true;
			if (LOGGER.isDebugEnabled())
				LOGGER.debug("Got "+e.getClass().getName()+": "+e.getMessage()+" in "+DefaultPasswordHandler.class.getSimpleName()+".Decrypt");
		}
		
		
		// fall back to the lightweight AES engine when the JCE rejects the key
		if (retry) {
			if (LOGGER.isDebugEnabled())
				LOGGER.debug("Decrypting with ultra light weight AES engine ...");
			// As in Encrypt, the exception comes from init, so in has not been read yet.
			AESUtil.Decrypt(secretkey.getEncoded(),in,out);
			if (LOGGER.isDebugEnabled())
				LOGGER.debug("Decrypting with ultra light weight AES engine OK.");
		}

	}
	
	
	// repeats the UTF-8 bytes of the password until the key length is filled
	public static byte[] GenerateKey(char[] pwd, int keylen) throws IOException {
		String password=new String(pwd);
		byte[] buff=password.getBytes("UTF-8");
		// Rounds bits up to whole bytes: keylen 256 gives (256+7)/8 = 32 bytes.
		int strength=(keylen + 7) / 8;
		byte[] secretkey=new byte[strength];
		// The password bytes repeat in a cycle: for "abc" the key is a,b,c,a,b,c,... until 32
		// bytes; a character outside ASCII gives several UTF-8 bytes.
		for (int i=0, j=0; i < strength; i++) {
			secretkey[i]=buff[j];
			if (j == buff.length - 1) j=0;
			else j++;
		}
		return secretkey;
	}
	

	public static char[] GenerateRandomPassword() {
		// Default length is 40 characters, alphanumeric.
		return GenerateRandomPassword(40);
	}

	public static char[] GenerateRandomPassword(int length) {
		return GenerateRandomPassword(length,length);
	}
	
	public static char[] GenerateRandomPassword(int minlength, int maxlength) {
		return GenerateRandomPassword(minlength,maxlength,true);
	}
	
	
	/**
	 * Picks each character with SecureRandom; when alfanumeric is false only the first 10 entries,
	 * the digits, can be picked.
	 */
	public static char[] GenerateRandomPassword(int minlength, int maxlength, boolean alfanumeric) {
		
		int length=minlength;
		// The length is chosen uniformly from minlength to maxlength inclusive: min 8 and max 12
		// gives 8 + nextInt(5), that is 8 to 12.
		if (minlength!=maxlength) length=minlength + RANDOM.nextInt(maxlength - minlength + 1);

		int size=POSSIBLE_PWD_CHARS.size();
		if (!alfanumeric) size=10;
		char[] pwd=new char[length];
		for (int i=0; i < length; i++) {
			int index=RANDOM.nextInt(size);
			Character character=(Character) POSSIBLE_PWD_CHARS.elementAt(index);
			pwd[i]=character.charValue();
		}

		return pwd;
	}
	

	
	/**
	 * Command-line driver: each argument is parsed into the hash by
	 * UTIL_Text.PutToHashFromParamLine, and "methodname" selects what to run.
	 */
	public static void main(String[] args) {
		StringBuffer sb=new StringBuffer();
		
		try {
		
			Hashtable hash=new Hashtable();
			for (int i=0; i<args.length; i++)
		 		UTIL_Text.PutToHashFromParamLine(hash,args[i]);
			String methodname=(String) hash.get("methodname");
			String pwd=(String) hash.get("pwd");
			if (UTIL_.Empty(methodname)) throw new IllegalArgumentException("missing 'methodname' argument");
			boolean istaticmethod=false;
			// A name whose first character equals its uppercase form counts as static, so
			// "GenerateRandomPassword" runs without a 'pwd' argument.
			if (UTIL_.Left(methodname,1).equals(UTIL_.Left(methodname.toUpperCase(),1)) ) istaticmethod=true;
			DefaultPasswordHandler dph=null;
			if (!istaticmethod && UTIL_.Empty(pwd)) throw new IllegalArgumentException("missing 'pwd' argument");
			// Instance methods need a handler keyed from 'pwd'; for static names dph stays null.
			if (!istaticmethod) dph=new DefaultPasswordHandler(pwd.toCharArray());
			sb.setLength(0);
			sb.append("\n");
			sb.append("Input:"); sb.append("\n");
			sb.append("-----"); sb.append("\n");
			Enumeration enumeration=hash.keys();
			while (enumeration.hasMoreElements()) {
				String key=(String) enumeration.nextElement();
				String value=(String) hash.get(key);
				sb.append("\t"); sb.append(key); sb.append(" = "); sb.append(value); sb.append("\n");
			}
			sb.append("\n");
			System.out.println(sb.toString());
			String output=null;
			String recheck=null; String recheckmethodname=null;
			// A name that no branch matches leaves output null, and "null" is printed as the
			// result.
			if (methodname.equals("GenerateRandomPassword")) {
				String length=(String) hash.get("length");
				String minlength=(String) hash.get("minlength");
				String maxlength=(String) hash.get("maxlength");
				String alfanumeric=(String) hash.get("alfanumeric");
				// Branch order decides: with no lengths the default of 40 is used; minlength and
				// maxlength take precedence over length when both are given.
				if ( UTIL_.Empty(length) && UTIL_.Empty(minlength) && UTIL_.Empty(maxlength) ) {
					output=new String(DefaultPasswordHandler.GenerateRandomPassword());
				} else if ( !UTIL_.Empty(minlength) && !UTIL_.Empty(maxlength) && !UTIL_.Empty(alfanumeric) ) {
					int minlength_=0;
					int maxlength_=0;
					try { minlength_=Integer.parseInt(minlength);
					} catch (NumberFormatException nfes) { throw new IllegalArgumentException("bad 'minlength' argument: "+minlength); }
					try { maxlength_=Integer.parseInt(maxlength);
					} catch (NumberFormatException nfel) { throw new IllegalArgumentException("bad 'maxlength' argument: "+maxlength); }
					boolean alfanumeric_=true;
					// Only "false", in any case, turns alphanumeric off; any other value keeps
					// letters and digits.
					if ("false".equalsIgnoreCase(alfanumeric)) alfanumeric_=false;
					output=new String(DefaultPasswordHandler.GenerateRandomPassword(minlength_, maxlength_, alfanumeric_));
				} else if ( !UTIL_.Empty(minlength) && !UTIL_.Empty(maxlength) ) {
					int minlength_=0;
					int maxlength_=0;
					try { minlength_=Integer.parseInt(minlength);
					} catch (NumberFormatException nfes) { throw new IllegalArgumentException("bad 'minlength' argument: "+minlength); }
					try { maxlength_=Integer.parseInt(maxlength);
					} catch (NumberFormatException nfel) { throw new IllegalArgumentException("bad 'maxlength' argument: "+maxlength); }
					output=new String(DefaultPasswordHandler.GenerateRandomPassword(minlength_, maxlength_));
				} else if (!UTIL_.Empty(length)) {
					int length_=0;
					try { length_=Integer.parseInt(length);
					} catch (NumberFormatException nfel) { throw new NumberFormatException("bad 'length' argument: "+length); }
					output=new String(DefaultPasswordHandler.GenerateRandomPassword(length_));
				} else {
					throw new IllegalArgumentException("invalid argument(s) for calling '"+methodname+"' method");
				}
			} else if (methodname.equals("encrypt")) {
				String clearpassword=(String) hash.get("clearpassword");
				if (UTIL_.Empty(clearpassword)) throw new IllegalArgumentException("invalid argument(s) for calling '"+methodname+"' method");
				output=dph.encrypt(clearpassword);
			} else if (methodname.equals("decrypt")) {
				String encryptedpassword=(String) hash.get("encryptedpassword");
				if (UTIL_.Empty(encryptedpassword)) throw new IllegalArgumentException("invalid argument(s) for calling '"+methodname+"' method");
				output=dph.decrypt(encryptedpassword);
			} else if (methodname.equals("encryptToBase64")) {
				String clearpassword=(String) hash.get("clearpassword");
				if (UTIL_.Empty(clearpassword)) throw new IllegalArgumentException("invalid argument(s) for calling '"+methodname+"' method");
				output=dph.encryptToBase64(clearpassword);
				// Decrypts the fresh output again with the same key, to show that the round trip
				// gives back the clear password.
				recheck=dph.decodeBase64Decrypt(output);
				recheckmethodname="decodeBase64Decrypt";
			} else if (methodname.equals("decodeBase64Decrypt")) {
				String base64encodedencryptedpassword=(String) hash.get("base64encodedencryptedpassword");
				if (UTIL_.Empty(base64encodedencryptedpassword)) throw new IllegalArgumentException("invalid argument(s) for calling '"+methodname+"' method");
				output=dph.decodeBase64Decrypt(base64encodedencryptedpassword);
			} else if (methodname.equals("decodeBase64EncryptToBase64")) {
				String base64encodedpassword=(String) hash.get("base64encodedpassword");
				if (UTIL_.Empty(base64encodedpassword)) throw new IllegalArgumentException("invalid argument(s) for calling '"+methodname+"' method");
				output=dph.decodeBase64EncryptToBase64(base64encodedpassword);
				String s=dph.decodeBase64DecryptToBase64(output);
				// Decrypts the new ciphertext and decodes the Base64, showing the original input
				// bytes as text in the platform charset.
				recheck=new String(dph.Base64Decoder.decodeBuffer(s));
			} else if (methodname.equals("decodeBase64DecryptToBase64")) {
				String base64encodedencryptedpassword=(String) hash.get("base64encodedencryptedpassword");
				if (UTIL_.Empty(base64encodedencryptedpassword)) throw new IllegalArgumentException("invalid argument(s) for calling '"+methodname+"' method");
				output=dph.decodeBase64DecryptToBase64(base64encodedencryptedpassword);
				recheck=new String(dph.Base64Decoder.decodeBuffer(output));
			}
			sb.setLength(0);
			sb.append("Output:"); sb.append("\n");
			sb.append("------"); sb.append("\n"); sb.append("\t"); sb.append(output); sb.append("\n");
			System.out.println(sb.toString());
			if (recheck!=null) {
				sb.setLength(0);
				sb.append("\n");
				sb.append("Recheck:"); if (recheckmethodname!=null) { sb.append(" "); sb.append(recheckmethodname); } sb.append("\n");
				sb.append("-------"); sb.append("\n"); sb.append("\t"); sb.append(recheck); sb.append("\n");
				System.out.println(sb.toString());
			}
	
		} catch (Throwable t) {
			// Argument errors are printed as plain messages; anything else goes to
			// UTIL_.RunExcOrErr.
			if (t instanceof IllegalArgumentException) {
				sb.setLength(0);
				sb.append("\n");
				sb.append("Error:"); sb.append("\n");
				sb.append("------"); sb.append("\n"); sb.append("\t"); sb.append(t.getMessage());
				System.out.println(sb.toString());
			} else
				UTIL_.RunExcOrErr(t);
		}
		
		// Reached after normal output and after a printed argument error, so both end the JVM with
		// status 0.
		System.exit(0);
	}
	

}
