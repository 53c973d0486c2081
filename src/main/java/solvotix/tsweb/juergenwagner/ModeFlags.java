package solvotix.tsweb.juergenwagner;

public final class ModeFlags {
	
	public static boolean useCache = true;
	public static boolean useCompression = true;

	public static int modeRdp = 0x01;
	public static int modeSsl = 0x02;
	public static int modeCredSsp = 0x03;
	public static int modeNone = 0x00;
}
