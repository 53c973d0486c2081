/*
 * Acts as a spooling printer on the rdpdr channel. getDeviceData describes it with a driver name
 * chosen by type. request opens a temporary spool file on each create, appends each write to it
 * and, on close, passes the file to convert on a separate thread. convert writes a .part file in
 * the connection's download folder, renames it to .pdf when it is complete, and deletes the spool
 * in every case.
 */
package solvotix.tsweb.juergenwagner.printing.pdf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import com.selranex.socketjw.NSIOServer;

import solvotix.tsweb.juergenwagner.PacketReader;
import solvotix.tsweb.juergenwagner.PacketWriter;
import solvotix.tsweb.juergenwagner.RdpContext;
import solvotix.tsweb.juergenwagner.channel.device.DeviceEntry;

/**
 * rdpdr printer device (MS-RDPEPC): spools the session's print jobs and converts them to PDF for
 * the browser.
 */
public final class PdfPrinter extends DeviceEntry {
	private RdpContext context;
	private String printerName;
	// always false at the callers: announced as the default printer when set
	private boolean defaultPrinter;
	// "1", "2", ...: numbers the printer's DOS name
	private String index;
	// "pdf", "ps", "pcl6" or "xps": picks the converter (NSIOServer psPrinter, pcl6Printer, xpsPrinter)
	private String type;
	// sent by the browser (-6)
	private boolean fromBrowser = false;
	// spool files of the open jobs by FileId
	private HashMap<Integer, Object[]> jobs = new HashMap<Integer, Object[]>();
	private int nextFileId = 1;

	public PdfPrinter(RdpContext context, String printerName, boolean defaultPrinter, String index, String type) {
		this.context = context;
		this.printerName = printerName;
		this.defaultPrinter = defaultPrinter;
		this.index = index;
		this.type = type;
	}

	public PdfPrinter(RdpContext context, String printerName, boolean defaultPrinter, String index, String type, boolean fromBrowser) {
		this(context, printerName, defaultPrinter, index, type);
		this.fromBrowser = fromBrowser;
	}

	@Override
	public final int getType() {
		return RDPDR_DTYP_PRINT;
	}

	@Override
	public final String getDosName() {
		return "PRN" + index;
	}

	// DR_PRN_DEVICE_ANNOUNCE data (MS-RDPEPC 2.2.2.1): a Windows driver that makes the job's format
	@Override
	public final byte[] getDeviceData() {
		// Any type other than ps, pcl6 or xps, pdf included, announces the last driver name.
		String driver = type.equals("ps") ? "MS Publisher Imagesetter"
				: type.equals("pcl6") ? "Microsoft PCL6 Class Driver"
				: type.equals("xps") ? "Microsoft XPS Document Writer" : "Microsoft Print To PDF";
		byte[] d = unicode(driver, true);
		byte[] n = unicode(printerName, true);
		// 24 bytes for six 4-byte fields, followed by the driver and printer names whose lengths
		// they give.
		PacketWriter p = new PacketWriter(24 + d.length + n.length);
		p.writeInt(defaultPrinter ? 0x2 : 0); // RDPDR_PRINTER_ANNOUNCE_FLAG_DEFAULTPRINTER
		p.writeInt(0); // CodePage
		p.writeInt(0); // PnPNameLen
		p.writeInt(d.length);
		p.writeInt(n.length);
		p.writeInt(0); // CachedFieldsLen
		writeBytes(p, d);
		writeBytes(p, n);
		return p.getData();
	}

	@Override
	public final void request(ClientSession owner, int major, int minor, int fileId, int completionId, PacketReader in) throws IOException {
		PacketWriter p;
		// Looked up before the branch; on create the looked-up job is ignored and the file id is
		// replaced by a new one.
		Object[] job = jobs.get(fileId);
		if (major == IRP_MJ_CREATE) {
			File spool = File.createTempFile("print", "." + type);
			fileId = nextFileId++;
			jobs.put(fileId, new Object[] { spool, new FileOutputStream(spool) });
			// 5 reply bytes: the new file id and a one-byte information field left zero.
			p = owner.completion(deviceId, completionId, STATUS_SUCCESS, 5);
			p.writeInt(fileId);
			p.writeByte(0);
		} else if (major == IRP_MJ_WRITE && job != null) {
			// Write request data: a 4-byte length, an 8-byte offset and 20 padding bytes, then the
			// bytes. The offset is not used, so writes are appended in the order they arrive.
			int length = in.readInt();
			in.skip(8 + 20);
			((FileOutputStream) job[1]).write(in.getData(), in.getPosition(), length);
			p = owner.completion(deviceId, completionId, STATUS_SUCCESS, 5);
			p.writeInt(length);
			p.writeByte(0);
		} else if (major == IRP_MJ_CLOSE && job != null) {
			// Removed before closing, so a second close of the same id falls through to the
			// not-supported branch.
			jobs.remove(fileId);
			((FileOutputStream) job[1]).close();
			final File spool = (File) job[0];
			// Read here on the RDP thread; a missing connection gives an empty folder, and convert
			// then drops the job.
			final String folder = context.connection != null ? context.connection.getDownloadDir() : "";
			// the converter may take a while: not on the RDP thread
			new Thread(new Runnable() {
				public void run() {
					convert(spool, folder);
				}
			}, "Print job").start();
			p = owner.completion(deviceId, completionId, STATUS_SUCCESS, 4);
			p.writeInt(0);
		} else {
			// Unknown functions, and a write or close for an id with no open job, get
			// STATUS_NOT_SUPPORTED.
			p = owner.completion(deviceId, completionId, STATUS_NOT_SUPPORTED, 4);
			p.writeInt(0);
		}
		owner.sendPdu(p);
	}

	// Converts the spooled job to a PDF in the print folder, where PrintJob offers it to the page.
	// A job that is a PDF already is passed on as it is.
	private void convert(File spool, String folder) {
		try {
			if (folder.length() == 0) {
				System.out.println("Print job dropped: no print folder");
				return;
			}
			String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date());
			File part = new File(folder, name + ".part");
			byte[] head = new byte[4];
			try (InputStream s = new FileInputStream(spool)) {
				// A spool shorter than 4 bytes leaves zeros in head, so it can never match %PDF.
				s.read(head);
			}
			// Conversion is skipped for the pdf type and for any spool that already starts with
			// %PDF, whatever its type.
			if (type.equals("pdf") || new String(head, "ISO-8859-1").equals("%PDF")) {
				Files.copy(spool.toPath(), part.toPath());
			} else {
				String program = type.equals("ps") ? NSIOServer.psPrinter : type.equals("pcl6") ? NSIOServer.pcl6Printer : NSIOServer.xpsPrinter;
				String args = type.equals("ps") ? NSIOServer.psArgs : type.equals("pcl6") ? NSIOServer.pcl6Args : NSIOServer.xpsArgs;
				ArrayList<String> command = new ArrayList<String>();
				command.add(program);
				// Arguments are split on spaces before %source% and %target% are replaced, so
				// paths that contain spaces stay single arguments.
				for (String a : args.trim().split(" +"))
					command.add(a.replace("%source%", spool.getPath()).replace("%target%", part.getPath()));
				Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				byte[] b = new byte[4096];
				// Output, with stderr merged, is read to end of stream before waitFor and is used
				// only in the failure message.
				for (int n; (n = process.getInputStream().read(b)) > 0;)
					output.write(b, 0, n);
				// A timeout after 120 s, a non-zero exit or a missing .part file counts as
				// failure; exitValue is reached only after waitFor returned true.
				if (!process.waitFor(120, TimeUnit.SECONDS) || process.exitValue() != 0 || !part.exists()) {
					System.out.println("Print conversion failed: " + command + " " + output.toString().trim());
					part.delete();
					return;
				}
			}
			// Because the rename comes last, a .pdf name appears in the folder only for a finished
			// file.
			part.renameTo(new File(folder, name + ".pdf"));
			System.out.println("Printed " + printerName + ": " + name + ".pdf");
		} catch (Exception e) {
			System.out.println("Print conversion failed: " + e);
		} finally {
			spool.delete();
		}
	}
}
