/*
 * Turns compressed packet payloads back into plain bytes for one stream, choosing MPPC (8 KB or 64
 * KB window), Ncrush or Xcrush from the low four bits of each packet's flags. decompress
 * reallocates all history only when that type changes, copies out the payload, and dispatches to
 * one decoder. It returns the bytes in a new PacketWriter and also fills a results array. Each
 * decoder writes into history that persists across calls and returns only the bytes this packet
 * added, so packets must arrive in stream order. Xcrush payloads may first pass through a nested
 * MPPC decoder held in the Xcrush state, and a flush in a decoder with a parent clears the pending
 * reset that markReset raised on that parent.
 */
package solvotix.tsweb.juergenwagner.compression;

import java.util.Arrays;

import solvotix.tsweb.juergenwagner.PacketWriter;

public final class PacketDecompressor extends DecompressorBase
{
	/**
	 * -1 matches no type value, so the first decompress call always runs setCompressionType and
	 * allocates the buffers.
	 */
	private int compressionType = -1;
	/**
	 * Set by markReset(true) and read by a child decoder's flush, which honours the pending reset
	 * only if at most 10000 ms have passed since this time.
	 */
	private long lastResetTime = 0;
	private boolean resetPending = false;
	/**
	 * Scratch array copied into the Ncrush buffer when a packet asks the history to slide;
	 * reallocated zeroed at 32768 bytes on each type change.
	 */
	private byte[] history;
	/**
	 * Position of the next MPPC output byte in window; kept between packets so back-references can
	 * reach earlier packets' output.
	 */
	private int historyPos;
	/**
	 * MPPC history, sized by compression type.
	 */
	private byte[] window;
	/**
	 * All-zero array of the same size, copied over the history on a flush so a flushed stream
	 * restarts from zeros.
	 */
	private byte[] windowBackup;

	private String errorPrefix = "Error while decompressing packet";

	private NcrushState ncrushState = null;
	private XcrushState xcrushState = null;
	/**
	 * Owner whose pending Xcrush reset is settled when this decoder sees a flush; null for a
	 * top-level decoder.
	 */
	private PacketDecompressor parent = null;

	public PacketDecompressor() { }
	
	public PacketDecompressor(PacketDecompressor parent)
	{
		this.parent = parent;
	}

	/**
	 * Configures the MPPC50 type so the buffers exist before the first packet; a packet of another
	 * type reconfigures anyway.
	 */
	public final void initialize() throws DecompressException
	{
		setCompressionType(CompressionType.MPPC50);
	}

	/**
	 * Reallocates every buffer for the given type, so all history of the previous type is dropped;
	 * values other than 0 to 3 are rejected. For example, type 1 gives 64 KB window and backup
	 * arrays, and type 3 gives 2,000,000-byte arrays plus a fresh Xcrush state.
	 */
	private void setCompressionType(CompressionType parType)
	throws DecompressException
	{
		int bufferSize;
		switch (parType.getValue())
		{
		case 0:
			bufferSize = 8192;
			break;
		case 1:
			bufferSize = 65536;
			break;
		case 2:
			bufferSize = 65536;
			// Type 2 always ends with a fresh NcrushState; the old one's arrays are released
			// first.
			if (this.ncrushState == null)
				this.ncrushState = new NcrushState();
			else
			{
				this.ncrushState.historyBuffer = null;
				this.ncrushState.offsetCache = null;
				this.ncrushState = new NcrushState();
			}
			break;
		case 3:
			bufferSize = 2000000;

			// Type 3 likewise replaces any Xcrush state, passing this decoder to its constructor.
			if (xcrushState == null) {
				xcrushState = new XcrushState(this);
			} else {
				this.xcrushState.historyBuffer = null;
				this.xcrushState = new XcrushState(this);
			}
			break;
		default:
			throw new DecompressException(
					new StringBuilder(
							"Bad MPPC compression type: ").append(parType)
							.toString());
		}

		System.out.println(new StringBuilder("Compression: ").append(parType)
				.toString());
		
		// Stored only after the switch accepts the type, so a rejected type leaves the old
		// configuration in place.
		this.compressionType = parType.getValue();
		this.window = new byte[bufferSize];
		this.windowBackup = new byte[bufferSize];
		Arrays.fill(this.windowBackup, (byte)0);
		this.history = new byte[32768];
		Arrays.fill(this.history, (byte)0);
		this.historyPos = 0;
	}

	@Override
	public final PacketWriter decompress(PacketWriter compressed,
			int compressedLen, int flags, Object[] results)
	throws DecompressException
			{
		byte[] decompressed;
		// The type sits in the low nibble; the higher bits (compressed, reset, flush) are passed
		// whole to the decoder.
		int compressionType = flags & 0xF;
		byte[] compressedArray;
		try
		{
			// Only a change of type reallocates; consecutive packets of the same type keep their
			// history.
			if (this.compressionType != compressionType) {
				setCompressionType(CompressionType.values()[compressionType]);
			}
		}
		catch (IndexOutOfBoundsException ex)
		{
			// A nibble beyond the end of CompressionType.values() surfaces as an index exception
			// and is rewrapped here.
			throw new DecompressException(
					new StringBuilder(
							"Unknown compression type: ").append(
									ex.getMessage()).toString());
		}

		// The payload is copied from the packet's current position into its own array, so the
		// decoders index plain bytes.
		compressedArray = new byte[compressedLen];
		compressed.readBytes(compressedArray, 0, compressed.getPosition(), compressedLen);
		switch (compressionType) {
		case 0: 
		case 1: 
			// Both MPPC sizes share one decoder; bit 0 of flags selects the 64 KB layout.
			decompressed = decodeMppc(compressedArray, compressedLen, flags, 0);
		
			break;
		case 2: 
			decompressed = decodeNcrush(compressedArray, compressedLen, flags);
		
			break;
		case 3: 
			// Xcrush packets start with two flag bytes; level 2 is MPPC, level 1 is Xcrush
			if (compressedLen < 2) {
				throwError("Xcrush_dec: -1000");
				decompressed = compressedArray;
			} else {
				int level1Flags = compressedArray[0] & 0xFF;
				int level2Flags = compressedArray[1] & 0xFF;
				int xcrushStart = 2;
				int xcrushLen = compressedLen - 2;
				byte[] xcrushInput;
				if ((level1Flags & 0x10) != 0) { // L1_INNER_COMPRESSION: level 2 is always 64K MPPC
					// The inner pass runs in the Xcrush state's own decoder, so its window is
					// separate from this one. It reads from index 2, and its output becomes the
					// Xcrush input from index 0.
					xcrushInput = this.xcrushState.mppcDecompressor.decodeMppc(compressedArray, xcrushLen, level2Flags | 1, 2);
					xcrushStart = 0;
					xcrushLen = xcrushInput.length;
				} else {
					// Without inner compression, Xcrush reads the original array, skipping the two
					// flag bytes through xcrushStart.
					xcrushInput = compressedArray;
				}
				decompressed = decodeXcrush(xcrushInput, xcrushLen, level1Flags, xcrushStart);
			}
			break;
		
		default: 
			throw new DecompressException(
					new StringBuilder("Failed to decompress packet: Compression type ")
					.append(String.format("0x%x", compressionType))
					.append(" is not supported.")
					.toString());
		}
		// results needs at least three slots, the third an int[] of length one or more, or these
		// stores throw. The caller gets the plain bytes, the compressed bytes and the flags.
		results[0] = decompressed;
		results[1] = compressedArray;
		((int[])results[2])[0] = flags;
		
		// The caller receives a fresh packet over the decoded bytes, positioned at its start.
		PacketWriter decompressedPacket = new PacketWriter(decompressed);
		decompressedPacket.setPosition(0);
		decompressedPacket.setEnd(decompressedPacket.getEnd());
		decompressedPacket.getPosition();
		return decompressedPacket;
			}

	/**
	 * Decodes one MPPC packet from start into window at historyPos and returns a copy of just the
	 * new bytes. Bits are read most significant first through bitBuffer, whose top bitCount bits
	 * are valid. Bit 0 of flags picks the 64 KB layout (3 prefix bits, mask 65535) over the 8 KB
	 * one (2 prefix bits, mask 8191).
	 */
	private byte[] decodeMppc(byte[] compressedArray, int compressedLen, int flags, int start)
	throws DecompressException
	{
		int compressedPos = start;
		int bitCount = 0;
		boolean largeHistory = (flags & 1) != 0;
		int minPrefixBits = 3;
		int maxLengthPrefix = 14;
		int lengthBitsBase = 16;
		int historyMask = 65536;

		if (!largeHistory)
		{
			minPrefixBits = 2;
			maxLengthPrefix = 11;
			lengthBitsBase = 13;
			historyMask = 8192;
		}
		// Turns 65536 or 8192 into the mask 65535 or 8191 that wraps back-reference positions into
		// the window.
		historyMask--;

		// Restarts writing at the window's start but keeps its contents, so offsets can still wrap
		// to the old data.
		if ((flags & 64) != 0) this.historyPos = 0;

		// A flush zeroes the window by copying the zero backup over it and restarts at position 0.
		if ((flags & 128) != 0)
		{
			System.arraycopy(this.windowBackup, 0, this.window, 0, this.window.length);

			this.historyPos = 0;

			// A flush also settles the parent's pending reset. If markReset(true) came within the
			// last 10000 ms and the parent's Xcrush history holds data, that history is zeroed.
			// Either way, the pending flag and time are cleared.
			if (this.parent != null) {
				PacketDecompressor owner = this.parent;
				if ((owner.xcrushState != null) && (owner.resetPending)) {
					if (System.currentTimeMillis() - owner.lastResetTime <= 10000L && owner.xcrushState.historyOffset > 0) {
						owner.lastResetTime = 0L;
						owner.resetPending = false;
						for (int idx = 0; idx < owner.xcrushState.historyBuffer.length; idx++) {
							owner.xcrushState.historyBuffer[idx] = 0;
						}
						owner.xcrushState.historyOffset = 0;
						System.out.println("Xcrush reset");
					} else {
						owner.lastResetTime = 0L;
						owner.resetPending = false;
					}
				} else {
					owner.lastResetTime = 0L;
					owner.resetPending = false;
				}
			}
		}

		if ((flags & 32) == 0)
		{
			// Packet is not compressed (a flush above still applies)
			return copyRange(compressedArray, start, compressedLen);
		}

		int bitBuffer;
		int outPos;
		// outStart remembers where this packet's output begins, so only its bytes are returned;
		// bitBuffer is overwritten by the first refill before it is tested.
		int outStart = outPos = bitBuffer = this.historyPos;

		if (compressedLen <= 0)
			throw new DecompressException(
				new StringBuilder(errorPrefix).append(": compression length is 0").toString());

		// srcEnd counts from start, so a nonzero start skips leading bytes without shortening the
		// payload.
		int srcEnd = compressedPos + compressedLen;

		while (true)
		{
			// A new byte goes into the top 8 bits; running out exactly at a code boundary is the
			// normal end of the packet.
			if (bitCount == 0)
			{
				if (compressedPos >= srcEnd)
				{
					break;
				}
				bitBuffer = (compressedArray[compressedPos++] & 0xFF) << 24;
				bitCount = 8;
			}
			// Example: byte 0x41 loads as 0x41000000, which is non-negative, so 0x41 is written
			// and bitCount drops to 0.
			if (bitBuffer >= 0)
			{
				// Literal below 0x80: a 0 bit followed by 7 bits
				if (bitCount < 8)
				{
					// If no input is left with fewer than 8 bits buffered, those bits are padding
					// and must be zero; otherwise the packet is malformed.
					if (compressedPos >= srcEnd)
					{
						if (bitBuffer != 0) {
							throw new DecompressException(errorPrefix);
						}
						break;
					}
					bitBuffer |= (compressedArray[compressedPos++] & 0xFF) << 24 - bitCount;
					bitCount += 8;
				}

				// Every write is checked against the window length, so output that would run past
				// the end fails instead of wrapping.
				if (outPos >= this.window.length) {
					throw new DecompressException(errorPrefix);
				}

				this.window[(outPos++)] = (byte)(bitBuffer >> 24);

				bitBuffer <<= 8;
				bitCount -= 8;
				continue;
			}

			// bits drops the leading 1; its new top bit separates a high literal (10) from a copy
			// tuple (11).
			int bits = bitBuffer << 1;

			if (--bitCount == 0)
			{
				if (compressedPos >= srcEnd) {
					throw new DecompressException(errorPrefix);
				}
				bits = (compressedArray[compressedPos++] & 0xFF) << 24;
				bitCount = 8;
			}

			if (bits >= 0)
			{
				// Literal 0x80 and above: bits 10 followed by 7 bits
				if (bitCount < 8)
				{
					if (compressedPos >= srcEnd) {
						throw new DecompressException(errorPrefix);
					}
					bits |= (compressedArray[compressedPos++] & 0xFF) << 24 - bitCount;
					bitCount += 8;
				}

				if (outPos >= this.window.length) {
					throw new DecompressException(errorPrefix);
				}

				// OR-ing 0x80 restores the high bit implied by the 10 prefix; code 10 followed by
				// 1000001 writes 0xC1.
				this.window[(outPos++)] = (byte)(bits >>> 24 | 0x80);

				bitBuffer = bits << 8;
				bitCount -= 8;
				continue;
			}

			// Copy tuple: offset prefix, offset, then length of match
			int offsetBits = bits << 1;

			// Makes sure the prefix bits tested by the switch below (three or two) are buffered
			// before reading them.
			if (--bitCount < minPrefixBits) {
				if (compressedPos >= srcEnd) {
					throw new DecompressException(errorPrefix);
				}
				offsetBits |= (compressedArray[compressedPos++] & 0xFF) << 24 - bitCount;
				bitCount += 8;
			}

			int prefixLen;
			int offsetShift;
			int offsetBase;
			int tupleBits;

			// With 64 KB history, after the 11 already read: 111 gives a 6-bit offset (0-63), 110
			// an 8-bit offset plus 64 (64-319), 10 an 11-bit offset plus 320 (320-2367), and 0 a
			// 16-bit offset plus 2368. tupleBits is the prefix plus offset width, e.g. 3 + 6 = 9.
			if (largeHistory)
			{
				switch (offsetBits >>> 29) {
				case 4:
				case 5:
					prefixLen = 2;
					offsetShift = 21;
					offsetBase = 320;
					tupleBits = 13;
					break;
				case 6:
					prefixLen = 3;
					offsetShift = 24;
					offsetBase = 64;
					tupleBits = 11;
					break;
				case 7:
					prefixLen = 3;
					offsetShift = 26;
					offsetBase = 0;
					tupleBits = 9;
					break;
				default:
					prefixLen = 1;
					offsetShift = 16;
					offsetBase = 2368;
					tupleBits = 17;
					break;
				}
			}
			else
			{
				// With 8 KB history: 11 gives 0-63, 10 gives an 8-bit offset plus 64, and 0 a
				// 13-bit offset plus 320, read as 14 bits whose top bit is that 0.
				switch (offsetBits >>> 30) {
				case 2:
					prefixLen = 2;
					offsetShift = 24;
					offsetBase = 64;
					tupleBits = 10;
					break;
				case 3:
					prefixLen = 2;
					offsetShift = 26;
					offsetBase = 0;
					tupleBits = 8;
					break;
				default:
					prefixLen = 0;
					offsetShift = 18;
					offsetBase = 320;
					tupleBits = 14;
					break;
				}
			}

			// Tops up until the prefix and the whole offset field are buffered.
			for (; bitCount < tupleBits; bitCount += 8) {
				if (compressedPos >= srcEnd) {
					throw new DecompressException(errorPrefix);
				}
				offsetBits |= (compressedArray[compressedPos++] & 0xFF) << 24 - bitCount;
			}

			// Dropping the prefix leaves the offset at the top; shifting further by the offset
			// width leaves the length code at the top of lengthBits.
			int shifted = offsetBits << prefixLen;
			int copyOffset = (shifted >>> offsetShift) + offsetBase;
			int lengthBits = shifted << tupleBits - prefixLen;

			if ((bitCount -= tupleBits) == 0) {
				if (compressedPos >= srcEnd) {
					throw new DecompressException(errorPrefix);
				}
				lengthBits = (compressedArray[compressedPos++] & 0xFF) << 24;
				bitCount = 8;
			}

			int copyLength;
			// A length code of 0 means 3. Otherwise each leading 1 adds one value bit: 10 plus 2
			// bits gives 4-7, and 110 plus 3 bits gives 8-15.
			if (lengthBits >= 0) {
				copyLength = 3;
				bitBuffer = lengthBits << 1;
				bitCount--;
			} else {
				int remaining = maxLengthPrefix;
				do
				{
					lengthBits <<= 1;

					if (--bitCount == 0) {
						if (compressedPos >= srcEnd) {
							throw new DecompressException(errorPrefix);
						}
						lengthBits = (compressedArray[compressedPos++] & 0xFF) << 24;
						bitCount = 8;
					}
				}
				while ((lengthBits < 0) && (--remaining != 0));

				// remaining counts down once per extra 1 read, so lengthValueBits grows by one for
				// each.
				int lengthValueBits = lengthBitsBase - remaining;

				int valueBits = lengthBits << 1;

				bitCount--;

				for (; bitCount < lengthValueBits; bitCount += 8) {
					if (compressedPos >= srcEnd) {
						throw new DecompressException(errorPrefix);
					}
					valueBits |= (compressedArray[compressedPos++] & 0xFF) << 24 - bitCount;
				}

				// Takes the top lengthValueBits bits and sets the bit just above them; with 2 bits
				// 01, this gives 4 + 1 = 5.
				copyLength = valueBits >>> 32 - lengthValueBits & ~(-1 << lengthValueBits) | 1 << lengthValueBits;

				bitBuffer = valueBits << lengthValueBits;

				bitCount -= lengthValueBits;
			}

			// Both the write end and the source end must fit in the window, so a match is never
			// split across the window edge.
			if (outPos + copyLength > this.window.length) {
				throw new DecompressException(errorPrefix);
			}

			// The subtraction happens before the mask, so positions before 0 wrap to the window's
			// end: with 8 KB history, outPos 5 and offset 10 give 8187.
			int copyPos = outPos - copyOffset & historyMask;
			int copyEnd = copyLength + copyPos;

			if (copyEnd > this.window.length) {
				throw new DecompressException(errorPrefix);
			}

			// Copies byte by byte so overlapping matches repeat fresh output: offset 1 with length
			// 4 repeats the last byte four times.
			while (copyPos < copyEnd)
				this.window[(outPos++)] = this.window[(copyPos++)];
		}

		// Saved so the next packet continues after this one.
		this.historyPos = outPos;

		return copyRange(this.window, outStart, outPos - outStart);
	}

	/**
	 * Always throws after printing, so each decoder error is both logged to stdout and propagated.
	 */
	private static void throwError(String message) throws DecompressException {
		System.out.println(message);
		throw new DecompressException(message);
	}

	/**
	 * Returns a new array, so callers never see later writes into the history.
	 */
	private static byte[] copyRange(byte[] src, int offset, int count) {
		byte[] copy = new byte[count];
		System.arraycopy(src, offset, copy, 0, count);
		return copy;
	}

	/**
	 * Decodes one Ncrush packet into ncrushState.historyBuffer at historyOffset and returns a copy
	 * of the bytes it added. extra carries the packet flags: 0x40 slides the history, 0x80 clears
	 * it and the offset cache, and without 0x20 the input is returned unchanged. Bits are consumed
	 * least significant first from bitBuf, which holds bitsHeld valid bits.
	 */
	private byte[] decodeNcrush(byte[] src, int srcLen, int extra) throws DecompressException {
		byte[] dst = ncrushState.historyBuffer;
		int dstCapacity = ncrushState.historyEndOffset;

		// To slide, the last 32768 bytes move to the front and output resumes at 32768, after the
		// history array is copied in behind them. There must be more than 32768 bytes of history
		// for this.
		if ((extra & 0x40) != 0) {
			if (ncrushState.historyOffset - 32768 <= 0) {
				throwError("Ncrush_dec: -1002");
				return src;
			}
			System.arraycopy(dst, ncrushState.historyOffset - 32768, dst, 0, 32768);
			ncrushState.historyOffset = 32768;
			System.arraycopy(history, 0, dst, 32768, 32768);
		}
		if ((extra & 0x80) != 0) {
			ncrushState.historyOffset = 0;
			// Copies dst.length bytes from windowBackup, so the Ncrush buffer must be no longer
			// than that backup or arraycopy throws.
			System.arraycopy(windowBackup, 0, dst, 0, dst.length);
			for (int i = 0; i < ncrushState.offsetCache.length; i++)
				ncrushState.offsetCache[i] = 0;
		}

		int dstPos = ncrushState.historyOffset;

		if ((extra & 0x20) == 0)
			return src;

		int srcPos = 0;
		int i = 0, bitBuf, k, o, s, r;

		// At least the four bytes of the initial bit buffer must be present.
		if (srcLen < 4 || srcLen > src.length) {
			throwError("Ncrush_dec: -1001");
			return src;
		}

		// The first four bytes load little-endian, so the first byte lands in the lowest bits,
		// which are decoded first.
		int bitsHeld = 32;
		bitBuf = src[(srcPos++)] & 0xFF;
		k = src[(srcPos++)] & 0xFF;
		bitBuf |= k << 8;
		k = src[(srcPos++)] & 0xFF;
		bitBuf |= k << 16;
		k = src[(srcPos++)] & 0xFF;
		bitBuf |= k << 24;

		while (true)
		{
			// Low bits of bitBuf, masked by the bitMaskTable pair assembled here, index
			// decodeTable. Each entry keeps the symbol in its low 12 bits and the code length to
			// drop above them.
			i = bitBuf & (bitMaskTable[29] & 0xFF | (bitMaskTable[30] & 0xFF) << 8);

			o = decodeTable[i] & 0xFFF;
			s = decodeTable[i] >>> 12;

			bitBuf >>>= s;
			bitsHeld -= s;

			// The refill rule used after every field: below 16 bits, two bytes are appended above
			// the held bits. With one byte left, only it is appended. With none, decoding fails
			// only once more bits were consumed than were held.
			if (bitsHeld < 16) {
				if (srcPos + 1 >= srcLen) {
					if (srcPos >= srcLen) {
						if (bitsHeld < 0) {
							throwError("Ncrush_dec: -11");
							return src;
						}
					} else {
						k = src[(srcPos++)] & 0xFF;
						bitBuf += k << bitsHeld;
						bitsHeld += 8;
					}
				} else {
					k = src[(srcPos++)] & 0xFF;
					k |= (src[(srcPos++)] & 0xFF) << 8;
					bitBuf += k << bitsHeld;
					bitsHeld += 16;
				}
			}

			// Symbols 0-255 are literals, 256 ends the packet, 257-288 pick offset slots 0-31, and
			// 289-292 reuse cached offsets 0-3.
			if (o <= 255)
			{
				if (dstPos >= dstCapacity) {
					throwError("Ncrush_dec: -1003");
					return src;
				}
				dst[(dstPos++)] = (byte)decodeTable[i];
			}
			else if (o == 256) {
				break;
			}
			else
			{
				o -= 257;

				if (o > 31) {
					// Offset taken from the offset cache
					int cacheIndex = o - 32;
					if (cacheIndex > 3) {
						throwError("Ncrush_dec: -1004");
						return src;
					}

					// k is the cached distance; the length then follows exactly as it does for a
					// new offset.
					k = ncrushState.offsetCache[cacheIndex];

					i = bitBuf & (bitMaskTable[21] & 0xFF | (bitMaskTable[22] & 0xFF) << 8);

					int lengthIndex = matchLengthDecodeTable[i] & 0xFFF;
					s = matchLengthDecodeTable[i] >>> 12;

					bitBuf >>>= s;
					bitsHeld -= s;
					if (bitsHeld < 16) {
						if (srcPos + 1 >= srcLen) {
							if (srcPos >= srcLen) {
								if (bitsHeld < 0) {
									throwError("Ncrush_dec: -12");
									return src;
								}
							} else {
								r = src[(srcPos++)] & 0xFF;
								bitBuf += r << bitsHeld;
								bitsHeld += 8;
							}
						} else {
							r = src[(srcPos++)] & 0xFF;
							r |= (src[(srcPos++)] & 0xFF) << 8;
							bitBuf += r << bitsHeld;
							bitsHeld += 16;
						}
					}

					o = matchLengthBase[lengthIndex];

					// Length slots above 7 add extra bits: the bitMaskTable pair for s masks them
					// off bitBuf before s bits are dropped.
					if (lengthIndex > 7) {
						s = matchLengthExtraBits[lengthIndex];
						r = bitMaskTable[(3 + s * 2)] & 0xFF | (bitMaskTable[(4 + s * 2)] & 0xFF) << 8;
						r = bitBuf & r;

						bitBuf >>>= s;
						bitsHeld -= s;
						o += r;

						if (bitsHeld < 16) {
							if (srcPos + 1 >= srcLen) {
								if (srcPos >= srcLen) {
									if (bitsHeld < 0) {
										throwError("Ncrush_dec: -13");
										return src;
									}
								} else {
									r = src[(srcPos++)] & 0xFF;
									bitBuf += r << bitsHeld;
									bitsHeld += 8;
								}
							} else {
								r = src[(srcPos++)] & 0xFF;
								r |= (src[(srcPos++)] & 0xFF) << 8;
								bitBuf += r << bitsHeld;
								bitsHeld += 16;
							}
						}
					}
					// A cache hit swaps that entry with entry 0, so the distance just used moves
					// to the front.
					r = ncrushState.offsetCache[cacheIndex];
					ncrushState.offsetCache[cacheIndex] = ncrushState.offsetCache[0];
					ncrushState.offsetCache[0] = r;
				} else {
					r = copyOffsetBase[o];
					// The distance is copyOffsetBase minus one, plus extra bits for slots above 3.
					k = r - 1;

					if (o > 3) {
						s = copyOffsetExtraBits[o];
						r = bitMaskTable[(3 + s * 2)] & 0xFF | (bitMaskTable[(4 + s * 2)] & 0xFF) << 8;
						r = bitBuf & r;

						k += r;
						bitBuf >>>= s;
						bitsHeld -= s;

						if (bitsHeld < 16) {
							if (srcPos + 1 >= srcLen) {
								if (srcPos >= srcLen) {
									if (bitsHeld < 0) {
										throwError("Ncrush_dec: -14");
										return src;
									}
								} else {
									r = src[(srcPos++)] & 0xFF;
									bitBuf += r << bitsHeld;
									bitsHeld += 8;
								}
							} else {
								r = src[(srcPos++)] & 0xFF;
								r |= (src[(srcPos++)] & 0xFF) << 8;
								bitBuf += r << bitsHeld;
								bitsHeld += 16;
							}
						}
					}

					i = bitBuf & (bitMaskTable[21] & 0xFF | (bitMaskTable[22] & 0xFF) << 8);

					int lengthIndex = matchLengthDecodeTable[i] & 0xFFF;
					s = matchLengthDecodeTable[i] >>> 12;

					bitBuf >>>= s;
					bitsHeld -= s;
					if (bitsHeld < 16) {
						if (srcPos + 1 >= srcLen) {
							if (srcPos >= srcLen) {
								if (bitsHeld < 0) {
									throwError("Ncrush_dec: -16");
									return src;
								}
							} else {
								r = src[(srcPos++)] & 0xFF;
								bitBuf += r << bitsHeld;
								bitsHeld += 8;
							}
						} else {
							r = src[(srcPos++)] & 0xFF;
							r |= (src[(srcPos++)] & 0xFF) << 8;
							bitBuf += r << bitsHeld;
							bitsHeld += 16;
						}
					}

					o = matchLengthBase[lengthIndex];

					if (lengthIndex > 7) {
						s = matchLengthExtraBits[lengthIndex];
						r = bitMaskTable[(3 + s * 2)] & 0xFF | (bitMaskTable[(4 + s * 2)] & 0xFF) << 8;
						r = bitBuf & r;

						bitBuf >>>= s;
						bitsHeld -= s;
						o += r;

						if (bitsHeld < 16) {
							if (srcPos + 1 >= srcLen) {
								if (srcPos >= srcLen) {
									if (bitsHeld < 0) {
										throwError("Ncrush_dec: -16");
										return src;
									}
								} else {
									r = src[(srcPos++)] & 0xFF;
									bitBuf += r << bitsHeld;
									bitsHeld += 8;
								}
							} else {
								r = src[(srcPos++)] & 0xFF;
								r |= (src[(srcPos++)] & 0xFF) << 8;
								bitBuf += r << bitsHeld;
								bitsHeld += 16;
							}
						}
					}
					// A new distance is pushed to the front, and the oldest of the four is
					// dropped.
					ncrushState.offsetCache[3] = ncrushState.offsetCache[2];
					ncrushState.offsetCache[2] = ncrushState.offsetCache[1];
					ncrushState.offsetCache[1] = ncrushState.offsetCache[0];

					ncrushState.offsetCache[0] = k;
				}
				// r is the source position modulo 65536, used only in the bounds check below.
				r = dstPos - k & 0xFFFF;

				// Matches shorter than 2 are rejected, and both the source and the destination
				// must end inside dstCapacity.
				if (o < 2) {
					throwError("Ncrush_dec: -1005");
					return src;
				}
				if ((r >= dstCapacity - o) || (dstPos >= dstCapacity - o)) {
					throwError(new StringBuilder("Ncrush_dec: -1006 >>>> ").append(r).append(":").append(dstPos).append(" >>>> ").append(dstCapacity - o).toString());
					return src;
				}

				i = dstPos - k;
				int l = 0;
				// When the length exceeds the distance, m bytes are copied directly and the rest
				// cycles through the last k bytes: distance 2 and length 5 after ab writes ababa.
				int m = o > k ? k : o;

				if (i >= 0) {
					int end = m + dstPos;

					while (dstPos < end)
						dst[(dstPos++)] = dst[(i++)];
					end = o + (dstPos - k);

					while (dstPos < end) {
						l = l >= k ? 0 : l;
						dst[(dstPos++)] = dst[(i + l++)];
					}
				} else {
					// Source wraps around the end of the history buffer
					int t = dstCapacity - (k - dstPos);
					t += 1;
					while ((m > 0) && (t <= dstCapacity)) {
						dst[(dstPos++)] = dst[(t++)];
						m--;
					}
					// After the tail part, the remaining length cycles through the first k bytes
					// of the buffer.
					while (o > k) {
						l = l >= k ? 0 : l;
						dst[(dstPos++)] = dst[(l++)];
						o--;
					}
				}
			}
		}
		if (o != 256) {
			throwError("Ncrush_dec: -17");
			return src;
		}

		// extra is reused to hold where this packet's output began.
		extra = ncrushState.historyOffset;
		ncrushState.historyOffset = dstPos;
		return copyRange(dst, extra, dstPos - extra);
	}

	/**
	 * Decodes one Xcrush packet from src[start, start + cbSrc) into the Xcrush history at
	 * historyOffset and returns a copy of the added bytes. Flag 0x2 marks raw data copied whole,
	 * 0x1 marks a match list, and neither is an error. Nothing here moves old data down, so the
	 * history only grows until a packet restarts it.
	 */
	private byte[] decodeXcrush(byte[] src, int cbSrc, int flags, int start) throws DecompressException {
		if (cbSrc <= 0) {
			throwError("Xcrush_dec: -1001");
			return src;
		}
		if ((flags & 0x4) != 0) { // L1_PACKET_AT_FRONT: the history restarts, zero-filled
			Arrays.fill(xcrushState.historyBuffer, (byte) 0);
			xcrushState.historyOffset = 0;
		}
		int srcEnd = cbSrc + start;
		byte[] dst = xcrushState.historyBuffer;
		int cbDst = xcrushState.historyBufferSize;
		int dstPos = xcrushState.outputStart = xcrushState.historyOffset;
		int srcPos;

		if ((flags & 0x2) != 0) {
			srcPos = start;
		} else if ((flags & 0x1) != 0) {
			if (cbSrc < 2) {
				throwError("Xcrush_dec: -1004");
				return src;
			}
			// The match list is a 2-byte little-endian count, followed by 8-byte records holding
			// length (2 bytes), output offset (2) and history offset (4), all little-endian.
			int matchCount = src[start] & 0xFF | (src[start + 1] & 0xFF) << 8;
			int recordPos = start + 2;
			// Literal bytes follow the 8-byte match records
			srcPos = recordPos + (matchCount << 3);
			// The records must end by srcEnd; otherwise the count cannot be right and decoding
			// fails.
			if (srcPos <= srcEnd) {
				int outputOffset = 0;
				for (int matchIndex = 0; matchIndex < matchCount; matchIndex++) {
					int matchLength = src[recordPos++] & 0xFF | (src[recordPos++] & 0xFF) << 8;
					int matchOutputOffset = src[recordPos++] & 0xFF | (src[recordPos++] & 0xFF) << 8;
					int matchHistoryOffset = src[recordPos++] & 0xFF | (src[recordPos++] & 0xFF) << 8 | (src[recordPos++] & 0xFF) << 16 | (src[recordPos++] & 0xFF) << 24;

					// Output offsets must not go backwards; the gap since the last match is filled
					// from the literals. Example: a record with length 5 at output offset 3 copies
					// 3 literal bytes, then 5 bytes from its history offset.
					if (matchOutputOffset < outputOffset) {
						throwError("Xcrush_dec: -1005");
						return src;
					}
					if (matchLength > cbDst) {
						throwError("Xcrush_dec: -1006");
						return src;
					}
					if (matchHistoryOffset < 0 || matchHistoryOffset > cbDst) {
						throwError("Xcrush_dec: -1007");
						return src;
					}
					int literalLength = matchOutputOffset - outputOffset;
					if (literalLength > cbDst || srcPos + literalLength > srcEnd || dstPos + literalLength >= cbDst) {
						throwError("Xcrush_dec: -1008");
						return src;
					}
					if (literalLength > 0) {
						System.arraycopy(src, srcPos, dst, dstPos, literalLength);
						dstPos += literalLength;
						srcPos += literalLength;
						outputOffset += literalLength;
					}
					// Neither the copy's destination end nor its source end may reach cbDst.
					if (dstPos + matchLength >= cbDst || matchHistoryOffset + matchLength >= cbDst) {
						throwError("Xcrush_dec: -1011");
						return src;
					}
					int copySrc = matchHistoryOffset;
					int copyDst = dstPos;
					// Copies byte by byte, so a source that overlaps the destination repeats
					// freshly written bytes.
					int end = matchLength + copyDst;

					while (copyDst < end) dst[(copyDst++)] = dst[(copySrc++)];
					outputOffset += matchLength;
					dstPos += matchLength;
				}
			} else {
				throwError("Xcrush_dec: -1004");
				return src;
			}
		} else {
			throwError("Xcrush_dec: -1002");
			return src;
		}

		// Literals left after the last match, or all of them for raw data, are appended.
		if (srcPos < srcEnd) {
			int i = srcEnd - srcPos;
			if (dstPos + i < cbDst) {
				System.arraycopy(src, srcPos, dst, dstPos, i);
				dstPos += i;
			} else {
				throwError("Xcrush_dec: -1012");
				return src;
			}
		}
		// Advancing historyOffset lets later packets' matches refer to this output.
		xcrushState.historyOffset = dstPos;
		return copyRange(dst, xcrushState.outputStart, dstPos - xcrushState.outputStart);
	}

	@Override
	public final void markReset(boolean pending)
	{
		// A pending reset records the time and is forwarded to the nested MPPC decoder, whose
		// failures are ignored. Clearing it just drops the flag and the time.
		if (pending)
		{
			this.lastResetTime = System.currentTimeMillis();
			this.resetPending = true;
			if ((this.xcrushState != null) && (this.xcrushState.mppcDecompressor != null))
				try {
					this.xcrushState.mppcDecompressor.markReset(pending);
				} catch (Exception ex) {
					// ignored
				}
		} else {
			this.lastResetTime = 0L;
			this.resetPending = false;
		}
	}

	/**
	 * Read-only tables shared by all instances; only the Ncrush decoder reads them.
	 */
	private static final int[] decodeTable = LookupTables.decodeTable;
	private static final int[] matchLengthDecodeTable = CrushTables.matchLengthDecodeTable;
	private static final int[] bitMaskTable = CrushTables.bitMaskTable;
	private static final int[] copyOffsetExtraBits = CrushTables.copyOffsetExtraBits;
	private static final int[] copyOffsetBase = CrushTables.copyOffsetBase;
	private static final int[] matchLengthExtraBits = CrushTables.matchLengthExtraBits;
	private static final int[] matchLengthBase = CrushTables.matchLengthBase;
}
