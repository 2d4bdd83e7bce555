/*
 * Grants access only to a GuardedByteArray addressed to the receiver class name this guard was
 * built with; any other object is refused with a SecurityException.
 */
package telvilia.ext;

import java.io.Serializable;

public class Guard implements java.security.Guard, Serializable{

private String ReceiverName;

public Guard(String receivername) {
   super();
   if(receivername != null) ReceiverName = new String(receivername);
}

public void checkGuard(Object object) throws java.lang.SecurityException {
  if(object instanceof GuardedByteArray) {
     GuardedByteArray gba = (GuardedByteArray) object;
     gba.doCheckForGuard(ReceiverName);
  } else {
     throw new SecurityException("Access denied.");
  }
}

}
