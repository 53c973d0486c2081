package com;

import org.jboss.netty.buffer.ChannelBuffer;

// Packed web client script (html5/jws.js) and jar injection
public class enzip {

	// The packed script; null when there is none
	public static ChannelBuffer scriptBuffer = null;

	// No packed script is shipped: "" tells the caller there is nothing to write
	public static String loadScript() {
		return "";
	}

	public static byte[] packJar(String jarPath, String add) {
		throw new UnsupportedOperationException("not done yet: jar injection");
	}
}
