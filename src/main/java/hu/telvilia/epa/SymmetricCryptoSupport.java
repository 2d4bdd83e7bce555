/*
 * Encrypts and decrypts streams with AES and produces key material for them. A password becomes a
 * key by repeating its UTF-8 bytes cyclically up to the key length. A certificate becomes a key by
 * reading bytes from its encoding at an offset that GenerateNumber picks at random; the caller
 * must keep that offset to derive the same key again. Random passwords draw from a shared
 * 62-character table and a shared SecureRandom, both filled by the static initializer.
 */
package hu.telvilia.epa;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Random;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class SymmetricCryptoSupport
{
  /**
   * Holds the 62 characters 0-9, A-Z and a-z, in that order, used by GenerateRandomPassword.
   */
  private static Vector POSSIBLE_PWD_CHARS;
  private static Random RANDOM;

  static
  {
    POSSIBLE_PWD_CHARS = new Vector();
    int i;
    for (i = 48; i <= 57; i++)// 0-9
    {
      POSSIBLE_PWD_CHARS.addElement(new Character((char)i));
    }
    for (i = 65; i <= 90; i++)// A-Z
    {
      POSSIBLE_PWD_CHARS.addElement(new Character((char)i));
    }
    for (i = 97; i <= 122; i++)// a-z
    {
      POSSIBLE_PWD_CHARS.addElement(new Character((char)i));
    }
    RANDOM = new SecureRandom();
  }    // static initializer

  public final static void Encrypt
    (char[] password, InputStream in, OutputStream out)
    throws Exception
  {
    // Decrypt derives the key the same way, so the same password yields the same 32-byte key in
    // both directions.
    byte[] secretkeybytes = GenerateKey(password, 256);
    SecretKey secretkey = new SecretKeySpec
      (secretkeybytes, 0, secretkeybytes.length, "AES");
    Encrypt(secretkey, in, out);
  }

  public final static void Encrypt
    (SecretKey secretkey, InputStream in, OutputStream out)
    throws Exception
  {
    Cipher cipher = Cipher.getInstance("AES");
    cipher.init(Cipher.ENCRYPT_MODE, secretkey);
    CipherOutputStream cos = new CipherOutputStream(out, cipher);
    byte[] buffer = new byte[16384];
    int bytesread = 0;
    while ( (bytesread = in.read(buffer)) != -1)
    {
      cos.write(buffer, 0, bytesread);
    }    // while
    cos.flush();
    // Closing writes the cipher's final block and also closes out, so the caller cannot write more
    // to out afterwards.
    cos.close();
  }

  public final static void Decrypt
    (char[] password, InputStream in, OutputStream out)
    throws Exception
  {
    byte[] secretkeybytes = GenerateKey(password, 256);
    SecretKey secretkey = new SecretKeySpec
      (secretkeybytes, 0, secretkeybytes.length, "AES");
    Decrypt(secretkey, in, out);
  }

  public final static void Decrypt
    (SecretKey secretkey, InputStream in, OutputStream out)
    throws Exception
  {
    Cipher cipher = Cipher.getInstance("AES");
    cipher.init(Cipher.DECRYPT_MODE, secretkey);
    CipherInputStream cis = new CipherInputStream(in, cipher);
    byte[] buffer = new byte[16384];
    int bytesread = 0;
    while ( (bytesread = cis.read(buffer)) != -1)
    {
      out.write(buffer, 0, bytesread);
    }    // while
    // Closes in as well; out is left open and unflushed for the caller.
    cis.close();
  }    // Decrypt

  public static byte[] GenerateKey(char[] pwd, int keylen)
    throws IOException
  {
    String password = new String(pwd);
    byte[] buff = password.getBytes("UTF-8");
    if (buff.length == 0)
    {
      throw new IOException("Password is empty");
    }
    // Rounds bits up to whole bytes: 256 gives 32, and 250 also gives 32.
    int strength = (keylen+7)/8;
    byte[] secretkey = new byte[strength];
    // repeat the password bytes cyclically up to the key length
    int j = 0;
    // Example: password "abc" and 32 key bytes give ten copies of abc followed by a and b.
    for (int i=0; i<strength; i++)
    {
      secretkey[i] = buff[j];
      if (j == (buff.length-1))
      {
        j = 0;
      }
      else
      {
        j++;
      }
    }
    return secretkey;
  }

  public static char[] GenerateRandomPassword()
  {
    return GenerateRandomPassword(40);
  }

  public static char[] GenerateRandomPassword(int length)
  {
    return GenerateRandomPassword(length, length);
  }

  public static char[] GenerateRandomPassword(int minlength, int maxlength)
  {
    int length = minlength;
    if (minlength != maxlength)
    {
      // Picks a length in the inclusive range: min 8 and max 12 make nextInt(5) return 0 to 4, so
      // the password has 8 to 12 characters.
      length = minlength + RANDOM.nextInt(maxlength-minlength+1);
    }
    int size = POSSIBLE_PWD_CHARS.size();
    char[] pwd = new char[length];
    for (int i=0; i<length; i++)
    {
      int index = RANDOM.nextInt(size);
      Character character = (Character)POSSIBLE_PWD_CHARS.elementAt(index);
      pwd[i] = character.charValue();
    }
    return pwd;
  }

  public static int GenerateNumber
    (X509Certificate certificate)
    throws CertificateEncodingException
  {
    byte[] bytes = certificate.getEncoded();
    int minlength = 48;
    int maxlength = bytes.length-256;
    // Yields an offset from 48 to bytes.length-257, so the 256-byte window that GenerateKey reads
    // stays inside the encoding. An encoding of 304 bytes or fewer makes the bound non-positive,
    // and nextInt then throws IllegalArgumentException.
    int number = minlength + RANDOM.nextInt(maxlength-minlength);
    return number;
  }

  public static byte[] GenerateKey
    (X509Certificate certificate, int number)
    throws CertificateEncodingException
  {
    int keylen = 256;   // fix 32 byte
    byte[] bytes = certificate.getEncoded();
    byte[] buff = new byte[256];
    int i;
    for (i=0; i<256; i++)
    {
      // Throws ArrayIndexOutOfBoundsException if number+255 runs past the end of the encoding.
      buff[i] = bytes[number + i];
    }
    int strength = (keylen+7)/8;
    byte[] secretkeybytes = new byte[strength];
    int j = 0;
    // With 32 output bytes and a 256-byte buffer, j never wraps, so the key is encoded bytes
    // number to number+31.
    for (i=0; i<strength; i++)
    {
      secretkeybytes[i] = buff[j];
      if (j == (buff.length-1))
      {
        j = 0;
      }
      else
      {
        j++;
      }
    }
    return secretkeybytes;
  }    // GenerateKey

}
