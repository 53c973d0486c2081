/*
 * Holds the JKS bytes as shorts, one per signed byte, plus the two passwords SslContexts uses to
 * open them.
 */
package org.jboss.netty.example.a;

// Key store of the gateway's TLS: the bytes of cert.jks (one short per signed byte), set by
// NSIOServer, and its passwords. There is no built-in key: without cert.jks TLS cannot start.
public final class TlsKeyStore {

	public static short[] keyStoreData = null;

	// key password
	public static String keyPassword = "secret";

	// store password
	public static String storePassword = "secret";

	/**
	 * Returns null while no store is set; otherwise a new array with each short narrowed back,
	 * e.g. -1 to byte -1.
	 */
	public static byte[] bytes() {
		short[] key = keyStoreData;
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
