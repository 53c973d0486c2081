package org.jboss.netty.example.a;

// Key store of the gateway's TLS: the bytes of cert.jks (one short per signed byte), set by
// NSIOServer, and its passwords. There is no built-in key: without cert.jks TLS cannot start.
public final class a_2 {

	public static short[] c = null;

	// key password
	public static String a = "secret";

	// store password
	public static String b = "secret";

	public static byte[] bytes() {
		short[] key = c;
		if (key == null) {
			return null;
		}
		byte[] result = new byte[key.length];
		for (int i = 0; i < key.length; i++) {
			result[i] = (byte)key[i];
		}
		return result;
	}
}
