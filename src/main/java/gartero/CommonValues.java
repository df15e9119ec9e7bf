/*
 * Groups program-wide static constants: a version number, a development flag, a large negative
 * integer constant, and the numbered codes 1 to 4 for tag read, write, lock and kill.
 */
package gartero;

public class CommonValues {
	//--------version-------------
	public static final double CurrentVersion = 1.0;
	public static final int InvalidInteger = -999999;
	//----agent------
	public static final boolean DevMode = false;

	//----enum readtype------
	public static final int READTAGINFO = 1;
	public static final int WRITETAGINFO = 2;
	public static final int LOCKTAG = 3;
	public static final int KILLTAG = 4; 
}
