/*
 * Adds no behaviour; both constructors pass straight to PacketReader.
 */
package solvotix.tsweb.juergenwagner;

// The packet buffer under the name the senders use; all members are in PacketReader.
public class PacketWriter extends PacketReader {

	public PacketWriter(int capacity) {
		super(capacity);
	}

	public PacketWriter(byte[] data) {
		super(data);
	}
}
