/*
 * Replacement for the PKCS#11 wrapper that the provider was written against (not in the tree).
 * It hands on to the served org.xipki.iaik:sunpkcs11-wrapper (package iaik.pkcs.pkcs11), which
 * drives the JDK's native PKCS#11 bridge; only the members the provider and ConfigPkcs11Field call.
 */
package telvilia.bale.pkcs11.bridge;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/** A native PKCS#11 module (a cryptoki library). */
public class Module {

  public static final boolean SLOT_REQUIREMENT_TOKEN_PRESENT = iaik.pkcs.pkcs11.Module.SlotRequirement.TOKEN_PRESENT;

  public static final boolean SLOT_REQUIREMENT_ALL_SLOTS = iaik.pkcs.pkcs11.Module.SlotRequirement.ALL_SLOTS;

  /** Modules initialized through this wrapper and not finalized since. */
  static final Set initializedModules = new LinkedHashSet();

  /** Library paths whose module has been finalized at least once. */
  static final Set finalizedPaths = new HashSet();

  protected final String nativeLibPath;

  protected final iaik.pkcs.pkcs11.Module module;

  protected Module(String nativeLibPath, iaik.pkcs.pkcs11.Module module) {
    this.nativeLibPath = nativeLibPath;
    this.module = module;
  }

  /** The module of the given library; IOException if the file is missing or unreadable. */
  public static Module GetInstance(String nativeLibPath) throws IOException {
    return new Module(nativeLibPath, iaik.pkcs.pkcs11.Module.getInstance(nativeLibPath));
  }

  public String getNativeLibPath() {
    return nativeLibPath;
  }

  public void initialize(DefaultInitializeArgs args) throws TokenException {
    try {
      module.initialize(args == null ? null : args.toIaik());
    } catch (iaik.pkcs.pkcs11.TokenException e) {
      throw Session.Wrap(e);
    }
    synchronized (initializedModules) {
      // The JDK keeps one native module per library and initializes it only when it first
      // loads it, so a library finalized before must be initialized again here.
      if (finalizedPaths.remove(nativeLibPath)) {
        nativeCall("C_Initialize", new Class[] { java.lang.Object.class }, new java.lang.Object[] { null });
      }
      initializedModules.add(this);
    }
  }

  public Info getInfo() throws TokenException {
    try {
      return new Info(module.getInfo());
    } catch (iaik.pkcs.pkcs11.TokenException e) {
      throw Session.Wrap(e);
    }
  }

  public Slot[] getSlotList(boolean tokenPresent) throws TokenException {
    try {
      iaik.pkcs.pkcs11.Slot[] list = module.getSlotList(tokenPresent);
      Slot[] slots = new Slot[list.length];
      for (int i = 0; i < list.length; i++) {
        slots[i] = new Slot(this, list[i]);
      }
      return slots;
    } catch (iaik.pkcs.pkcs11.TokenException e) {
      throw Session.Wrap(e);
    }
  }

  /** Waiting for a slot event: the JDK's native PKCS#11 bridge has no C_WaitForSlotEvent. */
  public Slot waitForSlotEvent(boolean dontBlock, java.lang.Object reserved) throws TokenException {
    throw new TokenException("Waiting for a slot event (C_WaitForSlotEvent) is not possible: the "
        + "JDK's native PKCS#11 bridge that this wrapper uses has no such call");
  }

  public void finalize(java.lang.Object reserved) throws TokenException {
    synchronized (initializedModules) {
      try {
        module.finalize(reserved);
      } catch (iaik.pkcs.pkcs11.TokenException e) {
        throw Session.Wrap(e);
      } finally {
        initializedModules.remove(this);
        finalizedPaths.add(nativeLibPath);
      }
    }
  }

  /** Finalizes every module initialized through this wrapper and not finalized yet. */
  public static void FinalizeAll() {
    Module[] modules;
    synchronized (initializedModules) {
      modules = (Module[]) initializedModules.toArray(new Module[0]);
    }
    for (int i = 0; i < modules.length; i++) {
      try {
        modules[i].finalize(null);
      } catch (TokenException e) {
        // already finalized by the native side: nothing left to undo
      }
    }
  }

  /** Calls a method of the JDK's native module object of this library. */
  protected void nativeCall(String name, Class[] types, java.lang.Object[] args) throws TokenException {
    try {
      java.lang.Object pkcs11 = iaik.pkcs.pkcs11.Module.class.getMethod("getPKCS11Module").invoke(module);
      // C_Initialize is not public in the JDK's class: it needs the package opened
      java.lang.reflect.Method method =
          Class.forName("sun.security.pkcs11.wrapper.PKCS11").getDeclaredMethod(name, types);
      method.setAccessible(true);
      method.invoke(pkcs11, args);
    } catch (InvocationTargetException e) {
      Throwable cause = e.getCause();
      // CKR_CRYPTOKI_ALREADY_INITIALIZED (0x191) is no error here
      if (cause != null && String.valueOf(cause.getMessage()).indexOf("CKR_CRYPTOKI_ALREADY_INITIALIZED") >= 0) {
        return;
      }
      throw new TokenException(name + " failed: " + cause, (cause instanceof Exception) ? (Exception) cause : e);
    } catch (ReflectiveOperationException | RuntimeException e) {
      throw new TokenException("The JDK's native PKCS#11 bridge initializes a library only once; "
          + "to initialize " + nativeLibPath + " again after finalizing it, run with "
          + "--add-opens jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED", e);
    }
  }

  public boolean equals(java.lang.Object other) {
    return (other instanceof Module) && ((Module) other).nativeLibPath.equals(nativeLibPath);
  }

  public int hashCode() {
    return nativeLibPath.hashCode();
  }

  public String toString() {
    return module.toString();
  }
}
