/*
 * Wraps a byte payload so it records the sender's class name and releases the bytes, and any side
 * objects, only to callers whose class name matches the receiver named at construction. Callers
 * pass themselves as the receiver or sender argument, and that object's runtime class name is
 * compared with the stored name. Guard runs the same test through the package-private check. An
 * optional content type and subtype label the payload. A lazily created Hashtable holds extra
 * objects that only the sender may write and only the receiver may read.
 */
package telvilia.ext;

import java.io.Serializable;
import java.util.Hashtable;

import telvilia.util.UTIL_;

public class GuardedByteArray implements Serializable {
  
  /**
   * Fully qualified class name of the object passed as sender; setUserObject compares callers
   * against it.
   */
  private String SenderName;
  /**
   * Fully qualified class name that getContent, getUserObject and doCheckForGuard require of the
   * caller.
   */
  private String ReceiverName;
  protected String ContentType;
  protected String SubType;
  private int Size;
  private Hashtable Hash = null;
  private ByteArray Data = null;

/** adatok hordozasara szolgal <br>
 * a tartalomhoz csak a megadott fogado osztaly fer hozza
 */
public GuardedByteArray(byte[] data, Object senderobject, String receivername) {
   super();
   Data = new ByteArray( data);
   if(senderobject == null) throw new NullPointerException("Sender must be a not null Object");
        if(UTIL_.Empty(receivername)) throw new NullPointerException("Receiver must be qualified");
   this.SenderName = new String(senderobject.getClass().getName());
   this.ReceiverName = new String(receivername);
   this.Size = data.length;
}

public GuardedByteArray(byte[] data, Object senderobject, String receivername, String contenttype, String subtype) {
    this( data, senderobject, receivername);
    if(contenttype != null) this.ContentType = new String( contenttype);
    if(subtype != null) this.SubType = new String( subtype);
 }


public byte[] getContent(Object receiver) {
   if (receiver == null) throw new java.lang.SecurityException("Access denied.");
   // The check uses the exact runtime class name, so an instance of a subclass of the named
   // receiver is refused.
   doCheckForGuard (receiver.getClass().getName());
   return Data.getContent();
}

/** egy Hash rakodik az objektumhoz, amibe csak a kuldo tehet objektumokat */
public void setUserObject(String key, Object val,Object sender) {
   if (sender == null) throw new java.lang.SecurityException("Access denied.");
   if(!sender.getClass().getName().equals( SenderName))
      throw new java.lang.SecurityException("Only the sender could set user object");
   synchronized(this) {
      // The table is created on first use, so arrays without user objects carry none.
      if(Hash == null) Hash = new Hashtable();
   }
   Hash.put(key,val);
}

/** a Hash-bol csak a fogado kerdezhet le objektumokat */
public Object getUserObject(String key,Object receiver) {
   if (receiver == null) throw new java.lang.SecurityException("Access denied.");
   if(!receiver.getClass().getName().equals( ReceiverName))
      throw new java.lang.SecurityException("Only the receiver could get user object");
   // Until the sender stores something, every key reads back as null.
   if(Hash == null) return null;
   return Hash.get(key);
}

void doCheckForGuard(String receiver) throws java.lang.SecurityException {
   if(!receiver.equals ( ReceiverName))
     throw new SecurityException("Access denied to ByteArray for " + receiver);
}

/**
 * Refuses every caller; the content is reachable only through getContent.
 */
public Object getObject() throws java.lang.SecurityException {
   throw new SecurityException("Access denied for ByteArray");
}

public String getContentType() {
   return ContentType;
}

public String getSubType() {
   return SubType;
}

public String toString() {
   StringBuffer bu = new StringBuffer();
   bu.append("{GuardedByteArray: sender=");
   bu.append( SenderName);
   bu.append(",receiver=");
   bu.append( ReceiverName);
   bu.append("[");
   bu.append( ContentType);
   bu.append(",");
   bu.append( SubType);
   bu.append("]");
   bu.append( " size=");
   bu.append( Size);
   bu.append("}");
   return bu.toString();
}

}
