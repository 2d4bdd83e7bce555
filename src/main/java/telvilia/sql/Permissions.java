/*
 * Stores permissions in two levels of sorted maps, type to name to Permission. Entries come in
 * through addPermission, extendWith or merge, and removePermission drops a type once its last name
 * is gone. isPermittedWith treats this object's active entries as required levels and checks
 * another Permissions against them through getPermissionLevel. The list getters return copies, so
 * editing what they return leaves this object unchanged.
 */
package telvilia.sql;

import java.io.Serializable;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

import telvilia.util.UTIL_;

public class Permissions implements Serializable {
   /**
    * Maps a type String to a TreeMap from name to Permission; addPermission stores both keys
    * upper-cased, while extendWith and merge use the keys they receive.
    */
   public SortedMap Types = new TreeMap();
   public SortedMap Items;

   public String ActualType;

   public Permissions() {
      super();
   }
   
   public Permissions(Permissions otherpermissions) {
      this();
      this.extendWith(otherpermissions);
   }

   /**
    * Adds, as copies, every type and name of the other object that is missing here, inactive ones
    * included; names already present keep their own level and flag, unlike in merge.
    */
   public void extendWith(Permissions otherpermissions) {
      Iterator it1 = otherpermissions.Types.keySet().iterator();

      while (it1.hasNext()) {
         String othertype = (String)it1.next();
         TreeMap otheritems = (TreeMap)otherpermissions.Types.get(othertype);
         if (!this.Types.containsKey(othertype)) {
            this.Types.put(new String(othertype), new TreeMap());
         }
         TreeMap thisitems = (TreeMap)this.Types.get(othertype);

         Iterator it2 = otheritems.keySet().iterator();
         while (it2.hasNext()) {
            String othername = (String)it2.next();
            Permission otherperm = (Permission)otheritems.get(othername);
            if (!thisitems.containsKey(othername)) {
               thisitems.put(new String(othername),new Permission(otherperm));
            }// if
         }// while
      }// while
   }// extendWith

   /**
    * Returns 0 when the type or name is absent or the entry is inactive, so a missing permission
    * counts as the lowest level; both keys are upper-cased before lookup.
    */
   public int getPermissionLevel(String type, String name) {
      int level = 0;
      TreeMap items = (TreeMap)this.Types.get(type.toUpperCase());
      if (items != null) {
         Permission permission = (Permission)items.get(name.toUpperCase());
         if (permission != null && permission.Active == true) {
            level = permission.Level;
         }
      }
      return level;
   }

   public void addPermission(String type,String name,int level) {
      Permission p = new Permission();
      p.Type = type.toUpperCase();
      p.Active = true;
      p.Name = name.toUpperCase();
      p.Level = level;

      // Creates the type's map on first use; an existing name is replaced, so adding
      // ("report","sales",3) then ("REPORT","SALES",7) leaves level 7.
      TreeMap items = (TreeMap)this.Types.get(type.toUpperCase());
      if (items == null) {
         this.Types.put(new String(type.toUpperCase()),new TreeMap());
      }
      items = (TreeMap)this.Types.get(type.toUpperCase());
      items.put(new String(p.Name),p);
      this.Types.put((type.toUpperCase()),items);
   }

   /**
    * Goes through the three-argument form, so the stored entry is a new, upper-cased, always
    * active Permission even if the argument was inactive.
    */
   public void addPermission(Permission permission) {
      addPermission(permission.Type,permission.Name,permission.Level);
   }

   /*
    * returns true if removed, false otherwise
    */
   public boolean removePermission(String type,String name) {
      boolean found = false;
      TreeMap items = (TreeMap)this.Types.get(type.toUpperCase());
      if (items != null) {
         Permission permission = (Permission)items.get(name.toUpperCase());
         if (permission != null) {
            found = true;
            items.remove(name.toUpperCase());
            this.Types.put(type.toUpperCase(),items);
            // Removing the last name also removes the type, so isEmpty turns true once every
            // permission is gone.
            if (items.isEmpty()) {
               this.Types.remove(type.toUpperCase());
            }// if
         }// if
      }// if
      return found;
   }// removePermission

   /**
    * Only counts types; a type holding an empty map, which extendWith can copy in, still makes
    * this non-empty.
    */
   public boolean isEmpty() {
      boolean retval = true;

      if (this.Types.size() > 0) {
         retval = false;
      }// if

      return retval;
   }// isEmpty

   /* merge
    * Merges the active permissions of other permissions into this permissions.
    * If there is same name in actual type and other type, then the higher level is kept.
    */
   public void merge(Permissions otherpermissions) {
      Permission otherperm;
      Permission thisperm;
      int level;
      TreeMap items;
      Vector v = otherpermissions.getAllActivePermission();
      int n = v.size();
      for (int i = 0; i < n; i++) {
         otherperm = (Permission)v.elementAt(i);
         // Only active entries of the other object are merged, keyed by their Type and Name fields
         // as stored, without upper-casing.
         if (!this.Types.containsKey(otherperm.Type)) {
            this.Types.put(new String(otherperm.Type),new TreeMap());
         }
         items = (TreeMap)this.Types.get(otherperm.Type);

         // For a name on both sides the existing object keeps the higher level, e.g. 3 here and 5
         // there gives 5, and keeps its own Active flag.
         if (items.containsKey(otherperm.Name)) {
            thisperm = (Permission)items.get(otherperm.Name);
            level = Math.max(thisperm.Level,otherperm.Level);
            thisperm.Level = level;
            items.put(thisperm.Name,thisperm);
         } else {
            items.put(otherperm.Name,new Permission(otherperm));
         }
         this.Types.put(otherperm.Type,items);
      }// for
   }// merge

/**
 * Checks the active permissions of this object in the given type against the checked permissions.
 *
 * @param checktype permission type
 * @param checkperms checked permissions
 * @return true if the checked permissions reach the level of at least one of them
 */
   public boolean isPermittedWith(String checktype,Permissions checkperms) {
      boolean ispermitted = false;
      Vector thisperms;
      Permission thisperm;
      int n,i;
      int userpermlevel;

      // Each active entry of this object in checktype is a required level; checkperms passes if
      // its level for the same type and name reaches any one of them.
      thisperms = this.getActivePermissionsInType(checktype);
      n = thisperms.size();
      for (i = 0; i < n; i++) {
         thisperm = (Permission)thisperms.elementAt(i);
         userpermlevel = checkperms.getPermissionLevel(thisperm.Type, thisperm.Name);
         // Example: a required REPORT/SALES level 5 is met by a checked level 7 but not by 4; a
         // required level 0 is met even when checkperms lacks the entry, since a missing one reads
         // as 0. An absent or empty type returns false.
         if (userpermlevel >= thisperm.Level) {
            ispermitted = true;
            break;
         }// if
      }// for
      return ispermitted;
   }// isPermittedWith

   /**
    * Returns copies in type order, then name order, inactive entries included.
    */
   public Vector getAllPermission() {
      Vector v = new Vector();
      TreeMap items;
      Permission perm;

      Iterator it1 = this.Types.values().iterator();
      while (it1.hasNext()) {
         items = (TreeMap)it1.next();
         Iterator it2 = items.values().iterator();
         while (it2.hasNext()) {
            perm = (Permission)it2.next();
            v.addElement(new Permission(perm));
         }// while
      }// while
      return v;
   }// getAllPermission

   public Vector getAllActivePermission() {
      Vector v = new Vector();
      TreeMap items;
      Permission perm;

      Iterator it1 = this.Types.values().iterator();
      while (it1.hasNext()) {
         items = (TreeMap)it1.next();
         Iterator it2 = items.values().iterator();
         while (it2.hasNext()) {
            perm = (Permission)it2.next();
            if (perm.Active) {
               v.addElement(new Permission(perm));
            }// if
         }// while
      }// while
      return v;
   }// getAllActivePermission

   /**
    * The type is upper-cased; an unknown type yields an empty Vector.
    */
   public Vector getPermissionsInType(String type){
      Vector v = new Vector();
      TreeMap items;
      Permission perm;
      Iterator it2;
      if (this.Types.containsKey(type.toUpperCase())) {
         items = (TreeMap)this.Types.get(type.toUpperCase());
         it2 = items.values().iterator();
         while (it2.hasNext()) {
            perm = (Permission)it2.next();
            v.addElement(new Permission(perm));
         }// while
      }// if
      return v;
   }// getPermissionsInType

   public Vector getActivePermissionsInType(String type){
      Vector v = new Vector();
      TreeMap items;
      Permission perm;
      Iterator it2;
      if (this.Types.containsKey(type.toUpperCase())) {
         items = (TreeMap)this.Types.get(type.toUpperCase());
         it2 = items.values().iterator();
         while (it2.hasNext()) {
            perm = (Permission)it2.next();
            if (perm.Active) {
               v.addElement(new Permission(perm));
            }// if
         }// while
      }// if
      return v;
   }// getActivePermissionsInType

   public String toString() {
      return new StringBuffer().append("{Permissions: ").append(this.Types).append("}").toString(); 
   }
   
   /**
    * One Permission.toString per line, each followed by UTIL_.CRLF.
    */
   public String detailAllPermission() {
      StringBuffer sb = new StringBuffer();
      Vector v = getAllPermission();
      int n = v.size();
      Permission perm;
      for (int i = 0; i < n; i++) {
         perm = (Permission)v.elementAt(i);
         sb.append(perm.toString());
         sb.append(UTIL_.CRLF);
      }// for
      return sb.toString();
   }
}// class Permissions
