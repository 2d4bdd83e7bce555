/*
 * Holds a process-wide development flag that stays true until setUnderDevelop changes it.
 */
package telvilia.coll;

public class Properties {
	private static boolean IsUnderDevelop = true;

	public static void setUnderDevelop(boolean flag){
		IsUnderDevelop = flag;
	}
	public static boolean isUnderDevelop(){
		return IsUnderDevelop;
	}
	
}
