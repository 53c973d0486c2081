/*
 * Global mutable switches for caching and compression, plus OS type codes; osMajorType 0 matches
 * none.
 */
package solvotix.tsweb.juergenwagner;

public final class ModeFlags {
	
	public static boolean useCache = true;
	public static boolean useCompression = true;

	public static int osWindows = 0x01;
	public static int osLinux = 0x02;
	public static int osMac = 0x03;
	public static int osMajorType = 0x00;
}
