/*
 * Replacement for the PKCS#11 wrapper that the provider was written against (not in the tree).
 * It hands on to the served org.xipki.iaik:sunpkcs11-wrapper (package iaik.pkcs.pkcs11), which
 * drives the JDK's native PKCS#11 bridge; only the members the provider and ConfigPkcs11Field call.
 */
package telvilia.bale.pkcs11.bridge;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import telvilia.bale.pkcs11.bridge.api.PKCS11Exception;
import telvilia.bale.pkcs11.bridge.objects.Key;
import telvilia.bale.pkcs11.bridge.objects.KeyPair;
import telvilia.bale.pkcs11.bridge.objects.PrivateKey;
import telvilia.bale.pkcs11.bridge.objects.PublicKey;

/** A session with a token. */
public class Session {

  public static final boolean USER_TYPE_USER = iaik.pkcs.pkcs11.Session.UserType.USER;

  public static final boolean USER_TYPE_SO = iaik.pkcs.pkcs11.Session.UserType.SO;

  /** Room for the output of a single-part or update operation beyond its input. */
  private static final int OUTPUT_MARGIN = 8192;

  protected final iaik.pkcs.pkcs11.Session session;

  protected final Token token;

  Session(Token token, iaik.pkcs.pkcs11.Session session) {
    this.token = token;
    this.session = session;
  }

  /** A bridge exception for an exception of the served wrapper, keeping the PKCS#11 error code. */
  public static TokenException Wrap(iaik.pkcs.pkcs11.TokenException e) {
    if (e instanceof iaik.pkcs.pkcs11.wrapper.PKCS11Exception) {
      return new PKCS11Exception(((iaik.pkcs.pkcs11.wrapper.PKCS11Exception) e).getErrorCode(), e);
    }
    return new TokenException(e.getMessage(), e);
  }

  public Token getToken() {
    return token;
  }

  public SessionInfo getSessionInfo() throws TokenException {
    try {
      return new SessionInfo(session.getSessionInfo());
    } catch (iaik.pkcs.pkcs11.TokenException e) {
      throw Wrap(e);
    }
  }

  public void closeSession() throws TokenException {
    try {
      session.closeSession();
    } catch (iaik.pkcs.pkcs11.TokenException e) {
      throw Wrap(e);
    }
  }

  public void login(boolean userType, char[] pin) throws TokenException {
    try {
      session.login(userType, pin);
    } catch (iaik.pkcs.pkcs11.TokenException e) {
      throw Wrap(e);
    }
  }

  public void logout() throws TokenException {
    try {
      session.logout();
    } catch (iaik.pkcs.pkcs11.TokenException e) {
      throw Wrap(e);
    }
  }

  /** PIN change: the JDK's native PKCS#11 bridge has no C_SetPIN. */
  public void setPIN(char[] oldPin, char[] newPin) throws TokenException {
    throw new TokenException("Changing the PIN (C_SetPIN) is not possible: the JDK's native "
        + "PKCS#11 bridge that this wrapper uses has no such call");
  }

  // objects

  public telvilia.bale.pkcs11.bridge.objects.Object createObject(
      telvilia.bale.pkcs11.bridge.objects.Object template) throws TokenException {
    try {
      return read(session.createObject(template.toIaik()));
    } catch (iaik.pkcs.pkcs11.TokenException e) {
      throw Wrap(e);
    }
  }

  public telvilia.bale.pkcs11.bridge.objects.Object copyObject(
      telvilia.bale.pkcs11.bridge.objects.Object source,
      telvilia.bale.pkcs11.bridge.objects.Object template) throws TokenException {
    try {
      return read(session.copyObject(handle(source), template(template)));
    } catch (iaik.pkcs.pkcs11.TokenException e) {
      throw Wrap(e);
    }
  }

  public void setAttributeValues(telvilia.bale.pkcs11.bridge.objects.Object object,
      telvilia.bale.pkcs11.bridge.objects.Object template) throws TokenException {
    try {
      session.setAttributeValues(handle(object), template(template));
    } catch (iaik.pkcs.pkcs11.TokenException e) {
      throw Wrap(e);
    }
  }

  public void destroyObject(telvilia.bale.pkcs11.bridge.objects.Object object) throws TokenException {
    try {
      session.destroyObject(handle(object));
    } catch (iaik.pkcs.pkcs11.TokenException e) {
      throw Wrap(e);
    }
  }

  public void findObjectsInit(telvilia.bale.pkcs11.bridge.objects.Object template) throws TokenException {
    try {
      session.findObjectsInit(template == null ? null : template.toIaik());
    } catch (iaik.pkcs.pkcs11.TokenException e) {
      throw Wrap(e);
    }
  }

  /** The next objects (at most maxObjectCount) that match the search, read from the token. */
  public telvilia.bale.pkcs11.bridge.objects.Object[] findObjects(int maxObjectCount)
      throws TokenException {
    long[] handles = nativeFindObjects(maxObjectCount);
    telvilia.bale.pkcs11.bridge.objects.Object[] objects =
        new telvilia.bale.pkcs11.bridge.objects.Object[handles.length];
    for (int i = 0; i < handles.length; i++) {
      objects[i] = telvilia.bale.pkcs11.bridge.objects.Object.ReadFromToken(session, handles[i]);
    }
    return objects;
  }

  public void findObjectsFinal() throws TokenException {
    try {
      session.findObjectsFinal();
    } catch (iaik.pkcs.pkcs11.TokenException e) {
      throw Wrap(e);
    }
  }

  // encryption and decryption

  public void encryptInit(Mechanism mechanism, Key key) throws TokenException {
    try {
      session.encryptInit(mechanism.toIaik(), handle(key));
    } catch (iaik.pkcs.pkcs11.TokenException e) {
      throw Wrap(e);
    }
  }

  public byte[] encrypt(byte[] data) throws TokenException {
    try {
      byte[] out = new byte[data.length + OUTPUT_MARGIN];
      return trim(out, session.encrypt(data, 0, data.length, out, 0, out.length));
    } catch (iaik.pkcs.pkcs11.TokenException e) {
      throw Wrap(e);
    }
  }

  public byte[] encryptUpdate(byte[] part) throws TokenException {
    try {
      byte[] out = new byte[part.length + OUTPUT_MARGIN];
      return trim(out, session.encryptUpdate(part, 0, part.length, out, 0, out.length));
    } catch (iaik.pkcs.pkcs11.TokenException e) {
      throw Wrap(e);
    }
  }

  public byte[] encryptFinal() throws TokenException {
    try {
      byte[] out = new byte[OUTPUT_MARGIN];
      return trim(out, session.encryptFinal(out, 0, out.length));
    } catch (iaik.pkcs.pkcs11.TokenException e) {
      throw Wrap(e);
    }
  }

  public void decryptInit(Mechanism mechanism, Key key) throws TokenException {
    try {
      session.decryptInit(mechanism.toIaik(), handle(key));
    } catch (iaik.pkcs.pkcs11.TokenException e) {
      throw Wrap(e);
    }
  }

  public byte[] decrypt(byte[] data) throws TokenException {
    try {
      byte[] out = new byte[data.length + OUTPUT_MARGIN];
      return trim(out, session.decrypt(data, 0, data.length, out, 0, out.length));
    } catch (iaik.pkcs.pkcs11.TokenException e) {
      throw Wrap(e);
    }
  }

  public byte[] decryptUpdate(byte[] part) throws TokenException {
    try {
      byte[] out = new byte[part.length + OUTPUT_MARGIN];
      return trim(out, session.decryptUpdate(part, 0, part.length, out, 0, out.length));
    } catch (iaik.pkcs.pkcs11.TokenException e) {
      throw Wrap(e);
    }
  }

  public byte[] decryptFinal() throws TokenException {
    try {
      byte[] out = new byte[OUTPUT_MARGIN];
      return trim(out, session.decryptFinal(out, 0, out.length));
    } catch (iaik.pkcs.pkcs11.TokenException e) {
      throw Wrap(e);
    }
  }

  // digests

  public void digestInit(Mechanism mechanism) throws TokenException {
    try {
      session.digestInit(mechanism.toIaik());
    } catch (iaik.pkcs.pkcs11.TokenException e) {
      throw Wrap(e);
    }
  }

  public void digestUpdate(byte[] part) throws TokenException {
    try {
      session.digestUpdate(part, 0, part.length);
    } catch (iaik.pkcs.pkcs11.TokenException e) {
      throw Wrap(e);
    }
  }

  public byte[] digestFinal() throws TokenException {
    try {
      byte[] out = new byte[512];
      return trim(out, session.digestFinal(out, 0, out.length));
    } catch (iaik.pkcs.pkcs11.TokenException e) {
      throw Wrap(e);
    }
  }

  // signatures

  public void signInit(Mechanism mechanism, Key key) throws TokenException {
    try {
      session.signInit(mechanism.toIaik(), handle(key));
    } catch (iaik.pkcs.pkcs11.TokenException e) {
      throw Wrap(e);
    }
  }

  public byte[] sign(byte[] data) throws TokenException {
    try {
      return session.sign(data);
    } catch (iaik.pkcs.pkcs11.TokenException e) {
      throw Wrap(e);
    }
  }

  public void signUpdate(byte[] part) throws TokenException {
    try {
      session.signUpdate(part, 0, part.length);
    } catch (iaik.pkcs.pkcs11.TokenException e) {
      throw Wrap(e);
    }
  }

  public byte[] signFinal() throws TokenException {
    try {
      // 0: the native bridge asks the token for the length
      return session.signFinal(0);
    } catch (iaik.pkcs.pkcs11.TokenException e) {
      throw Wrap(e);
    }
  }

  public void verifyInit(Mechanism mechanism, Key key) throws TokenException {
    try {
      session.verifyInit(mechanism.toIaik(), handle(key));
    } catch (iaik.pkcs.pkcs11.TokenException e) {
      throw Wrap(e);
    }
  }

  /** Throws a PKCS11Exception with CKR_SIGNATURE_INVALID (0xC0) if the signature does not verify. */
  public void verify(byte[] data, byte[] signature) throws TokenException {
    try {
      session.verify(data, signature);
    } catch (iaik.pkcs.pkcs11.TokenException e) {
      throw Wrap(e);
    }
  }

  public void verifyUpdate(byte[] part) throws TokenException {
    try {
      session.verifyUpdate(part, 0, part.length);
    } catch (iaik.pkcs.pkcs11.TokenException e) {
      throw Wrap(e);
    }
  }

  public void verifyFinal(byte[] signature) throws TokenException {
    try {
      session.verifyFinal(signature);
    } catch (iaik.pkcs.pkcs11.TokenException e) {
      throw Wrap(e);
    }
  }

  // keys

  public telvilia.bale.pkcs11.bridge.objects.Object generateKey(Mechanism mechanism,
      telvilia.bale.pkcs11.bridge.objects.Object template) throws TokenException {
    try {
      return read(session.generateKey(mechanism.toIaik(), template(template)));
    } catch (iaik.pkcs.pkcs11.TokenException e) {
      throw Wrap(e);
    }
  }

  public KeyPair generateKeyPair(Mechanism mechanism,
      telvilia.bale.pkcs11.bridge.objects.Object publicKeyTemplate,
      telvilia.bale.pkcs11.bridge.objects.Object privateKeyTemplate) throws TokenException {
    try {
      iaik.pkcs.pkcs11.objects.KeyPair pair = session.generateKeyPair(mechanism.toIaik(),
          template(publicKeyTemplate), template(privateKeyTemplate));
      return new KeyPair((PublicKey) read(pair.getPublicKey()), (PrivateKey) read(pair.getPrivateKey()));
    } catch (iaik.pkcs.pkcs11.TokenException e) {
      throw Wrap(e);
    }
  }

  public byte[] wrapKey(Mechanism mechanism, Key wrappingKey, Key key) throws TokenException {
    try {
      return session.wrapKey(mechanism.toIaik(), handle(wrappingKey), handle(key));
    } catch (iaik.pkcs.pkcs11.TokenException e) {
      throw Wrap(e);
    }
  }

  public Key unwrapKey(Mechanism mechanism, Key unwrappingKey, byte[] wrappedKey,
      telvilia.bale.pkcs11.bridge.objects.Object template) throws TokenException {
    try {
      return (Key) read(session.unwrapKey(mechanism.toIaik(), handle(unwrappingKey), wrappedKey,
          template(template)));
    } catch (iaik.pkcs.pkcs11.TokenException e) {
      throw Wrap(e);
    }
  }

  public Key deriveKey(Mechanism mechanism, Key baseKey,
      telvilia.bale.pkcs11.bridge.objects.Object template) throws TokenException {
    try {
      return (Key) read(session.deriveKey(mechanism.toIaik(), handle(baseKey), template(template)));
    } catch (iaik.pkcs.pkcs11.TokenException e) {
      throw Wrap(e);
    }
  }

  // random numbers

  public void seedRandom(byte[] seed) throws TokenException {
    try {
      session.seedRandom(seed);
    } catch (iaik.pkcs.pkcs11.TokenException e) {
      throw Wrap(e);
    }
  }

  public byte[] generateRandom(int numberOfBytes) throws TokenException {
    try {
      return session.generateRandom(numberOfBytes);
    } catch (iaik.pkcs.pkcs11.TokenException e) {
      throw Wrap(e);
    }
  }

  // helpers

  private static iaik.pkcs.pkcs11.objects.Key handle(telvilia.bale.pkcs11.bridge.objects.Object object) {
    return telvilia.bale.pkcs11.bridge.objects.Object.ToIaikHandle(object);
  }

  private static iaik.pkcs.pkcs11.objects.Key template(telvilia.bale.pkcs11.bridge.objects.Object template) {
    return (template == null) ? new telvilia.bale.pkcs11.bridge.objects.SearchTemplate().toIaik()
        : template.toIaik();
  }

  private telvilia.bale.pkcs11.bridge.objects.Object read(iaik.pkcs.pkcs11.objects.PKCS11Object object)
      throws TokenException {
    return (object == null) ? null
        : telvilia.bale.pkcs11.bridge.objects.Object.ReadFromToken(session, object.getObjectHandle());
  }

  private static byte[] trim(byte[] buffer, int length) {
    byte[] result = new byte[length];
    System.arraycopy(buffer, 0, result, 0, length);
    return result;
  }

  /**
   * C_FindObjects on the native bridge directly: the served wrapper's own findObjects builds
   * objects of its own kind from every handle, which this wrapper reads itself.
   */
  private long[] nativeFindObjects(int maxObjectCount) throws TokenException {
    try {
      java.lang.Object pkcs11 = iaik.pkcs.pkcs11.Module.class.getMethod("getPKCS11Module")
          .invoke(session.getModule());
      Class pkcs11Class = Class.forName("sun.security.pkcs11.wrapper.PKCS11");
      Method find = pkcs11Class.getMethod("C_FindObjects", new Class[] { long.class, long.class });
      return (long[]) find.invoke(pkcs11, new java.lang.Object[] {
          Long.valueOf(session.getSessionHandle()), Long.valueOf(maxObjectCount) });
    } catch (InvocationTargetException e) {
      Throwable cause = e.getCause();
      if (cause instanceof Exception && cause.getClass().getName().endsWith("PKCS11Exception")) {
        try {
          long code = ((Long) cause.getClass().getMethod("getErrorCode").invoke(cause)).longValue();
          throw new PKCS11Exception(code, (Exception) cause);
        } catch (ReflectiveOperationException re) {
          // fall through
        }
      }
      throw new TokenException("C_FindObjects failed", (cause instanceof Exception) ? (Exception) cause : e);
    } catch (ReflectiveOperationException e) {
      throw new TokenException("The JDK's native PKCS#11 bridge is not reachable (run with "
          + "--add-exports jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED)", e);
    }
  }

  public boolean equals(java.lang.Object other) {
    return (other instanceof Session) && ((Session) other).session.equals(session);
  }

  public int hashCode() {
    return session.hashCode();
  }

  public String toString() {
    return session.toString();
  }
}
