/*
 * Immutable wrapper around one host name string taken from a ClientHello.
 */
package sni;

// One host_name entry of the TLS server_name extension (RFC 6066)
public class ServerNameEntry {

	private final String name;

	public ServerNameEntry(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}
}
