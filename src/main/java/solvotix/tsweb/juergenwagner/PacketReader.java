/*
 * Keeps one byte array and one cursor that every read, write and skip advances, so a packet is
 * built or parsed by calling these methods in wire order. The integer methods build or split
 * values by shifting, little-endian unless the name says BE, and the block copies take explicit
 * offsets and leave the cursor alone. Two lengths coexist: size, the capacity or count of valid
 * bytes, and end, a marker that size() and getContentEnd() prefer once it is non-negative. Many
 * methods are aliases of one another, and apart from copyBytes none checks bounds, so running past
 * data throws ArrayIndexOutOfBoundsException.
 */
package solvotix.tsweb.juergenwagner;

// Byte buffer for RDP packets: little-endian by default, big-endian where named.
// size = valid bytes in data, end = end marker (-1 when not set), position = read/write index.
public class PacketReader {
	protected byte[] data;
	protected int position = 0;
	protected int size;
	protected int end = -1;

	/**
	 * Write buffer: size is the whole capacity and end stays -1 until markEnd, so size() reports
	 * the capacity until then.
	 */
	public PacketReader(int capacity) {
		this.data = new byte[capacity];
		this.size = capacity;
	}

	/**
	 * Wraps the caller's array itself, so writes here change it; end starts at its length, so the
	 * content counts as complete.
	 */
	public PacketReader(byte[] data) {
		this.data = data;
		this.size = data.length;
		this.end = data.length;
	}

	// position
	public final int getPosition() {
		return position;
	}

	public final int position() {
		return position;
	}

	public final void setPosition(int position) {
		this.position = position;
	}

	public final void seek(int position, RdpContext context) {
		this.position = position;
	}

	public final void skip(int n) {
		position += n;
	}

	public final void advance(int n) {
		position += n;
	}

	public final void rewind() {
		position = 0;
	}

	public final void reset() {
		position = 0;
	}

	// size and end marker
	public final int getSize() {
		return size;
	}

	public final void setSize(int size) {
		this.size = size;
	}

	public final int limit() {
		return size;
	}

	/**
	 * Called after the last write, so the cursor becomes the content length: a buffer of capacity
	 * 100 written up to position 42 then reports size() as 42.
	 */
	public final void markEnd() {
		end = position;
	}

	public final void finish() {
		end = position;
	}

	public final int getEnd() {
		return end;
	}

	public final void setEnd(int end) {
		this.end = end;
	}

	// length of the content: the end marker if set, else the size
	public final int size() {
		return end >= 0 ? end : size;
	}

	public final int getContentEnd() {
		return end >= 0 ? end : size;
	}

	// end marker, 0 when not set
	public final int getLength() {
		// Unlike size(), this never falls back to the capacity, and an end of exactly 0 also gives
		// 0.
		return end > 0 ? end : 0;
	}

	// reads
	public final int readByte() {
		// Masking turns the signed byte into 0..255, so byte -1 reads as 255.
		return data[position++] & 0xFF;
	}

	public final int readShort() {
		return readShortLE();
	}

	public final int readUInt16() {
		return readShortLE();
	}

	public final int readShortLE() {
		// Low byte first: bytes 34 12 give 0x1234, and the result is always 0..65535.
		int v = (data[position] & 0xFF) | ((data[position + 1] & 0xFF) << 8);
		position += 2;
		return v;
	}

	public final int readShortBE() {
		// High byte first, as in the MCS and BER headers: bytes 12 34 give 0x1234.
		int v = ((data[position] & 0xFF) << 8) | (data[position + 1] & 0xFF);
		position += 2;
		return v;
	}

	public final int readInt() {
		return readIntLE();
	}

	public final int readUInt32() {
		return readIntLE();
	}

	public final int readIntLE() {
		// The top byte shifted by 24 can set the sign bit, so values from 0x80000000 up come back
		// negative; callers that need them unsigned mask with 0xffffffffL.
		int v = (data[position] & 0xFF) | ((data[position + 1] & 0xFF) << 8) | ((data[position + 2] & 0xFF) << 16)
				| ((data[position + 3] & 0xFF) << 24);
		position += 4;
		return v;
	}

	// writes
	public final void writeByte(int v) {
		// Only the low 8 bits of v are stored.
		data[position++] = (byte) v;
	}

	public final void writeShort(int v) {
		writeShortLE(v);
	}

	public final void writeUInt16(int v) {
		writeShortLE(v);
	}

	public final void writeShortLE(int v) {
		// Bits above 16 are dropped, so 0x12345 is written as 45 23.
		data[position++] = (byte) v;
		data[position++] = (byte) (v >> 8);
	}

	public final void writeShortBE(int v) {
		data[position++] = (byte) (v >> 8);
		data[position++] = (byte) v;
	}

	public final void writeInt(int v) {
		writeIntLE(v);
	}

	public final void writeUInt32(int v) {
		writeIntLE(v);
	}

	public final void writeIntLE(int v) {
		data[position++] = (byte) v;
		data[position++] = (byte) (v >> 8);
		data[position++] = (byte) (v >> 16);
		data[position++] = (byte) (v >> 24);
	}

	// one byte per char, padded with zeros up to len
	public final void writeString(String s, int len) {
		// Each char is cast to a byte, keeping only its low 8 bits, and a string longer than len
		// is cut at len.
		for (int i = 0; i < len; i++)
			data[position++] = (byte) (i < s.length() ? s.charAt(i) : 0);
	}

	// block copies; none of them move the position
	public final void readBytes(byte[] dst, int dstOff, int srcPos, int len) {
		System.arraycopy(data, srcPos, dst, dstOff, len);
	}

	public final void copyToArray(byte[] dst, int dstOff, int srcPos, int len) {
		System.arraycopy(data, srcPos, dst, dstOff, len);
	}

	public final void copyTo(byte[] dst, int dstOff, int srcPos, int len) {
		System.arraycopy(data, srcPos, dst, dstOff, len);
	}

	public final void copyTo(PacketReader dst, int srcPos, int dstPos, int len) {
		System.arraycopy(data, srcPos, dst.data, dstPos, len);
	}

	public final void writeBytes(byte[] src, int srcOff, int dstPos, int len) {
		System.arraycopy(src, srcOff, data, dstPos, len);
	}

	public final void copyFrom(PacketReader src, int srcPos, int dstPos, int len) {
		System.arraycopy(src.data, srcPos, data, dstPos, len);
	}

	// false when there is nothing to copy
	public final boolean copyBytes(byte[] dst, int dstOff, int srcPos, int len) {
		// The bound is size, not the end marker: with size 10, srcPos 8 and len 3 gives 11 > 10,
		// so it returns false and copies nothing.
		if (len <= 0 || srcPos + len > size)
			return false;
		System.arraycopy(data, srcPos, dst, dstOff, len);
		return true;
	}

	public final byte[] getData() {
		return data;
	}

	// buffers are left to the garbage collector
	public final void release() {
	}
}
