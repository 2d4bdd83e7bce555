package telvilia.bale.pkcs11.crypto.signatures;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;

import telvilia.bale.pkcs11.bridge.Mechanism;
import telvilia.bale.pkcs11.bridge.MechanismInfo;
import telvilia.bale.pkcs11.bridge.Session;
import telvilia.bale.pkcs11.bridge.TokenException;
import telvilia.bale.pkcs11.bridge.api.PKCS11Exception;
import telvilia.bale.pkcs11.crypto.DelegationManager;
import telvilia.bale.pkcs11.crypto.Pkcs11Engine;
import telvilia.bale.pkcs11.crypto.Pkcs11Provider;
import telvilia.bale.pkcs11.crypto.Pkcs11ProviderException;
import telvilia.bale.pkcs11.crypto.TokenManager;
import telvilia.bale.pkcs11.crypto.keys.Pkcs11Key;
import telvilia.bale.pkcs11.crypto.keys.Pkcs11PrivateKey;
import telvilia.bale.pkcs11.crypto.keys.Pkcs11PublicKey;

/**
 * PKCS#11 implementation for signatures. This base class 
 * implements the initialisation methods and the base of the 
 * signature logic. Keys of other providers are delegated to a
 * software signature.
 * 
 */

public abstract class Pkcs11Signature extends SignatureSpi implements Pkcs11Engine
{
  /**
   * State 0, before any init, fails both the sign and the verify state checks.
   */
  protected static final int STATE_SIGN = 1;
  protected static final int STATE_VERIFY = 2;
  protected Session session;
  protected TokenManager tokenManager;
  protected Pkcs11PublicKey publicKey;
  protected Pkcs11PrivateKey privateKey;
  protected int state;
  protected boolean initialized;
  /**
   * True between a successful signInit/verifyInit and the final call; releaseSession uses it to
   * choose closeSession or disposeSession.
   */
  protected boolean operationActive;
  /**
   * Set by each init call; every engine method routes on it.
   */
  protected boolean delegated;
  protected Signature delegateSignature;
  protected Mechanism[] mechanisms;
  protected MechanismInfo[][] mechanismInfos;
  
  
  /**
   * Empty constructor.
   * 
   */
  protected Pkcs11Signature()
  {
    super();
  }
  
  
  /**
   * @see java.security.SignatureSpi#engineGetParameter(java.lang.String)
   */
  protected Object engineGetParameter(String param) throws InvalidParameterException
  {
    // Before any init, delegated is false, so getParameter throws UnsupportedOperationException.
    if(delegated)
    {
      // The delegation switch is read again on every call, so disabling it after init makes later
      // calls on a delegated object throw.
      if(Pkcs11Provider.IsSoftwareDelegationEnabled())
      {
        return delegateSignature.getParameter(param);
      }
      else
      {
        throw new Pkcs11ProviderException("The current key is not a key of this provider, but software delegation is disabled.");
      }
    }
    else
    {
      return getParameter(param);
    }
  }

  
  /**
   * @see java.security.SignatureSpi#engineInitSign(java.security.PrivateKey)
   */
  protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException
  {
    // A null key is not a Pkcs11Key and takes the delegation branch. A Pkcs11Key that is not a
    // Pkcs11PrivateKey is rejected by initPrivateKey.
    if(privateKey instanceof Pkcs11Key)
    {
      //Everything OK, PKCS#11 key passed
      initPrivateKey(privateKey);
      // Set only after init succeeded; if initPrivateKey throws, the previous routing stays.
      this.delegated=false;
    }
    else
    {
      // key is not PKCS#11, so delegate it to the software provider
      if(Pkcs11Provider.IsSoftwareDelegationEnabled())
      {
        // The delegate is created once and reused for later keys. Its algorithm is fixed by
        // getAlgorithmName.
        if(delegateSignature==null)
        {
          // tokenManager is null until a PKCS#11 key has been used, and then the global delegation
          // manager is used.
          initDelegateSignature();
        }
        delegateSignature.initSign(privateKey);
        this.delegated=true;
      }
      else
      {
        throw new InvalidKeyException("The current key is not a key of this provider, but software delegation is disabled.");
      }
    }
  }

  
  /**
   * @see java.security.SignatureSpi#engineInitVerify(java.security.PublicKey)
   */
  protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException
  {
    if(publicKey instanceof Pkcs11Key)
    {
      //Everything OK, PKCS#11 key passed
      initPublicKey(publicKey);
      this.delegated=false;
    }
    else
    {
      // key is not PKCS#11, so delegate it to the software provider
      if(Pkcs11Provider.IsSoftwareDelegationEnabled())
      {
        if(delegateSignature==null)
        {
          initDelegateSignature();
        }
        delegateSignature.initVerify(publicKey);
        this.delegated=true;
      }
      else
      {
        throw new InvalidKeyException("The current key is not a key of this provider, but software delegation is disabled.");
      }
    }
  }
  
  
  /**
   * @see java.security.SignatureSpi#engineSetParameter(java.lang.String, java.lang.Object)
   */
  protected void engineSetParameter(String param, Object value) throws InvalidParameterException
  {
    if(delegated)
    {
      if(Pkcs11Provider.IsSoftwareDelegationEnabled())
      {
        delegateSignature.setParameter(param, value);
      }
      else
      {
        throw new Pkcs11ProviderException("The current key is not a key of this provider, but software delegation is disabled.");
      }
    }
    else
    {
      setParameter(param, value);
    }
  }
 
  
  /**
   * @see java.security.SignatureSpi#engineSetParameter(java.security.spec.AlgorithmParameterSpec)
   */
  protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException
  {
    if(delegated)
    {
      if(Pkcs11Provider.IsSoftwareDelegationEnabled())
      {
        delegateSignature.setParameter(params);
      }
      else
      {
        throw new Pkcs11ProviderException("The current key is not a key of this provider, but software delegation is disabled.");
      }
    }
    else
    {
      setParameterSpec(params);
    }
  }
  
  
  /**
   * @see java.security.SignatureSpi#engineSign()
   */
  protected byte[] engineSign() throws SignatureException
  {
    byte[] signature;
    if(this.delegated)
    {
      if(Pkcs11Provider.IsSoftwareDelegationEnabled())
      {
        signature = delegateSignature.sign();
      }
      else
      {
        throw new Pkcs11ProviderException("The current key is not a key of this provider, but software delegation is disabled.");
      }
    }
    else
    {
      // The PKCS#11 path; a subclass's sign decides between a multi-part and a single-part
      // operation.
      signature = sign();
    }
    return signature;
  }

  
  /**
   * @see java.security.SignatureSpi#engineUpdate(byte)
   */
  protected void engineUpdate(byte b) throws SignatureException
  {
    if(this.delegated)
    {
      if(Pkcs11Provider.IsSoftwareDelegationEnabled())
      {
        delegateSignature.update(b);
      }
      else
      {
        throw new Pkcs11ProviderException("The current key is not a key of this provider, but software delegation is disabled.");
      }
    }
    else
    {
      updateByte(b);
    }
  }


  /**
   * Passes the array [offset, offset+len-1] either to the delegate
   * signature or to the update method.
   * 
   * @see java.security.SignatureSpi#engineUpdate(byte[], int, int)
   */
  protected void engineUpdate(byte[] in, int offset, int len) throws SignatureException
  {
    if(this.delegated)
    {
      if(Pkcs11Provider.IsSoftwareDelegationEnabled())
      {
        delegateSignature.update(in, offset, len);
      }
      else
      {
        throw new Pkcs11ProviderException("The current key is not a key of this provider, but software delegation is disabled.");
      }
    }
    else
    {
      update(in, offset, len);
    }
  }

  
  /**
   * @see java.security.SignatureSpi#engineVerify(byte[])
   */
  protected boolean engineVerify(byte[] signature) throws SignatureException
  {
    boolean verified;
    if(this.delegated)
    {
      if(Pkcs11Provider.IsSoftwareDelegationEnabled())
      {
        verified = delegateSignature.verify(signature);
      }
      else
      {
        throw new Pkcs11ProviderException("The current key is not a key of this provider, but software delegation is disabled.");
      }
    }
    else
    {
      verified = verify(signature);
    }
    return verified;
  }
  
 
  /**
   * Finalize method, releases the session if one is still held.
   * 
   * @see java.lang.Object#finalize()
   */
  protected void finalize() throws Throwable
  {
    // Releases a session still held when the object is collected, for example after an update with
    // no final call.
    if(session!=null)
    {
      releaseSession();
    }
    super.finalize();
  }
  
  
  /**
   * Clean up internal objects.
   *
   */
  protected void releaseSession()
  {
    // Either way, session is null and operationActive is false afterwards.
    if(operationActive)
    {
      operationActive = false;
      tokenManager.closeSession(session);
      session = null;
    }
    else
    {
      tokenManager.disposeSession(session);
      session = null;
    }
    
  }
  

  /**
   * Return the name of the algorithm which the software signature
   * is using.
   * 
   * @return the name of the algorithm.
   */
  protected abstract String getAlgorithmName();

  
  /**
   * Return the PKCS#11 mechanism which this signature implementation 
   * uses.
   * 
   * @return the mechanism that this class uses.
   */
  protected abstract Mechanism getMechanism();


  /**
   * Get the mechanism infos matching the getMechanisms() method.
   * Warning! Do not use mechanism for everything, the mechanism can contain parameters 
   * which are used in next operations, but mechanism infos not change if we use 
   * parameters.
   * 
   * @return the mechanism infos that this class needs.
   * @see Pkcs11Signature#getMechanism()
   */
  protected MechanismInfo[][] getMechanismInfos()
  {
    // Built once from sign/verify flags only, one row per entry of getMechanisms. The mechanism's
    // parameters therefore never change the support check.
    if(mechanismInfos==null)
    {
      MechanismInfo signMechInfo = new MechanismInfo();
      signMechInfo.setSign(true);
      MechanismInfo verifyMechInfo = new MechanismInfo();
      verifyMechInfo.setVerify(true);
      mechanismInfos = new MechanismInfo[][]{
      //   Sign,  Verify
        {signMechInfo, verifyMechInfo}
      };
    }
    return mechanismInfos;
  }
  
  /**
   * Get the mechanisms which the signature uses.
   * 
   * @return the mechanisms that this class uses.
   */
  protected Mechanism[] getMechanisms()
  {
    if(mechanisms==null)
    {
      // Cached on the first call; for the PSS classes the array holds the same clone that
      // getMechanism later changes.
      mechanisms = new Mechanism[]{ getMechanism() };
    }
    return mechanisms;
  }
  
  
  /**
   * Init a signature operation.
   * 
   * @throws InvalidKeyException if a problem while init the opertaion.
   */
  protected void initOperation()
    throws InvalidKeyException
  {
    // The session is opened and authorized first; if the init below fails, the session stays held
    // and operationActive stays false.
    openSession();
    try
    {
      // state must already be set by initPrivateKey/initPublicKey; any value other than STATE_SIGN
      // is treated as verify.
      if(state==STATE_SIGN)
      {
        // getMechanism is read on each init, so parameter changes apply from the next operation
        // on.
        session.signInit(getMechanism(), privateKey.getKeyObject());
      }
      else // state == STATE_VERIFY
      {
        session.verifyInit(getMechanism(), publicKey.getKeyObject());
      }
      // set operation flag to active
      operationActive = true;
    }
    catch(TokenException pe)
    {
      // The sign, update and verify callers turn this into an unchecked Pkcs11ProviderException.
      throw new InvalidKeyException(pe.toString());
    }
  }

  
  /**
   * Open a session and authorize it; if we have no session at this moment 
   * a new one is created.
   */
  protected void openSession()
  {
    try
    {
      // An existing session is reused, but authorization is repeated on every open.
      if(session==null)
      {
        session = tokenManager.getSession(false);
      }
      tokenManager.makeAuthorizedSession(session, null);
    }
    catch(TokenException pe)
    {
      // Unchecked, so it escapes the init and engine methods without being declared.
      throw new Pkcs11ProviderException(pe.toString());
    }
  }
  
  
  /**
   * Initialize delegation to software provider
   */
  protected void initDelegateSignature()
  {
    DelegationManager delegationManager;
    // tokenManager comes from the most recent PKCS#11 key init.
    if(tokenManager!=null)
    {
      delegationManager = tokenManager.getProvider().getDelegationManager();
    }
    else
    {
      delegationManager = Pkcs11Provider.GetGlobalDelegationManager();
    }
    String algorithm = getAlgorithmName();
    delegateSignature = delegationManager.getSignature(algorithm);
    if(delegateSignature==null)
    {
      throw new Pkcs11ProviderException("Unable to get delegate signature engine for "+algorithm);
    }
  }
  
  
  /**
   * Check that the token behind the token manager parameter supports
   * the signature operation. Mechanisms for the signature check are
   * gather by the <code>getMechanisms()</code> method call.
   * 
   * @see Pkcs11Signature#getMechanisms()
   * @param tokenManager the TokenManager which manage the token on which support is needed. 
   * @return true if the signature operation is support by the token.
   */
  public boolean isSupportedBy(TokenManager tokenManager)
  {
    try
    {
      return tokenManager.isMechanismFeatureSupported(getMechanisms(),getMechanismInfos());
    }
    // nothing to do here, if a token exception happen, we can give 
    // back false
    catch (TokenException e)
    {
      return false;
    }
  }
  
  
  /**
   * Always throws a UnsupportedOperationException.
   * 
   * @see SignatureSpi#engineGetParameter(String)
   */
  protected Object getParameter(String param) throws InvalidParameterException
  {
    throw new UnsupportedOperationException("Not supported method!");
  }

  
  /**
   * Initialisiert die Signaturerzeugung mittels des privateKey.
   * 
   * @param privateKey 
   *                 der für die Initialisierung verwendete private Key
   * @throws InvalidKeyException 
   *                 wenn der Key ungültig ist
   */
  protected void initPrivateKey(PrivateKey privateKey)
    throws InvalidKeyException
  {
    // check the given key if is a valid key class
    if(privateKey instanceof Pkcs11PrivateKey==false)
    {
      // A null key also fails this check.
      throw new InvalidKeyException("Private key must be type of telvilia.bale.pkcs11.crypto.keys.Pkcs11PrivateKey!");
    }
    if(session!=null)
    {
      releaseSession();
    }
    // set privateKey
    this.privateKey = (Pkcs11PrivateKey) privateKey;
    // set the tokenmanager
    tokenManager = this.privateKey.getTokenManager();
    // set state
    this.state = STATE_SIGN;
    // call init
    try
    {
      initOperation();
    }
    catch(InvalidKeyException ike)
    {
      releaseSession();
      throw ike;
    }
    //everything OK, now we are initialized for sign
    initialized = true;
  }

  
  
  /**
   * Initialisiert die Signaturprüfung mittels des publicKey.
   * 
   * @param 
   *                 publicKey der für die Initialisierung verwendete public Key
   * @throws InvalidKeyException 
   *                 wenn der Key ungültig ist
   */
  protected void initPublicKey(PublicKey publicKey)
    throws InvalidKeyException
  {
    // check the given key if is a valid key class
    if(publicKey instanceof Pkcs11PublicKey==false)
    {
      // A null key also fails this check.
      throw new InvalidKeyException("Public key must be type of telvilia.bale.pkcs11.crypto.keys.Pkcs11PublicKey!");
    }
    if(session!=null)
    {
      releaseSession();
    }
    // set publicKey
    this.publicKey = (Pkcs11PublicKey) publicKey;
    // set the tokenmanager
    tokenManager = this.publicKey.getTokenManager();
    // set state
    this.state = STATE_VERIFY;
    // call init
    try
    {
      initOperation();
    }
    catch(InvalidKeyException ike)
    {
      releaseSession();
      throw ike;
    }
    //everything OK, now we are initialized for verify
    initialized = true;
  }

  
  /**
   * Always throws a UnsupportedOperationException.
   * 
   * @see java.security.SignatureSpi#engineSetParameter(String,Object)
   */
  protected void setParameter(String param, Object value) throws InvalidParameterException
  {
    throw new UnsupportedOperationException("Not supported method!");
  }

  
  /**
   * Always throws a UnsupportedOperationException.
   * 
   * @see java.security.SignatureSpi#engineSetParameter(java.security.spec.AlgorithmParameterSpec)
   */
  protected void setParameterSpec(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException
  {
    throw new UnsupportedOperationException("This method is not supported by this class!");
  }
  
  
  /**
   * Finish the signature operation on the token and return the result as a byte array.
   * 
   * @see java.security.SignatureSpi#engineSign()
   */
  protected byte[] sign() throws SignatureException
  {
    byte[] signature = null;
    
    // The state is checked before initialized, so an object never initialized reports the wrong
    // state.
    if (state != STATE_SIGN) 
    {
      throw new SignatureException("Signature object not in sign state");
    }
    
    if(!initialized)
    {
      throw new SignatureException("Signature object is not initialized");
    }
    
    // After a completed operation the same key is re-initialized, so repeated signing needs no new
    // initSign.
    if(!operationActive)
    {
      try
      {
        initOperation();
      }
      catch(InvalidKeyException ike)
      {
        // The session is released before throwing so that it is not left held.
        releaseSession();
        throw new Pkcs11ProviderException("Unable to reinitialize PKCS#11 signature for next operation: "+ike.toString());
      }
    }

    // signFinal finishes the operation started by signInit and fed by signUpdate.
    try
    {
      // assume session is already initialized by initOperation
      signature = session.signFinal();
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
      // dispose session
      releaseSession();
    }
    
    return signature;
  }
  
  
  /**
   * Update the signature with the plaintext data of one byte.
   * 
   * @see java.security.SignatureSpi#engineUpdate(byte)
   */
  protected void updateByte(byte b) throws SignatureException
  {
    // Wraps the byte in a one-element array; buffered subclasses receive it through their
    // overriding update.
    if(!initialized)
    {
      throw new SignatureException("Signature object is not initialized");
    }
    update(new byte[]{b}, 0, 1);
  }

  
  /**
   * This method checks the validity of the passed in array [offset, offset+len-1]. 
   * If it is valid the part is passed to the token.
   * 
   * @see java.security.SignatureSpi#engineUpdate(byte[], int, int)
   */
  protected void update(byte[] in, int offset, int len) throws SignatureException
  {
    if(!initialized)
    {
      throw new SignatureException("Signature object is not initialized");
    }
    
    // Only the upper bound is checked here; a negative len fails at new byte[len], and a negative
    // offset fails at System.arraycopy.
    if (offset + len > in.length) 
    {
      throw new IllegalArgumentException("Arguments must satisfy ((offset+length) <= input.length).");
    }
      
    if(!operationActive)
    {
      try
      {
        initOperation();
      }
      catch(InvalidKeyException ike)
      {
        releaseSession();
        throw new Pkcs11ProviderException("Unable to reinitialize PKCS#11 signature for next operation: "+ike.toString());
      }
    }

    // we don't known the length of the part array, so copy it to
    // a new own array
    byte[] part = new byte[len];
    System.arraycopy(in, offset, part, 0, len);
    
    try
    {
      // pass the part to the token
      if(state==STATE_SIGN)
      {
        // After a token error here, the session is released and operationActive is cleared. The
        // next update then starts a new operation, and earlier parts are lost.
        session.signUpdate(part);
      }
      else if(state==STATE_VERIFY)
      {
        session.verifyUpdate(part);
      }
      else
      {
        // Something is wrong with the state, this is no good
        throw new SignatureException("Signature object is in undefined state");
      }
    }
    catch(TokenException pe)
    {
      // dispose session
      releaseSession();
      throw new SignatureException(pe.toString());
    }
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
      throw new SignatureException("Signature object is not initialized");
    }
    
    // An ended operation is re-initialized with the stored public key, so verifying again needs no
    // new initVerify.
    if(!operationActive)
    {
      try
      {
        initOperation();
      }
      catch(InvalidKeyException ike)
      {
        releaseSession();
        throw new Pkcs11ProviderException("Unable to reinitialize PKCS#11 signature for next operation: "+ike.toString());
      }
    }

    try
    {
      // the session is already opened and initialized by initOperation
      session.verifyFinal( signature );
      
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
    catch(TokenException pe)
    {
      // Another PKCS#11 error
      throw new SignatureException(pe.toString());
    }
    finally
    {
      // dispose session
      releaseSession();
    }
    // True only when verifyFinal returned normally; an invalid signature yields false, other token
    // errors throw a SignatureException.
    return true;
  }
  
  
}
