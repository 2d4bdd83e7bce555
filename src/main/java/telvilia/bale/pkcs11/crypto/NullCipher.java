package telvilia.bale.pkcs11.crypto;

import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/** 
 * SPI implementation to path-trough transformation 
 */
public class NullCipher extends CipherSpi implements Pkcs11Engine
{
  /**
   * Finishes a multi-part transformation (encryption or decryption) without any buffering.
   * @param input the input buffer
   * @param inputOffset the offset in input where the input starts 
   * @param inputLen the input length   
   * 
   * @return the new buffer with the input content
   */
  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws BadPaddingException,IllegalBlockSizeException
  {
    // The result is a plain copy. Nothing is buffered between calls, because update already
    // returns all of its input.
    if(input==null)
      throw new NullPointerException("null input");
    // Only the upper bound is checked here. A negative length fails at allocation, and a negative
    // offset fails in arraycopy.
    if((inputOffset+inputLen)>input.length)
      throw new IllegalArgumentException("Bad arguments: must be (inputOffset+inputLength)<=input.length)");
    byte[] output=new byte[inputLen];
    // copy
    System.arraycopy(input,inputOffset,output,0,inputLen);
    return(output);
  }
  /**
   * Finishes a multi-part transformation (encryption or decryption) without any buffering.
   * @param input the input buffer
   * @param inputOffset the offset in input where the input starts 
   * @param inputLen the input length
   * @param output the buffer for the result
   * @param outputOffset the offset in output where the result is stored    
   * 
   * @return the number of bytes in output
   */
  protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException
  {
    if(input==null)
      throw new NullPointerException("null input");
    if(output==null)
      throw new NullPointerException("null output");
    if((inputOffset+inputLen)>input.length)
      throw new IllegalArgumentException("Bad arguments: must be (inputOffset+inputLength)<=input.length)");
    // Room is counted from outputOffset to the end. With output length 16 and offset 10, at most 6
    // input bytes fit.
    if((output.length-outputOffset)<inputLen)
      throw new ShortBufferException("Output is not enough big");
    // copy
    System.arraycopy(input,inputOffset,output,outputOffset,inputLen);
    return(inputLen);
  }
  /**
   * Returns the block size (in bytes).
   *    
   * @return 1
   */
  protected int engineGetBlockSize()
  {
    // Block size 1 means any input length is accepted and no padding is added.
    return(1);
  }
  /**
   * Returns the (re)initialization vector in a new buffer.
   * @return null
   */
  protected byte[] engineGetIV()
  {
    return(null);
  }
  /**
   * Returns the key size of the given key object.
   
   * @return -1
   */
  protected int engineGetKeySize(Key key)
  {
    // The key is never used, so no size is reported.
    return(-1);
  }
  /**
   * Returns the length in bytes that an output buffer would need to be in order to hold the result of the next update or doFinal operation, given the input length inputLen (in bytes).
   * @param inputLen the input length (in bytes)
   * 
   * @return inputLen
   */
  protected int engineGetOutputSize(int inputLen)
  {
    // Output length always equals input length, since there is no padding or buffering.
    return(inputLen);
  }
  /**
   * Returns the parameters used with this cipher.
   * 
   * @return null
   */
  protected AlgorithmParameters engineGetParameters()
  {
    return(null);
  }
  /**
   * Initializes this cipher with a key, a set of algorithm parameters, and a source of randomness.
   *
   * @param opmode the operation mode of this cipher (this is one of the following: ENCRYPT_MODE, DECRYPT_MODE, WRAP_MODE or UNWRAP_MODE)
   * @param key the encryption key
   * @param params the algorithm parameters
   * @param random the source of randomness   
   * 
   */
  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
  {
    // Mode, key, parameters and randomness are all ignored, so every mode copies data unchanged.
    return;
  }
  /**
   * Initializes this cipher with a key and a source of randomness.
   * 
   * @param opmode the operation mode of this cipher (this is one of the following: ENCRYPT_MODE, DECRYPT_MODE, WRAP_MODE or UNWRAP_MODE)
   * @param key the encryption key
   * @param random the source of randomness   
   * 
   */
  protected void engineInit(int opmode, Key key, SecureRandom random)
  {
    return;
  }
  /**
   * Initializes this cipher with a key, a set of algorithm parameters, and a source of randomness.
   *
   * @param opmode the operation mode of this cipher (this is one of the following: ENCRYPT_MODE, DECRYPT_MODE, WRAP_MODE or UNWRAP_MODE)
   * @param key the encryption key
   * @param params the algorithm parameters
   * @param random the source of randomness   
   */
  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
  {
    return;
  }
  /**
   * Sets the mode of this cipher. 
   *
   * @param mode the mode
   */
  protected void engineSetMode(String mode)
  {
    return;
  }
  /**
   * Sets the padding mechanism of this cipher.
   *
   * @param padding the padding
   */
  protected void engineSetPadding(String padding)
  {
    return;
  }
  /**
   * Unwrap a previously wrapped key.
   *
   * @param wrappedKey the wrapped key
   * @param wrappedKeyAlgorithm the algorithm associated with wrapped key
   * @param wrappedKeyType the type of the wrapped key (this is one of the following: Cipher.PUBLIC_KEY, Cipher.SECRET_KEY, or Cipher.PRIVATE_KEY)
   */
  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
  {
    if(wrappedKey==null)
      throw new NullPointerException("null wrappedKey");
    // The bytes come back as a secret key with algorithm "RAW", whatever the requested algorithm
    // or key type. SecretKeySpec rejects an empty array with IllegalArgumentException.
    return(new SecretKeySpec(wrappedKey,"RAW"));
  }
  /** always supported */
  public boolean isSupportedBy(TokenManager token)
  {
    // No token features are needed, so every token manager reports support.
    return(true);
  }
  /**
   * Continues a multi-part transformation (encryption or decryption) without any buffering.
   *
   * @param input the input buffer
   * @param inputOffset the offset in input where the input starts 
   * @param inputLength the input length
   *    
   * @return the result in a new buffer
   */
  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLength)
  {
    if(input==null)
      throw new NullPointerException("null input");
    if((inputOffset+inputLength)>input.length)
      throw new IllegalArgumentException("Bad arguments: must be (inputOffset+inputLength)<=input.length)");
    byte[] output=new byte[inputLength];
    // copy
    System.arraycopy(input,inputOffset,output,0,inputLength);
    return(output);
  }
  /**
   * Continues a multi-part transformation (encryption or decryption) without any buffering.
   *
   * @param input the input buffer
   * @param inputOffset the offset in input where the input starts 
   * @param inputLength the input length
   * @param output the buffer for the result
   * @param outputOffset the offset in output where the result is stored
   *    
   * @return the number of bytes in output
   */
  protected int engineUpdate(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) throws ShortBufferException
  {
    // Same checks and copy as the five-argument engineDoFinal.
    if(input==null)
      throw new NullPointerException("null input");
    if(output==null)
      throw new NullPointerException("null input");
    if((inputOffset+inputLength)>input.length)
      throw new IllegalArgumentException("Bad arguments: must be (inputOffset+inputLength)<=input.length)");
    if((output.length-outputOffset)<inputLength)
      throw new ShortBufferException("Output is not enough big");
    // copy
    System.arraycopy(input,inputOffset,output,outputOffset,inputLength);
    return(inputLength);    
  }
  /**
   * Wrap a key.
   *
   * @param key the key to be wrapped.
   *
   * @return the wrapped key.
   */
  protected byte[] engineWrap(Key key)
      throws InvalidKeyException,
      IllegalBlockSizeException
  {
    if(key==null)
      throw new NullPointerException("null key");
    // Wrapping returns the key's own encoding unchanged. Keys without an encoding give null.
    return(key.getEncoded());
  }
}
