package solvotix.tsweb.juergenwagner;

// RDP client constants
public class Config {
	// MCS I/O channel id; static virtual channels follow it
	public static int channelIdOffset = 1003;
}
