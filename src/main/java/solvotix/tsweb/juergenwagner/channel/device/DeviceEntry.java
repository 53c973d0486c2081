/*
 * Base type for rdpdr devices: it declares the type, DOS name, announce data and per-IRP request
 * handler a subclass supplies, and gathers the MS-RDPEFS DeviceType, MajorFunction and NTSTATUS
 * codes that devices answer with. The static helpers convert between Java strings and UTF-16LE and
 * copy bytes at a reader's position while advancing it.
 */
package solvotix.tsweb.juergenwagner.channel.device;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import solvotix.tsweb.juergenwagner.PacketReader;
import solvotix.tsweb.juergenwagner.printing.pdf.ClientSession;

/**
 * One device of the rdpdr channel (MS-RDPEFS 2.2.1.3 DEVICE_ANNOUNCE): a drive or a printer.
 */
public abstract class DeviceEntry {
	// DeviceType
	public static final int RDPDR_DTYP_PRINT = 0x4;
	public static final int RDPDR_DTYP_FILESYSTEM = 0x8;
	// MajorFunction
	public static final int IRP_MJ_CREATE = 0x0;
	public static final int IRP_MJ_CLOSE = 0x2;
	public static final int IRP_MJ_READ = 0x3;
	public static final int IRP_MJ_WRITE = 0x4;
	public static final int IRP_MJ_QUERY_INFORMATION = 0x5;
	public static final int IRP_MJ_SET_INFORMATION = 0x6;
	public static final int IRP_MJ_QUERY_VOLUME_INFORMATION = 0xA;
	public static final int IRP_MJ_DIRECTORY_CONTROL = 0xC;
	public static final int IRP_MJ_DEVICE_CONTROL = 0xE;
	public static final int IRP_MJ_LOCK_CONTROL = 0x11;
	// NTSTATUS
	public static final int STATUS_SUCCESS = 0;
	public static final int STATUS_NO_MORE_FILES = 0x80000006;
	public static final int STATUS_UNSUCCESSFUL = 0xC0000001;
	public static final int STATUS_NO_SUCH_FILE = 0xC000000F;
	public static final int STATUS_ACCESS_DENIED = 0xC0000022;
	public static final int STATUS_OBJECT_NAME_NOT_FOUND = 0xC0000034;
	public static final int STATUS_OBJECT_NAME_COLLISION = 0xC0000035;
	public static final int STATUS_FILE_IS_A_DIRECTORY = 0xC00000BA;
	public static final int STATUS_NOT_SUPPORTED = 0xC00000BB;
	public static final int STATUS_DIRECTORY_NOT_EMPTY = 0xC0000101;
	public static final int STATUS_NOT_A_DIRECTORY = 0xC0000103;

	// set by ClientSession when it announces the device
	public int deviceId = 0;

	public abstract int getType();

	// PreferredDosName, at most 7 characters
	public abstract String getDosName();

	public abstract byte[] getDeviceData();

	// One Device I/O Request; in stands after the DR_DEVICE_IOREQUEST header. The device answers with
	// owner.completion(...) and owner.sendPdu(...).
	public abstract void request(ClientSession owner, int major, int minor, int fileId, int completionId, PacketReader in) throws IOException;

	// UTF-16LE, with a terminating NUL when nul is set
	public static byte[] unicode(String s, boolean nul) {
		// The NUL is added before encoding, so it becomes two zero bytes; "C:" encodes to 6 bytes.
		return (nul ? s + "\0" : s).getBytes(StandardCharsets.UTF_16LE);
	}

	// reads len bytes of UTF-16LE and drops the terminating NUL
	public static String readUnicode(PacketReader in, int len) {
		byte[] b = new byte[len];
		// Copies before skipping, so the reader ends right after the len bytes whatever they hold;
		// len 10 holding "abc" and two NULs yields "abc".
		in.copyTo(b, 0, in.getPosition(), len);
		in.skip(len);
		String s = new String(b, StandardCharsets.UTF_16LE);
		int nul = s.indexOf('\0');
		return nul >= 0 ? s.substring(0, nul) : s;
	}

	public static void writeBytes(PacketReader out, byte[] b) {
		// Writes at the current position and then advances past the bytes, the counterpart of
		// readUnicode's copy-and-skip.
		out.writeBytes(b, 0, out.getPosition(), b.length);
		out.skip(b.length);
	}
}
