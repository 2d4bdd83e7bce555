package telvilia.bale.pkcs11.crypto.signatures;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

import telvilia.bale.pkcs11.bridge.Mechanism;
import telvilia.bale.pkcs11.bridge.TokenException;
import telvilia.bale.pkcs11.bridge.api.PKCS11Exception;
import telvilia.bale.pkcs11.crypto.Pkcs11ProviderException;

/**
 * This class stores the signature input in a buffer until calling the 
 * sign/verify methods. The buffered input is passed to the token.
 */

public abstract class Pkcs11BufferedSignature extends Pkcs11Signature
{
  /**
   * Holds all update data since the last init; the token sees it only as one whole message in sign
   * or verify.
   */
  protected ByteArrayOutputStream buffer;


  /**
   * Empty constructor.
   * 
   */
  protected Pkcs11BufferedSignature()
  {
    // Buffer initialisieren
    buffer = new ByteArrayOutputStream(64);
  }


  /**
   * Implement abstract method.
   * 
   * @see Pkcs11Signature#getMechanism()
   */
  protected abstract Mechanism getMechanism();


  /**
   * @see telvilia.bale.pkcs11.crypto.signatures.Pkcs11Signature#initPrivateKey(java.security.PrivateKey)
   */
  protected void initPrivateKey(PrivateKey privateKey)
    throws InvalidKeyException
  {
    // The buffer is cleared here and in initPublicKey, only after the superclass init
    // succeeded, and after each sign or verify.
    super.initPrivateKey(privateKey);
    
    // clear the buffer
    buffer.reset();
  }


  /**
   * @see telvilia.bale.pkcs11.crypto.signatures.Pkcs11Signature#initPublicKey(java.security.PublicKey)
   */
  protected void initPublicKey(PublicKey publicKey)
    throws InvalidKeyException
  {
    super.initPublicKey(publicKey);
    
    // clear the buffer
    buffer.reset();
  }


  /**
   * Sign all the data in the buffer and return the result as a byte array.
   * 
   * @see java.security.SignatureSpi#engineSign()
   */
  protected byte[] sign() throws SignatureException
  {
    byte[] signature = null;
    
    if (state != STATE_SIGN) 
    {
      throw new SignatureException("Signature object not in sign state");
    }
    
    if(!initialized)
    {
      throw new SignatureException("Signature object is not initialzed");
    }
    
    // After a finished operation the object re-inits with the same key, so it can be reused
    // without a new initSign.
    if(!operationActive)
    {
      try
      {
        initOperation();
      }
      catch(InvalidKeyException ike)
      {
        throw new Pkcs11ProviderException("Unable to reinitialize PKCS#11 signature for next operation: "+ike.toString());
      }
    }
    // The buffer is cleared after signing, so the next signature covers only new update data.
    try
    {
      // assume session is already initialized
      signature = session.sign( buffer.toByteArray() );
      // set operation not active so a new update/final call must call
      // initSign/Verify before do the job
      operationActive = false;
    }
    catch (TokenException pe)
    {
      throw new SignatureException(pe.toString());
    }
    finally
    {
      buffer.reset();
      releaseSession();
    }
    
    return signature;
  }
  
  
  /**
   * Update the signature with the plaintext data in the in buffer 
   * of <code>len</code> bytes starting at <code>offset</code>.
   * 
   * @see java.security.SignatureSpi#engineUpdate(byte[], int, int)
   */
  protected void update(byte[] data, int offset, int length) throws SignatureException
  {
    if(!initialized)
    {
      throw new SignatureException("Signature object is not initialzed");
    }
    // This overrides the streaming update, so nothing reaches the token here;
    // ByteArrayOutputStream rejects an offset/length out of range.
    buffer.write(data, offset, length);
  }

  
  /**
   * Verify the passed-in <code>signature</code>.
   * 
   * @see java.security.SignatureSpi#engineVerify(byte[])
   */
  protected boolean verify(byte[] signature)
    throws SignatureException
  {
    if (state != STATE_VERIFY) 
    {
      throw new SignatureException("Signature object is not in verify state");
    }
    
    if(!initialized)
    {
      throw new SignatureException("Signature object is not initialzed");
    }
    
    if(!operationActive)
    {
      try
      {
        initOperation();
      }
      catch(InvalidKeyException ike)
      {
        throw new Pkcs11ProviderException("Unable to reinitialize PKCS#11 signature for next operation: "+ike.toString());
      }
    }
    try
    {
      // the session is already opened and initialized by initOperation
      byte[] s = buffer.toByteArray();
      // This is a single-part verify over the whole buffer, so no verifyUpdate call precedes it.
      session.verify( s, signature);
      
      // set operation not active so a new update/final call must call
      // initSign/Verify before do the job
      operationActive = false;
    }
    catch(PKCS11Exception le)
    {
      // 192 = CKR_SIGNATURE_INVALID
      if(le.getErrorCode()==192L)
      {
        // set operation not active so a new update/final call must call
        // initSign/Verify before do the job
        operationActive = false;
        // Signatur ist nicht korrekt!
        return false;
      }
      else
      {
        // Another PKCS#11 error
        throw new SignatureException(le.toString());
      }
    }
    catch(TokenException le)
    {
      // Another PKCS#11 error
      throw new SignatureException(le.toString());
    }
    finally
    {
      // On a token error other than signature invalid, operationActive is still true, so the
      // session is closed rather than disposed.
      buffer.reset();
      releaseSession();
    }
    // Reached only when session.verify returned without an exception.
    return true;
  }
  
  
}
