/*
 * Caches up to three SSLContexts behind one static monitor: a server context loaded from the JKS
 * bytes held in TlsKeyStore, and a TLS and an SSL client context built by trustAllClient. Each
 * getter builds its context on first use and returns the cached one afterwards. reloadKey replaces
 * the stored key bytes and drops the server context, so the next serverContext call rebuilds it
 * from the new key. The key bytes are read under NSIOServer.sslKeyLock and the contexts are
 * guarded by lock. serverContext takes sslKeyLock inside lock, while reloadKey takes the two one
 * after the other, never nested.
 */
package org.jboss.netty.example.a;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import com.selranex.socketjw.NSIOServer;

// SSLContexts: the server one from the key in TlsKeyStore, and two client ones (no certificate check)
// for outgoing TLS to the sub server
public final class SslContexts {

	/**
	 * Guards all three cached contexts; contextLock hands out the same object so callers can share
	 * it.
	 */
	private static final Object lock = new Object();

	/**
	 * Null until the first successful build, and null again after reloadKey.
	 */
	private static SSLContext server = null;

	private static SSLContext client = null;

	private static SSLContext clientAlternate = null;

	public static Object contextLock() {
		return lock;
	}

	public static SSLContext serverContext() {
		return serverContext(null);
	}

	// Builds the server context if there is none yet
	public static SSLContext serverContext(Object unused) {
		// A failed build leaves server null, so every later call tries again and returns null
		// until cert.jks can be loaded.
		synchronized (lock) {
			if (server == null) {
				try {
					byte[] key;
					// bytes() returns a freshly built array, so the copy is taken under the key
					// lock and later changes to the store do not affect this build.
					synchronized (NSIOServer.sslKeyLock) {
						key = TlsKeyStore.bytes();
					}
					if (key == null) {
						throw new Exception("no key, cert.jks not found");
					}
					KeyStore ks = KeyStore.getInstance("JKS");
					// The same key store is the source of both keys and trust; it is opened with
					// the store password here and its key with the key password below.
					ks.load(new ByteArrayInputStream(key), TlsKeyStore.storePassword.toCharArray());
					KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
					kmf.init(ks, TlsKeyStore.keyPassword.toCharArray());
					// with mutual auth, client certificates must be in cert.jks (as trusted entries)
					TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
					tmf.init(ks);
					SSLContext context = SSLContext.getInstance("TLS");
					context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
					// Assigned only after init succeeds, so a half-built context is never cached.
					server = context;
				} catch (Exception e) {
					System.out.println("Failed to initialize the server-side SSLContext: " + e.getMessage());
				}
			}
			return server;
		}
	}

	/**
	 * Built once with protocol name "TLS"; if the build fails the field stays null and the next
	 * call tries again.
	 */
	public static SSLContext tlsClient() {
		synchronized (lock) {
			if (client == null) {
				client = trustAllClient("TLS");
			}
			return client;
		}
	}

	/**
	 * Same as tlsClient but with protocol name "SSL", cached in its own field.
	 */
	public static SSLContext sslClient() {
		synchronized (lock) {
			if (clientAlternate == null) {
				clientAlternate = trustAllClient("SSL");
			}
			return clientAlternate;
		}
	}

	/**
	 * Returns null instead of throwing when the protocol cannot be set up, which leaves the
	 * caller's cache empty.
	 */
	private static SSLContext trustAllClient(String protocol) {
		try {
			SSLContext context = SSLContext.getInstance(protocol);
			context.init(null, new TrustManager[]{new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {}
				public void checkServerTrusted(X509Certificate[] chain, String authType) {}
				public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
			}}, null);
			return context;
		} catch (Exception e) {
			System.out.println("Failed to initialize the client-side SSLContext: " + e.getMessage());
			return null;
		}
	}

	// Rereads cert.jks from the data folder; the server context is rebuilt on next use
	public static void reloadKey() {
		// The file name is appended to getDataDir() with no separator, so that value is expected
		// to end with one.
		File file = new File(NSIOServer.getDataDir() + "cert.jks");
		if (!file.exists()) {
			System.out.println("cert.jks not found: " + file);
			return;
		}
		try {
			byte[] bytes = NSIOServer.readFileBytes(file.getPath());
			// Each signed byte is widened with sign extension, e.g. byte -1 becomes short -1, and
			// TlsKeyStore.bytes() narrows it back to the same byte.
			short[] key = new short[bytes.length];
			for (int i = 0; i < bytes.length; i++) {
				key[i] = (short)bytes[i];
			}
			// The bytes are replaced before server is cleared, so any rebuild caused by the
			// cleared field reads the new key.
			synchronized (NSIOServer.sslKeyLock) {
				TlsKeyStore.keyStoreData = key;
			}
			synchronized (lock) {
				server = null;
			}
			System.out.println("Key reread from cert.jks");
		} catch (Exception e) {
			// A read failure keeps both the old bytes and the cached context.
			System.out.println("Error while reading file!!!");
		}
	}
}
