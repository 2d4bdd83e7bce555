/*
 * Holds one user account for the client: login name, numeric ID, person names, active flag,
 * primary group, a sorted map of secondary group IDs to names, own and acquired permission sets,
 * an optional identity and optional signer and encipher certificate references. The public
 * constructor taking certificate strings does all the copying. The protected constructors chain
 * into it, so every new User gets its own strings, TreeMap and Permissions objects. Getters hand
 * out the stored objects, except getPermissions and getIdentity, which build new ones on each
 * call.
 */
package telvilia.sql;

import java.io.Serializable;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

import telvilia.cert.IssuerAndSerialNumber;
import telvilia.coll.Identity;
import telvilia.util.UTIL_;

public class User implements Serializable {

  private String UserName;

  private int ID;

  public String FirstName;

  public String LastName;

  private boolean Active;

  private int PrimaryGroupID;

  private String PrimaryGroupName;

  private SortedMap SecondaryGroups; /* ID -> Name */

  private Permissions OwnPermissions;

  private Permissions AcquiredPermissions;

  private Identity Identity;

  private IssuerAndSerialNumber SignerCertObj;
  private IssuerAndSerialNumber EncipherCertObj;

  /**
   * Every string argument and the secondary group map must be non-null, since new String and
   * keySet are called on them; a null certificate string simply leaves that certificate unset.
   */
  public User(int id, 
              String username, 
              String firstname, 
              String lastname,
              boolean active, 
              int primarygroupid, 
              String primarygroupname,
              SortedMap secondarygroups,
              Permissions ownpermissions,
              Permissions acquiredpermissions,
              String signercertstr,
              String enciphercertstr) {
    ID = id;
    UserName = new String(username);
    FirstName = new String(firstname);
    LastName = new String(lastname);
    Active = active;
    PrimaryGroupID = primarygroupid;
    PrimaryGroupName = new String(primarygroupname);
    SecondaryGroups = new TreeMap();
    // Keys must be Integer and values String or the casts throw ClassCastException; the TreeMap
    // keeps the copied groups in ascending ID order, which getGroupIDs relies on.
    Iterator it = secondarygroups.keySet().iterator();
    while (it.hasNext()) {
      Integer key = (Integer) it.next();
      String name = (String) secondarygroups.get(key);
      SecondaryGroups.put(new Integer(key.intValue()), new String(name));
    }
    OwnPermissions = new Permissions(ownpermissions);
    AcquiredPermissions = new Permissions(acquiredpermissions);
    // an unparsable certificate string leaves the certificate unset
    SignerCertObj = null;
    if (signercertstr != null) {
      try {
        SignerCertObj = new IssuerAndSerialNumber(signercertstr);
      } catch (CertificateException ce) {
        ;
      }
    }
    EncipherCertObj = null;
    if (enciphercertstr != null) {
      try {
        EncipherCertObj = new IssuerAndSerialNumber(enciphercertstr);
      } catch (CertificateException ce) {
        ;
      }
    }
  } // User

  /**
   * Passes null certificate strings to the base constructor so no parsing happens, then builds
   * fresh IssuerAndSerialNumber objects from the given ones when they are present.
   */
  protected User(int id, 
              String username, 
              String firstname, 
              String lastname,
              boolean active, 
              int primarygroupid, 
              String primarygroupname,
              SortedMap secondarygroups,
              Permissions ownpermissions,
              Permissions acquiredpermissions,
              IssuerAndSerialNumber signercert,
              IssuerAndSerialNumber enciphercert) {
    this(id,username,firstname,lastname,active,primarygroupid,primarygroupname,
         secondarygroups,ownpermissions,acquiredpermissions,(String)null,(String)null);
    if (signercert != null) {
      SignerCertObj = new IssuerAndSerialNumber(signercert);
    }
    if (enciphercert != null) {
      EncipherCertObj = new IssuerAndSerialNumber(enciphercert);
    }
  } // User



  /**
   * Goes through the object-certificate constructor; Identity is not carried over, so the copy has
   * none until confideIdentity is called.
   */
  protected User(User user) {
    this(user.ID,
         user.UserName,
         user.FirstName,
         user.LastName,
         user.Active,
         user.PrimaryGroupID,
         user.PrimaryGroupName,
         user.SecondaryGroups,
         user.OwnPermissions,
         user.AcquiredPermissions,
         user.SignerCertObj,
         user.EncipherCertObj);
  } // User


  public int getUserID() {
    return ID;
  }

  public String getUserName() {
    return UserName;
  }

  public boolean getActive() {
    return Active;
  }

  public int getPrimaryGroupID() {
    return PrimaryGroupID;
  }

  public String getPrimaryGroupName() {
    return PrimaryGroupName;
  }


  /**
   * Returns the internal map itself, so changes made by the caller change this user's groups.
   */
  public SortedMap getSecondaryGroups() {
    return SecondaryGroups;
  }

  /**
   * Puts the primary group ID first, then each secondary ID in ascending order, comma separated;
   * primary 5 with secondary groups {2, 9} gives "5,2,9", and no secondary groups give just "5".
   */
  public String getGroupIDs() {
    int i = 0;
    StringBuffer sb = new StringBuffer();
    sb.append(getPrimaryGroupID());
    i++;
    SortedMap map = getSecondaryGroups();
    Iterator it = map.keySet().iterator();
    while (it.hasNext()) {
      if (i > 0) {
        sb.append(",");
      }
      sb.append(it.next());
      i++;
    }
    return sb.toString();
  }

  public Permissions getOwnPermissions() {
    return OwnPermissions;
  }

  /**
   * Builds a new Permissions from the acquired set on each call, while getOwnPermissions returns
   * the stored object.
   */
  public Permissions getPermissions() {
    return new Permissions(AcquiredPermissions);
  }

  /**
   * Stores a new Identity built from the argument rather than the caller's object; null clears it.
   */
  public void confideIdentity(final Identity identity) {
    if (identity == null) {
      Identity = null;
    } else {
      Identity = new telvilia.coll.Identity(identity);
    }
  } // confideIdentity

  /**
   * Returns a new Identity on each call, or null when none was confided.
   */
  public Identity getIdentity() {
    if (Identity == null) {
      return null;
    } else {
      return new Identity(Identity);
    }
  } // getIdentity

  /**
   * Always throws NullPointerException, with a message saying user data is not available in this
   * class.
   */
  public Hashtable getUserData() {
      throw new NullPointerException("UserData not available in this class.");
  }

  public IssuerAndSerialNumber getSignerCertObj() {
      return SignerCertObj; // may be null
  }

  public IssuerAndSerialNumber getEncipherCertObj() {
      return EncipherCertObj; // may be null
  }

  /**
   * Lines are joined with UTIL_.CRLF; names, active flag, identity and certificates are left out.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("{User: ID=");
    sb.append(ID);
    sb.append(",UserName=");
    sb.append(UserName);
    sb.append(",PrimaryGroup=");
    sb.append(PrimaryGroupName);
    sb.append("(");
    sb.append(PrimaryGroupID);
    sb.append(")");
    sb.append(",SecondaryGroups=");
    sb.append(SecondaryGroups);
    sb.append(UTIL_.CRLF);
    sb.append(",OwnPermissions=");
    sb.append(OwnPermissions);
    sb.append(UTIL_.CRLF);
    sb.append(",AcquiredPermissions=");
    sb.append(AcquiredPermissions);
    sb.append("}");
    return sb.toString();
  }

  /**
   * Always returns null in this class.
   */
  public Certificate[] getServerSignerCerts() {
      return null;
  }


}
