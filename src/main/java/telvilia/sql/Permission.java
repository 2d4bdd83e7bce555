/*
 * Holds one permission: a type, a name, an active flag and an integer level, with constructors
 * that build it from text or copy another.
 */
package telvilia.sql;

import java.io.Serializable;

public class Permission implements Serializable {
	public static final int LEVEL_MAX = 99999;

	//-------------------
	public String Type = new String();
	public boolean Active = false;
	public String Name = new String();
	public int Level = 0;

	public Permission() {
		super();
	}

	public Permission(String type, String name, String level) {
		this();
		this.Type = type;
		this.Active = true;
		this.Name = name;
		// A level that is not a parseable integer, such as "abc" or null, becomes LEVEL_MAX
		// (99999), the highest level.
		try {
			this.Level = Integer.parseInt(level);
		} catch (NumberFormatException ex1) {
			this.Level = Permission.LEVEL_MAX;
		}
	}

	/**
	 * Copy constructor; Permissions uses it so that returned and merged entries are separate
	 * objects from their source.
	 */
	public Permission(Permission permission) {
		this();
		this.Type = permission.Type;
		this.Active = permission.Active;
		this.Name = permission.Name;
		this.Level = permission.Level;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("{Permission: ");
		sb.append("Type=");
		sb.append(Type);
		sb.append(",");
		sb.append("Active=");
		sb.append(Active);
		sb.append(",");
		sb.append("Name=");
		sb.append(Name);
		sb.append(",");
		sb.append("Level=");
		sb.append(Level);
		sb.append("}");
		return sb.toString();
	}
}
