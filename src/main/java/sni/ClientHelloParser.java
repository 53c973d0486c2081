/*
 * Walks a buffer positioned at the start of a TLS record through the fixed ClientHello fields and
 * then the extensions list, collecting host_name entries into a new parser object. parse consumes
 * the buffer through relative reads, so the caller's buffer position is left after the last field
 * read.
 */
package sni;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

// Reads the SNI host names from a raw TLS ClientHello record (RFC 5246 7.4.1.2, RFC 6066 3)
public class ClientHelloParser {

	private final List<ServerNameEntry> serverNames = new ArrayList<ServerNameEntry>();

	public ClientHelloParser() {
	}

	public List<ServerNameEntry> getServerNames() {
		return this.serverNames;
	}

	// An SSLv2 hello or a non-handshake record gives no names; a truncated hello throws
	public static ClientHelloParser parse(ByteBuffer buffer) {
		ClientHelloParser result = new ClientHelloParser();

		// record header: type 22 (handshake), version, length; then handshake type 1 (client_hello) and 3-byte length
		if((buffer.get() & 0xFF) != 22) {
			return result;
		}
		// Skips the 2-byte version and 2-byte record length.
		buffer.position(buffer.position() + 4);
		if((buffer.get() & 0xFF) != 1) {
			return result;
		}
		// Skips the 3-byte handshake length, the 2-byte client version and the 32-byte random.
		buffer.position(buffer.position() + 3 + 2 + 32);

		skip(buffer, buffer.get() & 0xFF);			// session id
		skip(buffer, buffer.getShort() & 0xFFFF);	// cipher suites
		skip(buffer, buffer.get() & 0xFF);			// compression methods

		// A hello without extensions ends after the compression methods and yields no names.
		if(buffer.remaining() < 2) {
			return result;
		}

		// Absolute end offset: getShort runs before position() is read, so a length of 40 read at
		// position 100 gives 40 + 102 = 142.
		int extensionsEnd = (buffer.getShort() & 0xFFFF) + buffer.position();

		// Each extension needs a 4-byte header; only the first server_name extension is read, then
		// the loop breaks.
		while(buffer.position() + 4 <= extensionsEnd) {
			int type = buffer.getShort() & 0xFFFF;
			int length = buffer.getShort() & 0xFFFF;

			// Other extensions are skipped by their declared length.
			if(type != 0) {
				skip(buffer, length);
				continue;
			}

			int listEnd = (buffer.getShort() & 0xFFFF) + buffer.position();
			// Each entry needs a type byte and a 2-byte length; entries of other name types are
			// read and dropped.
			while(buffer.position() + 3 <= listEnd) {
				int nameType = buffer.get() & 0xFF;
				byte[] name = new byte[buffer.getShort() & 0xFFFF];
				buffer.get(name);
				if(nameType == 0) {
					// Name bytes are decoded as US-ASCII.
					result.serverNames.add(new ServerNameEntry(new String(name, StandardCharsets.US_ASCII)));
				}
			}
			break;
		}

		return result;
	}

	private static void skip(ByteBuffer buffer, int count) {
		buffer.position(buffer.position() + count);
	}
}
