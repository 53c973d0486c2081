/*
 * Serves a local folder as an rdpdr file-system device: request dispatches each IRP by major
 * function to a helper that builds the reply through owner.completion, and the reply is sent once
 * through owner.sendPdu. Open files and directories live in files, under ids handed out from
 * nextFileId on create and removed on close. Every server path goes through resolve, which refuses
 * any path that canonicalizes outside the folder. Written content may go to a temp file that is
 * moved over the target on close, and a changed file is then offered to the page as a download
 * link.
 */
package solvotix.tsweb.juergenwagner.channel.device;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;

import solvotix.tsweb.juergenwagner.PacketReader;
import solvotix.tsweb.juergenwagner.PacketWriter;
import solvotix.tsweb.juergenwagner.RdpContext;
import solvotix.tsweb.juergenwagner.channel.files.PdfFileUtil;
import solvotix.tsweb.juergenwagner.printing.pdf.ClientSession;

/**
 * rdpdr disk device (MS-RDPEFS drive): shows a gateway folder as a drive in the session.
 */
public final class FileTransferChannel extends DeviceEntry {
	// one open file or directory
	private static final class OpenFile {
		File file;
		RandomAccessFile data;
		// -0 yes: new content goes to this file and replaces file on close
		File temp;
		boolean deleteOnClose;
		// created or written: offered to the page on close
		boolean changed;
		/**
		 * names holds the sorted matches of the last initial directory query, and next is the
		 * index of the entry to return next.
		 */
		String[] names;
		int next;
	}

	private ClientSession owner;
	// the folder shown as the drive; every path stays inside it
	private String folderPath;
	// PreferredDosName: "Shared" or "WebFile"
	private String dosName;
	private HashMap<Integer, OpenFile> files = new HashMap<Integer, OpenFile>();
	/**
	 * Starts at 1, so 0, the id a failed create returns, never names an open file.
	 */
	private int nextFileId = 1;

	public FileTransferChannel(ClientSession owner, String folderPath, String dosName) {
		this.owner = owner;
		this.folderPath = folderPath;
		this.dosName = dosName;
		// nothing else creates the user's folder (Rdesktop.setFileFolder: "File folder creating")
		new File(folderPath).mkdirs();
	}

	@Override
	public final int getType() {
		return RDPDR_DTYP_FILESYSTEM;
	}

	@Override
	public final String getDosName() {
		return dosName;
	}

	@Override
	public final byte[] getDeviceData() {
		return new byte[0];
	}

	// the file for a path of the server ("\dir\name"), null when it leaves the folder
	private File resolve(String path) throws IOException {
		// Root and joined path are both canonicalized, so ".." segments and symbolic links are
		// resolved before the prefix test.
		String root = new File(folderPath).getCanonicalPath();
		File file = new File(root + File.separator + path.replace('\\', File.separatorChar)).getCanonicalFile();
		if (!file.getPath().equals(root) && !file.getPath().startsWith(root + File.separator)) {
			System.out.println("Path outside the folder refused: " + path);
			return null;
		}
		return file;
	}

	@Override
	public final void request(ClientSession owner, int major, int minor, int fileId, int completionId, PacketReader in) throws IOException {
		// open is null for an unknown id; close still succeeds, while the file-based branches
		// answer with a failure status.
		OpenFile open = files.get(fileId);
		PacketWriter p;
		switch (major) {
		case IRP_MJ_CREATE:
			p = create(completionId, in);
			break;
		case IRP_MJ_CLOSE:
			// The entry is removed before closing, so the id is gone even if close throws.
			p = owner.completion(deviceId, completionId, STATUS_SUCCESS, 4);
			files.remove(fileId);
			if (open != null)
				close(open);
			p.writeInt(0);
			break;
		case IRP_MJ_READ: {
			int length = in.readInt();
			// The 64-bit offset is read low int first; masking the low half keeps its sign bit
			// from spreading, so low 0xFFFFFFFF and high 0 give 4294967295.
			long offset = in.readInt() & 0xFFFFFFFFL | (long) in.readInt() << 32;
			byte[] b = new byte[length];
			int n = 0;
			if (open != null && open.data != null) {
				open.data.seek(offset);
				// read returns -1 at end of file, clamped to 0 so an empty reply goes out instead.
				n = Math.max(0, open.data.read(b));
			}
			p = owner.completion(deviceId, completionId, open != null && open.data != null ? STATUS_SUCCESS : STATUS_UNSUCCESSFUL, 4 + n);
			p.writeInt(n);
			p.writeBytes(b, 0, p.getPosition(), n);
			p.skip(n);
			break;
		}
		case IRP_MJ_WRITE: {
			int length = in.readInt();
			long offset = in.readInt() & 0xFFFFFFFFL | (long) in.readInt() << 32;
			// Skips the 20 padding bytes so the position lands on the write data.
			in.skip(20);
			int status = STATUS_UNSUCCESSFUL;
			if (open != null && open.data != null) {
				open.data.seek(offset);
				open.data.write(in.getData(), in.getPosition(), length);
				open.changed = true;
				status = STATUS_SUCCESS;
			}
			p = owner.completion(deviceId, completionId, status, 5);
			// The reply is Length plus one padding byte, hence its 5 bytes.
			p.writeInt(status == STATUS_SUCCESS ? length : 0);
			p.writeByte(0);
			break;
		}
		case IRP_MJ_QUERY_INFORMATION:
			p = queryInformation(completionId, open, in.readInt());
			break;
		case IRP_MJ_SET_INFORMATION:
			p = setInformation(completionId, open, in);
			break;
		case IRP_MJ_QUERY_VOLUME_INFORMATION:
			p = queryVolume(completionId, in.readInt());
			break;
		case IRP_MJ_DIRECTORY_CONTROL:
			if (minor != 1)
				return; // change notification: left pending, no changes are reported
			p = queryDirectory(completionId, open, in);
			break;
		case IRP_MJ_LOCK_CONTROL:
			// Lock requests succeed without any locking; the 5-byte body is skipped, not written.
			p = owner.completion(deviceId, completionId, STATUS_SUCCESS, 5);
			p.skip(5);
			break;
		default:
			// device control and the rest
			p = owner.completion(deviceId, completionId, STATUS_NOT_SUPPORTED, 4);
			p.writeInt(0);
		}
		owner.sendPdu(p);
	}

	/**
	 * Reads the DR_CREATE_REQ fields in order, then maps disposition and options to a status and
	 * the Information byte: 0 created, 1 opened, 3 overwritten.
	 */
	private PacketWriter create(int completionId, PacketReader in) throws IOException {
		in.readInt(); // DesiredAccess
		in.skip(8); // AllocationSize
		in.readInt(); // FileAttributes
		in.readInt(); // SharedAccess
		int disposition = in.readInt();
		int options = in.readInt();
		// PathLength is in bytes, and readUnicode drops the trailing NUL.
		String path = readUnicode(in, in.readInt());
		File file = resolve(path);
		int status = STATUS_SUCCESS;
		int information = 1; // FILE_OPENED
		boolean directory = (options & 0x1) != 0; // FILE_DIRECTORY_FILE
		// A path outside the folder is denied; a missing file fails for FILE_OPEN (1) and
		// FILE_OVERWRITE (4) and is created for the other dispositions; an existing one fails for
		// FILE_CREATE (2) or a file/directory mismatch, and FILE_SUPERSEDE (0), FILE_OVERWRITE and
		// FILE_OVERWRITE_IF (5) report overwritten. Disposition 3 on an existing file stays opened
		// (1).
		if (file == null)
			status = STATUS_ACCESS_DENIED;
		else if (!file.exists()) {
			// FILE_OPEN and FILE_OVERWRITE need the file (xrdp-chansrv takes only NO_SUCH_FILE as "none", others as EIO)
			if (disposition == 1 || disposition == 4)
				status = new File(file.getParent()).isDirectory() ? STATUS_NO_SUCH_FILE : 0xC000003A; // STATUS_OBJECT_PATH_NOT_FOUND
			else if (!(directory ? file.mkdir() : file.createNewFile()))
				status = STATUS_ACCESS_DENIED;
			else
				information = 0; // FILE_SUPERSEDED: created
		} else if (disposition == 2) // FILE_CREATE
			status = STATUS_OBJECT_NAME_COLLISION;
		else if (directory && !file.isDirectory())
			status = STATUS_NOT_A_DIRECTORY;
		else if ((options & 0x40) != 0 && file.isDirectory()) // FILE_NON_DIRECTORY_FILE
			status = STATUS_FILE_IS_A_DIRECTORY;
		else if (disposition == 0 || disposition == 4 || disposition == 5)
			information = 3; // FILE_OVERWRITTEN

		int fileId = 0;
		if (status == STATUS_SUCCESS) {
			OpenFile open = new OpenFile();
			open.file = file;
			open.deleteOnClose = (options & 0x1000) != 0; // FILE_DELETE_ON_CLOSE
			// A newly created entry counts as changed, so close offers it even if nothing is
			// written.
			open.changed = information == 0;
			// Directories get no data stream, so reads and writes on them report failure.
			if (file.isFile()) {
				RdpContext session = owner.getContext();
				// With writeViaTempFile set, created or overwritten files are written to a temp
				// file in tempPath, or the default temporary directory when tempPath is empty;
				// close moves it over the target.
				if (information != 1 && session.writeViaTempFile) {
					open.temp = File.createTempFile("jw", ".tmp", session.tempPath.length() > 0 ? new File(session.tempPath) : null);
					open.data = new RandomAccessFile(open.temp, "rw");
				} else if (file.canWrite())
					open.data = new RandomAccessFile(file, "rw");
				else
					open.data = new RandomAccessFile(file, "r");
				// Truncates for the overwrite dispositions; a temp file is new and already empty.
				if (information == 3)
					open.data.setLength(0);
			}
			fileId = nextFileId++;
			files.put(fileId, open);
		}
		// fileId stays 0 when the create fails.
		PacketWriter p = owner.completion(deviceId, completionId, status, 5);
		p.writeInt(fileId);
		p.writeByte(information);
		return p;
	}

	/**
	 * The stream is closed before the temp file is moved over the target, and deletion or the
	 * download offer come only after the final content is in place.
	 */
	private void close(OpenFile open) throws IOException {
		if (open.data != null)
			open.data.close();
		if (open.temp != null)
			Files.move(open.temp.toPath(), open.file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		if (open.deleteOnClose)
			open.file.delete();
		// a new file of the session: the page offers it as W.dropboxonnewfile says
		else if (open.changed && open.file.isFile() && owner.getContext().connection != null)
			owner.getContext().connection.sendScript("if(W.dropboxonnewfile>0)W.alertDiv(\"<a href='" + PdfFileUtil.link(open.file)
					+ "' download>\"+W.downfiletext+\"</a>\", false, 30000);", true);
	}

	// FILETIME: 100 ns since 1601
	private static long fileTime(long millis) {
		// Adds the 11644473600 seconds between 1601 and 1970 in milliseconds, then scales to 100
		// ns units; 0 ms gives 116444736000000000.
		return (millis + 11644473600000L) * 10000L;
	}

	private static int attributes(File file) {
		// Read-only follows canWrite, and hidden follows the leading-dot naming convention.
		int a = file.isDirectory() ? 0x10 : 0x80; // DIRECTORY or NORMAL
		if (!file.canWrite())
			a |= 0x1; // READONLY
		if (file.getName().startsWith("."))
			a |= 0x2; // HIDDEN
		return a;
	}

	private static void writeLong(PacketWriter p, long v) {
		// Low int first, then high; each cast keeps 32 bits.
		p.writeInt((int) v);
		p.writeInt((int) (v >> 32));
	}

	// the four times, sizes and attributes of FILE_DIRECTORY/FULL/BOTH_INFORMATION
	private static void writeTimesSizes(PacketWriter p, File file) {
		// All four times (creation, access, write, change) use lastModified, the only time File
		// gives.
		long t = fileTime(file.lastModified());
		for (int i = 0; i < 4; i++)
			writeLong(p, t);
		long size = file.isDirectory() ? 0 : file.length();
		writeLong(p, size);
		// Allocation size rounds up to 4096-byte units: 5000 becomes 8192 and 0 stays 0.
		writeLong(p, (size + 4095) & ~4095L);
		p.writeInt(attributes(file));
	}

	/**
	 * Each reply is Length followed by a buffer of that size; the sizes match the fixed
	 * structures, e.g. 36 for four times plus attributes.
	 */
	private PacketWriter queryInformation(int completionId, OpenFile open, int infoClass) {
		PacketWriter p;
		if (open == null || !open.file.exists()) {
			p = owner.completion(deviceId, completionId, STATUS_NO_SUCH_FILE, 4);
			p.writeInt(0);
			return p;
		}
		File file = open.file;
		switch (infoClass) {
		case 4: // FileBasicInformation
			p = owner.completion(deviceId, completionId, STATUS_SUCCESS, 4 + 36);
			p.writeInt(36);
			for (int i = 0; i < 4; i++)
				writeLong(p, fileTime(file.lastModified()));
			p.writeInt(attributes(file));
			break;
		case 5: { // FileStandardInformation
			long size = file.isDirectory() ? 0 : file.length();
			p = owner.completion(deviceId, completionId, STATUS_SUCCESS, 4 + 22);
			p.writeInt(22);
			writeLong(p, (size + 4095) & ~4095L);
			writeLong(p, size);
			// NumberOfLinks is 1, followed by the DeletePending and Directory flag bytes.
			p.writeInt(1);
			p.writeByte(open.deleteOnClose ? 1 : 0);
			p.writeByte(file.isDirectory() ? 1 : 0);
			break;
		}
		case 35: // FileAttributeTagInformation
			p = owner.completion(deviceId, completionId, STATUS_SUCCESS, 4 + 8);
			p.writeInt(8);
			p.writeInt(attributes(file));
			p.writeInt(0);
			break;
		default:
			p = owner.completion(deviceId, completionId, STATUS_NOT_SUPPORTED, 4);
			p.writeInt(0);
		}
		return p;
	}

	private PacketWriter setInformation(int completionId, OpenFile open, PacketReader in) throws IOException {
		int infoClass = in.readInt();
		int length = in.readInt();
		// Skips the 24 padding bytes to reach SetBuffer.
		in.skip(24);
		int status = STATUS_SUCCESS;
		if (open == null)
			status = STATUS_UNSUCCESSFUL;
		else if (infoClass == 4) { // FileBasicInformation: the last write time
			in.skip(16);
			// Converts FILETIME back to Unix milliseconds, the inverse of fileTime; only positive
			// values are applied, so 0 and -1 leave the time as it is.
			long t = in.readInt() & 0xFFFFFFFFL | (long) in.readInt() << 32;
			if (t > 0)
				open.file.setLastModified(t / 10000L - 11644473600000L);
		} else if (infoClass == 20) { // FileEndOfFileInformation
			long size = in.readInt() & 0xFFFFFFFFL | (long) in.readInt() << 32;
			if (open.data != null)
				open.data.setLength(size);
		} else if (infoClass == 13) { // FileDispositionInformation
			// A zero-length buffer counts as delete. A directory that still has entries is
			// refused; list returns null for a plain file, so a file can always be marked.
			boolean delete = length == 0 || in.readByte() != 0;
			String[] names = open.file.list();
			if (delete && names != null && names.length > 0)
				status = STATUS_DIRECTORY_NOT_EMPTY;
			else
				open.deleteOnClose = delete;
		} else if (infoClass == 10) { // FileRenameInformation (MS-RDPEFS 2.2.3.3.9)
			// ReplaceIfExists, RootDirectory, then FileNameLength and the name; the target goes
			// through resolve like any create path.
			boolean replace = in.readByte() != 0;
			in.readByte(); // RootDirectory
			File target = resolve(readUnicode(in, in.readInt()));
			if (target == null)
				status = STATUS_ACCESS_DENIED;
			else if (target.exists() && !replace)
				status = STATUS_OBJECT_NAME_COLLISION;
			else {
				Files.move(open.file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				// open.file follows the move, so later queries and close use the new name.
				open.file = target;
			}
		} else if (infoClass != 19) // FileAllocationInformation needs nothing
			status = STATUS_NOT_SUPPORTED;
		PacketWriter p = owner.completion(deviceId, completionId, status, 5);
		// The reply echoes the request's Length plus one pad byte, even on failure.
		p.writeInt(length);
		p.writeByte(0);
		return p;
	}

	private PacketWriter queryVolume(int completionId, int infoClass) {
		File root = new File(folderPath);
		// Sizes are in 4096-byte allocation units, which match the 8 sectors of 512 bytes reported
		// below.
		long total = root.getTotalSpace() / 4096, free = root.getUsableSpace() / 4096;
		PacketWriter p;
		switch (infoClass) {
		case 1: { // FileFsVolumeInformation
			byte[] label = unicode(dosName, false);
			p = owner.completion(deviceId, completionId, STATUS_SUCCESS, 4 + 18 + label.length);
			p.writeInt(18 + label.length);
			writeLong(p, fileTime(root.lastModified()));
			// The serial number comes from dosName's hash, so the same name always gives the same
			// serial.
			p.writeInt(dosName.hashCode());
			p.writeInt(label.length);
			// SupportsObjects and Reserved, one byte each.
			p.writeByte(0);
			p.writeByte(0);
			writeBytes(p, label);
			break;
		}
		case 3: // FileFsSizeInformation
			p = owner.completion(deviceId, completionId, STATUS_SUCCESS, 4 + 24);
			p.writeInt(24);
			writeLong(p, total);
			writeLong(p, free);
			p.writeInt(8);
			p.writeInt(512);
			break;
		case 5: { // FileFsAttributeInformation
			byte[] name = unicode("NTFS", false);
			p = owner.completion(deviceId, completionId, STATUS_SUCCESS, 4 + 12 + name.length);
			p.writeInt(12 + name.length);
			p.writeInt(0x7); // case sensitive search, case preserved names, unicode on disk
			// MaximumComponentNameLength.
			p.writeInt(255);
			p.writeInt(name.length);
			writeBytes(p, name);
			break;
		}
		case 7: // FileFsFullSizeInformation
			p = owner.completion(deviceId, completionId, STATUS_SUCCESS, 4 + 32);
			p.writeInt(32);
			writeLong(p, total);
			writeLong(p, free);
			writeLong(p, free);
			p.writeInt(8);
			p.writeInt(512);
			break;
		case 4: // FileFsDeviceInformation
			p = owner.completion(deviceId, completionId, STATUS_SUCCESS, 4 + 8);
			p.writeInt(8);
			p.writeInt(0x7); // FILE_DEVICE_DISK
			p.writeInt(0);
			break;
		default:
			p = owner.completion(deviceId, completionId, STATUS_NOT_SUPPORTED, 4);
			p.writeInt(0);
		}
		return p;
	}

	// one entry per request (MS-RDPEFS 2.2.3.4.10)
	private PacketWriter queryDirectory(int completionId, OpenFile open, PacketReader in) throws IOException {
		// Reads FsInformationClass, InitialQuery and PathLength, then skips the 23 padding bytes
		// before Path.
		int infoClass = in.readInt();
		boolean initial = in.readByte() != 0;
		int pathLength = in.readInt();
		in.skip(23);
		PacketWriter p;
		if (open == null || !open.file.isDirectory()) {
			p = owner.completion(deviceId, completionId, STATUS_NO_SUCH_FILE, 5);
			p.skip(5);
			return p;
		}
		if (initial) {
			String path = readUnicode(in, pathLength);
			String pattern = path.substring(path.lastIndexOf('\\') + 1);
			// "*" and "?" wildcards, case-insensitive
			String regex = "(?i)" + ("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q");
			String[] all = open.file.list();
			// Matches are sorted so successive requests walk a stable order, with next pointing at
			// the following entry.
			open.names = all == null ? new String[0] : Arrays.stream(all).filter(n -> n.matches(regex)).sorted().toArray(String[]::new);
			open.next = 0;
		}
		if (open.names == null || open.next >= open.names.length) {
			// An empty first query reports no such file, and a finished listing reports no more
			// files.
			p = owner.completion(deviceId, completionId, initial ? STATUS_NO_SUCH_FILE : STATUS_NO_MORE_FILES, 5);
			p.skip(5);
			return p;
		}
		String name = open.names[open.next++];
		File file = new File(open.file, name);
		byte[] n = unicode(name, false);
		int size;
		// size is the fixed part before FileName: 64 for FileDirectoryInformation is two ints,
		// four times, two sizes, attributes and name length; 94 adds EaSize, the short-name
		// length, reserved byte and 24-byte short name.
		switch (infoClass) {
		case 1: size = 64; break; // FileDirectoryInformation
		case 2: size = 68; break; // FileFullDirectoryInformation
		case 3: size = 94; break; // FileBothDirectoryInformation
		case 12: size = 12; break; // FileNamesInformation
		default:
			p = owner.completion(deviceId, completionId, STATUS_NOT_SUPPORTED, 5);
			p.skip(5);
			return p;
		}
		// Each reply carries exactly one entry, hence NextEntryOffset 0.
		p = owner.completion(deviceId, completionId, STATUS_SUCCESS, 4 + size + n.length);
		p.writeInt(size + n.length);
		p.writeInt(0); // NextEntryOffset
		p.writeInt(0); // FileIndex
		if (infoClass != 12)
			writeTimesSizes(p, file);
		p.writeInt(n.length);
		if (infoClass == 2 || infoClass == 3)
			p.writeInt(0); // EaSize
		if (infoClass == 3)
			p.skip(2 + 24); // no short name
		writeBytes(p, n);
		return p;
	}
}
